/*
 * Groups MedicalHistoryItem nodes under a named node and keeps one static registry of items shared
 * by all categories. It also sorts a MedHistAttr into one of the ATTR_CATEG_* categories by its
 * type and group.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import evronia.typesg.MedHistAttr;

public class MedicalHistoryCategory extends MedicalHistoryNode {
  
  public static final int ATTR_CATEG_UNKNOWN = 0;
  public static final int ATTR_CATEG_CHIEF_CONCERN = 1;
  public static final int ATTR_CATEG_VITAL_SIGN = 2;
  public static final int ATTR_CATEG_PREGNANT = 3;
  public static final int ATTR_CATEG_CONTACT = 4;
  public static final int ATTR_CATEG_CONDITION_ITEM = 5;
  public static final int ATTR_CATEG_APPROVAL = 6;
  
  /**
   * Static, so items from every category instance land in one list.
   */
  private static LinkedList<MedicalHistoryItem> m_Items = new LinkedList<MedicalHistoryItem>();
  
  public MedicalHistoryCategory(String categoryName) {
    super(categoryName);
  }

  public void add(MedicalHistoryItem item) {
    super.add(item);
    m_Items.add(item);
  }

  /**
   * Registers an item without attaching it to any category node.
   */
  public static void addItem(MedicalHistoryItem item) {
    m_Items.add(item);
  }

  public static LinkedList<MedicalHistoryItem> getItems() {
    return m_Items;
  }

  /**
   * Linear search; returns the first item with a matching code, or null if none is registered.
   */
  public static MedicalHistoryItem getMedicalHistoryItem(int cc) {
    for (MedicalHistoryItem item : m_Items) {
      if (item.getConditionCode() == cc) {
        return item;
      }
    }
    return null;
  }

  public static int getAttributeCategory(MedHistAttr attr) {
    int category = ATTR_CATEG_UNKNOWN;
    int attrType = attr.getAttrType();
    // The order of the tests matters: type 14 wins even when a group is set, and any positive
    // group wins over the type tests. For example, type 7 with group 5 gives
    // ATTR_CATEG_CONDITION_ITEM, and an unmatched type gives ATTR_CATEG_UNKNOWN.
    if (attr.getAttrType() == 14) {
      category = ATTR_CATEG_APPROVAL;
    } else if (attr.getAttrGroup() > 0) {
      category = ATTR_CATEG_CONDITION_ITEM;
    } else if (attrType == 7) {
      category = ATTR_CATEG_CHIEF_CONCERN;
    } else if (attrType == 1 ||
               attrType == 2 ||
               attrType == 4 ||
               attrType == 5 ||
               attrType == 3) {
      category = ATTR_CATEG_VITAL_SIGN;
    } else if (attrType == 6) {
      category = ATTR_CATEG_CONTACT;
    } else if (attrType == 12) {
      category = ATTR_CATEG_PREGNANT;
    }
    return category;
  }
  
}
