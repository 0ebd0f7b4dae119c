package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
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
import sellemex.types.ImportModel;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements
	ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    protected FittingDialog m_FittingDialog = null;

    /**
     * Field m_WireframeButton
     */
    protected JToggleButton m_WireframeButton;

    /**
     * Field m_SurfaceButton
     */
    protected JToggleButton m_SurfaceButton;

    /**
     * Field m_ButtonList
     */
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    /**
     * Field m_Canvas
     */
    private PMCanvas3D m_Canvas;

    /**
     * Field m_View
     */
    private View m_View;

    /**
     * Field m_Scene
     */
    private BranchGroup m_Scene;

    /** Field m_ControlInWorldTfxGrp */
    private TransformGroup m_ControlInWorldTfxGrp = null;

    /** Field m_DeviationControlCS */
    private ControllableShape3D m_DeviationControlCS = null;

    /** Field m_VpTG */
    private TransformGroup m_VpTG;

    /**
     * Selects the given shape (and deselects all others in the scene) when
     * its tree leaf is pressed.
     */
    private class OBTreePanelMouseListener extends MouseAdapter {
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;

		public OBTreePanelMouseListener(ControllableShape3D m_CS) {
		    this.m_CS = m_CS;
		}

		@Override
		public void mousePressed(MouseEvent e) {
		    controlledShapes.clear();
		    // Shapes are collected again on every press, so shapes added or removed since the
		    // panel was built are covered. The list is cleared first because it is reused across
		    // presses.
		    ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		    for (ControllableShape3D cs : controlledShapes) {
		    	cs.setSelected(false);
		    }
		    // The pressed shape is selected last, after all shapes, itself included, were
		    // deselected, so exactly one shape ends up selected.
		    m_CS.setSelected(true);
		}

		@Override
		public void finalize() {
		}
    }

    public enum FITGroup {
		NONE, A, B
    }

    protected BranchGroup getImageBranchGroup(SurfaceModel model,
		    Transform3D localTfx, Color3f[] colors, FITGroup group,
		    boolean recolorIfCurrent, boolean makeCurrent,
		    String comment) {
		Transform3D worldTfx = null;
		Shape3D model3D = null;
		if (colors == null)
		    model3D = model.getShape3D();
		else
		    model3D = model.getShape3D(colors);

		// The indicator color and the leaf label color both key off recolorIfCurrent, not
		// makeCurrent: a current model gets GRAY indicator and WHITE label, any other DARK_GRAY
		// and GRAY.
		Color indColor = (recolorIfCurrent ? Color.GRAY : Color.DARK_GRAY);
		ControllableShape3D modelCS = new ControllableShape3D(m_View,
			m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, model3D,
			model.getName(), indColor, model instanceof ImportModel);
		modelCS.setUserData(model);

		if (true)
		    modelCS.setSkipControlVolume(true);

		modelCS.setComment(comment);

		Color color = (recolorIfCurrent ? Color.WHITE : Color.GRAY);

		boolean visible = true;
		if (model.getSurfaceParams() != null) {
		    // A stored visible value of 0 means shown; any other value hides the shape and leaves
		    // the tree checkbox unchecked. A model with no surface params is always shown.
		    visible = model.getSurfaceParams().getVisible() == 0;
		    if (!visible)
		    	modelCS.setVisible(false);
		}

		createOBTreeLeafPanel(modelCS, model.getName(), color, visible,
			comment);

		if (localTfx != null) {
		    modelCS.setTransform(localTfx);
		}
		if (recolorIfCurrent) {
		    m_Canvas.setCurrentCS(modelCS);
		}

		// NONE leaves both fitting groups untouched, so an earlier A or B assignment stays in
		// place.
		if (group == FITGroup.A)
		    setM_GroupA(modelCS);
		else if (group == FITGroup.B)
		    setM_GroupB(modelCS);

		// When several models show a color map, the last one built becomes the deviation control
		// shape.
		if (model.getShowColorMap())
		    m_DeviationControlCS = modelCS;

		// Selection follows makeCurrent, separate from recolorIfCurrent, so a model can be made
		// the canvas's current shape without being selected, or the reverse.
		modelCS.setSelected(makeCurrent);
		BranchGroup ibg = new BranchGroup();
		// ALLOW_DETACH lets the caller remove this model's branch from the live scene later.
		ibg.setCapability(BranchGroup.ALLOW_DETACH);
		// Capability bit 14 is set by its raw number; it is granted before compile() on the line
		// below, so it survives compilation and can be exercised once the group is live.
		ibg.setCapability(14);
		ibg.addChild(modelCS);
		ibg.compile();

		return ibg;
    }

    /**
     * Builds one row of the object tree: name label (press selects the shape), visibility checkbox
     * and comment. The panel is attached to the shape, and a listener keeps label and checkbox in
     * step with later selection and visibility changes.
     */
    private JPanel createOBTreeLeafPanel(ControllableShape3D cs, String name,
	    Color color, boolean chkStatus, String comment) 
    {
    	JPanel panel = PanelFactory.createEmptyPanel(0);
    	panel.setBackground(Color.BLACK);
		panel.setPreferredSize(new Dimension(300, 24));
	
		JLabel label = new JLabel(name);
		label.setMinimumSize(new Dimension(100, 24));
		label.setPreferredSize(new Dimension(100, 24));
		label.setMaximumSize(new Dimension(100, 24));
	
		// The 100x24 size is fixed for minimum, preferred and maximum alike, so names line up in
		// one column whatever their length.
		label.setSize(new Dimension(100, 24));
	
		label.addMouseListener(new OBTreePanelMouseListener(cs));
		label.setForeground(color);
		label.setBackground(Color.BLACK);
	
		JCheckBox chkBox = new JCheckBox();
		chkBox.setSelected(chkStatus);
		chkBox.addActionListener(new ChkBoxAction(cs));
	
		panel.add(label);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(chkBox);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
	
		JLabel commentText = new JLabel(comment);
		commentText.setForeground(color);
		commentText.setBackground(Color.BLACK);
		panel.add(commentText);
	
		cs.setAttachedObject(panel);
		CSListener listener = new CSListener(panel, label, chkBox);
		cs.addSelectionListener(listener);
		cs.addVisibilityListener(listener);
	
		return panel;
    }

    /**
     * Builds the render-mode panel with wireframe, surface and projection toggles. Each handler
     * walks the whole scene at click time, so models added later are also affected.
     */
    protected JPanel createRendModeControlsPanel() {

		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
	
		// ----------------------------------------------------------------------
		// TOP BUTTONS PANEL
		// ----------------------------------------------------------------------
		final JPanel buttonsPanel = null;
		int orientation = 1;
		boolean rollover = true;
		LinkedList<JToggleButton> buttonVect = new LinkedList<JToggleButton>();
	
		m_WireframeButton = (JToggleButton) (JToggleButton) ButtonFactory
				.createButton(new AbstractAction() {
		
					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * java.awt.event.ActionListener#actionPerformed(java.awt
					 * .event.ActionEvent)
					 */
					public void actionPerformed(ActionEvent e) {
						JToggleButton trg = (JToggleButton) e.getSource();
		
						LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
						ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		
						for (ControllableShape3D cs : (LinkedList<ControllableShape3D>) controlledShapes) {
		
							if (cs != null && cs.getUserData() != null
									&& cs.getUserData() instanceof SurfaceModel) {
								SurfaceModel img3d = (SurfaceModel) cs
										.getUserData();
								if (img3d != null) {
									// The toggle is inverted: while the wireframe button is
									// pressed, fill is off. The model's appearance is then pushed
									// onto the live shape, because changing the model alone does
									// not refresh the rendered shape.
									img3d.setFill(!trg.isSelected());
		
									Appearance ap = img3d.getAppearance();
									if (ap != null) {
										if (cs.getShape() != null)
											cs.getShape().setAppearance(ap);
									}
								}
							}
						}
		
					}
				},
		
				ResImg3D.loadIcon("i_prof_wireframe.png"), ResImg3D
						.loadIcon("i_prof_wireframe_s.png"), ResImg3D
						.loadIcon("i_prof_wireframe_h.png"),
				ResImg3D.TIP_WIREFRAME, rollover, buttonsPanel);
		buttonVect.add(m_WireframeButton);
	
		m_SurfaceButton = (JToggleButton) (JToggleButton) ButtonFactory
			.createButton(new AbstractAction() {
	
		        /*
		         * (non-Javadoc)
		         *
		         * @see
		         * java.awt.event.ActionListener#actionPerformed(java.awt.event
		         * .ActionEvent)
		         */
		        public void actionPerformed(ActionEvent e) {
		
		    	JToggleButton trg = (JToggleButton) e.getSource();
		
		    	LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		    	ControllableShape3D.recurseAllControlledShapes(
		    		m_Scene, controlledShapes);
		
		    	for (ControllableShape3D cs : (LinkedList<ControllableShape3D>) controlledShapes) {
		
		    	    if (cs != null && cs.getUserData() != null
		    		    && cs.getUserData() instanceof SurfaceModel) {
		    		SurfaceModel img3d = (SurfaceModel) cs.getUserData();
		    		if (img3d == null)
		    		    continue;
		
		    		// Imported models never show texture, whatever the button state; only other
		    		// models follow the toggle and get their appearance reapplied.
		    		if (img3d instanceof ImportModel) {
		    		    img3d.setShowTexture(false);
		    		} else {
		    		    img3d.setShowTexture(!trg.isSelected());
		
		    		    Appearance ap = img3d.getAppearance();
		    		    if (ap != null)
		    			if (cs.getShape() != null)
		    			    cs.getShape().setAppearance(ap);
		    		}
		    	    }
		    	}
		        }
		
		    },
		    ResImg3D.loadIcon("i_prof_surface.png"), ResImg3D
		    	.loadIcon("i_prof_surface_s.png"), ResImg3D
		    	.loadIcon("i_prof_surface_h.png"), ResImg3D.TIP_SURFACE,
		    rollover, buttonsPanel);
	
		buttonVect.add(m_SurfaceButton);
		
		buttonVect
		.add((JToggleButton) ButtonFactory
			.createButton(new AbstractAction() {
	
			        public void actionPerformed(ActionEvent e) {
			
			        	JToggleButton trg = (JToggleButton) e
			    	    .getSource();
			
				        // Pressing switches to parallel projection and builds the fitting dialog
				        // on first use only. Releasing returns to perspective but keeps the
				        // dialog.
				        if (trg.isSelected()) {
				        	m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
				        	if (m_FittingDialog == null)
				        		initFittingDialog();
			        	} else {
			        		m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
			        	}
	
			        }
	
			    },
	
			    ResImg3D.loadIcon("i_show_vbox.png"), ResImg3D
				    .loadIcon("i_show_vbox_s.png"), ResImg3D
				    .loadIcon("i_show_vbox_h.png"),
				    ResImg3D.TIP_PARALLEL_PROJECTION, rollover,
				    buttonsPanel));
	
		final int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	
		JPanel buttons = PanelFactory.createEmptyPanel(orientation);
	
		// Add buttons to panel and position them properly
		//
		UITools.addButtonsToPanel(buttons, buttonVect, buttonsPerRow);
	
		buttons.setOpaque(false);
	
		// The section title string goes in ahead of the buttons, so m_ButtonList mixes a String
		// with JToggleButtons; readers must check each element's type.
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonVect);
	
		// ----------------------------------------------------------------------
		// Alignmets set'up
		// ----------------------------------------------------------------------
	
		panel.add(buttons);
	
		buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
	
		return panel;
    }

}
