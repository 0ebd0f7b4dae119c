/*
 * Builds a treatment plan's type and approval summary from two attribute lists, the root plan's
 * followed by the plan's own. Type attributes set m_PlanType, and two kinds of approval attribute
 * are parsed into approver, date, time and phase and filed through addApprover. addApprover keeps
 * a list and a comma-joined display string for the plan and for each of phases 1 to 3.
 * isApprovedBy answers from the plan-level list only.
 */
package sytavio.txplan;

import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.PlanStepType;
import sytavio.notes.DentalNotesMgr;
import sytavio.txplan.datamodel.Node;

import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

public class CTreatmentPlan {

	public TreatmentPlan m_Plan;
	public TreatmentPlan m_RootPlan;
	
	LinkedList<ApprovalInfo> m_PlanApprovers = new LinkedList<ApprovalInfo>();
	LinkedList<ApprovalInfo> m_Phase1Approvers = new LinkedList<ApprovalInfo>();
	LinkedList<ApprovalInfo> m_Phase2Approvers = new LinkedList<ApprovalInfo>();
	LinkedList<ApprovalInfo> m_Phase3Approvers = new LinkedList<ApprovalInfo>();
	
	String m_PlanApproversS = new String("");
	String m_Phase1ApproversS = new String("");
	String m_Phase2ApproversS = new String("");
	String m_Phase3ApproversS = new String("");

	public boolean m_Approved = false;
	
	/**
	 * Default 1 is kept when no type attribute exists or its value is 0; later non-zero ones
	 * overwrite earlier ones, so the plan's own type wins over the root's.
	 */
	public int m_PlanType = 1;

	
	LinkedList<PlanAttr> m_Attrs = new LinkedList<PlanAttr>();
	LinkedList<PlanAttr> m_RootAttrs = new LinkedList<PlanAttr>();
	
	public CTreatmentPlan(TreatmentPlan plan, LinkedList<PlanAttr> attrs,
			TreatmentPlan rootPlan, LinkedList<PlanAttr> rootAttrs) {
		
		m_Plan = plan;
		m_RootPlan = rootPlan;
		m_Attrs = attrs;
		m_RootAttrs = rootAttrs;
		

		// Root attributes go first, then the plan's own; a null list is skipped.
		LinkedList<PlanAttr> attrList = new LinkedList<PlanAttr>();
		if(m_RootAttrs != null){
			attrList.addAll(m_RootAttrs);
		}
		if(m_Attrs != null){
			attrList.addAll(m_Attrs);
		}

		
		Iterator<PlanAttr> iter = attrList.iterator();
		while(iter.hasNext()) {
			PlanAttr anAttr = iter.next();
			// attribute type 400 holds the plan type
			if(anAttr.getAttrType() == 400) {
				if(anAttr.getIntValue() != 0)
					m_PlanType = anAttr.getIntValue();
			}
			else if(anAttr.getAttrType() == PlanStepType.ADD_APPROVAL.intValue() + 300) {
				
				// The string is split as "date;time;approver" and the int value names a SET_PHASE
				// step; the approver stays -1 when parsing fails or a part is missing, which leads
				// to the parse-error message.
				int m_ApprovedBy = -1;
				int m_ApprovedDate = -1;
				int m_ApprovedTime = -1;
				int phaseStepId = anAttr.getIntValue();
				PlanAttr phaseAttr = null;
				String[] arr = anAttr.getStringValue().split(";");
				try{
					m_ApprovedDate = Integer.parseInt(arr[0]);
					m_ApprovedTime = Integer.parseInt(arr[1]);
					m_ApprovedBy = Integer.parseInt(arr[2]);
				}
				catch(Exception e){
					
				}
				if(m_ApprovedBy > 0){
					// Finds the first SET_PHASE attribute in the combined list whose int value
					// equals the step id; with no match the approval is dropped.
					Iterator<PlanAttr> iter3 = attrList.iterator();
					while(iter3.hasNext()) {
						PlanAttr phaseStepAttr = iter3.next();
						if(phaseStepAttr.getAttrType() == PlanStepType.SET_PHASE.intValue() + 300) {
							if(phaseStepAttr.getIntValue() == phaseStepId){
								phaseAttr = phaseStepAttr;
								break;
							}
						}
					}
					
					if(phaseAttr != null){
						addApprover(Node.phaseToInt(phaseAttr.getStringValue()), m_ApprovedBy, m_ApprovedDate, m_ApprovedTime);

					}
				}
				else{
					System.out.println("CTreatmentPlan:parse error for ADD_APPROVAL attr:" + anAttr.getStringValue());
				}
			}
			
			else if(anAttr.getAttrType() == PlanStepType.SET_APPROVED.intValue() + 300) {
				// Date comes from the int value and time from the truncated double value; the
				// string is either an approver id alone, filed as phase 0, or "approver;phase", so
				// "42;2" files approver 42 under phase 2.
				int m_ApprovedDate = anAttr.getIntValue();
				int m_ApprovedTime = (int)anAttr.getDoubleValue();
				
				String[] arr = anAttr.getStringValue().split(";");
				int phase = 0;
				String phaseApproved = null;
				
				if(arr.length == 1){
					phaseApproved = anAttr.getStringValue();
				}
				else{
					phase = Integer.parseInt(arr[1]);
					phaseApproved = arr[0];
				}

				
	       		addApprover(phase,Integer.parseInt(phaseApproved),m_ApprovedDate,m_ApprovedTime);

			}
		}
	}
	
