/*
 * Builds a vertical form of seventeen text fields in three titled groups (physician and dentist,
 * parents or guardians, alternate contact) and copies their text to and from person attributes.
 * The constructor lays out the groups once and stores labels and fields in m_LabelStrings and
 * m_Fields, indexed by the same constants later passed to getFieldText and setFieldText.
 * getAttributes turns each non-empty field into a string attribute tagged with a fixed type code.
 * setAttributeTexts does the reverse, filling each field from the first attribute with that code.
 * Both directions use the same index-to-code pairs, so a change to one list must be repeated in
 * the other.
 */
package vallanix.patient;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

public class InputPanelAdditional extends RxPanel
{
	/**
	 * Slots of each field and its label in m_Fields and m_LabelStrings; they must stay 0 to 16
	 * with no gaps or repeats, because MAX_CONTACT_FIELD is derived from the last one.
	 */
	private static final short IDX_PHYSICIANS_NAME = 0;
	private static final short IDX_PHYSICIANS_TELEPHONE = 1;
	private static final short IDX_FAMILY_DENTIST = 2;
	private static final short IDX_FAMILY_DENTIST_TELEPHONE = 3;
	private static final short IDX_MOTHER_NAME = 4;
	private static final short IDX_MOTHER_PHONE_HOME = 5;
	private static final short IDX_MOTHER_PHONE_MOBILE = 6;
	private static final short IDX_MOTHER_PHONE_WORK = 7;
	private static final short IDX_OTHER_NAME = 8;
	private static final short IDX_OTHER_PHONE_HOME = 9;
	private static final short IDX_OTHER_PHONE_MOBILE = 10;
	private static final short IDX_OTHER_PHONE_WORK = 11;
	private static final short IDX_ALTERNATE_NAME = 12;
	private static final short IDX_ALTERNATE_RELATIONSHIP = 13;
	private static final short IDX_ALTERNATE_PHONE_HOME = 14;
	private static final short IDX_ALTERNATE_PHONE_MOBILE = 15;
	private static final short IDX_ALTERNATE_PHONE_WORK = 16;
	
	/**
	 * Column width for phone fields, while name fields use 32 columns.
	 */
	private static final short LEN_PHONE_NUM = 20;
	/**
	 * Derived from the last index: 16 + 1 = 17 slots, so a field added after
	 * IDX_ALTERNATE_PHONE_WORK must also replace it in this expression.
	 */
	private static final short MAX_CONTACT_FIELD = IDX_ALTERNATE_PHONE_WORK + 1;
	private static final short MARGIN = 2;
	private static final short MARGIN_TOP = 6;
	private static final short MARGIN_LEFT = 4;
	
	/**
	 * Stacks the groups top to bottom; every field exists once the constructor returns, so the
	 * data methods can be called right away.
	 */
	public InputPanelAdditional()
	{
		super(BoxLayout.Y_AXIS, null);
		create_GUI();
	}
	
	/**
	 * The fields are built before the border is set; the empty border puts MARGIN on top, bottom
	 * and right and MARGIN_LEFT on the left.
	 */
	private void create_GUI()
	{
		createContactEntryFields(); 
		setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
	}
	
	//	------------------------------------------------------------------------
	//	implementation of RxPanel methods
	//	------------------------------------------------------------------------

	//	Does nothing, this panel is always valid
	protected void onCancel()
	{
	}

	//	Does nothing, this panel is always valid
	protected void onOK()
	{
	}
	
