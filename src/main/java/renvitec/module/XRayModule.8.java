package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

/**
 * Imaging module panel that drives DIDAPI capture dialogs, feeds the captured images into the
 * image context, the overview panel and the main image frame, and links them to studies and
 * imaging plans.
 */
public class XRayModule extends RxPanel implements IRxImagingModule,
        IImagingServices, IImgOverviewListener, ICloudSteward {
    protected IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    private IBaseProxy m_BaseProxy;
    private Device m_ClientWorkstation;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    public CLocalSettings m_CLocalSettings;
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    public CWorklistEntry m_WorklistEntry;
    /**
     * Shared by every instance because it is static; all capture dialogs and reprocessing calls go
     * through this one wrapper.
     */
    public static DidapiWrapper m_DidapiWrapper = null;
    protected AbstractButton m_ButtonShowOverview;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected MainImageFrame m_ImageFrame;
    private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
    /**
     * True only while a modal capture dialog is open, so other code can tell that a DIDAPI capture
     * is in progress.
     */
    boolean m_DIDAPICapturing;
    private Frame m_Owner;

    private void onLaunchCephModule() {
        // Pending edits are saved before the ceph module takes over the current patient and
        // overview.
        this.m_ImageFrame.saveModified();
        this.m_ImageFrame.launchCephModule(this, this.m_CPatient,
                this.m_ClientWorkstation.getDeviceID(), this.m_OverviewPanel,
                this.m_ResourceProxy);
    }

    /**
     * Builds a toolbar button that starts disabled and is fixed to the size of its default icon.
     * defIcon must not be null, even though the icon setter checks for null, because its image
     * sets the size.
     */
    public static AbstractButton createButton(Action action, ImageIcon defIcon,
            ImageIcon pressedIcon, ImageIcon rollOverIcon, String desc,
            boolean toggle, boolean overviewButton, String jbuttonName) {
        action.putValue("ShortDescription", desc);
        AbstractButton item;
        if (toggle) {
            item = new JToggleButton(action);
        } else {
            item = new JButton(action);
        }
        if (jbuttonName != null) {
            item.setName(jbuttonName);
        }
        if (defIcon != null) {
            item.setIcon(defIcon);
        }
        if (pressedIcon != null) {
            item.setSelectedIcon(pressedIcon);
            item.setPressedIcon(pressedIcon);
        }
        if (rollOverIcon != null) {
            item.setRolloverIcon(rollOverIcon);
        }
        item.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        item.setAlignmentX(0.0F);
        item.setEnabled(false);
        // A null defIcon throws here. An image not yet loaded reports -1 for both sides, which
        // gives a negative size.
        Image defImage = defIcon.getImage();
        int imgWidth = defImage.getWidth(null);
        int imgHeight = defImage.getHeight(null);
        // Minimum, preferred and maximum are all set to the icon size so layouts never stretch or
        // shrink the button.
        item.setMinimumSize(new Dimension(imgWidth, imgHeight));
        item.setPreferredSize(new Dimension(imgWidth, imgHeight));
        item.setMaximumSize(new Dimension(imgWidth, imgHeight));
        if (jbuttonName != null) {
            item.putClientProperty("Romexis.ButtonTitle", jbuttonName);
        }
        return item;
    }

    /**
     * Adds the captured images to the context and shows them. A null list does nothing. With a
     * study and useStudyLayout the study layout is applied; otherwise the frame is reset to
     * panoLayout and each non-null image is added.
     */
    private void setCapturedImages(AbstractList<CDecodedImage> ar, CStudy study, boolean useStudyLayout, int panoLayout) {
        Frame owner = this.m_MainFrame;
        if (ar != null) {
            this.m_ImgContext.addImages(ar);
            if (study != null) {
                this.m_ImgContext.addCStudy(study);
            }
            // Sorting and notifying come before the overview refresh, so listeners and the
            // overview see the new images in order.
            this.m_ImgContext.sortData();
            notifyImageLoadListeners();
            setOverviewImages(true);
            if ((study != null) && (useStudyLayout)) {
                setStudyLayout(study);
            } else {
                this.m_ImageFrame.resetLayout(panoLayout);

                for (CDecodedImage image : ar) {

                    if (image != null) {
                        addImageToFrame(image);
                    }

                }
            }
            revalidate();
            // The overview toggle is selected before the synthetic event is fired, so
            // onShowOverview sees the selected state.
            this.m_ButtonShowOverview.setSelected(true);
            prepareOverview();
            onShowOverview(new ActionEvent(this.m_ButtonShowOverview, 0, null));
        }
    }

    /**
     * Runs a panoramic or cephalometric exposure and stores the result. Type 2 is ceph; any other
     * type is pano. Returns the last non-null image from a normal capture, and null on cancel, on
     * refused permission and after a SmartPan capture.
     */
    private CDecodedImage captureImage(int nImageType, CStudy study) {
        Frame owner = this.m_MainFrame;
        CDecodedImage image = null;
        LinkedList capturedImages = null;
        boolean addLicensed = this.m_App.isModuleOrFeatureLicensed(8);
        short gn;
        String title;
        short modality;
        if (nImageType == 2) {
            title = ResImg.L_CEPHALOMETRIC_EXP;
            modality = 2;
            gn = (short) RxSettings.getGN(126, 0);
        } else {
            title = ResImg.L_PANORAMIC_EXP;
            modality = 1;
            gn = (short) RxSettings.getGN(111, 0);
        }
        title = title + " - "
                + getPatientNameString(this.m_CPatient);
        CImagingPlan plan = getPlanForImageType(nImageType, 0);
        // With no imaging plan, capture needs permission 74. Otherwise it is allowed only for a
        // patient whose attribute 5 equals 2 and a user who has permission 79.
        if ((plan == null) && (!this.m_CUser.hasPermission(74))) {
            int patSex = -1;
            if (this.m_CPatient != null) {
                patSex = this.m_CPatient.getAttribInt(5, -1);
            }
            if ((this.m_CPatient == null) || (patSex != 2)
                    || (!this.m_CUser.hasPermission(79))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, title, 2);

                return null;
            }
            System.out.println("XRayModule:captureImage:permission for virtual patients");
        }
        // A plan with no given study is tied to the study that belongs to that plan.
        if ((plan != null) && (study == null)) {
            study = getStudyForImagingPlan(plan);
        }
        // When local setting 40 is 1, reprocessing replaces capture and the dialog never opens.
        if (CLocalSettings.getIntVal(40) == 1) {
            return onDidapiReprocessing(modality);
        }
        DidapiCapturePanDlg dlg = new DidapiCapturePanDlg(owner, title, this.m_ImagingProxy, this.m_CPatient, isPatientPregnant(), this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), plan, m_DidapiWrapper, modality, gn, this.m_CLocalSettings, addLicensed);

        // The modal setVisible blocks until the dialog closes, so the flag covers the whole
        // exposure.
        this.m_DIDAPICapturing = true;
        dlg.setVisible(true);
        this.m_DIDAPICapturing = false;
        // A return value of 0 means success. The last capture path is saved to setting 43, where
        // reprocessing reads it back. A failed save is only logged.
        if (dlg.getReturnValue() == 0) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            boolean studyUsed = true;
            capturedImages = dlg.getImages();
            // SmartPan gives several slices. Without a study, image param 1000 on the first image
            // picks a mode, and a template with a matching description is turned into a new study.
            if (dlg.isSmartPan()) {
                boolean templateTried = false;
                this.m_ImgContext.addImages(capturedImages);
                if (study != null) {
                    this.m_ImgContext.addCStudy(study);
                } else {
                    CDecodedImage currentImage = (CDecodedImage) capturedImages.getFirst();

                    ImageParam info = currentImage.getCImage().getImageParam(1000);

                    Enumeration templateIter = DidapiParams.m_SmartPanModes.keys();

                    if (info != null) {
                        boolean tplFound = false;
                        int mode = (int) info.getDoubleValue();
                        // This fallback is used only when the mode is not found. A null value read
                        // from the map blocks the template lookup.
                        String autoTemplate = "SmartPan + TMJ";

                        while (templateIter.hasMoreElements()) {
                            Integer key = (Integer) templateIter.nextElement();

                            if (mode == key.intValue()) {
                                tplFound = true;
                                autoTemplate = DidapiParams.m_SmartPanModes.get(key);
                                break;
                            }
                        }

                        System.out.println("XRayModule:captureImage:auto template:" + tplFound + ":" + autoTemplate);

                        if (tplFound && (autoTemplate != null)) {
                            ArrayList tplList = null;
                            try {
                                tplList = this.m_ImagingProxy.selectCTemplates();
                            } catch (Throwable t) {
                                t.printStackTrace(System.out);
                                JOptionPane.showMessageDialog(this.m_Owner, t.getMessage(), RxText.T_ERR_DB, 0);
                            }

                            if (tplList != null && !tplList.isEmpty()) {
                                Iterator tplIter = tplList.iterator();
                                while (tplIter.hasNext()) {
                                    CTemplate tpl = (CTemplate) tplIter.next();
                                    // Only the first template whose description matches exactly is
                                    // used. A null description throws here.
                                    if (tpl.getDescription().equals(autoTemplate)) {
                                        Study sgs = new Study();
                                        sgs.setTemplateID(tpl.getTemplateID());
                                        CStudy cs = new CStudy(sgs, tpl);
                                        insertNewStudy(cs);
                                        study = cs;
                                        templateTried = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }

                }
                this.m_ImgContext.sortData();
                notifyImageLoadListeners();
                if (study != null) {
                    int nTotalSlices = dlg.getSmartPanSlices();
                    // Each slice fills the next free template slot for that slice index. On the
                    // first failed save the study is dropped and the later slices are skipped.
                    for (int slice = 0; slice < nTotalSlices; slice++) {
                        CTemplateImage ti = study.getCTemplate().getNextFree(nImageType, slice, null);
                        System.out.println("XRayModule:captureImage:slot:" + slice + ":" + (ti != null));

                        if (ti != null) {
                            if (!dlg.addSavedImageToStudy(owner, study, ti, slice)) {
                                study = null;
                                break;
                            }
                        }
                    }
                }
                // When a template study was created, the study layout is shown. Otherwise the
                // slices are sorted by layer and added directly.
                setOverviewImages(!templateTried);
                if (!templateTried) {
                    ArrayList smartPanImages = dlg.getSmartPanImages();
                    Collections.sort(smartPanImages, this.smartPanComparator);
                    addImageToFrame(smartPanImages);
                    smartPanImages.clear();
                } else {
                    this.m_ImageFrame.setStudyLayout(study);
                    this.m_ImageFrame.onZoomUniform();
                }
            } else {
                // The update clause runs after each image, including skipped nulls, so the study
                // is added to the context only for the first element of the list.
                for (Iterator it = capturedImages.iterator(); it.hasNext(); studyUsed = false) {
                    image = (CDecodedImage) it.next();
                    if (image == null) {
                        continue;
                    }
                    this.m_ImgContext.addImage(image);

                    if ((study != null) && (studyUsed)) {
                        this.m_ImgContext.addCStudy(study);
                    }
                    this.m_ImgContext.sortData();
                    notifyImageLoadListeners();

                    if (study != null) {
                        CTemplateImage ti = study.getCTemplate().getNextFree(nImageType, 0, null);

                        // If saving into the study fails, the study is dropped, so later images
                        // are not linked to it.
                        if ((ti != null)
                                && (!dlg.addSavedImageToStudy(owner, study, ti, 0))) {
                            study = null;
                        }
                    }

                    setOverviewImages(true);
                    addImageToFrame(image);
                }

            }

        }

        // Only a normal capture sets image, so only its last image updates the plan.
        if ((image != null) && (plan != null)) {
            LinkedList capturedImagesList = new LinkedList();

            capturedImagesList.add(image);
            updatePlan(capturedImagesList, plan, study);
        }
        return image;
    }

    /**
     * Lets the user reprocess a raw exposure instead of capturing. Options are 0 latest, 1 choose
     * a file, 2 launch DidapiConfig, 3 turn reprocessing off. Always returns null.
     */
    private CDecodedImage onDidapiReprocessing(short modality) {
        CDecodedImage image = null;
        boolean isMac = UITools.isMac();
        String rawName = null;
        Object[] options = {ResImg.L_REPROCESS_LATEST, ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};

        int reprocOption = JOptionPane.showOptionDialog(this, ResImg.MSG_REPROCESSING_ON, ResImg.MSG_REPROCESSING_TITLE, 1, 3, null, options, options[0]);

        // Chooses which DIDAPI string holds the last raw file name: 4 for ceph, 5 for modality 3,
        // 3 for pano, 2 otherwise. A null result falls back to setting 43.
        int col = 2;
        if (modality == 2) {
            col = 4;
        } else if (modality == 3) {
            col = 5;
        } else if (modality == 1) {
            col = 3;
        }
        int[] data = new int[2048];
        short[] len = new short[1];
        rawName = m_DidapiWrapper.getString(col, data, len);
        System.out.println("XRayModule:onDidapiReprocessing:Didapi.getString:" + len[0] + ":" + rawName);
        if (rawName == null) {
            rawName = CLocalSettings.getStringVal(43);
        }
        int[] rep = DidapiCaptureDlg.getImageFormat(modality);
        String sep = System.getProperty("file.separator");
        String ext = "tif";
        // Format 1 writes jpg; any other value writes tif. rep[1] is passed to ReprocessImage
        // unchanged.
        if (rep[0] == 1) {
            ext = "jpg";
        }
        // The old output is deleted first, so the exists check below only finds a file written by
        // this call.
        String outName = System.getProperty("java.io.tmpdir") + "Repro." + ext;
        try {
            new File(outName).delete();
        } catch (Exception exception) {
        }

        // A missing raw name switches to the file chooser. A path that is not found, or one that
        // names LastExp, is replaced by the newest file in the temp Images folder.
        if (reprocOption == 0) {
            if ((rawName == null) || (rawName.length() < 1)) {
                reprocOption = 1;
            } else if ((!new File(rawName).exists()) || (rawName.contains("LastExp"))) {
                // fall back to the newest file in the temporary image folder
                File fl = new File(System.getProperty("java.io.tmpdir") + "Images");
                if ((fl.exists()) && (fl.isDirectory())) {
                    long latestTime = 0L;
                    File latestFile = null;
                    File[] files = fl.listFiles();
                    // listFiles returns null if the folder cannot be read, and this loop would
                    // then throw.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].lastModified() > latestTime) {
                            latestTime = files[i].lastModified();
                            latestFile = files[i];
                        }
                    }

                    if (latestFile != null) {
                        if (latestFile.getAbsolutePath().endsWith(".txt")) {
                            int idx = latestFile.getAbsolutePath().lastIndexOf(".");
                            if (idx > 0) {
                                rawName = latestFile.getAbsolutePath().substring(0, idx);
                            } else {
                                rawName = null;
                            }
                        } else {
                            rawName = latestFile.getAbsolutePath();
                        }
                    } else {
                        rawName = null;
                    }
                }

                if (rawName == null) {
                    reprocOption = 1;
                } else {
                    m_DidapiWrapper.ReprocessImage(rawName, outName, (short) rep[1]);
                }
            } else {
                m_DidapiWrapper.ReprocessImage(rawName, outName, (short) rep[1]);
            }
        }

        if (reprocOption == 1) {
            if ((rawName == null) || (rawName.contains("LastExp"))) {
                rawName = System.getProperty("java.io.tmpdir") + "Images";
            }
            File fl = new File(rawName);
            String title = fl.getPath();
            RxFileFilter pf = new RxFileFilter();
            pf.addExtension("jpg");
            pf.addExtension("tif");
            pf.addExtension("png");
            pf.addExtension("bmp");
            pf.setDescription("JPG, TIF, PNG & BMP Images");
            File[] sel = UITools.openFileChooser(this.m_MainFrame, pf, fl, null, null, false, true, true, false, true);

            if (sel != null) {
                fl = sel[0];
                if (fl != null) {
                    String selName = fl.getAbsolutePath();
                    System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:" + selName);
                    short ret = m_DidapiWrapper.ReprocessImage(selName, outName, (short) rep[1]);

                    // Return values 0 and 1 are not shown as errors. The chosen file is saved to
                    // setting 43 even when reprocessing fails.
                    if (ret > 1) {
                        DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper);
                    }
                    try {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(selName);
                        DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
                    } catch (Throwable t) {
                        t.printStackTrace(System.out);
                    }
                }
            } else {
                System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
            }
        }

        // A successful import returns at once, so options 2 and 3 run only when no output was
        // imported.
        File fl = new File(outName);
        if (fl.exists()) {
            if (importImage(ResImg.L_IMPORT, fl, false, new ImageInfo(), false, -1, null, -1.0D, true, false, false, null)) {
                notifyImageLoadListeners();
                setOverviewImages(false);
                return image;
            }
        } else {
            System.out.println("XRayModule:captureImage:reprocessed file does not exist:" + outName);
        }

        if (reprocOption == 2) {
            try {
                if (isMac) {
                    Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/ExampleVendor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
                } else if (RxTools.is64bitWindowsProcess()) {
                    Runtime.getRuntime().exec("DidapiConfig.exe");
                } else {
                    Runtime.getRuntime().exec("DidapiConfig.exe");
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this.m_Owner, e.getMessage(), ResImg.MSG_REPROCESSING_LAUNCH_ERROR, 0);
            }

            return image;
        }
        // This writes 0 to setting 40, which turns reprocessing off for this workstation on later
        // captures.
        if (reprocOption == 3) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setIntValue(0);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 40, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
        return image;
    }

    /**
     * Builds the display name, with the display ID first when setting 57 is 1. cp must not be
     * null.
     */
    public static String getPatientNameString(CPatient cp) {
        int idAlgorithm = RxSettings.getGN(52, 0);

        int nameAlgorithm = RxSettings.getGN(51, 0);
        String patientName;
        if (RxSettings.getGN(57, 0) == 1) {
            patientName = cp.getDispID(idAlgorithm) + " "
                    + cp.getName(nameAlgorithm);
        } else {
            patientName = cp.getName(nameAlgorithm);
        }
        return patientName;
    }

    /**
     * Runs an intraoral capture. Returns the captured list, or null on cancel.
     */
    private LinkedList<CDecodedImage> captureIntra(CStudy study, CImagingPlan plan) {
        Frame owner = this.m_MainFrame;
        LinkedList capturedImages = null;
        short gn = (short) RxSettings.getGN(141, 0);
        boolean addLicensed = this.m_App.isModuleOrFeatureLicensed(8);
        DidapiCaptureIntraDlg dlg = new DidapiCaptureIntraDlg(owner, ResImg.L_INTRA_EXP + " - " + getPatientNameString(this.m_CPatient), this.m_ImagingProxy, this.m_CPatient, isPatientPregnant(), getPrimaryToothMask(), this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), study, plan, m_DidapiWrapper, gn, this.m_CLocalSettings, addLicensed);

        this.m_DIDAPICapturing = true;
        dlg.setVisible(true);
        this.m_DIDAPICapturing = false;
        if (dlg.getReturnValue() == 0) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            capturedImages = dlg.getCapturedImages();
            // For a plan with no study, each plan retake whose new image was captured is added to
            // the study of the original image. The last successful add sets the study.
            if ((capturedImages != null) && (plan != null) && (study == null)) {
                for (PlanImage pi : plan.getPlanImages()) {
                    int imageID = pi.getRetakeOfImageID();
                    int newImageID = pi.getImageID();
                    if ((imageID > 0) && (newImageID > 0)) {
                        for (Iterator it = capturedImages.iterator(); it.hasNext();) {
                            CDecodedImage image = (CDecodedImage) it.next();
                            if (image.getImageID() == newImageID) {
                                try {
                                    study = this.m_ImgContext.addRetakeToStudy(this.m_ImagingProxy, imageID, image, this.m_CUser.getPersonID());
                                } catch (Throwable t) {
                                    JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to add image to study\n" + t.getMessage(), RxText.T_ERR_DB, 0);
                                }
                            }
                        }
                    }
                }
            }
            // A study that has no row or has ID 0 is treated as none, so the images are shown with
            // plain layout 2.
            if ((study != null) && ((study.getStudy() == null) || (study.getStudy().getStudyID() == 0))) {
                study = null;
            }
            setCapturedImages(capturedImages, study, study != null, 2);
        }

        return capturedImages;
    }
}
