package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Texture2D;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ProfaceObjectBrowserGroup;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.ProFaceImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI
implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {
	
	protected ProFaceImageControl m_ProfaceImageControl = null;
	private int m_Contrast = 0, m_Brightness = 0, m_Sharpen = 0;
	private boolean m_ImageChanged = false;
	
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
	protected JToggleButton m_MoveButton;
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	
	CImage m_CurrentScan;
	int m_MainImageId = 0;
	
	//Toggle buttons in this array form an exclusive group.
	//Other buttons can be excluded if necessary.
	JToggleButton [] m_ModeButtons = null;
	
	@Override
    protected void createObjectBrowserGroups() {
    	if(m_RendererPanel != null){
    		m_ProfaceObjGrp = new ProfaceObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth);
    	}
    }
	
	 @Override
		public void closeAllPanels() {
			try {
		      // All nine panels, indices 0 through 8, are closed. An exception from any close
		      // skips the remaining ones.
		      m_PanelFiFo.close(0);
		      m_PanelFiFo.close(1);
		      m_PanelFiFo.close(2);
		      m_PanelFiFo.close(3);
		      m_PanelFiFo.close(4);
		      m_PanelFiFo.close(5);
		      m_PanelFiFo.close(6);
		      m_PanelFiFo.close(7);
		      m_PanelFiFo.close(8);
			} catch (Exception e) {
				e.printStackTrace();
			};

		}

		@Override
		public void openDefaultPanels() {
			try {
		      // Panels are opened from the highest index down to 0. Panel 7 is shown only when
		      // image 0 is available, and is closed otherwise.
		      m_PanelFiFo.open(8);
		      if(m_ImageController.imageAvailable(0))
		    	  m_PanelFiFo.open(7);
		      else
		    	  m_PanelFiFo.close(7);
		      m_PanelFiFo.open(6);
		      m_PanelFiFo.open(5);
		      m_PanelFiFo.open(4);
		      m_PanelFiFo.open(3);
		      m_PanelFiFo.open(2);
		      m_PanelFiFo.open(1);
		      m_PanelFiFo.open(0);
			} catch (Exception e) {
				e.printStackTrace();
			};

		}

	@Override
    protected void clearObjectBrowserGroups() {
    	// This assumes createObjectBrowserGroups built the group. If there was no renderer panel,
    	// m_ProfaceObjGrp may be null here.
    	m_ProfaceObjGrp.clearElements();
    }
    
    @Override
    protected int addObjectBrowserGroup(final int fifoIndex) {
    	JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	if(m_RendererPanel != null){
    		p.add(m_ProfaceObjGrp.getBasePanel());
    	}
    	JScrollPane sp = new JScrollPane( 
    			p,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    	
    	p.setAlignmentX(Component.LEFT_ALIGNMENT);
    	// A zero-size scrollbar keeps scrolling possible while taking no width from the fixed
    	// control column.
    	sp.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
		sp.setBorder(null);
		sp.getViewport().setBorder(null);
		sp.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    	
    	m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	m_ObjectBrowserPanel.add(sp);
    	m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    	m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    	m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
    	m_ObjectBrowserLabelPanel.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {	
						// Clicking the label toggles the browser, but it opens only when an image
						// is available. It is resized first so that it fits the space left in the
						// panel stack.
						if(m_ObjectBrowserPanel.isVisible())
							m_PanelFiFo.close(fifoIndex);
						else if(m_ImageController.imageAvailable()) {
							updateObjectBrowserSize();
							m_PanelFiFo.open(fifoIndex);
						}
					}
				} );
		
		// Add this to FIFO
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		// The panel starts hidden; the FIFO controls its visibility from here on.
		m_ObjectBrowserPanel.setVisible(false);
		
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
    	m_ObjectBrowserScrollBarModel = sp.getVerticalScrollBar().getModel();
    	// The return value is always 0, whatever fifoIndex was passed in.
    	return 0;
    }
    
    @Override
    public void updateObjectBrowserSize() {
    	if(m_ObjectBrowserPanel == null)
			return;
    	int height = 0;
    	if(m_RendererPanel != null){
    		height += m_ProfaceObjGrp.getHeight();
    	}
    	int maxAvailHeight = m_PanelFiFo.getMaxAvailableForResize();
    	// The browser height is capped at the space the FIFO can give, and the scroll pane handles
    	// any overflow.
    	if(height > maxAvailHeight)
    		LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, maxAvailHeight);
    	else
    		LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, height);
    	m_ObjectBrowserPanel.revalidate();
    }
	
	private void setSliders(int imageID){
		// Sliders are disabled for any image other than the main image. Their tooltips change to
		// explain the lock instead of simply greying them out.
		if(imageID != m_MainImageId){
			m_WindowSlider.setEnabled(false);
			m_WindowSlider.setToolTipText("Only main image contrast can be changed");
			m_LevelSlider.setEnabled(false);
			m_LevelSlider.setToolTipText("Only main image brightness can be changed");
			m_SharpenSlider.setEnabled(false);
			m_SharpenSlider.setToolTipText("Only main image softness can be changed");
		}
		else{
			m_WindowSlider.setEnabled(true);
			m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
			m_LevelSlider.setEnabled(true);
			m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
			m_SharpenSlider.setEnabled(true);
			m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		}
	}
	
	private void updateProfaceTexture(int action){
		// Only the main image is adjusted. Other images still update the slider enabled state, so
		// the user sees why the sliders are locked.
		ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if( obj != null && obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			setSliders(model.getSurfaceParams().getImageID());
			if(model.getSurfaceParams().getImageID() == m_MainImageId) {
				updateProfaceTexture(obj, action);
			}
		}
	}
	
	/*
	 * This is applied only to main image. All other images are not
	 * adjusted.
	 */
	private void updateProfaceTexture(ControllableShape3D obj, int action){
		
		if( obj != null && obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			if(model instanceof ProFaceImage){
				// A fresh control is built the first time and after the image has changed;
				// clearing the adjust flag forces the texture setup below to run again for the new
				// control.
				if(m_ProfaceImageControl == null || m_ImageChanged) {
					m_ProfaceImageControl = new ProFaceImageControl();
					((ProFaceImage)model).setAdjustBrightnessContrastSharpness(false);
				}
				// The texture is bound to the control only once per image. The adjust flag is read
				// here and the block clears m_ImageChanged, so later slider moves skip this block
				// and only reapply values.
				if(model != null && model.getTextureSupport() &&
						((ProFaceImage)model).getAdjustBrightnessContrastSharpness() == false) {
					model.setShowTexture(true);
					((ProFaceImage)model).setAdjustmentStarted(true);
					Appearance appear = model.getAppearance();
					Texture2D tex = (Texture2D)appear.getTexture();
					BufferedImage img = model.getTexture();
					m_ProfaceImageControl.setFields(tex, appear, img);
					m_ImageChanged = false;
					if(appear != null && obj.getShape() != null)
						obj.getShape().setAppearance(appear);
				}
				// 1 = contrast, 2 = brightness, anything else = sharpness
				if(action == 1 || action == 2) {
					// Contrast and brightness are read together, so moving one slider reapplies
					// both current values to the image.
					m_Contrast = m_WindowSlider.getValue();
					m_Brightness = m_LevelSlider.getValue();
					m_WindowLabel.setText(Integer.toString(m_Contrast));
					m_LevelLabel.setText(Integer.toString(m_Brightness));
					if(model != null && model.getTextureSupport())
						m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
				}
				else{
					m_Sharpen = m_SharpenSlider.getValue();
					m_SharpenLabel.setText(Integer.toString(m_Sharpen));
					if(model != null && model.getTextureSupport())
						m_ProfaceImageControl.updateImage(m_Sharpen);
				}
			}
		}
	}
	
	protected void untoggleModeButtons(JToggleButton except) {
		// Untoggle all other selected buttons
		for(JToggleButton t : m_ModeButtons) {
			if(t != null && !t.equals(except) && t.isSelected())
				t.doClick();
		}
	}
	
	protected JPanel createGeneralControlsPanel() {
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel buttonPanel = createGeneralButtonPanel();
		innerPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return innerPanel;
	}
    
    private JPanel createGeneralButtonPanel() {
		JPanel panel;
	    // Initialize button params
	    AbstractAction action = null;
	    ImageIcon icon = null;
	    ImageIcon iconSelected = null;
	    ImageIcon iconHighlighted = null;
	    String toolTip = null;
	    boolean isToggleButton = true;

	    LinkedList btnList = new LinkedList();
	    
	    action = new AbstractAction() {
	    	
		    public void actionPerformed(ActionEvent ev) {
			    if(m_Canvas == null)
				    return;
				    // Turning move mode on enables moving for all shapes and unselects the other
				    // mode toggles. The coordinate-system gizmo is shown only when there is a
				    // shape to move.
				    if(m_MoveButton.isSelected()) {
					    ControllableShape3D.setMovable(true);
					    ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
					    if(obj != null)
					    	ControllableShape3D.setShowCoordSys(true);
					    untoggleModeButtons(m_MoveButton);
					    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					    // Only MOVE is stored as the last mode. Turning move off switches the
					    // canvas to VIEW without updating m_LastGUIMode.
					    m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				    } else {
					    ControllableShape3D.setMovable(false);
					    ControllableShape3D.setShowCoordSys(false);
					    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				    }
			    }
		    };			   		   
   
	    icon = ResImg3D.loadIcon("i_prof_move.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_move_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_move_h.png");
	    toolTip = ResImg3D.TIP_SET_MOVE_MODE;
	    isToggleButton = true;
	    m_MoveButton = (JToggleButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null); 	    
	    btnList.add(m_MoveButton);
	    
	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	    	    onResetImageOffset();
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_restore.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_restore_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_restore_h.png");
	    toolTip = ResImg3D.TIP_RESET_OFFSET;
	    isToggleButton = false;
	    btnList.add((JButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null));

	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	    	    SurfaceScanSelectionDlg dlg =
	    	    	new SurfaceScanSelectionDlg(null, m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient);
	    	    dlg.setPreferredSize(new Dimension(400,400));
	    	    dlg.setMinimumSize(new Dimension(400,400));
	    	    dlg.setLocationRelativeTo(SurfaceScanUI.this);
	    	    dlg.setVisible(true);
	    	    if(dlg.getReturnValue() == JOptionPane.OK_OPTION) {
	    	    	CImage image = dlg.getSelectedImage();
	    	    	if(image != null)
	    	    		addProFaceImage(image);
	    	    }
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_addface.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_addface_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_addface_h.png");
	    toolTip = ResImg3D.TIP_ADD_PROFACE_IMAGE;
	    isToggleButton = false;
	    btnList.add(ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null)); 
	    
	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	        	ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
	    	    if(obj == null)
		            return;
	    	    // Check if it is a main image. If yes, not removed
	    	    if(m_Canvas != null && m_Canvas.getCurrentCS() != null) {
	    	    	if(m_Canvas.getCurrentCS().equals(obj)) {
	    	    		JOptionPane.showMessageDialog(m_DialogOwner,
	    	    				ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED,
	    	    				ResImg3D.MSG_WARNING,
        						JOptionPane.INFORMATION_MESSAGE );
	        				return;
	    	    	}
	    	    }
	    	    SurfaceModel model = (SurfaceModel)obj.getUserData();
	    	    if(model != null) {
	    	    	SurfaceParams param = model.getSurfaceParams();
	    	    	if(param != null)
	    	    		param.setStatus(3);	// Deleted
	    	    }
	    	    if(obj == null)
	    	    	return;
	    	    // Clearing user data first means later lookups no longer treat this shape as a
	    	    // surface model, even if detaching below fails.
	    	    obj.setUserData(null);
	    	    BranchGroup bg = null;
	    	    Group g = null;
	    	    // The shape's parent BranchGroup is removed from its own parent. Any failure, such
	    	    // as a parent that is not a BranchGroup or is not detachable, is ignored, and the
	    	    // shape stays in the scene.
	    	    try {
	    	    	bg = (BranchGroup)obj.getParent();
	    	    	g = (Group)bg.getParent();
	    	    	g.removeChild(bg);
	    	    }
	    	    catch(Exception ex){}
        		
    		    // The tree refresh is queued on the event thread and runs only while the tree is
    		    // shown.
    		    if(m_OBTree != null && m_OBTree.isVisible())
    		    	SwingUtilities.invokeLater(m_OBTreeUpdater);
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_removeface.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_removeface_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_removeface_h.png");
	    toolTip = ResImg3D.TIP_REMOVE_PROFACE_IMAGE;
	    isToggleButton = false;
	    btnList.add((JButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null)); 
	    // Specify number of buttons per row
	    int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	    
	    panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    UITools.addButtonsToPanel(panel, btnList, buttonsPerRow);
	    panel.setOpaque(false);
	    // The section label string is put in front of its buttons in m_ButtonList, so the list
	    // mixes label strings and buttons.
	    m_ButtonList.add(new String(ResImg3D.L_GENERAL));
	    m_ButtonList.addAll(btnList);
	    return panel;
	}
	
	public void addProFaceImage(CImage image) {
		try {
			// The image is reloaded through the proxy before use; the dialog result alone is not
			// used to build the surface.
			image = m_Img3DModule.m_ImagingProxy.getCImage(image.getImageInfo(), true, false);
			SurfaceParams surfaceParams = new SurfaceParams();
			surfaceParams.setImageID(image.getImageID());
			surfaceParams.setName("");
			// Only subtypes 110 and 111 carry a stored placement. Attribute 301 being present is
			// taken to mean that 302 through 306 are present as well.
			if(image.getImageSubType() == 110 ||
					image.getImageSubType() == 111) {
				if(image.getAttrib(301) != null) {
					surfaceParams.setX(image.getDoubleAttrib(301));
					surfaceParams.setY(image.getDoubleAttrib(302));
					surfaceParams.setZ(image.getDoubleAttrib(303));
					surfaceParams.setRotX(image.getDoubleAttrib(304));
					surfaceParams.setRotY(image.getDoubleAttrib(305));
					surfaceParams.setRotZ(image.getDoubleAttrib(306));
				}
			}
			// When a current scan exists, the new surface is linked to it and its params are
			// recorded on it. Without a scan, the image is added unlinked.
			if(m_CurrentScan != null) {
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			addCImage(image, surfaceParams,
					image.getImageSubType() == 111,
					null);
		} catch(Exception ex) {
			// If the reload fails, image still refers to the selected entry, so its id can be
			// logged.
			RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - "
				+ "Failed to add image (id=" + String.valueOf(image.getImageID()) + ") - " + ex.getMessage(), true);
		}
		// The browser tree is refreshed even after a failed add.
		if(m_OBTree != null && m_OBTree.isVisible())
	    	SwingUtilities.invokeLater(m_OBTreeUpdater);
	}
	
	public void onResetImageOffset(){
		ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if(obj == null)
			return;
		if(obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			Matrix4d m = model.getResetOffset();
			Vector3d v = new Vector3d();
			// A model with no stored reset offset is reset to the identity, meaning no translation
			// and no rotation.
			if(m == null){
				m = new Matrix4d();
				m.setIdentity();
			}
			// The params are kept in step with the matrix: translation is taken from the last
			// column and rotations from the Euler angles, so saved params match what is shown on
			// screen.
			MatrixOp.getEulerAngles(m, v);
			SurfaceParams surfParam = model.getSurfaceParams();
			if(surfParam != null) {
				surfParam.setX(m.m03);
				surfParam.setY(m.m13);
				surfParam.setZ(m.m23);
				surfParam.setRotX(v.x);
				surfParam.setRotY(v.y);
				surfParam.setRotZ(v.z);
			}
			obj.setMatrix(m);
		}
		else{
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			obj.setMatrix(m);
		}
	}

	@Override
	protected JPanel createAdjustPanel() {		
		
	    // Use vertical layout: first slider and label and under those elements of next slider
	    JPanel panel;
	    JPanel contrastPanel;
	    JPanel brightnessPanel;
		JPanel sharpenPanel;
		
		panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		contrastPanel = PanelFactory.createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		// Contrast and brightness run from -50 to 50, and 0 means unchanged. Softness runs from
		// -30 to 0. Slider values are restored from the last values used, so rebuilding the panel
		// keeps the current adjustment.
		m_WindowSlider.setMaximum(50);
		m_WindowSlider.setMinimum(-50);
	    m_WindowSlider.setInverted(false);
	    m_WindowSlider.setValue(m_Contrast);
	    m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
	    m_WindowLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
	    m_WindowLabel.setText(Integer.toString(m_Contrast));
 
		brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
		m_LevelSlider.setMaximum(50);
		m_LevelSlider.setMinimum(-50);
	    m_LevelSlider.setInverted(false);
	    m_LevelSlider.setValue(0);
	    m_LevelSlider.setValue(m_Brightness);
	    m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
	    m_LevelLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
	    m_LevelLabel.setText(Integer.toString(m_Brightness));
	    
		sharpenPanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
		m_SharpenSlider.setMaximum(0);
		m_SharpenSlider.setMinimum(-30);
		m_SharpenSlider.setInverted(false);
		m_SharpenSlider.setValue(0);
		m_SharpenSlider.setValue(m_Sharpen);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		innerPanel.add(contrastPanel);
	    innerPanel.add(Box.createRigidArea(new Dimension(0,2)));
		innerPanel.add(brightnessPanel);
		innerPanel.add(Box.createRigidArea(new Dimension(0,2)));
	    innerPanel.add(sharpenPanel);
	    panel.add(innerPanel);
	    panel.add(Box.createVerticalStrut(10));
	    return panel;
	}
	
	@Override
	protected JPanel createAdjustButtonPanel() {
		JPanel panel;
	    
	    LinkedList btnList = new LinkedList();
	    
	    // Specify number of buttons per row
	    int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	    
	    panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    // No adjust buttons are defined, so an empty panel is added under the image processing
	    // heading.
	    UITools.addButtonsToPanel(panel, btnList, buttonsPerRow);
	    panel.setOpaque(false);
	    m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
	    m_ButtonList.addAll(btnList);
	    return panel;
	}
}
