/*
 * Shows a patient's dental case-history notes in a Swing panel, either as a tree of nested notes
 * or as a tooth-by-tooth table, with a radiology table variant when that feature is licensed.
 * Notes arrive through the DentalNoteListener callbacks: clearNotes starts a fresh tree model,
 * addNote or replaceNote insert each note that passes the tooth and image filters, and
 * addedLastNote expands, selects and scrolls the tree and reloads both tables. Toolbar buttons and
 * right-click menu items share one action per command, and most commands change notes through the
 * record's notes manager and then persist with updateDatabase. Filter and view toggles ask the
 * notes manager to replay the notes to this panel. initGUI must run after the constructor and
 * before any other method, since it builds the tree, tables, buttons and menus that the rest of
 * the code dereferences.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import belsatec.printing.PFDocument;
import belsatec.printing.PFFrame;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFMacro;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import sytavio.auxs.AuxStuff;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.enums.XrayImageType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.radiology.CaseHistoryMemento;
import sytavio.radiology.NoteRow;
import sytavio.radiology.RadiologyController;
import sytavio.radiology.RadiologyTableCellRenderer;
import sytavio.radiology.RadiologyTableModel;
import sytavio.res.ResDR;
import sytavio.txplan.PrintPlan;
import sytavio.txplan.datamodel.Node;
import sytavio.view.View;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.tools.GlobalStatusText;
import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.datatips.DataTipManager;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The four interfaces make the panel a dental-note listener, a tooth-selection listener, an
 * image-selection listener and a patient-change listener; initGUI registers the two selection
 * roles itself.
 */
@SuppressWarnings({"serial", "unused"})
public class CaseHistoryPanel implements DentalNoteListener, SelectionListener, IImageSelectionListener, IPatientChangeListener {
	// Last image selection pushed by the imaging services. The image filter in showThisNote and
	// relatedToStudy reads it. It is reset to null when the patient is cleared, which hides every
	// note while the image filter is on.
	private  LinkedList<CImage> m_ImageSelection;
	private  JPanel m_CaseHistoryTools;
	protected JScrollPane			m_CaseHistoryScrollPane;
	// Scroll pane heights captured the first time updateToTableOrTreeView runs; -1 means not
	// captured yet. The captured values are restored whenever the view leaves the radiology
	// table's fixed 300 pixel height.
	private int m_scrollPanePrefHeightInDR = -1, m_scrollPaneMaxHeightInDR = -1;
	private Mouth m_Model;
	// Static so that the static helpers such as addConsult, askForReason and triggerHyperLink can
	// reach the record. Each constructor call overwrites it, so all instances share the record of
	// the most recently built panel.
	protected static DentalRecord m_DR;
	private JPanel m_Panel;
	private JTree			m_Tree;
	private CaseHistoryTreeModel 	m_TreeModel;
	private JTable   		m_Table;
	private CaseHistoryTableModel m_TableModel;
	private RxTable			m_RadiologyTable;
	private RadiologyTableModel	m_RadiologyTableModel;
	// Chooses between the dental-record table with the full popup and the radiology table with the
	// two-item popup; it starts true and only setUIState changes it.
	private boolean m_isInDR = true;
	private CaseHistoryTreeNode 	m_RootNode;
	private ADentalNote		m_LastTopNote;
	private JMenuItem		m_ApproveMenu;
	private JMenuItem		m_DeleteMenu;
	private JMenuItem		m_AttachMenu;

	private JMenuItem		m_HighlightMenu;
	private JMenuItem		m_ImageAddMenu;
	private JMenuItem		m_AddFreeTextMenu;
	private JMenuItem		m_AddConsultMenu;
	private JMenuItem		m_EditSelectionMenu;
	private JMenuItem		m_SearchMenu;
	private JMenuItem		m_PrintMenu;
	private JMenuItem		m_FilterMenu;
	private JCheckBoxMenuItem   m_ExpandMenu;
	private JMenuItem		m_GoBackMenu;

	// Status-bar text shown while the history is limited to a chosen note. Blank means the full
	// history is shown, which updateUIComponents and onGoBack test with trim().
	static String			m_HistoryText = "";
	private AbstractButton	m_ApproveButton, m_PrintButton;
	private AbstractButton	m_DeleteButton;
	private AbstractButton	m_AttachmentButton;
	private JDialog			m_ApproveDialog;
	private TreeSelectionModel m_SelectioModel;
	private JButton			m_ExpandAllButton;
	private JButton			m_CollapseAllButton;
	private JButton			m_ExpandTopLevelButton;
	private AbstractButton	m_ExpandButton;
	private AbstractButton	m_SearchButton;
	private AbstractButton 	m_ImageAddButton;
	private AbstractButton	m_HighlightButton;
	private AbstractButton  m_GoBackButton;
	private AbstractButton	m_ShowOnlySelectedToothHistoryButton;
	private AbstractButton 	m_ShowOnlySelectedImageHistoryButton;
	private AbstractButton	m_ShowToothByToothHistoryButton;
	// Whether approval always asks for an evaluation; null until the first approve call reads the
	// global setting and caches it.
	private Boolean			m_EnforceEvaluate = null;
		
	// Horizontal offset subtracted from a click's x before testing the node's link rectangles; set
	// to 19 in initGUI.
	private static int m_ColOffset;
	// When false, expandChildren stops at top-level oral status update nodes and expands only
	// their parent; setPatient and addedLastNote set it to true.
	private Boolean			m_ExpandUpdate = true;
	// Set by setPatient so that the next addedLastNote does a one-time top-level expansion and
	// turns the expand toggle on.
	private Boolean 		m_PatientChanged = true;
	protected static Icon			m_RequiresApprovalIcon	= ResDR.loadIcon("i_ch_requires_approval.png");
	protected static Icon			m_NoApprovalRequiredIcon	= ResDR.loadIcon("i_ch_no_approval_required.png");
	protected static Icon			m_ApprovedIcon 		= ResDR.loadIcon("i_ch_approved.png");
	
	public static Icon				m_ExpandedIcon 		= ResDR.loadIcon("i_ch_expanded.png");
	
	protected static Icon			m_ApprovedExpiresIcon 	= ResDR.loadIcon("i_ch_approved_expires.png");
	protected static Icon			m_ApprovedExpiredIcon 	= ResDR.loadIcon("i_ch_approved_expired.png");
	
	public static Icon				m_CollapsedIcon 		= ResDR.loadIcon("i_ch_collapsed.png");
	
	public static Icon				m_CollapsedReqApprIcon		= ResDR.loadIcon("i_ch_collapsed_requires_approval.png");
	public static Icon				m_CollapsedApprovedIcon		= ResDR.loadIcon("i_ch_collapsed_approved.png");

	public static Icon				m_ExpandedReqApprIcon		= ResDR.loadIcon("i_ch_expanded_requires_approval.png");
	public static Icon				m_ExpandedApprovedIcon		= ResDR.loadIcon("i_ch_expanded_approved.png");
	
	public static Icon				m_EmptyIcon ;
	
	// Set by the tree's mouse-move forwarding when the cell's editor pane reports a hyperlink
	// ENTERED event, and reset at the start of every mouse move.
	boolean m_OverHyperLink = false;
	boolean m_OverHyperLinkCursor = false;

	// Requests an expansion pass on the next addedLastNote. clearNotes and the expand action set
	// it; expandTopLevel and the full-expand branch of addedLastNote clear it.
	boolean m_NeedToExpand = true;
	
	// Viewport position saved by clearNotes with x forced to 0. addedLastNote restores it once and
	// nulls it, so replaying the notes keeps the vertical scroll position.
	Point clearPoint;
	// Node returned by the most recent tree insert. addedLastNote and replaceNote select and
	// scroll to it, and it stays null when every note was filtered out.
	private CaseHistoryTreeNode m_LastNode;
	// Count of notes inserted since the last clearNotes.
	private int m_Inserted;
	// Tree coordinates of the last popup trigger.
	private int m_PopX, m_PopY;
	private JMenuItem		m_UnApproveMenuItem;

	private CaseHistorySearch m_SearchDialog;
	
	private JMenuItem			m_NoLongerAppliesMenuItem;
	private Action				m_NoLongerAppliesAction;
	private JPopupMenu			m_RightClickPopup;

	// Per tree node insert order: whether a hyperlink listener was already added to its editor pane
	private boolean[] m_MouseMoveHyperLinkListenerAdded = new boolean[1024];
	// Same indexing as the mouse-move array above. It is kept separately because the click
	// listener and the move listener register different hyperlink listeners on the same editor
	// pane.
	private boolean[] m_MouseClickedHyperLinkListenerAdded = new boolean[1024];
	// Tree node under the last click. The ACTIVATED hyperlink listener reads this field when the
	// link fires, so mouseClicked sets it before forwarding the event.
	private CaseHistoryTreeNode m_ClickedNode;

	public JMenuItem  getNoLongerAppliesMenuItem()	  	{ return m_NoLongerAppliesMenuItem; 			}
	public Action  	 getNoLongerAppliesAction()		  	{ return m_NoLongerAppliesAction; 				}

	public JPopupMenu getPopupMenu()  					{ return m_RightClickPopup;   }

	// The menu item only exists after initGUI, hence the null check.
	public void showUnApproveItem(boolean showit) { if(m_UnApproveMenuItem!=null) m_UnApproveMenuItem.setVisible(showit);	}

	/**
	 * @return m_RadiologyTableModel
	 */
	public RadiologyTableModel getRadiologyTableModel() {
		return m_RadiologyTableModel;
	}

	// A non-null patient only resets the renderer cache and raises the expand flags; the notes
	// themselves come later through replay. A null patient also empties the tree and both tables
	// and drops the image selection.
	public void setPatient(CPatient patient) {
		if(m_Tree != null) {
			CaseHistoryTreeCellRenderer r = (CaseHistoryTreeCellRenderer)m_Tree.getCellRenderer();
			r.clearCache();
		}
		m_ExpandUpdate 	 = true;
		m_PatientChanged = true;
		if(patient == null) {
			clearNotes();
			clearTableData();
			m_ImageSelection = null;
		}
	}
	
	// The tree table takes null as "clear in place". The radiology model, which exists only when
	// its feature is licensed, gets a fresh empty list instead.
	private void clearTableData() {
		m_TableModel.setData(null);
		if(m_RadiologyTableModel != null){
			m_RadiologyTableModel.setData(new ArrayList<ADentalNote>());
		}
	}
	public boolean canClose() {
		return true;
	}

	// Captures the toolbar visibility, table mode and DR flag together with the dimensions the
	// record computes, so setUIState can restore the same view.
	public CaseHistoryMemento getUIState() {
		CaseHistoryMemento mem = new CaseHistoryMemento();
		mem.setButtonsVisible(m_CaseHistoryTools.isVisible());
		mem.setIsTableMode(m_ShowToothByToothHistoryButton.isSelected());
		mem.setIsInDR(m_isInDR);
		mem.setDimensions(m_DR.updateProgNotesSizeVariables());
		return mem;
	}

	// The popup is rebuilt because its contents depend on m_isInDR, and the view switch at the end
	// also replays the notes.
	public void setUIState(CaseHistoryMemento mem) {
		if(mem == null) {
			RxLogWriter.writeLogMsg("CaseHistoryPanel: setUIState: internal error, memento is null");
			return;
		}
		m_CaseHistoryTools.setVisible(mem.getButtonsVisible());
		m_ShowToothByToothHistoryButton.setSelected(mem.getIsTableMode());
		m_isInDR = mem.isInDR();
		createPopupMenu(m_isInDR);

		updateToTableOrTreeView();
	}

