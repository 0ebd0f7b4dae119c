/*
 * A four-page jaw segmentation wizard: marker selection, limiting the region, adding seed points,
 * and choosing a threshold before finishing. Previous and Next change m_CurrentPanel, and
 * changePanel then shows that one page and switches the controller to the matching edit mode.
 * Controller events reach modelChangePerformed, which enables Next once enough markers exist,
 * keeps the slider in step with the controller's threshold, and swaps page images for busy
 * animations while processing runs. A session starts with setInitialState. It ends either through
 * confirmCancel or, after Finish, when the controller reports that processing has stopped, guided
 * by the m_FinishPressed and m_CanCancel flags.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ModelChangeEvent3D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

/**
 * The dialog is built once in a constructor. setInitialState returns it to the first page and
 * resets the session flags.
 */
public class JawTrackingDlg extends RxDialog implements ModelChangeListener {
  /**
   * Null in the standalone preview.
   */
  protected ActionController m_Controller;
  JPanel m_ImagePanel;
  JPanel m_MarkerPanel;
  JPanel m_SeparatePanel;
  JPanel m_SeedPntPanel;
  JPanel m_ThesholdPanel;
  JPanel m_BasePanel;
  private String m_TargetModule = null;
  JButton m_PreviousButton;
  JButton m_NextButton;
  JButton m_CancelButton;
  /**
   * Only updatePlanePanel writes this and m_Slices. The value is the row index whose slice matched
   * the controller's current slice, and -1 until a row matches.
   */
  int m_ArrayPositionOfSlice = -1;
  int []m_Slices = null;
  /**
   * Background of the highlighted row for the current slice.
   */
  private Color m_BackgroudColor = Color.RED;
  private JToggleButton m_SourceButton;
  /**
   * Page index, kept within 0..3 by changePanel.
   */
  int m_CurrentPanel = 0;
  JSlider m_UpperSlider;
  JLabel m_UpperSliderLabel;
  /**
   * Kept so updateUpperSlider can detach and reattach the same listener.
   */
  ChangeListener m_UpperSliderListener;
  BusyIndicator m_SeedPntImageBusy;
  BusyIndicator m_ThresholdImageBusy;
  BusyIndicator m_BusyAnim;
  JLabel m_SeedPntImageLabel;
  JLabel m_ThresholdImageLabel;
  JFrame m_Frame;
  private VoxelCubeUI m_VoxelCubeUI;
  /**
   * Set by process-state events on pages 2 and 3 to whether a lower jaw segmentation exists. After
   * processing ends on page 3, Finish is enabled only if this is true.
   */
  boolean m_SegmentationReady = false;
  /**
   * True from setInitialState until Finish completes or a cancel is confirmed.
   */
  boolean m_SessionIsOn = false;
  /**
   * False between pressing Finish and the end of processing. While it is false, confirmCancel
   * refuses to end the session.
   */
  boolean m_CanCancel = true;
  /**
   * Tells the end-of-processing event on page 3 to close the session instead of only restoring the
   * buttons.
   */
  boolean m_FinishPressed = false;

// constructor
  public JawTrackingDlg(VoxelCubeUI vxcUI, ActionController controller, JToggleButton sourceButton) {
    super(vxcUI.getMainFrame(), ResImg3D.L_JAW_SEGMENTATION, false, true, false);
    m_Frame = vxcUI.getMainFrame();
    m_VoxelCubeUI = vxcUI;
    m_Controller = controller;
    m_SourceButton = sourceButton;
    // createGUI reads m_Controller for the slider range, so the fields must be assigned before it
    // runs.
    createGUI();
  }

  // modal variant used by the standalone preview
  public JawTrackingDlg(JFrame frame, ActionController controller, JToggleButton sourceButton) {
    super(frame, ResImg3D.L_JAW_SEGMENTATION, true, true, false);
    m_Frame = frame;
    m_Controller = controller;
    m_SourceButton = sourceButton;
    createGUI();
  }

