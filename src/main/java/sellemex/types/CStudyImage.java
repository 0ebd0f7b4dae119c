package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.StudyImage;

/**
 * Holds one StudyImage (an image placed in a slot of a study) and, once loaded, the decoded image
 * it refers to. The decoded image is transient: it is loaded again, not sent along.
 */
public class CStudyImage implements Serializable
{
	private StudyImage m_StudyImage;
	/**
	 * After deserialisation this is null until setCDecodedImage is called again.
	 */
	private transient CDecodedImage m_CDecodedImage;

	public CStudyImage(StudyImage _studyImage)
	{
		m_StudyImage = _studyImage;
	}

	public StudyImage getStudyImage()
	{
		return m_StudyImage;
	}

	public void setStudyImage(StudyImage _studyImage)
	{
		// This replaces only the record. A decoded image already set stays, even if it belongs to
		// the earlier record.
		m_StudyImage = _studyImage;
	}

	/** The loaded image, or null while it is not loaded. */
	public CDecodedImage getCDecodedImage()
	{
		return m_CDecodedImage;
	}

	public void setCDecodedImage(CDecodedImage _image)
	{
		m_CDecodedImage = _image;
	}
}
