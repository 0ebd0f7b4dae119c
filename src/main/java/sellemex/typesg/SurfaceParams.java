/*
 * Holds one surface record as plain fields: the same six bookkeeping integers that open the other
 * record classes here, four integer links and a type, then a name, visibility, color,
 * transparency, a position and three rotations. Every setter stores its argument and raises a
 * private dirty flag. Only setClean lowers that flag, so callers read isDirty after edits and call
 * setClean once the changes are handled. The copy constructor and isEqual walk the same field
 * list, which the IDX_ constants number from 0 to NUM_FIELDS minus one. Instances are
 * Serializable, so the dirty flag is serialized along with the data.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Surface parameters.
 *
 */
public class SurfaceParams
		implements Serializable {

	/*-------------------------------------------------------------------------
	 *      attributes
	 *-----------------------------------------------------------------------*/

	private boolean m_bIsDirty = false;

	/**
	 * Fields are protected, so subclasses or code in this package can write them directly; such
	 * writes skip the setters and leave the dirty flag unchanged.
	 */
	protected int m_nSurfaceID;
	protected int m_nHistoryID;
	/**
	 * Status starts at 1 while every other numeric field starts at 0 or 0.0, so a new instance
	 * differs under isEqual from one whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	protected int m_nImageID;
	protected int m_nRefImageID;
	protected int m_nParentID;
	protected int m_nType;

	/**
	 * Null until setName or the copy constructor assigns it, so getName can return null.
	 */
	protected String m_strName;
	protected int m_nVisible;
	protected int m_nColor;
	protected double m_dTransparency;
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;

	/*-------------------------------------------------------------------------
	 *      constants
	 *-----------------------------------------------------------------------*/

	public final static short LEN_Name = 64;

	/**
	 * Indexes follow the declaration order of the fields above, from SurfaceID at 0 to RotZ at 19;
	 * adding a field means giving it the next index and raising NUM_FIELDS so the count still
	 * matches.
	 */
	public final static short IDX_SurfaceID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_ImageID = 6;
	public final static short IDX_RefImageID = 7;
	public final static short IDX_ParentID = 8;
	public final static short IDX_Type = 9;
	public final static short IDX_Name = 10;
	public final static short IDX_Visible = 11;
	public final static short IDX_Color = 12;
	public final static short IDX_Transparency = 13;
	public final static short IDX_X = 14;
	public final static short IDX_Y = 15;
	public final static short IDX_Z = 16;
	public final static short IDX_RotX = 17;
	public final static short IDX_RotY = 18;
	public final static short IDX_RotZ = 19;

	/**
	 * Equals the count of the twenty IDX_ constants, one past the highest index 19.
	 */
	public final static short NUM_FIELDS = 20;

	/**
	 * Default Constructor
	 */
	public SurfaceParams() {
	}

	/**
	 * Copy Constructor
	 */
	public SurfaceParams(		SurfaceParams source) {
		// Copies every data field but not the dirty flag, so the new object starts clean even if
		// source was dirty; a null source throws NullPointerException on this first read.
		m_nSurfaceID = source.m_nSurfaceID;
		m_nHistoryID = source.m_nHistoryID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;

		m_nImageID = source.m_nImageID;
		m_nRefImageID = source.m_nRefImageID;
		m_nParentID = source.m_nParentID;
		m_nType = source.m_nType;
		// A null name stays null; otherwise new String gives a distinct String object with the
		// same characters.
		if (source.m_strName != null) {
			m_strName = new String( source.m_strName);
		}
		m_nVisible = source.m_nVisible;
		m_nColor = source.m_nColor;
		m_dTransparency = source.m_dTransparency;
		m_dX = source.m_dX;
		m_dY = source.m_dY;
		m_dZ = source.m_dZ;
		m_dRotX = source.m_dRotX;
		m_dRotY = source.m_dRotY;
		m_dRotZ = source.m_dRotZ;
	}

	/**
	 * Are all fields equal to those of the given object
	 **/
	public boolean isEqual(		SurfaceParams arg) {
		// Compares field by field and returns false at the first mismatch; the dirty flag is not
		// compared, and a null arg throws NullPointerException here.
		if (arg.m_nSurfaceID != m_nSurfaceID) return false;
		if (arg.m_nHistoryID != m_nHistoryID) return false;
		if (arg.m_nStatus != m_nStatus) return false;
		if (arg.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (arg.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (arg.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (arg.m_nImageID != m_nImageID) return false;
		if (arg.m_nRefImageID != m_nRefImageID) return false;
		if (arg.m_nParentID != m_nParentID) return false;
		if (arg.m_nType != m_nType) return false;
		// Fails when exactly one of the two names is null; when both are null the next check is
		// skipped and the names count as equal.
		if (((arg.m_strName != null) && (m_strName == null))
				|| ((arg.m_strName == null) && (m_strName != null)))
			return false;
		// Reached only with both names null or both non-null, so equals is called only on a
		// non-null name.
		if (arg.m_strName != null && (!arg.m_strName.equals(m_strName))) return false;
		if (arg.m_nVisible != m_nVisible) return false;
		if (arg.m_nColor != m_nColor) return false;
		// Doubles use primitive !=, so 0.0 and -0.0 match, while a NaN in any of these fields
		// makes the result false, even when an object is compared with itself.
		if (arg.m_dTransparency != m_dTransparency) return false;
		if (arg.m_dX != m_dX) return false;
		if (arg.m_dY != m_dY) return false;
		if (arg.m_dZ != m_dZ) return false;
		if (arg.m_dRotX != m_dRotX) return false;
		if (arg.m_dRotY != m_dRotY) return false;
		if (arg.m_dRotZ != m_dRotZ) return false;
		return true;
	}

	/**
	 * Has any of the fields changed
	 **/
	public boolean isDirty() {
		// True after any setter call since construction or the last setClean, even if the value
		// written equaled the old one.
		return m_bIsDirty;
	}

	/**
	 * Set clean
	 */
	public void setClean() {
		m_bIsDirty = false;
	}

	/**
	 *   get SurfaceID
	 */
	public int getSurfaceID() {
		return m_nSurfaceID;
	}

	/**
	 *   set SurfaceID
	 */
	public void setSurfaceID(int nSurfaceID) {
		m_nSurfaceID = nSurfaceID;
		// Each setter follows this pattern: assign, then mark dirty without comparing old and new
		// values, so setSurfaceID(5) on a record already holding 5 still makes isDirty return
		// true.
		m_bIsDirty = true;
	}

	/**
	 *   get HistoryID
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 *   set HistoryID
	 */
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 *   get Status
	 */
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 *   set Status
	 */
	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 *   set UpdatedBy
	 */
	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 *   set UpdatedDate
	 */
	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 *   set UpdatedTime
	 */
	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 *   get ImageID
	 */
	public int getImageID() {
		return m_nImageID;
	}

	/**
	 *   set ImageID
	 */
	public void setImageID(int nImageID) {
		m_nImageID = nImageID;
		m_bIsDirty = true;
	}

	/**
	 *   get RefImageID
	 */
	public int getRefImageID() {
		return m_nRefImageID;
	}

	/**
	 *   set RefImageID
	 */
	public void setRefImageID(int nRefImageID) {
		m_nRefImageID = nRefImageID;
		m_bIsDirty = true;
	}

	/**
	 *   get ParentID
	 */
	public int getParentID() {
		return m_nParentID;
	}

	/**
	 *   set ParentID
	 */
	public void setParentID(int nParentID) {
		m_nParentID = nParentID;
		m_bIsDirty = true;
	}

	/**
	 *   get Type
	 */
	public int getType() {
		return m_nType;
	}

	/**
	 *   set Type
	 */
	public void setType(int nType) {
		m_nType = nType;
		m_bIsDirty = true;
	}

	/**
	 *   get Name
	 */
	public String getName() {
		return m_strName;
	}

	/**
	 *   set Name
	 */
	public void setName(String strName) {
		// Stores the reference as given, null included; its length is not checked against LEN_Name
		// here.
		m_strName = strName;
		m_bIsDirty = true;
	}

	/**
	 *   get Visible
	 */
	public int getVisible() {
		return m_nVisible;
	}

	/**
	 *   set Visible
	 */
	public void setVisible(int nVisible) {
		m_nVisible = nVisible;
		m_bIsDirty = true;
	}

	/**
	 *   get Color
	 */
	public int getColor() {
		return m_nColor;
	}

	/**
	 *   set Color
	 */
	public void setColor(int nColor) {
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	/**
	 *   get Transparency
	 */
	public double getTransparency() {
		return m_dTransparency;
	}

	/**
	 *   set Transparency
	 */
	public void setTransparency(double dTransparency) {
		// No setter in this class clamps or validates its value; setTransparency(2.5) stores 2.5
		// as is.
		m_dTransparency = dTransparency;
		m_bIsDirty = true;
	}

	/**
	 *   get X
	 */
	public double getX() {
		return m_dX;
	}

	/**
	 *   set X
	 */
	public void setX(double dX) {
		m_dX = dX;
		m_bIsDirty = true;
	}

	/**
	 *   get Y
	 */
	public double getY() {
		return m_dY;
	}

	/**
	 *   set Y
	 */
	public void setY(double dY) {
		m_dY = dY;
		m_bIsDirty = true;
	}

	/**
	 *   get Z
	 */
	public double getZ() {
		return m_dZ;
	}

	/**
	 *   set Z
	 */
	public void setZ(double dZ) {
		m_dZ = dZ;
		m_bIsDirty = true;
	}

	/**
	 *   get RotX
	 */
	public double getRotX() {
		return m_dRotX;
	}

	/**
	 *   set RotX
	 */
	public void setRotX(double dRotX) {
		m_dRotX = dRotX;
		m_bIsDirty = true;
	}

	/**
	 *   get RotY
	 */
	public double getRotY() {
		return m_dRotY;
	}

	/**
	 *   set RotY
	 */
	public void setRotY(double dRotY) {
		m_dRotY = dRotY;
		m_bIsDirty = true;
	}

	/**
	 *   get RotZ
	 */
	public double getRotZ() {
		return m_dRotZ;
	}

	/**
	 *   set RotZ
	 */
	public void setRotZ(double dRotZ) {
		m_dRotZ = dRotZ;
		m_bIsDirty = true;
	}

}
