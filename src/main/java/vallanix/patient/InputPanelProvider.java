/*
 * Builds a three-row provider form: an ID text field capped at 64 characters, a clinic combo
 * filled from the given clinic list, and a role combo with three fixed entries, all laid out by
 * PanelFactory. The constructor reads clinic names and IDs from the list by the getter names
 * passed to RxTools. With a null list, the names passed to the combo are null and m_clinicCodes
 * stays null.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import ralradex.tools.RxTools;

public class InputPanelProvider extends RxPanel 
{
  
	private JComboBox m_comboMaritalStatus;
	private JComboBox m_comboNationality;
	private JComboBox m_comboLanguage;
	private JComboBox m_comboGender;
	private JComboBox m_comboClinics;
	private JComboBox m_comboRoles;
	
	private LinkedList 	m_clinics;
	/**
	 * Clinic IDs taken through getClinicID from the same list that supplies the combo names.
	 */
	private int[] 		m_clinicCodes;

		
	public InputPanelProvider(LinkedList clinics) 
	{
		super(0, null);
		m_clinics 		= clinics;
		String[] 	names = null;
		
		if (clinics != null)
		{
			names	= RxTools.linkedListToStringArr(clinics, "getClinicName");
			m_clinicCodes = RxTools.linkedListToIntArr(clinics, "getClinicID");
		}
	    create_GUI(names);
	}
        
	private void create_GUI(String[] names)
	{
	    m_comboClinics 			= PanelFactory.createComboBox(names);
	    // The role labels are literal strings, not resource texts.
	    m_comboRoles 			= PanelFactory.createComboBox(new String[] {"Doctor", "Hygienist", "Nurse"});
        // Three slots are made, one for each of rows 0..2.
        m_LabelStrings = new String[3];
	    m_Fields = new JComponent[3];

	    m_LabelStrings[0] = "Provider ID";
	    RxTextField tf = new RxTextField(20);
	    tf.setMaxLength(64);
	    m_Fields[0] = tf;
	    m_LabelStrings[1] = ResourceLabels.L_ClinicName;
	    m_LabelStrings[2] = "Role";
	    m_Fields[1] = m_comboClinics;
	    m_Fields[2] = m_comboRoles;

	    PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null);
	}
}
