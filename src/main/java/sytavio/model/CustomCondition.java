/*
 * Records one named condition: its attribute values grouped by type, the note it currently belongs
 * to, and every note it has been set on. setAttribute appends rather than replaces, so
 * getAttribute returns the newest value while getAttributeValues flattens every stored value into
 * AttributeValue entries tagged with the condition name. compareLists checks two such flattened
 * lists for equality regardless of their order.
 */
package sytavio.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import sytavio.enums.AttributeType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;

public class CustomCondition {

	private String m_Name;
	/**
	 * A list per type keeps repeated values in the order they were added; Hashtable refuses null
	 * keys and values, which setAttribute screens out.
	 */
	private Hashtable<AttributeType, LinkedList<Object>> m_Attributes = new Hashtable<AttributeType, LinkedList<Object>>();
	private RootDesc m_Root;
	private ClinicalConditionDesc m_Description;
	private ADentalNote m_Note;
	private LinkedList<ADentalNote> m_AllNotes = new LinkedList<ADentalNote>();

	public CustomCondition(String name, RootDesc root) {
		m_Name = name;
		m_Root = root;
	}

	/**
	 * Setting the same note twice adds it to the history twice.
	 */
	public void setNote(ADentalNote note) {
		m_Note = note;
		m_AllNotes.add(note);	// Collect all the notes where this condition appears.
	}
	
	public ADentalNote getNote() {
		return m_Note;
	}

	public String getName() {
		return m_Name;
	}

	public LinkedList<ADentalNote> getAllNotes() {
		return m_AllNotes;
	}
	
	/**
	 * The key stays mapped to an empty list, so getAttribute then returns null and
	 * getAttributeValues yields nothing for that type.
	 */
	public void clearAttribute(AttributeType type) {
		LinkedList<Object> list = m_Attributes.get(type);
		if (list == null)
			return;

		list.clear();
		m_Attributes.put(type, list);
	}
	
	public void setAttribute(AttributeType type, Object value) {
		// Bad input is logged to standard output and dropped, not thrown.
		if (type == null || value == null) {
			System.out.println("CustomCondition:setAttribute:invalid:type:" + (type == null ? "null" : type.asString()) + ":value:" + value);
			return;	
		}
		
		LinkedList<Object> list = m_Attributes.get(type);
		if (list == null)
			list = new LinkedList<Object>();
		
		list.add(value);
		// Needed when the list was just created; for an existing list this stores the same object
		// again.
		m_Attributes.put(type, list);
	}

	public Object getAttribute(AttributeType type) {
		LinkedList<Object> list = m_Attributes.get(type); 
		if (list == null || list.isEmpty())
			return null;
		
		// i.e. Repeated attributes will mean that list will contain more than one value - we return the most recently added one.
		return list.getLast();
	}

	public LinkedList<AttributeValue> getAttributeValues(String filename) {
		
		// m_Root must be non-null here; the lookup runs only while no description has been cached.
		if (m_Description == null)
			m_Description = m_Root.getClinicalConditionRoot().getClinicalCondition(m_Name);
		
		LinkedList<AttributeValue> values = new LinkedList<AttributeValue>();
		Set<AttributeType> keystypes = m_Attributes.keySet();
		Iterator<AttributeType> atypeseter = keystypes.iterator();
		// Types come out in Hashtable iteration order, values within a type in insertion order;
		// type A holding x then y yields (name, A, x) then (name, A, y).
		while (atypeseter.hasNext()) {
			AttributeType type = atypeseter.next();
			LinkedList<Object> objectlist = m_Attributes.get(type);
			for (Object o : objectlist) {
				values.add(new AttributeValue(m_Name, type, o));
			}
		}
		
		return values;
	}

	/*
	 * Returns true if both lists are identical (attributes can be repeated, sorting caters for this).
	 */
	public boolean compareLists(LinkedList<AttributeValue> events1, LinkedList<AttributeValue> events2) {
		
		// Sorting copies leaves the caller's lists in their original order.
		LinkedList<AttributeValue> list1 = new LinkedList<AttributeValue>();
		LinkedList<AttributeValue> list2 = new LinkedList<AttributeValue>();
		list1.addAll(events1);
		list2.addAll(events2);
		// Orders by condition name, then by the attribute type's int value; attribute values play
		// no part in the ordering.
		Comparator<AttributeValue> comparator = new Comparator<AttributeValue>() {
			public int compare(AttributeValue a1, AttributeValue a2) {
				if (a1.m_CustomCondition.compareTo(a2.m_CustomCondition) < 0)
					return -1;
				if (a1.m_CustomCondition.compareTo(a2.m_CustomCondition) > 0)
					return 1;
				return a1.m_AttributeType.intValue() - a2.m_AttributeType.intValue();
			}			
		};
		Collections.sort(list1, comparator);
		Collections.sort(list2, comparator);
		
		Iterator<AttributeValue> iter1 = list1.iterator();
		Iterator<AttributeValue> iter2 = list2.iterator();

		while (iter1.hasNext()) {
			if (!iter2.hasNext())
				return false;
			AttributeValue a1 = iter1.next();
			AttributeValue a2 = iter2.next();
			if (!a1.m_CustomCondition.equals(a2.m_CustomCondition))
				return false;
			if (!a1.m_AttributeType.equals(a2.m_AttributeType))
				return false;
			if (!a1.m_AttributeValue.equals(a2.m_AttributeValue))
				return false;
		}
		
		// Covers a longer second list: [a] against [a, b] leaves b unread, so the result is false.
		return !iter2.hasNext();
	}
}
