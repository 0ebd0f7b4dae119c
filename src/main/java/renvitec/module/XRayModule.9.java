package renvitec.module;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.LayoutChooserDlg;
import belsatec.uikit.RxPanel;
import renvitec.cam.IRMIEventListener;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.tools.ImagePaintTools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;

import vallanix.cloud.CloudLoginDlg;
import vallanix.res.ResResource;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {
    
	protected IImagingProxy			m_ImagingProxy;
	private IResourceProxy			m_ResourceProxy;
	protected IRxApplication 		m_App;
    protected Frame 				m_MainFrame;
    protected CPatient 				m_CPatient;
    protected ImgLoader 			m_ImgContext;
    protected CUser 				m_CUser;
	public static DidapiWrapper		m_DidapiWrapper = null;
	protected CloudSenderDlg		m_cloudSenderDlg = null;	
	protected DDXSenderDlg			m_ddxSenderDlg = null;
	protected AbstractButton		m_ButtonShowOverview;
	protected ImgOverviewPanel2		m_OverviewPanel;
	protected MainImageFrame 		m_ImageFrame;
	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices			m_DDXServices;
	JPanel 							fullscreenmain;
    JPanel 							panelmain;
	JPanel							m_InnerYPanel;

    private volatile boolean		m_PreparingImage;
	ImageAdjustment m_ImageAdjustmentDlg;
	Container m_OldParent = null;
	IRMIEventListener				m_RMIEventListener = null;
	Process							m_IntraCamProcess;
	public volatile boolean			m_IntraCamActive = false;
	volatile boolean 				m_IntraCamLaunching = false;
    

	/**
	 * Implements IRxImagingModule:showOverview
	 */
	@Override
	public void showOverview(boolean show) {
		if (panelmain != null && show)  {
			fullscreenmain.setVisible(false);
			panelmain.setVisible(true);
		}
		if (m_ImageAdjustmentDlg != null && show) {
			// Only the setVisible call depends on isShowing. The panel restore below runs whenever
			// the adjustment dialog exists and show is true.
			if (m_ImageAdjustmentDlg.isShowing())
				m_ImageAdjustmentDlg.setVisible(false);
				// Puts the overview panel back into the parent saved by prepareOverview.
				// m_OldParent is then cleared so that the move can happen again.
				if (m_OldParent != null && m_OverviewPanel.getParent() != null) {
					m_OverviewPanel.getParent().remove(m_OldParent);
					m_OldParent.add(m_OverviewPanel);
					sizeImageBrowser(m_OldParent.getSize());
					m_OverviewPanel.showTabButtons(false);
					m_OverviewPanel.resize();
					m_OldParent = null;
				}	
		}
		m_ButtonShowOverview.setSelected(show);
		// The overview layout is skipped while an image is being prepared. The button's selected
		// state is still updated.
		if (!m_PreparingImage)
			onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		revalidate();
		repaint();
	}
	
	/**
	 * Runs only once until m_OldParent is cleared. The size limits are reset to null first so that
	 * getMinimumSize reports the panel's natural height before the new split is set.
	 */
	private void prepareOverview() {
		// Moves the overview panel from its original parent into the inner panel
		if (m_OldParent == null) {
			m_OldParent = m_OverviewPanel.getParent();
			m_OverviewPanel.getParent().remove(m_OverviewPanel);
			m_OverviewPanel.setMinimumSize(null);
			m_OverviewPanel.setPreferredSize(null);
			m_OverviewPanel.setMaximumSize(null);
			m_OverviewPanel.getComponent(0).setMinimumSize(null);
			m_OverviewPanel.getComponent(0).setPreferredSize(null);
			m_OverviewPanel.getComponent(0).setMaximumSize(null);
			int height = m_OverviewPanel.getMinimumSize().height;
			// Reserves 300 pixels of width beside the overview and the main image panel. The same
			// offset is used in onShowOverview.
			m_OverviewPanel.setPreferredSize(new Dimension(getWidth() - 300,height));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight() - height));
			m_InnerYPanel.add(m_OverviewPanel);
			m_OverviewPanel.showTabButtons(true);
		}
	}

	/**
	 * Invoked when show overview button is clicked
	 */
	protected void onShowOverview(ActionEvent evt) {
		AbstractButton src = (AbstractButton)evt.getSource();
		m_OverviewPanel.setVisible(src.isSelected());
		if (src.isSelected()) {
			int height = m_OverviewPanel.getMinimumSize().height;
			// A stored height greater than 0 overrides the minimum height. The main image panel
			// gets the rest of this module's height.
			if (m_OverviewPanel.m_StoredHeight > 0) {
				height = m_OverviewPanel.m_StoredHeight;
				System.out.println("XRayModule:onShowOverview:using stored height:" + height);
			}
			Dimension dim = getSize();
			Dimension upperDim = new Dimension(dim.width,height);
			Dimension lowerDim = new Dimension(dim.width,dim.height - height);
			if (m_ImageAdjustmentDlg != null) {
				JPanel ipanel = m_ImageAdjustmentDlg.getInnerPanel();
				// The upper area is narrowed by the adjustment panel's width. Only
				// sizeImageBrowser uses it, and it ignores the size.
				upperDim.width -= ipanel.getWidth();
				System.out.println("ControlPanel WIDTH:" + ipanel.getWidth() + ":xray width:" + dim.width + ":lower width:" + upperDim.width);
			}
			m_OverviewPanel.setPreferredSize(new Dimension(getWidth() - 300,height));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight() - height));
			sizeImageBrowser(upperDim);
		}
		else  {
			System.out.println("XRayModule:onShowOverview:Source Button Was Not Selected");
			int height = m_OverviewPanel.getPreferredSize().height;
			Dimension dim = getSize();
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight()));
		}
		repaint();
	}

	protected void onSelectLayout() {
		ImageLayout selectedLayout = m_ImageFrame.getCurrentLayout();
		LayoutChooserDlg dlg = new LayoutChooserDlg(m_MainFrame,selectedLayout);	

		dlg.setVisible(true);
		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			try {
				selectedLayout = dlg.getSelectedLayout();
				if (selectedLayout != null) {
					m_ImageFrame.setImageLayout(selectedLayout,true);
					repaint();
				}

			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
		}
	}

	protected void onCloseAll() {
		m_ImageFrame.closeAll();
		// The full-screen and panel reset runs only with the new look enabled. In either case,
		// closing all images shows the overview again if it is hidden.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			if (fullscreenmain != null) 
				fullscreenmain.setVisible(false);
			if (panelmain != null)
				panelmain.setVisible(true);
			if (m_ImageAdjustmentDlg != null) {
				m_ImageAdjustmentDlg.setVisible(false);
				m_ImageAdjustmentDlg.clear();
			}
				if (m_OldParent != null && m_OverviewPanel.getParent() != null) {
					m_OverviewPanel.getParent().remove(m_OldParent);
					m_OldParent.add(m_OverviewPanel);
					Dimension d = m_OldParent.getSize();
					System.out.println("OLDPARENT SIZE:" + d + ":P:" + m_OldParent.getClass().getName());
					sizeImageBrowser(d);
					m_OverviewPanel.showTabButtons(false);
					m_OverviewPanel.resize();
					m_OldParent = null;
				}	
			m_OverviewPanel.clearSelection();

		}

		if (!m_OverviewPanel.isVisible())
			showOverview(true);
	}
	
	/**
	 * The dimension is not used. The panel is flagged to resize and repainted, and revalidate is
	 * deferred to the event queue so it runs after the current layout change.
	 */
	private void sizeImageBrowser(final Dimension dimension) {
		m_OverviewPanel.m_Resize = true;
		m_OverviewPanel.repaint();
		SwingUtilities.invokeLater(new Runnable() {		
			public void run () {
				m_OverviewPanel.revalidate();
			}
		});
	}
	
    public void onCapturePan() {
    	if (m_DidapiWrapper == null)
    		return;
    	
    	captureImage(1, null);
	}

	public void onCaptureCeph() {
    	if (m_DidapiWrapper == null)
    		return;
    	
		captureImage(2, null);
	}

	public void onCaptureIntra(boolean withPatient, boolean withMapping) {
    	if (m_DidapiWrapper == null)
    		return;
    	
		CImagingPlan cip = getPlanForImageType(3, withPatient ? 1 : 2);

		// Permission 74 allows exposure without a plan. Otherwise the patient must exist, have
		// attribute 5 equal to 2, and the user must hold permission 79, or a warning is shown and
		// nothing is captured.
		if (cip == null && !m_CUser.hasPermission(74)) {
			// without a plan, only test patients may be exposed, and only with the matching right
			int pflag = -1;
			if (m_CPatient != null)
				pflag = m_CPatient.getAttribInt(5, -1);
			if (m_CPatient == null ||
					pflag != 2 || 
					!m_CUser.hasPermission(79)) {
				JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_XRAY,ResImg.L_INTRA_EXP,JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				System.out.println("XRayModule:captureImage:permission for virtual patients");
			}
		}

		CStudy cstudy = null;
		Frame pframe = m_MainFrame;
		if (cip != null)
			cstudy = getStudyForImagingPlan(cip);
		// The study selection is offered only when a patient is wanted and the plan gave no study.
		// If fill returns false, capture goes on with whatever cstudy holds, which may be null.
		if (withPatient && cstudy == null) {
			StudySelectionDlg sd = new StudySelectionDlg(pframe,ResImg.L_SELECT_STUDY_OR_TEMPLATE,false,withMapping);//false: no patient selection
			if (sd.fill(m_ImagingProxy, m_ImgContext,true,true)) {
				sd.setVisible(true);
				if (sd.getReturnValue() == JOptionPane.OK_OPTION) {
					cstudy = sd.getSelectedStudy();
				} else if (sd.getReturnValue() == 3) {
					cstudy = null;
				} else {
					return;
				}
			}
		}

		captureIntra(cstudy,cip);// cstudy may be null
	}


	private void onExposePsp(Component invoker) {
    	if (m_DidapiWrapper == null)
    		return;


		CImagingPlan cip = getPlanForImageType(3, 0);

		if (cip == null && !m_CUser.hasPermission(74)) {
			// without a plan, only test patients may be exposed, and only with the matching right
			int pflag = -1;
			if (m_CPatient != null)
				pflag = m_CPatient.getAttribInt(5, -1);
			if (m_CPatient == null ||
					pflag != 2 || 
					!m_CUser.hasPermission(79)) {
				JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_XRAY,ResImg.L_INTRA_EXP,JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				System.out.println("XRayModule:captureImage:permission for virtual patients");
			}
		}

		DidapiPspExposureDlg psdlg = new DidapiPspExposureDlg(m_MainFrame,m_ImageFrame.getMainPanel(),ResImg.L_INTRA_PSP_EXP,m_ImagingProxy,cip,m_CPatient,m_CUser, m_DidapiWrapper);
		psdlg.setVisible(true);
	}
		
	
	/*
	 * Intraoral camera RMI connection
	 */
	public IRMIEventListener getIntraIRMIEventListener() {
		return m_RMIEventListener;
	}

	public boolean sendCamRMIShutdown() {
		boolean flag = true;
		try {
			// Event 1 is the shutdown request. Any exception, including a missing listener, gives
			// false instead of being thrown.
			m_RMIEventListener.eventReceived(1);
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	public void sendRMICommand(int command) throws Exception {
		m_RMIEventListener.eventReceived(command);
	}
	
	public void clearCamStatusFlag() {
		m_IntraCamActive = false;
		m_IntraCamLaunching = false;
	}

	public InputStream getIntraCamProcErrorStream() {
		return m_IntraCamProcess.getErrorStream();
	}	
	/*
	 * CAM connector
	 */
	public void onCaptureCam() {
		// This checks only m_IntraCamActive, not m_IntraCamLaunching. The camera work runs on a
		// new thread so that starting the process does not block the event thread.
		if (m_IntraCamActive == false) {
			new Thread(new Runnable() {
				public void run() {
					onCaptureCamThread();
				}
			}).start();
		} else {
			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam process already running or trying to start");
			JOptionPane.showMessageDialog(m_MainFrame,ResResource.MSG_ANOTHER_INTRACAM_PROCESS ,ResResource.T_MULTIPLE_PROCESS, JOptionPane.ERROR_MESSAGE);			
		}
	}
		
	
	/*
	 * DDX sender
	 */
	public void onDDXExport() {
		
		String dB = ResResource.L_DDX_DIALOG;
		CUser cu = m_App.getCurrentUser();
		if (cu != null)	{
			String pbk = cu.getCPerson().getDDXPublicKey();
			String prk = cu.getCPerson().getDDXPrivateKey();
			boolean uDDX = false;
			// Both keys must be present and longer than 20 characters before they are passed to
			// the DDX services. Only then is the user's name appended to the dialog title.
			if (prk != null && pbk != null && prk.length() > 20 && pbk.length() > 20)
				uDDX = true;

			if (uDDX) {
				m_DDXServices.setUserKeys(pbk, prk);

				if (cu != null) {
					String fn = cu.getFirstName();
					String ln = cu.getLastName();
					dB += " (" + fn + " " + ln + ")";
				}
			}
			
			
		}
		
		LinkedList tmpList = m_ImageFrame.getImageList();
		
		int tcount = m_ImageFrame.getImageCount();
		
		

		boolean noSync = tmpList.isEmpty();
		
		ImageInfo[] imageInfos = new ImageInfo[tcount];
		LinkedList[] imageTags = new LinkedList[tcount];

		// Because noSync is tmpList.isEmpty(), this runs exactly when the list is not empty. It
		// assumes getImageCount() is not larger than the list size, since get(i) runs up to
		// tcount.
		if (tmpList.size() != 0 || !noSync) { //if the imagefolder is empty
		    for (int i = 0; i < tcount; i++) {                   
	            CDecodedImage di = (CDecodedImage) tmpList.get(i);
	            CImage ci = di.getCImage();
	            ImageInfo ii = ci.getImageInfo();
	            imageInfos[i]= ii;
	            imageTags[i] = ci.getAttributes();
	        }	        
		} 
		// The dialog is created once and reused. Later calls only refresh its image data and
		// accounts.
		if (m_ddxSenderDlg == null) {		
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, null, m_MainFrame, dB, false, null);
		}

		m_ddxSenderDlg.setImageData(imageInfos, imageTags);
		m_ddxSenderDlg.setVisible(true);		
		m_ddxSenderDlg.updateAccounts();
		
		// Export the image files in the background and hand them to the dialog
		new Thread(new Runnable() {
			public void run() {
				try {
					fetchFilesForDDXExport();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}).start();
	}
	
	/**
	 * Exports the viewed images to the DDX export folder on the calling thread. It then replaces
	 * the dialog's image data and file names with the results. The DDX dialog must already exist,
	 * since m_ddxSenderDlg is used without a null check.
	 */
	public void fetchFilesForDDXExport() {
		
		LinkedList allImages = new LinkedList();
		LinkedList viewedImages = m_ImageFrame.getViewedImages(allImages);
		
		int pcount = 1;	
		int tcount = viewedImages.size();
		String[] filesToSend = new String[tcount];
		
		ImageInfo[] imageInfos = new ImageInfo[tcount];
		LinkedList[] imageTags = new LinkedList[tcount];
		String folderName = DDXTools.getDDXExportFolder();	
		String imageName;
		int mtsize = 0;
		
		for (Iterator it = viewedImages.iterator(); it.hasNext();) {
			CDecodedImage di = (CDecodedImage) it.next();

			String imagetype = di.getImageInfo().getImageFormat();
			String defaultType = "jpg";
			
			// Works on a copy of the image info, so setImageSize below changes only the exported
			// metadata and not the loaded image.
			ImageInfo ii = new ImageInfo((ImageInfo) di.getImageInfo());
			CPatient pCreator = m_CPatient;
			CPerson person = null;
			person = ExportTools.getOperatorForImage(m_ResourceProxy, ii);
			CImage ci = di.getCImage();
        	LinkedList implantsToMeta = ci.getImplants();
        	ImageView iv = new ImageView(di);
        	iv.setShowAnnotationsMode(true);
        	iv.setShowMeasurementsMode(true);
        	STLSplitter splitter = m_ImageFrame.getSTLSplitter();
        	// Implants marked deleted are skipped. Those with a source file get their voxel bytes
        	// from the frame's STL splitter, so the exported view draws the implant shapes.
        	if (implantsToMeta != null && implantsToMeta.size() > 0) {

            	Vector implantsV = new Vector();
            	double pxSize = ci.getCalibScale();
            	if (implantsToMeta != null) {
	                for (Iterator it1 = implantsToMeta.iterator(); it1.hasNext();) {
	                    CImplant implant = (CImplant) it1.next();
	                    if (implant.isDeleted())
	                    	continue;
	                    ImplantShape2D is = new ImplantShape2D(implant,pxSize);
	                    String stlfile = implant.getImplant().getSourceFile();
	                    if (stlfile != null) {
	                    	is.setVoxelBytes(splitter.getVoxelBytes(stlfile));
	                    }
	                    implantsV.add(is);
	                }
	            }
	        	iv.updateImplants(implantsV);
            }
			// pcount goes 1, 2, 3 across the loop and tcount is the total. With three viewed
			// images, the calls get (3,1), (3,2) and (3,3).
			imageName = ImgExporter.exportImage(this, folderName, DDXTools.createImageFileName(ii, ci.getAttributes()), di, tcount, pcount++, 0, false,defaultType , m_ImagingProxy, false, false, false, pCreator, person, iv,true);

			// A null name means the export of that image failed. Only successful exports go into
			// the arrays, packed from index 0 by mtsize. With 3 images where the second fails, the
			// slots are [img1, img3, null], and the trailing entries stay null.
			if (imageName != null) {
				mtsize++;
				File outputFile = new File(imageName);
				ii.setImageSize((int)outputFile.length());
				filesToSend[mtsize-1] = imageName;
				imageInfos[mtsize-1] = ii;
				imageTags[mtsize-1] = ci.getAttributes();
			}
		}	
		
		m_ddxSenderDlg.setImageData(imageInfos, imageTags);
		m_ddxSenderDlg.setFileNames(filesToSend);
		
	}

	public void onSmileDesignZipExport(LinkedList<CDecodedImage> allImages, String title, boolean exportXml)
	{
		new CloudSenderDlg(this, m_CUser, m_App, m_ImagingProxy,
				this, m_MainFrame, "Cloud Export", true, true, null, false, true)
				.createSmileDesignNonCloudPackage(allImages, title, exportXml);
	}
	
	
	/**
	 * Smile-Cloud exporter dialog
	 */
	public void onCloudExport() {
		onCloudExport(m_ImageFrame.getImageList(), false);
	}
	
	/**
	 * Smile-Cloud exporter dialog
	 */
	public void onCloudExport(LinkedList<CDecodedImage> allImages, final boolean exportXml) {

		final CUser loggedUser = m_App.getCurrentUser();
		String pib = loggedUser.getCPerson().getCloudUserName();

		boolean authenticationSuccess = false;

		// Without a session, a login is attempted. With one, only the cloud keys are checked.
		// Export goes ahead only if that step succeeds and the service still reports the user as
		// authenticated.
		if (!m_CloudServices.isAuthenticated(pib)) {
			CloudLoginDlg loginDlg = new CloudLoginDlg(
					m_App, loggedUser, ResBase.L_CLOUD_LOGIN, true);

			loginDlg.connectCloud();
			authenticationSuccess = loginDlg.isConnectionOk();
			loginDlg.setVisible(false);
		} else {
			CloudLoginDlg loginDlg = new CloudLoginDlg(
					m_App, loggedUser, ResBase.L_CLOUD_LOGIN, true);
			authenticationSuccess = loginDlg.checkCloudKeys();
			loginDlg.setVisible(false);
		}

		CUser cu = m_App.getCurrentUser();
		pib = cu.getCPerson().getCloudUserName();

		if (authenticationSuccess && m_CloudServices.isAuthenticated(pib)) {
			final CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);

			boolean ok = checkExtraAuthentication();

			if (accInfo == null) {
				System.out.println("onCloudExport(): Account info null.");
				CloudResponseCarrier crc = m_CloudServices.getAuthenticationResponse();
				// A missing account with HTTP status 200 shows no message. Any other status shows
				// a cloud error, and a null response shows nothing.
				if (crc != null && crc.getHttpStatusCode() == 200){
					// All OK no messages!
				} else if(crc != null){
					CloudSenderDlg.showCloudError(crc.getHttpStatusCode());
				}
			} else if (!ok) {
				System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
			} else {
				final XRayModule thisObject = this;
				// This is cleared before the invokeLater is queued so that the polling thread
				// below only sees the new dialog. A dialog left from an earlier export would
				// otherwise pass the null check at once.
				m_cloudSenderDlg = null;

				SwingUtilities.invokeLater(new Runnable() {
					public void run () {
						m_cloudSenderDlg = new CloudSenderDlg(XRayModule.this, XRayModule.this.m_CUser, m_App,
								m_ImagingProxy, thisObject, m_MainFrame, "Cloud Export",
								true, true, accInfo, false, exportXml);
					}

				});

				// Copied into a final local because the anonymous Runnable below can only capture
				// final variables, and the allImages parameter is not final.
				final LinkedList<CDecodedImage> allImages2 = allImages;
				new Thread(new Runnable() {
					public void run () {

						// Polls up to 50 times at 100 ms, about 5 seconds, for the dialog that the
						// invokeLater block builds on the event thread. If it is still null after
						// that, the export quietly stops, with no message to the user.
						for (int i = 0; m_cloudSenderDlg == null && i < 50; ++i) { // 5 second allowance for GUI to set m_cloudSenderDlg
							System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + i);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace(System.out);
							}
						}

						if (m_cloudSenderDlg  == null) {
							return;
						}

						m_cloudSenderDlg.updateContactList();
						m_cloudSenderDlg.clearSelectedAttachmentsList();

						if (accInfo.getOrderStatus() == 0)
							System.out.println("Cloud order status inactive");

						m_cloudSenderDlg.setAvailableAttachments(m_ImgContext.getImages(9));

						// Without the XML export, each image is flattened with its annotations and
						// measurements drawn in. The result is stored as the processed image, so
						// the cloud package sends what the user sees.
						if (exportXml == false) {
							for (Iterator<CDecodedImage> it = allImages2.iterator(); it.hasNext();) {
								CDecodedImage di = (CDecodedImage) it.next();
								ImageView imageview = new ImageView(di);
								imageview.setShowAnnotationsMode(true);
								imageview.setShowMeasurementsMode(true);												   
								BufferedImage printImage = ImagePaintTools.getPaintedImage(di, imageview);
								di.setProcessedImage(printImage);
							}
						}

						m_cloudSenderDlg.setAccountInfo(accInfo);
						m_cloudSenderDlg.init2DCloudPackage(allImages2, m_CloudServices.getKonakartId());
						m_cloudSenderDlg.setVisible(true);
					}
				}).start();
			} // extra auth ok
		} // cloud authentication ok
	}
}
