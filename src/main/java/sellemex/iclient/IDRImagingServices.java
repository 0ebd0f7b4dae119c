package sellemex.iclient;

import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * Services of the dental record imaging module offered to the dental record; registered with
 * IRxApplication.registerService under IDRImagingServices.class.
 */
public interface IDRImagingServices
{
	/**
	 * Returns the image infos of the patient (a LinkedList of ImageInfo), or null on failure.
	 */
	public Object getImageInfos(CPatient _patient);

	/**
	 * Returns the overview panel of the module.
	 */
	public Object getOverview();

	/**
	 * Adds a listener told when the image selection changes.
	 */
	public void addImageSelectionListener(IImageSelectionListener _listener);

	/**
	 * Clears the image selection.
	 */
	public void clearImageSelection();

	/**
	 * Selects the image with this id; true if it was found.
	 */
	public boolean setImageSelected(int _imageID);

	/**
	 * Selects the study with this id.
	 */
	public boolean setStudySelected(int _imgStudyID);

	/**
	 * Sets the evaluation text shown on the image with this id.
	 */
	public void setImageEvaluationAbbrevation(int _imageID, String _description);

	/**
	 * Sets the evaluation text shown on the study with this id.
	 */
	public void setStudyEvaluationAbbrevation(int _imgStudyID, String _description);

	/**
	 * Returns the name of the template with this id.
	 */
	public String getTemplateName(int _templateID);

	/**
	 * Returns the number of images of the template with this id.
	 */
	public int getTemplateImageCount(int _templateID);

	/**
	 * Returns true if the image is open in an image view.
	 */
	public boolean isImageOpen(CDecodedImage _image);
}
