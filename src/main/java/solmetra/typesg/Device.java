/*
 * Holds one device record as thirteen plain fields: nine ints and four strings. Each int field has
 * two setters, one taking int and one taking Integer, and every setter raises a private dirty flag
 * that isDirty reads and setClean lowers. The IDX constants number the fields in an order that
 * places DeviceSubType right after DeviceType, and the copy constructor and isEqual follow that
 * same order rather than declaration order.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Device implements Serializable {
    protected int m_nDeviceID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nRoomID;
    protected int m_nDeviceType;
    protected String m_strDeviceName;
    protected String m_strIpAddress;
    protected String m_strSerialNumber;
    protected String m_strFirmwareVer;
    /**
     * Declared last but indexed as 8, between DeviceType and DeviceName.
     */
    protected int m_nDeviceSubType;

    /**
     * String size limits; the setters store any length, so nothing here enforces them.
     */
    public static final short LEN_DeviceName = 100;
    public static final short LEN_IpAddress = 100;
    public static final short LEN_SerialNumber = 20;
    public static final short LEN_FirmwareVer = 20;

    /**
     * Index order differs from field declaration order at DeviceSubType, which is 8 here though
     * declared after the strings; code that maps indices to fields must use these constants, not
     * declaration position.
     */
    public static final short IDX_DeviceID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_RoomID = 6;
    public static final short IDX_DeviceType = 7;
    public static final short IDX_DeviceSubType = 8;
    public static final short IDX_DeviceName = 9;
    public static final short IDX_IpAddress = 10;
    public static final short IDX_SerialNumber = 11;
    public static final short IDX_FirmwareVer = 12;
    public static final short NUM_FIELDS = 13;

    /**
     * Status starts at 1 and the other ints at 0; the field is set directly, so a new device is
     * not dirty.
     */
    public Device(){
        m_nStatus = 1;
    }

    /**
     * Copies all nine ints, then each non-null string into a new String; a null string stays null
     * and the copy's dirty flag starts false.
     */
    public Device(Device copyObj){
        m_nDeviceID = copyObj.m_nDeviceID;
        m_nHistoryID = copyObj.m_nHistoryID;
        m_nStatus = copyObj.m_nStatus;
        m_nUpdatedBy = copyObj.m_nUpdatedBy;
        m_nUpdatedDate = copyObj.m_nUpdatedDate;
        m_nUpdatedTime = copyObj.m_nUpdatedTime;
        m_nRoomID = copyObj.m_nRoomID;
        m_nDeviceType = copyObj.m_nDeviceType;
        m_nDeviceSubType = copyObj.m_nDeviceSubType;
        if (copyObj.m_strDeviceName != null) m_strDeviceName = new String(copyObj.m_strDeviceName);
        if (copyObj.m_strIpAddress != null) m_strIpAddress = new String(copyObj.m_strIpAddress);
        if (copyObj.m_strSerialNumber != null) m_strSerialNumber = new String(copyObj.m_strSerialNumber);
        if (copyObj.m_strFirmwareVer != null) m_strFirmwareVer = new String(copyObj.m_strFirmwareVer);
    }

    /**
     * Compares nine ints in IDX order, then four strings, returning false at the first difference;
     * the dirty flag is ignored and a null argument throws NullPointerException.
     */
    public boolean isEqual(Device copyObj){
        if (copyObj.m_nDeviceID != m_nDeviceID) return(false);
        if (copyObj.m_nHistoryID != m_nHistoryID) return(false);
        if (copyObj.m_nStatus != m_nStatus) return(false);
        if (copyObj.m_nUpdatedBy != m_nUpdatedBy) return(false);
        if (copyObj.m_nUpdatedDate != m_nUpdatedDate) return(false);
        if (copyObj.m_nUpdatedTime != m_nUpdatedTime) return(false);
        if (copyObj.m_nRoomID != m_nRoomID) return(false);
        if (copyObj.m_nDeviceType != m_nDeviceType) return(false);
        if (copyObj.m_nDeviceSubType != m_nDeviceSubType) return(false);
        // Both null counts as a match, one null as a mismatch, and two non-null values are
        // compared with String.equals.
        if ((copyObj.m_strDeviceName != null && m_strDeviceName == null) || (copyObj.m_strDeviceName == null && m_strDeviceName != null) ) return(false);
        if ((copyObj.m_strDeviceName != null && m_strDeviceName != null) && !(copyObj.m_strDeviceName.equals(m_strDeviceName))) return(false);
        if ((copyObj.m_strIpAddress != null && m_strIpAddress == null) || (copyObj.m_strIpAddress == null && m_strIpAddress != null) ) return(false);
        if ((copyObj.m_strIpAddress != null && m_strIpAddress != null) && !(copyObj.m_strIpAddress.equals(m_strIpAddress))) return(false);
        if ((copyObj.m_strSerialNumber != null && m_strSerialNumber == null) || (copyObj.m_strSerialNumber == null && m_strSerialNumber != null) ) return(false);
        if ((copyObj.m_strSerialNumber != null && m_strSerialNumber != null) && !(copyObj.m_strSerialNumber.equals(m_strSerialNumber))) return(false);
        if ((copyObj.m_strFirmwareVer != null && m_strFirmwareVer == null) || (copyObj.m_strFirmwareVer == null && m_strFirmwareVer != null) ) return(false);
        if ((copyObj.m_strFirmwareVer != null && m_strFirmwareVer != null) && !(copyObj.m_strFirmwareVer.equals(m_strFirmwareVer))) return(false);
        return(true);
    }

            /**
             * Raised by all twenty-two setters, whether or not the value changes, and lowered only
             * by setClean.
             */
            private boolean m_bIsDirty;
            public boolean isDirty(){ return m_bIsDirty;}
            public void setClean(){ m_bIsDirty = false;}

    public int getDeviceID(){   return(m_nDeviceID);}
    public void setDeviceID(int nDeviceID){    m_nDeviceID = nDeviceID; m_bIsDirty = true; }
    /**
     * Unboxes the Integer; a null argument throws NullPointerException before the assignment,
     * leaving the field and the dirty flag unchanged. A literal such as 5 selects the int
     * overload, an Integer variable this one.
     */
    public void setDeviceID(Integer nDeviceID){    m_nDeviceID = nDeviceID; m_bIsDirty = true; }
    public int getHistoryID(){   return(m_nHistoryID);}
    public void setHistoryID(int nHistoryID){    m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public void setHistoryID(Integer nHistoryID){    m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public int getStatus(){   return(m_nStatus);}
    public void setStatus(int nStatus){    m_nStatus = nStatus; m_bIsDirty = true; }
    public void setStatus(Integer nStatus){    m_nStatus = nStatus; m_bIsDirty = true; }
    public int getUpdatedBy(){   return(m_nUpdatedBy);}
    public void setUpdatedBy(int nUpdatedBy){    m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public void setUpdatedBy(Integer nUpdatedBy){    m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public int getUpdatedDate(){   return(m_nUpdatedDate);}
    public void setUpdatedDate(int nUpdatedDate){    m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public void setUpdatedDate(Integer nUpdatedDate){    m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public int getUpdatedTime(){   return(m_nUpdatedTime);}
    public void setUpdatedTime(int nUpdatedTime){    m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public void setUpdatedTime(Integer nUpdatedTime){    m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public int getRoomID(){   return(m_nRoomID);}
    public void setRoomID(int nRoomID){    m_nRoomID = nRoomID; m_bIsDirty = true; }
    public void setRoomID(Integer nRoomID){    m_nRoomID = nRoomID; m_bIsDirty = true; }
    public int getDeviceType(){   return(m_nDeviceType);}
    public void setDeviceType(int nDeviceType){    m_nDeviceType = nDeviceType; m_bIsDirty = true; }
    public void setDeviceType(Integer nDeviceType){    m_nDeviceType = nDeviceType; m_bIsDirty = true; }
    public int getDeviceSubType(){   return(m_nDeviceSubType);}
    public void setDeviceSubType(int nDeviceSubType){    m_nDeviceSubType = nDeviceSubType; m_bIsDirty = true; }
    public void setDeviceSubType(Integer nDeviceSubType){    m_nDeviceSubType = nDeviceSubType; m_bIsDirty = true; }
    public String getDeviceName(){   return(m_strDeviceName);}
    /**
     * String setters have no second overload and store the given reference, null included, without
     * copying.
     */
    public void setDeviceName(String strDeviceName){    m_strDeviceName = strDeviceName; m_bIsDirty = true; }
    public String getIpAddress(){   return(m_strIpAddress);}
    public void setIpAddress(String strIpAddress){    m_strIpAddress = strIpAddress; m_bIsDirty = true; }
    public String getSerialNumber(){   return(m_strSerialNumber);}
    public void setSerialNumber(String strSerialNumber){    m_strSerialNumber = strSerialNumber; m_bIsDirty = true; }
    public String getFirmwareVer(){   return(m_strFirmwareVer);}
    public void setFirmwareVer(String strFirmwareVer){    m_strFirmwareVer = strFirmwareVer; m_bIsDirty = true; }

}
