/*
 * Builds a vertical pair of up and down arrow buttons that step the numeric value of an
 * RxTextField by a fixed increment. A click runs the button's action once. Holding the left button
 * starts a 500 ms delay timer, which then hands off to a 200 ms repeating timer that calls the
 * same action. Release, pointer exit or focus loss stop both timers. The mouse wheel over the
 * field also steps the value, and when value checking is on, results are clamped to the field's
 * minimum and maximum.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.ResBase;
import belsatec.uikit.RxTextField;

import cyrerex.LAFConstants;

public class IncrementPanel extends JPanel
{
  /**
   * Icons are loaded once for the class and shared by every instance; each _s variant is the
   * pressed and selected face, and the 9 set replaces the other when m_Small is true.
   */
  static Icon iup = ResBase.loadIcon("i_inc_up.png");
  static Icon iup_s = ResBase.loadIcon("i_inc_up_s.png");
  static Icon idown = ResBase.loadIcon("i_inc_down.png");
  static Icon idown_s = ResBase.loadIcon("i_inc_down_s.png");
  static Icon iup9 = ResBase.loadIcon("i_inc_up_9.png");
  static Icon iup9_s = ResBase.loadIcon("i_inc_up_9_s.png");
  static Icon idown9 = ResBase.loadIcon("i_inc_down_9.png");
  static Icon idown9_s = ResBase.loadIcon("i_inc_down_9_s.png");
  RxTextField m_Field;
  /**
   * Amount added or subtracted per button step or per wheel notch.
   */
  double m_Inc = 1;
  boolean m_Pressed;
  /**
   * Repeating timer that runs the held button's action every 200 ms; a new one is created each
   * time the initial delay expires.
   */
  Timer m_PressTimer;
  /**
   * Delay timer started on each left press; after 500 ms it hands over to m_PressTimer.
   */
  Timer m_InitialPressTimer;
  /**
   * Action chosen at press time, up or down, that the repeat timer calls.
   */
  AbstractAction m_ActionToCall;
  boolean m_Small;
  /**
   * When true, button and wheel results are clamped to the field's min/max; otherwise the computed
   * value is set as is.
   */
  boolean m_CheckValues;
  
  /**
   * Defaults to the large icons and no range checking.
   */
  public IncrementPanel(RxTextField field, double inc)
  {
    this(field, inc, false);
  }
  
  public IncrementPanel(RxTextField field, double inc, boolean small)
  {
    this(field, inc, small, false);
  }
  public IncrementPanel(RxTextField field, double inc, boolean small, boolean checkValues)
  {
    super();
    this.setOpaque(false);
    m_Field = field;
    m_Inc = inc;
    m_Small = small;
    m_CheckValues = checkValues;
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    AbstractAction upPressed = new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // If the field yields no value, nothing is changed and no event is posted.
        try {
            Double val = m_Field.getDoubleValue();
            if (val != null) {
                val += m_Inc;
                if (m_CheckValues && val > m_Field.getMaxValueD()) {
                    val = m_Field.getMaxValueD();
                }
                m_Field.setDoubleValue(val);
                // Firing the field's action event notifies its action listeners of the new value.
                m_Field.postActionEvent();
            }
        }
        catch (Exception ex)
        {
          // Any failure ends auto-repeat, so a held button does not hit the same error every 200
          // ms.
          ex.printStackTrace(System.out);
          if (m_InitialPressTimer != null)
          {
            m_InitialPressTimer.stop();
          }
          if (m_PressTimer != null)
          {
            m_PressTimer.stop();
          }
        }
      }
    };
    AbstractAction downPressed = new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try {
            Double val = m_Field.getDoubleValue();
            if (val != null) {
                val -= m_Inc;
                // Only the bound in the direction of travel is checked, as in the up action.
                if (m_CheckValues && val < m_Field.getMinValueD()) {
                    val = m_Field.getMinValueD();
                }
                m_Field.setDoubleValue(val);
                m_Field.postActionEvent();
            }
        }
        catch (Exception ex)
        {
          ex.printStackTrace(System.out);
          if (m_InitialPressTimer != null)
          {
            m_InitialPressTimer.stop();
          }
          if (m_PressTimer != null)
          {
            m_PressTimer.stop();
          }
        }
      }
    };
    
    final JButton up = new JButton(upPressed);
    up.setIcon(m_Small ? iup9 : iup);
    up.setSelectedIcon(m_Small ? iup9_s : iup_s);
    up.setPressedIcon(m_Small ? iup9_s : iup_s);
    
    up.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    
    // Runs when the 500 ms hold delay elapses; it stops its own timer first because a Swing Timer
    // repeats by default.
    AbstractAction initialTimerExpired = new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // alles ok, dialog noch angezeigt?
        if (!m_Field.isShowing())
        {
          // If the field has left the screen while the button was held, auto-repeat is abandoned
          // instead of started.
          m_InitialPressTimer.stop();
          if (m_PressTimer != null)
          {
            m_PressTimer.stop();
          }
          return;
        }
        
        m_InitialPressTimer.stop();
        // Example: held from t=0, the first repeated step comes at about 700 ms, then one every
        // 200 ms until release.
        m_PressTimer = new Timer(200, m_ActionToCall);
        m_PressTimer.start();
      }
    };
    
    MouseAdapter mouseListener = new MouseAdapter()
    {
      public void mousePressed(MouseEvent arg0)
      {
        if (SwingUtilities.isLeftMouseButton(arg0))
        {
          // One listener serves both buttons, so the event source decides which action the repeat
          // timer will run.
          if (arg0.getSource().equals(up))
          {
            m_ActionToCall = upPressed;
          }
          else
          {
            m_ActionToCall = downPressed;
          }
          
          m_Pressed = true;
          // Each press replaces the previous timer reference; release, exit and focus loss stop
          // the current one.
          m_InitialPressTimer = new Timer(500, initialTimerExpired);
          m_InitialPressTimer.start();
        }
      }
      
      public void mouseReleased(MouseEvent arg0)
      {
        // Release, exit and focus loss all stop both timers, so auto-repeat cannot outlive the
        // press.
        m_Pressed = false;
        try
        {
          if (m_PressTimer != null) {
            m_PressTimer.stop();
          }
        }
        catch (Exception ex) {}
        
        try
        {
          if (m_InitialPressTimer != null) {
            m_InitialPressTimer.stop();
          }
        }
        catch (Exception ex) {}
      }
      
      public void mouseExited(MouseEvent arg0)
      {
        m_Pressed = false;
        try
        {
          if (m_PressTimer != null) {
            m_PressTimer.stop();
          }
        }
        catch (Exception ex) {}
        
        try
        {
          if (m_InitialPressTimer != null) {
            m_InitialPressTimer.stop();
          }
        }
        catch (Exception ex) {}
      }
    };
    up.addMouseListener(mouseListener);
    
    // The up icon's size is used for both buttons.
    int iwidth      = m_Small ? iup9.getIconWidth() : iup.getIconWidth();
    int iheight     = m_Small ? iup9.getIconHeight() : iup.getIconHeight();
    
    up.setMinimumSize(new Dimension(iwidth , iheight));
    up.setPreferredSize(new Dimension(iwidth , iheight));
    up.setMaximumSize(new Dimension(iwidth , iheight));
    
    final JButton down = new JButton(downPressed);
    down.setIcon(m_Small ? idown9 : idown);
    down.setSelectedIcon(m_Small ? idown9_s : idown_s);
    down.setPressedIcon(m_Small ? idown9_s : idown_s);
    down.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    down.setMinimumSize(new Dimension(iwidth, iheight));
    down.setPreferredSize(new Dimension(iwidth, iheight));
    down.setMaximumSize(new Dimension(iwidth, iheight));
    
    down.addMouseListener(mouseListener);
    
    // The small layout puts a 1 px strut above the buttons; the normal layout puts a 2 px gap
    // between them.
    if(m_Small)
      add(Box.createVerticalStrut(1));

    add(up);
    if(!m_Small)
      add(Box.createVerticalStrut(2));
    add(down);
    
    FocusListener flistener = new FocusListener()
    {
      public void focusGained(FocusEvent e) {}
      
      public void focusLost(FocusEvent e)
      {
        m_Pressed = false;
        try
        {
          if (m_PressTimer != null) {
            m_PressTimer.stop();
          }
        }
        catch (Exception ex2) {}
        
        try
        {
          if (m_InitialPressTimer != null) {
            m_InitialPressTimer.stop();
          }
        }
        catch (Exception ex2) {}
      }
    };
    up.addFocusListener(flistener);
    down.addFocusListener(flistener);
    
    if(m_Small) {
        // The panel is fixed at icon width + 2 (the 1 px left and right empty border) by twice the
        // icon height + 2; e.g. a 12×8 icon gives 14×18.
        this.setMinimumSize(new Dimension(iwidth + 2, 2 * iheight + 2));
        this.setPreferredSize(new Dimension(iwidth + 2, 2 * iheight + 2));
        this.setMaximumSize(new Dimension(iwidth + 2, 2 * iheight + 2));
    }
    else {
        this.setMinimumSize(new Dimension(iwidth + 2, 2 * iheight + 2));
        this.setPreferredSize(new Dimension(iwidth + 2, 2 * iheight + 2));
        this.setMaximumSize(new Dimension(iwidth + 2, 2 * iheight + 2));
    }
    this.setBackground(LAFConstants.BACKGROUND);
    this.setBorder(BorderFactory.createEmptyBorder(0,1,0,1));
    // The wheel listener sits on the field itself, so scrolling over the text changes its value.
    m_Field.addMouseWheelListener(new MouseWheelListener() {
        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            try {
                int w = mwe.getScrollAmount();
                // getUnitsToScroll is the scroll amount times the wheel rotation, so dividing by
                // the amount gives notches, negated so negative rotation increases the value.
                // Example: amount 3, units -3 gives steps 1 and adds m_Inc once.
                int steps = -mwe.getUnitsToScroll() / w;
                double v = (m_Field.getDoubleValue() + m_Inc * steps);
                // Rounds to two decimals to drop floating-point drift, e.g. 0.1 + 0.2 =
                // 0.30000000000000004 becomes 0.3; only the wheel path rounds.
                v = Math.round(v*100.0)/100.0;
                if(m_CheckValues) {
                    if (v < m_Field.getMinValueD()) {
                        v = m_Field.getMinValueD();
                    }
                    if (v > m_Field.getMaxValueD()) {
                        v = m_Field.getMaxValueD();
                    }
                }
                m_Field.setDoubleValue(v);
                if(!m_Field.hasFocus()) {
                    m_Field.requestFocusInWindow();
                }
            } catch(Exception e) {
                // Errors, including unboxing a null value from the field, are printed to stdout
                // and the field keeps its old value.
                System.out.println("Failed to update units with mouse scroll: " + e.getMessage());
            }
        }
    });
  }
}
