package sytavio.txplan.datamodel;

import java.util.Date;

import sytavio.notes.ADentalNote;

/**
 * Problem node. Prognosis, phase, cost, completion and completed cannot be set, and the setters
 * for them ignore their input.
 */
public class Problem extends Node {

	public int m_OldId;

	public Problem(ADentalNote note, String name) {
		super(note, name);
	}

	public Problem(ADentalNote note, String name, Node parent) {
		super(note, name, parent);
	}

	public void setPrognosis(String s) {
		// not settable for problems
	}

	public void setPhase(String s) {
		// not settable for problems
	}

	public void setCostEstimate(String s) {
		// not settable for problems
	}

	public void setCompletion(Date date) {
		// not settable for problems
	}

	public void setCompleted(Boolean b) {
		// not settable for problems
	}

	public boolean canSetPrognosis() {
		return false;
	}

	public boolean canSetCostEstimate() {
		return false;
	}

	public boolean canSetPhase() {
		return false;
	}

	public boolean canSetCompletion() {
		return false;
	}

	public boolean canSetCompleted() {
		return false;
	}
}
