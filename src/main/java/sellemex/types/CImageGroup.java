package sellemex.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;

/**
 * This class defines groups of images. Group is defined by group elements that
 * define image and position of each image in group.
 *
 */
public class CImageGroup implements Serializable
{
	public static final int AT_GROUP_TYPE_SUPERIMPOSE = 1;
	
	private ImageGroup m_Group;
	private LinkedList<ImageGroupElem> m_GroupElements;
	private ImageGroupElem m_MasterElement;
	
	/**
	 * Constructs a new ImageGroup of groupType
	 */
	public CImageGroup(int groupType, String groupName) {
		m_Group = new ImageGroup();
		m_Group.setGroupType(groupType);
		m_Group.setGroupName(groupName);
		m_GroupElements = new LinkedList<ImageGroupElem>();
	}
	
	/**
	 * Constructs a new CImageGroup object of existing ImageGroup and ImageGroupElems
	 */
	public CImageGroup(ImageGroup imgGroup, LinkedList<ImageGroupElem> imgGroupElems) {
		//locate master element of the group (lowest group element id)
		ImageGroupElem elemMaster = imgGroupElems.get(0);
		// The master is the element with the lowest element id; index 0 only seeds the search. An
		// empty list throws on get(0).
		for (ImageGroupElem gIter : imgGroupElems) {
			if (gIter.getElementID() < elemMaster.getElementID()) {
				elemMaster = gIter;
			}
		}
		
		m_Group = imgGroup;
		m_GroupElements = imgGroupElems;
		//set master element
		m_MasterElement = elemMaster;
	}
	
	public void setImageGroup(ImageGroup imgGroup) {
		m_Group = imgGroup;
	}
	
	public ImageGroup getGroup() {
		return m_Group;
	}
	
	public LinkedList<ImageGroupElem> getGroupElements() {
		return m_GroupElements;
	}
	
	/**
	 * Adds a new element to this group
	 */
	public ImageGroupElem addNewGroupElement(int imageID) {
		ImageGroupElem gElem = new ImageGroupElem();
		gElem.setGroupID(getGroupId());
		gElem.setImageID(imageID);
		// The new element takes the current highest position, not highest plus one, so it can
		// share a position with an existing element. When the group is empty the position is 0.
		gElem.setGroupPosition(getMaxGroupPosition());
		// The first element added to an empty group becomes the master, the same as the lowest-id
		// rule used when loading.
		if (m_GroupElements.isEmpty()) m_MasterElement = gElem;
		m_GroupElements.add(gElem);
		return gElem;
	}
	
  /**
   * Returns ID of this group
   */
  public int getGroupId() {
  	return m_Group.getGroupID();
  }
  
  /**
   * Returns true if given image is the master image of this group
   */
  public boolean isMasterImage(int imageID) {
  	// Image id 0 is never treated as the master. Otherwise m_MasterElement must be set, or a
  	// NullPointerException is thrown.
  	if (imageID == 0) {
  		return false;
  	}
  	else {
			//master image is the "lucky" one with lowest groupElementID
			if (m_MasterElement.getImageID() == imageID) {
				return true;
			}
			else {
				return false;
			}
  	}
  }
  
  /**
   * Returns the imageID of the master image for this group
   */
  public int getMasterImageId() {
		if (m_MasterElement != null)
			return m_MasterElement.getImageID();
		else
			return 0;
  }
  
  /**
   * Returns array of image IDs for all sub-images of this group
   */
  public int[] getSubImageIds() {
		int grpSize = m_GroupElements.size();
		// Groups with fewer than two elements return null, not an empty array.
		if (grpSize < 2) return null;
				
		// Sized as size-1, which assumes the master element appears exactly once in the list; if
		// it does not, the index goes out of bounds.
		int[] subImageIDs = new int[grpSize-1];
		int imgIdx = 0;
		for (ImageGroupElem gElem : m_GroupElements) {
			if (!gElem.equals(m_MasterElement)) {
				subImageIDs[imgIdx++] = gElem.getImageID();
			}
		}
		return subImageIDs;
  }
  
	public void setDeleted() {
		//only keep elements with id > 0, set status of elements with id > 0 to deleted (status 3), 
		//otherwise imager cannot update the database correctly
		LinkedList<ImageGroupElem> arr = new LinkedList<ImageGroupElem>();
		Iterator<ImageGroupElem> iter = m_GroupElements.iterator();
		while (iter.hasNext()) {
			ImageGroupElem gElem = iter.next();
			// Elements with id <= 0 are taken as never stored and are dropped outright; stored
			// ones are kept with status 3 so the imager can delete their rows.
			if (gElem.getElementID() > 0) {
				gElem.setStatus(3);
				arr.add(gElem);
			}
		}
		m_GroupElements = arr;
		m_Group.setStatus(3);
	}
	
	/**
	 * Returns true if ImageGroup has element for given image
	 */
	public boolean hasElement(int imageID) {
		for (ImageGroupElem elem : m_GroupElements) {
			if (elem.getImageID() == imageID) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns (one time) largest group position used by this group
	 */
	private int getMaxGroupPosition() {
		int maxGroupPos = 0;
		for (ImageGroupElem elem : m_GroupElements) {
			if (maxGroupPos < elem.getGroupPosition()) {
				maxGroupPos = elem.getGroupPosition();
			}
		}
		return maxGroupPos;
	}
}
