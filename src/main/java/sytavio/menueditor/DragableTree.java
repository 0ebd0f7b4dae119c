/*
 * A Swing panel that draws a DragableNode hierarchy as an indented tree and lets the user select,
 * expand, delete, create, and drag-move, copy or link nodes, with each change sent to the
 * UndoManager as an Undoable. Row positions are not stored: painting, hit tests and key moves all
 * walk the visible nodes with visitExpanded, which gives each node its row, column and Path (a
 * parent-linked chain back to the root), and every rectangle is derived from those numbers.
 * Expansion is kept per node in m_ExpandedNodes and the selection is kept as a Path. Selection
 * changes go out to SelectionListeners, which also enable the popup's Delete and NodeCreator
 * items. Mouse drags record a source path, a target path and a before, on or after zone, and the
 * mouse release passes them to tryDragItem, which checks and performs the drop.
 */
package sytavio.menueditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * A Graphical Tree Editor with Drag and Drop
 */
public class DragableTree extends JPanel implements KeyListener{

    /**
     * Images are loaded once for the class. The bar icon's size also fixes the column width and
     * row height used by every rectangle calculation below.
     */
    private static Image m_BarIcon = ResDR.loadIcon("i_dt_bar.gif").getImage();
    private static Image m_AngleIcon = ResDR.loadIcon("i_dt_angle.gif").getImage();
    private static Image m_TeeIcon = ResDR.loadIcon("i_dt_tee.gif").getImage();

    /**
     * Plus and minus go in the expand box of nodes that can have children. The expanded, collapsed
     * and leaf images are used only when a node supplies no icon of its own.
     */
    private static Image m_PlusIcon = ResDR.loadIcon("i_dt_plus.png").getImage();
    private static Image m_MinusIcon = ResDR.loadIcon("i_dt_minus.png").getImage();
    private static Image m_ExpandedIcon = ResDR.loadIcon("i_dt_expanded.gif").getImage();
    private static Image m_CollapsedIcon = ResDR.loadIcon("i_dt_collapsed.gif").getImage();
    private static Image m_LeafIcon = ResDR.loadIcon("i_dt_leaf.gif").getImage();
    private static Image m_CopyCursorIcon = ResDR.loadIcon("c_dt_copy.gif").getImage();
    private static Image m_LinkCursorIcon = ResDR.loadIcon("c_dt_link.gif").getImage();

    /**
     * Drag cursors shown while Ctrl (copy) or Ctrl+Shift (link) is held. The hotspot is the
     * top-left pixel of the image.
     */
    private static Cursor m_CopyCursor = Toolkit.getDefaultToolkit().createCustomCursor(m_CopyCursorIcon, new Point(0, 0), "");
    private static Cursor m_LinkCursor = Toolkit.getDefaultToolkit().createCustomCursor(m_LinkCursorIcon, new Point(0, 0), "");

    /**
     * Width of one indentation column: a node at column c has its expand box at c times this width
     * and its icon one column further right.
     */
    private static int m_IconWidth = m_BarIcon.getWidth(null);

    /**
     * Also the row height, through getRowHeight, so row r starts at r times this value.
     */
    private static int m_IconHeight = m_BarIcon.getHeight(null);

    private static Color m_SelectionColor = LAFConstants.TAB_BLUE;

    private static Color m_TextColor = Color.BLACK;

    private static Color m_DisabledTextColor = Color.GRAY;

    /**
     * Stays null until the first paint copies it from the Graphics. getNodeTextRect needs it, so
     * hit tests and bounds lookups rely on the panel having been painted once.
     */
    private FontMetrics m_FontMetrics;

    private UndoManager m_UndoMgr;

    private boolean m_DoAntiAlias = true;

    private boolean m_ShowRoot = false;

    /**
     * Size of the visible tree as measured by the last paint, used as the preferred size.
     */
    private Dimension m_TreeSize = new Dimension();

    /**
     * True from the first mouseDragged event until mouseReleased. Paint draws the drop marker only
     * while it is set.
     */
    private boolean m_BeingDragged = false;

    /**
     * Set on each drag event from the modifier keys and read by tryDragItem on release.
     * m_CreateLink and m_CreateCopy are never both true, because copy requires Shift to be up and
     * link requires it to be down.
     */
    private boolean m_CreateLink;

    private boolean m_CreateCopy;

    /**
     * Text rectangle of the node under the pointer during a drag, used to place the drop marker.
     */
    private Rectangle m_NodeRect;

    /**
     * Exactly one of the three insert flags is set when the pointer is inside m_NodeRect; none is
     * set otherwise.
     */
    private boolean m_InsertOnNode;

    private boolean m_InsertBeforeNode;

    private boolean m_InsertAfterNode;

    /**
     * Path of the node under the pointer at the first drag event of a gesture, not at the mouse
     * press.
     */
    private Path m_FromPath;

    /**
     * Path under the pointer at the latest drag event, or null over empty space.
     */
    private Path m_ToPath;

    private DragableNode m_Root;

    /**
     * Holds SelectionListener objects, notified in the order they were added.
     */
    private LinkedList m_SelectionListeners = new LinkedList();

    /**
     * The selection is a Path, so a node reachable through two parents is selected at one place
     * only. Null means nothing is selected.
     */
    private Path m_Selection;

    public Path getSelection(){
        return m_Selection;
    }

    /**
     * Expansion is tracked per node, not per path, so a node shown in several places expands or
     * collapses everywhere at once.
     */
    private HashSet m_ExpandedNodes = new HashSet();

    public void addSelectionListener(SelectionListener l){
        m_SelectionListeners.add(l);
    }

