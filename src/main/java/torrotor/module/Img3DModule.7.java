package torrotor.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

/**
 * 2D and 3D image manager (Panorama and cephalogram, CBCT, IO-scan, intra-orals
 * etc.).
 */
public class Img3DModule extends RxPanel
	implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {

	/**
	 * This must be assigned before createButtons, which passes it to
	 * DbTools.getDefaultLaunchTarget.
	 */
	public IBaseProxy m_BaseProxy;
	public IRxApplication m_App;

	//**Module data***************************************************

	/**
	 * Local settings.
	 */
	public CLocalSettings m_CLocalSettings;
	/**
	 * Settings delegator used for toolbar button visibility settings.
	 */
	private SettingsDelegator m_SettingsDelegator;

	/**
	 * Export volume or portrait toolbar button,
	 * see {@link #onExportImage(boolean)}.
	 */
	protected AbstractButton m_ButtonExport;
	/**
	 * Print portrait toolbar button,
	 * see {@link #onPrint(java.awt.event.ActionEvent)}.
	 */
	protected AbstractButton m_ButtonPrint;
	/**
	 * Show default 3D view toolbar button,
	 * see {@link #onResetView()}.
	 */
	protected AbstractButton m_ButtonReset3DView;
	/**
	 * IO scan import toolbar button,
	 * see {@link #onImportIOS}.
	 */
	protected AbstractButton m_ButtonIOScanImport;
	/**
	 * Show volume or portrait properties toolbar button,
	 * see {@link #onShowProperties()}.
	 */
	public AbstractButton m_ButtonProperties;
	/**
	 * Show radiology findings toolbar button,
	 * see {@link #onRadiologyButton()}.
	 */
	protected AbstractButton m_ButtonRadiology;
	/**
	 * 3D capture toolbar button,
	 * see {@link #onCaptureCBCT(boolean,boolean,String,boolean)}.
	 */
	private AbstractButton m_ButtonCaptureCBCT;
	/**
	 * Impression capture toolbar button,
	 * see {@link #onCaptureCBCT(boolean,boolean,String,boolean)}.
	 */
	private AbstractButton m_ButtonCaptureImpression;
	/**
	 * Eliminate artifacts toolbar button,
	 * see {@link #onCaptureCBCT(boolean,boolean,String,boolean)}.
	 */
	private AbstractButton m_ButtonEliminateArtifacts;
	/**
	 * Stitch panorama images toolbar button,
	 * see {@link #onStitch}.
	 */
	protected AbstractButton m_ButtonStitch;
	/**
	 * DICOM printing toolbar button,
	 * see {@link #onDicomPrint()}.
	 */
	protected AbstractButton m_ButtonDicomPrint;
	/**
	 * DICOM sending toolbar button,
	 * see {@link #onDicomStorage(boolean)}.
	 */
	private AbstractButton m_ButtonDicomStorage;
	/**
	 * Application launch toolbar button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchApp;
	/**
	 * PlanScan application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchPlanScan;
	/**
	 * CoDiagnostiX application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchCodiagnostix;

	/**
	 * Dolphin application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchDolphin;

	/**
	 * Nliten application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchNliten;

	/**
	 * Nobel application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchNobel;

	/**
	 * SimPlant application launcher button,
	 * see {@link #onLaunchApp(String)}.
	 */
	protected AbstractButton m_ButtonLaunchSimplant;

	/**
	 * Send to iPhone toolbar button,
	 * see {@link #onSendToiPhone()}.
	 */
	private AbstractButton m_ButtonSendiPhone;
	/**
	 * Save current view in 2D,
	 * see {@link #onSave2D(java.awt.event.ActionEvent)}.
	 */
	protected AbstractButton m_ButtonSave2D;
	/**
	 * Save current 3D view toolbar button,
	 * see {@link #onSave3DView()}.
	 */
	protected AbstractButton m_ButtonSave3DView;
	/**
	 * Send file to Romexis ProModel toolbar button,
	 * see {@link #onSendProModel()}.
	 */
	protected AbstractButton m_ButtonSendProModel;
	/**
	 * Materialise order button,
	 * see {@link #exportImplantsToMaterialise(int)}.
	 */
	protected AbstractButton m_ButtonExportToMaterialise;
	/**
	 * 3DDiagnostix order button,
	 * see {@link #exportImplantsToMaterialise(int)}.
	 */
	protected AbstractButton m_ButtonExportTo3DDiagnostix;

	protected AbstractButton m_ButtonExportToMaestro;
	/**
	 * Cephalogram (or transilluminator) toolbar button,
	 * see {@link #onCreateCeph(java.awt.event.ActionEvent)}.
	 */
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;

	/**
	 * Select image button, shows a pop-up menu of the images
	 * in {@link #m_ComboImageList}.
	 */
	protected AbstractButton m_SelectImage;
	/**
	 * Delete image button,
	 * see {@link #onDelete()}.
	 */
	protected AbstractButton m_ButtonDeleteImage;

	/**
	 * List of all acquisition input toolbar buttons,
	 * see {@link #onCaptureCBCT(boolean,boolean,String,boolean)}.
	 */
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();

	/**
	 * List of all module toolbar buttons.
	 */
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<>();

	/**
	 * List of all input toolbar buttons.
	 */
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	/**
	 * List of all output toolbar buttons.
	 */
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	/**
	 * List of all view toolbar buttons.
	 */
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	/**
	 * List of all image toolbar buttons.
	 */
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();
	/**
	 * Image selection combo box.
	 */
	public JComboBox m_ComboImageList;

	/**
	 * Both minimums start at 1000.0. The stitch toolbar action sets them to 0 before calling
	 * onStitch, so a toolbar-started stitch always runs with zero minimums.
	 */
	private double m_MinStitchX = 1000.0;


	private double m_MinStitchY = 1000.0;

	/**
	 * Builds every toolbar button and sorts it into m_Buttons and the group lists. m_App,
	 * m_SettingsDelegator, m_BaseProxy and m_CLocalSettings must be set before this runs, because
	 * m_App is used on the first line and m_SettingsDelegator further down. Some buttons are
	 * always created but only added to the lists when a license or setting allows it, so the
	 * fields are never null after this call even when the button is hidden.
	 */
	protected void createButtons()
	{
		//--3D----------------------------------------------------------------

		boolean bAppCeph = m_App.isModuleOrFeatureLicensed(4);

		// 3D capture

		m_ButtonCaptureCBCT = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The flags here and in the next two actions differ only in their boolean
					// values. The impression button passes true as the last argument, and the
					// artifact button passes true as the second argument.
					onCaptureCBCT(false, false, null,false);
				}
			}, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"), ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE); // NOI18N
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		m_InputButtons.add(m_ButtonCaptureCBCT);

		// Impression capture
		m_ButtonCaptureImpression = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCBCT(false, false, null,true);
				}
			}, ResImg3D.loadIcon("i_ximpression.png"),
			ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"),
			ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE); // NOI18N
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);
		m_InputButtons.add(m_ButtonCaptureImpression);

		// Eliminate artifacts

		m_ButtonEliminateArtifacts = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCBCT(false, true, null,false);
				}
			}, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), ResImg3D.loadIcon("icon_xartefact_h.png"), ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL); // NOI18N
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		m_InputButtons.add(m_ButtonEliminateArtifacts);

		// Stitch panorama
		AbstractAction stitch_action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
					// These two fields must be reset before onStitch is called, not after, because
					// onStitch runs with whatever values they hold at that moment.
					m_MinStitchX=0;
					m_MinStitchY=0;
				onStitch(null,false);
			}
		};
		
		// The medical property changes only the icons. Both branches share stitch_action, its tip
		// and its label.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			m_ButtonStitch = XRayModule.createButton(
				stitch_action,
				ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), ResImg3D.loadIcon("i_stitch2_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);    // NOI18N
		} else {
			m_ButtonStitch = XRayModule.createButton(
				stitch_action,
				ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), ResImg3D.loadIcon("i_stitch_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);    // NOI18N
		}

		m_Buttons.add(m_ButtonStitch);
		m_InputButtons.add(m_ButtonStitch);

		// Import packed 3D files

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"), ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF); // NOI18N

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), ResImg.loadIcon("icon_import_dicom_sf_h.png"), ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF); // NOI18N

		// Import from 3D
		AbstractButton b3DImport = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface_s.png"), ResImg.loadIcon("icon_import_proface_h.png"), ResImg3D.TIP_3D_IMPORT, false, false, ResImg3D.L_3D_IMPORT); // NOI18N
		m_App.isModuleOrFeatureLicensed(27);
		m_Buttons.add(b3DImport);
		m_InputButtons.add(b3DImport);


		// IO-Scan input

		m_ButtonIOScanImport = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImportIOS(e);
				}
			}, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), ResImg3D.loadIcon("i_imp_planscan_h.png"), ResImg3D.TIP_IOS_IMPORT, false, false, ResImg3D.L_IOS_IMPORT); // NOI18N
		m_Buttons.add(m_ButtonIOScanImport);
		m_InputButtons.add(m_ButtonIOScanImport);
		
		// The PlanScan launcher button is never added to the toolbar
		boolean is_license_valid = false;

		// A null element is added to m_Buttons on purpose here, after the input group and at the
		// end. Any code that walks m_Buttons must therefore allow null entries.
		m_Buttons.add(null);
		AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The remaining license days are read on each click rather than once at startup.
				// Zero or fewer days shows an error and does not launch. From 1 to 30 days shows a
				// warning and then still launches; for example, 12 days warns "will Expire in 12
				// days" and then calls onLaunchApp. More than 30 days launches with no dialog.
				int days=m_App.getModuleOrFeatureExpirationDays(31);
				System.out.println("Img3DModule:onLaunchPlanScan:license days:"+days);

				if (days <= 0) {
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Please Contact Your Dealer for an Updated License",
							"PlanScan License has Expired", JOptionPane.ERROR_MESSAGE);
					return;
				} else if (days <= 30) {
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Please Contact Your Dealer for an Updated License",
							"PlanScan License will Expire in " + days + " days", JOptionPane.WARNING_MESSAGE);
				}
				onLaunchApp("PRESET_PLANSCAN");
			}
		};

		String tip_launch = ResImg.TIP_LAUNCH_APP;


		m_ButtonLaunchPlanScan = XRayModule.createButton(
			action, ResApp.loadIcon("icon_launch_planscan.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, "PlanScan"); // NOI18N
		// This call replaces the tooltip that was passed to createButton.
		m_ButtonLaunchPlanScan.setToolTipText(
		"Start the Acme PlanScan Intraoral Scanner to Create a New Case");

		// is_license_valid is never changed from false, so this block never runs and the PlanScan
		// button is not added to any list. It is still created and given its action.
		if(is_license_valid)
		{
			m_Buttons.add(m_ButtonLaunchPlanScan);
			m_InputButtons.add(m_ButtonLaunchPlanScan);
		}

		//--Output------------------------------------------------------------

		// Export selected view or panoram

		m_ButtonExport = XRayModule.createButton(
				new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage(false);
			}
		}, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"),
				ResImg.loadIcon("icon_export_h.png"), ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT); // NOI18N

		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		// Print view

		m_ButtonPrint = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onPrint(e);
				}
			}, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR); // NOI18N
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		// DICOM print

		m_ButtonDicomPrint = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDicomPrint();
				}
			}, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), ResImg.loadIcon("icon_dicom_print_h.png"), ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT); // NOI18N
		boolean b1 = m_App.isModuleOrFeatureLicensed(7);
		boolean b2 = m_App.isModuleOrFeatureLicensed(8);
		// DICOM print is shown when either feature 7 or 8 is licensed. DICOM storage below needs
		// feature 8 (b2) alone.
		if (b1 || b2) {
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}

		// DICOM storage

		m_ButtonDicomStorage = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDicomStorage(false);
				}
			}, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"), ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE); // NOI18N
		if (b2) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		// External application launcher
		action = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(null);
				}
			};

		tip_launch = ResImg.TIP_LAUNCH_APP;
		LaunchTarget td = null;
		// The launcher tooltip falls back to ResImg.TIP_LAUNCH_APP. It is replaced only when a
		// default launch target exists and has a non-null name.
		td = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0,
			null, m_CLocalSettings, 8);

		if (td != null && td.getName() != null) {
			tip_launch = td.getName();
		}

		m_ButtonLaunchApp = XRayModule.createButton(
			action,
			ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH); // NOI18N    // NOI18N
		// This is set after createButton so that the target name overrides the generic tip given
		// there.
		m_ButtonLaunchApp.setToolTipText(tip_launch);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		// Send to iPhone

		m_ButtonSendiPhone = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSendToiPhone();
				}
			}, ResImg.loadIcon("i_send_iphone.png"), ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"), ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE); // NOI18N                                                                   // NOI18N
		// The iPhone button is listed only when setting 403 equals exactly 1.
		if (m_SettingsDelegator.getIntVal(
			403) == 1) {
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}


		// Send file to ProModel

		m_ButtonSendProModel = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSendProModel();
				}
			}, ResImg3D.loadIcon("icon_3D-print.png"), ResImg3D.loadIcon("icon_3D-print_s.png"), ResImg3D.loadIcon("icon_3D-print_h.png"), ResImg3D.TIP_PROMODEL, false, false, ResImg.L_TB_3DH_PROMODEL); // NOI18N

		m_Buttons.add(m_ButtonSendProModel);
		m_OutputButtons.add(m_ButtonSendProModel);

		m_Buttons.add(null);

		// Show as 2D

		m_ButtonSave2D = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSave2D(e);
				}
			}, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), ResImg3D.loadIcon("i_2D_dlg_h.png"), ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW); // NOI18N
		m_Buttons.add(m_ButtonSave2D);
		m_OutputButtons.add(m_ButtonSave2D);


		// Create cephalogram

		action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCreateCeph(e);
			}
		};

		// As with stitching, the medical property changes only the icons, tip and label; both
		// variants run onCreateCeph.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			// Transilluminator
			m_ButtonCeph = XRayModule.createButton(
				action,
				ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), ResImg3D.loadIcon("i_transilu_h.png"), ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU); // NOI18N 
		} else {
			// Cephalogram
			m_ButtonCeph = XRayModule.createButton(
				action,
				ResImg3D.loadIcon("i_view_right.png"), ResImg3D.loadIcon("i_view_right_s.png"), ResImg3D.loadIcon("i_view_right_h.png"), ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH); // NOI18N 
		}

		m_Buttons.add(m_ButtonCeph);
		m_OutputButtons.add(m_ButtonCeph);

		
		m_ButtonCloud = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCloudExport(false, null, null, null);
			}
		}, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT);
		
		m_ButtonDDXCloud = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onDDXExport();
			}
		}, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT);
		// With a default of 1, the cloud export button is shown unless setting 407 is explicitly
		// stored with a value other than 1.
		if(CLocalSettings.getIntVal(407,1)==1){
				
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		if(CLocalSettings.getIntVal(406)==1){
				
			m_Buttons.add(m_ButtonDDXCloud);
			m_OutputButtons.add(m_ButtonDDXCloud);
		}


		m_ButtonExportToMaterialise = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					exportImplantsToMaterialise(0);
				}
			}, ResImg3D.loadIcon("i_materialise_order.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), ResImg3D.TIP_ORDER_GUIDE, false, false, ResImg3D.L_ORDER_GUIDE); // NOI18N
		// Both order buttons need module 4 (bAppCeph). This one reads setting 419 through
		// CLocalSettings, while the next one reads 416 through m_SettingsDelegator.
		if(bAppCeph && CLocalSettings.getIntVal(419)==1){
			m_Buttons.add(m_ButtonExportToMaterialise);
			m_OutputButtons.add(m_ButtonExportToMaterialise);
		}

		m_ButtonExportTo3DDiagnostix = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					exportImplantsToMaterialise(1);
				}
			}, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false, ResImg3D.L_ORDER_SERVICES); // NOI18N
		if(bAppCeph && m_SettingsDelegator.getIntVal(416)==1){
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);
			m_OutputButtons.add(m_ButtonExportTo3DDiagnostix);
		}

		//--View--------------------------------------------------------------

		// Save 3D view

		AbstractButton b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSave3DView();
				}
			}, ResImg3D.loadIcon("i_xplor_save2.png"), ResImg3D.loadIcon("i_xplor_save2_s.png"), ResImg3D.loadIcon("i_xplor_save2_h.png"), ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW); // NOI18N
		m_Buttons.add(b);
		// This cast requires createButton to return a JButton here; any other AbstractButton would
		// throw ClassCastException. The same applies to m_ButtonReset3DView below.
		m_ButtonSave3DView = (JButton) b;
		m_ViewButtons.add(b);

		// Select 3D view
		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSelectView((Component) e.getSource());
				}
			}, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VIEW, false, false, ResImg.L_TB_3DH_SELECT_VIEW).setSelected(
				false);

		// DELETE 3D view

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDeleteView((Component) e.getSource());
				}
			}, ResImg3D.loadIcon("i_xplor_delete.png"), ResImg3D.loadIcon("i_xplor_delete_s.png"), ResImg3D.loadIcon("i_xplor_delete_h.png"), ResImg3D.TIP_DELETE_VIEW, false, false, ResImg.L_TB_3DH_DELETE_VIEW).setSelected(false);

		// Reset default 3D view

		b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onResetView();
				}
			}, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), ResImg3D.loadIcon("i_xplor_reset_h.png"), ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW);
		b.setSelected(false);
		m_Buttons.add(b);
		m_ButtonReset3DView = (JButton) b;
		m_ViewButtons.add(b);
		//--Tools-------------------------------------------------------------

		// Open radiology findings dialog.
		m_ButtonRadiology = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onRadiologyButton();
				}
			}, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS); // NOI18N
		m_ButtonRadiology.setSelected(false);
		// The radiology button is created and reset even when feature 25 is not licensed, and it
		// is listed only when that feature is licensed.
		if (m_App.isModuleOrFeatureLicensed(25)) {
			m_Buttons.add(m_ButtonRadiology);
			m_ViewButtons.add(m_ButtonRadiology);
		}

		//--Image---------------------------------------------------------------
		m_SelectImage = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu is rebuilt on every click, so it always lists the combo's current items
				// and selection. With an empty combo it shows only the disabled title and the
				// separator.
				JPopupMenu menu = new JPopupMenu(ResImg3D.L_VOLUMES);
				JMenuItem miTitle = new JMenuItem(ResImg3D.L_SELECT_VIEW);
				miTitle.setEnabled(false);
				menu.add(miTitle);
				menu.addSeparator();
				
				int count = m_ComboImageList.getItemCount();
				int iSel = m_ComboImageList.getSelectedIndex();
				for (int i = 0; i < count; ++i) {         
					final int iX = i;
					// Every combo item must be non-null, because toString is called on it
					// directly.
					String preset = m_ComboImageList.getItemAt(i).toString();

					AbstractAction action = new AbstractAction(preset) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Choosing a menu entry only changes the combo's selected index. The
							// menu itself keeps no state.
							m_ComboImageList.setSelectedIndex(iX);
						}
					};
					JRadioButtonMenuItem mi = new JRadioButtonMenuItem(action);
					menu.add(mi);
					// getSelectedIndex returns -1 when nothing is selected, and then no entry is
					// marked.
					if(i==iSel)mi.setSelected(true);
				}
				Component target = (Component) e.getSource();
				// The menu opens 16 pixels right of and below the top-left corner of the clicked
				// button.
				menu.show(target, 16, 16);

				}
			}, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image");
			// m_SelectImage is not added to any button list, so code that goes only through the
			// lists will not reach it.
			m_SelectImage.setSelected(false);
			m_SelectImage.setEnabled(true);

