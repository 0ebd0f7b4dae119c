package sellemex.typesg;

import java.io.Serializable;

/**
 * Record for one vertex of an annotation, linked by its annotation ID; same dirty-flag and ordinal
 * rules as Annotation.
 */
public class AnnotationVertex implements Serializable {

	
	
	
	/** ordinal to each datamember. Must be consecutive	increasing	*/
	public static final short IDX_VertexID					= 0;
	public static final short IDX_AnnotationID				= 1;
	public static final short IDX_X							= 2;
	public static final short IDX_Y							= 3;
	public static final short IDX_Z							= 4;
	public static final short IDX_VertexType				= 5;
	public static final short IDX_Dx						= 6;
	public static final short IDX_Dy						= 7;
	public static final short IDX_Dz						= 8;
	public static final short IDX_SurfaceOverlayID			= 9;
	public static final short NUM_FIELDS					= 10;

	/** default constructor */
	public AnnotationVertex() {
		super();
	}


	/** copy constructor */
	public AnnotationVertex(AnnotationVertex object) {
		// The dirty flag is not copied, so the new vertex starts clean whatever the source's
		// state.
		super();

		this.m_nVertexID = object.m_nVertexID;
		this.m_nAnnotationID = object.m_nAnnotationID;
		this.m_nX = object.m_nX;
		this.m_nY = object.m_nY;
		this.m_nZ = object.m_nZ;
		this.m_nVertexType = object.m_nVertexType;
		this.m_dDx = object.m_dDx;
		this.m_dDy = object.m_dDy;
		this.m_dDz = object.m_dDz;
		this.m_nSurfaceOverlayID = object.m_nSurfaceOverlayID;
	}


	/**
	 * checks whether all members are equal to the corresponding members of the given object
	 * @param object
	 * @return true when equal, false otherwise
	 */
	public boolean isEqual(AnnotationVertex object) {
		// Compares every data field but not the dirty flag; a null argument throws
		// NullPointerException.
		if (object.m_nVertexID != this.m_nVertexID)
			return false;
		if (object.m_nAnnotationID != this.m_nAnnotationID)
			return false;
		if (object.m_nX != this.m_nX)
			return false;
		if (object.m_nY != this.m_nY)
			return false;
		if (object.m_nZ != this.m_nZ)
			return false;
		if (object.m_nVertexType != this.m_nVertexType)
			return false;
		// Doubles use ==, so a NaN offset makes a vertex unequal even to its own copy.
		if (object.m_dDx != this.m_dDx)
			return false;
		if (object.m_dDy != this.m_dDy)
			return false;
		if (object.m_dDz != this.m_dDz)
			return false;
		if (object.m_nSurfaceOverlayID != this.m_nSurfaceOverlayID)
			return false;
		return true;
	}

	
	/**
	 * returns true if at least one field has been modified
	 * and false when no modification has occurred since the last setClean()
	 * @return true or false
	 */
	public boolean isDirty()
	{
		return this.m_bIsDirty;	
	}

	
	/**
	 * switches the dirty flag to a clean flag
	 */
	public void setClean()
	{
		this.m_bIsDirty = false;
	}

	
	
	
	public int getVertexID() {
		return this.m_nVertexID;
	}

	
	/**
	 * Setters mark the object dirty even when the value is unchanged.
	 */
	public void setVertexID(int nVertexID) {
		this.m_nVertexID = nVertexID;
		this.m_bIsDirty = true;
	}

	
	public int getAnnotationID() {
		return this.m_nAnnotationID;
	}

	
	public void setAnnotationID(int nAnnotationID) {
		this.m_nAnnotationID = nAnnotationID;
		this.m_bIsDirty = true;
	}

	
	public int getX() {
		return this.m_nX;
	}

	
	public void setX(int nX) {
		this.m_nX = nX;
		this.m_bIsDirty = true;
	}

	
	public int getY() {
		return this.m_nY;
	}

	
	public void setY(int nY) {
		this.m_nY = nY;
		this.m_bIsDirty = true;
	}

	
	public int getZ() {
		return this.m_nZ;
	}

	
	public void setZ(int nZ) {
		this.m_nZ = nZ;
		this.m_bIsDirty = true;
	}

	
	public int getVertexType() {
		return this.m_nVertexType;
	}

	
	public void setVertexType(int nVertexType) {
		this.m_nVertexType = nVertexType;
		this.m_bIsDirty = true;
	}

	
	public double getDx() {
		return this.m_dDx;
	}

	
	public void setDx(double dDx) {
		this.m_dDx = dDx;
		this.m_bIsDirty = true;
	}

	
	public double getDy() {
		return this.m_dDy;
	}

	
	public void setDy(double dDy) {
		this.m_dDy = dDy;
		this.m_bIsDirty = true;
	}

	
	public double getDz() {
		return this.m_dDz;
	}

	
	public void setDz(double dDz) {
		this.m_dDz = dDz;
		this.m_bIsDirty = true;
	}

	
	public int getSurfaceOverlayID() {
		return this.m_nSurfaceOverlayID;
	}

	
	public void setSurfaceOverlayID(int nSurfaceOverlayID) {
		this.m_nSurfaceOverlayID = nSurfaceOverlayID;
		this.m_bIsDirty = true;
	}

	
	
	
	
	
	/* declaration of all datamembers */
	protected int	      m_nVertexID;
	protected int	      m_nAnnotationID;
	/**
	 * Unlike Annotation, no field has a non-zero default here, so a new vertex has all zeros.
	 */
	protected int	      m_nX;
	protected int	      m_nY;
	protected int	      m_nZ;
	protected int	      m_nVertexType;
	protected double	  m_dDx;
	protected double	  m_dDy;
	protected double	  m_dDz;
	protected int	      m_nSurfaceOverlayID;
	
	/* this flag indicates a modification of at least one datamember */
	private boolean 	m_bIsDirty = false;

	
}