	/**
	 * Fills all 17 slots, adds three titled group panels with vertical fillers between them, then
	 * gives the groups equal sizes.
	 */
	private void createContactEntryFields()
	{
		String sLabels[];
		JComponent fields[];
		
		sLabels = new String[MAX_CONTACT_FIELD];
		fields = new JComponent[MAX_CONTACT_FIELD];
		// The shared arrays are assigned before they are filled, so the local names and the fields
		// refer to the same arrays throughout.
		m_LabelStrings = sLabels;
		m_Fields = fields;
		
		// Read once and passed to all five name fields (physician, dentist, mother, other parent,
		// alternate contact); the relationship field passes 0, and phone fields use the
		// one-argument constructor.
		int nOption = RxSettings.getGN(50, 1);
		
		// Each group is its own empty panel with a titled border, holding the rows that
		// addInputPanel adds to it.
		JPanel idPanel1 = PanelFactory.createEmptyPanel(0);
		idPanel1.setBorder(BorderFactory.createTitledBorder(ResResource.L_PHYSICIAN_OR_DENTIST_INFO));

		sLabels[IDX_PHYSICIANS_NAME] = ResResource.L_PHYSICIANS_NAME;
		fields[IDX_PHYSICIANS_NAME] = new RxTextField(32, nOption);
		sLabels[IDX_PHYSICIANS_TELEPHONE] = ResResource.L_PHYSICIANS_WORK_PHONE;
		fields[IDX_PHYSICIANS_TELEPHONE] = new RxTextField(LEN_PHONE_NUM);
		sLabels[IDX_FAMILY_DENTIST] = ResResource.L_FAMILY_DENTIST;
		fields[IDX_FAMILY_DENTIST] = new RxTextField(32, nOption);
		sLabels[IDX_FAMILY_DENTIST_TELEPHONE] = ResResource.L_FAMILY_DENTISTS_WORK_PHONE;
		fields[IDX_FAMILY_DENTIST_TELEPHONE] = new RxTextField(LEN_PHONE_NUM);
		// One flag per row of this group; the local arrays list physician name, physician phone,
		// dentist, dentist phone, so position 2 here is the dentist name row.
		boolean[] padFlags1 = new boolean[4];
		padFlags1[IDX_FAMILY_DENTIST] = true;
		// Each group receives its own label and field arrays built from the shared slots, so rows
		// appear in the order listed, not in slot order; in the parent group, for example, work
		// comes before mobile although slot 6 is mobile.
		PanelFactory.addInputPanel(	idPanel1,
		                      		new String[] {
										sLabels[IDX_PHYSICIANS_NAME],
										sLabels[IDX_PHYSICIANS_TELEPHONE],
										sLabels[IDX_FAMILY_DENTIST],
										sLabels[IDX_FAMILY_DENTIST_TELEPHONE] },
		                      		new JComponent[] {
										fields[IDX_PHYSICIANS_NAME],
										fields[IDX_PHYSICIANS_TELEPHONE],
										fields[IDX_FAMILY_DENTIST],
										fields[IDX_FAMILY_DENTIST_TELEPHONE] },
		                      		padFlags1);
		// Added before the filler and the next group, so the groups stack in the order they are
		// added.
		add(idPanel1);
	
		
		// Vertical filler separating the titled groups in the Y-axis box layout.
		add(PanelFactory.createFillerY());
		
		JPanel idPanel2 = PanelFactory.createEmptyPanel(0);
		idPanel2.setBorder(BorderFactory.createTitledBorder(ResResource.L_PARENT_OR_GUARDIAN_INFO));
	
		sLabels[IDX_MOTHER_NAME] = ResResource.L_MOTHER;
		sLabels[IDX_MOTHER_PHONE_HOME] = ResResource.L_PHONE_HOME;
		sLabels[IDX_MOTHER_PHONE_WORK] = ResResource.L_PHONE_WORK;
		sLabels[IDX_MOTHER_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;
		fields[IDX_MOTHER_NAME] = new RxTextField(32, nOption);
		fields[IDX_MOTHER_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_MOTHER_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_MOTHER_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);
		sLabels[IDX_OTHER_NAME] = ResResource.L_OTHER_PARENT;
		sLabels[IDX_OTHER_PHONE_HOME] = ResResource.L_PHONE_HOME;
		sLabels[IDX_OTHER_PHONE_WORK] = ResResource.L_PHONE_WORK;
		sLabels[IDX_OTHER_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;
		fields[IDX_OTHER_NAME] = new RxTextField(32, nOption);
		fields[IDX_OTHER_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_OTHER_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_OTHER_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);
		boolean[] padFlags3 = new boolean[8];
		padFlags3[IDX_MOTHER_NAME] = true;
		PanelFactory.addInputPanel(	idPanel2,
		                      		new String[] {
										sLabels[IDX_MOTHER_NAME],
										sLabels[IDX_MOTHER_PHONE_HOME],
										sLabels[IDX_MOTHER_PHONE_WORK],
										sLabels[IDX_MOTHER_PHONE_MOBILE],
										sLabels[IDX_OTHER_NAME],
										sLabels[IDX_OTHER_PHONE_HOME],
										sLabels[IDX_OTHER_PHONE_WORK],
										sLabels[IDX_OTHER_PHONE_MOBILE]
									},
		                      		new JComponent[] {
										fields[IDX_MOTHER_NAME],
										fields[IDX_MOTHER_PHONE_HOME],
										fields[IDX_MOTHER_PHONE_WORK],
										fields[IDX_MOTHER_PHONE_MOBILE],
										fields[IDX_OTHER_NAME],
										fields[IDX_OTHER_PHONE_HOME],
										fields[IDX_OTHER_PHONE_WORK],
										fields[IDX_OTHER_PHONE_MOBILE]
									},
		                      padFlags3);
		add(idPanel2);
		
		add(PanelFactory.createFillerY());
	
		JPanel idPanel3 = PanelFactory.createEmptyPanel(0);
		idPanel3.setBorder(BorderFactory.createTitledBorder(ResResource.L_ALTERNATE_CONTACT_INFORMATION));
	
		sLabels[IDX_ALTERNATE_NAME] = ResResource.L_CONTACT_NAME;
		sLabels[IDX_ALTERNATE_RELATIONSHIP] = ResResource.L_RELATIONSHIP_TO_PATIENT;
		sLabels[IDX_ALTERNATE_PHONE_HOME] = ResResource.L_PHONE_HOME;
		sLabels[IDX_ALTERNATE_PHONE_WORK] = ResResource.L_PHONE_WORK;
		sLabels[IDX_ALTERNATE_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;
		fields[IDX_ALTERNATE_NAME] = new RxTextField(32, nOption);
		fields[IDX_ALTERNATE_RELATIONSHIP] = new RxTextField(32, 0);
		fields[IDX_ALTERNATE_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_ALTERNATE_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		fields[IDX_ALTERNATE_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);
		// Left all false, so no row of the alternate contact group is flagged.
		boolean[] padFlags2 = new boolean[5];
		PanelFactory.addInputPanel(	idPanel3,
		                      		new String[] {
										sLabels[IDX_ALTERNATE_NAME],
										sLabels[IDX_ALTERNATE_RELATIONSHIP],
										sLabels[IDX_ALTERNATE_PHONE_HOME],
										sLabels[IDX_ALTERNATE_PHONE_WORK],
										sLabels[IDX_ALTERNATE_PHONE_MOBILE] },
		                      		new JComponent[] {
										fields[IDX_ALTERNATE_NAME],
										fields[IDX_ALTERNATE_RELATIONSHIP],
										fields[IDX_ALTERNATE_PHONE_HOME],
										fields[IDX_ALTERNATE_PHONE_WORK],
										fields[IDX_ALTERNATE_PHONE_MOBILE] },
		                      		padFlags2);
		add(idPanel3);

		// Gives the three group panels the same size so their borders line up; it is called only
		// after all three groups are populated.
		LayoutTools.makeSameSize(new JComponent[] {idPanel1, idPanel2, idPanel3}, (short) 1);
	}

	//	------------------------------------------------------------------------------------------------
	//	interface for the data exchange with the parent
	//	-----------------------------------------------
	
	public void getAttributes(LinkedList<PersonAttrib> attributes)
	{
		// Appends in field order; empty fields add nothing, so the list grows by 0 to 17 entries.
		// These type codes must match the ones in setAttributeTexts.
		getAttribute(attributes, IDX_PHYSICIANS_NAME, 33);
		getAttribute(attributes, IDX_PHYSICIANS_TELEPHONE, 90);
		
		getAttribute(attributes, IDX_FAMILY_DENTIST, 91);
		getAttribute(attributes, IDX_FAMILY_DENTIST_TELEPHONE, 92);
		
		getAttribute(attributes, IDX_MOTHER_NAME, 93);
		getAttribute(attributes, IDX_MOTHER_PHONE_HOME, 94);
		getAttribute(attributes, IDX_MOTHER_PHONE_WORK, 95);
		getAttribute(attributes, IDX_MOTHER_PHONE_MOBILE, 96);
		getAttribute(attributes, IDX_OTHER_NAME, 97);
		getAttribute(attributes, IDX_OTHER_PHONE_HOME, 98);
		getAttribute(attributes, IDX_OTHER_PHONE_WORK, 99);
		getAttribute(attributes, IDX_OTHER_PHONE_MOBILE, 100);
		
		getAttribute(attributes, IDX_ALTERNATE_NAME, 101);
		getAttribute(attributes, IDX_ALTERNATE_RELATIONSHIP, 102);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_HOME, 103);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_WORK, 104);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_MOBILE, 105);
	}
	
	//	--------------------------------------------------------------------------------------------------------------
	
	private void getAttribute(LinkedList<PersonAttrib> attributes, int field_idx, int attrib_type)
	{
		// Only non-null, non-empty text creates an attribute. For example, a physician name of
		// "Smith" at index 0 adds one attribute with type 33 and value "Smith", while a blank
		// field adds none. Text of a single space still counts because it is not trimmed. The list
		// is appended to without checking for an existing entry of the same type.
		String text = getFieldText(field_idx);
		
		if ((text != null) && (text.length() > 0))
		{
			PersonAttrib attrib = new PersonAttrib();
			
			attrib.setAttribType(attrib_type);
			attrib.setStringValue(text);
			attributes.add(attrib);
		}
	}
	
	/**
	 * Writes all 17 fields; a null person leaves the list null, which setAttributeText treats as
	 * having no matches.
	 */
	public void setAttributeTexts(CPerson person)
	{
		LinkedList<PersonAttrib> attributes = null;
		
		if (person != null)
			attributes = person.getAttributes();
		
		setAttributeText(attributes, IDX_PHYSICIANS_NAME, 33);
		setAttributeText(attributes, IDX_PHYSICIANS_TELEPHONE, 90);
		setAttributeText(attributes, IDX_FAMILY_DENTIST, 91);
		setAttributeText(attributes, IDX_FAMILY_DENTIST_TELEPHONE, 92);
		setAttributeText(attributes, IDX_MOTHER_NAME, 93);
		setAttributeText(attributes, IDX_MOTHER_PHONE_HOME, 94);
		setAttributeText(attributes, IDX_MOTHER_PHONE_WORK, 95);
		setAttributeText(attributes, IDX_MOTHER_PHONE_MOBILE, 96);
		setAttributeText(attributes, IDX_OTHER_NAME, 97);
		setAttributeText(attributes, IDX_OTHER_PHONE_HOME, 98);
		setAttributeText(attributes, IDX_OTHER_PHONE_WORK, 99);
		setAttributeText(attributes, IDX_OTHER_PHONE_MOBILE, 100);
		setAttributeText(attributes, IDX_ALTERNATE_NAME, 101);
		setAttributeText(attributes, IDX_ALTERNATE_RELATIONSHIP, 102);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_HOME, 103);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_WORK, 104);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_MOBILE, 105);
	}
	
	/**
	 * Scans the list in order and takes the string value of the first attribute whose type equals
	 * attrib_type, so later attributes of the same type are ignored.
	 */
	private void setAttributeText(LinkedList<PersonAttrib> attributes, int field_idx, int attrib_type)
	{
		String strVal = null;
		
		if (attributes != null)
		{
			Iterator<PersonAttrib> it = attributes.iterator();
			PersonAttrib attrib;
			
			while (it.hasNext())
			{
				attrib = it.next();
			
				if (attrib.getAttribType() == attrib_type)
				{
					strVal = attrib.getStringValue();
					break;
				}
			}
		}
		
		// The field is always written, with null when the list is null or holds no match.
		setFieldText(field_idx, strVal);
	}
}
