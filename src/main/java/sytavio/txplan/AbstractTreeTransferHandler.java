/*
 * Provides drag and drop for a tree, or for a tree table wrapping a tree, with one object acting
 * as gesture listener, drag source listener and drop target listener. A recognized gesture
 * captures every selected path, records each node and its parent, can render half-transparent
 * images of the rows, and starts a drag carrying a TransferableNode that holds the nodes, images,
 * row bounds and grab offset. On the target side, enter, over and action-change events all route
 * through dragEnterOver, which reloads that data from the transferable, paints the images at the
 * pointer and accepts only if the subclass's canPerformAction approves every node. Drop resolves
 * the row under the pointer to a target parent and hands each node to the subclass's executeDrop.
 * The arrays are shared by source and target callbacks, so target events overwrite what the
 * gesture built.
 */
package sytavio.txplan;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Treatment;

public abstract class AbstractTreeTransferHandler extends TransferHandler
implements DragGestureListener, DragSourceListener, DropTargetListener {

	
	@Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action){
		super.exportAsDrag(comp, e, action);
	}
	
	
	/**
	 * Tree whose path geometry and renderer drive both sides; the tree-table constructor takes it
	 * from the table's tree field.
	 */
	private TreeTableCellRenderer tree;
    /**
     * Null when built with the plain-tree constructor; paintImage and clearImage branch on this to
     * choose which component to repaint and draw on.
     */
    private JTreeTable treetable;
	private DragSource dragSource;
    private DropTarget dropTarget;
    /**
     * Parallel arrays indexed by position in the selection: draggedNode, draggedNodeParent, image,
     * rect2D and m_Sources at index i all describe the i-th selected path.
     */
    private Object[] draggedNode;
    private Object[] draggedNodeParent;
    private BufferedImage[] image = null;
    /**
     * On the source side holds each row's bounds; on the target side it is reused as the area
     * where each image was last painted, so clearImage knows what to repaint.
     */
    private Rectangle[] rect2D  = new Rectangle[1];
    /**
     * Count of valid entries in the parallel arrays, set from the selection on the source side and
     * from the transferred node count on the target side; it bounds the loops in getIndex and the
     * target dragExit.
     */
    private int m_Paths = 0;
    private Object[] m_Sources;

    private boolean drawImage;
    private int m_Action;
    private String m_Name;
    /**
     * Vertical step between stacked drag images; the target takes it from the first transferred
     * rectangle's height.
     */
    private int m_ImageHeight;
    DragGestureRecognizer dgr;
    /**
     * Offset of the drag origin within the dragged row, reused when painting the drag image.
     */
	private Point m_ptOffset = new Point();

    /**
     * The same instance is registered as gesture listener of a default recognizer and as drop
     * target listener on the tree, so it is both source and target; the action mask limits the
     * operations allowed on both.
     */
    protected AbstractTreeTransferHandler(TreeTableCellRenderer tree,int action,boolean drawImage, String name){
        this.m_Name = name + " - ";
    	this.tree = tree;
        this.drawImage = drawImage;
        dragSource = new DragSource();
        dgr =dragSource.
            createDefaultDragGestureRecognizer(tree,
                                               action, this);
        dropTarget = new DropTarget(tree, action, this);
        m_Action = action;
    }

    /**
     * Recognizer and drop target attach to the table component while path lookups still use the
     * table's inner tree; keeping treetable non-null sends painting to the table.
     */
    protected AbstractTreeTransferHandler(JTreeTable treeTable,int action,boolean drawImage, String name){
        this.m_Name = name + " - ";
    	this.treetable = treeTable;
    	tree = treeTable.tree;
        this.drawImage = drawImage;
        dragSource = new DragSource();
        dgr =dragSource.
            createDefaultDragGestureRecognizer(treeTable,
                                               action, this);
        dropTarget = new DropTarget(treeTable, action, this);
        m_Action = action;
    }

    // DragSource Listener
    @Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
        if(dsde.getDropSuccess() && dsde.getDropAction() == DnDConstants.ACTION_MOVE) { 
        	if(draggedNodeParent != null){
        	}
        }
    }
    
    @Override
	public final void dragEnter(DragSourceDragEvent dsde) {
    	// Copy and move get their drop cursors, and any other action gets the no-drop cursor;
    	// dragOver and dropActionChanged repeat this mapping so the cursor follows modifier-key
    	// changes.
    	int action = dsde.getDropAction();
		if(action == DnDConstants.ACTION_COPY) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultCopyDrop);
    	} 
		else if(action == DnDConstants.ACTION_MOVE) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveDrop);
    	} 
		else {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveNoDrop);
    	}

    }

    
    @Override
	public final void dragOver(DragSourceDragEvent dsde) {
    	int action = dsde.getDropAction();
		if(action == DnDConstants.ACTION_COPY) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultCopyDrop);
    	} 
		else if(action == DnDConstants.ACTION_MOVE) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveDrop);
    	} 
		else  {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveNoDrop);
		}
    }


    @Override
	public final void dropActionChanged(DragSourceDragEvent dsde) {
    	int action = dsde.getDropAction();
		if(action == DnDConstants.ACTION_COPY) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultCopyDrop);
    	} 
		else if(action == DnDConstants.ACTION_MOVE) {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveDrop);
    	} 
		else  {
    		dsde.getDragSourceContext().setCursor(
    				DragSource.DefaultMoveNoDrop);
		}
    }
    
    
    @Override
	public final void dragExit(DragSourceEvent dse) {
    	// Leaving a drop target always shows the no-drop cursor, whatever the action.
    	dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
    }
    

    // DragGestureListener
    @Override
	public final void dragGestureRecognized(DragGestureEvent event) {
    	
    	// The offset of the press point inside its row lets the image follow the pointer where it
    	// was grabbed; if the press is not on a row, the previous offset is kept.
    	Point dragOrigin = event.getDragOrigin();
    	TreePath pp = tree.getPathForLocation(dragOrigin.x,dragOrigin.y);
	    if (pp != null) {
	      Rectangle raPath = tree.getPathBounds(pp);
	      if (raPath != null) {
            	m_ptOffset.setLocation(dragOrigin.x-raPath.x,
                          dragOrigin.y - raPath.y);               
	      }
		}
        
        
        // The whole selection is dragged, not only the row under the pointer; with no selection no
        // drag starts.
        TreePath[] paths = tree.getSelectionPaths();
        if(paths == null)return;

        m_Paths = paths.length;

        TreePath dragPath = null;

        Rectangle rect = null;

        if(m_Paths > 0){
            // Reallocated per gesture so every array length equals the selection count.
            draggedNode = new Object[m_Paths];
            draggedNodeParent = new Object[m_Paths];
            image = new BufferedImage[m_Paths];
            m_Sources = new Object[m_Paths];
            rect2D = new Rectangle[m_Paths];
        }
        
        for (int i = 0; i < m_Paths; i ++) {
            
            if (( dragPath = paths[i] ) == null) continue;


            draggedNode[i] = dragPath.getLastPathComponent();
            // The element just before the last path component is the node's parent.
            draggedNodeParent[i] = dragPath.getPathComponent(dragPath.getPathCount() - 2);

            if(drawImage){
                rect = tree.getPathBounds(dragPath);

                rect2D[i] = rect;
                // Renders the row with the tree's own renderer as selected and unfocused, then
                // sizes it to the row bounds so the image has the row's width and height.
                JComponent component = 
                       (JComponent) tree.getCellRenderer().getTreeCellRendererComponent(
                                tree, draggedNode[i], true,
                                tree.isExpanded(dragPath),
                                tree.getModel().isLeaf(dragPath.getLastPathComponent()), 0, false);
                
                component.setBounds(rect);
                m_ImageHeight = component.getHeight();
                image[i] = new BufferedImage(component.getWidth(),
                                        component.getHeight(),
                                        BufferedImage.TYPE_INT_ARGB_PRE);
                
                Graphics2D g2 = image[i].createGraphics();
                
                // Painting through a 50% SRC_OVER composite onto a premultiplied ARGB image gives
                // a half-transparent copy of the row; setOpaque(false) stops the renderer from
                // filling its background.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                
                component.setOpaque(false);
                component.paint(g2);
                g2.dispose();
            }
        }


        if(m_Paths > 0){
            // Only the first row's image is handed to the drag source, at offset (0,0); the full
            // image set travels in the TransferableNode and is painted by the target itself.
            dragSource.startDrag(
                event,
                DragSource.DefaultMoveNoDrop,
                image[0],
                new Point(0, 0),
                new TransferableNode(draggedNode,image,rect2D,m_ptOffset),
                this );
        }

    }

    // Drop Target Listener
    
    private int getIndex(Object node){
        // Identity search (==, not equals) over the first m_Paths dragged nodes, returning -1 when
        // the node is absent.
        for (int i = 0; i < m_Paths;i++){
            if(draggedNode[i] == node)return i;
        }
        return -1;
    }
    
    
    @Override
	public final void dragEnter(DropTargetDragEvent dtde) {
    	// Enter passes operation 0, dragOver 1 and dropActionChanged 2; only 1 triggers
    	// autoscroll.
    	dragEnterOver(dtde,0);
    }
    
        /**
         * Reads all four flavors on every call, so target state reflects the current transfer
         * rather than whatever the gesture left. Images are painted stacked downward from the
         * pointer before the checks; any node that canPerformAction refuses rejects the whole
         * drag. Example: three rows 18 high with the pointer at y=100 and offset y=6 paint at
         * y=94, 112 and 130. Any exception, such as an unsupported flavor, is printed and rejects
         * the drag.
         */
        public final void dragEnterOver(DropTargetDragEvent dtde,int operation) {
        try{
            Object[] nodes = (Object[])dtde.getTransferable()
                                .getTransferData(TransferableNode.NODE_FLAVOR);
            m_Paths = nodes.length;

            image = (BufferedImage[])dtde.getTransferable(

                    ).getTransferData(TransferableNode.IMAGE_FLAVOR);

            rect2D = (Rectangle[])dtde.getTransferable(

                    ).getTransferData(TransferableNode.REC_FLAVOR);

            m_ptOffset = (Point)dtde.getTransferable(

                    ).getTransferData(TransferableNode.POINT_FLAVOR);

            // All stacked images step by the first row's height.
            m_ImageHeight = rect2D[0].height;
            
            Point location = new Point(dtde.getLocation());
            // temp moves down once per image while location stays at the pointer, so every node is
            // checked against the same point.
            Point temp = new Point(dtde.getLocation());

            int action = dtde.getDropAction();
            boolean dropAllowed = true;
            
            int n = 0;

            if(operation == 1)
            tree.autoscroll(location);
            
            ///////////////////////////////////////////////
            // Check if all can be dropped at all positions
            //////////////////////////////////////////////
            
            for (Object node : nodes) {
                 // image should paint even if dropAllowed is false.
                if(drawImage){  
                    paintImage(n,temp);
                    temp.y += m_ImageHeight;
                }

                n++;  
                 
                if(!canPerformAction(tree,node,action,location)) {
                   dropAllowed = false;
                }
            }
             
            if (dropAllowed) {
                dtde.acceptDrag(action);
            } else {
                dtde.rejectDrag();
            }
        }
        catch(Exception e){
            e.printStackTrace ();
            dtde.rejectDrag();
        }
    }

    
    @Override
	public final void dragExit(DropTargetEvent dte) {
        // Repaints the areas where the images were last drawn, erasing them when the pointer
        // leaves.
        for (int i = 0; i < m_Paths;i++)
            if(drawImage)
                clearImage(i);
    }

    
    @Override
	public final void dragOver(DropTargetDragEvent dtde) {
        dragEnterOver(dtde,1);
    }
    
    
    @Override
	public final void dropActionChanged(DropTargetDragEvent dtde) {
        dragEnterOver(dtde,2);
    }
    

    
    /**
     * Erases the images, then for each node that canPerformAction allows, takes the row under the
     * pointer as the target. A node whose check fails, or with no row under the pointer, is
     * skipped without failing the drop; a target component that is neither a Node nor a String
     * fails it.
     */
    @Override
	public final void drop(DropTargetDropEvent dtde) {

        try{
            Transferable tr = dtde.getTransferable();

            Object[] nodes = (Object[])tr.getTransferData(TransferableNode.NODE_FLAVOR);

            image = (BufferedImage[])tr.getTransferData(TransferableNode.IMAGE_FLAVOR);

            rect2D = (Rectangle[])dtde.getTransferable(

                    ).getTransferData(TransferableNode.REC_FLAVOR);

            m_ptOffset = (Point)dtde.getTransferable(

                    ).getTransferData(TransferableNode.POINT_FLAVOR);
            
            int action = dtde.getDropAction();
            
            Point location = dtde.getLocation();
            boolean dropped = true;

            int n = 0;
            for (Object nd : nodes) {

            if(drawImage){
                clearImage(n);
            }

            n++;

            if (tr.isDataFlavorSupported(TransferableNode.NODE_FLAVOR)
                    && canPerformAction(tree, nd, action, location)) {

                TreePath path = tree.getPathForLocation(location.x, location.y);

                if (path != null) {
                    Object node = path.getLastPathComponent();
                
                    if (node instanceof Node) {      
                        // A leaf that is not a Treatment redirects the drop to its parent, so
                        // dropped items land beside it; a Treatment leaf or any non-leaf Node
                        // receives the drop itself.
                        if (((Node)node).isLeaf() && !(node instanceof Treatment)) {
                            node = path.getParentPath().getLastPathComponent();
                        }
                        // One false from executeDrop marks the whole drop unsuccessful.
                        if(! executeDrop(tree, nd, node, action)) {
                       		dropped = false;
                        }
                    }
                    else if(node instanceof String) {
                    	if(! executeDrop(tree, nd, node, action)) {
                    		dropped = false;
                    	}
                    }
                    else {
                    	dropped = false;
                    }
                }
            } 
                               
            }   
            // A successful drop is both accepted and completed with true; otherwise it is rejected
            // and completed with false.
            if (dropped) {
                dtde.acceptDrop(action);
                dtde.dropComplete(true);
            } else {
                dtde.rejectDrop();
                dtde.dropComplete(false);
            }
        }
        catch(Exception e){
            e.printStackTrace (System.out);
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    /**
     * Subclass decides per node whether the action is allowed at the location; it runs for every
     * node on each enter, over and action-change event and again at drop.
     */
    public abstract boolean canPerformAction(TreeTableCellRenderer target,
                                             Object draggedNode,
                                             int action,
                                             Point location);

    /**
     * Applies the change for one dragged node under the resolved parent; returning false fails the
     * whole drop.
     */
    public abstract boolean executeDrop(TreeTableCellRenderer tree,
                                        Object draggedNode,
                                        Object newParentNode,
                                        int action);


    /**
     * Repaints the area where image n was last drawn to erase it, then draws the image with its
     * top-left shifted back by the grab offset and records the new area in rect2D for the next
     * erase. Example: pt (120,200) with offset (15,6) draws at (105,194).
     */
    private final void paintImage(int n,Point pt) {

        if(n < 0 ){System.out.println("paintImage:n < 0");return;}
    
        Graphics g = null;
        if(treetable == null){
            tree.paintImmediately(rect2D[n].getBounds());
            g = tree.getGraphics();
        }
        else{
            treetable.paintImmediately(rect2D[n].getBounds());
            g = treetable.getGraphics();
        }
        
    	int x = (pt.x - m_ptOffset.x );
    	int y = (pt.y - m_ptOffset.y );
        
        rect2D[n].setRect(x, y, image[n].getWidth(),image[n].getHeight());
            
        if(image[n] == null){System.out.println("image[" + n + "] is null");return;}
        if(g == null){System.out.println("tree graphics is null");return;}
        if(treetable != null){
            g.drawImage(image[n], x, y,treetable);
        }
        else{
            g.drawImage(image[n], x, y,tree);
        }

    }

    /**
     * Repaints the last-drawn area of image n on the table if present, otherwise on the tree, so
     * the image disappears; a negative index prints a message and returns.
     */
    private final void clearImage(int n) {

        if(n < 0 ){System.out.println("clearImage:n < 0");return;}

        if(treetable != null){
            treetable.paintImmediately(rect2D[n].getBounds());
        }
        else{
            tree.paintImmediately(rect2D[n].getBounds());
        }
    }

}
