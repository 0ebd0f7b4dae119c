package torrotor.module;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXSenderDlg;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.implant.PlanController;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.tools.RxMeshTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RecordingsXML;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel
        implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {
    public IImagingProxy m_ImagingProxy;
    private IDDXServices m_DDXServices;

    /**
     * Sihteeri -komponentti
     */
    protected DDXSenderDlg m_ddxSenderDlg = null;



    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    private SettingsDelegator m_SettingsDelegator;
    public CWorklistEntry m_WorklistEntry;
    private IImagingServices m_ImagingServices;
    public VoxelCubeUI m_VoxelCubeUI;
    private MyCardLayout m_MainCardLayout;
    public ImageController m_ImageController;
    protected RendererPanelRT m_RendererPanel;
    protected JTabbedPane m_TabbedPane;
    public AbstractUI m_CurrentUI;
    public CPatient m_CPatient;
    protected CUser m_CUser;
    protected boolean m_ImplantEnabled = false;
    /**
     * Tab index compared in onExportImage under the classic look.
     */
    protected int m_SurfaceScanIndex = 6;

    /**
     * Controller for surface and implant overlays.
     */
    private PlanController m_PlanController;
    private JawTrackingController m_JawTrackingController;
    Thread export_progressthread;
    LinkedList<String> alternativeImagePathList;




    public void process2DImage(LinkedList<CDecodedImage> p_ImageList, boolean p_NoLevels, ProgressMonitor p_ProgressMonitor, boolean is_selected_in, boolean keep_UID_in, boolean append_in, boolean from_xray_in)
    {
        CImage t_CImage;
        BufferedImage t_BufferedImage;
        ImageInfo t_ImageInfo;
        // Progress runs from 1 to the list size, counting the image being processed.
        int t_Index = 1;
        boolean t_LevelsApplied;
        boolean t_DuplicateCheck = false;
        String t_ImageData;

        for (CDecodedImage t_DecodedImage : p_ImageList)
        {
            if (p_ProgressMonitor != null)
            {
                p_ProgressMonitor.setProgress(t_Index);
                p_ProgressMonitor.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + t_Index + "/" + p_ImageList.size());
            }

            byte t_ImageAsByteArr[] = null;

            // First get image and make a proper DB image from it
            try
            {
                t_ImageInfo = t_DecodedImage.getImageInfo();
                // The format is set to png to match the bytes encoded from the original image
                // below.
                t_ImageInfo.setImageFormat("png");
                t_ImageInfo.setPatientID(m_CPatient.getPersonID());
                t_ImageInfo.setUpdatedBy(m_CUser.getPersonID());
                // Image id and update stamps are zeroed before the insert, whatever the decoded
                // image carried.
                t_ImageInfo.setUpdatedDate(0);
                t_ImageInfo.setUpdatedTime(0);
                t_ImageInfo.setImageID(0);
                t_BufferedImage = t_DecodedImage.getOrigImage();
                t_ImageAsByteArr = ImageTools.getImageAsByteArr(t_BufferedImage, "png");
                t_ImageInfo.setBitDepth(ImageTools.getBitDepth(t_BufferedImage));
            }
            catch (Throwable t_Throwable)
            {
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + t_Throwable;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                // Any failure returns from the whole method. Images inserted in earlier iterations
                // stay in the database, the rest are skipped, and the 2D module is never updated.
                return;
            }

            // We try to make sure that decoded image instance UID is valid, new STUDY UID is created
            // and valid Worklist related data is inserted
            try
            {
                t_CImage = t_DecodedImage.getCImage();
                t_ImageData = DicomTools.generateImageInstanceUID(t_CImage);
                // A new instance UID is generated on every call, so saving the same decoded image
                // again stores it under a new UID.
                t_CImage.replaceAttribute(3, t_ImageData);
                
                // Clear image status if not from xray
                if (! from_xray_in) {
                	// Attributes 194 and 16 survive only for images coming from the x-ray module.
                	t_CImage.replaceAttribute(194, null);
                	t_CImage.replaceAttribute(16, null);	
                }
                
                t_ImageData = t_CImage.getStringAttrib(4);

                // do not generate new study UID, if called from XRay
                if (! keep_UID_in && (t_ImageData == null || t_ImageData.length() == 0) && m_ImageController.imageAvailable())
                {
                    // check if the volume has a StudyUID
                    String t_VolImageData = null;

                    t_VolImageData = m_ImageController.getCImage().getStringAttrib(4);
                    // if volume doesn't have StudyUID, we create StudyUID and set it into the volume
                    if ( (t_VolImageData == null || t_VolImageData.length()==0) )
                    {
                        // we have none, generate StudyUID and add it to the volume
                        t_VolImageData = DicomTools.generateUID(0);
                        // Writing the new value into the volume as well means later 2D saves from
                        // the same volume reuse it instead of generating another.
                        m_ImageController.getCImage().replaceAttribute(4, t_VolImageData);
                        System.out.println("Img3DModule:process2DImage:adding StudyInstanceUID to volume:" +t_VolImageData);
                    }

                    t_CImage.replaceAttribute(4, t_VolImageData);
                }
                else
                    System.out.println("Img3DModule:process2DImage:using volume original StudyInstanceUID:" +t_ImageData);

                t_CImage.replaceAttribute(102, 3);
                t_CImage.replaceAttribute(103, 0);
                t_CImage.replaceAttribute(103, 0.0);
                if (m_WorklistEntry != null)
                    PMDcmTools.addWorklistInfo(t_CImage, m_WorklistEntry);
                PMDcmTools.addWorkstationInfo(t_CImage);
            }
            catch (Throwable e)
            {
                e.printStackTrace(System.out);
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }

            try
            {
                // setting levels
                if (!p_NoLevels)
                {
                    // Check whether levels attributes are already stored
                    if (t_CImage.getAttrib(181) != null)
                        System.out.println("Img3DModule:process2DImage:already has levels attrs");

                    // Check if the loaded image has levels operation
                    t_LevelsApplied = false;
                    if (t_CImage.getImageOps() != null)
                    {
                        for (CImageOp t_ImgOp : t_CImage.getImageOps())
                        {
                            // Any op with code 2 counts, wherever it sits in the list.
                            if (t_ImgOp.getOperationCode() == 2)
                                t_LevelsApplied = true;
                        }
                    }
                    if (t_LevelsApplied)
                        System.out.println("Img3DModule:process2DImage:already has levels op");

                    // ImageController always has a 3D volume loaded when saving 2D
                    int t_WindowLevel = 0;
                    int t_ImageWindow = 0;

                    // NOTE: DICOM scale has to not scaled, hence the subtraction from level
                    {
                        // Voxel cube level 1400 gives 400 and level 0 gives -1000. Level -50 would
                        // give -1050 and is raised to -1000. A window below 1 becomes 1.
                        t_WindowLevel = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
                        t_ImageWindow = m_ImageController.getVoxelCubeWindow();
                        if (t_WindowLevel < Integer.parseInt("-1000"))
                            t_WindowLevel = Integer.parseInt("-1000");
                        if (t_ImageWindow < 1)
                            t_ImageWindow = 1;

                        t_DecodedImage.m_WindowCenter = t_WindowLevel;
                        t_DecodedImage.m_WindowWidth = t_ImageWindow;
                    }

                    // Set window and level attributes in CImage and CImageInfo to the actual processed values
                    t_CImage.replaceAttribute(181, t_DecodedImage.m_WindowCenter);
                    t_CImage.replaceAttribute(180, t_DecodedImage.m_WindowWidth);

                    // An image that already carries a levels op keeps it unchanged, and no second
                    // one is added.
                    if (!t_LevelsApplied)
                    {
                        // Levels have not been applied
                        CImageOp t_ImageOp = new CImageOp(2);

                        t_ImageOp.setGamma(m_ImageController.getGammaValue());
                        int t_Level = m_ImageController.getLevelValue();
                        int t_Window = m_ImageController.getWindowValue();
                        // Integer halving: level 2000 with window 5000 gives 1 to 4095 after
                        // clamping, and window 5 gives level-2 to level+2.
                        int t_MinVal = t_Level - t_Window / 2;
                        int t_MaxVal = t_Level + t_Window / 2;
                        if (t_MinVal < 1)
                            t_MinVal = 1;
                        if (t_MaxVal > 4095)
                            t_MaxVal = 4095;
                        t_ImageOp.setMinVal(t_MinVal);
                        t_ImageOp.setMaxVal(t_MaxVal);
                        t_CImage.addImageOp(t_ImageOp);
                    }
                }

                if (from_xray_in == false && p_ProgressMonitor != null)
                    p_ProgressMonitor.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + t_Index + "/" + p_ImageList.size());

                // Insert this image into the database
                CImage t_DBImage = m_ImagingProxy.insertImage(m_CPatient, null, t_CImage, t_ImageAsByteArr,
                        m_ClientWorkstation.getDeviceID(), t_DuplicateCheck);
                t_DecodedImage.getCImage().updateContents(t_DBImage);

                // Cleanup resources
                System.gc();

            }
            catch (Throwable t_Throwable)
            {
                t_Throwable.printStackTrace(System.out);
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + t_Throwable;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (m_ImagingServices != null)
            {
                if (from_xray_in == false && p_ProgressMonitor != null)
                    p_ProgressMonitor.setNote(torrotor.res.ResImg3D.L_SAVE2D_APPLY_LEVELS + " " + t_Index + "/" + p_ImageList.size());

                // Apply levels to image to save generated image and thumbnail information
                t_DecodedImage.regenerateImage();

            }
            t_Index++;
        }

        if (p_ProgressMonitor != null)
            p_ProgressMonitor.close();

        // Both x-ray paths cast, so m_ImagingServices must be an XRayModule there. The selected
        // path needs only the interface.
        if (from_xray_in && m_ImagingServices != null)
             ((XRayModule)m_ImagingServices).setSelectedWithCDImageStack(p_ImageList);

        // After succesful save update 2D module to include new image(s) as selected image
        else if (m_ImagingServices != null && ! from_xray_in)
        {
            if (is_selected_in)
                m_ImagingServices.setSelectedWithCDImages(p_ImageList);
            else
                ((XRayModule)m_ImagingServices).insertCDImages(p_ImageList,append_in);

        }

    }
    
    /**
     * Exports the fitted intraoral scans and segmented teeth, and optionally the jaw surfaces
     * and jaw tracking records, to files in the given folder.
     * @return paths in disk to the exported files
     */
    private LinkedList<String> exportFittedSTL(String name, String folder, LinkedList<String> filenamelist, boolean include_scans, boolean include_teeth, boolean include_jaws) {
    	int j =1;
    	float t_PS = (float)m_ImageController.getPixelSizeMM();
    	float t_Height = m_ImageController.getSizeZ() * t_PS;
    	HashMap<?,SurfaceOverlayModel> t_Surfaces = m_PlanController.getSTLImplants();
    	LinkedList<SurfaceOverlayModel> t_SortedSurfaces = new LinkedList<SurfaceOverlayModel>();
    	// A surface flagged as both scan and tooth is added twice. The export loop then writes it
    	// twice under scan naming, with two different numbers.
    	for(SurfaceOverlayModel t_SOM: t_Surfaces.values()) {
    		if (t_SOM.isIOScan() && include_scans==true) {
    			System.out.println("exportFittedSTL (implant.isIOScan() && includeIOScan)");
    			t_SortedSurfaces.add(t_SOM);
    		}
    		if (t_SOM.isSegmentedTooth() && include_teeth) {
    			System.out.println("exportFittedSTL (implant.isSegmentedTooth() && includeTeeth)");
    			t_SortedSurfaces.add(t_SOM);
    		}
    	}
    	
    	System.out.println("Img3DModule:exportFittedSTL:sorted stl list size:"+t_SortedSurfaces.size());
    	
    	if (! t_SortedSurfaces.isEmpty())
    	{
    		// sort according to ID
    		Collections.sort(t_SortedSurfaces, new Comparator<SurfaceOverlayModel>()
    				{
    			public int compare(SurfaceOverlayModel t_ImplantA, SurfaceOverlayModel t_ImplantB)
    			{
    				int t_AID = t_ImplantA.getId();
    				int t_BID = t_ImplantB.getId();
    				return t_AID - t_BID;
    			}
    				});
    	}
    	
    	for (SurfaceOverlayModel surf : t_SortedSurfaces)
		{
    		Point3f[] coords = null;
    		
    		if (surf.isIOScan()) {
    			coords = surf.getImplant().getExportCoords();
    			
    			// A surface without export coordinates is skipped: no file, no list entry and no
    			// number used.
    			if (coords != null)
    			{
    				File implantFile = null;
    				// Only a doubled trailing separator is cut down to one. The file name is
    				// appended with no separator of its own, so folder must already end with one.
    				if (folder.endsWith(FileTools.getFileSeparator()))
    					if (folder.substring(0, folder.length() - 1).endsWith(FileTools.getFileSeparator()))
    						folder = folder.substring(0, folder.length() - 1);
    				
    					String stlname = null;
    					// j advances for every exported scan and tooth, but only scan names use
    					// it, so scan numbers skip over teeth. With a scan of id 2, a tooth of id
    					// 3 and a scan of id 5, the files are name_1.stl, name_TOOTH_<label>.stl
    					// and name_3.stl.
    					String counter = Integer.toString(j);
    					stlname = name + "_" + counter + ".stl";
    					surf.getImplant().setExportName(stlname); 
    					stlname = folder + stlname;    				
    					implantFile = new File(stlname);  	
    					
    					System.out.println("folder:"+folder+":name:"+name+":stlname:"+stlname);
    				
    				j+=1;
    				// The path is listed and j advanced before the write, so a failed write still
    				// leaves its path in the list, and the loop goes on with the next surface.
    				filenamelist.add(stlname);
    				try {
    					RxMeshTools.writeSTL(coords, null, null, implantFile);
    				} catch (Exception t_Exception) {
    					t_Exception.printStackTrace(System.out);
    					JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
    				}
    			}
    		} else if (surf.isSegmentedTooth()) {
    			coords = surf.getImplant().getExportCoords();
    			
    			if (coords != null)
    			{
    				File implantFile = null;
    				if (folder.endsWith(FileTools.getFileSeparator()))
    					if (folder.substring(0, folder.length() - 1).endsWith(FileTools.getFileSeparator()))
    						folder = folder.substring(0, folder.length() - 1);
    				
    					String stlname = null;
    					String counter = Integer.toString(j);
    					String tooth = surf.getModel();
    					
    					// When general setting 100 is 1, the tooth label is converted by ToothMask
    					// before it goes into the file name.
    					if (RxSettings.getGN(100, 0) ==1) {
    						tooth = ToothMask.convertPermanentToothLabel(tooth, 0);
    					}
    					
    					stlname = name + "_TOOTH_" + tooth + ".stl";
    					surf.getImplant().setExportName(stlname); 
    					stlname = folder + stlname;    				
    					implantFile = new File(stlname);  	
    					
    					System.out.println("folder:"+folder+":name:"+name+":stlname:"+stlname);
    				
    				j+=1;
    				filenamelist.add(stlname);
    				try {
    					RxMeshTools.writeSTL(coords, null, null, implantFile);
    				} catch (Exception t_Exception) {
    					t_Exception.printStackTrace(System.out);
    					JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
    				}
    			}
    		}
		}
    	
    	if (include_jaws) {
    		
	    	CSurfaceOverlay t_UpperSurface =  m_JawTrackingController.getUpperJawOverlay();
	        Point3f t_UpperVerts[] = t_UpperSurface.getVertices();
	        int t_UpperFaces[] = t_UpperSurface.getIndices();
	        if (t_UpperVerts != null && t_UpperFaces != null)
	        {
	        	File jawFile = null;
	        	
	            String stlname = name + "_UPPER_JAW.stl";
	            t_UpperSurface.setExportName(stlname);
	            // Unlike the scan and tooth paths, folder is used here as given, with no trimming
	            // of a doubled separator.
	            stlname = folder + stlname;
	            jawFile = new File(stlname);
	            // Write contents of this file
	            filenamelist.add(stlname);
	            
	            try {
	                RxMeshTools.writeSTL(t_UpperVerts, null, t_UpperFaces, jawFile);
	            }
	            catch (Exception t_Exception) {
	                t_Exception.printStackTrace(System.out);
	                JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
	            }
	        }
	        CSurfaceOverlay t_LowerSurface =  m_JawTrackingController.getLowerJawOverlay();
	        Point3f t_LowerVerts[] = t_LowerSurface.getVertices();
	        int t_LowerFaces[] = t_LowerSurface.getIndices();
	        if (t_LowerVerts != null && t_LowerFaces != null)
	        {
	        	File jawFile = null; 	        	
	            String stlname = name + "_LOWER_JAW.stl";
	            t_LowerSurface.setExportName(stlname);
	            stlname = folder + stlname;
	            jawFile = new File(stlname);
	            // Write contents of this file
	            filenamelist.add(stlname);
	            
	            try {
	                RxMeshTools.writeSTL(t_LowerVerts, null, t_LowerFaces, jawFile);
	            }
	            catch (Exception t_Exception) {
	                t_Exception.printStackTrace(System.out);
	                JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
	            }
	        }

	        // Write jaw tracking records
	        try {
	             CImage t_CImage = m_ImageController.getCImage();
	             ArrayList t_RecordList = t_CImage.getJawTrackingRecords();

	             // Without records no XML is written and attribute 1504 is left as it was.
	             if (t_RecordList != null && ! t_RecordList.isEmpty() ) {

	                 RecordingsXML t_RecordsXML = new RecordingsXML(t_RecordList);

	                 byte[] t_Bytes = FileTools.convertObjectToByteArray(t_RecordsXML);

	                 String t_RecName = name + "_RECS.xml";
	                 FileTools.writeByteArr(folder + t_RecName, t_Bytes, false);

	                 ImageAttrib t_ImageAttrib = new ImageAttrib();
	                 t_ImageAttrib.setAttribType(1504);
	                 // The attribute stores only the record file name, not the folder.
	                 t_ImageAttrib.setStringValue(t_RecName);
	                 t_CImage.replaceAttribute(t_ImageAttrib);
	             }
	         }
	         catch (Exception t_Exception) {
	             t_Exception.printStackTrace(System.out);
	             JOptionPane.showMessageDialog(this, t_Exception.getMessage(), "Jaw tracking records export failed!", JOptionPane.ERROR_MESSAGE);
	         }
    	}
    	
    	return filenamelist;
    }
    

    @Override
    public void exportSTL()
    {
        if (!m_ImageController.imageAvailable())
            return;

        int t_RendererMode = 0;
        int t_RendererThreshold = 0;
        double t_RendererTransparency = 0;
        if (m_RendererPanel != null)
        {
            t_RendererMode = m_RendererPanel.getMode();
            t_RendererThreshold = m_RendererPanel.getThreshold();
            t_RendererTransparency = m_RendererPanel.getTransparency();
            // Mode, threshold and transparency are read before the temporary preset is applied, so
            // the dialog gets the values that were in effect beforehand. With no renderer panel,
            // zeros are passed.
            if (t_RendererMode < 3)
            {
                // Create a temporary rendering preset for this rendering
                RendPreset t_RendPreset = new RendPreset();
                t_RendPreset.setMode(5);
                t_RendPreset.setTransparency(0);
                t_RendPreset.setThreshold(1100);
                t_RendPreset.setBrightness(2500);
                t_RendPreset.setSmoothing(true);
                RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, t_RendPreset);
            }
        }

        ExportSTLDlg t_ExportSTLDlg = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(), m_RendererPanel, t_RendererMode, t_RendererThreshold, t_RendererTransparency);
        t_ExportSTLDlg.setVisible(true);
    }

    @Override
    public void exportImplantsToMaterialise() {
        exportImplantsToMaterialise(0);
    }

    /**
     * exportType 1 opens the guide dialog even with no implants. Any other value needs at least
     * one implant whose manufacturer is not the surface import one.
     */
    public void exportImplantsToMaterialise(int exportType)
    {
    	System.out.println("Img3DModule:exportImplantsToMaterialise:"+exportType);
        if (this.m_ImplantEnabled)
        {
            try
            {
                CImage t_CImage = m_ImageController.getCImage();
                LinkedList<CImplant> t_ImplantList = t_CImage.getImplants();
                // Parsed as (list present and non-empty) or exportType 1, so a null list still
                // goes ahead for type 1.
                if (t_ImplantList != null && ! t_ImplantList.isEmpty() || exportType==1)
                {
                    int t_ImplantCount = 0;
                    if (t_ImplantList != null)
                        for (CImplant t_Implant : t_ImplantList)
                        {
                            // Surfaces imported as implants carry this manufacturer and are not
                            // counted as implants.
                            if (STLImportDialog.SURFACE_MANUFACTURER.equals(t_Implant.getImplant().getManufacturer()))
                                continue;
                            t_ImplantCount++;
                        }

                    if (t_ImplantCount > 0 || exportType==1)
                    {
                    	(new GuideOrder(this, m_ImageController, exportType)).setVisible(true);
                    }
                    else
                        JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
                }
                else
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception t_Exception)
            {
                t_Exception.printStackTrace(System.out);
            }
        }
        else
            JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.INFORMATION_MESSAGE);
    }

    
    /**
     * Local export with every option off, default path and name, and binning 1.
     */
    protected void onExportImage(boolean is_cloud_in) {
    	onExportImage(is_cloud_in, false, null, null, false, false, false, false, false, 1, false);
    }
    
    /**
     * Main 3D volume export
     */
    public LinkedList<String> onExportImage(boolean is_cloud_in, boolean use_defaults, String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in, boolean includeJaws)
    {

    	alternativeImagePathList = new LinkedList<String>();
    	
        m_CurrentUI.setDefaultEditState();

        boolean t_Surface = false;
        // The classic look tells a surface scan by the selected tab index; the new look tells it
        // by the current card name.
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
        {
            if (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)
                t_Surface = true;
        }
        else
        {
            if (m_MainCardLayout.getCurrentCard().equals("SURF"))
                t_Surface = true;

        }

        if (t_Surface) {
            // Surface export runs on the calling thread, unlike the volume export below.
            exportSurfaceImage(is_cloud_in, use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);
        } 
        else {
            String t_Path = "";
            String t_Name = "";

            boolean is_cloud = is_cloud_in;

            if (is_cloud) {
                CImage t_CImage = null;
                try {
                    t_CImage = m_ImageController.getCImage();
                }
                catch (Exception t_Ex) {
                    RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", t_Ex);
                }
                t_Path = m_DDXServices.getExportFolderName();

                LinkedList<ImageAttrib> t_AttList = t_CImage.getAttributes();
                t_Name = "3Dvolume";

                // Use the image instance UID of the volume as the export name if it has one
                int t_Len = t_AttList.size();
                for (int i = 0; i < t_Len; i++) {
                    ImageAttrib t_ImageAttrib = t_AttList.get(i);

                    if (t_ImageAttrib.getAttribType() == 3) {
                        t_Name = t_ImageAttrib.getStringValue();
                        break;
                    }
                }
            }

            if (is_cloud)
                t_Name = "3D_" + t_Name;

            final String cloud_path_in = t_Path;
            final String cloud_name_in = t_Name;

            final boolean useCloud = is_cloud;
            this.export_progressthread = new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
                public void run()
                {
                    if (useCloud)
                    {
                        // Cloud export ignores the caller's options and always uses these fixed
                        // values.
                        boolean useDefaults = false;
                        boolean includePro = true;
                        boolean proFormat = false;
                        boolean includeFitted = true;
                        boolean skipVolume = false;
                        boolean includeMultiframe = true;
                        // Setting 10, default 1, is clamped to binning 1 to 3.
                        int t_Bin=m_SettingsDelegator.getIntVal(10,1);
                        if (t_Bin < 1)
                            t_Bin = 1;
                        else if (t_Bin > 3)
                            t_Bin = 3;
                        // The export file name registered with the DDX services is folder,
                        // separator, name and .dcm.
                        String t_LastUsedFileName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
                        m_DDXServices.setExportFileName(t_LastUsedFileName);

                        export3DCase(useDefaults,cloud_path_in,cloud_name_in, includeMultiframe,includePro,proFormat,includeFitted, skipVolume, t_Bin, true, false);

                        CImage t_CImage  = m_ImageController.getCImage();                   
                        ImageInfo[] t_ImageInfos = new ImageInfo[1];
                        t_ImageInfos[0] = t_CImage.getImageInfo();                                    	                    
                        LinkedList<ImageAttrib>[] t_AttribLists = new LinkedList[1];	                    
                        t_AttribLists[0] = t_CImage.getAttributes();
                        
                        // The sender dialog gets the volume's info and attributes only after
                        // export3DCase has returned on this thread.
                        m_ddxSenderDlg.setImageData(t_ImageInfos, t_AttribLists);
                        createDDXInfo(t_ImageInfos[0], t_AttribLists);
                    }
                    else {
                        // includeJaws reaches export3DCase only on the local path; the cloud path
                        // always passes false.
                        export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in, false, includeJaws);
                    }
                }
            };
            export_progressthread.start();

        }
        

		// The export runs on its own thread, so this list is returned before the export has
		// finished. Nothing in this method adds to it, and each call replaces it with a new empty
		// list.
		return alternativeImagePathList;

    }
}
