/*
 * Builds a settings page with three titled groups (panoramic, bitewing, and an older panoramic
 * sensor) and keeps them in step with the sensors of the panoramic device named in the setup.
 * createGUI lays out the groups and then calls GetSetAndDisableComponents. That method looks up
 * the device, shows only the groups that fit it, copies sensor values into the controls and
 * enables or disables them; only after that are listeners attached. Each listener writes its
 * change straight into the sensor data and calls OnRefresh, which reruns the same fill. OnOK reads
 * the controls back, stores them in the sensor data and sets them as ini parameters by section and
 * key.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseSensor;
import jallanex.datamodel.panxraydevs.CBasePanDevices;
import jallanex.datamodel.panxraydevs.CSensorDimax1;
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
import javax.swing.border.TitledBorder;

/**
 * <p>Title: CPreprocessPanPage</p>
 *
 * <p>Description: preprocessing Panoramic pages
 *
 * </p>
 *
 */
public class CPreprocessPanPage extends CBasePagePanel implements IRefreshListener {
	// data model
	CSetup m_setup;
	CSensorCfgData m_cfgData = null;
	// constants
	static final int NUMCOMPONENTS = 6;
	/**
	 * Size of each group's control row; the panoramic and bitewing rows fill all four slots with
	 * check boxes, while the older sensor's row fills slots 0 and 1.
	 */
	static final int NUMCTRLCOMPONENTS = 4;
	static final int NUMEXTRACOMPONENTS = 4;
	final String CUT_WHITE = "White(%): ";
	final String CUT_BLACK = "Black(%): ";
	final String GAMMA = "Midtones (Gamma): ";
	final String AUTOLEVELS = "Auto Levels Enabled";
	final String LOGMAPPING = "Logarithmic Mapping";
	final String DICE = "DICE";
	final String AGC = "Use AGC";
	final String SET_DEFAULTS = "Set Defaults";

	// access config data in sensor objects
	CBaseSensor m_sensor = null;
	/**
	 * Sensor whose data backs the bitewing group, taken from the device on each fill; when it is
	 * null the bitewing group is hidden and OnOK skips the DIMAX2_B section.
	 */
	CBaseSensor m_sensorBitew = null;
	// UI variables
	final int NGROUPS = 4;

	/**
	 * Group panels in fixed slots: 0 panoramic, 1 bitewing, 2 older sensor. Slot 3 is never
	 * filled, and every loop over the array stops at NGROUPS - 1, so that slot is never
	 * dereferenced.
	 */
	JPanel[] m_GroupPanels = new JPanel[NGROUPS];
	// Panoramic data
	JTextField m_inpPanWhite = new JTextField("0.000");
	JTextField m_inpPanBlack = new JTextField("0.000");
	JTextField m_inpPanGamma = new JTextField("1.000");

	JCheckBox m_cbPanAutolevels = new JCheckBox(AUTOLEVELS);
	JCheckBox m_cbPanLogMapping = new JCheckBox(LOGMAPPING);
	JCheckBox m_cbPanDICE = new JCheckBox(DICE);
	JCheckBox m_cbPanAGC = new JCheckBox(AGC);
	JComboBox m_comboPanCurves = new JComboBox();

	/**
	 * Per group, the level row keeps label/field pairs at indices 0 to 5 (white, black, gamma),
	 * and the extra row keeps the curve label and combo at 0 and 1, the filler and default button
	 * at 2 and 3; the fill toggles them by these indices.
	 */
	JComponent[] m_compsPanLevels = new JComponent[NUMCOMPONENTS];
	JComponent[] m_compsPanCtrls = new JComponent[NUMCTRLCOMPONENTS];
	JComponent[] m_compsPanExtra = new JComponent[NUMEXTRACOMPONENTS];
	// buttons
	JButton m_butPanDefault = new JButton(SET_DEFAULTS);
	// Bitewing data
	JTextField m_inpBiteWhite = new JTextField("0.000");
	JTextField m_inpBiteBlack = new JTextField("0.000");
	JTextField m_inpBiteGamma = new JTextField("1.000");
	JCheckBox m_cbBiteAutolevels = new JCheckBox(AUTOLEVELS);
	JCheckBox m_cbBiteLogMapping = new JCheckBox(LOGMAPPING);
	JCheckBox m_cbBiteDICE = new JCheckBox(DICE);
	JCheckBox m_cbBiteAGC = new JCheckBox(AGC);
	JComboBox m_comboBiteCurves = new JComboBox();

