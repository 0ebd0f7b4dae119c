package renvitec.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import renvitec.dicom.DicomPrintDlg;
import renvitec.module.XRayModule;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.DcmConstants;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener,
		IPrintImage {

	// Get properties from these sources:
	private Device m_ClientWS;
	private CLocalSettings m_CLocalSettings;
	private IImagingProxy m_ImagingProxy;
	private IDentalRecordServices m_DentalRecordServices;

	// Host application.
	private IRxApplication m_App;

	private XRayModule m_Module;

	private CPatient m_CPatient;
	private CUser m_CUser;

	private AbstractButton m_ButtonCrop;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_ButtonShowPages;

	// Stores the size of the current paper. The unit is millimeters.
	// Default page size is A4.
	protected double m_PageWidth = 297;
	protected double m_PageHeight = 210;
	// Stores dicom paper size, if DICOM printing.
	// Paper size values are sent to print server by using these values.
	// If size = 0; then use custom size; taken from current paper area.
	private int m_PageSize = 2;

	// Stores the paper orientation mode.
	private int m_Orientation = 1;

	// Stores the different page margins.
	// Unit is millimeters.
	protected double m_TopMargin = 10;
	protected double m_BottomMargin = 10;
	protected double m_LeftMargin = 10;
	protected double m_RightMargin = 10;

	// Is this layout to be sent to DICOM print?
	protected boolean m_DICOMMode;

	// Is this layout to be sent to DICOM print with 12 bit depth?
	private boolean m_DICOM12Bit = false;

	// Stores the layout in a list of LayoutObjects.
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();

	// Default page is the first page (0).
	private int m_PageNumber = 0;

	// Stores the currently selected object (if any).
	LayoutObject m_Selected;

	// Page browser panel:
	JPanel m_PagesPanel;

	// Contains page currently being edited:
	protected EditorPane editorPane;

	protected EditorPane editorPane2;

	// Used for printing.
	protected EditorPane editorPane3;

	ProgressMonitor m_ProgressMonitor;

	// Contains image data before sent to print server:
	BufferedImage m_DICOMPrintBufferedImage;
	CDecodedImage m_DICOMPrintCDImage;

	// Callback for printing.
	@SuppressWarnings("unused")
	private void onPrint() {
		CDicomAe Pr = null;

		// Get printer from user.
		if (m_DICOMMode) {
			Pr = m_Module.getPrinterAE(this);

			if (Pr == null || Pr.getAe() == null) {
				// No AE selected, cancel.
				JOptionPane.showMessageDialog(this,
						ResImg.MSG_NO_PRINTER_AE_DEFINED,
						ResImg.ERR_NO_PRINTER_AE_DEFINED,
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Get image pixel density to be used in printing.
		// 300 DPI is the default.
		// DPI = dots per inch (1 inch = 25.4 millimeters).

		editorPane.m_Printing = true;
		editorPane2.m_Printing = true;
		editorPane3.m_Printing = true;

		Iterator<LinkedList<LayoutObject>> it = m_Layouts.iterator();
		while (it.hasNext()) {
			LinkedList<LayoutObject> pl = it.next();

			for (LayoutObject lo : pl) {
				// Cached images are dropped on every page before rendering, so each page is
				// repainted at print resolution, and memory is freed before the large print buffer
				// is allocated.
				lo.m_PaintedImage = null;
				lo.m_ScreenImage = null;
			}
		}
		System.gc();

		// The setting key differs by mode, so DICOM and paper printing keep separate DPI values;
		// both fall back to 300. At 300 DPI px_mm is about 11.81, so a 297 mm wide page becomes
		// 3507 pixels.
		int DPI = RxSettings.getGN(m_DICOMMode ? 504 : 503, 300);
		double px_mm = DPI / 25.4;
		System.out.println("ImgPrintEditor:onPrint:DPI:" + DPI + ":dpmm:"
				+ px_mm);

		int print_w = (int) (m_PageWidth * px_mm);
		int print_h = (int) (m_PageHeight * px_mm);

		Object o_Image = null;

		m_ProgressMonitor.setProgress(33);

		editorPane3.m_PrintWidth = print_w;
		editorPane3.m_PrintHeight = print_h;

		if (m_DICOMMode) {
			System.out.println("ImgPrintEditor:onPrint:allocating print image:"
					+ print_w + ":" + print_h);
			try {
				if (m_DICOM12Bit) {
					o_Image = new BufferedImage(print_w, print_h,
							BufferedImage.TYPE_USHORT_GRAY);
				} else {
					o_Image = new BufferedImage(print_w, print_h,
							BufferedImage.TYPE_BYTE_GRAY);
				}
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(this, t.getLocalizedMessage(),
						ResImg.E_PRINT_EDITOR_PRINT_FAILED,
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			BufferedImage tmp = (BufferedImage) o_Image;

			m_DICOMPrintBufferedImage = tmp;

			String AE = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWS
					.getDeviceID());

			ImageInfo IP = null;

			// The last layout object that has an image supplies the image info. Only that info is
			// copied into the print image header.
			for (LayoutObject lo : m_Layout) {
				if (lo.m_Image != null) {
					IP = lo.m_Image.getImageInfo();
				}
			}
			if (IP == null) {
				JOptionPane.showMessageDialog(this,
						ResImg.MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT,
						ResImg.E_PRINT_EDITOR_PRINT_FAILED,
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			ImageInfo myIP = new ImageInfo(IP);
			// The pixel size is the page width divided by the print width, times 1000. For
			// example, 297 mm over 3507 pixels is about 0.0847 mm, stored as 84, which looks like
			// micrometers.
			myIP.setPixelSize((int) ((m_PageWidth / print_w) * 1000));

			CImage ci = new CImage(myIP, null);
			CDecodedImage di = new CDecodedImage(ci);
			di.setImage(tmp);
			m_DICOMPrintCDImage = di;

			DicomPrintDlg dlg;
			dlg = new DicomPrintDlg(m_App.getMainFrame(), this,
					m_ImagingProxy, m_CPatient, m_CUser, this, Pr, AE);

			// Give some hints for printing.
			m_ProgressMonitor.close();

			int l_margins[] = new int[4];
			l_margins[0] = (int) (m_LeftMargin * px_mm);
			l_margins[1] = (int) (m_TopMargin * px_mm);
			// Index 2 and index 3 hold the printable width and height, not the right and bottom
			// margins.
			l_margins[2] = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * px_mm);
			l_margins[3] = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * px_mm);
			dlg.setMargins(l_margins);
			dlg.setOrientation(m_Orientation);

			// Select page size for DICOM printing.
			// If none has been selected, then take one that matches active page width and height.
			// This code tries to find such size from list of known sizes.
			if (m_PageSize == 0) {
				double dif = -1;
				int best = 0;

				// Width and height are swapped when the orientation is not 0, so the page is
				// compared to the film in the same orientation as the film size table.
				double my_w = (m_Orientation == 0 ? m_PageWidth
						: m_PageHeight);
				double my_h = (m_Orientation == 0 ? m_PageHeight
						: m_PageWidth);

				// Index 0 is skipped, so the best match is searched only among the entries from 1
				// upward; best stays 0 only if the list has no such entries.
				for (int a = 1; a < DcmConstants.FILM_SIZES.length; a++) {
					double fs_w = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[a]) * 10;
					double fs_h = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[a]) * 10;

					double dif_w = fs_w - my_w;
					if (dif_w < 0) {
						dif_w = -dif_w;
					}
					double dif_h = fs_h - my_h;
					if (dif_h < 0) {
						dif_h = -dif_h;
					}

					// A negative dif marks "no candidate yet", so the first entry is always taken.
					// Later entries replace it only on a strictly smaller sum of width and height
					// differences, so on a tie the earlier entry wins.
					if (dif < 0 || dif_w + dif_h < dif) {
						best = a;
						dif = dif_w + dif_h;
					}
				}
				System.out
						.println("ImgPrintEditor:onPrint:matching page size:"
								+ my_w + "*" + my_h + " to film size:"
								+ DcmConstants.FILM_SIZES[best]);
				dlg.setFilmBoxSize(best);
			} else {
				dlg.setFilmBoxSize(m_PageSize);
			}

			dlg.setVisible(true);

			// The case history note is written only when the dialog returns 0 and dental record
			// services are available.
			if (dlg.getReturnValue() == 0
					&& m_DentalRecordServices != null) {
				m_DentalRecordServices.insertImagePrintedCaseHistoryNote(
						di.getCImage(), m_CUser);
			}
			// Dispose memory...
			m_DICOMPrintBufferedImage = null;
			m_DICOMPrintCDImage = null;
			o_Image = null;
			System.gc();

			// Leave printing mode.
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
			return;
		} else {
			// Print in stripes unless disabled in settings.
			if (RxSettings.getGN(505, 1) > 0) {
				System.out.println("ImgPrintEditor:onPrint:Printing in stripes...");
				final PrinterJob job;
				PageFormat pf = new PageFormat();

				Paper papers = new Paper();

				if (m_Orientation == 1) {
					pf.setOrientation(PageFormat.LANDSCAPE);

					// 2.83465 converts millimeters to 1/72 inch points (72 / 25.4). The paper is
					// given in portrait dimensions, and the format's orientation applies the
					// rotation.
					papers.setSize(m_PageHeight * 2.83465, m_PageWidth * 2.83465);
					papers.setImageableArea(0, 0, m_PageHeight * 2.83465, m_PageWidth * 2.83465);
				} else {
					pf.setOrientation(PageFormat.PORTRAIT);

					papers.setSize(m_PageWidth * 2.83465, m_PageHeight * 2.83465);
					papers.setImageableArea(0, 0, m_PageWidth * 2.83465, m_PageHeight * 2.83465);
				}
				pf.setPaper(papers);

				job = PrinterJob.getPrinterJob();

				job.setJobName("Taltalor Romexis Printout");

				PageFormat def = job.defaultPage();

				System.out.println("DEFAULT:" + def.getWidth() + ":MY:" + pf.getWidth() +
						":DEF:" + def.getImageableWidth() + ":MY:" + pf.getImageableWidth());

				class TempPrintable implements Printable, Pageable {

					PageFormat m_PageFormat;

					public TempPrintable(PageFormat pf) {
						m_PageFormat = pf;
					}

					public Printable getPrintable(int page) {
						return this;
					}

					public int getNumberOfPages() {
						return m_Layouts.size();
					}

					public PageFormat getPageFormat(int page) {
						return m_PageFormat;
					}

					public int print(Graphics g, PageFormat pf, int pi) {
						if (pi < 0 || pi >= m_Layouts.size()) {
							return NO_SUCH_PAGE;
						}

						try {

							Rectangle r = g.getClipBounds();
							System.out.println("CLIP:" + g.getClipBounds() + ":PAGEH:" + pf.getImageableHeight() + ":PAGEX:" + pf.getImageableX());

							AffineTransform at = ((Graphics2D) g).getTransform();
							// The clip rectangle gives the current stripe position in stripe
							// units. The x, w, y and h values are computed but not used further.
							int x = r.x / r.width;
							int w = (int) (pf.getWidth() / r.width);
							int y = 0;
							int h = 0;
							if (pf.getOrientation() == 1) {
								y = r.y / r.height;
								h = (int) (pf.getHeight() / r.height);
							} else {
								// In portrait mode a stripe clip that starts below the top is
								// compensated by shifting the graphics by the clip offset, so that
								// paintInner draws in page coordinates.
								if (r.y != 0) {
									if (r.x - r.width < 0) {
										((Graphics2D) g).translate(-r.y, r.y);
									} else {
										((Graphics2D) g).translate(r.y, r.y);
									}
								}
							}

							m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + (pi + 1));
							// The editor pane paints whatever m_Layout and m_PageNumber point to.
							// Both are switched to the requested page here, and the page number is
							// restored afterwards.
							m_Layout = m_Layouts.get(pi);
							int pid = m_PageNumber;
							m_PageNumber = pi;

							editorPane3.m_PrintHeight = (int) pf.getHeight();
							editorPane3.m_PrintWidth = (int) pf.getWidth();

							editorPane3.m_Printing = true;
							editorPane3.m_SmallPrinting = false;

							editorPane3.paintInner(g);

							m_PageNumber = pid;
							((Graphics2D) g).setTransform(at);
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
						// PAGE_EXISTS is returned even when rendering threw, so a failing page
						// prints blank or partial rather than stopping the job.
						return PAGE_EXISTS;
					}
				}

				TempPrintable pt = new TempPrintable(pf);
				job.setPrintable(pt, pf);
				job.setPageable(pt);

				if (job.printDialog()) {
					try {
						job.print();
						m_ProgressMonitor.close();
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}

				// Restore local page number.
				m_Layout = m_Layouts.get(m_PageNumber);

				// Leave printing mode.
				editorPane.m_Printing = false;
				editorPane2.m_Printing = false;
				editorPane3.m_Printing = false;
				editorPane.repaint();
			} else {
				System.out.println("ImgPrintEditor:onPrint:Printing as one image...");

				PFDocument pf_document = new PFDocument();

				for (int pageno = 0; pageno < m_Layouts.size(); pageno++) {
					// Create temp image:
					BufferedImage temp;

					try {
						// Each page gets its own full-resolution RGB image, 3 bytes per pixel. An
						// A4 page at 300 DPI is about 37 MB. An allocation failure aborts the
						// whole print with an error dialog.
						temp = new BufferedImage(print_w, print_h, BufferedImage.TYPE_3BYTE_BGR);
					} catch (Throwable t) {
						JOptionPane.showMessageDialog(this, t.getLocalizedMessage(),
								ResImg.E_PRINT_EDITOR_PRINT_FAILED,
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					Graphics g = temp.createGraphics();

					// Print to temp graphics:
					m_Layout = m_Layouts.get(pageno);
					int pid = m_PageNumber;
					m_PageNumber = pageno;

					editorPane3.m_PrintWidth = print_w;
					editorPane3.m_PrintHeight = print_h;

					editorPane3.m_Printing = true;
					editorPane3.m_SmallPrinting = false;

					editorPane3.paintInner(g);

					g.dispose();
					m_PageNumber = pid;

					// And finally create PFDocument from temp:
					PFPage pfPage = new PFPage();
					pf_document.addPage(pfPage);
					PFPageFormat pf = pfPage.getPageFormat();

					if (m_Orientation == 1) {
						pf.setPageOrientation(1);
					} else {
						pf.setPageOrientation(0);
					}
					// The page size in millimeters is converted to centimeters and then carried
					// over as points into inch units.
					PFCmUnit pwc = new PFCmUnit(m_PageWidth / 10.0);
					PFInchUnit pw = new PFInchUnit();
					pw.setPoints(pwc.getPoints());

					PFCmUnit phc = new PFCmUnit(m_PageHeight / 10.0);
					PFInchUnit ph = new PFInchUnit();
					ph.setPoints(phc.getPoints());

					pf.setPageSize(new PFSize(pw, ph));
					pf.setBottomMargin(new PFInchUnit(0));
					pf.setTopMargin(new PFInchUnit(0));
					pf.setLeftMargin(new PFInchUnit(0));
					pf.setRightMargin(new PFInchUnit(0));
					pfPage.setPageFormat(pf);

					// Let's get imageable area:
					pf = pfPage.getPageFormat();
					PFSize ps = pf.getPageSize();

					ps.getHeight();
					ps.getWidth();

					m_ProgressMonitor.setProgress(66);
					m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_SENDING_TO_PRINTER);

					PFImage pfImage = new PFImage();

					pfImage.setBufferedImage(temp);
					// Scale image size to fill page:
					pfImage.setSize(new PFSize(pw, ph));
					pfImage.setPosition(new PFPoint(new PFInchUnit(0), new PFInchUnit(0)));

					pfPage.add(pfImage);
				}

				pf_document.setDocumentName("Taltalor Romexis Printout");
				pf_document.showPageDialog(false);
				pf_document.showPrintDialog(true);

				// Ok print away.
				System.out.println("ImgPrintEditor:onPrint:printing...");
				pf_document.print();

				// Restore local page number.
				m_Layout = m_Layouts.get(m_PageNumber);

				editorPane.m_Printing = false;
				editorPane2.m_Printing = false;
				editorPane3.m_Printing = false;
				editorPane.repaint();
			}
		}
		Iterator<LayoutObject> it2 = m_Layout.iterator();

		while (it2.hasNext()) {
			LayoutObject lo = it2.next();

			lo.m_PaintedImage = null;
			lo.m_ScreenImage = null;
		}
		// Dispose memory...
		o_Image = null;

		System.gc();
	}

	// Callback programmed for "Crop-button",
	// Button-click toggles editing crop-mode.
	private void onCrop() {
		// Crop button selected and the object has an image? -> Put it in crop-mode.
		if (m_ButtonCrop.isSelected() && m_Selected.m_Image != null) {
			// If crop already existed; then initially resize LayoutObject to
			// current crop size.
			// Leads to as direct behaviour as possible of having the image cropped directly.
			if (m_Selected.m_ExistingCrop) {
				// Shift the object by the crop offset, converted to millimeters and scaled.
				m_Selected.m_X -= m_Selected.m_CropRec.x
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y -= m_Selected.m_CropRec.y
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}

			m_Selected.m_CropMode = true;

			if (m_Selected.m_CropRec == null) {
				Rectangle r = m_Selected.m_Image.getCropRectangle();
				m_Selected.m_CropRec = new Rectangle2D.Double(r.x, r.y,
						r.width, r.height);
			}
			editorPane.repaint();
		} else if (m_ButtonCrop.isSelected() && m_Selected.m_Image == null) {
			// Tried to activate crop-mode on an empty pane, deselect crop-button quietly.
			m_ButtonCrop.setSelected(false);
			return;
		} else {
			// The position is shifted back only if the object was in crop mode. This keeps the add
			// and subtract steps paired.
			if (m_Selected.m_CropMode) {
				m_Selected.m_X += m_Selected.m_CropRec.x
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y += m_Selected.m_CropRec.y
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;

				editorPane.setSelected();
			}
			m_Selected.m_CropMode = false;
			editorPane.repaint();
		}
	}

	// Callback programmed for "Show pages"-button.
	// Button-click toggles showing the pages-panel at the side of the layout editor.
	private void onShowPages() {
		m_PagesPanel.setVisible(m_ButtonShowPages.isSelected());
	}

	// Callback programmed for "Show measurements/annotations"-button.
	private void onShowAnno() {
		m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
		m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();

		// Force the shapes present on the image to get repainted.
		m_Selected.m_PaintedImage = null;
		m_Selected.m_ScreenImage = null;
		editorPane.repaint();
	}

}
