package torrotor.jawtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import sellemex.types.CAnnotation;
import sellemex.types.Record;

/**
 * The jaw tracking report's plots and statistics for the measurements over a recording.
 */
public class JTReportPlotGeneratorTest
{
	@Test
	public void recordingWithoutPosesGivesAReport()
	{
		// A single surface point and a Record with no poses; the report must still give that
		// point's statistics.
		CAnnotation point = new CAnnotation(1, 61);
		point.addVertex(12000, 13000, 12000);
		point.setText("Point 1");
		ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>();
		measurements.add(new SurfaceMeasurement(point, 1, 2));

		JTReportPlotGenerator report = new JTReportPlotGenerator(measurements, new Record(1), 2, null);

		assertEquals(1, report.getSurfacePoiStats().size());
	}
}
