package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

/**
 * Renders the 3D scene as a set of Java 3D Switch nodes, one per overlay type, and forwards view
 * changes to the 2D axis renderer.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
    Axis2DRenderer m_Axis2DRenderer;

    Switch coordSwitch;            // coordinate axis switch
    Switch voiBoxSwitch;            // VOI Box Outline switch
    RxSwitch m_ImplantSwitch;        // Implant Switch
    Switch m_ExplorerPlaneSwitchX;    // Explorer Plane Switch
    Switch m_ExplorerPlaneSwitchY;
    Switch m_ExplorerPlaneSwitchZ;
    Switch m_ComparePlaneSwitch;

    Switch m_PanoramicPlaneSwitch;        //panoramic plan switch
    RxSwitch m_MeasurementSwitch;            // Measurement Switch
    RxSwitch m_NerveSwitch;

    Switch m_OverlaySwitch;

    RxSwitch m_RegionSwitch;
    RxSwitch m_IOScanSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;
    public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;
    RxSwitch m_JawTrackingSphereSwitch;

    Group staticAttachGroup;
    Group m_DynamicAttachGroup;

    SimpleUniverse universe;

    public BranchGroup createMarkerSphereBranchGP() {
        m_MarkerSphereTransformGroups = new ArrayList<TransformGroup>();

        // Starts with an empty child mask, so no sphere is shown until bits are set for the
        // children added later.
        m_JawTrackingSphereSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        // Capabilities must be set before the branch is compiled or attached; without them,
        // changing the mask or children at run time throws a CapabilityNotSetException.
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        m_JawTrackingSphereSwitch.setName("CubeRenderer:m_MarkerSphereSwitch");
        BranchGroup markerBG = new BranchGroup();
        markerBG.addChild(m_JawTrackingSphereSwitch);
        // Compiling freezes any capability not set above, so new capabilities cannot be added
        // after this call.
        markerBG.compile();
        return markerBG;
    }

    private void clearAttach() {
        // Removes index 0 repeatedly because each removal shifts the remaining children down; an
        // empty group leaves the loop at once.
        while (this.staticAttachGroup.numChildren() > 0) {
            this.staticAttachGroup.removeChild(0);
        }
        while (this.m_DynamicAttachGroup.numChildren() > 0) {
            this.m_DynamicAttachGroup.removeChild(0);
        }
    }

    /**
     * MouseBehaviorCallback implementation
     */
    @Override
    public void transformChanged(int type, Transform3D xform)
    {
        // Both mouse transforms and explicit view changes report the same eye point, so the axis
        // overlay stays in step with the camera.
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }

    @Override
    public void eyePtChanged() {
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }


    /**
     * @return the current eye position, taken from the view platform transform
     * @see Transform3D
     */
    private Point3d getCurrentEyePoint() {
        // Transforming the origin by the view platform transform gives the eye position in world
        // coordinates; for a pure translation of (0, 0, 5) the result is (0, 0, 5).
        Transform3D tran = new Transform3D();
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(tran);
        Point3d eyePt = new Point3d();
        tran.transform(eyePt);
        return eyePt;
    }



    @Override
    public double calcRenderSize() {
        // Returns a fixed 0.0, whatever the scene holds.
        return 0.0;
    }

    public Switch getCoordSwitch() {
        return coordSwitch;
    }

    public Switch getVOIBoxSwitch() {
        return voiBoxSwitch;
    }

    public Switch getImplantSwitch() {
        return m_ImplantSwitch;
    }

    public Switch getIOScanSwitch() {
        return m_IOScanSwitch;
    }

    public Switch getToothSwitch() {
        return m_ToothSwitch;
    }

    public Switch getJawSwitch() {
        return m_JawsSwitch;
    }

    public Switch getMarkerSwitch() {
        return m_MarkerSwitch;
    }

    public Switch getJawTrackingSphereSwitch() {
        return m_JawTrackingSphereSwitch;
    }

    public Switch getRegionSwitch() {
        return m_RegionSwitch;
    }

    public Switch getExplorerSwitchX() {
        return m_ExplorerPlaneSwitchX;
    }

    public Switch getExplorerSwitchY() {
        return m_ExplorerPlaneSwitchY;
    }

    public Switch getExplorerSwitchZ() {
        return m_ExplorerPlaneSwitchZ;
    }

    public Switch getCompareSwitch() {
        return m_ComparePlaneSwitch;
    }

    public Switch getPanoramicSwitch() {
        return m_PanoramicPlaneSwitch;
    }

    public Switch getMeasurementSwitch() {
        return m_MeasurementSwitch;
    }

    public Switch getNerveSwitch() {
        return m_NerveSwitch;
    }

    public Switch getOverlaySwitch() {
        return m_OverlaySwitch;
    }

    public void setSwingControlMode() {
        Vector controlledShapes = getControlledShapes();
        for (int i = 0; i < controlledShapes.size(); i++) {
            // Entries may be null; those are skipped, and every other entry must be a
            // ControlledShape3D or the cast fails.
            if (controlledShapes.get(i) != null) {
                ((ControlledShape3D) controlledShapes.get(i)).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
            }
        }
    }

    private class PMShape3D extends Shape3D {

        public PMShape3D() {
            // Geometry read/write lets the shape's geometry be read and replaced after the shape
            // is live or compiled.
            this.setCapability(ALLOW_GEOMETRY_READ);
            this.setCapability(ALLOW_GEOMETRY_WRITE);
        }

        public PMShape3D(Geometry geometry, Appearance appearance) {
            super(geometry, appearance);
            this.setCapability(ALLOW_GEOMETRY_READ);
            this.setCapability(ALLOW_GEOMETRY_WRITE);
        }

        /**
         * Overridden with an empty body, so Shape3D's own finalize logic is not run.
         */
        @Override
        protected void finalize() {
        }
    }
}
