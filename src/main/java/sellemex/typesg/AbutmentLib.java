/*
 * Holds one library record of 26 values as a serializable bean: six integer identifier, status and
 * update fields, six strings, and numeric fields, mostly doubles. Each setter stores its value and
 * raises a shared dirty flag. isDirty reads that flag and setClean lowers it, so a caller checks
 * isDirty after edits and calls setClean once the changes are handled. The copy constructor and
 * isEqual both cover every data field but leave the flag out, so a copy starts clean and dirty
 * state never affects equality. IDX_ constants number the fields and LEN_ constants give a length
 * figure for each string field.
 */
package sellemex.typesg;

import java.io.Serializable;

public class AbutmentLib implements Serializable {
    /**
     * Starts false and becomes true on any setter call, even one that writes the value already
     * held; only setClean lowers it again.
     */
    private boolean m_bIsDirty = false;

    protected int m_nAbutmentLibID;
    protected int m_nHistoryID;
    /**
     * The only field with a non-zero default, so a freshly built record has status 1 while every
     * other number is 0 and every string is null.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strManufacturer;
    protected String m_strProductLine;
    protected String m_strModel;
    protected int m_nColor;
    protected double m_dAbutmentLength;
    protected double m_dCollarLength;
    protected double m_dExtensionLength;
    protected double m_dPlatformDiam;
    protected double m_dExtensionAngle;
    protected String m_strConnection;
    protected String m_strHttpLink;
    protected int m_nExternalID;
    protected String m_strSourceFile;
    protected double m_dExtensionHeight;
    protected double m_dPivotHeight;
    protected double m_dImplantOverlap;
    protected double m_dAbutmentDiam;
    protected double m_dOcclusalDiam;
    protected double m_dTiltAngle;
    protected int m_nAbutmentType;

    /**
     * Length figures for the six string fields; the setters do not check them, so a 150-character
     * manufacturer is stored unchanged.
     */
    public static final short LEN_Manufacturer = 100;
    public static final short LEN_ProductLine = 100;
    public static final short LEN_Model = 100;
    public static final short LEN_Connection = 100;
    public static final short LEN_HttpLink = 200;
    public static final short LEN_SourceFile = 200;

    /**
     * Positions 0 to 25 follow the order in which the data fields are declared, one index per
     * field, with no gaps or repeats.
     */
    public static final short IDX_AbutmentLibID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_Manufacturer = 6;
    public static final short IDX_ProductLine = 7;
    public static final short IDX_Model = 8;
    public static final short IDX_Color = 9;
    public static final short IDX_AbutmentLength = 10;
    public static final short IDX_CollarLength = 11;
    public static final short IDX_ExtensionLength = 12;
    public static final short IDX_PlatformDiam = 13;
    public static final short IDX_ExtensionAngle = 14;
    public static final short IDX_Connection = 15;
    public static final short IDX_HttpLink = 16;
    public static final short IDX_ExternalID = 17;
    public static final short IDX_SourceFile = 18;
    public static final short IDX_ExtensionHeight = 19;
    public static final short IDX_PivotHeight = 20;
    public static final short IDX_ImplantOverlap = 21;
    public static final short IDX_AbutmentDiam = 22;
    public static final short IDX_OcclusalDiam = 23;
    public static final short IDX_TiltAngle = 24;
    public static final short IDX_AbutmentType = 25;

    /**
     * One more than the highest index: positions 0 through 25 make 26 fields.
     */
    public static final short NUM_FIELDS = 26;

    /**
     * Leaves every field at its default: strings null, numbers 0, status 1, dirty flag false.
     */
    public AbutmentLib() {
    }

    /**
     * Copies all 26 data fields from p but not the dirty flag, so the copy is clean even when p is
     * dirty; a null p throws NullPointerException on the first read.
     */
    public AbutmentLib(AbutmentLib p) {
        m_nAbutmentLibID = p.m_nAbutmentLibID;
        m_nHistoryID = p.m_nHistoryID;
        m_nStatus = p.m_nStatus;
        m_nUpdatedBy = p.m_nUpdatedBy;
        m_nUpdatedDate = p.m_nUpdatedDate;
        m_nUpdatedTime = p.m_nUpdatedTime;
        // A non-null string becomes a new String with the same characters; a null one is skipped,
        // leaving this field at its null default, so nullness carries over too.
        if (p.m_strManufacturer != null)
            m_strManufacturer = new String(p.m_strManufacturer);
        if (p.m_strProductLine != null)
            m_strProductLine = new String(p.m_strProductLine);
        if (p.m_strModel != null)
            m_strModel = new String(p.m_strModel);
        m_nColor = p.m_nColor;
        m_dAbutmentLength = p.m_dAbutmentLength;
        m_dCollarLength = p.m_dCollarLength;
        m_dExtensionLength = p.m_dExtensionLength;
        m_dPlatformDiam = p.m_dPlatformDiam;
        m_dExtensionAngle = p.m_dExtensionAngle;
        if (p.m_strConnection != null)
            m_strConnection = new String(p.m_strConnection);
        if (p.m_strHttpLink != null)
            m_strHttpLink = new String(p.m_strHttpLink);
        m_nExternalID = p.m_nExternalID;
        if (p.m_strSourceFile != null)
            m_strSourceFile = new String(p.m_strSourceFile);
        m_dExtensionHeight = p.m_dExtensionHeight;
        m_dPivotHeight = p.m_dPivotHeight;
        m_dImplantOverlap = p.m_dImplantOverlap;
        m_dAbutmentDiam = p.m_dAbutmentDiam;
        m_dOcclusalDiam = p.m_dOcclusalDiam;
        m_dTiltAngle = p.m_dTiltAngle;
        m_nAbutmentType = p.m_nAbutmentType;
    }

