/*
 * Holds one operation record: IDs that tie it to a history entry and an image, an annotation
 * number, an operation code, a status and three UpdatedBy/UpdatedDate/UpdatedTime ints. Every
 * setter stores its argument and marks the object dirty; isDirty reports that mark and setClean
 * clears it. The copy constructor and isEqual cover all nine data fields and skip the flag, so a
 * fresh copy compares equal to its source yet starts clean. The IDX_ constants number those fields
 * 0 to 8, with NUM_FIELDS = 9.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageOperation implements Serializable
   //---------------------------------------------------------------------------
{
   /**
    * Not transient, so default serialization writes it along with the data; isEqual never reads
    * it.
    */
   private boolean m_bIsDirty = false;

// data members:
   protected int m_nOperationID;
   protected int m_nHistoryID;
   protected int m_nImageID;
   protected int m_nAnnotationNumber;
   /**
    * Starts at 1 while the other int fields start at 0; the no-argument constructor does not
    * change it.
    */
   protected int m_nStatus = 1;
   protected int m_nUpdatedBy;
   protected int m_nUpdatedDate;
   protected int m_nUpdatedTime;
   protected int m_nOperationCode;

// field indices:
   public final static short
      IDX_OperationID = 0,
      IDX_HistoryID = 1,
      IDX_ImageID = 2,
      IDX_AnnotationNumber = 3,
      IDX_Status = 4,
      IDX_UpdatedBy = 5,
      IDX_UpdatedDate = 6,
      IDX_UpdatedTime = 7,
      IDX_OperationCode = 8,
      NUM_FIELDS = 9;

// Constructors

   public
   ImageOperation()
      //---------------------------------------------------------------------------
   {
      // Leaves all data fields at their initial values, so a new object is clean, with status 1
      // and every other field 0.
      this.m_bIsDirty = false;
   }

   /**
    * A null cRef throws NullPointerException; otherwise each int field is copied by value and the
    * result starts clean, whatever cRef's flag.
    */
   public
   ImageOperation(ImageOperation cRef)
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
      this.m_nOperationID = cRef.m_nOperationID;
      this.m_nHistoryID = cRef.m_nHistoryID;
      this.m_nImageID = cRef.m_nImageID;
      this.m_nAnnotationNumber = cRef.m_nAnnotationNumber;
      this.m_nStatus = cRef.m_nStatus;
      this.m_nUpdatedBy = cRef.m_nUpdatedBy;
      this.m_nUpdatedDate = cRef.m_nUpdatedDate;
      this.m_nUpdatedTime = cRef.m_nUpdatedTime;
      this.m_nOperationCode = cRef.m_nOperationCode;
   }

// Methods

   public boolean
    isEqual(ImageOperation cRef)
      //---------------------------------------------------------------------------
   {
      // Stops at the first differing field and returns true only when all nine match. Example: two
      // operations that are alike except for OperationCode 3 against 4 pass eight checks and fail
      // on the last.
      if (cRef.m_nOperationID != this.m_nOperationID)
         return (false);
      if (cRef.m_nHistoryID != this.m_nHistoryID)
         return (false);
      if (cRef.m_nImageID != this.m_nImageID)
         return (false);
      if (cRef.m_nAnnotationNumber != this.m_nAnnotationNumber)
         return (false);
      if (cRef.m_nStatus != this.m_nStatus)
         return (false);
      if (cRef.m_nUpdatedBy != this.m_nUpdatedBy)
         return (false);
      if (cRef.m_nUpdatedDate != this.m_nUpdatedDate)
         return (false);
      if (cRef.m_nUpdatedTime != this.m_nUpdatedTime)
         return (false);
      if (cRef.m_nOperationCode != this.m_nOperationCode)
         return (false);
      return (true);
   }

   public boolean
    isDirty()
      //---------------------------------------------------------------------------
   {
      return (m_bIsDirty);
   }

   /**
    * Resets only the flag and leaves the data as it is; isDirty stays false until the next setter
    * call.
    */
   public void
    setClean()
      //---------------------------------------------------------------------------
   {
      m_bIsDirty = false;
   }

   public int
    getOperationID()
      //---------------------------------------------------------------------------
   {
      return (m_nOperationID);
   }

   public void
    setOperationID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nOperationID = nValue;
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
    getImageID()
      //---------------------------------------------------------------------------
   {
      return (m_nImageID);
   }

   public void
    setImageID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageID = nValue;
      m_bIsDirty = true;
   }

   public int
    getAnnotationNumber()
      //---------------------------------------------------------------------------
   {
      return (m_nAnnotationNumber);
   }

   /**
    * No range check: zero and negative annotation numbers are stored like any other value, and the
    * flag rises.
    */
   public void
    setAnnotationNumber(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nAnnotationNumber = nValue;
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
    getOperationCode()
      //---------------------------------------------------------------------------
   {
      return (m_nOperationCode);
   }

   public void
    setOperationCode(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nOperationCode = nValue;
      // Set even when nValue matches the current code, so isDirty answers whether a setter ran,
      // not whether the data changed.
      m_bIsDirty = true;
   }
}
