/*
 * Supplies a table model over CQREntry records, each holding a CPatient and a boolean image
 * status. The constructor maps caller titles to column codes and widths, and getValueAt reads
 * patient fields or the status for the mapped column. sortData reorders the shared list in place
 * with a comparator keyed on the same map. removeRow deletes the first entry whose patient has the
 * given person ID.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import valroro.types.CQREntry;

public class TableModelQR extends RxTableModel
{
    /**
     * Codes stored per view column in m_ColNumbers; code 0 marks a title that matched nothing, so
     * its cells are empty and its rows compare as equal.
     */
    private static final int COL_PatientID		= 1;
    private static final int COL_LastName		= 2;
    private static final int COL_FirstName		= 3;
    private static final int COL_BirthDate		= 4;
    private static final int COL_ImageStatus	= 5;
    
    // column widths
    private static final int		CW_PATIENT_ID			= 10;
    private static final int		CW_NAME			= 30;
    private static final int		CW_BIRTH_DATE		= 20;
    private static final int		CW_IMAGE_STATUS	= 10;
    
    private int []      m_ColNumbers;
    /**
     * Setting 52 (default 0), read once and passed to getDispID for both the shown and the sorted
     * ID.
     */
    private int         m_PidUsage;

	
	/**
	 * Keeps the given list by reference without sorting it; sortData must run to get an initial
	 * order.
	 */
	public TableModelQR(String [] titles, ArrayList<CQREntry> listPats)
	{
		super();
		m_listData = listPats;
        m_PidUsage = RxSettings.getGN(52, 0);
		createColumns(titles);
	}
	
	public Object getValueAt(int row, int col)
	{
		if (m_listData == null)
			return "";
		
		Object 	res = "";
		CQREntry qrEntry = (CQREntry) m_listData.get(row);
		res = null;

		if (m_ColNumbers[col] == COL_PatientID)
		{
			res = qrEntry.getCPatient().getDispID(m_PidUsage);
		}
		else if (m_ColNumbers[col] == COL_LastName)
		{
			res = qrEntry.getCPatient().getLastName();
		}
		else if (m_ColNumbers[col] == COL_FirstName)
		{
			res = qrEntry.getCPatient().getFirstName();
		}
		else if (m_ColNumbers[col] == COL_BirthDate)
		{
			res = qrEntry.getCPatient().getBirthDate();
		}
		else if (m_ColNumbers[col] == COL_ImageStatus)
		{
			// The boolean status becomes the available or not-available label.
			res = qrEntry.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE;
		}
		
		return (res != null ? res : "");
	}

	@Override
	public boolean removeRow(Object objRow)
	{
		boolean bResult = false;
		if (!(objRow instanceof CQREntry)) return false;
		
		if (m_listData != null)
		{
			int nRows = m_listData.size();
			CQREntry qrEntry = (CQREntry) objRow;
			// Entries are matched by their patient's person ID, so if two entries share a patient,
			// only the first is removed; the loop stops there.
			int nPid = qrEntry.getCPatient().getPerson().getPersonID();

			for (int i = 0; (!bResult && i < nRows); i++)
			{
				if (((CQREntry) m_listData.get(i)).getCPatient().getPerson().getPersonID() == nPid)
				{
					m_listData.remove(i);
					bResult = true;
				}
			}
		}
		return bResult;
	}

    protected void createColumns(String[] titles)
    {
        Object      constraints;
        String     title;
        int         align;
        int         width;
        
        constraints = null;
        width = 0;
        align = 0;
        title = null;

        m_ColNumbers = new int[titles.length];
        ColumnData[] colD = new ColumnData[titles.length];

        // Width is set only inside a matching branch, so an unrecognised title carries over the
        // previous column's width.
        for (int i = 0; i < titles.length; i++)
        {
            align = SwingConstants.LEFT;
            title = titles[i];
            
            if (titles[i].equals(ResourceLabels.L_PersonID))  
            {
                m_ColNumbers[i] = COL_PatientID;
                width = CW_PATIENT_ID;
            }
            else if (titles[i].equals(ResourceLabels.L_LastName))
            {
                m_ColNumbers[i] = COL_LastName;
                width = CW_NAME;
            }
            else if (titles[i].equals(ResourceLabels.L_FirstName))
            {
                m_ColNumbers[i] = COL_FirstName;
                width = CW_NAME;
            }
            else if (titles[i].equals(ResourceLabels.L_DateOfBirth))
            {
                m_ColNumbers[i] = COL_BirthDate;
                width = CW_BIRTH_DATE;
            }
            else if (titles[i].equals(ResResource.L_IMAGE_STATUS))
            {
                m_ColNumbers[i] = COL_ImageStatus;
                width = CW_IMAGE_STATUS;
            }
            
            colD[i] = new ColumnData(title, width, align);
        }
        
        m_columns = colD;
    }
    
	
	/**
	 * Sorts the held list in place by the inherited sort column and direction, and skips null or
	 * empty lists.
	 */
	public void sortData()
	{
		if (m_listData != null && m_listData.size() > 0)
		{
			Collections.sort( m_listData, new DicomQRModelComparator(m_nSortCol, m_bSortAsc));
		}
	}
	
	/**
	 * Captures the sort column and direction at construction, and reads the column map and ID mode
	 * from the enclosing model.
	 */
	private class DicomQRModelComparator implements Comparator
	{
		protected int 		m_nSortCol;					// sort column
        protected boolean 	m_bSortAsc;					// sort order		
        
        public DicomQRModelComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

        public int compare(Object o1, Object o2)
        {
            if ((o1 instanceof CQREntry) && (o2 instanceof CQREntry))
            {
                CQREntry   qr1 = (CQREntry) o1;
                CQREntry   qr2 = (CQREntry) o2;

                int result = 0;
                if (m_ColNumbers[m_nSortCol] == COL_PatientID)
                {
                    result = StrTools.safeCompare(qr1.getCPatient().getDispID(m_PidUsage), qr2.getCPatient().getDispID(m_PidUsage));
                }
                else if (m_ColNumbers[m_nSortCol] == COL_LastName)
                {
                    result = StrTools.safeCompare(qr1.getCPatient().getLastName(), qr2.getCPatient().getLastName());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_FirstName)
                {
                    result = StrTools.safeCompare(qr1.getCPatient().getFirstName(), qr2.getCPatient().getFirstName());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_BirthDate)
                {
                    // The cell shows getBirthDate, but the sort uses the stored integer date.
                    result = qr1.getCPatient().getPerson().getDateOfBirth() - qr2.getCPatient().getPerson().getDateOfBirth();
                }
                else if (m_ColNumbers[m_nSortCol] == COL_ImageStatus)
                {
                    // Boolean.compare puts false before true, so ascending order lists entries
                    // without images first.
                    result = Boolean.compare(qr1.getImageStatus(), qr2.getImageStatus());
                }

                // Descending order negates the ascending result.
                if (!m_bSortAsc)
                    result = -result;

                return result;
            }
            else
            {
                // Values that are not CQREntry compare as equal.
                return 0;
            }
        }
        

	}
}
