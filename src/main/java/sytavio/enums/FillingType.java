/*
 * Lists filling and inlay/onlay materials as singleton EnumeratedType constants with integer
 * codes, plus markers that bound a range of them.
 */
package sytavio.enums;

public final class FillingType extends EnumeratedType {

  private static final long serialVersionUID = 2L;

  private FillingType(int c) {

    super(c);

  }

  public final static FillingType NONE = new FillingType(0);

  /**
   * Code 1 is not assigned; the material codes run from 2 to 12.
   */
  public final static FillingType AMALGAM = new FillingType(2);
  public final static FillingType COMPOSITE = new FillingType(3);
  public final static FillingType GLASIONOMER = new FillingType(4);
  public final static FillingType TEMPORARY = new FillingType(5);

  public final static FillingType INLAY = new FillingType(6);
  public final static FillingType ONLAY = new FillingType(7);
  public final static FillingType CERAMIC_INLAY = new FillingType(8);
  public final static FillingType RESIN_COMPOSITE_INLAY = new FillingType(9);
  public final static FillingType RESIN_COMPOSITE_ONLAY = new FillingType(10);
  public final static FillingType CERAMIC_ONLAY = new FillingType(11);

  public final static FillingType PREVENTIVE_RESIN = new FillingType(12);

  /**
   * One more than the code intValue() reports for PREVENTIVE_RESIN, the last constant declared.
   */
  public final static int size = PREVENTIVE_RESIN.intValue() + 1;
  /**
   * FIRST starts a range at NONE and FIRST_NONE at the first material, while END is what next()
   * yields after the last constant. Static fields initialize in declaration order, so these must
   * stay below PREVENTIVE_RESIN.
   */
  public final static FillingType FIRST_NONE = AMALGAM, FIRST = NONE, END = (FillingType) PREVENTIVE_RESIN.next();

  public String asString() {
    return super.asString();
  }
}
