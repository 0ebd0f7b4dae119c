/*
 * Adapts the shared X-ray module into a standalone viewer. The constructor keeps the viewer
 * application and registers a load listener. Each time images load, the listener asks the imaging
 * proxy for that patient's image records. It has the application select this module when the list
 * holds at least one image and none is a CBCT volume or surface scan. createButtons builds the
 * toolbar, putting every button in m_Buttons plus one of the input, view or output lists, and
 * setPatient enables all of m_Buttons. Printing is posted to the Swing event thread and stops
 * unless a user comes back from the authorization check.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Uses many fields inherited from XRayModule (m_Buttons, m_ImageFrame, m_ImagingProxy, m_App and
 * others), so those must already be set when these methods run.
 */
public class XRayViewerModule extends XRayModule {
    
    /**
     * Receives the open-file and open-DICOMDIR requests from the first two toolbar actions; it is
     * set only in the constructor.
     */
    IRxViewer m_ViewerApp;

	public XRayViewerModule(IRxViewer app) {
		super();

		// The toolbar actions read this field when clicked rather than when they are built, so
		// they use the value stored here.
		m_ViewerApp = app;
		createImageLoadListener();
	}

	@Override
	public void exitModule() {
	}

	@Override
	public int[] getVersion() {
		// A new four-part array is built on each call, so a caller that changes the returned array
		// does not affect later calls.
		return new int[] { 0, 0, 0, 1 };
	}

	@Override
	public void setSelected() {
		setInitialFocus();
	}

