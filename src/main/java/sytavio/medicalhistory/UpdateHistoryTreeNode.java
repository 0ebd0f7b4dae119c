/*
 * Builds nodes for a three-level history tree: date categories, person categories under them, and
 * history leaves. A leaf wraps one CMedicalHistory and can head a chain of further leaves joined
 * by compose; that chain is separate from the Swing children. Queries walk the children of
 * category nodes recursively and walk the composed chain of leaves, in order to collect histories,
 * detect unapproved ones, find the latest time or approval, and locate a leaf by condition or
 * attribute category. A person node has no date of its own and reads it from its parent, so it
 * must be inserted under a date node before getDate returns anything but 0.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import sytavio.notes.DentalNotesMgr;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class UpdateHistoryTreeNode extends DefaultMutableTreeNode 
{
    /**
     * Each constructor sets at most one of these flags, so every node is a date category, a person
     * category or a history leaf.
     */
    private boolean m_isDateCategory = false;
    private boolean m_isPersonCategory = false;
    private int m_date = 0;
    private CMedicalHistory m_medHist = null;
    /**
     * The next leaf merged into this one. Together these links form a singly linked chain that is
     * never added to the tree.
     */
    private UpdateHistoryTreeNode m_composedInstance = null;
    private int m_personId = 0;
    private String m_name = "";
    
    /** Initializes an empty node. Date is used to separate the nodes. */
    public UpdateHistoryTreeNode(int aDate) 
    {
        super();
        m_isDateCategory = true;
        m_date = aDate;
    }

    /** Initializes a node. A CMedicalHistory defines the date. */
    public UpdateHistoryTreeNode(CMedicalHistory aHist) 
    {
        super();
        m_medHist = aHist;
    }

    /** Initializes a node. Person id and name is used to separate the nodes. */
    public UpdateHistoryTreeNode(int aPersonID, String aName) 
    {
        super();
        m_isPersonCategory = true;
        m_name = aName;
        m_personId = aPersonID;
    }
    
    /**
     * Composes many history to one.
     * When getting approval, only the latest history is shown.
     */
    public void compose(UpdateHistoryTreeNode aNewHist)
    {
    	// The new node is appended at the end of the chain by recursion, so calling A.compose(B)
    	// and then A.compose(C) gives the chain A, B, C.
    	if (m_composedInstance == null)
    	{
    		m_composedInstance = aNewHist;
    	}
    	else
    	{
    		m_composedInstance.compose(aNewHist);
    	}
    }
    
    public boolean isDateCategory()
    {
        return m_isDateCategory;
    }

    public boolean isPersonCategory()
    {
        return m_isPersonCategory;
    }
    
    /** Returns an integer which defines the date. */
    public int getDate()
    {
    	int theDate = 0;
    	
    	// Leaves use only their own history's updated date; composed histories are not consulted.
    	if (isDateCategory())
        {
        	theDate = m_date;
        }
    	else if (isPersonCategory())
    	{
    		// Ask date from parent.
    		TreeNode aNode = getParent();
    		if (aNode != null && aNode instanceof UpdateHistoryTreeNode)
    		{
    			UpdateHistoryTreeNode aPNode = (UpdateHistoryTreeNode) aNode;
    			theDate = aPNode.getDate();
    		}
    	}
        else
        {
        	if (m_medHist != null)
        	{
        		theDate = m_medHist.getUpdatedDate();
        	}
        }
    	
    	return theDate;
    }

    /** Returns an integer which defines the latest update time. */
    public int getTime()
    {
    	int myTime = 0;
        // Returns the maximum over the whole chain. For example, own 1000 and composed times 1200
        // and 900 give 1200. Only times are compared, not dates, and category nodes return 0.
        if (m_medHist != null)
        {
        	myTime = m_medHist.getUpdatedTime(); 
        }
        
        int compTime = 0;
    	if (m_composedInstance != null)
    	{
    		compTime = m_composedInstance.getTime();
    	}

    	if (compTime > myTime)
    	{
    		return compTime;
    	}
    	else
    	{
        	return myTime;
    	}
    }

    /** Returns the name. Empty string if isPersonCategory() == false. */
    public String getName()
    {
        return m_name;
    }
    
    /** Returns the id of the person. 0 if isPersonCategory() == false. */
    public int getPersonId()
    {
        return m_personId;
    }
    
    /** Returns a tool tip. */
    public String getToolTip(DentalNotesMgr aMgr)
    {
    	String theToolTip = null;
    	
    	// Only leaves get a tooltip; categories return null.
    	if (isCategory()	== false)
    	{
    		MedHistAttr theApproval = getLastApproval();
    		if (theApproval != null)
    		{
    			// The approver id is held in the attribute's int value. A missing name becomes an
    			// empty string so the tooltip never shows "null".
    			String approverName = DentalNotesMgr.getName(theApproval.getIntValue());
    			if (approverName == null)
    			{
    				approverName = "";
    			}
    			

    	        // The approval attribute stores its date in the reference and its time in the
    	        // group, and getLastApproval compares the same two fields.
    	        String theDate = RxTimeTools.formatDate(theApproval.getAttrReference());
    	        String theTime = RxTimeTools.formatTime(theApproval.getAttrGroup());
    			
    	        theToolTip = "<html><body><table><tr><th><div style=\"text-align:left\">Last Approval</div><td>" + theDate + "<td>" + theTime + "<td>" + approverName + "</tr></table></html>";
    		}
    	}
    	
    	return theToolTip;
    }
    
    private MedHistAttr getLastApproval()
    {
    	// Finds the latest type-14 attribute along the composed chain. When both dates and both
    	// times are equal, the approval from the chain wins over this node's own. The result is
    	// null if no history in the chain has one.
    	MedHistAttr ownApproval = null;
    	if (m_medHist != null)
    	{
    		// Attribute type of the approval
    		ownApproval = m_medHist.getAttrOfType(14);
    	}
    	
    	MedHistAttr compApproval = null;
    	if (m_composedInstance != null)
    	{
    		compApproval = m_composedInstance.getLastApproval();
    	}

    	MedHistAttr theUltimateApproval = null;
    	if (ownApproval == null && compApproval != null)
    	{
    		theUltimateApproval = compApproval;
    	}
    	else if (ownApproval != null && compApproval == null)
    	{
    		theUltimateApproval = ownApproval;
    	}
    	else if (ownApproval != null && compApproval != null)
    	{
    		// Compare date and time to find the latest.
    		int ownDate = ownApproval.getAttrReference();
    		int ownTime = ownApproval.getAttrGroup();
    		int compDate = compApproval.getAttrReference();
    		int compTime = compApproval.getAttrGroup();
    		if (ownDate > compDate || (ownDate == compDate && ownTime > compTime))
    		{
    			theUltimateApproval = ownApproval;
    		}
    		else
    		{
    			theUltimateApproval = compApproval;
    		}
    	}
    	
    	return theUltimateApproval;
    }
    
    /** Returns a list of CMedicalHistory items. */
    public LinkedList<CMedicalHistory> getCMedicalHistories()
    {
    	// Category nodes concatenate their children's lists in child order, depth first. Leaves
    	// return their own history followed by the composed chain's histories.
    	LinkedList theItems = new LinkedList();

    	if (isCategory())
    	{
    		int childCount = getChildCount();
    		for (int i = 0; i < childCount; ++i)
    		{
    			Object aChild = getChildAt(i);
    			if (aChild instanceof UpdateHistoryTreeNode)
    			{
    				UpdateHistoryTreeNode aHistTreeNode = (UpdateHistoryTreeNode)aChild;
    	    		theItems.addAll(aHistTreeNode.getCMedicalHistories());
    			}
    		}
    	}
    	else
    	{
    		// A leaf without a history returns an empty list and does not visit its composed
    		// chain.
    		if (m_medHist != null)
        	{
    			theItems.add(m_medHist);
    			if (m_composedInstance != null)
    			{
    				theItems.addAll(m_composedInstance.getCMedicalHistories());
    			}
        	}
    	}
    	
    	return theItems;
    }
    
    /** Returns if the node is a category node. */
    public boolean isCategory()
    {
    	if (isPersonCategory() || isDateCategory())
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /** Returns if the category contains unapproved items. */
    public boolean containsUnapproved()
    {
		boolean requiresApproval = false;
    	// A leaf is unapproved if its own history is unapproved; otherwise the answer comes from
    	// the rest of its composed chain.
    	if (isCategory() == false)
    	{
    		if (m_medHist.isApproved())
    		{
    			if (m_composedInstance != null)
    			{
    				requiresApproval = m_composedInstance.containsUnapproved();
    			}
    		}
    		else
    		{
    			requiresApproval = true;
    		}
    		return requiresApproval;
    	}
    	
    	try
    	{
    		// Stops at the first child that reports an unapproved history. If an exception occurs,
    		// it is logged and the value reached so far is returned.
    		int childCount = getChildCount();
    		for (int i = 0; i < childCount; ++i)
    		{
    			Object t = getChildAt(i);
    			if (t instanceof UpdateHistoryTreeNode)
    			{
    				UpdateHistoryTreeNode aNode = (UpdateHistoryTreeNode)t;
    				requiresApproval = aNode.containsUnapproved();
    				if (requiresApproval)
    				{
    					break;
    				}
    			}
    		}
        }
    	catch (Exception e)
    	{
    		RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: containsUnapproved: ", e);
    	}
    	
    	return requiresApproval;
    }

    /** 
     * Goes through the children and returns the first node whose history contains the condition.
     */
    public UpdateHistoryTreeNode getContainerNodeForCondition(int aCondition)
    {
    	UpdateHistoryTreeNode theItem = null;
    	
    	// A leaf checks only its own history, not its composed chain.
    	if (isCategory() == false)
    	{
    		if (m_medHist.containAttributesForCondition(aCondition))
    		{
    			theItem = this;
    		}
    		else
    		{
    			theItem = null;
    		}
    		return theItem;
    	}
    	
    	try
    	{
    		// Searches depth first in child order and returns the first matching leaf, or null.
    		int childCount = getChildCount();
    		for (int i = 0; i < childCount; ++i)
    		{
    			Object aChild = getChildAt(i);
    			if (aChild instanceof UpdateHistoryTreeNode)
    			{
    				UpdateHistoryTreeNode aNode = (UpdateHistoryTreeNode)aChild;
    				theItem = aNode.getContainerNodeForCondition(aCondition);
    				if (theItem != null)
    				{
    					break;
    				}
    			}
    		}
        }
    	catch (Exception e)
    	{
    		RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: getContainerNodeForCondition: ", e);
    	}
    	
    	return theItem;
    }
    
    /** 
     * Goes through the children and returns the first node whose history contains attributes of the category.
     */
    public UpdateHistoryTreeNode getContainerNodeForCategory(int aCategory)
    {
    	UpdateHistoryTreeNode theItem = null;
    	
    	// As in the condition search, only the leaf's own history is examined, and the first match
    	// in child order is returned.
    	if (isCategory() == false)
    	{
    		if (MedHistTools.getAllContainedAttrCategories(m_medHist).contains(aCategory))
    		{
    			theItem = this;
    		}
    		else
    		{
    			theItem = null;
    		}
    		return theItem;
    	}
    	
    	try
    	{
    		int childCount = getChildCount();
    		for (int i = 0; i < childCount; ++i)
    		{
    			Object aChild = getChildAt(i);
    			if (aChild instanceof UpdateHistoryTreeNode)
    			{
    				UpdateHistoryTreeNode aNode = (UpdateHistoryTreeNode)aChild;
    				theItem = aNode.getContainerNodeForCategory(aCategory);
    				if (theItem != null)
    				{
    					break;
    				}
    			}
    		}
        }
    	catch (Exception e)
    	{
    		RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: getContainerNodeForCategory: ", e);
    	}
    	
    	return theItem;
    }
}
