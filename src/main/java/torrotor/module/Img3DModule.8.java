package torrotor.module;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.GlobalStatusText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CUser;

public class Img3DModule 
		extends RxPanel 
		implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
	public IRxApplication m_App;

	public IImagingProxy m_ImagingProxy;

	public LinkedList<ImageInfo> m_CTImages;

	public VoxelCubeUI m_VoxelCubeUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public ImageController m_ImageController;
	protected RendererPanelRT m_RendererPanel;
	protected JTabbedPane m_TabbedPane;
	public AbstractUI m_CurrentUI;

	protected CUser m_CUser;

	// Imaging Buttons
	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	private AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchPlanScan;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNliten;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	private AbstractButton m_ButtonSendiPhone;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonSendProModel;
	protected AbstractButton m_ButtonExportToMaterialise;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;

	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

	// Tool Bar Buttons
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;

	public JComboBox m_ComboImageList;
	
	public ProgressMonitor m_ProgressMonitor;
	
	public VolumePreview m_VolumePreview;

	protected boolean m_SurfaceScanEnabled = true;
	protected boolean m_JawTrackingEnabled = false;

	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	private RadiologyCtrl3d m_RadiologyCtrl;
	ActionController m_ActionController;
	private Boolean m_IsViewer = false;
	private boolean m_isMPRClient;
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

	ToolPopup m_ToolPopUp;

	protected boolean first = true;
	
	private boolean m_UseJawTrackingTab = false;
	
	/**
	 * Only one tool popup exists at a time. The previous one is cancelled and disposed before the
	 * new one replaces it.
	 */
	public void showPopup(Point p, Object o)
	{
		
		if(m_ToolPopUp != null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, m_CurrentUI);
		if(o instanceof IPopupMenuButtons)
		{
			IPopupMenuButtons licenseSpecific = (IPopupMenuButtons) o;
			m_ToolPopUp.addRowButtons(licenseSpecific.getPopupMenuButtons());
		}
		
		Dimension usableScreenSize = UITools.getUsableScreenSize(m_App.getMainFrame());
		int screenHeight = usableScreenSize.height;

		// This moves the caller's Point up so the popup's bottom edge stays on the usable screen.
		// Example: y=900, popup height 300, screen height 1000 gives y=700.
		if (p.y + m_ToolPopUp.getPreferredSize().height > screenHeight) {
			p.y -= p.y + m_ToolPopUp.getPreferredSize().height - screenHeight;
		}

		
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}
	
	public static AbstractButton createButton(Action a, ImageIcon icon, ImageIcon icon2, ImageIcon rolloverIcon,
			String toolTip, boolean bToggleButton)
	{
		a.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton btn;
		if (bToggleButton)
		{
			btn = new JToggleButton(a);
		}
		else
		{
			btn = new JButton(a);
		}
		if (icon != null)
		{
			btn.setIcon(icon);
		}
		if (icon2 != null)
		{
			btn.setSelectedIcon(icon2);
			btn.setPressedIcon(icon2);
		}
		if (rolloverIcon != null)
		{
			btn.setRolloverIcon(rolloverIcon);
		}
		// Buttons start disabled; the enable methods turn them on once a suitable image is open.
		btn.setAlignmentX(0);
		btn.setEnabled(false);
		btn.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		Image showImage = icon.getImage();
		int w = showImage.getWidth(null);
		int h = showImage.getHeight(null);

		// Minimum, preferred and maximum size are all pinned to the icon's pixel size, so layouts
		// cannot stretch the button.
		btn.setMinimumSize(new Dimension(w, h));
		btn.setPreferredSize(new Dimension(w, h));
		btn.setMaximumSize(new Dimension(w, h));
		btn.setOpaque(false);
		return btn;
	}

	/**
	 * The arrays hold the field values at call time, so this must run after the buttons are
	 * created. A button such as m_ButtonCaptureCBCT can sit in several arrays, so enabling one
	 * group can also change another group's button.
	 */
	protected void fillButtonArrays()
	{
		m_ImagingButtons = new AbstractButton[] {
				m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp, m_ButtonSendiPhone,
				m_ButtonSendProModel,
				m_ButtonExportToMaterialise, m_ButtonExportTo3DDiagnostix, m_ButtonExportToMaestro,
				m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin, m_ButtonLaunchNliten, m_ButtonLaunchNobel,
				m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView,
				m_ButtonIOScanImport, m_ButtonRadiology, m_ButtonCloud, m_ButtonDDXCloud, };

		m_ExplorerButtons = new AbstractButton[] {
				m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch, m_ButtonViewImage,
				m_ButtonLaunchPlanScan };

		m_ProFaceButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression,
				m_ButtonSave2D, m_ButtonPrint, m_ButtonLaunchPlanScan, m_ButtonViewImage, m_ButtonProperties,
				m_ButtonDeleteImage, m_ButtonSendiPhone, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportToMaestro };

		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView,
				m_ButtonReset3DView };
	}

	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}
	
	int call_count = 0;
	long setcimage_start_time = 0;
	String m_GlobalStatusText = null;
	JLabel m_GlobalStatusLabel = null;
	public void setCImage(CImage a_CImage, boolean openNeeded)
	{
		
		// Nothing can be shown before the voxel cube UI exists, so the call is ignored.
		if(m_VoxelCubeUI == null)
			return;
		
		call_count++;
		CImage oldImage = m_ImageController.getCImage();
		if ((oldImage == null) && (a_CImage == null))
		{
			System.out.println("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}
		
		// This flag is cleared only by the invokeLater block at the end. The early returns above
		// happen before it is set.
		if(m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// store and update the old image
		if ((oldImage != null) && (oldImage.getImageInfo().getStatus() == 1)
				&& (oldImage.getImageType() != 8))
		{
			// When global setting 175 is 1, a PM image without attribute 102 gets it set to 1. The
			// author is 0 when no user is known.
			if ((RxSettings.getGN(175, 0) == 1))
			{
				if (oldImage.isPmImage() && oldImage.getAttrib(102) == null)
				{
					ImageAttrib attrib = new ImageAttrib();
					attrib.setImageID(oldImage.getImageID());
					attrib.setAttribType(102);
					attrib.setIntValue(1);
					if (m_CUser != null)
						attrib.setUpdatedBy(m_CUser.getPersonID());
					else
						attrib.setUpdatedBy(0);

					oldImage.replaceAttribute(attrib);

				}
			}
			System.out.println("Img3DModule:setCImage()");
			m_ImageController.storeCurrentView();
			if (oldImage.isDirty())
			{
				System.out.println("Img3DModule:setCImage:updating image");
				m_ImageController.updateCurrentImage();
			}
			else
				System.out.println("Img3DModule:setCImage:no image update needed");
		}

		// The first call clears both controller slots even though no old image exists. The flag
		// stays set until an image of type 5 arrives.
		if ((oldImage != null) || first)
		{
			if (!m_isMPRClient)
			{
				if ((a_CImage != null) && (a_CImage.getImageInfo() != null)
						&& (a_CImage.getImageInfo().getImageType() == 5))
				{
					first = false;
				}
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
			}
		}

		if (oldImage != null)
		{
			oldImage = null;
			System.runFinalization();
			System.gc();
		}

		// Add CImage to the 3D image-combo first.
		if (a_CImage != null && openNeeded)
		{
			ImageInfo iInfo = new ImageInfo(a_CImage.getImageInfo()); // Get a copy of the ImageInfo
																// object to be put to the image list
			if (m_CTImages == null)
				m_CTImages = new LinkedList<ImageInfo>();
			m_CTImages.addFirst(iInfo); // Add the ImageInfo of CImage to the list
			setImageList(m_CTImages, true, true); // And reset 3D tools image-list
		}

		// For no image or type 5, old surface scans are dropped, the image goes into slot 0 and
		// slot 1 is emptied. Other types go to the surface-scan or jaw-tracking panel.
		if (a_CImage == null || (a_CImage.getImageInfo() != null 
				&& a_CImage.getImageInfo().getImageType() == 5))
		{
			if(m_SurfaceScanUI != null)
				m_SurfaceScanUI.clearAllSurfaceScans(); 
			
			m_ImageController.setCImage(a_CImage, 0);
			m_ImageController.setCImage(null, 1);
		}
		else
		{
			if ((m_SurfaceScanEnabled) || (m_JawTrackingEnabled)) 
			{
				// Subtype 112, or an explicit request through openToJawTracking, selects jaw
				// tracking. Both panels are built lazily on first use.
				if(!m_UseJawTrackingTab
						&& a_CImage.getImageInfo().getImageSubType() != 112)
				{
					if (!m_SurfaceScanInitDone || m_SurfaceScanUI == null)
						initSurfaceScanPanel(m_SurfaceScanIndex);

					m_SurfaceScanUI.setCImage(a_CImage);
				}
				else
				{
					if(!m_JawTrackingInitDone || m_JawTrackingUI == null)
						initJawTrackingPanel(m_JawTrackingIndex);
				}
			}
		}

		// reset orientations
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// The imaging buttons are only switched here for no image (disabled) or type 5 (enabled).
		// Other types enable their own button groups below.
		if ((a_CImage == null) || (a_CImage.getImageType() == 5))
		{
			enableImagingButtons(a_CImage != null);
		}

		int targetTab = 0;
		if (a_CImage != null)
		{
			// open image and set tab accordingly
			m_ImageController.openImage();
			
			// Sets the top information text on 3D-window.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			{
				if(a_CImage.getImageType() == 5)
				{
					double a_ImagePixelSize_mm = a_CImage.getPixelSize_mm();
					int a_ImageSizeX = a_CImage.getIntAttrib(140);
					// Attributes 140, 141 and 142 give the volume size. A value of zero or less
					// falls back to the raw image dimensions.
					if (a_ImageSizeX <= 0)
						a_ImageSizeX = a_CImage.getRawImage().getWidth();
					
					int a_ImageSizeY = a_CImage.getIntAttrib(141);
					if (a_ImageSizeY <= 0)
						a_ImageSizeY = a_CImage.getRawImage().getHeight();

					int a_ImageSizeZ = a_CImage.getIntAttrib(142);
					if (a_ImageSizeZ <= 0)
						a_ImageSizeZ = a_CImage.getRawImage().getNumFrames();

							
					double kv =a_CImage.getDoubleParam(100);
					double ma =a_CImage.getDoubleParam(101);
					double s =a_CImage.getDoubleParam(102);
					double fov =a_CImage.getDoubleParam(107);
													
					String kv_3D = null;
					String ma_3D = null;
					String s_3D = null;
					String fov_3D = null;
					// The numeric exposure values are used only when kV, mA and time are all
					// positive; otherwise the stored text attributes 11 to 14 are shown. Locale.US
					// keeps a dot as the decimal separator.
					if(s>0 && ma >0 && kv >0 )
					{
						kv_3D =String.format(Locale.US, "%.0f", kv);
						ma_3D =  String.format(Locale.US,"%.1f", ma);
						s_3D =  String.format(Locale.US,"%.3f", s);
						if(fov >0)
							fov_3D =  String.format(Locale.US,"%.0f", fov);
					}
					else
					{
						kv_3D =a_CImage.getStringAttrib(11, "");
						ma_3D =a_CImage.getStringAttrib(12, "");
						s_3D =a_CImage.getStringAttrib(13, "");
						fov_3D =a_CImage.getStringAttrib(14, "");
					}
					// The FOV is given in cm as a diameter from the larger of X and Y, times the
					// height from Z. Example: 500×500×400 voxels at 0.2 mm gives "Ø10.0 × 8.0 cm
					// (500 × 500 × 400)".
					double fovSize = Math.max(a_ImageSizeX, a_ImageSizeY);
					double fovfloat =  (fovSize*a_ImagePixelSize_mm) / 10.0;
					String fovLen =  "\u00D8"+String.format(Locale.US,"%.01f", fovfloat);
					fovfloat =  (a_ImageSizeZ*a_ImagePixelSize_mm) / 10.0;
					fovLen += " \u00D7 " +String.format(Locale.US,"%.01f", fovfloat);
					fovLen += " cm ("+(a_ImageSizeX)+" "  +"\u00D7 "+(a_ImageSizeY) +" "+"\u00D7"+" "+(a_ImageSizeZ)+")";					
					m_GlobalStatusText = a_CImage.getImageDateTime() + " - " +  
							fovLen + " - " +  
							String.format(Locale.US,"%.03f", a_ImagePixelSize_mm) + " mm - " +
							kv_3D + " kV " +  
							ma_3D + " mA " +  
							s_3D + " s - " + 
							a_CImage.getStringAttrib(2, "");
				}
				else
				{
					m_GlobalStatusText = a_CImage.getImageDateTime() + " - " + a_CImage.getStringAttrib(2, "");
				}
				// The label is added to the frame's layered pane once and reused afterwards. Later
				// calls only change its text.
				if(m_GlobalStatusLabel == null)
				{
					m_GlobalStatusLabel = new JLabel(m_GlobalStatusText);
					m_GlobalStatusLabel.setOpaque(false);
					m_GlobalStatusLabel.setForeground(Color.WHITE);
					m_GlobalStatusLabel.setFont(m_GlobalStatusLabel.getFont().deriveFont(Font.BOLD, 14f));
					m_App.getMainFrame().getLayeredPane().add(m_GlobalStatusLabel, new Integer(702));
				}
				else
				{
					m_GlobalStatusLabel.setText(m_GlobalStatusText);
				}
				Dimension preferredSize = m_GlobalStatusLabel.getPreferredSize();
				int a = preferredSize.width;
				// The label is capped to the module width minus 720 pixels, so a long status
				// string is cut short instead of overlapping other items.
				int availableWidth = getWidth() - 720;
				if(availableWidth< a){
					preferredSize.width = availableWidth; 
				}
				m_GlobalStatusLabel.setMaximumSize(preferredSize); // Needed for long status strings
																	
				if(m_IsViewer)
					m_GlobalStatusLabel.setBounds(120,5, preferredSize.width, preferredSize.height);
				else
					m_GlobalStatusLabel.setBounds(220,11, preferredSize.width, preferredSize.height);
			}
			m_CurrentUI = m_VoxelCubeUI;
			if (a_CImage.getImageType() == 5)
			{
				targetTab = 1;
			}
			else
			{
				if ((m_SurfaceScanEnabled) || (m_JawTrackingEnabled)) {
					if(m_UseJawTrackingTab ||
							a_CImage.getImageInfo().getImageSubType() == 112)
					{
						targetTab = m_JawTrackingIndex;
						enableJawTrackingButtons(true);
						m_CurrentUI = m_JawTrackingUI;
					}
					else
					{
						targetTab = m_SurfaceScanIndex;
						enableProFaceButtons(true);
						m_CurrentUI = m_SurfaceScanUI;
					}
				}
				else
				{
					// This tab is selected at once; targetTab also stays 0, so the common
					// selection below picks the same tab.
					if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
						m_TabbedPane.setSelectedIndex(0);
					else
						setIndex(0);
				}
			}
		}
		else
		{
			if(m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText("");
			m_GlobalStatusText = null;

			GlobalStatusText.clearStatus();
		}

		// select correct tab
		try
		{
			if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				m_TabbedPane.setSelectedIndex(targetTab);
			}else{
				if(m_ProgressMonitor != null)
					m_ProgressMonitor.close();
				setSelectedCard(targetTab);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}

		a_CImage = null;

		if(openNeeded && m_RendererPanel != null) {
			m_RendererPanel.updateSwitches();
		} 
		if(m_RendererPanel != null) {
			// The flag is cleared and raytracing updated on a later event-thread turn. Java3D and
			// generation state "E" wait one more turn, so both run after the tab change has been
			// processed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
			});
		} 
		System.out.println("Img3DModule:setCImage:took:"+ (float)((System.nanoTime() - setcimage_start_time)/1E09) +" s");
	}

	private void addImageToCombo(ImageInfo iInfo)
	{
		// Get attributes for the 3D image
		String sComment = null;
		try
		{
			ImageAttrib imageAttrib = new ImageAttrib();
			imageAttrib.setImageID(iInfo.getImageID());
			imageAttrib.setAttribType(2);

			// The comment is attribute type 2. If the lookup fails, the failure is logged and the
			// entry shows only date and time.
			LinkedList text = m_ImagingProxy.selectImageAttrib(imageAttrib);

			if (text != null && !text.isEmpty())
			{
				imageAttrib = (ImageAttrib) text.getFirst();
				sComment = imageAttrib.getStringValue();
			}
		}
		catch (Throwable ex)
		{
			RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)", ex);
		}

		String date = RxTimeTools.formatDate(iInfo.getImageDate());
		String time = RxTimeTools.formatTimeWithSecs(iInfo.getImageTime());
		String dateTime = date + " " + time;
		if (sComment != null)
			dateTime += " - " + sComment;

		// Lets ensure that we don't have two images having the same text in the combo-box
		int iCount = m_ComboImageList.getItemCount();
		// Items are checked in order, and each match appends another "(2)". Example: with "X" and
		// "X(2)" already listed, a third "X" becomes "X(2)(2)".
		for (int i = 0; i < iCount; i++)
		{
			String item = (String) m_ComboImageList.getItemAt(i);
			if (item.equals(dateTime))
			{
				dateTime += "(2)";
			}
		}
		m_ComboImageList.addItem(dateTime);

	}

	public void setImageList(LinkedList<ImageInfo> imageList, boolean selectFirst, boolean refreshView)
	{
		m_CTImages = imageList;

		// Reset the list
		m_ComboImageList.removeAllItems();

		if (refreshView)
			enableImagingButtons(false);

		if (m_RadiologyCtrl != null)
		{
			m_RadiologyCtrl.set3DImageList(imageList);
		}

		// A null or empty list leaves the combo empty.
		if (imageList != null && !m_CTImages.isEmpty())
		{
			Iterator iterator = imageList.iterator();
			while (iterator.hasNext())
			{
				ImageInfo iInfo = (ImageInfo) iterator.next();
				addImageToCombo(iInfo);
			}

			if (selectFirst)
			{
				// Select first item in the list
				m_ComboImageList.setSelectedIndex(0);
			}
		}

		// If no image was set, lets set it to null, to display empty 3D module
		if (refreshView)
		{
			setCImage(null, false);
		}

		repaint();
		
		m_VolumePreview.setVolumeImagesToVolumesTab();

	}

	/**
	 * Only the first image with this ID is used. With no match, nothing changes and the module is
	 * not selected.
	 */
	@Override
	public void setSelectedWithImage(int imageID)
	{
		int selectedImgIndex = -1;
		int i = -1;

		// Search image from the list
		Iterator iterator = m_CTImages.iterator();
		while (iterator.hasNext())
		{
			i++;
			ImageInfo iInfo = (ImageInfo) iterator.next();
			if (iInfo.getImageID() == imageID)
			{
				// Found the matching image
				selectedImgIndex = i;
				break;
			}
		}

		if (selectedImgIndex == -1)
		{
			System.out.println("(setSelectedWithImage) 3D image having the given ID " + "NOT found!\r\n");
			return;
		}

		try
		{
			// Select the matching index from the list
			m_ComboImageList.setSelectedIndex(selectedImgIndex);
		}
		catch (Throwable ex)
		{
			System.out.println("(setSelectedWithImage) The given 3D Combo box index " + "out of range!\r\n");
			return;
		}

		onViewImage();

		// Assure that main view is set on 3D module, just the image has changed.
		m_App.selectModule(this, true);
	}
}
