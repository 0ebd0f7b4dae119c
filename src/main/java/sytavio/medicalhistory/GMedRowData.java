/*
 * Holds the four text values of one medication row: item, type, actual and dose.
 */
package sytavio.medicalhistory;

public class GMedRowData {
	protected String	m_Item,
	m_Type,
	m_Actual,
	m_Dose;

	GMedRowData(String item,String type,String act,String dose) {
		m_Item=item;
		m_Type=type;
		m_Actual=act;
		m_Dose=dose;
	}
}
