package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.iclient.IPlanChangeListener;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;

/**
 * This class describes an imaging plan, which is a collection of images defined by the user.
 * An imaging plan consists of a list of plan images, each defining an image to be taken.
 * 
 * Registered listeners are notified when a plan changes.
 *
 */
public class CImagingPlan implements Serializable
{
	private ImagingPlan m_ImagingPlan;
	private LinkedList<PlanImage> m_PlanImages;
	
	/**
	 * The listener list is static and shared by all plans, and it is created lazily on the first
	 * registration.
	 */
	private static LinkedList<IPlanChangeListener> m_Listeners;

	/**
	 * Creates a CImagingPlan object from the given ImagingPlan and PlanImages
	 */
	public CImagingPlan(ImagingPlan imagingPlan, LinkedList<PlanImage> planImages) {
		m_ImagingPlan = imagingPlan;
		m_PlanImages = planImages;
	}
	
	public ImagingPlan getPlan() {
		return m_ImagingPlan;
	}
	
	public static void addPlanChangeListener(IPlanChangeListener listener) {
		if (m_Listeners == null) {
			m_Listeners = new LinkedList<IPlanChangeListener>();
		}
		// The contains check keeps a listener from being registered twice, which would otherwise
		// notify it twice.
		if (!m_Listeners.contains(listener)) {
			m_Listeners.add(listener);
		}
	}
	
	/**
	 * Notifies every registered listener in order of registration. Does nothing if no listener has
	 * ever been added.
	 */
	public static void planChanged(CImagingPlan plan) {
		if (m_Listeners == null) return;
		for (IPlanChangeListener listener : m_Listeners) {
			listener.imagingPlanChanged(plan);
		}
	}
	
	public void setPlan(ImagingPlan plan) {
		m_ImagingPlan = plan;
	}
	
	public LinkedList<PlanImage> getPlanImages() {
		return m_PlanImages;
	}
	
	/**
	 * Returns the number of images in plan where imageID > 0
	 */
	public int getImageCount() {
		int retval = 0;
		if (m_PlanImages != null) {
			for (PlanImage planImage : m_PlanImages) {
				if (planImage.getImageID() > 0) retval++;
			}
		}
		return retval;
	}
	
	/**
	 * Returns the number of free images (image id = 0, exposure date = 0 and imagetype == type)
	 * If type == 0 accepts all image types
	 */
	public int getFreeCount(int type) {
		int retval = 0;
		if (m_PlanImages != null) {
			for (PlanImage planImage : m_PlanImages) {
				// A type of 0 or below accepts every image type.
				if ((type > 0) && type != planImage.getImageType()) continue;
				// A slot is free only when both the image id and the exposure date are 0.
				if ((planImage.getImageID() == 0) && (planImage.getExposureDate() == 0)) retval++;
			}
		}
		return retval;
	}
	
	/**
	 * Returns the number of all images in plan
	 */
	public int getPlanImageCount() {
		int retval = 0;
		if (m_PlanImages != null) {
			retval = m_PlanImages.size();
		}
		return retval;
	}
	
	/**
	 * Returns the name of the plan
	 */
	public String getPlanTitle() {
		String retval = null;
		if (m_ImagingPlan != null) {
			retval = m_ImagingPlan.getPlanTitle();
		}
		// Returns "" instead of null when either the plan or its title is null.
		return (retval == null) ? "" : retval;
	}
	
	public void addPlanImage(PlanImage planImage) {
		if (m_PlanImages == null) {
			m_PlanImages = new LinkedList<PlanImage>();
		}
		m_PlanImages.add(planImage);
	}
	
	public PlanImage getPlanImage(int planImageID) {
		if (m_PlanImages != null) {
			for (PlanImage planImage : m_PlanImages) {
				if (planImage.getPlanImageID() == planImageID) {
					return planImage;
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches this imaging plan for a PlanImage with the given image type and status = 0 (free)
	 * If no matching PlanImage is found returns null
	 */
	public PlanImage findFreeImage(int imgType, int toothMask, int templateImageID) {
		if (m_PlanImages == null)
			return null;
		else {
			// Returns the first matching free slot in list order. toothMask and templateImageID
			// only filter when they are greater than 0.
			for (PlanImage currImg : m_PlanImages) {
				//image id and status (exposure date) must be zero
				if (currImg.getImageID() > 0)
					continue;
				else if (currImg.getExposureDate() > 0)
					continue;
				//image type must match
				if (currImg.getImageType() != imgType)
					continue;
				//tooth mask must match (if toothMask > 0)
				if ((toothMask > 0) && (currImg.getToothMask() != toothMask))
					continue;
				//templateImageID must match (if templateImageID > 0)
				if ((templateImageID > 0) && (currImg.getTemplateImageID() != templateImageID))
					continue;
				//if got here imageID & status == 0 which means image is free
				return currImg;
			}
		}
		//if got here couldn't find free image
		return null;
	}
	
	/**
	 * DeepCopy-clones the CImagingPlan and all PlanImages under it
	 */
	public static CImagingPlan cloneCPlan(CImagingPlan source) {
		ImagingPlan plan = new ImagingPlan(source.getPlan());
		LinkedList<PlanImage> sourcePlanImages = source.getPlanImages();
		// Always creates a list, so a clone of a plan with null images gets an empty list, not
		// null.
		LinkedList<PlanImage> planImageList = new LinkedList<PlanImage>();
		if (sourcePlanImages != null) {
			for (PlanImage pImg : sourcePlanImages) {
				planImageList.add(new PlanImage(pImg));
			}
		}
		//Build CImagingPlan
		return new CImagingPlan(plan, planImageList);
	}
}
