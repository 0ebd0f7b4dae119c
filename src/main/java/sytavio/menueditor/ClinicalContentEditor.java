package sytavio.menueditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AcceptType;
import sytavio.enums.AttributeType;
import sytavio.menueditor.DragableTree.Path;
import sytavio.menueditor.DragableTree.SelectionListener;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.menus.DentalMenuVisitor;
import sytavio.radiology.RadiologyController;
import sytavio.ui.DentalRecord;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.Obfuscator;
import ralradex.types.RomexisVersion;

public final class ClinicalContentEditor
{
    private static final String PASSWORD = "cryptopass";

	private boolean m_Decrypt = true;
	private boolean m_Crypt = true;
	/**
	 * True only when launch managed to load a root; it gates the Edit menu, the UndoManager, the
	 * Edit/Test tabs and the save prompt in tryExit. It must be set before createAndSetupMenuBar
	 * runs.
	 */
	private static boolean m_EditMode = false;
	
	/**
	 * Created at the end of createAndSetupMenuBar and shared by the Open and Save note actions.
	 * Those listeners read it only when clicked, so creating it after they are registered is
	 * enough.
	 */
	static JFileChooser m_FileChooser;

	/**
	 * Base name for the default input and output files; launch appends .xmo or .xml depending on
	 * the crypt switches.
	 */
	public static final String m_MenuFileName = "romexis-clinical-content";
    /**
     * Target of saveMenus. It is set by -F, or otherwise defaulted in launch; the same path with
     * ".bak" appended holds the previous version.
     */
    private static String m_OutputFileName;
    /**
     * Source file read by launch, set by -f or -F, or defaulted. An .rcc suffix selects the old
     * serialized format.
     */
    private static String m_InputFileName;
    
    private DragableTree m_Tree;
    
    /**
     * Test record built in launch from m_Root. The File menu listeners use it for notes, and the
     * Test tab shows its main panel.
     */
    public static DentalRecord m_DR;
    
    /**
     * Whole edited content; null when the input file was not found, which leaves the editor in
     * browse-only mode.
     */
    private RootDesc m_Root;
    private final boolean m_Dirty = true;
    
    private JFrame m_Window;
    
    /**
     * Only created in edit mode, wired to the Edit menu's Undo and Redo items; otherwise it stays
     * null when passed to the tree.
     */
    private UndoManager m_UndoMgr;
    
    /**
     * The clinical condition last handed to the rename tracker, paired with the name it had then.
     * A later call with the same object and a different current name is treated as a rename from
     * this stored name.
     */
    private ClinicalConditionDesc m_LastClinicalCondtionDesc;
    private String m_LastClinicalConditionName;
    
    /**
     * Rename tracking state for precondition rules, kept the same way as the clinical condition
     * pair.
     */
    private PreconditionDesc m_LastPreconditionDesc;
    private String m_LastPreconditionName;
    
    /**
     * Rename tracking state for selection rules, kept the same way as the clinical condition pair.
     */
    private SelectionDesc m_LastSelectionDesc;
    private String m_LastSelectionName;

    /**
     * Used as the validator of the clinical condition Name editor: a name already found in the
     * clinical condition root is refused with an error dialog. A name is accepted only when the
     * lookup returns null.
     */
    private boolean isFreeClinicalConditionName(String condition)
    {
        if (m_Root.getClinicalConditionRoot().getClinicalCondition(condition) != null)
        {
            JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + condition + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
                        
            return false;
        }
        else
        {   
            return true;
        }
    }
    
    /**
     * Called from the Name editor's editableObjectChanged callback. A different non-null object is
     * only remembered with its current name. When the same object arrives again under a new name,
     * every reference to the old name is rewritten. Example: select "Caries" and the tracker
     * stores "Caries"; rename it to "Decay" and let the callback fire again with the same desc,
     * and menu items, attribute actions and precondition specifiers naming "Caries" now name
     * "Decay".
     */
    private void renameClinicalConditionDesc(ClinicalConditionDesc desc)
    {   
        if (m_LastClinicalCondtionDesc != desc && desc != null)
        {
            m_LastClinicalCondtionDesc = desc;
            m_LastClinicalConditionName = desc.getName();
        
        }
        else if (m_LastClinicalCondtionDesc != null && !desc.getName().equals(m_LastClinicalConditionName))
        {
            String oldName = m_LastClinicalConditionName;
            String newName = m_LastClinicalCondtionDesc.getName();
            
            // Stored before the references are walked, so the next callback compares against the
            // new name and does not repeat the rewrite.
            m_LastClinicalConditionName = newName;

            // rename references to the old name in the menu

            for (DentalMenuItem item : m_Root.getMenuRoot())
            {
                // A menu item can refer to the condition directly as its custom clinical
                // condition; only exact matches of the old name are renamed.
                if (oldName.equals(item.getCustomClinicalConditon()))
                {
                    item.renameCustomClinicalConditon(oldName, newName);
                }
              
                // rename any clinical conditions referenced by attribute actions
                
                for (AttributeAction action : item.getAttributeActions())
                {
                    // Attribute actions hold their own condition name. The action field is
                    // rewritten, and the item is also asked to rename, so that any copy it keeps
                    // of the name follows.
                    if (action.m_CustomCondition.equals(oldName))
                    {
                        action.m_CustomCondition = newName;
                        
                        item.renameCustomClinicalConditon(oldName, newName);
                    }
                }
            }
            
            // rename any clinical conditions in the preconditions
            
            for (PreconditionCategory category : m_Root.getPreconditionRoot())
            {
                // Categories are walked with a raw iterator, so each element is cast to
                // PreconditionDesc. Each desc is then iterated for its specifiers, whose clinical
                // condition names are matched against the old name.
                for (Iterator it = category.iterator(); it.hasNext();)
                {
                    PreconditionDesc desc2 = (PreconditionDesc)it.next();
                    
                    for (PreconditionSpecifier spec : desc2)
                    {
                        if (oldName.equals(spec.getClinicalCondition()))
                        {
                            spec.setClinicalCondition(newName);
                        }
                      
                    }
                }
            }
        }
    }
    
    /**
     * Validator for the precondition Name editor; a duplicate shows an error dialog and is
     * refused, and any name not found in the precondition root is accepted.
     */
    private boolean isFreePreconditionName(String precondition)
    {
        
        if (m_Root.getPreconditionRoot().getPrecondition(precondition) != null)
        {
            JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + precondition + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
                        
            return false;
        }
        else
        {   
            return true;
        }
    }
    
