/*
 * Builds a ToothSiteType-to-ToothSiteType lookup from a grid with one row per quadrant, so each
 * site maps directly to the site stored at its position.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

final public class ToothMapArray {

	private ToothSiteType[] mValues;

	public ToothSiteType get(ToothSiteType sitetype)
	{
		// Index is the site's intValue; sites outside the four quadrant ranges map to null.
		return mValues[sitetype.intValue()];
	}

  public ToothMapArray( ToothSiteType m[][] )
  {
    mValues = new ToothSiteType[ToothSiteType.size];

    int	cnt;
    cnt = 0;
    // Each loop walks from FIRST_Qn up to but not including END_Qn, copying row n-1 in order. A
    // row shorter than its quadrant throws ArrayIndexOutOfBoundsException.
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q1; tooth != ToothSiteType.END_Q1; tooth = (ToothSiteType) tooth.next(  ) )
    {
      mValues[tooth.intValue(  )] = m[0][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q2; tooth != ToothSiteType.END_Q2; tooth = (ToothSiteType) tooth.next(  ) )
    {
      mValues[tooth.intValue(  )] = m[1][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q3; tooth != ToothSiteType.END_Q3; tooth = (ToothSiteType) tooth.next(  ) )
    {
      mValues[tooth.intValue(  )] = m[2][cnt];
      cnt++;
    }

    cnt = 0;
    for( ToothSiteType tooth = ToothSiteType.FIRST_Q4; tooth != ToothSiteType.END_Q4; tooth = (ToothSiteType) tooth.next(  ) )
    {
      mValues[tooth.intValue(  )] = m[3][cnt];
      cnt++;
    }
  }
}
