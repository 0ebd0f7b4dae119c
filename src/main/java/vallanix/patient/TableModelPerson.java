/*
 * Supplies a table model over a list of CPerson entries. The constructor maps caller titles to
 * internal column codes and widths, getValueAt reads the mapped field of a row, and sortData
 * reorders the list in place with a comparator that uses the same map. The ID display mode comes
 * from setting 52, read once at construction. The list is held by reference and stays unsorted
 * until sortData is called.
 */
package vallanix.patient;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;

public class TableModelPerson extends RxTableModel
{
    /**
     * Column codes held in m_colNumbers; a title that matches no label leaves code 0, which gives
     * empty cells and equal comparisons.
     */
    private static final int COL_ID				= 1;
    private static final int COL_Title          = 2;
    private static final int COL_LastName		= 3;
    private static final int COL_FirstName		= 4;
    private static final int COL_BirthDate		= 5;
    private static final int COL_PhoneNumber	= 6;
    
    // column widths
    private static final int        CW_NAME_PART    = 150;
    private static final int		CW_ID			= 80;
    private static final int		CW_DATE			= 100;
    private static final int        CW_PHONE        = 100;
    private static final int        CW_TITLE        = 80;
    
    /**
     * View column index to COL_ code, built by createColumns in title order.
     */
    private int []      m_colNumbers;
    private int         m_PidUsage;

    private TableModelPerson()
    {
    }

    /**
     * Takes a raw LinkedList and keeps it as given; getValueAt, removeRow and the comparator cast
     * each element to CPerson.
     */
    public TableModelPerson(String [] titles, LinkedList listPats)
    {
        super();
        m_listData = listPats;
        m_PidUsage = RxSettings.getGN(52, 0);
        createColumns(titles);
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        Object res = "";
        if (m_listData != null)
        {
            CPerson entry = (CPerson) m_listData.get(row);
            res = null;

            if (m_colNumbers[col] == COL_ID)
            {
                res = entry.getDispID(m_PidUsage);
            }
            else if (m_colNumbers[col] == COL_Title)
            {
                res = entry.getPerson().getTitle();
            }
            else if (m_colNumbers[col] == COL_LastName)
            {
                res = entry.getLastName();
            }
            else if (m_colNumbers[col] == COL_FirstName)
            {
                res = entry.getFirstName();
            }
            else if (m_colNumbers[col] == COL_BirthDate)
            {
                // Birth date is shown as the raw stored integer, not as formatted text.
                res = Integer.toString(entry.getPerson().getDateOfBirth());
            }
            else if (m_colNumbers[col] == COL_PhoneNumber)
            {
            	res = entry.getPhoneNumber();
            }

            // Null field values become empty text, and a null list also yields empty text.
            res = (res != null ? res : "");
        }
        return res;
    }

    /**
     * Removes the first entry with the same person ID. The loop ends right after the removal, so
     * the cached row count is never used against the shorter list. Arguments that are not CPerson
     * return false.
     */
    public boolean removeRow(Object objRow)
    {
        boolean bResult = false;
        if (!(objRow instanceof CPerson)) return false;
        
        if (m_listData != null)
        {
            int nRows = m_listData.size();
            CPerson entry = (CPerson) objRow;
            int nPid = entry.getPerson().getPersonID();

            for (int i = 0; (!bResult && i < nRows); i++)
            {
                if (((CPerson) m_listData.get(i)).getPerson().getPersonID() == nPid)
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

        m_colNumbers = new int[titles.length];
        ColumnData[] colD = new ColumnData[titles.length];

        // Width is not reset per title, so an unrecognised title inherits the previous column's
        // width, or 0 if it comes first.
        for (int i = 0; i < titles.length; i++)
        {
            align = SwingConstants.LEFT;
            title = titles[i];
            
            if (titles[i].equals(ResourceLabels.L_PersonID))  
            {
                m_colNumbers[i] = COL_ID;
                width = CW_ID;
            }
            else if (titles[i].equals(ResourceLabels.L_LastName))
            {
                m_colNumbers[i] = COL_LastName;
                width = CW_NAME_PART;
            }
            else if (titles[i].equals(ResourceLabels.L_FirstName))
            {
                m_colNumbers[i] = COL_FirstName;
                width = CW_NAME_PART;
            }
            else if (titles[i].equals(ResourceLabels.L_DateOfBirth))
            {
                m_colNumbers[i] = COL_BirthDate;
                width = CW_DATE;
            }
            else if (titles[i].equals(ResResource.L_PHONE_NUMBER))
            {
                m_colNumbers[i] = COL_PhoneNumber;
                width = CW_PHONE;
                title = ResResource.L_PHONE_NUMBER;
            }
            else if (titles[i].equals(ResourceLabels.L_Title))
            {
                m_colNumbers[i] = COL_Title;
                width = CW_NAME_PART;
            }
            
            // Each ColumnData gets the possibly replaced title, the chosen width and left
            // alignment.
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
            Collections.sort( m_listData, new CPersonComparator(m_nSortCol, m_bSortAsc));
        }
    }
    
    /**
     * Captures the sort column and direction at construction and reads the column map and ID
     * display mode from the enclosing model.
     */
    private class CPersonComparator implements Comparator
    {
        protected int m_nSortCol;
        protected boolean m_bSortAsc;

        public CPersonComparator(int nSortCol, boolean bSortAsc)
        {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }

        /**
         * String fields are compared with compareTo, so the order is case-sensitive. A null title
         * or phone number sorts first; other compared values must be non-null.
         * Objects of other types compare as equal.
         */
        public int compare(Object o1, Object o2)
        {
            if ((o1 instanceof CPerson) && (o2 instanceof CPerson))
            {
                CPerson s1 = (CPerson) o1;
                CPerson s2 = (CPerson) o2;

                int result = 0;
                // IDs sort as text, so "10" comes before "9".
                if (m_colNumbers[m_nSortCol] == COL_ID)
                {
                    result = s1.getDispID(m_PidUsage).compareTo(s2.getDispID(m_PidUsage)); 
                }
                else if (m_colNumbers[m_nSortCol] == COL_Title)
                {
                    result = StrTools.safeCompare(s1.getTitle(), s2.getTitle());
                }
                else if (m_colNumbers[m_nSortCol] == COL_LastName)
                {
                    result = s1.getLastName().compareTo(s2.getLastName());
                }
                else if (m_colNumbers[m_nSortCol] == COL_FirstName)
                {
                    result = s1.getFirstName().compareTo(s2.getFirstName());
                }
                else if (m_colNumbers[m_nSortCol] == COL_BirthDate)
                {
                    // Birth dates compare by the difference of the stored integers; a positive
                    // result puts s1 after s2.
                    result = s1.getPerson().getDateOfBirth() - s2.getPerson().getDateOfBirth();
                }
                else if (m_colNumbers[m_nSortCol] == COL_PhoneNumber)
                {
                    result = StrTools.safeCompare(s1.getPhoneNumber(), s2.getPhoneNumber());
                }

                // Descending order negates the ascending result.
                if (!m_bSortAsc)
                    result = -result;

                return result;
            }
            else
            {
                return 0;
            }
        }
    }
}
