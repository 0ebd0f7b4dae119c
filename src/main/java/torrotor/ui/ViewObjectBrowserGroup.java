package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import torrotor.module.ImageController;

import sellemex.types.CView3d;

/**
 * Object browser group listing the stored views of the module ("number:key:name" view names).
 * Clicking a row restores the view; rows can be deleted one by one or checked and deleted
 * together.
 */
public class ViewObjectBrowserGroup extends ObjectSelectionGroup {

	private static final String GROUP_KEY = "Views";

	private AbstractUI m_ParentUI;
	private Vector<CView3d> m_Views = new Vector<CView3d>();

	/**
	 * @param imageController image controller of the module
	 * @param parentUI UI the group is shown in
	 * @param uiKey key of that UI
	 * @param maxWidth width of the rows
	 */
	public ViewObjectBrowserGroup(ImageController imageController, AbstractUI parentUI, String uiKey, int maxWidth) {
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_ParentUI = parentUI;
		m_UIKey = uiKey;
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.createToolPanel(GROUP_KEY);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds the rows from the views; a row's id is the view's index in the list.
	 */
	public void updateViews(Vector<CView3d> views) {
		// A copy is kept because row ids are indices into m_Views. They stay valid until the next
		// update, even if the caller's vector changes.
		m_Views = views == null ? new Vector<CView3d>() : new Vector<CView3d>(views);
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		for (int i = 0; i < m_Views.size(); i++) {
			String name = m_Views.get(i).getViewName();
			// the name is "number:key:label"; the label is shown
			String[] parts = name.split(":");
			if (parts.length > 2)
				name = parts[2];
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showColorButton(false);
			element.showDeleteButton(true);
			element.createBasicElementPanel(i, name, null);
			elements.add(element);
		}
		// With no views, no group is put, so no empty header appears.
		if (!elements.isEmpty())
			m_ElementGroups.put(GROUP_KEY, elements);
		updateElements(true, false);
		m_ParentUI.updateObjectBrowserSize();
	}

	@Override
	protected void elementSelected(int id) {
		CView3d view = m_Views.get(id);
		// A view with a sub view for index 1 sets index 0 from itself and index 1 from that sub
		// view.
		if (view.hasSubImageViews(1)) {
			m_ParentUI.setView(0, view, false, true);
			m_ParentUI.setView(1, view.getSubImageView(1), true, false);
		} else {
			m_ParentUI.setView(0, view, true, true);
		}
	}

	@Override
	protected void deleteElement(int id) {
		m_ParentUI.deleteView(m_Views.get(id));
	}

	@Override
	protected void deleteSelected() {
		Vector<String> names = new Vector<String>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			for (ObjectSelectionElement element : entry.getValue()) {
				if (element.isCheckboxSelected())
					names.add(m_Views.get(element.getId()).getViewName());
			}
		}
		if (!names.isEmpty())
			m_ParentUI.deleteViews(names);
		// The tool row's check is cleared once the checked rows are handled.
		m_ToolElement.setSelected(false);
	}

	@Override
	protected void elementColorChanged(int id, Color color) {
	}

	@Override
	protected void colorOfSelectedChanged(Color color) {
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		// Double-clicking the tool row expands or collapses the group, so the browser is resized.
		m_ParentUI.updateObjectBrowserSize();
	}
}
