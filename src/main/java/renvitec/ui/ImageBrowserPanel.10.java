package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

public class ImageBrowserPanel extends JPanel {

	int mode = 0; // 0: category overview, 1 and up: image rows, 4: carousel
	
	/*
	 * category mode vars
	 */
	Rectangle[] catrects = new Rectangle[5];
	
	Rectangle imagerects[][] = new Rectangle[5][];
	Hashtable<Integer, Rectangle> carouselrects;
	
	int[] catcurs = new int[5];
	int catcurspre[] = new int[5];
	
	int catcurscroll = -1;
	boolean hasmouse[] = new boolean[5];
	
	int thumbdist = 31;
	int thumbdesc = 36;

	int currentcat = -1;
	int currentedit = -1, currenteditcat = -1;
	int m_AddCommentFadeCount = 0;
    
	String catnames[] = catnames1;
    String minmaxdates[] = new String[5];
    boolean empties[] = new boolean[5];
    boolean expandedcats[] = expandedcats1;
    boolean oncatheader[] = new boolean[5];
	int maxcats = 5;
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();

	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
	
	boolean showToothSites = true;
	boolean showImageDate = true;
	boolean showEvaluation = true;
	boolean showSmallHeadings = false;
	boolean showUpdateDate = true;
	boolean showComment = true;
	
	boolean intramode = false;
	
	JScrollPane m_ImagePanelScroll;
	ImgContext m_ImgContext;
	ImgOverviewPanel2 m_Parent;
	Dimension largesize = null;
	
	BufferedImage bfr[];
	BufferedImage scrb;
	
	boolean prerend = false;
	
	boolean cardir = false;
	
	volatile boolean paintDone = true;
	