  /**
   * Builds all four pages side by side in m_ImagePanel and leaves their visibility to changePanel.
   * Each page has a 50 px message strip over an image.
   */
  private void createGUI() {
    m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ImagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ImagePanel.setAlignmentX(CENTER_ALIGNMENT);
    m_BasePanel.setOpaque(false);
    m_ImagePanel.setOpaque(false);
    m_ImagePanel.setPreferredSize(new Dimension(277, 260));

// marker panel content
    m_MarkerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_MarkerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    JPanel msgPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    msgPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgPanel.add(Box.createHorizontalStrut(10));
    LayoutTools.setComponentSize(msgPanel, 277, 50);

    Font msgFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
    JLabel msgLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_MARKER_STAGE);
    msgLabel.setFont(msgFont);
    msgLabel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgLabel.setForeground((Color.WHITE));
    msgLabel.setAlignmentX(CENTER_ALIGNMENT);
    msgPanel.add(msgLabel);

    JLabel markerImageLabel = new JLabel();
    markerImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_marker_selection.png"));

    m_MarkerPanel.add(msgPanel);
    m_MarkerPanel.add(markerImageLabel);

// separate panel content
    m_SeparatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_SeparatePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    JPanel msgPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    msgPanel2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgPanel2.add(Box.createHorizontalStrut(10));
    LayoutTools.setComponentSize(msgPanel2, 277, 50);

    JLabel msgLabel2 = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_EXCLUDE_STAGE);
    msgLabel2.setFont(msgFont);
    msgLabel2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgLabel2.setForeground((Color.WHITE));
    msgLabel2.setAlignmentX(CENTER_ALIGNMENT);
    msgPanel2.add(msgLabel2);

    JLabel markerImageLabel2 = new JLabel();
    markerImageLabel2.setIcon(ResImg3D.loadIcon("jaw_wizard_lower_10B2.png"));

    m_SeparatePanel.add(msgPanel2);
    m_SeparatePanel.add(markerImageLabel2);

// seed point panel content
    m_SeedPntPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_SeedPntPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    JPanel msgPanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    msgPanel3.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgPanel3.add(Box.createHorizontalStrut(10));
    LayoutTools.setComponentSize(msgPanel3, 277, 50);

    JLabel msgLabel3 = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_POINT_STAGE);
    msgLabel3.setFont(msgFont);
    msgLabel3.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgLabel3.setForeground((Color.WHITE));
    msgLabel3.setAlignmentX(CENTER_ALIGNMENT);
    msgPanel3.add(msgLabel3);

    m_SeedPntImageLabel = new JLabel();
    m_SeedPntImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_seed_point.png"));

    // The busy indicator wraps the same image as the label and sits in the same slot. The events
    // toggle visibility so only one of them shows at a time.
    Image seedPntImage = ResImg3D.loadImage("i_jaw_track_seed_point.png");
    m_SeedPntImageBusy = new BusyIndicator(seedPntImage);
    Dimension dm = new Dimension(276, 240);
    m_SeedPntImageBusy.setMinimumSize(dm);
    m_SeedPntImageBusy.setSize(dm);
    m_SeedPntImageBusy.setPreferredSize(dm);
    // Setting the minimum, preferred and maximum sizes pins the indicator at 276x240, so BoxLayout
    // cannot stretch it.
    m_SeedPntImageBusy.setMaximumSize(dm);
    m_SeedPntImageBusy.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    JPanel seedImagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    seedImagePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    seedImagePanel.add(m_SeedPntImageLabel);
    seedImagePanel.add(m_SeedPntImageBusy);

    m_SeedPntPanel.add(msgPanel3);
    m_SeedPntPanel.add(seedImagePanel);


