/*
 * Holds one tracked 3D point with its display sphere, colour, comment and three JFreeChart series.
 * delayedAdd transforms a copy of the point and queues it with its time in a synchronized list, so
 * it can run on a different thread from the one that drains the queue. completeDelayedAdd then
 * writes each queued sample into the series for the chosen graph mode and empties the queue.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jfree.data.xy.XYSeries;

public class PointOfInterest {
/**
 * One queued sample: the already transformed point and the time it belongs to.
 */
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
	
	private int m_Id;
	private Point3d m_Point;
	private Color m_Color;
	private String m_Comment = "";
	private Sphere m_Sphere;
	private boolean m_Selected = true;
	
	private XYSeries m_SeriesX;
	private XYSeries m_SeriesY;
	private XYSeries m_SeriesZ;
	private List<TransformedPointTimePair> m_DelayedAddList;
	
	public static enum GraphMode{XY, XT};
	
	public PointOfInterest(String comment, Point3d p)
	{
		m_Sphere = new Sphere(1.5f);
		m_Point = p;
		m_Color = new Color(0.8f,0.2f,0.2f);
		m_Comment = comment;
		
		// The three series are keyed by the comment given here; a later setComment call does not
		// rename them.
		m_SeriesX = new XYSeries(m_Comment);
		m_SeriesY = new XYSeries(m_Comment);
		m_SeriesZ = new XYSeries(m_Comment);
		m_DelayedAddList = Collections.synchronizedList(new ArrayList<TransformedPointTimePair>());
	}
	
	public int getId()
	{
		return m_Id;
	}
	
	public Point3d getPoint()
	{
		return m_Point;
	}
	public void setSelected(boolean b)
	{
		m_Selected = b;
	}
	public boolean getSelected()
	{
		return m_Selected;
	}
	public void setColor(Color c)
	{
		m_Color = c;
	}
	public Color getColor()
	{
		return m_Color;
	}
	public void setComment(String c)
	{
		m_Comment = c;
	}
	public String getComment()
	{
		return m_Comment;
	}
	public Sphere getSphere()
	{
		return m_Sphere;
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
	
	public void delayedAdd(Matrix4d lowerMat, double time)
	{
		// Works on a copy so the transform leaves m_Point itself unchanged.
		Point3d transformedPoint = new Point3d(this.getPoint());
		lowerMat.transform(transformedPoint);
		m_DelayedAddList.add(new TransformedPointTimePair(transformedPoint, time));
	}
	
	public void completeDelayedAdd(GraphMode mode)
	{
		// Locking the synchronized list on itself keeps delayedAdd from adding while the queue is
		// iterated and cleared, so no sample falls between the loop and clear().
		synchronized(m_DelayedAddList){
			
			for(TransformedPointTimePair pair : m_DelayedAddList){
				if (mode == GraphMode.XT)
				{
					m_SeriesX.add(pair.m_time, pair.m_p.x);
					m_SeriesY.add(pair.m_time, pair.m_p.y);
					m_SeriesZ.add(pair.m_time, pair.m_p.z);
				}
				else//XY Graph
				{
					// XY mode pairs coordinates: series X gets (y, x), series Y gets (z, y),
					// series Z gets (x, z).
					m_SeriesX.add(pair.m_p.y,pair.m_p.x);
					m_SeriesY.add(pair.m_p.z,pair.m_p.y);
					m_SeriesZ.add(pair.m_p.x,pair.m_p.z);
				}
			}
			m_DelayedAddList.clear();
		}
	}
	
	public void clearSeries()
	{
		m_SeriesX.clear();
		m_SeriesY.clear();
		m_SeriesZ.clear();
	}
}
