/*
 * Wraps a Template record together with its CTemplateImage slots and answers imaging questions
 * over them: finding a slot by grid position, picking the next unused slot of an image type after
 * a given exposure order, checking whether a study image is already placed, and tallying image
 * types. Selection and deletion change the wrapped records in place. Deletion sets status 3 on the
 * template and its images, and removing one image closes the gap in the exposure order of the
 * active images. cloneTemplate yields an independent copy through copy constructors.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.PlanImage;
import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * Hilfsklasse: Stammdaten eines EBilderplans mit allen CTemplateImage ( pro
 * TemplateImage ein CTemplateImage) Hilfsklasse CTemplate enthält alle für das
 * Imaging wichtige Funktionalität eines Templates
 */
public class CTemplate implements Serializable {
	/**
	 * Template canvas size; the ratio 768/1024 = 0.75 is the value getDefaultAspectRatio returns.
	 */
	public static final int TEMPLATE_WIDTH = 1024;
	public static final int TEMPLATE_HEIGHT = 768;

	/**
	 * Private, so every instance is built around a supplied Template.
	 */
	private CTemplate() {
	}

	public CTemplate(Template tt) {
		m_Template = tt;
		m_CTemplateImages = new LinkedList<CTemplateImage>();
	}

	/**
	 * Keeps the given list itself rather than a copy, which cloneTemplate uses to hand over its
	 * freshly built list.
	 */
	public CTemplate(Template tt, LinkedList<CTemplateImage> f) {
		m_Template = tt;
		m_CTemplateImages = f;
	}

	/************************************************************************************************************************************************
	 * public functions
	 ************************************************************************************************************************************************/
	public Template getTemplate() {
		return m_Template;
	}

	public LinkedList<CTemplateImage> getCTemplateImages() {
		// A null list yields a new empty list on each call, so adding to the result does not
		// change this object.
		if (m_CTemplateImages == null)
			return new LinkedList<CTemplateImage>();
		return m_CTemplateImages;
	}

