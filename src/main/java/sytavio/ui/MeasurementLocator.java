/*
 * Plain holder pairing a tooth and a periodontal location with a blip type; the no-argument
 * constructor leaves all three unset.
 */
package sytavio.ui;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

public class MeasurementLocator
{
	public ToothSiteType	m_Tooth;
	public PerioLocType	m_Location;
	public int m_BlipType;
	
	public MeasurementLocator(ToothSiteType tooth, PerioLocType loc, int blipType)
	{
		m_Tooth = tooth;
		m_Location = loc;
		m_BlipType = blipType;
	}
	
	public MeasurementLocator()
	{
		
	}
}
