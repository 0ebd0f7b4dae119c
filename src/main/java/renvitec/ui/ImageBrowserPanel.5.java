package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import ralradex.types.RxProperties;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

@SuppressWarnings("serial")
public class ImageBrowserPanel extends JPanel
{
	int mode=0;
	
	Rectangle catrects[]=new Rectangle[5];
	Rectangle imagerects[][]=new Rectangle[5][];
	Hashtable<Integer, Rectangle> carouselrects;
	
	boolean hasmouse[]=new boolean[5];
	int currentcat=-1;
	int currentedit=-1;
	
	Hashtable<Integer, BufferedImage> thumbcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> catmodecache=new Hashtable<Integer, BufferedImage>();
	
	boolean closeOnDoubleClick=true;
	boolean showZoomAnimation=true;
	
	Point storedPosition=null;
	JScrollPane m_ImagePanelScroll;
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
	ImgOverviewPanel2 m_Parent;
	
	JPanel m_ZoomerPanel=null;
	float m_ZoomAlpha=1f;
	
	JScrollBar m_CarouselScrollBar;
	int curCarouselImage=0;
	
	ArrayList<Object> panImagesStacked=new ArrayList<Object>();
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();
	
	private void doubleZoomer2(final CDecodedImage cdimage, final Integer id, final int index)
	{
		final int fsel=currentedit;
		
		doubleZoomer(cdimage, fsel, index, id);
	}
	
	private void doubleZoomer(final CDecodedImage cdimage, final int fsel, final int index, final Integer id)
	{
		final boolean isNewLook = RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK);

		// The old look, the print editor and the DR panel open the image at once, with no
		// background preparation and no zoom animation.
		if(isNewLook==false||m_Parent.m_isPrintEditor||m_Parent.m_isDR)
		{
			if(cdimage.getImageType()==1)
			{
				doubleClickImageStack(panImagesStacked,fsel,cdimage);
			}
			else if(cdimage.getImageType()==5)
			{
				doubleClickImageStack(m_cbctImagesStacked,fsel,cdimage);
			}
			else
			{
				m_ImgOverviewListener.imageDblClicked(cdimage);
			}
			onDoubleClick();
			return;
		}
		
