/*
 * Static helpers that treat int masks and the int values of AreaType and MaskType as bit-flag
 * sets, plus a space-only trim and an int conditional. Each test ANDs two values. The checkMask
 * and getBit forms report whether any bit is shared, and the region tests compare the AND with a
 * MaskType mask against zero. Masks are built with OR and cleared with AND of the complement, so
 * callers keep them as plain ints.
 */
package sytavio.auxs;

import sytavio.enums.AreaType;
import sytavio.enums.MaskType;

public final class Funcs {
  // Removes leading and trailing ' ' characters only
  public static String Trim(String s) {
    while( s.startsWith( " " ) ) s = s.substring( 1, s.length() );
    while( s.endsWith( " " ) ) s = s.substring( 0, s.length()-1 );
    // Both loops strip one space at a time; "  ab " becomes "ab", and an all-space string ends as
    // the empty string.
    return s;
  }

  /**
   * Both a and c are evaluated before the choice, as with any Java method arguments.
   */
  public static int IIf(boolean b, int a, int c) {
    if (b)
      return a; 
    else
      return c;    
  }

  public static int maskBit( int srcMask, int mask )
  {
    // Keeps only the bits set in both values; e.g. 0b0110 with 0b0100 gives 0b0100, which is 4.
    return srcMask & mask;
  }

  public static int maskBit( int srcMask, AreaType areaType )
  {
    return srcMask & areaType.intValue(  );
  }

  public static boolean checkMask( AreaType areaType, MaskType maskType )
  {
    // True when the two flag sets share at least one bit; the other checkMask and getBit overloads
    // differ only in which operands are enum values.
    if( ( areaType.intValue(  ) & maskType.intValue(  ) ) == 0 )
      return false;

    return true;
  }

  public static boolean checkMask( AreaType areaType, int mask )
  {
    if( ( areaType.intValue(  ) & mask ) == 0 )
      return false;

    return true;
  }

  public static boolean checkMask( AreaType areaType1, AreaType areaType2 )
	{
	  if( ( areaType1.intValue(  ) & areaType2.intValue(  ) ) == 0 )
		return false;

	  return true;
	}

  public static boolean checkMask( int mask, MaskType maskType )
  {
    if( ( mask & maskType.intValue(  ) ) == 0 )
      return false;

    return true;
  }

  public static boolean checkMask( int mask, AreaType areaType )
  {
    if( ( mask & areaType.intValue(  ) ) == 0 )
      return false;

    return true;
  }

  public static boolean getBit( AreaType areaType, AreaType bit )
	{
	  if( ( areaType.intValue(  ) & bit.intValue() ) == 0 )
		return false;

	  return true;
	}

  public static boolean getBit( int mask, AreaType bit )
  {
    if( ( mask & bit.intValue() ) == 0 )
      return false;

    return true;
  }

  public static boolean getBit(int mask, int bitValue)
  {
    return (mask & bitValue) != 0;
  }

  public static int setBit( int mask, AreaType bit )
  {
    // Setting a bit that is already present leaves the mask unchanged.
    return mask | bit.intValue(  );
  }

  public static int setBit(int mask, int bitValue)
  {
    return mask | bitValue;
  }
  
  public static int clrBit( int mask, AreaType bit )
  {
    // Clears the given bits by ANDing with their complement; e.g. 0b1011 with bit 0b0010 gives
    // 0b1001. removeBit does the same for a raw int.
    return mask & ~bit.intValue(  );
  }

  public static int removeBit(int mask, int bitValue) {
    return mask & ~bitValue;
  }


  public static boolean inApex( AreaType areaType )
  {
    // The region tests AND the area value with a MaskType mask and report true when the result is
    // above zero.
    return Funcs.maskBit( areaType.intValue(  ), MaskType.ROOT_MASK.intValue(  ) ) > 0 ? true : false;
  }

  public static boolean inApex(int areaType) {
    return Funcs.maskBit(areaType, MaskType.ROOT_MASK.intValue()) > 0 ? true : false;
  }

  public static boolean inRootSurface(int areaType) {
    return Funcs.maskBit(areaType, MaskType.ROOT_SURFACE_MASK.intValue()) > 0 ? true : false;
  }  

  public static boolean inSoftTissue(int areaType) {
    return Funcs.maskBit(areaType, MaskType.SOFT_TISSUE_MASK.intValue()) > 0 ? true : false;
  }  

  public static boolean inRootSurface( AreaType areaType )
  {
    return Funcs.maskBit( areaType.intValue(  ), MaskType.ROOT_SURFACE_MASK.intValue(  ) ) > 0 ? true : false;
  }

  public static boolean inCrown( AreaType areaType )
  {
    return Funcs.maskBit( areaType.intValue(  ), MaskType.CROWN_MASK.intValue(  ) ) > 0 ? true : false;
  }

  public static boolean inCrown( int areaType )
  {
    return Funcs.maskBit( areaType, MaskType.CROWN_MASK.intValue(  ) ) > 0 ? true : false;
  }
}
