/*
 * Wraps either an Option or a Plan and exposes its top-level treatments (m_FatherID 0) as indexed
 * children with a count label. One constructor sets the option and the other sets the plan, and
 * every method picks its branch by whether m_Option is null.
 */
package sytavio.txplan.datamodel;

/**
 * Presents the top-level treatments of an option or a plan as one node.
 */
public class OptionHelper  {
		private Option m_Option;
		private Option m_TOption;
		private Plan m_Plan;

		public OptionHelper(Option o) {m_Option=o; m_Plan=null;}
		public OptionHelper(Plan p) {m_Plan=p; m_Option=null;}

		@Override
		public boolean equals(Object otherObject) {
			if( !(otherObject instanceof OptionHelper) ) return false;
			OptionHelper otherOption = (OptionHelper)otherObject;
			
			// A helper wrapping a plan equals another only when both hold the same Plan reference;
			// otherwise the Option references are compared.
			if( m_Option == null ) {
				return (otherOption.m_Plan==this.m_Plan);
			} else {
				return (otherOption.m_Option==this.m_Option);
			}
		}

		@Override
		public int hashCode() {
			// Consistent with equals: identity of the plan with no option, else of the option.
			return System.identityHashCode(m_Option==null ? m_Plan : m_Option);
		}
		

		@Override
		public String toString() {
			// Example: one top-level treatment gives "Treatments(1 item)", three give
			// "Treatments(3 items)".
			return "Treatments("+getChildCount()+(getChildCount()==1?" item)":" items)");
        }
		
		public int getChildCount() {
			if( m_Option!=null ) {
				return m_Option.getHighTreatmentCount();
			}
			else {
				int count = 0;
				for(Treatment t: m_Plan.m_Treatments) {
					if( t.m_FatherID != 0 ) continue;    		
					count++;
				}
				return count;
			}			
		}
		
		/**
		 * i is zero-based among top-level treatments. With a plan, an out-of-range i falls through
		 * to the message and null. With an option, null from getHighTreatment is returned without
		 * the message.
		 */
		public Object getChild(int i) {
			if( m_Option!=null ) {
				return m_Option.getHighTreatment(i);
			}			
			else {
				int count = 0;
				for(Treatment t: m_Plan.m_Treatments) {
					if( t.m_FatherID != 0 ) continue;    		
					if(count==i) return t;
					count++;					
				}
			}
			System.out.println("OptionHelper:child count error");
			return null;
		}
		
		public Option getOption() {
			return m_Option!=null?m_Option:m_TOption;
		}
}
