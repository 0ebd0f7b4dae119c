/*
 * Supplies a Swing table of `CAssignment` rows, showing the provider's ID, title, names and phone
 * number along with the assignment end date and primary flag. The constructor stores the list,
 * reads setting 52 (default 0) for `getDispID`, and maps the caller's header labels to internal
 * column codes. `getValueAt` and the comparator both look up `m_colNumbers` by view column, so the
 * column order follows the `words` array. `sortData` reorders the shared list in place using the
 * sort column and direction held in the superclass.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CAssignment;
import solmetra.types.CPerson;

public class TableModelCAssignment extends RxTableModel
{
	/**
	 * This constructor leaves the list and column map unset; callers use the two-argument form.
	 */
	private TableModelCAssignment()
	{
	}

	public TableModelCAssignment( String[] words, ArrayList<CAssignment> a)
	{
		m_listData = a;
		// Setting 52 is read once at construction and passed to every `getDispID` call, both for
		// display and for sorting.
		m_PidUsage = RxSettings.getGN( 52, 0);
		createColumns( words);
	}

	/**
	 * Implemented interface
	 */
	@Override
	public Object getValueAt( int nRow, int nCol)
	{
		// `nRow` indexes straight into the list. A column whose label matched no code has code 0,
		// falls through every branch, and shows an empty string, as does any null getter result.
		if ( m_listData == null)
			return "";

		CAssignment tmpobj = (CAssignment) m_listData.get( nRow);
		String value = null;
		
		CPerson pers = tmpobj.getProvider();
		
		if ( m_colNumbers[nCol] == COL_ID)
		{
			value = pers.getDispID( m_PidUsage);
		}
		else if ( m_colNumbers[nCol] == COL_Title)
		{
			value = pers.getTitle();
		}
		else if ( m_colNumbers[nCol] == COL_LastName)
		{
			value = pers.getLastName();
		}
		else if ( m_colNumbers[nCol] == COL_FirstName)
		{
			value = pers.getFirstName();
		}
		else if ( m_colNumbers[nCol] == COL_EndDate)
		{
			value = tmpobj.getAssignmentEndDate();
		}
		else if ( m_colNumbers[nCol] == COL_PhoneNumber)
		{
			value = pers.getPhoneNumber();
		}
		else if ( m_colNumbers[nCol] == COL_IsPrimary)
		{
			// A flag of 0 displays as a single space, and any other value displays as the
			// localized yes text.
			value = tmpobj.getIsPrimary() == 0 ? " " : RxText.L_YES;
		}

		return value != null ? value : "";
	}
	
	 public boolean removeRow( Object id)
	  {
	    // Rows are never removed through this model; the method always reports false.
	    return false;
	  }

	@Override
	protected void createColumns( String[] asColL)
	{
		m_colNumbers = new int[asColL.length];
		ColumnData m_columns[] = new ColumnData[asColL.length];
		String name;
		int align = JLabel.LEFT;

		// `width` and `align` live outside the loop, so a label matching no known column keeps the
		// previous column's values and code 0. For example, an unknown label after Last name gets
		// width 150, and an unknown first label gets width 0.
		int width = 0;
		for ( int k = 0; k < asColL.length; k++)
		{
			name = asColL[k];

			if ( asColL[k].equals( ResourceLabels.L_PersonID))
			{
				m_colNumbers[k] = COL_ID;
				width = 80;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResourceLabels.L_LastName))
			{
				m_colNumbers[k] = COL_LastName;
				width = CW_NAME_PART;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResourceLabels.L_FirstName))
			{
				m_colNumbers[k] = COL_FirstName;
				width = CW_NAME_PART;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResourceLabels.L_EndDate))
			{
				m_colNumbers[k] = COL_EndDate;
				width = 100;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResResource.L_PHONE_NUMBER))
			{
				m_colNumbers[k] = COL_PhoneNumber;
				name = ResResource.L_PHONE_NUMBER;
				width = CW_PHONE;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResourceLabels.L_Title))
			{
				m_colNumbers[k] = COL_Title;
				width = CW_TITLE;
				align = JLabel.LEFT;
			}
			else if ( asColL[k].equals( ResourceLabels.L_IsPrimary))
			{
				m_colNumbers[k] = COL_IsPrimary;
				width = CW_IS_PRIMARY;
				align = JLabel.LEFT;
			}

			// The header text is the caller's label itself, so the match depends on the words
			// array using the same resource strings.
			m_columns[k] = new ColumnData( name,
					width, align);
		}

		// Здесь в родительском
		this.m_columns = m_columns;
	}
	
	//----------------------------------------------------------------------------

	@Override
	public void sortData()
	{
		// A null or empty list is left untouched, and any other list is sorted in place, so every
		// holder of that list sees the new order.
		if ( this.m_listData != null && m_listData.size() > 0)
			Collections.sort( m_listData, new CAssignmentComparator( m_nSortCol, m_bSortAsc));
	}

	/**
	 * `nColumn` is a view column index translated through `m_colNumbers`, the same mapping
	 * `getValueAt` uses.
	 */
	private class CAssignmentComparator implements Comparator
	{
		protected int nColumn;
		protected boolean bAscending;

		public CAssignmentComparator( int column, boolean ascending)
		{
			nColumn = column;
			bAscending = ascending;
		}

		@Override
		public int compare( Object o1, Object o2)
		{
			if (o1 instanceof CAssignment && o2 instanceof CAssignment)
			{
				int result = 0;
				CAssignment s1 = (CAssignment) o1;
				CAssignment s2 = (CAssignment) o2;
				CPerson s1p = s1.getProvider();
				CPerson s2p = s2.getProvider();
	
				// String columns use natural ordering; title and phone sort null first, the other
				// string columns need non-null values on both sides.
				if ( m_colNumbers[nColumn] == COL_ID)
					result = s1p.getDispID( m_PidUsage).compareTo( s2p.getDispID( m_PidUsage));
				else if ( m_colNumbers[nColumn] == COL_Title)
					result = StrTools.safeCompare( s1p.getTitle(), s2p.getTitle());
				else if ( m_colNumbers[nColumn] == COL_LastName)
					result = s1p.getLastName().compareTo( s2p.getLastName());
				else if ( m_colNumbers[nColumn] == COL_FirstName)
					result = s1p.getFirstName().compareTo( s2p.getFirstName());
				else if ( m_colNumbers[nColumn] == COL_EndDate)
					result = s1.getEndDate() - s2.getEndDate();
				else if ( m_colNumbers[nColumn] == COL_PhoneNumber)
					result = StrTools.safeCompare( s1p.getPhoneNumber(), s2p.getPhoneNumber());
				else if ( m_colNumbers[nColumn] == COL_IsPrimary)
					result = s1.getIsPrimary() - s2.getIsPrimary();
	
				// Descending order is produced by negating the ascending result.
				if ( !bAscending)
					result = -result;
	
				return result;
			}
			
			// If either object is not a `CAssignment`, the pair is treated as equal.
			return 0;
		}
	}

	//----------------------------------------------------------------------------
	private int m_colNumbers[]; // Column numbers array

	// Номера колонок
	private static final int COL_ID = 1;
	private static final int COL_Title = 2;
	private static final int COL_LastName = 3;
	private static final int COL_FirstName = 4;
	private static final int COL_PhoneNumber = 5;
	private static final int COL_EndDate = 6;
	private static final int COL_IsPrimary = 7;
	private static final int CW_NAME_PART = 150;
	private static final int CW_ID = 80;
	private static final int CW_DATE = 100;
	private static final int CW_PHONE = 100;
	private static final int CW_TITLE = 50;
	private static final int CW_IS_PRIMARY = 80;

	/**
	 * This holds setting 52 for `getDispID`; it is set in the constructor and never changed.
	 */
	private int m_PidUsage;
}
