package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings page for the three ProSensor auto exposure thresholds S0, S1 and S2. It edits section
 * "PROSENSOR" through the shared ini reader in CSetup.
 */
public class CPageProSensor extends CBasePagePanel {

	// private member vars:
	CSetup m_setup = null; // data holding all settings
	RxIniReader m_reader = null; // ini reader data
	CSensorCfgData m_cfg = null; // only parameter data of interest here

	final String INSTALLGROUP = "Auto Exposure Thresholds Values"; // groupbox
																	// title
	final String PROSENSOR = "ProSensor (S series)";
	final String S0 = "S0: ";
	final String S1 = "S1: ";
	final String S2 = "S2: ";
	final String RANGE = " (Range: 0...4095) ";
	final String SETDEFAULT = "Set Defaults";

	final int NGBROWS = 4;

	// resets the spinners to their defaults
	JButton m_butDefault = new JButton(SETDEFAULT);

	// row2 3 spinners in group
	JSpinner m_spinS0 = null;
	JSpinner m_spinS1 = null;
	JSpinner m_spinS2 = null;

	// spinner data models
	SpinnerNumberModel m_spinnerModelS0 = null;
	SpinnerNumberModel m_spinnerModelS1 = null;
	SpinnerNumberModel m_spinnerModelS2 = null;

	// private member vars END

	// constructor
	public CPageProSensor(CSetup dataSetup)
	{
		m_setup = dataSetup;
		m_cfg = new CSensorCfgData(); // only the data we edit here

		// use the reader for edit from datasetup
		m_reader = CSetup.m_IniReader;

		createGUI();

	} // constructor

	// create the GUI
	void createGUI()
	{
		// Zero columns lets GridLayout derive the column count from the 4 rows.
		this.setLayout(new GridLayout(NGBROWS, 0));

		this.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

		// thresholds groupbox
		JPanel GBPane = PanelFactory.createGroupGridVertPanel(INSTALLGROUP, NGBROWS); // gridlayout
																						// panel

		// row 1 label
		JLabel labelProSensor = new JLabel(PROSENSOR);

		// row 2 labels, and spinner
		JLabel labelS0 = new JLabel(S0);
		JLabel labelS1 = new JLabel(S1);
		JLabel labelS2 = new JLabel(S2);
		JLabel labelRange = new JLabel(RANGE);

		
		// component arrays per row
		final int NCOLS1 = 1;
		final int NCOLS2 = 8;
		JComponent[] compsRow1 = new JComponent[NCOLS1];
		JComponent[] compsRow2 = new JComponent[NCOLS2];
		

		// s0
		int nMin = Integer.decode("0");
		int nMax = Integer.decode("4095");
		String strValue = m_reader.getParameter("PROSENSOR", "AutoExpThresholdS0", "30");
		// Integer.decode also accepts hex ("0x..") or octal (leading 0) text, and it throws
		// NumberFormatException on anything else. SpinnerNumberModel throws
		// IllegalArgumentException when the stored value lies outside 0...4095, so an out-of-range
		// ini entry stops page construction.
		int nInitVal = Integer.decode(strValue);
		// x, min, max, step
		m_spinnerModelS0 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1);

