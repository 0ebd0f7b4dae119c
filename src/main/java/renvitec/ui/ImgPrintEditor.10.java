package renvitec.ui;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements
	IImgOverviewListener, IFontChangeListener, IPrintImage {

    private Frame m_Owner;

    private Device m_ClientWS;
    private CLocalSettings m_CLocalSettings;

    /***
     * Interface reference for the proxy.
     */
    private IBaseProxy m_BaseProxy;
    
    private IImagingProxy m_ImagingProxy;

    private IRxApplication m_App;

    private ImgOverviewPanel2 m_OverviewPopup;

    private XRayModule m_Module;

    private CPatient m_CPatient;

    private CUser m_CUser;

    protected double m_PageWidth = 297; // A4 landscape

    protected double m_PageHeight = 210;

    // A4 Landscape

    private int m_PageSize = 2;

    private int m_Orientation = 1;

    protected double m_TopMargin = 10.0;

    protected double m_BottomMargin = 10.0;

    protected double m_LeftMargin = 10.0;

    protected double m_RightMargin = 10.0;

    protected double m_HeaderHeight = 25.4;

    protected double m_FooterHeight = 25.4;

    protected boolean m_ShowHeader = true;

    protected boolean m_ShowFooter = true;

    private boolean m_EditableHeader = false;

    private boolean m_EditableFooter = false;

    protected boolean m_DICOMMode;

    private boolean m_DICOM12Bit = false;

    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();

    private int m_PageNumber;

    private Color m_PageBackground;

    private ImgPrintEditorDocument m_Document;

    JPanel m_PagesPanel;

    protected EditorPane editorPane;

    protected EditorPane editorPane2;
    
    protected EditorPane editorPane3;
    
    ProgressMonitor m_ProgressMonitor;

    JScrollPane m_EditorScroll;

    public LayoutObject header1;

    public LayoutObject header2;

    public LayoutObject header3;

    public LayoutObject footer1;

    public LayoutObject footer2;

    public LayoutObject footer3;

    /**
     * Handle the print setup menu item.
     */
    private void onPrintSetup() {

	ImgPageSetupDlg dlg = new ImgPageSetupDlg(m_App.getMainFrame(), this,
		m_ClientWS, m_BaseProxy, m_CLocalSettings, m_DICOMMode);

	dlg.m_HeaderHeight = m_HeaderHeight;
	dlg.m_FooterHeight = m_FooterHeight;
	dlg.m_MarginTop = m_TopMargin;
	dlg.m_MarginBottom = m_BottomMargin;
	dlg.m_MarginLeft = m_LeftMargin;
	dlg.m_MarginRight = m_RightMargin;
	dlg.m_PageSize = m_PageSize;
	dlg.m_Orientation = m_Orientation;
	dlg.m_ShowFooter = m_ShowFooter;
	dlg.m_ShowHeader = m_ShowHeader;
	dlg.m_EditableFooter = m_EditableFooter;
	dlg.m_EditableHeader = m_EditableHeader;

	dlg.m_CustomHeight = m_PageHeight;
	dlg.m_CustomWidth = m_PageWidth;

	dlg.m_Background = m_PageBackground;
	
	// Header and footer objects are cloned before the dialog opens because the dialog edits them
	// in place; on cancel the clones replace them in m_Layout.
	LayoutObject saved1 = header1 == null ? null : (LayoutObject)header1.clone(); 
	LayoutObject saved2 = header2 == null ? null : (LayoutObject)header2.clone(); 
	LayoutObject saved3 = header3 == null ? null : (LayoutObject)header3.clone(); 
	LayoutObject saved4 = footer1 == null ? null : (LayoutObject)footer1.clone(); 
	LayoutObject saved5 = footer2 == null ? null : (LayoutObject)footer2.clone(); 
	LayoutObject saved6 = footer3 == null ? null : (LayoutObject)footer3.clone(); 
	
	dlg.showDialog();

	// Return value 0 means the dialog was accepted; any other value takes the restore branch.
	if (dlg.getReturnValue() == 0) {

	    m_HeaderHeight = dlg.m_HeaderHeight;
	    m_FooterHeight = dlg.m_FooterHeight;
	    m_PageSize = dlg.m_PageSize;

	    if (m_DICOMMode) {
		if (dlg.m_PageSize == 0) {
		    m_PageWidth = dlg.m_CustomWidth;
		    m_PageHeight = dlg.m_CustomHeight;
		} else {
		    // DICOM film sizes come in centimetres and are multiplied by 10 so every page size is
		    // held in millimetres.
		    m_PageWidth = DcmConstants
			    .getFilmWidthCm(DcmConstants.FILM_SIZES[dlg.m_PageSize]) * 10;
		    m_PageHeight = DcmConstants
			    .getFilmHeightCm(DcmConstants.FILM_SIZES[dlg.m_PageSize]) * 10;
		}
	    } else {
		// Non-DICOM sizes are stored portrait in millimetres; an index outside 0 to 7 leaves the
		// previous width and height unchanged.
		switch (dlg.m_PageSize) {
		case 0:
		    m_PageWidth = dlg.m_CustomWidth;
		    m_PageHeight = dlg.m_CustomHeight;
		    break;
		case 1:
		    m_PageWidth = 297; // A3
		    m_PageHeight = 420;
		    break;
		case 2:
		    m_PageWidth = 210; // A4
		    m_PageHeight = 297;
		    break;
		case 3:
		    m_PageWidth = 148; // A5
		    m_PageHeight = 210;
		    break;
		case 4:
		    m_PageWidth = 257; // B4
		    m_PageHeight = 364;
		    break;
		case 5:
		    m_PageWidth = 215.9; // Legal
		    m_PageHeight = 355.6;
		    break;
		case 6:
		    m_PageWidth = 215.9; // Letter
		    m_PageHeight = 279.4;
		    break;
		case 7:
		    m_PageWidth = 184.1; // Executive
		    m_PageHeight = 266.7;
		    break;
		}
	    }

	    m_Orientation = dlg.m_Orientation;

	    // Orientation 1 swaps width and height, turning the portrait sizes above into landscape;
	    // A4 becomes 297 x 210.
	    if (dlg.m_Orientation == 1) {
		double temp;

		temp = m_PageHeight;
		m_PageHeight = m_PageWidth;
		m_PageWidth = temp;
	    }

	    m_ShowFooter = dlg.m_ShowFooter;
	    m_ShowHeader = dlg.m_ShowHeader;
	    m_EditableHeader = dlg.m_EditableHeader;
	    m_EditableFooter = dlg.m_EditableFooter;
	    m_TopMargin = dlg.m_MarginTop;
	    m_BottomMargin = dlg.m_MarginBottom;
	    m_LeftMargin = dlg.m_MarginLeft;
	    m_RightMargin = dlg.m_MarginRight;
	    m_FooterHeight = dlg.m_FooterHeight;
	    m_HeaderHeight = dlg.m_HeaderHeight;

	    m_PageBackground = dlg.m_Background;
	    
	    // Header and footer heights are capped at the page height; they are not checked against
	    // each other or the margins.
	    if (m_FooterHeight > m_PageHeight)
		m_FooterHeight = m_PageHeight;

	    if (m_HeaderHeight > m_PageHeight)
		m_HeaderHeight = m_PageHeight;

	    resizeHeaderAndFooter();
	    
	    /*
	     * Check the positions of objects. We cannot have objects on the
	     * part (header or footer) that are not visible anymore.
	     */
	    for (LinkedList<LayoutObject> layout : m_Layouts) {
		 // Objects on every page are checked, but always against the current page's m_Layout.
		 for (LayoutObject object : layout) {
		     object.checkPosition(m_Layout);
		 }
	    }
	    
	    // Thumbnails are rebuilt because page size, margins or background may have changed.
	    setThumbnails(m_Document);
	    
	} else {
	    
	    // Restore header/footer
	    if (header1 != null) {
		// Restoring removes the edited object and appends the clone, so restored headers and
		// footers move to the end of m_Layout.
		m_Layout.remove(header1);
		header1 = saved1;
		m_Layout.add(header1);
	    }
	    
	    if (header2 != null) {
		m_Layout.remove(header2);
		header2 = saved2;
		m_Layout.add(header2);
	    }
	    
	    if (header3 != null) {
		m_Layout.remove(header3);
		header3 = saved3;
		m_Layout.add(header3);
	    }
	    
	    if (footer1 != null) {
		m_Layout.remove(footer1);
		footer1 = saved4;
		m_Layout.add(footer1);
	    }
	    
	    if (footer2 != null) {
		m_Layout.remove(footer2);
		footer2 = saved5;
		m_Layout.add(footer2);
	    }
	    
	    if (footer3 != null) {
		m_Layout.remove(footer3);
		footer3 = saved6;
		m_Layout.add(footer3);
	    }
	    
	}

	editorPane.repaint();
    }

    private void onSavePrint(final ActionEvent e) {

	if (JOptionPane.showConfirmDialog(this,
		ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT,
		ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT,
		JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
	    return;

	// Render all the pages one by one
	
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	m_ProgressMonitor = new ProgressMonitor(this, null,
		ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);

	m_ProgressMonitor.setMillisToDecideToPopup(0);
	m_ProgressMonitor.setMillisToPopup(0);
	
	m_ProgressMonitor.setProgress(1);
	
	// Integer division: with more than 99 pages the step is 0 and the bar stays at 1; with no
	// pages at all this throws before the worker thread starts.
	final int step = 99 / m_Layouts.size();

	new Thread(new Runnable() {
	    public void run() {
		LinkedList<LayoutObject> orig = m_Layout;

		int page = 1;
		int savedPageNo = m_PageNumber;

		int progress = 1;
		
		// The worker swaps m_Layout and m_PageNumber to each page in turn so the single-page
		// renderer draws that page; both are restored after the loop, even when cancelled.
		for (LinkedList<LayoutObject> layout : m_Layouts) {
		    m_Layout = layout;
		    m_PageNumber = page - 1;

		    m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + page + "/" + m_Layouts.size());
		    m_ProgressMonitor.setProgress(progress);
			
		    progress += step;
		    
		    // Full-size mode saves each page as a new patient image; the returned value is always
		    // null here.
		    onSavePrint(e, false, page++);

		    // Cancel is checked only after a page is saved, so the page in progress is still
		    // stored.
		    if (m_ProgressMonitor.isCanceled())
			break;
		}

		// Cursor, layout, page number and monitor are touched from this worker thread, not the
		// event thread.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		m_Layout = orig;
		m_PageNumber = savedPageNo;
		
		m_ProgressMonitor.close();
		
		repaint();
	    }}).start();
	
    }

    /**
     * Renders the current page. In small mode the rendered image is returned,
     * otherwise it is saved as a new image of the patient.
     */
    private CDecodedImage onSavePrint(final ActionEvent event,
	    boolean smallMode, int pageno) {

	// A second render is refused while any pane is mid-paint, because the panes share the
	// m_Printing flags and print sizes.
	if (editorPane.m_Printing || editorPane2.m_Printing
		|| editorPane3.m_Printing)
	    System.out
		    .println("ImgPrintEditor:onSavePrint:panel printing exiting");
	else {

	    // Clear the cached images before a full-size rendering
	    for (LayoutObject object : m_Layout) {
		// Only full-size rendering drops the cached painted and screen images, so objects repaint
		// at print resolution; small mode reuses them.
		if (!smallMode) {
		    object.m_PaintedImage = null;
		    object.m_ScreenImage = null;
		}
		
	    }

	    System.gc();

	    BufferedImage buf = null;
	    double scaleFactor;

	    if (smallMode) {
		scaleFactor = 1.0;
	    } else {
		// 11.8 pixels per mm, so an A4 portrait page of 210 x 297 mm renders as 2478 x 3504
		// pixels.
		scaleFactor = 11.8;
	    }

	    int writewidth = (int) (m_PageWidth * scaleFactor);
	    int writeheight = (int) (m_PageHeight * scaleFactor);

	    // Pages that would exceed 4000 pixels on a side fall back to 7.86 pixels per mm; A3
	    // portrait at 11.8 would be 3504 x 4956, so it becomes 2334 x 3301.
	    if (writewidth > 4000 || writeheight > 4000) {
		scaleFactor = 7.86;
		writewidth = (int) (m_PageWidth * scaleFactor);
		writeheight = (int) (m_PageHeight * scaleFactor);
	    }

	    // Allocation failures, including out-of-memory on large pages, are caught as Throwable and
	    // reported instead of ending the render.
	    try {
		if (m_DICOMMode){
		    if (m_DICOM12Bit) {
			buf = new BufferedImage(writewidth, writeheight,
			BufferedImage.TYPE_USHORT_GRAY);
		    } else {
			buf = new BufferedImage(writewidth, writeheight,
				BufferedImage.TYPE_BYTE_GRAY);
		    }

		}else
		    buf = new BufferedImage(writewidth, writeheight,
			    BufferedImage.TYPE_3BYTE_BGR);
	    } catch (Throwable e) {
		JOptionPane.showMessageDialog(this, e
			.getLocalizedMessage(),
			ResImg.E_PRINT_EDITOR_PRINT_FAILED,
			JOptionPane.ERROR_MESSAGE);
		return null;
	    }

	    Graphics2D g2 = (Graphics2D) buf.createGraphics();

	    if (smallMode) {
		editorPane2.m_PrintWidth = writewidth;
		editorPane2.m_PrintHeight = writeheight;

		editorPane2.m_SmallPrinting = true;

		// m_Printing and m_SmallPrinting are set only around paintInner; leaving them set would
		// block later renders through the check above.
		editorPane2.m_Printing = true;
		editorPane2.paintInner(g2);
		editorPane2.m_Printing = false;
		
		editorPane2.m_SmallPrinting = false;

	    } else {
		editorPane3.m_PrintWidth = writewidth;
		editorPane3.m_PrintHeight = writeheight;

		editorPane3.m_Printing = true;
		editorPane3.paintInner(g2);
		editorPane3.m_Printing = false;
		
		editorPane3.m_SmallPrinting = false;
	    }

	    // Wrap the rendered page into an image object

	    ImageInfo info = new ImageInfo();
	    CImage cimage = new CImage(info, null);

	    CDecodedImage img = new CDecodedImage(cimage);
	    img.setImage(buf);

	    BufferedImage bufImage = null;

	    try {
		info.setImageFormat("png");
		info.setPatientID(m_CPatient.getPersonID());
		info.setUpdatedBy(m_CUser.getPersonID());
		info.setUpdatedDate(0);
		info.setUpdatedTime(0);
		info.setImageID(0);
		info.setImageType(4);

		// Pixel size from the rendering scale (pixels per mm)
		info.setPixelSize((int)((1/scaleFactor) * 1000 + 0.5));

		bufImage = img.getOrigImage();

		byte[] image_data = ImageTools.getImageAsByteArr(
			bufImage, "png");

		info.setBitDepth(ImageTools.getBitDepth(bufImage));
		info.setImageSize(image_data.length);

		cimage.replaceAttribute(3,
			DicomTools.generateImageInstanceUID(cimage));

		// Small-mode images are never stored; the page number goes into the image date and its
		// negative into the image ID so each page thumbnail has a distinct non-positive ID.
		if (smallMode) {
		    img.getImageInfo().setImageDate(pageno);
		    img.getImageInfo().setImageID(-pageno);

		    return img;
		}

		CImage insertImage = m_ImagingProxy.insertImage(m_CPatient, null,
			cimage, image_data, m_Module.getApp()
				.getClientWorkstation().getDeviceID(), false);

		// Update original image object entry with the stored image
		img.getCImage().updateContents(insertImage);

		// Update the thumbnail.

		EditorPane pane = editorPane;

		MultiImageFrame
			.updateThumbnail(img, m_ImagingProxy, pane);

		// Add the image to the GUI.
		img.resetDisplayImage();
		img.getCImage().resetImageData();
		img.getCImage().setIsThumbnail(true);
		m_Module.addImage(img);

		// force GC
		System.gc();
	    } catch (Throwable e) {
		e.printStackTrace(System.out);

		String errorString = e.toString();
		RxLogWriter.writeLogMsg(errorString, true);
		JOptionPane.showMessageDialog(this, errorString,
			ResImg.E_PRINT_EDITOR_SAVE_PRINTOUT,
			JOptionPane.ERROR_MESSAGE);
	    }
	}

	return null;
    }

    /**
     * Creates a scaled-down thumbnail for the decoded image. Thumbnails are
     * created with quality = 2.
     * 
     * @return always true
     */
    private static boolean updateThumbnail(CDecodedImage img) {

	// use the CImage's idea of where to scale
	CImage cimage = img.getCImage();

	double scaleFactor;

	BufferedImage buf = img.getDisplayImage(false);
	if (buf == null)
	    return true;

	// keep aspect ratio of image.. pick least number
	scaleFactor = Math.min(cimage.getMaxThumbnailSize()
		/ buf.getWidth(), cimage.getMaxThumbnailSize()
		/ buf.getHeight());

	// Dont scale up.
	if (scaleFactor > 1)
	    return true;

	img.setImageThumbnail(ImageTools.scaleImage(buf,
		scaleFactor, 2));
	
	return true;
    }

    /**
     * Handle the show overview in viewer menu item.
     */
    private void onShowOverview(ActionEvent event) {
	final AbstractButton aButton = (AbstractButton) event.getSource();

	m_OverviewPopup.setVisible(aButton.isSelected());
	getContentPane().invalidate();
	getContentPane().validate();
	repaint();
    }

    /**
     * Handle the zoom in menu item.
     */
    private void onZoomIn(ActionEvent event) {
	double ratio = 1.1;
	
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = editorPane.getSize();

	Dimension pageSize = new Dimension((int)(paneSize.getWidth()*ratio), (int)(paneSize.getHeight()*ratio));
	
	// Zoom in stops once the page would be wider than 4000 pixels; zoom out has no lower bound.
	if (pageSize.width > 4000)
	    return;

	editorPane.setSize(pageSize);
	editorPane.setPreferredSize(pageSize);
	
	// Set also vertical and horizontal scroll bars as that isn't taken care of now

	BoundedRangeModel vbrm = m_EditorScroll.getVerticalScrollBar().getModel();
	vbrm.getMinimum();
	vbrm.getMaximum();
	    
	int value = vbrm.getValue();
	    
	vbrm.getExtent();
	    
	// Scroll positions are scaled by the same ratio to keep roughly the same spot in view.
	m_EditorScroll.getVerticalScrollBar().setValue((int) (value*ratio));

	BoundedRangeModel hbrm = m_EditorScroll.getHorizontalScrollBar().getModel();
	hbrm.getMinimum();
	hbrm.getMaximum();
	    
	value = hbrm.getValue();
	    
	hbrm.getExtent();
	    
	m_EditorScroll.getHorizontalScrollBar().setValue((int) (value*ratio));
	
	// The pages panel is pinned to its size from before the zoom so only the editor pane changes
	// size.
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    /**
     * Handle the zoom out menu item.
     */
    private void onZoomOut(ActionEvent event) {
	double ratio = 0.9;
	
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = editorPane.getSize();

	Dimension pageSize = new Dimension((int)(paneSize.getWidth()*ratio), (int)(paneSize.getHeight()*ratio));
	
	editorPane.setSize(pageSize);
	editorPane.setPreferredSize(pageSize);

	// Set also vertical and horizontal scroll bars as that isn't taken care of now

	BoundedRangeModel vbrm = m_EditorScroll.getVerticalScrollBar().getModel();
	vbrm.getMinimum();
	vbrm.getMaximum();
	    
	int value = vbrm.getValue();
	    
	vbrm.getExtent();
	    
	m_EditorScroll.getVerticalScrollBar().setValue((int) (value*ratio));

	BoundedRangeModel hbrm = m_EditorScroll.getHorizontalScrollBar().getModel();
	hbrm.getMinimum();
	hbrm.getMaximum();
	    
	value = hbrm.getValue();
	    
	hbrm.getExtent();
	    
	m_EditorScroll.getHorizontalScrollBar().setValue((int) (value*ratio));
	
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    /**
     * Handle the zoom to fit menu item.
     */
    private void onZoomToFit(ActionEvent event) {
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = m_EditorScroll.getSize();

	// Scroll bar sizes are subtracted so the fitted page does not itself trigger scrolling.
	paneSize.width -= m_EditorScroll.getVerticalScrollBar().getWidth();
	paneSize.height -= m_EditorScroll.getHorizontalScrollBar().getHeight();
	
	editorPane.setSize(paneSize);
	editorPane.setPreferredSize(paneSize);
	
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    private void updateMargin(JTextField hotField, int settingID) {
	String marginString = hotField.getText();

	if (marginString != null && marginString.length() > 0) {
	    // Text that is not a number throws NumberFormatException to the caller.
	    double val = Double.valueOf(marginString);

	    // -1.0 is the default when the setting is absent, so a stored value is written only when
	    // it changed.
	    if (val != m_CLocalSettings.getDoubleValue(settingID, -1.0)) {
		LocalSetting setting = new LocalSetting();
		setting.setDoubleValue(val);
		updateSetting(settingID, setting);
	    }
	} else {
	    // An empty field resets a positive stored value by writing an empty setting.
	    if (m_CLocalSettings.getDoubleValue(settingID, -1.0) > 0) {
		updateSetting(settingID, new LocalSetting());
	    }
	}
    }

    private void updateSetting(int key, LocalSetting newSetting) {
	try {
	    DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key, m_ClientWS
		    .getDeviceID(), newSetting);
	} catch (Throwable e) {
	    JOptionPane.showMessageDialog(m_Owner, e.getMessage(),
		    "Local Settings", JOptionPane.ERROR_MESSAGE);
	}
    }
}
