/*
 * Provides an off-screen RGB image with an origin offset, which supports line, box, polygon,
 * filled-square, text and pixel-read operations and a pixel-level block copy between surfaces.
 * Most drawing calls shift their coordinates by originX/originY. Each call fetches a fresh
 * Graphics from the image, so colour and stroke settings do not carry over from one call to the
 * next. Integer and colour arguments equal to the NOP or NOPCOLOR sentinels from the implemented
 * interface are replaced with defaults. PaintPicture resolves these defaults and both origins,
 * then hands the raw images to bitBlit, which clips the rectangle and combines pixels one by one.
 */
package sytavio.VBlayer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import cyrerex.RomexisLookAndFeel;

public class IPictureDisp implements VBGraphicConstants {
    /**
     * Text position in surface coordinates; print adds the origin and draws with a baseline 8
     * pixels lower.
     */
    public int CurrentX;
    public int CurrentY;
    public int DrawStyle;
    public boolean FontBold;
    public String FontName;
    public int FontSize;
    /**
     * Border thickness in pixels used by the boxed form of Line; zero draws no border.
     */
    public int DrawWidth;
    public int DrawMode;
    /**
     * Offset added to caller coordinates by Line, print, PaintPicture and Point before they touch
     * the image.
     */
    private int originX;
    private int originY;
    public int width;
    public int height;
    private boolean mono;
    public Color BackColor=Color.white;
    public Color ForeColor=Color.black;
    public Color FillColor;
    /**
     * Backing pixels; null when the constructor got a non-positive area and no subclass supplied
     * one.
     */
    protected BufferedImage m_Image;
    
    public static class Fontx {
        public String name;
        public int SIZE;
    }
    public Fontx Font=new Fontx();

    public void Polygon(Polygon poly,Color color, boolean fill) {
		Graphics g=m_Image.getGraphics();
        g.setColor( color );

        if(fill) {
			g.fillPolygon( poly);
        }
        else {
			g.drawPolygon( poly);
        }
    }

