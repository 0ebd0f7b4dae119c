/*
 * Tracks one medical-history attribute as an original MedHistAttr plus later reference attributes
 * that replace its value or toggle its overstrike, together with approval records and a history of
 * tool-tip entries. The current value, overstrike state and unsaved changes are derived on demand
 * by walking the original and the reference list. Callers add references as changes occur and read
 * the derived state afterwards. getToolTip turns the history into an HTML table of the creation
 * and overstrike events.
 */
package sytavio.medicalhistory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.notes.DentalNotesMgr;

import ralradex.tools.RxTimeTools;

import evronia.typesg.MedHistAttr;

public class OverstrickableAttribute {
	
	private MedHistAttr m_origAttr;
	private LinkedList<MedHistAttr> m_refAttributes;
	/**
	 * Holds only attributes of type 14; addApproval filters out everything else, including null.
	 */
	private LinkedList<MedHistAttr> m_approvalAttributes = new LinkedList<MedHistAttr>();
	private LinkedList<ToolTipData> m_toolTipList = new LinkedList<ToolTipData>();	// List of all tool tips
	/**
	 * Type and group are copied from the original at construction; setOriginalAttribute does not
	 * update them.
	 */
	private int m_attrType = 0;
	private int m_attrGroup = 0;
	/**
	 * MedicationSummary compares these creation stamps to find its oldest attribute.
	 */
	private int m_createdDate = 0;
	private int m_createdTime = 0;
	
	/**
	 * Seeds the tool-tip history with an entry for the original, so the list is never empty after
	 * construction.
	 */
	public OverstrickableAttribute(MedHistAttr orig, int createdDate, int createdTime, int mid) {
		super();
		
		m_origAttr = orig;
		m_attrType = orig.getAttrType();
		m_attrGroup = orig.getAttrGroup();
		m_createdDate = createdDate;
		m_createdTime = createdTime;
		ToolTipData ttd = new ToolTipData(orig, createdDate, createdTime, mid);
		m_toolTipList.add(ttd);
	}
	
