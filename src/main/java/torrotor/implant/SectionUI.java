package torrotor.implant;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Graphical User Interface for the mandibular canal.
 */
public class SectionUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, SliceChangeListener
{
    // scroll list with the axial, panoramic, and cross sectional images
    private ScrollPanel               m_PanelSS;
    private ScrollPanel               m_PanelAS;
    /**
     * The only list of type PanoramicScrollPanel; the render settings combo, the cube divider
     * dialog and the per-title lookups all read their panels from it.
     */
    private PanoramicScrollPanel      m_PanelPS;
    /**
     * Holds the shared renderer panel only while this UI is the active module;
     * moduleChangePerformed adds the renderer here on activation and removes it when another
     * module takes over.
     */
    private JPanel                    m_PanelR;                       // panel for the 3D renderer

    // Panel that contains the buttons at the upper right corner
    private final JPanel         m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    private SectionSliceEditor m_SectionEditor;
    /**
     * Editor for mandiblular canal nerves.
     */
    private NerveEditor        m_NerveEditor;

    /**
     * Listener for detecting movement of the dividers of the split panel.
     */
    private PropertyChangeListener m_UpperPanelListener, m_LowerPanelListener, m_CenterPanelListener;

    /**
     * This object contains the elements of the Panel for the panoramic settings.
     */
    private JPanel                m_PanPanel, m_PanLabelPanel; // panoramic settings panels

    // Variables for the Implant editor
    private JPanel                m_NerveToolsPanel, m_NerveToolsLabelPanel; // tools for the mandibular nerves
    private JPanel                m_ImplantToolsPanel, m_ImplantToolsLabelPanel; // tools for the implants
    private JPanel                m_NervePanel, m_NerveLabelPanel;        // mandibular nerve editor panels
    private JPanel                m_ImplantPanel, m_ImplantLabelPanel;    // Implant editor panels
    private JPanel                m_IOScanPanel, m_IOScanLabelPanel;      // IO Scan editor panels
    /**
     * Created in createAnnotationButtons. A click pushes its state to the controller, and
     * DRAW_NERVE events in actionModeChangePerformed set it back, so the button and the controller
     * agree whichever side changes the mode.
     */
    private JToggleButton         m_DrawButton;

    /**
     * Decides whether the implant panel exists and therefore shifts the control-column indices:
     * with implants the rendering settings sit at index 4 and the object browser at 5, without
     * them at 3 and 4.
     */
    private boolean               m_ImplantEnabled = true;

    /**
     * Stays null when implant tools are disabled, so every use below checks for null before
     * calling it.
     */
    private ImplantEditor         m_ImplantEditor;

    private static final Cursor   WAIT_CURSOR      = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Cursor   DEFAULT_CURSOR   = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    boolean                       cycle            = false;

    // positions of the panoramic panels selected in the rendering settings combo
    private ArrayList<Integer>    m_SelectedPanels = new ArrayList<Integer>();

    /**
     * Creates the user interface and adds it to the main window of the program.
     *
     * @param parentFrame     parent window for all dialogs
     * @param rendereringEnabled if true, the 3D renderer can be used
     * @param rendererPanel   UI for 3D rendering
     * @param ModSection      module
     * @param imgController   controller for the current image
     * @param actController   controller for the mandibular canal
     * @param tarController   controller for the objects to be measured
     * @param implantEnabled  if true, the implant tools are available
     */
    public SectionUI(JFrame parentFrame, boolean rendereringEnabled, RendererPanelRT rendererPanel,
                     Img3DModule ModSection, ImageController imgController,
                     ActionController actController, PlanController tarController,
                     boolean implantEnabled)
    {
        // The panoramic orientations come from the image controller; the superclass keeps the
        // controllers, module and renderer that every method below reaches through inherited
        // fields.
        super(parentFrame, imgController.getPanoramicOrientations(), rendereringEnabled, rendererPanel,
              ModSection, imgController, actController, tarController);

        // Created before createGUI because createGUI registers each tool panel in it by index and
        // every later open or close uses those indices.
        m_PanelFiFo = new PanelFiFo();
        // Must be set before createGUI, which reads it to decide whether to build the implant
        // panel and which indices the renderer and object browser entries get.
        m_ImplantEnabled = implantEnabled;
        createGUI();
        // Runs only after the GUI exists, so the implant editor built in createGUI is already in
        // place when the library is reset.
        m_Controller.resetImplantLibrary();
    }
    
    /**
     * gets unique user interface key ("C")
     *
     * @return UI key code
     */
    public String getUIKey()
    {
        // The module keys used throughout ("CA", "CP", "CC") all begin with this key, and RESTORE
        // events are accepted only when Constant3D.getUIKey maps their module key back to it.
        return "C";
    }

