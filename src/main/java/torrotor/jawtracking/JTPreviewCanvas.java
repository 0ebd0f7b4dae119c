/*
 * Panel that paints two grayscale camera preview images stacked vertically, camera 1 on top and
 * camera 0 one pixel below it. When the controller reports that it is not tracking, a
 * no-connection image is painted over both. The getters return the preview buffers by reference,
 * and paintComponent draws whatever they currently hold.
 */
package torrotor.jawtracking;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import torrotor.res.ResImg3D;

public class JTPreviewCanvas extends JPanel
{

    BufferedImage m_cam0PreviewImage;
    BufferedImage m_cam1PreviewImage;
    
    BufferedImage m_NoConnectionImage;
    
    JawTrackingController m_JTController;
    JTPreviewCanvas(int width, int height, JawTrackingController jtController)
    {
        // Both previews are width by height and one byte gray per pixel.
        m_cam0PreviewImage = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_GRAY );
        m_cam1PreviewImage = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_GRAY );

        m_JTController = jtController;
        
        Image noConnImage = ResImg3D.loadImage( "no_sign_camera_3.png" );
        
        // The overlay is twice the preview height and ARGB, so any area the loaded picture does
        // not cover stays transparent.
        m_NoConnectionImage = new BufferedImage(width, height*2, BufferedImage.TYPE_INT_ARGB);
        // The resource is drawn unscaled at the top-left corner.
        m_NoConnectionImage.getGraphics().drawImage( noConnImage, 0,0,null );
        
        this.setMinimumSize( new Dimension( width, height * 2 ) );
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );

        g.drawImage( m_cam1PreviewImage, 0, 0, null );
        // The offset is the preview height plus one; with a height of 240, camera 0 starts at y =
        // 241.
        g.drawImage( m_cam0PreviewImage, 0, m_cam1PreviewImage.getHeight() + 1, null );
        
        if( !m_JTController.isTracking() )
        {
            // The overlay is drawn once over each preview position.
            g.drawImage( m_NoConnectionImage, 0,0, null );
            g.drawImage( m_NoConnectionImage, 0, m_cam1PreviewImage.getHeight() + 1, null );
        }

    }

    BufferedImage getPreviewImageCam0()
    {
        return m_cam0PreviewImage;
    }

    BufferedImage getPreviewImageCam1()
    {
        return m_cam1PreviewImage;
    }

}
