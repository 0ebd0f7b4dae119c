package sytavio.txplan;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JPanel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxTimeTools;

/**
 * Swing panel that rebuilds a treatment plan from its recorded steps and keeps the planning trees
 * in step with the shared data model.
 */
public class TreatmentPlanPanel extends JPanel implements  IPatientChangeListener,
        DentalNoteListener, AlertConditionListener
{
	public static DentalRecord m_DR;
	private CTreatmentPlan m_TheCPlan;
	private int m_GroupNameSeed = 0;

	public RootDesc m_ClinicalContent;
	
	public static TreatmentPlanDataModel m_DataModel;
	
	protected TreeTableCellRenderer m_GroupingTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	protected LinkedList<PlanStepUnit> m_PlanSteps = 
	        new LinkedList<PlanStepUnit>();

	public static String m_NoteText = "Note:";
	
	LinkedList<PlanStepUnit> m_SavedPlanSteps;	
    
	/**
	 * Replays the saved steps of m_TheCPlan, in their stored order, to rebuild the data model.
	 * Each step relies on nodes created by earlier steps, so reordering breaks the lookups. Does
	 * nothing when no plan is loaded.
	 */
	private void replayPlan() {
		
		if(m_TheCPlan == null) {
			System.out.println("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
			
			return;
		}
		
		// Error display stays off while steps are replayed and is turned back on after the loop.
		Node.showError = false;
		
		LinkedList m_Attrs = m_TheCPlan.m_Attrs;
		
		m_PlanSteps = new PlanStepUnit().fromAttrs(m_Attrs);
		
		m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());
		
		Iterator itp = m_PlanSteps.iterator();
		
		steps:
		while(itp.hasNext()) {
			PlanStepUnit p = (PlanStepUnit) itp.next();
						
			boolean found = false;
			
			// Steps with no valid creator, date or time take the plan's last-update values
			// instead. Time zero is accepted; date zero is not.
			if(p.m_CreatedBy <= 0 || p.m_CreatedDate <= 0 || p.m_CreatedTime < 0) {
				p.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
				p.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
				p.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
			}
			
			if(p.m_StepType == PlanStepType.SET_AS_PROBLEM) {
				
				NonProblem px = null;

				Iterator<NonProblem> npit = m_DataModel.m_NonProblems.iterator();
				
				while(npit.hasNext()) {
					NonProblem npx = (NonProblem) npit.next();
					if(npx.getID() == p.m_NodeId) {
						px = npx;
						break;
					}
				}
				
				if(px != null) {


					px.getNote().getNote().setNoteID(p.m_NodeId);
					
					setAsProblem(px);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Problem Note not found:" +
							p.m_NoteId + ":" + p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_APPROVAL) {
				
				Iterator itsp = m_DataModel.m_SelectedPlan.iterator();
				
				while(itsp.hasNext()) {
					Plan sp  = (Plan) itsp.next();
					
					Iterator<Treatment> tit = sp.m_Treatments.iterator();
					
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						// There is no break here, so every treatment with this id in every
						// selected plan gets the approval.
						if(t.getID() == p.m_NodeId) {
							t.addApproval(p.m_ApprovedBy, p.m_ApprovedDate, p.m_ApprovedTime);
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Approval not found:" +
							p.m_NoteId + ":" + p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NOTE) {
								
				Iterator gpitx = null;
				Iterator opit = null;
				Iterator split = null;
				Iterator itmit = null;
				Iterator vstit = null;
				Iterator sit5 = null;
				
				found = false;
				
				String s = null;
				
				// Null note text stays null, so a replayed null clears the note on the target.
				if(p.m_NoteText != null) s = new String(p.m_NoteText);
				
				// The note goes to every node with a matching id in every collection. found only
				// records whether at least one matched.
				for(Group g : m_DataModel.m_Groups) {
					if(g.getID() == p.m_NodeId) {
						g.m_NoteText = s;
						found = true;
					}
				}
				
				for(Problem prb : m_DataModel.m_Problems) {
					// Problems are matched on m_OldId, not getID. The copies of the problem held
					// in groups get the same text.
					if(prb.m_OldId == p.m_NodeId) {
						prb.m_NoteText = s;
						found = true;
						
						gpitx = m_DataModel.m_Groups.iterator();
						
						while(gpitx.hasNext()) {
							Group grp = (Group) gpitx.next();
							
							Iterator ngit2 = grp.m_Problems.iterator();
							
							while(ngit2.hasNext()) {
								Node pn = (Node) ngit2.next();
								if(pn instanceof  Problem) {
									if(((Problem) pn).m_OldId == prb.m_OldId)
										pn.m_NoteText = s;
								}
							}
						}
					}
				}
				
				
				for(MedicalAlert ma : m_DataModel.m_MedicalAlerts) {
					if(ma.getID() == p.m_NodeId) {
						ma.m_NoteText = s;
						found = true;
					}
				}
				
				for(Diagnosis ds : m_DataModel.m_Diagnoses ) {
					if(ds.getID() == p.m_NodeId) {
						ds.m_NoteText = s;
						found = true;
					}
				}
				
				for(Prognosis pgn : m_DataModel.m_Prognoses) {
					if(pgn.getID() == p.m_NodeId) {
						pgn.m_NoteText = s;
						found = true;
					}
				}
				
				for(Etiology etl : m_DataModel.m_Etiologies){
					if(etl.getID() == p.m_NodeId) {
						etl.m_NoteText = s;
						found = true;
					}
				}
				
				for(ChiefConcern cc : m_DataModel.m_ChiefConcerns) {
					if(cc.getID() == p.m_NodeId) {
						cc.m_NoteText = s;
						found = true;
					}
				}
				
				for(Consultation cns : m_DataModel.m_Consultations) {
					if(cns.getID() == p.m_NodeId) {
						cns.m_NoteText = s;
						found = true;
					}
				}
				
				for(NonProblem np : m_DataModel.m_NonProblems) {
					if(np.getID() == p.m_NodeId) {
						np.m_NoteText = s;
						found = true;
					}
				}
				
				for(Node t : m_DataModel.m_TreatedProblems) {
					if(t.getID() == p.m_NodeId) {
						t.m_NoteText = s;
						found = true;
					}
				}


				
				sit5 = m_DataModel.m_Plans.iterator();
				while(sit5.hasNext()) {
					Plan pn = (Plan) sit5.next();
					if(pn.getID() == p.m_NodeId) {
						pn.m_NoteText = s;
						found = true;
					}
					
					itmit = pn.m_Treatments.iterator();
					while(itmit.hasNext()) {
						Treatment t = (Treatment) itmit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
						
					}
					
					opit = pn.m_Options.iterator();
					while(opit.hasNext()) {
						Option op = (Option) opit.next();
						if(op.getID() == p.m_NodeId) {
							op.m_NoteText = s;
							found = true;
						}
						
						itmit = op.m_Treatments.iterator();
			        	while(itmit.hasNext()) {
			        		Treatment t = (Treatment) itmit.next();
			        		if(t.getID() == p.m_NodeId) {
			        			t.m_NoteText = s;
			        			found = true;
			        		}
			        		
			        	}
					}
					
				}
				
				split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pn = (Plan) split.next();
					if(pn.getID() == p.m_NodeId) {
						pn.m_NoteText = s;
						found = true;
					}
					
					itmit = pn.m_Treatments.iterator();
					while(itmit.hasNext()) {
						Treatment t = (Treatment) itmit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
						
					}
					
					opit = pn.m_Options.iterator();
					while(opit.hasNext()) {
						Option op = (Option) opit.next();
						if(op.getID() == p.m_NodeId) {
							op.m_NoteText = s;
							found = true;
						}
						
					}
				}
				
				vstit = m_DataModel.m_Visits.iterator();
				while(vstit.hasNext()) {
					Visit vst = (Visit) vstit.next();
					if(vst.getID() == p.m_NodeId) {
						vst.m_NoteText = s;
						found = true;
					}
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Note not found:" +
						p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_NoteText );
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
				Iterator split;
				
				found = false;
				
				String s = null;
				
				// The same value is written to matching treatments in all plans, in selected plans
				// and in visits.
				if(p.m_InputStringValue != null) s = new String(p.m_InputStringValue);
				
				Iterator<Plan> pit = m_DataModel.m_Plans.iterator();
				while(pit.hasNext()) {
					Plan pl = (Plan) pit.next();
										
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pl = (Plan) split.next();
					
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				Iterator<Visit> vit = m_DataModel.m_Visits.iterator();
				while(vit.hasNext()) {
					Visit vst = (Visit) vit.next();
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for free text input not found:" +
							p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_InputStringValue);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_INPUT_INFO) {
				
				found = false;
				
				Iterator<Plan> pit = m_DataModel.m_Plans.iterator();
				while(pit.hasNext()) {
					Plan pl = (Plan) pit.next();
										
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							// A null lot leaves the treatment's existing lot unchanged, while the
							// other fields are always overwritten.
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				Iterator split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pl = (Plan) split.next();
					
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				Iterator<Visit> vit = m_DataModel.m_Visits.iterator();
				while(vit.hasNext()) {
					Visit vst = (Visit) vit.next();
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = (Treatment) tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" +
							p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_InputDoubleValue);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_GROUP) {
				Group g = m_DataModel.addGroup(new Group(p.m_Name));
				
				if(g != null) {
					g.setID(p.m_NodeId);
					// The seed counts groups restored from the steps.
					m_GroupNameSeed++;
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding group:" +
							p.m_Name);
				}
				
				// Selects the last row, where the newly added group is expected to appear.
				m_GroupingTree.setSelectionRow( m_GroupingTree.getRowCount() -1 );
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_VISIT) {
				Visit v = m_DataModel.addVisit(new Visit(p.m_Name));
				
				if(v != null) {
					v.setID(p.m_NodeId);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding visit:" +
							p.m_Name);
				}
				
				// Selects the last row, where the newly added visit is expected to appear.
				m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount()-1 );
			}
			else if(p.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
				
				Iterator git = m_DataModel.m_Groups.iterator();
				
				while(git.hasNext()) {
					Group g = (Group) git.next();
					if(g.getID() == p.m_GroupId) {
						
						{
							Iterator pit = m_DataModel.m_Problems.iterator();
							while(pit.hasNext()) {
								Problem pm = (Problem) pit.next();
								if(pm.getNote().getNoteID() == p.m_NoteId) {
									// Each matching category adds at most one copy, bound to the
									// group, for the recorded note id. The copied problem keeps
									// m_OldId so that later notes still reach it.
									Problem npm = new Problem(pm.getNote(), pm.getName(), g);
									npm.m_OldId = pm.m_OldId;
									npm.setNoteText(pm.getNoteText());
									npm.setConsultText(pm.getConsultText());
									
									m_DataModel.addToGroup(g, npm);
									break;
								}
							}
						
						
							Iterator dit = m_DataModel.m_Diagnoses.iterator();
							while(dit.hasNext()) {
								Diagnosis ds = (Diagnosis) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Diagnosis nd = new Diagnosis(ds.getNote(),ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							dit = m_DataModel.m_Prognoses.iterator();
							while(dit.hasNext()) {
								Prognosis ds = (Prognosis) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Prognosis nd = new Prognosis(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							dit = m_DataModel.m_Etiologies.iterator();
							while(dit.hasNext()) {
								Etiology ds = (Etiology) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Etiology nd = new Etiology(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							Iterator att = m_DataModel.m_ChiefConcerns.iterator();
							while(att.hasNext()) {
								ChiefConcern ds = (ChiefConcern) att.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									ChiefConcern nd = new ChiefConcern(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							Iterator mit = m_DataModel.m_MedicalAlerts.iterator();
							while(mit.hasNext()) {
								MedicalAlert ma = (MedicalAlert) mit.next();
								// Alerts without a note cannot match a note id and are skipped.
								if(ma.getNote() != null)
									if(ma.getNote().getNoteID() == p.m_NoteId) {
										MedicalAlert nma = new MedicalAlert(ma.getNote(), ma.getName(),g);
										m_DataModel.addToGroup(g, nma);
										break;
									}
							}
							
							Iterator cnit = m_DataModel.m_Consultations.iterator();
							while(cnit.hasNext()) {
								Consultation cn = (Consultation) cnit.next();
								if(cn.getNote().getNoteID() == p.m_NoteId) {
									Consultation ncn = new Consultation(cn.getNote(), cn.getName(),g);
									m_DataModel.addToGroup(g, ncn);
									break;
								}
							}
						}
	
						break;
					}
					
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_OPTION) {
				
				Option op = new Option(p.m_Name);
				Iterator git = m_DataModel.m_Groups.iterator();
				while(git.hasNext()) {
					Group g = (Group) git.next();
					if(g.getID() == p.m_GroupId) {
						// addOption takes no group, so the recorded group is selected first. If no
						// group matches, the option goes to whichever group was already selected.
						m_DataModel.setSelectedGroup(g);
						break;
					}
				}
				Option nop = m_DataModel.addOption(op);
				if(nop != null) {
					nop.setID(p.m_NodeId);
				} else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding option:" +
							p.m_Name);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION) {
				

				String nodeName = null;
				boolean addToShortPlan = false;
				DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

				if (dmi != null) {
					nodeName = dmi.getDescription();
					// An empty treatment description falls back to the plain description. A
					// missing menu item gives the missing-content label.
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
						nodeName = dmi.getTxDescription();
					}
					addToShortPlan = dmi.m_ShowInScheduling;
				} else {
					nodeName = ResDR.T_CC_MISSING;
				}

				Object to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
				((Treatment)to).m_CreatedDate = p.m_CreatedDate;
				((Treatment)to).m_CreatedTime = p.m_CreatedTime;
				((Treatment)to).m_CreatedBy = p.m_CreatedBy;

				Iterator optPrs = m_DataModel.m_Groups.iterator();
				while(optPrs.hasNext()){
					Group gr = (Group) optPrs.next();
					Iterator<Option> itOp = gr.m_Options.iterator();
					while(itOp.hasNext()) {
						Option op = itOp.next();
						
						if(op.getID() == p.m_OptionId) {
							
							// The break leaves only the inner loop, so the outer scan over groups
							// goes on. If no option matches, the earlier selection is used.
							m_DataModel.setSelectedOption(op);
							break;
						}
					}
				}
				Treatment nt = m_DataModel.addTreatment((Treatment)to, null);

				if(nt != null) {
					nt.setID(p.m_NodeId);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" +
							nodeName);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT) {
				

				String nodeName = null;
				boolean addToShortPlan = false;
				DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

				if (dmi != null) {
					nodeName = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
						nodeName = dmi.getTxDescription();
					}
					addToShortPlan = dmi.m_ShowInScheduling;
				} else {
					nodeName = ResDR.T_CC_MISSING;
				}
				
				// This check keeps a treatment from being added twice when the same step is
				// replayed against a short plan that already holds it.
				if(m_DataModel.m_IsShort && addToShortPlan) {
					Iterator it = m_DataModel.m_SelectedShortPlan.m_Treatments.iterator();
					while(it.hasNext()) {
						Treatment t = (Treatment) it.next();
						if(t.getID() == p.m_NodeId) {
							System.out.println("NODE:" + p.m_NodeId + ":ALREADY IN SELECTED PLAN");
							addToShortPlan = false;
							break;
						}
					}
				}
				// In a short plan, a treatment that is not shown in scheduling, or is already in
				// the selected short plan, is skipped entirely and not added anywhere.
				if(m_DataModel.m_IsShort && addToShortPlan == false) continue;
				
				Treatment tFather = null;
				
				LinkedList<Treatment> listFather = 
						m_DataModel.m_IsShort ? 
								m_DataModel.m_SelectedShortPlan.m_Treatments :
								m_DataModel.getCurrentPlan().m_Treatments;

				Iterator itf = listFather.iterator();
				while(itf.hasNext()) {
					Treatment t = (Treatment) itf.next();
					if(t.getID() == p.m_TFatherId) {
						tFather = t;
						break;
					}
				}
				
				Treatment to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
				to.m_TParent = tFather;
				to.m_CreatedDate = p.m_CreatedDate;
				to.m_CreatedTime = p.m_CreatedTime;
				to.m_CreatedBy = p.m_CreatedBy;

				Treatment nt = m_DataModel.addDetailTreatment(to, addToShortPlan, null);
				if (nt != null) {
					nt.setID(p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {
				Plan pl = m_DataModel.getCurrentPlan();
				if(pl != null) {
					Treatment treat = null;
					Treatment tParent = null;
					Visit visit = null;
		
					Iterator it = pl.m_Treatments.iterator();
					while(it.hasNext()) {
						
						Treatment t = (Treatment) it.next();
						if(t.getID() == p.m_NodeId) {
							treat = t;
							break;
						}
					}
					
					it = m_DataModel.m_Visits.iterator();
					while(it.hasNext()) {
						Visit v = (Visit) it.next();
						if(v.getID() == p.m_OptionId) {
							visit = v;
							break;
						}
					}
					
					// A treatment not found in the current plan but with a negative id is rebuilt
					// from the step. The id holds a count in units of 100000 plus an index. Java
					// division truncates toward zero, so -300005 gives val 3, index 5 and count 2.
					if(treat == null && p.m_NodeId < 0) {
						// negative node ids carry a count (in units of 100000) and an index
						int val = -(p.m_NodeId / 100000);
						int index = -(p.m_NodeId + val * 100000);
						
						int count = val-1;
						
						tParent = null;
						
						// nc ends as the position of the father treatment in the plan, or as the
						// list size when no treatment matches m_TFatherId.
						int nc = 0;
						Iterator it2 = pl.m_Treatments.iterator();
						while(it2.hasNext()) {
							Treatment tp = (Treatment) it2.next();
							if(tp.getID() == p.m_TFatherId) {
								tParent = tp;
								break;
							}
							nc++;
						}
						
						String nodeName = null;
						boolean addToShortPlan = false;
						DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

						if (dmi != null) {
							nodeName = dmi.getDescription();
							if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
								nodeName = dmi.getTxDescription();
							}
							addToShortPlan = dmi.m_ShowInScheduling;
						} else {
							nodeName = ResDR.T_CC_MISSING;
						}

						System.out.println("TreatmentPlanPanel:add to visit: count:" + count + ":" +
								"index:" + index + ":nc:" + nc + ":TP:" + tParent );
						
						Treatment to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
						to.m_TParent = tParent;
						to.m_CreatedDate = p.m_CreatedDate;
						to.m_CreatedTime = p.m_CreatedTime;
						to.m_CreatedBy = p.m_CreatedBy;
						
						// The rebuilt treatment takes the recorded negative id, so later steps
						// that name it by that id still find it.
						to.setID(p.m_NodeId);
						
						treat = to;
					}
					
					if(treat != null && visit != null) {
						Treatment atv = m_DataModel.addToVisit(visit, treat, false);
						if(atv != null) {
							// The copy placed on the visit takes the id stored in m_GroupId, not
							// the treatment's own id.
							atv.setID(p.m_GroupId);
						}
					}
					else {
						System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" +
								treat + ":" + visit + ":nodeid:" + p.m_NodeId + ":tfather:" + p.m_TFatherId);
					}
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_PLAN) {
				
				Plan pl = 
						new Plan(p.m_Name, m_DataModel.m_IsShort,
								m_DataModel.m_PlanType);
				
				// The id is set before and again after addPlan, so the plan keeps the recorded id
				// whatever addPlan assigns.
				pl.setID(p.m_NodeId);
				
				m_DataModel.addPlan(pl, false);
				pl.setID(p.m_NodeId);
			}
			else if(p.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
				
				Iterator it = m_DataModel.m_Plans.iterator();
				while(it.hasNext()) {
					Plan pl = (Plan) it.next();
					if(pl.getID() == p.m_PlanId) {
						
						Iterator gr = m_DataModel.m_Groups.iterator();
						while(gr.hasNext()) {
							Group g = (Group) gr.next();
							Iterator ito  = g.m_Options.iterator();
							while(ito.hasNext()) {
								Option o = (Option) ito.next();
								if(o.getID() == p.m_NodeId) {
									m_DataModel.addToPlan(pl, o, false);
									// Once the option is attached to the plan, the step is done,
									// so the code jumps straight to the next recorded step.
									continue steps;
								}
							}
						}
					}
				}
			}
			else if(p.m_StepType == PlanStepType.SET_AS_CURRENT) {
				Iterator it = m_DataModel.m_Plans.iterator();
				while(it.hasNext()) {
					Plan pl = (Plan) it.next();
					if(pl.getID() == p.m_PlanId) {
						m_DataModel.setCurrentPlan(pl, false);
						if(!m_DataModel.m_IsShort)
							m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<Treatment>();
						break;
					}
				}
			}
			else if(p.m_StepType == PlanStepType.SET_PROGNOSIS
			  ||p.m_StepType == PlanStepType.SET_PRICE
			  || p.m_StepType == PlanStepType.SET_PHASE
			  || p.m_StepType == PlanStepType.SET_COMPLETION
			  || p.m_StepType == PlanStepType.SET_COMPLETED){
				
				Option op = null;
				Treatment tp = null;
				Visit v = null;
				Plan pl = null;
				Node target = null;
				
				Iterator gpit = m_DataModel.m_Groups.iterator();
				while(gpit.hasNext()) {
					Group grp = (Group) gpit.next();
					Iterator opit = grp.m_Options.iterator();
					while(opit.hasNext()) {
						Option o = (Option) opit.next();
						if(o.getID() == p.m_NodeId) {
							op = o;
							target = op;
							break;
						}
						else {
							Iterator tit2 = o.m_Treatments.iterator();
							while(tit2.hasNext()) {
								Treatment t = (Treatment) tit2.next();
								if(t.getID() == p.m_NodeId) {
									tp = t;
									target = tp;
									break;
								}
							}
							if(target != null) break;
						}
					}
					if(target != null) break;
				}
				
				if(target == null) {
					Iterator plit = m_DataModel.m_Plans.iterator();
					while(plit.hasNext()) {
						Plan p2 = (Plan) plit.next();
						if(p2.getID() == p.m_NodeId) {
							pl = p2;
							target = pl;
							break;
						}
					}
				}
				
				if(target == null) {
					if(m_DataModel.getCurrentPlan() != null) {
						Iterator tpit = m_DataModel.getCurrentPlan().m_Treatments.iterator();
						while(tpit.hasNext()) {
							Treatment t2 = (Treatment) tpit.next();
							if(t2.getID() == p.m_NodeId) {
								tp = t2;
								target = tp;
								break;
							}
						}
					}
				}
				
				if(target == null) {
					Iterator vit = m_DataModel.m_Visits.iterator();
					while(vit.hasNext()) {
						Visit vp = (Visit) vit.next();
						if(vp.getID() == p.m_NodeId) {
							v = vp;
							target = v;
							break;
						}
					}
				}
				
				// The first match wins, searched in this order: options and their treatments in
				// groups, then plans, then current-plan treatments, then visits.
				if(target != null) {
					if(p.m_StepType == PlanStepType.SET_PROGNOSIS) {
						target.setPrognosis(p.m_Prognosis);
					}
					else if(p.m_StepType == PlanStepType.SET_PRICE) {
						target.setCostEstimate(p.m_Price);
					}
					else if(p.m_StepType == PlanStepType.SET_PHASE) {
						target.setPhase(p.m_Phase);
					}
					else if(p.m_StepType == PlanStepType.SET_COMPLETED) {
						System.out.println("SET_COMPLETED:" + p.m_CompletedDate);
						// A completed date of zero or less clears the completed state instead of
						// setting it.
						if(p.m_CompletedDate > 0) {
							target.m_Completed = true;
							target.m_Completion = RxTimeTools.getCalendar(p.m_CompletedDate).getTime();
						}
						else {
							target.m_Completed = false;
							target.m_Completion = null;
						}
					}
					else if(p.m_StepType == PlanStepType.SET_COMPLETION) {
						// A blank completion string leaves the target unchanged. The string is
						// parsed with the default locale's date format, and a parse failure is
						// only logged.
						if(p.m_Completion != null && p.m_Completion.trim().length() > 0) {
							DateFormat df = DateFormat.getDateInstance();
							
							try {
								target.setCompletion(df.parse(p.m_Completion));
							}
							catch(ParseException ex) {
								System.out.println("TreatmentPlanPanel:invalid date string read from db:" + p.m_Completion);
							}
						}
					}
					else {
						System.out.println("TreatmentPlanPanel:nop for target:" + p + ":" + target);
					}
				}
				else {
					System.out.println("TreatmentPlanPanel:target not found for set operation:" + p);
				}
			}
			else {
				// Steps with a null type are skipped without any log message.
				if(p.m_StepType != null) {

					System.out.println("TreatmentPlanPanel:replayPlan:na:" + p);
				}
			}
		}
		
		Node.showError = true;
		
		Plan currentPlan = m_DataModel.getCurrentPlan();
		if(currentPlan != null) {
			
			LinkedList<Node> npc = new LinkedList<Node>();
			
			// get treated nodes
			boolean completeOption = true;
			// An option counts as complete only when every one of its treatments is completed. An
			// option with no treatments counts as complete, so all problems of its group are
			// marked treated.
			for(Option o : currentPlan.m_Options) {
				completeOption = true;
				for(Treatment t : o.m_Treatments) {
					if(!t.getCompleted()) {
						completeOption = false;
						break;
					}
				}
				if(completeOption) {
					for(Node pn : o.getGroup().m_Problems) {
						// A problem is marked only once, even when several complete options share
						// a group.
						if(!npc.contains(pn)) npc.add(pn);
					}
				}
			}
			
			if(!npc.isEmpty()) {
				for(Node tp : npc) {
					setAsTreatedProblem(tp);
				}
			}
		}
		
		((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(
			((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
		
        ((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(
    		((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(
    		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(
        		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(
                ((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());
        
        // The trees are expanded only after every model has fired its structure change, so the
        // expansion sees the final structure.
        expandAll();
        
        // The step list is rebuilt from the restored model. Keeping it as the saved state lets
        // later edits be compared against what was loaded.
        createPlanSteps();
        m_SavedPlanSteps = m_PlanSteps;
    }

}
