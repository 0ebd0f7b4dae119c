/*
 * Models one treatment option as a list of treatments and derives its cost, prognosis and phase
 * from that list unless the option has its own value set. Treatments form a tree: a treatment with
 * m_FatherID 0 is top-level, and a child points to its parent through m_TParent, which add fills
 * in by matching menu IDs. The index getters walk the list in insertion order, so a treatment's
 * position depends on the order of add calls. The clone method copies the treatment list and
 * rewires the parent links to the copies, and Plan reads the min and max sums that getCostEstimate
 * stores.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import ralradex.tools.StrTools;

/** 
 * Data Model for Treatment Option object
 */
public class Option extends Node {
	/**
	 * Plan.add compares this with equals, together with the name, to reject a second option of the
	 * same group.
	 */
	protected Group m_Group;	
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();
	
	@Override
	public Object clone() {
		// super.clone copies fields shallowly, so the treatment list is replaced with clones; the
		// identity map lets the second loop point each copy's m_TParent at the copied parent, even
		// when the parent comes after its child in the list.
		Option opt = (Option) super.clone();
		opt.m_Treatments = new LinkedList<Treatment>(); 
		IdentityHashMap<Treatment, Treatment> copies = new IdentityHashMap<Treatment, Treatment>();
		for(Treatment t: this.m_Treatments) {
			Treatment c = (Treatment) t.clone();
			c.m_Parent = opt;
			copies.put(t, c);
			opt.m_Treatments.add(c);
		}
		for(Treatment c: opt.m_Treatments) {
			// A parent that is not in this option's list keeps pointing at the original treatment.
			if(c.m_TParent != null && copies.containsKey(c.m_TParent)) c.m_TParent = copies.get(c.m_TParent);
		}
		return opt;
	}
	
	@Override
	public void setCostEstimate(String costEstimate) {
		// cannot be set!
	}

	@Override
	public boolean canSetCostEstimate() {
		return false;
	}

	@Override
	public String getCostEstimate() {
		return getCostEstimate(null);
	}
	
	/**
	 * A non-blank m_CostEstimate wins; otherwise the positive min and max of the matching
	 * treatments are summed. A null filter matches every treatment, and filter "I" also takes
	 * treatments with a null or blank phase. The sums are stored in m_CostEstimateMin/Max for Plan
	 * to read. The result is "" unless some matching treatment has non-blank m_CostEstimate text.
	 * Example: 100/200 and 50/50 give "150 - 250" in the default locale's currency format.
	 */
	public String getCostEstimate(String phaseFilt) {
		if( m_CostEstimate != null && m_CostEstimate.trim().length() > 0 ) return m_CostEstimate;
		
		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
		int costEstimateMinSum = 0;
		int costEstimateMaxSum = 0;
		boolean se_found_empty = true;

		// loop over all treatments
		for(Treatment t: m_Treatments) {
			if(phaseFilt==null || ((phaseFilt!=null && t.getPhase() != null && phaseFilt.equals(t.getPhase()))
					|| phaseFilt!=null && phaseFilt.equals("I") && (t.getPhase()==null || t.getPhase().trim().length()<1 || t.getPhase().equals("I")))) {
				if(t.m_CostEstimateMin>0) costEstimateMinSum += t.m_CostEstimateMin;
				if(t.m_CostEstimateMax>0) costEstimateMaxSum += t.m_CostEstimateMax;
				
				if(t.m_CostEstimate!=null&&t.m_CostEstimate.trim().length()>0) se_found_empty = false;
			}
		}
		m_CostEstimateMin = costEstimateMinSum;
		m_CostEstimateMax = costEstimateMaxSum;

		// set minimum fraction diggits to zeros
		if(!se_found_empty && (costEstimateMinSum>=0 || costEstimateMaxSum>=0)){
			// Whole amounts print without forced decimals; the locale's maximum fraction digits
			// are unchanged.
			currencyFormatter.setMinimumFractionDigits(0);
			String formattedValue = currencyFormatter.format(m_CostEstimateMin);
			// The upper bound is added only when it differs from the lower one and is positive, so
			// 150/150 prints one amount.
			if(m_CostEstimateMin != m_CostEstimateMax && m_CostEstimateMax>0) formattedValue = formattedValue + " - " + currencyFormatter.format(m_CostEstimateMax);
			return formattedValue;
		} else {
			return "";
		}
	}
	
