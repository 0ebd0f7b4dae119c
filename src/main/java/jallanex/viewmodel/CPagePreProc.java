package jallanex.viewmodel;

import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseSensor;
import jallanex.datamodel.panxraydevs.CBasePanDevices;
import jallanex.uitools.UITools;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Preprocessing page holding one tab each for intraoral, panoramic and cephalometric settings;
 * tabs are enabled according to the devices chosen in the setup.
 */
public class CPagePreProc   extends CBasePagePanel implements IRefreshListener {

	CSetup m_setup = null;


    public CPreprocessPanPage m_pagePanPre = null;
    public CPreprocessCephPage m_pageCephPre = null;
    public CPreprocessIntraPage m_pageIntraPre = null;
    
	public JTabbedPane m_tabbedPane = null;

	
	public CPagePreProc(CSetup setup)
	{
        AddRefreshListener(this);
	    m_setup = setup;
 		createGUI();
 	}
    
	/**
	 * Called when the page is refreshed, so tab availability follows setup changes made on other
	 * pages.
	 */
	@Override
	public void OnRefresh() 
	{
		DisableTabs();
	}
   
    void createGUI()
    {
   		this.setLayout(new GridLayout(1, 1));

   		Dimension d = new Dimension(800, 500);
 		this.setSize(d);

   	 	m_tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
   	 	
        JPanel IntraTab = new JPanel();
 		IntraTab .setLayout(new BorderLayout());

 		m_pageIntraPre = new CPreprocessIntraPage(m_setup);
 		IntraTab.add(m_pageIntraPre,BorderLayout.NORTH);

 		
        JPanel PanTab = new JPanel();
        PanTab.setLayout(new BorderLayout());

 		m_pagePanPre = new CPreprocessPanPage(m_setup);
 		PanTab.add(m_pagePanPre,BorderLayout.NORTH);

        JPanel CephTab = new JPanel();
        CephTab.setLayout(new BorderLayout());

        
 		m_pageCephPre = new CPreprocessCephPage(m_setup);
 		CephTab.add(m_pageCephPre,BorderLayout.NORTH);
 		
  		// Tab order sets the indices used in DisableTabs: 0 intraoral, 1 panoramic, 2
  		// cephalometric.
  		m_tabbedPane.add("IntraOral", IntraTab);
  		m_tabbedPane.add("Panoramic", PanTab);
  		m_tabbedPane.add("Cephalometric", CephTab);
		// The panel uses GridLayout, so the BorderLayout.WEST constraint has no effect and the
		// tabbed pane fills the single cell.
		this.add(m_tabbedPane, BorderLayout.WEST);
   		DisableTabs();
    }
	public void OnOK()
	{
		System.out.println("PagePreProc - OnOK)");
	 		return;
	}
	/**
	 * Ceph tab starts enabled with the pan device and is then turned off if the pan device has no
	 * ceph sensor, the device reports ceph disabled, or the sensor data says ceph is not used. A
	 * null device name, or one not in the pan hash, returns early, leaving the ceph tab as enabled as
	 * the pan tab.
	 */
	void DisableTabs()
	{
		m_tabbedPane.setEnabledAt(0, m_setup.getUseIntraSensor());
		m_tabbedPane.setEnabledAt(1, m_setup.getUsePanDevice());
		m_tabbedPane.setEnabledAt(2, m_setup.getUsePanDevice());
		if(m_setup.getUsePanDevice()){
			Hashtable<String, CBasePanDevices> hashPan = m_setup.getPanHash();

			String szDevName = m_setup.getPanDeviceName();
			if(szDevName == null || hashPan.get(szDevName) == null) {
				System.out.println("PagePreProc: pan device name null");
				return;
			}

			CBasePanDevices device = hashPan.get(szDevName);
			CBaseSensor ceph 	   = device.getCephSensor();
			if(ceph == null || ! device.isCephSensorEnabled())
					m_tabbedPane.setEnabledAt(2, false);
			if(ceph != null){
				if(! ceph.m_sensorData.isCephSensorUsed() )
					m_tabbedPane.setEnabledAt(2, false);
			}
		}
	}
	public static void main(String[] args) {
        UITools.setSystemLookAndFeel();

		//Create and set up the window.
        JFrame frame = new JFrame("'Image Preprocessing' Page Unit Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 800);
		
		CSetup setup = new CSetup();
        //Create and set up the content pane.
		CPagePreProc cpagepreproc = new CPagePreProc(setup);
		cpagepreproc.setSize(800,600); // initially set to default size, allow Window to control size from that point on
		cpagepreproc.setVisible(true);
        frame.setContentPane(cpagepreproc);
		
        //Display the window.
 		frame.pack(); // Causes this Window to be sized to fit the preferred size and layouts of its subcomponents.
        frame.setVisible(true);
	}

}
