/*
 * Static helpers that pin Swing components to a chosen size, plus a routine that fits an image
 * into a component's area. makeSameSize takes the largest preferred width and/or height over an
 * array via getMaxDimension and applies it to every element. checkMinWidth only widens narrow
 * components. calcImageRect shrinks an image to fit while keeping its aspect ratio, then centers
 * it. Null array entries are skipped throughout.
 */
package jallanex.uitools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class LayoutTools
{
  /**
   * Mode values are compared with ==, not tested as bit flags, so LBOTH is its own value. Passing
   * 3 (LWIDTH|LHEIGHT) matches neither test and only re-applies each component's own preferred
   * size.
   */
  public static final short LWIDTH   = 1;
  public static final short LHEIGHT  = 2;      
  public static final short LBOTH    = 4;
      
  public static final int   DIALOG_MIN_BUTTON_W    = 74;

  public static final String TOOLTIP_IMAGE           = "CYREREX_TOOLTIP_IMAGE";
  public static final String PLAIN_BUTTON            = "CYREREX_PLAIN_BUTTON";
  public static final String TOGGLE_BUTTON           = "CYREREX_TOGGLE_BUTTON";
  public static final String TOGGLE_BUTTON_LEFT      = "CYREREX_TOGGLE_BUTTON_LEFT";
  public static final String TOGGLE_BUTTON_CENTER    = "CYREREX_TOGGLE_BUTTON_CENTER";
  public static final String TOGGLE_BUTTON_RIGHT     = "CYREREX_TOGGLE_BUTTON_RIGHT";

  private LayoutTools () {}
    
  /**
   * Setting preferred, minimum, maximum and current size to one value keeps layout managers from
   * stretching or shrinking the component. For example, preferred sizes 60x20 and 90x25 with
   * LWIDTH become 90x20 and 90x25.
   */
  public static void makeSameSize (final JComponent[] components, final short adjust)
  {
      Dimension dmax = getMaxDimension (components);
      Dimension dim;

      dim = new Dimension ();

      for (int n = 0; n < components.length; n++)
      {
          if (components[n] != null)
          {
              dim = components[n].getPreferredSize();

              if ((adjust == LWIDTH) || (adjust == LBOTH))
                  dim.width = dmax.width;

              if ((adjust == LHEIGHT) || (adjust == LBOTH))
                  dim.height = dmax.height;

              components[n].setPreferredSize (dim);
              components[n].setMinimumSize (dim);
              components[n].setMaximumSize (dim);
              components[n].setSize (dim);
          }
      }
  }
  
  /**
   * A cap of zero or less means no cap. For example, widths 60 and 90 with maxWidth 80 and LWIDTH
   * both become 80, so the wider component is shrunk.
   */
  public static void makeSameSize(final JComponent[] components, final short adjust, final int maxWidth, final int maxHeight)
  {
     Dimension dmax = getMaxDimension (components);
     Dimension dim;
     if (maxWidth > 0 && dmax.width > maxWidth)
        dmax.width = maxWidth;
     if (maxHeight > 0 && dmax.height > maxHeight)
        dmax.height = maxHeight;

     dim = new Dimension ();

     for (int n = 0; n < components.length; n++)
     {
        if (components[n] != null)
        {
           dim = components[n].getPreferredSize();
           if ((adjust == LWIDTH) || (adjust == LBOTH))
              dim.width = dmax.width;
           if ((adjust == LHEIGHT) || (adjust == LBOTH))
              dim.height = dmax.height;

           components[n].setPreferredSize (dim);
           components[n].setMinimumSize (dim);
           components[n].setMaximumSize (dim);
           components[n].setSize (dim);
        }
     }
  }
  
  public static void checkMinWidth (final JComponent[] components)  
  {
     Dimension dim;

     dim = new Dimension ();

     for (int n = 0; n < components.length; n++)
     {
        if (components[n] != null)
        {
           dim = components[n].getPreferredSize();

           // Only widths below 74 are raised and heights are kept; wider components are left
           // untouched, including their minimum and maximum sizes.
           if (dim.width < DIALOG_MIN_BUTTON_W)
           {
              Dimension d = new Dimension (DIALOG_MIN_BUTTON_W, dim.height);
              components[n].setPreferredSize (d);
              components[n].setMinimumSize (d);
              components[n].setMaximumSize (d);
              components[n].setSize (d);            }
        }
     }
  }
  
  private static Dimension getMaxDimension (final JComponent[] components)
  {
      Dimension dim, dmax;

      dim  = new Dimension ();
      // Starts at 0x0, so an array that is empty or all null yields a zero size.
      dmax = new Dimension (0, 0);

      for (int n = 0; n < components.length; n++)
      {
          if (components[n] != null)
          {
              dim = components[n].getPreferredSize();
              dmax.width  = Math.max (dim.width, dmax.width);
              dmax.height = Math.max (dim.height, dmax.height);
          }
      }
      return dmax;
  }
  
  public static void setComponentSize (final Component comp, final int width, final int height)
  {
      if (comp != null)
      {
          comp.setMinimumSize (new Dimension (width, height));
          comp.setMaximumSize (new Dimension (width, height));
          comp.setPreferredSize (new Dimension (width, height));
          comp.setSize (new Dimension (width, height));
      }
  }  
    
  public static void calcImageRect (final int componentWidth, final int componentHeight, 
                                    int imageWidth, int imageHeight, final Rectangle imageRect)
  {
      // The sizes are divided as doubles; a zero image size gives an infinite or NaN scale instead
      // of an exception, and with NaN the image is not scaled.
      final double dScaleX = (double) componentWidth/imageWidth;
      final double dScaleY = (double) componentHeight/imageHeight;

      double dScale = Math.min (dScaleX, dScaleY);
      
      // Only scales down, so an image smaller than the component keeps its size. For example, a
      // 400x100 image in a 200x100 component gets scale 0.5 and becomes 200x50.
      if (dScale < 1.0)
      {
          // The compound assignment casts back to int, so fractional pixels are truncated.
          imageWidth  *= dScale;
          imageHeight *= dScale;
      }
      
      //! first set position to zero
      imageRect.x = 0;
      // Each axis then gets half the leftover space as its offset, only when that half is
      // positive. In the 200x50-in-200x100 case, deltaY 50 places the image at y 25, and x stays
      // 0.
      imageRect.y = 0;
      
      //! calculate x-offset 
      int deltaX = componentWidth - imageWidth;
      
      //! if difference > 0, center image horizontally
      if (deltaX/2 > 0)
          imageRect.x += deltaX/2;
      
      //! calculate y-offset 
      int deltaY = componentHeight - imageHeight;
      
      //! if difference > 0, center image vertically
      if (deltaY/2 > 0)
          imageRect.y += deltaY/2;

      //! set size of image rect
      imageRect.width  = imageWidth;
      imageRect.height = imageHeight;
  }
}
