/*
 * Holds one annotation record as plain fields: an id, status, update stamp, integer and double
 * coordinate pairs, a text and several reference ids. Every setter stores its value and raises a
 * private dirty flag, which isDirty reports until setClean lowers it. The copy constructor and
 * isEqual each walk all 28 data fields in declaration order but never touch the flag, so a copy
 * starts clean and the flag never affects equality. The IDX constants number the same 28 fields
 * from 0 to 27, in the order they are declared.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * None of the fields is transient, so a serialized instance carries the private dirty flag along
 * with the data, and a deserialized object reports the same isDirty result as the one written.
 */
public class Annotation implements Serializable {

	
	/** the number of bytes in AnnotationText */
	public static final short LEN_AnnotationText				= 200;

	
	/** ordinal to each datamember. Must be consecutive	increasing	*/
	public static final short IDX_AnnotationID				= 	0;
	public static final short IDX_HistoryID					= 	1;
	public static final short IDX_ImageID					= 	2;
	public static final short IDX_Status					= 	3;
	public static final short IDX_UpdatedBy					= 	4;
	public static final short IDX_UpdatedDate				= 	5;
	public static final short IDX_UpdatedTime				= 	6;
	public static final short IDX_AnnotationType			= 	7;
	public static final short IDX_AnnotationNumber			= 	8;
	public static final short IDX_AnnotationColor			= 	9;
	public static final short IDX_AnnotationSize			= 	10;
	public static final short IDX_AnnotationText			= 	11;
	public static final short IDX_ParentID					= 	12;
	public static final short IDX_ViewID					= 	13;
	public static final short IDX_X1						= 	14;
	public static final short IDX_Y1						= 	15;
	public static final short IDX_Z1						= 	16;
	public static final short IDX_X2						= 	17;
	public static final short IDX_Y2						= 	18;
	public static final short IDX_Z2						= 	19;
	public static final short IDX_Visibility				= 	20;
	public static final short IDX_Dx1						= 	21;
	public static final short IDX_Dy1						= 	22;
	public static final short IDX_Dz1						= 	23;
	public static final short IDX_Dx2						= 	24;
	public static final short IDX_Dy2						= 	25;
	public static final short IDX_Dz2						= 	26;
	public static final short IDX_SurfaceOverlayID			= 	27;
	/**
	 * One past the last index: IDX_SurfaceOverlayID is 27, so the count is 28, matching the 28
	 * data members declared at the bottom; adding a field needs a new index and a larger count.
	 */
	public static final short NUM_FIELDS					= 	28;

	/** default constructor */
	public Annotation() {
		// Fields keep their initializers: numbers are 0 or 0.0, the text is null, m_nStatus is 1
		// and the dirty flag is false.
		super();
	}


	/** copy constructor */
	public Annotation(Annotation object) {
		super();

		// Fields are assigned directly rather than through the setters, so the new object's dirty
		// flag stays false even when the source is dirty.
		this.m_nAnnotationID = object.m_nAnnotationID;
		this.m_nHistoryID = object.m_nHistoryID;
		this.m_nImageID = object.m_nImageID;
		this.m_nStatus = object.m_nStatus;
		this.m_nUpdatedBy = object.m_nUpdatedBy;
		this.m_nUpdatedDate = object.m_nUpdatedDate;
		this.m_nUpdatedTime = object.m_nUpdatedTime;
		this.m_nAnnotationType = object.m_nAnnotationType;
		this.m_nAnnotationNumber = object.m_nAnnotationNumber;
		this.m_nAnnotationColor = object.m_nAnnotationColor;
		this.m_nAnnotationSize = object.m_nAnnotationSize;
		// A null source text is skipped, leaving this copy's text at its null initializer;
		// otherwise new String gives a distinct object with the same characters.
		if (object.m_strAnnotationText != null)
			this.m_strAnnotationText = new String(object.m_strAnnotationText);
		this.m_nParentID = object.m_nParentID;
		this.m_nViewID = object.m_nViewID;
		this.m_nX1 = object.m_nX1;
		this.m_nY1 = object.m_nY1;
		this.m_nZ1 = object.m_nZ1;
		this.m_nX2 = object.m_nX2;
		this.m_nY2 = object.m_nY2;
		this.m_nZ2 = object.m_nZ2;
		this.m_nVisibility = object.m_nVisibility;
		this.m_dDx1 = object.m_dDx1;
		this.m_dDy1 = object.m_dDy1;
		this.m_dDz1 = object.m_dDz1;
		this.m_dDx2 = object.m_dDx2;
		this.m_dDy2 = object.m_dDy2;
		this.m_dDz2 = object.m_dDz2;
		this.m_nSurfaceOverlayID = object.m_nSurfaceOverlayID;
	}


