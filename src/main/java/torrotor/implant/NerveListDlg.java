/*
 * Lists the nerves (spline models) in a three-column table of name, colour and diameter, and keeps
 * it in step with model-change events from a PlanController. Event 7 moves the highlighted row,
 * event 6 reloads the whole list, and event 4 clears the highlight. Picking a row tells the
 * ActionController to activate that nerve. Rows follow the iteration order of the nerve map's
 * values, and both setValues and the selection listener depend on that same order to map rows to
 * nerves. A properties toggle opens a NervePropertiesDlg, and the delete button removes the
 * current nerve.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

public final class NerveListDlg extends RxDialog implements ModelChangeListener {

	/**
	 * Owner frame, also handed to NervePropertiesDlg as its owner.
	 */
	Frame m_DialogOwner;
	/**
	 * Keyed by Integer id and replaced as a whole on event 6; table row i shows the i-th value in
	 * this map's iteration order.
	 */
	private HashMap<Integer, SplineModel> m_Nerves;
	private ActionController m_Controller;

	ColorChooserDlg m_ColorDlg;
	NervePropertiesDlg m_NervePropDlg;
	JToggleButton m_PropButton;
	JButton m_DeleteButton;

	NerveTableModel m_NerveTableModel;
	JTable m_NerveTable;
	/**
	 * Toggle button that opened the dialog; both closing paths deselect it so it reflects the
	 * closed state.
	 */
	JToggleButton m_Source;
	/**
	 * Kept in a field so selectRow can detach and reattach it around programmatic selection.
	 */
	ListSelectionListener m_SelectionListener;
	/**
	 * Id of the current nerve, used by setValues to find the row to highlight again after a
	 * reload.
	 */
	private int m_CurrentId;
	/**
	 * Key passed to setNerveDrawing when a nerve is deleted.
	 */
	private String m_UIKey;

	/**
	 * Constructor
	 * @param f
	 * @param comp
	 * @param contro
	 * @param key
	 */
	public NerveListDlg(Frame f, Component comp, ActionController contro, String key) {
		super(f, ResImg3D.L_NERVE_LIST, false, true);
		m_Nerves = new HashMap<Integer, SplineModel>();
		m_DialogOwner = f;
		// The cast requires comp to be a JToggleButton and throws ClassCastException for any other
		// component type.
		m_Source = (JToggleButton)comp;
		m_Controller = contro;
		m_UIKey = key;

		// Built before positioning, because the packed height is used to place the dialog below.
		createPanel();

		if (f != null) {
			setLocationRelativeTo(f);
		} else if (comp != null) {
			// Without an owner frame, the dialog is placed at the source component's screen
			// position, shifted down by half the dialog's height; getLocationOnScreen needs the
			// component to be showing.
			Point p = new Point(comp.getLocationOnScreen());
			p.y += getHeight() / 2;
			setLocation(p);
		}
	}

	/**
	 * Handles OK Action
	 */
	protected void onOK() {
		m_Source.setSelected(false);
		dispose();
	}

	/**
	 * Returns Help code to be shown in the dialog
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Handles Cancel Action
	 */
	protected void onCancel() {
		m_Source.setSelected(false);
		dispose();
	}

	public void modelChangePerformed(ModelChangeEvent e) {
		int id = e.getID();
		// For event 7, read the controller's current id and highlight its row, or clear the
		// highlight if the map has no such key.
		if (id == 7) {
			m_CurrentId = ((PlanController) e.getSource()).getCurrentId();
			Integer inte = new Integer(m_CurrentId);
			if (m_Nerves.containsKey(inte)) {
				// Counts the values that come before the first one whose getId matches; for
				// example, a match on the third value gives i = 2.
				Iterator iter = m_Nerves.values().iterator();
				int i = 0;
				while (iter.hasNext() && ((SplineModel)iter.next()).getId() != m_CurrentId)
					i++;
				selectRow(i);
			}
			else selectRow(-1);
		} else if (id == 6) {
			// For event 6, take the controller's whole nerve map and rebuild the rows.
			m_Nerves = ((PlanController) e.getSource()).getNerves();
			setValues();
		} else if (id == 4) {
			m_CurrentId = ((PlanController) e.getSource()).getCurrentId();
			// Clearing goes around selectRow, but the listener ignores empty selections, so this
			// does not call activateNerve.
			m_NerveTable.clearSelection();
		}
	}

	/**
	 * Displays nerve values
	 */
	public void setValues() {
		try {
			// Rows are filled in the same values() order that the selection listener uses; sel
			// stays -1 when no nerve has m_CurrentId, which clears the highlight.
			Object[][] data = new Object[m_Nerves.size()][3];
			int i = 0;
			int sel = -1;
			Iterator iter = m_Nerves.values().iterator();
			while (iter.hasNext()) {
				SplineModel nerv = (SplineModel) iter.next();
				data[i][0] = nerv.getName();
				data[i][1] = nerv.getColor();
				// Boxed so that getColumnClass reports Double for the diameter column.
				data[i][2] = new Double(nerv.getDiameter_mm());
				if (nerv.getId() == m_CurrentId) sel = i;
				i++;
			}
			// setData fires a data change, which drops the table selection, so the row is selected
			// again afterwards.
			m_NerveTableModel.setData(data);
			selectRow(sel);
		} catch (Exception e) {
			// A failure before setData leaves the previous rows on screen.
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Highlights row r, or clears the highlight for -1, with the listener detached so that
	 * redisplay does not call activateNerve again. A row outside the table makes
	 * setRowSelectionInterval throw IllegalArgumentException.
	 */
	private void selectRow(int r) {
		ListSelectionModel lsm = m_NerveTable.getSelectionModel();
		lsm.removeListSelectionListener(m_SelectionListener);
		if (r != -1) m_NerveTable.setRowSelectionInterval(r, r);
		else m_NerveTable.clearSelection();
		lsm.addListSelectionListener(m_SelectionListener);
	}

	private void createPanel() {
		Container contentPane = getContentPane();

		// create main panel containing all other panels
		JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		////////////// nerve table panel /////////////////
		m_NerveTable = new JTable();
		m_NerveTableModel = new NerveTableModel();
		m_NerveTable.setModel(m_NerveTableModel);
		m_NerveTable.setPreferredScrollableViewportSize(new Dimension(300, 70));
		m_NerveTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_NerveTable.setColumnSelectionAllowed(false);
		m_NerveTable.setRowSelectionAllowed(true);

		m_SelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {

				// Ignores intermediate events, for example during a drag, and acts only once the
				// selection settles.
				if (evt.getValueIsAdjusting()) return;
				ListSelectionModel lsm = (ListSelectionModel)evt.getSource();
				if (!lsm.isSelectionEmpty()) {
					int sel = lsm.getMinSelectionIndex();
					// Maps a row index to a nerve by its position in values().toArray(), which
					// matches the order setValues used as long as m_Nerves has not been replaced
					// since then.
					SplineModel nerv = (SplineModel) m_Nerves.values().toArray()[sel];
					m_Controller.activateNerve(nerv.getId());
				}
			}
		};
		m_NerveTable.getSelectionModel().addListSelectionListener(m_SelectionListener);

		JScrollPane pane = new JScrollPane(m_NerveTable);
		// Colour cells use ColorRenderer because getColumnClass reports Color for column 1, taken
		// from row 0's value.
		m_NerveTable.setDefaultRenderer(Color.class, new ColorRenderer(true));

		mainPanel.add(pane);
		mainPanel.add(PanelFactory.createSeparatorY());

		///////////// property button panel
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PropButton = new JToggleButton(ResImg.L_PROPERTIES);
		m_PropButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_PropButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("NerveProperties button " + m_PropButton.isSelected());
				// Refreshes the properties dialog's fields before showing it.
				m_NervePropDlg.setValues();
				m_NervePropDlg.setVisible(true);
			}
		});
		//create property editing dialog
		m_NervePropDlg = new NervePropertiesDlg(m_DialogOwner, m_Controller);
		m_NervePropDlg.setSource(m_PropButton);
		buttonPanel.add(m_PropButton);

		buttonPanel.add(PanelFactory.createFillerX());

		m_DeleteButton = new JButton(ResImg.L_DELETE);
		m_DeleteButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_DeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Deletes the current nerve, then turns off nerve drawing for this dialog's UI
				// key.
				m_Controller.deleteCurrentNerve();
				m_Controller.setNerveDrawing(m_UIKey, false);
			}
		});
		buttonPanel.add(m_DeleteButton);

		LayoutTools.makeSameSize(new JComponent[] { m_PropButton, m_DeleteButton }, (short) 4);
		buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		mainPanel.add(buttonPanel);
		contentPane.add(mainPanel);
		// add ok and cancel buttons underneath mainPanel
		addOkCancelPanel();
		// Only one button remains: OK is hidden and Cancel is relabelled Close, and both handlers
		// deselect the source and dispose.
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();
		// if text length is greater than the dialog's width, resize
		String title = getTitle();
		// Measures the title in the content pane's font plus a 28 px margin. If a title needs 250
		// px, then 278 is compared with the packed width; if the pane is 260 wide, it is widened
		// to 278 at its minimum height.
		Graphics g = contentPane.getGraphics();
		int textWidth = (int) g.getFontMetrics().getStringBounds(title, g).getWidth() + 28;
		if (textWidth > contentPane.getWidth()) {
			setResizable(true);
			Dimension dim = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(textWidth, dim.height));
			contentPane.setMaximumSize(new Dimension(textWidth, dim.height));
			contentPane.setPreferredSize(new Dimension(textWidth, dim.height));
			contentPane.setSize(new Dimension(textWidth, dim.height));
			// Resizable is switched on only while sizing and is left off within this branch.
			setResizable(false);
		}
		// The second pack applies the widened preferred size.
		pack();
	}

	// Render Colors
	class ColorRenderer extends JLabel implements TableCellRenderer {

		/**
		 * Borders are created on first use and then cached, in the table's selection or background
		 * colour at that moment.
		 */
		Border unselectedBorder = null;
		Border selectedBorder = null;

		boolean isBordered = true;

		public ColorRenderer(boolean isBordered) {
			this.isBordered = isBordered;
			setOpaque(true); //MUST do this for background to show up.
		}

		public Component getTableCellRendererComponent(JTable table,
				Object color, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The cell value must be a Color, or the cast fails; the tooltip lists its red, green
			// and blue components.
			Color newColor = (Color) color;
			setBackground(newColor);
			if (isBordered) {
				if (isSelected) {
					if (selectedBorder == null) {
						selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
															table.getSelectionBackground());
					}
					setBorder(selectedBorder);
				} else {
					if (unselectedBorder == null) {
						unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
															table.getBackground());
					}
					setBorder(unselectedBorder);
				}
			}

			setToolTipText(ResImg.L_RGB_VALUE + ": " +
					newColor.getRed() + ", "
					+ newColor.getGreen() + ", "
					+ newColor.getBlue());
			return this;
		}
	}

	/**
	 * Read-only model over a row-major Object[][], where each row holds name, Color and Double
	 * diameter.
	 */
	class NerveTableModel extends AbstractTableModel {

		private String[] columnNames = { ResImg.L_NAME, ResImg.L_COLOR, ResImg.L_DIAMETER};

		private Object[][] m_Data;

		/**
		 * Constructor, starts with an empty data matrix of 3 columns
		 */
		public NerveTableModel() {
			super();
			// Holds zero rows until setData, so the table starts empty.
			m_Data = new Object[0][3];
		}

		/**
		 * Sets the data, an MxN Object array matrix, where M is rows and N columns
		 * @param data
		 */
		public void setData(Object[][] data) {
			// Rows should have three entries to match columnNames, because getValueAt indexes them
			// directly.
			m_Data = data;
			fireTableDataChanged();
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @return   int
		 */
		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @return   int
		 */
		public int getRowCount() {
			return m_Data.length;
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @param   column  Index
		 * @return   String
		 */
		public String getColumnName(int column) {
			return columnNames[column];
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @param   row     Index
		 * @param   column  Index
		 * @return   Object
		 */
		public Object getValueAt(int row, int column) {
			return m_Data[row][column];
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @param   column  Index
		 * @return   Class
		 */
		public Class getColumnClass(int column) {
			// The column class comes from the value in row 0, or Object when that value is null;
			// this is how column 1 gets ColorRenderer.
			Object o = getValueAt(0, column);
			return o == null ?
				Object.class :
				o.getClass();
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @param   row     Index
		 * @param   column  Index
		 * @return   boolean
		 */
		public boolean isCellEditable(int row, int column) {
			// No cell can be edited from the table, although setValueAt still lets code replace
			// values.
			return false;
		}

		/**
		 * Method inherited from AbstractTableModel
		 * @param   newValue  Value
		 * @param   row       Index
		 * @param   column    Index
		 */
		public void setValueAt(Object newValue, int row, int column) {
			m_Data[row][column] = newValue;
			fireTableCellUpdated(row, column);
		}
	}
}