    /**
     * Validator for the selection Name editor; it refuses, with a dialog, a name the selection
     * root already resolves.
     */
    private boolean isFreeSelectionName(String selection)
    {   
        if (m_Root.getSelectionRoot().getSelection(selection) != null)
        {
            JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + selection + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
                        
            return false;            
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Same two-step tracking as for clinical conditions. The first call with an object records its
     * name; a later call with that object after its name changed rewrites every menu item whose
     * custom precondition equals the old name.
     */
    private void renamePreconditionDesc(PreconditionDesc desc)
    {   
        if (m_LastPreconditionDesc != desc && desc != null)
        {
            m_LastPreconditionDesc = desc;
            m_LastPreconditionName = desc.getName();
        
        }
        else if (m_LastPreconditionDesc != null)
        {
            if (!m_LastPreconditionDesc.getName().equals(m_LastPreconditionName))
            {
                String oldName = m_LastPreconditionName;
                String newName = m_LastPreconditionDesc.getName();

                // Updated first, so that repeated callbacks with an unchanged name do nothing.
                m_LastPreconditionName = newName;

                for (DentalMenuItem item : m_Root.getMenuRoot())
                {
                    if (oldName.equals(item.getCustomPreconditon()))
                    {
                        item.setCustomPreconditon(newName);
                    }
                }
            }
        }
    }
    
    /**
     * Two-step rename tracking for selection rules: record the object and its name on first sight,
     * then on a name change repoint menu items whose custom selection held the old name.
     */
    private void renameSelectionDesc(SelectionDesc desc)
    {
        if (m_LastSelectionDesc != desc && desc != null)
        {
            m_LastSelectionDesc = desc;
            m_LastSelectionName = desc.getName();
        }
        else if (m_LastSelectionDesc != null)
        {
            if (!m_LastSelectionDesc.getName().equals(m_LastSelectionName))
            {
                String oldName = m_LastSelectionName;
                String newName = m_LastSelectionDesc.getName();

                m_LastSelectionName = newName;

                for (DentalMenuItem item : m_Root.getMenuRoot())
                {
                    if (oldName.equals(item.getCustomSelection()))
                    {
                        item.setCustomSelection(newName);
                    }
                }
            }
        }
    }
    
	/**
	 * Looks up a menu node by numeric id, delegating to the loaded root.
	 */
	public DragableNode getMenu(int id)
	{
		return m_Root.getMenu(id);
	}
	
    /**
     * Depth-first walk from the given path that adds a SearchResult for each DentalMenuItem whose
     * description contains a regex match. Pattern.find matches anywhere and is case-sensitive by
     * default, so "crown" hits "Full crown" but not "Crown". The pattern is compiled anew at each
     * menu item.
     */
    private void search(Path current, String regex, DefaultListModel model)
    {
        DragableNode node = current.node;
        
        if (node instanceof DentalMenuItem)
        {
            DentalMenuItem mi = (DentalMenuItem) current.node;
            
            try
            {
                Pattern pat = Pattern.compile(regex);
            
                Matcher m = pat.matcher(mi.getDescription());
                
                if (m.find())
                {
                    // SearchResult equality compares paths, so a node reached by an equal path is
                    // listed only once.
                    if (!model.contains(new SearchResult(current)))
                    {                    
                        model.addElement(new SearchResult(current));
                    }
                }
            }
            catch (PatternSyntaxException e)
            {
                // invalid search patterns match nothing
            }
        
        }
        
        // Children are fetched through the tree, and each gets a Path chained to the current one,
        // so a result can later be expanded and selected in the tree.
        for (int i = 0, child = node.getChildCount(); i < child; ++i)
        {
            DragableNode childNode = node.getChildAt(m_Tree, i);
            
            search(new Path(current, childNode, false), regex, model);
        }

    }
    
    /**
     * Builds a results list over a text field. Pressing Enter in the field clears the results and
     * searches from the root; picking a result opens, selects and scrolls to its node in the tree.
     */
    private JPanel createFindPanel()
    {
        JPanel panel = AuxStuff.createVerticalBox();
        
        final DefaultListModel model = new DefaultListModel();
        
        final JList list = new JList(model);
        
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent event)
            {
                int i = list.getSelectedIndex();
                
                // A negative index means the selection was cleared, for example by model.clear()
                // during a new search, so nothing is navigated.
                if (i >= 0)
                {
                    SearchResult result = (SearchResult) model.getElementAt(i);
                    
                    // The path is expanded before it is selected and before its bounds are asked
                    // for, so that the row exists and getPathBounds can report where to scroll.
                    m_Tree.expandPath(result.m_Path);
                    m_Tree.setSelection(result.m_Path);
                    m_Tree.scrollRectToVisible(m_Tree.getPathBounds(result.m_Path));
                }
            }
        });
        
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JScrollPane scroller = new JScrollPane(list);
        
        JPanel find = new JPanel();
        
        find.setLayout(new BoxLayout(find, BoxLayout.X_AXIS));
        find.setAlignmentX(Component.LEFT_ALIGNMENT);
        find.add(new JLabel(" Find: "));
        
        final JTextField field = new JTextField(30);
        
        find.add(field);
        
        // Sizes the row from its label and 30-column field, then pins minimum and maximum to that
        // preferred size, so the vertical box gives spare height to the result list instead of
        // stretching the field row.
        find.revalidate();
        
        Dimension flab = find.getPreferredSize();
        
        find.setMinimumSize(flab);
        find.setMaximumSize(flab);
        
        panel.add(scroller);
        panel.add(find);
        
        field.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                model.clear();
                
