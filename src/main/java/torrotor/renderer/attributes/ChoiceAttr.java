package torrotor.renderer.attributes;

/**
 * A rendering attribute that picks one of several named choices.
 */
public class ChoiceAttr extends Attr {

    private String[] m_Choices;
    private int m_Value;

    /**
     * Constructs the attribute with its choices and the index of the chosen one.
     */
    public ChoiceAttr(String _name, String[] _choices, int _value) {
        super(_name);
        m_Choices = _choices;
        m_Value = _value;
    }

    /**
     * Returns the index of the chosen entry.
     */
    public int getValue() {
        return m_Value;
    }

    /**
     * Sets the index of the chosen entry.
     */
    public void set(int _value) {
        m_Value = _value;
    }
}
