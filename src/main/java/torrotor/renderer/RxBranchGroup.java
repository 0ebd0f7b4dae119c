package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;

/**
 * Subclass of BranchGroup, allows attaching to different Parent Switches and
 * detaching etc. Extension to the java3D class BranchGroup: Possible to switch
 * ParentNode during rendering.
 */
public class RxBranchGroup extends BranchGroup {

    private Shape3D m_Shape;
    private Switch m_CurrentParent;
    private boolean m_Visible = true;
    public static int UPPER = 1;
    public static int LOWER = 2;
    private int m_DataPosition = UPPER;
    private int m_Id;
    private boolean m_Testing = false;

    /**
     * Initializes the BranchGroup
     *
     * @param shape Shape3D to be shown as voxel
     */
    public RxBranchGroup(Shape3D shape) {
        super();
        m_Shape = shape;
    }

    public RxBranchGroup() {
        super();
    }

    public Shape3D getShape() {
        return m_Shape;
    }

    public void setId(int id) {
        m_Id = id;
    }

    public int getId() {

        return m_Id;
    }

    /**
     * Attach BranchGroup to Parent, only if new parent and old parent are
     * different
     *
     * @param newParent
     * @return true if the BranchGroup was attached to the new parent
     */
    public boolean attachToParent(Switch newParent) {

        // A null parent, or a parent with no name, is refused with a message and returns false,
        // because parents are compared by name below.
        if (newParent == null) {
            System.err.println("DynamicBranchGroup: Parent is NULL! Attach failed!");
            return false;
        }
        if (newParent.getName() == null) {
            System.err.println("DynamicBranchGroup: Parent has no name! Attach failed!");
            return false;
        }

        // On the first attach nothing needs removing, so the node is only added and remembered.
        if (m_CurrentParent == null) {
            m_CurrentParent = newParent;
            if (m_Testing) {
                System.err.println("new parent " + newParent.getName() + " object " + m_Id);
            }
            m_CurrentParent.addChild(this);
            return true;
        }
        String nameOfNew = newParent.getName();
        String nameOfOld = m_CurrentParent.getName();
        if (m_Testing) {
            System.err.println("nameOfNew " + nameOfNew + " nameOfOld " + nameOfOld + " object " + m_Id);
        }
        // Parents count as equal by name, not identity. A different Switch with the same name as
        // the current one leaves the node where it is and returns false.
        if (!nameOfNew.equals(nameOfOld)) {
            // The node is removed from the old parent before being added to the new one, so it
            // never has two parents at once.
            m_CurrentParent.removeChild(this);
            m_CurrentParent = newParent;
            m_CurrentParent.addChild(this);
            return true;
        }
        return false;
    }

    /*
     * Get current parent
     */
    @Override
    public Switch getParent() {
        // Returns the parent tracked by attachToParent and detachParent, not the value Java3D's
        // own getParent reports.
        return m_CurrentParent;
    }

    /**
     * Detach node from parent
     *
     * @return true if detach succeeds, false if it fails
     */
    public boolean detachParent() {

        if (m_CurrentParent != null) {
            m_CurrentParent.removeChild(this);
            m_CurrentParent = null;
            return true;
        }

        return false;
    }

    /**
     * Set data position of object, UPPER=1 or LOWER=2.
     * Only works with correct values.
     */
    public void setDataPosition(int position) {

        // Values other than 1 or 2 are ignored silently, and the previous position is kept.
        if (position == 1
                || position == 2) {
            m_DataPosition = position;
        }
    }

    /**
     * Return true if data position is set (to UPPER or LOWER)
     */
    public boolean dataPositionSet() {
        // Starts as UPPER and can only be set to 1 or 2, so this always returns true.
        if (m_DataPosition == 1 || m_DataPosition == 2) {
            return true;
        }
        return false;
    }

    /**
     * Get data position of object
     */
    public int getDataPosition() {
        return m_DataPosition;
    }

    /* *
     * Make object visible or invisible
     */
    public void setVisible(boolean visible) {
        // Only stores the flag. It does not change the scene graph or any Switch mask.
        m_Visible = visible;
    }

    public boolean isVisible() {
        return m_Visible;
    }
}
