/*
 * A settings page with two groups of inputs: a gamma value for the color preview, and the spacing
 * between slices, made of a mode radio choice plus background color %, distance in mm and line
 * color %. Construction builds the layout, fills the fields from the ETHERNET_PROMAX section of
 * the setup's ini reader, and then wires the two default buttons. OnOK writes the field texts back
 * to the same keys. OnRefresh does nothing. The reader must be taken from the setup before
 * createGUI runs, because loading the fields reads from it.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;
import jallanex.uitools.UITools;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CPagePan  extends CBasePagePanel implements IRefreshListener {
	
	CSetup m_setup = null;
	CSensorCfgData m_cfgData = null;
	RxIniReader m_reader = null;
	
	/**
	 * Sizes m_GroupPanels and is also passed as the panel count to createGroupGridbagVertPanel, so
	 * the two must stay equal.
	 */
	final int NGROUPS = 3;

	JPanel m_GroupPanels[] = new JPanel[NGROUPS];
	
	// Group 1
	final String DEFAULT = "Set Defaults"; // common string for button for all groups
	
	final String COLORGUIGB = "ProMax Color GUI Preview";
	JButton	m_butColorDefault = new JButton(DEFAULT);
	final String MIDTONES = "Midtones (Gamma):";
	JTextField m_inpGamma = new JTextField("...");

	// Group 2
	final String SLICEGB = "Space between slices";

	JButton	m_butSliceDefault = new JButton(DEFAULT);
	final String BGCOLOR = "Bg Color%:";
	final String DISTANCE = "Distance mm:";
	final String LINECOLOR = "Line Color %:";
	private JRadioButton m_rbuttLines[];
	private JTextField m_inpBGCol = new JTextField("...");
	private JTextField m_inpDistance = new JTextField("...");
	private JTextField m_inpLineColor = new JTextField("...");

	/**
	 * Six cells of the slice row, in order: the radio panel, four column panels, and the default
	 * button.
	 */
	JComponent  m_sliceComps[] = new JComponent[6];
		
	public CPagePan(CSetup setup)
	{
		super();
		// Registers this page for refresh callbacks, which OnRefresh ignores.
		AddRefreshListener(this);
		m_setup = setup;
		m_reader = m_setup.m_IniReader;
		// Must come after m_reader is assigned, since createGUI ends by calling setINIValues.
		createGUI();
	}

	@Override
	public void OnRefresh() {
		// nothing to refresh on this page
	}
	
	void createGUI(){
		m_cfgData = new CSensorCfgData();
		
		setLayout(new GridLayout(4, 0));
		setBorder(BorderFactory.createEmptyBorder(25,25,25,25) );
		
		// arrays to use in setting up groups
		boolean horLineArr[] = new boolean[]{true,true,false,true,false};
		// Flags passed to each of the four column panels in group 2.
		boolean verLineArr[] = new boolean[]{true,true,true,false};
		Dimension minHorSize = new Dimension(150,1);
		Dimension maxHorSize = new Dimension(160,3);
		
		Dimension minSize = new Dimension(0,5);
		Dimension maxSize = new Dimension(0,10);

		// Group 1 ------------------------------------------------
		JPanel colorGBPane = PanelFactory.createGroupGridVertPanel(COLORGUIGB,1);
		JLabel labelMidtones = new JLabel(MIDTONES);
		JComponent colorComp[] = new JComponent[5];
		colorComp[0] = labelMidtones;
		// Fixes the gamma field at 60x18 so it does not stretch with the grid.
		setPreferredSizeTxt(60,18,m_inpGamma);
		colorComp[1] = m_inpGamma;
		JPanel fillerc = new JPanel();
        fillerc.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
        colorComp[2] = fillerc;
        colorComp[3] = fillerc;
		colorComp[4] = m_butColorDefault;
 		JPanel rowPane = PanelFactory.createHorizontalComponentPanel(colorComp,horLineArr);
 		colorGBPane.add(rowPane);
 		
 		// Group 2 ------------------------------------------------
 		JPanel sliceGBPane = PanelFactory.createGroupGridVertPanel(SLICEGB,1);	

		// The array index is the SliceSpaceMode value kept in the ini file: 0 is Normal, 1 is Gray
		// and 2 is Lines. Both setINIValues and OnOK depend on this order.
		m_rbuttLines = new JRadioButton[3];
		m_rbuttLines[0] = new JRadioButton("Normal");
		m_rbuttLines[1] = new JRadioButton("Gray");
		m_rbuttLines[2] = new JRadioButton("Lines");
		JPanel linesRadioGr = PanelFactory.createRadioButtonPanel("",m_rbuttLines);
	
		// columns of labels and text boxes, padded with empty labels for vertical alignment
 		JLabel labelBGCol = new JLabel(BGCOLOR);	
		JLabel labelDistance = new JLabel(DISTANCE);
		JPanel filler = new JPanel();
        filler.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
        
        JComponent rows2[] = new JComponent[3];
		// The empty label fills the top row so that the labels in this column line up with the
		// text fields of the next column. For example, Bg Color sits in row 1 beside m_inpBGCol,
		// and Distance sits in row 2 beside m_inpDistance.
		JLabel labelEmpty21 = new JLabel("");
		rows2[0] = labelEmpty21;
		rows2[1] = labelBGCol;
		rows2[2] = labelDistance;
	    JPanel vertPan2 = PanelFactory.createVerticalComponentPanel(rows2,verLineArr);

		JComponent rows3[] = new JComponent[3];
		JLabel labelEmpty31 = new JLabel("");
		rows3[0] = labelEmpty31;
		setPreferredSizeTxt(60,18,m_inpBGCol);
		rows3[1] = m_inpBGCol;
		setPreferredSizeTxt(60,18,m_inpDistance);
		rows3[2] = m_inpDistance;
		JPanel vertPan3 = PanelFactory.createVerticalComponentPanel(rows3,verLineArr);
		
		JLabel labelLineCol = new JLabel(LINECOLOR);
		JLabel labelEmpty41 = new JLabel(""); // separate empty labels for each placeholder cell
		JLabel labelEmpty42 = new JLabel("");
		JComponent rows4[] = new JComponent[3];
		rows4[0] = labelEmpty41;
		rows4[1] = labelEmpty42;
		rows4[2] = labelLineCol;
		JPanel vertPan4 = PanelFactory.createVerticalComponentPanel(rows4,verLineArr);
	   
		JComponent rows5[] = new JComponent[3];
		JLabel labelEmpty51 = new JLabel("");
		JLabel labelEmpty52 = new JLabel("");
		rows5[0] = labelEmpty51;
		rows5[1] = labelEmpty52;
		setPreferredSizeTxt(60,18,m_inpLineColor);		
		rows5[2] = m_inpLineColor;
		JPanel vertPan5 = PanelFactory.createVerticalComponentPanel(rows5,verLineArr);
		
		m_sliceComps[0] = linesRadioGr;
		m_sliceComps[1] = vertPan2;
		m_sliceComps[2] = vertPan3;
		m_sliceComps[3] = vertPan4;
		m_sliceComps[4] = vertPan5;
		m_sliceComps[5] = m_butSliceDefault;
		   
		JPanel row1Pane = PanelFactory.createHorizontalComponentPanel(m_sliceComps,horLineArr);
 		sliceGBPane.add(row1Pane);	 		
 		
 		m_GroupPanels[0] = colorGBPane;
 		m_GroupPanels[1] = sliceGBPane;
 		
 		JPanel fillerV = new JPanel();
        fillerV.add(new Box.Filler(minSize, maxSize, minSize));
 		m_GroupPanels[2] = filler;
 		PanelFactory.createGroupGridbagVertPanel(this,m_GroupPanels,NGROUPS); // this jpanel holds new group panel
 		// Fields are filled only after every text field and radio button exists, and listeners are
 		// added last.
 		setINIValues();
 		CreateListeners();
	}
	public void setINIValues(){
 		String strValue = m_reader.getParameter("ETHERNET_PROMAX", "ColorGUIPreviewGamma",
 				"0.5");
 		m_inpGamma.setText(strValue);
 		
		strValue = m_reader.getParameter("ETHERNET_PROMAX", "SliceSpaceMode",
				"0");
		// Integer.decode also accepts hex such as 0x1. The result indexes m_rbuttLines directly,
		// so only 0, 1 or 2 select a button. Any other number throws
		// ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
		int nInitVal = Integer.decode(strValue);
		m_rbuttLines[nInitVal].setSelected(true);
		
		strValue = m_reader.getParameter("ETHERNET_PROMAX", "SliceSpacemm",
				"1.0");
		// Gamma and distance are shown exactly as stored, with no parsing or range check.
		m_inpDistance.setText(strValue);
		
		strValue = m_reader.getParameter("ETHERNET_PROMAX", "SliceSpaceBgColor",
				"50");
		// Decoded and then clamped before display. For example, a stored 150 is shown as "100",
		// and -5 is shown as "0".
		nInitVal = Integer.decode(strValue);
		if (nInitVal < 0) // clamp to 0..100
			nInitVal = 0;
		if (nInitVal > 100)
			nInitVal = 100;
		m_inpBGCol.setText(Integer.toString(nInitVal));

		strValue = m_reader.getParameter("ETHERNET_PROMAX", "SliceSpaceLineColor",
				"50");
		nInitVal = Integer.decode(strValue);
		if (nInitVal < 0) // clamp to 0..100
			nInitVal = 0;
		if (nInitVal > 100)
			nInitVal = 100;
		m_inpLineColor.setText(Integer.toString(nInitVal));
	}
	public void CreateListeners()
	{
		// Restores gamma to "0.5", the same value setINIValues falls back to when the key is
		// absent.
		m_butColorDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_inpGamma.setText("0.5");
			}
		});
		m_butSliceDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String strValue = "0";
				// Decoding "0" gives 0, so the Normal button is the one selected.
				int nSel = Integer.decode(strValue);

			    // Sets every button explicitly, so only index nSel ends up selected whether or not
			    // the buttons share a group.
			    for (int nn = 0; nn < 3; nn++)
			    {
			      if (nn == nSel)
			        m_rbuttLines[nn].setSelected(true);
					else
			        m_rbuttLines[nn].setSelected(false);
			    }
			    // These match the fallback values used by setINIValues: 50, 50 and 1.0.
			    m_inpBGCol.setText("50");
			    m_inpLineColor.setText("50");
			    m_inpDistance.setText("1.0");
			}
		});

 
	}
   
	// fixes a text field's size by setting its minimum, preferred, maximum and current size
	public void setPreferredSizeTxt(int nWidth,int nHeight,JTextField panel)
	{
		// Overwrites the width and height of the returned Dimension, then passes that same object
		// to all four setters. As a result, minimum, preferred, maximum and current size are all
		// nWidth x nHeight.
		Dimension gd = panel.getMinimumSize();
		gd.width = nWidth;
		gd.height = nHeight;
		panel.setMinimumSize(gd);
		panel.setPreferredSize(gd);
		panel.setMaximumSize(gd);
		panel.setSize(gd);
	}
	
	public void OnOK()
	{
		System.out.println("PagePan - OnOK)");
		
		// Values are written as typed. The 0..100 clamp in setINIValues applies only when loading,
		// so an out-of-range color saved here is clamped again on the next load.
		m_reader.setParameter("ETHERNET_PROMAX", "ColorGUIPreviewGamma",
				m_inpGamma.getText()); 
		 
	    // Writes the index of a selected button. If none is selected the key keeps its old value,
	    // and if several are selected the highest index is written last.
	    for (int nn = 0; nn < 3; nn++)
	    {
	      if (m_rbuttLines[nn].isSelected())
				m_reader.setParameter("ETHERNET_PROMAX", "SliceSpaceMode",
						Integer.toString(nn));
	    }
		m_reader.setParameter("ETHERNET_PROMAX", "ColorGUIPreviewGamma",
				m_inpGamma.getText()); 
		m_reader.setParameter("ETHERNET_PROMAX", "SliceSpacemm",
				m_inpDistance.getText()); 
		m_reader.setParameter("ETHERNET_PROMAX", "SliceSpaceBgColor",
				m_inpBGCol.getText()); 
		m_reader.setParameter("ETHERNET_PROMAX", "SliceSpaceLineColor",
				m_inpLineColor.getText()); 

		return;
	}
   	/**
   	 * A standalone harness that shows the page in a frame, using a freshly built CSetup.
   	 */
   	public static void main(String[] args) {
 		
		CSetup setup = new CSetup();

		 //Set look and feel.
        UITools.setSystemLookAndFeel();

		//Create and set up the window.
        JFrame frame = new JFrame("'Pan Settings' Page Unit Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 800);
		
        //Create and set up the content pane.
        CPagePan cpagepan = new CPagePan(setup);
        // pack later resizes the frame to the preferred sizes, so this size matters only until
        // then.
        cpagepan.setSize(800,600); // initially set to default size, allow Window to control size from that point on
        cpagepan.setVisible(true);
        frame.setContentPane(cpagepan);
		
        //Display the window.
 		frame.pack(); // Causes this Window to be sized to fit the preferred size and layouts of its subcomponents.
        frame.setVisible(true);

 	 }
}