	public CTemplateImage getImageByRowAndCol(int row, int col) {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				TemplateImage ti2 = ti.getTemplateImage();
				// Column is matched against X and row against Y; the first match in list order
				// wins, and null means no slot at that position.
				if ((ti2.getX() == col) && (ti2.getY() == row))
					return ti;
			}
		}
		return null;
	}

	public CTemplateImage getNextFree(int imageType, int exposureOrder,
			CImagingPlan imagingPlan) {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				// A slot counts as free only when it is not void and its study-image list is null.
				if (!ti.isVoid() && (ti.getCStudyImages() == null)) {
					TemplateImage ti2 = ti.getTemplateImage();
					// The exposure order must be strictly greater, so 0 searches from the start;
					// with orders 3,2 in the list and exposureOrder 1, the slot with order 3 is
					// returned because list order decides.
					if ((ti2.getImageType() == imageType)
							&& (ti2.getExposureOrder() > exposureOrder)) {
						boolean ok = true;
						// With a plan, the slot also needs a free plan image of this type for its
						// template image ID; otherwise the search moves on to the next slot.
						if (imagingPlan != null) {
							int id = ti2.getTemplateImageID();
							PlanImage ff = imagingPlan.findFreeImage(
									imageType, 0, id);
							if (ff == null)
								ok = false;
						}
						if (ok)
							return ti;
					}
				}
			}
		}
		return null;
	}

	public boolean isImageInStudy(int id) {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				LinkedList<CStudyImage> imgs = ti.getCStudyImages();
				if (imgs != null) {
					for (CStudyImage si : imgs) {
						// True as soon as any slot holds a study image with this image ID,
						// whatever the void or selection state of that slot.
						if (si.getStudyImage().getImageID() == id)
							return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isSelection() {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				if (ti.isSelected())
					return true;
			}
		}
		return false;
	}

	public void selectAll(boolean select) {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				// Void slots keep their selection state unchanged.
				if (!ti.isVoid())
					ti.setSelected(select);
			}
		}
	}

	public String getDescription() {
		return m_Template.getDescription();
	}

	public int getTemplateID() {
		return m_Template.getTemplateID();
	}

	public int getNumImageTypes() {
		int ret = 0;
		int[] arr = getImageTypeArr();
		// Only type indices 1 to 5 are counted, so counts with arr[1]=2 and arr[3]=1 give 2.
		if (arr[1] > 0)
			ret++;
		if (arr[2] > 0)
			ret++;
		if (arr[3] > 0)
			ret++;
		if (arr[4] > 0)
			ret++;
		if (arr[5] > 0)
			ret++;
		return ret;
	}

	public int getTypeOfImages() {
		int i, ret;
		int[] arr = getImageTypeArr();
		ret = -1;
		// Keeps the highest index with a nonzero count, so the largest type number wins when types
		// are mixed; returns -1 when there are no non-void images.
		for (i = 0; i < arr.length; i++)
			if (arr[i] > 0)
				ret = i;
		return ret;
	}

	public int[] getImageTypeArr() {
		// The image type is used directly as the index, so types must lie in 0 to 9 or the
		// increment throws ArrayIndexOutOfBoundsException; void images are not counted.
		int[] ret = new int[10]; // nur dass die Indizes stimmen -> 0-9
		for (CTemplateImage ti : m_CTemplateImages) {
			if (!ti.isVoid()) {
				ret[ti.getImageType()]++;
			}
		}
		return ret;
	}

	/**
	 * Markiert die Stammdaten des Bilderplans sowie alle Bilder im Template als
	 * gelöscht (Status 3).
	 */
	public void deleteTemplate() {
		if (m_CTemplateImages != null) {
			for (CTemplateImage ti : m_CTemplateImages) {
				ti.getTemplateImage().setStatus(3);
			}
		}
		m_Template.setStatus(3);
	}

	/**
	 * Markiert die Bildervorlage als gelöscht und rückt die Aufnahmereihenfolge
	 * der nachfolgenden aktiven Bildervorlagen um eins vor.
	 * 
	 * @param templateImage
	 */
	public void deleteTemplateImage(CTemplateImage templateImage) {
		int exposureOrder = templateImage.getExposureOrder();
		// An exposure order of 0 or less skips the renumbering, and only active images (status 1)
		// are shifted.
		if (exposureOrder > 0) {
			for (CTemplateImage ti : m_CTemplateImages) {
				TemplateImage t = ti.getTemplateImage();
				if (t.getStatus() == 1) {
					int eo = t.getExposureOrder();
					// Example: with active orders 1,2,3,4, deleting order 2 turns 3 into 2 and 4
					// into 3; the deleted image keeps its own order.
					if (eo > exposureOrder) {
						eo--;
						t.setExposureOrder(eo);
					}
				}
			}
		}
		templateImage.getTemplateImage().setStatus(3);
	}

	/**
	 * Erzeugt eine Kopie der Daten des Template und seiner Bildervorlagen.
	 * 
	 * @return Kopie des CTemplate
	 */
	public CTemplate cloneTemplate() {
		// The Template and every image record are copied, so edits to the clone leave this
		// template unchanged; the copied slots start unselected and with no study images.
		Template tt = new Template(m_Template);
		LinkedList<CTemplateImage> f = new LinkedList<CTemplateImage>();
		for (CTemplateImage ti : m_CTemplateImages) {
			f.add(new CTemplateImage(ti));
		}
		return new CTemplate(tt, f);
	}

	/************************************************************************************************************************************************
	 * static functions
	 ************************************************************************************************************************************************/
	public static Template findTemplate(LinkedList<Template> tt, int templateID) {
		// Linear search that returns the first template with the ID, or null.
		for (Template t : tt) {
			if (t.getTemplateID() == templateID)
				return t;
		}
		return null;
	}

	public static double getDefaultAspectRatio() {
		return 0.75;
	}

	/************************************************************************************************************************************************
	 * variables
	 ************************************************************************************************************************************************/
	private Template m_Template;
	/**
	 * Null only when null is passed to the two-argument constructor; most methods check for that.
	 */
	private LinkedList<CTemplateImage> m_CTemplateImages;
}