    /**
     * gets current settings of the view
     *
     * @param  viewID          id for the new view (positive and unique for this view)
     * @param  addRendSettings if true, rendering settings are added to the view
     * @return view attributes, if no image available, the list will be empty
     */
    public LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean addRendSettings)
    {
        // Each attribute is a triple of view id, attribute id and module key plus a value; setView
        // looks up the same ids and keys, so an id added here is only restored if setView reads it
        // too.
        LinkedList attrib = new LinkedList();

        // Ids 2 and 3 hold the data range minimum and maximum under the UI key; setView reads them
        // without a module key and passes them to setDataRange.
        attrib.add(createViewAttrib(viewID, 2, getUIKey(), m_Controller.getDataRangeMin(getUIKey())));
        attrib.add(createViewAttrib(viewID, 3, getUIKey(), m_Controller.getDataRangeMax(getUIKey())));

        // Thickness (id 4) and distance (id 5) are formatted with m_DecimalFormat and parsed back,
        // so the stored double keeps only the digits that format prints.
        attrib.add(createViewAttrib(viewID, 4, "CA", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CA"))).doubleValue()));
        attrib.add(createViewAttrib(viewID, 5, "CA", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CA"))).doubleValue()));

        // Id 6 stores the panel count and id 7 the row count; setView divides the first by the
        // second to get columns, so 6 panels in 2 rows come back as setGridSize(3, 2).
        attrib.add(createViewAttrib(viewID, 6, "CA", m_PanelAS.getPanelCnt()));
        attrib.add(createViewAttrib(viewID, 7, "CA", m_PanelAS.getRowCnt()));

        // The current panoramic curve is stored under id 1 for "CP"; setView reads id 1 back as a
        // string for setCurrentPanoramicCurve.
        attrib.add(createViewAttrib(viewID, 1, "CP", m_Controller.getCurrentPanoramicId(getUIKey())));
        attrib.add(createViewAttrib(viewID, 4, "CP", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CP"))).doubleValue()));
        attrib.add(createViewAttrib(viewID, 5, "CP", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CP"))).doubleValue()));
        attrib.add(createViewAttrib(viewID, 6, "CP", m_PanelPS.getPanelCnt()));
        attrib.add(createViewAttrib(viewID, 7, "CP", m_PanelPS.getRowCnt()));

        attrib.add(createViewAttrib(viewID, 4, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CC"))).doubleValue()));
        attrib.add(createViewAttrib(viewID, 5, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CC"))).doubleValue()));
        // Id 9 is the cross-section width and is written only for "CC".
        attrib.add(createViewAttrib(viewID, 9, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CC"))).doubleValue()));

        attrib.add(createViewAttrib(viewID, 6, "CC", m_PanelSS.getPanelCnt()));
        attrib.add(createViewAttrib(viewID, 7, "CC", m_PanelSS.getRowCnt()));
        // Id 24 stores the cross-section slice as a double; setView prefers it over the view's own
        // X slice, so fractional positions survive a store and restore.
        attrib.add(createViewAttrib(viewID, 24, "CC", m_PanelSS.getDSlice()));

        // Mode flags are stored as 1 or 0; on reading, setView treats a missing full-arch (25),
        // arch-mirror (29) or tangent (60) attribute as off.
        attrib.add(createViewAttrib(viewID, 25, "CC", (m_PanelSS.getFullArcMode()?1:0)));
        attrib.add(createViewAttrib(viewID, 29, "CC", (m_PanelSS.getArchMirrorMode()?1:0)));
        attrib.add(createViewAttrib(viewID, 54, "CC", (m_PanelSS.getMirrorMode()?1:0)));
        // Ids 30 and 31 carry the panoramic auto-adjust and autofocus flags; setView can switch
        // auto-adjust either way, but it only ever switches autofocus on from id 31.
        attrib.add(createViewAttrib(viewID, 30, "CP", (m_Controller.getPanoramicAutoAdjust(getUIKey())?1:0)));
        attrib.add(createViewAttrib(viewID, 31, "CP", (m_Controller.getPanoramicAutofocus(getUIKey())?1:0)));
        attrib.add(createViewAttrib(viewID, 31, "CP", (m_Controller.getPanoramicAutofocus(getUIKey())?1:0)));
        attrib.add(createViewAttrib(viewID, 60, "CC", (m_PanelSS.getTangentMode()?1:0)));
        
        // Collect all implant centric parameters
        boolean implantMode = m_PanelSS.getImplantCentricMode();
        // Attributes 56 to 59 are written only while the cross sections are in implant-centric
        // mode; when 56 is absent, setView turns centric mode off and uses angle 0.
        if(implantMode)
        {
        	attrib.add(createViewAttrib(viewID, 56, "CC", (implantMode?1:0)));
            attrib.add(createViewAttrib(viewID, 57, "CC", m_Controller.getCentricViewAngle()));
            // Left and right values are added only when the controller returns an array, and
            // setView applies them only when both are greater than zero.
            double[] centricModeParam = m_Controller.getCentricViewParameters();
            if(centricModeParam!= null)
            {
                attrib.add(createViewAttrib(viewID, 58, "CC", centricModeParam[0]));
                attrib.add(createViewAttrib(viewID, 59, "CC", centricModeParam[1]));
            }
        }

        // Collect Sub Sliceview options
        attrib.addAll(getViewSubAttributes(viewID, new String[] {"CP", "CC", "CA"}));

        // Sharpen is stored only when nonzero; setView reads a missing id 22 as 0.
        if(m_ImageController.getSharpen() != 0)
            attrib.add(createViewAttrib(viewID, 22, getUIKey(), m_ImageController.getSharpen()));

        // Rendering ids 11 to 21 and 27 are written only on request and only when a renderer panel
        // exists. STORE_VIEW in imageChangePerformed passes false, so workspace views saved there
        // carry no render values.
        if(addRendSettings && m_RendererPanel != null)
        {
            attrib.add(createViewAttrib(viewID, 13, getUIKey(), m_ImageController.getRendBrightness()));
            attrib.add(createViewAttrib(viewID, 14, getUIKey(), m_ImageController.getRendContrast()));
            attrib.add(createViewAttrib(viewID, 12, getUIKey(), m_ImageController.getRendThreshold(0)));
            attrib.add(createViewAttrib(viewID, 11, getUIKey(), m_ImageController.getRendTransparency(0)));
            attrib.add(createViewAttrib(viewID, 27, getUIKey(), m_ImageController.getRendMode()));
            attrib.add(createViewAttrib(viewID, 15, getUIKey(), m_ImageController.getRendRotation()));
            attrib.add(createViewAttrib(viewID, 16, getUIKey(), m_ImageController.getRendTilt()));
            attrib.add(createViewAttrib(viewID, 17, getUIKey(), m_ImageController.getRendScale()));
            double cut = m_ImageController.getRendCut();
            attrib.add(createViewAttrib(viewID, 18, getUIKey(), cut));
            // The translation is split into ids 19, 20 and 21 for x, y and z, and setView rebuilds
            // a Vector3d from them.
            Vector3d transl = m_ImageController.getRendTranslation();
            attrib.add(createViewAttrib(viewID, 19, getUIKey(), transl.x));
            attrib.add(createViewAttrib(viewID, 20, getUIKey(), transl.y));
            attrib.add(createViewAttrib(viewID, 21, getUIKey(), transl.z));
        }

        return attrib;
    }

    /**
     * Restores per-panel sub-view options from every option id listed in
     * SliceViewOptions.SLICEVIEWOPTS. Each id can have several attributes, one per panel, and the
     * view position carries the panel's slice number offset by 1000.
     */
    private void setViewSubAttributes(CView3d view3d)
    {
        // Collect Sub Sliceview options
        for(int id : SliceViewOptions.SLICEVIEWOPTS)
        {
            for(ViewAttrib attrib : view3d.getViewAttributeList(id))
            {
                String key = attrib.getModuleKey();
                double value = attrib.getDoubleValue();
                // The 1000 offset is removed here, so a view position of 1003 stores its value for
                // slice number 3 under the attribute's own module key.
                int sliceNumber = attrib.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(sliceNumber, id, value, key);
            }
        }
    }
    
    /**
     * gets the visible panels from a given row
     *
     * @param  key      ID of the module ("CP", "CA" or "CC")
     * @return visible panels
     */
    protected ArrayList<Integer> getVisiblePanelPositions(String key)
    {
        // A key other than the three module keys falls through every branch and returns this empty
        // list.
        ArrayList<Integer> visiblePanels = new ArrayList<Integer>();

        if(key.equals("CP"))
        {
            visiblePanels = m_PanelPS.getVisiblePanelPositions();
        }
        else if(key.equals("CA"))
        {
            visiblePanels = m_PanelAS.getVisiblePanelPositions();
        }
        else if(key.equals("CC"))
        {
            visiblePanels = m_PanelSS.getVisiblePanelPositions();
        }

        return visiblePanels;
    }

    /**
     * gets the current model2D object
     *
     * @return current model2D object
     */
    public Model2D getCurrentModel2D()
    {
        return m_CurrentModel2D;
    }

    /**
     * deletes current object
     */
    public void deleteCurrent()
    {
        // The superclass handles the shared deletion first; the implant dialogs below run only
        // when implant tools are enabled and an object is current.
        super.deleteCurrent();
        if(!m_ImplantEnabled)
            return;
        if(m_CurrentModel2D != null)
        {
            int res = 1;
            int modelType = m_CurrentModel2D.getType();
            // Type 1 is treated as an implant and cast to Implant2D. Types 13 and 15 get their own
            // confirmation text but are removed through the same controller call.
            if(modelType == 1)
            {
                Implant2D implant = (Implant2D)m_CurrentModel2D;
                if(implant.hasAbutment())
                {
                    // Custom options
                    Object[] options = {ResImg.L_DELETE_ABUTMENT, ResImg.L_DELETE_BOTH, ResImg.L_CANCEL};

                    // The answer is an index into options: 0 deletes only the abutment and keeps
                    // the implant selected, 1 deletes both and clears the selection, and 2 does
                    // nothing. Closing the dialog returns -1, which matches no branch, so nothing
                    // is deleted.
                    res = JOptionPane.showOptionDialog(null,
                                                       ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
                                                       RxText.T_CONFIRM_DELETE,
                                                       JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                       null, options, options[2]);

                    if(res == 0)
                    {
                        System.out.println("res " + res + " abutment");
                        m_Controller.deleteAbutmentOfCurrentImplant();
                    }
                    else if(res == 1)
                    {
                        System.out.println("res " + res + " both implant and abutment");
                        m_Controller.deleteCurrentImplant();
                        setCurrentModel2D(null);
                    }
                    else if(res == 2)
                    {
                        System.out.println("res " + res + " cancel");
                    }
                }
                else
                {
                    // Without an abutment a plain yes/no confirmation is enough, and only YES
                    // deletes the implant and clears the current object.
                    res = JOptionPane.showConfirmDialog(this,
                                                        ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
                                                        RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                    // User confirmed delete
                    if(res == JOptionPane.YES_OPTION)
                    {
                        m_Controller.deleteCurrentImplant();
                        setCurrentModel2D(null);
                    }
                }
            }
            else if(modelType == 13)
            {
                // IO scan objects use the implant delete call, so the confirmation text is the
                // only difference from a plain implant.
                res = JOptionPane.showConfirmDialog(this,
                                                    ResImg.L_DELETE + " " + ResImg3D.L_IOSCAN + "?",
                                                    RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                // User confirmed delete
                if(res == JOptionPane.YES_OPTION)
                {
                    m_Controller.deleteCurrentImplant();
                    setCurrentModel2D(null);
                }
            }
            else if(modelType == 15)
            {
                // Segmented teeth also go through the implant delete call, and a confirmed delete
                // clears the current object the same way.
                res = JOptionPane.showConfirmDialog(this,
                                                    ResImg.L_DELETE + " " + ResImg3D.L_SEGMENTED_TOOTH + "?",
                                                    RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                // User confirmed delete
                if(res == JOptionPane.YES_OPTION)
                {
                    m_Controller.deleteCurrentImplant();
                    setCurrentModel2D(null);
                }
            }
        }
    }

    /**
     * Deletes the current Nerve or view from the viewer.
     */
    public void deleteCurrentModel2D()
    {
        // Handle the deletion
        if(m_CurrentModel2D != null)
        {
            // Objects that represent a view are removed as stored views, looked up by their
            // annotation number. Otherwise only type 2 is handled here, as a nerve; any other type
            // is ignored.
            int modelType = m_CurrentModel2D.getType();
            if(m_CurrentModel2D.viewType())
            {
                deleteView(m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber()));
            }
            else if(modelType == 2)
            {
                m_Controller.deleteCurrentNerve();
            }
        }
    }

    /**
     * sets the desired view of each direction
     */
    public void setStoredValues()
    {
        // Nothing is restored until a module is attached.
        if(m_Img3DModule != null)
        {
            boolean reset = true;
            // initialize viewGrp
            for(CView3d view : m_ImageController.getViews(true))
            {
                // check if the view is able to be updated
                int type = view.getViewType();
                // Type 5 is the type STORE_VIEW gives the saved workspace view. The first one
                // found is applied to cube 0 without contrast and without restoring generation,
                // and if none exists all defaults are reset instead.
                if(type == 5)
                {
                    setView(0, view, false, false);
                    reset = false;
                    break;
                }
            }
            
            // set default values since the pre-determined is not avail
            if(reset)
                resetView();
        }
    }

    /**
     * Resets the view of the individual cubes.
     */
    public void resetView()
    {
        // Generation is turned off first and set back to m_Selected only at the end, so it
        // brackets every default setter in between.
        m_Controller.setGenerationState(getUIKey(), false);
        m_Controller.setCentricViewMode(getUIKey(),false,false);
        m_Orientations[0].resetView(true);
        m_Orientations[0].cubeTurned(true);

        // Renderer defaults apply only when a renderer panel exists; after the defaults, the
        // sliders, the render values and the view operations are refreshed in that order.
        if(m_RendererPanel != null)
        {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }

        // Contrast levels return to the image controller's defaults before the thickness and view
        // defaults are applied.
        m_ImageController.setDefaultLevels();

        // A thickness of 3 voxels is set in both the image controller and the action controller,
        // so both hold the same value.
        m_ImageController.setThicknessInVoxels(3);
        m_Controller.setThicknessInVoxels(getUIKey(), 3);

        // The controller's default view comes before the per-module defaults, which then set
        // thickness, distance and grid size for all three modules and section width for "CC" only.
        m_Controller.setDefaultView(getUIKey());

        // set default values for cube positions
        setDefaultThicknessValues("CA");
        setDefaultThicknessValues("CP");
        setDefaultThicknessValues("CC");

        setDefaultDistanceValues("CA");
        setDefaultDistanceValues("CP");
        setDefaultDistanceValues("CC");

        setDefaultCrossSecWidthValues("CC");

        setDefaultGridSize("CA");
        setDefaultGridSize("CP");
        setDefaultGridSize("CC");

        m_Controller.setZoomMode(getUIKey(), true);
        m_Controller.showOverlay(getUIKey(), true);

        // The buttons are set to match the zoom and overlay states just sent to the controller.
        m_ButtonShowOLns.setSelected(true);
        m_ButtonZoom.setSelected(true);

        m_Controller.setGenerationState(getUIKey(), m_Selected);
        
        m_EditCubeButton.setSelected(false);
        // Cube editing is switched off in the controller and its button is cleared, so a reset
        // never leaves the cube editable.
        m_Controller.setCubeEditMode(getUIKey(), false, 0X00);
    }

    /**
     * sets the view so that given orientation
     *
     * @param  gridPos            index of the cube in the grid for setting the new view (starting with 0)
     * @param  view               contains the desired view
     * @param  reduceSliceUpdates if true, the generation state is restored afterwards
     * @param  withContrast       if true, contrast information will also be applied
     */
    public void setView(int gridPos, CView3d view, boolean reduceSliceUpdates, boolean withContrast)
    {
        // A view without attributes is ignored completely, leaving generation state and all
        // settings untouched.
        if(view.getViewAttributes().size() == 0)
            return;

        // Generation stays off for the whole restore. It comes back on here only when
        // reduceSliceUpdates is true; otherwise the caller must restore it, as setImageVisible
        // does after setStoredValues.
        m_Controller.setGenerationState(getUIKey(), false);

        // Centric view Option
        ViewAttrib viewAttrib = view.getViewAttribute(56, "CC");
        boolean cmode = false;
        if(viewAttrib != null)
            cmode = (viewAttrib.getIntValue() == 1);
        // Centric mode is on only when attribute 56 equals exactly 1; a missing attribute switches
        // it off.
        m_Controller.setCentricViewMode(getUIKey(),cmode,false);
        viewAttrib = view.getViewAttribute(57, "CC");
        double cangle = 0.0;
        if(viewAttrib != null)
            cangle = viewAttrib.getDoubleValue();
        // The angle defaults to 0 when id 57 is missing, so a view without centric data resets any
        // previous angle.
        m_Controller.setCentricViewAngle(cangle);
        viewAttrib = view.getViewAttribute(58, "CC");
        double left = 0.0;
        if(viewAttrib != null)
            left = viewAttrib.getDoubleValue();
        viewAttrib = view.getViewAttribute(59, "CC");
        double right = 0.0;
        if(viewAttrib != null)
            right = viewAttrib.getDoubleValue();
        // Both sides must be positive. A view stored without parameters leaves the controller's
        // current left and right values in place.
        if(left > 0.0 && right > 0.0)
            m_Controller.setCentricViewParameters(left, right);

        // The cube orientation is restored before the contrast and module settings below.
        m_Orientations[0].setView(view, true);
        View3d view3d = view.getView3d();

        // The type decides which block below runs: type 4 is an annotation view; types 5, 1 and 7
        // restore the full layout.
        int type = Integer.valueOf(view3d.getViewType());
        // get the level and window values
        if(type != 4)
        {
            // Contrast is taken from the view for every type except annotation views; a gamma of
            // zero or less is treated as unset and not applied.
            double gammaVal = view3d.getViewGamma();
            if(gammaVal > 0.0)
            {
        	m_ImageController.setGammaValue(view3d.getViewGamma());
            }
            int levelNew = view3d.getViewLevel();
            int windowNew = view3d.getViewWindow();
            viewAttrib = view.getViewAttribute(22, getUIKey());
            int sharpen = 0;
            if(viewAttrib != null)
                sharpen = viewAttrib.getIntValue();
            // Level and window become a lookup range using integer halving: level 1000 and window
            // 501 give 750 to 1250. Negative values are only reported on the console and not
            // applied, and nothing changes when withContrast is false.
            if(withContrast && levelNew >= 0 && windowNew >= 0)
            {
                // ToDo : Test !!!
                m_ImageController.updateLookupTable(levelNew - windowNew / 2, levelNew + windowNew / 2, gammaVal);
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
            else if(withContrast)
            {
                System.out.println("VoxelCubeUI:setView:View has bad level and window values");
            }
        }

        m_Orientations[0].cubeTurned(true);

        try
        {
            // Types 5, 1 and 7 restore all three modules. Most attributes here are read without a
            // null check, so if one is missing the rest of this block is skipped by the catch
            // below.
            if(type == 5 || type == 1 || type == 7)
            {
                // Get or Set the Curves for the Panoramic and Cross-Sectional Views
                ViewAttrib curveAttr = view.getViewAttribute(1);
                m_Controller.setCurrentPanoramicCurve(getUIKey(), curveAttr.getStringValue());

                // Get or Set thickness value for the Panoramic
                ViewAttrib thickCp = view.getViewAttribute(4, "CP");
                // Panoramic thickness goes through adjustPanoramaThickness, while the axial and
                // cross-section thicknesses further down use adjustThickness.
                m_Controller.adjustPanoramaThickness( thickCp.getDoubleValue(), false, "CP");

                // Get or Set the distance between the cross sections.
                double dist = view.getViewAttribute(5, "CC").getDoubleValue();
                m_Controller.adjustDistance( dist, false, "CC");

                // Get or Set the width of the cross sections
                double width =  view.getViewAttribute(9, "CC").getDoubleValue();
                m_Controller.adjustSectionWidth( "CC", width, false);

                // Get or Set the Data Range for 3D Rendering
                int minDataValue = view.getViewAttribute(2).getIntValue();
                int maxDataValue = view.getViewAttribute(3).getIntValue();
                m_Controller.setDataRange(getUIKey(), minDataValue, maxDataValue);

                // Get or Set the grid cell in the cross-sectional view 
                int crossSectionGridCellCount = view.getViewAttribute(6, m_PanelSS.getModuleKey()).getIntValue();
                int crossSectionGridRowCount = view.getViewAttribute(7, m_PanelSS.getModuleKey()).getIntValue();
                // Cell count divided by row count gives the columns: 8 cells in 2 rows restore a
                // 4-by-2 grid.
                m_PanelSS.setGridSize( crossSectionGridCellCount/crossSectionGridRowCount, crossSectionGridRowCount);

                // Get or Set the width of the distance in the axial view.
                double axialDistance =  view.getViewAttribute(5, "CA").getDoubleValue();
                m_Controller.adjustDistance( axialDistance, false, "CA");

                // Get or Set the width of the distance in the panoramic view.
                double panoramicDistance =  view.getViewAttribute(5, "CP").getDoubleValue();
                m_Controller.adjustDistance( panoramicDistance, false, "CP");
                
                // Get or Set the thickness in the axial view
                double thickA =  view.getViewAttribute(4, "CA").getDoubleValue();
                m_Controller.adjustThickness( thickA, false, "CA");

                // Get or Set the thickness in the cross-section
                double thickW =  view.getViewAttribute(4, "CC").getDoubleValue();
                m_Controller.adjustThickness( thickW, false, "CC");

                // Get or Set the grid cell in the panoramic view 
                int panoramicGridCellCount = view.getViewAttribute(6, m_PanelPS.getModuleKey()).getIntValue(); 
                int panoramicGridRowCount = view.getViewAttribute(7, m_PanelPS.getModuleKey()).getIntValue();
                m_PanelPS.setGridSize( panoramicGridCellCount/panoramicGridRowCount, panoramicGridRowCount);

                // Get or Set the grid cell in the axial view 
                int axialGridCellCount = view.getViewAttribute(6, m_PanelAS.getModuleKey()).getIntValue(); 
                int axialGridRowCount = view.getViewAttribute(7, m_PanelAS.getModuleKey()).getIntValue();
                m_PanelAS.setGridSize( axialGridCellCount/axialGridRowCount, axialGridRowCount);

                // Get or Set auto adjust state for the Panoramic
                ViewAttrib paramAttrib = view.getViewAttribute(30, "CP");
                // A missing id 30 or a value of 0 means auto-adjust off.
                boolean autoAdjust = (paramAttrib == null || paramAttrib.getIntValue() == 0) ? false : true;
                m_Controller.setPanoramicAutoAdjust(getUIKey(), autoAdjust);
                
                // cross section tangent view
                paramAttrib = view.getViewAttribute(60, "CC");
                boolean tangent = (paramAttrib == null || paramAttrib.getIntValue() == 0) ? false : true;
                // The tangent cross-section view follows id 60 and is switched off when the
                // attribute is missing.
                m_Controller.showTangentCrossSection( getUIKey(),tangent );
                
                // full arch mode
                paramAttrib = view.getViewAttribute(25);
                // Ids 25 and 29 are looked up without a module key; a missing attribute switches
                // the full-arch mode, or the arch mirror below, off.
                if(paramAttrib != null)
                    m_Controller.setFullCrossSectionMode(getUIKey(), paramAttrib.getIntValue()==1);
                else
                    m_Controller.setFullCrossSectionMode(getUIKey(), false);
                
                // full arch mirror mode
                paramAttrib = view.getViewAttribute(29);
                if( paramAttrib != null )
                    m_Controller.archMirrorCrossSections( getUIKey(), paramAttrib.getIntValue()==1);
                else
                    m_Controller.archMirrorCrossSections( getUIKey(), false);
                
                // mirror mode
                paramAttrib = view.getViewAttribute(54, "CC");
                // Unlike the modes above, a missing id 54 leaves the current mirror state
                // unchanged.
                if( paramAttrib != null )
                    m_Controller.mirrorView( "CC", paramAttrib.getIntValue()==1);

                // set 3D values
                ViewAttrib rendAttr = view.getViewAttribute(13);
                // Render values are restored only for type 1 views that carry id 13, and only when
                // a renderer panel exists; workspace views saved by STORE_VIEW never contain them.
                if(type == 1 && m_RendererPanel != null && rendAttr != null)
                {
                    int brightnessNew = rendAttr.getIntValue();
                    m_ImageController.setRendBrightness(brightnessNew);

                    int contrastNew = view.getViewAttribute(14).getIntValue();
                    m_ImageController.setRendContrast(contrastNew);

                    int thresholdNew = view.getViewAttribute(12).getIntValue();
                    m_ImageController.setRendThreshold(0, thresholdNew);

                    int transparencyNew = view.getViewAttribute(11).getIntValue();
                    m_ImageController.setRendTransparency(0, transparencyNew);

                    ViewAttrib renderModAttrib = view.getViewAttribute(27);
                    // set render mode to 2, if no information available
                    int renderMode = 2;
                    if(renderModAttrib != null)
                        renderMode = renderModAttrib.getIntValue();
                    m_ImageController.setRendMode(renderMode);

                    double rotation = view.getViewAttribute(15).getDoubleValue();
                    m_ImageController.setRendRotation(rotation);

                    double yRotation = view.getViewAttribute(16).getDoubleValue();
                    m_ImageController.setRendTilt(yRotation);

                    double scale = view.getViewAttribute(17).getDoubleValue();
                    m_ImageController.setRendScale(scale);

                    double cut = view.getViewAttribute(18).getDoubleValue();
                    m_ImageController.setRendCut(cut);

                    // The three translation ids are combined into one vector before it is passed
                    // on.
                    Vector3d transl = new Vector3d();
                    transl.x = view.getViewAttribute(19).getDoubleValue();
                    transl.y = view.getViewAttribute(20).getDoubleValue();
                    transl.z = view.getViewAttribute(21).getDoubleValue();
                    m_ImageController.setRendTranslation(transl);
                }

                // Update the renderer panel
                if(m_RendererPanel != null)
                {
                    // The renderer controls are refreshed after every full restore, even when no
                    // render values were read, so they show the controller's current state.
                    updateRendSliderValues();
                    updateRendValues();
                    m_RendererPanel.updateViewOperations();
                }

                // Initialize the sub sliceview options for the panoramic views
                setViewSubAttributes(view);

                // Get or Set the autofocus state for all panoramic views
                paramAttrib = view.getViewAttribute(31, "CP");
                // Autofocus is only switched on here. A missing id 31 or a value of 0 leaves the
                // current autofocus state as it is.
                if(paramAttrib != null && paramAttrib.getIntValue() == 1) // we need this only if autofocus is on
                    m_Controller.setPanoramicAutofocusMode(getUIKey(), true);
            }
            else if(type == 4)
            {
                // annotation view: restore only the settings of the annotated module
                String moduleKey = view3d.getViewName().split(":")[1];
                // The module key comes from the second token of a name like
                // "number:moduleKey:name", and only that module's settings are restored; the other
                // modules keep theirs.
                if(Constant3D.panoramicModule(moduleKey))
                {
                    ViewAttrib curveAttr = view.getViewAttribute(1);
                    m_Controller.setCurrentPanoramicCurve(getUIKey(), curveAttr.getStringValue());

                    ViewAttrib thickCp = view.getViewAttribute(4, "CP");
                    m_Controller.adjustPanoramaThickness( thickCp.getDoubleValue(), false, "CP");

                    int minDataValue = view.getViewAttribute(2).getIntValue();
                    int maxDataValue = view.getViewAttribute(3).getIntValue();
                    m_Controller.setDataRange(getUIKey(), minDataValue, maxDataValue);

                    ViewAttrib dist = view.getViewAttribute(5, "CP");
                    m_Controller.adjustDistance( dist.getDoubleValue(), false, "CP");

                    int panoramicGridCellCount = view.getViewAttribute(6, m_PanelPS.getModuleKey()).getIntValue(); 
                    int panoramicGridRowCount = view.getViewAttribute(7, m_PanelPS.getModuleKey()).getIntValue();
                    m_PanelPS.setGridSize( panoramicGridCellCount/panoramicGridRowCount, panoramicGridRowCount);
                }
                else if(Constant3D.crossSecModule(moduleKey))
                {
                    ViewAttrib curveAttr = view.getViewAttribute(1);
                    m_Controller.setCurrentPanoramicCurve(getUIKey(), curveAttr.getStringValue());

                    double dist = view.getViewAttribute(5, "CC").getDoubleValue();
                    m_Controller.adjustDistance( dist, false, "CC");

                    double width =  view.getViewAttribute(9, "CC").getDoubleValue();
                    m_Controller.adjustSectionWidth( "CC", width, false);

                    int minDataValue = view.getViewAttribute(2).getIntValue();
                    int maxDataValue = view.getViewAttribute(3).getIntValue();
                    m_Controller.setDataRange(getUIKey(), minDataValue, maxDataValue);

                    int crossSectionGridCellCount = view.getViewAttribute(6, m_PanelSS.getModuleKey()).getIntValue();
                    int crossSectionGridRowCount = view.getViewAttribute(7, m_PanelSS.getModuleKey()).getIntValue();
                    m_PanelSS.setGridSize( crossSectionGridCellCount/crossSectionGridRowCount, crossSectionGridRowCount);

                    ViewAttrib thickAttrib = view.getViewAttribute(4, "CC");
                    m_Controller.adjustThickness( thickAttrib.getDoubleValue(), false, "CC");

                    // full arch mode
                    ViewAttrib paramAttrib = view.getViewAttribute(25);
                    // Here any nonzero value counts as on, and a missing attribute as off.
                    m_Controller.setFullCrossSectionMode(getUIKey(), paramAttrib != null && paramAttrib.getIntValue() != 0);

                    // cross section tangent view
                    paramAttrib = view.getViewAttribute(60, "CC");
                    m_Controller.showTangentCrossSection(getUIKey(), paramAttrib != null && paramAttrib.getIntValue() != 0);
                }
                else if(Constant3D.axialModule(moduleKey))
                {
                    ViewAttrib dist = view.getViewAttribute(5, "CA");
                    m_Controller.adjustDistance( dist.getDoubleValue(), false, "CA");

                    ViewAttrib thickAttrib = view.getViewAttribute(4, "CA");
                    m_Controller.adjustThickness( thickAttrib.getDoubleValue(), false, "CA");

                    // The axial grid attributes are looked up by the literal "CA" key.
                    int axialGridCellCount = view.getViewAttribute(6, "CA").getIntValue(); 
                    int axialGridRowCount = view.getViewAttribute(7, "CA").getIntValue();
                    m_PanelAS.setGridSize( axialGridCellCount/axialGridRowCount, axialGridRowCount);
                }
            }

            // The cross-section slice prefers id 24. Only when it is missing does the view's X
            // slice apply, and a negative X means no slice was stored.
            ViewAttrib sliceAttrib = view.getViewAttribute(24, "CC");
            if(sliceAttrib != null)
            {
                double dSlice = sliceAttrib.getDoubleValue();
                m_Controller.sliceChange("CC", dSlice, false);
            }
            else if(view3d.getSliceX() >= 0)
            {
                double dSlice = view3d.getSliceX();
                m_Controller.sliceChange("CC", dSlice, false);
            }

            // Y drives the panoramic slice and Z the axial slice; negative values leave the
            // current slice in place.
            if(view3d.getSliceY() >= 0)
                m_Controller.sliceChange("CP", view3d.getSliceY(), false);

            if(view3d.getSliceZ() >= 0)
                m_Controller.sliceChange("CA", view3d.getSliceZ(), false);
        } // End Try Catch
        catch(Exception ex)
        {
            // Every failure prints a stack trace, but a dialog with the deprecated-view message
            // appears only for annotation views.
            ex.printStackTrace(System.out);
            if(type == 4)
            {
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW,
                                              ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }
        
        // With false, generation stays off when the method returns.
        if(reduceSliceUpdates)
            m_Controller.setGenerationState(getUIKey(), m_Selected);
    }

    /**
     * creates user interface and adds it to the main window of the program
     */
    private void createGUI()
    {
        // The split panes and the control column sit side by side along the X axis.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // This UI listens for its own mode and slice events. The axial and panoramic lists are
        // registered as slice listeners right after they are created, while the cross-section list
        // is only constructed.
        m_Controller.addModeChangeListener(getUIKey(), this);
        m_Controller.addSliceChangeListener(getUIKey(), this);

        // initialize panoramic/cross sectional image lists
        m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "CA");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);

        m_PanelPS = new PanoramicScrollPanel(m_ImageController, this, m_Controller, "CP");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelPS);

        m_PanelSS = new ScrollPanel(this, m_ImageController, m_Controller, "CC");

        // split pane for panoramic/cross section images
        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelAS, m_PanelPS);
        // One-touch arrows let the user collapse either side of the axial/panoramic split; the
        // listeners below then report the collapsed side as maximized.
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(500);
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);

        // try to initialize 3D rendering
        if(m_RendereringEnabled)
        {
            try
            {
                // Loading the Java 3D canvas class checks that Java 3D is present. If loading
                // fails, the renderer is not registered for slice, mode, annotation, model or
                // image events, but the renderer UI below is still built whenever a renderer panel
                // was passed in.
                Class.forName("javax.media.j3d.Canvas3D");
                // rendering is available
                // add 3D renderer to listeners
                m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModelChangeListener(m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
            }
            catch(Throwable ex)
            {
                System.out.println("Java3D Init Error");
                ex.printStackTrace(System.out);
            }
        }

        // Everything up to the matching else exists only with a renderer: the lower split pane,
        // both renderer actions and the three divider listeners.
        if(m_RendererPanel != null)
        {
            // action for window restoring
            m_ActionRestore = new AbstractAction()
            {
                /**
                 * restores rendered image window for a separate window
                 *
                 * @param e action event
                 */
                public void actionPerformed(ActionEvent e)
                {
                    // Restoring reapplies the saved divider positions and canvas size through
                    // restoreRenderer.
                    restoreRenderer();
                }
            };

            // action for window maximizing
            m_ActionMaxR = new AbstractAction()
            {
                /**
                 * handles actions for renderer
                 *
                 * @param e action event
                 */
                public void actionPerformed(ActionEvent e)
                {
                    // set panel to big size, if not already there
                    if(!m_IsMaximized)
                    {
                        // The current dividers are saved first so restoreRenderer can put them
                        // back. Moving both the center and lower dividers to their minimum gives
                        // the renderer the whole area, the combination rendIsMaximized checks.
                        m_IsMaximized = true;
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();

                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);

			m_RendererPanel.setIsMaximized(true);
			
                        // set new canvas size and draw canvas
                        int canvasSize = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(canvasSize, canvasSize));
                        m_RendererPanel.setIsMaximized(true);

			m_ShowRendButton.setSelected(true);
		    }
                }
            };

            // panel with buttons and 3D button group
            m_PanelR = createRendPanel(false);

            // split pane for 2D images and 3D renderer
            m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelR);
            // Zero minimum and maximum sizes on the renderer side let the divider move across the
            // whole renderer.
            m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
            m_LowerPanel.setOneTouchExpandable(true);
            m_LowerPanel.setDividerLocation(.5);
            m_LowerPanel.setDividerSize(m_DividerSize);

            // Splits up the the Panoramas and Crossections Editing Elements
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);

            // Handles the change of Position of the Divider
            m_UpperPanelListener = new PropertyChangeListener()
            {
                /**
                 * handles property changes for the upper panels
                 *
                 * this method adjusts the zoom-panels when annotation panel dividers are moved
                 *
                 * @param evt property change event
                 */
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Remove the maximize Button
                    m_PanelPS.setMaximizeButtonState(false);
                    // All maximize buttons are cleared first and shown again only where the new
                    // divider positions form a maximized layout. These listeners are added without
                    // a property name, so they run for every bound property change of their split
                    // pane, and setSizes is where they are attached.
                    m_PanelAS.setMaximizeButtonState(false);

                    // Within 50 pixels of the maximum the divider snaps to it: with a maximum of
                    // 900, dropping it at 860 moves it to 900 and hides the panoramic side.
                    if(m_UpperPanel.getDividerLocation() > m_MaxUpperLocation - 50)
                    {
                        // Only a divider not already at the maximum is moved, so the second pass
                        // caused by the move leaves it alone.
                        if(m_UpperPanel.getDividerLocation() != m_MaxUpperLocation)
                            m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
                        if(axialIsMaximized())
                        {
                            // Add the maximize Button
                            m_PanelAS.setMaximizeButtonState(true);
                        }
                    }
                    else if(panoramicIsMaximized())
                    {
                        // Add the maximize Button
                        m_PanelPS.setMaximizeButtonState(true);
                    }
                    // Scroll bars are updated after every divider change, using the final
                    // positions.
                    setScrollBarVisibleState();
                }
            };

            // Handles the change of Position of the Divider
            m_LowerPanelListener = new PropertyChangeListener()
            {
                /**
                 * handles property changes for the lower panels
                 *
                 * this method adjusts the zoom-panels when image panel dividers are moved
                 *
                 * @param evt property change event
                 */
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Move the Renderer:
                    m_PanelSS.setMaximizeButtonState(false);
                    // The renderer counts as not maximized until the checks below show otherwise.
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;

                    // The lower divider uses the same 50-pixel snap. Reaching the maximum covers
                    // the renderer, so its toggle is cleared and control entry 5, or 4 without
                    // implants, is closed.
                    if(m_LowerPanel.getDividerLocation() > m_MaxLowerLocation - 50)
                    {
                        if(m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
                        {
                            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                        }
                        m_ShowRendButton.setSelected(false);
                        if(m_ImplantEnabled)
                            m_PanelFiFo.close(5);
                        else
                            m_PanelFiFo.close(4);
                        if(crossSecIsMaximized())
                        {
                            m_PanelSS.setMaximizeButtonState(true);
                        }
                    }
                    else
                    {
                        // While the center divider is short of its maximum the lower pane is
                        // visible, so the renderer is shown again with its toggle selected.
                        if(m_CenterPanel.getDividerLocation() != m_MaxCenterLocation)
                        {
                            // Ensure that the cube will be always open when the user
                            // moves the slider to the right and show the renderer
                            m_ShowRendButton.setSelected(true);
                            m_RendererPanel.setVisible(true);
			}
                        // The renderer is flagged maximized again only when both the center and
                        // lower dividers sit at their minimum.
                        if(rendIsMaximized())
                        {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }
                    setScrollBarVisibleState();
                }
            };

            // Add listener for the partitioning of the Center Slider
            m_CenterPanelListener = new PropertyChangeListener()
            {
                /**
                 * Toggles the Maximze Button and Handles zoom events while moving the slider
                 *
                 * @param  evt: Property Change Event (Slider Move)
                 */
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Move the Renderer:
                    m_PanelSS.setMaximizeButtonState(false);
                    m_PanelPS.setMaximizeButtonState(false);
                    m_PanelAS.setMaximizeButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;

                    // Only the exact maximum counts for the center divider; it has no snap zone.
                    // At the maximum the lower pane is gone, so the renderer toggle is cleared,
                    // entry 5 or 4 is closed, and the upper pane may count as axial or panoramic
                    // maximized.
                    if(m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
                    {
                        m_ShowRendButton.setSelected(false);

			if(m_ImplantEnabled)
                            m_PanelFiFo.close(5);
                        else
                            m_PanelFiFo.close(4);

                        if(axialIsMaximized())
                        {
                            // Add the maximize Button
                            m_PanelAS.setMaximizeButtonState(true);
                        }
                        else if(panoramicIsMaximized())
                        {
                            // Add the maximize Button
                            m_PanelPS.setMaximizeButtonState(true);
                        }
                    }
                    else
                    {
                        // The toggle is selected only when the lower divider still leaves room for
                        // the renderer.
                        if(m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
			{
                           m_ShowRendButton.setSelected(true);
			}
                        if(crossSecIsMaximized())
                        {
                            // Add the maximize Button
                            m_PanelSS.setMaximizeButtonState(true);
                        }
                        else if(rendIsMaximized())
                        {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }
                    setScrollBarVisibleState();
                }
            };
        }
        else
        {
            // split pane for the 2D images
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelSS);
            // Without a renderer the cross-section list fills the lower half, and none of the
            // divider listeners or renderer actions exist.
            m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        }

        m_CenterPanel.setOneTouchExpandable(true);
        // The divider starts at 460 until setSizes applies saved or default locations.
        m_CenterPanel.setDividerLocation(460);
        m_CenterPanel.setDividerSize(m_DividerSize);

        add(m_CenterPanel);

        // Control panel with the control buttons inside
        m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The control column has a fixed width, which setSizes subtracts from the module width
        // when it sizes the center pane.
        m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));
        m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        RoundedBorder roundBorder = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);

        Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        // The empty border adds side insets outside the rounded outline.
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, roundBorder));
        add(m_ControlPanel);

        // Adjustment panel
        m_AdjustPanel = createAdjustPanel();
        // Adjust-panel button
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);

        // Each label toggles its panel through m_PanelFiFo. Closing always works, opening only
        // when an image is loaded, and the object browser is resized after either.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter()
            {
                /**
                 * gets triggered when container button is pressed
                 *
                 * @param e mouse event
                 */
                public void mousePressed(MouseEvent e)
                {
                    if(m_AdjustPanel.isVisible())
                    {
                        m_PanelFiFo.close(0);
                    }
                    else
                    {
                        if(m_ImageController.imageAvailable())
                            m_PanelFiFo.open(0);
                    }
                    updateObjectBrowserSize();
                }
            });
        // The adjust panel is entry 0. The index passed to addElement is the one every later open
        // and close must use.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);   
        m_AdjustPanel.setVisible(false);

        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        // Annotations panel
        m_AnnotationsPanel = createAnnotationToolPanel();
        // annotations elements button
        m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);

        m_ToolsLabelPanel.addMouseListener(new MouseAdapter()
            {
                /**
                 * gets triggered when container button is pressed
                 *
                 * @param e mouse event
                 */
                public void mousePressed(MouseEvent e)
                {
                    if(m_AnnotationsPanel.isVisible())
                    {
                        m_PanelFiFo.close(1);
                    }
                    else
                    {
                        if(m_ImageController.imageAvailable())
                            m_PanelFiFo.open(1);
                    }
                    updateObjectBrowserSize();
                }
            });
        // The annotations panel is entry 1, and it starts hidden like the others.
        m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);   
        m_AnnotationsPanel.setVisible(false);

        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        // Curve settings panel button
        m_PanLabelPanel = getExpandLabelPanel(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue() ? ResImg3D.L_CURVED_REF :
                                              ResImg3D.L_PANORAMIC, false);
        // panoramic panel (part of editor and not shown in viewer)
        m_PanPanel = createPanoramicPanel();
        // The panoramic settings panel is entry 2. Its label is chosen from the medical property
        // just above.
        m_PanLabelPanel.addMouseListener(new MouseAdapter()
            {
                /**
                 * gets triggered when container button is pressed
                 *
                 * @param e mouse event
                 */
                public void mousePressed(MouseEvent e)
                {
                    if(m_PanPanel.isVisible())
                    {
                        m_PanelFiFo.close(2);
                    }
                    else
                    {
                        if(m_ImageController.imageAvailable())
                        {
                            m_PanelFiFo.open(2);
                        }
                    }
                    updateObjectBrowserSize();
                }
            });
        m_PanelFiFo.addElement(2, m_PanPanel, m_PanLabelPanel, 18, false);
        m_PanPanel.setVisible(false);
        m_ControlPanel.add(m_PanLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_PanPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));  

        // Nerve implant editor panel
        m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller, getUIKey(), true);
        
        // The implant entry exists only with implants and takes index 3; its panel comes from the
        // ImplantEditor created here.
        if(m_ImplantEnabled)
        {
            // Implant Button
            m_ImplantEditor = new ImplantEditor(m_DialogOwner, m_Img3DModule, m_ImageController, m_Controller, getUIKey(), true);
            m_ImplantToolsLabelPanel = getExpandLabelPanel("Implant", false);
            m_ImplantToolsPanel = m_ImplantEditor.getPanel();
    
            m_ImplantToolsLabelPanel.addMouseListener(new MouseAdapter()
                {
                    /**
                     * gets triggered when container button is pressed
                     *
                     * @param e mouse event
                     */
                    public void mousePressed(MouseEvent e)
                    {
                        if(m_ImplantToolsPanel.isVisible())
                        {
                            m_PanelFiFo.close(3);
                        }
                        else
                        {
                            if(m_ImageController.imageAvailable())
                                m_PanelFiFo.open(3);
                        }
                        updateObjectBrowserSize();
                    }
                });
            m_PanelFiFo.addElement(3, m_ImplantToolsPanel, m_ImplantToolsLabelPanel, 18, false);
            m_ControlPanel.add(m_ImplantToolsLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_ImplantToolsPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));
            m_ImplantToolsPanel.setVisible(false);
        }            
            // 3D rendering settings panel
        if(m_RendererPanel != null)
        {
            // 3D rendering panel button
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
            // rendering settings panel
            m_RendPanel = createRendCntlPanel(false);
            // The selection combo is inserted at the top of the rendering settings panel, followed
            // by a 2-pixel strut at index 1.
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            m_RendPanel.add(m_RendSettingsSelectionPanel,0);
	    m_RendPanel.add(Box.createVerticalStrut(2),1);
	   
            m_RendLabelPanel.addMouseListener(new MouseAdapter()
                {
                    /**
                     * gets triggered when container button is pressed
                     *
                     * @param e mouse event
                     */
                    public void mousePressed(MouseEvent e)
                    {
                        if(m_RendPanel.isVisible())
                        {
			    // The rendering entry's index depends on the implant flag, so the mouse handler
			    // and the registration below compute the same value: 4 with implants, 3 without.
			    m_PanelFiFo.close(m_ImplantEnabled ? 4 : 3);
                        }
                        else
                        {
                            if(m_ImageController.imageAvailable())
                                m_PanelFiFo.open(m_ImplantEnabled ? 4 : 3);
                        }
                        updateObjectBrowserSize();
                    }
                });
            m_PanelFiFo.addElement(m_ImplantEnabled ? 4 : 3, m_RendPanel, m_RendLabelPanel, 18, false);
            m_RendPanel.setVisible(false);
            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10)); 
        }  

        // ObjectBrowser
        addObjectBrowserGroup(m_ImplantEnabled ? 5 : 4);

        // Trailing glue keeps the entries packed at the top of the column.
        m_ControlPanel.add(Box.createVerticalGlue());

        // init slider change listeners
        m_WindowSliderChangeListener = new ChangeListener()
            {
                /**
                 * handles state changes from the window slider
                 *
                 * @param e change event
                 */
                public void stateChanged(ChangeEvent e)
                {
                    // The window slider's new value is paired with the controller's current level;
                    // the level handler below does the reverse. Both then announce the changed
                    // lookup table.
                    int window = updateWindowLabel();
                    int level = m_ImageController.getLevelValue();
                    m_ImageController.updateLookupTable(window, level);
                    m_ImageController.lookupTableChanged();
                }
            };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new ChangeListener()
            {
                /**
                 * handles state changes from the level slider
                 *
                 * @param e change event
                 */
                public void stateChanged(ChangeEvent e)
                {
                    int level = updateLevelLabel();
                    int window = m_ImageController.getWindowValue();
                    m_ImageController.updateLookupTable(window, level);
                    m_ImageController.lookupTableChanged();
                }
            };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        m_SharpenSliderChangeListener = new ChangeListener()
            {
                /**
                 * handles state changes from the sharpen slider
                 *
                 * @param e change event
                 */
                public void stateChanged(ChangeEvent e)
                {
                    // Sharpen needs no lookup range, only the new value and the change notice.
                    int sharpen = updateSharpenLabel();
                    m_ImageController.setSharpen(sharpen);
                    m_ImageController.lookupTableChanged();
                }
            };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // The controller's default window and level are divided by 16 before they reach the slider
        // setters, and imageChangePerformed applies the same division to current values.
        setWindow(m_ImageController.getDefaultWindow() / 16);
        setLevel(m_ImageController.getDefaultLevel() / 16);
        setSharpen(m_ImageController.getDefaultSharpen());

        // turn zoom on
        m_Controller.setZoomMode(getUIKey(), true);
    }

    /**
     * Opens default panels.
     */
    public void openDefaultPanels()
    {
	// Entries open from the highest index down to 0, and index 5 is opened only with implants.
	if(m_ImplantEnabled)
	    m_PanelFiFo.open(5);
        m_PanelFiFo.open(4);
	m_PanelFiFo.open(3);
	m_PanelFiFo.open(2);
	m_PanelFiFo.open(1);
	m_PanelFiFo.open(0);
    }
 
    /**
     * Adds an annotation change listener.
     *
     * @param  listener listener for annotation changes
     */
    public void addAnnotationListener(AnnotationChangeListener listener)
    {
        m_Controller.addAnnotationChangeListener(getUIKey(), listener);
    }

    /**
     * method which reacts on changed action modes
     *
     * this method adjusts the GUI when actions modes change
     *
     * @param event action mode change event
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
	// The superclass handles the shared modes before the implant-specific ones below.
	super.actionModeChangePerformed(event);
        int changeID = event.getID();
        boolean select = event.on();

        // Returning to the default state or entering centric view ends cube editing and clears its
        // button.
        if(changeID == ActionModeChangeEvent.DEFAULT_STATE || changeID == ActionModeChangeEvent.CENTRIC_VIEW_MODE)
        {
	    // mandibular canal measuring got disabled, turn off buttons
            m_PrevCubeEditMode = false;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        }
	// The nerve dialog always opens; the implant dialog opens only when an implant editor exists.
	if(changeID == ActionModeChangeEvent.OPEN_NERVE_DLG)
	{
	    // mandibular canal
	    m_NerveEditor.openPropertiesDlg();
    	}
	else if(changeID == ActionModeChangeEvent.OPEN_IMPLANT_DLG)
	{
	    // implant
	    if(m_ImplantEditor != null)
		m_ImplantEditor.openPropertiesDlg(true);
        }
        // Keeps the nerve draw toggle in step when drawing mode changes elsewhere.
        if(changeID == ActionModeChangeEvent.DRAW_NERVE)
        {
            // nerve drawing button
            m_DrawButton.setSelected(select);
        }
        else if(changeID == ActionModeChangeEvent.MAXIMIZE)
        {
            // For each module key, the current dividers are saved for RESTORE and the renderer is
            // hidden. Panoramic maximize then sets the center divider to its maximum and the upper
            // one to its minimum, the combination panoramicIsMaximized checks.
            String keyOfView = event.getModuleKey();
            
            // store size of panels
            if(keyOfView.equals("CP"))
            {
                // switch between center view to panoramics
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                // hide renderer as well
                if(m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_UpperPanel.setDividerLocation(m_MinUpperLocation);
            }
            // Axial maximize uses the center maximum together with the upper maximum.
            if(keyOfView.equals("CA"))
            {
                // switch between center view to axials
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                // hide renderer as well
                if(m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
            }
            // Cross-section maximize uses the center minimum and, when a renderer exists, the
            // lower maximum.
            if(keyOfView.equals("CC"))
            {
                // switch between center view to cross sections
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                // hide renderer as well
                if(m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                if(m_RendererPanel != null)
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
            }
        }
        else if(changeID == ActionModeChangeEvent.RESTORE && Constant3D.getUIKey(event.getModuleKey()).equals(getUIKey()))
        {
            // restore size of panels
            m_IsMaximized = false;
            // Restoring clears every maximize button, whichever view was maximized.
            m_PanelSS.setMaximizeButtonState(false);
            m_PanelPS.setMaximizeButtonState(false);
            m_PanelAS.setMaximizeButtonState(false);

            // A saved location at an extreme would bring the maximized layout back, so it falls
            // back to a default. The center and upper dividers use half the height and half the
            // width; the lower one uses width/1.4, so a 1400-pixel-wide pane restores it to 1000.
            if(m_PrevCenterLocation == m_MaxCenterLocation || m_PrevCenterLocation == m_MinCenterLocation)
                m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
            if(m_PrevUpperLocation == m_MaxUpperLocation || m_PrevUpperLocation == m_MinUpperLocation)
                m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
            m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
            if(m_RendererPanel != null)
            {
                m_RendererPanel.setVisible(true);
		// Entry 5 is reopened only with implants.
		if(m_ImplantEnabled)
		    m_PanelFiFo.open(5);
                if(m_PrevLowerLocation == m_MaxLowerLocation || m_PrevLowerLocation == m_MinLowerLocation)
                    m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
                m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            }
        }
       
    }

    /**
     * method which reacts on changed slices
     *
     * this method updates the corresponding panels
     *
     * @param event slice change event
     */
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        int changeID = event.getID();
        // Only panoramic slice events matter here. They refresh the render mode popup and the
        // render settings combo, both of which list the visible panoramic panels.
        if("CP".equals(event.getKey()))
        {
            // A type change or regeneration also refreshes the render sliders, which grid changes
            // and cleared cubes do not.
            if(changeID == SliceChangeEvent.PANORAMIC_TYPE_CHANGE || changeID == SliceChangeEvent.REGENERATE)
            {
                updateRenderModePopup();
                updateRendSelectionCombo();
                updateRendSliderValues();
            }
            else if(changeID == SliceChangeEvent.CUBE_CLEARED)
            {
                // A cleared cube refreshes the lists only for cube 0.
                if(event.getCubeId() == 0)
                {
                    updateRenderModePopup();
                    updateRendSelectionCombo();
                }
            }
            else if(changeID == SliceChangeEvent.GRID_CHANGE)
            {
                updateRenderModePopup();
                updateRendSelectionCombo();
            }
        }
    }

    /**
     * method which reacts on changed modules
     *
     * this method adjusts the corresponding panels
     *
     * @param event module change event
     */
    public void moduleChangePerformed(ModuleChangeEvent event)
    {
        int changeID = event.getID();
        boolean select = event.on();

        if(changeID == ModuleChangeEvent.MODULE_CHANGED)
        {
            // Any module change ends open edits in all editors and clears the current object,
            // whether this UI is gaining or losing focus.
            m_NerveEditor.conclude();
            if(m_ImplantEditor != null)
                m_ImplantEditor.conclude();
            m_PanoramaEditor.conclude();
            m_Controller.setDefaultEditState(getUIKey());
            m_CurrentModel2D = null;

            String keyOfView = event.getModuleKey();
            if(m_RendereringEnabled)
            {
                // The renderer panel is shared between UIs: it is added to m_PanelR when this UI
                // becomes active and removed when another does, since a Swing component has only
                // one parent.
                if(this.getUIKey().equals(keyOfView))
                {
                    m_PanelR.add(m_RendererPanel);
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                    m_Selected = true;
                    // Generation is switched on only when an image is loaded.
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    m_Controller.moduleVisible(getUIKey());
                    resetRendererSize();

                    // Divider sizes are initialised only on the first activation; later visits
                    // keep whatever the user left.
                    if(m_FirstVisit)
                    {
                        // initialize divider locations
                        setSizes();
                        m_FirstVisit = false;
                    }
                    resetRendererSize();

                    updateRendButtonStates();
                    updateRendSliderValues();
		    m_ProfaceObjGrp.updateProfaceButtonStates();
                    updateRenderingPlaneVisibility();
                    setFocusThresholdSlider();
                     
                }
                else
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel);
                }
            }
            else
            {
                // Without rendering, only the selection flag, generation and first-visit sizing
                // apply. Saved positions below zero mean unset and get defaults of half height,
                // half width and width/1.4 before setSizes runs.
                if(this.getUIKey().equals(keyOfView))
                {
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    if(m_FirstVisit)
                    {
                        // initialize divider locations
                        if(m_PrevCenterLocation < 0)
                        {
                            m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
                        }
                        setSizes();
                        m_FirstVisit = false;
                    }
                }
                else
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                }
            }
        }
    }

    /**
     * method which reacts on changed images
     *
     * @param event image change event
     */
    public void imageChangePerformed(ImageChangeEvent event)
    {
        int changeID = event.getID();
        if(changeID == ImageChangeEvent.VIEWS_CHANGED)
        {
            // Stored views changed, so the current object is cleared before the annotation and
            // view lists are rebuilt.
            setCurrentModel2D(null);
            updateViews();
        }
        else if(changeID == ImageChangeEvent.STORE_VIEW)
        {
            // gets the orientation of the current voxel cube.
            CView3d view = m_Orientations[0].getView(this);
            // STORE_VIEW saves the workspace as type 5, the type setStoredValues looks for, under
            // a name whose module token is this UI's key.
            view.setViewName(":" + getUIKey());
            view.setViewType(5);
            // after view settings were added there is also more information available, so add them.
            LinkedList attrib = getViewAttributes(view.getViewID(), false);
            // Fresh attributes come first and the view's existing ones are appended, without
            // render settings.
            LinkedList existingAttributes = view.getViewAttributes();
            if(existingAttributes != null)
                attrib.addAll(existingAttributes);
            view.setViewAttributes(attrib);

            // The view is stored for cube 0 as type 5.
            m_ImageController.addVoxelCubeView(0, view, 5);

            // Divider positions are saved to local settings 26, 27 and 28 with implants and 23, 24
            // and 25 without; setSizes reads the same ids back. A location of -1 is not saved.
            int location = m_CenterPanel.getDividerLocation();
            if(location > -1)
            {
                if(m_ImplantEnabled)
                    m_ImageController.setLocalSettingValue(26, location);
                else
                    m_ImageController.setLocalSettingValue(23, location);
            }
            location = m_UpperPanel.getDividerLocation();
            if(location > -1)
            {
                if(m_ImplantEnabled)
                    m_ImageController.setLocalSettingValue(27, location);
                else
                    m_ImageController.setLocalSettingValue(24, location);
            }
            // The lower pane exists only with a renderer.
            if(m_LowerPanel != null)
            {
                location = m_LowerPanel.getDividerLocation();
                if(location > -1)
                {
                    if(m_ImplantEnabled)
                        m_ImageController.setLocalSettingValue(28, location);
                    else
                        m_ImageController.setLocalSettingValue(25, location);
                }
            }
        }
        else if(changeID == ImageChangeEvent.CLEAR_IMAGE)
        {
            int cubeNumber = event.getCubeId();
            // Only clearing cube 0 resets the profaces, the controller data for this UI and the
            // tool panels.
            if(cubeNumber == 0)
            {
                m_ImageController.clearProfaceElements();
                m_ProfaceObjGrp.updateProfaces(null);
                m_Controller.clearData(getUIKey(), cubeNumber);    
                closeAllPanels();
            }
        }
        else if(changeID == ImageChangeEvent.OPEN_IMAGE || changeID == ImageChangeEvent.INIT_DONE)
        {
            // set values
            int window = m_ImageController.getWindowValue() / 16;
            // Current values get the same division by 16 before reaching the sliders.
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            // The whole UI is rebuilt for the opened image, and renderer buttons are refreshed
            // only when a renderer exists.
            setImageVisible();
            if(m_RendererPanel != null)
                updateRendButtonStates();
        }
        else if(changeID == ImageChangeEvent.LOOKUP_TABLE_CHANGED)
        {
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            // A lookup change also tells the controller, after the sliders are synced, so this
            // UI's panels can redraw.
            m_Controller.lookupTableChanged(getUIKey());
        }
        else if(changeID == ImageChangeEvent.RESET_CURSOR)
        {
            resetCursor();
        }
    }

    /**
     * resets the size of the renderer canvas after maximize/restore
     */
    private void resetRendererSize()
    {
        // A maximized renderer gets a square canvas 8 pixels shorter than the center pane.
        // Otherwise the canvas fills the lower-right area left by the saved dividers, less 30
        // pixels each way: a 1200 by 900 pane with the lower divider at 800 and the center at 450
        // gives 370 by 420.
        if(m_IsMaximized)
        {
            // set new canvas size and draw canvas
            int maxHeight = m_CenterPanel.getHeight() - 8;

            m_RendererPanel.setCanvasSize(new Dimension(maxHeight, maxHeight));
	    m_RendererPanel.setIsMaximized(true);
			
        }
        else
        {
            int width = (m_CenterPanel.getWidth() - m_PrevLowerLocation - 30);
            int height = (m_CenterPanel.getHeight() - m_PrevCenterLocation - 30);

            m_RendererPanel.setCanvasSize(new Dimension(width, height));
            m_RendererPanel.setVisible(true);
	    
            m_RendererPanel.setIsMaximized(false);
        }
    }

     /**
     * restores rendered image window for a separate window
     */
    private void restoreRenderer()
    {
        // A negative saved center location means nothing was saved yet, so all three defaults are
        // derived from the pane size first.
        if(m_PrevCenterLocation < 0)
        {
            m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
        }

        m_IsMaximized = false;

        // The canvas is sized from the saved dividers before those dividers are reapplied.
        int width = (m_CenterPanel.getWidth() - m_PrevLowerLocation - 30);
        int height = (m_CenterPanel.getHeight() - m_PrevCenterLocation - 30);
        m_RendererPanel.setCanvasSize(new Dimension(width, height));

        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);

	m_RendererPanel.setIsMaximized(false);	
    }

    /**
     * sizes the divider position when panel is interacting with a different panel
     */
    public void setSizes()
    {
        Dimension panelSize = m_Img3DModule.getMaxSize();
        int height = panelSize.height;
        // The split panes get the module's maximum size minus the fixed control column width; the
        // control entries are limited to the full height.
        int width = panelSize.width - m_ControlPanelWidth;
        Dimension size;
        size = new Dimension(width, height);
        m_CenterPanel.setPreferredSize(size);
        m_CenterPanel.setMaximumSize(size);

        m_PanelFiFo.setMaxSize(height);
        updateObjectBrowserSize();
        int defCenterLoc, defUpperLoc, defLowerLoc;

        // adjust size of divider, when panel gets enlarged
        if(height > 0)
        {
            // Divider layout runs only once the module reports a positive height, and
            // setDividerLocations runs before any saved position is applied.
            setDividerLocations();

            // Unset previous locations get half the height, half the width and width/1.4, so a
            // 1400 by 800 area gives 400, 700 and 1000.
            if(m_PrevCenterLocation < 0)
            {
                m_PrevCenterLocation = height / 2;
                m_PrevUpperLocation = width / 2;
                m_PrevLowerLocation = (int)(width / 1.4);
            }
            // Saved positions are read from the same local setting ids that imageChangePerformed
            // writes, falling back to the halves. A saved center position at its maximum means the
            // lower pane is hidden, so the renderer toggle is cleared and entry 5 or 4 is closed.
            if(m_ImplantEnabled)
            {
                defUpperLoc = CLocalSettings.getIntVal(27, width / 2);
                defCenterLoc = CLocalSettings.getIntVal(26, height / 2);

                if(defCenterLoc == m_MaxCenterLocation)
		{
		    m_ShowRendButton.setSelected(false);
                    m_PanelFiFo.close(5);
		}
            }
            else
            {
                defUpperLoc = CLocalSettings.getIntVal(24, width / 2);
                defCenterLoc = CLocalSettings.getIntVal(23, height / 2);

		if(defCenterLoc == m_MaxCenterLocation)
		{
		    m_ShowRendButton.setSelected(false);
                    m_PanelFiFo.close(4);
		}
            }

            m_UpperPanel.setDividerLocation(defUpperLoc);
            // The last divider location is where one-touch expansion returns to, so it is set to
            // the previous location rather than the current one.
            m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);

            m_CenterPanel.setDividerLocation(defCenterLoc);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);

	    if(panoramicIsMaximized())
            {
                // Add the maximize Button
                m_PanelPS.setMaximizeButtonState(true);
	    }
	    else if(axialIsMaximized())
            {
                // Add the maximize Button
                m_PanelAS.setMaximizeButtonState(true);
	    }

            if(m_RendererPanel != null)
            {
                // The lower divider defaults to width/1.4, or 1000 for a 1400-pixel width. If it
                // sits at its maximum it hides the renderer, so the toggle is cleared and, with
                // rendering on, the entry is closed.
                defLowerLoc = CLocalSettings.getIntVal(m_ImplantEnabled ? 28 : 25,
                                                       (int)(width / 1.4));

                m_LowerPanel.setDividerLocation(defLowerLoc);

                if(defLowerLoc == m_MaxLowerLocation)
                {
                    m_ShowRendButton.setSelected(false);
                    if(m_RendereringEnabled)
                        m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
                }

                m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
                // The three divider listeners are attached only here and only with a renderer.
                m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

		if(crossSecIsMaximized())
                {
                    // Add the maximize Button
                    m_PanelSS.setMaximizeButtonState(true);
		}
		else if(rendIsMaximized())
		{
		    // A maximized renderer restored from settings is flagged the same way the maximize
		    // action flags it.
		    m_IsMaximized = true;
		    m_RendererPanel.setIsMaximized(true);
		    m_ShowRendButton.setSelected(true);
		}

                m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
                m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
            }
            else if(defCenterLoc == m_MinCenterLocation)
            {
                // Without a renderer, a center divider at its minimum means the cross sections
                // fill the view, so their maximize button is shown.
                m_PanelSS.setMaximizeButtonState(true);
            }

            // make sure, layout is not messed up
            validate();
        }
    }
    
    /**
     * Defines the mouse cursor to its default shape.
     */
    private void resetCursor()
    {
        // A null cursor makes each component use its parent's cursor again.
        setCursor(null);
        m_PanelSS.setCursor(null);
        m_PanelPS.setCursor(null);
        m_PanelAS.setCursor(null);
    }

    /**
     * gets the current image
     *
     * @return the displayed image
     */
    public CImage getCurrentImage()
    {
        return m_ImageController.getCImage();
    }

    /**
     * sets interface to visible state for current image and triggers image refresh
     */
    protected void setImageVisible()
    {
        // Everything except the proface update below needs a loaded image.
        if(m_ImageController.imageAvailable())
        {
            // Generation stays off while sizes, data, the stored view and annotation views are
            // rebuilt. setStoredValues calls setView without restoring generation, so this method
            // is where generation comes back on.
            m_Controller.setGenerationState(getUIKey(), false);

            double pixelSize = m_ImageController.getPixelSizeMM();
            // A pixel size of zero or less is ignored and the previous value stays.
            if(pixelSize > 0 && pixelSize != m_PixelSize)
            {
                m_PixelSize = pixelSize;
            }

            // update size of 2D panels
            setSizes();
            // reset slices and data
            m_Controller.resetData(getUIKey());

            //this has to be before updateViews() !!!!
            setStoredValues();
            
            // The stored workspace view is applied before the annotation views are collected here.
            updateViews();

	    // The control entries open only after a successful image setup.
	    openDefaultPanels();

            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }

	// update profaces
        if(m_ImageController.getProfaceElements() == null || m_ImageController.getProfaceElements().size() == 0)
	    m_ImageController.createProfaceElements();
	// Proface elements are created when the list is missing or empty, even without a loaded image,
	// and the browser group always receives the current list.
	m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
    }

    /**
     * init drawing mode
     */
    public void setDefaultEditState()
    {
        m_Controller.setDefaultEditState(getUIKey());
    }

    /**
     * updates annotations
     *
     * inits annotation list with all annotations the present image
     */
    public void updateViews()
    {
        // get list of annotations of curreent image
        CImage data = m_ImageController.getCImage();
        // Without an image nothing is updated, and the browsers keep their previous contents.
        if(data != null)
        {
            // Annotation views are matched to annotations and kept one per annotation number. Type
            // 1 views for cross sections go to a separate list for the views browser.
            LinkedList annotationList = data.getActiveCAnnotations();
            Hashtable<CView3d, CAnnotation> viewList = new Hashtable<CView3d, CAnnotation>();
            Vector<CView3d> genericList = new Vector<CView3d>();

            // collect all views and match them with annotations
            LinkedList viewAttr = data.getActive3DViews();

	    m_Controller.setViews(getUIKey(), viewAttr);

            Iterator viewIt = viewAttr.iterator();
            while(viewIt.hasNext())
            {
                CView3d element = (CView3d)viewIt.next();
                // if it is an annotation view
                if(element.getViewType() == 4)
                {
                    // check if there are annotations
                    if(annotationList != null)
                    {
                        // get view ID if the view
                        int viewID = element.getViewID();
                        // get CIew name and split up into number and type of view
                        String[] tokens = element.getViewName().split(":");
                        // Annotation view names read "number:key:...". Names with fewer than three
                        // tokens are only reported and skipped, and only cross-section keys are
                        // matched.
                        if(tokens.length > 2)
                        {
                            // get module key
                            String type = tokens[1];
                            if(Constant3D.keyOfCrossSec(type))
                            {
                                int number = Integer.parseInt(tokens[0]);
                                CAnnotation annotation = null;

                                // try to match through view ID, search through all annotations
                                // and check if the IDs are the same
                                if(viewID != 0)
                                {
                                    // The first pass matches by view id; an id of 0 on either side
                                    // never counts as a match.
                                    Iterator stepIt = annotationList.iterator();
                                    while(stepIt.hasNext())
                                    {
                                        CAnnotation next = (CAnnotation)stepIt.next();
                                        int id = next.getAnnotation().getViewID();
                                        // ok, we found the match
                                        if(id != 0 && viewID == id)
                                        {
                                            annotation = next;
                                            break;
                                        }
                                    }
                                }

                                // if we could not match view and annotation through ID, so try with number
                                if(annotation == null)
                                {
                                    // try to match through number
                                    Iterator stepIt = annotationList.iterator();
                                    // The fallback matches by annotation number and skips
                                    // annotations with status 3. The first number match ends the
                                    // search either way: a matching update date accepts the
                                    // annotation, a differing one marks the view with status 3 and
                                    // leaves it unmatched.
                                    while(stepIt.hasNext())
                                    {
                                        CAnnotation next = (CAnnotation)stepIt.next();
                                        // check if we found something
                                        if(next.getAnnotationNumber() == number && next.getStatus() != 3)
                                        {
                                            // check if the date matches
                                            if(next.getAnnotation().getUpdatedDate() == element.getView3d().getUpdatedDate())
                                            {
                                                // yupp, data matches
                                                annotation = next;
                                            }
                                            else
                                            {
                                                element.setStatus(3);
                                            }
                                            break;
                                        }
                                    }
                                }

                                // ok we have an annotation, so add it to the viewList
                                if(annotation != null)
                                {
                                    // An annotation can own only one view. If an earlier view
                                    // already holds this number, that view leaves the map, both
                                    // views get status 3, the annotation is marked deleted, and
                                    // the new view is not added either.
                                    int annotationNumber = annotation.getAnnotationNumber();
                                    boolean newAnnotation = true;
                                    CView3d deleteView = null;
                                    // check if the view is already in the viewList
                                    // and mark the older one as delete if needed.
                                    for(CView3d key : viewList.keySet())
                                    {
                                        if(viewList.get(key).getAnnotationNumber() == annotationNumber)
                                        {
                                            newAnnotation = false;
                                            deleteView = key;
                                            break;
                                        }
                                    }
                                    // No view for the annotation, so add it to view list
                                    if(newAnnotation)
                                        viewList.put(element, annotation);

                                    // we already have an annotation, so remove the older view and mark both as deleted
                                    if(deleteView != null)
                                    {
                                        viewList.remove(deleteView);
                                        deleteView.setStatus(3);
                                        annotation.setDeleted();
                                        element.setStatus(3);
                                    }
                                }
                            }
                        }
                        else
                        {
                            System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + element.getViewName());
                            // not of importance so rather just proceed
                        }
                    }
                }
                // stored views of the cross sections
                else if(element.getViewType() == 1)
                {
                    // Type 1 views count only when their name has a second token that is a
                    // cross-section key.
                    String[] tokens = element.getViewName().split(":");
                    if(tokens.length > 1)
                    {
                        String type = tokens[1];
                        if(Constant3D.keyOfCrossSec(type))
                            genericList.add(element);
                    }
                }
            }

            // update annotation object browser
            m_Controller.setAnnotations(getUIKey(), viewList);
            // The same map goes to the controller and to the annotation browser, so both see the
            // same matches.
            m_AnnotationObjBGrp.updateAnnotations(viewList);

            // The views browser gets only the user-stored cross-section views, then the browser is
            // resized for the new entries.
            m_ViewObjBGrp.updateViews(genericList);

            // update object browser
            updateObjectBrowserSize();
        }
    }

    /**
     * sets the view state for the UI
     *
     * @param newVisibility if true, all elements are set to visible mode
     */
    public void setVisible(boolean newVisibility)
    {
        super.setVisible(newVisibility);
    }

    /**
     * gets slice view for the given slice
     *
     * @param  obj direction
     * @return always null
     */
    public SlicePanel getPanel(Object obj)
    {
        // This overload always answers null; the string overload further down returns actual
        // panels.
        return null;
    }

    /**
     * gets slice of given orientation
     *
     * @param  obj direction
     * @return slice for given direction
     */
    public int getSlice(Object obj)
    {
        // The cross-section slice is fractional and rounded half up: 12.5 gives 13 and 12.4 gives
        // 12. Directions are compared by identity with the CubeOrientation constants, and anything
        // else throws IllegalArgumentException.
        if(obj == CubeOrientation.DIR_X)
        {
            return (int)(m_PanelSS.getSlice() + 0.5);
        }
        if(obj == CubeOrientation.DIR_Y)
        {
            return m_PanelPS.getSlice();
        }
        if(obj == CubeOrientation.DIR_Z)
        {
            return m_PanelAS.getSlice();
        }
        throw new IllegalArgumentException();
    }

    /**
     * gets the help code
     *
     * @return help code
     */
    public int getHelpCode()
    {
	// The help code depends only on whether implant tools are enabled.
	return m_ImplantEnabled ? 570 : 560;
    }
   
    /**
     * Creates panel with slider and buttons for contrast and brightness adjustment
     *
     * @return adjust panel
     */
    protected JPanel createAdjustPanel()
    {
        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

	// Sliders come first, then a 14-pixel gap, then the centered button row.
	adjustPanel.add(createAdjustPanelSliders());

        // initialize buttons
        JPanel buttonBase = createAdjustButtonPanel(); 
        adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));
        adjustPanel.add(buttonBase);
        buttonBase.setAlignmentX(Component.CENTER_ALIGNMENT);
        return adjustPanel;
    } 

    /**
     * Creates panel with buttons.
     *
     * @return base panel
     */
    protected JPanel createAnnotationToolPanel()
    {
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	basePanel.setOpaque(false);
        basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        basePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        LinkedList panelElements = createAnnotationButtons();
        JPanel controlBox = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	controlBox.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

	JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	// The buttons are laid out one more per row than the toolkit default.
	UITools.addButtonsToPanel(buttonPanel, panelElements, 1+UITools.DEFAULT_BUTTONS_PER_ROW);
	buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	controlBox.add(buttonPanel);
	buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

	basePanel.add(controlBox);
        return basePanel;
    }

    /**
     * collects buttons and puts them on a vector
     *
     * @return buttons for a button panel described in a vector
     */
    protected LinkedList<AbstractButton> createAnnotationButtons()
    {
        // The superclass buttons come first and the nerve draw toggle is appended.
        LinkedList list = super.createAnnotationButtons();
        // button for drawing nerves
        m_DrawButton = (JToggleButton)ButtonFactory.createTbButton(
                                                                   new AbstractAction()
                                                                   {
                                                                       public void actionPerformed(ActionEvent e)
                                                                       {
                                                                           // The toggle's state after the click goes straight
                                                                           // to the controller, which switches nerve drawing on
                                                                           // or off to match.
                                                                           if(!((JToggleButton)e.getSource()).isSelected())
                                                                               m_Controller.setNerveDrawing(getUIKey(), false);
                                                                           else
                                                                               m_Controller.setNerveDrawing(getUIKey(), true);

                                                                       }
                                                                   }, ResImg3D.loadIcon("i_draw_nerve.png"),
 							   ResImg3D.loadIcon("i_draw_nerve_h.png"),
							   ResImg3D.loadIcon("i_draw_nerve_s.png"),
							   ResImg3D.L_DRAW_NERVE, true);

        // The same button object also goes into the popup list, so toolbar and popup share one
        // selection state.
        list.add(m_DrawButton);

	// register in popup
        m_PopupAnnotationButtonList.add(m_DrawButton);

	return list;
    }
    

    /**
     * shows renderer canvas
     *
     * @param value if true, 3D renderer canvas is shown
     */
    protected void onShowRenderer(boolean value)
    {
	// Showing or hiding the renderer always ends any maximized layout and clears every maximize
	// button first.
	m_RendererPanel.setIsMaximized(false);
	m_IsMaximized = false;	 
	m_PanelSS.setMaximizeButtonState(false);
	m_PanelPS.setMaximizeButtonState(false);
	m_PanelAS.setMaximizeButtonState(false);
	
	if(value)
        {
	    // A center divider at its maximum hides the lower pane, so it goes back to the saved
	    // location, or to half the height when the saved one is also the maximum. The lower
	    // divider is handled the same way with width/1.4.
	    if(m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
            {
                if(m_PrevCenterLocation == m_MaxCenterLocation)
                    m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            }
            if(m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
            {
                if(m_PrevLowerLocation == m_MaxLowerLocation)
                    m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
                m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            }

            // The settings panel, the renderer and control entry 5, or 4 without implants, are
            // shown together.
            m_RendPanel.setVisible(true);
            m_RendererPanel.setVisible(true);
            m_PanelFiFo.open(m_ImplantEnabled ? 5 : 4);
        }
	else
	{
	    // divider was moved to the max, so save current value
	    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
	    // Hiding saves the current lower divider for the next show and moves the divider to its
	    // maximum, covering the renderer.
	    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
	    m_RendPanel.setVisible(false);
	    m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
	}    
    }

    /**
     * checks if axial images are maximized
     *
     * @return true if axial images are maximized
     */
    private boolean axialIsMaximized()
    {
        // Each view's maximized layout is a pair of divider positions. Axial is center max with
        // upper max, panoramic is center max with upper min, cross sections are center min with
        // lower max, and the renderer is center min with lower min.
        if(m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
           m_UpperPanel.getDividerLocation() == m_MaxUpperLocation)
            return true;
        return false;
    }
    /**
     * checks if panoramic images are maximized
     *
     * @return true if panoramic images are maximized
     */
    private boolean panoramicIsMaximized()
    {
        if(m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
           m_UpperPanel.getDividerLocation() == m_MinUpperLocation)
            return true;
        return false;
    }
    /**
     * checks if crossSecs images are maximized
     *
     * @return true if cross sectional images are maximized
     */
    private boolean crossSecIsMaximized()
    {
        if(m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
           m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
            return true;
        return false;
    }
    /**
     * checks if rendering window is maximized
     *
     * @return true if rendering window is maximized
     */
    private boolean rendIsMaximized()
    {
        if(m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
           m_LowerPanel.getDividerLocation() == m_MinLowerLocation)
            return true;
        return false;
    }
    /**
     * updates the visibility of the scroll bars and the renderer according to the divider positions
     */
    private void setScrollBarVisibleState()
    {
	// make all scroll bars visible
        m_PanelAS.setScrollBarVisible(true);
	// Every list and the renderer start visible, then each divider at an extreme hides what it
	// covers. This is called only from the divider listeners, which exist only with a renderer, so
	// the lower pane is present.
	m_PanelPS.setScrollBarVisible(true);
	m_PanelSS.setScrollBarVisible(true);
        if(m_RendererPanel != null)
            m_RendererPanel.setVisible(true);

	// A center divider at its minimum hides the upper lists' scroll bars; at its maximum it hides
	// the lower list's scroll bar and the renderer.
	if(m_CenterPanel.getDividerLocation() == m_MinCenterLocation)
        {
	    m_PanelPS.setScrollBarVisible(false);
	    m_PanelAS.setScrollBarVisible(false);
	}
        if(m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
        {
            m_PanelSS.setScrollBarVisible(false);
            m_RendererPanel.setVisible(false);
        }
        // An upper divider at its minimum covers the axial list, and at its maximum the panoramic
        // list.
        if(m_UpperPanel.getDividerLocation() == m_MinUpperLocation)
            m_PanelAS.setScrollBarVisible(false);
        if(m_UpperPanel.getDividerLocation() == m_MaxUpperLocation)
            m_PanelPS.setScrollBarVisible(false);
	if(m_LowerPanel.getDividerLocation() == m_MinLowerLocation)
        {
            m_PanelSS.setScrollBarVisible(false);
        }
        if(m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
        {
            m_RendererPanel.setVisible(false);
        }
    }
    
        /**
     * set Visibility of rendering planes
     */
    protected void updateRenderingPlaneVisibility()
    {
        // The combined XYZ button reads as selected only when all three plane buttons are
        // selected.
        m_RendererPanel.onShowCrossSectionPlanes(m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(), m_ButtonZPlane.isSelected());
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }
    
    /**
     * sets printable panels
     */
    protected void setPrintablePanels()
    {
        // Each group is added only when its pane is not collapsed by a divider, and the boolean
        // flags passed to the dialog differ per group.
        m_ViewSaveDlg.setActionController(m_Controller);
	if(m_CenterPanel.getDividerLocation() != m_MinCenterLocation && m_UpperPanel.getDividerLocation() != m_MinUpperLocation)
	    m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
	if(m_CenterPanel.getDividerLocation() != m_MinCenterLocation && m_UpperPanel.getDividerLocation()!= m_MaxUpperLocation)
	    m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), true, true, false, false);
	if(m_RendererPanel == null)
	{
	    if(m_CenterPanel.getDividerLocation() != m_MaxCenterLocation)
                m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
	}
	else
	{
	    // The renderer case uses its own extremes: 1, and the pane width minus the divider size
	    // minus 1, so a 1000-pixel pane with an 8-pixel divider gives 991.
	    int minLowerLoc = 1, maxLowerLoc = m_LowerPanel.getWidth() -  m_LowerPanel.getDividerSize() - 1;
	    if(m_CenterPanel.getDividerLocation() != m_MaxCenterLocation && m_LowerPanel.getDividerLocation() != minLowerLoc)
		m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
	    if(m_CenterPanel.getDividerLocation() != m_MaxCenterLocation && m_LowerPanel.getDividerLocation() != maxLowerLoc)
	    {
		// The renderer is added as a one-element group after a cast to IPrintablePanel.
		IPrintablePanel[] panel = new IPrintablePanel[1];
		panel[0] = (IPrintablePanel)m_RendererPanel;
		m_ViewSaveDlg.addPanelGroup(panel, 1, false, false, true, false);
	    }
	}

        m_ViewSaveDlg.setupDialog();
    }
    

    /**
     * gets all views related to this UI
     *
     * @param views     list with all views to be considered
     * @param popupMenu add menu to be updated
     * @param addAll    decides if menu item for deleting all views should be added
     */
    public void setViews(LinkedList<CView3d> views, JPopupMenu popupMenu, boolean addAll)
    {
        // separatorNeeded stays nonzero until the first group is added, and every later group gets
        // a separator first. So a menu with only "CP" items has no separator, while user and "CC"
        // items get one between them.
        int separatorNeeded = 3;
        JRadioButtonMenuItem item;
        String name = null, filterKey = null;
        CView3d element;
        Hashtable<String, Vector<JRadioButtonMenuItem>> itemList = new  Hashtable<String, Vector<JRadioButtonMenuItem>>();

        Iterator it = views.iterator();
        // Go Through all views of the current image
        while(it.hasNext())
        {
            element = (CView3d)it.next();
            int viewType = element.getViewType();
            boolean addOption = false;
            // Annotation views named "number:key:name" become entries such as "number <module
            // label>: name", grouped by key; any other key is skipped.
            if(viewType == 4)
            {
                String[] tokens = element.getViewName().split(":");
                // something like "key:moduleKey:name"
                filterKey = tokens[1];
                if(filterKey.equals("CA"))
                {
                    filterKey = "CA";
                    name = tokens[0] + " " + ResImg3D.L_AXIAL + ": " + tokens[2];
                    addOption =  true;
                }
                else if(filterKey.equals("CP"))
                {
                    filterKey = "CP";
                    name = tokens[0] + " " + ResImg3D.L_PANORAMIC + ": " + tokens[2];
                    addOption = true;
                }
                if(filterKey.equals("CC"))
                {
                    filterKey = "CC";
                    name = tokens[0] + " " + ResImg3D.L_CROSS_SECTION + ": " + tokens[2];
                    addOption = true;
                }
            }
            else if(viewType == 1)
            {
                // Type 1 views are user views and are listed only when their second name token
                // equals this UI's key; the entry shows the first token.
                filterKey = "user";
                String[] tokens = element.getViewName().split(":");
                if(tokens.length > 1)
                {
                    // check if module key matches 
                    if(tokens[1].equals(getUIKey()))
                    {
                        name = tokens[0];
                        addOption = true;
                    }
                }
            }

            if(addOption)
            {
                // make it final for anonymous class
                final CView3d menuview = element;

                // ok let's add the a view to the menu
                // two different actions: 
                // a) delete view (if addAll is true)
                // b) set view to UI
                final AbstractAction action;
                // With addAll each entry deletes its view, and the name is recorded in
                // m_DeleteAllCollection for the delete-all item. Otherwise an entry applies the
                // view with contrast and restores generation afterwards.
                if(addAll)
                {
                    m_DeleteAllCollection.add(menuview.getViewName());
                    action = new AbstractAction(name)
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                deleteView(menuview);
                            }
                        };
                }
                else
                {
                    action = new AbstractAction(name)
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                setView(0, menuview, true, true);
                            }
                        };
                }
                // create JMenutItem with the action itself
                item = new JRadioButtonMenuItem(action);

                // Items are grouped in a table by key, so the menu can be built in a fixed order
                // below whatever order the views arrive in.
                if(filterKey != null)
                {
                    Vector<JRadioButtonMenuItem> items = null;
                    if(!itemList.containsKey(filterKey))
                    {
                        items = new Vector<JRadioButtonMenuItem>();
                        itemList.put(filterKey, items);
                    }
                    else
                    {
                        items = itemList.get(filterKey);
                    }
                    items.add(item);
                }
            }
        }

        // check for user items
        String key = "user";
        // The menu order is user views first, then axial, panoramic and cross-section annotation
        // views.
        if(itemList.containsKey(key))
        {
            separatorNeeded = 0;
            for(JRadioButtonMenuItem menuItem : itemList.get(key))
            {
                popupMenu.add(menuItem);
            }
        }

        // Annotations
        key = "CA";
        if(itemList.containsKey(key))
        {
            if(separatorNeeded == 0)
                popupMenu.addSeparator();
            separatorNeeded = 0;
            for(JRadioButtonMenuItem menuItem : itemList.get(key))
                popupMenu.add(menuItem);
        }
        key = "CP";
        if(itemList.containsKey(key))
        {
            if(separatorNeeded == 0)
                popupMenu.addSeparator();
            separatorNeeded = 0;
            for(JRadioButtonMenuItem menuItem : itemList.get(key))
                popupMenu.add(menuItem);
        }
        key = "CC";
        if(itemList.containsKey(key))
        {
            if(separatorNeeded == 0)
                popupMenu.addSeparator();
            separatorNeeded = 0;
            for(JRadioButtonMenuItem menuItem : itemList.get(key))
                popupMenu.add(menuItem);
        }

        // only add delete all to all views
        if(addAll && m_DeleteAllCollection.size() > 0)
            addDeleteAllMenuItem(popupMenu);
    }

    /**
     * gets called when measuring mode changes
     *
     * @param on   if true, tools are enabled
     * @param mode abstract measurement mode
     */
    public void onMeasureMode(boolean on, int mode)
    {
        // Open edits in all three editors are ended before the measuring mode changes.
        if(m_ImplantEditor != null)
            m_ImplantEditor.conclude();
        m_NerveEditor.conclude();
        m_PanoramaEditor.conclude();
        super.onMeasureMode(on, mode);
    }

    /**
     * Shows the cube range dialog
     *
     * @param e action event (unused)
     */
    protected void onCubeDividerDialog(ActionEvent e)
    {
        // fill image slice
        Thread worker = new Thread(new Runnable()
            {
                // Runs off the calling thread, so waiting for panoramic regeneration does not hold
                // up the caller.
                public void run()
                {
                    // The loop repeats only after an exception; a normal pass shows the dialog and
                    // breaks.
                    while(true)
                    {
                        try
                        {
                            // wait until the panoramic regeneration is finished
                            while(m_PanelPS.regenInProgress())
                            {
                                // Polls every 50 ms until the panoramic list reports no
                                // regeneration in progress, then passes the full-size image, the Z
                                // size and the data range to the dialog.
                                Thread.sleep(50);
                            }
                            m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeFastImage(), null, m_ImageController.getSizeZ(), 
                                                      m_Controller.getDataRangeMin(getUIKey()), m_Controller.getDataRangeMax(getUIKey()));
                            LoginDialog.centerOnComponent(SectionUI.this, m_CubeDividerDlg);
                            m_CubeDividerDlg.setVisible(true);
                            // The range button is cleared whatever the dialog returns.
                            if(m_CubeDividerDlg.getReturnValue() == 0)
                            {
                                m_CubeRangeDlgButton.setSelected(false);
                            }
                            else
                            {
                                m_CubeRangeDlgButton.setSelected(false);
                            }
                            break;
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace(System.out);
                        }
                    }
                }
            });

        // change prio to one down but make sure it does not fall below 1
        int prio = Thread.currentThread().getPriority() - 1;
        // The worker runs one below the caller's priority but never below 1: priority 5 gives 4,
        // and priority 1 stays 1.
        worker.setPriority(prio > 1 ? prio : 1);
        worker.start();
    }


    /**
     * method which reacts on when user selects a new Panel in the m_RendSelectionPanelCombo
     */
    public void onRendSettingsComboAction()
    {
        String selectedPanel = (String)m_RendSettingsSelectionCombo.getSelectedItem();
	// m_SelectedPanels is rebuilt from the chosen entry, and stays empty when the combo is hidden
	// or has no selection.
	m_SelectedPanels.clear();

        if(m_RendSettingsSelectionCombo.isVisible() && selectedPanel != null)
        {
            // The tissue entries select no panel. "Soft Tissue" disables the brightness and
            // contrast controls; every other choice enables them.
            if(selectedPanel == "Hard Tissue")
            {
                // set everything to default settings
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
                System.out.println("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
            }
            else if(selectedPanel == "Soft Tissue")
            {
                m_RendBrightnessSlider.setEnabled(false);
                m_RendBrightnessLabel.setEnabled(false);
                m_RendContrastSlider.setEnabled(false);
                m_RendContrastLabel.setEnabled(false);
		System.out.println("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
            }
            else if(selectedPanel == "All Panoramics")
            {
                System.out.println("SectionUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: "
                                   + m_PanelPS.getVisiblePanelPositions().size());
                // "All Panoramics" collects the positions of all visible panoramic panels that
                // render, skipping no-render and autofocus modes, which are the same panels
                // updateRendSelectionCombo lists.
                ArrayList<Integer> m_VisiblePanels = m_PanelPS.getVisiblePanelPositions();

                for(Integer currentPosition : m_VisiblePanels)
                {
                    PanoramicPanel currentPanel = m_PanelPS.getVisiblePanelById(currentPosition);
                    RenderMode currentRendMode = currentPanel.getRendMode();

                    System.out.println("SectionUI - RendSettingsSelectionCombo() ALL: check id: " + currentPanel.getPosition() +
                                       " title: " + currentPanel.getPanelTitle() + " rendMode:" + currentRendMode);

                    if(currentRendMode != RenderMode.REND_NOREND && currentRendMode != RenderMode.REND_AUTOFOCUS)
                    {
                        System.out.println("PanoramicScrollPanel - RendSettingsSelectionCombo()  ALL: add id: " + currentPanel.getPosition() +
                                           " title: " + currentPanel.getPanelTitle());
                        m_SelectedPanels.add(currentPanel.getPosition());
                    }
                }
                // set everything to default settings
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            }
            else
            {
                System.out.println("SectionUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + selectedPanel);
                // get PanoramicPanel that equals selectedPanel = panel.getPanelTitle()
                ArrayList<Integer> m_VisiblePanels = m_PanelPS.getVisiblePanelPositions();

                // A single panel is found by exact title, and only the first match is used.
                for(Integer currentPosition : m_VisiblePanels)
                {
                    PanoramicPanel currentPanel = m_PanelPS.getVisiblePanelById(currentPosition);
                    if(currentPanel.getPanelTitle().compareTo(selectedPanel) == 0)
                    {
                        System.out.println("SectionUI - RendSettingsSelectionCombo()  add id: " + currentPanel.getPosition() +
                                           " title: " + currentPanel.getPanelTitle());
                        m_SelectedPanels.add(currentPanel.getPosition());
                        break;
                    }
                }

                // set everything to default settings
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            }

            // The render sliders are refreshed once the selection has changed.
            updateRendSliderValues();
        }
    }


    /**
     * Rebuilds the render settings combo. It lists the two tissue entries, then the title of each
     * visible panoramic panel whose sub-view render mode is neither no-render nor autofocus, then
     * "All Panoramics" once at least two such panels exist.
     */
    public void updateRendSelectionCombo()
    {
        if(m_RendSettingsSelectionCombo != null)
        {
            // The combo is disabled while its items are replaced.
            m_RendSettingsSelectionCombo.setEnabled(false);

            // save the previous selection
            String previousSelection = (String)m_RendSettingsSelectionCombo.getSelectedItem();

            m_RendSettingsSelectionCombo.removeAllItems();
            m_RendSettingsSelectionCombo.addItem("Hard Tissue");
            m_RendSettingsSelectionCombo.addItem("Soft Tissue");

            m_RendSettingsSelectionCombo.setSelectedIndex(0);

	    ArrayList<Integer> visiblePanels = m_PanelPS.getVisiblePanelPositions();
	

            for(Integer currentPosition : visiblePanels)
            {
                SliceViewOptions opt = m_Controller.getSubSliceViewOptions(currentPosition, "CP");
                if(opt != null)
                {
                    // check if render mode is not No Render or Autofocus
                    RenderMode mode = opt.getRenderMode();
                    if(mode != RenderMode.REND_NOREND && mode != RenderMode.REND_AUTOFOCUS)
                    {
                        // then add to combo sbox
                        m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(currentPosition).getPanelTitle());
                    }
                }
            }

            // More than three items means at least two panel titles; the two tissue entries plus
            // two titles make four and add the combined entry.
            if(m_RendSettingsSelectionCombo.getItemCount() > 3)
            {
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
            }

            // Reset previous selection if still available
            if(m_RendSettingsSelectionCombo.getItemCount() > 2 && previousSelection != null)
            {
                // The previous selection is restored by matching its text. With only the two
                // tissue entries the combo stays at index 0.
                for(int i = 0; i < m_RendSettingsSelectionCombo.getItemCount(); i++)
                {
                    if(((String)m_RendSettingsSelectionCombo.getItemAt(i)).equals(previousSelection))
                    {
                        m_RendSettingsSelectionCombo.setSelectedIndex(i);
                    }
                }
            }
	    
            if(m_RendSettingsSelectionCombo.getItemCount() > 1)
            {
                m_RendSettingsSelectionCombo.setEnabled(true);
            }
            m_RendSettingsSelectionCombo.revalidate();
        }
    }

    /**
     * clears the previous selected panel in the Renderer
     */
    private void clearSelectedRendPanel()
    {
        if(m_RendSettingsSelectionCombo != null)
        {
            m_RendSettingsSelectionCombo.setEnabled(true);
            // Index 0 is "Hard Tissue" after any rebuild by updateRendSelectionCombo.
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
        }
    }

    /**
     * adjusts the rend values of a specific panel
     *
     * @param panelTitle The title of the panel in which the adjustments should be done
     * @param adjId  id of the adjustment
     * @param val  value of the adjustment
     */
    protected void adjustRendOfSelectedPanorama( String panelTitle, int adjId,  double val )
    {

	PanoramicPanel selectedPanel = null;
	selectedPanel = m_PanelPS.getPanelWithTitle( panelTitle );
        
	// No panel with that title means no adjustment is made.
	if(selectedPanel != null)
        {
	    // Obtain the position of the selected panorama
	    ArrayList<Integer> selectedPanorama = new ArrayList<Integer>();
	    // The controller takes a list of panel positions, here holding only the one matching
	    // panel.
	    int posValue = selectedPanel.getPosition();
	    selectedPanorama.add(posValue);
            m_Controller.adjustPanoramaRend("CP", adjId, val, selectedPanorama);
        }
    }
    
    /**
     * get the sub slice view options of a specific panel
     *
     * @param panelTitle The title of the panel in which the adjustments should be done
     * @return sub slice view options
     */
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama( String panelTitle )
    {
	PanoramicPanel selectedPanel = null;
	selectedPanel = m_PanelPS.getPanelWithTitle( panelTitle );
	// Returns null when no panel has that title.
	if(selectedPanel != null)
        {
	    int selPanoramaPosition = selectedPanel.getPosition();
	    return m_Controller.getSubSliceViewOptions(selPanoramaPosition, "CP");
	}
        return null;
    }

    /**
     * returns a string that specifies which flat panel is maximized in case any of them is
     *
     * @return key of a given panel
     */
    public String getMaximizedView()
    {
        // The views are checked in this order, and a maximized renderer is not reported, so it
        // gives an empty string like no maximized view.
        if(axialIsMaximized())
            return "CA";
        else if(panoramicIsMaximized())
            return "CP";
        else if(crossSecIsMaximized())
            return "CC";
        else
            return new String();
    }
    
    public AbstractSlicePanel getPanel(String viewKey)
    {
	// The letter keys map to the cross-section list ("X"), the axial list ("Y") and the panoramic
	// focus panel ("Z"); any other key throws IllegalArgumentException.
	if(viewKey.equals("X"))
	    return m_PanelSS.getPanel();
	if(viewKey.equals("Y"))
	    return m_PanelAS.getPanel();
	if(viewKey.equals("Z"))
	    return m_PanelPS.getFocusPanel();
	throw new IllegalArgumentException();
    }
    
}