	/**
	 * checks whether all members are equal to the corresponding members of the given object
	 * @param object
	 * @return true when equal, false otherwise
	 */
	public boolean isEqual(Annotation object) {
		// The argument is dereferenced at once, so passing null throws a NullPointerException; the
		// method returns false at the first differing field and true only when all 28 match.
		if (object.m_nAnnotationID != this.m_nAnnotationID)
			return false;
		if (object.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (object.m_nImageID != this.m_nImageID)
			return false;
		if (object.m_nStatus != this.m_nStatus)
			return false;
		if (object.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if (object.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (object.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if (object.m_nAnnotationType != this.m_nAnnotationType)
			return false;
		if (object.m_nAnnotationNumber != this.m_nAnnotationNumber)
			return false;
		if (object.m_nAnnotationColor != this.m_nAnnotationColor)
			return false;
		if (object.m_nAnnotationSize != this.m_nAnnotationSize)
			return false;
		// Rejects the case where exactly one side is null, so the equals call below runs only when
		// both are non-null; when both are null neither check returns and the comparison moves on.
		if ((object.m_strAnnotationText != null && this.m_strAnnotationText == null) || (object.m_strAnnotationText == null && this.m_strAnnotationText != null))
			return false;
		if (object.m_strAnnotationText != null && object.m_strAnnotationText.equals(this.m_strAnnotationText) == false)
			return false;
		if (object.m_nParentID != this.m_nParentID)
			return false;
		if (object.m_nViewID != this.m_nViewID)
			return false;
		if (object.m_nX1 != this.m_nX1)
			return false;
		if (object.m_nY1 != this.m_nY1)
			return false;
		if (object.m_nZ1 != this.m_nZ1)
			return false;
		if (object.m_nX2 != this.m_nX2)
			return false;
		if (object.m_nY2 != this.m_nY2)
			return false;
		if (object.m_nZ2 != this.m_nZ2)
			return false;
		if (object.m_nVisibility != this.m_nVisibility)
			return false;
		// Doubles are compared with !=, so a NaN in either object makes the two unequal even
		// against itself, while 0.0 and -0.0 count as equal.
		if (object.m_dDx1 != this.m_dDx1)
			return false;
		if (object.m_dDy1 != this.m_dDy1)
			return false;
		if (object.m_dDz1 != this.m_dDz1)
			return false;
		if (object.m_dDx2 != this.m_dDx2)
			return false;
		if (object.m_dDy2 != this.m_dDy2)
			return false;
		if (object.m_dDz2 != this.m_dDz2)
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
		// Only the setters raise this flag; constructors never do, so a fresh or copied object
		// reports false until a setter runs.
		return this.m_bIsDirty;	
	}

	
	/**
	 * switches the dirty flag to a clean flag
	 */
	public void setClean()
	{
		// Lowers the flag without touching any stored value, so a later setter call is needed
		// before isDirty returns true again.
		this.m_bIsDirty = false;
	}

	
	
	
	public int getAnnotationID() {
		return this.m_nAnnotationID;
	}

	
	public void setAnnotationID(int nAnnotationID) {
		// The flag is raised even when the value is unchanged, so
		// setAnnotationID(getAnnotationID()) still makes the object dirty; the same holds for
		// every setter below.
		this.m_nAnnotationID = nAnnotationID;
		this.m_bIsDirty = true;
	}

	
	public int getHistoryID() {
		return this.m_nHistoryID;
	}

	
	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		this.m_bIsDirty = true;
	}

	
	public int getImageID() {
		return this.m_nImageID;
	}

	
	public void setImageID(int nImageID) {
		this.m_nImageID = nImageID;
		this.m_bIsDirty = true;
	}

	
	public int getStatus() {
		return this.m_nStatus;
	}

	
	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedBy() {
		return this.m_nUpdatedBy;
	}

	
	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedDate() {
		return this.m_nUpdatedDate;
	}

	
	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedTime() {
		return this.m_nUpdatedTime;
	}

	
	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		this.m_bIsDirty = true;
	}

	
	public int getAnnotationType() {
		return this.m_nAnnotationType;
	}

	
	public void setAnnotationType(int nAnnotationType) {
		this.m_nAnnotationType = nAnnotationType;
		this.m_bIsDirty = true;
	}

	
	public int getAnnotationNumber() {
		return this.m_nAnnotationNumber;
	}

	
	public void setAnnotationNumber(int nAnnotationNumber) {
		this.m_nAnnotationNumber = nAnnotationNumber;
		this.m_bIsDirty = true;
	}

	
	public int getAnnotationColor() {
		return this.m_nAnnotationColor;
	}

	
	public void setAnnotationColor(int nAnnotationColor) {
		this.m_nAnnotationColor = nAnnotationColor;
		this.m_bIsDirty = true;
	}

	
	public int getAnnotationSize() {
		return this.m_nAnnotationSize;
	}

	
	public void setAnnotationSize(int nAnnotationSize) {
		this.m_nAnnotationSize = nAnnotationSize;
		this.m_bIsDirty = true;
	}

	
	public String getAnnotationText() {
		return this.m_strAnnotationText;
	}

	
	public void setAnnotationText(String strAnnotationText) {
		// The reference is stored as given, null included, and its length is not limited to
		// LEN_AnnotationText here.
		this.m_strAnnotationText =  strAnnotationText;
		this.m_bIsDirty = true;
	}

	
	public int getParentID() {
		return this.m_nParentID;
	}

	
	public void setParentID(int nParentID) {
		this.m_nParentID = nParentID;
		this.m_bIsDirty = true;
	}

	
	public int getViewID() {
		return this.m_nViewID;
	}

	
	public void setViewID(int nViewID) {
		this.m_nViewID = nViewID;
		this.m_bIsDirty = true;
	}

	
	public int getX1() {
		return this.m_nX1;
	}

	
	public void setX1(int nX1) {
		this.m_nX1 = nX1;
		this.m_bIsDirty = true;
	}

	
	public int getY1() {
		return this.m_nY1;
	}

	
	public void setY1(int nY1) {
		this.m_nY1 = nY1;
		this.m_bIsDirty = true;
	}

	
	public int getZ1() {
		return this.m_nZ1;
	}

	
	public void setZ1(int nZ1) {
		this.m_nZ1 = nZ1;
		this.m_bIsDirty = true;
	}

	
	public int getX2() {
		return this.m_nX2;
	}

	
	public void setX2(int nX2) {
		this.m_nX2 = nX2;
		this.m_bIsDirty = true;
	}

	
	public int getY2() {
		return this.m_nY2;
	}

	
	public void setY2(int nY2) {
		this.m_nY2 = nY2;
		this.m_bIsDirty = true;
	}

	
	public int getZ2() {
		return this.m_nZ2;
	}

	
	public void setZ2(int nZ2) {
		this.m_nZ2 = nZ2;
		this.m_bIsDirty = true;
	}

	
	public int getVisibility() {
		return this.m_nVisibility;
	}

	
	public void setVisibility(int nVisibility) {
		this.m_nVisibility = nVisibility;
		this.m_bIsDirty = true;
	}

	
	public double getDx1() {
		return this.m_dDx1;
	}

	
	public void setDx1(double dDx1) {
		this.m_dDx1 = dDx1;
		this.m_bIsDirty = true;
	}

	
	public double getDy1() {
		return this.m_dDy1;
	}

	
	public void setDy1(double dDy1) {
		this.m_dDy1 = dDy1;
		this.m_bIsDirty = true;
	}

	
	public double getDz1() {
		return this.m_dDz1;
	}

	
	public void setDz1(double dDz1) {
		this.m_dDz1 = dDz1;
		this.m_bIsDirty = true;
	}

	
	public double getDx2() {
		return this.m_dDx2;
	}

	
	public void setDx2(double dDx2) {
		this.m_dDx2 = dDx2;
		this.m_bIsDirty = true;
	}

	
	public double getDy2() {
		return this.m_dDy2;
	}

	
	public void setDy2(double dDy2) {
		this.m_dDy2 = dDy2;
		this.m_bIsDirty = true;
	}

	
	public double getDz2() {
		return this.m_dDz2;
	}

	
	public void setDz2(double dDz2) {
		this.m_dDz2 = dDz2;
		this.m_bIsDirty = true;
	}

	
	public int getSurfaceOverlayID() {
		return this.m_nSurfaceOverlayID;
	}

	
	public void setSurfaceOverlayID(int nSurfaceOverlayID) {
		this.m_nSurfaceOverlayID = nSurfaceOverlayID;
		this.m_bIsDirty = true;
	}

	
	public String toStringShort() {
		// Joins six getter results and leaves out the text and coordinates; with ID 5, type 2,
		// status 1, image 9 and zero date and time it yields "ANN ID:5 TYPE:2 STATUS:1 IMAGEID:9
		// updatedDate: 0 updatedTime: 0", and the last two labels carry a space after the colon.
		String s = 
		new String(
		"ANN ID:" + 	this.getAnnotationID() + 
		" TYPE:" + 	this.getAnnotationType() + 
		" STATUS:" + 	this.getStatus() + 
		" IMAGEID:" + 	this.getImageID() + 
		" updatedDate: " +	this.getUpdatedDate() + 
		" updatedTime: " +	this.getUpdatedTime());
		return s;
	}
	
	
	
	/* declaration of all datamembers */
	protected int	      m_nAnnotationID;
	protected int	      m_nHistoryID;
	protected int	      m_nImageID;
	/**
	 * Starts at 1 rather than 0, so a default-constructed object already has status 1 while still
	 * reporting isDirty false.
	 */
	protected int	      m_nStatus = 1;
	protected int	      m_nUpdatedBy;
	protected int	      m_nUpdatedDate;
	protected int	      m_nUpdatedTime;
	protected int	      m_nAnnotationType;
	protected int	      m_nAnnotationNumber;
	protected int	      m_nAnnotationColor;
	protected int	      m_nAnnotationSize;
	/**
	 * The only reference field, null until set, which is why the copy constructor and isEqual
	 * treat it apart from the numeric fields.
	 */
	protected String	  m_strAnnotationText;
	protected int	      m_nParentID;
	protected int	      m_nViewID;
	protected int	      m_nX1;
	protected int	      m_nY1;
	protected int	      m_nZ1;
	protected int	      m_nX2;
	protected int	      m_nY2;
	protected int	      m_nZ2;
	protected int	      m_nVisibility;
	/**
	 * These six doubles follow the integer coordinates and are copied and compared exactly, with
	 * no tolerance.
	 */
	protected double	  m_dDx1;
	protected double	  m_dDy1;
	protected double	  m_dDz1;
	protected double	  m_dDx2;
	protected double	  m_dDy2;
	protected double	  m_dDz2;
	/**
	 * Declared last, matching its index 27, the highest IDX value.
	 */
	protected int	      m_nSurfaceOverlayID;
	
	/* this flag indicates a modification of at least one datamember */
	private boolean 	m_bIsDirty = false;

	
}
