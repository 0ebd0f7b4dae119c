/*
 * Holds one operation parameter, a double value tagged with an operation ID and a type code, with
 * getters, and setters that each raise a dirty flag. The copy constructor copies the three data
 * fields but starts clean, and isEqual compares those fields while ignoring the flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImageOpParam implements Serializable
   //---------------------------------------------------------------------------
{
   private boolean m_bIsDirty = false;

// data members:
   protected int m_nOperationID;
   protected int m_nParamType;
   /**
    * Compared with != in isEqual, so NaN never equals itself and 0.0 equals -0.0; a copy of an
    * object holding NaN therefore fails isEqual against its source.
    */
   protected double m_dParamValue;

// field indices:
   public final static short
      IDX_OperationID = 0,
      IDX_ParamType = 1,
      IDX_ParamValue = 2,
      NUM_FIELDS = 3;

// Constructors

   public
   ImageOpParam()
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
   }

   /**
    * Starts clean whatever cRef's flag is; a null cRef throws NullPointerException.
    */
   public
   ImageOpParam(ImageOpParam cRef)
      //---------------------------------------------------------------------------
   {
      this.m_bIsDirty = false;
      this.m_nOperationID = cRef.m_nOperationID;
      this.m_nParamType = cRef.m_nParamType;
      this.m_dParamValue = cRef.m_dParamValue;
   }

// Methods

   public boolean
    isEqual(ImageOpParam cRef)
      //---------------------------------------------------------------------------
   {
      if (cRef.m_nOperationID != this.m_nOperationID)
         return (false);
      if (cRef.m_nParamType != this.m_nParamType)
         return (false);
      if (cRef.m_dParamValue != this.m_dParamValue)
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
    getParamType()
      //---------------------------------------------------------------------------
   {
      return (m_nParamType);
   }

   public void
    setParamType(int nValue)
      //---------------------------------------------------------------------------
   {
      m_nParamType = nValue;
      m_bIsDirty = true;
   }

   public double
    getParamValue()
      //---------------------------------------------------------------------------
   {
      return (m_dParamValue);
   }

   public void
    setParamValue(double dValue)
      //---------------------------------------------------------------------------
   {
      // Any double is accepted, NaN and the infinities included, and the flag rises even when the
      // value is unchanged.
      m_dParamValue = dValue;
      m_bIsDirty = true;
   }
}
