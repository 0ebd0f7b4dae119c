/*
 * Adapts a list of CAccount records to a Swing table whose columns come from a caller-supplied
 * spec of label and visibility flag. The constructor runs createColumns, which builds ColumnData
 * for the shown columns and fills m_ColNumbers. getValueAt, setValueAt and the comparator all read
 * m_ColNumbers to turn a view column into an account field. setData hands a new list to the base
 * model and then calls sortData, which sorts m_listData in place using the sort column and
 * direction current at that moment.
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

public class TableModelDDXAccount extends RxTableModel
{
    /**
     * Field codes stored in m_ColNumbers; they start at 1 so that the array's default 0 means a
     * spec label that matched nothing, for which getValueAt returns "" and compare returns 0.
     */
    private static final int COL_id = 1;
    private static final int COL_role = 2;
    private static final int COL_subdomain = 3;
    private static final int COL_name = 4;
    private static final int COL_address = 5;
    private static final int COL_zipcode = 6;
    private static final int COL_city = 7;
    private static final int COL_state = 8;
    private static final int COL_country = 9;
    private static final int COL_telephone = 10;
    private static final int COL_email = 11;
    private static final int COL_timezone = 12;
    private static final int COL_practice_status = 13;

    /**
     * Preferred widths handed to ColumnData; each recognised label picks one of these three.
     */
    private static final int CW_NAME_PART = 100;
    private static final int CW_ID = 30;
    private static final int CW_NAME_PART_SHORT = 40;

    /**
     * Maps each shown column index to one of the COL_ codes; getValueAt, setValueAt and the comparator
     * index it with the view column number.
     */
    private int[] m_ColNumbers;

    /**
     * Stores the given list reference as the row data without copying or sorting it, so rows
     * appear in list order until setData or sortData sorts them.
     */
    public TableModelDDXAccount (String[][] columns, ArrayList<CAccount> list)
    {
	super ();
	m_listData = list;
	createColumns (columns);
    }

    /**
     * The sort runs only after the base class has handled the new list, and a null list skips it;
     * the sort uses whatever column and direction are current when this is called.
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
     * Each spec row needs its label at index 0 and its flag at index 1, and a null in either
     * throws NullPointerException; only the exact string "1" shows a column. Example: spec
     * {Id,"1"},{Role,"0"},{Name,"1"} gives cnt 2, then m_ColNumbers[0]=COL_id with width 30, Role
     * is coded but skipped, and Name's code moves from slot 2 down to slot 1 with width 100,
     * leaving [1,4,4] of which the first two are used.
     */
    protected void createColumns (String[][] columns)
    {
	int cnt = 0;
	for (int k = 0; k < columns.length; k++) {
            if (columns[k][1].equals("1")) {
                cnt++;
            }
	}
        
	// Sized to all spec rows, hidden ones included; codes are first stored by spec row and then
	// moved down to the shown column index.
	m_ColNumbers = new int[columns.length];
	int cw = 0, f = 0, cat;
	// Sized to the shown count, so f ends at exactly cnt after the loop.
	ColumnData[] cols = new ColumnData[cnt];

        for (int k = 0; k < columns.length; k++) {
            // Every column is left-aligned; only the width varies by label.
            cat = SwingConstants.LEFT;
            String name = columns[k][0];
            boolean currentColumn = columns[k][1].equals("1");
            // The label must equal a ResImg constant exactly; the same label text also becomes the
            // column header.
            if (columns[k][0].equals(ResImg.L_DDXAccountId)) {
                m_ColNumbers[k] = COL_id;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountRole)) {
                m_ColNumbers[k] = COL_role;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountSubdomain)) {
                m_ColNumbers[k] = COL_subdomain;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountName)) {
                m_ColNumbers[k] = COL_name;
                cw = CW_NAME_PART;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountAddress)) {
                m_ColNumbers[k] = COL_address;
                cw = CW_NAME_PART;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountZipcode)) {
                m_ColNumbers[k] = COL_zipcode;
                cw = CW_ID;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountCity)) {
                m_ColNumbers[k] = COL_city;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountState)) {
                m_ColNumbers[k] = COL_state;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountCountry)) {
                m_ColNumbers[k] = COL_country;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountEmail)) {
                m_ColNumbers[k] = COL_email;
                cw = CW_NAME_PART_SHORT;
            } else if (columns[k][0].equals(ResImg.L_DDXAccountPractice_status)) {
                m_ColNumbers[k] = COL_practice_status;
                cw = CW_NAME_PART_SHORT;
            }
            // cols and the leading entries of m_ColNumbers are indexed by shown position f, so
            // hidden spec rows are skipped.
            if (currentColumn) {
                m_ColNumbers[f] = m_ColNumbers[k];
                cols[f++] = new ColumnData(name, cw, cat);
            }
        }
	// Replaces the whole column set, so the view column numbers used by m_ColNumbers are valid
	// only for this spec.
	this.m_columns = cols;
    }

    /**
     * A null value is ignored and a non-String value throws ClassCastException. Only id, name,
     * role, subdomain, address, email and timezone are written; edits in other columns are
     * silently dropped. The CAccount is changed in place and the list is not re-sorted.
     */
    public void setValueAt (Object value, int nRow, int nCol)
    {
	if (value == null)
	    return;
	String strValue = (String) value;
	CAccount item  = (CAccount) m_listData.get (nRow);
	if (m_ColNumbers[nCol] == COL_id)
	    item.setId(strValue);
        else if (m_ColNumbers[nCol] == COL_name)
            item.setName(strValue);
        else if (m_ColNumbers[nCol] == COL_role)
            item.setRole(strValue);
        else if (m_ColNumbers[nCol] == COL_subdomain)
            item.setSubdomain (strValue);
        else if (m_ColNumbers[nCol] == COL_address)
            item.setAddress (strValue);
        else if (m_ColNumbers[nCol] == COL_email)
            item.setEmail (strValue);
        else if (m_ColNumbers[nCol] == COL_timezone)
            item.setTimezone(strValue);
    }

    /**
     * nCol is a view column and is mapped through m_ColNumbers; an nRow outside the list throws
     * from the list's get.
     */
    public Object getValueAt (int nRow, int nCol)
    {
	if (m_listData == null) {
	    System.out.println ("(DEBUG)list data NULL");
	    return "";
	}
	CAccount item = (CAccount) m_listData.get (nRow); // get row
	String retval = null;
        
	if (m_ColNumbers[nCol] == COL_id) {
            retval = item.getId();
        } else if (m_ColNumbers[nCol] == COL_role) {
            retval = item.getRole();
        } else if (m_ColNumbers[nCol] == COL_subdomain) {
            retval = item.getSubdomain();
        } else if (m_ColNumbers[nCol] == COL_name) {
            retval = item.getName();
        } else if (m_ColNumbers[nCol] == COL_address) {
            retval = item.getAddress();
        } else if (m_ColNumbers[nCol] == COL_zipcode) {
            retval = item.getZipcode();
        } else if (m_ColNumbers[nCol] == COL_city) {
            retval = item.getCity();
        } else if (m_ColNumbers[nCol] == COL_state) {
            retval = item.getState();
        } else if (m_ColNumbers[nCol] == COL_country) {
            retval = item.getCountry();
        } else if (m_ColNumbers[nCol] == COL_telephone) {
            retval = item.getTelephone();
        } else if (m_ColNumbers[nCol] == COL_email) {
            retval = item.getEmail();
        } else if (m_ColNumbers[nCol] == COL_practice_status) {
            retval = item.getPractice_status();
        }

	// Null fields and columns with no matching code both render as an empty string.
	return retval != null ? retval : "";
    }

    @Override
    protected void createColumns (String[] columns)
    {
    }

    /**
     * Null or empty lists are left alone; a new comparator is built on each call, so it always
     * uses the latest sort column and direction.
     */
    @Override
    public void sortData ()
    {
        if (m_listData != null && m_listData.size () > 0) {
	    Collections.sort (m_listData, new CCaseComparator (m_nSortCol, m_bSortAsc));
	    
	}
    }
    /**
     * Non-static so it can read the outer m_ColNumbers; its own m_nSortCol and m_bSortAsc hide the
     * outer fields and are fixed when it is built.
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
	    // A pair in which either object is not a CAccount compares as equal, so such rows keep
	    // their relative order.
	    if (!(o1 instanceof CAccount) || !(o2 instanceof CAccount))
		return 0;
	    CAccount caseAccount1 = (CAccount) o1;
	    CAccount caseAccount2 = (CAccount) o2;
	    int result = 0;
	    // Every branch except telephone and timezone compares case-insensitively, null fields
	    // first. Telephone and timezone compare case-sensitively with only the second value
	    // lowercased, and a null second value there throws.
	    if (m_ColNumbers[m_nSortCol] == COL_id )
		result = StrTools.safeCompareCI (caseAccount1.getId(),
					caseAccount2.getId());
	    else if (m_ColNumbers[m_nSortCol] == COL_role)
		result = StrTools.safeCompareCI (caseAccount1.getRole(),
					caseAccount2.getRole());
	    else if (m_ColNumbers[m_nSortCol] == COL_subdomain)
		result = StrTools.safeCompareCI (caseAccount1.getSubdomain(),
					caseAccount2.getSubdomain());
            else if (m_ColNumbers[m_nSortCol] == COL_name)
		result = StrTools.safeCompareCI (caseAccount1.getName(),
					caseAccount2.getName());
	    else if (m_ColNumbers[m_nSortCol] == COL_address)
		result = StrTools.safeCompareCI (caseAccount1.getAddress(),
					caseAccount2.getAddress());
            else if (m_ColNumbers[m_nSortCol] == COL_zipcode)
		result = StrTools.safeCompareCI (caseAccount1.getZipcode(),
					caseAccount2.getZipcode());
            else if (m_ColNumbers[m_nSortCol] == COL_city)
		result = StrTools.safeCompareCI (caseAccount1.getCity(),
					caseAccount2.getCity());
            else if (m_ColNumbers[m_nSortCol] == COL_state)
		result = StrTools.safeCompareCI (caseAccount1.getState(),
					caseAccount2.getState());
            else if (m_ColNumbers[m_nSortCol] == COL_country)
		result = StrTools.safeCompareCI (caseAccount1.getCountry(),
					caseAccount2.getCountry());
            else if (m_ColNumbers[m_nSortCol] == COL_telephone)
		result = StrTools.safeCompare (caseAccount1.getTelephone(),
					caseAccount2.getTelephone().toLowerCase());
            else if (m_ColNumbers[m_nSortCol] == COL_email)
		result = StrTools.safeCompareCI (caseAccount1.getEmail(),
					caseAccount2.getEmail());
            else if (m_ColNumbers[m_nSortCol] == COL_timezone)
		result = StrTools.safeCompare (caseAccount1.getTimezone(),
					caseAccount2.getTimezone().toLowerCase());
	    // Descending order just negates the result; since Collections.sort is stable, rows with
	    // equal keys keep their previous order in both directions.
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
