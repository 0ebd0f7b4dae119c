package sytavio.medicalhistory;

import java.util.Comparator;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

public class MedHistTools {

  /**
   * Both counters start at -1 and only go down, so ids handed out here are always negative and
   * cannot collide with positive ids.
   */
  private static int m_AttrId = -1;
  private static int m_HistoryId = -1;

  private MedHistTools() {
  }

  /**
   * Test whether the overstrike status flag is set.
   * @param attr - {@link MedHistAttr} to check
   * @return <b>true</b> if set
   */
  public static boolean isOverstrikeOn(MedHistAttr attr) {
    // Status is a bit set: 1 overstrike, 2 alert, 4 condition, 8 review always, 16 remove, 32
    // review override; one attribute may carry several at once.
    return isStatusFlagOn(attr.getAttrStatus(), 1);
  }

  public static boolean isRemoveAttribute(MedHistAttr attr) {
    return isStatusFlagOn(attr.getAttrStatus(), 16);
  }

  public static boolean isConditionOn(MedHistAttr attr) {
    return isStatusFlagOn(attr.getAttrStatus(), 4);
  }

  public static boolean isAlertOn(MedHistAttr attr) {
    return isStatusFlagOn(attr.getAttrStatus(), 2);
  }

  public static boolean isReviewAlwaysOn(MedHistAttr attr) {
    return isStatusFlagOn(attr.getAttrStatus(), 8);
  }

  /**
   * Besides bit 32, a status of exactly 0 with IntValue above 0 also counts, e.g. status 0 and
   * IntValue 90 returns true.
   */
  public static boolean isReviewOverrideOn(MedHistAttr attr) {
    boolean isReviewOverrideOn = false;
    isReviewOverrideOn = isStatusFlagOn(attr.getAttrStatus(), 32);
    if (isReviewOverrideOn == false) {
      // A zero status with a positive IntValue also counts as a review override.
      if (attr.getAttrStatus() == 0 && attr.getIntValue() > 0) {
        isReviewOverrideOn = true;
      }
    }
    return isReviewOverrideOn;
  }

  /**
   * Test the validity of an attribute status flag
   * @param attrStatusFlag - flag to test
   * @param checkFlag - flag to check with
   * @return <b>true</b> if valid, <b>false</b> if not
   */
  private static boolean isStatusFlagOn(int attrStatusFlag, int checkFlag) {
    boolean isFlagOn = false;
    // The test is "greater than zero" rather than "not zero", so it only works for positive flags;
    // a flag using the sign bit would never read as on.
    if ((attrStatusFlag & checkFlag) > 0) {
      isFlagOn = true;
    }
    return isFlagOn;
  }

  /**
   * Update an attribute status
   * @param attr - {@link MedHistAttr} attribute to update
   * @param newStatus - new status, will be OR'd with current status
   */
  public static void updateAttrStatus(MedHistAttr attr, int newStatus) {
    int currentStatus = attr.getAttrStatus();
    currentStatus = currentStatus | newStatus;
    attr.setAttrStatus(currentStatus);
  }

  /**
   * Convert days to weeks. Not an exact calculation, just rounds up or down.
   * @param days
   * @return number of weeks
   */
  public static int daysToWeeks(int days) {
    // Adding 0.5 before the cast rounds half up for non-negative days, e.g. 10 days is 1.43 + 0.5
    // = 1.93, so 1 week, and 11 days gives 2. For negative days the cast truncates toward zero, so
    // rounding differs.
    return (int)((double)days / 7.0 + 0.5);
  }

  /**
   * Convert days to months. Not an exact calculation, just rounds up or down.
   * @param days
   * @return number of months
   */
  public static int daysToMonths(int days) {
    // Uses 30.42 days per month, e.g. 45 days gives 1.48 + 0.5, so 1 month, and 46 days gives 2.
    return (int)((double)days / 30.42 + 0.5);
  }

  /**
   * Convert weeks to days.
   * @param weeks
   * @return number of days
   */
  public static int weeksToDays(int weeks) {
    // Exact, but large week counts can overflow int.
    return weeks * 7;
  }

  /**
   * Convert months to days. Not an exact calculation, just rounds up or down.
   * @param months
   * @return number of days
   */
  public static int monthsToDays(int months) {
    // E.g. 3 months is 91.26 + 0.5, so 91 days. Converting back with daysToMonths gives 3 again,
    // but days converted to months and back may not match the start.
    return (int)(months * 30.42 + 0.5);
  }
  
  /**
   * Post-decrement returns the current value and then lowers the counter, so the first id is -1,
   * then -2. This is static and unsynchronised, so it is shared by all callers.
   */
  private static int getNextAttrId() {
    return m_AttrId--;
  }

  private static int getNextHistoryId() {
    return m_HistoryId--;
  }

  /**
   * Create a new MedHistAttr object with given type and a new Id.
   * @param type
   * @return new MedHistAttr
   */
  public static MedHistAttr newAttribute(int type) {
    MedHistAttr attr = new MedHistAttr();
    attr.setAttrID(getNextAttrId());
    attr.setAttrType(type);
    return attr;
  }

  /**
   * Create a new MedHistAttr object with given type, new Id and a condition code.
   * @param type
   * @param group - condition code
   * @return new MedHistAttr
   */
  public static MedHistAttr newAttribute(int type, int group) {
    MedHistAttr attr = newAttribute(type);
    attr.setAttrGroup(group);
    return attr;
  }

  /**
   * Create a new MedHistAttr object with given type, a reference and a new Id.
   * @param type
   * @param reference
   * @return new MedHistAttr
   */
  public static MedHistAttr newRefAttribute(int type, int reference) {
    MedHistAttr attr = newAttribute(type);
    attr.setAttrReference(reference);
    return attr;
  }

