/*
 * Renders each UpdateHistoryTreeNode of a JTree as a new panel that holds a status icon and an
 * HTML description. Date and person category rows show their label followed by the number of
 * leaves under them. History leaves show the latest update time, a short label taken from the
 * attributes of their first history and, if several histories are composed, their count; leaves
 * also get an approval tooltip. The icon depends on the node kind, on whether the row is expanded
 * and on whether any history below it is unapproved. The text width comes from the tree width
 * minus an indent for the node's level, so long text wraps inside the row.
 */
package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultTreeCellRenderer;

import sytavio.res.ResDR;

import cyrerex.LAFConstants;

import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class UpdateHistoryTreeCellRenderer extends DefaultTreeCellRenderer 
{
	/**
	 * Icons are loaded once when the class loads and are shared by every renderer instance.
	 */
	protected static Icon m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");
	protected static Icon m_NoApprovalRequiredIcon = ResDR.loadIcon("i_ch_no_approval_required.png");
	protected static Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
	public static Icon m_ExpandedIcon = ResDR.loadIcon("i_ch_expanded.png");

	protected static Icon m_ApprovedExpiresIcon = ResDR.loadIcon("i_ch_approved_expires.png");
	protected static Icon m_ApprovedExpiredIcon = ResDR.loadIcon("i_ch_approved_expired.png");
	public static Icon m_CollapsedIcon = ResDR.loadIcon("i_ch_collapsed.png");
	
	public static Icon m_CollapsedReqApprIcon = ResDR.loadIcon("i_ch_collapsed_requires_approval.png");
	public static Icon m_CollapsedApprovedIcon = ResDR.loadIcon("i_ch_collapsed_approved.png");
	public static Icon m_ExpandedReqApprIcon = ResDR.loadIcon("i_ch_expanded_requires_approval.png");
	public static Icon m_ExpandedApprovedIcon = ResDR.loadIcon("i_ch_expanded_approved.png");

	public static Icon m_EmptyIcon = null;
	
	/**
	 * Passed to leaf nodes when they build their approval tooltip.
	 */
	private MedHistManager m_HistoryMgr = null;
			
	public UpdateHistoryTreeCellRenderer(MedHistManager aHistoryMgr)
	{
		super();
		m_HistoryMgr = aHistoryMgr;
	}
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{ 
		String description = "";
		String toolTipText = null;
		
		// Any value that is not an UpdateHistoryTreeNode, null included, renders as an empty
		// label.
		if (value == null || (value instanceof UpdateHistoryTreeNode) == false)
		{
			return new JLabel("");			
		}
		
		UpdateHistoryTreeNode theNode = (UpdateHistoryTreeNode)value;

		boolean isDateNode = theNode.isDateCategory();
		boolean isPersonNode = theNode.isPersonCategory();
		
		// Create description
		if (isDateNode)
		{
			// The string contains integer which defines the leaf count. 
			int itemsCount = theNode.getLeafCount();
			// getLeafCount counts every leaf below the node, so a date with two persons of three
			// leaves each shows "(6)"; composed histories are not tree children and are not
			// counted.
			description = RxTimeTools.formatDate(theNode.getDate()) + " (" + Integer.toString(itemsCount) + ")";
		}
		else
		{
			if (isPersonNode)
			{
				// The string contains integer which defines the leaf count.
				int itemsCount = theNode.getLeafCount();
				description = theNode.getName() + " (" + Integer.toString(itemsCount) + ")";
			}
			else
			{
				int count = 0;
				CMedicalHistory theHistory = null;
				// For a leaf this list is its own history followed by its composed chain, so a
				// leaf with two composed updates gives count 3 and a trailing " (3)".
				LinkedList medicalHistories = theNode.getCMedicalHistories();
				count = medicalHistories.size();
				if (count > 0)
				{
					theHistory = (CMedicalHistory)medicalHistories.getFirst();
				}
				
				if (theHistory != null)
				{
					// getTime returns the latest time found along the composed chain, not only the
					// first history's time.
					String theTime = RxTimeTools.formatTime(theNode.getTime());
					description = theTime + "  " + getDescriptionString(theHistory);
					if (count > 1)
					{
						description += " (" + Integer.toString(count) + ")";
					}
				}

				// Tooltip
				toolTipText = theNode.getToolTip(m_HistoryMgr.getDentalNotesMgr());
			}
		}

		// A new panel is built on every call, so each row gets its own layout and size.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		if (selected)
		{
			p.setBackground(LAFConstants.TAB_BLUE);
		}
		else
		{
			if (isDateNode)
			{
				p.setBackground(Color.WHITE);
			}
			else
			{
				p.setBackground(Color.WHITE);
			}
		}
		
		// Icon
		Icon theIcon = getIcon(theNode, expanded);
		JLabel theIconLabel = new JLabel(theIcon);
		theIconLabel.setOpaque(false);
		
		JPanel iconPanel = new JPanel();
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.Y_AXIS));
		iconPanel.setOpaque(false);
		// The strut places the icon 2 pixels below the top of the row.
		iconPanel.add(Box.createVerticalStrut(2));
		iconPanel.add(theIconLabel);
		
		p.add(iconPanel);
		
		// The description is parsed as HTML, so any markup in names or titles is interpreted
		// rather than shown literally.
		JEditorPane descriptionText = new JEditorPane("text/html", description);
		descriptionText.setEditable(false);
		descriptionText.setOpaque(false);

		Font theFont = UIManager.getFont("Label.font");
		// Without this rule the HTML body would use the editor pane's default font instead of the
		// look and feel's label font and size.
		String bodyRule = "body { font-family: " + theFont.getFamily() + "; " +
		                  "font-size: " + theFont.getSize() + "pt; }";
		((HTMLDocument) descriptionText.getDocument()).getStyleSheet().addRule(bodyRule);
				
		// Matches the tree depth (date 0, person 1, leaf 2) and is used only to subtract the
		// indentation from the available width.
		int level;
		if (isDateNode)
		{
			level = 0;
		}
		else
		{
			if (isPersonNode)
			{
				level = 1;
			}
			else
			{
				level = 2;
			}
		}

		// Width left for the text after the indentation of the tree level
		int width = (tree.getWidth() - 20*level) + 3 - 40;
		// Sizing to the target width with a very large height first makes getPreferredSize report
		// the wrapped height for that width. All sizes are then fixed at that width and one pixel
		// less height, so the BoxLayout can neither widen nor stretch the pane. For a 300 pixel
		// tree and a leaf, the width is 300 - 40 + 3 - 40 = 223.
		descriptionText.setSize(new Dimension(width, 9999));
		Dimension d = descriptionText.getPreferredSize();
		descriptionText.setMinimumSize(new Dimension(width, (int)d.getHeight() - 1));
		descriptionText.setPreferredSize(new Dimension(width, (int)d.getHeight() - 1));
		descriptionText.setMaximumSize(new Dimension(width, (int)d.getHeight() - 1));
		descriptionText.setSize(new Dimension(width, (int)d.getHeight() - 1));

		p.add(descriptionText);

		// Tooltip
		p.setToolTipText(toolTipText);
		// Category rows pass null here, which clears any tooltip left over from a previous row.
		setToolTipText(toolTipText);
		return p;
	}
	
	/**
	 * Uses the first attribute whose category is not 6 as the label. If another such attribute
	 * follows, ", ..." is appended and the loop stops. For categories 6, 1, 2 the result is the
	 * chief concern label plus ", ...". Categories outside 1 to 5 leave the text empty.
	 */
	private String getDescriptionString(CMedicalHistory aHistory)
	{
		String theDescription = "";
		
		if (aHistory.getAttributeCount() > 0)
		{
			for (MedHistAttr theAttr : aHistory.getAttributes()) 
			{
				int theCat = MedicalHistoryCategory.getAttributeCategory(theAttr);
				if (theCat == 6)
				{
					// Attributes of this category are not shown
					continue;
				}

				if (theDescription.length() > 0)
				{
					theDescription += ", ...";
					break;
				}
				
				if (theCat == 5)
				{
					// If no item matches the attribute group, the text stays empty, so the next
					// visible attribute can still supply the label.
					MedicalHistoryItem anItem = MedicalHistoryCategory.getMedicalHistoryItem(theAttr.getAttrGroup());
					if (anItem != null)
					{
						theDescription = anItem.getFullTitle();
					}
				}
				else if (theCat == 1)
				{
					theDescription = ResDR.L_CHIEF_CONCERN;
				}
				else if (theCat == 2)
				{
					theDescription = ResDR.L_VITAL_SIGNS;
				}
				else if (theCat == 4)
				{
					theDescription = "Doctor Contact";
				}
				else if (theCat == 3)
				{
					theDescription = "Pregnant Status";
				}
			}
		}
		
		return theDescription;
	}

	/**
	 * Category nodes pick between the expanded and collapsed icon sets, and leaves use the plain
	 * approval icons. In each case the requires-approval variant is used when containsUnapproved
	 * finds any unapproved history.
	 */
	private Icon getIcon(UpdateHistoryTreeNode aNode, boolean expanded)
	{
		if (aNode == null)
		{
			return null;
		}
		
		Icon theIcon = m_EmptyIcon;
		
		
		if (aNode.isPersonCategory() || aNode.isDateCategory())
		{
			// Category = Person or date
			boolean isUnapproved = aNode.containsUnapproved();
			if (expanded)
			{
				if (isUnapproved)
				{
					theIcon = m_ExpandedReqApprIcon;
				}
				else
				{
					theIcon = m_ExpandedApprovedIcon;
				}
			}
			else
			{
				if (isUnapproved)
				{
					theIcon = m_CollapsedReqApprIcon;
				}
				else
				{
					theIcon = m_CollapsedApprovedIcon;
				}
			}
		}
		else
		{
			// Leaf node
			if (aNode.containsUnapproved())
			{
				theIcon = m_RequiresApprovalIcon;
			}
			else
			{
				theIcon = m_ApprovedIcon;
			}
		}

		return theIcon;
	}

}
