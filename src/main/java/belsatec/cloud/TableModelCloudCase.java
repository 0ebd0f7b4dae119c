package belsatec.cloud;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModelCloud;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CCloudCase;

@SuppressWarnings("serial")
public class TableModelCloudCase extends RxTableModelCloud 
{
    // Table column IDs
	private static final int COL_CasePatientName 	= 0;
	private static final int COL_CaseURL 		    = 1;
	public  static final int COL_CaseName 		    = 2;
    private static final int COL_CreateDate 		= 3;
    private static final int COL_DownloadDate       = 4;
	private static final int COL_CaseStatus 		= 5;
	private static final int COL_FileSize           = 6;
	private static final int COL_Receive_Email		= 7;
	private static final int COL_Send_Email			= 8;
	public  static final int COL_Notes			    = 9;;
	
    private static final int CW_NAME_PART   = 100;
    private static final int CW_ID          = 60;
    private static final int CW_DATE        = 20;
    private static final int CW_TIME        = 20;
    private static final int CW_STATUS      = 10;
    private static final int CW_SIZE        = 40;
    private int[] m_ColNumbers;
    private int m_PidUsage;
    private int m_PidSorting;

    /**
     * Instantiates a new table model cloud case.
     *
     * @param columns the columns
     * @param list the list
     */
    public TableModelCloudCase(String[][] columns, ArrayList<CCloudCase> list)
    {
		super();
        m_nSortCol = COL_CreateDate;
        m_bSortAsc = false;
        m_listData = list;
        // Both settings are read and stored but not used by anything shown in this class.
        m_PidUsage   = RxSettings.getGN(52, 0);
        m_PidSorting = RxSettings.getGN(55, 0);

        // Calls the String[][] overload; the String[] override does nothing.
        createColumns(columns);
    }

  /* (non-Javadoc)
 * @see belsatec.uikit.RxTableModelCloud#createColumns(java.lang.String[])
 */
@Override
protected void createColumns(String[] columns) {
}
    
  /**
   * Builds the visible columns from title/visibility pairs and maps each entry to its column ID.
   *
   * @param columns the column titles with visibility flags ("1" = visible)
   */
protected void createColumns(String[][] columns)
  {
        int nVisibleUnits = 0;
         
        for(int c=0; c<columns.length; c++)
                if(columns[c][1].equals("1")) nVisibleUnits++;
         
        // Sized for all entries, visible or not; the visible entries are moved to the front, where
        // the table's visible column index finds them.
        m_ColNumbers = new int[columns.length];
        ColumnData c[] = new ColumnData[nVisibleUnits];
        int width = 0, visiblePosition = 0;
        String title=null;
        boolean visible;

        for (int col = 0; col < columns.length; col++) {
            // Width carries over from the previous entry when a title matches no known label; an
            // unknown first title gets width 0 and column id 0.
            int alignment = 2;
            title = columns[col][0];
            visible = columns[col][1].equals("1");
                        
            if (columns[col][0].equals(ResImg.L_CloudCasePatientName)) {
            	 m_ColNumbers[col] = COL_CasePatientName;
            	 width      = CW_SIZE;
            }
            else if (columns[col][0].equals(ResImg.L_CloudCaseURL)) {
            	m_ColNumbers[col] = COL_CaseURL;
            	width = CW_NAME_PART;
            }
            else if (columns[col][0].equals(ResImg.L_CloudCaseName)) {
            	m_ColNumbers[col] = COL_CaseName;
            	width = CW_NAME_PART;
            }

            else if (columns[col][0].equals(ResImg.L_CloudCaseCreateDate)) {
            	m_ColNumbers[col] = COL_CreateDate;
            	width = CW_DATE;
            }
            else if (columns[col][0].equals(ResImg.L_CloudCaseDownloadDate)) {
            	m_ColNumbers[col] = COL_DownloadDate;
            	width = CW_DATE;
            }
            else if (columns[col][0].equals(ResImg.L_CloudCaseStatus)) {
               	m_ColNumbers[col] = COL_CaseStatus;
               	width = CW_STATUS;
            }
            else if (columns[col][0].equals( ResImg.L_CloudCaseFileSize)) {
            	m_ColNumbers[col] = COL_FileSize;
               	width = CW_SIZE;
            }
            else if (columns[col][0].equals( ResImg.L_CloudCaseReceiverEmail)) {
            	m_ColNumbers[col] = COL_Receive_Email;
               	width = CW_NAME_PART;
            }
            else if (columns[col][0].equals( ResImg.L_CloudCaseSenderEmail)) {
            	m_ColNumbers[col] = COL_Send_Email;
            	width = CW_NAME_PART;
            }
            else if (columns[col][0].equals( ResImg.L_CloudCaseNotes)) {
            	m_ColNumbers[col] = COL_Notes;
            	width = CW_NAME_PART;
            }
            
            if (visible) {
            	m_ColNumbers[visiblePosition] = m_ColNumbers[col];
            	c[visiblePosition] = new RxTableModelCloud.ColumnData(title, width, alignment);
            	visiblePosition++;
            }
            
        }

        m_columns = c;

    }
    
