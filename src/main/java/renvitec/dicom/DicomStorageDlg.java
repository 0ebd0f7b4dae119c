/*
 * Builds a dialog that sends a list of decoded images to a remote DICOM node and, for a 3D CBCT
 * volume, lets the user choose which slice directions and which millimetre ranges to send. The
 * constructor clones and reorders the image list. create_GUI and createAdvancedPanel then build
 * the controls and load earlier choices from local settings, and document listeners keep the range
 * fields in step with the m_Axial*, m_Coronal* and m_Sagittal* fields. onOK saves the choices back
 * to local settings and starts two threads: a storage thread that may merge the images into one
 * rendered image, crop the volume, store each image and request storage commitment, and a wait
 * thread that shows progress and the commitment result. The dialog disposes itself as soon as both
 * threads start, so the sending continues after it has closed.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.res.ImagingLabels;
import renvitec.ui.MainImageFrame;

import vallanix.res.ResResource;

import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageStatistics;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Builds on RxDialog, which supplies addOkCancelPanel, IDOK and the onOK and onCancel hooks that
 * this class fills in.
 */
public class DicomStorageDlg extends RxDialog
{
	/**
	 * Always the application's main frame. The wait thread and the storage thread use it as the
	 * parent for their messages, because this dialog has already been disposed by the time they
	 * show anything.
	 */
	private Frame					m_Owner;
	private JCheckBox				m_SendAsOne;
	private JTextField				m_RemoteAeField;
	private RxTextField				m_CallingAeTitleField;
	private RxTextField				m_HostNameField;
	private RxTextField				m_PortNumberField;
	/**
	 * Passed unchanged to every storeImage call; nothing in this class changes it.
	 */
	protected boolean				m_bEnhancedCT 		= true;
	private IImagingProxy			m_ImagingProxy;
	private IDicomProxy				m_DicomProxy;
	private CPatient				m_CPatient;
	private CUser					m_CUser;
	/**
	 * A shallow clone of the caller's list, so reordering or clearing it leaves the caller's list
	 * alone, but the CDecodedImage objects are shared. For that reason the storage thread restores
	 * each image's raw data and parameters after sending. onCancel and the wait thread set this
	 * field to null.
	 */
	private LinkedList<CDecodedImage>			m_CDImages;
	/**
	 * Voxel size in mm and the volume size in voxels along x, y and z, taken from the first image.
	 * Only createAdvancedPanel sets them, so they stay 0 when no advanced panel is built. onOK
	 * compares stored stop, distance and thickness values against them.
	 */
	private double pixelsize, xsize, ysize, zsize;
	private CStudy m_CStudy;	
	private MainImageFrame m_MainImageFrame;
	private CDicomAe				m_CDicomAe;
	private String					m_ClientAeTitle;
	/**
	 * The storage thread sets this from the AE's attribute 4 after storing each image. The wait
	 * thread reads it only after join(), which makes the last value written visible to it.
	 */
	private boolean m_SCEnabled = false;
	/**
	 * The storage thread writes these two, the wait thread reports them. failedSOPInstances
	 * collects one instance UID per line for each image whose storage commitment did not return 1.
	 */
	boolean commitmentsOk = true;
	String failedSOPInstances = "";
	boolean m_Phone;
	
	private JCheckBox m_SendAxialCB, m_SendSagittalCB, m_SendCoronalCB;
	
	private JCheckBox m_IgnoreEmptyCB;
	
	private JPanel   m_AdvancedPanel;
	
	boolean m_IgnoreEmptySlices = true;
	/**
	 * Which slice directions are sent from a 3D volume. The checkbox listeners keep them equal to
	 * the checkboxes, and createAdvancedPanel loads them from settings 312 to 314, where axial
	 * defaults to on and the others to off.
	 */
	boolean m_SendAxial = true, m_SendSagittal = false, m_SendCoronal = false;	
	/**
	 * The "full range" radio buttons for each direction. They stay null when no advanced panel
	 * exists, and the storage thread treats null the same as a selected full range.
	 */
	private JRadioButton m_AxialFull, m_CoronalFull, m_SagittalFull;

	/**
	 * Slice ranges in millimetres along each direction. createAdvancedPanel replaces these
	 * defaults with stored settings or the full extent, and checkFields overwrites them on every
	 * edit of the matching fields.
	 */
	public double m_AxialStart = 0;
	public double m_AxialStop = 80.0;
	public double m_AxialDistance = 0.2;
	public double m_AxialThickness = 0.2;
	
	public double m_SagittalStart = 0;
	public double m_SagittalStop = 80.0;
	public double m_SagittalDistance = 0.2;
	public double m_SagittalThickness = 0.2;
	
	public double m_CoronalStart = 0;
	public double m_CoronalStop = 80.0;
	public double m_CoronalDistance = 0.2;
	public double m_CoronalThickness = 0.2;
	IRxApplication m_App;
	
	RxTextField     m_AxialStartTF;
	RxTextField     m_AxialStopTF;
	RxTextField     m_AxialDistanceTF;
	RxTextField     m_AxialThicknessTF;
	  
	//---------------------------------------------------------------------------------------------
	public DicomStorageDlg (IRxApplication app, IImagingProxy imagingProxy, Component comp, CPatient cPatient, CUser cUser, CDicomAe cDicomAe, String clientAeTitle, LinkedList<CDecodedImage> cDImages, CStudy cStudy, boolean phone, MainImageFrame mif)
	//---------------------------------------------------------------------------------------------
	{
		// The title shows the phone label or the DICOM storage label, depending on the phone flag.
		super (app.getMainFrame(), phone ? ResImg.L_SEND_TO_IPHONE : ResImg.L_DICOM_STORAGE, true, true);
		m_Owner = app.getMainFrame();

		m_ImagingProxy = imagingProxy;
		m_DicomProxy = app.getDicomProxy();
		m_CPatient = cPatient;
		m_CUser = cUser;
		m_CDicomAe = cDicomAe;
		m_ClientAeTitle = clientAeTitle;
		// LinkedList.clone copies the list but not its elements.
		m_CDImages = (LinkedList)cDImages.clone();
		m_CStudy = cStudy;
		m_MainImageFrame = mif;
		m_App = app;
		
		//sort m_CDImages by send order
		if (m_CStudy != null)
		{
			LinkedList<CTemplateImage> ctempimages = m_CStudy.getCTemplateImages();
			
			// Maps each image ID to the send order of the template block that contains it. If an
			// image appears in several blocks, put overwrites the entry, so the last block wins.
			final HashMap hash = new HashMap();
			
			//for each CTemplateImage, get list of CStudyImages
			for (CTemplateImage block: ctempimages)
			{
				LinkedList<CStudyImage> csimages = block.getCStudyImages();
				if (csimages==null || csimages.isEmpty())
					continue;

				LinkedList imageids = new LinkedList();

				//get list of CDecodedImages from csimages
				//this list will be a subset of the CDecodedImages
				//sent for storage. Match it up with the CDecodedImages
				//sent and store the send order number in a map
				for (CStudyImage cimg:csimages)
					imageids.add(cimg.getCDecodedImage().getImageID());

				// A block with no positive send order falls back to its exposure order. For
				// example, a send order of 0 with an exposure order of 3 gives the key 3.
				int sendorder = block.getSendOrder();
				if (sendorder<=0) sendorder = block.getExposureOrder();
				
				// Only images that are being sent get an entry. Studying images from the block
				// that are not in this list are ignored.
				for (CDecodedImage cimg:cDImages)
				{
					Integer img_id =  new Integer(cimg.getImageID());
					if (imageids.contains(img_id))
						hash.put(img_id , sendorder);
				}
			}
			//then order m_CDImages by this number
			Collections.sort(m_CDImages, new Comparator(){
				public int compare(Object aa, Object bb)
				{
					if (aa instanceof CDecodedImage && bb instanceof CDecodedImage)
					{
						int id_aa = ((CDecodedImage)aa).getImageID();
						int id_bb = ((CDecodedImage)bb).getImageID();
						Integer ints_aa = (Integer)hash.get(new Integer(id_aa));
						Integer ints_bb = (Integer)hash.get(new Integer(id_bb));
						if (ints_aa==null) ints_aa = 0;
						if (ints_bb==null) ints_bb = 0;
						// Plain subtraction is safe here because the orders are small non-negative
						// counts.
						return (ints_aa - ints_bb);
					} 
					else
						return 0;						
				}
			});
		}
		
		// Must be set before create_GUI, which chooses the layout and which fields are editable
		// from it.
		m_Phone = phone;
		create_GUI();
		
		if (comp != null)
		{
			// This replaces the placement on m_Owner that create_GUI has just made, whenever a
			// component is given.
			setLocationRelativeTo(comp);
		}
	}

