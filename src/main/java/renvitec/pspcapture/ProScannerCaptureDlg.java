/*
 * Runs an external scanner program and drives a capture dialog that files each scanned image into
 * a study template slot. The constructor builds the panels, starts the scanner process on a worker
 * thread and selects the first free template slot. parseScannerMsg reads tagged lines from the
 * process output: it updates the status labels, records the scanner's window handle and, in N-to-N
 * mode, maps RFIDs to template slots. imageReady saves each arriving image with the current slot's
 * tooth mask and orientation, adds it to the study and moves to the next slot. OK and Cancel clear
 * RFID registrations and ask the scanner to exit, through native calls on Windows or flag files on
 * Mac.
 */
package renvitec.pspcapture;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The dialog passes itself to its OrientationPanel in create_GUI; orientationChanged is the
 * IImageParamListener callback it overrides.
 */
public class ProScannerCaptureDlg extends PspCaptureDlg implements IImageParamListener	{
	
	private ToothRangePanel     m_ToothRangePanel;
	private OrientationPanel    m_OrientationPanel;
	private RxTextField         m_ImageCntField;
	
	private StudyCaptureFrame   m_StudyFrame;
	private CTemplate           m_CTemplate;
	/**
	 * Slot that the next saved image goes into. selectNextExp, RFID messages and mouse clicks
	 * change it, and it is null when there is no study or no free slot.
	 */
	private volatile CTemplateImage m_CurrentTemplateImage;
	private volatile ImageControl   m_SelectedImageCtrl;
	private volatile PlanImage      m_CurrentPlanImage;

	/**
	 * Set once in the constructor and written into every saved ImageInfo as the child tooth mask.
	 */
	private final int               m_PrimaryToothMask;
	
	/**
	 * Stays empty until a PROCESS: line arrives on Windows. The native calls take this handle, and
	 * onOK/onCancel test isEmpty to decide whether to read pending output first.
	 */
	private String 	m_ProScannerHwnd = "";
	private volatile CImagingPlan     m_CImagingPlan;
	/**
	 * Exposure order of the slot last applied by setNextExpParams; selectNextExp passes it to
	 * getNextFree as the starting point.
	 */
	private volatile int              m_CurrentExp;
	private volatile boolean          m_IsDirty;
	/**
	 * True only while setNextExpParams pushes slot values into the panels, so orientationChanged
	 * does not rotate the saved image in response.
	 */
	private volatile boolean          m_InSetExpParams;
	/**
	 * Each image is appended by imageReady, unless adding it to the study failed; the list is
	 * returned as is by getCapturedImages.
	 */
	private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	/**
	 * Number of images handled so far; it sets the study index passed to the scanner, the scan
	 * counter text and the info-file index.
	 */
	private volatile int m_ImageCnt;
	
	/**
	 * m_NtoNCnt counts RFID registrations and m_NtoNCntReady counts RFIDIMAGE lines matched to a
	 * slot; selectNextExp compares them in N-to-N mode.
	 */
	private volatile int m_NtoNCnt;
	private volatile int m_NtoNCntReady;
	/**
	 * Maps an RFID string to the exposure order of the template slot it is registered to.
	 */
	private HashMap<String,Integer> m_RFIDMap;
	
	/**
	 * Set when a MODE: line contains "N to N". It decides the scan button state and the shortcut
	 * in selectNextExp. It is a different field from m_bIsNtoNMode, which is not declared in this
	 * class and guards RFIDIMAGE handling and removeRFIDs.
	 */
	private boolean m_bIsNtoMode = false;

	/**
	 * Set when the scanner reports CLOSED:, so onOK and onCancel skip asking it to exit.
	 */
	private boolean m_bNativeClosed = false;

	Frame m_MainFrame;
	
	/**
	 * Info file names are this prefix plus patient ID, "_", the image index and ".txt", e.g.
	 * patient 42, first image: "_pm_proscanner_files_42_1.txt".
	 */
	private static String m_FilesInfoPrefix = "_pm_proscanner_files_";
	
	/**
	 * Non-null while the worker thread waits on the scanner process; startScanningProcess returns
	 * at once while it is set.
	 */
	Thread m_proscannerThread = null;
	/**
	 * Null until the worker thread starts the process; parseScannerMsg reads its standard output.
	 */
	Process m_PROScannerProcess = null;
	
	
    /**
     * JNA binding whose native library is loaded the first time INSTANCE is used; only the non-Mac
     * branches of this class reach it. Each function takes the window handle string taken from the
     * PROCESS: line.
     */
    public interface CLibrary extends Library {
		CLibrary INSTANCE = Native.loadLibrary("ImageProJ_64", CLibrary.class);
       void closeProcess(String HWND);
       void cancelProcess(String HWND);
       void browseSDCardImages(String HWND);
    }
	
