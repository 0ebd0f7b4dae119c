/*
 * Models a treatment plan that holds options and its own treatment list. Its cost comes from its
 * treatments when it has any, and otherwise from summing what each option's getCostEstimate leaves
 * in the option's min/max fields. The add method wraps a given option in a new Option attached to
 * this plan, and clone copies the options deeply.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.util.LinkedList;

/** 
 * Data model for treatment plan object
 *
 */
public class Plan extends Node {

	public LinkedList<Option> m_Options = new LinkedList<Option>();
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();

	/**
	 * When true, the unfiltered getCostEstimate returns ""; the filtered overload doesn't check
	 * it.
	 */
	protected boolean m_HasSummary = false;
	public boolean m_IsShort;
	/**
	 * Stored per plan, while Option's phase text reads the static
	 * TreatmentPlanDataModel.m_PlanType instead.
	 */
	public int m_PlanType;

	public Plan(String name, boolean is_short, int plan_type) {
		super( name );
		m_IsShort = is_short;
		m_PlanType = plan_type;
	}

	@Override
	public Object clone() {
		Plan plan = (Plan) super.clone();
		plan.m_Options = new LinkedList<Option>();
		for(Option o: this.m_Options) {
			plan.m_Options.add((Option) o.clone());
		}
		// Options are cloned deeply; m_Treatments gets its own list holding the same treatments.
		plan.m_Treatments = new LinkedList<Treatment>(this.m_Treatments);
		plan.m_HasSummary = this.m_HasSummary;
		return plan;
	}	

	@Override
	public String getCostEstimate() {
		if(m_HasSummary) return "";
		return getCostEstimate(null);
	}

	/**
	 * An explicit non-blank value wins. A treatment with a blank phase takes its phase from
	 * getParentPhase, and the filter rules match Option's. Options are used only when m_Treatments
	 * is empty. Unlike Option, no cost text is required: "" is returned only when both sums are 0.
	 * Example: sums 300/300 print one amount.
	 */
	public String getCostEstimate(String phaseFilt) {
		if( m_CostEstimate != null && m_CostEstimate.trim().length() > 0 ) return m_CostEstimate;    

		int costEstimateMinSum = 0;
		int costEstimateMaxSum = 0;
		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();        
		if( m_Options.size() < 1 && m_Treatments.size() < 1 ) return "";

		// loop over all treatments
		if(m_Treatments.size()>0) {
			for(Treatment t: m_Treatments) {
				String treatmentPhase = t.getPhase();
				if( treatmentPhase==null || treatmentPhase.trim().length() < 1 ) {
					treatmentPhase = t.getParentPhase(m_Treatments);
				}
				if(phaseFilt==null || ((phaseFilt!=null && treatmentPhase != null && phaseFilt.equals(treatmentPhase)) || phaseFilt!=null && phaseFilt.equals("I") && (treatmentPhase==null || treatmentPhase.trim().length()<1 || treatmentPhase.equals("I")))) {
					if(t.m_CostEstimateMin>0) costEstimateMinSum += t.m_CostEstimateMin;
					if(t.m_CostEstimateMax>0) costEstimateMaxSum += t.m_CostEstimateMax;
				}
			}
		} else { 
			// loop over all options
			for(Option opt: m_Options) {
				// The call is made for its effect of updating the option's m_CostEstimateMin/Max,
				// which are read next.
				opt.getCostEstimate(phaseFilt);
				if(opt.m_CostEstimateMin>0) costEstimateMinSum += opt.m_CostEstimateMin;
				if(opt.m_CostEstimateMax>0) costEstimateMaxSum += opt.m_CostEstimateMax;
			}
		}
		m_CostEstimateMin = costEstimateMinSum;
		m_CostEstimateMax = costEstimateMaxSum;

		// return -- set minimum fraction digits to zeros
		if(costEstimateMinSum<=0 && costEstimateMaxSum<=0 ) return "";
		currencyFormatter.setMinimumFractionDigits(0);
		String formattedValue = currencyFormatter.format(m_CostEstimateMin);
		if(m_CostEstimateMin != m_CostEstimateMax && m_CostEstimateMax>0)
			formattedValue = formattedValue + " - " + currencyFormatter.format(m_CostEstimateMax);
		return formattedValue;
	}		

	public int getOptionCount() {
		return m_Options.size();
	}

	public Option getOption(int idx) {
		return m_Options.get(idx);
	}

	public Option add(Option o) {

		// return if option already exists
		for(Option temp: m_Options) {
			// An existing option with an equal group and an equal name blocks the add, and null is
			// returned.
			if( !temp.m_Group.equals(o.m_Group) || !temp.m_Name.equals(o.m_Name) ) continue;
			return null;
		}

		// The new option takes o's treatment list itself, so both options share it.
		Option opt = new Option (o.m_Name, this, o.m_Group, o.m_Treatments);
		opt.m_Parent = this;

		if(m_Options.contains(opt)) {
			return null;
		}

		m_Options.add(opt);   
		opt.setID(o.getID());

		return opt;
	}

	public boolean remove(Option o) {
		if(!m_Options.contains(o)) return false;

		m_Options.remove(o);
		return true;
	}

	/**
	 * Same rule as Option.getLowTreatment: idx is zero-based among treatments whose m_TParent is
	 * par by reference.
	 */
	public Treatment getLowTreatment(int idx, Treatment par) {
		int count = 0;
		for(Treatment t: m_Treatments) {
			if( t.m_TParent == par ) { count++; }
			if(count==idx+1)return t;
		}
		return null;
	}
}
