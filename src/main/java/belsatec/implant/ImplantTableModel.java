/*
 * A read-only Swing table model picks its column headers once, from the layout constant passed to
 * the constructor, and takes its rows as a whole through setData. The headers come from resource
 * label constants, some with a unit suffix and some as literal text. Row count and cell values are
 * read straight from the supplied array, and each column's class is inferred from row 0. The table
 * is told that no cell is editable, yet setValueAt still writes into the array and notifies
 * listeners.
 */
package belsatec.implant;

import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;

public class ImplantTableModel extends AbstractTableModel
{
  /**
   * Layout selectors for the constructor, and only there; each picks a different header set and
   * column count.
   */
  public static final int IMPLANT_LIST = 1;
  public static final int IMPLANT_LIB_SEARCH = 2;
  public static final int IMPLANT_LIB_LIST = 3;
  public static final int ABUTMENT_LIB_LIST = 4;
  public static final int IMPLANT_LIB_LIST_ALL = 5;
  public static final int IMPLANT_LIB_LIST_MIN = 6;
  
  /**
   * Fixed at construction; its length is the column count, whatever the width of the rows.
   */
  private String[] columnNames;
  /**
   * Indexed as [row][column]; null means the table has no rows.
   */
  private Object[][] m_Data = null;

  /**
   * Any value other than the six constants throws NumberFormatException, for example 0 or 7.
   */
  public ImplantTableModel(int i)
  {
    if (i==IMPLANT_LIB_SEARCH)
    { columnNames = new String[6];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PRODUCT;
      columnNames[5] = ResImg.L_MANUFACTURER;
    }
    else if (i==IMPLANT_LIST)
    { columnNames = new String[7];
      columnNames[0] = ResBase.L_COMMENT;
      columnNames[1] = ResImg.L_COLOR;
      // The unit is appended to the label text itself, so the header reads as the label followed
      // by " mm".
      columnNames[2] = ResImg.L_LENGTH + " mm";
      columnNames[3] = ResImg.L_DIAMETER + " mm";
      columnNames[4] = ResImg.L_MODEL;
      columnNames[5] = ResImg.L_PRODUCT;
      columnNames[6] = ResImg.L_MANUFACTURER;
    }
    else if (i==ABUTMENT_LIB_LIST)
    { columnNames = new String[7];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_COLOR;
      columnNames[2] = ResImg.L_PLATFORM;
      columnNames[3] = ResImg.L_COLLAR_HEIGHT;
      columnNames[4] = ResImg.L_EXTENSION_HEIGHT;
      columnNames[5] = ResImg.L_EXTENSION_ANGLE;
      columnNames[6] = ResImg.L_CONNECTION_TYPE;
    }
    else if (i==IMPLANT_LIB_LIST_MIN)
    { columnNames = new String[4];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;
      columnNames[3] = ResImg.L_COLOR;
    }
    else if (i==IMPLANT_LIB_LIST)
    { columnNames = new String[12];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PLATFORM;
      columnNames[5] = ResImg.L_APICAL_DIAMETER;
      columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
      columnNames[7] = ResImg.L_TOTAL_LENGTH;
      columnNames[8] = ResImg.L_COLLAR_HEIGHT;
      columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
      columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
      columnNames[11] = ResImg.L_EXTENSION_ANGLE;
    }
    else if (i==IMPLANT_LIB_LIST_ALL)
    { columnNames = new String[16];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PLATFORM;
      columnNames[5] = ResImg.L_APICAL_DIAMETER;
      columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
      columnNames[7] = ResImg.L_TOTAL_LENGTH;
      columnNames[8] = ResImg.L_COLLAR_HEIGHT;
      columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
      columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
      columnNames[11] = ResImg.L_EXTENSION_ANGLE;
      // Literal text rather than a resource label.
      columnNames[12] = "*Pivot height";
      columnNames[13] = "*Length";
      columnNames[14] = "*Display diam";
      columnNames[15] = "*Implant type";
    }
    else 
      throw new NumberFormatException("Invalid Implant table type: " + i);
  }

  /**
   * The array is stored as given, so later changes the caller makes to it show through; firing the
   * change makes an attached JTable re-query counts and cells.
   */
  public void setData(Object[][] data)
  {
    m_Data = data;
    fireTableDataChanged();
  }
  public int getColumnCount()
  {
    return columnNames.length;
  }
  public int getRowCount()
  {
    if(m_Data == null) return 0;
    return m_Data.length;
  }
  public String getColumnName(int i)
  {
    return columnNames[i];
  }
  public Object getValueAt(int r, int c)
  {
    if(m_Data == null) return null;
    // Each row must hold at least getColumnCount() entries, because c runs up to that count.
    return m_Data[r][c];
  }
  public Class getColumnClass(int i)
  {
    // With no rows, whether no data is set or the array is empty, there is no row 0 to read.
    Object obj = getRowCount() > 0 ? getValueAt(0,i) : null;
    if(obj == null) return Object.class;
    // For example, a Double in row 0 of a column makes it Double.class, which JTable uses to
    // choose a renderer; a null in row 0 gives Object.
    return obj.getClass();
  }

  public boolean isCellEditable(int row, int col)
  {
    // JTable opens no editor on any cell.
    return false;
  }

  public void setValueAt(Object value, int row, int col)
  {
    // Needs data to be set first; it writes into the caller's array, and only that one cell is
    // reported as changed.
    m_Data[row][col] = value;
    fireTableCellUpdated(row, col);
  }
}