    public ProScannerCaptureDlg(Frame a_Frame, 
			String a_Title, 
			IImagingProxy a_ImagingProxy, 
			CPatient      a_Patient, 
			boolean a_bWaitExtMode,
			int a_PrimaryToothMask, 
			CWorklistEntry a_WorkListEntry, 
			CUser  a_User,
			int  a_ClientWsID,
			CStudy a_CStudy,
			CImagingPlan a_CImagingPlan,
			CLocalSettings a_CLocalSettings,
			boolean a_IsModal)													
					{
		super(a_Frame, 
				a_Title,
				a_ImagingProxy,
				a_Patient,
				a_bWaitExtMode,
				a_WorkListEntry,
				a_User,
				a_ClientWsID,
				a_CImagingPlan,
				a_CLocalSettings,
				a_IsModal,
				true);
				  
		m_MainFrame = a_Frame;
		m_PrimaryToothMask = a_PrimaryToothMask;
		m_CStudy = a_CStudy;
		                             
		// Without a study m_CTemplate stays null; the slot logic in selectNextExp and imageReady
		// is guarded by m_CStudy or m_CurrentTemplateImage.
		if(m_CStudy != null) {
		    m_CTemplate = m_CStudy.getCTemplate();
	    }
		
	    m_CImagingPlan       = a_CImagingPlan;
		m_CurrentTemplateImage  = null;
		m_SelectedImageCtrl     = null;
		m_CurrentExp            = 0;
		m_ImageCnt              = 0;    
			
		m_NtoNCnt              = 0;   
		m_NtoNCntReady			 = 0;
		m_bNativeClosed = false;
		
		m_RFIDMap 			= new HashMap<String,Integer>() ;
		
		// Must run before selectNextExp, which uses m_StudyFrame and the panels created here.
		create_GUI(m_MainFrame);
		
		int pPatID = m_CPatient.getPersonID();
		
		if(!UITools.isMac()) {
			m_tempDirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}
		else {
			m_tempDirOS  = "/Library/Preferences/Taltalor/ProScanner/";
			// Delete leftovers from previous session in Mac
			String strFlag = "/Library/Preferences/Taltalor/ProScanner/" + "CloseApp.flag";
			
		    // Removes a CloseApp.flag left by an earlier onOK or onCancel, so a new session does
		    // not start with a stale close request.
		    File fileIn  = new File(strFlag);
 		    
		    try {
 		       fileIn.delete();
		    } catch (Exception ex) {
 		    	System.out.println("Could not delete flag file: " + strFlag);
 		    }
		    
		}
		
		// The first info file uses index 1, matching m_ImageCnt + 1 while no image has arrived;
		// imageReady moves the index forward.
		setInfoFile(m_FilesInfoPrefix + pPatID + "_" + 1 + ".txt");
		
		m_DeviceType = 4;
		
		// The scanner is launched before the first slot is chosen; the worker thread returns
		// control here at once.
		startScanningProcess();
			
		// Only when a slot could be selected are capture initialization and the slot's tooth mask
		// and orientation applied.
		if (selectNextExp()) {
			initNextExp();
			setNextExpParams();
		}
	}
  
    public LinkedList<CDecodedImage> getCapturedImages() {
		return m_CapturedImages;
	}
    
