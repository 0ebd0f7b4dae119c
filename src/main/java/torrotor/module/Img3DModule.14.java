package torrotor.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxPanel;
import torrotor.compare.CompareUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Swing panel for the 3D imaging module. It holds the loaded image list, the current UI and the
 * flags that keep image reads from overlapping.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {
	
	public IImagingProxy m_ImagingProxy;
	public LinkedList<ImageInfo> m_CTImages;
	
	public IRxApplication m_App;
	
	private IImagingServices	m_ImagingServices;
	
	public VoxelCubeUI m_VoxelCubeUI;
	public SectionUI m_SectionUI;
	
	private JPanel m_MainPanel;
	private MyCardLayout m_MainCardLayout;

	public ImageController m_ImageController;
	
	protected RendererPanelRT m_RendererPanel;
	
	protected JTabbedPane m_TabbedPane;
	
	public AbstractUI m_CurrentUI;
	
	public CPatient m_CPatient;
	protected CUser m_CUser;
	
	protected AbstractButton m_ButtonRadiology;
	public JComboBox m_ComboImageList;
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	
	public ProgressMonitor m_ProgressMonitor;
	
	protected boolean m_SurfaceScanEnabled = true;
	protected boolean m_JawTrackingEnabled = false;
	/**
	 * Tab indices that imageLoadFinished selects when the loaded image is not shown in the
	 * explorer tab.
	 */
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	
	private String m_CurrentImage;
	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;
	private PlanController m_PlanController;
	
	private boolean m_isMPRClient;
	private boolean m_UseJawTrackingTab = false;
	
	/**
	 * Both flags are checked by onViewImage to refuse a new read while one is running.
	 */
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	
	
	// renderer orientation remembered at the last view reset
	double rotationOld = 0;
	double tiltOld = 0;
	double rollOld = 0;
	
	/**
	 * Read image from database.
	 */
	public void onViewImage() {
		
		// A new read is refused while the voxel cube is busy or a read or retrieval is in
		// progress, so only one reader thread runs at a time.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		if (m_CurrentImage != null) {
			if (m_CurrentImage == (String) m_ComboImageList.getSelectedItem()) {
				return;
			}
		}

		m_App.selectModule(this, false);
		
		// Set before the thread starts so that a second call made in the meantime hits the busy
		// check.
		m_ReadingImage = true;
		
		m_ComboImageList.setEnabled(false);
		m_ImageController.resetCursor();
		this.setCursor(WAIT_CURSOR);
		
		// Clears the shown image before the new one is read.
		setCImage(null, false);
		
		
		m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
		// Zero decide and popup delays plus a first setProgress call make the monitor appear at
		// once instead of after its default delay.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1); // to show immediately
		
		
		try {
			
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				
				/**
				 * Run the actual thread.
				 */
				public void run() {
					readImageFromDB(null, true);
					// If a retrieval is flagged after the read, the thread returns here without
					// closing the monitor, clearing m_ReadingImage or calling imageLoadFinished.
					if (m_RetreavingImage) {
						return;
					}
					
					if (m_ProgressMonitor != null) {
						// A failure while closing the monitor is ignored so the flag reset and the
						// tab switch below still run.
						try { m_ProgressMonitor.close();
						} catch (Exception ex) { }
					}
					m_ReadingImage = false;
					imageLoadFinished();
				}
			};

			// One step below the caller's priority, but never below 1. Caller at 5 gives 4, and
			// caller at 1 stays 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority()-1, 1));
			thread.start();

		} catch (Throwable t) {
			t.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", t);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			
			m_ComboImageList.setEnabled(true);
			this.setCursor(DEFAULT_CURSOR);
		}
	}

	
	private void imageLoadFinished() {
		// This is called from the reader thread, so the cursor and tab changes are posted to the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setCursor(DEFAULT_CURSOR);
				// A loaded image whose type is not 8 goes to the explorer card or tab 1. Otherwise
				// the surface or jaw tracking view is shown, if either is enabled.
				if (m_ImageController.imageAvailable() && m_ImageController.getCImage().getImageInfo() != null &&
				m_ImageController.getCImage().getImageInfo().getImageType() != 8) {
					if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
						m_MainCardLayout.show(m_MainPanel, "EXPL");
					} else {
						m_TabbedPane.setSelectedIndex(1);
					}
				} else if (m_SurfaceScanEnabled || m_JawTrackingEnabled) {
					if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
						m_MainCardLayout.show(m_MainPanel, "SURF");
					} else if (m_UseJawTrackingTab) {
						m_TabbedPane.setSelectedIndex(m_JawTrackingIndex);
						// The jaw tracking tab request is one-shot. The next load falls back to
						// the surface scan tab.
						m_UseJawTrackingTab = false;
					} else {
						m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
					}
				}
			}
		});
	}
	

	
	/**
	 * Save 2D viewport as image.
	 */
	protected void onSave2D(ActionEvent e) {
		m_CurrentUI.onSave2D(m_ImagingServices, false, false);
	}

	
	/**
	 * Import IOS scan.
	 */
	protected void onImportIOS(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		
		if (m_SectionUI == null) {
			// Polls every 100 ms for up to 1000 rounds, which is about 100 s, on the calling
			// thread. Interrupts are ignored and the polling goes on.
			int iLoops = 0;
			do {
				try {
					Thread.sleep(100); // wait 0.1s
				} catch (InterruptedException ex) { }
				iLoops++;
			} while (m_SectionUI == null && iLoops < 1000);
			
			if (m_SectionUI == null) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_IOS_IMPORT_IMPLANT_NOT_INITIALIZED,
					ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		STLImportDialog dlg = new STLImportDialog(this, m_PlanController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(),
			m_App.getMainFrame(), ResImg3D.L_STLIMPORT, true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);

		if (m_RendererPanel != null) {
			m_RendererPanel.updateSwitches();
		}
		
		dlg = null;
	}
	
	/**
	 * Open Ceph dialog and create Ceph.
	 */
	protected void onCreateCeph(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		
		// The dialog title depends on the medical property. The dialog itself is the same either
		// way.
		CephDialog dlg = new CephDialog(this, m_ImageController, m_App.getMainFrame(), RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ?
			ResImg3D.L_TRANSILU_DIALOG : ResImg3D.L_CEPH_DIALOG, true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		dlg = null;
	}
	
	/**
	 * Run when radiology button is clicked.
	 */
	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", e);
		}
	}
	
	/**
	 * Create radiology module if not already created.
	 * Show or hide 3d radiology module.
	 * @param setVisible
	 */
	public void setRadiologyDlgVisible(boolean setVisible) {
		
		// The radiology module is created lazily, only when it is being shown, and never for an
		// MPR client.
		if (m_RadiologyDlg == null && setVisible && !m_isMPRClient) {
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null) {
				m_RadiologyCtrl.m_ctrl.moduleChanged("img3d");			
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, 2));
			}
		}
		
		if (m_RadiologyDlg != null) {
			m_RadiologyDlg.setVisible(setVisible);		
		}
			
		// Keeps the toggle button in step with the requested state, including when it is called
		// directly rather than from the button.
		if (m_ButtonRadiology != null) {
			m_ButtonRadiology.setSelected(setVisible);
		}
	}
	
	/**
	 * Create radiology view.
	 * @param viewName
	 * @return View.
	 */
	public CView3d createRadiologyView(String viewName) {
		if (!m_ImageController.imageAvailable()) {
			return null;
		}
		CView3d view3d = m_CurrentUI.createRadiologyView(viewName);
		return m_ImageController.addRadiologyView(view3d);
	}
	
	/**
	 * Set exposure view.
	 * @param viewid	Id of the view.
	 * @return Always false.
	 */
	public boolean setRadiologyView(int viewid) {
		boolean result = false;
		try {
			CView3d selectedv = null;
			CImage cimage = m_ImageController.getCImage();
			if (cimage != null) {
				selectedv = cimage.getView3d(viewid);
			}

			if (selectedv != null) {
				// Only views of type 7 are handled. Attribute 28 carries the module key, and its
				// absence throws into the catch below.
				if (selectedv.getViewType() == 7) {

					String moduleName = selectedv.getViewAttribute(28)
					.getStringValue();
	
					setSelectedCard(getIndex(moduleName));

					// The view is applied only if the card switch above made the matching UI
					// current.
					if (moduleName.equals(m_CurrentUI.getUIKey())) {
						m_CurrentUI.setView(0, selectedv, true, true);
					}

				}
			} else {
				System.out
				.println("Img3dModule: setRadiologyView: cannot find radiology view ID " + viewid
				+ " for current cimage");
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Store current image in viewport.
	 */
	public void storeCurrentCImage() {
		if (m_ImageController.imageAvailable()) {
			m_ImageController.storeCurrentView();
			m_ImageController.updateImage(this, m_ImageController.getCImage());
		}		
	}

	
	/**
	 * Save 3d view function.
	 */
	public void onSave3DView() {
		
		// In UI "M" with no second volume loaded, this action imports a volume instead of saving a
		// view.
		if (m_CurrentUI.getUIKey().equals("M") && !m_ImageController.imageAvailable(1)) {
			((CompareUI) m_CurrentUI).importVolume();
			return;
		}

		Object selectionValues[] = null; // array of values, or null
		String selectedValue = new String();

		Object o = JOptionPane.showInputDialog(
			this,ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
			ResImg3D.MSG_SAVE_3D_VIEW_TITLE,
			JOptionPane.QUESTION_MESSAGE,
			null,
			selectionValues, selectedValue);
		if (o != null){
			// Colons are replaced because ":" separates the user's name from the UI key. For
			// example, "a:b" in UI "X" becomes "a b:X".
			o = ((String) o).replaceAll(":", " ");
			String viewName = o + ":" + m_CurrentUI.getUIKey();
			if (viewName != null && viewName.trim().length() > 0) {
				
				LinkedList views = m_ImageController.getViews(true);
				boolean nameIsDuplicate = false;
				Iterator itView = views.iterator();
				while (itView.hasNext()) {
					CView3d v = (CView3d) itView.next();
					// The comparison uses the full name including the UI key, so the same name may
					// be reused under a different UI.
					if (v != null && v.getViewName() != null && v.getViewName().equals(viewName)) {
						nameIsDuplicate = true;
						break;
					}
				}
				
				if (!nameIsDuplicate) {
				
					CubeOrientation cubeOrientations[] = m_CurrentUI.getOrientations();
					
					// The saved view comes from the first orientation. The UI's attributes come
					// first, and the view's own attributes are appended after them.
					CView3d cview = cubeOrientations[0].getView(m_CurrentUI);
					cview.setViewName(viewName);
					cview.setViewType(1);
					
					// get the view's own view3d attribs
					LinkedList attribs = cview.getViewAttributes();
					// get view3d attributes from the current UI
					LinkedList orientationAttribs = m_CurrentUI.getViewAttributes(cview.getViewID(), true);
	
					if (attribs != null) {
						orientationAttribs.addAll(attribs);
					}
					
					cview.setViewAttributes(orientationAttribs);
					
					cview.setGroupID(m_ImageController.getCurrentGroupId());
	
					
					// A sub view of type 12 is attached only when the UI has a second orientation
					// and a second image is loaded.
					if (cubeOrientations.length > 1 && m_ImageController.imageAvailable(1)) {
	
						CView3d subv = cubeOrientations[1].getView(m_CurrentUI);
						subv.setViewName(viewName);
						subv.setViewType(12);
						
						LinkedList oAtribs = new LinkedList();
						
						// get the sub view's own view3d attribs
						LinkedList subAttribs = subv.getViewAttributes();
	
						if (subAttribs != null) {
							oAtribs.addAll(subAttribs);
						}
						subv.setViewAttributes(oAtribs);
	
						subv.setGroupID(m_ImageController.getCurrentGroupId());
	
						cview.setSubImageView(1, subv);
					}
	
					// add view to image controller voxel cube
					m_ImageController.addVoxelCubeView(0, cview, 1);
	
				}
				
				if (nameIsDuplicate) {
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
				}
				
			}
		}
	}

	/**
	 * Update saved views.
	 * @param comp
	 */
	protected void onSelectView(Component comp) {
		
		LinkedList views = m_ImageController.getViews(true);

		if (views == null || views.size() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);

			return;
		}
		
		JPopupMenu viewPopup = new JPopupMenu(ResImg3D.L_SAVED_3DVIEWS);
		
		JMenuItem selectInfo = new JMenuItem(ResImg3D.L_SELECT_VIEW);
		selectInfo.setEnabled(false);
		viewPopup.add(selectInfo);
		viewPopup.addSeparator();
		
		m_CurrentUI.setViews(views, viewPopup, false);
		
		// The count excludes the disabled header item and the separator, so the popup is shown
		// only if setViews added entries.
		if (viewPopup.getComponentCount()-2 > 0) {
			viewPopup.show(comp, 0, comp.getHeight());
		} else {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
		}
	}

	
	/**
	 * Delete saved view.
	 * @param comp
	 */
	protected void onDeleteView(Component comp) {
		
		LinkedList views = m_ImageController.getViews(true);
		
		if (views == null || views.size() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// When a 2D model is selected, this action deletes it after confirmation (0 is the Yes
		// answer) and does not offer view deletion.
		Object model2D = m_CurrentUI.getCurrentModel2D();
		if (model2D != null) {
			if(JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?",
				RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == 0) {
				m_CurrentUI.deleteCurrentModel2D();
			}
			return;
		}

		JPopupMenu viewPopup = new JPopupMenu(ResImg3D.L_DELETE_VIEW);
		
		JMenuItem selectInfo = new JMenuItem(ResImg3D.L_DELETE_VIEW);
		selectInfo.setEnabled(false);
		viewPopup.add(selectInfo);
		viewPopup.addSeparator();
		
		m_CurrentUI.setViews(views, viewPopup, true);
		
		if (viewPopup.getComponentCount()-2 > 0) {
			viewPopup.show(comp, 0, comp.getHeight());
		} else {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reset 3D view to initial view.
	 * Remember the rotation, tilt and roll values of the recently reset view.
	 */
	public void onResetView()  {
		m_CurrentUI.resetView();
		// Read after resetView so the stored values are the renderer's orientation after the
		// reset.
		rotationOld = m_ImageController.getRendRotation();
		tiltOld = m_ImageController.getRendTilt();
		rollOld = m_ImageController.getRendRoll();
	}
	
	/**
	 * Move image from current patient to another patient.
	 * @param image
	 */
	public void onMoveImageToOtherPatient(CImage image) {
		
		JFrame mainFrame = m_App.getMainFrame();
		
		// A user without permission 76 needs approval from a user who has it. Setting 7 equal to 1
		// forbids switching user in the dialog, and setting 12 above 0 allows cancelling.
		if (!m_CUser.hasPermission(76)) {
			boolean allowUserChange = true;
			if (RxSettings.getGN(7, -1) == 1) {
				allowUserChange = false;
			}

			boolean allowCancel = (RxSettings.getGN(12, 0) > 0);

			LoginDialog appDiag = new LoginDialog(mainFrame, m_App.getResourceProxy(),
				true, allowUserChange, ResImg.L_APPROVAL_FOR_MOVE_IMAGE, RxText.T_ERR_APPROVAL, true, allowCancel);
			appDiag.setLocationRelativeTo(this);
			CUser user = appDiag.getApproval(this);
			if (user == null || !user.hasPermission(76)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE,
					JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		PatientSelectionDlg dlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		
		dlg.setVisible(true);
		if (dlg.getReturnValue() == 0) {
			CPatient suggestedPatient = dlg.getSelectedPatient();
			
			// check if current patient has been suggested
			if (suggestedPatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT,
					ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// update patient ID
			ImageInfo movedInfo = new ImageInfo(image.getImageInfo());
			movedInfo.setPatientID(suggestedPatient.getPersonID());
			movedInfo.setUpdatedBy(m_CUser.getPersonID());
			movedInfo.setUpdatedDate(0);
			movedInfo.setUpdatedTime(0);
			
			CImage movedImage = new CImage(movedInfo, null);
			
			try {
				m_ImagingProxy.updateImage(movedImage);
				JOptionPane.showMessageDialog(this, ResImg.MSG_IMG_MOVED_TO + " " + suggestedPatient.getName(
					RxSettings.getGN(51, 0)), ResImg.L_MOVE_IMAGE,
					JOptionPane.PLAIN_MESSAGE);
			} catch (Throwable t) {
				String errorMsg = ResImg.E_UPDATE_IMAGE + " " + image.getImageID() + "\n" + t;
				RxLogWriter.writeLogMsg(errorMsg, true);
				JOptionPane.showMessageDialog(this, errorMsg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				// On failure the local image list is left unchanged.
				return;
			}
			
			int movedImageId = image.getImageID();

			// remove from image list
			if (m_CTImages != null) {
				// Every entry with the moved image's ID is removed, not just the first.
				ListIterator li = m_CTImages.listIterator();
				while (li.hasNext()) {
					if (movedImageId == ((ImageInfo) li.next()).getImageID()) {
						li.remove();
					}
				}
			}
			// The list is refreshed even when m_CTImages is null.
			setImageList(m_CTImages, false, true);

		}
	}

	/**
	 * Load and process a 2D image, with the last flag off.
	 */
	public void process2DImage(LinkedList<CDecodedImage> images, boolean setImageListCombo,
	ProgressMonitor progressMonitor, boolean reset, boolean handle2DIcon, boolean loadFromFile) {
		process2DImage(images, setImageListCombo, progressMonitor, reset, handle2DIcon, loadFromFile, false);
	}
}
