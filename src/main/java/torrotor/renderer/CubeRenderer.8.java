package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;

public class CubeRenderer extends Object
             implements VolRendListener, MouseBehaviorCallback {

    public PlanarShapeAttr m_XPlaneValueAttr;
    public PlanarShapeAttr m_YPlaneValueAttr;
    public PlanarShapeAttr m_ZPlaneValueAttr;
    public PlanarShapeAttr m_CXPlaneValueAttr;
    public PlanarShapeAttr m_CYPlaneValueAttr;
    public PlanarShapeAttr m_CZPlaneValueAttr;
    public PlanarShapeAttr m_SagittalPlaneValueAttr;
    public PlanarShapeAttr m_AxialPAPlaneValueAttr;
    public PlanarShapeAttr m_AxialCAPlaneValueAttr;
    public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
    public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
    public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
    public CrossSecShapeAttr m_RightPAPlaneValueAttr;
    public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
    public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
    public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

    PlanarShape m_XPlane;
    PlanarShape m_YPlane;
    PlanarShape m_ZPlane;

    /**
     * Removes the BranchGroup annotations under m_MeasurementSwitch. A null ID removes all of
     * them; any other ID removes only the branches with that exact name.
     */
    private void clearMeasurementAnnos(String ID) {
		int numChildren = m_MeasurementSwitch.numChildren();
		LinkedList<BranchGroup> childrenToBeRemoved = new LinkedList<>();
		// Collect the BranchGroup children into a list first, then remove them in a second pass.
		// Removing inside this index loop would shift the later children down and skip some.
		// Children that are not BranchGroups are never removed.
		for (int i = 0; i < numChildren; i++) {
			Node child = m_MeasurementSwitch.getChild(i);
			if (child instanceof BranchGroup) {
				BranchGroup branchGroup = (BranchGroup) child;
				childrenToBeRemoved.add(branchGroup);
			}
		}

		// if ID is null, then remove all children
		if (ID == null) {
			for (BranchGroup child : childrenToBeRemoved) {
				m_MeasurementSwitch.removeChild(child);
			}
		} else {
			for (BranchGroup child : childrenToBeRemoved) {
				String name = child.getName();
				// The name is checked for null before equals, so unnamed branches never match an
				// ID and are kept. Every branch whose name equals the ID is removed, not only the
				// first.
				if ((name != null) && (name.equals(ID))) {
					m_MeasurementSwitch.removeChild(child);
				}
			}
		}
	}

    // Explorer planes
    Switch m_ExplorerPlaneSwitchX;
    Switch m_ExplorerPlaneSwitchY;
    Switch m_ExplorerPlaneSwitchZ;

    /**
     * Builds the three explorer planes, each under its own Switch so each can be shown or hidden
     * on its own. Every mask starts as an empty BitSet, so nothing is visible until a mask is
     * written, which is why ALLOW_SWITCH_WRITE is set.
     */
    public BranchGroup createExplorerPlaneBranchGP() {
        m_ExplorerPlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);

        m_ExplorerPlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);

        m_ExplorerPlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

        // The OrderedGroup renders its children in insertion order, X then Y then Z. Changing the
        // addChild order changes the draw order of the planes.
        OrderedGroup ordered = new OrderedGroup();
        ordered.addChild(m_ExplorerPlaneSwitchX);
        ordered.addChild(m_ExplorerPlaneSwitchY);
        ordered.addChild(m_ExplorerPlaneSwitchZ);


        // The m_X/Y/ZPlaneValueAttr fields must be assigned before this call, because each
        // PlanarShape is built from its attribute object.
        m_XPlane = new PlanarShape(m_XPlaneValueAttr);
        m_ExplorerPlaneSwitchX.addChild(m_XPlane.getShape());
        m_YPlane = new PlanarShape(m_YPlaneValueAttr);
        m_ExplorerPlaneSwitchY.addChild(m_YPlane.getShape());
        m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
        m_ExplorerPlaneSwitchZ.addChild(m_ZPlane.getShape());

        BranchGroup bg = new BranchGroup();

        bg.addChild(ordered);
        // compile() freezes any capability not set beforehand, so every capability a switch needs
        // later must be set above this line.
        bg.compile();

        return bg;
    }
    public TransformGroup m_SphereTransformGroup;
    public TransformGroup m_CylinderTransformGroup;
    public TransformGroup m_BoxTransformGroup;
    Appearance m_SphereAppearance;
    Appearance m_CylinderAppearance;
    Appearance m_BoxAppearance;

    RxSwitch m_MeasurementSwitch;

    Switch m_OverlaySwitch;

    // Compare planes
    Switch m_ComparePlaneSwitch;
    PlanarShape m_CXPlane;
    PlanarShape m_CYPlane;
    PlanarShape m_CZPlane;

    /**
     * All three compare planes share one switch. Their child indices are 0 = CX, 1 = CY, 2 = CZ,
     * which is what mask bits refer to.
     */
    public BranchGroup createComparePlaneBranchGP() {
        m_ComparePlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

        m_CXPlane = new PlanarShape(m_CXPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CXPlane.getShape());
        m_CYPlane = new PlanarShape(m_CYPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CYPlane.getShape());
        m_CZPlane = new PlanarShape(m_CZPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CZPlane.getShape());

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ComparePlaneSwitch);
        bg.compile();

        return bg;
    }
    
    // Special planes
    Switch m_PanoramicPlaneSwitch;
    PlanarShape m_SagittalPlane;
    PlanarShape m_AxialPlanePA;
    PlanarShape m_AxialPlaneCA;
    PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
    CrossSecShape m_CrossSecPlane;
    CrossSecShape m_TangentCrossSecPlane;
    CrossSecShape m_ImplantCentricPlane;
    CrossSecShape m_ImplantCentricTangentPlane;

    /**
     * Child indices follow the addChild order: 0 sagittal, 1 axial PA, 2 axial CA, 3
     * cross-section, 4 panoramic, 5 panoramic 3D, 6 panoramic 3D wireframe, 7 tangent
     * cross-section, 8 implant-centric, 9 implant-centric tangent. Inserting a child here shifts
     * every later bit in any mask built against this order.
     */
    public BranchGroup createPanoramicPlaneBranchGP() {
        m_PanoramicPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());

        m_AxialPlanePA = new PlanarShape(m_AxialPAPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_AxialPlanePA.getShape());

        m_AxialPlaneCA = new PlanarShape(m_AxialCAPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_AxialPlaneCA.getShape());

        m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

        m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
        // The flat and 3D panoramic shapes are built from the same m_PanoramicPlaneValueAttr.
        m_PanoramicPlane3D = new PanoramicShape3D(m_PanoramicPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());
        
        m_TangentCrossSecPlane = new CrossSecShape(m_TangentCrossSecPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_TangentCrossSecPlane.getShape());
        
        m_ImplantCentricPlane = new CrossSecShape(m_ImplantCentricPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_ImplantCentricPlane.getShape());

        m_ImplantCentricTangentPlane = new CrossSecShape(m_ImplantCentricTangentPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_ImplantCentricTangentPlane.getShape());
        
        BranchGroup bg = new BranchGroup();
        bg.addChild(m_PanoramicPlaneSwitch);
        bg.compile();
        return bg;
    }


    // TMJ planes
    Switch m_TMJPlaneSwitch;
    PlanarShape m_AxialTMJPlane;
    CrossSecShape m_RightPAPlane;
    CrossSecShape m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane;
    CrossSecShape m_LeftCrossPlane;

    /**
     * Child indices: 0 axial TMJ, 1 right PA, 2 left PA, 3 right cross, 4 left cross.
     */
    public BranchGroup createTMJPlaneBranchGP() {
        m_TMJPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

        m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());

        m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());

        m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());

        m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());

        m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_TMJPlaneSwitch);
        bg.compile();

        return bg;
    }

    // Nerve Canal
    RxSwitch m_NerveSwitch;

    public BranchGroup createNerveBranchGP() {
        m_NerveSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        // CHILD_ALL overrides the empty child mask, so every child added later is drawn without a
        // mask update. The implant and region switches do the same. The IOScan, tooth, jaw and
        // marker switches do not, so their children stay hidden until bits are set.
        m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        // The name is set so this switch can be identified by name in the scene graph. The jaw
        // switch below is named m_JawSwitch, not m_JawsSwitch.
        m_NerveSwitch.setName("CubeRenderer:m_NerveSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_NerveSwitch);
        bg.compile();
        return bg;
    }


    // Overlay: the switch hangs below a transform group
   
    public BranchGroup createOverlayBranchGP() {
    	
    	
        // This is the only switch built without an explicit BitSet, so it uses the Switch default
        // mask.
        m_OverlaySwitch = new Switch(Switch.CHILD_MASK);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        
 
        Transform3D t3d = new Transform3D();
        // Starts as the identity transform. ALLOW_TRANSFORM_WRITE lets the overlay be moved
        // afterwards without rebuilding the branch.
        TransformGroup somaGroupTr = new TransformGroup(t3d);
        
        somaGroupTr.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        somaGroupTr.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        somaGroupTr.addChild(m_OverlaySwitch);

        BranchGroup bg = new BranchGroup();
        // ALLOW_DETACH lets the whole overlay branch be removed from a live scene.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        bg.addChild(somaGroupTr);
        bg.compile();
        
        return bg;
    }

    
    // Implant
    RxSwitch m_ImplantSwitch;

    public BranchGroup createImplantBranchGP() {
        m_ImplantSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_ImplantSwitch.setName("CubeRenderer:m_ImplantSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ImplantSwitch);
        bg.compile();
        return bg;
    }


    // IOScan
    RxSwitch m_IOScanSwitch;

	public BranchGroup createIOScanBranchGP() {
        m_IOScanSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_IOScanSwitch.setName("CubeRenderer:m_IOScanSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_IOScanSwitch);
        bg.compile();
        return bg;
    }
    

    // Tooth
    RxSwitch m_ToothSwitch;

    public BranchGroup createToothBranchGP() {
        m_ToothSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_ToothSwitch.setName("CubeRenderer:m_ToothSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ToothSwitch);
        bg.compile();
        return bg;
    }


    // Jaw
    RxSwitch m_JawsSwitch;


	public BranchGroup createJawBranchGP() {
        m_JawsSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_JawsSwitch.setName("CubeRenderer:m_JawSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_JawsSwitch);
        bg.compile();
        return bg;
    }


    // Marker
    RxSwitch m_MarkerSwitch;


	public BranchGroup createMarkerBranchGP() {
        m_MarkerSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_MarkerSwitch.setName("CubeRenderer:m_MarkerSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_MarkerSwitch);
        bg.compile();
        return bg;
    }


    // Region
    RxSwitch m_RegionSwitch;

    public BranchGroup createRegionBranchGP() {
        m_RegionSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_RegionSwitch.setName("CubeRenderer:m_RegionSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_RegionSwitch);
        bg.compile();
        return bg;
    }


    // STLImport
    public Switch m_STLImportSwitch;
    
	/**
	 * The sphere, cylinder and box each get their own transform group with write capability, so
	 * callers can reposition them through the public m_*TransformGroup fields. The switch mask
	 * starts empty, so none of the three shows until bits 0 to 2 are set; those indices follow the
	 * order sphere, cylinder, box.
	 */
	public BranchGroup createSTLImportBranchGP() {
        // each primitive sits in a detachable branch below its own transform group
        m_SphereTransformGroup = new TransformGroup();
        m_CylinderTransformGroup = new TransformGroup();
        m_BoxTransformGroup = new TransformGroup();
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        
        // Arguments are the RGB components: red-tinted sphere, green cylinder, blue box.
        m_SphereAppearance = ControlledShape3D.createAppearance(0.8f,0.2f,0.2f);
        m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f,0.6f,0.2f);
        m_BoxAppearance = ControlledShape3D.createAppearance(0.2f,0.2f,1.0f);
        Primitive theShape = new Sphere(1.5f);
        theShape.setAppearance(m_SphereAppearance);
        Transform3D tt = new Transform3D();
        tt.setTranslation(new Vector3d(0.0, 0.0, 0.0));
        m_SphereTransformGroup.setTransform(tt);
        BranchGroup branchGroup = new BranchGroup();
        branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup.addChild(theShape);
        m_SphereTransformGroup.addChild(branchGroup);
        
        Primitive theShape2 = new Cylinder(1.5f,3.0f);
        theShape2.setAppearance(m_CylinderAppearance);
        Transform3D tt2 = new Transform3D();
        // The cylinder and box are offset by 0.1 and 0.2 along z from the sphere at the origin.
        tt2.setTranslation(new Vector3d(0.0, 0.0, 0.1));
        m_CylinderTransformGroup.setTransform(tt2);
        BranchGroup branchGroup2 = new BranchGroup();
        branchGroup2.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup2.addChild(theShape2);
        m_CylinderTransformGroup.addChild(branchGroup2);
        
        Primitive theShape3 = new Box();
        theShape3.setAppearance(m_BoxAppearance);
        Transform3D tt3 = new Transform3D();
        tt3.setTranslation(new Vector3d(0.0, 0.0, 0.2));
        m_BoxTransformGroup.setTransform(tt3);
        BranchGroup branchGroup3 = new BranchGroup();
        branchGroup3.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup3.addChild(theShape3);
        m_BoxTransformGroup.addChild(branchGroup3);
        

        m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        BranchGroup bg = new BranchGroup();
        bg.addChild(m_STLImportSwitch);
        // Children are added after bg.addChild but before compile. The capabilities above are what
        // still allow changes after compile.
        m_STLImportSwitch.addChild(m_SphereTransformGroup);
        m_STLImportSwitch.addChild(m_CylinderTransformGroup);
        m_STLImportSwitch.addChild(m_BoxTransformGroup);
        bg.compile();
        return bg;
    }
    
    public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;
    RxSwitch m_JawTrackingSphereSwitch;
    
	/**
	 * Adds one marker sphere of radius 7 at pos and shows it. When select is true it gets the
	 * highlight colour instead of the default. m_JawTrackingSphereSwitch and
	 * m_MarkerSphereTransformGroups must already be set, or this throws a NullPointerException.
	 */
	public void addTrackingMarkerSphere(Point3d pos, boolean select) {

		Transform3D tt = new Transform3D();
		// Converting to Vector3f narrows the double coordinates of pos to float precision.
		tt.setTranslation(new Vector3f(pos));

		TransformGroup TGSphere = new TransformGroup();
		TGSphere.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		Color3f color = new Color3f(0.0f, 0.22f, 0.22f);
		if (select) {
			color = new Color3f(0.4f, 0.0f, 0.4f);
		}
		Appearance m_AppSphereJaw = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		material.setShininess(0.5f);

		m_AppSphereJaw.setMaterial(material);

		Primitive sphere = new Sphere(7.0f);
		sphere.setAppearance(m_AppSphereJaw);

		TGSphere.setTransform(tt);
		// The inner BranchGroup can be detached, so the sphere can be swapped under its
		// TransformGroup while the marker keeps its position.
		BranchGroup branchGroup = new BranchGroup();
		branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		branchGroup.addChild(sphere);

		TGSphere.addChild(branchGroup);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(TGSphere);

		// The sphere's TransformGroup is also kept in m_MarkerSphereTransformGroups, so list
		// position i matches switch child i. This holds only while children are added here and
		// cleared together in removeTrackingMarkerSpheres.
		m_JawTrackingSphereSwitch.addChild(bg);

		m_MarkerSphereTransformGroups.add(TGSphere);

		// and finally update the child mask to let the new sphere appear
		BitSet bit = m_JawTrackingSphereSwitch.getChildMask();
		// The mask has one bit per child index. Setting bits 0 up to numChildren() makes every
		// child visible, the new sphere included. For example, with three spheres already present,
		// adding a fourth sets bits 0 to 3.
		bit.set(0, m_JawTrackingSphereSwitch.numChildren());
		m_JawTrackingSphereSwitch.setChildMask(bit);
	}
	
	
	/**
	 * Clears the switch children and the transform-group list together to keep their indices
	 * aligned. The child mask is not reset here; addTrackingMarkerSphere sets the bits again for
	 * whatever children exist.
	 */
	public void removeTrackingMarkerSpheres() {
		m_JawTrackingSphereSwitch.removeAllChildren();
		m_MarkerSphereTransformGroups.clear();
	}

}
