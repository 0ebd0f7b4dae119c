/*
 * Five apex states coded 1 to 5, none at 0; the private constructor makes these five fields the
 * only instances the class creates.
 */
package sytavio.enums;

public class ApexStateType extends EnumeratedType {

    private static final long serialVersionUID = 2L;

    private ApexStateType(int value)
    {
        super(value);
    }

    public static final ApexStateType ROOT_TIP = new ApexStateType(1);
    public static final ApexStateType IMPACTED = new ApexStateType(2);
    public static final ApexStateType ERUPTING = new ApexStateType(3);
    public static final ApexStateType IMPLANT = new ApexStateType(4);
    public static final ApexStateType MISSING = new ApexStateType(5);
    
}
