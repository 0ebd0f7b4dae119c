package com.lansazo.dicom;

import java.util.HashSet;

import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the DICOM toolkit's table model of an attribute list: one row per attribute with
 * its tag, VR, name and values; include and exclude sets of tags filter the rows.
 */
public class AttributeListTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** Number of rows shown. */
	protected int rowCount;
	/** Number of columns. */
	protected int columnCount;
	/** The column titles. */
	protected String[] columnNames;
	/** The cells, data[row][column]. */
	protected Object[][] data;
	/** Tags to show, or null for all. */
	protected HashSet includeList;
	/** Tags never to show, or null. */
	protected HashSet excludeList;

	/** An empty model. */
	public AttributeListTableModel() {
		initializeModelFromAttributeList(null);
	}

	/** @param list the attributes to show */
	public AttributeListTableModel(AttributeList list) {
		this(list, null, null);
	}

	/**
	 * @param list the attributes to show
	 * @param include tags to show (AttributeTag), or null for all
	 * @param exclude tags to leave out (AttributeTag), or null
	 */
	public AttributeListTableModel(AttributeList list, HashSet include, HashSet exclude) {
		includeList = include;
		excludeList = exclude;
		initializeModelFromAttributeList(list);
	}

	/**
	 * @return true when the tag passes the include and exclude sets; group lengths and item tags
	 *         are never shown
	 */
	protected boolean isAcceptable(HashSet include, HashSet exclude, AttributeTag tag, byte[] vr) {
		if (tag == null) return false;
		if (tag.getElement() == 0 || tag.getGroup() == 0xFFFE) return false;
		if (include != null && !include.contains(tag)) return false;
		if (exclude != null && exclude.contains(tag)) return false;
		return true;
	}

	/** Fills the rows from a list (tag, VR, name, values). */
	public void initializeModelFromAttributeList(AttributeList list) {
		columnNames = new String[] { "Tag", "VR", "Name", "Value" };
		columnCount = columnNames.length;
		rowCount = 0;
		if (list == null) {
			data = new Object[0][];
		} else {
			data = new Object[list.size()][];
			DicomDictionary dict = list.getDictionary();
			for (Attribute a : list.values()) {
				if (!isAcceptable(includeList, excludeList, a.getTag(), a.getVR())) continue;
				String name = dict.getNameFromTag(a.getTag());
				data[rowCount++] = new Object[] { a.getTag().toString(), ValueRepresentation.getAsString(a.getVR()),
					name == null ? "" : name, a.getDelimitedStringValuesOrEmptyString() };
			}
		}
		fireTableChanged(null);
	}

	@Override
	public int getRowCount() { return rowCount; }

	@Override
	public int getColumnCount() { return columnCount; }

	@Override
	public String getColumnName(int column) {
		return columnNames == null || column >= columnNames.length ? "" : columnNames[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return data == null || data[row] == null ? null : data[row][column];
	}
}
