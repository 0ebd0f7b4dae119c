/*
 * Builds an input form for one postal address and converts between its fields and an Address
 * object. Construction creates the country combo first, selecting a default country, and then the
 * text fields. It hands labels and fields to PanelFactory, using one of two layouts chosen by the
 * new-look property. setAddress copies an Address into the fields or clears them for null.
 * getAddress reads the fields back, returning null when the form is effectively empty, and stamps
 * the address type given to the constructor. Only slots 9 to 16 of the 23-slot arrays are filled.
 */
package vallanix.patient;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.typesg.Address;

//	------------------------------------------------------------------------

public class InputPanelAddress extends RxPanel
{
	//	combos
	private JComboBox m_comboCountry;
    
    //	static fields
    private static final int MAX_ADDRESS_FIELD = 23;
    private static final int MARGIN = 2;
    private static final int MARGIN_TOP = 6;
    private static final int MARGIN_LEFT = 4;
    
	//	address type
	private int m_nAddressType;
	
	/**
	 * nAddressType is stored and later written into each Address that getAddress builds.
	 */
	public InputPanelAddress(int nAddressType)
	{
		super(BoxLayout.X_AXIS, null);
        
        // Left and top alignment place this panel at the top left inside a parent box layout
        // instead of centering it.
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);

        m_nAddressType = nAddressType;