    /* (non-Javadoc)
 * @see belsatec.uikit.RxTableModelCloud#getValueAt(int, int)
 */
@Override
    public Object getValueAt(int nRow, int nCol)
    {
                
    	if(m_listData==null) { System.out.println("(DEBUG)list data NULL"); return ""; }
    	
        // Throws IndexOutOfBoundsException for a row outside the list.
        CCloudCase ccc = (CCloudCase) m_listData.get(nRow);
           
        Object value = null;
        if (m_ColNumbers[nCol] == COL_CasePatientName) {
        	value = ccc.getDecPatientName();
        }
        else if (m_ColNumbers[nCol] == COL_CaseURL) {
        	value = ccc.getURLpath();
        }
        else if (m_ColNumbers[nCol] == COL_CaseName) {
        	value = ccc.getFileName();
        }
        else if (m_ColNumbers[nCol] == COL_CreateDate) {
            if(ccc.getCreateDateStr()!= null && ccc.getCreateTimeStr()!= null) {

				String tab = tabEmptySpace(ccc.getCreateDateStr().length());
	            value = ccc.getCreateDateStr() + tab + ccc.getCreateTimeStr();
            }
        }
        else if (m_ColNumbers[nCol] == COL_DownloadDate) {
            if(ccc.getDownloadDateStr()!= null && ccc.getDownloadTimeStr()!= null) {

				String tab = tabEmptySpace(ccc.getDownloadDateStr().length());
	            value = ccc.getDownloadDateStr() + tab + ccc.getDownloadTimeStr();
            }
        }
        else if (m_ColNumbers[nCol] == COL_CaseStatus) {
            // The whole case is returned so ProgressCellRenderer can read its status and progress.
            value = ccc;
        }
        else if (m_ColNumbers[nCol] == COL_FileSize) {
            value = ccc.getFileSize();
        }
        else if (m_ColNumbers[nCol] == COL_Send_Email) {
            value = ccc.getSenderEmail();
        }
        else if (m_ColNumbers[nCol] == COL_Receive_Email) {
            value = ccc.getReceiverEmail();
        }
        else if (m_ColNumbers[nCol] == COL_Notes) {
            value = ccc.getDecDescription();
        }
        // Null values become empty strings, so the table never shows "null".
        return (value != null ? value : "");
    }
    
	/**
	 * Pads between date and time so times line up: two spaces plus two per missing char up to 12,
	 * e.g. a 10 char date gets 2 + 4 = 6 spaces; dates of 13 chars or more get just the two.
	 */
	private String tabEmptySpace(int length) {
		
		String tab = "  ";
		int empty_length = 12 - length;
		for(int i=0;i<empty_length*2;i++)
			tab += " ";
		return tab;
	}
	
    public void setCCloudCaseAt(int row, CCloudCase cc) {
		m_listData.set(row, cc);
	}

    
    /* (non-Javadoc)
 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
 */
 public void setValueAt(Object value, int nRow, int nCol)
     {
 		if (value == null){
 			return;
 		}
 		
 		// Every non-null value must be a String, or this cast throws ClassCastException.
 		String ov = (String) value;
         CCloudCase ccc = (CCloudCase) m_listData.get(nRow);
         
         if (m_ColNumbers[nCol] == COL_CasePatientName) {
 	    	ccc.setPatientName(ov);
 	     }
         else if (m_ColNumbers[nCol] == COL_CaseURL) {
  	    	ccc.setURLpath(ov);
  	     }
         else if (m_ColNumbers[nCol] == COL_CaseName) {
  	    	ccc.setFileName(ov);
  	     }
         else if (m_ColNumbers[nCol] == COL_CaseStatus) {
   	    	ccc.setFileStatusStr(ov);
   	     }
         else if (m_ColNumbers[nCol] == COL_FileSize) {
    	    ccc.getFileSize();
    	 }
         else if (m_ColNumbers[nCol] == COL_Send_Email || m_ColNumbers[nCol] == COL_Receive_Email) {
     	    ccc.setSenderEmail(ov);
     	}
         else if (m_ColNumbers[nCol] == COL_Notes) {
       	    ccc.setDecDescription(ov);
        }
         
      }

