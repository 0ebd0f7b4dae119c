/*
 * A serializable record holding one implant's catalogue text, dimensions, occlusal and apical
 * coordinates, display transform and audit numbers, each reachable through a getter and setter
 * pair. Every setter also raises a private dirty flag, which stays raised until setClean is
 * called, so callers can tell whether any value changed since the last reset. The copy constructor
 * and isEqual walk the same 41 data fields in declaration order. The IDX constants number those
 * fields in that same order, and NUM_FIELDS gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Fields are protected, so subclasses and classes in this package can assign them directly,
 * bypassing the setters and leaving the dirty flag unchanged.
 */
public class Implant implements Serializable {

	/**
	 * Starts false and is set true by every setter. Only setClean clears it. The copy constructor
	 * does not copy it, and isEqual does not compare it.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nImplantID;
	protected int m_nImageID;
	protected int m_nImplantLibID;
	protected int m_nHistoryID;
	/**
	 * Status is the only field with an explicit default, 1. The other numbers start at 0 and the
	 * strings start as null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strName;

	protected int m_nColor;

	protected double m_dImplantLength;
	protected double m_dCollarLength;

	protected double m_dOcclusalDiam;
	protected double m_dApicalDiam;

	protected double m_dOcclusalX;
	protected double m_dOcclusalY;
	protected double m_dOcclusalZ;
	protected double m_dApicalX;
	protected double m_dApicalY;
	protected double m_dApicalZ;

	protected String m_strImplantText;

	protected String m_strSourceFile;

	protected double m_dDisplayDiam;
	protected double m_dRotation;
	protected double m_dScaleX;
	protected double m_dScaleY;
	protected double m_dScaleZ;

	protected double m_dTotalLength;
	protected double m_dCatalogLength;
	protected double m_dIntraOssLength;
	protected double m_dIntraOssDiam;
	protected double m_dPivotHeight;
	protected double m_dExtensionAngle;
	protected double m_dCatalogDiam;
	protected int m_nImplantType;

	protected int m_nVisibility;
	protected int m_nDataPosition;

	protected String m_strPlatformDiam;

    /**
     * Leaves all defaults in place, so a new object is clean, has status 1 and holds null strings.
     */
    public Implant() {
	}

	// Copy constructor; string fields are duplicated when present
	public Implant(Implant implant) {

        // The new copy always starts with the dirty flag false, even when the source is dirty. A
        // null argument throws NullPointerException on this first read.
        m_nImplantID = implant.m_nImplantID;
        m_nImageID = implant.m_nImageID;
        m_nImplantLibID = implant.m_nImplantLibID;
        m_nHistoryID = implant.m_nHistoryID;
        m_nStatus = implant.m_nStatus;
        m_nUpdatedBy = implant.m_nUpdatedBy;
        m_nUpdatedDate = implant.m_nUpdatedDate;
        m_nUpdatedTime = implant.m_nUpdatedTime;

        // Each string field gets the same null test: a null source field leaves the copy's field
        // null, and a non-null one becomes a distinct String with equal contents, so isEqual still
        // matches it.
        if (implant.m_strManufacturer != null)
            m_strManufacturer = new String(implant.m_strManufacturer);
        if (implant.m_strProductLine != null)
            m_strProductLine = new String(implant.m_strProductLine);
        if (implant.m_strModel != null)
            m_strModel = new String(implant.m_strModel);
        if (implant.m_strName != null)
            m_strName = new String(implant.m_strName);

        m_nColor = implant.m_nColor;

        m_dImplantLength = implant.m_dImplantLength;
        m_dCollarLength  = implant.m_dCollarLength;

        m_dOcclusalDiam = implant.m_dOcclusalDiam;
        m_dApicalDiam   = implant.m_dApicalDiam;

        m_dOcclusalX = implant.m_dOcclusalX;
        m_dOcclusalY = implant.m_dOcclusalY;
        m_dOcclusalZ = implant.m_dOcclusalZ;
        m_dApicalX   = implant.m_dApicalX;
        m_dApicalY   = implant.m_dApicalY;
        m_dApicalZ   = implant.m_dApicalZ;

        if (implant.m_strImplantText != null)
            m_strImplantText = new String(implant.m_strImplantText);

        if (implant.m_strSourceFile != null)
            m_strSourceFile = new String(implant.m_strSourceFile);

        m_dDisplayDiam = implant.m_dDisplayDiam;

        m_dRotation = implant.m_dRotation;
        m_dScaleX   = implant.m_dScaleX;
        m_dScaleY   = implant.m_dScaleY;
        m_dScaleZ   = implant.m_dScaleZ;

        m_dTotalLength     = implant.m_dTotalLength;
        m_dCatalogLength   = implant.m_dCatalogLength;
        m_dIntraOssLength  = implant.m_dIntraOssLength;

        m_dIntraOssDiam    = implant.m_dIntraOssDiam;
        m_dPivotHeight     = implant.m_dPivotHeight;
        m_dExtensionAngle  = implant.m_dExtensionAngle;
        m_dCatalogDiam     = implant.m_dCatalogDiam;

        m_nImplantType = implant.m_nImplantType;
        m_nVisibility = implant.m_nVisibility;
        m_nDataPosition = implant.m_nDataPosition;

        if (implant.m_strPlatformDiam != null)
            m_strPlatformDiam = new String(implant.m_strPlatformDiam);
	}