    /**
     * Compares all 26 data fields in declaration order and returns false at the first difference,
     * true only if none differ; the dirty flag is ignored, so a clean copy equals its dirty
     * source. A null p throws NullPointerException.
     */
    public boolean isEqual(AbutmentLib p) {
        if (p.m_nAbutmentLibID != m_nAbutmentLibID)
            return false;
        if (p.m_nHistoryID != m_nHistoryID)
            return false;
        if (p.m_nStatus != m_nStatus)
            return false;
        if (p.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (p.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (p.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        // Rejects the case where exactly one side is null, so null and "" count as different while
        // two nulls pass on to the next field.
        if (p.m_strManufacturer != null && m_strManufacturer == null || p.m_strManufacturer == null
                && m_strManufacturer != null)
            return false;
        // Reached only when both are null or both non-null, so equals runs only when both strings
        // exist and compares their characters.
        if (p.m_strManufacturer != null
                && p.m_strManufacturer.equals(m_strManufacturer) == false)
            return false;
        if (p.m_strProductLine != null && m_strProductLine == null || p.m_strProductLine == null
                && m_strProductLine != null)
            return false;
        if (p.m_strProductLine != null
                && p.m_strProductLine.equals(m_strProductLine) == false)
            return false;
        if (p.m_strModel != null && m_strModel == null || p.m_strModel == null
                && m_strModel != null)
            return false;
        if (p.m_strModel != null
                && p.m_strModel.equals(m_strModel) == false)
            return false;
        if (p.m_nColor != m_nColor)
            return false;
        // Doubles are compared with !=, so 0.0 and -0.0 count as equal, while a NaN in either
        // record makes the records unequal, even when compared with itself.
        if (p.m_dAbutmentLength != m_dAbutmentLength)
            return false;
        if (p.m_dCollarLength != m_dCollarLength)
            return false;
        if (p.m_dExtensionLength != m_dExtensionLength)
            return false;
        if (p.m_dPlatformDiam != m_dPlatformDiam)
            return false;
        if (p.m_dExtensionAngle != m_dExtensionAngle)
            return false;
        if (p.m_strConnection != null && m_strConnection == null || p.m_strConnection == null
                && m_strConnection != null)
            return false;
        if (p.m_strConnection != null
                && p.m_strConnection.equals(m_strConnection) == false)
            return false;
        if (p.m_strHttpLink != null && m_strHttpLink == null || p.m_strHttpLink == null
                && m_strHttpLink != null)
            return false;
        if (p.m_strHttpLink != null
                && p.m_strHttpLink.equals(m_strHttpLink) == false)
            return false;
        if (p.m_nExternalID != m_nExternalID)
            return false;
        if (p.m_strSourceFile != null && m_strSourceFile == null || p.m_strSourceFile == null
                && m_strSourceFile != null)
            return false;
        if (p.m_strSourceFile != null
                && p.m_strSourceFile.equals(m_strSourceFile) == false)
            return false;
        if (p.m_dExtensionHeight != m_dExtensionHeight)
            return false;
        if (p.m_dPivotHeight != m_dPivotHeight)
            return false;
        if (p.m_dImplantOverlap != m_dImplantOverlap)
            return false;
        if (p.m_dAbutmentDiam != m_dAbutmentDiam)
            return false;
        if (p.m_dOcclusalDiam != m_dOcclusalDiam)
            return false;
        if (p.m_dTiltAngle != m_dTiltAngle)
            return false;
        if (p.m_nAbutmentType != m_nAbutmentType)
            return false;
        return true;
    }

    /**
     * True when any setter has run since construction or since the last setClean.
     */
    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Lowers the flag without touching any value, so the caller decides when changes count as
     * handled.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getAbutmentLibID() {
        return m_nAbutmentLibID;
    }

    /**
     * Like every setter here, stores the value without a range check and marks the record dirty;
     * for example, setStatus(1) on a new record keeps status 1 but makes isDirty return true.
     */
    public void setAbutmentLibID(int abutmentLibID) {
        m_nAbutmentLibID = abutmentLibID;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int historyID) {
        m_nHistoryID = historyID;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int status) {
        m_nStatus = status;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int updatedBy) {
        m_nUpdatedBy = updatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int updatedDate) {
        m_nUpdatedDate = updatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int updatedTime) {
        m_nUpdatedTime = updatedTime;
        m_bIsDirty = true;
    }

    public String getManufacturer() {
        return m_strManufacturer;
    }

    /**
     * Stores the given reference as is, null included, with no copy, unlike the copy constructor,
     * and without checking LEN_Manufacturer.
     */
    public void setManufacturer(String manufacturer) {
        m_strManufacturer = manufacturer;
        m_bIsDirty = true;
    }

    public String getProductLine() {
        return m_strProductLine;
    }

    public void setProductLine(String productLine) {
        m_strProductLine = productLine;
        m_bIsDirty = true;
    }

    public String getModel() {
        return m_strModel;
    }

    public void setModel(String model) {
        m_strModel = model;
        m_bIsDirty = true;
    }

    public int getColor() {
        return m_nColor;
    }

    public void setColor(int color) {
        m_nColor = color;
        m_bIsDirty = true;
    }

    public double getAbutmentLength() {
        return m_dAbutmentLength;
    }

    /**
     * Accepts any double, including negative, infinite or NaN values, and still marks the record
     * dirty.
     */
    public void setAbutmentLength(double abutmentLength) {
        m_dAbutmentLength = abutmentLength;
        m_bIsDirty = true;
    }

    public double getCollarLength() {
        return m_dCollarLength;
    }

    public void setCollarLength(double collarLength) {
        m_dCollarLength = collarLength;
        m_bIsDirty = true;
    }

    public double getExtensionLength() {
        return m_dExtensionLength;
    }

    public void setExtensionLength(double extensionLength) {
        m_dExtensionLength = extensionLength;
        m_bIsDirty = true;
    }

    public double getPlatformDiam() {
        return m_dPlatformDiam;
    }

    public void setPlatformDiam(double platformDiam) {
        m_dPlatformDiam = platformDiam;
        m_bIsDirty = true;
    }

    public double getExtensionAngle() {
        return m_dExtensionAngle;
    }

    public void setExtensionAngle(double extensionAngle) {
        m_dExtensionAngle = extensionAngle;
        m_bIsDirty = true;
    }

    public String getConnection() {
        return m_strConnection;
    }

    /**
     * The connection text is kept exactly as passed; a later isEqual compares it by characters,
     * with null matching only null.
     */
    public void setConnection(String connection) {
        m_strConnection = connection;
        m_bIsDirty = true;
    }

    public String getHttpLink() {
        return m_strHttpLink;
    }

    public void setHttpLink(String httpLink) {
        m_strHttpLink = httpLink;
        m_bIsDirty = true;
    }

    public int getExternalID() {
        return m_nExternalID;
    }

    /**
     * An int like the identifier fields above; isEqual compares it with !=, so any difference
     * makes two records unequal.
     */
    public void setExternalID(int externalID) {
        m_nExternalID = externalID;
        m_bIsDirty = true;
    }

    public String getSourceFile() {
        return m_strSourceFile;
    }

    public void setSourceFile(String sourceFile) {
        m_strSourceFile = sourceFile;
        m_bIsDirty = true;
    }

    public double getExtensionHeight() {
        return m_dExtensionHeight;
    }

    public void setExtensionHeight(double extensionHeight) {
        m_dExtensionHeight = extensionHeight;
        m_bIsDirty = true;
    }

    public double getPivotHeight() {
        return m_dPivotHeight;
    }

    public void setPivotHeight(double pivotHeight) {
        m_dPivotHeight = pivotHeight;
        m_bIsDirty = true;
    }

    public double getImplantOverlap() {
        return m_dImplantOverlap;
    }

    public void setImplantOverlap(double implantOverlap) {
        m_dImplantOverlap = implantOverlap;
        m_bIsDirty = true;
    }

    public double getAbutmentDiam() {
        return m_dAbutmentDiam;
    }

    public void setAbutmentDiam(double abutmentDiam) {
        m_dAbutmentDiam = abutmentDiam;
        m_bIsDirty = true;
    }

    public double getOcclusalDiam() {
        return m_dOcclusalDiam;
    }

    public void setOcclusalDiam(double occlusalDiam) {
        m_dOcclusalDiam = occlusalDiam;
        m_bIsDirty = true;
    }

    public double getTiltAngle() {
        return m_dTiltAngle;
    }

    /**
     * As with the other doubles, a NaN stored here makes isEqual return false even against an
     * exact copy of this record.
     */
    public void setTiltAngle(double tiltAngle) {
        m_dTiltAngle = tiltAngle;
        m_bIsDirty = true;
    }

    public int getAbutmentType() {
        return m_nAbutmentType;
    }

    /**
     * The last field, index 25; like every setter, this one sets the dirty flag, which only
     * setClean lowers again.
     */
    public void setAbutmentType(int abutmentType) {
        m_nAbutmentType = abutmentType;
        m_bIsDirty = true;
    }
}
