/*
 * Builds a Swing settings page for the image preprocessing of an intra sensor, and keeps it in
 * step with the sensor data of the control box that the shared CSetup marks as active. The page
 * has three group panels: Prosensor, Dixi 2/3 and Dixi 1. GetSetAndDisableComponents shows only
 * the panel whose name matches the active sensor. It loads that sensor's CSensorCfgData into the
 * widgets and enables or disables them according to the autolevels and log mapping flags.
 * Checkbox, combo and default-button listeners write straight into that sensor data and then call
 * OnRefresh, which runs the same sync again. OnOK reads the visible panel and writes its values
 * both to the sensor data and to the setup's ini reader, under a section named for that sensor.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseIntraBox;
import jallanex.datamodel.intrasensors.CBaseSensor;
import jallanex.uitools.PanelFactory;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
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

public class CPreprocessIntraPage extends CBasePagePanel implements IRefreshListener {

    /**
     * Gives the intra box hash, the active control box name and the ini reader. It is read on
     * every sync and in OnOK, so it must be set before createGUI runs.
     */
    CSetup m_setup;

    /**
     * Runs only jbInit, which has no statements, so m_setup stays null and no widgets are laid
     * out. Only the CSetup constructor gives a working page.
     */
    public CPreprocessIntraPage() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
  CSensorCfgData m_cfgData = null;
  /**
   * Three label and field pairs, in this order: white, black, gamma. Index 1 is the white field, 3
   * the black field and 5 the gamma field.
   */
  static final int NUMCOMPONENTS = 6;
  /**
   * Autolevels, log mapping, DICE and FMH, in that order, for the Prosensor and Dixi 2/3 panels.
   */
  static final int NUMCTRLCOMPONENTS = 4;
  /**
   * The "S:" label, the curve combo, a spacer and the Set Defaults button. The sync ties indices 0
   * and 1 to the log mapping flag.
   */
  static final int NUMEXTRACOMPONENTS = 4;
  final String CUT_WHITE = "White(%): ";
  final String CUT_BLACK = "Black(%): ";
  final String GAMMA = "Midtones (Gamma): ";
  final String AUTOLEVELS = "Auto Levels Enabled";
  final String LOGMAPPING = "Logarithmic Mapping";
  final String DICE = "DICE";
  final String FMH = "FMH Filter Enabled";
  final String SET_DEFAULTS = "Set Defaults";
  /**
   * Cached from the sensor on each successful sync. It is compared without regard to case with
   * "Prosensor", "Dixi 2/3" and "Dixi 1" to choose the panel, and the ini section in OnOK.
   */
  String m_szIntraSensorName = null;
  /**
   * Null until a sync finds the active box in the setup's hash. Every listener and OnOK reads its
   * m_sensorData.
   */
  CBaseSensor m_sensor = null;
  /**
   * Four slots, but only indices 0 to 2 are filled: 0 is Prosensor, 1 is Dixi 2/3, 2 is Dixi 1.
   * All the show and hide loops cover just those three.
   */
  JPanel[] m_GroupPanels = new JPanel[4];
  /**
   * These starting texts are replaced with the stored values on the first sync that selects this
   * panel.
   */
  JTextField m_inpProWhite = new JTextField("0.000");
  JTextField m_inpProBlack = new JTextField("0.000");
  JTextField m_inpProGamma = new JTextField("1.000");
  JCheckBox m_cbProAutolevels = new JCheckBox(AUTOLEVELS);
  JCheckBox m_cbProLogMapping = new JCheckBox(LOGMAPPING);
  JCheckBox m_cbProDICE = new JCheckBox(DICE);
  JCheckBox m_cbProFMH = new JCheckBox(FMH);
  JComboBox m_comboProCurves = new JComboBox();
  JComponent[] m_compsProLevels = new JComponent[NUMCOMPONENTS];
  JComponent[] m_compsProCtrls = new JComponent[NUMCTRLCOMPONENTS];
  JComponent[] m_compsProExtra = new JComponent[NUMEXTRACOMPONENTS];
  JButton m_butProDefault = new JButton(SET_DEFAULTS);
  JTextField m_inpDixi2White = new JTextField("0.000");
  JTextField m_inpDixi2Black = new JTextField("0.000");
  JTextField m_inpDixi2Gamma = new JTextField("1.000");
  JCheckBox m_cbDixi2Autolevels = new JCheckBox(AUTOLEVELS);
  JCheckBox m_cbDixi2LogMapping = new JCheckBox(LOGMAPPING);
  JCheckBox m_cbDixi2DICE = new JCheckBox(DICE);
  JCheckBox m_cbDixi2FMH = new JCheckBox(FMH);
  JComboBox m_comboDixi2Curves = new JComboBox();
  JComponent[] m_compsDixi2Levels = new JComponent[NUMCOMPONENTS];
  JComponent[] m_compsDixi2Ctrls = new JComponent[NUMCTRLCOMPONENTS];
  JComponent[] m_compsDixi2Extra = new JComponent[NUMEXTRACOMPONENTS];
  JButton m_butDixi2Default = new JButton(SET_DEFAULTS);
  JTextField m_inpDixi1White = new JTextField("0.000");
  JTextField m_inpDixi1Black = new JTextField("0.000");
  JTextField m_inpDixi1Gamma = new JTextField("1.000");
  JCheckBox m_cbDixi1Autolevels = new JCheckBox(AUTOLEVELS);
  JComponent[] m_compsDixi1Levels = new JComponent[NUMCOMPONENTS];
  /**
   * Only two controls, the autolevels checkbox and the default button. The Dixi 1 panel has no log
   * mapping, DICE, FMH or curve widgets, and the sync loop uses this array's length as its bound.
   */
  JComponent[] m_compsDixi1Ctrls = new JComponent[2];
  JComponent[] m_compsDixi1Extra = new JComponent[NUMEXTRACOMPONENTS];
  JButton m_butDixi1Default = new JButton(SET_DEFAULTS);

    public CPreprocessIntraPage(CSetup setup) {
        // Registers the page as an IRefreshListener with CBasePagePanel, so other pages can make
        // it sync again.
        CBasePagePanel.AddRefreshListener(this);

        m_setup = setup;
        // m_setup is assigned first because createGUI ends with a sync that reads the intra hash
        // and the control box name from it.
        createGUI();
    }

    void createGUI() {
      m_cfgData = new CSensorCfgData();
      this.setLayout(new GridLayout(4, 0));
      this.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

      boolean[] separatorIdx = {true, false, true, false, true, false,
          true, false}; //sepators inbetween any comps for levels
      boolean[] separatorIdxCtrl = {true, true, true, true, true}; //sepators inbetween any comps for controls

      boolean[] separatorIdxExtra = {false, true, true, true}; //sepators inbetween any comps for extra

      // Box.Filler takes minimum, preferred and maximum sizes. The horizontal pair is for the
      // spacer before the default button, and the vertical pair makes the thin gaps between rows.
      Dimension minHorSize = new Dimension(10, 1);
      Dimension maxHorSize = new Dimension(20, 3);
      Dimension minSize = new Dimension(0, 1);
      Dimension maxSize = new Dimension(0, 3);
      // The row count 6 matches the six children added below: controls, levels and extra, each
      // followed by a gap. The Dixi 1 panel passes 4 for its four children.
      JPanel prosensorGBPane = PanelFactory.
              createGroupGridVertPanel("Prosensor Settings ", 6);
      JLabel labelProWhite = new JLabel(CUT_WHITE);
      JLabel labelProBlack = new JLabel(CUT_BLACK);
      JLabel labelProGamma = new JLabel(GAMMA);
//now group for levels
      m_compsProLevels[0] = labelProWhite;
      m_compsProLevels[1] = m_inpProWhite;
      m_compsProLevels[2] = labelProBlack;
      m_compsProLevels[3] = m_inpProBlack;
      m_compsProLevels[4] = labelProGamma;
      m_compsProLevels[5] = m_inpProGamma;
      JPanel inputProLevelsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsProLevels, separatorIdx);
