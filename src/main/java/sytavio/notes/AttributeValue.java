package sytavio.notes;

import java.io.Serializable;

import sytavio.enums.AttributeType;

/**
 * One value of an attribute of a custom condition on a note, e.g. HAS_CONDITION = true of a
 * condition. The fields are read and set directly by the notes, the menus and the input panel.
 */
public class AttributeValue implements Serializable
{
	/**
	 * Serialized values written with another value can no longer be read back.
	 */
	static final long serialVersionUID = 1L;

	/** Name of the custom condition the value belongs to */
	public String m_CustomCondition;

	/** The attribute of the condition */
	public AttributeType m_AttributeType;

	/** The value (Boolean, Integer, Double, String ...), null while not yet given */
	public Object m_AttributeValue;

	/**
	 * Constructs a value of the given attribute of the given custom condition.
	 */
	public AttributeValue(String customCondition, AttributeType attributeType, Object attributeValue)
	{
		m_CustomCondition = customCondition;
		m_AttributeType = attributeType;
		m_AttributeValue = attributeValue;
	}

	/**
	 * Returns a string representation of this value.
	 */
	public String toString()
	{
		// Null fields print as "null". The fields are public, so the text follows later changes to
		// them.
		return m_CustomCondition + ":" + m_AttributeType + "=" + m_AttributeValue;
	}
}
