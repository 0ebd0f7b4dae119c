package torrotor.renderer.attributes;

/**
 * A named rendering attribute held by a {@link Context}.
 */
public abstract class Attr {

    /**
     * Not final, so subclasses can reassign it and change getName's result.
     */
    protected String m_Name;

    /**
     * Constructs an attribute with the name it is looked up by.
     */
    protected Attr(String _name) {
        // A null name is stored without a check.
        m_Name = _name;
    }

    /**
     * Returns the name the context finds this attribute by.
     */
    public String getName() {
        return m_Name;
    }
}
