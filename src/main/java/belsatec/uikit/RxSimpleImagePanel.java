/*
 * Paints one decoded image scaled to fit inside the panel's insets and centred, with an optional
 * selection frame, date and evaluation labels, and a stack icon. setImage and replaceImage store
 * the image and drop the cached scaled copy. paintComponent then rebuilds that copy lazily through
 * makeDisplayImage. In thumbnail mode the copy is kept on the image itself; otherwise it is kept
 * in m_DisplayImage. Each paint writes the image position into m_Offset, which the overlay helpers
 * use and getOffset exposes. Any Throwable thrown while painting is caught and printed, and the
 * first OutOfMemoryError also shows one dialog for all panels.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.ResBase;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class RxSimpleImagePanel extends JPanel {
    /**
     * Image currently shown; setImage compares its ID with the incoming image's ID to decide
     * whether the cached scaled copy is still valid.
     */
    protected CDecodedImage     m_CDImage;
    /**
     * Scaled copy used outside thumbnail mode; null means paintComponent must rebuild it on the
     * next paint.
     */
    protected BufferedImage     m_DisplayImage;
    /**
     * Background picked from settings by image type; its brighter() variant fills the selection
     * area behind the image.
     */
    private Color               m_BackgroundColor;
    
    /**
     * Image area size at the last paint outside thumbnail mode; paintComponent rebuilds the cached
     * display image when it changes.
     */
    protected final Dimension   m_PreviousSize = new Dimension(0, 0);
    
    private boolean             m_bPaintDate;
    /**
     * In thumbnail mode the scaled copy is stored on the CDecodedImage through setImageThumbnail,
     * and panel resizes do not force a rebuild.
     */
    protected boolean           m_bThumbnail;
    private boolean             m_bPaintSelection = false; 

    /**
     * Static, so the out-of-memory dialog is shared by every panel and appears at most once.
     */
    private static volatile boolean m_OutofmemShown = false;
    
    private static final Color	COLOR_SELECTED = new Color(196, 207, 230);
    
    private static final Color	COLOR_TEXT = new Color(0xF0F0F0); 
    private static final Color	COLOR_TEXT_BG = new Color(20, 20, 20);
    
    /**
     * Top-left corner of the drawn image in panel coordinates. It is recomputed on each paint that
     * has an image, and getOffset returns this same object, so callers see later updates.
     */
    protected final Point   	m_Offset = new Point(0,0);
    /**
     * When true, makeDisplayImage scales getOrigImage() instead of getDisplayImage(true).
     */
    protected boolean			m_PaintOrigImage;

    /**
     * Ascent-based height (font height minus descent) used to place text baselines; -1 until first
     * measured.
     */
    private int 				m_nTextHeight = -1;	//Text height
    
    /**
     * Passed unchanged to ImageTools.scaleImage; changing it does not clear the cache, so it takes
     * effect only at the next rebuild.
     */
    private int 				m_interpolationType = 2;
    
    public RxSimpleImagePanel(boolean bPaintDate, boolean bThumb) {
        //JPanel initializations
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
        setAlignmentY(javax.swing.JComponent.TOP_ALIGNMENT);
        // The initial background comes from a settings lookup with a fallback colour; setImage may
        // switch it later for photos.
        m_BackgroundColor = new Color(RxSettings.getGN(200, 0xFF37373C));
        setBackground(m_BackgroundColor);
        
        m_bPaintDate = bPaintDate;
        m_bThumbnail = bThumb;
    }

    public void setInterpolationType (int type) {
        m_interpolationType = type;
    }
    
    public void setPaintSelection(boolean val) {
        m_bPaintSelection = val;
    }
    
    /**
     * Clears the cached display image and the image's thumbnail so that
     * both are regenerated, e.g. after the image dimensions have changed.
     */
    public void replaceImage (CDecodedImage image) {
        m_DisplayImage = null;
        if (image != null) {
            image.setImageThumbnail (null);
        }
        setImage (image);
    }

    public BufferedImage getDisplayImage() {
        return m_DisplayImage;
    }
    
    //Get position of drawn image in 'this' coordinates
    public Point getOffset() {
        return m_Offset;
    }
    
    /**
     * The cache is dropped when the image is null, in thumbnail mode, or when the ID differs from
     * the current image. The same ID keeps the old scaled copy, which is why replaceImage clears
     * it explicitly. The background is changed only on a switch between two different IDs, so the
     * first image keeps the constructor's colour.
     */
    public void setImage(CDecodedImage image){
        if (image == null || m_bThumbnail) {
            m_DisplayImage = null;
        } else { 
            if ((m_CDImage != null) && 
					(m_CDImage.getImageID() != image.getImageID())) {
                m_DisplayImage = null;              
                if (image.getImageType() != CImage.TYPE_PHOTO) {
                    m_BackgroundColor = new Color(RxSettings.getGN(200, 0xFF37373C));
                    setBackground(m_BackgroundColor);
                } else {
                    m_BackgroundColor = new Color(RxSettings.getGN(201, 0xFF37373C));
                    setBackground(m_BackgroundColor);
                }
            }
        }
        m_CDImage = image;
    }

    public int getImageID() {
        // -1 signals that no image is set.
        int n = -1;
        if (m_CDImage != null) {
            n = m_CDImage.getImageID();
        }
        return n;
    }
    
    public CDecodedImage getImage() {
        return m_CDImage;
    }

    /**
     * Draws the scaled image centered in the panel, with optional selection
     * frame, date/evaluation text and stack figure.
     */
    public void paintComponent(Graphics g) {
        
        try { 
            super.paintComponent(g);
            
            BufferedImage bimg;
            
            // Without an image or its original pixels, only the background is painted, and
            // m_Offset keeps its value from the previous paint.
            if (m_CDImage == null || m_CDImage.getOrigImage() == null) {
                return;
            }

            bimg = null;

            if (m_bThumbnail) {
                bimg = m_CDImage.getImageThumbnail();
            } else {
                bimg = m_DisplayImage;
            }
            
            Rectangle rcb = getBounds();
            Insets insets = getImgInsets();
            // Height is reduced before the selection fill so the fill spans the inner height,
            // while the width is reduced only afterwards.
            rcb.height -= (insets.top + insets.bottom);

            //Paint image selection
            if (m_bPaintSelection && m_CDImage.isSelected()) {	
	            // Drawn before the image so the image covers it; it starts 2 px above the top and
	            // extends 3 px past the full width.
	            g.setColor(m_BackgroundColor.brighter());
	            g.fillRect(0, -2, rcb.width + 3, rcb.height);
            }

            rcb.width -= (insets.left + insets.right);
            m_Offset.x = insets.left;
            // The image starts 3 px below the top inset, leaving a gap at the top.
            m_Offset.y = insets.top + 3;

            int w = 0;
            int h = 0;

            if (bimg != null) {
                w = bimg.getWidth();
                h = bimg.getHeight();
            }
                
            // Example: a 400x300 panel with 1 px insets gives a 398x298 area. Widening the panel
            // to 500 changes the area to 498 wide, differs from the stored size, and forces a
            // rescale.
            if (!m_bThumbnail && ((m_PreviousSize.width != rcb.width) || (m_PreviousSize.height != rcb.height))) {
                m_PreviousSize.setSize(rcb.width, rcb.height);
                bimg = null;
            }

            if (bimg == null) {
                // The scaled image is built lazily on the first paint after the cache was cleared
                // or, outside thumbnail mode, the panel size changed, and is then reused while the
                // size stays the same.
                bimg = makeDisplayImage(rcb.width, rcb.height);
                if (bimg == null) {
                    return;
                }
                
                if (m_bThumbnail) {
                    m_CDImage.setImageThumbnail(bimg);
                } else {
                    m_DisplayImage = bimg;
                }
                w = bimg.getWidth();
                h = bimg.getHeight();
            }
            
            // Example: a 398 px area and a 300 px image give xOffset 49, so the image is drawn at
            // x = 1 + 49 = 50. A negative offset, when the image is larger than the area, is
            // ignored so the image stays at the inset corner.
            int xOffset = (rcb.width - w) / 2;

            if (xOffset > 0)
                m_Offset.x += xOffset;

            int yOffset = (rcb.height - h) / 2;
    
            if (yOffset > 0)
                m_Offset.y += yOffset;
            
            g.drawImage(bimg, m_Offset.x, m_Offset.y, this);
            
            if (m_bPaintSelection && m_CDImage.isSelected()) {
            	g.setColor(COLOR_SELECTED);
                
            	Graphics2D g2d = (Graphics2D)g;

            	Stroke right = g2d.getStroke();
            	g2d.setStroke(new BasicStroke(3f));
            	g2d.setRenderingHint(
            		RenderingHints.KEY_ANTIALIASING,
            		RenderingHints.VALUE_ANTIALIAS_ON);
            	Point pnt = new Point(m_Offset.x, m_Offset.y);
            	// The 3 px rounded frame starts 1 px left of the image and spans w + 1 by h.
            	g2d.drawRoundRect(pnt.x - 1, pnt.y, w + 1, h, 5, 5);

                if (m_bPaintDate) {

                    String text = m_CDImage.getImageDateTime();

                    if (m_CDImage.getImageInfo().getImageID() < 0) {
                        text = "  " + m_CDImage.getImageInfo().getImageDate() + "  ";
                    }
                    
                    Font fontOld = g.getFont();
            		g.setFont(ImageView.m_IntraNavigatorPanelFont);
                    FontMetrics fm = g.getFontMetrics();
                    if (m_nTextHeight < 0) {
                    	//First time execution
                        m_nTextHeight = 
                                fm.getHeight() - fm.getDescent();
                    }
                    
                    // Measures the same date text that drawDateAndEvaluation prints so that a
                    // frame of matching size can be drawn just above the image.
                    Rectangle2D rcd = fm.getStringBounds(text, g);
                    int tWidth  = (int)rcd.getWidth();
                    int tHeight = (int)rcd.getHeight();
                    g2d.drawRoundRect(
                        pnt.x - 1, pnt.y - tHeight, tWidth + 3, tHeight, 5, 5);
                    
                    g.setFont(fontOld);
            		g.drawRect(pnt.x - 1, pnt.y - 2, 2, 2); 
                                        
                } else {
                	g2d.setStroke(right);
                }
                
            }
            
            // The date label starts 11 px above the image's top offset, inside the gap left by the
            // 3 px shift and the centring.
            drawDateAndEvaluation (g, new Point (m_Offset.x, m_Offset.y - 11));
            
            if (m_CDImage.getShowStackFigure()) {
                 drawStackFigureOnImage (
                     (Graphics2D)g, m_Offset.x, m_Offset.y, w, h); 
            }
            
        } catch (Throwable th) {
            //Out of mem most commont cause for this 
            if (!m_OutofmemShown && th instanceof OutOfMemoryError) {
                // The flag is set before the dialog opens, so any error raised while it is showing
                // skips the dialog.
                m_OutofmemShown = true;
                JOptionPane.showMessageDialog(null, 
                    "<html>" + th.getClass().getName() + ":" + th.getMessage() + 
                    "<br>" +
                    "Romexis is running out of memory.<br>" +
                    "Please close all work and try to free some resources.",
                    "Out Of Memory: Unable to generate Display Thumbnail", 
                    JOptionPane.ERROR_MESSAGE);
            }
            // Every Throwable is logged here, including errors other than memory errors.
            System.out.println("RxSimpleImagePanel:paintComponent:exception:\n" + th);
            th.printStackTrace();
        
        }
    }    

    
    /////////////////////
    // Cache & buffers //
    /////////////////////
    protected BufferedImage makeDisplayImage (int bw, int bh) {
        // Returns null when no image or source pixels exist; paintComponent then skips drawing.
        if (m_CDImage == null) {
            return null;
        }

        BufferedImage origImage = null;

        if (m_PaintOrigImage) {
            origImage = m_CDImage.getOrigImage();
        } else {
            origImage = m_CDImage.getDisplayImage(true);
        }
        
        if (origImage == null) {
            return null;
        }
                
        Dimension dim = new Dimension(origImage.getWidth(), origImage.getHeight());
        // The smaller ratio keeps the aspect ratio and fits both sides. Example: a 1000x500 source
        // in a 398x298 area gives ratios 0.398 and 0.596, so the scale is 0.398 and the result is
        // about 398x199. Sources smaller than the area are enlarged.
        double scale = Math.min((double)bw / dim.width, (double)bh / dim.height);

        BufferedImage img = ImageTools.scaleImage(
            origImage, scale, m_interpolationType);
        return img;
    }       
    
    private void drawDateAndEvaluation (
        Graphics g, Point pnt) {
        
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RomexisLookAndFeel.getTextAntialias());

        Font fontOld = g.getFont();
  		g.setFont(ImageView.m_IntraNavigatorPanelFont);
        FontMetrics fm = g.getFontMetrics();
        int depth = fm.getDescent();
        // Re-measured on every call with the navigator font, so it overwrites the value cached in
        // paintComponent.
        m_nTextHeight = fm.getHeight() - depth;
        
        if (m_bPaintDate) {
            String text = m_CDImage.getImageDateTime();

            // When the image info has a negative ID, the plain date padded with two spaces on each
            // side is shown instead of the date-time.
            if (m_CDImage.getImageInfo().getImageID() < 0) {
                text = "  " + m_CDImage.getImageInfo().getImageDate() + "  ";
            }
            
            Rectangle2D rcd = fm.getStringBounds(text, g);
            int tWidth  = (int)rcd.getWidth();
            int tHeight = (int)rcd.getHeight();

			// The label box uses the selection colour for selected images and the light text
			// colour otherwise; the text itself is always dark.
			if (m_bPaintSelection && m_CDImage.isSelected()) {
	            g.setColor (COLOR_SELECTED);
				g.fillRect (pnt.x, pnt.y, tWidth + 2, tHeight);				
	        } else {
	            g.setColor (COLOR_TEXT);
				g.fillRect (pnt.x, pnt.y, tWidth + 2, tHeight);				            
	        }			 
			
			g.setColor (COLOR_TEXT_BG);
            g.drawString (text, pnt.x + 1, pnt.y + m_nTextHeight - 1);
         
            //Add separation space after date
			pnt.y += m_nTextHeight;
            
            // The evaluation line goes one text height below the date and is drawn only when its
            // text is non-empty.
            String evtxt = m_CDImage.getEvaluationText();            
            if (evtxt != null && evtxt.length() > 0) {
                rcd = fm.getStringBounds(evtxt, g);
                tWidth  = (int)rcd.getWidth();
                tHeight = (int)rcd.getHeight();

                if (m_bPaintSelection && m_CDImage.isSelected()) {
                    g.setColor(COLOR_SELECTED);
                } else {
                    g.setColor(COLOR_TEXT);
                }
                    
                g.fillRect (pnt.x, pnt.y + 1, tWidth, tHeight);
                g.setColor (COLOR_TEXT_BG);
                g.drawString(evtxt, pnt.x, pnt.y + m_nTextHeight);
            }
            
        }

        // Restores the caller's font so later painting is unaffected.
        g.setFont(fontOld);                    
    }
    
    // Draws the stack icon in the lower right corner of the image
    protected void drawStackFigureOnImage(Graphics2D g2d, int ox, int oy, 
            int imageWidth, int imageHeight) {
        
        // The icon is loaded on every call; nothing is drawn when loading yields null.
        ImageIcon icon = ResBase.loadIcon("i_stack.png");

		if (icon != null) {
			Image img = icon.getImage();
			// Places the icon 5 px inside the image's bottom-right corner.
			int x = ox + imageWidth - 5 - img.getWidth(null);
			int y = oy + imageHeight - 5 - img.getHeight(null);
			g2d.drawImage(img, x, y, null);
		}
    }
    
    /**
     * Returns a copy of the component insets where each side is at least 1,
     * so the image is never painted at (0, 0).
     */
    protected Insets getImgInsets() {
    	Insets in = getInsets();
    	Insets in1 = new Insets(in.top, in.left, in.bottom, in.right);
		// Example: insets of top 0, left 2, bottom 0, right 0 become 1, 2, 1, 1.
		if (in1.top == 0) {
			in1.top = 1;
		}
		if (in1.left == 0) {
			in1.left = 1;
		}
		if (in1.right == 0) {
			in1.right = 1;
		}
		if (in1.bottom == 0) {
			in1.bottom = 1;
		}
		return in1;
	}
}
