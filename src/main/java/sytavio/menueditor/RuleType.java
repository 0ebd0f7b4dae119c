/*
 * Closed set of eleven rule kinds, SURFACES_1 to MAXMAND, numbered 0 to 10 and built on
 * EnumeratedType. The constructor is private, so only these constants exist. fromString and
 * fromInt pass this class to the base class lookups and cast the result. toString returns the base
 * class's asString form.
 */
package sytavio.menueditor;

import sytavio.enums.EnumeratedType;

class RuleType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final RuleType SURFACES_1 = new RuleType(0);
  public static final RuleType SURFACES_2 = new RuleType(1);
  public static final RuleType SURFACES_3 = new RuleType(2);
  public static final RuleType SURFACES_4 = new RuleType(3);
  public static final RuleType SURFACES_5 = new RuleType(4);
  public static final RuleType ROOTCANALS = new RuleType(5);
  public static final RuleType TOOTHSITES = new RuleType(6);
  public static final RuleType SEXTANTS = new RuleType(7);
  public static final RuleType OCCURENCES = new RuleType(8);
  public static final RuleType PERSESSION = new RuleType(9);
  public static final RuleType MAXMAND = new RuleType(10);

  public static RuleType fromString(String name)
  {
    return (RuleType) EnumeratedType.fromString(RuleType.class, name);
  }

  public static RuleType fromInt(int val)
  {
    return (RuleType) EnumeratedType.fromInt(RuleType.class, val);
  }

  public String toString()
  {
    return super.asString();
  }

  private RuleType(int val)
  {
    super(val);
  }
}
