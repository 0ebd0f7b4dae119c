package vallanix.patient;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ProgressCellRenderer;
import belsatec.cloud.TableModelCloudCase;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudAttachmentDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.RxTableModelCloud;

import vallanix.cloud.CloudLoginDlg;
import vallanix.tools.CadCamImporter;

import ralradex.cloud.CloudConstants;
import ralradex.res.RxText;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Receives case list events through cloudChangeActionPerformed; the constructor hands the panel to
 * the services facade on a background thread.
 */
public class CloudManagementTabPanel extends RxPanel implements CloudChangeListener {
	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy  m_ImagingProxy;
	private boolean m_bCloudUserLoggedIn;

	/**
	 * Facade shared with the rest of the application; it supplies login state, the receiving case
	 * list, content XML, server-side downloads, MD5 checks and internal status updates used
	 * throughout this panel.
	 */
	CloudServicesProxyFacade m_CloudServices;
	private IImagingServices m_ImagingServices;
	private I3DImagingServices m_ImagingServices3D;
	private ICadCamServices m_CadCamServices;
	private ISmileDesignServices m_SmileDesignServices;

	/**
	 * Preferred size of the detail text areas; it is also handed to CloudCaseHistory together with
	 * m_TableSize.
	 */
	private Dimension m_TextAreaSize = new Dimension(30, 10);
	private Dimension m_TableSize = new Dimension(100, 80);
	private CloudCaseHistory m_CaseHistory;
	private JPanel caseHistoryPanel;
	JPanel               m_TablePanel = null;
	RxTableCloud         m_caseTable = null;
	JTextArea            m_DetailTextArea;
	private boolean				 m_DownloadInProgress = false;
	private JCheckBox			m_AutoDownloadCheckbox;
	private JButton m_DownloadButton;
	private JButton m_OpenButton;
	private final JFrame m_MainFrame;
	private JPanel m_parent;
	/**
	 * Model column holding the case file name; onDownloadImportOpen and
	 * updateInternalStatusForCase read it to identify a row, so it has to follow the column order
	 * of receivingCasesColumnHeaders.
	 */
	int CASE_NAME_INDEX = 7;
	JSplitPane splitPane = null;
	JTabbedPane m_TabbedPane;
	JPanel m_casedataPanel = null;
	JPanel m_casePatientPanel = null;
	JPanel m_caseImagesPanel = null;
	JPanel m_case3dDataPanel = null;
	JPanel m_caseAttachmentsPanel = null;
	JLabel m_patientNameLabel;
	JLabel m_imAmountLabel;
	JLabel m_im3dAmountLabel;
	JLabel m_attachmentsAmountLabel;
	/**
	 * Per-run state of process2DContentImport: attributes whose int value names another image,
	 * collected while images are stored, and the map from each package image id to the id the
	 * image got in the database. Both are recreated at the start of every 2D import and consumed
	 * by fixImageIdReferences at its end.
	 */
	ArrayList<ImageAttrib> imageIdReferences = null;
	HashMap<  Integer, Integer >  oldToNewImageId = null;

