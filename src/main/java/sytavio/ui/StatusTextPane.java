/*
 * Shows the case's non-graphical findings as a tree in a single tab, rebuilt from the mouth model
 * each time compileNonGraphicStatus runs. As a note listener it collects status-text notes through
 * addNote, and addedLastNote then rebuilds the tree. The rebuild gathers case-level and site
 * custom conditions into NonGraphicalStatusItem rows, merges site rows that share a descriptor and
 * attribute values, finalizes their texts and sorts them. It then groups them under
 * semicolon-separated category paths and restores the expanded state by node text. A shared
 * renderer wraps each row's HTML to the pane width. Selecting a leaf selects matching notes in the
 * case history panel, and expandNoteNode reveals a note's row. The dental record sits in a static
 * field that the static helpers read, so a pane must be constructed before they are called.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

/**
 * Non graphical findings panel.
 */
public class StatusTextPane extends JTabbedPane implements DentalNoteListener
{
    private JTextPane      m_TextPane;
    /**
     * Tree of findings and status texts; compileNonGraphicStatus gives it a new model on each
     * rebuild.
     */
    private JTree m_TextTree;
    private DefaultTreeModel m_TreeModel;
    /**
     * Hidden root of the current model, replaced together with m_TreeModel on each rebuild.
     */
    private NoteNode m_TreeRoot;

    /**
     * Size seen at the last rebuild, compared by the size and property listeners before they
     * rebuild again.
     */
    private Dimension m_OldSize;
    public static boolean m_HasAlertTab = false;
    public static boolean m_HasChiefConcernTab = false;
    public AlertTab m_AlertTab;
    public ChiefConcernTab m_ChiefConcernTab;
    /**
     * formatted texts of the status text notes given to us via the
     * {@link #addNote(ADentalNote)} method
     */
    private LinkedList<String> m_TextNotes = new LinkedList<String>();
    private LinkedList<NonGraphicalStatusItem> collection = new LinkedList<NonGraphicalStatusItem>();

    /**
     * Maps a formatted status text back to its note. Two notes with the same text keep two list
     * entries but share one key here, so both tree nodes end up pointing to the note added later.
     */
    private Hashtable<String,ADentalNote> m_StatusToDentalNotes = new Hashtable<String,ADentalNote>();
    /** pointer to the dental record */
    private static DentalRecord         m_DR;
    private JScrollPane m_Scroll;
    /**
     * HTML of every finding row joined with "<br>", reset at the start of each rebuild.
     */
    private String      m_NonGraphicStatus = "";
    /**
     * Icon for indented rows that repeat the previous row's site and category; its width also
     * sizes the renderer's icon column.
     */
    private static Icon m_EmptyLeaf = ResDR.loadIcon("i_ngf_empty_tree_leaf.png");
    /**
     * Renderer parts, created on the first rendered row and reused for every row after that.
     */
    private JEditorPane m_Editor = null;
    private JPanel m_Panel = null;
    private JLabel m_EditorLabel = null;
    private JPanel m_IconPanel = null;
    /**
     * Selection listener added by the last rebuild, kept so the next rebuild can remove it before
     * adding its own.
     */
    private TreeSelectionListener m_SelectionListener = null;
    
