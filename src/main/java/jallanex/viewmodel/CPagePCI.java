/*
 * Shows a read-only page: a checkbox and three lines of explanatory text stacked top to bottom,
 * all disabled, so the user can change nothing here. The constructor keeps the shared setup and
 * its INI reader before building the layout. OnOK only prints a trace line and saves nothing.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.RxIniReader;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CPagePCI extends CBasePagePanel {
	// Check box
	final String PLANETSUPPORT = "PLANET Support Enabled (IRQ)[Reading using JAVA from Windows registry not yet supported]";

	// Labels

	final String TEXTLINE1 = "This must be enabled when using Proline CC or Proline EC x-ray units or when";
	final String TEXTLINE2 = "using ProMax 1.17 or later with PCI-card or when exposure parameters are";
	final String TEXTLINE3 = "transferred from Exampledent Intra or Prostyle Intra.";

	private JLabel m_labelTextLine1 = new JLabel (TEXTLINE1);
	private JLabel m_labelTextLine2 = new JLabel (TEXTLINE2);
	private JLabel m_labelTextLine3 = new JLabel (TEXTLINE3);

	private JCheckBox m_cbUsePlanet = null;
	
	private CSetup m_setup = null;
	RxIniReader m_reader = null;
	CSensorCfgData m_cfg = null;
	
	public CPagePCI(CSetup dataSetup) {
		m_setup = dataSetup;
		m_reader = m_setup.m_IniReader;
		createGUI();
	}
	
	void createGUI()
	{
		// Set to vertical
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		// The border gives 20 pixels at the top and 55 at the left. BoxLayout on Y_AXIS stacks the
		// components in the order they are added below.
		setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 55, 25, 25));	
		
		// Create check box
		m_cbUsePlanet = new JCheckBox(PLANETSUPPORT);
		// The checkbox is disabled and its state is never set in this class, so it always shows
		// unchecked.
		m_cbUsePlanet.setEnabled(false);
		m_labelTextLine1.setEnabled(false);
		m_labelTextLine2.setEnabled(false);
		m_labelTextLine3.setEnabled(false);
		// Add to columns (Vertical)
		this.add(m_cbUsePlanet);
		this.add(m_labelTextLine1);
		this.add(m_labelTextLine2);
		this.add(m_labelTextLine3);

	}
	
    /**
     * Nothing on this page can change, so there is no state to write back.
     */
    public void OnOK()
    {	
    	System.out.println("PagePCI - OnOK)");	
    }
  

	/////////////////////////
	// MAIN
	////////////////////////

	public static void main(String[] args) {
		
	}
}
