/*
 * Provides the shared state and measurement logic for a 3D surface mesh, while subclasses supply
 * geometry, scene-graph shapes, texture and point selection through the abstract methods. It keeps
 * display flags, a reset transform that starts as identity, an optional packed float mesh, and a
 * list of CAnnotation measurements that every measurement method locks on. Measurement points
 * arrive as double coordinates and are stored as integers scaled by 1000. Distance annotations
 * (type 20) and angle annotations (type 21) are opened lazily, and only while surface parameters
 * are set, because those parameters supply the image ID for new annotations.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import sellemex.typesg.SurfaceParams;

public abstract class SurfaceModel 
{
	public enum CalibrationModelType 
	{
		NONE,
		PROFACE,
		CBVT
	}
	
	public int m_ImageID = 0;

	protected boolean m_IsSelectionActive = false;
	protected Color m_SelectionColor = Color.BLUE;
	
	//measurements
	LinkedList<CAnnotation> m_Measurements = new LinkedList<CAnnotation>();
	boolean m_ShowMeasurements = true;
	boolean m_ShowMeasurementLabels = true;

	protected boolean m_UseTexture = true;
	protected boolean m_Fill = true;
	protected boolean m_Shiny = false;
	protected Color m_Color = new Color(244, 224, 205);
	protected boolean m_UseColorMap = false;
		
	/**
	 * Starts at -1 until setToGroup assigns a group number.
	 */
	int m_GroupNo = -1;
	
	String m_Name;

	/**
	 * No measurement can be created while this is null: startMeasurement, startAngleMeasurement
	 * and addDistanceMeasurement all add nothing in that case.
	 */
	SurfaceParams m_SurfaceParams;
	
	/**
	 * Set to identity in the constructor; getResetOffset hands out this same instance rather than
	 * a copy.
	 */
	protected Matrix4d m_ResetOffset = new Matrix4d();
	
	/**
	 * Packed vertex coordinates stored as consecutive x, y, z triples, unpacked by
	 * getMeshFAsPoints and getMeshFAsPointsD.
	 */
	protected float[] m_MeshF;
	
	protected String m_SerialNumber = "";
	protected int m_Date = 0;
	protected int m_Time = 0;
	/**
	 * Starts null and has no setter in this class, so getOffset returns null until it is assigned.
	 */
	protected Matrix4d m_Offset = null;
	
	protected BufferedImage m_ThumbImage;
	
	CalibrationModelType m_CalibrationModelType = CalibrationModelType.NONE;

	public SurfaceModel()
	{
		m_ResetOffset.setIdentity();
	}
	
	public void setName(String name) 
	{
		m_Name = name;
	}
	
	public String getName() 
	{
		return m_Name;
	}
	
	
	public String getSerialNumber() 
	{
		return m_SerialNumber;
	}
	
	public int getDate() 
	{
		return m_Date;
	}
	
	public int getTime() 
	{
		return m_Time;
	}	
	
	public BufferedImage getThumbnail() 
	{
		return m_ThumbImage;
	}
	
	public abstract String getModelType();
	
	public boolean isCBVTSnapshot() 
	{
		return false;
	}
	
	public Matrix4d getResetOffset() 
	{
		return m_ResetOffset;
	}

	public void setResetOffset(Matrix4d resetOffset) 
	{
		m_ResetOffset = resetOffset;
	}
	
	public Matrix4d getOffset() 
	{
		return m_Offset;
	}

	
	public abstract Point3d[] getMesh();
	
	public abstract Point3f[] getMeshF();
	
	/**
	 * The point count is length/3 with integer division, so a trailing one or two floats are
	 * ignored; for example, 7 floats give 2 points. Returns null when no packed mesh is set.
	 */
	public Point3f[] getMeshFAsPoints() 
	{
		if (m_MeshF == null) 
		{
			return null;
		}
		
		Point3f[] meshPoints = new Point3f[m_MeshF.length/3];
		
		for (int i=0; i<meshPoints.length; i++) 
		{
			meshPoints[i] = new Point3f(m_MeshF[i*3+0], m_MeshF[i*3+1], m_MeshF[i*3+2]);
		}
		
		return meshPoints;
	}
	
	/**
	 * Same unpacking as getMeshFAsPoints, but each float is widened to double.
	 */
	public Point3d[] getMeshFAsPointsD() 
	{
		if (m_MeshF == null) 
		{
			return null;
		}
		
		Point3d[] meshPoints = new Point3d[m_MeshF.length/3];
		
		for (int i=0; i<meshPoints.length; i++) 
		{
			meshPoints[i] = new Point3d(m_MeshF[i*3+0], m_MeshF[i*3+1], m_MeshF[i*3+2]);
		}
		
		return meshPoints;
	}
	
	public abstract int[] getIndices();
	
	public abstract Point3f[] getNodes();
	
	public abstract int getGridWidth();
	
	public abstract int getGridHeight();

	public abstract Vector3f[] getNormals();
	
	public abstract boolean getTextureSupport();
	
	public abstract boolean[] getDisabledTriangleArray();
	
	public abstract BufferedImage getTexture();
	
	public abstract Shape3D getShape3D();
	
	public abstract Shape3D getShape3D(Color3f[] colorMap);
	
	public abstract Appearance getAppearance();
	
	public abstract void setDisabledTriangleArray(boolean[] disabledTriangles);

	public void setShowColorMap(boolean showColorMap) 
	{
		m_UseColorMap = showColorMap;
	}
	
	public boolean getShowColorMap() 
	{
		return m_UseColorMap;
	}
	
	public void setShowTexture(boolean showTexture) 
	{
		m_UseTexture = showTexture;
	}
	
	public void setFill(boolean fill) 
	{
		m_Fill = fill;
	}
	
	public void setShiny(boolean shiny) 
	{
		m_Shiny = shiny;
	}
	
	public void setColor(Color color) 
	{
		m_Color = color;
	}
	
	public void setIsSelectionActive(boolean isSelectionActive) 
	{
		m_IsSelectionActive = isSelectionActive;
	}

	public boolean isSelectionActive() 
	{
		return m_IsSelectionActive;
	}
	
	public void setSelectionColor(Color selectionColor) 
	{
		m_SelectionColor = selectionColor;
	}

	public Color getSelectionColor() 
	{
		return m_SelectionColor;
	}
	
	public abstract Point3d[] getPointsInSelection();
	
	public abstract void setPointsInSelection(int[] indices, boolean showSelection);
	
	public abstract void clearPointSelection();
	
	public abstract int[] getIndicesInSelection();
	
	public abstract boolean getShowSelectionAsAppearance();
	
	public abstract Shape3D getSelectionShape3D(Color selectionColor);
	
	public abstract boolean getSupportsROIOperations();
	
	public abstract void cutData(int[] indicesToRemove);
	
	public abstract void resetCut();
	
	//measurements:
	public void addMeasurementPoint(Point3d point) 
	{
		// Appends a vertex to the open distance annotation, opening one first when the list is
		// empty or the last entry has another type. Before the new annotation opens, a last entry
		// that is neither type 20 nor a labelled type-19 entry is discarded, so an unfinished
		// angle is dropped while labels are kept.
		synchronized (m_Measurements) 
		{
			if (m_Measurements.isEmpty()) 
			{
				startMeasurement();
			}
			else 
			{
				// 20 = distance measurement
				if (m_Measurements.getLast().getType() != 20) 
				{
					if (m_Measurements.getLast().getType() != 19)
					{
						m_Measurements.removeLast();
					}
					startMeasurement();
				}
			}
			// If m_SurfaceParams is null no annotation is started, so the point is dropped.
			if (m_Measurements.isEmpty() || m_Measurements.getLast().getType() != 20)
			{
				return;
			}
			// Each coordinate is scaled by 1000 and the int cast truncates toward zero; for
			// example, x = 1.2345 is stored as 1234, and readers divide by 1000.0 to get back the
			// original units.
			m_Measurements.getLast().addVertex((int)(point.x * 1000.0), (int)(point.y * 1000.0), (int)(point.z * 1000.0));
		}
	}
	
	/**
	 * Mirrors addMeasurementPoint for type 21: a last entry that is neither 21 nor 19 is discarded
	 * before a new angle annotation opens.
	 */
	public void addAngleMeasurementPoint(Point3d point) 
	{
		synchronized (m_Measurements) 
		{
			if (m_Measurements.isEmpty()) 
			{
				startAngleMeasurement();
			}
			else 
			{
				// 21 = angle measurement
				if (m_Measurements.getLast().getType() != 21) 
				{
					if (m_Measurements.getLast().getType() != 19)
					{
						m_Measurements.removeLast();
					}
					startAngleMeasurement();
				}
			}
			if (m_Measurements.isEmpty() || m_Measurements.getLast().getType() != 21)
			{
				return;
			}
			m_Measurements.getLast().addVertex((int)(point.x * 1000.0), (int)(point.y * 1000.0), (int)(point.z * 1000.0));
			// The third vertex completes the angle, and finishMeasurement(21) then opens a fresh
			// angle annotation for the next point. Re-entering the same monitor from there works
			// because Java locks are reentrant.
			if(m_Measurements.getLast().getVertices().size()==3){
				finishMeasurement(21);
			}
		}
	}
	
	/**
	 * Returns true when the last annotation holds exactly one vertex, or two vertices less than 1
	 * unit apart after undoing the 1000 scaling; otherwise it returns false. When the list is
	 * empty, a new annotation with no vertices is opened first, or none at all without surface
	 * parameters, so the result is false.
	 */
	public boolean isCurrentMeasurementTorso() 
	{
		boolean bReturn = false;
		synchronized (m_Measurements) 
		{
			if (m_Measurements.isEmpty()) 
			{
				startMeasurement();
			}
			
			 if(m_Measurements!=null && m_Measurements.size()>0 && m_Measurements.getLast().getVertices()!=null&& m_Measurements.getLast().getVertices().size()==1){
				 return true;
			}
			 if(m_Measurements!=null && m_Measurements.size()>0 && m_Measurements.getLast().getVertices()!=null&& m_Measurements.getLast().getVertices().size()==2){
				 	
					double xFirst=m_Measurements.getLast().getVertices().getFirst().getX()/1000.0;
					double yFirst=m_Measurements.getLast().getVertices().getFirst().getY()/1000.0;
					double zFirst=m_Measurements.getLast().getVertices().getFirst().getZ()/1000.0;
					
					
					double xLast=m_Measurements.getLast().getVertices().getLast().getX()/1000.0;
					double yLast=m_Measurements.getLast().getVertices().getLast().getY()/1000.0;
					double zLast=m_Measurements.getLast().getVertices().getLast().getZ()/1000.0;
					
					// This is the squared distance, and comparing it with 1 gives the same result
					// as comparing the plain distance with 1. For example, vertices (0,0,0) and
					// (500,0,0) end up 0.5 apart, squared 0.25, so the result is true.
					double distance=(xFirst-xLast)* (xFirst-xLast)+(yFirst-yLast)* (yFirst-yLast)+(zFirst-zLast)* (zFirst-zLast);
					System.err.println("DIST = "+String.valueOf(distance));
					if(distance<1){
						return true;
					}
					return false;
				}
			
		}
		return bReturn;
	}
	public void removeLastMeasurementPoint() 
	{
		// Only the last annotation loses a vertex, whatever its type, including a type-19 label.
		synchronized (m_Measurements) 
		{
			if (!m_Measurements.isEmpty()) 
			{
				m_Measurements.getLast().removeLastVertex();
			}
		}
	}
	
	public void startMeasurement() 
	{
		synchronized (m_Measurements) 
		{
			if (m_SurfaceParams != null) 
			{
				m_Measurements.add(new CAnnotation(m_SurfaceParams.getImageID(), 20));
			}
		}
	}
	
	public void startAngleMeasurement() 
	{
		synchronized (m_Measurements) 
		{
			if (m_SurfaceParams != null) 
			{
				m_Measurements.add(new CAnnotation(m_SurfaceParams.getImageID(), 21));
			}
		}
	}
	
	/**
	 * Opens the next annotation once one is complete: type 20 reopens a distance annotation, and
	 * any other value opens an angle annotation. This method takes no lock itself; the start
	 * methods it calls lock the list.
	 */
	public void finishMeasurement(int type) 
	{
		System.out.println("Finish meas");
		
		if (type==20) 
		{
			startMeasurement();
		}
		else 
		{
			startAngleMeasurement();
		}
	}
	
	/**
	 * Adds a finished type-19 annotation that holds one scaled vertex and a text label. It uses
	 * the imageID passed in rather than the one from the surface parameters, yet still requires
	 * those parameters to be non-null. The add-point methods keep type-19 entries when they switch
	 * types, so these labels survive tool changes.
	 */
	public void addDistanceMeasurement(int imageID, Point3d start, String text) 
	{
		synchronized (m_Measurements) 
		{
			if (m_SurfaceParams != null) 
			{
				CAnnotation measurement = new CAnnotation(imageID, 19);
				m_Measurements.add(measurement);
				m_Measurements.getLast().addVertex((int)(start.x * 1000.0), (int)(start.y * 1000.0), (int)(start.z * 1000.0));
				m_Measurements.getLast().setText(text);
			}	
		}	
	}
	
	public boolean getShowMeasurements() 
	{
		return m_ShowMeasurements;
	}
	
	public void setShowMeasurements(boolean showMeasurements) 
	{
		m_ShowMeasurements = showMeasurements;
	}
	
	public boolean getShowMeasurementLabels() 
	{
		return m_ShowMeasurementLabels;
	}
	
	public void setShowMeasurementLabels(boolean showMeasurementLabels) 
	{
		m_ShowMeasurementLabels = showMeasurementLabels;
	}
	
	/**
	 * Returns the live list, not a copy, and the lock is released on return, so the caller's
	 * iteration is not covered by it.
	 */
	public LinkedList<CAnnotation> getMeasurements() 
	{
		synchronized (m_Measurements) 
		{
			return m_Measurements;
		}
	}
	
	/**
	 * Replaces the list without locking; because the other measurement methods lock on the list
	 * object itself, later calls lock the new list. A fresh distance annotation is appended to the
	 * list passed in, so that list is modified.
	 */
	public void setMeasurements(LinkedList<CAnnotation> annotations) 
	{
		m_Measurements = annotations;
		startMeasurement();
	}
	
	/**
	 * Sets status 3 on each annotation's underlying record instead of removing it, so the list
	 * keeps its entries; a new distance annotation is then opened.
	 */
	public void clearMeasurements() 
	{
		synchronized (m_Measurements) 
		{
			for (CAnnotation c : m_Measurements) 
			{
				c.getAnnotation().setStatus(3);
			}
			startMeasurement();
		}
	}

	public void setToGroup(int GroupNo)
	{
		m_GroupNo = GroupNo;
	}

	public int getGroup()
	{
		return m_GroupNo;
	}
	
	public void setSurfaceParams(SurfaceParams surfaceParams) 
	{
		m_SurfaceParams = surfaceParams;
	}
	
	public SurfaceParams getSurfaceParams() 
	{
		return m_SurfaceParams;
	}
	
	public void setCalibrationModelType(CalibrationModelType type) 
	{
		m_CalibrationModelType = type;
	}
	
	public CalibrationModelType getCalibrationModelType()
	{
		return m_CalibrationModelType;
	}
 	
}
