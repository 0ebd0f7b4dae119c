/*
 * Runs a standalone Swing window around the 3D image module, backed by in-memory proxy adapters
 * instead of a server. main sets the rendering properties and then does one of three things:
 * prints the version, runs the OpenGL test, or builds the viewer on the event thread. The
 * constructor parses the arguments. createAndShowGUI then reads the license and builds the frame
 * and module. If a config or image was given, it either runs a CBCT capture, saving the result as
 * DICOM plus a JPEG preview, or loads a DICOM file on a background thread. The static m_License
 * and m_RendQuality are shared across the process, and the module calls back through the IRxViewer
 * overrides below.
 */
package torrotor.viewer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;

import belsatec.imodule.IRxViewer;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.UITools;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.module.Img3DViewerModule;
import torrotor.res.ResImg3D;

import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import obrera.tools.LicenseFile;
import obrera.types.CLicense;
import obrera.types.ILicense;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

/**
 * Is handed to Img3DViewerModule both at construction and in initModule, and answers its IRxViewer
 * calls with the frame, the in-memory proxies, the license and the rendering flag.
 */
public class P3DViewer extends RxApplicationAdapter implements IRxViewer {
	
	private JFrame m_MainFrame;
	private Img3DViewerModule m_Module;
	private NorreVia m_NORREVIA; 
	/**
	 * Set only by readConfig when Mode starts with "Acq"; it makes createAndShowGUI capture
	 * instead of loading a file.
	 */
	private boolean m_Capture;
	private boolean m_No3D;
	private boolean m_New3D;
	private String m_ConfigFileName; 
	/**
	 * Used as the image path only when no config file supplied one.
	 */
	private String m_FirstImage; 
	/**
	 * The DICOM file to load in view mode, or the DICOM target in capture mode; the JPEG preview
	 * path is derived from it.
	 */
	private String m_ImagePath;
	private String m_RecHostName;
	/**
	 * Kept as 5000 when RecPort is missing, empty or not an integer.
	 */
	private int m_RecPort = 5000;
	private String m_WindowTitle;
	private Person m_Person;
	/**
	 * UID attributes read from the config, later copied onto the captured image.
	 */
	private LinkedList<ImageAttrib> m_ImageAttribs;
	// the module's data and proxies, kept in memory as in the viewer
	private ViewerData m_ViewerData = new ViewerData();
	/**
	 * Field initializers run in order, so m_ViewerData already exists here, and all three adapters
	 * are built over that same instance.
	 */
	private IBaseProxy m_BaseProxy = new BaseProxyAdapter(m_ViewerData);
	private IImagingProxy m_ImagingProxy = new ImagingProxyAdapter(m_ViewerData);
	private IResourceProxy m_ResourceProxy = new ResourceProxyAdapter(m_ViewerData);
	private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Null whenever no valid license was read, which makes isModuleOrFeatureLicensed return false
	 * for every feature.
	 */
	public static ILicense m_License;
	// rendering quality: 0 = low, 1 = normal, 2 = high
	public static int m_RendQuality = 1;
	
	/**
	 * Arguments are checked one by one, so later ones override earlier ones. "ini=" and "img="
	 * keep the text after their four-character prefix. "-no3d" and "-new3d" match
	 * case-insensitively anywhere in an argument. "quality=" is only examined when the argument
	 * holds no "-new3d".
	 */
	public P3DViewer(String[] args){
		if(args != null){
			for (int i = 0; i < args.length; i++){
				if(args[i].startsWith("ini=")){
					this.m_ConfigFileName = args[i].substring(4);
				} else if(args[i].startsWith("img=")){
					this.m_FirstImage = args[i].substring(4);
				}
				if(args[i].toLowerCase().indexOf("-no3d") >= 0)
					this.m_No3D = true;
				if(args[i].toLowerCase().indexOf("-new3d") >= 0)
					this.m_New3D = true;
				else if(args[i].startsWith("quality=") == true) {
					// Prefix matching, so "quality=HIGHEST" gives 2, while an unknown value such
					// as "quality=best" leaves the previous level.
					if(args[i].substring(8).toLowerCase().startsWith("low") == true) m_RendQuality = 0;
					if(args[i].substring(8).toLowerCase().startsWith("normal") == true) m_RendQuality = 1;
					if(args[i].substring(8).toLowerCase().startsWith("high") == true) m_RendQuality = 2;
				}
			}
		}
	}

