package torrotor.module;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsDelegator;
import belsatec.types.CommandLine;
import belsatec.ui.DDXSenderDlg;
import belsatec.uikit.RxPanel;
import renvitec.ui.SendToiPhoneDlg;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.PlanScan;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Swing panel that serves as the 3D imaging module, covering CBCT volumes and surface scans.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	private IDDXServices m_DDXServices;
	protected DDXSenderDlg m_ddxSenderDlg = null;

	//local

	public IRxApplication m_App;
	public CLocalSettings m_CLocalSettings;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	private IImagingServices m_ImagingServices;
	private LaunchTarget m_LaunchTarget;


	//ui
	public VoxelCubeUI m_VoxelCubeUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public ImageController m_ImageController;

	protected JTabbedPane m_TabbedPane;

	public AbstractUI m_CurrentUI;

	public CPatient m_CPatient;
	protected CUser m_CUser;


	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);


	protected boolean m_SurfaceScanEnabled = true;
	/**
	 * Tab index of the surface scan view, compared against the tabbed pane selection to tell the
	 * two views apart.
	 */
	protected int m_SurfaceScanIndex = 6;

	public boolean m_CBCTInitDone = false;
	public boolean m_SurfaceScanInitDone = false; 

	Thread export_progressthread;
	LinkedList<String> alternativeImagePathList;

	/**
	 * Launches the configured external application with the exported current image.
	 * PRESET_PLANSCAN is handled inside this module instead.
	 */
	private void onLaunchApp(final String target_name) {
		if(target_name!=null) {
			if(target_name.equals("PRESET_PLANSCAN")) {
				if (!m_SurfaceScanEnabled) {
					JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SURFACE_MODULE);
					return;
				}

				// The panels are initialised only if either the CBCT or the surface scan setup has
				// not yet run.
				if(!m_CBCTInitDone || !m_SurfaceScanInitDone) {
					System.out.println("Img3DModule:onLaunchApp:planscan:init panels");
					initCBCTPanels(m_SurfaceScanEnabled ? m_SurfaceScanIndex : 1, false);
					if(m_SurfaceScanEnabled)initSurfaceScanPanel(m_SurfaceScanIndex);
				}

				// Waits half a second after panel setup, then reads the current surface scan and
				// opens PlanScan on the event thread.
				new Thread(new Runnable() {

					public void run() {
						try { Thread.sleep(500); } catch (Exception e) {}

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String fileName = null;
								CImage current = m_SurfaceScanUI.getCurrentImage();
								if(current != null) {
									fileName = current.getStringAttrib(740);
								}
								PlanScan ps = new PlanScan(Img3DModule.this);
								ps.onPlanScan(target_name, fileName);
							}
						});
					}
				}).start();


				return;
			}	
		}

		// The target lookup, the export and the process start run off the event thread, so the UI
		// stays responsive while files are written.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(target_name!=null) {
					String target_to_find = target_name;
					// With the surface scan tab current, the OrthoStudio preset is looked up under
					// its surface variant name.
					if((target_to_find.equalsIgnoreCase("PRESET_ORTHOSTUDIO"))&&(m_CurrentUI==m_SurfaceScanUI)) {
						target_to_find = "PRESET_ORTHOSTUDIO_SURFACE";
					}
					LinkedList<LaunchTarget> nameTargetList = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					// The first target with a matching name wins. If none matches, m_LaunchTarget
					// keeps its earlier value.
					for (LaunchTarget target : nameTargetList) {
						if(target_to_find.equals(target.getName())) {
							m_LaunchTarget = target;
							break;
						}
					}
				}
				else {
					LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, m_CLocalSettings, 8);
					// only the 3D preset module IDs 5..8 are accepted as default target
					if((defaultTarget!=null)
							&&(((defaultTarget.getModuleID()&0xff)==5)
							||((defaultTarget.getModuleID()&0xff)==6)
							||((defaultTarget.getModuleID()&0xff)==7)
							||((defaultTarget.getModuleID()&0xff)==8))) {
						m_LaunchTarget = defaultTarget;
					}
				}

				if ( m_LaunchTarget == null ) {
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}

				boolean export2STL = false;
				// Module 7 exports a surface scan to STL rather than the volume, so the image must
				// come from the surface scan tab.
				if((m_LaunchTarget.getModuleID()&0xff)==7) {
					export2STL = true;
				}

				int imageID;
				if(!export2STL) {
					CImage cImage = m_ImageController.getCImage();
					if(cImage == null) {
						return;
					}
					imageID = cImage.getImageID();
				}
				else {
					if((m_CurrentUI!=m_SurfaceScanUI)||(m_SurfaceScanUI==null)) {
						System.out.println("Img3DModule:onLaunchApp:no image to launch with");
						return;
					}
					// An ID of 0 means nothing is selected. The first surface scan ID from the
					// list is used instead.
					if(m_SurfaceScanUI.getCImageIDForSelected() == 0) {
						ArrayList<Integer> imageIDs = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
						if((imageIDs == null)||(imageIDs.isEmpty())) {
							System.out.println("Img3DModule:onLaunchApp:no image to launch with");
							return;
						}
						imageID = imageIDs.get(0);
					}
					else {
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
					}
				}
				
				// Clamps the stored orientation to 1..3, so 0 becomes 1 and 5 becomes 3.
				int iOrhienation = CLocalSettings.getIntVal(10, 1);
				if(iOrhienation < 1)iOrhienation = 1;
				else if(iOrhienation > 3)iOrhienation = 3;

				m_ImageController.resetCursor();
				Img3DModule.this.setCursor(WAIT_CURSOR);
				// Export the image, which the imaging module is handling.

				boolean onefile_per_image = true;
				// Module 6 writes several files into a directory named after the image. Every
				// other module writes a single file.
				if((m_LaunchTarget.getModuleID()&0xff)==6) onefile_per_image = false;

				boolean forceDicomdir = false;
				// Bits above the low byte are option flags, and the low byte selects the preset
				// module. Either 0x100 or 0x200 forces a DICOMDIR, so a module ID of 0x206 means
				// module 6 with DICOMDIR, with raw files kept.
				if( (((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0 )||
						( (m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) forceDicomdir = true;

				boolean deleterawAfterExport = true;
				// Flag 0x200 both forces a DICOMDIR and keeps the raw files after export.
				if( ((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) deleterawAfterExport=false;				  

				boolean skipDICOM = false;
				if( ((m_LaunchTarget.getModuleID()&0x400) >> 8) != 0) skipDICOM = true;

				boolean android = false;
				// Module 8 always skips DICOM, whether or not flag 0x400 is set.
				if(((m_LaunchTarget.getModuleID()&0xff)==8)) {
					android = true;
					skipDICOM = true;
				}

				String directory=null;
				String filename=null;
				if(!onefile_per_image) {
					// For image 1234 this gives the directory "<temp>1234" and the file prefix
					// "1234_".
					File imgdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
					if(!imgdir.exists())imgdir.mkdir();
					directory = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					filename = Integer.toString(imageID) + "_";
				}
				else {
					directory = FileTools.getTempDir();
					if(export2STL)filename = Integer.toString(imageID);
					else filename = Integer.toString(imageID) + ".dcm";
				}

				LinkedList<String> exportedImagesList = null;
				try {
					System.out.println("Img3DModule:onLaunchApp:exporting data");
					exportedImagesList = onExportImage(false, true, directory, filename, onefile_per_image,forceDicomdir, deleterawAfterExport, skipDICOM,  android,iOrhienation,false);
					// The export runs on export_progressthread. Polling every 100 ms makes the
					// external application start only after that thread has finished writing.
					if(export_progressthread.isAlive()) {
						System.out.println("Img3DModule:onLaunchApp:waiting for export to finish");
						do {
							Thread.sleep(100);
						}while(export_progressthread.isAlive());
					}
					System.out.println("Img3DModule:onLaunchApp:export finished");
					System.runFinalization();
					System.gc();
					Img3DModule.this.setCursor(null);
				}
				catch(Throwable e) {
					Img3DModule.this.setCursor(null);
					String szMsg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.writeLogMsg(szMsg, e);
					szMsg += "\n";
					szMsg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, szMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return ;
				}

				// If the export returns no paths, the paths in alternativeImagePathList are passed
				// instead.
				if((exportedImagesList==null)||(exportedImagesList.size()<1))
				{
					System.out.println("Using altimgpathlist");
					exportedImagesList = alternativeImagePathList;
				}
				m_ImageController.resetCursor();

				String folder = null;
				if(!onefile_per_image) {
					folder = FileTools.getTempDir() + Integer.toString(imageID)  + FileTools.getFileSeparator();
				}
				else {
					// In single-file mode the launched application gets the full file path, for
					// example "<temp>1234.dcm", or "<temp>1234" for STL.
					folder = directory + filename;
				}

				LinkedList<String> arguments = new LinkedList<String>();
				arguments.add(m_LaunchTarget.getPath());
				try {
					arguments.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient, folder, exportedImagesList));
					ProcessBuilder pb = new ProcessBuilder(arguments);
					RxLogWriter.writeLogMsg("Launching: " + arguments.toString());
					pb.start();
				}
				catch (Throwable e) {
					String szMsg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " ";
					szMsg += m_LaunchTarget.getName();
					szMsg += "\n";
					szMsg += m_LaunchTarget.getPath();
					szMsg += "\n";
					szMsg += "Command Line: ";
					szMsg += arguments.toString();
					szMsg += "\n";
					RxLogWriter.writeLogMsg(szMsg, e);
					szMsg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, szMsg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				}
			}
		}).start();
	}

	private void onSendToiPhone() {
		CDecodedImage rxImage = null;
		BufferedImage previewImage = null;

		if ( m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex ) {
			if(m_SurfaceScanUI != null) {		
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
				// IDs below 1 mean no surface scan is selected.
				if(imageID < 1) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageID(imageID);

				CImage cImage = null;
				try {
					cImage = m_App.getImagingProxy().getCImage(imageInfo, false, true);
					// If the first fetch carries no surface scan data, the image is fetched again
					// with the other flag pair, and that copy is sent.
					if(cImage.getSurfaceScanImage() != null) {
						rxImage = new CDecodedImage(cImage);
					}
					else {
						cImage = m_App.getImagingProxy().getCImage(imageInfo, true, false);
						rxImage = new CDecodedImage(cImage);
					}
					previewImage = ImageIO.read(new ByteArrayInputStream(cImage.getArrImage()));
				}
				catch(Exception ex) {
					ex.printStackTrace(System.out);
				}
				//No preview image, replace it with surface scan icon
				if((previewImage == null) && (cImage != null)) {
					System.out.println("Img3DModule:onSendToiPhone:No preview image");
					ImageIcon iconimage;
					// Attribute 1100 selects the placeholder icon. Phases not listed fall back to
					// the restoration icon, and a missing attribute gives the STL icon.
					ImageAttrib phase_attrib = cImage.getAttrib(1100);
					if(phase_attrib != null) {
						int phase = phase_attrib.getIntValue();
						if(phase == 5) {
							iconimage = VolumePreview.m_CadCamPreop;
						}
						else if(phase == 6) {
							iconimage = VolumePreview.m_CadCamPrep;
						}   			
						else if(phase == 4) {
							iconimage = VolumePreview.m_CadCamOpposing;
						}
						else if(phase == 3) {
							iconimage = VolumePreview.m_CadCamBuccal;
						}
						else if(phase == 1) {
							iconimage = VolumePreview.m_CadCamBite;
						}
						else {
							iconimage = VolumePreview.m_CadCamRestoration;
						}
					}
					else {
						iconimage = VolumePreview.m_STLImage;
					}
					// ARGB keeps the icon's transparency in the preview.
					previewImage = new BufferedImage(iconimage.getIconWidth(), iconimage.getIconHeight(), BufferedImage.TYPE_INT_ARGB); 
					Graphics2D bGr = previewImage.createGraphics();
					bGr.drawImage(iconimage.getImage(), 0, 0, null);
					bGr.dispose();
				}
			}
		}
		else {
			// The preview comes from a separately fetched copy. If that fetch fails, the image is
			// still sent, without a preview.
			CImage cImage = m_ImageController.getCImage();
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageID(cImage.getImageID());
			CImage cImage2 = null;
			try {
				cImage2 = m_App.getImagingProxy().getCImage(imageInfo, false, true);	
				CDecodedImage decodedImage = new CDecodedImage(cImage2);
				previewImage = decodedImage.getDisplayImage(false);
			}
			catch(Exception ex) {
				ex.printStackTrace(System.out);
			}
			rxImage = new CDecodedImage(cImage);
		}

		if(rxImage == null) {
			System.out.println("Img3DModule:onSendToiPhone:No image to send");
			return ;     		
		}

		SendToiPhoneDlg stiPhonedlg = new SendToiPhoneDlg(m_App, m_App.getMainFrame(), rxImage, previewImage, m_CLocalSettings, m_CPatient);
		stiPhonedlg.setVisible(true);

	}

	private void onDicomStorage(boolean aForceDepartment)
	{
		CDicomAe cDicomAe = m_ImagingServices.getStorageAE(aForceDepartment ? null : this);
		Boolean viewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		// Returns only when there is no storage AE, the department is not forced and the client is
		// not a viewer. Otherwise a missing AE is built from settings 400 to 402.
		if (cDicomAe == null && aForceDepartment == false && viewer == false) {
			return;
		}
		
		if(cDicomAe == null)
		{
			DicomAe dicomAe = new DicomAe();
			String hostname = m_SettingsDelegator.getStringVal(400, "myphone.addr");
			String aetitle  = m_SettingsDelegator.getStringVal(402, "iPhone");
			// The default port 0x1000 is 4096.
			int port        = m_SettingsDelegator.getIntVal(401, 0x1000);

			dicomAe.setAeTitle(aetitle);
			dicomAe.setHostName(hostname);
			dicomAe.setPortNumber(port);
			LinkedList<Integer> imageAttributeList = new LinkedList<Integer>(); 
			cDicomAe = new CDicomAe(dicomAe,imageAttributeList);
		}

		String sourceAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

		CImage cImage = m_ImageController.getCImage();
		if (cImage == null) {
			return;
		}
		// The current window center and width are also written into attributes 181 and 180 of the
		// image being stored.
		CDecodedImage decodedImage = new CDecodedImage(cImage);
		// The window center is the voxel cube level shifted by -1000, so a level of 1400 gives a
		// center of 400.
		decodedImage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
		decodedImage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

		//Settings update
		cImage.replaceAttribute(181, decodedImage.m_WindowCenter);
		cImage.replaceAttribute(180, decodedImage.m_WindowWidth);

		LinkedList<CDecodedImage> selectedImages = new LinkedList<CDecodedImage>();
		selectedImages.add(decodedImage);

		DicomStorage3DDlg dicomStorage3DDlg = new DicomStorage3DDlg(m_App, m_VoxelCubeUI, m_ImagingProxy, m_CPatient, m_CUser, cDicomAe, sourceAeTitle, selectedImages, null, aForceDepartment);
		dicomStorage3DDlg.setVisible(true);
	}

	@Override
	public IImagingServices getImagingServices() {
		return m_ImagingServices;
	}

	protected void onPrint(ActionEvent aActionEvent){
		m_CurrentUI.onSave2D(m_ImagingServices , true, false);
	}

	protected void onDicomPrint() {
		m_CurrentUI.onSave2D(m_ImagingServices , true, true);
	}
	private void onDDXExport() {
		String publickey = null;
		String privatekey = null;
		CUser cuser = m_App.getCurrentUser();
		if(cuser != null) {
			publickey = cuser.getCPerson().getDDXPublicKey();
			privatekey = cuser.getCPerson().getDDXPrivateKey();
			// setUserKeys is called only when both keys are present and longer than 20 characters.
			boolean keysvalid = ((privatekey != null) && (publickey != null) &&
					(privatekey.length() > 20) && (publickey.length() > 20));
			if(keysvalid) {
				m_DDXServices.setUserKeys(publickey, privatekey);
			}
		} 

		boolean export_started = false;
		// While a send is running, no new export starts. The existing dialog is only shown again,
		// and the method returns at the check further down.
		if(m_ddxSenderDlg != null) {
			export_started = m_ddxSenderDlg.isSendingThreadRunning();
		}

		boolean onefile_per_image = true;   //false will export multiple files to single directory

		if(!export_started) {
			m_DDXServices.setExportStatusFlag(DDXServices.EXPORT_STARTED);
			onExportImage(true);
		}

		if(m_ddxSenderDlg == null) {
			// The sender dialog is created once and reused on later calls.
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, this, getAppFrame(), "DDX Cloud", false, null);
		}
		m_ddxSenderDlg.setVisible(true);
		if(export_started) return;

		m_ddxSenderDlg.updateAccounts();

		// patient related
		CImage cimg = null;
		ImageInfo[] imginfo = null;
		ImageInfo filed_img = null;

		if(onefile_per_image) {
			if(m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex) {
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
				ImageInfo getimageInfo = new ImageInfo();
				getimageInfo.setImageID(imageID);
				try {
					cimg = m_ImagingProxy.getCImage(getimageInfo, false, false);
					filed_img = cimg.getImageInfo();
				}
				catch (Exception ex) { RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", ex); }
			}
			else {   	  	
				cimg = m_ImageController.getCImage();   	
				if(cimg != null) {
					filed_img = cimg.getImageInfo();
				}
			}
			// With no image, the dialog stays open without image data.
			if(cimg == null) {
				return;
			}

			imginfo = new ImageInfo[1];
			imginfo[0] = filed_img;
			LinkedList[] attribs1 = new LinkedList[1];
			LinkedList attributes = cimg.getAttributes();
			attribs1[0] = attributes;

			m_ddxSenderDlg.setImageData(imginfo, attribs1);

			createDDXInfo(filed_img, attribs1);

		}
	}

	public void createDDXInfo(ImageInfo filed_img,
			LinkedList[] attribs1
					) {

		String imgfiles[] = new String[1];
		ImageInfo imgfilednames[] = new ImageInfo[1];
		imgfilednames[0] = filed_img;

		try {

			String exportfilename = m_DDXServices.getExportFileName();
			int filecount = -1;
			// This loop runs once, and filecount goes from -1 to 0. With no export file name,
			// imgfiles[0] stays null and the unmodified ImageInfo is kept.
			for (int i = 0; i < 1; i++) {

				ImageInfo modimgt = new ImageInfo(filed_img);

				if (exportfilename != null) {
					filecount++;
					// The file length is narrowed to int, so only sizes up to Integer.MAX_VALUE
					// carry over unchanged.
					modimgt.setImageSize((int) new File(exportfilename).length());
					imgfiles[filecount] = exportfilename;
					imgfilednames[filecount] = modimgt;
				}

			}

			m_ddxSenderDlg.setFileNames(imgfiles);

		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// The image data and accounts are refreshed even when reading the export file fails.
			m_ddxSenderDlg.setImageData(imgfilednames, attribs1);
			m_ddxSenderDlg.updateAccounts();
		}
	}     

}
