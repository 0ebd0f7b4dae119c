/*
 * Draws a frame image and a figure image onto the panel, scaled to the panel's current width, and
 * then hands the graphics to the parent class's painting. The two images come from application
 * resources and are loaded only on the first paint. Later paints reuse them.
 */
package belsatec.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;

public class ClinicAnimatedPanel extends AnimatedPanel
{
    public ClinicAnimatedPanel(int millis) {
        super(millis);
    }

    ImageIcon frameIcon;
    Image     frameImage;
    Image     dudeImage;
    
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)
        g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // A null frameIcon means this is the first paint. All three image fields are filled
        // together under this one check, so later paints never reload them.
        if (frameIcon == null) {
            frameIcon  = ResApp.loadIcon("module_button_frame_110.png");
            frameImage = frameIcon.getImage();            
            dudeImage  = ResApp.loadIcon("clinic_f01_110.png").getImage();
        }
        
        // The scale is the panel width over a 160-pixel reference. For example, an image 100
        // pixels wide in an 80-pixel panel gets iscale 0.5 and is drawn 50 pixels wide. The int
        // casts truncate any fraction.
        double iscale  = ((double) getSize().width) / 160.0;
        g.drawImage(frameImage, offset_x, offset_y, (int) (frameImage.getWidth(null) * iscale), (int) (frameImage.getHeight(null) * iscale), null);
        if (m_HeiluFrame > 0) {
            g.drawImage(dudeImage, offset_x, offset_y, (int) (dudeImage.getWidth(null) * iscale), (int) (dudeImage.getHeight(null) * iscale), null);            
        } else {
            g.drawImage(dudeImage, offset_x, offset_y, (int) (dudeImage.getWidth(null) * iscale), (int) (dudeImage.getHeight(null) * iscale), null);
        }
        
        super.paintComponent(g);
    }
}
