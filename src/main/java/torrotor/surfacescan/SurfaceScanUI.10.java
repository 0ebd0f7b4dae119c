package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import com.taltalor.jicp.JICP;
import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.ProFaceToOBJConverter;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

/**
 * UI for handling surface scans.
 */
public class SurfaceScanUI extends AbstractUI implements
        ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    protected FittingSettingsDlg m_FittingSettingsDlg;

    /** Toolbar buttons */
    protected JToggleButton m_MoveButton;

    protected JToggleButton m_WireframeButton;

    protected JToggleButton m_SurfaceButton;

    protected JToggleButton m_DeviationButton;
    
    private PMCanvas3D m_Canvas;

    private BranchGroup m_Scene;

    JICP m_JICP = null; // Used in fitting surfaces
    
    /** 
     * Glass pane of the parent dialog, made visible during surface fitting.
     */
    Component m_OldGlassPane = null;
    
    /** Used in surface fitting to show progress */
    ProgressMonitor m_ProgressMonitor = null;
    
    int m_Progress = 0;

    
    // Calibration object models
    private ControllableShape3D m_CALIB_ProFaceCS = null;
    private ControllableShape3D m_CALIB_STLProFaceCS = null;  
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    
    private boolean m_SaveOverlayOffset = false;
    private boolean m_ShowDeviationMap = false;
    
    public enum FITGroup {NONE , A, B};
    
    /**
     * Does the actual fitting: aligns selected group A to selected group B. 
     * 
     * @param showProgressDlg true to run the fitting in a separate thread
     * @return MSE error of the fitting, or -1 if it is not available
     */
    public double onFitAfterToBefore(boolean showProgressDlg) {
        // Stays -1 when the fitting runs on its own thread, because the error is only read after a
        // synchronous run.
        double resultError = -1;

        // Both fit groups must be set; a missing group ends the fit with -1 and no message.
        if (!(getM_GroupA()!=null && getM_GroupB()!=null)) {
            return -1;
        }
        
        // Group A's model supplies the points named "after" and group B's the points named
        // "before", so the names below are swapped against the variables' prefixes.
        SurfaceModel sBeforeSModel = (SurfaceModel) getM_GroupA().getUserData();
        SurfaceModel sAfterSModel = (SurfaceModel) getM_GroupB().getUserData();

        if(sAfterSModel!=null&&sBeforeSModel!=null) {
            
            // Records a calibration pair when either model is a CBVT or ProFace calibration
            // object; the fit itself then runs the same way.
            checkForCalibrationObjects(getM_GroupB(), getM_GroupA());
        } else {
            return -1;
        }

        // Only the currently selected points take part, so an empty selection on either side stops
        // the fit below.
        Point3d[] sAfterPnts = sBeforeSModel.getPointsInSelection();
        Point3d[] sBeforePnts = sAfterSModel.getPointsInSelection();

        // At least one point per set is required; this check also keeps the division by the before
        // count below from dividing by zero.
        if(sAfterPnts.length==0||sBeforePnts.length==0) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    "Both point sets must contain points",
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            return -1;
        }

        // Copy initial transformations
        Matrix4d afterTfx = getM_GroupA().getMatrix();
        // This matrix is applied to the before points below, so group B's placement is baked into
        // the target set ahead of the fit.
        Matrix4d beforeTfx = getM_GroupB().getMatrix();

        // ICP starts from group A's current placement, so an already close manual alignment speeds
        // up convergence.
        Matrix4d initTfx = afterTfx;
        Matrix4d resultMatrix = new Matrix4d();

        // Thins the after set by keeping every jump-th point, so that it is never larger than the
        // before set. Example: 1000 after and 300 before points give jump 3 and 299 kept points,
        // at indices 0, 3, ..., 894.
        if(sAfterPnts.length>sBeforePnts.length) {
            System.out.println("*********** Remove points from after group  **********");            
            // Integer division, so jump is at least 1 here because the after set is the larger
            // one.
            int jump=sAfterPnts.length/sBeforePnts.length;
            // One less than the before count keeps x below the after length, since x reaches
            // (n-1)*jump, which is under the after count. With a single before point the array is
            // empty, yet the do-while still writes tmp[0] once.
            Point3d[] tmp=new Point3d[sBeforePnts.length-1];
            int x=0;
            int i=0;
            do {
                tmp[i]=sAfterPnts[x];
                i++;
                x+=jump;
            } while(i<tmp.length);
            sAfterPnts=tmp;
        }
        
        // Halving both sets speeds up ICP. Example: 7 points become ceil(3.5) = 4, taken from
        // indices 0, 2, 4 and 6.
        if(m_FittingSettingsDlg.getUseEverySecondPnt()) {
            if(sAfterPnts.length>1) { 
                double len=sAfterPnts.length/2.0;
                Point3d[] tmp=new Point3d[(int)Math.ceil(len)];
                for(int i=0; i<sAfterPnts.length; i+=2) {
                    tmp[i/2]=sAfterPnts[i];
                }
                sAfterPnts=tmp;
            }
            if(sBeforePnts.length>1) { 
                double len=sBeforePnts.length/2.0;
                Point3d[] tmp=new Point3d[(int)Math.ceil(len)];
                for(int i=0; i<sBeforePnts.length; i+=2) {
                    tmp[i/2]=sBeforePnts[i];
                }
                sBeforePnts=tmp;
            }
        }
        
        // Progress is counted from zero for each fit, matching the monitor range 0..max
        // iterations.
        m_Progress=0;
        
        // Wait until previous fitting progress monitor closes
        while (m_ProgressMonitor != null) {                 
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Initialize progress monitor
        m_ProgressMonitor = new ProgressMonitor(
                m_MoveButton, "Fitting data sets", "", 0,
                m_FittingSettingsDlg.getMaxIterations());
        m_ProgressMonitor.setNote("Please wait..");
        // A zero delay makes the monitor pop up at once instead of after the default decision
        // time.
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setProgress(0);
        
        // The last argument registers this object as the fitting reporter, so JICP can report
        // progress back to it; the two small numbers are passed on to JICP unchanged.
        m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 0.00000000000001,
                this);
        
        // Before model transformation has not been applied at this point, 
        // so we apply it here.
        for(int i=0; i<sBeforePnts.length; i++) {
            // Transforms the points in place inside the array taken from the model selection.
            beforeTfx.transform(sBeforePnts[i]);
        }
        
        System.out.println("after size = "+sAfterPnts.length);
        System.out.println("before size = "+sBeforePnts.length);
        
        // Shows the parent dialog's glass pane during the fit.
        m_OldGlassPane.setVisible(true);
        
        // The last active shape's deviation measurements are flagged as being processed so they
        // are not shown as current while the fit runs.
        ControllableShape3D lastShape = m_Canvas.getCurrentCS();        
        if(lastShape!=null && lastShape.getUserData()!=null && lastShape.getUserData() instanceof SurfaceModel) {
            SurfaceModel lastModel = (SurfaceModel) lastShape.getUserData();
            LinkedList<CAnnotation> mss=lastModel.getMeasurements();
            if(mss!=null) {
                // Locked on the list itself, so the iteration does not clash with other code that
                // synchronizes on the same list.
                synchronized(mss) {
                    for(CAnnotation ann : mss) {
                        // Mark deviation measurements as being processed
                        if(ann.getType()==19) {
                            ann.getAnnotation().setStatus(3);
                        }
                    }
                }                    
            }
        }
        
        // Copied into final locals because the anonymous thread below can only capture final or
        // effectively final variables.
        final Matrix4d resultMatrixFinal = resultMatrix;
        final Point3d[] After = sAfterPnts;
        final Point3d[] Before = sBeforePnts;
        
        Thread t = new Thread("CBVT Fitting Thread") { 
        public void run() {
            try {
                // Align as-is
                m_JICP.doICP(After, Before, initTfx,
                        resultMatrixFinal, m_FittingSettingsDlg.getOverlap());
                
                System.out.println("Result matrix: "+resultMatrixFinal);
                System.out.println("JICP end reason: "+m_JICP.getEndReason());
    
                // Both one-shot flags are consumed by a single fit and reset afterwards, but only
                // when no exception was thrown.
                if(m_SaveOverlayOffset) {
                    saveOverlayOffset();
                }           
                
                if(m_ShowDeviationMap) {
                    m_DeviationButton.setSelected(true);
                    showDeviationMap();
                }
            
                m_SaveOverlayOffset=false;
                m_ShowDeviationMap=false;
                
            } catch(Exception ex) {
                JOptionPane.showMessageDialog(m_DialogOwner,
                        ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to fit chosen objects  - " + ex.getMessage(), true);
            }
        }
        };
        
        if(showProgressDlg) {
            t.start();
        } else {
            // run() executes the fit on the current thread, and the loop below then waits until
            // the monitor field is cleared, so the MSE read afterwards belongs to this fit.
            t.run();
            // Wait until the fitting progress monitor closes
            while (m_ProgressMonitor != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            resultError = m_JICP.getMSEError();
        }
        
        return resultError;

    }
    
    
    /**
     * Checks if either of the given models is a CBVT or ProFace calibration object
     * and stores the pair for later use.
     * @param stlCbvt
     * @param proface
     */
    private void checkForCalibrationObjects(ControllableShape3D stlCbvt, ControllableShape3D proface) {       
        SurfaceModel sStlCbvtModel = (SurfaceModel) stlCbvt.getUserData();
        SurfaceModel sProFaceModel = (SurfaceModel) proface.getUserData();
        
        // The first matching check wins, so a CBVT match on either side takes precedence over a
        // ProFace match.
        if(sStlCbvtModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.CBVT) {
            m_CALIB_STLCBVTCS = stlCbvt;
            m_CALIB_CBVTCS = proface;
        }
        else if(sProFaceModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.CBVT) {
            m_CALIB_STLCBVTCS = proface;
            m_CALIB_CBVTCS = stlCbvt;
        } 
        else if(sStlCbvtModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.PROFACE) {
            m_CALIB_STLProFaceCS = stlCbvt;
            m_CALIB_ProFaceCS = proface;
        }
        else if(sProFaceModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.PROFACE) {
            m_CALIB_STLProFaceCS = proface;
            m_CALIB_ProFaceCS = stlCbvt;
        }             
        
    }
    
    
    /**
     * Gives the ProFace pose expressed in the CBVT frame:
     * inverse(inverse(stlCbvtCalTfx)*stlCbvtTfx) * (inverse(proFaceCalib)*proFace). The input
     * matrices are copied, so the arguments stay unchanged.
     */
    public Matrix4d getProFaceInCBVTTransform(Matrix4d proFace, Matrix4d proFaceCalib, Matrix4d stlCbvtTfx, Matrix4d stlCbvtCalTfx) {
       
        // calculate location of CBVT object in CBVT camera coordinates
        Matrix4d cbvtInCBVTPosTfx = new Matrix4d(stlCbvtCalTfx);
        cbvtInCBVTPosTfx.invert();
        cbvtInCBVTPosTfx.mul(cbvtInCBVTPosTfx, stlCbvtTfx);   
        
        // calculate location of ProFace model in CBVT camera coordinates
        Matrix4d proFaceInProFacePosTfx = new Matrix4d(proFaceCalib);
        proFaceInProFacePosTfx.invert();
        proFaceInProFacePosTfx.mul(proFaceInProFacePosTfx, proFace);
        
        Matrix4d matrixToUse = new Matrix4d(cbvtInCBVTPosTfx);
        matrixToUse.invert();
        matrixToUse.mul(matrixToUse, proFaceInProFacePosTfx);
        return matrixToUse;
    }
    
    
    /**
     * Resets every shape in the given fit group, except the excluded one, to no group and clears
     * its point selection; texture and fill follow the toolbar buttons.
     */
    public void removeGrouping(FITGroup group, ControllableShape3D exclude) {
       
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l);
        
        for(ControllableShape3D sh : l) {
           if(sh!=null && sh!=exclude && sh.getUserData()!=null && sh.getUserData() instanceof SurfaceModel) {
               SurfaceModel m=(SurfaceModel)sh.getUserData();
               if(m.getGroup()==(group.ordinal())) {
                   
                    m.setShowTexture(!m_SurfaceButton.isSelected());
                    m.setFill(!m_WireframeButton.isSelected());
                    m.setToGroup(FITGroup.NONE.ordinal());
                    m.setIsSelectionActive(false);
                    
                    // If this point hull was selected, mark it also unselected.
                    if (m.getShowSelectionAsAppearance()) {
                        Shape3D shape = sh.getShape();                                            
                        shape.setAppearance(m.getAppearance());
                        m.clearPointSelection();
                    } else {
                        m.clearPointSelection();
                        if(m instanceof ImportModel) {
                            ((ImportModel)m).resetColors();
                        }
                        sh.setSelectionShape(new Shape3D());
                        sh.showSelection(false);
                    }                   
                 
               }    
           }            
        }        
        
    }        
    
    public int getCImageIDForSelected() {
        return getCImageIDForControllableShape(ControllableShape3D.getSelectedOrOnlyShape(m_Scene));
    }
    
    /**
     * Returns 0 for a null shape, for non-surface data or for missing surface parameters, so
     * callers treat 0 as no image.
     */
    private int getCImageIDForControllableShape(ControllableShape3D cs) {
        int imageID = 0;
        
        if (cs == null) {
            return 0;
        }

        SurfaceModel sModel = null;
                
        if (cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
            sModel = (SurfaceModel) cs.getUserData();
            if(sModel.getSurfaceParams() != null ) {
                imageID = sModel.getSurfaceParams().getImageID();             
            }
            
        } 
        
        return imageID;
    }
    
    public ArrayList<Integer> getSurfaceScansImageIDs(boolean displayedOnly) {
        ArrayList<Integer> al = new ArrayList<Integer>();
        
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l);
        
        for(ControllableShape3D sh : l) {
            
            if (!displayedOnly || sh.isVisible()) {
                int imageID = getCImageIDForControllableShape(sh);
                // IDs of 0 or below are left out of the list.
                if (imageID > 0) {
                    al.add(imageID);
                }
            }
        }
        
        return al;
    }
    
    
    public ControllableShape3D getControllableShapeWithImageId(int imageId) {       
        return ControllableShape3D.getControllableShapeWithImageId(m_Scene, imageId);
    }
    
    public boolean isShapeSelected() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }
        
        return true;
    }
    
    public boolean isShapeExportable() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }

        if (cs.getUserData() == null  
            || !(cs.getUserData() instanceof ProFaceImage || (cs.getUserData() instanceof ImportModel))) {
            return false; 
        }
        
        
        return true;
    }
    
    public boolean isShapeImportModel() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }

        if (cs.getUserData() == null  
            || !(cs.getUserData() instanceof ImportModel)) {
                return false;
        }
        
               
        return true;
    }
    
    /**
     * 
     * @param saveToFolder destination folder
     * @param saveFileName file name without extension
     * @param saveExt export format
     * @param addOverlayOffset
     * @param forceSave
     * @return path to the saved file, or empty string if saving was not done
     */
    public String exportSurfaceScan(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave) {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        return exportSurfaceScan(saveToFolder, saveFileName, saveExt, addOverlayOffset, forceSave, cs);
    }


    
    public LinkedList<String> exportAllVisibleSurfaceScans(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave) {
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        // Export files are numbered from 1 in scene order, so a shape that fails to export leaves
        // a gap in the numbering.
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l, false);
        int count=1;
        LinkedList<String> exportedFiles=new LinkedList<String>();
        for(ControllableShape3D sh : l) {
            String ret=exportSurfaceScan(saveToFolder, saveFileName+"_"+count, saveExt, addOverlayOffset, forceSave, sh);
            System.out.println("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:"+ret);
            if(ret.length()>0) {
                exportedFiles.add(ret);
            }
            count++;
        }
        return exportedFiles;
    }
    
    /**
     * saveExt 0 writes PRO, 1 writes OBJ and 2 writes STL. The return value is the saved path, or
     * an empty string; the OBJ branch never sets saved, so it always returns an empty string.
     */
    public String exportSurfaceScan(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave, ControllableShape3D cs) {
        
        if(cs==null)
            return "";
        
        boolean isCADCAMFile=isCadCamSTL(cs);
        // With licensed feature 51 enabled, STL files that carry CAD/CAM data are not exported.
        if (m_Img3DModule.m_App.isModuleOrFeatureLicensed(51) && isCADCAMFile) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            return "";
        }
        
        ProFaceImage pf = null;
        boolean saved = false;

        
        
        // forceSave lets other surface model types through, but the PRO and OBJ branches still
        // cast to ProFaceImage.
        if ((cs.getUserData() == null  
            || !(cs.getUserData() instanceof ProFaceImage || cs.getUserData() instanceof ImportModel)) && !forceSave) {
            return "";             
        }           

        
        SurfaceModel sModel = (SurfaceModel) cs.getUserData();

        boolean isImport = false;
        String filePath="";
        if (cs.getUserData() instanceof ImportModel) {
            isImport = true;
        } 
       
        ImportModel iModel = null;
        
        ProFaceImageWriter pfw = null;
        if (saveExt == 0) {           
            if (isImport) {
                iModel = (ImportModel) sModel;
                pf = iModel.getProFaceImage();
            } else {
                pf = (ProFaceImage) sModel;
            }

            pfw = new ProFaceImageWriter();
            
            if (saveToFolder.endsWith(FileTools.getFileSeparator())) {
                filePath = saveToFolder
                        + saveFileName + ".pro";
            } else {
                filePath = saveToFolder
                        + FileTools.getFileSeparator() + saveFileName + ".pro";
            }
            
            // Overlay 1 supplies the position and rotation written into the file; without one, a
            // default Overlay is used.
            if (addOverlayOffset && m_ImageController!=null) {
                Overlay o = m_ImageController.getOverlay(1);
                if(o==null) {
                    o=new Overlay();
                }

                saved = pfw.writeFile(filePath, pf, o.getX(), o.getY(), o.getZ(), o.getRotX(), o.getRotY(), o.getRotZ());
            } else {                
                saved = pfw.writeFile(filePath, pf, isImport);
            }

        } else if (saveExt == 1) {

            pf = (ProFaceImage) sModel;
            pf.getIndices();            

            new ProFaceToOBJConverter().convert(pf, saveToFolder, saveFileName);
            
        } else if (saveExt == 2) {
            
            Point3f[] nodes = null;
            Point3d[] mesh = null;
            int[] indices = null;
            
            try {         
                if (isImport) {
                    iModel = (ImportModel) sModel;
                    nodes = new Point3f[iModel.getNodes().length];
                    indices = iModel.getRefIndices();
                    
                    Transform3D tx = new Transform3D();
                    cs.getTransform(tx);                    
                    // Import nodes are exported in scene coordinates: the shape transform followed
                    // by its geometry offset.
                    tx.mul(tx, new Transform3D(cs.getGeometryOffsetTfx()));
                    
                    for (int i = 0; i < nodes.length; i++) {
                        if (iModel.getNodes()[i] != null) {
                            nodes[i] = new Point3f(iModel.getNodes()[i]);
                            tx.transform(nodes[i]);                        
                        }
                    }
                } else {
                    pf = (ProFaceImage) sModel;
                    mesh = pf.getMesh();
                    indices = pf.getIndices();
                }
    
                if (saveToFolder.endsWith(FileTools.getFileSeparator())) {
                    filePath = saveToFolder
                            + saveFileName + ".stl";
                } else {
                    filePath = saveToFolder
                            + FileTools.getFileSeparator() + saveFileName + ".stl";
                }
                
                File f = new File(filePath);
                
                // Creates any missing folders so that writeSTL can create the file.
                File parentDir = new File(filePath).getParentFile();
                if (parentDir!=null) {
                    parentDir.mkdirs();
                }
                
                RxMeshTools.writeSTL(nodes, mesh, indices, f);
                saved = true;
                
            } catch (Exception e) {
                nodes = null;
                mesh = null;
                indices = null;
                
                // Retry with the plain indices and without the geometry offset
                if (isImport) {
                    iModel = (ImportModel) sModel;
                    nodes = new Point3f[iModel.getNodes().length];
                    indices = iModel.getIndices();
                    
                    Transform3D tx = new Transform3D();
                    cs.getTransform(tx);                    
                    
                    for (int i = 0; i < nodes.length; i++) {
                        if (iModel.getNodes()[i] != null) {
                            nodes[i] = new Point3f(iModel.getNodes()[i]);
                            tx.transform(nodes[i]);                        
                        }
                    }
                } else {
                    pf = (ProFaceImage) sModel;
                    mesh = pf.getMesh();
                    indices = pf.getIndices();
                }
    
                
                filePath = saveToFolder
                        + FileTools.getFileSeparator() + saveFileName + ".stl";
                
                File f = new File(filePath);
                try {
                    RxMeshTools.writeSTL(nodes, mesh, indices, f);
                } catch (Exception e1) {
                    e.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(this, e.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
                }
                
                saved = true;
            }
        }

        if (saved) {
            return filePath;  
        }
        return "";
    }
    
    
    /**
     * A CAD/CAM STL is recognised by attribute 1100 on its CImage; when the lookup fails, the
     * shape counts as not CAD/CAM.
     */
    private boolean isCadCamSTL(ControllableShape3D cs) {
        int imageID=getCImageIDForControllableShape(cs);
        ImageInfo ii=new ImageInfo();
        ii.setImageID(imageID);
        CImage cimg=null;
        try {
            cimg = m_Img3DModule.m_App.getImagingProxy().getCImage(ii, false, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
       return ((cimg != null) ? cimg.getAttrib(1100) : null) != null;
    }
    
    /**
     * Export the given overlay to a PRO file
     * @param filePath Destination file
     * @param ic Image controller to be used
     * @param o Overlay to be exported
     * @return true if the surface could be exported, else false
     */
    public static boolean exportProFace(String filePath, ImageController ic, Overlay o) {

        ProFaceImage pf = null;
        boolean saved = false;
        
        CImage img=null;
        try {
            img=ic.getProFaceCImage(o);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error fetching active overlay, "+
                    e.getMessage());
            return false;
        }

                    
        ProFaceImageReader pfr=null;
        pfr=new ProFaceImageReader(img.getSurfaceScanImage());
        pf=pfr.getProFaceImage();
            
        ProFaceImageWriter pfw = new ProFaceImageWriter();              
               
        try {
            pfw.writeFile(filePath, pf, o.getX(), o.getY(), o.getZ(), o.getRotX(), o.getRotY(), o.getRotZ());
            saved = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error writing overlay: "+
                    e.getMessage());         
        }
                    
        
        return saved;
    }
    
    
    public static boolean exportProFaceObj(String saveToFolder,
            String saveFileName, ImageController ic, Overlay o, int resolution, double voxelSize) {

        ProFaceImage pf = null;
        boolean saved = false;

        CImage img=null;
        try {
            img=ic.getProFaceCImage(o);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error fetching active overlay, "+
                    e.getMessage());
            return false;
        }

                    
        ProFaceImageReader pfr=null;
        pfr=new ProFaceImageReader(img.getSurfaceScanImage());
        pf=pfr.getProFaceImage();
        
        pf.createGeometryInfo(true, null);
            
        if (resolution != 0 && voxelSize != 0) {
            Point3d[] mesh = pf.getMesh();
            
            Transform3D tx1=new Transform3D();
            
            // Shifts by half the volume edge length. Example: resolution 400 and voxel size 0.2
            // give an offset of 40 on each axis.
            double dim = resolution / 2.0 * voxelSize;
            
            tx1.setEuler(new Vector3d(o.getRotX(), o.getRotY(), o.getRotZ()));
            tx1.setTranslation(new Vector3d(o.getX()+dim, o.getY()+dim, o.getZ()+dim));
            
            Matrix4d m=new Matrix4d();
            tx1.get(m);     
            
            // Transforms the mesh points in place, so the OBJ is written in the shifted overlay
            // frame. With zero resolution or voxel size nothing is written, and the method returns
            // false in every case.
            for(int i=0; i<mesh.length; i++) {
                if(mesh[i]!=null) {                
                    Point3d p=new Point3d(mesh[i]);
                    tx1.transform(p);
                    mesh[i]=p;
                }
            }
                        
            new ProFaceToOBJConverter().convert(pf, saveToFolder,
                    saveFileName);
        }
        
        return saved;
    }
    
   
}
