/*
 * Builds the Swing panel for a patient's medical history. It holds chief concerns, a tree of
 * history items with a detail area for the selected item (condition, alert, review period,
 * medication and notes), vital signs, pregnancy, doctor contact, read-only summaries, and an
 * update-history tree used for approval and for viewing past states. User edits go straight to the
 * MedHistManager through action, focus and selection listeners. The manager reports changes back
 * through the MedHistUpdateListener callbacks near the end, which reload the widgets from the
 * manager. m_guiState and the manager's viewing-history flag decide which controls are enabled.
 * The item tree must be filled by setUpMedicalHistoryContent before any item can be selected.
 */
package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.RxTextField;

import sytavio.menueditor.DragableTree;
import sytavio.menueditor.MedHistCategoryDesc;
import sytavio.menueditor.MedHistItemDesc;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.ui.ChiefConcernTab;

import vallanix.tools.LoginDialog;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.types.CMedicalHistory;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The constructor builds the layout top-down. A horizontal top row holds a left column, with chief
 * concerns above the item tree and item detail panel, and a right column with vitals, pregnancy,
 * contact, summaries and update history.
 */
public class MedicalHistoryPanel extends RxPanel implements sytavio.medicalhistory.MedHistUpdateListener {

	/**
	 * Drives enablement in setGuiState, updateHistoryButtonStates and the table selection
	 * listeners; it starts as INITIALIZE until a manager callback changes it.
	 */
	private guiState		m_guiState = guiState.INITIALIZE;

	private JScrollPane 	m_ChangeHistoryPanel;
	private JTree 			m_UpdateHistoryTree;
	private DefaultTreeModel 
							m_UpdateHistoryTreeModel;

	private JTable			m_GMedHistoryTable;
	private JScrollPane		m_GMedHistoryPanel;
	private TableModelMedication
							m_GMedTableModel;
	
	private FocussedTable			m_MedHistoryTable;
	private JScrollPane		m_MedHistoryPanel;
	private TableModelMedication
							m_MedicationTableModel;

	private TableModelOverstrike
							m_NotesTableModel;
	
	private FocussedTable			m_NoteHistoryTable;
	private JScrollPane		m_NoteHistoryPanel;

	private TableModelOverstrike
							m_ChiefCTableModel;
	
	private FocussedTable			m_ChiefConcernTable;
	
	/**
	 * Passed as column names to TableModelOverstrike; both the notes table and the chief concern
	 * table set a null table header.
	 */
	private static final String [] NOTE_COLUMNS = 
	{	ResDR.L_ADDITIONAL_NOTES };
	
	private static final String [] CC_COLUMNS = 
	{	ResDR.L_CHIEF_CONCERN };

	
	/**
	 * Columns for the per-item medication table. MED_HISTORY_COLUMNS adds a leading history-item
	 * column for the all-items medication list on the right side.
	 */
	private static final String [] MED_COLUMNS = 
	{
		ResDR.L_MEDICATION_TYPE 
		,ResDR.L_ACTUAL_MEDICATION
		,ResDR.L_MEDICATION_DOSE 
	};
	
	private static final String [] MED_HISTORY_COLUMNS = 
	{	ResDR.L_HISTORY_ITEM
		,ResDR.L_MEDICATION_TYPE 
		,ResDR.L_ACTUAL_MEDICATION
		,ResDR.L_MEDICATION_DOSE 
	};

	/**
	 * Unit choices for the review override. They are matched by string equality in
	 * udpateReviewPeriodValue, saveReviewOverride and onReviewComboChanged, so the combo must hold
	 * exactly these values.
	 */
	private static final String [] REVIEW_COMBO_OPTIONS = 
	{	ResDR.L_REVIEW_OPT_ALWAYS
		,ResDR.L_REVIEW_OPT_DAYS
		,ResDR.L_REVIEW_OPT_WEEKS
		,ResDR.L_REVIEW_OPT_MONTHS
	};

	
	private MedHistManager				m_HistoryMgr;
	private JPanel                  	m_MedHistItemPanel;
	private JCheckBox					m_PregnentCheckBox;
	private RxTextField					m_DeliveryDateField;
	
	private JTextArea					m_DoctorContactPane;
	private JTextArea					m_ListOfNotesPane;
	private RxTextField					m_HeartRate;
	private RxTextField					m_RespirationRate;
	private RxTextField					m_Systolic;
	private RxTextField					m_Diastolic;
	private RxTextField					m_Temperature;
	private RxTextField					m_Dummy;

	private DragableTree				m_MedHistTree;
	private JTextArea                   m_ProbingLanguagePane;
	private TitledBorder				m_TitleBorder;
	private JPanel						m_TitlePanel;

	private JPanel						m_MedButtonPanel;
	private JPanel						m_NoteButtonPanel;

	private JPanel						m_ProbingLanguagePanel;
	private JLabel						m_ProbingLanguagePanelL;
	private JScrollPane					m_ProbingLanguagePanelSP;

	private JLabel 						m_ReviewLabel;
	private JLabel 						m_MedHistoryPanelL;
	private JLabel 						m_NoteHistoryPanelL;

	private JRadioButton 				m_YesHasCondition;
	private JRadioButton 				m_NoHasCondition;

	private JCheckBox 					m_IsAlertCheckBox;
	private RxTextField 				m_ReviewOverrideTextF;
	private JComboBox					m_ReviewOverrideCombo;
	private JCheckBox					m_ReviewOverrideCheck;



	/**
	 * The item shown in the detail panel, or null when nothing is selected. While it is null, the
	 * medication and note Add actions, the condition saves and the review-period saves do nothing.
	 */
	private MedicalHistoryItem					m_CurrentMedicalHistoryItem;
	/**
	 * Non-null only while exactly one update-history node is selected; revertToHistory and the
	 * Next, Previous and Revert button states depend on it.
	 */
	private UpdateHistoryTreeNode				m_selectedHistoryNode = null;
	private static final String					m_ReviewRequiredText = ResDR.L_REVIEW_REQUIRED;

	private AbstractAction	m_RevertToAction;
	private AbstractAction	m_ToCurrentAction;
	private AbstractAction	m_NextHistory;
	private AbstractAction	m_PrevHistory;
	private AbstractAction 	m_ApproveHistory;

	private EnableListener m_EnableListener;

	private AbstractAction	m_AddNewMed;
	private AbstractAction	m_ClearMed;
	private AbstractAction	m_OverStrikeMed;

	private AbstractAction	m_AddNewNote;
	private AbstractAction	m_ClearNote;
	private AbstractAction	m_OverStrikeNote;

	private AbstractAction	m_AddNewChiefCNote;
	private AbstractAction	m_ClearChiefCNote;
	private AbstractAction	m_OverStrikeChiefCNote;
	private JLabel m_ViewingHistoryLabel;

	/**
	 * Widths in pixels. WTREE + WCENTER = 326 + 384 = 710 = WLEFT, so the item tree and the item
	 * detail area together fill the left column.
	 */
	static final int WLEFT = 710;
	static final int WRIGHT = 480;

	static final int WTREE = 326;
	static final int WCENTER = 384;


	/**
	 * Constructor
	 * @param m_HistoryMgr2
	 * @param enableListener
	 */
	public MedicalHistoryPanel(MedicalHistoryMgr m_HistoryMgr2, EnableListener enableListener) {
		super(BoxLayout.Y_AXIS, null);
	}

	/**
	 * Constructor
	 * @param historyMgr
	 * @param enableListener
	 */
	public MedicalHistoryPanel(MedHistManager historyMgr, EnableListener enableListener) {
		// historyMgr must be non-null here, because createRightSidePanel reads the manager's view
		// date, view time and history tree while building the right column.
		super(BoxLayout.Y_AXIS, null);

		m_HistoryMgr = historyMgr;
		m_EnableListener = enableListener;

		// Runs whenever the panel's ancestors or showing state change, for example when it is
		// added to or removed from a container. If the manager is showing a past state at that
		// moment, the view returns to the current date.
		addHierarchyListener(new HierarchyListener() {

			public void hierarchyChanged(HierarchyEvent e) {
				if(m_HistoryMgr == null) {
					return;
				}
				if(m_HistoryMgr.isViewingHistory()) {
					revertToToday();					
				}
			}
		});

		JPanel topPanel = createHorizontalBox();
		add(topPanel);

		JPanel leftNpane = createVerticalBox();
		
		JPanel panel = createChiefConcernPanel();
		leftNpane.add(panel);

		leftNpane.add(createMedHistItemPanel()); 
		
		topPanel.add(leftNpane);

		JPanel rightSidePanel = createRightSidePanel();
		topPanel.add(Box.createHorizontalStrut(8));
		topPanel.add(rightSidePanel);
		topPanel.add(Box.createHorizontalStrut(2));
		topPanel.add(Box.createHorizontalGlue());

		
		// A preferred height of 1000 and a maximum of 9999 let BoxLayout stretch the columns
		// vertically while the left column stays WLEFT wide.
		leftNpane.setPreferredSize(new Dimension(WLEFT, 1000));
		leftNpane.setMaximumSize(new Dimension(WLEFT, 9999));
		
		rightSidePanel.setPreferredSize(new Dimension(WRIGHT, 1000)); 

		add(Box.createVerticalGlue());
		add(Box.createVerticalStrut(8));
	}

