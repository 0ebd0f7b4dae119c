/*
 * Adapts the 3D imaging module for a standalone viewer: it needs no patient, ignores worklist
 * entries, skips the radiology module, and selects itself after loading only when a patient's
 * images are all stitch or 2D types. Its toolbar is trimmed from the inherited button lists and
 * gains DICOM file and DICOMDIR open buttons that call into the viewer application. Stitching
 * works on images already in memory: stitchForViewer indexes them in m_stitchData and runs the
 * modal stitch dialog, and readImageDataForStitching serves them back by their ImageInfo during
 * that run.
 */
package torrotor.module;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;

import renvitec.module.XRayModule;

import torrotor.res.ResImg3D;
import torrotor.ui.StitchDialog;

import ralradex.tools.RxLogWriter;

import valroro.types.CWorklistEntry;

import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

public class Img3DViewerModule extends Img3DModule
{
	IRxViewer m_ViewerApp;

    /**
     * Keyed by each image's ImageInfo, so lookups rely on ImageInfo equality; every
     * stitchForViewer call refills it from scratch.
     */
    private Hashtable<ImageInfo, CImage> m_stitchData = new Hashtable<ImageInfo, CImage>();
	
    //constructor
	public Img3DViewerModule(IRxViewer viewerApp) {
		super();
		m_ViewerApp = viewerApp;
	}
    
    @Override
	protected void create3dRadiologyModule() {
	}
    
    @Override
    public boolean needsPatient() {
    	return false;
	}
    
    @Override
    public void setWorklistEntry(CWorklistEntry worklistEntry) {}
	
	@Override
	public void imagesLoaded(final ImgContext context) {
		super.imagesLoaded(context);//3D module
		
		// A null list (empty result or failed query) or an empty one leaves all three flags false,
		// so the module is not selected.
		LinkedList<ImageInfo> imageInfos = getImageInfos(context.getPatientID());
		
		boolean hasStitch = false;
		boolean hasOthers = false;
		boolean has2d = false;
		
		if(imageInfos != null && imageInfos.size() > 0)
		{
			for(ImageInfo image : imageInfos)
			{
				int iType = image.getImageType();
				int pType = image.getImageSubType();
				// Type 5 counts as stitch only with subtype 1; type 5 with any other subtype falls
				// to the last branch and counts as other.
				if(iType == 5 && pType == 1)
				{
					hasStitch = true;
				}
				else if(iType == 8)
				{
					has2d = true;
				}
				else
				{
					hasOthers = true;
				}
			}
		}
		
		//must have stitch or 2D images, and no other images:
		boolean hasImages = (hasStitch || has2d);
		// For example, one 5/1 image plus one type 8 image selects the module, while adding a
		// single image of any third kind prevents it.
		if((hasImages && !hasOthers))
		{
			m_App.selectModule(this, false);
		}
	}

    private LinkedList<ImageInfo> getImageInfos(int patientID)
	{
		LinkedList<ImageInfo> infos = null;
		// Failures are logged and yield null instead of propagating, so imagesLoaded still
		// finishes.
		try
		{
			ImageInfo info = new ImageInfo();
			info.setPatientID(patientID);
			infos = m_ImagingProxy.getImageInfos(info);
		}
		catch(Exception ex)
		{
			RxLogWriter.writeLogMsg("Img3dViewerModule: getImageInfos: patientID: " + patientID, ex);
		}
		return infos;
	}

