/*
 * Declares five singleton location constants with codes 0 to 4. Two static lookups resolve a
 * string or a code to a constant through EnumeratedType and cast the result to LociType.
 */
package sytavio.enums;

public final class LociType extends EnumeratedType {

  private static final long serialVersionUID = 2L;

  private LociType(int c) {

    super(c);

  }

  /**
   * Passes LociType.class itself, so callers supply only the string, unlike
   * ExtraoralAreaType.fromInt, which takes the class.
   */
  public static LociType fromString(String s) {
    return (LociType) EnumeratedType.fromString(LociType.class, s);
  }

  public final static LociType NONE = new LociType(0);

  public final static LociType RIGHT = new LociType(1);
  public final static LociType LEFT = new LociType(2);
  public final static LociType BUCCAL = new LociType(3);
  public final static LociType LINGUAL = new LociType(4);

  public String asString() {
    return super.asString();
  }


  public static LociType fromInt(int n) {
    return (LociType) EnumeratedType.fromInt(LociType.class, n);
  }
}
