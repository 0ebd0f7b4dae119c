/*
 * Table model that shows query/retrieve study entries with date, time, accession number and study
 * UID columns, picked and ordered by the header names passed in. createColumns maps each header
 * name to a column code in m_ColNumbers. getValueAt and the sort comparator both find their field
 * through that array, so it must be built before either runs, and the constructor does this. The
 * list passed to the constructor is stored as is, so removeRow and sortData change that same list
 * object.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.StrTools;

import valroro.types.CQRStudyEntry;

public class TableModelQRStudy extends RxTableModel
{

	/**
	 * Column codes start at 1. A header name that matches none of them leaves its slot in
	 * m_ColNumbers at 0, which getValueAt shows as an empty cell and the comparator treats as
	 * equal.
	 */
	private static final int COL_Date = 1;
	private static final int COL_Time = 2;
	private static final int COL_AccessionNumber=3;
	private static final int COL_StudyUID=4;
	
	/**
	 * Widths handed to ColumnData, one per column code.
	 */
	private static final int CW_DATE=10;
	private static final int CW_TIME=10;
	private static final int CW_ACCESSION_NUMBER=20;
	private static final int CW_STUDY_UID=20;

	// Contains column information of the table
	private int[] m_ColNumbers;
	
	public TableModelQRStudy(String[] columnNames, ArrayList<CQRStudyEntry> listData)
	{
		this.m_listData = listData;
		createColumns(columnNames);
	}

	/**
	 * Looks up the column code for the view column and formats the matching field of the row's
	 * entry. A null list gives an empty cell for every row.
	 */
	public Object getValueAt(int row, int col)
	{
		if (m_listData == null) return "";
		
		CQRStudyEntry entry = (CQRStudyEntry)m_listData.get(row);
		
		String sData = null;
		if (m_ColNumbers[col] == COL_Date)
		{
			sData = String.valueOf(entry.getDate());
		}
		else if (m_ColNumbers[col] == COL_Time)
		{
			sData = String.valueOf(entry.getTime());
		}
		else if (m_ColNumbers[col] == COL_AccessionNumber)
		{
			sData = String.valueOf(entry.getAccessionNumber());
		}
		else if (m_ColNumbers[col] == COL_StudyUID)
		{
			sData = String.valueOf(entry.getStudyUID());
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

	/**
	 * Removes the first row whose study UID equals the element's. The loop stops right after the
	 * removal, so the shifted indexes past it are never read. Returns false for a non-entry
	 * argument or a null list.
	 */
	public boolean removeRow(Object element)
	{
		boolean bRemoved = false;
		if ( (element instanceof CQRStudyEntry) && (m_listData != null) )
		{
			int nSize = m_listData.size();
			String sStudyUID = ((CQRStudyEntry)element).getStudyUID();
			for (int i=0;!bRemoved && i<nSize;i++)
			{
				CQRStudyEntry aEntry = (CQRStudyEntry)m_listData.get(i);
				if (aEntry.getStudyUID().equals(sStudyUID))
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
			// Every column gets the same cm of 2. cw is not reset per iteration, so an unmatched
			// name keeps the width chosen for the previous column, or 0 if it is the first.
			cm = 2;
			sTranslate = sColumnNames[i];
			if (sColumnNames[i].equals(ResResource.L_DATE))
			{
			    m_ColNumbers[i] = COL_Date;
				cw = CW_DATE;
			}
			else if (sColumnNames[i].equals(ResResource.L_TIME))
			{
			    m_ColNumbers[i] = COL_Time;
				cw = CW_TIME;
			}			
			else if (sColumnNames[i].equals(RxText.L_ACCESSION_NUMBER))
			{
			    m_ColNumbers[i] = COL_AccessionNumber;
				cw = CW_ACCESSION_NUMBER;
			}
			else if (sColumnNames[i].equals(ResResource.L_STUDY_INSTANCE_UID))
			{
			    m_ColNumbers[i] = COL_StudyUID;
				cw = CW_STUDY_UID;
			}			
			aColList[i] = new ColumnData(sTranslate, cw, cm);
		}
		
		m_columns = aColList;
	}

	public void sortData()
	{
		if (m_listData == null || m_listData.size() <= 0) return;
		
		// A new comparator is built from the inherited sort column and direction on each call, so
		// the current settings always apply.
		Collections.sort(m_listData, new DicomQRStudyModelComparator(m_nSortCol, m_bSortAsc));
	}

	private class DicomQRStudyModelComparator implements Comparator
	{
		protected int     m_nSortCol;
		protected boolean m_bSortAsc;

		public DicomQRStudyModelComparator(int nCol, boolean bAsc)
		{
			m_nSortCol = nCol;
			m_bSortAsc = bAsc;
		}

		public int compare(Object o1, Object o2)
		{
			if ( !(o1 instanceof CQRStudyEntry) || !(o2 instanceof CQRStudyEntry ))
			{
				return 0;
			}
			
			CQRStudyEntry s1 = (CQRStudyEntry)o1;
			CQRStudyEntry s2 = (CQRStudyEntry)o2;
			int result = 0;
			if (m_ColNumbers[m_nSortCol] == COL_Date)
			{
			    // Date and time are compared by integer difference, so the smaller value sorts
			    // first when ascending.
			    result = s1.getDate() - s2.getDate();
			}
			else if (m_ColNumbers[m_nSortCol] == COL_Time)
			{
				result = s1.getTime() - s2.getTime();
			}
			else if (m_ColNumbers[m_nSortCol] == COL_AccessionNumber)
			{
				result = StrTools.safeCompare(s1.getAccessionNumber(), s2.getAccessionNumber());
			}
			else if (m_ColNumbers[m_nSortCol] == COL_StudyUID)
			{
				
				result = StrTools.safeCompare(s1.getStudyUID(), s2.getStudyUID());
			}			
			// Descending order flips the sign. Accession numbers that compare as -1 return 1, so
			// the larger one comes first.
			if (!m_bSortAsc)
				result = -result;
			return result;
		}
	}

}
