/*
 * Declares three singleton EnumeratedType constants with codes 0, 1 and 2; the private constructor
 * keeps these the only instances.
 */
package sytavio.enums;

public final class FreeInputType extends EnumeratedType {

  private static final long serialVersionUID = 2L;

  private FreeInputType(int c) {

    super(c);

  }

  public final static FreeInputType NONE = new FreeInputType(0);
  public final static FreeInputType NUMBER = new FreeInputType(1);
  public final static FreeInputType TEXT = new FreeInputType(2);
}
