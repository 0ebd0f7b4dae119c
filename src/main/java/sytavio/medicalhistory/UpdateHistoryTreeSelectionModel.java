/*
 * Extends Swing's default tree selection model to report the selected history tree nodes and the
 * unapproved histories beneath them. getSelectedUnapprovedHistories builds on getSelectedNodes: it
 * expands each selected node into its histories, keeps only the unapproved ones and removes
 * duplicates.
 */
package sytavio.medicalhistory;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import evronia.types.CMedicalHistory;

public class UpdateHistoryTreeSelectionModel extends DefaultTreeSelectionModel 
{
	/** Returns the selected nodes. */
	public LinkedList<UpdateHistoryTreeNode> getSelectedNodes()
	{
		// selection is the inherited array of selected paths. Null or empty gives a new empty
		// list.
		if (selection == null || selection.length == 0)
		{
			return new LinkedList();
		}
		
		LinkedList theNodes = new LinkedList();
		
		try
		{
			TreePath[] theSelection = selection;
	        for (int i=0; i < theSelection.length; i++) 
	        {
	            // A path ending in something that is not a DefaultMutableTreeNode makes the cast
	            // throw. The exception is printed, and the nodes collected so far are returned.
	            DefaultMutableTreeNode n = (DefaultMutableTreeNode) theSelection[i].getLastPathComponent();
	            if (n instanceof UpdateHistoryTreeNode)
	            {            
		            theNodes.add((UpdateHistoryTreeNode)n);
	            }
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		
		return theNodes;
	}	
	

	/** Returns the selected unapproved histories. */
	public LinkedList<CMedicalHistory> getSelectedUnapprovedHistories()
	{
		LinkedList theNodes = new LinkedList();
		
		// Get selected nodes
		LinkedList<UpdateHistoryTreeNode> selectedNodes = getSelectedNodes();
		
		LinkedList theSelectedHists = new LinkedList();
		// Collect the histories of the selected nodes.
		for (Iterator<UpdateHistoryTreeNode> iterator = selectedNodes.iterator(); iterator.hasNext();) 
		{
			UpdateHistoryTreeNode aNode = iterator.next();
			// A selected category contributes every history below it, so selecting a date and one
			// of its leaves brings the same history in twice.
			theSelectedHists.addAll(aNode.getCMedicalHistories());
		}
		
		// Of the selected histories get them which required approval.
		for (Iterator iterator = theSelectedHists.iterator(); iterator.hasNext();)
		{
			CMedicalHistory aMedHist = (CMedicalHistory)iterator.next();
			if (aMedHist.isApproved() == false)
			{
				// The equality check keeps only the first occurrence and preserves the order of
				// first appearance; each check scans the list built so far.
				if (theNodes.contains(aMedHist) == false)
				{
					theNodes.add(aMedHist);
				}
			}
		}
		
		return theNodes;
	}
}
