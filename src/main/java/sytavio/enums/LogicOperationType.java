/*
 * Declares three operator constants, ENTER 0, AND 1 and OR 2, with FIRST and an END marker taken
 * from OR.next() to bound a range, and a string lookup delegated to EnumeratedType.
 */
package sytavio.enums;

public final class LogicOperationType extends EnumeratedType {

  private static final long serialVersionUID = 2L;

  private LogicOperationType(int c) {

    super(c);

  }

  public final static LogicOperationType ENTER = new LogicOperationType(0);
  public final static LogicOperationType AND = new LogicOperationType(1);
  public final static LogicOperationType OR = new LogicOperationType(2);
  public final static LogicOperationType FIRST = ENTER, END = (LogicOperationType) OR.next();


  public static LogicOperationType fromString(String s) {
    return (LogicOperationType) EnumeratedType.fromString(LogicOperationType.class, s);
  }

}
