/*
 * Pairs a TemplateImage record with a base width and height chosen from its image type, and
 * derives the displayed size and rectangle from the record's position and orientation, swapping
 * width and height at 90 and 270. It also holds runtime state for each slot: a selection flag, a
 * list of study images with the newest first, and transient RFID fields. Most getters and setters
 * read or write the wrapped record directly.
 */
package sellemex.types;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.TemplateImage;

/**
 * Bildervorlage.
*/
public class CTemplateImage implements Serializable {
	/**
	 * Base sizes for each image type before orientation is applied; setImageType picks one pair.
	 */
	public static final int PAN_WIDTH = 2000;
	public static final int PAN_HEIGHT = 1000;
	public static final int CEPH_WIDTH = 1100;
	public static final int CEPH_HEIGHT = 1100;
	public static final int INTRA_WIDTH = 500;
	public static final int INTRA_HEIGHT = 350;
	public static final int PHOTO_WIDTH = 600;
	public static final int PHOTO_HEIGHT = 600;
	/**
	 * Orientation values; only OR_TOP and OR_BOTTOM make width and height swap.
	 */
	public static final int OR_RIGHT = 0;
	public static final int OR_TOP = 90;
	public static final int OR_LEFT = 180;
	public static final int OR_BOTTOM = 270;
	/**
	 * Vertical and horizontal alignment share the values 1 and 2, so a value alone does not say
	 * which axis it applies to.
	 */
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;

	/**
	 * Konstruktor mit TemplateImage (!)
	 * 
	 * @param templateImage
	 */
	public CTemplateImage(TemplateImage templateImage) {
		m_TemplateImage = templateImage;
		// Sets the size from the record's type and writes the same type back to the record.
		setImageType(templateImage.getImageType());
	}

	/**
	 * Kopie
	 * 
	 * @param templateImage
	 */
	public CTemplateImage(CTemplateImage templateImage) {
		// Copies the record through its copy constructor and keeps the sizes as they are;
		// selection, study images and RFID fields are not copied and start as false or null.
		m_TemplateImage = new TemplateImage(templateImage.m_TemplateImage);
		m_Width = templateImage.m_Width;
		m_Height = templateImage.m_Height;
	}

	public void setImageType(int imageType) {
		switch (imageType) {
		case CImage.TYPE_PAN:
			m_Width = PAN_WIDTH;
			m_Height = PAN_HEIGHT;
			break;
		case CImage.TYPE_CEPH:
			m_Width = CEPH_WIDTH;
			m_Height = CEPH_HEIGHT;
			break;
		case CImage.TYPE_INTRA:
			m_Width = INTRA_WIDTH;
			m_Height = INTRA_HEIGHT;
			break;
		case CImage.TYPE_PHOTO:
			m_Width = PHOTO_WIDTH;
			m_Height = PHOTO_HEIGHT;
			break;
		// Any type not listed falls back to the intraoral size.
		default:
			m_Width = INTRA_WIDTH;
			m_Height = INTRA_HEIGHT;
		}
		// The record is rewritten too, so getImageType reports the new type.
		m_TemplateImage.setImageType(imageType);
	}

	public int getImageType() {
		return m_TemplateImage.getImageType();
	}

	public int getTemplateID() {
		return m_TemplateImage.getTemplateID();
	}

	public int getTemplateImageID() {
		return m_TemplateImage.getTemplateImageID();
	}

	public TemplateImage getTemplateImage() {
		return m_TemplateImage;
	}

	public int getExposureOrder() {
		return m_TemplateImage.getExposureOrder();
	}

	public void setExposureOrder(int exposureOrder) {
		m_TemplateImage.setExposureOrder(exposureOrder);
	}

	public int getSendOrder() {
		return m_TemplateImage.getSendOrder();
	}

	public void setSendOrder(int exposureOrder) {
		m_TemplateImage.setSendOrder(exposureOrder);
	}

	public boolean isVoid() {
		// Any nonzero flag counts as void.
		return m_TemplateImage.getIsVoid() != 0;
	}

	public int getToothMask() {
		return m_TemplateImage.getToothMask();
	}

	public int getOrientation() {
		return m_TemplateImage.getOrientation();
	}

	public int getWidth() {
		int ang = m_TemplateImage.getOrientation();
		// Example: a panoramic slot (2000 x 1000) at OR_TOP reports width 1000 and height 2000.
		return ((ang == OR_TOP) || (ang == OR_BOTTOM)) ? m_Height : m_Width;
	}

	public int getHeight() {
		int ang = m_TemplateImage.getOrientation();
		return ((ang == OR_TOP) || (ang == OR_BOTTOM)) ? m_Width : m_Height;
	}

	public Rectangle getRect() {
		Rectangle ret = new Rectangle();
		getRect(ret);
		return ret;
	}

	/**
	 * Fills the caller's Rectangle in place with the record's X and Y and the same oriented size
	 * that getWidth and getHeight give.
	 */
	public void getRect(Rectangle ret) {
		ret.x = m_TemplateImage.getX();
		ret.y = m_TemplateImage.getY();
		int ang = m_TemplateImage.getOrientation();
		if ((ang == OR_TOP) || (ang == OR_BOTTOM)) {
			ret.width = m_Height;
			ret.height = m_Width;
		} else {
			ret.width = m_Width;
			ret.height = m_Height;
		}
	}

	public void setSelected(boolean selected) {
		m_IsSelected = selected;
	}

	public boolean isSelected() {
		return m_IsSelected;
	}

	public CStudyImage getTopmostStudyImage() {
		// The first element is the one most recently added by addCStudyImage; returns null when
		// the list is null or empty.
		if ((m_CStudyImages != null) && (m_CStudyImages.size() > 0))
			return m_CStudyImages.getFirst();
		return null;
	}

	public LinkedList<CStudyImage> getCStudyImages() {
		return m_CStudyImages;
	}

	public CStudyImage getCStudyImage(int imageID) {
		if (m_CStudyImages != null) {
			for (CStudyImage si : m_CStudyImages) {
				if (si.getStudyImage().getImageID() == imageID)
					return si;
			}
		}
		return null;

	}

	public void setCStudyImages(LinkedList<CStudyImage> f) {
		m_CStudyImages = f;
	}

	public void addCStudyImage(CStudyImage studyImage) {
		if (m_CStudyImages == null)
			m_CStudyImages = new LinkedList<CStudyImage>();
		// New study images go to the front, so the latest one is on top.
		m_CStudyImages.addFirst(studyImage);
	}

	public void removeCStudyImage(CStudyImage studyImage) {
		if (m_CStudyImages != null)
			m_CStudyImages.remove(studyImage);
	}

	public void setRFID(String RFID) {
		this.m_RFID = RFID;
	}

	public String getRFID() {
		return m_RFID;
	}

	public void setRFIDRead(boolean readed) {
		m_RFIDRead = readed;
	}

	public boolean getRFIDRead() {
		return m_RFIDRead;
	}

	private TemplateImage m_TemplateImage;
	private int m_Width;
	private int m_Height;
	/**
	 * Selection is runtime state, serialized with this object but not written to the record.
	 */
	private boolean m_IsSelected;
	/**
	 * Null until a study image is added or a list is set; getTopmostStudyImage and getCStudyImage
	 * handle null.
	 */
	private LinkedList<CStudyImage> m_CStudyImages;

	/**
	 * RFID des zuletzt für dieses TemplateImage eingescannten RFID (nicht
	 * gespeichert)
	 */
	private transient String m_RFID;
	/**
	 * RFID bereits aus Studie zurückgelesen
	 */
	private transient boolean m_RFIDRead;
}
