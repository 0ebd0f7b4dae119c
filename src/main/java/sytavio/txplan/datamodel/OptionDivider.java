/*
 * Stands in the node list as a separator row for an option group. It counts as equal to another
 * divider only when both hold the same Group object, prints as a run of spaces, and reports every
 * editable value (prognosis, cost, phase, completion) as not settable.
 */
package sytavio.txplan.datamodel;

/**
 * This is a hack to show option groups as a separator line.
 * 
 */
public class OptionDivider extends Node {
	Group m_Group;

	/**
	 * Initialize
	 * 
	 * @param gr
	 */
	public OptionDivider(Group gr) {
		m_Group = gr;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (!(otherObject instanceof OptionDivider)) return false;
		
		// Groups are compared by reference, not with equals.
		if( ((OptionDivider)otherObject).m_Group == this.m_Group ) return true;
		return false;
	}

	@Override
	public String toString() {
		// A blank string makes the row render as an empty separator line.
		return "                                                                                                                                                                     ";
	}

	@Override
	public boolean canSetPrognosis() {
		return false;
	}

	@Override
	public boolean canSetCostEstimate() {
		return false;
	}

	@Override
	public boolean canSetPhase() {
		return false;
	}

	@Override
	public boolean canSetCompletion() {
		return false;
	}

	@Override
	public boolean canSetCompleted() {
		return false;
	}
}
