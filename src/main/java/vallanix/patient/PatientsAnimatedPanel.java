/*
 * Paints an animated module-button tile: a frame image with a patient figure over it, followed by
 * whatever the superclass paints. The images load lazily on the first paint and are cached in
 * fields, and both paint methods use the same `pg == null` check to decide whether to load.
 * `paintComponent` scales the frame and one figure to the panel width and draws them at the
 * inherited offsets. `paintComponentOld` draws at a fixed 45,45 and runs a multi-phase animation
 * from the inherited counter `m_HeiluFrame` and `m_FadePercent`. It picks a frame image by
 * threshold and blends three figure layers with alpha composites and affine scaling.
 */
package vallanix.patient;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.ui.AnimatedPanel;
import belsatec.uikit.UITools;

public class PatientsAnimatedPanel extends AnimatedPanel
{
	ImageIcon pg;
	Image pg_frame, pg_frame_2, pg_frame_4, pg_frame_6, pg_frame_8, pg_frame_10, pg_frame_12, pg_frame_14, pg_frame_16, pg_dude1, pg_dude2, pg_dude3;
	
	public PatientsAnimatedPanel( int nChaosMode)
	{
		super( nChaosMode);
	}
	
	public void paintComponent( Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The null check on `pg` guards the loading, so the icons are read only on the first paint
		// and reused afterwards.
		if (pg == null)
		{
			pg = ResApp.loadIcon( "module_button_frame_110.png");
			pg_frame = pg.getImage();
			
			pg_dude1 = ResApp.loadIcon( "patients_110.png").getImage();
		}

		Dimension dm = getSize();
		// The scale comes from the panel width against a 160-pixel reference, e.g. width 120 gives
		// 0.75, so a 110-pixel image is drawn 82 pixels wide; small-Y mode uses 200, so the same
		// width gives 0.6 and 66 pixels.
		double ksc = (double) dm.width / 160.0;
		if ( UITools.isInSmallYMode())
		{
			ksc = (double) dm.width / 200.0;
		}
		
		Image cimg = pg_frame;
		g.drawImage( cimg, offset_x, offset_y, (int)(cimg.getWidth( null) * ksc), (int)(cimg.getHeight( null) * ksc), null);
		
		if ( m_HeiluFrame > 0)
		{
			g.drawImage( pg_dude1, offset_x, offset_y, (int)(pg_dude1.getWidth( null) * ksc), (int)(pg_dude1.getHeight( null) * ksc), null);
		}
		else
		{
			g.drawImage( pg_dude1, offset_x, offset_y, (int)(pg_dude1.getWidth( null) * ksc), (int)(pg_dude1.getHeight( null) * ksc), null);
		}
		
		// Called after the images are drawn, so anything the superclass paints lands on top of
		// them.
		super.paintComponent( g);
	}
	