	/**
	 * Stamps the current date and time and passes 0 for mid.
	 */
	public OverstrickableAttribute(MedHistAttr orig) {
		this(orig, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), 0);
	}
	
	public int getCreatedDate() {
		return m_createdDate;
	}
	
	public int getCreatedTime() {
		return m_createdTime;
	}
	
	public MedHistAttr getOriginalAttribute() {
		return m_origAttr;
	}
	
	public void setOriginalAttribute(MedHistAttr ma) {
		m_origAttr = ma;
	}
	
	public int getAttrType() {
		return m_attrType;
	}
	
	public int getAttrGroup() {
		return m_attrGroup;
	}
	
	/** 
	 * Gets the condition code of this attribute
	 * @return code
	 */
	public int getConditionCode() {
		// Reads the group from the current original, so unlike getAttrGroup it follows
		// setOriginalAttribute.
		int code = 0;
		if (m_origAttr != null) {
			code = m_origAttr.getAttrGroup();	
		}
		return code;
	}
	
	public String getConditionAsString() {
		String sRet = "";
		MedicalHistoryItem mhi = MedicalHistoryCategory.getMedicalHistoryItem(getConditionCode());
		if (mhi != null) {
			sRet = mhi.getFullTitle();
		}
		return sRet;
	}
	
	public void addReferenceAttribute(MedHistAttr ma, int createdDate, int createdTime, int mid) {
		// The reference list is created only on first use, so every reader checks it for null.
		if (m_refAttributes == null) {
			m_refAttributes = new LinkedList<MedHistAttr>();
		}
		m_refAttributes.add(ma);
		ToolTipData ttd = new ToolTipData(ma, createdDate, createdTime, mid);
		m_toolTipList.add(ttd);
	}
	
	public void addReferenceAttribute(MedHistAttr ma, int mid) {
		addReferenceAttribute(ma, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), mid);
	}
	
	/** Gets the ID of the original med hist attribute
	 */
	public int getOriginalId() {
		int id = 0;
		if (m_origAttr != null) {
			id = m_origAttr.getAttrID();
		}
		return id;
	}
	
	/** Gets the original med hist ID
	 */
	public int getOriginalMhId() {
		int id = 0;
		if (m_origAttr != null) {
			id = m_origAttr.getMhID();
		}
		return id;
	}
	
	public String getStringValue() {
		
		// Use the value of attribute with greatest ID and that is not a status change
		if (m_origAttr == null) {
			return "";
		}
		String sRet = m_origAttr.getStringValue();
		int id = m_origAttr.getAttrID();
		
		if ((m_refAttributes != null) && (m_refAttributes.size() > 0)) {
			Iterator<MedHistAttr> itMha = m_refAttributes.iterator();
			while (itMha.hasNext()) {
				MedHistAttr mha = itMha.next();
				if (isValueOverrideAttr(mha)) {
					// The first unsaved reference (negative id) in list order ends the search. A
					// saved reference replaces the value only when its id exceeds the best so far.
					// For example, original id 10 "A" with references 12 "B" and 11 "C" yields
					// "B".
					if (mha.getAttrID() < 0) {
						// Unsaved ones always take precedence
						sRet = mha.getStringValue();
						break;
					}
					else if (mha.getAttrID() > id) {
						sRet = mha.getStringValue();
						id = mha.getAttrID();
					}
				}
			}
		}
		
		// A null stored value is returned as an empty string.
		if (sRet == null) {
			sRet = "";
		}
		return sRet;
	}

	/**
	 * Returns null only when the history is empty. Otherwise the result always starts with a
	 * Created row built from the earliest entry.
	 */
	public String getToolTip(DentalNotesMgr notesMgr) {
		String sRet = null;
		
		// Compose HTML table of tool tips
		if ((m_toolTipList == null) || (m_toolTipList.size() == 0))
			return null;

		// Sort by update date and time
		Collections.sort(m_toolTipList,
			new Comparator() {
				// Sorts m_toolTipList in place by date and then time; Collections.sort is stable,
				// so entries with equal stamps keep their insertion order.
				public int compare(Object o1, Object o2) {
					int diff = 0;
					ToolTipData ttd1 = (ToolTipData)o1;
					ToolTipData ttd2 = (ToolTipData)o2;
					diff = ttd1.m_updatedDate - ttd2.m_updatedDate;
					if (diff == 0) {
						diff = ttd1.m_updatedTime - ttd2.m_updatedTime;
					}
					return diff;
				}
			}
		);
		
		sRet = null;
		boolean bFirst = true;
		boolean bOver = false;
		
		
		Iterator<ToolTipData> it = m_toolTipList.iterator();
		while (it.hasNext()) {
			ToolTipData ttd = it.next();
			// The earliest entry becomes the Created row whatever its kind and skips the
			// overstrike handling below.
			if (bFirst) {
				sRet = "<html><body><table><tr>" + 
						"<th><div style=\"text-align:left\">Created</div><td>" + 
						RxTimeTools.formatDate(ttd.m_updatedDate) +
						"<td>" + 
						RxTimeTools.formatTime(ttd.m_updatedTime);
						
						String sName = DentalNotesMgr.getName(ttd.m_updatedBy);
						if (sName == null) sName = "";
				sRet += "<td>" + sName;
				bFirst = false;
				continue;
			}
			
			// Append a line for each overstrike 
			if (ttd.isOverstrike()) {
				// Overstrike entries alternate labels: the first reads Overstricken, the next
				// Overstrike removed, and so on. A non-overstrike entry after the first adds no
				// row.
				bOver = !bOver;
				String strikeText;
				if (bOver) {
					strikeText = "Overstricken";
				}
				else  {
					strikeText = "Overstrike removed";
				}
				sRet = sRet + "<tr><th>" + 
					"<div style=\"text-align:left\">" + strikeText + "</div><td>" +
					RxTimeTools.formatDate(ttd.m_updatedDate) +
					"<td>" +
					RxTimeTools.formatTime(ttd.m_updatedTime);
					
					String sName = DentalNotesMgr.getName(ttd.m_updatedBy);
					if (sName == null) sName = "";
				sRet = sRet + "<td>" + sName;
				String reason = ttd.getReason();
				if (reason != null) {
					sRet = sRet + "<td>" + reason;
				}
			}
			
		}
		
		if (sRet != null) {
			sRet += "</table></body></html>";
		}
		
		return sRet;
	}
	
	public boolean isOverStricken() {
		
		if (m_origAttr == null) {
			return false;
		}
		
		// Starts from the original's overstrike flag and flips it for each reference with
		// overstrike on. With the original off, two such references end off and three end on.
		boolean bOver = MedHistTools.isOverstrikeOn(m_origAttr);
		
		if ((m_refAttributes != null) && (m_refAttributes.size() > 0)) {
			Iterator<MedHistAttr> itMha = m_refAttributes.iterator();
			while (itMha.hasNext()) {
				MedHistAttr mha = itMha.next();
				if (MedHistTools.isOverstrikeOn(mha)) {
					bOver = !bOver;
				}
			}
		}
		return bOver;
	}
	
	/**
	 * Only status 0 counts as a value change; references with any other status are ignored by
	 * getStringValue.
	 */
	private boolean isValueOverrideAttr(MedHistAttr ma) {
		if (ma.getAttrStatus() == 0) {
			return true;
		}
		return false;
	}
	
	public boolean isApproved() {
		return (m_approvalAttributes.size() > 0);
	}
	
	public void addApproval(MedHistAttr ma) {
		if (ma != null) {
			if (ma.getAttrType() == 14)
				m_approvalAttributes.add(ma);
		}
	}
	
	/**
	 * Returns a new list, empty when there is no original. It holds the original if its id is
	 * negative, followed by each negative-id reference in list order.
	 */
	public LinkedList<MedHistAttr> getUnsavedAttributes() {
		LinkedList<MedHistAttr> ll = new LinkedList<MedHistAttr>();
		if (m_origAttr == null) {
			return ll;
		}
		
		// Attribute change not yet saved
		if (m_origAttr.getAttrID() < 0) {
			ll.add(m_origAttr);
		}
		
		// references changes not yet saved
		if ((m_refAttributes != null) && (m_refAttributes.size() > 0)) {
			Iterator<MedHistAttr> itRefs = m_refAttributes.iterator();
			while (itRefs.hasNext()) {
				MedHistAttr ma = itRefs.next();
				if (ma.getAttrID() < 0) {
					ll.add(ma); 
				}
			}
		}
		
		return ll;
	}
}