  /**
   * Create a new MedHistAttr object with given type, a reference, a new Id and
   * a condition code.
   * @param type
   * @param reference
   * @param group - condition code
   * @return new MedHistAttr
   */
  public static MedHistAttr newRefAttribute(int type, int reference, int group) {
    MedHistAttr attr = newRefAttribute(type, reference);
    attr.setAttrGroup(group);
    return attr;
  }

  /**
   * Create a new MedHistAttr object with given type, a reference, a new Id,
   * a condition code and a status.
   * @param type
   * @param reference
   * @param group - condition code
   * @param status
   * @return new MedHistAttr
   */
  public static MedHistAttr newRefAttribute(
      int type, int reference, int group, int status) {
    MedHistAttr attr = newRefAttribute(type, reference, group);
    attr.setAttrStatus(status);
    return attr;
  }

  /**
   * The new history gets a negative id and the current date and time as its update stamp. The
   * pregnant flag is only set when true; otherwise it keeps whatever default MedicalHistory has.
   */
  private static MedicalHistory newMedicalHistory(boolean isPregnant) {
    MedicalHistory medHist = new MedicalHistory();
    medHist.setMhID(getNextHistoryId());
    if (isPregnant)
      medHist.setIsPregnant(1);
    medHist.setUpdatedDate(RxTimeTools.getDateInt());
    medHist.setUpdatedTime(RxTimeTools.getTimeInt());
    return medHist;
  }

  public static CMedicalHistory newCMedicalHistory(
      OverstrickableAttribute attrChange, boolean isPregnant) {
    MedicalHistory medHist = newMedicalHistory(isPregnant);
    // The attributes are passed on as returned and are not filtered here.
    LinkedList unsavedAttributes = attrChange.getUnsavedAttributes();
    return new CMedicalHistory(medHist, unsavedAttributes);
  }

  public static CMedicalHistory newCMedicalHistory(MedHistAttr attr, boolean isPregnant) {
    MedicalHistory medHist = newMedicalHistory(isPregnant);
    CMedicalHistory cmedHist = new CMedicalHistory(medHist);
    cmedHist.addAttribute(attr);
    return cmedHist;
  }

  public static CMedicalHistory newCMedicalHistory(LinkedList<MedHistAttr> attrs, boolean isPregnant) {
    MedicalHistory medHist = newMedicalHistory(isPregnant);
    return new CMedicalHistory(medHist, attrs);
  }

  /**
   * Create a new ReviewPeriod object.
   * @param lastEvalDate
   * @param daysPeriod
   * @return new ReviewPeriod
   */
  public static ReviewPeriod newReviewPeriod(int lastEvalDate, int daysPeriod) {
    return new ReviewPeriod(lastEvalDate, daysPeriod);
  }

  /**
   * Creates an Id for a medical history summary line item. The medical history
   * Id is placed in the upper 32 bits and the condition code, rounded down to
   * its offset, is added to it so attributes are grouped by condition code.
   * @param medHistId  - Id the CMedicalHistory object belongs to
   * @param conditionCode - condition Id
   * @return summary line item Id
   */
  public static long createMedicationSummaryId(int medHistId, int conditionCode) {
    int offset = getOffsetFromAttrId(conditionCode);
    long compositeId = ((long)medHistId << (long)32) + (long)offset;
    return compositeId;
  }
  /**
   * Each call uses up a new history id, so every null summary id is distinct and negative in its
   * upper half.
   */
  public static long createNullMedicationSummaryId() {
    return createMedicationSummaryId(getNextHistoryId(), 0);
  }
  
  /**
   * Rounds down to a multiple of 50 for non-negative codes, e.g. 123 becomes 100 and 49 becomes 0.
   * A negative code rounds toward zero instead, e.g. -3 becomes 0, because % keeps the sign.
   */
  public static int getOffsetFromAttrId(int conditionCode) {
    return conditionCode - (conditionCode % 50);
  }

  /**
   * The result follows the order of the global item list, and each code is added once for each
   * item that carries it.
   */
  public static LinkedList<Integer> getAllContainedConditions(CMedicalHistory cmedhist) {
    LinkedList<Integer> conditions = new LinkedList<Integer>();
    LinkedList<MedicalHistoryItem> items = MedicalHistoryCategory.getItems();

    for (MedicalHistoryItem item : items) {
      int code = item.getConditionCode();
      if (cmedhist.containAttributesForCondition(code))
        conditions.add(code);
    }
    return conditions;
  }

  /**
   * Approval attributes are skipped, and each category appears once, in the order it is first met.
   */
  public static LinkedList<Integer> getAllContainedAttrCategories(CMedicalHistory cmedhist) {
    LinkedList<Integer> categories = new LinkedList<Integer>();
    LinkedList<MedHistAttr> attrs = cmedhist.getAttributes();

    for (MedHistAttr attr : attrs) {
      int category = MedicalHistoryCategory.getAttributeCategory(attr);
      if (category != MedicalHistoryCategory.ATTR_CATEG_APPROVAL) {
        if (!categories.contains(category))
          categories.add(category);
      }
    }
    return categories;
  }

  public static Comparator getCMedicalHistoryComparator() {
    return new CMedicalHistoryComparator();
  }

  public static Comparator getMedHistAttrComparator(boolean noGrouping) {
    return new MedHistAttrComparator(noGrouping);
  }

  public static Comparator getMedicationComparator() {
    return new MedicationComparator();
  }

  public static Comparator getOverstrickableAttrComparator() {
    return new OverstrickableAttrComparator();
  }
}
