/*
 * Describes one medical-history condition as a tree node with a condition code, title, review
 * period, prompt and four display flags, and converts them to and from XML attributes.
 * writeXMLAttributes emits each field under a short attribute name, and readXMLAttributes reads
 * the same names back; both let the Descriptor base handle its own attributes first. The node
 * takes no children, and its title falls back to the node text when left empty.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public class MedHistItemDesc extends Descriptor
{
	private final static long serialVersionUID = 2L;
	/**
	 * Empty means there is no separate full title, and getFullTitle then shows the node text
	 * instead.
	 */
	private String			m_FullTitle									= "";
	private int				m_ConditionCode;
	private int				m_ReviewPeriod;
	private String			m_ProbingLanguage							= "How do you do?";
	private boolean			m_AutoAlert;
	/**
	 * The three show flags and the chief-concern flag start at these values, and readXMLAttributes
	 * keeps them when the XML omits their attributes.
	 */
	private boolean			m_ShowRelatedQuestions						= true;
	private boolean			m_ShowMedication							= true;
	private boolean			m_ShowNotes									= true;
	private boolean			m_IsChiefConcern							= false;
	private static final String XML_NAME = "mdh-item";

	public boolean showRelatedQuestions()
	{
		return m_ShowRelatedQuestions;
	}

	public boolean showMedication()
	{
		return m_ShowMedication;
	}

	public boolean showNotes()
	{
		return m_ShowNotes;
	}

	public boolean isAutoAlert()
	{
		return m_AutoAlert;
	}
	
	public boolean isChiefConcern()
	{
		return m_IsChiefConcern;
	}
	
    @Override
    public void writeXMLAttributes(XMLOutputStream stream)
    {
    	// The base attributes go first, and each key below must match the key read in
    	// readXMLAttributes, or that value is lost on reload.
    	super.writeXMLAttributes(stream);
        stream.writeAttribute("code",m_ConditionCode);
        stream.writeAttribute("title",m_FullTitle);
        stream.writeAttribute("review",m_ReviewPeriod);
        stream.writeAttribute("prompt",m_ProbingLanguage);
        stream.writeAttribute("autoalert",Boolean.valueOf(m_AutoAlert));
        stream.writeAttribute("showrq",Boolean.valueOf(m_ShowRelatedQuestions));
        stream.writeAttribute("showm",Boolean.valueOf(m_ShowMedication));
        stream.writeAttribute("shown",Boolean.valueOf(m_ShowNotes));
        stream.writeAttribute("iscc", Boolean.valueOf(m_IsChiefConcern));
    }

    @Override
    public void readXMLAttributes(Attributes attributes)
    {
        super.readXMLAttributes(attributes);
        // The code and review attributes are required: Attributes.getValue returns null for an
        // absent name, and Integer.parseInt then throws NumberFormatException, as it does for
        // non-numeric text.
        m_ConditionCode = Integer.parseInt(attributes.getValue("code"));
        m_FullTitle = attributes.getValue("title");
        m_ReviewPeriod = Integer.parseInt(attributes.getValue("review"));
        m_ProbingLanguage = attributes.getValue("prompt");
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any
        // letter case, so a missing autoalert reads as false.
        m_AutoAlert = Boolean.parseBoolean(attributes.getValue("autoalert"));
        // Optional attributes keep their defaults when absent
        if (attributes.getValue("showrq") != null)
        {
        	m_ShowRelatedQuestions = Boolean.parseBoolean(attributes.getValue("showrq"));
        }
        if (attributes.getValue("showm") != null)
        {
        	m_ShowMedication = Boolean.parseBoolean(attributes.getValue("showm"));
        }
        if (attributes.getValue("shown") != null)
        {
        	m_ShowNotes = Boolean.parseBoolean(attributes.getValue("shown"));
        }
        if (attributes.getValue("iscc") != null)
        {
            m_IsChiefConcern = Boolean.parseBoolean(attributes.getValue("iscc"));
        }
    }

	public MedHistItemDesc()
	{
	}
	public MedHistItemDesc(DragableNode rootDescriptor)
	{
		super("New Medical Condition");
	}
	public boolean isHidden()
	{
		return m_Hidden;
	}

	public String getProbingLanguage()
    {
        return m_ProbingLanguage;
	}

	@Override
	public boolean canInsert(Object obj)
	{
		// Items are leaves: no object of any kind can be dropped into them.
		return false;
	}

	public String getFullTitle()
	{
		// XML without a title attribute leaves m_FullTitle null, which does not equal the empty
		// string, so null is returned as is.
		if ("".equals(m_FullTitle))
		{
			return getNodeText();
		}
		return m_FullTitle;
	}

	public int getConditionCode()
	{
		return m_ConditionCode;
	}

	public int getReviewPeriod()
	{
		return m_ReviewPeriod;
	}

	@Override
	public String cannotBeDeleted(DragableTree parent, DragableNode node)
	{
		// Null gives no refusal message here, whereas the history root returns one for its own
		// deletion.
		return null;
	}
}