	JComponent[] m_compsBiteLevels = new JComponent[NUMCOMPONENTS];
	JComponent[] m_compsBiteCtrls = new JComponent[NUMCTRLCOMPONENTS];
	JComponent[] m_compsBiteExtra = new JComponent[NUMEXTRACOMPONENTS];
	// buttons
	JButton m_butBiteDefault = new JButton(SET_DEFAULTS);
	// Dimax1 data
	JTextField m_inpDimax1White = new JTextField("0.000");
	JTextField m_inpDimax1Black = new JTextField("0.000");
	JTextField m_inpDimax1Gamma = new JTextField("1.000");

	JCheckBox m_cbDimax1Autolevels = new JCheckBox(AUTOLEVELS);

	JComponent[] m_compsDimax1Levels = new JComponent[NUMCOMPONENTS];
	JComponent[] m_compsDimax1Ctrls = new JComponent[NUMCTRLCOMPONENTS];
	// buttons
	JButton m_butDimax1Default = new JButton(SET_DEFAULTS);

	/**
	 * The setup is stored before createGUI because the first fill inside createGUI reads the
	 * device name and panoramic hash from it.
	 */
	public CPreprocessPanPage(CSetup setup) {
		super();
		AddRefreshListener(this);	// register
		m_setup = setup;
		createGUI();
	}

	/*
	**************************************************************************
		private stuff
	**************************************************************************
	*/
	void createGUI() {
		m_cfgData = new CSensorCfgData();
		// GridLayout(4,0) fixes four rows and lets the column count follow the number of
		// components.
		setLayout(new GridLayout(4,0));
		setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );	// give groups some room
		// filler
		boolean[] separatorIdx = {true, false,true,false,true,false,true,false};
		boolean[] separatorIdxCtrl = {true,true,true,true,true};
		boolean[] separatorIdxExtra = {false,true,true,true};
		Dimension minHorSize = new Dimension(10,1);
		Dimension maxHorSize = new Dimension(20, 3);
		Dimension minSize = new Dimension(0,1);
		Dimension maxSize = new Dimension(0,2);
		// panoramic
		// Labels
		JPanel dimax2panGBPane = PanelFactory.createGroupGridVertPanel("Dimax2 and Dimax3 Panoramic Settings ", NUMCOMPONENTS);
		JLabel labelPanWhite = new JLabel(CUT_WHITE);
		JLabel labelPanBlack = new JLabel(CUT_BLACK);
		JLabel labelPanGamma = new JLabel(GAMMA);
		// Labels and fields alternate, so each label sits just before its field in the horizontal
		// row.
		m_compsPanLevels[0] = labelPanWhite;
		m_compsPanLevels[1] = m_inpPanWhite;
		m_compsPanLevels[2] = labelPanBlack;
		m_compsPanLevels[3] = m_inpPanBlack;
		m_compsPanLevels[4] = labelPanGamma;
		m_compsPanLevels[5] = m_inpPanGamma;
		JPanel inputPanLevelsPane = PanelFactory.createHorizontalComponentPanel(m_compsPanLevels, separatorIdx);
		m_compsPanCtrls[0] = m_cbPanAutolevels;
		m_compsPanCtrls[1] = m_cbPanLogMapping;
		m_compsPanCtrls[2] = m_cbPanDICE;
		m_compsPanCtrls[3] = m_cbPanAGC;
		JPanel inputPanCtrlsPane = PanelFactory.createHorizontalComponentPanel(m_compsPanCtrls, separatorIdxCtrl);
		JLabel labelPanCurve = new JLabel("S:");	// and leave some room here
		JPanel filler = new JPanel();
		// The filler panel holds a box filler between 10 and 20 pixels wide, spacing the curve
		// combo from the default button.
		filler.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
		m_compsPanExtra[0] = labelPanCurve;
		m_compsPanExtra[1] = m_comboPanCurves;
		m_compsPanExtra[2] = filler;
		m_compsPanExtra[3] = m_butPanDefault;
		JPanel extraPanPane = PanelFactory.createHorizontalComponentPanel(m_compsPanExtra, separatorIdxExtra);

