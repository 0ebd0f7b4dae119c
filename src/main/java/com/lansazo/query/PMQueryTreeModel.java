package com.lansazo.query;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.InformationEntity;

/**
 * The responses of a query as a tree: under the root, one node per response identifier, labelled
 * by the information model.
 */
public class PMQueryTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	/** What a node of the tree holds. */
	public static class Record {
		private final InformationEntity m_Entity;
		private final AttributeList m_Identifier;
		private final String m_Label;

		/** @param entity the query level @param identifier the response @param label its text */
		public Record(InformationEntity entity, AttributeList identifier, String label) {
			m_Entity = entity;
			m_Identifier = identifier;
			m_Label = label;
		}

		/** @return the response identifier */
		public AttributeList getAttributeList() { return m_Identifier; }

		@Override
		public String toString() { return m_Label; }
	}

	/** @param rootLabel the text of the root node */
	public PMQueryTreeModel(String rootLabel) {
		super(new DefaultMutableTreeNode(rootLabel));
	}

	/** Adds a response under the root. */
	public void addResponse(Record r) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
		// Responses do not allow children, so they show as leaves.
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(r, false);
		root.add(n);
		// The new node is always the last child, so its index is childCount - 1. For example, the
		// third response is index 2. Listening trees need the event to show it.
		nodesWereInserted(root, new int[] { root.getChildCount() - 1 });
	}
}