    /**
     * Removes the row.
     *
     * @param record the record
     * @return true, if successful
     */
    public boolean removeRow(Object record)
    {
        return false;
    }
    
    /* (non-Javadoc)
 * @see belsatec.uikit.RxTableModelCloud#setData(java.util.AbstractList)
 */
public void setData(AbstractList list)
    {
        super.setData(list);
        // Every new list is sorted at once with the current sort column and direction.
        if(list!=null) sortData();
    }

	   /* (non-Javadoc)
	 * @see belsatec.uikit.RxTableModelCloud#sortData()
	 */
	@Override
	public void sortData()
    {
        if(m_listData==null || m_listData.size()<=0) return;

        // Locks on the list so other code that synchronizes on the same list does not see it
        // mid-sort.
        synchronized (m_listData)
        {
        	// The sort column is mapped through m_ColNumbers like a table column index, so
        	// m_nSortCol must be below its length.
        	Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
        }        
    }
    

	/**
	 * Non-CCloudCase elements compare equal to everything.
	 */
	private class CCaseComparator implements Comparator
    {
    	
		protected int     m_nSortCol;
        protected boolean m_bSortAsc;

        /**
         * Instantiates a new case comparator.
         *
         * @param nSortCol the n sort col
         * @param bSortAsc the b sort asc
         */
        public CCaseComparator(int nSortCol, boolean bSortAsc)
        {
        	m_nSortCol = nSortCol;
        	m_bSortAsc = bSortAsc;
        }

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2)
        {
               if(!(o1 instanceof CCloudCase) || !(o2 instanceof CCloudCase)) return 0;
            
               CCloudCase cc1 = (CCloudCase)o1;
               CCloudCase cc2 = (CCloudCase)o2;

               int result = 0;
                        
               if(m_ColNumbers[m_nSortCol] == COL_CasePatientName)
            	   result = StrTools.safeCompareStrings(cc1.getDecPatientName(),  cc2.getDecPatientName(), true);
               
               else if(m_ColNumbers[m_nSortCol] == COL_CaseURL)
            	   result = StrTools.safeCompare(cc1.getURLpath().toLowerCase(), cc2.getURLpath().toLowerCase());

               else if(m_ColNumbers[m_nSortCol] == COL_CaseName)
            	   result= StrTools.safeCompare(cc1.getFileName().toLowerCase(), cc2.getFileName().toLowerCase());
               
               else if(m_ColNumbers[m_nSortCol] == COL_CreateDate)
            	   result = compateDateTime(cc1.getCreateDate(), cc2.getCreateDate(), cc1.getCreateTime(), cc2.getCreateTime());

               else if(m_ColNumbers[m_nSortCol] == COL_DownloadDate)
            	   result = compateDateTime(cc1.getDownloadDate(), cc2.getDownloadDate(), cc1.getDownloadTime(), cc2.getDownloadTime());
               
               else if(m_ColNumbers[m_nSortCol] == COL_CaseStatus)
            	   result = StrTools.safeCompare(cc1.getFileStatusStr(), cc2.getFileStatusStr());

               else if(m_ColNumbers[m_nSortCol] == COL_FileSize)
            	   result = compareInt(cc1.getFileSize(), cc2.getFileSize());
               
               else if(m_ColNumbers[m_nSortCol] == COL_Send_Email)
            	   result= StrTools.safeCompare(cc1.getSenderEmail().toLowerCase(), cc2.getSenderEmail().toLowerCase());
               
               else if(m_ColNumbers[m_nSortCol] == COL_Receive_Email)
            	   result= StrTools.safeCompare(cc1.getReceiverEmail().toLowerCase(), cc2.getReceiverEmail().toLowerCase());

               else if(m_ColNumbers[m_nSortCol] == COL_Notes)
            	   result = StrTools.safeCompareStrings(cc1.getDecDescription(),  cc2.getDecDescription(), true);

                 // Negation reverses the order; it is safe because results here stay small, apart
                 // from comparePidWithPrefix's subtraction.
                 if(!m_bSortAsc) result = -result;

                 return result;
        }
        