		// Rows go in top to bottom as check boxes, levels, then the curve and default row, each
		// followed by a thin vertical filler of 1 to 2 pixels.
		dimax2panGBPane.add(inputPanCtrlsPane);
		dimax2panGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2panGBPane.add(inputPanLevelsPane);
		dimax2panGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2panGBPane.add(extraPanPane);
		dimax2panGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		//---------------------------------------------------------------------------
		// bitewing values
		JPanel dimax2BitewGBPane = PanelFactory.createGroupGridVertPanel("Dimax2 and Dimax3 Bitewing Settings ", NUMCOMPONENTS);
		JLabel labelBiteWhite = new JLabel(CUT_WHITE);
		JLabel labelBiteBlack = new JLabel(CUT_BLACK);
		JLabel labelBiteGamma = new JLabel(GAMMA);
		m_compsBiteLevels[0] = labelBiteWhite;
		m_compsBiteLevels[1] = m_inpBiteWhite;
		m_compsBiteLevels[2] = labelBiteBlack;
		m_compsBiteLevels[3] = m_inpBiteBlack;
		m_compsBiteLevels[4] = labelBiteGamma;
		m_compsBiteLevels[5] = m_inpBiteGamma;
		JPanel inputBiteLevelsPane = PanelFactory.createHorizontalComponentPanel(m_compsBiteLevels, separatorIdx);
		m_compsBiteCtrls[0] = m_cbBiteAutolevels;
		m_compsBiteCtrls[1] = m_cbBiteLogMapping;
		m_compsBiteCtrls[2] = m_cbBiteDICE;
		m_compsBiteCtrls[3] = m_cbBiteAGC;
		JPanel inputBiteCtrlsPane = PanelFactory.createHorizontalComponentPanel(m_compsBiteCtrls, separatorIdxCtrl);
		JLabel labelBiteCurve = new JLabel("S:");	// and leave some room here too
		JPanel filler2 = new JPanel();
		filler2.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
		m_compsBiteExtra[0] = labelBiteCurve;
		m_compsBiteExtra[1] = m_comboBiteCurves;
		m_compsBiteExtra[2] = filler2;
		m_compsBiteExtra[3] = m_butBiteDefault;
		JPanel extraBitePane = PanelFactory.createHorizontalComponentPanel(m_compsBiteExtra, separatorIdxExtra);

