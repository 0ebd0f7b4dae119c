/*
 * Holds one term of a precondition rule: a clinical condition name plus an attribute, an attribute
 * value and a logic operation. It maps those four fields to and from four XML attributes of a
 * single element. writeXMLAttributes and readXMLAttributes use the same attribute names, so they
 * are mirror images of each other. The element has no child elements: getXMLElement yields null
 * and addXMLElement ignores what it is given.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;

public class PreconditionSpecifier implements Serializable, XMLInterface
{
  private static String XML_NAME = "precondition-specifier";

  private String m_ClinicalCondition;
  private AttributeType m_Attribute;
  private AttributeValueType m_Value;
  private LogicOperationType m_Logic;

  /**
   * With this constructor all four fields stay null until readXMLAttributes sets them.
   * writeXMLAttributes calls asString on the three typed fields, so those must be set before
   * writing.
   */
  public PreconditionSpecifier()
  {
  }

  public PreconditionSpecifier(String condition, AttributeType attribute, AttributeValueType value, LogicOperationType logic)
  {
    m_ClinicalCondition = condition;
    m_Attribute = attribute;
    m_Value = value;
    m_Logic = logic;
  }

  public String getClinicalCondition()
  {
    return m_ClinicalCondition;
  }

  public void setClinicalCondition(String condition)
  {
    m_ClinicalCondition = condition;
  }

  public AttributeType getAttribute()
  {
    return m_Attribute;
  }

  public AttributeValueType getAttributeValueType()
  {
    return m_Value;
  }

  public LogicOperationType getLogicOperation()
  {
    return m_Logic;
  }

  ///////////////////////////////////////////////////////////////////////////
  // XMLInterface stuff
  //

  public void writeXMLAttributes(XMLOutputStream os)
  {
    os.writeAttribute("condition", m_ClinicalCondition);
    os.writeAttribute("attribute", m_Attribute.asString());
    os.writeAttribute("value", m_Value.asString());
    os.writeAttribute("logic-op", m_Logic.asString());
  }

  public void readXMLAttributes(Attributes attrs)
  {
    // getValue returns null for a missing attribute. The condition then stays null, and each typed
    // field gets whatever its fromString returns for null.
    m_ClinicalCondition = attrs.getValue("condition");
    m_Attribute = AttributeType.fromString(attrs.getValue("attribute"));
    m_Value = AttributeValueType.fromString(attrs.getValue("value"));
    m_Logic = LogicOperationType.fromString(attrs.getValue("logic-op"));
  }

  public XMLInterface getXMLElement(int id)
  {
    return null;
  }

  public void addXMLElement(int id, XMLInterface desc)
  {
  }
}
