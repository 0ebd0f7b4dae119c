package sytavio.enums;

/**
 * Values are not in declaration order: STUDY is 4 and ANY is 5, declared after CBVT.
 */
public final class XrayImageType extends EnumeratedType
{
    /** Serializable class, set serial version id for UID. */
    private static final long serialVersionUID = 2L;

    /** No image type. */
    public static final XrayImageType NONE = new XrayImageType(0);
    /** Intraoral image type. */
    public static final XrayImageType INTRAORAL = new XrayImageType(1);
    /** Panoramic image type. */
    public static final XrayImageType PANORAMIC = new XrayImageType(2);
    /** CEPHALOMETRIC image type. */
    public static final XrayImageType CEPHALOMETRIC = new XrayImageType(3);
    /** Any image type. */
    public static final XrayImageType ANY = new XrayImageType(5);
    /** CBVT image type. */
    public static final XrayImageType CBVT = new XrayImageType(6);

    /** Study image type. */
    public static final XrayImageType STUDY = new XrayImageType(4);

    /** Typical constant. */ 
    public static final XrayImageType FIRST = NONE;
    /** Typical constant. */ 
    public static final XrayImageType END = (XrayImageType) CBVT.next();
    
    /** Constructor, private prevents instantiation. */
    private XrayImageType(int value)
    {
        super(value);
    }
    
    // Constants for objects, standard access methods.
    // -----------------------------------------------------------
    
    /**
     * Method returns string representation.
     * @return String.
     */
    public String asString()
    {
    	return super.asString();
    }
    
    /**
     * Method returns object based on name. 
     * @param name as String.
     * @return XrayImageType object.
     */
    public static XrayImageType fromString(String name)
    {
    	return (XrayImageType) fromString(XrayImageType.class, name);	
    }
    
    /**
     * Method returns object based on integer value.
     *
     * @param value integer.
     * @return XrayImageType object.
     */
    public static XrayImageType fromInt(int value)
    {
        // Looks up by the numeric value, so 4 gives STUDY even though it is declared last.
        return (XrayImageType)
		            EnumeratedType.fromInt(XrayImageType.class, value);
    }
    
}