		dimax2BitewGBPane.add(inputBiteCtrlsPane);
		dimax2BitewGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2BitewGBPane.add(inputBiteLevelsPane);
		dimax2BitewGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax2BitewGBPane.add(extraBitePane);
		dimax2BitewGBPane.add(new Box.Filler(minSize, maxSize, minSize));
		//---------------------------------------------------------------------------
		// Dimax1
		JPanel dimax1GBPane = PanelFactory.createGroupGridVertPanel("Dimax Panoramic Settings ", 3);
		// The older sensor's group is built with a size of 3 rather than NUMCOMPONENTS and holds
		// only the check row and the level row, with no curve combo.
		JLabel labelDimax1White = new JLabel(CUT_WHITE);
		JLabel labelDimax1Black = new JLabel(CUT_BLACK);
		JLabel labelDimax1Gamma = new JLabel(GAMMA);
		m_compsDimax1Levels[0] = labelDimax1White;
		m_compsDimax1Levels[1] = m_inpDimax1White;
		m_compsDimax1Levels[2] = labelDimax1Black;
		m_compsDimax1Levels[3] = m_inpDimax1Black;
		m_compsDimax1Levels[4] = labelDimax1Gamma;
		m_compsDimax1Levels[5] = m_inpDimax1Gamma;
		JPanel inputDimax1LevelsPane = PanelFactory.createHorizontalComponentPanel(m_compsDimax1Levels, separatorIdx);
		// Its control row pairs the autolevels box with the default button; this sensor has no
		// log-mapping, DICE or AGC box.
		m_compsDimax1Ctrls[0] = m_cbDimax1Autolevels;
		m_compsDimax1Ctrls[1] = m_butDimax1Default;
		JPanel inputDimax1CtrlsPane = PanelFactory.createHorizontalComponentPanel(m_compsDimax1Ctrls, separatorIdxCtrl);
		dimax1GBPane.add(inputDimax1CtrlsPane);
		dimax1GBPane.add(new Box.Filler(minSize, maxSize, minSize));
		dimax1GBPane.add(inputDimax1LevelsPane);
		//---------------------------------------------------------------------------
		// add groups to group panel
		m_GroupPanels[0] = dimax2panGBPane;
		// The fill hides and titles groups by these slot numbers, so this order must match it.
		m_GroupPanels[1] = dimax2BitewGBPane;
		m_GroupPanels[2] = dimax1GBPane;
		//---------------------------------------------------------------------------
		// add them all to page
		PanelFactory.createGroupGridbagVertPanel(this, m_GroupPanels, 3);
		// init component values and hide those that are not appropriate for a device
		GetSetAndDisableComponents();
		// Listeners are attached only after the first fill, so the values set into the controls
		// during that fill reach no handler.
		CreateListeners();
	}

	//---------------------------------------------------------------------------
	public void setRichJLabel(RichJLabel label, float fHeight) {
		// Gives the label a white left shadow and a black right shadow, both with arguments 1 and
		// 1, red text, and the current font derived at size fHeight.
		label.setLeftShadow(1, 1, Color.white);
		label.setRightShadow(1, 1, Color.black);
		label.setForeground(Color.red);
		label.setFont(label.getFont().deriveFont(fHeight));
	}

	//---------------------------------------------------------------------------
	void CreateListeners() {
		// Each check box and combo handler writes the new state straight into the sensor data and
		// calls OnRefresh, so the enable and disable rules are recomputed from the model rather
		// than from the control. Calling setSelected on a check box during that refresh fires no
		// action event, so these handlers are not re-entered.
		m_cbPanAutolevels.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				boolean bSel = false;
				// Toggling autolevels and refreshing enables or disables the white, black and
				// gamma row to match.
				if ( m_cbPanAutolevels.isSelected() ) {
					bSel = true;
				}

				m_sensor.m_sensorData.setAutolevels(bSel);
				OnRefresh();
			}
		});
		// log mapping
		m_cbPanLogMapping.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bSel = false;
				if ( m_cbPanLogMapping.isSelected() ) {
					bSel = true;
				}
				// Turning log mapping on enables the curve label and combo on refresh and, for the
				// panoramic group, disables the autolevels box and the level row.
				m_sensor.m_sensorData.setUseLogMapping(bSel);
				OnRefresh();
			}
		});
		// bitewing autolevels
		m_cbBiteAutolevels.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bSel = false;
				if ( m_cbBiteAutolevels.isSelected() ) {
					bSel = true;
				}
				// The bitewing handlers need m_sensorBitew to be non-null, which holds whenever
				// the bitewing group is visible.
				m_sensorBitew.m_sensorData.setAutolevels(bSel);
				OnRefresh();
			}
		});
		// log mapping
		m_cbBiteLogMapping.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bSel = false;
				if ( m_cbBiteLogMapping.isSelected() ) {
					bSel = true;
				}
				m_sensorBitew.m_sensorData.setUseLogMapping(bSel);
				OnRefresh();
			}
		});
		// set defaults for panoramic
		m_butPanDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Defaults go into the sensor data, not the controls. Parsing "0" and "1" gives
				// autolevels off and log mapping on, plus curve index 0, both clip percentages
				// 0.010 and gamma 1.00. The refresh then shows them, with the level row disabled
				// because log mapping is on. Nothing is set in the ini reader until OnOK.
				boolean bSet = Integer.parseInt("0") != 0;
				m_sensor.m_sensorData.setAutolevels(bSet);
				bSet = Integer.parseInt("1") != 0;
				m_sensor.m_sensorData.setUseLogMapping(bSet);
				int nVal = Integer.parseInt("0");
				m_sensor.m_sensorData.setSelectedSCurve(nVal);
				double dVal = Double.parseDouble("0.010");
				m_sensor.m_sensorData.setClipLowPct(dVal);
				dVal = Double.parseDouble("0.010");
				m_sensor.m_sensorData.setClipHighPct(dVal);
				dVal = Double.parseDouble("1.00");
				m_sensor.m_sensorData.setGamma(dVal);

				OnRefresh();
			}
		});
		// set defaults for bitewing
		m_butBiteDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same defaults as the panoramic button, applied to the bitewing sensor.
				boolean bSet = Integer.parseInt("0") != 0;
				m_sensorBitew.m_sensorData.setAutolevels(bSet);
				bSet = Integer.parseInt("1") != 0;
				m_sensorBitew.m_sensorData.setUseLogMapping(bSet);
				int nVal = Integer.parseInt("0");
				m_sensorBitew.m_sensorData.setSelectedSCurve(nVal);
				double dVal = Double.parseDouble("0.010");
				m_sensorBitew.m_sensorData.setClipLowPct(dVal);
				dVal = Double.parseDouble("0.010");
				m_sensorBitew.m_sensorData.setClipHighPct(dVal);
				dVal = Double.parseDouble("1.00");
				m_sensorBitew.m_sensorData.setGamma(dVal);
				OnRefresh();
			}
		});
		// set defaults
		m_butDimax1Default.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Defaults for the older sensor: autolevels off, log mapping on, clip low 0.1 and
				// clip high 0.5, with gamma and curve left as they are. It targets m_sensor, whose
				// values the older group displays.
				boolean bSet = Integer.parseInt("0") != 0;
				m_sensor.m_sensorData.setAutolevels(bSet);
				bSet = Integer.parseInt("1") != 0;
				m_sensor.m_sensorData.setUseLogMapping(bSet);
				double dVal = Double.parseDouble("0.1000");
				m_sensor.m_sensorData.setClipLowPct(dVal);
				dVal = Double.parseDouble("0.5000");
				m_sensor.m_sensorData.setClipHighPct(dVal);
				OnRefresh();
			}
		});
		// fill and listen to c. curve selecting
		m_comboPanCurves.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// The combo index is stored as the selected curve; items are added in curve order
				// from 0 to n-1, so the index equals the curve number.
				JComboBox cb = (JComboBox)e.getSource();
				int nSelIndex = cb.getSelectedIndex();
				m_sensor.m_sensorData.setSelectedSCurve(nSelIndex);
				OnRefresh();
			}
		});
		// bitewing too
		m_comboBiteCurves.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				int nSelIndex = cb.getSelectedIndex();
				m_sensorBitew.m_sensorData.setSelectedSCurve(nSelIndex);
				OnRefresh();
			}
		});
	}

	//---------------------------------------------------------------------------
	void GetSetAndDisableComponents() {
		// and lock components appropriate for device type

		//---------------------------------------------------------------------------
		// get values
		//
		Hashtable hashPan = m_setup.getPanHash();
		// The device name is the key into the panoramic hash.
		String szDeviceName = m_setup.getPanDeviceName();
		// With no device name, or one that is not in the panoramic hash, m_sensor and m_sensorBitew
		// keep their earlier values, which stay null on the first call from createGUI. The groups
		// are hidden so their listeners cannot run.
		if ( szDeviceName == null || hashPan.get(szDeviceName) == null ) {
			System.out.println("PanPage: device name null");
			for (int i=0; i < (NGROUPS - 1); i++) {
				m_GroupPanels[i].setVisible(false);
			}
			return;
		}
		// The device is looked up by name in the panoramic hash.
		CBasePanDevices device = (CBasePanDevices)hashPan.get(szDeviceName);
		// sensor
		m_sensor = device.getPanSensor();
		// bitewing sensor
		m_sensorBitew = device.getBitewSensor();
		// all visible here, namely components ready to be filled in
		// and activated when necessary
		for (int i=0; i < (NGROUPS - 1); i++) {
			// All groups are shown first, then the device branch hides those it does not use;
			// rerunning this on every refresh lets the page follow a change of device type.
			m_GroupPanels[i].setVisible(true);
		}

		// The device type is chosen by substring: any name containing "Dimax1" uses the older
		// group, and every other name found in the hash uses the Dimax2/3 groups.
		if ( szDeviceName.contains("Dimax1")) {
			// Dimax 1
			TitledBorder border = (TitledBorder)m_GroupPanels[2].getBorder();
			// The borders are cast to TitledBorder, so the group panels must have been built with
			// one; the title is rewritten in place on each refresh and includes the device name.
			border.setTitle("Dimax 1"
				+" Sensor Settings for Panoramic device: " + szDeviceName);
			// hide the other ones
			for (int i=0; i < (NGROUPS - 2); i++) {
				// NGROUPS - 2 is 2, so this hides slots 0 and 1 and leaves slot 2 visible.
				m_GroupPanels[i].setVisible(false);
			}
			// fill in the older sensor's group from the panoramic sensor
			m_cbDimax1Autolevels.setSelected(m_sensor.m_sensorData.getAutolevels());
			// White maps to the high clip percentage and black to the low one, the same mapping
			// OnOK uses when reading back.
			m_inpDimax1White.setText(Double.toString(m_sensor.m_sensorData.getClipHighPct()));
			m_inpDimax1Black.setText(Double.toString(m_sensor.m_sensorData.getClipLowPct()));
			m_inpDimax1Gamma.setText(Double.toString(m_sensor.m_sensorData.getGamma()));
		}
		else {
			// Dimax2/3
			// panoramic
			TitledBorder border = (TitledBorder)m_GroupPanels[0].getBorder();
			border.setTitle("Dimax2/3"
				+" Sensor Settings for Panoramic device: " + szDeviceName);
			// bitewing
			border = (TitledBorder)m_GroupPanels[1].getBorder();
			border.setTitle("Dimax2/3"
				+" Bitewing Settings for Panoramic device: " + szDeviceName);
			// hide the other one
			m_GroupPanels[2].setVisible(false);
			// panoramic 1st
			for (int i=0; i < 6; i++) {
				// Every control is first enabled and the curve label and combo disabled; the rules
				// after this only switch things off or, under log mapping, the curve row on.
				// Starting from this known state keeps a refresh from inheriting an earlier
				// refresh's disables.
				m_compsPanLevels[i].setEnabled(true);
				m_compsBiteLevels[i].setEnabled(true);
			}
			for (int i=0; i < 4; i++) {
				m_compsPanCtrls[i].setEnabled(true);
				m_compsBiteCtrls[i].setEnabled(true);
			}
			for (int i=0; i < 2; i++) {
				m_compsPanExtra[i].setEnabled(false);
				m_compsBiteExtra[i].setEnabled(false);
			}
			boolean bLogMapping = m_sensor.m_sensorData.getUseLogMapping();
			boolean bAutoLevels = m_sensor.m_sensorData.getAutolevels();
			m_cbPanLogMapping.setSelected(bLogMapping);
			m_cbPanAutolevels.setSelected(bAutoLevels);
			m_cbPanDICE.setSelected(m_sensor.m_sensorData.getDICE());
			m_cbPanAGC.setSelected(m_sensor.m_sensorData.getAGC());

			// Trace: log mapping on with autolevels off enables the curve row and disables the
			// autolevels box and the level row. Log mapping off with autolevels on leaves the
			// level row enabled and the curve row disabled.
			if (bLogMapping) {
				for (int i=0; i < 2; i++) {
					m_compsPanExtra[i].setEnabled(true);
				}
				// disable white and black selection
				m_cbPanAutolevels.setEnabled(false);
				for (int i=0; i < 6; i++) {
					m_compsPanLevels[i].setEnabled(false);
				}
				// fill scurve selection box if not done already
				if (m_comboPanCurves.getItemCount() < 1) {
					int nCur = m_sensor.m_sensorData.getnSCurves();
					for (int i=0; i < nCur; i++) {
						m_comboPanCurves.addItem(makeObj(m_sensor.m_sensorData.getCurveName(i)));
					}
				}
			}
			// The stored curve index must be below the item count, because setSelectedIndex throws
			// IllegalArgumentException for an index past the end.
			if (m_comboPanCurves.getItemCount() > 0) {
				int nSelCurve = m_sensor.m_sensorData.getSelectedSCurve();
				m_comboPanCurves.setSelectedIndex(nSelCurve);
			}
			// The white, black and gamma text always comes from the sensor.
			// With autolevels off, the fields are disabled.
			m_inpPanWhite.setText(Double.toString(m_sensor.m_sensorData.getClipHighPct()));
			m_inpPanBlack.setText(Double.toString(m_sensor.m_sensorData.getClipLowPct()));
			m_inpPanGamma.setText(Double.toString(m_sensor.m_sensorData.getGamma()));
			if (!bAutoLevels) {
				for (int i=0; i < 6; i++) {
				m_compsPanLevels[i].setEnabled(false);
			}
			}
			// now bitewing, if supplied

			if (m_sensorBitew == null) {
				m_GroupPanels[1].setVisible(false);
				return;	// that's pretty it
			}

			boolean bLogMappingBitew = m_sensorBitew.m_sensorData.getUseLogMapping();
			boolean bAutoLevelsB = m_sensorBitew.m_sensorData.getAutolevels();
			m_cbBiteLogMapping.setSelected(bLogMappingBitew);
			m_cbBiteAutolevels.setSelected(bAutoLevelsB);
			m_cbBiteDICE.setSelected(m_sensorBitew.m_sensorData.getDICE());
			m_cbBiteAGC.setSelected(m_sensorBitew.m_sensorData.getAGC());

			// The bitewing combo is filled whenever it is empty, whatever the log-mapping state.
			if (m_comboBiteCurves.getItemCount() < 1) {
				int nCur = m_sensorBitew.m_sensorData.getnSCurves();
				for (int i=0; i < nCur; i++) {
					m_comboBiteCurves.addItem(makeObj(m_sensorBitew.m_sensorData.getCurveName(i)));
				}
			}
			// Under log mapping the bitewing level row is disabled, but its autolevels box keeps
			// the enabled state set above.
			if (bLogMappingBitew) {
				for (int i=0; i < 2; i++) {
					m_compsBiteExtra[i].setEnabled(true);
				}
				// disable white and black selection
				for (int i=0; i < 6; i++) {
					m_compsBiteLevels[i].setEnabled(false);
				}
				// fill scurve selection box if not done already
				if (m_comboBiteCurves.getItemCount() < 1) {
					int nCur = m_sensorBitew.m_sensorData.getnSCurves();
					for (int i=0; i < nCur; i++) {
						m_comboBiteCurves.addItem(makeObj(m_sensorBitew.m_sensorData.getCurveName(i)));
					}
				}
			}
			if (m_comboBiteCurves.getItemCount() > 0) {
				int nSelCurve = m_sensorBitew.m_sensorData.getSelectedSCurve();
				m_comboBiteCurves.setSelectedIndex(nSelCurve);
			}
			m_inpBiteWhite.setText(Double.toString(m_sensorBitew.m_sensorData.getClipHighPct()));
			m_inpBiteBlack.setText(Double.toString(m_sensorBitew.m_sensorData.getClipLowPct()));
			m_inpBiteGamma.setText(Double.toString(m_sensorBitew.m_sensorData.getGamma()));
			if (!bAutoLevelsB) {
				for (int i=0; i < 6; i++) {
					m_compsBiteLevels[i].setEnabled(false);
				}
			}
		}
	}

	/**
	 * implement IRefreshListener interface
	 */
	public void OnRefresh() {
		// set values (in) and hide/activate relevant components
		GetSetAndDisableComponents();
	}

	/**
	 * write to ini file
	 */
	@Override
	public void OnOK() {
		System.out.println("PanPageIPre - OnOK)");
		// Returns at once when no panoramic sensor has been assigned, which happens when no fill
		// has found a device; nothing is stored then.
		if (m_sensor == null) {
			return;
		}
		boolean bSetAutolevels = false;
		boolean bSetLogMapping = false;
		boolean bSetDICE = false;
		boolean bSetAGC = false;
		double dWhite = 0.0;
		double dBlack = 0.0;
		double dGamma = 1.0;

		String szSection = null;
		String szKey = null;
		// panoramic first
		szSection = "DIMAX2_P";
		// Empty or non-numeric text keeps the sensor's current value.
		dWhite = parseOr(m_inpPanWhite.getText(), m_sensor.m_sensorData.getClipHighPct());
		dBlack = parseOr(m_inpPanBlack.getText(), m_sensor.m_sensorData.getClipLowPct());
		dGamma = parseOr(m_inpPanGamma.getText(), m_sensor.m_sensorData.getGamma());
		bSetAutolevels = m_cbPanAutolevels.isSelected();
		bSetLogMapping = m_cbPanLogMapping.isSelected();
		bSetDICE = m_cbPanDICE.isSelected();
		bSetAGC = m_cbPanAGC.isSelected();
		// the older panoramic sensor has a group and a section of its own
		boolean bOlderSensor = m_sensor instanceof CSensorDimax1;
		if (bOlderSensor) {
			szSection = "DIMAX";
			dWhite = parseOr(m_inpDimax1White.getText(), m_sensor.m_sensorData.getClipHighPct());
			dBlack = parseOr(m_inpDimax1Black.getText(), m_sensor.m_sensorData.getClipLowPct());
			dGamma = parseOr(m_inpDimax1Gamma.getText(), m_sensor.m_sensorData.getGamma());
			bSetAutolevels = m_cbDimax1Autolevels.isSelected();
		}
		// save in local data model structures
		m_sensor.m_sensorData.setClipHighPct(dWhite);
		// and in the ini file
		szKey = "ClipHighPct";
		int nVal;
		// Each value goes first into the sensor data and then to the ini reader under section and
		// key; doubles are written with Double.toString, so 0.010 becomes "0.01".
		m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dWhite));
		m_sensor.m_sensorData.setClipLowPct(dBlack);
		szKey = "ClipLowPct";
		m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dBlack));
		m_sensor.m_sensorData.setGamma(dGamma);
		szKey = "Gamma";
		m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dGamma));
		m_sensor.m_sensorData.setAutolevels(bSetAutolevels);
		szKey = "AutoLevelsEnabled";
		// Booleans are written as 1 or 0, so a checked autolevels box gives "1".
		nVal = bSetAutolevels ? 1 : 0;
		m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
		// the older sensor has no log mapping, DICE, AGC or curve controls and no bitewing sensor
		if (bOlderSensor)
			return;
		m_sensor.m_sensorData.setUseLogMapping(bSetLogMapping);
		szKey = "UseLogarithm";
		nVal = bSetLogMapping ? 1 : 0;
		m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
		m_sensor.m_sensorData.setDICE(bSetDICE);
		// The DICE box is stored under the key LogFilter.
		szKey = "LogFilter";
		nVal = bSetDICE ? 1 : 0;
		m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
		szKey = "Agc";
		m_sensor.m_sensorData.setAGC(bSetAGC);
		nVal = bSetAGC ? 1 : 0;
		m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
		// save selected scurve
		szKey = "SelectedSCurve";
		// The curve index comes from the sensor data, where the combo handler already stored it,
		// not from the combo.
		nVal = m_sensor.m_sensorData.getSelectedSCurve();
		m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

		// bitewing, if present
		if (m_sensorBitew != null) {
			// Bitewing values use the same keys as the panoramic ones, so both sections share one
			// layout.
			szSection = "DIMAX2_B";
			dWhite = parseOr(m_inpBiteWhite.getText(), m_sensorBitew.m_sensorData.getClipHighPct());
			dBlack = parseOr(m_inpBiteBlack.getText(), m_sensorBitew.m_sensorData.getClipLowPct());
			dGamma = parseOr(m_inpBiteGamma.getText(), m_sensorBitew.m_sensorData.getGamma());
			bSetAutolevels = m_cbBiteAutolevels.isSelected();
			bSetLogMapping = m_cbBiteLogMapping.isSelected();
			bSetDICE = m_cbBiteDICE.isSelected();
			bSetAGC = m_cbBiteAGC.isSelected();
			// save in local data model structures
			m_sensorBitew.m_sensorData.setClipHighPct(dWhite);
			// and in the ini file
			szKey = "ClipHighPct";
			m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dWhite));
			m_sensorBitew.m_sensorData.setClipLowPct(dBlack);
			szKey = "ClipLowPct";
			m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dBlack));
			m_sensorBitew.m_sensorData.setGamma(dGamma);
			szKey = "Gamma";
			m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dGamma));
			m_sensorBitew.m_sensorData.setAutolevels(bSetAutolevels);
			szKey = "AutoLevelsEnabled";
			nVal = bSetAutolevels ? 1 : 0;
			m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
			m_sensorBitew.m_sensorData.setUseLogMapping(bSetLogMapping);
			szKey = "UseLogarithm";
			nVal = bSetLogMapping ? 1 : 0;
			m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
			m_sensorBitew.m_sensorData.setDICE(bSetDICE);
			szKey = "LogFilter";
			nVal = bSetDICE ? 1 : 0;
			m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
			szKey = "Agc";
			m_sensorBitew.m_sensorData.setAGC(bSetAGC);
			nVal = bSetAGC ? 1 : 0;
			m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
			// save selected scurve
			szKey = "SelectedSCurve";
			nVal = m_sensorBitew.m_sensorData.getSelectedSCurve();
			m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));
		}
	}
	// helper for sCurve combobox
	private Object makeObj(final String item)  {
	    // Wraps the name in an object whose toString returns it, which is what the combo displays.
	    // Because equals is identity, two curves with the same name still stay distinct items.
	    return new Object() { public String toString() { return item; } };
	}

	//---------------------------------------------------------------------------
	public static void main(String[] args) {
	}

}
