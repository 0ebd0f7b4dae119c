package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;

/**
 * Makes a module's tool bar collapsible: the panel takes the tool bar's place in its parent,
 * holds it, and adds a thin handle below it; a click on the handle hides the tool bar, and
 * another shows it again. Whether a tool bar is collapsed is remembered per tool bar id while the
 * program runs; on a screen too low for the full layout the tool bar starts collapsed.
 */
public class HidingPanel extends JPanel {

	/** Height of the handle in pixels. */
	private static final int HANDLE_HEIGHT = 7;

	/** Collapsed state per tool bar id. */
	private static final Map<Integer, Boolean> m_Collapsed = new HashMap<Integer, Boolean>();

	/** The tool bar. */
	private final JPanel m_Panel;

	/** The module the tool bar belongs to, laid out again when the tool bar hides or shows. */
	private final JComponent m_Module;

	/** The tool bar's id. */
	private final int m_ToolBarID;

	/**
	 * Puts the new panel in the place of the tool bar in its parent.
	 * @param app the application
	 * @param panel the tool bar
	 * @param module the module showing the tool bar
	 * @param toolBarID the tool bar's id (one of the main tool bar ids)
	 */
	public HidingPanel(IRxApplication app, JPanel panel, JComponent module, int toolBarID) {
		super(new BorderLayout());
		m_Panel = panel;
		m_Module = module;
		m_ToolBarID = toolBarID;
		setOpaque(false);
		setAlignmentX(panel.getAlignmentX());
		setAlignmentY(panel.getAlignmentY());

		Container parent = panel.getParent();
		if (parent != null) {
			// The tool bar's position is kept, so the new panel takes exactly its slot.
			int index = -1;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				if (parent.getComponent(i) == panel) {
					index = i;
				}
			}
			LayoutManager layout = parent.getLayout();
			// In a BorderLayout the region is what counts, and the index is not passed. In other
			// layouts the old index is used.
			Object constraints = layout instanceof BorderLayout ? ((BorderLayout) layout).getConstraints(panel) : null;
			parent.remove(panel);
			parent.add(this, constraints, constraints == null ? index : -1);
		} else if (module != null) {
			// a tool bar not placed in its module yet goes on top of it
			module.add(this, 0);
		}
		// The tool bar is added only after it left its parent, because a component has one parent
		// at a time.
		add(panel, BorderLayout.CENTER);

		JPanel handle = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// a small triangle pointing where a click moves the tool bar
				int cx = getWidth() / 2;
				int h = getHeight();
				g.setColor(Color.WHITE);
				// A visible tool bar shows a triangle pointing up, the way a click moves it; a
				// hidden one shows a triangle pointing down.
				if (m_Panel.isVisible()) {
					g.fillPolygon(new int[] { cx - 5, cx + 5, cx }, new int[] { h - 2, h - 2, 1 }, 3);
				} else {
					g.fillPolygon(new int[] { cx - 5, cx + 5, cx }, new int[] { 1, 1, h - 2 }, 3);
				}
			}
		};
		handle.setBackground(panel.getBackground());
		handle.setPreferredSize(new Dimension(10, HANDLE_HEIGHT));
		handle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		handle.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click on a visible tool bar hides it, and a click on a hidden one shows it.
				setCollapsed(m_Panel.isVisible());
			}
		});
		add(handle, BorderLayout.SOUTH);

		// A state remembered for this id wins over the small-screen default. The map is static, so
		// every panel with the same id shares it.
		Boolean collapsed = m_Collapsed.get(toolBarID);
		if (collapsed == null) {
			collapsed = app != null && app.isInSmallYMode();
		}
		setCollapsed(collapsed);
	}

	/**
	 * The tool bar keeps its height; the module's page below it takes the rest.
	 */
	@Override
	public Dimension getMaximumSize() {
		// The maximum height is the preferred height, so a box layout does not stretch the tool
		// bar.
		return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
	}

	/**
	 * Hides or shows the tool bar.
	 * @param collapsed true to hide it
	 */
	private void setCollapsed(boolean collapsed) {
		m_Collapsed.put(m_ToolBarID, collapsed);
		m_Panel.setVisible(!collapsed);
		revalidate();
		repaint();
		// The module is laid out again, so the page below takes or gives up the freed height.
		if (m_Module != null) {
			m_Module.revalidate();
		}
	}

}
