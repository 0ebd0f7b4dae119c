package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    private PMCanvas3D m_Canvas;        
    private BranchGroup m_Scene;
    private boolean m_calibrating=false;

    /**	Specifies type of image FITting.*/
    public enum FITGroup {
        /** Image is not FITted.*/
        NONE,
        /** Image is FITted to image model A.*/
        A,
        /** Image is FITted to image model B.*/
        B};
               
    // BEGIN OBJECT BROWSER COMPONENTS

    protected JToggleButton m_MoveButton;
    /** The object browser tree element.*/        
    private javax.swing.JTree m_OBTree;

    /** The root node of the object browser tree.*/
    public RootNode m_ROOT = new RootNode();

    /**
     * Keeps one image row (panel, label, check box) in sync with selection and visibility changes
     * of its shape.
     */
    private class CSListener implements CSSelectionListener, CSVisibilityListener {

        JPanel m_Panel;
        JLabel m_Label;
        JCheckBox m_ChkBox;
        Border	m_NotSelectedBorder;
        Border	m_SelectedBorder;

        public CSListener(JPanel panel, JLabel label, JCheckBox chkbox) {
            this.m_Panel = panel;
            this.m_Label = label;
            this.m_ChkBox = chkbox;
            this.m_NotSelectedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            this.m_SelectedBorder = BorderFactory.createLineBorder(Color.GRAY);
            this.m_Panel.setBorder(this.m_NotSelectedBorder);
        }

        /**
         * Interface for CSSelectionListener
         */
        public void selectionChanged(boolean selected) {
                        
            if (selected)
                this.m_Panel.setBorder(this.m_SelectedBorder);
            else
                this.m_Panel.setBorder(this.m_NotSelectedBorder);

            // If only one selected shape set it to be displayed in SliderUI
            ControllableShape3D selectedShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

            if (selectedShape != null && selectedShape.getUserData() !=null) {

                if (selectedShape.getUserData() instanceof SurfaceModel) {

                    SurfaceModel img3d = (SurfaceModel) selectedShape.getUserData();
                    setSliders(img3d.getSurfaceParams().getImageID());

                    // The coordinate system is only toggled while the move button is active; it is
                    // shown only when this shape became selected and its check box is ticked.
                    if (m_MoveButton.isSelected()) {
                        if (selected && this.m_ChkBox.isSelected())
                            ControllableShape3D.setShowCoordSys(true);
                        else
                            ControllableShape3D.setShowCoordSys(false);
                    }
                }
            }
            
            // Skips the tree refresh while calibrating, so selection changes during calibration do
            // not rebuild the object browser UI.
            if (m_calibrating==false)
            	m_OBTree.updateUI();

        }

        /**
         * Interface for CSVisibilityListener
         */
        public void visibilityChanged(boolean show) {

            // Mirrors visibility set elsewhere into the check box, so row and shape never
            // disagree.
            this.m_ChkBox.setSelected(show);
            if (m_calibrating==false)
            	m_OBTree.updateUI();
        }
        
        public void overlaySelectionChanged(boolean fitted) {
            if (m_calibrating==false)
            	m_OBTree.updateUI();
        }
        
    }

    /**
     * Renders each image row with the panel attached to its shape, so the renderer and editor
     * return the same component and its check box stays live.
     */
    class CheckRenderer implements javax.swing.tree.TreeCellRenderer {

        public CheckRenderer() {
        }

        public java.awt.Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            if (value instanceof ControllableShape3D) {

                // Assumes every shape in the tree has a JPanel attached; any other attached object
                // throws ClassCastException.
                return (JPanel) ((ControllableShape3D) value).getAttachedObject();
            } else {
                // Non-shape nodes such as the root share the single m_ChkBoxPanel.
                return m_ChkBoxPanel;
            }
        }
    }

    class CheckEditor implements javax.swing.tree.TreeCellEditor {

        public CheckEditor() {
        }

        public java.awt.Component getTreeCellEditorComponent(javax.swing.JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

            if (value instanceof ControllableShape3D) {

                return (JPanel) ((ControllableShape3D) value).getAttachedObject();
            } else {
                return m_ChkBoxPanel;
            }
        }

        public Object getCellEditorValue() {
            // The editor holds no value of its own; the change is applied directly by the check
            // box action.
            return this;
        }

        public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
        }

        public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
        }

        public void cancelCellEditing() {
        }

        /**
         * Editing always stops at once because there is no pending value to commit.
         */
        public boolean stopCellEditing() {
            return true;
        }

        /**
         * A null event (programmatic start) or a single click starts editing, so the check box in
         * the row panel responds on the first click; double clicks are refused.
         */
        public boolean isCellEditable(EventObject event) {
            if (event == null) {
                return true;
            }
            if (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() == 1) {
                return true;
            }

            return false;
        }

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }
    }

    /**
     * A class to represent the root of the object browser tree
     */
    private class RootNode implements TreeNode {

        LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

        public Enumeration children() {
            // The child list is rebuilt from the scene on every call, so the tree always mirrors
            // the current scene graph; m_CSList is cleared first because
            // recurseAllControlledShapes fills the passed list.
            this.m_CSList.clear();
            return (Enumeration) Collections.enumeration(ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList));
        }

        public boolean getAllowsChildren() {
            return true;
        }

        /**
         * childIndex is not range checked; an index beyond the current shape count throws from
         * LinkedList.get, and an empty scene gives null.
         */
        public TreeNode getChildAt(int childIndex) {

            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null && resultList.size() > 0) {
                return (TreeNode) resultList.get(childIndex);
            } else {
                return null;
            }

        }

        public int getChildCount() {
            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null) {
                return resultList.size();
            } else {
                return 0;
            }
        }

        /**
         * A node not found in the scene returns the shape count, one past the last valid index,
         * rather than -1.
         */
        public int getIndex(TreeNode node) {

            int count = 0;
            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null) {
                Iterator<ControllableShape3D> iter = resultList.iterator();
                while (iter.hasNext()) {
                    ControllableShape3D cs3D = (ControllableShape3D) iter.next();
                    if (cs3D.equals(node)) {
                        return count;
                    }
                    count++;
                }
            }
            return count;
        }

        public TreeNode getParent() {
            return null;
        }

        public boolean isLeaf() {
            return false;
        }

        /**
         * The leading space offsets the root label in the tree.
         */
        public String toString() {
            return " " + ResImg3D.L_IMAGES.toUpperCase();
        }
    }

    public class ObjectBrowserModel extends DefaultTreeModel {

        LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

        public ObjectBrowserModel() {
            super(m_ROOT);
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#addTreeModelListener()
         */
        @Override
        public void addTreeModelListener(javax.swing.event.TreeModelListener l) {
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getChild()
         */
        @Override
        public Object getChild(Object parent, int index) {

            if (parent.equals(m_ROOT)) {
                this.m_CSList.clear();
                LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
                if (resultList != null && resultList.size() > 0) {
                    return resultList.get(index);
                } else {
                    return null;
                }
            } else {
                return null;
            }

        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getChildCount()
         */
        @Override
        public int getChildCount(Object parent) {
            // Only the root has children; every other node reports none.
            if (parent.equals(m_ROOT)) {
                this.m_CSList.clear();
                LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

                // Here the result list is used without a null check, unlike the other lookups.
                return resultList.size();
            } else {
                return 0;
            }
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getIndexOfChild()
         */
        @Override
        public int getIndexOfChild(Object parent, Object child) {
            // Unlike RootNode.getIndex, a child not found here yields 0, the index of the first
            // shape.
            this.m_CSList.clear();

            int count = 0;
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
            if (resultList != null && resultList.size() > 0) {
                for (Iterator<ControllableShape3D> iter = resultList.iterator(); iter.hasNext();) {
                    ControllableShape3D shape = iter.next();
                    if (shape.equals(child)) {
                        return count;
                    }
                    count++;
                }
            }
            return 0;
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getRoot()
         */
        @Override
        public Object getRoot() {
            return m_ROOT;
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#isLeaf()
         */
        @Override
        public boolean isLeaf(Object node) {
            // Images are leaves of root
            if (node instanceof ControllableShape3D) {
                // Images are always leaves directly under the root.
                return true;
            } else {
                return false;
            }
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#removeTreeModelListener()
         */
        @Override
        public void removeTreeModelListener(javax.swing.event.TreeModelListener l) {
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#valueForPathChanged()
         */
        @Override
        public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue) {
        }
    }

    private class ChkBoxAction extends javax.swing.AbstractAction {

        ControllableShape3D m_CS = null;

        public ChkBoxAction() {
        }

        public ChkBoxAction(ControllableShape3D cs) {
            super();
            this.m_CS = cs;
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {

            // The action must be attached only to a JCheckBox; any other event source throws
            // ClassCastException.
            JCheckBox box = (JCheckBox) e.getSource();

            // An action built with the no-arg constructor has no shape and only refreshes the
            // tree.
            if (this.m_CS != null) {
                this.m_CS.setVisible(box.isSelected());
                m_Canvas.updateView();

                // Hiding a shape also deselects it, so an invisible image never stays selected.
                if (box.isSelected() == false) {
                    this.m_CS.setSelected(false);
                }

                //Image is Visible or InVisible - according the check box values.
                if (this.m_CS.getUserData() != null && this.m_CS.getUserData() instanceof SurfaceModel) {

                    SurfaceModel img3d = (SurfaceModel) this.m_CS.getUserData();
                    if (img3d.getSurfaceParams() != null) {

                        // The flag is inverted: 0 is stored when the box is checked (shown) and 1
                        // when it is cleared (hidden), and getSurfaceParams().setVisible expects
                        // this convention.
                        int visible = 1;
                        if (box.isSelected()) {
                            visible = 0;
                        }

                        img3d.getSurfaceParams().setVisible(visible);                        
                    }
                }
            }
            m_OBTree.revalidate();
            m_OBTree.repaint();
        }
        
        
    }

    private class OBTreePanelMouseListener extends MouseAdapter {

        LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
        ControllableShape3D m_CS = null;

        public OBTreePanelMouseListener(ControllableShape3D cs) {
            this.m_CS = cs;
        }

        /**
         * Selection is exclusive: every shape in the scene is deselected before the clicked row's
         * shape is selected.
         */
        public void mousePressed(MouseEvent e) {

            this.controlledShapes.clear();
            ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

            // Deselect all shapes
            Iterator<ControllableShape3D> iter = controlledShapes.iterator();
            while (iter.hasNext()) {
                ControllableShape3D cs = iter.next();
                cs.setSelected(false);
            }

            // and select current shape
            this.m_CS.setSelected(true);
        }

        public void finalize() {
        }
    }
    JPanel m_ChkBoxPanel;
    // END OBJECT BROWSER COMPONENTS

}
