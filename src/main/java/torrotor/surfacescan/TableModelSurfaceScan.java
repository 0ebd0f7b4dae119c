/*
 * Supplies the rows of the surface-scan table from a list of CImage objects. Each row shows a
 * formatted date and time, the text of attribute 2 as a comment, and a shared label for the
 * preview cell, whose icon a renderer sets. Columns are identified at construction by matching the
 * header captions, which also fixes each column's share of the width. The list passed in is stored
 * rather than copied, so sorting by the first column reorders the caller's list in place and fires
 * a data-changed event.
 */
package torrotor.surfacescan;

import java.awt.Dimension;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import torrotor.res.ResImg3D;

import ralradex.tools.RxTimeTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class TableModelSurfaceScan extends RxTableModel {
	// Internal data
	private int[] m_ColNumbers;

	// the constants for the different columns
	public static final int COL_Date			= 1;	
	public static final int COL_Comment			= 2;
	public static final int COL_Image         	= 3;	

	// widths of the columns in % of the total width
	private static final int CW_DATE			= 20;	
	private static final int CW_COMMENT         = 60;
	private static final int CW_THUMBNAIL         = 20;

	/**
	 * A single label is shared by every preview cell, and the renderer replaces its icon for each
	 * row, so it carries no row state.
	 */
	private JLabel	m_IconLabel;

	public TableModelSurfaceScan(String[] header, LinkedList<sellemex.types.CImage> listData) {
		m_listData = listData;

		m_IconLabel = new ImageLabel();
		m_IconLabel.setPreferredSize(new Dimension(150, 150));
		m_IconLabel.setMinimumSize(new Dimension(150, 150));
		m_IconLabel.setMaximumSize(new Dimension(150, 150));

		createColumns(header);
	}
	@Override
	public Object getValueAt(int row, int col) {
		// With no list, every cell is an empty string.
		if (m_listData == null) return "";

		Object o;
		String strResult = null;

		// access the row data
		sellemex.types.CImage cImage = (sellemex.types.CImage)m_listData.get(row);
		ImageInfo imageInfo = cImage.getImageInfo();

		// find the right column
		if(m_ColNumbers[col] == COL_Date) {
			o = RxTimeTools.formatDate(imageInfo.getImageDate()) + " " + RxTimeTools.formatTime(imageInfo.getImageTime());
			strResult = (String)o;            
		} else if(m_ColNumbers[col] == COL_Comment) {
			ImageAttrib imgAttrib = cImage.getAttrib(2);
			if(imgAttrib != null) {    		    		
				strResult = imgAttrib.getStringValue(); 
			}    		    		    		    		   
		} else if(m_ColNumbers[col] == COL_Image) {   
			// Returned before the null check, so the preview cell receives the label rather than a
			// string.
			return m_IconLabel;
		}
		else {
			strResult = "";
		} 

		// A missing comment attribute or a null value shows as an empty cell.
		if(strResult == null) {
			strResult = "";
		}
		return strResult;
	}

	// saves the information of the columns 
	// set the information for the header of the table
	@Override
	protected void createColumns(String[] header) {  	
		// captions for the header
		m_ColNumbers = new int[header.length];
		ColumnData[] columns = new ColumnData[header.length];	

		// an unknown caption keeps the width of the previous column
		int width = 0;
		int[] align = new int[header.length];

		// we add the header with the correct size and text alignment and the right captions
		for (int j = 0; j < header.length; j++) {    		
			align[j] = 2;
			String name = header[j];

	
			if(header[j].equals(ResImg3D.L_EXPOSURE_DATE)) {
				m_ColNumbers[j] = COL_Date;
				width = CW_DATE;
			}
			else if(header[j].equals(ResImg3D.L_COMMENTS)) {
				m_ColNumbers[j] = COL_Comment;
				width = CW_COMMENT;            	
			}
			else if(header[j].equals(ResImg.L_PREVIEW)) {
				m_ColNumbers[j] = COL_Image;
				width = CW_THUMBNAIL;            	
			}

			columns[j] = new ColumnData(name, width, align[j]);
		}
		m_columns = columns;
	}	    

	/**
	 * Only the first column can be sorted, by image date and time
	 */
	@Override
	public void sortData() {
		Comparator comp = null;
		// choose the comparator
		switch (m_nSortCol) {        
		case 0:
			comp = new Comparator() {
				public int compare(Object a1, Object a2) {
					ImageInfo info1 = ((sellemex.types.CImage)a1).getImageInfo();
					ImageInfo info2 = ((sellemex.types.CImage)a2).getImageInfo();                                              


					// The date is multiplied by 10^9 before the time is added, so rows order by
					// date first and then by time, as long as the time stays below 10^9. For
					// example, date 100 with time 200 gives 100000000200, which is above date 99
					// with time 999999, giving 99000999999. The long casts keep the product from
					// overflowing int.
					long l1 = ((long)info1.getImageDate()) * 1000000000L + (long)info1.getImageTime();
					long l2 = ((long)info2.getImageDate()) * 1000000000L + (long)info2.getImageTime();

					if(m_bSortAsc) return Long.compare(l1, l2);
					else return Long.compare(l2, l1);
				}
			};
			break;
		}

		// sort the tablemodel
		if (comp != null) {
			Collections.sort(m_listData, comp);
			fireTableDataChanged();
		}
	}

	@Override
	public boolean removeRow(Object rowData) {
		boolean result = false;
		// Matches by image ID and removes only the first match. Returns false for anything that is
		// not a CImage, or when there is no list.
		if(rowData instanceof sellemex.types.CImage && m_listData != null) {
			int size = m_listData.size();

			int imageID = ((sellemex.types.CImage)rowData).getImageInfo().getImageID();
			for(int i = 0; result == false && i < size; i++) {
				sellemex.types.CImage data = (sellemex.types.CImage)m_listData.get(i);
				if(data.getImageInfo().getImageID() == imageID) {
					m_listData.remove(i);
					result = true;
				}        		    			
			}           
		}
		return result;
	}

	@Override
	public void setData(AbstractList listData) {
		super.setData(listData);
		// New data is re-sorted using the current sort column and direction.
		if(listData != null) {
			sortData();
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		// Only the preview column at index 2 reports itself as editable.
		if(colIndex == 2)
			return true;

		return false;
	}

	@SuppressWarnings("serial")
    private class ImageLabel extends JLabel {

		@Override
		public String toString() {
			return "";
		}
	}
}
