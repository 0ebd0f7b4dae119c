/*
 * Wraps one MedicalHistory row with its attribute list and keeps a second index of those
 * attributes grouped by type, with the extra-type offset folded away. The constructors and
 * setAttributes rebuild the index from the list, and addAttribute updates both. Type queries
 * therefore stay consistent only while attributes are added through this class. Some queries scan
 * the list and others use the index, and the two treat offset types differently.
 */
package evronia.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

public class CMedicalHistory implements Serializable
{
	private MedicalHistory		m_MedicalHistory;
	private LinkedList<MedHistAttr> m_Attributes;
	/**
	 * Keyed by the type after removeTypeOffset, so types 14 and 64 share the key 14.
	 */
	private Hashtable<Integer, LinkedList<MedHistAttr>>	m_AttributesByType;
	
	public CMedicalHistory(MedicalHistory mh, LinkedList<MedHistAttr> attribs)
	{
		m_MedicalHistory = mh;
		m_Attributes = attribs;
		// A null list becomes empty, so the index build and later iterations never see null.
		if (m_Attributes == null)
			m_Attributes = new LinkedList<MedHistAttr>();

		m_AttributesByType = sortAttributesByType(m_Attributes);
	}
	
	//constructor without attributes
	public CMedicalHistory(MedicalHistory mh)
	{
		this(mh, new LinkedList<MedHistAttr>());
	}
	
	public MedicalHistory  getMedicalHistory()
	{
		return m_MedicalHistory;
	}
	
	public LinkedList<MedHistAttr>  getAttributes()
	{
		// Returns the live list; adding to it directly bypasses the type index, so use
		// addAttribute instead.
		return m_Attributes;
	}
	
	public void  setAttributes(LinkedList<MedHistAttr>  items)
	{
		if (items == null )
			m_Attributes = new LinkedList<MedHistAttr>();
		else
			m_Attributes = items;
		
		m_AttributesByType = sortAttributesByType(m_Attributes);
	}
	
	public void addAttribute(MedHistAttr item)
	{
		if (item != null)
		{
			m_Attributes.add(  item );
			// An item of type 64 is filed under 14 here, since 64 % 50 is 14.
			int iAttrType = removeTypeOffset(item.getAttrType());
			LinkedList<MedHistAttr>  lstAttribs = m_AttributesByType.get(iAttrType);
			if (lstAttribs == null)
				lstAttribs = new LinkedList<MedHistAttr>();
			lstAttribs.add(item);
			m_AttributesByType.put(iAttrType, lstAttribs);
			
		}
	}
	
	public int getAttributeCount()
	{
		int iCnt = 0;
		if (m_Attributes != null)
			iCnt = m_Attributes.size();
		
		return iCnt;
	}

	public int getUpdatedDate()
	{
		// This getter and the three below return 0 when no MedicalHistory is held.
		int iDbl = 0;
		if (m_MedicalHistory != null)
			iDbl = m_MedicalHistory.getUpdatedDate();
		return iDbl;
	}
	
	public int getUpdatedTime()
	{
		int iDbl = 0;
		if (m_MedicalHistory != null)
			iDbl = m_MedicalHistory.getUpdatedTime();
		return iDbl;
	}
	
	public int getMhId()
	{
		int iDbl = 0;
		if (m_MedicalHistory != null)
			iDbl = m_MedicalHistory.getMhID();
		return iDbl;
	}
	
	public int getUpdatedBy()
	{
		int iDbl = 0;
		if (m_MedicalHistory != null)
			iDbl = m_MedicalHistory.getUpdatedBy();
		return iDbl;
	}
	
	

	public MedHistAttr getAttrOfType(int iType)
	{
		MedHistAttr item = null;
		
		for (Iterator<MedHistAttr> iter = m_Attributes.iterator(); iter.hasNext();)
		{
			MedHistAttr itemLoop = iter.next();
			// Compares the raw type without removing the offset and returns the first match or
			// null, so asking for 14 does not find an attribute stored as 64.
			if (itemLoop.getAttrType() == iType)
			{
				item = itemLoop;
				break;
			}
		}
		return item;
	}


