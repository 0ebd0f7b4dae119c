package torrotor.jawtracking;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;
import sellemex.types.Record;
import sellemex.typesg.AnnotationVertex;

/**
 * This class handles plotting of the data collected by
 * jaw tracking.
 * 
 * Each document may contain many different measurements,
 * but only point, distance and angle measurements are plotted.
 * 
 * Pose data collected during the jaw tracking process
 * is inserted into the plot based on the time-point of each recorded pose.
 * 
 * For Points: 6 different plots are created: X,Y,Z Movement, Scatter Plot of
 * each of 2 axes-pairs --> Sagittal (side) plane: Y/Z, Axial (Top): X/Y, Coronal
 * (front): X/Z
 * The YZ, XZ and XY scatter plot axes are relative to the first
 * measured position. This way the jaw position
 * relative to the starting point is easily visible
 * and comparable for different jaw tracking measurements, independent of 
 * their Absolute starting position. 
 * 
 * For Distances plot the development of their length
 * over the time.
 * 
 * For Angles plot the development of their angle over
 * the time.
 */
public class JTReportPlotGenerator {
	
	
	/**
	 * A list of the surface measurements from the current document.
	 * Some will surely not be of interest, but all are present in here,
	 * and must be checked while dealing with them.
	 */
	ArrayList<SurfaceMeasurement> m_Measurements;
	
	/**
	 * The jaw-tracking record to load to get all the information about all the Poses recorded
	 * during the jaw tracking process
	 */
	Record m_Record;
	
	ArrayList<Pose> m_PoseList;
	
	/**
	 * The group id of lower jaw group.
	 * 
	 * Vertices lying on the surface overlay with this id are moved
	 * with the lower jaw transformation of each recorded pose;
	 * all other vertices keep their position.
	 */
	int m_LowerGroupId = -1;
	
	/**
	 * The collections of X-Time, Y-Time and Z-Time series
	 */
	private XYSeriesCollection m_CollectionTimeX;
	private XYSeriesCollection m_CollectionTimeY;
	private XYSeriesCollection m_CollectionTimeZ;
	
	private XYSeriesCollection m_CollectionX;
	private XYSeriesCollection m_CollectionY;
	private XYSeriesCollection m_CollectionZ;
	
	private XYSeriesCollection m_CollectionDistance;
	private XYSeriesCollection m_CollectionAngle;

	private ChartPanel m_ChartPanelX;
	private ChartPanel m_ChartPanelY;
	private ChartPanel m_ChartPanelZ;
	
	private ChartPanel m_EqualAxesChartPanelX;
	private ChartPanel m_EqualAxesChartPanelY;
	private ChartPanel m_EqualAxesChartPanelZ;
	
	private ChartPanel m_ChartPanelDistance;
	private ChartPanel m_ChartPanelAngle;
	
	private XYPlot m_PlotX;
	private XYPlot m_PlotY;
	private XYPlot m_PlotZ;
	
	private XYPlot m_EqualAxesPlotX;
	private XYPlot m_EqualAxesPlotY;
	private XYPlot m_EqualAxesPlotZ;
	
	private XYPlot m_PlotDistance;
	private XYPlot m_PlotAngle;
	
	
	/**
	 * Short descriptions of the min, max and mean values
	 * of each measurement, for Points, Distances and Angles
	 */
	ArrayList<String> surfacePoiStats;
	ArrayList<String> surfaceDistanceStats;
	ArrayList<String> surfaceAngleStats;
	
	boolean hasPoiPlot = false;
	boolean hasDistancePlot = false;
	boolean hasAnglePlot = false;
	
	
	
	/**
	 * The user coordinate system transformation,
	 * applied to the point positions.
	 * 
	 * This CoSy may be null
	 */
	Matrix4d m_UserCoordinateSystem;



