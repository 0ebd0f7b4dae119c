package belsatec.adgroups;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

import solmetra.types.CADGroup;

public class TableModelLDAPGroup extends RxTableModel
{

  /**
   * Zero-based index of columns.
   */
  private static final int  COL_ADGROUP_NAME          = 0;
  private static final int  COL_DESCRIPTION           = 1;

  /**
   * Column width of columns.
   */
  private static final int  CW_ADGROUP_NAME           = 300;
  private static final int  CW_DESCRIPTION            = 700;
   

  /** Maps display column number to data column number */
  private int[] m_ColNumbers;

  /**
   * TableModelLDAPGroup constructor.
   * 
   * @param column_headers
   *          String[][]
   * @param listData
   *          Collection
   */
  public TableModelLDAPGroup(
    String[][]              column_headers,
    LinkedList<CADGroup>  listData)
  {
    m_listData = listData;
    // Only header rows whose second entry is "1" become visible columns.
    createColumns(column_headers);
  }

  /**
   * Override abstract for other types of data.
   * 
   * @param data
   *          Collection
   */
  public void setData(AbstractList data)
  {
    super.setData(data);
  // A null list is stored but not sorted; any other list is sorted right away with the current
  // sort column and direction.
  if ( data != null )
      sortData();
  }

  
  /**
   * Override abstract for other types of data.
   * 
   * @param removed_row
   *          Object
   */
  public boolean removeRow( Object removed_row )
  {
    // Rows can never be removed; this always returns false.
    return false;
  }

  /**
   * Allows subclasses to add, delete and update columns.
   * 
   * @param column_headers
   *          String[][]
   */
  protected void createColumns(String[][] column_headers)
  {
    int num_cols = 0;
    for (int i = 0; i < column_headers.length; i++)
    {
      if (column_headers[i][1].equals("1"))
      {
        num_cols++;
      }
    }

    // create corresponding table columns based on headers
    m_ColNumbers = new int[column_headers.length];
    ColumnData[] columns = new ColumnData[num_cols];
    int width = 0;
    int alignment = 0;
    String format = null;
    int visibleCol = 0;

    for (int i = 0; i < column_headers.length; i++)
    {
      // Alignment 2 is used for every column.
      alignment = 2;
      String title = column_headers[i][0];
      boolean isVisible = column_headers[i][1].equals("1");


      // select settings for column to determine data
      if (column_headers[i][0].equals("AD Group"))
      {
        m_ColNumbers[i] = COL_ADGROUP_NAME;
        width = CW_ADGROUP_NAME;
      }
      else if (column_headers[i][0].equals("Organization Unit"))
      {
        m_ColNumbers[i] = COL_DESCRIPTION;
        width = CW_DESCRIPTION;
      }
      
      if (isVisible)
      {
        // columns is sized by the visible count and filled in order of the visible header rows.
        columns[visibleCol++] = new ColumnData(title, width, alignment);
      }
    }
    m_columns = columns;
  }

 
  /**
   * This is a read only table.
   * 
   * @param value
   *          Object
   * @param row
   *          int
   * @param col
   *          int
   */
  public void setValueAt(Object value, int row, int col)
  {
    if (value == null)
    {
      // The table is read only, so nothing is ever stored.
      return;
    }
  }

  /**
   * @param row
   *          int - row number
   * @param col
   *          int - col number
   * @return Object
   */
  public Object getValueAt(int row, int col)
  {
    if ( m_listData == null )
        {
      System.out.println("(DEBUG)list data NULL");
      // With no data, every cell shows an empty string.
      return "";
        }
    String mtnv = null;

    CADGroup a_CaseDesc = (CADGroup) m_listData.get( row );

    if (col == COL_ADGROUP_NAME) //AD-group
    {
      mtnv = a_CaseDesc.GetLDAPADName();
    }
    else if (col == COL_DESCRIPTION) //OU_Unit
    {
      mtnv = a_CaseDesc.GetLDAPOUName();
    }
    else
    {
      mtnv = null;
    }

    // Null names and unknown columns are shown as an empty string.
    return (mtnv != null) ? mtnv :  "";
  }

 
  /**
   * Not used; columns are created from the two-dimensional headers.
   * 
   * @param colnames
   *          String[]
   */
  protected void createColumns(String[] colnames)
  {
    return;
  }

