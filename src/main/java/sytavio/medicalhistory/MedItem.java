/*
 * Keeps the editable state of one condition (condition flag, alert flag, review period,
 * review-always and review-override) and mirrors each change onto MedHistAttr objects that the
 * MedicalHistoryMgr holds. Attributes are created lazily on the first edit and handed to the
 * manager with addMedHistAttr; later edits change the same object in place. The constructor values
 * are kept in separate *Init fields so that clearReviewPeriod can restore them. Each review change
 * calls applyReviewRule on the manager before the attribute is added, removed or announced.
 */
package sytavio.medicalhistory;

import evronia.typesg.MedHistAttr;

class MedItem {
  private boolean m_IsAlert;
  private int m_CC;
  private boolean m_HasCondition;
  private int m_UpdatedDate;
  private int m_UpdatedTime;
  private MedHistAttr m_Attr;
  private MedHistAttr m_ReviewAttr;
  private int m_ReviewPeriod;
  private int m_ReviewPeriodInit;
  private boolean m_ReviewOverride;
  private boolean m_ReviewOverrideInit;
  private boolean m_ReviewAlways;
  private boolean m_ReviewAlwaysInit;
  private MedicalHistoryMgr m_Mgr;
  /**
   * Set only from the constructor argument, so it stays false after setCondition or setIsAlert
   * create m_Attr themselves.
   */
  private boolean m_HasNewAttr;
  
  
  public MedItem(MedicalHistoryMgr mhmgr, int cc, boolean hasCondition, 
      boolean isAlert, int updatedDate, int updatedTime, MedHistAttr attr,
      int reviewPeriod, boolean reviewAlways, boolean reviewOverride) {
    
    m_Mgr = mhmgr;

    m_CC = cc;
    m_HasCondition = hasCondition;
    m_IsAlert = isAlert;
    m_UpdatedDate = updatedDate;
    m_UpdatedTime = updatedTime;
    m_Attr = attr;
    
    if (m_Attr == null)
      m_HasNewAttr = false;
    else
      m_HasNewAttr = true;
    
    m_ReviewPeriod = reviewPeriod;
    m_ReviewPeriodInit = reviewPeriod;
    m_ReviewOverride = reviewOverride;
    m_ReviewOverrideInit = reviewOverride;
    m_ReviewAlways = reviewAlways;
    m_ReviewAlwaysInit = reviewAlways;
    
    m_ReviewAttr = null;
  }

  public boolean hasNewAttr() {
    return m_HasNewAttr;
  }
  
  public boolean hasCondition() {
    return m_HasCondition;
  }

  public boolean isAlert() {
    return m_IsAlert;
  }

  public int getConditionCode() {
    return m_CC;
  }

  public int getReviewPeriod() {
    return m_ReviewPeriod;
  }

  public boolean isReviewOverride() {
    return m_ReviewOverride;
  }

  public boolean isReviewAlways() {
    return m_ReviewAlways;
  }
  /**
   * Replaces the whole status of the review attribute with 8 (the bit isReviewAlwaysOn tests),
   * dropping any other bits; nothing is sent to the manager and no attribute is created.
   */
  public void setReviewAlways() {
    m_ReviewAlways = true;
    if (m_ReviewAttr != null) {
      m_ReviewAttr.setAttrStatus(8);
    }
  }
  
  /**
   * Resets the review attribute's status to 0 when one exists; only the local flag changes
   * otherwise.
   */
  public void clearReviewAlways() {
    m_ReviewAlways = false;
    if (m_ReviewAttr != null) {
      m_ReviewAttr.setAttrStatus(0);
    }
  }
  
