package com.lansazo.dicom;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Stand-in for the DICOM toolkit's DICOMDIR: the records of the Directory Record Sequence
 * (PS3.3 F.3, PS3.10) as a tree. Records are linked by their offsets: (0004,1200) names the
 * first record of the root, (0004,1400) the next record of the same level and (0004,1420) the
 * first record of the level below, each the byte offset of the record's item from the start of
 * the file. When the offsets do not resolve (a list built in memory), the records are nested by
 * their order and type (PATIENT, STUDY, SERIES, then the rest).
 */
public class DicomDirectory implements TreeModel {

	private final DicomDirectoryRecord m_Root;
	private final DicomDirectoryRecordFactory m_Factory = new DicomDirectoryRecordFactory();

	/** @param list the DICOMDIR's attributes, as read from the file */
	public DicomDirectory(AttributeList list) throws DicomException {
		m_Root = new DicomDirectoryRecord(null, null);
		Attribute a = list.get(TagFromName.DirectoryRecordSequence);
		if (!(a instanceof SequenceAttribute)) throw new DicomException("No Directory Record Sequence");
		SequenceAttribute seq = (SequenceAttribute)a;
		Map<Long, SequenceItem> byOffset = new HashMap<Long, SequenceItem>();
		for (Iterator it = seq.iterator(); it.hasNext();) {
			SequenceItem item = (SequenceItem)it.next();
			if (item.getByteOffset() > 0) byOffset.put(item.getByteOffset(), item);
		}
		long first = Attribute.getSingleLongValueOrDefault(list, TagFromName.RootDirectoryFirstRecord, 0);
		if (first > 0 && byOffset.containsKey(first)) {
			addLevel(m_Root, first, byOffset, new HashSet<Long>());
		} else {
			nestByType(seq);
		}
	}

	private void addLevel(DicomDirectoryRecord parent, long offset, Map<Long, SequenceItem> byOffset, Set<Long> seen) {
		while (offset > 0 && byOffset.containsKey(offset) && seen.add(offset)) {
			AttributeList l = byOffset.get(offset).getAttributeList();
			DicomDirectoryRecord r = m_Factory.getNewDicomDirectoryRecord(parent, l);
			parent.addChild(r);
			long lower = Attribute.getSingleLongValueOrDefault(l, TagFromName.LowerLevelDirectoryOffset, 0);
			if (lower > 0) addLevel(r, lower, byOffset, seen);
			offset = Attribute.getSingleLongValueOrDefault(l, TagFromName.NextDirectoryRecordOffset, 0);
		}
	}

	private void nestByType(SequenceAttribute seq) {
		DicomDirectoryRecord patient = null, study = null, series = null;
		for (Iterator it = seq.iterator(); it.hasNext();) {
			AttributeList l = ((SequenceItem)it.next()).getAttributeList();
			String type = Attribute.getSingleStringValueOrEmptyString(l, TagFromName.DirectoryRecordType).trim().toUpperCase();
			DicomDirectoryRecord parent;
			int level;
			if (type.equals("PATIENT")) { parent = m_Root; level = 0; }
			else if (type.equals("STUDY")) { parent = patient != null ? patient : m_Root; level = 1; }
			else if (type.equals("SERIES")) { parent = study != null ? study : (patient != null ? patient : m_Root); level = 2; }
			else { parent = series != null ? series : (study != null ? study : (patient != null ? patient : m_Root)); level = 3; }
			DicomDirectoryRecord r = m_Factory.getNewDicomDirectoryRecord(parent, l);
			parent.addChild(r);
			if (level == 0) { patient = r; study = null; series = null; }
			else if (level == 1) { study = r; series = null; }
			else if (level == 2) { series = r; }
		}
	}

	/**
	 * @param parentDirectory the folder holding the DICOMDIR
	 * @return the paths of all files the records reference (Referenced File ID, its components
	 *         joined with the platform separator under parentDirectory)
	 */
	public Vector findAllContainedReferencedFileNames(String parentDirectory) {
		Vector<String> v = new Vector<String>();
		collect(m_Root, parentDirectory, v);
		return v;
	}

	private void collect(DicomDirectoryRecord r, String parent, Vector<String> v) {
		if (r.getAttributeList() != null) {
			String[] ids = Attribute.getStringValues(r.getAttributeList(), TagFromName.ReferencedFileID);
			if (ids != null && ids.length > 0) {
				File f = parent == null ? null : new File(parent);
				for (String id : ids) f = f == null ? new File(id) : new File(f, id);
				v.add(f.getPath());
			}
		}
		for (int i = 0; i < r.getChildCount(); i++) collect((DicomDirectoryRecord)r.getChildAt(i), parent, v);
	}

	@Override
	public Object getRoot() { return m_Root; }

	@Override
	public Object getChild(Object parent, int index) { return ((DicomDirectoryRecord)parent).getChildAt(index); }

	@Override
	public int getChildCount(Object parent) { return ((DicomDirectoryRecord)parent).getChildCount(); }

	@Override
	public boolean isLeaf(Object node) { return ((DicomDirectoryRecord)node).isLeaf(); }

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent == null || child == null ? -1 : ((DicomDirectoryRecord)parent).getIndex((DicomDirectoryRecord)child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
	}
}
