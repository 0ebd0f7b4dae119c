package sellemex.types;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import sellemex.tools.ImageTools;
import sellemex.typesg.Study;

import solmetra.types.CPatient;

/**
 * A context for xray images.
 * 
 */
public abstract class ImgContext {
	/** The CPatient */
	protected CPatient m_CPatient;

	private final int m_InitialCapacity = 20;
	private final int m_InitialCapacityIntra = 100;
	private final ArrayList<CDecodedImage> m_ListPanImages = new ArrayList<CDecodedImage>(
			m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCephImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListIntraImages = new ArrayList<CDecodedImage>(
			m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListPhotoImages = new ArrayList<CDecodedImage>(
			m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListOtherImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCBCTImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListBinaryImages = new ArrayList<CDecodedImage>(m_InitialCapacity);

	/**
	 * Binary images are excluded from selection, counting, sorting and getImages(); only
	 * removeImage and lookup by type reach them.
	 */
	private final ArrayList[] m_ImageLists = new ArrayList[] { m_ListPanImages,
			m_ListCephImages, m_ListIntraImages, m_ListPhotoImages,
			m_ListOtherImages, m_ListCBCTImages };

	private final ArrayList[] m_ImageListsAll = new ArrayList[] {
			m_ListPanImages, m_ListCephImages, m_ListIntraImages,
			m_ListPhotoImages, m_ListOtherImages, m_ListCBCTImages,
			m_ListBinaryImages };

	/** The CStudies */
	protected ArrayList<CStudy> m_CStudies;

	/** The dirty flag */
	protected boolean m_bIsDirty = false;

	/** The images loaded flag */
	protected boolean m_bImagesLoaded = false;

	/** The sort mode */
	protected int m_SortMode = 0;

	/**
	 * Constructor
	 * 
	 * @param patient
	 */
	protected ImgContext(CPatient patient) {
		m_CPatient = patient;
	}

	/**
	 * Returns the CPatient
	 * 
	 * @return
	 */
	public CPatient getPatient() {
		return m_CPatient;
	}

	/**
	 * Returns the ID of the owner person
	 * 
	 * @return
	 */
	public int getPatientID() {
		return m_CPatient.getPersonID();
	}

	/**
	 * Returns the name
	 * 
	 * @return
	 */
	protected String getName() {
		return m_CPatient.getName(0);
	}

	/**
	 * Sets the sort mode
	 * 
	 * @param sortMode
	 */
	public void setSortMode(int sortMode) {
		m_SortMode = sortMode;
	}

	/**
	 * Returns the dirty flag
	 * 
	 * @return
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * Sets the dirty flag to false
	 * 
	 * 
	 */
	public void setClean() {
		m_bIsDirty = false;
	}

	/**
	 * Returns whether the images have been loaded
	 * 
	 * @return
	 */
	public boolean imagesLoaded() {
		return m_bImagesLoaded;
	}

	/**
	 * Returns the selected images. If none selected, returns an empty
	 * list.
	 * 
	 * @return A list of CImages.
	 */
	public LinkedList<CImage> getImageSelection() {
		LinkedList<CImage> result = new LinkedList<CImage>();

		updateSelection(m_ListPanImages, result);
		updateSelection(m_ListCephImages, result);
		updateSelection(m_ListIntraImages, result);
		updateSelection(m_ListPhotoImages, result);
		updateSelection(m_ListOtherImages, result);
		updateSelection(m_ListCBCTImages, result);

		return result;
	}

	/**
	 * Collects the CImage of every selected entry into res, which is modified in place.
	 */
	private void updateSelection(ArrayList thumbs, LinkedList res) {
		if (thumbs == null)
			return;
		int i = 0;
		int nTotal = thumbs.size();
		while (i < nTotal) {
			CDecodedImage current = (CDecodedImage) thumbs.get(i);
			if (current.isSelected()) {
				res.add(current.getCImage());
			}
			i++;
		}
	}

	/**
	 * Sets as selected the image with the given id. First
	 * all images are deselected. Returns false if image not found, true
	 * otherwise.
	 * 
	 * @param imageId
	 * @return
	 */
	public boolean setImageSelected(int imageId) {
		boolean done = false;
		deselectAll();
		// Stops at the first match, so at most one image is selected even if an ID repeats across
		// lists.
		for (int i = 0; i < m_ImageLists.length && !done; i++) {
			ArrayList list = m_ImageLists[i];
			for (int j = 0, total = list.size(); j < total && !done; j++) {
				CDecodedImage current = (CDecodedImage) list.get(j);
				if (current.getImageID() == imageId) {
					current.setSelected(true);
					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * Returns the number of images
	 * 
	 * @return
	 */
	public int getImageCount() {
		int result = 0;
		for (int i = 0; i < m_ImageLists.length; i++) {
			result += m_ImageLists[i].size();
		}
		return result;
	}

	/**
	 * Removes the given CImage from the context.
	 * 
	 * @param imageId
	 *          The CImage ID
	 * @return true if an image removed, false otherwise
	 */
	public boolean removeImage(int imageId) {
		boolean done = false;
		for (int i = 0; i < m_ImageListsAll.length; i++) {
			ArrayList list = m_ImageListsAll[i];
			int j = 0;
			int nTotal = list.size();
			CDecodedImage imageToRemove = null;
			// Every entry is scanned and the last match is kept, but only one instance per list is
			// removed. Each list is still checked, so the same ID is removed from every list that
			// holds it.
			while (j < nTotal) {
				CDecodedImage current = (CDecodedImage) list.get(j);
				if (current.getImageID() == imageId) {
					imageToRemove = current;
				}
				j++;
			}
			if (imageToRemove != null) {
				list.remove(imageToRemove);
				done = true;
			}
		}
		return done;
	}

	/**
	 * Removes the given CStudy from the context.
	 * 
	 * @param studyId
	 *          Study ID
	 * @return true if a study removed, false otherwise
	 */
	public boolean removeStudy(int studyId) {

		int index = -1;

		if (m_CStudies != null) {
			// If study IDs repeat, the last matching study is the one removed.
			for (int i = 0, size = m_CStudies.size(); i < size; ++i) {
				CStudy current = m_CStudies.get(i);
				if (current.getStudy().getStudyID() == studyId) {
					index = i;
				}
			}
		}
		// The dirty flag is left unchanged when a study is removed.
		if (index >= 0) {
			return m_CStudies.remove(index) != null;
		} else {
			return false;
		}
	}

	/**
	 * Returns the selected CDecodedImage instances
	 * 
	 * @return
	 */
	public LinkedList<CDecodedImage> getSelectedImages() {
		LinkedList selection = new LinkedList();
		for (int h = 0; h < m_ImageLists.length; h++) {
			ArrayList thumbs = m_ImageLists[h];
			int i = 0;
			int nTotal = thumbs.size();
			while (i < nTotal) {
				CDecodedImage current = (CDecodedImage) thumbs.get(i);
				if (current != null && current.isSelected()) {
					selection.add(current);
				}
				i++;
			}
		}
		return selection;
	}

	/**
	 * Resets the thumbnails.
	 * 
	 * @param clearSelection
	 *          Boolean value
	 */
	public void resetThumbnails(boolean clearSelection) {

		for (int h = 0; h < m_ImageLists.length; h++) {
			ArrayList thumbs = m_ImageLists[h];
			resetThumbnails(thumbs, clearSelection);
		}
	}

	private void resetThumbnails(ArrayList thumbs, boolean clearSelection) {
		if (thumbs == null)
			return;
		int i = 0;
		int nTotal = thumbs.size();
		while (i < nTotal) {
			CDecodedImage current = (CDecodedImage) thumbs.get(i);
			if (clearSelection) {
				current.setSelected(false);
			}
			i++;
		}
	}

	/**
	 * Removes all selections from the images.
	 * 
	 */
	public void deselectAll() {

		for (int h = 0; h < m_ImageLists.length; h++) {
			ArrayList thumbs = m_ImageLists[h];
			int j = 0;
			int nTotal = thumbs.size();
			while (j < nTotal) {
				CDecodedImage thumb = (CDecodedImage) thumbs.get(j);
				thumb.setSelected(false);
				j++;
			}
		}
	}

	/**
	 * Adds the given CStudy to the context. If such study already added, does
	 * nothing.
	 * 
	 * @param cstudy
	 */
	public void addCStudy(CStudy cstudy) {
		// A duplicate study ID is ignored without marking the context dirty.
		if (getCStudy(cstudy.getStudy().getStudyID()) != null) {
			return; // study already added
		}
		if (m_CStudies == null) {
			m_CStudies = new ArrayList(m_InitialCapacity);
		}
		m_CStudies.add(cstudy);
		m_bIsDirty = true;
		// Re-sorts all images as well as the studies on every call.
		sortData();
	}

	/**
	 * Sets the CStudies
	 * 
	 * @param cstudies
	 */
	protected void setCStudies(ArrayList<CStudy> cstudies) {
		// Stores the caller's list itself; a null list is allowed and is treated as no studies.
		m_CStudies = cstudies;
		m_bIsDirty = true;
	}

	private void addImage(CDecodedImage image, ArrayList list) {
		int nTotal = list.size();
		list.add(image);
		// When an entry goes into an empty list, resetThumbnails(false) runs, which only walks the
		// lists because selection is not cleared. Nothing is sorted here.
		if (nTotal == 0)
			resetThumbnails(false);
		m_bIsDirty = true;
	}

	/**
	 * Adds the given CDecodedImage to the context.
	 * 
	 * @param image
	 */
	public void addImage(CDecodedImage image) {
		int imageType = image.getImageInfo().getImageType();
		// Type 3 images are split by tooth mask: a nonzero mask goes to the intraoral list and
		// zero goes to the other list, which is read back as type 7. Unknown types are dropped
		// without notice and do not set the dirty flag.
		if (imageType == CImage.TYPE_PAN)
			addImage(image, m_ListPanImages);
		else if (imageType == CImage.TYPE_CBCT)
			addImage(image, m_ListCBCTImages);
		else if (imageType == CImage.TYPE_CEPH)
			addImage(image, m_ListCephImages);
		else if (imageType == CImage.TYPE_INTRA) {
			if (image.getImageInfo().getToothMask() != 0)
				addImage(image, m_ListIntraImages);
			else
				addImage(image, m_ListOtherImages);
		} else if (imageType == CImage.TYPE_PHOTO)
			addImage(image, m_ListPhotoImages);
		else if (imageType == CImage.TYPE_BINARY)
			addImage(image, m_ListBinaryImages);
	}

	/**
	 * Adds the given list of CDecodedImages to the context
	 * 
	 * @param images
	 */
	public void addImages(AbstractList<CDecodedImage> images) {
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			CDecodedImage current = (CDecodedImage) iter.next();
			if (current != null) {
				addImage(current);
			}
		}
	}

	/**
	 * Returns the images of the requested type
	 * 
	 * @param imageType
	 * @return
	 */
	public ArrayList<CDecodedImage> getImages(int imageType) {
		// Returns the live internal list, not a copy, or null for an unknown type.
		ArrayList result = null;

		if (imageType == CImage.TYPE_PAN)
			result = m_ListPanImages;
		else if (imageType == CImage.TYPE_CEPH)
			result = m_ListCephImages;
		else if (imageType == CImage.TYPE_INTRA)
			result = m_ListIntraImages;
		else if (imageType == CImage.TYPE_PHOTO)
			result = m_ListPhotoImages;
		else if (imageType == CImage.TYPE_OTHER)
			result = m_ListOtherImages;
		else if (imageType == CImage.TYPE_CBCT)
			result = m_ListCBCTImages;
		else if (imageType == CImage.TYPE_BINARY)
			result = m_ListBinaryImages;

		return result;
	}

	/**
	 * Returns all images
	 * 
	 * @return
	 */
	public ArrayList<CDecodedImage> getImages() {
		// This is a new list, but it holds the same image objects, and binary images are left out.
		ArrayList result = new ArrayList();
		result.addAll(m_ListPanImages);
		result.addAll(m_ListCephImages);
		result.addAll(m_ListIntraImages);
		result.addAll(m_ListPhotoImages);
		result.addAll(m_ListOtherImages);
		result.addAll(m_ListCBCTImages);
		return result;
	}

	/**
	 * Returns all studies
	 * 
	 * @return
	 */
	public ArrayList<CStudy> getCStudies() {
		// May return null when no study has been added or set.
		return m_CStudies;
	}

	/**
	 * Returns the CStudy with the given ID. If such study not found, returns
	 * null.
	 * 
	 * @param studyId
	 *          The study id
	 * @return The CStudy.
	 */
	public CStudy getCStudy(int studyId) {
		if (m_CStudies == null)
			return null; // nothing in the list

		for (int i = 0, nTotal = m_CStudies.size(); i < nTotal; i++) {
			CStudy current = m_CStudies.get(i);
			if (current.getStudy().getStudyID() == studyId)
				return current;
		}
		return null;
	}

	/**
	 * Finds the requested CDecodedImage
	 * 
	 * @param imageType
	 *          The image type
	 * @param imageId
	 *          The CImage ID
	 * @return The requested CDecodedImage or null if not found.
	 */
	public CDecodedImage findImage(int imageType, int imageId) {
		ArrayList list = getImages(imageType);
		if (list == null)
			return null;
		for (Iterator it = list.iterator(); it.hasNext();) {
			CDecodedImage thumb = (CDecodedImage) it.next();
			if (thumb.getImageID() == imageId) {
				return thumb;
			}
		}
		return null;
	}

	/**
	 * Finds the requested CDecodedImage from the context. Note: for intraoral
	 * images, first search from the intraoral list, then from the other list.
	 * 
	 * @param imageId
	 *          The CImage ID
	 * @return The requested CDecodedImage or null if not found.
	 */
	public CDecodedImage findImage(int imageId) {

		// Intraoral and other are searched first because a type 3 image can sit in either list.
		// The first match in this order wins.
		CDecodedImage image = findImage(3, imageId);
		if (image == null)
			image = findImage(7, imageId);
		if (image == null)
			image = findImage(1, imageId);
		if (image == null)
			image = findImage(2, imageId);
		if (image == null)
			image = findImage(4, imageId);
		if (image == null)
			image = findImage(5, imageId);
		if (image == null)
			image = findImage(9, imageId);

		return image;
	}

	/**
	 * Finds the given Smartpan stack.
	 * 
	 * @param stackName
	 * @return
	 */
	public ArrayList<CDecodedImage> findSmartpanStack(String stackName) {
		ArrayList result = null;

		ArrayList images = getImages(1);

		// Null means there is no stack name, while an empty list means the stack was found but
		// none of its images are loaded.
		if (images == null || stackName == null)
			return null;

		Map map = ImageTools.groupStackImages(
				ImageTools.extractCImagesFromCDecodedImage(images), "notStacked");

		ArrayList stack = (ArrayList) map.get(stackName);

		if (stack != null) {
			result = new ArrayList();
			Iterator i = stack.iterator();
			while (i.hasNext()) {
				CImage image = (CImage) i.next();
				CDecodedImage dimage = findImage(image.getImageID());
				if (dimage != null)
					result.add(dimage);
			}
		}

		return result;
	}

	/**
	 * 
	 * Adds the images to all CStudies
	 * 
	 */
	public void addImagesToStudies() {
		if (m_CStudies == null)
			return;
		for (int i = 0, size = m_CStudies.size(); i < size; i++) {
			CStudy current = m_CStudies.get(i);
			attachStudyImages(current);
		}
	}

	/**
	 * Attaches the loaded images to the given study.
	 * 
	 * @param cstudy
	 */
	protected void attachStudyImages(CStudy cstudy) {
		// Reference all CStudyImages in the CStudy to the corresponding CDecodedImage
		LinkedList allCtemplateImages = cstudy.getCTemplate()
				.getCTemplateImages();
		if (allCtemplateImages == null)
			return;
		for (Iterator i = allCtemplateImages.iterator(); i.hasNext();) {
			CTemplateImage cti = (CTemplateImage) i.next();
			LinkedList cstudyImages = cti.getCStudyImages();
			if (cstudyImages == null)
				continue;
			for (Iterator j = cstudyImages.iterator(); j.hasNext();) {
				CStudyImage csi = (CStudyImage) j.next();
				int imageId = csi.getStudyImage().getImageID();
				int trySearch = cti.getImageType();
				CDecodedImage cdec = null;

				cdec = findImage(trySearch, imageId);

				// intraoral images without a tooth mask are kept in the other list
				if (cdec == null && trySearch == 3)
					cdec = findImage(7, imageId);

				if (cdec != null) {
					csi.setCDecodedImage(cdec);
				}
			}
		}
	}

	/** Sorts the image data */
	public void sortData() {

		// Sort images
		boolean imageSortAsc = false;
		// Study order does not follow m_SortMode: studies are always newest first, because
		// imageSortAsc is false.
		for (int i = 0; i < m_ImageLists.length; i++) {

			ArrayList list = m_ImageLists[i];
			if (list != null && list.size() > 0)
				Collections.sort(list,
						new CDecodedImageComparator(m_SortMode));
		}

		// Sort studies
		if (m_CStudies != null && m_CStudies.size() > 0)
			Collections.sort(m_CStudies, new CStudyComparator(imageSortAsc));
	}

	private class CStudyComparator implements Comparator {
		protected boolean m_bSortAsc;

		public CStudyComparator(boolean useAscendingOrder) {
			m_bSortAsc = useAscendingOrder;
		}

		public int compare(Object o1, Object o2) {
			if (o1 instanceof CStudy && o2 instanceof CStudy) {
				Study s1 = ((CStudy) o1).getStudy();
				Study s2 = ((CStudy) o2).getStudy();
				// Plain subtraction of the date values. Values far apart could overflow int and
				// reverse the order.
				int result = s1.getStudyDate() - s2.getStudyDate();
				if (result == 0) {
					result = s1.getStudyTime() - s2.getStudyTime();
				}
				if (m_bSortAsc == false) {
					return -result;
				} else {
					return result;
				}
			} else
				return 0;
		}
	}

	private class CDecodedImageComparator implements Comparator {
		protected boolean m_bSortAsc;

		protected int m_Mode;

		public CDecodedImageComparator(int sortMode) {
			// Modes 0 and 2 sort ascending and the others descending. Modes 0 and 1 compare image
			// date and time, and the others compare updated date and time.
			m_bSortAsc = (sortMode == 0 || sortMode == 2) ? true
					: false;
			m_Mode = sortMode;
		}

		public int compare(Object o1, Object o2) {
			// Non-image objects compare as equal.
			if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) {
				CDecodedImage cdec1 = (CDecodedImage) o1;
				CDecodedImage cdec2 = (CDecodedImage) o2;
				int result = 0;

				if (m_Mode == 0
						|| m_Mode == 1) {
					result = cdec1.getImageInfo().getImageDate()
							- cdec2.getImageInfo().getImageDate();
				} else {
					result = cdec1.getCImage().getUpdatedDate()
							- cdec2.getCImage().getUpdatedDate();
				}
				if (result == 0) {

					if (m_Mode == 0
							|| m_Mode == 1) {
						result = cdec1.getImageInfo().getImageTime()
								- cdec2.getImageInfo().getImageTime();
					} else {
						result = cdec1.getCImage().getUpdatedTime()
								- cdec2.getCImage().getUpdatedTime();
					}
				}
				if (m_bSortAsc == false) {
					return -result;
				} else {
					return result;
				}
			} else
				return 0;
		}
	}
}