	// Builds a new popup on each call instead of editing the old one. The menu items must already
	// exist, so initGUI creates them before its first call.
	private void createPopupMenu(boolean isInDR) {
		m_RightClickPopup = new JPopupMenu();
		if(isInDR){
			m_RightClickPopup.add(m_ApproveMenu); 
			m_RightClickPopup.add(m_DeleteMenu);
			m_RightClickPopup.add(m_AttachMenu);
			m_RightClickPopup.add(m_HighlightMenu);
			m_RightClickPopup.add(m_ImageAddMenu);
			m_RightClickPopup.add(m_AddFreeTextMenu);
			m_RightClickPopup.add(m_AddConsultMenu);
			m_RightClickPopup.add(m_EditSelectionMenu);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_GoBackMenu);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_SearchMenu);
			m_RightClickPopup.add(m_PrintMenu);			
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_NoLongerAppliesMenuItem);	
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_FilterMenu);
			m_RightClickPopup.add(m_UnApproveMenuItem);
		}else{
			m_RightClickPopup.add(m_DeleteMenu);
			m_RightClickPopup.add(m_EditSelectionMenu);
		}
	}
	
	// Decides whether a note passes the active filters. With neither filter on, every note shows;
	// with one on, only that filter's result counts; with both on, the note must pass both. For
	// the tooth filter, each selection entry of the note is tested against the current tooth
	// selection by mucosal areas first, then extraoral areas, and otherwise by its tooth site.
	// Example: a note on a tooth contained in the current selection, with only the tooth filter
	// on, returns true.
	private boolean showThisNote(ADentalNote note) {
		if(!m_ShowOnlySelectedToothHistoryButton.isSelected() && !m_ShowOnlySelectedImageHistoryButton.isSelected()) {
			return true;
		}

		boolean toothShow = true;
		boolean imageShow = true;

		if(m_ShowOnlySelectedToothHistoryButton.isSelected()) {
			toothShow = false;
			PlainSelection sel1=note.getSelection();
			PlainSelection sel2=m_DR.getModel().getSelection().getPlainSelection();
			// A single matching entry is enough. The mucosal and extraoral loops only leave their
			// inner iterator loop on a hit, and toothShow stays true afterwards.
			for(SelectionEntry entry1 : sel1) {
				if(entry1.getMucosalAreas() != null && !entry1.getMucosalAreas().isEmpty()){
					MucosalAreaSet areas1 =entry1.getMucosalAreas();					

					for(SelectionEntry entry2 : sel2){
						MucosalAreaSet areas2 = entry2.getMucosalAreas();
						if(areas2 != null && !areas2.isEmpty()){
							for(Iterator it = areas1.iterator(); it.hasNext(); ){
								MucosalAreaType area1 = (MucosalAreaType) it.next();
								if(areas2.contains(area1)) {
									toothShow = true;
									break;
								}
							}
						}
					}
				} else if(entry1.getExtraoralAreas() != null && !entry1.getExtraoralAreas().isEmpty()){
					ExtraoralAreaSet areas1 =entry1.getExtraoralAreas();					

					for(SelectionEntry entry2 : sel2){
						ExtraoralAreaSet areas2 = entry2.getExtraoralAreas();
						if(areas2 != null && !areas2.isEmpty()){
							for(Iterator it = areas1.iterator(); it.hasNext(); ){
								ExtraoralAreaType area1 = (ExtraoralAreaType) it.next();
								if(areas2.contains(area1)) {
									toothShow = true;
									break;
								}
							}
						}
					}
				} else {
					ToothSiteType tooth = entry1.getToothSite();
					if(sel2.contains(tooth)) {
						toothShow = true;
						break;
					}
				}
			}
		}

		if(m_ShowOnlySelectedImageHistoryButton.isSelected()) {
			imageShow = false;
			// Without any image selection received, imageShow stays false and the note is hidden.
			if(m_ImageSelection != null) {
				for(CImage img : m_ImageSelection) {
					if(note.getImageID() == img.getImageID()) {
						imageShow = true;
						break;
					} else {
						// Link IDs are compared as boxed Integer values, so contains matches by
						// equals rather than by reference.
						if((note.getImageLinkIds() != null)&& (note.getImageLinkIds().contains(new Integer(img.getImageID())))) {
							imageShow = true;
							break;
						}
					}
				}

				// The study check runs even after a direct match and can only turn imageShow on.
				if(relatedToStudy(note)){
					imageShow = true;
				}
			}
		}

		if(m_ShowOnlySelectedToothHistoryButton.isSelected() && !m_ShowOnlySelectedImageHistoryButton.isSelected()) {
			return toothShow;
		} else if (!m_ShowOnlySelectedToothHistoryButton.isSelected() && m_ShowOnlySelectedImageHistoryButton.isSelected()) {
			return imageShow;
		} else {
			return imageShow && toothShow;
		}
	}

	// True when the note refers to a study (0 means none) that the imaging services list, and any
	// template image of that study holds a study image for one of the selected image IDs. The only
	// caller invokes it with m_ImageSelection non-null.
	private boolean relatedToStudy(ADentalNote note) {		
		if(note.getStudyID() != 0) {
			for (CStudy cStudy : m_DR.getImaginServices().getStudies()) {
				if(cStudy.getStudy().getStudyID() == note.getStudyID()){
					for (CTemplateImage	img : cStudy.getCTemplateImages()) {
						for (Iterator it = m_ImageSelection.iterator(); it.hasNext();) {
							CImage ci = (CImage) it.next();
							if(img.getCStudyImage(ci.getImageID()) != null){
								return true;
							}
						}						
					}
				}
			}
		}

		return false;
	}
	// A tooth selection change only needs a replay when the tooth filter is on.
	public void selectionChanged(Selection selection) {
		if(m_ShowOnlySelectedToothHistoryButton.isSelected()){
			refreshView();
		}
	}

	// The image selection is stored every time, but the notes are only replayed when the image
	// filter is active.
	public void selectionChanged( LinkedList<CImage> imgSelection) {
		m_ImageSelection = imgSelection;
		if(m_ShowOnlySelectedImageHistoryButton.isSelected()){
			refreshView();
		}
	}

	// The selected node is always the last component of the path.
	private Object findNode(TreeModel model,TreePath pth){
		return pth.getPathComponent(pth.getPathCount()-1);
	}


	// In table mode, the selected rows give the notes directly, skipping radiology header rows. In
	// tree mode, every selected node contributes its own notes and those of all its descendants,
	// with duplicates skipped. With includeNonFinal false, a selected node whose note has ID 0
	// makes the method show an error and return an empty list, so callers treat "no notes" as
	// abort. The table branch does not apply this check.
	public LinkedList<ADentalNote> getSelectedNotes(boolean includeNonFinal) {
		if(m_ShowToothByToothHistoryButton.isSelected()) {
			LinkedList<ADentalNote> notes = new LinkedList<ADentalNote>();
			if(m_isInDR){
				for(int row : m_Table.getSelectedRows()) {
					ADentalNote note = m_TableModel.getNoteAt(row);
					if(note != null) {
						notes.add(note);
					}
				}
			}else{
				if(m_RadiologyTable != null){
					for(int row : m_RadiologyTable.getSelectedRows()) {
						NoteRow note = m_RadiologyTableModel.getNoteRowAt(row);
						if(note != null && !note.isHeader()) {
							ADentalNote adnote = note.getNote();
							if(adnote != null) {
								notes.add(adnote);
							}
						}
					}
				}
			}
			return notes;
		}else{
			LinkedList<ADentalNote> notes = new LinkedList<ADentalNote>();
			TreePath[] paths = m_Tree.getSelectionModel().getSelectionPaths();
			if(paths == null){
				return notes;
			}			
			boolean nonFinalSelected = false;
			for (int i = 0; i < paths.length; i++) {
				Object node = findNode(m_TreeModel,paths[i]);
				addNodesToList(notes, node);	
				if(node instanceof CaseHistoryTreeNode){
					// A note ID of 0 marks a note not yet stored; the message below ties this to a
					// still-open note entry menu.
					if(((CaseHistoryTreeNode) node).m_Note.getNoteID() == 0){
						nonFinalSelected = true;
					}				
				}
			}
			if(!includeNonFinal && nonFinalSelected){
				JOptionPane.showMessageDialog(m_Panel,
						"Unable to complete this operation when note entry menu is still open.",
						"Non Final Notes Selected", JOptionPane.ERROR_MESSAGE);
				return new LinkedList<ADentalNote>();
			}
			return notes;
		}
	}
	// Flattens the tree in pre-order and drops the first element, which is the root node. print
	// and addTable both use this, so their line counts walk the nodes in the same order.
	private LinkedList<CaseHistoryTreeNode> getNodes(){
		LinkedList<CaseHistoryTreeNode> list = new LinkedList<CaseHistoryTreeNode>();
		addTreeNodesToList(list, (CaseHistoryTreeNode)m_Tree.getModel().getRoot());
		list.removeFirst();
		return list;
	}
	// Depth-first pre-order walk; the contains check keeps a node from being listed twice.
	private static void addTreeNodesToList(LinkedList<CaseHistoryTreeNode> list, Object n){
		if(n instanceof CaseHistoryTreeNode){
			CaseHistoryTreeNode  pNode = (CaseHistoryTreeNode) n;
			if(!list.contains(pNode)){
				list.addLast(pNode);
			}
		}
		if(n instanceof TreeNode){
			TreeNode pNode = (TreeNode) n;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				addTreeNodesToList(list,pNode.getChildAt(i));
			}
		}	
	}
	// A node contributes its original note when present, otherwise its displayed note, then its
	// combined notes, before its children are visited. Example: a node whose m_OrigNote is A and
	// whose combined notes are A and B adds A once and then B.
	private static void addNodesToList(LinkedList<ADentalNote> list, Object n){
		if(n instanceof CaseHistoryTreeNode){
			CaseHistoryTreeNode  pNode = (CaseHistoryTreeNode) n;
			if(pNode.m_OrigNote != null && !list.contains(pNode.m_OrigNote)){
				list.addLast(pNode.m_OrigNote);
			}else if(pNode.m_OrigNote == null && pNode.m_Note != null && !list.contains(pNode.m_Note)){
				list.addLast(pNode.m_Note);
			}
			for (ADentalNote note: pNode.m_CombinedNotes) {
				if(!list.contains(note)){
					list.addLast(note);
				}
			}
		}
		if(n instanceof TreeNode){
			TreeNode pNode = (TreeNode) n;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				addNodesToList(list,pNode.getChildAt(i));
			}
		}	
	}
	
	// Recomputes button and menu states and tooltips from the current selection, including
	// non-final notes. Delete, image link and edit-selection need at least one unapproved note.
	// Highlight and filter need any selection. Go back also stays on while a history limit is
	// active. Approve and search are always enabled.
	private void updateUIComponents() {
		LinkedList<ADentalNote> notes = getSelectedNotes(true);
		boolean somethingUnapproved = false;
		// Starts true only for a non-empty selection and is cleared by the first approved note.
		boolean noneApproved = notes.size() > 0;
				
		boolean imageApproved     = false;
		boolean somethingEvaluated= false;
		for (ADentalNote note : notes) {
			if (note.getApprovalState() != ApprovalStatus.APPROVED) {
				somethingUnapproved = true;
			}
			
			if(note.getApprovalState() == ApprovalStatus.APPROVED) {
				noneApproved = false;
			}						
			if(note.getApprovalState() == ApprovalStatus.APPROVED){
				somethingEvaluated = true;
			}						

			MenuPath p = note.getMenuPath();
			DentalMenuItem item = p.getFinalNode(m_DR.getClinicalContent());
			if(item == null || item.getXrayImageType() == XrayImageType.NONE) continue;			

			if(note.getApprovalState() != ApprovalStatus.APPROVED) {
				continue;
			}
			imageApproved = true;
		}
		
		String approveSuffix = "";
		CUser cUser = m_DR.getCUser();
		
		m_ApproveButton.setToolTipText("<html>Approve Selected Case History Notes"+approveSuffix+"</html>");
		m_ApproveButton.setEnabled(true);
		m_ApproveMenu.setEnabled(true);
		
		m_AttachmentButton.setToolTipText("Add New Attachment to Case History");

		m_PrintButton.setToolTipText("Print Odontogram and Current View of Case History Notes");
		
		String sub = noneApproved ? "" : "<br>(Disabled because you have selected <b>Approved</b> Case History notes)";
		// Example: with two notes selected and one of them approved, the tooltip explains the
		// approved notes while the delete button stays enabled because one note is unapproved.
		// With nothing selected, the "not selected" suffix is used.
		String deleteButtonSuffix = notes.size() > 0 ? sub : "<br>(Disabled because you have <b>not selected</b> any Case History notes)";
		
		m_DeleteButton.setToolTipText("<html>Delete Selected Case History Notes"+deleteButtonSuffix+"</html>");
		m_DeleteButton.setEnabled(somethingUnapproved);
		
		m_DeleteMenu.setEnabled(somethingUnapproved);
		
		m_ExpandButton.setToolTipText("Expand/Collapse All Case History Notes");	
					
		m_ShowOnlySelectedToothHistoryButton.setToolTipText("Show Case History for Selected Tooth or Area Only");
		m_ShowOnlySelectedImageHistoryButton.setToolTipText("Show Case History for Selected Image Only");
		m_ShowToothByToothHistoryButton.setToolTipText("Show Case History Tooth by Tooth");
		
		
		m_SearchButton.setToolTipText("Search Case History Notes");
		m_SearchButton.setEnabled(true);
		m_SearchMenu.setEnabled(true);
		
		m_HighlightButton.setToolTipText("Highlight Case History Note as an Alert");
		m_HighlightButton.setEnabled(notes.size()> 0);
		m_HighlightMenu.setEnabled(notes.size()> 0);
		
		m_GoBackButton.setToolTipText("Show Case History upto this point");
		m_FilterMenu.setEnabled(notes.size()>0);
		// With no selection, go back stays usable while m_HistoryText is non-blank, so the history
		// limit can still be turned off.
		m_GoBackButton.setEnabled(notes.size() > 0 || (m_HistoryText != null && m_HistoryText.trim().length() > 0));
		m_GoBackMenu.setEnabled(notes.size()>0 || (m_HistoryText != null && m_HistoryText.trim().length() > 0));
		
		m_ImageAddButton.setToolTipText("Add Image Link to Case History Notes");
		m_ImageAddButton.setEnabled(somethingUnapproved);
				
		m_ImageAddMenu.setEnabled(somethingUnapproved);
		
		m_EditSelectionMenu.setEnabled(somethingUnapproved);
		
		sub = imageApproved ? "": "<br>(Disabled because you have not selected any approved imaging request)";		
		if(cUser == null  || !cUser.hasPermission(71)){
			imageApproved = false;
			String sub1 = "<br>(Disabled because you have no Permission to Acquire X-Ray Images)";
		}
		
	}

	// The search dialog is built on first use and reused afterwards, keeping its state between
	// searches.
	private void searchNote() {
		if(m_SearchDialog == null){
			m_SearchDialog = new CaseHistorySearch(m_Tree, m_DR.getMainFrame(), "Search Case History Notes",false,true);
		}
		m_SearchDialog.setVisible(true);
		
	}
	// Merges the selections of all selected notes into one, makes it the current tooth selection,
	// turns the tooth filter on and replays. When none of the notes carries a selection, nothing
	// changes.
	private void filterNote() {
		LinkedList<ADentalNote> notes = getSelectedNotes(true);
		PlainSelection sel = new PlainSelection();
		for (ADentalNote note : notes) {
			if(!note.getSelection().isEmpty()){
				sel.add(note.getSelection());
			}
		}
		if(!sel.isEmpty()){
			m_DR.getModel().setSelection(sel);
			m_ExpandButton.setSelected(false);
			m_ShowOnlySelectedToothHistoryButton.setSelected(true);
			refreshView();
		}
	}
	// Toggles the alert flag of each selected note, adds or removes its plain text in the alert
	// tab, then persists once. A non-final selection yields an empty list, so nothing changes. Any
	// exception is printed and swallowed.
	private void highlightNote() {
		try {
			LinkedList<ADentalNote> notes = getSelectedNotes(false);
			for (ADentalNote note : notes) {
				if(note.isAlert()){
					AlertTab.removeAlert(ADentalNote.getPlainString(note));
					note.setIsAlert(false);
				}else{
					AlertTab.addAlert(ADentalNote.getPlainString(note));
					note.setIsAlert(true);
				}
			}
			if(notes.size() > 0){
				m_DR.getDentalNotesMgr().updateDatabase();
			}
			m_Tree.repaint();
		} catch (Exception e) {
			System.out.println("CaseHistoryPanel:highlightNote:"+e);
			e.printStackTrace(System.out);
		}		
		
	}
	// Links each image of the current image selection to every selected unapproved note, then
	// persists and repaints once if anything was processed.
	private void addImageToNote() {
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		if(notes == null || notes.size() < 1) {
			return;
		}
		boolean processed = false;
		for (ADentalNote note : notes) {
			// Approved notes cannot receive image links and are skipped silently.
			if(note.getApprovalState() == ApprovalStatus.APPROVED){
				continue;
			}
			LinkedList<CImage> images = m_DR.getModel().getImageSelection();
			// An empty image selection stops the whole operation with an error before any note is
			// changed.
			if(images.size()<1){
				JOptionPane.showMessageDialog(m_Panel,
						"Select Images to Link to this Case Note.",
						"Error Adding Image Link", 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			for (Iterator iterator = images.iterator(); iterator.hasNext();) {
				CImage img =  (CImage) iterator.next();
				if(note.getImageLinkIds()!=null && note.getImageLinkIds().contains(img.getImageID())){
					String options[] = {
							"Remove",
							"Cancel",
					};
					int opt = JOptionPane.showOptionDialog(m_Panel,
							"This Image (" + MenuViewItem.formImageRefString(img) + ") is already Linked to this Case Note.  Do you want to remove the link?",
							"Remove Image Link",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options, options[1]
					);
					// "Cancel" is option index 1 and returns at once, so the database update at
					// the end is not reached. "Remove", or closing the dialog (result -1), falls
					// through to addImage for the already linked image.
					if(opt == 1){
						return;
					}
				}
				note.addImage(img);
				processed = true;
			}	
		}
		if(processed){
			m_DR.getDentalNotesMgr().updateDatabase();
			m_Tree.repaint();
		}
	}
	// getRowCount is re-read on every iteration, so rows revealed by expanding earlier rows are
	// visited and expanded too, reaching the whole tree.
	private void expandAll(){
		Object root = m_Tree.getModel().getRoot();
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			m_Tree.expandPath(m_Tree.getPathForRow(i));
		}
	}

	// Collapses everything, expands the root and each top-level node, then walks the visible rows.
	// A row deeper than path count 3 is collapsed unless its original note was recorded today.
	// Example: path [root, A, B, C] has count 4 and stays collapsed for an older note. Finally
	// scrolls to the last row. Every visited node must have a non-null m_OrigNote.
	private void expandTopLevel(){
		m_NeedToExpand = false;
		collapseAll();
		TreeModel model = m_Tree.getModel();
		Object root = model.getRoot();
		m_Tree.expandPath(new TreePath(root));
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			CaseHistoryTreeNode node = (CaseHistoryTreeNode) model.getChild(root, i);
			Object[] nodes = new Object[]{
					root,
					node
			};
			m_Tree.expandPath(new TreePath(nodes));
		}
		
		// Expanding a row during this loop adds rows below it, and those rows are checked in the
		// same pass.
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			boolean today = ((CaseHistoryTreeNode)m_Tree.getPathForRow(i).getLastPathComponent()).m_OrigNote.getRecordedDate() == RxTimeTools.getDateInt();
			if(m_Tree.getPathForRow(i).getPathCount()>3 && !today) {
				m_Tree.collapsePath(m_Tree.getPathForRow(i));
			}else{
				m_Tree.expandPath(m_Tree.getPathForRow(i));
			}
		}
		m_Tree.scrollPathToVisible(m_Tree.getPathForRow(m_Tree.getRowCount()-1));
	}
	
	// Collapsing row i removes the rows beneath it, so the loop reaches each remaining visible
	// row.
	private void collapseAll() {
		Object root = m_Tree.getModel().getRoot();
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			m_Tree.collapsePath(m_Tree.getPathForRow(i));
		}
	}

	// Asks the notes manager to replay the notes to this panel so that the filters are applied
	// again, and clears the expand toggle.
	private void refreshView() {
		m_DR.getDentalNotesMgr().replayNotes(this);
		m_ExpandButton.setSelected(false);
	}
	// Same as refreshView but passes null instead of this panel as the target; used after the
	// history limit changes.
	private void refreshViewAll() {
		m_DR.getDentalNotesMgr().replayNotes(null);
		m_ExpandButton.setSelected(false);
	}

	// Follows the last child down to a leaf; the caller must pass a node with at least one child.
	private CaseHistoryTreeNode getLastChild(CaseHistoryTreeNode n) {
		CaseHistoryTreeNode child = (CaseHistoryTreeNode) n.getChildAt(n.getChildCount() - 1);
		if(!child.isLeaf()){
			return getLastChild(child);
		}else{
			return child;
		}
	}

	// m_isInDR keeps its default of true until setUIState changes it. The static m_DR is replaced,
	// and initGUI must follow before other calls.
	public CaseHistoryPanel(boolean isInDR, Mouth mouth, DentalRecord dr) 
	{
		m_Model = mouth;
		m_DR=dr;
		
	}


	// Returns 0 before initGUI has created the tree.
	public int getOpenCount() {
		if(m_Tree != null) {
			CaseHistoryTreeModel  model = (CaseHistoryTreeModel) m_Tree.getModel();
			return model.getOpenCount();					
		}

		return 0;
	}	
	
	// The table switches between 5 and 8 columns. A structure change resets the column widths, so
	// they are applied again afterwards.
	public void setToExpandedState(boolean isExpanded) {
		m_TableModel.setIsExpanded(isExpanded);
		m_TableModel.fireTableStructureChanged();
		resizeTableColumns(m_Table.getColumnModel());
	}

	// Preferred widths in pixels by column index: 8 columns when expanded, 5 when collapsed, with
	// the notes column widest at 600 in both.
	private void resizeTableColumns(TableColumnModel colModel) {
		int columns = colModel.getColumnCount();
		if(columns >= 8) {			
			colModel.getColumn(0).setPreferredWidth(110);
			colModel.getColumn(1).setPreferredWidth(16);
			colModel.getColumn(2).setPreferredWidth(70);
			colModel.getColumn(3).setPreferredWidth(600);
			colModel.getColumn(4).setPreferredWidth(110);
			colModel.getColumn(5).setPreferredWidth(110);
			colModel.getColumn(6).setPreferredWidth(110);
			colModel.getColumn(7).setPreferredWidth(200);
		} else if(columns >= 5) {
			colModel.getColumn(0).setPreferredWidth(110);
			colModel.getColumn(1).setPreferredWidth(16);
			colModel.getColumn(2).setPreferredWidth(70);
			colModel.getColumn(3).setPreferredWidth(600);
			colModel.getColumn(4).setPreferredWidth(200);
		}
	}

	// Builds the dental-record table always. The radiology table is built only outside stand-alone
	// mode and when the application reports the licence check with ID 25 as passing. Both tables'
	// selection listeners refresh the buttons.
	private void createTables() {

		m_TableModel = new CaseHistoryTableModel(); 
		m_Table = new JTable(m_TableModel);

		resizeTableColumns(m_Table.getColumnModel());
		DataTipManager.get().register(m_Table);
		ToolTipManager.sharedInstance().registerComponent(m_Table);
		MouseAdapter mouseAdapter = new MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_RightClickPopup.show(m_Table, e.getX(), e.getY());
				}
			}

			// Selecting the row under the pointer before showing the popup makes the popup
			// commands act on that row. Popup triggers are checked on both press and release
			// because platforms differ on which one fires them.
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()){ 
					int row = m_Table.rowAtPoint(e.getPoint());
					m_Table.getSelectionModel().setSelectionInterval(row, row);
				}
				maybeShowPopup(e);				
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

		};
		m_Table.addMouseListener(mouseAdapter);

		m_Table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			public void valueChanged(ListSelectionEvent e) {
				updateUIComponents();
			}});

		
		// The stand-alone test comes first, so the licence check runs only outside stand-alone
		// mode.
		if(m_DR.inStandAloneMode() ? false : m_DR.getApp().isModuleOrFeatureLicensed(25)) {
			m_RadiologyTableModel = new RadiologyTableModel(m_DR);
			m_RadiologyTable = new RxTable(m_RadiologyTableModel, false);
			m_RadiologyTable.setTableHeader(null);
			m_RadiologyTable.setBackground(Color.WHITE);
			RadiologyTableCellRenderer radCellRenderer = new RadiologyTableCellRenderer(m_DR);
			m_RadiologyTable.setCellRenderer(radCellRenderer);
			
			MouseAdapter radMouseAdapter = new MouseAdapter() {				
				private void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						m_RightClickPopup.show(m_RadiologyTable, e.getX(), e.getY());
					}
				}
				
				// Right-click selects the row unless it is a header row; any other press goes to
				// the radiology controller together with the clicked column.
				public void mousePressed(MouseEvent e) {
					if(e.isPopupTrigger()){
						if(!isNoteHeader(e)){
							int row = m_RadiologyTable.rowAtPoint(e.getPoint());
							m_RadiologyTable.getSelectionModel().setSelectionInterval(row, row);
						}					
						maybeShowPopup(e);
					}else{
						mouseClickedOnNote(e);
					}
				}
				
				// The hand cursor appears only over a linked row's link column: column 0 for
				// header rows, column 1 for note rows.
				public void mouseMoved(MouseEvent e) {
					boolean showHand = false;
					int col = m_RadiologyTable.columnAtPoint(e.getPoint());
					if(hasLink(e)) {
						if(isNoteHeader(e)) {
							if(col == 0) {
								showHand = true;
							}
						} else {
							if(col == 1) {
								showHand = true;
							}
						}
					}
					
					if(showHand) {
						m_RadiologyTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						m_RadiologyTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
							
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
				
				private boolean isNoteHeader(MouseEvent event) {
					NoteRow noteRow = getClickedNoteRow(event);
					if(noteRow != null) {
						return noteRow.isHeader();
					} 
					return false;
				}
				
				private boolean hasLink(MouseEvent event) {
					NoteRow noteRow = getClickedNoteRow(event);
					if(noteRow != null) {
						return noteRow.hasLink();
					}
					return false;
				}
				
				private NoteRow getClickedNoteRow(MouseEvent e) {
					int row = m_RadiologyTable.rowAtPoint(e.getPoint());
					return m_RadiologyTableModel.getNoteRowAt(row);
				}
				
				// Failures in the controller are logged and swallowed, so a click never passes an
				// exception back into Swing.
				private void mouseClickedOnNote(MouseEvent e) {
					try {
						int col = m_RadiologyTable.columnAtPoint(e.getPoint());
						NoteRow noteRow = getClickedNoteRow(e);
						
						if(noteRow != null) {
							RadiologyController radController = RadiologyController.getInstance();
							if(radController != null) {
								radController.noteClicked(noteRow, col);
							}
						}
						
					} catch(Exception ex) {
						RxLogWriter.writeLogMsg("CaseHistoryPanel: mouseClickedOnHeader: ", ex);
						ex.printStackTrace();						
					}
				}
			};
			
			m_RadiologyTable.addMouseListener(radMouseAdapter);
			m_RadiologyTable.addMouseMotionListener(radMouseAdapter);
			
			m_RadiologyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

				public void valueChanged(ListSelectionEvent e) {
					updateUIComponents();
				}});
		}
	}


	// Builds the whole panel in a fixed order: tree model and root, tree, tables, scroll pane,
	// listeners, shared actions, buttons, menu items, popup and layout. It then registers the
	// panel as a selection listener and runs a first updateUIComponents, which needs every button
	// and menu item to exist.
	public void initGUI() {
		/*
		 * Initialize GUI.
		 */
		m_TreeModel = new CaseHistoryTreeModel(m_DR,null);
		// The root carries no note; the tree hides it and getNodes drops it.
		m_RootNode = new CaseHistoryTreeNode(m_TreeModel,null, null,0,false);
		m_TreeModel.setRoot(m_RootNode);
		CaseHistoryTreeCellRenderer renderer = new CaseHistoryTreeCellRenderer(m_DR.getMainFrame().getGraphics());
		m_Tree = new JTree(m_TreeModel){
			public void setVisible(boolean visible) {
				super.setVisible(visible);
			}
		};
		createTables();
		m_CaseHistoryScrollPane = new JScrollPane(m_Tree);
		m_CaseHistoryScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CaseHistoryScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		m_CaseHistoryScrollPane.getViewport().setBackground(Color.WHITE);
		m_CaseHistoryScrollPane.addHierarchyListener(new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e) {
			}});
		m_CaseHistoryScrollPane.addComponentListener(new ComponentAdapter() {

			// Row heights depend on the width, so the renderer cache is cleared and the model
			// reloaded. Reloading collapses the tree, so the expansion matching the expand toggle
			// is applied again.
			public void componentResized(ComponentEvent arg0) {
				try {
					renderer.clearCache();
					((DefaultTreeModel)m_Tree.getModel()).reload();
					if(m_ExpandButton.isSelected()){
						expandTopLevel();
					}else{
						expandAll();
					}
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}

			public void componentShown(ComponentEvent e) {
			}
		});

		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(false);
		RomexisLookAndFeel.setFont(m_Tree);

		// A row height of 0 makes the tree ask the renderer for each row's height, which the
		// multi-line note cells need.
		m_Tree.setLargeModel(true);
		m_Tree.setRowHeight(0);
		m_ColOffset = 19;
		addTreeListeners();
		m_Tree.setCellRenderer(renderer);
		renderer.setBackgroundSelectionColor(Color.LIGHT_GRAY);

		m_NoLongerAppliesAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) { onNoLongerAppliesAction(); }
		};
		/*
		 * Other Actions
		 */
		final AbstractAction unApproveAction	= new AbstractAction(){
			public void actionPerformed(ActionEvent e) { removeApproval(); }
		};
		final AbstractAction approveAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { approve(); }
		};
		AbstractAction deleteAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { deleteSelectedNotes(); }
		};
		AbstractAction attachAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) { attach();}
		};
		// Shared by the expand toggle button and its check-box menu item. The button's state alone
		// decides between the top-level view and full expansion.
		AbstractAction expandAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if(m_ExpandButton.isSelected()){
					m_NeedToExpand = true;
					expandTopLevel();
				}else{
					expandAll();
				}
			}
		};
		AbstractAction addFreeTextAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { onAddFreeText(); }
		};
		AbstractAction addConsultAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { onAddConsult(); }
		};
		AbstractAction editSelectionAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) {  editToothSelection(); }
		};
		AbstractAction goBackAction	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { onGoBack(e); }
		};
		AbstractAction updateView	= new AbstractAction() {
			public void actionPerformed(ActionEvent e)  {  updateToTableOrTreeView(); }
		};
		AbstractAction refreshView	= new AbstractAction() {
			public void actionPerformed(ActionEvent e) { refreshView();  }
		};
		AbstractAction addImageToNote = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {  addImageToNote(); }
		};
		AbstractAction searchNote= new AbstractAction(){
			public void actionPerformed(ActionEvent e) {  searchNote(); }
		};

		AbstractAction highlightNote= new AbstractAction(){
			public void actionPerformed(ActionEvent e) {  highlightNote(); }
		};
		
		AbstractAction printTree= new AbstractAction(){
			public void actionPerformed(ActionEvent e) {  onPrint(); }
		};
		AbstractAction filterNote= new AbstractAction(){
			public void actionPerformed(ActionEvent e) {  filterNote(); }
		};
		

		/*
		 * Create Buttons, Menu items etc.
		 */
		m_ApproveButton = createButton(approveAction,ResDR.loadIcon("i_approve_case.png"),ResDR.loadIcon("i_approve_case_s.png"),ResDR.loadIcon("i_approve_case_h.png"),null,false);
		m_DeleteButton = createButton(deleteAction,ResDR.loadIcon("i_delete_case.png"),ResDR.loadIcon("i_delete_case_s.png"),ResDR.loadIcon("i_delete_case_h.png"),null,false);
		m_AttachmentButton = createButton(attachAction,ResDR.loadIcon("i_add_attachment.png"),ResDR.loadIcon("i_add_attachment_s.png"),ResDR.loadIcon("i_add_attachment_h.png"),null,false);
		
		m_HighlightButton = createButton(highlightNote,ResDR.loadIcon("i_highlight_case.png"),ResDR.loadIcon("i_highlight_case_s.png"),ResDR.loadIcon("i_highlight_case_h.png"),null,false);

		m_ImageAddButton = createButton(addImageToNote,ResDR.loadIcon("i_link_case.png"),ResDR.loadIcon("i_link_case_s.png"),ResDR.loadIcon("i_link_case_h.png"),null,false);

		m_GoBackButton = createButton(goBackAction,ResDR.loadIcon("i_upto_this_case.png"),ResDR.loadIcon("i_upto_this_case_s.png"),ResDR.loadIcon("i_upto_this_case_h.png"),null,true);

		m_SearchButton = createButton(searchNote,ResDR.loadIcon("i_search_case.png"),ResDR.loadIcon("i_search_case_s.png"),ResDR.loadIcon("i_search_case_h.png"),null,false);
		m_PrintButton = createButton(printTree,ResDR.loadIcon("i_print_case.png"),ResDR.loadIcon("i_print_case_s.png"),ResDR.loadIcon("i_print_case_h.png"),null,false);
		m_ExpandButton = createButton(expandAction,ResDR.loadIcon("i_expand_case.png"),ResDR.loadIcon("i_expand_case_s.png"),ResDR.loadIcon("i_expand_case_h.png"),null,true);

		// Both filter toggles share the refreshView action, since either change only requires a
		// replay.
		m_ShowOnlySelectedToothHistoryButton= createButton(refreshView,ResDR.loadIcon("i_sel_tooth_case.png"),ResDR.loadIcon("i_sel_tooth_case_s.png"),ResDR.loadIcon("i_sel_tooth_case_h.png"),null,true);
		
		m_ShowOnlySelectedImageHistoryButton = createButton(refreshView,ResDR.loadIcon("i_sel_image_case.png"),ResDR.loadIcon("i_sel_image_case_s.png"),ResDR.loadIcon("i_sel_image_case_h.png"),null,true);

		// The tooth-by-tooth toggle swaps the scroll pane's view between the tree and a table.
		m_ShowToothByToothHistoryButton = createButton(updateView,ResDR.loadIcon("i_tooth_by_tooth.png"),ResDR.loadIcon("i_tooth_by_tooth_s.png"),ResDR.loadIcon("i_tooth_by_tooth_h.png"),null,true);		
		
		// Menu items get listeners instead of the actions, so their text and icons differ from the
		// icon-only buttons. Their enabled state is set separately in updateUIComponents.
		m_ApproveMenu = new JMenuItem("Approve...",ResDR.loadIcon("i_16_approve_case.png"));
		m_ApproveMenu.addActionListener(approveAction);
		
		m_DeleteMenu = new JMenuItem("Delete",ResDR.loadIcon("i_16_delete_case.png"));
		m_DeleteMenu.addActionListener(deleteAction);
		
		m_AttachMenu = new JMenuItem("Add Attachment...",ResDR.loadIcon("i_16_add_attachment.png"));
		m_AttachMenu.addActionListener(attachAction);
		
		m_ExpandMenu  = new JCheckBoxMenuItem(expandAction);
		m_ExpandMenu.setIcon(ResDR.loadIcon("i_16_expand_case.png"));
		
		m_AddFreeTextMenu = new JMenuItem("Enter A Free Text Note");
		m_AddFreeTextMenu.addActionListener(addFreeTextAction);
		
		m_AddConsultMenu = new JMenuItem("Enter A Consultation");
		m_AddConsultMenu.addActionListener(addConsultAction);
		m_EditSelectionMenu = new JMenuItem("Edit Tooth Selection");
		m_EditSelectionMenu.addActionListener(editSelectionAction);			
		
		m_GoBackMenu = new JMenuItem("Replay Upto Here",ResDR.loadIcon("i_16_upto_this_case.png"));
		m_GoBackMenu.addActionListener(goBackAction);			

		m_ImageAddMenu = new JMenuItem("Add Image Link",ResDR.loadIcon("i_16_link_case.png"));
		m_ImageAddMenu.addActionListener(addImageToNote);
		
		m_SearchMenu = new JMenuItem("Search...",ResDR.loadIcon("i_16_search_case.png"));
		m_SearchMenu.addActionListener(searchNote);
		
		m_HighlightMenu = new JMenuItem("Highlight",ResDR.loadIcon("i_16_highlight_case.png"));
		m_HighlightMenu.addActionListener(highlightNote);
		
		m_PrintMenu = new JMenuItem("Print...",ResDR.loadIcon("i_16_print_case.png"));
		m_PrintMenu.addActionListener(printTree);
		
		m_NoLongerAppliesMenuItem =  new JMenuItem("Strikethrough");
		m_NoLongerAppliesMenuItem.addActionListener(m_NoLongerAppliesAction);
		

		m_UnApproveMenuItem =  new JMenuItem("Remove Approval");
		m_UnApproveMenuItem.addActionListener(unApproveAction);
		m_FilterMenu =  new JMenuItem("Show Related Case History");
		m_FilterMenu.addActionListener(filterNote);
		
		// Must follow the creation of all menu items, since the popup adds them directly.
		createPopupMenu(m_isInDR);
		/*
		 * Customize components.
		 */		
		m_ApproveButton.setEnabled(true);
		m_PrintButton.setEnabled(true);
		// Delete starts disabled until a selection with unapproved notes arrives.
		m_DeleteButton.setEnabled(false);
		m_AttachmentButton.setEnabled(true);
		
		/*
		 * Layout components
		 */
		m_CaseHistoryTools = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CaseHistoryTools.setOpaque(false);
		
		m_CaseHistoryTools.add(m_ApproveButton);
		m_CaseHistoryTools.add(m_DeleteButton);
		m_CaseHistoryTools.add(m_AttachmentButton);
		
		m_CaseHistoryTools.add(Box.createHorizontalStrut(4)); 	
		m_CaseHistoryTools.add(m_ImageAddButton);
		
		m_CaseHistoryTools.add(Box.createHorizontalStrut(6));
		m_CaseHistoryTools.add(m_GoBackButton);
		
		m_CaseHistoryTools.add(Box.createHorizontalStrut(4));
		m_CaseHistoryTools.add(m_SearchButton);
		
		m_CaseHistoryTools.add(Box.createHorizontalStrut(4));
		m_CaseHistoryTools.add(m_PrintButton);
		
		m_CaseHistoryTools.add(Box.createHorizontalStrut(8));
		
		m_CaseHistoryTools.add(m_ExpandButton);
		
		m_CaseHistoryTools.add(m_ShowOnlySelectedToothHistoryButton);
		m_CaseHistoryTools.add(m_ShowOnlySelectedImageHistoryButton);
		m_CaseHistoryTools.add(m_ShowToothByToothHistoryButton);		
		
		m_CaseHistoryTools.add(Box.createHorizontalGlue());
		// Clamping the maximum height to the preferred height stops the vertical box from
		// stretching the toolbar.
		m_CaseHistoryTools.setMaximumSize(new Dimension(m_CaseHistoryTools.getMaximumSize().width,m_CaseHistoryTools.getPreferredSize().height));

		m_Panel = AuxStuff.createVerticalBox();
		m_Panel.setOpaque(false);
		m_Panel.add(m_CaseHistoryScrollPane);
		m_Panel.add(m_CaseHistoryTools);
		// Fixed width of 380 pixels; the large height lets the vertical box hand the scroll pane
		// whatever height is available.
		m_Panel.setPreferredSize(new Dimension(380,9999));
		m_Panel.setMaximumSize(new Dimension(380,9999));
		// Finishes a deferred addedLastNote once the panel becomes visible.
		m_Panel.addHierarchyListener(new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e) {
				if(m_DidNotUpdate && m_Panel.isShowing()){
					addedLastNote();
				}
			}});
		
		// Always registers for tooth selection changes, and for image selections only when the
		// imaging services are present.
		m_DR.getModel().getSelection().addListener(this);
		if(m_DR.getDRImaginServices() != null){
			m_DR.getDRImaginServices().addImageSelectionListener(this);
		}
		updateUIComponents();
	}

	// Tree cells are painted by a renderer panel whose second component may be a JEditorPane. A
	// rendered component receives no events, so mouse moves and clicks are translated into the
	// cell's coordinates and forwarded by hand to that pane's listeners.
	private void addTreeListeners() {				
		m_Tree.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				m_OverHyperLink = false;

				TreePath pth = m_Tree.getPathForLocation(e.getX(),e.getY());
				if(pth == null) return;
				TreeNode n = (TreeNode) pth.getLastPathComponent();

				// The renderer is asked for the node's component again so that its editor pane can
				// be found.
				JPanel p = (JPanel) m_Tree.getCellRenderer().getTreeCellRendererComponent(m_Tree, n, false, m_Tree.isExpanded(pth), n.isLeaf(), 0, false);

				Rectangle pathBounds = m_Tree.getPathBounds(pth);
				boolean hasEditorPane = p.getComponent(1) instanceof JEditorPane;
				if(!hasEditorPane){
					return;
				}
				JEditorPane edPane = (JEditorPane) p.getComponent(1);
				// Hyperlink listeners are added once per node insert order. The flag array is
				// replaced by a larger one (index plus 256) when the index lies beyond its end.
				int idx = ((CaseHistoryTreeNode)n).m_InsertOrder;

				if(idx >= m_MouseMoveHyperLinkListenerAdded.length){
					m_MouseMoveHyperLinkListenerAdded  = new boolean[idx+256];
				}
				if(!m_MouseMoveHyperLinkListenerAdded[idx]){
					m_MouseMoveHyperLinkListenerAdded[idx] = true;

					edPane.addHyperlinkListener(new HyperlinkListener(){
						public void hyperlinkUpdate(HyperlinkEvent e) {
							EventType ttype = e.getEventType();
							URL url = e.getURL();

							if(ttype == EventType.ENTERED){
								m_OverHyperLink = true;
							}
						}});
				}

				final JEditorPane parentEdPane = edPane;
				// Example: a move at tree x 150 over a cell starting at x 40 reaches the pane as x
				// 94, after the fixed 16 pixel shift.
				MouseEvent e2 = new MouseEvent(parentEdPane, e.getID(), e.getWhen(),
						e.getModifiers(),
						e.getX() - pathBounds.x-16,  // Use the x,y of the Tree
						e.getY() - pathBounds.y, e.getClickCount(), e.isPopupTrigger());
				// Points left of the pane or beyond the cell width are not forwarded.
				if(e2.getX()<0){
					return;
				}
				if(e2.getX()>pathBounds.width){
					return;
				}
				MouseMotionListener[] lst = parentEdPane.getMouseMotionListeners();

				if(lst != null) {
					for (MouseMotionListener l : lst) {
						l.mouseMoved(e2);	
					}
				}
			}
		});

		// Mirrors the move forwarding for clicks. Once per node, it also adds a listener that
		// opens a link when the pane reports it ACTIVATED.
		m_Tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath pth = m_Tree.getPathForLocation(e.getX(),e.getY());
				if(pth == null) return;
				m_ClickedNode = (CaseHistoryTreeNode) pth.getLastPathComponent();

				JPanel p = (JPanel) m_Tree.getCellRenderer().getTreeCellRendererComponent(m_Tree, m_ClickedNode, false, m_Tree.isExpanded(pth), m_ClickedNode.isLeaf(), 0, false);
				Rectangle pathBounds = m_Tree.getPathBounds(pth);
				if(!(p.getComponent(1) instanceof JEditorPane))
					return;
				JEditorPane edPane = (JEditorPane) p.getComponent(1);
				int idx = m_ClickedNode.m_InsertOrder;
				if (idx >= m_MouseClickedHyperLinkListenerAdded.length)
					m_MouseClickedHyperLinkListenerAdded = new boolean[idx + 256];
				if(!m_MouseClickedHyperLinkListenerAdded[idx]){
					m_MouseClickedHyperLinkListenerAdded[idx] = true;
					edPane.addHyperlinkListener(new HyperlinkListener(){
						public void hyperlinkUpdate(HyperlinkEvent e) {
							EventType ttype = e.getEventType();
							URL url = e.getURL();


							if(ttype == EventType.ACTIVATED){
								System.out.println("URL: " + url + " :Activated");
								String fixedUrl=url.toString();
								// The link URL carries the link index after a semicolon. Example:
								// a URL ending in ";2" triggers link index 2 of the clicked note.
								String[] components = fixedUrl.split(";");
								if(components.length > 1){
									int index = Integer.parseInt(components[1]);
									System.out.println("NOTE:"+m_ClickedNode.m_Note.asString(m_DR.getClinicalContent(), true)+":"+index);
									triggerHyperLink(m_ClickedNode.m_Note,index);

								}

							}
						}});
				}
				MouseEvent e2 = new MouseEvent(edPane, e.getID(), e.getWhen(),
						e.getModifiers(),
						e.getX() - pathBounds.x-16,  // Use the x,y of the Tree
						e.getY() - pathBounds.y, 
						e.getClickCount(), e.isPopupTrigger());

				MouseListener[] lst = edPane.getMouseListeners();

				if(lst != null) {
					for (MouseListener l : lst) {
						l.mouseClicked(e2);	
					}
				}

			}});

		ToolTipManager.sharedInstance().registerComponent(m_Tree);
		
        // The strikethrough menu item is enabled whenever the selection yields any note, non-final
        // notes included.
        m_Tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {    
                LinkedList<ADentalNote> notes = getSelectedNotes(true);
                if(notes.isEmpty()){
                	m_NoLongerAppliesMenuItem.setEnabled(false);
                }
                else{
                	m_NoLongerAppliesMenuItem.setEnabled(true);
                }                
            } 
        });
        MouseAdapter mouseAdapter = new MouseAdapter(){

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_PopX = e.getX();
					m_PopY = e.getY();
					m_RightClickPopup.show(m_Tree, e.getX(), e.getY());
				}
			}
			
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()){
					// Right-click selects the row under the pointer first, so the popup acts on
					// that row.
					m_Tree.setSelectionRow(m_Tree.getRowForLocation(e.getX(), e.getY()));
				}
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

		};
		m_Tree.addMouseListener(mouseAdapter);

		// A second click path uses link rectangles stored on the node. The closest path is used,
		// the click is moved into cell coordinates with m_ColOffset, and the link ID whose
		// rectangle contains the point is triggered under a wait cursor. The inner break only
		// leaves one ID's rectangles, so a later ID whose rectangle also contains the point wins.
		m_Tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath pth = m_Tree.getClosestPathForLocation(e.getX(),e.getY());

				if(pth == null) {
					return;
				}

				Rectangle pathBounds = m_Tree.getPathBounds(pth);
				if(pathBounds == null) {
					return;
				}

				int x = e.getX() - pathBounds.x-m_ColOffset;
				CaseHistoryTreeNode n = (CaseHistoryTreeNode) pth.getLastPathComponent();
				if(n.m_Note == null)
					return;
				int linkId=-1;
				if(!n.m_LinkList.isEmpty())
				{ 
					int y= e.getY()-pathBounds.y;
					for(Integer i:n.m_LinkList.keySet()){
						for(Rectangle r:n.m_LinkList.get(i)){
							if(r.contains(x,y))
							{
								linkId=i;break;
							}
						}
					}
				}
				if(linkId>=0){
					m_DR.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					triggerHyperLink(n.m_Note,linkId);
					m_DR.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
		
		// This listener sits on the selection model, in addition to the one added on the tree
		// above; both fire on each change.
		m_SelectioModel = m_Tree.getSelectionModel();
		m_SelectioModel.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e) {
				updateUIComponents();
			}});
	}
	// Marks each selected note as no longer applying. The user gives a reason, a new note of that
	// type referencing the original note ID is added, and the original records who, when and why.
	// Cancelling the reason prompt, or a non-final selection, changes nothing. The database is
	// updated once after the loop.
	private void onNoLongerAppliesAction(){
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		if(notes == null || notes.isEmpty()) return;
		String reason = askForReason(getPanel());
		if(reason == null) return;
		
		for (ADentalNote note : notes) {
			// The new note inherits the approval requirement from the original note's final menu
			// item.
			boolean requiresApproval = note.getMenuPath().getFinalNode(m_DR.getClinicalContent()).requiresApproval();
			
			ADentalNote note1 = ADentalNote.createNote(m_DR, NoteTypeType.NO_LONGER_APPLIES, ActionType.NONE, new PlainSelection(),new MenuPath(MenuRoot.NO_LONGER_APPLIES_MENU_ID),requiresApproval,reason);
			note1.setNoLongerAppliesRef(note.getNoteID());
			note1.setFreeText(reason);
			// Fallback person ID and name used when no user is logged in.
			int personID = 2; 
			String person="2";
			CUser user = m_DR.getCUser();
			if(user != null) {
				personID = user.getPersonID();
				person = m_DR.getDentalNotesMgr().getName(personID);
			}
			note.setNoLongerAppliesBy(personID);			
			note.setNoLongerAppliesName(person);
			note.setNoLongerAppliesReason(reason);
			// The date and time come from the new note, so the original note and its marker note
			// carry the same time stamp.
			note.setNoLongerAppliesDate(note1.getRecordedDate());
			note.setNoLongerAppliesTime(note1.getRecordedTime());
			note.setNoLongerApplies(true,true);
			m_DR.getDentalNotesMgr().addNote(note1);			
		}
		m_DR.getDentalNotesMgr().updateDatabase();
	}
	// Builds an icon-only button, a toggle when requested. Its size is fixed to the pixel size of
	// the normal icon, so normalIcon must not be null. The selected icon doubles as the pressed
	// icon.
	private AbstractButton createButton(Action action, ImageIcon normalIcon,
			ImageIcon selectedIcon, ImageIcon rolloverIcon,  String tooltipText, boolean toggle) {
		if(tooltipText != null){
			action.putValue(Action.SHORT_DESCRIPTION, tooltipText);
		}
		AbstractButton but;
		if(toggle){
			but = new JToggleButton(action);	
		}else{
			but = new JButton(action);
		}
		if (normalIcon != null) {
			but.setIcon(normalIcon);
		}
		if (selectedIcon != null) {
			but.setSelectedIcon(selectedIcon);
			but.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null) {
			but.setRolloverIcon(rolloverIcon);
		}
		but.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		but.setHorizontalAlignment(AbstractButton.CENTER);
		but.setText(null);		
		Image img = normalIcon.getImage();
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		Dimension size = new Dimension(width,height);
		but.setSize(size);
		but.setMinimumSize(size);
		but.setPreferredSize(size);
		but.setMaximumSize(size);
		but.setBackground(new Color(252,253,254));
		return but;
	}

	// Note ID 0 means the new free-text note is not linked to an existing note.
	public void addRadiologyFreeText() {
		addConsult(0,getPanel(), true);
	}
	// Shows the input dialog for the free-text or consultation menu and, if confirmed, generates a
	// note of that type on the current selection. noteID links the new note to an existing one; 0
	// links it to none. The person comes from the dialog's user, or 0 when there is none.
	public static void addConsult(int noteID, JComponent comp, boolean addFreeText) {
		DentalMenuItem freeTextNoteRoot = m_DR.getClinicalContent().getMenu(addFreeText ? MenuRoot.FREE_TEXT_NOTE_MENU_ID : MenuRoot.CONSULTATION_MENU_ID);
		MenuViewItem menuItem = new MenuViewItem(m_DR, "", freeTextNoteRoot);
		if(InputDialog.getInput(m_DR, comp, menuItem, -1, -1,false)) {
			m_DR.getMenuPanel().setNoteType(addFreeText?NoteTypeType.FREE_TEXT_NOTE:NoteTypeType.CONSULTATION);
			int personID = 0;
			if(InputDialog.user != null) {
				personID = InputDialog.user.getPersonID();
			}
			menuItem.updateImageSelection();
			menuItem.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), personID, noteID,false,false);
			// Re-checks the no-longer-applies references after the new note was generated.
			m_DR.getDentalNotesMgr().checkNoLongerAppliesRefs();
		}  
	}

	// Returns the text typed into the no-longer-applies menu's input dialog, or null when it was
	// cancelled; callers treat null as abort.
	public static String askForReason(JComponent two){
		String reason = null;
		DentalMenuItem noLongerAppliesMenu = m_DR.getClinicalContent().getMenu(MenuRoot.NO_LONGER_APPLIES_MENU_ID);
		MenuViewItem menuItem = new MenuViewItem(m_DR, "", noLongerAppliesMenu);
		if(InputDialog.getInput(m_DR, two, menuItem, -1, -1,false)) {
			reason = menuItem.getInputText();
		}
		return reason;
	}
	
	// Two passes: the first finds the tallest preferred height, the second gives every child that
	// height and top alignment. Example: children of 20, 28 and 24 pixels all become 28. Every
	// child must be a JComponent.
	public static void uniformizeHeights(JComponent comp){
		int h = 0;
		for (int i = 0; i < comp.getComponentCount(); i++) {
			int ph = comp.getComponent(i).getPreferredSize().height;
			h = Math.max(h, ph);
		}
		for (int i = 0; i < comp.getComponentCount(); i++) {
			JComponent comp2 = (JComponent) comp.getComponent(i);
			comp2.setAlignmentY(Component.TOP_ALIGNMENT);
			comp2.setPreferredSize(new Dimension(comp2.getPreferredSize().width,h));
			comp2.setMaximumSize(new Dimension(comp2.getPreferredSize().width,h));

		}
	}

	// Only the note and the text index decide the key.
	private Object generateKey(RootDesc menuConf,ADentalNote note, int textIndex) {
		return note.generateText(textIndex);          
	}


	public JComponent getPanel() {
		return m_Panel;
	}
	public JScrollPane getScrollPanel() {
		return m_CaseHistoryScrollPane;
	}
	
	// Starts a new replay: saves the vertical scroll, resets the insert count and alerts, and
	// installs a fresh tree model and root.
	public void clearNotes() {
		clearPoint= m_CaseHistoryScrollPane.getViewport().getViewPosition();
		clearPoint.x = 0;
		m_Inserted  =0;
		AlertTab.clearAlertsDS();
		m_LastNode = null;
		m_TreeModel = new CaseHistoryTreeModel(m_DR,null);
		m_RootNode = new CaseHistoryTreeNode(m_TreeModel,null,null,0,false);
		m_TreeModel.setRoot(m_RootNode);
		m_Tree.setModel(m_TreeModel);
		
		m_NeedToExpand = true;
	}

	// Like addNote, but also makes the tree re-render the inserted node, then scrolls to it and
	// selects it, falling back to the last row.
	public void replaceNote(ADentalNote note, ADentalNote parent) {
		// Alerts are registered before the filter check, so filtered notes still raise alerts.
		if(note.isAlert()){
			AlertTab.addAlert(ADentalNote.getPlainString(note));
		}
		if(!showThisNote(note)){
			return;
		}
		m_LastNode = m_TreeModel.insert(note,true);		
		m_Inserted++;
		
		m_Tree.repaint();
		int row = m_Tree.getRowCount()-1;
		if(m_LastNode != null) {
			TreePath pth = new TreePath(m_TreeModel.getPathToRoot(m_LastNode));
			
			// Tells the model the node's value changed, so the tree recomputes that row.
			m_Tree.getModel().valueForPathChanged(pth,m_LastNode);

			if(pth != null){
				row = m_Tree.getRowForPath(pth);
			}
		}		
		m_Tree.scrollRowToVisible(row);
		m_Tree.setSelectionRow(row);
	}		
	
	// Inserts only; expansion, selection and the table reload wait for addedLastNote at the end of
	// the batch.
	public void addNote(ADentalNote note) {
		if(note.isAlert()){
			AlertTab.addAlert(ADentalNote.getPlainString(note));
		}
		if(!showThisNote(note)){
			return;
		}

		m_LastNode = m_TreeModel.insert(note,true);		
		m_Inserted++;
	}

	// Set when addedLastNote runs while the panel is hidden; the hierarchy listener from initGUI
	// retries once the panel shows.
	boolean m_DidNotUpdate;
	// Finishes a replay batch. A changed patient gets the top-level view, and the expand toggle is
	// set later on the event thread. A pending expand request either runs expandTopLevel later,
	// when the toggle is on, or expands every branch. Otherwise only the last inserted node's
	// branch is expanded. The last node is then selected and scrolled to, the saved scroll is
	// restored, and both tables are loaded from the full note list.
	public void addedLastNote() {
		if(!m_Panel.isShowing()){
			m_DidNotUpdate = true;
			return;
		}
		m_DidNotUpdate = false;
		TreeNode root = (TreeNode) m_Tree.getModel().getRoot();
		if(m_PatientChanged){
			m_PatientChanged = false;
			expandTopLevel();
			// Setting the toggle this way does not fire its action, so no second expansion pass
			// runs.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					m_ExpandButton.setSelected(true);
				}});			
		}else if(m_NeedToExpand){
			if(m_ExpandButton.isSelected()){
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						expandTopLevel();
					}});
			}else{
				expandChildren(root);			
				m_NeedToExpand = false;
			}			
		}else if(m_LastNode != null){
			expandChildren(m_LastNode);		
		}
		m_ExpandUpdate = true;
		m_Tree.repaint();
		int row = m_Tree.getRowCount()-1;
		if(m_LastNode != null) {
			TreePath pth = new TreePath(m_TreeModel.getPathToRoot(m_LastNode));
			m_Tree.getModel().valueForPathChanged(pth, m_LastNode);
			if(pth != null){
				row = m_Tree.getRowForPath(pth);
			}
		}		
		m_Tree.scrollRowToVisible(row);
		m_Tree.setSelectionRow(row);		

		if(clearPoint != null){
			m_CaseHistoryScrollPane.getViewport().setViewPosition(clearPoint);
		}else{
			Point test= m_CaseHistoryScrollPane.getViewport().getViewPosition();
			test.x = 0;
			m_CaseHistoryScrollPane.getViewport().setViewPosition(test);
		}
		clearPoint = null;
		// The tables receive all notes from the manager as a copied list, independent of the tree
		// filters.
		ArrayList<ADentalNote> notes = new ArrayList<ADentalNote>(m_DR.getDentalNotesMgr().getDentalNotes());
		m_TableModel.setData(notes);
		// Scrolls the table to its last row so that the newest note is visible.
		m_Table.scrollRectToVisible(m_Table.getCellRect(m_TableModel.getRowCount()-1, 0, true));
		if(m_RadiologyTableModel != null){
			m_RadiologyTableModel.setData(notes);
		}
	}

	public boolean receivesNoLongerAppliesNotes()
	{
		return true;
	}	 
	
	public void clearTreeSelection() {
		m_Tree.clearSelection();
	}

	// Searches the whole tree for nodes showing this note and selects the last match in pre-order.
	public void selectNote(ADentalNote note) {	
		LinkedList<CaseHistoryTreeNode> nodes = new LinkedList<CaseHistoryTreeNode>();
		CaseHistoryTreeNode root = (CaseHistoryTreeNode) m_TreeModel.getRoot();
		getNode(root, note,nodes);

		if(nodes.isEmpty()) {
			System.out.println("CaseHistoryPanel:selectNote:node with note not found");
			return;
		}
		CaseHistoryTreeNode node = nodes.getLast();
		TreePath pth = new TreePath(m_TreeModel.getPathToRoot(node));
		m_Tree.setSelectionPath(pth);
		m_Tree.scrollRowToVisible(m_Tree.getRowForPath(pth));
	}
	
	// Appends the note's path to the current selection instead of replacing it.
	public void selectNoteAppend(ADentalNote note) {
		LinkedList<CaseHistoryTreeNode> nodes = new LinkedList<CaseHistoryTreeNode>();
		CaseHistoryTreeNode root = (CaseHistoryTreeNode) m_TreeModel.getRoot();
		getNode(root, note,nodes);

		if(nodes.isEmpty()) {
			System.out.println("CaseHistoryPanel:selectNote:node with note not found");
			return;
		}
		CaseHistoryTreeNode node = nodes.getLast();
		TreePath pth = new TreePath(m_TreeModel.getPathToRoot(node));

		TreePath[] paths = m_Tree.getSelectionPaths();
		int len  =1;
		if (paths!= null) len=paths.length+1;
		TreePath newpaths[] = new TreePath[len];
		if (paths!= null) for (int i = 0; i < paths.length; i++) {
			newpaths[i]=paths[i];
		}
		newpaths[newpaths.length-1]=pth;		
		m_Tree.setSelectionPaths(newpaths);
		m_Tree.scrollRowToVisible(m_Tree.getRowForPath(pth));
	}

	// Stops at the first note that has no node, keeping the selections made so far and skipping
	// the scroll.
	public void selectNotes(LinkedList<ADentalNote> notes) {
		m_Tree.clearSelection();
		TreePath pth = null;
		for (ADentalNote adentalNote : notes) {
			LinkedList<CaseHistoryTreeNode> nodes = new LinkedList<CaseHistoryTreeNode>();
			CaseHistoryTreeNode root = (CaseHistoryTreeNode) m_TreeModel.getRoot();
			getNode(root, adentalNote,nodes);

			if(nodes.isEmpty()) {
				System.out.println("CaseHistoryPanel:selectNote:node with note not found");
				return;
			}
			CaseHistoryTreeNode node = nodes.getLast();
			pth = new TreePath(m_TreeModel.getPathToRoot(node));
			m_Tree.addSelectionPath(pth);
		}
		if(pth!=null){
			m_Tree.scrollRowToVisible(m_Tree.getRowForPath(pth));
		}
	}

	public void selectNotesFromAttributes(LinkedList<AttributeValue> attributeValues) {
		m_Tree.clearSelection();
		TreePath pth = null;
		for (AttributeValue adentalNote : attributeValues) {
			LinkedList<CaseHistoryTreeNode> nodes = new LinkedList<CaseHistoryTreeNode>();
			CaseHistoryTreeNode root = (CaseHistoryTreeNode) m_TreeModel.getRoot();
			getNode(root, adentalNote,nodes);

			if(nodes.isEmpty()) {
				System.out.println("CaseHistoryPanel:selectNote:node with attributevalue not found");
				return;
			}
			CaseHistoryTreeNode node = nodes.getLast();
			pth = new TreePath(m_TreeModel.getPathToRoot(node));
			m_Tree.addSelectionPath(pth);
		}
		if(pth!=null){
			m_Tree.scrollRowToVisible(m_Tree.getRowForPath(pth));
		}
	}

	// Matches a node when its original note has an attribute value with the same custom condition
	// and attribute type; every match in the tree is collected in pre-order.
	private void getNode(CaseHistoryTreeNode node, AttributeValue note, LinkedList<CaseHistoryTreeNode> nodes)
	{
		if(node.m_OrigNote != null && node.m_OrigNote.getAttributeValues() != null){
			boolean match = false;
			for (AttributeValue av : node.m_OrigNote.getAttributeValues()) {
				if(av.m_CustomCondition.equals(note.m_CustomCondition) &&
						av.m_AttributeType == note.m_AttributeType){
					match = true;														
					break;
				}
			}			
			if(match){
				nodes.add(node);
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			getNode((CaseHistoryTreeNode)node.getChildAt(i),note,nodes);
		}		
	}
	// Collects every node whose displayed note equals the given note, in pre-order.
	private void getNode(CaseHistoryTreeNode node, ADentalNote note, LinkedList<CaseHistoryTreeNode> nodes) {

		if(node.m_Note != null && node.m_Note.equals(note)){
			nodes.add(node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			getNode((CaseHistoryTreeNode)node.getChildAt(i),note,nodes);
		}
	}

	// Expands the parent of every leaf, so every branch down to its leaves becomes visible;
	// children are visited last first.
	private void expandChildren(TreeNode node) {
		// When m_ExpandUpdate is false, a top-level oral status update node only has its parent
		// expanded, and its children are not visited.
		if(!m_ExpandUpdate && node instanceof CaseHistoryTreeNode){
			CaseHistoryTreeNode pNode = (CaseHistoryTreeNode) node;
			if(pNode.m_Note != null && pNode.m_Nesting == 0){					
				MenuPath path = pNode.m_Note.getMenuPath();
				if(path != null	&& (path.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID || path.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD)){
					TreePath pth = new TreePath(m_TreeModel.getPathToRoot(node));
					TreePath parentPath = pth.getParentPath();
					m_Tree.expandPath(parentPath);
					return;
				}					
			}
		}
		
		int childCount = node.getChildCount();
		if(childCount == 0){
			TreePath pth = new TreePath(m_TreeModel.getPathToRoot(node));
			TreePath parentPath = pth.getParentPath();
			m_Tree.expandPath(parentPath);
		}
		for (int i = childCount-1; i >= 0; i--) {
			expandChildren(node.getChildAt(i));
		}
	}

	// Selects the note's own image, or else its first linked image. Returns false in stand-alone
	// mode or when the note has no image.
	public static boolean triggerImageHyperLink(ADentalNote p)
	{
		if(m_DR.inStandAloneMode())
		{
			return false;
		}
		if(p.getImageID() != 0){
			MenuPath mp = p.getMenuPath();
			DentalMenuItem fNode = mp.getFinalNode(m_DR.getClinicalContent());
			if(fNode != null && fNode.getNodeText().indexOf("[i]")>=0){				
			}
			// Switches the bottom panel to its first tab before selecting the image.
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(p.getImageID());
			return true;
		}
		else if(p.getImageLinkIds() != null && p.getImageLinkIds().size() > 0){
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(p.getImageLinkIds().get(0));
			return true;
		}
		return false;
	}
	public static boolean triggerRadiologyHyperLink(ADentalNote pSel) {
		return triggerHyperLink(pSel, 0,true);
	}
	
	public static boolean triggerHyperLink(ADentalNote pSel, int index) {
		return triggerHyperLink(pSel, index, false);
	}

	/**
	 * Opens the target of a link in a note. Index 0 is the material, study or image of the note;
	 * the following indexes cover the no longer applies reference, consult, free text, image and ergo links.
	 * @param pSel the note
	 * @param index link index
	 * @param addToView add the image to the view instead of selecting it
	 */
	public static boolean triggerHyperLink(ADentalNote pSel, int index, boolean addToView) {
		// Index 0 opens the note's own target in the order material, study, image. The study is
		// opened only if the imaging services list it. If none of these applies, the method
		// continues with the link indexes below.
		if(index == 0){
			if(pSel.getMaterialID()!=0){
				m_DR.showMaterialInfoDialog(pSel);	
				return true;
			}
			if(pSel.getStudyID() != 0) {
				ArrayList<CStudy> studies = m_DR.getImaginServices().getStudies();
				if(studies != null) {
					for (CStudy cStudy : studies) {
						if(cStudy.getStudy().getStudyID() == pSel.getStudyID()) {
							m_DR.getBottomPanel().setSelectedIndex(0);
							m_DR.getDRImaginServices().setStudySelected(pSel.getStudyID());
							return true;
						}
					}
				}
			}
			if(pSel.getImageID()!=0){
				MenuPath mp = pSel.getMenuPath();
				DentalMenuItem fNode =mp.getFinalNode(m_DR.getClinicalContent());
				if(fNode!=null&&fNode.getNodeText().indexOf("[i]")>=0){				
				}
				if(addToView){
					m_DR.getImaginServices().addImageToView(pSel.getImageID(), true);
				}else{
					m_DR.getBottomPanel().setSelectedIndex(0);
					m_DR.getDRImaginServices().setImageSelected(pSel.getImageID());
				}
				return true;
			}
		}

		// The remaining indexes are consumed in order: material, no-longer-applies reference,
		// consult links, free-text links, image links, ergo links. Example: a note with a
		// material, a no-longer-applies reference, 2 consults and 1 free text. Index 4 becomes 3
		// and then 2, fails 2 ≥ 3 for consults, passes 3 ≥ 3 for free texts, and opens free-text
		// reference 0.
		if(pSel.getMaterialID()!=0){
			index--;
		}
		if(pSel.getNoLongerAppliesRef()>0){
			if(index == 0){
				for (ADentalNote note2 : m_DR.getDentalNotesMgr().getNotes()) {
					if(note2.getNoteID() == pSel.getNoLongerAppliesRef()){						
						m_DR.getCaseHistoryPanel().selectNote(note2);
						return true;
					}
				}
				return false;
			}else{
				index--;
			}
		}
		// In stand-alone mode, only the material, study, image and no-longer-applies targets are
		// reachable.
		if(m_DR.inStandAloneMode())
		{
			return false;
		}
		// The consult link count decides the range, while the note ID to select comes from the
		// consult references at the same position.
		if(pSel.getConsultLinks().size()>=index+1){
			int noteID = pSel.getConsultRefs().get(index);
			for (ADentalNote note2 : m_DR.getDentalNotesMgr().getNotes()) {
				if(note2.getNoteID() == noteID){
					m_DR.getCaseHistoryPanel().selectNote(note2);
					return true;
				}
			}
		}
		if(pSel.getConsultLinks().size()+pSel.getFreeTextLinks().size()>=index+1){
			index-=pSel.getConsultLinks().size();
			int noteID = pSel.getFreeTextRefs().get(index);
			for (ADentalNote note2 : m_DR.getDentalNotesMgr().getNotes()) {
				if(note2.getNoteID() == noteID){
					m_DR.getCaseHistoryPanel().selectNote(note2);
					return true;
				}
			}
		}		
		// Image links are opened by selecting the linked image ID after switching the bottom panel
		// to its first tab.
		if(pSel.getConsultLinks().size()+pSel.getFreeTextLinks().size()+ pSel.getImageLinkIds().size()>=index+1){
			index-=(pSel.getConsultLinks().size()+pSel.getFreeTextLinks().size());
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(pSel.getImageLinkIds().get(index));
			return true;
		}
		if(pSel.getConsultLinks().size()+pSel.getFreeTextLinks().size()+ pSel.getImageLinkIds().size()+pSel.getErgoLinkIds().size()>=index+1){
			index-=(pSel.getConsultLinks().size()+pSel.getFreeTextLinks().size()+ pSel.getImageLinkIds().size());
			m_DR.getErgoPanel().setErgoSelected(pSel.getErgoLinkIds().get(index));
			return true;

		}
		return false;
	}

	// Prints the case history. The first page gets a header, footer, patient block and odontogram,
	// and the notes follow as a table. A first pass measures each node's wrapped height in lines
	// and records page breaks; a second pass emits table slices page by page with "Continued..."
	// and page numbers. An initials legend follows, and a user event is logged after the print
	// preview unless it returns 2.
	public void print() {	
		PFDocument doc = new PFDocument();
		PFPage page = doc.getPrinterPage();
		PFPageFormat pf = page.getPageFormat();
		pf.setBottomMargin(new PFInchUnit(0.5));
		pf.setTopMargin(new PFInchUnit(0.5));
		pf.setRightMargin(new PFInchUnit(0.5));
		pf.setLeftMargin(new PFInchUnit(0.5));
		page.setPageFormat(pf);
		int pageNumber = 1;
		String headerText = "Case History";
		// Lines kept free on every page
		int reservedLines = 3;

		RomexisHeader.setRomexisHeader(page,headerText,true);
		RomexisHeader.setRomexisFooter(page);
		PFParagraph paragraph = getParagraph("Patient:", 0, 0, 5, false);
		page.add(paragraph);
		// The first paragraph's text height gives the line step used for the D.O.B and patient ID
		// rows below it.
		th = paragraph.getTextHeight();
		th.divide(12.0);
		PFParagraph paragraph2 = getParagraph("D.O.B:", 0, th.getUnits(), 5, false);
		PFParagraph paragraph3 = getParagraph("Patient ID:", 0, th.multiply(2.0).getUnits(), 5, false);

			page.add(paragraph2);
			page.add(paragraph3);

		PFParagraph paragraph4 = getParagraph(m_DR.getCPatient().getFirstName() + m_DR.getCPatient().getLastName(), 0.8D, 0, 5, true);

		PFParagraph paragraph5 = getParagraph(RxTimeTools.formatDate(m_DR.getCPatient().getPerson().getDateOfBirth()), 0.8D, th.multiply(1.0).getUnits(), 5, true);

		PFParagraph paragraph6 = getParagraph(m_DR.getCPatient().getPerson().getExternalID(), 0.8D, th.multiply(2.0).getUnits(), 5, true);

		page.add(paragraph4);
		page.add(paragraph5);
		page.add(paragraph6);

		PrintPlan.addOdontogram(m_DR, page,new PFInchUnit(2.1/2.0), th);
		
		// Distance in inches from the top of the page where the notes table starts, below the
		// odontogram.
		double top = 4.25;
		
		c0 = new PFInchUnit(0.0);
		// The note column takes the printable width minus 2.54 inches, the sum of the four other
		// column widths 0.5, 0.47, 1.1 and 0.47.
		c0w = new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(2.54D).getUnits());
		
		// Each later column starts where the previous one ends.
		c1 = (PFInchUnit) new PFInchUnit(0.0).add(c0w);
		c1w = new PFInchUnit(0.5D);
		c2 = (PFInchUnit) new PFInchUnit(0.0).add(c0w).add(c1w);
		c2w = new PFInchUnit(0.47D);
		c3 = (PFInchUnit) new PFInchUnit(0.0).add(c0w).add(c1w).add(c2w);
		c3w = new PFInchUnit(1.1D);
		c4 = (PFInchUnit) new PFInchUnit(0.0).add(c0w).add(c1w).add(c2w).add(c3w);
		c4w = new PFInchUnit(0.47D);
		
		// Initials are collected afresh for every printout.
		m_Initials = new Hashtable<String,String>();
		
		// Runs once, with half equal to 1.
		for(int half=1;half<2; half++) {
			int totalLines = 0;  
			LinkedList<CaseHistoryTreeNode> nodes = getNodes();
			// A throw-away paragraph is added and removed only to read the height of one text line
			// into sth.
			PFParagraph p = getParagraph("test", c0, new PFInchUnit(top),c0w, false);
			page.add(p);
			page.remove(p);
			sth = p.getTextHeight();
			// Lines that fit below the start position, minus the reserved lines. Example: 5.75
			// units left over a line step of 0.2 give 28 whole lines, minus 3 = 25.
			int linesPerPage = (int) (((PFInchUnit) page.getPrintableAreaSize().getHeight()).substract(top).getUnits() / th.getUnits()) - reservedLines;
			
			LinkedList<Integer> pageBreaks = new LinkedList<Integer>();
			int lastPageBreak = 0;						
			int maxLinesPerPage = linesPerPage;
			
			for (CaseHistoryTreeNode node : nodes) {
				// Nested notes are indented 0.2 inch per level plus one step, so nesting 2 gives
				// 0.6 inch.
				PFInchUnit col0Indent = new PFInchUnit(0.2d*(node.m_Nesting+1));
				PFParagraph para = getParagraph(StrTools.stripTags(node.toString(true)),
						(PFInchUnit) c0.add(col0Indent), new PFInchUnit(top),
						(PFInchUnit) c0w.substract(col0Indent), false);

	
				page.add(para);
				
				// Wrapped height in whole lines: the paragraph's text height over one line's
				// height.
				int height = (int) (para.getTextHeight().divide(sth).getUnits());
				if(maxLinesPerPage < totalLines + 2 + height - lastPageBreak) {
					pageBreaks.add(new Integer(totalLines));
					lastPageBreak = totalLines;
					// This page only serves to measure a full page's capacity, with no odontogram
					// offset; it is not added to the document.
					PFPage nextPage = doc.getPrinterPage();
					PFPageFormat nextPf = nextPage.getPageFormat();
					nextPf.setBottomMargin(new PFInchUnit(0.5));
					nextPf.setTopMargin(new PFInchUnit(0.5));
					nextPf.setRightMargin(new PFInchUnit(0.5));
					nextPf.setLeftMargin(new PFInchUnit(0.5));
					nextPage.setPageFormat(nextPf);

					maxLinesPerPage = (int) (((PFInchUnit) nextPage.getPrintableAreaSize().getHeight()).getUnits() / th.getUnits()) - reservedLines;
				}
				totalLines += height;
				page.remove(para);
			}

			if(totalLines!=0) {
				String currentTable="";
				if(half==1) currentTable="Case History Notes";
				if(half==2) currentTable="Phase 2: Rehabilitation";
				if(half==3) currentTable="Phase 3: Maintenance";
					
				PFInchUnit newTop = null;
				// The multi-page path runs when all lines plus two do not fit below the
				// odontogram.
				if (linesPerPage < totalLines + 2) { 
					// cannot fit on one page 
					int start = 0;
					int pageBreakIndex = 0;
					// Each pass prints rows from start to the smallest of the page capacity, the
					// total and the next recorded break, then closes the page and opens a new one
					// at top 0.
					done: do {
						if(linesPerPage > 0) {
							int pageBreak = totalLines;
							if(pageBreakIndex < pageBreaks.size()){
								pageBreak = pageBreaks.get(pageBreakIndex).intValue();
							}
							// Example: start 0 and 25 lines give end 24; a recorded break at 20
							// lowers end to 20 and numRows to 21.
							int end = start + linesPerPage - 1;
							int numRows = end - start + 1;
							if(end >= totalLines) {
								end = totalLines ;
								numRows = end - start + 1;								
							}
							if(end > pageBreak) {
								end = pageBreak;
								numRows = end - start + 1;								
							}
							newTop = addTable(page,top,currentTable,Node.intToPhase(half, 1),start,end,numRows);
							top = newTop.getUnits() + 1.0D;							
							// The next slice starts at the line where this one ended, since
							// addTable prints lines in the half-open range from start to end.
							start = end;
							linesPerPage =(int) (((PFInchUnit) page.getPrintableAreaSize().getHeight().substract(top)).getUnits() / th.getUnits()) - reservedLines;
							// With 3 reserved lines, the first test is linesPerPage > 0. Leaving
							// through the label skips closing the current page; the page number
							// and doc.addPage after the loop finish it.
							if(linesPerPage > -(reservedLines-3) && start >= totalLines -1){
								break done;
							}							
						} 
						if(newTop != null){
							PFParagraph p2 = getParagraph("Continued...", new PFInchUnit(0.0D), newTop,(PFInchUnit) page.getPrintableAreaSize().getWidth(), true);
							p2.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
							page.add(p2);
						}
						// Page number right-aligned one line above the bottom of the printable
						// area.
						PFParagraph p2 = getParagraph("Page " + pageNumber, new PFInchUnit(0.0D), (PFInchUnit) page.getPrintableAreaSize().getHeight().substract(th.multiply(1.0D)),(PFInchUnit) page.getPrintableAreaSize().getWidth(), false);
						p2.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(p2);
						
						

						// The finished page is added before a fresh page with the same half-inch
						// margins replaces it.
						doc.addPage(page);
						page =doc.getPrinterPage();
						pf = page.getPageFormat();
						pf.setBottomMargin(new PFInchUnit(0.5));
						pf.setTopMargin(new PFInchUnit(0.5));
						pf.setRightMargin(new PFInchUnit(0.5));
						pf.setLeftMargin(new PFInchUnit(0.5));	
						page.setPageFormat(pf);
						
						linesPerPage =(int) (((PFInchUnit) page.getPrintableAreaSize().getHeight()).getUnits() / th.getUnits()) - reservedLines;
						top = 0.0D;
						
						pageNumber++;
						pageBreakIndex++;
					}  while(start < totalLines + 2); 
				} else {
					// Everything fits: one table of totalLines + 1 rows.
					newTop = addTable(page,top,currentTable,Node.intToPhase(half, 1),0,totalLines,totalLines + 1);
					top = newTop.getUnits() + 1.0D;
				}


				// Legend such as "Initials: AB=name, CD=name", with the trailing ", " cut off,
				// placed at the bottom of the last table.
				if(m_Initials.size() > 0){
					Set<String> initials = m_Initials.keySet();
					String textLine ="Initials: ";
					
					for (String ptKey : initials) {
						textLine += ptKey+"="+m_Initials.get(ptKey)+", ";
					}
					PFParagraph p22 = getParagraph(textLine.substring(0,textLine.length()-2), 
							(PFInchUnit) c0.add(0.05D), newTop, (PFInchUnit) page.getPrintableAreaSize().getWidth().substract(0.05D), true);
					
					page.add(p22);
				}
				PFInchUnit footerTop = (PFInchUnit) page.getPrintableAreaSize().getHeight().substract(th).substract(5.0D);
				PFInchUnit footerWidth = (PFInchUnit) page.getPrintableAreaSize().getWidth().substract(5.0D);
				PFParagraph p2 = getParagraph("Page " + pageNumber, new PFInchUnit(0.0D),
						(PFInchUnit) page.getPrintableAreaSize().getHeight().substract(th.multiply(1.0D)),
						(PFInchUnit) page.getPrintableAreaSize().getWidth(), false);
				p2.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
				page.add(p2);
			}

		}
		// The last page is always added here, whether it came from the single-page path or from
		// the loop.
		doc.addPage(page);
		doc.setDocumentName("Case History");
		doc.showPageDialog(false);
		doc.showPrintDialog(true);
		// Logs the print as user event 5 when the preview returns anything other than 2; failures
		// while logging are printed and ignored.
		if(doc.printPreview(((Frame) SwingUtilities.getRoot(m_Panel))) != 2 ){
			try {
				LoginModule.addUserEvent(m_DR.getResourceProxy(), 
						m_DR.getApp().getClientWorkstation(), 
						m_DR.getCUser(), 
						5, 
						m_DR.getCPatient());
			}catch(Exception ex){
				System.out.println("Error adding user event clinical info printed");
				ex.printStackTrace(System.out);
			}
		}
	}

	// Maps printed initials to full names while the tables are built; reset at the start of each
	// print.
	Hashtable<String,String> m_Initials = new Hashtable<String,String>();
	// Column left edges and widths in inches, set by print and read by addTable.
	PFInchUnit c0,c0w;
	PFInchUnit c1,c1w;
	PFInchUnit c2,c2w;
	PFInchUnit c3,c3w;
	PFInchUnit c4,c4w;
	// Line step of the printout, set in print. Once it is set, getParagraph gives every paragraph
	// this height.
	PFUnit th;
	// Height of one printed text line, used to turn paragraph heights into line counts.
	PFUnit sth;
	// Print column widths in inches; CREATED, CREATEDBY, APPROVED and APPROVEDBY equal the widths
	// that print gives c1w to c4w.
	final double NOTE = 4.93D;
	final double CREATED  = 0.5D;
	final double CREATEDBY  = .47D;
	final double APPROVED  = 1.1D;
	final double APPROVEDBY  = .47D;

	// Draws one table: a bold header at top, then a bordered outer frame, a grey header bar 0.25
	// inch lower and column separator frames. It then walks all nodes again and keeps only those
	// whose cumulative line count lies from start up to end. Other paragraphs are added for
	// measuring and removed again. Returns the y position after the last printed row.
	private PFInchUnit addTable(PFPage page, double top, String header, String phase, int start, int end, int numRows) {
		PFParagraph p2 = getParagraph(header, 0.0D, top, page.getPrintableAreaSize().getWidth().getUnits(), true);
		page.add(p2);
		// This local th shadows the field and comes from the header paragraph; gap is one twelfth
		// of it.
		PFUnit th = p2.getTextHeight();
		PFUnit gap = th.divide(12.0D);
		
		PFInchUnit y = new PFInchUnit(0.0D);

		PFFrame frm = new PFFrame();
		PFFrame frm2 = new PFFrame();
		page.add(frm);
		PFInchUnit y3 = (PFInchUnit) y.add(gap);

		frm2.add(getParagraph("Note", (PFInchUnit) c0.add(0.05D), y3, c0w, true));
		frm2.add(getParagraph("Creat.", (PFInchUnit) c1.add(0.05D), y3, c1w, true));
		frm2.add(getParagraph("By", (PFInchUnit) c2.add(0.05D), y3, c2w, true));
		frm2.add(getParagraph("Approved", (PFInchUnit) c3.add(0.05D), y3, c3w, true));
		frm2.add(getParagraph("By", (PFInchUnit) c4.add(0.05D), y3, c4w, true));
		
		
		PFInchUnit y2 = (PFInchUnit) y3.substract(gap);
		String  lastDate = "";
		String  lastName = "";
		String  lastAppDate = "";
		String  lastAppName = "";
		
		// The outer frame's height is the number of rows times the line step.
		PFInchUnit height = (PFInchUnit) new PFInchUnit(numRows).multiply(th);
		PFInchUnit y4 = new PFInchUnit(top+0.25);
		frm.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), height));
		frm.setPosition(new PFPoint(new PFInchUnit(0.0D), y4));
		frm.setLineColor(Color.BLACK);
		
		frm2.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), th));
		frm2.setPosition(new PFPoint(new PFInchUnit(0.0D), y4));
		frm2.setLineColor(Color.BLACK);
		frm2.setFillColor(Color.LIGHT_GRAY);
		
		PFFrame f0 = new PFFrame();
		f0.setSize(new PFSize(c1w, height));
		f0.setPosition(new PFPoint(c1, y4));
		
		PFFrame f1 = new PFFrame();
		f1.setSize(new PFSize(c2w, height));
		f1.setPosition(new PFPoint(c2, y4));

		PFFrame f2 = new PFFrame();
		f2.setSize(new PFSize(c3w, height));
		f2.setPosition(new PFPoint(c3, y4));

		page.add(frm2);
		page.add(f0);
		page.add(f1);
		page.add(f2);	
		
		
		PFInchUnit nYC = (PFInchUnit) y4.add(th).add(gap);
		PFParagraph p;
		int lcnt = 0;
		LinkedList<CaseHistoryTreeNode> nodes = getNodes();
		for (CaseHistoryTreeNode node : nodes) {

			PFInchUnit col0Indent = new PFInchUnit(0.2d*(node.m_Nesting+1));
			
			String p1Text = node.toString(true);
			
			// Leaf nodes with image or ergo links get the link text appended in parentheses.
			if((node.m_Note.getImageLinks() != null && node.m_Note.getImageLinks().size() > 0 || node.m_Note.getErgoLinks() != null && node.m_Note.getErgoLinks().size() > 0) && node.isLeaf()){
				p1Text += " ("+node.m_Note.getImageLinksString()+")";
			}
			p = getParagraph(StrTools.stripTags(p1Text),
					(PFInchUnit) c0.add(col0Indent).add(0.05D), nYC,
					(PFInchUnit) c0w.substract(col0Indent), false);			
			
			p.setWidth((PFInchUnit) c0w.substract(col0Indent));			
			p.setHeight(th);
			page.add(p);
			
			int height2 = (int) (p.getTextHeight().divide(sth).getUnits());
			if(lcnt>=start && lcnt<end){
				String creationDate = RxTimeTools.formatTime(node.m_Note.getRecordedTime());

				// Creator initials are the name shortened to 2 characters. If those initials
				// already stand for a different name, a digit from 2 upward is appended until
				// free. Example: with "JS" and "JS2" taken, the result is "JS3".
				String creationBy = StrTools.shorten(node.m_Note.getRecordedName(),2);

				String previous = m_Initials.get(creationBy);
				if(previous != null && !previous.equals(node.m_Note.getRecordedName())){
					int digit = 2;
					String previousA = creationBy+digit;					
					while(m_Initials.get(previousA)!=null){
						digit++;
						previousA = creationBy+digit;
					}
					creationBy = previousA;
					m_Initials.put(creationBy, node.m_Note.getRecordedName());						
				}else if(previous == null){
					m_Initials.put(creationBy, node.m_Note.getRecordedName());					
				}


				// A single space marks an empty approval cell; it is never replaced by the ditto
				// mark below.
				String approvedDate = " ";
				String approvedBy2 = " ";
				if(node.m_Note.getApprovalState()==ApprovalStatus.APPROVED){
					approvedDate = RxTimeTools.formatDate(node.m_Note.getApprovedDates().get(0).intValue()) +
							" " + RxTimeTools.formatTime(node.m_Note.getApprovedTimes().get(0).intValue());
					approvedBy2 = StrTools.shorten(node.m_Note.getApprovedName().get(0),2);

					String previous2 = m_Initials.get(approvedBy2);
					if(previous2 != null && !previous2.equals(node.m_Note.getApprovedName().get(0))){
						int digit = 2;
						String previousA = approvedBy2+digit;					
						while(m_Initials.get(previousA)!=null){
							digit++;
							previousA = approvedBy2+digit;
						}
						approvedBy2 = previousA;
						m_Initials.put(approvedBy2, node.m_Note.getApprovedName().get(0));						
					}else if(previous2 == null){
						m_Initials.put(approvedBy2, node.m_Note.getApprovedName().get(0));					
					}
				}


				// A value equal to the previous row's value is printed as a ditto mark.
				if(!creationDate.equals(lastDate)) { 
					lastDate = creationDate;
				} else {
					creationDate = "\"";
				}
				page.add(getParagraph(creationDate, (PFInchUnit) c1.add(0.05D), nYC, (PFInchUnit) c1w.substract(0.05D), false));

				if(!creationBy.equals(lastName)) { 
					lastName = creationBy;
				} else {
					creationBy = "\"";
				}				
				page.add(getParagraph(creationBy, (PFInchUnit) c2.add(0.05D), nYC, (PFInchUnit) c2w.substract(0.05D), false));

				if(approvedDate.equals(lastAppDate) && !approvedDate.equals(" ")) { 
					approvedDate = "\"";
				} else {
					lastAppDate = approvedDate;
				}				
				page.add(getParagraph(approvedDate, (PFInchUnit) c3.add(0.05D), nYC, (PFInchUnit) c3w.substract(0.05D), false));

				if(approvedBy2.equals(lastAppName)  && !approvedBy2.equals(" ")) { 
					approvedBy2 = "\"";
				} else {
					lastAppName = approvedBy2;
				}				
				page.add(getParagraph(approvedBy2, (PFInchUnit) c4.add(0.05D), nYC, (PFInchUnit) c4w.substract(0.05D), false));

				// Moves down by the node's wrapped height in lines.
				nYC = (PFInchUnit) nYC.add(
						th.multiply(height2));
			}
			else{
				// Rows outside the range are only measured, never printed.
				page.remove(p);
			}
			
			lcnt += height2;			
		}
		return nYC;
	}
	// The plain-double overload uses 12 point; the PFInchUnit overload uses 10 point.
	PFParagraph getParagraph(String text, double x, double y, double width, boolean bold) {
		return getParagraph(text, new PFInchUnit(x), new PFInchUnit(y),new PFInchUnit(width), bold, 12);
	}

	PFParagraph getParagraph(String text, PFInchUnit x, PFInchUnit y,
			PFInchUnit width, boolean bold) {
		return getParagraph(text, x, y, width,bold, 10);
	}

	PFParagraph getParagraph(String text, PFInchUnit x, PFInchUnit y,
			PFInchUnit width, boolean bold, int fontSize) {
		// Null or empty text becomes a single space, so the paragraph still has a font range and a
		// height.
		if(text == null  || text.length() <1){
			text = new String(" ");
		}
		PFParagraph p2 = new PFParagraph();
		AttributedString at = new AttributedString(text);
		at.addAttribute(TextAttribute.FONT, new Font ("sans serif", bold ? Font.BOLD : Font.PLAIN, fontSize), 0, text.length());			
		PFMacro m = new PFMacro();
		// Macros in the text are expanded after the font is applied.
		at = m.expandMacro(at);
		p2.setText(at);
		p2.setPosition(new PFPoint(x, y));
		if(th != null){
			p2.setHeight(th);
		}
		p2.setWidth(width);
		return p2;
	}
	// Moves the approved notes in the selection back to requiring approval after a confirmation
	// showing their count. It records the current user, updates the linked image attributes and
	// persists once. Does nothing in stand-alone mode, for an empty or non-final selection, or
	// when the answer is No. A selection without approved notes gets an error dialog.
	private void removeApproval() {
		if(m_DR.inStandAloneMode()){
			return;
		}
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		if(notes == null || notes.isEmpty()) return;
		boolean somethingApproved = false;
		boolean somethingEvaluated = false;
		boolean somethingUnapproved = false;
		int totalApprovedNotes = 0;
		ArrayList<ADentalNote> approvedNotes = new ArrayList<ADentalNote>();
		for (ADentalNote note : notes) {
			if(note.getApprovalState() == ApprovalStatus.APPROVED) {
				somethingApproved = true;
				totalApprovedNotes ++;
				approvedNotes.add(note);
			}						
			if(note.getApprovalState() == ApprovalStatus.APPROVED){
				somethingEvaluated = true;
			}						
			if(note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL){
				somethingUnapproved = true;
			}						
		}

		if(somethingApproved) {
			int deleteResult = JOptionPane.showConfirmDialog(
					m_Panel, 
					"Are you sure you want to remove approval from these " +
							totalApprovedNotes+ " Case Notes?",
							"Remove Approval",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			if (deleteResult == JOptionPane.YES_OPTION) {
				for (ADentalNote note : approvedNotes) {
					note.setApproved(m_DR, ApprovalStatus.REQUIRES_APPROVAL, m_DR.getCUser().getPersonID());
					updateImageLinkAttributes(note);
				}
				m_DR.getDentalNotesMgr().updateDatabase();
			}
		} else {
			JOptionPane.showMessageDialog(m_Panel,
					null,
					"No Approved Case Notes Selected",
					JOptionPane.ERROR_MESSAGE);
		}	
	
		
	}
	// Writes the approver's person ID (0 when the note is not approved) into an attribute of each
	// image tied to the note. The images are collected from the image links plus the primary
	// image, without duplicates. Evaluation notes use attribute 622; attachment notes, recognised
	// by their last menu ID, use 621; other notes change nothing. The previous attribute is copied
	// before replacement so the proxy receives old and new values, and the image is then handed
	// back to the imaging services.
	private void updateImageLinkAttributes(ADentalNote note) {
	
		if(m_DR.getCUser()!= null) {
			int personID = 0;
			if(note.getApprovalState() == ApprovalStatus.APPROVED) {					
				personID = m_DR.getCUser().getPersonID();
			}
			// A non-null link list enters this branch even when empty, in which case only the
			// primary image is considered.
			if(note.getImageID() > 0 || note.getImageLinkIds() != null) {					
				LinkedList<Integer> imageIds =  new LinkedList<Integer>();
				if(note.getImageLinkIds() != null) {
					imageIds.addAll(note.getImageLinkIds());
				}
				if(note.getImageID() > 0 && !imageIds.contains(new Integer(note.getImageID())) ) {
					imageIds.add(new Integer(note.getImageID()));
				}		
				ImgContext imgContext = ((IImagingServices)m_DR.getApp().getServiceProvider(IImagingServices.class)).getImageContext();
				ArrayList<CDecodedImage> images = imgContext.getImages();
				// Images from getImages(9) are searched in addition to the context's regular
				// images.
				images.addAll(imgContext.getImages(9));
				for (Integer id : imageIds) {
					for (CDecodedImage img : images) {
						if(img.getImageID() == id.intValue() ) {
							ImageAttrib prevAttrib = null;
							ImageAttrib attrib = null;
							if(note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) {
								System.out.println("CaseHistoryPanel:approve:image evaluation note approval:"+personID);
								ImageAttrib a1 = img.getCImage().getAttrib(622);			
								if(a1 != null) {
									prevAttrib = new ImageAttrib(a1);
								}
								
								img.getCImage().replaceAttribute(622, personID);														
								ImageAttrib a2 = img.getCImage().getAttrib(622);								
								attrib = new ImageAttrib(a2);							
							}								
							else
								if (note.getMenuPath().getMenuIDat(note.getMenuPath().size()-1) == MenuRoot.ATTACHMENT_MENU_ID)
							{
								System.out.println("CaseHistoryPanel:approve:attachment note approval:"+personID);
								ImageAttrib a1 = img.getCImage().getAttrib(621);			
								if(a1 != null) {
									prevAttrib = new ImageAttrib(a1);
								}
								
								img.getCImage().replaceAttribute(621, personID);														
								ImageAttrib a2 = img.getCImage().getAttrib(621);								
								attrib = new ImageAttrib(a2);							
							}
							if(attrib != null) {
								try {
									m_DR.getApp().getImagingProxy().updateImageAttrib(prevAttrib, attrib);
								} catch (Exception e) {
									e.printStackTrace(System.out);
								}
								((IImagingServices)m_DR.getApp().getServiceProvider(IImagingServices.class)).addImage(img);
							} 								
							// Only the first image with a matching ID is updated.
							break;									
						}
					}
				}
			}
		}
	}

	// Attaches a file chosen in the attachment menu's input dialog. It reads the file's bytes and
	// stores them as an image, with the file's modification date and time, its extension as the
	// format, and the dialog's comment, custom attribute values and path as attributes. It then
	// generates an attachment note linked to that image. A read or store failure is logged and
	// reported, and no note is created.
	public void attach() {
		DentalMenuItem attachmentItem = m_DR.getClinicalContent().getMenu(MenuRoot.ATTACHMENT_MENU_ID);
		MenuViewItem menuItem = new MenuViewItem(m_DR, "", attachmentItem);
		if(InputDialog.getInput(m_DR, getPanel(), menuItem, -1, -1,false)) {
			if(menuItem.m_Attach != null && menuItem.m_Attach.exists()){
				String fileName = menuItem.m_Attach.getAbsolutePath();
				
				byte[] data = null;
				try {
					data = FileTools.readAsBytes(menuItem.m_Attach);
				} catch (IOException e) {
					RxLogWriter.writeLogMsg("CaseHistoryPanel: attach: unable to read file: ", e);
					JOptionPane.showMessageDialog(m_Panel, "Unable to read the file to attach.", "Error Adding Attachment", JOptionPane.ERROR_MESSAGE);
					return;
				}
				ImageInfo mi = new ImageInfo();
				long time = menuItem.m_Attach.lastModified();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				int date = RxTimeTools.getDateInt(cal);
				int time2 = RxTimeTools.getTimeInt(cal);				
				mi.setImageDate(date);
				mi.setImageTime(time2);
				// Example: a path ending in "scan.pdf" gives the format "pdf"; a name without a
				// dot gives "-".
				int pos = fileName.lastIndexOf('.');
				String ext = pos >= 0 ? fileName.substring(pos + 1) : "-";
				mi.setImageFormat(ext);
				mi.setImageSize(data.length);
				mi.setImageSource(3);
				mi.setImageType(9);
				mi.setPatientID(m_DR.getCPatient().getPerson().getPersonID());
				CImage cimage = new CImage(mi,data);
				// The user attributes are set only when a user is logged in.
				if(m_DR.getCUser() != null) {
					mi.setUpdatedBy(m_DR.getCUser().getPersonID());
					mi.setOperatorID(m_DR.getCUser().getPersonID());
					cimage.replaceAttribute(23, m_DR.getCUser().getPersonID());					
				} 
				cimage.replaceAttribute(2,menuItem.getInputText());				
				String typeAttributeValues = ADentalNote.plugInAttributes(AttributeType.getTag(AttributeType.CUSTOM),menuItem.getAttributeValues());
				cimage.replaceAttribute(620,typeAttributeValues);
				cimage.replaceAttribute(623,fileName);	
				System.out.println("CaseHistoryPanel:attach:storing comment attr:"+menuItem.getInputText()+":type attr:"+typeAttributeValues+":name attr:"+fileName);
				try {
					// The stored copy returned by the proxy replaces the local one, so the note
					// links to the stored image.
					cimage = m_DR.getApp().getImagingProxy().insertImage(m_DR.getCPatient(), 
							null, 
							cimage, 
							data, 
							m_DR.getApp().getClientWorkstation().getDeviceID(),
							false);
				}
				catch (Exception e) {					
					RxLogWriter.writeLogMsg("CaseHistoryPanel: attach: unable to store attachment: ", e);
					JOptionPane.showMessageDialog(m_Panel, "Unable to store the attachment.", "Error Adding Attachment", JOptionPane.ERROR_MESSAGE);
					return;
				}
				LinkedList<CImage> images = new LinkedList<CImage>();
				images.add(cimage);
				// The new image is the image selection only while the note is generated, so the
				// note links to it; the selection is emptied again afterwards.
				m_DR.getModel().setImageSelection(images);
				m_DR.getMenuPanel().setNoteType(NoteTypeType.ATTACHMENT);
				int personID = 0; 
				if(InputDialog.user != null) {
					personID = InputDialog.user.getPersonID();				
				}
				menuItem.updateImageSelection();
				menuItem.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), personID, 0,false,false);
				m_DR.getDentalNotesMgr().checkNoLongerAppliesRefs();
				m_DR.getModel().setImageSelection(new LinkedList<CImage>());
				CDecodedImage decodeImage = new CDecodedImage(cimage);
				((IImagingServices)m_DR.getApp().getServiceProvider(IImagingServices.class)).addImage(decodeImage);
			} else{

				JOptionPane.showMessageDialog(m_Panel,
						null,
						"No File to Attach",
						JOptionPane.ERROR_MESSAGE);
			}
		} 
	}	

	// Approves the selected notes after the approval dialog authorizes a user. Outside stand-alone
	// mode, mixed selections ask whether approved notes get an additional approval, and the dialog
	// may also request an evaluation. The authorized user must hold permission 100; stand-alone
	// mode skips the dialog. The approvals are persisted, then the evaluation, and a summary
	// approval note covering the earliest to latest recorded time may be generated.
	private void approve() {
		CUser user = null;
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		if(notes == null || notes.size() < 1) {
			return;
		}			
		boolean somethingApproved = false;
		boolean somethingUnapproved = false;
		boolean somethingEvaluated = false;
		if(!m_DR.inStandAloneMode()) {
			int totalApprovableNotes = notes.size();
			boolean allowEvaluation = false;

			for (ADentalNote note : notes) {
				if(note.getApprovalState() == ApprovalStatus.APPROVED){
					somethingApproved = true;
				}						
				if(note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL){
					somethingUnapproved = true;
				}					
				
				// An evaluation is requested when any selected note's final menu item requires it.
				MenuPath p = note.getMenuPath();
				if(p != null){					
					DentalMenuItem finalNode = p.getFinalNode(m_DR.getClinicalContent());
					if(finalNode != null){
						if(finalNode.requiresEvaluation()){
							allowEvaluation = true;
						}											
					}
				}
			}		

			// The setting is read once and cached.
			if(m_EnforceEvaluate == null){
				m_EnforceEvaluate = RxSettings.getGN(305,0) > 0 ;
			}
			if(m_EnforceEvaluate){
				allowEvaluation = true;
			}		

			if(!m_DR.inStandAloneMode()  && somethingApproved) { 			
				if(somethingUnapproved) {
					String[] options = {
							"Add Additional Approval",
							"Approve Only Unapproved",
							"Cancel",
					};
					int opt = JOptionPane.showOptionDialog(m_Panel,
							"Do you want to Approve only the Unapproved Case Notes\n" +
									"or do you want to add an Additional Approval for them?",
									"Selection contains both Approved and Unapproved Notes",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null, options, options[1]
					);
					// Option 2 is Cancel. Closing the dialog (-1) falls to the else branch and
					// approves only the unapproved notes.
					if(opt == 2){
						return;
					}
					if(opt == 0) {
						somethingApproved = true;
					} else {
						somethingApproved = false;
					}
				} else {
					String[] options = {
							"Add Additional Approval",							
							"Cancel",
					};
					int opt = JOptionPane.showOptionDialog(m_Panel,
							"Do you want to add an Additional Approval for them?",
							"Selection contains already Approved Notes",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null, options, options[1]
					);
					// Here only "Cancel" at index 1 returns. Closing the dialog (-1) leaves
					// somethingApproved false, so the loop below skips the approved notes.
					if(opt == 1){
						return;
					}
					if(opt == 0) {
						somethingApproved = true;
					} else {
						somethingApproved = false;
					}
					// An additional approval never asks for an evaluation.
					allowEvaluation = false; 
				}				
			} 
			String authorizeText = "";
			if(allowEvaluation) { 
				authorizeText = "<html>Set Evaluation for ";
				authorizeText+= totalApprovableNotes > 1 ? ("these "+totalApprovableNotes+" Case Notes") : ("this Case Note");
				authorizeText+= " and then Authorize the Evaluation and Approval.";
				m_DR.getApproveDialog().setTitle("Evaluation And Approval");
			} else {
				authorizeText = "<html>Authorize Approval for ";
				authorizeText+= totalApprovableNotes > 1 ? ("these "+totalApprovableNotes+" Case Notes") : ("this Case Note");
				authorizeText+= ".";
				m_DR.getApproveDialog().setTitle("Approval");
			}

			m_DR.getApproveDialog().setHelpText(authorizeText);
			m_DR.getApproveDialog().pack();
			// The dialog returns the authorizing user, or null when it was cancelled.
			user = m_DR.getApproveDialog().getApproval(m_CaseHistoryScrollPane, allowEvaluation);
		} 
		if(m_DR.inStandAloneMode() || (user != null && user.hasPermission(100)))
		
		{

			int evaluation = m_DR.getApproveDialog().getEvaluationInt();
			String evaluationText = m_DR.getApproveDialog().getEvaluationString();
			int totalEvaluated = 0;
			// The start values come from the first selected note, even if that note is skipped
			// below.
			int earliestDate = notes.getFirst().getRecordedDate();
			int earliestTime = notes.getFirst().getRecordedTime();
			int latestDate = notes.getFirst().getRecordedDate();
			int latestTime = notes.getFirst().getRecordedTime();

			LinkedList<ADentalNote> evalNotes = new LinkedList<ADentalNote>();
			for (ADentalNote note : notes) {
				// Notes requiring approval are always processed; approved notes only when an
				// additional approval was chosen. Example: a note that needs no approval is always
				// skipped.
				if(note.getApprovalState() != ApprovalStatus.REQUIRES_APPROVAL && (!somethingApproved || note.getApprovalState() != ApprovalStatus.APPROVED)){
					continue;
				}			 
				ApprovalStatus als = ApprovalStatus.APPROVED;
				totalEvaluated++;
				if(note.getRecordedDate()<earliestDate){
					earliestDate = note.getRecordedDate();
					earliestTime = note.getRecordedTime();
				}
				// Notes on the same date are compared by time, so the earliest and latest are
				// exact to the recorded time.
				if(note.getRecordedDate() == earliestDate && note.getRecordedTime() < earliestTime){
					earliestDate = note.getRecordedDate();
					earliestTime = note.getRecordedTime();
				}
				if(note.getRecordedDate()>latestDate){
					latestDate = note.getRecordedDate();
					latestTime = note.getRecordedTime();
				}

				if(note.getRecordedDate() == latestDate && note.getRecordedTime() > latestTime){
					latestDate = note.getRecordedDate();
					latestTime = note.getRecordedTime();
				}

				// In stand-alone mode, the approval is recorded under person ID 2.
				if(m_DR.inStandAloneMode()){
					note.setApproved(m_DR, als, 2);
				}else{
					note.setApproved(m_DR, als, user.getPersonID());
				}
				evalNotes.add(note);

				// Now update attributes if any images are /have been approved
				updateImageLinkAttributes(note);			
			}
			// The approvals are persisted before the evaluation is set, and then persisted again.
			m_DR.getDentalNotesMgr().updateDatabase();
			for (ADentalNote note : evalNotes) {
				// An evaluation is written when the dialog returned a non-negative value or any
				// text.
				if( evaluation >= 0 || evaluationText != null) {
					note.setEvaluation(evaluationText,evaluation);
				}	
			}
			m_DR.getDentalNotesMgr().updateDatabase();


			// The summary note is generated only when something was approved and DentalRecord
			// enables it; failures are printed and ignored.
			if(totalEvaluated > 0  && DentalRecord.m_CreateApprovalNote) {		
				try {
					DentalMenuItem approveItem = m_DR.getClinicalContent().getMenu(MenuRoot.APPROVAL_MENU_ID);
					MenuViewItem approvalMenuItem = new MenuViewItem(m_DR, "",approveItem);
					int personID = user.getPersonID();
					String name = m_DR.getDentalNotesMgr().getName(personID);

					String from = RxTimeTools.formatDate(earliestDate)+ " "+RxTimeTools.formatTime(earliestTime);
					String to = RxTimeTools.formatDate(latestDate)+ " "+RxTimeTools.formatTime(latestTime);
					// Example: notes from one moment give a single time stamp; otherwise the text
					// reads "from - to", inside text such as "name (3 notes, from - to)".
					String included = from.equals(to) ? from : from + " - " + to;

					approvalMenuItem.setInputText( name +" ("+totalEvaluated+ (totalEvaluated > 1 ? " notes, " : " note, ")+included +")"); 
					approvalMenuItem.generateDentalNote(m_DR, 
							m_DR.getModel().getCurrentSelection(),
							user.getPersonID(),
							0,
							false,false
					);

				}catch(Exception ex){
					System.out.println("CaseHistoryPanel:ApprovalNote:"+ex);
					ex.printStackTrace(System.out);
				}
			}

			m_Tree.repaint();
			m_Tree.getSelectionModel().clearSelection();

		} else if (user != null) {
			// A user who authenticated but lacks the right gets an error; a cancelled dialog stays
			// silent.
			JOptionPane.showMessageDialog(m_DR.getMainFrame(), 
					"User '" + user.getName() + "' does not have the rights necessary\n" +
							"to approve clinical info.",
							"No Approve Clinical Info rights error", 
							JOptionPane.ERROR_MESSAGE);
		}
	}

	// Uses the radiology table when the panel is not in DR mode.
	private boolean isRowSelectedFromTable() {
		if(m_isInDR){
			return m_Table.getSelectedRow() >= 0;
		}
		else{
			return m_RadiologyTable.getSelectedRow() >= 0;
		}
	}

	// Header rows of the radiology table yield null.
	private ADentalNote getSelectedNoteFromTable() {
		ADentalNote note = null; 
		if (isRowSelectedFromTable()) {
			if(m_isInDR){
				note = m_TableModel.getNoteAt(m_Table.getSelectedRow());
			}
			else{
				NoteRow nRow = m_RadiologyTableModel.getNoteRowAt(m_RadiologyTable.getSelectedRow());
				if(nRow != null && !nRow.isHeader()){
					note = nRow.getNote();
				}
			}
		}

		return note;
	}

	// Opens a modal dialog for editing the tooth selection of one note. In table mode, a temporary
	// node wraps the selected row's note; in tree mode, the selected node or its last leaf is
	// used. If the node combines several notes, the user picks one. The dialog edits on a separate
	// Mouth, and the tree selection is restored when it closes.
	private void editToothSelection() {
		TreePath origPath = null;
		CaseHistoryTreeNode node = null;
		if(m_ShowToothByToothHistoryButton.isSelected() && isRowSelectedFromTable()) {			
			ADentalNote note = getSelectedNoteFromTable();
			// The temporary node only carries the note, so the code below can treat table and tree
			// alike.
			node = new CaseHistoryTreeNode(m_TreeModel,note, note,0,true);
		} else {
			TreePath pth = origPath = m_Tree.getSelectionPath();

			if(pth != null ) { 
				node = (CaseHistoryTreeNode) pth.getLastPathComponent();
				if(!node.isLeaf()){
					node = getLastChild(node);
				}
			}
		}
		ADentalNote fnote = node.m_Note;

		LinkedList<ADentalNote> notes= new LinkedList<ADentalNote>();
		notes.add(fnote);
		if(node.m_CombinedNotes != null){
			for (ADentalNote note : node.m_CombinedNotes) {
				if(!notes.contains(note)){
					notes.addLast(note);
				}
			}			
		}
		if(notes.size() > 1) {
			String[] opts = new String[notes.size()];
			int index = 0;
			for (ADentalNote note : notes) {
				opts[index++] = new String(note.asString(m_DR.getClinicalContent(),true));
			}									
			// The dialog returns the chosen string, or null when cancelled. The index is recovered
			// by equality, so identical texts map to the first of them.
			Object opt = JOptionPane.showInputDialog(m_Panel,
					"Choose One of the Case Notes to Edit",
					"Selection Contains Multiple Case Notes",
					JOptionPane.QUESTION_MESSAGE,
					null,
					opts,
					opts[0]
			);
			if(opt == null){
				return;
			}
			index = 0;
			for (String op : opts) {
				if(op.equals((String)opt)){
					break;
				}
				index++;
			}						
			fnote = notes.get(index);
		}
		if(node != null) {
			final CaseHistoryTreeNode fhn = node; 
			final ADentalNote fnote1 = fnote;

			// Dialog bound to the chosen note. It replaces the record's selection restriction
			// while open and restores it on OK or Cancel. Both paths remove the mouth listener,
			// lift the history limit and replay the notes.
			class SelectionDialog extends RxDialog {
				Mouth mouth;
				DentalMenuItem previousItem;
				boolean disableGuidance;
				public SelectionDialog() {					
					super(m_DR.getMainFrame(), ResDR.L_EDIT_TOOTH_SELECTION, true, true);
					// A separate Mouth keeps the edit off the main odontogram until OK.
					mouth = new Mouth(m_DR);
					View view = new View(mouth);					
					// Edit the selection on a separate mouth that follows the dental notes
					m_DR.getDentalNotesMgr().addDentalNoteListener(mouth);				
					mouth.setSelection(fnote1.getSelection());					
					previousItem = m_DR.getSelectionRestrictionItem();
					final DentalMenuItem dmi = fnote1.getDentalMenuItem();
					// A fresh item carrying only the note's target becomes the selection
					// restriction.
					DentalMenuItem dmi2 = new DentalMenuItem(true);
					dmi2.setTarget(dmi.getTarget());
					m_DR.setSelectionRestrictionItem(dmi2);
					// The note's guidance flag is saved and cleared while the dialog is open; onOK
					// writes the saved value back to whichever restriction item is current at that
					// time.
					disableGuidance = dmi.isDisableGuidance();
					dmi.setDisableGuidance(false);
					for(ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
						mouth.getTooth(i).m_HidePerio = true;
					}					
					final ToothGraphicsPanel tgp = new ToothGraphicsPanel(m_DR,view,mouth);
					Dimension dim = new Dimension(613, 366);
					tgp.setSize(dim);
					tgp.setMinimumSize(dim);
					tgp.setPreferredSize(dim);
					tgp.setMaximumSize(dim);

					SelectionControlPanel selPnl = new SelectionControlPanel(m_DR,mouth,true);
					selPnl.setAlignmentX(0.5f);
					add(selPnl);
					add(tgp);

					// The list position is passed to TargetType.fromInt, so the order of these
					// labels must follow the TargetType numbering. Position 0 restores the note's
					// own menu item as the restriction.
					final String[] restrictOptions =  new String[] {
							"Selection Type From Note",
							"Crown Surface",
							"Root Canal",
							"Root as a Whole",
							"Crown as a Whole",
							"Tooth as a Whole",
							"Upper Jaw",
							"Lower Jaw",
							"Abutment",
							"Pontic",
							"Root Caries Surface",
							"Soft Tissue Surface",
							"Tooth Range"
					};
					
					JPanel buttonPnl = new JPanel();
					buttonPnl.setLayout(new BoxLayout(buttonPnl,BoxLayout.X_AXIS));
					final JComboBox restrictCmb = new JComboBox(restrictOptions);
					Component cp2 = PanelFactory.createComboBoxPanel("Restrict To", restrictCmb);											
					restrictCmb.setSelectedIndex(0);
					
					final String statusOptions[] = new String[4];
					statusOptions[0] = ResDR.L_EMPTY_ODONTOGRAM;				
					statusOptions[1] = ResDR.L_STATUS_TO_CUR_NOTE;
					statusOptions[2] = ResDR.L_STATUS_INC_CUR_NOTE;
					statusOptions[3] = ResDR.L_CUR_STATUS;

					final JComboBox listCmb = new JComboBox(statusOptions);
					Component cp = PanelFactory.createComboBoxPanel(ResDR.L_SHOW_ORAL_STATUS, listCmb);											
					// The default is the current status, matching the replay with history limit -1
					// just below.
					listCmb.setSelectedIndex(3);
					
					m_DR.getDentalNotesMgr().setHistoryLimit(-1);
					m_DR.getDentalNotesMgr().replayNotes(mouth);
					
					
					buttonPnl.add(Box.createHorizontalGlue());
					buttonPnl.add(cp);				
					restrictCmb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if(restrictCmb.getSelectedIndex() == 0){
								m_DR.setSelectionRestrictionItem(dmi);
								tgp.repaint();
							}else{
								TargetType tType = TargetType.fromInt(restrictCmb.getSelectedIndex());
								DentalMenuItem sbt = new DentalMenuItem();
								sbt.setTarget(tType);
								m_DR.setSelectionRestrictionItem(sbt);

								PlainSelection p = new PlainSelection();
								for(ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i =(ToothSiteType) i.next()) {
									if(tType == TargetType.SURFACE) {
										p.add(true,i,AreaType.CROWN_BUCCAL);
										p.add(true,i,AreaType.CROWN_DISTAL);
										p.add(true,i,AreaType.CROWN_LINGUAL);
										p.add(true,i,AreaType.CROWN_MESIAL);
										p.add(true,i,AreaType.CROWN_OCCLUSAL);
									}	
									if(tType == TargetType.APEX){
										p.add(true,i,AreaType.ROOT_BUCCAL);
										p.add(true,i,AreaType.ROOT_DISTAL);
										p.add(true,i,AreaType.ROOT_LINGUAL);
										p.add(true,i,AreaType.ROOT_MESIAL);
									}
									if(tType == TargetType.ROOT){
										p.add(true,i,AreaType.ROOT);
									}
									if(tType == TargetType.CROWN){
										p.add(true,i,AreaType.CROWN);
									}		
									if(tType == TargetType.TOOTH || tType == TargetType.TOOTH_RANGE){
										p.add(true,i,AreaType.TOOTH);
									}
									if(tType == TargetType.UPPER_JAW){
										p.add(true,i,AreaType.UPPER_JAW);
									}	
									if(tType == TargetType.LOWER_JAW){
										p.add(true,i,AreaType.LOWER_JAW);
									}
									if(tType == TargetType.ABUTMENT){
										p.add(true,i,AreaType.ABUTMENT);
									}
									if(tType == TargetType.PONTIC){
										p.add(true,i,AreaType.PONTIC);
									}
									if(tType == TargetType.ROOT_SURFACE){
										p.add(true,i,AreaType.ROOT_SURFACE_BUCCAL);
										p.add(true,i,AreaType.ROOT_SURFACE_DISTAL);
										p.add(true,i,AreaType.ROOT_SURFACE_LINGUAL);
										p.add(true,i,AreaType.ROOT_SURFACE_MESIAL);										
									}
									if(tType == TargetType.SOFT_TISSUE_SURFACE){
										p.add(true,i,AreaType.SOFT_TISSUE_BUCCAL);
										p.add(true,i,AreaType.SOFT_TISSUE_DISTAL);
										p.add(true,i,AreaType.SOFT_TISSUE_LINGUAL);
										p.add(true,i,AreaType.SOFT_TISSUE_MESIAL);										
									}
								}
								tgp.repaint();
							}							
						}});
					listCmb.addActionListener(new ActionListener(){ 
						public void actionPerformed(ActionEvent e) 
						{
							int selected = listCmb.getSelectedIndex();
							// Choice 0 clears the mouth and resets the teeth for the patient's age
							// in months when a birth date is known. Choice 1 replays up to just
							// before the note (its time minus 1), choice 2 replays including the
							// note, and choice 3 replays the full history. The note's selection is
							// restored after each choice.
							if (selected == 0){
								mouth.clear();
								CPatient pat = m_DR.getCPatient();
								int ageMonths = 0;
								if (pat!=null) {
									int birth = pat.getPerson().getDateOfBirth();
									if (birth>0)
										ageMonths = RxTimeTools.getAgeInMonths(birth);
								}
								for(ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
									mouth.getTooth(i).m_HidePerio = true;
									if (ageMonths>0)
										mouth.resetTeeth(ageMonths);
								}
								mouth.setSelection(fnote1.getSelection());
							}
							if (selected == 1)
							{
								m_DR.getDentalNotesMgr().setHistoryLimit(fnote1.getRecordedDateTime()-1);
								m_DR.getDentalNotesMgr().replayNotes(mouth);
								mouth.setSelection(fnote1.getSelection());
								tgp.repaint();
							}
							if (selected == 2)
							{
								m_DR.getDentalNotesMgr().setHistoryLimit(fnote1.getRecordedDateTime());
								m_DR.getDentalNotesMgr().replayNotes(mouth);
								mouth.setSelection(fnote1.getSelection());
								tgp.repaint();
							}
							if (selected == 3)
							{
								m_DR.getDentalNotesMgr().setHistoryLimit(-1);
								m_DR.getDentalNotesMgr().replayNotes(mouth);
								mouth.setSelection(fnote1.getSelection());
								tgp.repaint();
							}
						}});

					add(buttonPnl);
					String helpText = StrTools.stripTags(fnote1.asString(m_DR.getClinicalContent(),true),true);								
					setHelpText(helpText);
					addOkCancelPanel();

					// The OK button is widened to the width a label with this text would take,
					// then both buttons are sized alike.
					final JLabel sizer = new JLabel("--Save Changes--");
					m_ButtonOK.setText(ResDR.L_SAVE_CHANGES);
					LayoutTools.setComponentSize(m_ButtonOK, sizer.getPreferredSize().width,m_ButtonOK.getPreferredSize().height);
					LayoutTools.makeSameSize(new JComponent[] {m_ButtonOK, m_ButtonCancel }, (short) 1);
					pack();
					LoginDialog.centerOnComponent(m_DR.getMainFrame(), this);
				}
				/**
				 * Writes the edited selection into the note, restores the guidance flag and the
				 * restriction, lifts the history limit and persists, all before detaching the
				 * mouth and replaying.
				 */
				public void onOK() {
					fnote1.changeSelection(mouth.getCurrentSelection());
					m_DR.getSelectionRestrictionItem().setDisableGuidance(disableGuidance);
					m_DR.setSelectionRestrictionItem(previousItem);
					m_DR.getDentalNotesMgr().setHistoryLimit(-1);
					m_DR.getDentalNotesMgr().updateDatabase();
					m_DR.getDentalNotesMgr().removeDentalNoteListener(mouth);
					m_DR.getDentalNotesMgr().replayNotes(null);
					dispose();
				}
				public void onCancel() {
					m_DR.getDentalNotesMgr().removeDentalNoteListener(mouth);
					m_DR.setSelectionRestrictionItem(previousItem);
					m_DR.getDentalNotesMgr().setHistoryLimit(-1);
					m_DR.getDentalNotesMgr().replayNotes(null);
					dispose();
				}
				protected int getHelpCode() {
					return 0;
				}
			}			
			
			RxDialog selDlg = new SelectionDialog();
			try {
				selDlg.setLocationRelativeTo(m_DR.getToothGraphicsPanel());
			} catch(Exception ex){
				ex.printStackTrace(System.out);
			}
			selDlg.setVisible(true);
			// Re-selects the original tree path, which the replay during the dialog may have
			// cleared.
			if(origPath != null){
				m_Tree.setSelectionPath(origPath);
				m_Tree.scrollPathToVisible(origPath);
			}
		}		
	}

	// Deletes the selected notes after a confirmation showing their count. Only notes requiring
	// approval or needing none are deleted; approved notes stay. For a note with periodontal data,
	// every note in the same group that is deletable by the same rule is deleted too. One database
	// update follows.
	private void deleteSelectedNotes() {
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		if(notes == null || notes.isEmpty()) return;

		String[] options = { 
				RxText.L_DELETE,
				RxText.L_CANCEL,};
		int result = JOptionPane.showOptionDialog(
				m_Panel, 
				ResDR.MSG_ARE_YOU_SURE_TO_DELETE_1+ 
				" " + notes.size()+
				" "+
				ResDR.MSG_ARE_YOU_SURE_TO_DELETE_2,
				ResDR.L_DELETE_NOTES,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, options, options[1]
		);
		// Option 1 is Cancel; -1 means the dialog was closed.
		if(result == 1 ||result == JOptionPane.CLOSED_OPTION) return;

		LinkedList<CaseHistoryTreeNode> nodes = null;
		for (ADentalNote note : notes) {
			if(CaseHistoryTreeModel.hasPerio(note)){					
				LinkedList<ADentalNote> allNotes = m_DR.getDentalNotesMgr().getDentalNotes();
				int group = note.getGroup();

				for (ADentalNote allNote : allNotes) {
					if(allNote.getGroup() == group){
						if(allNote.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL || allNote.getApprovalState()==ApprovalStatus.NONE_REQUIRED){
							allNote.setDeleted();							
						}
					}
				}

			}								
			if(note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL || note.getApprovalState()==ApprovalStatus.NONE_REQUIRED){
				note.setDeleted();
			}
		}
		m_DR.getDentalNotesMgr().updateDatabase();
		m_Tree.repaint();
		m_Tree.getSelectionModel().clearSelection();
	}


	// Links the new free-text note to the first selected note, or to none (ID 0) without a
	// selection. It then tells the model that the selected node changed, so its row is redrawn.
	private void onAddFreeText() {
		TreePath pth = null;
		Object node= null;

		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		int noteID = 0;
		if(notes == null || notes.isEmpty()) {
		} else {
			noteID = notes.getFirst().getNoteID();
			pth = m_Tree.getSelectionModel().getSelectionPath();
			if(pth != null) {
				node = pth.getLastPathComponent();
			}	
		}
		addConsult(noteID,m_CaseHistoryScrollPane, true);

		if(pth != null && node != null) {
			System.out.println("addFreeText:valueChanged:pth:"+pth+":node:"+node);
			m_Tree.getModel().valueForPathChanged(pth, node);
		}
	}
	// Same as onAddFreeText, but for a consultation.
	private void onAddConsult() {
		TreePath pth = null;
		Object node= null;
		LinkedList<ADentalNote> notes = getSelectedNotes(false);
		int noteID = 0;
		if(notes == null || notes.isEmpty()) {
		} else {
			noteID = notes.getFirst().getNoteID();
			pth = m_Tree.getSelectionModel().getSelectionPath();
			if(pth != null) {
				node = pth.getLastPathComponent();
			}	
		}
		addConsult(noteID,m_CaseHistoryScrollPane,false);

		if(pth != null && node != null) {
			System.out.println("addConsultation:valueChanged:pth:"+pth+":node:"+node);
			m_Tree.getModel().valueForPathChanged(pth, node);
		}	
	}
	// Keeps the go back button and menu item in step. With neither selected, an active history
	// limit is removed and the full history replayed. Otherwise the history is limited to the
	// recorded time of the selected node, or of its last leaf, and a status text shows that time.
	// Nothing happens without a tree selection.
	private void onGoBack(ActionEvent e) {
		// A button click copies the button's state to the menu item.
		if(e.getSource().equals(m_GoBackButton)){
			m_GoBackMenu.setSelected(m_GoBackButton.isSelected());
		}
		// A menu click flips the button's state.
		if(e.getSource().equals(m_GoBackMenu)){
			m_GoBackButton.setSelected(!m_GoBackButton.isSelected());
		}
		if(!m_GoBackButton.isSelected() && !m_GoBackMenu.isSelected()) {
			if(m_HistoryText != null && m_HistoryText.trim().length() > 0) {
				GlobalStatusText.removeStatus(m_HistoryText);
				m_HistoryText = "";
				m_DR.getDentalNotesMgr().setHistoryLimit(-1);
				refreshViewAll();								
				updateUIComponents();
			}
		} else {
			TreePath pth = m_Tree.getSelectionPath();			
			if(pth != null) {				
				if(m_HistoryText != null && m_HistoryText.trim().length() > 0) {
					GlobalStatusText.removeStatus(m_HistoryText);
				}
				CaseHistoryTreeNode node = (CaseHistoryTreeNode) pth.getLastPathComponent();
				if(!node.isLeaf()){
					node = getLastChild(node);
				}
				m_HistoryText = ResDR.L_VIEWING_HISTORY+" " + RxTimeTools.formatDate(node.m_Note.getRecordedDate()) +
				" " + RxTimeTools.formatTime(node.m_Note.getRecordedTime());
				GlobalStatusText.setStatus(m_HistoryText,-1,true);
				m_DR.getDentalNotesMgr().setHistoryLimit(node.m_Note.getRecordedDateTime());
				refreshViewAll();
			}
		}
	}  

	// Swaps the scroll pane's view between the tree, the dental-record table and the radiology
	// table, sets the heights to match and replays the notes.
	private void updateToTableOrTreeView() {
		// we remember the initial pref/max heights and adjust them as necessary
		if(m_scrollPanePrefHeightInDR < 0) {
			m_scrollPanePrefHeightInDR = m_CaseHistoryScrollPane.getPreferredSize().height;
			m_scrollPaneMaxHeightInDR = m_CaseHistoryScrollPane.getMaximumSize().height;
		}

		final boolean isInTableMode = m_ShowToothByToothHistoryButton.isSelected();
		if(isInTableMode) {
			if(m_isInDR){
				m_CaseHistoryScrollPane.setViewportView(m_Table);
			}
			else{				
				m_CaseHistoryScrollPane.setViewportView(m_RadiologyTable);
			}
		} else {
			m_CaseHistoryScrollPane.setViewportView(m_Tree);
		}
		int prefHeight = m_scrollPanePrefHeightInDR;
		int maxHeight = m_scrollPaneMaxHeightInDR;
		// The radiology table gets a fixed 300 pixel height; the other views use the heights
		// captured on the first call.
		if(isInTableMode && !m_isInDR) {
			prefHeight = 300;
			maxHeight = 300;
		}
		Dimension pref = new Dimension(m_CaseHistoryScrollPane.getPreferredSize().width, prefHeight);
		Dimension max = new Dimension(m_CaseHistoryScrollPane.getMaximumSize().width, maxHeight);
		m_CaseHistoryScrollPane.setPreferredSize(pref);
		m_CaseHistoryScrollPane.setMaximumSize(max);
		refreshView();
	}

	// Prints directly when the current user has permission 63, or in stand-alone mode without a
	// user. Otherwise the approval dialog asks for a user with that permission. A user without it
	// gets an error, and a cancelled dialog does nothing. Any exception is printed and swallowed.
	private void onPrint() {
		try {
			CUser cUser = m_DR.getCUser();
			if(cUser == null ? !m_DR.inStandAloneMode() : !cUser.hasPermission(63)) {
				CUser user = m_DR.getApproveDialog().getApproval(m_CaseHistoryScrollPane);

				if(user != null && user.hasPermission(63)) {
					print();
				} else if(user != null) {
					JOptionPane.showMessageDialog(m_DR.getMainFrame(), 
							"User '" + user.getName() + "' does not have the rights necessary\n" +
									"to print clinical info.",
									"No Print Clinical Info rights error", 
									JOptionPane.ERROR_MESSAGE);
				}
			} else {
				print();
			}
		} catch (Exception ex) {
			System.out.println("CaseHistoryPanel:Error Printing Case History:"+ex);
			ex.printStackTrace(System.out);
		}		
	}	

	// Table model over a flat note list. Collapsed, it shows 5 view columns mapped to the logical
	// columns date, approval icon, site, notes and link. Expanded, it shows all 8, with view and
	// logical columns equal. Example: collapsed view column 4 resolves to COL_LINK.
	private class CaseHistoryTableModel extends DefaultTableModel {
		private boolean			m_isExpanded = false;
		/**
		 * Maps view columns to logical columns; used only while collapsed.
		 */
		private Hashtable<Integer, Integer>		m_ColumnMap = new Hashtable<Integer, Integer>();
		private static final int COL_DATE = 0;
		private static final int COL_APPROVED_ICON = 1;
		private static final int COL_SITE = 2;
		private static final int COL_NOTES = 3;
		private static final int COL_CREATED_BY = 4;
		private static final int COL_APPROVED = 5;
		
		private static final int COL_APPROVED_BY = 6;
		private static final int COL_LINK = 7;
		
		private ArrayList<ADentalNote>  m_TableData = new ArrayList<ADentalNote>();

		CaseHistoryTableModel() {
			createColumnMap();

		}

		public void setIsExpanded(boolean isExpanded) {
			m_isExpanded = isExpanded;
		}

		private void createColumnMap() {			
			m_ColumnMap.put(0, COL_DATE);
			m_ColumnMap.put(1, COL_APPROVED_ICON);
			m_ColumnMap.put(2, COL_SITE);
			m_ColumnMap.put(3, COL_NOTES);
			m_ColumnMap.put(4, COL_LINK);			
		}
		@Override
		public int getRowCount() {
			if(m_TableData == null) {
				return 0;
			} else {

				return m_TableData.size();
			}			
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Collapsed columns are translated through the map before the type is chosen; only the
			// approval icon column is an Icon.
			if(!m_isExpanded) {
				column = m_ColumnMap.get(column);
			}
			switch(column) {
			case COL_APPROVED_ICON: return Icon.class;
			default : return String.class;
			}
		}

		/**
		 * Out-of-range rows give null instead of an exception.
		 */
		public ADentalNote getNoteAt(int row) {
			if(row < m_TableData.size() && row >= 0) {				
				return m_TableData.get(row);
			}else{
				return null;
			}
		}
		/**
		 * Null empties the current list in place. A non-null list is adopted as is rather than
		 * copied, so later changes to it show in the table.
		 */
		public void setData(ArrayList<ADentalNote> table_data) {
			if(table_data != null){
				m_TableData = table_data;
			}
			else{
				m_TableData.clear();
			}
			fireTableDataChanged();
		}

		@Override
		public Object getValueAt(int row, int column) {
			if(row >= m_TableData.size()) {
				return null;
			}

			ADentalNote note = getNoteAt(row);
			// The previous row's note lets repeated dates and menu prefixes be blanked.
			ADentalNote noteBefore = (row == 0) ? null : getNoteAt(row-1);			

			if(!m_isExpanded) {
				column = m_ColumnMap.get(column);
			}
			switch(column) {
			case COL_DATE: {				
				String time = "<html>";
				String timeString = RxTimeTools.formatDate(note.getRecordedDate());
				// Example: for two notes on the same day, the second date is drawn in white, so
				// only its time stands out.
				if(noteBefore != null && note.getRecordedDate() == noteBefore.getRecordedDate()) {
					timeString = time + "<font color=white>"+ timeString + "</font>";
				} else {
					timeString = time + timeString;
				}
				return timeString + " " + RxTimeTools.formatTime(note.getRecordedTime());		
			}

			case COL_APPROVED_ICON: {
				if(note.getApprovedDates() != null && !note.getApprovedDates().isEmpty()) {
					return m_ApprovedIcon;
				} 

				return  m_RequiresApprovalIcon;
			}

			case COL_SITE: {
				return note.getSelection().asString(false);
			}
			case COL_NOTES: {
				MenuPath path = note.getMenuPath();
				MenuPath pathBefore = noteBefore == null ? null : noteBefore.getMenuPath(); 

				if(path != null) {
					String append = "<html>";
					// Alerts and consultations are bold, no-longer-applying notes are struck
					// through, and the first menu ID picks the colour.
					if(note.isAlert() || note.getNoteType() == NoteTypeType.CONSULTATION){
						append += "<b>";
					}
					if(note.getNoLongerApplies()){
						append += "<font style=\"text-decoration:line-through\">";
					}

					if(path.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION){						
						append += "<font color=green>";
					}
					if(path.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC){						
						append += "<font color=#800080>";
					}
					if(path.getMenuIDat(0) == MenuRoot.MAIN_DIAGNOSIS){						
						append += "<font color=#FF8C00>";
					}
					if(path.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES){					
						append += "<font color=blue>";
					}

					// Every menu level except the last is shown. A level equal to the previous
					// row's at the same depth becomes four non-breaking spaces, so the note
					// appears indented under it.
					for (int i = 0; i < path.size() -1 ; i++) {
						String indentAwareText =  path.getMenuText(m_DR.getClinicalContent(),i);
						indentAwareText = StrTools.stripTags(indentAwareText);
						if(pathBefore != null && i < pathBefore.size()) {
							String  beforeText = pathBefore.getMenuText(m_DR.getClinicalContent(), i);
							if(StrTools.stripTags(beforeText).equals(indentAwareText)) {
								append += "&nbsp &nbsp &nbsp &nbsp ";
							} else {
								append +=StrTools.stripTags(indentAwareText);
								append += " ";
							}
						}else{
							append +=StrTools.stripTags(indentAwareText);
							append += " ";
						}
					}
					String text = note.asString(m_DR.getClinicalContent(),true);
					append +=StrTools.stripTags(text);
					String[] split = CaseHistoryTreeCellRenderer.splitString(text);
					String[] split1 = {split[0],(split.length > 1 ? split[1] : ""),(split.length > 2 ? split[2] : "")};
					return append;
				}				
				// Without a menu path, the cell falls through to "-".
				break;
			}
			case COL_CREATED_BY: {
				return note.getRecordedName();
			}
			case COL_APPROVED: {
				if(note.getApprovedDates() != null && !note.getApprovedDates().isEmpty()) {
					return RxTimeTools.formatDate(note.getApprovedDates().get(0).intValue()) +
							" " + RxTimeTools.formatTime(note.getApprovedTimes().get(0).intValue());

				} 
				return " ";
			}
			case COL_APPROVED_BY: {
				ArrayList<String> approvedNames = note.getApprovedName();
				if(approvedNames == null || approvedNames.isEmpty()) {
					return " ";
				} else{
					String approvedBy = "";
					for (String	name : approvedNames) {
						approvedBy += name + ", ";
					}
					// Example: the names "A" and "B" give "A, B".
					return approvedBy.substring(0, approvedBy.length() - 2);
				}
			}
			// Menu texts containing "[i]" allow the study or image reference, and "[dn]" the
			// no-longer-applies reference. Linked images, consults and free texts are appended
			// whenever present.
			case COL_LINK: {
				MenuPath path = note.getMenuPath();
				boolean hasImage = false;
				boolean hasNoLongerApplies = false;
				if(path != null) {				
					for (int i = 0; i < path.size(); i++) {
						String indentAwareText =  path.getMenuText(m_DR.getClinicalContent(),i);						
						if(indentAwareText.indexOf("[i]") >=0){
							hasImage = true;
						}
						if(indentAwareText.indexOf("[dn]") >=0){
							hasNoLongerApplies = true;
						}
					}
				}
				String append = "<html>";
				if(hasImage){
					if(note.getStudyRefString() != null){
						append = append +" " +StrTools.getLinkString(note.getStudyRefString());
					} 
					else if(note.getImageRefString() != null){
						append = append +" " +StrTools.getLinkString(note.getImageRefString());
					}
				}
				if(hasNoLongerApplies && note.getNoLongerAppliesRefString() != null){
					append = append +" " +StrTools.getLinkString(note.getNoLongerAppliesRefString());
				}
				if(note.getImageLinksString() != null){
					append = append +" " + note.getImageLinksString();
				}
				if(note.getConsultString() != null){
					append = append +" <b>" + note.getConsultString()+"</b>";
				}
				if(note.getFreeTextString() != null){
					append = append +" <b>"+note.getFreeTextString()+"</b>";
				}
				return append;
			}		
			}
			return "-";
		}

		@Override
		public String getColumnName(int column) {
			if(!m_isExpanded){
				column = m_ColumnMap.get(column);
			}
			switch(column) {
			case COL_DATE: return ResResource.L_DATE;
			case COL_APPROVED_ICON: return "A";
			case COL_SITE: return "Site";
			case COL_NOTES: return ResDR.L_ADDITIONAL_NOTES;
			case COL_CREATED_BY: return "Created By";
			case COL_APPROVED: return "Approved";
			case COL_APPROVED_BY: return "By";
			case COL_LINK: return "Link";			
			default : return "-";
			}
		}

		@Override
		public int getColumnCount() {
			// 8 columns when expanded, otherwise the 5 mapped columns.
			if(m_isExpanded){
				return 8;
			}
			return m_ColumnMap.size();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
}
