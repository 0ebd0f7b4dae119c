package cyrerex.datatips;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JList;

/**
 * An item of a list.
 */
class ListDataTipCell extends DataTipCell {

	private final JList<Object> m_List;
	private final int m_Index;

	ListDataTipCell(JList<Object> list, int index) {
		m_List = list;
		m_Index = index;
	}

	@Override
	Rectangle getCellBounds() {
		Rectangle r = m_List.getCellBounds(m_Index, m_Index);
		// getCellBounds answers null for an index out of range.
		return r == null ? new Rectangle() : r;
	}

	@Override
	Component getRendererComponent() {
		Object value = m_List.getModel().getElementAt(m_Index);
		// No focus, so the tip shows no focus border.
		return m_List.getCellRenderer().getListCellRendererComponent(m_List, value, m_Index,
				m_List.isSelectedIndex(m_Index), false);
	}

	@Override
	public boolean equals(Object o) {
		// The list is compared by identity, so items of two equal lists differ.
		return o instanceof ListDataTipCell && ((ListDataTipCell) o).m_List == m_List
				&& ((ListDataTipCell) o).m_Index == m_Index;
	}

	@Override
	public int hashCode() {
		// Uses identity like equals.
		return System.identityHashCode(m_List) * 31 + m_Index;
	}
}