  public void setReviewPeriod(int reviewPeriod) {
    // Negative periods are clamped, so -5 is stored as 0.
    if (reviewPeriod < 0)
      reviewPeriod = 0;
    m_ReviewPeriod = reviewPeriod;
    // Automatically set the review override
    m_ReviewOverride = true;
    
    boolean isNewAttr = false;
    if (m_ReviewAttr == null) {
      m_ReviewAttr = new MedHistAttr();
      m_ReviewAttr.setAttrGroup(m_CC);
      m_ReviewAttr.setAttrType(13);
      isNewAttr = true;
    } else if (m_ReviewAttr.getAttrStatus() == 1) {
      // Attribute has been overstruck: remove it and re-apply the
      // review rules instead of updating it.
      m_Mgr.rmvMedHistAttr(m_CC, 13, 0);
      m_Mgr.applyReviewRule(this);
      m_ReviewAttr = null;
      return;
    }
    
    // This overwrites the whole status, so a stored 8 becomes 0 when review-always is off.
    if (m_ReviewAlways) {
      m_ReviewAttr.setAttrStatus(8);
    } else {
      m_ReviewAttr.setAttrStatus(0);
    }
    m_ReviewAttr.setIntValue(m_ReviewPeriod);
    
    // Apply review rules before adding or updating the attribute
    m_Mgr.applyReviewRule(this);
    // A new attribute is registered with the manager; an existing one is already held there, so
    // only a change notification is sent.
    if (isNewAttr)
      m_Mgr.addMedHistAttr(m_ReviewAttr);
    else
      m_Mgr.fireReviewPeriodChanged();
  }
  
  public void clearReviewPeriod() {
    // Return to the original period but may need special override handling.
    m_ReviewPeriod = m_ReviewPeriodInit;
    m_ReviewOverride = m_ReviewOverrideInit;
    m_ReviewAlways = m_ReviewAlwaysInit;

    // The review rule runs with the restored constructor values before any attribute change below.
    m_Mgr.applyReviewRule(this);

    if (m_ReviewAttr != null) {
      m_Mgr.rmvMedHistAttr(m_CC, 13, 0);
      m_ReviewAttr = null;
    } else if (m_ReviewOverrideInit == true) {
      // The item started with an override: add an overstruck review attribute
      // and fall back to the item's default review period.
      m_ReviewAttr = new MedHistAttr();
      m_ReviewAttr.setAttrGroup(m_CC);
      m_ReviewAttr.setAttrType(13);
      m_ReviewAttr.setAttrStatus(1);
      m_Mgr.addMedHistAttr(m_ReviewAttr);
      m_ReviewOverride = false;
      m_ReviewAlways = false;
      
      MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(m_CC);
      // The default period comes from the registered MedicalHistoryItem with the same condition
      // code.
      m_ReviewPeriod = item.getReviewPeriod();
    }
  }
  
  public int getUpdatedDate() {
    return m_UpdatedDate;
  }

  public int getUpdatedTime() {
    return m_UpdatedTime;
  }
  
  public void setCondition(boolean hasCondition) {
    m_HasCondition = hasCondition;
    
    boolean isNewAttr = false;
    if (m_Attr == null) {
      m_Attr = new MedHistAttr();
      m_Attr.setAttrGroup(m_CC);
      m_Attr.setAttrType(11);
      isNewAttr = true;
    }
    int attrStatus = m_Attr.getAttrStatus();
    if (m_HasCondition)
      attrStatus = attrStatus | 4;
    else {
      // Only bit 4 is cleared; the alert bit and any other bits are kept.
      attrStatus = attrStatus & ~4;
    }
    m_Attr.setAttrStatus(attrStatus);
    if (isNewAttr)
      m_Mgr.addMedHistAttr(m_Attr);
  }
  
  public void setIsAlert(boolean isAlert) {
    m_IsAlert = isAlert;
    
    boolean isNewAttr = false;
    if (m_Attr == null) {
      m_Attr = new MedHistAttr();
      m_Attr.setAttrGroup(m_CC);
      m_Attr.setAttrType(11);
      // A new attribute starts with the condition bit, so turning on the alert from nothing gives
      // status 4 | 2 = 6.
      m_Attr.setAttrStatus(4);
      isNewAttr = true;
    }
    int attrStatus = m_Attr.getAttrStatus();
    if (m_IsAlert)
      attrStatus = attrStatus | 2;
    else {
      attrStatus = attrStatus & ~2;
    }
    m_Attr.setAttrStatus(attrStatus);
    if (isNewAttr)
      m_Mgr.addMedHistAttr(m_Attr);
  }

}
