/*
 * Shows the outline slices of the current free region as a column of buttons, one per slice, and
 * lets the user jump to, step through or delete them before growing the region or aborting it.
 * annotationChangePerformed reads the outline map from the AnnotationController, sorts its keys
 * and has updatePlanePanel rebuild the buttons. updatePlanePanel also fills m_Slices and
 * m_ArrayPositionOfSlice, which the mouse wheel and Delete handlers read. The GUI itself is built
 * later on the Swing event thread.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.module.Constant3D;
import torrotor.res.ResImg3D;

/**
 * Dialog listing the outline slices of a manual free region segmentation
 */
public class FreeRegionGrowDlg extends RxDialog implements AnnotationChangeListener {
	
  protected                                         ActionController   m_Controller;
  JPanel        m_PlanePanel;
  private String                                    m_TargetModule = null;
  JButton       m_DeleteButton;
  /**
   * Index into m_Slices of the slice currently shown, or -1 when that slice is not an outline
   * slice; updatePlanePanel, onOK and onCancel reset it to -1.
   */
  int                                               m_ArrayPositionOfSlice = -1;
  /**
   * Outline slice numbers in sorted key order, one per button; stays null until the first
   * non-empty update.
   */
  int[]                                             m_Slices = null;
  private Color                                     m_BackgroudColor = Color.RED;
  
  //Constructor
  public FreeRegionGrowDlg(Frame parent, ActionController controller){
    super(parent,"Manual Segmentation",false,true, true);
    setHelpText(ResImg3D.TIP_MANUAL_SEGMENTATION);
    m_Controller = controller;
    Runnable doCreate = new Runnable() {
      public void run() {
        createGUI();
      }
    };
    // m_PlanePanel and m_DeleteButton stay null until this deferred createGUI has run.
    SwingUtilities.invokeLater(doCreate);
  }

