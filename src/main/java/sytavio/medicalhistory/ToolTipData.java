/*
 * Holds one medical-history attribute with the updater's person ID and date and time ints, and
 * exposes whether MedHistTools reports overstrike on it and its string value as the reason.
 */
package sytavio.medicalhistory;

import evronia.typesg.MedHistAttr;

class ToolTipData {
  int m_updatedBy = 0;
  int m_updatedDate = 0;
  int m_updatedTime = 0;
  int m_attrId = 0;
  MedHistAttr m_attr = null;
  
  ToolTipData(MedHistAttr attr, int date, int time, int updateBy) {
    m_updatedBy = updateBy;
    m_updatedDate = date;
    m_updatedTime = time;
    m_attrId = attr.getAttrID();
    m_attr = attr;
  }
  
  protected boolean isOverstrike() {
    return MedHistTools.isOverstrikeOn(m_attr);
  }
  
  protected String getReason() {
    return m_attr.getStringValue();
  }
}
