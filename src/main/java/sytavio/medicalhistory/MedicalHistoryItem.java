/*
 * Tree node for one condition whose icon, text, colour and review column are worked out at paint
 * time from queries to the MedHistManager by condition code. paintNode records the selection state
 * passed in by the tree, and getNodeIcon reads it to pick a selected or unselected image. The
 * review column text comes from the condition's ReviewPeriod and MedHistTools.daysToWeeks. The
 * four static icons are loaded once, when the class is loaded.
 */
package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import sytavio.menueditor.DragableTree;
import sytavio.res.ResDR;

import cyrerex.RomexisLookAndFeel;

public class MedicalHistoryItem extends MedicalHistoryNode {

  private static Image m_UnChecked = ResDR.loadIcon("i_mdh_unchecked.gif").getImage();
  private static Image m_Checked = ResDR.loadIcon("i_mdh_checked.gif").getImage();
  private static Image m_UnCheckedSelected = ResDR.loadIcon("i_mdh_unchecked_selected.gif").getImage();
  private static Image m_CheckedSelected = ResDR.loadIcon("i_mdh_checked_selected.gif").getImage();

  private static final String m_ReviewRequiredText = ResDR.L_REVIEW_REQUIRED;

  private boolean m_Selected;
  private int m_ConditionCode;
  private String m_FullTitle;
  private MedHistManager m_HistoryMgr;
  /**
   * Shared by all items and derived lazily from the font of the first Graphics2D that paints, so
   * every later item reuses that bold face.
   */
  private static Font m_BoldFont = null;
  private String m_ProbingLanguage = "";
  private int m_ReviewPeriod;
  
  /**
   * These defaults are kept by the shorter constructor, which also leaves the category null.
   */
  private boolean m_AutoAlert = false;
  private boolean m_ShowRelatedQuestions = true;
  private boolean m_ShowMedication = true;
  private boolean m_ShowNotes = true;
  private boolean m_IsChiefConcern = true;
  private MedicalHistoryCategory m_Category = null;

  public boolean showRelatedQuestions() {
    return m_ShowRelatedQuestions;
  }
  
  public boolean showMedication() {
    return m_ShowMedication;
  }
  
  public boolean showNotes() {
    return m_ShowNotes;
  }
  
  public boolean isAutoAlert() {
    return m_AutoAlert;
  }

  public boolean isChiefConcern() {
    return m_IsChiefConcern;
  }

  public String getProbingLanguage() {
    return m_ProbingLanguage;
  }

  public void setReviewPeriod(int days) {
    m_ReviewPeriod = days;
  }
  
  public int getReviewPeriod() {
    return m_ReviewPeriod;
  }
  
  /**
   * Returns true if any of the three checks holds; a condition without a ReviewPeriod counts as
   * not needing review now.
   */
  public boolean isAlwaysVisible() {
    boolean hasCondition = m_HistoryMgr.hasCondition(m_ConditionCode);
    boolean neverReviewed = m_HistoryMgr.isConditionNeverReviewed(m_ConditionCode);
    ReviewPeriod reviewPeriod = m_HistoryMgr.getReviewPeriod(m_ConditionCode);
    boolean reviewRequiredNow = false;
    if (reviewPeriod != null)
      reviewRequiredNow = reviewPeriod.isReviewRequiredNow();
    return (hasCondition || neverReviewed || reviewRequiredNow);
  }
  
  public void toggle() {
    m_Selected = !m_Selected;
  }
  
  public int getConditionCode() {
    return m_ConditionCode;
  }
  
  public
  MedicalHistoryItem(MedHistManager mgr, String fullName, String title, 
      int conditionCode, int reviewPeriod, String probingLanguage) {
    super(title);
    m_ReviewPeriod = reviewPeriod;
    m_ProbingLanguage = probingLanguage;
    // A null full name falls back to the short title, so getFullTitle never returns null when a
    // title was given.
    if (fullName == null)
      fullName = title;
    m_FullTitle = fullName;
    m_ConditionCode = conditionCode;
    m_HistoryMgr = mgr;
  }

  public MedicalHistoryItem(MedHistManager mgr, String fullName, String title, 
      int conditionCode, int reviewPeriod, String probingLanguage,
      boolean autoAlert, boolean showRelatedQuestions, boolean showMedication, 
      boolean showNotes, boolean isChiefConcern, MedicalHistoryCategory category) {
    super(title);
    m_ReviewPeriod = reviewPeriod;
    m_ProbingLanguage = probingLanguage;
    if (fullName == null)
      fullName = title;
    m_FullTitle = fullName;
    m_ConditionCode = conditionCode;
    m_HistoryMgr = mgr;

    m_AutoAlert = autoAlert;
    m_ShowRelatedQuestions = showRelatedQuestions;
    m_ShowMedication = showMedication;
    m_ShowNotes = showNotes;
    m_IsChiefConcern = isChiefConcern;
    m_Category = category;
  }
  
