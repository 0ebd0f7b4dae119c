/*
 * Supplies a table model over a list of CPatient records. The constructor maps each caller title
 * to an internal column code and width. getValueAt turns a patient into display text for its
 * mapped column, and sortData reorders the same list in place with a comparator that reads the
 * same column map. Two settings read once at construction set how IDs are shown and how the ID
 * column sorts. setData replaces and resorts the list, and removeRow deletes a row by person ID.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPatient;

public class TableModelPatient extends RxTableModel
{
    /**
     * Internal column codes stored per view column in m_ColNumbers, and both getValueAt and the
     * comparator branch on them. A title that matches no label leaves code 0, so its cells show
     * empty text and its rows compare as equal.
     */
    private static final int COL_ID				= 1;
    private static final int COL_LastName		= 2;
    private static final int COL_FirstName		= 3;
    private static final int COL_BirthDate		= 4;
    private static final int COL_Age            = 5;
    private static final int COL_Gender  		= 6;
    private static final int COL_PhoneNumber    = 7;
    private static final int COL_Provider       = 8;
    private static final int COL_Clinic         = 9;
    private static final int COL_Chair          = 10;
    private static final int COL_Type           = 11;
    private static final int COL_Assignments	= 12;

    
    // column widths
    private static final int        CW_NAME_PART    = 100;
    private static final int		CW_ID			= 60;
    private static final int		CW_DATE			= 20;
    private static final int        CW_AGE          = 10;
    private static final int        CW_GENDER       = 10;
    private static final int        CW_PHONE        = 20;
    private static final int		CW_CLINIC		= 200;
    private static final int		CW_CHAIR		= 100;
    private static final int		CW_TYPE			= 20;
    
    /**
     * Maps a view column index to a COL_ code, built by createColumns in the order of the titles
     * array, so its length equals the column count.
     */
    private int []      m_ColNumbers;
    /**
     * Setting 52 (default 0), read once at construction and passed to getDispID for both display
     * and ID sorting, so the shown and the sorted ID agree.
     */
    private int         m_PidUsage;
    /**
     * Setting 55 (default 0), read once, picks one of four ID sort modes in the comparator; any
     * other value leaves all IDs comparing as equal.
     */
    private int         m_PidSorting;

    private TableModelPatient()
    {
    }

    /**
     * The list is held by reference and is not sorted here, so later sorts and removals change the
     * caller's list, and an initial order needs sortData or setData.
     */
    public TableModelPatient(String [] titles, ArrayList<CPatient> listPats)
    {
        super();
        m_listData = listPats;
        m_PidUsage = RxSettings.getGN(52, 0);
        m_PidSorting = RxSettings.getGN(55, 0);
        createColumns(titles);
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // A null list yields empty text rather than an exception, so a model without data can
        // still be rendered.
        if (m_listData == null)
            return "";
        
        CPatient pat = (CPatient) m_listData.get(row);
        String res = null;

        // Cells are resolved by the column's COL_ code rather than its position, so callers may
        // pass titles in any order.
        if (m_ColNumbers[col] == COL_ID)
        {
            res = pat.getDispID(m_PidUsage);
        }
        else if (m_ColNumbers[col] == COL_LastName)
        {
            res = pat.getLastName();
        }
        else if (m_ColNumbers[col] == COL_FirstName)
        {
            res = pat.getFirstName();
        }
        else if (m_ColNumbers[col] == COL_BirthDate)
        {
            res = pat.getBirthDate();
        }
        else if (m_ColNumbers[col] == COL_Age)
        {
            res = pat.getAge();
        }
        else if (m_ColNumbers[col] == COL_Gender)
        {
            res = UITools.getTextForCode(
                pat.getPerson().getGender(),
                ResResource.GENDER_CODES, ResResource.GENDER_STRINGS); 
        }
        else if (m_ColNumbers[col] == COL_PhoneNumber)
        {
        	res = pat.getPhoneNumber();
        }
        else if (m_ColNumbers[col] == COL_Provider)
        {
        	// Setting 51 (default 0) is read on every call to choose which provider name to show,
        	// and the comparator reads it the same way.
        	res = pat.getProviderName(RxSettings.getGN(51, 0));
        }
        else if (m_ColNumbers[col] == COL_Type)
        {
            // Person type 1 shows the template label, type 2 the virtual label, and any other type
            // shows empty text.
            res = getPatientType(pat);
            if (pat.isPersonType(1))
                res = ResResource.L_TEMPLATE;
            else if (pat.isPersonType(2))
                res = ResResource.L_VIRTUAL;
        }
        else if (m_ColNumbers[col] == COL_Assignments)
        {
            // Example: 3 assignments with attribute 32 equal to 1 give "3 / " plus the free-access
            // label. With 0 assignments only the label is shown, and otherwise just the count,
            // such as "3".
            int n = pat.getNumAssignments();
            res = Integer.toString(n);
            
            if (pat.getAttribInt(32, 0) == 1)
            {
                if (n == 0)
                    res = ResResource.L_FREE_ACCESS;
                else
                    res += " / " + ResResource.L_FREE_ACCESS;
            }
        }

        // Null values, and codes that have no branch above, come out as empty text.
        return (res != null ? res : "");
    }

    @Override
    public boolean removeRow(Object objRow)
    {
        // Rows are matched by person ID rather than object identity, and only the first match is
        // removed. The loop stops right after the removal, so the size cached in nRows is never
        // used against the shorter list.
        boolean bResult = false;
        if (!(objRow instanceof CPatient)) return false;
        
        if (m_listData != null)
        {
            int nRows = m_listData.size();
            CPatient pat = (CPatient) objRow;
            int nPid = pat.getPerson().getPersonID();

            for (int i = 0; (!bResult && i < nRows); i++)
            {
                if (((CPatient) m_listData.get(i)).getPerson().getPersonID() == nPid)
                {
                    m_listData.remove(i);
                    bResult = true;
                }
            }
        }
        return bResult;
    }
    
    public void setData(@SuppressWarnings("rawtypes") AbstractList listNew)
    {
        // Resorts the new list with the current sort column and direction so that replacing data
        // keeps the visible order. A null list is stored without sorting.
        super.setData(listNew);
        if (listNew != null)
            sortData();
    }
    
    protected void createColumns(String[] titles)
    {
        String     title;
        int         align;
        int         width;
        
        width = 0;
        align = 0;
        title = null;

        // Both arrays are sized to the titles, so every view column gets a code and a ColumnData
        // even when its title is not recognised.
        m_ColNumbers = new int[titles.length];
        ColumnData[] columns = new ColumnData[titles.length];

        for (int i = 0; i < titles.length; i++)
        {
            // Alignment is reset on each pass, but width is not: an unrecognised title keeps the
            // previous column's width, or 0 if it comes first.
            align = SwingConstants.LEFT;
            title = titles[i];
            
            // Titles are matched by exact string equality against the resource labels.
            if (titles[i].equals(ResourceLabels.L_PersonID))  
            {
                m_ColNumbers[i] = COL_ID;
                width = CW_ID;
            }
            else if (titles[i].equals(ResourceLabels.L_LastName))
            {
                m_ColNumbers[i] = COL_LastName;
                width = CW_NAME_PART;
            }
            else if (titles[i].equals(ResourceLabels.L_FirstName))
            {
                m_ColNumbers[i] = COL_FirstName;
                width = CW_NAME_PART;
            }
            else if (titles[i].equals(ResourceLabels.L_DateOfBirth))
            {
                m_ColNumbers[i] = COL_BirthDate;
                width = CW_DATE;
            }
            else if (titles[i].equals(ResResource.L_AGE))
            {
                m_ColNumbers[i] = COL_Age;
                width = CW_AGE;
                title = ResResource.L_AGE;
            }
            else if (titles[i].equals(ResourceLabels.L_Gender))
            {
                m_ColNumbers[i] = COL_Gender;
                width = CW_GENDER;
            }
            else if (titles[i].equals(ResResource.L_PHONE_NUMBER))
            {
                m_ColNumbers[i] = COL_PhoneNumber;
                width = CW_PHONE;
                title = ResResource.L_PHONE_NUMBER;
            }
            else if (titles[i].equals(ResResource.L_PHONE_NUMBER))
            {
                m_ColNumbers[i] = COL_PhoneNumber;
                width = CW_PHONE;
            }
            else if (titles[i].equals(ResResource.L_PROVIDER))
            {
                m_ColNumbers[i] = COL_Provider;
                width = CW_NAME_PART;
                title = ResResource.L_PROVIDER;
            }
            else if (titles[i].equals(ResResource.L_TYPE))
            {
                m_ColNumbers[i] = COL_Type;
                width = CW_TYPE;
                title = ResResource.L_TYPE;
            }
            else if (titles[i].equals(ResResource.L_CLINIC))
            {
                m_ColNumbers[i] = COL_Clinic;
                width = CW_CLINIC;
                title = ResResource.L_CLINIC;
            }
            else if (titles[i].equals(ResResource.L_CHAIR))
            {
                m_ColNumbers[i] = COL_Chair;
                width = CW_CHAIR;
                title = ResResource.L_CHAIR;
            }
            else if (titles[i].equals(ResResource.L_ASSIGNMENTS))
            {
                m_ColNumbers[i] = COL_Assignments;
                width = CW_ID;
                title = ResResource.L_ASSIGNMENTS;
            }
            
            columns[i] = new ColumnData(title, width, align);
        }
        
        m_columns = columns;
    }
    
    
    /**
     * Shared by the Type cell and the Type sort so that display and order agree. It returns empty
     * text, never null, for other person types.
     */
    private String getPatientType(CPatient pat)
    {
        String res = null;
        if (pat.isPersonType(1))
            res = ResResource.L_TEMPLATE;
        else if (pat.isPersonType(2))
            res = ResResource.L_VIRTUAL;
        return (res != null ? res : "");
    }
    

    /**
     * Sorts the list in place by the inherited sort column and direction, and leaves empty or null
     * lists alone. Collections.sort is stable, so rows that compare equal keep their relative
     * order.
     */
    public void sortData()
    {
        if (m_listData != null && m_listData.size() > 0)
        {
            Collections.sort( m_listData, new CPatientComparator(m_nSortCol, m_bSortAsc));
        }
    }
    
	/**
	 * Comparator bound to the enclosing model: it reads m_ColNumbers, m_PidUsage and m_PidSorting
	 * from the model and captures the sort column and direction at construction.
	 */
	private class CPatientComparator implements Comparator
	{
		protected int 		m_nSortCol;					// sort column
        protected boolean 	m_bSortAsc;					// sort order		
        
        public CPatientComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

        public int compare(Object o1, Object o2)
        {
            if ((o1 instanceof CPatient) && (o2 instanceof CPatient))
            {
                CPatient pat1 = (CPatient) o1;
                CPatient pat2 = (CPatient) o2;

                int result = 0;
                // Mode 0 orders by the numeric person ID, mode 1 by the displayed ID as text, mode
                // 2 by the displayed ID as integers through StrTools, and mode 3 by prefix and
                // then number.
                if (m_ColNumbers[m_nSortCol] == COL_ID)
                {
                    // sorting mode of the patient ID column
                    if (m_PidSorting == 0)
                        result = pat1.getPersonID() - pat2.getPersonID();
                    else if (m_PidSorting == 1)
                        result = StrTools.safeCompare(pat1.getDispID(m_PidUsage), pat2.getDispID(m_PidUsage));
                    else if (m_PidSorting == 2)
                        result = StrTools.safeCompareAsIntegers(pat1.getDispID(m_PidUsage), pat2.getDispID(m_PidUsage));
                    else if (m_PidSorting == 3)
                        result = comparePidWithPrefix(pat1.getDispID(m_PidUsage), pat2.getDispID(m_PidUsage));
                }
                else if (m_ColNumbers[m_nSortCol] == COL_LastName)
                {
                    // Names are lowercased first, so the order ignores case.
                    result = StrTools.safeCompare(pat1.getLastName().toLowerCase(), pat2.getLastName().toLowerCase());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_FirstName)
                {
                    result = StrTools.safeCompare(pat1.getFirstName().toLowerCase(), pat2.getFirstName().toLowerCase());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_BirthDate)
                {
                    result = pat1.getPerson().getDateOfBirth() - pat2.getPerson().getDateOfBirth();
                }
                else if (m_ColNumbers[m_nSortCol] == COL_Age)
                {
                    // Age is ordered by the stored birth-date value, the same key as the
                    // birth-date column, not by the age text shown.
                    result = pat1.getPerson().getDateOfBirth() - pat2.getPerson().getDateOfBirth();
                }
                else if (m_ColNumbers[m_nSortCol] == COL_Gender)
                {
                    // Gender sorts by its raw code, not by the displayed label.
                    result = StrTools.safeCompare(pat1.getPerson().getGender(), pat2.getPerson().getGender());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_PhoneNumber)
                {
                    result = StrTools.safeCompare( pat1.getPhoneNumber(), pat2.getPhoneNumber());
                }
                else if (m_ColNumbers[m_nSortCol] == COL_Provider)
                {
                    int nProvType = RxSettings.getGN(51, 0);
                    result = StrTools.safeCompare(pat1.getProviderName(nProvType), pat2.getProviderName(nProvType));
                }
                else if (m_ColNumbers[m_nSortCol] == COL_Type)
                {
                    result = StrTools.safeCompare(
                        getPatientType(pat1),
                        getPatientType(pat2) );
                }
                else if (m_ColNumbers[m_nSortCol] == COL_Assignments)
                {
                    // Sorts by count only; the free-access suffix shown in the cell plays no part.
                    result = pat1.getNumAssignments() - pat2.getNumAssignments();
                }

                if (!m_bSortAsc)
                    result = -result;

                return result;
            }
            else
            {
                // Values that are not CPatient compare as equal to anything.
                return 0;
            }
        }

        /**
         * Orders IDs by text prefix, then by the first run of digits as a number. Example: "AB9"
         * and "AB12" share the prefix "AB", and 9 - 12 is negative, so AB9 comes before AB12,
         * unlike plain text order. A null or empty ID sorts before any other, and two such IDs
         * compare as equal.
         */
        private int comparePidWithPrefix(String pid1, String pid2)
        {
            int result = 0;
            PrefixNumericPair p1 = parse(pid1);
            PrefixNumericPair p2 = parse(pid2);
            
            if (p1 == null)
            {
                return (p2 != null ? -1 : 0);
            }
            if (p2 == null)
            {
                return 1;
            }
            
            result = StrTools.safeCompare(p1.prefix, p2.prefix);
            if (result == 0)
                result = p1.numeric - p2.numeric;
            return result;
        }
        
        /**
         * Splits an ID into the text before its first digit and that first digit run. Example:
         * "AB123x" gives "AB" and 123, "123" gives "" and 123, and "ABC" gives "ABC" and -1. A run
         * too long for an int fails parseInt and becomes -1. Returns null only for null or empty
         * input.
         */
        private PrefixNumericPair parse(String pid)
        {
            if (pid == null || pid.length() == 0)
                return null;
            
            int nPos = findFirstIndex(pid, true);
            PrefixNumericPair entry = new PrefixNumericPair();
            if (nPos >= 0)
            {
                String rest = pid.substring(nPos);
                int n = -1;
                // nEnd is the first non-digit after the run; -1 means the digits reach the end of
                // the ID.
                int nEnd = findFirstIndex(rest, false);
                if (nEnd >= 0)
                    rest = rest.substring(0, nEnd);
                
                try
                {
                    n = Integer.parseInt(rest);
                }
                catch (NumberFormatException e)
                {
                    n = -1;
                }

                entry.prefix = pid.substring(0, nPos);
                entry.numeric = n;
            }
            else
            {
                entry.prefix = pid;
                entry.numeric = -1;
            }
            
            return entry;
        }

        /**
         * Returns the index of the first digit when bDigitChar is true, or of the first non-digit
         * when it is false, and -1 when there is none.
         */
        private int findFirstIndex(String pid, boolean bDigitChar)
        {
            StringBuffer sb = new StringBuffer(pid);
            int nPos = -1;
            for (int i = 0; i < sb.length(); i++)
            {
                if ( Character.isDigit(sb.charAt(i)))
                {
                    if (bDigitChar)
                        return i;
                }
                else if (!bDigitChar)
                    return i;
            }
            return nPos;
        }
        
        /**
         * Struct class
         */
        private class PrefixNumericPair
        {
            /**
             * Both branches of parse overwrite these defaults.
             */
            String prefix = "";
            int      numeric = -1;
        }
    }
}
