package sytavio.txplan.datamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
* This represents an arbitrary visit to
* the dentist. This extends from Node and
* stores a list of treatments.
*/
public class Visit extends Node {
	public LinkedList<Treatment> m_Treatments;
	public Visit ( String name ){
		super(name);	
		m_Treatments = new LinkedList<Treatment> ();
	}//Visit
	/**
	 * Removes the treatment together with every treatment below it in the m_TParent chain; does
	 * nothing if the treatment is not in this visit.
	 */
	public void remove ( Treatment parent ){
		if ( !m_Treatments.contains(parent))
			return;
		LinkedList<Treatment> children = new LinkedList<Treatment> ();
		getChildren(children, parent);
		for (Treatment child:children){
			m_Treatments.remove(child);
		}
		m_Treatments.remove(parent);		
	}//remove ANALYSIS:OK
	/**
	 * Collects descendants depth-first by identity comparison; the contains check keeps each child
	 * listed once even when it is reached twice.
	 */
	private void getChildren (LinkedList<Treatment> children, Treatment parent ){
		for (Treatment t:m_Treatments){
			if ( t.m_TParent == parent ){
				if ( !children.contains(t))
					children.add(t);								
				getChildren(children, t);				
			}//if
		}//for
	}//getChildren ANALYSIS:OK
	/**
	 * Adds a copy bound to this visit rather than the given instance, and returns null when an
	 * equal treatment is already present.
	 */
	public Treatment add ( Treatment add ) {
		Treatment t = new Treatment(add.m_Name, add.m_Selection, 
				add.m_MenuID, add.m_FatherID);

		t.setNoteText(add.getNoteText());
		t.setConsultText(add.getConsultText());
		t.setPhase(add.getPhase());		
		t.m_Parent = this;

		t.m_OldID = add.getID();
		t.m_OrigName = add.m_OrigName;
		t.m_InputDoubleValue  = add.m_InputDoubleValue;
		t.m_InputStringValue = add.m_InputStringValue;
		t.m_InputType = add.m_InputType;
		t.m_MaterialID = add.m_MaterialID;
		t.m_MaterialLot  = add.m_MaterialLot ;
		t.m_CreatedDate = add.m_CreatedDate;
		t.m_CreatedTime = add.m_CreatedTime;
		t.m_CreatedBy  = add.m_CreatedBy;

		// The copy is built before the duplicate check, so a rejected add still constructs a
		// Treatment that is then dropped.
		if ( contains (add) != null ){
			return null;
		}//if
		
		// Missing ancestors are copied in first so the father lookup below can find a local
		// instance.
		if ( add.m_TParent != null ){
			//walk the parent path and add missing parents
			addParents(add);
		}//if		
		
		// When several entries share the father's menu ID, the last match in list order wins.
		if ( t.m_FatherID != 0 && t.m_TParent == null ){
			//assign to local instance of father (?? watch out)
			for ( Treatment father:m_Treatments ){
				if ( father != null  &&	father.m_MenuID == t.m_FatherID ){
					//must reassign father to be local/unique instance
					t.m_TParent = father;
					System.out.println("Visit:assigning father:" + 
							father.m_Name + ":to:" + t.m_Name);
				}//if
			}//for			
		}//if
		
		//main addition at last ( visit is container in tooth)
		t.m_OldTParent = add.m_TParent;
		m_Treatments.add(t);

		return t;
	}//add
	
	/**
	 * Treatments match on father ID, menu ID, selection and name; m_TParent is left out because it
	 * is reassigned locally.
	 */
	private Treatment contains ( Treatment t ){
		//search without TParent( which can change)
		for (Treatment t2:m_Treatments){
			if (t2.m_FatherID == t.m_FatherID &&
					t2.m_MenuID == t.m_MenuID &&
					t2.m_Selection.equals(t.m_Selection) &&
					t2.m_Name.equals(t.m_Name))
				return t2;
		}//for
		return null;
	}//contains
	/**
	 * Copies the ancestor chain of the target from the root down, linking each copy to the one
	 * before it; an ancestor already present is reused as the parent for the next level.
	 */
	private void addParents ( Treatment target ){
		Treatment t = null;
		ArrayList<Treatment> parents = new ArrayList<Treatment> ();
		t = target.m_TParent;
		do {
			parents.add(t);
			if ( t.m_TParent!= null )
				t = t.m_TParent;
			else 
				break;
		}//do
		while ( t != null );
		//-> on start-array end -> tparent

		int size = parents.size();		
		Treatment lastAdded = null;
		for ( int x = size - 1; x >= 0; x-- ){
			t = parents.get(x);
			Treatment t2 = new Treatment(t.m_Name, t.m_Selection, 
					t.m_MenuID, t.m_FatherID);
			
			t2.setNoteText(t.getNoteText());
			t2.setConsultText(t.getConsultText());
			t2.setPhase(t.getPhase());					
			t2.m_OldID = t.getID();
			t2.m_Parent = this;
			t2.m_OrigName = t.m_OrigName;
			// Ancestor copies take input, material and creation values from the ancestor itself.
			t2.m_InputDoubleValue  = t.m_InputDoubleValue;
			t2.m_InputStringValue = t.m_InputStringValue;
			t2.m_InputType = t.m_InputType;
			t2.m_MaterialID = t.m_MaterialID;
			t2.m_MaterialLot  = t.m_MaterialLot ;
			t2.m_CreatedDate = t.m_CreatedDate;
			t2.m_CreatedTime = t.m_CreatedTime;
			t2.m_CreatedBy  = t.m_CreatedBy;
			if ( lastAdded != null)
				t2.m_TParent = lastAdded;

			if ( contains(t2) == null ){				
				m_Treatments.add(t2);
				lastAdded = t2;
			}
			else
				lastAdded = contains(t2);
		}//for
		
	}//addParents ANALYSIS:OK
	public LinkedList<Treatment> getTreatments (){
		return m_Treatments;
	}//getTreatments ANALYSIS:OK
	/**
	 * Top-level treatments are those without a parent; for example, three roots give a count of 3.
	 */
	public int getHighTreatmentCount (){
		int count = 0;
		for ( Treatment t:m_Treatments ){
			if ( t.m_TParent == null )
				count++;
		}
		return count;
	}
	public Treatment getHighTreatment (int index ){
		int curr = 0;
		for ( Treatment t:m_Treatments ){
			if ( t.m_TParent == null ){
				if ( curr == index )
					return t;
				curr++;
			}//if
		}//for			
		return null;
	}//getHighTreatment
	/**
	 * Returns the child at the given zero-based position among children of the parent, in list
	 * order; index 1 means the second matching child.
	 */
	public Treatment getLowTreatment ( int index, Treatment parent ){
		//iterate over low level 
		int curr = 0;
		Iterator<Treatment> iter = m_Treatments.iterator();
		while ( iter.hasNext()){
			Treatment child = iter.next();
			if ( child.m_TParent == parent ){
				curr++;
			}//if
			if ( curr == index + 1 )
				return child;
		}//while
		return null;
	}//getLowTreatment
}//class Visit
