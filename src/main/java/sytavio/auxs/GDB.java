package sytavio.auxs;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

public class GDB {

  // The window this debug module uses
  public static javax.swing.JFrame gdbf;

  // Must be called once before the other functions
  public static void init()
  {
    gdbf= new JFrame();

    // Double buffering is off so drawing through getGraphics() shows at once instead of being lost
    // to a back buffer.
    RepaintManager.currentManager( gdbf ).setDoubleBufferingEnabled( false );

    gdbf.setBounds( 1100, 0, 100, 620 );
    gdbf.setVisible( true );
  }

  // Clears the window
  static void clear()
  {
    if ( gdbf == null )
      return;

    // Fixed 1000x1000 area, larger than the 100x620 window, so the whole content pane is cleared.
    int h= 1000, w= 1000;

    getGraphics().clearRect( 0, 0, w, h );
  }

  // ms - number of millisconds it will freeze here
  public static void wait( int ms )
  {
    if ( gdbf == null )
      return;

    // Busy loop blocks the calling thread, including the event thread if called from it; clear()
    // runs after the pause.
    long st= System.currentTimeMillis( );
    while ( ( System.currentTimeMillis()-st ) < ms ) {};

    clear();
  }

  // Graphics device we will draw on
  private static Graphics getGraphics()
  {
    return gdbf.getContentPane( ).getGraphics();
  }

  // Parameters: width=height=0 - original size; x,y - position of drawing
  public static void drawImage( java.awt.image.BufferedImage img, int x, int y, int width, int height )
  {
    if ( gdbf == null )
      return;

    // A zero width or height means the image's own size on that axis; the other can still be
    // scaled.
    if ( height==0 ) height= img.getHeight();
    if ( width==0 ) width= img.getWidth();

    getGraphics().drawImage( img, x, y, width, height, null );
  }

  // Draws pixels from the integer array
  // Parameters: width, height - size of the pixel block; x,y - position of drawing
  public static void drawPixels( int[] arr, int x, int y, int width, int height )
  {
    if ( gdbf == null )
      return;

    java.awt.image.BufferedImage img= new BufferedImage( width,  height, BufferedImage.TYPE_INT_RGB );
    // arr must hold at least width*height pixels in row order, or setRGB throws.
    img.setRGB( 0, 0, width, height, arr, 0, width );

    getGraphics().drawImage( img, x, y, width, height, null );
  }

  // Draws the string with the current graphics color
  public static void drawString( String s, int x, int y )
  {
    if ( gdbf == null )
      return;

    getGraphics().drawString( s, x, y );
  }

}
