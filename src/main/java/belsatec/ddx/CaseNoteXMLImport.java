/*
 * Maps one notes element onto seven string fields that have no accessors, so only the XML reader
 * fills them. created, recipient and originator are required; the other fields keep their
 * initializer when their element is missing.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="notes",strict=false)
public class CaseNoteXMLImport {
	
	@Element(name="created",required=true)
	private String created="...";
	
	@Element(name="note",required=false)
	private String note="...";
	
	@Element(name="note_html",required=false)
	private String note_html="...";
	
	@Element(name="recipient",required=true)
	private String recipient="...";
	
	@Element(name="recipient_name",required=false)
	private String recipient_name="...";
	
	@Element(name="originator",required=true)
	private String originator="...";
	
	@Element(name="originator_name",required=false)
	private String originator_name="...";

}
