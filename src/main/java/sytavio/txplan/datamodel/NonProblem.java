/*
 * Node that remembers the class of the node it replaces, so Node.toString labels it with that
 * class's prefix.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class NonProblem extends Node {
   protected Class m_OldClass;
	public int m_BridgeInt = 0;
	
	public String m_NGFPath, m_Discipline;
	
   public NonProblem(ADentalNote note, String name, Class oldClass) {
		super(note, name);
		m_OldClass = oldClass;
   }
   
   public Class getOldClass() {
	   return m_OldClass;
   }
}
