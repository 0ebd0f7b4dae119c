/*
 * Holds one selection condition: group and item types, an attribute name, its value string, a
 * logic operator and a clinical condition. Five of these travel as XML attributes of a childless
 * element. The clinical condition is set only through the constructor or the setter.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;

public class SelectionSpecifier implements Serializable, XMLInterface
{
	private SelectionItemType m_SelectionItemType;
	private SelectionGroupType m_SelectionGroupType;
	private String m_ClinicalCondition;
	private String m_Attribute;
	private String m_AttributeValues;

    private AttributeValueType m_Value;
	private LogicOperationType m_Logic;

    private static String XML_NAME = "selection-specifier";

    /**
     * Used when an element is created by reflection during XML reading. Every field stays null
     * until readXMLAttributes fills it.
     */
    public SelectionSpecifier(){}

	public SelectionSpecifier(String _ClinicalCondition, SelectionItemType _SelectionItemType, SelectionGroupType _SelectionGroupType
        , String _Attribute, String _AttributeValues, LogicOperationType _Logic)
    {
		m_SelectionItemType = _SelectionItemType;
		m_SelectionGroupType = _SelectionGroupType;
		m_ClinicalCondition = _ClinicalCondition;
        m_Attribute = _Attribute;
        m_AttributeValues = _AttributeValues;
        m_Logic =  _Logic;
    }

	public String getClinicalCondition()
    {
		return m_ClinicalCondition;
	}

	public SelectionItemType getSelectionItemType()
    {
		return m_SelectionItemType;
	}

	public SelectionGroupType getSelectionGroupType()
    {
		return m_SelectionGroupType;
	}

	public void setClinicalCondition(String _ClinicalCondition)
    {
		m_ClinicalCondition = _ClinicalCondition;
	}

	public String getAttribute()
    {
		return m_Attribute;
	}

	public String getAttributeValues()
    {
		return m_AttributeValues;
	}

	public AttributeValueType getAttributeValueType()
    {
		return m_Value;
	}

	public LogicOperationType getLogicOperation()
    {
		return m_Logic;
	}

	/**
	 * Group, item and logic types must be non-null here, since asString is called on each of them.
	 */
	@Override
	public void writeXMLAttributes(XMLOutputStream _Stream)
    {
		_Stream.writeAttribute("group", m_SelectionGroupType.asString());
		_Stream.writeAttribute("item", m_SelectionItemType.asString());
		_Stream.writeAttribute("attribute", m_Attribute);
		_Stream.writeAttribute("value", m_AttributeValues);
		_Stream.writeAttribute("logic-op", m_Logic.asString());
	}

	@Override
	public void readXMLAttributes(Attributes _Attrs)
    {
		m_SelectionGroupType = SelectionGroupType.fromString(_Attrs.getValue("group"));
		m_SelectionItemType = SelectionItemType.fromString(_Attrs.getValue("item"));
		m_Attribute = _Attrs.getValue("attribute");
		m_AttributeValues = _Attrs.getValue("value");
		m_Logic = LogicOperationType.fromString(_Attrs.getValue("logic-op"));
	}

	@Override
	public XMLInterface getXMLElement(int _Idx)
    {
		// Leaf element: it has no XML children, and added ones are ignored.
		return null;
	}

	@Override
	public void addXMLElement(int _Idx, XMLInterface _Element)
    {
	}
}