	@Override
	public String getPrognosis() {
		return getPrognosis(null);
	}
	
	public String getPrognosis(String phaseFilt) {
		// Only null falls through to the derived value, so an empty explicit prognosis is returned
		// as "".
		if( m_Prognosis != null ) return m_Prognosis;
		if(m_Treatments.size()<1) return "";

		// Both bounds start at 0 and are taken only from the treatments that pass the filter.
		int min_prog = 0;
		int max_prog = 0;
		int count = 0;

		// loop over all treatments
		for(Treatment t: m_Treatments) {
			// With a filter set, a treatment whose phase is null is skipped here.
			if(phaseFilt!=null && !phaseFilt.equals(t.getPhase())) continue;

			// Values below 1 from prognosisToInt are skipped, so the range comes only from
			// treatments that convert to 1 or more.
			int prog = prognosisToInt(t.getPrognosis());
			if(prog<1) continue;
			if(min_prog==0 || prog<min_prog) min_prog = prog;
			if(prog>max_prog) max_prog = prog;
		}
		if(min_prog==0 && max_prog==0) return "";

		// return value
		String outStr = "";
		if(min_prog>0) outStr = outStr + intToPrognosis(min_prog);
		// Example: converted values 2 and 4 give intToPrognosis(2) + " - " + intToPrognosis(4); a
		// single value 3 gives just intToPrognosis(3).
		if(min_prog!=max_prog && max_prog>=2) {
			if(min_prog>0) outStr = outStr + " - ";
			outStr = outStr + intToPrognosis(max_prog);
		}
		return outStr;
	}

	// determine/feed data for phase
	@Override
	public String getPhase()
	{
		// An explicit phase wins; otherwise the range is built over every treatment with no
		// filter, in the same min/max manner as getPrognosis.
		if( m_Phase != null ) return m_Phase;
		if(m_Treatments.size()<1) return "";

		int min_phase = 0;
		int max_phase = 0;
		int count = 0;

		// loop over all treatments
		for(Treatment t: m_Treatments) {
			int phase = phaseToInt(t.getPhase());
			if(phase<1) continue;
			if(min_phase==0 || phase<min_phase) min_phase = phase;
			if(phase>max_phase) max_phase = phase;
		}
		if(min_phase==0 && max_phase==0) return "";

		// return value
		String outStr = "";
		// The plan type comes from the static TreatmentPlanDataModel.m_PlanType, not from the
		// owning Plan's m_PlanType.
		if(min_phase>0) outStr = outStr + intToPhase(min_phase, TreatmentPlanDataModel.m_PlanType);
		if(min_phase!=max_phase && max_phase>=2) {
			if(min_phase>0) outStr = outStr + " - ";
			outStr = outStr + intToPhase(max_phase, TreatmentPlanDataModel.m_PlanType);
		}
		return outStr;
	}

	public Group getGroup(){ return m_Group; }

	// return number of treatments
	public int getTreatmentCount() {
		return m_Treatments.size();
	}

	// return number of parent/high-level treatments
	public int getHighTreatmentCount() {
		int count = 0;
		for(Treatment t: m_Treatments) {
			if( t.m_FatherID != 0 ) continue;
			count++;
		}
		return count;
	}	
	// return number of treatments with the given father ID
	public int getLowTreatmentCount(int p) {
		// This matches on the m_FatherID number, while getLowTreatment matches on the m_TParent
		// reference.
		int count = 0;
		for(Treatment t: m_Treatments) {
			if( t.m_FatherID != p ) continue;
			count++;
		}
		return count;
	}

	// return parent/high-level treatment by index
	public Treatment getHighTreatment(int idx) {
		// idx is zero-based among top-level treatments only. Example: for [A(0), B(5), C(0)] and
		// idx 1, the count reaches 1 at A, stays 1 at B and reaches 2 at C, so C is returned; null
		// is returned when there are too few.
		int count = 0;
		for(Treatment t: m_Treatments) {
			if( t.m_FatherID == 0 ) { count++; }
			if(count==idx+1)return t;
		}
		return null;
	}