//now group for controls
      m_compsProCtrls[0] = m_cbProAutolevels;
      m_compsProCtrls[1] = m_cbProLogMapping;
      m_compsProCtrls[2] = m_cbProDICE;
      m_compsProCtrls[3] = m_cbProFMH;
      JPanel inputProCtrlsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsProCtrls, separatorIdxCtrl);
//now group for extra
      JLabel labelProCurve = new JLabel("S:");

      // A spacer between the curve combo and the Set Defaults button, at index 2 of the extra row.
      JPanel filler = new JPanel();
      filler.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
      m_compsProExtra[0] = labelProCurve;
      m_compsProExtra[1] = m_comboProCurves;
      m_compsProExtra[2] = filler;
      m_compsProExtra[3] = m_butProDefault;
      JPanel extraProPane = PanelFactory.
          createHorizontalComponentPanel(m_compsProExtra, separatorIdxExtra);

      // Rows go top to bottom as checkboxes, level fields, then curve and defaults. The gap
      // fillers separate them.
      prosensorGBPane.add(inputProCtrlsPane);
      prosensorGBPane.add(new Box.Filler(minSize, maxSize, minSize));
      prosensorGBPane.add(inputProLevelsPane);
      prosensorGBPane.add(new Box.Filler(minSize, maxSize, minSize));
      prosensorGBPane.add(extraProPane);
      prosensorGBPane.add(new Box.Filler(minSize, maxSize, minSize));