		// Preparation runs off the EDT so the zoom animation or the delayed open can go ahead
		// while the listener loads data.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(cdimage.getImageType()==1)
				{
					// For panorama images, fsel picks the stacked entry when it is in range.
					// Otherwise the clicked image itself is used.
					if(fsel >= 0 && fsel < panImagesStacked.size())
						m_ImgOverviewListener.prepareImageDblClicked(panImagesStacked.get(fsel));
					else
						m_ImgOverviewListener.prepareImageDblClicked(cdimage);
				}
				else
				{
					m_ImgOverviewListener.prepareImageDblClicked(cdimage);
				}
			}
		}).start();
		
		if(!showZoomAnimation)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if(cdimage.getImageType()==1)
					{
						doubleClickImageStack(panImagesStacked,fsel,cdimage);
					}
					else if(cdimage.getImageType()==5)
					{
						doubleClickImageStack(m_cbctImagesStacked , fsel , cdimage);
					}
					else
					{
						m_ImgOverviewListener.imageDblClicked(cdimage);
					}
					onDoubleClick();
					// Cache entries for this id are dropped on a later EDT turn, after the
					// listener has handled the click. This makes the next paint build the
					// thumbnails again.
					if(id!=null)
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									thumbcache.remove(id);
									catmodecache.remove(id);
								}
								catch(Exception e)
								{
								}
							}
						});
				}
			});
			return;
		}
		
		Rectangle rec;
		int hit;
		
		// find original position
		if(mode==4)
		{
			rec=carouselrects.get(curCarouselImage);
		}
		else if(mode==0)
		{
			// Mode 0 takes the first category whose hasmouse flag is set. If none is set, hit
			// reaches 5 and catrects[5] throws.
			for(hit=0; hit<hasmouse.length; hit++)
				if(hasmouse[hit])
					break;
			rec=catrects[hit];
		}
		else
		{
			rec=imagerects[currentcat][index];
		}
		
		final Rectangle rec2=SwingUtilities.convertRectangle(this, rec, m_App.getMainFrame());
		
		
		BufferedImage image=cdimage.getImage()==null?cdimage.getImageThumbnail():cdimage.getImage();
		
		// The target area is the main frame less a 278+20 px strip in width and 20 px in height.
		// When the overview stays open, another 245 px of height is held back as well.
		final Rectangle mainrec = new Rectangle(0,0,m_App.getMainFrame().getWidth(), m_App.getMainFrame().getHeight());
		if(!closeOnDoubleClick)
		{
			mainrec.height -= 50+195;
		}
		mainrec.width-=278;
		mainrec.width-=20;
		mainrec.height-=20;
		
		// The source is copied into an ARGB image before scaling. A missing full image falls back
		// to the thumbnail.
		final BufferedImage zumba=new BufferedImage(image.getWidth(), image.getHeight(),  BufferedImage.TYPE_INT_ARGB);
		Graphics2D d=zumba.createGraphics();
		d.drawImage(image,0,0,null);
		
		d.dispose();
		
		
		final BufferedImage zoomed_zumba=new BufferedImage(mainrec.width, mainrec.height, BufferedImage.TYPE_INT_ARGB);
		ImageTools.bilinearScale(zoomed_zumba,zumba,8);	
				
		m_ZoomerPanel=null;
		m_ZoomAlpha=1f;
		
		// 10 ms ticks, and the panel is created lazily on the first tick, so the zoom runs about
		// ten steps and opens the image when count reaches 10.
		Timer t=new Timer(10,new AbstractAction()
		{
			int count=0;
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				count++;
				
				if(m_ZoomerPanel==null)
				{
					m_ZoomerPanel=new JPanel()
					{
						@Override
						public void paintComponent(Graphics g)
						{
							super.paintComponent(g);
							
							((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
							
							if(zoomed_zumba!=null)
							{
								int cw,ch;
								
								ch=getHeight();
								cw=getWidth();
								
								int iw=zumba.getWidth();
								int ih=zumba.getHeight();
								
								int px=0,py=0,pw=iw,ph=ih;
								
								int faktor;
								
								int ox,oy,ow,oh;
								
								// Fits the image inside the panel while keeping its aspect ratio,
								// then centres it on the shorter axis. One extra pixel in the
								// fitted dimension covers the rounding gap at the edge.
								if(iw<=ih)
								{
									int comph=ch+1;
									ow=(int)(iw*(((double)comph)/ih)+0.5);
									oh=comph;
									ox=(cw-ow)/2;
									oy=0;
								}
								else
								{
									int compw=cw+1;
									ow=compw;
									oh=(int)(ih*(((double)compw)/iw)+0.5);
									// A wide image scaled to full width can still be too tall for
									// a wide, short panel, so it falls back to fitting by height.
									if(oh>ch+1)
									{
										int comph=ch+1;
										ow=(int)(iw*(((double)comph)/ih)+0.5);
										oh=comph;
										ox=(cw-ow)/2;
										oy=0;
									}
									else
									{									
										ox=0;
										oy=(ch-oh)/2;
									}
								}
								
								int ccount=count;
								
								// ccount rises 1..5 and then falls back, giving 5,4,3,2,1 for
								// counts 6..10. Only falpha takes it, and the drawn alpha comes
								// from m_ZoomAlpha.
								if(count>5)
									ccount=11-count;
								
								faktor=ccount; // 05 - 01
								
								float falpha=faktor/5f;
								
								// Only a fade that closeZoomer has started, with alpha below 1,
								// gets a composite. At the default alpha of 1 the image is drawn
								// plainly.
								if(m_ZoomAlpha>=0&&m_ZoomAlpha<1f)
								{
								    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_ZoomAlpha));
								}
								
								g.drawImage(zoomed_zumba,ox,oy,ow,oh,null);
								
							}
						}
					};
					
					m_ZoomerPanel.setBounds(rec2);
					m_ZoomerPanel.setOpaque(false);
					m_App.getMainFrame().getLayeredPane().add(m_ZoomerPanel, JLayeredPane.POPUP_LAYER);
				}
				
				int x,y,w,h;
				
				// Each tick moves the panel 1/10 of the way from the clicked rectangle toward the
				// main-frame area. Example: rec2.x=300, count=4 gives x=300-120=180. At count 10
				// it reaches 0,0 and mainrec's size, before the fixed offset below.
				x=rec2.x-(int)(rec2.x/10d*count);
				y=rec2.y-(int)(rec2.y/10d*count);
				w=rec2.width+(int)((mainrec.width-rec2.width)/10d*count);
				h=rec2.height+(int)((mainrec.height-rec2.height)/10d*count);
				
				// Fixed drift of 1.4 px and 3.4 px per tick, so at count 10 the panel ends 14 px
				// right and 34 px down from the frame origin.
				x=x+(int)(1.4*count);
				y=y+(int)(3.4*count);
				
				m_ZoomerPanel.setBounds(x,y,w,h);
									
				m_ZoomerPanel.repaint();
				
				if(count>=10)
				{
					((Timer)e.getSource()).stop(); 
					
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if(cdimage.getImageType()==1)
							{
								doubleClickImageStack(panImagesStacked,fsel,cdimage);
							}
							else if(cdimage.getImageType()==5)
							{
								doubleClickImageStack(m_cbctImagesStacked,fsel,cdimage);
							}
							else
							{
								m_ImgOverviewListener.imageDblClicked(cdimage);
							}
							onDoubleClick();
							if(id!=null)
								SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											thumbcache.remove(id);
											catmodecache.remove(id);
										}
										catch(Exception e)
										{
										}
									}
								});
						}
					});
				}
			}
		});
		
		t.start();
	}
	
	public void closeZoomer()
	{
		// Does nothing unless a zoom panel is currently on screen.
		if(m_ZoomerPanel==null||!m_ZoomerPanel.isShowing()) return;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final Rectangle bounds=new Rectangle(new Point(0, 0),m_ZoomerPanel.getSize());
					// Two steps of 0.5 take alpha from 1 to 0. Each step repaints synchronously on
					// the EDT so the fade can be seen before the panel is removed.
					for(int i=0;i<2;i++)
					{
						m_ZoomAlpha-=0.5f;
						if(m_ZoomAlpha<0)
						{
							m_ZoomAlpha=0;
							break;
						}
						SwingUtilities.invokeAndWait(new Runnable()
						{
							@Override
							public void run()
							{
								m_ZoomerPanel.paintImmediately(bounds);
							}
						});
					}
				}
				catch(Exception e)
				{
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_ZoomerPanel.setVisible(false);
						m_App.getMainFrame().getLayeredPane().remove(m_ZoomerPanel);
					}
				});
			}
		}).start();			
	}

	/**
	 * An fsel outside the list, including -1, falls back to the clicked image.
	 */
	private void doubleClickImageStack(ArrayList<Object> list, int fsel, CDecodedImage cdimage)
	{
		if(fsel >= 0 && fsel < list.size())
			m_ImgOverviewListener.imageDblClicked(list.get(fsel));
		else
			m_ImgOverviewListener.imageDblClicked(cdimage);
	}

	public void onDoubleClick()
	{
		// Only when closing is enabled, the viewport position is kept so the same images can be
		// shown when the overview reopens.
		if(closeOnDoubleClick)
		{
			// store, which image was visible
			storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
			if (m_CarouselScrollBar != null) m_CarouselScrollBar.setVisible(false);
			m_ImgOverviewListener.showOverview(false);
		}
	}
	private void setPropertiesWindow(final int sel, final int cat)
	{
		// The low-priority thread only hands the work back to the EDT through invokeLater, which
		// defers the properties window until after the current event.
		Thread thr=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setPropertiesWindow(sel, cat, true);	
					}
				});
			}
		});

		thr.setPriority(Thread.MIN_PRIORITY);
		thr.start();
	}
}
