package belsatec.cloud;

import belsatec.uikit.RxTableModel;

/**
 * Empty model: it holds no rows, sorts nothing and answers null for every cell.
 */
public class TableModelCaseImage extends RxTableModel {

	/**
	 * Instantiates a new table model case image.
	 */
	public TableModelCaseImage() {
		super();
	}
	
  /* (non-Javadoc)
   * @see belsatec.uikit.RxTableModel#sortData()
   */
  @Override
public void sortData()
  {
      return;
  }
  
  /* (non-Javadoc)
   * @see belsatec.uikit.RxTableModel#createColumns(java.lang.String[])
   */
  @Override
protected void createColumns(String[] columns)
  {
	  return;
  }

  /* (non-Javadoc)
   * @see belsatec.uikit.RxTableModel#removeRow(java.lang.Object)
   */
  @Override
public boolean removeRow(Object record)
  {
      // Reports success without removing anything.
      return true;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
public Object getValueAt(int row, int column)
  {
      return null;
  }
	
}
