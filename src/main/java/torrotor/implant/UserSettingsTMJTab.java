/*
 * Builds one settings tab as a Swing panel: a column of overlay checkboxes and two plane-slice
 * editors, each with a button that opens a grid-size picker. Checkbox changes are encoded into an
 * integer bitmask and forwarded to the ActionController at once. setOverlayPrefValues restores and
 * re-applies that mask. Grid picks and slider moves are applied to a view pair, and their defaults
 * are written back to the owning UserSettingsDlg. The grid buttons record which module is active
 * in m_CurrentModule, and setGridSize reads it when the picker reports a size.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.module.Constant3D;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

public class UserSettingsTMJTab extends ObjectSelectionGroup implements IGridSizeReceiver, IComponentValueReceiver {
   protected JPanel m_TabPanel;
   /**
    * One bit per checkbox id, with bit n belonging to element id n. Bits for id 7 and ids above 8
    * are stored inverted (set means unchecked), so 0 does not mean everything is off.
    */
   private int      m_OverlayPrefValues = 0x00000;
   private ActionController m_Controller;
   private String m_UIKey;
   private Frame m_FrameParent;
   private UserSettingsDlg m_UserSettingsDlg;
   /**
    * Both grid buttons use this field. The second assignment in createGUI replaces the first, so
    * the dialog opened from either button is the later one.
    */
   private GridSelectionDlg m_GridDlg;
   /**
    * Holds "PAR" or "CR", and is set only by the grid buttons' listeners. setGridSize depends on
    * it being set before a size is reported.
    */
   private String m_CurrentModule = null;
   private JButton m_GridButtonC;
   private JButton m_GridButtonPA;
   /**
    * The super call receives 275, and createGUI runs last so the dialog, controller and parent
    * frame are already stored when panels and listeners are built.
    */
   public UserSettingsTMJTab(UserSettingsDlg usDlg, Frame parent, ActionController controller, String uiKey){
      super(parent, 275, null);
      m_UserSettingsDlg = usDlg;
      m_Controller = controller;
      m_UIKey = uiKey;
      m_FrameParent = parent;
      createGUI();
   }

   protected int getHelpCode() {
      return 0;
   }

   public Color getColumnBackgroudColor() {
      return UIManager.getColor("Panel.background");
   }

   /**
    * Lays out the tab horizontally: the overlay checkbox panel on the left, then a titled
    * slice-settings panel holding the PAR and CR editors side by side.
    */
   public void createGUI(){
      m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      JPanel pnlShowHide = createShowHideSettings(true);
      pnlShowHide.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
      pnlShowHide.add(Box.createVerticalGlue());
      m_TabPanel.add(pnlShowHide);
               
      // The dialog builds the editor and receives this tab as its value receiver, so slider moves
      // come back through sliderValueChanged.
      JPanel pnlPA = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_CROSS_SECTION, "PAR");
      m_GridDlg = new GridSelectionDlg(m_FrameParent, this, null, 11,5,16);
      JPanel pnlPAButton = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      int[] gridSize = m_UserSettingsDlg.getDefaultGridSize("PAR");
      m_GridButtonPA = new JButton(gridSize[0] + " x " + gridSize[1]);
      // Clicking toggles the picker: a second click while it is open closes it and hides the glass
      // panel.
      m_GridButtonPA.addActionListener(new ActionListener(){

         public void actionPerformed(ActionEvent e) {
           if(m_GridDlg.isVisible()){
              m_GridDlg.dispose();
              m_UserSettingsDlg.setGlassPanelVisible(false);
            }else{
               m_CurrentModule = "PAR";
               m_UserSettingsDlg.setGlassPanelVisible(true);
               // Places the picker's top-left corner at the button's screen position, so the
               // button must be showing on screen when clicked.
               m_GridDlg.setLocation(((JButton)e.getSource()).getLocationOnScreen());
               m_GridDlg.setVisible(true);
            }
          
         }
      });
      pnlPAButton.add(m_GridButtonPA);
      pnlPA.add(PanelFactory.createFillerY(10));
      pnlPA.add(pnlPAButton);
      pnlPAButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      pnlPA.setAlignmentX(Component.CENTER_ALIGNMENT);
      
      LayoutTools.setComponentSize(pnlPA, 120,190);
      
      // Same construction as the PAR column, but keyed "CR" so picks and defaults apply to the
      // cross-section views.
      JPanel pnlCR = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_CROSS_SECTION, "CR");
      m_GridDlg = new GridSelectionDlg(m_FrameParent, this, null, 11,5,16);
      JPanel pnlCRButton = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      gridSize = m_UserSettingsDlg.getDefaultGridSize("CR");
      m_GridButtonC = new JButton(gridSize[0] + " x " + gridSize[1]);
      m_GridButtonC.addActionListener(new ActionListener(){

         public void actionPerformed(ActionEvent e) {
           if(m_GridDlg.isVisible()){
              m_GridDlg.dispose();
              m_UserSettingsDlg.setGlassPanelVisible(false);
            }else{
               m_CurrentModule = "CR";
               m_UserSettingsDlg.setGlassPanelVisible(true);
               m_GridDlg.setLocation(((JButton)e.getSource()).getLocationOnScreen());
               m_GridDlg.setVisible(true);
            }
          
         }
      });
      pnlCRButton.add(m_GridButtonC);
      pnlCR.add(PanelFactory.createFillerY(10));
      pnlCR.add(pnlCRButton);
      pnlCRButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      pnlCR.setAlignmentX(Component.CENTER_ALIGNMENT);
      
      LayoutTools.setComponentSize(pnlCR, 120, 190);
      
      JPanel pnlSliceSettings = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      pnlSliceSettings.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));
      JPanel pnlPlaneSlices = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      pnlPlaneSlices.add(pnlPA);
      pnlPlaneSlices.add(pnlCR);
      pnlPlaneSlices.add(Box.createHorizontalGlue());
      pnlPlaneSlices.setAlignmentX(Component.CENTER_ALIGNMENT);
      pnlSliceSettings.add(pnlPlaneSlices);
      pnlSliceSettings.add(Box.createVerticalGlue());
      
      m_TabPanel.add(pnlSliceSettings);
      
      
   }
   
   public JPanel getPanel(){
      return m_TabPanel;
   }
   
   /**
    * Closes the picker only if it is open. setGridSize also calls it after a pick.
    */
   public void disposeGridDialog(){
      if(m_GridDlg.isVisible()){
         m_GridDlg.dispose();
      }
   }
      
   /**
    * Creates nine checkbox-only rows with ids 0 to 8; the rulers-in-millimetres row (id 8) is
    * placed second. The ids are the bit positions in m_OverlayPrefValues and the cases in
    * setValue.
    */
   private JPanel createShowHideSettings(boolean onlyCheckbox) {
      Vector items = new Vector();
      ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(0, ResImg3D.L_RULERS, Color.BLACK);
      items.add(element);
            
      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(8, ResImg3D.L_RULER_IN_MILLIMETERS, Color.BLACK);
      items.add(element);
      
      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(1, ResImg3D.L_VALUES, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(2, ResImg3D.L_AXIAL_LINE, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(3, ResImg3D.L_PA_LINES, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(4, ResImg3D.L_SECONDARY_PA_LINES, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(5, ResImg3D.L_CROSS_SECTION_LINES, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(6, ResImg3D.L_SECONDARY_CROSS_SECTION_LINES, Color.BLACK);
      items.add(element);

      element = new ObjectSelectionElement(this, m_MaxWidth);
      element.showColorButton(false);
      element.setCheckBoxFirst(true);
      element.allowPanelSelecting(false);
      element.createBasicElementPanel(7, ResImg3D.L_CROSS_SECTION_LABELS_TMJ, Color.BLACK);
      items.add(element);

            
      // All nine elements go into a single group, which setOverlayPrefValues walks to restore
      // them.
      m_ElementGroups = new HashMap();
      m_ElementGroups.put("", items);

      // Must run after m_ElementGroups is filled so the group panel is built from these elements
      // before it is returned.
      updateElements(false, false);
      setFullSize();
      return getElementPanel();
   }

   /**
    * Called when a checkbox is toggled. It updates the bitmask and then pushes the change to the
    * controller.
    */
   protected void elementCheckboxSelected(int index, boolean selected) {
      // bits of index 7 and above 8 are stored inverted
      if (index == 7 || index > 8){
         // XOR with 0xFFFFF yields a mask with only bit index cleared, so the AND clears it; for
         // index 7, 0x80 becomes 0 when checked.
         if(selected){
            m_OverlayPrefValues &= (0xFFFFF ^ (1 << index));
         }else{
            m_OverlayPrefValues |= (1 << index);
         }
      }else{
         // Normal ids: index 3 checked turns 0 into 0x8, and unchecking clears it again.
         if (selected){
            m_OverlayPrefValues |= (1 << index);
         }else{
            m_OverlayPrefValues &= (0xFFFFF ^ (1 << index));
         }   
      }
      
      setValue(index, selected);
   }
   
   /**
    * Maps a checkbox id to a controller call. The PA cases (3 and 4) take no UI key, and ids
    * without a case are ignored.
    */
   private void setValue(int index, boolean selected){
      switch(index){
      case 0:
         m_Controller.showScale(m_UIKey, selected);
         break;
      case 1:
         m_Controller.showNumbers(m_UIKey, selected);
         break;
      case 2:
         m_Controller.showAxialCursor(m_UIKey, selected);
         break;  
      case 3:
         m_Controller.showPA(selected);
         break;
      case 4:
         m_Controller.showAllPA(selected);
         break;
      case 5:
         m_Controller.showSections(m_UIKey, selected);
         break;
      case 6:
         m_Controller.showAllSections(m_UIKey, selected);
         break;
      // The value is negated here, so ticking box 7 turns ordinal section labels off.
      case 7:
         m_Controller.showOrdinalSectionLabels(m_UIKey, !selected);
         break;
      case 8:
         m_Controller.showRulersInMillimeters(m_UIKey, selected);
         break;
      }
   }
   
   public int getOverlayPrefValues() {
      return m_OverlayPrefValues;
   }
   /**
    * Decodes each element's bit with the same inversion rule used when encoding, so a mask read
    * from getOverlayPrefValues restores the same checkboxes.
    */
   public void setOverlayPrefValues(int m_OverlayPrefValues) {
      this.m_OverlayPrefValues = m_OverlayPrefValues;
      boolean value;
      for(Iterator iter = m_ElementGroups.entrySet().iterator();iter.hasNext();){
         Map.Entry entry = (Map.Entry)iter.next();
         Vector elements = (Vector)entry.getValue();
         for(Iterator it = elements.iterator();it.hasNext();){
            ObjectSelectionElement element = (ObjectSelectionElement)it.next();
            int id = element.getId();
            if(id == 7 || id > 8){
               // With the inverted rule, id 7 is checked when bit 0x80 is clear, so a mask of 0
               // leaves it checked.
               value = ((m_OverlayPrefValues & (1 << id)) != (1 << id));
               element.setSelected(value);
             }else{
                value = ((m_OverlayPrefValues & (1 << id)) == (1 << id));
                element.setSelected(value);
            }
            // Also applies every value to the controller, so restoring a mask updates the views as
            // well as the checkboxes.
            setValue(id,value);
         }
      }
   }
   
   /**
    * The hooks below are left empty because these rows show no colour button and panel selecting
    * is disabled.
    */
   protected void elementSelected(int index) {

   }
   
   protected void colorOfSelectedChanged(Color color) {

   }
   protected void createToolPanels() {
   }
   protected void elementColorChanged(int index, Color newColor) {
   }

   /**
    * Receives the picker's result. A non-positive x is handled as a cancel, and the dialog is then
    * left as it is.
    */
   public void setGridSize(int x, int y) {
      if(x > 0){
         int fy, fx;
         // Picks the centre cell, taking the upper one of the two middle rows when y is even: y=4
         // gives fy=1, and y=3 also gives fy=1.
         if(y%2 == 0){
            fy = (int)(1.*y/2.) - 1;
         }else{
            fy = (int)(1.*y/2.);
         }
         
         fx = (int)(1.*x/2.);
         // Row-major index of the centre cell: x=4, y=3 gives fx=2, fy=1, focus 1*4+2=6. It is
         // only printed.
         int focusIndex = fy*x + fx;
         int[] gridSize = {x,y};
         // Each pick updates a pair of views and stores the default for both, so PAR also drives
         // PAL and CR also drives CL.
         if(m_CurrentModule.equals("PAR")){
            // The new label puts y first, while the label built in createGUI puts the first stored
            // value first.
            m_GridButtonPA.setText(y + " x " + x);
            m_Controller.setGridSize(x, y, "PAR");
            m_Controller.setGridSize(x, y, "PAL");
            m_UserSettingsDlg.setDefaultGridSize("PAR", x, y);
            m_UserSettingsDlg.setDefaultGridSize("PAL", x, y);
         }else if(m_CurrentModule.equals("CR")){
            m_GridButtonC.setText(y + " x " + x);
            m_Controller.setGridSize(x, y, "CR");
            m_Controller.setGridSize(x, y, "CL");
            m_UserSettingsDlg.setDefaultGridSize("CR", x, y);
            m_UserSettingsDlg.setDefaultGridSize("CL", x, y);
         }
         // Closes the picker and glass panel only after a successful pick.
         disposeGridDialog();
         m_UserSettingsDlg.setGlassPanelVisible(false);
         System.out.println("Grid size " + x + " " + y + " fx " + fx +
               " fy " + fy + " focus " + focusIndex +
               " ModuleKey: " + m_CurrentModule);
      }else{
         System.out.println("Cancelled");
      }
   }

   /**
    * Passes false to the dialog whatever the argument, so this call always hides the glass panel.
    */
   public void setGlassPanelVisible(boolean visible) {
      m_UserSettingsDlg.setGlassPanelVisible(false);
      
   }

   /**
    * Handles the editor sliders. id 9 is distance, 10 is thickness and 11 is section width; other
    * ids do nothing.
    */
   public void sliderValueChanged(int id, int value, boolean valueIsAdjusting,
         String UIKey) {
      // Slider units are tenths, so a value of 25 becomes 2.5.
      double dbl_value = 0.1 * value;
      if(id == 9){
         m_Controller.adjustDistance(dbl_value, valueIsAdjusting, UIKey);
         // The change goes to the given view and then to the first key synchronized with it, so
         // paired views move together.
         String[] keys = Constant3D.getSynchronizedKeys(UIKey);
         m_Controller.adjustDistance(dbl_value, valueIsAdjusting, keys[0]);
        // Defaults are saved only when the drag ends, and they keep the raw slider integer, not
        // the scaled value.
        if(!valueIsAdjusting){
            m_UserSettingsDlg.setDefaultDistance(value, UIKey);
        }
      }else if(id == 10){
         m_Controller.adjustThickness(dbl_value, valueIsAdjusting, UIKey);
         String[] keys = Constant3D.getSynchronizedKeys(UIKey);
         m_Controller.adjustThickness(dbl_value, valueIsAdjusting, keys[0]);
         if(!valueIsAdjusting){
            m_UserSettingsDlg.setDefaultThickness(value, UIKey);
         }
      }else if(id == 11){
         // Width is turned into pixels: 2.5 divided by a pixel size of 0.25 gives 10.
         dbl_value /= m_UserSettingsDlg.getPixelSize();
         m_Controller.adjustSectionWidth(UIKey, dbl_value, valueIsAdjusting);
         String[] keys = Constant3D.getSynchronizedKeys(UIKey);
         m_Controller.adjustSectionWidth(keys[0], dbl_value, valueIsAdjusting);
         if(!valueIsAdjusting){
            m_UserSettingsDlg.setDefaultWidth(value, UIKey);
         }
      }
      
   }
}
