package torrotor.renderer.attributes;

/**
 * An on/off rendering attribute.
 */
public class ToggleAttr extends Attr {

    private boolean m_Value;

    /**
     * Constructs the attribute with its initial state.
     */
    public ToggleAttr(String _name, boolean _value) {
        super(_name);
        m_Value = _value;
    }

    /**
     * Returns the state.
     */
    public boolean getValue() {
        return m_Value;
    }

    /**
     * Sets the state.
     */
    public void set(boolean _value) {
        m_Value = _value;
    }
}
