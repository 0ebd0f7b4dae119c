/*
 * Bundles one dental note with its session, its attribute list, its approval date, time and
 * approver, and its recorder into a serializable value, as returned grouped by getAllDentalNotes.
 */
package evronia.types;

import java.io.Serializable;
import java.util.LinkedList;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

public class CDentalNote implements Serializable
{
	public DentalSession  m_DentalSession;
	public DentalNote	  m_DentalNote;
	public LinkedList<DentalNoteAttr>  m_Attributes;
	public int  m_ApprovedDate;
	public int  m_ApprovedTime;
	public int  m_ApprovedBy;
	public int  m_RecordedBy;
	/**
	 * Stores each argument by reference with no copying or null checks, and all fields stay public
	 * and mutable.
	 */
	public CDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr>  attribs, int apprDate, int apprTime, int apprBy, int recordedBy)
	{
		m_DentalSession = session;
		m_DentalNote = note;
		m_Attributes = attribs;
		m_ApprovedDate = apprDate;
		m_ApprovedTime = apprTime;
		m_ApprovedBy = apprBy;
		m_RecordedBy = recordedBy;
	}

}