    /**
     * Writes one local setting for this workstation's device ID through DbTools. Any failure is
     * printed and swallowed, so a setting that cannot be saved never stops onOK from sending.
     */
    private void updateSetting(int id, LocalSetting value)
    {
    	try
    	{
			DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), id, m_App.getClientWorkstation().getDeviceID(), value);
		}
    	catch (Throwable e)
    	{
			e.printStackTrace(System.out);
		}
    }

    /**
     * Removes a stored setting so that later lookups fall back to their defaults. It does nothing
     * when the setting is not in the local cache, and errors are printed and swallowed.
     */
    private void deleteSetting(int id)
    {
    	try
    	{
    		LocalSetting loc = CLocalSettings.getSetting(id);
    		if (loc != null)
    		{
    			LocalSetting newLoc = new LocalSetting(loc);
        		// The server receives both the old and the modified copy, the copy carrying status
        		// 3, this workstation and the current user. The setting leaves the local cache
        		// only after the server call returns without throwing.
        		newLoc.setStatus(3);
        		newLoc.setClientWsID(m_App.getClientWorkstation().getDeviceID());
        		newLoc.setUpdatedBy(m_App.getCurrentUser().getPersonID());
        		m_App.getBaseProxy().updateLocalSetting(loc, newLoc);
    			CLocalSettings.removeSetting(id);
    		}
    	}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
    }
    
    //-------------------------------------------
	protected int getHelpCode()
	//-------------------------------------------
	{
		return 0;
	}

	//-------------------------------------------
	protected void onOK()
	//-------------------------------------------
	{
		// Sending is blocked only when some image is a 3D CBCT volume with raw data and every
		// slice direction is switched off. Ordinary 2D images never reach this check.
		for (CDecodedImage cdimg:m_CDImages)
		{
			if (cdimg.getImageType()==CImage.TYPE_CBCT && cdimg.getCImage().getImageSubType()==CImage.IST_3D_IMAGE && cdimg.getCImage().getRawImage()!=null)
			{
				if (!m_SendAxial && !m_SendCoronal && !m_SendSagittal)
				{
					JOptionPane.showMessageDialog(this, "Select at least one Slice direction to Send", "No data to send", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}
		}

		// In phone mode the edited host, port and AE title replace the selected AE's values. An
		// empty field keeps the current value.
		if (m_Phone)
		{
			if(m_HostNameField.getText().length() > 0)
			{
				m_CDicomAe.getAe().setHostName(m_HostNameField.getText());
			}
			if(m_PortNumberField.getText().length() > 0)
			{
				// Non-numeric port text makes parseInt throw NumberFormatException before any
				// setting is saved or any thread is started.
				int value = Integer.parseInt(m_PortNumberField.getText());
				m_CDicomAe.getAe().setPortNumber(value);
			}
			if(m_RemoteAeField.getText().length() > 0)
			{
				m_CDicomAe.getAe().setAeTitle(m_RemoteAeField.getText());
			}			
			
			LocalSetting value;
			
			// Saved after the overwrite above, so settings 400 to 402 hold the values that will
			// actually be used for sending.
			value = new LocalSetting();
			value.setStringValue(m_CDicomAe.getAe().getHostName());
			updateSetting(400, value);

			value = new LocalSetting();
			value.setIntValue(m_CDicomAe.getAe().getPortNumber());
			updateSetting(401, value);

			value = new LocalSetting();
			value.setStringValue(m_CDicomAe.getAe().getAeTitle());
			updateSetting(402, value);			
		}
		
		// These controls exist only when create_GUI built the 3D CBCT section, so the null checks
		// skip saving for 2D sends.
		if (m_IgnoreEmptyCB != null)
		{
			LocalSetting value = new LocalSetting();
			value.setIntValue(m_IgnoreEmptyCB.isSelected() ? 1 : 0);
			updateSetting(310, value);
		}
		
		if (m_SendAxialCB != null)
		{
			LocalSetting value = new LocalSetting();
			value.setIntValue(m_SendAxialCB.isSelected() ? 1 : 0);
			updateSetting(312, value);

			// Only values that differ from the defaults are saved, so that reloading reproduces
			// them. With pixelsize 0.2 and zsize 400, an axial stop of 80.0 equals the full extent
			// and is not written.
			if (m_AxialStart > 0)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_AxialStart);
				updateSetting(320, value);
			}
			if (m_AxialStop > 0  && m_AxialStop != (zsize*pixelsize))
			{
				value = new LocalSetting();
				value.setDoubleValue(m_AxialStop);
				updateSetting(321, value);
			}
			if (m_AxialThickness > 0  && m_AxialThickness != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_AxialThickness);
				updateSetting(323, value);
			}
			if (m_AxialDistance > 0  && m_AxialDistance != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_AxialDistance);
				updateSetting(322, value);
			}			
		}
		
		if (m_SendSagittalCB != null)
		{
			LocalSetting value = new LocalSetting();
			value.setIntValue(m_SendSagittalCB.isSelected() ? 1 : 0);
			updateSetting(314, value);
			
			if (m_SagittalStart > 0)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_SagittalStart);
				updateSetting(340, value);
			}
			if (m_SagittalStop > 0 && m_SagittalStop != (ysize*pixelsize))
			{
				value = new LocalSetting();
				value.setDoubleValue(m_SagittalStop);
				updateSetting(341, value);
			}
			if (m_SagittalThickness > 0  && m_SagittalThickness != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_SagittalThickness);
				updateSetting(343, value);
			}
			if (m_SagittalDistance > 0  && m_SagittalDistance != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_SagittalDistance);
				updateSetting(342, value);
			}			
			
		
		}
		
		if (m_SendCoronalCB != null)
		{
			LocalSetting value = new LocalSetting();
			value.setIntValue(m_SendCoronalCB.isSelected() ? 1 : 0);	
			updateSetting(313, value);
			
			if (m_CoronalStart > 0)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_CoronalStart);
				updateSetting(330, value);
			}
			if (m_CoronalStop > 0  && m_CoronalStop != (xsize*pixelsize))
			{
				value = new LocalSetting();
				value.setDoubleValue(m_CoronalStop);
				updateSetting(331, value);
			}
			if (m_CoronalThickness > 0  && m_CoronalThickness != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_CoronalThickness);
				updateSetting(333, value);
			}
			if (m_CoronalDistance > 0  && m_CoronalDistance != pixelsize)
			{
				value = new LocalSetting();
				value.setDoubleValue(m_CoronalDistance);
				updateSetting(332, value);
			}	
		}
		
		// Setting 311 stores whether the advanced panel was open, so create_GUI can open it the
		// same way next time.
		if (m_AdvancedPanel != null)
		{
			LocalSetting value = new LocalSetting();
			value.setIntValue(m_AdvancedPanel.isVisible() ? 1 : 0);	
			updateSetting(311, value);
		}

		
		
		// Built here for the progress message shown by the wait thread.
		final String aename = m_CDicomAe.getAe().getAeTitle() + " " + m_CDicomAe.getAe().getHostName() + ":" + m_CDicomAe.getAe().getPortNumber();
		
		// Does all the network work off the event thread. Each image is changed in place for
		// sending and put back in the finally block.
		final Thread storage = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean sentAsOne = false;
				//if m_MainImageFrame not null and user selected it, create a single image from frame and send this instead
				if (m_MainImageFrame != null && m_SendAsOne.isSelected() == true)
				{
					sentAsOne = true;
					//method parameters: int width, boolean yInvert, 
					//Boolean watermark, double wm_opac,
					//double scale_cm, int imtype, int angle, 
					//boolean interp, boolean is12, Boolean geteps
					Boolean watermark = new Boolean(true);
					// The watermark stays on only when the AE's attribute 3 equals 1.
					if (m_CDicomAe.getIntAttrib(3) != 1)
						watermark = false;
					BufferedImage bImg = m_MainImageFrame.getFrameAsSingleImage(12, false, null, 1.0, -1.0, 0,0,false,false, watermark);  

					// The rendered image takes its info, attributes and parameters from the first
					// image in the sorted list.
					ImageInfo ii = new ImageInfo(m_CDImages.get(0).getImageInfo());
					CImage ci = new CImage(ii,null);
					ci.setAttributes(m_CDImages.get(0).getCImage().getAttributes());
					ci.setImageParams(m_CDImages.get(0).getCImage().getImageParams());

					CDecodedImage cdi = new CDecodedImage(ci);
					cdi.setImage(bImg);
					cdi.setProcessedImage(bImg);
					
					// After this point the list holds only the rendered image. The caller's list
					// is not affected because it is a clone.
					m_CDImages.clear();
					m_CDImages.add(cdi);
					
					System.out.println("DicomStorageDlg:onOK:SendAsOne clicked:" + m_CDImages.size() + ":cdimage:" + cdi.getImage().getWidth() + ":" + cdi.getImage().getHeight());
					
					// Storing 1 under setting 404 makes create_GUI pre-select send-as-one next
					// time. Any failure here is ignored.
					if (m_App.getLocalSettings().getIntVal(404, -1) != 1)
					{
						LocalSetting setting = new LocalSetting();
						setting.setIntValue(1);
						try
						{
							DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 404, m_App.getClientWorkstation().getDeviceID(), setting);
						}
						catch (Exception e)
						{
						}
					}
					
				}
				
				/**
				 * Add DAP as a ImageParam to each CDI
				 */
				String scr = m_CDImages.getFirst().getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
				// -1 means no value was found. The first image's instance UID attribute is matched
				// against the main frame's images, and the first match with a positive parameter
				// 107 supplies the value.
				double dapval = -1;
				if (scr != null && m_MainImageFrame!=null)
				{
					LinkedList<CDecodedImage> cdifirstset = m_MainImageFrame.getImageList();
					for (CDecodedImage cdi2:cdifirstset)
					{
						String scr2 = cdi2.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
						if (scr2 != null && scr2.equals(scr))
						{
							double tmp = cdi2.getCImage().getDoubleParam(107);
							if (tmp > 0)
							{
								dapval = tmp;
								break;
							}
						}
					}	

					//if sendasone, add all dap values in the study
					if (dapval < 0 && m_SendAsOne.isSelected())
					{
						// With send-as-one and no match, all positive parameter-107 values are
						// added up. For example, 1.5, 0 and 2.0 give 3.5.
						dapval = 0;
						for (CDecodedImage cdi2:cdifirstset)
						{
							double tmp = cdi2.getCImage().getDoubleParam(107);
							if (tmp > 0) dapval += tmp;
						}
					}
				}
								
				
				// If one image fails, the catch blocks end the whole send. Images after it are not
				// sent.
				for (CDecodedImage cimg:m_CDImages)
				{
					RawImage origrawimage = null;
					StorageParameters sp = null;
					DcmImage dicomImg = new DcmImage();
					
					LinkedList savedimageparams = new LinkedList();
					
					try
					{
						//12 bit images without window info get it from the attributes or defaults
						if (cimg.getBitsPerPixel() >= 12 && cimg.getBitsPerPixel() < 24)
						{
							// Images of 12 to 23 bits without a valid window take it from the
							// DICOM level and window attributes. If either attribute is -1, the
							// defaults are center 2047 and width 4095, which covers the full
							// 12-bit range of 0 to 4095.
							if (cimg.m_WindowCenter <= 0 || cimg.m_WindowWidth <= 0)
							{
								int wcdicom = cimg.getCImage().getIntAttrib(CImage.AT_DICOM_LEVEL);
								int wwdicom = cimg.getCImage().getIntAttrib(CImage.AT_DICOM_WINDOW);
								System.out.println("DicomStorageDlg:onOK:ATTRS:" + wcdicom + ":" + wwdicom);
								if (wcdicom == -1 || wwdicom == -1)
								{
									System.out.println("DicomStorageDlg:onOK:adding default 12bit window center and width info to CDecodedImage");
									cimg.m_WindowCenter = 2047;
									cimg.m_WindowWidth = 4095;
								}
								else
								{
									System.out.println("DicomStorageDlg:onOK:adding window center and width info from attrs to CDecodedImage:" + wcdicom + ":" + wwdicom);
									cimg.m_WindowCenter = wcdicom;
									cimg.m_WindowWidth = wwdicom;
								}
							}
						}
						
							
						//HANDLE cases where multiple slices/volumetric data is being sent
						if (cimg.getImageType()==CImage.TYPE_CBCT && cimg.getCImage().getImageSubType()==CImage.IST_3D_IMAGE && cimg.getCImage().getRawImage()!=null)
						{
							// Starts from the dialog's current ranges for all three directions.
							// Directions set to full range are overwritten below.
							sp = new StorageParameters();
							sp.m_SendAxial = m_SendAxial;
							sp.m_SendCoronal = m_SendCoronal;
							sp.m_SendSagittal = m_SendSagittal;
							
							sp.m_AxialStart = m_AxialStart;
							sp.m_AxialStop = m_AxialStop;
							sp.m_AxialDistance = m_AxialDistance;
							sp.m_AxialThickness = m_AxialThickness;
							
							sp.m_CoronalStart = m_CoronalStart;
							sp.m_CoronalStop = m_CoronalStop;
							sp.m_CoronalDistance = m_CoronalDistance;
							sp.m_CoronalThickness = m_CoronalThickness;
							
							sp.m_SagittalStart = m_SagittalStart;
							sp.m_SagittalStop = m_SagittalStop;
							sp.m_SagittalDistance = m_SagittalDistance;
							sp.m_SagittalThickness = m_SagittalThickness;
							
							CImage ci = cimg.getCImage();
							int slices = ci.getRawImage().getNumFrames();
							int ysz = ci.getRawImage().getHeight();
							int xsz = ci.getRawImage().getWidth();
							
							// A full-range direction covers its whole extent one voxel apart. For
							// example, pixsz 0.2 with 400 slices gives axial 0 to 80.0 mm with
							// distance and thickness 0.2.
							double pixsz = cimg.getCImage().getPixelSize_mm();

							if (m_AxialFull == null || m_AxialFull.isSelected())
							{
								sp.m_AxialStart = 0;
								sp.m_AxialStop = pixsz*slices;
								sp.m_AxialDistance = pixsz;
								sp.m_AxialThickness = pixsz;
							}
							if (m_CoronalFull == null || m_CoronalFull.isSelected())
							{
								sp.m_CoronalStart = 0;
								sp.m_CoronalStop = pixsz*xsz;
								sp.m_CoronalDistance = pixsz;
								sp.m_CoronalThickness = pixsz;
							}
							if (m_SagittalFull == null || m_SagittalFull.isSelected())
							{
								sp.m_SagittalStart = 0;
								sp.m_SagittalStop = pixsz*ysz;
								sp.m_SagittalDistance = pixsz;
								sp.m_SagittalThickness = pixsz;
							}
							
							// When only axial is chosen and it covers the full default range,
							// storeImage receives null instead of storage parameters.
							if (m_SendAxial && !m_SendCoronal && !m_SendSagittal)
							{
								if (m_AxialFull == null || m_AxialFull.isSelected() || (sp.m_AxialStart==0 && sp.m_AxialStop==(pixsz*slices) && sp.m_AxialDistance==pixsz && sp.m_AxialThickness==pixsz))
								{
									System.out.println("DicomStorageDlg:onOK:default set to be sent");
									sp = null;
								}
							}
							
							if (m_IgnoreEmptyCB != null && m_IgnoreEmptyCB.isSelected())
							{
								//crop empty space
								short sa[][] = ci.getRawImage().getData16();
								
								// Every minimum starts at the size and every maximum at 0, so the
								// first nonzero voxel sets all six bounds.
								int minz = slices;
								int maxz = 0;
								int miny = ysz;
								int maxy = 0;
								int minx = xsz;
								int maxx = 0;
								
								for (int z=0; z<slices; z++) 
									for (int y=0; y<ysz; y++) 
										for (int x=0; x<xsz; x++) 
										{
											if (sa[z][(y*xsz)+x] != 0)
											{
												if (z < minz) minz = z;
												if (z > maxz) maxz = z;
												if (y < miny) miny = y;
												if (y > maxy) maxy = y;
												if (x < minx) minx = x;
												if (x > maxx) maxx = x;
											}
										}
								
								System.out.println("MINZ:" + minz + ":MAXZ:" + maxz + ":MINY:" + miny + ":MAXY:" + maxy + ":MINX:" + minx + ":MAXX:" + maxx);
								// No nonzero voxel leaves max below min. In that case the whole
								// volume is kept rather than building an empty one.
								if (maxz < minz)
								{
									minz = 0; maxz = slices-1;
									miny = 0; maxy = ysz-1;
									minx = 0; maxx = xsz-1;
								}
								
								// The sizes of the bounding box are inclusive. For example,
								// nonzero slices 10 to 89 give newz 80.
								int newz = maxz-minz+1;
								int newy = (maxy-miny)+1;
								int newx = (maxx-minx)+1;
								
								short newsa[][] = new short[newz][newy*newx];
								
								origrawimage = ci.getRawImage();
								RawImage ri = new RawImage(newx, newy, newz, newsa, null);
								
								for (int zz=0; zz<newz; zz++) 
									for (int yy=0; yy<newy; yy++) 
										for (int xx=0; xx<newx; xx++)
										{
											// Voxels are stored per slice in row-major order with
											// xsz voxels per row, so each source index adds the
											// crop offsets to x and y.
											newsa[zz][(yy*newx)+xx] = sa[zz+minz][((yy+miny)*xsz) + (xx+minx)];
										}						
								
								// This replaces the raw image on the shared CImage. The finally
								// block puts back origrawimage after the send.
								ci.setRawImage(ri);
								if (sp != null)
								{
									// Ranges are moved into the cropped volume's coordinates and
									// clamped to its extent. For example, an axial start of 5.0 mm
									// with minz 10 and pixsz 0.2 becomes 3.0 mm.
									sp.m_AxialStart -= (minz*pixsz);
									if (sp.m_AxialStart < 0) sp.m_AxialStart = 0;
									
									sp.m_AxialStop -= (minz*pixsz);
									if (sp.m_AxialStop > (newz*pixsz)) sp.m_AxialStop = (newz*pixsz);
									
									sp.m_SagittalStart -= (miny*pixsz);
									if (sp.m_SagittalStart < 0) sp.m_SagittalStart = 0;
									
									sp.m_SagittalStop -= (miny*pixsz);
									if (sp.m_SagittalStop > (newy*pixsz)) sp.m_SagittalStop = (newy*pixsz);
									
									sp.m_CoronalStart -= (minx*pixsz);
									if (sp.m_CoronalStart < 0) sp.m_CoronalStart = 0;
									
									sp.m_CoronalStop -= (minx*pixsz);
									if (sp.m_CoronalStop > (newx*pixsz)) sp.m_CoronalStop = (newx*pixsz);
								}
							}
							
							// Volumes whose largest value is above 4095 are reduced to 12 bits
							// before storing.
							int [] minMax = ImageStatistics.getMinMax16A(ci.getRawImage().getData16());
							if (minMax[1] > 4095)
							{
								boolean ok = CImage.cropRawImageMSBTo12bit(ci);
								// A failed reduction only shows an error message; the image is
								// still stored.
								if (!ok)
								{
									String errmsg = ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
									JOptionPane.showMessageDialog(DicomStorageDlg.this, errmsg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
								}
							}
						}
												
						// The value is added as parameter 107 on a copy of the parameter state.
						// The original list is kept in savedimageparams and restored in the
						// finally block.
						if (dapval > 0)
						{
							System.out.println("DicomStorageDlg:onOK:adding dap param to stack:" + dapval);
							LinkedList imageparams = cimg.getCImage().getImageParams();
							savedimageparams.addAll(imageparams);
							ImageParam ip = new ImageParam();
							ip.setDoubleValue(dapval);
							ip.setImageID(cimg.getImageID());
							ip.setParamNumber(107);
							ip.setClean();
							imageparams.add(ip);
							cimg.getCImage().setImageParams(imageparams);
						}
						
						// Uses the calling AE title as shown in its field and the selected AE,
						// which onSelectAe may have replaced.
						dicomImg.storeImage(m_DicomProxy, m_CUser.getPersonID(), m_CPatient, m_CDicomAe, m_CallingAeTitleField.getText(), cimg, m_bEnhancedCT, m_CStudy, sp);

						m_SCEnabled = (m_CDicomAe.getIntAttrib(4) > 0);

						// Storage commitment is requested per image only when the AE enables it
						// and the images were not merged into one.
						if (m_SCEnabled && !sentAsOne) 
						{
							int scResult = dicomImg.doStorageCommitment (m_DicomProxy, m_CUser.getPersonID(), m_CDicomAe, m_CallingAeTitleField.getText(), cimg, false);
							if (scResult != 1)
							{
								commitmentsOk = false;
								failedSOPInstances += cimg.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID).getStringValue() + "\n";
							}
						}
						
					} catch (IOException ex)
					{
						// An IO error reports and stops the send. The wait thread still runs its
						// report, but commitmentsOk is now false.
						ex.printStackTrace(System.out);
						commitmentsOk = false;
						JOptionPane.showMessageDialog(m_Owner, "IO Error while creating DICOM file" + "\n\n" + ex, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
						break;
					} catch (Throwable ex)
					{
						ex.printStackTrace(System.out);
						commitmentsOk = false;
						JOptionPane.showMessageDialog(m_Owner, ResImg.T_DICOM_ERROR + "\n\n" + ex, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
						// Any other failure also ends the thread after its message. The finally
						// block still restores this image first.
						return;
					}
					finally
					{
						// Puts back the parameter list and raw image changed above, so the shared
						// images look as they did before sending, even after a failure.
						if (!savedimageparams.isEmpty())
						{
							System.out.println("DicomStorageDlg:onOK:restoring param list");
							cimg.getCImage().setImageParams(savedimageparams);
						}
						if (origrawimage != null)
						{
							cimg.getCImage().setRawImage(origrawimage);
						}
					}
				}
			}
		});

		// Shows a non-modal progress message while the storage thread runs, then reports the
		// storage commitment result.
		Thread waitThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				int messageType = JOptionPane.INFORMATION_MESSAGE;
				final JOptionPane optionPane = new JOptionPane(ResImg.L_DICOM_STORAGE_SENDING + " " + aename, messageType, JOptionPane.DEFAULT_OPTION);
				final Dialog dialog = optionPane.createDialog(m_Owner, (m_Phone) ? (ResImg.L_DICOM_STORAGE_SENDING_TO_IPHONE) : (ResImg.L_DICOM_STORAGE_IN_PROGRESS));
				dialog.setAlwaysOnTop(true);

				dialog.setModal(false); // Makes sure that other dialogs can be opened
				try {
					// The short wait means a send that finishes within 200 ms shows no progress
					// dialog and no commitment message.
					Thread.sleep(200);
				} catch (InterruptedException e) {	
				}
				if(storage.isAlive())
				{
					dialog.setVisible(true);

					try 
					{
						// Blocks until the storage thread ends, so the flags and failure list read
						// below are final.
						storage.join();
					} 
					catch (InterruptedException ex) 
					{
					}
					dialog.setVisible(false);
					dialog.dispose();

					// The failure message appears only when at least one UID was collected. A
					// failure caused by an exception sets commitmentsOk to false but adds no UID,
					// so nothing is shown in that case.
					if(m_SCEnabled)
					{
						if(commitmentsOk == true)
							JOptionPane.showMessageDialog(m_Owner, ResImg.T_STORAGE_COMMITMENTS_SUCCESSFUL, ResImg.T_STORAGE_COMMITMENT, JOptionPane.INFORMATION_MESSAGE);
						else
						{
							if(failedSOPInstances.length() > 0)
								JOptionPane.showMessageDialog(m_Owner, ResImg.T_STORAGE_COMMITMENTS_FAILED + " \n" + failedSOPInstances, ResImg.T_STORAGE_COMMITMENT, JOptionPane.ERROR_MESSAGE);
						}

					}

					m_CDImages.clear();
					m_CDImages = null;
				}
			}
		});
		// Both threads start before the dialog is disposed. The storage thread keeps its own
		// references to the images and proxies it needs.
		waitThread.start();
		storage.start();
		dispose();
	}

	//-------------------------------------------
	protected void onCancel()
	//-------------------------------------------
	{
		// Drops this dialog's copy of the list. The caller's list and images are not touched.
		m_CDImages.clear();
		m_CDImages = null;
		dispose();
	}

	//-------------------------------------------
	private void create_GUI()
	//-------------------------------------------
	{
		Container cont = getContentPane();
		// Always created, because the storage thread reads its state even when create_GUI does not
		// add it to the dialog.
		m_SendAsOne = new JCheckBox(ResImg.L_EXP_TYPE_3);
		
		// The host and port fields are created in every mode so that they can hold the AE's
		// values, but only phone mode shows them and onOK reads them only in phone mode.
		m_RemoteAeField = new RxTextField(27);
		m_HostNameField = new RxTextField(16);
		m_PortNumberField = new RxTextField(8, 4);
		m_CallingAeTitleField = new RxTextField(27);
		
		m_HostNameField.setMaxLength(64);
		
		AbstractAction actSelectAe = new AbstractAction("...")
		{
			//-----------------------------------------------------------------------------------------
			public void actionPerformed(ActionEvent e)
			//-----------------------------------------------------------------------------------------
			{
				onSelectAe();
			}
		};

		
		JButton btn = new JButton(actSelectAe);
		m_RemoteAeField = new RxTextField(27);
		
		JPanel pnlAeTitle = PanelFactory.createEmptyPanel(0);
		pnlAeTitle.add(m_RemoteAeField);
		pnlAeTitle.add(PanelFactory.createFillerX());
		pnlAeTitle.add(btn);
		
		if(!m_Phone)
		{
			cont.add(PanelFactory.createInputPanel(
					new String[] {ResImg.L_DICOM_AE_TITLE, ResResource.L_CALLING_AE_TITLE},
					new JComponent[] {pnlAeTitle, m_CallingAeTitleField}, null) );
			
			// Send-as-one is offered only for more than one image with a main frame present, and
			// only when there is no DICOM proxy or the AE's attribute 9 is not positive.
			if (m_CDImages.size() > 1 && m_MainImageFrame!=null && (m_DicomProxy==null || m_CDicomAe.getIntAttrib(9) <= 0)) 
			{
				cont.add(m_SendAsOne);
				
				if (m_App!=null && m_App.getLocalSettings() != null)
				{
					if (m_App.getLocalSettings().getIntVal(404, -1) == 1)
					{
						m_SendAsOne.setSelected(true);
					}
				}
				else if (m_App==null)
				{
					System.out.println("APP NULL");
				}
			}
		}
		else
		{
			cont.add(PanelFactory.createInputPanel(
					new String[] {ResImg.L_DICOM_AE_TITLE, ImagingLabels.L_HostName, ImagingLabels.L_PortNumber, ResResource.L_CALLING_AE_TITLE},
					new JComponent[] {pnlAeTitle, m_HostNameField, m_PortNumberField, m_CallingAeTitleField}, null) );
		}

		cont.add(PanelFactory.createFillerY());
		cont.add(PanelFactory.createFillerY());

		DicomAe ae = m_CDicomAe.getAe();
		m_RemoteAeField.setText(ae.getAeTitle());
		m_HostNameField.setText(ae.getHostName());
		m_PortNumberField.setText(Integer.toString(ae.getPortNumber()));
		
		String clientAETitle = m_ClientAeTitle;

		// When the AE's attribute 9 is positive, the calling AE title comes from global setting
		// 174, with its built-in default, instead of the title passed in.
		if(m_CDicomAe.getIntAttrib(9) > 0)
		{
			clientAETitle = RxSettings.getGS(174, "ROMEXIS_SCU");
		}

		m_CallingAeTitleField.setText(clientAETitle);

		// Address fields can be edited and focused only in phone mode. Otherwise they only show
		// the AE chosen through the "..." button.
		m_RemoteAeField.setEditable(m_Phone);
		m_HostNameField.setEditable(m_Phone);
		m_PortNumberField.setEditable(m_Phone);
		m_CallingAeTitleField.setEditable(m_Phone);

		m_RemoteAeField.setFocusable(m_Phone);
		m_HostNameField.setFocusable(m_Phone);
		m_PortNumberField.setFocusable(m_Phone);
		m_CallingAeTitleField.setFocusable(m_Phone);
		
		// Only the first image decides whether the crop checkbox and slice options appear.
		// getFirst throws NoSuchElementException on an empty list.
		if (m_CDImages.getFirst().getImageType()==CImage.TYPE_CBCT && m_CDImages.getFirst().getImageInfo().getImageSubType()==CImage.IST_3D_IMAGE)
		{
			m_IgnoreEmptyCB = new JCheckBox("Crop Empty Space from Volume");
			JPanel cbpanel = PanelFactory.createEmptyPanel(0);
			// Setting 310 defaults to 0, so cropping starts unchecked unless it was saved as on.
			if (m_App.getLocalSettings().getIntVal(310, 0) ==1)
				m_IgnoreEmptyCB.setSelected(true);
			
			cbpanel.add(m_IgnoreEmptyCB);
			cbpanel.add(Box.createHorizontalGlue());
			
			ImageIcon quickSettingsIcon = ResImg.loadIcon("i_expand_down.png");
			final JButton quickSettingsBtn = new JButton("Advanced Options", quickSettingsIcon);
			quickSettingsBtn.setHorizontalTextPosition(SwingConstants.LEADING);
			quickSettingsBtn.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			quickSettingsBtn.setOpaque(false);
			cbpanel.add(quickSettingsBtn);
			
			quickSettingsBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					// Each toggle repacks the dialog so that its size follows the panel's
					// visibility.
					if(m_AdvancedPanel.isVisible())
					{
						quickSettingsBtn.setIcon(ResImg.loadIcon("i_expand_down.png"));
						m_AdvancedPanel.setVisible(false);
						DicomStorageDlg.this.pack();
					}
					else
					{
						quickSettingsBtn.setIcon(ResImg.loadIcon("i_expand_up.png"));
						m_AdvancedPanel.setVisible(true);
						DicomStorageDlg.this.pack();
					}
				}
				
			});

			cont.add(cbpanel); //crop option and button to hide/expand the advanced options
			
			cont.add(Box.createVerticalStrut(8));
			
			createAdvancedPanel();
			
			cont.add(m_AdvancedPanel);
			
			// Setting 311 restores whether the panel was open the last time the user pressed OK.
			if (m_App.getLocalSettings().getIntVal(311, 0) ==1)
			{
				quickSettingsBtn.setIcon(ResImg.loadIcon("i_expand_up.png"));
				m_AdvancedPanel.setVisible(true);
			}
			else m_AdvancedPanel.setVisible(false);
			
		}
		
		// The buttons are added after all other content and the dialog is then packed and centred
		// on its owner. The constructor may move it afterwards.
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(m_Owner);
	}
	
	private void createAdvancedPanel()
	{
		// Also run again by the reset button, which rebuilds the panel and so replaces the slice
		// fields and radio buttons.
		m_AdvancedPanel = PanelFactory.createEmptyPanel(1);
		CImage ci = m_CDImages.getFirst().getCImage();
		// Voxel size and extents come from the first image's raw volume: x is the width, y the
		// height and z the frame count.
		pixelsize = ci.getPixelSize_mm();
		xsize = ci.getRawImage().getWidth();
		ysize = ci.getRawImage().getHeight();
		zsize = ci.getRawImage().getNumFrames();

		m_SendAxialCB 	 = new JCheckBox("Send Axial Slices");
		m_SendCoronalCB  = new JCheckBox("Send Coronal Slices");
		m_SendSagittalCB = new JCheckBox("Send Sagittal Slices");
		

		// Each stored value falls back to the full extent. For example, pixelsize 0.2 and zsize
		// 400 give start 0, stop 80.0, and thickness and distance 0.2.
		m_AxialStart = m_App.getLocalSettings().getDoubleValue(320, 0.0);
		m_AxialStop = m_App.getLocalSettings().getDoubleValue(321, zsize*pixelsize);
		m_AxialThickness = m_App.getLocalSettings().getDoubleValue(323, pixelsize);
		m_AxialDistance = m_App.getLocalSettings().getDoubleValue(322, pixelsize);
		
		m_SagittalStart = m_App.getLocalSettings().getDoubleValue(340, 0.0);
		m_SagittalStop = m_App.getLocalSettings().getDoubleValue(341, ysize*pixelsize);
		m_SagittalThickness = m_App.getLocalSettings().getDoubleValue(343, pixelsize);
		m_SagittalDistance = m_App.getLocalSettings().getDoubleValue(342, pixelsize);
		
		m_CoronalStart = m_App.getLocalSettings().getDoubleValue(330, 0.0);
		m_CoronalStop = m_App.getLocalSettings().getDoubleValue(331, xsize*pixelsize);
		m_CoronalThickness = m_App.getLocalSettings().getDoubleValue(333, pixelsize);
		m_CoronalDistance = m_App.getLocalSettings().getDoubleValue(332, pixelsize);

		// Axial slices step along z, coronal along x and sagittal along y. The last argument, 0, 1
		// or 2, tells createSliceControls which set of fields it fills.
		final JPanel saOuterPanel = createSliceControls(pixelsize, zsize, m_SendAxialCB, "Axial Slices", "D-V", 0);
		m_AdvancedPanel.add(saOuterPanel);
		
		final JPanel scOuterPanel = createSliceControls(pixelsize, xsize, m_SendCoronalCB, "Coronal Slices", "R-L", 1);
		m_AdvancedPanel.add(scOuterPanel);
		
		final JPanel ssOuterPanel = createSliceControls(pixelsize, ysize, m_SendSagittalCB, "Sagittal Slices", "A-P", 2);
		m_AdvancedPanel.add(ssOuterPanel);

		m_SendAxialCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				// setAllEnabled on the outer panel also disables this checkbox, which sits inside
				// that panel. It is therefore re-enabled afterwards so that the user can tick it
				// again.
				m_SendAxial = m_SendAxialCB.isSelected();	
				//if slicegroup needs to be selected/enabled
				setAllEnabled(saOuterPanel, m_SendAxial);
				m_SendAxialCB.setEnabled(true);
			}	
		});
		m_SendCoronalCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				m_SendCoronal = m_SendCoronalCB.isSelected();	
				//if slicegroup needs to be selected/enabled
				setAllEnabled(scOuterPanel, m_SendCoronal);
				m_SendCoronalCB.setEnabled(true);
			}	
		});
		m_SendSagittalCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				m_SendSagittal = m_SendSagittalCB.isSelected();	
				//if slicegroup needs to be selected/enabled
				setAllEnabled(ssOuterPanel, m_SendSagittal);
				m_SendSagittalCB.setEnabled(true);
			}	
		});
		
		if (m_App.getLocalSettings().getIntVal(312, 1) ==1)
		{
  			m_SendAxial = true;
		}
		else
		{
  			m_SendAxial = false;
		}
		// Enabling a group also calls the full-range radio's setEnabled override, which decides
		// later whether the range fields are enabled.
		setAllEnabled(saOuterPanel, m_SendAxial);
		if (m_App.getLocalSettings().getIntVal(313, 0) ==1)
		{
  			m_SendCoronal = true;
		}
		else
		{
  			m_SendCoronal = false;
		}
		setAllEnabled(scOuterPanel, m_SendCoronal);
		if (m_App.getLocalSettings().getIntVal(314, 0) ==1)
		{
  			m_SendSagittal = true;
		}
		else
		{
  			m_SendSagittal = false;
		}
		setAllEnabled(ssOuterPanel, m_SendSagittal);

		m_SendAxialCB.setEnabled(true);
		m_SendCoronalCB.setEnabled(true);
		m_SendSagittalCB.setEnabled(true);
		//checkbox selection is applied later on the event thread
		SwingUtilities.invokeLater(new Runnable()
		{
  				public void run()
  				{						
  					// setSelected does not fire ActionListeners, which is why the m_Send* flags
  					// were set directly above.
  					m_SendAxialCB.setSelected(m_SendAxial);
  					m_SendCoronalCB.setSelected(m_SendCoronal);
  					m_SendSagittalCB.setSelected(m_SendSagittal);
  				}
		});

		JButton resetButton = new JButton(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
		resetButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				System.out.println("DicomStorageDlg:reset to defaults");
				// Every slice setting and the crop setting are deleted, but 311, the panel's open
				// state, is kept.
				deleteSetting(312);
				deleteSetting(313);
				deleteSetting(314);
				deleteSetting(320);
				deleteSetting(321);
				deleteSetting(323);
				deleteSetting(322);
				deleteSetting(340);
				deleteSetting(341);
				deleteSetting(343);
				deleteSetting(342);
				deleteSetting(330);
				deleteSetting(331);
				deleteSetting(333);
				deleteSetting(332);
				deleteSetting(310);
				
				// Setting 310 is looked up again with a default of 0, so the crop checkbox follows
				// whatever value remains after the deletion.
				if (m_App.getLocalSettings().getIntVal(310, 0) ==1)
					m_IgnoreEmptyCB.setSelected(true);
				else
					m_IgnoreEmptyCB.setSelected(false);
				
				final Container parentpanel = m_AdvancedPanel.getParent();
				
				// The panel is rebuilt later on the event thread. createAdvancedPanel reads the
				// settings again, so the fields show the defaults, and validate lays out the
				// replacement panel.
				SwingUtilities.invokeLater(new Runnable()
				{
		  				public void run()
		  				{						
							System.out.println("DicomStorageDlg:reset to defaults2");
		  					parentpanel.remove(m_AdvancedPanel);
							System.out.println("DicomStorageDlg:reset to defaults3");
		  					createAdvancedPanel();
							System.out.println("DicomStorageDlg:reset to defaults4");
		  					parentpanel.add(m_AdvancedPanel);
							System.out.println("DicomStorageDlg:reset to defaults5");
		  		            parentpanel.validate();
		  					
		  				}
				});
				
			}
		});

		m_AdvancedPanel.add(resetButton);
	}
	
	/**
	 * Recurses into containers first, then sets the container itself, so every nested component
	 * ends up in the same state.
	 */
	private void setAllEnabled(Container panel, boolean enabled)
	{
		for (int i=0; i<panel.getComponentCount(); i++)
		{
			Component comp = panel.getComponent(i);
			if (comp instanceof Container) setAllEnabled((Container)comp, enabled);
			comp.setEnabled(enabled);
		}
	}
	
	/**
	 * Here zsize is the voxel count along this direction, not the field of the same name. Every
	 * limit and slice count in the group is based on pixelsize times that count.
	 */
	private JPanel createSliceControls(double pixelsize, double zsize, JCheckBox jcb, String slicetypestring, String dirstring, int dir)
	{
		final JPanel outerpnl = PanelFactory.createEmptyPanel(1);
		outerpnl.setBorder(BorderFactory.createTitledBorder(slicetypestring));

		JPanel rpnl = PanelFactory.createEmptyPanel(1);
		final JPanel spnl = PanelFactory.createEmptyPanel(0);
		// The deferred check runs after setAllEnabled has finished. spnl comes after this button
		// in rpnl, so the recursion would otherwise leave the range fields enabled while full
		// range is selected.
		@SuppressWarnings("serial")
		final JRadioButton sfull = new JRadioButton("Send Full Resolution Range (" + (int)(zsize) + " slices)")
		{//keeps the range fields disabled while the full range is selected
			@Override
			public void setEnabled(boolean enabled)
			{
				super.setEnabled(enabled);
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isSelected() && isEnabled()) setAllEnabled(spnl, true);
						else setAllEnabled(spnl, false);
					}
				});
			}
		};
		sfull.setSelected(true);
		final JRadioButton srange = new JRadioButton("Specify " + dirstring + " Range in mm (" + (int)(zsize) + " slices)");

		ButtonGroup sGroup = new ButtonGroup();
		sGroup.add(sfull);
		sGroup.add(srange);
		
		rpnl.add(sfull);
		rpnl.add(srange);
		
		//remembered to check the full range choice when sending
		switch (dir)
		{
		case (0):
			m_AxialFull = sfull;
			break;
		case (1):
			m_CoronalFull = sfull;
			break;
		case (2):
			m_SagittalFull = sfull;
			break;
		}

		AbstractAction confirmOptionsAssisted = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Selecting either radio button enables the range fields only when full range is
				// not chosen.
				if (sfull.isSelected()) setAllEnabled(spnl, false);
				else setAllEnabled(spnl, true);
			}
		};
		sfull.addActionListener(confirmOptionsAssisted);
		srange.addActionListener(confirmOptionsAssisted);	
		
		
		// Start and stop are limited to the range from 0 to the full extent, while distance and
		// thickness must be at least one voxel. Each field starts at the full-range default.
		JLabel l = new JLabel("Start " );
		final RxTextField rtf1 = new RxTextField(3, 5);
		rtf1.setMinValue(0.0);
		rtf1.setMaxValue(zsize*pixelsize);
		rtf1.setMaxLength(8);
		rtf1.setDoubleValue(0.0);
		
		
		JLabel l1 = new JLabel ("  Stop ");
		final RxTextField rtf2 = new RxTextField(3, 5);
		rtf2.setMinValue(0.0);
		rtf2.setMaxValue(zsize*pixelsize);
		rtf2.setMaxLength(8);
		rtf2.setDoubleValue(zsize*pixelsize);

		
		JLabel l2 = new JLabel ("  Distance " );
		final RxTextField rtf3 = new RxTextField(3, 5);
		rtf3.setMinValue(pixelsize);
		rtf3.setMaxValue(zsize*pixelsize);
		rtf3.setMaxLength(8);
		rtf3.setDoubleValue(pixelsize);

		
		JLabel l3 = new JLabel ("  Thickness " );
		final RxTextField rtf4 = new RxTextField(3, 5);
		rtf4.setMinValue(pixelsize);
		rtf4.setMaxValue(zsize*pixelsize);
		rtf4.setMaxLength(8);
		rtf4.setDoubleValue(pixelsize);
		
		// Any stored value that differs from the default puts its value in the field and selects
		// "specify range", so a reopened dialog shows the last custom range.
		boolean pnl_default = true;
		//show stored values that differ from the defaults
		
		switch(dir)
		{
		case(0):
		  if (m_AxialStart > 0)
		  {
			  pnl_default = false;
			  rtf1.setDoubleValue(m_AxialStart);
		  }
		  if (m_AxialStop != (zsize*pixelsize))
		  {
			  pnl_default = false;
			  rtf2.setDoubleValue(m_AxialStop);
		  }
		  if (m_AxialDistance != pixelsize)
		  {
			  pnl_default = false;
			  rtf3.setDoubleValue(m_AxialDistance);
		  } 
		  if (m_AxialThickness != pixelsize)
		  {
			  rtf4.setDoubleValue(m_AxialThickness);
			  pnl_default = false;
		  } 
		  
		  break;
		  
		case(1):
			  if (m_CoronalStart > 0)
			  {
				  pnl_default = false;
				  rtf1.setDoubleValue(m_CoronalStart);
			  }
			  if (m_CoronalStop != (zsize*pixelsize))
			  {
				  pnl_default = false;
				  rtf2.setDoubleValue(m_CoronalStop);
			  }
			  if (m_CoronalDistance != pixelsize)
			  {
				  pnl_default = false;
				  rtf3.setDoubleValue(m_CoronalDistance);
			  } 
			  if (m_CoronalThickness != pixelsize)
			  {
				  pnl_default = false;
				  rtf4.setDoubleValue(m_CoronalThickness);
			  }
			  
			  break;
			  
		case(2):
			  if (m_SagittalStart > 0)
			  {
				  pnl_default = false;
				  rtf1.setDoubleValue(m_SagittalStart);
			  }
			  if (m_SagittalStop != (zsize*pixelsize))
			  {
				  pnl_default = false;
				  rtf2.setDoubleValue(m_SagittalStop);
			  }
			  if (m_SagittalDistance != pixelsize)
			  {
				  pnl_default = false;
				  rtf3.setDoubleValue(m_SagittalDistance);
			  } 
			  if (m_SagittalThickness != pixelsize)
			  {
				  pnl_default = false;
				  rtf4.setDoubleValue(m_SagittalThickness);
			  }
			  
			  break;		  
		}
		
		if (!pnl_default)
		{
			System.out.println("DicomStorageDlg:DocumentListener:non default values found:" + dir);
			// For example, start 10, stop 20 and distance 1 give (20 - 0.001 - 10) / 1, truncated
			// to 9. The result is never less than 1.
			int slicecount = (int)((rtf2.getDoubleValue() - 0.001 - rtf1.getDoubleValue())/rtf3.getDoubleValue());
			if (slicecount<1) slicecount=1;
			
			srange.setText("Specify " + dirstring + " Range in mm (" + slicecount + ((slicecount > 1) ? (" slices)") : (" slice)")));
			srange.setSelected(true);
		}
		
		DocumentListener doclistener = new DocumentListener()
		  {

			@Override
			  public void removeUpdate(DocumentEvent e)
			  {
				  checkFields();
			  }

			@Override
		  public void changedUpdate(DocumentEvent e)
		  {
			  checkFields();
		  }

			@Override
		  public void insertUpdate(DocumentEvent e)
		  {
			  checkFields();
		  }		
			
			// Runs on every edit of any of the four fields. It clamps the values, updates the
			// slice count in the label and copies all four values into this direction's m_*
			// fields, whether or not "specify range" is selected.
			private void checkFields()
			  {
				System.out.println("DicomStorageDlg:DocumentListener:checkFields:" + dir);
				  Double start = rtf1.getDoubleValue();
				  // A field that gives no value leaves the stored values unchanged until the text
				  // can be read again.
				  if (start == null) return;
				  if (start < 0.0) 
				  {
					  start = 0.0;
					  rtf1.setDoubleValue(start);
				  }
				  Double stop = rtf2.getDoubleValue();
				  if (stop == null) return;
				  // Corrections to the stop, start and distance fields are deferred with invokeLater because
				  // Swing does not allow a document to be changed from inside its own change
				  // notification.
				  if (stop > (pixelsize*zsize))
				  {
					  stop = (pixelsize*zsize);
					  final Double finalstop = new Double(stop);
					  SwingUtilities.invokeLater(new Runnable()
					  {
						  public void run()
						  {
							  rtf2.setDoubleValue(finalstop);  
						  }
					  });
				  }
				  if (start > stop)
				  {
					  start = stop;
					  final Double finalstart = new Double(start);
					  SwingUtilities.invokeLater(new Runnable()
					  {
						  public void run()
						  {
							  rtf1.setDoubleValue(finalstart);  
						  }
					  });
				  }
				  Double distance = rtf3.getDoubleValue();
				  if (distance == null) return;
				  if (distance < pixelsize)
				  {
					  distance = pixelsize;
					  final Double finaldistance = new Double(distance);
					  SwingUtilities.invokeLater(new Runnable()
					  {
						  public void run()
						  {
							  rtf3.setDoubleValue(finaldistance);  
						  }
					  });
				  }
				  Double thickness = rtf4.getDoubleValue();
				  if (thickness == null) return;
				  if (thickness > (pixelsize*zsize))
				  {
					  thickness = (pixelsize*zsize);
					  rtf4.setDoubleValue(thickness);
				  }
				  
				  // For example, start 0, stop 80 and distance 0.2 give (79.999 / 0.2) truncated
				  // to 399, plus 1, which is 400 slices.
				  int slicecount = (int)((stop - 0.001 - start)/distance)+1;
				  if (slicecount<1) slicecount=1;
				  srange.setText ("Specify " + dirstring + " Range in mm (" + slicecount + ((slicecount > 1) ? (" slices)") : (" slice)")));
				  
				  switch (dir)
				  {
				  case(0):
						m_AxialStart = start;
						m_AxialStop = stop;
						m_AxialDistance = distance;
						m_AxialThickness = thickness;
						break;
				  case(1):
						m_CoronalStart = start;
						m_CoronalStop = stop;
						m_CoronalDistance = distance;
						m_CoronalThickness = thickness;
						break;
				  case(2):
						m_SagittalStart = start;
						m_SagittalStop = stop;
						m_SagittalDistance = distance;
						m_SagittalThickness = thickness;
						break;
				  }
				  	  
			  }
		  };
		  
		  rtf1.getDocument().addDocumentListener(doclistener);
		  rtf2.getDocument().addDocumentListener(doclistener);
		  rtf3.getDocument().addDocumentListener(doclistener);
		  rtf4.getDocument().addDocumentListener(doclistener);
		  

		  spnl.add(l);
		  spnl.add(rtf1);
		  IncrementPanel incp1 = new IncrementPanel(rtf1, pixelsize, false, true); 
		  incp1.setOpaque(false);
		  spnl.add(incp1);
		  
		  spnl.add(l1);
		  spnl.add(rtf2);
		  IncrementPanel incp2 = new IncrementPanel(rtf2, pixelsize, false, true);
		  incp2.setOpaque(false);
		  spnl.add(incp2);
		  
		  spnl.add(l2);
		  spnl.add(rtf3);
		  IncrementPanel incp3 = new IncrementPanel(rtf3, pixelsize, false, true);
		  incp3.setOpaque(false);
		  spnl.add(incp3);
		  
		  spnl.add(l3);		
		  spnl.add(rtf4);
		  IncrementPanel incp4 = new IncrementPanel(rtf4, pixelsize, false, true);
		  incp4.setOpaque(false);
		  spnl.add(incp4);
		  
		  rpnl.add(spnl);

		 outerpnl.add(jcb);
		 JPanel spanyway = PanelFactory.createEmptyPanel(0);
		 spanyway.add(Box.createHorizontalStrut(16));
		 spanyway.add(rpnl);
		 outerpnl.add(spanyway);

		 // The range fields start disabled. Enabling the group later, through the sfull override,
		 // turns them on if "specify range" is selected.
		 setAllEnabled(spnl, false);		  
		  
		 return outerpnl;
	}
	
	//-------------------------------------------------------------------------------------------------
	public void onSelectAe()
	//-------------------------------------------------------------------------------------------------
	{
		// The chosen AE is passed in so the selection dialog starts from it. Only a confirmed,
		// non-null choice replaces it.
		DicomAeSelectionDlg dlg = new DicomAeSelectionDlg(m_Owner, this, ResImg.L_DICOM_STORAGE_SELECT_AE, m_ImagingProxy, null, m_CDicomAe);
		dlg.setVisible(true);
		// A return value of IDOK means the user confirmed a selection. Cancelling leaves the current
		// AE and fields unchanged.
		if (dlg.getReturnValue() == IDOK)
		{
			CDicomAe cAe = dlg.getSelectedAe();
			if (cAe != null)
			{
				m_CDicomAe = cAe;
				m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
				m_HostNameField.setText(m_CDicomAe.getAe().getHostName());
				m_PortNumberField.setText(Integer.toString(m_CDicomAe.getAe().getPortNumber()));
				String clientAETitle = m_ClientAeTitle;

				if(m_CDicomAe.getIntAttrib(9) > 0)
				{
					clientAETitle = RxSettings.getGS(174, "ROMEXIS_SCU");
				}

				// The calling AE title is worked out again, because the new AE's attribute 9 may
				// differ from the previous AE's.
				m_CallingAeTitleField.setText(clientAETitle);
			}
		}
	}
} /* DicomStorageDlg.java */
