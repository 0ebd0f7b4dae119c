package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import sellemex.types.CAnnotation;
import sellemex.types.ImportModel;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
	protected JToggleButton m_ShowMeasButton, m_MeasureButton, m_AngleMeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton, m_ShowGridButton; 
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
	
	/**
	 * Creates the panel displaying the buttons used in the "Measurement" section
	 * of the GUI.
	 */	
	protected JPanel createMeasurementControlsPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        LinkedList buttonList ;
        
        // Passed to ButtonFactory as the toggle flag; !stat gives plain buttons for the delete and
        // area actions.
        final boolean stat = true;		// true for toggle buttons, false for plain buttons
        
        buttonList = new LinkedList<Object>();
        
        /* Create buttons. */
        
        m_ShowMeasButton = (JToggleButton)ButtonFactory.createButton
        (new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				if(m_ShowMeasButton.isSelected())
				{
					untoggleModeButtons(m_ShowMeasButton);
					
					// The mode is read before setGUIMode replaces it, so a deviation view active
					// before the click is remembered and restored when this button is released.
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_MEASUREMENTS;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
				}
				else if(m_LastGUIMode == PMCanvas3D.GUIMode.SHOW_DEVIATION)		// back to 3D deviation mode
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
				else															// back to normal view
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
								
			}
				
		}, ResImg3D.loadIcon("i_prof_measureshow.png"),
		ResImg3D.loadIcon("i_prof_measureshow_s.png"),
		ResImg3D.loadIcon("i_prof_measureshow_h.png"),
		ResImg3D.L_SHOW_MEASUREMENTS, stat, null);
        buttonList.add(m_ShowMeasButton);
        
        m_MeasureButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				if(m_MeasureButton.isSelected())
				{				
					untoggleModeButtons(m_MeasureButton);
					
					// Same ordering as the show button: capture deviation mode before switching,
					// so it is not lost.
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE);
					// Measuring implies showing measurements, so the show button is selected to
					// match the canvas state; untoggleModeButtons has just cleared it.
					m_ShowMeasButton.setSelected(true);
				}
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
					
			}
				
		}, ResImg3D.loadIcon("i_prof_measadd.png"),
		ResImg3D.loadIcon("i_prof_measadd_s.png"),
		ResImg3D.loadIcon("i_prof_measadd_h.png"),
		ResImg3D.TIP_POLYLINE_MEASUREMENT, stat, null);
		buttonList.add(m_MeasureButton);
		
		
		m_AngleMeasureButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				if(m_AngleMeasureButton.isSelected())
				{				
					untoggleModeButtons(m_AngleMeasureButton);
					
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_ANGLE;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_ANGLE);
					// Angle measurement likewise keeps the show button selected to reflect that
					// measurements are displayed.
					m_ShowMeasButton.setSelected(true);
				}
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);			
			}
				
		}, ResImg3D.loadIcon("proface_meas_angle.png"),
		ResImg3D.loadIcon("proface_meas_angle_s.png"),
		ResImg3D.loadIcon("proface_meas_angle_h.png"),
		ResImg3D.TIP_ANGLE_MEASUREMENT, stat, null);
		buttonList.add(m_AngleMeasureButton);
        
        
		/* NOTE: this button has a double purpose: it activates 2-surface measurement, but can also cause all hidden objects
		 * to become visible, if the user presses this button with fewer than two objects visible. */
		m_2SurfaceMeasButton = (JToggleButton)ButtonFactory.createButton
        (new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				if(m_2SurfaceMeasButton.isSelected())
				{				
					LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
					
					ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
					
					int visCount = 0;
					
					/* Count visible objects. */
					for(ControllableShape3D shape : shapeList)
						if(shape.isVisible())
							visCount++;
						
					/* Check how many visible objects we have. If we have < 2, ask the user if he
					 * wants to make all of them visible.
					 */
					if(visCount < 2 && shapeList.size() == 1)
					{
						JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						m_2SurfaceMeasButton.setSelected(false);
						shapeList.clear();
						return;
					}
					else if(visCount < 2 && shapeList.size() >= 2)
					{
						// Any answer other than NO proceeds, so closing the dialog also makes
						// every shape visible and enters two-surface mode.
						if(JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " " + ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE, ResImg3D.MSG_WARNING,
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.NO_OPTION)
						{
							for(ControllableShape3D shape : shapeList)
							{
								shape.setVisible(true);
								
								/* Simulate a click on the "show" checkbox, so that the checkbox is updated
								 * correctly and the state of the shape is updated. */
								Object user = shape.getAttachedObject();
								if(user != null && user instanceof JPanel)
								{
									JPanel panel = (JPanel)user;
									// Relies on the attached panel holding a JCheckBox at
									// component index 2; any other layout throws here.
									JCheckBox cb = (JCheckBox)panel.getComponent(2);	// the checkbox is in slot 2
								
									// doClick fires the checkbox's own listeners, so the shape's
									// state is updated the same way a user click would; already
									// selected boxes are skipped to avoid toggling them off.
									if(cb != null && !cb.isSelected())
										cb.doClick();
								}
							}
						}
						else
						{
							m_2SurfaceMeasButton.setSelected(false);
							shapeList.clear();
							return;
						}
					}
					
					/* Untoggle the other buttons. */
					untoggleModeButtons(m_2SurfaceMeasButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_2SURF);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_2SURF;
				}
				else
				{
					// Shapes hidden during two-surface measurement are restored before returning
					// to plain view.
					m_Canvas.resetHiddenCS();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measure2face.png"),
		ResImg3D.loadIcon("i_prof_measure2face_s.png"),
		ResImg3D.loadIcon("i_prof_measure2face_h.png"),
		ResImg3D.TIP_TWO_SURFACE_MEASUREMENT, stat, null);
		buttonList.add(m_2SurfaceMeasButton);
        
        
        m_SelectMeasButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				if(m_SelectMeasButton.isSelected())
				{
					untoggleModeButtons(m_SelectMeasButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SELECT_MEASUREMENT);
					m_LastGUIMode = PMCanvas3D.GUIMode.SELECT_MEASUREMENT;
				}					
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			}
				
		}, ResImg3D.loadIcon("i_prof_measedit.png"),
		ResImg3D.loadIcon("i_prof_measedit_s.png"),
		ResImg3D.loadIcon("i_prof_measedit_h.png"),
		ResImg3D.TIP_SELECT_MEASUREMENT, stat, null);
		buttonList.add(m_SelectMeasButton);
        
		
		m_ShowGridButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				if(m_ShowGridButton.isSelected())
				{
					untoggleModeButtons(m_ShowGridButton);
	
					// The grid is turned on after untoggling the mode buttons; turning it off does
					// not restore any earlier mode.
					m_Canvas.setShowProfaceGrid(true);
				}
				else
				{
					m_Canvas.setShowProfaceGrid(false);
				}
			}
				
		}, ResImg3D.loadIcon("i_meas_grid.png"),
		ResImg3D.loadIcon("i_meas_grid_s.png"),
		ResImg3D.loadIcon("i_meas_grid_h.png"),
		ResImg3D.TIP_SHOW_GRID_PLANE, stat, null);
		buttonList.add(m_ShowGridButton);
		
        
		/* Create a button to delete measurements. */
        buttonList.add((JButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
				
				ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
				
				if(shapeList != null)
				{				
					for(ControllableShape3D shape : shapeList)
					{
						if(shape != null && shape.getUserData() != null && shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel surf = (SurfaceModel)shape.getUserData();
							boolean modified = false;
							
							// search for selected measurement(s)
							for(CAnnotation ca : surf.getMeasurements())
							{
								if(ca.isSelected())
								{
									// Status 3 marks the annotation as deleted; the annotation
									// object stays in the list.
									ca.getAnnotation().setStatus(3);		// mark the annotation as deleted
									// Dropping the shapes removes the drawn geometry of the
									// deleted measurement.
									ca.setShapes(null);						// delete the visual representation of the annotation.
									modified = true;
								}
							}
							
							// re-draw measurements if we deleted at least one
							if(modified)
								surf.startMeasurement();
						}
					}
					
					// clean up
					shapeList.clear();
					shapeList = null;
					
					// update the canvas
					m_Canvas.updateView();
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measdel.png"),
		ResImg3D.loadIcon("i_prof_measdel_s.png"),
		ResImg3D.loadIcon("i_prof_measdel_h.png"),
		ResImg3D.TIP_DELETE_MEASUREMENT, !stat, null));
		
		/* Create a button to delete all measurements. */
		buttonList.add((JButton)ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Only an explicit NO cancels; closing the dialog counts as confirmation and
				// clears everything.
				if(JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.L_CLEAR_ALL_MEASUREMENTS + "?",
						ResImg3D.L_MEASUREMENTS.toUpperCase(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
					return;
				
				LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
				
				ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
				
				if(shapeList != null)
				{				
					for(ControllableShape3D shape : shapeList)
					{
						if(shape != null && shape.getUserData() != null && shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel surf = (SurfaceModel)shape.getUserData();
							// Clears the measurements of every surface model in the scene, not
							// only the selected one.
							surf.clearMeasurements();						
						}
					}
					
					// clean up
					shapeList.clear();
					shapeList = null;
					
					// update the canvas
					m_Canvas.updateView();
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measdelall.png"),
		ResImg3D.loadIcon("i_prof_measdelall_s.png"),
		ResImg3D.loadIcon("i_prof_measdelall_h.png"),
		ResImg3D.L_CLEAR_ALL_MEASUREMENTS, !stat, null));
		
		
		// Add a button to calculate area within ROI
		buttonList.add(ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				/* Check for selected object. */
				ControllableShape3D selected = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				
				// if no selected object, return immediately
				if(selected == null)
					return;
				
				/* Calculate area. */
				double area = 0.0;
				Object userData = selected.getUserData();
				
				if(userData != null && userData instanceof SurfaceModel)
				{				
					SurfaceModel model = (SurfaceModel)userData;
					
					// Models without ROI support show an error instead of computing an area.
					if(!model.getSupportsROIOperations())
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					Point3d[] meshPoints = null;
					Point3f[] meshNodes = null;
					
					// imported models provide nodes, other models provide a mesh
					if(model instanceof ImportModel)
					{
						meshNodes = model.getNodes();
					}
					else
					{
						meshPoints = model.getMesh();
					}
					
					int[] indices = model.getIndices();
					
					/* Find triangles within our ROI. */
					boolean useShapes = false;
					
					/* Get the model-to-world transform of the selected shape. */
					Transform3D roiTfx = new Transform3D();
					selected.getTransform(roiTfx);
					
					// The ROI test needs model-to-world coordinates: the shape transform followed
					// by its offset, copied so roiTfx itself is not changed.
					Transform3D model2worldTfx = new Transform3D(roiTfx);
					model2worldTfx.mul(selected.m_TfxOffset);
					
					int[] roiIndices = m_Canvas.getTrianglesWithinROI(indices, meshPoints, meshNodes, model2worldTfx, true, useShapes);
					
					boolean ignoreZ = false;
					TriangleAreaCalculator tac = null;
					
					// meshNodes is null for non-imported models, so the double mesh is measured;
					// otherwise the float nodes are used.
					if(meshNodes == null)
						tac = new TriangleAreaCalculator(meshPoints, roiIndices, ignoreZ);
					else
						tac = new TriangleAreaCalculator((Point3f[])meshNodes, roiIndices, ignoreZ); 
						
					area = tac.calculateArea();					
					
					/* Show the area to the user. */
					JOptionPane.showMessageDialog(m_DialogOwner, "Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2",
							"Area Measurement", JOptionPane.INFORMATION_MESSAGE);
					
					System.out.println("AREA: " + m_AreaDecFormat.format(area) + " mm\u00b2");        			    		
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_drawroi.png"),
		ResImg3D.loadIcon("i_prof_drawroi_s.png"),
		ResImg3D.loadIcon("i_prof_drawroi_h.png"),
		ResImg3D.TIP_CALCULATE_AREA, !stat, null));
		
		
        // add buttons to rows, specify maximum amount of buttons per row
        final int maxButtonsInRow = 6;
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The shared default per-row count decides the layout; maxButtonsInRow is not passed.
        UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
        buttonPanel.setOpaque(false);
        
        /* Keep the section label and its buttons in the shared button list. */
        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);
        
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);        
	
        return panel;
	}

}
