/*
 * Builds a labelled form for a person's name, IDs, birth date, gender, marital status,
 * nationality, language, occupation and an optional PIN, and converts between that form and Person
 * objects. The constructor creates the combos, then fills the inherited label and field arrays by
 * row index, then hands both arrays to PanelFactory for layout. getPerson and setPerson read and
 * write the same row indexes. The PIN row is handled apart from Person, as attribute type 106,
 * through setAttributeTexts and getAttributes. Which rows exist depends on runtime settings, the
 * new-look property and the provider flag.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.res.ResLanguage;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.ResCountry;
import ralradex.tools.StrTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class InputPanelPerson extends RxPanel {
  
    /**
     * Row of the optional PIN field, one past the last fixed row 24: the arrays get 26 slots when
     * the PIN is enabled and 25 otherwise, so "length <= IDX_PIN" means the PIN row is absent.
     */
    private static final short IDX_PIN                 = 25;
    
    private JComboBox m_comboMaritalStatus;
    private JComboBox m_comboNationality;
    private JComboBox m_comboLanguage;
    private JComboBox m_comboGender;
    private DateComboBox m_comboDateOfBirth;
    /**
     * Only when true is the initials row 17 created, so getPerson and setPerson skip initials for
     * non-providers.
     */
    private boolean m_IsProvider    = false;
    private Component m_Parent;
    
    public InputPanelPerson(boolean isProvider, Component parent) {
        super(0, null);
        m_IsProvider = isProvider;
        m_Parent = parent;
        create_GUI();
    }
    
    /**
     * The combos must exist before createPersonEntryFields runs, because that method puts the same
     * combo objects into rows 18 and 20 to 23. Layout comes last so it receives the filled arrays.
     */
    private void create_GUI()
    {
    	createPersonCombos();
	    createPersonEntryFields();
        // The 25-entry flag array marks rows 9, 18 and 24 in normal mode but only row 18 in
        // small-Y mode, and is passed to addInputPanel together with the label and field arrays.
        boolean[] insets = new boolean[25];
	    if (!UITools.isInSmallYMode())
	    {
	        insets[9] = true;
	        insets[18] = true;
	        insets[24] = true;
	    }
	    else 
	    {
	        insets[18] = true;
	    }
	    
	    // Without the new-look property the plain layout call is used; with it, the extended
	    // overload is used and the panel is made non-opaque.
	    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	    {
	        PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, insets);
	    }
	    else
	    {
	        PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, insets, true, null, false, false, true, 0);
	        setOpaque(false);
	    }
    }
    
    private void createPersonCombos()
    {
        m_comboGender          	= PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
        m_comboMaritalStatus   	= PanelFactory.createComboBox(ResResource.MARITAL_STRINGS);
        m_comboNationality     	= PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        // Nationality starts at the country code from setting 61 (default empty) and language at
        // setting 60 (default "en"); both are mapped to a combo entry through the parallel code
        // arrays.
        UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, 
        							 RxSettings.getGS(61,""));
        LayoutTools.setComponentSize(m_comboNationality, 200, m_comboNationality.getPreferredSize().height);
	    m_comboLanguage 	   	= PanelFactory.createComboBox(ResLanguage.LANGUAGE_STRINGS);
	    UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, 
				 					RxSettings.getGS(60,"en"));
	    // Offered years run from 1900 up to the current year at construction time, and the
	    // anonymous subclass fixes the preferred size at 130 by 20.
	    m_comboDateOfBirth     = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true) {
	        public Dimension getPreferredSize()
	        {
	            return new Dimension(130, 20);
	        }
	    };
	    // Starting at date value 0 leaves a new form without a birth date until one is chosen.
	    m_comboDateOfBirth.setDateInt(0);
    }
    
    private void createPersonEntryFields()
    {
        // Name, occupation and PIN fields are 32 columns wide, or 21 in small-Y mode.
        int len = 32;
	    if (UITools.isInSmallYMode())
	        len = 21;
	    // The PIN row exists when setting 102 (default 1) equals 1. Its label comes from setting
	    // 104 and falls back to "SSN" when that is null or blank.
	    boolean bPin = (RxSettings.getGN(102, 1) == 1);
	    String sPinDesc = RxSettings.getGS(104, "");
	    if (sPinDesc == null || sPinDesc.trim().length() < 1)
	        sPinDesc = "SSN";
	    if (bPin)
	    {
	        m_LabelStrings = new String[IDX_PIN + 1];
	        m_Fields = new JComponent[IDX_PIN + 1];
	    }
	    else
	    {
	        m_LabelStrings = new String[IDX_PIN];
	        m_Fields = new JComponent[IDX_PIN];
	    }
	    
	    m_LabelStrings[9]    = ResourceLabels.L_Title;
	    // First and last name labels get an HTML bold prefix; the other name labels stay plain.
	    m_LabelStrings[10]   = "<html><body><b>" + ResourceLabels.L_FirstName;
	    m_LabelStrings[11]   = ResourceLabels.L_SecondName;
	    m_LabelStrings[12]   = ResourceLabels.L_ThirdName;
	    m_LabelStrings[13]   = "<html><body><b>" + ResourceLabels.L_LastName;
	    m_LabelStrings[16]   = ResourceLabels.L_NameSuffix;
    
	    m_LabelStrings[17]   = ResourceLabels.L_Initials;
		// Setting 52 shapes the ID rows: 1 adds the Other ID row 4, 2 leaves the Person ID label
		// plain, and any other value makes it bold. For example, mode 0 gives a bold Person ID and
		// no row 4.
		int iIDFieldsMode = RxSettings.getGN(52,0);
	    if (iIDFieldsMode == 1)
	        m_LabelStrings[4] = ResourceLabels.L_OtherID;
	    
	    String sIDW = ResourceLabels.L_PersonID;
	    if (iIDFieldsMode != 2)
            sIDW = StrTools.getBoldString(ResourceLabels.L_PersonID);
	    m_LabelStrings[2]    = sIDW;

	    m_LabelStrings[18]   = ResourceLabels.L_DateOfBirth;
	    m_LabelStrings[20]   = ResourceLabels.L_Gender;
	    m_LabelStrings[21]   = ResourceLabels.L_MaritalStatus;
	    m_LabelStrings[22]   = ResourceLabels.L_Nationality;
	    m_LabelStrings[23]   = ResourceLabels.L_LanguageID;
	    m_LabelStrings[24]   = ResourceLabels.L_Occupation;  
	    if (bPin)
	        m_LabelStrings[IDX_PIN] 		= sPinDesc;

	    //
	    // input fields...
	    //
	    int inputMode = RxSettings.getGN(50, 1);

	    m_Fields[9]          = new RxTextField(20);
	    m_Fields[10]         = new RxTextField(len, inputMode);
	    ((RxTextField) m_Fields[10]).setMaxLength(64);
	    m_Fields[11]         = new RxTextField(len, inputMode);
	    ((RxTextField) m_Fields[11]).setMaxLength(64);
	    // The third-name row 12 and the marital-status row 21 are placed only without the new
	    // look. The marital combo is still created and read by getPerson.
	    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	        m_Fields[12]     = new RxTextField(len, inputMode);
	    m_Fields[13]         = new RxTextField(len, inputMode);
	    ((RxTextField) m_Fields[13]).setMaxLength(64);
	    m_Fields[16]         = new RxTextField(10);
	    if (m_IsProvider) 
	    {
	        m_Fields[17]     = new RxTextField(10);
	    }

	    m_Fields[2]          = new RxTextField(20);
	    
	    if (iIDFieldsMode == 1)
	        m_Fields[4] = new RxTextField(20);

	    m_Fields[18]         = m_comboDateOfBirth;

	    // Occupation and PIN get the shared width but no inputMode, and are capped at 50
	    // characters.
	    m_Fields[24]         = new RxTextField(len);
		((RxTextField)m_Fields[24]).setMaxLength(50);
	    if (bPin)
	    {
	        m_Fields[IDX_PIN] = new RxTextField(len);
		((RxTextField)m_Fields[IDX_PIN]).setMaxLength(50);
	    }

	    m_Fields[20]         = m_comboGender;
	    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		    m_Fields[21]     = m_comboMaritalStatus;
	    m_Fields[22]         = m_comboNationality;
	    m_Fields[23]         = m_comboLanguage;
    }

    /**
     * Returns true unless all of these hold: setting 105 is positive, setting 107 equals "SWE"
     * ignoring case, and the trimmed text of the Person ID row 2 fails checkSwedishSocSecNum. Any
     * other value of 107 leaves the result true.
     */
    public boolean isPinValid()
    {
        boolean ret = true;
        boolean pinCheck = (RxSettings.getGN(105, 0) > 0);
        if (pinCheck)
        {
	        String s = RxSettings.getGS(107, null);
	        String patID = null;
	        if (m_Fields[2] != null)
	            patID = getFieldText(2);
	        if (s != null && patID != null)
	        {
	            if (s.equalsIgnoreCase("SWE"))
	                ret = ResTools.checkSwedishSocSecNum(patID.trim());
	        }
        }
        return ret;
    }
    
    /**
     * 
     * @param p you can provide an either filled or an empty Person object.
     * The returned copy keeps the other data of that object and takes the
     * values of the fields of this panel.
     */
    public Person getPerson(Person p)
    {
        // Copying p first keeps the values this form has no field for; a null p starts from an
        // empty Person.
        Person newPerson = null;
        if (p != null)
            newPerson = new Person(p);
        else
            newPerson = new Person();
        newPerson.setTitle(getFieldText(9));
        newPerson.setFirstName(getFieldText(10));
        newPerson.setSecondName(getFieldText(11));
        newPerson.setThirdName(getFieldText(12));
        newPerson.setLastName(getFieldText(13));
        newPerson.setNameSuffix(getFieldText(16));

        // Initials, external ID and other ID are written only when their rows exist. A
        // non-provider copy therefore keeps the initials it took from p.
        if (m_Fields[17] != null)
            newPerson.setInitials(getFieldText(17));

        if (m_Fields[2] != null)
            newPerson.setExternalID(getFieldText(2));

        if (m_Fields[4] != null)
            newPerson.setOtherID(getFieldText(4));
        
        newPerson.setOccupation(getFieldText(24));
        newPerson.setDateOfBirth(m_comboDateOfBirth.getDateInt());
        // Each combo's selection is turned into a stored code through the matching code array;
        // setPerson maps codes back the same way.
        newPerson.setGender(UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES));
        newPerson.setMaritalStatus(UITools.getSelectedComboBoxCode(m_comboMaritalStatus, ResResource.MARITAL_CODES));
        newPerson.setNationality(UITools.getSelectedComboBoxCode(m_comboNationality, ResCountry.COUNTRY_CODES));
        newPerson.setLanguageID(UITools.getSelectedComboBoxCode(m_comboLanguage, ResLanguage.LANGUAGE_CODES));
        
        return newPerson;
    }
    
    /**
     * A null person clears every field. Otherwise the same rows as in getPerson are filled, and
     * the same optional rows are skipped. The PIN row is not touched here; setAttributeTexts fills
     * it.
     */
    public void setPerson(Person p) {
        if (p == null) {
            clearFields();
        }
        else {
            setFieldText(9, p.getTitle());
            setFieldText(10, p.getFirstName());
            setFieldText(11, p.getSecondName());
            setFieldText(12, p.getThirdName());
            setFieldText(13, p.getLastName());
            setFieldText(16, p.getNameSuffix());

	        if (m_Fields[17] != null)
	            setFieldText(17, p.getInitials());

	        if (m_Fields[2] != null)
	            setFieldText(2, p.getExternalID());

	        if (m_Fields[4] != null)
	            setFieldText(4, p.getOtherID());

	        setFieldText(24, p.getOccupation());
	        m_comboDateOfBirth.setDateInt(p.getDateOfBirth());
	        UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, p.getGender());
	        UITools.setComboBoxSelection(m_comboMaritalStatus, ResResource.MARITAL_CODES, p.getMaritalStatus());
	        UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, p.getNationality());
	        UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, p.getLanguageID());
        }
    }

    public void setDefaults(String sNationalityCode, String sLanguageAndRegionCode)
    {
        // A null argument falls back to settings 61 and 60, both defaulting to empty here, whereas
        // at construction the language defaults to "en".
        if (sNationalityCode == null) 
            sNationalityCode = RxSettings.getGS(61, "");
        UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, sNationalityCode);
        if (sLanguageAndRegionCode == null) 
            sLanguageAndRegionCode = RxSettings.getGS(60, "");
        UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, sLanguageAndRegionCode);
    }

    public void setAttributeTexts(CPerson p)
    {
        // Nothing happens without a PIN row. A null person passes a null list, so the PIN field
        // receives null.
        if (m_Fields.length <= IDX_PIN)
            return;

        /**
         * Put the PIN attribute in the PIN field, if available...
         */
        LinkedList<PersonAttrib> attribs = null;
        if (p != null)
            attribs = p.getAttributes();
        setAttributeText(attribs, IDX_PIN, 106);
    }
    
    
    /**
     * 
     * @param attribs
     * @param fieldIndex
     * @param attribType attribute type to look for
     */
    private void setAttributeText(LinkedList<PersonAttrib> attribs, int fieldIndex, int attribType) {
        // Scans the list in order and takes the string of the first attribute of the given type,
        // ignoring later ones. A null list or no match gives null.
        String s = null;
        if (attribs != null) {
            Iterator<PersonAttrib> iter = attribs.iterator();
            PersonAttrib attrib = null;
            while (iter.hasNext()) {
                attrib = iter.next();
            if (attrib.getAttribType() == attribType) {
                s = attrib.getStringValue();
                break;
            }
            }
        }
        setFieldText(fieldIndex, s);
    }

    public void getAttributes(LinkedList<PersonAttrib> attribs) {
        // Appends to the caller's list, and only when the PIN row exists.
        if (m_Fields.length <= IDX_PIN)
            return;
        getAttribute(attribs, IDX_PIN, 106);
    }
    
    private void getAttribute(LinkedList<PersonAttrib> attribs, int fieldIndex, int attribType) {
        // A new attribute is appended only for non-empty text, so a blank PIN adds nothing. No
        // existing entry of the same type is looked for, so calling this twice on one list adds
        // two entries.
        String s = getFieldText(fieldIndex);
        if (s != null && s.length() > 0) {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(attribType);
            attrib.setStringValue(s);
            attribs.add(attrib);
        }
    }
}
