/*
 * Node for a note that keeps a class object passed at construction, returned unchanged by
 * getOldClass.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class TreatedProblem extends Node {

	protected Class m_OldClass;

	public TreatedProblem(ADentalNote note, String name, Class oldC) {
		super(note, name);
		m_OldClass = oldC;
	}

	public Class getOldClass() {
		return m_OldClass;
	}

}
