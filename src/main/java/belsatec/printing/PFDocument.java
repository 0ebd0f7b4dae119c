package belsatec.printing;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * A document of pages, printed through java.awt.print. It can show the printer's page and print
 * dialogs first, and a preview from which the user prints.
 */
public class PFDocument implements Pageable {

   /** The document was sent to the printer. */
   public static final int PRINT_OK = 0;
   /** Printing failed. */
   public static final int PRINT_FAILED = 1;
   /** The user cancelled, or nothing was printed. */
   public static final int PRINT_CANCELLED = 2;

   private final List<PFPage> pages = new ArrayList<PFPage>();
   private String documentName = "";
   private boolean showPageDialog;
   private boolean showPrintDialog = true;
   /**
    * Holds the outcome of the last print call. printPreview reads it after the preview closes.
    */
   private int printResult = PRINT_CANCELLED;

   /**
    * A new page in the default printer's page format. It is not added to the document.
    */
   public PFPage getPrinterPage() {
      // The default page's imageable area becomes the margins of the new page.
      return new PFPage(new PFPageFormat(PrinterJob.getPrinterJob().defaultPage()));
   }

   /**
    * Appends the page.
    */
   public void addPage(PFPage page) {
      pages.add(page);
      page.setDocument(this);
   }

   /**
    * @return the page at the index (from 0)
    */
   public PFPage getPage(int index) {
      return pages.get(index);
   }

   /**
    * Returns -1 for a page not in this document.
    */
   int indexOf(PFPage page) {
      return pages.indexOf(page);
   }

   /**
    * @return the number of pages
    */
   public int getPageCount() {
      return pages.size();
   }

   public void setDocumentName(String name) {
      documentName = name;
   }

   public String getDocumentName() {
      return documentName;
   }

   /**
    * @param show whether print() lets the user change the page format of the pages first
    */
   public void showPageDialog(boolean show) {
      showPageDialog = show;
   }

   /**
    * @param show whether print() shows the printer dialog first
    */
   public void showPrintDialog(boolean show) {
      showPrintDialog = show;
   }

   /**
    * Prints all pages on the chosen printer.
    * @return {@link #PRINT_OK}, {@link #PRINT_FAILED} or {@link #PRINT_CANCELLED}
    */
   public int print() {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setJobName(documentName);
      // The dialog shows only the first page's format. Whatever is chosen replaces the format of
      // every page, even pages whose formats differ.
      if (showPageDialog && !pages.isEmpty()) {
         PageFormat first = pages.get(0).getPageFormat().getPageFormat();
         PageFormat chosen = job.pageDialog(first);
         // pageDialog returns the very object it was given when the user cancels.
         if (chosen == first) {
            printResult = PRINT_CANCELLED;
            return printResult;
         }
         for (PFPage p : pages) {
            PFPageFormat f = new PFPageFormat(chosen);
            p.setPageFormat(f);
         }
      }
      job.setPageable(this);
      // printDialog returns false when the user cancels.
      if (showPrintDialog && !job.printDialog()) {
         printResult = PRINT_CANCELLED;
         return printResult;
      }
      try {
         job.print();
         printResult = PRINT_OK;
      } catch (PrinterException e) {
         System.out.println("PFDocument: printing failed: " + e.getMessage());
         printResult = PRINT_FAILED;
      }
      return printResult;
   }

   /**
    * Shows the preview, modal, from which the user may print.
    * @return the result of printing from the preview, {@link #PRINT_CANCELLED} if the user did not
    */
   public int printPreview(Frame parent) {
      // Reset first so an earlier result does not leak through. It changes only if print() runs
      // during the preview.
      printResult = PRINT_CANCELLED;
      if (pages.isEmpty()) {
         return printResult;
      }
      new PFPrintPreview(this, parent);
      return printResult;
   }

   @Override
   public int getNumberOfPages() {
      return pages.size();
   }

   @Override
   public PageFormat getPageFormat(int pageIndex) {
      // Built anew on each call, with the whole sheet imageable.
      return pages.get(pageIndex).getPageFormat().getPageFormat();
   }

   @Override
   public Printable getPrintable(int pageIndex) {
      return pages.get(pageIndex);
   }
}
