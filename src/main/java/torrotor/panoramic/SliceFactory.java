/*
 * Routes view-control requests to slice controllers that are registered under UI keys and looked
 * up by those keys. Every incoming key is normalized with Constant3D.getUIKey before it is used to
 * store or find a controller. Some calls go to the one controller that owns the key. Others fan
 * out to every panoramic controller ("P" and "C"), to the TMJ controller ("T") or to the reslice
 * controller ("RS"), so that linked views stay in step. For the fan-out calls, a missing
 * controller is skipped. For single-target calls, a missing controller makes getCorrectController
 * throw.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.tmj.PA2D;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.SliceControllerReslice;
import torrotor.ui.Vec3;

import sellemex.types.CView3d;

public class SliceFactory {
    
    /**
     * Maps normalized UI keys to controllers. A controller may be registered under more than one
     * key, so values are not guaranteed to be distinct.
     */
    HashMap<String, SliceController> m_SliceControllers = new HashMap<>();
    
    public SliceFactory() {
        
    }
    
    /**
     * The key is normalized before storing, so two raw keys that normalize to the same value share
     * one entry, and the later controller replaces the earlier one.
     */
    public void addSliceController(String ui, SliceController sc) {
        String uiKey = Constant3D.getUIKey(ui);
        m_SliceControllers.put(uiKey, sc);
    }
    
    /**
     * The crop getters below always ask the controller registered for "E", whatever view the
     * caller belongs to.
     */
    public Point3d getCropOrigin() {
        SliceController sc = this.getCorrectController("E");
        return sc.getCropOrigin();
    }
    
    public Point2d getScreenCropOrigin(Object obj) {
        SliceController sc = this.getCorrectController("E");
        return sc.getScreenCropOrigin(obj);
    }
    
    public Point2d getScreenCropDimensions(Object obj) {
        SliceController sc = this.getCorrectController("E");
        return sc.getScreenCropDimensions(obj);
    }
    
    public Point3d getCrop() {
        SliceController sc = this.getCorrectController("E");
        return sc.getCrop();
    }
    
    public double getDataRange(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getDataRange(keyFrom);
    }
    
    public double getCurrentSlice(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getCurrentSlice(keyFrom);
    }
    
    /**
     * Panoramic modules take an integer focus, rounded by adding 0.5 and truncating: 3.5 gives 4
     * and 3.49 gives 3. Because the cast truncates toward zero, -0.7 gives 0. The rounded focus
     * goes to both panoramic controllers. For other keys, "PA" and "CA" mirror each other: the
     * partner controller is updated first, then the originating controller.
     */
    public void sliceChange(double sliceNumber, String keyFrom, boolean new_data) {
        
        if (Constant3D.panoramicModule(keyFrom)) {
            int intSliceNumber = (int) (sliceNumber + .5);
            this.setPanoramicFocus(keyFrom, intSliceNumber, new_data);
        } else {
            if (keyFrom.equals("PA")) {
                SliceController sc = this.getCorrectController("CA");
                sc.sliceChange(sliceNumber, "CA", new_data);
            } else if (keyFrom.equals("CA")) {
                SliceController sc = this.getCorrectController("PA");
                sc.sliceChange(sliceNumber, "PA", new_data);
            }

            // This runs for every non-panoramic key, including "PA" and "CA" after their partner
            // has been updated.
            SliceController sc = this.getCorrectController(keyFrom);
            sc.sliceChange(sliceNumber, keyFrom, new_data);
        }
        
    }
    
    /**
     * These centric-view accessors act only when a controller is stored under the raw key "C". The
     * angle getter falls back to 0 and the dimensions getter falls back to null.
     */
    public void setCentricViewAngle(double newAngle) {
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).setCentricViewAngle(newAngle);
        }
    }
    
    public double getCentricViewAngle() {
        if (this.m_SliceControllers.containsKey("C")) {
            return ((SliceControllerPan)this.getCorrectController("C")).getCentricViewAngle();
        } else {
            return 0;
        }
    }
    
    public void setCentricViewDimensions(double newWidth, double newHeight) {
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).setCentricViewDimensions(newWidth, newHeight);
        }
    }

    public double[] getCentricViewDimensions() {
        if (this.m_SliceControllers.containsKey("C")) {
            return ((SliceControllerPan)this.getCorrectController("C")).getCentricViewDimensions();
        } else {
            return null;
        }
    }
    
    public int getSliceWidth(int index, String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getSliceWidth(index, keyFrom);
    }
    
    public double getSectionWidth(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getSectionWidth(keyFrom);
    }
    
    public SliceView getPanelGrid(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getSliceView(keyFrom);
    }
    
    public void resetOrientationView(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.resetOrientationView();
    }
    
    public double getPixelSize(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getPixelSize();
    }

    public void zoomChanged(String keyFrom, double value, int iCenterX, int iCenterY) {
        
        SliceController sc = this.getCorrectController(keyFrom);
        sc.zoomChanged(keyFrom, value, iCenterX, iCenterY);
    }
    
    public void zoomChanged(String keyFrom, double value) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.zoomChanged(keyFrom, value);
    }
    
    /**
     * The cast requires the controller for keyFrom to be a SliceControllerPan. Otherwise a
     * ClassCastException is thrown. The same holds for the other SliceControllerPan casts in this
     * class.
     */
    public boolean deleteCurrentPanoramic(String keyFrom) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        return scp.deleteCurrentPanoramic();
    }
    
    /**
     * keyFrom is ignored. The focus is applied to whichever of "P" and "C" are present.
     */
    public void setPanoramicFocus(String keyFrom, int focus, boolean new_data) {
        if (this.m_SliceControllers.containsKey("P")) {
            ((SliceControllerPan)this.getCorrectController("P")).setPanoramicFocus(focus, new_data);
        }
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).setPanoramicFocus(focus, new_data);
        }
    }
    
    /**
     * The same panoramic id is selected on both panoramic controllers, so they show the same
     * curve.
     */
    public void setCurrentPanoramic(String keyFrom, String id) {
        if (this.m_SliceControllers.containsKey("P")) {
            ((SliceControllerPan)this.getCorrectController("P")).setCurrentPanoramic(id);
        }
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).setCurrentPanoramic(id);
        }
    }
    
    public boolean getPanoramicAutoLevels(String keyFrom) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        return scp.getPanoramicAutoLevels();
    }
    
    public void adjustPanoramicAutoAdjust(String keyFrom, boolean enabled) {
        if (this.m_SliceControllers.containsKey("P")) {
            ((SliceControllerPan)this.getCorrectController("P")).adjustPanoramicAutoAdjust(enabled);
        }
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).adjustPanoramicAutoAdjust(enabled);
        }
    }
    
    public ArrayList<Vec3[]> getCurrentVec3Spline(String keyFrom) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        return scp.getCurrentVec3Spline();
    }
    
    public SliceControllerPan getSliceControllerPan(String keyFrom) {
        return (SliceControllerPan) this.getCorrectController(keyFrom);
    }
    
    public int getDataRangeMin(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getDataRangeMin();
    }

    public int getDataRangeMax(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getDataRangeMax();
    }
    
    /**
     * Reslicer keys update only "RS". Any other key updates each of "P", "C" and "T" that is
     * registered, so one range change reaches the panoramic and TMJ views together.
     */
    public void setDataRange(String keyFrom, int sliceNumber, int thickness) {
        if (Constant3D.keyOfReslicer(keyFrom)) {
            if (this.m_SliceControllers.containsKey("RS")) ((SliceControllerReslice)this.getCorrectController("RS")).setDataRange(sliceNumber, thickness);
        } else {
            if (this.m_SliceControllers.containsKey("P")) ((SliceControllerPan)this.getCorrectController("P")).setDataRange(sliceNumber, thickness);
            if (this.m_SliceControllers.containsKey("C")) ((SliceControllerPan)this.getCorrectController("C")).setDataRange(sliceNumber, thickness);
            if (this.m_SliceControllers.containsKey("T")) ((SliceControllerTMJ)this.getCorrectController("T")).setDataRange(sliceNumber, thickness);
        }
    }
    
    /**
     * Mirrors setDataRange's routing, except that TMJ has no curve: the new curve goes to "RS" for
     * reslicer keys, otherwise to "P" and "C".
     */
    public void createNewPanoramicCurve(String keyFrom, LinkedList<Point> pointEntries) {
        if (Constant3D.keyOfReslicer(keyFrom)) {
            if (this.m_SliceControllers.containsKey("RS")) ((SliceControllerReslice)this.getCorrectController("RS")).createNewPanoramicCurve(pointEntries);
        } else {
            if (this.m_SliceControllers.containsKey("P")) ((SliceControllerPan)this.getCorrectController("P")).createNewPanoramicCurve(pointEntries);
            if (this.m_SliceControllers.containsKey("C")) ((SliceControllerPan)this.getCorrectController("C")).createNewPanoramicCurve(pointEntries);
        }
    }
    
    /**
     * Each panoramic controller gets the new autofocus value and then fires a
     * PANORAMIC_TYPE_CHANGE event. The event carries that controller's own tag, "PP" or "CP", so
     * listeners can tell the two apart.
     */
    public void setPanoramicAutofocusMode(boolean bNewValue) {
        if (this.m_SliceControllers.containsKey("P")) {
            SliceControllerPan scp = (SliceControllerPan)this.getCorrectController("P");
            scp.setPanoramicAutofocus(bNewValue);
            scp.fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_TYPE_CHANGE, false, "PP");
        }
        if (this.m_SliceControllers.containsKey("C")) {
            SliceControllerPan scp = (SliceControllerPan)this.getCorrectController("C");
            scp.setPanoramicAutofocus(bNewValue);
            scp.fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_TYPE_CHANGE, false, "CP");
        }
    }
    
    /**
     * Autofit is requested with the same "PP"/"CP" tags used for the autofocus events.
     */
    public void setPanoramicAutofit() {
        if (this.m_SliceControllers.containsKey("P")) {
            ((SliceControllerPan)this.getCorrectController("P")).setPanoramicAutofit("PP");
        }
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).setPanoramicAutofit("CP");
        }
    }
    
    /**
     * If autofocus is on for this controller, it is first switched off for both panoramic
     * controllers, each firing its own event. Only then is the sub-rendering mode set and a change
     * event fired carrying subMode.
     */
    public void setPanoramicSubRenderingMode(String ui, int mode, int subMode) {
        SliceController sc = this.getCorrectController(ui);
        if (sc != null) {
            if (sc.getPanoramicAutofocus()) this.setPanoramicAutofocusMode(false);
            
            sc.setSubRendMode(subMode, ui, mode);
            sc.fireSliceChangeEvent( SliceChangeEvent.PANORAMIC_TYPE_CHANGE, ui, subMode );
        }
    }
    
    /**
     * Same sequence as setPanoramicSubRenderingMode: autofocus is switched off first, then the
     * mode is applied to the listed sub-views and one change event is fired.
     */
    public void setPanoramicRenderingMode(String ui, int mode, ArrayList<Integer> subViewIndices) {
        SliceController sc = this.getCorrectController(ui);
        if (sc != null) {
            if (sc.getPanoramicAutofocus()) this.setPanoramicAutofocusMode(false);
            
            sc.setRendMode(subViewIndices, ui, mode);
            sc.fireSliceChangeEvent( SliceChangeEvent.PANORAMIC_TYPE_CHANGE, ui );
        }
    }
    
    /**
     * Unlike the two rendering-mode methods, this adjustment leaves autofocus unchanged before
     * firing its event.
     */
    public void adjustPanoramicRendering(String ui, int value, double center, ArrayList<Integer> subViewIndices) {
        SliceController sc = this.getCorrectController(ui);
        if (sc != null) {
            sc.adjustRend(value, center, ui, subViewIndices);
            sc.fireSliceChangeEvent( SliceChangeEvent.PANORAMIC_TYPE_CHANGE, ui );
        }
    }
    
    /**
     * Same routing as createNewPanoramicCurve: "RS" for reslicer keys, otherwise both panoramic
     * controllers.
     */
    public void editCurrentPanoramicCurve(String keyFrom, LinkedList<Point> pointEntries) {
        if (Constant3D.keyOfReslicer(keyFrom)) {
            if (this.m_SliceControllers.containsKey("RS")) ((SliceControllerReslice)this.getCorrectController("RS")).editCurrentPanoramic(pointEntries);
        } else {
            if (this.m_SliceControllers.containsKey("P")) ((SliceControllerPan)this.getCorrectController("P")).editCurrentPanoramic(pointEntries);
            if (this.m_SliceControllers.containsKey("C")) ((SliceControllerPan)this.getCorrectController("C")).editCurrentPanoramic(pointEntries);
        }
    }
    
    public void adjustDistance(double distance, boolean new_data, String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.adjustDistance(keyFrom, distance, new_data);
    }
    
    public void adjustThickness(double thickness, boolean bNewData, String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.adjustThickness(thickness, bNewData, keyFrom);
    }
    
    public void setSubThickness(double thickness, String keyFrom, int index) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.setSubThickness(thickness, index, keyFrom);
    }
    
    public void adjustSectionWidth(String keyFrom, double iValue, boolean new_data) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.adjustSectionWidth(keyFrom, iValue, new_data);
    }
    
    /**
     * The originating keyFrom is passed through, so each panoramic controller is told which view
     * caused the change.
     */
    public void adjustPanoramaThickness(double thickness, boolean new_data, String keyFrom) {
        if (this.m_SliceControllers.containsKey("P")) {
            ((SliceControllerPan)this.getCorrectController("P")).adjustPanoramaThickness(thickness, new_data, keyFrom);
        }
        if (this.m_SliceControllers.containsKey("C")) {
            ((SliceControllerPan)this.getCorrectController("C")).adjustPanoramaThickness(thickness, new_data, keyFrom);
        }
    }
    
    public String getCurrentPanoramicId(String keyFrom) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        return scp.getCurrentPanoramicId();
    }
    
    public double getThickness(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        return sc.getThickness(keyFrom);
    }
    
    public void adjustPanoramaSubThickness(double thickness, boolean bNewData, int index, String keyFrom) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        scp.adjustPanoramaSubThickness(thickness, bNewData, index, keyFrom);
    }
    
    public void setViews(String keyFrom, LinkedList<CView3d> views) {
        SliceControllerPan scp = (SliceControllerPan) this.getCorrectController(keyFrom);
        scp.setViews(views);
    }
    
    /**
     * The thickness is given in voxels, unlike adjustThickness, which takes a double.
     */
    public void setThickness(String keyFrom, int thickness) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.setThicknessInVoxels(thickness);
    }
    
    public void lookupTableChanged(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.lookUpTableChanged();
    }
    
    public void panelResized(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.panelResized();
    }
    
    public void clearData(String keyFrom, int grid) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.clearData(grid);
    }
    
    public void setDefaultState(String keyFrom) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.setDefaultState();
    }
    
    public void regenerate(String keyFrom, int strategy) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.regenerate(strategy);
    }
    
    /**
     * The TMJ methods below always target "T". getCorrectController throws
     * UnsupportedOperationException if no TMJ controller is registered.
     */
    public void setTMJLockMode(boolean iSnapshotMode) {
        ((SliceControllerTMJ)this.getCorrectController("T")).setLockMode(iSnapshotMode);
    }
    
    public void rotateRightPA(double angle) {
        ((SliceControllerTMJ)this.getCorrectController("T")).rotateRight(angle);
    }

    public void rotateLeftPA(double angle) {
        ((SliceControllerTMJ)this.getCorrectController("T")).rotateLeft(angle);
    }
    
    public void translateRight(double x, double y) {
        ((SliceControllerTMJ)this.getCorrectController("T")).translateRight(x, y);
    }

    public void translateLeft(double x, double y) {
        ((SliceControllerTMJ)this.getCorrectController("T")).translateLeft(x, y);
    }
    
    public void PAEditDone() {
        ((SliceControllerTMJ)this.getCorrectController("T")).PAEditDone();
    }
    
    /**
     * Only the x and y of the two control points are passed on, and z is dropped, together with
     * the PA's side.
     */
    public void setNewPA(PA2D selectedPA) {
        Point3d p1 = selectedPA.getCtrlPnt1();
        Point3d p2 = selectedPA.getCtrlPnt2();

        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;

        ((SliceControllerTMJ)this.getCorrectController("T")).createNewPA(x1, y1, x2, y2, selectedPA.getPASide());
    }
    
    public void createNewPA(double iX1, double iY1, double iX2, double iY2, String type) {
        ((SliceControllerTMJ)this.getCorrectController("T")).createNewPA(iX1, iY1, iX2, iY2, type);
    }
    
    public double[] getPAEndPoints(String keyFrom) {
        return ((SliceControllerTMJ)this.getCorrectController("T")).getEndPoints(keyFrom);
    }

    /**
     * getCorrectController throws rather than returning null, so a missing controller surfaces as
     * an exception before the null check.
     */
    public void addSliceChangeListener(String keyFrom, SliceChangeListener scl) {
        SliceController sc = this.getCorrectController(keyFrom);
        if (sc != null) sc.addSliceChangeListener(scl);
    }
    
    /**
     * Listeners are paired with controllers by key. Only annotation keys that are also present
     * verbatim in this map are wired, and each value is cast to SliceChangeListener.
     */
    public void addSliceChangeListenersAccordingToKey(AnnotationFactory annoF) {
        HashMap hm = annoF.getControllers();
        for (Iterator iField = hm.keySet().iterator(); iField.hasNext();) {
            String keyField = (String) iField.next();
            if (m_SliceControllers.containsKey(keyField)) addSliceChangeListener(keyField, (SliceChangeListener)hm.get(keyField));
        }
    }

    /**
     * A controller stored under two keys receives the listener once per key.
     */
    public void addSliceChangeListenerForAll(SliceChangeListener scl) {
        for (Iterator iField = m_SliceControllers.values().iterator(); iField.hasNext();) {
            ((SliceController) iField.next()).addSliceChangeListener(scl);
        }
    }
    
    public void removeSliceChangeListener(String keyFrom, SliceChangeListener scl) {
        SliceController sc = this.getCorrectController(keyFrom);
        sc.removeSliceChangeListener(scl);
    }
    
    /**
     * Every lookup normalizes the key first. An unregistered key throws
     * UnsupportedOperationException instead of returning null, so callers never receive null from
     * this method.
     */
    public SliceController getCorrectController(String key) {
        String uiKey = Constant3D.getUIKey(key);
        
        SliceController sc = m_SliceControllers.get(uiKey);
        if (sc == null) throw new UnsupportedOperationException("SliceController for UI " + uiKey + " does not exists!");
        
        return sc;
    }
}
