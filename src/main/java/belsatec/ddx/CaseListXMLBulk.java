/*
 * Root response element holding an optional cases list of CaseXMLBulk entries; the list is null
 * when the XML lacks it.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response",strict=false)
public class CaseListXMLBulk {
	
	@ElementList(name="cases",required=false)
	private List<CaseXMLBulk> caseList;

	public List<CaseXMLBulk> getCaseList() {
		return caseList;
	}

	public void setCaseList(List<CaseXMLBulk> caseList) {
		this.caseList = caseList;
	}
	
}
