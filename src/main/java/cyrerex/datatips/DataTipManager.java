package cyrerex.datatips;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

/**
 * Gives tables, lists and trees data tips: the whole content of a cut-off cell, shown over the
 * cell while the pointer rests on it. One manager serves the application.
 */
public class DataTipManager {

	/**
	 * Client property marking a component as registered; it holds its listener.
	 */
	private static final String LISTENER_KEY = "DataTipManager.listener";
	private static DataTipManager m_Instance;

	private DataTipManager() {
	}

	/** The shared manager. */
	public static synchronized DataTipManager get() {
		if (m_Instance == null) {
			m_Instance = new DataTipManager();
		}
		return m_Instance;
	}

	/** Gives the table's cells data tips. */
	public void register(JTable table) {
		install(table, new TableDataTipListener());
	}

	/** Gives the list's items data tips. */
	public void register(JList<?> list) {
		install(list, new ListDataTipListener());
	}

	/** Gives the tree's rows data tips. */
	public void register(JTree tree) {
		install(tree, new TreeDataTipListener());
	}

	/**
	 * Registering the same component twice keeps one listener.
	 */
	private void install(JComponent c, DataTipListener listener) {
		// Any later registration is ignored and the first listener stays.
		if (c.getClientProperty(LISTENER_KEY) != null) {
			return;
		}
		c.putClientProperty(LISTENER_KEY, listener);
		// Both are needed: presses and exits come through one, moves and drags through the other.
		c.addMouseListener(listener);
		c.addMouseMotionListener(listener);
	}
}
