/*
 * Loads and caches icons, and builds resized images from a bordered source image. loadIcon wraps
 * each URL in a FastImageIcon, reusing an earlier one from a weak URL-keyed map when caching is
 * asked for. The icon loads its pixels only when an image or a painted icon is needed, and for PNG
 * URLs it reads its size through a PNGDecoder on the URL stream instead. strechImage keeps the
 * corners of a source image unscaled, stretches or tiles its edges and centre to the requested
 * size, optionally recolours the result with colorIt, and stores it in a Hashtable keyed by
 * CacheKey.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

public class ImageFactory
{
  /**
   * Holds results of strechImage, keyed by CacheKey. The stored image is the same instance handed
   * to every later caller with that key, so callers must not draw on it.
   */
  private static Hashtable m_ImageCache = new Hashtable(100);

  /**
   * Returned by strechImage for a zero or negative size or a failed allocation.
   */
  private static Image m_NullImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  /**
   * Counts getFromCache lookups that found nothing.
   */
  private static int m_CacheMissCount = 0;

  public static ImageIcon loadIcon(URL url)
  {
    // Only this overload checks for null; the two-argument form needs a non-null URL because
    // FastImageIcon calls toString on it.
    if (url == null) {
      return null;
    }
    return loadIcon(url, true);
  }

  /**
   * Values are FastImageIcons; as a WeakHashMap it drops an entry once its URL key is no longer
   * strongly referenced elsewhere.
   */
  private static WeakHashMap<URL, ImageIcon> m_IconHash = new WeakHashMap<URL, ImageIcon>();

  /**
   * summer sums nanoseconds spent in loadIcon and summer2 nanoseconds spent loading pixels; the
   * int counters tally calls, cache hits, pixel loads, and icons made for PNG and for other URLs.
   */
  private static long summer=0;
  private static long summer2=0;
  private static int calls;
  private static int cached;
  private static int decoded;
  private static int pngs;
  private static int gifs;

  /**
   * Synchronized on the class so map access and the counters are updated by one caller at a time.
   */
  public synchronized static ImageIcon loadIcon(URL url, boolean cache) {
    long still  = System.nanoTime();

    ImageIcon icon ;
    if(cache){
      icon = m_IconHash.get(url);
      if(icon ==null){
        icon = new FastImageIcon(url);
        // prevent very large images from insertion into cache
        if(icon.getIconHeight()*icon.getIconWidth() < 200000) {
          m_IconHash.put(url, icon);
        } else {
          System.out.println("ImageFactory:loadIcon:icon too big for icon hash:" + icon.getIconWidth() + ":" +icon.getIconHeight());
        }
      } else {
        cached++;
      }
    } else {
      icon = new FastImageIcon(url);
    }
    summer += System.nanoTime() - still;
    calls++;
    return icon;
  }

  public static ImageIcon loadIcon(Class cl, String file) {
    return loadIcon(cl.getResource(file));
  }

  public static ImageIcon loadIcon(String file) {
    return loadIcon(Icons.class.getResource(file));
  }

  public static Image loadImage(String file) {
    return loadImage(Icons.class, file);
  }

  public static Image loadImage(Class cl, String file) {
    ImageIcon icon = loadIcon(cl.getResource(file));
    if (icon == null) {
      return null;
    }
    return icon.getImage();
  }

  private static final int BLOCK_SIZE = 256;
  public static volatile byte[] read_buf;
  /**
   * Reads the stream to its end in 256-byte blocks and returns all bytes read; the stream is left
   * open.
   */
  private static final byte[] readStream(InputStream is) throws IOException
  {
    byte[] buf = new byte[BLOCK_SIZE];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int read_len = 0;
    while ((read_len = is.read(buf, 0, BLOCK_SIZE)) != -1)
      bos.write(buf, 0, read_len);

    return bos.toByteArray();
  }

  static {
    // Make the placeholder image fully transparent
    Graphics g = m_NullImage.getGraphics();
    g.setColor(new Color(0, 0, 0, 0));
    g.fillRect(0, 0, 1, 1);

    read_buf = new byte[8192];
  }

  private static Toolkit toolkit =Toolkit.getDefaultToolkit();

  /**
   * Defers loading: the constructor only records the URL and its type, and width and height stay
   * -1 until first asked for.
   */
  public static class FastImageIcon extends ImageIcon{
    URL furl;
    Image fimage;
    boolean ispng;
    PNGDecoder decoder;
    int width=-1,height=-1;
    public FastImageIcon(URL url) {
      this.furl=url;
      // The type is chosen by whether the URL ends in png, in any case; every other URL counts as
      // a gif and is sized from the loaded image.
      if (url.toString().toLowerCase().endsWith("png")) {
        ispng=true;
        pngs++;
      } else {
        gifs++;
      }
    }
    @Override
    public Image getImage(){
      if (fimage!=null) return fimage;
      floadImage();
      return fimage;
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x0, int y0) {
      if(fimage == null)
        floadImage();
      g.drawImage(fimage, x0, y0, c);
    }

    /**
     * Creates the image from the URL and hands it to ImageIcon.loadImage, which waits for loading
     * so the size queries below can read it.
     */
    private synchronized void floadImage() {
      long still = System.nanoTime();
      fimage = toolkit.createImage(furl);
      super.loadImage(fimage);
      decoded++;
      summer2 += System.nanoTime() - still;
    }
    @Override
    public int getIconWidth(){
      // A -1 result from the image leaves the field unset, so the next call asks again.
      if(width>=0) return width;
      if (ispng){
        if (decoder==null){
          // The PNG branch opens its own stream on the URL, separate from the one the toolkit uses
          // to load pixels; the height query reuses the same decoder.
          try {
            decoder = new PNGDecoder(new BufferedInputStream(furl.openStream()));
          } catch (IOException e) {}
        }
        width=decoder.getWidth();
      } else{
        if (fimage == null) {
          floadImage();
        }
        width = fimage.getWidth(null);
      }
      return width;
    }
    @Override
    public int getIconHeight(){
      if(height>=0) return height;
      if (ispng){
        if (decoder==null){
          try {
            decoder = new PNGDecoder(new BufferedInputStream(furl.openStream()));
          } catch (IOException e) {}
        }
        height = decoder.getHeight();
      } else{
        if (fimage == null) {
          floadImage();
        }
        height = fimage.getHeight(null);
      }
      return height;
    }
  }

  /**
   * Copies a w by h block unscaled from (x1, y1) in the source to (x2, y2); an empty block draws
   * nothing.
   */
  private static void copyPixels(Graphics g, Image img, int x1, int y1, int x2, int y2, int w, int h)
  {
    if ((w > 0) && (h > 0)) {
      g.drawImage(img, x2, y2, x2 + w, y2 + h, x1, y1, x1 + w, y1 + h, null);
    }
  }

  /**
   * Scales the source block w1 by h1 at (x1, y1) onto a w2 by h2 block at (x2, y2), skipping it if
   * either block is empty.
   */
  private static void copyPixels(Graphics g, Image img, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if ((w1 > 0) && (h1 > 0) && (w2 > 0) && (h2 > 0)) {
      g.drawImage(img, x2, y2, x2 + w2, y2 + h2, x1, y1, x1 + w1, y1 + h1, null);
    }
  }

  private static Image getFromCache(Image img, int w, int h, Color foreColor, Color backColor)
  {
    CacheKey key = new CacheKey(img, w, h, foreColor, backColor);
    Image cacheImage = (Image)m_ImageCache.get(key);
    if (cacheImage == null)
    {
      m_CacheMissCount += 1;
    }
    return cacheImage;
  }

  private static void putIntoCache(Image blendedImage, Image img, int w, int h, Color foreColor, Color backColor)
  {
    CacheKey key = new CacheKey(img, w, h, foreColor, backColor);

    m_ImageCache.put(key, blendedImage);
  }

  /**
   * Blends each pixel channel between the fore and back colors according to
   * the channel's value, keeping the pixel's alpha.
   **/
  private static BufferedImage colorIt(BufferedImage img, Color foreColor, Color backColor)
  {
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    int[] pixels = new int[width * height];
    img.getRGB(0, 0, width, height, pixels, 0, width);

    int fRed = foreColor.getRed();
    int fGreen = foreColor.getGreen();
    int fBlue = foreColor.getBlue();
    int bRed = backColor.getRed();
    int bGreen = backColor.getGreen();
    int bBlue = backColor.getBlue();

    int length = width * height;

    for (int i = 0; i < length; i++) {
      int r = pixels[i] >> 16 & 0xFF;
      int g = pixels[i] >> 8 & 0xFF;
      int b = pixels[i] & 0xFF;

      // Channel value 255 gives the fore colour, 0 gives the back colour, and values between mix
      // them with rounding: r = 128, fRed = 200, bRed = 0 gives (25600 + 127) / 255 = 100 plus 127
      // / 255 = 0, so 100.
      r = (r * fRed + 127) / 255 + ((255 - r) * bRed + 127) / 255;
      g = (g * fGreen + 127) / 255 + ((255 - g) * bGreen + 127) / 255;
      b = (b * fBlue + 127) / 255 + ((255 - b) * bBlue + 127) / 255;

      // The alpha bits are kept as they were; each channel is capped at 255 before being packed
      // back.
      pixels[i] = (pixels[i] & 0xFF000000) + ((r > 255 ? 255 : r) << 16) + ((g > 255 ? 255 : g) << 8) + (b > 255 ? 255 : b);
    }

    // Writes into img itself, so the caller's image is recoloured in place and returned.
    img.setRGB(0, 0, width, height, pixels, 0, width);

    return img;
  }

  public static Image strechImage(Image img, int w1, int w2, int h1, int h2, int w, int h, boolean stretch, Color foreColor, Color backColor)
  {
    return strechImage(img, w1, w2, h1, h2, w, h, stretch, foreColor, backColor, true);
  }

  /**
   * Builds a w by h image from img, whose left and right border columns are w1 and w2 wide and
   * whose top and bottom border rows are h1 and h2 high. Corners are copied unscaled. The edges
   * and centre are stretched when stretch is true and otherwise tiled from the source middle. The
   * result is recoloured if both colours are given.
   */
  public static Image strechImage(Image img, int w1, int w2, int h1, int h2, int w, int h, boolean stretch, Color foreColor, Color backColor, boolean cache)
  {
    if ((w <= 0) || (h <= 0)) {
      return m_NullImage;
    }

    // The cache key holds only img, w, h and the two colours, compared by identity; CacheKey
    // rejects a null img.
    if (cache) {
      Image cacheImg = null;
      cacheImg = getFromCache(img, w, h, foreColor, backColor);

      if (cacheImg != null) {
        return cacheImg;
      }
    }

    BufferedImage blendedImage = null;

    int sw = img.getWidth(null);
    int sh = img.getHeight(null);

    int mw = sw - w1 - w2;
    int mh = sh - h1 - h2;

    // A source with no middle cannot fill a gap between the borders: with sw = 20 and w1 = w2 =
    // 10, mw is 0, so w = 20 is accepted but w = 30 throws. This check also keeps mw and mh
    // positive whenever the tiling loops below run, so those loops end.
    if (((mw <= 0) && (w > w1 + w2)) || ((mh <= 0) && (h > h1 + h2)))
    {
      throw new IllegalArgumentException("Unscalable size(s) (2) w1=" + w1 + " w2=" + w2 + " h1=" + h1 + " h2=" + h2 + " sw=" + sw + " sh=" + sh + " w=" + w + " h=" + h + " mh=" + mh + " mw=" + mw);
    }

    try
    {
      // An exception while allocating yields the transparent placeholder instead of propagating,
      // and nothing is cached then.
      blendedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    } catch (Exception ex) {
      System.out.println("ImageFactory:stretchImage:" + ex);
      return m_NullImage;
    }

    Graphics2D g2 = (Graphics2D)blendedImage.getGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setColor(new Color(0, 0, 0, 0));
    g2.fillRect(0, 0, w, h);

    // Corners are copied in the order top-left, bottom-left, bottom-right, top-right, each at
    // source size to the matching output corner.
    copyPixels(g2, img, 0, 0, 0, 0, w1, h1);

    copyPixels(g2, img, 0, sh - h2, 0, h - h2, w1, h2);

    copyPixels(g2, img, sw - w2, sh - h2, w - w2, h - h2, w2, h2);

    copyPixels(g2, img, sw - w2, 0, w - w2, 0, w2, h1);

    if (stretch) {
      // Left and right edges: the middle source rows (h1 to sh - h2) are scaled to the output's
      // middle height.
      copyPixels(g2, img, 0, h1, w1, mh, 0, h1, w1, h - h1 - h2);

      copyPixels(g2, img, sw - w2, h1, w2, mh, w - w2, h1, w2, h - h1 - h2);
    }
    else {
      // Tiles the middle source rows in strips of at most mh rows: with mh = 10 and 25 rows to
      // fill, strips of 10, 10 and 5 go at h1, h1 + 10 and h1 + 20.
      int yShift = h1;
      int mh2 = h - h1 - h2;
      while (mh2 > 0) {
        int dyShift = mh2 > mh ? mh : mh2;
        copyPixels(g2, img, 0, h1, 0, yShift, w1, dyShift);

        copyPixels(g2, img, sw - w2, h1, w - w2, yShift, w2, dyShift);

        yShift += dyShift;
        mh2 -= dyShift;
      }
    }

    if (stretch) {
      // Top and bottom edges: the middle source columns are scaled across the output's middle
      // width.
      copyPixels(g2, img, w1, 0, mw, h1, w1, 0, w - w1 - w2, h1);

      copyPixels(g2, img, w1, sh - h2, mw, h2, w1, h - h2, w - w1 - w2, h2);
    }
    else {
      int xShift = w1;
      int mw2 = w - w1 - w2;
      while (mw2 > 0) {
        int dxShift = mw2 > mw ? mw : mw2;
        copyPixels(g2, img, w1, 0, xShift, 0, dxShift, h1);

        copyPixels(g2, img, w1, sh - h2, xShift, h - h2, dxShift, h2);

        xShift += dxShift;
        mw2 -= dxShift;
      }
    }

    if (stretch) {
      copyPixels(g2, img, w1, h1, mw, mh, w1, h1, w - w1 - w2, h - h1 - h2);
    }
    else {
      // The centre is tiled row by row; each row of tiles restarts at x = w1, and the last tile in
      // each direction is cut to the space left.
      int yShift = h1;
      int mh2 = h - h1 - h2;
      while (mh2 > 0) {
        int dyShift = mh2 > mh ? mh : mh2;
        int xShift = w1;
        int mw2 = w - w1 - w2;
        while (mw2 > 0) {
          int dxShift = mw2 > mw ? mw : mw2;
          copyPixels(g2, img, w1, h1, xShift, yShift, dxShift, dyShift);

          xShift += dxShift;
          mw2 -= dxShift;
        }
        yShift += dyShift;
        mh2 -= dyShift;
      }
    }

    // Recolouring needs both colours; with either one null the copied pixels are kept.
    if ((foreColor != null) && (backColor != null))
    {
      colorIt(blendedImage, foreColor, backColor);
    }

    // Stored after recolouring, so a cache hit returns the finished image.
    if (cache) {
      putIntoCache(blendedImage, img, w, h, foreColor, backColor);
    }

    return blendedImage;
  }

  /**
   * Lookup key for strechImage results.
   */
  static class CacheKey
  {
    private Image m_Image;
    private int m_Width;
    private int m_Height;
    private Color m_ForeColor;
    private Color m_BackColor;

    public CacheKey(Image image, int width, int height, Color foreColor, Color backColor)
    {
      if (image == null) {
        throw new IllegalArgumentException("Image parameter cannot be null");
      }
      m_Image = image;
      m_Width = width;
      m_Height = height;
      m_ForeColor = foreColor;
      m_BackColor = backColor;
    }

    public boolean equals(Object obj)
    {
      CacheKey key = (CacheKey)obj;

      // Image and colours are compared by reference, so an equal but separate Color object gives a
      // different key.
      return (m_Image == key.m_Image) && (m_Width == key.m_Width) && (m_Height == key.m_Height) && (m_ForeColor == key.m_ForeColor) && (m_BackColor == key.m_BackColor);
    }

    public int hashCode()
    {
      // Leaves the colours out, so keys that differ only in colour share a hash and are told apart
      // by equals.
      return m_Image.hashCode() + m_Width + m_Height;
    }
  }
}
