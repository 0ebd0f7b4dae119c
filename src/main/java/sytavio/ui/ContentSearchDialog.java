/*
 * Searches the clinical-content menu tree for a text and shows matches as a tree of their ancestor
 * labels in a modeless, undecorated dialog placed under an anchor component. setSearchString
 * starts at the root descriptor's UI root, findChild walks tabs, buttons, popups and dental menu
 * items while building a ';'-separated path of stripped labels, and each match hands its path to
 * addNode, which merges it into the result tree. Each search builds a new root and model, so
 * earlier results are dropped.
 */
package sytavio.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.Descriptor;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menueditor.UIRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class ContentSearchDialog extends JDialog
{
	RootDesc m_CC;
	UIRoot m_UIRoot;

	JButton m_CloseButton;
	JTree m_ResultTree;
	JScrollPane m_ResultContainer;
	

	MyTreeModel m_Model;
	
	DefaultMutableTreeNode m_Root;
	JLabel titleLabel;
	
	/**
	 * Number of matches in the current search; a match counts even when its path already exists in
	 * the tree.
	 */
	int m_HitCount;
	
	public ContentSearchDialog(RootDesc cc, Mouth mouth, JComponent anchorForPositioning)
	{
    	super(SwingUtilities.getWindowAncestor(anchorForPositioning), "Search Clinical Content", Dialog.ModalityType.MODELESS);
    	m_CC = cc;
    	setUndecorated(true);
    	AbstractAction close = new AbstractAction()
    	{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only hides the dialog, so the same instance can be shown again for later
				// searches.
				ContentSearchDialog.this.setVisible(false);
			}
    	};
    	
    	setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    	JPanel title = new JPanel();
    	title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
    	title.setBackground(LAFConstants.TAB_BLUE);
    	titleLabel = new JLabel("Search Clinical Content");
    	m_CloseButton = new JButton(close);
    	m_CloseButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    	m_CloseButton.setIcon(ResImg.loadIcon("i_image_close_16.png"));
    	m_CloseButton.setBackground(LAFConstants.TAB_BLUE);
    	title.add(titleLabel);
    	title.add(Box.createHorizontalGlue());
    	title.add(m_CloseButton);
    	getRootPane().setBorder(BorderFactory.createLineBorder(LAFConstants.BORDER_LINE_COLOR));
    	m_UIRoot = m_CC.getUIRoot();
		UITools.centerOnComponent(anchorForPositioning, this);
		// getLocationOnScreen throws IllegalComponentStateException unless the anchor is showing.
		Point pos = anchorForPositioning.getLocationOnScreen();
		Dimension parentSize = anchorForPositioning.getSize(); 
		

    	m_ResultTree = new JTree();
    	m_ResultContainer = new JScrollPane(m_ResultTree);
    	
    	add(title);
    	add(m_ResultContainer);
    	pack();
    	// Overrides the earlier centering: same x and width as the anchor, top edge at the
    	// anchor's bottom, height fixed at 300; an anchor at (100,50) sized 400x30 gives bounds
    	// (100,80,400,300).
    	setBounds(pos.x, pos.y + parentSize.height, parentSize.width, 300);
	}

	public void setSearchString(String str)
	{
		m_Root = new DefaultMutableTreeNode();
		m_Model = new MyTreeModel(m_Root);
		m_HitCount = 0;
		// The query is lowercased once here and each label in findChild, making matching
		// case-insensitive; a null str throws here.
		findChild(m_UIRoot, str.toLowerCase(), "");
		
		titleLabel.setText("Search Clinical Content (" + m_HitCount + " results)");
		
		m_ResultTree.setModel(m_Model);
		m_ResultTree.setRootVisible(false);
		m_ResultTree.setShowsRootHandles(true);
		
		// open all
		for(int i = m_Root.getChildCount() -1; i >= 0 ; --i)
			m_ResultTree.expandRow(i);

		
	}

	/**
	 * Depth-first walk. parentName is a local String, so labels appended in one call extend only
	 * that node's subtree, never its siblings. A hidden Descriptor prunes its whole subtree, while
	 * a hidden DentalMenuItem is left out of matching and the path but its children are still
	 * searched.
	 */
	private void findChild(DragableNode desc, String str, String parentName)
	{
		if(desc instanceof Descriptor)
		{
			Descriptor d = (Descriptor)desc;
			if(d.m_Hidden)
				return;
			// Only tab, button and popup labels join the path and are matched; other descriptors,
			// and the UIRoot itself, pass through without adding a label.
			if((desc instanceof TabDesc || desc instanceof ButtonDesc || desc instanceof PopupDesc) && !(desc instanceof UIRoot))
			{
				String text = StrTools.stripTags(desc.getNodeText());
				parentName += text + ";";
				// With path "Exam;" and a button labelled "Caries", parentName becomes
				// "Exam;Caries;", which matches the query "car" and is added.
				if(text.toLowerCase().indexOf(str) >= 0)
				{
					m_HitCount++;
					addNode(parentName, m_Root);
				}
			}
				
			if(desc instanceof ButtonDesc)
			{
				ButtonDesc bdesc = (ButtonDesc)desc;
				// A button with a positive menu ID descends into that menu from the root
				// descriptor instead of its own children; an ID that yields no menu ends the
				// branch.
				if(bdesc.getMenuID() > 0)
				{
					DentalMenuItem menu = m_CC.getMenu(bdesc.getMenuID());
					if(menu != null)
					{
						findChild(menu, str, parentName);
					}
				}
				else
				{
					for(DragableNode child : d.m_Children)
					{
						findChild(child, str, parentName);
					}
				}
			}
			else
			{
				for(DragableNode child : d.m_Children)
				{
					findChild(child, str, parentName);
				}
			}
		}
		if(desc instanceof DentalMenuItem)
		{
			DentalMenuItem item = (DentalMenuItem)desc;
			if(!item.isHidden())
			{
				String text = StrTools.stripTags(item.getDescription());
				parentName += text + ";";
				if(text.toLowerCase().indexOf(str) >= 0)
				{
					m_HitCount++;
					addNode(parentName, m_Root);
				}
			}

			// Runs even for a hidden item, passing the path without that item's label.
			for(DentalMenuItem child : item.m_Children)
				findChild(child, str, parentName);
		}
	}
	
	/**
	 * Inserts one path under parent, one ';' segment per level, reusing a child whose label equals
	 * the segment. Trace for "Exam;Caries;": "Exam" is found or created, the rest "Caries;"
	 * recurses and is handled the same way, and the remaining "" splits into one empty part, so
	 * add stays null and recursion stops.
	 */
	private void addNode(String path, TreeNode parent)
	{
		String[] parts = path.split(";");
		String add = null;
		if(parts.length > 0 && parts[0].length() > 0)
			add = parts[0];
		else
		{
			if(path.length() > 0)
			{
				add = path;
			}
		}
		
		if(add == null || add.length() <= 0)
			return;
		
		int childCount = parent.getChildCount();
		boolean found = false;
		for(int i = 0; i < childCount; ++i)
		{
			TreeNode child = parent.getChildAt(i);
			if(child.toString().equals(add))
			{
				try
				{
					// Any exception from the recursive step is printed to standard output and not
					// rethrown.
					addNode(path.substring(add.length() + 1, path.length()), child);
				}
				catch (Exception ex) 
				{
					ex.printStackTrace(System.out);
				}
				found = true;
			}
		}
		if(!found)
		{
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(add);
			// Inserting through the model fires tree events so the shown JTree updates; new
			// children go after existing ones, keeping match order.
			m_Model.insertNodeInto(newNode, (DefaultMutableTreeNode)parent, childCount);
			try
			{
				addNode(path.substring(add.length() + 1, path.length()), newNode);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Adds nothing to DefaultTreeModel; it only gives the result model its own type.
	 */
	class MyTreeModel extends DefaultTreeModel
	{

		public MyTreeModel(TreeNode rootNode)
		{
			super(rootNode);
		}
		
	}

}
