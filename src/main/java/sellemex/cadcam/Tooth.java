/*
 * Models one selectable tooth on a jaw chart: its number, top-left drawing position, selection
 * state, jaw type and a set of icons scaled to a square box. loadIcons reads the plain icon and a
 * hit-test icon, then either loads two colour variants or derives them from the plain icon with a
 * flood fill that tints reachable light pixels. isClickedArea uses the hit-test icon to decide
 * whether a point lies on the tooth, and setState asks the owning selector to repaint. The resize
 * helpers are static or self-contained and can be used without a Tooth.
 */
package sellemex.cadcam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;

public class Tooth implements Serializable {
	final long serialVersionUID = 1L;
	int toothNumber;
	int x;
	int y;
	/**
	 * Icons and the parent are transient, so a deserialized Tooth keeps its number, position,
	 * state and type but needs loadIcons and resetParent before it can draw, hit-test or trigger
	 * repaints.
	 */
	transient BufferedImage toothIcon;
	transient BufferedImage pseudoIcon;
	transient BufferedImage orangeIcon;
	transient BufferedImage greenIcon;
	
	/**
	 * Tint colours used by loadIcons when no file is supplied for the orange or green variant.
	 */
	Color ICON_COLOR_ORANGE = new Color(250,230,100);
	Color ICON_COLOR_GREEN = new Color(5,145,5);
	public static final int STATE_AVAILABLE = 1;
	public static final int STATE_MODIFYING = 2;
	public static final int STATE_IN_RESTORATION = 3;
	int state = STATE_AVAILABLE;
	transient IToothSelector parent;
	int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
	
	int m_toothNumberSystem = 0; 
	public Tooth(){
		
	}
	
	public Tooth(IToothSelector parent, int toothNumber, int x, int y){
		this.parent = parent;
		this.toothNumber = toothNumber;
		this.x = x;
		this.y = y;
		
		// Numbers below 30 count as upper jaw, so 21 is upper and 36 is lower.
		if(toothNumber < 30)
			toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		else
			toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;
	}
	
	/**
	 * Shares the source's plain and hit-test image objects rather than copying pixels; the
	 * coloured icons, state and numbering system are not carried over, so state starts at
	 * STATE_AVAILABLE.
	 */
	public Tooth(IToothSelector parent, Tooth tooth){
		this.parent = parent;
		this.toothNumber = tooth.getToothNumber();
		this.x = tooth.getX();
		this.y = tooth.getY();
		if(toothNumber < 30)
			toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		else
			toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;

		this.toothIcon = tooth.getToothIcon();
		this.pseudoIcon = tooth.getPseudoIcon();
	}
	
	public IToothSelector fetchParent(){
		return parent;
	}
	