// Show properties dialog of current image.

			b = XRayModule.createButton(
				new AbstractAction() {

					@Override
					public void actionPerformed(ActionEvent e) {
						onShowProperties();
					}
				}, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES); // NOI18N
			// The properties button and the inactivate button below go only into m_ImageButtons,
			// not into m_Buttons.
			m_ImageButtons.add(b);
			m_ButtonProperties = b;

		// Inactivate selected image.

		b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDelete();
				}
			}, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE);    // NOI18N
		m_ImageButtons.add(b);
		m_ButtonDeleteImage = b;

		//--Applications------------------------------------------------------


		int[] oe_codes = {
			410,
			411,
			412,
			413,
			414,
			417
		};

		String[] tip_codes = {
			ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
			ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
			ResImg3D.L_LAUNCH_PRESET_NLITEN,
			ResImg3D.L_LAUNCH_PRESET_NOBEL,
			ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
			ResImg3D.L_LAUNCH_PRESET_MAESTRO
		};

		String[] preset_codes = {
			"PRESET_CODIAGNOSTIX",
			"PRESET_DOLPHIN",
			"PRESET_NLITEN",
			"PRESET_NOBEL",
			"PRESET_SIMPLANT",
			"PRESET_ORTHOSTUDIO"
		};

		// Three icons (normal, selected, hover) per application
		String[] icons = {
			"i_quick_launch_codiagnostix.png",
			"i_quick_launch_codiagnostix_s.png",
			"i_quick_launch_codiagnostix_h.png",
			"i_quick_launch_dolphin.png",
			"i_quick_launch_dolphin_s.png",
			"i_quick_launch_dolphin_h.png",
			"i_quick_launch_nliten.png",
			"i_quick_launch_nliten_s.png",
			"i_quick_launch_nliten_h.png",
			"i_quick_launch_nobel.png",
			"i_quick_launch_nobel_s.png",
			"i_quick_launch_nobel_h.png",
			"i_quick_launch_simplant.png",
			"i_quick_launch_simplant_s.png",
			"i_quick_launch_simplant_h.png",
			"i_quick_launch_maestro.png",
			"i_quick_launch_simplant_s.png",
			"i_quick_launch_simplant_h.png"
		};

		// The four arrays above are parallel: entry i of oe_codes, tip_codes and preset_codes
		// belongs with icons i*3 to i*3+2 (normal, selected, hover). For example, i = 2 uses
		// setting 412, PRESET_NLITEN and icons 6 to 8, and the switch below stores it in
		// m_ButtonLaunchNliten. Adding or reordering an entry means changing all four arrays and
		// the switch together.
		for (int i = 0; i < oe_codes.length; ++i) {
			// The loop index is copied to a final local so that each action keeps its own preset;
			// the lambda-like inner class cannot capture the changing i.
			final int ii = i;
			action = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(preset_codes[ii]);
				}
			};
			AbstractButton bOE = XRayModule.createButton(
				action,
				ResApp.loadIcon(icons[i * 3 + 0]), ResApp.loadIcon(icons[i * 3 + 1]), ResApp.loadIcon(icons[i * 3 + 2]), ResImg.TIP_LAUNCH_APP, false, false, tip_codes[i]); // NOI18N
			// A default of 0 means a launcher whose setting is absent stays off the toolbar. The
			// button is still created and stored in its field either way.
			int iVal = m_SettingsDelegator.getIntVal(oe_codes[i], 0);
			if (iVal == 1) {
				m_Buttons.add(bOE);
				m_OutputButtons.add(bOE);
			}

			// The case numbers follow the array order above, so index 5 (setting 417,
			// PRESET_ORTHOSTUDIO) is stored in m_ButtonExportToMaestro.
			switch (i) {
				case 0:
					m_ButtonLaunchCodiagnostix = bOE;
					break;
				case 1:
					m_ButtonLaunchDolphin = bOE;
					break;
				case 2:
					m_ButtonLaunchNliten = bOE;
					break;
				case 3:
					m_ButtonLaunchNobel = bOE;
					break;
				case 4:
					m_ButtonLaunchSimplant = bOE;
					break;
				case 5:
					m_ButtonExportToMaestro = bOE;
					break;
			}
		}

		m_Buttons.add(null);
	}
}
