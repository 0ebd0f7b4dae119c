package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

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

import branovo.DidapiWrapper;

/**
 * Main dialog for intraoral image capture
 */
@SuppressWarnings("serial")
public class DidapiCaptureIntraDlg extends DidapiCaptureDlg implements IImageParamListener{
    private ToothRangePanel m_ToothRangePanel;
    private OrientationPanel m_OrientationPanel;
    private RxTextField m_ImageCntField;
    private StudyCaptureFrame m_StudyFrame;
    private CTemplate m_CTemplate;
    /**
     * Volatile because the fields are read and written both from Swing callbacks and from the
     * capture flow, which may run on other threads.
     */
    private volatile CTemplateImage m_CurrentTemplateImage;
    private volatile ImageControl m_SelectedImageCtrl;
    private volatile PlanImage m_CurrentPlanImage;
    /**
     * The tooth mask passed at construction, stored on every new image as the child tooth mask.
     */
    private final int m_PrimaryToothMask;
    private volatile CImagingPlan m_CImagingPlan;
    private volatile int m_CurrentExp;
    private volatile boolean m_IsDirty;
    /**
     * Set only while setNextExpParams pushes template or plan values into the panels, so
     * orientationChanged does not rotate the saved image in response.
     */
    private volatile boolean m_InSetExpParams;
    private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<>();
    /**
     * Counts both saved and missed exposures; zero also marks that initNextExp has not yet run for
     * a visible dialog.
     */
    private volatile int m_ImageCnt;
    
    // A single click on an image changes the selected slot in the study frame
    protected class SingleSelectionListener implements MouseListener{
        @Override
        public void mousePressed(MouseEvent e) {}
        
        @Override
        public void mouseReleased(MouseEvent e) {}
        
        @Override
        public void mouseClicked(MouseEvent e) {
            m_StudyFrame.changeSingleSelection(e.getX(), e.getY());
        }
        
        @Override
        public void mouseEntered(MouseEvent e) {}
        
        @Override
        public void mouseExited(MouseEvent e) {}
        
    }
    
    /**
     * Frame for intraoral image capture with multiple exposures
     */
    private class StudyCaptureFrame extends MultiImageFrame{
        
        public StudyCaptureFrame(){
            super(m_FrameOwner, null);
            
            SingleSelectionListener ss = new SingleSelectionListener();
            m_ImagePanel.addMouseListener(ss);
            
        }
        
