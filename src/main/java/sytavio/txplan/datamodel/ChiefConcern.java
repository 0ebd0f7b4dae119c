/*
 * Node subclass with no behavior of its own; both constructors pass straight to Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class ChiefConcern extends Node
{
	public ChiefConcern(ADentalNote patient, String angle)
	{
		super(patient, angle);
	}
	public ChiefConcern(ADentalNote patient, String angle, Node node)
	{
		super(patient, angle, node);
	}
}