	// return child treatment of the given parent by index
	public Treatment getLowTreatment(int idx, Treatment par) {
		int count = 0;
		for(Treatment t: m_Treatments) {
			// The comparison is by reference, so a null par selects treatments that have no parent
			// link.
			if( t.m_TParent == par ) { count++; }
			if(count==idx+1)return t;
		}
		return null;
	}

	// return treatment by index
	public Treatment getTreatment(int idx) {
		// LinkedList.get throws IndexOutOfBoundsException for an index outside 0 to size-1.
		return m_Treatments.get(idx);
	}

	// --------------- constructor(s) ---------------
	public Option(String name){ super(name); }
	public Option(String name, Node parent){ super(name, parent); }
	public Option(String name, Node parent, Group gr, LinkedList<Treatment> treats) {
		super(name, parent);
		m_Group = gr;
		// The given list is stored as is, so the caller and this option share one list.
		m_Treatments = treats;
	}

	public void setGroup(Group g) { m_Group = g; }

	public Option(){ }

	// Add a treatment to an option
	public Treatment add(Treatment t, Treatment tParent) {
		Treatment newTreatment = new Treatment(t.m_Name, t.m_Selection, t.m_MenuID, t.m_FatherID);
		newTreatment.setNoteText(t.getNoteText());
		newTreatment.setConsultText(t.getConsultText());
		newTreatment.m_Parent = this;
		// copy data from original treatment object to new one
		if( t.m_OrigName != null ) newTreatment.m_OrigName = new String( t.m_OrigName );
		newTreatment.m_InputDoubleValue = t.m_InputDoubleValue;
		newTreatment.m_InputStringValue = t.m_InputStringValue;
		newTreatment.m_InputType = t.m_InputType;
		newTreatment.m_MaterialID = t.m_MaterialID;
		newTreatment.m_MaterialLot = t.m_MaterialLot;
		newTreatment.m_CreatedDate = t.m_CreatedDate;
		newTreatment.m_CreatedTime = t.m_CreatedTime;
		newTreatment.m_CreatedBy = t.m_CreatedBy;

		// link current treatment with parent
		if( t.m_TParent == null ){
			if( tParent != null && tParent.m_MenuID == newTreatment.m_FatherID ) newTreatment.m_TParent = tParent;
			if( newTreatment.m_FatherID!=0 && newTreatment.m_TParent==null) {
				for(Treatment temp: m_Treatments) {
					// The loop doesn't stop, so the last treatment with a matching menu ID becomes
					// the parent.
					if(temp!=null && temp.m_MenuID == newTreatment.m_FatherID ) {
						newTreatment.m_TParent = temp;
					}
				}
			}
		} else {
			newTreatment.m_TParent = t.m_TParent;

			// if TParent is recheck, remove recheck tag from all parents!
			Treatment tTest = newTreatment.m_TParent;
			// A "[r]" name on the new treatment walks the whole m_TParent chain upward and strips
			// tags from each ancestor name that contains "[r]".
			if( newTreatment.m_OrigName.indexOf("[r]")>=0 ) {
				while(tTest != null) {
					if( tTest.m_OrigName.indexOf("[r]")>=0 )
						tTest.m_OrigName = StrTools.stripTags(tTest.m_OrigName);
					tTest = tTest.m_TParent;
				}
			}
		}

		// check for double-entries
		boolean alreadyInTreatmentList = false;
		for(Treatment temp: m_Treatments) {
			if(temp.m_MenuID == t.m_MenuID&&temp.m_FatherID==t.m_FatherID) {
				alreadyInTreatmentList = true;
				break;
			}
		}

		// The phase of treatments with no parent is set undefined
		if( newTreatment.m_TParent == null ) {
			newTreatment.setPhase( Node.intToPhase(0, TreatmentPlanDataModel.m_PlanType) );
		}
		m_Treatments.add(newTreatment);
		return newTreatment;
	}

	public boolean remove(Treatment t) {
		// contains and remove go by equals, and only the first equal element is removed; m_Parent
		// is cleared on the argument itself.
		if(!m_Treatments.contains(t)) return false;

		m_Treatments.remove(t);
		t.m_Parent = null;

		return true;
	}
};
