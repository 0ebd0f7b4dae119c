package renvitec.smiledesign;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.tools.ImagePaintTools;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

    //The main programs main window reference
    JFrame m_MainFrame;
    protected JFrame m_Owner;

    //The current patient & user
    protected CUser m_CUser;
    protected CPatient m_Patient;

    //Used to display the images
    protected MainImageFrame m_ImageFrame;
    protected ImageAdjustment m_ImageAdjustmentDlg;

    //The application instance
    protected IRxApplication m_App;

    protected IImagingProxy m_ImagingProxy;
    protected IResourceProxy m_ResourceProxy;
    private IBaseProxy m_BaseProxy;
    private final JPanel m_Panel;
    private FadeBoxPanel m_FadeBoxPanel;
    private JPanel m_VolumePanel;
    SmileDesignImageList m_ProjectImageBrowser;
    JSlider m_TransparencySlider;
    JSlider m_SimTransparencySlider;
    JSlider m_SimTempSlider;
    JSlider m_TransparencySlider2;
    //The Project
    public Project m_Project;
    private ImageControlHandler m_ImageControlHandler = null;
    private SmileDesignCadCamExport m_CadCamExport;
    SmileDesignDB m_DB;
    private IImagingServices m_ImagingService;
    // current teeth style
    private int m_TeethShapeStyle = 113;
    float m_FadePercent = 1f;
    private SmileDesignPresentation m_Presentation;

    public void createExportTasksPanel(JPanel p) {
        AbstractAction actionListener = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The event id picks the task by its position in the label array passed to
                // createTaskPanel: 0 image export, 1 CAD/CAM, 2 cloud, 3 report; any other id does
                // nothing.
                int id = e.getID();
                System.out.println("CLICKID:" + id);
                switch (id) {
                    case 0:
                        onExportImage();
                        break;
                    case 1:
                        onExportCADCAM();
                        break;
                    case 2:
                        onExportCloud();
                        break;
                    case 3:
                        onSaveReport();
                        break;
                }
            }
        };
        createTaskPanel(p,
                new String[]{
                        ResImg.L_IMAGE_EXPORT,
                        ResImg.L_CADCAM_EXPORT,
                        ResImg.L_CLOUD_EXPORT,
                        ResImg.L_CREATE_REPORT
                },
                new String[]{null, null, null, null, null},
                new Icon[]{
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png")}
                , actionListener);
    }

    protected void onImportXML() {
        System.out.println("onImportXML");
        SmileDesignDB db = new SmileDesignDB();
        db.setApp(m_App);
        // The import returns the project to use from here on, so every control is rebuilt from it
        // below.
        m_Project = db.onImportXML(m_Project);
        createProjectControls();
    }

    private void setSliderValues() {
        // Assumes a project with a shell is loaded; a null m_Project throws here.
        Shell s = (Shell) m_Project.getShell();
        TeethHolder t = s.getTeethHolder();
        if (t != null) {
            m_TransparencySlider.setValue(t.getTransparency());
            m_SimTransparencySlider.setValue(t.getSimTransparency());
            m_SimTempSlider.setValue(t.getSimTemp());
        }
        LayerImage li = (LayerImage) s.getIntraImage();
        if (li != null) {
            m_TransparencySlider2.setValue(li.getTransparency());
        }
    }

    private void createProjectControls() {
        // Finishes any control in progress before the sliders and teeth holder are reset, so an
        // open edit is not applied to the new state.
        finishCurrentControl();
        setSliderValues();
        Shell s = (Shell) m_Project.getShell();
        TeethHolder t = s.getTeethHolder();
        if (t != null) {
            // The style is handed to the teeth holder before -1 is replaced with 113, so the
            // holder receives -1 in that case while the field keeps 113 for later calls.
            t.setTeethShapeStyle(m_TeethShapeStyle);
            if (m_TeethShapeStyle == -1) {
                m_TeethShapeStyle = 113;
            }
            onTeethHolder(1, m_TeethShapeStyle, new String());
        }
        LayerImage li = (LayerImage) s.getIntraImage();
        if (li != null) {
            System.out.println("createProjectControls - intra is visible: " + li.isVisible());
            // Replays the stored visibility of the intra-oral layer through the normal show
            // handler, 1 for visible and 0 for hidden.
            onShowIntraOral(li.isVisible() ? 1 : 0);
        }
        // Called a second time because onTeethHolder and onShowIntraOral may leave a control
        // active.
        finishCurrentControl();
        checkForMask();
        updateUI();
    }

    protected void onExportCloud() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        } else {
            // The project is saved before exporting, even if the export later stops because no
            // image is loaded.
            saveProjectToDatabase();
        }
        LinkedList<CDecodedImage> l = new LinkedList<CDecodedImage>();
        // The frame's annotation and measurement flags are copied so the exported images show the
        // same overlays as the screen.
        boolean dbgShowAnnotations = m_ImageFrame.isShowAnnotations();
        boolean dbgShowMesurements = m_ImageFrame.isShowMesurements();

        ImageControl ic = getImageControl();
        if (ic == null || ic.getImageView() == null || ic.getImageView().getViewImage() == null) {
            System.out.println("no images loaded");
            return;
        }

        System.out.println("onExportCloud(): showAnnotations:" + dbgShowAnnotations + " showMeasurements:" + dbgShowMesurements);
        Shell s = ((Shell) m_Project.getShell());
        // Only the first image of type 0 gets the control painters drawn onto it; later type 0
        // images and all other types are exported as they are.
        boolean first = true;
        for (IImage m : s.getImages()) {
            LayerImage li = (LayerImage) m;
            CDecodedImage di = li.getDecodedImage();
            // only the first image of type 0 gets the control painters drawn on it
            if (m.getType() == 0 && first) {
                ImageControl ic2 = getImageControl();
                if (ic2 != null) {
                    ImageView iv = ic2.getImageView();
                    if (iv != null && iv.getViewImage() != null) {
                        // Cleared only once a view image exists, so if none does the next type 0
                        // image gets another try.
                        first = false;
                        ImageView iv2 = new ImageView(di);
                        iv2.setShowAnnotationsMode(dbgShowAnnotations);
                        iv2.setShowMeasurementsMode(dbgShowMesurements);
                        // Paints annotations onto a new image built from the layer's decoded image
                        // rather than onto the on-screen view.
                        BufferedImage b = ImagePaintTools.getPaintedImage(di, iv2);
                        Graphics2D g = b.createGraphics();
                        Rectangle r = new Rectangle(0, 0, b.getWidth(), b.getHeight());
                        g.setClip(0, 0, b.getWidth(), b.getHeight());
                        // Scale 1.0 with a clip covering the whole bitmap makes the handler paint
                        // at image resolution.
                        IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, r, 1.0);
                        m_ImageControlHandler.imageContolPaint(d);
                        g.dispose();
                        // The painted bitmap replaces the processed image of the layer's decoded
                        // image, so the change also applies to that layer after the export.
                        di.setProcessedImage(b);
                    }

                }
            }
            l.add(di);
        }
        System.out.println("onExportCloud: list has " + l.size() + " images. Annotation dump :");
        ((XRayModule) m_ImagingService).onCloudExport(l, true);
    }

    protected void onExportIPhone() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        ImageControl ic = getImageControl();
        if (ic == null || ic.getImageView() == null || ic.getImageView().getViewImage() == null) {
            System.out.println("no images loaded");
            return;
        }

        boolean dbgShowAnnotations = m_ImageFrame.isShowAnnotations();
        boolean dbgShowMesurements = m_ImageFrame.isShowMesurements();
        // l stays null if the view has no image, and that null is passed to onSendToiPhone.
        LinkedList<CDecodedImage> l = null;
        ImageView iv = getImageControl().getImageView();
        if (iv != null && iv.getViewImage() != null) {
            System.out.println("onExportIPhone(): showAnnotations:" + dbgShowAnnotations + " showMeasurements:" + dbgShowMesurements);
            CDecodedImage m;
            CDecodedImage di = iv.getViewImage();
            // A new CDecodedImage is built from the same stored image so the composited bitmap can
            // be set on it without touching the view image.
            m = new CDecodedImage(di.getCImage());
            BufferedImage b;
            b = di.getDisplayImage(true);
            // The display image is copied into an RGB buffer so the control painters draw on the
            // copy and not on the view's bitmap.
            BufferedImage b2 = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = b2.createGraphics();

            g2.drawImage(b, 0, 0, null);
            Rectangle r = new Rectangle(0, 0, b.getWidth(), b.getHeight());
            g2.setClip(0, 0, b.getWidth(), b.getHeight());
            IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g2, r, 1.0);
            m_ImageControlHandler.imageContolPaint(d);
            g2.dispose();
            m.setImage(b2);
            m.setDisplayImage(b2);
            // The same bitmap is set as image, display and processed image so the export sees the
            // painted result whichever one it reads.
            m.setProcessedImage(b2);
            l = new LinkedList<CDecodedImage>();
            l.add(m);
        }
        ((XRayModule) m_ImagingService).onSendToiPhone(l);
    }

    protected void onExportCADCAM() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        // Only one CAD/CAM export window is kept open; the earlier one is closed before the teeth
        // check, so it closes even when no new one opens.
        if (m_CadCamExport != null) {
            // close the previous export window
            m_CadCamExport.onCloseCadCamExport();
        }
        // The export needs teeth silhouettes; without a teeth holder the user gets a message and
        // no window opens.
        if (m_Project.getShell().getTeethHolder() == null) {
            JOptionPane.showMessageDialog(null, "Create teeth silhouettes first");
            return;
        }
        ImageControl ic = getImageControl();
        if (ic != null && ic.getImageView() != null && ic.getImageView().getDisplayImage() != null) {
            m_CadCamExport = new SmileDesignCadCamExport(this);
            m_CadCamExport.create();
        }
    }

    public void onBeforeAfter() {

        if (isImageOpen() == false) {
            return;
        }
        // Only one presentation window is kept open at a time; the earlier one is closed first.
        if (m_Presentation != null) {
            m_Presentation.onCloseWindow();
        }

        // Finishes the active control so the presentation shows the committed design.
        finishCurrentControl();

        ImageControl ic = getImageControl();
        if (ic != null && ic.getImageView() != null && ic.getImageView().getDisplayImage() != null) {
            m_Presentation = new SmileDesignPresentation(this);
            m_Presentation.create();
        }
    }

    public void createFadeBoxPanel(JPanel mainPanel, JComponent stepsPanel, JPanel zoomPanelSelection) {
        BorderFactory.createEmptyBorder(5, 5, 5, 5);
        m_VolumePanel.setBorder(null);
        m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

        JComponent[] leftcomps = new JComponent[]{
        };
        JComponent[] middlecomps = new JComponent[]{
        };
        JComponent[] rightcomps = new JComponent[]{
                stepsPanel, zoomPanelSelection, m_VolumePanel
        };
        JComponent[] sequencecomps = new JComponent[]{
                null, null, m_VolumePanel
        };
        ActionListener onBeforeAfterListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("onBeforeAfter action: " + e.getID());
                if (isImageOpen()) {
                    onBeforeAfter();
                }
            }
        };
        SmileDesignAnimatedPanel scales = new SmileDesignAnimatedPanel(1);

        m_FadeBoxPanel = new FadeBoxPanel(m_App, ResImg.L_SMILE_DESIGN, rightcomps, sequencecomps, scales, null);
        // In the parallel arrays below each index is one panel section: 0 images, 1 export, 2
        // design; only the design section can be maximized.
        m_FadeBoxPanel.m_FullScreenMax = true;
        m_FadeBoxPanel.m_ScaleFonts = true;
        m_FadeBoxPanel.m_FadePercent = 0.7f;
        m_FadeBoxPanel.comps = new int[]{
                9, 1
        };
        m_FadeBoxPanel.can_maximize = new boolean[]{
                false, false, true
        };
        m_FadeBoxPanel.titles = new String[]{
                ResImg.L_IMAGES, ResImg.L_EXPORT, ResImg.L_DESIGN
        };
        m_FadeBoxPanel.helps = new String[]{
                null, null, null
        };
        m_FadeBoxPanel.icons = new ImageIcon[]{
                ResResource.loadIcon("import_images.png"),
                ResResource.loadIcon("export_images.png"),
                ResResource.loadIcon("browse_images.png")
        };
        if (UITools.isSmileDesignStandalone()) {
            m_FadeBoxPanel.setBackAction(new AbstractAction(ResResource.L_PATIENT_RELATED_TASKS) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The adjustment dialog is hidden before switching to the patient module so it
                    // does not stay open over that module.
                    if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible()) {
                        m_ImageAdjustmentDlg.setVisible(false);
                    }
                    IRxModule p = (IRxModule) m_App.getServiceProvider(IPatientModule.class);
                    m_App.selectModule(p, false);
                }
            });
        }
        mainPanel.add(m_FadeBoxPanel);
    }

    public void createUI() {
        createMainPanel(m_Panel);
    }

    public void initModule(IRxApplication app) {
        m_App = app;

        m_Owner = m_App.getMainFrame();
        m_MainFrame = m_Owner;
        m_ResourceProxy = m_App.getResourceProxy();
        m_BaseProxy = m_App.getBaseProxy();
        m_ImagingProxy = m_App.getImagingProxy();
        // m_DB must already exist here; initModule does not create it.
        m_DB.setApp(m_App);
        m_ImagingService = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        if (m_ImagingService != null) {
            m_ImagingService.registerImageLoadListener(this);
        }
    }

    public void setPatient(CPatient patient) {
        this.m_Patient = patient;

        if (m_FadeBoxPanel != null) {
            // Restores the fade box layout so a new patient starts from the default panels.
            m_FadeBoxPanel.restoreComponents();
        }
        m_DB.setApp(m_App);
        if (m_ImageFrame != null) {
            m_ImageFrame.setPatient(this.m_Patient);
        }
    }

    public void setUser(CUser user) {
        this.m_CUser = user;
        m_DB.setApp(m_App);
        if (m_ImageFrame != null) {
            m_ImageFrame.setUser(this.m_CUser);
        }
    }

    public void updateImageBrowserUI() {
        if (getImageControl() != null) {
            m_ProjectImageBrowser.updateUI();
        }
    }

    public void updateViewControl() {
        ImageControl ic = getImageControl();
        if (ic != null) {
            ImageView iv = ic.getImageView();
            if (iv != null) {
                iv.makeScaledImage(true);
            }
            ic.repaint();
        }
        updateUI();
    }

    public void addImageToFrame(LayerImage layerImage, int scaleType) {
        if (layerImage == null) {
            // A null layer clears the frame; the button state is still reset below.
            m_ImageFrame.setImageToFrame(null, 0);
        } else {

            CDecodedImage img = layerImage.getDecodedImage();
            m_ImageFrame.setImageToFrame(img, scaleType);
            ImageControl ic = getImageControl();
            if (m_ImageAdjustmentDlg != null) {
                m_ImageAdjustmentDlg.setImageControl(ic);
            }
            // getImageControl is expected to return a control once an image is set on the frame; a
            // null here throws.
            ic.setSelected(true);
            // Restores the saved zoom and pan for this layer after the frame has loaded its image.
            restoreImageViewPosition(layerImage);
        }
        resetSmileDesignButtonState();
    }

    @Override
    public void updateUI() {
        ImageControl ic = getImageControl();
        if (ic != null) {
            // clear the popup menu reference
            ic.setPopupMenu(null);
            ic.repaintFrame();
        }
    }

    @Override
    public void onShellChanged(int shellIndex) {
        System.out.println("onShellChanged() " + shellIndex);
        // Active controls and pointers belong to the old shell, so they are finished and removed,
        // and the handler is dropped so a new one is created for the next shell.
        finishCurrentControl();
        removeContolPointers();
        TeethLibraryUI.getInstance().hide();
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterAll();
            m_ImageControlHandler = null;
        }
    }

    @Override
    public void onSelectImage(int clickType) {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        TeethLibraryUI.getInstance().hide();
        Shell shell = (Shell) m_Project.getShell();
        System.out.println("\n onSelectImage() shell: " + shell.getIndex() + " imageIndex: " + clickType);
        finishCurrentControl();
        removeContolPointers();
        m_ImageFrame.setDefaultMode();
        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        LayerImage intraImage = (LayerImage) shell.getIntraImage();
        // clickType is used as the index of the image in the shell.
        LayerImage selImage = (LayerImage) shell.getImage(clickType);
        if (m_ImagingService != null) {
            if (faceImage != null) {
                System.out.println("onSelectImage - Loading full size face image");
                // Full-size data is loaded, regenerated and annotations replayed for the face and
                // intra images as well as the selected one, because the design is drawn over those
                // layers.
                m_ImagingService.getFullSizedImage(faceImage.getDecodedImage());
                faceImage.getDecodedImage().regenerateImage();
                faceImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(faceImage.getDecodedImage());
            }
            if (intraImage != null) {
                System.out.println("onSelectImage - Loading full size intra image");
                m_ImagingService.getFullSizedImage(intraImage.getDecodedImage());
                intraImage.getDecodedImage().regenerateImage();
                intraImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(intraImage.getDecodedImage());
            }
            // The identity check skips the selected image when it is the face or intra image, so
            // it is not loaded twice.
            if (selImage != null && (selImage != faceImage && selImage != intraImage)) {
                System.out.println("onSelectImage - Loading full size sel image");
                m_ImagingService.getFullSizedImage(selImage.getDecodedImage());
                selImage.getDecodedImage().regenerateImage();
                selImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(selImage.getDecodedImage());
            }
        }
        // Controls are rebuilt from annotations only the first time a shell is shown; the loaded
        // flag stops later selections from making duplicates.
        if (shell.isLoaded() == false) {
            System.out.println("onSelectImage - loading smiledesign controls");
            loadControlsFromAnnotations(shell);
            shell.setLoaded(true);
            System.out.println("onSelectImage - loading smiledesign controls: loaded");
        }
        addImageToFrame(selImage, 0);
        checkForMask();
        createContolPainters();
        TeethHolder t = shell.getTeethHolder();
        if (t != null) {
            t.setSmileArea(shell.getSmileArea());
            t.setTeethShapeStyle(m_TeethShapeStyle);
            // -1 is replaced with 113 and set again, so the holder and the frame never keep -1.
            if (m_TeethShapeStyle == -1) {
                m_TeethShapeStyle = 113;
                t.setTeethShapeStyle(m_TeethShapeStyle);
            }
            m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
            adjustTeethHolderImageMode();
        }
        // The buttons follow isImageOpen before setImageOpen below is called, so they reflect the
        // state before this selection.
        if (isImageOpen() == true) {
            enableSmileDesignButtons();
        } else {
            disableSmileDesignButtons();
        }
        setSliderValues();
        updateViewControl();
        setImageOpen();
        // Called again after updateViewControl rebuilds the scaled image, which could otherwise
        // change the restored view position.
        restoreImageViewPosition(selImage);
    }

}
