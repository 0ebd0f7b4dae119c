/*
 * Builds integer area masks by adding the codes of AreaType constants, then derives combined masks
 * by adding and subtracting earlier masks. Each mask is a singleton EnumeratedType constant whose
 * code is the computed sum.
 */
package sytavio.enums;

public final class MaskType extends EnumeratedType {

  private static final long serialVersionUID = 2L;

  private MaskType(int c) {

    super(c);

  }

  /**
   * These sums act as bitwise unions only if the added AreaType codes share no bits, because
   * addition, unlike OR, carries when a bit is added twice.
   */
  public final static MaskType CROWN_MASK = new MaskType(AreaType.CROWN_OCCLUSAL.intValue() + AreaType.CROWN_BUCCAL.intValue() + AreaType.CROWN_LINGUAL.intValue() + AreaType.CROWN_MESIAL.intValue() + AreaType.CROWN_DISTAL.intValue());
  public final static MaskType ROOT_SURFACE_MASK = new MaskType(AreaType.ROOT_SURFACE_BUCCAL.intValue() + AreaType.ROOT_SURFACE_LINGUAL.intValue() + AreaType.ROOT_SURFACE_MESIAL.intValue() + AreaType.ROOT_SURFACE_DISTAL.intValue());
  public final static MaskType SOFT_TISSUE_MASK = new MaskType(AreaType.SOFT_TISSUE_BUCCAL.intValue() + AreaType.SOFT_TISSUE_LINGUAL.intValue() + AreaType.SOFT_TISSUE_MESIAL.intValue() + AreaType.SOFT_TISSUE_DISTAL.intValue());
  public final static MaskType ROOT_MASK = new MaskType(AreaType.ROOT_BUCCAL.intValue() + AreaType.ROOT_DISTAL.intValue() + AreaType.ROOT_LINGUAL.intValue() + AreaType.ROOT_MESIAL.intValue());

  /**
   * These reuse masks declared above. Static fields initialize in declaration order, so moving a
   * mask below one that uses it would leave that reference null while the class loads.
   */
  public final static MaskType CROWN_ROOT_SURFACE_MASK = new MaskType(CROWN_MASK.intValue() + ROOT_SURFACE_MASK.intValue());
  public final static MaskType CROWN_ROOT_MASK = new MaskType(CROWN_MASK.intValue() + ROOT_MASK.intValue());
  public final static MaskType ROOT_ROOT_SURFACE_MASK = new MaskType(ROOT_SURFACE_MASK.intValue() + ROOT_MASK.intValue());

  public final static MaskType TOOTH_MASK = new MaskType(CROWN_MASK.intValue() + ROOT_SURFACE_MASK.intValue() + ROOT_MASK.intValue());
  /**
   * TOOTH_MASK is made of exactly these three terms, so this difference is zero when intValue()
   * returns each constructor code, the same code NONE gets.
   */
  public final static MaskType MISSING_MASK = new MaskType(TOOTH_MASK.intValue() - CROWN_MASK.intValue() - ROOT_SURFACE_MASK.intValue() - ROOT_MASK.intValue());

  /**
   * Subtracting parts from TOOTH_MASK leaves ROOT_MASK's sum here, and the next line leaves
   * CROWN_MASK plus ROOT_SURFACE_MASK.
   */
  public final static MaskType TOOTH_NOT_CROWN_ROOT_SURFACE_MASK = new MaskType(TOOTH_MASK.intValue() - CROWN_MASK.intValue() - ROOT_SURFACE_MASK.intValue());
  public final static MaskType TOOTH_NOT_ROOT_MASK = new MaskType(TOOTH_MASK.intValue() - ROOT_MASK.intValue());

  public final static MaskType ANY_MASK = new MaskType(CROWN_MASK.intValue() + ROOT_SURFACE_MASK.intValue() + ROOT_MASK.intValue() + AreaType.CROWN.intValue() + AreaType.ROOT.intValue());
  public final static MaskType ANY_NOT_CROWN_MASK = new MaskType(ANY_MASK.intValue() - CROWN_MASK.intValue());
  /**
   * Removing all three part masks from ANY_MASK leaves only the AreaType.CROWN and AreaType.ROOT
   * codes.
   */
  public final static MaskType ANY_NOT_CROWN_ROOT_ROOT_SURFACE_MASK = new MaskType(ANY_MASK.intValue() - CROWN_MASK.intValue() - ROOT_SURFACE_MASK.intValue() - ROOT_MASK.intValue());

  public final static MaskType CROWN_ROOT_ROOT_SURFACE_MASK = new MaskType(CROWN_MASK.intValue() + ROOT_SURFACE_MASK.intValue() + ROOT_MASK.intValue());
  public final static MaskType MISSING_ROOT_ROOT_SURFACE_MASK = new MaskType(MISSING_MASK.intValue() + ROOT_MASK.intValue() + ROOT_SURFACE_MASK.intValue());

  public final static MaskType JKN_SOMETHING = new MaskType(CROWN_MASK.intValue() + ROOT_SURFACE_MASK.intValue() + AreaType.CROWN_OCCLUSAL.intValue());
  public final static MaskType NONE = new MaskType(0);
}
