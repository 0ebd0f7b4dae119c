/*
 * Builds an int table indexed by ToothSiteType value from a grid with one row per quadrant, so
 * callers can look up a per-site constant directly.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

final public class ToothConstArray {

	private int[] m_Values;

	public int get(ToothSiteType sitetype)
	{
		// Index is the site's intValue; sites outside the four quadrant ranges hold 0.
		return m_Values[sitetype.intValue()];
	}

  public ToothConstArray( int m[][] )
  {
    m_Values = new int[ToothSiteType.size];

    int	cnt;
    cnt = 0;
    // Each loop walks from FIRST_Qn up to but not including END_Qn, copying row n-1 in order. A
    // row shorter than its quadrant throws ArrayIndexOutOfBoundsException.
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q1; tooth != ToothSiteType.END_Q1; tooth = (ToothSiteType) tooth.next(  ) )
    {
      m_Values[tooth.intValue(  )] = m[0][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q2; tooth != ToothSiteType.END_Q2; tooth = (ToothSiteType) tooth.next(  ) )
    {
      m_Values[tooth.intValue(  )] = m[1][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q3; tooth != ToothSiteType.END_Q3; tooth = (ToothSiteType) tooth.next(  ) )
    {
      m_Values[tooth.intValue(  )] = m[2][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q4; tooth != ToothSiteType.END_Q4; tooth = (ToothSiteType) tooth.next(  ) )
    {
      m_Values[tooth.intValue(  )] = m[3][cnt];
      cnt++;
    }
  }
}
