/*
 * Paints a module button: a frame image and then the smile design icon, both scaled to the panel
 * width and placed at the superclass offset_x/offset_y. Icons load lazily on the first paint, and
 * AnimatedPanel's own painting runs after the images so it lands on top.
 */
package renvitec.smiledesign.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.ui.AnimatedPanel;
import belsatec.uikit.UITools;

public class SmileDesignAnimatedPanel extends AnimatedPanel
{
   ImageIcon pg = null ;
   Image pg_frame = null ;
   Image pg_dude1 = null ;
   
   public SmileDesignAnimatedPanel( int height )
   {
      super( height )   ;
   }
   
   
   /**
    * Rendering hints are set on the same Graphics object that the superclass then paints with.
    */
   @Override
   public void paintComponent( Graphics g )
    {
       Graphics2D g2 = (Graphics2D)g;
       g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, 
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
       
       g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);
       
       g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, 
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR );

       if( pg == null )
       {   
          // Only pg is checked, so the frame and icon images are loaded together once, on the
          // first paint.
          pg = ResApp.loadIcon( "module_button_frame_110.png" );
          pg_frame = pg.getImage() ;
          
          pg_dude1 = ResApp.loadIcon("smiledesign_110.png").getImage();
       }
       
       Dimension d = this.getSize() ;
       // A 160-pixel-wide panel draws at 1.0; in small Y mode the divisor is 200, so the same
       // width gives 0.8.
       double scaleFactor = (double)d.width/160 ;
       if( UITools.isInSmallYMode() )
       {
          scaleFactor = (double)d.width/200 ;
       }

       Image img = pg_frame; 
       
       // Image width and height come from getWidth(null)/getHeight(null) and are truncated to int
       // after scaling.
       g.drawImage( 
                    img, 
                    offset_x, 
                    offset_y, 
                    
                    (int)(img.getWidth(null)*scaleFactor), (int)(img.getHeight(null)*scaleFactor), 
                    null
                  );
       
       // The icon is drawn over the frame at the same origin and scale factor, on either side of
       // this branch.
       if( m_HeiluFrame > 0 )
       {
          img = pg_dude1; 
                      
          g.drawImage( img, 
                       offset_x,
                       offset_y,
                       (int)(img.getWidth(null)*scaleFactor), (int)(img.getHeight(null)*scaleFactor), 
                       null
                    );
       } else
       {
          img = pg_dude1; 
          	
          g.drawImage( img, 
                       offset_x, 
                       offset_y, 
                       (int)(img.getWidth(null)*scaleFactor), (int)(img.getHeight(null)*scaleFactor),
                       null
                     );
       }
       
       // draw last
       super.paintComponent(g);
    }
}