        /**
         * A control with a valid TemplateImage has been clicked
         * @param x
         * @param y
         */
        public void changeSingleSelection(int x, int y){
            
            // Plans only: with no free intraoral plan slot, clicks are ignored. Otherwise the
            // current plan slot is kept until a matching slot is found below.
            PlanImage prevPlanImage = m_CurrentPlanImage;
            if(!captureAllowed())
                return;
            m_CurrentPlanImage = prevPlanImage;
            
            ImageControl ctrl = findControlAt(x, y);
            
            if(ctrl != null){
                ImageView view = ctrl.getImageView();
                if(view==null)
                    return;
                CTemplateImage cti = view.getCTemplateImage();
                // Only non-void slots of image type 3 can be chosen for the next exposure.
                if(cti==null || cti.isVoid())
                    return;
                if(cti.getImageType()!=CImage.TYPE_INTRA)
                    return;
                
                if(m_CImagingPlan != null){
                    System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:templateImageID:" + cti.getTemplateImageID());
                    // The plan slot must match the clicked template image; otherwise the selection
                    // stays unchanged.
                    PlanImage pi = m_CImagingPlan.findFreeImage(3, 0, cti.getTemplateImageID());
                    if(pi == null){
                        System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
                        return;
                    }
                    m_CurrentPlanImage = pi;
                    System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"
                        + m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());
                }
                
                unselectImageControls();
                ctrl.setSelected(true);
                
                // set some globals
                m_CurrentTemplateImage = cti;
                m_SelectedImageCtrl = ctrl;
                
                // While the device is waiting, the new selection is picked up by the pending
                // exposure instead of starting another one.
                if(m_bWaitReady || m_bWaitExp){
                    // switch to the next exposure, it waits
                }else{                    
                    // not in WaitFor: start the exposure immediately
                    initNextExp();
                }
                
                m_ImagePanel.repaint();
            }
        }
    }  
    
    public LinkedList<CDecodedImage> getCapturedImages(){
        return m_CapturedImages;
    }
    
    /**
     * Construct the dialog
     * @param owner - dialog owner    
     * @param title - dialog title
     * @param imagingProxy - imaging proxy to send image to
     * @param cPatient - patient instance
     * @param bReadOnly - read only image capture not allowed
     * @param toothMask - tooth mask to load initial data
     * @param worklistEntry - patient + imaging plan selector
     * @param cUser - user instance
     * @param cMode
     * @param cStudy - selected study, can be null
     * @param cImagingPlan - selected imaging plan, can be null
     * @param didapiWrapper - Didapi wrapper to access personal exposure settings
     * @param pixelFormat - pixel format to store images 
     */
    public DidapiCaptureIntraDlg(Frame owner, String title,
        IImagingProxy imagingProxy, CPatient cPatient, boolean bReadOnly,
        int toothMask, CWorklistEntry worklistEntry, CUser cUser,
        int cMode, CStudy cStudy, CImagingPlan cImagingPlan, DidapiWrapper didapiWrapper,
        short pixelFormat, CLocalSettings cLocalSettings, boolean useMpps){
        
        // Image mode is fixed to 3 for intraoral capture.
        super(owner, title, imagingProxy, cPatient, bReadOnly, worklistEntry,
            cUser, cMode, cImagingPlan, didapiWrapper, (short) 3,
            pixelFormat, cLocalSettings, useMpps);
        
        m_PrimaryToothMask = toothMask;
        m_CStudy = cStudy;
        // Without a study there is no template, so capture works from the plan alone or with no
        // slot at all.
        if(m_CStudy != null)
            m_CTemplate = m_CStudy.getCTemplate();
        m_CImagingPlan = cImagingPlan;
        
        m_CurrentTemplateImage = null;
        m_SelectedImageCtrl = null;
        m_CurrentExp = 0;
        m_ImageCnt = 0;        
        
        create_GUI(owner);
        
        // MPPS series modality is set only when MPPS is enabled globally and for this dialog.
        if(m_MppsEnabled && useMpps){
            if(m_CSeries != null)
                m_CSeries.getSeries().setModality("IO");
        }
        
        // With no free slot, the exposure is neither initialised nor parameterised; the dialog
        // still opens.
        if(!selectNextExp())
            return;
        initNextExp();
        
        setNextExpParams();
    }
    
    /**
     * Changing the orientation of the image. Recreates the image using the new
     * orientation;
     */
    @Override
    public void orientationChanged(int newOrientation){
        // Nothing to rotate before the first image is saved.
        if(m_SavedImage==null || m_SavedImage.getImage()==null)
            return;
        if(m_InSetExpParams)
            return;
        // Only the local copy is rotated; the server is updated later by updateSavedImage, which
        // m_IsDirty signals.
        m_SavedImage.rotateAndRegen(newOrientation);
        m_PreviewPanel.setPreviewImage(m_SavedImage);
        m_StudyFrame.resetDisplayImages();
        m_StudyFrame.setWeights();
        m_IsDirty = true;
        getContentPane().repaint();
    }
    
    /**
     * Create GUI, PreviewPanel will become a part of m_StudyFrame
     * @param owner - frame to obtain icon and font info from
     */
    private void create_GUI(Frame owner){        
        
        Container cp = getContentPane();
        
        // main panel
        JPanel mainPanel = PanelFactory.createEmptyPanel(1);
        mainPanel.setLayout(new BorderLayout());
        
        // cntrl panel
        m_ToothRangePanel = new ToothRangePanel();
        m_OrientationPanel = new OrientationPanel(null, 70, this);
        JPanel cntrlPanel = PanelFactory.createEmptyPanel(0);
        cntrlPanel.setLayout(new FlowLayout());
        cntrlPanel.add(m_ToothRangePanel);
        cntrlPanel.add(m_OrientationPanel);
        cntrlPanel.add(Box.createHorizontalGlue());
        
        // image count panel
        JPanel icPanel = PanelFactory.createEmptyPanel(0);
        m_ImageCntField = new RxTextField(2);
        m_ImageCntField.setEditable(false);
        m_ImageCntField.setFocusable(false);
        icPanel.add(new JLabel("Exposures: "));
        icPanel.add(PanelFactory.createFillerX());
        icPanel.add(m_ImageCntField);
        
        cntrlPanel.add(icPanel);
        cntrlPanel.setBorder(BorderFactory.createEtchedBorder());
        
        mainPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        
        JPanel fixedStudyPanel = PanelFactory.createEmptyPanel(0);
        fixedStudyPanel.add(mainPanel);
        
        JPanel horizontalStudyPanel = PanelFactory.createEmptyPanel(1);
        
        // study frame
        m_StudyFrame = new StudyCaptureFrame();
        
        // The study frame is shown only when a study exists; otherwise only the preview and
        // controls appear.
        if(m_CStudy != null){
            JComponent panel = m_StudyFrame.getMainPanel();
            m_StudyFrame.setTemplateLayout(m_CStudy.getCTemplate());
            horizontalStudyPanel.add(panel);
            horizontalStudyPanel.setBorder(BorderFactory
                .createLineBorder(Color.LIGHT_GRAY));
            horizontalStudyPanel.add(Box.createVerticalGlue());
            horizontalStudyPanel.setBackground(new Color(RxSettings.getGN(200,
                0xFF37373C)));
            fixedStudyPanel.add(horizontalStudyPanel);
            LayoutTools.setComponentSize(panel, 512, 384);
        }
        
        mainPanel.add(m_PreviewPanel);
        
        // main dialog panel
        JPanel dlgPanel = PanelFactory.createEmptyPanel(1);
        dlgPanel.add(fixedStudyPanel);
        dlgPanel.add(cntrlPanel);        
        
        cp.add(dlgPanel, BorderLayout.CENTER);
    }
    
    @Override
    protected void onOK(){
        // Any pending tooth or orientation change must reach the server before done() closes the
        // capture.
        updateSavedImage();
        
        if(m_CStudy != null){
            // unselect and set the images to the server
            m_StudyFrame.unselectImageControls();
        }
        super.onOK();
    }
    
    @Override
    protected void onCancel(){
        done();
    }
    
    /**
     * Update the saved image on the server if its parameters have changed
     */
    private void updateSavedImage(){
        if(m_SavedImage==null || m_SavedImage.getImage()==null)
            return;
        try{
            // The panel values are kept in m_ToothMask so the next imageReady reuses them.
            m_ToothMask = m_ToothRangePanel.getToothMask();
            int rotAngle = m_OrientationPanel.getOrientation();
            
            CImage cImage = m_SavedImage.getCImage();
            
            ImageInfo imageInfo = cImage.getImageInfo();
            int currentRotAngle = imageInfo.getRotationAngle();
            int currenttoothMask = imageInfo.getToothMask();
            
            // do only when changed
            int imageStatus = cImage.getIntAttrib(10);
            
            if(currenttoothMask != m_ToothMask || rotAngle != currentRotAngle 
                || imageStatus > 0){
                
                imageInfo.setToothMask(m_ToothMask);
                imageInfo.setRotationAngle(rotAngle);
                
                cImage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
                
                // The server's reply is merged into the existing CImage so that references held
                // elsewhere stay valid.
                m_SavedImage.getCImage().updateContents(cImage);
            }
        }catch(Throwable e){
            RxLogWriter.writeLogMsg("Failed to update image parameters. Patient ID: "
                + m_CPatient.getPerson().getPersonID() + " "
                + m_CPatient.getPerson().getExternalID() + " ImageID: "
                + m_SavedImage.getImageID() + "\n" + e, true);
        }
        m_IsDirty = false;
    }
    
    /**
     * Save the captured image
     */
    @Override
    protected void imageReady(){
        // Cancel stays disabled once an image has been saved, so the capture can only be finished
        // with OK.
        m_ButtonCancel.setEnabled(false);
        
        // update if dirty
        updateSavedImage();
        
        // The panels are loaded from the current template or plan slot before their values are
        // read into the new ImageInfo.
        setNextExpParams();
        
        m_ToothMask = m_ToothRangePanel.getToothMask();
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setToothMask(m_ToothMask);
        imageInfo.setRotationAngle(m_OrientationPanel.getOrientation());
        imageInfo.setToothMaskChild(m_PrimaryToothMask);
        
        saveImage(imageInfo, m_CurrentPlanImage);
        
        m_ImageCnt++;
        m_ImageCntField.setText(Integer.toString(m_ImageCnt));
        
        // add the image also to the study
        if(m_CStudy != null && m_CurrentTemplateImage != null){
            // If adding to the study fails, the function returns before the next slot is chosen
            // and before the image is added to m_CapturedImages.
            if(!addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0))
                return;
            // set this image to ImageControl
            m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, false);
            
            m_StudyFrame.setWeights();
            getContentPane().repaint();
        }
        
        if(m_CurrentTemplateImage == null)
            System.out
                .println("DidapiCaptureIntraDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
        
        // With no free slot left, the next exposure is not initialised and the dialog waits for OK
        // or Cancel.
        if(selectNextExp()){
            initNextExp();
            m_IsDirty = false;
        }
        
        // store the captured image
        m_CapturedImages.add(m_SavedImage);
    }
    
    /**
     * Called if image was not ready and the exposure was not created. Advance to the following exposure
     */
    @Override
    protected void imageMissed(){
        // advance to the following exposure
        System.out.println("DidapiCaptureIntraDlg:imageMissed");
        
        if(m_CurrentPlanImage != null){
            // The copy keeps the slot's old state, and updatePlanImage receives both the old and
            // the new values.
            PlanImage newPlanImage = new PlanImage(m_CurrentPlanImage);
            
            // A missed exposure still consumes its plan slot: it gets an exposure time and is
            // written back, so findFreeImage skips it.
            RxDateTime rxTime = RxTimeTools.getRxDateTime();
            m_CurrentPlanImage.setExposureDate(rxTime.m_Date);
            m_CurrentPlanImage.setExposureTime(rxTime.m_Time);
            
            m_CurrentPlanImage.setUpdatedBy(m_CUser.getPersonID());
            m_CurrentPlanImage.setUpdatedDate(rxTime.m_Date);
            m_CurrentPlanImage.setUpdatedTime(rxTime.m_Time);
            
            try{
                m_ImagingProxy.updatePlanImage(newPlanImage, m_CurrentPlanImage);
            }catch(Throwable e){
                String info = "Failed to update imaging plan";
                JOptionPane.showMessageDialog(this, info, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                RxLogWriter.writeLogMsg(info + "\n" + e, true);
                // On a database error no further exposure is selected. The finally block has
                // already dropped the current slot.
                return;
            }finally{
                m_CurrentPlanImage = null;
            }
        }
        
        // Missed exposures also count, so the counter shows attempts, not stored images.
        m_ImageCnt++;
        m_ImageCntField.setText(Integer.toString(m_ImageCnt));
        
        setDialogTitle();
        
        if(selectNextExp()){
            initNextExp();
            m_IsDirty = false;
        }
    }
    
    /**
     * Set the parameters of the next exposure. Template image has the priority
     */
    private void setNextExpParams(){
        
        m_InSetExpParams = true;
        
        if(m_CurrentTemplateImage != null){
            
            m_ToothMask = m_CurrentTemplateImage.getToothMask();
            m_ToothRangePanel.setToothMask(m_ToothMask);
            
            int orientation = m_CurrentTemplateImage.getOrientation();
            m_OrientationPanel.setOrientation(orientation);
            
            // Continues the template's exposure order from this slot, which getNextFree uses as
            // its starting point.
            m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
            
            getContentPane().repaint();
            
        }else if(m_CurrentPlanImage != null){
            
            m_ToothMask = m_CurrentPlanImage.getToothMask();
            m_ToothRangePanel.setToothMask(m_ToothMask);
            
            getContentPane().repaint();
        }
        
        m_InSetExpParams = false;
    }
    
    /**
     * Plans only: finds any free intraoral slot in the plan.
     * 
     * @return true if a free slot found
     */
    private boolean captureAllowed(){
        
        if(m_CImagingPlan != null){
            
            // find any free exposure by type
            m_CurrentPlanImage = m_CImagingPlan.findFreeImage(
                3, 0, 0);
            
            System.out
                .println("DidapiCaptureIntraDlg:captureAllowed:changed m_CurrentPlanImage:"
                    + (m_CurrentPlanImage == null ? "null"
                        : m_CurrentPlanImage.getPlanImageID()));
            if(m_CurrentPlanImage == null){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Select next intraoral image in the study frame, without starting the exposure
     * 
     * @return true if an image slot is found
     */
    private boolean selectNextExp(){
        
        System.out.println("DidapiCaptureIntraDlg:selectNextExp");
        
        // Cleared first so that a failed search leaves no stale slot that imageReady might fill.
        m_CurrentTemplateImage = null;
        m_SelectedImageCtrl = null;
        
        if(!captureAllowed()){
            return false;
        }
        
        if(m_CStudy != null){
            
            m_StudyFrame.unselectImageControls();
            
            m_CurrentTemplateImage = m_CTemplate.getNextFree(
                3, m_CurrentExp, m_CImagingPlan);
            
            if(m_CurrentTemplateImage == null){
                System.out
                    .println("DidapiCaptureIntraDlg:selectNextExp:no free slot found in template");
                return false;
            }
            
            System.out
                .println("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentTemplateImage:"
                    + m_CurrentTemplateImage.getTemplateImageID());
            
            ImageControl ctrl = m_StudyFrame
                .findControlByTemplateImage(m_CurrentTemplateImage);
            
            // A template slot with no visible control cannot be shown, so it is treated as "no
            // slot".
            if(ctrl == null){
                m_CurrentTemplateImage = null;
                return false;
            }
            
            ctrl.setSelected(true);
            m_SelectedImageCtrl = ctrl;
            
            getContentPane().repaint();
            
            if(m_CImagingPlan != null){
                
                // A plan slot tied to the chosen template image replaces the generic slot taken by
                // captureAllowed.
                m_CurrentPlanImage = m_CImagingPlan.findFreeImage(
                    3, 0,
                    m_CurrentTemplateImage.getTemplateImageID());
                System.out
                    .println("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentPlanImage:"
                        + m_CurrentPlanImage.getPlanImageID());
            }
        }
        
        return true;
    }
    
    private void initNextExp(){
        System.out.println("DidapiCaptureIntraDlg:initNextExp");
        
        // For the first exposure before the dialog is shown, the capture starts from the window
        // listener when the window opens, not here.
        if(m_ImageCnt == 0 && !isVisible()){
            // setVisible is called from show at the end - avoid double call
            addWindowListener(new DCaptureAdapter());
            
        }else if(!m_bInitialized)
            // called from ready - if not initialized really init
            initCapture();
        else
            // called from done or from selectNextExpose, just init the exposure
            initExp();
    }
}