	/**
	 * Resolves the proxies and module services once from the application, builds the UI and starts
	 * two kinds of background task: one that registers this panel with the facade's case list
	 * worker and, each time the panel is shown, one that checks the cloud login and refreshes the
	 * case lists.
	 */
	public CloudManagementTabPanel(IRxApplication app, IResourceProxy resProxy, IImagingProxy imgProxy, JPanel parent) {
		super(1, null);
		m_App = app;
		m_MainFrame = m_App.getMainFrame();
		m_ResourceProxy = resProxy;
		m_ImagingProxy = imgProxy;

		// Each module service is looked up by interface and cast; the open methods later cast the
		// same objects to IRxModule to switch modules, so each provider has to implement both
		// types or those casts throw.
		m_CloudServices = m_App.getCloudServices();
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices3D = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		m_CadCamServices = (ICadCamServices) m_App.getServiceProvider(ICadCamServices.class);
		m_SmileDesignServices = (ISmileDesignServices) m_App.getServiceProvider(ISmileDesignServices.class);

		m_parent = parent;

		// The history component has to exist before createGUI, which asks it for its panel.
		m_CaseHistory = new CloudCaseHistory(m_TableSize, m_TextAreaSize, m_CloudServices);
		createGUI();

		// Each showing starts a fresh thread so the login dialog and the network calls in
		// initCloudConnections run off the event dispatch thread; forceShowDlg is true on this
		// path.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				new Thread(new Runnable() {
					public void run() {
						initCloudConnections(true);
					}
				}).start();
			}
		});

		// Registration also runs off the event dispatch thread and passes this panel, a
		// CloudChangeListener, to the facade.
		new Thread(new Runnable() {
			public void run() {
				m_CloudServices.addCaselistWorker(CloudManagementTabPanel.this);
			}
		}).start();
	}

	/**
	 * Stacks the active case panel, a vertical filler and the titled case history panel in one
	 * column and adds them to this panel.
	 */
	private void createGUI() {
		JPanel comp = PanelFactory.createEmptyPanel(1);

		comp.add(createCasePanel());
		comp.add(PanelFactory.createFillerY());

		caseHistoryPanel = m_CaseHistory.getCaseHistoryBasePanel(null);
		caseHistoryPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_CASE_HISTORY));
		comp.add(caseHistoryPanel);

		add(comp);
		validate();
	}

	private void createGUI_new() {
		JPanel comp = PanelFactory.createEmptyPanel(1);

		caseHistoryPanel = m_CaseHistory.getCaseHistoryBasePanel(null);
		caseHistoryPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_CASE_HISTORY));

		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.addTab("Active Cases", createCasePanel());
		m_TabbedPane.addTab("Sent Cases", caseHistoryPanel);

		comp.add(m_TabbedPane);

		JPanel lowerPanel = createCaseInfoPanel();
		lowerPanel.setBorder(BorderFactory.createTitledBorder("Case Content"));
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, comp, lowerPanel);

		add(splitPane);
		validate();
	}

	private JPanel createCaseInfoPanel() {
		JPanel comp = PanelFactory.createEmptyPanel(1);
		comp.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JButton button = new JButton("Button 1");
		m_casedataPanel = PanelFactory.createEmptyPanel(1);
		m_casedataPanel.setBorder(BorderFactory.createTitledBorder("Case info"));

		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 140;

		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		comp.add(m_casedataPanel, gbc);
		JPanel v1Panel = PanelFactory.createEmptyPanel(1);

		JScrollPane tp = new JScrollPane();
		m_DetailTextArea = new JTextArea(2, 10);
		m_DetailTextArea.setEditable(false);
		tp.getViewport().add(m_DetailTextArea);
		tp.setPreferredSize(m_TextAreaSize);
		v1Panel.add(tp);
		m_casedataPanel.add(v1Panel);

		m_casePatientPanel = PanelFactory.createEmptyPanel(1);
		m_casePatientPanel.setBorder(BorderFactory.createTitledBorder("Patient info"));

		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 140;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = 0;
		comp.add(m_casePatientPanel, gbc);

		m_patientNameLabel = new JLabel();
		m_casePatientPanel.add(m_patientNameLabel);

		m_caseImagesPanel = PanelFactory.createEmptyPanel(1);
		m_caseImagesPanel.setBorder(BorderFactory.createTitledBorder("Images"));

		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 140;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 2;
		comp.add(m_caseImagesPanel, gbc);

		m_imAmountLabel = new JLabel();
		m_caseImagesPanel.add(m_imAmountLabel);

		m_case3dDataPanel = PanelFactory.createEmptyPanel(1);
		m_case3dDataPanel.setBorder(BorderFactory.createTitledBorder("3D Data"));

		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 140;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 3;
		comp.add(m_case3dDataPanel, gbc);

		m_im3dAmountLabel= new JLabel();
		m_case3dDataPanel.add(m_im3dAmountLabel);

		m_caseAttachmentsPanel = PanelFactory.createEmptyPanel(1);
		m_caseAttachmentsPanel.setBorder(BorderFactory.createTitledBorder("Attachments"));

		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 140;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 5;
		comp.add(m_caseAttachmentsPanel, gbc);

		m_attachmentsAmountLabel = new JLabel();
		m_caseAttachmentsPanel.add(m_attachmentsAmountLabel);

		button = new JButton("action");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.PAGE_END ;
		gbc.insets = new Insets(10,0,0,0);
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.gridy = 6;
		comp.add(button, gbc);

		return comp;
	}

	/**
	 * Returns whether a usable cloud connection exists for the current user. When the facade does
	 * not report the user's cloud name as authenticated, the login dialog is shown and a
	 * connection is made; otherwise the same dialog only checks the stored cloud keys. Either way
	 * the dialog is hidden afterwards, and only on success are the receiving and sent case lists
	 * refreshed.
	 */
	public  boolean initCloudConnections(boolean forceShowDlg) {

		System.out.println("initCloudConnections");

		CUser cUser = m_App.getCurrentUser();
		int loginCounter = 1;

		boolean cloudConnectionOk = false;

		if (!m_CloudServices.isAuthenticated(cUser.getCPerson().getCloudUserName())) {
			CloudLoginDlg cLogin = new CloudLoginDlg(m_App, cUser, ResBase.L_CLOUD_LOGIN, true);
			cLogin.showLoginDlg(forceShowDlg);
			cLogin.connectCloud();
			cloudConnectionOk = cLogin.isConnectionOk();
			cLogin.setVisible(false);
		} else {
			CloudLoginDlg cLogin = new CloudLoginDlg(m_App, cUser, ResBase.L_CLOUD_LOGIN, true);
			cLogin.showLoginDlg(forceShowDlg);
			cloudConnectionOk = cLogin.checkCloudKeys();
			cLogin.setVisible(false);
		}

		if (cloudConnectionOk) {
			m_CloudServices.updateReceivingCases();
			m_CloudServices.updateSentCases();
		}
		return cloudConnectionOk;
	}

	/**
	 * Runs the full import for a case package chosen from the file system and returns the
	 * populated case, or null when the file is missing, the password prompt is cancelled or left
	 * blank, or the import fails. processAndImportCloudContent works from the case file name
	 * alone, so the package is first copied into the download folder under that name. With
	 * showFinishDlg false the result is opened right away instead of showing the finish message.
	 */
	public  CCloudCase importCloudCaseZip(File zipFile, CPatient patFromTree,
			boolean showFinishDlg) {

		if (zipFile != null && zipFile.isFile()) {
			boolean bImportOk = false;
			String  filename = zipFile.getName();

			CCloudCase ccc = new CCloudCase(null, true, CloudServicesProxyFacade.STATUS_LABELS_MAP);
			ccc.setFileName(filename);
			// The case id is the file name minus its last four characters, which fits a
			// three-letter extension such as .zip: "a1b2c3.zip" gives "a1b2c3". The same id later
			// names the folder under the download folder that is removed after a successful
			// import.
			String caseId = filename.substring(0, filename.length() - 4);
			System.out.println("importing case with id: " + caseId);
			ccc.setCaseId(caseId);
			if (patFromTree != null) {
				ccc.setCPatient(patFromTree);
			}
			ccc.setEncMethod(3);

			// Only password-protected packages prompt; the trimmed entry becomes the case's
			// transient password, which the extraction step receives. Cancel (null) and an
			// all-blank entry both return null before anything is copied.
			if (CloudTools.isZipFilePwProtected(zipFile.getAbsolutePath(), null)) {
				String transferKey = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_CLOUD_PW,
						ResBase.L_TALTALOR_ONLINE,JOptionPane.INFORMATION_MESSAGE);
				if (transferKey == null) {
					System.out.println("No pw given, abort import...");
					return null;
				} else {
					transferKey = transferKey.trim();
					if (transferKey.isEmpty()) {
						return null;
					} else {
						ccc.setTrasientCasePwd(transferKey);
					}
				}
			}

			String targetFolderStr = CloudTools.getDownloadFolder();

			File localTargetfile = new File(targetFolderStr + filename);

			// The wait cursor is restored in finally, so an exception during copy or import still
			// resets it; the exception itself is only printed and leaves bImportOk false.
			try {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				FileTools.copyFile(zipFile, localTargetfile);
				bImportOk = processAndImportCloudContent(ccc, false);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			} finally {
				this.setCursor(Cursor.getDefaultCursor());
			}

			// The copied package and the case folder are removed only on success; a failure shows
			// the generic file import error and returns null.
			if (!bImportOk) {
				System.out.println("Cloud case import failed...");
				JOptionPane.showMessageDialog(null,  
						"<HTML>" + ResBase.MSG_CASE_IMPORT_FROM_FILE_FAILED + "<BR />" + ResBase.MSG_CHECK_THAT_FULL_DATA_IN_FILE + "</HTML>");
				return null;
			} else {
				if (!localTargetfile.delete()) {
					System.out.println("Failed to delete imported zip: " + localTargetfile.getAbsolutePath());
				}

				File unZipDir = new File(targetFolderStr + caseId);
				if (!FileTools.deleteAllFiles(unZipDir)) {
					System.out.println("Failed to remove case unzip location: " + unZipDir.getAbsolutePath());
				}

				System.out.println("Cloud case import from external case zip file FINISHED");

				if (showFinishDlg) {
					JOptionPane.showMessageDialog(m_MainFrame, "Case import from external location finished.");
				} else {
					// Without the finish dialog the case opens directly: a case with 3D data goes
					// to the 3D opener, otherwise a case with 2D data goes to the 2D opener, and a
					// case with neither is returned unopened.
					if (ccc.has3dData()) {
						openCloudCase3dContent(ccc, true);
					} else if (ccc.has2dData()){
						openCloudCase2dContent(ccc, true);
					}
				}
			}
			return ccc;
		} else {
			System.out.println("ERROR: No file was found to import: " 
					+ ((zipFile != null) ?  zipFile.getPath() : "null"));
			return null;
		}
	}  

	public boolean importUnzippedCloudCase(List<File> unzippedFiles,
			CPatient p) {

		return false;
	}

	/**
	 * Extracts the downloaded package, makes sure the case has parsed 2D or 3D content and a
	 * patient, and runs the 2D and 3D imports. Returns true when at least one part that had
	 * content imported something; every other outcome, including an exception during import,
	 * yields false. fromCloud says whether missing content may be fetched from the cloud service
	 * rather than only from the extracted files.
	 */
	public boolean processAndImportCloudContent(CCloudCase ccc, boolean fromCloud) {

		boolean haveContentForImport = false;
		boolean caseZipOk = CloudTools.extractZipFile(ccc.getFileName(), 
				ccc.getTrasientCasePwd(), ccc.getCaseParams(), 
				ccc.getCaseId());
		// A failed extraction shows an error but does not end the method by itself: if content was
		// already parsed from the encrypted XML, the import goes on from that content; only when
		// content has to be reloaded does it stop and return false.
		if (!caseZipOk) {
			RxLogWriter.writeLogMsg("WARN Cloud package extraction failed.");
			JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_EXTRACTIO_FAILED_CHECK_PW,
					ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
		}

		CloudContent contentParsed = ccc.getContent();
		CloudContent3D content3DParsed = ccc.getContent3D();

		// && binds tighter than ||, so content is reloaded when both parts are missing or when the
		// case reports that parsing did not finish, even if one part exists.
		if (contentParsed == null && content3DParsed == null || ccc.isContentParsingDone() == false) {
			String xmlFileName = CloudTools.getXMLPathName(ccc.getFileName(), true, ccc.getCaseId());
			File xmlFile = new File(xmlFileName);

			if (caseZipOk) {
				// Reload sources are tried in a fixed order: the content XML at the path
				// CloudTools derives for this package, then the cloud service when fromCloud is
				// set, and otherwise the .xml files found under the case's extract folder until
				// one of them yields 2D or 3D content.
				if (xmlFile != null && xmlFile.isFile()) {
					RxLogWriter.writeLogMsg("Case content was missing, reloading from case zip...");
					byte[] xmlAsBytes = null;
					try {
						xmlAsBytes = FileTools.readAsBytes(xmlFile);
					} catch (IOException e) {
						e.printStackTrace(System.out);
					}
					ccc.populateContentDataFromXml(xmlAsBytes);
				} else if (fromCloud) {
					RxLogWriter.writeLogMsg("Case content was missing, reloading from cloud...");
					ccc.setEncryptedContentXML(m_CloudServices.getContentXMLAsStream(ccc.getFileName()));
				} else {
					RxLogWriter.writeLogMsg("Case content was missing, trying to find content xml from unzip folder...");
					String caseUnzipFolderStr = CloudTools.getExtractFolder(ccc.getCaseId());
					File caseUnzipDir = new File(caseUnzipFolderStr);
					List<File> xmlFiles = FileTools.findFilesFromFolder(caseUnzipDir, ".xml", true);

					// The check at the top of each pass stops the scan as soon as an earlier file
					// produced content, so later XML files never overwrite it.
					for (File xmlf : xmlFiles) {
						if (ccc.getContent() != null || ccc.getContent3D() != null) {
							break;
						}
						System.out.println("trying to read case content from " + xmlf.getAbsolutePath());
						byte[] xmlAsBytes = null;
						try {
							xmlAsBytes = FileTools.readAsBytes(xmlf);
						} catch (IOException e) {
							e.printStackTrace(System.out);
						}
						ccc.populateContentDataFromXml(xmlAsBytes);
					}
				}

				contentParsed = ccc.getContent();
				content3DParsed = ccc.getContent3D();

				// A freshly reloaded case may still lack a patient; it is looked up with the
				// selection dialog allowed and then taken from, or created by, processPatient. If
				// that yields no patient the check below ends the import.
				if (ccc.getPatient() == null) {
					fetchPatientFromCaseXml(false, ccc.getFileName(), ccc);
					selectOrCreateActivePatient(ccc, fromCloud);
				}
			} else {
				RxLogWriter.writeLogMsg("Cloud case zip extraction failed... cannot continue import process.");
				return false;
			}
		}

		// Content without a patient cannot be imported, since both imports store images under the
		// case's patient.
		if (contentParsed != null || content3DParsed != null ) { 
			if (ccc.getPatient() == null) {
				RxLogWriter.writeLogMsg("No patient to import. Import process aborting...");
				haveContentForImport = false;
			} else {
				haveContentForImport = true;
			}
		} else {
			RxLogWriter.writeLogMsg("No importable 2D or 3D content found. Import process aborting...");
		}

		if (haveContentForImport) {
			try {
				boolean is2Ddone = false;
				boolean is3Ddone = false;

				RxLogWriter.writeLogMsg("Cloud: Processing import for case of type " + ccc.getFileType());

				if (contentParsed != null) {
					is2Ddone = process2DContentImport(ccc);
				} else {
					RxLogWriter.writeLogMsg("Cloud: 2D content of the 3D case xml file was empty.");
				}

				if (content3DParsed != null) {
					is3Ddone = process3DContentImport(ccc);
				} else {
					RxLogWriter.writeLogMsg("Cloud: 3D content of the 3D case xml file was empty.");
				}

				// A part counts only if it had content and reported success, so a case whose 2D
				// import stored nothing still succeeds when its 3D import did.
				if (contentParsed != null && is2Ddone
						|| content3DParsed != null &&  is3Ddone) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Cloud: process import error: " + e.getMessage());
			}
		}
		return false;
	}

	@SuppressWarnings({ "unchecked"})
	private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String sValue) {
		LinkedList<ImageAttrib> attribsOfType = null;
		try {
			ImageAttrib ia = new ImageAttrib();
			ia.setStatus(1);
			ia.setAttribType(attribType);
			if (imageId > 0 ){
				ia.setImageID(imageId);
			}
			if (sValue != null) {
				ia.setStringValue(sValue);
			}
			attribsOfType = m_ImagingProxy.selectImageAttrib(ia);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud imageAttrib select failed: " + e.getMessage());
		}
		return attribsOfType;
	}

	@SuppressWarnings({ "unchecked" })
	private LinkedList<ImageInfo>  getImageInfos(int patId, int imageId) {
		LinkedList<ImageInfo> ll = null;
		try {
			ImageInfo ii = new ImageInfo();
			ii.setStatus(1);
			if (patId > 0) {
				ii.setPatientID(patId);
			}
			if (imageId > 0) {
				ii.setImageID(imageId);
			}
			ll = m_ImagingProxy.selectImageInfo(ii);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud imageInfo select failed: " + e.getMessage());
		}
		return ll;
	}

	@SuppressWarnings("unchecked")
	private Person findPatient(
			String firstName,
			String lastName,
			int dateOfBirth,
			String externalId,
			boolean forceSilent,
			String caseFileName,
			String caseId) throws Exception {

		Person pattern = new Person();
		pattern.setFirstName(firstName);
		pattern.setLastName(lastName);

		LinkedList pList = m_ResourceProxy.selectPerson(pattern);

		int pCount = pList.size();
		if (pCount == 0) {
			return null;
		}

		boolean selectionNeeded = false;
		// Without an incoming date of birth or external id no candidate can be confirmed
		// automatically, so the choice goes to the dialog or, when silent, to the cloud id
		// fallback.
		if (dateOfBirth == 0 || externalId == null) {
			selectionNeeded = true;
		} else {

			Person matchPerson =  null;
			boolean duplicatesFound = false;

			String hashedPwSubStr = m_CloudServices.getKonakartId();               
			String hashedSenderPwSubStr = m_CloudServices.getSendersKonakartId(caseFileName);               

			for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
				Person p = (Person) iterator.next();

				String matchExternalId = p.getExternalID();
				int matchDob = p.getDateOfBirth();

				// A candidate with no stored id or birth date, or a same-birthday candidate whose
				// id differs, requires a manual choice; candidates with a different birth date are
				// skipped and do not by themselves open the dialog.
				if (matchExternalId == null || matchDob == 0) {
					selectionNeeded = true;
				} else {
					if (matchDob == dateOfBirth) {
						if (externalId.equalsIgnoreCase(matchExternalId)) {
							return p;
						} else {
							// the sender may have prefixed the id with its shop account id
							if (hashedPwSubStr != null && externalId.equalsIgnoreCase("pmc" + hashedPwSubStr + "_" + matchExternalId)) {
								return p;
							} else if (hashedSenderPwSubStr != null && externalId.equalsIgnoreCase("pmc" + hashedSenderPwSubStr + "_" + matchExternalId)) {
								return p;
							} else {
								selectionNeeded = true;
							}
						}
					}
				}
			}
		}

		// The dialog lists every name match, not only the unresolved ones, and only OK with a
		// selected row returns a patient. When no selection is needed or the caller asked for
		// silence, the person is instead sought among the name matches by the images already
		// tagged with the case's cloud id.
		if (selectionNeeded && !forceSilent) {
			PatientSelectionDlg dlg = new PatientSelectionDlg(
					m_MainFrame,
					m_App.getResourceProxy(),
					true);
			dlg.setTableData(pList);
			dlg.setVisible(true);
			int returnVal = dlg.getReturnValue();
			if (returnVal == JOptionPane.OK_OPTION) {
				CPatient selected = dlg.getSelectedPatient();
				if (selected != null) {
					return selected.getPerson();
				} else {
					return null;
				}
			} else {
				return null;
			}

		} else {

			if (caseId != null) {
				return findPatientByImageCloudCaseId(caseId, pList, true);
			} else {
				RxLogWriter.writeLogMsg("Cloud error: Patient not found on re-open");
				return null;
			}

		}
	}

	/**
	 * Returns the first person in patientListToMatch owning an image whose cloud id attribute
	 * equals caseId, or null. For each person it asks for image infos restricted to that person
	 * and to each tagged image id, so the cost is persons times tagged images remote calls; the
	 * labelled break ends both loops at the first hit. If the given list has no owner and
	 * askFromAllPatients is set, the search repeats once over every person, passing false so the
	 * recursion stops there.
	 */
	private Person findPatientByImageCloudCaseId(String caseId,
			LinkedList<Person> patientListToMatch, boolean askFromAllPatients) {

		Person caseRelatedPerson = null;
		try {
			ImageAttrib ia = new ImageAttrib();
			ia.setStatus(0);
			ia.setAttribType(CImage.AT_CLOUD_ID);
			ia.setStringValue(caseId);

			LinkedList imgAttribs = m_ImagingProxy.selectImageAttrib(ia);
			personLoop:
			for (Person person : patientListToMatch) {

				Iterator iterator = imgAttribs.iterator();
				while (iterator.hasNext()) {
					ImageAttrib imageAttrib = (ImageAttrib) iterator.next();
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setPatientID(person.getPersonID());
					imageInfo.setImageID(imageAttrib.getImageID());
					LinkedList patientImages = m_ImagingProxy.getImageInfos(imageInfo);
					if (patientImages != null && patientImages.size() > 0) {
						caseRelatedPerson = person;
						break personLoop;
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		if (caseRelatedPerson == null && askFromAllPatients) {

			Person pattern = new Person();
			LinkedList allPersons = null;
			try {
				allPersons = m_ResourceProxy.selectPerson(pattern);
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			if (allPersons != null) {
				caseRelatedPerson = findPatientByImageCloudCaseId(caseId, allPersons, false);
			}
		}
		if (caseRelatedPerson == null) {
			System.out.println("Cloud: findPatientByImageCloudCaseId did not find patient");
		} else {
			System.out.println("Cloud: findPatientByImageCloudCaseId found patient: " + caseRelatedPerson.getPersonID());
		}
		return caseRelatedPerson;
	}

	/**
	 * Returns the CPatient the import will use, creating the patient when the case has none. An
	 * existing case patient only gets a person type attribute with int value 1 added when it has
	 * none, and is wrapped as is. Otherwise the patient from the 2D content, or failing that the
	 * 3D content, is inserted after its external id is made unique. If neither content carries a
	 * patient, p stays null and the getExternalID call throws, which selectOrCreateActivePatient
	 * logs.
	 */
	private CPatient processPatient(CCloudCase ccc) throws Exception {

		Person p = ccc.getPatient();
		boolean patientNeeded = false;

		if (p == null) {
			patientNeeded = true;

			CloudContent caseContent = ccc.getContent();
			CloudContent3D caseContent3D = ccc.getContent3D();
			if (caseContent != null) {
				p = caseContent.getPatient();
			}
			if (p == null && caseContent3D != null) {
				p = caseContent3D.getPatient();
			}
		}

		CPatient cp = null;

		if (patientNeeded) {
			// Settings 905 (default 1) and 52 (default 0) come from RxSettings. When 905 is below
			// 1, an id starting with "pmc" is cut after its first underscore, so "pmck1_1234"
			// becomes "1234"; an id with no underscore stays unchanged.
			int pIdSync = RxSettings.getGN(905, 1);
			String extId = p.getExternalID();
			if (pIdSync < 1 
					&& extId != null
					&& !extId.isEmpty() 
					&& extId.startsWith("pmc")) {

				int firstOccurOfUnderscore = extId.indexOf("_");
				if (firstOccurOfUnderscore > 0) {
					extId = extId.substring(firstOccurOfUnderscore+1, extId.length());
					p.setExternalID(extId);
				}
			}

			boolean pIdOk = false;
			boolean userNotified = false;
			Person check = new Person();
			int cloudExternalIdTagetField = RxSettings.getGN(52, 0);

			// Loops until the id is non-null and no stored person has it. Each failed round
			// prompts for a new id, with a title worded by whether setting 52 is 0; cancel returns
			// null, and a blank entry becomes null so the next round prompts again instead of
			// querying.
			do {
				if (extId != null) {
					check.setExternalID(extId);
					LinkedList existingsWithExtId = m_ResourceProxy.selectPerson(check);
					if (existingsWithExtId.size() == 0) {
						pIdOk = true;
						p.setExternalID(extId);
					}
				}

				if (pIdOk == false) {
					String dlgMsg;
					if (extId == null) {
						if (cloudExternalIdTagetField == 0) {
							dlgMsg = "Patient id is missing";
						} else {
							dlgMsg = "External id is missing";
						}
					} else {
						if (cloudExternalIdTagetField == 0) {
							dlgMsg = "Patient with identical patient id " + extId + " already exists";
						} else {
							dlgMsg = "Patient with identical external id " + extId + " already exists";
						}
					}

					extId = JOptionPane.showInputDialog(null, "Enter unique id for patient to be added:",
							dlgMsg, JOptionPane.INFORMATION_MESSAGE);
					if (extId == null) {
						return null;
					} else {
						if (extId.trim().isEmpty()) {
							extId = null;
						}
					}
				}
			} while (!pIdOk);

			// The inserted patient, not the incoming one, is put on the case so later steps use
			// the database person id.
			CPatient newCPatient = new CPatient(p, null);
			cp = m_ResourceProxy.insertCPatient(newCPatient);
			ccc.setPatient(cp.getPerson());

		} else {
			RxLogWriter.writeLogMsg("Cloud: Patient already exists");

			// Only the existence of the person type attribute is checked; a stored attribute keeps
			// its value.
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(p.getPersonID());
			pa.setAttribType(CPerson.AT_PERSON_TYPE);

			LinkedList paListForCheck = m_ResourceProxy.selectPersonAttrib(pa);
			if (paListForCheck.size() == 0) {
				pa.setIntValue(1);
				pa.setStatus(1);
				m_ResourceProxy.insertPersonAttrib(pa);
			}
			cp = new CPatient(p, null);
			if (ccc.getPatient() == null) {
				ccc.setPatient(p);
			}
		}
		return cp;
	}

	/**
	 * Returns the first non-empty instance UID string in the list, skipping null entries and empty
	 * values, or null when none is present; the list itself has to be non-null.
	 */
	private String findImageInstanceUID(LinkedList<ImageAttrib> imgAttribs) {
		for (ListIterator<ImageAttrib> iter = imgAttribs.listIterator(); iter.hasNext();) {
			ImageAttrib ia = iter.next();
			if (ia != null) {
				if (ia.getAttribType() == CImage.AT_IMAGE_INSTANCE_UID) {
					String uid = ia.getStringValue();
					if (uid != null && !uid.isEmpty()) {
						return uid;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Deletes every attribute of the type in place through ListIterator.remove, which keeps the
	 * iteration valid while the list shrinks; callers see the change in their own list.
	 */
	private void removeAttribute(LinkedList<ImageAttrib> imgAttribs, int attribType) {
		for (ListIterator<ImageAttrib> iter = imgAttribs.listIterator(); iter.hasNext();) {
			ImageAttrib ia = iter.next();
			if (ia != null) {
				if (ia.getAttribType() == attribType) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Builds a new list of ImageAttrib(ia) instances, dropping null entries, in which the
	 * attachment original name keeps only its last path segment. It splits on '/' first and then
	 * on a backslash, so mixed paths work: "a/b\c.pdf" becomes "b\c.pdf" and then "c.pdf".
	 * String.split drops trailing empty parts, so "dir/" yields "dir".
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(LinkedList<ImageAttrib> imgAttribs) {

		LinkedList<ImageAttrib> processedAttribList = new LinkedList<ImageAttrib>();

		String localPath = null;
		for (ListIterator<ImageAttrib> iter = imgAttribs.listIterator(); iter.hasNext();) {
			ImageAttrib ia = iter.next();
			if (ia != null) {
				ImageAttrib processedAttrib = new ImageAttrib(ia);
				if (processedAttrib.getAttribType() == CImage.AT_ATTACHMENT_ORIG_NAME) {
					localPath = processedAttrib.getStringValue();

					String filename = localPath;
					if (filename.contains("/")) {
						String[] splitPath = filename.split("/");
						filename = splitPath[splitPath.length -1];
					}
					if (filename.contains("\\")) {
						String[] splitPath = filename.split("\\\\");
						filename = splitPath[splitPath.length -1];
					}
					processedAttrib.setStringValue(filename);

					processedAttribList.add(processedAttrib);
				} else {
					processedAttribList.add(processedAttrib);
				}
			}
		}
		return processedAttribList;
	}

	/**
	 * Reads the extracted image file and wraps it with the incoming info; returns null when the
	 * file is missing or cannot be read. Non-binary images are decoded on the client first and,
	 * when that reports false, by the server from the raw bytes and image format; a decode failure
	 * is only printed and the undecoded wrapper is still returned.
	 */
	private CDecodedImage load2DImageFromFile(String targetFilePathAndName, ImageInfo imgInfo) {

		byte[] imgBytes = null;
		File targetImgFile = new File(targetFilePathAndName);

		try {
			if (targetImgFile.exists()) {
				imgBytes  = FileTools.readAsBytes(targetImgFile);
			}
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}

		if (imgBytes != null) {
			CDecodedImage cdi = new CDecodedImage(imgInfo, imgBytes);
			boolean cacheImg = false;

			// binary attachments (type 9) are not decoded
			if (imgInfo.getImageType() != CImage.TYPE_BINARY) {
				try {
					if (cdi.decode(cacheImg)) {
						System.out.println("Decoded by client()");
					} else {
						System.out.println("Decoding by server");
						try {
							cdi.setImage(m_ImagingProxy.readAsTransferImage(imgBytes, imgInfo.getImageFormat()).getAsBufferedImage());
							System.out.println("Decoded by server");
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return cdi;

		} else {
			return null;
		}
	}

	/**
	 * Loads a stored image of the patient by id: the first matching info is fetched as a full
	 * CImage and decoded. Returns null for a non-positive id, no match or a proxy failure; a
	 * decode failure is printed and the undecoded image returned.
	 */
	private CDecodedImage load2DImageFromDB(CPatient patient, int imageId) {

		if (imageId > 0) {
			ImageInfo imgInfoToSearch = new ImageInfo();
			imgInfoToSearch.setImageID(imageId);
			imgInfoToSearch.setPatientID(patient.getPersonID());

			LinkedList imgInfoList = null;
			CImage    dbCspImage = null;
			try {
				imgInfoList = m_ImagingProxy.getImageInfos(imgInfoToSearch);
				if (imgInfoList != null && imgInfoList.size() > 0) {
					dbCspImage = m_ImagingProxy.getCImage((ImageInfo) imgInfoList.getFirst(), true, false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dbCspImage != null) {
				CDecodedImage cdiOfExistingInDB = new CDecodedImage(dbCspImage);
				try {
					cdiOfExistingInDB.decode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cdiOfExistingInDB;
			}
		}
		return null;
	}

	/**
	 * Reads a DICOM file into a decoded image and returns null when the path is not a file. For
	 * raw multi-frame data the preview is frame (frames + 1) / 2 with integer division: 5 frames
	 * give 3, 4 give 2. Without raw data and without an image array, the file bytes become the
	 * array. The file is deleted after loading, so a second call for the same path returns null.
	 */
	private CDecodedImage load3DImageFromFile(String targetFilePathAndName) throws Exception {

		CDecodedImage cdi = null;

		File targetDcmFile = new File(targetFilePathAndName);
		if (targetDcmFile != null && targetDcmFile.isFile()) {

			DcmImage dcm = new DcmImage();
			dcm.loadFile(targetDcmFile);
			cdi = dcm.getCDImage();
			RawImage rawImg = cdi.getCImage().getRawImage();
			if (rawImg != null) {
				BufferedImage middleSlice = rawImg.getFrameAsBufferedImage((rawImg.getNumFrames()+1)/2, 16);
				cdi.setImage(middleSlice);
			} else if (cdi.getCImage().getArrImage() == null) {
				byte[] imgByteArr = FileTools.readAsBytes(targetDcmFile);
				cdi.getCImage().setImageArr(imgByteArr);
			}
			targetDcmFile.delete();
		}
		return cdi;
	}

	/**
	 * Same lookup as load2DImageFromDB, used for the volume: the first matching info of the
	 * patient is fetched in full and decoded, or null is returned.
	 */
	private CDecodedImage load3DImageFromDB(int p3dId, CPatient pPatient) throws Exception {
		CDecodedImage cdi = null;
		DcmImage dcmImage = new DcmImage();

		if (p3dId > 0) {
			ImageInfo imgInfoToSearch = new ImageInfo();
			imgInfoToSearch.setImageID(p3dId);
			imgInfoToSearch.setPatientID(pPatient.getPersonID());

			LinkedList imgInfoList = null;
			CImage    dbCspImage = null;
			try {
				imgInfoList = m_ImagingProxy.getImageInfos(imgInfoToSearch);
				if (imgInfoList != null && imgInfoList.size() > 0) {
					dbCspImage = m_ImagingProxy.getCImage((ImageInfo) imgInfoList.getFirst(), true, false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dbCspImage != null) {
				CDecodedImage cdiOfExistingInDB = new CDecodedImage(dbCspImage);
				try {
					cdiOfExistingInDB.decode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cdiOfExistingInDB;
			}
		}
		return null;
	}

	/**
	 * Decides whether an incoming image is already stored for this case's patient and returns that
	 * image id, or cIm's current id (0 for incoming images, whose id the callers clear) when none
	 * matches. Candidates are active images tagged with the same instance UID and owned by the
	 * patient; each is compared by the MD5 the server reports for its stored file path against the
	 * MD5 of the extracted file. On a match the id and image format of the stored image are copied
	 * into cIm.
	 */
	private int findExistingImageForUID(CCloudCase ccc, String targetUID, ImageInfo cIm,
			String targetFilePathAndName, LinkedList<ImageAttrib> imgAttribsToSave) {

		System.out.println("Comparing image UID and md5 to existing images in DB... file:" + targetFilePathAndName);
		LinkedList<ImageAttrib> imageAttribs = getImageAttribsOfType(CImage.AT_IMAGE_INSTANCE_UID, 0, targetUID);

		String md5HashOfFile = null;
		int foundImgId = 0;

		boolean uidFound = false;
		File targetFile = new File(targetFilePathAndName);

		foundUID_Loop:
			for (ImageAttrib imageAttrib : imageAttribs) {
				int imgId = imageAttrib.getImageID();

				if (imgId > 0) {
					LinkedList<ImageInfo> imageInfoList = getImageInfos(ccc.getPatientId(),  imgId);

					if (imageInfoList != null && imageInfoList.size() > 0) {
						uidFound = true;
						for (ImageInfo imageInfo : imageInfoList) {

							try {
								LinkedList<ImageAttrib> md5AttribList = getImageAttribsOfType(CImage.AT_IMAGE_PATH, imageInfo.getImageID(), null);
								String fileNamePossiblyUnknown = null; 
								if (md5AttribList != null && !md5AttribList.isEmpty()) {
									fileNamePossiblyUnknown = md5AttribList.getFirst().getStringValue();
								}

								String md5OfExisting = m_ImagingProxy.getFileMD5OnServer(fileNamePossiblyUnknown);

								// The local MD5 is computed once, for the first candidate that
								// reaches this point, and reused for the rest.
								if (md5HashOfFile == null || md5HashOfFile.isEmpty()) {
									md5HashOfFile = FileTools.getMD5Checksum(targetFile);
								}

								// A missing server hash or local hash never counts as a match, so
								// the image is then treated as new.
								if (md5OfExisting != null && md5HashOfFile != null ) {
									if (md5OfExisting.equalsIgnoreCase(md5HashOfFile)) {
										cIm.setImageID(imgId);
										cIm.setImageFormat(imageInfo.getImageFormat());
										foundImgId = imgId;
										break foundUID_Loop;
									}
								}
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
						}
					}
				}
			} 

		// the UID belongs to another image with different content, so the incoming UID is dropped
		if (uidFound && foundImgId == 0) {
			removeAttribute(imgAttribsToSave, 3);
		}
		// Callers treat a result above 0 as a stored image and 0 as new.
		return cIm.getImageID();
	}

	/**
	 * Points every incoming attribute at targetImageID and, when that image exists, gives it the
	 * attribute id of the first stored active attribute of the same type, so the stored value is
	 * addressed rather than a second one of that type. With target 0 nothing is selected and only
	 * the image id is reset; several incoming attributes of one type all receive the same stored
	 * id.
	 */
	private void updateAttribIdOfIncomingImageAttribs(int targetImageID,
			LinkedList<ImageAttrib> imageAttribsToConcern) throws Exception{

		if (imageAttribsToConcern != null) {

			LinkedList imgAttribListOfExisting = new LinkedList();
			if (targetImageID > 0){
				ImageAttrib attribToSelect = new ImageAttrib();
				attribToSelect.setImageID(targetImageID);
				attribToSelect.setStatus(1);
				imgAttribListOfExisting = m_ImagingProxy.selectImageAttrib(attribToSelect);
			}

			for (Iterator iterator = imageAttribsToConcern.iterator(); iterator.hasNext();) {
				ImageAttrib importedImgAttrib = (ImageAttrib) iterator.next();
				importedImgAttrib.setImageID(targetImageID);
				int matchingAttribType = importedImgAttrib.getAttribType();
				for (Iterator iterator2 = imgAttribListOfExisting.iterator(); iterator2.hasNext();) {
					ImageAttrib existingAttrib = (ImageAttrib) iterator2.next();

					if (existingAttrib.getAttribType() == matchingAttribType){
						importedImgAttrib.setAttribID(existingAttrib.getAttribID());
						break;
					}
				}	
			}
		}
	}

	/**
	 * Re-targets every incoming parameter to the image id, 0 for an image not yet stored; a null
	 * list is ignored.
	 */
	private void updateImageIdOfIncomingImageParams(int targetImgId, LinkedList<ImageParam> imgParams) {
		if (imgParams != null) {
			for (Iterator iterator = imgParams.iterator(); iterator.hasNext();) {
				ImageParam imgPar = (ImageParam) iterator.next();
				imgPar.setImageID(targetImgId);
			}
		}
	}

	/**
	 * Returns the incoming 3D views that still need storing, each already pointed at imgId. With
	 * existingFound, a view is dropped when a stored active view has the same view type, updated
	 * date and updated time, which together serve as its identity; for a new image every view is
	 * kept.
	 */
	private LinkedList<CView3d> parse3DViews(int imgId, boolean existingFound, LinkedList<CView3d> incomingCviews)
	throws Exception{

		LinkedList<View3d> existingViews = null;
		if (existingFound) {
			View3d attribToSelect = new View3d();
			attribToSelect.setImageID(imgId);
			attribToSelect.setStatus(1); 
			existingViews = m_ImagingProxy.selectView3Ds(attribToSelect);
		}

		LinkedList<CView3d>  viewsForImport = new LinkedList<CView3d>();

		for (CView3d cVi : incomingCviews) {
			cVi.getView3d().setImageID(imgId);

			if (existingViews != null) {
				int viType = cVi.getViewType();
				int updDate = cVi.getView3d().getUpdatedDate();
				int updTime = cVi.getView3d().getUpdatedTime();

				boolean hasMatch = false;
				for (View3d view3d : existingViews) {
					if (view3d.getViewType() == viType 
							&& view3d.getUpdatedDate() == updDate && view3d.getUpdatedTime() == updTime) {
						hasMatch = true;
						break;
					}
				}

				if (!hasMatch) {
					viewsForImport.add(cVi);
				}
			} else {
				viewsForImport.add(cVi);
			}
		}
		return viewsForImport;
	}

	/**
	 * Turns the flat annotation table into the list to store: it first drops annotations already
	 * stored (same type, updated date and time) when existingFound, then nests children under
	 * parents from the same list, then orders each group's children. Annotations whose parent is
	 * not in the list stay at the top level with their parent id unchanged.
	 */
	private LinkedList<CAnnotation> parseAnnotations(int imgId, boolean existingFound, 
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annotationHash)
	throws Exception{

		LinkedList<CAnnotation> newImportList = new LinkedList<CAnnotation>();
		LinkedList<Annotation> existingAnnotations = null; 
		if (existingFound) {
			Annotation attribToSelect = new Annotation();
			attribToSelect.setImageID(imgId);
			attribToSelect.setStatus(1); 
			existingAnnotations = m_ImagingProxy.selectAnnotation(attribToSelect);
		}
		Enumeration<Annotation> keys = annotationHash.keys();

		while (keys.hasMoreElements()) {
			Annotation annotation = keys.nextElement();
			LinkedList<AnnotationVertex> vertices = annotationHash.get(annotation);

			if (existingAnnotations != null) {
				int type = annotation.getAnnotationType();
				int updDate = annotation.getUpdatedDate();
				int updTime = annotation.getUpdatedTime();

				boolean hasMatch = false;
				for (Annotation existing : existingAnnotations) {
					if (existing.getAnnotationType() == type 
							&& existing.getUpdatedDate() == updDate && existing.getUpdatedTime() == updTime) {
						hasMatch = true;
						break;
					}
				}

				if (!hasMatch) {
					CAnnotation cAnnotation = new CAnnotation(annotation, vertices);
					newImportList.add(cAnnotation);
				}
			} else {
				CAnnotation cAnnotation = new CAnnotation(annotation, vertices);
				newImportList.add(cAnnotation);
			}
		}

		// move child annotations under their parents
		Iterator<CAnnotation> iterator2 = newImportList.iterator();
		// Every annotation gets imgId before nesting. A child's own id is reset to 0 when it moves
		// under its parent, while the parent keeps the id later children match against; iterator3
		// finishes before iterator2.remove, so the list is not changed under an active iterator.
		while (iterator2.hasNext()) {
			CAnnotation cAn = iterator2.next();

			int annoId = cAn.getAnnotation().getParentID();
			cAn.getAnnotation().setImageID(imgId);

			if (annoId != 0) {
				Iterator<CAnnotation> iterator3 = newImportList.iterator();

				while (iterator3.hasNext()) {
					CAnnotation cAnCheckForParen = iterator3.next();
					int parentCandidate = cAnCheckForParen.getAnnotationID();

					if (parentCandidate == annoId) {
						cAn.getAnnotation().setAnnotationID(0);
						cAnCheckForParen.addChild(cAn);
						iterator2.remove();
						break;
					}
				}
			}
		}

		LinkedList<CAnnotation> nodesToAdd = new LinkedList<CAnnotation>();

		Iterator<CAnnotation> annoRootsIter = newImportList.iterator();

		while (annoRootsIter.hasNext()) {
			CAnnotation root = annoRootsIter.next();

			LinkedList<CAnnotation> children = root.getChildren();

			if (children != null) {
				// order the children by consecutive view ids
				LinkedList<CAnnotation> childrenOrdered = new LinkedList<CAnnotation>();

				// Each pass walks all children and appends the one whose view id is one above the
				// last added, starting at 0. For view ids 1, 0, 2 the first pass takes 0 and the
				// second takes 1 and 2. The loop stops when all are placed or after size + 1
				// passes; duplicate or missing ids, such as 0, 0 or 0, 2, leave the list short and
				// the group keeps its original order.
				for (int i = 0; childrenOrdered.size() < children.size() && i < children.size() + 1; i++) {
					Iterator<CAnnotation> iterator = children.iterator();
					int orderViewId;
					while (iterator.hasNext()) {
						CAnnotation childAnno = iterator.next();
						orderViewId = childAnno.getAnnotation().getViewID();

						int lastIdAdded = -1;
						if (childrenOrdered != null && childrenOrdered.size() > 0) {
							lastIdAdded = childrenOrdered.getLast().getAnnotation().getViewID();
						}

						if (orderViewId == lastIdAdded + 1)  {
							childrenOrdered.add(childAnno);
						}
					}
				}
				// A complete sequence replaces the root with a new group holding the same
				// annotation and vertices and the ordered children; these groups are appended
				// after the remaining roots, so the top-level order changes.
				if (childrenOrdered.size() == children.size()) {

					CAnnotation clonedGroup = new CAnnotation(root.getAnnotation(), root.getVertices());
					for (Iterator iterator = childrenOrdered.iterator(); iterator.hasNext();) {
						CAnnotation child = (CAnnotation) iterator.next();
						clonedGroup.addChild(child);
					}
					annoRootsIter.remove();

					nodesToAdd.add(clonedGroup);
				}
			}
		}

		newImportList.addAll(nodesToAdd);
		return newImportList;
	}

	/**
	 * Wraps each non-null implant as a CImplant for imgId with its abutment and implant
	 * attributes, looked up in the other maps by the same implant key, and resets the updated
	 * dates of implant and abutment to 0. For surface scans and segmented teeth the source file,
	 * given relative to the extract folder, is made absolute only when it resolves inside that
	 * folder; a name such as "../x.stl" is logged and the source cleared.
	 */
	private LinkedList<CImplant> parseImplants(int imgId,
			HashMap<Implant, Abutment> implantAbutmentMap,
			HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribsMap,
			CCloudCase ccc) {
		LinkedList<CImplant> implants = new LinkedList<CImplant>();

		if (implantAbutmentMap != null && !implantAbutmentMap.isEmpty()) {

			for (Implant impl : implantAbutmentMap.keySet()) {
				if (impl != null) {
					impl.setUpdatedDate(0);
					impl.setImageID(imgId);

					CImplant cImpl = new CImplant(impl);

					Abutment abut = implantAbutmentMap.get(impl);
					if (abut != null) {
						abut.setUpdatedDate(0);
						cImpl.setAbutment(abut);
					}

					if (implantAttribsMap != null && !implantAttribsMap.isEmpty()) {
						LinkedList<ImplantAttrib> implantAttribList = implantAttribsMap.get(impl);

						if (implantAttribList != null) {
							cImpl.setImplantAttribs(implantAttribList);
						}
					}

					if (cImpl.isSurfaceScan() || cImpl.isSegmentedTooth()) {
						String sourceFile = cImpl.getImplant().getSourceFile();

						if (sourceFile != null) {
							String unzipFolder = CloudTools.getExtractFolder(ccc.getCaseId());
							if (isInsideFolder(unzipFolder, new File(unzipFolder + sourceFile))) {
								cImpl.getImplant().setSourceFile(unzipFolder + sourceFile);
							} else {
								RxLogWriter.writeLogMsg("Cloud: Invalid implant source file name in case content: " + sourceFile);
								cImpl.getImplant().setSourceFile(null);
							}
						}
					}
					implants.add(cImpl);
				}
			}
		}
		return implants;
	}

	/**
	 * Adds to decImage the incoming image operations not already stored. With existing set, an
	 * operation is skipped when a stored active one has the same operation code, updated date and
	 * updated time; otherwise a fresh ImageOperation is filled from the POJO's fields and added
	 * with its parameters.
	 */
	private void addImageOperations(int imgId, boolean existing,
			LinkedList<CImageOpPOJO> imageOpCPojos, CDecodedImage decImage) 
	throws Exception{

		LinkedList<ImageOperation> existingImageops = null;

		if (existing) {
			ImageOperation attribToSelect = new ImageOperation();
			attribToSelect.setImageID(imgId);
			attribToSelect.setStatus(1); 
			existingImageops = m_ImagingProxy.selectImageOperation(attribToSelect);
		}

		for (CImageOpPOJO iOpPojo  : imageOpCPojos) {
			boolean hasMatch = false;
			ImageOperation impOp = null;
			if (existingImageops != null) {

				int opCodeCount = iOpPojo.getOperationCode();
				int updDate = iOpPojo.getUpdatedDate();
				int updTime = iOpPojo.getUpdatedTime();

				for (ImageOperation io : existingImageops) {
					if (io.getOperationCode() == opCodeCount 
							&& io.getUpdatedDate() == updDate 
							&& io.getUpdatedTime() == updTime) {
						hasMatch = true;
						break;
					}
				}

				if (!hasMatch) {
					impOp = new ImageOperation();
					impOp.setUpdatedBy(iOpPojo.getUpdatedBy());
					impOp.setOperationCode(opCodeCount);
					impOp.setUpdatedDate(updDate);
					impOp.setUpdatedTime(updTime);
					impOp.setStatus(iOpPojo.getStatus());
					impOp.setAnnotationNumber(iOpPojo.getAnnotationNumber());
				}
			}  else {
				impOp = new ImageOperation();
				impOp.setUpdatedBy(iOpPojo.getUpdatedBy());
				impOp.setOperationCode(iOpPojo.getOperationCode());
				impOp.setUpdatedDate(iOpPojo.getUpdatedDate());
				impOp.setUpdatedTime(iOpPojo.getUpdatedTime());
				impOp.setStatus(iOpPojo.getStatus());
				impOp.setAnnotationNumber(iOpPojo.getAnnotationNumber());
			}

			if (impOp != null) {
				CImageOp cimop = new CImageOp(impOp, iOpPojo.getImageOpParams());
				decImage.addImageOp(cimop, false);
			}
		}
	}

	/**
	 * Asks whether to open the imported case; the sender line is only included when a sender is
	 * known. Only Yes returns true, so closing the dialog counts as No.
	 */
	private boolean askToOpenCase(String patName, String senderStr) {
		String senderInfoStr = "";
		if (senderStr != null && !senderStr.isEmpty()) { 
			senderInfoStr = ResBase.L_SENDER + ": " + senderStr + "\n\r";
		}
		String msg = ResBase.L_CASE + ": " + patName + "\n\r" + senderInfoStr + ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?";
		int selection = JOptionPane.showConfirmDialog(m_MainFrame, msg,
				ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);

		if (selection == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unused")
	private boolean openCadcamCaseList(String patName, String senderStr) {

		int selection = JOptionPane.showConfirmDialog(m_MainFrame, ResBase.L_CASE + ": " + patName + "\n\r" 
				+ ResBase.L_SENDER + ": " + senderStr + "\n\r" 
				+ "Show the CAD/CAM case list" + "?",
				ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);

		if (selection == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores each 2D image or attachment of the case, reusing a stored image when UID and MD5
	 * match and inserting it otherwise, then sorts the stored images into the case's CAD/CAM,
	 * smile design, binary and 2D lists. Returns true when at least one image was stored. It is
	 * synchronized because it recreates and fills imageIdReferences and oldToNewImageId, which
	 * fixImageIdReferences reads after the loop.
	 */
	private synchronized boolean process2DContentImport(CCloudCase ccc) {

		boolean processSuccessful = false;

		imageIdReferences = new ArrayList<ImageAttrib>();
		oldToNewImageId = new HashMap<Integer, Integer>();

		try {
			CloudContent cc= ccc.getContent();

			int patientId = ccc.getPatientId();

			LinkedList<CImagePOJOLists> incomingCImagesData = cc.getImagePOJOLists();
			LinkedList<ImageInfo> incomingInfos = cc.getImageInfos();

			int totalImages = incomingCImagesData.size();

			for (int i = 0; i < totalImages; i++) {

				try {

					// The POJO list and the info list are paired by index, so the content has to
					// keep them the same length and order; a failure on one image is printed and
					// the loop moves on. The incoming id is cleared so findExistingImageForUID
					// returns 0 unless it finds a match.
					CImagePOJOLists cimageDataList = incomingCImagesData.get(i);
					ImageInfo imgInfo = incomingInfos.get(i);
					imgInfo.setImageID(0);
					LinkedList<ImageAttrib> imgAttribs = cimageDataList.getImageAttribs();
					LinkedList<ImageParam> imgParams = cimageDataList.getImageParams();
					Hashtable<Annotation, LinkedList <AnnotationVertex>> annotations = cimageDataList.getAnnotations();
					LinkedList<CImageOpPOJO> imageOpCPojos = cimageDataList.getImageOpPOJOs();

					int oldImgId = cimageDataList.getImageID();
					String imageUID = findImageInstanceUID(imgAttribs);

					if (imageUID == null || imageUID.isEmpty()) {
						RxLogWriter.writeLogMsg("Cloud: Image UID not determined. 2D image data cannot be imported.");
					} else {

						// The extracted file is named <instance UID>.<image format>; the folder
						// check rejects a UID or format that would lead outside the case's extract
						// folder, for example one containing "../".
						String targetFilePathAndName = CloudTools.getExtractFolder(ccc.getCaseId()) + imageUID + "." + imgInfo.getImageFormat();
						File targetImgFile = new File(targetFilePathAndName);

						if (!isInsideFolder(CloudTools.getExtractFolder(ccc.getCaseId()), targetImgFile)) {
							RxLogWriter.writeLogMsg("Cloud: Invalid image file name in case content. 2D image data cannot be imported.");
							continue;
						}

						// A missing file is only logged here; for an image without a stored match
						// the file load then returns null and the image is skipped with a second
						// log entry.
						if (targetImgFile == null || !targetImgFile.exists()) {
							RxLogWriter.writeLogMsg("Cloud: File not found. No new 2D data imported.");
						}

						boolean isCadcamCase = false;
						boolean isSmileCase = false;

						// Binary attachments keep only the file name of their original path, and
						// the CAD/CAM subtype marks them for the CAD/CAM case list.
						if (imgInfo.getImageType() == CImage.TYPE_BINARY) {

							imgAttribs = removeAttachmentPath(imgAttribs);

							if (imgInfo.getImageSubType() == CImage.IST_CADCAM_CASE) {
								isCadcamCase = true;
							}
						}

						int matchImageID = findExistingImageForUID(ccc, imageUID, imgInfo, targetFilePathAndName, imgAttribs);

						boolean foundExistingAndUpdated = false;
						CDecodedImage cdiOfExistingInDB = null;
						// foundExistingAndUpdated marks a reused stored image; a new image is
						// built from the extracted file and inserted below.
						if (matchImageID > 0) {
							cdiOfExistingInDB = load2DImageFromDB(ccc.getCPatient(), matchImageID);
							foundExistingAndUpdated = true;
						} else {
							cdiOfExistingInDB = load2DImageFromFile(targetFilePathAndName, imgInfo);
						}

						if (cdiOfExistingInDB != null) {

							// Attributes and parameters are re-targeted before they replace the
							// image's own, and the cloud id attribute is added or corrected to the
							// current case id; for a new image the target here is 0.
							updateAttribIdOfIncomingImageAttribs(matchImageID, imgAttribs);		
							updateImageIdOfIncomingImageParams(matchImageID,  imgParams);

							ImageAttrib idAttrib = ensureCloudIdAttribExists(imgAttribs, matchImageID, ccc);

							CImage cImage = cdiOfExistingInDB.getCImage();

							cImage.setImageParams(imgParams);
							cImage.setAttributes(imgAttribs);
							cImage.setImageInfo(imgInfo);
							ImageInfo existingInfo = cImage.getImageInfo();

							// The package info replaces the stored one, but its patient is set to
							// the local patient id.
							existingInfo.setPatientID(patientId);

							CImage updatedCImage;
							// A new image is inserted with history id 0; recreateFlag is true
							// except for binary attachments. The result is wrapped again so the
							// decoded image carries what insertImage returned.
							if (!foundExistingAndUpdated) {
								CPatient cpInProcess = ccc.getCPatient();
								boolean recreateFlag = false;
								if (imgInfo.getImageType() != CImage.TYPE_BINARY) {
									recreateFlag = true;
								}

								existingInfo.setHistoryID(0);
								updatedCImage = m_ImagingProxy.insertImage(cpInProcess, null, cImage, cImage.getArrImage(), 0, recreateFlag);

								cdiOfExistingInDB = new CDecodedImage(updatedCImage);
							} 

							if (cdiOfExistingInDB.getImageType() != CImage.TYPE_BINARY) {
								cdiOfExistingInDB.decode();
							}

							// For a reused image, stored annotations and operations are compared
							// so only new ones are added; for a new image all incoming ones are
							// added. updateImage then stores them together with attributes and
							// parameters.
							boolean secondArgInProcess = foundExistingAndUpdated;
							LinkedList<CAnnotation> newListForImport = parseAnnotations(matchImageID, secondArgInProcess, annotations);
							cdiOfExistingInDB.getCImage().setCAnnotations(newListForImport);
							addImageOperations(matchImageID, secondArgInProcess,imageOpCPojos, cdiOfExistingInDB); 

							CImage updatedExistingImage = m_ImagingProxy.updateImage(cdiOfExistingInDB.getCImage());
							// References are collected from the attributes of the image
							// updateImage returned, and the package id of this image is mapped to
							// its database id for fixImageIdReferences.
							checkImageIdReferencesInAttribs(updatedExistingImage.getAttributes());

							oldToNewImageId.put(oldImgId, updatedExistingImage.getImageID());

							if (updatedExistingImage.isSmileDesignSmilePhotoImage()) {
								isSmileCase = true;
							}

							// Classification order is CAD/CAM, then smile design photo, then other
							// binary files, then 2D images; the open step uses these lists to
							// choose a module.
							if (isCadcamCase) {
								ccc.addCADCAMFile(updatedExistingImage);
							} else if (isSmileCase) {
								ccc.addSmileDesignFile(updatedExistingImage);
							} else {
								if (updatedExistingImage.getImageType() == CImage.TYPE_BINARY) {
									ccc.addBinaryFile(updatedExistingImage);
								} else {
									ccc.add2dImage(updatedExistingImage);
								}
							}
							processSuccessful = true;
						} else {
							RxLogWriter.writeLogMsg("Cloud: New or existing Image was not found: " + targetFilePathAndName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}

			// References are fixed only after the loop because a referenced image may come later
			// in the package than the image referring to it.
			fixImageIdReferences();

			// The image list is refreshed on the event dispatch thread, and only when the patient
			// open in the application is the case's patient.
			CPatient openedP = m_App.getCurrentPatient();
			if (openedP != null && openedP.getPersonID() == patientId) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_ImagingServices.refreshImageListInCurrentThread(false, false);
					}
				});
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud 2D import error: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return processSuccessful;
	}

	/**
	 * Appends matching attributes of one stored image to imageIdReferences; fixImageIdReferences
	 * later rewrites their values once all images of the package are stored.
	 */
	private void checkImageIdReferencesInAttribs(LinkedList<ImageAttrib> attribList) {

		// attribute types whose int value refers to another image id
		for (ImageAttrib ia : attribList) {
			if (ia.getAttribType() == CImage.AT_SMILEDESIGN_INTRAPHOTO
					|| ia.getAttribType() == CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID
					|| ia.getAttribType() == CImage.AT_AXCEPH_IMG_REFERENCE
					|| ia.getAttribType() == CImage.AT_CADCAM_SUMMARY_FILE
					|| ia.getAttribType() == CImage.AT_CADCAM_SUMMARY_FILE_3SHAPE
					|| ia.getAttribType() == CImage.AT_ATTACHMENT_PARENT_IMAGE_ID) {
				imageIdReferences.add(ia);
			}
		}
	}

	/**
	 * Rewrites each collected reference from a package image id to the database id of the same
	 * image. A value of 0 or below, or one absent from the map because that image was not stored
	 * in this run, is left as is. For a reference holding 17 where package image 17 was stored as
	 * 542, the attribute is updated from the old one to a copy holding 542. A failure is logged
	 * per attribute and the rest continue.
	 */
	private void fixImageIdReferences() {

		for (ImageAttrib ia : imageIdReferences) {
			try {
				int oldImgId = ia.getIntValue();
				if (oldImgId > 0 && oldToNewImageId != null && oldToNewImageId.containsKey(oldImgId)) {
					int newImgId = oldToNewImageId.get(oldImgId);
					if (newImgId > 0) {
						ImageAttrib updated = new ImageAttrib(ia);
						updated.setIntValue(newImgId);
						m_ImagingProxy.updateImageAttrib(ia, updated);
					}
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to fix imageId reference in imageAttrib int_value field for attrib: " + ia.getAttribID());
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Returns the case's cloud id attribute for an image, making sure its string is the current
	 * case id and its double value the case creation timestamp when unset. The first attribute of
	 * that type in incomingAttribs is corrected in place; when there is none, a new one for
	 * targetImgId is created and appended if a list was given. With a null list the attribute is
	 * returned detached and the caller saves it itself. Returns null when the case or its id is
	 * missing.
	 */
	private ImageAttrib ensureCloudIdAttribExists(LinkedList<ImageAttrib> incomingAttribs,  int targetImgId, CCloudCase ccc) {

		String caseId = (ccc != null) ? ccc.getCaseId() : null;

		if (ccc == null || caseId == null ) {
			RxLogWriter.writeLogMsg("Exception: Cloud case id cannot be determined...");
			return null;

		} else {
			ImageAttrib cloudIdAttr = null;

			if (incomingAttribs != null) {
				for (ImageAttrib ia : incomingAttribs) {
					int attribType = ia.getAttribType();
					if (attribType == CImage.AT_CLOUD_ID) {
						cloudIdAttr = ia; 
						break;
					}
				}

				if (cloudIdAttr != null) {
					if (cloudIdAttr.getStringValue() == null || cloudIdAttr.getStringValue().isEmpty()) {
						cloudIdAttr.setStringValue(caseId);
					}

					if (cloudIdAttr.getDoubleValue() == 0) {
						cloudIdAttr.setDoubleValue(ccc.getCreateTimestamp());
					}
				}
			}

			if (cloudIdAttr == null) {
				RxLogWriter.writeLogMsg("Cloud id attrib was not found in xml, generating a new one...");
				cloudIdAttr = new ImageAttrib();
				cloudIdAttr.setAttribType(CImage.AT_CLOUD_ID);
				cloudIdAttr.setImageID(targetImgId);
				cloudIdAttr.setStringValue(caseId);
				cloudIdAttr.setDoubleValue(ccc.getCreateTimestamp());
				if (incomingAttribs != null) {
					incomingAttribs.add(cloudIdAttr);
				}
			} else {
				// A stored id differing from the case id, compared trimmed and ignoring case, is
				// replaced along with the timestamp: " ABC1 " is kept for case "abc1", while
				// "old2" is replaced.
				String caseIdCandidate = cloudIdAttr.getStringValue();
				if (caseIdCandidate != null && !caseIdCandidate.isEmpty()) {
					if (!caseIdCandidate.trim().equalsIgnoreCase(caseId)) {
						cloudIdAttr.setStringValue(caseId);
						cloudIdAttr.setDoubleValue(ccc.getCreateTimestamp());
						RxLogWriter.writeLogMsg("Cloud id attrib str value was not current case ID. Replacing...");
					}
				} else {
					cloudIdAttr.setStringValue(caseId);
					cloudIdAttr.setDoubleValue(ccc.getCreateTimestamp());
					RxLogWriter.writeLogMsg("Cloud id attrib str value was missing...");
				}
			}

			return cloudIdAttr;
		}
	}

	@Deprecated
	private void listImages(CImage dbCsImage) {

		LinkedList<ImageInfo> imagesOfVr = new LinkedList<ImageInfo>();
		LinkedList<ImageInfo> imageFiles = new LinkedList<ImageInfo>();
		LinkedList<String> smartPanBuildIDs = new LinkedList<String>();

		if (dbCsImage.getImageType() != CImage.TYPE_BINARY) {

			imagesOfVr.add(dbCsImage.getImageInfo());

			if (dbCsImage.isSmartPanImage()) {

				String pBuildIdCand = dbCsImage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
				if (pBuildIdCand != null && !pBuildIdCand.isEmpty() 
						&& !smartPanBuildIDs.contains(pBuildIdCand)) {
					smartPanBuildIDs.add(pBuildIdCand);
				}
			} else {
				imageFiles.add(dbCsImage.getImageInfo());
			}
		}
	}

	private void open2dImages(CPatient patient, LinkedList<ImageInfo>listOfDlImgInfos, 
			LinkedList<String> smartPanBuildIdList, CPatient activeP) {

		if (activeP == null || activeP.getPersonID() != patient.getPersonID()) {
			m_App.setActivePatient(patient);
		}

		m_App.selectModule((IRxModule) m_ImagingServices, true);
		m_ImagingServices.refreshImageListInCurrentThread(false, false);

		boolean clearFirst = true;

		for (ImageInfo info : listOfDlImgInfos) {
			int imgId = info.getImageID();
			m_ImagingServices.addImageToView(imgId, clearFirst);
			clearFirst = false;
		}

		for(String buildId : smartPanBuildIdList) {
			m_ImagingServices.addImageToView(buildId, clearFirst);
			clearFirst = false;
		}
	}

	/**
	 * Shows the given stored 2D images: switches the active patient when it differs, selects the
	 * images by id in the imaging module and notifies the load listeners later on the event
	 * dispatch thread. The registered listener only removes itself on its first callback, and the
	 * list is refreshed explicitly only when the patient was already active.
	 */
	private void open2dImages2(CPatient patient, ArrayList<Integer> listOfDlImageIds) {

		CPatient activeP = m_App.getCurrentPatient();
		if (patient == null) {
			RxLogWriter.writeLogMsg("ERROR cannot open requested patient, p data was null");
			return;
		}

		boolean samePatient = false;
		if (activeP != null && activeP.getPersonID() == patient.getPersonID()) {
			samePatient = true;
		} else {
			m_App.setActivePatient(patient);
		}

		LinkedList listOfDlImgInfos = new LinkedList();
		for (Integer id : listOfDlImageIds) {
			ImageInfo listelli = new ImageInfo();
			listelli.setImageID(id);
			listOfDlImgInfos.add(listelli);
		}

		IImageLoadListener listener = new IImageLoadListener() {
			public void imagesLoaded(ImgContext imgContext) {
				m_ImagingServices.removeImageLoadListener(this);
			}
		};
		if (samePatient) {
			m_ImagingServices.refreshImageList(false);
		}
		m_ImagingServices.registerImageLoadListener(listener);
		m_ImagingServices.setSelectedWithImages(listOfDlImgInfos);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_ImagingServices.notifyImageLoadListeners();
			}
		});
	}

	/**
	 * Imports the 3D part of a case: the volume with its annotations, views and implants, related
	 * proface and scan models tied to that volume, separate surface models with their attachments,
	 * and CAD/CAM STLs. Returns true when a volume or at least one separate surface model was
	 * stored; CAD/CAM results and related models do not count. It is synchronized on this panel
	 * like the 2D import, so the two never run at the same time.
	 */
	private synchronized boolean process3DContentImport(
			CCloudCase ccc) {

		boolean processOk = false;

		try {
			CloudContent3D cc3d = ccc.getContent3D();
			ImageInfo incomingInfo = cc3d.getImageInfo();
			LinkedList<ImageAttrib> incomingIa = cc3d.getImageAttribs();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> incomingHash = cc3d.getAnnotations();
			LinkedList<CView3d> incomingCViews = TransferTools.convertView3dToImport(cc3d.getCViews());

			HashMap<Implant, Abutment> incomingImplants = cc3d.getImplants();
			HashMap<Implant, LinkedList<ImplantAttrib>> incomingImplantAttribs = cc3d.getImplantAttribs();

			// The package id of the volume is kept before it is cleared, because related surface
			// models name their volume by that id.
			int orcImgId = incomingInfo.getImageID();
			incomingInfo.setImageID(0);

			Hashtable<String, Integer> relatedSurfaceModels = cc3d.getRelatedSurfaceModels();
			Hashtable<String, Integer> surfaceModels = cc3d.getSeparateSMs();
			Hashtable<String, String> attachmentFiles = cc3d.getSeparateSMsAttachments();
			Hashtable<String, String> cadcamCaseFiles = cc3d.getCadcamCaseFiles();

			// The volume is stored or reused, but its annotations, views and implants are only
			// attached to the returned CImage; the updateImage below persists them after the
			// related models are handled.
			CImage stdSaved3d = importOrLoad3DData(ccc, incomingInfo, incomingIa, incomingHash,
					incomingCViews, incomingImplants, incomingImplantAttribs);

			if (relatedSurfaceModels != null && relatedSurfaceModels.size() > 0) {

				try {
					CImage csProFa;
					String unZipFolder = CloudTools.getExtractFolder(ccc.getCaseId());
					Set<String> smKeySet = relatedSurfaceModels.keySet();
					for (String smFileName : smKeySet) {

						int originalImageAttribid = relatedSurfaceModels.get(smFileName);
						// Only models tied to this volume are handled, and the extension after the
						// last dot picks the route: "face.PRO" contains "pro" and is imported as a
						// proface image, "jaw.stl" is added to the volume as a related scan only
						// when a volume exists, and a name without a dot is skipped.
						if (originalImageAttribid == orcImgId) {

							String ext = "";
							String[] splitStr = smFileName.split("\\.");
							if (splitStr != null && splitStr.length > 1) {
								ext = splitStr[splitStr.length - 1];
							}
							if (ext != null && ext.toLowerCase().contains("pro")) {
								File fileRelatedModel = new File(unZipFolder + smFileName);
								if (fileRelatedModel != null && fileRelatedModel.exists() && fileRelatedModel.isFile()
										&& isInsideFolder(unZipFolder, fileRelatedModel)) {
									// The proface image gets a cloud id attribute saved
									// separately, and the overlay linking it to the volume is
									// switched on or created.
									csProFa = m_ImagingServices3D.importProFaceImage(fileRelatedModel, ccc.getCPatient());
									ImageAttrib cloudIdAttr = ensureCloudIdAttribExists(null, csProFa.getImageID(), ccc);
									try {
										if (cloudIdAttr != null) {
											cloudIdAttr = m_ImagingProxy.updateImageAttrib(null, cloudIdAttr);
										}
									} catch (Exception e) {
										e.printStackTrace(System.out);
									}

									csProFa.replaceAttribute(cloudIdAttr);

									if (stdSaved3d != null) {
										setProfaceOverlayEnabled(stdSaved3d, csProFa);
									}
								}
							} else if (stdSaved3d != null && ext != null && ext.toLowerCase().contains("stl")) {

								File fileRelatedModel = new File(unZipFolder + smFileName);
								if (fileRelatedModel != null && fileRelatedModel.exists() && fileRelatedModel.isFile()
										&& isInsideFolder(unZipFolder, fileRelatedModel)) {
									m_ImagingServices3D.importRelatedIOScanImplant(fileRelatedModel, stdSaved3d); 
								}
							}
						}
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Related surface model import failed: " + e.getMessage());
					e.printStackTrace(System.out);
				}
			}

			if (stdSaved3d != null) {
				m_ImagingProxy.updateImage(stdSaved3d);
			}

			ArrayList<CImage> stlModels = new ArrayList<CImage>();
			if (surfaceModels != null && surfaceModels.size() > 0) {

				// The 3D services are pointed at the case patient before the separate models are
				// imported.
				m_ImagingServices3D.setPatient(ccc.getCPatient());
				stlModels = importSurfaceModels(ccc, surfaceModels, attachmentFiles);
			}

			if (cadcamCaseFiles != null && cadcamCaseFiles.size() > 0) {
				importCadCamSTLsAndOrders(cadcamCaseFiles, ccc);
			}

			if (stdSaved3d != null) {
				ccc.add3dImageId(stdSaved3d);
			}
			for (CImage stl : stlModels) {
				ccc.addSTLImage(stl);
			}

			processOk = stdSaved3d != null || !stlModels.isEmpty();

			// The 3D list refresh may throw when no 3D list is available; that failure is printed
			// and does not affect the result.
			try {
				m_ImagingServices3D.updateImageList(false);
			} catch (Exception e) {
				System.out.println("No 3d list to update: " + e.getMessage());
			}

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud: process 3d dl error: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return processOk;
	}

	/**
	 * Activates the patient and selects the first stored volume or, without one, the first surface
	 * model; nothing changes when both lists are empty.
	 */
	private void open3dCaseImage(
			CCloudCase ccc, CPatient p) {

		try {

			ArrayList<Integer> imageIDsSTL = ccc.getImageIDsSTL();
			ArrayList<Integer> imageIDs3d = ccc.getImageIDs3d();

			if (imageIDsSTL.size() > 0 || imageIDs3d.size() > 0) {
				m_App.setActivePatient(p);
				if (imageIDs3d.size() > 0 ) {
					int dlOpenedId = imageIDs3d.get(0);
					m_ImagingServices3D.setSelectedWithImage(dlOpenedId);
				} else if (imageIDsSTL.size() > 0 ) {
					int dlOpenedId = imageIDsSTL.get(0);
					m_ImagingServices3D.setSelectedWithImage(dlOpenedId);
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud 3D import, patient open error: " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Makes the proface image visible on the volume. When the volume has overlays, each type 1
	 * overlay for this proface whose enabled value lacks bit 2 is replaced by a copy with enabled
	 * set to exactly 2, the current user (or 0) as updater and zeroed date and time. When the
	 * volume has no overlays at all, a new type 1 overlay is inserted from the proface offset
	 * attributes. Overlays that all belong to other images leave this proface without one, and
	 * errors are only printed.
	 */
	private void setProfaceOverlayEnabled(CImage dbImg, CImage pf) {

		try {

			LinkedList<Overlay> olls = m_ImagingProxy.getOverlays(dbImg.getImageID());
			if (olls != null && olls.size() > 0) {

				for (Overlay ols : olls) {

					int olType = ols.getType();
					if (olType == 1) {
						if (pf.getImageID() == ols.getPfImageID()) {

							int olEnabled = ols.getEnabled();
							if ((olEnabled & 2) != 2) {

								Overlay newOl = new Overlay(ols);

								newOl.setEnabled(2);

								CUser currUser = m_App.getCurrentUser();
								if (currUser != null ) {
									newOl.setUpdatedBy(currUser.getPersonID());
								} else {
									newOl.setUpdatedBy(0);
								}
								newOl.setUpdatedTime(0);
								newOl.setUpdatedDate(0);

								m_ImagingProxy.updateOverlay(ols, newOl);
							}
						}
					}
				}

			} else {

				double x = pf.getDoubleAttrib(CImage.AT_PF_OFFSET_X);

				double y =pf.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);

				double z = pf.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);

				double ox = pf.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
				double oy = pf.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
				double oz = pf.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);

				Overlay newOl = new Overlay();
				newOl.setImageID(dbImg.getImageID());
				newOl.setType(1);
				newOl.setEnabled(2);
				newOl.setName(pf.getImageDateTime());
				newOl.setGeometryPath("");
				newOl.setTexturePath("");
				newOl.setTransparency(0.5);
				newOl.setPfImageID(pf.getImageID());
				newOl.setX(x);
				newOl.setY(y);
				newOl.setZ(z);
				newOl.setRotX(ox);
				newOl.setRotY(oy);
				newOl.setRotZ(oz);
				Color olColor = new Color(0, 128, 255);

				// The colour is packed as 0xRRGGBB: (0, 128, 255) gives 128 << 8 | 255 = 33023.
				int col = (olColor.getRed() & 255) << 16 | (olColor.getGreen() & 255) << 8 | (olColor.getBlue() & 255);
				newOl.setColor(col);

				m_ImagingProxy.insertOverlay(newOl);
			}

		} catch (Exception r) {
			System.out.println("Error setting proface visible: " + r.getMessage());
		}
	}

	/**
	 * Stores or reuses the case volume and returns its CImage with the parsed annotations, views
	 * and implants attached but not yet persisted, or null when the UID is missing, the file path
	 * leaves the extract folder or neither database nor file yields an image. A UID and MD5 match
	 * loads the stored volume; if that load fails the file is used and the volume is inserted as
	 * new. A new volume is inserted with history id 0, and the inserted image's id becomes the
	 * target for the parsed children.
	 */
	public CImage importOrLoad3DData(CCloudCase ccc, ImageInfo imgInfo, 
			LinkedList<ImageAttrib> incomingIa,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annotationsHash,
			LinkedList<CView3d> incomingCViews,
			HashMap<Implant, Abutment> implantsAbutments,
			HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribs) throws Exception, RemoteException {

		String imageUID = findImageInstanceUID(incomingIa);

		if (imageUID != null && !imageUID.isEmpty()) {

			String targetFilePathAndName = CloudTools.getExtractFolder(ccc.getCaseId()) + imageUID + "." + imgInfo.getImageFormat();
			File targetDcmFile = new File(targetFilePathAndName);

			if (!isInsideFolder(CloudTools.getExtractFolder(ccc.getCaseId()), targetDcmFile)) {
				RxLogWriter.writeLogMsg("Cloud: Invalid 3D file name in case content. No 3D volume imported.");
				return null;
			}

			if (targetDcmFile == null || !targetDcmFile.exists()) {
				RxLogWriter.writeLogMsg("Cloud: File not found. No new 3D volume imported.");
			}

			boolean itExists = false;

			int existingImgId = findExistingImageForUID(ccc, imageUID, imgInfo, targetFilePathAndName, incomingIa);

			CDecodedImage cdiOfExistingInDB = null;
			if (existingImgId > 0) {
				cdiOfExistingInDB = load3DImageFromDB(existingImgId, ccc.getCPatient());
				if (cdiOfExistingInDB != null) {
					itExists = true;
				} else {
					// load3DImageFromFile deletes the file after reading, so this fallback is the
					// last use of the extracted volume.
					cdiOfExistingInDB = load3DImageFromFile(targetFilePathAndName);
				}
			} else {
				cdiOfExistingInDB = load3DImageFromFile(targetFilePathAndName);
			}

			if (cdiOfExistingInDB != null) {
				// Attributes are re-targeted to the match id, 0 for a new volume, before the cloud
				// id is ensured and they replace the image's attributes.
				updateAttribIdOfIncomingImageAttribs(existingImgId, incomingIa);		

				ImageAttrib cloudIdAttr = ensureCloudIdAttribExists(incomingIa, existingImgId, ccc);

				CImage existingImage = cdiOfExistingInDB.getCImage();
				existingImage.setAttributes(incomingIa);
				existingImage.setImageInfo(imgInfo);
				existingImage.getImageInfo().setPatientID(ccc.getPatientId());
				int targetImageID = existingImgId;

				if (!itExists) {

					boolean bForceDcmExport = false;
					existingImage.getImageInfo().setHistoryID(0);
					CImage updatedReturn = 
						m_ImagingProxy.insertImage(
								ccc.getCPatient(),
								null,
								existingImage, 
								existingImage.getArrImage(), 
								0,
								bForceDcmExport);
					targetImageID = updatedReturn.getImageID();
					cdiOfExistingInDB = new CDecodedImage(updatedReturn);
				}
				// itExists decides whether stored annotations and views are compared; implants are
				// always attached in full.
				LinkedList<CAnnotation> newListForImport = parseAnnotations(targetImageID, itExists, annotationsHash);
				cdiOfExistingInDB.getCImage().setCAnnotations(newListForImport);

				LinkedList<CView3d> imVi3ds = parse3DViews(targetImageID, itExists, incomingCViews);
				cdiOfExistingInDB.getCImage().set3DViews(imVi3ds);

				LinkedList<CImplant> implants = parseImplants(targetImageID, implantsAbutments, implantAttribs, ccc);
				cdiOfExistingInDB.getCImage().setImplants(implants);

				return cdiOfExistingInDB.getCImage();

			} else {
				RxLogWriter.writeLogMsg("Cloud: 3D file was not found from DB or file: " 
						+ targetFilePathAndName + ".");
				return null;
			}
		} else {
			RxLogWriter.writeLogMsg("Cloud: Image UID not determined. No 3D volume imported.");
			return null;
		}
	}

	/**
	 * Imports every separate surface model listed for the case and returns the stored images.
	 * Names resolving outside the extract folder are skipped. Values 100 and 110 route the file
	 * through the proface importer and any other value through the STL importer. An attachment
	 * mapped to the same file name is stored as a binary attribute of type 300, and each model
	 * gets a cloud id attribute saved on its own and put on the image.
	 */
	private ArrayList<CImage> importSurfaceModels(CCloudCase ccc,
			Hashtable<String, Integer> surfaceModels, 
			Hashtable<String, String> attachmentFiles) {

		ArrayList<CImage>  importedStls = new ArrayList<CImage>();

		String unzipFolder = CloudTools.getExtractFolder(ccc.getCaseId());
		Set<String> stlKeys = surfaceModels.keySet();

		for (String stlFileName : stlKeys) {
			File stlFile = new File(unzipFolder + stlFileName);
			if (!isInsideFolder(unzipFolder, stlFile)) {
				RxLogWriter.writeLogMsg("Cloud: Invalid surface model file name in case content: " + stlFileName);
				continue;
			}
			CImage csImpl = null;
			int attribVal = surfaceModels.get(stlFileName);
			if (attribVal == 100 || attribVal == 110) {
				csImpl = m_ImagingServices3D.importProFaceImage(stlFile, ccc.getCPatient());
			} else {
				csImpl = m_ImagingServices3D.importSTLFile(stlFile, null, null, null);
			}

			if (csImpl != null) {
				String attachmentfile = attachmentFiles.get(stlFileName);
				if (attachmentfile != null && !attachmentfile.isEmpty()) {
					csImpl = importBinaryAttachment(unzipFolder, attachmentfile, csImpl, 300);
				}
				ImageAttrib cloudIdAttr = ensureCloudIdAttribExists(null, csImpl.getImageID(), ccc);
				try {
					if (cloudIdAttr != null) {
						cloudIdAttr = m_ImagingProxy.updateImageAttrib(null, cloudIdAttr);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				csImpl.replaceAttribute(cloudIdAttr);
				importedStls.add(csImpl);
			}
		}
		return importedStls;
	}

	/**
	 * Strips the text from the last dot on: "abc.zip" gives "abc" and "a.b.zip" gives "a.b"; a
	 * name without a dot, or whose only dot is its first character, is returned unchanged.
	 */
	private static String getFilenameWithoutSuffix(String filename) {
		String sblessOut = filename;
		int lastDot = filename.lastIndexOf(".");
		if (lastDot > 0) {
			sblessOut = filename.substring(0,lastDot);
		}
		return sblessOut;
	}

	/**
	 * Tells whether file resolves to a path below baseFolder. Canonical paths resolve ".." and
	 * links first, and a separator is appended to the base so a sibling such as /data/case10/x is
	 * not accepted for /data/case1. The base folder itself does not count as inside, and any
	 * IOException yields false.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) {
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores the attachment file as an image-specific binary file of attribType under the current
	 * user, puts the returned attribute on the image and returns the updated image. A file that is
	 * missing, not a regular file or outside the folder leaves the image unchanged, as does a save
	 * failure, which is only printed.
	 */
	private CImage importBinaryAttachment(String unzipFolder, String attachmentfile, CImage csImpl, int attribType) {

		File binaryFile = new File((unzipFolder + attachmentfile));
		if (binaryFile != null && binaryFile.exists() && binaryFile.isFile()
				&& isInsideFolder(unzipFolder, binaryFile)) {

			byte[] attach = null;
			try {
				attach = FileTools.readAsBytes(binaryFile);
			} catch (IOException e) {
				System.out.println("CloudManagementTabPanel: failed to read cloud attachment binary file: " + e.getMessage());
			}
			try {
				ImageAttrib iasaved = m_ImagingProxy.saveImageSpecificBinaryFile(
						m_App.getCurrentUser().getPersonID(), 
						csImpl,
						attribType, 
						attach);

				if (iasaved != null) {
					csImpl.replaceAttribute(iasaved);
				}
				csImpl = m_ImagingProxy.updateImage(csImpl);
			} catch (Exception e) {
				System.out.println("CloudManagementTabPanel: failed to save cloud attachment binary file: " + e.getMessage());
			}
		}

		return csImpl;
	}

	/**
	 * For each CAD/CAM package listed by instance UID, finds the patient's stored image with that
	 * UID, unpacks the package into a working folder below the extract folder, imports every STL
	 * found with the image's case name and removes the working folder. Packages whose UID matches
	 * no image are logged and skipped. The second loop then deletes every listed package inside
	 * the extract folder, matched or not.
	 */
	private void importCadCamSTLsAndOrders(Hashtable<String, String> cadcamCases, CCloudCase ccc) {

		CPatient p = ccc.getCPatient();

		String unzipFolder = CloudTools.getExtractFolder(ccc.getCaseId());
		Set<String> cadcamKeys = cadcamCases.keySet();
		for (String uuid : cadcamKeys) {

			CImage vrCsImg = findExistingImageByUUID(uuid, p);

			if (vrCsImg != null) {
				String zipName = cadcamCases.get(uuid);

				m_ImagingServices3D.setPatient(p);

				String sourceZipPathStr = unzipFolder + FileTools.getFileSeparator() + zipName;
				// The working folder takes the zip's name without .zip, or "<uuid>_unpack" for
				// other names, so "order.zip" unpacks to RxTransfers/imports/order below the
				// extract folder. If that folder exists, the current time in milliseconds is
				// appended to get a new one.
				String subDirNameStr = uuid + "_unpack";
				if (zipName.endsWith(".zip")) {
					subDirNameStr = zipName.substring(0, zipName.length() - 4);
				}

				String unpackToDirStr = unzipFolder + FileTools.getFileSeparator() + "RxTransfers"
						+ FileTools.getFileSeparator() + "imports" + FileTools.getFileSeparator() + subDirNameStr;

				File unpackDir = new File(unpackToDirStr);
				if (unpackDir.exists()) {
					unpackToDirStr = unpackToDirStr + new Date().getTime();
					unpackDir = new File(unpackToDirStr);
				}
				if (!isInsideFolder(unzipFolder, new File(sourceZipPathStr)) || !isInsideFolder(unzipFolder, unpackDir)) {
					RxLogWriter.writeLogMsg("Cloud: Invalid cad/cam case file name in case content: " + zipName);
					continue;
				}
				unpackDir.mkdirs();

				// An unzip failure is only logged and the STL search still runs on whatever the
				// folder holds.
				try {
					FileTools.unZipFile(sourceZipPathStr, unpackDir.getAbsolutePath() + FileTools.getFileSeparator());
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Cloud: cad/cam case unzip failed: " + e.getMessage());
				}

				ArrayList<File> fileList = lookForCadcamSTLs(unpackDir, 0, 6);

				String caseName = vrCsImg.getStringAttrib(CImage.AT_CADCAM_CASENAME);

				if (fileList.size() > 0) {
					for (File stlf : fileList) {
						CadCamImporter.importStl(m_ImagingServices3D, m_ImagingProxy, vrCsImg, null, null, 
								stlf, stlf.getName(), 6, caseName, 1);
					}
				} else {
					RxLogWriter.writeLogMsg("No STL files found for CAD/CAM case " + caseName);
				}

				if (!FileTools.deleteAllFiles(unpackDir)) {
					System.out.println("Failed to delete Cloud cad/cam import dir " + unpackDir.getAbsolutePath());
				}
			} else {
				RxLogWriter.writeLogMsg("Cloud import for cad/cam STls failed, no matching image found for UUID " + uuid);
			}
		}

		for (String uuid : cadcamKeys) {
			String zipName = cadcamCases.get(uuid);
			String sourceZipPathStr = unzipFolder + FileTools.getFileSeparator() + zipName;
			File sourceZipFile = new File(sourceZipPathStr);
			if (!isInsideFolder(unzipFolder, sourceZipFile)) {
				continue;
			}
			if (!FileTools.deleteAllFiles(sourceZipFile)) {
				System.out.println("Failed to delete Cloud cad/cam case file " + sourceZipFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Collects .stl files in any letter case under folder. fileIndicator counts the depth,
	 * starting at 0 for the unpack folder; a subfolder is entered while the current depth is at
	 * most maxDepth, so with maxDepth 6 files down to seven levels below the start are found and
	 * deeper folders are ignored.
	 */
	private ArrayList<File> lookForCadcamSTLs(File folder, int fileIndicator, int maxDepth) {
		ArrayList<File> stlFiles = new ArrayList<File>();
		File[] files = folder.listFiles();
		for (File f : files) {

			if(f.isDirectory() && fileIndicator <= maxDepth ) {
				stlFiles.addAll(lookForCadcamSTLs(f, fileIndicator + 1, maxDepth));

			} else if (f.isFile() && f.getName().toLowerCase().endsWith(".stl")) {

				stlFiles.add(f);
			}
		}

		return stlFiles;
	}

	/**
	 * Loads every image of the patient and returns the one whose instance UID equals uuid after
	 * trimming, ignoring case; without a break the last match in list order wins. Each image costs
	 * one getCImage call, and a failure ends the search with what was found so far.
	 */
	private CImage findExistingImageByUUID(String uuid, CPatient pPatient) {
		CImage vrCsImg = null;
		ImageInfo iiParams = new ImageInfo();
		iiParams.setPatientID(pPatient.getPersonID());
		try {
			LinkedList<ImageInfo> imgInfoList = m_ImagingProxy.getImageInfos(iiParams);

			for (ImageInfo imageInfo : imgInfoList) {
				CImage csDecIm = m_ImagingProxy.getCImage(imageInfo, false, false);

				String stringAttrib = csDecIm.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
				if (stringAttrib != null) {
					if (uuid != null && stringAttrib.trim().equalsIgnoreCase(uuid.trim())) {
						vrCsImg = csDecIm;
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return vrCsImg;
	}

	/**
	 * Opens in the 3D views only when the package type is 3D and the case has 3D data; everything
	 * else, including a 3D package without 3D data, goes to the 2D opener.
	 */
	public boolean openImportedCloudCase(CCloudCase ccc, boolean askConfirm) {

		boolean multible3dCase = CloudTools.isCloudPackage3D(ccc.getFileType());

		if (multible3dCase && ccc.has3dData()) {
			return openCloudCase3dContent(ccc, askConfirm);

		} else {
			return openCloudCase2dContent(ccc, askConfirm);
		}
	}

	/**
	 * Opens the 2D side of a case after the user agrees, or directly when askConfirm is false. A
	 * case without patient or 2D data is first rebuilt from the database and content XML. The
	 * first non-empty list decides: CAD/CAM files open the CAD/CAM module, smile design files the
	 * smile design module, 2D ids the imaging module, and binary attachments one attachment dialog
	 * each. Returns true once confirmed, even when every list is empty.
	 */
	private boolean openCloudCase2dContent(CCloudCase ccc, boolean askConfirm) {
		if (ccc.getPatient() == null || !ccc.has2dData()) {
			ccc = resetCloudCaseContents(ccc);
		}

		CPatient openP = new CPatient(ccc.getPatient(), null);
		if (openP != null)   {
			if (!askConfirm || askToOpenCase(openP.getFirstName() + " " + openP.getLastName(), ccc.getSenderEmail())) {

				ArrayList<Integer> imageIDsCADCAMcase = ccc.getImageIDsCADCAMcase();
				ArrayList<Integer> imageIDsSmileDesignCase = ccc.getImageIDsSmileDesignCase();
				ArrayList<Integer> imageIDs2d = ccc.getImageIDs2d();
				ArrayList<Integer> imageIDsBinary = ccc.getImageIDsBinary();

				if (imageIDsCADCAMcase.size() > 0) {

					m_App.setActivePatient(openP);
					m_App.selectModule((IRxModule) m_CadCamServices, true);

				} else if (imageIDsSmileDesignCase.size() > 0) {
					openSmileDesignCase(openP);
				} else if (imageIDs2d.size() > 0) {

					open2dImages2(openP, ccc.getImageIDs2d());

				} else if (imageIDsBinary.size() > 0 ) {

					// Each attachment is fetched by id and opened in its own dialog; a failure on
					// one is printed and the others are still opened.
					for (Integer binAttachId : imageIDsBinary) {
						try {
							ImageInfo ii = new ImageInfo();
							ii.setImageID(binAttachId);
							LinkedList<ImageInfo> imgInfoList = m_ImagingProxy.selectImageInfo(ii);

							if (imgInfoList != null && imgInfoList.size() > 0) {

								boolean useDecodeMethod2Img = false;
								CImage csAtt = m_ImagingProxy.getCImage(imgInfoList.get(0), useDecodeMethod2Img , false);
								CDecodedImage csAttD = new CDecodedImage(csAtt);
								if (csAttD != null) {
									CloudAttachmentDlg.openAttachment(m_ImagingProxy, csAttD);
								}
							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Switches patient and module later on the event dispatch thread, changing the active patient
	 * only when another one is open.
	 */
	private void openSmileDesignCase(final CPatient casePatient) {

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				CPatient activeP = m_App.getCurrentPatient();
				if (activeP == null || activeP.getPersonID() != casePatient.getPersonID()) {
					m_App.setActivePatient(casePatient);
				}
				m_App.selectModule((IRxModule) m_SmileDesignServices, true);

				m_SmileDesignServices.setSelected();
			}
		});
	}

	/**
	 * Rebuilds the case's image lists for opening without importing. The patient comes from the
	 * case's CPatient, its Person, or a lookup by patient id that is stored back on the case;
	 * content is fetched from the cloud when missing. Each package image whose UID matches a
	 * stored image of this patient takes that image's id, and every image is then sorted into the
	 * CAD/CAM, smile design, binary or 2D list by the same precedence as the import. Errors and an
	 * unmapped patient or content are logged and the case is returned as it is.
	 */
	private CCloudCase resetCloudCaseContents(CCloudCase ccc) {

		try {
			RxLogWriter.writeLogMsg("Re-fetching case content data to open images...");
			CPatient patient = null;
			Person cPatient = null;
			boolean casePrepared = false;

			if (ccc.getCPatient() != null) {
				patient = ccc.getCPatient();
			} else if (ccc.getPatient() != null) {
				cPatient = ccc.getPatient();
			} else {
				cPatient = getPatientById(ccc.getPatientId());
				ccc.setPatient(cPatient);
			}

			if (patient == null && cPatient != null) {
				patient = new CPatient(cPatient, null);
			}

			if (ccc.getContent() == null) {
				ccc.setEncryptedContentXML(m_CloudServices.getContentXMLAsStream(ccc.getFileName()));
			}
			CloudContent content = ccc.getContent();

			if (patient != null && content != null ) {
				casePrepared = true;
			} else {
				casePrepared = false;
			}

			if (casePrepared) {

				LinkedList<ImageInfo> incomingInfos = content.getImageInfos();
				LinkedList<CImagePOJOLists> cpojoList = content.getImagePOJOLists();

				// All instance UID attributes in the database are loaded once, with no string
				// filter, along with the patient's image infos, and matched in memory; the UID
				// comparison here is exact, unlike the trimmed, case-insensitive one in
				// findExistingImageByUUID.
				ImageAttrib srcAtt = new ImageAttrib();
				srcAtt.setAttribType(CImage.AT_IMAGE_INSTANCE_UID);
				LinkedList<ImageAttrib> dbImgAttribList = m_ImagingProxy.selectImageAttrib(srcAtt);

				ImageInfo imgInfoToS = new ImageInfo();
				imgInfoToS.setPatientID(patient.getPersonID());
				LinkedList<ImageInfo> patImgInfoList = m_ImagingProxy.selectImageInfo(imgInfoToS);

				// map the incoming images to the patient's existing images by UID
				for (int i = 0; i < cpojoList.size(); i++) {

					CImagePOJOLists clist = cpojoList.get(i);
					LinkedList<ImageAttrib> incomingAttribList  = clist.getImageAttribs();
					String incomingUID = findImageInstanceUID(incomingAttribList);

					// A package image without UID, or whose UID matches no image of this patient,
					// keeps the id its package info currently holds.
					if (incomingUID != null) {
						dbAttribLoop:
						for (ImageAttrib dbA : dbImgAttribList) {
							String dbUID = dbA.getStringValue();
							if (incomingUID.equals(dbUID)) {

								int targetImgIdForIncomingAndDb = dbA.getImageID();
								for (ImageInfo pii : patImgInfoList) {

									if (pii.getImageID() == targetImgIdForIncomingAndDb) {
										ImageInfo incomingInfo = incomingInfos.get(i);
										incomingInfo.setImageID(targetImgIdForIncomingAndDb);
										break dbAttribLoop;
									}
								}
							}
						}

					} else {
						RxLogWriter.writeLogMsg("DEBUG: No UID found in case content for c case im: " + clist.getImageID());
					}
				}

				// infoIndex pairs each info with the attribute list at the same position;
				// attributes are only needed to recognise smile design photos, and a failure there
				// leaves the image in the binary or 2D list.
				int infoIndex = 0;
				for (ImageInfo incomingInfo : incomingInfos) {
					boolean isCadcamCase = false;
					boolean isSmileCase = false;
					if (incomingInfo.getImageType() == CImage.TYPE_BINARY && incomingInfo.getImageSubType() == CImage.IST_CADCAM_CASE) {
						isCadcamCase = true;
					}
					try {
						LinkedList<ImageAttrib> incomingAttribList = cpojoList.get(infoIndex).getImageAttribs();
						if (incomingAttribList != null) {
							CImage tempImg = new CImage(incomingInfo, null);
							tempImg.setAttributes(incomingAttribList);
							if (tempImg.isSmileDesignSmilePhotoImage()) {
								isSmileCase = true;
							}
						}
					} catch (Exception e) {
						System.out.println("Failed to parse is case Smile design.");
					}

					if (isCadcamCase) {
						ccc.addCADCAMFile(new CImage(incomingInfo, null));
					} else if (isSmileCase) {
						ccc.addSmileDesignFile(new CImage(incomingInfo, null));
					} else if (incomingInfo.getImageType() == CImage.TYPE_BINARY) {
						ccc.addBinaryFile(new CImage(incomingInfo, null));
					} else {
						ccc.add2dImage(new CImage(incomingInfo, null));
					}
					infoIndex++;
				}

			} else {
				RxLogWriter.writeLogMsg("Cloud: open 2d/file open failed, patient or content could not be mapped");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: open 2d/file error: " + e.getMessage());
		}
		return ccc;
	}

	/**
	 * Fetches a person by id; a non-positive id logs a warning and returns null, and several
	 * matches log a warning and return the first.
	 */
	private Person getPatientById(int pId) {
		Person patient = null;
		if (pId > 0) {
			Person pattern = new Person();
			pattern.setPersonID(pId);
			LinkedList patientList = null;
			try {
				patientList = m_ResourceProxy.selectPerson(pattern);
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			if (patientList != null && patientList.size() > 0) {
				if (patientList.size() > 1) {
					RxLogWriter.writeLogMsg("WARN: Multible patients found with id: " + pId);
				}
				patient = (Person) patientList.getFirst();
			}
		} else {
			RxLogWriter.writeLogMsg("WARN: Patient not found with id: " + pId);
			return patient;
		}
		return patient;
	}

	/**
	 * 3D counterpart of openCloudCase2dContent: rebuilds the id lists when patient or 3D data are
	 * missing, then after confirmation opens the CAD/CAM module when CAD/CAM files are listed and
	 * the volume or surface model otherwise. Returns false when no patient can be found or the
	 * user declines.
	 */
	private boolean openCloudCase3dContent(CCloudCase ccc, boolean askConfirm) {
		if (ccc.getPatient() == null || !ccc.has3dData()) {
			ccc = parseCloudCase3dContents(ccc);
		}

		CPatient openP = new CPatient(ccc.getPatient(), null);
		if (ccc.getPatient() != null && openP != null)  {
			if (!askConfirm || askToOpenCase(openP.getFirstName() + " " + openP.getLastName(), ccc.getSenderEmail())) {

				if (ccc.getImageIDsCADCAMcase().size() > 0) {
					m_App.setActivePatient(openP);
					m_App.selectModule((IRxModule) m_CadCamServices, true);
				} else {
					open3dCaseImage(ccc, openP);
				}

				return true;
			} else {
				return false;
			}
		} else {
			RxLogWriter.writeLogMsg("Cloud open error, failed to retrieve patient");
			return false;
		}
	}

	/**
	 * Rebuilds the 3D id lists from the database. Volume ids are the images carrying the content's
	 * instance UID that belong to the patient, without duplicates. Surface model ids are the
	 * patient's surface scan images tagged with a cloud id equal to the package file name without
	 * suffix: "a1b2c3.zip" gives "a1b2c3", the id importCloudCaseZip derives for the same file.
	 * Both lists replace the case's previous ones.
	 */
	private CCloudCase parseCloudCase3dContents(CCloudCase ccc) {

		try {
			CPatient patient = getCPatient(ccc);

			if (ccc.getContent3D() == null) {
				ccc.setEncryptedContentXML(m_CloudServices.getContentXMLAsStream(ccc.getFileName()));
			}
			CloudContent3D content= ccc.getContent3D();

			if (patient != null && content != null ) {

				ArrayList<Integer> imageIDs3d = new ArrayList<Integer>();

				String uniqueSearchKey = findImageInstanceUID(content.getImageAttribs());
				if (uniqueSearchKey != null && !uniqueSearchKey.isEmpty()) {
					ImageAttrib attrib = new ImageAttrib();
					attrib.setAttribType(CImage.AT_IMAGE_INSTANCE_UID);
					attrib.setStringValue(uniqueSearchKey);

					LinkedList<ImageAttrib> uuidAttribs = m_ImagingProxy.selectImageAttrib(attrib);

					for (ImageAttrib ia : uuidAttribs) {

						int imageId= ia.getImageID();

						if (!imageIDs3d.contains(imageId)) {
							ImageInfo inf = new ImageInfo();
							inf.setPatientID(patient.getPersonID());
							inf.setImageID(imageId);

							LinkedList<ImageInfo> pInfos = m_ImagingProxy.selectImageInfo(inf);
							if (pInfos != null && pInfos.size() > 0) {
								imageIDs3d.add(imageId);
							}
						}
					}
				} else {
					RxLogWriter.writeLogMsg("No UID for 3D content detected.");
				}

				ArrayList<Integer> imageIDsSTL = new ArrayList<Integer>();

				String cloudCaseId = getFilenameWithoutSuffix(ccc.getFileName());
				ImageAttrib caseIAttrib = new ImageAttrib();
				caseIAttrib.setAttribType(CImage.AT_CLOUD_ID);
				caseIAttrib.setStringValue(cloudCaseId);

				LinkedList<ImageAttrib> cidAtribs = m_ImagingProxy.selectImageAttrib(caseIAttrib);

				for (ImageAttrib iaObj : cidAtribs) {
					int imageId = iaObj.getImageID();
					ImageInfo inf = new ImageInfo();
					inf.setPatientID(patient.getPersonID());
					inf.setImageID(imageId);
					inf.setImageType(CImage.TYPE_SURFACE_SCAN);
					LinkedList<ImageInfo> pInfos = m_ImagingProxy.selectImageInfo(inf);

					for (ImageInfo ii : pInfos) {
						if (!imageIDsSTL.contains(ii.getImageID())) {
							imageIDsSTL.add(ii.getImageID());
						}
					}
				}

				ccc.setImageIDs3d(imageIDs3d);
				ccc.setImageIDsSTL(imageIDsSTL);
			} else {
				RxLogWriter.writeLogMsg("Cloud: open 2d/file open failed, patient or content could not be mapped");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: open 3d error " + e.getMessage());
		}

		return ccc;
	}

	/**
	 * Resolves the case patient in the same order as resetCloudCaseContents: the stored CPatient,
	 * then the Person, then a lookup by patient id that is written back to the case; null when all
	 * fail.
	 */
	private CPatient getCPatient(CCloudCase ccc) {
		CPatient patient = null;
		Person cPatient = null;

		if (ccc.getCPatient() != null) {
			patient = ccc.getCPatient();
		} else if (ccc.getPatient() != null) {
			cPatient = ccc.getPatient();
		} else {
			cPatient = getPatientById(ccc.getPatientId());
			ccc.setPatient(cPatient);
		}

		if (patient == null && cPatient != null) {
			patient = new CPatient(cPatient, null);
		}
		return patient;
	}

	@Override
	public void cloudChangeActionPerformed(CloudChangeEvent event) {
		int eventType = event.getId();
		System.out.println("CloudManagementTabPanel.cloudChangeActionPerformed(..):" + eventType);
		try {
			if (eventType == CloudChangeEvent.CLOUD_RECEIVING_LIST_AVAILABLE) {
				System.out.println("event: CLOUD_RECEIVING_LIST_AVAILABLE");

				Thread t = new Thread() {

					@Override
					public void run() {

						m_CloudServices.parseReceivingCases();
						m_caseTable.setTableData(m_CloudServices.getReceivingCasesList());
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_caseTable.getTableModel().sortData();
								m_caseTable.getTableModel().fireTableDataChanged();
							}
						});
					}
				};
				t.start();
			} 

			else if (eventType == CloudChangeEvent.UPDATED_CASE_TO_RECEIVING_LIST) {
				String fileName = event.getStringValue();
				System.out.println("event: UPDATED_CASE_TO_RECEIVING_LIST " + fileName);
				CCloudCaseBase ccc = m_CloudServices.getReceivingCaseListServerObj(fileName);

				if (ccc == null) {
					RxLogWriter.writeLogMsg("Was not able to retrieve receiving case obj (possibly due to Unmarshalling exp). Retrying once more...");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace(System.out);
					}
					ccc = m_CloudServices.getReceivingCaseListServerObj(fileName);
				}

				if (ccc != null) {

					if (m_CloudServices.parseReceivingCase(ccc)) {

						Thread t = new Thread() {
							@Override
							public void run() {
								m_caseTable.setTableData(m_CloudServices.getReceivingCasesList());
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										m_caseTable.getTableModel().sortData();
										m_caseTable.getTableModel().fireTableDataChanged();
									}
								});
							}
						};
						t.start();

					} else {
						updateInternalStatusForCase(fileName, ccc.getInternalStatus());
					}
				} else {
					System.out.println("Receiving case obj was null: " + fileName);
				}
			}
			else {
				System.out.println("Unknown cloud action event: " + eventType);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Case list updating problem: " + e.getMessage());
		}
	}

	/**
	 * Builds the active cases tab: the case table, a read-only detail area for the selected case's
	 * description, and the Download and Open buttons, both disabled until a row is selected. The
	 * table's first data load runs on a background thread, and its status column uses the progress
	 * renderer.
	 */
	private JPanel createCasePanel() {

		JPanel comp = PanelFactory.createEmptyPanel(1);

		comp.setBorder(BorderFactory.createTitledBorder(ResBase.L_ACTIVE_CASES));

		m_TablePanel = PanelFactory.createEmptyPanel(1);

		m_TablePanel.setCursor(null);

		TableModelCloudCase model = new TableModelCloudCase(CloudServicesProxyFacade.receivingCasesColumnHeaders, null);
		m_caseTable = new RxTableCloud(model);

		new Thread() {
			@Override
			public void run() {
				m_caseTable.setTableData(m_CloudServices.getReceivingCasesList());
			}
		}.start();

		m_caseTable.setCursor(null);
		m_caseTable.setPreferredScrollableViewportSize(m_TableSize);
		m_caseTable.getColumn(ResImg.L_CloudCaseStatus).setCellRenderer(new ProgressCellRenderer());

		JScrollPane dpTab = new JScrollPane();
		dpTab.getViewport().setBackground(m_caseTable.getBackground());
		dpTab.getViewport().add(m_caseTable);
		dpTab.setCursor(null);
		dpTab.setPreferredSize(m_TableSize);

		m_TablePanel.add(dpTab);

		// The listener reads the case object from column 1 of the selected row, shows its
		// description and sets the buttons: downloadable enables only Download; downloaded but not
		// imported, imported, and imported but deleted in the cloud enable only Open; any other
		// status, obsolete or not, disables both. An empty selection (row -1) changes nothing.
		m_caseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = m_caseTable.getSelectedRow();
				if(selectedRow < 0) {
					return;
				}

				CCloudCase caseObj = (CCloudCase)m_caseTable.getValueAt(selectedRow, 1);
				String text = caseObj.getDecDescription();
				int fStatus = caseObj.getFileStatus();
				int internalStatus = caseObj.getInternalStatus();
				// enable the buttons according to the case's internal status
				if (internalStatus == CloudConstants.ISTATUS_DOWNLOADABLE) {
					m_DownloadButton.setEnabled(true);
					m_OpenButton.setEnabled(false);
				} else if (internalStatus == CloudConstants.ISTATUS_DOWNLOADED_NOT_IMPORTED) {
					m_DownloadButton.setEnabled(false);
					m_OpenButton.setEnabled(true);
				} else if (internalStatus != CloudConstants.ISTATUS_DOWNLOADED_AND_IMPORTED && internalStatus != CloudConstants.ISTATUS_IMPORTED_BUT_DELETED_IN_CLOUD) {
					if (fStatus == CloudConstants.STATUS_OBSOLETE) {
						m_DownloadButton.setEnabled(false);
						m_OpenButton.setEnabled(false);
					} else {
						m_DownloadButton.setEnabled(false);
						m_OpenButton.setEnabled(false);
					}
				} else {
					m_DownloadButton.setEnabled(false);
					m_OpenButton.setEnabled(true); 
				}
				m_DetailTextArea.setText(text);
			}
		});

		comp.add(m_TablePanel);

		comp.add(PanelFactory.createSeparatorY());

		// Column widths are set from the table panel's preferred width, taken after the scroll
		// pane holding the table was added to it.
		m_caseTable.getTableModel().setColumnWidths(m_TablePanel.getPreferredSize().width);

		JPanel descriptionLabelAndTextPnl = PanelFactory.createEmptyPanel(1);
		JScrollPane tp = new JScrollPane();
		// This is the text area the selection listener writes to; it is created after the listener
		// is registered, which works because the listener reads the field only when a row is
		// selected.
		m_DetailTextArea = new JTextArea(10, 30);
		m_DetailTextArea.setEditable(false);

		tp.getViewport().add(m_DetailTextArea);
		tp.setPreferredSize(m_TextAreaSize);
		descriptionLabelAndTextPnl.add(tp);
		comp.add(descriptionLabelAndTextPnl);

		JPanel btnPnl = PanelFactory.createEmptyPanel(0);

		m_DownloadButton = new JButton(ResBase.L_DOWNLOAD);
		m_DownloadButton.setEnabled(false);
		m_DownloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDownloadImportOpen(true);
			}
		});

		m_OpenButton = new JButton(RxText.L_OPEN);
		m_OpenButton.setEnabled(false);
		m_OpenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDownloadImportOpen(false);
			}
		});

		btnPnl.add(PanelFactory.createFillerX());
		btnPnl.add(Box.createHorizontalGlue());
		btnPnl.add(PanelFactory.createFillerX(10));
		btnPnl.add(m_DownloadButton);
		btnPnl.add(PanelFactory.createFillerX(8));
		btnPnl.add(m_OpenButton);
		btnPnl.add(PanelFactory.createFillerX(10));

		comp.add(PanelFactory.createSeparatorY());
		comp.add(btnPnl);
		comp.add(PanelFactory.createSeparatorY());

		return comp;
	}

	/**
	 * Acts on the selected row for the Download (true) and Open (false) buttons. It looks the case
	 * up again by file name, fetches the content XML when neither part is parsed and, once parsing
	 * has succeeded, resolves the patient if the case has none. Download and a case downloaded but
	 * not imported both go through receiveFile; Open on any other case tries to open the imported
	 * images and, when that fails, offers to download the case again.
	 */
	public void onDownloadImportOpen(boolean downloadCaseZip) {
		int selectedRow = m_caseTable.getSelectedRow();

		String fileName = null;
		if(selectedRow > -1) {
			fileName = (String)m_caseTable.getTableModel().getValueAt(selectedRow, CASE_NAME_INDEX);
			CCloudCase caseObj = m_CloudServices.getReceivingCaseListObj(fileName);
			if (caseObj == null) {
				RxLogWriter.writeLogMsg("Failed to retrieve object: " + fileName);
				return;
			}

			System.out.println("file selected: " + fileName + " status:" + caseObj.getFileStatusStr());

			boolean reOpen2D = caseObj.getInternalStatus() == CloudConstants.ISTATUS_DOWNLOADED_NOT_IMPORTED;

			// rePrepareCase is true only for Open on a case that is not waiting for import; it is
			// passed as forceSilent, so this lookup shows no selection dialog and falls back to
			// the cloud id match. Download and re-import may show the dialog and then create or
			// pick the patient through processPatient.
			boolean rePrepareCase = false;
			if (!downloadCaseZip && !reOpen2D) {
				rePrepareCase = true;
			}

			if (caseObj.getContent() == null 
					&& caseObj.getContent3D() == null) {
				caseObj.setEncryptedContentXML(m_CloudServices.getContentXMLAsStream(fileName));
			}
			// When parsing failed the patient is left unresolved here;
			// processAndImportCloudContent reparses from the downloaded package.
			if (caseObj.isContentParsingDone()) {
				if (caseObj.getPatient() == null) {
					fetchPatientFromCaseXml(rePrepareCase, fileName, caseObj);

					boolean openAsImported = reOpen2D;
					boolean processCaseImport = openAsImported || downloadCaseZip;

					if (processCaseImport) {
						selectOrCreateActivePatient(caseObj, true);
					}
				}
			} else {
				System.out.println("Exception in content parsing from encrypted xml... Trying again after downloading the full package.");
			}

			if (downloadCaseZip) {
				m_DownloadButton.setEnabled(false);
				receiveFile(caseObj, reOpen2D);

			} else if (reOpen2D) {

				System.out.println("importing previously downloaded files.. " + fileName);
				boolean openAsImported = true;
				receiveFile(caseObj, openAsImported);
			} else {
				// Opening counts only when a patient is known and openImportedCloudCase returns
				// true; a failed open falls through to the re-download offer.
				if (caseObj.getPatient() != null) {
					if (openImportedCloudCase(caseObj, false)) {
						return;
					}
				}

				// A case deleted in the cloud, or being deleted, cannot be downloaded again, so
				// only the not-available message is shown. The confirm dialog returns YES_OPTION,
				// which JOptionPane defines with the same value as OK_OPTION, so the check below
				// accepts Yes.
				if (caseObj.getFileStatus() != CloudConstants.STATUS_DELETED
						&& caseObj.getFileStatus() != CloudConstants.STATUS_DELETE_IN_PROGRESS) {
					System.out.println("Re-open file, status: " + caseObj.getFileStatus());
					String msg = "<html>" + ResBase.MSG_CLOUD_CASE_NOT_FOUND + "<br />" + ResBase.MSG_LOAD_CLOUD_CASE_AGAIN + "?" + "</html>";
					int option = JOptionPane.showConfirmDialog(this, msg,
							ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
					if (option == JOptionPane.OK_OPTION) {
						// Before the re-download, the patient is sought with the selection dialog
						// allowed, since downloadCaseZip is false here, and processPatient then
						// creates it or adds its person type attribute.
						if (caseObj.getPatient() == null) {
							fetchPatientFromCaseXml(downloadCaseZip, fileName, caseObj);

							try {
								processPatient(caseObj);
							} catch (Exception e) {
								RxLogWriter.writeLogMsg("Failed to process patient: " + e.getMessage());
								e.printStackTrace(System.out);
							}
						}

						RxLogWriter.writeLogMsg("Cloud: Already downloaded patient/case not found from current database. Downloading again.");
						receiveFile(caseObj, reOpen2D);
					}
				} else {
					RxLogWriter.writeLogMsg("Cloud: Cloud patient no longer available in current database.");
					JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_CASE_NO_AVAILABLE, 
							ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Resolves or creates the case patient through processPatient; it does not change the
	 * application's active patient. A null result, from a cancelled id prompt, shows the
	 * cancellation message. An exception, for example when the content has no patient, is logged
	 * and, for cloud imports only, the user is asked to retry.
	 */
	private void selectOrCreateActivePatient(CCloudCase ccc, boolean cloudImport) {

		CPatient processedP = null;
		try {
			processedP = processPatient(ccc);

			if (processedP == null) {
				JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_CANCELLED, 
						ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to process patient: " + e.getMessage());
			e.printStackTrace(System.out);

			if (processedP == null) {
				RxLogWriter.writeLogMsg("Cloud package import failed due to missing patient info. Package missing content? is cloud import: " + cloudImport);
				if (cloudImport) {
					JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_FAILED_PLEASE_RETRY, 
							ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Sets the case's patient to the stored person matching the patient in the content XML, or to
	 * null when none matches, replacing any previous value. The 3D package type reads patient and
	 * attributes from the 3D content; other types read the patient from the 2D content and
	 * concatenate the attributes of all its images. The first cloud id among those attributes
	 * feeds findPatient's fallback, and rePrepareCase is passed as forceSilent. A content without
	 * patient, or a lookup error, leaves the case unchanged.
	 */
	private void fetchPatientFromCaseXml(boolean rePrepareCase, String fileName, CCloudCase caseObj) {

		Person cPatFromXml = null;
		LinkedList<ImageAttrib> imgAttribsFromXml = new LinkedList<ImageAttrib>();

		if (CloudTools.isCloudPackage3D(caseObj.getFileType())) {
			if (caseObj.getContent3D() != null) {
				cPatFromXml = caseObj.getContent3D().getPatient();
				imgAttribsFromXml = caseObj.getContent3D().getImageAttribs();
			}
		} else {
			if (caseObj.getContent() != null) {
				cPatFromXml = caseObj.getContent().getPatient();

				LinkedList<CImagePOJOLists> listForAttribs = caseObj.getContent().getImagePOJOLists();
				imgAttribsFromXml = new LinkedList<ImageAttrib>();
				for (CImagePOJOLists cimListData : listForAttribs) {
					LinkedList<ImageAttrib> curAttribs = cimListData.getImageAttribs();
					if (curAttribs != null && !curAttribs.isEmpty()) {
						imgAttribsFromXml.addAll(curAttribs);
					}
				}
			}
		}

		String cloudCaseId = lookForCloudCaseId(imgAttribsFromXml);
		Person p = null;
		try {

			if (cPatFromXml != null) {
				p = findPatient(cPatFromXml.getFirstName(), cPatFromXml.getLastName(), 
						cPatFromXml.getDateOfBirth(),
						cPatFromXml.getExternalID(), rePrepareCase,
						fileName, cloudCaseId);
				caseObj.setPatient(p);
			} else {
				RxLogWriter.writeLogMsg("Cloud: Patient in cloud content was null");
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud: Failed to check if patient already exists: " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns the string of the first cloud id attribute, or the empty string when no attribute
	 * has that type.
	 */
	private String lookForCloudCaseId(LinkedList<ImageAttrib> imgAttribsFromXml) {
		String cloudCaseId = "";
		for (ImageAttrib imageAttrib : imgAttribsFromXml) {
			if (imageAttrib.getAttribType() == CImage.AT_CLOUD_ID) {
				cloudCaseId = imageAttrib.getStringValue();
				break;
			}
		}

		return cloudCaseId;
	}

	/**
	 * Downloads and imports the case on a new thread. The case is looked up again by file name; a
	 * package already on the server is used only when its server MD5 matches the case checksum,
	 * and otherwise the server fetches it first. With the package available, internal status 30 is
	 * sent, the file streamed to the client, the list refreshed, the content imported and status
	 * 31 sent; when no valid package exists the user is told and status 27 is sent.
	 */
	protected void receiveFile(final CCloudCase caseObjFinal, 
			boolean rePreparingCaseData) {
		final String zipFilename =  caseObjFinal.getFileName();
		new Thread(new Runnable() {

			public void run() {

				boolean okToImport = false;
				CCloudCase ccc = null;

				try {
					m_DownloadInProgress = true;
					ccc = getLiveObject(caseObjFinal);

					boolean fileFoundAtServer = m_CloudServices.isFileInServerDownloadDir(ccc.getFileName());
					if (fileFoundAtServer) {
						String orcMd5Placeholder = m_CloudServices.getFileMd5OnServer(ccc);
						boolean hasMatch = (orcMd5Placeholder != null && orcMd5Placeholder.equalsIgnoreCase(ccc.getChecksum()));
						fileFoundAtServer = hasMatch;
					}

					if (!fileFoundAtServer) {
						fileFoundAtServer = downloadFileOnServer(ccc);
					}

					if (fileFoundAtServer) {

						updateInternalStatusAtServer(ccc, 30);
						m_CloudServices.streamFileFromServerToClient(zipFilename);
						m_CloudServices.updateReceivingCases();

						okToImport = processAndImportCloudContent(ccc, true);
						updateInternalStatusAtServer(ccc, 31);
					} else {
						JOptionPane.showMessageDialog(null, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD,
								ResBase.L_TALTALOR_ONLINE, 
								JOptionPane.ERROR_MESSAGE);
						updateInternalStatusAtServer(ccc, 27);
					}
				} catch (Exception ra) {
					System.out.println("Failure in handling the dl process in Client");
				} finally {
					m_DownloadInProgress = false;
					// finally runs even after an exception, which is only printed and leaves
					// okToImport false. After a successful import the extracted folder, the local
					// zip and the server transfer copy are removed, the case caches are cleared
					// and the case is opened with confirmation.
					if (okToImport) {

						if (ccc != null) {
							RxLogWriter.writeLogMsg("Imported successfully case " + ccc.getCaseId());
						}
						if (ccc != null) {
							String unzipLocation = CloudTools.getExtractFolder(ccc.getCaseId());
							File unzipDir = new File(unzipLocation);
							if (unzipDir != null && unzipDir.exists() && unzipDir.isDirectory()) {
								if (!FileTools.deleteAllFiles(unzipDir)) {
									RxLogWriter.writeLogMsg("Failed to delete extracted temp files in " + unzipLocation);
								}
								if(unzipDir.exists()) {
									unzipDir.delete();
								}
							}
						}

						File fileToRemoveInCloudDlFolder = new File(CloudTools.getDownloadFolder() + zipFilename);
						if (fileToRemoveInCloudDlFolder != null && fileToRemoveInCloudDlFolder.exists()) {
							RxLogWriter.writeLogMsg("Cloud dl: Deleting file:" + fileToRemoveInCloudDlFolder.getAbsolutePath());
							if (!fileToRemoveInCloudDlFolder.delete()) {
								System.out.println("Failed to delete file on client " + zipFilename);
							}
						} else {
							RxLogWriter.writeLogMsg("Cloud dl: Could not find file \"" + zipFilename + "\" for deleting!");
						}

						if (!m_CloudServices.deleteTransferFileFromServer(zipFilename, 2 )) {
							System.out.println("Failed to delete file on server (maybe removed already) " + zipFilename);
						}

						if (ccc != null) {
							ccc.cleanCaches();
							openImportedCloudCase(ccc, true);
						}

					} else {

						// The error code shows whether the case object was missing (EC51n) or the
						// import failed (EC52i), followed by the first six characters of case ids
						// longer than six: case "abcdefgh" gives "EC52iabcdef". A lookup returning
						// null throws at its first use and also ends as EC51n.
						boolean caseObjMissing = (ccc == null);
						RxLogWriter.writeLogMsg("Failed to import case file: " + (caseObjMissing ? " case obj null!" : ccc.getCaseId()));
						String  errStr = caseObjMissing ? "EC51n" : "EC52i";
						if (ccc != null && ccc.getCaseId() != null && ccc.getCaseId().length() > 6) {
							errStr = errStr + ccc.getCaseId().substring(0, 6);
						}
						JOptionPane.showMessageDialog(null, 
								"Cloud content import failed. Could not retrieve content information (Error " + errStr + ").",
								ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}).start();
	}

	/**
	 * Fetches the facade's current case object for the file name rather than using the passed
	 * instance.
	 */
	private CCloudCase getLiveObject(CCloudCase caseObjFinal) {
		return getLiveObject(caseObjFinal.getFileName());
	}

	private CCloudCase getLiveObject(String fileName) {
		return m_CloudServices.getReceivingCaseListObj(fileName);
	}

	/**
	 * Asks the server to fetch the package from the cloud, sending status 26 first, and returns
	 * whether a valid copy is there afterwards. It is valid when the server MD5 is non-empty and
	 * equals the case checksum ignoring case, or when the case has no checksum, the server reports
	 * some MD5 and the response was 200 or 206. A 200 or 206 response with a mismatching file
	 * sends status 27; any other response shows an error message chosen by its code.
	 */
	private boolean downloadFileOnServer(CCloudCase caseObjFinal) {
		boolean  fileDownloadedOnServer= false;

		CCloudCase ccc = caseObjFinal;
		RxLogWriter.writeLogMsg("Cloud: Downloading file on server " + caseObjFinal.getFileName());

		updateInternalStatusAtServer(caseObjFinal, 26);
		int downloadStatusResp = m_CloudServices.importFileWS(ccc);

		String orcMd5Placeholder = m_CloudServices.getFileMd5OnServer(caseObjFinal);
		if (orcMd5Placeholder != null && !orcMd5Placeholder.isEmpty()
				&& orcMd5Placeholder.equalsIgnoreCase(caseObjFinal.getChecksum()) ) {
			fileDownloadedOnServer = true;
		} else if (caseObjFinal.getChecksum() == null && orcMd5Placeholder != null
				&& (downloadStatusResp == 200 || downloadStatusResp == 206)) {
			fileDownloadedOnServer = true;
		} else {
			if (downloadStatusResp == 200 || downloadStatusResp == 206) {
				updateInternalStatusAtServer(ccc, 27);
			} else {
				showCloudErrorOnImport(downloadStatusResp, caseObjFinal.getFileName());
				fileDownloadedOnServer = false;
			}
		}
		return fileDownloadedOnServer;
	}

	/**
	 * Logs the failed response code and shows a dialog whose text depends on it; codes 500, 503,
	 * 417 and 204 get their own wording, and any other code gets a generic message and an extra
	 * log line.
	 */
	private void showCloudErrorOnImport(int downloadStatusResp, String zipFilename) {
		RxLogWriter.writeLogMsg("Cloud: Import failed for file " + zipFilename + ". Error code " + downloadStatusResp);

		if (downloadStatusResp == 500) {

			JOptionPane.showMessageDialog(null, "<html>" + ResBase.ERR_DOWNLOAD_FAILED + "<br />" + ResBase.E_SERVER_UNABLE_TO_PROCESS +
					" (" + Integer.toString(downloadStatusResp) + "). " + ResBase.L_TRY_AGAIN_LATER + "<br />" , ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);

		} else if (downloadStatusResp == 503) {

			JOptionPane.showMessageDialog(null, "<html>" + ResBase.ERR_DOWNLOAD_FAILED + "<br />"
					+ ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " " + Integer.toString(downloadStatusResp) + ").<br />" + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + "</html>", ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);

		} else if (downloadStatusResp == 417) {

			JOptionPane.showMessageDialog(null, "<html>" + ResBase.ERR_DOWNLOAD_FAILED + "<br />"
					+ ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " " + Integer.toString(downloadStatusResp) + ").<br />" + ResBase.E_UNDER_HEAVY_TRAFFIC + " " + ResBase.L_TRY_AGAIN_LATER + "</html>", ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);

		} else if (downloadStatusResp == 204) {

			JOptionPane.showMessageDialog(null, "<html>" + ResBase.ERR_DOWNLOAD_FAILED + "<br />"
					+ ResBase.E_NO_CONTENT_RECEIVED + " (" + RxText.E_ERROR + " " + Integer.toString(downloadStatusResp) + ").<br />" + ResBase.L_CHECK_NETWORK_AND_PROXY + "</html>", ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);

		} else {
			RxLogWriter.writeLogMsg("Cloud: Export failed. Error " + downloadStatusResp);
			JOptionPane.showMessageDialog(null, ResBase.ERR_DOWNLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(downloadStatusResp) + ")", ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Passes the case and the status value unchanged to the facade.
	 */
	public void updateInternalStatusAtServer(CCloudCase ccc, int internalStatusV2) {
		m_CloudServices.updateInternalStatus(ccc, internalStatusV2);
	}

	/**
	 * Finds the table row whose case name column equals filename ignoring case and fires a cell
	 * update for column 1, so the table repaints that status from the model's current object;
	 * internalStatus is only printed, not written. Rows that fail to read are logged and skipped,
	 * and an unknown file name changes nothing.
	 */
	public void updateInternalStatusForCase(String filename, int internalStatus) {
		int rIx = -1;
		int caseStatusColumn = 1; 
		RxTableModelCloud tableModel = m_caseTable.getTableModel();
		for (int index = 0; index < tableModel.getRowCount(); index++) {
			try {
				String potentialFilename = (String)tableModel.getValueAt(index, CASE_NAME_INDEX);
				if (potentialFilename != null) {
					if (filename.equalsIgnoreCase(potentialFilename)) {
						rIx = index;
						break;
					}
				}
			} catch (Exception e) {
				System.out.println("Error fetching row: " + e.getMessage());
				e.printStackTrace(System.out);
			}
		}

		if (rIx >= 0) {
			try {
				System.out.println("Forcing update to row " + rIx + " status: " + internalStatus);

				m_caseTable.getTableModel().fireTableCellUpdated(rIx, caseStatusColumn);

			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Exception updating case row: " + e.getMessage());
			}
		}
	}
}
