package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,
    ModuleChangeListener, IFittingReporter
{
    private PMCanvas3D  m_Canvas;
    private BranchGroup m_Scene;

    /**
     * A and B are the two fitting groups: B is the before set, drawn in blue, and A is the after
     * set, drawn in green.
     */
    public enum FITGroup {NONE, A, B};
    SurfaceModel m_SmDeviationA = null;
    SurfaceModel m_SmDeviationB = null;

    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

    protected JToggleButton m_ROIButton;
    SurfaceDeviationCalculatorF m_SdcF = null;
    
    protected JToggleButton
            m_DeviationButton,
            m_BeforePaintbrush, m_AfterPaintbrush,
            m_EraserPaintbrush, m_TrimPaintbrush;

    // Section titles and buttons of the tool panels, in display order
    protected LinkedList<Object> m_ButtonList = new LinkedList<>();

    protected JPanel createFittingControlsPanel(){
      JPanel m_Panel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
      m_Panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_Panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
      JPanel buttonPanel;
      JButton button;
      boolean isTriState = false; 

      // Buttons are added in display order. UITools lays them out DEFAULT_BUTTONS_PER_ROW per row,
      // so adding, removing or reordering a button moves every later one.
      LinkedList buttonList = new LinkedList();
      
      button = (JButton) ButtonFactory.createButton(
          new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  addToGroup(Color.BLUE, FITGroup.B, false, null);
          }
          }, 
      ResImg3D.loadIcon("i_prof_addblue.png"), 
      ResImg3D.loadIcon("i_prof_addblue_s.png"), 
      ResImg3D.loadIcon("i_prof_addblue_h.png"), 
      ResImg3D.TIP_ADD_TO_BEFORE_GROUP, isTriState, null );
         buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        addToGroup(Color.GREEN, FITGroup.A, false, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addgreen.png"), 
            ResImg3D.loadIcon("i_prof_addgreen_s.png"), 
            ResImg3D.loadIcon("i_prof_addgreen_h.png"), 
            ResImg3D.TIP_ADD_TO_AFTER_GROUP, isTriState, null );
               
      buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addroiblue.png"), 
            ResImg3D.loadIcon("i_prof_addroiblue_s.png"), 
            ResImg3D.loadIcon("i_prof_addroiblue_h.png"), 
            ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP, isTriState, null );
               
         buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addroigreen.png"), 
            ResImg3D.loadIcon("i_prof_addroigreen_s.png"), 
            ResImg3D.loadIcon("i_prof_addroigreen_h.png"), 
            ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP, isTriState, null );
               
         buttonList.add(button);
         
         m_BeforePaintbrush = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                  public void actionPerformed(ActionEvent e) {
                    // The three paintbrush toggles and the ROI button act as one exclusive group.
                    // Each handler clears the other three before looking at its own state. The
                    // clearing happens even when m_Canvas is null, so button states stay
                    // consistent without a canvas.
                    m_TrimPaintbrush.setSelected(false);
                    m_EraserPaintbrush.setSelected(false);
                    m_AfterPaintbrush.setSelected(false);
                    m_ROIButton.setSelected(false);
                    if(m_Canvas == null)
                      return;
                    if(m_BeforePaintbrush.isSelected()) {
                      untoggleModeButtons(m_BeforePaintbrush);
                      // m_LastGUIMode is updated together with the canvas mode, so the mode that
                      // was last chosen can be restored later.
                      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                      m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                      m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                      m_Canvas.setSelectionColor(Color.BLUE);
                      // A stroke finished on the canvas runs this action, which adds the painted
                      // region to group B in blue, matching the selection colour set just above.
                      AbstractAction aa =  new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                          addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
                        }
                      };
                      m_Canvas.setROIAction(aa);
                    } 
                    else {
                      // Deselecting drops any partly painted region and puts the canvas back to
                      // view mode with GENERAL_PATH, the ROI type the other ROI tools use.
                      m_Canvas.clearROI();
                      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                    }
                   }}, 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen.png"), 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png"), 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png"), 
            ResImg3D.TIP_BEFORE_PAINTBRUSH, true, null );
         buttonList.add(m_BeforePaintbrush);
 
          m_AfterPaintbrush = (JToggleButton) ButtonFactory.createButton(
            new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                m_BeforePaintbrush.setSelected(false);
                m_EraserPaintbrush.setSelected(false);
                m_TrimPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                if(m_Canvas == null)
                  return;
                if(m_AfterPaintbrush.isSelected()) {
                  untoggleModeButtons(m_AfterPaintbrush);
                  m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                  m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                  m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                  m_Canvas.setSelectionColor(Color.GREEN);
                  AbstractAction aa =  new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                      // The after brush fills group A in green. In this panel, before means group
                      // B in blue and after means group A in green.
                      addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
                    }
                  };
                  m_Canvas.setROIAction(aa);
                } 
                else {
                  m_Canvas.clearROI();
                  m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                  m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                }
               }}, 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen.png"), 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png"), 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png"), 
            ResImg3D.TIP_AFTER_PAINTBRUSH, true, null );
          buttonList.add(m_AfterPaintbrush);
          
          m_EraserPaintbrush = (JToggleButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  m_BeforePaintbrush.setSelected(false);
                  m_TrimPaintbrush.setSelected(false);
                  m_AfterPaintbrush.setSelected(false);
                  m_ROIButton.setSelected(false);
                  if(m_Canvas == null)
                    return;
                  if(m_EraserPaintbrush.isSelected()) {
                    untoggleModeButtons(m_EraserPaintbrush);
                    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                    m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                    m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    AbstractAction aa =  new AbstractAction() {
                      @Override
                      public void actionPerformed(ActionEvent e) {
                        // The eraser passes no colour and no group, with the flag set to true. The
                        // flag picks removal instead of adding to a group.
                        addROIToGroup(null, null, true, null, null);
                      }
                    };
                    m_Canvas.setROIAction(aa);
                  } 
                  else {
                    m_Canvas.clearROI();
                    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                    m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                  }
                 }}, 
              ResImg3D.loadIcon("i_ROI_group_eraser.png"), 
              ResImg3D.loadIcon("i_ROI_group_eraser_s.png"), 
              ResImg3D.loadIcon("i_ROI_group_eraser_h.png"), 
              ResImg3D.TIP_ERASER_PAINTBRUSH, true, null );
          buttonList.add(m_EraserPaintbrush);
      
          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  // Acts on the selected shape, or on the only shape when just one is in the
                  // scene.
                  ControllableShape3D shape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                  onRemoveGrouping(shape);
            }
            }, 
            ResImg3D.loadIcon("i_prof_removegroup.png"), 
            ResImg3D.loadIcon("i_prof_removegroup_s.png"), 
            ResImg3D.loadIcon("i_prof_removegroup_h.png"), 
            ResImg3D.TIP_REMOVE_GROUPING, isTriState, null );
                 
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        onRemoveAllGroupings();
                }
                }, 
            ResImg3D.loadIcon("i_prof_removeallgroups.png"), 
            ResImg3D.loadIcon("i_prof_removeallgroups_s.png"), 
            ResImg3D.loadIcon("i_prof_removeallgroups_h.png"), 
            ResImg3D.TIP_REMOVE_ALL_GROUPINGS, isTriState, null );
                 
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        onFitAfterToBefore(true);
                }
                }, 
            ResImg3D.loadIcon("i_prof_fitgreento.png"), 
            ResImg3D.loadIcon("i_prof_fitgreento_s.png"), 
            ResImg3D.loadIcon("i_prof_fitgreento_h.png"), 
            ResImg3D.TIP_FIT_AFTER_TO_BEFORE, isTriState, null );
          buttonList.add(button);
           
          m_DeviationButton = (JToggleButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  showDeviationMap();
                }}, 
              ResImg3D.loadIcon("i_prof_deviation.png"), 
              ResImg3D.loadIcon("i_prof_deviation_s.png"), 
              ResImg3D.loadIcon("i_prof_deviation_h.png"), 
              ResImg3D.TIP_SHOW_DEVIATION_MAP, true, null);
          buttonList.add(m_DeviationButton);
           
          button = (JButton) ButtonFactory.createButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  // m_FittingSettingsDlg is used here without a null check, so it has to be
                  // assigned before this button is pressed.
                  m_FittingSettingsDlg.setVisible(true);
                }}, 
                ResImg3D.loadIcon("i_prof_fittingset.png"),
                ResImg3D.loadIcon("i_prof_fittingset_s.png"), 
                ResImg3D.loadIcon("i_prof_fittingset_h.png"),
                ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG, isTriState, null );
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  onSaveRenderingSnapshot();
                }}, 
              ResImg3D.loadIcon("i_prof_snapshot.png"), 
              ResImg3D.loadIcon("i_prof_snapshot_s.png"), 
              ResImg3D.loadIcon("i_prof_snapshot_h.png"),
              ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT, isTriState, null );
          buttonList.add(button);
          
          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  saveOverlayOffset();
                }}, 
              ResImg3D.loadIcon("i_overlay_offset.png"), 
              ResImg3D.loadIcon("i_overlay_offset_s.png"), 
              ResImg3D.loadIcon("i_overlay_offset_h.png"), 
              ResImg3D.TIP_SAVE_OVERLAY_OFFSET, isTriState, null );
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  onFitSurfaceScans();
                }}, 
              ResImg3D.loadIcon("i_prof_fitting_wizard.png"), 
              ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"), 
              ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"), 
              ResImg3D.TIP_LAUNCH_FITTING_WIZARD, isTriState, null );
          buttonList.add(button);
      
      buttonPanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
      UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
      buttonPanel.setOpaque(false);
      // The section title goes into m_ButtonList ahead of the buttons, so the list keeps the
      // title-then-buttons display order.
      m_ButtonList.add(new String(ResImg3D.L_FITTING));
      m_ButtonList.addAll(buttonList);
      m_Panel.add(buttonPanel);
      buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
      
      return m_Panel;
    }

    DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
    
    /**
     * Unselecting first makes showDeviationMap take its teardown branch. Calling it with the
     * button still selected would rebuild the map instead.
     */
    public void turnOffDeviationMap() {
      m_DeviationButton.setSelected(false);
      showDeviationMap();
    }
    
    SurfaceDeviationCalculator m_Sdc = null;
    
    private void showDeviationMap() {
      if(m_DeviationButton.isSelected()){
        onShowDeviation();
        // onShowDeviation is expected to fill m_Sdc or m_SdcF. When both are still null there is
        // nothing to colour, so the toggle is undone instead of leaving a selected button with no
        // map.
        if(m_Sdc == null && m_SdcF == null) {
          m_DeviationButton.setSelected(false);
          return;
        }
        untoggleModeButtons(m_DeviationButton);  
        // The mode only switches to SHOW_DEVIATION after onShowDeviation has produced a
        // calculator; if neither m_Sdc nor m_SdcF is set, the button is released and nothing else
        // changes.
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
        m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
        m_AdjustmentPanel = new DeviationMapAdjustmentPanel(m_DialogOwner, this, m_Sdc, m_SdcF, m_Canvas);
        // The spectrum width is read from the new panel before the null check below. The panel was
        // just built with new, so it cannot be null here, and the width is always taken from it.
        int defaultSpectrumWidth = m_AdjustmentPanel.getDefaultSpectrumWidth();
        if(m_AdjustmentPanel != null) {
          m_AdjustmentPanel.init();
          Point loc = m_Canvas.getLocationOnScreen();
          // The adjustment panel opens 15 pixels right of and below the canvas's top-left corner
          // on screen. For example, a canvas at (200,100) puts the panel at (215,115).
          // getLocationOnScreen needs the canvas to be showing.
          loc.x += 15;
          loc.y += 15;
          m_AdjustmentPanel.setLocation(loc);
          // Not focusable, so the floating panel does not take keyboard focus from the canvas.
          m_AdjustmentPanel.setFocusable(false);
          m_AdjustmentPanel.setVisible(true);
        }
        Color3f[] deviationColorArray = null;
        // The float calculator wins when both are present. Its colour array call takes an extra
        // true argument that the other calculator's call does not take.
        if(m_SdcF != null)
          deviationColorArray = m_SdcF.getDeviationColorArray(defaultSpectrumWidth, null, true);
        else
          deviationColorArray = m_Sdc.getDeviationColorArray(defaultSpectrumWidth, null);
        updateDeviationColors(deviationColorArray);
        // While the map is shown, group B is cleared, both the stored reference and its grouping,
        // after the colours are applied and before the canvas gets the calculators.
        setM_GroupB(null);
        removeGrouping(FITGroup.B, null);
        m_Canvas.setSurfaceDeviationCalculator(m_Sdc, m_SdcF);
      }
      else {
        // Turning the map off undoes everything the on branch set up: colours, mode, canvas
        // references, both calculators, the panel, the cached deviation models and all groupings.
        // Each is nulled after cleanUp or dispose so a later toggle starts fresh.
        updateDeviationColors(null);
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
        m_Canvas.setDeviationMapCS(null);
        m_Canvas.setSurfaceDeviationCalculator(null, null);
        if(m_Sdc != null) {
          m_Sdc.cleanUp();
          m_Sdc = null;
        }
        if(m_SdcF != null) {
          m_SdcF.cleanUp();
          m_SdcF = null;
        }
        if(m_AdjustmentPanel != null) {
          m_AdjustmentPanel.dispose();
          m_AdjustmentPanel = null;
        }

        m_SmDeviationA = null;
        m_SmDeviationB = null;
        onRemoveAllGroupings();
      }
    }
    
    protected FittingSettingsDlg m_FittingSettingsDlg;

    protected FittingDialog m_FittingDialog = null;
    
    private void onFitSurfaceScans() {
      // The fitting dialog is built lazily once and then reused. When reused, resetPanel is called
      // again so it reflects whether a CImage is loaded now and the current projection mode, since
      // both can change between openings.
      if(m_FittingDialog == null) {
        initFittingDialog();
        m_FittingDialog.setVisible(true);
      }
      else {
        m_FittingDialog.resetPanel(
            m_ImageController.getCImage() != null,
            m_Canvas.m_IsParallelProjection);
        m_FittingDialog.setVisible(true); 
      }
    }
    
    private void initFittingDialog() {
      m_FittingDialog = new FittingDialog(
          m_Img3DModule, m_DialogOwner, SurfaceScanUI.this, ResImg3D.L_FITTING_DIALOG, true, m_Canvas.m_IsParallelProjection);

      // Preferred and minimum sizes are both 700x700, so the dialog cannot be shrunk below that.
      m_FittingDialog.setPreferredSize(new Dimension(700,700));
      m_FittingDialog.setMinimumSize(new Dimension(700,700));
      m_FittingDialog.setLocationRelativeTo(this);
      m_FittingDialog.resetPanel(
          m_ImageController.getCImage() != null,
          m_Canvas.m_IsParallelProjection);
    }
    
  }
