/*
 * Simple XML mapping of one file entry; strict=false lets unknown elements in the input be
 * ignored.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class CaseFileXML {
	
	/**
	 * The four required elements must be present or deserialization fails; the optional originator
	 * name keeps its field initializer when its element is absent.
	 */
	@Element(name="image_name",required=true)
	private String image_name="...";
	
	@Element(name="image_created",required=true)
	private String image_created="...";
	
	@Element(name="image_mime",required=true)
	private String image_mime="...";
	
	@Element(name="image_originator",required=true)
	private String image_originator="...";

	@Element(name="image_originator_name",required=false)
	private String image_originator_name="...";

	public String getImage_name() {
		return image_name;
	}

	public String getImage_created() {
		return image_created;
	}

	public String getImage_mime() {
		return image_mime;
	}

	public String getImage_originator() {
		return image_originator;
	}

	public String getImage_originator_name() {
		return image_originator_name;
	}

	public void setImage_name(String image_name) {
		this.image_name = image_name;
	}

	public void setImage_created(String image_created) {
		this.image_created = image_created;
	}

	public void setImage_mime(String image_mime) {
		this.image_mime = image_mime;
	}

	public void setImage_originator(String image_originator) {
		this.image_originator = image_originator;
	}

	public void setImage_originator_name(String image_originator_name) {
		this.image_originator_name = image_originator_name;
	}

	
}
