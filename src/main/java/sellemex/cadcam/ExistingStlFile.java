/*
 * Bundles a CImage with the MD5 string, path and name of an STL file, and exposes them only
 * through plain getters and setters.
 */
package sellemex.cadcam;

import java.util.LinkedList;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class ExistingStlFile {
	CImage origStlCimage;
	String origStlMd5;
	String stlFilePath;
	String stlFileName;
	
	public ExistingStlFile() {
	}

	/**
	 * Keeps the given CImage reference as it is and leaves stlFileName null.
	 */
	public ExistingStlFile(CImage cimage, String origMd5, String stlFilePath) {
		super();
		this.origStlCimage = cimage;
		this.origStlMd5 = origMd5;
		this.stlFilePath = stlFilePath;
	}
	
	/**
	 * Puts a new ImageAttrib(attrib) into a fresh list for each attribute and wraps that list in a
	 * new CImage, so later changes to the held list leave origCImage's list alone. Image info and
	 * params are passed on as returned. MD5 and path stay null, and a null origCImage throws
	 * NullPointerException.
	 */
	public ExistingStlFile(CImage origCImage, String origStlFileName) {
		super();
		LinkedList<ImageAttrib> origAttrs = origCImage.getAttributes();
		LinkedList<ImageAttrib> newAttrs = new LinkedList<ImageAttrib>();
		for(ImageAttrib attrib : origAttrs){
			ImageAttrib newAttrib = new ImageAttrib(attrib);
			newAttrs.add(newAttrib);
		}
		
		
		this.origStlCimage = new CImage(origCImage.getImageInfo(), origCImage.getImageParams(), newAttrs);
		this.stlFileName = origStlFileName;
	}

	public CImage getOrigStlCimage() {
		return origStlCimage;
	}

	public void setOrigStlCimage(CImage origStlCimage) {
		this.origStlCimage = origStlCimage;
	}

	public String getOrigStlMd5() {
		return origStlMd5;
	}


	public void setOrigStlMd5(String origStlMd5) {
		this.origStlMd5 = origStlMd5;
	}


	public String getStlFilePath() {
		return stlFilePath;
	}


	public void setStlFilePath(String stlFilePath) {
		this.stlFilePath = stlFilePath;
	}

	public String getStlFileName() {
		return stlFileName;
	}

	public void setStlFileName(String stlFileName) {
		this.stlFileName = stlFileName;
	}
	
	
	
	
}