  public String getFullTitle() {
    return m_FullTitle;
  }
  
  public boolean canBeSelected() {
    return true; 
  }
  
  /**
   * Picks one of four icons: selected or not, combined with whether the manager reports the
   * condition as present.
   */
  public Image getNodeIcon() {
    boolean hasCondition = m_HistoryMgr.hasCondition(m_ConditionCode);
    if (m_Selected) 
      return hasCondition?m_CheckedSelected:m_UnCheckedSelected;
    return hasCondition?m_Checked:m_UnChecked;
  }
  public String getNodeText() {
    String text = super.getNodeText();
    if (m_HistoryMgr.isReviewRequired(m_ConditionCode))
      text += " " + m_ReviewRequiredText;
    return text;
  }

  public boolean paintNode(DragableTree tree, 
                           Graphics2D g2d, 
                           Rectangle iconBounds, 
                           Rectangle textBounds, 
                           int textHeight, 
                           boolean selected) {
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RomexisLookAndFeel.getTextAntialias());
    // The selection flag is taken from the tree on every paint, so it overrides any earlier
    // toggle.
    m_Selected = selected;
    if (m_Selected) {
      // Fixed width, so the highlight runs from the icon to well past the text and review column.
      int xfake = 1000;
      
      g2d.setColor(MedicalHistoryPanel.getSelectionColor());
      g2d.fillRoundRect(iconBounds.x - 4, 
          textBounds.y - 1, 
          xfake, 
          textBounds.height, 8, 8);
      g2d.setColor(Color.GRAY);
      g2d.drawRoundRect(iconBounds.x - 4, 
          textBounds.y - 1, 
          xfake, 
          textBounds.height, 8, 8);
    }
    // The current font is saved here and restored at the end, so the bold face does not leak to
    // later painting.
    Font f = g2d.getFont();
    if (m_BoldFont == null)
      m_BoldFont = g2d.getFont().deriveFont(Font.BOLD);
    g2d.setColor(tree.getTextColor());
    // An alert condition is drawn red and bold; a condition without an alert is bold in the tree's
    // text colour.
    if (this.m_HistoryMgr.isAlertCondition(m_ConditionCode)) {
      g2d.setColor(Color.red);
      g2d.setFont(m_BoldFont);
    } else if (this.m_HistoryMgr.hasCondition(m_ConditionCode))
      g2d.setFont(m_BoldFont);
    g2d.drawString(getNodeText(), 
                   textBounds.x + 1 - 17, 
                   textBounds.y + textHeight - 2);
    ReviewPeriod period = m_HistoryMgr.getReviewPeriod(m_ConditionCode);
    
    String reviewText = getReviewText(period);
    
    int txtWidth = g2d.getFontMetrics().stringWidth(reviewText);
    // Items without a category are shifted right to align the review text.
    int xOff = textBounds.x + 255 - txtWidth;
    if (m_Category == null) {
      xOff += 17;
    }
    g2d.drawString(reviewText, 
        xOff, textBounds.y + textHeight - 2);

    getNodeIcon();
    g2d.setFont(f);
	return true;
  }
  
  /**
   * The branches are checked in order, so a null period gives "E" before anything else, and
   * review-always wins over never-reviewed and never. Leading spaces are part of the returned
   * text.
   */
  private String getReviewText(ReviewPeriod reviewPeriod) {
    String reviewText = "";
    if (reviewPeriod == null) {
      reviewText = "E";
    } else if (reviewPeriod.getReviewAlways()) {
      reviewText = "Every Visit";
    } else if (m_HistoryMgr.isConditionNeverReviewed(m_ConditionCode)) {
      reviewText = ResDR.L_REVIEW_NOW;
    } else if (reviewPeriod.getReviewNever()) {
      reviewText = "   -";
    } else if (reviewPeriod.isReviewRequiredNow()) {
      reviewText = ResDR.L_REVIEW_NOW; 
    } else {
      // Days map to the text as follows: 0 or less gives review now, 1 to 3 gives "<1", and 4 to 6
      // gives "1". From 7 days up the text is the rounded week count, so 10 days gives 1 (10/7 +
      // 0.5 = 1.93) and 11 days gives 2 (2.07).
      int daysToReview = reviewPeriod.daysToNextEvaluation();
      if (daysToReview <= 0)
        reviewText = ResDR.L_REVIEW_NOW;
      else if (daysToReview > 0 && daysToReview < 4)
        reviewText = "  <1";
      else if (daysToReview >= 4 && daysToReview < 7)
        reviewText = "  1";
      else {
        int weeksToReview = MedHistTools.daysToWeeks(daysToReview);
        reviewText = "  " + weeksToReview;
      }
    }
    return reviewText;
  }
  
}