// threshold panel content
    m_ThesholdPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ThesholdPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    JPanel msgPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    msgPanel4.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgPanel4.add(Box.createHorizontalStrut(10));
    LayoutTools.setComponentSize(msgPanel4, 277, 50);

    JLabel msgLabel4 = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_FINISH_STAGE);
    msgLabel4.setFont(msgFont);
    msgLabel4.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    msgLabel4.setForeground((Color.WHITE));
    msgLabel4.setAlignmentX(CENTER_ALIGNMENT);
    msgPanel4.add(msgLabel4);

    m_ThresholdImageLabel = new JLabel();
    m_ThresholdImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_threshold.png"));

    m_UpperSliderLabel = new JLabel("40");
    // The slider's lower bound comes from the controller's segmentation threshold (0 in the
    // standalone preview, which has no controller), with an upper bound of 3000 and a start value
    // of 1600. The start value must lie within that range, or JSlider throws an
    // IllegalArgumentException.
    m_UpperSlider = new JSlider(SwingConstants.HORIZONTAL,
        m_Controller != null ? m_Controller.getJawTrackingController().getSegmentationThreshold() : 0, 3000, 1600);
    // The label follows every slider movement. The controller and renderer are updated only once
    // the drag ends. Example: dragging from 1600 to 1800 shows each value but makes a single
    // updateJawSegmentation(1800) call.
    m_UpperSliderListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        m_UpperSliderLabel.setText(String.valueOf(m_UpperSlider.getValue()));
        if (!m_UpperSlider.getValueIsAdjusting()) {
          m_Controller.updateJawSegmentation(m_UpperSlider.getValue());           
          m_VoxelCubeUI.setRendThreshold(m_UpperSlider.getValue());
          m_VoxelCubeUI.updateRendSliderValues();
        }
      }
    };
    m_UpperSlider.addChangeListener(m_UpperSliderListener);
    JPanel sliderPanel = PanelFactory.createSliderPanel(ResImg.loadIcon("d_threshold_up.png"), m_UpperSlider, m_UpperSliderLabel);
    // Inserting at index 0 pads the left edge, before the icon.
    sliderPanel.add(Box.createHorizontalStrut(10), 0);

    Image tholdImage = ResImg3D.loadImage("i_jaw_track_threshold.png");
    m_ThresholdImageBusy = new BusyIndicator(tholdImage);
    Dimension dm2 = new Dimension(276, 210);
    m_ThresholdImageBusy.setMinimumSize(dm2);
    m_ThresholdImageBusy.setSize(dm2);
    m_ThresholdImageBusy.setPreferredSize(dm2);
    m_ThresholdImageBusy.setMaximumSize(dm2);
    m_ThresholdImageBusy.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    JPanel tholdImagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    tholdImagePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    tholdImagePanel.add(m_ThresholdImageLabel);
    tholdImagePanel.add(m_ThresholdImageBusy);

    m_SeedPntPanel.add(msgPanel3);
    m_SeedPntPanel.add(seedImagePanel);

    m_ThesholdPanel.add(msgPanel4);
    m_ThesholdPanel.add(Box.createVerticalStrut(20));
    m_ThesholdPanel.add(tholdImagePanel);
    m_ThesholdPanel.add(sliderPanel);

    // All pages share one horizontal panel. Because changePanel hides all but one, BoxLayout lays
    // out just the visible page.
    m_ImagePanel.add(m_MarkerPanel);
    m_ImagePanel.add(m_SeparatePanel);
    m_ImagePanel.add(m_SeedPntPanel);
    m_ImagePanel.add(m_ThesholdPanel);
    m_BasePanel.add(m_ImagePanel);

    m_PreviousButton = new JButton(ResImg3D.L_PREVIOUS);
    m_PreviousButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_PreviousButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Going below page 0 is undone by the clamp in changePanel.
        m_CurrentPanel--;
        changePanel();
      }
    });

    m_NextButton = new JButton(ResImg3D.L_NEXT);
    m_NextButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_NextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // On the last page this button is Finish. It stays on the page and asks the controller to
        // finish, and the session is closed later by the PROCESS_STATE_CHANGED event that reports
        // processing off. The flags are set before the call so they are already in place when that
        // event arrives.
        if (m_CurrentPanel == 3) {
          m_CanCancel = false;   // must to do this to avoid interruption when calc is on progress
          m_FinishPressed = true; // its necessary to indicate this to terminate the session when busy indicator is finished
          m_Controller.finishJawSegmentation();
        }
        else {
          m_CurrentPanel++;
          changePanel();
          // Next stays enabled on pages 1 to 3. Only page 0 after setInitialState waits for
          // markers.
          m_NextButton.setEnabled(true);
        }
      }
    });

    m_CancelButton = new JButton(ResImg.L_CANCEL);
    m_CancelButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirmCancel();
      }
    });

    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    buttonPanel.setAlignmentX(CENTER_ALIGNMENT);
    buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(m_PreviousButton);
    buttonPanel.add(Box.createHorizontalStrut(4));
    buttonPanel.add(m_NextButton);
    buttonPanel.add(Box.createHorizontalStrut(4));
    buttonPanel.add(m_CancelButton);
    buttonPanel.add(Box.createHorizontalGlue());

    m_BasePanel.add(buttonPanel);
    m_BasePanel.setAlignmentX(CENTER_ALIGNMENT);
    add(m_BasePanel);
    LayoutTools.setComponentSize(buttonPanel, 277, 50);
    // The height is 50 + 50 + 240 + 27 = 367 px, and both strips and the base panel are 277 px
    // wide.
    LayoutTools.setComponentSize(m_BasePanel, (277), (50 + 50 + 240 + 27));

    // Prints the button panel size to standard output on every resize.
    buttonPanel.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        System.out.println("Size " + buttonPanel.getSize().toString());
      }
    });

    m_BusyAnim = new BusyIndicator();
    m_BusyAnim.setOpaque(false);
    int w = m_Frame.getWidth();
    int h = m_Frame.getHeight();
    // Places the indicator on the middle third of the frame. A 1200x900 frame gives bounds (400,
    // 300, 400, 300). The size is read only here, so later frame resizes do not move it.
    m_BusyAnim.setBounds(w/3, h/3, w/3, h/3);   
  }