	public void paintComponentOld( Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (pg == null)
		{
			pg = ResApp.loadIcon( "module_button_frame_110.png");
			pg_frame = pg.getImage();
			
			pg_frame_2 = ResApp.loadIcon( "module_button_frame_110_2.png").getImage();
			pg_frame_4 = ResApp.loadIcon( "module_button_frame_110_4.png").getImage();
			
			pg_frame_6 = ResApp.loadIcon( "module_button_frame_110_6.png").getImage();
			pg_frame_8 = ResApp.loadIcon( "module_button_frame_110_8.png").getImage();
			
			pg_frame_10 = ResApp.loadIcon( "module_button_frame_110_10.png").getImage();
			pg_frame_12 = ResApp.loadIcon( "module_button_frame_110_12.png").getImage();
			
			pg_frame_14 = ResApp.loadIcon( "module_button_frame_110_14.png").getImage();
			pg_frame_16 = ResApp.loadIcon( "module_button_frame_110_16.png").getImage();
			
			pg_dude1 = ResApp.loadIcon( "patients_f01_110.png").getImage();
			pg_dude2 = ResApp.loadIcon( "patients_f02_110.png").getImage();
			pg_dude3 = ResApp.loadIcon( "patients_f03_110.png").getImage();
		}
		
		// The original composite is saved here so each branch can restore it after drawing with
		// partial alpha.
		Composite cc = g2.getComposite();
		Image cimg = pg_frame;
		// The checks run in sequence and the last one passed wins, e.g. a frame of 27 passes the
		// checks for 20, 22, 24 and 26 and ends on `pg_frame_8`; anything above 34 shows
		// `pg_frame_16`.
		if ( m_HeiluFrame > 20)
		{
			cimg = pg_frame_2;
		}
		if ( m_HeiluFrame > 22)
		{
			cimg = pg_frame_4;
		}
		if ( m_HeiluFrame > 24)
		{
			cimg = pg_frame_6;
		}
		if ( m_HeiluFrame > 26)
		{
			cimg = pg_frame_8;
		}
		if ( m_HeiluFrame > 28)
		{
			cimg = pg_frame_10;
		}
		if ( m_HeiluFrame > 30)
		{
			cimg = pg_frame_12;
		}
		if ( m_HeiluFrame > 32)
		{
			cimg = pg_frame_14;
		}
		if ( m_HeiluFrame > 34)
		{
			cimg = pg_frame_16;
		}

		g.drawImage( cimg, 45, 45, null);
		
		if ( m_HeiluFrame > 0)
		{
			if ( m_HeiluFrame <= 20)
			{
				// Phase one covers frames 1 to 20, with step rising from 0.05 to 1. With a fade of
				// 0.5 at frame 10 (step 0.5), the back layer gets alpha 0.55 and the middle layer
				// 0.65. Clamping keeps the alpha in the 0 to 1 range that
				// `AlphaComposite.getInstance` requires.
				float step = m_HeiluFrame / 20.0f;
				float ta = 0.3f + m_FadePercent - 0.5f * step;
				if ( ta < 0) ta = 0;
				if ( ta > 1) ta = 1;
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta));
				g.drawImage( pg_dude3, 45, 45, null);
				ta = 0.3f + m_FadePercent - 0.3f * step;
				if ( ta < 0) ta = 0;
				if ( ta > 1) ta = 1;
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta));
				g.drawImage( pg_dude2, 45, 45, null);
				// The front figure is drawn with the restored composite, so it keeps full opacity
				// on top of the faded layers.
				g2.setComposite( cc);
				g.drawImage( pg_dude1, 45, 45, null);
			}
			else if ( m_HeiluFrame <= 40)
			{
				float step2 = 1;
				
				// Frames 21 to 40 map onto a countdown from 19 to 0, so step3 falls from 0.95
				// toward 0 as the phase advances.
				int m_HeiluFrame2 = 20 - (m_HeiluFrame - 20);
				
				float step3 = m_HeiluFrame2 / 20.0f; // 1,0 .. 0,0
				
				// For example, at frame 30 step3 is 0.5, so with a fade of 0.5 the alpha is 0.3 +
				// 0.5 − 0.5 − 0.25 = 0.05.
				float ta = 0.3f + m_FadePercent - 0.5f - 0.5f * (1.f - step3);
				if ( ta < 0) ta = 0;
				if ( ta > 1) ta = 1;
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta));
				
				float csc = 0.6f + step3 / 2.5f; // 1,0 .. 0,6
				float wnew = pg_dude3.getWidth( null) * csc;
				// Half the width lost to scaling is added to the translation so the shrunken image
				// stays centred. A 110-pixel image at 0.8 becomes 88 wide and is shifted by 11,
				// and the extra term drifts it up to 10 pixels right as step3 reaches 0.
				float wof = pg_dude3.getWidth( null) - wnew;
				double d = wof / 2.0;
				AffineTransform at = new AffineTransform();
				at.setToIdentity();
				at.translate( 45.0 + d + (10.0 * (1.f - step3)), 45.0 + d);
				at.scale( csc, csc);
				g2.drawImage( pg_dude3, at, null);
				
				ta = 0.3f + m_FadePercent - 0.3f * step2;
				if ( ta < 0) ta = 0;
				if ( ta > 1) ta = 1;
				
				// The middle layer scales between 0.8 and 1.0 and drifts up to 5 pixels right,
				// half the back layer's movement.
				csc = 0.8f + step3 / 5.0f;
				int iw = (int) (pg_dude3.getWidth( null) * csc);
				double iof = (pg_dude3.getWidth( null) - iw) / 2.0f;
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta));
				at.setToIdentity();
				at.translate( 45.0 + iof + (5.0 * (1.f - step3)), 45.0 + iof);
				at.scale( csc, csc);
				g2.drawImage( pg_dude2, at, null);
				
				g2.setComposite( cc);
				g.drawImage( pg_dude1, 45, 45, null);
			}
			else
			{
				// After frame 40, a 20-frame loop repeats. With step3 fixed at 0, it starts from
				// the scales and offsets phase two ended on (0.6 and +10 for the back layer, 0.8
				// and +5 for the middle), so there is no jump.
				int frm = m_HeiluFrame % 20;
				float step2 = 1;
				float step3 = 0;
				// frmStep goes from 0 to 1, cycling every 20 frames
				float frmStep = frm / 20.0f;
				
				float csc_new = 0.6f + step3 / 2.5f;
				float csc_old = 0.8f + step3 / 5.0f;
				float csc_now = 1 + frmStep / 4.0f;
				
				// Each layer slides left as the cycle runs, by up to 22, 28 and 31 pixels from
				// back to front.
				float ofs_a = -22 * frmStep; // motion to fwd
				float ofs_x2 = 0;
				
				float ofs_b = -28 * frmStep;
				float ofs_y2 = 0;
				
				float ofs_c = -31 * frmStep;
				float ofs_z2 = 0;
				
				float ta = 0.3f + m_FadePercent - 1.0f * step2;
				if ( ta < 0) ta = 0;
				if ( ta > 1) ta = 1;
				
				float ta2 = 0.3f + m_FadePercent - 0.3f * step2;
				if ( ta2 < 0) ta2 = 0;
				if ( ta2 > 1) ta2 = 1;
				
				// Each layer's alpha moves toward that of the layer in front of it: the back layer
				// moves toward the middle layer's value, and the middle layer moves toward 1. At
				// frmStep 0.5 with a fade of 0.5, ta goes from 0 to 0.25 and ta2 from 0.5 to 0.75.
				ta = ta + (ta2 - ta) * frmStep;
				ta2 = ta2 + (1.f - ta2)  * frmStep;
				
				// The front figure fades out over the cycle, e.g. to 0.3 at frmStep 0.5 with a
				// fade of 0.5, while csc_now grows it to 1.25.
				float ta3 = 0.3f + m_FadePercent - 1.0f * frmStep;
				if ( ta3 < 0) ta3 = 0;
				if ( ta3 > 1) ta3 = 1;
				
				// The scales move forward the same way, back toward 0.8 and middle toward 1.0, so
				// at the end of a cycle each layer matches the one in front at its start.
				csc_new = csc_new + (csc_old - csc_new) * frmStep;
				csc_old = csc_old + (1.f - csc_old) * frmStep;
				
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta));
				float wnew = pg_dude3.getWidth( null) * csc_new;
				float wof = pg_dude3.getWidth( null) - wnew;
				double d = wof / 2.0;
				AffineTransform at = new AffineTransform();
				at.setToIdentity();
				at.translate( 45.0 + d + 10.0 + ofs_a, 45.0 + d + ofs_z2);
				at.scale( csc_new, csc_new);
				g2.drawImage( pg_dude3, at, null);
				
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta2));
				wnew = pg_dude2.getWidth( null) * csc_old;
				wof = pg_dude2.getWidth( null) - wnew;
				d = wof / 2.0;
				at = new AffineTransform();
				at.setToIdentity();
				at.translate( 45.0 + d + 5.0 + ofs_b, 45.0 + d + ofs_y2);
				at.scale( csc_old, csc_old);
				g2.drawImage( pg_dude2, at, null);
				
				g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ta3));
				
				wnew = pg_dude1.getWidth( null) * csc_now;
				wof = pg_dude1.getWidth( null) - wnew;
				d = wof / 2.0;
				at = new AffineTransform();
				at.setToIdentity();
				at.translate( 45.0 + d + 0 + ofs_c, 45.0 + d + 0);
				at.scale( csc_now, csc_now);
				g2.drawImage( pg_dude1, at, null);
				
				g2.setComposite( cc);
			}
		}
		else
		{
			// With the counter at zero or below, the three layers are stacked unblended, and the
			// first figure is drawn last so it sits on top.
			g.drawImage( pg_dude3, 45, 45, null);
			g.drawImage( pg_dude2, 45, 45, null);
			g.drawImage( pg_dude1, 45, 45, null);
		}
		
		super.paintComponent( g);
	}
}
