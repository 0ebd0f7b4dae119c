package sellemex.iclient;

import sellemex.types.ImgContext;

/**
 * Told by the imaging module when the images of the current patient have been loaded.
 */
public interface IImageLoadListener
{
	/**
	 * Called with the image context once its images are loaded.
	 */
	public void imagesLoaded(ImgContext _imgContext);
}
