package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Told when the selection of images in an image overview changes.
 */
public interface IImageSelectionListener
{
	/**
	 * Called with the images now selected.
	 */
	public void selectionChanged(LinkedList<CImage> _selectedImages);
}
