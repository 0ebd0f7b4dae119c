package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

import javax.vecmath.Point3f;

import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.SurfaceOverlay;

/**
 * Holds one SurfaceOverlay (a surface such as a jaw scan laid over an image) with the mesh once it
 * is loaded, and the annotation vertices that lie on it: they take over the overlay's id whenever
 * it gets a new one. Overlay types 1 and 2 are the segmented jaws. Status 1 is active, 3 deleted.
 */
public class CSurfaceOverlay implements Serializable
{
	private SurfaceOverlay m_SurfaceOverlay;
	private boolean m_StoredToDB;
	private LinkedList<AnnotationVertex> m_LinkedVertices = new LinkedList<AnnotationVertex>();

	/**
	 * Not serialized: after deserialization the mesh, indices and export name are null until set
	 * again.
	 */
	private transient Point3f[] m_Vertices;
	private transient int[] m_Indices;
	private transient String m_ExportName;

	public CSurfaceOverlay(SurfaceOverlay _surfaceOverlay)
	{
		m_SurfaceOverlay = _surfaceOverlay;
		// Only a positive id counts as stored; a new overlay carries 0 or less until the database
		// gives it one.
		m_StoredToDB = _surfaceOverlay.getSurfaceOverlayID() > 0;
	}

	public SurfaceOverlay getSurfaceOverlay()
	{
		return m_SurfaceOverlay;
	}

	public int getId()
	{
		return m_SurfaceOverlay.getSurfaceOverlayID();
	}

	/**
	 * Gives the overlay a new id; the linked annotation vertices take it over.
	 */
	public void setId(int _id)
	{
		m_SurfaceOverlay.setSurfaceOverlayID(_id);
		for (AnnotationVertex v : m_LinkedVertices)
			v.setSurfaceOverlayID(_id);
	}

	/** Links an annotation vertex that lies on this overlay. */
	public void addLinkedAnnoationVertex(AnnotationVertex _vertex)
	{
		// Linking the same vertex twice (by equals) keeps one entry, so setId updates it only
		// once.
		if (!m_LinkedVertices.contains(_vertex))
			m_LinkedVertices.add(_vertex);
	}

	/**
	 * Makes the overlay new again, as for storing it to another image: no id, history or update
	 * information, and not stored.
	 */
	public void clearHistoryInfo()
	{
		m_SurfaceOverlay.setHistoryID(0);
		m_SurfaceOverlay.setUpdatedBy(0);
		m_SurfaceOverlay.setUpdatedDate(0);
		m_SurfaceOverlay.setUpdatedTime(0);
		m_StoredToDB = false;
	}

	/** True when the overlay came from the database. */
	public boolean isStoredToDB()
	{
		return m_StoredToDB;
	}

	public boolean isDirty()
	{
		return m_SurfaceOverlay.isDirty();
	}

	/** True while the status is active (1). */
	public boolean isActive()
	{
		return m_SurfaceOverlay.getStatus() == 1;
	}

	/** Marks the overlay deleted (status 3) so the deletion can be stored. */
	public void delete()
	{
		m_SurfaceOverlay.setStatus(3);
	}

	public int getOverlayType()
	{
		return m_SurfaceOverlay.getOverlayType();
	}

	public void setImageID(int _imageID)
	{
		m_SurfaceOverlay.setImageID(_imageID);
	}

	public Color getColor()
	{
		// new Color(int) ignores the top byte, so an alpha written by setColor comes back opaque.
		return new Color(m_SurfaceOverlay.getColor());
	}

	public void setColor(Color _color)
	{
		m_SurfaceOverlay.setColor(_color.getRGB());
	}

	public boolean isVisible()
	{
		// Any non-zero value counts as visible; setVisible writes only 0 or 1.
		return m_SurfaceOverlay.getVisibility() != 0;
	}

	public void setVisible(boolean _visible)
	{
		m_SurfaceOverlay.setVisibility(_visible ? 1 : 0);
	}

	/** The loaded mesh vertices, or null. */
	public Point3f[] getVertices()
	{
		return m_Vertices;
	}

	public void setVertices(Point3f[] _vertices)
	{
		m_Vertices = _vertices;
	}

	/** The loaded triangle indices, or null. */
	public int[] getIndices()
	{
		return m_Indices;
	}

	public void setIndices(int[] _indices)
	{
		m_Indices = _indices;
	}

	public String getExportName()
	{
		return m_ExportName;
	}

	public void setExportName(String _name)
	{
		m_ExportName = _name;
	}
}