	public int getToothNumber() {
		return toothNumber;
	}
	public void setToothNumber(int toothNumber) {
		this.toothNumber = toothNumber;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public BufferedImage getToothIcon() {
		return toothIcon;
	}
	public BufferedImage getPseudoIcon() {
		return pseudoIcon;
	}
	public BufferedImage getOrangeIcon() {
		return orangeIcon;
	}
	public BufferedImage getGreenIcon() {
		return greenIcon;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
		// Parent is null for the no-arg constructor and after deserialization, so state can change
		// without any repaint.
		if(parent != null)
			parent.repaintToothArea();
	}
	public int getToothType() {
		return toothType;
	}
	public void setToothType(int toothType) {
		this.toothType = toothType;
	}
	
	/**
	 * Converts the point to icon-local coordinates and counts a hit only if that pixel of the
	 * hit-test icon is not white; pseudoIcon must already be loaded.
	 */
	public boolean isClickedArea(int x, int y){
		boolean retVal = false;
		int xx = x-this.x;
		int yy = y-this.y;
		if(xx > 0 && xx < pseudoIcon.getWidth() && yy > 0 && yy < pseudoIcon.getHeight()){
			// getRGB returns ARGB, so the alpha byte is masked off; any white pixel, opaque or
			// transparent, fails this test.
			if((pseudoIcon.getRGB(xx, yy) & 0xFFFFFF) != 0xFFFFFF){
				retVal = true;
			}
		}
		return retVal;
	}
	
	public void loadIcons(URL regular, URL pseudo, URL colorIcon, URL colorIcon1, int boxSize){//loads scaled images
		// The plain icon must be loaded first because generateIconByColor copies it when a colour
		// URL is null.
		this.toothIcon = loadIcon(regular, boxSize);
		this.pseudoIcon = loadIcon(pseudo, boxSize);
		if(colorIcon != null)
			this.orangeIcon = loadIcon(colorIcon, boxSize);
		else
			this.orangeIcon = generateIconByColor(ICON_COLOR_ORANGE);	
		if(colorIcon1 != null)
			this.greenIcon = loadIcon(colorIcon1, boxSize);
		else
			this.greenIcon = generateIconByColor(ICON_COLOR_GREEN);
		
	}
	
	/**
	 * Flood fills outward from the icon centre in waves: each pass hands the previous frontier to
	 * findNewSeedPoints, which fills m_Points with newly painted pixels, and the loop stops once a
	 * pass paints nothing. Returns null if no plain icon is loaded.
	 */
	public BufferedImage generateIconByColor(Color accentColor) {
		BufferedImage colorIcon = null;
		if(toothIcon != null){
			colorIcon = copyBufferedImage(toothIcon);
			// The mask copy records which pixels are still eligible, leaving colorIcon free to
			// receive tinted values.
			iconMask = copyBufferedImage(toothIcon);

			int width = toothIcon.getWidth();
			int height = toothIcon.getHeight();
			
			int ii = width/2;
			int jj = height/2;
			m_Points = new ArrayList<Point2i>();
			m_Points.add(new Point2i(ii, jj));
			ArrayList<Point2i> subList;
			do{
				subList  = m_Points;
				m_Points = new ArrayList<Point2i>();
				for(Point2i pp:subList){
					findNewSeedPoints(colorIcon, pp, accentColor);
				}
			}while(m_Points != null && m_Points.size() > 0);
		}else
			System.out.println("Failed to generate color icon due to missing main icon!");

		return colorIcon;
	}

	/**
	 * Visits the eight neighbours and the point itself, tints each in-bounds pixel whose mask
	 * value passes the test, and queues it for the next wave; relies on iconMask and m_Points
	 * being set by generateIconByColor.
	 */
	private void findNewSeedPoints(BufferedImage colorIcon, Point2i pp, Color accentColor) {
		int i = pp.getX();
		int j = pp.getY();
		Color maskColor = new Color(112, 111, 111);
		int maskRGB = maskColor.getRGB();
		for(int ii=i-1; ii<=i+1; ii++){
			for(int jj=j-1; jj<=j+1; jj++){
				if(ii < colorIcon.getWidth() && ii > 0 && jj < colorIcon.getHeight() && jj > 0){
					int rgb = colorIcon.getRGB(ii, jj);
					Color cc = new Color(rgb);
					int iRGB = iconMask.getRGB(ii, jj);
					boolean isTransparent = isPixelTransparent(iconMask, ii, jj);
					// Opaque ARGB ints are negative with the same alpha byte, so this signed
					// comparison passes only pixels whose packed RGB exceeds the grey mask colour.
					if(iRGB > maskRGB && !isTransparent){
						int iColor = accentColor.getRGB();
						Color accent = new Color(iColor);
						// Darkens the accent by how far the pixel is from white: a grey of 200
						// gives a drop of 55, so orange (250,230,100) becomes (195,175,45).
						int uniLevel = (cc.getRed()+cc.getGreen()+cc.getBlue())/3;
						int newRedLevel = accent.getRed()-(255-uniLevel);
						if(newRedLevel < 0) newRedLevel = 0;
						int newGreenLevel = accent.getGreen()-(255-uniLevel);
						if(newGreenLevel < 0) newGreenLevel = 0;
						int newBlueLevel = accent.getBlue()-(255-uniLevel);
						if(newBlueLevel < 0) newBlueLevel = 0;
						Color shadedColor = new Color(newRedLevel, newGreenLevel, newBlueLevel);
						colorIcon.setRGB(ii, jj, shadedColor.getRGB());
						// Writing the mask colour marks the pixel as done, since a value never
						// compares greater than itself, which stops the fill from revisiting it.
						iconMask.setRGB(ii, jj, maskRGB);
						m_Points.add(new Point2i(ii, jj));
					}
				}
			}
		}
	}

	public boolean isPixelTransparent(final BufferedImage img, final int x, final int y)
	{
	    final int rgb = img.getRGB(x, y);

	    // Checks alpha channel values of the pixel
	    final int alpha = rgb >> 24;
	    if (alpha == 0x00)
	    {
	        return true;
	    }
	    return false;
	}
	
	
	/**
	 * Working state shared by generateIconByColor and findNewSeedPoints during a single fill: the
	 * current frontier and the eligibility mask.
	 */
	volatile ArrayList<Point2i> m_Points;
	volatile BufferedImage iconMask;
	
	static BufferedImage copyBufferedImage(BufferedImage bufferedImage){
		ColorModel cm = bufferedImage.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		// copyData with a null argument allocates a new raster, so edits to the result do not
		// touch the source pixels.
		WritableRaster raster = bufferedImage.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	
	private BufferedImage loadIcon(URL fileName, int boxSize) {
		BufferedImage retVal = null;
		try {
			retVal = ImageIO.read(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Scales every loaded image to a boxSize by boxSize square with bilinear sampling.
		retVal = createHeadlessSmoothBufferedImage(retVal, boxSize, boxSize);
		return retVal;
	}
	
	private BufferedImage toBufferedImage(Image img)
	{
	    // An image that is already buffered is returned as is, not copied.
	    if (img instanceof BufferedImage)
	    {
	        return (BufferedImage) img;
	    }

	    // Create a buffered image with transparency
	    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB_PRE);

	    // Draw the image on to the buffered image
	    Graphics2D bGr = bimage.createGraphics();
	    // CLEAR wipes the filled area to transparent, then SRC_OVER draws the image over it.
	    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f);
        bGr.setComposite(ac);
        bGr.fill(new Rectangle2D.Double(0,0, 50, 50));
        ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        bGr.setComposite(ac);
	    bGr.drawImage(img, 0, 0, null);
	    bGr.dispose();

	    // Return the buffered image
	    return bimage;
	}


	/*
	    Resizes the image by nearest-neighbour sampling.
	 */
	public BufferedImage createResizedBufferedImage(BufferedImage bufferedImage, int itemSize, int itemSize1) {
	    BufferedImage image = new BufferedImage(itemSize, itemSize1, BufferedImage.TYPE_INT_ARGB);
	    int width = bufferedImage.getWidth();
	    int height = bufferedImage.getHeight();
	    for(int i = 0; i < itemSize1; i++)
	        for(int j = 0; j < itemSize; j++)
	            image.setRGB(j, i, bufferedImage.getRGB(j * width / itemSize, i * height / itemSize1));
	    return image;
	}

	/*
	    Resizes the image by bilinear interpolation, giving a smoother result
	    than the method above.
	*/
	public static BufferedImage createHeadlessSmoothBufferedImage ( BufferedImage source, int width, int height ) {
	    // For each target pixel, u and v are the integer source coordinates and pixelx and pixely
	    // the fractional remainders used as blend weights across a 2x2 neighbourhood.
	    BufferedImage buffer = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
	    double dx = ( double ) width / source.getWidth();
	    double dy = ( double ) height / source.getHeight();
	    for( int y = 0; y < buffer.getHeight(); y++ ) {
	        int v = y * source.getHeight() / buffer.getHeight();
	        // Scaling 10 rows up to 40 gives dy 4, so at y 5 v is 1 and pixely is 1.25 minus 1, or
	        // 0.25.
	        double pixely = scale( y, dy ) - v;
	        for( int x = 0; x < buffer.getWidth(); x++ ) {
	            int u = x * source.getWidth() / buffer.getWidth();
	            double pixelx = scale( x, dx ) - u;
	            // Clamping to the last row and column keeps the second sample inside the source at
	            // the far edges.
	            int u2 = Math.min( (source.getWidth() - 1), u + 1 );
	            int v2 = Math.min( (source.getHeight() - 1), v + 1 );
	            int rgb = getRGBInterpolation( getRGBInterpolation( source.getRGB( u, v ), source.getRGB( u2, v ), pixelx ), getRGBInterpolation( source.getRGB( u, v2 ), source.getRGB( u2, v2 ), pixelx ), pixely );
	            buffer.setRGB( x, y, rgb );
	        }
	    }
	    return buffer;
	}

	private static double scale ( int value, double factor ) {
	    return value / factor;
	}

	/**
	 * Blends two packed ARGB values channel by channel and truncates: at distance 0.25, reds of
	 * 100 and 200 give 125.
	 */
	private static int getRGBInterpolation( int value1, int value2, double distance ) {
	    // An unsigned shift keeps alpha in 0 to 255 instead of sign-extending to a negative value.
	    int a = ((value1 & 0xFF000000) >>> 24);
	    int r = ((value1 & 0x00FF0000) >> 16);
	    int g = ((value1 & 0x0000FF00) >> 8);
	    int b = ((value1 & 0x000000FF));
	    int a2 = ((value2 & 0xFF000000) >>> 24);
	    int r2 = ((value2 & 0x00FF0000) >> 16);
	    int g2 = ((value2 & 0x0000FF00) >> 8);
	    int b2 = ((value2 & 0x000000FF));
	    a = (int) (a * ( 1 - distance ) + a2 * distance);
	    r = (int) (r * ( 1 - distance ) + r2 * distance);
	    g = (int) (g * ( 1 - distance ) + g2 * distance);
	    b = (int) (b * ( 1 - distance ) + b2 * distance);
	    a = a << 24;
	    r = r << 16;
	    g = g << 8;
	    return (a | r | g | b);
	}
	public boolean hasAlpha(Image image) {
		// Use a pixel grabber to retrieve the image's color model;
		// grabbing a single pixel is usually sufficient
		try {
			PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
			pg.grabPixels();
			// Get the image's color model
			return pg.getColorModel().hasAlpha();
		} catch (InterruptedException e) {
			// An interrupted grab is reported as having no alpha.
			return false;
		}
	}
	public void resetParent(IToothSelector parent) {
		this.parent = parent;
		
	} 
	
	public void resetToothNumberingSystem(int toothNumberSystem){
		m_toothNumberSystem = toothNumberSystem;
	}
	
	 /**
	   * Mapping to the appropriate tooth number system
	   */
	  public String getToothNumberInCurrentSystem(){
	    // The plain decimal number is the default; system 1 maps it through the lookup table, and
	    // any exception there is logged and the default kept.
	    String retVal = toothNumber+"";
	    try{
	      switch(m_toothNumberSystem){
	        case 1:retVal = CadCamOrderDefinitions.TOOTH_FDI2ADA.get(toothNumber);break;
	      }
	    }catch(Exception ex){
	      System.out.println("Error fetching tooth number by system selection: "+ex.getMessage());
	    }
	    return retVal;
	  }
}