    /**
     * Starts the scanner program on a new thread and blocks that thread until the program exits,
     * with a wait cursor on the main frame meanwhile. Scan stays disabled while it runs.
     */
    private void startScanningProcess() {
	    
    	if (m_proscannerThread != null) return;
    		
		m_ButtonScan.setEnabled(false);
		m_ButtonOK.setEnabled(true);
		
		m_proscannerThread = new Thread(new Runnable(){
    	    public void run()	{
    	    	
    	    	try{
    	    		int pPatID = m_CPatient.getPersonID();
    	    		// Settings 223 and 222 give the JPEG quality and format; the quality argument
    	    		// is added only when the format value is 1.
    	    		int jpegQuality = RxSettings.getGN(223, 0);
    	       	    int jpegFormat =  RxSettings.getGN(222, 0);
    	       	    int rawImage = 0;
    	       	    if (jpegFormat == 4) {
    	       	    	rawImage = 1;
    	       	    }
    	       	    
    	       	    // study index passed to the scanner
    	       	    int nStudyId = m_ImageCnt + 1;
    	       	       	    
    	    		LinkedList<String> commands = new LinkedList<String>();
    				
    				// Windows example: patient 42, format 1, quality 80, no images yet gives
    				// ProScannerApp.exe -p:42 -q:80 -s:1.
    				if (!UITools.isMac()) {
    					commands.add("ProScannerApp.exe");
    					commands.add("-p:" + Integer.toString(pPatID));
    					if (jpegFormat == 1) {
    						commands.add("-q:" + Integer.toString(jpegQuality));
    					}
    					commands.add("-s:" + Integer.toString(nStudyId));
    				} else {
    					commands.add("./ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
        				commands.add(Integer.toString(pPatID));
       					if (jpegFormat == 1) {
       						commands.add("-Jpeg ");
       						commands.add(Integer.toString(jpegQuality));
       					}
       					commands.add("-Study ");
       					commands.add(Integer.toString(nStudyId));
    				}
    				
    				ProcessBuilder pb = null;
    				if (!UITools.isMac()) {
    					pb = new ProcessBuilder(commands);
    				}
    				else{
    					pb = new ProcessBuilder(commands);
    				}
    				
    				m_PROScannerProcess = pb.start();
    				System.out.println("ProScannerCapt:onProScannerAcquire:starting scanner process");
    				// waitFor blocks only this worker thread; the dialog keeps handling events
    				// while the scanner runs.
    				m_PROScannerProcess.waitFor();
    				System.out.println("ProScannerCapt:onProScannerAcquire:scanner process ended");
    				m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    				// Clearing the reference lets startScanningProcess launch the scanner again
    				// after it has exited.
    				m_proscannerThread = null;
    				if (UITools.isMac()) {
    					GraphicsDevice gd = m_MainFrame.getGraphicsConfiguration().getDevice();
    					// Toggles full screen: if the main frame is the full-screen window it is
    					// released, otherwise it is made full screen.
    					gd.setFullScreenWindow(gd.getFullScreenWindow() == m_MainFrame ? null : m_MainFrame);
    				}
    			} catch (Throwable ex) {
    				RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images", ex);
    				ex.printStackTrace(System.out);
    				JOptionPane.showMessageDialog(m_MainFrame, 
    						ResImg.E_PROSCANNER_FAILED + 
    						"\n" + ex.getMessage(), 
    						ResImg.T_PROSCANNER_ERROR, 
    						JOptionPane.ERROR_MESSAGE);
    				return;
    			} finally {
    				// In N-to-N mode Scan stays disabled because images are matched through RFID
    				// messages.
    				if (!m_bIsNtoMode) {
    					m_ButtonScan.setEnabled(true);
    				}
		    		m_ButtonOK.setEnabled(true);
    			}
    	    	}
    	});
    	
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_proscannerThread.start();
    }
    	
    
    private void create_GUI(Frame a_Frame) {
    	Container contentPane = this.getContentPane();

		JPanel rightPnl = PanelFactory.createEmptyPanel(1);
		    	
		rightPnl.setLayout(new BorderLayout()); 
		
		m_ToothRangePanel = new ToothRangePanel();
		m_OrientationPanel = new OrientationPanel(null, 70, this);
		JPanel settingsPanelLeft = PanelFactory.createEmptyPanel(0);
		settingsPanelLeft.setLayout(new FlowLayout());
		settingsPanelLeft.add(m_ToothRangePanel);
		settingsPanelLeft.add(m_OrientationPanel);
		
		settingsPanelLeft.add(Box.createHorizontalGlue());
		
		JPanel countPnl = PanelFactory.createEmptyPanel(0);
		// Read-only, unfocusable two-column field that shows m_ImageCnt after each image.
		m_ImageCntField = new RxTextField(2);
		m_ImageCntField.setEditable(false);
		m_ImageCntField.setFocusable(false);
		
		countPnl.add(new JLabel("Scans: "));
		countPnl.add(PanelFactory.createFillerX());
		countPnl.add(m_ImageCntField);
		settingsPanelLeft.add(countPnl);
		  
		settingsPanelLeft.setBorder(BorderFactory.createEtchedBorder());
        rightPnl.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        JPanel centerPnl = PanelFactory.createEmptyPanel(0);
        centerPnl.add(rightPnl);
        
        JPanel studyPnl = PanelFactory.createEmptyPanel(1);
        m_StudyFrame = new StudyCaptureFrame();
        // The template view is added only with a study; m_StudyFrame is still created, so the
        // other methods can use it without a null check.
        if (m_CStudy != null) {
        	JComponent mainPanelX = m_StudyFrame.getMainPanel();
        	m_StudyFrame.setTemplateLayout(m_CStudy.getCTemplate());
            studyPnl.add(mainPanelX);        
            studyPnl.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            studyPnl.add(Box.createVerticalGlue());
            studyPnl.setBackground(new Color(RxSettings.getGN(200, -13158596)));
            centerPnl.add(studyPnl);
         
         LayoutTools.setComponentSize(mainPanelX, 512, 384);
        }
        
        rightPnl.add(m_PreviewPanel);
        
		JPanel centerPanel = PanelFactory.createEmptyPanel(1);
		centerPanel.add(centerPnl);
		centerPanel.add(settingsPanelLeft);
        contentPane.add(centerPanel, BorderLayout.CENTER);
    }
    
    
    
    @Override
	public void orientationChanged(int a_OrientationDegs) {
		// Without a saved image there is nothing to rotate.
		if(m_SavedImage == null || m_SavedImage.getImage() == null)
			return;
		
		// Skips changes that setNextExpParams makes itself while applying slot values.
		if(m_InSetExpParams)
			return;
		
		m_SavedImage.rotateAndRegen(a_OrientationDegs); // rotate image 
		
		m_PreviewPanel.setPreviewImage(m_SavedImage);	 //draw image
		m_StudyFrame.resetDisplayImages();
		m_StudyFrame.setWeights();

		// updateSavedImage later writes the new orientation to the server and clears this flag.
		m_IsDirty = true;  	// remember that changes must be saved
		
		getContentPane().repaint();
	}
	
    @Override
	protected void parseScannerMsg() {
		String line = null; 
		BufferedReader reader = null;
		
		try {
			
			// Before the process exists getInputStream throws, and the method returns without
			// reading anything.
			reader = new BufferedReader(new InputStreamReader(m_PROScannerProcess.getInputStream()));
			
		} catch (Exception ex) {
			return;
		}
			
		do {
			line = null;
		
			try {
				
				// ready() makes the loop stop as soon as no buffered output is left, so the call
				// returns instead of blocking while the scanner runs.
				if (reader.ready()) {
					line = reader.readLine ();
				} else{
					line = null;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			if (line == null){
				break;
			}
				
	        // Branches are tested in order and the first match wins. Each substring offset is the
	        // length of the tag, assuming the line starts with it.
	        if (line.matches(".*SCANNER:.*")) {
	        	if (line.matches(".*Connected.*")) {
	        		m_LabelStatus.setText(ResImg.L_READY_FOR_SCANNING);
	        	} else {
	        		// For example "SCANNER:Busy" shows "Busy".
	        		m_LabelStatus.setText(line.substring(8));
	        	}
	        	
	        	m_proscStatus.setText(line.substring(8));
	        }
	        else if (line.matches(".*MODE:.*")) {
	        	
	        	m_proscMode.setText(line.substring(5));
	        	// Entering N-to-N mode disables Scan and waits for RFID lines; any other mode
	        	// enables Scan.
	        	if (line.matches(".*N to N.*")) {
	        		m_bIsNtoMode = true;
	        		m_LabelStatus.setText(ResImg.L_WAITING_FOR_RFID);
	        		setNtoNMode();
	        		m_ButtonScan.setEnabled(false);
	        	} else {
	        		m_ButtonScan.setEnabled(true);
	        	}
	        }
	        else if (line.matches(".*RESO:.*")) {
	        	m_proscReso.setText(line.substring(5));
	        }
	        else if (line.matches(".*SIZE:.*")) {
	        	m_proscSize.setText(line.substring(5));
	        }
	        else if (line.matches(".*READER:.*")) {
	        	m_proscProID.setText(line.substring(7));
	        }
	        else if (line.matches(".*SN:.*")) {
	        	// The whole line, tag included, goes to the serial-number label, and the status
	        	// returns to ready.
	        	m_proscSN.setText(line);
	        	m_LabelStatus.setText(ResImg.L_READY_FOR_SCANNING);
	        }
	        else if (line.matches(".*MSG:.*")) {
	        	m_LabelStatus.setText(line.substring(4));
	        }
	        else if (line.matches(".*RFIDPROID: .*")) {
	        	
	        	// Drops the ten-character "RFIDPROID:" tag and trims, e.g. "RFIDPROID: 0A1B" gives
	        	// "0A1B".
	        	String sRfid = line.substring(10).trim();
	        	        	
	        	Integer num = m_RFIDMap.get(sRfid);
	        	
	        	// An unknown RFID is registered to the current slot, if there is one.
	        	if (num == null) {	        		
	        		if (m_CurrentTemplateImage == null) {
	        			// In this do-while, continue jumps to the condition, which is true for a
	        			// non-null line, so the next line is read and this line is not printed.
	        			continue;
					}
	        		int nCurrentExpOrder = m_CurrentTemplateImage.getExposureOrder();
	        		
	        		// Checks whether another RFID already holds the current slot's exposure order.
	        		Collection<Integer> cl = m_RFIDMap.values();
	        		boolean bFound = false;
	        		Iterator<Integer> itr = cl.iterator();
	        		while(itr.hasNext()) {
	        			Integer aItr = itr.next();
	        			if (aItr == nCurrentExpOrder) {
	        				bFound = true;
	        				num = aItr;
	        				break;
	        			}
	        		}
	        		
	        		boolean bDisplayTemplate = true;
	        		
	        		if (bFound) {
	        		
		        		int selection = JOptionPane.showConfirmDialog(
		                        null,
		                        "Slot is already reserved for different RFID\nDo you want to register for this RFID?",
		                        "WARNING",
		                        JOptionPane.YES_NO_OPTION);
	
						if(selection == JOptionPane.NO_OPTION) {
							bDisplayTemplate = false;
						} else {
							// remove old rfid registration
							String delKey = "";
							// Removes the map entry of the RFID that held this slot.
							Iterator<String> itr2 = m_RFIDMap.keySet().iterator();
			        		while(itr2.hasNext()) {
			        			delKey = itr2.next();
			        			if (m_RFIDMap.get(delKey).equals(num)) {
			        				break;
			        			}
			        		}
							m_RFIDMap.remove(delKey);
							
							System.out.println("Old RFID registration removed for slot: " + nCurrentExpOrder);
							
						}
	        		}
					
					
					if (bDisplayTemplate) {
			        	// Register RFID for current template
			        	System.out.println("New RFID registration for slot: " + nCurrentExpOrder);
			        	// Registration stores the slot's exposure order under the RFID and marks
			        	// the slot with the RFID, not yet read.
			        	m_NtoNCnt++;
			        	
			        	num = new Integer(nCurrentExpOrder);
			        	m_RFIDMap.put(sRfid, num);
			        	
			        	m_CurrentTemplateImage.setRFID(sRfid);
			        	m_CurrentTemplateImage.setRFIDRead(false);
			        	// Find template from study template
			        	
						LinkedList<CTemplateImage> tiList = m_CTemplate.getCTemplateImages();
						Iterator<CTemplateImage> iTIterator = tiList.iterator();
						
						while(iTIterator.hasNext()) {
							CTemplateImage tmpTI = iTIterator.next();
							if (tmpTI.getExposureOrder() == nCurrentExpOrder) {								
								tmpTI.setRFID(sRfid);
								tmpTI.setRFIDRead(false);
								break;
							}							
						}
			        	
			        	
			        	ImageControl IC = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
			        	if (IC != null) {
							
			        		IC.setSelected(true);
							m_SelectedImageCtrl = IC;
														
							getContentPane().repaint();
						}
						
						// Move to next free slot
						int nExpOrder = m_CurrentTemplateImage.getExposureOrder();
						// Moves the current slot past the one just registered, so the next new
						// RFID goes to the following free slot.
						m_CurrentTemplateImage = m_CTemplate.getNextFree(3, nExpOrder, m_CImagingPlan);
						
						
						// Get Image control for template
						ImageControl icTmp = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
						if (icTmp != null) {
							// Unselects every control so that only the next free slot ends up
							// selected.
							m_StudyFrame.unselectImageControls();
							icTmp.setSelected(true);
							m_SelectedImageCtrl = icTmp;
							getContentPane().repaint();
						}
			
						
			        }
	        	
	        	} else {	        	 
		        	
		        	// A known RFID selects the slot registered to it, found by the stored exposure
		        	// order.
		        	LinkedList<CTemplateImage> tiList = m_CTemplate.getCTemplateImages();
					Iterator<CTemplateImage> iTIterator = tiList.iterator();
					
					CTemplateImage tmpTI = null;
					
					// Find TemplateImage containing RFID
					while(iTIterator.hasNext()) {
						tmpTI = iTIterator.next();
						if (tmpTI.getExposureOrder() == num) {							
							break;
						} else {							
							tmpTI = null;
						}
					}
					
					if (tmpTI != null) {
						m_StudyFrame.unselectImageControls();
						m_CurrentTemplateImage = tmpTI;
						
						m_CurrentTemplateImage.setRFID(sRfid);
						// The slot is drawn in the read state first; the timer below redraws it
						// with the read flag cleared.
						m_CurrentTemplateImage.setRFIDRead(true);
				    	ImageControl IC = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
	
				    	if (IC != null) {
							
				    		IC.setSelected(true);
							m_SelectedImageCtrl = IC;
							
							getContentPane().repaint();
						}
					
						m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage,  false);
						
						// Wait then draw template 
						new java.util.Timer("Timer - OneShot").schedule(
							new java.util.TimerTask() {
								@Override
								public void run() {
									drawTemplateWithRFID(sRfid);
								}
							}, 
							1200 
						);											
							
					} else {
						System.out.println("(ERROR on parseScannerMsg) Could not find template");
					}
	        	
	        	}
	        	
	        }
	        else if (line.matches(".*RFIDIMAGE: .*") && m_bIsNtoNMode) {
	        	
	        	// An image arrived for a registered tag: the slot's RFID is cleared while the map
	        	// entry stays, the slot is selected and m_NtoNCntReady is incremented.
	        	String sRfid = line.substring(10).trim();
	        	        	
	        	Integer num = m_RFIDMap.get(sRfid);
	        	
	        	if (num != null) {
	        		
	        		LinkedList<CTemplateImage> tiList = m_CTemplate.getCTemplateImages();
					Iterator<CTemplateImage> iTIterator = tiList.iterator();
					
					CTemplateImage tmpTI = null;
					
					// Find TemplateImage containing RFID
					while(iTIterator.hasNext()) {
						tmpTI = iTIterator.next();
						if (tmpTI.getExposureOrder() == num) {														
							tmpTI.setRFID("");	// Remove RFID registration
							break;
						} else {							
							tmpTI = null;
						}
					}
					
					if (tmpTI != null) {
						m_StudyFrame.unselectImageControls();
						m_CurrentTemplateImage = tmpTI;
						
				    	ImageControl IC = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
	
				    	if (IC != null) {
							
				    		IC.setSelected(true);
							m_SelectedImageCtrl = IC;
							
							getContentPane().repaint();
						}
					
						m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage,  false);
						m_NtoNCntReady++;
					}
	        	} else {
	        		System.out.println("Could not parse a template slot for RFID from scanner!");
	        	}
	        	
	        }
	        else if (line.matches(".*PROCESS: .*")) {
	        	// Get HWND under windows to close the process
	        	if (!UITools.isMac()) {
	        		// Drops the eight-character "PROCESS:" tag; the rest is the window handle used
	        		// by the native calls.
	        		m_ProScannerHwnd = line.substring(8).trim();
	        	}
	        } 
	        else if (line.matches(".*CLOSED: .*")) {
	        	m_bNativeClosed = true;
	        	// Scanner closed from native app
	        	m_ButtonScan.setEnabled(false);
	        	
	        }
	        
	        System.out.println(line + "\n");
		} while (line != null);

	}
	
    
    /**
     * Clears the read flag on the current slot and redraws its control. The timer set in
     * parseScannerMsg calls it 1200 ms after a known RFID is read.
     */
    protected void drawTemplateWithRFID(String a_Rfid) {
		
    	m_CurrentTemplateImage.setRFID(a_Rfid);
    	m_CurrentTemplateImage.setRFIDRead(false);
		// Find template from study template panel
    	m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
    	
    	ImageControl IC = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
    	if (IC != null) {
			
    		IC.setSelected(true);
			m_SelectedImageCtrl = IC;
								
			getContentPane().repaint();
		}
	   
		m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage,  false);

	}

