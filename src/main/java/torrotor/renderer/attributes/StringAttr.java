package torrotor.renderer.attributes;

/**
 * A text rendering attribute (the data file name).
 */
public class StringAttr extends Attr {

    private String m_Value;

    /**
     * Constructs the attribute with its initial value.
     */
    public StringAttr(String _name, String _value) {
        super(_name);
        m_Value = _value;
    }

    /**
     * Returns the value.
     */
    public String getValue() {
        return m_Value;
    }

    /**
     * Sets the value.
     */
    public void set(String _value) {
        m_Value = _value;
    }
}
