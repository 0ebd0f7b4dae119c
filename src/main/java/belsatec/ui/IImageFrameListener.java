package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

/**
 * this interface is to inform listeners of changes to the image list and of study changes.
 * 
 */
public interface IImageFrameListener {

	/**
	 * Notifies elements about an image list that changed.
	 * 
	 * @param imageList
	 *            The image list.
	 */
	public void imageListChanged(LinkedList<CDecodedImage> imageList);
	
	/**
	 * Notifies elements that changed one study to another one.
	 * 
	 * @param study
	 *            The study that got selected.
	 */
	public void studyChanged(CStudy study);	
}
