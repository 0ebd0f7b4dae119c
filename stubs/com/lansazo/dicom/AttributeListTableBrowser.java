package com.lansazo.dicom;

import javax.swing.JTable;

/**
 * Stand-in for the DICOM toolkit's attribute browser: a read-only table over an
 * AttributeListTableModel.
 */
public class AttributeListTableBrowser extends JTable {
	private static final long serialVersionUID = 1L;

	/** @param model the attributes to show */
	public AttributeListTableBrowser(AttributeListTableModel model) {
		super(model);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
