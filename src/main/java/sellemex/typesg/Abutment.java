/*
 * Holds one abutment record: integer IDs and audit values, four descriptive strings plus implant
 * text and source file, and double-valued lengths, diameters, angles and occlusal/apical endpoint
 * coordinates. Each setter stores its value and raises a dirty flag, and only setClean lowers it
 * again, so the flag stays true from the first edit until a caller calls setClean. The copy
 * constructor and isEqual walk the same 34 value fields in the same order, and neither touches the
 * dirty flag. The IDX_ constants number those fields 0 to 33 in declaration order and NUM_FIELDS
 * gives their count; the LEN_ constants give per-string limits, but no code in this class reads
 * either set.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Abutment implements Serializable 
{
	// Private variables
	private boolean m_bIsDirty;
	
	// Protected variables
	protected int 		m_nAbutmentID;
	/**
	 * The value fields below are protected, so subclasses can write them directly, which changes
	 * the value without raising m_bIsDirty; only the public setters mark the record dirty.
	 */
	protected int 		m_nImageID;
	protected int 		m_nAbutmentLibID;
	protected int 		m_nHistoryID;
	/**
	 * The only value field the no-argument constructor sets to something other than zero or null;
	 * it starts at 1.
	 */
	protected int 		m_nStatus;
	protected int 		m_nUpdatedBy;
	/**
	 * Date and time are kept as two separate ints and compared separately in isEqual, so both must
	 * match for two records to be equal.
	 */
	protected int 		m_nUpdatedDate;
	protected int 		m_nUpdatedTime;
	/**
	 * The string fields start as null and may stay null; isEqual treats two nulls as equal but
	 * null against any non-null string, even an empty one, as different.
	 */
	protected String 	m_strManufacturer;
	protected String 	m_strProductLine;
	protected String 	m_strModel;
	protected String 	m_strName;
	protected int 		m_nColor;
	/**
	 * The double fields are compared with exact equality in isEqual, so a value that went through
	 * rounding (for example 0.1 + 0.2 against 0.3) makes two otherwise identical records unequal.
	 */
	protected double 	m_dAbutmentLength;
	protected double 	m_dCollarLength;
	protected double 	m_dExtensionLength;
	protected double 	m_dPlatformDiam;
	protected double 	m_dExtensionAngle;
	/**
	 * The occlusal and apical points are stored as six independent coordinates; nothing here
	 * derives one from the other or from the lengths and angles.
	 */
	protected double 	m_dOcclusalX;
	protected double 	m_dOcclusalY;
	protected double 	m_dOcclusalZ;
	protected double 	m_dApicalX;
	protected double 	m_dApicalY;
	protected double 	m_dApicalZ;
	protected String 	m_strImplantText;
	protected String 	m_strSourceFile;
	protected double 	m_dRotation;
	protected double 	m_dExtensionHeight;
	protected double 	m_dPivotHeight;
	protected double 	m_dImplantOverlap;
	protected double 	m_dAbutmentDiam;
	protected double 	m_dOcclusalDiam;
	protected double 	m_dTiltAngle;
	protected int 		m_nAbutmentType;
	
	/**
	 * Maximum lengths for the six string fields, 100 or 200 each; the setters store strings of any
	 * length, so any limit is applied only where the caller applies it.
	 */
	public static final short LEN_Manufacturer = 100;
	public static final short LEN_ProductLine = 100;
	public static final short LEN_Model = 100;
	public static final short LEN_Name = 100;
	public static final short LEN_ImplantText = 200;
	public static final short LEN_SourceFile = 200;

	/**
	 * Position numbers for the 34 value fields, running 0 to 33 in the order the fields are
	 * declared; a new field needs the next number here and a matching increase of NUM_FIELDS.
	 */
	public static final short IDX_AbutmentID = 0;
	public static final short IDX_ImageID = 1;
	public static final short IDX_AbutmentLibID = 2;
	public static final short IDX_HistoryID = 3;
	public static final short IDX_Status = 4;
	public static final short IDX_UpdatedBy = 5;
	public static final short IDX_UpdatedDate = 6;
	public static final short IDX_UpdatedTime = 7;
	public static final short IDX_Manufacturer = 8;
	public static final short IDX_ProductLine = 9;
	public static final short IDX_Model = 10;
	public static final short IDX_Name = 11;
	public static final short IDX_Color = 12;
	public static final short IDX_AbutmentLength = 13;
	public static final short IDX_CollarLength = 14;
	public static final short IDX_ExtensionLength = 15;
	public static final short IDX_PlatformDiam = 16;
	public static final short IDX_ExtensionAngle = 17;
	public static final short IDX_OcclusalX = 18;
	public static final short IDX_OcclusalY = 19;
	public static final short IDX_OcclusalZ = 20;
	public static final short IDX_ApicalX = 21;
	public static final short IDX_ApicalY = 22;
	public static final short IDX_ApicalZ = 23;
	public static final short IDX_ImplantText = 24;
	public static final short IDX_SourceFile = 25;
	public static final short IDX_Rotation = 26;
	public static final short IDX_ExtensionHeight = 27;
	public static final short IDX_PivotHeight = 28;
	public static final short IDX_ImplantOverlap = 29;
	public static final short IDX_AbutmentDiam = 30;
	public static final short IDX_OcclusalDiam = 31;
	public static final short IDX_TiltAngle = 32;
	public static final short IDX_AbutmentType = 33;


	/**
	 * Equals the last IDX_ value plus one (33 + 1), so it can size an array with one slot per
	 * field; the dirty flag has no index and is not counted.
	 */
	public static final short NUM_FIELDS = 34;

	// Constructor Functions
	public Abutment() 
	{
		// A fresh record is clean even though it holds only defaults, so isDirty stays false until
		// a setter is called.
		m_bIsDirty 			= false;
		m_nAbutmentID 		= 0;
		m_nImageID 			= 0;
		m_nAbutmentLibID 	= 0;
		m_nHistoryID 		= 0;
		// Status defaults to 1 here; a record built this way is therefore not equal, by isEqual,
		// to one whose status was left at 0.
		m_nStatus 			= 1;
		m_nUpdatedBy 		= 0;
		m_nUpdatedDate 		= 0;
		m_nUpdatedTime 		= 0;
		// Null rather than empty strings, so the copy constructor's null guards and isEqual's null
		// checks both apply to an untouched record.
		m_strManufacturer 	= null;
		m_strProductLine 	= null;
		m_strModel 			= null;
		m_strName 			= null;
		m_nColor 			= 0;
		m_dAbutmentLength 	= 0.0;
		m_dCollarLength 	= 0.0;
		m_dExtensionLength 	= 0.0;
		m_dPlatformDiam 	= 0.0;
		m_dExtensionAngle 	= 0.0;
		m_dOcclusalX 		= 0.0;
		m_dOcclusalY 		= 0.0;
		m_dOcclusalZ 		= 0.0;
		m_dApicalX 			= 0.0;
		m_dApicalY 			= 0.0;
		m_dApicalZ 			= 0.0;
		m_strImplantText 	= null;
		m_strSourceFile 	= null;
		m_dRotation 		= 0.0;
		m_dExtensionHeight 	= 0.0;
		m_dPivotHeight 		= 0.0;
		m_dImplantOverlap 	= 0.0;
		m_dAbutmentDiam 	= 0.0;
		m_dOcclusalDiam 	= 0.0;
		m_dTiltAngle 		= 0.0;
		m_nAbutmentType 	= 0;

	}

	/**
	 * Copies every value field from the given record; passing null throws a NullPointerException
	 * on the first field read.
	 */
	public Abutment(Abutment Abutment) 
	{
		// m_bIsDirty is never assigned in this constructor, so the copy keeps the Java default of
		// false and starts clean even when the source is dirty.
		m_nAbutmentID 		= Abutment.m_nAbutmentID;
		m_nImageID 			= Abutment.m_nImageID;
		m_nAbutmentLibID 	= Abutment.m_nAbutmentLibID;
		m_nHistoryID 		= Abutment.m_nHistoryID;
		m_nStatus 			= Abutment.m_nStatus;
		m_nUpdatedBy 		= Abutment.m_nUpdatedBy;
		m_nUpdatedDate 		= Abutment.m_nUpdatedDate;
		m_nUpdatedTime 		= Abutment.m_nUpdatedTime;
		// Strings are copied only when non-null; a null source field leaves the copy's field at
		// its default null, so nulls carry over as nulls.
		if (Abutment.m_strManufacturer != null)
			m_strManufacturer = new String(Abutment.m_strManufacturer);
		if (Abutment.m_strProductLine != null)
			m_strProductLine = new String(Abutment.m_strProductLine);
		if (Abutment.m_strModel != null)
			m_strModel = new String(Abutment.m_strModel);
		if (Abutment.m_strName != null)
			m_strName = new String(Abutment.m_strName);
		m_nColor 			= Abutment.m_nColor;
		m_dAbutmentLength 	= Abutment.m_dAbutmentLength;
		m_dCollarLength 	= Abutment.m_dCollarLength;
		m_dExtensionLength 	= Abutment.m_dExtensionLength;
		m_dPlatformDiam 	= Abutment.m_dPlatformDiam;
		m_dExtensionAngle 	= Abutment.m_dExtensionAngle;
		m_dOcclusalX 		= Abutment.m_dOcclusalX;
		m_dOcclusalY 		= Abutment.m_dOcclusalY;
		m_dOcclusalZ 		= Abutment.m_dOcclusalZ;
		m_dApicalX 			= Abutment.m_dApicalX;
		m_dApicalY 			= Abutment.m_dApicalY;
		m_dApicalZ 			= Abutment.m_dApicalZ;
		if (Abutment.m_strImplantText != null)
			m_strImplantText = new String(Abutment.m_strImplantText);
		if (Abutment.m_strSourceFile != null)
			m_strSourceFile = new String(Abutment.m_strSourceFile);
		m_dRotation 		= Abutment.m_dRotation;
		m_dExtensionHeight 	= Abutment.m_dExtensionHeight;
		m_dPivotHeight 		= Abutment.m_dPivotHeight;
		m_dImplantOverlap 	= Abutment.m_dImplantOverlap;
		m_dAbutmentDiam 	= Abutment.m_dAbutmentDiam;
		m_dOcclusalDiam 	= Abutment.m_dOcclusalDiam;
		m_dTiltAngle 		= Abutment.m_dTiltAngle;
		m_nAbutmentType 	= Abutment.m_nAbutmentType;

	}

	// Methods
		public boolean isEqual(Abutment Abutment) 
	{
		// compare Abutment ID
		if (Abutment.m_nAbutmentID != m_nAbutmentID)
			return false;
		// compare Image ID
		if (Abutment.m_nImageID != m_nImageID)
			return false;
		// compare Abutment Library ID
		if (Abutment.m_nAbutmentLibID != m_nAbutmentLibID)
			return false;
		// compare History ID
		if (Abutment.m_nHistoryID != m_nHistoryID)
			return false;
		// compare Status
		if (Abutment.m_nStatus != m_nStatus)
			return false;
		// compare Updated By
		if (Abutment.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		// compare Updated Date
		if (Abutment.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		// compare Updated Time
		if (Abutment.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		// compare Manufacturer
		if ((Abutment.m_strManufacturer != null && m_strManufacturer == null) || (Abutment.m_strManufacturer == null && m_strManufacturer != null)) 
			return false;
		// Reached only when both strings are null or both are non-null; the null test skips the
		// both-null case, which counts as equal, and otherwise equals decides with a
		// case-sensitive comparison.
		if (Abutment.m_strManufacturer != null && !Abutment.m_strManufacturer.equals(m_strManufacturer))
			return false;
		// compare Product Line
		if ((Abutment.m_strProductLine != null && m_strProductLine == null) || (Abutment.m_strProductLine == null && m_strProductLine != null)) 
			return false;
		// Same null-then-equals pattern as for the manufacturer: one null and one set fails the
		// check above, two nulls pass, two strings must match exactly.
		if (Abutment.m_strProductLine != null && !Abutment.m_strProductLine.equals(m_strProductLine))
			return false;
		// compare Model
		if ((Abutment.m_strModel != null && m_strModel == null) || (Abutment.m_strModel == null && m_strModel != null)) 
			return false;
		if (Abutment.m_strModel != null && !Abutment.m_strModel.equals(m_strModel))
			return false;
		// compare Name
		if ((Abutment.m_strName != null && m_strName == null) || (Abutment.m_strName == null && m_strName != null)) 
			return false;
		if (Abutment.m_strName != null && !Abutment.m_strName.equals(m_strName))
			return false;
		// compare Color
		if (Abutment.m_nColor != m_nColor)
			return false;
		// compare Abutment Length
		if (Abutment.m_dAbutmentLength != m_dAbutmentLength)
			return false;
		// compare Collar Length
		if (Abutment.m_dCollarLength != m_dCollarLength)
			return false;
		// compare Extension Length
		if (Abutment.m_dExtensionLength != m_dExtensionLength)
			return false;
		// compare Platform Diameter
		if (Abutment.m_dPlatformDiam != m_dPlatformDiam)
			return false;
		// compare Extension Angle
		if (Abutment.m_dExtensionAngle != m_dExtensionAngle)
			return false;
		// compare Occlusal X Pos
		if (Abutment.m_dOcclusalX != m_dOcclusalX)
			return false;
		// compare Occlusal Y Pos
		if (Abutment.m_dOcclusalY != m_dOcclusalY)
			return false;
		// compare Occlusal Z Pos
		if (Abutment.m_dOcclusalZ != m_dOcclusalZ)
			return false;
		// compare Apical X Pos
		if (Abutment.m_dApicalX != m_dApicalX)
			return false;
		// compare Apical Y Pos
		if (Abutment.m_dApicalY != m_dApicalY)
			return false;
		// compare Apical Z Pos
		if (Abutment.m_dApicalZ != m_dApicalZ)
			return false;
		// compare Implant Text
		if ((Abutment.m_strImplantText != null && m_strImplantText == null) || (Abutment.m_strImplantText == null && m_strImplantText != null)) 
			return false;
		// The implant text and source file use the same two-step null handling as the four name
		// strings before them.
		if (Abutment.m_strImplantText != null && !Abutment.m_strImplantText.equals(m_strImplantText))
			return false;
		// compare Source File
		if ((Abutment.m_strSourceFile != null && m_strSourceFile == null) || (Abutment.m_strSourceFile == null && m_strSourceFile != null)) 
			return false;
		if (Abutment.m_strSourceFile != null && !Abutment.m_strSourceFile.equals(m_strSourceFile))
			return false;
		// compare Rotation
		if (Abutment.m_dRotation != m_dRotation)
			return false;
		// compare Extension Height
		if (Abutment.m_dExtensionHeight != m_dExtensionHeight)
			return false;
		// compare Pivot Height
		if (Abutment.m_dPivotHeight != m_dPivotHeight)
			return false;
		// compare Implant Overlap
		if (Abutment.m_dImplantOverlap != m_dImplantOverlap)
			return false;
		// compare Abutment Diameter
		if (Abutment.m_dAbutmentDiam != m_dAbutmentDiam)
			return false;
		// compare Occlusal Endpoint Diameter
		if (Abutment.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		// compare Tilt Angle
		if (Abutment.m_dTiltAngle != m_dTiltAngle)
			return false;
		// compare Abutment Type
		if (Abutment.m_nAbutmentType != m_nAbutmentType)
			return false;

		// Reached only after all 34 fields matched; the first mismatch returns false at once, and
		// the dirty flag is never compared, so a dirty record can equal a clean one. A null
		// argument throws a NullPointerException on the first comparison.
		return true;
	}

	// Accessors and Mutators
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * The only way to lower the dirty flag; nothing in this class calls it, so a record stays
	 * dirty until outside code does.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getAbutmentID() { return m_nAbutmentID; }
	/**
	 * Every setter raises the dirty flag even when the new value equals the old one, so setting an
	 * ID to its current value still makes isDirty return true.
	 */
	public void setAbutmentID(int nAbutmentID) { m_nAbutmentID = nAbutmentID; m_bIsDirty = true; }

	public int getImageID() { return m_nImageID; }
	public void setImageID(int nImageID) { m_nImageID = nImageID; m_bIsDirty = true; }

	public int getAbutmentLibID() { return m_nAbutmentLibID; }
	public void setAbutmentLibID(int nAbutmentLibID) { m_nAbutmentLibID = nAbutmentLibID; m_bIsDirty = true; }
	
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int nHistoryID) { m_nHistoryID = nHistoryID; m_bIsDirty = true; }

	public int getStatus() { return m_nStatus; }
	/**
	 * Any int is accepted; nothing here restricts status to particular values.
	 */
	public void setStatus(int nStatus) { m_nStatus = nStatus; m_bIsDirty = true; }

	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int nUpdatedBy) { m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }

	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(int nUpdatedDate) { m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }

	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(int nUpdatedTime) { m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }

	public String getManufacturer() { return m_strManufacturer; }
	/**
	 * The string setters store the given reference as is, including null, and do no length check
	 * against the LEN_ constants.
	 */
	public void setManufacturer(String strManufacturer) { m_strManufacturer = strManufacturer; m_bIsDirty = true; }

	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String strProductLine) { m_strProductLine = strProductLine; m_bIsDirty = true; }

	public String getModel() { return m_strModel; }
	public void setModel(String strModel) { m_strModel = strModel; m_bIsDirty = true; }

	public String getName() { return m_strName; }
	public void setName(String strName) { m_strName = strName; m_bIsDirty = true; }

	public int getColor() { return m_nColor; }
	public void setColor(int nColor) { m_nColor = nColor; m_bIsDirty = true; }

	public double getAbutmentLength() { return m_dAbutmentLength; }
	/**
	 * The double setters accept any value, including negatives and NaN; a NaN stored here makes
	 * isEqual return false even when comparing the record with a copy of itself.
	 */
	public void setAbutmentLength(double dAbutmentLength) { m_dAbutmentLength = dAbutmentLength; m_bIsDirty = true; }

	public double getCollarLength() { return m_dCollarLength; }
	public void setCollarLength(double dCollarLength) { m_dCollarLength = dCollarLength; m_bIsDirty = true; }

	public double getExtensionLength() { return m_dExtensionLength; }
	public void setExtensionLength(double dExtensionLength) { m_dExtensionLength = dExtensionLength; m_bIsDirty = true; }

	public double getPlatformDiam() { return m_dPlatformDiam; }
	public void setPlatformDiam(double dPlatformDiam) { m_dPlatformDiam = dPlatformDiam; m_bIsDirty = true; }

	public double getExtensionAngle() { return m_dExtensionAngle; }
	public void setExtensionAngle(double dExtensionAngle) { m_dExtensionAngle = dExtensionAngle; m_bIsDirty = true; }

	public double getOcclusalX() { return m_dOcclusalX; }
	/**
	 * Each coordinate has its own setter, so moving a point takes three calls, and the record is
	 * dirty after the first of them.
	 */
	public void setOcclusalX(double dOcclusalX) { m_dOcclusalX = dOcclusalX; m_bIsDirty = true; }

	public double getOcclusalY() { return m_dOcclusalY; }
	public void setOcclusalY(double dOcclusalY) { m_dOcclusalY = dOcclusalY; m_bIsDirty = true; }

	public double getOcclusalZ() { return m_dOcclusalZ; }
	public void setOcclusalZ(double dOcclusalZ) { m_dOcclusalZ = dOcclusalZ; m_bIsDirty = true; }

	public double getApicalX() { return m_dApicalX; }
	public void setApicalX(double dApicalX) { m_dApicalX = dApicalX; m_bIsDirty = true; }

	public double getApicalY() { return m_dApicalY; }
	public void setApicalY(double dApicalY) { m_dApicalY = dApicalY; m_bIsDirty = true; }

	public double getApicalZ() { return m_dApicalZ; }
	public void setApicalZ(double dApicalZ) { m_dApicalZ = dApicalZ; m_bIsDirty = true; }

	public String getImplantText() { return m_strImplantText; }
	/**
	 * The implant text and source file have 200-character limits in the LEN_ constants, twice
	 * those of the other strings, but like the others they are not checked here.
	 */
	public void setImplantText(String strImplantText) { m_strImplantText = strImplantText; m_bIsDirty = true; }

	public String getSourceFile() { return m_strSourceFile; }
	public void setSourceFile(String strSourceFile) { m_strSourceFile = strSourceFile; m_bIsDirty = true; }

	public double getRotation() { return m_dRotation; }
	public void setRotation(double dRotation) { m_dRotation = dRotation; m_bIsDirty = true; }

	public double getExtensionHeight() { return m_dExtensionHeight; }
	public void setExtensionHeight(double dExtensionHeight) { m_dExtensionHeight = dExtensionHeight; m_bIsDirty = true; }

	public double getPivotHeight() { return m_dPivotHeight; }
	public void setPivotHeight(double dPivotHeight) { m_dPivotHeight = dPivotHeight; m_bIsDirty = true; }

	public double getImplantOverlap() { return m_dImplantOverlap; }
	/**
	 * These geometry setters are independent; changing one value does not update any related
	 * length, height or diameter.
	 */
	public void setImplantOverlap(double dImplantOverlap) { m_dImplantOverlap = dImplantOverlap; m_bIsDirty = true; }

	public double getAbutmentDiam() { return m_dAbutmentDiam; }
	public void setAbutmentDiam(double dAbutmentDiam) { m_dAbutmentDiam = dAbutmentDiam; m_bIsDirty = true; }

	public double getOcclusalDiam() { return m_dOcclusalDiam; }
	public void setOcclusalDiam(double dOcclusalDiam) { m_dOcclusalDiam = dOcclusalDiam; m_bIsDirty = true; }

	public double getTiltAngle() { return m_dTiltAngle; }
	public void setTiltAngle(double dTiltAngle) { m_dTiltAngle = dTiltAngle; m_bIsDirty = true; }

	public int getAbutmentType() { return m_nAbutmentType; }
	/**
	 * The last field in IDX_ order (33); a field added after it needs to be added to both
	 * constructors, isEqual and the IDX_ constants so that the copy and comparison still cover
	 * every field.
	 */
	public void setAbutmentType(int nAbutmentType) { m_nAbutmentType = nAbutmentType; m_bIsDirty = true; }

}
