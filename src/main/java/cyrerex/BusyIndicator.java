/*
 * Draws an animated busy spinner over the panel: twelve white spokes around the centre, an
 * optional background image and an optional message below. start() creates a Swing timer that
 * ticks every 41 ms (1000 / 24). Each tick fires a "tick" property change that the panel hears
 * itself and answers with paintImmediately, then turns the spinner 3 degrees and moves the fade
 * count. The fade count climbs to mFadeLimit while running. After stop() it falls back to zero,
 * and then the timer stops and painting ends.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.Timer;

public class BusyIndicator extends JPanel implements ActionListener, PropertyChangeListener
{
  private boolean mIsRunning;
  private boolean mIsFadingOut;
  private Timer mTimer;
  /**
   * Rotation in degrees, kept in [0, 360); at 3 degrees a tick a full turn takes 120 ticks.
   */
  private float mAngle;
  /**
   * Ticks of fade-in reached, from 0 to mFadeLimit; fade = mFadeCount / mFadeLimit scales the
   * spokes' alpha, so with the limit 15 the spinner is fully visible after 15 ticks.
   */
  private int mFadeCount;
  private int mFadeLimit = 15;
  private String m_Message;
  private Image m_Image;

  public BusyIndicator() {}

  public BusyIndicator(Image image) {
    m_Image = image;
  }

  public void paint(Graphics g1)
  {
    int w = getWidth();
    int h = getHeight();

    super.paint(g1);

    // Once stopped, only the normal panel painting happens.
    if (!mIsRunning)
    {
      return;
    }

    // Works on a copy so the hints, transform and composite set below do not leak into the
    // caller's Graphics; the copy is disposed at the end.
    Graphics2D g2 = (Graphics2D)g1.create();

    if (m_Image != null) {
        g2.drawImage(m_Image, 0, 0, null);
    }
    
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Composite urComposite = g2.getComposite();
    float fade = (float) mFadeCount / (float) mFadeLimit;

    float f2 = fade * 0.5F;

    if (f2 < 0.0F) f2 = 0.0F;
    if (f2 > 1.0F) f2 = 1.0F;

    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f2));

    g2.setComposite(urComposite);

    AffineTransform saveXform = g2.getTransform();
    // Inner radius of each spoke; spokes run from size to 2 * size from the centre. For a 200x150
    // panel with a message: 150 / 5 = 30, minus 10 = 20, so spokes span 20 to 40 pixels and are 5
    // pixels thick.
    float size = Math.min(w, h) / 5 - (m_Message != null ? 10 : 0);
    double xCenter = w / 2;
    double yCenter = h / 2 - (m_Message != null ? 20 : 0);

    float wide = size / 4.0F;

    g2.setStroke(new BasicStroke(wide, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.setPaint(Color.white);
    g2.rotate(Math.PI * mAngle / 180.0D, xCenter, yCenter);

    // twelve spokes, each following one drawn fainter than the last
    for (int i = 0; i < 12; i++) {
      // Sets the alpha for the next spoke, from 1 for the second spoke down to 1/11 for the
      // twelfth, times the overall fade; the first spoke uses the composite already in effect.
      float alpha = (11.0F - i) / 11.0F;

      g2.draw(new Line2D.Double(size + xCenter, yCenter, size * 2.0F + xCenter, yCenter));

      g2.rotate(-Math.PI / 6, xCenter, yCenter);

      f2 = alpha * fade;
      if (f2 < 0.0F) f2 = 0.0F;
      if (f2 > 1.0F) f2 = 1.0F;
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f2));
    }

    if (m_Message != null) {
      g2.setComposite(urComposite);

      // Restores the unrotated transform so the message is drawn level, centred horizontally with
      // its baseline 22 pixels above the bottom.
      g2.setTransform(saveXform);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 22.0F));

      int msgWidth = g2.getFontMetrics().stringWidth(m_Message);

      g2.drawString(m_Message, (w - msgWidth) / 2, h - 22);
    }

    g2.dispose();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (mIsRunning)
    {
      // Old and new values differ, so the event is delivered; the repaint it triggers happens
      // before the angle and fade change below.
      firePropertyChange("tick", 0, 1);

      mAngle += 3.0F;
      if (mAngle >= 360.0F)
        mAngle = 0.0F;
      if (mIsFadingOut)
      {
        // Counts down from the fade level reached; a count already at 0 (stop() before any tick)
        // stops at once.
        if (mFadeCount == 0 || --mFadeCount == 0)
        {
          mIsRunning = false;
          mTimer.stop();
        }
      }
      else if (mFadeCount < mFadeLimit)
        mFadeCount += 1;
    }
  }

  public void setMessage(String msg)
  {
    m_Message = msg;
  }

  /**
   * Registers itself as the tick listener once, however often the indicator is started again.
   */
  public void start()
  {
    if (mIsRunning) {
      // Started again during a fade-out: fade back in instead of stopping.
      mIsFadingOut = false;
      return;
    }

    removePropertyChangeListener(this);
    addPropertyChangeListener(this);

    mIsRunning = true;
    mIsFadingOut = false;
    mFadeCount = 0;
    int fps = 24;
    int tick = 1000 / fps;

    // A new timer is made on each start; the previous one was stopped when its fade-out reached
    // zero.
    mTimer = new Timer(tick, this);
    mTimer.start();
  }

  public void stop()
  {
    // Only flags the fade-out; the timer keeps ticking and painting until actionPerformed counts
    // the fade back to zero, so the spinner disappears over as many ticks as it had faded in.
    mIsFadingOut = true;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    // Only the indicator's own tick events repaint, and they paint the whole panel synchronously
    // rather than queuing a repaint.
    if ("tick".equals(evt.getPropertyName()))
      paintImmediately(0, 0, getWidth(), getHeight());
  }
}
