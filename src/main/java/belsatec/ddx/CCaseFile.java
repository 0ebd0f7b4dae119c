/*
 * Serializable holder for one case file's metadata with the same five fields as CaseFileXML, all
 * plain strings that start null until set.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCaseFile implements Serializable{

	private String image_name;
	private String image_created;
	private String image_mime;
	private String image_originator;
	private String image_originator_name;
	
	/**
	 * Explicit no-argument constructor; with no other constructor declared it behaves like the
	 * default one.
	 */
	public CCaseFile(){
		
	}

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
