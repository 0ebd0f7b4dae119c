/*
 * Plain Node subclass whose two constructors only forward their arguments to Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class Etiology extends Node
{
	public Etiology(ADentalNote patient, String angle)
	{
		super(patient, angle);
	}
	public Etiology(ADentalNote patient, String angle, Node node)
	{
		super(patient, angle, node);
	}
}
