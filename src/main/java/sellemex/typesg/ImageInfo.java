/*
 * Holds one image record as plain fields with getters and setters, plus a dirty flag that tracks
 * whether any setter has run since construction or the last setClean. Each setter stores its
 * argument and raises the flag, so a caller can load values, call setClean, and later ask isDirty
 * whether anything was assigned since. The flag turns true even when a setter writes back the same
 * value. The copy constructor and isEqual both cover every data field, with null-aware handling
 * for the one String field, so a copy compares equal to its source. The IDX_ constants number the
 * 22 data fields from 0 to 21, and NUM_FIELDS gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Serializable with no custom hooks, so default serialization writes every non-static field, the
 * dirty flag included, and a deserialized object keeps the flag it had when written.
 */
public class ImageInfo implements Serializable
   //---------------------------------------------------------------------------
{
   /**
    * Set by every setter and cleared only by the constructors and setClean; isEqual never reads
    * it, so two objects with the same data compare equal whatever their flags.
    */
   private boolean m_bIsDirty = false;

// data members:
   protected int m_nImageID;
   protected int m_nHistoryID;
   protected int m_nPatientID;
   /**
    * Starts at 1 rather than the int default of 0, and the copy constructor carries over the
    * source's value; every other int field starts at 0.
    */
   protected int m_nStatus = 1;
   protected int m_nUpdatedBy;
   protected int m_nUpdatedDate;
   protected int m_nUpdatedTime;
   protected int m_nDoctorID;
   protected int m_nOperatorID;
   protected int m_nImageSize;
   protected int m_nImageDate;
   protected int m_nImageTime;
   protected int m_nImageSource;
   protected int m_nImageType;
   protected int m_nImageSubType;
   /**
    * Null until set; LEN_ImageFormat declares a length of 4, but setImageFormat stores whatever
    * string it is given, so that limit is not applied in this class.
    */
   protected String m_strImageFormat;
   protected int m_nBitDepth;
   protected int m_nPixelSize;
   protected int m_nRotationAngle;
   /**
    * An int, not a boolean; any value passes through setIsMirrored, and isEqual compares it
    * numerically, so 1 and 2 count as different.
    */
   protected int m_nIsMirrored;
   /**
    * Never split into bits in this class; it is stored, copied and compared as one whole int.
    */
   protected int m_nToothMask;
   protected int m_nToothMaskChild;

// field lengths:
   public final static short
      LEN_ImageFormat = 4;

// field indices:
   public final static short
      IDX_ImageID = 0,
      IDX_HistoryID = 1,
      IDX_PatientID = 2,
      IDX_Status = 3,
      IDX_UpdatedBy = 4,
      IDX_UpdatedDate = 5,
      IDX_UpdatedTime = 6,
      IDX_DoctorID = 7,
      IDX_OperatorID = 8,
      IDX_ImageSize = 9,
      IDX_ImageDate = 10,
      IDX_ImageTime = 11,
      IDX_ImageSource = 12,
      IDX_ImageType = 13,
      IDX_ImageSubType = 14,
      IDX_ImageFormat = 15,
      IDX_BitDepth = 16,
      IDX_PixelSize = 17,
      IDX_RotationAngle = 18,
      IDX_IsMirrored = 19,
      IDX_ToothMask = 20,
      IDX_ToothMaskChild = 21,
      NUM_FIELDS = 22;

// Constructors

   public
   ImageInfo()
      //---------------------------------------------------------------------------
   {
      // Leaves every data field at its initial value: m_nStatus at 1, the other ints at 0 and
      // m_strImageFormat null; the flag already starts false, so this assignment only restates
      // that.
      this.m_bIsDirty = false;
   }

   /**
    * Copies every data field from cRef but starts clean even when cRef is dirty, so afterwards
    * isEqual(cRef) is true while isDirty() is false; a null cRef throws NullPointerException on
    * the first field read.
    */
   public
   ImageInfo(ImageInfo cRef)
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
      this.m_nImageID = cRef.m_nImageID;
      this.m_nHistoryID = cRef.m_nHistoryID;
      this.m_nPatientID = cRef.m_nPatientID;
      this.m_nStatus = cRef.m_nStatus;
      this.m_nUpdatedBy = cRef.m_nUpdatedBy;
      this.m_nUpdatedDate = cRef.m_nUpdatedDate;
      this.m_nUpdatedTime = cRef.m_nUpdatedTime;
      this.m_nDoctorID = cRef.m_nDoctorID;
      this.m_nOperatorID = cRef.m_nOperatorID;
      this.m_nImageSize = cRef.m_nImageSize;
      this.m_nImageDate = cRef.m_nImageDate;
      this.m_nImageTime = cRef.m_nImageTime;
      this.m_nImageSource = cRef.m_nImageSource;
      this.m_nImageType = cRef.m_nImageType;
      this.m_nImageSubType = cRef.m_nImageSubType;
      // A null format is not copied, because the field already defaults to null; a non-null one
      // becomes a new String object with the same characters, which equals the source.
      if (cRef.m_strImageFormat != null)
         this.m_strImageFormat = new String(cRef.m_strImageFormat);
      this.m_nBitDepth = cRef.m_nBitDepth;
      this.m_nPixelSize = cRef.m_nPixelSize;
      this.m_nRotationAngle = cRef.m_nRotationAngle;
      this.m_nIsMirrored = cRef.m_nIsMirrored;
      this.m_nToothMask = cRef.m_nToothMask;
      this.m_nToothMaskChild = cRef.m_nToothMaskChild;
   }