//Dixi2........................
      JPanel dixi2GBPane = PanelFactory.
              createGroupGridVertPanel("Dixi2 and Dixi3 Settings", 6);
      JLabel labelDixi2White = new JLabel(CUT_WHITE);
      JLabel labelDixi2Black = new JLabel(CUT_BLACK);
      JLabel labelDixi2Gamma = new JLabel(GAMMA);
//now group for levels
      m_compsDixi2Levels[0] = labelDixi2White;
      m_compsDixi2Levels[1] = m_inpDixi2White;
      m_compsDixi2Levels[2] = labelDixi2Black;
      m_compsDixi2Levels[3] = m_inpDixi2Black;
      m_compsDixi2Levels[4] = labelDixi2Gamma;
      m_compsDixi2Levels[5] = m_inpDixi2Gamma;
      JPanel inputDixi2LevelsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsDixi2Levels, separatorIdx);
//now group for controls
      m_compsDixi2Ctrls[0] = m_cbDixi2Autolevels;
      m_compsDixi2Ctrls[1] = m_cbDixi2LogMapping;
      m_compsDixi2Ctrls[2] = m_cbDixi2DICE;
      m_compsDixi2Ctrls[3] = m_cbDixi2FMH;
      JPanel inputDixi2CtrlsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsDixi2Ctrls, separatorIdxCtrl);
//now group for extra
      JLabel labelDixi2Curve = new JLabel("S:");

      JPanel filler2 = new JPanel();
      filler2.add(new Box.Filler(minHorSize, maxHorSize, minHorSize));
      m_compsDixi2Extra[0] = labelDixi2Curve;
      m_compsDixi2Extra[1] = m_comboDixi2Curves;
      m_compsDixi2Extra[2] = filler2;
      m_compsDixi2Extra[3] = m_butDixi2Default;
      JPanel extraDixi2Pane = PanelFactory.
          createHorizontalComponentPanel(m_compsDixi2Extra, separatorIdxExtra);

      dixi2GBPane.add(inputDixi2CtrlsPane);
      dixi2GBPane.add(new Box.Filler(minSize, maxSize, minSize));
      dixi2GBPane.add(inputDixi2LevelsPane);
      dixi2GBPane.add(new Box.Filler(minSize, maxSize, minSize));
      dixi2GBPane.add(extraDixi2Pane);
      dixi2GBPane.add(new Box.Filler(minSize, maxSize, minSize));

//Dixi1........................
      JPanel dixiGBPane = PanelFactory.
              createGroupGridVertPanel("Dixi Settings", 4);
      JLabel labelDixi1White = new JLabel(CUT_WHITE);
      JLabel labelDixi1Black = new JLabel(CUT_BLACK);
      JLabel labelDixi1Gamma = new JLabel(GAMMA);
//now group for levels
      m_compsDixi1Levels[0] = labelDixi1White;
      m_compsDixi1Levels[1] = m_inpDixi1White;
      m_compsDixi1Levels[2] = labelDixi1Black;
      m_compsDixi1Levels[3] = m_inpDixi1Black;
      m_compsDixi1Levels[4] = labelDixi1Gamma;
      m_compsDixi1Levels[5] = m_inpDixi1Gamma;
      JPanel inputDixi1LevelsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsDixi1Levels, separatorIdx);