	private int removeTypeOffset(int iType)
	{
		int iDbl = iType;
		// Only values above 50 are reduced: 64 becomes 14 and 100 becomes 0, while 50 itself stays
		// 50.
		if (iType > 50)
			iDbl = iType % 50;
		return iDbl;
	}

	
	private Hashtable<Integer, LinkedList<MedHistAttr>>  sortAttributesByType(LinkedList<MedHistAttr>  items)
	{
		Hashtable<Integer, LinkedList<MedHistAttr>>  lstRet = new Hashtable<Integer,LinkedList<MedHistAttr>>();
		
		for (Iterator<MedHistAttr> iter = items.iterator(); iter.hasNext();)
		{
			MedHistAttr itemLoop = iter.next();
			int iAttrType = removeTypeOffset(itemLoop.getAttrType());
			LinkedList<MedHistAttr>  lstAttribs = lstRet.get(iAttrType);
			if (lstAttribs == null)
				lstAttribs = new LinkedList<MedHistAttr>();
			lstAttribs.add(itemLoop);
			lstRet.put(iAttrType, lstAttribs);
		}
		return lstRet;
	}

	public boolean  containAttributesOfType(int iType)
	{
		int iAttrType = removeTypeOffset(iType);
		LinkedList<MedHistAttr>  lstAttribs = m_AttributesByType.get(iAttrType);
		if ((lstAttribs != null) && (lstAttribs.size() > 0))
			return true;
		else
			return false;
	}

	public boolean  containAttributesForCondition(int condition)
	{
		boolean bRet =false;
		for (Iterator<MedHistAttr>  iter = m_Attributes.iterator(); iter.hasNext();)
		{
			MedHistAttr itemLoop = iter.next();
			// Matches on the attribute group rather than the type, and stops at the first hit.
			if (itemLoop.getAttrGroup() == condition)
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}

	public boolean  containConditionItemAttributes()
	{
		boolean bRet = false;
		for (Iterator<MedHistAttr>  iter = m_Attributes.iterator(); iter.hasNext();)
		{
			MedHistAttr itemLoop = iter.next();
			int iBslType = removeTypeOffset(itemLoop.getAttrType());
			// True once any attribute, with its offset removed, is a chronic-condition note, item,
			// medication type, actual or dose, or a review.
			if (iBslType == MDHConstants.ATTR_CC_MED_ACTUAL || iBslType == MDHConstants.ATTR_CC_MED_DOSE || iBslType == MDHConstants.ATTR_CC_NOTE || 
				iBslType == MDHConstants.ATTR_CC_ITEM || iBslType == MDHConstants.ATTR_REVIEW || iBslType == MDHConstants.ATTR_CC_MED_TYPE)
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}

	public LinkedList<MedHistAttr>  getAttributesOfType(int iType)
	{
		int iAttrType = removeTypeOffset(iType);
		// Returns null, not an empty list, when no attribute of that type exists.
		return m_AttributesByType.get(iAttrType);
	}
	
	public LinkedList<MedHistAttr>  getUnsavedAttributes()
	{
		LinkedList<MedHistAttr> lstRet = new LinkedList<MedHistAttr>();
		if (m_Attributes == null)
			return lstRet;
			
		for (Iterator<MedHistAttr>  iter = m_Attributes.iterator(); iter.hasNext();)
		{
			MedHistAttr itemLoop = iter.next();
			// Collects the attributes whose id is zero or less.
			if (itemLoop.getAttrID() <= 0)
			{
				lstRet.add(itemLoop);
			}
		}
		
		return lstRet;
	}
	
	public boolean  isApproved()
	{
		// Uses the type index, so an attribute typed 64 also counts as approved.
		return  containAttributesOfType ( MDHConstants.ATTR_APPROVED );
	}


}
