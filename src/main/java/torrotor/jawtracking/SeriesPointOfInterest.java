/*
 * Tracks one measurement vertex as a moving point and keeps two views of it:
 * coordinate-versus-time series, and three planar projections relative to the first recorded
 * position. delayedAdd transforms a copy of the vertex and queues it with its time. It applies the
 * lower matrix only when the vertex's group flag is set, then always applies the upper matrix, and
 * it fixes m_SeriesCenter on the first sample. completeDelayedAdd drains the queue into all six
 * series. clearSeries resets the series together with the center, so the next sample becomes the
 * new origin.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;

public class SeriesPointOfInterest extends MeasurementSeries{

	private class TransformedPointTimePair
	{
		public Point3d m_p;
		public double m_time;
		
		public TransformedPointTimePair(Point3d p, double time)
		{
			m_p = p;
			m_time = time;
		}
	}
	
	/**
	 * Origin for the spatial series; set from the first transformed sample and kept until
	 * clearSeries.
	 */
	private Point3d m_SeriesCenter;
	
	private XYSeries m_SeriesX;
	private XYSeries m_SeriesY;
	private XYSeries m_SeriesZ;
	
	private XYSeries m_TimeSeriesX;
	private XYSeries m_TimeSeriesY;
	private XYSeries m_TimeSeriesZ;	
	private List<TransformedPointTimePair> m_DelayedAddList;
	
	public SeriesPointOfInterest(CAnnotation anno, int movedPoint)
	{
		super(anno, movedPoint);
		// autoSort is off, so points stay in insertion order and a trajectory is drawn as traced
		// rather than sorted by x.
		m_SeriesX = new XYSeries(m_CAnnotation.getText(),false);
		m_SeriesY = new XYSeries(m_CAnnotation.getText(),false);
		m_SeriesZ = new XYSeries(m_CAnnotation.getText(),false);
		m_TimeSeriesX = new XYSeries(m_CAnnotation.getText(),false);
		m_TimeSeriesY = new XYSeries(m_CAnnotation.getText(),false);
		m_TimeSeriesZ = new XYSeries(m_CAnnotation.getText(), false);
		// Only the time series are capped; the spatial series keep growing.
		m_TimeSeriesX.setMaximumItemCount(m_MaxNumberOfSamples);
		m_TimeSeriesY.setMaximumItemCount(m_MaxNumberOfSamples);
		m_TimeSeriesZ.setMaximumItemCount(m_MaxNumberOfSamples);
		m_DelayedAddList = Collections.synchronizedList(new ArrayList<TransformedPointTimePair>());
	}
	
	@Override
	public void delayedAdd(Matrix4d lower, Matrix4d upper,  double time)
	{
		Point3d transformedPoint = new Point3d(m_Vertices[0]);
		if (m_GroupLower[0])
			lower.transform(transformedPoint);
		// Lower is applied before upper, so the upper transform acts on the already moved point.
		upper.transform(transformedPoint);
		if (m_SeriesCenter == null)
			m_SeriesCenter = new Point3d(transformedPoint);
		m_DelayedAddList.add(new TransformedPointTimePair(transformedPoint, time));
	}
	
	@Override
	public void delayedAdd(ArrayList<Pose> orderedList, Matrix4d upperMat)
	{
		for(Pose pose : orderedList){
			Point3d transformedPoint = new Point3d(m_Vertices[0]);
			if (m_GroupLower[0])
				pose.m_LowerMat.transform(transformedPoint);
			upperMat.transform(transformedPoint);
			if (m_SeriesCenter == null)
				m_SeriesCenter = new Point3d(transformedPoint);
			m_DelayedAddList.add(new TransformedPointTimePair(transformedPoint, pose.m_time));
		}
	}
	
	@Override
	public void completeDelayedAdd(JTChartPanel.GraphMode mode)
	{
			// lastPoint is local to this call, so the first queued sample of every batch always
			// reaches the spatial series.
			Point3d lastPoint = null;
			for(TransformedPointTimePair pair : m_DelayedAddList){
				m_TimeSeriesX.add(pair.m_time, pair.m_p.x);
				m_TimeSeriesY.add(pair.m_time, pair.m_p.y);
				m_TimeSeriesZ.add(pair.m_time, pair.m_p.z);
				// Only add to the spatial series when the point has moved more than 0.1
				if ((lastPoint == null) || lastPoint.distance(pair.m_p) > 0.1){
					// m_SeriesX plots the (y, z) projection, m_SeriesY (x, z) and m_SeriesZ (x,
					// y), each offset by the center.
					m_SeriesX.add(pair.m_p.y-m_SeriesCenter.y,pair.m_p.z-m_SeriesCenter.z);
					m_SeriesY.add(pair.m_p.x-m_SeriesCenter.x,pair.m_p.z-m_SeriesCenter.z);
					m_SeriesZ.add(pair.m_p.x-m_SeriesCenter.x,pair.m_p.y-m_SeriesCenter.y);
					// lastPoint advances only on kept points, so samples at x=0, 0.05 and 0.2 are
					// kept, skipped and kept: 0.2 is compared with 0, not with 0.05.
					lastPoint = new Point3d(pair.m_p);
				}
			}
			m_DelayedAddList.clear();
	}
	
	@Override
	public void updateSeriesKey()
	{
		m_TimeSeriesX.setKey(m_CAnnotation.getText());
		m_TimeSeriesY.setKey(m_CAnnotation.getText());
		m_TimeSeriesZ.setKey(m_CAnnotation.getText());
		m_SeriesX.setKey(m_CAnnotation.getText());
		m_SeriesY.setKey(m_CAnnotation.getText());
		m_SeriesZ.setKey(m_CAnnotation.getText());
	}
	
	public XYSeries getSeriesX()
	{
		return m_SeriesX;
	}
	public XYSeries getSeriesY()
	{
		return m_SeriesY;
	}
	public XYSeries getSeriesZ()
	{
		return m_SeriesZ;
	}
	
	public XYSeries getTimeSeriesX()
	{
		return m_TimeSeriesX;
	}
	public XYSeries getTimeSeriesY()
	{
		return m_TimeSeriesY;
	}
	public XYSeries getTimeSeriesZ()
	{
		return m_TimeSeriesZ;
	}
	
	public void clearSeries()
	{
		m_SeriesX.clear();
		m_SeriesY.clear();
		m_SeriesZ.clear();
		m_TimeSeriesX.clear();
		m_TimeSeriesY.clear();
		m_TimeSeriesZ.clear();
		m_DelayedAddList.clear();
		m_SeriesCenter = null;
	}
	
	@Override
	public XYSeries getSeriesDistance()
	{
		return null;
	}
	
	@Override
	public XYSeries getSeriesAngle()
	{
		return null;
	}
	
	@Override
	public void computeDistance(Matrix4d lower)
	{
	}
	
	@Override
	public void computeAngle(Matrix4d lower)
	{
	}

}
