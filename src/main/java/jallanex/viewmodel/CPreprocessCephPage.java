/*
 * Builds a Swing settings page for the cephalostatic sensor of the selected panoramic device, and
 * keeps the page in step with that sensor's configuration. The constructor lays out two group
 * panels. GetSetAndDisableComponents then finds the device by name in the setup's pan table, gets
 * its ceph sensor and copies the sensor data into the controls, enabling or disabling them by the
 * log-mapping and autolevels flags. The listeners write checkbox, combo and default-button changes
 * straight into the sensor data, then call OnRefresh, which runs that same fill again. OnOK copies
 * the controls back into the sensor data and into the ini through the setup's reader.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseSensor;
import jallanex.datamodel.panxraydevs.CBasePanDevices;
import jallanex.uitools.PanelFactory;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CPreprocessCephPage extends CBasePagePanel implements IRefreshListener
{

	/**
	 * Supplies the device table, the selected device name and the ini reader used by OnOK; the
	 * constructor assigns it before createGUI because the fill reads it.
	 */
	CSetup m_setup = null;
	CSensorCfgData m_cfgData = null;
	
	static final int NUMCOMPONENTS = 6;
	static final int NUMCTRLCOMPONENTS = 4;
	static final int NUMEXTRACOMPONENTS = 4;
	
	final String CUT_WHITE =                   "White(%): ";
	final String CUT_BLACK =                   "Black(%): ";
	final String GAMMA =                       "Midtones (Gamma): ";
	final String AUTOLEVELS =                  "Auto Levels Enabled";
	final String LOGMAPPING =                  "Logarithmic Mapping";
	final String DICE =                        "DICE";
	final String AGC =                         "Use AGC";
	final String SET_DEFAULTS =                "Set Defaults";
	
	String m_szIntraSensorName = null;
	
	/**
	 * Ceph sensor of the selected device. While it is null, the four listeners and OnOK return
	 * without doing anything.
	 */
	CBaseSensor m_sensor = null;
	
	RichJLabel m_labelDeviceType = null;
	
	/**
	 * Two group panels: index 0 holds the ceph settings and index 1 the device name. Both go to
	 * PanelFactory at the end of createGUI.
	 */
	final int NGROUPS = 2;
	JPanel[] m_GroupPanels = new JPanel[NGROUPS];
	
	/**
	 * These start-up texts show only until a sensor is found; GetSetAndDisableComponents replaces
	 * them with the sensor's values.
	 */
	JTextField m_inpCephWhite = new JTextField("0.000");
	JTextField m_inpCephBlack = new JTextField("0.000");
	JTextField m_inpCephGamma = new JTextField("1.000");
	JCheckBox m_cbCephAutolevels = new JCheckBox(AUTOLEVELS);
	JCheckBox m_cbCephLogMapping = new JCheckBox(LOGMAPPING);
	JCheckBox m_cbCephDICE = new JCheckBox(DICE);
	JCheckBox m_cbCephAGC = new JCheckBox(AGC);
	
	JComboBox m_comboCephCurves = new JComboBox();
	
	/**
	 * The enabling loops address these arrays by index. The levels array holds label/field pairs
	 * for White, Black and Gamma. The extra array holds 0 label, 1 combo, 2 filler, 3 button.
	 */
	JComponent[] m_compsCephLevels = new JComponent[NUMCOMPONENTS];
	JComponent[] m_compsCephCtrls = new JComponent[NUMCTRLCOMPONENTS];
	JComponent[] m_compsCephExtra = new JComponent[NUMEXTRACOMPONENTS];
	JButton  m_butCephDefault = new JButton(SET_DEFAULTS);
	
	public CPreprocessCephPage(CSetup setup)
	{
		super();
		AddRefreshListener(this);
		m_setup = setup;
		createGUI();
	}


	
	
	void createGUI()
	{
		// A fresh config object kept in m_cfgData; the controls read and write the sensor's own
		// data, not this object.
		m_cfgData = new CSensorCfgData();
		setLayout(new GridLayout(4,0));
		setBorder(BorderFactory.createEmptyBorder(25,25,25,25));
		
		// Separator flag arrays passed to PanelFactory with each component array; the ctrl flags
		// are reused for the two-item device-name row.
		boolean[] separatorIdx = new boolean[]
                     {true,false,true,
                      false,true,false,
                      true,false};
		
		boolean[] separatorIdxCtrl = new boolean[]
		                             {true,true,true,true,true};
		
		boolean[] separatorIdxExtra = new boolean[]
			                             {false,true,true,true};

		
		Dimension minSize;
		Dimension maxSize;
		// Horizontal fillers (10x1 up to 20x3) pad the extra row and the name row; the vertical
		// ones (0x1 up to 0x3) space the stacked rows.
		Dimension minHorSize   = new Dimension(10,1);	
		Dimension maxHorSize   = new Dimension(20,3);
		minSize = new Dimension(0,1);
		maxSize = new Dimension(0,3);
		//////////////////// Dimax2 Ceph Settings /////////////////////////
		JPanel dimax2CephGBPane = PanelFactory.createGroupGridVertPanel("Dimax2 and Dimax3 Cephalostatic Settings ",6);
		
		JLabel labelCephWhite =                  new JLabel(CUT_WHITE);
		JLabel labelCephBlack =                  new JLabel(CUT_BLACK);
		JLabel labelCephGamma =                  new JLabel(GAMMA);
		
		m_compsCephLevels[0] = labelCephWhite;
		m_compsCephLevels[1] = m_inpCephWhite;
		m_compsCephLevels[2] = labelCephBlack;
		m_compsCephLevels[3] = m_inpCephBlack;
		m_compsCephLevels[4] = labelCephGamma;
		m_compsCephLevels[5] = m_inpCephGamma;
			
		JPanel inputCephLevelsPane = PanelFactory.createHorizontalComponentPanel(m_compsCephLevels,
		  															    		 separatorIdx);
		////////////// Ctrls CheckBox Panel ///////////////
		m_compsCephCtrls[0] = m_cbCephAutolevels;
		m_compsCephCtrls[1] = m_cbCephLogMapping;
		m_compsCephCtrls[2] = m_cbCephDICE;
		m_compsCephCtrls[3] = m_cbCephAGC;
		
		JPanel inputCephCtrlsPane = PanelFactory.createHorizontalComponentPanel(m_compsCephCtrls,
				  													   separatorIdxCtrl);
		
		//////////// Extra CheckBox Panel //////////////
		JLabel labelCephCurve = new JLabel("S:");
		
		JPanel filler = new JPanel();
		Box.Filler vertBox = new Box.Filler(minHorSize,maxHorSize,minHorSize);
		filler.add(vertBox);

		m_compsCephExtra[0] = labelCephCurve;
		m_compsCephExtra[1] = m_comboCephCurves;
		//filler
		m_compsCephExtra[2] = filler;
		m_compsCephExtra[3] = m_butCephDefault;
		
		JPanel extraCephPane = PanelFactory.createHorizontalComponentPanel(m_compsCephExtra,
				   separatorIdxExtra);
		
		// Rows stack as checkboxes, then levels, then curve/default, each followed by a small
		// vertical filler.
		dimax2CephGBPane.add(inputCephCtrlsPane);
		dimax2CephGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2CephGBPane.add(inputCephLevelsPane);
		dimax2CephGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2CephGBPane.add(extraCephPane);
		dimax2CephGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		m_GroupPanels[0] = dimax2CephGBPane;
			
		// Dots act as a placeholder until the fill sets the device name; the label is styled at 18
		// points.
		m_labelDeviceType = new RichJLabel(".................... ", 1);
		setRichJLabel(m_labelDeviceType, 18);
		//	Device name
		JPanel NamePane = PanelFactory.createGroupGridVertPanel("Device Name",1);
		JComponent[] comp = new JComponent[2];
		comp[0] = m_labelDeviceType;
		
		JPanel filler2 = new JPanel();
		Box.Filler vertBox2 = new Box.Filler(minHorSize,maxHorSize,minHorSize);
		filler2.add(vertBox2);
		comp[1] = filler2;
		
		JPanel horzPane = PanelFactory.createHorizontalComponentPanel(comp,
				   separatorIdxCtrl);
		
		NamePane.add(horzPane);
		NamePane.add(new Box.Filler(minSize, maxSize, minSize));
		m_GroupPanels[1] = NamePane;
		

		// The fill runs before the listeners are attached, so the first population of the
		// checkboxes and combo reaches no listener.
		PanelFactory.createGroupGridbagVertPanel(this,m_GroupPanels,NGROUPS);
		GetSetAndDisableComponents();
		CreateListeners();
	}
	
	void CreateListeners()
	{
		// Copies the checkbox into the sensor data; the refresh then enables or disables the level
		// fields to match.
		m_cbCephAutolevels.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
            	if (m_sensor == null)
            		return;
            	boolean bSel = false;
            	if (m_cbCephAutolevels.isSelected())
            		bSel = true;
            	m_sensor.m_sensorData.setAutolevels(bSel);
            	OnRefresh();
            }
        });
		
		// Switching on disables the autolevels checkbox and level fields, and enables the curve
		// label and combo, filling the combo on first use. Switching off reverses this.
		m_cbCephLogMapping.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
            	if (m_sensor == null)
            		return;
            	boolean bSel = false;
            	if (m_cbCephLogMapping.isSelected())
            		bSel = true;
            	m_sensor.m_sensorData.setUseLogMapping(bSel);
            	OnRefresh();
            }
        });
		
			// Writes fixed values into the sensor data: autolevels false ("0" != 0), log mapping
			// true, curve index 4, clip low 0.010, clip high 0.1000, gamma 1.00. Because log
			// mapping ends up true, the refresh shows the curve combo enabled and the level fields
			// disabled.
			m_butCephDefault.addActionListener(new ActionListener() 
	        {
	            public void actionPerformed(ActionEvent e) 
	            {
	            	if (m_sensor == null)
	            		return;
	            	// AutoLevels
	            	
	            	CSensorCfgData cfgBeforeAutolevels =       m_sensor.m_sensorData;
	            	boolean bSet =                             (Integer.parseInt("0") != 0);
	            			m_sensor.m_sensorData.setAutolevels(bSet);
	            	
	            	// LogMapping
	            	CSensorCfgData cfgBeforeLogMapping =       m_sensor.m_sensorData;
	            	bSet =                             	       (Integer.parseInt("1") != 0);
	            			m_sensor.m_sensorData.setUseLogMapping(bSet);
	            	
	            	// Curve
	            	CSensorCfgData cfgBeforeCurve =            m_sensor.m_sensorData;
	        		int nVal =                                 Integer.parseInt("4");
	        				m_sensor.m_sensorData.setSelectedSCurve(nVal);
	        		
	        		// ClipLowPct
	        		CSensorCfgData cfgBeforeClipLow =          m_sensor.m_sensorData;
	            	double dVal =                              Double.parseDouble("0.010");
	            			m_sensor.m_sensorData.setClipLowPct(dVal);
	            	
	            	// ClipHighPct
	            	CSensorCfgData cfgBeforeClipHigh =         m_sensor.m_sensorData;
	            	dVal =                                     Double.parseDouble("0.1000");
	            			m_sensor.m_sensorData.setClipHighPct(dVal);
	            			
	            	// Gamma
	            	CSensorCfgData cfgBeforeGamma =            m_sensor.m_sensorData;
	            	dVal                    =                  Double.parseDouble("1.00");
	            	        m_sensor.m_sensorData.setGamma(dVal);
	            	
	            
	            	
	            	OnRefresh();
	            }
			});
		
		// Stores the combo index as the selected curve; OnOK later reads the curve from the sensor
		// data rather than from the combo.
		m_comboCephCurves.addActionListener(new ActionListener() 
	        {
	            public void actionPerformed(ActionEvent e) 
	            {
	            	if (m_sensor == null)
	            		return;
	            	JComboBox cb = (JComboBox)e.getSource();
	                int nSelIndex = cb.getSelectedIndex();
	                m_sensor.m_sensorData.setSelectedSCurve(nSelIndex);
	                OnRefresh();	  
	            }
	        });
		
	}
	
	void GetSetAndDisableComponents()
	{
		// Needs a non-null m_setup. A null or unknown device name logs a message and leaves every
		// control as it was.
		Hashtable hashPan = m_setup.getPanHash();
	    String szDeviceName = m_setup.getPanDeviceName();
	    
	    if (szDeviceName == null || hashPan.get(szDeviceName) == null)
	    {
	    	System.out.println("CephPage: device name null");
	    	return;
	    }
	    m_labelDeviceType.setText(szDeviceName);
	    
	    CBasePanDevices device = (CBasePanDevices)hashPan.get(szDeviceName);
	    m_sensor = device.getCephSensor();
	   
	    if (m_sensor == null)
	    {
	    	return;
	    }

	    // Baseline state: level and checkbox controls are enabled, and the curve label and combo
	    // (extra indices 0 and 1) are disabled. The filler and Set Defaults button are never
	    // touched here, so the button stays enabled. The flags below narrow the baseline.
	    for (int i = 0; i < NUMCOMPONENTS; i++)
	    {
	    	m_compsCephLevels[i].setEnabled(true);
	    }
	    for (int i=0; i < NUMCTRLCOMPONENTS; i++)
    	{
	    	m_compsCephCtrls[i].setEnabled(true);
    		m_compsCephCtrls[i].setEnabled(true);
    	}
	    for (int i = 0; i < NUMEXTRACOMPONENTS - 2; i++)
    	{
    		m_compsCephExtra[i].setEnabled(false);
    	}
	    
	    // JCheckBox.setSelected fires no ActionEvent, so setting the boxes from data does not
	    // re-enter the listeners above.
	    boolean bLogMapping = m_sensor.m_sensorData.getUseLogMapping();
	    boolean bAutoLevels = m_sensor.m_sensorData.getAutolevels();
	    m_cbCephLogMapping.setSelected(bLogMapping);
	    m_cbCephAutolevels.setSelected(bAutoLevels);
	    
	    m_cbCephDICE.setSelected(m_sensor.m_sensorData.getDICE());
	    m_cbCephAGC.setSelected(m_sensor.m_sensorData.getAGC());
	    
	    // With log mapping on, the curve label and combo are enabled, while the autolevels
	    // checkbox and all six level components are disabled.
	    if (bLogMapping)
	    {
	    	for (int i=0; i < NUMEXTRACOMPONENTS - 2; i++)
	    	{
	    		m_compsCephExtra[i].setEnabled(true);
	    	}

	    	m_cbCephAutolevels.setEnabled(false);
	    	for (int i = 0; i < NUMCOMPONENTS; i++)
	    	{
	    		m_compsCephLevels[i].setEnabled(false);
	    	}
	    	// The combo is filled only once, when log mapping is on and the list is empty. The
	    	// item count comes from getnSCurves, and later refreshes keep the existing list.
	    	if (m_comboCephCurves.getItemCount() < 1)
	    	{
		    	int nCur = m_sensor.m_sensorData.getnSCurves();
		    	for (int i = 0; i < nCur; i++)
		    	{
		    		m_comboCephCurves.addItem(makeObj(m_sensor.m_sensorData.
		    				                         getCurveName(i)));
		    	}
	    	}
	    }
	    // The selected curve must be -1 or a valid index, or JComboBox.setSelectedIndex throws
	    // IllegalArgumentException. The selection is also applied when log mapping is off, once
	    // the list exists.
	    if (m_comboCephCurves.getItemCount() > 0)
	    {	
	    	int nSelCurve = m_sensor.m_sensorData.getSelectedSCurve();
	    	m_comboCephCurves.setSelectedIndex(nSelCurve);
	    }
	    
	    // White shows ClipHighPct and Black shows ClipLowPct. Without autolevels the fields
	    // are disabled.
	    m_inpCephWhite.setText(Double.toString(m_sensor.m_sensorData.getClipHighPct()));
	    m_inpCephBlack.setText(Double.toString(m_sensor.m_sensorData.getClipLowPct()));
	    m_inpCephGamma.setText(Double.toString(m_sensor.m_sensorData.getGamma()));
	    // This runs after the log-mapping branch, so with log mapping on the level fields stay
	    // disabled whether autolevels is set or not.
	    if (!bAutoLevels)
	    {
	    	for (int i = 0; i < NUMCOMPONENTS; i++)
	    	{
	    		m_compsCephLevels[i].setEnabled(false);
	    	}
	    }
	    
	}

	/**
	 * Copies every control into the sensor data and into section "DIMAX2_C" of the ini. A text
	 * field that does not parse as a double keeps the sensor's current value.
	 */
	@Override
	public void OnOK()
	{
		
		System.out.println("CephPage - OnOK)");
		if (m_sensor == null)
			return;
		// Every control is read before anything is written, so all stored values come from the
		// same screen state.
		boolean bSetAutolevels = false;
		boolean bSetLogMapping = false;
		boolean bSetDICE = false;
		boolean bSetAGC = false;
		double dWhite = 0, dBlack = 0, dGamma = 1; 
		
		String szSection = null;
		String szKey = null;
		CSensorCfgData cfgData = m_cfgData;
		szSection = "DIMAX2_C";
		dWhite = parseOr(m_inpCephWhite.getText(), m_sensor.m_sensorData.getClipHighPct());
		dBlack = parseOr(m_inpCephBlack.getText(), m_sensor.m_sensorData.getClipLowPct());
		dGamma = parseOr(m_inpCephGamma.getText(), m_sensor.m_sensorData.getGamma());
		bSetAutolevels = m_cbCephAutolevels.isSelected();
		bSetLogMapping = m_cbCephLogMapping.isSelected();
		bSetDICE = m_cbCephDICE.isSelected();
		bSetAGC = m_cbCephAGC.isSelected();
		
		// Each value is stored twice: through the sensor setter, then through setParameter under
		// section DIMAX2_C. Doubles are written with Double.toString, e.g. 0.1 gives "0.1".
		m_sensor.m_sensorData.setClipHighPct(dWhite);
			
		cfgData = m_cfgData;
		szKey = "ClipHighPct";
		  m_setup.m_IniReader.setParameter(szSection,
										     szKey,
										     Double.toString(dWhite));
		
		m_sensor.m_sensorData.setClipLowPct(dBlack);
			
		cfgData = m_cfgData;
		szKey = "ClipLowPct";
		  m_setup.m_IniReader.setParameter(szSection,
										     szKey,
										     Double.toString(dBlack));
		
		m_sensor.m_sensorData.setGamma(dGamma);
			
		cfgData = m_cfgData;
		szKey = "Gamma";
		  m_setup.m_IniReader.setParameter(szSection,
				                           szKey,
				                           Double.toString(dGamma));
		
		m_sensor.m_sensorData.setAutolevels(bSetAutolevels);
			
		cfgData = m_cfgData;
		szKey = "AutoLevelsEnabled";
		// Booleans are written as 1 or 0, e.g. a checked autolevels box gives AutoLevelsEnabled=1.
		int nVal = bSetAutolevels ? 1 : 0;
		  m_setup.m_IniReader.setParameter(szSection,
					                       szKey,
				                           (Integer.toString(nVal)));
		
		m_sensor.m_sensorData.setUseLogMapping(bSetLogMapping);
			
		cfgData = m_cfgData;
		szKey = "UseLogarithm";
		nVal = bSetLogMapping ? 1 : 0;
		  m_setup.m_IniReader.setParameter(szSection,
					                       szKey,
					                       Integer.toString(nVal));
		
		m_sensor.m_sensorData.setDICE(bSetDICE);
			
		cfgData = m_cfgData;
		// The DICE checkbox is stored under the key LogFilter.
		szKey = "LogFilter";
		nVal = bSetDICE ? 1 : 0;
		  m_setup.m_IniReader.setParameter(szSection,
					                       szKey,
				                           Integer.toString(nVal));
		
		cfgData = m_cfgData;
		szKey = "Agc";
		m_sensor.m_sensorData.setAGC(bSetAGC);
		nVal = bSetAGC ? 1 : 0;
		  m_setup.m_IniReader.setParameter(szSection,
					                       szKey,
				                           Integer.toString(nVal));
		
		cfgData = m_cfgData;
		szKey = "SelectedSCurve";
		// Taken from the sensor data, which the combo listener keeps current; choosing the third
		// entry writes "2".
		nVal = m_sensor.m_sensorData.getSelectedSCurve();
		  m_setup.m_IniReader.setParameter(szSection,
					                       szKey,
				                           Integer.toString(nVal));
	}
	
 
    /**
     * This method dials out the font
     *
     * @param aLabel label for a field
     * @param fontHeight sets the height of the font
     **/
    public void setRichJLabel( RichJLabel aLabel, float fontHeight )
    {
        // A white shadow on one side and a black shadow on the other, offset by 1,1, around blue
        // text. deriveFont(float) sets the point size.
        aLabel.setLeftShadow( 1, 1, Color.white );
        aLabel.setRightShadow( 1, 1, Color.black );
        aLabel.setForeground( Color.BLUE );
        aLabel.setFont(aLabel.getFont().deriveFont(fontHeight));
    }
	
    /**
     * Re-reads the sensor data into the controls; every listener calls this after changing the
     * data.
     */
    public void OnRefresh()
	{
	    System.out.println("CephPagee - refresh)");
	    GetSetAndDisableComponents();
	}
    
    /**
     * Wraps a curve name in an object whose toString returns the name, so the combo shows the
     * name. Items compare by identity, so equal names stay distinct entries.
     */
    private Object makeObj(final String item) 
    {
        return new Object() { public String toString() { return item; } };
    }
	
	public static void main(String[] args)
	{
	    // Builds a page with a fresh setup without placing it in any window.
	    CSetup setup = new CSetup();
		CPreprocessCephPage page = new CPreprocessCephPage(setup);
	}


}
