/*
 * Holds one tooth surface's state: filling, defect, caries, overhang, spot and recurring markers,
 * plus named custom conditions, all exposed read-only by getters.
 */
package sytavio.model;

import java.util.LinkedHashMap;

import sytavio.enums.CariesType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;

public class Surface {
	/**
	 * Keyed by string; a LinkedHashMap keeps the conditions in insertion order.
	 */
	LinkedHashMap<String, CustomCondition> m_CustomConditions = new LinkedHashMap<String, CustomCondition>();
	FillingType m_FillingType = FillingType.NONE;
	boolean m_Spot = false;
	DefectType m_Defect = DefectType.NONE;
	boolean m_Recurring;
	/**
	 * Has no initializer, so getOverhang returns null on a new surface while the other enum fields
	 * start at NONE.
	 */
	OverhangType m_Overhang;
	CariesType m_Caries = CariesType.NONE;
	
	Surface() {
		
	}
	
	public FillingType getFilling(){
	  return m_FillingType;
	}
	
	public DefectType getDefect(){
	  return m_Defect;
	}
	
	public OverhangType getOverhang(){
	  return m_Overhang;
	}
	
	public CariesType getCaries(){
	  return m_Caries;
	}
	
	public boolean getSpot(){
	  return m_Spot;
	}
	
	public boolean getRecurring(){
      return m_Recurring;
    }

}