    	/**
	     * Compate DateTime.
	     *
	     * @param date1 the first date
	     * @param date2 the second date
	     * @param time1 the first time
	     * @param time2 the second time
	     * @return the int
	     */
		private int compateDateTime(int date1, int date2, int time1, int time2) {
			
			
            int result = 0;
            if(date1<date2) result = -1;
            else if(date1>date2) result = 1;
            else if(time1<time2) result = -1;
            else if(time1>time2) result = 1;
						
			return result;
		}
        
        /**
         * Compare ints.
         *
         * @param s1 the first string
         * @param s2 the second string
         * @return the int
         */
        private int compareInt(String s1, String s2) 
        {
            int result = 0;
            try 
            {
                // A size that is not a plain integer logs a message and compares equal, so such
                // rows keep their relative place.
                result = compareInt(Integer.valueOf(s1).intValue(), Integer.valueOf(s2).intValue());
            }
            catch (Exception e) 
            {
                RxLogWriter.writeLogMsg("Failed to parse comparable integers: " + e.getMessage());
            }
            return result;
        }
        
        /**
         * Compare ints.
         *
         * @param i1 the first int
         * @param i2 the second int
         * @return the int
         */
        private int compareInt(int i1, int i2)
        {
            int result = 0;
            if (i1 < i2) result = -1;
            else if (i1 > i2) result = 1;
            return result;
        }
        
        /**
         * Compare longs.
         *
         * @param l1 the first long
         * @param l2 the second long
         * @return the int
         */
        private int compareLong(long l1, long l2)
        {
            int result = 0;
            if (l1 < l2) result = -1;
            else if (l1 > l2) result = 1;
            return result;
        }


        /**
         * Compares two strings taking into account that that a string can end with a number.
         * The string with the larger numeric suffix will be considered larger if the prefixes are equal.
         *
         * @param p1 the first string
         * @param p2 the second string
         * @return the int
         */
        private int comparePidWithPrefix(String p1, String p2)
        {
            int result = 0;
            PrefixNumericPair pair1 = parse(p1);
            PrefixNumericPair pair2 = parse(p2);
            if (pair1 == null) {
                if (pair2 != null)
                    return -1;
                else
                    return 0;
            }
            if (pair2 == null)
                return 1;
            result = StrTools.safeCompare(pair1.prefix, pair2.prefix);
            if (result == 0)
                result = pair1.numeric - pair2.numeric;
            return result;
        }

        /**
         * Parses string and separates prefix and numeric part.
         *
         * @param p the pid
         * @return the prefix numeric pair (or null if input string is null or empty)
         */
        private PrefixNumericPair parse(String p)
        {
            if ((p == null) || (p.length() == 0))
                return null;

            int num = -1;
            String prefix = "";
            int idx = findFirstIndex(p, true);
            PrefixNumericPair result = new PrefixNumericPair();
            if (idx >= 0) {
                String numString;
                numString = p.substring(idx);
                idx = findFirstIndex(numString, false);
                if (idx >= 0)
                    numString = numString.substring(0, idx);
                try {
                    num = Integer.parseInt(numString);
                } catch (NumberFormatException ex) {
                }
                // Prefix ends where the digit run first appears, e.g. "X7Y7" gives "X" and 7; a
                // run too long for an int keeps -1.
                prefix = p.substring(0, p.indexOf(numString));
                result.prefix  = prefix;
                result.numeric = num;
            } else {
                result.prefix  = p;
                result.numeric = num;
            }
            return result;
        }

        /**
         * Finds first occurrence of a digit.
         *
         * @param source string to search through.
         * @param findDigit set to true to find a digit, false to find a nondigit.
         * @return index of the found character or -1 if search was unsuccessful.
         */
        private int findFirstIndex(String source, boolean findDigit)
        {
            StringBuffer sb = new StringBuffer(source);

            for (int i = 0; i < sb.length(); ++i) {
                if (Character.isDigit(sb.charAt(i))) {
                    if (findDigit)
                        return i;
                } else if (!findDigit)
                    return i;
            }
            return -1;
        }

        /**
         * Helper class to hold parsed pids (a pid value can be divided into a string and a number part)
         */
        private class PrefixNumericPair
        {
            String prefix;
            int numeric;

            public PrefixNumericPair() {
                prefix = "";
                numeric = -1;
            }
        }
    }
}
