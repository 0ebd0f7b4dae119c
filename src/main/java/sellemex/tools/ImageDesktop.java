/*
 * Swing desktop pane that shows each added image in its own internal frame, inside a label that
 * stretches the image to its current size. New frames are placed in rows from left to right using
 * running position counters. When the column position reaches the pane width, the next frame
 * starts a new row. Static helpers open a 1200x1000 window that hosts a fresh pane.
 */
package sellemex.tools;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

public class ImageDesktop extends JDesktopPane {

	/**
	 * count numbers the default frame titles; colPos and rowPos hold where the next frame will be
	 * placed.
	 */
	private int count = 0, rowPos = 0, colPos = 0;
  
	public void add(Image image) {
		add(createFrame(image));
	}

	
	/**
	 * Any exception is caught and only printed, so the caller sees no failure.
	 */
	public void add(Image image, String title) {

		try {
			JInternalFrame wnd = createFrame(image, title);
			add(wnd);
		}
		catch(Exception e) {
			System.out.println("ImageDesktop - failed to add image");
		}
	}
	
	public void doCardLayout() {
		
	}
	
  private JInternalFrame createFrame(Image image, String title) {
	  JInternalFrame frame = createFrame(image);
	  frame.setTitle(title);
	  return frame;
  }

  /**
   * The frame is placed first, and the position is advanced afterwards. Example: a pane 1000 wide
   * with frames 300 wide puts frames at x 0, 300, 600, 900 and 1200. Only after the fifth frame
   * does the column reset to 0 and the row move down by that frame's height.
   */
  private JInternalFrame createFrame(Image image) {
	  
    count++;
    JInternalFrame frame = new JInternalFrame("Picture " + count);
    frame.add("Center", new ImageLabel(new ImageIcon(image)));
    frame.pack();
    frame.setVisible(true);
    frame.setLocation(this.colPos, this.rowPos);
    frame.setResizable( true );
    if(colPos < this.getWidth()) {
    colPos += frame.getWidth();
    }
    else {
      rowPos += frame.getHeight();
      colPos = 0;
    }
    return frame;
  }

  public static void showImage(Image image, String title) {

	  ImageDesktop desktop = new ImageDesktop();
	  desktop.add(image, title);
	  JFrame f = new JFrame("Images");
	  f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	  f.add("Center", desktop);
	  f.setSize(1200, 1000);
	  f.setVisible(true);
	  f.setResizable( true );
  }
  
  /**
   * Clears the old pane's children; nulling the parameter does not affect the caller. A new pane
   * in a new window is always returned.
   */
  public static ImageDesktop createImageDesktop(ImageDesktop imgDskp) {
	  if (imgDskp != null) {
		  imgDskp.removeAll();
		  imgDskp = null;
	  }
	  return  createImageDesktop();
  }
  
  public static ImageDesktop createImageDesktop() {

	  ImageDesktop desktop = new ImageDesktop();
	  JFrame f = new JFrame("Images");
	  f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	  f.add("Center", desktop);
	  f.setSize(1200, 1000);
	  f.setVisible(true);
	  f.setResizable( true );
	  // getRootPane is null until the desktop is inside a frame, so this must follow f.add. The
	  // call sets the window's content pane to CardLayout.
	  desktop.getRootPane().getContentPane().setLayout(new CardLayout());
	  return desktop;
  }
  
  /**
   * Builds a demo window from three remote images; any failure, including a network error, is
   * silently ignored.
   */
  public static void test() {

	  try {
		  URL url1 = new URL("http://upload.wikimedia.org/wikipedia/commons/"
				  + "thumb/5/5a/Hacienda_jaral_de_berrios.jpg/300px-Hacienda_jaral_de_berrios.jpg");
		  URL url2 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/c/cc/"
				  + "Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg/300px-Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg");
		  URL url3 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/b/b2/Marmolada_Sunset.jpg/300px-Marmolada_Sunset.jpg");

		  ImageDesktop desktop = new ImageDesktop();
		  desktop.add(ImageIO.read(url1));
		  desktop.add(ImageIO.read(url2));
		  desktop.add(ImageIO.read(url3));

		  JFrame f = new JFrame("Pictures");
		  f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		  f.add("Center", desktop);
		  f.setSize(720, 480);
		  f.setVisible(true);
	  }
	  catch (Exception e) {
		  
	  }
  }

  /**
   * Paints the stored image scaled to the label's full width and height instead of at natural
   * size, so resizing the frame rescales the picture.
   */
  private class ImageLabel extends JLabel {
      
	ImageIcon m_image = null;

    ImageLabel(ImageIcon image) {
          super(image);
          m_image = image;
      } 
      
	  protected void paintComponent(Graphics g) {
		  Graphics2D g2 = (Graphics2D)g;
		  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				  RenderingHints.VALUE_ANTIALIAS_ON);
		  AffineTransform t = AffineTransform.getTranslateInstance
				  (getWidth()/2, getHeight()/2);

		  int width = getWidth();
		  int height =  getHeight();
		  g2.drawImage(m_image.getImage(), 0, 0, width, height, null);
	  }
  }

  
}
