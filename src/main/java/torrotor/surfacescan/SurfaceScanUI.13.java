package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Dimension;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import norrevia.NorreVia;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter{
    protected FittingSettingsDlg m_FittingSettingsDlg;
    
    private PMCanvas3D			m_Canvas;
    private TransformGroup		m_RootTG; /// All objects are added to this TG
    private BranchGroup			m_Scene;
    private boolean				m_calibrating=false; /// set while the overlay calibration is running
        
    
    /******************************************************************************************
     ProFace specific features ->
    ******************************************************************************************/    
    private JTree m_OBTree;
    private Runnable m_OBTreeUpdater;
    CImage			m_CurrentScan; /// current scan image
    
    //Members to hold the object for ProFace callibration
    private ControllableShape3D m_CALIB_ProFaceCS=null;
    private ControllableShape3D m_CALIB_STLProFaceCS=null;
    private ControllableShape3D m_CALIB_CBVTCS=null;
    private ControllableShape3D m_CALIB_STLCBVTCS=null;
    
    private ProFaceOverlayCalibrator				pfOLCalibrator = new ProFaceOverlayCalibrator(this);
    	
    /**
     * Load ProFace and CBVT phantom models and start overlay calibration (ProFace only)
     * @return true if the calibration was started
     */
    public boolean loadProFaceCalibrationModelsAndAutocalibrate()
    {
        try
        {
            
            m_RendererPanel.panTiltZoom(Math.PI/2, 0, 1);
            m_RendererPanel.setThreshold(200, false);
            
            m_FittingSettingsDlg.setOverlap(100);
            m_FittingSettingsDlg.setMaxIterations(500);
            
           
            m_RendererPanel.m_RayTracingPanel.paint(null);
            
            LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
            list.clear();
            ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
            for(ControllableShape3D shape3d : list)
            {
                // Every controlled shape except the canvas's current one is removed. The current
                // shape (the scan in view) stays in the scene and is the first shape found by the
                // later walk.
                if( !((m_Canvas != null) && ( m_Canvas.getCurrentCS()!=null) &&  m_Canvas.getCurrentCS().equals(shape3d)) )
                {
                    SurfaceModel sModel;
                    sModel = (SurfaceModel)shape3d.getUserData();
                    if(sModel!=null)
                    {
                        SurfaceParams sParams = sModel.getSurfaceParams();
                        // Status 3 is set on the model's parameters before the shape is detached.
                        if(sParams!=null)
                            sParams.setStatus(3);
                    }
                    // This null check comes after getUserData has already been called on shape3d,
                    // so a null entry would throw first. It does not act as a guard.
                    if(shape3d == null) continue;
                    shape3d.setUserData(null);

                    //at least following code removes scan! :S
                    java.awt.Graphics2D g2 = null;
                    BranchGroup stlObjectBG = null;
                    // A shape whose parent is not a BranchGroup, or whose group has no parent,
                    // throws here. The exception is swallowed and that shape stays in the scene
                    // with its user data cleared.
                    try
                    {
                    	stlObjectBG = (BranchGroup)shape3d.getParent();
                        Group parent = ((Group)stlObjectBG.getParent());
                        parent.removeChild(stlObjectBG);
                    }
                    catch(Exception e) {}
                    stlObjectBG=null;
                    shape3d = null;
                    g2 = null;
                }
            }
            
            list=null;
            
            /*create phantom calibration models*/
            SurfaceModel sModelPF, sModelCT;
            
            // This flag is always false, so only the .pro models are loaded. The CAD branch needs
            // all four STL/XYZ files to be present.
            boolean bUseCBVTCS = false; //true: CAD models (STL + XYZ point cloud), false: ProFace models
            if(bUseCBVTCS){
	            //Load ProFace calibration object from server     
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
	            
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
	            
	            //Point cloud models
	            byte[] barrPF3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
	            byte[] barrCT3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
	            
	            // Any missing file aborts with a message before the scene is changed further.
	            // Shapes removed above stay removed.
	            if(barrPF3D == null || barrCT3D == null || barrPF3DXYZ == null || barrCT3DXYZ == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (CAD)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            
	            //Phantom color
	            sModelPF = new ProFaceSurfaceCalObject(barrPF3D, barrPF3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	            
	            sModelCT = new ProFaceXRayCalObject(barrCT3D, barrCT3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	    	}
	    	else{
	    		byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
	            
	            if(barrPF3D == null || barrCT3D == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (ProFace)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            ProFaceImageReader pfirPF = new ProFaceImageReader(barrPF3D);
	            sModelPF = pfirPF.getProFaceImage();
	            
	            ProFaceImageReader pfirCT = new ProFaceImageReader(barrCT3D);
	            sModelCT = pfirCT.getProFaceImage();
	    	}
            
            // The calibration model type tells the two phantoms apart (PROFACE and CBVT). Each
            // phantom gets fresh SurfaceParams before it is added to the view.
            sModelPF.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
            sModelPF.setSurfaceParams(new SurfaceParams());
            
            sModelCT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
            sModelCT.setSurfaceParams(new SurfaceParams());
            //Default transforms
            Transform3D transPF = new Transform3D();
            Transform3D transCBVT = new Transform3D();
            // Both phantoms start with identity transforms in this method. The start poses applied
            // later by the calibration thread are set on the scans, not on these phantoms.
            BranchGroup bgPF = addObjectToView("Phantom (ProFace)", sModelPF, transPF);
            BranchGroup bgCT = addObjectToView("Phantom (CBVT)", sModelCT, transCBVT);
            
            m_RootTG.addChild(bgPF);
            m_RootTG.addChild(bgCT);
                        
            
            Thread t = new Thread("CalibrationThread")
                    {
                        ControllableShape3D csPFScan = null;
                        ControllableShape3D csPFPhantom = null;
                        ControllableShape3D csCTScan = null;
                        ControllableShape3D csCTPhantom = null;
                        
                        public void run()
                        {
                            //first save a screen snapshot of visible objects
                            try
                            {
                                // invokeAndWait blocks this worker until the snapshot has been
                                // taken on the event thread. The snapshot therefore shows the
                                // scene before the scans are moved to their start poses below.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {onSaveRenderingSnapshot();
                                    	
                                    	// The event thread is already running here, so invokeLater
                                    	// queues the object tree update after the current event.
                                    	// The update does not run inside the snapshot.
                                    	if(m_OBTree!=null && m_OBTree.isVisible())
                                    		SwingUtilities.invokeLater(m_OBTreeUpdater);
                                    }
                                });
                            } 
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            
                            int nCSCount = 0;
                            
                            LinkedList<ControllableShape3D> lstCS = new LinkedList<ControllableShape3D>();
                            lstCS.clear();
                            ControllableShape3D.recurseAllControlledShapes(m_Scene,lstCS);
                            for(ControllableShape3D cs: lstCS)
                            {
                                // The fixed order of the scene walk assigns the roles: the 1st
                                // shape is the ProFace scan, the 2nd the ProFace phantom, the 3rd
                                // the CBVT phantom and the 4th the CBVT scan. If shapes are added
                                // to the scene in a different order, the wrong shapes are fitted
                                // against each other.
                                if( ++nCSCount == 1 ) csPFScan = cs;
                                if( nCSCount == 2 ) csPFPhantom = cs;
                                if( nCSCount == 3 ) csCTPhantom = cs;
                                if( nCSCount == 4 ) csCTScan = cs;
                            }
                            
                            // The walk must find exactly four shapes, the scan kept by the earlier
                            // cleanup plus the ProFace and CBVT phantoms plus the CT scan. With
                            // any other count, one of the four roles stays null, so the method
                            // stops here before setMatrix is called on a null shape.
                            if(nCSCount != 4)
                            {
                                JOptionPane.showMessageDialog(
                                        m_DialogOwner,"ProFace scan image is missing!", 
                                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            
                            //Dynamic scans to their new locations
                            
                            //First the ProFace scan
                            Transform3D pfStart = new Transform3D();
                            Vector3d translatePFphantomStart = new Vector3d();
                            Vector3d rotatePFphantomStart = new Vector3d();
                            
                            //set initial translation
                            translatePFphantomStart.x = -1.0905222990268064;
                            translatePFphantomStart.y = -2.6248544649809156;
                            translatePFphantomStart.z = -16.794473075847744;
                            //set initial rotations
                            rotatePFphantomStart.x = 0d;        rotatePFphantomStart.y = 0d;
                            // A Z rotation of 3.14 rad is close to, but not exactly, a half turn
                            // (Math.PI is about 3.14159).
                            rotatePFphantomStart.z = 3.14;
                            
                            // setEuler is applied first, because it replaces the whole transform.
                            // Calling setTranslation afterwards keeps the rotation and only sets
                            // the translation part.
                            pfStart.setEuler(rotatePFphantomStart);
                            pfStart.setTranslation(translatePFphantomStart);
                            Matrix4d m = new Matrix4d();
                            pfStart.get(m);
                            csPFScan.setMatrix(m);
                                                        
                            //set initial CT scan location
                            Transform3D ctStart = new Transform3D();
                            Vector3d translateCTan = new Vector3d();
                            Vector3d rotateCTan = new Vector3d();
                            
                            translateCTan.x =-3.310827491450329;
                            translateCTan.y =0.14204336766767717;
                            translateCTan.z =-5.100057861651258;
                            
                            rotateCTan.x = 0d;        rotateCTan.y = 0d;        rotateCTan.z =0d;
                                        
                            //set initial scan transformation
                            ctStart.setEuler(rotateCTan);
                            ctStart.setTranslation(translateCTan);
                            m = new Matrix4d();
                            ctStart.get(m);
                            csCTScan.setMatrix(m);
                            
                            //Start the calibration process in a background thread so that AWT is not blocked
                            new Thread()
                            {
                                public void run()
                                {
                                    // m_calibrating is true only while calibrateOverlay runs. If
                                    // that call throws, this thread never resets the flag, because
                                    // the catch below only covers the setup code on the caller's
                                    // thread.
                                    m_calibrating = true;

                                    pfOLCalibrator.calibrateOverlay(csPFScan, csPFPhantom, csCTScan, csCTPhantom);
                                    
                                    // This turns the view back by the opposite pan of the
                                    // Math.PI/2 applied at the start, with zoom 3 instead of 1.
                                    m_RendererPanel.panTiltZoom(-Math.PI/2, 0, 3);

                                    m_calibrating = false;
                                }
                            }.start();
                            
                        }//run

                    };
            
            
            if(m_OBTree!=null && m_OBTree.isVisible())
            	SwingUtilities.invokeLater(m_OBTreeUpdater);
            
            // The calibration thread starts only after both phantoms are attached to m_RootTG, so
            // its scene walk can find them. The method returns true as soon as the thread is
            // started, not when the fit is done.
            t.start();
            
            
            
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("SurfaceScanUI:" + "loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - " + e.getMessage(), true);
            e.printStackTrace();
            // This resets the flag only for failures during setup on the calling thread.
            m_calibrating = false;
            
           
            
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "Failed to load ProFace calibration models - " + e.getMessage(), 
                    ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
        
        return true;
    }
    
    public boolean loadProFaceCalibrationModels()
    {
        try
        {
            
            m_RendererPanel.panTiltZoom(Math.PI/2, 0, 1);
            m_RendererPanel.setThreshold(200, false);
            
           
            
            LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
            list.clear();
            ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
            for(ControllableShape3D shape3d : list)
            {
                if( !((m_Canvas != null) && ( m_Canvas.getCurrentCS()!=null) &&  m_Canvas.getCurrentCS().equals(shape3d)) )
                {
                    SurfaceModel sModel;
                    sModel = (SurfaceModel)shape3d.getUserData();
                    if(sModel!=null)
                    {
                        SurfaceParams sParams = sModel.getSurfaceParams();
                        if(sParams!=null)
                            sParams.setStatus(3);
                    }
                    if(shape3d == null) continue;
                    shape3d.setUserData(null);

                    //at least following code removes scan! :S
                    java.awt.Graphics2D g2 = null;
                    BranchGroup stlObjectBG = null;
                    try
                    {
                        stlObjectBG = (BranchGroup)shape3d.getParent();
                        Group parent = ((Group)stlObjectBG.getParent());
                        parent.removeChild(stlObjectBG);
                    }
                    catch(Exception e) {}
                    stlObjectBG=null;
                    shape3d = null;
                    g2 = null;
                }
            }
            // This runs the snapshot without the fit. The thread is started before the phantoms
            // are added, so the snapshot may be taken before or after they appear.
            Thread t = new Thread("SnapshotThread")
            	{
                public void run()
                {
                   
                    //first save a screen snapshot of visible objects
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                onSaveRenderingSnapshot();
                                if(m_OBTree!=null && m_OBTree.isVisible())
                	            	SwingUtilities.invokeLater(m_OBTreeUpdater);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }                    
                }
            	};
           t.start();
           t=null;
            list=null;
            
            /*create phantom calibration models*/
            SurfaceModel sModelPF, sModelCT;
            
            boolean bUseCBVTCS = false; //true: CAD models (STL + XYZ point cloud), false: ProFace models
            if(bUseCBVTCS){
	            //Load ProFace calibration object from server     
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
	            
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
	            
	            //Point cloud models
	            byte[] barrPF3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
	            byte[] barrCT3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
	            
	            if(barrPF3D == null || barrCT3D == null || barrPF3DXYZ == null || barrCT3DXYZ == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (CAD)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            
	            //Phantom color
	            sModelPF = new ProFaceSurfaceCalObject(barrPF3D, barrPF3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	            
	            sModelCT = new ProFaceXRayCalObject(barrCT3D, barrCT3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	        }
	        else{
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
	            
	            if(barrPF3D == null || barrCT3D == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (ProFace)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            ProFaceImageReader pfirPF = new ProFaceImageReader(barrPF3D);
	            sModelPF = pfirPF.getProFaceImage();
	            
	            ProFaceImageReader pfirCT = new ProFaceImageReader(barrCT3D);
	            sModelCT = pfirCT.getProFaceImage();
	        }
            
            sModelPF.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
            sModelPF.setSurfaceParams(new SurfaceParams());
            
            sModelCT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
            sModelCT.setSurfaceParams(new SurfaceParams());
            
            //Default transforms
            Transform3D transPF = new Transform3D();
            transPF.setTranslation(new Vector3d(0, 0, 0));
            Transform3D transCBVT = new Transform3D();
        	
            // The CBVT phantom is turned a half turn about Z and then placed 125 units along X.
            // setTranslation only replaces the translation, so the flip is kept. A point (1,0,0)
            // maps to (124,0,0).
            Transform3D fliptrans = new Transform3D();
            fliptrans.rotZ(Math.PI);
        	transCBVT.mul(fliptrans);
            transCBVT.setTranslation(new Vector3d(125,0,0));
            
            /*New reset locations for CAD models*/
            Matrix4d pfResetTransform = new Matrix4d();
            transPF.get(pfResetTransform);
            Matrix4d ctResetTransform = new Matrix4d();
            transCBVT.get(ctResetTransform);
            
            // The reset offsets record these start poses. resetView reads the offset back when a
            // scan of subtype 111 is current.
            sModelPF.setResetOffset(pfResetTransform);
            sModelCT.setResetOffset(ctResetTransform);
            /*New reset locations for CAD models end*/
            
                        
            
            BranchGroup bgPF = addObjectToView("Phantom (ProFace)", sModelPF, transPF);
            BranchGroup bgCT = addObjectToView("Phantom (CBVT)", sModelCT, transCBVT);
            
            m_RootTG.addChild(bgPF);
            m_RootTG.addChild(bgCT);
            
            if(m_OBTree!=null && m_OBTree.isVisible())
            	SwingUtilities.invokeLater(m_OBTreeUpdater);
            
            
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("SurfaceScanUI:" + "loadProFaceCalibrationModels() - Failed to load ProFace calibration models - " + e.getMessage(), true);
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    public boolean saveProFaceCalibration(NorreVia api)
    {
        // The save needs all four fitted shapes. The else branches report which pair, ProFace/CAD
        // or CBVT/CAD, is missing, checking ProFace first.
        if( m_CALIB_ProFaceCS != null && m_CALIB_STLProFaceCS != null && m_CALIB_CBVTCS != null && m_CALIB_STLCBVTCS != null )
        {
            Matrix4d mRel = getProFaceInCBVTTransform( m_CALIB_ProFaceCS.getMatrix(), 
                    m_CALIB_STLProFaceCS.getMatrix(), 
                    m_CALIB_CBVTCS.getMatrix(), 
                    m_CALIB_STLCBVTCS.getMatrix());
            
            String sSerial = "";
            // Without ProFace image user data, nothing is saved but the method still returns true.
            if(m_CALIB_ProFaceCS.getUserData() != null &&
                    m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage)
            {                
                ProFaceImage pfImage = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
                
                
                sSerial = pfImage.getSerialNumber();
                
                //Calculate the XYZ angles
                Vector3d rot = MatrixOp.getEulerAngles(mRel);
                
                //Target positions relative to ProFace models initial position
                double rX = pfImage.getTargetX() - pfImage.getXRayTargetX();
                double rY = pfImage.getTargetY() - pfImage.getXRayTargetY();
                double rZ = pfImage.getTargetZ() - pfImage.getXRayTargetZ();
                
                // Local settings string and int slot 1 are passed through unchanged as the first
                // two arguments.
                if (api.saveProFaceOverlayCalibration(m_Img3DModule.m_CLocalSettings.getStringVal(1),
                        m_Img3DModule.m_CLocalSettings.getIntVal(1),
                        sSerial, 
                        mRel.m03-rX, mRel.m13-rY, mRel.m23-rZ, 
                        rot.x, rot.y, rot.z))
                    JOptionPane.showMessageDialog(
                            m_DialogOwner, "Calibration values saved succesfully.", "Calibration",
                            JOptionPane.INFORMATION_MESSAGE);
                else
                    JOptionPane.showMessageDialog(
                            m_DialogOwner, "Failed to save calibration values.", "Calibration",
                            JOptionPane.INFORMATION_MESSAGE);
            }
            
            System.out.println(mRel);
        }
        else if(m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null)
        {
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "ProFace/CAD calibration is not done. Please fit models.", "Calibration",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if(m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null)
        {
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "CBVT/CAD calibration is not done. Please fit models.", "Calibration",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /******************************************************************************************
     ProFace specific features <-
    ******************************************************************************************/
    
  /**
   * Returns the current image, either from the image controller
   * Or if there is no image available there (ProFace/CBVT overlay), then fetch it from m_CurrentScan
   */
  public CImage getCurrentImage()
  {
      CImage img;
      img = m_ImageController.getCImage();
      // m_CurrentScan is used only when the controller has no image.
      if(img == null && m_CurrentScan != null)
          img = m_CurrentScan;
      return img;
  }
  
  /** Adapts UI to current size selected in the Img3D. */
  public void setSizes() {
      Dimension maxSize = m_Img3DModule.getMaxSize();
      int height = maxSize.height;
      
      if(m_PanelFiFo != null) {
          m_PanelFiFo.setMaxSize(height);
          updateObjectBrowserSize();
      }
      setSize(maxSize);
      setPreferredSize(maxSize);
      setMinimumSize(maxSize);
      setMaximumSize(maxSize);
      revalidate();
  }
    
    /**
     * set UI component visible
     */
    protected void setImageVisible(){
    	openDefaultPanels();
    	if(m_ImageController.imageAvailable()) {
    		// ProFace elements are created only when the list is null or empty, so existing
    		// elements are reused.
    		if(m_ImageController.getProfaceElements()==null || m_ImageController.getProfaceElements().size()==0)
    			m_ImageController.createProfaceElements();
    		m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
    	}
    	
    	// imageAvailable(0) is checked on its own, so the groups can be cleared even after
    	// elements were updated above.
    	if(!m_ImageController.imageAvailable(0))
    		clearObjectBrowserGroups();
    	
    	updateObjectBrowserSize();
    }
    
    @Override
    public void setDefaultEditState() {}
    
    @Override
    public void updateViews() {}
    
    @Override
    public void resetView()
    {
        
        LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
        
        ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
        for(ControllableShape3D shape3d : list)
        {
            if(shape3d!=null && (shape3d.getUserData() != null)&& (shape3d.getUserData() instanceof SurfaceModel) )
            {
                SurfaceModel sModel = (SurfaceModel)shape3d.getUserData();                                
                // m_Canvas is dereferenced here before the null checks below, so those checks
                // never prevent a failure on this line.
                if(shape3d == m_Canvas.getCurrentCS())
                {
                    //Reset also view point if current shape is scan image
                    if(m_CurrentScan.getImageSubType() == 111)
                    {
                        if( m_Canvas != null )
                            m_Canvas.setCameraPos(180,-90,400,60, m_Canvas.m_Zoom, 0, 0, 0);
                    }
                    else
                    {
                        if( m_Canvas != null )
                            m_Canvas.resetCamera();
                    }

                    if(sModel.getSurfaceParams() != null && m_CurrentScan.getImageSubType() == 111)
                    {
                    	SurfaceParams p = sModel.getSurfaceParams();
                		// The reset offset may hold rotation as well as translation. The Euler
                		// angles are pulled out so that SurfaceParams and the shape transform
                		// agree after the reset.
                		Matrix4d m = sModel.getResetOffset();
                		Vector3d rot = new Vector3d();
                		MatrixOp.getEulerAngles(m, rot);
                		//Apply the reset offsets to get correct placement.
                		p.setX(m.m03); p.setY(m.m13); p.setZ(m.m23);
                		p.setRotX(rot.x); p.setRotY(rot.y); p.setRotZ(rot.z);
                		Transform3D trans = new Transform3D();
                		trans.setEuler(new Vector3d(p.getRotX(), p.getRotY(), p.getRotZ()));
                		trans.setTranslation(new Vector3d(p.getX(), p.getY(), p.getZ()));
                		shape3d.setTransform(trans);
                    }
                    

                    
                }

            }
           
            
        }
    }
}