    /**
     * Draws the outline antialiased with a stroke of the given width and restores the previous
     * stroke afterwards; the filled form ignores the width.
     */
    public void Polygon(Polygon poly,Color color, boolean fill, float jizek) {
		Graphics2D g2d = (Graphics2D)m_Image.getGraphics();
        
        g2d.setColor( color );
        
        if(fill){
			g2d.fillPolygon( poly);
        }
        else{
        	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
             RenderingHints.VALUE_ANTIALIAS_ON);

        	Stroke stroke=g2d.getStroke();
        	
        	
            g2d.setStroke(new BasicStroke(jizek));
            
			g2d.drawPolygon( poly);
			
			g2d.setStroke(stroke);

        }
        

    }

    
    
    /**
     * Draws a line, an outlined box (b is B) or a filled box (b is BF) between two corners given
     * relative to the origin; an x2 or y2 of NOP collapses to the start point.
     */
    public void Line(int x1, int y1, int x2, int y2, Color color, Object b) {
    	Graphics g=m_Image.getGraphics();
        if(x2==NOP) x2=x1;
        if(y2==NOP) y2=y1;

        x1+=getOriginX();
        x2+=getOriginX();
        y1+=getOriginY();
        y2+=getOriginY();

        // Compared by reference, so only the sentinel object itself, not just any black Color,
        // selects ForeColor.
        if(color==NOPCOLOR) color=ForeColor;

        
        if(b==null || b==NOPOBJECT) {
            g.setColor( color );
        		g.drawLine( x1, y1, x2, y2);
        }
        else {
            // B and BF are distinct Integer objects, so the identity test tells them apart even
            // though their values are equal.
            if(b==B) {	//rectangle
                g.setColor( color );
                // Draws w nested rectangles, each one pixel inside the last, giving a border w
                // thick centred on the outline; for w=3 and corners (10,10),(20,20) the rectangles
                // span 9..21, 10..20 and 11..19.
                int w=DrawWidth;
                int s=w/2;
				for(int d=0;d<w;d++){
					g.drawRect( x1-s, y1-s, x2-x1+w-1, y2-y1+w-1);

					x1+=1;
					y1+=1;
					x2-=1;
					y2-=1;
				}
            }
			else
            if(b==BF) {
                g.setColor( color );
                	// Width and height add one so both corners are included: (2,2)-(5,5) fills a 4
                	// by 4 block.
                	g.fillRect( x1, y1, x2-x1+1, y2-y1+1 );
            }
        }
    }
    
    /**
     * Fills a rectangle centred on x,y and ignores the origin; radius 4 with aspect 1 gives d=9
     * and dv=(int)8.5+1=9.
     */
    public void Circle(int x,int y,int radius,Color color, int f1, int f2, double aspect) {
    	Graphics g=m_Image.getGraphics();
        if(color==NOPCOLOR) color=ForeColor;
        int d=2*radius+1;
        int dv=(int)(2*radius*aspect+0.5)+1;
        System.out.println(""+d+" "+dv);
        g.setColor(color);
   	    g.fillRect(x-d/2, y-dv/2, d, dv);	//sq circle
    }
    
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BufferedImage getImage() {
        
        return m_Image;
    }

    public boolean isMono() {
        return mono;
    }
 


    public int getOriginX() {
        return originX;
    }
    public int getOriginY() {
        return originY;
    }
    
	private void setFont(Graphics2D g2d){
   	 Font font = new Font("Helvetica",
                java.awt.Font.PLAIN,
                9 );
   	 g2d.setFont(font);
	}
	private void setFont2(Graphics2D g2d){
   	 Font font = new Font("Times New Roman",
                java.awt.Font.PLAIN,
                9 );
   	 g2d.setFont(font);
	}
    /**
     * Measures with the fixed 9 point Helvetica font that print uses for numbers, not with
     * FontName or FontSize.
     */
    public int TextWidth(String s) {
		Graphics2D g2d=(Graphics2D)m_Image.getGraphics();   
		setFont(g2d);
		FontRenderContext frc = g2d.getFontRenderContext();
 		Rectangle2D bounds = g2d.getFont().getStringBounds(s, frc);
 		return (int)bounds.getWidth();
   	
    }

	public int textHeight(String s) {
		Graphics2D g2d=(Graphics2D)m_Image.getGraphics();   
		setFont(g2d);
		FontRenderContext frc = g2d.getFontRenderContext();
		// Bounds height less two pixels, truncated to an int.
		return (int)(g2d.getFont().getStringBounds(s,frc).getHeight())-2;
	}

	public void print(String s){
		Graphics2D g2d=(Graphics2D)m_Image.getGraphics();
		g2d.setColor(ForeColor);
		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
      		   RomexisLookAndFeel.getTextAntialias());

		if(s.charAt(0)=='I'){
			setFont2(g2d);
			g2d.drawString(s, CurrentX+getOriginX(), CurrentY+getOriginY()+8);
		}
		else{
			setFont(g2d);
	    	int a=Integer.parseInt(s);
			// Values above 9 are drawn as their first and second characters placed 4 pixels apart;
			// 11 is shifted one pixel right, so with CurrentX 0 its digits land at 1 and 4 instead
			// of 0 and 4.
			if(a>9) {   			
		   		String n1=s.substring(0,1);
	    		String n2=s.substring(1,2);
	    		if(a<20) {
	    			if(a==11) {
	        			g2d.drawString(n1,CurrentX+getOriginX()+1, CurrentY+getOriginY()+8);
	        			g2d.drawString(n2,CurrentX+getOriginX()+4, CurrentY+getOriginY()+8);
	    			}
	    			else {
	        			g2d.drawString(n1,CurrentX+getOriginX(), CurrentY+getOriginY()+8);
	        			g2d.drawString(n2,CurrentX+getOriginX()+4, CurrentY+getOriginY()+8);
	    			}
	    		}
	   			else {
	        		g2d.drawString(n1,CurrentX+getOriginX(), CurrentY+getOriginY()+8);
	        		g2d.drawString(n2,CurrentX+getOriginX()+4, CurrentY+getOriginY()+8);
	    		}
	    	}
			else{
				
				// Single digits and negative numbers reach here and are drawn unchanged.
				g2d.drawString(s,CurrentX+getOriginX(), CurrentY+getOriginY()+8);
			}
		}
	}

    public IPictureDisp(int LeftNow, int TopNow, int LWidth, int LHeight) {
		originX=LeftNow;
        originY=TopNow;
        width=LWidth;
        height=LHeight;
        
        // Only a positive area allocates the buffer; a zero area leaves m_Image null, and drawing
        // calls then throw.
        if((LWidth*LHeight)>0){
	        m_Image= new BufferedImage (LWidth, LHeight, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Copies from img into this surface through bitBlit; NOP arguments default to the whole
     * source, a destination size equal to the source size and vbSrcCopy. Both rectangles are
     * shifted by their own surface's origin. The copy maps one pixel to one pixel, so the source
     * size only serves as the default destination size.
     */
    public void PaintPicture(IPictureDisp img, int xD, int yD, int LWidthD, int LHeightD,
                             int xS, int yS, int LWidthS, int LHeightS, int mode) {
        if(LHeightS==NOP) LHeightS=img.getHeight();
        if(LWidthS==NOP) LWidthS=img.getWidth();
        if(xS==NOP) xS=0;
        if(yS==NOP) yS=0;
        if(LWidthD==NOP) LWidthD=LWidthS;
        if(LHeightD==NOP) LHeightD=LHeightS;
        if(mode==NOP) mode=vbSrcCopy;



        xD+=getOriginX();
        yD+=getOriginY();
        xS+=img.getOriginX();
        yS+=img.getOriginY();

       
        bitBlit(img.getImage(),xS, yS, LWidthS, LHeightS,
        		m_Image, xD, yD, LWidthD, LHeightD,
        		mode,BackColor);

     }




    public void Cls() {
		Graphics g =m_Image.getGraphics();
		
		g.setColor(BackColor);
		// Width comes from the image but height from the height field; the two match when the
		// constructor allocated the buffer.
		g.fillRect(0,0, m_Image.getWidth(), getHeight());

	}
    public void Stripe() {
		Graphics g =m_Image.getGraphics();
		g.setColor(Color.WHITE);
		int a=m_Image.getWidth();
		int b=getHeight();
		g.fillRect(0,0,a,b);
		g.setColor(BackColor);
		
		// Each four-row band gets two BackColor rows and then two white ones: rows 0 and 1 are
		// coloured, 2 and 3 white, 4 and 5 coloured.
		for(int i=0;i<b;i+=4){
			g.drawLine(0,i,a,i);
			g.drawLine(0,i+1,a,i+1);
		}
		
	}

	
	/**
	 * Packs a Color into an opaque ARGB int: subtracting 1<<24 from the 24-bit RGB sets the top
	 * byte to 0xFF, so white gives -1 (0xFFFFFFFF) and black gives 0xFF000000.
	 */
	public static int colori(Color c){
		return   (c.getRed()<<16)+(c.getGreen()<<8)+c.getBlue()-(1<<24);
	}
	public static boolean DEBUG_GRAPHICS=false;
	/**
	 * Combines a dw by dh block of src pixels into dest at (dx,dy) using a raster op, after
	 * clipping to both images. sw and sh are not used as sizes; they are reassigned as the source
	 * stride and height. Pixels are read and written through the raw data buffers, one element per
	 * pixel, row-major with a stride equal to the image width.
	 */
	private static void bitBlit(BufferedImage src, int sx, int sy, int sw, int sh,
	                        BufferedImage dest,int dx, int dy, int dw, int dh, int op,Color backColor){
		
		String ss="";
		
		ss=" sx "+sx+" sy "+sy+" sw "+sw+" sh "+sh+" "+
			" dx "+dx+" dy "+dy+" dw "+dw+" dh "+dh+" "+
			" op "+op;
			
			if(DEBUG_GRAPHICS)
				System.out.println(ss);
    	// The mirror flag is read here, before op is masked down to its low three bits.
    	boolean flip= (0!=(vbFlipX&op));
    	
		// Clipping a negative destination start moves the source start by the same amount: dx=-3,
		// dw=10, sx=0 becomes dx=0, dw=7, sx=3.
		if(dx<0){
			dw+=dx;
			sx-=dx;
			dx=0;        	
		}
		if(dy<0){
			dh+=dy;
			sy-=dy;
			dy=0;        	
		}
		int w,h;
		w=src.getWidth();
		h=src.getHeight();
		// Limits the copy first to what the source holds from sx,sy, then to what the destination
		// holds from dx,dy.
		if((sx+dw)>w) dw=w-sx;
		if((sy+dh)>h) dh=h-sy;
		// Returns only when both sizes are zero; other empty or negative sizes are caught by the
		// checks below.
		if((dw|dh)==0){
			return;
		}
		w= dest.getWidth();
		h= dest.getHeight();
		if((dx+dw)>w) 	 dw=w-dx;
		if((dy+dh)>h)	 dh=h-dy;
		
		
		if(dh<=0) {
			return;
		}
		if(dw<=0){
			return;
		}
		
		int l=dw*dh;

		sw=src.getWidth();
		sh=src.getHeight();
		
		w=dest.getWidth();
		h=dest.getHeight();
		DataBuffer dbs=src.getRaster().getDataBuffer();
		DataBuffer dbd=dest.getRaster().getDataBuffer();
		// Keeps the raster-op code and drops the flip bit, so 12 (vbFlipX|vbSrcCopy) becomes
		// vbSrcCopy.
		op&=0x7;
		for(int i=0,y=0;y<dh;y++){
			for(int x=0;x<dw;x++,i++){
				int d,s;
				// Index is row times stride plus column; dest uses the same layout with stride w.
				s=dbs.getElem((sy+y)*sw+sx+x);
				d=dbd.getElem((dy+y)*w+dx+x);
				switch(op){
		
					case vbSrcAnd: d=s&d;break;
					case vbNotSrcCopy: d=~s;break;
					case vbSrcCopy: d=s;break;
					case vbSrcPaint: d=s|d;break;
					case vbMergePaint: d=~s|d;break;
					case vbSrcInvert: d=s^d;break;
		            case vbSrcAndR:d=((s!=0x00FFFFFF)&&(d!=0x00FFFFFF))?0:0x00FFFFFF;break;
				}

				dbd.setElem((dy+y)*w+dx+x, d);
			}
		}
		// Row offsets start at the destination row dy and column dx and step by the stride w.
		if(flip){
			// mirror each row of dw pixels within the blitted region
			int e,a,b;
			for(int i=dy*w+dx,y=0;y<dh;y++,i+=w){
				for(int x=0;x<dw/2;x++){
					// Swaps pixel x with its mirror dw-x-1; for dw=5 the pairs (0,4) and (1,3)
					// swap and the middle pixel stays in place.
					a=i+x;b=i+dw-x-1;
					e=dbd.getElem(a);
					dbd.setElem(a,dbd.getElem(b));
					dbd.setElem(b,e);
				}
			}
		}
	}
	

    /**
     * Returns the 24-bit RGB at the origin-shifted position, or -1 outside width by height;
     * masking off alpha keeps valid results in 0..0xFFFFFF, so they never equal -1.
     */
    public int Point(int x, int y) {
         int  w=this.getWidth();
         int  h=this.getHeight();
         
         x+=getOriginX();
         y+=getOriginY();
    	
         if(x<0 || x>=w || y<0 || y>=h ) return -1;
         else {
         	return m_Image.getRGB(x, y)&0xFFFFFF;
         }
    }

}