//now group for controls
      m_compsDixi1Ctrls[0] = m_cbDixi1Autolevels;
      // With no extra row, the Dixi 1 default button shares the controls row with the autolevels
      // checkbox.
      m_compsDixi1Ctrls[1] = m_butDixi1Default;
      JPanel inputDixi1CtrlsPane = PanelFactory.
          createHorizontalComponentPanel(m_compsDixi1Ctrls, separatorIdxCtrl);

      dixiGBPane.add(inputDixi1CtrlsPane);
      dixiGBPane.add(new Box.Filler(minSize, maxSize, minSize));
      dixiGBPane.add(inputDixi1LevelsPane);
      dixiGBPane.add(new Box.Filler(minSize, maxSize, minSize));

      // The index order here is the one GetSetAndDisableComponents relies on when it picks a panel
      // by sensor name.
      m_GroupPanels [0] = prosensorGBPane;
      m_GroupPanels [1] = dixi2GBPane;
      m_GroupPanels [2] = dixiGBPane;
      // Passes this page as the container so the factory can place the three group panels.
      PanelFactory.
          createGroupGridbagVertPanel(this, m_GroupPanels, 3);


      // The first sync runs before any listener is attached. When it fills an empty curve combo,
      // adding the first item selects it and fires an action event, and that event reaches no
      // listener here. So the stored curve index is not overwritten with 0.
      GetSetAndDisableComponents();
      CreateListeners();
  }

  /**
   * Each listener changes only the in-memory sensor data and then refreshes, so enabling follows
   * the new flags at once. Nothing reaches the ini reader until OnOK. JCheckBox.setSelected during
   * a sync fires no ActionEvent, so a refresh does not call these listeners back.
   */
  public void CreateListeners() {

    // Autolevels decides whether the sync leaves the level fields enabled. With it off, the white,
    // black and gamma fields and their labels are disabled.
    m_cbProAutolevels.addActionListener(new java.awt.event.ActionListener() {
       public void actionPerformed(ActionEvent e) {
         boolean bSel = false;
         if (m_cbProAutolevels.isSelected())
           bSel = true;

         m_sensor.m_sensorData.setAutolevels(bSel);
         OnRefresh();
       }
    });
    // Turning log mapping on makes the sync enable DICE and the curve combo, and disable the
    // autolevels checkbox and every level component.
    m_cbProLogMapping.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean bSel = false;
        if (m_cbProLogMapping.isSelected())
          bSel = true;

        m_sensor.m_sensorData.setUseLogMapping(bSel);
        OnRefresh();
      }
    });
    m_cbDixi2Autolevels.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean bSel = false;
        if (m_cbDixi2Autolevels.isSelected())
          bSel = true;

        m_sensor.m_sensorData.setAutolevels(bSel);
        OnRefresh();
      }
    });
    m_cbDixi2LogMapping.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean bSel = false;
        if (m_cbDixi2LogMapping.isSelected())
          bSel = true;

        m_sensor.m_sensorData.setUseLogMapping(bSel);
        OnRefresh();
      }
    });

    m_cbDixi1Autolevels.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean bSel = false;
        if (m_cbDixi1Autolevels.isSelected())
          bSel = true;

        m_sensor.m_sensorData.setAutolevels(bSel);
        OnRefresh();
      }
    });

    // DICE and FMH go into the sensor data too, so a refresh shows them as set
    java.awt.event.ActionListener listenerDICE = new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_sensor.m_sensorData.setDICE(((JCheckBox) e.getSource()).isSelected());
        OnRefresh();
      }
    };
    m_cbProDICE.addActionListener(listenerDICE);
    m_cbDixi2DICE.addActionListener(listenerDICE);
    java.awt.event.ActionListener listenerFMH = new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_sensor.m_sensorData.setFMH(((JCheckBox) e.getSource()).isSelected());
        OnRefresh();
      }
    };
    m_cbProFMH.addActionListener(listenerFMH);
    m_cbDixi2FMH.addActionListener(listenerFMH);

    // The combo items were added in the order of getCurveName(i), so the selected index is the
    // curve number stored. getSelectedIndex gives -1 when nothing is selected, and that value is
    // passed on as it is.
    m_comboProCurves.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = (JComboBox) e.getSource();
        int nSelIndex = cb.getSelectedIndex();
        m_sensor.m_sensorData.setSelectedSCurve(nSelIndex);
        OnRefresh();
      }
    }
           );

    m_comboDixi2Curves.addActionListener(new java.awt.event.ActionListener()   {
     public void actionPerformed(ActionEvent e) {
       JComboBox cb = (JComboBox) e.getSource();
       int nSelIndex = cb.getSelectedIndex();
       m_sensor.m_sensorData.setSelectedSCurve(nSelIndex);
       OnRefresh();
     }
   }
          );
   // Resets the sensor data to autolevels on, log mapping on, curve 0, ClipLowPct 0.0 and
   // ClipHighPct 0.1. Gamma, DICE and FMH keep their values. Each flag goes through parse and
   // compare: "1" parses to 1, and 1 != 0 gives true. The values live only in memory until OnOK
   // writes them.
   m_butProDefault.addActionListener(new java.awt.event.ActionListener()  {
    public void actionPerformed(ActionEvent e) {
      CSensorCfgData m_sensorData = m_sensor.m_sensorData;

      String szVal = "1";
        boolean bSet = (Integer.parseInt(szVal) != 0);
        m_sensor.m_sensorData.setAutolevels(bSet);

      szVal = "1";
      bSet = (Integer.parseInt(szVal) != 0);
      m_sensor.m_sensorData.setUseLogMapping(bSet);

      m_sensorData = m_sensor.m_sensorData;
      szVal = "0";
      int nVal = Integer.parseInt(szVal);
      m_sensor.m_sensorData.setSelectedSCurve(nVal);

      m_sensorData = m_sensor.m_sensorData;
      szVal = "0.0000";
      double dVal = Double.parseDouble(szVal);
      m_sensor.m_sensorData.setClipLowPct(dVal);

      m_sensorData = m_sensor.m_sensorData;
      szVal = "0.1000";
      dVal = Double.parseDouble(szVal);
      m_sensor.m_sensorData.setClipHighPct(dVal);

      OnRefresh();
    }
  }
);
    // Same reset as the Prosensor button, applied to whichever sensor is active.
    m_butDixi2Default.addActionListener(new java.awt.event.ActionListener()  {
     public void actionPerformed(ActionEvent e) {
       CSensorCfgData m_sensorData = m_sensor.m_sensorData;

       String szVal = "1";
         boolean bSet = (Integer.parseInt(szVal) != 0);
         m_sensor.m_sensorData.setAutolevels(bSet);

       szVal = "1";
       bSet = (Integer.parseInt(szVal) != 0);
       m_sensor.m_sensorData.setUseLogMapping(bSet);

       m_sensorData = m_sensor.m_sensorData;
       szVal = "0";
       int nVal = Integer.parseInt(szVal);
       m_sensor.m_sensorData.setSelectedSCurve(nVal);

       m_sensorData = m_sensor.m_sensorData;
       szVal = "0.0000";
       double dVal = Double.parseDouble(szVal);
       m_sensor.m_sensorData.setClipLowPct(dVal);

       m_sensorData = m_sensor.m_sensorData;
       szVal = "0.1000";
       dVal = Double.parseDouble(szVal);
       m_sensor.m_sensorData.setClipHighPct(dVal);

       OnRefresh();
     }
   }
 );
     // Also sets log mapping and curve 0 on the sensor data, though the Dixi 1 panel shows
     // neither. OnOK for Dixi 1 does not write those two keys.
     m_butDixi1Default.addActionListener(new java.awt.event.ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        CSensorCfgData m_sensorData = m_sensor.m_sensorData;

        String szVal = "1";
          boolean bSet = (Integer.parseInt(szVal) != 0);
          m_sensor.m_sensorData.setAutolevels(bSet);

        szVal = "1";
        bSet = (Integer.parseInt(szVal) != 0);
        m_sensor.m_sensorData.setUseLogMapping(bSet);

        m_sensorData = m_sensor.m_sensorData;
        szVal = "0";
        int nVal = Integer.parseInt(szVal);
        m_sensor.m_sensorData.setSelectedSCurve(nVal);

        m_sensorData = m_sensor.m_sensorData;
        szVal = "0.0000";
        double dVal = Double.parseDouble(szVal);
        m_sensor.m_sensorData.setClipLowPct(dVal);

        m_sensorData = m_sensor.m_sensorData;
        szVal = "0.1000";
        dVal = Double.parseDouble(szVal);
        m_sensor.m_sensorData.setClipHighPct(dVal);

        OnRefresh();
      }
    }
  );

  }

  /**
   * Re-reads the active box from the setup and resyncs every widget. Listeners, OnOK and other
   * registered pages all end up here.
   */
  public void OnRefresh() {
    System.out.println("IntraPage - Onrefresh)");
    GetSetAndDisableComponents();
  }

  /**
   * Copies the visible panel's values into the sensor data and the setup's ini parameters.
   * Booleans are written as 1 or 0. White maps to ClipHighPct and Black to ClipLowPct. A text
   * field that does not parse as a double keeps the sensor's current value.
   */
  @Override
  public void OnOK() {
    System.out.println("IntraPageIPre - OnOK)");
    // No sensor was found on the last sync, so there is no panel and no section to save.
    if (m_sensor == null) {
      return;
    }
    boolean bSetAutolevels = false;
    boolean bSetLogMapping = false;
    boolean bSetDICE = false;
    boolean bSetFMH = false;

    // Fallback values that the matching branch below replaces.
    double dWhite = 0.0;
    double dBlack = 0.0;
    double dGamma = 1.0;
    String szSection = null;
    String szKey = null;

    // Only the panel that matches the cached sensor name is read. The other panels' widgets may
    // hold stale values.
    if (m_szIntraSensorName.equalsIgnoreCase("Prosensor")) {
      szSection = "PROSENSOR";
      dWhite = parseOr(m_inpProWhite.getText(), m_sensor.m_sensorData.getClipHighPct()) ;
      dBlack = parseOr(m_inpProBlack.getText(), m_sensor.m_sensorData.getClipLowPct()) ;
      dGamma = parseOr(m_inpProGamma.getText(), m_sensor.m_sensorData.getGamma()) ;
      bSetAutolevels = m_cbProAutolevels.isSelected();
      bSetLogMapping = m_cbProLogMapping.isSelected();
      bSetDICE = m_cbProDICE.isSelected();
      bSetFMH = m_cbProFMH.isSelected();
    }
    if (m_szIntraSensorName.equalsIgnoreCase("Dixi 2/3")) {
      szSection = "DIXI2";
      dWhite = parseOr(m_inpDixi2White.getText(), m_sensor.m_sensorData.getClipHighPct()) ;
      dBlack = parseOr(m_inpDixi2Black.getText(), m_sensor.m_sensorData.getClipLowPct()) ;
      dGamma = parseOr(m_inpDixi2Gamma.getText(), m_sensor.m_sensorData.getGamma()) ;
      bSetAutolevels = m_cbDixi2Autolevels.isSelected();
      bSetLogMapping = m_cbDixi2LogMapping.isSelected();
      bSetDICE = m_cbDixi2DICE.isSelected();
      bSetFMH = m_cbDixi2FMH.isSelected();
    }
    if (m_szIntraSensorName.equalsIgnoreCase("Dixi 1")) {
      szSection = "DIXI";
      dWhite = parseOr(m_inpDixi1White.getText(), m_sensor.m_sensorData.getClipHighPct()) ;
      dBlack = parseOr(m_inpDixi1Black.getText(), m_sensor.m_sensorData.getClipLowPct()) ;
      dGamma = parseOr(m_inpDixi1Gamma.getText(), m_sensor.m_sensorData.getGamma()) ;
      bSetAutolevels = m_cbDixi1Autolevels.isSelected();
    }

     //update config class for duration of the program
     //m_clipHighPct
     m_sensor.m_sensorData.setClipHighPct(dWhite);
     szKey = "ClipHighPct";
     // The value is stored as text from Double.toString, so 0.1 becomes "0.1". Each setParameter
     // call names the section chosen above and one key.
     m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dWhite));

     //m_clipLowPct
     m_sensor.m_sensorData.setClipLowPct(dBlack);
     szKey = "ClipLowPct";
     m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dBlack));

     //m_gamma
     m_sensor.m_sensorData.setGamma(dGamma);
     szKey = "Gamma";
     m_setup.m_IniReader.setParameter(szSection, szKey, Double.toString(dGamma));

     //m_bAutoLevels
     m_sensor.m_sensorData.setAutolevels(bSetAutolevels);
     szKey = "AutoLevelsEnabled";
     // Booleans go in as integers: true is written as "1" and false as "0".
     int nVal = bSetAutolevels ? 1 : 0;
     m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

     // For Dixi 1 only ClipHighPct, ClipLowPct, Gamma and AutoLevelsEnabled are written. Its log
     // mapping, DICE, FMH and curve entries keep whatever they held.
     if (m_szIntraSensorName.equalsIgnoreCase("Dixi 1"))
       return;

     //m_bUseLogarithmicMapping
     m_sensor.m_sensorData.setUseLogMapping(bSetLogMapping);
     szKey = "UseLogarithm";
     nVal = bSetLogMapping ? 1 : 0;
     m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

     //m_bDICE
     m_sensor.m_sensorData.setDICE(bSetDICE);
     // The DICE flag is stored under the key LogFilter, not under its own name.
     szKey = "LogFilter";
     nVal = bSetDICE ? 1 : 0;
     m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

     //m_bFMH
     szKey = "Fmh";
     m_sensor.m_sensorData.setFMH(bSetFMH);
     nVal = bSetFMH ? 1 : 0;
     m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

     //m_nSelectedSCurve
     szKey = "SelectedSCurve";
     // The curve comes from the sensor data, where the combo listener already stored it. The combo
     // is not read here.
     nVal = m_sensor.m_sensorData.getSelectedSCurve();
     m_setup.m_IniReader.setParameter(szSection, szKey, Integer.toString(nVal));

    // Refreshing rewrites the text fields from the stored values. Input such as "0.10" shows as
    // "0.1", and a field that failed to parse shows the value it kept.
    OnRefresh();
  }

  /**
   * Gives the label a white shadow offset 1,1 on the left, a black one on the right and red text.
   * deriveFont with a float changes only the font size, so fHeight is a point size.
   */
  public void setRichJLabel(RichJLabel label, float fHeight) {
     label.setLeftShadow(1,1,Color.white);
     label.setRightShadow(1,1,Color.black);
     label.setForeground(Color.red);
     label.setFont(label.getFont().deriveFont(fHeight));
 }

  /**
   * Resolves the active control box from the setup's intra hash and caches its sensor and name. If
   * the box name is null or not in the hash it hides the panels, so their listeners cannot run, and
   * returns early.
   */
  void GetSetAndDisableComponents() {
    // Maps box names to CBaseIntraBox objects. The active name selects the box whose sensor this
    // page edits.
    Hashtable hashIntra = m_setup.getIntraHash();
    String szIntraCtrlBoxName = m_setup.getIntraCtrlName();
    // The null check comes first because Hashtable.get throws NullPointerException for a null key.
    // A name that is missing from the hash is treated the same way.
    if (szIntraCtrlBoxName == null || hashIntra.get(szIntraCtrlBoxName) == null) {
      System.out.println("IntraPage: sensor name null");
      for (int i = 0; i < 3; i++) {
         m_GroupPanels[i].setVisible(false);
      }
      return;
    }
    CBaseIntraBox box = (CBaseIntraBox) hashIntra.get(szIntraCtrlBoxName);
    this.m_sensor = box.getSensorBase();
    m_szIntraSensorName = m_sensor.getSensorName();


    // Both flags are read once and then drive the checkbox states and the enabling in every branch
    // below.
    boolean bAutolevels = this.m_sensor.m_sensorData.getAutolevels();
    boolean bLogMapping = this.m_sensor.m_sensorData.getUseLogMapping();

    /******************* Enable/Disable components as needed ********************/
      //1st lets enable all
      for (int i = 0; i < NUMCOMPONENTS; i++) {
          m_compsProLevels[i].setEnabled(true);
          m_compsDixi2Levels[i].setEnabled(true);
          m_compsDixi1Levels[i].setEnabled(true);
      }
      // Dixi 1 has two controls against four for the other panels. The guard keeps index 2 and 3
      // out of its array.
      int numDixi1 = m_compsDixi1Ctrls.length;
      for (int i = 0; i < NUMCTRLCOMPONENTS; i++) {
          m_compsProCtrls[i].setEnabled(true);
          m_compsDixi2Ctrls[i].setEnabled(true);
          if (i <= numDixi1 - 1)
            m_compsDixi1Ctrls[i].setEnabled(true);
      }
      // The "S:" label and the curve combo start disabled. Only the log mapping branch turns them
      // on.
      for (int i = 0; i < 2; i++) {
          m_compsProExtra[i].setEnabled(false);
          m_compsDixi2Extra[i].setEnabled(false);
      }

//2nd lets hide the 3 main panels
      for (int i = 0; i < 3; i++) {
         // All three panels are hidden, and at most one is shown again, by the branch whose name
         // matches.
         m_GroupPanels[i].setVisible(false);
      }
     //custom panels
     if (m_szIntraSensorName.equalsIgnoreCase("Prosensor")) {
       // The factory's group panels must carry a TitledBorder, or this cast throws
       // ClassCastException.
       TitledBorder border = (TitledBorder) m_GroupPanels[0].getBorder();
       border.setTitle("Prosensor" + " Sensor Settings for Box device: " + szIntraCtrlBoxName);
       m_GroupPanels[0].setVisible(true);
       m_GroupPanels[0].repaint();
       m_cbProAutolevels.setSelected(bAutolevels);
       m_cbProLogMapping.setSelected(bLogMapping);
       m_cbProDICE.setSelected(m_sensor.m_sensorData.getDICE());
       m_cbProFMH.setSelected(m_sensor.m_sensorData.getFMH());
       // The combo is filled only while it is empty, so repeated refreshes do not add duplicate
       // items. The names loaded by the first Prosensor sensor stay in place afterwards.
       if (m_comboProCurves.getItemCount() < 1) {
         int nCur = m_sensor.m_sensorData.getnSCurves();
         for (int i = 0; i < nCur; i++)
           m_comboProCurves.addItem(makeObj(m_sensor.m_sensorData.getCurveName(i)));
       }

       // DICE can be changed only while log mapping is on. Its checked state is still shown when
       // it is disabled.
       m_cbProDICE.setEnabled(bLogMapping);
       // Example: log mapping on and autolevels on. The S label and combo are enabled, while the
       // autolevels checkbox and all six level components are disabled, and the later autolevels
       // check changes nothing.
       if (bLogMapping) {
         for (int i = 0; i < 2; i++)
           m_compsProExtra[i].setEnabled(true);

         m_cbProAutolevels.setEnabled(false);
         for (int i = 0; i < NUMCOMPONENTS; i++)
            m_compsProLevels[i].setEnabled(false);
         if (m_comboProCurves.getItemCount() > 0) {
            int nSelCurve = m_sensor.m_sensorData.getSelectedSCurve();
            // The stored curve index must be between -1 and itemCount - 1.
            // JComboBox.setSelectedIndex throws IllegalArgumentException outside that range.
            m_comboProCurves.setSelectedIndex(nSelCurve);
         }
       }

       // Fields show the stored clip and gamma values. Without autolevels they are disabled.
       m_inpProWhite.setText(Double.toString(m_sensor.m_sensorData.getClipHighPct()));
       m_inpProBlack.setText(Double.toString(m_sensor.m_sensorData.getClipLowPct()));
       m_inpProGamma.setText(Double.toString(m_sensor.m_sensorData.getGamma()));
       // Example: autolevels off and log mapping off. The autolevels checkbox stays enabled, while
       // the six level components, DICE and the curve combo are disabled.
       if (!bAutolevels) {
         for (int i = 0; i < NUMCOMPONENTS; i++) {
           m_compsProLevels[i].setEnabled(false);
         }
       }
     }

     if (m_szIntraSensorName.equalsIgnoreCase("Dixi 2/3")) {
        TitledBorder border = (TitledBorder) m_GroupPanels[1].getBorder();
        border.setTitle("Dixi 2/3" + " Sensor Settings for Box device:  " + szIntraCtrlBoxName);

        m_GroupPanels[1].setVisible(true);
        m_cbDixi2Autolevels.setSelected(bAutolevels);
        m_cbDixi2LogMapping.setSelected(bLogMapping);
        m_cbDixi2DICE.setSelected(m_sensor.m_sensorData.getDICE());
        m_cbDixi2FMH.setSelected(m_sensor.m_sensorData.getFMH());
        // The same fill-once rule as the Prosensor combo, kept separately for the Dixi 2/3 combo.
        if (m_comboDixi2Curves.getItemCount() < 1) {
          int nCur = m_sensor.m_sensorData.getnSCurves();
          for (int i = 0; i < nCur; i++)
            m_comboDixi2Curves.addItem(makeObj(m_sensor.m_sensorData.getCurveName(i)));
        }

        // The Dixi 2/3 panel follows the same enabling rules as the Prosensor panel, on its own
        // widgets.
        m_cbDixi2DICE.setEnabled(bLogMapping);
        if (bLogMapping) {
          for (int i = 0; i < 2; i++)
            m_compsDixi2Extra[i].setEnabled(true);

          m_cbDixi2Autolevels.setEnabled(false);
          for (int i = 0; i < NUMCOMPONENTS; i++)
            m_compsDixi2Levels[i].setEnabled(false);

          if (m_comboDixi2Curves.getItemCount() > 0) {
            int nSelCurve = m_sensor.m_sensorData.getSelectedSCurve();
            m_comboDixi2Curves.setSelectedIndex(nSelCurve);
          }
        }

        m_inpDixi2White.setText(Double.toString(m_sensor.m_sensorData.
            getClipHighPct()));
        m_inpDixi2Black.setText(Double.toString(m_sensor.m_sensorData.
            getClipLowPct()));
        m_inpDixi2Gamma.setText(Double.toString(m_sensor.m_sensorData.
            getGamma()));
        if (!bAutolevels) {
          for (int i = 0; i < NUMCOMPONENTS; i++) {
            m_compsDixi2Levels[i].setEnabled(false);
          }
        }
     }

     if (m_szIntraSensorName.equalsIgnoreCase("Dixi 1")) {
        TitledBorder border = (TitledBorder) m_GroupPanels[2].getBorder();
        border.setTitle("Dixi 1" + " Sensor Settings for Box device: " + szIntraCtrlBoxName);
        // The curve and log mapping widgets do not exist on this panel, so its extra array plays
        // no part in the sync.
        m_GroupPanels[2].setVisible(true);

        m_cbDixi1Autolevels.setSelected(bAutolevels);
        // The Dixi 1 panel has no log mapping branch, so only autolevels decides whether the level
        // fields are disabled.
        m_inpDixi1White.setText(Double.toString(m_sensor.m_sensorData.getClipHighPct()));
        m_inpDixi1Black.setText(Double.toString(m_sensor.m_sensorData.getClipLowPct()));
        m_inpDixi1Gamma.setText(Double.toString(m_sensor.m_sensorData.getGamma()));
        // With autolevels off, the level fields are disabled but the checkbox stays enabled so the
        // user can turn it back on.
        if (m_sensor.m_sensorData.getAutolevels()) {
           m_cbDixi1Autolevels.setEnabled(true);
         }
         else {
           for (int i = 0; i < NUMCOMPONENTS; i++) {
             m_compsDixi1Levels[i].setEnabled(false);
           }
         }
     }
  }

  /**
   * Wraps a curve name so the combo shows it through toString. Each call makes a new object with
   * identity equality, so two curves with the same name are still separate items, chosen by index.
   */
  private Object makeObj(final String item) {
    return new Object() {
      @Override
      public String toString() {
        return item;
      }
    };
  }

  public static void main(String[] args) {

  }

   private void jbInit() throws Exception {
  }
}
