/*
 * Three approval states coded 0 to 2, created only here through the private constructor; fromInt
 * maps a code back by passing ApprovalStatus.class to EnumeratedType.fromInt and casting the
 * result.
 */
package sytavio.enums;

public final class ApprovalStatus extends EnumeratedType {

    private static final long serialVersionUID = 2L;

    private ApprovalStatus(int value)
    {
        super(value);
    }

    public static final ApprovalStatus NONE_REQUIRED = new ApprovalStatus(0);
    public static final ApprovalStatus REQUIRES_APPROVAL = new ApprovalStatus(1);
    public static final ApprovalStatus APPROVED = new ApprovalStatus(2);

    public static ApprovalStatus fromInt(int value)
    {
        return (ApprovalStatus)EnumeratedType.fromInt(ApprovalStatus.class, value);
    }
}
