/*
 * Presents a list of application-info records as a table model whose visible columns, and their
 * order, come from an array of label and visibility-flag pairs. createColumns turns that array
 * into headers and into m_ColNumbers, which maps each view column index to a field constant.
 * Reading a cell, editing one and sorting all look the field up through that map. Rows passed to
 * setData are sorted in place by the inherited sort column and direction.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelAppInfo extends RxTableModel {

	/**
	 * Field identifiers held in m_ColNumbers, not view indexes: hiding a column shifts the visible
	 * ones left while these values stay fixed.
	 */
	public static final int	COL_id	= 0;
	public static final int	COL_role	= 1;
	public static final int	COL_regname	= 2;
	public static final int	COL_name	= 3;
	private static final int	COL_address	= 4;
	private static final int	COL_zipcode	= 5;
	private static final int	COL_city	= 6;
	private static final int	COL_state	= 7;
	private static final int	COL_country	= 8;
	private static final int	COL_telephone	= 9;
	private static final int	COL_timezone	= 10;
	private static final int	COL_email	= 11;
	// column widths
	private static final int	CW_NAME_PART		= 120;
	private static final int	CW_ID				= 30;
	private static final int	CW_NAME_PART_SHORT	= 40;
	private static final int	CW_NAME_PART_MEDIUM	= 70;

	/**
	 * After createColumns, only the first entries, one per visible column, are meaningful.
	 */
	private int[]				m_ColNumbers;

	public TableModelAppInfo(String[][] columns, ArrayList<CAppInfo> l) {
		m_listData = l;
		createColumns(columns);
	}

	public void setData(AbstractList p) {
		super.setData(p);
		if (p != null) {
			sortData();
		}
	}

	public boolean removeRow(Object e) {
		return false;
	}

	/**
	 * Example: for pairs (account id, 0), (role, 1), (name, 1), two columns are counted. The id
	 * maps to slot 0 but stays hidden, then role moves into slot 0 and name into slot 1. So view
	 * column 0 shows the role and view column 1 the name.
	 */
	protected void createColumns(String columns[][]) {

		int nColumns = 0;

		// m_ColNumbers is sized by all configured columns, but the table only shows the visible
		// ones, so their entries are moved to the front, where a view index finds them.
		int x = columns.length;

		for (int i = 0; i < x; i++) {
			if (columns[i][1].equals("1"))
				nColumns++;
		}
		m_ColNumbers = new int[x];
		RxTableModel.ColumnData[] columnData = new RxTableModel.ColumnData[nColumns];

		int alignment;
		int col_index = 0;
		int width = 0;
		String label;
		JLabel imgLabel = null;
		boolean visible = false;
		for (int i = 0; i < x; i++) {
			alignment = JLabel.LEFT;
			label = columns[i][0];
			if (columns[i][1].equals("1"))
				visible = true;
			else
				visible = false;

			// A label matching no branch leaves its slot at the array default 0, so it maps to the
			// id field. It also reuses the width set on the previous pass, which is 0 on the
			// first.
			if (columns[i][0].equals(ResImg.L_DDXAccountId)) {
				m_ColNumbers[i] = COL_id;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountRole)) {
				m_ColNumbers[i] = COL_role;
				width = CW_NAME_PART_MEDIUM;
			} else if (columns[i][0].equals(ResImg.L_DDXAppRegName)) {
				m_ColNumbers[i] = COL_regname;
				width = CW_NAME_PART;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountName)) {
				m_ColNumbers[i] = COL_name;
				width = CW_NAME_PART;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountAddress)) {
				m_ColNumbers[i] = COL_address;
				width = CW_NAME_PART;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountZipcode)) {
				m_ColNumbers[i] = COL_zipcode;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountCity)) {
				m_ColNumbers[i] = COL_city;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountState)) {
				m_ColNumbers[i] = COL_state;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountCountry)) {
				m_ColNumbers[i] = COL_country;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXAccountEmail)) {
				// An app info holds no email, so this column shows empty cells.
				m_ColNumbers[i] = COL_email;
				width = CW_NAME_PART;
			}

			if (visible) {
				// col_index never exceeds i, so this write only lands on a slot that has already
				// been processed.
				m_ColNumbers[col_index] = m_ColNumbers[i];
				columnData[col_index++] = new RxTableModel.ColumnData(label, width, alignment);
			}
		}

		m_columns = columnData;
	}

	/**
	 * Null values are ignored, and any other value must be a String for the cast to succeed. A
	 * column whose field has no branch here, such as email, takes no edit.
	 */
	public void setValueAt(Object value, int row, int col) {
		if (value == null) {
			return;
		}

		String stringValue = (String) value;
		CAppInfo ccs = (CAppInfo) m_listData.get(row);
		if (m_ColNumbers[col] == COL_id) {
			ccs.setId(stringValue);
		} else if (m_ColNumbers[col] == COL_role) {
			ccs.setRole(stringValue);
		} else if (m_ColNumbers[col] == COL_regname) {
			ccs.setReg_name(stringValue);
		} else if (m_ColNumbers[col] == COL_name) {
			ccs.setName(stringValue);
		} else if (m_ColNumbers[col] == COL_address) {
			ccs.setAddress(stringValue);
		} else if (m_ColNumbers[col] == COL_zipcode) {
			ccs.setZipcode(stringValue);
		} else if (m_ColNumbers[col] == COL_city) {
			ccs.setCity(stringValue);
		} else if (m_ColNumbers[col] == COL_state) {
			ccs.setState(stringValue);
		} else if (m_ColNumbers[col] == COL_country) {
			ccs.setCountry(stringValue);
		} else if (m_ColNumbers[col] == COL_telephone) {
			ccs.setTelephone(stringValue);
		} else if (m_ColNumbers[col] == COL_timezone) {
			ccs.setTimezone(stringValue);
		}
	}

	/**
	 * A null list gives empty text for every cell; otherwise the row index goes straight into the
	 * list, and a null field shows as an empty string.
	 */
	public Object getValueAt(int row, int col) {
		if (m_listData == null) {
			System.out.println("(DEBUG)list data NULL");
			return "";
		}

		CAppInfo ccs = (CAppInfo) m_listData.get(row);
		String colval = null;
		if (m_ColNumbers[col] == COL_id) {
			colval = ccs.getID();
		} else if (m_ColNumbers[col] == COL_role) {
			colval = ccs.getRole();
		} else if (m_ColNumbers[col] == COL_regname) {
			colval = ccs.getReg_name();
		} else if (m_ColNumbers[col] == COL_name) {
			colval = ccs.getName();
		} else if (m_ColNumbers[col] == COL_address) {
			colval = ccs.getAddress();
		} else if (m_ColNumbers[col] == COL_zipcode) {
			colval = ccs.getZipcode();
		} else if (m_ColNumbers[col] == COL_city) {
			colval = ccs.getCity();
		} else if (m_ColNumbers[col] == COL_state) {
			colval = ccs.getState();
		} else if (m_ColNumbers[col] == COL_country) {
			colval = ccs.getCountry();
		} else if (m_ColNumbers[col] == COL_telephone) {
			colval = ccs.getTelephone();
		} else if (m_ColNumbers[col] == COL_timezone) {
			colval = ccs.getTimezone();
		}

		return colval == null ? "" : colval;
	}

	protected void createColumns(String[] columnString) {
	}

	/**
	 * Sorts m_listData in place and leaves an empty or null list alone. Collections.sort is
	 * stable, so rows that compare equal keep their present order.
	 */
	public void sortData() {

		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
	}

	private class CCaseComparator implements Comparator {
		protected int			m_nSortCol;
		protected boolean		m_bSortAsc;

		public CCaseComparator(int columnIndex, boolean sortAsc) {
			m_nSortCol = columnIndex;
			m_bSortAsc = sortAsc;
		}

		/**
		 * Objects that are not CAppInfo compare as equal. A sort column with no branch, such as
		 * regname or email, yields 0 for every pair, so the stable sort leaves the rows as they
		 * were.
		 */
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CAppInfo) || !(o2 instanceof CAppInfo))
				return 0;
			CAppInfo ccsA = (CAppInfo) o1;
			CAppInfo ccsB = (CAppInfo) o2;
			int result = 0;

			// m_nSortCol is a view index, so it is translated through the same map as cell access.
			if (m_ColNumbers[m_nSortCol] == COL_id) {
				result = StrTools.safeCompare(ccsA.getID(), ccsB.getID());
			} else if (m_ColNumbers[m_nSortCol] == COL_role) {
				// Both sides are lowercased first, so this ordering ignores case.
				result = StrTools.safeCompare(ccsA.getRole().toLowerCase(), ccsB.getRole().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_name) {
				result = StrTools.safeCompare(ccsA.getName().toLowerCase(), ccsB.getName().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_address) {
				result = StrTools.safeCompare(ccsA.getAddress().toLowerCase(), ccsB.getAddress().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_zipcode) {
				result = StrTools.safeCompare(ccsA.getZipcode().toLowerCase(), ccsB.getZipcode().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_city) {
				result = StrTools.safeCompare(ccsA.getCity().toLowerCase(), ccsB.getCity().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_state) {
				result = StrTools.safeCompare(ccsA.getState().toLowerCase(), ccsB.getState().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_country) {
				result = StrTools.safeCompare(ccsA.getCountry().toLowerCase(), ccsB.getCountry().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_telephone) {
				result = StrTools.safeCompare(ccsA.getTelephone(), ccsB.getTelephone().toLowerCase());
			} else if (m_ColNumbers[m_nSortCol] == COL_timezone) {
				result = StrTools.safeCompare(ccsA.getTimezone(), ccsB.getTimezone().toLowerCase());
			}

			if (!m_bSortAsc)
				result = -result;
			return result;
		}

		/**
		 * Orders two strings by text prefix, then by the number that follows it, and a string that
		 * parses to null sorts first. Example: AB2 against AB10 have equal prefixes, and 2 minus
		 * 10 is -8, so AB2 comes first, where plain text order would put it second.
		 */
		private int comparePidWithPrefix(String s1, String s2) {
			int result = 0;

			PrefixNumericPair p1 = parse(s1);
			PrefixNumericPair p2 = parse(s2);

			if (p1 == null) {
				if (p2 != null) {
					return -1;
				}

				return 0;
			}

			if (p2 == null) {
				return 1;
			}

			result = StrTools.safeCompare(p1.prefix, p2.prefix);

			if (result == 0) {
				result = p1.numeric - p2.numeric;
			}

			return result;
		}

		/**
		 * Splits a string at its first digit. For AB12C, the first digit is at index 2, and the
		 * run 12C is cut at its first non-digit, index 2, leaving prefix AB and number 12. Null or
		 * empty input gives null, and a string with no digit keeps the whole string as prefix with
		 * number -1.
		 */
		private PrefixNumericPair parse(String s) {
			PrefixNumericPair p = null;

			if (s == null) {
				return p;
			}

			if (s.length() == 0) {
				return p;
			}

			int startOfNum = findFirstIndex(s, true);
			p = new PrefixNumericPair();

			if (startOfNum >= 0) {
				String numericString = s.substring(startOfNum);
				int endOfNum = findFirstIndex(numericString, false);
				int numeric = -1;

				if (endOfNum >= 0) {
					numericString = numericString.substring(0, endOfNum);
				}

				// A digit run too long for an int, such as eleven nines, makes parseInt throw, and
				// the number stays -1.
				try {
					numeric = Integer.parseInt(numericString);
				} catch (NumberFormatException e) {
					// not a number, numeric stays -1
				}

				p.prefix = s.substring(0, startOfNum);
				p.numeric = numeric;
			} else {
				p.prefix = s;
				p.numeric = -1;
			}

			return p;
		}

		/**
		 * With first true, returns the index of the first digit; with first false, the index of
		 * the first non-digit; -1 when no such character exists.
		 */
		private int findFirstIndex(String s, boolean first) {
			int result = -1;
			StringBuffer sb = new StringBuffer(s);
			int len = sb.length();

			for (int i = 0; i < len; i++) {
				if (Character.isDigit(sb.charAt(i))) {
					if (first) {
						result = i;
						break;
					}
				} else {
					if (!first) {
						result = i;
						break;
					}
				}
			}

			return result;
		}

		private class PrefixNumericPair {
			String	prefix	= "";
			int		numeric	= -1;
		}
	}
}
