package torrotor.renderer.attributes;

/**
 * An integer rendering attribute (thresholds, maximum grey value).
 */
public class IntAttr extends Attr {

    private int m_Value;

    /**
     * Constructs the attribute with its initial value.
     */
    public IntAttr(String _name, int _value) {
        super(_name);
        m_Value = _value;
    }

    /**
     * Returns the value.
     */
    public int getValue() {
        return m_Value;
    }

    /**
     * Sets the value.
     */
    public void set(int _value) {
        m_Value = _value;
    }
}
