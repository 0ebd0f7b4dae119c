package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

/**
 * Services of the smile design module offered to the other modules.
 */
public interface ISmileDesignServices
{
	/**
	 * Selects the smile design module.
	 */
	public void setSelected();

	/**
	 * Exports the current design as a project into the folder.
	 */
	public void exportAsSmileDesignProject(String _dirname);

	/**
	 * Returns the images shown in the design.
	 */
	public LinkedList<CDecodedImage> getViewedImages();
}