	@Override
	public JComponent getMainPanel() {
		// Returning this works because the class inherits from a JComponent type, so the module is
		// itself the panel that is shown.
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public boolean needsPatient() {
		return false;
	}

	@Override
	public boolean inactivateImage(Component parent, CDecodedImage cdim) {
		return true;
	}

	@Override
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean showEditSource) {
		// Posting to the event thread means the authorization check and printing run after this
		// method has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				CUser user = authorizedForPrinting();
				// A null user means printing is not authorized, and nothing is printed.
				if (user == null) {
					return;
				}
				// The list must hold at least one image, because only the element at index 0 is
				// printed and get(0) throws on an empty list.
				m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, cdimages.get(0), m_CPatient, m_DentalRecordServices, user);
			}
		});
	}

	@Override
	public void setPatient(CPatient cpatient) {
		// The superclass stores the patient first. Then every button in m_Buttons is enabled,
		// whatever patient was passed.
		super.setPatient(cpatient);

		for (AbstractButton button : m_Buttons) {
			button.setEnabled(true);
		}
	}

	@Override
	public void setUser(CUser cuser) {
		// The superclass is not called here. The user is stored and handed straight to the image
		// frame.
		m_CUser = cuser;
		m_ImageFrame.setUser(cuser);
	}
	
	@Override
	public void createUI() {
		super.createUI();

		// Clearing comes after the inherited UI is built, and the overview panel is switched to
		// viewer mode last, so it acts on the cleared UI.
		clearUI();

		m_OverviewPanel.initComponentForRxViewer();
	}
	
	private void createImageLoadListener() {
		IImageLoadListener listener = new IImageLoadListener() {
			public void imagesLoaded(ImgContext imgContext) {
				selectModuleIfNo3d(imgContext);
			}
		};
		// Each image-load event runs a fresh query of the patient's image list, so the check
		// repeats every time images arrive.
		registerImageLoadListener(listener);
	}

	/*
	 * Selects this module if the patient has other images but no 3D volume
	 * (CBCT with the 3D subtype) or surface scan image.
	 */
	private void selectModuleIfNo3d(ImgContext imgContext) {
		LinkedList<ImageInfo> list = getImageInfos(imgContext.getPatientID());
		// A null list (the query failed) or an empty list leaves the module selection unchanged.
		if (list != null && list.size() > 0) {
			boolean is3dImage = false;
			boolean is2dImage = false;
			for (ImageInfo imageInfo : list) {
				int imageType = imageInfo.getImageType();
				int imageSubType = imageInfo.getImageSubType();
				// For example, one CBCT image with subtype IST_3D_IMAGE plus one intraoral image
				// sets both flags, so nothing is selected. A CBCT image with any other subtype
				// counts as 2D.
				boolean isVolumeImage = (imageType == CImage.TYPE_CBCT && imageSubType == CImage.IST_3D_IMAGE);
				boolean isExtraOralImage = (imageType == CImage.TYPE_SURFACE_SCAN);
				if (isVolumeImage || isExtraOralImage) {
					is3dImage = true;
				} else {
					is2dImage = true;
				}
			}
			// at least one other image but no 3D volume or surface scan image
			if (is2dImage && !is3dImage) {
				m_App.selectModule(this, false);
			}
		}
	}

	private LinkedList<ImageInfo> getImageInfos(int patientID) {
		LinkedList<ImageInfo> imageInfos = null;
		try {
			// The ImageInfo acts as a filter, and the patient ID is the only field set on it here.
			ImageInfo filterInfo = new ImageInfo();
			filterInfo.setPatientID(patientID);
			imageInfos = m_ImagingProxy.getImageInfos(filterInfo);
		} catch (Exception ex) {
			String errorMsg = "XRayViewerModule: getImageInfos: patientID: " + patientID;
			RxLogWriter.writeLogMsg(errorMsg, ex);
		}
		return imageInfos;
	}


	@Override
    protected RadiologyModule createRadiologyModule() {
        // No radiology submodule is built for the viewer; the superclass gets null.
        return null;
    }

	@Override
	protected void createButtons() {
		// Buttons are created in this order and added to m_Buttons in the same order. Each one
		// also goes into exactly one of m_InputButtons, m_ViewButtons or m_OutputButtons.
		AbstractButton button;

		AbstractAction openDCMFileAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ViewerApp.showOpenDcmDialog();
			}
		};
		button = createButton(openDCMFileAction, ResBase.loadIcon("i_open_file.png"), ResBase.loadIcon("i_open_file_s.png"),
				ResBase.loadIcon("i_open_file_h.png"), ResViewer.TT_OPEN_DCM_FILE, false, false, ResImg.L_TB_3DH_DICOM_OPEN);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		AbstractAction openDicomdir = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ViewerApp.showOpenDicomDirDialog();
			}
		};
		button = createButton(openDicomdir, ResImg.loadIcon("icon_import_dicomdir.png"), ResImg.loadIcon("icon_import_dicomdir_s.png"),
				ResImg.loadIcon("icon_import_dicomdir_h.png"), ResViewer.TT_OPEN_DICOM_DIR, false, false, ResImg.L_TB_3DH_DICOMDIR_OPEN);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		AbstractAction importAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};
		button = createButton(importAction, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
				ResImg.loadIcon("icon_import_h.png"), ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		AbstractAction showOverviewAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};
		// This is the only button given true as the sixth argument and the only one set selected
		// when it is created. It is also kept in an inherited field.
		m_ButtonShowOverview = createButton(showOverviewAction, ResImg.loadIcon("icon_navigator.png"),
				ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"), ResImg.TIP_IMAGE_BROWSER, true,
				false, ResImg.L_TB_H_IMAGE_BROWSER);
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		AbstractAction onSelectLayout = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};
		button = createButton(onSelectLayout, ResImg.loadIcon("icon_layout.png"), ResImg.loadIcon("icon_layout_s.png"),
				ResImg.loadIcon("icon_layout_h.png"), ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT);
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		AbstractAction closeAllAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};
		button = createButton(closeAllAction, ResImg.loadIcon("icon_close_all.png"), ResImg.loadIcon("icon_close_all_s.png"),
				ResImg.loadIcon("icon_close_all_h.png"), ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL);
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		AbstractAction exportAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		// Export is the only button given true as the seventh argument.
		button = createButton(exportAction, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"),
				ResImg.loadIcon("icon_export_h.png"), ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE);
		m_Buttons.add(button);
		m_OutputButtons.add(button);

		AbstractAction printSetupAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrintSetup();
			}
		};
		// The print-setup and print buttons are stored in inherited fields as well as in the
		// lists, unlike the buttons held only in the local variable.
		m_ButtonPrintSetup = createButton(printSetupAction, ResImg.loadIcon("icon_print_setup.png"),
				ResImg.loadIcon("icon_print_setup_s.png"), ResImg.loadIcon("icon_print_setup_h.png"), RxText.L_PRINT_SETUP, false, false,
				ResImg.L_TB_H_PRINT_SETUP);
		m_Buttons.add(m_ButtonPrintSetup);
		m_OutputButtons.add(m_ButtonPrintSetup);

		AbstractAction printAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrint();
			}
		};
		m_ButtonPrint = createButton(printAction, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"),
				ResImg.loadIcon("icon_print_h.png"), RxText.L_PRINT, false, false, ResImg.L_TB_H_PRINT);
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);
	}
}