		// s1
		strValue = m_reader.getParameter("PROSENSOR", "AutoExpThresholdS1", "30");
		nInitVal = Integer.decode(strValue);
		// x, min, max, step
		m_spinnerModelS1 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1);

		// s2
		strValue = m_reader.getParameter("PROSENSOR", "AutoExpThresholdS2", "50");
		nInitVal = Integer.decode(strValue);
		// x, min, max, step
		m_spinnerModelS2 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1);

		// row2 3 spinners in group
		m_spinS0 = new JSpinner(m_spinnerModelS0);
		m_spinS1 = new JSpinner(m_spinnerModelS1);
		m_spinS2 = new JSpinner(m_spinnerModelS2);

		// add all to component arrays
		compsRow1[0] = labelProSensor; 

		// Row2 components
		compsRow2[0] = labelS0;
		compsRow2[1] = m_spinS0;
		compsRow2[2] = labelS1;
		compsRow2[3] = m_spinS1;
		compsRow2[4] = labelS2;
		compsRow2[5] = m_spinS2;
		compsRow2[6] = labelRange;
		compsRow2[7] = m_butDefault;

		
		// final filler
		Dimension minHorSizeFill = new Dimension(50, 15);
		Dimension maxHorSizeFill = new Dimension(70, 30);
		JPanel filler = new JPanel();
		filler.add(new Box.Filler(minHorSizeFill, maxHorSizeFill, minHorSizeFill));

		// create the row panels
		final int NSEPARATORS = NCOLS2;
		// The same flag array is passed for both rows, so it is sized to the longer row (8). Flags
		// 0, 2, 4 and 6 mark the label positions S0, S1, S2 and Range.
		boolean[] separatorIdx = new boolean[NSEPARATORS]; // all false
		separatorIdx[0] = true;
		separatorIdx[2] = true;
		separatorIdx[4] = true;
		separatorIdx[6] = true;
		

		// Row 1 has only one component, so only the first flag can apply to it.
		JPanel Row1Pane = PanelFactory.createHorizontalComponentPanel(compsRow1, separatorIdx);
		JPanel Row2Pane = PanelFactory.createHorizontalComponentPanel(compsRow2, separatorIdx);
		

		GBPane.add(Row1Pane);
		GBPane.add(Row2Pane);
		// The filler takes the third of the 4 group rows and keeps the two content rows from
		// stretching.
		GBPane.add(filler);

		// add subpanels to edge panel
		this.add(GBPane);

		// ChangeListeners
		m_spinS0.addChangeListener(new ChangeListener() {
			// This only echoes the new value to stdout, and nothing is stored at this point.
			public void stateChanged(ChangeEvent e)
			{
				Number nNum = m_spinnerModelS0.getNumber();
				int nVal = nNum.intValue();
				System.out.println(Integer.toString(nVal));
			}
		}); // addChangeListener

		m_spinS1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				Number nNum = m_spinnerModelS1.getNumber();
				int nVal = nNum.intValue();
				System.out.println(Integer.toString(nVal));
			}
		}); // addChangeListener

		m_spinS2.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				Number nNum = m_spinnerModelS2.getNumber();
				int nVal = nNum.intValue();
				System.out.println(Integer.toString(nVal));
			}
		}); // addChangeListener

		// add ActionListeners
		m_butDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// These defaults must stay equal to the fallback values used when the ini keys are
				// missing (30, 30, 50). Otherwise "Set Defaults" and a fresh ini give different
				// thresholds.
				String strValue = "30";
				int nInitVal = Integer.decode(strValue);
				// setValue fires the spinner's change listeners, so each reset value is also
				// printed.
				m_spinnerModelS0.setValue(nInitVal);

				strValue = "30";
				nInitVal = Integer.decode(strValue);
				m_spinnerModelS1.setValue(nInitVal);

				strValue = "50";
				nInitVal = Integer.decode(strValue);
				m_spinnerModelS2.setValue(nInitVal);
			}
		}); // m_butDefault.addActionListener(new ActionListener()

	} // createGUI()

	@Override
	public void OnOK()
	{
		System.out.println("PageProSensor - OnOK)");
		// extracting the values from the models and storing them in the ini

		int nVal = m_spinnerModelS0.getNumber().intValue();
		m_reader.setParameter("PROSENSOR", "AutoExpThresholdS0", Integer.toString(nVal));

		nVal = m_spinnerModelS1.getNumber().intValue();
		m_reader.setParameter("PROSENSOR", "AutoExpThresholdS1", Integer.toString(nVal));

		nVal = m_spinnerModelS2.getNumber().intValue();
		m_reader.setParameter("PROSENSOR", "AutoExpThresholdS2", Integer.toString(nVal));

	} // OnOK()

	public static void main(String args[])
	{

	} // main()

} // class CPageProSensor
