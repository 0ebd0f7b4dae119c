/*
 * Adapts a list of CCase records to a Swing table whose columns come from a spec of label and
 * visibility flag. createColumns runs from the constructor, builds ColumnData for the shown
 * columns and sets m_ColNumbers. The cell getter, the setter and the sort comparator then use
 * m_ColNumbers to map each view column to a case field. setData passes the list to the base model
 * and re-sorts it through sortData.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelDDXCase extends RxTableModel
{
    /**
     * Codes kept in m_ColNumbers; 0 is never used, so an unmatched label leaves a column that
     * reads as "" and sorts every pair as equal.
     */
    private static final int COL_case_id = 1;
    private static final int COL_status = 2;
    private static final int COL_lab_id = 3;
    private static final int COL_add_date = 4;
    private static final int COL_update_date = 5;
    private static final int COL_cancelled_date = 6;
    private static final int COL_cancelled_by = 7;
    private static final int COL_patient_external_id = 8;
    private static final int COL_practice_id = 9;
    private static final int COL_patient_name = 10;

    /**
     * Widths passed to ColumnData, chosen per label in createColumns.
     */
    private static final int CW_NAME_PART = 100;
    private static final int CW_ID = 20;
    private static final int CW_NAME_PART_SHORT = 50;

    /**
     * Maps visible column indexes to COL_ codes; view column numbers index it directly.
     */
    private int[] m_ColNumbers;

    /**
     * Holds the caller's list as the row data by reference; no sort happens until setData or
     * sortData.
     */
    public TableModelDDXCase (String[][] columns, ArrayList<CCase> list)
    {
	super ();
	m_listData = list;
	createColumns (columns);
    }

    /**
     * Sorting follows the base update and is skipped for a null list.
     */
    @Override
    public void setData (AbstractList listNew)
    {
	super.setData (listNew);
	if (listNew != null) {
	    sortData ();
	}	
    }    

    public boolean removeRow (Object row)
    {
	boolean bRet = false;
	if (row == null)
	    return bRet;	
	return bRet;
    }

    /**
     * A spec row must hold a non-null label and flag, or a NullPointerException is thrown; a
     * column is shown only when its flag equals "1". Example: spec
     * {Status,"0"},{CaseId,"1"},{PatientName,"1"} counts 2 shown rows; Status gets code 2 but is
     * skipped, CaseId becomes view column 0 with width 20, and PatientName's code moves from slot
     * 2 to slot 1 with width 100.
     */
    protected void createColumns (String[][] columns)
    {
	int cnt = 0;
	for (int k = 0; k < columns.length; k++) {
            if (columns[k][1].equals("1")) {
                cnt++;
            }
	}
        
	// One slot per spec row, but only the first cnt slots are read once codes move down to their
	// view positions.
	m_ColNumbers = new int[columns.length];
	int cw = 0, f = 0, cat;
	ColumnData[] cols = new ColumnData[cnt];

        for (int k = 0; k < columns.length; k++) {
            // Alignment is fixed at LEFT for every column.
            cat = SwingConstants.LEFT;
            String name = columns[k][0];
            boolean currentColumn = columns[k][1].equals("1");
            if (columns[k][0].equals(ResImg.L_DDXCaseId)) {
                m_ColNumbers[k] = COL_case_id;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseLabId)) {
                m_ColNumbers[k] = COL_lab_id;
                cw = CW_NAME_PART;
            } else if (columns[k][0].equals(ResImg.L_DDXCasePracticeId)) {
                m_ColNumbers[k] = COL_practice_id;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXCasePatientName)) {
                m_ColNumbers[k] = COL_patient_name;
                cw = CW_NAME_PART;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseAddDate)) {
                m_ColNumbers[k] = COL_add_date;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseUpdateDate)) {
                m_ColNumbers[k] = COL_update_date;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseCancelledDate)) {
                m_ColNumbers[k] = COL_cancelled_date;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseCancelledBy)) {
                m_ColNumbers[k] = COL_cancelled_by;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXCaseStatus)) {
                m_ColNumbers[k] = COL_status;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXCasePatientExternalId)) {
                m_ColNumbers[k] = COL_patient_external_id;
                cw = CW_NAME_PART_SHORT;
            }
            // Shown rows fill cols and m_ColNumbers in order, skipping hidden rows.
            if (currentColumn) {
                cols[f] = new ColumnData(name, cw, cat);
                m_ColNumbers[f] = m_ColNumbers[k];
                f++;
            }
        }
	// The new column set replaces the previous one wholesale.
	this.m_columns = cols;
    }

    /**
     * Null values are ignored, and anything but a String throws ClassCastException. All ten case
     * fields are writable. The record is updated in place, and the row is not moved even if it now
     * sorts elsewhere.
     */
    public void setValueAt (Object value, int nRow, int nCol)
    {
	if (value == null)
	    return;
	String strValue = (String) value;
	CCase cc  = (CCase) m_listData.get (nRow);
	if (m_ColNumbers[nCol] == COL_case_id)
	    cc.setCase_id(strValue);
        else if (m_ColNumbers[nCol] == COL_status)
            cc.setStatus(strValue);
        else if (m_ColNumbers[nCol] == COL_lab_id)
            cc.setLab_id(strValue);
        else if (m_ColNumbers[nCol] == COL_add_date)
            cc.setAdd_date (strValue);
        else if (m_ColNumbers[nCol] == COL_update_date)
            cc.setUpdate_date (strValue);
        else if (m_ColNumbers[nCol] == COL_cancelled_date)
            cc.setCancelled_date (strValue);
        else if (m_ColNumbers[nCol] == COL_cancelled_by)
            cc.setCancelled_by(strValue);
        else if (m_ColNumbers[nCol] == COL_patient_external_id)
            cc.setPatient_external_id(strValue);
        else if (m_ColNumbers[nCol] == COL_practice_id)
            cc.setPractice_id(strValue);
        else if (m_ColNumbers[nCol] == COL_patient_name)
            cc.setPatient_name(strValue);
    }

    /**
     * Looks up the row by index, so an out-of-range nRow throws; a null list prints a debug line
     * and yields "".
     */
    public Object getValueAt (int nRow, int nCol)
    {
	if (m_listData == null) {
	    System.out.println ("(DEBUG)list data NULL");
	    return "";
	}
	CCase cc = (CCase) m_listData.get (nRow); // get row
	String retval = null;
        
	if (m_ColNumbers[nCol] == COL_case_id) {
            retval = cc.getCase_id();
        } else if (m_ColNumbers[nCol] == COL_status) {
            retval = cc.getStatus();
        } else if (m_ColNumbers[nCol] == COL_lab_id) {
            retval = cc.getLab_id();
        } else if (m_ColNumbers[nCol] == COL_add_date) {
            retval = cc.getAdd_date();
        } else if (m_ColNumbers[nCol] == COL_update_date) {
            retval = cc.getUpdate_date();
        } else if (m_ColNumbers[nCol] == COL_cancelled_date) {
            retval = cc.getCancelled_date();
        } else if (m_ColNumbers[nCol] == COL_cancelled_by) {
            retval = cc.getCancelled_by();
        } else if (m_ColNumbers[nCol] == COL_patient_external_id) {
            retval = cc.getPatient_external_id();
        } else if (m_ColNumbers[nCol] == COL_practice_id) {
            retval = cc.getPractice_id();
        } else if (m_ColNumbers[nCol] == COL_patient_name) {
            retval = cc.getPatient_name();
        }

	// Empty text stands in for a null field or an unmapped column.
	return retval != null ? retval : "";
    }

    @Override
    protected void createColumns (String[] columns)
    {
    }

    /**
     * Sorts in place only when the list is non-empty, with a fresh comparator that snapshots the
     * current sort column and direction.
     */
    @Override
    public void sortData ()
    {
        if (m_listData != null && m_listData.size () > 0) {
	    Collections.sort (m_listData, new CCaseComparator (m_nSortCol, m_bSortAsc));
	    
	}
    }
    /**
     * Inner class so compare can index the outer m_ColNumbers with the captured view column; its
     * fields hide the outer sort fields of the same names.
     */
    private class CCaseComparator implements Comparator
    {
	protected int m_nSortCol;
	protected boolean m_bSortAsc;
	public CCaseComparator (int nSortCol, boolean bSortAsc)
	{
	    m_nSortCol = nSortCol;
	    m_bSortAsc = bSortAsc;
	}
	public int compare (Object o1, Object o2)
	{
	    // Objects that are not CCase are treated as equal to anything.
	    if (!(o1 instanceof CCase) || !(o2 instanceof CCase))
		return 0;
	    CCase ca1 = (CCase) o1;
	    CCase ca2 = (CCase) o2;
	    int result = 0;
	    // Both sides are compared case-insensitively, a null field first;
	    // dates sort as lowercase text, not chronologically.
	    if (m_ColNumbers[m_nSortCol] == COL_case_id )
		result = StrTools.safeCompareCI (ca1.getCase_id(),
					ca2.getCase_id());
	    else if (m_ColNumbers[m_nSortCol] == COL_status)
		result = StrTools.safeCompareCI (ca1.getStatus(),
					ca2.getStatus());
	    else if (m_ColNumbers[m_nSortCol] == COL_lab_id)
		result = StrTools.safeCompareCI (ca1.getLab_id(),
					ca2.getLab_id());
            else if (m_ColNumbers[m_nSortCol] == COL_add_date)
		result = StrTools.safeCompareCI (ca1.getAdd_date(),
					ca2.getAdd_date());
	    else if (m_ColNumbers[m_nSortCol] == COL_update_date)
		result = StrTools.safeCompareCI (ca1.getUpdate_date(),
					ca2.getUpdate_date());
            else if (m_ColNumbers[m_nSortCol] == COL_cancelled_date)
		result = StrTools.safeCompareCI (ca1.getCancelled_date(),
					ca2.getCancelled_date());
            else if (m_ColNumbers[m_nSortCol] == COL_cancelled_by)
		result = StrTools.safeCompareCI (ca1.getCancelled_by(),
					ca2.getCancelled_by());
            else if (m_ColNumbers[m_nSortCol] == COL_patient_external_id)
		result = StrTools.safeCompareCI (ca1.getPatient_external_id(),
					ca2.getPatient_external_id());
            else if (m_ColNumbers[m_nSortCol] == COL_practice_id)
		result = StrTools.safeCompareCI (ca1.getPractice_id(),
					ca2.getPractice_id());
            else if (m_ColNumbers[m_nSortCol] == COL_patient_name)
		result = StrTools.safeCompareCI (ca1.getPatient_name(),
					ca2.getPatient_name());
	    // Negating flips the order for descending sorts; equal keys stay in their prior order
	    // because Collections.sort is stable.
	    if (!m_bSortAsc)
		result = -result;
	    return result;
	}

	private int comparePidWithPrefix (String s1, String s2)
	{
	    int result = 0;
	    PrefixNumericPair im1 = parse (s1), im2 = parse (s2);
	    if (im1 == null) {
		if (im2 != null) // sort empty lines before others
		    return -1;
		else
		    return 0;
	    }
	    if (im2 == null)
		return 1;
	    result = StrTools.safeCompare (im1.prefix, im2.prefix);
	    if (result == 0)
		result = im1.numeric - im2.numeric;
	    return result;
	}

	private PrefixNumericPair parse (String value)
	{
	    if (value == null || value.length() == 0)
		return null;
	    int pos = findFirstIndex  (value, true);
	    PrefixNumericPair im = new PrefixNumericPair();
	    if (pos >= 0) {
		String subStr = value.substring (pos);
		int endPos = findFirstIndex (subStr, false);
		if (endPos >= 0)
		    subStr = subStr.substring (0, endPos);
		int numPart = -1;
		try {
		    numPart = Integer.parseInt (subStr);
		}
		catch (NumberFormatException e) {
		}
		im.prefix = value.substring (0, pos);
		im.numeric = numPart;
	    }
	    else {
		im.prefix = value;
		im.numeric = -1;
	    }
	    return im;
	}	

	private int findFirstIndex (String value, boolean bDigit)
	{
	    StringBuffer sb = new StringBuffer (value);
	    int i;
	    for (i = 0; i < sb.length(); i++) {
		if (Character.isDigit (sb.charAt (i))) {
		    if (bDigit)
			return i;
		}
		else {
		    if (!bDigit)
			return i;
		}
	    }
	    return -1;
	}

	private class PrefixNumericPair
	{
	    String prefix = "";
	    int numeric = -1;
	}
    }	
}
