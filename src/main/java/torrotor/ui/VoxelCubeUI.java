/*
 * Builds and drives the explorer screen for a voxel volume: three orthogonal slice panels keyed X,
 * Y and Z, an optional 3D renderer panel, and a control column on the right made of collapsible
 * tool panels managed by a PanelFiFo. User actions and incoming module, image, slice and
 * action-mode events are turned into calls on the ActionController and ImageController, which pass
 * changes on to the panels registered under this UI's key "E". Views are saved as CView3d objects
 * carrying typed ViewAttrib entries and restored by setView, so getViewAttributes and setView must
 * use the same attribute types. Layout depends on m_RestoringNeeded, m_CenterPanelWidth and
 * m_CenterPanelHeight, which componentResized must set before restorePanels or any maximize method
 * can size the quadrants. The MPR methods near the end take UserActionAdapter input for the panels
 * and return their contents as JPEG or PNG bytes.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Explorer UI that implements IArtefactCtrl and the module, slice and action-mode listener
 * interfaces so the controllers can call it back; it extends AbstractUI, which supplies the shared
 * members used throughout, such as m_Controller, m_ImageController, m_RendererPanel,
 * m_Orientations, the sliders and many of the buttons.
 */
public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener
{
    private float m_LeapConfidence;
    private boolean m_IsRescaling;

    /** current image id for getting/restoring stored values and view panels */
    private int m_CurrentImageId;
    /** 3 panels for the X, Y and Z slices */
    private ScrollPanel m_PanelX;
    /**
     * Like m_PanelX, each slice panel is registered under key "E" as a slice-change listener in
     * create_GUI, and its panel and row counts are what getViewAttributes saves and setView
     * restores through setGridSize.
     */
    private ScrollPanel m_PanelY;
    /**
     * The Z panel sits in the lower row beside the renderer container; getPanel("R") also resolves
     * to this panel's SlicePanel.
     */
    private ScrollPanel m_PanelZ;
    /** Contains panel X */
    private JPanel m_ContainerX;
    /** Contains panel Y */
    private JPanel m_ContainerY;
    /** Contains panel Z */
    private JPanel m_ContainerZ;
    /** Contains rendering panel */
    private JPanel m_ContainerR;
    /** True if the 4 panels must be (re-)initialized */
    private boolean m_RestoringNeeded = true;
    /** Panel to place the 3 panels and the render canvas */
    private JPanel m_CenterPanel;
    /**
     * Upper row of m_CenterPanel, holding m_ContainerY, a 4 pixel strut and m_ContainerX; its
     * children are not changed after create_GUI.
     */
    JPanel m_CenterPanelUpper;
    /**
     * Lower row, holding m_ContainerZ, a 4 pixel strut and, when a renderer exists, m_ContainerR;
     * the X, Y and Z maximize methods take m_ContainerR out of this row and restorePanels scans
     * the row's children to put it back.
     */
    JPanel m_CenterPanelLower;


    /** Changes view (for now only green) */
    private JToggleButton m_ButtonVFront;
    /**
     * Counterpart of m_ButtonVFront; each listener deselects the other, and resetViewSwitchButtons
     * selects Front and clears Back.
     */
    private JToggleButton m_ButtonVBack;

    /** Changes view (for now only red) */
    private JToggleButton m_ButtonVLeft;
    /**
     * Counterpart of m_ButtonVLeft; selecting it clears Left and switches the X mirror off.
     */
    private JToggleButton m_ButtonVRight;

    /** Changes view (for now only blue) */
    private JToggleButton m_ButtonVUp;
    /**
     * Counterpart of m_ButtonVUp; selecting it clears Up and switches the Z mirror off.
     */
    private JToggleButton m_ButtonVDown;

    /** Change edit control (overlay or volume) **/
    private JToggleButton m_EditDataButton;

    /**
     * The six view-switch listeners are kept in fields so resetViewSwitchButtons can detach and
     * reattach the very same instances; createViewSwitchButtons only builds them, so they reach
     * the buttons the first time resetViewSwitchButtons runs.
     */
    private ActionListener m_FrontVListener;
    private ActionListener m_BackVListener;
    private ActionListener m_RightVListener;
    private ActionListener m_LeftVListener;
    private ActionListener m_UpVListener;
    private ActionListener m_DownVListener;

    /** Set crop mode */
    private JToggleButton m_CropButton;
    /** Set region grow mode */
    private JToggleButton m_RegionGrowButton;
    /** Set free region grow mode */
    private JToggleButton m_FreeRegionGrowButton;
    /** Start Jaw Tracking Dialog */
    private JToggleButton m_JawTrackingDlgButton;

    /**
     * Plain button that calls onResetOrientation, which recenters the orientation and slices
     * without touching lookup or rendering values.
     */
    private AbstractButton m_SoftResetButton;
    /**
     * Created only when m_IsViewer is false, which is why hideButtonsFromViewer checks it for
     * null.
     */
    private AbstractButton m_3DFilterButton;

    /**
     * Open ReSlicer dialog.
     */
    private JToggleButton m_ResliceDlgButton;

    /**
     * Quickshot.
     */
    private Action m_ActionQuickshot;
    
    /** Region grow dialog */
    private RegionGrowDlg m_RegionGrowDlg;
    /** Free region grow dialog */
    private FreeRegionGrowDlg m_FreeRegionGrowDlg;
    /** Jaw Tracking dialog */
    private JawTrackingDlg m_JawTrackingDlg;
    
    /**
     * Created on the first onToothSegmentation call and null until then, a case
     * unselectOtherExclusiveButtons and toothSegmentationIsOn both check for.
     */
    private ToothSegmentationControlPanel m_ToothSegmentationControl;   

    /**
     * Container returned by createToothSegmentationPanel; at first it holds only the title label,
     * and onToothSegmentation appends the control's base panel when it creates
     * m_ToothSegmentationControl.
     */
    private JPanel m_ToothSegmentationBasePanel;    
    
    /**
     * Built in createObjectBrowserGroups and placed in the object browser only when a renderer
     * panel exists, which is also the only case where its height counts in
     * updateObjectBrowserSize.
     */
    protected JawObjectBrowserGroup m_JawObjGrp;     

    /**
     * Public flag returned unchanged by reReconstruct().
     */
    public boolean m_ReReconstruct;
    
    /**
     * Public flag returned unchanged by useHUCorrection().
     */
    public boolean m_HUCorrection;
    
    /**
     * ReslicerDlg
     */
    private ReslicerDlg m_ReSlicerDlg;

    /**
     * Jaw tracking and tooth segmentation panels
     */
    private JPanel m_JawTrackingPanel;
    /**
     * Registered in the FiFo at m_ToothSegFifoIndex without a label panel, and hidden until the
     * tooth segmentation button opens it.
     */
    private JPanel m_ToothSegmentationPanel;

    /**
     * Panel index in FiFo array
     */
    private int m_JawTrackingFifoIndex = 0;
    /**
     * Both indices stay 0 when their module is disabled; openDefaultPanels tests for index 0
     * before comparing against them, so the adjust panel in slot 0 still opens in that case.
     */
    private int m_ToothSegFifoIndex = 0;
    

    /**
     * Log4j Logger for this class
     */
     static Logger logger = Logger.getLogger(VoxelCubeUI.class);

    int times = 0;
    /**
     * Width left for the quadrants, set by componentResized to the full width minus
     * m_ControlPanelWidth; restorePanels subtracts 4 pixels and halves it, the maximize methods
     * use the live centre width instead.
     */
    int m_CenterPanelWidth = 0;
    /**
     * Full height passed to componentResized; restorePanels halves it after subtracting 4 pixels
     * and the maximize methods use it less 8 pixels.
     */
    int m_CenterPanelHeight = 0;


    /** Creates the explorer UI */
    public VoxelCubeUI(JFrame parent, boolean isViewer, RendererPanelRT rt, Img3DModule module, ImageController imageController, ActionController controller, PlanController planController)
    {
            // The orientations come from the image controller; AbstractUI receives the controllers
            // and the renderer before anything here uses them.
            super(parent, imageController.getExplorerOrientations(), isViewer, rt, module, imageController, controller, planController);
            // The FiFo must exist before create_GUI, which registers each collapsible control
            // panel in it and wires label clicks to open and close the slots.
            m_PanelFiFo = new PanelFiFo();

            // Builds the panels and registers listeners before local settings are applied; the UI
            // starts selected until a MODULE_CHANGED event for another key clears m_Selected.
            create_GUI();
            updateLocalSettingsState();
            m_Selected = true;
    }

    /** Returns key used for controller commands */
    public String getUIKey()
    {
            // Key "E" identifies this UI in every controller registration and call, is stored in
            // the view attribute added by createRadiologyView, and is the panel key that makes
            // setView restore all three axes.
            return "E";
    }


    /**
     * Creates view with 1st Orientation
     */
    public CView3d createRadiologyView(String viewName)
    {

            // Returns null if fetching the view from the first orientation throws; a failure after
            // that point returns the partly configured view, with the error logged and printed.
            CView3d m_View3d = null;
            try
            {

                    // Starts from the live state of the first orientation and marks it as view
                    // type 7 with the given name.
                    m_View3d = this.m_Orientations[0].getView(this);
                    m_View3d.setViewName(viewName);
                    m_View3d.setViewType(7);
                    // This UI's attributes come first and any attributes the view already carries
                    // are appended after them.
                    LinkedList attributes = getViewAttributes(m_View3d.getViewID(), true);
                    LinkedList viewAttr = m_View3d.getViewAttributes();
                    if(viewAttr !=null)
                            attributes.addAll(viewAttr);

                    // One more attribute of type 28 holds the string "E", so the saved view
                    // records the key of the UI that produced it.
                    ViewAttrib vab = new ViewAttrib();
                    vab.setViewID(m_View3d.getViewID());
                    vab.setAttribType(28);
                    vab.setStringValue(this.getUIKey());
                    attributes.add(vab);
                    m_View3d.setViewAttributes(attributes);

            } catch (Exception e)
            {
                    RxLogWriter.writeLogMsg("AbstractUI: createRadiologyView: Exception: ",e);
                    e.printStackTrace();
            }

            return m_View3d;
    }


	/** Add this UIs attributes to the view
	* @param viewID ID of the Rad View
	* @param withRenderSettings If true, 3D Rendering attributes are added */
	public LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean withRenderSettings)
	{
		// Builds a fresh list on each call: per-axis thickness (type 4) and distance (type 5),
		// mirror flags, grid layout, sharpen when nonzero, optionally the rendering state, then
		// the sub-view values; each thickness and distance is formatted with m_DecimalFormat and
		// parsed back, which rounds it to that format's precision before it is saved.
		LinkedList vaList = new LinkedList();
		//Thickness / Distance for Orientation Views
		vaList.add(createViewAttrib(viewID,4,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Z"))).doubleValue()));
		vaList.add(createViewAttrib(viewID,5,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Z"))).doubleValue()));
		vaList.add(createViewAttrib(viewID,4,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("X"))).doubleValue()));
		vaList.add(createViewAttrib(viewID,5,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("X"))).doubleValue()));
		vaList.add(createViewAttrib(viewID,4,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Y"))).doubleValue()));
		vaList.add(createViewAttrib(viewID,5,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Y"))).doubleValue()));
		//Mirror on / off
		vaList.add(createViewAttrib(viewID,54,"X",m_PanelX.getMirrorMode() ? 1 : 0));
		// With the X entry just above, type 54 stores each panel's mirror mode as 1 or 0; setView
		// treats only 1 as mirrored and a missing attribute as not mirrored.
		vaList.add(createViewAttrib(viewID,54,"Y",m_PanelY.getMirrorMode() ? 1 : 0));
		vaList.add(createViewAttrib(viewID,54,"Z",m_PanelZ.getMirrorMode() ? 1 : 0));

		//Panel layout for Orientation Views
		vaList.add(createViewAttrib(viewID,6,"Z",m_PanelZ.getPanelCnt()));
		// With the panel count (type 6) just above, type 7 holds the row count; setView rebuilds
		// the grid as panelCnt / rowCnt columns by rowCnt rows, so 6 panels in 2 rows give a 3 by
		// 2 grid.
		vaList.add(createViewAttrib(viewID,7,"Z",m_PanelZ.getRowCnt()));
		vaList.add(createViewAttrib(viewID,6,"Y",m_PanelY.getPanelCnt()));
		vaList.add(createViewAttrib(viewID,7,"Y",m_PanelY.getRowCnt()));
		vaList.add(createViewAttrib(viewID,6,"X",m_PanelX.getPanelCnt()));
		vaList.add(createViewAttrib(viewID,7,"X",m_PanelX.getRowCnt()));

		// Sharpen is stored under the UI key only when nonzero; on restore a missing attribute
		// means sharpen 0.
		if (m_ImageController.getSharpen() != 0)
			vaList.add(createViewAttrib(viewID,22,getUIKey(),m_ImageController.getSharpen()));

		// Rendering values need both the flag and a renderer panel; a view saved without them has
		// no type 13 attribute, and setView then leaves rendering untouched.
		if ((withRenderSettings) && (m_RendererPanel != null))
		{
			//Add 3D rendering attributes
			vaList.add(createViewAttrib(viewID,13,getUIKey(),m_ImageController.getRendBrightness()));
			vaList.add(createViewAttrib(viewID,14,getUIKey(),m_ImageController.getRendContrast()));
			vaList.add(createViewAttrib(viewID,12,getUIKey(),m_ImageController.getRendThreshold(0)));
			vaList.add(createViewAttrib(viewID,11,getUIKey(),m_ImageController.getRendTransparency(0)));
			vaList.add(createViewAttrib(viewID,27,getUIKey(),m_ImageController.getRendMode()));
			vaList.add(createViewAttrib(viewID,15,getUIKey(),m_ImageController.getRendRotation()));
			vaList.add(createViewAttrib(viewID,16,getUIKey(),m_ImageController.getRendTilt()));
			vaList.add(createViewAttrib(viewID,17,getUIKey(),m_ImageController.getRendScale()));
			double cutValue = m_ImageController.getRendCut();
			vaList.add(createViewAttrib(viewID,18,getUIKey(),cutValue));

			// The translation is split into three scalar attributes, types 19 to 21 for x, y and
			// z, which setView reassembles into a Vector3d.
			Vector3d t = m_ImageController.getRendTranslation();

			vaList.add(createViewAttrib(viewID,19,getUIKey(),t.x));
			vaList.add(createViewAttrib(viewID,20,getUIKey(),t.y));
			vaList.add(createViewAttrib(viewID,21,getUIKey(),t.z));
		}
		//add sub view attributes
		vaList.addAll(getViewSubAttributes(viewID, new String[]{"X","Y","Z"}));

		// The list ends with the sub-view values of the X, Y and Z panels appended just above,
		// which setViewSubAttributes consumes on restore.
		return vaList;
	}


    /**
     * On MODULE_CHANGED the default edit state is set and the current measure cleared for any
     * module switch; what follows depends on whether this UI's key is the new module and on
     * whether rendering is enabled.
     */
    public void moduleChangePerformed(ModuleChangeEvent e)
    {
      int id = e.getID();
      e.on();

      if (id == ModuleChangeEvent.MODULE_CHANGED)
      {
              m_Controller.setDefaultEditState(getUIKey());
              m_CurrentModel2D = null;

              if(m_RendereringEnabled)
              {
                      m_CropButton.setSelected(false);
                      String mod_key = e.getModuleKey();
                      if (mod_key == getUIKey())
                      {
                              // A Swing component has a single parent, so the renderer panel is
                              // put back into m_ContainerR when this module becomes active and
                              // removed again when another module takes over.
                              m_ContainerR.add(m_RendererPanel);
                              // Lays the quadrants out once if a restore is pending and clears the
                              // flag; the second call, after m_RestoringNeeded is set true again,
                              // keeps it raised so the next resize or restore still relays out.
                              restorePanels(true, false);
                              m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                              m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                              m_Selected = true;
                              m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                              m_Controller.moduleVisible(getUIKey());
                              // Sizes come from the module's maximum size only on the first visit;
                              // later visits rely on componentResized.
                              if (m_FirstVisit)
                              {
                                      setSizes();
                                      m_FirstVisit = false;
                              }
                              {
                                      // Rendering buttons, rendering sliders and proface buttons
                                      // are refreshed from the controllers on every activation,
                                      // not only the first.
                                      updateRendButtonStates();
                                      updateRendSliderValues();
                                      m_ProfaceObjGrp.updateProfaceButtonStates();

                                      //Set Rendering Plane visibility from save state			   		
                                      updateRenderingPlaneVisibility();
                              }
                              m_RestoringNeeded = true;
                              restorePanels(false, true);      		
                      }
                      else
                      {
                              m_Selected = false;

                              // Generation for this key is switched off while another module is
                              // active, and the restore flag is raised so that coming back
                              // rebuilds the containers with their proper sizes.
                              m_Controller.setGenerationState(getUIKey(), false, 0);
                              // set flag to recreate panel container and set their proper sizes again.
                              m_RestoringNeeded = true;

                              // remove MinMax button from rendering 
                              m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                              m_ContainerR.remove(m_RendererPanel);

                      }
              }
              else
              {
                      // Without rendering only the selection flag and generation state change;
                      // generation is on only when this key is the active module and an image is
                      // available.
                      if (e.getModuleKey() == getUIKey())
                      {
                              m_Selected = true;
                              m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(),0);
                      }
                      else
                      {
                              m_Selected = false;
                              m_Controller.setGenerationState(getUIKey(), false,0);
                      }
              }
      }
    }

    /**
     * Dispatches image events by ID; each branch updates this UI and, where needed, tells the
     * ActionController under key "E".
     */
    public void imageChangePerformed(ImageChangeEvent e)
    {
      int i = e.getID();

      if (i == ImageChangeEvent.VIEWS_CHANGED)
      {
          updateViews();
      }
      else if (i == ImageChangeEvent.STORE_VIEW)
      {
              // Snapshots the current state as a type 2 view with an empty name and stores it at
              // position 0; setStoredValues later applies the first type 2 view it finds.
              CView3d mView3d = m_Orientations[0].getView(this);
              mView3d.setViewName("");
              mView3d.setViewType(2);
              LinkedList<ViewAttrib> attributes = getViewAttributes(mView3d.getViewID(), true);
              LinkedList<ViewAttrib> viewAttr = mView3d.getViewAttributes();
              if(viewAttr !=null)
                      attributes.addAll(viewAttr);
              mView3d.setViewAttributes(attributes);
              m_ImageController.addVoxelCubeView(0,mView3d,2);
      }
      else if (i == ImageChangeEvent.CLEAR_IMAGE)
      {
              // Only clearing cube 0 resets the image id, the view switch buttons and the open
              // control panels; every cube ID is still passed to clearData.
              int cubeid = e.getCubeId();
              if (cubeid == 0)
              {
                      // With the id back at 0, setImageVisible treats the next image as new even
                      // if it carries the same ID as the one just cleared.
                      m_CurrentImageId = 0;
                      resetViewSwitchButtons();
                      closeAllPanels();
              }
              m_Controller.clearData(getUIKey(), cubeid);
      }
      else if (i == ImageChangeEvent.OPEN_IMAGE)
      {

              setImageVisible();
              if (m_RendererPanel != null)
              {
                      updateRendButtonStates();
              }

              // A local setting read with default 0 turns rotation around the cross on only when
              // it equals 1.
              int  orientation = m_ImageController.getLocalSettingsValue(506, 0);
              m_Controller.rotateAroundCross( orientation == 1);
      }
      else if (i == ImageChangeEvent.RESET_CURSOR)
      {
          resetCursor();
      }
      else if (i == ImageChangeEvent.LOOKUP_TABLE_CHANGED)
      {
              // Controller window and level are divided by 16 for the sliders, the same scale
              // create_GUI uses for the defaults; a window of 4000 shows as 250.
              int win = m_ImageController.getWindowValue() / 16;
              int lev = m_ImageController.getLevelValue() / 16;
              int sharp = m_ImageController.getSharpen();
              setWindow(win);
              setLevel(lev);
              setSharpen(sharp);
              m_Controller.lookupTableChanged(getUIKey());
      }
      else if(i == ImageChangeEvent.THICKNESS_CHANGE)
      {
                      // The combo index is the voxel thickness minus one, so 3 voxels select index
                      // 2; nothing changes if that index is already selected or is the last item.
                      ImageController mImageController = (ImageController)e.getSource();
                      int thickness = mImageController.getThickness()-1;
                      if((thickness != m_ComboResample.getSelectedIndex()) && (thickness != m_ComboResample.getItemCount()-1))
                      {
                          // The resampling action is detached while the index changes so it does
                          // not fire, and reattached afterwards; the controller is then given the
                          // thickness directly.
                          m_ComboResample.removeActionListener(m_ResamplingAction);
                          m_ComboResample.setSelectedIndex(thickness);
                          m_ComboResample.addActionListener(m_ResamplingAction);
                          m_Controller.setThicknessInVoxels(getUIKey(),thickness+1);
                      }
      }
    }

    /**
     * The base class handles the event first; this override only adds the explorer reactions for
     * the IDs tested below.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent e)
    {
            super.actionModeChangePerformed(e);
            int id = e.getID();
            boolean on = e.on();
            if (id == ActionModeChangeEvent.DEFAULT_STATE)
            {
                // Returning to the default state reselects the cube edit button.
                m_PrevCubeEditMode = true;
                m_EditCubeButton.setSelected(m_PrevCubeEditMode);
            }
            else if (id == ActionModeChangeEvent.REGION_GROW)
            {
                    if (on)
                    {
                            openRegionGrowDialog();
                    }
                    else
                    {
                            // Turning region grow off clears the current measure directly, without
                            // going through setCurrentModel2D.
                            m_CurrentModel2D = null;
                    }
            }
            else if (id == ActionModeChangeEvent.FREE_REGION_GROW)
            {
                    if (!on)
                    {
                            m_FreeRegionGrowDlg.dispose();
                            m_FreeRegionGrowButton.setSelected(false);
                    }
            }
            else if (id == ActionModeChangeEvent.MAXIMIZE)
            {
                     // Only keys "X", "Y" and "Z" maximize a slice quadrant; any other key is
                     // ignored here.
                     String k = e.getModuleKey();

                    if (k.equals("X"))
                    {
                            maximizeX();
                    }
                    else if (k.equals("Y"))
                    {
                            maximizeY();
                    }
                    else if (k.equals("Z"))
                    {
                            maximizeZ();
                    }
            }
            else if(id == ActionModeChangeEvent.RESTORE)
            {
                    // Restores the four-quadrant layout with keep set, so m_RestoringNeeded stays
                    // raised.
                    restorePanels(false, true);
            }
            else if(id == ActionModeChangeEvent.ROTATE_AROUND_CROSS)
            {
                    m_Orientations[0].setRotationAroundCross(on);
            }

    }

    /**
     * Keeps the resampling combo in step with the slice thicknesses, acting only on slice events
     * with ID 12 from an explorer key that are not change-state events and do not come from a
     * panoramic slice controller.
     */
    public void sliceChangePerformed(SliceChangeEvent e)
    {

      int id = e.getID();
      if(id == 12 )
      {
              String key = e.getKey();
              if(! Constant3D.keyOfExplorer(key))
                      return;

              if(e.getChangeState() || e.getSource() instanceof SliceControllerPan)
                      return;

              SliceController slc = (SliceController)e.getSource();
              int  croppingIndex = m_ComboResample.getSelectedIndex();
              // Each thickness becomes a combo index as thickness / pixel size - 1, rounded by
              // m_TwoDigitFormat; 0.6 mm at 0.2 mm pixels gives 2.0, which is index 2.
              double thicknessZ = Double.valueOf(m_TwoDigitFormat.format(slc.getThickness("Z")/slc.getPixelSize()-1));
              double thicknessX = Double.valueOf(m_TwoDigitFormat.format(slc.getThickness("X")/slc.getPixelSize()-1));
              double thicknessY = Double.valueOf(m_TwoDigitFormat.format(slc.getThickness("Y")/slc.getPixelSize()-1));

              // If the three axes differ the last combo item is selected; the THICKNESS_CHANGE
              // handler leaves the combo alone when the thickness maps onto that last item.
              if((thicknessZ != thicknessX) || (thicknessZ!= thicknessY))
              {
                      m_ComboResample.removeActionListener(m_ResamplingAction);
                      m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                      m_ComboResample.addActionListener(m_ResamplingAction);
              }
              else if(croppingIndex != thicknessZ)
              {
                      // With equal axes the Z value picks the index; values past the end are
                      // capped at the last item and fractional values are truncated, so 1.5
                      // selects index 1.
                      m_ComboResample.removeActionListener(m_ResamplingAction);

                      //make sure not to select an index greater than the item count
                      if(m_ComboResample.getItemCount()-1 < thicknessZ)
                      {
                              m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                      }
                      else
                      {
                              m_ComboResample.setSelectedIndex((int)thicknessZ);
                      }

                      m_ComboResample.addActionListener(m_ResamplingAction);
              }
      }
    }

    /** Creates GUI */
    private void create_GUI()
    {
            // Lays this UI out left to right: the centre panel with the quadrants, then the
            // control column; BoxLayout places children in the order the add calls below make.
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            //set minimize restore button actions
            m_ActionRestore = new AbstractAction()
            {
            public void actionPerformed(ActionEvent e)
            {            
                    restorePanels(false, true);
            } //actionPerformed
            };

            // Maximize action handed to the renderer panel's own maximize button; m_ActionRestore
            // above is the matching restore action.
            m_ActionMaxR = new AbstractAction()
            {
            public void actionPerformed(ActionEvent e)
            {            
                    maximizeR();
            } //actionPerformed
            };

            // Quickshot runs on a worker thread: the renderer enters quickshot mode, the thread
            // sleeps 200 ms, then the mode is switched off on the event thread and a further
            // event-thread task prints the renderer panel alone.
            m_ActionQuickshot = new AbstractAction()
            {
            public void actionPerformed(ActionEvent e)
            {
                    new Thread(new Runnable() {
                            public void run() {
                                    try {
                                            m_RendererPanel.onQuickshot(true);
                                            Thread.sleep(200);
                                            SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                    m_RendererPanel.onQuickshot(false);
                                                    SwingUtilities.invokeLater(new Runnable() {
                                                            public void run() {
                                                            IPrintablePanel[] panels = new IPrintablePanel[1];
                                                            panels[0] = m_RendererPanel;
                                                            // Print options come from four local settings, each
                                                            // true only when it equals 1; header defaults on,
                                                            // while border, scale and legend default off.
                                                            boolean header = CLocalSettings.getIntVal(530, 1) == 1;
                                                            boolean border = CLocalSettings.getIntVal(531, 0) == 1;
                                                            boolean scale = CLocalSettings.getIntVal(533, 0) == 1;
                                                            boolean legend = CLocalSettings.getIntVal(534, 0) == 1;
                                                            PrintOptions options = new PrintOptions(header, border, scale, legend);
                                                            
                                                            // A single panel is passed with a count of 1 to the
                                                            // inherited onQuickshot together with the flags
                                                            // given here.
                                                            onQuickshot(panels, 1, false, true, false, false, options);
                                                            }
                                                    });
                                                    }
                                            });
                                    } catch (Exception ex) {
                                            // Any exception, including an interrupted sleep, is
                                            // printed to standard output and not rethrown.
                                            ex.printStackTrace(System.out);
                                    }
                            }
                    }).start();
            }
            };

            //Create the display panels
            m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "X");
            m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "Y");
            m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "Z");
            
            
            // The three slice panels and this UI register under key "E", so slice changes sent to
            // that key reach all of them and sliceChangePerformed.
            m_Controller.addSliceChangeListener(getUIKey(),m_PanelX);
            m_Controller.addSliceChangeListener(getUIKey(),m_PanelY);
            m_Controller.addSliceChangeListener(getUIKey(),m_PanelZ);
            m_Controller.addSliceChangeListener(getUIKey(), this);
            m_Controller.addModeChangeListener(getUIKey(), this);

            if(m_RendereringEnabled)
            {

                    try
                    {
                            // Loading the Canvas3D class probes for Java 3D; when it is missing,
                            // the Throwable catch skips all of the renderer wiring below, so the
                            // renderer gets no buttons or listeners from here.
                            Class.forName("javax.media.j3d.Canvas3D");
                            m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                            m_RendererPanel.addQuickshotButton(m_ActionQuickshot);
                            m_Controller.addSliceChangeListener(getUIKey(),m_RendererPanel);
                            m_Controller.addModeChangeListener(getUIKey(),m_RendererPanel);
                            m_Controller.addAnnotationChangeListener(getUIKey(),m_RendererPanel);
                            m_ImageController.addImageChangeListener(m_RendererPanel);		
                            m_Controller.addJawTrackingModelChangeListener(m_RendererPanel);
                    }
                    catch (Throwable t)
                    {
                            System.out.println("Java3D Init Error");
                            t.printStackTrace(System.out);
                    }
            }

            //Create the view switch button panel
            createViewSwitchButtons();

            JPanel mPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            mPanel1.add(m_ButtonVLeft);
            mPanel1.add(Box.createVerticalStrut(2));
            mPanel1.add(m_ButtonVRight);
            mPanel1.add(Box.createVerticalGlue());
            mPanel1.setMaximumSize(new Dimension(32,9999));

            // Slice panels get a black background while their containers are transparent, so the
            // centre panel's colour shows around them.
            m_PanelX.setBackground(Color.BLACK);

            mPanel1.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            mPanel1.setOpaque(false);

            m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_ContainerX.add(m_PanelX);
            m_ContainerX.setOpaque(false);

            JPanel mPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            mPanel2.add(m_ButtonVFront);
            mPanel2.add(Box.createVerticalStrut(2));
            mPanel2.add(m_ButtonVBack);
            mPanel2.add(Box.createVerticalGlue());
            mPanel2.setMaximumSize(new Dimension(32,9999));

            m_PanelY.setBackground(Color.BLACK);

            mPanel2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            mPanel2.setOpaque(false);

            m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_ContainerY.add(m_PanelY);
            m_ContainerY.setOpaque(false);

            JPanel mPanel3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            mPanel3.add(m_ButtonVUp);
            mPanel3.add(Box.createVerticalStrut(2));
            mPanel3.add(m_ButtonVDown);
            mPanel3.add(Box.createVerticalGlue());
            mPanel3.setMaximumSize(new Dimension(32,9999));

            m_PanelZ.setBackground(Color.BLACK);

            mPanel3.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            mPanel3.setOpaque(false);

            m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_ContainerZ.add(m_PanelZ);
            m_ContainerZ.setOpaque(false);

            //Create the panel to place the 3 panels and the render canvas (with BoxLayout)
            m_CenterPanel = new JPanel();
            // The centre panel stacks the upper and lower rows with a 4 pixel strut; the second
            // setBackground call overrides the first.
            m_CenterPanel.setLayout(new BoxLayout(m_CenterPanel,BoxLayout.Y_AXIS));
            m_CenterPanel.setAlignmentX((float) 0.0);
            m_CenterPanel.setAlignmentY((float) 0.0);
            m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_CenterPanel.setBackground(new Color(30, 30, 30));
            
            //Upper Panel with the panels for green and red orientation
            m_CenterPanelUpper=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_CenterPanelUpper.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_CenterPanelUpper.setOpaque(false);
            //Lower Panel with the panel for blue orientation and the render window
            m_CenterPanelLower=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_CenterPanelLower.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_CenterPanelLower.setOpaque(false);

            m_CenterPanel.add(m_CenterPanelUpper);
            m_CenterPanel.add(Box.createVerticalStrut(4));
            m_CenterPanel.add(m_CenterPanelLower);
            
            //Filling the upper and lower panels
            
            m_CenterPanelUpper.add(m_ContainerY);
            // Y is placed to the left of X in the upper row, and Z to the left of the renderer in
            // the lower row.
            m_CenterPanelUpper.add(Box.createHorizontalStrut(4));
            m_CenterPanelUpper.add(m_ContainerX);
            
            m_CenterPanelLower.add(m_ContainerZ);
            m_CenterPanelLower.add(Box.createHorizontalStrut(4));

            m_ContainerX.setOpaque(false);
            m_ContainerY.setOpaque(false);
            m_ContainerZ.setOpaque(false);


      
            //Add the Canvas to the Container
            if (m_RendererPanel == null)
            {
                // With rendering enabled but no renderer panel, a message label takes the
                // renderer's place and m_ContainerR stays null, which the maximize, restore and
                // getMaximizedView code checks for.
                if (m_RendereringEnabled)
                {
                    JLabel SoftwareHinwies = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
                    m_CenterPanelLower.add(SoftwareHinwies);
                }
            }
            else
            {
                // m_ContainerR wraps the renderer panel and is the container moved in and out of
                // the lower row by the maximize and restore methods.
                m_ContainerR = createRendPanel(true);
                m_ContainerR.setBackground(Color.BLACK);
                m_CenterPanelLower.add(m_ContainerR);
                m_ContainerR.setOpaque(false);
            }

            this.add(m_CenterPanel);
            this.setBackground(Color.BLACK);

            //Create control panel
            m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            // The control column gets a rounded border inside an empty margin, a width fixed at
            // m_ControlPanelWidth and a 9999 pixel height limit.
            Border r = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
            Border e = BorderFactory.createEmptyBorder(0, 3, 0, 2);
            m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(e, r));
            this.add(m_ControlPanel);
            m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));
            m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
            m_ControlPanel.setOpaque(false);


            // CREATE ADJUST PANEL
            int p_index = 0;
            // p_index counts FiFo slots in the order panels are added; with both optional modules
            // and a renderer the slots are adjust 0, jaw tracking 1, tooth segmentation 2,
            // annotations 3, rendering 4 and object browser 5, without them adjust 0, annotations
            // 1, rendering 2 and browser 3.
            m_AdjustPanel = createAdjustPanel();
            
            m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
            m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    
                    // A label click closes an open panel and opens a closed one only when an image
                    // is available; the object browser is refitted either way because the space
                    // left to it changes.
                    if (m_AdjustPanel.isVisible()) {
                        m_PanelFiFo.close(0);
                    } else {
                        if (m_ImageController.imageAvailable()) {
                            m_PanelFiFo.open(0);
                        }
                    }
                    updateObjectBrowserSize();
                }
            });
          // ADJUST PANEL
            m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
            m_AdjustPanel.setVisible(false);
            m_ControlPanel.add(m_AdjustLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_AdjustPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));
            p_index +=1;

            // Jaw tracking and tooth segmentation get FiFo slots but no label panel, so only their
            // tool buttons open and close them.
            if (m_Img3DModule.isJawTrackingModuleEnabled())
            {
                    m_JawTrackingFifoIndex = p_index;
                    m_JawTrackingPanel = createJawTrackingPanel();
                    m_JawTrackingPanel.setVisible(false);
                    m_ControlPanel.add(m_JawTrackingPanel);
                    m_PanelFiFo.addElement(m_JawTrackingFifoIndex, m_JawTrackingPanel, null, 0, false);
                    p_index +=1;
            }
            
            if (m_Img3DModule.isToothSegmentationEnabled())
            {
                    m_ToothSegFifoIndex = p_index;
                    m_ToothSegmentationPanel = createToothSegmentationPanel();
                    m_ToothSegmentationPanel.setVisible(false);
                    m_ControlPanel.add(m_ToothSegmentationPanel);
                    m_PanelFiFo.addElement(m_ToothSegFifoIndex, m_ToothSegmentationPanel, null, 0, false);
                    p_index +=1;
            }
            
            //CREATE ANNOTATION TOOLS PANEL
            final int tool_idx = p_index;
            // The slot index is held in a final local so the label's mouse listener can capture
            // it.
            m_AnnotationsPanel = createAnnotationToolPanel();

            m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
            m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                if (m_AnnotationsPanel.isVisible()) {
                    m_PanelFiFo.close(tool_idx);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(tool_idx);
                    }
                }
                updateObjectBrowserSize();
                }
            });


            m_PanelFiFo.addElement(tool_idx, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
            m_AnnotationsPanel.setVisible(false);
            m_ControlPanel.add(m_ToolsLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_AnnotationsPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));
            p_index +=1;

            // CREATE RENDERING CONTROL PANEL
            if (m_RendererPanel != null)
            {
                // Rendering controls exist only with a renderer panel; a settings-selection combo
                // is inserted at the top of them, followed by a 2 pixel strut.
                final int rendfifo_idx = p_index;

                m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
                m_RendPanel = createRendCntlPanel(true);

                //add combo for rendering selection
                m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
                m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
                m_RendPanel.add(Box.createVerticalStrut(2),1);
                m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                  public void mousePressed(MouseEvent e) {
                    if (m_RendPanel.isVisible()) {
                            m_PanelFiFo.close(rendfifo_idx);
                    } else {
                            if (m_ImageController.imageAvailable()) {
                                m_PanelFiFo.open(rendfifo_idx);
                            }
                    }
                    updateObjectBrowserSize();
                  }
                });

                m_PanelFiFo.addElement(rendfifo_idx, m_RendPanel, m_RendLabelPanel, 18, false);
                m_RendPanel.setVisible(false);
                m_ControlPanel.add(m_RendLabelPanel);
                m_ControlPanel.add(Box.createVerticalStrut(8));
                m_ControlPanel.add(m_RendPanel);
                m_ControlPanel.add(Box.createVerticalStrut(10));
                p_index +=1;
            }
            // The object browser takes the next free slot after every panel added above.
            addObjectBrowserGroup(p_index);

            // Window slider: the label update returns the new window, the level is read from the
            // controller, and both rebuild the lookup table before listeners are notified.
            m_WindowSliderChangeListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    int win = updateWindowLabel();
                    int lev = m_ImageController.getLevelValue();
                    m_ImageController.updateLookupTable(win, lev);
                    m_ImageController.lookupTableChanged();
                }
            };
            m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

            m_LevelSliderChangeListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    int lev = updateLevelLabel();
                    int win = m_ImageController.getWindowValue();
                    m_ImageController.updateLookupTable(win, lev);
                    m_ImageController.lookupTableChanged();
                }
            };
            m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

            // Sharpen changes only the sharpen value, then triggers the same lookup-table
            // notification.
            m_SharpenSliderChangeListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    int sharpen = updateSharpenLabel();
                    m_ImageController.setSharpen(sharpen);
                    m_ImageController.lookupTableChanged();
                }
            };
            m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

            // Default window and level are scaled by 1/16 for the sliders, as in the
            // LOOKUP_TABLE_CHANGED handler.
            setWindow(m_ImageController.getDefaultWindow()/ 16);
            setLevel(m_ImageController.getDefaultLevel() / 16);
            setSharpen(m_ImageController.getDefaultSharpen());

            // Synchronised zoom starts on, matching the zoom button's initial selection.
            m_Controller.setZoomMode(getUIKey(), true);

    }
    
    /**
     * Lays the UI out for the module's maximum size, which moduleChangePerformed uses on the first
     * visit before any real resize.
     */
    public void setSizes()
    {
        componentResized(m_Img3DModule.getMaxSize());
    }
    
    /**
     * Stores the centre size, sizes the centre panel and relays out, then puts m_RestoringNeeded
     * back as it was; 1600 by 900 with a control column 250 pixels wide leaves 1350 by 900 for the
     * quadrants.
     */
    public void componentResized(Dimension size)
    {
            m_CenterPanelWidth = size.width - m_ControlPanelWidth;
            m_CenterPanelHeight = size.height;

            // restorePanels returns early unless m_RestoringNeeded is true and clears it because
            // keep is false, so the flag is forced on for this call and restored afterwards.
            boolean need = m_RestoringNeeded;
            m_RestoringNeeded = true;
            size = new Dimension(size.width - m_ControlPanelWidth, size.height);

            m_CenterPanel.setPreferredSize(size);
            m_CenterPanel.setMaximumSize(size);

            restorePanels(false, false);
            m_RestoringNeeded = need;
            if(m_PanelFiFo != null)
            {
                // The FiFo's height limit follows the new height, and the object browser is
                // refitted to the space the FiFo reports as available.
                m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
                updateObjectBrowserSize();
            }
    }


    /**
     * Opens control panels from the last slot down to slot 0, skipping the jaw tracking and tooth
     * segmentation slots; slot 0 is tested first, so it opens even when a skipped index is also 0.
     */
    public void openDefaultPanels()
    {
            for(int i = m_PanelFiFo.getPanelCount()-1; i >=0; i--)
            {
                    if(i == 0)
                    {
                            m_PanelFiFo.open(i);
                            continue;
                    }
                    else if ((i == m_ToothSegFifoIndex) || (i == m_JawTrackingFifoIndex))
                            continue;
                    m_PanelFiFo.open(i);
            }
    }

    /** Creates a panel for maximized rendering */
    protected JPanel createRendPanel(boolean showCanvas)
    {
            // BoxLayout ignores the "Center" constraint and lays out by add order; with showCanvas
            // false an empty panel is returned.
            JPanel rendPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            if(showCanvas)
                    rendPanel.add(m_RendererPanel,"Center");
            rendPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

            return rendPanel;
    }

    protected void updateRenderingPlaneVisibility()
    {
            // Pushes the three plane-button states to the renderer; the combined XYZ button is
            // selected only when all three are, so X and Y on with Z off leaves it deselected.
            m_RendererPanel.onShowExplorerPlanes(m_ButtonXPlane.isSelected(),m_ButtonYPlane.isSelected(),m_ButtonZPlane.isSelected());
            m_ButtonXYZPlane.setSelected((m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected()));
    }

    /** Creates the view switch buttons */
    private void createViewSwitchButtons()
    {
        // Each direction gets a three-icon toggle button; the listeners built here mirror axes
        // through the controller and deselect the opposite button.
        m_ButtonVFront = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_view_front.png"),
                        ResImg3D.loadIcon("i_view_front_s.png"),  ResImg3D.loadIcon("i_view_front_h.png"), null, true);
        {
            m_FrontVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            // Front deselects Back and mirrors the Y axis; Back deselects Front
                            // and switches the Y mirror off.
                            m_ButtonVBack.setSelected(false);
                            //Mirror a images around an axis:
                            m_Controller.mirrorView("Y", true);
                    }
            };
        }
        m_ButtonVBack = (JToggleButton)  ButtonFactory.createButton(ResImg3D.loadIcon("i_view_back.png"),
                        ResImg3D.loadIcon("i_view_back_s.png"),  ResImg3D.loadIcon("i_view_back_h.png"), null, true);
        {
            m_BackVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            m_ButtonVFront.setSelected(false);
                            m_Controller.mirrorView("Y", false);

                    }
            };
        }
        m_ButtonVLeft = (JToggleButton)  ButtonFactory.createButton(ResImg3D.loadIcon("i_view_left.png"),
                        ResImg3D.loadIcon("i_view_left_s.png"),  ResImg3D.loadIcon("i_view_left_h.png"), null, true);
        m_ButtonVLeft.setAlignmentY((float)0.0);
        {
            m_LeftVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            // Left deselects Right and mirrors both Y and X; Right deselects Left
                            // and switches only the X mirror off.
                            m_ButtonVRight.setSelected(false);
                            //Mirror a images around an axis:
                            m_Controller.mirrorView("Y", true);
                            m_Controller.mirrorView("X", true);

                    }
            };
        }
        m_ButtonVRight = (JToggleButton)  ButtonFactory.createButton(ResImg3D.loadIcon("i_view_right.png"),
                        ResImg3D.loadIcon("i_view_right_s.png"),  ResImg3D.loadIcon("i_view_right_h.png"), null, true);

        m_ButtonVRight.setAlignmentY((float)0.0);
        {
            m_RightVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            m_ButtonVLeft.setSelected(false);
                            //Mirror a images around an axis:
                            m_Controller.mirrorView("X", false);			            

                    }
            };
        }
        m_ButtonVUp = (JToggleButton)   ButtonFactory.createButton(ResImg3D.loadIcon("i_view_up.png"),
                        ResImg3D.loadIcon("i_view_up_s.png"),  ResImg3D.loadIcon("i_view_up_h.png"), null, true);
        m_ButtonVUp.setAlignmentY((float)0.0);
        {
            m_UpVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            // Up deselects Down and mirrors Z; Down deselects Up and switches the
                            // Z mirror off.
                            m_ButtonVDown.setSelected(false);
                            //Mirror a images around an axis:
                            m_Controller.mirrorView("Z", true);			            

                    }
            };

        }
        m_ButtonVDown = (JToggleButton)  ButtonFactory.createButton(ResImg3D.loadIcon("i_view_down.png"),
                        ResImg3D.loadIcon("i_view_down_s.png"),  ResImg3D.loadIcon("i_view_down_h.png"), null, true);
        m_ButtonVDown.setAlignmentY((float)0.0);
        {
            m_DownVListener = new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                            m_ButtonVUp.setSelected(false);
                            //Mirror a images around an axis:
                            m_Controller.mirrorView("Z", false);

                    }
            };
        }
    }

    private void resetViewSwitchButtons()
    {
        // Listeners are detached, the default selection of Left, Up and Front is set, and the same
        // listeners are attached again; removing a listener that was never added does nothing, so
        // the first call here is what attaches them.
        m_ButtonVLeft.removeActionListener(m_LeftVListener);
        m_ButtonVRight.removeActionListener(m_RightVListener);
        m_ButtonVUp.removeActionListener(m_UpVListener);
        m_ButtonVDown.removeActionListener(m_DownVListener);
        m_ButtonVFront.removeActionListener(m_FrontVListener);
        m_ButtonVBack.removeActionListener(m_BackVListener);

        m_ButtonVLeft.setSelected(true);
        m_ButtonVRight.setSelected(false);
        m_ButtonVUp.setSelected(true);
        m_ButtonVDown.setSelected(false);
        m_ButtonVFront.setSelected(true);
        m_ButtonVBack.setSelected(false);

        m_ButtonVLeft.addActionListener(m_LeftVListener);
        m_ButtonVRight.addActionListener(m_RightVListener);
        m_ButtonVUp.addActionListener(m_UpVListener);
        m_ButtonVDown.addActionListener(m_DownVListener);
        m_ButtonVFront.addActionListener(m_FrontVListener);
        m_ButtonVBack.addActionListener(m_BackVListener);
    }

    /** Gets the current selected Measure */
    public Model2D getCurrentModel2D()
    {
            return m_CurrentModel2D;
    }

    /** Deletes current selected measure */
    public void deleteCurrentModel2D()
    {
      // Deletes only when a measure is selected and its viewType() is true; the view is looked up
      // by annotation number under key "E".
      if((m_CurrentModel2D!=null) && m_CurrentModel2D.viewType())
        deleteView(m_Controller.getView(this.getUIKey(), m_CurrentModel2D.getAnnotationNumber()));
    }


    /** Sets a view in this UI */
    public void setView(int posIndex, CView3d mView3d, boolean triggerChange, boolean updateViewWindow)
    {
            // Applies a stored view: generation is paused, the orientation and lookup state are
            // set, then distances, thicknesses, grids, mirror, rendering and sub-view values
            // according to the view type, then the crossing slices.
            View3d    view = mView3d.getView3d();

            ViewAttrib viewAttrib;

            // Generation stays off for the whole restore and is switched back on at the end only
            // when triggerChange is true.
            m_Controller.setGenerationState(getUIKey(), false);
            m_Orientations[0].setView(mView3d);
            m_Orientations[0].cubeTurned(true);

            int type = Integer.valueOf(view.getViewType()).intValue();

            // Type 4 views keep the current lookup table; other types apply their gamma when
            // positive, and their level and window when updateViewWindow is set and both are
            // non-negative.
            if (type != 4)
            {
                    double gamma = view.getViewGamma();

                    if (gamma > 0)
                    {
                            m_ImageController.setGammaValue(view.getViewGamma());
                    }

                    int level = view.getViewLevel();
                    int window = view.getViewWindow();

                    viewAttrib = mView3d.getViewAttribute(22,getUIKey());
                    int sharpen = 0;

                    if (viewAttrib != null)
                            sharpen =viewAttrib.getIntValue();

                    if (updateViewWindow && ((level <0) ||  (window <0)))
                    {
                            System.out.println("VoxelCubeUI:setView:View has bad level and window values");
                    }
                    else if (updateViewWindow)
                    {
                            // The lookup table is set from bounds centred on the level; level 1000
                            // and window 400 give 800 to 1200, and integer halving makes window
                            // 401 give the same bounds.
                            int lowerBound = (level-(window/2));
                            int upperBound = (level+(window/2));
                            m_ImageController.updateLookupTable(lowerBound, upperBound, gamma);
                            m_ImageController.setSharpen(sharpen);
                            m_ImageController.lookupTableChanged();
                    }
            }

            try
            {
                    // View names are colon separated; for type 4 views the second part is the
                    // panel key, split the same way in updateViews and setViews.
                    String[] nameParts = view.getViewName().split(":");            
                    double   m_Distance  = 0;
                    double   m_Thickness = 0;

                    /**
                     * Orientation Views
                     */
                    if (type == 4)
                    {
                            try
                            {
                                    //determine which panel must be restored or if all must be restored
                                    String panelID = nameParts[1];
                                    // A key ending in X, Y or Z restores only that axis and the UI
                                    // key "E" restores all three; "EOZ" restores only Z.
                                    boolean restorePanelZ = panelID.endsWith("Z") || panelID.equals(getUIKey()) ? true : false;
                                    boolean restorePanelY = panelID.endsWith("Y") || panelID.equals(getUIKey()) ? true : false;
                                    boolean restorePanelX = panelID.endsWith("X") || panelID.equals(getUIKey()) ? true : false;

                                    if (restorePanelZ)
                                    {
                                            viewAttrib = mView3d.getViewAttribute(5,"Z");
                                            m_Distance = viewAttrib.getDoubleValue();
                                            m_Controller.adjustDistance(m_Distance,false, "Z");

                                            viewAttrib = mView3d.getViewAttribute(4,"Z");
                                            m_Thickness = viewAttrib.getDoubleValue();
                                            m_Controller.adjustThickness(m_Thickness,false, "Z");

                                            //retrieve panel layout
                                            int panelCnt  = mView3d.getViewAttribute(6,"Z").getIntValue();
                                            int rowCnt    = mView3d.getViewAttribute(7,"Z").getIntValue();
                                            // A row count of 0 throws ArithmeticException, which
                                            // the NullPointerException handler below does not
                                            // catch; the outer handler prints it and the crossing
                                            // slices are then not restored.
                                            m_PanelZ.setGridSize(panelCnt/rowCnt, rowCnt);
                                    }

                                    if(restorePanelY)
                                    {
                                            viewAttrib = mView3d.getViewAttribute(5,"Y");
                                            m_Distance = viewAttrib.getDoubleValue();
                                            m_Controller.adjustDistance(m_Distance,false, "Y");

                                            viewAttrib = mView3d.getViewAttribute(4,"Y");
                                            m_Thickness = viewAttrib.getDoubleValue();
                                            m_Controller.adjustThickness(m_Thickness,false, "Y");

                                            int panelCnt = mView3d.getViewAttribute(6,"Y").getIntValue();
                                            int rowCnt   = mView3d.getViewAttribute(7,"Y").getIntValue();
                                            m_PanelY.setGridSize(panelCnt/rowCnt, rowCnt);
                                    }

                                    if(restorePanelX)
                                    {
                                            viewAttrib= mView3d.getViewAttribute(5,"X");
                                            m_Distance = viewAttrib.getDoubleValue();
                                            m_Controller.adjustDistance(m_Distance,false, "X");

                                            viewAttrib= mView3d.getViewAttribute(4,"X");
                                            m_Thickness = viewAttrib.getDoubleValue();
                                            m_Controller.adjustThickness(m_Thickness,false, "X");

                                            int panelCnt = mView3d.getViewAttribute(6,"X").getIntValue();
                                            int rowCnt   = mView3d.getViewAttribute(7,"X").getIntValue();
                                            m_PanelX.setGridSize(panelCnt/rowCnt, rowCnt);
                                    }

                            }
                            catch(NullPointerException ne)
                            {
                                    // A missing attribute in a type 4 view falls back to distance
                                    // 2.0, thickness 0.3 and a 1 by 1 grid on every axis, not only
                                    // the axes being restored.
                                    ne.printStackTrace();
                                    m_Controller.adjustDistance(2.0,false, "X");
                                    m_Controller.adjustThickness(0.3,false, "X");
                                    m_PanelX.setGridSize(1, 1);

                                    m_Controller.adjustDistance(2.0,false, "Y");
                                    m_Controller.adjustThickness(0.3,false, "Y");
                                    m_PanelY.setGridSize(1, 1);

                                    m_Controller.adjustDistance(2.0,false, "Z");
                                    m_Controller.adjustThickness(0.3,false, "Z");
                                    m_PanelZ.setGridSize(1, 1);
                            }

                    }
                    else if ((type == 2) || (type == 1) || (type == 7))
                    {
                            // For types 1, 2 and 7 the Z distance and thickness are optional and a
                            // missing mirror attribute means unmirrored, but the Z grid and every
                            // Y and X value must be present.
                            try
                            {
                                    //Distance
                                    viewAttrib = mView3d.getViewAttribute(5,"Z");
                                    if (viewAttrib != null)
                                    {
                                            m_Distance = viewAttrib.getDoubleValue();
                                            m_Controller.adjustDistance(m_Distance,false, "Z");
                                    }

                                    //Thickness
                                    viewAttrib = mView3d.getViewAttribute(4,"Z");
                                    if (viewAttrib != null)
                                    {
                                            m_Thickness = viewAttrib.getDoubleValue();
                                            m_Controller.adjustThickness(m_Thickness,false, "Z");
                                    }

                                    viewAttrib = mView3d.getViewAttribute(54,"X");
                                    if (viewAttrib != null)
                                    {
                                            m_Controller.mirrorView("X", viewAttrib.getIntValue() == 1);			            		                				
                                    }
                                    else
                                    {
                                            m_Controller.mirrorView("X", false);
                                    }

                                    viewAttrib = mView3d.getViewAttribute(54,"Y");
                                    if (viewAttrib != null)
                                    {
                                            m_Controller.mirrorView("Y", viewAttrib.getIntValue() == 1);							
                                    }
                                    else
                                    {
                                            m_Controller.mirrorView("Y", false);
                                    }

                                    viewAttrib = mView3d.getViewAttribute(54,"Z");
                                    if (viewAttrib != null)
                                    {
                                            m_Controller.mirrorView("Z", viewAttrib.getIntValue() == 1);						            		                				
                                    }
                                    else
                                    {
                                            m_Controller.mirrorView("Z", false);
                                    }

                                    //retrieve panel layout
                                    int panelCnt  = mView3d.getViewAttribute(6,"Z").getIntValue();
                                    int rowCnt    = mView3d.getViewAttribute(7,"Z").getIntValue();
                                    m_PanelZ.setGridSize(panelCnt/rowCnt, rowCnt);


                                    viewAttrib= mView3d.getViewAttribute(5,"Y");
                                    m_Distance = viewAttrib.getDoubleValue();
                                    m_Controller.adjustDistance(m_Distance,false, "Y");

                                    viewAttrib= mView3d.getViewAttribute(4,"Y");
                                    m_Thickness = viewAttrib.getDoubleValue();
                                    m_Controller.adjustThickness(m_Thickness,false, "Y");

                                    panelCnt = mView3d.getViewAttribute(6,"Y").getIntValue();
                                    rowCnt   = mView3d.getViewAttribute(7,"Y").getIntValue();
                                    m_PanelY.setGridSize(panelCnt/rowCnt, rowCnt);

                                    viewAttrib= mView3d.getViewAttribute(5,"X");
                                    m_Distance = viewAttrib.getDoubleValue();
                                    m_Controller.adjustDistance(m_Distance,false, "X");

                                    viewAttrib= mView3d.getViewAttribute(4,"X");
                                    m_Thickness = viewAttrib.getDoubleValue();
                                    m_Controller.adjustThickness(m_Thickness,false, "X");

                                    panelCnt = mView3d.getViewAttribute(6,"X").getIntValue();
                                    rowCnt   = mView3d.getViewAttribute(7,"X").getIntValue();
                                    m_PanelX.setGridSize(panelCnt/rowCnt, rowCnt);
                            }
                            catch(NullPointerException ne)
                            {
                                    // This fallback resets distances and grids but keeps any
                                    // thickness and mirror values already applied.
                                    ne.printStackTrace(System.out);

                                    m_Controller.adjustDistance(2.0,false, "X");
                                    m_PanelX.setGridSize(1, 1);

                                    m_Controller.adjustDistance(2.0,false, "Y");
                                    m_PanelY.setGridSize(1, 1);

                                    m_Controller.adjustDistance(2.0,false, "Z");
                                    m_PanelZ.setGridSize(1, 1);

                            }

                            /**
                             * 3D Rendering Views
                             */
                            //get brightness attribute
                            viewAttrib = mView3d.getViewAttribute(13);
                            // Rendering values are restored only when the brightness attribute
                            // exists; after that, contrast, threshold, transparency, rotation,
                            // tilt, scale, cut and translation must all be present, while a
                            // missing mode defaults to 2.
                            if ((m_RendererPanel != null) && (viewAttrib != null))
                            {
                                    int rendBrightness = viewAttrib.getIntValue();
                                    m_ImageController.setRendBrightness(rendBrightness);

                                    viewAttrib =mView3d.getViewAttribute(14);
                                    int rendContrast = viewAttrib.getIntValue();
                                    m_ImageController.setRendContrast(rendContrast);

                                    viewAttrib =mView3d.getViewAttribute(12);
                                    int rendThreshold = viewAttrib.getIntValue();
                                    // Threshold and transparency are restored for index 0 only,
                                    // the index getViewAttributes saves.
                                    m_ImageController.setRendThreshold(0,rendThreshold);

                                    viewAttrib =mView3d.getViewAttribute(11);
                                    int rendTransparency = viewAttrib.getIntValue();
                                    m_ImageController.setRendTransparency(0,rendTransparency);

                                    viewAttrib =mView3d.getViewAttribute(27);
                                    int rendMode = 2;
                                    if (viewAttrib != null)
                                    {
                                            rendMode = viewAttrib.getIntValue();
                                    }
                                    m_ImageController.setRendMode(rendMode);

                                    viewAttrib =mView3d.getViewAttribute(15);
                                    double rendRotation = viewAttrib.getDoubleValue();
                                    m_ImageController.setRendRotation(rendRotation);

                                    viewAttrib =mView3d.getViewAttribute(16);
                                    double rendTilt = viewAttrib.getDoubleValue();
                                    m_ImageController.setRendTilt(rendTilt);

                                    viewAttrib =mView3d.getViewAttribute(17);
                                    double rendScale = viewAttrib.getDoubleValue();
                                    m_ImageController.setRendScale(rendScale);

                                    viewAttrib =mView3d.getViewAttribute(18);
                                    double cutValue = viewAttrib.getDoubleValue();
                                    m_ImageController.setRendCut(cutValue);

                                    //translation values
                                    Vector3d t = new Vector3d();
                                    // The translation is rebuilt from the three scalar attributes
                                    // 19, 20 and 21.
                                    viewAttrib =mView3d.getViewAttribute(19);
                                    t.x = viewAttrib.getDoubleValue();

                                    viewAttrib =mView3d.getViewAttribute(20);
                                    t.y = viewAttrib.getDoubleValue();

                                    viewAttrib =mView3d.getViewAttribute(21);
                                    t.z = viewAttrib.getDoubleValue();

                                    m_ImageController.setRendTranslation(t);

                                    if (m_RendererPanel != null)
                                    {
                                            // Sliders and rendering values are refreshed from the
                                            // controller and the renderer reapplies its view
                                            // operations.
                                            updateRendSliderValues();
                                            updateRendValues();
                                            m_RendererPanel.updateViewOperations();
                                    }
                            }							
							
                            //restore current sub view panels
                            setViewSubAttributes(mView3d);
                    }

                    /**
                     * Crossing View
                     */
                    if (view.getSliceX() >= 0)
                    {
                    		// Slices are moved only for non-negative stored positions, for every
                    		// view type, and without a change trigger.
                    		m_Controller.sliceChange("X", view.getSliceX(), false);
                    }
                    if (view.getSliceY() >= 0)
                    {
                    		m_Controller.sliceChange("Y", view.getSliceY(), false);
                    }
                    if (view.getSliceZ() >= 0)
                    {
                    		m_Controller.sliceChange("Z", view.getSliceZ(), false);
                    }
            }
            catch (Exception e)
            {
                    // Any other failure is printed and skips the remaining restore steps, but the
                    // generation state below is still handled.
                    e.printStackTrace(System.out);
            }

            if (triggerChange)
                m_Controller.setGenerationState(getUIKey(), (m_Selected && m_ImageController.imageAvailable()));
    }
    
    private void setViewSubAttributes(CView3d mView3d)
    {
		// For each sub-view option, every attribute of that type carries a panel position offset
		// by 1000 and a panel key; position 1002 on key "Y" stores the value for panel 2 of the Y
		// grid.
		for(int mode : SliceViewOptions.SLICEVIEWOPTS)
		{
			for(ViewAttrib va : mView3d.getViewAttributeList(mode))
			{
				String panelKey = va.getModuleKey(); 
				double viewValue = va.getDoubleValue();
                int panelID = va.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(panelID, mode, viewValue, panelKey);
            }
        }
    }
    
    protected ArrayList<Integer> getVisiblePanelPositions(String panelKey)
    {
    	// Unknown keys return an empty list rather than null.
    	ArrayList<Integer> visiblePanelPositions = new ArrayList<Integer>();
    	if(panelKey.equals("X"))
    		visiblePanelPositions = m_PanelX.getVisiblePanelPositions();
    	else if(panelKey.equals("Y"))
    		visiblePanelPositions = m_PanelY.getVisiblePanelPositions();
    	else if(panelKey.equals("Z"))
    		visiblePanelPositions = m_PanelZ.getVisiblePanelPositions();
    	return visiblePanelPositions;
    }


    public void setVisible(boolean aFlag)
    {
            // Image caches of the three panels are dropped whenever the UI is shown, before the
            // base class makes it visible.
            if (aFlag == true)
            {
                    m_PanelX.resetImageCaches();
                    m_PanelY.resetImageCaches();
                    m_PanelZ.resetImageCaches();
            }
            super.setVisible(aFlag);
    }

    /** Set crossing tool cursor to default */
    private void resetCursor()
    {
        // A null cursor makes each component use its parent's cursor.
        this.setCursor(null);
        m_PanelX.setCursor(null);
        m_PanelY.setCursor(null);
        m_PanelZ.setCursor(null);
     }

    /** Resets view */
    public void resetView()
    {
            // Full reset of orientation, view switch buttons, jaw tracking, renderer crop and
            // rendering defaults, lookup levels, resampling, controller view, per-axis thickness,
            // distance and grid, zoom and overlay, with generation paused throughout.
            boolean triggerChange = true;

            m_Controller.setGenerationState(getUIKey(), false);
            m_Orientations[0].resetView(triggerChange);
            m_Orientations[0].cubeTurned(triggerChange);

            //Reset view switch buttons
            resetViewSwitchButtons();

            m_Controller.resetJawTracking();

            if (m_RendererPanel != null)
            {
                    m_RendererPanel.resetCropRawImage();
                    m_ImageController.setDefaultRendValues(0);
                    updateRendSliderValues();
                    updateRendValues();
                    m_RendererPanel.updateViewOperations();
            }
            m_ImageController.setDefaultLevels();
            // Index 2 is a thickness of 3 voxels under the index-plus-one rule used in
            // imageChangePerformed.
            m_ComboResample.setSelectedIndex(2);
            m_Controller.setDefaultView(getUIKey());
            setDefaultThicknessValues("X");
            setDefaultThicknessValues("Y");
            setDefaultThicknessValues("Z");
            setDefaultDistanceValues("X");
            setDefaultDistanceValues("Y");
            setDefaultDistanceValues("Z");

            setDefaultGridSize("X");
            setDefaultGridSize("Y");
            setDefaultGridSize("Z");

            //Reset synchronized zoom
            m_Controller.setZoomMode(getUIKey(), true);
            m_Controller.showOverlay(getUIKey(), true);
            m_ButtonShowOLns.setSelected(true);
            m_ButtonZoom.setSelected(true);

            // Generation resumes only when this module is selected and an image is available.
            m_Controller.setGenerationState(getUIKey(), (m_Selected && m_ImageController.imageAvailable()));

            // Cube edit mode is switched on only when neither a jaw tracking nor a tooth
            // segmentation session is on.
            if(!jawTrackingIsOn() && !toothSegmentationIsOn())
            {
                m_EditCubeButton.setSelected(true);
                m_Controller.setCubeEditMode(getUIKey(), true, 0);
            }
    }

    public CImage getCurrentImage()
    {
      return m_ImageController.getCImage();
    }

    protected void setImageVisible()
    {
            // Runs on OPEN_IMAGE: generation is paused and the quadrants restored; the full reset
            // below runs only when the image ID differs from m_CurrentImageId, so an image
            // reopened with the same ID keeps its current state.
            m_Controller.setGenerationState(getUIKey(), false);
            restorePanels(false, true);
            if ( m_ImageController.imageAvailable())
            {
                m_Img3DModule.loadLocalSettings();
                if (m_RendererPanel != null)
                    m_RendererPanel.updateImageParameters();
                double pixSizeMM = m_ImageController.getPixelSizeMM();
                CImage image = m_ImageController.getCImage();

                int currentImageId = image.getImageID();
                if (m_CurrentImageId != currentImageId)
                {
                    m_CurrentImageId = currentImageId;

                    // Resampling values are recomputed only for a positive pixel size, with the
                    // second argument true when it differs from the cached m_PixelSize.
                    if (pixSizeMM > 0)
                    {
                            int selectedItem = m_ImageController.getThickness() - 1;
                            if (pixSizeMM != m_PixelSize)
                            {
                                m_PixelSize = pixSizeMM;
                                setResamplingValues(selectedItem, true);
                            }
                            else
                            {
                                setResamplingValues(selectedItem, false);
                            }
                    }
                    // A cropped raw image held by the renderer is handed back to it and then
                    // cleared before sizes and stored values are applied.
                    if ((m_RendererPanel != null) && (m_RendererPanel.getCropRawImage() != null))
                    {
                            m_RendererPanel.setImageToRenderer(m_RendererPanel.getCropRawImage());
                            m_RendererPanel.resetCropRawImage();
                    }

                    // Order matters here: sizes first, then the controller data reset, then stored
                    // values or defaults, then annotations and views, then the default control
                    // panels.
                    setSizes();
                    m_Controller.resetData(getUIKey());
                    setStoredValues();
                    updateViews();
                    openDefaultPanels();
                }
                m_Controller.setGenerationState(getUIKey(), (m_Selected && m_ImageController.imageAvailable()));
            }

            // Proface elements are created when the list is null or empty, before the proface
            // group is updated from the controller's list.
            if (m_ImageController.getProfaceElements() == null || m_ImageController.getProfaceElements().size() == 0)
            {
                m_ImageController.createProfaceElements();
            }
            m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
    }

    public void setDefaultEditState()
    {
            m_Controller.setDefaultEditState(getUIKey());
    }

    /**
     * Rebuilds the annotation and view lists for the object browser from the image's active
     * annotations and 3D views; type 4 views are paired with annotations, and type 1 views from an
     * explorer key become the view list.
     */
    public void updateViews()
    {
            CImage image = m_ImageController.getCImage();
            if(image == null)
                    return;
            LinkedList<CAnnotation> annotations = image.getActiveCAnnotations();            
            Hashtable<CView3d,CAnnotation> newAnnotations = new Hashtable<CView3d,CAnnotation>();
            LinkedList<CView3d> views = image.getActive3DViews();
            Vector resetViews = new Vector();

            for(CView3d o: views)
            {
                    if(o.getViewType() == 4)
                    {
                            if(annotations != null)
                            {
                                    int mViewID = o.getViewID();

                                    // Only names with more than two parts and an explorer key in
                                    // the second part are paired; the first part is the annotation
                                    // number and must parse as an integer.
                                    String[] nameParts = o.getViewName().split(":");
                                    if(nameParts.length > 2)
                                    {
                                            if(Constant3D.keyOfExplorer(nameParts[1]) 
                                            		&& annotations != null)
                                            {
                                                    int annotNumber =Integer.parseInt(nameParts[0]);

                                                    CAnnotation mAnn=null;

                                                    //look for the annotation with the same view id
                                                    if(mViewID != 0)
                                                    {
                                                            // The first match is by shared view ID, and a zero
                                                            // ID on either side never matches.
                                                            Iterator<CAnnotation> it = annotations.iterator();
                                                            while (it.hasNext())
                                                            {
                                                                    CAnnotation cmpAnn = it.next();
                                                                    int mViewIDRef = cmpAnn.getAnnotation().getViewID();
                                                                    if(mViewIDRef != 0 && mViewID == mViewIDRef)
                                                                    {
                                                                            mAnn = cmpAnn;
                                                                            break;
                                                                    }
                                                            }
                                                    }

                                                    //otherwise take the first undeleted annotation with the same number
                                                    if(mAnn == null)
                                                    {
                                                            // Otherwise the first annotation with the same
                                                            // number and a status other than 3 is taken; if its
                                                            // update date differs from the view's, the view is
                                                            // marked status 3 instead and stays unpaired.
                                                            Iterator<CAnnotation> it = annotations.iterator();
                                                            while (it.hasNext())
                                                            {
                                                                    CAnnotation cmpAnn = it.next();
                                                                    if(cmpAnn.getAnnotationNumber() == annotNumber && cmpAnn.getStatus() != 3)
                                                                    {
                                                                            if(cmpAnn.getAnnotation().getUpdatedDate() == o.getView3d().getUpdatedDate())
                                                                                    mAnn = cmpAnn;
                                                                            else
                                                                                    o.setStatus(3);
                                                                            break;
                                                                    }
                                                            }
                                                    }

                                                    if(mAnn != null)
                                                    {
                                                            int newAnnotationNumber = mAnn.getAnnotationNumber();
                                                            boolean createNew = true;
                                                            CView3d removeView = null;

                                                            // Each annotation number is paired with one view; if
                                                            // the number is already paired, the earlier view is
                                                            // removed and set to status 3, the annotation is
                                                            // marked deleted and this view also gets status 3,
                                                            // so neither view remains.
                                                            for(Iterator theit = newAnnotations.keySet().iterator(); theit.hasNext();)
                                                            {
                                                                    CView3d thref = (CView3d)theit.next();
                                                                    if(newAnnotations.get(thref).getAnnotationNumber() == newAnnotationNumber)
                                                                    {
                                                                            createNew = false;
                                                                            removeView = thref;
                                                                            break;
                                                                    }

                                                            }
                                                            if(createNew)
                                                                    newAnnotations.put(o, mAnn);
                                                            if(removeView != null)
                                                            {
                                                                    newAnnotations.remove(removeView);
                                                                    removeView.setStatus(3);
                                                                    mAnn.setDeleted();
                                                                    o.setStatus(3);
                                                            }
                                                    }                                                    
                                            }
                                    }
                            }
                    }
                    else if(o.getViewType() == 1)
                    {
                            String[] nameParts = o.getViewName().split(":");
                            if(nameParts.length > 1)
                                    if(Constant3D.keyOfExplorer(nameParts[1]))
                                            resetViews.add(o);
                    }
            }
            // The controller, the annotation group and the view group all receive the results,
            // then the browser height is refitted.
            m_Controller.setAnnotations(getUIKey(), newAnnotations);
            m_AnnotationObjBGrp.updateAnnotations(newAnnotations);
            m_ViewObjBGrp.updateViews(resetViews);
            updateObjectBrowserSize();
            annotations = null;
    }

    /** Sets all stored values (for image restore). If no values are stored, default values are set */
    public void setStoredValues()
    {
            // Only the first type 2 view is applied, which is the kind STORE_VIEW writes; with
            // none, or a null list, resetView sets defaults.
            boolean setDefaultValues = true;//Check if at least one stored view is available

            LinkedList<CView3d> views = m_ImageController.getViews(true);
            if (views != null)
            {
                    //Restore current crossing view
                    for(CView3d view : views)
                    {
                            if (view.getViewType() == 2)
                            {
                                    // triggerChange false keeps generation off here;
                                    // setImageVisible switches it on after this returns.
                                    setView(0, view, false, true);
                                    setDefaultValues = false;
                                    break;
                            }
                    }
            }

            if (setDefaultValues)
            {
                    resetView();
            }
    }

    /** Gets current lookuptable */
    public int[] getLookupTable()
    {
      return m_ImageController.getRGBLookupTable();
    }

    /** Refreshes lookuptable */
    public void refreshLookupTable()
    {
      // Rebuilds the lookup table from the controller's current window and level and notifies
      // listeners on key "E".
      int win = m_ImageController.getWindowValue();
      int lev = m_ImageController.getLevelValue();

      m_ImageController.updateLookupTable(win, lev);
      m_Controller.lookupTableChanged(getUIKey());
    }

    public boolean reReconstruct()
    {
      return this.m_ReReconstruct;
    }

    public boolean useHUCorrection()
    {
            return this.m_HUCorrection;
    }

    public ActionController getController()
    {
            return this.m_Controller;
    }

    public void lookupTableChanged()
    {
      m_Controller.lookupTableChanged(getUIKey());
    }





    public SlicePanel getPanel(String direction)
    {
            // Keys are matched with contains in the order X, Y, Z, R, so "EOX" finds the X panel;
            // "R" maps to the Z panel and any other key throws IllegalArgumentException.
            if (direction.contains("X"))
                return ((SlicePanel)m_PanelX.getPanel());
            else if (direction.contains("Y"))
                return ((SlicePanel)m_PanelY.getPanel());
            else if (direction.contains("Z"))
                return ((SlicePanel)m_PanelZ.getPanel());
            else if (direction.contains("R"))
                    return ((SlicePanel)m_PanelZ.getPanel());

            throw new IllegalArgumentException();

    }


    public SlicePanel getPanel(Object direction)
    {
      // Directions are compared by reference with the CubeOrientation constants.
      if (direction == CubeOrientation.DIR_X)
          return ((SlicePanel)m_PanelX.getPanel());
      else if (direction == CubeOrientation.DIR_Y)
          return ((SlicePanel)m_PanelY.getPanel());
      else if (direction == CubeOrientation.DIR_Z)
          return ((SlicePanel)m_PanelZ.getPanel());

      throw new IllegalArgumentException();
    }


    public int getSlice(Object direction)
    {
            // Returns the current slice of the matching panel; any other direction throws
            // IllegalArgumentException.
            if (direction == CubeOrientation.DIR_X)
                return (m_PanelX.getSlice());
            else if (direction == CubeOrientation.DIR_Y)
                return (m_PanelY.getSlice());
            else if (direction == CubeOrientation.DIR_Z)
                return (m_PanelZ.getSlice());

            throw new IllegalArgumentException();
    }

    public int getHelpCode()
    {
      return 540;
    }

    /** Maximizes X window */
    private void maximizeX()
    {
            // Without an image nothing happens; otherwise the other quadrants are hidden, the
            // renderer container is taken out of the lower row, and X gets the live centre width
            // less 7 by the stored height less 8, so 1350 by 900 gives 1343 by 892.
            if(!m_ImageController.imageAvailable())
                    return;
            m_ContainerX.setVisible(true);
            m_ContainerY.setVisible(false);
            m_ContainerZ.setVisible(false);
            if(m_ContainerR != null)
            {
                    m_ContainerR.setVisible(false);
                    m_CenterPanelLower.remove(m_ContainerR);
            }

            int width = m_CenterPanel.getWidth();
            width -= 7;

            Dimension new_size = new Dimension(width, m_CenterPanelHeight - 8);
            m_ContainerX.setMaximumSize(new_size);
            m_ContainerX.setPreferredSize(new_size);
            m_ContainerX.setSize(new_size);
    }

    /** Maximizes Y window */
    private void maximizeY()
    {
            // Same steps as maximizeX, sizing m_ContainerY instead.
            if(!m_ImageController.imageAvailable())
                    return;
            m_ContainerX.setVisible(false);
            m_ContainerZ.setVisible(false);
            if(m_ContainerR != null)
            {
                    m_ContainerR.setVisible(false);
                    m_CenterPanelLower.remove(m_ContainerR);
            }

            int width = m_CenterPanel.getWidth();
            width -= 7;

            Dimension new_size = new Dimension(width, m_CenterPanelHeight - 8);
            m_ContainerY.setMaximumSize(new_size);
            m_ContainerY.setPreferredSize(new_size);
            m_ContainerY.setSize(new_size);
    }

    /** Maximizes Z window */
    private void maximizeZ()
    {
            // Same steps for the Z container in the lower row.
            if(!m_ImageController.imageAvailable())
                    return;
            m_ContainerX.setVisible(false);
            m_ContainerY.setVisible(false);
            if(m_ContainerR != null)
            {
                    m_ContainerR.setVisible(false);
                    m_CenterPanelLower.remove(m_ContainerR);
            }

            int width = m_CenterPanel.getWidth();
            width -= 7;

            //CenterPanel 7 pixel smaller than window
            Dimension new_size = new Dimension(width, m_CenterPanelHeight- 8);
            m_ContainerZ.setMaximumSize(new_size);
            m_ContainerZ.setPreferredSize(new_size);
            m_ContainerZ.setSize(new_size);
    }

    /** Maximizes R window */
    private void maximizeR()
    {
            // The renderer is sized on both its canvas and its container, and m_RestoringNeeded is
            // raised so the next restore rebuilds all quadrants.
            if(!m_ImageController.imageAvailable())
                    return;
            m_ContainerX.setVisible(false);
            m_ContainerY.setVisible(false);
            m_ContainerZ.setVisible(false);
            m_ContainerR.setVisible(true);
            m_RendererPanel.setIsMaximized(true);

            int width = m_CenterPanel.getWidth();
            width -= 7;

            // CenterPanel 7 pixel smaller than window
            Dimension new_size = new Dimension(width, m_CenterPanelHeight- 8);
            m_RendererPanel.setCanvasSize(new_size);

            m_ContainerR.setMaximumSize(new_size);
            m_ContainerR.setPreferredSize(new_size);
            m_ContainerR.setSize(new_size);
            m_RestoringNeeded = true;
    }

    /** Gets panels, whenever restoring is necessary */
    protected void restorePanels(boolean force, boolean keep)
    {
            // Returns at once unless a restore is pending; keep false clears the pending flag,
            // keep true leaves it raised for later calls.
            if (!m_RestoringNeeded) 
            	return;

            if(!keep)
            	m_RestoringNeeded = false;
            
            // Each quadrant gets half of the centre size after 4 pixels for the struts; 1354 by
            // 904 gives 675 by 450.
            int width = m_CenterPanelWidth - 4;
            int height = m_CenterPanelHeight - 4;
            Dimension new_size = new Dimension(width / 2, height / 2);

            m_ContainerX.setVisible(true);
            m_ContainerY.setVisible(true);
            m_ContainerZ.setVisible(true);
            if(m_ContainerR != null)
            	m_ContainerR.setVisible(true);

            {
				m_ContainerX.setMaximumSize(new_size);
				m_ContainerX.setPreferredSize(new_size);
				m_ContainerX.setSize(new_size);
				m_PanelX.restore();

				m_ContainerY.setMaximumSize(new_size);
				m_ContainerY.setPreferredSize(new_size);
				m_ContainerY.setSize(new_size);
				m_PanelY.restore();

				m_ContainerZ.setMaximumSize(new_size);
				m_ContainerZ.setPreferredSize(new_size);
				m_ContainerZ.setSize(new_size);
				m_PanelZ.restore();
            }

				
            if (m_RendererPanel != null)
            {
				boolean isRendPanel = false;
            	// The renderer container is added only if it is not already a child of the lower
            	// row, so repeated restores do not add it twice.
            	int cnt = m_CenterPanelLower.getComponentCount();
            	for(int i = 0; i < cnt; i++)
            	{
            		if( m_CenterPanelLower.getComponent(i) == m_ContainerR)
            		{
            			isRendPanel = true;
            		}
            	}
            	
            	if (!isRendPanel)
            	{
					try{
						m_CenterPanelLower.add(m_ContainerR);
					}
					catch(Exception e){
						e.printStackTrace();
					}
            	}

                // The renderer leaves maximized mode and gets the quadrant size on both its canvas
                // and its container.
                m_RendererPanel.setIsMaximized(false);
                Dimension new_size3D = new Dimension(new_size.width, new_size.height);
                m_RendererPanel.setCanvasSize(new_size3D);     
                m_RendererPanel.setVisible(true);
                m_ContainerR.setMaximumSize(new_size3D);
                m_ContainerR.setPreferredSize(new_size3D);
                m_ContainerR.setSize(new_size3D);
            }
    }

    
    /** Creates the adjust buttons for this UI (toggle)*/
    protected JPanel createAdjustButtonPanel()
    {
        // Buttons are built in display order and collected in mTopBtnList, which sets both the
        // grid order and the popup order at the end.
        Action action = null;
        String command = null;
        boolean toggle = true;
        LinkedList<AbstractButton>mTopBtnList = new LinkedList<AbstractButton>();
        
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
            // The zoom toggle switches synchronised zoom for key "E" and starts selected.
            m_Controller.setZoomMode(getUIKey(), ((AbstractButton)e.getSource()).isSelected());
            } 
        }

        ;
        AbstractButton mButton = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_zoom.png"),
                ResImg3D.loadIcon("i_zoom_s.png"),
                ResImg3D.loadIcon("i_zoom_h.png"),
                ResImg3D.TIP_ZOOM_MODE, toggle, "zoom");
        // Set default action

        m_ButtonZoom = (JToggleButton)mButton;
        m_ButtonZoom.setSelected(true);
        mTopBtnList.add(mButton); 

        if(m_Img3DModule!= null)
        {
	        action = new AbstractAction()
	        {
	                public void actionPerformed(ActionEvent e)
	                {
	                        // Cube edit calls canChangeEditState first, which may ask to cancel
	                        // jaw tracking; only then is edit mode set and the other exclusive
	                        // tools closed.
	                        JToggleButton toggleButton = (JToggleButton) e.getSource();
	                        int editMode = 0;
	                        if (!canChangeEditState())
	                                return;
	                        m_Controller.setCubeEditMode(getUIKey(), toggleButton.isSelected(), editMode);
	
	                        //Deactivate buttons, which are not allowed in cube edit mode
	                        unselectOtherExclusiveButtons(m_EditCubeButton);
	                }
	        }

	        ;
	        mButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
	                        ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
	                        ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
	                        ResImg3D.TIP_MOVE_ROTATE_VOLUME,
	                        toggle, "m_EditCubeButton");//$NON-NLS-1$
	        
	        mButton.setSelected(true);
	        mTopBtnList.add(mButton);
	        m_EditCubeButton = (JToggleButton)mButton;
	        m_ExclusiveButtons.add(m_EditCubeButton);
        }
        // Soft reset is a plain button, not a toggle.
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                    onResetOrientation();
            } //actionPerformed
        }
        ;

        command = null;
        mButton = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_soft_reset.png"),
                ResImg3D.loadIcon("i_soft_reset_s.png"),
                ResImg3D.loadIcon("i_soft_reset_h.png"),
                ResImg3D.L_RESET_ORIENTATION,  false, "m_SoftResetButton"); //$NON-NLS-1$
        m_SoftResetButton = mButton;
        mButton.setSelected(false);

        mTopBtnList.add(mButton);

        action = new AbstractAction()
        {
                public void actionPerformed(ActionEvent e)
                {
                        // Switching the overlay off first needs canChangeEditState and closes
                        // every exclusive tool; switching it on does neither.
                        boolean toggleState = ((AbstractButton)e.getSource()).isSelected();
                        if (!toggleState)
                        {
                                if (!canChangeEditState())
                                        return;
                                unselectOtherExclusiveButtons(null);
                        }
                        m_Controller.showOverlay(getUIKey(), toggleState);
                }
        }

        ;
        mButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"),
                        ResImg3D.loadIcon("i_show_orient_lines_s.png"),
                        ResImg3D.loadIcon("i_show_orient_lines_h.png"),
                        ResImg3D.TIP_SHOW_ANNOS,
                toggle, "toggle overlay");
        m_ButtonShowOLns = (JToggleButton)mButton;
        m_ButtonShowOLns.setSelected(true);
        mTopBtnList.add(mButton);

    m_HistogramDlgButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            onHistogramDialog();
        }
    }, ResImg.loadIcon("i_measure_histogram.png"),
    ResImg.loadIcon("i_measure_histogram_s.png"),
    ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.L_TB_3DH_ADJUST_LEVELS,
    toggle, "m_HistogramDlgButton" );
    m_HistogramDlgButton.setSelected(false);
    mTopBtnList.add(m_HistogramDlgButton);

        // Crop exists only with a renderer and joins the exclusive buttons.
        if (m_RendererPanel != null)
        {
            action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    AbstractButton toggleButton = (AbstractButton) e.getSource();
                    onCropMode(toggleButton.isSelected());
                }
            };

            command = "";
            mButton = ButtonFactory.createButton(action,
                    ResImg3D.loadIcon("icon_crop.png"),
                    ResImg3D.loadIcon("icon_crop_h.png"),
                    ResImg3D.loadIcon("icon_crop_s.png"),
                    ResImg3D.L_CROP,
                    toggle,command);
            mButton.setSelected(false);
            mButton.setName("Crop");
            mTopBtnList.add(mButton);
            m_CropButton = (JToggleButton)mButton;
            m_ExclusiveButtons.add(m_CropButton);
        }
        
    	if (!m_IsViewer)
        {
            // The reslicer, only outside viewer mode, opens a new dialog unless the previous one
            // is still showing.
            m_ResliceDlgButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if(m_ReSlicerDlg != null)
                    {
                        if(m_ReSlicerDlg.isShowing()) 
                            return;
                    }
                    m_ReSlicerDlg= new ReslicerDlg(m_DialogOwner, VoxelCubeUI.this, m_Img3DModule, m_ResliceDlgButton, m_ImageController, m_Controller);                       
                    m_ReSlicerDlg.setVisible(true);
                }
            }, ResImg3D.loadIcon("i_reslicer.png"),
            ResImg3D.loadIcon("i_reslicer_s.png"),
            ResImg3D.loadIcon("i_reslicer_h.png"),
            ResImg3D.L_VOLUME_RESLICER,
            toggle, "m_ResliceDlgButton");
        	mTopBtnList.add(m_ResliceDlgButton);
        }

        action = new AbstractAction()
        {
                public void actionPerformed(ActionEvent e)
                {
                    onFilter();
                }
        }
        ;
        command = null;
        // The noise filter button is created only outside viewer mode.
        if (!m_IsViewer)
        {
            mButton = ButtonFactory.createButton(action,ResImg3D.loadIcon("i_3D_noise_filter.png"),
                            ResImg3D.loadIcon("i_3D_noise_filter_s.png"),
                            ResImg3D.loadIcon("i_3D_noise_filter_h.png"),
                            ResImg3D.L_3D_NOISE_FILTER,
                            false, "m_3DFilterButton");//$NON-NLS-1$
            m_3DFilterButton = mButton;
            mButton.setSelected(false);
            mTopBtnList.add(mButton);
        }
        
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Pushes the current crossing orientation to the panoramic UI when that UI exists;
                // the button is listed only when a module is present.
                if (m_Img3DModule != null)
                {
                	if (m_Img3DModule.m_PanoramicUI != null)
						m_Img3DModule.m_PanoramicUI.setViewFromExplorer((CrossCubeOrientation)m_Orientations[0]);
                }
            }
        }
        ;
        command = "";
        mButton = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_xplor_to_pan.png"),
                ResImg3D.loadIcon("i_xplor_to_pan_h.png"),
                ResImg3D.loadIcon("i_xplor_to_pan_s.png"),
                ResImg3D.TIP_EXPORT_VIEW,
                false, command);
        if (m_Img3DModule != null)
        {
            mTopBtnList.add(mButton);
        }

        action = new AbstractAction()
        {
                public void actionPerformed(ActionEvent e)
                {
                    onUserSettingsDialog(e);
                }
        }
        ;
        command = "";
        mButton = ButtonFactory.createButton(action,ResImg.loadIcon("i_user_settings.png"),
                        ResImg.loadIcon("i_user_settings_s.png"),
                        ResImg.loadIcon("i_user_settings_h.png"),
                        ResImg.L_DEFAULT_SETTINGS,
                        true, "m_UserSettingsDlgButton");
        
        mTopBtnList.add(mButton);
        m_UserSettingsDlgButton = (JToggleButton)mButton;
        
		// Tooth segmentation and jaw tracking buttons appear only when their module is enabled;
		// the jaw tracking button must exist before createJawTrackingPanel, which receives it.
		if(m_Img3DModule.isToothSegmentationEnabled())
        {
			m_ToothSegmentationButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					JToggleButton toggleButton = (JToggleButton) e.getSource();
					onToothSegmentation(toggleButton);
				}
			}, ResImg3D.loadIcon("i_tooth_segmentation_wizard.png"),
			ResImg3D.loadIcon("i_tooth_segmentation_wizard_s.png"),
			ResImg3D.loadIcon("i_tooth_segmentation_wizard_h.png"),
			ResImg3D.L_TOOTH_SEGMENTATION,
			toggle, "m_LevelSetSegmentationButton");
			mTopBtnList.add(m_ToothSegmentationButton);
        }
		
        if(m_Img3DModule.isJawTrackingModuleEnabled())
        {
             AbstractButton jawTrackingBtn = ButtonFactory.createButton(new AbstractAction()
             {
                 public void actionPerformed(ActionEvent e)
                 {
                   JToggleButton toggleButton = (JToggleButton) e.getSource();
                   onJawTrackingDialog(toggleButton);
                 }
               }, ResImg3D.loadIcon("i_jaw_wizard.png"),
              ResImg3D.loadIcon("i_jaw_wizard_s.png"),
              ResImg3D.loadIcon("i_jaw_wizard_h.png"),
              ResImg3D.L_JAW_SEGMENTATION,
              toggle, "m_JawTrackingDlgButton");
             mTopBtnList.add(jawTrackingBtn);
             m_JawTrackingDlgButton = (JToggleButton)jawTrackingBtn;
        }
        JPanel mTopPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(mTopPanel, mTopBtnList, UITools.DEFAULT_BUTTONS_PER_ROW);
        mTopPanel.setOpaque(false);
        mTopPanel.setAlignmentX((float)0.5);
        
        // The popup list receives a section title string followed by the same buttons.
        m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
        m_PopupButtonList.addAll(mTopBtnList);
        
        return mTopPanel;
    }

    /** Hides a series of buttons from the viewer.
     * Call this method AFTER this button panels is created !!! */
    public void hideButtonsFromViewer()
    {
      // Must run after the buttons exist; in viewer mode they are never created, so the null
      // checks make this a no-op there.
      boolean b_visible = false;
      if (m_ResliceDlgButton != null)
          m_ResliceDlgButton.setVisible(b_visible);

      if (m_3DFilterButton != null)
          m_3DFilterButton.setVisible(b_visible);
    }

    /** Creates the adjust panel for this UI*/
    protected JPanel createAdjustPanel()
    {
            // Stacks the thickness combo, the sliders and the button grid with 10 and 14 pixel
            // gaps; building it also builds the adjust buttons, which create_GUI needs before it
            // creates the jaw tracking panel.
            JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            adjustPanel.setOpaque(false);
            adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            adjustPanel.setAlignmentX((float)0.5);
            JPanel panel = createThicknessComboPanel();
            adjustPanel.add(panel);
            adjustPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            panel = createAdjustPanelSliders();
            adjustPanel.add(panel);
            adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
            JPanel leftSliderPanel = this.createAdjustButtonPanel();
            adjustPanel.add(leftSliderPanel);
            leftSliderPanel.setAlignmentX((float)0.5);
            return adjustPanel;
    }
    
    private JPanel createJawTrackingPanel()
    {
        // The jaw tracking dialog is registered for jaw tracking model changes, and only its base
        // panel is placed in the column under a title label.
        m_JawTrackingDlg = new JawTrackingDlg(this, m_Controller,m_JawTrackingDlgButton);
        m_Controller.addJawTrackingModelChangeListener(m_JawTrackingDlg);
        
        JPanel  mLabelPnl = this.getLabelPanel(ResImg3D.L_JAW_SEGMENTATION);                
        JPanel  mJawPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        mJawPanel.setOpaque(false);
        mJawPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        mJawPanel.setAlignmentX((float)0.5);
        mJawPanel.add(mLabelPnl);
        mLabelPnl.setAlignmentX((float)0.5);

        JPanel mPanel = m_JawTrackingDlg.getBasePanel();
        mPanel.setAlignmentX((float)0.5);
        mJawPanel.add(mPanel);
        
        return mJawPanel;
    }
    
    private JPanel createToothSegmentationPanel()
    {        
        // Holds only the title label at first; the segmentation control is added on first use.
        JPanel  mLabelPnl = this.getLabelPanel(ResImg3D.L_TOOTH_SEGMENTATION);
        mLabelPnl.setAlignmentX((float)0.5);
        
        m_ToothSegmentationBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToothSegmentationBasePanel.setOpaque(false);
        m_ToothSegmentationBasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ToothSegmentationBasePanel.setAlignmentX((float)0.5);
        
        m_ToothSegmentationBasePanel.add(mLabelPnl);
        mLabelPnl.setAlignmentX((float)0.5);      
        
        return m_ToothSegmentationBasePanel;
    }
    
    
    /** Creates the panel with annotation tools for this UI*/
    protected JPanel createAnnotationToolPanel()
    {
            // Starts from the inherited annotation buttons and adds cube and ellipsoid drawing
            // (measure modes 8 and 9), region grow and free region grow.
            LinkedList<AbstractButton> mButtonList = super.createAnnotationButtons();
            JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            cubePanel.setOpaque(false);
            cubePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            cubePanel.setAlignmentX((float)0.5);

            Action action = null;
            String command = null;
            boolean toggle = true;
            AbstractButton mButton = null;

            action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    AbstractButton toggleButton = (AbstractButton) e.getSource();
                    onMeasureMode(toggleButton.isSelected(), 8);
                    // Each drawing tool closes the other exclusive tools and keeps its own.
                    unselectOtherExclusiveButtons(m_DrawCubeButton);
                }
            }
            ;

            mButton = ButtonFactory.createButton(action,
                    ResImg.loadIcon("i_draw_cube.png"),
                    ResImg.loadIcon("i_draw_cube_s.png"),
                    ResImg.loadIcon("i_draw_cube_h.png"),
                    ResImg.TIP_DRAW_CUBE,
                    toggle, "m_DrawCubeButton");//$NON-NLS-1$
            mButtonList.add(mButton);
            m_ExclusiveButtons.add(mButton);
            m_DrawCubeButton = (JToggleButton)mButton;
            m_PopupAnnotationButtonList.add(m_DrawCubeButton);

            action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    AbstractButton toggleButton = (AbstractButton) e.getSource();
                    onMeasureMode(toggleButton.isSelected(), 9);
                    unselectOtherExclusiveButtons(m_DrawShpereButton);
                }
            }
            ;

            mButton = ButtonFactory.createButton(action,
                    ResImg.loadIcon("i_draw_ellipsoid.png"),
                    ResImg.loadIcon("i_draw_ellipsoid_s.png"),
                    ResImg.loadIcon("i_draw_ellipsoid_h.png"),
                    ResImg.TIP_DRAW_ELLIPSOID,
                    toggle, "m_DrawShpereButton");//$NON-NLS-1$
            mButtonList.add(mButton);
            m_ExclusiveButtons.add(mButton);
            m_DrawShpereButton = (JToggleButton)mButton;
            m_PopupAnnotationButtonList.add(m_DrawShpereButton);

            action = new AbstractAction()
            {
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton toggleButton = (AbstractButton) e.getSource();
                onRegionGrow(toggleButton.isSelected());
                unselectOtherExclusiveButtons(m_RegionGrowButton);
                // Region grow and free region grow also call closeLast(1) on the FiFo after
                // switching.
                m_PanelFiFo.closeLast(1);
            } //actionPerformed
            };

            mButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_fill.png"),
                            ResImg3D.loadIcon("i_fill_s.png"),
                            ResImg3D.loadIcon("i_fill_h.png"), ResImg3D.L_REGION_GROWING, toggle, "m_RegionGrowButton");//$NON-NLS-1$
            mButtonList.add(mButton);
            m_RegionGrowButton = (JToggleButton)mButton;
            // The region grow dialog is created once here and reused; setCurrentModel2D feeds it
            // the selected ROI.
            m_RegionGrowDlg = new RegionGrowDlg(m_DialogOwner, m_RegionGrowButton, m_Controller, this);
            
            action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    AbstractButton toggleButton = (AbstractButton) e.getSource();
                    onFreeRegionGrow(toggleButton.isSelected());
                    unselectOtherExclusiveButtons(m_FreeRegionGrowButton);
                    m_PanelFiFo.closeLast(1);
                } //actionPerformed
            }
            ;

        mButton = ButtonFactory.createButton(action, ResImg.loadIcon("i_draw_free_region.png"),
                        ResImg.loadIcon("i_draw_free_region_s.png"),
                        ResImg.loadIcon("i_draw_free_region_h.png"), "Free region grow tool", toggle, "m_FreeRegionGrowButton");//$NON-NLS-1$
        mButtonList.add(mButton);
        m_ExclusiveButtons.add(mButton);
        m_FreeRegionGrowButton = (JToggleButton)mButton;

        // The free region grow dialog listens for annotation changes under key "E".
        m_FreeRegionGrowDlg = new FreeRegionGrowDlg(m_DialogOwner, m_Controller);
        m_Controller.addAnnotationChangeListener(getUIKey(), m_FreeRegionGrowDlg);

        JPanel ppanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(ppanel, mButtonList, UITools.DEFAULT_BUTTONS_PER_ROW);
        ppanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        cubePanel.add(ppanel);
        ppanel.setAlignmentX((float)0.5);

        return cubePanel;
    }

    @Override
    protected void createObjectBrowserGroups()
    {
        // Base groups are created first, then the jaw group for this UI.
        super.createObjectBrowserGroups();
        m_JawObjGrp = new JawObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth);
    }
    
    /**
     * Adds Object Browser Groups
     */
    protected int addObjectBrowserGroup(int mPosition)
    {
            // Groups are stacked in a fixed order; IO scan, segmented tooth, jaw and proface
            // groups appear only with a renderer.
            JPanel mObjBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

            mObjBrowserPanel.add(m_AnnotationObjBGrp.getBasePanel());
            mObjBrowserPanel.add(m_NerveObjGrp.getBasePanel());
            mObjBrowserPanel.add(m_ImplantObjGrp.getBasePanel());

            if(m_RendererPanel != null)
            {
                mObjBrowserPanel.add(m_IOScanObjGrp.getBasePanel());
                mObjBrowserPanel.add(m_SegmentedToothObjGrp.getBasePanel());
                mObjBrowserPanel.add(m_JawObjGrp.getBasePanel());
            }

            mObjBrowserPanel.add(m_ViewObjBGrp.getBasePanel());

            if(m_RendererPanel != null)
                mObjBrowserPanel.add(m_ProfaceObjGrp.getBasePanel());

            JScrollPane mScrollPane = new JScrollPane(mObjBrowserPanel,
                            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                            );

            mObjBrowserPanel.setAlignmentX((float)0.);

            // The vertical scrollbar is given zero size so it takes no width, while its model
            // stays reachable through m_ObjectBrowserScrollBarModel.
            mScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
            mScrollPane.setBorder(null);
            mScrollPane.getViewport().setBorder(null);
            mScrollPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

            m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_ObjectBrowserPanel.add( mScrollPane);

            m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR );

            m_ObjectBrowserPanel.setAlignmentX((float)0.5);

            m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
            m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter()
            {
              public void mousePressed(MouseEvent e)
              {
                if (m_ObjectBrowserPanel.isVisible())
                {
                    // Opening refits the browser height before the FiFo shows it.
                    m_PanelFiFo.close(mPosition);
                } else if (m_ImageController.imageAvailable())
                {
                    updateObjectBrowserSize();
                    m_PanelFiFo.open(mPosition);
                }
              }
            }
            );

            m_PanelFiFo.addElement(mPosition, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
            m_ObjectBrowserPanel.setVisible(false);
            m_ControlPanel.add(m_ObjectBrowserLabelPanel);
            m_ControlPanel.add(m_ObjectBrowserPanel);
            m_ObjectBrowserScrollBarModel = mScrollPane.getVerticalScrollBar().getModel();
            return 0;
    }

    /**
     * Sets the browser height to the summed group heights, capped at the space the FiFo reports;
     * groups totalling 700 pixels with 500 available give 500.
     */
    public void updateObjectBrowserSize()
    {
        if(m_ObjectBrowserPanel == null)
                return;

        int p_height = m_AnnotationObjBGrp.getHeight() + m_ViewObjBGrp.getHeight() + m_NerveObjGrp.getHeight();

        if (m_RendererPanel != null)
        {
            p_height += m_ProfaceObjGrp.getHeight() + m_IOScanObjGrp.getHeight() + m_SegmentedToothObjGrp.getHeight() + m_JawObjGrp.getHeight();
        }
        p_height += m_ImplantObjGrp.getHeight();

        int maxPanelSize = m_PanelFiFo.getMaxAvailableForResize();
        if(p_height > maxPanelSize)
            LayoutTools.setComponentSize(this.m_ObjectBrowserPanel, this.m_ControlElementWidth, maxPanelSize);
        else
            LayoutTools.setComponentSize(this.m_ObjectBrowserPanel, this.m_ControlElementWidth, p_height);

        m_ObjectBrowserPanel.revalidate();
    }
    
    /**
     * Fills the popup menu with view entries grouped by key, in the order user views, Y, X, Z and
     * this UI, with separators only between non-empty groups; in delete mode the entries delete
     * views and their names are collected for a delete-all item.
     */
    public void setViews(LinkedList<CView3d> views, JPopupMenu popupMenu, boolean deleteMode)
    {
        String name =null;
        boolean canSet = false;
        String[] nameParts = null;
        Hashtable<String,Vector<JRadioButtonMenuItem>>viewtable=new Hashtable<String,Vector<JRadioButtonMenuItem>>();

        for(CView3d o: views)
        {
            AbstractAction view = null;
            final CView3d menuview = o;
            name = null;
            canSet = false;
            String viewKey = null;
            
            if(o.getViewType() == 4)
            {
                    // Type 4 names are split into a first part, a key and a label; slice keys get
                    // an axis name, while "E", "EOX", "EOY" and "EOZ" fall into this UI's group,
                    // so "3:Z:front" reads as 3, the axial label, "(Z): " and front.
                    nameParts = o.getViewName().split(":");
                viewKey = nameParts[1];
                    if(viewKey.equals("X"))
                    {
                        name = nameParts[0] + " " + ResImg3D.L_SAGITTAL + "(X): " + nameParts[2];
                        canSet = true;
                    }
                    else if(viewKey.equals("Y"))
                            {
                        name = nameParts[0] + " " + ResImg3D.L_CORONAL + "(Y): " + nameParts[2];
                                canSet = true;
                            }
                    else if(viewKey.equals("Z"))
                            {
                        name = nameParts[0] + " " + ResImg3D.L_AXIAL + "(Z): " + nameParts[2];
                        canSet = true;
                            }
                    else if(viewKey.equals(getUIKey()) || viewKey.equals("EOX") || viewKey.equals("EOY") || viewKey.equals("EOZ"))
                            {
                                    viewKey = getUIKey();
                                    name = nameParts[0] + " " + nameParts[2];
                        canSet = true;
                            }
            }
            else if(o.getViewType() == 1)
            {
                // Type 1 views form the user group; one with a key is listed only if the key is
                // "E", one without a key is always listed.
                viewKey = "user";
                nameParts = o.getViewName().split(":");
                if(nameParts.length > 1)
                {
                    if(nameParts[1].equals(getUIKey()))
                    {
                        name = nameParts[0];
                        canSet = true;
                    }
                    else
                        canSet = false;
                }
                else
                {
                    name = nameParts[0];
                    canSet = true;
                }
                            
            }
            if(canSet)
            {
                if(deleteMode)
                {
                    // Delete mode records the view name for the delete-all item before the menu
                    // entry is built.
                    m_DeleteAllCollection.add(menuview.getViewName());
                view = new AbstractAction(name)
                {
                    public void actionPerformed(ActionEvent p_actionEvent)
                    {
                        deleteView(menuview);
                        } //actionPerformed		
                        };
                }
                else
                {
                    view = new AbstractAction(name)
                    {
                        public void actionPerformed(ActionEvent p_actionEvent)
                        {
                            setView(0, menuview, true, true);
                    } //actionPerformed
                    };
                }
                JRadioButtonMenuItem menu_button = new JRadioButtonMenuItem(view);
                if(viewKey != null)
                {
                    Vector<JRadioButtonMenuItem> viewvector = null;
                    if(!viewtable.containsKey(viewKey))
                    {
                        viewvector = new Vector<JRadioButtonMenuItem>();
                        viewtable.put(viewKey, viewvector);
                    }
                    else
                        viewvector = viewtable.get(viewKey);
                    viewvector.add(menu_button);
                }
            }
        }
        boolean noViews = true;
        if(viewtable.containsKey("user"))
        {
            for(JRadioButtonMenuItem jci : viewtable.get("user"))
            {
                popupMenu.add(jci);
            }
            noViews = false;
        }
        if(viewtable.containsKey("Y"))
        {
            if(noViews == false)
                popupMenu.addSeparator();
            for(JRadioButtonMenuItem jci : viewtable.get("Y"))
                popupMenu.add(jci);
            noViews = false;
        }
        if(viewtable.containsKey("X"))
        {
            if(noViews == false)
                popupMenu.addSeparator();            
            for(JRadioButtonMenuItem jci : viewtable.get("X"))
                popupMenu.add(jci);
            noViews = false;
        }
        if(viewtable.containsKey("Z"))
        {
            if(noViews == false)
                popupMenu.addSeparator();
            for(JRadioButtonMenuItem jci : viewtable.get("Z"))
                popupMenu.add(jci);
            noViews = false;
        }
        if(viewtable.containsKey(getUIKey()))
        {
            if(noViews == false)
                popupMenu.addSeparator();
            for(JRadioButtonMenuItem jci : viewtable.get(getUIKey()))
                popupMenu.add(jci);
            noViews = false;
        }
        viewtable.clear();
        viewtable = null;
        if(deleteMode && m_DeleteAllCollection.size() > 0)
            addDeleteAllMenuItem(popupMenu);                    
    }

    /**
     * Closes region grow, free region grow and the tooth segmentation panel unless mButton is
     * their own button, then lets the base class handle the rest; null closes all of them.
     */
    public void unselectOtherExclusiveButtons(AbstractButton mButton)
    {
            if (((mButton == null) || (!mButton.equals(m_RegionGrowButton)))
                            && m_RegionGrowDlg.isVisible()
            )
            {
                    m_RegionGrowDlg.dispose();
                    m_RegionGrowButton.setSelected(false);
            }

            if (((mButton == null) || (!mButton.equals(m_FreeRegionGrowButton)))
                            && m_FreeRegionGrowDlg.isVisible()
            )
            {
                    m_FreeRegionGrowDlg.onCancel();
            }

            if (((mButton == null) || (!mButton.equals(m_ToothSegmentationButton)))
                            && m_ToothSegmentationControl != null
                            && m_ToothSegmentationControl.getBasePanel().isVisible()
            )
            {
                closeToothSegmentationPanel();
            }
            
            super.unselectOtherExclusiveButtons(mButton);
    }

    private void onRegionGrow(boolean enabled)
    {
            // Region grow needs edit permission; the dialog is opened or disposed and the
            // controller mode follows.
            if (!canChangeEditState())
                    return;

            if (enabled)
            {
                    openRegionGrowDialog();
            }
            else
            {
                    m_RegionGrowDlg.dispose();
            }
            this.m_Controller.setRegionGrowMode(enabled);
    }

    private void onFreeRegionGrow(boolean enabled)
    {
        // Free region grow skips the edit-state check; turning it off also deselects its button.
        if (enabled)
        {
            m_FreeRegionGrowDlg.setVisible(true);
        }
        else
        {
            m_FreeRegionGrowDlg.dispose();
            m_FreeRegionGrowButton.setSelected(false);
        }
        this.m_Controller.setFreeRegionGrowMode(enabled);
    }

    /** Checks, if switching between modules can be allowed*/
    public boolean canChangeModule()
    {
        // Module switching follows the same rule as edit changes, which only a running jaw
        // tracking session can refuse.
        return canChangeEditState();
    }

     public void onMeasureMode(boolean enabled, int mode)
     {
         if (!canChangeEditState())
             return;
             
         super.onMeasureMode(enabled, mode);
     }
    public boolean canChangeEditState()
    {
            // Only a running jaw tracking session can block; the dialog is asked to confirm
            // cancelling, and a refusal returns false.
            if (jawTrackingIsOn())
            {
                if (!this.m_JawTrackingDlg.confirmCancel())
                    return false;
            }
            return true;
    }

    private boolean jawTrackingIsOn()
    {
            if (m_JawTrackingDlg != null && m_JawTrackingDlg.sessionIsOn())
                    return true;
            else
                    return false;
    }
    
    
    protected void onJawTrackingDialog(JToggleButton toggleButton)
    {
            // Selecting the button resets the dialog and opens its FiFo slot before closing other
            // tools; deselecting asks to confirm cancelling.
            if (toggleButton.isSelected())
            {
                    m_JawTrackingDlg.setInitialState();

                    m_PanelFiFo.open(m_JawTrackingFifoIndex);
                    updateObjectBrowserSize();
                    unselectOtherExclusiveButtons(m_JawTrackingDlgButton);
            }
            else
            {
                    m_JawTrackingDlg.confirmCancel();
            }
    }

    public void closeJawTrackingPanel()
    {
            m_PanelFiFo.close(m_JawTrackingFifoIndex);
            updateObjectBrowserSize();
    }

    private boolean toothSegmentationIsOn()
    {
        if (m_ToothSegmentationControl != null && m_ToothSegmentationControl.sessionIsOn())
                return true;
        else
                return false;
    }

    /**
    * Opens the tooth segmentation panel.
    * @param toggleButton 
    */
    protected void onToothSegmentation(JToggleButton toggleButton)
    {
      if(!canChangeEditState() )
       {
        return;
       }
     
      // The segmentation control is built on first use, placed in the base panel and given the
      // planning controller's segmented tooth models.
      if(m_ToothSegmentationControl == null)
      {
          m_ToothSegmentationControl = new ToothSegmentationControlPanel(this, m_Controller, m_ToothSegmentationButton);
          JPanel mPanel = m_ToothSegmentationControl.getBasePanel();
          mPanel.setAlignmentX((float)0.5);
          m_ToothSegmentationBasePanel.add(mPanel);

          m_ToothSegmentationControl.setSegmentedToothModels(m_PlanController.getSegmentedToothModels());
      }      

      // Selecting opens the tooth segmentation slot and closes other exclusive tools; deselecting
      // asks the control to close.
      if (toggleButton.isSelected())
      {
        m_ToothSegmentationControl.setInitialState();
        
        m_PanelFiFo.open(m_ToothSegFifoIndex);
        updateObjectBrowserSize();
        unselectOtherExclusiveButtons(m_ToothSegmentationButton);
      }
      else
      {
        m_ToothSegmentationControl.onClose();
      }
    }
    
    public void closeToothSegmentationPanel()
    {
        // Deselects the button, closes the slot and refits the browser.
        m_ToothSegmentationButton.setSelected(false);
        m_PanelFiFo.close(m_ToothSegFifoIndex);
        updateObjectBrowserSize();
    }
    /**
     * Open the DigitalCast Dialog
     */
    public void onDigitalCast()
    {
            /**
             * Check if view is rotated around cross -> in this case, reset view
             */
            if (m_Orientations[0].crossRotated())
            {
                    // A view rotated around the cross is reset first, with cube edit mode
                    // reselected and other tools closed, before the dialog opens.
                    m_Orientations[0].resetView(true);
                    m_Orientations[0].cubeTurned(true);
                    m_Controller.setCubeEditMode(getUIKey(), true, 0);
                    m_EditCubeButton.setSelected(true);
                    unselectOtherExclusiveButtons(m_EditCubeButton);
            }
            new DigitalCast(m_Img3DModule.getAppFrame(), m_ImageController, m_Controller, m_Orientations[0], this).setVisible(true);
    }


    public void onResetOrientation()
    {
            // Resets the orientation and puts each slice at the middle of its axis using integer
            // division; sizes 512, 512 and 401 give slices 256, 256 and 200.
            Boolean trigger_change = true;
            m_Orientations[0].resetView(trigger_change);
            m_Orientations[0].cubeTurned(trigger_change);

            // Set slice positions to middle
            int width = m_Orientations[0].getSize(CubeOrientation.DIR_X) / 2;
            int height = m_Orientations[0].getSize(CubeOrientation.DIR_Y) / 2;
            int layer = m_Orientations[0].getSize(CubeOrientation.DIR_Z) / 2;

            m_Controller.sliceChange("X", width, false);
            m_Controller.sliceChange("Y", height, false);
            m_Controller.sliceChange("Z", layer, false);
    }

    private void onFilter()
    {
            //Check if a another module state change is allowed
            if (!canChangeEditState())
                    return;           

            // The noise filter dialog opens only when edit changes are allowed.
            new SegDialog(this.m_Img3DModule.getAppFrame(), "3D Noise Filter", true, true, m_DialogOwner,this.m_ImageController,m_Controller,m_Img3DModule,this).setVisible(true);
    }


    /**
     * Volatile, so isBusy sees writes made from other threads.
     */
    protected volatile boolean m_FilteringVolume;
    FilterVolume m_FilterVolume;

    /**
     * Reports busy while m_FilteringVolume is set, otherwise the base class answer.
     */
    @Override
    public boolean isBusy()
    {
            boolean superBusy = super.isBusy();
            if(m_FilteringVolume)
                    return true;
            return superBusy;
    }

    boolean loopstop = false;
    CDecodedImage m_PrintImage;

    private void onSegment()
    {
            // Local modal dialog: each button records a selection number and hides the dialog,
            // which returns control to onSegment; closing without a choice leaves -1.
            class SegDialog extends RxDialog
            {
                    public int m_Selection= -1;

                    public SegDialog(Frame frame,String title,boolean modal,boolean resizable)
                    {
                            super(frame, title, modal, resizable);

                            JButton button1= new JButton("Remove Noise From Air");
                            button1.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent e)
                            {
                                    m_Selection = 0;
                                    setVisible(false);
                            }
                            });

                            JButton button22= new JButton("Remove Half of Noise From Air");
                            button22.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent e)
                            {
                                    m_Selection = 1;
                                    setVisible(false);
                            }
                            });
                            
                            JButton button4= new JButton("Remove Noise From Soft Tissue");
                            button4.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent e)
                            {
                                    m_Selection = 2;
                                    setVisible(false);
                            }
                            });

                            JButton button5 = new JButton("Remove Noise From Air And Soft Tissue");
                            button5.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent e)
                            {
                                    m_Selection = 3;
                                    setVisible(false);
                            }
                            });
                            
                            JButton button6 = new JButton("Remove Air And Soft Tissue");
                            button6.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent e)
                            {
                                    m_Selection = 4;
                                    setVisible(false);
                            }
                            });
                            // All five buttons get the same size; the dialog shows the buttons for
                            // selections 3 and 4.
                            LayoutTools.makeSameSize(new JComponent[]{button1, button22, button4, button5, button6}, (short) 1);
                            
                            add(button5);  
                            add(button6);
                            addOkCancelPanel();
                            // Cancel is hidden and OK is relabelled Close, whose onOK only hides
                            // the dialog.
                            m_ButtonCancel.setVisible(false);
                            m_ButtonOK.setText("Close");
                            pack();
                    }

                    @Override
                    protected int getHelpCode() { return 0; }

                    @Override
                    public void onOK() {
                        setVisible(false);
                    }
            }

            // setVisible blocks on the modal dialog until a choice or Close hides it.
            SegDialog m_Segment = new SegDialog(this.m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
            m_Segment.setVisible(true);

            // The filter helper is created once and reused.
            if(m_FilterVolume == null)
                    m_FilterVolume = new FilterVolume(this, m_ImageController,m_DialogOwner);

            // Filtering runs on a background thread named with the current time, and only for a
            // selection of 0 or more.
            if(m_Segment.m_Selection>=0)
            {
            Thread fv = new Thread()
            {
                    public void run()
                    {
                            m_FilterVolume.segmentThread(m_Segment.m_Selection);
                    }
            };
            Thread seg = new Thread(fv, "FilterThread " + RxTimeTools.getDateTimeString() );
            seg.start();
            }
    }


    public void onCropMode(boolean enabled)
    {
            // Crop toggling needs edit permission and pauses generation; calls arriving while
            // loopstop is set return early.
            if (!canChangeEditState())
                    return;

            m_Controller.setGenerationState(getUIKey(), false);

            if (loopstop) 
        	{
            	return;
        	}

            if (enabled == false )
            {
                    // loopstop is held while the crop button is deselected, so a call arriving
                    // through that change returns early.
                    loopstop = true;
                    if(m_CropButton!=null) m_CropButton.setSelected(false);
                    loopstop = false;
            }
            else
            {
                m_CropButton.setSelected(true);
                m_ButtonZoom.setSelected(false);

                // Reset cross to middle slice
                boolean needRedraw = false;
                // Enabling crop recenters the view and undoes any cross rotation, redrawing the
                // cube only if one of them changed, then selects the default view switch buttons;
                // setSelected fires no action events, so the mirror listeners do not run.
                if (m_Orientations[0].resetViewCenter(true))
                    needRedraw = true;
                if (((CrossCubeOrientation)m_Orientations[0]).crossRotated())
                {
                    m_Orientations[0].resetView(true);
                    needRedraw = true;
                }

                if (needRedraw)
                    m_Orientations[0].cubeTurned(true);

                m_ButtonVLeft.setSelected(true);
                m_ButtonVRight.setSelected(false);
                m_ButtonVUp.setSelected(true);
                m_ButtonVDown.setSelected(false);
                m_ButtonVFront.setSelected(true);
                m_ButtonVBack.setSelected(false);

                m_PanelX.repaint();
                m_PanelY.repaint();
                m_PanelZ.repaint();
            }
            
            // Other exclusive tools close, the controller's crop mode follows, and generation
            // resumes when this module is selected with an image.
            unselectOtherExclusiveButtons(m_CropButton);
            m_Controller.setCropMode(enabled);
            
            m_Controller.setGenerationState(getUIKey(), (m_Selected && m_ImageController.imageAvailable()));
    }

    public void setCurrentModel2D(Model2D model2d)
    {     
    		// The region grow dialog receives the model only when it is an ROI3D, and null
    		// otherwise.
    		super.setCurrentModel2D(model2d);
            if (m_CurrentModel2D == null)
            {
                m_RegionGrowDlg.setCurrentROI(null);
            }
            else if (m_CurrentModel2D.isROI3D())
            {
                m_RegionGrowDlg.setCurrentROI((ROI3D)m_CurrentModel2D);
            }
            else
            {
                    m_RegionGrowDlg.setCurrentROI(null);
            }
    }

    private void openRegionGrowDialog()
    {
            // The dialog is centred and shown only when hidden, so repeated calls leave its
            // position alone.
            if (!m_RegionGrowDlg.isVisible())
            {
                    LoginDialog.centerOnComponent(this, m_RegionGrowDlg);
                    m_RegionGrowDlg.setVisible(true);
                    m_RegionGrowButton.setSelected(true);
            }
    }

    /**
     * Sets all panels that may be in print mode
     */
    protected void setPrintablePanels()
    {
        // If any slice panel or the renderer is maximized, only that one is offered for printing;
        // otherwise Y, X, Z and the renderer are added in that order.
        m_ViewSaveDlg.setActionController(m_Controller);

        boolean restrict = false;

        if (m_PanelX.isMaximized() || m_PanelY.isMaximized() || m_PanelZ.isMaximized())
            restrict = true;
        if (m_RendererPanel != null)
        {
            if (restrict || m_RendererPanel.getIsMaximized())
            {
                restrict = true;
            }
        }

        IPrintablePanel panels[];
        // Each slice panel contributes its visible panels and row count; the renderer is added as
        // a one-panel group.
        if (!restrict || (restrict && m_PanelY.isMaximized()))
            m_ViewSaveDlg.addPanelGroup(m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(), true, false, false, false);
        if (!restrict || (restrict && m_PanelX.isMaximized()))
            m_ViewSaveDlg.addPanelGroup(m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false);
        if (!restrict || (restrict && m_PanelZ.isMaximized()))
            m_ViewSaveDlg.addPanelGroup(m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false,false, false);
        if (m_RendererPanel != null)
        {
            if (!restrict || (restrict && m_RendererPanel.getIsMaximized()))
            {
                panels = new IPrintablePanel[1];
                panels[0] = m_RendererPanel;
                m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, true);
            }
        }

        m_ViewSaveDlg.setupDialog();
    }

    public int getCenterPanelWidth()
    {
        // Returns 0 before the centre panel exists.
        return m_CenterPanel != null ? m_CenterPanel.getWidth() : 0;
    }

    public void setSlicePanelsSize(int width, int height) 
    {
		// Sizes each slice painter and the renderer to the same dimensions and marks the slice
		// panels as MPR; on Windows the ray tracing panel's Java 3D rendering flag is switched
		// off.
		logger.debug("Panel size "+width+" * "+height);
		m_PanelX.getPanel().getSlicePanelPainter().setSize(width, height);
		m_PanelX.getPanel().m_ClearView = false;
		m_PanelX.getPanel().setIsMPR(true);

		m_PanelY.getPanel().getSlicePanelPainter().setSize(width, height);
		m_PanelY.getPanel().m_ClearView = false;
		m_PanelY.getPanel().setIsMPR(true);

		m_PanelZ.getPanel().getSlicePanelPainter().setSize(width, height);
		m_PanelZ.getPanel().m_ClearView = false;
		m_PanelZ.getPanel().setIsMPR(true);
		
		m_RendererPanel.setSize(width, height);
		m_RendererPanel.getRayTracingPanel().setSize(width, height);

		if(RxTools.isWindowsOS())
			m_RendererPanel.getRayTracingPanel().m_UseJ3DRendering = false;
	}
	
	public void moveMPRLayer(String panelKey, int slice) throws Exception 
	{
		// The key resolves through getPanel(String), so an unknown key throws.
		SlicePanel panel = getPanel(panelKey);

		panel.moveLayer(slice);

	}
	
	public void adjustBrightness(int delta) 
	{
		// Marks the three slice panels as not ready, then lowers the level by delta; level 500 and
		// delta 20 give 480, and isSlicesBCSame stays false until the panels report ready again.
		getPanel("X").setReadyForMPR(false);
		getPanel("Y").setReadyForMPR(false);
		getPanel("Z").setReadyForMPR(false);
		int lev = m_ImageController.getLevelValue()-delta;
		int win = m_ImageController.getWindowValue();

		m_ImageController.updateLookupTable(win, lev);
		m_ImageController.lookupTableChanged();
		
	}
	
	
	public void adjustContrast(int delta) 
	{
		getPanel("X").setReadyForMPR(false);
		getPanel("Y").setReadyForMPR(false);
		getPanel("Z").setReadyForMPR(false);
		int lev = m_ImageController.getLevelValue();
		// Contrast lowers the window by delta and keeps the level.
		int win = m_ImageController.getWindowValue()-delta;
		m_ImageController.updateLookupTable(win, lev);
		m_ImageController.lookupTableChanged();
		
	}
		
	public void adjustRendBrightness(int delta) 
	{
		// Rendering brightness and contrast subtract delta from the stored value.
		int rendBrightn = m_ImageController.getRendBrightness()-delta;
		m_ImageController.setRendBrightness(rendBrightn);		
	}
	
	public void adjustRendContrast(int delta) 
	{
		int rendContrast = m_ImageController.getRendContrast()-delta;
		m_ImageController.setRendContrast(rendContrast);		
	}
	 
	
	public void adjustBrightnessAndContrast(String panelKey, UserActionAdapter ada) 
	{
		// Drag-based window and level: the first call only records the point, later calls subtract
		// the movement since then; going from (100,100) to (110,95) raises the window by 10 and
		// lowers the level by 5.
		SlicePanel panel = getPanel(panelKey);
		Point last = panel.m_LastMousePoint;
		if(last == null)
		{
			panel.m_LastMousePoint = ada.getPoint();
			return;
		}
		int win = m_ImageController.getWindowValue() - (last.x - ada.getX());
		int lev = m_ImageController.getLevelValue() - (last.y - ada.getY());
		
		m_ImageController.updateLookupTable(win, lev);
		m_ImageController.lookupTableChanged();
		
		panel.m_LastMousePoint = ada.getPoint();
		
	}
		
	public void handleMPRAction(String panelKey, UserActionAdapter userActionAdapter) throws Exception 
	{
		// Key "R" handles only zoom on the ray tracing panel when it exists; other keys go to the
		// slice panel, testing tap, release, drag and zoom in that order.
		if (panelKey != null && panelKey.equals("R"))
		{
			if(userActionAdapter.getBooleanExtraParam("zoom"))
			{
				if (m_RendererPanel != null)
				{
					if (m_RendererPanel.m_RayTracingPanel != null)
					{
						m_RendererPanel.m_RayTracingPanel.handleMPRMouseZoom(
								userActionAdapter.getBooleanExtraParam("zoomIn"));
					}
				}
			}
		}
		else
		{
			
			SlicePanel panel = getPanel(panelKey);
	
			if(userActionAdapter.getBooleanExtraParam("tap"))
			{
				// A tap tries the normal press first and falls back to the modeless press when
				// that returns false.
				if(!panel.handleMousePress(userActionAdapter))
					panel.handleModelessPress(userActionAdapter);
			}
			else if(userActionAdapter.getBooleanExtraParam("release"))
			{
				panel.handleMouseRelease(userActionAdapter);
				// Release clears the stored point so the next drag starts fresh.
				panel.m_LastMousePoint = null;
			}
			else if(userActionAdapter.getBooleanExtraParam("drag"))
			{
				// A right-button drag seeds the stored point if none is set, the starting point
				// adjustBrightnessAndContrast measures from.
				if(userActionAdapter.isRightDown() && panel.m_LastMousePoint == null)
					panel.m_LastMousePoint = userActionAdapter.getPoint();
				panel.handleMouseDrag(userActionAdapter);
			}
			else if(userActionAdapter.getBooleanExtraParam("zoom"))
			{
				panel.zoom(userActionAdapter.getBooleanExtraParam("zoomIn"), false);
			}
		}
	}
	
	public byte[] getMPRRendImage(UserActionAdapter userActionAdapter, Point prevLoc) throws Exception 
	{
		// Renders the ray tracing panel into an image of the renderer's size after applying a tap
		// or drag; without a ray tracing panel an empty array is returned.
		BufferedImage img = new BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), BufferedImage.TYPE_INT_BGR);
		
		Graphics2D gfx2d = img.createGraphics();
	
		if(m_RendererPanel.getRayTracingPanel() == null)
		{
			logger.error("Raytracing panel is null.");
			return new byte[0];
		}

		RayTracingPanel rPanel = m_RendererPanel.getRayTracingPanel();

		if(userActionAdapter != null)
		{
			if(userActionAdapter.getBooleanExtraParam("tap"))
			{
				rPanel.handleMPRMousePress(userActionAdapter, false);
			}
			else if(userActionAdapter.getBooleanExtraParam("drag"))
			{
				rPanel.handleMPRMouseDrag(userActionAdapter, prevLoc);
			}
		}
		
		rPanel.paint(gfx2d);
		gfx2d.dispose();
		// JPEG is used for drags and when no action is given, PNG after a tap or any other action.
		return bufferedImageToByteArray(img, userActionAdapter != null ? userActionAdapter.getBooleanExtraParam("drag") : true);
	
	}	

	public byte[] getMPRImage(String panelKey, boolean isJPEG) throws Exception 
	{
		
		// Key "R" returns the renderer image as JPEG whatever isJPEG says.
		if (panelKey != null && panelKey.equals("R"))
		{
			return getMPRRendImage(null,null);
		}
		
		SlicePanel panel = getPanel(panelKey);
		
		SlicePanelPainter painter = panel.getSlicePanelPainter();
        
		// The image takes the painter's size; the slice is painted first and the overlay on top.
		BufferedImage img = new BufferedImage(painter.getWidth(), painter.getHeight(), BufferedImage.TYPE_INT_BGR);
        
        Graphics2D gfx2d = img.createGraphics();
        
        //Paint the slice and its overlays into the image
        panel.paintPanel(gfx2d);
        panel.paintOverlay(gfx2d);
        gfx2d.dispose();
        
        return bufferedImageToByteArray(img, isJPEG);
        
	}

	/**
	 * Encodes into memory as JPEG at quality 1.0 with explicit compression, or as PNG; the stream
	 * is closed before the bytes are read so all cached data reaches the byte array.
	 */
	private byte[] bufferedImageToByteArray(BufferedImage img, boolean doJPEG)
	throws Exception {
	    
	    long time = System.currentTimeMillis();
	    byte[] bImage = new byte[0];
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);

        if (doJPEG) {
        
    	    // Takes the first registered JPEG writer; next() throws NoSuchElementException if none
    	    // is registered.
    	    ImageWriter iName = ImageIO
    		    .getImageWritersByFormatName("jpg").next();
    
    	    ImageWriteParam iParams = iName.getDefaultWriteParam();
            iParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iParams.setCompressionQuality((float) 1);

            iName.setOutput(ios);
            iName.write(null, new IIOImage(img, null, null), iParams);
            iName.dispose();

        } else {
            
            ImageIO.write(img, "png", ios);
        }
	
	    ios.close();
        
	    bImage = baos.toByteArray();
	    
	    logger.debug("array "+(System.currentTimeMillis() - time)+"ms. Format is jpg "+doJPEG);
	    return bImage;
	}
	
	/**
	 * True only when all three slice panels are ready for MPR; the brightness and contrast
	 * adjusters clear that state.
	 */
	public boolean isSlicesBCSame()
	{
		if(!getPanel("X").isReadyForMPR())
			return false;
		if(!getPanel("Y").isReadyForMPR())
			return false;
		if(!getPanel("Z").isReadyForMPR())
			return false;
		
		return true;
	}

	@Override
	public String getMaximizedView() 
	{
		// Returns an empty string when the renderer container is visible or nothing is visible,
		// otherwise the first visible slice container in X, Y, Z order; in the four-quadrant
		// layout with a renderer it returns an empty string.
		String mPosName = null;

		if(m_ContainerR != null)
		{
			if(m_ContainerR.isVisible())
				mPosName = new String();
		}
		if(mPosName == null && m_ContainerX.isVisible())
			mPosName = "X";
		if(mPosName == null && m_ContainerY.isVisible())
			mPosName = "Y";
		if(mPosName == null && m_ContainerZ.isVisible())
			mPosName = "Z";
		if(mPosName == null)
			mPosName = new String();
		return mPosName;
	}
	
}
