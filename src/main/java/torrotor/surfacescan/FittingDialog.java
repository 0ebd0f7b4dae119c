/*
 * Lets the user load a "before" and an "after" surface image side by side and mark the regions of
 * each that a fit should use. Each side is an inner GUI pane with its own Java 3D canvas, scene
 * graph and camera. A pane loads a model through a selection dialog and then marks either the
 * whole model or a painted ROI on it. Each of these changes ends in checkSelection, which enables
 * the fit button and picks the help text only once both sides count as selected. On OK, the two
 * images and selections go to SurfaceScanUI as group B (before, blue) and group A (after, green),
 * and then the fit is started.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.PMCanvas3D.ProjectionMode;
import torrotor.surfacescan.PMCanvas3D.ROIType;
import torrotor.surfacescan.SurfaceScanUI.FITGroup;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

public class FittingDialog extends RxDialog
{	
	/**
	 * Host shared by both panes; it receives the CImages, the group registrations, the fit request
	 * and the overlay and deviation-map flags.
	 */
	private SurfaceScanUI m_SurfaceScanUI;
	private Img3DModule m_Module;
	
	private GUI m_BeforeGUI = null;
	private GUI m_AfterGUI = null;
	
	private JCheckBox m_SaveOverlayOffset;
	private JCheckBox m_ShowDeviationMap;
	
	/**
	 * Set only by resetPanel; selectFile reads it to decide whether Save Overlay Offset can be
	 * enabled, and checkSelection reads it to pick the final help text.
	 */
	private boolean m_VolumeExists = false;
	/**
	 * Image subtype of the most recently loaded image from either pane, -1 after a reset. Both
	 * panes write this one field, so the last image loaded decides the camera-transform branch in
	 * onOK and the help text.
	 */
	private int m_ImageType =-1;
	
	/**
	 * Both flags are recomputed from the panes' models on every checkSelection call, so values
	 * assigned elsewhere only last until that call.
	 */
	private boolean m_AfterGroupSelected = false;
	private boolean m_BeforeGroupSelected = false;
	
	/**
	 * Read by each GUI constructor, where it is handed to PMCanvas3D, and by GUI.reset, which sets
	 * the canvas projection mode from it.
	 */
	private boolean m_IsParallelProjection = false;
	
	/**
	 * Help texts for the wizard steps: choose models, mark areas, then one of three final prompts
	 * chosen by checkSelection.
	 */
	private String FITTING_WIZARD_HELP_1 = "Select the before model on the left and the after model on the right.";
	private String FITTING_WIZARD_HELP_2 = "Select areas to be used in fitting by using the tools on the right.";
	private String FITTING_WIZARD_HELP_3 = "Set both models painted area toward the user and front teeth up. Press 'Done'.";
	private String FITTING_WIZARD_HELP_4 = "Select 'Save Overlay Offset' if you want to save the fitting result as an ovelay. Press 'Done'.";
	private String FITTING_WIZARD_HELP_5 = "Press 'Done'.";
	
	/**
	 * Initial camera pan and tilt in degrees, passed to setCameraPos each time a pane loads a
	 * model.
	 */
	protected final int INIT_PAN = 180;
	protected final int INIT_TILT = -90;
	
	/**
	 * Builds both panes and places the before pane WEST and the after pane EAST. The OK button is
	 * relabelled and disabled until checkSelection enables it, and both checkboxes start hidden
	 * until resetPanel shows them.
	 */
	public FittingDialog(	Img3DModule module,
							Frame parent,
							SurfaceScanUI surfaceScanUI,
							String title,
							boolean modeless,
							boolean ParallelProjection)
	{
		super(parent, title, modeless, true);	
				
		m_Module = module;
		m_SurfaceScanUI = surfaceScanUI;
		// Must be stored before the panes are built, because each GUI constructor passes it to its
		// canvas.
		m_IsParallelProjection = ParallelProjection;
		
		m_BeforeGUI = new GUI(true);
		m_AfterGUI = new GUI(false);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder());
		
		panel.add(m_BeforeGUI.getGUI(), BorderLayout.WEST);
		panel.add(m_AfterGUI.getGUI(), BorderLayout.EAST);

		add(panel);
		
		setHelpText(FITTING_WIZARD_HELP_1);
		
		// The OK/Cancel panel creates m_ButtonOK, so it has to exist before the button is
		// relabelled below.
		JPanel bottomPanel = addOkCancelPanel();
		
		m_ButtonOK.setText(RxText.L_FIT);
		m_ButtonOK.setEnabled(false);
		
		m_SaveOverlayOffset = new JCheckBox(ResImg3D.TIP_SAVE_OVERLAY_OFFSET);
		m_SaveOverlayOffset.setSelected(false);
		m_SaveOverlayOffset.setEnabled(false);
		m_SaveOverlayOffset.setOpaque(false);
		m_SaveOverlayOffset.setVisible(false);
		
		m_ShowDeviationMap = new JCheckBox(ResImg3D.TIP_SHOW_DEVIATION_MAP);
		m_ShowDeviationMap.setSelected(false);
		m_ShowDeviationMap.setEnabled(false);
		m_ShowDeviationMap.setOpaque(false);
		m_ShowDeviationMap.setVisible(false);
		
		// Index 0 inserts each box at the front of the bottom panel, so the deviation-map box,
		// added second, ends up before the overlay box and both come ahead of the buttons.
		bottomPanel.add(m_SaveOverlayOffset,0);
		bottomPanel.add(m_ShowDeviationMap,0);
		
		pack();		
	}
	
	/**
	 * Prepares the dialog for another use. It clears both panes, the flags and the stored subtype,
	 * and it removes every grouping held by SurfaceScanUI. Both checkboxes become visible but stay
	 * disabled until selectFile enables them by image subtype.
	 */
	public void resetPanel(boolean VolumeExists,boolean ParallelProjection)
	{		
		m_VolumeExists = VolumeExists;
		m_ImageType = -1;
		m_IsParallelProjection = ParallelProjection;
		
		m_AfterGroupSelected = false;
		m_BeforeGroupSelected = false;
		
		m_BeforeGUI.reset();
		m_AfterGUI.reset();
			
		m_SaveOverlayOffset.setVisible(true);
		m_SaveOverlayOffset.setEnabled(false);
		m_SaveOverlayOffset.setSelected(false);
		
		m_ShowDeviationMap.setVisible(true);
		m_ShowDeviationMap.setEnabled(false);
		m_ShowDeviationMap.setSelected(false);
		
		m_ButtonOK.setEnabled(false);
		
		setHelpText(FITTING_WIZARD_HELP_1);
		
		m_SurfaceScanUI.onRemoveAllGroupings();
	}
	
	/**
	 * Hands both images to SurfaceScanUI and registers the before selection as group B and the
	 * after selection as group A. Only the after group receives the transform matrix. It then runs
	 * the fit and applies the two checkbox options after fitting.
	 */
	@Override
	protected void onOK() 
	{		
		m_SurfaceScanUI.setCImagesForAfterAndBeforeGroup(m_BeforeGUI.getCImage(),m_AfterGUI.getCImage());
		
		// Filled only in the subtype 111 branch; otherwise it is passed on exactly as constructed.
		Matrix4d afterToBeforeTfxMx = new Matrix4d();
		
		/* for imported models, calculate the fitting transform matrix from the camera positions */
		if (m_ImageType == 111)
		{
			/* camera matrix of the before model */
			Transform3D transform3D = m_BeforeGUI.m_Canvas.getCameraInWorldTfx(0.0,false);
			Matrix4d beforeCameraTfx = new Matrix4d();
			transform3D.get(beforeCameraTfx);
			
			/* camera matrix of the after model */
			double offset = m_BeforeGUI.m_Offset + m_AfterGUI.m_Offset;
			// The after camera is queried with the sum of both panes' half-depths (m_Offset) and
			// the flag set, while the before camera uses zero and false.
			transform3D = m_AfterGUI.m_Canvas.getCameraInWorldTfx(offset,true);
			Matrix4d afterCameraTfx = new Matrix4d();
			transform3D.get(afterCameraTfx);
			
			// The result is beforeCamera × inverse(afterCamera), which carries a pose seen from
			// the after camera into the same place relative to the before camera. Example: if the
			// cameras are pure translations along z of +10 (before) and +4 (after), the inverse of
			// the after camera is −4 and the product is a translation of +6.
			afterCameraTfx.invert();
			afterToBeforeTfxMx.mul(beforeCameraTfx, afterCameraTfx);
		}
		
		// Null indices mean nothing was painted, so the whole model is registered through
		// addToGroup; otherwise only the painted indices go in as an ROI.
		if (m_BeforeGUI.getSelectionIndices() != null)
			m_SurfaceScanUI.addROIToGroup(Color.BLUE,FITGroup.B,false, m_BeforeGUI.getSelectionIndices(), null);
		else
			m_SurfaceScanUI.addToGroup(Color.BLUE,FITGroup.B,true,null);
		
		if (m_AfterGUI.getSelectionIndices() != null)
			m_SurfaceScanUI.addROIToGroup(Color.GREEN,FITGroup.A,false, m_AfterGUI.getSelectionIndices(),afterToBeforeTfxMx);
		else
			m_SurfaceScanUI.addToGroup(Color.GREEN,FITGroup.A,true,afterToBeforeTfxMx);
		
		// Runs only after both groups are registered, and before the overlay and deviation-map
		// options are applied.
		m_SurfaceScanUI.onFitAfterToBefore(true);
		
		if (m_SaveOverlayOffset.isSelected())
			m_SurfaceScanUI.setOverlayOffset(true);
		
		if (m_ShowDeviationMap.isSelected())
			m_SurfaceScanUI.setShowDeviationMap(true);

		// Unlike onCancel, which sets return value 2, OK leaves m_ReturnValue unchanged.
		dispose();
	}

	@Override
	protected void onCancel() 
	{
		this.m_ReturnValue = 2;
		dispose();
	}

	@Override
	protected int getHelpCode() 
	{
		return 0;
	}
	
	/**
	 * A side counts as selected in one of two cases: it has a non-null, non-empty painted index
	 * array, or it has no index array and its whole-model selection is active. Example: painted
	 * indices of length 0 count as not selected; null indices with the active flag set (as
	 * addToGroup leaves them) count as selected. When both sides are selected, OK is enabled and
	 * the help text depends on subtype 111 first, then on m_VolumeExists.
	 */
	private void checkSelection()
	{
		m_BeforeGroupSelected = false;
		m_AfterGroupSelected = false;
		
		if (m_BeforeGUI.getSelectionIndices() != null)
		{
			if (m_BeforeGUI.getSelectionIndices().length != 0)
			{
				m_BeforeGroupSelected = true;
			}
		}
		else 
			m_BeforeGroupSelected = m_BeforeGUI.isSelectionActive(); 
			
		if (m_AfterGUI.getSelectionIndices() != null)
		{
			if (m_AfterGUI.getSelectionIndices().length != 0)
			{
				m_AfterGroupSelected = true;
			}
		}
		else 
			m_AfterGroupSelected = m_AfterGUI.isSelectionActive(); 
		
		if (m_BeforeGroupSelected && m_AfterGroupSelected)
		{
			m_ButtonOK.setEnabled(true);
			
			if (m_ImageType == 111)
				setHelpText(FITTING_WIZARD_HELP_3);
			else if (m_VolumeExists)
				setHelpText(FITTING_WIZARD_HELP_4);
			else
				setHelpText(FITTING_WIZARD_HELP_5);
		}
		else 
		{
			setHelpText(FITTING_WIZARD_HELP_2);
			m_ButtonOK.setEnabled(false);
		}
	}
																 																		
	/**
	 * One side of the dialog, which owns its own canvas, universe, scene graph, loaded model and
	 * tool buttons. The flag passed to the constructor picks before (blue, group B) or after
	 * (green, group A) resources and behaviour.
	 */
	private class GUI 
	{		
		private boolean m_IsBefore = false;
		
		private JPanel m_GUI = null;
		
		private JButton m_AddToROI;
		private JButton m_RemoveGrouping;
		private JToggleButton m_ROIPaintbrush;
		private JToggleButton m_EraserPaintbrush;
		
		private SimpleUniverse m_Universe = null;
		private PMCanvas3D m_Canvas;
		private TransformGroup m_RootTG;
		private DirectionalLight m_Light;
		private BranchGroup m_Scene;
		private Background m_Background;
		private TransformGroup m_ControlInWorldTfxGrp = null;
		private View m_View;
		private TransformGroup m_VpTG;
		
		/**
		 * Wraps the displayed shape; its user data holds the SurfaceModel that every tool reads
		 * back.
		 */
		private ControllableShape3D m_CS = null;
		private CImage m_CImage = null;

		/**
		 * Half of the loaded model's z extent; assigned only for import models in setCImage and
		 * summed across both panes in onOK.
		 */
		private double m_Offset = 0.0;
		 
		private Vector3d m_Rot = new Vector3d();

		/**
		 * Builds the scene graph first because createSceneGraph assigns m_Light and m_Background,
		 * which the PMCanvas3D constructor receives.
		 */
		public GUI(boolean isBefore)
		{	
			if (isBefore)
				m_IsBefore = true;
			
			GraphicsConfiguration graphicsConfig = SimpleUniverse.getPreferredConfiguration();
			
			m_Scene = createSceneGraph();
			m_Canvas = new PMCanvas3D(graphicsConfig, false, m_Scene, m_Light, m_Background, m_IsParallelProjection);
			m_Canvas.setPreferredSize(new Dimension(500,500));

			m_Universe = m_Canvas.getSimpleUniverse();
			// The scene is attached to the universe that the canvas itself created, so it renders
			// only in this pane.
			m_Universe.addBranchGraph(m_Scene);
			m_View = m_Canvas.getView();
			
			// Kept so that each ControllableShape3D built in setCImage can use this pane's
			// view-platform transform.
			m_VpTG = m_Universe.getViewingPlatform().getViewPlatformTransform();
		
			JPanel canvasPanel = new JPanel();
			canvasPanel.setLayout(new BorderLayout());
			canvasPanel.setMaximumSize(new Dimension(0,0));
			canvasPanel.setMinimumSize(new Dimension(0,0));
			canvasPanel.setPreferredSize(new Dimension(500,500));

			canvasPanel.add(m_Canvas, BorderLayout.CENTER);
			
			canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));
			
			JPanel browsePanel = createBrowsePanel();
			JPanel controls = createControls();

			m_GUI = new JPanel();
			m_GUI.setLayout(new BorderLayout());
			m_GUI.setBorder(BorderFactory.createEmptyBorder());
			
			m_GUI.add(canvasPanel, BorderLayout.CENTER);
			m_GUI.add(browsePanel, BorderLayout.NORTH);
			m_GUI.add(controls, BorderLayout.EAST);
		}
		
		public JPanel getGUI()
		{
			return m_GUI;
		}
		
		/**
		 * Drops the loaded model and returns the canvas to view mode with the general-path ROI
		 * type. Removing children of the live m_RootTG relies on the children capabilities set in
		 * createSceneGraph. The four tools stay disabled until selectFile finds images in both
		 * panes.
		 */
		public void reset()
		{
			m_RootTG.removeAllChildren();
			m_CS = null;
			m_CImage = null;
			
			m_AddToROI.setSelected(false);
			m_ROIPaintbrush.setSelected(false);
			m_EraserPaintbrush.setSelected(false);
			m_RemoveGrouping.setSelected(false);
			
			m_AddToROI.setEnabled(false);
			m_ROIPaintbrush.setEnabled(false);
			m_EraserPaintbrush.setEnabled(false);
			m_RemoveGrouping.setEnabled(false);
			
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setROIType(ROIType.GENERAL_PATH);
			if (m_IsParallelProjection)
				m_Canvas.setProjectionMode(ProjectionMode.PARALLEL);
			else
				m_Canvas.setProjectionMode(ProjectionMode.PERSPECTIVE);
		}
		
		/**
		 * Builds the vertical tool column. Add-to-group and remove-grouping are plain buttons,
		 * while the ROI paintbrush and the eraser are toggle buttons. Icons and tooltips default
		 * to the after (green) set and are swapped for the before set. All four start disabled.
		 */
		private JPanel createControls()
		{
			JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			buttons.setMaximumSize(new Dimension(100, 9999));
			buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
			// add to group
			AbstractAction action = null;
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					addToGroup();
				}
			};
			
			ImageIcon iconEnabled = ResImg3D.loadIcon("i_prof_addgreen.png");
			ImageIcon iconSelected = ResImg3D.loadIcon("i_prof_addgreen_s.png");
			ImageIcon iconRollover = ResImg3D.loadIcon("i_prof_addgreen_h.png");
			String buttonTooltip = ResImg3D.TIP_ADD_TO_AFTER_GROUP;
			
			if (m_IsBefore)
			{
				iconEnabled = ResImg3D.loadIcon("i_prof_addblue.png");
				iconSelected = ResImg3D.loadIcon("i_prof_addblue_s.png");
				iconRollover = ResImg3D.loadIcon("i_prof_addblue_h.png");
				buttonTooltip = ResImg3D.TIP_ADD_TO_BEFORE_GROUP;
			}
			m_AddToROI = (JButton) createButton(action, iconEnabled, iconSelected, iconRollover, buttonTooltip,false);
			
			// add ROI to group
			action = null;
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					addROIToGroup();
				}
			};
			
			iconEnabled = ResImg3D.loadIcon("i_ROI_aftergroup_pen.png");
			iconSelected = ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png");
			iconRollover = ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png");
			buttonTooltip = ResImg3D.TIP_AFTER_PAINTBRUSH;
			
			if (m_IsBefore)
			{
				iconEnabled = ResImg3D.loadIcon("i_ROI_beforegroup_pen.png");
				iconSelected = ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png");
				iconRollover = ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png");
				buttonTooltip = ResImg3D.TIP_BEFORE_PAINTBRUSH;
			}
			m_ROIPaintbrush = (JToggleButton) createButton(action, iconEnabled, iconSelected, iconRollover,buttonTooltip,true);
			
			// erase ROI with paintbrush
			action = null;
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					eraseROI();
				}
			};
			
			iconEnabled = ResImg3D.loadIcon("i_ROI_aftergroup_eraser.png");
			iconSelected = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_s.png");
			iconRollover = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_h.png");
			
			if (m_IsBefore)
			{
				iconEnabled = ResImg3D.loadIcon("i_ROI_group_eraser.png");
				iconSelected = ResImg3D.loadIcon("i_ROI_group_eraser_s.png");
				iconRollover = ResImg3D.loadIcon("i_ROI_group_eraser_h.png");
			}
			m_EraserPaintbrush = (JToggleButton) createButton(action, iconEnabled, iconSelected, iconRollover,ResImg3D.TIP_ERASER_PAINTBRUSH,true);
			
			// remove grouping
			action = null;
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					removeGrouping();
				}
			};
			
			iconEnabled = ResImg3D.loadIcon("i_remove_green_group.png");
			iconSelected = ResImg3D.loadIcon("i_remove_green_group_s.png");
			iconRollover = ResImg3D.loadIcon("i_remove_green_group_h.png");
			
			if (m_IsBefore)
			{
				iconEnabled = ResImg3D.loadIcon("i_remove_blue_group.png");
				iconSelected = ResImg3D.loadIcon("i_remove_blue_group_s.png");
				iconRollover = ResImg3D.loadIcon("i_remove_blue_group_h.png");
			}
			m_RemoveGrouping = (JButton) createButton(action, iconEnabled, iconSelected, iconRollover,ResImg3D.TIP_REMOVE_GROUPING,false);

			m_AddToROI.setEnabled(false);
			m_ROIPaintbrush.setEnabled(false);
			m_EraserPaintbrush.setEnabled(false);
			m_RemoveGrouping.setEnabled(false);
			
			buttons.add(m_AddToROI);
			buttons.add(m_ROIPaintbrush);
			buttons.add(m_EraserPaintbrush);
			buttons.add(m_RemoveGrouping);
			
			return buttons;
		}	
		
		/**
		 * Builds the top strip with the button that opens selectFile, labelled Before or After by
		 * side.
		 */
		private JPanel createBrowsePanel() 
	    {
	        JPanel panel = new JPanel();
	        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	        panel.setBorder(BorderFactory.createEmptyBorder());
	        
	        String buttonText = ResImg3D.L_SELECT + " After...";
	        
	        if (m_IsBefore)
	        	buttonText = ResImg3D.L_SELECT + " Before...";

	        JButton btnSelectImage = new JButton(buttonText);
	        btnSelectImage.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0)
				{
					selectFile();					
				}   	
	        });
	        	        
	       	JPanel horizontalPanel = new JPanel();
	        horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.X_AXIS));
	        horizontalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	        horizontalPanel.add(Box.createHorizontalStrut(4));
	        horizontalPanel.add(btnSelectImage);
	        
	        panel.add(Box.createVerticalStrut(4));
	        panel.add(horizontalPanel);
	        panel.add(Box.createVerticalStrut(4));
	        return panel;
	    }
		
		/**
		 * Builds the static part of this pane's scene: a root TransformGroup for the model, a
		 * directional and an ambient light, and a gradient background image.
		 */
		private BranchGroup createSceneGraph()
		{
			BranchGroup sceneRoot = new BranchGroup();
			// The capabilities grant the runtime read and write access needed later; the
			// root group's children are removed and added after the scene is live, which requires
			// such capabilities.
			sceneRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			Transform3D tmp = new Transform3D();
			// m_RootTG holds the loaded model's branch; its children capabilities let setCImage
			// and reset swap that branch after the scene has been compiled and made live.
			m_RootTG = new TransformGroup(tmp);
			m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			
			// The lights affect everything within radius 1000 of the origin; the background uses a
			// far larger radius of 100000.
			BoundingSphere bounds = new BoundingSphere( new Point3d(0.0, 0.0, 0.0), 1000.0);

			// Direction write is allowed so that the canvas, which receives m_Light, can turn the
			// light at run time.
			m_Light = new DirectionalLight(new Color3f(0.75f, 0.75f, 0.75f), new Vector3f(0.0f, 0.0f, -1.0f));
			m_Light.setInfluencingBounds(bounds);
			m_Light.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
			
			AmbientLight ambLight = new AmbientLight(new Color3f(0.4f, 0.4f, 0.4f));
			ambLight.setInfluencingBounds(bounds);
			
			// A 200×200 image shaded from white at the top to dark blue at the bottom, scaled to
			// fill the view by SCALE_FIT_ALL.
			BufferedImage backdrop = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = backdrop.createGraphics();
			graphics.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));
			graphics.fill(new Rectangle2D.Double(0, 0, 200, 200));
			graphics.dispose();
			backdrop.flush();
			ImageComponent2D imgComport2D = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, backdrop);
			
			m_Background = new Background(imgComport2D);
			m_Background.setApplicationBounds(new BoundingSphere(new Point3d(), 100000));			
			m_Background.setCapability(Background.ALLOW_COLOR_READ);
			m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
			m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
				
			sceneRoot.addChild(m_RootTG);
			sceneRoot.addChild(m_Light);
			sceneRoot.addChild(ambLight);
			sceneRoot.addChild(m_Background);			
			// Compiled once here; later content is added under m_RootTG, which the capabilities
			// above permit.
			sceneRoot.compile();
			return sceneRoot;
		}
		
		/**
		 * Creates a toggle or a plain button from the action, puts the tooltip into the action's
		 * SHORT_DESCRIPTION, and pins minimum, preferred and maximum size to the enabled icon's
		 * pixel size so the column keeps each button at its icon size.
		 */
		private AbstractButton createButton(Action action, ImageIcon iconEnabled, ImageIcon iconSelected, ImageIcon iconRollover,String buttonTooltip,boolean isToggleButton) 
		{
			action.putValue(AbstractAction.SHORT_DESCRIPTION, buttonTooltip);
			AbstractButton button = null;	
			
			if (isToggleButton)
				button = new JToggleButton(action);
			else
				button = new JButton(action);
			
			button.setIcon(iconEnabled);
			button.setSelectedIcon(iconSelected);
			button.setPressedIcon(iconSelected);
			button.setRolloverIcon(iconRollover);
			button.setRolloverSelectedIcon(iconSelected);			
			button.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
						
			Image image = iconEnabled.getImage();
			int width = image.getWidth(null);
			int height = image.getHeight(null);		
			button.setMinimumSize(new Dimension(width, height));
			button.setPreferredSize(new Dimension(width, height));
			button.setMaximumSize(new Dimension(width, height));			
			button.setOpaque(false);
			
			return button;
		}
		
		/**
		 * Leaves any paint mode and undoes the grouping on the loaded model. The group to clear is
		 * read from the model itself, not from the pane's side. It clears SurfaceScanUI's slot and
		 * grouping, resets the model's points, group and active flag, and restores its look before
		 * rechecking the selection.
		 */
		private void removeGrouping()
		{
			m_ROIPaintbrush.setSelected(false);
			m_EraserPaintbrush.setSelected(false);		
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setROIType(ROIType.GENERAL_PATH);
			
			if (m_CS != null && m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel)
			{
				SurfaceModel sm = (SurfaceModel)m_CS.getUserData();	
				
				int group = sm.getGroup();
				
				if (group == FITGroup.A.ordinal())
				{
					m_SurfaceScanUI.setM_GroupA(null);
					m_SurfaceScanUI.removeGrouping(FITGroup.A,null);
					m_AfterGroupSelected = false;
				}
				else if (group == FITGroup.B.ordinal())
				{
					m_SurfaceScanUI.setM_GroupB(null);
					m_SurfaceScanUI.removeGrouping(FITGroup.B,null);
					m_BeforeGroupSelected = false;
				}
			
				sm.clearPointSelection();
				sm.setToGroup(FITGroup.NONE.ordinal());
				sm.setIsSelectionActive(false);
				
				// Two display paths exist: models that show their selection through the appearance
				// get that appearance reset, while others drop the separate selection shape, and
				// import models also get their colours reset.
				if (sm.getShowSelectionAsAppearance()) 
					m_CS.getShape().setAppearance(sm.getAppearance());	
				else
				{					 
					if (sm instanceof ImportModel)
					{
						ImportModel im = (ImportModel)sm;
						im.resetColors();
					}
					m_CS.setSelectionShape(new Shape3D());
					m_CS.showSelection(false);
				}
				
				checkSelection();
			}
		}
		
		/**
		 * Toggle handler for the eraser. It first turns the paintbrush off so only one ROI tool is
		 * active at a time. While on, strokes are drawn in dark grey and each finished ROI calls
		 * addROIToSelection in erase mode. When switched off, it clears the pending ROI and
		 * returns to view mode.
		 */
		private void eraseROI()
		{
			m_ROIPaintbrush.setSelected(false);		
			if (m_Canvas == null) return;
		
			if (m_EraserPaintbrush.isSelected())
			{
				m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
				m_Canvas.setROIType(ROIType.PAINTBRUSH);
				m_Canvas.setSelectionColor(Color.DARK_GRAY);
				AbstractAction action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e) 
					{
						addROIToSelection(true);							
					}			
				};
				
				m_Canvas.setROIAction(action);
			}
			else
			{
				m_Canvas.clearROI();
				m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				m_Canvas.setROIType(ROIType.GENERAL_PATH);
			}
		}
		
		/**
		 * Toggle handler for the paintbrush, mirroring eraseROI. It turns the eraser off and draws
		 * strokes in the side's colour. Each finished ROI calls addROIToSelection to add the
		 * points it covers.
		 */
		private void addROIToGroup()
		{
			m_EraserPaintbrush.setSelected(false);
			if (m_Canvas == null) return;		
			
			if (m_ROIPaintbrush.isSelected())
			{
				m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
				m_Canvas.setROIType(ROIType.PAINTBRUSH);
				m_Canvas.setSelectionColor(Color.GREEN);
				
				if (m_IsBefore)
					m_Canvas.setSelectionColor(Color.BLUE);
				
				AbstractAction action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e) 
					{
						addROIToSelection(false);							
					}			
				};
				
				m_Canvas.setROIAction(action);
			}
			else
			{
				m_Canvas.clearROI();
				m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				m_Canvas.setROIType(ROIType.GENERAL_PATH);
			}
		}
		
		/**
		 * Marks the whole loaded model as this side's group. It sets the model's group, registers
		 * the shape with SurfaceScanUI and sets the side's colour. It clears painted points but
		 * sets the selection active, which checkSelection accepts as a whole-model selection when
		 * the index array is null.
		 */
		private void addToGroup()
		{	
			m_ROIPaintbrush.setSelected(false);
			m_EraserPaintbrush.setSelected(false);		
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setROIType(ROIType.GENERAL_PATH);
			
			if (m_CS != null && m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel)
			{
				SurfaceModel sm = (SurfaceModel)m_CS.getUserData();		
				
				if (m_IsBefore)
				{
					sm.setToGroup(FITGroup.B.ordinal());
					m_SurfaceScanUI.setM_GroupB(m_CS);
					sm.setShowColorMap(false);
					sm.setSelectionColor(Color.BLUE);	
					m_BeforeGroupSelected = true;
				}
				else
				{
					sm.setToGroup(FITGroup.A.ordinal());
					m_SurfaceScanUI.setM_GroupA(m_CS);
					sm.setShowColorMap(false);
					sm.setSelectionColor(Color.GREEN);	
					m_AfterGroupSelected = true;
				}
			
				sm.clearPointSelection();
				sm.setIsSelectionActive(true);
				
				m_CS.removeSelectionShape();
				m_CS.showSelection(false);
							
				if (sm.getShowSelectionAsAppearance()) 
					m_CS.getShape().setAppearance(sm.getAppearance());	
				else 
				{				
					if (sm instanceof ImportModel)
					{
						ImportModel im = (ImportModel)sm;
						im.setUseSelectionColor();
					}
					else 
					{
						// The green selection shape is replaced by a blue one on the before side,
						// so only one of the two stays attached.
						m_CS.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));
						
						if (m_IsBefore)
							m_CS.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
						
						m_CS.showSelection(true);
					}
				}
				
				if (m_IsBefore)
					m_SurfaceScanUI.removeGrouping(FITGroup.B,m_CS);
				else
					m_SurfaceScanUI.removeGrouping(FITGroup.A,m_CS);
				
				checkSelection();
			}
		}
		
		/**
		 * Opens the image selection dialog and continues only when it returns 0 with an image
		 * chosen. The full image is then fetched and its subtype stored dialog-wide. Pose offsets
		 * are read for subtype 110, the checkboxes are enabled by subtype, and the model is
		 * loaded. The tools on both panes are enabled once both panes hold an image. Failures are
		 * logged and leave the pane as setCImage left it.
		 */
		private void selectFile() 
		{			
			CImage cImage = null;

			SurfaceScanSelectionDlg dlg = new SurfaceScanSelectionDlg(null,
					m_Module.m_ImagingProxy, m_Module.m_CPatient);
			dlg.setPreferredSize(new Dimension(400, 400));
			dlg.setMinimumSize(new Dimension(400, 400));
			dlg.setLocationRelativeTo(m_GUI);
			dlg.setVisible(true);
			if (dlg.getReturnValue() == 0)
				cImage = dlg.getSelectedImage();
			else
				cImage = null;

			if (cImage != null) 
			{
				try
				{
					cImage = m_Module.m_ImagingProxy.getCImage(cImage.getImageInfo(),true, false); 

					SurfaceParams surfaceScanParams = new SurfaceParams();
					surfaceScanParams.setImageID(cImage.getImageID());
					surfaceScanParams.setName("");
				
					m_ImageType = cImage.getImageSubType();
					
					// Only subtype 110 images that carry the offset attributes get their stored
					// translation and rotation copied into the params, which setCImage later
					// applies to the shape.
					if (m_ImageType == 110 && cImage.getAttrib(CImage.AT_PF_OFFSET_X) != null)
					{
						surfaceScanParams.setX(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
						surfaceScanParams.setY(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
						surfaceScanParams.setZ(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
					
						surfaceScanParams.setRotX(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
						surfaceScanParams.setRotY(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
						surfaceScanParams.setRotZ(cImage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
					}
								
					// Subtypes 110 and 100 always allow the deviation map and allow the overlay
					// only when a volume exists; subtype 111 allows neither; any other subtype
					// leaves both boxes as they were. Example: subtype 100 without a volume
					// enables only Show Deviation Map.
					if ( ((m_ImageType == 110) || 
						 (m_ImageType == 100)) &&
						 (m_VolumeExists)) 
					{
						m_SaveOverlayOffset.setEnabled(true);
						m_ShowDeviationMap.setEnabled(true);
					}
					else if (((m_ImageType == 110) ||
							 (m_ImageType == 100)) && 
							 (!m_VolumeExists)) 
					{
						m_SaveOverlayOffset.setEnabled(false);
						m_ShowDeviationMap.setEnabled(true);
					}
					else if (m_ImageType == 111)
					{
						m_SaveOverlayOffset.setEnabled(false);
						m_ShowDeviationMap.setEnabled(false);
					}
					
					// add to the scene---------------------------------------------
					if (cImage != null) 
					{
						setCImage(cImage,surfaceScanParams);
						
						// m_BeforeGUI and m_AfterGUI are the outer dialog's panes, so loading into
						// either side checks and enables the tools on both.
						if (m_BeforeGUI.m_CImage != null && m_AfterGUI.m_CImage != null)
						{
							m_BeforeGUI.m_AddToROI.setEnabled(true);
							m_BeforeGUI.m_ROIPaintbrush.setEnabled(true);
							m_BeforeGUI.m_EraserPaintbrush.setEnabled(true);
							m_BeforeGUI.m_RemoveGrouping.setEnabled(true);
							
							m_AfterGUI.m_AddToROI.setEnabled(true);
							m_AfterGUI.m_ROIPaintbrush.setEnabled(true);
							m_AfterGUI.m_EraserPaintbrush.setEnabled(true);
							m_AfterGUI.m_RemoveGrouping.setEnabled(true);
							
							setHelpText(FITTING_WIZARD_HELP_2);
						}
					}
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id="
							+ cImage.getImageID() + ") - " + e.getMessage(), true);
				}
			}
		}
		
		public CImage getCImage()
		{
			return m_CImage;
		}
		
		/**
		 * Replaces this pane's model. The pane is emptied first, and it stays empty if the image
		 * is null or has neither surface scan data nor a cached model. The model is taken from the
		 * cache or parsed, disabled triangles are loaded for both model kinds, and the shape is
		 * wrapped, posed and added under m_RootTG. Finally the camera is placed.
		 */
		private void setCImage(CImage cImage,SurfaceParams surfaceParams) 
		{			
			m_RootTG.removeAllChildren();
			m_CImage = null;
			m_CS = null;
			
			if (cImage == null) return;
			if ((!cImage.isSurfaceScanImage() && (cImage.getSurfaceModel() == null))) return;
			
			m_CImage = cImage;
			
			boolean isImportModel = (cImage.getImageSubType() == 111);
			
			SurfaceModel sm = null;
			// Without a cached model the scan data is parsed, as an import model for subtype 111
			// and as a ProFaceImage otherwise.
			if ( cImage.getSurfaceModel() == null ) 
			{
				ProFaceImageReader imgReader = new ProFaceImageReader(cImage.getSurfaceScanImage());
				
				if (isImportModel)
					sm = imgReader.getImportModel();
				else 
					sm = imgReader.getProFaceImage();	
				
				sm.setName(cImage.getImageDateTime());
			} 
			else 
			{
				sm = (SurfaceModel) cImage.getSurfaceModel();	
				sm.setName(cImage.getImageDateTime());
			} 
			
			if (sm instanceof ProFaceImage) 
			{
				ProFaceImage pfi = (ProFaceImage) sm;
				pfi.setIsCBVTSnapshot(cImage.getImageSubType() == 110);
				byte[] triangleSelectionArr = null;
				try 
				{
					triangleSelectionArr = m_Module.m_ImagingProxy.getImageSpecificBinaryFile(m_CImage,300);
					if (triangleSelectionArr != null) 
					{											
						// For ProFaceImage the disabled-triangle mask is decoded using the grid
						// width and height.
						boolean[] disabled = ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(),triangleSelectionArr);
						if (disabled != null)
							pfi.setDisabledTriangleArray(disabled);					
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("FittingDialog:" + "setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}
			}
			
			BranchGroup root = new BranchGroup();
			root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			root.setCapability(BranchGroup.ALLOW_DETACH);
	
			sm.setFill(true);
			sm.setShowTexture(true);
			sm.setColor(Color.BLACK);
			
			Shape3D shape = sm.getShape3D();
			
			if (sm instanceof ImportModel) 
			{
				ImportModel im = (ImportModel)sm;
				int numTriangles = im.getDisabledTriangleArray().length;
								
				byte[] triangleSelectionArr = null;
				try 
				{
					// The cached surface model is detached for the fetch and put back after it
					// succeeds.
					Object tmpModel = m_CImage.getSurfaceModel();
					m_CImage.setSurfaceModel(null);	
					triangleSelectionArr = m_Module.m_ImagingProxy.getImageSpecificBinaryFile(m_CImage,300);
					m_CImage.setSurfaceModel(tmpModel);
										
					if (triangleSelectionArr != null) 
					{											
						// Import models decode the mask by triangle count instead of grid size,
						// and the shape is rebuilt so the disabled triangles take effect.
						boolean[] disabled = ProFaceImageReader.getDisabledTriangleArray(numTriangles,triangleSelectionArr);
						if (disabled != null)
						{
							im.setDisabledTriangleArray(disabled);					
							shape = sm.getShape3D();
						}
					}				
				}
				catch (Exception e) 
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("FittingDialog:" + "setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
				}
			}
			
			// The shape's user data holds the model, which removeGrouping, addToGroup,
			// addROIToSelection and the selection getters read back.
			m_CS = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,shape, sm.getName(), Color.GRAY,sm instanceof ImportModel);
			m_CS.setUserData(sm);
			m_CS.setSkipControlVolume(true);
			m_CS.setVisible(true);
			
			m_Canvas.setCurrentCS(m_CS);	
			
			// Uses the dialog-wide subtype, which this load has just set in selectFile; the Euler
			// rotation is set first and the translation second on the same transform.
			if (m_ImageType == 110)
			{
				Transform3D cs_transform = new Transform3D();			
				cs_transform.setEuler(new Vector3d(surfaceParams.getRotX(),surfaceParams.getRotY(), surfaceParams.getRotZ()));
				cs_transform.setTranslation(new Vector3d(surfaceParams.getX(),surfaceParams.getY(), surfaceParams.getZ()));
				m_CS.setTransform(cs_transform);
			}			
			
			root.addChild(m_CS);
			
			root.compile();

			m_RootTG.addChild(root);
			
			// Zoom and the x and y centre carry over from the canvas. Import models use distance
			// 100, tumble 60° and z centre 0; all others use distance 500 and tumble 30°, so the
			// initial 600 is always overwritten.
			double init_pan = INIT_PAN;
			double init_tilt = INIT_TILT;
			double init_dist = 600;
			double init_tumPanDeg = 60;
			
			double init_zoom = m_Canvas.m_Zoom;
			double init_xcenter = m_Canvas.m_Xcenter;
			double init_ycenter = m_Canvas.m_Ycenter;
			double init_zcenter = m_Canvas.m_Zcenter;
			
			if (sm instanceof ImportModel)
			{
				init_dist = 100;
				init_zcenter = 0.0;
				
				BoundingBox bb = new BoundingBox(m_CS.getShape().getBounds());
				Point3d low = new Point3d();
				Point3d high = new Point3d();
				bb.getLower(low);
				bb.getUpper(high);
				
				// Example: z bounds from −12 to 8 give |−12 − 8| / 2 = 10.
				m_Offset  = Math.abs(low.z-high.z)/2;
			}
			else
			{
				init_dist = 500;
				init_tumPanDeg = 30;
			}

		    m_Canvas.setCameraPos( init_pan,			// pan
								   init_tilt,			// tilt
								   init_dist,			// dist
								   init_tumPanDeg,		// tumble pan deg
								   init_zoom,			// zoom
								   init_xcenter,		// x center
								   init_ycenter,		// y center
								   init_zcenter);		// z center
		}

		/**
		 * Runs when a painted ROI is finished. It returns early if the model does not support ROI
		 * operations. The points covered by the ROI are added to the model's selection, or removed
		 * when erasing. The selection is then redrawn in the side's colour and the selection state
		 * rechecked.
		 */
		private void addROIToSelection(boolean eraseOperation)
		{
			Color selectionColor = Color.GREEN;
			
			if (m_IsBefore)
				selectionColor = Color.BLUE;
			
			if (m_CS != null && m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel) 
			{
				SurfaceModel sm = (SurfaceModel) m_CS.getUserData();
				
				if (sm.getSupportsROIOperations() == false) 
					return;
				
				// Erasing with no painted indices does nothing on an ungrouped model; on a grouped
				// model it first hides the whole-model selection shape and then continues.
				if (eraseOperation) 
				{
					if (sm.getIndicesInSelection() == null && sm.getGroup() == FITGroup.NONE.ordinal()) 
						return;						
					else if (sm.getIndicesInSelection() == null && sm.getGroup() != FITGroup.NONE.ordinal()) 
					{
						m_CS.removeSelectionShape();
						m_CS.showSelection(false);				
					}
				}

				boolean isImportModel = false;
				if (sm instanceof ImportModel) 
					isImportModel = true;
				
				Point3d[] mesh = null;
				Point3f[] nodes = null;

				// Import models supply float nodes and others a double mesh; the canvas receives
				// whichever one is non-null.
				if (isImportModel)
					nodes = sm.getNodes();
				else
					mesh = sm.getMesh();

				// The shape's transform is combined with its offset so the points are tested in
				// the same frame in which they are drawn.
				Transform3D tfx = new Transform3D();
				m_CS.getTransform(tfx);
				tfx.mul(m_CS.m_TfxOffset);

				int[] indices = sm.getIndices();
				boolean onlyMeshPoints = true;
				boolean usePointer = false;

				// A paintbrush ROI is tested with the pointer option on; other ROI types test
				// without it.
				if (m_Canvas.getROIType() == ROIType.PAINTBRUSH)
					usePointer = true;

				int[] indicesInSelection = m_Canvas.getPointsWithinROI(indices,mesh, nodes, tfx, onlyMeshPoints, usePointer);
				sm.setPointsInSelection(indicesInSelection,	eraseOperation);
				sm.setIsSelectionActive(true);
				sm.setShowColorMap(false);
				sm.setSelectionColor(selectionColor);
				m_CS.removeSelectionShape();
				m_CS.showSelection(false);
				if (sm.getShowSelectionAsAppearance()) 
				{
					m_CS.getShape().setAppearance(sm.getAppearance());
				}
				else 
				{
					if (sm instanceof ImportModel) 
					{
						ImportModel im = (ImportModel) sm;
						im.setUseSelectionColor();
					} 
					else 
					{	
						m_CS.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						m_CS.showSelection(true);
					}
				}
				
				checkSelection();
			}
		}
		
		public TransformGroup getRootTG()
		{
			return m_RootTG;
		}
		
		/**
		 * Returns the model's painted indices, or null when nothing is painted; requires a loaded
		 * model, since it reads the wrapper's user data.
		 */
		public int[] getSelectionIndices()
		{
			return ( (SurfaceModel) m_CS.getUserData()).getIndicesInSelection();
		}
		
		/**
		 * Reports whether the loaded model's selection is active; addToGroup and addROIToSelection
		 * set it and removeGrouping clears it.
		 */
		public boolean isSelectionActive()
		{
			return ( (SurfaceModel) m_CS.getUserData()).isSelectionActive();
		}
	}
}
