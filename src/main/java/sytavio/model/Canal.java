/*
 * Holds the state of one root canal: a resection flag, a root filling type that starts as NONE,
 * acute and chronic apical flags, and custom conditions keyed by string in insertion order.
 */
package sytavio.model;

import java.util.LinkedHashMap;

import sytavio.enums.RootFillingType;

public class Canal {

	LinkedHashMap<String, CustomCondition> m_CustomConditions = new LinkedHashMap<String, CustomCondition>();

	boolean m_Resected;
	RootFillingType m_FillingType = RootFillingType.NONE;
	boolean m_AcuteApic;
	boolean m_ChronicApic;
	
	public	boolean		isResected()		{	return m_Resected;		}
	public	RootFillingType		getRootFilling()	{	return m_FillingType; }
	public	boolean		isAcuteApic()		{	return m_AcuteApic;		}
	public	boolean		isChronicApic()		{	return m_ChronicApic;	}
}
