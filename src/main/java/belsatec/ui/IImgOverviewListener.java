package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/**
 * Listener interface for the image overview component, notified about selections and image actions
 * taken in the overview.
 * 
 */
public interface IImgOverviewListener {

	/**
	 * Notifies listeners of a changed selection in the overview, so listeners can take actions based on the selection
	 * status.
	 */
	public void selectionChanged();

	/**
	 * Sets the viewed selected status of the overview component.
	 * 
	 * @param viewed
	 *            the viewed selected status.
	 */
	public void viewSelected(boolean viewed);
	
	/**
	 * Views an entire study.
	 * 
	 * @param study
	 *            The study to be displayed.
	 */
	public void viewStudy(CStudy study);
	
	/**
	 * Tries a study deletion.
	 * 
	 * @param study
	 *            The study to be deleted.
	 * @return true when the study really got deleted, false if not.
	 */
	public boolean deleteStudy(CStudy study);
	
	/**
	 * An image was selected by right-mouse click on a thumbnail image.
	 * 
	 * @param source
	 *            The source that created the event.
	 * @param x
	 *            The event x mouse position.
	 * @param y
	 *            The event y mouse position.
	 */
	public void imageRightClicked(Object source, int x, int y);
	
	/**
	 * An image was double-clicked in the overview area.
	 * 
	 * @param source
	 *            The source of the event.
	 */
	public void imageDblClicked(Object source);
	
	/**
	 * Called to prepare the handling of an image double-click in the overview area.
	 * 
	 * @param source
	 *            The source of the event.
	 */
	public void prepareImageDblClicked(Object source);
	
	/**
	 * Sets up the overview images.
	 * 
	 * @param sharpen
	 *            the flag passed to the overview image setup.
	 */
	public void setOverviewImages(boolean sharpen);
	
	/**
	 * Refreshes the image list.
	 * 
	 * @param selectedOnly
	 *            the flag passed to the image list refresh.
	 */
	public void refreshImageList(boolean selectedOnly);
	
	/**
	 * Shows or hides the overview.
	 * 
	 * @param show
	 *            true if the overview is to be displayed, false if not.
	 */
	public void showOverview(boolean show);
	
	/**
	 * Tells whether selected images are handled as full sized images.
	 * 
	 * @return True if selected images are handled as full sized.
	 */
	public boolean getSelectedAsFullSized();
	
	/**
	 * Gets called if an image should be deleted.
	 * 
	 * @param parent
	 *            The parent component at which a modal dialog can be attached, if needed.
	 * @param img
	 *            The image to be deleted.
	 * @return the result of the deletion.
	 */
	public boolean deleteImage(Component parent, CDecodedImage img);
	
	/**
	 * Gets called if an image should be marked as inactive.
	 * 
	 * @param parent
	 *            The parent component at which a modal dialog can be attached, if needed.
	 * @param img
	 *            The image to be inactivated.
	 * @return the result of the inactivation.
	 */
	public boolean inactivateImage(Component parent, CDecodedImage img);
	
	/**
	 * Gets called by other clients to inactivate images, calling with a list of images to be inactivated.
	 * 
	 * @param parent
	 *            The parent component at which a modal dialog can be attached, if needed.
	 * @param toDeactivate
	 *            The images to be deactivated.
	 * @return the result of the inactivation.
	 */
	public boolean inactivateImage(Component parent, ArrayList<CDecodedImage> toDeactivate);
	
	/**
	 * Gets called by other clients to move an image to another study.
	 * 
	 * @param img
	 *            The image to be moved.
	 * @param parent
	 *            The parent component at which a modal dialog can be attached, if needed.
	 * @return the result of the move.
	 */
	public boolean moveImage(Component parent, CDecodedImage img);
	
	
	/**
	 * Gets the context of the images.
	 * 
	 * @return the image context.
	 */
	public ImgContext getImageContext();

	/**
	 * Provides access to the running application. 
	 * 
	 * @return 	the IRxApplication instance.
	 */
	public IRxApplication getApp();
	
	/**
	 * Gets called by other clients to move images to another study, calling with a list of images to be moved.  
	 * 
	 * @param parent
	 *            The parent component at which a modal dialog can be attached, if needed.
	 * @param toMove
	 *            The images to be moved.
	 * @return the result of the move.
	 */	
	public boolean moveImage(Component parent, ArrayList<CDecodedImage> toMove);
	
	/**
	 * Initiates the export of a list of selected images.
	 * 
	 * @param selectedImages
	 *            The images that should be exported.
	 */	
	public void exportImages(AbstractList<CDecodedImage> selectedImages);

}