  /**
   * Creates the GUI 
   */
  private void createGUI(){
    JPanel apanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    m_PlanePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JScrollPane planeScrollPane = new JScrollPane(m_PlanePanel);
    planeScrollPane.setOpaque(false);
    planeScrollPane.getViewport().setOpaque(false);
    apanel.add(planeScrollPane);
    PanelFactory.setTitleBorder(apanel,"Outlines");
    PanelFactory.setDockedLookAndFeel(apanel);
    apanel.setOpaque(false);
    m_PlanePanel.setOpaque(false);
    planeScrollPane.setPreferredSize(new Dimension(280,260));
    
    //create delete button for delete current slice of the free region
    m_DeleteButton = new JButton(ResImg.L_DELETE);
    m_DeleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // -1 means the current slice has no outline, so there is nothing to delete.
        if (m_ArrayPositionOfSlice >= 0)
          m_Controller.deleteFreeRegionPlane(m_Slices[m_ArrayPositionOfSlice]);
      }          
    });
    m_DeleteButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
    PanelFactory.createRoundShadedBorder(m_DeleteButton);
    
    //listener for mouse wheel
    addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent me) {    
        // No outline list has been received yet.
        if(m_Slices == null)return;
        // Positive rotation moves to the next entry of m_Slices and other rotation to the previous
        // one; off an outline it jumps to an end, and at an end it stays put. With m_Slices
        // {10,14,20}: position 1 goes to 20, position -1 goes to 10, and position 2 does nothing.
        if(me.getWheelRotation() > 0){
          if(m_ArrayPositionOfSlice < 0){
            int slice = m_Slices[0];
            m_Controller.sliceChange(m_TargetModule,slice,false);
          }
          else if(m_ArrayPositionOfSlice < m_Slices.length - 1){
            int slice = m_Slices[m_ArrayPositionOfSlice + 1];
            m_Controller.sliceChange(m_TargetModule,slice,false);
          }
        }else
        {
          // Moving backwards from a slice without an outline jumps to the last entry.
          if(m_ArrayPositionOfSlice < 0){
            int slice = m_Slices[m_Slices.length - 1];
            m_Controller.sliceChange(m_TargetModule,slice,false);
          }
          else if(m_ArrayPositionOfSlice > 0){
            int slice = m_Slices[m_ArrayPositionOfSlice -1];
            m_Controller.sliceChange(m_TargetModule,slice,false);
          }
        }
      }          
    }); 
    
    // create the ok cancel panel
    createOkCancelPanel();
    JPanel panel2= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    panel2.setOpaque(false);
    
    m_ButtonOK.setText("Create Region");
    
    panel2.add(Box.createHorizontalGlue());
    panel2.add(m_DeleteButton);
    panel2.add(Box.createHorizontalStrut(4));
    panel2.add(m_ButtonOK);
    panel2.add(Box.createHorizontalStrut(4));
    panel2.add(m_ButtonCancel);
    panel2.add(Box.createHorizontalStrut(8));

    m_OutermostPanel.add(Box.createVerticalStrut(8));
    m_OutermostPanel.add(apanel);
    m_OutermostPanel.add(Box.createVerticalStrut(4));
    m_OutermostPanel.add(panel2);
    m_OutermostPanel.add(Box.createVerticalStrut(8));

    // Enforce the OK button width
    Dimension okSize = m_ButtonOK.getPreferredSize();
    System.out.println("OK:"+okSize);
    // Keeps the preferred height but fixes the width at 100 pixels.
    okSize.width = 100;
    m_ButtonOK.setPreferredSize(okSize);
    
    // set the dialog size
    setSize(300,450);
  }
  
  /**
   * Each key's toString must parse with Integer.valueOf, or a NumberFormatException is thrown.
   */
  private void updatePlanePanel(Object[] panes){
    m_PlanePanel.removeAll();
    m_ArrayPositionOfSlice = -1;
    m_Slices = new int[panes.length];
    // Rounds the controller's slice position to the nearest integer: 12.6 gives 13.1, which
    // truncates to 13.
    int slice = (int)(m_Controller.getCurrentSlice(m_TargetModule) + 0.5);
    int count = 0;
    for(Object obj : panes){
      AbstractAction action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          // The action command holds the button's slice text, so one action body serves every
          // button.
          int slice = Integer.valueOf(e.getActionCommand());
          m_Controller.sliceChange(m_TargetModule,slice,false);
        }
      };
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel.add(Box.createHorizontalGlue());
      JButton button = new JButton(action);
      button.setText(obj.toString());
      button.setActionCommand(obj.toString());
      button.putClientProperty("CYREREX_PLAIN_BUTTON",true);
      PanelFactory.createRoundShadedBorder(button);
      panel.add(button);
      panel.add(Box.createHorizontalGlue());
      int sliceOfObj = Integer.valueOf(obj.toString());
      
      //if current slice is an outline slice, set background colour
      if(sliceOfObj == slice){
        m_ArrayPositionOfSlice = count;
        panel.setBackground(m_BackgroudColor);
        panel.setOpaque(true);
      }
      else
        panel.setOpaque(false);
      
      m_Slices[count] = sliceOfObj;
      m_PlanePanel.add(panel);
      count ++;
    }
    validate();
    repaint();
  }
 
  /** 
   * Called when the annotations change; refreshes the list of outline slices
   */
  public void annotationChangePerformed(AnnotationChangeEvent event){
  	// The returned key is not used.
  	event.getModuleKey();
  	int id = event.getID();
  	if(id == AnnotationChangeEvent.VIEWPOINT_CHANGED || id == AnnotationChangeEvent.MODEL_CHANGED)
    {
      // The event source has to be an AnnotationController, or this cast throws
      // ClassCastException.
      AnnotationController aframe = (AnnotationController)event.getSource();
      HashMap map = aframe.getFreeRegionPlanes();
      if (!map.isEmpty()){
        m_TargetModule = aframe.getCurrentFreeRegionModule();
        // The colour is set before the rebuild so the highlight uses the current module's colour.
        m_BackgroudColor = Constant3D.getModuleColor(m_TargetModule);
        Object[] panes = map.keySet().toArray();
        Arrays.sort(panes);
        updatePlanePanel(panes);  
        // Create Region is enabled only when there are at least two outline slices.
        if(map.size() < 2)
          m_ButtonOK.setEnabled(false);
        else
          m_ButtonOK.setEnabled(true);
      }
      else{
        // With no outlines the list is cleared and Create Region is disabled. m_Slices keeps its
        // previous contents.
        m_PlanePanel.removeAll();
        m_ArrayPositionOfSlice = -1;
        m_ButtonOK.setEnabled(false);
        validate();
        repaint();
      }
    }
  }
  
  
  protected int getHelpCode(){
  	return 0;
  }
  /**
   * Clears the list, asks the controller to grow the region, then re-enables OK before the dialog
   * is disposed.
   */
  protected void onOK(){
    m_PlanePanel.removeAll();
    m_ArrayPositionOfSlice = -1;
    m_Controller.growCurrentFreeRegion();
    m_ButtonOK.setEnabled(true);
    dispose();
  }
  /**
   * Same teardown as onOK, but the controller aborts the grow instead.
   */
  public void onCancel(){
    m_PlanePanel.removeAll();
    m_ArrayPositionOfSlice = -1;
    m_Controller.abortFreeRegionGrow();
    m_ButtonOK.setEnabled(true);
    dispose();
  }

  public String getModuleKey(){
    return null;
  }
  //---- for testing
  private static void createAndShowGUI() {
     
    //Create and set up the window.
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
    // Runs with a null controller, so only the layout can be checked here.
    FreeRegionGrowDlg dlg = new FreeRegionGrowDlg(frame, null);
    frame.getContentPane().add(dlg.getContentPane());
    
    //Display the window.
    frame.pack();
    frame.setVisible(true);
}

	public static void main(String[] args){
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        createAndShowGUI();
      }
     });
	}
}
