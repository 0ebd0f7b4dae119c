package belsatec.printing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;

/**
 * This class implements the Print Preview function of a page format document class.
 */
public class PFPrintPreview extends RxDialog implements ActionListener {

   /**
    * The main view panel.
    */
   private JPanel viewPanel = new JPanel();

   /**
    * The panel which holds the document page.
    */
   private PagePanel pagePanel = new PagePanel();

   /**
    * The layout of the main dialog.
    */
   private BorderLayout mainLayout = new BorderLayout();

   /**
    * The layout of the pagePane.
    */
   private BorderLayout pageLayout = new BorderLayout();

   /**
    * The scroll bar for the vertical orientation.
    */
   private JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);

   /**
    * The scroll bar for the horizontal orientation.
    */
   private JScrollBar horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

   /**
    * The preferred size of the main dialog.
    */
   private Dimension preferredSize = new Dimension(520, 776);

   /**
    * The preferred size of the page panel.
    */
   private Dimension pagePanelPreferredSize = new Dimension(520, 776);

   /**
    * The current Page to show.
    */
   private PFPage currentPage = null;

   /**
    * The current document which this dialog shows.
    */
   private PFDocument document = null;

   /**
    * The index of the page which currently is visible.
    */
   private int pageIndex = 0;

   /**
    * The selected zoom of the dialog.
    */
   private int zoom = 1;

   /**
    * The first page icon.
    */
   private static final ImageIcon m_FirstPage = new ImageIcon(ResBase.class.getResource("FirstPage.gif"));

   /**
    * The first page disabled icon.
    */
   private static final ImageIcon m_FirstPageD = new ImageIcon(ResBase.class.getResource("FirstPageD.gif"));

   /**
    * The last page icon.
    */
   private static final ImageIcon m_LastPage = new ImageIcon(ResBase.class.getResource("LastPage.gif"));

   /**
    * The last page disabled icon.
    */
   private static final ImageIcon m_LastPageD = new ImageIcon(ResBase.class.getResource("LastPageD.gif"));

   /**
    * The next page icon.
    */
   private static final ImageIcon m_NextPage = new ImageIcon(ResBase.class.getResource("NextPage.gif"));

   /**
    * The next page disabled icon.
    */
   private static final ImageIcon m_NextPageD = new ImageIcon(ResBase.class.getResource("NextPageD.gif"));

   /**
    * The previous page icon.
    */
   private static final ImageIcon m_PreviousPage = new ImageIcon(ResBase.class.getResource("PreviousPage.gif"));

   /**
    * The previous page disabled icon.
    */
   private static final ImageIcon m_PreviousPageD = new ImageIcon(ResBase.class.getResource("PreviousPageD.gif"));

   /**
    * The button to go to the first page.
    */
   private JButton firstPage = new JButton(m_FirstPage);

   /**
    * The button to go to the last page.
    */
   private JButton lastPage = new JButton(m_LastPage);

   /**
    * The button to go to the next page.
    */
   private JButton nextPage = new JButton(m_NextPage);

   /**
    * The button to go to the previous page.
    */
   private JButton previousPage = new JButton(m_PreviousPage);

   /**
    * Textbox to show the current page no
    */
   private JTextField m_PageNo = new JTextField(3);

   /**
    * Parent Frame
    */
   private Frame m_Parent;

   @Override
   protected int getHelpCode() {
      return 0;
   }

   @Override
   public void onOK() {
   }
   
   /**
    * Constructor.
    * @param document PFDocument which is shown by the print preview dialog.
    */
   public PFPrintPreview(PFDocument document) {
      // Non-modal and without a parent; unlike the other constructor this one never builds the
      // navigation buttons, never packs and never calls setVisible.
      super((Frame)null, null, false, true);
      this.document = document;
      init();
   }

   /**
    * Constructor.
    * @param document PFDocument which is shown by the print preview dialog.
    */
   public PFPrintPreview(PFDocument document, Frame parent) {
      // Modal, so the setVisible(true) call at the end of this constructor blocks until the dialog
      // is closed.
      super(parent, "Print preview: " + document.getDocumentName(), true, true);
      m_Parent = parent;
      this.document = document;
      init();
      
      // Replace the OK/Cancel Button by own Buttons
      JPanel okcPanel=addOkCancelPanel();
      // The buttons are relabelled and kept as fields even though they are removed from the panel
      // below and added back later in the new order.
      m_ButtonOK.setText("Print...");
      m_ButtonCancel.setText("Close");
      
      int i, n=okcPanel.getComponentCount();
      // The count is read once and index 0 is removed each time, so every original child goes no
      // matter how the indices shift.
      for (i=0; i<n; ++i) {
         okcPanel.remove(0); 
      }

      // Add own Panel

      okcPanel.add(new JLabel("Page"));
      okcPanel.add(Box.createHorizontalStrut(2));
      // The navigation buttons start enabled even on the first page; their state is only corrected
      // after the first action.
      m_PageNo.setText("1");
      m_PageNo.setEditable(false);
      okcPanel.add(m_PageNo);
      okcPanel.add(Box.createHorizontalStrut(2));
      okcPanel.add(new JLabel("of " + document.getPageCount()));
      okcPanel.add(Box.createHorizontalStrut(2));

      // Configure and enable the buttons
      firstPage.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
      firstPage.setActionCommand("firstPage");
      firstPage.addActionListener(this);
      firstPage.setDisabledIcon(m_FirstPageD);
      firstPage.setOpaque(false);

      previousPage.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
      previousPage.setActionCommand("previousPage");
      previousPage.addActionListener(this);
      previousPage.setDisabledIcon(m_PreviousPageD);
      previousPage.setOpaque(false);

      nextPage.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
      nextPage.setActionCommand("nextPage");
      nextPage.addActionListener(this);
      nextPage.setDisabledIcon(m_NextPageD);
      nextPage.setOpaque(false);

      lastPage.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
      lastPage.setActionCommand("lastPage");
      lastPage.addActionListener(this);
      lastPage.setDisabledIcon(m_LastPageD);
      lastPage.setOpaque(false);

      // onOK is empty, so printing is reached through this extra listener with the "print"
      // command.
      m_ButtonOK.setActionCommand("print");
      m_ButtonOK.addActionListener(this);

      // Add Buttons
      okcPanel.add(firstPage);
      okcPanel.add(Box.createHorizontalStrut(2));
      okcPanel.add(previousPage);
      okcPanel.add(Box.createHorizontalStrut(2));
      okcPanel.add(nextPage);
      okcPanel.add(Box.createHorizontalStrut(2));
      okcPanel.add(lastPage);

      okcPanel.add(Box.createHorizontalGlue());
      okcPanel.add(Box.createHorizontalStrut(50));
      okcPanel.add(m_ButtonOK);
      okcPanel.add(Box.createHorizontalStrut(2));
      okcPanel.add(m_ButtonCancel);
      
      // finally show the dialog
      pagePanel.setMinimumSize(pagePanelPreferredSize);
      pagePanel.setPreferredSize(pagePanelPreferredSize);
      pagePanel.setMaximumSize(pagePanelPreferredSize);
      pagePanel.setSize(pagePanelPreferredSize);
      setResizable(true);
      setPreferredSize(preferredSize);
      pack();
      if(m_Parent != null) {
          setLocationRelativeTo(m_Parent);
      }
      // With a modal dialog this blocks here, so any code the caller puts after the constructor
      // runs only after the dialog closes.
      setVisible(true);
   }

   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      // The revalidate and repaint are deferred so they run after the window has been shown.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            invalidate();
            repaint();
         }
      });
   }

   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();

      if (command.equals("nextPage")) {
          nextPage();
      } else {
	      if (command.equals("previousPage")) {
	          previousPage();
	      } else {
		      if (command.equals("firstPage")) {
		          firstPage();
		      } else {
			      if (command.equals("lastPage")) {
			          lastPage();
			      } else
			      {
				      if (command.equals("print")) {
				          print();
				      }
			      }
		      }
	      }
      }
      
      // The four checks run in order and the later disabling ones win, so with a single page every
      // navigation button ends up disabled.
      if (this.pageIndex < document.getPageCount()-1) {
	      nextPage.setEnabled(true);
	      lastPage.setEnabled(true);
      }

      if (this.pageIndex > 0) {
	      previousPage.setEnabled(true);
	      firstPage.setEnabled(true);
      }
      
      if (this.pageIndex >= document.getPageCount()-1) {
	      nextPage.setEnabled(false);
	      lastPage.setEnabled(false);
      }

      if (this.pageIndex <= 0) {
	      previousPage.setEnabled(false);
	      firstPage.setEnabled(false);
      }
      
      // Shown as 1-based while pageIndex is 0-based.
      m_PageNo.setText(""+(this.pageIndex+1));
      
   }

   /**
    * Does nothing; the document is set in the constructor.
    */
   public void setDocument() {      
   }

   /**
    * Sets the new zoom.
    * @param zoom The new zoom to use.
    */
   public void setZoomIn(int zoom) {
      this.zoom = zoom;
   }

   /**
    * Sets the new zoom.
    * @param zoom The new zoom to use.
    */
   public void setZoomOut(int zoom) {
      this.zoom = zoom;
   }

   /**
    * Gets the current zoom.
    * @return the zoom factor.
    */
   public int getZoom() {
      return zoom;
   }

   /**
    * Shows the next page of the document.
    */
   public void nextPage() {
      // calculate the new pageindex and render the page
      pageIndex++;
      // Stays on the last page instead of moving past it; with zero pages the index goes back to
      // 0.
      if (pageIndex > document.getPageCount() - 1) {
         pageIndex--;
      }
      renderPage();
   }

   /**
    * Shows the previous page of the document.
    */
   public void previousPage() {
      // calculate the new pageindex and render the page
      pageIndex--;
      if (pageIndex < 0) {
         pageIndex = 0;
      }
      renderPage();
   }

   /**
    * Shows the first page of the document.
    */
   public void firstPage() {
      // set the pageindex to 0 and render the page
      pageIndex = 0;
      renderPage();
   }

   /**
    * Shows the last page of the document.
    */
   public void lastPage() {
      // set the pageindex to the size of the document and render the page
      pageIndex = document.getPageCount() - 1;
      renderPage();
   }

   /**
    * Prints the document and closes the dialog.
    */
   public void print() {
      document.print();
      // The dialog is disposed after print returns, so it closes whether or not printing
      // succeeded.
      dispose();
   }

   /**
    * Renders the page to the pagepanel and repaints the panel.
    */
   private void renderPage() {
      try {
         // Any failure, including a bad index, is printed and dropped, so the panel keeps showing
         // the previous page.
         pagePanel.renderPage(document.getPage(pageIndex));
      } catch (Throwable t) {
         t.printStackTrace(System.out);
      }
   }

   /**
    * Inits the print preview dialog.
    */
   private void init() {
      setLayout(mainLayout);
      add(pagePanel, BorderLayout.CENTER);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pagePanel.setOpaque(false);

      // The preview is 77% of the page size in points; a 612 by 792 point page gives 471 by 609.
      final double previewResize=0.77;
      
      // Requires at least one page; an empty document fails here during construction.
      double width = document.getPage(0).getPageFormat().getPageSize().getWidth().getPoints();
      double height = document.getPage(0).getPageFormat().getPageSize().getHeight().getPoints();

      Dimension dim = new Dimension((int)(width*previewResize), (int)(height*previewResize));
      pagePanel.setMinimumSize(dim);
      pagePanel.setPreferredSize(dim);
      pagePanel.setMaximumSize(dim);
      pagePanel.setSize(dim);

      // A copy is stored because dim is grown below to size the dialog.
      this.pagePanelPreferredSize = new Dimension(dim);

      // Extra space around the page for the dialog frame and the button row, for example 471 by
      // 609 becomes 519 by 771.
      dim.width += 48;
      dim.height += 162;

      this.preferredSize = new Dimension(dim);

      renderPage();
   }

   /**
    * Private Panel class for painting the document.
    */
   private class PagePanel extends JPanel {

      /**
       * The current page to render.
       */
      private PFPage page;

      /**
       * The zoom factor.
       */
      private int zoom = 1;

      /**
       * Constructor.
       */
      public PagePanel() {
         super();
      }

      /**
       * Sets the new zoom factor and repaints the page panel.
       * @param zoom The new zoom factor.
       */
      public void setZoomIn(int zoom) {
         this.zoom = zoom;
         // Multiplies the current size, so calling this twice with 2 gives four times the size;
         // nothing in the outer class calls it.
         setSize(getSize().width * this.zoom, getSize().height * this.zoom);
         repaint();
      }

      /**
       * Sets the new zoom factor and repaints the page panel.
       * @param zoom The new zoom factor.
       */
      public void setZoomOut(int zoom) {
         this.zoom = zoom;
         // Integer division; a zoom of 0 throws ArithmeticException.
         setSize(getSize().width / this.zoom, getSize().height / this.zoom);
         repaint();
      }

      /**
       * Repaints the panel with the new page.
       * @param page The page to render.
       */
      public void renderPage(PFPage page) {
         this.page = page;
         repaint();
      }

      /* (non-Javadoc)
       * @see javax.swing.JPanel#paint(java.awt.Graphics)
       */
      @Override
      public void paint(Graphics g) {
         if (!SwingUtilities.isEventDispatchThread()) {
                 System.out.println("PAINT in not event thread!");
         }

         super.paint(g);

         Dimension d = PFPrintPreview.this.pagePanelPreferredSize;
         final double previewResize = 0.77; 
         
         // Undoes the 0.77 scale to get back to page size in points, for example 471 / 0.77 gives
         // 611, one point short of 612 because of truncation.
         int width = (int)(d.width/previewResize);
         int height = (int)(d.height/previewResize);

         // A new full-size buffer is made on every paint; createImage returns null while the panel
         // is not displayable, which would throw on the next line.
         Image offscreenBuffer = createImage(width, height);
         Graphics2D bufferGraphics = (Graphics2D)offscreenBuffer.getGraphics();

         // paint background white
         bufferGraphics.setColor(Color.white);
         bufferGraphics.fillRect(0, 0, width, height);

         // paint page to buffergraphics
         if (page != null) {
        	 
            // A default PageFormat is passed instead of the document's own format, and the page
            // index is always 0.
            page.print(bufferGraphics, new PageFormat(), 0);
         }

         bufferGraphics.dispose();

         if (offscreenBuffer != null) {
            // copy the buffer contents to the real screen
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            // Scales the full-size buffer down to the 77% preview size; bicubic interpolation
            // keeps the reduced text readable.
            g.drawImage(offscreenBuffer, 0, 0, d.width, d.height, null);

        }
      }
   }
}
