/*
 * Contract for any source that can supply SmileDesignReportData on request.
 */
package renvitec.smiledesign;

import sellemex.smiledesign.SmileDesignReportData;

public interface ReportDataProvider
{
    SmileDesignReportData getReportData();
}
