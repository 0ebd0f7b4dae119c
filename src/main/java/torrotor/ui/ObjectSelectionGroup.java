package torrotor.ui;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

/**
 * Base of the object browser groups and of the settings tabs built from the same rows. A group is
 * a tool row (built by the subclass in createToolPanels) over a list of element rows. The element
 * rows are kept in m_ElementGroups under a group key; updateElements lays them out, optionally
 * under one header row per key. The rows call back into the group (selection, colour, eye, delete,
 * slider...), which the subclasses override.
 */
public abstract class ObjectSelectionGroup {

	/** Owner of the dialogs the rows open (colour chooser, confirmations). */
	private Frame m_DialogOwner;
	/** Key of the UI (module) the group belongs to. */
	protected String m_UIKey;
	/** Width of the rows. */
	protected int m_MaxWidth;
	/** Element rows by group key. */
	protected HashMap<String, Vector<ObjectSelectionElement>> m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
	/** Tool row, built in createToolPanels. */
	protected ObjectSelectionElement m_ToolElement;
	/** Holds the tool row. */
	protected JPanel m_ToolPanel;
	/** The whole group: tool panel and element panel. */
	protected JPanel m_BasePanel;
	/** Holds the element rows. */
	protected JPanel m_ElementPanel;
	/** Header rows of the groups, by group key, when laid out with headers. */
	protected HashMap<String, ObjectSelectionElement> m_HeaderElements = new HashMap<String, ObjectSelectionElement>();

	/**
	 * Null means the look and feel's panel background, which getColumnBackgroudColor looks up on
	 * each call.
	 */
	private Color m_ColumnBackgroundColor;
	private Color m_HeaderBackgroundColor = LAFConstants.DARK_BLUE;
	private Color m_SelectColor = LAFConstants.BACKGROUND;
	/** True while the element rows are hidden under the tool row. */
	private boolean m_Collapsed = false;
	/** True when the element panel is sized to all its rows (settings tabs). */
	private boolean m_FullSize = false;

	/**
	 * @param owner owner of the dialogs the rows open
	 * @param maxWidth width of the rows
	 * @param columnBackground background of the element rows; null for the panel background
	 */
	public ObjectSelectionGroup(Frame owner, int maxWidth, Color columnBackground) {
		m_DialogOwner = owner;
		m_MaxWidth = maxWidth;
		m_ColumnBackgroundColor = columnBackground;
		// createPanel runs here, before a subclass's field initializers and constructor body, so
		// its createToolPanels sees those fields unset.
		createPanel();
	}

	/**
	 * @param owner owner of the dialogs the rows open
	 * @param uiKey key of the UI the group belongs to
	 * @param maxWidth width of the rows
	 * @param columnBackground background of the element rows; null for the panel background
	 */
	public ObjectSelectionGroup(Frame owner, String uiKey, int maxWidth, Color columnBackground) {
		m_DialogOwner = owner;
		m_UIKey = uiKey;
		m_MaxWidth = maxWidth;
		m_ColumnBackgroundColor = columnBackground;
		createPanel();
	}

	/**
	 * Builds the group's panels anew: an empty base panel, the tool row of createToolPanels and an
	 * empty element panel. A subclass whose tool row depends on its own fields calls it again once
	 * they are set.
	 */
	public void createPanel() {
		// All three panels are new, so panels obtained earlier from getBasePanel or
		// getElementPanel are no longer shown. The element rows stay out until updateElements runs
		// again.
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_ElementPanel.setBackground(getColumnBackgroudColor());
		// The tool row goes in before the element panel is added, which keeps it on top.
		createToolPanels();
		m_BasePanel.add(m_ElementPanel);
		// The collapsed state survives a rebuild.
		m_ElementPanel.setVisible(!m_Collapsed);
		updateSize();
	}

	/**
	 * Lays out the rows of m_ElementGroups in the element panel, the group keys in alphabetical
	 * order.
	 * 
	 * @param sortElements sorts the rows of each group by their text first
	 * @param showGroupHeaders puts a header row with the group key over each group
	 */
	public void updateElements(boolean sortElements, boolean showGroupHeaders) {
		m_ElementPanel.removeAll();
		// Header rows are rebuilt on each layout, so only the current ones receive allSelected.
		m_HeaderElements.clear();
		if (m_ElementGroups != null) {
			ArrayList<String> keys = new ArrayList<String>(m_ElementGroups.keySet());
			// Sorted so the layout does not follow the HashMap's iteration order.
			Collections.sort(keys);
			for (String key : keys) {
				Vector<ObjectSelectionElement> elements = m_ElementGroups.get(key);
				// Sorts the stored Vector in place, so the new order also holds for later layouts
				// that do not sort.
				if (sortElements)
					Collections.sort(elements);
				if (showGroupHeaders) {
					ObjectSelectionElement header = new ObjectSelectionElement(this, m_MaxWidth);
					header.showColorButton(false);
					header.setHeaderColors(true);
					header.allowPanelSelecting(false);
					header.createHeaderElementPanel(key, key);
					m_HeaderElements.put(key, header);
					m_ElementPanel.add(header.getBasePanel());
				}
				for (ObjectSelectionElement element : elements) {
					// A row without a built panel is left out of the layout but stays in its
					// group.
					if (element.getBasePanel() != null)
						m_ElementPanel.add(element.getBasePanel());
				}
			}
		}
		updateSize();
		m_BasePanel.revalidate();
		m_BasePanel.repaint();
	}

