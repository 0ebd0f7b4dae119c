/*
 * Table model for worklist entries. It shows patient fields (ID, names, birth date, age, gender)
 * and order fields (modality, description, referring physician, accession number), ordered by the
 * header names given. The constructor reads the two global settings before createColumns runs.
 * getValueAt and the comparator both use those settings, for the displayed ID and the physician
 * name format, so what the cells show and how rows sort agree. createColumns fills m_ColNumbers,
 * which maps each view column to a column code for every lookup. removeRow and sortData change the
 * stored list in place.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class TableModelWorklist extends RxTableModel
{

	private static final int COL_ID = 1;
	private static final int COL_LastName = 2;
	private static final int COL_FirstName = 3;
	private static final int COL_BirthDate = 4;
	private static final int COL_Age = 5;
	private static final int COL_Gender = 6;
	private static final int COL_Modality = 7;
	private static final int COL_Description = 8;
	private static final int COL_Provider = 9;
	private static final int COL_Accession = 10;

	/**
	 * Widths passed to ColumnData. Accession number reuses CW_ID and provider reuses CW_NAME_PART.
	 */
	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 60;
	private static final int CW_DATE = 20;
	private static final int CW_AGE = 10;
	private static final int CW_GENDER = 10;
	private static final int CW_MODALITY = 10;
	private static final int CW_CLINIC = 200;
	private static final int CW_CHAIR = 100;
	private static final int CW_TYPE = 20;

	// Contains column information of the table
	private int[] m_ColNumbers;
	
	/**
	 * Usage setting passed to getDispID, so the ID cell and the ID sort use the same displayed ID.
	 */
	private int m_PidUsage;
	
	/**
	 * Name order passed to CPatient.getName when formatting the referring physician, for both
	 * display and sorting.
	 */
	private int m_NameOrder;

	private TableModelWorklist()
	{
	}

	public TableModelWorklist(String[] columnNames, AbstractList<CWorklistEntry> listData)
	{
		this.m_listData = listData;
		// Global settings: patient id usage and person name order
		m_PidUsage = RxSettings.getGN(52, 0);
		m_NameOrder = RxSettings.getGN(51, 0);
		createColumns(columnNames);
	}

	/**
	 * The row entry's patient supplies the person columns, and the entry itself supplies modality,
	 * description, provider and accession. Any null field or unmatched column code shows as an
	 * empty string.
	 */
	public Object getValueAt(int row, int col)
	{
		if (m_listData == null) return "";
		
		CWorklistEntry entry = (CWorklistEntry)m_listData.get(row);
		CPatient cp = entry.getCPatient();
		String sData = null;
		if (m_ColNumbers[col] == COL_ID)
		{
			sData = cp.getDispID(m_PidUsage);
		}
		else if (m_ColNumbers[col] == COL_LastName)
		{
			sData = cp.getLastName();
		}
		else if (m_ColNumbers[col] == COL_FirstName)
		{
			sData = cp.getFirstName();
		}
		else if (m_ColNumbers[col] == COL_BirthDate)
		{
			sData = cp.getBirthDate();
		}
		else if (m_ColNumbers[col] == COL_Age)
		{
			sData = cp.getAge();
		}
		else if (m_ColNumbers[col] == COL_Gender)
		{
			sData = UITools.getTextForCode(cp.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
		}
		else if (m_ColNumbers[col] == COL_Modality)
		{
			sData = entry.getModality();
		}
		else if (m_ColNumbers[col] == COL_Description)
		{
			// Falls back to the scheduled step description when the requested procedure
			// description is null. The comparator uses the same fallback.
			sData = entry.getRequestedProcedureDescription();
			if (sData == null)
				sData = entry.getScheduledProcedureStepDescription();
		}		
		else if (m_ColNumbers[col] == COL_Provider)
		{
			// The raw referring physician name is parsed into a Person and rebuilt in the
			// configured name order, so the cell shows the same string the comparator sorts on. A
			// null name stays null and shows as empty.
			sData = entry.getReferringPhysiciansName();
			if (sData != null)
			{
			    Person p = new Person();
			    StorageMsgIn.parsePersonName(sData, p);
			    sData = CPatient.getName(p, m_NameOrder);
			}
		}
		else if (m_ColNumbers[col] == COL_Accession)
		{
			sData = entry.getAccessionNumber();
		}
		if (sData != null) 
		{
			return sData;
		}
		else
		{
			return "";
		}	
	}

	public boolean removeRow(Object element)
	{
		boolean bRemoved = false;
		// A row matches only when both its study instance UID and its accession number equal the
		// element's. Null keys on the search side are replaced so equals can be called. An entry
		// whose own UID or accession is null never matches, because equals(null) is false. Only
		// the first match is removed.
		if ( (element instanceof CWorklistEntry) && (m_listData != null) )
		{
			int nSize = m_listData.size();
			CWorklistEntry searchEntry = (CWorklistEntry) element;
			String uid1 = searchEntry.getStudyInstanceUID();
			if (uid1 == null)
			    uid1 = "x";
			String accNum1 = searchEntry.getAccessionNumber();
			if (accNum1 == null)
			    accNum1 = "";
			
			for (int i=0;!bRemoved && i<nSize;i++)
			{
				CWorklistEntry aEntry = (CWorklistEntry)m_listData.get(i);
				if ((uid1.equals(aEntry.getStudyInstanceUID()) &&
					accNum1.equals(aEntry.getAccessionNumber()) ))
				{
					m_listData.remove(i);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	protected void createColumns(String[] sColumnNames)
	{
		m_ColNumbers = new int[sColumnNames.length];
		
		ColumnData[] aColList = new ColumnData[sColumnNames.length];

		int cw = 0;
		int cm = 0;
		String sTranslate = null;
		
		int nSize = sColumnNames.length;
		for (int i=0;i<nSize;i++)
		{
			// Every column gets cm of 2. cw carries over from the previous iteration when a name
			// matches nothing, so such a column gets code 0 and the previous width, or 0 if it is
			// the first.
			cm = 2;
			sTranslate = sColumnNames[i];
			if (sColumnNames[i].equals(ResourceLabels.L_PersonID))
			{
			    m_ColNumbers[i] = COL_ID;
				cw = CW_ID;
			}
			else if (sColumnNames[i].equals(ResourceLabels.L_LastName))
			{
			    m_ColNumbers[i] = COL_LastName;
				cw = CW_NAME_PART;
			}
			else if (sColumnNames[i].equals(ResourceLabels.L_FirstName))
			{
			    m_ColNumbers[i] = COL_FirstName;
				cw = CW_NAME_PART;
			}
			else if (sColumnNames[i].equals(ResourceLabels.L_DateOfBirth))
			{
			    m_ColNumbers[i] = COL_BirthDate;
				cw = CW_DATE;
			}
			else if (sColumnNames[i].equals(ResResource.L_AGE))
			{
			    m_ColNumbers[i] = COL_Age;
				cw = CW_AGE;
				// Header text is the matched label, which is the same value as the incoming name
				// since equals succeeded.
				sTranslate = ResResource.L_AGE;
			}			
			else if (sColumnNames[i].equals(ResourceLabels.L_Gender))
			{
			    m_ColNumbers[i] = COL_Gender;
				cw = CW_GENDER;
			}
			else if (sColumnNames[i].equals(RxText.L_MODALITY))
			{
			    m_ColNumbers[i] = COL_Modality;
				cw = CW_MODALITY;
				sTranslate = RxText.L_MODALITY;
			}
			else if (sColumnNames[i].equals(RxText.L_DESCRIPTION))
			{
			    m_ColNumbers[i] = COL_Description;
				cw = CW_TYPE;
				sTranslate = RxText.L_DESCRIPTION;
			}			
			else if (sColumnNames[i].equals(RxText.L_ACCESSION_NUMBER))
			{
			    m_ColNumbers[i] = COL_Accession;
				cw = CW_ID;
				sTranslate = RxText.L_ACCESSION_NUMBER;
			}			
			else if (sColumnNames[i].equals(ResResource.L_PROVIDER))
			{
			    m_ColNumbers[i] = COL_Provider;
				cw = CW_NAME_PART;
				sTranslate = ResResource.L_PROVIDER;
			}							
			aColList[i] = new ColumnData(sTranslate, cw, cm);
		}
		
		m_columns = aColList;
	}

	public void sortData()
	{
		if (m_listData == null || m_listData.size() <= 0) return;

		Collections.sort(m_listData, new CWorklistComparator(m_nSortCol, m_bSortAsc));
	}

	/**
	 * Orders entries by the column code of the inherited sort column. For string keys a null sorts
	 * before a non-null. Those early returns skip the sign flip at the end, so nulls stay first in
	 * descending order too.
	 */
	private class CWorklistComparator implements Comparator
	{
		protected int     m_nSortCol;
		protected boolean m_bSortAsc;

		public CWorklistComparator(int nCol, boolean bAsc)
		{
			m_nSortCol = nCol;
			m_bSortAsc = bAsc;
		}

		/**
		 * Treats null as an empty string, so a null and an empty key compare equal.
		 */
		private int strComp(String s1, String s2)
		{
			if (s1 == null)
				s1 = "";
			if (s2 == null)
			    s2 = "";
			return s1.compareTo(s2);
		}
		
		public int compare(Object o1, Object o2)
		{
			// Non-entry arguments compare equal, and because Collections.sort is stable their
			// relative order is kept.
			if ( !(o1 instanceof CWorklistEntry) || !(o2 instanceof CWorklistEntry ))
			{
				return 0;
			}
			
			CWorklistEntry e1 = ((CWorklistEntry)o1);
			CWorklistEntry e2 = ((CWorklistEntry)o2);
			
			CPatient s1 = e1.getCPatient();
			CPatient s2 = e2.getCPatient();
			
			int result = 0;
			
			if (m_ColNumbers[m_nSortCol] == COL_ID)
			{
			    if (s1.getDispID(m_PidUsage) == null && s2.getDispID(m_PidUsage) == null)
			        return 0;
			    if (s1.getDispID(m_PidUsage) == null)
			        return -1;
			    if (s2.getDispID(m_PidUsage) == null)
			        return 1;
				result = s1.getDispID(m_PidUsage).compareTo(s2.getDispID(m_PidUsage));
			}
			else if (m_ColNumbers[m_nSortCol] == COL_LastName)
			{
			    if (s1.getLastName() == null && s2.getLastName() == null)
			        return 0;
			    if (s1.getLastName() == null)
			        return -1;
			    if (s2.getLastName() == null)
			        return 1;
				result = s1.getLastName().compareTo(s2.getLastName());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_FirstName)
			{
			    if (s1.getFirstName() == null && s2.getFirstName() == null)
			        return 0;
			    if (s1.getFirstName() == null)
			        return -1;
			    if (s2.getFirstName() == null)
			        return 1;
				result = s1.getFirstName().compareTo(s2.getFirstName());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_BirthDate)
			{
			    // Birth date and age both sort on the date-of-birth difference, so the Age column
			    // orders by the same key as BirthDate.
			    result = s1.getPerson().getDateOfBirth() - s2.getPerson().getDateOfBirth();
			}
			else if (m_ColNumbers[m_nSortCol] == COL_Age)
			{
			    result = s1.getPerson().getDateOfBirth() - s2.getPerson().getDateOfBirth();
			}			
			else if (m_ColNumbers[m_nSortCol] == COL_Gender)
			{
			    if (s1.getPerson().getGender() == null && s2.getPerson().getGender() == null)
			        return 0;
			    if (s1.getPerson().getGender() == null)
			        return -1;
			    if (s2.getPerson().getGender() == null)
			        return 1;
				result = s1.getPerson().getGender().compareTo(s2.getPerson().getGender());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_Modality)
			{
			    if (e1.getModality() == null && e2.getModality() == null)
			        return 0;
			    if (e1.getModality() == null)
			        return -1;
			    if (e2.getModality() == null)
			        return 1;
			    result = strComp(e1.getModality(),e2.getModality() );
			}
			else if (m_ColNumbers[m_nSortCol] == COL_Provider)
			{
			    if (e1.getReferringPhysiciansName() == null && e2.getReferringPhysiciansName() == null)
			        return 0;
			    if (e1.getReferringPhysiciansName() == null)
			        return -1;
			    if (e2.getReferringPhysiciansName() == null)
			        return 1;
			    // Both names are parsed and reformatted with m_NameOrder before comparing, so rows
			    // sort by the text the Provider column shows, not by the raw stored value.
			    Person p = new Person();
			    StorageMsgIn.parsePersonName(e1.getReferringPhysiciansName(), p);
			    String s = CPatient.getName(p, m_NameOrder);
			    Person p2 = new Person();
			    StorageMsgIn.parsePersonName(e2.getReferringPhysiciansName(), p2);
			    String sp2 = CPatient.getName(p2, m_NameOrder);
			    result = strComp(s, sp2);
			}
			else if (m_ColNumbers[m_nSortCol] == COL_Description)
			{
			    // Sorts on the text the cell shows: the requested description, or the scheduled
			    // step description when that is null.
			    String d1 = e1.getRequestedProcedureDescription();
			    if (d1 == null)
			        d1 = e1.getScheduledProcedureStepDescription();
			    String d2 = e2.getRequestedProcedureDescription();
			    if (d2 == null)
			        d2 = e2.getScheduledProcedureStepDescription();
			    if (d1 == null && d2 == null)
			        return 0;
			    if (d1 == null)
			        return -1;
			    if (d2 == null)
			        return 1;
			    result = strComp(d1, d2);
			}			
			else if (m_ColNumbers[m_nSortCol] == COL_Accession)
			{
			    if (e1.getAccessionNumber() == null && e2.getAccessionNumber() == null)
			        return 0;
			    if (e1.getAccessionNumber() == null)
			        return -1;
			    if (e2.getAccessionNumber() == null)
			        return 1;
			    result = strComp(e1.getAccessionNumber(), e2.getAccessionNumber() );
			}			
			// Descending flips the computed result. Modalities "CT" and "MR" give -10, which is
			// negated to 10, so MR comes first.
			if (!m_bSortAsc)
				result = -result;
			return result;
		}
	}


}
