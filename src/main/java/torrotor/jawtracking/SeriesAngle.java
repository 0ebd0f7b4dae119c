/*
 * Records the angle between two edges of a three-vertex measurement as a degrees-over-time series.
 * Each delayedAdd overload computes the angle for one or more lower matrices into the inherited
 * m_Meas and queues it with its time. completeDelayedAdd later copies the queue into
 * m_SeriesAngle. The distance and coordinate getters return null and computeDistance does nothing.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;

public class SeriesAngle extends MeasurementSeries{

	private class AngleTimePair
	{
		public double m_Angle;
		public double m_Time;
		
		public AngleTimePair(double dist, double time)
		{
			m_Angle = dist;
			m_Time = time;
		}
	}
	
	private XYSeries m_SeriesAngle;
	private List<AngleTimePair> m_DelayedAddListAngle;
	
	public SeriesAngle(CAnnotation anno, int movedPoint)
	{
		super(anno, movedPoint);
		m_SeriesAngle = new XYSeries(m_CAnnotation.getText());
		// Once the cap is reached, each new sample pushes out the oldest one.
		m_SeriesAngle.setMaximumItemCount(m_MaxNumberOfSamples);
		m_DelayedAddListAngle = Collections.synchronizedList(new ArrayList<AngleTimePair>());
	}
	
	@Override
	public void delayedAdd(Matrix4d lower, Matrix4d upper,  double time)
	{
		// computeAngle must run first, because it writes m_Meas, which the next line reads.
		computeAngle(lower);
		m_DelayedAddListAngle.add(new AngleTimePair(m_Meas, time));
	}
	
	@Override
	public void delayedAdd(ArrayList<Pose> orderedList, Matrix4d upperMat)
	{
		for(Pose pose : orderedList){
			computeAngle(pose.m_LowerMat);
			// Each pose supplies its own lower matrix and its own timestamp.
			m_DelayedAddListAngle.add(new AngleTimePair(m_Meas, pose.m_time));
		}
	}
	
	@Override
	public void completeDelayedAdd(JTChartPanel.GraphMode mode)
	{		
			for(AngleTimePair pair : m_DelayedAddListAngle){
				// Only XT mode adds points; in any other mode the queued angles are discarded by
				// the clear below.
				if (mode == JTChartPanel.GraphMode.XT)
				{
					m_SeriesAngle.add(pair.m_Time, pair.m_Angle);
				}
			}
			m_DelayedAddListAngle.clear();
	}
	
	@Override
	public void computeAngle(Matrix4d lower)
	{
		Point3d v1 = new Point3d(m_Vertices[0]);
		Point3d v2 = new Point3d(m_Vertices[1]);
		Point3d v3 = new Point3d(m_Vertices[2]);
		
		// Only vertices flagged in m_GroupLower move with the lower matrix; the rest keep their
		// stored position.
		if (m_GroupLower[0]) lower.transform(v1);
		if (m_GroupLower[1]) lower.transform(v2);
		if (m_GroupLower[2]) lower.transform(v3);
		
		Vector3d vector1 = new Vector3d(v2.x-v1.x,v2.y-v1.y,v2.z-v1.z);
		Vector3d vector2 = new Vector3d(v3.x-v1.x,v3.y-v1.y,v3.z-v1.z);
		// Vertex 0 is the apex: with v1=(0,0,0), v2=(1,0,0) and v3=(0,1,0), angle returns pi/2
		// radians, which becomes 90 degrees.
		m_Meas = vector1.angle(vector2)/Math.PI*180;
	}
	
	@Override
	public XYSeries getSeriesAngle()
	{
		return m_SeriesAngle;
	}
	
	@Override
	public XYSeries getSeriesDistance()
	{
		return null;
	}
	
	@Override
	public void computeDistance(Matrix4d lower)
	{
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
		m_SeriesAngle.clear();
		// Also drops queued samples, so a later completeDelayedAdd cannot refill the cleared
		// series.
		m_DelayedAddListAngle.clear();
	}
	
	@Override
	public void updateSeriesKey()
	{
		m_SeriesAngle.setKey(m_CAnnotation.getText());
	}


	public void updateMeasCoordinateTfx(Transform3D modelTfx) {
		
		
	}
	
}
