package com.lansazo.dicom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Stand-in for the DICOM toolkit's DICOMDIR record: one item of the Directory Record Sequence
 * (PS3.3 F.3) as a tree node, with the records of the lower level as children.
 */
public class DicomDirectoryRecord implements TreeNode {

	private final DicomDirectoryRecord m_Parent;
	private final AttributeList m_List;
	private final List<DicomDirectoryRecord> m_Children = new ArrayList<DicomDirectoryRecord>();

	/**
	 * @param parent the record above, or null for the root
	 * @param list the record's attributes, or null for the root
	 */
	public DicomDirectoryRecord(DicomDirectoryRecord parent, AttributeList list) {
		m_Parent = parent;
		m_List = list;
	}

	/** Adds a record of the level below. */
	public void addChild(DicomDirectoryRecord child) {
		m_Children.add(child);
	}

	/** @return the record's attributes (null for the root) */
	public AttributeList getAttributeList() { return m_List; }

	@Override
	public TreeNode getChildAt(int index) { return m_Children.get(index); }

	@Override
	public int getChildCount() { return m_Children.size(); }

	@Override
	public TreeNode getParent() { return m_Parent; }

	@Override
	public int getIndex(TreeNode node) { return m_Children.indexOf(node); }

	@Override
	public boolean getAllowsChildren() { return true; }

	@Override
	public boolean isLeaf() { return m_Children.isEmpty(); }

	@Override
	public Enumeration<? extends TreeNode> children() { return Collections.enumeration(m_Children); }

	/** @return the record type and the attributes that name it, e.g. "Patient Smith^Ann 123" */
	@Override
	public String toString() {
		if (m_List == null) return "Top";
		String type = Attribute.getSingleStringValueOrEmptyString(m_List, TagFromName.DirectoryRecordType).trim();
		StringBuilder sb = new StringBuilder();
		sb.append(type.isEmpty() ? "Record" : type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase());
		AttributeTag[] tags;
		switch (type.toUpperCase()) {
			case "PATIENT": tags = new AttributeTag[] { TagFromName.PatientName, TagFromName.PatientID }; break;
			case "STUDY": tags = new AttributeTag[] { TagFromName.StudyDate, TagFromName.StudyID, TagFromName.StudyDescription }; break;
			case "SERIES": tags = new AttributeTag[] { TagFromName.SeriesNumber, TagFromName.Modality, TagFromName.SeriesDescription }; break;
			default: tags = new AttributeTag[] { TagFromName.InstanceNumber }; break;
		}
		for (AttributeTag t : tags) {
			String v = Attribute.getSingleStringValueOrNull(m_List, t);
			if (v != null && v.length() > 0) sb.append(' ').append(v);
		}
		return sb.toString();
	}
}
