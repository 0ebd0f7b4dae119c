/*
 * Fixed sequence of periodontal measurement positions, parsed once from two parallel strings and
 * then walked by next().
 */
package sytavio.ui;

import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;

public class MeasurementOrder
{
	private LinkedList m_List;

	/**
	 * Returns the locator after the first one matching both tooth and location, or null if none
	 * matches or the match is last.
	 */
	public MeasurementLocator next(ToothSiteType	tooth,
										PerioLocType	location)
	{
		ListIterator li = m_List.listIterator();
		while (li.hasNext())
		{
			MeasurementLocator ml = (MeasurementLocator)li.next();
			if (ml.m_Location == location && ml.m_Tooth == tooth)
			{	
				if (li.hasNext())
					return (MeasurementLocator)li.next();
				else
					break;
			}
		}

		return null;
	}

	/**
	 * pts holds two-digit tooth codes, each optionally followed by "**" for a blip, and meses is
	 * read at the same offsets. With pts "16**17", the location codes come from meses positions
	 * 0-1 and 4-5, and positions 2-3 are never read. An unknown location code throws
	 * IllegalArgumentException.
	 */
	public MeasurementOrder(String pts, String meses)
	{
		m_List = new LinkedList();
		for (	int i = 0;	i < pts.length();	)
		{
			String sToothFDICode = pts.substring(i, i + 2);
			String sLoc = meses.substring(i, i + 2);
			int blipType = 0;
			i += 2;

			PerioLocType location = null;
			if (sLoc.equals("DB"))
				location = PerioLocType.PERIO_DB;
			if (sLoc.equals("XB"))
				location = PerioLocType.PERIO_B;
			if (sLoc.equals("MB"))
				location = PerioLocType.PERIO_MB;

			if (sLoc.equals("DL"))
				location = PerioLocType.PERIO_DL;
			if (sLoc.equals("XL"))
				location = PerioLocType.PERIO_L;
			if (sLoc.equals("ML"))
				location = PerioLocType.PERIO_ML;

			if (sLoc.equals("XM"))
				location = PerioLocType.PERIO_M;
			if (sLoc.equals("XD"))
				location = PerioLocType.PERIO_D;
			
			if (location == null)
				throw new IllegalArgumentException();
			
			//
			//	Check for blip
			//
			if (i + 2 <= pts.length() && pts.substring(i, i + 2).equals("**"))
			{
				blipType = 1;
				i += 2;
			}
			
			int fdiIndex = Integer.parseInt(sToothFDICode);
			ToothSiteType tooth = Mouth.fromFDICode(fdiIndex);
			m_List.add(new MeasurementLocator(tooth, location, blipType));
		}
	}
}
