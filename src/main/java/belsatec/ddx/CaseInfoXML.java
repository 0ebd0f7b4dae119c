/*
 * Root content element holding an optional cases list of CaseXML entries; without that element the
 * list stays null, not empty.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="content",strict=false)
public class CaseInfoXML {
	
	@ElementList(name="cases",required=false)
	private List<CaseXML> caseList;

	public List<CaseXML> getCaseList() {
		return caseList;
	}

	public void setCaseList(List<CaseXML> caseList) {
		this.caseList = caseList;
	}
	
}
