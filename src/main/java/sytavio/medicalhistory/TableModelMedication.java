/*
 * Shows a list of MedicationSummary rows as table cells and turns edits, clears and overstrikes
 * into new medical-history attributes queued on MedHistManager for saving. createColumns maps each
 * header label to a logical column id in m_colNumbers, and getValueAt and setValueAt both rely on
 * that mapping. Struck-out rows are wrapped in HTML so they render with a line through them.
 * m_unsavedSummary is a placeholder row from addEmptyRow, which setData and clearData forget.
 * Edits are refused when the model is read-only or a row is approved.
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

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class TableModelMedication extends RxTableModel {
  private static final int    COL_WIDTH           = 100;
  /**
   * Logical column ids kept in m_colNumbers; a header matching none of the labels keeps the array
   * default 0, which no branch in getValueAt or setValueAt handles, so such a cell shows an empty
   * string and ignores edits.
   */
  private static final int    COL_ITEM_NAME       = 1;

  private static final int    COL_TYPE            = 2;
  private static final int    COL_ACTUAL          = 3;
  private static final int    COL_DOSE            = 4;

  private MedHistManager      m_HistoryMgr;
  private boolean             m_readOnly;
  /**
   * Placeholder row appended by addEmptyRow; clearRow and overstrikeRow refuse to act on it, and
   * at most one exists at a time.
   */
  private MedicationSummary   m_unsavedSummary    = null;

  /**
   * Maps view column index to logical id, e.g. headers {item label, dose label} give {1, 4}.
   */
  private int[] m_colNumbers;

  public TableModelMedication(String[] columnNames, LinkedList listData, MedHistManager mgr, boolean readOnly) {
    m_HistoryMgr = mgr;
    m_readOnly = readOnly;
    m_listData = listData;
    // Columns are built after the list is set, so m_colNumbers exists before any cell lookup.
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

      if (columnNames[i].equals(ResDR.L_HISTORY_ITEM)) {
        m_colNumbers[i] = COL_ITEM_NAME;
        width = COL_WIDTH;
        text = ResDR.L_HISTORY_ITEM;
      }

      if (columnNames[i].equals(ResDR.L_MEDICATION_TYPE)) {
        m_colNumbers[i] = COL_TYPE;
        width = COL_WIDTH;
        text = ResDR.L_MEDICATION_TYPE;
      }
      else if (columnNames[i].equals(ResDR.L_ACTUAL_MEDICATION)) {
        m_colNumbers[i] = COL_ACTUAL;
        width = COL_WIDTH;
        text = ResDR.L_ACTUAL_MEDICATION;
      }
      else if (columnNames[i].equals(ResDR.L_MEDICATION_DOSE)) {
        m_colNumbers[i] = COL_DOSE;
        width = COL_WIDTH;
        text = ResDR.L_MEDICATION_DOSE;
      }

      columns[i] = new ColumnData(text, width, align);
    }

    m_columns = columns;
  }

  @Override
  public Object getValueAt(int index, int columnIndex) {
    // Any exception, such as a bad index or a row that is not a MedicationSummary, is logged below
    // and the text built so far, usually an empty string, is returned.
    if (m_listData == null) return "";

    String text = "";
    try {
      MedicationSummary summary = 
        (MedicationSummary) m_listData.get(index);
      if (summary == null) return "";

      if (m_colNumbers[columnIndex] == COL_ITEM_NAME) {
        text = summary.getConditionAsString();
      }
      else if (m_colNumbers[columnIndex] == COL_TYPE) {
        text = summary.getTypeAsString();
      }
      else if (m_colNumbers[columnIndex] == COL_ACTUAL) {
        text = summary.getBrandAsString();
      }
      else if (m_colNumbers[columnIndex] == COL_DOSE) {
        text = summary.getDoseAsString();
      }

      // Swing renders text starting with "<html>" as HTML, so "Aspirin" becomes the same word
      // drawn with a line through it.
      if (summary.isOverStricken()) {
        text = 
          "<html><body><font style=\"text-decoration:line-through\">"
            + text + "</font></body></html>";
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg(
          "TableModelMedication: getValueAt: ", e);
    }

    return text;
  }

  public String getTooltipAt(int row) {
    // Returns null when there is no list or the row is past its end; otherwise the summary builds
    // the text with help from the manager's dental notes manager.
    if (m_listData != null && m_listData.size() > row) {
      MedicationSummary summary = (MedicationSummary) m_listData.get(row);
      return summary.getToolTip(m_HistoryMgr.getDentalNotesMgr());
    }

    return null;
  }

  public boolean isApprovedRow(int rowIndex) {
    if (m_listData != null && m_listData.size() > rowIndex) {
      MedicationSummary summary = (MedicationSummary) m_listData.get(rowIndex);
      return summary.isApproved();
    }

    return false;
  }

  @Override
  public void setValueAt(Object value, int index, int columnIndex) {
    // Edits are dropped silently for read-only models, null rows and approved rows.
    if (m_listData == null || m_readOnly) return;

    MedicationSummary summary = 
      (MedicationSummary) m_listData.get(index);
    if (summary == null || summary.isApproved()) return;

    boolean changed = false;
    try {
      String s = (String) value;
      if (s == null) return;
      
      int attrId = 0;
      OverstrickableAttribute oa = null;
      
      // Each editable column has a base attribute id: type 8, actual 9, dose 10; the item-name
      // column returns here, so its edits never change anything.
      if (m_colNumbers[columnIndex] == COL_TYPE) {
        oa = summary.getTypeAttr();
        attrId = 8;
      }
      else if (m_colNumbers[columnIndex] == COL_ACTUAL) {
        oa = summary.getActualAttr();
        attrId = 9;
      }
      else if (m_colNumbers[columnIndex] == COL_DOSE) {
        oa = summary.getDoseAttr();
        attrId = 10;
      }
      else {
        return;
      }
      
      // No attribute yet for this column: an empty summary gets a new complete attribute, while a
      // summary that already holds other attributes gets an edit-only attribute linked to its
      // oldest one.
      if (oa == null) {
        if (summary.isEmpty()) {
          // create a new complete attribute
          if (s.length() > 0) {
            int conditionCode = summary.getConditionCode();
            MedHistAttr ha = MedHistTools.newAttribute(attrId, conditionCode);
            ha.setStringValue(s);
            oa = new OverstrickableAttribute(ha);
            changed = true;
          }
        }
        else {
          // complete attribute doesn't exist, create an edit only attribute
          OverstrickableAttribute oaOld = summary.getOldestAttr();
          if (oaOld == null) {
            RxLogWriter.writeLogMsg(
                "TableModelMedication: setValueAt:"
                  + " INTERNAL ERROR: cant find old OverstrickableAttribute!");
            return;
          }

          // The new id is the column's base id shifted by an offset taken from the oldest
          // attribute's type, e.g. a dose edit with offset k uses 10 + k; the int value links back
          // to the oldest attribute's original record id.
          int edit = MedHistTools.getOffsetFromAttrId(oaOld.getAttrType());
          int conditionCode = summary.getConditionCode();
          MedHistAttr ha = MedHistTools.newAttribute(attrId + edit, conditionCode);
          ha.setStringValue(s);
          ha.setIntValue(oaOld.getOriginalMhId());
          oa = new OverstrickableAttribute(ha);
          changed = true;
        }
      }
      else {
        // reference attribute changes value of existing
        String oldValue = oa.getStringValue();
        // Re-entering the same text returns early, so nothing is queued and no event fires.
        if (oldValue != null && oldValue.equals(s)) return;

        int refId = oa.getOriginalId();
        MedHistAttr ha =
          MedHistTools.newRefAttribute(oa.getAttrType(), refId, oa.getAttrGroup());
        ha.setStringValue(s);

        // The reference attribute is recorded under the current user's person ID.
        oa.addReferenceAttribute(ha, m_HistoryMgr.getUser().getPersonID());
        changed = true;
      }

      // One CMedicalHistory is built per changed attribute, carrying the manager's pregnancy flag.
      if (changed && oa != null) {
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(oa, m_HistoryMgr.isPregnant());
        m_HistoryMgr.addToSaveQueue(cmh);
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg(
          "TableModelMedication: setValueAt:"
            + " row = " + index + " col = " + columnIndex, e);
      e.printStackTrace();
    }

    // changed is tested after the catch, so if queueing throws after the attribute was built the
    // table still refreshes; the whole table is refreshed, not only the edited cell.
    if (changed) fireTableDataChanged();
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
    // Refuses read-only models, null or approved rows and the unsaved placeholder; returns true
    // only if at least one status attribute was queued.
    if (m_listData == null || m_readOnly) return false;

    MedicationSummary summary = (MedicationSummary) m_listData.get(index);
    if (summary == null || summary.isApproved()) return false;

    if (summary == m_unsavedSummary) return false;

    boolean cleared = false;
    try {
      // Status attributes for type, dose and actual are gathered so they are saved together in a
      // single CMedicalHistory.
      LinkedList list = new LinkedList();

      OverstrickableAttribute oa = summary.getTypeAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 16);
        if (ha != null) list.add(ha);
      }

      oa = summary.getDoseAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 16);
        if (ha != null) list.add(ha);
      }

      oa = summary.getActualAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 16);
        if (ha != null) list.add(ha);
      }

      if (list.size() > 0) {
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(list, m_HistoryMgr.isPregnant());
        m_HistoryMgr.addToSaveQueue(cmh);
        cleared = true;
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelMedication: clearRow: ", e);
    }

    return cleared;
  }
  
  /**
   * Builds a reference attribute carrying the given status for the attribute's original id and
   * group, attaches it to the attribute under the current user, and returns it; returns null only
   * when oa is null.
   */
  private MedHistAttr createStatusAttribute(OverstrickableAttribute oa, int status) {
    MedHistAttr ha = null;
    if (oa != null) {
      int refId = oa.getOriginalId();
      int attrGroup = oa.getAttrGroup();
      ha = MedHistTools.newRefAttribute(oa.getAttrType(), refId, attrGroup, status);
      oa.addReferenceAttribute(ha, m_HistoryMgr.getUser().getPersonID());
    }
    
    return ha;
  }

  public boolean overstrikeRow(int index, String reason) {
    // Unlike clearRow, approved rows are not refused here; each existing attribute gets a status-1
    // reference holding the reason text.
    if (m_listData == null || m_readOnly) return false;

    MedicationSummary summary = (MedicationSummary) m_listData.get(index);
    if (summary == null) return false;

    if (summary == m_unsavedSummary) return false;

    boolean struck = false;
    try {
      LinkedList list = new LinkedList();

      OverstrickableAttribute oa = summary.getTypeAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 1);
        if (ha != null) {
          ha.setStringValue(reason);
          list.add(ha);
        }
      }

      oa = summary.getDoseAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 1);
        if (ha != null) {
          ha.setStringValue(reason);
          list.add(ha);
        }
      }

      oa = summary.getActualAttr();
      if (oa != null) {
        MedHistAttr ha = createStatusAttribute(oa, 1);
        if (ha != null) {
          ha.setStringValue(reason);
          list.add(ha);
        }
      }
      
      if (list.size() > 0) {
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(list, m_HistoryMgr.isPregnant());
        m_HistoryMgr.addToSaveQueue(cmh);
        struck = true;
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelMedication: overstrikeRow: ", e);
    }

    return struck;
  }

  public void setData(AbstractList data) {
    // After the base class takes the new list, the placeholder is forgotten, rows are sorted and
    // the whole table is refreshed.
    super.setData(data);
    m_unsavedSummary = null;
    sortData();
    fireTableDataChanged();
  }

  public void clearData() {
    m_unsavedSummary = null;
    setData(new LinkedList());
  }

  /**
   * Keeps at most one placeholder: asking again for the same condition code does nothing, while a
   * different code removes the old placeholder first. Requires m_listData to be non-null.
   */
  public void addEmptyRow(int conditionCode) {
    if (m_unsavedSummary != null) {
      if (m_unsavedSummary.getConditionCode() == conditionCode) return;
      else {
        // drop the previous unsaved summary before adding a new one
        m_listData.remove(m_unsavedSummary);
      }
    }

    // The new row is appended at the end and not sorted until the next setData.
    long id = MedHistTools.createNullMedicationSummaryId();
    m_unsavedSummary = new MedicationSummary(conditionCode, id);
    m_listData.add(m_unsavedSummary);

    fireTableDataChanged();
  }

  public void sortData() {
    try {
      // A null or empty list is left alone; comparator errors are logged rather than thrown.
      if (m_listData == null || m_listData.size() <= 0) return;

      Comparator comp = MedHistTools.getMedicationComparator();
      Collections.sort(m_listData, comp);
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg(
          "TableModelMedication: sortData: ", e);
    }
  }

  public boolean isCellEditable(int row, int column) {
    // Read-only models and history viewing block every cell; with no list every cell reports
    // editable.
    if (m_readOnly || m_HistoryMgr.isViewingHistory()) return false;
    
    if (m_listData == null) return true;

    boolean ret = true;
    try {
      MedicationSummary summary = (MedicationSummary) m_listData.get(row);
      if (summary != null) {
        // Only approved rows are locked; the item-name column still reports editable even though
        // setValueAt ignores it, and a lookup failure is logged and leaves the cell editable.
        ret = !summary.isApproved();
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("TableModelMedication: isCellEditable: ", e);
    }

    return ret;
  }
}
