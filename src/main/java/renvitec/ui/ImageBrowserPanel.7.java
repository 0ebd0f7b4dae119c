package renvitec.ui;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;

import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;

import solmetra.types.CUser;

public class ImageBrowserPanel extends JPanel
{
	// [c][i]
	Rectangle[][] imagerects = new Rectangle[5][];
	Thread scrollerthread = null;

	int currentcat = -1;
	int currentedit = -1;
	int currenteditcat = -1;

	int m_PopX, m_PopY;

	boolean intramode = false;

	IRxApplication m_App;
	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;

	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;

	int interruptcounter = 0;
	volatile boolean interrupting = false;
	private void startScrollerThread( int prevamount )
	{
		if( imagerects[currentcat] == null )
			return;

		if( interrupting )
			return;

		int dircurimg = curCarouselImage;

		int calcimg = curCarouselImage;

		if( prevamount > 0 )
		{
			calcimg++;
			cardir = true;
		}
		else
		{
			calcimg--;
			cardir = false;

		}

		if( calcimg < 0 )
			calcimg = 0;
		if( calcimg > imagerects[currentcat].length - 1 )
			calcimg = imagerects[currentcat].length - 1;

		if( dircurimg == calcimg )
			return;


		// While an animation runs, the first five requests are dropped; only the sixth interrupts
		// and joins the running thread before starting a new one.
		if( scrollerthread != null && scrollerthread.isAlive() )
		{
			interruptcounter++;
			if( interruptcounter <= 5 )
				return;
			// Set so that re-entrant calls return early until the new thread has been started.
			interrupting = true;

			try{
				scrollerthread.interrupt();
				scrollerthread.join();
			}catch( Throwable th ){ }
		}
		interruptcounter = 0;

		// Clamped to the bounds of the current category, so scrolling past either end is a no-op.
		prevCarouselImage = dircurimg;
		curCarouselImage = calcimg;
		currentedit = curCarouselImage;
		currenteditcat = currentcat;

		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				setPropertiesWindow( curCarouselImage,currentcat );
			}
		} );


		// Calculate splooj movement:
		if( prevCarouselImage < curCarouselImage )
			jello = -0.95;
		else
			jello = 0.95;

		scrollerthread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while( true )
					{
						// Calculate new splooj movement:
						if( prevCarouselImage < curCarouselImage )
						{
							// Steps of 0.075 until within 0.1 of rest, then 0.025, so the motion
							// slows near the end; from -0.95 this takes about 12 ticks plus 4 fine
							// ones.
							if( jello < -0.1 )
								jello += 0.075;
							else
								jello += 0.025;

							if( jello >= 0 )
							{
								jello = 0;
								repaint();
								scrollerthread = null;
								return;
							}
						}
						else
						{
							if( jello > 0.1 )
								jello -= 0.075;
							else
								jello -= 0.025;

							if( jello <= 0 )
							{
								jello = 0;
								repaint();
								scrollerthread = null;
								return;
							}
						}

						// Repaint is requested only once the previous paint reported done, so 20
						// ms ticks do not pile up repaint requests.
						if( paintDone )
						{
							repaint();
							paintDone = false;
						}

						try
						{
							Thread.sleep( 20 );
						}
						catch ( Exception e )
						{
							// An interrupt during sleep ends the animation without resetting jello
							// to 0.
							return;
						}
					}
				}
				catch( Throwable ex )
				{

				}
			}
		} );
		repaint();
		scrollerthread.start();
		interrupting = false;
	}

	boolean cardir = false;
	volatile boolean paintDone = true;

	int curCarouselImage = 0;
	int prevCarouselImage = 0;
	double jello = 0;

	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
	private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

	private ImageIcon getIconImage(CDecodedImage image)
	{
		ImageIcon icon = m_ImageIconCache.get(image.getImageID());
		if (icon != null)
		{
			// The cached icon is reused only while the hash of the source thumbnail (or display
			// image when there is no thumbnail) still matches the hash stored with it.
			Integer hashCode = m_ImageIconHashCache.get(image.getImageID());
			BufferedImage bufImage = image.getImageThumbnail();
			if (bufImage == null) bufImage = image.getDisplayImage(true);
			if (hashCode.equals(bufImage.hashCode()))
				return icon;
		}

		BufferedImage bufImage = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g2.translate(0, 4);

		BufferedImage image2 = image.getImageThumbnail();
		if (image2 == null) image2 = image.getDisplayImage(true);
		int iw = image2.getWidth();
		int ih = image2.getHeight();
		// Crops the centre square of the source; e.g. 200x100 gives CX=50, CW=100.
		int CX = 0, CY = 0, CW = iw, CH = ih;
		if (iw > ih)
		{
			CX = (iw - ih) / 2;
			CW = ih;
		}
		else
		{
			CY = (ih - iw) / 2;
			CH = iw;
		}
		// Trims 4 pixels from each edge of the square and scales it into 50x50 at (5,5), inside
		// the rounded frames drawn next.
		g2.drawImage(image2, 5, 5, 55, 55, CX+4, CY+4, CX+CW-4, CY+CH-4, null);

		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(3));
		g2.drawRoundRect(3, 3, 54, 54, 20, 20);

		g2.setStroke(new BasicStroke(3));
		GradientPaint p = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
		Paint pp = g2.getPaint();
		g2.setPaint(p);
		g2.drawRoundRect(4, 4, 52, 52, 16, 16);
		g2.setPaint(pp);

		g2.dispose();


		ImageIcon ico = new ImageIcon(bufImage);

		m_ImageIconCache.put(new Integer(image.getImageID()), ico);
		m_ImageIconHashCache.put(new Integer(image.getImageID()), image2.hashCode());

		return ico;
	}


	/**
	 * Intra mode returns three sub-category lists, otherwise five modality lists; entries may be
	 * null if a list was never assigned.
	 */
	public ArrayList<CDecodedImage>[] getPics()
	{
		ArrayList<CDecodedImage> picturearray[] = null;
		if( intramode )
		{
			picturearray = new ArrayList[3];
			picturearray[0] = intraOtherImages;
			picturearray[1] = intraPeriapicalImages;
			picturearray[2] = intraBitewingImages;
		}
		else
		{
			picturearray = new ArrayList[5];
			picturearray[0] = panImages;
			picturearray[1] = cbctImages;
			picturearray[2] = cephImages;
			picturearray[3] = photoImages;
			picturearray[4] = intraImages;
		}
		return picturearray;
	}

	public String getPersonName( int persid )
	{
		// Zero yields an empty name; an ID not in the user list yields the ID itself as text.
		if( persid == 0 ) return "";
		for( CUser user:m_App.getUserList( false ) )
			if( user.getPersonID()==persid ) return user.getName();
		return "" + persid;
	}

	@Override
	public Point getToolTipLocation( MouseEvent m )
	{
		Point tooltip = new Point( m_PopX, m_PopY );
		return tooltip;
	}

}
