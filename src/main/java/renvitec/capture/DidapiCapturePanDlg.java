package renvitec.capture;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;

import ralradex.types.CLocalSettings;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Main dialog for pan image capture without tooth table.
 */
@SuppressWarnings("serial")
public class DidapiCapturePanDlg extends DidapiCaptureDlg{
    private CImagingPlan m_CImagingPlan;
    private int m_ImageType;
    
    /**
     * Construct the image capture dialog for the given image mode
     * 
     * @param owner - dialog owner
     * @param title - dialog title
     * @param imagingProxy - imaging proxy to send image to
     * @param cPatient - patient instance
     * @param bReadOnly - read only image capture not allowed
     * @param worklistEntry - patient + imaging plan selector
     * @param cUser - user instance
     * @param cImagingPlan
     * @param didapiWrapper - Didapi wrapper to access personal exposure settings
     * @param imageMode
     * @param pixelFormat - pixel format to store images
     * @param useMpps
     */
    public DidapiCapturePanDlg(Frame owner, String title,
        IImagingProxy imagingProxy, CPatient cPatient, boolean bReadOnly,
        CWorklistEntry worklistEntry, CUser cUser, int cMode,
        CImagingPlan cImagingPlan, DidapiWrapper didapiWrapper,
        short imageMode, short pixelFormat, CLocalSettings cLocalSettings, boolean useMpps){
        
        super(owner, title, imagingProxy, cPatient, bReadOnly, worklistEntry,
            cUser, cMode, cImagingPlan, didapiWrapper, imageMode, pixelFormat, cLocalSettings, useMpps);
        
        m_CImagingPlan = cImagingPlan;
        // Image mode 2 keeps type 2; every other mode is stored as type 1. The MPPS modality
        // follows: type 2 gives DX, the rest PX.
        m_ImageType = (imageMode == DidapiWrapper.DIDAPI_XRAY_CEPH ? CImage.TYPE_CEPH : CImage.TYPE_PAN);
        
        create_GUI(owner);
        
        // The capture starts when the window opens; unlike the intraoral dialog there is no slot
        // selection first.
        addWindowListener(new DCaptureAdapter());
        
        String MppsModality = "PX";
        if(m_ImageType == CImage.TYPE_CEPH)
            MppsModality = "DX";
        
        if(m_MppsEnabled && useMpps){
            // Unlike the intraoral dialog, the modality is set only when a worklist entry exists.
            if(worklistEntry != null && m_CSeries != null)
                m_CSeries.getSeries().setModality(MppsModality);
        }
    }
    
    private void create_GUI(Frame owner){
        
        m_PreviewPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        getContentPane().add(m_PreviewPanel, "Center");
    }
    
    @Override
    protected void onOK(){
        super.onOK();
        // The pan device session is closed after the base OK handling has finished.
        if(m_DidapiWrapper != null)
            m_DidapiWrapper.smartPan_done();
    }
    
    @Override
    protected void onCancel(){
        super.onCancel();
    }
    
    // Capture failed: nothing to do.
    @Override
    protected void imageMissed(){
    }
    
    /**
     * The image has been received. Save the image.
     */
    @Override
    protected void imageReady(){
        PlanImage currentPlanImage = null;
        
        // new image will be added to a free slot
        if(m_CImagingPlan != null){
            // Each image takes the first free plan slot of its type; with no plan or no free slot,
            // it is saved without a slot.
            currentPlanImage = m_CImagingPlan.findFreeImage(m_ImageType,
                0, 0);
        }
        
        saveImage(new ImageInfo(), currentPlanImage);
    }
    
}