// end of createGUI   

private void updateUpperSlider(int val) {
    if (m_UpperSlider.getValue() != val) {
      m_UpperSlider.removeChangeListener(m_UpperSliderListener);
      m_UpperSlider.setValue(val);
      m_UpperSliderLabel.setText(String.valueOf(val));
      m_UpperSlider.addChangeListener(m_UpperSliderListener);
    }
  }

  public JPanel getBasePanel() {
    return m_BasePanel;
  }

  /**
   * Starts a session on the marker page with Next disabled until modelChangePerformed sees enough
   * markers. It also clears the flags that a previous Finish or cancel may have left.
   */
  public void setInitialState() {
    m_CurrentPanel = 0;
    changePanel();
    m_NextButton.setEnabled(false);
    m_CancelButton.setEnabled(true);
    m_Controller.setJawSegmentationMode("E", true);
    m_Controller.setJawTrackingMarkerSelectionMode("E", true);
    m_SessionIsOn = true;
    m_CanCancel = true;
    m_FinishPressed = false;
  }



   /**
    * Lets callers check whether a segmentation session is still open.
    */
   public boolean sessionIsOn() {
     return m_SessionIsOn;
   }

  /**
   * Replaces the page content with one button row per slice. Each button's action command is its
   * slice label, which the click handler parses back and passes to sliceChange. A label that is
   * not an integer makes Integer.valueOf throw NumberFormatException.
   */
  private void updatePlanePanel(Object[] slices) {
    m_ImagePanel.removeAll();
    m_Slices = new int [slices.length];
    // Adding 0.5 before the int cast rounds non-negative slices to the nearest integer. 12.5
    // becomes 13, and 12.4 becomes 12.
    int currentSlice = (int)(m_Controller.getCurrentSlice(m_TargetModule) + 0.5);
    for(int i = 0, s1 = slices.length; i < s1; i++) {
      AbstractAction action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          int slice = Integer.valueOf(e.getActionCommand());
          m_Controller.sliceChange(m_TargetModule, slice, false);
        }
      };
      // layout for each slice
      JPanel line = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      line.add(Box.createHorizontalGlue());
      JButton btn = new JButton(action);
      btn.setText(slices[i].toString());
      btn.setActionCommand(slices[i].toString());
      btn.putClientProperty("CYREREX_PLAIN_BUTTON", true);
      PanelFactory.createRoundShadedBorder(btn);
      line.add(btn);
      line.add(Box.createHorizontalGlue());
      int slice = Integer.valueOf(slices[i].toString());
      if (slice == currentSlice) {
        m_ArrayPositionOfSlice = i;
        line.setBackground(m_BackgroudColor);
        line.setOpaque(true);
      }
      else {
        line.setOpaque(false);
      }
      m_Slices[i] = slice;
      m_ImagePanel.add(line);
    }
    // After removeAll and the new rows, the layout has to be recomputed and repainted to show
    // them.
    validate();
    repaint();
  }


  /**
   * Clamps the page into 0..3, so Previous on page 0 stays on page 0 and the page never goes past
   * 3. It shows exactly one page, hides Previous on the first page and labels Next as Finish on
   * the last.
   */
  private void changePanel() {
    if (m_CurrentPanel < 0)
      m_CurrentPanel = 0;
    else if (m_CurrentPanel > 3)
      m_CurrentPanel = 3;

    m_MarkerPanel.setVisible(m_CurrentPanel == 0);
    m_SeparatePanel.setVisible(m_CurrentPanel == 1);
    m_SeedPntPanel.setVisible(m_CurrentPanel == 2);
    m_ThesholdPanel.setVisible(m_CurrentPanel == 3);
    m_PreviousButton.setVisible(m_CurrentPanel != 0);
    m_NextButton.setText((m_CurrentPanel == 3) ? ResImg.L_FINISH : ResImg3D.L_NEXT);

    // Leaving a page mid-processing stops both animations and brings the static images back.
    m_ThresholdImageBusy.setVisible(false);
    m_ThresholdImageLabel.setVisible(true);
    m_ThresholdImageBusy.stop();
    m_SeedPntImageBusy.setVisible(false);
    m_SeedPntImageLabel.setVisible(true);
    m_SeedPntImageBusy.stop();

// adjust editing
   if (m_CurrentPanel == 0)
      m_Controller.setJawTrackingMarkerSelectionMode("E", true);
   else if (m_CurrentPanel == 1)
      m_Controller.setJawSegmentationLimiting("E", true);
   else if (m_CurrentPanel == 2)
      m_Controller.setJawSegmentationSeedPointAdding("E", true);
   else if (m_CurrentPanel == 3)
      m_Controller.setDefaultEditState("E");
  }


  /**
   * Dispatches on the event ID. Each branch casts the event source to JawTrackingController, so a
   * source of any other type throws ClassCastException.
   */
  public void modelChangePerformed(ModelChangeEvent e) {
    int type = e.getID();
    // A marker change only enables Next, and only on the marker page once the controller reports more
    // than 9 marker points, so at least 10. Next is never disabled again here, so going back to
    // this page keeps it enabled.
    if (type == ModelChangeEvent3D.JAW_TRACKING_MARKERS_CHANGED) {
      JawTrackingController controller = (JawTrackingController)e.getSource();
      if (controller.getMarkerPointCount() > 9 && m_CurrentPanel == 0) {        
          m_NextButton.setEnabled(true);
      }
    }
    else if (type == ModelChangeEvent3D.JAW_TRACKING_THRESHOLD_CHANGED) {
      // The controller's threshold reaches the slider without triggering a new segmentation.
      int val = ((JawTrackingController)e.getSource()).getUpperJawRegionGrowThreshold();
      updateUpperSlider(val);
    }
    else if (type == ModelChangeEvent3D.PROCESS_STATE_CHANGED) {
      // While processing runs on page 2 or 3, the busy animation replaces the image and navigation
      // is locked, and page 3 also locks Cancel. Processing off restores everything. Events on
      // pages 0 and 1 change nothing here.
      boolean isOn = e.getState();
      JawTrackingController controller = (JawTrackingController)e.getSource();
      if (m_CurrentPanel == 2 || m_CurrentPanel == 3) {
        m_SegmentationReady = (controller.getLowerJawSegmentation() != null);
      }
      if (m_CurrentPanel == 2) {
        if (isOn) {
          m_SeedPntImageBusy.setVisible(true);
          m_SeedPntImageLabel.setVisible(false);
          m_SeedPntImageBusy.start();
          m_PreviousButton.setEnabled(false);
          m_NextButton.setEnabled(false);
        }
        else {
          m_SeedPntImageBusy.setVisible(false);
          m_SeedPntImageLabel.setVisible(true);
          m_SeedPntImageBusy.stop();
          m_PreviousButton.setEnabled(true);
          // The page is 2 inside this branch, so the condition gives true and Next is re-enabled.
          m_NextButton.setEnabled(((m_CurrentPanel == 3) ? m_SegmentationReady : true));
        }
      }
      else if (m_CurrentPanel == 3) {
        if (isOn) {
          m_ThresholdImageBusy.setVisible(true);
          m_ThresholdImageLabel.setVisible(false);
          m_ThresholdImageBusy.start();
          m_PreviousButton.setEnabled(false);
          m_NextButton.setEnabled(false);
          m_CancelButton.setEnabled(false);
        }
        else {
          m_ThresholdImageBusy.setVisible(false);
          m_ThresholdImageLabel.setVisible(true);
          m_ThresholdImageBusy.stop();
          m_PreviousButton.setEnabled(true);
          m_CancelButton.setEnabled(true);
          m_NextButton.setEnabled(((m_CurrentPanel == 3) ? m_SegmentationReady : true));
          // finishing the segmentation session    
          if (m_FinishPressed) { 
            m_Controller.setJawSegmentationMode("E", false);
            m_VoxelCubeUI.closeJawTrackingPanel();
            m_SourceButton.setSelected(false);
            m_SessionIsOn = false;
            m_CanCancel = true;
            m_FinishPressed = false;
          }
        }
      }
    }
  }