	/**
	 * Phase 0 marks the plan approved; phases 1 to 3 go to their own list and string, and any
	 * other phase, 0 included, goes to the plan-level ones. A duplicate by ApprovalInfo.equals,
	 * meaning same approver and date, is skipped.
	 */
	public void addApprover(int phase,int m_ApprovedBy, int m_ApprovedDate, int m_ApprovedTime){
		if(phase == 0){
			m_Approved = true;
		}
		
		
		String approverText = RxTimeTools.formatDate(m_ApprovedDate) + " " + RxTimeTools.formatTime(m_ApprovedTime);	
		ApprovalInfo approvalInfo = new ApprovalInfo();
		approvalInfo.m_ApprovedBy = m_ApprovedBy;
		approvalInfo.m_ApprovedDate = m_ApprovedDate;
		approvalInfo.m_ApprovedTime = m_ApprovedTime;
		
		switch(phase){
		case 1 :
	    	if(!m_Phase1Approvers.contains(approvalInfo)){
	    		m_Phase1Approvers.add(approvalInfo);
	    		// The separator is added only once a string already holds an entry, giving "date
	    		// time name, date time name".
	    		if(m_Phase1ApproversS.length() > 1)
	    			m_Phase1ApproversS = m_Phase1ApproversS + ", ";
	    		m_Phase1ApproversS = m_Phase1ApproversS + approverText + " " + DentalNotesMgr.getName(m_ApprovedBy);
	    	}
			break;
		case 2 :
	    	if(!m_Phase2Approvers.contains(approvalInfo)){
	    		m_Phase2Approvers.add(approvalInfo);
	    		if(m_Phase2ApproversS.length() > 1)
	    			m_Phase2ApproversS = m_Phase2ApproversS + ", ";
	    		m_Phase2ApproversS = m_Phase2ApproversS + approverText + " " + DentalNotesMgr.getName(m_ApprovedBy);
	    	}
			break;
		case 3 :
	    	if(!m_Phase3Approvers.contains(approvalInfo)){
	    		m_Phase3Approvers.add(approvalInfo);
	    		if(m_Phase3ApproversS.length() > 1)
	    			m_Phase3ApproversS = m_Phase3ApproversS + ", ";
	    		m_Phase3ApproversS = m_Phase3ApproversS + approverText + " " + DentalNotesMgr.getName(m_ApprovedBy);
	    	}
			break;

		
		default:
	    	if(!m_PlanApprovers.contains(approvalInfo)){
	    		m_PlanApprovers.add(approvalInfo);
	    		if(m_PlanApproversS.length() > 1)
	    			m_PlanApproversS = m_PlanApproversS + ", ";
	    		m_PlanApproversS = m_PlanApproversS + approverText + " " + DentalNotesMgr.getName(m_ApprovedBy);
	    	}
		}
	}
	
	/**
	 * Only plan-level approvals count; approvals filed under phases 1 to 3 are not checked.
	 */
	public boolean isApprovedBy(int m_ApprovedBy){
		boolean value = false;
		Iterator<ApprovalInfo> i = m_PlanApprovers.iterator();
		while(i.hasNext()) {
			ApprovalInfo approverInfo = i.next();
			if(approverInfo.m_ApprovedBy == m_ApprovedBy)
				return true;
		}
		
		return value;
	}
	
	public class ApprovalInfo {
		public int m_ApprovedBy;
		public int m_ApprovedDate;
		public int m_ApprovedTime;
		
		/**
		 * Approver and date alone define equality, so approvals by one approver on one date at
		 * different times count as duplicates.
		 */
		@Override
		public boolean equals(Object object){
			if(!(object instanceof ApprovalInfo))
		        return false;
			ApprovalInfo info = (ApprovalInfo)object;
			if(info.m_ApprovedBy == m_ApprovedBy && info.m_ApprovedDate == m_ApprovedDate)
				return true;
			else
				return false;
		}
	}
}
