/*
 * Simple XML mapping of a content root whose optional files list holds CaseFileXML entries; when
 * that list is absent, getCaseList returns null.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="content",strict=false)
public class CaseFileInfoXML {

    @ElementList(name="files", required=false)
    private List<CaseFileXML> fileList;

	public List<CaseFileXML> getCaseList() {
		return fileList;
	}

	public void setCaseList(List<CaseFileXML> filelist) {
		this.fileList = filelist;
	}

    
	
}
