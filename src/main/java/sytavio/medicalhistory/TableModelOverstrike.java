/*
 * Shows a list of OverstrickableAttribute rows of attribute type 7 as table cells, every column
 * showing the attribute's own string value. A placeholder row from addEmptyRow is edited in place,
 * while stored rows are changed by attaching reference attributes. Clearing and overstriking
 * attach status references, and each change is queued on MedHistManager as a CMedicalHistory.
 * setData and clearData replace the list, sort it and forget the placeholder.
 */
package sytavio.medicalhistory;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

/**
 * Controls the attributes of attr type 7
 * m_listData should not hold any other attribute but 7
 */
public class TableModelOverstrike extends RxTableModel {
  private static final int     COL_WIDTH        = 100;
  /**
   * Logical column ids kept in m_colNumbers; a header other than the chief-concern label keeps the
   * default 0.
   */
  private static final int     COL_CC           = 1;
  private static final int     COL_ADD_NOTE     = 2;

  private int[]                m_colNumbers;
  private MedHistManager       m_HistoryMgr;
  /**
   * Placeholder attribute not yet saved; setValueAt writes into it directly and clearRow and
   * overstrikeRow refuse it.
   */
  private OverstrickableAttribute          m_unsavedItem    = null;
  private int                  m_AttrType      = 0;  

  public TableModelOverstrike(String[] columnNames, 
                               LinkedList<OverstrickableAttribute> listData, 
                               MedHistManager mgr,
                               int attrType) {  
    m_AttrType = attrType;
    m_HistoryMgr = mgr;
    m_listData = listData;
    createColumns(columnNames);
  }

  @Override
  protected void createColumns(String[] columnNames) {
    m_colNumbers = new int[columnNames.length];
    ColumnData[] columns = new ColumnData[columnNames.length];
    int align = SwingConstants.LEFT;
    String text = null;
    int width = 0;

    for (int i = 0; i < columnNames.length; i++) {
      align = SwingConstants.LEFT;
      text = columnNames[i];

      if(columnNames[i].equals(ResDR.L_CHIEF_CONCERN)){
        m_colNumbers[i] = COL_CC;
        width = COL_WIDTH;
        text = ResDR.L_CHIEF_CONCERN;
      }
      
      columns[i] = new ColumnData(text, width, align);  
    }

    m_columns = columns;
  }

