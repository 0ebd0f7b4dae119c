package renvitec.types;

/**
 * Interface zur Verfolgung des Ladevorgaengs von Bildern:
 * maximal vorgesehene Bildanzahl (setNumImages) und mit
 * jedem <b>geladenen</b> Bild der Zaehler der geladenen Bilder (setNumImagesLoaded).
 *
 */
public interface IImgLoaderListener {

	/**
	 * Called once per load, before any progress, with the number of image infos.
	 */
	public void setNumImages(int number);
	
	public void setNumImagesLoaded(int numImagesLoaded);
}