    /**
     * Runs on every selectNode and setSelection call, even when the path did not change.
     */
    private void fireSelectionChanged(){
        Iterator i = m_SelectionListeners.iterator();
        while (i.hasNext()){
            SelectionListener l = (SelectionListener)i.next();
            l.selectionChanged(this);
        }
    }


    /**
     * Same effect as setSelection; used by the mouse and key handling.
     */
    private void selectNode(Path selection){
        m_Selection = selection;
        fireSelectionChanged();
    }

    private boolean isExpanded(DragableNode n){
        return m_ExpandedNodes.contains(n);
    }

    private void expandNode(DragableNode n){
        if (m_ExpandedNodes.contains(n)){
            return;
        }
        m_ExpandedNodes.add(n);
    }

    private void collapsNode(DragableNode n){
        if (m_ExpandedNodes.contains(n)){
            m_ExpandedNodes.remove(n);
        }
    }

    /**
     * Only the toggle repaints. expandNode and collapsNode leave repainting to their callers.
     */
    private void toggleNode(DragableNode n){
        if (m_ExpandedNodes.contains(n)){
            m_ExpandedNodes.remove(n);
        } else{
            m_ExpandedNodes.add(n);
        }
        repaint();
    }

    /**
     * Hit test for a whole row. The left edge is the icon's left and there is no right bound, so
     * any x right of the icon on that row picks the node; y must fall inside the row.
     */
    private boolean pickLine(DragableNode n, int row, int col, int x, int y){
        Rectangle textRect = getNodeTextRect(n, row, col);
        Rectangle iconRect = getNodeIconRect(row, col);
        Rectangle r = textRect.union(iconRect);
        return x >= r.x && y >= r.y && y < r.y + r.height;
    }