// Methods

   public boolean
    isEqual(ImageInfo cRef)
      //---------------------------------------------------------------------------
   {
      // Returns false at the first field that differs and true only when all 22 data fields match;
      // the dirty flag is not compared. A null cRef throws NullPointerException here. Since every
      // check must pass, the order of checks, with OperatorID last, does not change the result.
      if (cRef.m_nImageID != this.m_nImageID)
         return (false);
      if (cRef.m_nHistoryID != this.m_nHistoryID)
         return (false);
      if (cRef.m_nPatientID != this.m_nPatientID)
         return (false);
      if (cRef.m_nStatus != this.m_nStatus)
         return (false);
      if (cRef.m_nUpdatedBy != this.m_nUpdatedBy)
         return (false);
      if (cRef.m_nUpdatedDate != this.m_nUpdatedDate)
         return (false);
      if (cRef.m_nUpdatedTime != this.m_nUpdatedTime)
         return (false);
      if (cRef.m_nDoctorID != this.m_nDoctorID)
         return (false);
      if (cRef.m_nImageSize != this.m_nImageSize)
         return (false);
      if (cRef.m_nImageDate != this.m_nImageDate)
         return (false);
      if (cRef.m_nImageTime != this.m_nImageTime)
         return (false);
      if (cRef.m_nImageSource != this.m_nImageSource)
         return (false);
      if (cRef.m_nImageType != this.m_nImageType)
         return (false);
      if (cRef.m_nImageSubType != this.m_nImageSubType)
         return (false);
      // Rejects the case where exactly one side is null; when both are null this check and the
      // next both pass, so two null formats count as equal.
      if (cRef.m_strImageFormat != null && this.m_strImageFormat == null
         ||
        cRef.m_strImageFormat == null && this.m_strImageFormat != null
      )
         return (false);
      // Reached only when both formats are null or both are non-null, so a non-null cRef value
      // means both are set and equals cannot throw. Example: "abc" against "ABC" returns false,
      // because String.equals is case-sensitive.
      if (
         cRef.m_strImageFormat != null
         && !cRef.m_strImageFormat.equals(this.m_strImageFormat)
      )
         return (false);
      if (cRef.m_nBitDepth != this.m_nBitDepth)
         return (false);
      if (cRef.m_nPixelSize != this.m_nPixelSize)
         return (false);
      if (cRef.m_nRotationAngle != this.m_nRotationAngle)
         return (false);
      if (cRef.m_nIsMirrored != this.m_nIsMirrored)
         return (false);
      if (cRef.m_nToothMask != this.m_nToothMask)
         return (false);
      if (cRef.m_nToothMaskChild != this.m_nToothMaskChild)
         return (false);
      if (cRef.m_nOperatorID != this.m_nOperatorID)
         return (false);
      return (true);
   }

   /**
    * Reports whether any setter has run since construction or the last setClean; it compares no
    * values, so setting a field to its current value still makes this true.
    */
   public boolean
    isDirty()
      //---------------------------------------------------------------------------
   {
      return (m_bIsDirty);
   }

   /**
    * Clears only the flag and leaves the data as it is, so isDirty afterwards reports only setter
    * calls made after this point.
    */
   public void
    setClean()
      //---------------------------------------------------------------------------
   {
      m_bIsDirty = false;
   }

   public int
    getImageID()
      //---------------------------------------------------------------------------
   {
      return (m_nImageID);
   }

   /**
    * Like every setter here, stores nValue with no range check and raises the dirty flag
    * unconditionally.
    */
   public void
    setImageID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageID = nValue;
      // Raised even when nValue equals the old value: setImageID(5) on a record whose ID is
      // already 5 still makes isDirty true.
      m_bIsDirty = true;
   }

   public int
    getHistoryID()
      //---------------------------------------------------------------------------
   {
      return (m_nHistoryID);
   }

   public void
    setHistoryID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nHistoryID = nValue;
      m_bIsDirty = true;
   }

   public int
    getPatientID()
      //---------------------------------------------------------------------------
   {
      return (m_nPatientID);
   }

   public void
    setPatientID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nPatientID = nValue;
      m_bIsDirty = true;
   }

   public int
    getStatus()
      //---------------------------------------------------------------------------
   {
      return (m_nStatus);
   }

   public void
    setStatus(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nStatus = nValue;
      m_bIsDirty = true;
   }

   public int
    getUpdatedBy()
      //---------------------------------------------------------------------------
   {
      return (m_nUpdatedBy);
   }

   public void
    setUpdatedBy(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nUpdatedBy = nValue;
      m_bIsDirty = true;
   }

   public int
    getUpdatedDate()
      //---------------------------------------------------------------------------
   {
      return (m_nUpdatedDate);
   }

   public void
    setUpdatedDate(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nUpdatedDate = nValue;
      m_bIsDirty = true;
   }

   public int
    getUpdatedTime()
      //---------------------------------------------------------------------------
   {
      return (m_nUpdatedTime);
   }

   public void
    setUpdatedTime(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nUpdatedTime = nValue;
      m_bIsDirty = true;
   }

   public int
    getDoctorID()
      //---------------------------------------------------------------------------
   {
      return (m_nDoctorID);
   }

   public void
    setDoctorID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nDoctorID = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageSize()
      //---------------------------------------------------------------------------
   {
      return (m_nImageSize);
   }

   public void
    setImageSize(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageSize = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageDate()
      //---------------------------------------------------------------------------
   {
      return (m_nImageDate);
   }

   public void
    setImageDate(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageDate = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageTime()
      //---------------------------------------------------------------------------
   {
      return (m_nImageTime);
   }

   public void
    setImageTime(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageTime = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageSource()
      //---------------------------------------------------------------------------
   {
      return (m_nImageSource);
   }

   public void
    setImageSource(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageSource = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageType()
      //---------------------------------------------------------------------------
   {
      return (m_nImageType);
   }

   public void
    setImageType(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageType = nValue;
      m_bIsDirty = true;
   }

   public int
    getImageSubType()
      //---------------------------------------------------------------------------
   {
      return (m_nImageSubType);
   }

   public void
    setImageSubType(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageSubType = nValue;
      m_bIsDirty = true;
   }

   public String
    getImageFormat()
      //---------------------------------------------------------------------------
   {
      return (m_strImageFormat);
   }

   /**
    * Stores the reference as given, null included, with no check against LEN_ImageFormat; a later
    * isEqual treats a null format as equal only to another null.
    */
   public void
    setImageFormat(String strValue)
      //---------------------------------------------------------------------------
   {
      m_strImageFormat = strValue;
      m_bIsDirty = true;
   }

   public int
    getBitDepth()
      //---------------------------------------------------------------------------
   {
      return (m_nBitDepth);
   }

   public void
    setBitDepth(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nBitDepth = nValue;
      m_bIsDirty = true;
   }

   public int
    getPixelSize()
      //---------------------------------------------------------------------------
   {
      return (m_nPixelSize);
   }

   public void
    setPixelSize(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nPixelSize = nValue;
      m_bIsDirty = true;
   }

   public int
    getRotationAngle()
      //---------------------------------------------------------------------------
   {
      return (m_nRotationAngle);
   }

   public void
    setRotationAngle(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nRotationAngle = nValue;
      m_bIsDirty = true;
   }

   public int
    getIsMirrored()
      //---------------------------------------------------------------------------
   {
      return (m_nIsMirrored);
   }

   public void
    setIsMirrored(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nIsMirrored = nValue;
      m_bIsDirty = true;
   }

   public int
    getToothMask()
      //---------------------------------------------------------------------------
   {
      return (m_nToothMask);
   }

   public void
    setToothMask(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nToothMask = nValue;
      m_bIsDirty = true;
   }

   public int
    getToothMaskChild()
      //---------------------------------------------------------------------------
   {
      return (m_nToothMaskChild);
   }

   public void
    setToothMaskChild(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nToothMaskChild = nValue;
      m_bIsDirty = true;
   }

   public int
    getOperatorID()
      //---------------------------------------------------------------------------
   {
      // Getters never touch the flag, so reading values leaves isDirty unchanged; isEqual and the
      // copy constructor read fields directly and do not change it either.
      return (m_nOperatorID);
   }

   public void
    setOperatorID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nOperatorID = nValue;
      m_bIsDirty = true;
   }
}
