/*
 * Builds a settings page for sensor exposure out of three stacked group boxes: exposure mode radio
 * buttons, auto-exposure threshold spinners for two sensor series, and spinners for exposure and
 * preheat time. The constructor prepares the two time lists. createGUI then reads initial values
 * through the shared ini reader, lays out the rows, applies the enable state and attaches the
 * listeners. The listeners keep the two radio buttons opposite, enable the threshold rows only in
 * auto mode, and restore fixed defaults. OnOK writes every value back to the DIXI_PARAMETERS
 * section, with times converted from seconds to milliseconds.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// =========================================================================== //
public class CPageDixi extends CBasePagePanel {
	/**
	 * Setup passed to the constructor; only its ini reader is used.
	 */
	CSetup  m_setup = null;
	/**
	 * Ini reader taken from the setup; createGUI reads initial values from it and OnOK writes
	 * every value back to it.
	 */
	RxIniReader m_reader = null;
	/**
	 * Only its exposure time table is used, to build the exposure time list in the constructor.
	 */
	CSensorCfgData m_cfg = null;
	final String SETDEFAULT = "Set Defaults"; 
	
	final int NGROUPS=3;
	/**
	 * Holds the three group boxes in display order (exposure mode, thresholds, synchronisation)
	 * for the final layout call; its length is NGROUPS.
	 */
	JPanel[] m_GroupPanels = new JPanel[NGROUPS];
	
	final String EXPOSUREGROUP = "Exposure Mode";
	JRadioButton m_radAutoExp = new JRadioButton("Auto Exposure");
	JRadioButton m_radSync = new JRadioButton("Sync Cable Exposure (with PCI or Ethernet interface)");
	JButton m_butDefaultExp = new JButton(SETDEFAULT);
	 
	/**
	 * All eight components of the B threshold row, kept as a field so GetSetAndDisableComponents
	 * can enable or disable the whole row, labels and default button included. Every slot must be
	 * filled before that method runs.
	 */
	JComponent[] m_compsRow2SpinB = new JComponent[8];
    JComponent[] m_compsRow4SpinA = new JComponent[8];


    final String THRESHGROUP = "Auto Exposure Thresholds Values";
    /**
     * Matches the five adds to the threshold pane: B series label, B spinners, a filler, A series
     * label, A spinners.
     */
    final int NGBROWS=5;
       
    final String DIXI2SERIES = "Dixi2/3 Sensors (B series)";
    final String B0 = "B0: ";
    final String B1 = "B1: ";
    final String B2 = "B2: ";
    final String RANGE = " (Range: 0...4095) ";
    final String RANGEA = " (Range: 0...255) ";

    JButton m_butDefaultB = new JButton(SETDEFAULT);
    JSpinner m_spinB0 = null;
    JSpinner m_spinB1 = null;
    JSpinner m_spinB2 = null;
    
    SpinnerNumberModel m_spinnerModelB0 = null;
    SpinnerNumberModel m_spinnerModelB1 = null;
    SpinnerNumberModel m_spinnerModelB2 = null;

    final String DIXISERIES = "Dixi1 Sensors (A series)";
    JButton m_butDefaultA = new JButton(SETDEFAULT);

    JSpinner m_spinA0 = null;
    JSpinner m_spinA1 = null;
    JSpinner m_spinA2 = null;
    final String A0 = "A0: ";
    final String A1 = "A1: ";
    final String A2 = "A2: ";
    
    SpinnerNumberModel m_spinnerModelA0 = null;
    SpinnerNumberModel m_spinnerModelA1 = null;
    SpinnerNumberModel m_spinnerModelA2 = null;
    
    final String SYNCROGROUP = "Syncronisation Settings";
    JSpinner m_spinExpTime = null;
    final String EXPTIME = "Exposure Time (s): ";
    final String PREHEATTIME = "  Preheat Time (s): ";
    JLabel m_labelExpTime = new JLabel(EXPTIME);
    final String RANGEEXPT = "(Range 0.01...2.0 s)";
    JLabel m_labelExpRange = new JLabel(RANGEEXPT);
    SpinnerListModel m_spinnerModelExpTime = null;
    
    /**
     * Seconds values parallel to the exposure list strings; entry i is table entry i divided by
     * 1000.
     */
    double[] m_dExpTimes = null;
    
    JSpinner m_spinPreheatTime = null;
    JLabel m_labelPreheatTime = new JLabel(PREHEATTIME);
    final String RANGEPREHT = "(Range 0.01...1.5 s)";
    JLabel m_labelPrehRange = new JLabel(RANGEPREHT);
    JButton m_butDefaultSyncro = new JButton(SETDEFAULT); 
    SpinnerListModel m_spinnerModelPreheatTime = null;
    /**
     * Preheat values in seconds, parallel to the preheat list strings.
     */
    double[] m_dPreheatTimes = null;
   
    // ------------------------------------------------------------------------
    public CPageDixi(CSetup dataSetup){
        super();
        
        m_setup = dataSetup;
         m_cfg = new CSensorCfgData();
        
        // One list entry per table value; a table value of 500, for example, gives 0.5 and the
        // string "0.500" (width 5, three decimals). Locale.US forces a dot separator, so these
        // strings match the ones built in createGUI and the default button, and Double.parseDouble
        // can read them back in OnOK.
        int nSize= m_cfg.gExpTimeTable.length;
        m_dExpTimes  = new double[nSize];
        String[] szList = new String[nSize];
   
       	for(int i=0; i<nSize; i++) {
       		m_dExpTimes[i] = (double)m_cfg.gExpTimeTable[i]/1000.0;
            szList[i] = String.format(Locale.US, "%1$5.3f", m_dExpTimes[i]); 	
        }
       	m_spinnerModelExpTime = new SpinnerListModel(szList);

  	
        // Preheat choices are generated rather than read from a table: fixed 0.01 s steps below
        // 1.5 s, shown by the range label.
        double dStep = 0.01;
        // The entry count is the quotient truncated to int. Entries start at 0.01 and grow by 0.01
        // each. Repeated addition builds up a small binary error that three-decimal formatting
        // hides, so the 50th entry still formats as "0.500".
        int nSize2 = (int)(1.49/dStep); 
		m_dPreheatTimes  = new double[nSize2];
		m_dPreheatTimes [0] = 0.01;
       	String[] szList2 = new String[nSize2];
       	szList2[0] = String.format(Locale.US, "%1$5.3f", m_dPreheatTimes[0]);
       	
       	for(int i=1; i<nSize2; i++) {
       		m_dPreheatTimes[i] = m_dPreheatTimes[i-1] + dStep;
       		szList2[i] = String.format(Locale.US, "%1$5.3f", m_dPreheatTimes [i]); 
        }
		m_spinnerModelPreheatTime = new SpinnerListModel(szList2); 
       
       
        // Must be taken before createGUI, which reads every initial value through it.
        m_reader = m_setup.m_IniReader;
        
        
        createGUI();
    }
    
    // ------------------------------------------------------------------------
    void createGUI(){
        setLayout(new GridLayout(4,0));
        setBorder(BorderFactory.createEmptyBorder(25,25,25,25));
        
        
        // =====================================
        // Row separator
        boolean [] separatorIdx = {true,false,
        						   true,false,
        						   true,false,
        						   true,false};

     	// Filler bounds shared by the horizontal gaps in the exposure row, between the threshold
     	// rows and in the preheat row.
     	Dimension minHorSizeFill   = new Dimension(50, 5); 
   		Dimension maxHorSizeFill   = new Dimension(70, 10);
        
        // ==================================================
        // Exposure group box
        JPanel ExposureModeGBPane = PanelFactory.createGroupGridVertPanel(EXPOSUREGROUP, 1);
        // create the components of the first row
    	JComponent[] compsRowExp = new JComponent[4];

        JPanel fillerExp = new JPanel();
        fillerExp.add(new Box.Filler(minHorSizeFill, maxHorSizeFill,
        						  minHorSizeFill));
    	// A single row: the two mode buttons, a gap, and the default button that resets the mode.
    	compsRowExp[0] = m_radAutoExp;
        compsRowExp[1] = m_radSync;
        compsRowExp[2] = fillerExp;
        compsRowExp[3] = m_butDefaultExp;
                
        JPanel Row1PaneExp = 
          		PanelFactory.createHorizontalComponentPanel(compsRowExp, separatorIdx);
       
        ExposureModeGBPane.add(Row1PaneExp);
        
        // ==================================================
        // Thresholds group box
        JPanel ThresholdGBPane = PanelFactory.createGroupGridVertPanel(THRESHGROUP, NGBROWS);
        
    	JLabel labelDixi2Sensor = new JLabel(DIXI2SERIES);   	
    	JLabel labelB0 = new JLabel(B0);
    	JLabel labelB1 = new JLabel(B1);
    	JLabel labelB2 = new JLabel(B2);  
    	JLabel labelRange = new JLabel(RANGE);  
        
    	JComponent[] compsRow1 = new JComponent[1];	
    	JComponent[] compsRow3 = new JComponent[1];	
    	
    	// B0
       	int nMin = Integer.decode("0");
       	int nMax = Integer.decode("4095");
	   
       	String strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdB0", 
                                                  		 		 				"320");
        // Integer.decode also accepts hex ("0x...") and leading-zero octal forms, so a stored
        // "0400" would be read as 256. A non-numeric value throws NumberFormatException here,
        // which is not caught, so page construction stops.
        int nInitVal = Integer.decode(strValue);
    	// SpinnerNumberModel throws IllegalArgumentException when the initial value lies outside
    	// 0..4095; the B values are not clamped first, so an out-of-range stored value also stops
    	// construction.
    	m_spinnerModelB0 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1);    	
              
	   // B1
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdB1", 
                                                   		  "410");
	   nInitVal = Integer.decode(strValue);
	   m_spinnerModelB1 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1); 
	   
	   // B2
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdB2", 
                                                           "550");
	   nInitVal = Integer.decode(strValue);
       m_spinnerModelB2 = new SpinnerNumberModel(nInitVal, nMin, nMax, 1);   
	    
       
       // Each spinner wraps its own model; the listeners and OnOK read values from the models, not
       // from the spinners.
       m_spinB0 = new JSpinner(m_spinnerModelB0);
	   m_spinB1 = new JSpinner(m_spinnerModelB1);
	   m_spinB2 = new JSpinner(m_spinnerModelB2);
	   

     	// Row order defines what GetSetAndDisableComponents toggles: the label, spinner pairs for
     	// B0..B2, the range label and the default button.
     	compsRow1[0] = labelDixi2Sensor;        
        m_compsRow2SpinB[0] = labelB0;
        m_compsRow2SpinB[1] = m_spinB0;
        m_compsRow2SpinB[2] = labelB1;
        m_compsRow2SpinB[3] = m_spinB1;
        m_compsRow2SpinB[4] = labelB2;
        m_compsRow2SpinB[5] = m_spinB2;
        m_compsRow2SpinB[6] = labelRange;
        m_compsRow2SpinB[7] = m_butDefaultB;
        
        
        // A series
    	JLabel labelA0 = new JLabel(A0);
    	JLabel labelA1 = new JLabel(A1);
    	JLabel labelA2 = new JLabel(A2);
    	JLabel labelRangeA = new JLabel(RANGEA);
    	JLabel labelDixiSensor = new JLabel(DIXISERIES); 
    	
       	// The A-series spinners use 0..255 bounds, matching the RANGEA
       	// text placed on their row. A higher value saved under the former 0..4095 bounds is read
       	// as 255, so the page can still be built.
       	int nMinA=Integer.decode("0");
       	int nMaxA=Integer.decode("255");
	   
       	strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdA0", 
                     						 				 "190");
        // Only the upper bound is clamped: a stored 300 becomes 255, while a negative value still
        // makes the model constructor throw.
        nInitVal = Math.min(Integer.decode(strValue), nMaxA);
    	m_spinnerModelA0 = new SpinnerNumberModel(nInitVal, nMinA, nMaxA, 1);    	
              
	   // A1
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdA1", 
                  		 											    "195");
	   nInitVal = Math.min(Integer.decode(strValue), nMaxA);
	   m_spinnerModelA1 = new SpinnerNumberModel(nInitVal, nMinA, nMaxA, 1); 
	   
	   // A2
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpThresholdA2", 
                                                           "200");
	   nInitVal = Math.min(Integer.decode(strValue), nMaxA);
       m_spinnerModelA2 = new SpinnerNumberModel(nInitVal, nMinA, nMaxA, 1);
	    
       
       m_spinA0 = new JSpinner(m_spinnerModelA0);
	   m_spinA1 = new JSpinner(m_spinnerModelA1);
	   m_spinA2 = new JSpinner(m_spinnerModelA2);
	   
	   
	   compsRow3[0] = labelDixiSensor;        
       m_compsRow4SpinA[0] = labelA0;
       m_compsRow4SpinA[1] = m_spinA0;
       m_compsRow4SpinA[2] = labelA1;
       m_compsRow4SpinA[3] = m_spinA1;
       m_compsRow4SpinA[4] = labelA2;
       m_compsRow4SpinA[5] = m_spinA2;
       m_compsRow4SpinA[6] = labelRangeA;
       m_compsRow4SpinA[7] = m_butDefaultA;

       
       JPanel filler = new JPanel();
       filler.add(new Box.Filler(minHorSizeFill, maxHorSizeFill,
       						  minHorSizeFill) );
       
       // Every row passes the same separator flag array, whatever its component count.
       JPanel Row1Pane = 
         		PanelFactory.createHorizontalComponentPanel(compsRow1, separatorIdx);
       JPanel Row2Pane = 
       		PanelFactory.createHorizontalComponentPanel(m_compsRow2SpinB, separatorIdx);
       JPanel Row3Pane = 
          		PanelFactory.createHorizontalComponentPanel(compsRow3, separatorIdx);
       JPanel Row4Pane = 
      		PanelFactory.createHorizontalComponentPanel(m_compsRow4SpinA, separatorIdx);
       
       
       ThresholdGBPane.add(Row1Pane);
       ThresholdGBPane.add(Row2Pane);
       // The filler sits between the B and A rows, the third of the five threshold rows.
       ThresholdGBPane.add(filler);
       ThresholdGBPane.add(Row3Pane);
       ThresholdGBPane.add(Row4Pane);
       
    // ==================================================
       // Syncroniz.  group box
       
       JPanel SyncroGBPane = PanelFactory.createGroupGridVertPanel(SYNCROGROUP, 2);
       
       
	   // These spinners wrap the string lists built in the constructor, so their values are
	   // formatted strings, not numbers.
	   m_spinExpTime = new JSpinner(m_spinnerModelExpTime);
	   m_spinPreheatTime = new JSpinner(m_spinnerModelPreheatTime);

    	JComponent[] compsRow1Sync = new JComponent[4];
        compsRow1Sync[0] = m_labelExpTime;
        setPreferredSizeSpin(80, 22, m_spinExpTime);
        compsRow1Sync[1] = m_spinExpTime;
        compsRow1Sync[1] = m_spinExpTime;
        compsRow1Sync[2] = m_labelExpRange;
             
         JComponent[] compsRow2Sync = new JComponent[5];
         compsRow2Sync[0] = m_labelPreheatTime;
         setPreferredSizeSpin(80, 22, m_spinPreheatTime);
         compsRow2Sync[1] = m_spinPreheatTime;
         compsRow2Sync[2] = m_labelPrehRange;
         JPanel fillerSync = new JPanel();
         fillerSync.add(new Box.Filler(minHorSizeFill, maxHorSizeFill,
        		 minHorSizeFill));
         compsRow2Sync[3] = fillerSync;
         compsRow2Sync[4] = m_butDefaultSyncro;
         
         
         JPanel Row1PaneSync = 
         		PanelFactory.createHorizontalComponentPanel(compsRow1Sync, separatorIdx);
         JPanel Row2PaneSync = 
          		PanelFactory.createHorizontalComponentPanel(compsRow2Sync, separatorIdx);
         
         SyncroGBPane.add(Row1PaneSync);
         SyncroGBPane.add(Row2PaneSync);
       
    // ==================================================   
    // Add group boxes and set layout
       
       // Add panels to the group vector
       m_GroupPanels[0]=ExposureModeGBPane;
       m_GroupPanels[1]=ThresholdGBPane;
       m_GroupPanels[2]=SyncroGBPane;

       // Hands all three group boxes to the factory to stack on this page; it must run after every
       // group pane is filled.
       PanelFactory.createGroupGridbagVertPanel(this, m_GroupPanels, NGROUPS);
       
       
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "AutoExpEnabled", 
               		"1");
       // Only exactly 1 selects auto exposure; 0 or any other number selects sync mode. The two
       // radio buttons are not in a ButtonGroup, so exactly one is set here and the listeners then
       // keep them opposite.
       nInitVal = Integer.decode(strValue);
       
       if(nInitVal == 1) {
    	   m_radAutoExp.setSelected(true);
       }
       else 
       {
    	   m_radSync.setSelected(true);
       }
       
       // init values from config file exposure and preheat
       strValue = m_reader.getParameter("DIXI_PARAMETERS", "ExposureTime", 
               		"500");
       // Stored milliseconds become the list's string form, for example "500" → 0.5 → "0.500".
       // SpinnerListModel.setValue throws IllegalArgumentException when the string is not in its
       // list, such as a stored value absent from the table; the spinner then keeps its first
       // entry.
       nInitVal = Integer.decode(strValue);
       double dVal = (double)nInitVal/1000.0;
       try {
    	   m_spinnerModelExpTime.setValue(String.format(Locale.US, "%1$5.3f",dVal));
       } catch(IllegalArgumentException iex) {
    	   System.out.println("Page Dixi: init spinner Exp time failed!");
       }

       strValue = m_reader.getParameter("DIXI_PARAMETERS", "PreheatTime", 
               		"500");
       // Same conversion for preheat. The default "500" yields "0.500", which the 0.01 s step list
       // contains.
       nInitVal = Integer.decode(strValue);
       dVal = (double)nInitVal/1000.0;
       try {
    	   m_spinnerModelPreheatTime.setValue(String.format(Locale.US, "%1$5.3f",dVal));
           } catch(IllegalArgumentException iex) {
        	   System.out.println("Page Dixi: init spinner Preheat time failed!");
           }
       
       // Runs after the radio state is set, so the threshold rows start disabled when sync mode
       // was stored.
       GetSetAndDisableComponents();
       
       // Listeners are attached last, so the initial setValue calls above print nothing.
       CreateListeners();
    }
    
    
    // ------------------------------------------------------------------------
    // Threshold controls are only enabled in auto exposure mode
    void GetSetAndDisableComponents()
    {
    	// Sync selected disables, auto selected enables; all eight entries of both threshold rows
    	// follow the same state, including the default buttons, so defaults cannot be restored in
    	// sync mode.
    	boolean bSelected =  m_radSync.isSelected();
    	for(int i=0; i< 8; i++) {
    		m_compsRow2SpinB[i].setEnabled(!bSelected); 
    		m_compsRow4SpinA[i].setEnabled(!bSelected); 
    	}
    }    
    // ------------------------------------------------------------------------
    public void CreateListeners()
    {
    	// Each spinner change only prints the model's current integer; nothing is stored until
    	// OnOK. It also fires when a default button sets a different value.
    	m_spinB0.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	Number nNum = m_spinnerModelB0.getNumber();
            	int nVal = nNum.intValue(); 
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	m_spinB1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	Number nNum = m_spinnerModelB1.getNumber();
            	int nVal = nNum.intValue();
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	m_spinB2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	Number nNum = m_spinnerModelB2.getNumber();
            	int nVal = nNum.intValue();
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	m_spinA0.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	Number nNum = m_spinnerModelA0.getNumber();
            	int nVal = nNum.intValue();
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	m_spinA1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	Number nNum = m_spinnerModelA1.getNumber();
            	int nVal = nNum.intValue();
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	
    	m_spinA2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            Number nNum = m_spinnerModelA2.getNumber();
           	int nVal = nNum.intValue();
                System.out.println(Integer.toString(nVal));
            }
        });
    	
    	// Restores B thresholds to 320, 410 and 550, the same fallbacks createGUI uses when the
    	// ini lacks a key.
    	m_butDefaultB.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  String strValue = "320";
    	    	  int nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelB0.setValue(nInitVal);
    	    	  
    	    	  strValue = "410";
    	    	  nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelB1.setValue(nInitVal);
    	    	  
    	    	  strValue =  "550";
    	    	  nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelB2.setValue(nInitVal);
    	    	 
    	      }
    	    });
    	
 
    	// Restores A thresholds to 190, 195 and 200, the same fallbacks createGUI uses, all within
    	// 0..255.
    	m_butDefaultA.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  String strValue = "190";
    	    	  int nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelA0.setValue(nInitVal);
    	    	  
    	    	  strValue = "195";
    	    	  nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelA1.setValue(nInitVal);
    	    	  
    	    	  strValue =  "200";
    	    	  nInitVal= Integer.decode(strValue);
    	    	  m_spinnerModelA2.setValue(nInitVal);
    	    	  
    	      }
    	    });
    	
    	// Decoding "1" gives true, so this always selects auto exposure, clears sync and
    	// re-enables both threshold rows.
    	m_butDefaultExp.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  String strValue = "1";
    	    	  int nVal = Integer.decode(strValue);
    	    	  boolean bVal = (nVal==1) ? true : false; 
    	    	  m_radAutoExp.setSelected(bVal);
    	    	  m_radSync.setSelected(!m_radAutoExp.isSelected());
    	    	  
    	    	  GetSetAndDisableComponents();
    	      }
    	    });
    	
    	// Without a ButtonGroup, a click toggles the clicked button. Each handler sets the other
    	// button to the opposite state, so one of the two stays selected, then refreshes the
    	// threshold rows. Clicking sync while it is already selected therefore clears it and
    	// selects auto.
    	m_radSync.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  m_radAutoExp.setSelected(!m_radSync.isSelected());
    	    	  GetSetAndDisableComponents();
    	      }
    	    });
    	
    	m_radAutoExp.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  m_radSync.setSelected(!m_radAutoExp.isSelected());
					GetSetAndDisableComponents();
    	      }
    	    });
    	
    	// Sets both times to "0.500". A failed list lookup is ignored silently and leaves that
    	// spinner unchanged.
    	m_butDefaultSyncro.addActionListener(new ActionListener() {
    	      public void actionPerformed(ActionEvent e) {
    	    	  String strValue = "500";
    	    	  int nInitVal = Integer.decode(strValue);
    	    	  double dVal = (double)nInitVal/1000.0;
    	    	  try { 	     		  
    	    		  m_spinnerModelExpTime.setValue(String.format(Locale.US, "%1$5.3f",dVal));
    	    	  } catch(IllegalArgumentException iex) { }
    	    	  
    	    	  strValue = "500";
    	    	  nInitVal= Integer.decode(strValue);
    	    	  dVal = (double)nInitVal/1000.0;
    	    	  try {
        	    	  m_spinnerModelPreheatTime.setValue(String.format(Locale.US, "%1$5.3f",dVal));
    	    	  } catch(IllegalArgumentException iex) { }
    	      }
    	    });
    	

    }
    // ------------------------------------------------------------------------
    public void setPreferredSizeSpin(int nWidth, int nHeight, JSpinner panel) {
      
    	// The same Dimension object is used for the minimum, preferred, maximum and current size,
    	// which pins the spinner to the given size, 80 by 22 on this page.
    	Dimension gd = panel.getMinimumSize();
    	gd.width = nWidth;
    	gd.height = nHeight;
    	panel.setMinimumSize(gd);    	 	
    	panel.setPreferredSize(gd);
    	panel.setMaximumSize(gd);
    	panel.setSize(gd);
    }
    
    @Override
    // ------------------------------------------------------------------------
    public void OnOK() { 
    	System.out.println("PageDixi - OnOK)");
	 	
		String strValue;
		try {
			// Each value is written in its own try block, so a failure on one key does not stop
			// the later writes. Threshold integers are written with toString, so 320 becomes
			// "320".
			Object value = this.m_spinnerModelA0.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdA0" , strValue);
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold A0"); 
		}
		try {
			Object value = this.m_spinnerModelA1.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdA1" , strValue);
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold A1"); 
		}
		try {
			Object value = this.m_spinnerModelA2.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdA2" , strValue);
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold A2"); 
		}
		
		try {
			Object value = this.m_spinnerModelB0.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdB0" , strValue);
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold B0"); 
		}
		try {
			Object value = this.m_spinnerModelB1.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdB1" , strValue);
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold B1"); 
		}
		try {
			Object value = this.m_spinnerModelB2.getValue();
			strValue = value.toString();
			m_reader.setParameter("DIXI_PARAMETERS",
					"AutoExpThresholdB2" , strValue);

		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing theshold B2"); 
		}
		
		try {
			Object value = this.m_spinnerModelExpTime.getValue();
			strValue = value.toString();
			// The list string is parsed back to seconds and scaled to milliseconds, with the cast
			// dropping any fraction: "0.500" → 0.5 → 500 → "500", the form createGUI reads. A
			// parse failure raises NumberFormatException, a subclass of IllegalArgumentException,
			// so the catch below handles it.
			double dVal = Double.parseDouble(strValue);
			int nVal = (int)(1000.*dVal);
			m_reader.setParameter("DIXI_PARAMETERS",
					"ExposureTime" , Integer.toString(nVal));
		}	
		catch(IllegalArgumentException iex) 
		{ 
			System.out.println("Page Dixi: Writing exposure time");
	}
		try {
			Object value = this.m_spinnerModelPreheatTime.getValue();
			strValue = value.toString();
			double dVal = Double.parseDouble(strValue);
			// Same seconds-to-milliseconds conversion for preheat, so "0.010" is stored as "10".
			int nVal = (int)(1000.*dVal);
			m_reader.setParameter("DIXI_PARAMETERS",
					"PreheatTime" , Integer.toString(nVal));
	}	
	catch(IllegalArgumentException iex) 
	{ 
		System.out.println("Page Dixi: Writing preheat time");
}

		// Written last, outside any try block: "1" only when auto exposure is selected, matching
		// the test createGUI applies on reading.
		if(m_radAutoExp.isSelected())
			m_reader.setParameter("DIXI_PARAMETERS", "AutoExpEnabled", "1");
		else
			m_reader.setParameter("DIXI_PARAMETERS", "AutoExpEnabled", "0");
		

    
	}

    // ------------------------------------------------------------------------
    public static void main(String[] args) {
    }
};

// =========================================================================== //