	/**
	 * Creates the panel that displays the chief concern list.
	 * @return
	 */
	private JPanel createChiefConcernPanel() {
		// Builds the chief concern label, table and buttons as one vertical box for the top of the
		// left column.
		JPanel panel = createVerticalBox();
		int rowsToView = 7;
		
		LinkedList chiefCData = new LinkedList();
		m_ChiefCTableModel = new TableModelOverstrike(CC_COLUMNS, chiefCData, m_HistoryMgr, rowsToView);
		
		JLabel chiefConcernLabel = new JLabel(ResDR.L_CHIEF_CONCERN);
		chiefConcernLabel.setAlignmentY(Box.TOP_ALIGNMENT);
		chiefConcernLabel.setAlignmentX(Box.LEFT_ALIGNMENT);
		panel.add(chiefConcernLabel);
		// The table allows single-row selection with no drag and no header, and typing moves focus
		// into the cell editor because of setSurrendersFocusOnKeystroke.
		m_ChiefConcernTable = new FocussedTable(m_ChiefCTableModel, false);

		m_ChiefConcernTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ChiefConcernTable.setSurrendersFocusOnKeystroke(true);
		m_ChiefConcernTable.setDragEnabled(false);
		m_ChiefConcernTable.setTableHeader(null);

		JScrollPane sp = new JScrollPane(m_ChiefConcernTable);
		sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		sp.setPreferredSize(new Dimension(WLEFT, 92));
		sp.setColumnHeader(null);
		panel.add(sp);
		
		// Chief concern rows are always added with condition code 0, the same code
		// initializeDataToGui uses for this table's empty entry row.
		m_AddNewChiefCNote = new AbstractAction(ResDR.L_ADD_NEW) {
			public void actionPerformed(ActionEvent evt) {
				addNewPressed(m_ChiefConcernTable, m_ChiefCTableModel, 0);
			}
		};
		
		m_ClearChiefCNote = new AbstractAction(ResDR.L_CLEAR) {
			public void actionPerformed(ActionEvent evt) {
				clearPressed(m_ChiefConcernTable, m_ChiefCTableModel);
			}
		};
		m_OverStrikeChiefCNote  = new AbstractAction(ResDR.L_OVERSTRIKE) {
			public void actionPerformed(ActionEvent evt) {
				overstrikePressed(m_ChiefConcernTable, m_ChiefCTableModel);
			}
		};
		
		// Keeps the three chief concern buttons in step with the selection. All three are off
		// while viewing history, and with no selection only Add is on. With a row selected, an
		// approved row can only be overstruck and an unapproved one only cleared. Example: if
		// isApprovedRow(2) is true, selecting row 2 enables Overstrike and Add and disables Clear.
		ListSelectionListener ccListListener = new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag selection are ignored, so only the final
				// selection updates the buttons.
				if (e.getValueIsAdjusting()) {return;}

				if(m_guiState == guiState.VIEW_HISTORY) {
					m_AddNewChiefCNote.setEnabled(false);
					m_ClearChiefCNote.setEnabled(false);
					m_OverStrikeChiefCNote.setEnabled(false);
					return;
				}

				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (lsm.isSelectionEmpty()) {
					m_AddNewChiefCNote.setEnabled(true);
					m_ClearChiefCNote.setEnabled(false);
					m_OverStrikeChiefCNote.setEnabled(false);
				}
				else {
					final int selectedRow = lsm.getMinSelectionIndex();
					boolean approved = m_ChiefCTableModel.isApprovedRow(selectedRow);
					m_OverStrikeChiefCNote.setEnabled(approved);
					m_ClearChiefCNote.setEnabled(!approved);
					m_AddNewChiefCNote.setEnabled(true);
				}
			}
		};
		m_ChiefConcernTable.getSelectionModel().addListSelectionListener(ccListListener);
		
		JPanel buttonPanel = PanelFactory.createButtonPanel(new JButton[] { 
				new JButton(m_AddNewChiefCNote)
				, new JButton(m_ClearChiefCNote)
				, new JButton(m_OverStrikeChiefCNote) 
		});
		buttonPanel.setOpaque(false);
		panel.add(buttonPanel);
		
		panel.add(Box.createVerticalStrut(8));
		return panel;
	}


	/**
	 * Creates the panel that displays the item and notes for the selected item in the tree.
	 * @return
	 */
	private JPanel createMedHistItemPanel() {
		// Builds the item tree with its imitation table header, plus the item detail column with
		// title, yes/no, alert, review override, probing language, medication and notes.
		JPanel panel = createHorizontalBox();

		// The tree starts with an empty placeholder root, which setUpMedicalHistoryContent
		// replaces with the real root.
		m_MedHistTree = new DragableTree(new MedicalHistoryNode(""), null, true);
		JComponent sp = new JScrollPane(m_MedHistTree);
		sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		panel.setPreferredSize(new Dimension(WLEFT, 1000));

		// Minimum, preferred, maximum and current size all use WTREE, so BoxLayout keeps the tree
		// column at 326 pixels wide.
		sp.setMinimumSize(new Dimension(WTREE,100));
		sp.setPreferredSize(new Dimension(WTREE,1000));
		sp.setMaximumSize(new Dimension(WTREE,9999));
		sp.setSize(new Dimension(WTREE,1000));
		sp.setBorder(null);

		JPanel treePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The tree panel's border has no right edge. The header's right divider and the tree's own
		// right matte border draw that line instead.
		final Border treeBorder = BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY);
		treePanel.setBorder(treeBorder);

		JPanel headerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Border divBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY);
		headerPanel.setBorder(divBorder);

		// The header pieces are 15 + 188 + 122 = 325 pixels wide, plus the header's 1-pixel right
		// divider, giving 326 = WTREE so the header lines up with the tree below it.
		JLabel sizeLabel = new JLabel(" ");
		sizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sizeLabel.setMinimumSize(new Dimension(15, 14));
		sizeLabel.setPreferredSize(new Dimension(15, 14));
		sizeLabel.setMaximumSize(new Dimension(15, 14));
		headerPanel.add(sizeLabel);
		
		// Label drawn with a gradient so it looks like a table header above the tree
		class FakeTableHeader extends JLabel {
			Image src = ImageFactory.loadImage(Icons.class, "grad1.png");
			FakeTableHeader(String s) {
				super(s);
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				setOpaque(false);
			}
			
			/**
			 * The gradient is stretched from (1,1) to the label size minus one pixel, inside the
			 * header border. The label is non-opaque, so super.paint draws only the border and
			 * text over the image. If the image fails to load, only the label is painted.
			 */
			@Override
			public void paint(Graphics g) {
				if(src != null) {
					g.drawImage(src, 1, 1, this.getWidth() -1, this.getHeight()-1, getBackground(), null);
				}
				super.paint(g);
			}
		}
		
		JLabel itemLabel = new FakeTableHeader(
				  "       " + ResDR.L_ITEM_TITLE 
				);
		itemLabel.setHorizontalAlignment(SwingConstants.LEFT);
		itemLabel.setMinimumSize(new Dimension(188, 23));
		itemLabel.setPreferredSize(new Dimension(188, 23));
		itemLabel.setMaximumSize(new Dimension(188, 23));
		m_MedHistTree.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
		headerPanel.add(itemLabel);
		
		JLabel reviewLabel = new FakeTableHeader(
				ResDR.L_REVIEW_TITLE + "   " );
		reviewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		reviewLabel.setMinimumSize(new Dimension(122, 23));
		reviewLabel.setPreferredSize(new Dimension(122, 23));
		reviewLabel.setMaximumSize(new Dimension(122, 23));
		headerPanel.add(reviewLabel);
		
		treePanel.add(headerPanel);
		treePanel.add(sp);
		panel.add(treePanel);
		
		// Order matters here. Table edits are committed, and a changed review value is flushed
		// while m_CurrentMedicalHistoryItem still refers to the item being left.
		// selectMedicalHistoryItem then switches to the new item. Reversing these steps would
		// store the old value on the newly selected item.
		m_MedHistTree.addSelectionListener(new DragableTree.SelectionListener() {
			public void selectionChanged(DragableTree tree) {
				stopAllEditing();
				if (m_ReviewOverrideCheck.isSelected()) {
					if (m_ReviewOverrideTextF.isDirty()) {
						//save the previous item's review override
						saveReviewOverride();
						m_ReviewOverrideTextF.setClean();
					}
				}
				selectMedicalHistoryItem();
				tree.repaint();
			}
		});

		// The detail panel uses the selection colour. Its matte border has no left edge because
		// the tree panel's right side already draws that line.
		m_MedHistItemPanel = createVerticalBox();
		m_MedHistItemPanel.setBackground(getSelectionColor());
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 8,0,8);
		MatteBorder matteBorder = BorderFactory.createMatteBorder(1, 0, 1, 1, Color.GRAY);
		m_MedHistItemPanel.setBorder(BorderFactory.createCompoundBorder(matteBorder, emptyBorder));
		panel.add(m_MedHistItemPanel);      
		panel.add(Box.createHorizontalGlue());
		panel.setBackground(getSelectionColor());
		
		{
			m_TitlePanel = new JPanel();
			m_TitlePanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
			m_TitlePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			m_TitlePanel.setLayout(new GridLayout(1,1));
			// Shows L_NOTHING_SELECTED until updateMedHistItemPanel sets the selected item's full
			// title.
			m_TitleBorder = BorderFactory.createTitledBorder(ResDR.L_NOTHING_SELECTED);  
			m_TitlePanel.setBorder(m_TitleBorder);
			m_TitlePanel.setOpaque(false);
			m_TitlePanel.setMaximumSize(new Dimension(WCENTER, 100));
			
			JPanel odrPanel = new JPanel();
			odrPanel.setLayout(new BoxLayout(odrPanel, BoxLayout.X_AXIS));
			odrPanel.setOpaque(false);
			m_TitlePanel.add(odrPanel);
			
			JPanel radioPanel = new JPanel();
			radioPanel.setLayout(new GridLayout(2, 1));
			radioPanel.setOpaque(false);
			odrPanel.add(Box.createHorizontalStrut(4));
			odrPanel.add(radioPanel);
			
			// Both radio buttons share this listener. Exclusivity is enforced in yesNoClicked
			// rather than by a ButtonGroup, which lets updateMedHistItemPanel show both buttons
			// unselected.
			ActionListener radioListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					JRadioButton rb = (JRadioButton)evt.getSource();
					yesNoClicked(rb);
				}
			};
			JRadioButton rb = m_YesHasCondition = new JRadioButton(ResDR.L_YES);
			rb.setOpaque(false);
			radioPanel.add(rb);
			rb.addActionListener(radioListener);
			
			rb = m_NoHasCondition = new JRadioButton(ResDR.L_NO);
			rb.setOpaque(false);
			radioPanel.add(rb);
			rb.addActionListener(radioListener);
		
			
			JPanel alertPanel = new JPanel();
			alertPanel.setLayout(new GridLayout(2, 1));
			alertPanel.setOpaque(false);
			odrPanel.add(alertPanel);
		
			
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					alertClicked();
				}
			};
			JCheckBox cb = m_IsAlertCheckBox = new JCheckBox(ResDR.L_ALERT_CONDITION);
			cb.addActionListener(al);
			alertPanel.add(cb);

			// updateMedHistItemPanel fills this label with the review-required text, or blanks it
			// again.
			m_ReviewLabel = new JLabel(""); //leave blank
			alertPanel.add(m_ReviewLabel);
		
			
			JPanel reviewPanel = new JPanel();
			reviewPanel.setLayout(new GridLayout(2, 1));
			reviewPanel.setOpaque(false);
			odrPanel.add(reviewPanel);

			
			// Ticking or unticking the override box enables or disables the value field and unit
			// combo together. It then saves at once, when the item has a review period, so the
			// override flag is stored even if no value is typed.
			ActionListener roListener = new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					boolean checked = m_ReviewOverrideCheck.isSelected();
					setOverrideSelected(checked);

					saveReviewOverride();
				}
			};
			
			JCheckBox roCb = m_ReviewOverrideCheck = new JCheckBox(ResDR.L_OVERRIDE_REVIEW); 
			roCb.addActionListener(roListener);

			reviewPanel.add(roCb);
			JPanel reviewFieldPanel = new JPanel();
			reviewFieldPanel.setLayout(new BoxLayout(reviewFieldPanel, BoxLayout.X_AXIS));
			reviewFieldPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			reviewFieldPanel.setOpaque(false);
			reviewPanel.add(reviewFieldPanel);
			
			Dimension textSize = new Dimension(55, 24);
			// The field defaults to 365 and accepts at most 10 characters. Type 13 makes its
			// focus-loss handler call saveReviewOverride whenever the text is dirty.
			RxTextField rxtxt = m_ReviewOverrideTextF = new RxTextField(4);
			{
				rxtxt.setMaxLength(10);
				rxtxt.setText("365");
				rxtxt.setMinimumSize(textSize);
				rxtxt.setPreferredSize(textSize);
				rxtxt.setMaximumSize(textSize);
				addAutoSaveFocusListener(rxtxt, 13);
			}

			reviewFieldPanel.add(rxtxt);
			reviewFieldPanel.add(Box.createHorizontalStrut(6));

			Dimension comboSize = new Dimension(110,24);
			m_ReviewOverrideCombo = new JComboBox(REVIEW_COMBO_OPTIONS);
			m_ReviewOverrideCombo.setMinimumSize(comboSize);
			m_ReviewOverrideCombo.setPreferredSize(comboSize);
			m_ReviewOverrideCombo.setMaximumSize(comboSize);
			reviewFieldPanel.add(m_ReviewOverrideCombo);
			// The initial unit is set before the item listener is attached, and through
			// setReviewComboItem, so onReviewComboChanged does not run during construction.
			setReviewComboItem(ResDR.L_REVIEW_OPT_WEEKS);
			m_ReviewOverrideCombo.addItemListener(new java.awt.event.ItemListener() {
	
				// A selection change fires DESELECTED for the old entry and SELECTED for the new
				// one. Handling only SELECTED processes each change once.
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
						onReviewComboChanged();
					}
				}
			});
			// Both controls start disabled; setOverrideSelected or udpateReviewPeriodValue enable
			// them when an item is shown.
			m_ReviewOverrideTextF.setEnabled(false);
			m_ReviewOverrideCombo.setEnabled(false);
		}
		
		m_MedHistItemPanel.add(m_TitlePanel);

		
		// Probing language is read-only, because EDITABLE is false, and word-wrapped. Four rows at
		// 20 pixels give an 80-pixel scroll pane.
		m_ProbingLanguagePane =  createProbingPanel(false, m_MedHistItemPanel, ResDR.L_PROBING_LANGUAGE, 4, WCENTER);       
		m_ProbingLanguagePane.setLineWrap(true);
		m_ProbingLanguagePane.setWrapStyleWord(true);
		
		m_MedicationTableModel = new TableModelMedication(MED_COLUMNS, new LinkedList(), m_HistoryMgr, false);
		m_MedHistoryPanelL = new JLabel(ResDR.L_MEDICATION_REGIMEN);
		m_MedHistItemPanel.add(m_MedHistoryPanelL);
		m_MedHistoryTable = new FocussedTable(m_MedicationTableModel, false);

		m_MedHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_MedHistoryTable.setSurrendersFocusOnKeystroke(true);
		m_MedHistoryPanel = new JScrollPane(m_MedHistoryTable);

		m_MedHistoryPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		m_MedHistoryPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		m_MedHistoryPanel.setPreferredSize(new Dimension(WCENTER, 92));
		m_MedHistItemPanel.add(m_MedHistoryPanel);

		// A single click starts editing a cell instead of the default double click.
		DefaultCellEditor de = (DefaultCellEditor)m_MedHistoryTable.getDefaultEditor(String.class);
		de.setClickCountToStart(1);

		// New medication rows are tagged with the current item's condition code; with no item
		// selected the action does nothing.
		m_AddNewMed = new AbstractAction(ResDR.L_ADD_NEW) {
			public void actionPerformed(ActionEvent evt) {
				if(m_CurrentMedicalHistoryItem != null) {
					int code = m_CurrentMedicalHistoryItem.getConditionCode();
					addNewPressed(m_MedHistoryTable, m_MedicationTableModel, code);
				}
			}
		};
		
		m_ClearMed = new AbstractAction(ResDR.L_CLEAR) {
			public void actionPerformed(ActionEvent evt) {
				clearPressed(m_MedHistoryTable, m_MedicationTableModel);
			}
		};
		m_OverStrikeMed  = new AbstractAction(ResDR.L_OVERSTRIKE) {
			public void actionPerformed(ActionEvent evt) {
				overstrikePressed(m_MedHistoryTable, m_MedicationTableModel);
			}
		};
		m_MedButtonPanel = PanelFactory.createButtonPanel(new JButton[] { 
			new JButton(m_AddNewMed)
			, new JButton(m_ClearMed)
			, new JButton(m_OverStrikeMed) 
		});
		m_MedButtonPanel.setOpaque(false);
		m_MedHistItemPanel.add(m_MedButtonPanel);
		
		//Additional notes:
		int rowsToView = 7;
		
		
		// Notes reuse the overstrike model used for chief concerns. The table is headerless and
		// its rows are tagged with the current item's condition code by m_AddNewNote.
		LinkedList notesData = new LinkedList();
		m_NotesTableModel = new TableModelOverstrike(NOTE_COLUMNS, notesData, m_HistoryMgr, rowsToView);
		m_NoteHistoryPanelL = new JLabel(ResDR.L_ADDITIONAL_NOTES);
		m_MedHistItemPanel.add(m_NoteHistoryPanelL);
		m_NoteHistoryTable = new FocussedTable(m_NotesTableModel, false);

		m_NoteHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_NoteHistoryTable.setSurrendersFocusOnKeystroke(true);
		m_NoteHistoryTable.setDragEnabled(false);
		m_NoteHistoryTable.setTableHeader(null);
		m_NoteHistoryPanel = new JScrollPane(m_NoteHistoryTable);

		m_NoteHistoryPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		m_NoteHistoryPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		m_NoteHistoryPanel.setPreferredSize(new Dimension(WCENTER, 92));
		m_NoteHistoryPanel.setColumnHeader(null);
		m_MedHistItemPanel.add(m_NoteHistoryPanel);

		de = (DefaultCellEditor)m_NoteHistoryTable.getDefaultEditor(String.class);
		de.setClickCountToStart(1);

		m_AddNewNote = new AbstractAction(ResDR.L_ADD_NEW) {
			public void actionPerformed(ActionEvent evt) {
				if(m_CurrentMedicalHistoryItem != null) {
					int ccode = m_CurrentMedicalHistoryItem.getConditionCode();
					addNewPressed(m_NoteHistoryTable, m_NotesTableModel, ccode);
				}
			}
		};
		
		m_ClearNote = new AbstractAction(ResDR.L_CLEAR) {
			public void actionPerformed(ActionEvent evt) {
				clearPressed(m_NoteHistoryTable, m_NotesTableModel);
			}
		};
		m_OverStrikeNote  = new AbstractAction(ResDR.L_OVERSTRIKE) {
			public void actionPerformed(ActionEvent evt) {
				overstrikePressed(m_NoteHistoryTable, m_NotesTableModel);
			}
		};
		m_NoteButtonPanel = PanelFactory.createButtonPanel(new JButton[] { 
					  new JButton(m_AddNewNote)
					, new JButton(m_ClearNote)
					, new JButton(m_OverStrikeNote) 
		});
		m_NoteButtonPanel.setOpaque(false);
		m_MedHistItemPanel.add(m_NoteButtonPanel);

		// Applies the same button rules as the chief concern listener, to the medication buttons.
		// It first commits edits in the chief concern and notes tables, leaving this table's own
		// editor open.
		ListSelectionListener ll = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {return;}
				
				stopAllEditing(m_MedHistoryTable);
				
				if(m_guiState == guiState.VIEW_HISTORY) {
					m_AddNewMed.setEnabled(false);
					m_ClearMed.setEnabled(false);
					m_OverStrikeMed.setEnabled(false);
					return;
				}

				ListSelectionModel lsm = (ListSelectionModel)e.getSource();

				if (lsm.isSelectionEmpty()) {
					m_AddNewMed.setEnabled(true);
					m_ClearMed.setEnabled(false);
					m_OverStrikeMed.setEnabled(false);
				}
				else {
					final int selectedRow = lsm.getMinSelectionIndex();
					boolean approved = m_MedicationTableModel.isApprovedRow(selectedRow);
					m_OverStrikeMed.setEnabled(approved);
					m_ClearMed.setEnabled(!approved);
					m_AddNewMed.setEnabled(true);
				}
			}
		};
		m_MedHistoryTable.getSelectionModel().addListSelectionListener(ll);
		
		// Applies the same rules to the notes buttons. It commits edits in the medication and
		// chief concern tables but not in the notes table whose selection changed.
		ListSelectionListener notesListener  = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {return;}
				
				stopAllEditing(m_NoteHistoryTable);
				
				if(m_guiState == guiState.VIEW_HISTORY) {
					m_AddNewNote.setEnabled(false);
					m_ClearNote.setEnabled(false);
					m_OverStrikeNote.setEnabled(false);
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (lsm.isSelectionEmpty()) {
					m_AddNewNote.setEnabled(true);
					m_ClearNote.setEnabled(false);
					m_OverStrikeNote.setEnabled(false);
				}
				else {
					final int selectedRow = lsm.getMinSelectionIndex();
					boolean approved = m_NotesTableModel.isApprovedRow(selectedRow);
					m_OverStrikeNote.setEnabled(approved);
					m_ClearNote.setEnabled(!approved);
					m_AddNewNote.setEnabled(true);
				}
			}
		};
		m_NoteHistoryTable.getSelectionModel().addListSelectionListener(notesListener);

		m_MedHistItemPanel.add(Box.createVerticalGlue());

		// Minimum, preferred, maximum and current size all share the 383-pixel width, so BoxLayout
		// never resizes the detail column horizontally.
		m_MedHistItemPanel.setMinimumSize(new Dimension(383, 200));
		m_MedHistItemPanel.setPreferredSize(new Dimension(383, 1000));
		m_MedHistItemPanel.setMaximumSize(new Dimension(383, 9999));
		m_MedHistItemPanel.setSize(new Dimension(383, 1000));
		return panel;
	}

	/***
	 * 
	 * @return
	 */
	private JPanel createRightSidePanel() {
		// Builds the right column from top to bottom: vitals, pregnancy, doctor contact, all-items
		// medication list, notes summary, viewing-history label, update-history tree and the
		// history buttons.
		JPanel rightSidePanel = createVerticalBox();
		rightSidePanel.add(Box.createVerticalStrut(8));
		
		{
			JPanel vitalSignPanel = createHorizontalBox();
			vitalSignPanel.setBorder(BorderFactory.createTitledBorder(ResDR.L_VITAL_SIGNS));
			rightSidePanel.add(vitalSignPanel);

			//============================ ADD VITALS ==================================//
			Dimension labelSize = new Dimension(70, 24);
			// addVitalSign applies its first size to the label and its second to the field, so
			// labels here are 100 pixels wide and fields 70.
			Dimension fieldSize = new Dimension(100, 24);

			JPanel vbox1 = createVerticalBox();
			vitalSignPanel.add(vbox1);

			JPanel hbox = createHorizontalBox();
			vbox1.add(hbox);
			// Each number is both the attribute type saved on focus loss and the index read back
			// in updateVitalSigns. Heart rate is 1, respiration 2, temperature 3, systolic 4 and
			// diastolic 5.
			m_HeartRate = addVitalSign(1, hbox, ResDR.L_HEART_RATE, fieldSize, labelSize);

			hbox = createHorizontalBox();
			vbox1.add(hbox);
			m_Systolic = addVitalSign(4, hbox, ResDR.L_SYSTOLIC, fieldSize, labelSize);

			hbox = createHorizontalBox();
			vbox1.add(hbox);
			m_Diastolic = addVitalSign(5, hbox, ResDR.L_DIASTOLIC, fieldSize, labelSize);


			JPanel vbox2 = createVerticalBox();
			vitalSignPanel.add(vbox2);

			hbox = createHorizontalBox();
			vbox2.add(hbox);
			m_RespirationRate = addVitalSign(2, hbox, ResDR.L_RESPIRATION_RATE, fieldSize, labelSize);

			hbox = createHorizontalBox();
			vbox2.add(hbox);
			m_Temperature = addVitalSign(3, hbox, ResDR.L_TEMPERATURE, fieldSize, labelSize);

			hbox = createHorizontalBox();
			vbox2.add(hbox);
			// The -1 field fills the third row of the second column and is hidden straight away;
			// updateVitalSigns never loads it.
			m_Dummy = addVitalSign(-1, hbox, " ", fieldSize, labelSize);
			m_Dummy.setVisible(false);
		}
		//============================ END ADD VITALS ==================================//
		rightSidePanel.add(Box.createVerticalStrut(8));
		JPanel hbox = createHorizontalBox();
		rightSidePanel.add(hbox);

		m_PregnentCheckBox = new JCheckBox(ResDR.L_PREGNENT_EXPECTED_DELIVERY);

		hbox.add(m_PregnentCheckBox);
		// Toggling the box enables the date field and sends the new state to the manager only when
		// it differs from what the manager already holds.
		m_PregnentCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				isPregnentClicked();
			}
		});

		m_DeliveryDateField = new RxTextField(30);
		m_DeliveryDateField.setOpaque(true);

		// Type 12 makes this field's focus-loss handler send the pregnancy state and date together
		// when the date text is dirty.
		addAutoSaveFocusListener(m_DeliveryDateField, 12);
		
		hbox.add(m_DeliveryDateField);
		
		rightSidePanel.add(Box.createVerticalStrut(8));
		{
			// Doctor contact saves as attribute type 6 on every focus loss. Four rows give a
			// scroll pane 4*20+2 = 82 pixels high.
			m_DoctorContactPane = createPanel(6, rightSidePanel, ResDR.L_DOCTOR_CONTACT, 4, 480);
			addAutoSaveFocusListener(m_DoctorContactPane, 6);
		}

		rightSidePanel.add(Box.createVerticalStrut(8));
		
		JLabel medHistoryLabel = new JLabel(ResDR.L_LIST_OF_MEDICATION);
		rightSidePanel.add(medHistoryLabel);
		LinkedList TableData = new LinkedList();
		// Medication list across all items. Selecting a row here only commits pending edits in the
		// three editable tables.
		m_GMedTableModel = new TableModelMedication(MED_HISTORY_COLUMNS, TableData, m_HistoryMgr, true);
		m_GMedHistoryTable = new JTable(m_GMedTableModel);
		ListSelectionListener ll = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {return;}
				stopAllEditing();
			}};

		m_GMedHistoryTable.getSelectionModel().addListSelectionListener(ll);
		
		m_GMedHistoryPanel = new JScrollPane(m_GMedHistoryTable);
		m_GMedHistoryPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		m_GMedHistoryPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
	
		m_GMedHistoryPanel.setPreferredSize(new Dimension(WRIGHT, 195));
		rightSidePanel.add(m_GMedHistoryPanel);

		rightSidePanel.add(Box.createVerticalStrut(8));
		// Read-only notes summary filled by updateNotesHistory. Eight rows give a scroll pane
		// 8*20+2 = 162 pixels high.
		m_ListOfNotesPane = createPanel(-1, rightSidePanel, ResDR.L_LIST_OF_NOTES, 8, 480);
		m_ListOfNotesPane.setEditable(false);
		rightSidePanel.add(Box.createVerticalGlue());

		// The text is built once, here, from the manager's view date and time, and the label
		// starts hidden.
		m_ViewingHistoryLabel = new JLabel(ResDR.L_VIEWING_HISTORY + " " 
				+ RxTimeTools.formatDate(m_HistoryMgr.getCurViewDate()) 
				+ " " 
				+ RxTimeTools.formatTime(m_HistoryMgr.getCurViewTime()) + "</b></font></body></html>");
		
		rightSidePanel.add(m_ViewingHistoryLabel);
		m_ViewingHistoryLabel.setVisible(false);
		
		rightSidePanel.add(Box.createVerticalGlue());
		
		JLabel updateHistoryLabel = new JLabel(ResDR.L_UPDATE_HISTORY);
		rightSidePanel.add(updateHistoryLabel);
		// The tree root comes from the manager and is replaced after every manager event by
		// updateUpdateHistoryTree.
		DefaultMutableTreeNode uhtree = m_HistoryMgr.getHistoryForTree();

		m_UpdateHistoryTreeModel = new DefaultTreeModel(uhtree);
		m_UpdateHistoryTree = new JTree(m_UpdateHistoryTreeModel);
		ToolTipManager.sharedInstance().registerComponent(m_UpdateHistoryTree);
		// The custom selection model supplies getSelectedNodes and getSelectedUnapprovedHistories,
		// and later casts of getSelectionModel rely on it being installed here. The mode starts
		// discontiguous so several updates can be approved together; viewDateTimeChanged switches
		// it.
		TreeSelectionModel tsm = new UpdateHistoryTreeSelectionModel();
		m_UpdateHistoryTree.setSelectionModel(tsm);
		m_UpdateHistoryTree.setRootVisible(false);
		UpdateHistoryTreeCellRenderer renderer = new UpdateHistoryTreeCellRenderer(m_HistoryMgr);
		m_UpdateHistoryTree.setCellRenderer(renderer);
		
		m_UpdateHistoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		m_UpdateHistoryTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent evt) {
				updateHistoryTreeSelectionChanged(evt);
			}
		});

		m_ChangeHistoryPanel = new JScrollPane(m_UpdateHistoryTree);
		m_ChangeHistoryPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		m_ChangeHistoryPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		m_ChangeHistoryPanel.setPreferredSize(new Dimension(WRIGHT, 195));
		rightSidePanel.add(m_ChangeHistoryPanel);        


		// Each history action commits pending cell edits first, so a value being typed reaches the
		// model before the manager's view or approvals change.
		m_ToCurrentAction = new AbstractAction(ResDR.L_REVERT_TO_TODAY) {
			public void actionPerformed(ActionEvent evt) {
				stopAllEditing();
				revertToToday();
			}
		};
		m_RevertToAction = new AbstractAction(ResDR.L_REVERT_TO) {
			public void actionPerformed(ActionEvent evt) {
				stopAllEditing();
				revertToHistory();
			}
		};
		// Next and Previous move the selection one row, then load that update. revertToHistory
		// reads m_selectedHistoryNode, which updateHistoryTreeSelectionChanged sets when the
		// selection changes.
		m_NextHistory = new AbstractAction(ResDR.L_NEXT_HIST) {
			public void actionPerformed(ActionEvent evt) {
				stopAllEditing();
				moveInUpdateTree(true);
				revertToHistory();
			}
		};
		m_PrevHistory = new AbstractAction(ResDR.L_PREV_HIST) {
			public void actionPerformed(ActionEvent evt) {
				stopAllEditing();
				moveInUpdateTree(false);
				revertToHistory();
			}
		};
		m_ApproveHistory = new AbstractAction(ResDR.L_APPROVE) {
			public void actionPerformed(ActionEvent evt) {
				stopAllEditing();
				approveSelected();
			}
		};

		rightSidePanel.add( PanelFactory.createButtonPanel
		( new JButton[]
		  {
				  new JButton(m_ApproveHistory)
				  , new JButton(m_RevertToAction)
				  , new JButton(m_ToCurrentAction)
				  , new JButton(m_PrevHistory)
				  , new JButton(m_NextHistory)
		  }
		  )
				);

		return rightSidePanel;
	}

	/**
	 * Adds a label and a text area in a vertical box to baseBox. With rows > 1 the area sits in a
	 * bordered scroll pane of height rows*20+2, so 4 rows give 82 pixels. Otherwise the area
	 * itself gets the border and height rows*20.
	 */
	private JTextArea createPanel(int ordinal, JPanel baseBox, String labelString, int rows, int width) {

		JPanel vbox = createVerticalBox();
		vbox.setOpaque(false);
		
		
		JPanel hbox = createHorizontalBox();
		hbox.setOpaque(false);
		JLabel l = new JLabel(labelString);
		l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		l.setAlignmentY(JLabel.TOP_ALIGNMENT);
		hbox.add(l);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
		
		String s = "";
		for(int i=0; i < rows; i++) {
			s = s + "\n";
		}
		
		JTextArea textArea = new JTextArea();
		boolean EDITABLE = true;
		textArea.setEditable(EDITABLE);
		if(EDITABLE == false) {
			textArea.setBackground(SystemColor.controlHighlight);
		}
		textArea.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		textArea.setAlignmentY(JTextArea.TOP_ALIGNMENT);

		if(rows > 1) {
			JScrollPane sp = new JScrollPane(textArea);
			sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
			sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
			vbox.add(sp);
			baseBox.add(vbox);
			
			Dimension dim = new Dimension (new Dimension(width, rows*20+2));
			sp.setBorder(BorderFactory.createLineBorder(Color.black));
			sp.setPreferredSize(dim);			
		}
		else {
			Dimension dim = new Dimension (new Dimension(width, rows*20));
			textArea.setBorder(BorderFactory.createLineBorder(Color.black));
			textArea.setPreferredSize(dim);
			vbox.add(textArea);
			baseBox.add(vbox);
		}

		return textArea;
	}

	/**
	 * Uses the same layout as createPanel, with height rows*20 for the scroll pane. It also stores
	 * the box, label and scroll pane in fields so selectMedicalHistoryItem can show or hide them.
	 * The scroll pane field is set only when rows > 1, and selectMedicalHistoryItem calls
	 * setVisible on it.
	 */
	private JTextArea createProbingPanel(boolean EDITABLE, JPanel baseBox, String labelString, int rows, int width) {
		JPanel vbox = createVerticalBox();
		m_ProbingLanguagePanel = vbox;
		vbox.setOpaque(false);
		
		JLabel l = new JLabel(labelString);
		m_ProbingLanguagePanelL = l;
		l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		l.setAlignmentY(JLabel.TOP_ALIGNMENT);
		vbox.add(l);
		
		String s = "";
		for(int i=0; i < rows; i++) {
			s = s + "\n";
		}

		JTextArea textArea = new JTextArea();
		textArea.setEditable(EDITABLE);
		if(EDITABLE == false) {
			textArea.setBackground(SystemColor.controlHighlight);
		}
		textArea.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		textArea.setAlignmentY(JTextArea.TOP_ALIGNMENT);

		if(rows > 1) {
			JScrollPane sp = new JScrollPane(textArea);
			sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
			sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
			m_ProbingLanguagePanelSP = sp;
			vbox.add(sp);
			baseBox.add(vbox);
			
			Dimension dim = new Dimension (new Dimension(width, rows*20));
			sp.setBorder(BorderFactory.createLineBorder(Color.black));
			sp.setPreferredSize(dim);
		}
		else {
			Dimension dim = new Dimension (new Dimension(width, rows*20));
			textArea.setBorder(BorderFactory.createLineBorder(Color.black));
			textArea.setPreferredSize(dim);
			vbox.add(textArea);
			baseBox.add(vbox);
		}

		return textArea;
	}



	/**
	 * Both box helpers return an empty PanelFactory panel laid out along the named axis.
	 */
	public JPanel createHorizontalBox() {
		return PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	}

	public JPanel createVerticalBox() {
		return PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	}

	/**
	 * Approves the unapproved updates among the selected history nodes and returns early when
	 * there are none. A value above 0 for setting 305 switches the dialog to the
	 * evaluation-and-approval wording. Approval goes ahead when the manager is standalone, or when
	 * the dialog returns a non-null user holding permission 100. The evaluation number and text
	 * are read from the same dialog, and any exception is logged.
	 */
	private void approveSelected() {
		try {
			UpdateHistoryTreeSelectionModel tsm 
			= (UpdateHistoryTreeSelectionModel)m_UpdateHistoryTree.getSelectionModel();
			LinkedList nodes = tsm.getSelectedUnapprovedHistories();
			if(nodes.size() == 0) return;

			int values = RxSettings.getGN(305, 0);
			boolean doEvals =  (values > 0);

			LoginDialog lid = m_HistoryMgr.getDR().getApproveDialog();
			String s;
			if(doEvals) {	
				lid.setTitle("Evaluation And Approval");
				s = "<html>Set Evaluation and then Authorize Approval for this Medical/Dental History update.";
			} else {
				lid.setTitle("Approval");
				s = "<html>Authorize Approval for this Medical/Dental History update.";
			}
			lid.setHelpText(s);
			lid.pack();
			CUser approver = m_HistoryMgr.getDR().getApproveDialog().getApproval(this, false);

			if (m_HistoryMgr.isStandAlone() == true || (approver != null && approver.hasPermission(100))) {
				m_HistoryMgr.approve(nodes, approver, lid.getEvaluationInt(), lid.getEvaluationString());
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistroyPanel: approveSelected: ", ex);
		}
	}

	/**
	 * Stores the node only when exactly one is selected, and otherwise clears it. It then
	 * recomputes the history buttons from the full selection.
	 */
	private void updateHistoryTreeSelectionChanged(TreeSelectionEvent evt) {
		stopAllEditing();
		UpdateHistoryTreeSelectionModel tsm 
		= (UpdateHistoryTreeSelectionModel)m_UpdateHistoryTree.getSelectionModel();
		LinkedList nodes = tsm.getSelectedNodes();
		if(nodes.size() == 1) {
			m_selectedHistoryNode = (UpdateHistoryTreeNode)nodes.getFirst();
		} else {
			m_selectedHistoryNode = null;
		}

		updateHistoryButtonStates(nodes);
	}

	/**
	 * Drops the current item and the tree selection, and empties the per-item medication and notes
	 * tables.
	 */
	private void unselectMedicalHistoryItem() {
		m_CurrentMedicalHistoryItem = null; 
		m_MedHistTree.setSelection(null);
		m_MedicationTableModel.clearData();
		m_NotesTableModel.clearData();
	}

	/**
	 * Climbs to the top-level ancestor and uses it as the dialog owner; the cast needs that
	 * ancestor to be a Frame. It returns the dialog's text after getInput returns.
	 */
	private String showReasonDialog(String what) {
		Component comp = this;
		while(comp.getParent() != null) {
			comp = comp.getParent();
		}
		Frame frame = (Frame)comp;

		InputDialog id = new InputDialog(this, frame);
		id.getInput(what);

		return id.getText();
	}

	/**
	 * The date field follows the checkbox. The manager is updated only when the ticked state
	 * differs from what it already stores.
	 */
	private void isPregnentClicked() {
		boolean pregnant  = m_PregnentCheckBox.isSelected();
		m_DeliveryDateField.setEnabled(pregnant);

		if(m_HistoryMgr.isPregnant() != pregnant) {
			pregnantInfoChanged();
		}
	}

	/**
	 * 
	 */
	private void pregnantInfoChanged() {
		// Sends the checkbox state and the current date text together, so a checkbox toggle and a
		// date edit both go through this single update.
		boolean pregnant  = m_PregnentCheckBox.isSelected();
		String date = m_DeliveryDateField.getText();
		m_HistoryMgr.updatePregnantState(pregnant, date);
	}

	/**
	 * @param radioButton
	 */
	private void yesNoClicked(JRadioButton radioButton) {
		// Enforces radio exclusivity by hand. The answer is saved only when it differs from the
		// manager's stored answer or the item still needs review, so clicking the current answer
		// of a reviewed item writes nothing. Yes ticks the alert box for auto-alert items, and No
		// always clears it. Example: for code 7 stored as absent, clicking Yes on an auto-alert
		// item ticks alert and saves (true, true).
		boolean hasCondition;

		if(radioButton == m_YesHasCondition) {
			m_YesHasCondition.setSelected(true);
			m_NoHasCondition.setSelected(false);
			hasCondition = true;
		} else {
			m_YesHasCondition.setSelected(false);
			m_NoHasCondition.setSelected(true);
			hasCondition = false;
		}

		if(m_CurrentMedicalHistoryItem != null) {
			int ccode = m_CurrentMedicalHistoryItem.getConditionCode();

			boolean change = (hasCondition != m_HistoryMgr.hasCondition(ccode));
			boolean review = m_HistoryMgr.isReviewRequired(ccode);
			if(change || review) {
				if(hasCondition) {
					if(m_CurrentMedicalHistoryItem.isAutoAlert()) {
						m_IsAlertCheckBox.setSelected(true);
					}
				} else  {
					m_IsAlertCheckBox.setSelected(false);
				}
				saveItemCondition(ccode);
			}
		}
	}

	/**
	 * For an item still awaiting review, clicking alert also selects Yes, so the saved state marks
	 * the condition present. The condition is saved on every click.
	 */
	private void alertClicked() {
		if(m_CurrentMedicalHistoryItem == null) {return;}

		int ccode = m_CurrentMedicalHistoryItem.getConditionCode();

		if(m_HistoryMgr.isReviewRequired(ccode)) {
			m_YesHasCondition.setSelected(true);
		}

		saveItemCondition(ccode);
	}


	/**
	 * Reads both values from the widgets rather than from arguments, so the radios and the alert
	 * box must be set before this is called.
	 */
	private void saveItemCondition(int ccode) {
		boolean alertCondition = m_IsAlertCheckBox.isSelected();
		boolean hasCondition = m_YesHasCondition.isSelected();
		m_HistoryMgr.updateConditionState(ccode, hasCondition, alertCondition);
	}

	/**
	 * Tells the outer listener whether editing is allowed. A standalone manager always enables it.
	 * With a known patient and user, it is enabled when the access reason is 2, 20 or 30 or the
	 * user has permission 1 or 170. Otherwise it is enabled only when the manager has no unsaved
	 * changes and no unreviewed conditions. Example: reason 5, no such permission and a dirty
	 * manager gives disabled.
	 */
	private void updateEnableListener() {
		boolean enabled = false;

		boolean canEdit = (!m_HistoryMgr.isDirty());
		boolean needsReview = m_HistoryMgr.hasUnreviewedConditions();

		CUser user = m_HistoryMgr.getUser();
		CPatient pat = m_HistoryMgr.getPatient();
		if(m_HistoryMgr.isStandAlone()) {
			enabled = true;

		} else if(pat != null && user != null && (pat.getAccessReason() == 2 || 
				      pat.getAccessReason() == 20 ||
					  pat.getAccessReason() == 30 ||
					  user.hasPermission(1) ||
					  user.hasPermission(170))) {	
			enabled = true;
		} else {
			enabled = canEdit && !needsReview;
		}
		m_EnableListener.setEnabled(enabled);
	}


	/**
	 * Loads one item into the detail widgets and does nothing for null. A review-required item
	 * shows the review text with both radios cleared, so the user must answer again. The unit
	 * combo keeps the last chosen unit across items, but ALWAYS falls back to WEEKS for items not
	 * set to always review. Without a review period the override controls are disabled and show 0
	 * weeks. Errors are logged with all stack traces.
	 */
	private void updateMedHistItemPanel(MedicalHistoryItem item) {
		if(item == null) return;

		try {
			m_TitleBorder.setTitle(item.getFullTitle());
			m_TitlePanel.repaint();

			int ccode = item.getConditionCode();

			if(m_HistoryMgr.isReviewRequired(ccode)) {
				m_ReviewLabel.setText(m_ReviewRequiredText);
				m_YesHasCondition.setSelected(false);
				m_NoHasCondition.setSelected(false);
			} else {
				m_ReviewLabel.setText(""); //Blank instead of not required!
				boolean hasCondition = m_HistoryMgr.hasCondition(ccode);
				m_YesHasCondition.setSelected(hasCondition);
				m_NoHasCondition.setSelected(!hasCondition);
			}
			boolean alertCondition = m_HistoryMgr.isAlertCondition(ccode);
			m_IsAlertCheckBox.setSelected(alertCondition);

			String pl = item.getProbingLanguage();
			if(pl == null) {
				pl = "";
			}
			m_ProbingLanguagePane.setText(pl);

			ReviewPeriod rp = m_HistoryMgr.getReviewPeriod(ccode);
			if(rp != null) {
				this.setOverrideSelected(rp.getIsOverridden());
				if(rp.getReviewAlways()) {
					setReviewComboItem(ResDR.L_REVIEW_OPT_ALWAYS);
				} else {
					String curOption = (String)m_ReviewOverrideCombo.getSelectedItem();
					if(curOption.equals(ResDR.L_REVIEW_OPT_ALWAYS)) {
						curOption =  ResDR.L_REVIEW_OPT_WEEKS;
					}
					setReviewComboItem(curOption);
				}
				// Runs after the override box and unit are set, because it reads the unit from the
				// combo. It may enable the controls, so the history-view check right after turns
				// them off again.
				this.udpateReviewPeriodValue(rp, (String)m_ReviewOverrideCombo.getSelectedItem());
				if(m_HistoryMgr.isViewingHistory()) {
					m_ReviewOverrideTextF.setEnabled(false);
					m_ReviewOverrideCombo.setEnabled(false);
				}
			} else {
				m_ReviewOverrideCheck.setSelected(false);
				m_ReviewOverrideTextF.setEnabled(false);
				m_ReviewOverrideCombo.setEnabled(false);

				m_ReviewOverrideTextF.setText("0");
				this.setReviewComboItem(ResDR.L_REVIEW_OPT_WEEKS);
			}


			LinkedList notes = m_HistoryMgr.getNotes(ccode);
			m_NotesTableModel.setData(notes);
			// Outside history view an empty row is appended so a new note can be typed straight
			// away. The same is done for medication below.
			if(!m_HistoryMgr.isViewingHistory()) {
				m_NotesTableModel.addEmptyRow(ccode);
			}

			LinkedList meds = m_HistoryMgr.getMedication(ccode);
			m_MedicationTableModel.setData(meds);
			if(!m_HistoryMgr.isViewingHistory()) {
				m_MedicationTableModel.addEmptyRow(ccode);
			}            
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: updateMedHistItemPanel: ", ex);
			RxLogWriter.writeAllStackTraces();
		}
	}
        
        /**
         * One checkbox state drives the enabling of both the value field and the unit combo.
         */
        private void setOverrideSelected(boolean selected){
            m_ReviewOverrideCheck.setSelected(selected);
            m_ReviewOverrideTextF.setEnabled(selected);
		m_ReviewOverrideCombo.setEnabled(selected);
        }

	/**
	 * Shows the stored period in the chosen unit: the override days when overridden, otherwise the
	 * default days. When not overridden, both controls are disabled. ALWAYS shows "-" and leaves
	 * only the combo enabled. Weeks and months use MedHistTools conversions. Example: not
	 * overridden, unit DAYS and a 30-day default give text "30" with the field and combo disabled.
	 */
	private void udpateReviewPeriodValue(ReviewPeriod rp, String opt) {
		boolean enable = true;
		boolean overridePeriodEnable = enable;

		String days = "0";
		boolean checked = rp.getIsOverridden();
		int oDays = rp.getOverridePeriodInDays();
		int dDays = rp.getDefaultPeriodInDays();
		if(!checked) {
			overridePeriodEnable = false;
			enable = false;
		}
		if(opt.equals(ResDR.L_REVIEW_OPT_ALWAYS)) {
			overridePeriodEnable = false;
			enable = true;
			days = "-";
		}
		else if(opt.equals(ResDR.L_REVIEW_OPT_DAYS)) {
			if(checked) {
				days = Integer.toString(oDays);
			} else {
				days = Integer.toString(dDays);
			}
		} else if(opt.equals(ResDR.L_REVIEW_OPT_WEEKS)) {
			if(checked) {
				days = Integer.toString(MedHistTools.daysToWeeks(oDays));
			} else {
				days = Integer.toString(MedHistTools.daysToWeeks(dDays));
			}
		} else if(opt.equals(ResDR.L_REVIEW_OPT_MONTHS)) {
			if(checked) {
				days = Integer.toString(MedHistTools.daysToMonths(oDays));
			} else {
				days = Integer.toString(MedHistTools.daysToMonths(dDays));
			}
		}

		m_ReviewOverrideTextF.setText(days);
		m_ReviewOverrideTextF.setEnabled(overridePeriodEnable);
		m_ReviewOverrideCombo.setEnabled(enable);
	}

	/**
	 * Detaches every action and item listener, selects the value, then reattaches them in their
	 * original order, so programmatic selection never runs onReviewComboChanged. On this
	 * non-editable combo, a value not in the list leaves the selection as it was.
	 */
	private void setReviewComboItem(String s) {
		try {
			ActionListener[] als = m_ReviewOverrideCombo.getActionListeners();
			for(int i=0; i < als.length; i++) {ActionListener al = als[i];
			m_ReviewOverrideCombo.removeActionListener(al);
			}
			ItemListener[] ils = m_ReviewOverrideCombo.getItemListeners();
			for(int i=0; i < ils.length; i++) {ItemListener il = ils[i];
			m_ReviewOverrideCombo.removeItemListener(il);
			}

			// listeners are detached so selecting programmatically fires no events
			m_ReviewOverrideCombo.setSelectedItem(s);

			for(int i=0; i < als.length; i++) {ActionListener al = als[i];
			m_ReviewOverrideCombo.addActionListener(al);
			}
			for(int i=0; i < ils.length; i++) {ItemListener il = ils[i];
			m_ReviewOverrideCombo.addItemListener(il);
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: setReviewComboItem: ", ex);
		}
	}

	/**
	 * A fresh model replaces the old one after each manager event, and JTree clears its selection
	 * when a new model is set.
	 */
	private void updateUpdateHistoryTree() {
		DefaultMutableTreeNode uhtreeNode = m_HistoryMgr.getHistoryForTree();
		m_UpdateHistoryTreeModel = new DefaultTreeModel(uhtreeNode);
		m_UpdateHistoryTree.setModel(m_UpdateHistoryTreeModel);
	}

	
	/**
	 * Each field's index matches the type it was created with, so each field shows what its own
	 * focus listener saves.
	 */
	private void updateVitalSigns() {
		updateVitalSign(m_HeartRate, 1);
		updateVitalSign(m_RespirationRate, 2);
		updateVitalSign(m_Systolic, 4);
		updateVitalSign(m_Diastolic, 5);
		updateVitalSign(m_Temperature, 3);
	}
	private void updateDoctorContact() {
		String s = m_HistoryMgr.getDoctorContact(); 
		m_DoctorContactPane.setText(s);
	}

	/**
	 * For a female patient, the widgets mirror the stored state. Both are disabled while viewing
	 * history; otherwise the date is editable only when pregnant. For anyone else both are cleared
	 * and disabled.
	 */
	private void updatePregnantInfo() {
		if(m_HistoryMgr.isPatientFemale()) {
			boolean pregnant = m_HistoryMgr.isPregnant();
			m_PregnentCheckBox.setSelected(pregnant);
			String date = m_HistoryMgr.getDeliveryDate();
			m_DeliveryDateField.setText(date);

			if(m_HistoryMgr.isViewingHistory()) {
				m_PregnentCheckBox.setEnabled(false);
				m_DeliveryDateField.setEnabled(false);				
			} else  {
				m_PregnentCheckBox.setEnabled(true);
				m_DeliveryDateField.setEnabled(pregnant);				
			}
		} else {
			m_PregnentCheckBox.setEnabled(false);
			m_DeliveryDateField.setEnabled(false);		
			m_PregnentCheckBox.setSelected(false);
			m_DeliveryDateField.setText("");		
		}
	}
	
	/**
	 * Shows the attribute of the same index from the manager's record, with a tooltip built by the
	 * manager, and clears both when there is no record. Marking the field clean afterwards stops
	 * the focus-loss handler from sending the loaded value back as an edit.
	 */
	private void updateVitalSign(RxTextField tf, int attrIndex) {
		CMedicalHistory med = m_HistoryMgr.getVitalSign(attrIndex);
		if(med != null) {
			String s = med.getAttrOfType(attrIndex).getStringValue();
			tf.setText(s);
			tf.setToolTipText(m_HistoryMgr.createAttribToolTip(med));
		} else {
			tf.setText("");
			tf.setToolTipText(null);
		}
		tf.setClean();
	}
	
	
	/**
	 * Refreshes the chief concern table and the chief concern tab. When a treatment plan panel
	 * exists, its list is cleared before the current concern strings are re-added, so entries are
	 * not doubled.
	 */
	private void updateChiefConcerns() {
		LinkedList data = m_HistoryMgr.getChiefConcerns();
		m_ChiefCTableModel.setData(data);

		ChiefConcernTab.updateChiefConcerns();
		
		TreatmentPlanPanel tp = m_HistoryMgr.getDR().getTreatmentPlanPanel2();
		if(tp != null) {
			tp.clearChiefConcerns();
			LinkedList concerns = m_HistoryMgr.getChiefConcernsAsString();
			for(int i=0; i < concerns.size(); i++) {
				String s = (String)concerns.get(i);
				tp.addChiefConcern(s);
			}
		}
	}

	
	/**
	 * Builds the read-only summary: chief concerns first, then every note with its condition name,
	 * each entry added by addToSumOfNotes. The final character, the last entry's newline, is
	 * removed before display. With no entries the pane is set to empty text.
	 */
	private void updateNotesHistory() {
		LinkedList<String> chiefConcerns = m_HistoryMgr.getChiefConcernsAsString();
		String sum = "";
		for(String co : chiefConcerns) {
			sum = addToSumOfNotes(sum, ResDR.L_CHIEF_CONCERN, co);
		}
		for(OverstrickableAttribute oval : m_HistoryMgr.getAllNotes()) {
			String condition = oval.getConditionAsString();
			String notesTxt = oval.getStringValue();
			sum = addToSumOfNotes(sum, condition, notesTxt);
		}
		if(sum.length() > 0) {
			sum = sum.substring(0,sum.length()-1);
			m_ListOfNotesPane.setText(sum);
		} else {
			m_ListOfNotesPane.setText("");
		}
		m_ListOfNotesPane.repaint();
	}

	/**
	 * Appends one condition line to the notes summary, wrapping long note
	 * text onto tab-indented continuation lines.
	 */
	private String addToSumOfNotes(String sum, String condition, String notesTxt) {
		final String TAB = "\t";
		final String NL_WITH_TAB = "\n\t\t";
		final String NL = "\n";

		String res = "";
		int width=0;
		// The condition is followed by one tab, or by two when its label is under 88 pixels wide,
		// so the note text starts at a tab stop. Example: a 60-pixel name gets "\t\t", a 120-pixel
		// name "\t".
		String notes = condition + TAB;
		JLabel label = new JLabel();
		label.setText(condition);
		width = width + label.getMinimumSize().width;
		if(width < 88) {
			notes = notes + TAB;
		}

		label.setText(notesTxt);                        
		// Text up to 314 pixels is trimmed and added as one line. Longer text is wrapped: word
		// collects the current line, token by token, with trailing whitespace. When a token pushes
		// the line past 314 pixels, the last fitting line is written followed by "\n\t\t", and pos
		// rewinds so the token starts the next line. The last line ends with "\n".
		if(label.getMinimumSize().width > 314) {
			String s = notesTxt;
			int start = 0;
			int len = s.length();
			int pos = 0;
			String prevGoodWord = "";
			String word = "";         
			while(true) {
				start = pos;
				while(pos < len && !Character.isWhitespace(s.charAt(pos))) {
					word = word + s.charAt(pos);
					pos++;
					if(pos >= len) {break;}
				}
				label.setText(word);
				if(label.getMinimumSize().width > 314) {
					// An empty prevGoodWord means this single token is wider than 314 pixels on
					// its own. It is written as its own line instead of rewinding, which would
					// reread the same token without end.
					if(prevGoodWord.length() == 0) {
						prevGoodWord = word;
					} else {
						pos = start;
					} 
					notes = notes + prevGoodWord + NL_WITH_TAB;
					word = "";
				} else {
					while(pos < len && Character.isWhitespace(s.charAt(pos))) {
						word = word + s.charAt(pos);
						pos++;
						if(pos >= len) {break;}
					}
				}
				// prevGoodWord holds the line built so far that still fits; after a written line
				// it becomes empty because word was reset.
				prevGoodWord = word;
				if(pos >= len) {
					notes = notes + word + NL;
					break;
				}
			}
		} else {
			notesTxt = notesTxt.trim();
			notes = notes + notesTxt + NL;
		}


		res = sum + notes;
		return res;
	}


	private void updateMedicationHistory() {
		LinkedList data = m_HistoryMgr.getMedicationHistory();
		m_GMedTableModel.setData(data);
	}


	/**
	 * item must be non-null: updateMedHistItemPanel accepts null, but the show flags below are
	 * read directly from item. Each section's label, container and inner component follow the
	 * item's related-questions, medication and notes flags.
	 */
	private void selectMedicalHistoryItem(MedicalHistoryItem item) { 
		m_CurrentMedicalHistoryItem = item;
		updateMedHistItemPanel(item); 

		boolean showProbing = item.showRelatedQuestions();
		m_ProbingLanguagePane.setVisible(showProbing);
		m_ProbingLanguagePanel.setVisible(showProbing);
		m_ProbingLanguagePanelL.setVisible(showProbing);
		m_ProbingLanguagePanelSP.setVisible(showProbing);
		//=======================
		boolean showMedication = item.showMedication();
		m_MedHistoryPanelL.setVisible(showMedication);
		m_MedHistoryPanel.setVisible(showMedication);
		m_MedHistoryTable.setVisible(showMedication);
		m_MedButtonPanel.setVisible(showMedication);
		//=======================
		boolean showNotes = item.showNotes();
		m_NoteHistoryPanelL.setVisible(showNotes);
		m_NoteHistoryPanel.setVisible(showNotes);
		m_NoteHistoryTable.setVisible(showNotes);
		m_NoteButtonPanel.setVisible(showNotes);
	}

	/**
	 * With a tree selection, the selected node is cast to MedicalHistoryItem and shown, then every
	 * direct child of the detail panel is made visible. With no selection, every child except
	 * Box.Filler glue is hidden, so the spacing stays.
	 */
	private void selectMedicalHistoryItem() {  
		if(m_MedHistTree.getSelection() != null) {
			selectMedicalHistoryItem((MedicalHistoryItem)m_MedHistTree.getSelection().node);
			Component[] comps = m_MedHistItemPanel.getComponents();
			for(int i=0; i < comps.length; i++) {Component comp = comps[i];
			comp.setVisible(true); //unhide!
			}
		} else {
			Component[] comps = m_MedHistItemPanel.getComponents();
			for(int i=0; i < comps.length; i++) {Component comp = comps[i];
			if(!(comp instanceof Box.Filler)) {
				comp.setVisible(false); //hide them!
			}
			}
		}
	}

	public static Color getSelectionColor() {
		return LAFConstants.TAB_BLUE ;
	}

	/**
	 * Returns true for null, empty or whitespace-only text.
	 */
	private boolean isEmptyString(String s) {
		if(s == null) return true;
		if(s.length() == 0) return true;
		if(s.trim().length() == 0) return true;
		return false;
	}
	
	/**
	 * Rebuilds the item tree from a mixed list of item and category descriptors under a hidden
	 * root. At the top level, visible items go into the tree. Hidden chief-concern items are still
	 * built and registered with MedicalHistoryCategory.addItem but not shown. Hidden categories
	 * are skipped with all their children. In visible categories, visible items and hidden
	 * chief-concern items are added under the category. Objects of any other type are ignored.
	 */
	public void setUpMedicalHistoryContent(LinkedList items) {
		MedicalHistoryNode rootNode = new MedicalHistoryNode(ResDR.L_MEDICAL_AND_DENTAL_HISTORY);
		m_MedHistTree.setRoot(rootNode);
		m_MedHistTree.setRootVisible(false);
		m_MedHistTree.setEditable(false);

		MedHistItemDesc item = null;
		MedicalHistoryItem medItem;
		MedHistCategoryDesc category = null;
		MedicalHistoryCategory medCategory;
		
		for(int i = 0; i < items.size(); i++) {
			Object obj = items.get(i);
			item = null;
			if(obj instanceof MedHistItemDesc) {
				item = (MedHistItemDesc)obj;
			}
			if(item != null) {
				if(item.isHidden() == false || item.isChiefConcern()) {
					medItem = new MedicalHistoryItem(m_HistoryMgr
							,item.getFullTitle()
							,item.getNodeText()
							,item.getConditionCode()
							,item.getReviewPeriod()
							,item.getProbingLanguage()
							,item.isAutoAlert()
							,item.showRelatedQuestions()
							,item.showMedication()
							,item.showNotes()
							,item.isChiefConcern()
							,null);
					if(item.isHidden() == false) {
						rootNode.add(medItem);
					}
					MedicalHistoryCategory.addItem(medItem);
				}
			}
			category = null;
			if(obj instanceof MedHistCategoryDesc) {
				category = (MedHistCategoryDesc)obj;
			}
			if(category != null) {
				if(category.isHidden() == false) {
					medCategory = new MedicalHistoryCategory(category.getNodeText());
					rootNode.add(medCategory);

					for(int j = 0; j < category.getChildCount(); j++) {
						// Category children are cast to MedHistItemDesc, so a category must hold
						// only item descriptors.
						item = (MedHistItemDesc)category.getChildAt(null, j);
						if(item.isHidden() == false || item.isChiefConcern()) {
							medItem = new MedicalHistoryItem(m_HistoryMgr
									,item.getFullTitle()
									,item.getNodeText()
									,item.getConditionCode()
									,item.getReviewPeriod()
									,item.getProbingLanguage()
									,item.isAutoAlert()
									,item.showRelatedQuestions()
									,item.showMedication()
									,item.showNotes()
									,item.isChiefConcern()
									,medCategory);
							medCategory.add(medItem);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts each column at its header text width, then spreads the leftover viewport width using
	 * cumulative integer division so the shares add up exactly. Example: 10 extra pixels over 3
	 * columns gives 10/3=3, 20/3-3=3, 30/3-6=4. A negative leftover shrinks the columns instead.
	 * The result is set only as each column's maximum width.
	 */
	public static void optimizeColumnWidths(JTable table) {
		int scrollPaneWidth;
		int widthOfColumns = 0;
        
		JLabel renderer = new JLabel();
		int cc = table.getColumnCount();
		int[] colWidth = new int[cc];		
		for(int i=0; i < cc; i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			renderer.setText(tc.getHeaderValue().toString());
			int ww = renderer.getMinimumSize().width;
			colWidth[i] = ww;
			widthOfColumns = widthOfColumns + ww;
		}
		Dimension dim = table.getPreferredScrollableViewportSize();
		scrollPaneWidth = dim.width;
		int extraSpace = scrollPaneWidth - widthOfColumns;

		int totalWidth  = 0;
		int widthSoFar = 0;
		int sumOfColWidths = 0;
		for(int i=0; i < cc; i++) {
			widthSoFar = (extraSpace) * (i+1) / cc;
			int iw = widthSoFar - totalWidth;
			totalWidth = totalWidth + iw;
			colWidth[i] = colWidth[i] + iw; 
			sumOfColWidths = sumOfColWidths + colWidth[i];
		}
		// Any difference between the viewport width and the summed widths is added to the first
		// column.
		colWidth[0] =  colWidth[0] + (scrollPaneWidth - sumOfColWidths);
		for(int i=0; i < cc; i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			tc.setMaxWidth(colWidth[i]);
		}
	}	
	
	
	/**
	 * Commits edits and appends an empty row tagged with ccode. Selecting the last row, scrolling
	 * to it, focusing and opening column 0 for editing are deferred to a later event-queue pass,
	 * so the table has handled the new row first. Models of any other type are ignored.
	 */
	private void addNewPressed(JTable t, RxTableModel tm, int ccode) {
		try {
			stopAllEditing();
			if(tm instanceof TableModelOverstrike) {
				((TableModelOverstrike)tm).addEmptyRow(ccode);
			} else if(tm instanceof TableModelMedication) {
				((TableModelMedication)tm).addEmptyRow(ccode);
			} else {
				return;
			}
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					int nRow, nCol;
					nRow = t.getRowCount()-1;
					nCol = 0;    
					t.setRowSelectionInterval(nRow,nRow);
					t.scrollRectToVisible(t.getCellRect(nRow, nCol, true));
					t.requestFocus();
					t.editCellAt(nRow,nCol);
				}});
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: addNewPressed: ", ex);
		}
	}

	/**
	 * Acts only when a row is selected. It asks for a reason through showReasonDialog, always
	 * labelled with the additional-notes text, then hands the row and reason to the model.
	 * Exceptions, including those from the dialog, are logged.
	 */
	private void overstrikePressed(JTable table, RxTableModel tm) {
		try {
			stopAllEditing();

			int rw = table.getSelectedRow();
			String reason;
	
			if (rw > -1) {
				reason = showReasonDialog(ResDR.L_ADDITIONAL_NOTES);

				if(tm instanceof TableModelOverstrike) {
					((TableModelOverstrike)tm).overstrikeRow(rw, reason);
				} else if(tm instanceof TableModelMedication) {
					((TableModelMedication)tm).overstrikeRow(rw, reason);
				} else {
					return;
				}
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: overstrikePressed: ", ex);
		}
	}

	/**
	 * Clears the selected row through whichever of the two models is passed; with no selection
	 * nothing happens.
	 */
	private void clearPressed(JTable table, RxTableModel tm) {
		try {
			stopAllEditing();
			int rw = table.getSelectedRow();
			if (rw > -1) {
				if(tm instanceof TableModelOverstrike) {
					((TableModelOverstrike)tm).clearRow(rw);
				} else if(tm instanceof TableModelMedication) {
					((TableModelMedication)tm).clearRow(rw);
				} else {
					return;
				}
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: clearPressed: ", ex);
		}
	}

	public void stopAllEditing() {
		stopAllEditing(null);
	}
		
	/**
	 * Stops editing in the medication, chief concern and notes tables, skipping thisTable; null
	 * stops all three. stopCellEditing commits the editor's value to the model. The all-items
	 * medication table is not in this list.
	 */
	public void stopAllEditing(JTable thisTable) {
		try {
			FocussedTable[] tlist =
				{	m_MedHistoryTable
					,m_ChiefConcernTable
					,m_NoteHistoryTable 
				};

			for(int i=0; i < tlist.length; i++) {FocussedTable t = tlist[i];
				boolean flag = true;
				if(thisTable != null && t == thisTable) {
					flag = false;
				}
				if(flag) {
					TableCellEditor e = t.getCellEditor();
					if(e != null) {
						e.stopCellEditing();
					}
				}
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: stopAllCellEditors: ", ex);
		}
	}

	/**
	 * Only asks the manager to return to the current date and time; no widgets are changed here.
	 */
	private void revertToToday() {
		m_HistoryMgr.setDateTimeToCurrent();
	}

	/**
	 * Loads the state at the selected node's date and time, and does nothing unless exactly one
	 * node is selected.
	 */
	private void revertToHistory() {
		int date;
		int time;
		if(m_selectedHistoryNode == null) return;
		try {
			date = m_selectedHistoryNode.getDate();
			time = m_selectedHistoryNode.getTime();
			m_HistoryMgr.setViewDateTime(date, time);
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: revertToHistory: ", ex);
		}
	}

	/**
	 * Moves the selection one visible row from the first selected row. Example: row 3 with next
	 * gives row 4. Before the first or after the last row, getPathForRow returns null and nothing
	 * changes.
	 */
	private void moveInUpdateTree(boolean next) {
		try {
			UpdateHistoryTreeSelectionModel tsm = (UpdateHistoryTreeSelectionModel)m_UpdateHistoryTree.getSelectionModel();
			int rows[] = tsm.getSelectionRows();
			if(rows.length > 0) {
				int row = rows[0];
				if(next) {
					row = row + 1;
				} else {
					row = row - 1;
				}
				TreePath path = m_UpdateHistoryTree.getPathForRow(row);
				if(path != null) {
					tsm.setSelectionPath(path);
					m_UpdateHistoryTree.scrollPathToVisible(path);
				}
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: moveInUpdateTree: ", ex);
		}
	}

	/**
	 * Walks to the top-level ancestor the same way showReasonDialog does and casts it to Frame.
	 */
	private Frame getFrame(JComponent comp) {
		Component parent = comp;
		while(parent.getParent() != null) {
			parent = parent.getParent();
		}
		return (Frame)parent;
	}

	/**
	 * Adds a right-aligned label sized by d1 and a 6-column field, capped at 50 characters and
	 * sized by d2, each followed by glue. It then wires the field to save as attribute type on
	 * focus loss.
	 */
	private RxTextField addVitalSign(int type, JPanel vbox, String textName, Dimension d1, Dimension d2) {

		JLabel l = new JLabel(textName, SwingConstants.RIGHT);
		l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		l.setAlignmentY(JLabel.TOP_ALIGNMENT);
		l.setMaximumSize(d1);
		l.setPreferredSize(d1);
		vbox.add(l);
		vbox.add(Box.createHorizontalGlue());
		RxTextField rxtxt = new RxTextField(6);
		rxtxt.setMaxLength(50);
		rxtxt.setMaximumSize(d2);
		rxtxt.setPreferredSize(d2);
		rxtxt.setAlignmentX(RxTextField.LEFT_ALIGNMENT);
		rxtxt.setAlignmentY(RxTextField.TOP_ALIGNMENT);
		vbox.add(rxtxt);
		vbox.add(Box.createHorizontalGlue());

		addVitalSignsFocusListener(rxtxt, type);
		return rxtxt;
	}
        

	/**
	 * Converts the typed value to days by the selected unit and saves it together with the
	 * override and always flags. Non-numeric text counts as 0, so for ALWAYS the "-" shown parses
	 * to 0 with reviewAlways true. Example: "3" in WEEKS is saved as weeksToDays(3); "10" in DAYS
	 * is saved as 10. Nothing is saved without a current item and review period.
	 */
	private void saveReviewOverride() {
		if(m_CurrentMedicalHistoryItem == null) return; 

		ReviewPeriod rp = m_HistoryMgr.getReviewPeriod(m_CurrentMedicalHistoryItem.getConditionCode());

		if(rp == null) return;

		try {
			String option = (String)m_ReviewOverrideCombo.getSelectedItem();
			boolean reviewAlways = false;
			String value = m_ReviewOverrideTextF.getText();  
			int days=0;
			try {
				days = Integer.parseInt(value);
			} catch(NumberFormatException ex) { }
			if(option.equals(ResDR.L_REVIEW_OPT_ALWAYS)) {
				reviewAlways = true;
			} else if(option.equals(ResDR.L_REVIEW_OPT_WEEKS)) {
				days = MedHistTools.weeksToDays(days);
			} else if(option.equals(ResDR.L_REVIEW_OPT_MONTHS)) {
				days = MedHistTools.monthsToDays(days);
			} //DAYS: dont need conversion

			boolean overridden = m_ReviewOverrideCheck.isSelected();
			m_HistoryMgr.updateReviewPeriod(rp, overridden, reviewAlways, days);
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: reviewOverrideChecked: ", ex);
		}
	}

	/**
	 * Saves only when switching to ALWAYS or away from a period stored as always. Switching among
	 * days, weeks and months only redisplays the stored period in the new unit. Example: a stored
	 * 14-day override switched from DAYS to WEEKS shows daysToWeeks(14) and saves nothing.
	 */
	private void onReviewComboChanged() {
		if(m_CurrentMedicalHistoryItem == null) return; 

		ReviewPeriod rp = m_HistoryMgr.getReviewPeriod(m_CurrentMedicalHistoryItem.getConditionCode());

		if(rp == null) return;

		try {
			boolean curReviewAlways = rp.getReviewAlways();

			String option = (String)m_ReviewOverrideCombo.getSelectedItem();
			if(option.equals(ResDR.L_REVIEW_OPT_ALWAYS)) {
				udpateReviewPeriodValue(rp, option);
				saveReviewOverride();
			} else if(curReviewAlways) {
				udpateReviewPeriodValue(rp, option);
				saveReviewOverride();
			} else {    
				udpateReviewPeriodValue(rp, option);
			}
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: onReviewComboChanged: ", ex);
		}
	}
        

	/**
	 * Sends the text only when it is dirty, then marks it clean, so a later focus loss without
	 * typing sends nothing. Gaining focus commits pending table edits.
	 */
	private void addVitalSignsFocusListener(final RxTextField tf, final int type) {
		tf.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent evt) {
				if(tf.isDirty()) {
					String s = tf.getText();
					m_HistoryMgr.updateSimpleAttributeValue(type, s);
					tf.setClean();
				}
			}
			public void focusGained(FocusEvent evt) {
				stopAllEditing();
			}
		});
	}
	/**
	 * Dispatches on type: 13 saves the review override and 12 the pregnancy info. Any other type
	 * only marks the field clean.
	 */
	private void addAutoSaveFocusListener(final RxTextField tf, final int type) {
		tf.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent evt) {
				if(tf.isDirty()) {
					if(type == 13) {
						saveReviewOverride();
					} else if(type == 12) {
						pregnantInfoChanged();
					}
					tf.setClean();
				}
			}
			public void focusGained(FocusEvent evt) {
				stopAllEditing();
			}
		});
	}
	/**
	 * Unlike the field version, a text area saves on every focus loss, changed or not, as a simple
	 * attribute of the given type.
	 */
	private void addAutoSaveFocusListener(final JTextArea ta, final int type) {
		ta.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent evt) {
				String data = ta.getText();
				m_HistoryMgr.updateSimpleAttributeValue(type, data);
			}
			public void focusGained(FocusEvent evt) {
				stopAllEditing();
			}
		});
	}

	/***
	 * Manager event listeners
	 */

	public void viewDateTimeChanged() {
		// In history view the update tree allows one selection, for stepping and reverting; in the
		// current view it allows several, for approving together. Item selection is then cleared,
		// the history buttons are reset with an empty list, and all data is reloaded.
		if(m_HistoryMgr.isViewingHistory()) {
			m_UpdateHistoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			setGuiState(guiState.VIEW_HISTORY);
		} else {
			m_UpdateHistoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			setGuiState(guiState.NORMAL);
		}
		unselectMedicalHistoryItem();
		
		LinkedList unApprovedList = new LinkedList();
		updateHistoryButtonStates(unApprovedList);
		initializeDataToGui();
	}
	
	/**
	 * Reloads everything for the new patient. setGuiState(INITIALIZE) runs last, so the button
	 * states are reset after the data is in place.
	 */
	public void patientChanged(boolean expandTree) {
		unselectMedicalHistoryItem();
		initializeDataToGui();
		updateTheseOnEveryEvent();
		if(expandTree) {
			m_MedHistTree.expandAll();
		}
		setGuiState(guiState.INITIALIZE);
	}

	/**
	 * Reloads the general data, the history tree and the enable state, and leaves the current item
	 * selection as it is.
	 */
	public void generalDataChanged() {
		initializeDataToGui();
		updateTheseOnEveryEvent();
	}

	/**
	 * After an item edit, refreshes the item's details and both summaries, then returns focus to
	 * the item tree.
	 */
	public void itemDataChanged() {
		updateChiefConcerns();
		updateMedHistItemPanel(m_CurrentMedicalHistoryItem);
		updateNotesHistory();
		updateMedicationHistory();
		updateTheseOnEveryEvent();
		m_MedHistTree.repaint();
		m_MedHistTree.requestFocus();
	}

	/**
	 * Both depend on the manager's latest update list and dirty state, so they are refreshed after
	 * every manager event.
	 */
	private void updateTheseOnEveryEvent() {
		updateUpdateHistoryTree();
		updateEnableListener();
	}

	/**
	 * After approvals, refreshes chief concerns and the current item so approved rows switch their
	 * allowed actions.
	 */
	public void approvalsUpdated() {
		updateChiefConcerns();
		updateMedHistItemPanel(m_CurrentMedicalHistoryItem);
		updateTheseOnEveryEvent();
	}

	/**
	 * The empty chief concern row with code 0 is added after updateChiefConcerns, because setData
	 * there replaces the table's rows.
	 */
	private void initializeDataToGui() {
		updateVitalSigns();
		updateDoctorContact();
		updatePregnantInfo();
		
		updateChiefConcerns();
		
		m_ChiefCTableModel.addEmptyRow(0);
				
		updateMedicationHistory();
		updateNotesHistory();
		m_MedHistTree.repaint();
	}

	/**
	 * INITIALIZE is set after a patient change, VIEW_HISTORY while the manager shows a past state,
	 * and NORMAL for the current view after a date change.
	 */
	enum guiState {
		INITIALIZE
		,VIEW_HISTORY
		,NORMAL
	}
	
	/**
	 * In history view, Next, Previous and Revert need a single selected node, returning to today
	 * is always allowed, and approval is off. Otherwise Approve needs at least one selected node,
	 * Revert exactly one, and Next and Previous are off. Example: two nodes selected in the
	 * current view enable Approve and disable Revert.
	 */
	private void updateHistoryButtonStates(LinkedList nodes) { 
		if(m_guiState == guiState.VIEW_HISTORY) {
			if(m_selectedHistoryNode == null) {
				m_NextHistory.setEnabled(false);
				m_PrevHistory.setEnabled(false);
				m_RevertToAction.setEnabled(false);				
			} else {
				m_NextHistory.setEnabled(true);
				m_PrevHistory.setEnabled(true);
				m_RevertToAction.setEnabled(true);				
			}
			m_ToCurrentAction.setEnabled(true);
			m_ApproveHistory.setEnabled(false);
		} else {
			int len = nodes.size(); 
			if(len == 0) {
				m_ApproveHistory.setEnabled(false);
				m_RevertToAction.setEnabled(false);
			} else if(len == 1) {
				m_ApproveHistory.setEnabled(true);
				m_RevertToAction.setEnabled(true);
			} else {
				m_ApproveHistory.setEnabled(true);
				m_RevertToAction.setEnabled(false);
			}
			m_NextHistory.setEnabled(false);
			m_PrevHistory.setEnabled(false);
		}
	}

	
	/***
	 * 
	 * @param state
	 */
	private void setGuiState(guiState state) {
		// Editing is off only in VIEW_HISTORY. The pregnancy box needs a female patient and
		// editing, and the date field also needs the box ticked. In VIEW_HISTORY every item, note
		// and chief concern button and approval are off. INITIALIZE turns Add on and Clear and
		// Overstrike off until a row is selected. NORMAL turns the Add buttons on and
		// return-to-today off, leaving Clear and Overstrike to the selection listeners.
		m_guiState = state;
		boolean _EDIT_OK = true;

		if(m_guiState == guiState.VIEW_HISTORY) {
			_EDIT_OK = false;
		}
		boolean _PREGNANT_OK = m_HistoryMgr.isPatientFemale();
		
		_PREGNANT_OK = _PREGNANT_OK && _EDIT_OK;
		m_PregnentCheckBox.setEnabled(_PREGNANT_OK);

		_PREGNANT_OK = _PREGNANT_OK && m_PregnentCheckBox.isSelected();
		
		m_DeliveryDateField.setEnabled(_PREGNANT_OK);
		
		m_HeartRate.setEnabled(_EDIT_OK);
		m_RespirationRate.setEnabled(_EDIT_OK);
		m_Systolic.setEnabled(_EDIT_OK);
		m_Diastolic.setEnabled(_EDIT_OK);
		m_Temperature.setEnabled(_EDIT_OK);
		
		m_DoctorContactPane.setEnabled(_EDIT_OK);
		
	
		m_YesHasCondition.setEnabled(_EDIT_OK);
		m_NoHasCondition.setEnabled(_EDIT_OK);
		m_IsAlertCheckBox.setEnabled(_EDIT_OK);
		m_ReviewOverrideCheck.setEnabled(_EDIT_OK);
		m_ReviewOverrideCombo.setEnabled(_EDIT_OK);
		m_ReviewOverrideTextF.setEnabled(_EDIT_OK);
		
		m_MedHistoryTable.setEnabled(_EDIT_OK);
		m_NoteHistoryTable.setEnabled(_EDIT_OK);
		m_ChiefConcernTable.setEnabled(_EDIT_OK);
		
		
		if(m_guiState == guiState.VIEW_HISTORY) {
			m_AddNewNote.setEnabled(false);
			m_ClearNote.setEnabled(false);
			m_OverStrikeNote.setEnabled(false);
			
			m_AddNewMed.setEnabled(false);
			m_ClearMed.setEnabled(false);
			m_OverStrikeMed.setEnabled(false);
			
			m_AddNewChiefCNote.setEnabled(false);
			m_ClearChiefCNote.setEnabled(false);
			m_OverStrikeChiefCNote.setEnabled(false);

			m_ApproveHistory.setEnabled(false);
			m_ToCurrentAction.setEnabled(true);
		} else if(m_guiState == guiState.INITIALIZE) {
			m_AddNewMed.setEnabled(true);
			m_ClearMed.setEnabled(false);
			m_OverStrikeMed.setEnabled(false);

			m_AddNewNote.setEnabled(true);
			m_ClearNote.setEnabled(false);
			m_OverStrikeNote.setEnabled(false);

			m_AddNewChiefCNote.setEnabled(true);
			m_ClearChiefCNote.setEnabled(false);
			m_OverStrikeChiefCNote.setEnabled(false);
			updateHistoryButtonStates(new LinkedList());
		} else if(m_guiState == guiState.NORMAL) {
			m_ToCurrentAction.setEnabled(false);
			
			m_AddNewMed.setEnabled(true);
			m_AddNewNote.setEnabled(true);			
			m_AddNewChiefCNote.setEnabled(true);
		}
	}
}
