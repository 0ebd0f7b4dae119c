/*
 * Serializable holder for one attribute action: the attribute type, how its value is entered, and
 * a custom condition string, all public and set by the constructor.
 */
package sytavio.menus;

import java.io.Serializable;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;

public class AttributeAction implements Serializable
{
	public AttributeType m_AttributeType;
	public AttributeInputMethod m_AttributeInputMethod;
	public String m_CustomCondition;
	
	public AttributeAction(String customCondition, AttributeType attributeType, AttributeInputMethod confirmable)
	{
		m_CustomCondition = customCondition;
		m_AttributeType = attributeType;
		m_AttributeInputMethod = confirmable;
	}

}
