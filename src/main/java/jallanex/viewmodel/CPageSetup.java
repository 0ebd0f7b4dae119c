/*
 * Builds a Swing settings page where the user picks one intra control box and one panoramic X-ray
 * device, and chooses which optional sensors of that pan device are in use. The constructor reads
 * earlier choices from the "GUI" section of the setup's INI reader and copies them into the shared
 * CSetup. createGUI then builds radio buttons from the setup's intra and pan tables, sorted by
 * key, and preselects the saved names. Listeners, attached at the end of createGUI, write each
 * change to CSetup and to the INI reader, then call CBasePagePanel.RefreshAll so other pages see
 * it. setEnabledPanSensor reads the currently named pan device again to set the Ceph and Smart
 * boxes.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseIntraBox;
import jallanex.datamodel.intrasensors.CBaseSensor;
import jallanex.datamodel.panxraydevs.CBasePanDevices;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.UITools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CPageSetup extends CBasePagePanel {

    // Sensor Selection
    private JRadioButton[] m_rbuttSI;      // intra
    /**
     * One button per entry of the pan table, in sorted key order. The pan listener finds the
     * clicked button by reference in this array.
     */
    private JRadioButton[] m_rbuttPD;       // pan device
    private JCheckBox m_cbUseIntra;
    /**
     * Name of the chosen intra box. It comes from the INI file, or from the text of the selected
     * button. createGUI compares it with each box name to preselect a button.
     */
    private String	  m_nameIntraSelected =null;
    private JCheckBox m_cbUsePan;   // use pan x-ray device
    private String	  m_namePanDeviceSelected =null;
    /**
     * Set only by the constructor from the INI file. createGUI reads it once to preset the check
     * box and the radio button; later toggles go through the check box itself.
     */
    private boolean	  m_bIntraSelected	= false;	
    private boolean	  m_bPanSelected	= false;
    /**
     * These four sensor boxes are created when the field is initialised, so they exist before
     * createGUI lays them out and attaches listeners to them.
     */
    private JCheckBox m_cbPan	= new JCheckBox("Panoramic");
    private JCheckBox m_cbBitewing=new JCheckBox("Bitewing");
    private JCheckBox m_cbCeph	= new JCheckBox("Cephalostatic");
    private JCheckBox m_cbSmart	= new JCheckBox("Smart Pan");
    private CSensorCfgData m_cfgData	= null;
    /**
     * Group panel that holds the four sensor boxes. Its visibility follows the use-pan setting,
     * both at build time and when the check box is toggled.
     */
    JPanel m_pansensorGBPane=null;
    private CSetup m_setup;

    //---------------------------------------CONSTRUCTORS--------------------------------------
    public CPageSetup() {
        // jbInit is empty and m_setup stays null, so a page made with this constructor has no
        // controls, because createGUI is never run.
        try {
            jbInit();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * setup must be non-null and must have an INI reader. The saved state is read before
     * createGUI, because createGUI needs the selected flags and names to preselect the controls.
     */
    public CPageSetup( CSetup setup )
    {
        super();

        m_setup	  = setup; 
        m_cfgData=new CSensorCfgData();
					
        //read the panel which was configured last time
        String SECTION="GUI";
		String KEY="IntraSelected";
        String szVal		= m_setup.m_IniReader.getParameter(SECTION, KEY, "0");
        // A missing key gives "0". Any value above zero counts as selected, for example "2", while
        // "0" or a negative number leaves the flag false. A value that is not a number makes
        // parseInt throw.
        int nVal		= Integer.parseInt(szVal);

		if(nVal>0)
		{
			m_bIntraSelected	=true;
			m_setup.setUseIntraSensor(true);
			KEY				="IntraControlName";
			// A missing key gives "", so the later compareTo never sees null here. An empty name
			// matches no button, so no intra button is preselected.
			m_nameIntraSelected			=m_setup.m_IniReader.getParameter(SECTION, KEY, "");
			System.out.println("Intra Sensors selected"+m_nameIntraSelected);
			m_setup.setIntraCtrlName(m_nameIntraSelected);
		}

		KEY					="PanSelected";
		szVal				=m_setup.m_IniReader.getParameter(SECTION, KEY, "0");
		nVal				=Integer.parseInt(szVal);
		if(nVal>0)
		{
			m_bPanSelected	=true;
			m_setup.setUsePanDevice(true);
			KEY				="PanDeviceName";
			m_namePanDeviceSelected	=m_setup.m_IniReader.getParameter(SECTION, KEY, "");
			System.out.println("Pan X-ray selected "+m_namePanDeviceSelected);
			m_setup.setPanDeviceName(m_namePanDeviceSelected);
		}

//      build the page
        createGUI();
    }

    public boolean isIntraSelected() {
        // Reports the live check box state, not the flag read at construction. m_cbUseIntra exists
        // only once createGUI has run.
        return m_cbUseIntra.isSelected();
    }

    /**
     * Order matters here. Radio buttons get their saved selection before their item listener is
     * added, so preselecting does not rewrite the INI file or call RefreshAll. The check box
     * listeners are attached last, after the enabled states are set.
     */
    void createGUI() {
        setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

        // 0) check boxes: use intra controller ?	
        m_cbUseIntra=new JCheckBox("Intra Control Box  used with this PC");
        m_cbUseIntra.setToolTipText("Only one ctrl can be active");
        m_cbUseIntra.setSelected(m_bIntraSelected);
        m_cbUsePan=new JCheckBox("Panoramic X-Ray used with this PC");
        m_cbUsePan.setToolTipText("DIDAPI uses only one pan device");
        m_cbUsePan.setSelected(m_bPanSelected);
        JPanel cbPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        cbPanel.add(m_cbUseIntra);
        cbPanel.add(Box.createHorizontalStrut(105));

        cbPanel.add(m_cbUsePan);

// 1) left side: intra control boxes
        JPanel devicePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        Hashtable hashIntra=m_setup.getIntraHash();
        int nLengthOSIBut=hashIntra.size();
        m_rbuttSI=new JRadioButton[nLengthOSIBut];

        ItemListener listenerIntra= new ItemListener() 
        {
            public void itemStateChanged(ItemEvent e)
            {
                // The cast holds because this listener is only registered on the intra radio
                // buttons.
                JRadioButton b=(JRadioButton)e.getSource();
                // Only the event that selects a button acts. An event that deselects a button is
                // ignored.
                if(b.isSelected())
                {
                    int nIndex;
                    // Linear search by reference. The matched button's text is the box name, and
                    // that name is what gets stored.
                    for (nIndex = 0; nIndex < m_rbuttSI.length; nIndex++)
                    {
                        if(m_rbuttSI[nIndex]==b)
                        {
                            m_nameIntraSelected=m_rbuttSI[nIndex].getText();
                            System.out.println(m_nameIntraSelected);
                            m_setup.setIntraCtrlName(m_nameIntraSelected);

                            //data exchange (to other pages)
                            CBasePagePanel.RefreshAll();

                            // save to INI file
                            m_setup.m_IniReader.setParameter(
                                    "GUI",
                                    "IntraControlName",
                                    m_nameIntraSelected);

                            // Choosing a box also ticks IntraSelected; the use-intra check box
                            // writes it as 1 or 0 when it is toggled.
                            m_setup.m_IniReader.setParameter(
                                    "GUI",
                                    "IntraSelected",
                                    "1");
                            return;
                        }						
                    }//for nIndex
                }//if(b.isSelected)
            }//itemStateChanged
        };
			
        // Counts the buttons built. It moves in step with i, so buttons fill the array from the
        // start in sorted order.
        int nB = 0;
        try {
            List<String> list = new ArrayList<String>();

            for( Enumeration ek = hashIntra.keys(); ek.hasMoreElements(); )
            {
                String szKey = ek.nextElement().toString();
                list.add(szKey);
            }

            // Sorting the keys gives a fixed alphabetical order whatever order the Hashtable
            // enumerates them in. For example, keys "B" and "A" give the button for "A" first. The
            // button label is the box's getName(), not the key.
            Collections.sort(list);

            for(int i=0;i<nLengthOSIBut;i++)
            {

                String szKey	=list.get(i);
                CBaseIntraBox box=(CBaseIntraBox)hashIntra.get(szKey);
                String NameCtrl=box.getName();			

                m_rbuttSI[nB]=new JRadioButton(NameCtrl);
	
                if(m_bIntraSelected)						
                {
                    // An exact, case-sensitive match: compareTo returns 0 only when the saved name
                    // equals the box name.
                    if(m_nameIntraSelected.compareTo(NameCtrl)==0)
                    {
                        m_rbuttSI[nB].setSelected(true);
                        System.out.println("Intra Radio box "+m_nameIntraSelected);
                        m_setup.setIntraCtrlName(m_nameIntraSelected);
                    }
                }
                m_rbuttSI[nB].addItemListener(listenerIntra);
                nB++;
            }					
        }
        catch(Exception e)
        {
            // Any exception ends the loop early. The buttons built so far remain, and the rest of
            // the page is still built.
            System.out.println("Setup page: Intra Sensor Check box - Out of index???");
        }
        JPanel sensorRadioGr=PanelFactory.createRadioButtonPanel("Intra Boxes",m_rbuttSI);

///////////////////DEVICES
        //   right side: check boxes 
        // Pan X-Ray devices
        Hashtable hashPanXray=m_setup.getPanHash();
        int nLengthOSBut=hashPanXray.size();
        m_rbuttPD=new JRadioButton[nLengthOSBut];

        ItemListener listenerPan= new ItemListener() 
        {
            public void itemStateChanged(ItemEvent e)
            {

                // The cast holds because this listener is only attached to the pan device radio
                // buttons.
                JRadioButton b=(JRadioButton)e.getSource();
                if(b.isSelected())
                {

                    for(int nIndex=0;nIndex<m_rbuttPD.length;nIndex++)
                    {
                        if(m_rbuttPD[nIndex]==b)
                        {
                            m_namePanDeviceSelected=m_rbuttPD[nIndex].getText();				
                            System.out.println(m_namePanDeviceSelected);

                            // set the sensor options
                            m_setup.setPanDeviceName(m_namePanDeviceSelected);
                            // The device name is stored first, so setEnabledPanSensor looks up the
                            // newly chosen device. This happens before RefreshAll so other pages
                            // see the updated sensor boxes.
                            setEnabledPanSensor();

                            //data exchange (to other pages)
                            CBasePagePanel.RefreshAll();

                            // save
                            m_setup.m_IniReader.setParameter(
                                    "GUI",
                                    "PanDeviceName",
                                    m_namePanDeviceSelected);

                            m_setup.m_IniReader.setParameter(
                                    "GUI",
                                    "PanSelected",
                                    "1");
                            // Both the device name and PanSelected=1 are saved, so the constructor
                            // can restore this choice next time.
                            return;
                        }						
                    }
                }
            }
        };

        List<String> listPan = new ArrayList<String>();
        for( Enumeration epk=hashPanXray.keys(); epk.hasMoreElements(); )
        {
            String szKey = epk.nextElement().toString();
            listPan.add(szKey);
        }	
        Collections.sort(listPan);


        int i=0;
        try
        {
            {

                for(i=0;i<nLengthOSBut;i++)
                {						
                    String szKey	=listPan.get(i);
                    CBasePanDevices dev=(CBasePanDevices)hashPanXray.get(szKey);
                    String NameDev=dev.getName();			

                    m_rbuttPD[i]=new JRadioButton(NameDev);

                    if(m_bPanSelected)						
                    {
                        // The same exact-name match as for the intra buttons decides which pan
                        // button starts selected.
                        if(m_namePanDeviceSelected.compareTo(NameDev)==0)
                        {
                            m_rbuttPD[i].setSelected(true);
                            System.out.println("Pan Radio box "+m_namePanDeviceSelected);
                        }
                    }
                    m_rbuttPD[i].addItemListener(listenerPan);
                }
            }					
        }
        catch(Exception ex)
        {
            System.out.println("Setup page: Pan Xray device check box - Out of index");
        }
        JPanel pandeviceRadioGrPane=PanelFactory.createRadioButtonPanel("Panoramic X-ray Devices",m_rbuttPD);

        // add panels to main panel
        devicePanel.add(sensorRadioGr);
        devicePanel.add(Box.createHorizontalStrut(140));						
        devicePanel.add(pandeviceRadioGrPane);

//		 4) panoramic devices - check boxes (only panoramic: enabled)
        JComponent[] comps = new JComponent[4];
        // The array order sets the top-to-bottom order of the boxes in the "Sensors" group.
        comps[0] = m_cbPan;
        comps[1] = m_cbBitewing;
        comps[2] = m_cbCeph;
        comps[3] = m_cbSmart;


        m_pansensorGBPane	=PanelFactory.createGroupVertPanel("Sensors", comps);
        // The Bitewing box is added to the group but hidden. The Pan box is always shown ticked
        // and cannot be changed.
        m_cbBitewing.setVisible(false);					  
        m_cbPan.setSelected(true);
        m_cbPan.setEnabled(false);

        devicePanel.add(m_pansensorGBPane);
        // The group is visible only when the setup says a pan device is used. The constructor sets
        // that when PanSelected is above zero.
        m_pansensorGBPane.setVisible(m_setup.getUsePanDevice()); 


//		5) add everything to main panel
        add(Box.createRigidArea(new Dimension(0, 25)));
        add(cbPanel);
        add(Box.createRigidArea(new Dimension(0, 5)));
        add(devicePanel);

        // Intra buttons are disabled only when the use-intra box is unticked. When it is ticked
        // they keep their default enabled state.
        if(m_cbUseIntra.isSelected())
            System.out.println("PageSetup: Intra selected");
        else
            setEnabledIntraSensors(false);

        // With a pan device in use, the Ceph and Smart boxes are set from the saved device.
        // Otherwise the device radio buttons are disabled, and the sensor group is already hidden.
        if(m_cbUsePan.isSelected())
        {
            System.out.println("PageSetup: Pan device selected");
            setEnabledPanSensor();
        }
        else
            setEnabledPanDevice(false);

//		  0b) attach listeners
        createOtherListeners();
    }//	createGUI()

    /**
     * Must run after createGUI, because it uses the check boxes and the sensor group panel built
     * there.
     */
    void createOtherListeners()
    {
        // 0)  check boxes
        m_cbUseIntra.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e) {

                        // CSetup is updated first, the intra buttons are then enabled from its
                        // value, and finally "1" or "0" is written to the INI file.
                        m_setup.setUseIntraSensor( m_cbUseIntra.isSelected() );
                        setEnabledIntraSensors(m_setup.getUseIntraSensor());
                        m_setup.m_IniReader.setParameter(
                                "GUI",
                                "IntraSelected",
                                m_cbUseIntra.isSelected()?"1":"0");

                        //data exchange (to other pages)
                        CBasePagePanel.RefreshAll();
                    }
                });

        m_cbUsePan.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        // The same order as for intra: the setup is updated, the device buttons
                        // are enabled from it, the flag is persisted, and the sensor group is
                        // shown or hidden.
                        m_setup.setUsePanDevice( m_cbUsePan.isSelected() );
                        setEnabledPanDevice(m_setup.getUsePanDevice());
                        m_setup.m_IniReader.setParameter(
                                "GUI",
                                "PanSelected",
                                m_cbUsePan.isSelected()?"1":"0");
                        m_pansensorGBPane.setVisible(m_setup.getUsePanDevice());

                        CBasePagePanel.RefreshAll();
                    }
                });

        // 1)  check box w/ cephalostatic sensor
        m_cbCeph.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The name comes from CSetup. The constructor or the pan radio listener
                        // stores it there.
                        String szDevName=m_setup.getPanDeviceName();
                        // With no name, or a name missing from the table, the handler returns
                        // early and skips both the INI write and RefreshAll.
                        if(szDevName==null || m_setup.getPanHash().get(szDevName)==null)
                        {
                            System.out.println("PageSetup: pan device name null");
                            return;
                        }
                        Hashtable hashPan=m_setup.getPanHash();
                        // A stored name that is not a key in the pan table returned above. Names
                        // stored by the listener above come from dev.getName(), which must match
                        // the table key for this lookup to work.
                        CBasePanDevices device=(CBasePanDevices)hashPan.get(szDevName);
                        CBaseSensor sensorC=device.getCephSensor();
                        if(sensorC!=null)
                        {
                            boolean bSelected=m_cbCeph.isSelected();
                            // The flag is written into the device's own sensor data.
                            // setEnabledPanSensor reads it back when this device is selected
                            // again.
                            sensorC.m_sensorData.setCephSensorUsed(bSelected);
                            // For example, a ticked box stores CephSelected=1 and an unticked box
                            // stores 0.
                            int nSel=(bSelected==true)?1:0;
                            m_setup.m_IniReader.setParameter(
                                    "GUI", 
                                    "CephSelected",
                                    Integer.toString(nSel)
                            );
                        }
                        else
                            System.out.println("PageSetup: cbCephSensor - null sensor!!");

                        CBasePagePanel.RefreshAll();

                    }
                });


        // 2)  check box w/ Smart Pan sensor
        m_cbSmart.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // This guard works like the Ceph handler's: without a valid device name,
                        // nothing is stored and no refresh happens.
                        String szDevName=m_setup.getPanDeviceName();
                        if(szDevName==null || m_setup.getPanHash().get(szDevName)==null)
                        {
                            System.out.println("PageSetup: pan device name null");
                            return;
                        }
                        Hashtable hashPan=m_setup.getPanHash();
                        CBasePanDevices device=(CBasePanDevices)hashPan.get(szDevName);
                        CBaseSensor sensorSmart=device.getSmartSensor();
                        if(sensorSmart!=null)
                        {
                            // The Smart Pan flag goes into the device's Smart sensor data, which
                            // setEnabledPanSensor reads back later.
                            sensorSmart.m_sensorData.setSmartSensorUsed(m_cbSmart.isSelected());

                            int nSel=(m_cbSmart.isSelected()==true)?1:0;
                            m_setup.m_IniReader.setParameter(
                                    "GUI", 
                                    "SmartPanSelected",
                                    Integer.toString(nSel)
                            );
                        }
                        else
                            System.out.println("PageSetup: cbSmartSensor - null sensor!!");

                        CBasePagePanel.RefreshAll();

                    }
                });
    }


    //service
    void setEnabledIntraSensors(boolean b)
    {
        // Called from createGUI and from the use-intra listener. In both cases m_rbuttSI has
        // already been built.
        for(int i=0;i<m_rbuttSI.length;i++)
            m_rbuttSI[i].setEnabled(b);
    }

    /**
     * Each optional sensor box follows the device. For example, a device with a Ceph sensor but no
     * Smart sensor leaves Ceph enabled and ticked as its saved flag says, and leaves Smart
     * disabled and unticked.
     */
    void setEnabledPanSensor()
    {
        Hashtable hashPan=m_setup.getPanHash();
        String szDevName=m_setup.getPanDeviceName();
        // A saved name that is not a key in the table is treated like no name: no device is
        // selected and the sensor boxes stay as they are.
        if(szDevName==null || hashPan.get(szDevName)==null)
        {
            System.out.println("PageSetup: pan device name null");
            return;
        }
        CBasePanDevices device=(CBasePanDevices)hashPan.get(szDevName);

        //  cbCeph
        CBaseSensor ceph = device.getCephSensor();
        boolean bSet;
        if(ceph==null)
        {
            m_cbCeph.setEnabled(false);
            m_cbCeph.setSelected(false);
        }
        else
        {
            m_cbCeph.setEnabled(true);
            bSet=ceph.m_sensorData.isCephSensorUsed();
            m_cbCeph.setSelected(bSet);						
        }

        //cbBitewing: sensor is queried but not shown yet
        device.getBitewSensor();


        //	cbSmart
        CBaseSensor smart = device.getSmartSensor();
        if(smart==null)
        {
            m_cbSmart.setEnabled(false);
            m_cbSmart.setSelected(false);
        }
        else
        {
            m_cbSmart.setEnabled(true);
            bSet=smart.m_sensorData.isSmartSensorUsed();
            m_cbSmart.setSelected(bSet);						
        }
    }//setEnabledPanSensor()

    void setEnabledPanDevice(boolean b)
    {
        // Called at build time and from the use-pan listener, after the device buttons exist.
        for(int i=0;i<m_rbuttPD.length;i++)
            m_rbuttPD[i].setEnabled(b);
    }

    @Override
    public void OnOK()
    {
        System.out.println("PageSetup - OnOK)");
    }

    public static void main(String[] args)
    {
        UITools.setSystemLookAndFeel();
        JFrame frame = new JFrame("'Setup' Page Unit Test");
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 800);
        CSetup setup = new CSetup();
        CPageSetup cpagesetup = new CPageSetup( setup );

        cpagesetup.setSize(800, 600);
        cpagesetup.setVisible(true);

        frame.setContentPane( cpagesetup );
        frame.pack();
        frame.setVisible(true);
    }

    private void jbInit() throws Exception {}

}
