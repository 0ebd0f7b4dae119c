package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import torrotor.panoramic.tools.UserActionAdapter;

import sellemex.tools.ImageTools;

/**
 * The SlicePanelPainter. Handles the lowest level of the hierarchy. The
 * SlicePanelPainter is an homogeneous wrapper class which aims to uniform the
 * SlicePanel functionality. It reacts to mouse events and forwards them to
 * the slice panels whose mouse state is active.
 */
public class SlicePanelPainter extends JPanel{
    /**
     * Parallel to m_MouseStates and m_ShowStates: index i of each array refers to the same slice
     * panel, so all three have the same length.
     */
    private AbstractSlicePanel[] m_SlicePanels;
    private boolean[] m_MouseStates;
    private boolean[] m_ShowStates;
    
    /**
     * Leaves every array null; any listener, paint or setter call on an instance built this way
     * throws a NullPointerException.
     */
    public SlicePanelPainter() {        
    }
    
    /**
     * Creates a new SlicePanelPainter.
     * 
     * @param slicePanels The AbstractSlicePanel-Array.
     */
    public SlicePanelPainter(AbstractSlicePanel[] slicePanels) {
        this.m_SlicePanels = slicePanels;

        // Both state arrays are sized from the panel array once here; panels are never added or
        // removed afterwards.
        m_MouseStates = new boolean[slicePanels.length];
        m_ShowStates = new boolean[slicePanels.length];
        
        // Only panel 0 receives mouse events at first; all panels start visible.
        setDefaultMouseState();
        setCubesVisible();
        
        for(AbstractSlicePanel s:m_SlicePanels) {
            // Back-reference so each panel can reach its painter; set before any listener is
            // attached.
            s.setSlicePanelPainter(this);
        }
                               
       // One listener on the painter fans each event out to every panel whose mouse state is
       // active, in index order.
       addMouseListener(new MouseAdapter() {
             public void mousePressed(MouseEvent e) {
                 UserActionAdapter uma = new UserActionAdapter(e);

                 for(int i=0; i<m_SlicePanels.length; i++) {
                     if(m_MouseStates[i]) {
                         AbstractSlicePanel slicePanel = m_SlicePanels[i]; 

                         uma.setCubeId(slicePanel.getCubeId());

                         // A press the panel handles itself leaves the popup flag as it was;
                         // otherwise the flag is set to whether a modeless press handled it.
                         if (!slicePanel.handleMousePress(uma)) {
                             if(slicePanel.handleModelessPress(uma))
                                 slicePanel.popUpAllowed(false);

                             else
                                 slicePanel.popUpAllowed(true);
                         }
                     }
                 }
            }

             public void mouseReleased(MouseEvent e) {
                UserActionAdapter uma = new UserActionAdapter(e);
                
                for(int i=0; i<m_SlicePanels.length; i++) {
                    if(m_MouseStates[i]) {
                        AbstractSlicePanel slicePanel = m_SlicePanels[i];
                        // Release is delivered first, so the panel sees the release before any
                        // popup is shown.
                        slicePanel.handleMouseRelease(uma);

                        // PopUp Menu: right mouse button
                        if (SwingUtilities.isRightMouseButton(e) && slicePanel.popUpAllowed()) {                        
                            // Popup only for the right button and only if neither press handling
                            // nor a later drag cleared the flag.
                            slicePanel.handlePopUp(e);
                        }

                    }
                }
            }
            // ------------- Handle Entering/Exiting -------------------
            public void mouseEntered(MouseEvent e)   {
				for(int i=0; i<m_SlicePanels.length; i++) {
					if(m_MouseStates[i]) {
						AbstractSlicePanel slicePanel = m_SlicePanels[i];
                 	 	slicePanel.handleMouseEntering();
					}
				}
				
                
            }
            public void mouseExited(MouseEvent e)   {
				for(int i=0; i<m_SlicePanels.length; i++) {
					if(m_MouseStates[i]) {
						AbstractSlicePanel slicePanel = m_SlicePanels[i];
                  	   	slicePanel.handleMouseExiting();
					}
				}
            }
        });
        
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // ------------- Handle Moving -------------------
                UserActionAdapter uma = new UserActionAdapter(e);
                
                for(int i=0; i<m_SlicePanels.length; i++) {
                    if(m_MouseStates[i]) {
                        AbstractSlicePanel slicePanel = m_SlicePanels[i];
                        slicePanel.handleMouseMove(uma);
                    }
                }
            }
            public void mouseDragged(MouseEvent e) {
				UserActionAdapter uma = new UserActionAdapter(e);
				
                for(int i=0; i<m_SlicePanels.length; i++) {
                    if(m_MouseStates[i]) {
                        AbstractSlicePanel slicePanel = m_SlicePanels[i];

                        // dragging suppresses the popup menu
						slicePanel.popUpAllowed(false);						
						// The flag is cleared before the drag is handled, so a right-drag ends
						// without a popup on release.
						slicePanel.handleMouseDrag(uma);
                    }
                }
            }
        });
        
        setBackground(Color.BLACK);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentY(Component.TOP_ALIGNMENT);
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Not opaque, so the black background is not filled; the panels paint themselves in
        // paint().
        setOpaque(false);
                
    }
    
    /**
     * Sets the slice panels' selection state.
     * 
     * @param selected Is the state selected or deselected?
     */
    public void setSelected(boolean selected, boolean showSelection) {
        for (AbstractSlicePanel p : m_SlicePanels) {
            p.setSelected(selected, showSelection);
        }
    }
    
    /**
     * Sets the mouse activity state (e.g. the image does not react on mouse
     * events any more) of a given slice panel.
     * 
     * @param index The slice panel's index within the SlicePanelPainter.
     * @param active The mouse activity state.
     */
    public void setMouseActivity(int index, boolean active) {
        // set mouse state for given slice panel
        if(index < m_MouseStates.length)
            m_MouseStates[index] = active;
    }
    
    /**
     * Sets the default mouse state (i.e. the first slice panel is activated).
     */    
    public void setDefaultMouseState() {

        for(int i=0; i<m_MouseStates.length; i++) {
            // Example: with three panels the states become true, false, false.
            if(i==0)
                m_MouseStates[i] = true;
            else
                m_MouseStates[i] = false;
        }
    }
    
    
    /**
     * Sets the visibility of a given slice panel.
     * 
     * @param index The slice panel's index.
     * @param visible The visibility state.
     */
    public void setVisibility(int index, boolean visible) {
        // set visibility state
        if (index < m_ShowStates.length) {
            m_ShowStates[index] = visible;
        }
    }
    
    
    /**
     * Sets all slice cubes to be visible.
     */
    public void setCubesVisible() {
        for(int i=0;i<m_ShowStates.length;i++) {
            m_ShowStates[i] = true;
        }
    }
    
    /**
     * Are the slice cubes transparent?
     * 
     * @return Transparent or opaque?
     */
    public boolean isCubeTransparent() {
        boolean transparent = false;
        
        // Transparency depends only on the panel count, not on which panels are shown: two or more
        // panels means transparent.
        if(m_SlicePanels.length > 1) {
            transparent = true;
        }
        
        return transparent;
    }
    
    /**
     * Sets the zoom factor.
     * 
     * @param zoom The zoom factor.
     */
    public void setZoom(double zoom) {
        for(int i=0; i<m_SlicePanels.length; i++) 
        {
            m_SlicePanels[i].setZoom(zoom);
        }
    }
    
    public boolean canShowHU() {
        boolean canShow = true;
        // HU values can be shown unless a second panel exists and is visible.
        if(this.m_SlicePanels.length > 1) {
            if(m_ShowStates[1])
                canShow = false;
        }    
        return canShow;
    }        
    
    public int getPanelCount() {
        return m_SlicePanels.length;
    }
    
    /**
     * Paints the slice panels onto the panel's graphics.
     * 
     * @param g A Graphics object.
     */
    public void paint(Graphics g) {
        super.paint(g);
        
        // Panels are painted in index order, so later panels are drawn over earlier ones.
        for(int i=0; i<m_SlicePanels.length; i++) {                        
            // paint slice panel
            if(m_ShowStates[i]) {            
                m_SlicePanels[i].paintPanel(g);
            }
        }                
        
        // The overlay of panel 0 is drawn last, above all panels; it is skipped when panel 0 is
        // hidden.
        if(m_ShowStates[0]) {
            m_SlicePanels[0].paintOverlay(g);
        }
    }
    
    /**
     * Draws the scaled scale copy image onto the given Graphics.
     * 
     * @param g2 A Graphics2D object.
     */
    public void drawScaleCopyImage(Graphics2D g2) {
        for(int i=0; i<this.m_SlicePanels.length; i++) {
            if(m_ShowStates[i]) {            
                // Panel 0 is drawn with false and every later panel with true, the same split
                // getImage passes to getUnScaledImage.
                if(i==0)  {
                 	m_SlicePanels[i].drawScaleCopyImage(g2, false);
                }
               	else 
               	{
                	m_SlicePanels[i].drawScaleCopyImage(g2, true);
               	}
            }
        }        
    }
   
    public void drawGrayScaleCopyImage(Graphics2D g2) {
        for(int i=0; i<this.m_SlicePanels.length; i++) {
            if(m_ShowStates[i]) {            
                // Only the first panel takes the grayscale path; the others use the normal scaled
                // copy drawn with true.
                if(i==0)  
                 	m_SlicePanels[i].drawGrayScaleCopyImage(g2);
               	else 
               	{
                	m_SlicePanels[i].drawScaleCopyImage(g2, true);
               	}
            }
        }        
    }

    
    /**
     * Creates an image out of the slice panels. Is needed when the image is to
     * be saved to the archive.
     * 
     * @return
     *            Image as a BufferedImage.
     */
    public BufferedImage getImage() {
        Vector<BufferedImage> images = new Vector<BufferedImage>();
        
        // fill vector with image bits
        for(int i=0; i<m_SlicePanels.length; i++) {
            if(m_ShowStates[i]) {
                // Passes true for every panel after the first, matching the flag used when
                // drawing.
                BufferedImage image = m_SlicePanels[i].getUnScaledImage(i>0);
                images.add(image);
            }
        }
        
        // create buffered image (only if not exactly one bit!)
        BufferedImage result = null;
        Graphics2D resultGraphics = null;
        
        // With exactly one visible panel its image is returned as is, with no copy.
        if(images.size() != 1) {
	        // draw image bits onto result image
	        for(BufferedImage i: images) {
	        	if(result == null)
	        	{
	        		// The canvas takes its size from the first image; later images are drawn at
	        		// 0,0 without scaling, so larger ones are clipped.
	        		result = new BufferedImage(i.getWidth(), i.getHeight(), BufferedImage.TYPE_INT_ARGB);
	        		resultGraphics = result.createGraphics();
	        	}
	                if(resultGraphics != null) {                    
	                    resultGraphics.drawImage(i, 0, 0, null);
	                }
	        }
        } 
        else
         	result = images.get(0);
        
        // Null when no panel is visible, because the loop over an empty vector never creates the
        // canvas.
        return result;
    }
    /**
     * Creates a grayscale image out of the slice panels, using the 16 bit
     * image of the first slice panel.
     * 
     * @return
     *            Image as a BufferedImage.
     */
    public BufferedImage getImage16() {
        Vector<BufferedImage> images = new Vector<BufferedImage>();
        
        // fill vector with image bits
        for(int i=0; i<m_SlicePanels.length; i++) {
            if(m_ShowStates[i]) {
                // Panel 0 contributes its 16-bit image; other panels contribute ordinary unscaled
                // images drawn on top.
                if (i == 0)
                    images.add(m_SlicePanels[i].getUnscaledImage16(false));
                else
                    images.add(m_SlicePanels[i].getUnScaledImage(i > 0));
            }
        
        }
 
        // create buffered image (only if not exactly one bit!)
        BufferedImage result = null;
        Graphics2D resultGraphics = null;
        
        if(images.size() != 1) {
	        // draw image bits onto result image
	        for(BufferedImage i: images) {
	        	if(result == null)
	        	{
	                // The 12 is passed to ImageTools.createGrayscaleImage, so the result is
	                // grayscale even when coloured panels are drawn onto it.
	                result = ImageTools.createGrayscaleImage(i.getWidth(), i.getHeight(), 12);
	                resultGraphics = result.createGraphics();
	        	}
	                if(resultGraphics != null) {                    
	                    resultGraphics.drawImage(i, 0, 0, null);
	                }
	        }
        } 
        else
         	result = images.get(0);
        
        // As in getImage: the single image is returned directly, or null when no panel is visible.
        return result;
    }    
   
}
