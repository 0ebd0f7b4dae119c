package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.Study;

/**
 * Holds one Study with the template (CTemplate) whose slots hold its study images.
 */
public class CStudy implements Serializable
{
	private Study m_Study;
	private CTemplate m_CTemplate;

	public CStudy(Study _study, CTemplate _template)
	{
		m_Study = _study;
		// The template may be null. The slot lookups then return null.
		m_CTemplate = _template;
	}

	public Study getStudy()
	{
		return m_Study;
	}

	public void setStudy(Study _study)
	{
		m_Study = _study;
	}

	public int getStudyID()
	{
		return m_Study.getStudyID();
	}

	public CTemplate getCTemplate()
	{
		return m_CTemplate;
	}

	/** The template's slots, or null without a template. */
	public LinkedList<CTemplateImage> getCTemplateImages()
	{
		return m_CTemplate == null ? null : m_CTemplate.getCTemplateImages();
	}

	/**
	 * The study image of the given image in any slot, or null when the image is not in the study.
	 */
	public CStudyImage findImageByID(int _imageID)
	{
		LinkedList<CTemplateImage> slots = getCTemplateImages();
		if (slots != null)
		{
			// Slots are searched in list order, and the first slot holding the image wins.
			for (CTemplateImage ti : slots)
			{
				CStudyImage si = ti.getCStudyImage(_imageID);
				if (si != null)
					return si;
			}
		}
		return null;
	}
}
