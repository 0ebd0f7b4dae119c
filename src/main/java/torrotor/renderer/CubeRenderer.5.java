package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Vector3f;

import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.PlanController;
import torrotor.implant.RotationMatrix;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.RegionModel;
import torrotor.ui.Vec3;

/**
 * Keeps the 3D scene graph in step with the plan models: implant, IO scan, tooth and region
 * branches are built, rebuilt and removed here, and the list of controlled shapes is kept parallel
 * to those branches.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
	RxSwitch m_ImplantSwitch;
	RxSwitch m_RegionSwitch;
	RxSwitch m_IOScanSwitch;
	RxSwitch m_ToothSwitch;
	/**
	 * Holds one entry per built branch's main control; removeImplant finds entries by overlay id,
	 * so an id must map to at most one control here.
	 */
	Vector<ControlledShape3D> m_ControlledImplants = new Vector<>();
	public Canvas3D canvas;
	SimpleUniverse universe;
	View view;
	/**
	 * Keyed by model id; an id is expected to live in only one of the implant, IO scan or tooth
	 * maps, since removeImplant checks them in that order and stops at the first hit.
	 */
	Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<>();
	HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<>();
	HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<>();
	HashMap<Integer, RegionShape> m_Regions = new HashMap<>();

	private ImageController m_ImageController;
	private ActionController m_ActionController;
	private int m_RendererType;
	volatile int m_RendererFactor;
	volatile int m_TexFactor;
	double m_SpaceVal;

	TransformGroup centerGroup;
	Switch m_ControlWidgetSwitch;
	TransformGroup m_ControlInWorldTfxGrp;

    public HashMap<Integer, RxBranchGroup> getIOScanDynamicBranchGroups()
    {
        return m_IOScanBranches;
    }

    public void showImplantExtensions(boolean flag)
    {
        for(ControlledShape3D controlledshape3d : m_ControlledImplants)
            if(controlledshape3d instanceof ControlledImplant3D)
                ((ControlledImplant3D)controlledshape3d).setExtensionVisible(flag);
    }

    public void showImplantSafetyArea(boolean flag)
    {
        for(ControlledShape3D controlledshape3d : m_ControlledImplants)
            if(controlledshape3d instanceof ControlledImplant3D)
                ((ControlledImplant3D)controlledshape3d).setSafetyAreaVisible(flag);
    }

    public void updateImplants(HashMap<Integer, ImplantModel> hashmap, int i, double d, boolean flag)
    {
        // Default world scale for the non-type-1 renderer, spacing divided by both factors; for
        // example spacing 0.2 with factors 2 and 1 gives 0.1. A zero factor makes this infinite or
        // NaN before the type check can replace it.
        double scale = m_SpaceVal / (double)m_RendererFactor / (double)m_TexFactor;
        boolean useGivenScale = false;
        if(m_RendererType == 1)
        {
            scale = d;
            useGivenScale = true;
        }
        // ids whose branches exist but are no longer in the model map
        Vector<Integer> removedIds = new Vector<Integer>();
        // The size check is only a shortcut: stale ids are looked for only when the model map has
        // fewer entries than the built branches, so a map of equal size holding different ids
        // leaves old branches in place.
        if(!flag && hashmap.size() < m_ImplantBranches.size())
        {
            Enumeration<Integer> keys = m_ImplantBranches.keys();
            while(keys.hasMoreElements())
            {
                Integer id = keys.nextElement();
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            }
        }
        // In overlay mode IO scan and tooth branches share one id space, so their combined count
        // is compared with the model map.
        if(flag && hashmap.size() < m_IOScanBranches.size() + m_ToothBranches.size())
        {
            for(Integer id : m_IOScanBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            for(Integer id : m_ToothBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
        }
        for(Integer id : removedIds)
        {
            // The control widget is switched off when the removed shape was selected or when no
            // controlled shapes remain, so it never stays on a detached shape.
            if(removeImplant(id) || m_ControlledImplants.size() == 0)
                setControlModeOff();
        }
        for(Integer id : hashmap.keySet())
        {
            ImplantModel implantmodel = hashmap.get(id);
            // An existing branch is only rebuilt when its model changed; otherwise the loop goes
            // on to the next id without creating anything.
            if(!flag && m_ImplantBranches.containsKey(id) || flag && (m_IOScanBranches.containsKey(id) || m_ToothBranches.containsKey(id)))
            {
                ImplantShape implantshape;
                if(flag)
                {
                    RxBranchGroup rxbranchgroup = m_IOScanBranches.get(id);
                    // An id in overlay mode may sit in either map, so the tooth map is the
                    // fallback when the IO scan map has no entry.
                    if(rxbranchgroup == null)
                        rxbranchgroup = m_ToothBranches.get(id);
                    implantshape = (ImplantShape)rxbranchgroup.getShape();
                } else
                {
                    RxBranchGroup rxbranchgroup = m_ImplantBranches.get(id);
                    implantshape = (ImplantShape)rxbranchgroup.getShape();
                }

                // rebuild the shape when the model changed
                if(ControlledShape3D.getAdjustmentDone() && implantshape.changed(implantmodel, m_ImageController.getPixelSizeMM()))
                {
                    // The old branch must be removed first so its selection state can be read and
                    // the new control put in the same state.
                    boolean wasSelected = removeImplant(id);
                    ImplantShape newShape = new ImplantShape(implantmodel, d, scale, i, implantmodel.get3DShape());
                    AbutmentModel abutmentmodel = implantmodel.getAbutmentModel();
                    ImplantShape abutmentShape = null;
                    if(abutmentmodel != null)
                        abutmentShape = new ImplantShape(abutmentmodel, d, scale, i, abutmentmodel.get3DShape());
                    View view;
                    Canvas3D canvas3d;
                    // Renderer type 1 uses the universe's viewer and the main canvas; other types
                    // use the separate view and its first canvas, which must therefore exist.
                    if(m_RendererType == 1)
                    {
                        view = universe.getViewer().getView();
                        canvas3d = canvas;
                    } else
                    {
                        view = this.view;
                        canvas3d = this.view.getCanvas3D(0);
                    }
                    ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, implantmodel, newShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                    controlledimplant3d.setTransform(newShape.getImplantTfx());
                    RxBranchGroup newGroup = new RxBranchGroup(newShape);
                    newGroup.setName(id.toString());
                    newGroup.setId(id);
                    newGroup.setDataPosition(implantmodel.getDataPosition());
                    newGroup.setVisible(implantmodel.isVisible());
                    // Capability bits are passed as raw ints and must match the Java 3D constants
                    // that allow detaching and child changes after the group is live.
                    newGroup.setCapability(17);
                    newGroup.setCapability(14);
                    newGroup.addChild(controlledimplant3d);
                    if(abutmentShape != null && abutmentmodel != null)
                    {
                        ControlledImplant3D abutmentControl = new ControlledImplant3D(m_ActionController, abutmentmodel, abutmentShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                        abutmentControl.setTransform(abutmentShape.getImplantTfx());
                        controlledimplant3d.setAddition(abutmentControl);
                        newGroup.addChild(abutmentControl);
                    }
                    // Compile is called before the group is attached; Java 3D does not allow a
                    // live group to be compiled.
                    newGroup.compile();
                    if(flag)
                    {
                        // IO scan branches are only recorded in the map, never attached here,
                        // while tooth and implant branches are attached to their switches.
                        if(implantmodel.isIOScan())
                            m_IOScanBranches.put(id, newGroup);
                        else
                        {
                            newGroup.attachToParent(m_ToothSwitch);
                            m_ToothBranches.put(id, newGroup);
                        }
                    } else
                    {
                        newGroup.attachToParent(m_ImplantSwitch);
                        m_ImplantBranches.put(id, newGroup);
                    }
                    m_ControlledImplants.add(controlledimplant3d);
                    controlledimplant3d.showCoordSys(true);
                    // The rebuilt control takes over the old one's selection; the second argument
                    // is passed as false, as in every other setSelected call in this class.
                    controlledimplant3d.setSelected(wasSelected, false);
                }
                continue;
            }
            // No branch exists yet for this id, so a new one is built with the same steps as the
            // rebuild path but with no selection carried over.
            ImplantShape implantshape = new ImplantShape(implantmodel, d, scale, i, implantmodel.get3DShape());
            AbutmentModel abutmentmodel = implantmodel.getAbutmentModel();
            ImplantShape abutmentShape = null;
            if(abutmentmodel != null)
                abutmentShape = new ImplantShape(abutmentmodel, d, scale, i, abutmentmodel.get3DShape());
            View view;
            Canvas3D canvas3d;
            if(m_RendererType == 1)
            {
                view = universe.getViewer().getView();
                canvas3d = canvas;
            } else
            {
                view = this.view;
                canvas3d = this.view.getCanvas3D(0);
            }
            ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, implantmodel, implantshape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
            RxBranchGroup rxbranchgroup = new RxBranchGroup(implantshape);
            rxbranchgroup.setName(id.toString());
            rxbranchgroup.setId(id);
            rxbranchgroup.setDataPosition(implantmodel.getDataPosition());
            rxbranchgroup.setVisible(implantmodel.isVisible());
            rxbranchgroup.setCapability(17);
            rxbranchgroup.setCapability(14);
            rxbranchgroup.addChild(controlledimplant3d);
            if(abutmentShape != null && abutmentmodel != null)
            {
                ControlledImplant3D abutmentControl = new ControlledImplant3D(m_ActionController, abutmentmodel, abutmentShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                abutmentControl.setTransform(abutmentShape.getImplantTfx());
                controlledimplant3d.setAddition(abutmentControl);
                rxbranchgroup.addChild(abutmentControl);
            }
            rxbranchgroup.compile();
            if(flag)
            {
                if(implantmodel.isIOScan())
                    m_IOScanBranches.put(id, rxbranchgroup);
                else
                {
                    rxbranchgroup.attachToParent(m_ToothSwitch);
                    m_ToothBranches.put(id, rxbranchgroup);
                }
            } else
            {
                rxbranchgroup.attachToParent(m_ImplantSwitch);
                m_ImplantBranches.put(id, rxbranchgroup);
            }
            m_ControlledImplants.add(controlledimplant3d);
            // Unlike the rebuild path, the transform is applied only after the group is attached
            // and the control is listed.
            controlledimplant3d.setTransform(implantshape.getImplantTfx());
            controlledimplant3d.showCoordSys(true);
        }

    }

    /**
     * Same sync as updateImplants in overlay mode, for surface overlays only; the implant branch
     * map is not touched.
     */
    public void updateSurfaceOverlays(PlanController plancontroller, HashMap<Integer, SurfaceOverlayModel> hashmap, int i, double d)
    {
        double scale = m_SpaceVal / (double)m_RendererFactor / (double)m_TexFactor;
        boolean flag = false;
        if(m_RendererType == 1)
        {
            scale = d;
            flag = true;
        }
        // ids whose branches exist but are no longer in the model map
        Vector<Integer> removedIds = new Vector<Integer>();
        // Stale overlay ids are only looked for when the model map is smaller than the IO scan and
        // tooth maps together.
        if(hashmap.size() < m_IOScanBranches.size() + m_ToothBranches.size())
        {
            for(Integer id : m_IOScanBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            for(Integer id : m_ToothBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
        }
        for(Integer id : removedIds)
        {
            if(removeImplant(id) || m_ControlledImplants.size() == 0)
                setControlModeOff();
        }
        for(Integer id : hashmap.keySet())
        {
            SurfaceOverlayModel surfaceoverlaymodel = hashmap.get(id);
            // An id found in neither overlay map is new and gets a fresh branch; otherwise the
            // existing branch is rebuilt only when its model changed.
            if(!m_IOScanBranches.containsKey(id) && !m_ToothBranches.containsKey(id))
            {
                ImplantShape implantshape = new ImplantShape(surfaceoverlaymodel, d, scale, i, surfaceoverlaymodel.get3DShape());
                View view;
                Canvas3D canvas3d;
                if(m_RendererType == 1)
                {
                    view = universe.getViewer().getView();
                    canvas3d = canvas;
                } else
                {
                    view = this.view;
                    canvas3d = this.view.getCanvas3D(0);
                }
                ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, surfaceoverlaymodel, implantshape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, flag);
                RxBranchGroup rxbranchgroup = new RxBranchGroup(implantshape);
                rxbranchgroup.setName(id.toString());
                rxbranchgroup.setId(id);
                rxbranchgroup.setDataPosition(surfaceoverlaymodel.getDataPosition());
                rxbranchgroup.setVisible(surfaceoverlaymodel.isVisible());
                rxbranchgroup.setCapability(17);
                rxbranchgroup.setCapability(14);
                rxbranchgroup.addChild(controlledimplant3d);
                rxbranchgroup.compile();
                if(surfaceoverlaymodel.isIOScan())
                    m_IOScanBranches.put(id, rxbranchgroup);
                else
                {
                    rxbranchgroup.attachToParent(m_ToothSwitch);
                    m_ToothBranches.put(id, rxbranchgroup);
                }
                m_ControlledImplants.add(controlledimplant3d);
                controlledimplant3d.setTransform(implantshape.getImplantTfx());
                controlledimplant3d.showCoordSys(true);
            } else
            {
                RxBranchGroup rxbranchgroup = m_IOScanBranches.get(id);
                if(rxbranchgroup == null)
                    rxbranchgroup = m_ToothBranches.get(id);
                ImplantShape implantshape = (ImplantShape)rxbranchgroup.getShape();

                // rebuild the shape when the model changed
                if(ControlledShape3D.getAdjustmentDone() && implantshape.changed(surfaceoverlaymodel, m_ImageController.getPixelSizeMM()))
                {
                    boolean wasSelected = removeImplant(id);
                    ImplantShape newShape = new ImplantShape(surfaceoverlaymodel, d, scale, i, surfaceoverlaymodel.get3DShape());
                    View view;
                    Canvas3D canvas3d;
                    if(m_RendererType == 1)
                    {
                        view = universe.getViewer().getView();
                        canvas3d = canvas;
                    } else
                    {
                        view = this.view;
                        canvas3d = this.view.getCanvas3D(0);
                    }
                    ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, surfaceoverlaymodel, newShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, flag);
                    controlledimplant3d.setTransform(newShape.getImplantTfx());
                    rxbranchgroup = new RxBranchGroup(newShape);
                    rxbranchgroup.setName(id.toString());
                    rxbranchgroup.setId(id);
                    rxbranchgroup.setDataPosition(surfaceoverlaymodel.getDataPosition());
                    rxbranchgroup.setVisible(surfaceoverlaymodel.isVisible());
                    rxbranchgroup.setCapability(17);
                    rxbranchgroup.setCapability(14);
                    rxbranchgroup.addChild(controlledimplant3d);
                    rxbranchgroup.compile();
                    if(surfaceoverlaymodel.isIOScan())
                        m_IOScanBranches.put(id, rxbranchgroup);
                    else
                    {
                        rxbranchgroup.attachToParent(m_ToothSwitch);
                        m_ToothBranches.put(id, rxbranchgroup);
                    }
                    m_ControlledImplants.add(controlledimplant3d);
                    controlledimplant3d.showCoordSys(true);
                    controlledimplant3d.setSelected(wasSelected, false);
                }
            }
        }

    }

    public void setSurfaceOverlaySelected(OverlayModel overlaymodel)
    {
        // A null model turns into id -1, which deselects every controlled implant whose overlay id
        // is not -1.
        int i = -1;
        if(overlaymodel != null)
            i = overlaymodel.getId();
        boolean flag = false;
        for(int j = 0; j < m_ControlledImplants.size(); j++)
            if(m_ControlledImplants.get(j) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(j);
                if(controlledimplant3d.getOverlayID() == i)
                    controlledimplant3d.setSelected(true, flag);
                else
                    controlledimplant3d.setSelected(false, flag);
            }

        // After the selection changes, the widget that fits the current control mode is shown
        // again, or hidden when nothing visible is selected.
        if(ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING)
            showImplantSwingControl();
        else
            showImplantAxisControl();
    }

    public void setIOScansLocked(boolean flag)
    {
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayModel().isIOScan())
                    controlledimplant3d.setLocked(flag);
            }

    }

    public void setToothLocked(boolean flag)
    {
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayModel().isSegmentedTooth())
                    controlledimplant3d.setLocked(flag);
            }

    }

    /**
     * Regions whose shape changed are removed and rebuilt from scratch; a change in color alone is
     * applied in place.
     */
    public void updateRegions(HashMap<Integer, RegionModel> hashmap, double d, int i, int j, int k, RotationMatrix rotationmatrix)
    {
        Iterator<Integer> iterator = m_Regions.keySet().iterator();
        Vector<Integer> vector = new Vector<Integer>();
        while(iterator.hasNext())
        {
            Integer integer = iterator.next();
            if(!hashmap.containsKey(integer))
            {
                vector.add(integer);
            } else
            {
                RegionShape regionshape = m_Regions.get(integer);
                RegionModel regionmodel = hashmap.get(integer);
                // A changed region is removed here and then, being absent from m_Regions, is built
                // again in the loop below.
                if(regionmodel != null && regionshape.changed(regionmodel))
                    vector.add(integer);
            }
        }
        for(Integer integer : vector)
            removeRegion(integer);

        for(Integer integer : hashmap.keySet())
        {
            RegionModel regionmodel = hashmap.get(integer);
            boolean isNew = false;
            if(m_Regions.containsKey(integer))
            {
                RegionShape regionshape = m_Regions.get(integer);
                if(regionshape.colorChanged(regionmodel.getColor()))
                    regionshape.changeColor(regionmodel.getColor());
            } else
            {
                isNew = true;
            }
            // A region with no rendering blob is neither built nor recorded, so it is treated as
            // new again on every call.
            if(regionmodel != null && isNew)
            {
                short[][] regionBlob = regionmodel.getRendRegionBlob();
                if(regionBlob != null)
                {
                    BranchGroup branchgroup = new BranchGroup();
                    branchgroup.setName(integer.toString());
	                branchgroup.setCapability(17);
                    float f;
                    if(m_RendererType == 1)
                        f = 1.0F;
                    else
                        f = (float)(1D / (d * (double)i));
                    RegionShape regionshape = new RegionShape(m_RendererType, (float)d, regionmodel);
                    regionshape.createShape(regionBlob, f, rotationmatrix);
                    m_Regions.put(integer, regionshape);
                    Transform3D transform3d = new Transform3D();
                    Vec3 corner = regionmodel.getCorner();
                    if(m_RendererType == 1)
                    {
                        transform3d.set(regionmodel.getRendRotationMatrix());
                    	// Type 1 places the corner in world units by multiplying by spacing and
                    	// flips z against k, so a corner at z 10 with k 100 and spacing 0.5 gives
                    	// 45.
                    	transform3d.setTranslation(new Vector3f((float)(corner.x * d),(float)(corner.y * d),(float)((k - corner.z) * d)));
                    } else
                    {
                        transform3d.set(regionmodel.getRendRotationMatrix());
                    	// Other renderers normalize each corner coordinate by the volume size on
                    	// that axis; x and y use integer division when the corner fields are ints.
                    	transform3d.setTranslation(new Vector3f((float)(corner.x / i),(float)(corner.y / j),(float)((k - corner.z) / k)));
                    }
                    TransformGroup transformgroup = new TransformGroup(transform3d);
                    transformgroup.setCapability(12);
                    transformgroup.setCapability(13);
                    transformgroup.setCapability(14);
                    transformgroup.addChild(regionshape.getShape());

                    branchgroup.addChild(transformgroup);
                    branchgroup.compile();
                    m_RegionSwitch.addChild(branchgroup);
                }
            }
        }

    }

    private void removeRegion(Integer integer)
    {
        m_Regions.remove(integer);
        String s = integer.toString();
        // Branch groups are matched by name, the id as a string; only the first match is removed.
        int i = m_RegionSwitch.numChildren();
        for(int j = 0; j < i; j++)
        {
            BranchGroup branchgroup = (BranchGroup)m_RegionSwitch.getChild(j);
            String s1 = branchgroup.getName();
            if(s1.equals(s))
            {
                m_RegionSwitch.removeChild(branchgroup);
                break;
            }
        }

    }

    public void setControlModeOff()
    {
        if(m_ControlWidgetSwitch != null)
            m_ControlWidgetSwitch.setWhichChild(-1);
    }

    public void showImplantSwingControl()
    {
        if(m_ControlWidgetSwitch == null)
            return;
        // The swing widget is shown when a selected, live shape of any kind has a visible branch
        // in its switch; the axis widget below leaves teeth out.
        if(isAnyControlledImplantSelected() && m_ImplantSwitch.hasVisibleChildren() || isAnyControlledIOScanSelected() && m_IOScanSwitch.hasVisibleChildren() || isAnyControlledToothSelected() && m_ToothSwitch.hasVisibleChildren())
        {
            m_ControlWidgetSwitch.setWhichChild(1);
        } else
        {
            m_ControlWidgetSwitch.setWhichChild(-1);
        }
    }

    public void showImplantAxisControl()
    {
        if(m_ControlWidgetSwitch == null)
            return;
        if(isAnyControlledImplantSelected() && m_ImplantSwitch.hasVisibleChildren() || isAnyControlledIOScanSelected() && m_IOScanSwitch.hasVisibleChildren())
            m_ControlWidgetSwitch.setWhichChild(0);
        else
            m_ControlWidgetSwitch.setWhichChild(-1);
    }

    public boolean isAnyControlledImplantSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                // The cast assumes every controlled shape is a ControlledImplant3D; any other
                // subtype would throw here.
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                // Implants count as selected whether visible or not, and crowns count as implants,
                // unlike the IO scan and tooth checks.
                if(controlledimplant3d.isSelected() && controlledimplant3d.isLive() && (controlledimplant3d.getOverlayModel().isImplant() || controlledimplant3d.getOverlayModel().isCrown()))
                    return true;
            }

        return false;
    }

    public boolean isAnyControlledIOScanSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.isSelected() && controlledimplant3d.isVisible() && controlledimplant3d.isLive() && controlledimplant3d.getOverlayModel().isIOScan())
                    return true;
            }

        return false;
    }

    public boolean isAnyControlledToothSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.isSelected() && controlledimplant3d.isVisible() && controlledimplant3d.isLive() && controlledimplant3d.getOverlayModel().isSegmentedTooth())
                    return true;
            }

        return false;
    }

    public Vector<ControlledShape3D> getControlledShapes()
    {
        return m_ControlledImplants;
    }

    /** Detaches the branch of the given id and drops its controlled shape; returns whether it was selected. */
    private boolean removeImplant(Integer integer)
    {
        // The string result is thrown away; the call only throws when the id is null.
        integer.toString();
        if(m_ImplantBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_ImplantBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_ImplantBranches.remove(integer);
        } else
        if(m_IOScanBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_IOScanBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_IOScanBranches.remove(integer);
        } else
        if(m_ToothBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_ToothBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_ToothBranches.remove(integer);
        }
        boolean flag = false;
        ControlledShape3D controlledshape3d = null;
        // The loop does not stop at the first match, so when several controls share an id, only
        // the last one is removed.
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayID() == integer.intValue())
                    controlledshape3d = m_ControlledImplants.get(i);
            }

        if(controlledshape3d != null)
        {
            flag = controlledshape3d.isSelected();
            m_ControlledImplants.remove(controlledshape3d);
        }
        return flag;
    }

    public void updateContrastAndBrightness(int i, int j)
    {
    }

    public void updateSharpen(int i)
    {
    }
}
