/*
 * Base for per-annotation measurement series plotted as XY charts. The constructor copies the
 * annotation's vertices, scaled by 1/1000, and flags which ones lie on a given surface overlay.
 * Subclasses supply the series, the distance and angle computations, and a two-step delayed add
 * that is completed for a chosen graph mode.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jfree.data.xy.XYSeries;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;
import sellemex.typesg.AnnotationVertex;

public abstract class MeasurementSeries {

	protected CAnnotation m_CAnnotation;

	protected Point3d[] m_Vertices;
	/**
	 * True for vertices whose surface overlay ID equals the one passed to the constructor; indexed
	 * like m_Vertices.
	 */
	protected boolean[] m_GroupLower;
	protected int m_MaxNumberOfSamples = 500;

	protected double m_Meas = 0d;





	/**
	 * Both vertex arrays stay null when the annotation has no vertices.
	 */
	public MeasurementSeries(CAnnotation cAnnotation,int iSurfaceOverlayID) {

		this.m_CAnnotation = cAnnotation;

		LinkedList annotationVertices = m_CAnnotation.getVertices();

		if ((annotationVertices != null) && (annotationVertices.size() > 0)) {

			m_Vertices = new Point3d[annotationVertices.size()];
			m_GroupLower = new boolean[annotationVertices.size()];

			if (annotationVertices != null) {
				for (int j = 0; j < annotationVertices.size(); j++) {
					AnnotationVertex vertex = (AnnotationVertex) annotationVertices.get(j);

					m_Vertices[j] = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
					m_GroupLower[j] = (vertex.getSurfaceOverlayID() == iSurfaceOverlayID);
				}
			}
		}

	}

	public abstract void updateSeriesKey();

	public abstract void clearSeries();

	public abstract XYSeries getSeriesX();

	public abstract XYSeries getSeriesY();

	public abstract XYSeries getSeriesZ();

	public abstract XYSeries getTimeSeriesX();

	public abstract XYSeries getTimeSeriesY();

	public abstract XYSeries getTimeSeriesZ();

	public abstract XYSeries getSeriesDistance();

	public abstract XYSeries getSeriesAngle();


	public abstract void computeDistance(Matrix4d refTfx);

	public abstract void computeAngle(Matrix4d refTfx);

	public abstract void delayedAdd(Matrix4d refTfx,Matrix4d measTfx,double dbValue);

	public abstract void delayedAdd(ArrayList<Pose> vPoseHistory,Matrix4d refTfx);

	public abstract void completeDelayedAdd(JTChartPanel.GraphMode graphMode);

}
