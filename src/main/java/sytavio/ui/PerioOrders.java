/*
 * Keeps three fixed measurement sequences, one for each charting density, and passes each request
 * for the next measurement spot to the sequence for the chosen type. The constructor builds each
 * sequence once as a MeasurementOrder from two parallel strings, one of positions and one of site
 * types. Lookups reuse those objects and never rebuild them.
 */
package sytavio.ui;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

public class PerioOrders
{
  /**
   * Sequence for six-point charting; every position row names each tooth three times in a row.
   */
  private MeasurementOrder m_PerioOrder_SIX_POINT;
  /**
   * Sequence for four-point charting; the first and last rows name each tooth three times, and the
   * two middle rows name it once.
   */
  private MeasurementOrder m_PerioOrder_FOUR_POINT;
  /**
   * Sequence for two-point charting; it has only two rows, and each names every tooth twice.
   */
  private MeasurementOrder m_PerioOrder_TWO_POINT;

  public PerioOrders()
  {
    // Positions are two-digit tooth numbers, types are two-character site codes; rows end with "**"
    String SIX_POINT_POS = ""
        + "181818171717161616151515141414131313121212111111212121222222232323242424252525262626272727282828**"
        + "282828272727262626252525242424232323222222212121111111121212131313141414151515161616171717181818**"
        + "484848474747464646454545444444434343424242414141313131323232333333343434353535363636373737383838**"
        + "383838373737363636353535343434333333323232313131414141424242434343444444454545464646474747484848**";

    // Each type row is exactly as long as the position row in the same place, so every two-digit
    // position has one two-character code. For example, the first row is 96 characters in both
    // strings: 16 teeth times three entries times two characters. If one string is edited without
    // the other, the two drift out of step.
    String SIX_POINT_TYPE = ""
        + "DBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDB**"
        + "DLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDL**"
        + "DLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDL**"
        + "DBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDB**";
    m_PerioOrder_SIX_POINT = new MeasurementOrder(SIX_POINT_POS, SIX_POINT_TYPE);

    String FOUR_POINT_POS = ""
        + "181818171717161616151515141414131313121212111111212121222222232323242424252525262626272727282828**"
        + "28272625242322211112131415161718**"
        + "48474645444342413132333435363738**"
        + "383838373737363636353535343434333333323232313131414141424242434343444444454545464646474747484848**";
    // The two middle rows are 32 characters each, 16 teeth once each, and are matched by 16 codes
    // per row here.
    String FOUR_POINT_TYPE = ""
        + "XDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXD**"
        + "XLXLXLXLXLXLXLXLXLXLXLXLXLXLXLXL**" + "XLXLXLXLXLXLXLXLXLXLXLXLXLXLXLXL**"
        + "XDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXD**";
    m_PerioOrder_FOUR_POINT = new MeasurementOrder(FOUR_POINT_POS, FOUR_POINT_TYPE);

    // Here 16 teeth, each named twice with two characters, give 64 characters before the row end
    // marker.
    String TWO_POINT_POS = "" + "1818171716161515141413131212111121212222232324242525262627272828**"
        + "3838373736363535343433333232313141414242434344444545464647474848**";
    String TWO_POINT_TYPE = "" + "XDXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXD**"
        + "XDXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXD**";

    m_PerioOrder_TWO_POINT = new MeasurementOrder(TWO_POINT_POS, TWO_POINT_TYPE);
  }

  /**
   * Chooses the sequence by identity comparison on the type and asks it for the entry that follows
   * the given tooth site and location. Any other type, including null, returns null, so callers
   * must check the result.
   */
  public MeasurementLocator next(MeasurementType type, ToothSiteType toothSite, PerioLocType loc)
  {
    if (type == MeasurementType.SIX_POINT)
      return m_PerioOrder_SIX_POINT.next(toothSite, loc);
    else
      if (type == MeasurementType.FOUR_POINT)
        return m_PerioOrder_FOUR_POINT.next(toothSite, loc);
      else
        if (type == MeasurementType.TWO_POINT)
          return m_PerioOrder_TWO_POINT.next(toothSite, loc);
        else
          return null;
  }
}
