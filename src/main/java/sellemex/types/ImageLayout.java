package sellemex.types;

import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * ImageLayout defines rows and columns in a study layout.
 */
public class ImageLayout {
	/**
	 * Each entry of the layout array is a row when the type is ROW_LAYOUT and a column when it is
	 * COLUMN_LAYOUT; the value is the number of cells in it.
	 */
	public final static int ROW_LAYOUT = 1;
	public final static int COLUMN_LAYOUT = 2;

	/**
	 * Held by reference, not copied: the constructor stores the caller's array and getLayout hands
	 * it back. Growing or shrinking replaces it, so re-read after any change.
	 */
	private int [] m_Layout;
	private int m_LayoutType;

	/**
	 * Creates an ImageLayout
	 * 
	 * @param layout
	 * @param layoutType
	 */
	public ImageLayout(int [] layout, int layoutType) {
		m_Layout = layout;
		m_LayoutType = layoutType;
	}

	/**
	 * Returns the layout
	 * 
	 * @return
	 */
	public int [] getLayout() {
		return m_Layout;
	}

	/**
	 * Returns the layout type
	 * 
	 * @return
	 */
	public int getLayoutType() {
		return m_LayoutType;
	}

	/**
	 * Adds a cell to an existing row
	 *  
	 * @param maxCols
	 * @return
	 */
	public int [] addRowCell(int maxCols) {
		// Row layout: add a new row while there are fewer than maxCols rows, otherwise fill the
		// shortest row. With [2,1] and maxCols 2, the result is [2,2].
		if (m_LayoutType == ROW_LAYOUT) {
			if (m_Layout.length < maxCols)
				growByOne();
			else
				incrementSmallest();
		}
		else {
			// Column layout: fill the shortest column while it holds fewer than maxCols, otherwise
			// start a new column. With [2,2] and maxCols 2, the result is [2,2,1].
			if (getSmallestRowOrCol(false) < maxCols) {
				incrementSmallest();
			}
			else {
				growByOne();
			}
		}
		return m_Layout;
	}

	/**
	 * Adds a cell to an existing column
	 *  
	 * @param maxRows
	 * @return
	 */
	public int [] addColumnCell(int maxRows) {
		if (m_LayoutType == ROW_LAYOUT) {
			if (m_Layout.length < maxRows) 
				growByOne();
			else
				incrementSmallest();
		}
		else {
			if (getSmallestRowOrCol(false) < maxRows) {
				incrementSmallest();
			}
			else {
				growByOne();
			}
		}

		return m_Layout;
	}

	/** Adds a cell depending on layout style */
	public int [] addCell() {
		// At most 3 entries for a row layout and 6 for a column layout; past that the shortest
		// entry grows instead. With [1,1,1] in row layout, the result is [2,1,1].
		int insRowCell = 3;
		int insColCell = 6;
		
		int maxCell= insRowCell;
		if (m_LayoutType == COLUMN_LAYOUT) 
			maxCell = insColCell;

			if (m_Layout.length < maxCell)
				growByOne();					
			else
				incrementSmallest();
			
		return m_Layout;
	}

	/**
	 * Removes a cell of the given row/col index
	 * 
	 * @param rowColIndex  
	 */
	public void removeCell(int rowColIndex)  {
		// Out-of-range or already-empty entries are ignored. A negative index is not checked and
		// throws.
		if (rowColIndex >= m_Layout.length)
			return;
		if (m_Layout[rowColIndex] <= 0)
			return;

		m_Layout[rowColIndex]--;
		// The emptied entry is swapped to the end so that the entries after it keep their order
		// before the array is trimmed. For example, [2,1,3] with index 1 becomes [2,3].
		if (m_Layout[rowColIndex] == 0) {
			// Push zero value to the rightmost position
			for (int i = rowColIndex; i < m_Layout.length-1; i++) {
				int temp = m_Layout[i];
				m_Layout[i] = m_Layout[i+1];
				m_Layout[i+1] = temp;
			}
			// Remove zero values from layout array
			removeEmpty();
		}
	}

	/**
	 * Removes zero values from layout array
	 *
	 */
	private void removeEmpty() {
		int numZeros = m_Layout.length; 

		// Only trailing zeros are trimmed, and the loop stops at index 1, so the array always
		// keeps at least one entry. An all-zero array of length 3 becomes [0].
		for (int i = m_Layout.length-1; i > 0; i--) {
			if (m_Layout[i] == 0) {
				numZeros--;
			}
			else {
				break;
			}
		}
		
		if (numZeros < m_Layout.length) {
			// Remove numZeros last elements from layout
			int [] temp = new int[numZeros];
			for (int i = 0; i < numZeros; i++) 
				temp[i] = m_Layout[i];
			
			m_Layout = temp; 
		}
	}
	/**
	 * Grows the layout by one cell
	 *
	 */
	private void growByOne() {
		int [] result = new int[m_Layout.length+1];
		for (int i = 0; i < m_Layout.length; i++) {
			result[i] = m_Layout[i];
		}
		// A new row or column always starts with one cell.
		result[m_Layout.length] = 1;
		
		m_Layout = result;
	}

