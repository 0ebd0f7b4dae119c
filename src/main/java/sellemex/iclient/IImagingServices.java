package sellemex.iclient;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;

/**
 * Services of the 2D imaging module offered to the other modules; registered with
 * IRxApplication.registerService under IImagingServices.class.
 */
public interface IImagingServices
{
	/**
	 * Returns the image context of the current patient, or null before it is loaded.
	 */
	public ImgContext getImageContext();

	/**
	 * Returns the studies of the current patient.
	 */
	public ArrayList<CStudy> getStudies();

	/**
	 * Adds a decoded image to the current image context.
	 */
	public void addImage(CDecodedImage _image);

	/**
	 * Opens the image with this id in the image view; _forceSMPPanoTo2DPlanes opens stitched
	 * panoramics as 2D planes.
	 */
	public void addImageToView(int _imageID, boolean _forceSMPPanoTo2DPlanes);

	/**
	 * Opens the image with this checksum in the image view, closing the open ones first if
	 * _closeAll is set.
	 */
	public void addImageToView(String _checkSum, boolean _closeAll);

	/**
	 * Loads the full sized image data of the image; false if that failed.
	 */
	public boolean getFullSizedImage(CDecodedImage _image);

	/**
	 * Asks the user whether to retrieve an archived image and retrieves it; true if it is
	 * available afterwards.
	 */
	public boolean askForImageRetrieval(CDecodedImage _image);

	/**
	 * Returns true if the current user may delete images; _parent owns the messages shown.
	 */
	public boolean authorizedForDelete(Component _parent);

	/**
	 * Returns true if the current user may import images.
	 */
	public boolean authorizedForImport();

	/**
	 * Inactivates the images after confirmation; _inactivateDXM also inactivates the related
	 * files. True if the images were inactivated.
	 */
	public boolean inactivateImage(Component _parent, ArrayList<CDecodedImage> _images, boolean _inactivateDXM);

	/**
	 * Returns true if the image is open in an image view.
	 */
	public boolean isImageOpen(CDecodedImage _image);

	/**
	 * Selects the image in the overview (and switches to the imaging tab).
	 */
	public void setSelectedWithImage(CDecodedImage _image);

	/**
	 * Selects the image in the overview; _tabToXRay switches to the imaging tab.
	 */
	public void setSelectedWithImage(CDecodedImage _image, boolean _tabToXRay);

	/**
	 * Selects the given images in the overview; null clears the selection.
	 */
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> _images);

	/**
	 * Selects the images of the given infos in the overview.
	 */
	public void setSelectedWithImages(LinkedList<ImageInfo> _images);

	/**
	 * Reloads the image list of the current patient.
	 */
	public void refreshImageList(boolean _saveChangedToDB);

	/**
	 * Reloads the image list of the current patient on the calling thread.
	 */
	public void refreshImageListInCurrentThread(boolean _fullQuality, boolean _hideToolBar);

	/**
	 * Reloads the image list and switches to the imaging module.
	 */
	public void refreshImageListAndChangeModule();

	/**
	 * Adds a listener told when the images are loaded.
	 */
	public void registerImageLoadListener(IImageLoadListener _listener);

	/**
	 * Removes a listener added with registerImageLoadListener.
	 */
	public void removeImageLoadListener(IImageLoadListener _listener);

	/**
	 * Tells the image load listeners that the images are loaded.
	 */
	public void notifyImageLoadListeners();

	/**
	 * Prints the images, as DICOM print if _dicom is set.
	 */
	public void printCDImages(LinkedList<CDecodedImage> _images, boolean _dicom);

	/**
	 * Sets the browser mode of the image overview.
	 */
	public void setBrowserMode(int _mode);

	/**
	 * Returns the DICOM storage AE to send to; _parent null forces the department's AE.
	 */
	public CDicomAe getStorageAE(Component _parent);

	/**
	 * Returns true if the sensor library (Didapi) is available.
	 */
	public boolean isDidapiAvailable();

	/**
	 * Reprocesses a raw image file with the sensor library; returns the library's result code.
	 */
	public int applyImageReprocessing(String _inFileName, String _outFileName, short _processParams);

	/**
	 * Returns the image parameters read from the sensor library.
	 */
	public LinkedList<ImageParam> getParamsFromDidapi();

	/**
	 * Returns the imaging plans matching the query plan.
	 */
	public LinkedList<CImagingPlan> selectImagingPlans(Frame _parent, ImagingPlan _plan);

	/**
	 * Stores a new imaging plan and returns it as stored.
	 */
	public CImagingPlan insertImagingPlan(Frame _parent, CImagingPlan _plan);

	/**
	 * Stores the changes of an imaging plan and returns it as stored.
	 */
	public CImagingPlan updateImagingPlan(Frame _parent, CImagingPlan _oldPlan, CImagingPlan _newPlan);

	/**
	 * Lets the user choose a template and returns an imaging plan made from it, or null.
	 */
	public CImagingPlan requestTemplate(Frame _parent, Component _component);

	/** Closes all open images. */
	public void closeAllImages();

	/** Asks for the DICOM printer to use; null when cancelled. */
	public CDicomAe getPrinterAE(Component _parent);

	/** Opens the study of this imaging plan. */
	public void viewStudyForImagingPlan(Component _parent, CImagingPlan _plan);

	/** Returns the open images; _onlyVisibleImages limits it to the visible ones. */
	public LinkedList<CDecodedImage> getOpenImages(boolean _onlyVisibleImages);

	/** Sends the selected images by e-mail; true if sent. */
	public boolean sendEmail();
}
