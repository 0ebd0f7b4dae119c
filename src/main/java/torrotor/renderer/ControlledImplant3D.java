package torrotor.renderer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.implant.OverlayModel;
import torrotor.panoramic.ActionController;

public class ControlledImplant3D extends ControlledShape3D {
    private ActionController m_Controller;
    private OverlayModel m_OverlayModel;
    private ImplantShape m_ImplantShape;
    private int m_ID;
    /**
     * The scaling of the Java3D rendering; control point coordinates are
     * divided by it to get rendering coordinates.
     */
    private double m_Java3DScaling;

    /**
     * The slice count along z, used to mirror z in updateSlices, where z = (m_MaxZ - 1) - scaled
     * z.
     */
    private int m_MaxZ;

    // tfx in the world that defines the transformation of all the objects of
    // rendergroup
    private TransformGroup m_TfxGroup;

    // tfx of the rendergroup. From rendergroup to local vworld
    private Transform3D m_ObjectGroupInWorldTfx;

    // tfx of the rendering to the rendergroup
    private Transform3D m_RenderingInObjectGroupTfx;
    // tfx of the rendering to vworld
    private Transform3D m_RenderingInWorldTfx;
    // the scale matrix of the world tfx will be inverted, so that all the
    // controlpoints are defined in rendering coordinates
    private Matrix4d m_WorldInRenderingMatrix;
    // help variable for the transformation of the control points to rendering
    // coordinates
    private Matrix4d m_ControlPointInWorld;
    /**
     * Reused across calls, so updates are not safe to run concurrently.
     */
    private Matrix4d m_ControlPointInRendering;

    private boolean m_IsSurfaceRendering = true;

    /**
     * Reused buffers for the bottom (m_P1) and top (m_P2) control points, overwritten on each
     * update.
     */
    Point3d m_P1 = new Point3d();
    Point3d m_P2 = new Point3d();

    private boolean m_Locked = false;
    
    /**
     * @param contr - the action controller
     * @param model - the model the group is build from
     * @param shape - the shape the group is build from
     * @param view
     * @param canvas
     * @param objectGroup
     * @param renderGroup
     * @param javaScaling - the java3D scaling if the rendering group
     * @param maxz
     * @param tfxgroup - the rendering group
     * @param surfacerendering
     */
    public ControlledImplant3D(ActionController contr, OverlayModel model, ImplantShape shape, View view, Canvas3D canvas,
            TransformGroup objectGroup, TransformGroup renderGroup, double javaScaling, int maxz, TransformGroup tfxgroup,
            boolean surfacerendering) {
        // The superclass flag is true only for models that are neither implant, abutment nor
        // crown.
        super(view, canvas, objectGroup, renderGroup, shape.getImplantShape3D(),
                shape.getGeometryTfx(), model.getAxisScales(), !model.isImplant() && !model.isAbutment() && !model.isCrown(),
                model.getRealLength_mm());
        m_Controller = contr;
        m_OverlayModel = model;
        m_ImplantShape = shape;
        m_ID = model.getId();
        m_Java3DScaling = javaScaling;
        m_MaxZ = maxz;
        m_TfxGroup = tfxgroup;
        m_IsSurfaceRendering = surfacerendering;

        // The line shape and extension shape are added only for models that support an extension.
        // Their initial visibility is then taken from the model.
        if (m_OverlayModel.canHaveExtension()) {
            m_Switch.addChild(shape.getLineShape3D());
            m_ExtensionSwitch.addChild(shape.getExtensionShape3D());
            boolean extensionActive = m_OverlayModel.extensionVisible();
            setExtensionVisible(extensionActive);
        }

        if (m_OverlayModel.canHaveSafetyArea()) {
            m_SafetyAreaSwitch.addChild(shape.getSafetyAreaShape3D());
            boolean safetyAreaActive = m_OverlayModel.safetyAreaVisible();
            setSafetyAreaVisible(safetyAreaActive);
        }

        // matrix of the controlpoint in world coordinates
        m_ControlPointInWorld = new Matrix4d();
        // matrix of the controlpoint in rendering coordinates
        m_ControlPointInRendering = new Matrix4d();

        // The transforms that convert to rendering coordinates are only created when surface
        // rendering is off. Code paths that use them are guarded by the same flag.
        if (!m_IsSurfaceRendering) {
            // tfx of the rendergroup. From rendergroup to local vworld
            m_ObjectGroupInWorldTfx = new Transform3D();
            // tfx of the rendering to the rendergroup
            m_RenderingInObjectGroupTfx = new Transform3D();
            // tfx of the rendering to vworld
            m_RenderingInWorldTfx = new Transform3D();
        }

        // the scale matrix of the world tfx will be inverted, so that all the
        // controlpoints are defined in rendering coordinates
        m_WorldInRenderingMatrix = new Matrix4d();

        // A model that is locked at construction cannot be selected until setLocked(false) is
        // called.
        if (m_OverlayModel.isLocked()) {
            // don't move this one
            m_Locked = true;
        }

    }

