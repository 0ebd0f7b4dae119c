/*
 * Three note kinds (exam, plan and progress) as fixed instances with codes 0 to 2, with no lookup
 * helpers of their own.
 */
package sytavio.enums;

/**
 * NoteType Enumeration
 */
public final class NoteType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final NoteType EXAM_NOTE = new NoteType(0);
  public static final NoteType PLAN_NOTE = new NoteType(1);
  public static final NoteType PROGRESS_NOTE = new NoteType(2);

  private NoteType(int value)
  {
    super(value);
  }
}
