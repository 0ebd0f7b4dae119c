package sytavio.medicalhistory;

import ralradex.tools.RxTimeTools;

/**
 * Review schedule for one condition, from a default or overridden period in days.
 */
public class ReviewPeriod {
	
	private boolean m_overridden = false;
	private int m_defaultPeriod = 0;
	private int m_overridePeriod = 0;
	private boolean m_reviewAlways = false;
	private int m_conditionCode = 0;
	private boolean m_reviewedToday = false;

	private int m_condLastEditDate = 0; // used to calculate next review date

	public ReviewPeriod(int conditionCode, int defaultNumberOfDays) {
		super();
		m_defaultPeriod = defaultNumberOfDays;
		m_conditionCode = conditionCode;
		m_overridden = false;
	}

	public int getConditionCode() {
		return m_conditionCode;
	}


	
	public void setIsOverridden(boolean b) {
		m_overridden = b;
	}

	public boolean getIsOverridden() {
		return m_overridden;
	}
	
	public void setReviewAlways(boolean b) {
		m_reviewAlways = b;
	}

	public boolean getReviewAlways() {
		return m_reviewAlways;
	}

	/**
	 * Checks if the condition should never be reviewed: "Always Review"
	 * is off, the period is not overridden and the default review
	 * period is zero.
	 */
	public boolean getReviewNever() {
		// Always Review takes precedence over any zero period.
		if (getReviewAlways()) 
			return false;
		// An overridden period of zero is not treated as never.
		if ( (!getIsOverridden()) && (getDefaultPeriodInDays() == 0) ) 
			return true;
		return false;
	}


	/** Checks if the condition should be reviewed today 
	 * 
	 * Specifically, if the number of days to next review is less than or
	 * equal to zero
	 * 
	 * If "Always Review" is set to true then return true 
	 * always (until the condition has been designated as reviewed today)
	 * 
	 * If the condition was designated as reviewed today, then 
	 * always return false.
	 * 
	 * @return true if review needed (is overdue or always reviewed), false if not required to review 
	 */
	public boolean isReviewRequiredNow() {
		
		// Checked first, so being reviewed today also suppresses Always Review.
		if (m_reviewedToday) {
			return false;	// will be reviewed tomorrow
		}
		
		if (getReviewAlways()) {
			// Always on
			if (m_reviewedToday) {
				return false;
			}
			else {
				return true; // not evaluated today 
			}
		}
		else {
			// Always off
			if (getReviewNever()) {
				return false; // no need to review
			}
			else {

				int nDue = daysToNextEvaluation(); 
				if (nDue <= 0) {
					return true; // is overdue
				}
				else {
					return false; // not due yet
				}
			}
		}			
	}
	
	public int getOverridePeriodInDays() {
		return m_overridePeriod;
	}
	
	public void setOverridePeriod(int nDays) {
		m_overridePeriod = nDays;
	}
	
	public int getDefaultPeriodInDays() {
		return m_defaultPeriod;
	}
	

	public void setLastEvaluationDate(int nDate) {
		m_condLastEditDate = nDate;
		// Only a last edit date equal to today sets the reviewed-today flag; an older date never
		// clears it.
		int diff = RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), m_condLastEditDate);
		if (diff == 0) {
			m_reviewedToday = true;
		}
	}
	
	public int daysToNextEvaluation() {
		int nDays = 0;
		int diff = RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), m_condLastEditDate);
		// A last edit date in the future counts as zero elapsed days.
		if (diff < 0) {
			// for future dates count zero elapsed days
			diff = 0;
		}
		
		int limit = m_defaultPeriod;
		if (getIsOverridden()) {
			limit = m_overridePeriod;
		}
		
		// Never negative; e.g. a 30-day limit with 45 days elapsed gives 0, which counts as due.
		nDays = limit - diff;
		if (nDays < 0) {
			nDays = 0;
		}
		
		return nDays;
	}

}
