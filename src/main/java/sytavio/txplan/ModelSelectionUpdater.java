/*
 * Turns left-clicks on the tree into a selection on the Mouth model. Later on the event thread, it
 * reads the selected tree paths. A Group adds the note selections of all its problems; a Node adds
 * its non-empty note selection and joins the node list. Clicking the single selected node again
 * while the model already holds exactly that selection clears both the tree and the model;
 * otherwise the gathered selection is set on the model.
 */
package sytavio.txplan;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;

public class ModelSelectionUpdater implements MouseListener, MouseMotionListener
	{	
	LinkedList<Node> selection;
    TreeTableCellRenderer  tree;
	Mouth model;
	
	/**
	 * The minimum selected row after the previous click, or -1 when nothing was selected; it is
	 * compared on the next click to detect a repeat.
	 */
	int lastClick = -1 ;
	
	public ModelSelectionUpdater(TreeTableCellRenderer tree, Mouth m ){this.tree=tree;this.model=m;}
	
	public void mouseMoved( MouseEvent e ){}
	    
	public void mouseDragged( MouseEvent e ){}

	public void mouseClicked(final MouseEvent me)
		{
		if(!SwingUtilities.isLeftMouseButton(me)) return;
		
		// The work runs later on the event thread; me is final so the click position can still be
		// read there.
		SwingUtilities.invokeLater(new Runnable(){
		
		public void run(){
			PlainSelection select = new PlainSelection();
			TreePath[] tp = tree.getSelectionPaths();
			selection = new LinkedList<Node>();
			if (tp!=null)
			{
				for(TreePath t:tp)
				{
					Object o =t.getLastPathComponent();
					if(o instanceof Group)
					{
						// Group problems are added even when their selection is empty, and the
						// group is not added to the node list, so clicking a group never counts as
						// a repeat.
						for (Node n:((Group)o).m_Problems)
						{
							if(n.getNote()!=null)
							{
								select.add(n.getNote().getSelection());
							}
						}
					}
					else if(o instanceof Node)
					{	
						Node n = (Node)o;
						if(n.getNote()!=null&&!n.getNote().getSelection().isEmpty())
						{
							select.add(n.getNote().getSelection());
						}
						selection.add((Node)o);
					}
				}
			}
	
			// clicking the already selected single node again clears the selection
			boolean sameProblemClicked = false;
			TreePath clickedOn = tree.getPathForLocation( me.getX(), me.getY());
			if(clickedOn!=null&&tp!=null&&tp.length==1){
			Object o = clickedOn.getLastPathComponent();
			
			for(Node n:selection)
				if(n==o)
				{
					sameProblemClicked = true;
					break;
				}
				
			if(	sameProblemClicked)
			{
				int currentR1 = tree.getMinSelectionRow();
				// A repeat needs the same minimum row as last time, a non-empty gathered
				// selection, and a model selection string equal to it. Example: clicking row 3
				// twice clears the selection; the clear sets lastClick to the now-empty minimum
				// row, so a third click selects again.
				if(currentR1==lastClick && !select.isEmpty() && model.getSelection().getPlainSelection().asString().equals(select.asString()))
				{
					sameProblemClicked = true;
					tree.setSelectionRow(-1);
					model.setSelection(new PlainSelection());
				}
				else
					sameProblemClicked = false;
			}
			}
			if(!sameProblemClicked)
			{
				model.setSelection(select);
			}
			if(tp==null){lastClick=-1;}
			else
			lastClick = tree.getMinSelectionRow();
		}});	
		}
	
	    public void mouseEntered( MouseEvent e ){}
	    
	    public void mouseExited(  MouseEvent e ){}
	    
	    public void mousePressed( MouseEvent e ){}

	    public void mouseReleased(MouseEvent e ){}
				

	}
