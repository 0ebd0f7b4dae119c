package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

	private 	  Frame					 	  				m_Owner;
	private 	  Device					 	  			m_ClientWS;  
	private 	  CLocalSettings                    m_CLocalSettings;
	private 	  IBaseProxy            						m_BaseProxy;
	private 	  IImagingProxy         						m_ImagingProxy;
	private 	  IDentalRecordServices 						m_DentalRecordServices;
	private       IntraNavigatorState                 m_IntraNavigatorState;
	private       IRxApplication                      m_App;	
	private 	  ImgOverviewPanel2							m_OverviewPopup;
	private       ImgContext           				m_ImgContext;
	private       MainImageFrame      				m_MainImageFrame;
	private 	  XRayModule							m_Module;
	private 	  CPatient								m_CPatient;
	private 	  CUser									m_CUser;
	private		  AbstractButton						m_ButtonShowOverview;
	
	protected     double                              m_PageWidth   = 297.0;
	protected     double                              m_PageHeight  = 210.0;
	private       int                                 m_PageSize    = 2;
	private       int                                 m_Orientation = 1;
	
	protected 	  double							  m_TopMargin    = 10.0;		// total margin is 20mm
	protected 	  double							  m_BottomMargin = 10.0;
	protected 	  double							  m_LeftMargin   = 10.0;
	protected 	  double							  m_RightMargin  = 10.0;
	protected 	  double							  m_HeaderHeight = 25.4;
	protected 	  double							  m_FooterHeight = 25.4;
	protected     boolean                             m_ShowHeader   = true;   
	protected     boolean                             m_ShowFooter   = true;
	private		  boolean							  m_EditableHeader = false;
	private		  boolean							  m_EditableFooter = false;
	
	protected     boolean                             m_DICOMMode;
	protected     LinkedList<LayoutObject>            m_Layout = new LinkedList<>();

	JPanel						m_PagesPanel;

	protected 	EditorPane editorPane;

	public		LayoutObject					header1;
	public		LayoutObject					header2;
	public		LayoutObject					header3;
	public		LayoutObject					footer1;
	public		LayoutObject					footer2;
	public		LayoutObject					footer3;
	

	private STLSplitter							m_STLSplitter;
	private boolean								m_SmileDesign;

	Thread										thumbUpdater;
	Thread										updateWaiter;
	LinkedList<LayoutObject>					lastlist;
	volatile boolean							waitingToUpdateFlag = false;
	volatile boolean							cancelUpdateFlag = false;


	public ImgPrintEditor(        Frame               aOwner ,
			Component           aOwnerComponent , 
			Device     		  aClientWS    ,
			IBaseProxy          aBaseProxy   , 
			IImagingProxy       aImgProxy    ,
			IDentalRecordServices aDentalRecordServices,
			CLocalSettings      aCLocalSettings ,
			boolean             aDICOMMode ,
			IRxApplication      aApp        ,
			IntraNavigatorState aState      ,
			ImgContext          aImgContext ,
			MainImageFrame      anImageFrame ,
			XRayModule          aModule ,
			CPatient            aCPatient  ,
			CUser               aCUser     ,
			LinkedList<CDecodedImage> listOfImages ,
			STLSplitter			m_STLSplitter, boolean m_SmileDesign ) {
		super(aOwner, ResImg.L_PRINT_EDITOR, true, false);

		m_Owner        	  = aOwner;
		m_Module   	= aModule;
		m_ClientWS     	  = aClientWS;
		m_BaseProxy    	  = aBaseProxy; 
		m_ImagingProxy 	  = aImgProxy;
		m_DentalRecordServices = aDentalRecordServices;
		m_CLocalSettings  = aCLocalSettings;
		m_DICOMMode       = aDICOMMode;
		m_App             = aApp;
		m_IntraNavigatorState 	= aState;
		m_ImgContext   	  = aImgContext;
		m_MainImageFrame  = anImageFrame;
		m_CPatient 		  = aCPatient;
		m_CUser    		  = aCUser;
		this.m_STLSplitter	  = m_STLSplitter;	
		this.m_SmileDesign 	  = m_SmileDesign;

		if(m_DICOMMode) {
			m_PageWidth   = 254.0;
			m_PageHeight  = 355.6;
			m_PageSize    = 2;

			m_Orientation = 1;
			
			m_TopMargin    = 10.0; 
			m_BottomMargin = 10.0;
			m_LeftMargin   = 10.0;
			m_RightMargin  = 10.0;
			// no footer in Dicom
			m_HeaderHeight = 10.0;
			m_FooterHeight = 10.0;
			
			m_ShowFooter = false;
			m_ShowHeader = true;
		}
		else {
			m_PageWidth   = 297.0;
			m_PageHeight  = 210.0;
			m_PageSize    = 2;
			
			m_Orientation = 1;
			
			m_TopMargin    = 10.0; 
			m_BottomMargin = 10.0;
			m_LeftMargin   = 10.0;
			m_RightMargin  = 10.0;
			m_HeaderHeight = 25.4;
			m_FooterHeight = 25.4;
			
			m_ShowFooter = true;
			m_ShowHeader = true;
		}

		m_OverviewPopup = new ImgOverviewPanel2(m_App    ,
				m_IntraNavigatorState ,
				this , null , true, true, m_SmileDesign
				) {
			@Override
			public Dimension getMaximumSize() {
				Dimension lDim = new Dimension(m_MinimumSize);
				lDim.width = 2000;
				return lDim;
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension lDim = new Dimension(m_MinimumSize);
				lDim.width = 1000;
				return lDim;
			}
		};
		m_OverviewPopup.clearImages();

		createGUI();
		Dimension lScreen = m_Owner.getSize();
		Rectangle lRec = new Rectangle(0 , 0 , lScreen.width , lScreen.height );
		setSize(lScreen);
		setLocationRelativeTo(m_Owner);
		setResizable(true);

		if( m_ImgContext != null && m_ImgContext.imagesLoaded() ) {
			m_OverviewPopup.setImages(m_ImgContext, true);
		}
		
		if(listOfImages != null && !listOfImages.isEmpty()) {
			int pos = 0;
			for(CDecodedImage dcm : listOfImages) {
				LayoutObject lo = new LayoutObject(dcm, this);
				
				lo.m_ShowAnnotations   = m_MainImageFrame.isShowAnnotations();
				lo.m_ShowMeasurements  = m_MainImageFrame.isShowMesurements();
				
				// offset so they do not overlap
				lo.m_X += pos;
				lo.m_Y += pos;
				lo.m_CropRec = new Rectangle2D.Double(0 , 0, dcm.getWidth(), dcm.getHeight());

				lo.checkPosition(m_Layout);
				
				m_Layout.add(lo);
				pos+= 30;
			}
			
			
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
		}
		else if(m_MainImageFrame.getImageList().isEmpty()) {
			m_OverviewPopup.setVisible(true);
			m_ButtonShowOverview.setSelected(true);
		}
		else {
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
				
			Dimension d = m_MainImageFrame.m_ImagePanel.getSize();
			double aspectRatio = ((m_PageWidth-m_LeftMargin-m_RightMargin) / (m_PageHeight-m_FooterHeight-m_HeaderHeight)) * ((double)d.height/(double)d.width);
			if(m_MainImageFrame.isInStudyMode()) {
				aspectRatio = CTemplate.getDefaultAspectRatio(); 
			}
			
			// check if main image frame has all the same type
			LinkedList<CDecodedImage> list = new LinkedList<>();
			for(CDecodedImage dec : m_MainImageFrame.getImageList()) {
				if(dec != null) {
					list.add(dec);
				}
			}
			int numImageTypes = CDecodedImage.getNumImageTypes(list);
			double resFactor_mm_per_pixel = m_MainImageFrame.getMaxPixelSize_mm();

			if(numImageTypes > 1) { // no type check if various type
				resFactor_mm_per_pixel = -1;
			}
			
			boolean isAllShown = true;
			ImageControl lastShowing = null;
			for(ImageControl imageControl : m_MainImageFrame.m_ImageControls) {
				// ignore invisible images
				if(!imageControl.isShowing()) {
					isAllShown = false;
				}
				else {
					lastShowing = imageControl;
				}
			}
			if(isAllShown) {
				// if all images are shown, set the original layout from the main frame
				arrangeFrame(aspectRatio, resFactor_mm_per_pixel, 0, 0, m_MainImageFrame.m_UsePrintCrop);
			}
			else if(lastShowing != null){ // otherwise start from the last shown image
				imageDblClicked(lastShowing.getImageView().getViewImage());
			}
		}
		
		resetHeader();
		resetFooter();
		
		resizeHeaderAndFooter();
		
		System.out.println("ImgPrintEditor:incoming images:"+(m_Layout.size()-6)); // already 6 text boxes
		// read the existing layouts
		readLayouts();

		// thread to check for drag and drop and update the thumbnail
		thumbUpdater = new Thread (new Runnable() {public void run()
		{try {
			while(true){
				if(m_PagesPanel.isShowing()) {
					if(lastlist == null) {
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
					}
					boolean changed = checkForLayoutChanges();
					if(changed && (editorPane.m_Dropping || cancelUpdateFlag )) {
						// cancel existing update thread
						if(updateWaiter != null) {
							updateWaiter.interrupt();
						}
						updateWaiter = null;
						changed = false;
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
					}
					if(changed) {
						// start thread that updates the thumbnail once changes have settled
						
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
						waitingToUpdateFlag = true;
						if(updateWaiter == null) {
							updateWaiter = new Thread (
									new Runnable() {public void run()
									{try {
										while(true){
											if(cancelUpdateFlag) {
												updateWaiter = null;
												return;
											}
											if(!waitingToUpdateFlag) {
												break;
											}
											Thread.sleep(1000);
										}
										try {
											updateCurrentThumbnail();
										} catch (Exception e) {
											e.printStackTrace(System.out);
											if(editorPane.m_Painting) {
												editorPane.m_Painting = false;
											}
 										}
										updateWaiter = null;
									}
									catch (Exception ex) {
										System.out.println("ImgPrintEditor:updateWaiter:interrupted:"+ex);
									}
									}});
							updateWaiter.setPriority(Thread.MIN_PRIORITY);
							updateWaiter.start();
						}
					}
					else {
						waitingToUpdateFlag = false;
					}
					Thread.sleep(2000);
				}
				else {
					Thread.sleep(2000);
				}
			}
		}catch (Exception ex) {
			if(ex instanceof InterruptedException) {
				System.out.println("ImgPrintEditor:thumbUpdater:interrupted:"+ex);
			}
			else {
				ex.printStackTrace(System.out);
			}
		}
		}});
		thumbUpdater.setPriority(Thread.MIN_PRIORITY);
		thumbUpdater.start();	
		
		final KeyEventDispatcher  dispatcher = 
				new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
					if(e.getID() == KeyEvent.KEY_PRESSED) {
						if(isShowing()) {
							if(e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
								onPrevPage();
								return true;
							}
							else if(e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
								onNextPage();
								return true;
							}
						}
						else {
							System.out.println("ImgPrintEditor:keyEventDispatcher:removing");
							KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
						}
					}
					return false;
				}
			};
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);		
	}
	
	// finds the images in the layout and checks for a radiological finding for each
	// if found, add a textbox centred on the image at 20% of its height
	public void addRadiologicalFindingsToLayout() {
		try {
			// copy list to avoid ConcurrentModification
			LinkedList<LayoutObject> listCopy = new LinkedList<>(m_Layout);
			
			// iterate over copy for adding
			for(LayoutObject o : listCopy) {
				CDecodedImage dec = o.m_Image;
				if(dec != null) {
					String findingsText = getRadiologicalFindings(dec.getCImage());
					if(findingsText != null && findingsText.trim().length() > 0) {
						// create a new textbox
						LayoutObject findings = addCustomTextLayoutObject(findingsText);
						// move to 20%
						findings.m_X = o.m_X + (o.m_Width / 2.0) - (findings.m_Width / 2.0);
						findings.m_Y = o.m_Y + (o.m_Height / 5.0);
					}
				}
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("ImgPrintEditor: addRadiologicalFindingsToLayout: exception: ", ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * check if anything in the layout has changed, for the thumbnail thread
	 * @return	true if anything has changed
	 */
	private boolean checkForLayoutChanges() {
		// compares size and each entry with the last copy
		boolean changed = false;
		int size = m_Layout.size();
		if(lastlist == null) {
			return false;
		}
		if(size != lastlist.size()) {
			changed = true;
		}
		else {
			for(int i=0; i< size; i++) {
				LayoutObject olo = lastlist.get(i);
				LayoutObject nlo = m_Layout.get(i);
				if(!olo.equals(nlo)) {
					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * sets up the header
	 */
	protected void  resetHeader() {
		if(m_DICOMMode) {
			m_HeaderHeight = 10;
			if( header1 != null && m_Layout.contains(header1)) {
				m_Layout.remove(header1);
			}
			if( header2 != null && m_Layout.contains(header2)) {
				m_Layout.remove(header2);
			}
			if( header3 != null && m_Layout.contains(header3)) {
				m_Layout.remove(header3);
			}
			header1 = new LayoutObject((CDecodedImage)null, this);
			header2 = new LayoutObject((CDecodedImage)null, this);
			header3 = new LayoutObject((CDecodedImage)null, this);
			
			m_Layout.add(header1);
			m_Layout.add(header2);
			m_Layout.add(header3);

			header1.m_TextBoxContents = new int[] {11 , 0 , 13, 0 , 12};
			header1.m_CustomTexts = new String[] {"," , "" , "" , "ID" , ""};
			header1.m_TextBoxLineBreaks = new boolean[] {false, false, true, false, false};
			header1.m_TextBoxPos = new int[]{SwingConstants.LEFT ,SwingConstants.LEFT ,SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.LEFT};
			header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
			header1.m_Background = null;
			header1.m_Foreground = Color.WHITE;
			
			header1.m_Editable = m_EditableHeader;
			header2.m_Editable = m_EditableHeader;
			header3.m_Editable = m_EditableHeader;
		}
		else {
			// header should be full height and filled
			m_HeaderHeight = 25.4;
			
			if (header1 != null && m_Layout.contains(header1)) { m_Layout.remove(header1); }
			if (header2 != null && m_Layout.contains(header2)) { m_Layout.remove(header2); }
			if (header3 != null && m_Layout.contains(header3)) { m_Layout.remove(header3); }

			header1 = new LayoutObject((CDecodedImage)null, this);
			header2 = new LayoutObject((CDecodedImage)null, this);
			header3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(header1);
			m_Layout.add(header2);
			m_Layout.add(header3);

			header1.m_TextBoxContents[0] = 15;
			header1.m_TextBoxPos = new int[]{SwingConstants.LEFT};

			//NAME: --PATIENT DATA-- DOB: ... ID:...
			header2.m_TextBoxContents = new int[] {11 , 0 , 13, 0 , 12};
			header2.m_CustomTexts = new String[] {"" , "DOB:" , "" , "ID:" , " "};
			header2.m_TextBoxLineBreaks = new boolean[] {true, false, true, false, false};
			header2.m_TextBoxPos = new int[]{12 ,12 ,12,12,12};
			header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
			header2.m_Background = null;

			header3.m_TextBoxContents[0] = 14;
			header3.m_TextBoxPos = new int[]{SwingConstants.RIGHT};
			header1.m_Editable = m_EditableHeader;
			header2.m_Editable = m_EditableHeader;
			header3.m_Editable = m_EditableHeader;
		}
		header1.m_HeaderPos = 1;
		header2.m_HeaderPos = 2;
		header3.m_HeaderPos = 3;
	}
	/**
	 * sets up the footer
	 */
	protected void resetFooter() {
		if(m_DICOMMode) {
			// footer is hidden in DICOM mode
			m_FooterHeight = 10;
			m_ShowFooter = false;
			
			if (footer1 != null && m_Layout.contains(footer1)) { m_Layout.remove(footer1); }
			if (footer2 != null && m_Layout.contains(footer2)) { m_Layout.remove(footer2); }
			if (footer3 != null && m_Layout.contains(footer3)) { m_Layout.remove(footer3); }

			footer1 = new LayoutObject((CDecodedImage)null, this);
			footer2 = new LayoutObject((CDecodedImage)null, this);
			footer3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(footer1);
			m_Layout.add(footer2);
			m_Layout.add(footer3);
		}
		else {
			m_FooterHeight = 25.4;
			
			if(footer1 != null && m_Layout.contains(footer1)) { m_Layout.remove(footer1); }
			if(footer2 != null && m_Layout.contains(footer2)) { m_Layout.remove(footer2); }
			if(footer3 != null && m_Layout.contains(footer3)) { m_Layout.remove(footer3); }

			footer1 = new LayoutObject((CDecodedImage)null, this);
			footer2 = new LayoutObject((CDecodedImage)null, this);
			footer3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(footer1);
			m_Layout.add(footer2);
			m_Layout.add(footer3);
			
			footer1.m_TextBoxContents[0] = 16;
			footer1.m_Editable = m_EditableFooter;
			footer2.m_Editable = m_EditableFooter;
			footer3.m_Editable = m_EditableFooter;
		}
		footer1.m_FooterPos = 1;
		footer2.m_FooterPos = 2;
		footer3.m_FooterPos = 3;
	}

}