	int curCarouselImage = 0;
	double jello = 0;
	
@Override
public void paintComponent(Graphics graphics) {
		
		super.paintComponent(graphics);
		
		Graphics2D g2d;
		g2d = (Graphics2D) graphics;
	       
		if (largesize == null) {
			super.paintComponent(graphics);
			return;
		}
		
		int width = largesize.width;
		int height = largesize.height;
		
		if ((m_ImgContext == null) || (m_ImgContext.getImageCount() == 0)) {
			if (mode == 4) {
				g2d.setColor(Color.BLACK);
				g2d.fillRect(0,  0, getWidth(), getHeight());
			} else {
				g2d.setColor(getBackground());
				g2d.fillRect(0,  0, getWidth(), getHeight());
			}
			return;
		}
		
		if (mode == 4) {
			g2d.setColor(Color.BLACK);
			g2d.fillRect(0,  0, width, height+30);
		} else {
			g2d.setColor(getBackground());
			g2d.fillRect(0,  0, width, height+30);
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		getSize();
		
		ArrayList<CDecodedImage>[] pics = getPics();

		// extra height below each thumbnail for the date and comment lines
		int extr = 0;
		if (showComment && (showImageDate || showUpdateDate))
			extr = thumbdesc;
		if (showComment && !showImageDate && !showUpdateDate)
			extr = thumbdesc / 2;
		if (!showComment && (showImageDate || showUpdateDate))
			extr = thumbdesc / 2;
			
if (!prerend && mode == 4) {
	
	if (imagerects[currentcat] == null) {
		paintDone = true;
		return;
	}

	m_ImagePanelScroll.getViewport().getViewPosition();
	int vpwidth = m_ImagePanelScroll.getViewport().getExtentSize().width;
	int vpheight = m_ImagePanelScroll.getViewport().getExtentSize().height;
	
	int workers = 2;
	if (bfr == null)
		bfr = new BufferedImage[workers];
	
	class Worker implements Runnable {
		int thumbdescoff;
		Graphics g;

		int thread;
		int[] picstopaint;

		int rendered = 0;
		
		public Worker(int thread, int[] picstopaint, Graphics g, int thumbdescoff) {
			super();
			this.thumbdescoff = thumbdescoff;
			this.g = g;
			this.thread = thread;
			this.picstopaint = picstopaint;
		}
		
		public void run() {

			System.nanoTime();
			
			try {
				
				for (int i : picstopaint) {

					if ((imagerects != null) 
							&& (imagerects[currentcat] != null) && (i >= 0) && (i < imagerects[currentcat].length)) {

						// Each rectangle is grown by 8 px on every side plus the caption height,
						// so the captured strip includes the frame and text drawn in the row
						// layout.
						Rectangle r = new Rectangle(imagerects[currentcat][i]);
						
						r.x -= 8;
						r.y -= 8;
						r.width += 16;
						r.height += 16 + thumbdescoff;
						
						int off = i - curCarouselImage;
						int xpos = vpwidth / 2 + ((r.width + thumbdist) * off) - (r.width/2);
						
						// scal is 5 percent of the padded height; larger thumbnails bend the
						// position curve less.
						double scal = r.getHeight() * 0.05;

						// distance from the centre position, signed
						double off2 = (i - curCarouselImage - jello);
						boolean isneg = off2 < 0;
						double newpos;
						
						// Within three places of the centre the spacing follows a parabola, so
						// neighbours crowd towards the middle; off2 = 0 gives newpos = 0, the
						// exact centre.
						if (off2 < 3 && off2 > -3) {
							double off3 = off2 / 6 / scal;
							if (off3 < 0) 
								off3 *= -1;
							double p1 = off2 * off2 / scal;
							if (isneg) {
								newpos = off2 + p1 + off3;
							} else {
								newpos = off2 - p1 - off3;
							}
							xpos = (int) (vpwidth / 2.0 + (r.width * newpos) - (r.width / 2.0) + 0.5);
						} else {
							// Beyond three places the images continue from the parabola's edge
							// value, spaced by a fixed fraction of the height per place instead of
							// by width.
							double past = isneg ? off2 + 3 : off2 - 3;
							double off3 = 0.5/scal;
							if (off3 < 0) 
								off3 *= -1;
							double p1 = 9 / scal;
							double edge = isneg ? -3 + p1 + off3 : 3 - p1 - off3;
							newpos = edge + past * (r.height / 2000.0);
							xpos = (int) (vpwidth / 2.0 + (r.width * edge) 
									+ (past * r.height / 2.5) - (r.width / 2.0) + 0.5);
						}
						
						// Images fully outside the viewport are skipped; carouselrects then has no
						// entry for them.
						if (((xpos + r.width) < 0) || ((xpos) > vpwidth))
							continue;

						// Carousel path: one worker thread per half of the strip renders into its
						// own bfr slot, so the slot index must match the worker's thread number.
						if ((bfr[thread] == null) || (bfr[thread].getWidth() != r.width) || (bfr[thread].getHeight() != r.height * 3 / 2)) { // extra room below for the reflection
							bfr[thread] = new BufferedImage(r.width, r.height * 3 / 2, BufferedImage.TYPE_INT_ARGB);
						}
						BufferedImage bfr2 = bfr[thread];

						// Reads pixels straight from scrb's int buffer, so scrb must be an
						// INT-backed image already holding the row layout at matching coordinates.
						int[] srcpix = ((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
						int[] dstpix = ((DataBufferInt) bfr2.getRaster().getDataBuffer()).getData();
						
						int pw = r.width; // pixel width
						int phh = r.height; // pixel height

						int srcwidth = scrb.getWidth();

						double pwi = pw;
						double phhi = phh;
						
						double off3 = newpos;
						if (off3 < 0)
							off3 *= -1;
						if (off3 > 3)
							off3 = 3;
						
						// column heights shrink linearly towards one side to give a tilted look
						double shortside = phh - (off3 * 10);
						double iah2 = (phhi - shortside) / pwi;
						double iah = phhi; // height of the current column
	
						int startv = 0;
						// Images right of the centre start with the short column, those on the
						// left with the full one; at the centre cardir picks the side.
						if (off > 0) {
							startv = 1;
						}
						if ((off == 0) && cardir) {
							startv = 1;
						}
						if (startv == 1) {
							iah = shortside;
							iah2 = -iah2;
						}
						
						double opacfac = 1;

						if (off3 > 0.1) {
							// Fades 0.2 per place beyond one; e.g. off3 = 2 gives 0.8. Values
							// above 1 are clamped, and below 0 the image is skipped.
							opacfac = 1.2 - (off3 * 0.2);
							if (opacfac < 0)
								continue;
							if (opacfac > 1)
								opacfac = 1;
						}
						
						// Reflection starts at no less than 0.5 opacity and loses 0.004 per row,
						// so it vanishes after about 125 rows.
						double op2 = opacfac - 0.5;
						if (op2 < 0.5)
							op2 = 0.5;
						
						for (int x = 0; x < pw; x++) {

							// calc step
							double step = phh / iah;
							double srcy = phh;
							int ydst = phh;
							double opac = op2;
							int yrefl = (int) (srcy + 1.5);
							int srcx = r.x + x;
							
							while (srcy >= 0) {
	
								int intsrcy = (int) srcy;
								double weigh = srcy - intsrcy;
								double weighi = 1 - weigh;
								
								if (opacfac < 1) {
									weigh *= opacfac;
									weighi *= opacfac;
								}
								
								int pidx = ((r.y + intsrcy) * srcwidth) + srcx;
								int pinf = srcpix[pidx]; 
								// Blends each pixel with the one above; pidx - srcwidth needs r.y
								// + intsrcy >= 1, otherwise it indexes before the buffer start.
								int pinfu = srcpix[pidx - srcwidth];
	
								// weigh and weighi sum to 1, or to opacfac when fading, which
								// darkens toward black since alpha is always written opaque.
								double red = (weigh * ((pinf & 0xff0000) >> 16))
										      + ((weighi) * ((pinfu & 0xff0000) >> 16));
								
								double green = (weigh * ((pinf & 0xff00) >> 8))
										      + ((weighi) * ((pinfu & 0xff00) >> 8));
	
								double blue = (weigh * ((pinf & 0xff) >> 0))
										      + ((weighi) * ((pinfu & 0xff) >> 0));

								int didx = (ydst * pw) + x;
								if ((didx >= 0) && (didx < dstpix.length))
									dstpix[didx] = 0xff000000 | ((int) red << 16)
										      | ((int) green << 8)
										      | ((int) blue);
	
								// the reflection fades towards its lower edge
								if (opac > 0) {
									double red2 = opac * red; 
									double green2 = opac * green; 
									double blue2 = opac * blue;
									opac -= 0.004;
									
									int ridx = (yrefl * pw) + x;
									if ((ridx >= 0) && (ridx < dstpix.length))
										dstpix[ridx] = 0xff000000 | ((int) red2 << 16)
							      | ((int) green2 << 8)
							      | ((int) blue2);
								}
								
								srcy -= step;
								ydst--;
								yrefl++;
							}
							
							// clear the space above the column
							for (; ydst >= 0; ydst--) {
								int didx = (ydst * pw) + x;
								if (didx >= 0 && didx < dstpix.length)
									dstpix[didx] = 0;
							}
							
							// Column height changes by iah2 per column, giving a straight slanted
							// top edge across the width.
							iah -= iah2;
						}
						
						// Drawn size shrinks by 40 px per place from the centre, held to at least
						// 40 wide and 60 high.
						int width2mod = r.width - (int) (off3 * 40);
						if (width2mod < 40)
							width2mod = 40;
						int xoff2mod = (r.width - width2mod) / 2;
						
						int height2mod = r.height * 3 / 2 - (int) (off3 * 40);
						if (height2mod < 60)
							height2mod = 60;
						int yoff2mod = (r.height * 3/2 - height2mod) / 6;
						
						Rectangle r2 = new Rectangle();
						r2.x = xpos + xoff2mod;
						r2.y = vpheight/2 - r.height/2 + yoff2mod;
						r2.width = width2mod;
						r2.height = height2mod;

						// carouselrects is rebuilt on every carousel paint, so it only holds
						// images drawn in that pass.
						carouselrects.put(i, r2);

						// fade out images far from the centre
						Composite savcomp = ((Graphics2D) g).getComposite();

						// Past four places opacity drops by 1/8 per place; e.g. off2 = 8 gives
						// 0.5, and below 0.05 the image is not drawn.
						if (off2 < -4 || off2 > 4) {
							float offopac = (float) off2;

							if (offopac < 0)
								offopac *= -1;
							
							float opac1 = 1 - ((offopac-4) / 8);
							
							// This continue skips the composite restore, but g is a per-worker
							// copy, so the change stays local to this worker.
							if (opac1 < 0.05)
								continue;
							
							((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opac1));
						}

						g.drawImage(bfr[thread], r2.x, r2.y, r2.width, r2.height, null);
						
						rendered += 1;
						
						((Graphics2D) g).setComposite(savcomp);
						
						} 
					}
				} catch (Exception e) {
					// Exceptions are caught per worker so one failing image range does not stop
					// the other thread.
					e.printStackTrace(System.out);
				}
			}
		}
		
		Worker[] theWorkers = new Worker[workers];
		Thread[] threads = new Thread[workers];
		
		// A category with imagerects present but of length zero would fail on the [0] lookup
		// below.
		int maxsize = imagerects[currentcat].length;
		
		carouselrects = new Hashtable<Integer, Rectangle>();
		
		// Number of images that fit on one side of the centre, plus a margin of 6; e.g. viewport
		// 1200 and thumb width 100 gives 1200/100/2+6 = 12.
		int dist = vpwidth / (new Rectangle(imagerects[currentcat][0])).width / 2 + 6;
		int starter = 0, ender = maxsize;
		
		int step = dist;

		
		if (ender >= starter) {
			// the first worker paints the images left of the current one, the second those to the right
			for (int u = 0; u < workers; u++) {
				// Worker 0 takes indices below curCarouselImage in ascending order, worker 1 takes
				// indices above it in descending order, so both draw from the far ends inwards and
				// nearer images cover farther ones.
				int[] wi = new int[ender - starter];
				int cur = 0;
				if (u == 0) {
					for (int ul = starter; (ul < ender) && (ul < curCarouselImage); ul++) {
						if (ul == curCarouselImage)
							continue;
						wi[cur++] = ul;
						// starter advances past every left index, so the right worker's loop stops
						// there and never takes an index twice.
						starter++;
					}
				} else { // right
					for (int ul = ender-1; (ul >= starter) && (ul > curCarouselImage); ul--) {
						if (ul == curCarouselImage)
							continue;
						wi[cur++] = ul;
					}
				}
				int[] wi2 = new int[cur];
				for (int ul = 0; ul < cur; ul++)
					wi2[ul] = wi[ul];
				theWorkers[u] = new Worker(u, wi2, graphics.create(), extr);
				threads[u] = new Thread(theWorkers[u]);
				threads[u].start();
				// ender is reset for the next worker; with two workers the check below sets it
				// back to maxsize, so the right worker always sees the whole tail.
				ender = starter + step;
				if (u == workers-2 && ender < maxsize) {
					ender = maxsize;
				}
			}
			
			try {
				for (int u = 0; u < workers; u++) {
					// Both halves must finish before the centre image is drawn, otherwise a side
					// image could paint over it.
					threads[u].join();	
				}
				
				// the current image is painted last, on top of the others
				int[] wi = new int[1];
				wi[0] = curCarouselImage;
				// Reuses slot 0 of bfr, which is free only because the first worker has already
				// been joined.
				Worker wo = new Worker(0, wi, graphics.create(), extr);
				Thread t = new Thread(wo);
				t.start();
				t.join();
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		
		paintDone  = true;
		
	} else {

		if (mode == 0) { 
		    
		    // Count of enabled categories from the five low bits of m_ShowCats, used to centre the
		    // visible tiles.
		    int count = 0;
		    if ((m_Parent.m_ShowCats & 1) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 2) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 4) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 8) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 16) > 0)
		    	count += 1;

		    int off = m_Parent.m_isDR?20:40;
		    
		    // Tile size leaves room for six gaps across five tiles, capped so a tile plus top and
		    // bottom margins fits the height.
		    int sz = (width - 6 * off) / 5;
		    if (sz > height - (off*2))
		    	sz = height - (off*2); 

			// Left start that centres count tiles and their gaps; e.g. width 1000, off 40, sz 152,
			// count 3 gives (1000-80-536)/2+40 = 232.
			int z = (width - 2 * off - (count * sz + (count - 1) * off)) / 2 + off;
			int z2 = (height - sz) / 2 -20;
			
			Rectangle sele = null;
			int curc = -1;
			
			for (int i = 0; i < 5; i++) {

				if ((m_Parent.m_ShowCats & (1 << i)) == 0)
					continue;

				curc++;
				catrects[i] = new Rectangle(z + curc * sz  + curc*off, z2, sz, sz);
				
				Rectangle sel = new Rectangle(z + curc * sz  + curc*off - 6, z2 - 6, sz + 12, sz + 12);
				
				if (pics[i] == null || pics[i].isEmpty()) {
					g2d.setColor(Color.BLACK);
					g2d.setStroke(new BasicStroke(5));
					g2d.drawRoundRect(z + curc * sz  + curc*off - 4, z2 - 4, sz + 8, sz + 8, 30, 30);
				} else {
					// Stored cursors are pulled back into range when a category shrank since the
					// last paint.
					if (catcurs[i] >= pics[i].size()) {
						catcurs[i] = pics[i].size() - 1;
					}
					if (catcurspre[i] >= pics[i].size()) {
						catcurspre[i] = pics[i].size() - 1;
					}
					
					// While a scroll fade is running under the mouse, the previous image is drawn
					// and the current one fades in over it at 0.1 per catcurscroll step.
					int picindex = (catcurscroll >= 0) && (hasmouse[i])?catcurspre[i]:catcurs[i];
					
					BufferedImage cdpa = pics[i].get(picindex).getImageThumbnail();
					if (cdpa == null) {
						cdpa = pics[i].get(catcurs[i]).getDisplayImage(true);
					}
					
					if (cdpa != null) {
						
						int offsetinc = 0;
						
						if ((catcurscroll >= 0) && (hasmouse[i])) {
							int offs = (sel.height+10)/10;
							if (catcurs[i] > catcurspre[i]) {
								offsetinc = -(offs * catcurscroll);
							} else
								offsetinc = offs * catcurscroll;
						}
						if (hasmouse[i]) {
						}
						cdpa = pics[i].get(picindex).getImageThumbnail();
						if (cdpa == null)
							cdpa = pics[i].get(picindex).getDisplayImage(true);
						if (cdpa != null) {
							int dxoff;
							int dyoff;
							int qw =  cdpa.getWidth();
							int qh = cdpa.getHeight();
	
							// crop to the centred square
							int qw2 =  qw;
							int qh2 = qh;
							
							// Crops the source to its centred square so tiles keep the image
							// aspect; e.g. 200x300 uses rows 50 to 250.
							if (qw <= qh) {
								dxoff = 0;
								qh2 = qw;
								dyoff = (qh - qw) / 2;
							} else {
								dyoff = 0;
								qw2 = qh;
								dxoff = (qw - qh) / 2;
							}
							
							g2d.drawImage(cdpa, sel.x, sel.y, sel.x + sel.width+1, sel.y + sel.height+1, dxoff, dyoff, dxoff + qw2, dyoff + qh2, null);
							drawPatches(new Rectangle(z + curc * sz  + curc*off - 10 + 10, z2 - 10+10, sz + 20, sz + 20), g2d, pics[i].get(picindex));
								
							if ((catcurscroll > 0) && (hasmouse[i])) {
								Composite sav = g2d.getComposite();
								g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f*catcurscroll));
								BufferedImage thumb2 = pics[i].get(catcurs[i]).getImageThumbnail();
								if (thumb2 == null) 
									thumb2 = pics[i].get(catcurs[i]).getDisplayImage(true);
								
								if (thumb2 != null) {
									int dxoff3;
									int dyoff3;
									int qw3 =  thumb2.getWidth();
									int qh3 = thumb2.getHeight();
			
									int qw4 =  qw3;
									int qh4 = qh3;
									
									if (qw3 <= qh3) {
										dxoff3 = 0;
										qh4 = qw3;
										dyoff3 = (qh3 - qw3) / 2;
									} else {
										dyoff3 = 0;
										qw4 = qh3;
										dxoff3 = (qw3 - qh3) / 2;
									}
									g2d.drawImage(thumb2, sel.x, sel.y, sel.x + sel.width+1, sel.y + sel.height+1, dxoff3, dyoff3, dxoff3 + qw4, dyoff3 + qh4, null);
									drawPatches(new Rectangle(z + curc * sz  + curc*off - 10 + 10, z2 - 10+10, sz + 20, sz + 20), g2d, pics[i].get(catcurs[i]));

								}
							g2d.setComposite(sav);
							}
						}
						if (hasmouse[i]) {
							g2d.setColor(getBackground());
							g2d.setStroke(new BasicStroke(8));
							g2d.drawRoundRect(z + curc * sz  + curc*off - 10, z2 - 10, sz + 20, sz + 20, 34, 34);
							sele = new Rectangle(z + curc * sz + curc*off - 10, z2 - 10, sz + 20, sz + 20);
						} else {
							g2d.setColor(getBackground());
							g2d.setStroke(new BasicStroke(8));
							g2d.drawRoundRect(z + curc * sz  + curc*off - 10, z2 - 10, sz + 20, sz + 20, 34, 34);							
						}
						g2d.setStroke(new BasicStroke(3));

						GradientPaint sh = new GradientPaint(z + curc * sz + curc*off, z2, new Color(255,255,255, 64), z + curc * sz + curc*off, z2 + sz/2, new Color(0,0,0, 64));
						
						Paint tmppain = g2d.getPaint();
						g2d.setPaint(sh);
						
						g2d.drawRoundRect(z + curc * sz  + curc*off - 6, z2 - 6, sz + 12, sz + 12, 30, 30);
						
						g2d.setPaint(tmppain);
					}
				}

				g2d.setColor(new Color(0, 0, 0, 64));
				g2d.fillRoundRect(sel.x, sel.y+sel.height+11, sel.width+1, 38, 28, 28);
				

				g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
				FontMetrics fm = g2d.getFontMetrics();
				int off2 = fm.stringWidth(catnames[i]);
				
				g2d.setColor(Color.BLACK);
				g2d.drawString(catnames[i], z + curc * sz  + curc*off + (sz - off2) / 2 + 1, z2 + sz + 31+1);
				g2d.setColor(Color.WHITE);
				g2d.drawString(catnames[i], z + curc * sz  + curc*off + (sz - off2) / 2, z2 + sz + 31);

				g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
				g2d.setColor(Color.LIGHT_GRAY);
				
				if (empties[i]) {
					String str = ResImg.L_BROWSER_NO_IMAGES;
					FontMetrics fm3 = g2d.getFontMetrics();
					int off3 = fm3.stringWidth(str);
					g2d.drawString(str, z + curc * sz  + curc*off + (sz - off3) / 2, z2 + sz + 50);
				}
				else {
					String str = "" + pics[i].size();
					FontMetrics fm2 = g2d.getFontMetrics();
					int off2mod = fm2.stringWidth(str);
					g2d.drawString(str, z + curc * sz  + curc*off + sz - off2mod - 10, z2 + sz + 50);

					// Shows the full date range only if it fits beside the count with 24 px to
					// spare, otherwise only the part before the first dash.
					if (g2d.getFontMetrics().stringWidth(minmaxdates[i]) + off2mod + 24 < sz)
					g2d.drawString(minmaxdates[i], z + curc * sz  + curc*off + 10, z2 + sz + 50);
					else {
						String[] dates = minmaxdates[i].split("-"); 
						g2d.drawString(dates[0], z + curc * sz  + curc*off + 10, z2 + sz + 50);
					}
				}
			}
			if (sele != null) {
				g2d.setColor(new Color(196, 207, 230));
				g2d.setStroke(new BasicStroke(5));
				g2d.drawRoundRect(sele.x, sele.y, sele.width, sele.height, 34, 34);
			}
		}
		
		if (mode >= 1) {

			for (int i = 0; i < maxcats; i++) {
				// outside intramode only the current category is shown from mode 2 on
				if (!intramode && (mode >= 2) && (i != currentcat))
					continue;
				
				if (pics[i].isEmpty()) continue;
				
				if (imagerects[i] == null)
					continue;
				
				boolean expanded = true;
				if ((mode == 1) || ((mode == 2) && intramode))
					expanded = expandedcats[i];
				
				if ((mode ==  1) || intramode) {
					// Header sits 108 px above the first thumbnail; small headings move it down 61
					// px, since their band is only 22 px tall instead of 80.
					int  y = imagerects[i][0].y - 100 - 8;
					
					if (showSmallHeadings) {
						y += 61;
					}
					
					Color globc = getBackground();
					// Header band is 10 levels lighter than the background; a channel that would
					// pass 255 is set to 245 instead.
					int red = globc.getRed() + 10;
					if (red > 255)
						red = 245;
					int green = globc.getGreen() + 10;
					if (green > 255)
						green = 245;
					int blue = globc.getBlue() + 10;
					if (blue > 255)
						blue = 245; 
					Color c = new Color(red, green ,blue);
					
					g2d.setColor(c);
					
					if (showSmallHeadings)
						g2d.fillRect(0, y + 7, getWidth(), 22);
					else
						g2d.fillRect(0, y + 8, getWidth(), 80);
					
					Color globc2 = getBackground();
					// The darker colour can fall below 0 on a very dark background, which Color
					// rejects.
					g2d.setColor(new Color(globc2.getRed() - 10, globc2.getGreen() - 10, globc2.getBlue() - 10));
					
					g2d.setStroke(new BasicStroke(1));

					BufferedImage rndr = pics[i].get(0).getImageThumbnail();
					if (rndr == null) {
						rndr = pics[i].get(0).getDisplayImage(true);
					}
	
					if (rndr != null) {

						if (!showSmallHeadings) {
							
						int xoffd;
						int yoffd;
						int qw =  rndr.getWidth();
						int qh = rndr.getHeight();
						int qw2 = qw;
						int qh2 = qh;

						if (qw <= qh) {
							xoffd = 0;
							qh2 = qw;
							yoffd = (qh - qw) / 2; 
						} else {
							yoffd = 0;
							qw2 = qh;
							xoffd = (qw - qh) / 2; 
						}
						
						BufferedImage catthumb = catthumbcache.get(pics[i].get(0).getImageID());
						
						// drop the cached header thumbnail when its source image changed
						if (catthumb != null && (!m_CatThumbHashCache.get(pics[i].get(0).getImageID()).equals(rndr.hashCode())))
							catthumb = null;
						
						if (catthumb == null) {
							// createImage returns null while the component is not displayable, so
							// this path requires the panel to be shown.
							catthumb = (BufferedImage) createImage(55, 55);
							Graphics2D gr2d = catthumb.createGraphics();
							gr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							gr2d.drawImage(rndr, 0, 0, 55, 55, xoffd, yoffd, xoffd + qw2, yoffd + qh2, null);
	
							gr2d.dispose();
							
							catthumbcache.put(new Integer(pics[i].get(0).getImageID()), catthumb);
							m_CatThumbHashCache.put(new Integer(pics[i].get(0).getImageID()), rndr.hashCode());
						}

						g2d.drawImage(catthumb, 18, 19+y, null);							
						
						g2d.setColor(c);
						g2d.setStroke(new BasicStroke(8));
						g2d.drawRoundRect(16, 17+y, 60, 60, 20, 20);						
						
						if (oncatheader[i]) {
							g2d.setColor(new Color(255, 255, 255, 20));
							g2d.setStroke(new BasicStroke(6));
							g2d.drawRoundRect(16, 17+y, 60, 60, 20, 20);						
							g2d.setColor(new Color(255, 255, 255, 40));
							g2d.setStroke(new BasicStroke(4));
							g2d.drawRoundRect(17, 17+1+y, 60-2, 60-2, 20, 20);						
						}
						
						g2d.setStroke(new BasicStroke(3));

						Paint tmppain = g2d.getPaint();
						if (expanded) {
							g2d.setColor(new Color(0,0,0, 20));
							g2d.fillRoundRect(22, 23+y, 48, 48, 16, 16);
							GradientPaint sh = new GradientPaint(20, y + 21, new Color(0,0,0, 86), 20 + 52, y + 21 + 52, new Color(255,255,255, 86));
							g2d.setPaint(sh);
							g2d.drawRoundRect(20, 21+y, 52, 52, 16, 16);
						} else {
							g2d.setColor(new Color(255, 255, 255, 20));
							g2d.fillRoundRect(22, 23+y, 48, 48, 16, 16);
							GradientPaint sh = new GradientPaint(20, y + 21, new Color(255,255,255, 86), 20 + 52, y + 21 + 52, new Color(0,0,0, 86));
							g2d.setPaint(sh);
							g2d.drawRoundRect(20, 21+y, 52, 52, 16, 16);							
						}
						g2d.setPaint(tmppain);

						} else {
	
							// small expand/collapse arrow
							int sy = 15 + y - 3;
							int ph = 10;
							
							Polygon p;
							if (expanded)
								p = new Polygon(new int[] { 11, 21, 16, 11 }, new int[] { sy, sy, sy + ph, sy }, 4);
							else
								p = new Polygon(new int[] { 11, 21, 11, 11 }, new int[] { sy, sy + ph/2, sy+ph, sy }, 4);
							
							g2d.setColor(Color.BLACK);
							g2d.fill(p);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.setStroke(new BasicStroke(1));
							g2d.draw(p);
						}
						
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
						g2d.setColor(Color.BLACK);
						g2d.drawString(catnames[i], showSmallHeadings?30:91, (showSmallHeadings?25:45)+1+y - 3);
						g2d.setColor(Color.WHITE);
						g2d.drawString(catnames[i], showSmallHeadings?30:90, (showSmallHeadings?25:45)+y - 3);
						
						FontMetrics fm = g2d.getFontMetrics();
						int off2 = fm.stringWidth(catnames[i]);
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
						g2d.setColor(Color.LIGHT_GRAY);
						String tempstr = "" +  pics[i].size();
						
						g2d.drawString(minmaxdates[i] + ", " + tempstr + " " + (pics[i].size()>1?ResImg.L_BROWSER_COUNT_IMAGES:ResImg.L_BROWSER_COUNT_IMAGE), showSmallHeadings?(off2)+40:90, (showSmallHeadings?25:65) + y - 3);
					} 
					
					// Collapsed categories show only their header; their thumbnail rows are
					// skipped.
					if (!expanded || (imagerects == null) || (imagerects[i] == null))
						continue;
				}

				int num = 0;
				
				g2d.setStroke(new BasicStroke(5));

				for (Rectangle r : imagerects[i]) {

					// imagerects rows may hold trailing nulls; the first null ends the row.
					if (r == null)
						break;

					if (UITools.isMac()) {
						float fontSize = RomexisLookAndFeel.getFont().getSize2D();
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fontSize - 1.0f));
					} else {
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
					}

					if (pics[i].size() <= num)
						break;

					CDecodedImage cdpa = pics[i].get(num);
	
					Color globc2 = getBackground();
					int red = cdpa.isSelected() ? globc2.getRed() + 5 : globc2.getRed() + 10;
					int green = cdpa.isSelected() ? globc2.getGreen() + 7 : globc2.getGreen() + 10;
					int blue = cdpa.isSelected() ? globc2.getBlue() + 9 : globc2.getBlue() + 10;
					if (red > 255)
						red = 255;
					if (green > 255)
						green = 255;
					if (blue > 255)
						blue = 255; 
					
					g2d.setColor(new Color(red, green ,blue));
					
					// Card behind each thumbnail, extended by extr to cover the date and comment
					// lines.
					g2d.fillRoundRect(r.x - 4, r.y - 4, r.width + 8 , r.height + extr + 8, 10, 10);

					BufferedImage thumb = cdpa.getImageThumbnail();
					if (thumb == null)
						thumb = cdpa.getDisplayImage(true);
					
					if (thumb == null) {
						num++;
						continue;
					}
					
					int qw = thumb.getWidth();
					int qh = thumb.getHeight();
					
					int nqw;
					int nqh;
					int noffx, noffy;
					// Fits the thumbnail into r keeping the aspect, one pixel larger than r on the
					// limiting side, and centred on the other axis.
					if (qw <= qh) { 
						// resize into vertical
						nqh = r.height + 1;
						nqw = (int) (qw * ((double) nqh / qh) + 0.5);
						noffy = 0; noffx = (r.width - nqw) / 2;
					} else {
						// resize into horizontal
						nqw = r.width + 1;
						nqh = (int) (qh * ((double) nqw / qw) + 0.5);
						
						if (nqh > r.height + 1) {
							nqh = r.height + 1;
							nqw = (int) (qw * ((double) nqh / qh) + 0.5);
							noffy = 0; noffx = (r.width - nqw) / 2;
						} else {
							noffx = 0; noffy = (r.height - nqh) / 2;
						}
					}

					BufferedImage bim = thumbcache.get(cdpa.getImageID());
					if ((bim != null) && !m_ThumbHashCache.get(cdpa.getImageID()).equals(thumb.hashCode()))
						bim = null;
					
					// The scaled copy is rebuilt when missing, stale or of a new size; with a zero
					// size nothing is built and bim may stay null.
					if (((bim == null) || (bim.getWidth() != nqw) || (bim.getHeight() != nqh)) && nqw > 0 && nqh > 0) {
						bim = (BufferedImage) createImage(nqw, nqh);
						Graphics2D gr2d = bim.createGraphics();
						gr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						gr2d.drawImage(thumb, 0, 0, nqw, nqh, null);
						gr2d.dispose();
						
						thumbcache.put(new Integer(cdpa.getImageID()), bim);
						m_ThumbHashCache.put(new Integer(cdpa.getImageID()), thumb.hashCode());
					}

					g2d.drawImage(bim, r.x + noffx, r.y + noffy, null);

					drawPatches(r, g2d, cdpa);
					
					g2d.setStroke(new BasicStroke(5));
					
					if (cdpa.isSelected()) {

						// The selected image being edited gets a lighter frame; prerend always
						// uses the normal selected colour.
						if (prerend || (num != currentedit) || (i != currenteditcat))
							g2d.setColor(new Color(196, 207, 230));
						else
							g2d.setColor(new Color(244, 255, 255));

						g2d.drawRoundRect(r.x - 6, r.y - 6, r.width + 12, r.height + extr + 12, 10, 10);
					} else {
						g2d.setColor(Color.GRAY);
						
						if (prerend || ((num == currentedit) && (i == currenteditcat)))
							g2d.drawRoundRect(r.x-6, r.y-6, r.width+12, r.height+extr+12, 10, 10);
					}

					String txt2 = cdpa.getImageDateTime();

					int extraoff = 0;
					if (showUpdateDate || showImageDate)
						extraoff += 16;
						
					g2d.setColor(Color.LIGHT_GRAY);
					
					String str = cdpa.getCImage().getUpdatedDateTime();
					if ((str != null) &&(str.trim().length() < 1))
						str = null;

					FontMetrics fm2 = g2d.getFontMetrics();
					int off2mod = fm2.stringWidth(txt2);
					
					if ((str != null) && showUpdateDate) {
						if (showImageDate) {
							int off2modl = fm2.stringWidth(str);
							
							// Both dates go on one line only when their widths together fit within
							// the thumbnail; otherwise only the image date is centred.
							if (off2modl + off2mod < r.width) {
								g2d.drawString(txt2, r.x, r.y + r.height + 16);
								g2d.drawString(str, r.x+r.width - off2modl, r.y + r.height + 16);
							} else {
								int xo2 = (r.width - off2mod) / 2;
								g2d.drawString(txt2, r.x + xo2, r.y + r.height + 16);
							}
						} else {
							int off2mod2 = fm2.stringWidth(str);
							int xo2 = (r.width - off2mod2) / 2;
							g2d.drawString(str, r.x + xo2, r.y + r.height + 16);
						}
					} else if (showImageDate){
						int xo2 = (r.width - off2mod) / 2;
						g2d.drawString(txt2, r.x + xo2, r.y + r.height + 16);
					}

					if (showEvaluation) {
						String evStr = cdpa.getEvaluationText();
						if (evStr != null && evStr.trim().length() > 0) {
							fm2.stringWidth(evStr);
							Rectangle2D q = fm2.getStringBounds(evStr, g2d);
							
							Composite savc = g2d.getComposite();
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
							g2d.setColor(Color.DARK_GRAY);
							g2d.fillRoundRect(r.x-3, r.y-2-1, (int) q.getWidth() + 6, (int) q.getHeight() + 1, 10, 10);
							g2d.setComposite(savc);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.drawString(evStr, r.x, r.y + 9);
						}
					}
					if (showToothSites) {
						String fubar = cdpa.getCImage().getImageInfo().getToothMask();
						
						ToothMask imagecontent = new ToothMask(fubar);
						// Tooth sites sit at the top right, the evaluation text at the top left,
						// each on a half-transparent dark box.
						String evStr = imagecontent.makeQuadString(RxSettings.getGN(100, 0));

						if (evStr != null && evStr.trim().length() > 0) {
							int evw = fm2.stringWidth(evStr);
							Rectangle2D q = fm2.getStringBounds(evStr, g2d);
							
							Composite savc = g2d.getComposite();
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
							g2d.setColor(Color.DARK_GRAY);
							g2d.fillRoundRect(r.x - 3 + r.width - evw, r.y-2-1, (int) q.getWidth() + 6, (int) q.getHeight() + 1, 10, 10);
							g2d.setComposite(savc);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.drawString(evStr, r.x + r.width - evw, r.y + 9);
						}
					}
					
					// comment
					String pl = cdpa.getCImage().getStringAttrib(2);
					
					g2d.setColor(Color.WHITE);
					
					if (showComment) {
						
						if (pl != null) {
							g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
							
							FontMetrics fm3 = g2d.getFontMetrics();
							int off3 = fm3.stringWidth(pl);
							int xo3 = (r.width - off3) / 2;
							
							// A negative offset means the comment is wider than the thumbnail.
							if (xo3 >=0)
								g2d.drawString(pl, r.x + xo3, r.y + r.height + 18 + extraoff);
							else {
								// too wide: left-align and clip to the thumbnail column
								int xo32 = 0;
								
								Shape ss = g2d.getClip();
								Rectangle roi = new Rectangle(r.x, r.y, r.width, r.height + 22 + extraoff);
								
								// Drawing is skipped when the existing clip is null or misses the
								// cell, and the old clip is restored afterwards.
								if ((ss != null) && ss.intersects(roi)) {
									g2d.setClip(roi);
									g2d.drawString(pl, r.x + xo32, r.y + r.height + 18 + extraoff);
									g2d.setClip(ss);
								}
							}
							
							} else if (!prerend && (num == currentedit) && (i == currenteditcat)) {
								g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
								
								String str2 = ResImg.L_BROWSER_ADD_COMMENT;
								
								Color glob = getBackground();
								int red2 = glob.getRed() + 10;
								if (red2 > 255)
									red2 = 245;
								int green2 = glob.getGreen() + 10;
								if (green2 > 255)
									green2= 245;
								int blue2 = glob.getBlue() + 10;
								if (blue2 > 255)
									blue2 = 245; 
								Color c2 = new Color(red2, green2 ,blue2);
								
								// fade the hint from the background colour towards white
								int mixcount = 10 - m_AddCommentFadeCount;
								Color c3 = Color.WHITE;
								
								int colr = (mixcount * c2.getRed() + (m_AddCommentFadeCount * c3.getRed())) / 10;
								int colg = (mixcount * c2.getGreen() + (m_AddCommentFadeCount * c3.getGreen())) / 10;
								int colb = (mixcount * c2.getBlue() + (m_AddCommentFadeCount * c3.getBlue())) / 10;
								
								if (colr > 255)
									colr = 255;
								if (colg > 255)
									colg = 255;
								if (colb > 255)
									colb = 255;
								
								g2d.setColor(new Color(colr, colg, colb));
								
								FontMetrics fm4 = g2d.getFontMetrics();
								int off3 = fm4.stringWidth(str2);
								int xo3 = (r.width - off3) / 2;
								
								g2d.drawString(str2, r.x + xo3, r.y + r.height + 18 + extraoff);
							}
					}
					
					num++;
				}
				
			}
		}

		if (mode == 2) {
		}

		if (mode == 3) {
		}

	}
	
	}
}