  @Override
  public Object getValueAt(int index, int columnIndex) {
    if (m_listData == null) return "";

    String text = "";
    try {
      //------------------------------------------------------------------------
      // because m_listData only holds att type 7,
      // no filter necessary
      OverstrickableAttribute oa = null;

      // columnIndex is not consulted, so every column of a row shows the same string value.
      oa = (OverstrickableAttribute) m_listData.get(index);

      if (oa != null) {
        text = oa.getStringValue();
      }

      // Swing renders text starting with "<html>" as HTML, so a struck row shows its text with a
      // line through it.
      if (oa.isOverStricken()) {
        text = 
          "<html><body><font style=\"text-decoration:line-through\">"
            + text + "</font></body></html>";        
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelOverstrike: getValueAt: ", e);
    }

    return text;
  }

  public String getTooltipAt(int row) {
    if (m_listData != null && m_listData.size() > row) {
      OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(row);
      return oa.getToolTip(m_HistoryMgr.getDentalNotesMgr());
    }

    return null;
  }

  public boolean isApprovedRow(int rowIndex) {
    if (m_listData != null && m_listData.size() > rowIndex) {
      OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(rowIndex);
      return oa.isApproved();
    }

    return false;
  }

  /**
   * A row counts as unsaved when its original id is zero or negative, e.g. id 0 gives true and 42
   * gives false; rows past the end give false.
   */
  public boolean isUnsavedRow(int rowIndex) {
    if (m_listData != null && m_listData.size() > rowIndex) {
      OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(rowIndex);
      boolean ret = true;
      int refId = oa.getOriginalId();
      if (refId > 0) ret = false;

      return ret;
    }

    return false;
  }

  @Override
  public void setValueAt(Object value, int index, int columnIndex) {
    if (m_listData == null) return;

    OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(index);

    if (oa == null || oa.isApproved()) return;

    boolean changed = false;
    try {
      String s = (String) value;
      if (s == null) return;

      String oldValue = oa.getStringValue();
      if (oldValue != null && oldValue.equals(s)) return;

      // The placeholder has no stored record yet, so its original attribute is rewritten instead
      // of adding a reference; an empty string leaves it unchanged and queues nothing.
      if (oa == m_unsavedItem) {
        //------------------------------------------------------------------------
        // update unsaved
        if (s.length() > 0) {
          MedHistAttr ha = oa.getOriginalAttribute();
          ha.setStringValue(s);
          oa.setOriginalAttribute(ha);          
          changed = true;
        }
      }
      else {
        //------------------------------------------------------------------------
        // update existing
        int refId = oa.getOriginalId();
        // A stored row gets a new reference attribute pointing at its original id, recorded under
        // the current user.
        MedHistAttr ha = MedHistTools.newRefAttribute(7, refId, oa.getAttrGroup());
        ha.setStringValue(s);

        oa.addReferenceAttribute(ha, m_HistoryMgr.getUser().getPersonID());
        changed = true;
      }

      if (changed) {
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(oa, m_HistoryMgr.isPregnant());
        m_HistoryMgr.addToSaveQueue(cmh);
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg(
          "TableModelOverstrike: setValueAt:" + " row = " + index, e);
      e.printStackTrace();
    }

    // Only the edited cell is refreshed, not the whole table.
    if (changed) fireTableCellUpdated(index, columnIndex);
  }

  @Override
  public boolean removeRow(Object row) {
    boolean updated = false;

    if (m_listData != null) {
      updated = m_listData.remove(row);
    }

    return updated;
  }

  public boolean clearRow(int index) {
    // This model has no read-only flag; approved rows and the placeholder are refused, and
    // failures such as a bad index are logged and return false.
    if (m_listData == null) return false;

    boolean cleared = false;
    try {
      OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(index);
      if (oa == null || oa.isApproved()) return false;

      if (oa == m_unsavedItem) return false;

      int refId = oa.getOriginalId();
      // A single status-16 reference attribute is attached to the row and queued.
      MedHistAttr mha = 
        MedHistTools.newRefAttribute(7, 
            refId, oa.getAttrGroup(), 16);
      oa.addReferenceAttribute(mha, m_HistoryMgr.getUser().getPersonID());

      CMedicalHistory cmh = MedHistTools.newCMedicalHistory(oa, m_HistoryMgr.isPregnant());
      m_HistoryMgr.addToSaveQueue(cmh);
      cleared = true;
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelOverstrike: clearRow: ", e);
    }

    return cleared;
  }

  public boolean overstrikeRow(int index, String reason) {
    // Approved rows are not refused here, unlike clearRow; the reason text is stored on the
    // status-1 reference.
    if (m_listData == null) return false;

    boolean struck = false;
    try {
      OverstrickableAttribute oa = (OverstrickableAttribute) m_listData.get(index);
      if (oa == null) return false;

      if (oa == m_unsavedItem) return false;

      int refId = oa.getOriginalId();
      MedHistAttr ha = MedHistTools.newRefAttribute(
        7, refId, oa.getAttrGroup(), 1);
      ha.setStringValue(reason);
      oa.addReferenceAttribute(ha, m_HistoryMgr.getUser().getPersonID());

      CMedicalHistory cmh = MedHistTools.newCMedicalHistory(oa, m_HistoryMgr.isPregnant());
      m_HistoryMgr.addToSaveQueue(cmh);
      struck = true;
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelOverstrike: overstrikeRow: ", e);
    }

    return struck;
  }

  public void setData(AbstractList data) {
    // After the base class takes the new list, the placeholder is forgotten, rows are sorted and
    // the whole table is refreshed.
    super.setData(data);
    m_unsavedItem = null;
    sortData();
    fireTableDataChanged();
  }

  public void clearData() {
    m_unsavedItem = null;
    setData(new LinkedList());
  }

  /**
   * Keeps at most one placeholder: the same condition code does nothing, a different one removes
   * the old placeholder first; requires m_listData to be non-null.
   */
  public void addEmptyRow(int conditionCode) {
    if (m_unsavedItem != null) {
      if (m_unsavedItem.getConditionCode() == conditionCode) return;
      else {
        // drop the previous unsaved item before adding a new one
        m_listData.remove(m_unsavedItem);
      }
    }

    MedHistAttr ha = MedHistTools.newAttribute(
      7, conditionCode);
    // The placeholder is stamped with the current date and time ints and the current user's person
    // ID, then appended unsorted.
    m_unsavedItem = new OverstrickableAttribute(ha, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), m_HistoryMgr.getUser().getPersonID());
    m_listData.add(m_unsavedItem);

    fireTableDataChanged();
  }

  /**
   * Returns null before addEmptyRow and after setData or clearData.
   */
  public OverstrickableAttribute getUnsavedItem() {
    return m_unsavedItem;
  }

  public void sortData() {
    try {
      if (m_listData == null || m_listData.size() <= 0) return;

      Comparator comp = MedHistTools.getOverstrickableAttrComparator();
      Collections.sort(m_listData, comp);
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg(
          "TableModelOverstrike: sortData: ", e);
    }
  }

  public boolean isCellEditable(int row, int column) {
    // Only history viewing blocks every cell here; otherwise approved rows are locked and lookup
    // failures leave the cell editable.
    if (m_HistoryMgr.isViewingHistory()) return false;
    
    if (m_listData == null) return true;

    boolean ret = true;
    try {
      OverstrickableAttribute mho = (OverstrickableAttribute) m_listData.get(row);
      if (mho != null) {
        ret = !mho.isApproved();
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelOverstrike: isCellEditable: ", e);
    }

    return ret;
  }
}