                // Each search starts again from a root path with no parent, so results always
                // carry full paths from the top of the tree.
                search(new Path(null, m_Root, false), field.getText(), model);
            }
        });
        
        
        return panel;
    }
    
    /**
     * Editors start hidden and become visible only when a selected node's class fits their
     * editable class.
     */
    public void addFieldEditor(LinkedList<FieldEditor> editors, FieldEditor editor)
    {
        editor.setVisible(false);
        editors.add(editor);
    }
    
    /**
     * Registers one FieldEditor per editable field, each naming the class it applies to and the
     * field it edits. A selection listener then shows only the editors whose class is assignable
     * from the selected node's class, so Descriptor editors show for every Descriptor subclass.
     * Boolean editors are laid out in a right column and all others in a left one.
     */
    private JPanel createNodeControls(DragableTree tree)
    {	
        final LinkedList editors = new LinkedList();
        
        try
        {
            addFieldEditor(editors, new FieldEditor(tree, "Item Name", Descriptor.class, "m_Name"));
            addFieldEditor(editors, new FieldEditor(tree, "Icon File", ButtonDesc.class, "m_IconFileName"));
            addFieldEditor(editors, new FieldEditor(tree, "Button Type", ButtonDesc.class, "m_ButtonType"));
            addFieldEditor(editors, new FieldEditor(tree, "Tab Type", TabDesc.class, "m_TabType"));
            addFieldEditor(editors, new FieldEditor(tree, "Default Note Type", TabDesc.class, "m_DefaultNoteType"));
            addFieldEditor(editors, new FieldEditor(tree, "Note Type", ButtonDesc.class, "m_NoteType"));      
            addFieldEditor(editors, new FieldEditor(tree, "Menu No", DentalMenuItem.class, "m_MenuNumber"));
            addFieldEditor(editors, new FieldEditor(tree, "Menu Text", DentalMenuItem.class, "m_MenuText"));
            addFieldEditor(editors, new FieldEditor(tree, "Tx Menu Text", DentalMenuItem.class, "m_TxMenuText"));
            addFieldEditor(editors, new FieldEditor(tree, "Abreviation", DentalMenuItem.class, "m_Abreviation"));
            addFieldEditor(editors, new FieldEditor(tree, "Comment", DentalMenuItem.class, "m_XMLComment"));
            addFieldEditor(editors, new FieldEditor(tree, "Linked to Menu", ButtonDesc.class, "m_MenuID"));
            addFieldEditor(editors, new FieldEditor(tree, "High Level Menu", ButtonDesc.class, "m_HighLevelMenuID"));
            addFieldEditor(editors, new FieldEditor(tree, "Prefix with Menu 1", ButtonDesc.class, "m_Prefix1MenuID"));
            addFieldEditor(editors, new FieldEditor(tree, "Prefix with Menu 2", ButtonDesc.class, "m_Prefix2MenuID"));
            addFieldEditor(editors, new FieldEditor(tree, "Special Highlight", ButtonDesc.class, "m_Special"));
            // This overload takes an extra class argument (null here, AcceptType or AttributeType
            // elsewhere) and a flag (true here, false for the collection editors).
            addFieldEditor(editors, new FieldEditor(tree, "Menu ID", DentalMenuItem.class, "m_MenuID", null, true));
            addFieldEditor(editors, new FieldEditor(tree, "ICD-10 Code", DentalMenuItem.class, "m_IDC_10_Code"));
            addFieldEditor(editors, new FieldEditor(tree, "Custom Code", DentalMenuItem.class, "m_CustomCode"));
            addFieldEditor(editors, new FieldEditor(tree, "Accept If Select", DentalMenuItem.class, "m_AcceptCollection", AcceptType.class, false));
            addFieldEditor(editors, new FieldEditor(tree, "Reject If Select", DentalMenuItem.class, "m_RejectCollection", AcceptType.class, false));
            addFieldEditor(editors, new FieldEditor(tree, "Model Action", DentalMenuItem.class, "m_ActionType"));
            addFieldEditor(editors, new FieldEditor(tree, "Target", DentalMenuItem.class, "m_Target"));
            addFieldEditor(editors, new FieldEditor(tree, "Material Group", DentalMenuItem.class, "m_MaterialGroup"));
            addFieldEditor(editors, new FieldEditor(tree, "Input", DentalMenuItem.class, "m_InputType"));
            addFieldEditor(editors, new FieldEditor(tree, "InputPrompt", DentalMenuItem.class, "m_InputPrompt"));      
            addFieldEditor(editors, new FieldEditor(tree, "Image Type", DentalMenuItem.class, "m_XrayImageType"));
        	addFieldEditor(editors, new FieldEditor(tree, "No Of Images", DentalMenuItem.class, "m_XrayImageCount"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH ID", MedHistItemDesc.class, "m_ConditionCode"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Text", MedHistItemDesc.class, "m_FullTitle"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Review Period", MedHistItemDesc.class, "m_ReviewPeriod"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Probing Language", MedHistItemDesc.class, "m_ProbingLanguage"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Is Chief Concern", MedHistItemDesc.class, "m_IsChiefConcern"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Auto Alert", MedHistItemDesc.class, "m_AutoAlert"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Show Related Questions Panel", MedHistItemDesc.class, "m_ShowRelatedQuestions"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Show Medication Panel", MedHistItemDesc.class, "m_ShowMedication"));
            addFieldEditor(editors, new FieldEditor(tree, "MDH Show Notes Panel", MedHistItemDesc.class, "m_ShowNotes"));
            addFieldEditor(editors, new FieldEditor(tree, "Auto Close", PopupDesc.class, "m_AutoClose"));
            addFieldEditor(editors, new FieldEditor(tree, "Input Free Text", DentalMenuItem.class, "m_CanHaveText"));
        	addFieldEditor(editors, new FieldEditor(tree, "Auto", DentalMenuItem.class, "m_AutoExecute"));
            addFieldEditor(editors, new FieldEditor(tree, "Auto In High Level TxPlan", DentalMenuItem.class, "m_AutoExecuteHTx"));
            addFieldEditor(editors, new FieldEditor(tree, "Auto In Low Level TxPlan", DentalMenuItem.class, "m_AutoExecuteLTx"));
            addFieldEditor(editors, new FieldEditor(tree, "Hide Menu", DentalMenuItem.class, "m_Hidden"));
            addFieldEditor(editors, new FieldEditor(tree, "Hide Menu in Tx", DentalMenuItem.class, "m_TxHidden"));
            addFieldEditor(editors, new FieldEditor(tree, "Status Text", DentalMenuItem.class, "m_IsStatusText"));
                        
            addFieldEditor(editors, new FieldEditor(tree, "Show In High Level TxPlan", DentalMenuItem.class, "m_ShowInHighLevel"));
            addFieldEditor(editors, new FieldEditor(tree, "Show In Low Level TxPlan", DentalMenuItem.class, "m_ShowInLowLevel"));
            addFieldEditor(editors, new FieldEditor(tree, "Show In Scheduling TxPlan", DentalMenuItem.class, "m_ShowInScheduling"));
            addFieldEditor(editors, new FieldEditor(tree, "Show In Progress Notes", DentalMenuItem.class, "m_ShowInProgress"));            
        	addFieldEditor(editors, new FieldEditor(tree, "Require Approval", DentalMenuItem.class, "m_RequiresApproval"));
        	addFieldEditor(editors, new FieldEditor(tree, "Require Evaluation", DentalMenuItem.class, "m_RequiresEvaluation"));
        	addFieldEditor(editors, new FieldEditor(tree, "Enable Xrays", DentalMenuItem.class, "m_IsXrayEnabler"));
        	addFieldEditor(editors, new FieldEditor(tree, "Enable Retakes", DentalMenuItem.class, "m_IsRetakeEnabler"));
        	addFieldEditor(editors, new FieldEditor(tree, "Group With Previous", DentalMenuItem.class, "m_GroupWithPrevious"));
            
        	addFieldEditor(editors, new FieldEditor(tree, "Hide Widget", Descriptor.class, "m_Hidden"));
        	addFieldEditor(editors, new FieldEditor(tree, "Show In Progress Notes", Descriptor.class, "m_ShowInProgress"));
        	addFieldEditor(editors, new FieldEditor(tree, "Show In High Level TxPlan", Descriptor.class, "m_ShowInHighLevel"));
            addFieldEditor(editors, new FieldEditor(tree, "Show In Low Level TxPlan", Descriptor.class, "m_ShowInLowLevel"));
            
            addFieldEditor(editors, new FieldEditor(tree, "Mark Image Diagnostic", DentalMenuItem.class, "m_MarksImageAsDiagnostic"));
            addFieldEditor(editors, new FieldEditor(tree, "Exclusive Rules", DentalMenuItem.class, "m_ExclusiveRules"));
            addFieldEditor(editors, new FieldEditor(tree, "Disable Guidance", DentalMenuItem.class, "m_DisableGuidance"));
            addFieldEditor(editors, new FieldEditor(tree, "Auto Expand", DentalMenuItem.class, "m_AutoExpand"));
            
            addFieldEditor(editors, new FieldEditor(tree, "Name", PreconditionCategory.class, "m_Name"));
            // The rule Name editor refuses duplicates through validateValue and feeds each new
            // editable object to the rename tracker, which is how references follow a rename.
            addFieldEditor(editors, new FieldEditor(tree, "Name", PreconditionDesc.class, "m_Name") 
            {
                protected boolean validateValue(Object value)
                {
                    return isFreePreconditionName((String)value);
                }
                
                protected void editableObjectChanged(Object editableObject)
                {
                    if (editableObject instanceof PreconditionDesc)
                    {
                        renamePreconditionDesc((PreconditionDesc)editableObject);
                    }                                       
                }
                
            });
            
            addFieldEditor(editors, new FieldEditor(tree, "Name", ClinicalConditionCategory.class, "m_Name"));
            addFieldEditor(editors, new FieldEditor(tree, "Include In Non Graphical Findings", ClinicalConditionCategory.class, "m_IncludeInNGF"));
            addFieldEditor(editors, new FieldEditor(tree, "Mutually Exclusive Conditions", ClinicalConditionCategory.class, "m_Mutex"));
            addFieldEditor(editors, new FieldEditor(tree, "Treat Mutually Exclusive Conditions As Attributes", ClinicalConditionCategory.class, "m_AttributeContainer"));
            addFieldEditor(editors, new FieldEditor(tree, "Custom Attribute Group", ClinicalConditionCategory.class, "m_AttributeGroup"));
            // Same pattern as the precondition Name editor, but for clinical conditions, whose
            // rename also reaches attribute actions and precondition specifiers.
            addFieldEditor(editors, new FieldEditor(tree, "Name", ClinicalConditionDesc.class, "m_Name") 
            {
               protected boolean validateValue(Object value)
               {
                   return isFreeClinicalConditionName((String)value);
               }
               
               protected void editableObjectChanged(Object editableObject)
               {
                   if (editableObject instanceof ClinicalConditionDesc)
                   {
                        renameClinicalConditionDesc((ClinicalConditionDesc)editableObject);   
                   }
               }
            });
            addFieldEditor(editors, new FieldEditor(tree, "Tooltip", PreconditionDesc.class, "m_TooltipText"));
            addFieldEditor(editors, new FieldEditor(tree, "Tooltip", SelectionDesc.class, "m_TooltipText"));
            
            addFieldEditor(editors, new FieldEditor(tree, "Description", ClinicalConditionDesc.class, "m_Description"));
            
            addFieldEditor(editors, new SelectionFieldEditor(tree, "Custom Selection", "m_CustomSelection"));
            addFieldEditor(editors, new PreconditionFieldEditor(tree, "Custom Precondition", "m_CustomPrecondition"));

            addFieldEditor(editors, new AttributeActionEditor(tree, "Condition Attributes", DentalMenuItem.class, "m_AttributeActions"));
            
            addFieldEditor(editors, new PreconditionLogicEditor   (tree, "Precondition Expression", PreconditionDesc.class, "m_Expression"));
            addFieldEditor(editors, new FieldEditor(tree, "Condition Location", ClinicalConditionDesc.class, "m_Location"));
            addFieldEditor(editors, new FieldEditor(tree, "Sort Priority", ClinicalConditionDesc.class, "m_Priority"));
            addFieldEditor(editors, new FieldEditor(tree, "Condition Attributes", ClinicalConditionDesc.class, "m_Attributes", AttributeType.class, false));
            addFieldEditor(editors, new FieldEditor(tree, "Include In Non Graphical Findings", ClinicalConditionDesc.class, "m_ShowInNGF"));
            addFieldEditor(editors, new FieldEditor(tree, "Include in TxPlan", ClinicalConditionDesc.class, "m_ShowInTxPlan"));
            addFieldEditor(editors, new FieldEditor(tree, "Show Button Group Title", ClinicalConditionDesc.class, "m_ShowTitle"));
            addFieldEditor(editors, new FieldEditor(tree, "Show In New Column", ClinicalConditionDesc.class, "m_AddColumn"));
            addFieldEditor(editors, new FieldEditor(tree, "Add Separator", ClinicalConditionDesc.class, "m_AddSeparator"));
            addFieldEditor(editors, new FieldEditor(tree, "InputPrompt", ClinicalConditionDesc.class, "m_InputPrompt"));

            addFieldEditor(editors, new FieldEditor(tree, "Name", SelectionCategory.class, "m_Name"));
            // Selection rule names are kept unique the same way, and renames are propagated to
            // menu items' custom selections.
            addFieldEditor(editors, new FieldEditor(tree, "Name", SelectionDesc.class, "m_Name") 
            {
                protected boolean validateValue(Object value)
                {
                    return isFreeSelectionName((String)value);
                }
               
                protected void editableObjectChanged(Object editableObject)
                {
                    if (editableObject instanceof SelectionDesc)
                    {
                        renameSelectionDesc((SelectionDesc)editableObject);
                    }
                }
                
            });            
            addFieldEditor(editors, new SelectionLogicEditor(tree, "Selection Expression", SelectionDesc.class, "m_Expression"));
            
            addFieldEditor(editors, new FieldEditor(tree, "Fee Rule", DentalMenuItem.class, "m_FeeRule"));
            addFieldEditor(editors, new FieldEditor(tree, "Starts Tx", DentalMenuItem.class, "m_StartTx"));
            addFieldEditor(editors, new FieldEditor(tree, "Completes Tx", DentalMenuItem.class, "m_CompleteTx"));
            addFieldEditor(editors, new FieldEditor(tree, "Modify InitSel", DentalMenuItem.class, "m_ModifyInitial"));
            addFieldEditor(editors, new FieldEditor(tree, "Hide InitSel", DentalMenuItem.class, "m_ClearInitial"));
            addFieldEditor(editors, new FieldEditor(tree, "Ignore Model Action in TxPlan", DentalMenuItem.class, "m_PlanOnlyCustom"));
            addFieldEditor(editors, new FieldEditor(tree, "Requires Tx Selection", DentalMenuItem.class, "m_RequiresTxSelection"));
            addFieldEditor(editors, new FieldEditor(tree, "Disabled W/Tx Selection", DentalMenuItem.class, "m_DisabledWTxSelection"));
            addFieldEditor(editors, new FieldEditor(tree, "TxPlan Not Required", DentalMenuItem.class, "m_TxPlanNotRequired"));
            
        }
        catch (Exception e)
        {
            // An exception while building any editor ends the registration at that point; the
            // editors already added are still wired up and laid out.
            e.printStackTrace();
        }
            
        tree.addSelectionListener(new SelectionListener()
        {
            public void selectionChanged(DragableTree tree)
            {
                Path path = tree.getSelection();
   
                // With no selection the visibility of editors is left as it was, but editors are
                // still told the editable object is now null.
                if (path != null)
                {   
                    for (Iterator it = editors.iterator(); it.hasNext();)
                    {
                        FieldEditor editor = (FieldEditor)it.next();
                
                        // isAssignableFrom makes an editor for a superclass apply to its
                        // subclasses. For example, the "Item Name" editor on Descriptor shows for
                        // any Descriptor subclass node.
                        editor.setVisible(editor.getEditableObjectClass().isAssignableFrom(path.node.getClass()));
                        
                    }
                }
                
                // Called after visibility is updated, so the Name editors' rename callbacks see
                // the newly selected object.
                FieldEditor.fireEditableObjectChanged(path != null ? path.node : null);
            }
        });
        
        JComponent displayPanel = AuxStuff.createVerticalBox();
        JComponent veryRightPanel = AuxStuff.createVerticalBox();
                
        // boolean editors go to the right column, all others to the left
        for (Iterator it = editors.iterator(); it.hasNext();)
        {
            FieldEditor editor = (FieldEditor)it.next();
            
            // Boolean editors go to the separate right column, keeping checkbox fields apart from
            // text fields.
            if (editor.isBooleanEditor())
            {
            	veryRightPanel.add(editor);
            }
            else
            {
                displayPanel.add(editor);
            }
        }
        
        JPanel displaySplitPanel = AuxStuff.createHorizontalBox();
                
        // keep the editors at the top
        displayPanel.add(Box.createVerticalGlue());
        veryRightPanel.add(Box.createVerticalGlue());
        
        displaySplitPanel.add(displayPanel);
        displaySplitPanel.add(veryRightPanel);
        
        return displaySplitPanel;
    }
    
    /**
     * Installs the custom look and feel. On failure a message is printed and Swing keeps whatever
     * look and feel it already had.
     */
    private static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(new RomexisLookAndFeel());
        }
        catch (Exception e)
        {
            System.out.println("Failed to set look and feel!");
        }
    }
    
	/**
	 * Builds the File menu for notes and content, and, in edit mode, the Edit menu and its
	 * UndoManager. It then creates the shared file chooser. Listeners that use m_DR or
	 * m_FileChooser read them only when clicked, after launch has created both.
	 */
	private void createAndSetupMenuBar(final JFrame frame)
	{
		JMenuBar menuBar = new JMenuBar();
		
		frame.setJMenuBar(menuBar);
		
		JMenu menu = new JMenu("File");
		
		menuBar.add(menu);
		
		
		JMenuItem fileNew = new JMenuItem("New");
		
		menu.add(fileNew);
		
		fileNew.addActionListener(new ActionListener()
		{
            public void actionPerformed(ActionEvent arg0)
            {
            	// New clears only the test record's notes; the clinical content tree is untouched.
            	m_DR.getDentalNotesMgr().clearNotes();
            }
        });  
		
		JMenuItem fileLoad = new JMenuItem("Open..");
		
		menu.add(fileLoad);
		
		fileLoad.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
            	if (m_FileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
            	{
                    try
                    {
                        File selectedFile = m_FileChooser.getSelectedFile();
                        
                        // A chosen name without the .dnf extension gets it appended in the same
                        // directory, e.g. "visit1" in a folder becomes that folder plus
                        // "/visit1.dnf".
                        if (!selectedFile.getName().endsWith(".dnf"))
                        {
                            selectedFile = new File(selectedFile.getParent() + "/" + selectedFile.getName() + ".dnf");
                        }
                        
                        ObjectInputStream stream = new ObjectInputStream(new FileInputStream(selectedFile));

                        // The file is read with Java serialization and must hold a LinkedList of
                        // notes as written by Save; any read or cast failure is only printed.
                        m_DR.getDentalNotesMgr().setNotes((LinkedList)stream.readObject());

                        stream.close();
                        
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            	}        		        	
            }
        });		
        
		menu.addSeparator();
		
		JMenuItem fileSaveUnencryptedXML = new JMenuItem("Save...");
		
		menu.add(fileSaveUnencryptedXML);
		
		fileSaveUnencryptedXML.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                if (m_FileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    try
                    {
                        File selectedFile = m_FileChooser.getSelectedFile();
                        
                        if (!selectedFile.getName().endsWith(".dnf"))
                        {
                            selectedFile = new File(selectedFile.getParent() + "/" + selectedFile.getName() + ".dnf");
                        }
                        
                        // Writes the current notes list with Java serialization, to the same .dnf
                        // naming rule that Open uses.
                        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(selectedFile));
                        
                        stream.writeObject(m_DR.getDentalNotesMgr().getNotes());
                        
                        stream.close();
                        
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
		
		JMenuItem fileSaveXML = new JMenuItem("Save Clinical Content...");
		
		menu.add(fileSaveXML);
		
		fileSaveXML.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                // The saveMenus result is not used here; a failure has already been reported by
                // its own dialog.
                saveMenus();
            }
        });
		
		menu.addSeparator();
		
		JMenuItem fileExit = new JMenuItem("Exit");
		
		menu.add(fileExit);
        
        fileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
            	tryExit();
            }
        });
        
        if (m_EditMode)
        {
			JMenu editMenu = new JMenu("Edit");
			
			menuBar.add(editMenu);
			
			JMenuItem undo = new JMenuItem("Undo");
			
			editMenu.add(undo);
	        
	        undo.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent arg0)
	            {
	            }
	        });
	        
			JMenuItem redo = new JMenuItem("Redo");
			
			editMenu.add(redo);
	        
	        redo.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent arg0)
	            {
	            }
	        });    		
	        
	        // The Undo and Redo items are handed to the UndoManager, which is then passed to the
	        // tree in launch.
	        m_UndoMgr = new UndoManager(undo, redo);
        }
		m_FileChooser = new JFileChooser();
		m_FileChooser.resetChoosableFileFilters();
		// Removing the accept-all filter leaves the .dnf filter as the only choice, so the dialog
		// lists only folders and .dnf files.
		m_FileChooser.removeChoosableFileFilter(m_FileChooser.getAcceptAllFileFilter());
		m_FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_FileChooser.setMultiSelectionEnabled(false);
		m_FileChooser.addChoosableFileFilter(new FileFilter()
		{
			public String getDescription()
			{
				return "Dental Notes File";
			}
			
			
			public boolean accept(File f)
			{
				// Directories are accepted so the user can still move through folders.
				if (f.isDirectory())
				{
					return true;
				}
				
				return f.getName().endsWith(".dnf");			
			}
		});
        
	}	
    
    /**
     * Writes the whole root to m_OutputFileName, returning false after an error dialog on any
     * exception. The old file is first rotated: an existing ".bak" is deleted and the current file
     * renamed to it. Example: output "content.xmo" is kept as "content.xmo.bak" before the new one
     * is written. A failed delete or rename is only printed, and writing still goes ahead.
     */
    private boolean saveMenus()
    {
        System.out.println("Saving Clinical Content...");
       
        try
        {
            String backup = m_OutputFileName + ".bak";
            
            File newFile = new File(backup);
            
            if (newFile.exists())
            {
                if (!newFile.delete())
                {
                    System.out.println("Failed to delete file '" + newFile.getAbsolutePath() + "'");
                }
            }
            
            File oldFile = new File(m_OutputFileName);
            
            if (oldFile.exists())
            {
                if (!oldFile.renameTo(newFile))
                {
                    System.out.println("Failed to rename file '" + oldFile.getAbsolutePath() + "' to '" + newFile.getAbsoluteFile());
                }
            }
            
            // Opening the new stream comes after the rename, so a failure from here on still
            // leaves the previous content in the .bak file.
            OutputStream stream = new FileOutputStream(m_OutputFileName);
            
            if (m_Crypt)
            {
                stream = new Obfuscator.Crypt(stream);
            }
			
            // The menu list is cleared and preWriteProcessing runs on the root before writing, so
            // the written content reflects that processing.
            m_Root.getMenuRoot().clearMenuList();
            m_Root.preWriteProcessing(m_Root);
            
            XMLOutputStream.writeToStream(stream, m_Root);
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            JOptionPane.showMessageDialog(m_Window, "Failed to save Clinical Content to '" + m_OutputFileName + "'", "Save Failed", JOptionPane.ERROR_MESSAGE);
            
            return false;
        }	    
        
        return true;
    }
    
    public static RootDesc loadMenus(InputStream iStream)
    {
        RootDesc root = null;
        
        try
        {
            ObjectInputStream inputStream = new ObjectInputStream(new Obfuscator.Decrypt(iStream));

            root = (RootDesc) inputStream.readObject();

            inputStream.close();

            System.out.println("Post processing menus...");
            root.oldPostReadProcess(root);
            System.out.println("...menus loaded");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            return null;
        }

        return root;        
    }    
    
    /**
     * Outside edit mode it exits at once. In edit mode it asks whether to save: Yes saves and
     * exits only if saveMenus succeeds, No exits without saving, and Cancel keeps the window open.
     */
    public void tryExit()
    {
        boolean doExit = true;

        if (m_EditMode)
        {
	        Object[] options = { "Yes", "Cancel", "No" };
	        
	        int result =  JOptionPane.showOptionDialog(m_Window, "Save changes made to the Clinical Content?",
	                "Confirm Save...",
	                JOptionPane.YES_NO_OPTION,
	                JOptionPane.QUESTION_MESSAGE,
	                null,
	                options,
	                options[1]);
	        
	        // the result is the index of the chosen option, 1 being "Cancel"; closing the dialog also cancels
	        if (result == 1 || result == JOptionPane.CLOSED_OPTION)
	        {
	            doExit = false;        
	        }
	        else if (result == JOptionPane.YES_OPTION)
	        {
	            // A failed save returns false, so the editor stays open and the edits are not
	            // lost.
	            doExit = saveMenus();
	        }
        }
        
        if (doExit)
        {
	        System.exit(0);
        }               
    }
    
    public void renumberMenus()
    {
    	System.out.println("Renumbering menus...");
    	
    	new DentalMenuVisitor() 
	    {
			public boolean visit(Object object, DentalMenuItem menu)
			{
				System.out.println("visiting item " + menu.getID());
				
				return true;
			}
		};
	    
    }
	
	/**
	 * Parses flags, loads the content, and builds and shows the editor window. Without content it
	 * falls back to a test-only window; with a corrupt file it stops after an error dialog. The
	 * license check may end the process before the tree is built.
	 */
	public void launch(String[] args)
	{
	    // The rendering system properties are set before any window or component is created.
	    System.setProperty("sun.java2d.ddoffscreen", "false");
	    System.setProperty("sun.java2d.noddraw", "true");
	    
	    System.setProperty("swing.aatext", "true");
	    
	    System.setProperty("sun.awt.noerasebackground", "true");
	        
	    RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
	    
	    RomexisLookAndFeel.setFontName("Sans Serif");
	    
		String version = (new RomexisVersion()).toString();
		
		m_InputFileName = null;
		m_OutputFileName = null;
		
		boolean renumber = false;
		
		// Flags: "-f name" sets only the input, "-F name" sets input and output, "-readplain"
		// reads plain content, "-writeplain=" plus the constant writes plain content, "-version"
		// prints the version and returns, and "-renum" requests renumbering. A flag value is not
		// skipped, so it is also checked as a flag on the next pass, and a trailing -f or -F with
		// no value is ignored.
		for (int i = 0; i < args.length; ++i)
		{			
			if ((i + 1 < args.length) && args[i].equals("-f"))
			{
				m_InputFileName = args[i + 1];				
			}

			if ((i + 1 < args.length) && args[i].equals("-F"))
			{
				m_InputFileName = args[i + 1];				
				m_OutputFileName = args[i + 1];
			}
			
			String temp = "";
			temp = "";
			
			if (args[i].equals("-readplain"))
			{
				m_Decrypt = false;
			}

            if (args[i].equals("-writeplain=" + PASSWORD))
            {
                m_Crypt = false;
            }
			
			if (args[i].equals("-version"))
			{
				System.out.println("RomexisClinicalContentEditor version " + version);
				
				return;
			}
			
			if (args[i].equals("-renum"))
			{
				renumber = true;
			}
		}
		
		// Defaults follow the crypt switches. With no flags both names are the base name plus
		// ".xmo"; with only -readplain the input is the base name plus ".xml" while the output
		// stays the base name plus ".xmo".
		if (m_InputFileName == null)
		{
			m_InputFileName = m_MenuFileName + (m_Decrypt ? ".xmo" : ".xml");
		}
		
		if (m_OutputFileName == null)
		{
			m_OutputFileName = m_MenuFileName + (m_Crypt ? ".xmo" : ".xml");
		}
		
		try
		{
			System.out.println("Loading Clinical Content File from " + new File(m_InputFileName).getAbsolutePath());
			
			// The .rcc suffix is the only thing that selects the old serialized reader; any other
			// name goes through RootDesc.readFromStream, decrypted unless -readplain was given.
			if (m_InputFileName.endsWith(".rcc"))
			{
				System.out.println("... file format = '.rcc' (old)");
				m_Root = loadMenus(new FileInputStream(new File(m_InputFileName)));
			}
			else
			{
				System.out.println("... file format = " + (m_Decrypt ? ".xmo" : ".xml") + " (new)");
				
				InputStream stream = new FileInputStream(m_InputFileName);
				
				if (m_Decrypt)
				{
					stream = new Obfuscator.Decrypt(stream);
				}
				
				m_Root = RootDesc.readFromStream(stream);
                
				// postReadProcessing is run on the root right after it is read, before the window
				// is built.
				m_Root.postReadProcessing(m_Root);
			}
			
			// load fee guide
			
            FeeGuide.readFeeGuide(new File("feeguide.txt"));
		}
        catch (FileNotFoundException e)
        {
        	 // A missing file is not fatal: m_Root stays null, so m_EditMode below becomes false
        	 // and the window is built without the editing tab.
        	 System.out.println("Clinical Content File \"" + m_InputFileName + "\" not found...");
        	 System.out.println("... reverting to default content and browse only mode");
        }
		catch (Exception e)
		{
			e.printStackTrace();
			
			System.out.println("Clinical Content File \"" + m_InputFileName + "\" corrupted...");
			JOptionPane.showMessageDialog(null, "Clinical Content File \"" + m_InputFileName + "\" corrupted...", "Editor Exitting", JOptionPane.ERROR_MESSAGE);
			// Returning here means no window is created, so the process has nothing left to show.
			return;
		}		

		// Must come before createAndSetupMenuBar, which reads it to decide whether to add the Edit
		// menu and UndoManager.
		m_EditMode = (m_Root != null);
		
		if (renumber)
		{
			renumberMenus();
		}
		
        setLookAndFeel();
	    
	    String title = "Romexis Clinical Content Editor";
	    
		m_Window = new JFrame(title + "-" + version + " - Editing File: " +  
				"'" + new File(m_InputFileName).getAbsolutePath() + "'" +  " => " + 
				"'" + new File(m_OutputFileName).getAbsolutePath() +  "'");
				
		createAndSetupMenuBar(m_Window);
		
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		        
        DeltaDays expire = new DeltaDays(2015, 12, 0);
        DeltaDays today = new DeltaDays();
        
        // A negative day count is treated as expired, and the process exits before the tree is
        // built. Otherwise the remaining days are shown in a dialog.
        long days = today.diffDayPeriods(expire);
        
        if  (days < 0)
        {
            JOptionPane.showMessageDialog(null, title + " Lisence Has Expired.");
            System.exit(0);
        }
        else
        {
            JOptionPane.showMessageDialog(null, title + " License Expires in " + days + " days.\nCopyright (c) 2000-2010 Example Software Ltd");
        }

		// The tree is built on the loaded root and shares the UndoManager, which is null outside
		// edit mode.
		m_Tree = new DragableTree(m_Root, m_UndoMgr, false);
		
		JPopupMenu popup = m_Tree.getPopupMenu();
		
		// Each creator adds a popup entry for making a node of the given class in the tree.
		m_Tree.addNodeCreator(popup, "Tab", TabDesc.class);
		m_Tree.addNodeCreator(popup, "Column", ColumnDesc.class);
		m_Tree.addNodeCreator(popup, "Separator", SeparatorDesc.class);
		m_Tree.addNodeCreator(popup, "Button", ButtonDesc.class);
		m_Tree.addNodeCreator(popup, "Menu/Item", DentalMenuItem.class);
		m_Tree.addNodeCreator(popup, "Popup", PopupDesc.class);
		m_Tree.addNodeCreator(popup, "Medical/Dental History Root", MedHistRootDesc.class);
		m_Tree.addNodeCreator(popup, "Medical/Dental History Category", MedHistCategoryDesc.class);
		m_Tree.addNodeCreator(popup, "Medical/Dental History Item", MedHistItemDesc.class);
		m_Tree.addNodeCreator(popup, "Clinical Condition Category", ClinicalConditionCategory.class);
		m_Tree.addNodeCreator(popup, "Clinical Condition ", ClinicalConditionDesc.class);
		m_Tree.addNodeCreator(popup, "Precondition Rule Category", PreconditionCategory.class);
		m_Tree.addNodeCreator(popup, "Precondition Rule ", PreconditionDesc.class);
		m_Tree.addNodeCreator(popup, "Selection Rule Category", SelectionCategory.class);
		m_Tree.addNodeCreator(popup, "Selection Rule ", SelectionDesc.class);
		
		// This entry is built as an inner NodeCreator of the tree, whose createNewNode override
		// returns a new empty ColumnDesc.
		popup.add(m_Tree.new NodeCreator(ColumnDesc.class, "Suck in a Column...")
        {
            protected DragableNode createNewNode()
            {
                return new ColumnDesc();
            }
        });
		
		JMenuItem dump = new JMenuItem("Dump");
		
		dump.addActionListener(new ActionListener()
		{
			// Prints the first count children of node, indented four spaces per depth. Visible
			// Descriptors are prefixed "N:", and a hidden Descriptor is skipped together with its
			// whole subtree. DentalMenuItems are always printed with "M:" and a stripped
			// description. A child of neither kind is skipped along with its children.
			private void dump(DragableTree tree, DragableNode node, int count, int depth)
			{
			    for (int i = 0; i < count; ++i)
			    {
			    	DragableNode next = node.getChildAt(tree, i); 
			    	
			    	if (next instanceof Descriptor)
			    	{
			    	    if (!((Descriptor)next).m_Hidden)
			    	    {
			    	        for (int j = 0; j < depth; ++j)
			    	        {
			    	            System.out.print("    ");
			    	        }
	
			    	        System.out.println("N:" + next);
			    	        
			    	        int newCount = next.getChildCount();
	
			    	        if (newCount > 0)
			    	        {
			    	            dump(tree, next, newCount, depth + 1);
			    	        }
			    	    }
			    	}
			    	else if (next instanceof DentalMenuItem)
			    	{
			    		DentalMenuItem menu = (DentalMenuItem)next;
			    		
			    	    for (int j = 0; j < depth; ++j)
		    	        {
		    	            System.out.print("    ");
		    	        }
	
		    	        System.out.println("M:" + DentalMenuItem.stripDescription(menu.toString()));
		    	        
		    	        int newCount = next.getChildCount();

		    	        if (newCount > 0)
		    	        {
		    	            dump(tree, next, newCount, depth + 1);
		    	        }			    		
			    	}
			    }
			}
			
            public void actionPerformed(ActionEvent event)
            {   
                DragableNode node = m_Tree.getSelection().node;
                
                System.out.println("NODE:" + node + ":" + node.getClass().getName());
                
                // Only a selected Descriptor with at least one child is walked; other selections
                // just print their own line.
                if (node instanceof Descriptor)
                {
                    int childCount = ((Descriptor)node).getChildCount();
                    
                    if (childCount > 0)
                    {
                        dump(m_Tree, node, childCount, 0);
                    }
                }
            }
            
        });
		
		popup.add(dump);
		
		JScrollPane scrollPane = new JScrollPane(m_Tree);
        
        // A unit increment of 18 pixels makes each wheel or arrow step move the tree by roughly
        // one row.
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);
        
        JScrollPane rightPane = new JScrollPane(createNodeControls(m_Tree));
        
        JPanel findpanel = createFindPanel();
        
        JSplitPane lessRightPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, rightPane, findpanel);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, lessRightPane);
        // Divider positions are in pixels: the field editors get the top 695 of the right side,
        // and the tree gets the left 400.
        lessRightPane.setDividerLocation(695);
        splitPane.setDividerLocation(400);        
        
        // The record is built on the same root that is being edited, so the Test tab reflects the
        // current content.
        m_DR = new DentalRecord(true,  m_Root, null);
        
        m_DR.createUI(m_Window);
        
        RadiologyController controller = RadiologyController.getInstance();
                
        // getInstance may return null, in which case no radiology module switch is made.
        if (controller != null)
        {
        	controller.moduleChanged("record");
        }
               
        JPanel buttonPanel = m_DR.getMenuButtonsPanel();
                
        // The button panel is emptied here and filled only when the main panel is shown, through
        // the listener below.
        buttonPanel.removeAll();
        buttonPanel.revalidate();
        
        // rebuild the test UI from the edited content whenever it is shown
        m_DR.getMainPanel().addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent event)
            {
                JPanel buttonPanel = m_DR.getMenuButtonsPanel();
                
                buttonPanel.removeAll();
                
                // Each time the test panel is shown, its buttons are rebuilt from the current
                // root. Conditions are then cleared and reinitialised, and medical history
                // conditions are set up from the root's list, so edits made in the Edit tab appear
                // in the test.
                m_Root.createUserInterface(m_DR, m_Root, buttonPanel, false);
                
                m_Root.getClinicalConditionRoot().clearConditions();
                m_Root.getClinicalConditionRoot().init();
                
                if (m_DR.getMedicalHistoryMgr() != null)
                {
                    m_DR.getMedicalHistoryMgr().setupMedicalConditions(m_Root.getMedHistList());
                }
                
                buttonPanel.revalidate();
            }
        });
        
        if (m_EditMode)
        {
	        // A one-element array gives the anonymous listener and the painted tab pane one
	        // shared, writable slot for the memory figure while the reference itself stays final.
	        final long[] memusage = new long[1];
	        
	        final JTabbedPane tabPane = new JTabbedPane()
	        {
	            public void paint(Graphics graphics)
	            {
	                super.paint(graphics);
	                
	                // The figure is drawn 80 pixels from the right edge at baseline 20, over the
	                // tab strip.
	                graphics.drawString("" + memusage[0], getWidth() - 80, 20);
	            }   
	        };
	        
	        tabPane.setTabPlacement(JTabbedPane.TOP);
	        tabPane.addTab("Edit", null, splitPane, "");
	        tabPane.addTab("Test", null, m_DR.getMainPanel(), "");
	        
	        m_Window.getContentPane().add(tabPane);
	        
	        new Timer(500, new ActionListener()
	                {
                    public void actionPerformed(ActionEvent event)
                    {
                        // Each timer action forces a garbage collection, stores the free heap in
                        // bytes and repaints the tab pane to show it.
                        Runtime runtime = Runtime.getRuntime();
                            
                        runtime.gc();
                        
                        memusage[0] = runtime.freeMemory();
                        
                        tabPane.repaint();
                    }	                    
	                });
        }
        else
        {
            // Browse-only mode shows just the test record, with no tree or field editors.
            m_Window.getContentPane().add(m_DR.getMainPanel());
        }
		
		// Closing is routed through tryExit, which can refuse; with the default close operation
		// the window would close before the save prompt could cancel it.
		m_Window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		m_Window.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{	
				tryExit();
			}			
		});
		
	    m_Window.pack();
	    m_Window.setLocation(4, 4);
	    // The explicit size replaces the packed size: 1272 by 992 pixels at position (4, 4).
	    m_Window.setSize(1280 - 8, 1024 - 32);
	    m_Tree.setMinimumSize(new Dimension(200, 1000));
        
        m_Root.getUIRoot();
        
        m_DR.setPatient(null);
        		
		m_Window.setVisible(true);			
	}

	private void printMenus(DragableTree tree, DragableNode node, int depth)
	{
	    boolean hidden = false;
	    
	    if (node instanceof Descriptor)
	    {
	        if (((Descriptor)node).m_Hidden)
	        {
	            hidden = true;
	        }
	    }
	    
	    if (!hidden)
	    {
	        for (int i = 0; i < depth; ++i)
	        {
	            System.out.print("  ");
	        }
	    	
	    	System.out.println(node);
	    }    		
		
		for (int i = 0, child = node.getChildCount(); i < child; ++i)
		{
			DragableNode childNode = node.getChildAt(tree, i);
			
			printMenus(tree, childNode, depth + 1);
		}		
	}
	
	/**
	 * Wraps a tree path as a find-panel list entry: it displays as the node's text and equals
	 * another result with an equal path, which is what the duplicate check in search relies on.
	 */
	static class SearchResult
	{
	    private Path m_Path;
	    
        public SearchResult(Path path)
        {
            this.m_Path = path;
        }
        
        public String toString()
        {
            return m_Path.node.toString();
        }
        
        public boolean equals(Object object)
        {
            return object != null && 
                   (object instanceof SearchResult) && 
                   ((SearchResult)object).m_Path.equals(this.m_Path);
        }
	}
	
	/**
	 * Entry point; all argument handling and UI setup happen in launch.
	 */
	public static void main(String[] args)
	{
		new ClinicalContentEditor().launch(args);
	}
}
