/*
 * Records the distance between two measurement vertices as a value-over-time series. delayedAdd
 * computes the distance for a lower matrix into the inherited m_Meas and queues it with its time.
 * completeDelayedAdd moves the queued values into m_SeriesDistance. The angle and coordinate
 * getters return null and computeAngle does nothing.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;

public class SeriesDistance extends MeasurementSeries{

	private class DistanceTimePair
	{
		public double m_Distance;
		public double m_Time;
		
		public DistanceTimePair(double dist, double time)
		{
			m_Distance = dist;
			m_Time = time;
		}
	}
	
	private XYSeries m_SeriesDistance;
	private List<DistanceTimePair> m_DelayedAddListDistance;
	
	public SeriesDistance(CAnnotation anno, int movedPoint)
	{
		super(anno, movedPoint);
		m_SeriesDistance = new XYSeries(m_CAnnotation.getText());
		// Once the cap is reached, each new sample pushes out the oldest one.
		m_SeriesDistance.setMaximumItemCount(m_MaxNumberOfSamples);
		m_DelayedAddListDistance = Collections.synchronizedList(new ArrayList<DistanceTimePair>());
	}
	
	@Override
	public void delayedAdd(Matrix4d lowerMat,Matrix4d upperMat, double time)
	{
		// computeDistance must run first, because it writes m_Meas, which the next line reads.
		computeDistance(lowerMat);
		m_DelayedAddListDistance.add(new DistanceTimePair(m_Meas, time));
	}
	
	public void delayedAdd(ArrayList<Pose> orderedList, Matrix4d upperMat)
	{
		// Each pose is measured with its own lower matrix and stamped with its own time.
		for(Pose pose : orderedList){
			computeDistance(pose.m_LowerMat);
			m_DelayedAddListDistance.add(new DistanceTimePair(m_Meas, pose.m_time));
		}
	}
	
	@Override
	public void completeDelayedAdd(JTChartPanel.GraphMode mode)
	{
			for(DistanceTimePair pair : m_DelayedAddListDistance){
				// Only XT mode adds points; in any other mode the queued distances are discarded
				// by the clear below.
				if (mode == JTChartPanel.GraphMode.XT)
				{
					m_SeriesDistance.add(pair.m_Time, pair.m_Distance);
				}
			}
			m_DelayedAddListDistance.clear();
	}
	
	@Override
	public void computeDistance(Matrix4d lower)
	{		
		Point3d p1 = new Point3d(m_Vertices[0]);
		Point3d p2 = new Point3d(m_Vertices[1]);
		
		// Only vertices flagged in m_GroupLower move with the lower matrix; the other keeps its
		// stored position.
		if (m_GroupLower[0]) lower.transform(p1);
		if (m_GroupLower[1]) lower.transform(p2);
		
		
		// Euclidean distance between the two possibly moved points; for (0,0,0) and (3,4,0) it
		// gives 5.
		m_Meas = p1.distance(p2);
	}
	
	@Override
	public void computeAngle(Matrix4d lower)
	{
	}
	
	@Override
	public XYSeries getSeriesDistance()
	{
		return m_SeriesDistance;
	}
	
	@Override
	public XYSeries getSeriesAngle()
	{
		return null;
	}
	
	@Override
	public XYSeries getSeriesX()
	{
		return null;
	}
	public XYSeries getSeriesY()
	{
		return null;
	}
	public XYSeries getSeriesZ()
	{
		return null;
	}
	
	public XYSeries getTimeSeriesX()
	{
		return null;
	}
	public XYSeries getTimeSeriesY()
	{
		return null;
	}
	public XYSeries getTimeSeriesZ()
	{
		return null;
	}
	
	public void clearSeries()
	{
		m_SeriesDistance.clear();
		m_DelayedAddListDistance.clear();
	}
	
	@Override
	public void updateSeriesKey()
	{
		m_SeriesDistance.setKey(m_CAnnotation.getText());
	}

	public void updateMeasCoordinateTfx(Transform3D modelTfx) {
		
		
	}	
}
