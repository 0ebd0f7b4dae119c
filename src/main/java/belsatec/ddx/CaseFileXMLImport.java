/*
 * Maps one file element read by the Simple XML framework onto string fields and exposes them
 * through read-only getters. Because the root is not strict, unknown child elements are skipped.
 * src, created and originator must be present or the read fails, while the optional fields keep
 * their empty-string initializer when absent.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="file",strict=false)
public class CaseFileXMLImport {
	
	@Element(name="src",required=true)
	private String src="";

	@Element(name="src_thumbnail",required=false)
	private String src_thumbnail="";

	@Element(name="name",required=false)
    private String name="";

	@Element(name="description",required=false)
    private String description="";
	
	@Element(name="mime_type",required=false)
    private String mime_type="";

	@Element(name="locked",required=false)
    private String locked="";

	@Element(name="locked_by",required=false)
    private String locked_by="";
	
	/**
	 * Kept as the text sent in the XML; no date parsing happens here.
	 */
	@Element(name="created",required=true)
    private String created=""; 
	
	@Element(name="originator",required=true)
    private String originator=""; 
	
	@Element(name="originator_name",required=false)
    private String originator_name="";
	

	public String getName() {
		return name;
	}

	public String getSrc() {
		return src;
	}

	public String getDescription() {
		return description;
	}

	public String getMime_type() {
		return mime_type;
	}

	public String getLocked() {
		return locked;
	}

	public String getLocked_by() {
		return locked_by;
	}

	public String getCreated() {
		return created;
	}

	public String getOriginator() {
		return originator;
	}

	public String getOriginator_name() {
		return originator_name;
	}
	
	
}