	/**
	 * Removes all element rows.
	 */
	public void clearElements() {
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// Headers go as well, since updateElements rebuilds them from the now empty map.
		updateElements(false, false);
	}

	/**
	 * Sizes the element panel to all its rows, shown without collapsing (used where the element
	 * panel is placed on its own, as in the settings tabs).
	 */
	public void setFullSize() {
		m_FullSize = true;
		m_Collapsed = false;
		m_ElementPanel.setVisible(true);
		updateSize();
	}

	private void updateSize() {
		// A hidden element panel is not resized. BoxLayout gives an invisible child no size, so
		// the base panel then takes only the tool row's height.
		if (m_FullSize || m_ElementPanel.isVisible())
			LayoutTools.setComponentSize(m_ElementPanel, m_MaxWidth, m_ElementPanel.getPreferredSize().height);
		// Cleared first so that getPreferredSize below is computed by the layout again instead of
		// returning the size fixed last time. Otherwise the group would never grow or shrink.
		m_BasePanel.setMaximumSize(null);
		m_BasePanel.setMinimumSize(null);
		m_BasePanel.setPreferredSize(null);
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * @return the whole group: tool row and element rows
	 */
	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	/**
	 * @return the panel holding the element rows
	 */
	public JPanel getElementPanel() {
		return m_ElementPanel;
	}

	/**
	 * @return the height the group takes: the tool row, plus the element rows unless collapsed
	 */
	public int getHeight() {
		return m_BasePanel.getPreferredSize().height;
	}

	/**
	 * A double click on the tool row shows or hides the element rows.
	 */
	public void toolDoubleClicked() {
		m_Collapsed = !m_Collapsed;
		m_ElementPanel.setVisible(!m_Collapsed);
		updateSize();
		m_BasePanel.revalidate();
	}

	/**
	 * @return owner for the dialogs the rows open
	 */
	public Frame getDialogOwner() {
		return m_DialogOwner;
	}

	/**
	 * @return background of the element rows
	 */
	public Color getColumnBackgroudColor() {
		if (m_ColumnBackgroundColor == null)
			return javax.swing.UIManager.getColor("Panel.background");
		return m_ColumnBackgroundColor;
	}

	/**
	 * @return background of the tool and header rows
	 */
	public Color getHeaderBackgroudColor() {
		return m_HeaderBackgroundColor;
	}

	/**
	 * @return background of a pressed or toggled row
	 */
	public Color getSelectColor() {
		return m_SelectColor;
	}

	/**
	 * @param color background of a pressed or toggled row
	 */
	public void setSelectColor(Color color) {
		m_SelectColor = color;
	}

	/**
	 * The tool row's check box: checks or unchecks every row.
	 */
	protected void allSelected(boolean selected) {
		// Header rows are checked too, so their boxes match the rows.
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values()) {
			for (ObjectSelectionElement element : elements)
				element.setSelected(selected);
		}
		for (ObjectSelectionElement header : m_HeaderElements.values())
			header.setSelected(selected);
	}

	/**
	 * A header row's check box: checks or unchecks the rows of its group.
	 */
	protected void groupCheckboxSelected(String groupKey, boolean selected) {
		// A key with no rows is ignored.
		Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);
		if (elements == null)
			return;
		for (ObjectSelectionElement element : elements)
			element.setSelected(selected);
	}

	/**
	 * The tool row's eye: shows the state on every row's eye button.
	 */
	protected void allEyesSelected(boolean selected) {
		// The header rows' eye buttons are not touched.
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups.entrySet().iterator();
		while (it.hasNext()) {
			for (ObjectSelectionElement element : it.next().getValue())
				element.setEyeButtonSelected(selected);
		}
	}

	/** Builds the tool row into m_ToolPanel and adds m_ToolPanel to m_BasePanel. */
	protected abstract void createToolPanels();

	/** A row was clicked. */
	protected abstract void elementSelected(int id);

	/** A row's colour was chosen. */
	protected abstract void elementColorChanged(int id, Color color);

	/** The tool row's colour was chosen for the checked rows. */
	protected abstract void colorOfSelectedChanged(Color color);

	/** A row in toggle mode was toggled. */
	protected void elementToggled(int id, boolean toggled) {
	}

	/** A row's check box changed. */
	protected void elementCheckboxSelected(int id, boolean selected) {
	}

	/** The tool row's delete: the checked rows are to be deleted. */
	protected void deleteSelected() {
	}

	/** A row's delete button. */
	protected void deleteElement(int id) {
	}

	/** A row's properties button. */
	protected void onElementProperties(int id) {
	}

	/** A row's 2D button. */
	protected void on2D(int id) {
	}

	/** A row's 3D button. */
	protected void on3D(int id) {
	}

	/** The tool row's eye button. */
	protected void eyeSelected(boolean selected) {
	}

	/** A row's eye button. */
	protected void eyeSelected(int id, boolean selected) {
	}

	/** A row's vertical arrow button. */
	protected void verticalArrowSelected(int id, boolean selected) {
	}

	/** The tool row's lock button. */
	protected void lockSelected(boolean selected) {
	}

	/** The tool row's align button. */
	protected void alignSelected() {
	}

	/** A slider row moved; value is the raw slider value. */
	protected void sliderValueChanged(int id, int value) {
	}

	/** A row's comment was edited. */
	protected void commentValueChanged(int id, String comment) {
	}
}
