package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import pelvanex.TwainSource;

/**
 * Imaging module panel: opens selected images in the main image frame, imports files with optional
 * DICOM MPPS reporting, caches DICOM AE titles and gates export, import and delete behind user
 * permissions or a second user's approval.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {
	protected IImagingProxy m_ImagingProxy;
    /** cached client workstation. */
    private Device m_ClientWorkstation;

    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    public CLocalSettings m_CLocalSettings;
    protected CPatient m_CPatient; // the currently active patient

    /** Image context with patient related data. */
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    /** worklist entry used for image import and MPPS. */
    public CWorklistEntry m_WorklistEntry;

    /** DICOM AE title for printer. */
    private CDicomAe m_PrinterAE;
    /** DICOM AE title for image storage. */
    private CDicomAe m_StorageAE;
    protected AbstractButton m_ButtonShowOverview;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected MainImageFrame m_ImageFrame;

    JPanel fullscreenmain, panelmain;

    /** Listener for image retrieve from LTA. */
    private class LTARetrieveListener implements IImageLoadListener {
        private LinkedList<ImageInfo> m_imageList;

        public LTARetrieveListener(LinkedList<ImageInfo> imageList) {
            m_imageList = imageList;
        }

        @Override
        public void imagesLoaded(ImgContext context) {
            // Images missing from the loaded context are logged and skipped, so a partly failed
            // retrieve still opens the rest.
            for (ImageInfo imgi : m_imageList) {
                CDecodedImage cImage = context.findImage(imgi.getImageID());
                if (cImage == null) {
                    System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + imgi.getImageID());
                    continue;
                }
                // Only add if NOT in LTA
                if (cImage.getCImage().isArchived() == false) {
                    addImageToFrame(cImage);
                }
            }
            // Removal happens inside the callback, so the listener sees exactly one load.
            removeImageLoadListener(this);
        }
    }

    @Override
    public void setSelectedWithImages(LinkedList<ImageInfo> images) {
        if (m_ImgContext == null) {
            // The loader is bound to the patient active at this moment; a later patient change
            // does not rebuild it here.
            m_ImgContext = new ImgLoader(m_CPatient);
            this.registerImageLoadListener(new IImageLoadListener() {
                @Override
                public void imagesLoaded(ImgContext context) {
                    // Everything open is closed first, so the frame ends up holding only the
                    // requested images.
                    m_ImageFrame.closeAll();
                    ArrayList<CDecodedImage> cImages = new ArrayList<CDecodedImage>();
                    boolean stack = false;
                    ArrayList collection;
                    for (ImageInfo imgi : images) {
                        CDecodedImage cImage = context.findImage(imgi.getImageID());
                        if (cImage == null) {
                            System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + imgi.getImageID());
                            continue;
                        }
                        // Only add if still NOT in LTA
                        if (cImage.getCImage().isArchived() == false) {
                            // One SmartPan or reslice image is enough to ask the stack question;
                            // the flag is never cleared inside the loop.
                            if (!stack && (cImage.getCImage().isSmartPanImage() || cImage.getCImage().isResliceStackImage()))
                                stack = true;
                            cImages.add(cImage);
                        }
                    }
                    if (stack) {
                        // ASK IF OPEN AS STACK
                        int decision = JOptionPane.showConfirmDialog(null, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN,
                                JOptionPane.YES_NO_OPTION);
                        // Only an explicit No cancels stacking; closing the dialog keeps stack
                        // mode on.
                        if (decision == JOptionPane.NO_OPTION)
                            stack = false;
                    }
                    if (stack) {
                        collection = new ArrayList<>();
                        // Fills collection with single images and grouped stacks; singles open as
                        // one frame each and each group opens as one frame.
                        ImgOverviewPanel2.stackSmartPanAndReslicerImages(cImages, collection);
                        for (Object obj : collection) {
                            if (obj instanceof CDecodedImage) {
                                CDecodedImage cImage = (CDecodedImage) obj;
                                addImageToFrame(cImage);
                            } else if (obj instanceof Collection) {
                                ArrayList cImageStack = (ArrayList) obj;
                                addImageToFrame(cImageStack);
                            }
                        }
                    } else {
                        for (CDecodedImage cImage : cImages)
                            addImageToFrame(cImage);
                    }
                }
            });
        } else {
            ArrayList<CDecodedImage> cImages = new ArrayList<CDecodedImage>();
            boolean stack = false;
            for (ImageInfo imgi : images) {
                CDecodedImage cImage = m_ImgContext.findImage(imgi.getImageID());
                if (cImage == null) {
                    System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + imgi.getImageID());
                    continue;
                }
                // Only add if still NOT in LTA
                if (cImage.getCImage().isArchived() == false) {
                    if (!stack && (cImage.getCImage().isSmartPanImage() || cImage.getCImage().isResliceStackImage()))
                        stack = true;
                    cImages.add(cImage);
                }
            }
            if (stack) {

                // Same question as the deferred branch, but parented to this panel.
                int decision = JOptionPane.showConfirmDialog(this, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN,
                        JOptionPane.YES_NO_OPTION);
                if (decision == JOptionPane.NO_OPTION)
                    stack = false;
            }
            if (stack) {
                ArrayList collection = new ArrayList<>();
                ImgOverviewPanel2.stackSmartPanAndReslicerImages(cImages, collection);
                for (Object obj : collection) {
                    if (obj instanceof CDecodedImage) {
                        CDecodedImage cImage = (CDecodedImage) obj;
                        addImageToFrame(cImage);
                    } else if (obj instanceof Collection) {
                        ArrayList cImageStack = (ArrayList) obj;
                        addImageToFrame(cImageStack);
                    }
                }
            } else {
                for (CDecodedImage cImage : cImages)
                    addImageToFrame(cImage);
            }
        }

        // Show main tab
        m_App.selectModule(this, true);
        // show overview
        selectionChanged();
        // Deferred to the event thread so view preparation and overview selection run after the
        // module switch and selection change above have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                prepareImageView();
                m_ButtonShowOverview.setSelected(true);
                // A synthetic event is passed to the handler because setSelected alone does not
                // fire the button's action listeners.
                onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
            }
        });
    }

    @Override
    public void closeAllImages() {
        // In the new look the main panel is shown again and the fullscreen panel hidden before
        // frames are closed.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            panelmain.setVisible(true);
            fullscreenmain.setVisible(false);
        }
        m_ImageFrame.closeAll();
        m_OverviewPanel.clearSelection();
    }

    /**
     * Get the printer AE title.
     *
     * @return AE title or <code>null</code> if none found.
     */
    @Override
    public CDicomAe getPrinterAE(Component p) {
        // m_PrinterAE:
        // - caching enabled
        // - cached as a clone
        if (m_PrinterAE == null) {
            m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, p, 171, ResImg.L_DICOM_PRINT);
            if (m_PrinterAE != null)
                m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
        }
        return m_PrinterAE;
    }

    /**
     * Get the storage AE title.
     *
     * @return AE title or <code>null</code> if none found.
     */
    @Override
    public CDicomAe getStorageAE(Component p) {
        // Unlike the printer AE this is looked up on every call; the field only keeps the last
        // result.
        m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, p, 170, ResImg.L_DICOM_STORAGE);
        return m_StorageAE;
    }

    /**
     * Request CImagingPlan from a template. NOT SAVED.
     *
     * @param p
     *        Parent frame.
     * @return requested CImagingPlan
     */
    @Override
    public CImagingPlan requestTemplate(Frame p, Component component) {
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(p, "Select Template for Imaging Plan", true, false);
        if (component != null) {
            studySelectionDlg.setLocationRelativeTo(component);
        }
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true) == false)
            return null;

        studySelectionDlg.setVisible(true);
        if (studySelectionDlg.getReturnValue() != 0)
            return null;

        CStudy cStudy = studySelectionDlg.getSelectedStudy();
        if (cStudy == null)
            return null;
        CTemplate cTemplate = cStudy.getCTemplate();
        // Create ImagingPlan
        ImagingPlan plan = new ImagingPlan();
        plan.setTemplateID(cTemplate.getTemplateID());

        LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
        boolean selectionTemplate = cTemplate.isSelection();
        // Create plan images for this template
        LinkedList<CTemplateImage> templateImages = cTemplate.getCTemplateImages();
        if (templateImages == null)
            return null;
        for (CTemplateImage cti : templateImages) {
            // For a selection template only the images marked as selected become plan images; for
            // any other template every image is used.
            if (selectionTemplate && cti.isSelected() == false) {
                // Ignore. It has not been selected among those used to create the selection template
                continue;
            }

            PlanImage pi = new PlanImage();
            pi.setTemplateImageID(cti.getTemplateImageID());
            pi.setToothMask(cti.getToothMask());
            pi.setImageType(cti.getImageType());
            planImages.add(pi);
        }
        CImagingPlan cImagingPlan = new CImagingPlan(plan, planImages);
        return cImagingPlan;
    }

    /**
     * Saves new plan into database.
     *
     * @param p
     *        Parent frame.
     * @param cImagingPlan
     *        the plan with a not yet insert ID
     * @return the new inserted imaging plan including new ID,
     * <code>null</code> if insert failed
     */
    @Override
    public CImagingPlan insertImagingPlan(Frame p, CImagingPlan cImagingPlan) {
        try {
            return m_ImagingProxy.insertCImagingPlan(cImagingPlan);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Saves new data of plan into database.
     *
     * @param p
     *        Parent frame.
     * @param oldCImagingPlan
     *        old CImagingPlan
     * @param newCImagingPlan
     *        the plan with all data
     * @return the new saved imaging plan,
     * <code>null</code> if error
     */
    @Override
    public CImagingPlan updateImagingPlan(Frame p, CImagingPlan oldCImagingPlan, CImagingPlan newCImagingPlan) {
        try {
            ImagingPlan plan = newCImagingPlan.getPlan();
            // A zero expiry date is replaced with today's date before saving; note this changes
            // the caller's plan object.
            if (plan.getExpiryDate() == 0)
                plan.setExpiryDate(RxTimeTools.getDateInt());
            return m_ImagingProxy.updateCImagingPlan(oldCImagingPlan, newCImagingPlan);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Select all imaging plans complying with the argument plan.
     *
     * @param p
     *        Parent frame.
     * @param plan
     *        argument plan, e.g. having patient ID to get all plans of a patient
     * @return list of plans or <code>null</code> if error
     */
    @Override
    public LinkedList<CImagingPlan> selectImagingPlans(Frame p, ImagingPlan plan) {
        // Stays null when the query throws, after the error dialog has been shown.
        LinkedList<CImagingPlan> cImagingPlans = null;
        try {
            cImagingPlans = m_ImagingProxy.selectCImagingPlans(plan, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ResImg.E_GET_IMAGING_PLANS + "\n" + ex.getMessage(), RxText.T_ERR_DB,
                    JOptionPane.ERROR_MESSAGE);
        }
        return cImagingPlans;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Gets the current group of studies.
     *
     * @return list of studies or <code>null</code> if no image context
     */
    @Override
    public ArrayList<CStudy> getStudies() {
        // These lookups return null, "" or 0 until an image context exists, and the name and count
        // lookups do the same for template IDs of zero or below.
        if (m_ImgContext == null)
            return null;
        return m_ImgContext.getCStudies();
    }

    public String getTemplateName(int templateId) {
        if (m_ImgContext == null || templateId <= 0)
            return "";
        return m_ImgContext.getTemplateName(templateId, m_ImagingProxy);
    }

    public int getTemplateImageCount(int templateId) {
        if (m_ImgContext == null || templateId <= 0)
            return 0;
        return m_ImgContext.getTemplateImageCount(templateId, m_ImagingProxy);
    }

    /**
     * Finds the study for a CImagingPlan and shows it.
     *
     * @param p
     *        Parent component.
     * @param cImagingPlan
     *        The CImagingPlan to view
     */
    @Override
    public void viewStudyForImagingPlan(Component p, CImagingPlan cImagingPlan) {
        CStudy cStudy = getStudyForImagingPlan(cImagingPlan);
        if (cStudy != null) {
            StudyPreviewDlg dlg = new StudyPreviewDlg(m_MainFrame, p, "Study Preview", cStudy);
            dlg.setVisible(true);
        } else {
            System.out.println("No study found for the imaging plan");
        }
    }

    /**
     * Check permission to export images and if denied, ask for approval and verify it.
     */
    public boolean authorizedForExport() {
        // Without the permission, a second login must come from a user who holds it; a cancelled
        // login (null) counts as denial. Setting 7 equal to 1 turns off switching users in that
        // dialog and setting 12 above 0 makes the login optional. The same pattern repeats for
        // import and delete.
        if (m_CUser.hasPermission(73) == false) {
            // Export not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;

            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            CUser approvalUser = (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, optionalLogin)).getApproval(this);
            if (approvalUser == null || approvalUser.hasPermission(73) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Check permission to import images and if denied, ask for approval and verify it.
     */
    @Override
    public boolean authorizedForImport() {
        if (m_CUser.hasPermission(72) == false) {
            // Import not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;
            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            CUser approvalUser = (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_IMPORT, RxText.T_ERR_APPROVAL, true, optionalLogin)).getApproval(this);
            if (approvalUser == null || approvalUser.hasPermission(72) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Check permission to delete images and if denied, ask for approval and verify it.
     */
    @Override
    public boolean authorizedForDelete(Component p) {
        if (m_CUser.hasPermission(75) == false) {
            // Delete not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;
            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            LoginDialog logindialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_DELETE_IMAGE, RxText.T_ERR_APPROVAL, true, optionalLogin);
            // Unlike export and import, the delete dialog is placed over the given component and
            // takes it as parent.
            logindialog.setLocationRelativeTo(p);
            CUser approvalUser = logindialog.getApproval(p);
            if (approvalUser == null || approvalUser.hasPermission(75) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE, RxText.L_DELETE,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Import a file.
     *
     * @param title
     *        Title for image parameter dialog.
     * @param file
     *        File.
     * @param allowDeny
     *        If true the file can also be rejected using a button in the parameter dialog.
     * @param defaultParams
     *        Default parameters for the image.
     * @param requireImage
     *        true=show the parameter dialog only if it holds an image.
     * @param index
     *        Index in file (=0 for one image per file, >=1 if a file contains a sequence of images).
     * @param scale
     *        Positive image scale (0.0 if not used).
     * @param showDialog
     *        true=Show parameter dialog (user input), <br>
     *        false=Don't show dialog, accept proposed settings.
     * @param useMpps
     *        true=send DICOM MPPS messages if enabled in the settings.
     * @return save status of the parameter dialog
     */
    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            LinkedList<ImageParam> importedImageInfo) {
        // The overloads fill in defaults: no TWAIN source, add the image to the frame when no
        // dialog is shown, and no auto-close.
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, importedImageInfo, null);
    }

    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource) {
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, true, importedImageInfo, defaultTwainSource);
    }

    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            boolean addIfImgLoaded, LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource) {
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, addIfImgLoaded, importedImageInfo, defaultTwainSource, false);
    }

    /**
     *
     * @param title
     *        Title for image parameter dialog.
     * @param file
     *        File.
     * @param allowDeny
     *        If true the file can also be rejected using a button in the parameter dialog.
     * @param defaultParams
     *        Default parameters for the image.
     * @param requireImage
     *        true=show the parameter dialog only if it holds an image.
     * @param index
     *        Index in file (=0 for one image per file, >=1 if a file contains a sequence of images).
     * @param scale
     *        Positive image scale (0.0 if not used).
     * @param showDialog
     *        true=Show parameter dialog (user input), <br>
     *        false=Don't show dialog, accept proposed settings.
     * @param useMpps
     *        true=send DICOM MPPS messages if enabled in the settings.
     * @param addIfImgLoaded
     *        true=addImageToFrame (when no dialog is shown)
     *        false=leave to caller to addImageToFrame
     * @param defaultTwainSource
     *        default source
     * @return save status of the parameter dialog
     */
    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            boolean addIfImgLoaded, LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource,
            boolean autoClose) {
        // Stays -2 without a TWAIN source, or is read from that source's setting 9 with -1 as its
        // default.
        int sourceDevice = -2;
        if (defaultTwainSource != null) {
            sourceDevice = defaultTwainSource.getIntSetting(9, -1);
        }
        int deviceID = 0;
        // Device ID 0 is passed when no client workstation is cached.
        if (m_ClientWorkstation != null) {
            deviceID = m_ClientWorkstation.getDeviceID();
        }
        ImageParamDlg dlg_ImageParam = new ImageParamDlg(m_MainFrame, title, file, allowDeny, m_ImagingProxy,
                m_CPatient, m_CUser, deviceID, requireImage, false, index, info, scale, m_WorklistEntry,
                noTabMpps, importedImageInfo, sourceDevice, autoClose);

        /** MPPS enabled */
        boolean mppsEnabled = false;
        // Never assigned in this method, so the series and MPPS messages always carry no study.
        CStudy cStudy = null;
        /** AE title for MPPS messages */
        CDicomAe mppsAE = null;
        /** thread sending MPPS messages */
        MppsSenderThread mppsSenderThread = null;
        /** CSeries for image import. */
        CSeries cSeries = null;
        /** PerformedProcedureStep object. */
        PerformedProcedureStep pps = null;

        // -------------------------------------------------------------------------------
        // DICOM MPPS if enabled and worklist entries are given
        if (useMpps) {
            int mppsInt = RxSettings.getGN(192, 0);
            mppsEnabled = (mppsInt == 1);
        }
        // MPPS is dropped when no worklist entry is set, because the messages are tied to that
        // entry.
        if (m_WorklistEntry == null && mppsEnabled) {
            System.out.println("DICOM Mpps enabled, but no worklist set. Worlist/MPPS server not running? "
                    + "NOT sending MPSS messages\r\n");
            mppsEnabled = false;
        }

        if (mppsEnabled) {
            System.out.println("Sending DICOM MPPS messages");
            mppsAE = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        }

        // Creates one series for this import with series number 10, a UID generated from the
        // patient's person ID and the current date and time. The modality starts as CR and is
        // reset after the import.
        if (mppsEnabled && m_WorklistEntry != null) {
            // Start series for MPPS
            Series series = new Series();
            series.setSeriesNumber(10);
            if (cStudy != null)
                series.setStudyID(cStudy.getStudy().getStudyID());
            series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            int studyDate = RxTimeTools.getDateInt();
            int studyTime = RxTimeTools.getTimeInt();
            series.setSeriesDate(studyDate);
            series.setSeriesTime(studyTime);
            series.setModality("CR");
            cSeries = new CSeries(series);

            // send N-CREATE
            RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
            pps = new PerformedProcedureStep();
            // Start a thread for sending N-CREATE MPPS message
            if (mppsSenderThread != null)
                mppsSenderThread.interruptThread(); // stop old thread
            // the workstation device ID is passed as serial number
            int serialNumber = m_ClientWorkstation.getDeviceID();
            try {
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, m_CPatient, m_WorklistEntry, cStudy,
                        cSeries, serialNumber, mppsAE, m_CLocalSettings);
                mppsSenderThread.startThread();
            } catch (Exception e) {
                System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }
        // -------------------------------------------------------------------------------

        // Add and insert into DB
        boolean doReturn = true;
        if (showDialog) {
            // Show the dialog unless an image is required but missing
            if (requireImage == false || dlg_ImageParam.getImage() != null) {
                dlg_ImageParam.setVisible(true);
            }

            // Return value 0 means the dialog was confirmed; any other value adds nothing, and
            // doReturn keeps its initial true.
            if (dlg_ImageParam.getReturnValue() == 0) {
                // Insert into DB
                CDecodedImage addedImage = dlg_ImageParam.getImage();
                doReturn = dlg_ImageParam.getSaveStatus();

                if (addedImage != null) {
                    // Update image list (add the new CDecodedImage to list)
                    m_ImgContext.addImage(addedImage);
                    m_ImgContext.sortData();
                    addImageToFrame(addedImage);
                    revalidate();

                    // MPPS N-Create:
                    if (mppsEnabled) {
                        int imgType = addedImage.getImageType();
                        // Image type 2 maps to DX, type 1 to PX, and any other type to IO; the
                        // last image added sets the series modality.
                        String modality = "IO";
                        if (imgType == 2) {
                            modality = "DX";
                        } else if (imgType == 1) {
                            modality = "PX";
                        }
                        if (cSeries != null) {
                            cSeries.getSeries().setModality(modality);
                            cSeries.addImage(addedImage);
                        }
                    }
                }
            }
        } else {
            // immediately accept proposed settings
            dlg_ImageParam.onOK();
            doReturn = dlg_ImageParam.getSaveStatus();
            CDecodedImage addedImage = dlg_ImageParam.getImage();

            if (addedImage != null) {
                // Update image list (add the new CDecodedImage to list)
                m_ImgContext.addImage(addedImage);
                m_ImgContext.sortData();
                // When false, the caller must add the image to the frame itself.
                if (addIfImgLoaded) {
                    addImageToFrame(addedImage);
                    revalidate();
                }

                // MPPS N-Create:
                if (mppsEnabled) {
                    int imgType = addedImage.getImageType();
                    String modality = "IO";
                    if (imgType == 2) {
                        modality = "DX";
                    } else if (imgType == 1) {
                        modality = "PX";
                    }
                    if (cSeries != null) {
                        cSeries.getSeries().setModality(modality);
                        cSeries.addImage(addedImage);
                    }
                }
            }
        }

        // -------------------------------------------------------------------------------
        // MPPS N-SET if enabled
        if (mppsEnabled && m_WorklistEntry != null) {
            // check if we had a problem sending the N_CREATE:
            mppsSenderThread.getCreateOK();
            boolean createMppsOK = true;
            // Interrupt the MPPS sender thread
            if (mppsSenderThread != null) {
                boolean statusOK = mppsSenderThread.getCreateOK();
                if (statusOK == false)
                    createMppsOK = false;
                mppsSenderThread.interruptThread();
            }

            // Stays null, so N-SET is sent with no status value.
            String mppsStatus = null;

            // N-SET is skipped when N-CREATE did not succeed, so it is never sent for a step that
            // was not created.
            if (createMppsOK) // only send MPPS NSET, if successful N_CREATE
                new MppsSenderThread(DcmMppsScu.N_SET, mppsStatus, pps, m_CPatient, m_WorklistEntry, cStudy, cSeries,
                        m_ClientWorkstation.getDeviceID(), mppsAE, m_CLocalSettings).startThread();
        }
        // -------------------------------------------------------------------------------

        return doReturn;
    }

    /**
     * Asks whether to retrieve an archived image. After a successful retrieve it reopens the
     * currently open images, and the given image if addSelectedImages is set, through a one-shot
     * listener once the list is refreshed. It returns true only if the retrieve reported more than
     * zero images.
     */
    private boolean askForImageRetrieval(final CDecodedImage cImage, boolean addSelectedImages) {
        /** Image could be retrieved. */
        boolean doRet = false;
        final CImage cImg = cImage.getCImage();
        if (cImg == null)
            return doRet;

        final String iid;
        String imageId = "unknown";
        // Attribute 131 provides the ID shown to the user; "unknown" is shown when it is missing.
        ImageAttrib ia = cImg.getAttrib(131);
        if (ia != null) {
            iid = Integer.toString(ia.getIntValue());
            imageId = iid;
        }

        int yesNoAnswer = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                ResImg.L_IMAGE_ARHIVED_INTO + " ID " + imageId + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA,
                JOptionPane.YES_NO_OPTION);
        if (yesNoAnswer == JOptionPane.YES_OPTION) {
            // Retrieve image
            LinkedList<CDecodedImage> list = new LinkedList<>();
            list.add(cImage);
            int ret = retrieveImages(list);
            if (ret > 0) {
                doRet = true;
                LinkedList<ImageInfo> retImgInfos = new LinkedList<ImageInfo>();
                if (addSelectedImages)
                    retImgInfos.add(cImage.getImageInfo());
                // add currently opened images
                LinkedList<CDecodedImage> currentFrames = m_ImageFrame.getImageList();
                if (currentFrames != null) {
                    for (CDecodedImage img : currentFrames) {
                        retImgInfos.add(img.getImageInfo());
                    }
                }
                // Registered before the refresh so the listener sees the reload that the refresh
                // starts.
                registerImageLoadListener(new LTARetrieveListener(retImgInfos));
                refreshImageList(false);
            }

        }
        return doRet;
    }
}
