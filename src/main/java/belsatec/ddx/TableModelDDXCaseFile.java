/*
 * Shows a list of CCaseFile records as a table whose visible columns are picked at construction
 * from rows of header text and a "1" flag. createColumns builds the headers and m_ColNumbers, a
 * map from shown column position to one of five field ids, and both getValueAt and the inner
 * comparator read that map to pick a field. setData hands the list to the superclass and then
 * sorts it by the inherited sort column and direction. The constructor assigns m_listData
 * directly, so that list stays unsorted until setData or sortData runs.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelDDXCaseFile extends RxTableModel{
	
	/**
	 * Field ids stored in m_ColNumbers; 0, the int array default, matches none of them.
	 */
	private static final int COL_image_name = 1;
	private static final int COL_created = 2;
	private static final int COL_mime_type = 3;
	private static final int COL_originator = 4;
	private static final int COL_originator_name = 5;
	
	
	private static final int CW_NAME_PART = 100;  // width of name fields
	private static final int CW_ID = 20;
	private static final int CW_NAME_PART_SHORT = 50;
	
	/**
	 * Holds a field id for each shown column position; only the first (number of shown columns)
	 * slots are meaningful.
	 */
	private int[] m_ColNumbers;
	
	/**
	 * Each row of caseCols is {header text, "1" to show it}; al is kept as is, without sorting.
	 */
	public TableModelDDXCaseFile(String[][] caseCols, ArrayList<CCaseFile> al) {
		m_listData = al;
		createColumns(caseCols);
	}
	
	/**
	 * This overload does nothing; only the two-dimensional form builds columns.
	 */
	protected void createColumns(String[] colStr) {
    }
	
	/**
	 * Example: rows {Image Name,1},{Created,0},{Mime Type,1} give columns Image Name (width 100)
	 * and Mime Type (width 50), and m_ColNumbers ends as [1,3,3], of which only [1,3] is used.
	 */
	protected void createColumns(String colStr[][]) {
		RxTableModel.ColumnData columns[];
		int nNoOfCols = 0;
		for(int i = 0; i < colStr.length; i++) {
			// The flag must equal "1" exactly; any other text, such as "true", hides the column.
			if(colStr[i][1].equals("1")) {
				nNoOfCols++; // no of checked columns
			}
		}
		// Sized by all entries, not by checked ones; the first nNoOfCols slots end up holding the
		// checked entries in order, matching columns.
		m_ColNumbers = new int[colStr.length];
		columns = new RxTableModel.ColumnData[nNoOfCols];
		int nColumnWidth = 0;
		int nColType = 2;
		String text = null;
		boolean bCheckedCase = false;
		int nIdx = 0;
		
		for(int i=0; i < colStr.length; i++) {
			
			nColType = 2;
			text = colStr[i][0];
			bCheckedCase = colStr[i][1].equals("1") ? true : false;
			
			// Header text is matched exactly and case-sensitively; a shown header matching none of
			// these maps to id 0, which displays "" and leaves sorting unchanged.
			if(colStr[i][0].equals("Image Name")) {
				m_ColNumbers[i] = COL_image_name;
				nColumnWidth = CW_NAME_PART;
			}else if (colStr[i][0].equals("Created")) {
				m_ColNumbers[i] = COL_created;
				nColumnWidth = CW_NAME_PART_SHORT;
			}else if(colStr[i][0].equals("Mime Type")) {
				m_ColNumbers[i] = COL_mime_type;
				nColumnWidth = CW_NAME_PART_SHORT;
			} else if(colStr[i][0].equals("Originator")) {
				m_ColNumbers[i] = COL_originator;
				nColumnWidth = CW_NAME_PART_SHORT;
			} else if(colStr[i][0].equals("Originator Name")) {
				m_ColNumbers[i] = COL_originator_name;
				nColumnWidth = CW_NAME_PART;
			}
			
			// Checked entries are packed into columns and m_ColNumbers in order; nIdx <= i, so
			// no slot that is still to be read is overwritten.
			if(bCheckedCase) {
				columns[nIdx] = new RxTableModel.ColumnData(text, nColumnWidth,
						nColType);
				m_ColNumbers[nIdx] = m_ColNumbers[i];
				nIdx++;
			}
		}
		m_columns = columns;
	}
	
	/**
	 * A null or empty list is left alone; the comparator takes the sort column and direction as
	 * they are at this call, and Collections.sort keeps equal rows in their prior order.
	 */
	public void sortData(){
		if(m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
		
	}
	
	public void setData(AbstractList data) {
		super.setData(data);
		if(data != null) {
			sortData();
		}
	}
	/**
	 * Never removes anything and always reports false.
	 */
	public boolean removeRow(Object patId) {
		return false;
	}
	
	/**
	 * Both nRow and nCol must be in range; nCol indexes m_ColNumbers, so it refers to the shown
	 * column position. A null field is shown as "".
	 */
	public Object getValueAt(int nRow, int nCol) {
		
		// With no list, every cell shows "" and a debug line goes to standard output.
		if(m_listData == null) {
			System.out.println("(DEBUG)list data NULL");
			return "";
		}
		
		// Elements must be CCaseFile, or the cast throws.
		CCaseFile caseFile = (CCaseFile)m_listData.get(nRow);
		String str = null;
		
     	if (m_ColNumbers[nCol] == COL_image_name) {
			str = caseFile.getImage_name();
		} else if (m_ColNumbers[nCol] == COL_created) {
			str = caseFile.getImage_created();
		} else if (m_ColNumbers[nCol] == COL_mime_type) {
			str = caseFile.getImage_mime();
		} else if (m_ColNumbers[nCol] == COL_originator) {
			str = caseFile.getImage_originator();
		} else if (m_ColNumbers[nCol] == COL_originator_name) {
			str = caseFile.getImage_originator_name();
		}
		
		return str != null ? str : "";
		
	}

	
	
	/**
	 * Compares the text of the current sort column case-insensitively. A field that is null sorts
	 * first. Descending order negates the result.
	 */
	private class CCaseComparator implements Comparator {
		/**
		 * Copies of the sort settings, fixed when the comparator is created for one sort.
		 */
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int sortCol, boolean sortAsc) {
			m_nSortCol = sortCol;
			m_bSortAsc = sortAsc;
		}

		public int compare(Object o1, Object o2) {
			// Objects that are not CCaseFile count as equal, so they keep their relative order.
			if (!(o1 instanceof CCaseFile) || !(o2 instanceof CCaseFile))
				return 0;
			CCaseFile s1 = (CCaseFile) o1;
			CCaseFile s2 = (CCaseFile) o2;
			int result = 0;
			// m_nSortCol is a shown column position, looked up through m_ColNumbers like nCol in
			// getValueAt.
			if (m_ColNumbers[m_nSortCol] == COL_image_name) {
				result = StrTools.safeCompareCI(s1.getImage_name(),
						s2.getImage_name());
			} else if (m_ColNumbers[m_nSortCol] == COL_created) {
				result = StrTools.safeCompareCI(
						s1.getImage_created(), s2.getImage_created());
			} else if (m_ColNumbers[m_nSortCol] == COL_mime_type) {
				result = StrTools.safeCompareCI(
						s1.getImage_mime(), s2.getImage_mime());
			} else if (m_ColNumbers[m_nSortCol] == COL_originator) {
				result = StrTools.safeCompareCI(
						s1.getImage_originator(), s2.getImage_originator());
			} else if (m_ColNumbers[m_nSortCol] == COL_originator_name) {
				result = StrTools.safeCompareCI(
						s1.getImage_originator_name(), s2.getImage_originator_name());
			}

			if (!m_bSortAsc)
				return -result;
			return result;
		}

		/**
		 * Compares ids of the form prefix + number (e.g. sample_50) by prefix
		 * first and then numerically.
		 */
		private int comparePidWithPrefix(String s1, String s2) {
			int res = 0;
			PrefixNumericPair pnp1 = parse(s1);
			PrefixNumericPair pnp2 = parse(s2);
			if (pnp1 == null) {
				if (pnp2 == null) {
					return 0;
				} else {
					return -1;
				}
			}
			if (pnp2 == null)
				return 1;
			res = StrTools.safeCompare(pnp1.prefix, pnp2.prefix);
			if (res == 0) {
				res = pnp1.numeric - pnp2.numeric;
			}
			return res;
		}
		
		/**
		 * Returns null for null or empty text. Example: "ab12cd" gives prefix "ab" and numeric 12;
		 * text with no digit keeps the whole string as prefix with numeric -1; a digit run too
		 * large for int fails parseInt and leaves numeric -1.
		 */
		private PrefixNumericPair parse(String s){
			if(s == null|| s.length() == 0){
				return null;
			}
			int index = findFirstIndex(s, true);
			PrefixNumericPair pnp = new PrefixNumericPair();
			if(index >= 0){
				String part = s.substring(index);
				int indexNotNumber = findFirstIndex(part,false);
				String numberPart = indexNotNumber >= 0 ? part.substring(0, indexNotNumber):part;
				int number = -1;
				try{
					number = Integer.parseInt(numberPart);
				}catch(NumberFormatException e){
					/**NOP*/
				}
				pnp.prefix = s.substring(0,index);
				pnp.numeric = number;
			}else{
				pnp.prefix = s;
				pnp.numeric = -1;
			}
			return pnp;
		}
		
		/**
		 * Returns the index of the first digit when digitMatch is true, else of the first
		 * non-digit, or -1 if there is none.
		 */
		private int findFirstIndex(String s,boolean digitMatch){
			StringBuffer sb = new StringBuffer(s);
			for(int i=0;i<sb.length();i++){
				if(Character.isDigit(sb.charAt(i))){
					if(digitMatch){
						return i;
					}
				}else{
					if(!digitMatch){
						return i;
					}
				}
			}
			return -1;
		}
		
		/**
		 * Defaults of "" and -1 stand for "no prefix" and "no number".
		 */
		private class PrefixNumericPair{
			String prefix = "";
			int numeric = -1;
		}
	}
	

}