	@Override
	public void createUI() {
		super.createUI();
		
		m_ButtonDeleteImage.setVisible(false);
		
		m_VoxelCubeUI.hideButtonsFromViewer();
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		
		// Input buttons are emptied and rebuilt below; output buttons are removed by position, so
		// each remove(0) depends on the order in which the superclass filled that list.
		m_InputButtons.clear();
		m_OutputButtons.remove(0);
		m_OutputButtons.remove(0);
		
		boolean showSendToMaterialise = m_App.isModuleOrFeatureLicensed(7);
		boolean showSendTo3dDiagnostix = m_App.isModuleOrFeatureLicensed(8);
		
		// The number of positional removals grows by one for each of these two licence checks that
		// passes.
		if(showSendToMaterialise)
		{
			m_OutputButtons.remove(0);
		}
		if(showSendTo3dDiagnostix)
		{
			m_OutputButtons.remove(0);
		}
		
		m_OutputButtons.remove(0);
		
		m_ImageButtons.remove(1);
		
		// Removal by reference does nothing when the button is already gone, so these lines work
		// whether or not the positional removals took it.
		m_OutputButtons.remove(m_ButtonLaunchApp);
		m_OutputButtons.remove(m_ButtonExportToMaterialise);
		m_OutputButtons.remove(m_ButtonExportTo3DDiagnostix);
		m_OutputButtons.remove(m_ButtonCloud);
		
		if(m_ButtonRadiology != null)
			m_ViewButtons.remove(m_ButtonRadiology);
		
		String iconName;
		AbstractButton button = null;
		AbstractAction buttonAct = null;
		
		//open DICOM file (.dcm)
		iconName = "i_open_file.png";
		buttonAct = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				m_ViewerApp.showOpenDcmDialog();
			}
		};
		button = XRayModule.createButton(buttonAct, ResBase.loadIcon(iconName),
				ResBase.loadIcon("i_open_file_s.png"), ResBase.loadIcon("i_open_file_h.png"),
				ResViewer.TT_OPEN_DCM_FILE, false, false, ResImg.L_TB_3DH_DICOM_OPEN);
		m_Buttons.add(button);
		// Inserted at the front so the open-file button comes before the DICOMDIR button placed at
		// index 1.
		m_InputButtons.add(0, button);
		
		//add button for OPEN DICOMDIR:
		iconName = "icon_import_dicom_sf.png";
		buttonAct = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				m_ViewerApp.showOpenDicomDirDialog();
			}
		};
		button = XRayModule.createButton(buttonAct, ResImg.loadIcon(iconName),
				ResImg.loadIcon("icon_import_dicom_sf_s.png"), ResImg.loadIcon("icon_import_dicom_sf_h.png"),
				ResViewer.TT_OPEN_DICOM_DIR, false, false, ResImg.L_TB_3DH_DICOMDIR_OPEN);
		m_Buttons.add(button);
		m_InputButtons.add(1, button);
	}
	
	@Override
	protected void fillButtonArrays() {
		// Replaces the inherited arrays outright, so only these buttons make up the imaging and
		// explorer groups.
		m_ImagingButtons = new AbstractButton[] {
				m_ButtonSendProModel,
				m_ButtonCeph,
				m_ButtonSave2D,
				m_ButtonSave3DView,
				m_ButtonReset3DView};
		
		m_ExplorerButtons = new AbstractButton[] {
				m_ButtonViewImage };
	}
	
	@Override
	public CImage readImageDataForStitching(ImageInfo imageInfo) {
		// Returns null when the latest stitchForViewer call stored no image with an equal
		// ImageInfo.
		return m_stitchData.get(imageInfo);
	}
	
	@Override
	public CImage stitchForViewer(LinkedList<CImage> stitchImages)
	{
		// Null or empty input returns at once without touching the stored stitch data.
		if(stitchImages == null || stitchImages.size() == 0)
			return null;
		
		m_stitchData.clear();

		CImage ret = null;

		for (CImage image: stitchImages){
            if (image != null){
                // Null entries are skipped here, so they can never be served back through
                // readImageDataForStitching.
                m_stitchData.put(image.getImageInfo(), image);
            }
        }

        try
		{
            LinkedList archiveImgEntries = new LinkedList<>();
            initStitching(stitchImages, archiveImgEntries);

		    //initialize the image list component on the stitch dialog
            m_CTImages = new LinkedList<ImageInfo>();
            for(CImage paramImg: stitchImages){

                ImageInfo paramIminfo = paramImg.getImageInfo();

                // addFirst reverses the input order.
                m_CTImages.addFirst(paramIminfo);
            }
			setImageList(m_CTImages, false, false);

			boolean isVerticalStitchingMode = m_VerticalStitchingMode;

			// An existing dialog is reused; after a normal run it is set to null, so the next call
			// builds a fresh one with the current image list.
			if(m_StitchDialog == null)
			{
				m_StitchDialog = new StitchDialog(this, m_App.getMainFrame(), m_CTImages, m_ComboImageList, m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), archiveImgEntries, isVerticalStitchingMode);
			}

			m_StitchDialog.setLocationRelativeTo(null);

			//Stitch dialog is MODAL!
			m_StitchDialog.setVisible(true);
			
			// Stitching runs only when the closed modal dialog has left a thread in this static
			// field; otherwise null is returned.
			if(StitchDialog.m_StitchThread != null)
			{
				//show progressbar:
				m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_STITCHING_IMAGE + "                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
				// Zero delays make the monitor pop up at once instead of first estimating how long
				// the work will take.
				m_ProgressMonitor.setMillisToDecideToPopup(0);
				m_ProgressMonitor.setMillisToPopup(0);

				m_ProgressMonitor.setProgress(1); 

				//RUN THE THREAD FROM THE VIEWER:
				StitchDialog.m_StitchThread.run();

				// run() was called directly, so the stitch ran synchronously on this thread and
				// has already finished when the monitor closes.
				m_ProgressMonitor.close();
				
				// A negative return code is logged and leaves ret null; zero or a positive code
				// returns the image the dialog saved.
				if(StitchDialog.m_StitchReturnCode < 0)
				{
					RxLogWriter.writeLogMsg("stitchForViewer: Stitch failed with errorcode: " + StitchDialog.m_StitchReturnCode);
				}
				else
				{
					ret = m_StitchDialog.getSavedImage();
				}
			}

			m_StitchDialog = null;
		}
		catch(Exception ex)
		{
			// Any exception is logged together with all thread stack traces, and the method
			// returns null.
			RxLogWriter.writeLogMsg("Img3dViewerModule: stitchForViewer: stitch failed!", ex);
			RxLogWriter.writeAllStackTraces();
			ex.printStackTrace();
		}

		return ret;
	}
}
