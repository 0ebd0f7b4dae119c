/*
 * Gathers the problems of one option's group, or of every option in a plan, under a single node
 * labelled with their count. getChildCount and getChild use the same order: for a plan, the
 * problems are laid end to end option by option. Equality compares the wrapped option or plan by
 * identity, so helpers created anew on each getChild call still match.
 */
package sytavio.txplan.datamodel;

public class ProblemHelper {

	private Option m_Option;
	private Plan m_Plan;

	public ProblemHelper(Option o) {
		m_Option = o;
		m_Plan = null;
	}

	public ProblemHelper(Plan p) {
		m_Option = null;
		m_Plan = p;
	}

	public boolean equals(Object that) {
		if (!(that instanceof ProblemHelper))
			return false;
		ProblemHelper ph = (ProblemHelper) that;
		if (m_Option == null)
			return (ph.m_Plan == m_Plan);
		return (ph.m_Option == m_Option);
	}

	public boolean canSetCostEstimate() {
		return false;
	}

	public String toString() {
		return "Problems(" + getChildCount()
				+ ((getChildCount() == 1) ? " item)" : " items)");
	}

	public int getChildCount() {
		if (m_Option != null)
			return m_Option.getGroup().getProblemCount();
		else {
			int result = 0;
			for (Option o : m_Plan.m_Options) {
				result += o.getGroup().getProblemCount();
			}
			return result;
		}
	}

	public Object getChild(int index) {
		try {
			if (m_Option != null)
				return m_Option.getGroup().getProblem(index);
			else {
				int offset = 0;
				for (Option o : m_Plan.m_Options) {
					// Example: with problem counts 2 and 3, index 3 passes the first option
					// (offset becomes 2) and returns problem 1 of the second.
					if (offset + o.getGroup().getProblemCount() > index) {
						return o.getGroup().getProblem(index - offset);
					} else {
						offset += o.getGroup().getProblemCount();
					}
				}
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

}
