package sytavio.txplan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxDialog;

import sytavio.enums.ToothSiteType;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;

import vallanix.tools.LoginDialog;

/**
 * Implements a site search dialog.
 */
public class SiteSearchDialog extends RxDialog {

	// The primary tabbed pane
	JTabbedPane m_Pane;

	// The panel for site entry
	JTextField m_Site;

	// The button to initiate the search
	JButton m_Find;

	// The source of all selections for the sites:
	StubTableModel m_StepOneSource = new StubTableModel(0, 1);

	// Result model for step one groups
	StubTableModel m_StepOneGroups = new StubTableModel(0, 1);

	// Result model for step two groups
	StubTableModel m_StepTwoGroups = new StubTableModel(0, 1);

	// Result model for step two options
	StubTableModel m_StepTwoOptions = new StubTableModel(0, 1);

	// Result model for step three options
	StubTableModel m_StepThreeOptions = new StubTableModel(0, 1);

	// Result model for step three plans
	StubTableModel m_StepThreePlans = new StubTableModel(0, 1);

	// Result model for step four plans
	StubTableModel m_StepFourPlans = new StubTableModel(0, 1);

	// The table for the display
	JTable m_Table;

	// The parent treatment plan panel
	TreatmentPlanPanel m_Panel;

	/**
	 * Constructs the site search dialog.
	 *
	 * @param parent    the parent frame window
	 * @param title     the title of the window
	 * @param tabs      the tabbed pane on the treatment plan
	 * @param model     the data model to search
	 * @param panel     the parent plan panel
	 */
	public SiteSearchDialog(Frame parent, String title,
							final JTabbedPane tabs, final TreatmentPlanDataModel model,
							TreatmentPlanPanel panel) {
		// The dialog is non-modal, so the treatment tabs stay usable while results are open.
		super(parent, title, false, true);
		m_Panel = panel;
		m_Pane = tabs;

		// The search panel
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));

		// The search field entry
		m_Site = new JTextField(15);
		panel1.add(m_Site);
		panel1.add(Box.createHorizontalStrut(2));

		// The lookup button
		m_Find = new JButton(new AbstractAction("Find") {
			public void actionPerformed(ActionEvent ae) {
				// First, gather all the steps for the first screen:
				m_StepOneSource = new StubTableModel(0, 1);
				// The input is split on commas and on spaces, and whichever split gives more
				// pieces is used; "11,12" and "11 12" both yield two numbers.
				String pieces[] = m_Site.getText().split(",");
				String pieces2[] = m_Site.getText().split(" ");
				if (pieces.length > pieces2.length) {
					pieces2 = pieces;
				} else {
					pieces = pieces2;
				}
				for (String s : pieces) {
					// Commas and surrounding spaces are dropped from each piece; a piece that is
					// empty or not a number is skipped.
					int i;
					try {
						i = Integer.parseInt(s.replace(",", "").trim());
					} catch (NumberFormatException e) {
						continue;
					}
					// Only FDI tooth numbers from 11 to 48 are searched; numbers outside that
					// range are skipped silently.
					if (i >= 11 && i <= 48) {
						ToothSiteType site = ToothSiteType.fromFDIInt(i);
						for (NonProblem n : model.m_NonProblems) {
							if (n.getNote() != null && n.getNote().getSelection() != null) {
								if (n.getNote().getSelection().contains(site)) {
									// Each match becomes one row carrying its step number and the
									// tree that holds it, so Go To can switch tabs and select the
									// node.
									StubTableModel modelTemp = m_StepOneSource;
									Object obj[] = new Object[]{new RowData("Exam Findings", n, 1, m_Panel.m_PListTree)}; 
									modelTemp.addRow(obj);
								}
							}
						}
						for (Problem p : model.m_Problems) {
							if (p.getNote() != null && p.getNote().getSelection() != null) {
								if (p.getNote().getSelection().contains(site)) {
									StubTableModel modelTemp = m_StepOneSource;
									Object obj[] = new Object[]{new RowData(TreatmentPlanDataModel.getCategories()[2], p, 2, m_Panel.m_SourceTree)}; 
									modelTemp.addRow(obj);
								}
							}
						}
						for (Node n : model.m_TreatedProblems) {
							if (n.getNote() != null && n.getNote().getSelection() != null) {
								if (n.getNote().getSelection().contains(site)) {
									StubTableModel modelTemp = m_StepOneSource;
									Object obj[] = new Object[]{new RowData(TreatmentPlanDataModel.getCategories()[7], n, 2, m_Panel.m_SourceTree)}; 
									modelTemp.addRow(obj);
								}
							}
						}
						for (Group g : model.m_Groups) {
							for (Node n : g.m_Problems) {
								if (n.getNote() != null && n.getNote().getSelection() != null) {
									// A grouped problem is listed twice, once for step 2 and once
									// for step 3, since it can be reached from both trees.
									if (n.getNote().getSelection().contains(site)) {
										StubTableModel modelTemp = m_StepOneSource;
										String name = g.getName();
										Object obj[] = new Object[]{new RowData(name, n, 2, m_Panel.m_GroupingTree)}; 
										modelTemp.addRow(obj);
										obj = new Object[]{new RowData(name, n, 3, m_Panel.m_OptionalizingTree)};
										modelTemp.addRow(obj);
									}
								}
							}
						}
						for (Group g : model.m_Groups) {
							for (Option o : g.m_Options) {
								for (Treatment t : o.m_Treatments) {
									if (t.getSelection() != null) {
										// A treatment in a group option is listed for step 3 and
										// again for step 4.
										if (t.getSelection().contains(site)) {
											StubTableModel modelTemp = m_StepOneSource;
											String name = g.getName() + " " + o.getName();
											Object obj[] = new Object[]{new RowData(name, t, 3, m_Panel.m_OptionsTree)}; 
											modelTemp.addRow(obj);
											obj = new Object[]{new RowData(name, t, 4, m_Panel.m_PlanningTree)};
											modelTemp.addRow(obj);
										}
									}
								}
							}
						}
						for (Plan pla : model.m_Plans) {
							for (Option o : pla.m_Options) {
								for (Treatment t : o.m_Treatments) {
									if (t.getSelection() != null) {
										if (t.getSelection().contains(site)) {
											StubTableModel modelTemp = m_StepOneSource;
											String name = pla.getName() + " " + o.getName();
											Object obj[] = new Object[]{new RowData(name, t, 4, m_Panel.m_PlanningTree)}; 
											modelTemp.addRow(obj);
										}
									}
								}
							}
						}
					}
				}
				// A new model is built on each search and swapped into the table, so earlier
				// results are never carried over.
				m_StepOneSource.sortData();
				m_Table.setModel(m_StepOneSource);
			}
		});
		panel1.add(m_Find);

		panel1.setAlignmentX(LEFT_ALIGNMENT);
		panel1.setAlignmentY(TOP_ALIGNMENT);
		this.add(panel1);

		// The first step source:
		JPanel panelX = new JPanel();
		panelX.setLayout(new BoxLayout(panelX, BoxLayout.Y_AXIS));
		// The index passed here is not used; each row holds its own tab.
		addResultPanel(panelX, m_StepOneSource, "Search Results", 1);
		panelX.setAlignmentX(LEFT_ALIGNMENT);
		panelX.setAlignmentY(TOP_ALIGNMENT);
		this.add(panelX);

		// The ok/cancel panel:
		addOkCancelPanel();
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText("Close");

		// The default button:
		rootPane.setDefaultButton(m_Find);

		// Paint it
		pack();

		// Center it on the parent
		LoginDialog.centerOnComponent(parent, this);
	}

	/**
	 * Adds one of the results panels to the screen:
	 *
	 * @param parent the parent panel
	 * @param model  the table model
	 * @param label  the label for the panel
	 * @param index  the tab index for the event
	 */
	private void addResultPanel(JPanel parent, StubTableModel model,
								String label, final int index) {
		JPanel panel = new JPanel();
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
		panel.setBorder(BorderFactory.createTitledBorder(label));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JPanel panel1 = new JPanel();
		panel1.setAlignmentX(LEFT_ALIGNMENT);
		panel1.setAlignmentY(TOP_ALIGNMENT);
		// Add the table:
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
		JTable table = new JTable(model);
		// m_Table must refer to this table, because both Find and Go To act on it; a second result
		// panel would replace it.
		m_Table = table;
		table.setGridColor(Color.WHITE);
		table.setBackground(Color.WHITE);
		table.setTableHeader(null);
		JScrollPane table1 = new JScrollPane(table);
		table1.getViewport().setBackground(Color.WHITE);
		table1.setPreferredSize(new Dimension(table1.getPreferredSize().width, 200));
		table1.setMaximumSize(new Dimension(table1.getPreferredSize().width, 200));
		panel1.add(table1);
		JButton button = new JButton(new AbstractAction("Go To") {
			public void actionPerformed(ActionEvent ae) {
				int row = m_Table.getSelectedRow();
				if (row < 0) {
					return;
				}
				// The raw RowData is read through getSuperValueAt, because getValueAt returns only
				// the display string.
				RowData data = (RowData) ((StubTableModel) m_Table.getModel()).getSuperValueAt(row, 0);
				// First, kick the result to the correct tab
				m_Pane.setSelectedIndex(data.m_Tab);
				// Then, find the correct node in the classification tree.
				Object nodesToNode[] = ((BaseTreeModel) data.m_Tree.getModel()).getPathTo(data.m_Node);
				if (nodesToNode != null && nodesToNode.length > 0) {
					TreePath path = new TreePath(nodesToNode);
					if (path != null && path.getPathCount() > 0) {
						// getRowForPath is negative when the path is hidden under a collapsed
						// parent; selection is then skipped, but scrolling still expands and shows
						// the path.
						int row2 = data.m_Tree.getRowForPath(path);
						if (row2 >= 0) {
							data.m_Tree.setSelectionRow(row2);
						}
						data.m_Tree.scrollPathToVisible(path);
					} else {
						System.out.println("SiteSearchDialog:no path to:" + data.m_Node.getName());
					}
					System.out.println("SiteSearchDialog:no path to:" + data.m_Node.getName());
				}
			}
		});
		button.setAlignmentX(LEFT_ALIGNMENT);
		button.setAlignmentY(TOP_ALIGNMENT);

		panel.add(panel1);
		panel.add(button);

		parent.add(panel);
	}

	/**
	 * Called when OK is pressed.
	 */
	public void onOK() {
		setVisible(false);
	}

	/**
	 * Gets the help code for the website.
	 *
	 * @return the help code
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Defines a stub table model to take the string values and locations.
	 */
	class StubTableModel extends DefaultTableModel {

		/**
		 * Constructs a new TM.
		 *
		 * @param ra the number of rows
		 * @param cc the number of columns
		 */
		public StubTableModel(int ra, int cc) {
			super(ra, cc);
		}

		/**
		 * Gets the entry at the array.
		 *
		 * @param row the row to get
		 * @param col the column to get
		 * @return the object at that location
		 */
		public Object getValueAt(int row, int col) {
			// Each cell must hold a RowData; any other value causes a ClassCastException here.
			RowData string = ((RowData) super.getValueAt(row, col));
			String extra = string.m_Node.getName();
			if (string.m_Node instanceof Treatment) {
				extra = TreatmentPlanPanel.printTreatment((Treatment) string.m_Node);
			}
			// For example, tab 2, text "Findings" and node "Caries" display as "Step 2. Findings
			// Caries".
			return "Step " + string.m_Tab + ". " + string.m_Text + " " + extra;
		}

		/**
		 * Gets the data as a shorthand.
		 *
		 * @param row the row to get
		 * @param col the column to get
		 * @return the data at row,col
		 */
		public Object getSuperValueAt(int row, int col) {
			return super.getValueAt(row, col);
		}

		/**
		 * Result cells are not editable.
		 *
		 * @param row the row
		 * @param col the column
		 * @return false
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}


		/**
		 * Leaves the rows in the order they were found.
		 */
		public void sortData() {
		}

	}

	/**
	 * Defines a structure for use in the table.
	 */
	class RowData {

		// The label for the tab
		public String m_Text;

		// The object that was found that matched the search request
		public Node m_Node;

		// The tab index of the step
		public int m_Tab;

		// The tree containing the node to be selected
		public TreeTableCellRenderer m_Tree;

		public RowData(String string, Node object, int index, TreeTableCellRenderer tree) {
			m_Text = string;
			m_Node = object;
			m_Tab = index;
			m_Tree = tree;
		}
	}
}