	private void incrementSmallest() {
		// On ties the first smallest entry is chosen. If the array is empty, or every value is at
		// least 100, the index stays -1 and the increment throws.
		int smallestRowOrColIndex = getSmallestRowOrCol(true);
		m_Layout[smallestRowOrColIndex]++;
	}

	/**
	 * 
	 * @param getIndexOnly if true, index of smallest row or col is returned.
	 * 				if false, the smallest value is returned.
	 * @return
	 */
	private int getSmallestRowOrCol(boolean getIndexOnly) {
		// The value 100 is the starting upper bound. Entries of 100 or more are never found to be
		// the smallest.
		int itsSmallest = 100;
		int itsSmallestIndex = -1;
		for (int i = 0; i < m_Layout.length; i++) {
			if (m_Layout[i] < itsSmallest) {
				itsSmallest = m_Layout[i];
				itsSmallestIndex = i;
			}
		}
		if (getIndexOnly)
			return itsSmallestIndex; // returns the index
		else
			return itsSmallest; // returns the value
	}
	
	/**
	 * Builds a layout from the active images of the given template.
	 * 
	 * @param ctemplate
	 * @return
	 */
	public static ImageLayout fromTemplate(CTemplate ctemplate) {
		Template template = ctemplate.getTemplate();
		int layoutType = template.getLayoutType();
		int[] result = null;
		int maxRows=0, maxCols=0;
		
		// Get the layout coordinates into a list
		LinkedList templateImages = ctemplate.getCTemplateImages();
		Iterator iter = templateImages.iterator();
				
		while (iter.hasNext()) {
			CTemplateImage ctemplateImage = (CTemplateImage)iter.next();
			TemplateImage templateImage = ctemplateImage.getTemplateImage();
			// Only images with status 1 count toward the layout size.
			if (templateImage.getStatus() != 1)
				continue;
			int x = templateImage.getX();
			int y = templateImage.getY();
			if (x > maxCols)
				maxCols = x;
			if (y > maxRows)
				maxRows = y;		
		}
		
		// At least one row and one column, even if no active images exist.
		if (maxCols < 1)
			maxCols = 1;
		if (maxRows < 1)
			maxRows = 1;
		
		if (layoutType == 1) {
			result = new int[maxRows];
		}
		else {
			result = new int[maxCols];
		}
		// Every entry starts at 1, so rows or columns without an image still show one cell.
		for (int i = 0; i < result.length; i++)
			result[i] = 1;
		
		// Fill in the result array
		iter = templateImages.iterator();
		while (iter.hasNext()) {
			CTemplateImage ctemplateImage = (CTemplateImage)iter.next();
			TemplateImage templateImage = ctemplateImage.getTemplateImage();
			if (templateImage.getStatus() != 1)
				continue;
			int x = templateImage.getX();
			int y = templateImage.getY();
			int index,value;
			// Layout type 1 indexes by y (the row) and stores the largest x; otherwise it indexes
			// by x and stores the largest y. Coordinates are 1-based. For example, images (1,1)
			// and (3,4) in a row layout give [1,1,1,3].
			if (layoutType == 1) {
				index = y-1; value = x;
			}
			else {
				index = x-1; value = y;
			}
			
			// Coordinate 0 is skipped. A negative coordinate below -1 is not caught by this check.
			if (index < 0) {
				System.out.println("ImageLayout fromTemplate(), invalid input: x or y is 0");
				continue;
			}
			
			if (value > result[index])
				result[index] = value;
		}
		
		return new ImageLayout(result, layoutType);
	}


	public static void main(String [] args) {
		Template template = new Template();
		template.setLayoutType(1);
		
		LinkedList templateImages = new LinkedList();
		TemplateImage ti = new TemplateImage();
		ti.setImageType(CImage.TYPE_INTRA);
		ti.setX(1);
		ti.setY(1);
		templateImages.add(new CTemplateImage(ti));

		ti = new TemplateImage();
		ti.setImageType(CImage.TYPE_INTRA);
		ti.setX(3);
		ti.setY(4);
		templateImages.add(new CTemplateImage(ti));
		
		CTemplate ctemplate = new CTemplate(template, templateImages);
		ImageLayout il = ImageLayout.fromTemplate(ctemplate);
	}
}
