/*
 * Node subclass that blocks edits to prognosis, cost estimate, phase, completion date and the
 * completed flag. Each can-set check answers false and each setter discards its value.
 */
package sytavio.txplan.datamodel;

import java.util.Date;

import sytavio.notes.ADentalNote;

public class GroupTooth extends Node
{
	public GroupTooth(ADentalNote patient, String angle)
	{
		super(patient, angle);
	}
	public boolean canSetPrognosis()
	{
		return false;
	}
	public void setPrognosis(String prognosis)
	{}

	public boolean canSetCostEstimate()
	{
		return false;
	}
	public void setCostEstimate(String costEstimate)
	{}

	public boolean canSetPhase()
	{
		return false;
	}
	public void setPhase(String phase)
	{}

	public boolean canSetCompletion()
	{
		return false;
	}
	public void setCompletion(Date completion)
	{}

	public boolean canSetCompleted()
	{
		return false;
	}
	public void setCompleted(Boolean completed)
	{}
}