        create_GUI();
	}
	
	/**
	 * The combo must exist before the entry fields because slot 16 holds it; the pad array is
	 * sized only after m_Fields exists and is left all false.
	 */
	private void create_GUI()
	{
		this.createAddressCombos();
		this.createAddressEntryFields();
		
		boolean pad[] = new boolean[m_Fields.length];
		
		// The new look uses the extended addInputPanel overload, and createAddressEntryFields
		// leaves slots 11 and 12 null in that mode.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		{
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, pad);
		}
		else
		{
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, pad, true, null, false, false, true, 0);
		}
		
		setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
	}
	
	//	implementation of RxPanel methods
	//	------------------
	//	Does nothing, this panel is always valid
	protected void onCancel()
	{
	}

	protected void onOK()
	{
	}
	
	private void createAddressCombos()
	{
		// The combo lists COUNTRY_STRINGS; selecting and reading it elsewhere goes through
		// COUNTRY_CODES via UITools.
		m_comboCountry = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		
		// Selects the configured default country right after the combo is created.
		setDefaults(null);
	}
	
	private void createAddressEntryFields()
	{
		String strRegionLabel = null;
		// A value of 1 turns on the region field in slot 15; any other value leaves that label and
		// field null.
		int nRegionOption = RxSettings.getGN(101, 1);
		
		boolean bUsesRegion = nRegionOption == 1;
		
		// Custom region label; null or whitespace-only text (e.g. "  " trims to length 0) falls
		// back to ResResource.L_STATE.
		strRegionLabel = RxSettings.getGS(103, "");
		
		if ((strRegionLabel == null) || (strRegionLabel.trim().length() < 1))
			strRegionLabel = ResResource.L_STATE;
		
		m_LabelStrings = new String[MAX_ADDRESS_FIELD];
		m_Fields = new JComponent[MAX_ADDRESS_FIELD];
		
		//	labels: address lines 9..12, postal code 13, city 14, area 15, country 16
		m_LabelStrings[9] = ResourceLabels.L_AddressLine1;
		m_LabelStrings[10] = ResourceLabels.L_AddressLine2;
		m_LabelStrings[11] = ResourceLabels.L_AddressLine3;
		m_LabelStrings[12] = ResourceLabels.L_AddressLine4;
		
		if (bUsesRegion)
		{
			m_LabelStrings[15] = strRegionLabel;
		}
		
		m_LabelStrings[16] = ResResource.L_COUNTRY;

		m_LabelStrings[13] = ResourceLabels.L_PostalCode;
		m_LabelStrings[14] = ResourceLabels.L_City;
		
		//	fields
		int nWidth = 33;

		// Address lines, postal code and city are 33 columns wide, or 17 in small-Y mode.
		if (UITools.isInSmallYMode())
			nWidth = 17;
        
        m_Fields[9] = new RxTextField(nWidth);
        m_Fields[10] = new RxTextField(nWidth);
        
    	if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    	{
        m_Fields[11] = new RxTextField(nWidth);
        m_Fields[12] = new RxTextField(nWidth);
    	}
    	
    	((RxTextField) m_Fields[9]).setMaxLength(100);
    	((RxTextField) m_Fields[10]).setMaxLength(100);
    	
    	if (((RxTextField) m_Fields[11]) != null)
    		((RxTextField) m_Fields[11]).setMaxLength(100);
    	if (((RxTextField) m_Fields[12]) != null)
    		((RxTextField) m_Fields[12]).setMaxLength(100);
        
        // The region field is 20 columns wide and is created only when the region option is on.
        if (bUsesRegion)
        {
			m_Fields[15] = new RxTextField(20);
        }
        
        m_Fields[16] = m_comboCountry;
        // Fixes the combo width at 200 while keeping its preferred height.
        LayoutTools.setComponentSize(m_comboCountry,
									200,
									m_comboCountry.getPreferredSize().height);
        
			int nFullWidth = 33;
			int nShortWidth = 13;
        	m_Fields[13] = new RxTextField(nWidth);
            m_Fields[14] = new RxTextField(nWidth);
	}
	
	public void setAddress(Address address)
	{
		// A null address clears every field instead of writing them one by one.
		if (address == null)
			clearFields();
		else
		{
	        setFieldText(9, address.getAddressLine1());
	        setFieldText(10, address.getAddressLine2());
            setFieldText(11, address.getAddressLine3());
            setFieldText(12, address.getAddressLine4());
	        setFieldText(15, address.getAreaID());
	        setFieldText(13, address.getPostalCode());
	        setFieldText(14, address.getCity());
	    
	        // The country is selected by its code through COUNTRY_CODES rather than written as
	        // text.
	        UITools.setComboBoxSelection(m_comboCountry, ResCountry.COUNTRY_CODES, address.getCountryCode());
		}
	}
	
	public Address getAddress()
	{
		Address address = null;
		
        String strAddressLine_1 = getFieldText(9);
        String strAddressLine_2 = getFieldText(10);
        String strAddressLine_3 = getFieldText(11);
        String strAddressLine_4 = getFieldText(12);
        String strAreaID = getFieldText(15);
        
        String strPostalCode = getFieldText(13);
        String strCity = getFieldText(14);
        
        if (  (
				 (strAddressLine_1 == null) ||
				 (strAddressLine_1.length() == 0)
			  )
			  &&
              (m_comboCountry.getSelectedIndex() < 0) &&
              (strAddressLine_2.length() == 0) &&
              (strAddressLine_3.length() == 0) &&
              (strAddressLine_4.length() == 0) &&
              (strAreaID.length() == 0) &&
              (strPostalCode.length() == 0) &&
              (strCity.length() == 0)
            )
        	return (address);
        
        address = new Address();
        
		// The type comes from the constructor, not from the form.
		address.setAddressType(m_nAddressType);
        address.setAddressLine1(strAddressLine_1);
        address.setAddressLine2(strAddressLine_2);
        address.setAddressLine3(strAddressLine_3);
        address.setAddressLine4(strAddressLine_4);
        address.setAreaID(strAreaID);
        
        // Stores the code matching the selected combo entry, not its display text.
        String strSelectedCountry = UITools.getSelectedComboBoxCode(m_comboCountry, ResCountry.COUNTRY_CODES);
		address.setCountryCode(strSelectedCountry);
		address.setPostalCode(strPostalCode);
		address.setCity(strCity);
		
		return (address);
	}
	
	public void setDefaults(String strCC)
	{
		// Null means the country code from setting 61, with an empty string as its default.
		if (strCC == null)
			strCC = RxSettings.getGS(61, "");
		UITools.setComboBoxSelection(m_comboCountry, ResCountry.COUNTRY_CODES, strCC);
	}
}