// attempt to cancel the segmentation session
  public boolean confirmCancel() {
    if (!m_CanCancel) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_JAW_INTERRUPTION_ATTEMPT);
      return false;
    }

    int answer = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_CANCEL_JAW_SEGMENTATION, ResImg.L_CONFIRM, JOptionPane.YES_NO_OPTION);
    // Only an explicit yes ends the session, and closing the dialog counts as no.
    if (answer == JOptionPane.YES_OPTION) {
      // Leaves segmentation mode and restores the default edit state before the panel closes.
      m_Controller.setJawSegmentationMode("E", false);
      m_Controller.setDefaultEditState("E");
      m_SourceButton.setSelected(false);
      m_VoxelCubeUI.closeJawTrackingPanel();
      m_SessionIsOn = false;
      return true;
    }
    return false;
  }

//  Abstract clients methods     
    protected int getHelpCode() {
        return 0;
    }

    protected void onOK() {
    }

    public void onCancel() {
    }

    public String getModuleKey() {
        return null;
    }

    // ----------------------- standalone preview ---------------------------
    private static void createAndShowGUI() {
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JawTrackingDlg jd = new JawTrackingDlg(frame, null, null);
      frame.getContentPane().add(jd.getContentPane());
      frame.pack();
      frame.setVisible(true);
    }

    public static void main(String[] args) {
      // Runs the setup on the Swing event dispatch thread, where Swing components are meant to be
      // created.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          createAndShowGUI();
        }
      });
    }
}
