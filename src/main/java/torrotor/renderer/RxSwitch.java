package torrotor.renderer;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;

/**
 * Switch which knows if children are visible or not
 */
public class RxSwitch extends Switch {

    private boolean debug = false;

    public RxSwitch() {

        super();
    }

    public RxSwitch(int which_Child) {
        super(which_Child);
    }

    public RxSwitch(int which_Child, BitSet child_Mask) {
        super(which_Child,child_Mask);
    }

    @Override
    public void addChild(Node child) {

        // The child is always added. An empty BranchGroup only causes a printed stack trace to
        // standard output and is never rejected.
        super.addChild(child);

        if (child instanceof BranchGroup) {
            if (((BranchGroup) child).numChildren() == 0)
            {
                try {
                    throw new Exception("RxSwitch:addChild Adding empty BranchGroup!");
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }            
        }
    }

    /**
     * @return true if the RxSwitch has some non empty children that will end up
     * in being visible, false if not
     */
    public boolean hasVisibleChildren() {

        // default true
        boolean has_Visible_Children = true;
        // nothing has been attached
        if (numChildren() == 0) {
            has_Visible_Children = false;
        }

        // get the current value of the Switch and set has_Visible_Children
        int switch_Which = getWhichChild();

        // With CHILD_MASK set, an empty mask means no child is selected. CHILD_NONE selects
        // nothing at all. CHILD_ALL and single indices fall through to the content check.
        if (switch_Which == Switch.CHILD_MASK) {

            if (getChildMask().isEmpty()) {
                has_Visible_Children = false;
            }
        } else if (switch_Which == Switch.CHILD_NONE) {
            has_Visible_Children = false;
        }

        // Check whether the childs are empty (size == 0).
        // Default we assume that all childs are empty, we do this
        // only if has_Visible_Children is still true, otherwise we skip this
        // time consuming check
        if (has_Visible_Children) {
            // This scan covers every child, not only those selected by the switch value or mask.
            int no_Of_Childs = numChildren();
            boolean all_Childs_empty = true;
            // all_Childs_empty stays true only when no BranchGroup child has any children of its
            // own. Finding one non-empty BranchGroup clears it and ends the loop. Children that
            // are not BranchGroups are never counted as content.
            for (int i = 0; i < no_Of_Childs; i++) {

                Node tmp_Node = getChild(i);

                if (tmp_Node instanceof BranchGroup) {
                    if (((BranchGroup) tmp_Node).numChildren() > 0) {
                        all_Childs_empty = false;
                        break;
                    }
                }
            }
            if (all_Childs_empty) {
                has_Visible_Children = false;
            }
        }

        if (debug) {
            System.err.println("RxSwitch " + this.getName() + " getWhichChild() which " + switch_Which + " has child mask? " + (switch_Which == Switch.CHILD_MASK) + " getChildMask() " + this.getChildMask() + " empty? " + this.getChildMask().isEmpty());
            System.err.println("Switch.CHILD_MASK -3 Switch.CHILD_NONE -1 Switch.CHILD_ALL -2");
            System.out.println();
        }
        return has_Visible_Children;
    }
}
