package renvitec.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.IImagingServices;

import branovo.DidapiWrapper;

import pelvanex.TwainSource;

/**
 * Imaging module panel that builds its toolbar buttons and sorts them into lists by role.
 * m_Buttons holds every button that is shown; the capture, input, view, output and custom TWAIN
 * lists group the same button objects by role.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

	private IBaseProxy m_BaseProxy;
	protected IRxApplication m_App;
	public CLocalSettings m_CLocalSettings;

	/**
	 * Static and shared by all instances. When it is null, createButtons builds no panoramic,
	 * cephalometric, intraoral or PSP exposure buttons, and the camera button is created with the
	 * toolbar flag set.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;

	/**
	 * Filled only while m_DidapiWrapper is non-null, so it stays empty when no exposure driver is
	 * present.
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<AbstractButton>();

	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();

	private AbstractButton m_ButtonPrintEditor;
	private AbstractButton m_ButtonDicomPrintEditor;
	private AbstractButton m_ButtonDicomStorage;
	private AbstractButton m_ButtonExport;
	private AbstractButton m_ButtonLaunchApp;
	private AbstractButton m_ButtonSendiPhone;

	protected AbstractButton m_ButtonShowOverview;

	@SuppressWarnings("serial")
	protected void createButtons() {

		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;

		AbstractButton buttonCapturePan = null;
		AbstractButton buttonCaptureCeph = null;
		AbstractButton buttonCaptureIntra = null;
		AbstractButton buttonCaptureIStud = null;
		AbstractButton buttonCapturePsp = null;
		
		// The five exposure buttons exist only when the wrapper is present. Each goes into both
		// m_Buttons and m_CaptureButtons.
		if (m_DidapiWrapper != null) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};
			icon = ResImg.loadIcon("icon_xpan.png");
			icon_s = ResImg.loadIcon("icon_xpan_s.png");
			icon_h = ResImg.loadIcon("icon_xpan_h.png");
			tip = ResImg.L_PANORAMIC_EXP;
			tgl = false;
			buttonCapturePan = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_PAN_EXP);
			m_Buttons.add(buttonCapturePan);
			m_CaptureButtons.add(buttonCapturePan);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};
			icon = ResImg.loadIcon("icon_xceph.png");
			icon_s = ResImg.loadIcon("icon_xceph_s.png");
			icon_h = ResImg.loadIcon("icon_xceph_h.png");
			tip = ResImg.L_CEPHALOMETRIC_EXP;
			tgl = false;
			buttonCaptureCeph = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_CEPH_EXP);
			m_Buttons.add(buttonCaptureCeph);
			m_CaptureButtons.add(buttonCaptureCeph);

			// Feature number 20 also gates the new-study button, the partition button and the
			// study variant of the scanner button. Without it there is no study-mode intraoral
			// exposure; the plain intraoral button is still created.
			if (m_App.isModuleOrFeatureLicensed(20)) {
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						onCaptureIntra(true, false);
					}
				};
				icon = ResImg.loadIcon("icon_xintra_study.png");
				icon_s = ResImg.loadIcon("icon_xintra_study_s.png");
				icon_h = ResImg.loadIcon("icon_xintra_study_h.png");
				tip = ResImg.L_INTRA_STUDY_EXP;
				tgl = false;
				buttonCaptureIStud = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
						ResImg.L_TB_H_INTRA_STUDY);
				m_Buttons.add(buttonCaptureIStud);
				m_CaptureButtons.add(buttonCaptureIStud);
			}

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false);
				}
			};
			icon = ResImg.loadIcon("icon_xintra.png");
			icon_s = ResImg.loadIcon("icon_xintra_s.png");
			icon_h = ResImg.loadIcon("icon_xintra_h.png");
			tip = ResImg.L_INTRA_EXP;
			tgl = false;
			buttonCaptureIntra = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_INTRA_EXP);
			m_Buttons.add(buttonCaptureIntra);
			m_CaptureButtons.add(buttonCaptureIntra);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onExposePsp((Component) e.getSource());
				}
			};
			icon = ResImg.loadIcon("icon_xintra_psp.png");
			icon_s = ResImg.loadIcon("icon_xintra_psp_s.png");
			icon_h = ResImg.loadIcon("icon_xintra_psp_h.png");
			tip = ResImg.L_INTRA_PSP_EXP;
			tgl = false;
			buttonCapturePsp = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_INTRA_PSP);
			m_Buttons.add(buttonCapturePsp);
			m_CaptureButtons.add(buttonCapturePsp);
		}

		// The camera button passes this as the seventh createButton argument, so that argument
		// depends on whether the exposure driver is present. Without the driver it is true, as it
		// is for the panoramic, new-study, export and partition buttons.
		boolean removeFromToolBar = (m_DidapiWrapper == null);
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};
		icon = ResImg.loadIcon("icon_cam.png");
		icon_s = ResImg.loadIcon("icon_cam_s.png");
		icon_h = ResImg.loadIcon("icon_cam_h.png");
		tip = ResImg.L_CAPTURE_CAM;
		tgl = false;
		AbstractButton buttonCaptureCam = createButton(action, icon, icon_s, icon_h, tip, tgl, removeFromToolBar,
				ResImg.L_TB_H_INTRA_CAM);
		m_Buttons.add(buttonCaptureCam);
		m_InputButtons.add(buttonCaptureCam);

		// The scanner and TWAIN buttons go into the input lists here, after the camera button and
		// before the import buttons, so the input list keeps that order.
		createProScannerButtons();
		
		createTwainButtons();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};
		icon = ResImg.loadIcon("icon_import.png");
		icon_s = ResImg.loadIcon("icon_import_s.png");
		icon_h = ResImg.loadIcon("icon_import_h.png");
		tip = ResImg.TIP_IMPORT;
		tgl = false;
		AbstractButton buttonImportImage = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_IMPORT_IMAGE);
		m_Buttons.add(buttonImportImage);
		m_InputButtons.add(buttonImportImage);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};
		icon = ResImg.loadIcon("icon_import_dicom.png");
		icon_s = ResImg.loadIcon("icon_import_dicom_s.png");
		icon_h = ResImg.loadIcon("icon_import_dicom_h.png");
		tip = ResImg.TIP_IMPORT_DICOM;
		tgl = false;
		AbstractButton buttonImportImageFromDicom = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOM_IMPORT);
		m_Buttons.add(buttonImportImageFromDicom);
		m_InputButtons.add(buttonImportImageFromDicom);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};
		icon = ResImg.loadIcon("icon_import_dicomdir.png");
		icon_s = ResImg.loadIcon("icon_import_dicomdir_s.png");
		icon_h = ResImg.loadIcon("icon_import_dicomdir_h.png");
		tip = ResImg.TIP_IMPORT_DICOMDIR;
		tgl = false;
		AbstractButton buttonImportImagesFromDicomDir = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOMDIR_IMPORT);
		m_Buttons.add(buttonImportImagesFromDicomDir);
		m_InputButtons.add(buttonImportImagesFromDicomDir);

		if (m_App.isModuleOrFeatureLicensed(20)) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onNewStudy();
				}
			};
			icon = ResImg.loadIcon("icon_new_study.png");
			icon_s = ResImg.loadIcon("icon_new_study_s.png");
			icon_h = ResImg.loadIcon("icon_new_study_h.png");
			tip = ResImg.TIP_NEW_STUDY;
			tgl = false;
			AbstractButton buttonNewStudy = createButton(action, icon, icon_s, icon_h, tip, tgl, true,
					ResImg.L_TB_H_NEW_STUDY);
			m_Buttons.add(buttonNewStudy);
			m_ViewButtons.add(buttonNewStudy);
		}

		action = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};
		icon = ResImg.loadIcon("icon_navigator.png");
		icon_s = ResImg.loadIcon("icon_navigator_s.png");
		icon_h = ResImg.loadIcon("icon_navigator_h.png");
		tip = ResImg.TIP_IMAGE_BROWSER;
		tgl = true;
		m_ButtonShowOverview = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_IMAGE_BROWSER);
		// The overview toggle starts selected. The selection is set directly rather than through
		// the action, so onShowOverview does not run at start.
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};
		icon = ResImg.loadIcon("icon_layout.png");
		icon_s = ResImg.loadIcon("icon_layout_s.png");
		icon_h = ResImg.loadIcon("icon_layout_h.png");
		tip = ResImg.TIP_SET_LAYOUT;
		tgl = false;
		AbstractButton buttonSelectLayout = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_SET_LAYOUT);
		m_Buttons.add(buttonSelectLayout);
		m_ViewButtons.add(buttonSelectLayout);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};
		icon = ResImg.loadIcon("icon_close_all.png");
		icon_s = ResImg.loadIcon("icon_close_all_s.png");
		icon_h = ResImg.loadIcon("icon_close_all_h.png");
		tip = ResImg.TIP_CLOSE_ALL;
		tgl = false;
		AbstractButton buttonCloseAll = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_CLOSE_ALL);
		m_Buttons.add(buttonCloseAll);
		m_ViewButtons.add(buttonCloseAll);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		icon = ResImg.loadIcon("icon_export.png");
		icon_s = ResImg.loadIcon("icon_export_s.png");
		icon_h = ResImg.loadIcon("icon_export_h.png");
		tip = ResImg.TIP_EXPORT;
		tgl = false;
		m_ButtonExport = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_EXPORT_IMAGE);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};
		icon = ResImg.loadIcon("icon_export_dicom.png");
		icon_s = ResImg.loadIcon("icon_export_dicom_s.png");
		icon_h = ResImg.loadIcon("icon_export_dicom_h.png");
		tip = ResImg.TIP_EXPORT_DICOM;
		tgl = false;
		// m_ButtonExport is assigned again here, so after this line the field refers to the DICOM
		// export button, not the plain export button. Both buttons have already been added to the
		// lists.
		m_ButtonExport = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_DICOM_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};
		icon = ResImg.loadIcon("icon_export_dicomdir.png");
		icon_s = ResImg.loadIcon("icon_export_dicomdir_s.png");
		icon_h = ResImg.loadIcon("icon_export_dicomdir_h.png");
		tip = ResImg.TIP_EXPORT_DICOMDIR;
		tgl = false;
		AbstractButton buttonExportDicomDir = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOMDIR_EXPORT);
		m_Buttons.add(buttonExportDicomDir);
		m_OutputButtons.add(buttonExportDicomDir);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};
		icon = ResImg.loadIcon("icon_print_editor.png");
		icon_s = ResImg.loadIcon("icon_print_editor_s.png");
		icon_h = ResImg.loadIcon("icon_print_editor_h.png");
		tip = ResImg.TIP_PRINT_EDITOR;
		tgl = false;
		m_ButtonPrintEditor = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};
		icon = ResImg.loadIcon("icon_dicom_print_editor.png");
		icon_s = ResImg.loadIcon("icon_dicom_print_editor_s.png");
		icon_h = ResImg.loadIcon("icon_dicom_print_editor_h.png");
		tip = ResImg.TIP_DICOM_PRINT_EDITOR;
		tgl = false;
		// This button is always created, but it is listed only when feature 7 or feature 8 is
		// licensed. When it is not listed, the field still refers to it.
		m_ButtonDicomPrintEditor = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DICOM_PRINT);

		boolean hasDicomCloudStorage = m_App.isModuleOrFeatureLicensed(7);
		boolean hasDicomLocalStorage = m_App.isModuleOrFeatureLicensed(8);
		if (hasDicomCloudStorage || hasDicomLocalStorage) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDicomStorage(false);
			}
		};
		icon = ResImg.loadIcon("icon_dicom_storage.png");
		icon_s = ResImg.loadIcon("icon_dicom_storage_s.png");
		icon_h = ResImg.loadIcon("icon_dicom_storage_h.png");
		tip = ResImg.TIP_DICOM_STORAGE;
		tgl = false;
		// This button is listed only when feature 8 alone is licensed. Feature 7 by itself is not
		// enough.
		m_ButtonDicomStorage = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DICOM_STORAGE);

		if (hasDicomLocalStorage) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onLaunchApp();
			}
		};
		icon = ResImg.loadIcon("icon_launch_app.png");
		icon_s = ResImg.loadIcon("icon_launch_app_s.png");
		icon_h = ResImg.loadIcon("icon_launch_app_h.png");
		tip = ResImg.TIP_LAUNCH_APP;
		tgl = false;
		m_ButtonLaunchApp = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_LAUNCH);

		// The tooltip shows the default launch target's name when one is configured
		tip = ResImg.TIP_LAUNCH_APP;
		// If a default launch target is found and it has a name, that name replaces the generic
		// tooltip. A null target or a null name keeps ResImg.TIP_LAUNCH_APP.
		LaunchTarget appLaunchTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null,
				m_CLocalSettings, 33);

		if (appLaunchTarget != null) {
			if (appLaunchTarget.getName() != null)
				tip = appLaunchTarget.getName();
		}

		m_ButtonLaunchApp.setToolTipText(tip);

		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSendToiPhone();
			}
		};
		icon = ResImg.loadIcon("i_send_iphone.png");
		icon_s = ResImg.loadIcon("i_send_iphone_s.png");
		icon_h = ResImg.loadIcon("i_send_iphone_h.png");
		tip = ResImg.TIP_SEND_TO_IPHONE;
		tgl = false;
		m_ButtonSendiPhone = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_SEND_TO_IPHONE);

		// This uses the one-argument getIntVal, unlike the two-argument calls below. The button is
		// always built but is listed only when the setting equals 1.
		if (CLocalSettings.getIntVal(403) == 1) {
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}
		
		// The default passed is 1, so the cloud export button appears unless setting 407 is set to
		// some other value.
		if (CLocalSettings.getIntVal(407, 1) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};
			icon = ResImg.loadIcon("i_cloud_export.png");
			icon_s = ResImg.loadIcon("i_cloud_export_s.png");
			icon_h = ResImg.loadIcon("i_cloud_export_h.png");
			tip = ResImg.TIP_EXPORT_CLOUD;
			tgl = false;
			AbstractButton exportCloudButton = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_CLOUD_EXPORT);

			m_Buttons.add(exportCloudButton);
			m_OutputButtons.add(exportCloudButton);
		}

		// The default passed is 0, so this export button appears only when setting 406 is
		// explicitly 1.
		if (CLocalSettings.getIntVal(406, 0) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onDDXExport();
				}
			};
			icon = ResImg.loadIcon("i_ddx_export.png");
			icon_s = ResImg.loadIcon("i_ddx_export_s.png");
			icon_h = ResImg.loadIcon("i_ddx_export_h.png");
			tip = ResImg.TIP_EXPORT_DDX;
			tgl = false;
			AbstractButton exportDDXButton = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DDX_EXPORT);

			m_Buttons.add(exportDDXButton);
			m_OutputButtons.add(exportDDXButton);
		}
		
		//Cephalometric module button...
		if (m_App.isModuleOrFeatureLicensed(29))
		{
			action=new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCephModule();
				}
			};
			icon = ResImg.loadIcon("i_ceph_module.png");
			icon_s = ResImg.loadIcon("i_ceph_module_s.png");
			icon_h = ResImg.loadIcon("i_ceph_module_h.png");
			tip = ResImg.TIP_CEPH_MODULE;
			tgl = false;
			AbstractButton launchCephModuleBtn=createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_CEPH_MODULE);
			m_Buttons.add(launchCephModuleBtn);
			m_OutputButtons.add(launchCephModuleBtn);
		}

		if (m_App.isModuleOrFeatureLicensed(20)) {
			action=new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onPartitionImage();
				}
			};
			// This reuses the new-study icons. The tooltip and label are literal strings, not
			// ResImg constants.
			icon = ResImg.loadIcon("icon_new_study.png");
			icon_s = ResImg.loadIcon("icon_new_study_s.png");
			icon_h = ResImg.loadIcon("icon_new_study_h.png");
			tip = "Divide image into smaller subimages";
			tgl = false;
			AbstractButton partitionBtn=createButton(action, icon, icon_s, icon_h, tip, tgl, true, "Partition Image");
			m_Buttons.add(partitionBtn);
			m_OutputButtons.add(partitionBtn);
		}
		
	}
	
	@SuppressWarnings("serial")
	private void createProScannerButtons() {
		
		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;
		
		if (CLocalSettings.getIntVal(308) == 1) {
			if (m_App.isModuleOrFeatureLicensed(20)) {
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onProScannerAcquire(false, true, false);
					}
				};
				icon = ResImg.loadIcon("icon_twain_psp_scanner.png");
				icon_s = ResImg.loadIcon("icon_twain_psp_scanner_s.png");
				icon_h = ResImg.loadIcon("icon_twain_psp_scanner_h.png");
				tip = ResImg.L_INTRA_PSP_EXP_STUDY;
				tgl = false;
				AbstractButton buttonProScannerStudy = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PROSCANNER_STUDY);
				m_Buttons.add(buttonProScannerStudy);
				m_InputButtons.add(buttonProScannerStudy);
			}

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onProScannerAcquire(false, false, false);
				}
			};
			icon = ResImg.loadIcon("icon_twain_psp_scanner.png");
			icon_s = ResImg.loadIcon("icon_twain_psp_scanner_s.png");
			icon_h = ResImg.loadIcon("icon_twain_psp_scanner_h.png");
			tip = ResImg.L_INTRA_PSP_EXP;
			tgl = false;
			AbstractButton buttonProScanner = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PROSCANNER);
			m_Buttons.add(buttonProScanner);
			m_InputButtons.add(buttonProScanner);
		}
	}
	
	@SuppressWarnings("serial")
	private void createTwainButtons()
	{
		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onTwainSelectSource();
			}
		};
		icon = ResImg.loadIcon("icon_twain_source.png");
		icon_s = ResImg.loadIcon("icon_twain_source_s.png");
		icon_h = ResImg.loadIcon("icon_twain_source_h.png");
		tip = ResImg.TIP_TWAIN_SOURCE;
		tgl = false;
		AbstractButton buttonSourceTwain = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_TWAIN_SETUP);
		m_Buttons.add(buttonSourceTwain);
		m_InputButtons.add(buttonSourceTwain);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onTwainAcquire(false, false, true);
			}
		};
		icon = ResImg.loadIcon("icon_twain.png");
		icon_s = ResImg.loadIcon("icon_twain_s.png");
		icon_h = ResImg.loadIcon("icon_twain_h.png");
		tip = ResImg.TIP_TWAIN;
		tgl = false;
		AbstractButton buttonCaptureTwain = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_TWAIN_CAPTURE);

		m_Buttons.add(buttonCaptureTwain);
		m_InputButtons.add(buttonCaptureTwain);

		// User defined TWAIN device capture buttons
		for (final TwainSource ts : TwainSource.getTwainSourcesFromDb()) {

			// A value of 0 skips the source entirely, and 0 is also the default when setting 13 is
			// missing, so sources without it get no button.
			int val = ts.getIntSetting(13, 0).intValue();
			if (val == 0) {
				continue;
			}

			String inm;
			String sinm;
			String hinm;
			// Icon names fall back to the standard TWAIN icons when a source has no custom
			// setting.
			inm = ts.getStringSetting(16, "icon_twain.png");
			sinm = ts.getStringSetting(17, "icon_twain_s.png");
			hinm = ts.getStringSetting(18, "icon_twain_h.png");
			val = ts.getIntSetting(19, 0).intValue();
			// Only the value 1 turns on study mode; any other value, including a missing one,
			// means no study. The flag and ts are final so the action captures the values for this
			// source.
			final boolean bUseStudy = val == 1;

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onTwainAcquire(false, ts, bUseStudy, true);
				}
			};
			icon = ResImg.loadIcon(inm);
			icon_s = ResImg.loadIcon(sinm);
			icon_h = ResImg.loadIcon(hinm);
			// The tooltip and label fall back to empty strings when settings 15 and 14 are unset.
			tip = ts.getStringSetting(15, "");
			tgl = false;
			AbstractButton buttonCaptureTwain_2 = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ts.getStringSetting(14, ""));

			m_Buttons.add(buttonCaptureTwain_2);
			m_InputButtons.add(buttonCaptureTwain_2);
			m_CustomTWAINButtons.add(buttonCaptureTwain_2);
		}
	}
}