    /**
     * Walks every visible row with the click point. A click in a node's expand box toggles it, and
     * a click on a selectable row selects that path, or clears the selection if that path was
     * already selected.
     */
    private void maybeExpandOrSelect(MouseEvent e){
        final int x = e.getX();
        final int y = e.getY();
        visitExpanded(new Visitor(){

            public void visitNode(DragableNode n, int row, int col, Path path){
                if (getExpandRect(row, col).contains(x, y)){
                    toggleNode(n);
                }
                if (n.canBeSelected()){
                    if (pickLine(n, row, col, x, y)){
                        if (getSelection() != null && getSelection().equals(path)){
                            selectNode(null);
                        } else{
                            selectNode(path);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the selection without checking that the path is visible, and does not repaint;
     * listeners are still notified.
     */
    public void setSelection(Path selection){
        m_Selection = selection;
        fireSelectionChanged();
    }

    /**
     * Expands every node on the path, from the given node up to the root, and repaints once when
     * the chain ends. A null path only repaints.
     */
    public void expandPath(Path p){
        if (p == null){
            repaint();
            return;
        }
        expandNode(p.node);
        expandPath(p.next);
    }

    /**
     * Expands n and all its descendants recursively, without repainting.
     */
    public void expandAll(DragableNode n){
        expandNode(n);
        for (int i = 0; i < n.getChildCount(); i++){
            expandAll(n.getChildAt(this, i));
        }
    }

    /**
     * Clearing first makes the expanded set exactly the nodes reached from the root.
     */
    public void expandAll(){
        m_ExpandedNodes.clear();
        expandAll(getRoot());
    }

    /**
     * Carries the result out of the anonymous visitor in getPathBounds. The last visited path
     * equal to p wins.
     */
    private Rectangle m_PathBounds;

    /**
     * Returns the text rectangle of p's row, or null if p is not currently visible.
     */
    public Rectangle getPathBounds(final Path p){
        m_PathBounds = null;
        visitExpanded(new Visitor(){

            public void visitNode(DragableNode n, int row, int col, Path path){
                if (path.equals(p)){
                    m_PathBounds = getNodeTextRect(n, row, col);
                }
            }
        });
        return m_PathBounds;
    }

    /**
     * Carries the hit result out of the visitor in getPathForLocation. The last matching row wins.
     */
    private Path m_pathForLocation;

    /**
     * Returns the path whose icon or text rectangle holds the point, or null. Drag targeting uses
     * it, so unlike pickLine the blank area right of the text does not count.
     */
    private Path getPathForLocation(final int x, final int y){
        m_pathForLocation = null;
        visitExpanded(new Visitor(){

            public void visitNode(DragableNode n, int row, int col, Path path){
                Rectangle textRect = getNodeTextRect(n, row, col);

                Rectangle iconRect = getNodeIconRect(row, col);
                if (textRect.contains(x, y) || iconRect.contains(x, y)){
                    m_pathForLocation = path;
                }
            }
        });
        return m_pathForLocation;
    }
    
        
    public DragableNode getRoot(){
        return m_Root;
    }

    /**
     * Recursive layout walk: visits n, then its shown children, giving each the next free row, and
     * returns the row after the last one used. The column grows by one per visible level. Example:
     * a hidden root A has children B and C, and B is expanded with child D. B gets row 0, column
     * 0; D gets row 1, column 1; C gets row 2, column 0; and 3 is returned.
     */
    private int visitExpanded(boolean topVisible, Visitor v, DragableNode n, int row, int col, Path p,
            Dimension treeSize){
        // The top node is skipped unless m_ShowRoot is set. When it is skipped, its children start
        // at row 0, column 0.
        if (m_ShowRoot || !topVisible){
            v.visitNode(n, row, col, p); // the visitor gets called for each visible node in order
            Rectangle textRect = getNodeTextRect(n, row, col); // used to grow the tree width
            treeSize.width = Math.max(treeSize.width, textRect.x + textRect.width);
            row++;
            col++;
        }

        // The first pass decides visibility and remembers the last shown child, so that child's
        // Path gets notLast false.
        boolean[] showKids = new boolean[n.getChildCount()]; // which children get visited
        int lastShown = 0;
        for (int i = 0; i < n.getChildCount(); i++){ // all children
            DragableNode kid = n.getChildAt(this, i);
            // The assignment sits after the null check in the &&, so a null child leaves its slot
            // false and is never visited.
            if (kid != null && (showKids[i] = isExpanded(n) || kid.isAlwaysVisible() || topVisible)){ // shown if parent is expanded, child is always visible or parent is the hidden top
                lastShown = i;
            }
        }

        for (int i = 0; i < n.getChildCount(); i++){ // enumerate all child nodes
            DragableNode kid = n.getChildAt(this, i);
            if (showKids[i]){
                row = visitExpanded(false, v, kid, row, col,
                        new Path(p, kid, i != lastShown), treeSize); // recursively visit and continue with the returned row
                // "!= lastShown" marks every child but the last shown one, so lines can be continued below it
            }
        }
        // Height is rewritten at every level. The outermost call writes last, giving total rows
        // times row height.
        treeSize.height = row * getRowHeight();
        return row;
    }

    /**
     * Entry point: walks from the root with a path holding only the root and returns the measured
     * size of the visible tree.
     */
    private Dimension visitExpanded(Visitor v){
        Dimension d = new Dimension();
        visitExpanded(true, v, getRoot(), 0, 0, new Path(null, getRoot(), false), d);
        return d;
    }

    /**
     * Position of n among parent's children, compared by identity, or -1 if n is not a direct
     * child.
     */
    private int getIndex(DragableNode parent, DragableNode n){
        int nKids = parent.getChildCount();
        for (int i = 0; i < nKids; i++){
            if (parent.getChildAt(this, i) == n){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Moves the selection one row with the Up and Down keys. The search covers top-level nodes and
     * their direct children. The next node is the following visible sibling, or else the next top
     * node. The previous node is the last visible child seen before the selected one; a top node
     * is never chosen as previous. Other keys still run the search and the repaint but change
     * nothing.
     */
    @Override
    public void keyPressed(KeyEvent ke) {
        
        Path selection = getSelection();
        DragableNode root = getRoot();
        if (selection == null || root == null) {
            return;
        }
        
        
        
        
        int rootKids = root.getChildCount();   // get the count of top nodes
        if (rootKids <= 0) {    // no child - exit
            return;
        }
        DragableNode prevNode = null; // one back
        DragableNode nextNode = null;   // one forward
        int row = 0;
        int col = 0;
        boolean foundyou = false; // bool if we hit the selected node
        boolean foundnext = false;      // bool if we allready found the next field
     
        // Labels let the inner loop leave both loops once the next node is found.
        search1:
        for (int j = 0; j < rootKids; j++) {    // for every top node
            DragableNode kid = root.getChildAt(this, j);
            if (foundyou && !foundnext) { // the top node after the selected child
                nextNode = kid;
                break search1;
            }
            int nKids = kid.getChildCount();
            if (nKids > 0) {    // if we have a lower node
                // A child counts as visible when its parent is expanded or when the child is
                // always visible.
                boolean showKids = isExpanded(kid); // find out if its children are shown
                int i;
                search2:
                for (i = 0; i < nKids; i++) {   // do the same als with the top one
                    DragableNode child = kid.getChildAt(this, i);
                    if ((foundyou && !foundnext && showKids) || (foundyou && !foundnext && !showKids && child.isAlwaysVisible())){ // the first visible child after the selected one
                        nextNode = child;
                        foundnext = true;                   
                        break search2;
                    }
                    // find YOU
                    if (child == selection.node) {  // check if we are it
                        foundyou = true;    // yes, found it
                        if ((i < nKids - 1 && showKids) || (i < nKids - 1 && !showKids && kid.getChildAt(this, i + 1).isAlwaysVisible())) { // is the following sibling visible?
                            nextNode = kid.getChildAt(this, i + 1); // yes, so lets have nextNode at that position 
                            foundnext = true;
                            break search2;
                        }
                    }
                    // Children of a selected top node are skipped, so selecting a top node leaves
                    // prevNode as the last visible child of an earlier top node, or null.
                    if (kid != selection.node && ((foundyou == false && showKids) || (foundyou == false && !showKids && child.isAlwaysVisible()))){ // last visible child before the selected one
                        prevNode = child;
                    }
                }

                // i < nKids confirms that the inner loop ended by break rather than by running
                // out.
                if (i < nKids && foundnext) {
                    break search1;  // found it, leave forloop               
                }
            
            }
            
            // A selected top node is handled after its children were scanned. Its next node is the
            // following top node, even when its own children are visible.
            if (kid == selection.node) {
                if (j < rootKids - 1) {
                    nextNode = root.getChildAt(this, j + 1);
                }
                break search1;
            }
                       
        }
        // Copied into finals so the anonymous visitor can read them.
        final DragableNode pn = prevNode;
        final DragableNode nn = nextNode;
        final int keycode = ke.getKeyCode();
        
        // The target is matched by node identity, so if that node appears at several visible
        // paths, the last one visited ends up selected.
        visitExpanded(new Visitor(){
            @Override
            public void visitNode(DragableNode n, int row, int col, Path path) {
                if (n.canBeSelected()){ // if ismy node selectable
                    if (keycode == KeyEvent.VK_UP) { // and i pressed up
                        if(n == pn) {   // and this is my prev node
                            selectNode(path);   //select me
                        }
                    }
                    if (keycode == KeyEvent.VK_DOWN){
                        if(n == nn) {
                            selectNode(path);   //select me
                        }
                    }
                }
            }
        });
        
        repaint();
        
    }

    @Override
    public void keyReleased(KeyEvent ke) {
        
    }

    @Override
    public void keyTyped(KeyEvent ke) {
        
    }

    /**
     * Creates a new DragableTree object
     * 
     * @param root
     * @param undoMgr
     */
    public DragableTree(final DragableNode root, UndoManager undoMgr, boolean enableMouseWheelScrolling){
        // Wires focus, key, mouse, drag and optional wheel handling, then builds the Delete item.
        // m_RightClickPopup is a field initialiser, so it already exists when this body runs.
        m_UndoMgr = undoMgr;
        setBackground(Color.WHITE);
        RomexisLookAndFeel.setFont(this);
        m_Root = root;
        // Aliases of this, used from inside the anonymous listeners.
        final JPanel m_TreePanel = this;
        final DragableTree m_Tree = this;
        // Focusable so that arrow keys reach keyPressed once a click has requested focus.
        this.setFocusable(true);        
        this.addKeyListener(this);                               
        MouseAdapter ml = new MouseAdapter(){

            // Popups appear only while the tree is editable. The check runs on both press and
            // release, since Swing's popup trigger arrives on either depending on the platform.
            private void maybeShowPopup(MouseEvent e){
                if (!m_Editable){
                    return;
                }
                if (e.isPopupTrigger()){
                    m_RightClickPopup.show(DragableTree.this, e.getX(), e.getY());
                }
            }

            public void mousePressed(MouseEvent e){
                // Only the left button expands or selects. The popup check and the focus request
                // run for any button.
                if (e.getButton() == MouseEvent.BUTTON1){
                    maybeExpandOrSelect(e);
                }
                maybeShowPopup(e);
                m_TreePanel.requestFocus();
            }

            // Runs even when there was no drag; tryDragItem then gets null paths and returns at
            // once.
            public void mouseReleased(MouseEvent e){
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                m_BeingDragged = false;
                repaint();
                tryDragItem(m_FromPath, m_ToPath, m_InsertBeforeNode, m_InsertAfterNode);
                // Cleared so the next plain click does not repeat the drop.
                m_ToPath = m_FromPath = null;
                maybeShowPopup(e);
            }
        };
        addMouseMotionListener(new MouseMotionAdapter(){
            
            // Recomputed on every drag event, so changing modifier keys mid-drag changes the
            // operation that the release performs.
            public void mouseDragged(MouseEvent me2){
                if (!m_Editable) return;
                m_CreateLink = me2.isShiftDown() && me2.isControlDown();
                m_CreateCopy = !me2.isShiftDown() && me2.isControlDown();
                if (m_CreateCopy){
                    setCursor(m_CopyCursor);
                } else if (m_CreateLink){
                    setCursor(m_LinkCursor);
                } else{
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                int x = me2.getX();
                int y = me2.getY();
                Path path = getPathForLocation(me2.getX(), me2.getY());
                // The first drag event of a gesture fixes the source path.
                if (!m_BeingDragged){
                    m_FromPath = path;
                }
                m_ToPath = path;
                m_BeingDragged = true;
                m_InsertOnNode = false;
                m_InsertBeforeNode = false;
                m_InsertAfterNode = false;
                m_NodeRect = getPathBounds(path);
                if (m_NodeRect != null && m_NodeRect.contains(x, y)){
                    // Splits the row into quarters. With a rectangle height of 20, h is 5, so y
                    // offsets 0 to 4 insert before, 15 to 19 insert after, and 5 to 14 drop onto
                    // the node.
                    int h = m_NodeRect.height / 4;
                    if (y < m_NodeRect.y + h){
                        m_InsertBeforeNode = true;
                    } else if (y >= m_NodeRect.y + m_NodeRect.height - h){
                        m_InsertAfterNode = true;
                    } else{
                        m_InsertOnNode = true;
                    }
                }
                repaint();
            }
        });
        addMouseListener(ml);
        if (enableMouseWheelScrolling) {
            addMouseWheelListener(new MouseWheelListener(){
            
                
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    // These are the values of KeyEvent.VK_UP and KeyEvent.VK_DOWN, which
                    // keyPressed compares against.
                    int aw_up = 38;
                    int aw_down = 40;
                    int rotate = mwe.getWheelRotation();
                    // rot is the absolute step count. A rotation of -3 gives three synthetic Up
                    // presses; a rotation of 2 gives two Down presses.
                    int rot = rotate;
                
                    if (rotate < 0) {
                        rot = rotate *-1;               
                    }

                    // each wheel step moves the selection like an arrow key
                    for (int i = 0; i < rot; i++) {
                        if (rotate < 0) {
                            m_Tree.keyPressed(new KeyEvent(m_Tree, 0, 0L, 0, aw_up, '\0', 0));
                        }else{
                            m_Tree.keyPressed(new KeyEvent(m_Tree, 0, 0L, 0, aw_down, '\0', 0));
                        }
                    }
                
                }                                                
            });
        }
        
        // Delete is enabled only when the selection has a parent, so the root path can never be
        // deleted from here.
        JMenuItem del = new JMenuItem("Delete");
        del.setEnabled(false);
        addSelectionListener(new SelectionListener(){

            public void selectionChanged(DragableTree tree){
                del.setEnabled(m_Selection != null && m_Selection.next != null);
            }
        });
        m_RightClickPopup.add(del);
        m_RightClickPopup.addSeparator();
        del.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e){
                // Removes the selected node from the parent on its path. For a node linked under
                // several parents, only that occurrence goes.
                final Path p = m_Selection;
                if (p == null){
                    return;
                }
                final DragableNode entity = p.next.node;
                final DragableNode node = p.node;
                // A non-null reason from the parent vetoes the delete and is shown to the user.
                String mayNot = node.cannotBeDeleted(DragableTree.this, entity);
                if (mayNot != null){
                    messageCantDeleteThat(mayNot);
                    return;
                }
                if (!confirmDelete()){
                    return;
                }
                // The index is recorded before removal so that unDo can reinsert the node where it
                // was.
                final int xIndex = getIndex(entity, node);
                m_UndoMgr.doIt(new Undoable("Delete"){

                    public void doIt(){
                        entity.remove(DragableTree.this, node);
                        repaint();
                    }

                    public void unDo(){
                        entity.insert(DragableTree.this, node, xIndex);
                        repaint();
                    }
                });
            }
        });
    }

    /**
     * A field initialiser, so it runs before the constructor body adds Delete to it.
     */
    private JPopupMenu m_RightClickPopup = new JPopupMenu();

    /**
     * When false, drags and the popup are ignored; selection and expansion still work.
     */
    private boolean m_Editable = true;

    private int getRowHeight(){
        return m_IconHeight;
    }

    /**
     * Connector images are drawn only when this is true.
     */
    private boolean m_PaintLines = false;

    /**
     * The icon cell starts one column right of the node's own column and is 17 pixels wide. With
     * an icon width of 16, column 2 gives x = 48.
     */
    private Rectangle getNodeIconRect(int row, int col){
        return new Rectangle((col + 1) * m_IconWidth, row * getRowHeight(), 17, getRowHeight());
    }

    /**
     * Text starts one pixel past the icon cell. With icon width 16 and column 2, x is 48 + 17 + 1
     * = 66, and the width is the text width plus 2.
     */
    private Rectangle getNodeTextRect(DragableNode n, int row, int col){
        int width = m_FontMetrics.stringWidth(n.getNodeText()) + 2;
        return new Rectangle((col + 1) * m_IconWidth + 17 + 1, row * getRowHeight(), width, getRowHeight());
    }

    /**
     * The 11-pixel expand box sits at the node's own column, 4 pixels below the row top, where the
     * plus or minus image is drawn.
     */
    private Rectangle getExpandRect(int row, int col){
        return new Rectangle(col * m_IconWidth, row * getRowHeight() + 4, 11, 11);
    }
    
    public Color getTextColor(){
        return m_TextColor;
    }
    
    public Color getSelectionColor(){
        return m_SelectionColor;
    }
    
    public FontMetrics getFontMetrics(){
        return m_FontMetrics;
    }
    
    /**
     * Fills the background, paints each visible row through visitExpanded, updates the preferred
     * size, and finally draws the drop marker over the rows.
     */
    public void paint(Graphics g){

        super.paint(g);
        final Graphics2D g2 = (Graphics2D)g;

        if (m_DoAntiAlias){
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        // Captured once from the first Graphics and reused afterwards, so later font changes do
        // not reach these metrics.
        if (this.m_FontMetrics == null){
            this.m_FontMetrics = g2.getFontMetrics();
        }
        // Baseline offset that centres the font ascent in the row. A row height of 20 with an
        // ascent of 12 gives 16.
        final int ascent = (getRowHeight() + m_FontMetrics.getAscent()) / 2;
        g2.setColor(getBackground());
        Insets insets = DragableTree.this.getInsets();
        g2.fillRect(insets.left, insets.top, DragableTree.this.getWidth() - insets.left - insets.right - 2,
                DragableTree.this.getHeight() - insets.top - insets.bottom);

        m_TreeSize = visitExpanded(new Visitor(){

            public void visitNode(DragableNode n, int row, int col, Path path){
                Image barIcon = m_BarIcon;
                int y = row * getRowHeight();
                int x;
                Path p = path;
                x = col * m_IconWidth;
                // Walks up the path, one column left per step, drawing a continuation bar wherever
                // that level has more siblings below it.
                while (p != null){
                    if (m_PaintLines){
                        if (p.notLast){
                            g2.drawImage(barIcon, x, y, null);
                        }
                    }
                    p = p.next;
                    x -= m_IconWidth;
                }
                x = col * m_IconWidth;
                // A tee when more siblings follow, an angle for the last one.
                Image angleOrTeeIcon = path.notLast ? m_TeeIcon : m_AngleIcon;
                boolean expanded = isExpanded(n);
                if (m_PaintLines){
                    g2.drawImage(angleOrTeeIcon, x, y, null);
                }
                if (n.canHaveChildren()){
                    Image plusOrMinus = expanded ? m_MinusIcon : m_PlusIcon;
                    g2.drawImage(plusOrMinus, x, y, null);
                }
                Rectangle r = getNodeTextRect(n, row, col);
                Rectangle i = getNodeIconRect(row, col);
                boolean selected = path.equals(m_Selection);
                // A node that paints itself returns true and skips the default selection, flags,
                // text and icon.
                if (n.paintNode(DragableTree.this, g2, i, r, ascent, selected)){
                    return;
                }
                if (selected){
                    g2.setColor(m_SelectionColor);
                    g2.fillRect(r.x, r.y, r.width, r.height);
                }
                // colored boxes in front of the text show the flags of menu editor nodes
                boolean hiddennode = false;
                if (n instanceof Descriptor){
                    Descriptor d = (Descriptor)n;
                    hiddennode = d.m_Hidden;
                    //find out if a node is a special type, and paint its special things
                    if (d instanceof ColumnDesc || d instanceof ButtonDesc || d instanceof SeparatorDesc){
                        // w advances 10 pixels per flag drawn, so the 9-pixel boxes sit side by
                        // side from the text's left edge, at offsets 0, 10 and 20 when all three
                        // are set.
                        int w = 0;
                        if (d.m_ShowInProgress){
                            g2.setColor(new Color(255,200,255));
                            g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                            w=w+10;
                        }
                        if (d.m_ShowInHighLevel){
                            g2.setColor(new Color(200,255,200));
                            g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                            w=w+10;
                        }
                        if (d.m_ShowInLowLevel){
                            g2.setColor(new Color(255,220,200));
                            g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                            w=w+10;
                        }
                    }
                }
                // flag nodes for scheduling and treatment states
                if (n instanceof DentalMenuItem){
                    DentalMenuItem d = (DentalMenuItem)n;
                    hiddennode = d.isHidden();
                    // Same side-by-side layout as for descriptors, with one colour per flag, here
                    // covering scheduling and treatment start and completion as well.
                    int w = 0;

                    if (d.m_ShowInHighLevel){
                        g2.setColor(new Color(200,255,200));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                    if (d.m_ShowInLowLevel){
                        g2.setColor(new Color(255,220,200));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                    if (d.m_ShowInScheduling){
                        g2.setColor(new Color(200,200,255));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                    if (d.m_ShowInProgress){
                        g2.setColor(new Color(255,200,255));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                    // flag to start a new treatment
                    if (d.isStartTx()){
                        g2.setColor(new Color(200,255,255));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                    // flag to complete a treatment
                    if (d.isCompleteTx()){
                        g2.setColor(new Color(200,200,200));
                        g2.fillRoundRect(r.x+w, r.y+1, 9, r.height-2, 8, 8);
                        w=w+10;
                    }
                }
                if (hiddennode){ // hidden nodes are drawn grayed out
                    g2.setColor(m_DisabledTextColor);
                } else{
                    g2.setColor(m_TextColor);
                }
                String nodeText = n.getNodeText();
                g2.drawString(nodeText, r.x + 1, r.y + ascent);
                // A node without its own icon gets the expanded or collapsed image by its state,
                // or the leaf image if it cannot have children.
                Image icon = n.getNodeIcon();
                if (icon == null){
                    if (n.canHaveChildren()){
                        icon = expanded ? m_ExpandedIcon : m_CollapsedIcon;
                    } else{
                        icon = m_LeafIcon;
                    }
                }
                g2.drawImage(icon, i.x, i.y, null);
            }
        });
        // The preferred size is reset only when it differs from the current size; revalidate then
        // lets the parent layout pick it up.
        if (!getSize().equals(m_TreeSize)){
            setPreferredSize(m_TreeSize);
            revalidate();
        }
        // Drop marker: an outline when dropping onto a node, and a 2-pixel bar across the top or
        // bottom edge when inserting before or after.
        if (m_BeingDragged && m_NodeRect != null){
            if (m_InsertOnNode){
                g2.draw(m_NodeRect);
            }
            if (m_InsertBeforeNode){
                g2.fill(new Rectangle(m_NodeRect.x, m_NodeRect.y - 1, m_NodeRect.width, 2));
            }
            if (m_InsertAfterNode){
                g2.fill(new Rectangle(m_NodeRect.x, m_NodeRect.y + m_NodeRect.height - 1, m_NodeRect.width, 2));
            }
        }
    }

    /**
     * Climbs the parents to the top-level container and casts it to Frame, so a top-level
     * container of another type raises a ClassCastException.
     */
    private Frame getFrame(Component c){
        if (c.getParent() == null){
            return (Frame)c;
        }
        return getFrame(c.getParent());
    }

    /**
     * No is the default button. The method returns true only when Yes is chosen, so closing the
     * dialog counts as No.
     */
    private boolean confirmDelete(){
        Object[] options = {
            "Yes",
            "No"};
        int i = JOptionPane.showOptionDialog(getFrame(this), "Delete this Item and all sub items?",
                "Confirm Delete...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        return i == JOptionPane.YES_OPTION;
    }

    /**
     * Returns true without showing a dialog.
     */
    private boolean confirmCopy(){
        return true;
    }

    private boolean confirmLink(){
        return true;
    }

    private void messageCantDeleteThat(String mayNot){
        JOptionPane.showMessageDialog(getFrame(this), "Can't delete that because " + mayNot, "Can't Delete...",
                JOptionPane.ERROR_MESSAGE);
    }

    private void messageCantDropThere(String source, String dest){
        JOptionPane.showMessageDialog(getFrame(this), "Can't drop " + source + " on " + dest + ".", "Bad Drop Target...",
                JOptionPane.ERROR_MESSAGE);
    }

    private void messageCantCopyThat(){
        JOptionPane.showMessageDialog(getFrame(this), "This type of Item is not Copyable.", "Can't Copy That",
                JOptionPane.ERROR_MESSAGE);
    }

    private void messageCantCreateLoop(){
        JOptionPane.showMessageDialog(getFrame(this), "Can't drop that here because it would create a loop in the graph.",
                "Bad Drop Target", JOptionPane.ERROR_MESSAGE);
    }

    private void messageCantDropParentOnDescendent(){
        JOptionPane.showMessageDialog(getFrame(this), "Can't drop a parent on its descendent.", "Bad Drop Target",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Performs a drop from one path onto another. Checks run in order: both paths present and
     * different, neither on the root row, copies need Cloneable, links must not form a cycle, and
     * the source may not land inside its own subtree. The target parent and index are then worked
     * out and the change is passed to the UndoManager.
     */
    private void tryDragItem(Path from, Path to, boolean insertBeforeNode, boolean insertAfterNode){
        try{
            if (to == null){
                return;
            }
            if (from == null){
                return;
            }
            if (to.equals(from)){
                return;
            }
            if (to.next == null){ // null -> root node
                return;
            }
            if (from.next == null){ // null -> root node
                return;
            }
            DragableNode toParent = to.next.node;
            DragableNode toNode = to.node;
            DragableNode fromParent = from.next.node;

            final DragableNode fromNode = from.node;
            // Cloneable only marks the node here; the copy itself comes from createClone.
            if (m_CreateCopy && !(fromNode instanceof Cloneable)){ // can it be copied
                messageCantCopyThat();
                return;
            }
            // A link places fromNode under the target parent. It is refused when that parent is
            // fromNode itself or lies below it, since fromNode would then contain itself.
            if (m_CreateLink && reachable(DragableTree.this, fromNode, (insertBeforeNode || insertAfterNode) ? toParent : toNode)){ // check for recursion
                messageCantCreateLoop();
                return;
            }
            // from is a prefix of to when the target lies inside the dragged subtree, compared
            // along the actual paths.
            if (from.isDescendant(to)){
                messageCantDropParentOnDescendent();
                return;
            }
            if (m_CreateCopy && !confirmCopy()){
                return;
            }
            if (m_CreateLink && !confirmLink()){
                return;
            }
            // Position of the target among its siblings; an insert after moves it one further.
            int xIndex = getIndex(toParent, toNode);
            int fromIndex = getIndex(fromParent, fromNode);
            if (insertAfterNode){
                xIndex++;
            }
            // The shift is only right for moves; for a copy or link the source stays in place, so
            // the index is kept as it is.
            if (fromParent.equals(toParent) && !m_CreateCopy && !m_CreateLink){
                // A move removes the source first, so later siblings shift down by one. With the
                // source at 1, an insert before index 3 becomes 2, and an insert after index 3
                // becomes 4 and then 3.
                if (xIndex > fromIndex){
                    xIndex--;
                }
            }
            if (insertBeforeNode || insertAfterNode){ // index already points to where it's to be inserted
                // OK
            } else{ // put node at end of children
                // Dropping onto a node makes it the new parent and appends at the end of its
                // children, discarding the index worked out above.
                toParent = toNode;
                xIndex = toParent.getChildCount();
            }
            // The parent decides whether it accepts this kind of node; both class names appear in
            // the error message.
            if (!toParent.canInsert(fromNode)){
                messageCantDropThere(fromNode.getClass().getName(), toParent.getClass().getName());
                return;
            }

            // Captured in finals for the Undoable, since the drag fields can change before doIt or
            // unDo runs again.
            final DragableNode curWinner = toParent;
            final int curIndex = xIndex;
            final boolean moved = !m_CreateCopy && !m_CreateLink;
            final DragableNode curLoser = fromNode;
            final DragableNode curLoserParent = fromParent;
            // Equal to fromIndex and taken before any change, so unDo can put a moved node back
            // where it was.
            final int curLoserIndex = getIndex(curLoserParent, curLoser);
            final boolean copy = m_CreateCopy;
            m_UndoMgr.doIt(new Undoable(copy ? "Copy Node" : (m_CreateLink ? "Link To Node" : "Move Node")){

                public void doIt(){
                    if (moved){
                        curLoserParent.remove(DragableTree.this, curLoser);
                    }
                    // createClone runs inside doIt, so each run inserts a newly made clone.
                    curWinner.insert(DragableTree.this, copy ? (DragableNode)curLoser.createClone(DragableTree.this) : curLoser, curIndex);
                    repaint();
                }

                public void unDo(){
                    // Removes whatever now sits at curIndex, which is the inserted node, clone or
                    // link as long as nothing else has changed that parent since.
                    DragableNode staysPut = curWinner.getChildAt(DragableTree.this, curIndex);
                    curWinner.remove(null, staysPut);
                    if (moved){
                        curLoserParent.insert(DragableTree.this, curLoser, curLoserIndex);
                    }
                    repaint();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a menu item labelled with "New " before the name, which creates a node of clazz under
     * the selection.
     */
    public void addNodeCreator(JPopupMenu menu, String name, Class clazz){
        menu.add(new NodeCreator(clazz, "New " + name));
    }

    /**
     * A menu item that creates nodes by reflection. It enables itself on each selection change and
     * inserts through the UndoManager.
     */
    class NodeCreator extends JMenuItem{

        private Class m_Class;

        private String m_Name;

        /**
         * Prefers a constructor taking a DragableTree and falls back to the no-argument one. On
         * any other exception the error is printed and null is returned.
         */
        protected DragableNode createNewNode(){
            Constructor ct = null;
            DragableNode result = null;
            try{
                try{
                    ct = m_Class.getConstructor(new Class[]{ DragableTree.class});
                    result = (DragableNode)ct.newInstance(new Object[]{ DragableTree.this});
                } catch (NoSuchMethodException e){}
                if (ct == null){ //      Construct with default constructor
                    result = (DragableNode)m_Class.getDeclaredConstructor().newInstance();
                }
            } catch (Exception ee){
                ee.printStackTrace();
            }
            // if a new node is created initialize it with special things
            if (result instanceof DentalMenuItem){
                ((DentalMenuItem) result).setRequiresApproval(true);
                ((DentalMenuItem) result).setRequiresEvaluation(true);
                ((DentalMenuItem) result).setExclusiveRules(true);
            }
            return result;
        }

        public NodeCreator(Class clazz, String name){
            super(name);
            m_Class = clazz;
            m_Name = name;
            // Enabled only when the selected node, or the root when nothing is selected, accepts
            // this class.
            addSelectionListener(new SelectionListener(){

                public void selectionChanged(DragableTree tree){
                    Path p = m_Selection;
                    DragableNode nd = p == null ? getRoot() : p.node;
                    setEnabled(nd.canInsert(m_Class));
                }
            });
            addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e){
                    Path selection = m_Selection;
                    // The parent is fixed when the item is chosen, so doIt and unDo act on that
                    // parent even if the selection changes later.
                    final DragableNode father = selection == null ? getRoot() : selection.node;
                    m_UndoMgr.doIt(new Undoable("New " + m_Name){

                        // the node inserted by the last doIt, removed again by unDo
                        private DragableNode m_Created;

                        public void doIt(){
                            // Reset so that a failed creation leaves unDo with nothing to remove.
                            m_Created = null;
                            try{
                                DragableNode newChild = createNewNode();                              
                                if (newChild != null){
                                    // Appended as the last child.
                                    father.insert(DragableTree.this, newChild, father.getChildCount());
                                    m_Created = newChild;
                                }

                            } catch (Exception ee){
                                ee.printStackTrace();
                            }
                            DragableTree.this.repaint();
                        }

                        public void unDo(){
                            if (m_Created != null){
                                father.remove(DragableTree.this, m_Created);
                            }
                            DragableTree.this.repaint();
                        }
                    });                  
                    // Expands the selected node and its ancestors so the new child shows. With no
                    // selection it only repaints.
                    expandPath(selection);
                }
            });
        }
    }

    /**
     * True when nodeToFind equals nodeToInspect or any node below it, found by depth-first search.
     * A null start gives false.
     */
    public static boolean reachable(DragableTree tree,DragableNode nodeToInspect, DragableNode nodeToFind){
        // depth-first search through the children of nodeToInspect
        if (nodeToInspect == null){
            return false;
        }
        if (nodeToInspect.equals(nodeToFind)){
            return true;
        }
        int kids = nodeToInspect.getChildCount();
        for (int i = 0; i < kids; i++){
            if (reachable(tree,nodeToInspect.getChildAt(tree, i), nodeToFind)){
                return true;
            }
        }
        return false;
    }

    public JPopupMenu getPopupMenu(){
        return m_RightClickPopup;
    }

    public UndoManager getUndoManager(){
        return m_UndoMgr;
    }

    /**
     * Takes effect on the next walk; nothing is repainted here.
     */
    public void setRootVisible(boolean b){
        m_ShowRoot = b;
    }

    public void setEditable(boolean editable){
        m_Editable = editable;
    }

    /**
     * Clears expansion and selection, since both refer to nodes of the old tree. The selection is
     * cleared directly, without notifying listeners.
     */
    public void setRoot(DragableNode root){
        m_Root = root;
        m_ExpandedNodes.clear();
        m_Selection = null;
        repaint();
    }

    public interface SelectionListener{

        public void selectionChanged(DragableTree tree);
    }

    /**
     * Callback for visitExpanded. It receives each visible node with its row, indent column and
     * path.
     */
    private interface Visitor{
        
        public void visitNode(DragableNode n, int row, int col, Path path);
    }

    /**
     * Traces a path inside the tree to an Item
     */
    public final static class Path{
        /**
         * Prints the root first: a path C under B under A gives "[ A B C ]".
         */
        public String toString(){
            String c = toString(this);
            c = c + "]";
            return c;
        }
        public static String toString(Path p){
            
            if(p==null)
                return "[ ";
            String c = toString(p.next);
            c = c + p.node.toString()+" ";            
            return c;
        }
        
        /**
         * Link toward the root; null on the root's own path.
         */
        public Path next;

        public DragableNode node;

        /**
         * True when a later sibling is shown after this node, so paint draws a tee and a
         * continuing bar instead of an angle.
         */
        public boolean notLast;

        public Path(Path next, DragableNode m, boolean notLast){
            this.next = next;
            this.node = m;
            this.notLast = notLast;
        }

        /**
         * true if the two paths are equal, parents compared as well.
         */
        public boolean equals(Object obj){
            // Compares node by node all the way up. notLast is not compared, so the same chain is
            // equal however it was built.
            if (obj == null){
                return false;
            }
            if (!(obj instanceof Path)){
                return false;
            }
            Path p = (Path)obj;
            // node must be non-null here, since its equals is called.
            if (!node.equals(p.node)){
                return false;
            }
            if (next == null){
                return p.next == null;
            }
            return next.equals(p.next);
        }

        /**
         * Recursively reverse the linked list
         */
        private static Path reverse(Path p, Path cap){
            // Accumulates into cap: reversing C to B to A with a null cap gives A to B to C,
            // keeping each entry's notLast.
            if (p == null){
                return cap;
            }
            return reverse(p.next, new Path(cap, p.node, p.notLast));
        }

        /**
         * true if p1, read from the root, is a prefix of p2
         */
        public static boolean isDescendant(Path p1, Path p2){
            // If p1 runs out first, every node of p1 matched, so it is a prefix. If p2 runs out
            // first, p1 is longer and not a prefix.
            if (p1 == null || p2 == null){
                return p1 == null; //true if we're at the toplevel
            }
            if (!p1.node.equals(p2.node)){
                return false;
            }
            return isDescendant(p1.next, p2.next);
        }

        public boolean isDescendant(Path toPath){
            // Reverses both chains so the comparison starts at the root. Returns true when toPath
            // lies in this path's subtree or equals it.
            return Path.isDescendant(Path.reverse(this, null), Path.reverse(toPath, null));
        }
    }
}
