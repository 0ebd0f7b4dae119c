/*
 * Shows a Java 3D canvas that belongs to a CubeRenderer inside a Swing panel, and keeps the
 * renderer's named attributes in step with the viewer's controllers. Slice, annotation and mirror
 * events from explorer, panoramic and TMJ controllers are turned into plane corners and edge
 * vectors. These are written into attributes looked up by name in the renderer context, and a
 * refresh call on the renderer follows. When a view's generation state is off, handlers only raise
 * a pending flag, and a later REGENERATE event rebuilds that view's planes. Cropping and
 * high-quality mode both send an image back to the renderer.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;

/**
 * Most accessors below cast attributes fetched from m_CubeRenderer.getContext() by string key,
 * such as "X", "Pseudo" or "Threshold". Each key must match an attribute of the expected type in
 * that context, or the cast fails at run time.
 */
public final class RendererPanel extends AbstractRenderingPanel implements 
        IPrintablePanel
        , SliceChangeListener
        , ActionModeChangeListener
        , AnnotationChangeListener
        , ModelChangeListener
{
    /**
     * Set once by the constructor and used by almost every method. Only a few methods, such as
     * updateOverlay, deleteOverlay and doCrop, check it for null; the rest call it directly.
     */
    private CubeRenderer m_CubeRenderer;
    /**
     * Holds the Canvas3D in its centre. It stays empty until the first setCanvasSize call fetches
     * the canvas from the renderer and adds it.
     */
    public JPanel m_CanvasPanel;
    /**
     * Stays null until setCanvasSize first runs. Later calls to setCanvasSize only resize the
     * canvas and do not add it again.
     */
    private Canvas3D m_Canvas3D;

    /**
     * Explorer orientation that drives the X/Y/Z plane geometry in updatePlane, the rotation check
     * in doCrop, overlay binning and region updates. It is the first entry of the controller's
     * explorer orientations.
     */
    private CubeOrientation m_ExpOrientation;
    /**
     * Panoramic orientation whose base vectors, sizes and centre are used for the axial, sagittal
     * and TMJ axial planes. It is the first entry of the controller's panoramic orientations.
     */
    private CubeOrientation m_PanOrientation;
    
    private JButton m_ButtonMaximize;
    private JButton m_ButtonRestore;
    private JButton m_ButtonQuickshot;
    private JPanel m_BarPanel;
    /**
     * Static, so every instance shares one reference. Each call to createProgressBar on any panel
     * replaces it with a new bar.
     */
    public static JProgressBar m_Progress;
    

    /**
     * Last quality flag pushed into the renderer context. setHQMode compares against it so that
     * repeating the same state does not reset and reload the renderer.
     */
    private boolean m_HighQ = false;
    
    /**
     * Optional ready-made image passed to the three-argument addOverlay. setShowOverlays, doCrop
     * and the two-argument addOverlay set it back to null after use, so it never outlives one
     * batch of overlay additions.
     */
    private CImage m_CImageBinned;
    
    
    
    /**
     * Takes element 0 of both orientation arrays, so the controller must return at least one
     * explorer and one panoramic orientation. init() runs last because the widget code needs no
     * orientation but the fields must be set before any listener can fire.
     */
    public RendererPanel(
        Img3DModule module3D,
        ImageController controller,
        CubeRenderer cubeRenderer)
    {
        super(module3D, controller);
        m_3DModule=module3D;
        
        CrossCubeOrientation[] expOrientations=m_ImageController.getExplorerOrientations();
        CubeOrientation[] panOrientations=m_ImageController.getPanoramicOrientations();
        // Initiale Werte
        m_ExpOrientation=expOrientations[0];
        m_PanOrientation=panOrientations[0];
        m_CubeRenderer=cubeRenderer;
        init();
    }
    @Override
    public CubeRenderer getCubeRenderer()
    {
        return m_CubeRenderer;
    }
    
    /**
     * Builds the fixed layout: the canvas holder goes in the centre and the bar panel on the east
     * side. The bar panel holds the button column first and the progress bar second. The buttons
     * get no actions here; addMaximizeButton and addQuickshotButton attach them later.
     */
    private void init()
    {
        setLayout(new BorderLayout());
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CanvasPanel=new JPanel(new BorderLayout());
        m_CanvasPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BarPanel=PanelFactory.createEmptyPanel(1);
        m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // Each button gets three icons and a tooltip but a null action. Clicking does nothing
        // until a listener is added.
        m_ButtonMaximize=UITools.createButton(null, 
                ResImg.loadIcon("i_image_maximize_black_16.png")
                , ResImg.loadIcon("i_image_maximize_black_16_h.png")
                , ResImg.loadIcon("i_image_maximize_black_16_s.png")
                , ResImg.TIP_IMAGE_MAXIMIZE
                , true);
        m_ButtonRestore=UITools.createButton(null, 
                ResImg.loadIcon("i_image_restore_black_16.png")
                , ResImg.loadIcon("i_image_restore_black_16_h.png")
                , ResImg.loadIcon("i_image_restore_black_16_s.png")
                , ResImg.TIP_IMAGE_RESTORE
                , true);
        // The quickshot button uses the same icon for all three states.
        m_ButtonQuickshot=UITools.createButton(null,
                ResImg.loadIcon("i_snapshot_16.png")
                , ResImg.loadIcon("i_snapshot_16.png")
                , ResImg.loadIcon("i_snapshot_16.png")
                , ResImg3D.TIP_QUICKSHOT
                , true);
        m_ButtonQuickshot.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        JPanel panelEast=PanelFactory.createEmptyPanel(1);
        panelEast.add(m_ButtonRestore);
        panelEast.add(m_ButtonMaximize);
        panelEast.add(m_ButtonQuickshot);
        panelEast.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panelEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonRestore.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonMaximize.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // Inserted at index 0 so that the button panel always stays first. createProgressBar
        // removes only index 1, which is the progress bar's wrapper.
        m_BarPanel.add(panelEast,0);
        
        createProgressBar();
        
        // Overrides the default background set just above, so the area behind the canvas shows
        // black.
        m_CanvasPanel.setBackground(Color.BLACK);
        
        this.add(m_CanvasPanel, BorderLayout.CENTER);
        this.add(m_BarPanel, BorderLayout.EAST);
        
    }
    
    /**
     * Builds a fresh vertical bar ranging from 0 to 100 and appends it to this panel's bar panel.
     * resetImage calls it again, so the old wrapper must be removed first, or the bars would stack
     * up.
     */
    private void createProgressBar()
    {
        // m_Progress is static, so it can be non-null because of another panel. Removal therefore
        // also depends on this panel's own bar panel holding more than the button panel at index
        // 0.
        if (m_Progress!=null)
        {
            if (m_BarPanel.getComponentCount()>1) m_BarPanel.remove(1);
        }
        JPanel panelEast2=PanelFactory.createEmptyPanel(0);
        panelEast2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Progress=new JProgressBar(JProgressBar.VERTICAL,0,100);
        m_Progress.setBackground(UITools.DARK_BLUE);
        m_Progress.setForeground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Progress.setAlignmentX(LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        // Width 15 with a very large preferred height. Only the height the layout actually grants
        // will be used.
        m_Progress.setPreferredSize(new Dimension(15,9999));
        panelEast2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panelEast2.add(Box.createHorizontalStrut(1));
        panelEast2.add(m_Progress);
        m_BarPanel.add(panelEast2);
    }
    
    
    
     /**
      * Resets the axis display and refreshes the renderer's switches so that the change becomes
      * visible.
      */
     @Override
    public void resetRenderer()
    {
        m_CubeRenderer.resetAxisRenderer();
        m_CubeRenderer.updateSwitches();
    }
    /**
     * Each onShow handler in this group writes its state into the renderer and then calls
     * updateSwitches. Without that second call, the new state would not be applied to what is
     * drawn.
     */
    @Override
    public void onShowVBox(boolean state)
    {
        m_CubeRenderer.voiBoxAttr.set(state);
        m_CubeRenderer.updateSwitches();
    }
    @Override
    public void onShowPerspective(boolean state)
    {
        m_CubeRenderer.perspectiveAttr.set(state);
        m_CubeRenderer.updateSwitches();
    }
    
    /**
     * The state argument is not used here. Only the switches are refreshed, and onShowIOScans
     * below does the same.
     */
    @Override
    public void onShowMeasurements(boolean state)
    {
        m_CubeRenderer.updateSwitches();
    }
    @Override
    public void onShowNerves(boolean state)
    {
        m_CubeRenderer.onShowNerves(state);
        m_CubeRenderer.updateSwitches();
    }
    @Override
    public void onShowImplants(boolean state)
    {
        m_CubeRenderer.onShowImplants(state);
        m_CubeRenderer.updateSwitches();
    }
    @Override
    public void onShowIOScans(boolean state)
    {
        m_CubeRenderer.updateSwitches();
    }
    @Override
    public void onQuickshot(boolean state)
    {
        // Forwards the state without refreshing switches, unlike the other onShow handlers.
        m_CubeRenderer.onQuickshot(state);
    }
    @Override
    public boolean getShowOverlayList()
    {
        return m_CubeRenderer.showOverlayListAttr.getValue();
    }
    @Override
    public void setShowOverlayList(boolean showOverlayList)
    {
        m_CubeRenderer.showOverlayListAttr.set(showOverlayList);
    }
    @Override
    public boolean getShowOverlays()
    {
        return m_CubeRenderer.showOverlaysAttr.getValue();
    }
    /**
     * Records the flag. Only when turning overlays on does it add every controller overlay whose
     * ID is not among those the renderer reports as rendered. Turning them off only stores false
     * here. Example: if the controller has IDs 3, 5 and 7 and IDs 3 and 7 are rendered, only
     * overlay 5 is added.
     */
    @Override
    public void setShowOverlays(boolean showOverlays)
    {
        m_ShowOverlays = showOverlays;
        if (m_ShowOverlays == true) {
            // Snapshot of overlays already in the scene. It is compared by overlay ID, not by
            // object identity, so a re-created overlay with the same ID counts as rendered.
            ArrayList overlaysAfterToggleOff = m_CubeRenderer.getRenderedOverlays();
            if (m_ImageController != null) {
                // The cast requires the controller to return a LinkedList.
                LinkedList overlays = (LinkedList) m_ImageController.getOverlays();
                if (overlays != null) {
                    if (overlays.size() != 0) {
                        // add only the overlays that are not rendered yet
                        for (int i = 0; i < overlays.size(); i++) {
                            boolean overlayOn = false;
                            // The inner loop scans every rendered overlay for each controller
                            // overlay, which takes n times m comparisons. overlayOn is only ever
                            // set to true, so any ID match marks the overlay as present.
                            for (int j = 0; j < overlaysAfterToggleOff.size(); j++) {
                                int id = ((Overlay) overlays.get(i)).getOverlayID();
                                int id2 = ((Overlay) overlaysAfterToggleOff.get(j)).getOverlayID();
                                if(id == id2) overlayOn = true;
                            }
                            if (!overlayOn) addOverlay((Overlay) overlays.get(i), m_CImageBinned, false);
                        }
                    }
                    // Cleared after the batch so that a stale binned image cannot be reused by a
                    // later call.
                    m_CImageBinned = null;
                }
            }
        }
    }
    
    /**
     * Passes no prepared image, so the three-argument form derives one from the controller on
     * every call. The field is then cleared.
     */
    @Override
    public boolean addOverlay(Overlay newOverlay, boolean updateTabInfo)
    {
        boolean status = addOverlay(newOverlay, null, updateTabInfo);
        m_CImageBinned = null;
        return status;
    }
    
    /**
     * Returns false when the overlay is null or overlays are hidden. Type 0 derives an image to
     * work from, and type 1 only refreshes switches. Any other type does nothing but still returns
     * true. A wait cursor is shown on the module, and every return path sets the default cursor
     * again.
     */
    public boolean addOverlay(Overlay newOverlay, CImage tmpImage, boolean updateTabInfo)
    {
        if (newOverlay == null || m_ShowOverlays==false) return false;
        
        if (m_3DModule != null) m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        int overlayType = newOverlay.getType();
        if (overlayType == 0)
        {
            CImage tmpBinnedImage = null;
            
            // Sizes come from the controller's full unbinned image. They decide binning and later
            // fill the default crop limits.
            int tmpRawImageWidth = m_ImageController.getCImage().getRawImage().getWidth();
            int tmpRawImageHeight = m_ImageController.getCImage().getRawImage().getHeight();
            int tmpRawImageDepth = m_ImageController.getCImage().getRawImage().getNumFrames();
            int tmpImageSize = tmpRawImageWidth * tmpRawImageHeight * tmpRawImageDepth;
            // 251 cubed is 15,813,251 voxels. Example: 512 x 512 x 400 = 104,857,600 exceeds it
            // and is binned by 2, while 250 x 250 x 250 = 15,625,000 is not.
            int tmpImageResLimit = 251*251*251;
            
            // volumes above the limit are binned by 2
            if (tmpImage == null) {
                try {
                    if (tmpImageSize > tmpImageResLimit){
                        // A cropped, rotated copy exists, so the image is scaled from the current
                        // explorer orientation. Otherwise a new orientation 0 is built and moved
                        // to the current explorer centre before scaling.
                        if (m_CropRawImage != null) {
                            tmpBinnedImage = m_ImageController.getScaledCImage(2, 2, m_ExpOrientation);
                        } else {
                            CubeOrientation tmpExpOrientation;
                            tmpExpOrientation = m_ImageController.getNewCubeOrientation(0, false);
                            tmpExpOrientation.setTranslation(m_ExpOrientation.getCenter(), true);
                            tmpBinnedImage = m_ImageController.getScaledCImage(2, 2, tmpExpOrientation);
                        }
                        m_CImageBinned = tmpImage;
                    } else {
                        // Below the limit, a rotated image is taken only while a cropped rotated
                        // copy exists; otherwise the controller's own image is used unchanged.
                        if (m_CropRawImage != null) {
                            tmpBinnedImage = m_ImageController.getRotatedCImage(m_ExpOrientation);
                        } else {
                            tmpBinnedImage = m_ImageController.getCImage();
                        }
                    }
                    // Requests finalization and garbage collection after creating a possibly large
                    // image, before the result is checked.
                    System.runFinalization();
                    System.gc();
                    this.setCursor(null);
                    // A missing image or raw image shows an error dialog and returns false.
                    if (tmpBinnedImage == null || tmpBinnedImage.getRawImage() == null) {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_BINNING_FAILED, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                        if (m_3DModule != null) m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        return false;
                    }
                } catch (Throwable t) {
                    if (t instanceof OutOfMemoryError) {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                    }
                    RxLogWriter.writeLogMsg("RendererPanel:addOverlay() - binning - ",t);
                    t.printStackTrace();
                    if (m_3DModule != null) m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return false;
                }
            } else {
                tmpBinnedImage = tmpImage;
            }
            
            
            tmpBinnedImage.getRawImage().getData16();
            
            // Divides by 1000 to get millimetres, so a stored value of 200 becomes 0.2.
            float tmpPixelSize = tmpBinnedImage.getImageInfo().getPixelSize() / 1000f; // pixel Size in mm
            
            // Crop limits of -1, as set by resetImage, mean no crop. Any one of them at -1 resets
            // all six to the full unbinned extents, for example 0 to 512, 0 to 512 and 0 to 400.
            if (m_CropMinX == -1 || m_CropMaxX == -1 || m_CropMinY == -1 || m_CropMaxY == -1 || m_CropMinZ == -1 || m_CropMaxZ == -1) {
                m_CropMinX = 0;
                m_CropMinY = 0;
                m_CropMinZ = 0;
                m_CropMaxX = tmpRawImageWidth;
                m_CropMaxY = tmpRawImageHeight;
                m_CropMaxZ = tmpRawImageDepth;
            }
            
            // Follows the same size test as the binning branch, so the factor is 2 exactly when a
            // scaled image was requested.
            int tmpBinFactor = 1;
            if (tmpImageSize > tmpImageResLimit) {
                tmpBinFactor = 2;
            }
            
            int texX = tmpBinnedImage.getRawImage().getWidth();
            int texY = tmpBinnedImage.getRawImage().getHeight();
            int texZ = tmpBinnedImage.getRawImage().getNumFrames();

            // Both overlay types end by refreshing the renderer's switches.
            m_CubeRenderer.updateSwitches();
        } else if (overlayType == 1) {
            m_CubeRenderer.updateSwitches();
        }
        
        if (m_3DModule != null) m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }
    
    /**
     * Forwards to the renderer when one exists. It reports true whether or not the renderer was
     * present.
     */
    @Override
    public boolean updateOverlay(Overlay overlay, boolean updateTabInfo)
    {
        if (m_CubeRenderer != null) m_CubeRenderer.updateOverlay(overlay);
        return true;
    }
    
    @Override
    public boolean deleteOverlay(Overlay overlay, boolean updateTabInfo)
    {
        if (m_CubeRenderer != null) m_CubeRenderer.deleteOverlay(overlay);
        return true;
    }   
    
    /**
     * Creates a default soft-tissue overlay of type 0 with threshold 650, unless an overlay with
     * the same type and threshold already exists. In that case an information dialog is shown and
     * nothing is added.
     */
    @Override
    public void onCreateOverlay()
    {
        int tempType = 0;
        int tempThreshold = 650;
        boolean tempCanExist = false;

        LinkedList overlays = m_ImageController.getOverlays();
        // The duplicate test matches on type and threshold only; name and colour are not compared.
        for (int i = 0; i < overlays.size(); i++) {
            if (((Overlay) overlays.get(i)).getType() == tempType && ((Overlay) overlays.get(i)).getThreshold() == tempThreshold) {
                tempCanExist = true;
            }
        }
        // Clears the list object returned by the controller once the duplicate scan is done.
        overlays.clear();
        if (tempCanExist) {
            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_ALREADY_EXISTS, ResImg3D.L_OVERLAY, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        boolean update = true;
        // Default look: RGB colour 0x2180A4, transparency 0.5, enabled, and empty geometry and
        // texture paths.
        Overlay overlay = new Overlay();
        overlay.setName(ResImg3D.L_SOFT_TISSUE);
        overlay.setThreshold(tempThreshold);
        overlay.setColor(0x2180A4);
        overlay.setTransparency(0.5);
        overlay.setEnabled(1);
        overlay.setGeometryPath("");
        overlay.setTexturePath("");

        // If the controller throws, the exception is dropped and the locally built overlay is kept
        // and passed on below.
        try {
            overlay = m_ImageController.addOverlay(overlay);
        } catch (Exception e) {
        }
        
        // The overlay is rendered only while overlays are shown; otherwise it is only handed to
        // the controller.
        if (m_ShowOverlays) addOverlay(overlay, update);
        
    }
    
    /**
     * On the first call, takes the renderer's canvas and adds it to the centre of m_CanvasPanel.
     * Every call then fixes the canvas to the given size less 20 pixels of width and 2 of height.
     * Example: 1000 x 600 becomes 980 x 598.
     */
    @Override
    public void setCanvasSize(Dimension canvasSize)
    {
        if (m_Canvas3D==null)
        {
            m_Canvas3D=m_CubeRenderer.canvas;
            try
            {
                m_CanvasPanel.add(m_Canvas3D,BorderLayout.CENTER);
            }
            catch (Exception ex)
            {
                System.out.println("RendererPanel:setCanvasSize:error adding canvas3D:"+ex);
            }
        }
        // Copies the argument so that the caller's Dimension is not changed by the subtraction.
        Dimension aSize=new Dimension(canvasSize);
        aSize.width-=20;
        aSize.height-=2;
        // Setting size, minimum, maximum and preferred size to the same value keeps the layout
        // from resizing the canvas.
        m_Canvas3D.setSize(aSize);
        m_Canvas3D.setMinimumSize(aSize);
        m_Canvas3D.setMaximumSize(aSize);
        m_Canvas3D.setPreferredSize(aSize);
    }

    public CubeRenderer getRenderer()
    {
        return m_CubeRenderer;
    }
    
    @Override
    public int[] getResultHistogram()
    {
        // Returns a static array of Volume, so every panel sees the same histogram.
        return Volume.m_RenderedHistogram;
    }

    /**
     * Both buttons already exist from init. setIsMaximized(false) then shows Maximize, hides
     * Restore and updates the image.
     */
    @Override
    public void addMaximizeButton(Action actionMax, Action actionRestore)
    {
        // is created in init
        m_ButtonMaximize.addActionListener(actionMax);
        m_ButtonRestore.addActionListener(actionRestore);
        setIsMaximized(false);
    }

    @Override
    public void removeMaximizeButton(Action actionMax, Action actionRestore)
    {
        // Listeners are removed only when both buttons exist.
        if (m_ButtonRestore!=null && m_ButtonMaximize!=null)
        {
            m_ButtonMaximize.removeActionListener(actionMax);
            m_ButtonRestore.removeActionListener(actionRestore);
        }
    }

    @Override
    public void addQuickshotButton(Action actionQuickshot)
    {
        // is created in init
        if (m_ButtonQuickshot!=null) m_ButtonQuickshot.addActionListener(actionQuickshot);
    }

    /**
     * Exactly one of the two buttons is visible: Restore while maximized, Maximize otherwise. The
     * image is updated in both cases.
     */
    @Override
    public void setIsMaximized(boolean value)
    {
        m_IsMaximized=value;
        if (m_ButtonRestore!=null && m_ButtonMaximize!=null)
        {
            m_ButtonRestore.setVisible(m_IsMaximized);
            m_ButtonMaximize.setVisible(!m_IsMaximized);
        }
        updateImage();
    }
    
    @Override
    public void setRendOptions()
    {
        
    }

    /**
     * A null image returns at once, which makes the CUBE_CLEARED handler's setImage(null, 1, 0) do
     * nothing. Any failure in the renderer is printed and not rethrown.
     */
    @Override
    public void setImage(RawImage rawImage, int typedefType,int count)
    {
        if (rawImage==null) return;
        try
        {
            m_CubeRenderer.setRawImage(rawImage,typedefType,count,m_ImageController.getPixelSizeMM());
        }
        catch(Throwable t)
        {
            t.printStackTrace(System.out);
        }
    }
    
    /**
     * Sets all six crop limits to the -1 marker and passes the same markers to the renderer
     * context. It also drops the rotated crop image, rebuilds the progress bar and resets the
     * renderer's image.
     */
    @Override
    public void resetImage()
    {
        m_CropMinX=-1;
        m_CropMaxX=-1;
        m_CropMinY=-1;
        m_CropMaxY=-1;
        m_CropMinZ=-1;
        m_CropMaxZ=-1;
        m_CubeRenderer.getContext().setCrop(-1, -1, -1, -1, -1, -1);
        m_CropRawImage=null; 
        createProgressBar();
        m_CubeRenderer.resetImage();
    }
    
    /**
     * Packs the three mirror flags into one bitmask: left is bit 1, front is bit 2 and up is bit
     * 4. Example: left and up set, front clear, gives 1 | 4 = 5; all three set give 7.
     */
    @Override
    public void changeView(boolean left,boolean front,boolean up)
    {
        int swappedAxis=0;
        if (left)  swappedAxis|=1;
        if (front) swappedAxis|=2;
        if (up)    swappedAxis|=4;
        m_CubeRenderer.changeView(swappedAxis);
    }
    
    @Override
    public void updateViewOperations()
    {
        m_CubeRenderer.updateViewOperations();
    }
    
    /**
     * The three lookup-table setters store the table in the renderer context without refreshing
     * anything here.
     */
    @Override
    public void setLookupTable(int[] lut)
    {
        m_CubeRenderer.getContext().setLookupTable(lut);
    }
    
    @Override
    public void setLookupTable(short[] lut)
    {
        m_CubeRenderer.getContext().setLookupTable(lut);
    }
    
    @Override
    public void setColorLookupTable(int[] lut)
    {
        m_CubeRenderer.getContext().setColorLookupTable(lut);
    }
    
    @Override
    public void updatePlanes()
    {
        m_CubeRenderer.updateExplorerPlanes();
    }
    
    /**
     * Same effect as updateSwitches below.
     */
    public void update()
    {
        m_CubeRenderer.updateSwitches();
    }
    
    @Override
    public void updateImage()
    {
        m_CubeRenderer.updateImage();
    }
    
    @Override
    public void updateSwitches()
    {
        m_CubeRenderer.updateSwitches();
    }
    
    /**
     * Copies the corner so that the caller's vector is untouched. It scales the whole vector by
     * the reciprocal of that axis's volume size and mirrors z as 1 - z. Example: corner (0, 0, 50)
     * with m_ZSize 256 gives (0, 0, 0.195), then z becomes 0.805. Orientations other than DIR_X,
     * DIR_Y and DIR_Z are ignored.
     */
    private void setPlane(Object orientation, Vec3 corner, Vec3 diag1, Vec3 diag2) {
        corner = new Vec3(corner);
        
        if (orientation == CubeOrientation.DIR_X) {
            corner = corner.scale(1.0 / m_XSize);
            corner.z = 1 - corner.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("X Values")).set(corner, diag1, diag2);
        } else if (orientation == CubeOrientation.DIR_Y) {
            corner = corner.scale(1.0 / m_YSize);
            corner.z = 1 - corner.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Y Values")).set(corner, diag1, diag2);
        } else if (orientation == CubeOrientation.DIR_Z) {
            corner = corner.scale(1.0 / m_ZSize);
            corner.z = 1 - corner.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Z Values")).set(corner, diag1, diag2);
        }
    }
    
    /**
     * Places the axial plane: starting from the panoramic centre, it steps back half the extent
     * along the width, height and normal vectors, then forward along the normal by the slice
     * value. The result is normalized by m_ZSize with z mirrored. Example with unit x, y and z
     * bases, centre (100, 100, 100), sizes 200 and slice 40: corner (0, 200, 40), then (0, 1,
     * 0.2), then z becomes 0.8.
     */
    private void updateAxialPlane(double currentVec3Spline)
    {
        Vec3 diag0 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
        // The height vector is negated, so this plane's vertical edge runs opposite to the
        // orientation's height direction. That is also why the half-height step above moves the
        // corner up rather than down.
        Vec3 diag1 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z))).scale(-1);
        Vec3 diag2 = new Vec3(m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z));
        
        int size0 = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
        int size1 = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
        int size2 = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
        
        Vec3 center = new Vec3(m_PanOrientation.getCenter());
        Vec3 corner = center.add(diag0.scale(size0 * -0.5))
                .add(diag1.scale(size1 * -0.5))
                .add(diag2.scale(size2 * -0.5));
        
        corner=corner.add(diag2.scale(currentVec3Spline));
        
        corner = corner.scale(1.0 / m_ZSize);
        corner.z = 1.0 - corner.z;

        PlanarShapeAttr victim = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial Values");
        // Edges are passed height first, then width, matching updatePlane's order.
        victim.set(corner, diag1, diag0);
        victim.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }
    
    /**
     * Same corner construction as the axial plane, but about DIR_X. The height vector is not
     * negated, the slice is an int, and the result is normalized by m_XSize before z is mirrored.
     */
    private void updateSagittalPlane(int currentSlice)
    {
        Vec3 diag0 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X)));
        Vec3 diag1 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X)));
        Vec3 diag2 = new Vec3(m_PanOrientation.getBaseVec(CubeOrientation.DIR_X));
        
        int size0 = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X));
        int size1 = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X));
        int size2 = m_PanOrientation.getSize(CubeOrientation.DIR_X);
        
        Vec3 center = new Vec3(m_PanOrientation.getCenter());
        Vec3 corner = center.add(diag0.scale(size0 * -0.5))
                .add(diag1.scale(size1 * -0.5))
                .add(diag2.scale(size2 * -0.5));
        
        corner=corner.add(diag2.scale((double)currentSlice));
                
        corner = corner.scale(1.0 / m_XSize);
        corner.z = 1.0 - corner.z;

        PlanarShapeAttr victim = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Sagittal Values");
        victim.set(corner, diag1, diag0);
        victim.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }
    
    /**
     * Writes the given spline straight into "Panoramic Values" without the autofocus check of the
     * public overload. The call with an ArrayList in the CUBE_CHANGED handler binds here, while
     * calls passing a controller bind to the public overload.
     */
    private void updatePanoramicPlane(ArrayList<Vec3[]> currentVec3Spline, int minZ, int maxZ)
    {
        System.out.println("RenderPanel - updatePanoramicPlane");
        PanoramicShapeAttr victim=(PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values");
        victim.set(currentVec3Spline, minZ, maxZ,m_ImageController.getSizeZ());
    }
    
    /**
     * Rounds the slice to the nearest index, so 3.4 selects 3 and 3.5 selects 4. If the index is
     * past the end of the list, the attribute is left unchanged. Callers already pass a rounded
     * value, so the rounding here has no further effect.
     */
    private void updateCrossSectionPlane(ArrayList<Vec3[]> currentVec3Spline, double sectionWidth, double currentSlice, int minZ, int maxZ)
    {
        int pos = (int) (currentSlice + 0.5);
        
        if(pos < currentVec3Spline.size())
        {
            Vec3[] tmpSpline=currentVec3Spline.get(pos);
            CrossSecShapeAttr victim= ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Cross Sec Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());
        }
    }
    
    
    /**
     * Same geometry as updateAxialPlane, including the negated height vector, but it writes to
     * "Axial TMJ Values".
     */
    private void updateTMJAxialPlane(double currentVec3Spline)
    {
        Vec3 diag0 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
        Vec3 diag1 = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z))).scale(-1);
        Vec3 diag2 = new Vec3(m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z));
        
        int size0 = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
        int size1 = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
        int size2 = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
        
        Vec3 center = new Vec3(m_PanOrientation.getCenter());
        Vec3 corner = center.add(diag0.scale(size0 * -0.5))
                .add(diag1.scale(size1 * -0.5))
                .add(diag2.scale(size2 * -0.5));
        
        corner=corner.add(diag2.scale(currentVec3Spline));
        corner = corner.scale(1.0 / m_ZSize);
        corner.z = 1.0 - corner.z;

        PlanarShapeAttr victim = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ Values");
        victim.set(corner, diag1, diag0);
        victim.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }
    
    /**
     * A non-empty list must contain currentSlice as an index, since it is not range-checked here.
     * An empty list sends three zero vectors instead, so the attribute still receives a value. The
     * left PA and both cross-plane methods below follow the same pattern with their own attribute
     * keys.
     */
    private void updateRightPAPlane(ArrayList<Vec3[]> aSplineArray, double sectionWidth, int currentSlice, int minZ, int maxZ)
    {
        if(aSplineArray.size() > 0)
        {
            Vec3[] tmpSpline=aSplineArray.get(currentSlice);
            CrossSecShapeAttr victim = ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());        
        }
        else
        {
            Vec3[] tmpSpline = new Vec3[3];
            tmpSpline[0] = new Vec3();
            tmpSpline[1] = new Vec3();
            tmpSpline[2] = new Vec3();
            CrossSecShapeAttr victim = ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());
        }
    }
    
    private void updateLeftPAPlane(ArrayList<Vec3[]> aSplineArray, double sectionWidth, int currentSlice, int minZ, int maxZ)
    {
        if(aSplineArray.size() > 0)
        {
            Vec3[] tmpSpline=aSplineArray.get(currentSlice);
            CrossSecShapeAttr victim=((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());        
        }
        else
        {
            Vec3[] tmpSpline = new Vec3[3];
            tmpSpline[0] = new Vec3();
            tmpSpline[1] = new Vec3();
            tmpSpline[2] = new Vec3();
            CrossSecShapeAttr victim = ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());
        }
    }
    
    private void updateRightCrossPlane(ArrayList<Vec3[]> aSplineArray, double sectionWidth, int currentSlice, int minZ, int maxZ)
    {
        if(aSplineArray.size() > 0)
        {
            Vec3[] tmpSpline=aSplineArray.get(currentSlice);
            CrossSecShapeAttr victim=((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());        
        }
        else
        {
            Vec3[] tmpSpline = new Vec3[3];
            tmpSpline[0] = new Vec3();
            tmpSpline[1] = new Vec3();
            tmpSpline[2] = new Vec3();
            CrossSecShapeAttr victim = ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());
        }
    }
    
    private void updateLeftCrossPlane(ArrayList<Vec3[]> aSplineArray, double sectionWidth, int currentSlice, int minZ, int maxZ)
    {
        if(aSplineArray.size() > 0)
        {
            Vec3[] tmpSpline=aSplineArray.get(currentSlice);
            CrossSecShapeAttr victim=((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());        
        }
        else
        {
            Vec3[] tmpSpline = new Vec3[3];
            tmpSpline[0] = new Vec3();
            tmpSpline[1] = new Vec3();
            tmpSpline[2] = new Vec3();
            CrossSecShapeAttr victim = ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values"));
            victim.set(tmpSpline, sectionWidth, minZ, maxZ,m_ImageController.getSizeZ());
        }
    }
    
    
    // IPrintablePanel
    @Override
    public BufferedImage getImage16(boolean maximized)
    {
        BufferedImage img=null;
        try
        {
            BufferedImage srcImg=getImage(maximized);
            if (srcImg==null) return srcImg;
            int width=srcImg.getWidth();

            img=ImageTools.createGrayscaleImage(width, srcImg.getHeight(), 12);
            short[] pixels16=ImageTools.getArray16(img.getRaster().getDataBuffer());
            int[] pixels24 = ImageTools.getArray24(srcImg);
            
            // WL,WW
            double gamma=m_ImageController.getGammaValue();
            int windowValue = m_ImageController.getWindowValue();
            int levelValue = m_ImageController.getLevelValue();
            int minValue = levelValue - windowValue / 2;
            int maxValue = levelValue + windowValue / 2;
            if (minValue < 1) minValue = 1;
            if (maxValue > 4095) maxValue = 4095;

            int uColorBits = 12;
            // 12 bits give a maximum of 4095, so both tables have 4096 entries.
            int uMaxInt = (1 << uColorBits) - 1;
            short aLut[] = new short[uMaxInt + 1];
            short aInvertLut[] = new short[uMaxInt + 1];
            Lut.calcLut16(aLut, uMaxInt, true, minValue, maxValue, gamma);

            // inverse LUT: for each output value the input value with the nearest LUT entry
            int i, index, dif, minDif;
            for (i = 0; i < uMaxInt + 1; ++i) {   // i - die 4096 graustufen
                minDif = 99999;
                index = 0;
                for (int j = 0; j < uMaxInt + 1; ++j)
                {
                    dif = aLut[j] - i;
                    if (dif < 0) {
                        dif = -dif;
                    }
                    if (dif == 0) {
                        index = j;
                        break;
                    }
                    if (dif < minDif) {
                        index = j;
                        minDif = dif;
                    }
                }
                aInvertLut[i] = (short) index;
            }
            // RGB average scaled to 12 bit and mapped through the inverse LUT
            for (int y = srcImg.getHeight(); --y >= 0;) {
                int offset = y * width;
                for (int x = width; --x >= 0;) {
                    int c = (pixels24[offset + x] & 0xff) + ((pixels24[offset + x] & 0xff00) >> 8) +  // sum of the RGB channels
                            ((pixels24[offset + x] & 0xff0000) >> 16);

                    // The average of the three channels is in 0..255, and shifting left by 4
                    // spreads it to 0..4080 within the 12-bit table. Example: pure white gives 765
                    // / 3 = 255, then 4080; mid grey 128 gives 2048.
                    int lutIndex = c / 3;
                    lutIndex = lutIndex << 4;
                    pixels16[offset + x] = aInvertLut[lutIndex];
                }
            }
            
        }
        catch(Exception ex)
        {
            // Errors are printed and the method returns whatever img holds: null if the failure
            // came before creation, otherwise a possibly partly filled image.
            ex.printStackTrace(System.out);
        }
        return img;
    }

    @Override
    public BufferedImage getImage(boolean takeScaleIntoAccount)
    {
        // The flag is ignored and the current canvas image is returned as is.
        return m_CubeRenderer.getCanvasImage();
    }

    /**
     * This painting hook and the ones below draw nothing for this panel.
     */
    public void paintScale(Graphics2D g2D, double scale, int xLabel, boolean colorLabel)
    {
    }

    @Override
    public void paintCursors(Graphics2D g2D, double diagAngle, int pxOffset, int pyOffset, boolean firstOrientationInView, boolean secondOrientationInView, boolean[] none)
    {
    }
    
    @Override
    public void paintScaleX(Graphics g, int x, int y, int width, int height, double xScale, boolean microns, double diagAngle, boolean labelColored)
    {
    }
    
    @Override
    public void paintScaleY(Graphics g, int x, int y, int width, int height, double yScale, boolean microns, double diagAngle, boolean labelColored)
    {
    }
    
    @Override
    public void paintAccessories(Graphics2D g2D, int width, int height, boolean firstDirInView, boolean secondDirInView)
    {
    }

    @Override
    public void paintOrientationLabels(Graphics2D g2D, int lrOffset, int tbOffset)
    {
    }

    @Override
    public Object[] getOrientationInfo()
    {
        // Returns null, so callers must handle a missing orientation info array.
        return null;
    }
    
    
    /**
     * Rebuilds all three explorer planes. The X plane's width sign follows m_Left, the Y plane's
     * follows m_Front, and the Z plane uses m_Front for width and m_Up for height; a sign of -1
     * reverses that edge. It then refreshes the planes, applies the mirror view and clears the
     * pending flag.
     */
    private void generate(Object slices)
    {
        SliceController sc = (SliceController) slices;
        updatePlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, (m_Left ? 1 : -1), 1);
        updatePlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, (m_Front? 1 : -1), 1);
        updatePlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, (m_Front? 1 : -1), (m_Up   ? 1 : -1));
        
        m_CubeRenderer.updateExplorerPlanes();
        changeView(m_Left,m_Front,m_Up);
        m_SliceGenerationNeeded=false;
    }
    
    /**
     * Sets m_PixelSize first because the cross-section width is divided by it, turning the width
     * into pixels. Passing the untyped slices object binds to the public updatePanoramicPlane,
     * which checks the autofocus mode.
     */
    private void generatePan(Object slices)
    {
        SliceControllerPan spc = (SliceControllerPan) slices;
        m_PixelSize = spc.getPixelSize();
        updateAxialPlane(spc.getCurrentSlice("PA"));
        updateSagittalPlane((int) spc.getCurrentSlice("PS"));
        updatePanoramicPlane(slices);
        updateCrossSectionPlane(spc.getRendRotatedSections(),
                spc.getSectionWidth("CC") / m_PixelSize,
                (int) (0.5 + spc.getCurrentSlice("CC")),
                spc.getDataRangeMin(),
                spc.getDataRangeMax());
        m_SlicePanGenerationNeeded = false;
    }
    
    /**
     * Each TMJ slice value is rounded to the nearest index by adding 0.5 before truncating. After
     * all five planes are set, the TMJ planes are refreshed once.
     */
    private void generateTMJ(Object slices)
    {
        SliceControllerTMJ stmj = (SliceControllerTMJ) slices;
        updateTMJAxialPlane(stmj.getCurrentSlice("PA"));
        updateRightPAPlane(
                stmj.getRendRotatedRightPASections(),
                stmj.getRightPASectionWidth(), 
                (int) (0.5 + stmj.getCurrentSlice("PAR")),
                stmj.getDataRangeMin(),
                stmj.getDataRangeMax() );
        updateLeftPAPlane(
                stmj.getRendRotatedLeftPASections(),
                stmj.getLeftPASectionWidth(), 
                (int) (0.5 + stmj.getCurrentSlice("PAL")),
                stmj.getDataRangeMin(),
                stmj.getDataRangeMax() );
        updateRightCrossPlane(
                stmj.getRendRotatedRightSections(),
                stmj.getRightSectionWidth(), 
                (int) (0.5 + stmj.getCurrentSlice("CR")),
                stmj.getDataRangeMin(),
                stmj.getDataRangeMax() );
        updateLeftCrossPlane(
                stmj.getRendRotatedLeftSections(),
                stmj.getLeftSectionWidth(), 
                (int) (0.5 + stmj.getCurrentSlice("CL")),
                stmj.getDataRangeMin(),
                stmj.getDataRangeMax() );
        m_CubeRenderer.updateTMJPlanes();
        m_SliceTMJGenerationNeeded=false;
    }
    
    /**
     * Sources that are not SliceControllerPan are ignored. Without autofocus, the current 2D
     * spline is rotated and written. With autofocus, the 3D autofocus curve is written together
     * with a pixels-per-millimetre factor. Example: a pixel size of 0.25 mm gives 4.
     */
    public void updatePanoramicPlane(Object slices) {
        if (slices instanceof SliceControllerPan) {
            SliceControllerPan spc = (SliceControllerPan) slices;
            int dataRangeMin = spc.getDataRangeMin();
            int dataRangeMax = spc.getDataRangeMax();
            boolean autoFocus = spc.getPanoramicAutofocus();
            if (autoFocus == false) {
                m_CubeRenderer.onPanoramicTypeChange(autoFocus); // panoramic 2D or 3D focused
                System.out.println("RenderPanel - updatePanoramicPlane");
                PanoramicShapeAttr victim=(PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values");
                victim.set(spc.getRendRotatedVec3Spline(spc.getCurrentVec3Spline()),dataRangeMin, dataRangeMax,m_ImageController.getSizeZ());
            } else {
                m_CubeRenderer.onPanoramicTypeChange(autoFocus); // panoramic 2D or 3D focused
                PanoramicShapeAttr victim=(PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values");
                victim.setPlane3D(spc.getRendRotatedVec3Spline3D(spc.getPanoramicAutofocusCurve()),dataRangeMin, dataRangeMax, 1.0 / (m_ImageController.getPixelSizeMM()));
            }
        }
    }
    

    
    // SliceChangeListener
    @Override
    public void sliceChangePerformed(SliceChangeEvent ev)
    {
        int id = ev.getID();
        // All three rebuilds receive the same source and cast it to their own controller type, so
        // the source must match each family whose two flags are set.
        if (id == SliceChangeEvent.REGENERATE) {
            if (m_GenerationState && m_SliceGenerationNeeded) {
                generate(ev.getSource());
            }

            if (m_GenerationStatePan && m_SlicePanGenerationNeeded) {
                generatePan(ev.getSource());
            }

            if (m_GenerationStateTMJ && m_SliceTMJGenerationNeeded) {
                generateTMJ(ev.getSource());
            }
        } else if (id == SliceChangeEvent.CUBE_EXPLORED || id == SliceChangeEvent.CUBE_TURNED) {
            if (ev.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan spc = (SliceControllerPan) ev.getSource();
                    updateAxialPlane(spc.getCurrentSlice("PA"));
                    updateSagittalPlane((int) spc.getCurrentSlice("PS"));
                    updatePanoramicPlane(spc);
                    m_PixelSize = spc.getPixelSize();
                    updateCrossSectionPlane(spc.getRendRotatedSections(),
                            spc.getSectionWidth("CC") / m_PixelSize,
                            (int) (0.5 + spc.getCurrentSlice("CC")),
                            spc.getDataRangeMin(),
                            spc.getDataRangeMax());
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (ev.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ stmj = (SliceControllerTMJ) ev.getSource();
                    updateTMJAxialPlane(stmj.getCurrentSlice("PA"));
                    updateRightPAPlane(
                            stmj.getRendRotatedRightPASections(),
                            stmj.getRightPASectionWidth(), 
                            (int) (0.5 + stmj.getCurrentSlice("PAR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax() );
                    updateLeftPAPlane(
                            stmj.getRendRotatedLeftPASections(),
                            stmj.getLeftPASectionWidth(), 
                            (int) (0.5 + stmj.getCurrentSlice("PAL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax() );
                    updateRightCrossPlane(
                            stmj.getRendRotatedRightSections(),
                            stmj.getRightSectionWidth(), 
                            (int) (0.5 + stmj.getCurrentSlice("CR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax() );
                    updateLeftCrossPlane(
                            stmj.getRendRotatedLeftSections(),
                            stmj.getLeftSectionWidth(), 
                            (int) (0.5 + stmj.getCurrentSlice("CL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax() );
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            } else if (ev.getSource() instanceof SliceController) {
                if (m_GenerationState) {
                    SliceController sc = (SliceController) ev.getSource();
                    updatePlane(sc.getCurrentSlice("X"),
                            CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Y"),
                            CubeOrientation.DIR_Y, m_Front? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Z"),
                            CubeOrientation.DIR_Z, m_Front? 1 : -1, m_Up   ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE && ev.getKey().equals("X")) {
            if (m_GenerationState) {
                updatePlane(((SliceController) ev.getSource()).getCurrentSlice("X"),
                        CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE && ev.getKey().equals("Y")) {
            if (m_GenerationState) {
                updatePlane(((SliceController) ev.getSource()).getCurrentSlice("Y"),
                        CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE && ev.getKey().equals("Z")) {
            if (m_GenerationState) {
                updatePlane(((SliceController) ev.getSource()).getCurrentSlice("Z"),
                        CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE &&
                (ev.getKey().equals("PA") || ev.getKey().equals("CA"))) {
            if (m_GenerationStatePan) {
                updateAxialPlane(((SliceControllerPan) ev.getSource()).getCurrentSlice("PA"));
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE && ev.getKey().equals("PS")) {
            if (m_GenerationStatePan) {
                updateSagittalPlane((int) ((SliceControllerPan) ev.getSource()).getCurrentSlice("PS"));
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.FOCUS_CHANGE && ev.getKey().equals("TA")) {
            if (m_GenerationStateTMJ) {
                updateTMJAxialPlane(((SliceControllerTMJ) ev.getSource()).getCurrentSlice("PA"));
                m_CubeRenderer.updateTMJPlanes();
            } else {
                m_SliceTMJGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE || id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE) {
            if (m_GenerationStatePan) {
                SliceControllerPan spc = (SliceControllerPan) ev.getSource();
                m_PixelSize = spc.getPixelSize();
                updateCrossSectionPlane(spc.getRendRotatedSections(),
                        spc.getSectionWidth("CC") / m_PixelSize,
                        (int) (0.5 + spc.getCurrentSlice("CC")),
                        spc.getDataRangeMin(),
                        spc.getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE || id == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE) {
            // panoramic change
            System.out.println("RenderPanel - SliceChangeEvent PANORAMIC_CHANGE");
            if (m_GenerationStatePan) {
                SliceControllerPan spc = (SliceControllerPan) ev.getSource();
                m_PixelSize = spc.getPixelSize();
                updateAxialPlane(spc.getCurrentSlice("PA"));
                updatePanoramicPlane(spc);
                updateCrossSectionPlane(spc.getRendRotatedSections(),
                        spc.getSectionWidth("CC") / m_PixelSize,
                        (int) (0.5 + spc.getCurrentSlice("CC")),
                        spc.getDataRangeMin(),
                        spc.getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED) {
            if (ev.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan spc = (SliceControllerPan) ev.getSource();
                    m_PixelSize = spc.getPixelSize();
                    updateAxialPlane(spc.getCurrentSlice("PA"));
                    updatePanoramicPlane(spc);
                    updateCrossSectionPlane(spc.getRendRotatedSections(),
                            spc.getSectionWidth("CC") / m_PixelSize,
                            (int) (0.5 + spc.getCurrentSlice("CC")),
                            spc.getDataRangeMin(),
                            spc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (ev.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ stmj = (SliceControllerTMJ) ev.getSource();
                    updateTMJAxialPlane(stmj.getCurrentSlice("PA"));
                    updateRightPAPlane(
                            stmj.getRendRotatedRightPASections(),
                            stmj.getRightPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateLeftPAPlane(
                            stmj.getRendRotatedLeftPASections(),
                            stmj.getLeftPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateRightCrossPlane(
                            stmj.getRendRotatedRightSections(),
                            stmj.getRightSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateLeftCrossPlane(
                            stmj.getRendRotatedLeftSections(),
                            stmj.getLeftSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
        } else if (id == SliceChangeEvent.CUBE_CLEARED) {
            setImage(null, 1, 0);
            resetImage();
            changeView(true, true, true);
        } else if (id == SliceChangeEvent.CROP_AREA_CHANGE) {
            SliceController tmpSC = (SliceController) ev.getSource();
            if (ev.getChangeState()) {
                if (setCropValues(
                        (int) tmpSC.getCropOriginX(),
                        (int) tmpSC.getCropOriginY(),
                        (int) tmpSC.getCropOriginZ(),
                        (int) tmpSC.getCropX(),
                        (int) tmpSC.getCropY(),
                        (int) tmpSC.getCropZ())) {
                    m_Left=true;
                    m_Up=true;
                    m_Front = true;
                    if (m_GenerationState) {
                        changeView(m_Left, m_Front, m_Up);
                        doCrop();
                    } else {
                        m_SliceGenerationNeeded = true;
                    }
                }
            }
        } else if (id == SliceChangeEvent.CUBE_CHANGED || id == SliceChangeEvent.DEFAULT_STATE) {
            if (ev.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan spc = (SliceControllerPan) ev.getSource();
                    m_PixelSize = spc.getPixelSize();
                    updateAxialPlane(spc.getCurrentSlice("PA"));
                    updateSagittalPlane((int) spc.getCurrentSlice("PS"));
                    // The argument's static type is ArrayList, so this binds to the private
                    // overload and writes the 2D spline even when autofocus is on.
                    updatePanoramicPlane(spc.getRendRotatedVec3Spline(spc.getCurrentVec3Spline()),
                            spc.getDataRangeMin(),
                            spc.getDataRangeMax());
                    updateCrossSectionPlane(spc.getRendRotatedSections(),
                            spc.getSectionWidth("CC") / m_PixelSize,
                            (int) (0.5 + spc.getCurrentSlice("CC")),
                            spc.getDataRangeMin(),
                            spc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (ev.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ stmj = (SliceControllerTMJ) ev.getSource();
                    updateTMJAxialPlane(stmj.getCurrentSlice("PA"));
                    updateRightPAPlane(
                            stmj.getRendRotatedRightPASections(),
                            stmj.getRightPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateLeftPAPlane(
                            stmj.getRendRotatedLeftPASections(),
                            stmj.getLeftPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateRightCrossPlane(
                            stmj.getRendRotatedRightSections(),
                            stmj.getRightSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateLeftCrossPlane(
                            stmj.getRendRotatedLeftSections(),
                            stmj.getLeftSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            } else if (ev.getSource() instanceof SliceController) {
                // The explorer planes are placed with the current mirror flags before those flags
                // are reset to true. With generation off, the crop values are still stored, so a
                // later crop event is compared against them.
                SliceController tmpSC = (SliceController) ev.getSource();
                if (m_GenerationState) {
                    m_PixelSize = tmpSC.getPixelSize();
                    updatePlane(tmpSC.getCurrentSlice("X"),
                            CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    updatePlane(tmpSC.getCurrentSlice("Y"),
                            CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                    updatePlane(tmpSC.getCurrentSlice("Z"),
                            CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                    m_Left=true;
                    m_Up=true;
                    m_Front = true;
                    changeView(m_Left, m_Front, m_Up);
                    if (setCropValues((int) tmpSC.getCropOriginX(), (int) tmpSC.getCropOriginY(), (int) tmpSC.getCropOriginZ(), (int) tmpSC.getCropX(), (int) tmpSC.getCropY(), (int) tmpSC.getCropZ())) {
                        doCrop();
                    }
                } else {
                    m_Left=true;
                    m_Up=true;
                    m_Front = true;
                    changeView(m_Left, m_Front, m_Up);
                    setCropValues((int) tmpSC.getCropOriginX(), (int) tmpSC.getCropOriginY(), (int) tmpSC.getCropOriginZ(), (int) tmpSC.getCropX(), (int) tmpSC.getCropY(), (int) tmpSC.getCropZ());
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE) {
            // key "R", "L" or null for both sides
            String key = ev.getKey();
            SliceControllerTMJ stmj = (SliceControllerTMJ) ev.getSource();
            if (key == null || key.equals("R")) {
                if (m_GenerationStateTMJ) {
                    updateRightPAPlane(
                            stmj.getRendRotatedRightPASections(),
                            stmj.getRightPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateRightCrossPlane(
                            stmj.getRendRotatedRightSections(),
                            stmj.getRightSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CR")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    if (key != null) {
                        m_CubeRenderer.updateTMJPlanes();
                    }
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
            if (key == null || key.equals("L")) {
                if (m_GenerationStateTMJ) {
                    updateLeftPAPlane(
                            stmj.getRendRotatedLeftPASections(),
                            stmj.getLeftPASectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("PAL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    updateLeftCrossPlane(
                            stmj.getRendRotatedLeftSections(),
                            stmj.getLeftSectionWidth(),
                            (int) (0.5 + stmj.getCurrentSlice("CL")),
                            stmj.getDataRangeMin(),
                            stmj.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
        } else if (id == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE) {
            if (m_GenerationStateTMJ) {
                SliceControllerTMJ stmj = (SliceControllerTMJ) ev.getSource();
                updateRightPAPlane(
                        stmj.getRendRotatedRightPASections(),
                        stmj.getRightPASectionWidth(),
                        (int) (0.5 + stmj.getCurrentSlice("PAR")),
                        stmj.getDataRangeMin(),
                        stmj.getDataRangeMax());
                updateLeftPAPlane(
                        stmj.getRendRotatedLeftPASections(),
                        stmj.getLeftPASectionWidth(),
                        (int) (0.5 + stmj.getCurrentSlice("PAL")),
                        stmj.getDataRangeMin(),
                        stmj.getDataRangeMax());
                updateRightCrossPlane(
                        stmj.getRendRotatedRightSections(),
                        stmj.getRightSectionWidth(),
                        (int) (0.5 + stmj.getCurrentSlice("CR")),
                        stmj.getDataRangeMin(),
                        stmj.getDataRangeMax());
                updateLeftCrossPlane(
                        stmj.getRendRotatedLeftSections(),
                        stmj.getLeftSectionWidth(),
                        (int) (0.5 + stmj.getCurrentSlice("CL")),
                        stmj.getDataRangeMin(),
                        stmj.getDataRangeMax());
                m_CubeRenderer.updateTMJPlanes();
            } else {
                m_SliceTMJGenerationNeeded = true;
            }
        }
    }
    
    
    // ActionModeChangeListener
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent ev)
    {
        int id = ev.getID();
        boolean newState = ev.on();

        if (id == ActionModeChangeEvent.MIRROR) {
            String key = ev.getModuleKey();
            if (key.equals("X")) {
                m_Left=newState;
                changeView(m_Left,m_Front,m_Up);
            } else if (key.equals("Y")) {
                m_Front=newState;
                changeView(m_Left,m_Front,m_Up);
            } else if (key.equals("Z")) {
                m_Up=newState;
                changeView(m_Left,m_Front,m_Up);
            }
        }
    }
    
    
    // AnnotationChange Listener 
    @Override
    public void annotationChangePerformed(AnnotationChangeEvent ev)
    {
        AnnotationController ac = (AnnotationController) ev.getSource();
        int id = ev.getID();
        if (id == AnnotationChangeEvent.REGENERATE) {
            // REGENERATE acts only when an annotation update was deferred, and it clears that flag
            // afterwards.
            if (m_AnnoGenerationNeeded) {
                Hashtable annotations = null;

                annotations = ac.getAnnotations();

                String uikey = ac.getUIKey();

                if (!m_Annotations.containsKey(uikey)) {
                    m_Annotations.put(uikey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, uikey);

                } else if (!((Hashtable) m_Annotations.get(uikey)).equals(annotations)) {
                    m_Annotations.put(uikey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, uikey);
                }
                m_AnnoGenerationNeeded = false;
            }
        } else if (id == AnnotationChangeEvent.MODEL_CHANGED
                || id == AnnotationChangeEvent.ANGLE_MODEL_CHANGED
                || id == AnnotationChangeEvent.LEGTH_MODEL_CHANGED) {
            // If none of the three views is generating, the update is only marked as pending; any
            // active view lets it run at once.
            if (!m_GenerationState && !m_GenerationStatePan && !m_GenerationStateTMJ) {
                m_AnnoGenerationNeeded = true;
            } else {
                Hashtable annotations = null;

                annotations = ac.getAnnotations();

                String uikey = ac.getUIKey();

                if (!m_Annotations.containsKey(uikey)) {
                    m_Annotations.put(uikey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, uikey);

                } else if (!((Hashtable) m_Annotations.get(uikey)).equals(annotations)) {
                    m_Annotations.put(uikey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, uikey);
                }
            }
        } else if (id == AnnotationChangeEvent.REGION_MODEL_CHANGED) {
            // Regions are sent only while explorer generation is on, using the controller's volume
            // sizes and the explorer rotation matrix. Otherwise the annotation pending flag is
            // set.
            if (m_GenerationState) {
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
                        m_ImageController.getSizeX(), m_ImageController.getSizeY(),
                        m_ImageController.getSizeZ(), m_ExpOrientation.getRotationMatrix());
            } else {
                m_AnnoGenerationNeeded = true;

            }
        }
    }
    
    @Override
    public void modelChangePerformed(ModelChangeEvent ev)
    {
    }
    
    
    @Override
    public void setMode(int mode)
    {
        // Mode 1 turns "Pseudo" on and every other value turns it off. getMode maps the toggle
        // back to 1 or 0.
        if(mode==1)
        {
            ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(true);
        }
        else
        {
            ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(false);    
        }
    }

    @Override
    public int getMode()
    {
        if(!((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).getValue())
            return 0;
        else
            return 1;
    }

    
    @Override
    public double getTransparency()
    {
        return ((DoubleAttr)m_CubeRenderer.getContext().getAttr("Transparency")).getValue() ;
    }

    /**
     * The temp flag is ignored; the value is always stored.
     */
    @Override
    public void setTransparency(double value, boolean temp)
    {
        ((DoubleAttr)m_CubeRenderer.getContext().getAttr("Transparency")).set(value);
    }

    @Override
    public int getThreshold()
    {
        return ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).getValue();
    }

    /**
     * The event flag is ignored, so this has the same effect as setThreshold.
     */
    @Override
    public void updateThreshold(int temp,boolean bEvent)
    {
        ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).set(temp);
    }
    
    @Override
    public void setThreshold(int value, boolean bInitialMode)
    {
        ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).set(value);
    }
    
    
    /**
     * These plane toggles write the attribute only and do not call updateSwitches.
     */
    @Override
    public void onShowXPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).set(state);
    }
    
    @Override
    public void onShowZPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).set(state);
    }
    
    @Override
    public void onShowYPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).set(state);
    }
    
    @Override
    public void onShowSagittalPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Sagittal")).set(state);
    }

    @Override
    public void onShowAxialPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial")).set(state);
    }

    @Override
    public void onShowPanoramicPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Panoramic")).set(state);
    }

    @Override
    public void onShowCrossSecPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Cross Sec")).set(state);
    }

    @Override
    public void onShowTMJAxialPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(state);
    }

    @Override
    public void onShowRightPAPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right PA")).set(state);
    }

    @Override
    public void onShowLeftPAPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left PA")).set(state);
    }

    @Override
    public void onShowRightCrossPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right Cross")).set(state);
    }
    
    @Override
    public void onShowLeftCrossPlane(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left Cross")).set(state);
    }

    @Override
    public boolean getShowX()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).getValue();
    }

    @Override
    public boolean getShowZ()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).getValue();
    }

    @Override
    public boolean getShowY()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).getValue();
    }

    /**
     * These getters, down to getShowLeftCross, each return a constant false and do not read any
     * attribute.
     */
    @Override
    public boolean getShowSagittal()
    {
        return false;
    }

    @Override
    public boolean getShowAxial()
    {
        return false;
    }

    @Override
    public boolean getShowPanoramic()
    {
        return false;
    }

    @Override
    public boolean getShowCrossSection()
    {
        return false;
    }

    @Override
    public boolean getShowTMJAxial()
    {
        return false;
    }

    @Override
    public boolean getShowRightPA()
    {
        return false;
    }

    @Override
    public boolean getShowLeftPA()
    {
        return false;
    }

    @Override
    public boolean getShowRightCross()
    {
        return false;
    }

    @Override
    public boolean getShowLeftCross()
    {
        return false;
    }
    
    @Override
    public boolean getShowVBox()
    {
        // Reads the toggle by its context name; onShowVBox writes through the renderer's
        // voiBoxAttr field.
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Volume boundaries")).getValue();
    }
       
    @Override
    public boolean getShowPerspective()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Perspective")).getValue();
    }
    
    @Override
    public boolean getShowMeasurements()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Measurement")).getValue();
    }
    @Override
    public void setShowPseudo(boolean state)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(state);
    }
        
    @Override
    public boolean getShowPseudo()
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).getValue();
    }
    
    /**
     * Smoothing and light direction are not supported here: the setters do nothing and the getters
     * return false.
     */
    @Override
    public void setSmoothing(boolean state)
    {
    }
    @Override
    public boolean getSmoothing()
    {
        return false;
    }
    @Override
    public void setLightDirection(boolean state)
    {
    }
    @Override
    public boolean getLightDirection()
    {
        return false; 
    }

    /**
     * Acts only on a real change. It writes the flag into the renderer context, resets the
     * renderer, then sends the image again: the rotated crop image if one is kept, otherwise the
     * controller's original raw image.
     */
    public void setHQMode(boolean state)
    {
        if (state != m_HighQ) {
            m_HighQ = state;
            m_CubeRenderer.getContext().m_HQ=m_HighQ;
            // needs reset
            resetRenderer();
            if (m_CropRawImage != null) {
                // we still have a rotated image stored
                setImageToRenderer(m_CropRawImage);
            } else {
                setImageToRenderer(m_ImageController.getCImage().getRawImage());
            }
        }
    }
        
    /**
     * Builds the corner of an explorer plane from the explorer orientation: the centre minus half
     * the extent along the width, height and normal vectors, plus sliceNum along the normal. signX
     * and signY flip the width and height vectors first. Example with unit bases, centre (128,
     * 128, 128), sizes 256 and slice 50 on DIR_Z: corner (0, 0, 50).
     */
    private void updatePlane(double sliceNum, Object orientation, int signX, int signY) {
        
        Vec3 diag0 = new Vec3(m_ExpOrientation.getBaseVec(m_ExpOrientation.getWidthDir(orientation)));
        Vec3 diag1 = new Vec3(m_ExpOrientation.getBaseVec(m_ExpOrientation.getHeightDir(orientation)));
        Vec3 diag2 = new Vec3(m_ExpOrientation.getBaseVec(orientation));
        
        diag0 = diag0.scale(signX);
        diag1 = diag1.scale(signY);
  
        int size0 = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(orientation));
        int size1 = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(orientation));
        int size2 = m_ExpOrientation.getSize(orientation);

        Vec3 corner =
                new Vec3(m_ExpOrientation.getCenter())
                .add(diag0.scale(size0 * -0.5))
                .add(diag1.scale(size1 * -0.5))
                .add(diag2.scale(size2 * -0.5));
        corner=corner.add(diag2.scale(sliceNum));
        
        // Edges are passed height first, then width; setPlane normalizes only the corner.
        setPlane(orientation, corner, diag1, diag0);
    }

    
    /**
     * Stores each of the six values and returns true if any one differed from the stored value.
     * Example: stored origin (10, 10, 10) and size (50, 50, 50), then origin (10, 12, 10) with the
     * same sizes, returns true after updating origin Y alone.
     */
    private boolean setCropValues(int originX, int originY, int originZ, int dX, int dY, int dZ) {
        boolean newValues = false;

        if (m_CropOriginX != originX) {
            newValues = true;
            m_CropOriginX = originX;
        }
        if (m_CropOriginY != originY) {
            newValues = true;
            m_CropOriginY = originY;
        }
        if (m_CropOriginZ != originZ) {
            newValues = true;
            m_CropOriginZ = originZ;
        }
        if (m_CropX != dX) {
            m_CropX = dX;
            newValues = true;
        }
        if (m_CropY != dY) {
            m_CropY = dY;
            newValues = true;
        }
        if (m_CropZ != dZ) {
            m_CropZ = dZ;
            newValues = true;
        }

        return newValues;
    }
    
    /**
     * Applies the stored crop: it works out the limits, passes them to the renderer context and
     * sends the image to the renderer again. All controller overlays are then removed and added
     * back, so they match the new image.
     */
    public void doCrop() { 
        
        if (m_CubeRenderer == null) return;
        
        calculateCropLimits();
        
        System.out.println(
                "RendererPanel:doCrop:minX:"+m_CropMinX
                +":maxX:"+m_CropMaxX
                +":minY:"+m_CropMinY
                +":maxY:"+m_CropMaxY
                +":minZ:"+m_CropMinZ
                +":maxZ:"+m_CropMaxZ
                );
        
        m_CubeRenderer.getContext().setCrop(
                 m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);

        Vec3 baseX = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        Vec3 baseY = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        Vec3 baseZ = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
        System.out.println("RendererPanel:doCrop:baseX:"+baseX+":baseY:"+baseY+":baseZ:"+baseZ);

        // An exact identity basis means no rotation, so the controller's image is used and any
        // kept rotated copy is dropped. Any other basis builds a rotated image and keeps its raw
        // image in m_CropRawImage, which setHQMode and addOverlay later use.
        CImage tmpCImage;
        // an unrotated orientation uses the original image
        if (
                baseX.x==1.0 && baseX.y==0.0 && baseX.z==0.0 &&
                baseY.x==0.0 && baseY.y==1.0 && baseY.z==0.0 &&
                baseZ.x==0.0 && baseZ.y==0.0 && baseZ.z==1.0   
                )
        {
            System.out.println("RendererPanel:doCrop:no rotated instance needed");
            tmpCImage=m_ImageController.getCImage();
            m_CropRawImage=null;
        }
        else
        {
            tmpCImage=m_ImageController.getRotatedCImage(m_ExpOrientation);
            m_CropRawImage=tmpCImage.getRawImage();
        }
        setImageToRenderer(tmpCImage.getRawImage(),false);
        // Overlays first remove and then add again
        if (m_CubeRenderer != null) {
            m_CubeRenderer.removeOverlays();
        }
        // Overlays are added back only while shown. The binned-image field is cleared afterwards,
        // as in setShowOverlays.
        if (m_ShowOverlays == true && m_ImageController != null) {
                LinkedList overlays = (LinkedList) m_ImageController.getOverlays();
                for (int i = 0; i < overlays.size(); i++) {
                    addOverlay((Overlay) overlays.get(i), m_CImageBinned, false);
                }
            m_CImageBinned = null;
        }
        
        
    }
    
    
    
    /**
     * Turns origin and signed extent into min and max on each axis. A negative extent moves the
     * minimum back and stores the extent as positive. Example: origin X 100 with extent -30 gives
     * min 70, extent 30 and max 100; origin 20 with extent 40 gives 20 to 60.
     */
    private void calculateCropLimits() {
        
        m_CropMinX = m_CropOriginX;
        if (m_CropX < 0) {
            m_CropMinX += m_CropX;
            m_CropX = -m_CropX;
        }
        m_CropMaxX = m_CropMinX + m_CropX;
        m_CropMinY = m_CropOriginY;
        if (m_CropY < 0) {
            m_CropMinY += m_CropY;
            m_CropY = -m_CropY;
        }
        m_CropMaxY = m_CropMinY + m_CropY;
        m_CropMinZ = m_CropOriginZ;
        if (m_CropZ < 0) {
            m_CropMinZ += m_CropZ;
            m_CropZ = -m_CropZ;
        }
        m_CropMaxZ = m_CropMinZ + m_CropZ;
        
    }
    
    
    

    @Override
    public boolean isBusy()
    {
        // Reports the superclass flag m_InSetImageToRenderer.
        return m_InSetImageToRenderer;
    }
    
    @Override
    public void setImageParametersToRenderer()
    {
        // Passes the superclass's volume sizes, renderer factor and texture quality, together with
        // the controller's pixel size in millimetres.
        m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality,m_ImageController.getPixelSizeMM());
    }
    
    @Override
    public String getModuleKey()
    {
        // Fixed key that identifies this panel among the modules.
        return "R";
    }    

    @Override
    public int getRenderingType()
    {
        // This and the following getters return fixed values; the renderer has no slice position,
        // thickness or scale of its own.
        return 0;
    }

    @Override
    public double getDistance()
    {
        return 0.0;
    }

    @Override
    public double getThickness()
    {
        return 0.0;
    }

    @Override
    public double getFullRangeInMM()
    {
        return 0.0;
    }

    @Override
    public void setFullRangePrintPosition(int fullRangePrintPosition)
    {
    }

    @Override
    public double getPositionInMM()
    {
        return 0.0;
    }

    @Override
    public double getFocusInMM()
    {
        return 0.0;
    }

    @Override
    public double getScale()
    {
        return 1.0;
    }

    @Override
    public void paintOrientationLabels(Graphics2D g2d, int x, int y, int width, int height, boolean isRight, boolean isBottom)
    {
    }
    

    @Override
    public void setRendBrightness(int value)
    {
        // Brightness, contrast and gamma are stored on the module's ray-tracing panel rather than
        // on this renderer, and the getters read them back from there. m_3DModule must not be
        // null.
        m_3DModule.getRayTracingPanel().m_RendBrightness=value;        
    }

    @Override
    public int getRendBrightness()
    {
        return m_3DModule.getRayTracingPanel().m_RendBrightness;
    }

    @Override
    public void setRendContrast(int value)
    {
        m_3DModule.getRayTracingPanel().m_RendContrast=value;        
    }

    @Override
    public int getRendContrast()
    {
        return m_3DModule.getRayTracingPanel().m_RendContrast;
    }

    @Override
    public void setRendGamma(double value)
    {
        m_3DModule.getRayTracingPanel().m_RendGamma=value;      
    }

    @Override
    public double getRendGamma()
    {
        return m_3DModule.getRayTracingPanel().m_RendGamma;
    }

    /**
     * The remaining hooks are not used by this panel: they do nothing or return false or 0.
     */
    @Override
    public void updateContrastAndBrightness(int contrast, int brightness)
    {
    }

    @Override
    public void updateSoftness(int softness)
    {
    }

    @Override
    public boolean updateOverlaySwitches(Overlay overlay, boolean isUndoAction, boolean fromEvent)
    {
        return false;
    }

    @Override
    public void addImage(RawImage img, int rendMode, int pivot, double opacity, int type)
    {
    }

    @Override
    public void setIsCompare(boolean isCompare)
    {
    }

    @Override
    public void onShowSoftTissue(boolean showSoftTissue, int sliderValue)
    {
    }

    @Override
    public void setThreshold2(int value)
    {
    }
    
    @Override
    public int getThreshold2()
    {
        return 0;
    }

    @Override
    public void setShowMeasInRenderer(boolean value)
    {
    }
}