	/**
	 * Clears RFIDs, asks the scanner to close, commits pending edits to the last image, then ends
	 * the dialog and sends an MPPS N_SET when enabled.
	 */
	@Override
    protected void onOK() {
    	
    	// Remove RFIDs from template and drawn slots
    	removeRFIDs();
    	   	
    	if (!m_bNativeClosed) {
	    	if (!UITools.isMac()) {
	    		// With a known handle the native closeProcess is called at once.
	    		if (!m_ProScannerHwnd.isEmpty()) {
			    	try{
			    		// Close process and release scanner
			    		CLibrary.INSTANCE.closeProcess(m_ProScannerHwnd);
					} catch (Exception ex) {
						System.out.println("onOK: (PROBLEM) Could not find 'cancelProcess' in ImageProJ");
					}
			    	
	    		} else {
	    			
	    			// Without a handle, pending scanner output is read first in case it holds the
	    			// PROCESS: line.
	    			parseScannerMsg();
	    			
	    			if (!m_ProScannerHwnd.isEmpty()) {
				    	try{
				    		// Close process and release scanner
				    		CLibrary.INSTANCE.closeProcess(m_ProScannerHwnd);
				    		m_initDone = true;
						} catch (Exception ex) {
							System.out.println("onOK: (PROBLEM) Could not find 'cancelProcess' in ImageProJ");
						}
							
	    			} else {
	    				System.out.println("onOK: (PROBLEM) Could not find HANDLE of ImageProJ");
	    			}
	    		}
				
			} else {

				// On Mac the scanner is asked to close by writing CloseApp.flag; the constructor
				// deletes that file at the next start.
				File fileIn = new File("/Library/Preferences/Taltalor/ProScanner/CloseApp.flag");

				try {
			
					FileOutputStream in = new FileOutputStream(fileIn);
					OutputStreamWriter out = new OutputStreamWriter(in);
					Writer out2 = new BufferedWriter(out);

					out2.write("flag!");

					out2.close();
				}				 
				catch (IOException f) {

					f.printStackTrace();
				}	
				
			}
			
    	}
    	
		// Writes tooth mask or orientation edits of the last image before the dialog ends.
		updateSavedImage();
		if (m_CStudy != null) {
			m_StudyFrame.unselectImageControls();
		}
		done();
		
		// The running MPPS thread is interrupted and replaced by one that sends N_SET for this
		// procedure step.
		if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK()) {
			m_MppsSenderThread.interruptThread();
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		}
	}
	
    /**
     * Like onOK, but a known handle gets cancelProcess; it does not commit image edits or send
     * MPPS.
     */
    @Override
    protected void onCancel() {
    
    	// Remove RFIDs from template and drawn slots
    	removeRFIDs();
    	
    	if (!m_bNativeClosed) {
	    	if (!UITools.isMac()) {
	    		if (!m_ProScannerHwnd.isEmpty()) {
			    	try{
			    		// Close process and release scanner
			    		CLibrary.INSTANCE.cancelProcess(m_ProScannerHwnd);
					} catch (Exception ex) {
						System.out.println("onCancel: (PROBLEM) Could not find 'cancelProcess' in ImageProJ");
					}
			    	
	    		} else {
	    			
	    			// When the handle first had to be read from the output, closeProcess is used
	    			// here, not cancelProcess.
	    			parseScannerMsg();
	    			
	    			if (!m_ProScannerHwnd.isEmpty()) {
				    	try{
				    		// Close process and release scanner
				    		CLibrary.INSTANCE.closeProcess(m_ProScannerHwnd);
				    		m_initDone = true;
						} catch (Exception ex) {
							System.out.println("onOK: (PROBLEM) Could not find 'cancelProcess' in ImageProJ");
						}
							
	    			} else {
	    				System.out.println("onOK: (PROBLEM) Could not find HANDLE of ImageProJ");
	    			}
	    		}
				
			} else {

				File fileIn = new File("/Library/Preferences/Taltalor/ProScanner/CloseApp.flag");

				try {
			
					FileOutputStream in = new FileOutputStream(fileIn);
					OutputStreamWriter out = new OutputStreamWriter(in);
					Writer out2 = new BufferedWriter(out);

					out2.write("flag!");

					out2.close();
				}				 
				catch (IOException f) {

					f.printStackTrace();
				}	
				
			}
			
    	}
		
    	if (m_CStudy != null) {
			m_StudyFrame.unselectImageControls();
		}
    	done();
    }
    
    /**
     * Only in N-to-N mode: clears the RFID on every template slot and empties the RFID map. The
     * two counters are left as they are.
     */
    protected void removeRFIDs() {
    	if (m_bIsNtoNMode) {
    		
    		// Remove all registered RFIDs and unreserve the slots
    		LinkedList<CTemplateImage> tiList = m_CTemplate.getCTemplateImages();
			
			Iterator<CTemplateImage> iTIterator = tiList.iterator();
			
			while(iTIterator.hasNext()) {
				CTemplateImage tmpTI = iTIterator.next();	
				tmpTI.setRFID("");						
			}
			
			if (m_RFIDMap != null) {
				m_RFIDMap.clear();
			}
    	}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	

	private void initNextExp() {
		System.out.println("ProScannerCaptureDlg:initNextExp");
		// The first call comes from the constructor before the dialog is shown; a DCaptureAdapter
		// window listener is registered instead of initializing here.
		if(m_ImageCnt == 0 && !isVisible())
			addWindowListener(new DCaptureAdapter());
		else
			if(!m_bInitialized)
				initCapture();
			else
				initExp();
	}
	
	/**
	 * Selects the next free template slot and its plan image. Returns false when no free slot or
	 * no control for it exists, true otherwise, including when there is no study.
	 */
	private boolean selectNextExp()	{
		System.out.println("ProScannerDlg:selectNextExp");
		
		// In N-to-N mode the selection made by RFID messages is kept while registrations are at
		// least the ready images, e.g. 3 registered and 1 ready returns true at once.
		if (m_bIsNtoMode && (m_NtoNCnt >= m_NtoNCntReady)) {
			return true;
		}
		
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		if(m_CStudy != null) {
			m_StudyFrame.unselectImageControls();
			// The search starts from m_CurrentExp, the exposure order of the slot last applied.
			m_CurrentTemplateImage = m_CTemplate.getNextFree(3, m_CurrentExp, m_CImagingPlan);
		if(m_CurrentTemplateImage == null)		{
			System.out.println("ProScannerDlg:selectNextExp:no free slot found in template");
			m_LabelStatus.setText(ResImg.L_WAITING_RETAKE);
			return false;
		}
		System.out.println("ProScannerDlg:selectNextExp:changed m_CurrentTemplateImage:"+m_CurrentTemplateImage.getTemplateImageID());
		ImageControl imageCtrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
		// A slot with no control on screen counts as no slot.
		if(imageCtrl == null)	{
			m_CurrentTemplateImage = null;
			return false;
		}
		imageCtrl.setSelected(true);
		m_SelectedImageCtrl = imageCtrl;
		getContentPane().repaint();
		if(m_CImagingPlan != null) {
			// The plan image is looked up by the slot's template image ID and may be null.
			m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0, m_CurrentTemplateImage.getTemplateImageID());
			// findFreeImage can return null when the slot has no free plan image.
			if(m_CurrentPlanImage != null)
				System.out.println("ProScannerDlg:selectNextExp:changed m_CurrentPlanImage:"+m_CurrentPlanImage.getPlanImageID());
		}
	}
	return true;
}
	
	/**
	 * Pushes the current slot's tooth mask and orientation into the panels, falling back to the
	 * plan image's tooth mask when there is no slot.
	 */
	private void setNextExpParams() {
		m_InSetExpParams = true;
		if(m_CurrentTemplateImage != null)	{
			m_ToothMask = m_CurrentTemplateImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			int orientationDegs = m_CurrentTemplateImage.getOrientation();
			m_OrientationPanel.setOrientation(orientationDegs);
			m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
			getContentPane().repaint();
		}
		else
		if(m_CurrentPlanImage != null) {
			m_ToothMask = m_CurrentPlanImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			getContentPane().repaint();
        }
		m_InSetExpParams = false;
	}
	
	/**
	 * Saves the arrived image, files it in the current slot, moves the info file and slot forward,
	 * and records the image.
	 */
	@Override
	protected void imageReady() {
		
		m_ButtonCancel.setEnabled(true);
		updateSavedImage();
		
		setNextExpParams();
		// Because setNextExpParams has just run, the values read back are the current slot's, and
		// they are saved with the image.
		m_ToothMask = m_ToothRangePanel.getToothMask();
		ImageInfo imgInfo = new ImageInfo();
		imgInfo.setToothMask(m_ToothMask);
		imgInfo.setRotationAngle(m_OrientationPanel.getOrientation());
		imgInfo.setToothMaskChild(m_PrimaryToothMask);
		boolean bSaved = saveImage(imgInfo, m_CurrentPlanImage);
		
		// After a successful save, the info file and its ".flag" companion are removed.
		if (bSaved) {
			// Remove info file and its flag file
			File testFile = new File(m_scannedPathsInfoFile);
			if (testFile.exists()) {
				if (!testFile.delete()) {
					System.out.println("Failed to delete file: " + m_scannedPathsInfoFile);
				}	
			}
			testFile = new File(m_scannedPathsInfoFile + ".flag");
			if (testFile.exists()) {
				if (!testFile.delete()) {
					System.out.println("Failed to delete file: " + m_scannedPathsInfoFile + ".flag");
				}	
			}
		
		}
		
		m_ImageCnt++;
		m_ImageCntField.setText(Integer.toString(m_ImageCnt));
		int pPatID = m_CPatient.getPersonID();
				
		// For example, patient 42 after the first image gets "_pm_proscanner_files_42_2.txt".
		setInfoFile(m_FilesInfoPrefix + pPatID + "_" + (m_ImageCnt+1) + ".txt");
		
		if (m_CStudy != null && m_CurrentTemplateImage != null) {					
			// If the study add fails, the method returns before a next slot is selected and before
			// the image is added to m_CapturedImages.
			if(!addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0))		{
				return;
			}
			
			m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage,  false);
			m_StudyFrame.setWeights();
			getContentPane().repaint();
		}
		if(m_CurrentTemplateImage == null) {
			System.out.println("ProScannerCaptureIntraDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
		}
		// initNextExp and the clearing of the dirty flag happen only when a next slot exists.
		if(selectNextExp())	{
		    initNextExp();
			m_IsDirty = false;
		}
		m_CapturedImages.add(m_SavedImage);
	}
	
	/**
	 * Sends the panel tooth mask and orientation to the server when they differ from the image's
	 * stored info or when attribute 10 is positive. The server's returned image is merged back
	 * into the saved image.
	 */
	private void updateSavedImage()	{
		if(m_SavedImage == null || m_SavedImage.getImage() == null)
			return;
		try	{
			m_ToothMask     = m_ToothRangePanel.getToothMask();
			int nOrientationDegs = m_OrientationPanel.getOrientation();
			CImage cImage = m_SavedImage.getCImage();
			ImageInfo imgInfo = cImage.getImageInfo();
			int nOrientationDegs_ = imgInfo.getRotationAngle();
			int nToothMask_ = imgInfo.getToothMask();
			int nPlanImageID = cImage.getIntAttrib(10);
			// For example, stored 90 degrees and panel 180 degrees causes an update even when the
			// tooth masks match.
			if(nToothMask_ != m_ToothMask || nOrientationDegs != nOrientationDegs_ || nPlanImageID > 0) {
				imgInfo.setToothMask(m_ToothMask);
				imgInfo.setRotationAngle(nOrientationDegs);
				
				CImage cImageTmp = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
				m_SavedImage.getCImage().updateContents(cImageTmp);
			}
		}
		catch (Throwable ex)	{
			RxLogWriter.writeLogMsg("Failed to update image parameters. Patient ID: " +
									m_CPatient.getPerson().getPersonID() + " " + 
									m_CPatient.getPerson().getExternalID() + " ImageID: " + 
									m_SavedImage.getImageID() + "\n" + ex, true);
		}		
		// The flag is cleared even when the update failed and was only logged.
		m_IsDirty = false;
	}
	
	/**
	 * On Windows the native call uses m_ProScannerHwnd, which is still empty if no PROCESS: line
	 * has been read; on Mac a BrowseImages.flag file is written.
	 */
	@Override
	protected void  startNewScan() {
		if (!UITools.isMac()) {
			CLibrary.INSTANCE.browseSDCardImages(m_ProScannerHwnd);
		} else {
			
			File fileIn = new File("/Library/Preferences/Taltalor/ProScanner/BrowseImages.flag");

			try {
		
				FileOutputStream in = new FileOutputStream(fileIn);
				OutputStreamWriter out = new OutputStreamWriter(in);
				Writer out2 = new BufferedWriter(out);

				out2.write("flag!");

				out2.close();
			}				 
			catch (IOException f) {

				f.printStackTrace();
			}	
			
		}
	}
	
	/**
	 * Only clicks are handled; the press, release, enter and exit callbacks are empty.
	 */
	protected class SingleSelectionListener implements MouseListener {
		@Override
		public void mousePressed(MouseEvent a_Event) {}
		@Override
		public void mouseReleased(MouseEvent a_Event) {}
		@Override
		public void mouseClicked(MouseEvent a_Event) {
			m_StudyFrame.changeSingleSelection(a_Event.getX(), a_Event.getY());
		}
		@Override
		public void mouseEntered(MouseEvent a_Event) {}
		@Override
		public void mouseExited(MouseEvent a_Event) {}
	}
	
	/**
	 * Template view whose image panel turns a mouse click into a slot selection through
	 * changeSingleSelection.
	 */
	private class StudyCaptureFrame extends MultiImageFrame {
		
		public StudyCaptureFrame() {
			super(m_FrameOwner, null);
			SingleSelectionListener listener = new SingleSelectionListener();
			m_ImagePanel.addMouseListener(listener);
		}
		/**
		 * Makes the clicked intraoral slot current, if it is not void and, when a plan exists, has
		 * a free plan image. For a slot with an RFID, the user may drop the registration.
		 */
		public void  changeSingleSelection(int a_X, int a_Y) {
			ImageControl selectedCtrl = findControlAt(a_X, a_Y);
			if(selectedCtrl == null)
				return;
			ImageView view = selectedCtrl.getImageView();
			if(view == null)
				return;
			CTemplateImage currentTemplateImage = view.getCTemplateImage();
			if(currentTemplateImage == null || currentTemplateImage.isVoid())
				return;	
			
			if(currentTemplateImage.getImageType() != CImage.TYPE_INTRA)
				return; 
			
			// With a plan, a slot that has no free plan image is ignored and the selection stays
			// as it was.
			if(m_CImagingPlan != null) {
				int iTemplateImageID = currentTemplateImage.getTemplateImageID();
				System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:templateImageID:"+iTemplateImageID);
				PlanImage planImage = m_CImagingPlan.findFreeImage(3, 0, iTemplateImageID);
				if(planImage == null) {
					System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
					return;
		        }	
				m_CurrentPlanImage = planImage;
				System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"+ 
					m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());
		    }
						
			unselectImageControls();
			selectedCtrl.setSelected(true);
			m_CurrentTemplateImage = currentTemplateImage;

			// Check if RFID set in this slot
		    String sRfid = m_CurrentTemplateImage.getRFID();
		    // Removing a registration deletes the map entry with this slot's exposure order and
		    // clears the RFID on the slot and its template list entry.
		    if (sRfid != null) {
		    	if (!sRfid.isEmpty()) {
		    		Integer rfidOrder = m_RFIDMap.get(sRfid);
	    			
		    		int selection = JOptionPane.showConfirmDialog(
	                        null,
	                        "Slot is already registered\nDo you want to remove RFID registration?",
	                        "WARNING",
	                        JOptionPane.YES_NO_OPTION);

					if(selection == JOptionPane.YES_OPTION) {
		    			
	    				String delKey = "";
						Iterator itr = m_RFIDMap.keySet().iterator();
		        		
						while(itr.hasNext()) {
		        			delKey = (String) itr.next();
		        			if (m_RFIDMap.get(delKey).equals(rfidOrder)) {
		        				break;
		        			}
		        		}
		        		
						m_RFIDMap.remove(delKey);
						int exPOrder = m_CurrentTemplateImage.getExposureOrder();
						System.out.println("RFID registration removed for slot: " + exPOrder);
						LinkedList<CTemplateImage> tiList = m_CTemplate.getCTemplateImages();
						Iterator<CTemplateImage> iTIterator = tiList.iterator();
						
						// Remove registration
						while(iTIterator.hasNext()) {
							CTemplateImage tmpTI = iTIterator.next();	
							if (tmpTI.getExposureOrder() == exPOrder) {								
								tmpTI.setRFID("");						
								break;
							}	
						}
						// Remove from current
						m_CurrentTemplateImage.setRFID("");
					} 	
		    	}
		    }
		    
		    m_SelectedImageCtrl = selectedCtrl;
			// Capture is initialized again only when not already waiting for the scanner to be
			// ready or for an exposure.
			if(!m_bWaitReady && !m_bWaitExp)
				initNextExp();
			m_ImagePanel.repaint();
		}
	}
}
