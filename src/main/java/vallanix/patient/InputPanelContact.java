/*
 * Builds a one-row form for a person's phone numbers, preferred contact channel, contact time and
 * two e-mail addresses, and converts between it and person attributes. Construction creates the
 * contact-at combo, then the fields, then lays them out. In the new look it also moves components
 * of the generated panel by fixed positions. getAttributes appends a string attribute for each
 * non-empty text field and an integer attribute for the combo choice. setAttributeTexts fills the
 * fields back from a person using the same type codes.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.types.RxProperties;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

public class InputPanelContact extends RxPanel
{
	/**
	 * Slots in m_Fields and m_LabelStrings, also passed to getFieldText and setFieldText;
	 * MAX_CONTACT_FIELD must stay one more than the last of them.
	 */
	private static final short IDX_PHONE_HOME = 0;
	private static final short IDX_PHONE_WORK = 1;
	private static final short IDX_PHONE_MOBILE = 2;
	private static final short IDX_CONTACT_AT = 3;
	private static final short IDX_CONTACT_TIME = 4;
	private static final short IDX_EMAIL_HOME = 5;
	private static final short IDX_EMAIL_WORK = 6;
	
	/**
	 * Display widths only; the phone fields show 20 columns but accept up to 250 characters
	 * through setMaxLength.
	 */
	private static final short LEN_PHONE_NUM = 20;
	private static final short LEN_TIME = 10;
	private static final short MAX_CONTACT_FIELD = 7;
	private static final short MARGIN = 2;
	private static final short MARGIN_TOP = 6;
	private static final short MARGIN_LEFT = 4;
	
	//	combos
	private JComboBox m_ComboContactAt;

	public InputPanelContact()
	{
		super(BoxLayout.X_AXIS, null);
		create_GUI();
	}
	
	/**
	 * Combo creation must come first, since slot IDX_CONTACT_AT stores the combo reference;
	 * reversing the calls would put null there.
	 */
	private void create_GUI()
	{
		createContactCombos(); 
		createContactEntryFields();
		
		boolean pad[] = new boolean[m_Fields.length];
		
		// In the old look the home e-mail row is always flagged; in the new look it is flagged
		// only outside small-Y mode.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		{
			pad[IDX_EMAIL_HOME] = true;
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, pad);
		}
		else
		{
			add(Box.createHorizontalStrut(7));
			if (!UITools.isInSmallYMode())
			{
				pad[IDX_EMAIL_HOME] = true;
			}
			
			//	rearrange the generated layout: move components out of the last columns into the sub panel at index 6
			JPanel p = PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, pad, true, null, false, false, true, 0);
			// The rearrangement below depends on the exact children PanelFactory creates: q is the
			// last child of the returned panel and q0 the third from last. Children are taken by
			// fixed indices, so adding, removing or reordering fields shifts them.
			JPanel q = (JPanel) p.getComponent(p.getComponentCount() - 1);
			JPanel q0 = (JPanel) p.getComponent(p.getComponentCount() - 3);
			Component cmp00 = q.getComponent(8);
			Component cmp01 = q.getComponent(9);
			Component cmp04 = q0.getComponent(16);
			Component cmp05 = q0.getComponent(17);
			Component cmp06 = q0.getComponent(18);
			
			// Components 8 and 9 of q and 16 to 18 of q0 are removed; only cmp05 and cmp00 are
			// added back, and the other three are dropped from the layout.
			q.remove(cmp00);
			q.remove(cmp01);
			q0.remove(cmp04);
			q0.remove(cmp05);
			q0.remove(cmp06);
			((JComponent) cmp05).setAlignmentX(Component.LEFT_ALIGNMENT);
			((JComponent) cmp05).setAlignmentY(Component.TOP_ALIGNMENT);
			// cmp05 gets its own transparent panel behind a 3x3 rigid spacer. A 4-pixel strut,
			// that panel and cmp00 then go into q's child at index 6, which the earlier removal of
			// indices 8 and 9 does not shift.
			JPanel pnl = PanelFactory.createEmptyPanel(1);
			pnl.setOpaque(false);
			pnl.add(Box.createRigidArea(new Dimension(3, 3)));
			pnl.add(cmp05);
			((JPanel) q.getComponent(6)).add(Box.createHorizontalStrut(4));
			((JPanel) q.getComponent(6)).add(pnl);
			((JPanel) q.getComponent(6)).add(cmp00);
		}
		
		// Empty border with MARGIN on top, bottom and right and MARGIN_LEFT on the left.
		setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
	}
	
	//	------------------------------------------------------------------------
	//	implementation of RxPanel methods
	//	------------------------------------------------------------------------

	//	In this class, does nothing: contact data may be empty
	protected void onCancel()
	{
	}

	//	In this class, does nothing: contact data may be empty
	protected void onOK()
	{
	}
	
	private void createContactEntryFields()
	{
		m_LabelStrings = new String[MAX_CONTACT_FIELD];
		m_Fields = new JComponent[MAX_CONTACT_FIELD];
		
		m_LabelStrings[IDX_PHONE_HOME] = ResResource.L_PHONE_HOME;
		m_LabelStrings[IDX_PHONE_WORK] = ResResource.L_PHONE_WORK;
		m_LabelStrings[IDX_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;
		
		// Phone fields are created work, home, mobile, but their slots, not creation order, decide
		// the layout.
		m_Fields[IDX_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);

		((RxTextField) m_Fields[IDX_PHONE_WORK]).setMaxLength(250);
		((RxTextField) m_Fields[IDX_PHONE_HOME]).setMaxLength(250);
		((RxTextField) m_Fields[IDX_PHONE_MOBILE]).setMaxLength(250);
		
		m_LabelStrings[IDX_CONTACT_AT] = ResResource.L_CONTACT_AT;
		m_LabelStrings[IDX_CONTACT_TIME] = ResResource.L_CONTACT_TIME;
        
        m_Fields[IDX_CONTACT_AT] = (JComponent) m_ComboContactAt;
        m_Fields[IDX_CONTACT_TIME] = new RxTextField(LEN_TIME);
        
        m_LabelStrings[IDX_EMAIL_HOME] = ResResource.L_EMAIL_HOME;
        RxTextField tfEmailHome = new RxTextField(30);
        tfEmailHome.setMaxLength(250);
        m_Fields[IDX_EMAIL_HOME] = (JComponent) tfEmailHome;

        m_LabelStrings[IDX_EMAIL_WORK] = ResResource.L_EMAIL_WORK;
        RxTextField tfEmailWork = new RxTextField(30);
        tfEmailWork.setMaxLength(250);
        m_Fields[IDX_EMAIL_WORK] = (JComponent) tfEmailWork;
	}
	
	private void createContactCombos()
	{
		m_ComboContactAt = PanelFactory.createComboBox(CONTACT_AT_STRINGS);
	}
	
	/**
	 * Pairs by position with CONTACT_AT_STRINGS, so home, work and mobile map to 10, 11 and 12,
	 * the same codes the phone fields use as attribute types.
	 */
	private static final int[] CONTACT_AT_CODES = {	10,
													11,
                                                    12};
	private static final String[] CONTACT_AT_STRINGS = {ResResource.L_PHONE_HOME,
														ResResource.L_PHONE_WORK,
	                                                    ResResource.L_PHONE_MOBILE};
	
	//	------------------------------------------------------------------------------------------------
	//	interface for the data exchange with the parent
	//	-----------------------------------------------
	
	//	fills the list with the contact attributes
	public void getAttributes(LinkedList<PersonAttrib> attributes)
	{
		// Codes 10, 11 and 12 for the phones, 8 for contact time, 7 for the combo and 20 and 21
		// for e-mail must match those in setAttributeTexts.
		getAttribute(attributes, IDX_PHONE_HOME, 10);
		getAttribute(attributes, IDX_PHONE_WORK, 11);
		getAttribute(attributes, IDX_PHONE_MOBILE, 12);
		
		getAttribute(attributes, IDX_CONTACT_TIME, 8);
    	// Only a non-negative code is stored, as an integer value; choosing the work entry, for
    	// example, adds an attribute of type 7 with value 11.
    	int nContactAt = UITools.getSelectedComboBoxCode(m_ComboContactAt, CONTACT_AT_CODES);
    	if (nContactAt >= 0)
    	{
	    	PersonAttrib attrib = new PersonAttrib();
	    	attrib.setAttribType(7);
	    	attrib.setIntValue(nContactAt);
	    	attributes.add(attrib);
    	}

		getAttribute(attributes, IDX_EMAIL_HOME, 20);
		getAttribute(attributes, IDX_EMAIL_WORK, 21);
	}
	
    //	--------------------------------------------------------------------------------------------------------------
    
    private void getAttribute(LinkedList<PersonAttrib> attributes, int field_idx, int attrib_type)
    {
    	String text = getFieldText(field_idx);
    	
    	// Null or empty text adds nothing, so blank fields leave no attribute behind; untrimmed
    	// spaces still count as text.
    	if ((text != null) && (text.length() > 0))
    	{
	    	PersonAttrib attrib = new PersonAttrib();
	    	
	    	attrib.setAttribType(attrib_type);
	    	attrib.setStringValue(text);
	    	attributes.add(attrib);
    	}
    }
    
	public void setAttributeTexts(CPerson p)
	{
		LinkedList<PersonAttrib> attributes = null;
		
		// A null person leaves the list null, so every text field is written with null.
		if (p != null)
			attributes = p.getAttributes();
		
        //  insert contact data
    	setAttributeText(attributes, IDX_PHONE_HOME, 10);
    	setAttributeText(attributes, IDX_PHONE_WORK, 11);
    	setAttributeText(attributes, IDX_PHONE_MOBILE, 12);
    	
        //  insert contacting data
		setAttributeText(attributes, IDX_CONTACT_TIME, 8);

		// Unlike the text fields, the combo changes only when the person has an integer attribute
		// of type 7; otherwise it keeps its previous selection.
		Integer nContactAt = null;
		if (p != null)
			nContactAt = p.getAttribInteger(7);
		if (nContactAt != null)
			UITools.setComboBoxSelection(m_ComboContactAt, CONTACT_AT_CODES, nContactAt.intValue());
        
    	setAttributeText(attributes, IDX_EMAIL_HOME, 20);
    	setAttributeText(attributes, IDX_EMAIL_WORK, 21);
	}
	
	/**
	 * The first attribute of the matching type wins; with no match or a null list, the field is
	 * set with null.
	 */
	private void setAttributeText(LinkedList<PersonAttrib> attributes, int field_idx, int attrib_type)
	{
		String strVal = null;
		
		if (attributes != null)
		{
			Iterator<PersonAttrib> it = attributes.iterator();
			PersonAttrib a;
			
			while (it.hasNext())
			{
				a = it.next();
			
				if (a.getAttribType() == attrib_type)
				{
					strVal = a.getStringValue();
					break;
				}
			}
		}
		
		setFieldText(field_idx, strVal);
	}
}