    /**
     * Constructor creates the statustext view.
     *
     * @param dr Pointer to dental record
     */
    public StatusTextPane(DentalRecord dr)
    {
        // Any exception during setup is printed with its stack trace, and the pane stays as far as
        // it was built.
        try
        {
            m_DR = dr;

            // This menu is shown on popup clicks in the tree and is also stored as a client
            // property of the tab pane below.
            JPopupMenu contextMenu1 = new JPopupMenu();
            JMenuItem item1a        = new JMenuItem("Enter A Free Text Finding");
            JMenuItem item1b        = new JMenuItem("Enter A Consultation");
            // Free-text action: wraps the free-text menu item in a MenuViewItem, shows the input
            // dialog, and creates a note on the current selection only when the dialog returns
            // true.
            ActionListener al1           = new ActionListener() {
                       public void actionPerformed(ActionEvent e)
                       {
                           try
                           {
                               DentalMenuItem freeTextItem = m_DR.getClinicalContent().getMenu
                                   (MenuRoot.FREE_TEXT_MENU_ID);
                               MenuViewItem mvi =
                                   new MenuViewItem(m_DR,"",freeTextItem);


                               if (InputDialog.getInput (m_DR,StatusTextPane.this,mvi,-1,-1,false))
                               {
                                   mvi.generateDentalNote(m_DR,m_DR.getModel(
                                      ).getCurrentSelection
                                                              (),0,0,false,false);
                               }
                           }
                           catch(Exception exc)
                           {
                               System.out.println("StatusTextPane:Free Text:"
                                                      +exc);
                               StackTraceElement ste[] = exc.getStackTrace();

                               for(StackTraceElement s:ste)
                               {
                                   System.out.println(s);
                               }
                           }
                       }
                   };
            // Consultation action: links the consult to the first note selected in the case
            // history panel.
            ActionListener al2 =
                new ActionListener() {
                       public void actionPerformed(ActionEvent e)
                       {
                           try
                           {
                               LinkedList<ADentalNote> allNotes =
                                   m_DR.getCaseHistoryPanel().
                                   getSelectedNotes(true);
                               // Stays 0 when no note is selected or the list is null.
                               int noteID = 0;

                            if (allNotes != null && allNotes.isEmpty() == false)
                            {
                                noteID = allNotes.getFirst().getNoteID();
                            }

                               CaseHistoryPanel.addConsult(noteID, StatusTextPane.this, false);
                           }
                           catch(Exception exc)
                           {
                               System.out.println("StatusTextPane:Consult:"
                                                      +exc);
                               StackTraceElement ste[] = exc.getStackTrace();

                               for(StackTraceElement s:ste)
                               {
                                   System.out.println(s);
                               }
                           }
                       }
                   };


            item1a.addActionListener(al1);
            item1b.addActionListener(al2);
            contextMenu1.add(item1a);
            contextMenu1.add(item1b);

            JPopupMenu contextMenu2 = new JPopupMenu();
            JMenuItem item2a        = new JMenuItem("Enter A Free Text Finding");
            JMenuItem item2b        = new JMenuItem("Enter A Consultation");
            item2a.addActionListener(al1);
            item2b.addActionListener(al2);


            contextMenu2.add(item2a);
            contextMenu2.add(item2b);
            
            this.putClientProperty("ROMEXIS_TABBEDPANE_CONTEXTMENU",contextMenu1);
            
            // Copy of the preferred size, used as the first value for the size checks.
            m_OldSize = new Dimension(getPreferredSize());

            // Rebuilds the tree on any property change while the pane has a nonzero width and
            // height. getSize returns a new Dimension, so the reference test on its own does not
            // stop the rebuild.
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    Dimension newSize = StatusTextPane.
                                            this.getSize();

                    if ((newSize != m_OldSize) && (newSize.height != 0)
                        && (newSize.width != 0))
                    {
                        compileNonGraphicStatus();
                        m_OldSize = newSize;
                    }
                }
            });

            // All four component events go through resize, which, unlike the property listener,
            // has no zero-size check.
            this.addComponentListener(new ComponentListener() {
                public void componentHidden(ComponentEvent e)
                {
                    resize();
                }

                public void componentShown(ComponentEvent e)
                {
                    resize();
                }

                public void componentMoved(ComponentEvent e)
                {
                    resize();
                }

                public void componentResized(ComponentEvent e)
                {
                    resize();
                }

                private void resize()
                {
                    Dimension newSize = StatusTextPane.this.getSize();

                    if (newSize != m_OldSize)
                    {
                        compileNonGraphicStatus();
                        m_OldSize = newSize;
                    }
                }
            });


            // Starts with an empty tree; compileNonGraphicStatus replaces both the root and the
            // model.
            m_TreeRoot = new NoteNode("Root");
            m_TreeModel = new DefaultTreeModel(m_TreeRoot);
            m_TextTree  = new JTree(m_TreeModel);
            // The root is hidden and top-level nodes get no handles, so the category titles look
            // like the first level.
            m_TextTree.setRootVisible(false);
            m_TextTree.setShowsRootHandles(false);

            m_Scroll = new JScrollPane(m_TextTree);
            // Rows are wrapped to the viewport width by the renderer, so no horizontal scrollbar
            // is needed.
            m_Scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            final JPopupMenu contextMenu = contextMenu1;
            // The popup is checked on both press and release because platforms differ in which of
            // the two events is the popup trigger.
            MouseAdapter ma = new MouseAdapter() {
                private void maybeShowPopup(MouseEvent e) 
                {
                	if (e.isPopupTrigger()) 
                	{
                		contextMenu.show(m_TextTree, e.getX(), e.getY());
                    }
                }

                public void mousePressed(MouseEvent e) 
                {
                	maybeShowPopup(e);
                }

                public void mouseReleased(MouseEvent e) 
                {
                	maybeShowPopup(e);
                }
            };

            m_TextTree.addMouseListener(ma);
            
            setBackground(LAFConstants.TAB_BLUE);
            addTab(ResDR.L_NON_GRAPHICAL_FINDINGS, m_Scroll);

            // Index 0 is the findings tab added just above.
            setBackgroundAt(0, LAFConstants.TAB_BLUE);
            setAlignmentY(Component.TOP_ALIGNMENT);
        }
        catch (Exception e)
        {
            System.out.println("StatusTextPane:init:" + e);
            StackTraceElement ste[] = e.getStackTrace();

            for(StackTraceElement s:ste)
            {
                System.out.println(s);
            }
        }
    }

    /**
     * Add a note if its menu item is a status text item.
     * 
     * @see sytavio.notes.DentalNoteListener#addNote(sytavio.notes.ADentalNote) 
     * 
     * @param note A dental note
     */
    public void addNote(ADentalNote note)
    {
        // Resolves the note's menu path to its final menu item; only notes whose item is a
        // status-text item are kept.
        DentalMenuItem  menuItem = note.getMenuPath().getFinalNode(m_DR.getClinicalContent());
                
        if( (menuItem != null) && menuItem.isStatusText() )
        {
            // use the actual text of the selected text item
            String selectedNPPtext = new String(note.getFormattedDescription
                                                 (menuItem.getDescription(),true
                                                 ));
            
            m_TextNotes.add(selectedNPPtext);
            m_StatusToDentalNotes.put(selectedNPPtext,note);
        }
    }
        
    /**
     * Returns the text of the category that contains the descriptor's category when that category
     * is a mutually exclusive attribute container but not an attribute group; otherwise it returns
     * the category's own text. If no top-level category matches or contains it, the result is the
     * empty string.
     */
    public static String getParentText(ClinicalConditionDesc desc)
    {
        String text = "";
        boolean isCat = false;
        if(    desc.getCategory().isMutuallyExclusive()
            && desc.getCategory().isAttributeContainer()
            && !desc.getCategory().isAttributeGroup())
        {
            isCat = true;
        }
                                                
        if(isCat)
        {
            ClinicalConditionRoot root = m_DR.getClinicalContent
                                            ().getClinicalConditionRoot
                                                  ();
            // A top-level category equal to the descriptor's category gives its own text;
            // otherwise the first top-level subtree in which findParent finds a container gives
            // that container's text.
            l1:
            for(ClinicalConditionCategory category : root)
            {
                if(desc.getCategory().equals(category))
                {
                    text = category.getNodeText();
                    break l1;
                }
                else
                {
                    ClinicalConditionCategory lParent = StatusTextPane.findParent
                                                            (desc.getCategory(),
                                                             category);
                    if(lParent != null)
                    {
                        text = lParent.getNodeText();
                        break l1;
                    }
                }
            }
        }
        else
        {
            text = desc.getCategory().getNodeText();
        }
        return text;
    }
    /**
     * Searches every top-level category and returns the direct container of leaf. Unlike the
     * two-argument form it never returns null, because it falls back to leaf itself.
     */
    public static ClinicalConditionCategory findParent(ClinicalConditionCategory leaf)
    {
        ClinicalConditionRoot root = m_DR.getClinicalContent
                                        ().getClinicalConditionRoot
                                            ();

        for(ClinicalConditionCategory c:root)
        {
            ClinicalConditionCategory result = findParent(leaf,c);
            if(result != null)
            {
                return result;
            }
        }
        return leaf;
    }
    /**
     * Depth-first search that looks only into child categories; it returns the category that
     * directly holds leaf, or null when leaf is not found below parentCategory.
     */
    public static ClinicalConditionCategory findParent(ClinicalConditionCategory leaf,ClinicalConditionCategory parentCategory)
    {
        for(Object o : parentCategory)
        {
            if(o instanceof ClinicalConditionCategory)
            {
                ClinicalConditionCategory oc = (ClinicalConditionCategory)o;
                if(oc.equals(leaf))
                {
                    return parentCategory;
                }
                else
                {
                    ClinicalConditionCategory lResult = findParent(leaf,oc);
                    if(lResult != null)
                    {
                        return lResult;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Compile the non graphical status list from the information in the
     * current case.
     */
    public void compileNonGraphicStatus()
    {
        // Rebuilds the whole tree: it collects items from the model, merges and finalizes them,
        // sorts them, then inserts category and finding nodes into a fresh model. The expanded
        // state is saved before the rebuild and replayed after it.
        m_NonGraphicStatus = "";

        // Case-level conditions come first. Only those whose HAS_CONDITION attribute equals true,
        // whose code has a catalogue entry and whose descriptor is shown in the findings become
        // items; these items have no site.
        Mouth             mouth  = m_DR.getModel();
        LinkedList<NonGraphicalStatusItem> rawsel = new LinkedList<NonGraphicalStatusItem>();
        ClinicalConditionRoot root = m_DR.getClinicalContent().getClinicalConditionRoot();
        
        // project non-tooth related conditions for NGF
        LinkedHashMap<String, CustomCondition> customItems = mouth.getCustomConditions();
        
        for (String conditionKey : customItems.keySet())
        {
        	CustomCondition condition = customItems.get(conditionKey);
        	if(     condition.getAttribute(AttributeType.HAS_CONDITION) == null
                	|| !condition.getAttribute(AttributeType.HAS_CONDITION).equals(true))
        	{
                continue; 
            }

             // get descriptor and check validity of code string 
            ClinicalConditionDesc ccd = root.getClinicalCondition(conditionKey);
            if (ccd != null)
            {
            	NonGraphicalStatusItem si = new NonGraphicalStatusItem(ccd,condition);
            	
                if( ccd.showInNGF() )
                {
                	rawsel.add(si);
                }
            }
            else
            {
                System.out.println("StatusTextPane:compileNonGraphicStatus:Clinical Condition missing:" + conditionKey);
            }
        }
                
        // Site conditions are grouped by selection entry; each entry's conditions are merged into
        // matching items or become new items.
        LinkedHashMap<SelectionEntry,LinkedHashMap<String,CustomCondition>> hashitems = mouth.getSiteCustomConditions();
        Set<SelectionEntry>                          set    = hashitems.keySet();
                
        for (SelectionEntry selEntry : set)
        {
            LinkedHashMap<String,CustomCondition> hash = hashitems.get(selEntry);

            customItems = hash;

            for (String conditionKey : customItems.keySet())
            {
                CustomCondition condition = customItems.get(conditionKey);
                ClinicalConditionDesc ccd = root.getClinicalCondition(conditionKey);

                // This compares by reference with Boolean.TRUE, unlike the equals check used for
                // case-level conditions. A different Boolean instance holding true would not pass
                // here. Site conditions missing from the catalogue are skipped.
                if((condition.getAttribute(AttributeType.HAS_CONDITION) == Boolean.TRUE) && ccd != null && ccd.showInNGF())
                {
                    // Every item in the list is checked, including case-level ones. Each item with
                    // the same descriptor instance and an equal attribute list receives this
                    // entry's areas, so more than one item can receive it.
                    Iterator<NonGraphicalStatusItem> iterator = rawsel.iterator();
                    NonGraphicalStatusItem si = null;
                    boolean found = false;

                    while(iterator.hasNext())
                    {
                        NonGraphicalStatusItem tsi = iterator.next();

                        if(    tsi.getDescriptor() == ccd
                            && condition.compareLists(tsi.getAttributeValues(),condition.getAttributeValues(null)))
                        {
                            found = true;
                            tsi.addSelectionEntry(selEntry);
                        }
                    }

                    // With no match, a new item is created whose site is taken from this entry.
                    if(!found)
                    {
                        si = new NonGraphicalStatusItem(ccd,condition,selEntry);
                        rawsel.add(si);
                    }
                }
            }
        }

        /*
         * finalise the findings based on the raw list compiled above.
         */
        for(NonGraphicalStatusItem item: rawsel)
        {
        	// Entries on a tooth the model reports as primary are flagged primary before their
        	// texts are built.
        	for(SelectionEntry entry: item.m_Selection)
        	{
        		if(    (entry.getToothSite() != null) && (entry.getToothSite() != ToothSiteType.NONE)
        			&& m_DR.getModel().getTooth(entry.getToothSite()).isPrimary())
        		{
	            	entry.setPrimary(true);
        		}
        	}
        	
        	// Only the first condition feeds the note-based parts of the text. Index 0 is the
        	// display text and index 1 is the raw description that compareTo uses after stripping
        	// tags.
        	String[] texts = NonGraphicalStatusItem.finalizeTexts(item.m_Descriptor,item.m_Selection,item.m_Conditions.getFirst(),item.getAttributeValues());
        	item.m_Text = texts[0];
        	item.m_CText = texts[1];
        }

        // sort the results
        LinkedList<NonGraphicalStatusItem> sel  = rawsel;
        
        // Sorting needs m_CText from the loop above, because the last step of the comparison reads
        // it.
        Collections.sort(sel);
        
        // remember the expanded and collapsed state of every item in the tab
        Hashtable<String, Boolean> statuses = new Hashtable<String, Boolean>();
        if(m_TreeRoot!= null){	
        	getExpandedCollapsedStatus(statuses,  m_TreeRoot);
        }
        m_TreeRoot = new NoteNode("Root");
        // The model is built with asksAllowsChildren set, so category nodes (allowsChildren true)
        // show as folders and finding nodes (false) show as leaves, whatever their child count.
        m_TreeModel = new DefaultTreeModel(m_TreeRoot,true);

        m_TextTree.setModel(m_TreeModel);
        
        /*
         * now all the temporarily results are listed in sel.
         */

        LinkedList<String> procList = new LinkedList<String>();
        Hashtable<String,NoteNode> thisRoot = new Hashtable<String,NoteNode>();
        // HTML of the indented repeat rows; the renderer tests membership by text equality to give
        // those rows the empty-leaf icon.
        final LinkedList<String> m_Empties = new LinkedList<String>();
        
        // Site and category of the previous sorted item, used to detect rows that repeat both.
        ToothSiteType lastSite = null;
        ClinicalConditionCategory lastCategory = null;

        for (NonGraphicalStatusItem item : sel)
        {
            String                  text = item.getText();
            boolean                 ngfSame = false;

            // A row with a real site whose site and category equal the previous row's is indented.
            // If its text starts with a digit, the first two characters are removed, so "3 buccal"
            // becomes "buccal"; charAt(0) requires a non-empty text.
            if(        item.m_Site != ToothSiteType.NONE 
                    && item.m_Site == lastSite
                    && item.m_Descriptor.getCategory() == lastCategory)
            {
                if(Character.isDigit(text.charAt(0)))
                {
                    text = text.substring(2,text.length());
                }
                ngfSame = true;
            }
            lastSite = item.m_Site;
            lastCategory = item.m_Descriptor.getCategory();
            
            boolean found = false;
            // Descriptors with priority below 1000 get a yellow background, and found makes the
            // new category titles on this item's path yellow too.
            if (item.getDescriptor().getPriority() < 1000)
            {
                if(ngfSame)
                {
                    text =     "<html><body>"
                            +  "&nbsp&nbsp&nbsp&nbsp&nbsp"
                            + "<font bgcolor=\"yellow\">"
                            + text
                            + "</font>";
                }
                else
                {
                    text =     "<html><body>"
                            + "<font bgcolor=\"yellow\">"
                            + text
                            + "</font>";
                }
                found = true;
            }
            else if (ngfSame)
            {
                text =     "<html><body>"
                        +  "&nbsp&nbsp&nbsp&nbsp&nbsp "
                        + text
                        + "</font>";
            }
            
            // Every row must be HTML so that the renderer's editor pane can display it.
            if (text.startsWith("<html>") == false)
            {
                text = "<html><body>" + text;
            }
            
            String html = text + "</body></html>";

            // remember empty slots
            if(ngfSame)
            {
                // This exact HTML string is what the renderer later matches against the label
                // text.
                m_Empties.add(new String(html));
            }                                    
            m_NonGraphicStatus = m_NonGraphicStatus + html + "<br>";
            
            
            // The NGF category is a semicolon path. For "A;B", the first pass creates or reuses
            // node "A" with key "A", and the second creates or reuses "B" under it with key "A;B".
            String label = item.getDescriptor().getCategoryNGF();
            String[] labels = label.split(";");
            
            NoteNode currentNode = m_TreeRoot;
            String currentLabels = "";

            for(String title: labels)
            {
                if(currentLabels.length() > 0)
                {
                    currentLabels += ";"+ title ;
                }
                else
                {
                    currentLabels += title;
                }
                
                // A title node is made only the first time its cumulative path appears; its m_NGF
                // is the first sorted item that reaches it, and later items only reuse it.
                if(!procList.contains(currentLabels))
                {
                    procList.add(currentLabels);
                    
                    // For an item that is not high priority, a title is still highlighted if any
                    // item whose full path equals this item's full path or the current prefix has
                    // priority below 1000. Once found is set it stays set for the deeper titles of
                    // this item.
                    if(!found)
                    {
                        for(NonGraphicalStatusItem lItem:sel)
                        {
                            if(    (
                                        lItem.getDescriptor().getCategoryNGF().equals(label)
                                     || lItem.getDescriptor().getCategoryNGF().equals(currentLabels))
                                     && lItem.getDescriptor().getPriority() < 1000)
                            {
                                found = true;
                                break;
                            }
                        }
                    }
                    if(found)
                    {
                        title = "<html>" + "<font bgcolor=\"yellow\">" + title + "</font></html>";
                        NoteNode child = new NoteNode(title,true);
                        child.m_NGF = item;
                        m_TreeModel.insertNodeInto(child,currentNode,currentNode.getChildCount());
                        currentNode = child;
                    }
                    else
                    {
                        NoteNode child = new NoteNode(title,true);
                        child.m_NGF = item;
                        m_TreeModel.insertNodeInto(child,currentNode,currentNode.getChildCount());
                        currentNode = child;
                    }
                    // The node is recorded here so later items with the same path reuse it through
                    // the else branch.
                    thisRoot.put(currentLabels,currentNode);
                }
                else
                {
                    currentNode = thisRoot.get(currentLabels);
                }
            }
            // The finding leaf keeps its attribute values, which the selection listener uses to
            // select the matching notes.
            NoteNode child = new NoteNode(html, false);
            child.m_Attr = item.getAttributeValues();
            child.m_NGF = item;
            m_TreeModel.insertNodeInto(child,currentNode,currentNode.getChildCount());

            TreePath tp = new TreePath(child.getPath());
        }
        
        
        
        int widthW = m_TextTree.getRowCount();
        BasicTreeUI ui = (BasicTreeUI) m_TextTree.getUI();
        int scrollw = m_Scroll.getVerticalScrollBar().getPreferredSize().width;
        int leafIndent = ui.getRightChildIndent() + ui.getLeftChildIndent() + m_EmptyLeaf.getIconWidth();
        
        // A new renderer is installed on each rebuild and holds this rebuild's m_Empties and
        // scrollbar width.
        m_TextTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{
				Component   result   = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				
				if(result instanceof JLabel)
				{
					//Fetch the width for the editor pane for this row.
					int  width = StatusTextPane.this.m_Scroll.getSize().width - scrollw; 
					
					TreePath  tp   = tree.getPathForRow(row);
					
					if(tp != null)
					{
						int count = tp.getPathCount();
						
						if(tp.getPathCount() >= 3)
						{
							//these are the intermediate levels, reduce the width accordingly
							width -= 2 * 20;
							width -= (tp.getPathCount() - 3) * 20;
						}
					}
						
					JLabel    label  = (JLabel)result;
					
					// The editor, icon label and panels are built once and refilled for each row;
					// a renderer component is only painted, so one instance can serve every row.
					if(m_Editor == null)
					{
						m_Editor = new JEditorPane("text/html",label.getText());
						 
						// The stylesheet rule makes the HTML use the look-and-feel label font
						// instead of the editor's own default.
						Font fontDefault = UIManager.getFont("Label.font");
						String bodyRule = "body { " + "font-family: " + fontDefault.getFamily() + "; " +
						        "font-size: " + fontDefault.getSize() + "pt; }";
						
						((HTMLDocument)m_Editor.getDocument()).getStyleSheet().addRule(bodyRule);
						
						m_Editor.setEditable(false);
						m_Editor.setOpaque(false);
						
						m_Panel = new JPanel();
						m_Panel.setLayout(new BoxLayout(m_Panel,BoxLayout.X_AXIS));
						
						m_EditorLabel = new JLabel();
							
						m_EditorLabel.setOpaque(false);
						
						Dimension lDim = new Dimension(m_EmptyLeaf.getIconWidth(),m_EmptyLeaf.getIconHeight());
						
						m_EditorLabel.setMinimumSize(lDim);
						m_EditorLabel.setPreferredSize(lDim);
						m_EditorLabel.setMaximumSize(lDim);
						m_EditorLabel.setSize(lDim);
						
						m_IconPanel = new JPanel();
						m_IconPanel.setLayout(new BoxLayout(m_IconPanel,BoxLayout.Y_AXIS));
						m_IconPanel.setOpaque(false);
						m_IconPanel.add(Box.createVerticalStrut(2));
						m_IconPanel.add(m_EditorLabel);
						m_IconPanel.add(Box.createVerticalGlue());
						
						Dimension nDim = new Dimension(lDim.width,9999);
						m_IconPanel.setMaximumSize(nDim);
						
						m_Panel.add(m_IconPanel);
						m_Panel.add(m_Editor);
					}
					try 
					{
						// If setText throws, the stack trace is printed and the editor keeps the
						// previous row's text.
						m_Editor.setText(label.getText());
					} 
					catch (Throwable t) 
					{
						t.printStackTrace(System.out);
					}
					
					// Two-pass sizing: with the size limits cleared and the width fixed, the
					// editor's preferred height becomes the height of the wrapped text. All its
					// sizes are then pinned to that width and that height minus one.
					Dimension dim = new Dimension(width,9999);
					
					m_Editor.setMinimumSize(null);
					m_Editor.setPreferredSize(null);
					m_Editor.setMaximumSize(null);
					m_Editor.setSize(dim);
					
					Dimension newDim = m_Editor.getPreferredSize();
					
					dim = new Dimension(width,(int) newDim.getHeight()-1);
					m_Editor.setMinimumSize(dim);
					m_Editor.setPreferredSize(dim);
					m_Editor.setMaximumSize(dim);
					m_Editor.setSize(dim);
					
					Dimension pDim = new Dimension(dim);
					// The panel is as wide as the editor plus the icon column's current width.
					pDim.width += m_IconPanel.getWidth();
					m_Panel.setMinimumSize(pDim);
					m_Panel.setPreferredSize(pDim);
					m_Panel.setMaximumSize(pDim);
					m_Panel.setSize(pDim);
					
					// The panel background follows the selection state, because the editor itself
					// is not opaque.
					if(sel)
					{
						m_Panel.setBackground(LAFConstants.TAB_BLUE);
					}
					else
					{
						m_Panel.setBackground(Color.WHITE);
					}
					// Leaves whose HTML is listed in m_Empties get the empty-leaf icon; every
					// other row keeps the icon the default renderer chose.
					if(leaf)
					{
						if(m_Empties.contains(label.getText()))
						{
							m_EditorLabel.setIcon(m_EmptyLeaf);
						}
						else
						{
							m_EditorLabel.setIcon(label.getIcon());
						}
					}
					else
					{
						m_EditorLabel.setIcon(label.getIcon());
					}
					
					// The shared panel is returned in place of the label that the superclass
					// configured.
					result = m_Panel;
				}
				return result;
			}
		});
        
        // create text node
        if( !m_TextNotes.isEmpty() )
        {
            for( String note : m_TextNotes )
            {
                NoteNode child = new NoteNode(new String(note), false);
                child.m_Note = m_StatusToDentalNotes.get(note);
                m_TreeModel.insertNodeInto(child,m_TreeRoot,m_TreeRoot.getChildCount());
                TreePath tp = new TreePath(child.getPath());
                Rectangle rect = m_TextTree.getPathBounds(tp);	 
                m_TextTree.expandPath(tp);
            }
        }

        // The selection listener of the previous compile is removed before a new one is added to
        // the same selection model.
        m_TextTree.getSelectionModel().removeTreeSelectionListener(m_SelectionListener);
        // On a leaf selection, a status-text node selects its note directly, and a finding leaf
        // asks the case history panel to select the notes matching its attribute values. A path
        // count of at least 2 excludes the hidden root.
        m_TextTree.getSelectionModel().addTreeSelectionListener(m_SelectionListener = new TreeSelectionListener() {
        	@Override
			public void valueChanged(TreeSelectionEvent e) 
			{
        		TreePath tp = e.getPath();
        		if(tp != null && tp.getPathCount() >= 2 && tp.getLastPathComponent() instanceof NoteNode)
        		{
        			NoteNode node = (NoteNode) tp.getLastPathComponent();
        			if(node.isLeaf())
        			{
        				if(node.m_Note != null)
        				{
        					LinkedList<ADentalNote> ll = new LinkedList<ADentalNote>();
        					ll.add(node.m_Note);
	        				m_DR.getCaseHistoryPanel().selectNotes(ll);
	                    
        				}
        				if(node.m_Attr != null && !node.m_Attr.isEmpty())
        				{
	                        LinkedList<AttributeValue> attributes = node.m_Attr;
	                        if(attributes != null && !attributes.isEmpty())
	                        {
	                        	m_DR.getCaseHistoryPanel().selectNotesFromAttributes(attributes);
	                        }
        				}
        			}
        		}
           }
		});
        // replay the expanded/collapsed state of each item in the tree
        if(m_TreeRoot!= null){
        	replayExpandedCollapsedStatus(statuses,  m_TreeRoot);
        }
        // In stand-alone mode the first visible row is also expanded.
        if( m_DR.inStandAloneMode() ) 
        {
        	m_TextTree.expandRow(0);
        }
        
        // Deferred so that it runs after the current event; reinstalling the tree UI makes it
        // measure row heights again from the renderer, whose widths depend on the current size.
        SwingUtilities.invokeLater(new Runnable()
        {
			@Override
			public void run()
			{
				m_TreeModel.nodeChanged(m_TreeRoot);
           	 	m_TextTree.updateUI();
			}
		});
    }
    
    /**
     * Walks the tree depth-first and expands every node whose text is recorded as expanded.
     * JTree.expandPath also expands the node's ancestors, so an expanded child reopens a parent
     * recorded as collapsed.
     */
    private void replayExpandedCollapsedStatus(
			Hashtable<String, Boolean> statuses, TreeNode nd) 
	{
		int k = nd.getChildCount();
		for(int i = 0;  i < k;  i++)
		{
			
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) nd.getChildAt(i);
			TreeNode[] nodes = childNode.getPath();
			TreePath tPath = new TreePath(nodes);
			
			// getChildAt does not return null here, so this test never skips a child.
			if (childNode == null) 
				continue;

			Boolean expandedNode = statuses.get(childNode.toString());
			if(expandedNode!=null && expandedNode==true)
				m_TextTree.expandPath(tPath);
			int chn = childNode.getChildCount();
			if(chn > 0)
				replayExpandedCollapsedStatus(statuses, childNode);
		}
		
	}
    
	/**
	 * Records, depth-first, whether each node below nd is collapsed, keyed by the node's text; for
	 * equal texts the node visited last wins.
	 */
	private void getExpandedCollapsedStatus(Hashtable<String, Boolean> statuses, TreeNode nd) 
	{
		int k = nd.getChildCount();
		for(int i = 0;  i < k;  i++)
		{
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) nd.getChildAt(i);
			TreeNode[] nodes = childNode.getPath();
			TreePath tPath = new TreePath(nodes);
			if (m_TextTree.isCollapsed(tPath))
			{
				statuses.put(childNode.toString(), false);
			}
			else
			{
				statuses.put(childNode.toString(), true);
			}
			int chn = childNode.getChildCount();
			if(chn > 0)
				getExpandedCollapsedStatus(statuses, childNode);
		}
		
	}

	/**
	 * One finding row: a descriptor, the conditions merged into it, their combined selection, and
	 * the site of the entry it was created with. m_Text is the display text and m_CText the raw
	 * text used for sorting.
	 */
	public static class NonGraphicalStatusItem implements Comparable<NonGraphicalStatusItem>
    {
        public  String                      m_Text;
        public  String                      m_CText;
        private ClinicalConditionDesc       m_Descriptor;
        private LinkedList<CustomCondition> m_Conditions;
        private PlainSelection              m_Selection;
        /**
         * Set only in the constructors, so entries added later through addSelectionEntry do not
         * change it.
         */
        private ToothSiteType               m_Site;
        
        /**
         * A case-level item with an empty selection and no site.
         */
        public NonGraphicalStatusItem(ClinicalConditionDesc descriptor,CustomCondition condition)
        {
            LinkedList<CustomCondition> list = new LinkedList<CustomCondition>();
            list.add(condition);
            m_Conditions = list;
            m_Descriptor = descriptor;
            m_Selection = new PlainSelection();
            m_Site = ToothSiteType.NONE;
        }

        /**
         * Delegates with a null entry, which gives an empty selection and no site.
         */
        public NonGraphicalStatusItem(ClinicalConditionDesc descriptor,LinkedList<CustomCondition> conditions)
        {
            this(descriptor,conditions,null);
        }

        /**
         * Same as the list form, but with a single condition wrapped in a new list.
         */
        public NonGraphicalStatusItem(ClinicalConditionDesc descriptor,CustomCondition condition,SelectionEntry se)
        {
            LinkedList<CustomCondition> list = new LinkedList<CustomCondition>();
            list.add(condition);
            m_Conditions = list;
            m_Descriptor = descriptor;
            m_Selection = new PlainSelection();
            if(se!= null)
            {
                this.addSelectionEntry(se);
                m_Site = se.getToothSite();
            }
            else
            {
                m_Site = ToothSiteType.NONE;
            }
        }
        
        public NonGraphicalStatusItem(   ClinicalConditionDesc descriptor
                                        ,LinkedList<CustomCondition> conditions
                                        ,SelectionEntry se)
        {
            m_Conditions = conditions;
            m_Descriptor = descriptor;
            m_Selection = new PlainSelection();
            if(se!= null)
            {
                this.addSelectionEntry(se);
                m_Site = se.getToothSite();
            }
            else
            {
                m_Site = ToothSiteType.NONE;
            }
        }
        /**
         * Adds one selection element per area of the entry, each with the entry's tooth and
         * primary flag; an entry with no areas adds nothing.
         */
        public void addSelectionEntry(SelectionEntry se)
        {
            Iterator<AreaType> i = se.getAreas().iterator();
            while(i.hasNext())
            {
                AreaType at = i.next();
                m_Selection.add(se.isPrimary(),se.getToothSite(), at);
            }
        }
        public String getText()
        {
            return this.m_Text;
        }
        public ClinicalConditionDesc getDescriptor()
        {
            return this.m_Descriptor;
        }
        public LinkedList<CustomCondition> getConditions()
        {
            return this.m_Conditions;
        }
        public PlainSelection getSelection()
        {
            return this.m_Selection;
        }
        @Override
        public int compareTo(NonGraphicalStatusItem o)
        {
        	// The category's order decides first. Items in the same category, or in categories
        	// of equal order, fall through to tooth site, then priority, then tag-stripped text.
        	if(    o.getDescriptor().getCategory().getOrder() != this.getDescriptor().getCategory().getOrder())
        	{
        		// For category orders 2 and 5 this returns -3, so the item in order 2 sorts first.
        		return this.getDescriptor().getCategory().getOrder() - o.getDescriptor().getCategory().getOrder();
        	}
            if(this.m_Selection != null && o.m_Selection != null)
            {
                Iterator<SelectionEntry> i;
                
                i = this.m_Selection.iterator();
                
                // The site used is that of the last entry with a real site; an item whose entries
                // are all NONE keeps NONE.
                ToothSiteType thisSite = ToothSiteType.NONE;
                while(i.hasNext())
                {
                    SelectionEntry item = i.next();
                    
                    if(item.getToothSite() != ToothSiteType.NONE)
                    {
                        thisSite = item.getToothSite();
                    }
                }

                i = o.m_Selection.iterator();
                
                ToothSiteType oSite = ToothSiteType.NONE;
                while(i.hasNext())
                {
                    SelectionEntry item = i.next();
                    
                    if(item.getToothSite() != ToothSiteType.NONE)
                    {
                        oSite = item.getToothSite();
                    }
                }

                // Sites are compared only when at least one item has a real site and the two
                // differ; the difference of their int values decides the order.
                if(    ((thisSite != ToothSiteType.NONE) || (oSite != ToothSiteType.NONE))
                    && thisSite != oSite)
                {
                    return thisSite.intValue() - oSite.intValue();
                }
            }
            if( this.getDescriptor().getPriority() != o.getDescriptor().getPriority() )
            {
                return this.getDescriptor().getPriority() - o.getDescriptor().getPriority();
            }
            String thisText = this.m_CText;
            String oText = o.m_CText;
            thisText = StrTools.stripTags(thisText);
            oText = StrTools.stripTags(oText);
            return thisText.compareTo(oText);
        }
        /**
         * Concatenates the attribute values of every merged condition, in condition order; with no
         * conditions the list is empty.
         */
        public LinkedList<AttributeValue> getAttributeValues()
        {
            LinkedList<AttributeValue> result = new LinkedList<AttributeValue>();
            
            Iterator<CustomCondition> i = m_Conditions.iterator();
            while(i.hasNext())
            {
                CustomCondition cc = i.next();
                
                result.addAll(cc.getAttributeValues(null));
            }
            return result;
        }
        /**
         * Builds the display text by filling attributes, tooth range, mucosal area, [parent] and
         * commas into a template. It also returns the unfilled template, which compareTo uses for
         * sorting.
         */
        public static String[] finalizeTexts(ClinicalConditionDesc descriptor,PlainSelection selection,CustomCondition condition,LinkedList<AttributeValue> values)
        {
            // start building result - have to use the category name if we are
            // actually an attribute container
            // look if we have attributes to consider
            // search for [parent] and replace it by the parent category
            String  parentText = StatusTextPane.getParentText(descriptor);
            String  text;

            // For a mutually exclusive attribute container the template is the category text, or
            // for an attribute group its container's text; findParent falls back to the category
            // itself if no container is found. Any other descriptor uses its condition
            // description.
            if (descriptor.getCategory().isMutuallyExclusive() &&  descriptor.getCategory().isAttributeContainer())
            {
                if( ! descriptor.getCategory().isAttributeGroup())
                {
                    text = descriptor.getCategory().getNodeText();
                }
                else
                {
                    ClinicalConditionCategory cat = StatusTextPane.findParent(descriptor.getCategory());
                    text = cat.getNodeText();
                }
            }
            else
            {
                text = descriptor.getConditionDescription();
            }
            // Copy of the template taken before any plug-ins run; it becomes the second array
            // element.
            String      ctext      = new String(text);
            
            text = ADentalNote.plugInAttributes(text, values);
            
            // remove [tooth|teeth] from text in case non tooth finding on case
            // level
            // (of course, a [mucosa] tag makes a finding site specific)
            if(selection != null) // means we have a
            {                                // tooth selection
                // The selection counts as unqualified when no entry has any areas; a case-level
                // item's empty selection is therefore unqualified.
                boolean unqualified = true;
                
                Iterator<SelectionEntry> i = selection.iterator();
                while(i.hasNext())
                {
                    SelectionEntry se = i.next();
                    Iterator<AreaType> j = se.getAreas().iterator();
                    if(j.hasNext())
                    {
                        unqualified = false;
                        break;
                    }
                }
                if(unqualified)
                {
                    // that was the prepared script with escape codes for tooth
                    // ranges
                    if( condition.getNote() != null )
                    {
                        String tscript = ADentalNote.plugInTootRange
                                                    (text,ADentalNote.getToothRangeString
                                                                     (condition.getNote().getSelection()));

                        // this is the text in the language the user selected
                        text = condition.getNote().plugInInputText(tscript);
                    }
                }
                else
                {
                    // Qualified text takes the tooth range of the merged selection. This branch
                    // reads condition.getNote() without a null check, so it requires the condition
                    // to carry a note.
                    String selectionRangeString = ADentalNote.getToothRangeString(selection);
                    text = ADentalNote.plugInTootRange(text,selectionRangeString);
                    
                    // in case of an unqualified attribute value (e.g. buccal) we'd
                    // like to prefer the value from the attribute input rather than
                    // the join of the
                    // site selection - so throw in the selection rangetags right
                    // here
                    text = ADentalNote.plugInAttributes(text,condition.getNote().getAttributeValues());
                    
                    text = ADentalNote.plugInMucosalArea(text,selectionRangeString);
                }
            }
            // [parent] is filled with getParentText, which reads the static dental record.
            text = ADentalNote.plugin(text,"[parent]",parentText);
            text = ADentalNote.plugInComma(text);
            return new String[]{text,ctext};
        }
    }
    @Override
    public boolean receivesNoLongerAppliesNotes()
    {
        return false;
    }
    /**
     * Called after a batch of notes; it rebuilds the tree, and any exception only prints its stack
     * trace.
     */
    public void addedLastNote()
    {
        try
        {
           compileNonGraphicStatus();
        }
        catch(Exception e)
        {
           StackTraceElement ste[] = e.getStackTrace();
            
           for(StackTraceElement s:ste)
           {                  
                System.out.println(s);
            }
        }
    }
    /**
     * Clears only the collected status texts; the tree keeps showing them until the next rebuild.
     */
    public void clearNotes()
    {
        m_TextNotes.clear();
        m_StatusToDentalNotes.clear();
    }
    /**
     * Working state shared by the two expandNoteNode overloads during one call; reset on each
     * entry.
     */
    private ClinicalConditionCategory m_ParentCategory = null;
    private NoteNode m_ClosestMatch = null;
    /**
     * Finds the category of the note's last attribute whose condition exists in the catalogue. If
     * there is none, nothing is expanded, even for a status-text note; otherwise the tree is
     * searched and the last finding node in that category is expanded and scrolled into view.
     */
    public void expandNoteNode(ADentalNote id)
    {
        m_ClosestMatch = null;
        m_ParentCategory = null;
        
        //First find parent category
        LinkedList<AttributeValue> lav = id.getAttributeValues();
        if(lav != null)
        {
            Iterator<AttributeValue> i = lav.iterator();
            
            while(i.hasNext())
            {
                AttributeValue av = i.next();
                ClinicalConditionDesc ccd = m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(av.m_CustomCondition);
                if(ccd != null)
                {
                    m_ParentCategory = ccd.getCategory();
                }
            }
            
        }
        
        if(m_ParentCategory != null)
        {
            NoteNode root = (NoteNode) m_TreeModel.getRoot();

            expandNoteNode(root, id);
            if(m_ClosestMatch != null)
            {
                TreePath tp = new TreePath(m_ClosestMatch.getPath());
                m_TextTree.expandPath(tp);
                Rectangle tr = m_TextTree.getPathBounds(tp);
                if(tr != null)
                {
                    // Scrolls a 32-pixel-high strip at the node's top into view; the x position
                    // and the width are not used for horizontal placement.
                    m_TextTree.scrollRectToVisible(new Rectangle(0,tr.y,1,32));
                }
            }
        }
    }
    /**
     * Depth-first walk of root's children. Finding nodes in the target category update
     * m_ClosestMatch, and the last one visited wins. Nodes whose conditions hold this exact note
     * instance are expanded and scrolled to, while status-text nodes match by note ID. No branch
     * returns true on its own, so the whole tree is visited.
     */
    private boolean expandNoteNode(NoteNode root,ADentalNote id)
    {
        for(int i = 0; i < root.getChildCount(); i++)
        {
            NoteNode   child = (NoteNode) root.getChildAt(i);
            if(    (child.m_NGF != null)
                && child.m_NGF.m_Conditions != null)
            {
                Iterator<CustomCondition> i2 = child.m_NGF.m_Conditions.iterator();
                
                while(i2.hasNext())
                {
                    CustomCondition cc = i2.next();
                    // Requires that every merged condition's name resolves to a catalogue entry; a
                    // missing entry here throws a NullPointerException.
                    ClinicalConditionCategory cat = 
                            m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(cc.getName()).getCategory();
                    if(cat == m_ParentCategory)
                    {
                        m_ClosestMatch = child;
                    }
                    Iterator<ADentalNote> i3 = cc.getAllNotes().iterator();
                    while(i3.hasNext())
                    {
                        ADentalNote note = i3.next();
                        if(note != null)
                        {
                            if( note == id )
                            {
                                TreePath tp = new TreePath(child.getPath());
                                m_TextTree.expandPath(tp);
                                Rectangle tr = m_TextTree.getPathBounds(tp);
                                if(tr != null)
                                {
                                    m_TextTree.scrollRectToVisible(new Rectangle(0,tr.y,1,32));
                                }
                            }
                        }
                    }
                }
            }
            else
            {                
               // Status-text nodes and the top-level nodes have no conditions, so this branch
               // compares the stored note's ID with the requested one.
               if(    (child.m_Note != null)
                   && (child.m_Note.getNoteID() == id.getNoteID()))
               {
                   TreePath tp = new TreePath(child.getPath());
                   m_TextTree.expandPath(tp);
                   Rectangle tr = m_TextTree.getPathBounds(tp);
                   if(tr != null)
                   {
                       m_TextTree.scrollRectToVisible(new Rectangle(0,tr.y,1,32));
                   }
             }
            }
            if(child.getChildCount()>0)
            {
                if(expandNoteNode(child,id))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tree node that links back to its source: m_Note on a status-text node, m_Attr and m_NGF on a
     * finding leaf, and m_NGF (the first item on its path) on a category title node.
     */
    class NoteNode extends DefaultMutableTreeNode
    {
        public NoteNode(Object userObject)
        {
            super(userObject);
        }

        public NoteNode(Object userObject, boolean allowsChildren)
        {
            super(userObject,allowsChildren);
        }

        public ADentalNote        m_Note;
        public LinkedList<AttributeValue> m_Attr;
        public NonGraphicalStatusItem m_NGF;
    }
}