	// Field-by-field comparison; the dirty flag is not compared
	public boolean isEqual(Implant implant) {

		// Fields are checked in declaration order, and the first mismatch returns false
		// immediately. A null argument throws NullPointerException here.
		if (implant.m_nImplantID != m_nImplantID)
			return false;

		if (implant.m_nImageID != m_nImageID)
			return false;

		if (implant.m_nImplantLibID != m_nImplantLibID)
			return false;

		if (implant.m_nHistoryID != m_nHistoryID)
			return false;

		if (implant.m_nStatus != m_nStatus)
			return false;

		if (implant.m_nUpdatedBy != m_nUpdatedBy)
			return false;

		if (implant.m_nUpdatedDate != m_nUpdatedDate)
			return false;

		if (implant.m_nUpdatedTime != m_nUpdatedTime)
			return false;

		// Each string field uses the same two-step test. This first step rejects the case where
		// exactly one side is null. The next step calls equals only when the argument's value is
		// non-null, which by then means both are non-null. Both null passes both steps, so null
		// matches only null.
		if (((implant.m_strManufacturer != null) && (m_strManufacturer == null)) ||
            ((implant.m_strManufacturer == null) && (m_strManufacturer != null)))
			return false;

		if ((implant.m_strManufacturer != null) && (!implant.m_strManufacturer.equals(m_strManufacturer)))
			return false;

		if (((implant.m_strProductLine != null) && (m_strProductLine == null)) ||
            ((implant.m_strProductLine == null) && (m_strProductLine != null)))
			return false;

		if ((implant.m_strProductLine != null) && (!implant.m_strProductLine.equals(m_strProductLine)))
			return false;

		if (((implant.m_strModel != null) && (m_strModel == null)) ||
            ((implant.m_strModel == null) && (m_strModel != null)))
			return false;

		if ((implant.m_strModel != null) && (!implant.m_strModel.equals(m_strModel)))
			return false;

		if (((implant.m_strName != null) && (m_strName == null)) ||
            ((implant.m_strName == null) && (m_strName != null)))
			return false;

		if ((implant.m_strName != null) && (!implant.m_strName.equals(m_strName)))
			return false;

		// Colour is compared as a plain int, with no interpretation of its value.
		if (implant.m_nColor != m_nColor)
			return false;

		// Doubles are compared with plain != and no tolerance, so 12.0 against 12.000000001
		// returns false. By Java rules, NaN on both sides also returns false, while 0.0 against
		// -0.0 counts as equal.
		if (implant.m_dImplantLength != m_dImplantLength)
			return false;

		if (implant.m_dCollarLength != m_dCollarLength)
			return false;

		if (implant.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;

		if (implant.m_dApicalDiam != m_dApicalDiam)
			return false;

		if (implant.m_dOcclusalX != m_dOcclusalX)
			return false;

		if (implant.m_dOcclusalY != m_dOcclusalY)
			return false;

		if (implant.m_dOcclusalZ != m_dOcclusalZ)
			return false;

		if (implant.m_dApicalX != m_dApicalX)
			return false;

		if (implant.m_dApicalY != m_dApicalY)
			return false;

		if (implant.m_dApicalZ != m_dApicalZ)
			return false;

		if (((implant.m_strImplantText != null) && (m_strImplantText == null)) ||
            ((implant.m_strImplantText == null) && (m_strImplantText != null)))
			return false;

		if ((implant.m_strImplantText != null) && (!implant.m_strImplantText.equals(m_strImplantText)))
			return false;

		if (((implant.m_strSourceFile != null) && (m_strSourceFile == null)) ||
            ((implant.m_strSourceFile == null) && (m_strSourceFile != null)))
			return false;

		if ((implant.m_strSourceFile != null) && (!implant.m_strSourceFile.equals(m_strSourceFile)))
			return false;

		if (implant.m_dDisplayDiam != m_dDisplayDiam)
			return false;

		if (implant.m_dRotation != m_dRotation)
			return false;

		if (implant.m_dScaleX != m_dScaleX)
			return false;

		if (implant.m_dScaleY != m_dScaleY)
			return false;

		if (implant.m_dScaleZ != m_dScaleZ)
			return false;

		if (implant.m_dTotalLength != m_dTotalLength)
			return false;

		if (implant.m_dCatalogLength != m_dCatalogLength)
			return false;

		if (implant.m_dIntraOssLength != m_dIntraOssLength)
			return false;

		if (implant.m_dIntraOssDiam != m_dIntraOssDiam)
			return false;

		if (implant.m_dPivotHeight != m_dPivotHeight)
			return false;

		if (implant.m_dExtensionAngle != m_dExtensionAngle)
			return false;

		if (implant.m_dCatalogDiam != m_dCatalogDiam)
			return false;

		// The last three int fields, type, visibility and data position, are compared exactly like
		// the earlier ints.
		if (implant.m_nImplantType != m_nImplantType)
			return false;

		if (implant.m_nVisibility != m_nVisibility)
			return false;

		if (implant.m_nDataPosition != m_nDataPosition)
			return false;

		if (((implant.m_strPlatformDiam != null) && (m_strPlatformDiam == null)) ||
            ((implant.m_strPlatformDiam == null) && (m_strPlatformDiam != null)))
			return false;

		if ((implant.m_strPlatformDiam != null) && (!implant.m_strPlatformDiam.equals(m_strPlatformDiam)))
			return false;

		// Reached only when all 41 data fields match, so a fresh copy from the copy constructor is
		// equal to its source.
		return true;
	}

	/**
	 * True once any setter has run since construction or the last setClean. Direct field writes do
	 * not set it.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * Clears the flag without touching any value. Nothing in this class calls it, so the caller
	 * must invoke it after the current values have been handled.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}


	/**
	 * These maximum lengths are not enforced here. setManufacturer, for example, stores a
	 * 300-character string unchanged.
	 */
	public static final short LEN_Manufacturer = 100;
	public static final short LEN_ProductLine = 100;
	public static final short LEN_Model = 100;
	public static final short LEN_Name = 100;
	public static final short LEN_ImplantText = 200;
	public static final short LEN_SourceFile = 200;
	public static final short LEN_PlatformDiam = 200;

	/**
	 * Indices run from 0 to 40 in the same order as the field declarations and the copy and
	 * compare code.
	 */
	public static final short IDX_ImplantID = 0;
	public static final short IDX_ImageID = 1;
	public static final short IDX_ImplantLibID = 2;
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
	public static final short IDX_ImplantLength = 13;
	public static final short IDX_CollarLength = 14;
	public static final short IDX_OcclusalDiam = 15;
	public static final short IDX_ApicalDiam = 16;
	public static final short IDX_OcclusalX = 17;
	public static final short IDX_OcclusalY = 18;
	public static final short IDX_OcclusalZ = 19;
	public static final short IDX_ApicalX = 20;
	public static final short IDX_ApicalY = 21;
	public static final short IDX_ApicalZ = 22;
	public static final short IDX_ImplantText = 23;
	public static final short IDX_SourceFile = 24;
	public static final short IDX_DisplayDiam = 25;
	public static final short IDX_Rotation = 26;
	public static final short IDX_ScaleX = 27;
	public static final short IDX_ScaleY = 28;
	public static final short IDX_ScaleZ = 29;
	public static final short IDX_TotalLength = 30;
	public static final short IDX_CatalogLength = 31;
	public static final short IDX_IntraOssLength = 32;
	public static final short IDX_IntraOssDiam = 33;
	public static final short IDX_PivotHeight = 34;
	public static final short IDX_ExtensionAngle = 35;
	public static final short IDX_CatalogDiam = 36;
	public static final short IDX_ImplantType = 37;
	public static final short IDX_Visibility = 38;
	public static final short IDX_DataPosition = 39;
	public static final short IDX_PlatformDiam = 40;

    /**
     * Equals the number of IDX constants and of data fields, which is one more than the last
     * index, 40. The dirty flag is not counted.
     */
    public final static short		NUM_FIELDS = 41;

	public int getImplantID(){
		return m_nImplantID;
	}
	/**
	 * Each setter stores the argument without validation, then marks the object dirty. Calling
	 * setImplantID(5) when the ID is already 5 still marks it dirty.
	 */
	public void setImplantID(int n){
		m_nImplantID = n;
		m_bIsDirty = true;
	}

	public int getImageID(){
		return m_nImageID;
	}
	public void setImageID(int n){
		m_nImageID = n;
		m_bIsDirty = true;
	}

	public int getImplantLibID(){
		return m_nImplantLibID;
	}
	public void setImplantLibID(int n){
		m_nImplantLibID = n;
		m_bIsDirty = true;
	}

	public int getHistoryID(){
		return m_nHistoryID;
	}
	public void setHistoryID(int n){
		m_nHistoryID = n;
		m_bIsDirty = true;
	}

	public int getStatus(){
		return m_nStatus;
	}
	/**
	 * Replaces the default status of 1. Any int is accepted.
	 */
	public void setStatus(int n){
		m_nStatus = n;
		m_bIsDirty = true;
	}

	public int getUpdatedBy(){
		return m_nUpdatedBy;
	}
	public void setUpdatedBy(int n){
		m_nUpdatedBy = n;
		m_bIsDirty = true;
	}

	public int getUpdatedDate(){
		return m_nUpdatedDate;
	}
	/**
	 * The date and the time are stored as separate ints and are not checked against each other.
	 */
	public void setUpdatedDate(int n){
		m_nUpdatedDate = n;
		m_bIsDirty = true;
	}

	public int getUpdatedTime(){
		return m_nUpdatedTime;
	}
	public void setUpdatedTime(int n){
		m_nUpdatedTime = n;
		m_bIsDirty = true;
	}

	public String getManufacturer(){
		return m_strManufacturer;
	}
	/**
	 * The string setters keep the given reference and accept null. isEqual then treats that null
	 * as matching only another null.
	 */
	public void setManufacturer(String str){
		m_strManufacturer = str;
		m_bIsDirty = true;
	}

	public String getProductLine(){
		return m_strProductLine;
	}
	public void setProductLine(String str){
		m_strProductLine = str;
		m_bIsDirty = true;
	}

	public String getModel(){
		return m_strModel;
	}
	public void setModel(String str){
		m_strModel = str;
		m_bIsDirty = true;
	}

	public String getName(){
		return m_strName;
	}
	public void setName(String str){
		m_strName = str;
		m_bIsDirty = true;
	}

	public int getColor(){
		return m_nColor;
	}
	public void setColor(int n){
		m_nColor = n;
		m_bIsDirty = true;
	}

	public double getImplantLength(){
		return m_dImplantLength;
	}
	/**
	 * The length and diameter setters accept any double, including negative values and NaN. A NaN
	 * value makes isEqual return false even against a copy of this object.
	 */
	public void setImplantLength(double n){
		m_dImplantLength = n;
		m_bIsDirty = true;
	}

	public double getCollarLength(){
		return m_dCollarLength;
	}
	public void setCollarLength(double n){
		m_dCollarLength = n;
		m_bIsDirty = true;
	}

	public double getOcclusalDiam(){
		return m_dOcclusalDiam;
	}
	public void setOcclusalDiam(double n){
		m_dOcclusalDiam = n;
		m_bIsDirty = true;
	}

	public double getApicalDiam(){
		return m_dApicalDiam;
	}
	public void setApicalDiam(double n){
		m_dApicalDiam = n;
		m_bIsDirty = true;
	}

	public double getOcclusalX(){
		return m_dOcclusalX;
	}
	/**
	 * Each coordinate axis is set on its own. Moving a point through three setter calls raises the
	 * dirty flag on the first call.
	 */
	public void setOcclusalX(double n){
		m_dOcclusalX = n;
		m_bIsDirty = true;
	}

	public double getOcclusalY(){
		return m_dOcclusalY;
	}
	public void setOcclusalY(double n){
		m_dOcclusalY = n;
		m_bIsDirty = true;
	}

	public double getOcclusalZ(){
		return m_dOcclusalZ;
	}
	public void setOcclusalZ(double n){
		m_dOcclusalZ = n;
		m_bIsDirty = true;
	}

	public double getApicalX(){
		return m_dApicalX;
	}
	public void setApicalX(double n){
		m_dApicalX = n;
		m_bIsDirty = true;
	}

	public double getApicalY(){
		return m_dApicalY;
	}
	public void setApicalY(double n){
		m_dApicalY = n;
		m_bIsDirty = true;
	}

	public double getApicalZ(){
		return m_dApicalZ;
	}
	public void setApicalZ(double n){
		m_dApicalZ = n;
		m_bIsDirty = true;
	}

	public String getImplantText(){
		return m_strImplantText;
	}
	public void setImplantText(String str){
		m_strImplantText = str;
		m_bIsDirty = true;
	}

	public String getSourceFile(){
		return m_strSourceFile;
	}
	public void setSourceFile(String str){
		m_strSourceFile = str;
		m_bIsDirty = true;
	}

	public double getDisplayDiam(){
		return m_dDisplayDiam;
	}
	public void setDisplayDiam(double n){
		m_dDisplayDiam = n;
		m_bIsDirty = true;
	}

	public double getRotation(){
		return m_dRotation;
	}
	public void setRotation(double n){
		m_dRotation = n;
		m_bIsDirty = true;
	}

	public double getScaleX(){
		return m_dScaleX;
	}
	/**
	 * The scale factors are independent fields, and nothing here keeps them equal or non-zero.
	 */
	public void setScaleX(double n){
		m_dScaleX = n;
		m_bIsDirty = true;
	}

	public double getScaleY(){
		return m_dScaleY;
	}
	public void setScaleY(double n){
		m_dScaleY = n;
		m_bIsDirty = true;
	}

	public double getScaleZ(){
		return m_dScaleZ;
	}
	public void setScaleZ(double n){
		m_dScaleZ = n;
		m_bIsDirty = true;
	}

	public double getTotalLength(){
		return m_dTotalLength;
	}
	public void setTotalLength(double n){
		m_dTotalLength = n;
		m_bIsDirty = true;
	}

	public double getCatalogLength(){
		return m_dCatalogLength;
	}
	public void setCatalogLength(double n){
		m_dCatalogLength = n;
		m_bIsDirty = true;
	}

	public double getIntraOssLength(){
		return m_dIntraOssLength;
	}
	public void setIntraOssLength(double n){
		m_dIntraOssLength = n;
		m_bIsDirty = true;
	}

	public double getIntraOssDiam(){
		return m_dIntraOssDiam;
	}
	public void setIntraOssDiam(double n){
		m_dIntraOssDiam = n;
		m_bIsDirty = true;
	}

	public double getPivotHeight(){
		return m_dPivotHeight;
	}
	public void setPivotHeight(double n){
		m_dPivotHeight = n;
		m_bIsDirty = true;
	}

	public double getExtensionAngle(){
		return m_dExtensionAngle;
	}
	public void setExtensionAngle(double n){
		m_dExtensionAngle = n;
		m_bIsDirty = true;
	}

	public double getCatalogDiam(){
		return m_dCatalogDiam;
	}
	public void setCatalogDiam(double n){
		m_dCatalogDiam = n;
		m_bIsDirty = true;
	}

	public int getImplantType(){
		return m_nImplantType;
	}
	public void setImplantType(int n){
		m_nImplantType = n;
		m_bIsDirty = true;
	}

	public int getVisibility(){
		return m_nVisibility;
	}
	/**
	 * Takes an int despite the parameter name b. Any value is stored, not just 0 and 1.
	 */
	public void setVisibility(int b){
		m_nVisibility = b;
		m_bIsDirty = true;
	}

	public int getDataPosition(){
		return m_nDataPosition;
	}
	public void setDataPosition(int b){
		m_nDataPosition = b;
		m_bIsDirty = true;
	}

	public String getPlatformDiam(){
		return m_strPlatformDiam;
	}
	/**
	 * Stored as a string, unlike the numeric diameters, so isEqual compares it by text and not by
	 * value.
	 */
	public void setPlatformDiam(String str){
		m_strPlatformDiam = str;
		m_bIsDirty = true;
	}
}
