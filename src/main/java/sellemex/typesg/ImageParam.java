/*
 * Holds one numbered parameter of an image, keyed by image ID and parameter number, and carries
 * both a double and a String value. Setters store values and raise a dirty flag, which isDirty
 * reports and setClean clears. The copy constructor and isEqual handle all four data fields, treat
 * the String with null-aware logic, and ignore the flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageParam implements Serializable
   //---------------------------------------------------------------------------
{
   private boolean m_bIsDirty = false;

// data members:
   protected int m_nImageID;
   protected int m_nParamNumber;
   protected double m_dDoubleValue;
   /**
    * Null until set; LEN_StringValue declares 2000, yet setStringValue stores strings of any
    * length.
    */
   protected String m_strStringValue;

// field lengths:
   public final static short
      LEN_StringValue = 2000;

// field indices:
   public final static short
      IDX_ImageID = 0,
      IDX_ParamNumber = 1,
      IDX_DoubleValue = 2,
      IDX_StringValue = 3,
      NUM_FIELDS = 4;

// Constructors

   public
   ImageParam()
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
   }

   public
   ImageParam(ImageParam cRef)
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
      this.m_nImageID = cRef.m_nImageID;
      this.m_nParamNumber = cRef.m_nParamNumber;
      this.m_dDoubleValue = cRef.m_dDoubleValue;
      // A null source leaves this field null, its default; otherwise a new String with equal
      // content is made.
      if (cRef.m_strStringValue != null)
         this.m_strStringValue = new String(cRef.m_strStringValue);
   }

// Methods

   public boolean
    isEqual(ImageParam cRef)
      //---------------------------------------------------------------------------
   {
      if (cRef.m_nImageID != this.m_nImageID)
         return (false);
      if (cRef.m_nParamNumber != this.m_nParamNumber)
         return (false);
      // Uses != on doubles, so a NaN value makes isEqual false even against a copy of the same
      // object, while 0.0 and -0.0 match.
      if (cRef.m_dDoubleValue != this.m_dDoubleValue)
         return (false);
      // Two nulls count as a match and exactly one null returns false, so the equals call below
      // runs only when both strings are non-null.
      if (cRef.m_strStringValue != null && this.m_strStringValue == null
         ||
        cRef.m_strStringValue == null && this.m_strStringValue != null
      )
         return (false);
      if (
         cRef.m_strStringValue != null
         && !cRef.m_strStringValue.equals(this.m_strStringValue)
      )
         return (false);
      return (true);
   }

   public boolean
    isDirty()
      //---------------------------------------------------------------------------
   {
      return (m_bIsDirty);
   }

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

   public void
    setImageID(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nImageID = nValue;
      m_bIsDirty = true;
   }

   public int
    getParamNumber()
      //---------------------------------------------------------------------------
   {
      return (m_nParamNumber);
   }

   public void
    setParamNumber(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nParamNumber = nValue;
      m_bIsDirty = true;
   }

   public double
    getDoubleValue()
      //---------------------------------------------------------------------------
   {
      return (m_dDoubleValue);
   }

   public void
    setDoubleValue(double dValue)
      //---------------------------------------------------------------------------
   {
      m_dDoubleValue = dValue;
      m_bIsDirty = true;
   }

   public String
    getStringValue()
      //---------------------------------------------------------------------------
   {
      return (m_strStringValue);
   }

   public void
    setStringValue(String strValue)
      //---------------------------------------------------------------------------
   {
      // The reference is stored as given, null included, and the flag rises even when the value is
      // unchanged.
      m_strStringValue = strValue;
      m_bIsDirty = true;
   }
}