	/**
	 * Loads the provided jaw tracking record into internal Lists
	 * containing the Pose data and creates the plots for the
	 * point, distance and angle measurements.
	 * 
	 * @param measurements
	 * @param record the jaw tracking record, plots are only created if not null
	 * @param lowerGroupId
	 * @param userCoordinateSystem may be null
	 */
	public JTReportPlotGenerator(ArrayList<SurfaceMeasurement> measurements, Record record, int lowerGroupId, Matrix4d userCoordinateSystem) {
		this(measurements, record, lowerGroupId, userCoordinateSystem, false);
	}
	
	
	/**
	 * Loads the provided jaw tracking record into internal Lists
	 * containing the Pose data and creates the plots for the
	 * point, distance and angle measurements.
	 * 
	 * @param measurements
	 * @param record the jaw tracking record, plots are only created if not null
	 * @param lowerGroupId
	 * @param userCoordinateSystem may be null
	 * @param showFrame defines whether to show a frame which displays
	 * the plot content.
	 */
	public JTReportPlotGenerator(ArrayList<SurfaceMeasurement> measurements, Record record, int lowerGroupId, Matrix4d userCoordinateSystem, boolean showFrame) {
		
		m_Measurements = measurements;
		m_LowerGroupId = lowerGroupId;
		m_Record = record;
		m_UserCoordinateSystem = userCoordinateSystem;
		
		// Without a record no charts, datasets or stats lists are created, so the image and stats
		// getters will fail or return null in that case.
		if(m_Record == null) {
			return;
		}
		

		//The list of poses contained in the record
		m_PoseList = m_Record.getPoseList();
		
		//The collection of series to be added to each chart
		m_CollectionTimeX = new XYSeriesCollection(null);
		m_CollectionTimeY = new XYSeriesCollection(null);
		m_CollectionTimeZ = new XYSeriesCollection(null);
		m_CollectionX = new XYSeriesCollection(null);
		m_CollectionY = new XYSeriesCollection(null);
		m_CollectionZ = new XYSeriesCollection(null);
		m_CollectionDistance = new XYSeriesCollection(null);
		m_CollectionAngle = new XYSeriesCollection(null);
		
		
		//generate the plot displays for each measurement type
		
		//Create chart panels for collected points with standard axis labels (x,y,z coords)
		m_ChartPanelX = new ChartPanel(createLineChart(m_CollectionTimeX, "Lateral", ResImg3D.L_JT_CHART_LABEL_TIME, "X (mm)"));
		m_ChartPanelY = new ChartPanel(createLineChart(m_CollectionTimeY, "AP", ResImg3D.L_JT_CHART_LABEL_TIME, "Y (mm)"));
		m_ChartPanelZ = new ChartPanel(createLineChart(m_CollectionTimeZ, "Sup-Inf", ResImg3D.L_JT_CHART_LABEL_TIME, "Z (mm)"));
		
		//Assign plots to ChartPanels
		m_PlotX = m_ChartPanelX.getChart().getXYPlot();
		m_PlotY = m_ChartPanelY.getChart().getXYPlot();
		m_PlotZ = m_ChartPanelZ.getChart().getXYPlot();
		
		ImageTextTitle titleSagittal = new ImageTextTitle(ResImg3D.loadImage("i_view_left.png"), ResImg3D.L_SAGITTAL);
		m_EqualAxesChartPanelX = new ChartPanel(createScatterPlot(m_CollectionX, titleSagittal, "Y (mm)", "Z (mm)"));
		
		ImageTextTitle titleCoronal = new ImageTextTitle(ResImg3D.loadImage("i_view_front.png"), ResImg3D.L_CORONAL);
		m_EqualAxesChartPanelY = new ChartPanel(createScatterPlot(m_CollectionY, titleCoronal, "X (mm)", "Z (mm)"));
		
		ImageTextTitle titleAxial = new ImageTextTitle(ResImg3D.loadImage("i_view_down.png"), ResImg3D.L_AXIAL);
		m_EqualAxesChartPanelZ = new ChartPanel(createScatterPlot(m_CollectionZ, titleAxial, "X (mm)", "Y (mm)"));
		
		
		//Assign plots to YZ, XZ, XY ChartPanels
		m_EqualAxesPlotX = m_EqualAxesChartPanelX.getChart().getXYPlot();
		m_EqualAxesPlotY = m_EqualAxesChartPanelY.getChart().getXYPlot();
		m_EqualAxesPlotZ = m_EqualAxesChartPanelZ.getChart().getXYPlot();
		
		
		
		//Create chart panels for collected distances / angles
		m_ChartPanelDistance = new ChartPanel(createLineChart(m_CollectionDistance, ResImg3D.L_JT_CHART_LABEL_LENGTH, ResImg3D.L_JT_CHART_LABEL_TIME, ResImg3D.L_JT_CHART_LABEL_LENGTH + " (mm)"));
		m_ChartPanelAngle = new ChartPanel(createLineChart(m_CollectionAngle, ResImg3D.L_JT_CHART_LABEL_ANGLE, ResImg3D.L_JT_CHART_LABEL_TIME, ResImg3D.L_JT_CHART_LABEL_ANGLE + " °"));
		
		m_PlotDistance = m_ChartPanelDistance.getChart().getXYPlot();
		m_PlotAngle = m_ChartPanelAngle.getChart().getXYPlot();
		
		
		//for each Measurement, create new series.
		//A point measurement is split into X, Y and Z series,
		//each displayed inside its own chart.
		createDatasets();
		
		
		//for each Measurement, set according paint
		updateMeasurementColor();
		
		//Set the Axes Bounds for the scatter plots to be equal for all Axes,
		//based on the axis having the larger range.
		updateChartAxesBounds(m_CollectionX, m_EqualAxesPlotX);
		updateChartAxesBounds(m_CollectionY, m_EqualAxesPlotY);
		updateChartAxesBounds(m_CollectionZ, m_EqualAxesPlotZ);
		
		
		//Generate a panel holding the above created charts:
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		panel.add(m_ChartPanelX);
		panel.add(m_ChartPanelY);
		panel.add(m_ChartPanelZ);
		
		panel.add(m_EqualAxesChartPanelX);
		panel.add(m_EqualAxesChartPanelY);
		panel.add(m_EqualAxesChartPanelZ);
		
		panel.add(m_ChartPanelDistance);
		panel.add(m_ChartPanelAngle);
		
		if(showFrame) {
			//Display the panel in a custom JFrame
			JFrame frame = new JFrame("Jaw tracking record plot");
			
			frame.add(panel);
			
		
			frame.pack();
			frame.show();
			
			//Second frame showing a rendered image of the coronal chart
			try {
				JFreeChart chart = m_EqualAxesChartPanelY.getChart();
				BufferedImage imageTmp = chart.createBufferedImage(300, 300);
				
				JLabel tst = new JLabel(new ImageIcon(imageTmp));
				JFrame frame2 = new JFrame("Jaw tracking record plot #2");				
				frame2.add(tst);
				frame2.pack();
				frame2.show();
				
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
		}
	}
	
	
	/**
	 * Returns null if rendering throws; the exception is printed to standard output only.
	 */
	public BufferedImage getChartXImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_ChartPanelX.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	public BufferedImage getChartYImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_ChartPanelY.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	public BufferedImage getChartZImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_ChartPanelZ.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	
	public BufferedImage getEqualAxesChartXImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_EqualAxesChartPanelX.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	
	public BufferedImage getEqualAxesChartYImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_EqualAxesChartPanelY.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
		
	
	public BufferedImage getEqualAxesChartZImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_EqualAxesChartPanelZ.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	
	
	public BufferedImage getDistancePlotImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_ChartPanelDistance.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	
	public BufferedImage getAnglePlotImage(final int width, final int height) {
		BufferedImage image = null;
		try {
			JFreeChart chart = m_ChartPanelAngle.getChart();
			image = chart.createBufferedImage(width, height);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	
	
	public ArrayList<String> getSurfacePoiStats() {
		return surfacePoiStats;
	}
	
	public ArrayList<String> getSurfaceDistanceStats() {
		return surfaceDistanceStats;
	}
	
	public ArrayList<String> getSurfaceAngleStats() {
		return surfaceAngleStats;
	}
	
	
	public boolean hasPoiPlot() {
		return hasPoiPlot;
	}
	
	public boolean hasDistancePlot() {
		return hasDistancePlot;
	}
	
	public boolean hasAnglePlot() {
		return hasAnglePlot;
	}



	/**
	 * Fills the Datasets for the initialized DatasetVariables
	 */
	private void createDatasets() {
		surfacePoiStats = new ArrayList<String>();
		surfaceDistanceStats = new ArrayList<String>();
		surfaceAngleStats = new ArrayList<String>();
		
		//1 series for each measurement present in the canvas
		for(SurfaceMeasurement meas : m_Measurements) {
			
			CAnnotation anno = meas.getCAnnotation();
			if(anno == null) continue;
			
			//load the vertex information from the current CAnnotation
			Point3d[] verts = null;
			boolean[] shouldBeTransformed = null;
			if(anno.getVertices() != null && anno.getVertices().size() > 0) {
				verts = new Point3d[anno.getVertices().size()];
				shouldBeTransformed = new boolean[anno.getVertices().size()];
				if(verts != null) {
					
					for(int i = 0; i < verts.length; i++) {
						AnnotationVertex v = anno.getVertices().get(i);						
						
						// Vertex coordinates are divided by 1000 before use; the charts label all
						// positions and lengths in mm, so the plotted values are in these scaled
						// units.
						verts[i] = new Point3d(v.getX() / 1000d, v.getY() / 1000d, v.getZ() / 1000d);
						
						if(v.getSurfaceOverlayID() == m_LowerGroupId) {
							shouldBeTransformed[i] = true;
						} else {
							shouldBeTransformed[i] = false;
						}
						
					}
				}
			}
			
			
			//measurements without vertices are skipped
			if(verts != null)
			{
				// Only the first vertex of a point measurement is used; any further vertices are
				// ignored.
				if(anno.getType() == 61) { //point measurement
					hasPoiPlot = true;
					
					XYSeries seriesTimeX = new XYSeries(meas.getCAnnotation().getText(), false);
					XYSeries seriesTimeY = new XYSeries(meas.getCAnnotation().getText(), false);
					XYSeries seriesTimeZ = new XYSeries(meas.getCAnnotation().getText(), false);
					
					XYSeries seriesX = new XYSeries(meas.getCAnnotation().getText(), false);
					XYSeries seriesY = new XYSeries(meas.getCAnnotation().getText(), false);
					XYSeries seriesZ = new XYSeries(meas.getCAnnotation().getText(), false);

					Matrix4d transformMat = new Matrix4d();
					Matrix4d userOffsetTransformMat = new Matrix4d();
					
					double avgX = 0;
					double avgY = 0;
					double avgZ = 0;
					int nrEntries = 0;
										
					Point3d zeroOffset = null; //zero offset will be set upon first loaded entry.
					//to only be defined ONCE
					
					//for each Pose, transform the point to its position and
					//add it at the pose time on the X axis
					for(Pose pose : m_PoseList) {
						
						// The same lower jaw matrix is applied to every vertex flagged in
						// shouldBeTransformed; vertices on other overlays stay at their stored
						// position for every pose.
						Matrix4d thisPoseMat = pose.m_LowerMat; //This 3d-matrix transforms the current vertex,
						//according to the current Pose.
						
						//get changed point position, according to pose
						Point3d pointDisplayableX = new Point3d(verts[0]);
						
						//only transform point, if in lower part
						if(shouldBeTransformed[0]) {
							// Matrix4d.transform on a Point3d applies rotation and translation in
							// place, so a fresh copy of the vertex is made for each pose to keep
							// verts unchanged.
							thisPoseMat.transform(pointDisplayableX);
						}
						
						
						//apply the user-defined coordinate system, if any,
						//so that the time-series values are also affected
						if(m_UserCoordinateSystem != null) {
							// The user coordinate system is applied after the pose transform, so
							// it acts on the moved point; distances and angles below skip this
							// step, which keeps them unchanged only if the matrix is rigid.
							m_UserCoordinateSystem.transform(pointDisplayableX);
						}
						
						
						//init on first loop run
						if(zeroOffset == null) {
							zeroOffset = new Point3d(pointDisplayableX);
						}
						
						// Pose time goes on the X axis; the series were created with autoSort
						// false, so points keep the pose list order rather than being sorted by
						// time.
						seriesTimeX.add(pose.getTime(), pointDisplayableX.x);
						seriesTimeY.add(pose.getTime(), pointDisplayableX.y);
						seriesTimeZ.add(pose.getTime(), pointDisplayableX.z);
						
						avgX += pointDisplayableX.x;
						avgY += pointDisplayableX.y;
						avgZ += pointDisplayableX.z;
						nrEntries++;
						
						
						
						//add to series relative to the first position
						//YZ for sagittal, XZ for coronal, XY for axial plot
						seriesX.add(pointDisplayableX.y - zeroOffset.y, pointDisplayableX.z - zeroOffset.z);
						seriesY.add(pointDisplayableX.x - zeroOffset.x, pointDisplayableX.z - zeroOffset.z);
						seriesZ.add(pointDisplayableX.x - zeroOffset.x, pointDisplayableX.y - zeroOffset.y);

					}
						
					// If m_PoseList is empty, nrEntries stays 0 and these divisions yield NaN, so
					// the mean shown in the stats is NaN rather than an exception.
					avgX = avgX / nrEntries;
					avgY = avgY / nrEntries;
					avgZ = avgZ / nrEntries;
						
						
					String annoText = meas.getCAnnotation().getText();
										
					// Min and max are taken per axis independently, so the reported minimum and
					// maximum positions are generally not positions the point ever occupied.
					String pointStats = annoText + ": <br/>" + "Minimum position (x,y,z): " + roundToX(seriesTimeX.getMinY(), 1) + ", " + roundToX(seriesTimeY.getMinY(), 1) + ", " + roundToX(seriesTimeZ.getMinY(), 1) + "mm"
									+ " <br/>" + "Maximum position (x,y,z): " + roundToX(seriesTimeX.getMaxY(), 1) + ", " + roundToX(seriesTimeY.getMaxY(), 1) + ", " + roundToX(seriesTimeZ.getMaxY(), 1) + "mm"
									+ " <br/>" + "Mean position (x,y,z): " + roundToX(avgX, 1) + ", " + roundToX(avgY, 1) + ", " + roundToX(avgZ, 1) + "mm";
					
					
					
					
					//add stats to label
					surfacePoiStats.add(pointStats);		
					
					
					
					//TIME
					//run-through of the measurement series is done
					m_CollectionTimeX.addSeries(seriesTimeX);
					m_CollectionTimeY.addSeries(seriesTimeY);
					m_CollectionTimeZ.addSeries(seriesTimeZ);
					//X/Time, Y/Time, Z/Time


					
					//POS
					//run-through of the measurement series is done
					m_CollectionX.addSeries(seriesX);
					m_CollectionY.addSeries(seriesY);
					m_CollectionZ.addSeries(seriesZ);
					//Y/Z or X/Z or X/Y
					
				} else if(anno.getType() == 62) { //distance measurement
					//distances consist of 2 points
					hasDistancePlot = true;
					XYSeries seriesDistance = new XYSeries(meas.getCAnnotation().getText(), false);
					
					Matrix4d transformMat = new Matrix4d();
					Matrix4d userOffsetTransformMat = new Matrix4d();
					
					double avgDistance = 0d;
					int nrEntries = 0;
					
					//for each Pose, get the length at the pose time
					for(Pose pose : m_PoseList) {
						
						Matrix4d thisPoseMat = pose.m_LowerMat;
						
						
						
						// A distance measurement needs at least two vertices; verts[1] is read
						// without checking the array length.
						Point3d pointDisplayableX = new Point3d(verts[0]);
						Point3d pointDisplayableY = new Point3d(verts[1]);
						//only transform points, if in lower part
						if(shouldBeTransformed[0]) {
							thisPoseMat.transform(pointDisplayableX);
						}
						if(shouldBeTransformed[1]) {
							thisPoseMat.transform(pointDisplayableY);
						}
						
												
						// The length is taken between the pose-transformed points, so it only
						// changes over time when exactly one of the two vertices lies on the lower
						// jaw overlay.
						double length = pointDisplayableX.distance(pointDisplayableY);
						
						
						seriesDistance.add(pose.getTime(), length);
						
						avgDistance += length;
						nrEntries++;
						
					}
					
					avgDistance = avgDistance / nrEntries;
					
					
					String annoText = meas.getCAnnotation().getText();
					
					
					String distanceStats = annoText + ": <br/>" + "Length min: " + roundToX(seriesDistance.getMinY(), 1) + "mm max: " + roundToX(seriesDistance.getMaxY(), 1) + "mm" + " mean: " + roundToX(avgDistance, 1) + "mm";
					
					//add stats to label
					surfaceDistanceStats.add(distanceStats);		
					
					//run-through of the measurement series is done
					m_CollectionDistance.addSeries(seriesDistance);
				} else if(anno.getType() == 63) { //angle measurement
					hasAnglePlot = true;
					XYSeries seriesAngle = new XYSeries(meas.getCAnnotation().getText(), false);
					
					Matrix4d transformMat = new Matrix4d();
					Matrix4d userOffsetTransformMat = new Matrix4d();
					
					double avgAngle = 0d;
					int nrEntries = 0;
					
					for(Pose pose : m_PoseList) {
						
						Matrix4d thisPoseMat = pose.m_LowerMat;
						// An angle measurement needs at least three vertices; verts[0] is the apex
						// and the angle is measured between the rays to verts[1] and verts[2].
						Point3d pointDisplayableX = new Point3d(verts[0]);
						Point3d pointDisplayableY = new Point3d(verts[1]);
						Point3d pointDisplayableZ = new Point3d(verts[2]);
						//only transform points, if in lower part
						if(shouldBeTransformed[0]) {
							thisPoseMat.transform(pointDisplayableX);
						}
						if(shouldBeTransformed[1]) {
							thisPoseMat.transform(pointDisplayableY);
						}
						if(shouldBeTransformed[2]) {
							thisPoseMat.transform(pointDisplayableZ);
						}
						
						
						Vector3d vec1 = new Vector3d(pointDisplayableY.x - pointDisplayableX.x, pointDisplayableY.y - pointDisplayableX.y, pointDisplayableY.z - pointDisplayableX.z);
						Vector3d vec2 = new Vector3d(pointDisplayableZ.x - pointDisplayableX.x, pointDisplayableZ.y - pointDisplayableX.y, pointDisplayableZ.z - pointDisplayableX.z);
						
						//angle between vectors in Radian
						double angle = vec1.angle(vec2);
						
						// Converts radians to degrees: 0.5236 rad gives about 30.0°.
						angle = (angle / Math.PI) * 180d;
						
						
						
						seriesAngle.add(pose.getTime(), angle);
						
						avgAngle += angle;
						nrEntries++;
					}
					
					avgAngle = avgAngle / nrEntries;
					
					
					String annoText = meas.getCAnnotation().getText();
					
					
					String angleStats = annoText + ": <br/>" + "Angle min: " + roundToX(seriesAngle.getMinY(), 1) + "° max: " + roundToX(seriesAngle.getMaxY(), 1) + "° mean: " + roundToX(avgAngle, 1) + "°";
					
					//add stats to label
					surfaceAngleStats.add(angleStats);
					
					

					//run-through of the measurement series is done
					m_CollectionAngle.addSeries(seriesAngle);
					
				}
			}
			
		}
		
	}
	
	
	public static void main(String[] args) {
		
		double x = roundToX(123.456,1);
		System.out.println("test: " + x);
	}
	
	
	/**
	 * Rounds a double-value to just one decimal for display purpose
	 * @param val
	 * @return
	 */
	private static double roundToX(double val) {
		return roundToX(val, 1);
	}
	
	
	private static double roundToX(double val, int decPlaces) {
		// new BigDecimal(double) uses the exact binary value, so a halfway case such as 0.05
		// written as a double may round down; 123.456 with one place gives 123.5.
		if(Double.isNaN(val) || Double.isInfinite(val)) {
			return val;
		}
		return new BigDecimal(val).setScale(decPlaces, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	
	
	/**
	 * Sets the axis range to have the same range for both
	 * x and y displayed values.
	 * So that X has the same unit dimensions shown as Y, no matter
	 * how the provided chart frame was initially set (1:1 ratio for XY axis)
	 * @param collection the collection of series involved
	 * @param plot the plot whose axes are adjusted
	 */
	private void updateChartAxesBounds(XYSeriesCollection collection, XYPlot plot) {
		if(collection == null || plot == null) {
			return;
		}
		
		
		// These ranges come from the axes' auto range over the data added by createDatasets, so
		// this method must run after the datasets are filled.
		Range yAxisRange = plot.getRangeAxis().getRange();
		Range xAxisRange = plot.getDomainAxis().getRange();
		
		if(plot != null) {
			
			double yAxisLowerBound = -5;
			double yAxisUpperBound = 5;
			
			double xAxisLowerBound = -5;
			double xAxisUpperBound = 5;
			
			
			if(yAxisRange != null && xAxisRange != null) {
				double yAxisSpan = Math.abs(yAxisRange.getUpperBound() - yAxisRange.getLowerBound());
				double xAxisSpan = Math.abs(xAxisRange.getUpperBound() - xAxisRange.getLowerBound());
				
				double yCenter = yAxisRange.getCentralValue();
				double xCenter = xAxisRange.getCentralValue();
				
				//use a fixed span of 10 around the centers if both spans are not larger than 10
				if(xAxisSpan > 10 || yAxisSpan > 10) {
					if(xAxisSpan > yAxisSpan) {
						//set y-axis range to x-axis range
						yAxisLowerBound = yCenter - xAxisSpan / 2d;
						yAxisUpperBound = yCenter + xAxisSpan / 2d;
						
						xAxisLowerBound = xCenter - xAxisSpan / 2d;
						xAxisUpperBound = xCenter + xAxisSpan / 2d;
					} else {
						//set x-axis range to y-axis range
						yAxisLowerBound = yCenter - yAxisSpan / 2d;
						yAxisUpperBound = yCenter + yAxisSpan / 2d;
						
						xAxisLowerBound = xCenter - yAxisSpan / 2d;
						xAxisUpperBound = xCenter + yAxisSpan / 2d;
					}
				} else {
					yAxisLowerBound = yCenter - 5;
					yAxisUpperBound = yCenter + 5;
					
					xAxisLowerBound = xCenter - 5;
					xAxisUpperBound = xCenter + 5;
				}
								
				// Setting explicit bounds turns off auto range for the axis, so later data changes
				// will not rescale these scatter plots.
				plot.getRangeAxis().setLowerBound(yAxisLowerBound);
				plot.getRangeAxis().setUpperBound(yAxisUpperBound);
				
				plot.getDomainAxis().setLowerBound(xAxisLowerBound);
				plot.getDomainAxis().setUpperBound(xAxisUpperBound);
			}
			
		}
	}
	
	
	
	/**
	 * Adds the characteristic color for Measurement.
	 */
	private void updateMeasurementColor() {
		// One renderer per chart type is shared by the time chart and the matching scatter chart,
		// so a series index gets the same colour in both.
		DeviationRenderer triangles = new DeviationRenderer(true, false);
		DeviationRenderer squares = new DeviationRenderer(true, false);
		DeviationRenderer absolute = new DeviationRenderer(true, false);
		
		for(int i = 0; i < m_CollectionX.getSeriesCount(); i++) {
			Comparable key = m_CollectionX.getSeriesKey(i);
			
			//compare keys with surface measurements
			for(SurfaceMeasurement meas : m_Measurements) {
				
				if(meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 61) {
					// Series are matched to measurements by key, which is the annotation text;
					// measurements with equal text therefore get the colour of the last matching
					// measurement.
					if(key.equals(meas.getSeries().getSeriesX().getKey())) {
						
						triangles.setSeriesPaint(i, meas.getCAnnotation().getColor());
						
						squares.setSeriesPaint(i, meas.getCAnnotation().getColor());
						
						absolute.setSeriesPaint(i, meas.getCAnnotation().getColor());
						
						// The renderers are only installed when at least one key matches;
						// otherwise the charts keep the renderers set when they were created.
						m_PlotX.setRenderer(triangles);
						m_PlotY.setRenderer(squares);
						m_PlotZ.setRenderer(absolute);
						
						m_EqualAxesPlotX.setRenderer(triangles);
						m_EqualAxesPlotY.setRenderer(squares);
						m_EqualAxesPlotZ.setRenderer(absolute);
					}
				}
				
			}
		}
		
		DeviationRenderer distanceRenderer = new DeviationRenderer(true, false);
		
		for(int i = 0; i < m_CollectionDistance.getSeriesCount(); i++) {
			Comparable key = m_CollectionDistance.getSeriesKey(i);
			
			//compare keys with surface measurements
			for(SurfaceMeasurement meas : m_Measurements) {
				
				if(meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 62) {
					if(key.equals(meas.getSeries().getSeriesDistance().getKey())) {
						
						distanceRenderer.setSeriesPaint(i, meas.getCAnnotation().getColor());
						
						m_PlotDistance.setRenderer(distanceRenderer);
					}
				}
			}
		}
		
		DeviationRenderer angleRenderer = new DeviationRenderer(true, false);
		
		for(int i = 0; i < m_CollectionAngle.getSeriesCount(); i++) {
			Comparable key = m_CollectionAngle.getSeriesKey(i);
			
			//compare keys with surface measurements
			for(SurfaceMeasurement meas : m_Measurements) {
				
				if(meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 63) {
					if(key.equals(meas.getSeries().getSeriesAngle().getKey())) {
						
						angleRenderer.setSeriesPaint(i, meas.getCAnnotation().getColor());
						
						m_PlotAngle.setRenderer(angleRenderer);
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Creates a line chart for the given dataset.
	 * 
	 * @param dataset  the dataset.
	 * 
	 * @return the line chart.
	 */
	private static JFreeChart createLineChart(XYSeriesCollection dataset, String chartLabel , String xAxisLabel, String yAxisLabel) {
		
        JFreeChart chart = ChartFactory.createXYLineChart(
            chartLabel,      // chart title
            xAxisLabel,                      // x axis label
            yAxisLabel,                      // y axis label
            dataset,                  // data
            PlotOrientation.VERTICAL,
            true,                     // include legend
            true,                     // tooltips
            false                     // urls
        );
        
      //Set Chart Colors --> The Chart Theme must have been applied!
		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.getLegend().setItemPaint(Color.BLACK);
		chart.getXYPlot().setBackgroundAlpha(0.5f);
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		chart.getXYPlot().setOutlinePaint(Color.BLACK);
		chart.getXYPlot().setRangeGridlinesVisible(true);
		chart.getXYPlot().setDomainGridlinesVisible(true);
		chart.getXYPlot().setRangeGridlinePaint(Color.BLACK);
		chart.getXYPlot().setDomainGridlinePaint(Color.BLACK);

		NumberAxis xAxis = (NumberAxis) chart.getXYPlot().getDomainAxis();
		xAxis.setAutoRange(true);
		xAxis.setLabelPaint(Color.BLACK);
		xAxis.setTickLabelPaint(Color.BLACK);

		NumberAxis yAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
		yAxis.setAutoRange(true);
		yAxis.setAutoRangeIncludesZero(false);
		// A minimum auto range of 5 keeps near-constant series from being stretched so that tiny
		// jitter fills the whole chart.
		yAxis.setAutoRangeMinimumSize(5d);
		
		yAxis.setLabelPaint(Color.BLACK);
		yAxis.setTickLabelPaint(Color.BLACK);
		
		return chart;
	}
	
	
    private static JFreeChart createScatterPlot(XYDataset dataset, ImageTextTitle imgTextTitle, String xAxisLabel, String yAxisLabel) {

        // Shapes only, no connecting lines: each pose appears as a separate marker in the scatter
        // plot.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
        
        XYPlot plot = new XYPlot(dataset, new NumberAxis(xAxisLabel), new NumberAxis(yAxisLabel), renderer);
        plot.setOrientation(PlotOrientation.VERTICAL);

        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        // The chart theme is applied before the colour settings below, because applying the theme
        // would overwrite them.
        ChartFactory.getChartTheme().apply(chart);
    	chart.addSubtitle(imgTextTitle);
        
    	  //Set Chart Colors --> The Chart Theme must have been applied!
		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.getLegend().setItemPaint(Color.BLACK);
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		chart.getXYPlot().setOutlinePaint(Color.BLACK);
		chart.getXYPlot().setRangeGridlinesVisible(true);
		chart.getXYPlot().setDomainGridlinesVisible(true);
		chart.getXYPlot().setRangeGridlinePaint(Color.BLACK);
		chart.getXYPlot().setDomainGridlinePaint(Color.BLACK);
		
		
		
		NumberAxis xAxis = (NumberAxis) chart.getXYPlot().getDomainAxis();
		xAxis.setLabelPaint(Color.BLACK);
		xAxis.setTickLabelPaint(Color.BLACK);

		
		NumberAxis yAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
		yAxis.setLabelPaint(Color.BLACK);
		yAxis.setTickLabelPaint(Color.BLACK);
		
		
        return chart;
    }
    
    
    


}
