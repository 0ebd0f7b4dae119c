/*
 * Holds a group's problems and treatment options in two lists and turns incoming nodes into new
 * copies parented to the group. Each add builds a fresh node of the matching kind and copies its
 * note and consult text. It appends the copy only when no equal node is listed, returning the copy
 * or null. Groups carry no prognosis, cost, phase or completion values, so those setters do
 * nothing.
 */
package sytavio.txplan.datamodel;

import java.util.Date;
import java.util.LinkedList;

public class Group extends Node
{
	/**
	 * Holds nodes of the kinds that add(Node) creates, such as Problem, Diagnosis or MedicalAlert.
	 */
	public LinkedList<Node>		m_Problems	= new LinkedList<Node>();
	public LinkedList<Option>	m_Options	= new LinkedList<Option>();
    public Object clone()
    {
    	// Replaces both lists with element-by-element clones, so the copy shares neither the lists
    	// nor their nodes with this group.
    	Group group		= (Group)super.clone();

    	group.m_Problems	= new LinkedList<Node>();
    	{
    		for (int i=0;i<m_Problems.size();i++)
    		{
    			group.m_Problems.add((Node)(m_Problems.get(i)).clone());
    		}
    	}
    	group.m_Options	= new LinkedList<Option>();
    	{
    		for (int i=0;i<m_Options.size();i++)
    		{
    			group.m_Options.add((Option)(m_Options.get(i)).clone());
    		}
    	}
    	return group;
    }
    
	public Group(String name)
	{
		super(name);
	}
	public int getOptionCount()
	{
		return m_Options.size();
	}
	public Option getOption(int which)
	{
		return m_Options.get(which);
	}
	public int getProblemCount()
	{
		return m_Problems.size();
	}
	public Object getProblem(int which)
	{
		return m_Problems.get(which);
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
	
	/**
	 * Chosen over add(Node) only when the argument's static type is Diagnosis; the duplicate check
	 * runs on the new copy.
	 */
	public Node add(Diagnosis newProblem)
	{
		Diagnosis newProblem2 = new Diagnosis(newProblem.getNote(), newProblem.getName(), this);
		if (!m_Problems.contains(newProblem2))
		{
			newProblem2.setNoteText(newProblem.getNoteText());
			newProblem2.setConsultText(newProblem.getConsultText());

			m_Problems.add(newProblem2);
			return newProblem2;
		}
		return null;
	}
	/**
	 * The instanceof tests run in sequence, so when an argument matches more than one, the last
	 * matching test decides the kind; a Problem copy also keeps the old id.
	 */
	public Node add(Node newProblem)
	{
		Node newProblem2 = null;
		if (newProblem instanceof Problem)
		{
			newProblem2 =  new Problem(newProblem.getNote(), newProblem.getName(), this);
			((Problem)newProblem2).m_OldId = ((Problem)newProblem).m_OldId;
		}
		if (newProblem instanceof Consultation)
		{
			newProblem2 =  new Consultation(newProblem.getNote(), newProblem.getName(), this);
		}
		if (newProblem instanceof ChiefConcern)
		{
			newProblem2 =  new ChiefConcern(newProblem.getNote(), newProblem.getName(), this);
		}
		if (newProblem instanceof MedicalAlert)
		{
			newProblem2 =  new MedicalAlert(newProblem.getNote(), newProblem.getName(), this);
		}
		if (newProblem instanceof Diagnosis)
		{
			newProblem2 =  new Diagnosis(newProblem.getNote(), newProblem.getName(), this);
		}
		if (newProblem instanceof Prognosis)
		{
			newProblem2 =  new Prognosis(newProblem.getNote(), newProblem.getName(), this);
		}
		if (newProblem instanceof Etiology)
		{
			newProblem2 =  new Etiology(newProblem.getNote(), newProblem.getName(), this);
		}
		if (!m_Problems.contains(newProblem2))
		{
			newProblem2.setNoteText(newProblem.getNoteText());
			newProblem2.setConsultText(newProblem.getConsultText());

			m_Problems.add(newProblem2);
			return newProblem2;
		}
		return null;
	}
	public Option add(Option newOption)
	{
		// The copy is tied to this group both through the constructor and through setGroup.
		Option newOption2 =  new Option(newOption.m_Name, this);
		newOption2.setGroup(this);
		if (!m_Options.contains(newOption2))
		{
			newOption2.setNoteText(newOption.getNoteText());
			newOption2.setConsultText(newOption.getConsultText());

			m_Options.add(newOption2);
			return newOption2;
		}
		return null;
	}
	/**
	 * Removes by equals. The removed node's parent link is cleared only if it still points to this
	 * group, so a node parented elsewhere keeps its link.
	 */
	public boolean remove(Node remProblem)
	{
		if (m_Problems.contains(remProblem))
		{
			m_Problems.remove(remProblem);
			if (remProblem.m_Parent == this)
			{
				remProblem.m_Parent = null;
			}
			return true;
		}
		return false;
	}
	public boolean remove(Diagnosis remProblem)
	{
		if (m_Problems.contains(remProblem))
		{
			m_Problems.remove(remProblem);
			if (remProblem.m_Parent == this)
			{
				remProblem.m_Parent = null;
			}
			return true;
		}
		return false;
	}
	public boolean remove(Option remOption)
	{
		if (m_Options.contains(remOption))
		{
			m_Options.remove(remOption);
			if (remOption.m_Parent == this)
			{
				remOption.m_Parent = null;
			}
			return true;
		}
		return false;
	}
}
