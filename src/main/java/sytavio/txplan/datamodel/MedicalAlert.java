/*
 * Node subclass that adds a name-only constructor alongside the note-based ones; all three forward
 * to Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class MedicalAlert extends Node
{
	public MedicalAlert(String angle)
	{
		super(angle);
	}
	public MedicalAlert(ADentalNote patient, String angle)
	{
		super(patient, angle);
	}
	public MedicalAlert(ADentalNote patient, String angle, Node node)
	{
		super(patient, angle, node);
	}
}