    /**
     * @return the ID of this Overlay
     */
    public int getOverlayID() {
        return m_ID;
    }

    public OverlayModel getOverlayModel() {
        return m_OverlayModel;
    }

    /**
     * @return true if the object is selectable (pickable)
     */
    public boolean isSelectable() {
        // Locked or hidden overlays are not selectable.
        return !m_Locked && isVisible();
    }

    /**
     * @return true if the object is visible
     */
    public boolean isVisible() {
        return m_OverlayModel.isVisible();
    }

    /**
     * @param sel
     */
    @Override
    public void setSelected(boolean sel) {
        // Deselecting is always allowed. Selecting requires the overlay to be unlocked and
        // visible.
        if (!m_Locked && isVisible() || !sel) {
            setSelected(sel, true);
        }
    }

    /**
     * @param active
     */
    public void setExtensionVisible(boolean active) {
        // If the switch is null, the call does nothing and no refresh is triggered.
        if (m_ExtensionSwitch == null)
            return;
        if (active)
            m_ExtensionSwitch.setWhichChild(Switch.CHILD_ALL);
        else
            m_ExtensionSwitch.setWhichChild(Switch.CHILD_NONE);

        refresh();
    }

    /**
     * @param active
     */
    public void setSafetyAreaVisible(boolean active) {
        if (m_SafetyAreaSwitch == null)
            return;
        if (active)
            m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_ALL);
        else
            m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_NONE);

        refresh();
    }

    /**
     * @param locked
     */
    public void setLocked(boolean locked) {
        // Locking does not clear an existing selection. It only blocks future selection.
        m_Locked = locked;
    }

    public void setSelected(boolean sel, boolean activate) {
        // The same guard is repeated because this overload is also called directly, including on
        // the addition.
        if (!m_Locked && isVisible() || !sel) {
            m_Selected = sel;

            if (m_Selected) {
                // While selected, the shape is made unpickable and its bounding box is shown.
                // Deselecting reverses both.
                m_Shape.setPickable(false);
                m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
            } else {
                m_Shape.setPickable(true);
                m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
            }

            refresh();

            if (m_Addition != null) {
                ((ControlledImplant3D) m_Addition).setSelected(sel, false);
            }

            if (activate && sel) {
                // Implants and crowns go through activateImplant. Every other overlay kind is
                // activated as a surface overlay.
                if (m_OverlayModel.isImplant() || m_OverlayModel.isCrown()) {
                    m_Controller.activateImplant(m_ID);
                } else {
                    m_Controller.activateSurfaceOverlay(m_ID);
                }
            }
        }
    }

    @Override
    protected void updateControlLineShape() {
        super.updateControlLineShape();

        if (!m_IsSurfaceRendering) {
            // The world-in-rendering inverse depends on the current scene graph, so it is rebuilt
            // from the local-to-vworld and group transforms on every update. These transforms
            // exist only when surface rendering is off.
            m_TfxGroup.getLocalToVworld(m_ObjectGroupInWorldTfx);
            m_TfxGroup.getTransform(m_RenderingInObjectGroupTfx);
            // Rendering-to-world = objectGroup-to-world × rendering-to-objectGroup. Inverting this
            // maps world control points back into rendering coordinates.
            m_RenderingInWorldTfx.mul(m_ObjectGroupInWorldTfx, m_RenderingInObjectGroupTfx);
            m_RenderingInWorldTfx.get(m_WorldInRenderingMatrix);
            m_WorldInRenderingMatrix.invert();
        }

        m_ControlBottomTfx.get(m_ControlPointInWorld);
        if (m_IsSurfaceRendering) {
            // vom implant in das pcd..
            m_ControlPointInRendering.set(m_ControlPointInWorld);
            // Surface rendering skips the inverse world transform, so the control point's world
            // translation is used directly with its axes rotated: rendering y comes from m03, z
            // from m13 and x from m23.
            m_P1.y = m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.z = m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.x = m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld);
            // The other branch maps the point through the inverted world matrix first, so its
            // translation column gives rendering x, y and z in plain order. Both branches divide
            // by m_Java3DScaling, so a scaling of 0.5 turns a translation of 10 into 20.
            m_P1.x = m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.y = m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.z = m_ControlPointInRendering.m23 / m_Java3DScaling;
        }

        m_ControlTopTfx.get(m_ControlPointInWorld);
        if (m_IsSurfaceRendering) {
            // vom implant in das pcd..
            m_ControlPointInRendering.set(m_ControlPointInWorld);
            m_P2.y = m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.z = m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.x = m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld);
            m_P2.x = m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.y = m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.z = m_ControlPointInRendering.m23 / m_Java3DScaling;
        }

        // The top point goes first and the bottom point second; the shape's control points are
        // always passed in that order.
        m_ImplantShape.updateControlPoints(m_P2, m_P1);
    }

    public void updateSlices() {
        // Slice updates are skipped while m_RefreshOn is set or no overlay is activated. The
        // addition is updated first, so its slices follow whenever this implant's do.
        if (!m_RefreshOn && m_Controller.isOverlayActivated()) {
            if (m_Addition != null) {
                ((ControlledImplant3D) m_Addition).updateSlices();
            }
            // Only the superclass update runs here, not this class's override, so the rendering
            // shape's control points are left unchanged during a slice update.
            super.updateControlLineShape();

            // nur wenn wir kein surface rendering haben, muss die inv(world)*Transformation der Group
            // aktualisiert werden
            if (!m_IsSurfaceRendering) {
                m_TfxGroup.getLocalToVworld(m_ObjectGroupInWorldTfx);
                m_TfxGroup.getTransform(m_RenderingInObjectGroupTfx);
                m_RenderingInWorldTfx.mul(m_ObjectGroupInWorldTfx, m_RenderingInObjectGroupTfx);
                m_RenderingInWorldTfx.get(m_WorldInRenderingMatrix);
                m_WorldInRenderingMatrix.invert();
            }

            m_ControlBottomTfx.get(m_ControlPointInWorld);
            // z wird hier, anders als in updateControlLineShape, an m_MaxZ gespiegelt
            if (m_IsSurfaceRendering) {
                m_ControlPointInRendering.set(m_ControlPointInWorld);
                m_P1.y = m_ControlPointInRendering.m03 / m_Java3DScaling;
                // Unlike updateControlLineShape, z is mirrored about m_MaxZ - 1 here. With m_MaxZ
                // = 200 and a scaled z of 50, the slice z becomes 149.
                m_P1.z = (m_MaxZ - 1) - m_ControlPointInRendering.m13 / m_Java3DScaling;
                m_P1.x = m_ControlPointInRendering.m23 / m_Java3DScaling;
            } else {
                m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld);
                m_P1.x = m_ControlPointInRendering.m03 / m_Java3DScaling;
                m_P1.y = m_ControlPointInRendering.m13 / m_Java3DScaling;
                m_P1.z = (m_MaxZ - 1) - m_ControlPointInRendering.m23 / m_Java3DScaling;
            }

            m_ControlTopTfx.get(m_ControlPointInWorld);
            // z wird hier, anders als in updateControlLineShape, an m_MaxZ gespiegelt
            if (m_IsSurfaceRendering) {
                m_ControlPointInRendering.set(m_ControlPointInWorld);
                m_P2.y = m_ControlPointInRendering.m03 / m_Java3DScaling;
                m_P2.z = (m_MaxZ - 1) - m_ControlPointInRendering.m13 / m_Java3DScaling;
                m_P2.x = m_ControlPointInRendering.m23 / m_Java3DScaling;
            } else {
                m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld);
                m_P2.x = m_ControlPointInRendering.m03 / m_Java3DScaling;
                m_P2.y = m_ControlPointInRendering.m13 / m_Java3DScaling;
                m_P2.z = (m_MaxZ - 1) - m_ControlPointInRendering.m23 / m_Java3DScaling;
            }

            Matrix4d top2bottomTfx = new Matrix4d();

            // In surface rendering, the rows of the geometry matrix are moved down by one (row 2
            // to 0, row 0 to 1, row 1 to 2). This applies to both rotation and translation, using
            // the same axis rotation as the control points above, so the orientation agrees with
            // m_P1 and m_P2.
            if (m_IsSurfaceRendering) {
                top2bottomTfx.setIdentity();
                top2bottomTfx.m00 = m_GeometryInWorld.m20;
                top2bottomTfx.m10 = m_GeometryInWorld.m00;
                top2bottomTfx.m20 = m_GeometryInWorld.m10;

                top2bottomTfx.m01 = m_GeometryInWorld.m21;
                top2bottomTfx.m11 = m_GeometryInWorld.m01;
                top2bottomTfx.m21 = m_GeometryInWorld.m11;

                top2bottomTfx.m02 = m_GeometryInWorld.m22;
                top2bottomTfx.m12 = m_GeometryInWorld.m02;
                top2bottomTfx.m22 = m_GeometryInWorld.m12;

                top2bottomTfx.m03 = m_GeometryInWorld.m23;
                top2bottomTfx.m13 = m_GeometryInWorld.m03;
                top2bottomTfx.m23 = m_GeometryInWorld.m13;
            } else
                m_ControlTopTfx.get(top2bottomTfx);

            // Top point, bottom point and orientation are handed to the controller in this order,
            // the same order used for updateControlPoints.
            m_Controller.setOverlayOrientation(m_P2, m_P1, top2bottomTfx);

            Matrix4d gTfx = new Matrix4d();
            Matrix3d bRot = new Matrix3d();
            m_ImplantShape.getImplantTfx().get(gTfx);
            m_ControlBottomTfx.get(bRot);
        }
    }
}