	private void createAndShowGUI() throws Exception {
		UITools.setRomexisLookAndFeel();
		// Each axis is checked on its own: a 1366x768 screen sets only the small Y mode.
		Dimension dim = UITools.getScreenSize(m_MainFrame);
		if(dim.width < 1280) {
			UITools.setSmallXMode(true);
		}
		if(dim.height < 1024) {
			UITools.setSmallYMode(true);
		}
		// The license is read from the working directory; if it cannot be read, the viewer still
		// starts without one.
		File file = new File("pm3dviewer.lic");
		String sLicError = "";
		if(file.exists() == true) {
			LicenseFile lf = new LicenseFile(file);
			try {
				m_License = (ILicense)lf.read();
			} catch (Exception e) {sLicError = e.getLocalizedMessage();}
		} else sLicError = "File does not exist (" + (new File(".")).getCanonicalPath() + "\\PM3DViewer.lic).";
		// A license whose ID is zero or negative is treated the same as no license at all.
		if(m_License == null || ((CLicense)m_License).getLicense().getLicenseID() <= 0) {
			System.out.println("Unable To Obtain License to Start Taltalor Viewer.\n" + sLicError);
			m_License = null;
		}
		m_MainFrame = new JFrame("Taltalor 3D Viewer " + new RomexisVersion());
		m_MainFrame.addWindowListener(new RxWAdapter());
		m_MainFrame.setIconImage(ResImg3D.loadIcon("romexis_icon_s.png").getImage());
		Container pane = m_MainFrame.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		// setting 9 turns the 3D rendering on; this viewer hands no local settings, so that its
		// quality= is used, and renders unless started with -no3d
		LocalSetting rendering = new LocalSetting();
		rendering.setSKey(9);
		rendering.setIntValue(1);
		CLocalSettings.replaceSetting(rendering);
		m_Module = new Img3DViewerModule(this);
		m_Module.initModule(this);
		m_Module.createUI();
		pane.add(m_Module);
		// Starts the module with no image so it is drawn empty before the frame is packed.
		m_Module.setCImage(null, false);
		m_MainFrame.pack();
		// the 3D module's control panel asks for a 9999 px height, so the frame takes the screen's
		// size before it asks to be maximized (which a screen without window manager ignores)
		m_MainFrame.setSize(dim);
		m_MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		// Runs after the events already queued on the event thread, so the empty-image call
		// repeats once the frame has been shown by the next line.
		SwingUtilities.invokeLater(new Runnable(){public void run(){m_MainFrame.setVisible(true); m_Module.setCImage(null, false);}});
		m_MainFrame.setVisible(true);
		// Without ini= or img= the viewer just shows the empty module.
		if(this.m_ConfigFileName != null || this.m_FirstImage != null){
			if(this.m_ConfigFileName != null) this.readConfig();
			// A path from the config wins over img=; if readConfig fails early, only img= can
			// supply the path.
			if(this.m_ImagePath == null) this.m_ImagePath = this.m_FirstImage;
			if(this.m_Capture == true){
				// The log is opened only for capture; if opening fails, the failure is printed and
				// the capture still goes ahead.
				String logFileName = FileTools.getTempDir() + "PM3DViewer.log";
				try{
					RxLogWriter.openLogFile(logFileName);
				} catch(Throwable t){
					System.out.println("Failed to open log file\n" + logFileName + "\n" + t);
				}
				this.captureImage();
			} else if(this.m_ImagePath != null){
				// The cursor is switched on the event thread before the loader starts; the
				// loader's finally restores it even when reading fails or yields null.
				this.m_Module.m_ImageController.resetCursor();
				this.m_MainFrame.getContentPane().setCursor(WAIT_CURSOR);
				System.gc();
				// load the DICOM volume in the background and hand it to the module on the EDT
				Thread t = new Thread(){
					public void run(){
						try{
							// readDicomImage reports its own errors in dialogs and returns null,
							// in which case nothing reaches the module.
							final CImage cimage = readDicomImage(m_ImagePath);
							if(cimage != null){
								// the module's slice views take up an image by its ID, which the viewer data gives
								insertImage(cimage, null);
								// The module is a Swing component, so the image is handed over on
								// the event thread.
								SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										m_Module.setCImage(cimage, false);
									}
								});
							}
						} catch(Throwable t){
							System.out.println("Failed to read image " + m_ImagePath);
						} finally{
							m_MainFrame.getContentPane().setCursor(DEFAULT_CURSOR);
						}
					}
				};
				// One step below the calling thread's priority, but never below MIN_PRIORITY.
				t.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
				t.start();
			}
		}
		
	}
	
	/**
	 * Reads a properties file into the viewer's fields. A key missing from the file yields null
	 * through getRes. It returns false after a warning dialog when the file is absent or any step
	 * throws, and true otherwise.
	 */
	private boolean readConfig(){
		try{
			File file = new File(this.m_ConfigFileName);
			if(file.exists() == false){
				JOptionPane.showMessageDialog(this.m_MainFrame, ResImg3D.MSG_CONFIG_FILE_NOT_FOUND + " " + this.m_ConfigFileName, this.m_MainFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
				return(false);
			}
			FileInputStream is = new FileInputStream(file);
			PropertyResourceBundle bundle = new PropertyResourceBundle(is);
			// OutputImageFileName is preferred; InputImageFileName is used only when the output
			// key is absent.
			this.m_ImagePath = this.getRes(bundle, "OutputImageFileName");
			if(this.m_ImagePath == null) this.m_ImagePath = this.getRes(bundle, "InputImageFileName");
			this.m_WindowTitle = this.getRes(bundle, "WindowTitle");
			// The config title replaces the default one, followed by two spaces and the version.
			if(this.m_WindowTitle != null) this.m_MainFrame.setTitle(this.m_WindowTitle + "  " + new RomexisVersion());
			this.m_RecHostName = this.getRes(bundle, "RecHostName");
			String s = this.getRes(bundle, "RecPort");
			if(s != null && s.length() > 0){
				try{
					this.m_RecPort = Integer.parseInt(s);
				}catch(Throwable t){
					System.out.println("Invalid value for rec port " + s);
				}
			}
			// Every Person field read below may be null when its key is missing.
			this.m_Person = new Person();
			this.m_Person.setExternalID(this.getRes(bundle, "PatientID"));
			this.m_Person.setLastName(this.getRes(bundle, "PatientsLastName"));
			this.m_Person.setFirstName(this.getRes(bundle, "PatientsFirstName"));
			this.m_Person.setSecondName(this.getRes(bundle, "PatientsMiddleInitial"));
			s = this.getRes(bundle, "BirthDate");
			if(s != null && s.length() > 0){
				try{
					// BirthDate must parse as an integer; a value such as "abc" is logged and the
					// date is left unset.
					this.m_Person.setDateOfBirth(Integer.valueOf(s));
				}catch(Throwable t){
					System.out.println("invalid date of birth format " + s);
				}
			}
			this.m_Person.setGender(this.getRes(bundle, "Sex"));
			
			// collect the DICOM UIDs given in the config as image attributes
			ImageInfo info = new ImageInfo();
			// The CImage only collects the attributes of the keys that are present; its attribute
			// list is kept for captureImage.
			CImage cimage = new CImage(info, null);
			s = this.getRes(bundle, "ImageInstanceUID");
			if(s != null) cimage.replaceAttribute(3, s);
			s = this.getRes(bundle, "StudyInstanceUID");
			if(s != null) cimage.replaceAttribute(4, s);
			s = this.getRes(bundle, "SeriesInstanceUID");
			if(s != null) cimage.replaceAttribute(16, s);
			s = this.getRes(bundle, "SeriesNumber");
			if(s != null) cimage.replaceAttribute(17, s);
			this.m_ImageAttribs = cimage.getAttributes();
			s = this.getRes(bundle, "Mode");
			// Case-sensitive prefix, so "Acquire" turns capture on but "acquire" does not.
			if(s != null && s.startsWith("Acq")) this.m_Capture = true;
			return(true);
		} catch(Throwable t){
			JOptionPane.showMessageDialog(this.m_MainFrame, ResImg3D.MSG_FAILED_PROCESS_CONFIG_FILE + " " + this.m_ConfigFileName + "\n" + t, this.m_MainFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return(false);
		}
	}
	
	/**
	 * Needs RecHostName from the config and otherwise warns and returns. It opens the modal
	 * capture dialog and ends the process on a non-zero return value. It returns quietly when
	 * nothing was saved. Otherwise it copies the config attributes onto the image, shows it, and
	 * writes the DICOM file plus a JPEG preview to m_ImagePath.
	 */
	private void captureImage(){
		if(this.m_RecHostName == null){
			this.showMessageDlg(ResImg3D.MSG_REC_PC_HOSTNAME_NOT_AVAILABLE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		IImagingProxy proxy = null;
		int deviceType = 0;
		CUser user = null;
		CPatient patient = new CPatient(this.m_Person, null);
		this.m_NORREVIA = new NorreVia(null);
		CBCTCaptureDlg dlg = new CBCTCaptureDlg(this.m_MainFrame, null, null, this.m_NORREVIA, proxy, this.m_RecHostName, this.m_RecPort, patient,
				user, null, deviceType, false, null, null, false, false);
		if(this.m_WindowTitle != null) dlg.setTitle(this.m_WindowTitle);
		dlg.setVisible(true);
		// Exits with status 0 whatever the dialog returned.
		if(dlg.getReturnValue() != 0) System.exit(0);
		CImage cimage = dlg.getSavedImage();
		if(cimage == null) return;
		if(this.m_ImageAttribs != null){
			for(ImageAttrib attrib : this.m_ImageAttribs){
				// Per attribute, the first non-empty kind wins: string, then int, then double. An
				// attribute with no string and zero numbers is skipped. The attributes read from
				// the config carry strings only.
				if(attrib.getStringValue() != null) cimage.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
				else if(attrib.getIntValue() != 0) cimage.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
				else if(attrib.getDoubleValue() != 0) cimage.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
			}
		}
		CStudy study = null;
		System.runFinalization();
		System.gc();
		// The raw image is put back onto cimage after it is handed to the module, so saveImage and
		// the preview below both read this RawImage.
		RawImage rawImage = cimage.getRawImage();
		this.m_Module.setCImage(cimage, false);
		cimage.setRawImage(rawImage);
		this.m_Module.m_ImageController.resetCursor();
		this.m_MainFrame.getContentPane().setCursor(WAIT_CURSOR);
		boolean zip = false;
		try{
			DcmImage.saveImage("ROMEXIS", patient, new CDecodedImage(cimage), zip, true, study, this.m_ImagePath, null, false, false, null, null);
						
			// write the middle frame as a JPEG preview next to the DICOM file
			int nx = rawImage.getWidth();
			int ny = rawImage.getHeight();
			BufferedImage image = new BufferedImage(nx, ny, BufferedImage.TYPE_USHORT_GRAY);
			short[] shortBuffer = ImageTools.getArray16(image);
			// The middle frame is numFrames / 2: 300 frames give frame 150, and a single frame
			// gives frame 0.
			rawImage.getFrame16(rawImage.getNumFrames() / 2, shortBuffer);
			
			ImageInfo info = new ImageInfo();
			CImage newImg = new CImage(info, null);
			CDecodedImage decImg = new CDecodedImage(newImg);
			decImg.setImage(image);
			BufferedImage thumbnail = decImg.getDisplayImage(true);
			
			// The last four characters are replaced, so "scan.dcm" becomes "scan.jpg".
			String sJpg = this.m_ImagePath.substring(0, this.m_ImagePath.length() - 4) + ".jpg";
			ImageIO.write(thumbnail, "jpg", new File(sJpg));
		} catch(Throwable t){
			JOptionPane.showMessageDialog(this.m_MainFrame, ResImg3D.MSG_FAILED_TO_SAVE_DICOM + "\n" + this.m_ImagePath + "\n\n" + t, this.m_MainFrame.getTitle(), JOptionPane.ERROR_MESSAGE);
		} finally {
			this.m_MainFrame.getContentPane().setCursor(DEFAULT_CURSOR);
		}
	}
	
	/**
	 * Returns null when the key is missing, since ResourceBundle.getString throws then, and prints
	 * the key name.
	 */
	private String getRes(ResourceBundle bundle, String name){
		String s = null;
		try{
			s = bundle.getString(name);
		} catch(Throwable t){
			System.out.println("Value not found for config key " + name);
		}
		return(s);
	}
	
	/**
	 * Loads the file and requires a raw volume: a file without one gets a warning and null. Any
	 * exception prints its stack trace, shows an error dialog and returns null.
	 */
	private CImage readDicomImage(String path){
		DcmImage dcmImage = new DcmImage();
		try {
			dcmImage.loadFile(new File(path));
			CDecodedImage dimg = dcmImage.getCDImage();
			dimg.getCImage().resetImageArr();
			if(dimg.getCImage().getRawImage() == null){
				JOptionPane.showMessageDialog(this.m_MainFrame, ResImg3D.MSG_INCORRECT_FILE_FOR_3DDICOM, this.m_MainFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
				return(null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(this.m_MainFrame, ResImg3D.MSG_FAILED_READ_DICOM + "\n" + t.getMessage(), this.m_MainFrame.getTitle(), JOptionPane.ERROR_MESSAGE);
			return(null);
		}
		return(dcmImage.getCDImage().getCImage());
	}
	
	/**
	 * Shows a modal error dialog over the main frame, titled with the frame's title.
	 */
	private void showMessageDlg(String message, int type){
		JOptionPane p = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
		JDialog d = p.createDialog(this.m_MainFrame, this.m_MainFrame.getTitle());
		d.setModal(true);
		d.setTitle(this.m_MainFrame.getTitle());
		d.setVisible(true);
	}
	
	@Override
	public JFrame getMainFrame() {
		return m_MainFrame;
	}

	@Override
	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}

	@Override
	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}

	/**
	 * Falls back to an empty Device when the proxy throws.
	 */
	@Override
	public Device getClientWorkstation() {
		try {
			return m_ResourceProxy.getClientPC();
		} catch (Exception e) {
			return new Device();
		}
	}

	/**
	 * Without a license read at start, no module or feature is licensed.
	 */
	@Override
	public boolean isModuleOrFeatureLicensed(int _feature) {
		return m_License != null && m_License.isModuleOrFeatureLicensed(_feature);
	}

	@Override
	public boolean isRenderingEnabled() {
		// Rendering stays on unless an argument contained -no3d.
		return !m_No3D;
	}

	/**
	 * Not reached: this viewer sets no patient, so the module's open buttons stay disabled.
	 */
	public void showOpenDcmDialog() {
	}

	/**
	 * Not reached: this viewer sets no patient, so the module's open buttons stay disabled.
	 */
	public void showOpenDicomDirDialog() {
	}

	/**
	 * Stores the patient in the viewer data.
	 *
	 * @return the stored patient, or null on failure
	 */
	public CPatient createPatient(CPatient _patient) {
		try {
			return m_ResourceProxy.insertCPatient(_patient);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("P3DViewer: createPatient: ", e);
			return null;
		}
	}

	/**
	 * Gives the image its ID in the viewer data, which keeps the image only with a patient.
	 *
	 * @return the image ID, or -1 on failure
	 */
	public int insertImage(CImage _image, CPatient _patient) {
		try {
			return m_ImagingProxy.insertImage(_patient, null, _image, _image.getArrImage(), 0, false).getImageID();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("P3DViewer: insertImage: ", e);
			return -1;
		}
	}

	/**
	 * Closing the main window ends the whole JVM with status 0.
	 */
	class RxWAdapter extends WindowAdapter {
			public void windowClosing(WindowEvent we) {
					System.exit(0);
			}
	}
	
	/**
	 * Main method. "-version" prints the client version, "-ogltest" runs the OpenGL test,
	 * anything else starts the viewer with the given arguments.
	 * 
	 * @param args
	 */
	static public void main(final String[] args) {
		// The Java 3D scene is drawn over the ray-traced rendering, so its off-screen background
		// must stay transparent.
		System.setProperty("j3d.transparentOffScreen", "true");
		// Turns off DirectDraw off-screen surfaces in Java2D.
		System.setProperty("sun.java2d.ddoffscreen", "false");		
		System.setProperty("swing.aatext", "true"); //smoothen the texts
		// Asks AWT for LCD subpixel text antialiasing.
		System.setProperty("awt.useSystemAAFontSettings", "lcd");
		System.setProperty("sun.awt.noerasebackground", "true");
		// Heavyweight popups stay visible above heavyweight components such as the 3D canvas.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false); //use heavyweight popups
		
		// Only the first argument is checked here; "-version" and "-ogltest" build no viewer
		// window.
		if(args.length>0 && args[0].equals("-version"))
		{
			RomexisVersion version = new RomexisVersion();
			System.out.println("Client Version: " + version.toString());
		}
		else if(args.length>0 && args[0].equals("-ogltest"))
		{
			OpenGLTest ogltest = new OpenGLTest();
			ogltest.StartOGLTest();
		}
		else
		{
			// The viewer is built on the event thread; any throwable is printed to standard
			// output, and the process does not exit on its own.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						new P3DViewer(args).createAndShowGUI();// Create and show the GUI
					}
					catch (Throwable ex) {
						ex.printStackTrace(System.out);
					}
				}
			});
		}
	}
}
