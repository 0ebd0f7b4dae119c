package torrotor.panoramic;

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
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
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
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/** 
# * Starts voxelcube panoramic slices and reconstructions and provides the environment <br>
# 
# */
public class PanoramicUI extends AbstractUI implements ActionModeChangeListener,
                                                       ModuleChangeListener,
                                                       SliceChangeListener
{
    // These panels are for the orthogonal images
    private ScrollPanel          m_PanelAS; // axial
    private ScrollPanel          m_PanelSS; // sagittal

    // Panoramic panel
    private PanoramicScrollPanel m_PanelPS;

    private JPanel               m_PanelR; // Renderer panel
    
    private PropertyChangeListener m_UpperPanelListener;
    private PropertyChangeListener m_LowerPanelListener;
    private PropertyChangeListener m_CenterPanelListener;

    private JPanel               m_BufferPanelLeft;
    private JPanel               m_BufferPanelRight;
    
    // Panoramic control panel and its label
    private JPanel m_PanPanel;
    private JPanel m_PanLabelPanel;
    
    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR );
    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
    
    protected boolean bPanoramicRenderSlidersOn = false;
    boolean cycle = false;
    
    private ArrayList<Integer>  m_SelectedPanels = new ArrayList<Integer>();
    
    /**
    #  * Constructor.  Obtains instance variables and creates the GUI.
    #  * 
    #  * @param parent This is the parent frame of this panel
    #  * @param rendererEnabled States if the 3D plane panel should be visible
    #  * @param rendererPanel  This is the shared renderer between all of the UIs
    #  * @param img3DModule The main module of the application
    #  * @param imageController Controller for the image
    #  * @param actionController Main control for this display
    #  * @param planController   The plan controller running the implanting functions
    #  * 
    #  * 
    */
    public PanoramicUI( JFrame parent, boolean rendererEnabled, 
                        RendererPanelRT rendererPanel,
                        Img3DModule img3DModule,
                        ImageController imageController,
                        ActionController actionController,
                        PlanController planController)
    {
        // The base class receives the panoramic orientation set from the image controller, so
        // m_Orientations[0] used below is the panoramic cube orientation.
        super( parent, imageController.getPanoramicOrientations(),
               rendererEnabled, rendererPanel, img3DModule,
               imageController, actionController, planController );
    
        // The panel stack must exist before createGUI, which registers slots 0 to 3 in it and
        // later opens slot 4 from openDefaultPanels.
        m_PanelFiFo = new PanelFiFo();
        // Create the GUI
        createGUI();

    }
    
    /**
    # * @return  Obtain the identifier for this panel
    *  
    # */
    @Override
    public String getUIKey()
    {
        // This key tags every listener registration, generation state and view attribute owned by
        // this UI; the slice windows use the "PA", "PS" and "PP" keys instead.
        return "P";
    }
    
    /**
    #    * Creates a linked list of view attributes with the current settings of this instance.
    #    * 
    #    * @param viewID The viewing key identifier
    #    * @param renopt True to include the renderer values
    #    *   
    #   */
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean renopt) 
    {
        // Attributes are written as (view id, slot number, module key, value) entries; setView
        // reads back the same slot and key pairs, so a slot or key change here must be mirrored
        // there.
        LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
        
        attribs.add(createViewAttrib(viewID, 2, getUIKey(), m_Controller.getDataRangeMin( getUIKey() ))); // Data Min
        attribs.add(createViewAttrib(viewID, 3, getUIKey(), m_Controller.getDataRangeMax( getUIKey() ))); // Data Max

        // Thickness and distance are rounded through m_DecimalFormat and parsed back, so the
        // stored value carries only the formatter's precision rather than the full double.
        attribs.add(createViewAttrib(viewID, 4, "PA", Double.valueOf( m_DecimalFormat.format( m_Controller.getThickness("PA"))).doubleValue())); 
        attribs.add(createViewAttrib(viewID, 5, "PA", Double.valueOf( m_DecimalFormat.format(m_Controller.getDistance("PA"))).doubleValue())); 
        
        attribs.add(createViewAttrib(viewID, 4, "PS", Double.valueOf( m_DecimalFormat.format( m_Controller.getThickness("PS"))).doubleValue())); 
        attribs.add(createViewAttrib(viewID, 5, "PS", Double.valueOf( m_DecimalFormat.format( m_Controller.getDistance("PS"))).doubleValue())); 
        
        // Slot 1 holds the selected panoramic curve id; setView reads it back with getStringValue
        // to reselect the curve.
        attribs.add(createViewAttrib(viewID, 1, "PP", m_Controller.getCurrentPanoramicId(getUIKey()))); // Selected panoramic curve 
        attribs.add(createViewAttrib(viewID, 4, "PP", Double.valueOf( m_DecimalFormat.format( m_Controller.getThickness("PP"))).doubleValue())); // Set thickness 
        attribs.add(createViewAttrib(viewID, 5, "PP", Double.valueOf( m_DecimalFormat.format( m_Controller.getDistance("PP"))).doubleValue())); // Set distance 
        
        // Put the number and row of panels in the A, S and P slice windows
        attribs.add(createViewAttrib(viewID, 6, "PA", m_PanelAS.getPanelCnt())); // A slice panel count
        // Slots 6 and 7 hold panel count and row count; setView rebuilds the grid as count / row
        // columns by row rows, so 6 panels in 2 rows restore as a 3 by 2 grid.
        attribs.add(createViewAttrib(viewID, 7, "PA", m_PanelAS.getRowCnt())); // A slice panel rows

        attribs.add(createViewAttrib(viewID, 6, "PS", m_PanelSS.getPanelCnt())); // S slice panel count
        attribs.add(createViewAttrib(viewID, 7, "PS", m_PanelSS.getRowCnt())); // S slice panel rows
        
        attribs.add(createViewAttrib(viewID, 6, "PP", m_PanelPS.getPanelCnt())); // Panoramic slice panel count
        attribs.add(createViewAttrib(viewID, 7, "PP", m_PanelPS.getRowCnt())); // Panorama slice panel rows   
        // Booleans are stored as 1 or 0; setView treats any non-zero slot 30 as true but requires
        // slot 31 to equal exactly 1.
        attribs.add(createViewAttrib(viewID, 30, "PP", m_Controller.getPanoramicAutoAdjust(getUIKey()) ? 1 : 0)); // Panorama specific curve adjustment mode   
        attribs.add(createViewAttrib(viewID, 31, "PP", m_Controller.getPanoramicAutofocus(getUIKey()) ? 1 : 0)); // Save autofocus state

        // Put the sharpen value out to the view
        if (m_ImageController.getSharpen() != 0)
        {
            // Sharpen is written only when non-zero, so setView must fall back to 0 when slot 22
            // is absent.
            attribs.add(createViewAttrib(viewID, 22, getUIKey(), m_ImageController.getSharpen()));
        }

        // Put the renderer values out to the view
        if (renopt == true)
        {
            // Renderer slots 11 to 21 and 27 are written only with a renderer; setView restores
            // them only for view type 1 and only when slot 13 is present.
            if ( m_RendererPanel != null )
            {
                attribs.add(createViewAttrib(viewID, 13, getUIKey(), m_ImageController.getRendBrightness()));                             // Renderer brightness level          
                attribs.add(createViewAttrib(viewID, 14, getUIKey(), m_ImageController.getRendContrast()));                                   // Renderer contrast level
                // Threshold and transparency are read for channel 0 only, matching
                // setRendThreshold(0, ...) and setRendTransparency(0, ...) in setView.
                attribs.add(createViewAttrib(viewID, 12, getUIKey(), m_ImageController.getRendThreshold(0)));                                 // Renderer threshold level
                attribs.add(createViewAttrib(viewID, 11, getUIKey(), m_ImageController.getRendTransparency(0)));                          // Renderer transparency level
                attribs.add(createViewAttrib(viewID, 27, getUIKey(), m_ImageController.getRendMode()));                                           // Renderer rendering mode
                attribs.add(createViewAttrib(viewID, 15, getUIKey(), m_ImageController.getRendRotation()));                                       // Renderer object rotation
                attribs.add(createViewAttrib(viewID, 16, getUIKey(), m_ImageController.getRendTilt()));                                               // Renderer tilt
                attribs.add(createViewAttrib(viewID, 17, getUIKey(), m_ImageController.getRendScale()));                                             // Renderer scale
                attribs.add(createViewAttrib(viewID, 18, getUIKey(), m_ImageController.getRendCut()));                                                 // Renderer cut ratio
                
                // The translation vector is split into three scalar slots 19, 20 and 21 because
                // each attribute holds one value.
                Vector3d translation  = m_ImageController.getRendTranslation();
                attribs.add(createViewAttrib(viewID, 19, getUIKey(), translation.x));  // X rendering translation
                attribs.add(createViewAttrib(viewID, 20, getUIKey(), translation.y));   // Y rendering translation
                attribs.add(createViewAttrib(viewID, 21, getUIKey(), translation.z));   // Z rendering translation
            }
        }

        // Add the range values for each slice window in the UI for this view
        attribs.addAll(getViewSubAttributes(viewID, new String[]{
            "PP",
            "PS",
            "PA"  }));

        // The list is freshly built on each call, so callers may append to it, as
        // imageChangePerformed does.
        return attribs;
    }

    /**
    # * Creates the total user interface
    # */
    private void createGUI()
    {
        // Set up the main layout using a box layout
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ));

        // The background is set before children are added so the buffer panels and split panes
        // blend with it.
        this.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

        // Listen for changes with regards to image module
        m_Controller.addModeChangeListener( getUIKey(), this );

        // Listen for changes with regards to slice changes
        m_Controller.addSliceChangeListener( getUIKey(), this );

        // Construct the scroll panels
        m_PanelSS = new ScrollPanel( this, m_ImageController, m_Controller, "PS" ); // Sagittal
        // Each scroll panel is registered as a slice listener under this UI's key so slice events
        // fired for "P" reach all three slice windows.
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelSS );

        m_PanelAS = new ScrollPanel( this, m_ImageController, m_Controller, "PA" ); // Axial
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelAS );

        // Sagittal sits on the left and axial on the right; axialIsMaximized and
        // sagittalIsMaximized depend on this order through the min and max upper divider
        // locations.
        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelAS);
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(0.5);
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder( null );

        ////////////////////////////////////////////////////////////////////////////////////
        // Construct the panoramic scroll panel
        ////////////////////////////////////////////////////////////////////////////////////
        m_PanelPS = new PanoramicScrollPanel( m_ImageController, this, m_Controller, "PP" ); // Panoramic
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelPS );

        // Renderer listeners are hooked only when rendering is enabled and the Java3D canvas class
        // can be loaded; otherwise the error is logged and the UI continues without renderer
        // events.
        if ( m_RendereringEnabled )
        {
            try
            {
                // This probes for Java3D; if it is absent, the Throwable catch below skips the
                // renderer listener registration instead of failing construction.
                Class.forName("javax.media.j3d.Canvas3D");
                m_Controller.addSliceChangeListener( getUIKey(), m_RendererPanel );
                m_Controller.addModeChangeListener( getUIKey(), m_RendererPanel );
                m_Controller.addAnnotationChangeListener( getUIKey(), m_RendererPanel );
                m_ImageController.addImageChangeListener(m_RendererPanel);                
            }
            catch ( Throwable j3d_problem )
            {
                System.out.println( "Java3D Init Error" );
                j3d_problem.printStackTrace( System.out );
            }

        }

        // The lower split pane, maximize actions and divider listeners exist only with a renderer
        // panel; without one m_LowerPanel stays null and the panoramic panel sits directly in the
        // center split.
        if ( m_RendererPanel != null )
        {
            ////////////////////////////////////////////////////////////////////////////////////
            // Anonymous classes implementation of the actions for the maximizing
            // the rendering panel
            ////////////////////////////////////////////////////////////////////////////////////
            
            // Restore the panel back to its default locations
            m_ActionRestore = new AbstractAction() 
            {
                @Override
                public void actionPerformed(ActionEvent aev)
                {
                    restore();
                }
            };

            // Perform a maximizing operation on the rendererPanel
            m_ActionMaxR    = new AbstractAction() 
            {
                @Override
                public void actionPerformed(ActionEvent aev)
                {
                    // A second maximize request while already maximized is ignored, so the saved
                    // divider positions are not overwritten with the maximized ones.
                    if ( m_IsMaximized == false )
                    {
                        m_IsMaximized = true;
                        // The current divider positions are saved before moving, so restore() can
                        // return to them.
                        m_PrevCenterLocation   = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation    = m_LowerPanel.getDividerLocation();
                        
                        m_CenterPanel.setDividerLocation( m_MinCenterLocation );
                        m_LowerPanel.setDividerLocation(  m_MinLowerLocation );

                        m_RendererPanel.setIsMaximized( true );
                        // Slot 3 is the renderer control panel in the stack, opened together with
                        // the maximized renderer.
                        m_PanelFiFo.open( 3 );
                        m_RendererPanel.setVisible( true );
                        // The canvas is made square using the center height less 8 pixels of
                        // margin; for example, a 708 pixel high center gives a 700 by 700 canvas.
                        int wd = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize( new Dimension( wd, wd ) ); 
                        m_ShowRendButton.setSelected( true );                        
                    }
                }
            };
            
            // Creates the renderer panel within a labelpanel describing the layout
            m_PanelR = createRendPanel( false );            

            // Now compile forward with the panels just created
            m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelPS, m_PanelR);
            // A zero minimum size on the renderer side lets the lower divider move fully right so
            // the renderer can be hidden.
            m_LowerPanel.getRightComponent().setMaximumSize( new Dimension(0, 0 ));
            m_LowerPanel.getRightComponent().setMinimumSize( new Dimension(0, 0 ));
            m_LowerPanel.setOneTouchExpandable(true);
            m_LowerPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
            m_LowerPanel.setDividerLocation(0.5);
            m_LowerPanel.setDividerSize(m_DividerSize);
            // The vertical split puts the upper sagittal and axial pair on top and the panoramic
            // and renderer pair below; the max and min center locations are read against this
            // layout.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
            ////////////////////////////////////////////////////////////////
            // Listeners to update the maximize button states
            ////////////////////////////////////////////////////////////////
            
            // Listener to the upper panel splitterbar
            m_UpperPanelListener = new PropertyChangeListener() 
            {
                // This fires on every upper divider move and rebuilds the maximize button states
                // from scratch, so only the pane that truly fills the space shows as maximized.
                public void propertyChange(PropertyChangeEvent pce) 
                {
                    // By default, set the maximize button state of all panels equal to false
                    m_PanelSS.setMaximizeButtonState( false );
                    m_PanelAS.setMaximizeButtonState( false );
                    
                    // Now perform the appropriate update once we want to maximize the renderer window
                    if ( axialIsMaximized() == true )
                    {
                        m_PanelAS.setMaximizeButtonState( true );
                    } else
                    if ( sagittalIsMaximized() == true )
                    {
                        m_PanelSS.setMaximizeButtonState( true );
                    }
                    
                    setScrollBarVisibleState();
                }
            };
            
            // Listener to the lower panel splitterbar
            m_LowerPanelListener = new PropertyChangeListener() 
            {
                // The renderer maximized flag is cleared first and set again only if the divider
                // positions still show a maximized renderer, so a stale flag never survives a
                // drag.
                public void propertyChange(PropertyChangeEvent pce) 
                {
                    // By default, set the maximize button state of all panels equal to false
                    m_PanelPS.setMaximizeButtonState( false );

                    // Enforce changes in the status of the rendering panel
                    // to not impact the state of the button
                    m_RendererPanel.setIsMaximized( false );
                    m_IsMaximized = false;
                    
                    // Catch the cases where we are attempting to check the states 
                    // of the buttons in the stacked positions
                    if ( m_LowerPanel.getDividerLocation() > m_MaxLowerLocation - 50 )
                    {
                        // The guard avoids setting the same location again, which would fire this
                        // listener again.
                        if ( m_LowerPanel.getDividerLocation() != m_MaxLowerLocation )
                        {
                            m_LowerPanel.setDividerLocation( m_MaxLowerLocation );
                        }
                        m_ShowRendButton.setSelected( false );
                        if ( panoramicIsMaximized() == true )
                        {
                           m_PanelPS.setMaximizeButtonState( true );
                        }
                    } else
                    {
                        // A renderer side wider than the snap zone, with the upper panes not
                        // collapsing the lower half, counts as shown.
                        if ( m_CenterPanel.getDividerLocation() != m_MaxCenterLocation )
                        {
                            m_ShowRendButton.setSelected( true );
                            m_RendererPanel.setVisible( true );
                        }
                        
                        // Now perform the appropriate update once we want to maximize the renderer window
                        if ( rendIsMaximized() == true )
                        {
                           // This will refresh the button states
                           m_RendererPanel.setIsMaximized( true );
                           m_IsMaximized = true;
                        }                        
                    }
                    setScrollBarVisibleState();
                }
            };

            // Listener to the center panel splitterbar
            m_CenterPanelListener = new PropertyChangeListener() 
            {
                // This mirrors the lower listener for the vertical divider: flags are cleared and
                // then derived again from both divider positions.
                public void propertyChange(PropertyChangeEvent pce) 
                {
                    // By default, set the maximize button state of all panels equal to false
                    m_PanelPS.setMaximizeButtonState( false );

                    // Enforce changes in the status of the rendering panel
                    // to not impact the state of the button
                    m_RendererPanel.setIsMaximized( false );
                    m_IsMaximized = false;

                     // The center divider at its maximum leaves no lower half, so the renderer
                     // toggle is turned off.
                     if ( m_CenterPanel.getDividerLocation() == m_MaxCenterLocation )
                    {
                        m_ShowRendButton.setSelected( false );
                    } else
                    {
                        if ( m_LowerPanel.getDividerLocation() != m_MaxLowerLocation )
                        {
                            m_ShowRendButton.setSelected( true );
                        }
                        
                        if ( panoramicIsMaximized() == true )
                        {
                           // This will refresh the button states
                           m_PanelPS.setMaximizeButtonState( true );
                        } else
                        // Now perform the appropriate update once we want to maximize the renderer window
                        if ( rendIsMaximized() == true )
                        {
                           // This will refresh the button states
                           m_RendererPanel.setIsMaximized( true );
                           m_IsMaximized = true;
                        }
                    }
                    setScrollBarVisibleState();
                }
            };            
        } else
        {
            // Without a renderer the panoramic panel takes the whole lower half and m_LowerPanel
            // stays null.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelPS );
        }

        m_CenterPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_CenterPanel.setOneTouchExpandable(true);
        m_CenterPanel.setDividerLocation(0.5);
        m_CenterPanel.setDividerSize(m_DividerSize);
        // Add to the main layout
        
        m_BufferPanelLeft = PanelFactory.createEmptyPanel( 0 );
        m_BufferPanelLeft.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_BufferPanelRight = PanelFactory.createEmptyPanel( 0 );
        m_BufferPanelRight.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.add( m_BufferPanelLeft );
        this.add( m_CenterPanel );
        this.add( m_BufferPanelRight );
        
        // Start with the control panel
        m_ControlPanel = PanelFactory.createEmptyPanel(1);
        // The 9999 height lets the control column stretch vertically while its width stays fixed
        // at m_ControlPanelWidth.
        m_ControlPanel.setMaximumSize(  new Dimension( m_ControlPanelWidth, 9999 ));
        m_ControlPanel.setPreferredSize( new Dimension( m_ControlPanelWidth, 9999 ));

        // Give the panel a border
        this.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

        RoundedBorder compBorder = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, compBorder));
        m_ControlPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

        this.add( m_ControlPanel );

        // The top panel
        m_AdjustPanel = createAdjustPanel();
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);        
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent mev) 
            {
                // Clicking a header toggles its slot in the panel stack; a closed section opens
                // only when an image is loaded.
                if (m_AdjustPanel.isVisible()) 
                    m_PanelFiFo.close(0);
                else 
                    if (m_ImageController.imageAvailable()) 
                        m_PanelFiFo.open(0);

                updateObjectBrowserSize();
            }
        });
        // Stack slot numbers 0 to 3 are the identifiers later passed to open and close, so they
        // must stay unique and stable.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
        // Sections start hidden and are opened by openDefaultPanels once an image becomes visible.
        m_AdjustPanel.setVisible( false );
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        
        m_AnnotationsPanel = createAnnotationToolPanel();
        m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
        m_ToolsLabelPanel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent mev) 
            {    
                if ( m_AnnotationsPanel.isVisible() )
                {
                    m_PanelFiFo.close( 1 );
                }
                else 
                {
                    if ( m_ImageController.imageAvailable() )
                    {
                        m_PanelFiFo.open( 1 );
                    }
                }
                updateObjectBrowserSize();
            }
        });
        m_PanelFiFo.addElement( 1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);           
        m_AnnotationsPanel.setVisible( false );
        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        
        // The medical property swaps only the header label; the panel content stays the same.
        String str_panoramic_img = (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) ? ResImg3D.L_CURVED_REF :  ResImg3D.L_PANORAMIC;
        
        m_PanLabelPanel = getExpandLabelPanel(str_panoramic_img, false);
        m_PanPanel = createPanoramicPanel();
        m_PanPanel.setVisible( false );
        m_PanLabelPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent mev) 
            {
                if (m_PanPanel.isVisible()) 
                    m_PanelFiFo.close(2);
                else 
                    if (m_ImageController.imageAvailable()) 
                        m_PanelFiFo.open(2);
                
                updateObjectBrowserSize();
            }
        });
        m_PanelFiFo.addElement(2, m_PanPanel, m_PanLabelPanel, 18, false);
        
        m_ControlPanel.add(m_PanLabelPanel);
        m_ControlPanel.add( Box.createVerticalStrut( 8 ));
        m_ControlPanel.add(m_PanPanel);
        m_ControlPanel.add( Box.createVerticalStrut( 10 ));
        
        // Renderer Settings
        //
        if ( m_RendererPanel != null )
        {
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
            m_RendPanel = createRendCntlPanel( false);
            // Render settings selection panel
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            // The selection combo is inserted at index 0 with a spacer at index 1, placing it
            // above the controls built by createRendCntlPanel.
            m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
            m_RendPanel.add( Box.createVerticalStrut(2), 1);
            m_RendLabelPanel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent mev) 
                {
                    if (m_RendPanel.isVisible()) 
                        m_PanelFiFo.close(3);
                    else 
                        if (m_ImageController.imageAvailable()) 
                            m_PanelFiFo.open(3);
                    
                    updateObjectBrowserSize();
                }
            });
            m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);
            
            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add( Box.createVerticalStrut( 8 ));
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add( Box.createVerticalStrut( 10 ));
        }

        // Create the object browser groups
        addObjectBrowserGroup(4);
    
        // Set up the listeners for the slider changes
        m_WindowSliderChangeListener = new ChangeListener()
        {
            public void stateChanged(ChangeEvent cev)
            {
                // Update the window value according to the slider
                int window = updateWindowLabel();
                // Retrieve the current level value
                int level = m_ImageController.getLevelValue();
                // Update the lookup table with these values
                m_ImageController.updateLookupTable(window, level);
                
                m_ImageController.lookupTableChanged();
            }
        };    
        // Add event listeners for the window slider
        m_WindowSlider.addChangeListener( m_WindowSliderChangeListener );
        
        m_LevelSliderChangeListener = new ChangeListener()
        {
            public void stateChanged(ChangeEvent cev)
            {
                // Update the level value according to the slider
                int level = updateLevelLabel();                
                // Retrieve the current window value
                int window = m_ImageController.getWindowValue();
                // Update the lookup table with these values
                m_ImageController.updateLookupTable(window, level);

               m_ImageController.lookupTableChanged();
            }
        };    
        
        // Add event listeners for the level slider
        m_LevelSlider.addChangeListener( m_LevelSliderChangeListener );

        m_SharpenSliderChangeListener = new ChangeListener()
        {
            public void stateChanged(ChangeEvent cev)
            {
                // Update the sharpen value according to the slider
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen( sharpen );
                m_ImageController.lookupTableChanged();
            }
        };
        
        // Add event listeners for the Sharpen slider
        m_SharpenSlider.addChangeListener( m_SharpenSliderChangeListener );
        
        // Force the window and levels to initialize to their defaults
        setWindow( m_ImageController.getDefaultWindow() / 16 );
        setLevel( m_ImageController.getDefaultLevel() / 16 );
        setSharpen( m_ImageController.getDefaultSharpen() );
        
        // Limit the control panel stack to the module height
        Dimension maxFifoSize = m_Img3DModule.getMaxSize();
        
        int ht = maxFifoSize.height;
        // The stack height is capped at the module height so opened sections cannot push the
        // control column past the visible area.
        m_PanelFiFo.setMaxSize( ht );

        // Set the user interface to be in zoom mode
        m_Controller.setZoomMode(getUIKey(), true );
    }
    
    @Override
    public void openDefaultPanels()
    {
        // Sections open from slot 4 down to 0, leaving the adjust panel opened last.
        m_PanelFiFo.open(4);
        m_PanelFiFo.open(3);        
        m_PanelFiFo.open( 2 );
        m_PanelFiFo.open( 1 );
        m_PanelFiFo.open(0);
    }

    /**
    # * Reset View
    # * 
    #  */
    @Override
    public void resetView()
    {
        // Unhook the listeners     
        m_Controller.setGenerationState(getUIKey(), false);
        // Generation is switched off first so the resets below do not each trigger a regeneration;
        // it is restored from m_Selected near the end.
        m_Orientations[0].resetView(true);
        m_Orientations[0].cubeTurned(true);
        if ( m_RendererPanel != null )
        {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues( 0 );
            updateRendSliderValues();            
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();
        // Index 2 is the default entry of the resampling combo after a reset.
        m_ComboResample.setSelectedIndex(2) ;
        m_Controller.setDefaultView(getUIKey());
        
        // Reset the thickness
        setDefaultThicknessValues("PA"); 
        setDefaultThicknessValues("PS"); 
        setDefaultThicknessValues("PP"); 

        //Reset the distance
        setDefaultDistanceValues("PA");
        setDefaultDistanceValues("PS"); 
        setDefaultDistanceValues("PP");
        
        // Reset the grid size
        setDefaultGridSize("PA"); 
        setDefaultGridSize("PS"); 
        setDefaultGridSize("PP"); 

        m_Controller.setZoomMode( getUIKey(), true);
     
        m_Controller.showOverlay( getUIKey(), true );
        
        m_ButtonShowOLns.setSelected( true );
        m_ButtonZoom.setSelected( true );

        // Generation is switched back on only if this UI is the selected module.
        m_Controller.setGenerationState(getUIKey(), m_Selected);

        m_EditCubeButton.setSelected( true );
        // The reset ends in cube edit mode, with the button kept in step.
        m_Controller.setCubeEditMode( getUIKey(), true, 0 );
    }

    /**
    # * setViewFromExplorer - used when select orientation from explorer tree
    # * 
    # * @param ccor The orientation to use
    # * 
    #  */
    public void setViewFromExplorer(CrossCubeOrientation ccor)
    {
        // Only the Z orientation of the cross cube is used; its three base vectors and centre
        // define the panoramic cube orientation.
        CrossCubeOrientation.CrossOrientation corZ = ccor.getOrientation(CubeOrientation.DIR_Z);        
        
        m_Orientations[0].setOrientation(corZ.getBaseVec(CubeOrientation.DIR_X), corZ.getBaseVec(CubeOrientation.DIR_Y), corZ.getBaseVec(CubeOrientation.DIR_Z), corZ.getCenter(), true);
        m_Orientations[0].cubeTurned(true);        
    }

    @Override
    public Model2D getCurrentModel2D( )
    {
        return m_CurrentModel2D;
    }
    
    @Override
    public void deleteCurrentModel2D( )
    {
        // Only a model whose viewType() is true is backed by a stored view that can be deleted.
        if ( ( m_CurrentModel2D != null ) && m_CurrentModel2D.viewType() )
        {
            deleteView( m_Controller.getView( getUIKey(), m_CurrentModel2D.getAnnotationNumber() ));
        }
    }
    
    @Override
    public void setView(int id, CView3d view, boolean saveAsRecent, boolean createLut)
    {
        // Double check to prevent an empty view being placed in this window
        if ( view.getViewAttributes().size() == 0  )
        {
            return;
        }

        View3d v3d = view.getView3d();

        // Generation is suspended while many controller values change, so panels regenerate once
        // at the end instead of after each setting.
        m_Controller.setGenerationState(getUIKey(), false);
        // Apply the orientation parameters
        m_Orientations[0].setView(view);
        m_Orientations[0].cubeTurned(true);
        
        int viewType = Integer.valueOf(v3d.getViewType()).intValue();
        
        // View type 4 does not carry window, level or gamma for this UI, so the lookup table is
        // left untouched for it.
        if (viewType != 4) 
        {
            double gamma = v3d.getViewGamma();
            // A gamma of zero or less is treated as unset, and the current gamma is kept.
            if ( gamma > 0 )
            {
                m_ImageController.setGammaValue(v3d.getViewGamma());                
            }
            
            int viewLevel = v3d.getViewLevel();
            int viewWindow = v3d.getViewWindow();
    
            // Unpack and apply the sharpen contents of the view
            int sharpen = 0;
            ViewAttrib shVa = view.getViewAttribute(22,getUIKey());
            if (shVa != null) 
            {
                sharpen = shVa.getIntValue();
            }
            
            // The lookup table is rebuilt only on request and only with non-negative level and
            // window; the range is level plus or minus half the window, so level 1000 with window
            // 400 gives 800 to 1200.
            if ( ( createLut == true ) && ( viewLevel >= 0 ) && ( viewWindow >= 0 ) )
            {
                m_ImageController.updateLookupTable( viewLevel - ( viewWindow >> 1 ), 
                                                     viewLevel + ( viewWindow >> 1 ), gamma );
                m_ImageController.setSharpen( sharpen );
                m_ImageController.lookupTableChanged();
            } else if ( createLut == true )
            {
                String warnMsg = "VoxelCubeUI:setView:View has bad level and window values";
                System.out.println( warnMsg );
            }
        }

        try 
        {
            String[] viewName = v3d.getViewName().split(":");
            
            // Types 3, 1 and 7 carry the full panoramic set of attributes; a missing required slot
            // throws and is caught by the outer handler.
            if ( (viewType == 3)   ||
                 (viewType == 1)   ||
                 (viewType == 7) )
            {
                ViewAttrib vaId = view.getViewAttribute(1);
                m_Controller.setCurrentPanoramicCurve(getUIKey(), vaId.getStringValue());
                    
                ViewAttrib vaThick = view.getViewAttribute(4,"PP");
                m_Controller.adjustPanoramaThickness(vaThick.getDoubleValue(), false, "PP");  
                
                int range_low = view.getViewAttribute(2).getIntValue();    
                int range_high = view.getViewAttribute(3).getIntValue();    
                m_Controller.setDataRange(getUIKey(), range_low, range_high);
                        
                // The axial distance is optional and skipped when missing; the sagittal and
                // panoramic distances are required.
                ViewAttrib vaDist = view.getViewAttribute(5, "PA");
                    
                if ( vaDist != null ) 
                {
                    m_Controller.adjustDistance(vaDist.getDoubleValue(), false, "PA");
                }
                
                ViewAttrib vaDistSagittal = view.getViewAttribute(5, "PS");
                m_Controller.adjustDistance(vaDistSagittal.getDoubleValue(), false, "PS"); 
                    
                ViewAttrib vaDistPano = view.getViewAttribute(5, "PP");
                m_Controller.adjustDistance(vaDistPano.getDoubleValue(), false, "PP");  
                    
                ViewAttrib vaAxialThat = view.getViewAttribute(4,"PA");        
                m_Controller.adjustThickness(vaAxialThat.getDoubleValue(), false, "PA");  
                    
                ViewAttrib vaSagittalThat = view.getViewAttribute(4,"PS");
                m_Controller.adjustThickness(vaSagittalThat.getDoubleValue(), false, "PS");  
                
                int count = view.getViewAttribute(6, "PP").getIntValue();    
                int row = view.getViewAttribute(7, "PP").getIntValue();     
                // count / row is integer division and throws ArithmeticException if the stored row
                // count is 0; the outer catch then logs it.
                m_PanelPS.setGridSize(count / row, row);
                    
                ViewAttrib vaAAdjustMode = view.getViewAttribute(30, "PP");
                m_Controller.setPanoramicAutoAdjust(getUIKey(), vaAAdjustMode != null && vaAAdjustMode.getIntValue() != 0 );     
                            
                // Views without axial or sagittal grid slots fall back to distance 2 and a 1 by 1
                // grid for both slice windows.
                try
                {
                    // Axial Grid Size
                    count = view.getViewAttribute(6, "PA").getIntValue();    
                    row = view.getViewAttribute(7, "PA").getIntValue();     
                    m_PanelAS.setGridSize(count / row, row);
                    
                    // SAgittal Grid Size
                    count = view.getViewAttribute(6, "PS").getIntValue();    
                    row = view.getViewAttribute(7, "PS").getIntValue();     
                    m_PanelSS.setGridSize(count / row, row);                
                }
                catch ( NullPointerException npe_v3d )
                {
                    m_Controller.adjustDistance(2, false, "PA");
                    m_PanelAS.setGridSize( 1, 1 );
                    m_Controller.adjustDistance(2, false, "PS");
                    m_PanelSS.setGridSize( 1, 1 );                    
                }

                // LOAD Renderer values
                ViewAttrib vaB = view.getViewAttribute(13);        
                
                // Renderer settings are restored only for user views of type 1 that carry slot 13,
                // and only when a renderer exists.
                if ( (viewType == 1) && ( m_RendererPanel != null )  && (vaB != null) )
                {
                    // Brightness
                    int i = vaB.getIntValue();
                    m_ImageController.setRendBrightness( i );
                    
                    // Contrast
                    i = view.getViewAttribute(14).getIntValue();        
                    m_ImageController.setRendContrast( i );
                    
                    // Threshold
                    i = view.getViewAttribute(12).getIntValue();        
                    m_ImageController.setRendThreshold( 0, i );
                    
                    // Transparency
                    i = view.getViewAttribute(11).getIntValue();        
                    m_ImageController.setRendTransparency( 0, i );
                    
                    // Rend mode
                    ViewAttrib vatmp = view.getViewAttribute(27);

                    if ( vatmp != null )
                    {
                        i = vatmp.getIntValue();
                    } else
                    {
                        // Mode 2 is the fallback when slot 27 is missing.
                        i = 2;
                    }
                    
                    m_ImageController.setRendMode( i );

                    // Object Rotation
                    double dbl = view.getViewAttribute(15).getDoubleValue();        
                    m_ImageController.setRendRotation( dbl );
                    
                    // Tilt value
                    dbl = view.getViewAttribute(16).getDoubleValue();        
                    m_ImageController.setRendTilt( dbl );
                    
                    // Scale
                    dbl = view.getViewAttribute(17).getDoubleValue();        
                    m_ImageController.setRendScale( dbl );
                    
                    // Cut
                    dbl = view.getViewAttribute(18).getDoubleValue();        
                    m_ImageController.setRendCut( dbl );
            
                    Vector3d rendTranslation = new Vector3d();
                    rendTranslation.x  = view.getViewAttribute(19).getDoubleValue();
                    rendTranslation.y  = view.getViewAttribute(20).getDoubleValue();
                    rendTranslation.z  = view.getViewAttribute(21).getDoubleValue();
                    m_ImageController.setRendTranslation( rendTranslation );
                }
                // The renderer sliders and view are refreshed for every full view, even when no
                // renderer values were loaded.
                if ( m_RendererPanel != null )
                {
                    updateRendSliderValues();
                    updateRendValues();
                    m_RendererPanel.updateViewOperations();
                }
                
                // Per-panel sub view values must be applied after the grid sizes above, since they
                // are indexed by panel position.
                setViewSubAttributes( view );
            
                // Check for the autofocus mode value
                ViewAttrib vaAutofocusMode = view.getViewAttribute(31, "PP");
                // Autofocus is only ever switched on here; a value of 0 or a missing slot leaves
                // the current state unchanged.
                if ( ( vaAutofocusMode != null ) && ( vaAutofocusMode.getIntValue() == 1 ))
                {
                   m_Controller.setPanoramicAutofocusMode(getUIKey(), true );
                }                   
            } else
            if ( viewType == 4 )
            {
                // The module key of the view decides which panel settings are restored
                String moduleKey = viewName[1];
                if ( moduleKey.endsWith("P") )
                {
                    ViewAttrib vaId = view.getViewAttribute(1);
                    m_Controller.setCurrentPanoramicCurve(getUIKey(), vaId.getStringValue());

                    ViewAttrib vaThick = view.getViewAttribute(4,"PP");
                    m_Controller.adjustPanoramaThickness(vaThick.getDoubleValue(), false, "PP");

                    int range_low = view.getViewAttribute(2).getIntValue();
                    int range_high = view.getViewAttribute(3).getIntValue();
                    m_Controller.setDataRange(getUIKey(), range_low, range_high);

                    ViewAttrib vaDist = view.getViewAttribute(5, "PP");
                    m_Controller.adjustDistance(vaDist.getDoubleValue(), false, "PP");

                    int count = view.getViewAttribute(6, "PP").getIntValue();
                    int row = view.getViewAttribute(7, "PP").getIntValue();
                    m_PanelPS.setGridSize(count / row, row);
                } else
                if ( moduleKey.endsWith("A") )
                {
                    ViewAttrib vaDist = view.getViewAttribute(5, "PA");
                    m_Controller.adjustDistance(vaDist.getDoubleValue(), false, "PA");

                    ViewAttrib vaThick = view.getViewAttribute(4, "PA");
                    m_Controller.adjustThickness(vaThick.getDoubleValue(), false, "PA");

                    int count = view.getViewAttribute(6, "PA").getIntValue();
                    int row = view.getViewAttribute(7, "PA").getIntValue();
                    m_PanelAS.setGridSize(count / row, row);
                } else
                if ( moduleKey.endsWith("S") )
                {
                    ViewAttrib vaDist = view.getViewAttribute(5, "PS");
                    m_Controller.adjustDistance(vaDist.getDoubleValue(), false, "PS");

                    ViewAttrib vaThick = view.getViewAttribute(4, "PS");
                    m_Controller.adjustThickness(vaThick.getDoubleValue(), false, "PS");

                    int count = view.getViewAttribute(6, "PS").getIntValue();
                    int row = view.getViewAttribute(7, "PS").getIntValue();
                    m_PanelSS.setGridSize(count / row, row);
                }
            }

            // Do the last update to the panels
            if ( v3d.getSliceX() >= 0 )
                m_Controller.sliceChange( "PS", v3d.getSliceX(), false );
            if ( v3d.getSliceY() >= 0 )            
                m_Controller.sliceChange( "PP", v3d.getSliceY(), false );
            if ( v3d.getSliceZ() >= 0 )            
                m_Controller.sliceChange( "PA", v3d.getSliceZ(), false );
            
        }
        catch(Exception x) 
        {
            System.out.println("VIEW " + v3d.getViewName() + " id " + v3d.getViewID());
            x.printStackTrace(System.out);
            
            if ( viewType == 4 )
            {
                // This view type can no longer be restored
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW,
                                              ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            } 
        }
        
        // Generation is resumed only when saveAsRecent is set; otherwise the caller must restore
        // it, as setImageVisible does.
        if ( saveAsRecent )
        {

            m_Controller.setGenerationState(getUIKey(), m_Selected);

        }
    }
    
    /**
    # * This method applies the stored sub view values of the view
    # * 
    # *  @param view3d   View used.
    # * 
    # */
    private void setViewSubAttributes( CView3d view3d )
    {
        // Add the values to the controller 
        for( int option : SliceViewOptions.SLICEVIEWOPTS )
        {
            for( ViewAttrib viewAttrib:view3d.getViewAttributeList( option ))
            {
                String moduleKey =  viewAttrib.getModuleKey();
                double value     = viewAttrib.getDoubleValue();    
                // Sub view attributes are stored at positions 1000 and up, so subtracting 1000
                // gives the panel index; position 1003 maps to index 3.
                int index        = viewAttrib.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue( index, option, value, moduleKey ); 
            }
        }  
    }
    
    /**
    # * Obtain the visible panel positions of the scroll panel of the given key
    # * 
    # * @param moduleKey  The key for the panel to search
    # *
    # * @return Array of integers containing the visible panel positions
    # * 
    # */
    @Override
    protected ArrayList<Integer> getVisiblePanelPositions( String moduleKey )
    {
        // An unknown key returns an empty list rather than null.
        ArrayList<Integer> selPanels  = new ArrayList<Integer>();
        if ( moduleKey.equals("PP"))
        {
            selPanels = m_PanelPS.getVisiblePanelPositions();
        } else
        if ( moduleKey.equals("PA"))
        {
            selPanels = m_PanelAS.getVisiblePanelPositions();
        } else
        if ( moduleKey.equals("PS"))
        {
            selPanels = m_PanelSS.getVisiblePanelPositions(); 
        }
        return selPanels;
    }         
    
    @Override
    public ActionController getController()
    {
        return m_Controller;
    }

    public void addAnnotationListener(AnnotationChangeListener l)
    {
        if ( l != null )
            m_Controller.addAnnotationChangeListener( getUIKey(), l );
    }


    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent ameve)
    {
        super.actionModeChangePerformed( ameve );

        int actionId = ameve.getID();
        // The event is marked as handled by calling on() after the base class has processed it.
        ameve.on();

        // Action 32 forces cube edit mode on and records it as the previous mode.
        if (actionId == ActionModeChangeEvent.DEFAULT_STATE) {
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected( m_PrevCubeEditMode );
        }
        else
        if ( actionId == ActionModeChangeEvent.MAXIMIZE )
        {
            String moduleKey = ameve.getModuleKey();
            if ( moduleKey.equals("PP"))
            {
                // Panoramic maximize collapses the upper half and pushes the lower divider fully
                // right to hide the renderer.
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation( m_MinCenterLocation );
                if ( m_RendererPanel != null )
                {
                    m_PrevLowerLocation  = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation( m_MaxLowerLocation );
                    m_RendererPanel.setVisible( false );                    
                }
            } else
            if ( moduleKey.equals("PS"))
            {
               m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
               m_CenterPanel.setDividerLocation( m_MaxCenterLocation );
               m_PrevUpperLocation  = m_UpperPanel.getDividerLocation();
               // Sagittal is on the left, so its maximize moves the upper divider to its maximum,
               // and axial moves it to its minimum.
               m_UpperPanel.setDividerLocation( m_MaxUpperLocation );
               if ( m_RendererPanel != null )
               {
                  m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                  m_LowerPanel.setDividerLocation( m_MaxLowerLocation );
                  m_RendererPanel.setVisible( false ); 
               }
            } else
            if ( moduleKey.equals("PA"))
            {
               m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
               m_CenterPanel.setDividerLocation( m_MaxCenterLocation );
               m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
               m_UpperPanel.setDividerLocation( m_MinUpperLocation );
               if ( m_RendererPanel != null )
               {
                  m_PrevLowerLocation  = m_LowerPanel.getDividerLocation();
                  m_LowerPanel.setDividerLocation( m_MaxLowerLocation );
                  m_RendererPanel.setVisible( false );                 
               }
            }
        }
        else if (actionId == ActionModeChangeEvent.RESTORE)
        {
            // Action 46 restores only when the event's module key maps to this UI.
            if( Constant3D.getUIKey( ameve.getModuleKey() ).equals( getUIKey() ) )
            {
                m_IsMaximized = false ;
                m_PanelPS.setMaximizeButtonState( false );            
                
                // A saved position at a collapsed extreme would restore a still maximized layout,
                // so the midpoint is used instead.
                if ( m_PrevCenterLocation == m_MaxCenterLocation ||
                     m_PrevCenterLocation == m_MinCenterLocation )
                     m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                
                // Check for the references to the upper location
                if ( m_PrevUpperLocation == m_MaxUpperLocation ||
                     m_PrevUpperLocation == m_MinUpperLocation )
                     m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                
                 m_CenterPanel.setDividerLocation( m_PrevCenterLocation );
                 m_UpperPanel.setDividerLocation( m_PrevUpperLocation );
                 if ( m_RendererPanel != null )
                 {
                     m_RendererPanel.setVisible( true );   
                     m_PanelFiFo.open( 3 );
                     if ( m_PrevLowerLocation == m_MaxLowerLocation ||
                          m_PrevLowerLocation == m_MinLowerLocation )
                          m_PrevLowerLocation = (int)( m_CenterPanel.getWidth() / 1.4 );
                     m_LowerPanel.setDividerLocation( m_PrevLowerLocation );
                 }
            }
        }
    }    
    
    /**
    # * Slice change callback
    # * 
    # * @param sceve The slice change event
    # */
    @Override
    public void sliceChangePerformed(SliceChangeEvent sceve)
    {
        int id = sceve.getID();

        // Event 12 syncs the resampling combo with the axial and sagittal thickness reported by a
        // SliceControllerPan; other keys and sources are ignored.
        if ( id == SliceChangeEvent.THICKNESS_CHANGE )
        {
            String key = sceve.getKey();
            if (!((key.equals("PA")) || key.equals("PS")) )
                return;
            if ( !sceve.getChangeState() )
            {
                if ( sceve.getSource( ) instanceof SliceControllerPan )
                {
                    if ( sceve.getChangeState() == false )
                    {
                        SliceControllerPan scPan = (SliceControllerPan)sceve.getSource();
                        int currentVal = m_ComboResample.getSelectedIndex();
                        // The thickness in pixels minus 1 gives the combo index; for example, a
                        // thickness of 0.6 mm at 0.2 mm pixels gives 3 - 1 = 2.
                        String fmt = m_TwoDigitFormat.format( scPan.getThickness( m_PanelAS.getModuleKey() ) / scPan.getPixelSize() - 1.0 );
                        double axialPlus = Double.valueOf( fmt ).doubleValue();
                        
                        fmt = m_TwoDigitFormat.format( scPan.getThickness( "PS" ) / scPan.getPixelSize() - 1.0 );
                        double sagittalPlus = Double.valueOf( fmt ).doubleValue();
                        
                        // Equal axial and sagittal values select their index, capped at the last
                        // entry; differing values select the last entry.
                        if (  axialPlus == sagittalPlus ) // We have both panels set to the same value
                        {
                            if ( currentVal != axialPlus )
                            {
                                // The resampling action is detached while setting the index so the
                                // programmatic change does not fire it.
                                m_ComboResample.removeActionListener( m_ResamplingAction );                                

                                if ( (m_ComboResample.getItemCount() - 1) < axialPlus )
                                {
                                   m_ComboResample.setSelectedIndex( m_ComboResample.getItemCount() - 1 );
                                } else
                                {
                                    m_ComboResample.setSelectedIndex( (int) axialPlus );
                                }
                                
                                m_ComboResample.addActionListener( m_ResamplingAction );
                            }
                        } else 
                        {
                            m_ComboResample.removeActionListener( m_ResamplingAction );
                            m_ComboResample.setSelectedIndex( m_ComboResample.getItemCount() - 1 );
                            m_ComboResample.addActionListener( m_ResamplingAction );
                        }
                    }
                }
            }
        }
        
         // Events 40 and 38 refresh the render mode popup and, with a renderer, the selection
         // combo and sliders.
         if( id == SliceChangeEvent.PANORAMIC_TYPE_CHANGE || 
             id == SliceChangeEvent.REGENERATE)
         {
                updateRenderModePopup( );             

                if ( ( m_RendererPanel != null ) )
                {
                    updateRendSelectionCombo();                   
                    updateRendSliderValues(); 

                }               
         } else
         if ( id == SliceChangeEvent.CUBE_CLEARED )
         {
            // Event 20 refreshes only for cube 0.
            if ( sceve.getCubeId() == 0 )
            {
                updateRenderModePopup( );   
                updateRendSelectionCombo();
            }         
         } else
         if ( id == SliceChangeEvent.DEFAULT_STATE )
         {
                // Event 27 clears the selection back to the first combo entry before rebuilding
                // the combo.
                clearSelectedRendPanel();  
                updateRenderModePopup();   
                updateRendSelectionCombo();
                                               
         } else
         if ( id == SliceChangeEvent.GRID_CHANGE )
         {
                updateRenderModePopup( );   
                updateRendSelectionCombo();
         }
         
    }

    @Override
    public void moduleChangePerformed(ModuleChangeEvent mceve)
    {
        int id = mceve.getID();
        mceve.on();

        // Event 3 is a module switch; editing is concluded and the current model cleared whichever
        // module becomes active.
        if( id == ModuleChangeEvent.MODULE_CHANGED )
        {        
            // The default edit state
            m_PanoramaEditor.conclude();
            m_Controller.setDefaultEditState(getUIKey());
            m_CurrentModel2D = null;
            
            String moduleKey = mceve.getModuleKey();
            
            if ( m_RendereringEnabled )
            {
                if ( getUIKey().equals(moduleKey) )
                {
                    // The single shared renderer panel moves into this UI when it becomes active
                    // and is removed when another UI is shown.
                    m_PanelR.add(m_RendererPanel);
                    
                    // My maximize rendering panel action
                    m_RendererPanel.addMaximizeButton( m_ActionMaxR, m_ActionRestore );
                    m_RendLightDirButton.setSelected( m_RendererPanel.getLightDirection() );
                    
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    m_Controller.moduleVisible( getUIKey() );
                    
                    // Sizes are computed on the first visit only, since before that the module
                    // size is not applied here.
                    if( m_FirstVisit )
                    {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    resetRendererSize();
                    
                    updateRendButtonStates() ;
                    updateRendSliderValues();
                    m_ProfaceObjGrp.updateProfaceButtonStates() ;
                    updateRenderingPlaneVisibility( );
                    setFocusThresholdSlider( );
                }
                else
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                    // The maximize actions are detached so the shared renderer does not call this
                    // UI while another owns it.
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel);
                }
            }
            else
            {
                if ( getUIKey().equals(moduleKey) )
                {
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    if( m_FirstVisit )
                    {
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
    # * Image change response
    # * 
    # * @param iceve Image change event
    */
    @Override
    public void imageChangePerformed(ImageChangeEvent iceve)
    {
        int id = iceve.getID();

        // Event 1 clears the current model and refreshes the annotation views.
        if (id == ImageChangeEvent.VIEWS_CHANGED) 
        {
            //Deselect Model2d
            setCurrentModel2D(null);
            updateViews();
        }
        else
            if (id == ImageChangeEvent.STORE_VIEW) 
            {
                //Add view type
                CView3d vnf = m_Orientations[0].getView( this );
                vnf.setViewName(":" + getUIKey());
                vnf.setViewType( 3 );
                //Add attributes
                LinkedList<ViewAttrib> attribs = getViewAttributes(vnf.getViewID(), false);
                LinkedList<ViewAttrib> list = vnf.getViewAttributes();
                if ((list != null)) {
                    attribs.addAll(list);
                }
                vnf.setViewAttributes(attribs);
                m_ImageController.addVoxelCubeView(0, vnf, 3) ;
                
                // Local settings set ups so that the values will be restored after current
                // session, so that the data will be restore to the panels
                    
                int cl = m_CenterPanel.getDividerLocation();
                // A divider location of -1 means unset, so it is not stored; settings 20, 21 and
                // 22 match those read in setSizes.
                if ( cl > -1 )
                {
                    m_ImageController.setLocalSettingValue(20, cl);
                }
                    
                cl = m_UpperPanel.getDividerLocation();
                if ( cl > -1 )
                {
                    m_ImageController.setLocalSettingValue( 21, cl);
                }
                    
                if ( m_LowerPanel != null )
                {
                    cl = m_LowerPanel.getDividerLocation();
                    if ( cl > -1 )
                    {
                        m_ImageController.setLocalSettingValue( 22, cl);
                    }
                }
            }
            else if( id == ImageChangeEvent.CLEAR_IMAGE )
            {
                int id2 = iceve.getCubeId();
                // Event 3 for cube 0 clears proface elements, closes all sections and clears
                // controller data.
                if( id2 == 0 ) 
                {
                    m_ImageController.clearProfaceElements();
                    m_ProfaceObjGrp.updateProfaces( null );                   
                    closeAllPanels() ;
                    m_Controller.clearData( getUIKey(), id2 ) ;
                }
            }
            else if (id == ImageChangeEvent.RESET_CURSOR) {
                resetCursor();
            }
            else if( id == ImageChangeEvent.LOOKUP_TABLE_CHANGED )
            {
                // Controller window and level are 16 times the slider units, so they are divided
                // before setting the sliders.
                int window = m_ImageController.getWindowValue() / 16;
                int level  = m_ImageController.getLevelValue() / 16;
                setWindow( window );
                setLevel( level );
                setSharpen( m_ImageController.getSharpen() );
                m_Controller.lookupTableChanged( getUIKey() );    
            } else
            if( id == ImageChangeEvent.THICKNESS_CHANGE )
            {
                int thickness = m_ImageController.getThickness();
                // Thickness n maps to combo index n - 1; a thickness of 3 selects index 2.
                int m_combolist_item_count = thickness - 1;

                // The combo and controller are updated only when the index differs and is not the
                // last entry, which stands for an unequal or out of range thickness.
                if (m_combolist_item_count != m_ComboResample.getSelectedIndex() &&
                    m_combolist_item_count != (m_ComboResample.getItemCount() - 1) )
                {
                    m_ComboResample.removeActionListener( m_ResamplingAction );    
                    m_ComboResample.setSelectedIndex( m_combolist_item_count );
                    m_ComboResample.addActionListener( m_ResamplingAction );
                    
                    m_Controller.setThicknessInVoxels( getUIKey(), m_combolist_item_count + 1 );                    
                }                
            } else
            if ( id == ImageChangeEvent.OPEN_IMAGE || 
                 id == ImageChangeEvent.INIT_DONE )
            {
                int window = m_ImageController.getWindowValue() / 16;
                int level  = m_ImageController.getLevelValue() / 16;
                
                setWindow( window );
                setLevel( level );
                setSharpen(m_ImageController.getSharpen());
                // Need to systematically set up the state
                setImageVisible();
                if ( m_RendererPanel != null )
                {
                    updateRendButtonStates();            
                }
             }
    }
    
    /**
    # * Reset the size of the rendererer
    # * 
    # */ 
    private void resetRendererSize()
    {
        if ( m_IsMaximized == true )
        {                        
            int wd = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize( new Dimension( wd, wd ) );     
            m_RendererPanel.setIsMaximized( true );
        } else
        {
            // In the normal layout the canvas fills the area right of and below the saved
            // dividers, minus 30 pixels of margin.
            int wd = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int ht = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize( new Dimension( wd, ht ) );  
            m_RendererPanel.setVisible( true );            
            m_RendererPanel.setIsMaximized( false );
        }            
    }
    
    /**
    # * "Restore" the layout of the user interface
    # * 
    # */
    private void restore()
    {
        // A negative saved center position means nothing was recorded yet, so defaults are derived
        // from the current size: height / 2.5, width / 2 and width / 1.4.
        if( m_PrevCenterLocation < 0 )
        {
             m_PrevCenterLocation = (int)(m_CenterPanel.getHeight() / 2.5);
             m_PrevUpperLocation  = m_CenterPanel.getWidth() / 2;
             m_PrevLowerLocation  = (int) (m_CenterPanel.getWidth() / 1.4);                
        }

        m_IsMaximized = false;
        int wd = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int ht = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;

        // The canvas is square, using the smaller of the free width and height.
        if ( wd > ht )
            wd = ht;

        // Set the size of the rendered panel for the normal display settings
        m_RendererPanel.setCanvasSize( new Dimension( wd, wd ) );      

        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized( false );
    }

    /**
    # * Adjust the appearance of the user interface panels, control items etc according
    # * to the screen size of the parent application.
    # */
    @Override
    public void setSizes()
    {
        int ht;
        int wd;
        
        Dimension maxSize = m_Img3DModule.getMaxSize();
        ht = maxSize.height;
        // The center area takes the module width less the fixed control column.
        wd = maxSize.width - m_ControlPanelWidth;
        Dimension dim = new Dimension(wd, ht);
        
        m_CenterPanel.setPreferredSize(dim);
        m_CenterPanel.setMaximumSize(dim);

        if (m_PanelFiFo != null)
        {
            m_PanelFiFo.setMaxSize( ht );
            updateObjectBrowserSize();            
        }

        // Layout is skipped while the module has no height, so fractional divider defaults are not
        // computed from zero.
        if( ht > 0 )
        {
            if( m_PrevCenterLocation < 0 )
            {
                 m_PrevCenterLocation = (int)(ht / 2.5);
                 m_PrevUpperLocation  = wd / 2;
                 m_PrevLowerLocation  = (int)(wd / 1.4);                
            }

            setDividerLocations();

            int divLoc;

            // Axial vs Sagittal
            divLoc =  CLocalSettings.getIntVal(21, (wd / 2) );
            m_UpperPanel.setDividerLocation( divLoc );
            // The last divider location sets where a one-touch expand returns, so the saved
            // position is used.
            m_UpperPanel.setLastDividerLocation( m_PrevUpperLocation );
            // The upper listener is added here and again below when a renderer exists, in which
            // case it is registered twice.
            m_UpperPanel.addPropertyChangeListener("dividerLocation", m_UpperPanelListener);
            
            // Upper vs Lower panels
            divLoc = CLocalSettings.getIntVal( 20, (int)( (double) ht / 2.5) );
            // A center divider at its maximum hides the lower half, so the renderer toggle starts
            // off.
            if ( divLoc == m_MaxCenterLocation )
            {
                m_ShowRendButton.setSelected( false );
            }
           
            m_CenterPanel.setDividerLocation( divLoc );                            
            m_CenterPanel.setLastDividerLocation( m_PrevCenterLocation );

            if ( m_RendererPanel != null )
            {
                // Panoramic vs renderer
                divLoc = CLocalSettings.getIntVal( 22, (int)(wd / 1.4) );                

                if ( divLoc == m_MaxLowerLocation )
                {
                    m_ShowRendButton.setSelected( false );
                }

                m_LowerPanel.setDividerLocation( divLoc );
                m_LowerPanel.setLastDividerLocation( m_PrevLowerLocation );
                // Divider listeners are added only after the initial locations are set so the
                // setup itself does not run them.
                m_LowerPanel.addPropertyChangeListener( m_LowerPanelListener );
                
                // if the panoramic panel is maximized, set the maximize buttons of the
                // panel to a true value.
                if ( panoramicIsMaximized() == true )
                {
                    m_PanelPS.setMaximizeButtonState( true );
                } else
                if ( rendIsMaximized() == true )
                {
                    m_IsMaximized = true;
                    m_RendererPanel.setIsMaximized(true);
                    m_ShowRendButton.setSelected( true );
                }
                m_CenterPanel.addPropertyChangeListener( m_CenterPanelListener );
                
                m_UpperPanel.addPropertyChangeListener( m_UpperPanelListener );
            } else
            {
                 // Check to see if PS is not visible
                if( divLoc == m_MinCenterLocation )
                    m_PanelPS.setMaximizeButtonState( true );
            }              
            // Validation lays out again with the new divider positions.
            validate();
        }
    }

    /**
    # * Reset the standard cursor to the window
    # * 
    # */
    private void resetCursor( )
    {
        // A null cursor makes each component inherit its parent's cursor again.
        this.setCursor( null );
        m_PanelSS.setCursor( null );
        m_PanelPS.setCursor( null );
        m_PanelAS.setCursor( null );
    }

    
    /**
    # * Set the last seen view in the display. 
    # * 
    # */
    public void setStoredValues( )
    {
        boolean resetNeeded = true;

        // First, retrieve the image and search through for a 
        // voxel cube of the appropriate reference
        
        LinkedList <CView3d> viewsList = m_ImageController.getViews( true );

        if ( viewsList != null )
        {
            for ( CView3d view : viewsList )
            {
                // The first type 3 view restores the saved layout without a lookup table rebuild
                // or generation resume; with none, the view is reset to defaults.
                if ( view.getViewType() == 3 )
                {
                    setView( 0, view, false, false );
                    resetNeeded = false;
                    break;
                }
            }
        }        
        
        if ( resetNeeded == true )
        {
            resetView( );
        }
    }
        
    @Override
    public CImage getCurrentImage()
    {
        return m_ImageController.getCImage();
    }    
    
    /**
    # * This is the switcher to sets up the UI once the
    # * image data has been declared.  It is not used when the 
    # * image is loaded, which is used to populate the data
    # * into the panels.
    # * 
    # * 
    # */
    @Override
    protected void setImageVisible( )
    {              
        if( m_ImageController.imageAvailable() )
        {
            // Generation is suspended while settings, sizes and stored views are applied, then
            // resumed once from m_Selected.
            m_Img3DModule.loadSecondaryModuleLocalSettings();
            m_Controller.setGenerationState(getUIKey(), false);
            double pxSize = m_ImageController.getCImage().getPixelSize_mm();
            
            if ( pxSize > 0.0 )
            {
                int currentVal = m_ImageController.getThickness() - 1;            

                // The resampling choices are rebuilt only when the pixel size changes; otherwise
                // only the selection is updated.
                if ( pxSize != m_PixelSize )
                {
                    m_PixelSize = pxSize;
                    setResamplingValues( currentVal, true );
                } else
                {
                    setResamplingValues( currentVal, false );
                }
            }

            setSizes();    
            
            m_Controller.resetData( getUIKey() );

            setStoredValues();

            updateViews();        
            openDefaultPanels() ;
            m_Controller.setGenerationState(getUIKey(), m_Selected);  
        }

        // Proface elements are created if missing or empty, even when no image is available.
        if ( ( m_ImageController.getProfaceElements() == null ) || ( m_ImageController.getProfaceElements().size() == 0 ) )
        {
            m_ImageController.createProfaceElements();
        }
        
        m_ProfaceObjGrp.updateProfaces( m_ImageController.getProfaceElements() );
        
    }
    
    
    /**
    # * This forces a reset of the edit state of the panoramics.  Used
    # * to move from the panoramic edit state to the user editing state, 
    # * where there are restrictions on performing manipulations of the 
    # * projection plane.
    # * 
    # */
    @Override
    public void setDefaultEditState( )
    {
        m_Controller.setDefaultEditState(getUIKey());
    }
    
    /**
    # * Update the annotations on the UI with the new annotation list
    # * 
    # */
    @Override
    public void updateViews(  )
    {
        CImage cImage = m_ImageController.getCImage();
        
        // Without an image nothing is synchronized, and browser lists keep their old content.
        if ( cImage == null )
            return;
        
        Hashtable<CView3d, CAnnotation> vHash = new Hashtable<CView3d, CAnnotation>();

        LinkedList<CAnnotation> aList = cImage.getActiveCAnnotations();
        LinkedList<CView3d> vList = cImage.getActive3DViews();
        Vector<CView3d> syncVect = new Vector<CView3d>();
        
        int cnt = 0;
        m_Controller.setViews( getUIKey(), vList );
        
        for ( CView3d currentView : vList )            
        {
           // Process every active view for synchronization with the appropriate object
            if ( currentView.getViewType() == 4 )
            { 
                if ( aList != null )
                {
                    CAnnotation ca = null;
                    int viewID       = currentView.getViewID();
                    String viewName  = currentView.getViewName();

                    String[] strArr = viewName.split(":" );

                    if ( strArr.length > 2 ) // has an annotation name tag
                    {
                        String moduleKey = strArr[ 1 ]; // The modulekey is the main classifier
                        // Accept only the panoramic panels for this window
                        if ( !moduleKey.equals( "PA" ) && !moduleKey.equals( "PS" ) && !moduleKey.equals( "PP" ) )
                        {
                            continue;
                        }
                        
                        // A non-numeric first field throws NumberFormatException and stops the
                        // whole update.
                        int tentativeAnnotationNumber = Integer.parseInt( strArr[0] );
                        for ( CAnnotation cTmp: aList )
                        {
                            // First test, if the annotation came from a delete 
                            // operation, then the ID number of the view should
                            // be non-zero
                            if ( viewID != 0 )  // Test against the view creation time
                            {
                                if ( cTmp.getAnnotation().getViewID() == viewID )
                                {
                                    ca = cTmp;
                                    break;
                                }
                            }
                        }
                        
                        // Check to see if we have at least one annotation
                        // for the given annotation number 
                        if ( ca == null )
                        {
                            for ( CAnnotation cTmp: aList )
                            {
                                // The fallback matches by annotation number, skipping status 3,
                                // which marks deleted entries in this class.
                                if ( cTmp.getAnnotationNumber() == tentativeAnnotationNumber && cTmp.getStatus() != 3 )
                                {
                                    // The annotation list is now sitting on the current view
                                    // We still need to check to see if the view is actually the
                                    // same as what generated the current annotation
                                    if ( cTmp.getAnnotation().getUpdatedDate() == currentView.getView3d().getUpdatedDate() )
                                    {
                                        ca = cTmp;
                                    } else
                                    {
                                        // Flag the current view as a delete, so that we can remove it later
                                        currentView.setStatus( 3 );
                                    }
                                    break; // Can break out of reference case
                                }
                            }
                        }
                            

                        if ( ca != null )
                        {
                            tentativeAnnotationNumber = ca.getAnnotationNumber();
                            boolean sentryFound = true;
                            boolean hashEntryFound = false;
                            CView3d cvTmp = null;
                            
                            // Only one view per annotation number may stay; a second match removes
                            // the earlier one and marks both views and the annotation deleted.
                            for ( CView3d cv : vHash.keySet() )
                            {
                                 CAnnotation cTmp = vHash.get( cv );
                                 
                                 if ( cTmp.getAnnotationNumber() == tentativeAnnotationNumber )
                                 {
                                     sentryFound   = false;
                                     hashEntryFound = true;
                                     cvTmp          = cv;
                                     break;
                                 }
                              }

                            if ( sentryFound ) 
                            {
                                // Clear to put the current annotation into the final hash table
                                vHash.put( currentView, ca );
                            }
                            
                            if ( hashEntryFound )
                            {
                                vHash.remove( cvTmp );
                                cvTmp.setStatus( 3 );
                                // Also, since there is a duplicate in the last field, mark the
                                // current annotation as the delete state
                                ca.setDeleted();
                                currentView.setStatus( 3 );
                            }
                        }
                    } else
                    {
                        // Let the user to know that we have a malformed viewname
                        String msg = "VoxelCubeUI:setCImage:malformed annotation view name:" +
                                     currentView.getViewName();
                        System.out.println( msg );
                    }
                }
            } else
            if ( currentView.getViewType() == 1 ) 
            {
                // Collect the user views of the panoramic panels
                String viewName = currentView.getViewName();
                String[] strArr = viewName.split(":" );
                if ( strArr.length > 1 )
                {
                   String moduleKey = strArr[1]; 
                   if (Constant3D.keyOfPanoramic( moduleKey ) )
                   {
                        syncVect.add( currentView );
                   }
                }
            }
        }
            
        m_Controller.setAnnotations( getUIKey(), vHash );
        m_AnnotationObjBGrp.updateAnnotations( vHash );
        
        m_ViewObjBGrp.updateViews( syncVect );
        updateObjectBrowserSize( );
    }
    

    @Override
    public void setVisible(boolean bvis)
    {
        super.setVisible(bvis);
    }


    /**
     * Always throws an IllegalArgumentException
     */
    @Override
    public SlicePanel getPanel(Object objDirection)
    {
        // Every direction throws; callers must use getPanel(String) in this UI.
        if (objDirection == CubeOrientation.DIR_X)
            throw(new IllegalArgumentException());
        if (objDirection == CubeOrientation.DIR_Z)
            throw(new IllegalArgumentException());
        throw(new IllegalArgumentException());
    }

    /**
    # * Perform a check for the dimension of slice being displayed
    # * 
    # * @param strDirection The direction either X, Y for sagittal 
    # *                     or axial axis respectively, Z for the
    # *                     panoramic axis 
    # * @return  The slice panel object for the corresponding axis
    # * 
    #  * 
    #  */
    public AbstractSlicePanel getPanel( String strDirection )
    {
        // X maps to sagittal, Y to axial and Z to the focus panel of the panoramic window.
        if (strDirection.equals("X"))
            return(m_PanelSS.getPanel());
        if (strDirection.equals("Y"))
            return(m_PanelAS.getPanel());
        if (strDirection.equals("Z"))
            return(m_PanelPS.getFocusPanel());       
        throw(new IllegalArgumentException());
    }
  
    /**
     * Get Slices
     * 
     * @param objDirection Direction of the corresponding slice
     * @return The currently set slice number
     */
    @Override
    public int getSlice(Object objDirection)
    {
        // This mapping differs from getPanel(String): Y gives the panoramic slice and Z the axial
        // slice.
        if (objDirection == CubeOrientation.DIR_X)
            return(m_PanelSS.getSlice());
        if (objDirection == CubeOrientation.DIR_Y)
            return(m_PanelPS.getSlice());
        if (objDirection == CubeOrientation.DIR_Z)
            return(m_PanelAS.getSlice());
        throw(new IllegalArgumentException());
    }
    
    /**
    # * Obtain a code used to assist with any help requests of this dialog
    # * 
    # * @return  Integer representing the help topic to get
    # */
    @Override
    public int getHelpCode()
    {
        return(550);
    }

    /**
    # * Listens for a key press in the window and converts it for use
    # * in the scrollers and fires a change to the scroller.
    # * 
    # * @param keyCode The keypad keycode being pressed by the user
    # */
    @Override
    public void keyPressed(int keyCode)
    {
        // Key presses and releases are forwarded as KEY_PRESSED and KEY_RELEASED mode events carrying the key code.
        m_Controller.fireModeChangeEvent(getUIKey(), ActionModeChangeEvent.KEY_PRESSED, keyCode);
    }

    /**
    # * Listens for a key released in the window and converts it for use
    # * in the scrollers and fires a change to the scroller.
    # * 
    # * @param keyCode The keypad keycode being released by the user
    # */
    @Override
    public void keyReleased(int keyCode)
    {
        m_Controller.fireModeChangeEvent(getUIKey(), ActionModeChangeEvent.KEY_RELEASED, keyCode);
    }

    @Override
    protected JPanel createAdjustPanel()
    {
        JPanel panel = PanelFactory.createEmptyPanel( 1 );
        panel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        panel.setAlignmentX( Component.CENTER_ALIGNMENT );
        //Thickness combo 
        JPanel panel1 = createThicknessComboPanel();
        panel.add(panel1);

        panel.add( Box.createRigidArea( new Dimension( 0, 8 ) ));
        
        JPanel panel3 = createAdjustPanelSliders();                
        panel.add( panel3 );
        
        panel.add( Box.createRigidArea( new Dimension( 0, 14 ) ) );
        JPanel panel5 = createAdjustButtonPanel();
        panel.add( panel5 );                
        panel5.setAlignmentX( Component.CENTER_ALIGNMENT );

        return panel;
    }
    
    /**
    # * Switch over to use to show or hide the rendering planes. 
    # * 
    #  */
    @Override
    protected void updateRenderingPlaneVisibility( )
    { 
        m_RendererPanel.onShowPanoramicPlanes( m_ButtonXPlane.isSelected(), 
                                               m_ButtonYPlane.isSelected(),
                                               m_ButtonZPlane.isSelected() );
        m_ButtonXYZPlane.setSelected( ( m_ButtonXPlane.isSelected() &&
                                        m_ButtonYPlane.isSelected() &&
                                        m_ButtonZPlane.isSelected() ));
    }  

    /**
    # * This method doubles as either a call to this code or as a response to
    # * one of the range changing buttons.
    # * 
    # * @param evt Action that initiated this call.
    #  */
    @Override
    protected void onCubeDividerDialog( ActionEvent evt )
    {
        // The dialog waits on a worker thread until panoramic regeneration ends, polling every 50
        // ms, so the image it shows is complete.
        Thread t = new Thread( new Runnable()
        {
            public void run()
            {           
                while ( true )
                {
                    try
                    {
                        while ( m_PanelPS.regenInProgress() )
                        {
                            Thread.sleep( 50 );
                        }
                        // From this code, we assume that the button pushed that
                        // activated this code is a toggle button, so we will force
                        // the code here to typecast the button to that object
                        
                        JToggleButton trigger = (JToggleButton)evt.getSource();
                        m_CubeDividerDlg.setImage( m_PanelPS.getFullSizeFastImage(), 
                                                   null,
                                                   m_ImageController.getSizeZ(),
                                                   m_Controller.getDataRangeMin( getUIKey() ),
                                                   m_Controller.getDataRangeMax( getUIKey() ));
           
                        LoginDialog.centerOnComponent( PanoramicUI.this, m_CubeDividerDlg );

                        m_CubeDividerDlg.setVisible( true );
                        
                        // Both return paths clear the range button; return value 0 leaves at once.
                        if ( m_CubeDividerDlg.getReturnValue() == 0 )
                        {
                            m_CubeRangeDlgButton.setSelected( false );
                            return;
                        }
                        
                        m_CubeRangeDlgButton.setSelected( false );                            
                        break;
                    } 
                    catch (Exception genericError )
                    {
                        genericError.printStackTrace(System.out);
                    }
                }
            }  
        });

        // The worker runs one priority level below the caller, never below MIN_PRIORITY.
        int priority = Thread.currentThread().getPriority() - 1;
        if ( priority <=  Thread.MIN_PRIORITY )
        {
            priority = Thread.MIN_PRIORITY;
        }    
            
        t.setPriority( priority );
        
        t.start();                
    }

    
    /**
    # * Method to set up the current set of view of volume e.g.<br>
    # * upper, oblique, side to the parent frame
    # * 
    # *
    # * @param recentViews Array of recent views on the object
    # * @param menuToSet The menu object to set up
    # * @param addDeleteIcon True to create the delete view icon
    # * 
    #  */
    @Override
    public void setViews(LinkedList<CView3d> recentViews, JPopupMenu menuToSet, boolean addDeleteIcon )
    {
        String aString = null;          
        boolean alty = false;
        JRadioButtonMenuItem menuItemTmp = null;

        // Create the hashtable to store the menu items in.
 
        Hashtable<String, Vector<JRadioButtonMenuItem>> menuItemHash = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
        
        for ( CView3d recV : recentViews )
        {
            final String viewName     = recV.getViewName(); 
            final CView3d menuView = recV;            
            String moduleKey = null;
            alty = false;
            
            // Type 4 names split into number, key and tag; the label becomes "number panelName:
            // tag" for "PA", "PP" and "PS" only.
            if (recV.getViewType() == 4 ) 
            {
                String[] strArr = viewName.split(":");
                aString = strArr[1];  
                
                if ( aString.equals( "PA" ) )
                {
                    moduleKey = aString;
                    alty = true;
                    aString = strArr[0] + " " + ResImg3D.L_AXIAL + ": " + strArr[2];
                } else
                if ( aString.equals("PP") )
                {
                    moduleKey = aString;
                    alty = true;                    
                    aString = strArr[0] + " " + ResImg3D.L_PANORAMIC + ": " + strArr[2];
                } else
                if ( aString.equals("PS"))
                {
                    moduleKey = aString;
                    alty = true;
                    aString = strArr[0] + " " + ResImg3D.L_SAGITTAL + ": " + strArr[2];
                }
            } else if (recV.getViewType() == 1) 
            {
                String[] strArr = viewName.split(":");
                moduleKey = "user";
                
                if ( strArr.length > 1 )
                {
                    if (strArr[1].equals(getUIKey())) 
                    {
                        aString = strArr[0];
                        alty = true;
                    }
                }
            }
            
            if (alty == true)
            {
               // Perform the addition of the current menu item
               AbstractAction actionRouter;
               
               if ( addDeleteIcon )    
               {
                   // deletion menu handlers
                   m_DeleteAllCollection.add(viewName);

                   actionRouter = new AbstractAction( aString ) 
                    {
                        @Override
                        public void actionPerformed(ActionEvent aev)
                        {
                            deleteView( menuView );
                        }
                    };
                    
               } else
               {
                    // Open View Menu handlers
                    actionRouter = new AbstractAction( aString ) 
                    {
                        @Override
                        public void actionPerformed(ActionEvent aev)
                        {
                            setView( 0, menuView, true, true );
                        }
                    };
               }
                    
               // Add the item to the menu
               menuItemTmp = new JRadioButtonMenuItem( actionRouter );
               
               if ( moduleKey != null )
               {
                   // Add the menu item to the hashTable at the appropriate groupKey
                   Vector<JRadioButtonMenuItem> vectorOfMenuItems;
                   
                   if ( !menuItemHash.containsKey( moduleKey ))
                   {
                       vectorOfMenuItems = new Vector<JRadioButtonMenuItem>();
                       menuItemHash.put( moduleKey, vectorOfMenuItems );
                   } else
                   {
                       vectorOfMenuItems = menuItemHash.get( moduleKey );
                   }

                   vectorOfMenuItems.add( menuItemTmp );
               }
            }
        }
        // Update the menu based upon the set of items that were selected
        boolean firstPass = true;
        String testKey = "user";
        if ( menuItemHash.containsKey( testKey ) == true )
        {
            // The keys to the menus containing the items to display 
            // and in what order
            
            for ( JRadioButtonMenuItem singleMenuItem:menuItemHash.get( testKey ))
            {
                menuToSet.add( singleMenuItem );
            }
            
            firstPass = false;
        }

        testKey = "PS";
        if ( menuItemHash.containsKey( testKey ) == true )
        {
            // The keys to the menus containing the items to display 
            // and in what order
            
            if ( firstPass == false )
            {
                menuToSet.addSeparator();
            }
            
            for ( JRadioButtonMenuItem singleMenuItem:menuItemHash.get( testKey ))
            {
                menuToSet.add( singleMenuItem );
            }
            
            firstPass = false;
        }
        
        testKey = "PA";
        if ( menuItemHash.containsKey( testKey ) == true )
        {
            // The keys to the menus containing the items to display 
            // and in what order
            
            if ( firstPass == false )
            {
                menuToSet.addSeparator();
            }
            
            for ( JRadioButtonMenuItem singleMenuItem:menuItemHash.get( testKey ))
            {
                menuToSet.add( singleMenuItem );
            }
            
            firstPass = false;
        }
        
        testKey = "PP";
        
        if ( menuItemHash.containsKey( testKey ) == true )
        {
            // The keys to the menus containing the items to display 
            // and in what order
            
            if ( firstPass == false )
            {
                menuToSet.addSeparator();
            }
            
            for ( JRadioButtonMenuItem singleMenuItem:menuItemHash.get( testKey ))
            {
                menuToSet.add( singleMenuItem );
            }
            
            firstPass = false;
        }
                    
        // Final addition of the delete all together
        if ( ( addDeleteIcon == true ) && ( m_DeleteAllCollection.size() > 0 ) )
        {
                addDeleteAllMenuItem(menuToSet);
        }        
    }         

    /**
    # * Concludes the panorama editing before the measure mode changes
    # * 
    # * @param selected Indicates if measurements are selected for the image
    # * @param actionId Which action is taking place with regards to the measurements
    # * 
    #  */
    @Override
    public void onMeasureMode( boolean selected, int actionId )
    {
        // Conclude the panorama editing
        m_PanoramaEditor.conclude();
        super.onMeasureMode( selected, actionId );
    }         

        /** 
        # * Button control processing - onShowRenderer <br>
        # * 
        # * @param selected True if the renderer window is to be on or off
    # *     
        # */ 
    @Override
    protected void onShowRenderer( boolean selected )
    {
        if ( selected == true )
        {
            // Leaving panoramic maximize clears its button; otherwise a collapsed lower half is
            // reopened at the saved position.
            if ( panoramicIsMaximized() == true )
            {
               // This will refresh the button states
               m_PanelPS.setMaximizeButtonState( false );
            } else
            {
                if ( m_CenterPanel.getDividerLocation() == m_MaxCenterLocation )
                {
                    m_CenterPanel.setDividerLocation( m_PrevCenterLocation );   
                }
            }
                
            // Bring up the rendering window as a custom setting
            if ( m_PrevLowerLocation == m_MaxLowerLocation )
            {
                m_PrevLowerLocation = (int)( m_CenterPanel.getWidth() / 1.4);                               
            }

            m_LowerPanel.setDividerLocation( m_PrevLowerLocation );   
            m_PanelFiFo.open( 3 );
            
            m_RendPanel.setVisible( true );
            m_RendererPanel.setVisible( true );
        }
        else
        {
            // The last divider location is saved before hiding, so showing again returns to it.
            m_PrevLowerLocation = m_LowerPanel.getLastDividerLocation();
            m_LowerPanel.setDividerLocation( m_MaxLowerLocation );
            if ( rendIsMaximized() == true )
            {
               // This will refresh the button states
               m_RendererPanel.setIsMaximized( false );
               m_IsMaximized = false;
            }                                 
            m_PanelFiFo.close( 3 );

            m_RendPanel.setVisible( false );
        }
    }          
    
    /**
    # * Perform a test to see if Axial panel is maximized 
    # * 
    # * @return True if the axial panel is maximized
    #  */
    private boolean axialIsMaximized()
    {
        boolean returnValue = false;
        
        // Axial is maximized when the lower half is collapsed and the upper divider is at its
        // minimum.
        if ( ( m_CenterPanel.getDividerLocation() == m_MaxCenterLocation ) &&
             ( m_UpperPanel.getDividerLocation() == m_MinUpperLocation ) )
        {
            returnValue = true;
        }
        
        return returnValue;
    }
    
    /**
    # * Perform a test to see if Sagittal panel is maximized 
    # * 
    # * @return True if the Sagittal panel is maximized
    #  */
    private boolean sagittalIsMaximized()
    {
        boolean returnValue = false;
        
        if ( ( m_CenterPanel.getDividerLocation() == m_MaxCenterLocation ) &&
             ( m_UpperPanel.getDividerLocation() == m_MaxUpperLocation ) )
        {
            returnValue = true;
        }
        
        return returnValue;        
    }    
    
    /**
    # * Perform a test to see if panoramic panel is maximized 
    # * 
    # * @return True if the panoramic panel is maximized
    #  */
    private boolean panoramicIsMaximized()
    {
        boolean returnValue = false;
        
        // Panoramic is maximized when the upper half and the renderer are both collapsed.
        if ( ( m_CenterPanel.getDividerLocation() == m_MinCenterLocation ) &&
             ( m_LowerPanel.getDividerLocation()  == m_MaxLowerLocation ) )
        {
            returnValue = true;
        }
        
        return returnValue;        
    }
    
    /**
    # * Check to see if the renderer panel is maximized
    # * 
    # * @return True if the renderer window is maximized
    #  */
    private boolean rendIsMaximized()
    {
        boolean returnValue = false;
        
        // The renderer is maximized when the upper half and the panoramic side are both collapsed.
        if ( ( m_CenterPanel.getDividerLocation() == m_MinCenterLocation ) &&
             ( m_LowerPanel.getDividerLocation()  == m_MinLowerLocation ) )
        {
            returnValue = true;
        }
        
        return returnValue;        
    }
     
    /**
    # * Performs a test to see what panoramic panels are visible and
    # * enables all panels by default.
    # * 
    #  */
    private void setScrollBarVisibleState()
    {
        // Enable all panels and scrollbars
        m_PanelAS.setScrollBarVisible( true );
        // Everything is shown first, then each collapsed pane's scroll bar or renderer is hidden
        // by the checks below.
        m_PanelPS.setScrollBarVisible( true );
        m_PanelSS.setScrollBarVisible( true );
        if ( m_RendererPanel != null )
        {
           m_RendererPanel.setVisible(true);
        }
        
        // Center panel displays only the panoramic panel
        // turns off the other panels
        if( m_CenterPanel.getDividerLocation() == m_MinCenterLocation)
        {
            m_PanelSS.setScrollBarVisible( false );
            m_PanelAS.setScrollBarVisible( false );            
        }  

        // Handle the case where the keyboard is pressed and a panel is fully minimized
        if ( m_CenterPanel.getDividerLocation() == m_MaxCenterLocation )
        {
            m_PanelPS.setScrollBarVisible( false );
            if ( m_RendererPanel != null )
                m_RendererPanel.setVisible( false );
        }

        // Check the Upper panel
        if ( m_UpperPanel.getDividerLocation() == m_MinUpperLocation )
        {
            // Axial Panel
            m_PanelSS.setScrollBarVisible( false );
        }
        if ( m_UpperPanel.getDividerLocation() == m_MaxUpperLocation )        
        {
            // Sagittal Panel
            m_PanelAS.setScrollBarVisible( false );
        }
        
        // Grab the lower panels and perform the appropriate action
        if ( ( m_RendererPanel != null ) )
        {
           if ( m_LowerPanel.getDividerLocation() == m_MinLowerLocation )
           {
               m_PanelPS.setScrollBarVisible( false );
           }
           if ( m_LowerPanel.getDividerLocation() == m_MaxLowerLocation )
           {
               m_RendererPanel.setVisible( false );
           }
        }
    }

    @Override
    protected void setPrintablePanels()
    {
        m_ViewSaveDlg.setActionController(m_Controller);
        
        // Only panes with visible area are added to the print and save dialog.
        if ( ( m_CenterPanel.getDividerLocation() != m_MinCenterLocation ) &&
             ( m_UpperPanel.getDividerLocation() != m_MinUpperLocation ) )
        {
            m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), true, false, false, false);
        }
        
        if ( ( m_CenterPanel.getDividerLocation() != m_MinCenterLocation ) &&
             ( m_UpperPanel.getDividerLocation() != m_MaxUpperLocation ) )
        {
            m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
        }
        
        if( m_RendererPanel == null) 
        {
            if ( m_CenterPanel.getDividerLocation() != m_MaxCenterLocation )
            {         
                m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);            
            }
        }
        else
        {
            if ( ( m_CenterPanel.getDividerLocation() != m_MaxCenterLocation ) &&
                 ( m_LowerPanel.getDividerLocation() != m_MinLowerLocation ))
            {               
                m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);
            }
            if ( ( m_CenterPanel.getDividerLocation() != m_MaxCenterLocation ) && 
                 ( m_LowerPanel.getDividerLocation() != m_MaxLowerLocation ) )
            {
                final IPrintablePanel[] aPinRenderer = new IPrintablePanel[]
                {
                    m_RendererPanel
                };
                m_ViewSaveDlg.addPanelGroup(aPinRenderer, 1, false, false, true, false);
            }
        }       
        
        m_ViewSaveDlg.setupDialog();        
    }  
    
    
     
    
    /**
    # * Choose the panoramic panel for displaying the rendered result
    # * 
    #  */
    @Override
    public void onRendSettingsComboAction( ) {
        
        String strSelectedItem = (String)m_RendSettingsSelectionCombo.getSelectedItem() ;
        
        // The selection is cleared before the early return, so a hidden combo or no selection
        // leaves no panels selected.
        m_SelectedPanels.clear();
        
        if( !m_RendSettingsSelectionCombo.isVisible() || strSelectedItem == null)
            return ;

        // Items are compared with ==, which matches only when the item is the same string object
        // as the literal, as with the items added in updateRendSelectionCombo.
        if(strSelectedItem == "Hard Tissue")
        {
            m_RendBrightnessSlider.setEnabled(true);
            m_RendBrightnessLabel.setEnabled(true);
            m_RendContrastSlider.setEnabled(true);
            m_RendContrastLabel.setEnabled(true);
            System.out.println("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
        }        
        else if(strSelectedItem == "Soft Tissue")
        {
            m_RendBrightnessSlider.setEnabled(false);
            m_RendBrightnessLabel.setEnabled(false);
            m_RendContrastSlider.setEnabled(false);
            m_RendContrastLabel.setEnabled(false);
            System.out.println("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
        }
        else if(strSelectedItem == "All Panoramics") {
            System.out.println("PanoramicUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: " + m_PanelPS.getVisiblePanelPositions().size());
            for( Integer iPosition:m_PanelPS.getVisiblePanelPositions() ) {
                PanoramicPanel panorPanel = m_PanelPS.getVisiblePanelById(iPosition);
                RenderMode rendMode = panorPanel.getRendMode();
                System.out.println("PanoramicUI - RendSettingsSelectionCombo() ALL: check id: "+ panorPanel.getPosition() + " title: " + panorPanel.getPanelTitle() + " rendMode:" +rendMode );
                // Panels without rendering or in autofocus mode are excluded from the all
                // selection.
                if(rendMode != RenderMode.REND_NOREND && rendMode != RenderMode.REND_AUTOFOCUS) {
                    System.out.println("PanoramicScrollPanel - RendSettingsSelectionCombo()  ALL: add id: "+ panorPanel.getPosition() + " title: " + panorPanel.getPanelTitle() );
                    m_SelectedPanels.add(panorPanel.getPosition()) ;
                }
            }
            m_RendBrightnessSlider.setEnabled(true);
            m_RendBrightnessLabel.setEnabled(true);
            m_RendContrastSlider.setEnabled(true);
            m_RendContrastLabel.setEnabled(true);
        }
        else
        {
            System.out.println("PanoramicUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + strSelectedItem );
            for( Integer iPosition:m_PanelPS.getVisiblePanelPositions() ) {
                PanoramicPanel panorPanel = m_PanelPS.getVisiblePanelById(iPosition);
                // Only the first visible panel with a matching title is selected.
                if(panorPanel.getPanelTitle().compareTo(strSelectedItem) == 0) {
                    System.out.println("PanoramicUI - RendSettingsSelectionCombo()  add id: "+ panorPanel.getPosition() + " title: " + panorPanel.getPanelTitle() );
                    m_SelectedPanels.add(panorPanel.getPosition());
                    break ;
                }
            }
            m_RendBrightnessSlider.setEnabled(true);
            m_RendBrightnessLabel.setEnabled(true);
            m_RendContrastSlider.setEnabled(true);
            m_RendContrastLabel.setEnabled(true);
        }        
        updateRendSliderValues( ) ;
    }
    
   /**
    # * Updates the rendering selection combo box with the current settings for every
    # * panoramic slice available.
    # * 
     * 
     */
    public void updateRendSelectionCombo()
    {
        if ( m_RendSettingsSelectionCombo != null )
        {
            // The combo is disabled while rebuilt and enabled again only when it has more than one
            // item.
            m_RendSettingsSelectionCombo.setEnabled( false );
            String strPanoramicSelection = (String)m_RendSettingsSelectionCombo.getSelectedItem();

            m_RendSettingsSelectionCombo.removeAllItems();        
            
            m_RendSettingsSelectionCombo.addItem( "Hard Tissue" );
            m_RendSettingsSelectionCombo.addItem( "Soft Tissue" );
            // The two tissue entries always come first, followed by titles of visible panels that
            // render.
            m_RendSettingsSelectionCombo.setSelectedIndex(0);

            boolean icon_avail = false;
            SliceViewOptions svo = null;
            
            // Grab all of the visible panoramic panels and place them in a collection
            for( Integer iPosition:m_PanelPS.getVisiblePanelPositions() ) 
            {
                svo = m_Controller.getSubSliceViewOptions(iPosition, "PP" );
                
                if ( svo != null )
                {
                   RenderMode rendMode = svo.getRenderMode();

                   if(rendMode != RenderMode.REND_NOREND && rendMode != RenderMode.REND_AUTOFOCUS)
                   {
                       PanoramicPanel panorPanel = m_PanelPS.getVisiblePanelById(iPosition);
                       m_RendSettingsSelectionCombo.addItem( panorPanel.getPanelTitle() );
                       icon_avail = true;
                   }
                }
            }

            // "All Panoramics" is added only when at least two panel titles follow the two tissue
            // entries.
            if ( m_RendSettingsSelectionCombo.getItemCount() > 3 )
            {
                //////////////////////////////////////////////////////////////////////////
                // Add the option to have the rendered output be delivered to every panel
                //////////////////////////////////////////////////////////////////////////
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
            }

            // The previous selection is restored by matching its text, since the rebuild reset it
            // to index 0.
            if ( ( m_RendSettingsSelectionCombo.getItemCount() > 2 ) &&
                    ( strPanoramicSelection != null ) )
            {
                for ( int i = 0; i < m_RendSettingsSelectionCombo.getItemCount(); i++ )
                {
                    String strTmp = (String)m_RendSettingsSelectionCombo.getItemAt( i );
                    if ( strTmp.equals( strPanoramicSelection ) )
                    {
                        m_RendSettingsSelectionCombo.setSelectedIndex( i );
                    }
                }
            }
            if ( m_RendSettingsSelectionCombo.getItemCount() > 1 )
                m_RendSettingsSelectionCombo.setEnabled( true );

            m_RendSettingsSelectionCombo.revalidate();        
        }
    }
    
    /**
    # * Clear the current panoramic panel selection
    # * 
     * 
     */
    private void clearSelectedRendPanel( )
    {
        if ( m_RendSettingsSelectionCombo != null )
        {
            m_RendSettingsSelectionCombo.setEnabled( true );            
            m_RendSettingsSelectionCombo.setSelectedIndex( 0 );
        }
    }
    
    /**
    # * Perform an adjustment to a single panoramic panel 
    # * 
    # * @param panoramicSelection The corresponding selection of the combo box
    # * @param adjustmentLabel   Type of adjustment to perform
    # * @param adjustValue Value of the adjustment to enable
    # * 
     * 
     */
    @Override
    protected void adjustRendOfSelectedPanorama( String panoramicSelection,
                                                 int adjustmentLabel,
                                                 double adjustValue )
    {
        // A title with no matching panel leaves everything unchanged.
        PanoramicPanel panorPanel = m_PanelPS.getPanelWithTitle(panoramicSelection);               
        
        if ( panorPanel != null )
        {
            ArrayList<Integer> panels2adjust = new ArrayList<Integer>();
            panels2adjust.add(panorPanel.getPosition());
            m_Controller.adjustPanoramaRend( "PP", adjustmentLabel, adjustValue, panels2adjust ); 
        }
    }
         /**
         * get the SVO of the selected Pan
         * @param panoramicSelection
         * @return 
         */
    @Override
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama( String panoramicSelection )
    {
        SliceViewOptions svo = null;
        PanoramicPanel  panorPanel = m_PanelPS.getPanelWithTitle(panoramicSelection);               
            
        if ( panorPanel != null )
        {
            int position = panorPanel.getPosition();
            svo = m_Controller.getSubSliceViewOptions( position, "PP" );
        }
        
        return svo;
    }
}
