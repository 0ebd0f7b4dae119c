package torrotor.renderer.attributes;

/**
 * A floating point rendering attribute (transparency).
 */
public class DoubleAttr extends Attr {

    private double m_Value;

    /**
     * Constructs the attribute with its initial value.
     */
    public DoubleAttr(String _name, double _value) {
        super(_name);
        m_Value = _value;
    }

    /**
     * Returns the value.
     */
    public double getValue() {
        return m_Value;
    }

    /**
     * Sets the value.
     */
    public void set(double _value) {
        m_Value = _value;
    }
}