  /**
   * sortData
   */
  public void sortData()
  {
    if (m_listData == null || m_listData.size() <= 0)
      {
      return;
      }
    // The list is sorted in place, which changes the row order getValueAt sees.
    Collections.sort( m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc) );
  }

  /**
   * Comparator of AD groups by the sort column.
   * 
   */
  private class CCaseComparator implements Comparator
  {
    protected int m_nSortCol;
    protected boolean m_bSortAsc;

    /**
     * CCaseComparator constructor.
     * 
     * @param sortCol
     *          int
     * @param sortAsc
     *          boolean
     */
    public CCaseComparator(int sortCol, boolean sortAsc)
    {
      m_nSortCol = sortCol;
      m_bSortAsc = sortAsc;
    }

    /**
     * compare
     * 
     * @param o1
     *          Object
     * @param o2
     *          Object
     * @return int
     */
    public int compare(Object o1, Object o2)
    {
      if ( !(o1 instanceof CADGroup) || !(o2 instanceof CADGroup) )
      {
        // Anything that is not a CADGroup compares as equal.
        return 0;
      }

      CADGroup group1 = (CADGroup) o1;
      CADGroup group2 = (CADGroup) o2;

      String str1 = null;
      String str2 = null;

      // prepare values
      int compVal = 0;

      // get the correct field to compare
      if (m_ColNumbers[m_nSortCol] == COL_ADGROUP_NAME)
      {
        str1 = group1.GetLDAPADName();
        str2 = group2.GetLDAPADName();
        compVal = StrTools.safeCompareCI(str1, str2);
      }
      else if (m_ColNumbers[m_nSortCol] == COL_DESCRIPTION)
      {
        str1 = group1.GetLDAPOUName();
        str2 = group2.GetLDAPOUName();
        compVal = StrTools.safeCompareCI(str1, str2);
      }
    
      // reverse value for descending ordering
      int retVal = compVal;
      // Descending order is the negated ascending result.
      if (!m_bSortAsc) retVal = -compVal;

      return retVal;
    }


    /**
     * comparePidWithPrefix
     * 
     * @param pid1
     *          String
     * @param pid2
     *          String
     * @return int
     */
    private int comparePidWithPrefix(String pid1, String pid2)
    {


      PrefixNumericPair pnp1 = parse(pid1);
      PrefixNumericPair pnp2 = parse(pid2);
      // Null or empty ids sort before all other ids.
      if (pnp1 == null)
      {
        if (pnp2 != null)
         {
          return -1;
         }
        return 0;
      }

      if (pnp2 == null)
      {
        return 1;
      }

      int value = StrTools.safeCompare(pnp1.prefix, pnp2.prefix);
      if (value == 0)
      {
        // When prefixes match, the numbers decide, for example "AB12" and "AB3" give 9, so 12
        // comes after 3.
        value = pnp1.numeric - pnp2.numeric;
      }

      return value;
    }


    /**
     * parse
     * 
     * @param pid
     *          String
     * @return PrefixNumericPair
     */
    private PrefixNumericPair parse(String pid)
    {


      if (pid == null || pid.length() == 0)
      {
        return null;
      }

      int marker = findFirstIndex(pid, true);

      PrefixNumericPair pair = new PrefixNumericPair();
      // For "AB12C", the prefix is "AB" and the number is parsed from "12".
      if (marker >= 0)
      {
        String suffix = pid.substring(marker);
        int nonNumAt = findFirstIndex(suffix, false);
        

        String scalar = null;
        if (nonNumAt >= 0)
        {
          scalar = suffix.substring(0, nonNumAt);
        }
        else
        {
          scalar = suffix;
        }
        int num = -1;
        try
        {
          // If parsing fails, for example a run of digits too large for an int, the number stays
          // -1.
          num = Integer.parseInt(scalar);
        } catch (NumberFormatException nfe)
        {
        }

        pair.prefix = pid.substring(0, marker);
        pair.numeric = num;
      }
      else
      {
        // An id with no digit gets the whole text as its prefix and -1 as its number.
        pair.prefix = pid;
        pair.numeric = -1;
      }

      return pair;
    }


    /**
     * findFirstIndex
     * 
     * @param input
     *          String
     * @param findDigit
     *          boolean
     * @return int
     */
    private int findFirstIndex(String input, boolean findDigit)
    {


      StringBuffer buffer = new StringBuffer(input);
      for (int i = 0; i < buffer.length(); i++)
      {
        char c = buffer.charAt(i);
        if (Character.isDigit(c))
        {
          if (findDigit) return i; // if looking for digit, return at the first one
        }
        else
        {
          if (!findDigit) return i; // if looking for non-digit, return at the first one
        }
      }

      // -1 means no character of the requested kind was found.
      return -1;
    }


    /**
     * Text prefix and numeric part of an identifier.
     * 
     */
    private class PrefixNumericPair
    {
      String prefix = "";
      int numeric = -1;
    }

  }

}
