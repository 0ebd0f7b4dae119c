/*
 * Replaces the basic option pane look with a frosted-glass dialog that fades in. When the content
 * panel is attached, the window is made fully transparent, the screen area behind it is captured
 * (with the owner window's layered pane repainted over the dialog's region), and a blurred copy is
 * cached and painted behind the content. A timer then raises the window opacity in steps. The
 * message area is rebuilt so that a large title row takes the place of the first inner panel, and
 * progress panes (class name containing "ProgressOptionPane") get a busy indicator instead of an
 * icon. A one-shot "ancestor" property listener moves the dialog's title into that row, installs
 * drag-to-move handling and then removes itself; the capture state lives in instance fields
 * cleared on removal.
 */
package cyrerex;


import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import cyrerex.borders.RomexisShadowPopup;
import belsatec.uikit.RoundedBorder;

/**
 * Each pane gets its own instance from createUI, because the capture images, title and busy
 * indicator below belong to a single dialog.
 */
public class RomexisOptionPaneUI  extends BasicOptionPaneUI
{
        /**
         * Loaded once, when the class is initialised, like the icons below.
         */
        private static  Image           m_Disabled
                           = ImageFactory.loadImage ( "button_unselected_disabled.png" );
    
   /**
    * Static icons are loaded once and shared by every pane that uses this UI.
    */
   private static final ImageIcon m_Error
                            = ImageFactory.loadIcon("option_error_w.png");
    
   public static final ImageIcon m_Information                                    
                            = ImageFactory.loadIcon("option_information_w.png");
    
   private static final ImageIcon m_Warning                                    
                            = ImageFactory.loadIcon("option_warning_w.png");
    
   public static final ImageIcon m_Question                                    
                            = ImageFactory.loadIcon("option_question_w.png");
    
   /**
    * Uses the same image as m_Information, so plain and default message types show the information
    * icon.
    */
   private static final ImageIcon m_Plain                                    
                            = ImageFactory.loadIcon("option_information_w.png");

   /**
    * m_Top becomes the background colour of the wrapper returned by createMessageArea.
    */
   private static final Color    m_Top = LAFConstants.DIALOG_TOP;
   private static final Color    m_Bot = LAFConstants.DIALOG_BOT;
                               
   /**
    * Null until the ancestor listener has taken the dialog's title. The listener uses the null
    * value as its "not yet handled" guard, and installDefaults resets it so a reinstalled UI
    * handles the title again.
    */
   private String                 m_Title = null;                             
   /**
    * Holds the last child visited by the loop in createMessageArea; cleared on removeNotify and
    * uninstallComponents.
    */
   private Component              m_Component;
   /**
    * The message container from the basic UI, kept so the listener can widen its preferred size to
    * fit the title.
    */
   private Container              m_MessageArea;
   private JLabel                 m_TitleLabel;
   /**
    * Screen pixels inside m_ScreenRec, filled by screenGrab. Once it is non-null, the content
    * panel paints in glass mode instead of painting plainly.
    */
   private BufferedImage          m_ScreenBackground;
   /**
    * Built lazily at the content panel's size on its first glass paint and cached until
    * removeNotify, so it shows the screen as it was at that first paint.
    */
   private BufferedImage          m_BlurBackground;
   /**
    * The capture rectangle in screen coordinates; paint subtracts the panel's screen location from
    * its origin to line the capture up with the panel.
    */
   private Rectangle              m_ScreenRec; 
   /**
    * Created only for progress panes; it is stopped and dropped in uninstallComponents.
    */
   private BusyIndicator          m_Busy;
   
   /**
    * Set by setTransparency once the window accepts opacity and shape; paint checks
    * m_ShapeSupported to decide whether it must clip the rounded corners itself.
    */
   boolean                        m_ShapeSupported = false;
   boolean                        m_TransparencySupported = false;
        /**
         * Swing calls this through the UI defaults table; a new instance is returned every time
         * because the fields hold per-dialog state.
         */
        public static ComponentUI createUI(JComponent c)
        {
              return new RomexisOptionPaneUI();
        }
                
  /**
   * Makes the whole dialog draggable by its content. mouseMoved records an anchor (pointer on
   * screen and dialog location), and mouseDragged moves the dialog by the pointer's offset from
   * that anchor. Nothing is installed unless the top-level ancestor is a JDialog.
   */
  private void addMousy()
  {
              if (optionPane.getTopLevelAncestor() instanceof JDialog)
              {
                          JDialog dialog = (JDialog)optionPane.getTopLevelAncestor();
                          optionPane.addMouseMotionListener(new MouseMotionAdapter()
                          {
                                // Per-listener state: the anchor pointer and dialog location from
                                // the last move. Because mouseMoved does not fire while a button
                                // is held, these keep their pre-drag values, so each drag event
                                // measures the offset from the start of the drag instead of adding
                                // up steps.
                                int nLocX = 0, nLocY = 0;
                                Point orig = null;
                                Point loca = null;

                                public void mouseMoved(MouseEvent e)
                                {
                                      // Outside the bounds the anchor is cleared, so a drag that
                                      // was not preceded by a recorded move leaves the dialog
                                      // where it is.
                                      if (optionPane.getBounds().contains(e.getPoint()))
                                      {
                                                Point temp = new Point(e.getPoint());
                                                SwingUtilities.convertPointToScreen(temp, optionPane);
                                                orig = temp;
                                                loca = dialog.getLocation();
                                      }
                                      else
                                              orig = null;
                                }

                                public void mouseDragged(MouseEvent e)
                                {
                                       Point temp = new Point(e.getPoint());
                                       SwingUtilities.convertPointToScreen(temp, optionPane);
                                       Point curp = temp;
                                       if (orig != null)
                                       {
                                              // The move runs later on the event thread, so the
                                              // anchor is checked again there in case a mouseMoved
                                              // cleared it in between.
                                              SwingUtilities.invokeLater(new Runnable()
                                              {
                                                    public void run()
                                                    {
                                                         if (orig == null)
                                                                return;          
  
                                                         // Example: loca.x = 100, orig.x = 500, curp.x = 530
                                                         // gives 100 - (500 - 530) = 130, so the dialog
                                                         // follows the pointer 30 px to the right.
                                                         nLocX = loca.x - (orig.x - curp.x);
                                                         nLocY = loca.y - (orig.y - curp.y);
                                                        
                                                         dialog.setLocation(nLocX, nLocY);
                                                         dialog.repaint();
                                                    }
                                              });
                                       }
                                 }
                                
                          });
             }
  }
        /**
         * Delegates unchanged to the basic action listener for button i.
         */
        protected ActionListener createButtonActionListener(int i)
        {
              return super.createButtonActionListener(i);
        }
        
        /**
         * Does not call super, so the basic defaults are not installed. The listener completes the
         * title and drag setup once the pane sits in a JDialog, non-opacity lets the glass panel
         * show through, and resetting m_Title re-arms the listener's guard.
         */
        protected void installDefaults()
        {
                  optionPane.addPropertyChangeListener(new MyPCListener());
                  optionPane.setOpaque(false);
                  m_Title = null;
        }

        /**
         * The values are the JOptionPane constants ERROR_MESSAGE (0), INFORMATION_MESSAGE (1),
         * WARNING_MESSAGE (2) and QUESTION_MESSAGE (3). PLAIN_MESSAGE (-1) and any other value
         * fall through to m_Plain.
         */
        protected Icon getIconForType(int messageType)
        {
                if (messageType == 0)
                {
                        return m_Error;
                }
                if (messageType == 1)
                {
                        return m_Information;
                }
                if (messageType == 2)
                {
                        return m_Warning;
                }
                if (messageType == 3)
                {
                        return m_Question;
                }
               
                return m_Plain;
        }

        protected Icon getIcon()
        {
        		// Progress panes show the busy indicator built in createMessageArea instead of an
        		// icon. The test matches the class name as a substring, so any class whose name
        		// contains it is treated the same way.
        		if (optionPane.getClass().getName().contains("ProgressOptionPane"))
        			return null;
                return getIconForType(optionPane.getMessageType());
        }
        
        /**
         * Captures what lies behind the dialog into m_ScreenBackground. Its only caller is the
         * content panel's addNotify runnable, which catches any exception, including a failed
         * JDialog cast. The window is at opacity 0 by then, so the capture does not contain the
         * dialog itself.
         */
        private void screenGrab()
        {
                        JDialog dialog = (JDialog)optionPane.getTopLevelAncestor();
                        
                        Window   owner = null;
                        try
                        {
                                  Robot robot = new Robot();
                              
                                  // A showing dialog captures only the pane plus a 20 px margin on
                                  // each side. Example: pane at (300, 200) sized 400x150 gives the
                                  // rectangle (280, 180, 440, 190); the margin lets paint fill the
                                  // outer corners left outside the rounded shape.
                                  if (dialog.isShowing())
                                  {
                                         Point p = optionPane.getLocationOnScreen();
                                         Dimension d = optionPane.getSize();
                                         //expand a little past the panel
                                         m_ScreenRec = new Rectangle(p.x - 20, p.y -20, d.width + 40, d.height + 40);
                                        
                                         
                                  }
                                  else
                                  {
                                               // A dialog that is not yet showing has no screen
                                               // location, so the whole screen size reported for
                                               // its window is captured instead.
                                               Window wi = SwingUtilities.getWindowAncestor(optionPane);
                                              
                                         
                                               m_ScreenRec = new Rectangle(RomexisLAFUtil.getScreenSize(wi));
                                   }
                                   
                                   
                                   m_ScreenBackground = robot.createScreenCapture(m_ScreenRec);
                                   // When the dialog has an owner with a layered pane, the
                                   // dialog's region of the capture is overwritten by painting
                                   // that layered pane directly into the image.
                                   if ((owner = dialog.getOwner()) != null)
                                   {
                                              Container c = RomexisShadowPopup.getLayeredPane(owner);
                                              // The dialog's screen position is converted into
                                              // layered-pane coordinates to give the clip
                                              // rectangle r.
                                              if (c != null && dialog.isShowing())
                                              {
                                                    Point   p1 = new Point();
                                                    Rectangle r = new Rectangle();
                                                    int wpw = c.getWidth();
                                                    int wph = c.getHeight();
                        
                                                    Point p = dialog.getLocationOnScreen();
                                                    p1.x = p.x;
                                                    p1.y = p.y;
                                                    SwingUtilities.convertPointFromScreen(p1, c);
                                                    
                                                       // get the region
                                                    r.x = p1.x;
                                                    r.y = p1.y;
                                                    r.width = dialog.getWidth();
                                                    r.height = dialog.getHeight();
                                                    // The clip is cut back to the layered pane's size.
                                                    // Example: pane width 800, r.x = 700, dialog width
                                                    // 200 gives r.width = 100; a dialog lying wholly
                                                    // outside gives an empty r and nothing is painted.
                                                    if ((r.x + r.width) > wpw)
                                                            r.width = (wpw - r.x);
                            
                                                    if ((r.y + r.height) > wph)
                                                            r.height = (wph - r.y);
                                                    if (!r.isEmpty())
                                                    {
                                                              Dimension sz = c.getSize();
                                                              Graphics g = m_ScreenBackground.createGraphics();
                                              
                                                              // Graphics are shifted by the layered pane's screen
                                                              // location, or by (-4, -4) when it is not showing,
                                                              // before the clip is applied.
                                                              Point lp = new Point(-4,-4);
                                                              if (c.isShowing())
                                                              {
                                                                    lp = c.getLocationOnScreen();
                                                              }
                                                              g.translate(lp.x, lp.y);
                                                              g.setClip( r );
                                                              if (c instanceof JComponent)
                                                              {
                                                                  JComponent jcomp = (JComponent) c;
                                                                  // Double buffering is switched off so paintAll draws
                                                                  // straight into the capture's graphics, then
                                                                  // restored to its previous value, so the component's
                                                                  // own setting survives the grab.
                                                                  boolean dbRoot = jcomp.isDoubleBuffered();
                                                                  // Disable DoubleBuffers temporarily
                                                                  jcomp.setDoubleBuffered( false );
                                                                  jcomp.paintAll(g);
                                                                  jcomp.setDoubleBuffered( dbRoot );
                                                              }
                                                              else
                                                                            c.paintAll( g );
                                                              g.dispose();
                                                    }
                                             }
                                   }
                        }
                        catch (AWTException e)
                        {
                                  // The AWTException comes from creating the Robot. When it is
                                  // thrown before the capture, m_ScreenBackground stays null and
                                  // the panel paints without the glass effect.
                                  e.printStackTrace( System.out );
                        }
        }
        
        /**
         * Applies window opacity alpha and a rounded window shape inset 8 px with a 16 px arc,
         * which matches the 8 px outer empty border and the rounded border set in
         * installComponents. Example: a 400x200 dialog gets a shape at (8, 8) sized 384x184. The
         * shape is recomputed from the current size on every fade step, and once a flag becomes
         * true it is never reset.
         */
        private void setTransparency(float alpha)
        {
        	                 JDialog dialog = (JDialog)optionPane.getTopLevelAncestor();
                             // If the shaping call below throws, m_ShapeSupported stays false
                             // while transparency may already be marked supported.
                             try // the window may not support opacity or shape
                             {
                                        dialog.setOpacity(alpha);
                                    
                                       
                                    
                                
                                        m_TransparencySupported = true;
                                        
                                        {
                                                    Shape shape =
                                                            new RoundRectangle2D.Float(8.0f, 8.0f, dialog.getWidth()-16,
                                                                dialog.getHeight()-16, 16.0f, 16.0f);
                                                     
                                                    dialog.setShape(shape);
                                                    m_ShapeSupported = true;
                                        }
                             }
                              catch ( Throwable t) // transparency or shaping not available
                              {
                               }
        }
  
  
        /**
         * Drops the capture images and message references and stops the busy indicator, so a later
         * install starts from a fresh capture.
         */
        protected void uninstallComponents()
        {
                      super.uninstallComponents();
                      m_ScreenBackground = null;
                      m_MessageArea = null;
                      m_BlurBackground = null;
                      m_Component = null;
                      if (m_Busy != null)
                      {
                            m_Busy.stop();
                            m_Busy = null;
                      }
        }
     
        /**
         * Does not call super. It builds one vertical column (message area, optional separator,
         * button area) inside an anonymous panel that paints the blurred background and runs the
         * fade-in.
         */
        protected void installComponents()
        {
                    JPanel pane = new JPanel()
                    {
                        
                              public void paint(Graphics g)
                              {
                                   // With no capture yet this is an ordinary paint. A panel that
                                   // is not showing has no screen location, so it asks for another
                                   // repaint and returns instead of calling getLocationOnScreen.
                                   if (m_ScreenBackground != null)
                                   {
                                          if (!isShowing())
                                          {
                                                    repaint();
                                                    return;
                                          }
                                          
                                          Point p = getLocationOnScreen();
                                          
                                          if (m_BlurBackground == null)
                                          {
                                                   
                                                      
                                                    // The blur image is made once at the panel's size.
                                                    // Drawing the capture at its origin minus the
                                                    // panel's screen location puts the pixels behind the
                                                    // panel at (0, 0). Example: m_ScreenRec.x = 280 and
                                                    // p.x = 300 draw the capture at x = -20, which cuts
                                                    // off the 20 px margin.
                                                    m_BlurBackground = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                                                    Graphics2D g2 = m_BlurBackground.createGraphics();
                                          
                                                    g2.drawImage(m_ScreenBackground, m_ScreenRec.x-p.x, m_ScreenRec.y-p.y, null);
                                                    g2.dispose();
                                                     RomexisLAFUtil.blurImage(m_BlurBackground, 5, 5, 3);
                                          }
                                           // Without window shaping, the unblurred capture fills
                                           // the rectangular window so its corners blend with the
                                           // screen. Blur and children are then clipped to the 8
                                           // px inset rounded rectangle, and the previous clip is
                                           // restored afterwards.
                                           if (!m_ShapeSupported)
                                           {
                                                  g.drawImage(m_ScreenBackground, m_ScreenRec.x-p.x, m_ScreenRec.y-p.y, null);
                                                  Shape shape = g.getClip();
                                                  g.setClip(new RoundRectangle2D.Float(8.0f, 8.0f, getWidth()-16,
                                                                getHeight()-16, 16.0f, 16.0f));
                                                  g.drawImage(m_BlurBackground, 0, 0, null);
                                                  super.paint(g); 
                                                  g.setClip(shape);
                                           }
                                           else
                                           {
                                                  // With shaping, the window itself is already
                                                  // rounded, so the blur and children are painted
                                                  // without an extra clip.
                                                  g.drawImage(m_BlurBackground, 0, 0, null);
                                                  super.paint(g); 
                                           }
                                           
                                    }
                                    else
                                            super.paint(g);
                              }
                              
                              public void addNotify()
                              {
                                      super.addNotify();
                                      
                                      // Turns off the window shadow through the root pane client
                                      // property and sets opacity to 0 before the deferred
                                      // capture, so the capture and the first frames do not show
                                      // the dialog.
                                      JDialog dialog = (JDialog)optionPane.getTopLevelAncestor();
                                      dialog.getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);  
                                      setTransparency(0.0f);
                                      
                                      
                                      SwingUtilities.invokeLater(new Runnable()
                                      {
                                             public void run()
                                             {
                                                        try
                                                        {
                                                              screenGrab();
                                                        }
                                                        catch (Exception e)
                                                        {
                                                               e.printStackTrace(System.out);
                                                        }
                                                        // Every 10 ms the opacity rises by 0.15: 0.15, 0.30
                                                        // … 0.90, and the seventh tick reaches 1.05, which
                                                        // is clamped to 1.0 and stops the timer, so the fade
                                                        // takes about seven ticks.
                                                        Timer t = new Timer(10, new ActionListener()
                                                        {
                                                                  float m_Transparency = 0.0f;
                                                                  public void actionPerformed(ActionEvent e)
                                                                  {
                                                                          m_Transparency += 0.15f;
                                                                          if (m_Transparency >= 1.0f)
                                                                          {
                                                                                  m_Transparency = 1.0f;;
                                                                                  ((Timer)e.getSource()).stop();
                                                                          }
                                                                          
                                                                          setTransparency(m_Transparency);
                                                       
                                                                   }
                                                        });
                                                        t.start(); 
                                                        // Repaints so paint sees the new capture and builds
                                                        // the blur image.
                                                        repaint();
                                              }
                                     });      
                                      
                                         
                              }
                              
                              // Clearing the images here makes the next addNotify capture and blur
                              // the screen again instead of reusing a stale background; the busy
                              // indicator is left to uninstallComponents.
                              public void removeNotify()
                              {
                                       super.removeNotify();
                                       m_ScreenBackground = null;
                                       m_MessageArea = null;
                                       m_BlurBackground = null;
                                       m_Component = null;
                              }
                              
                              public void setVisible( boolean b )
                              {
                                             super.setVisible(b);
                              }
                    };

        
                    pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
                    pane.setOpaque(false);
                    // Composed outside-in: an 8 px empty gap, a 16 px-radius, 2 px grey rounded
                    // border, then 8 px inner padding. The outer 8 px is the inset used by the
                    // window shape and the paint clip.
                    Border down = BorderFactory.createEmptyBorder( 8, 8, 8, 8 );
                    Border out = BorderFactory.createEmptyBorder( 8, 8, 8, 8 );
             
                    pane.setBorder (BorderFactory.createCompoundBorder(
                                BorderFactory.createCompoundBorder(down,
                                      RoundedBorder.createRoundedBorder(16, 2.0f, new Color(155,155, 170))),
                                              out));
                    pane.add(createMessageArea());
                    Container sep = createSeparator();
                    // createSeparator returns null here; the check keeps a subclass's separator
                    // working.
                    if (sep != null)
                    {
                         pane.add(sep);
                    }
                    pane.add(createButtonArea());
                    optionPane.add(pane);
                    
                       
                    // Reapplies the pane's orientation so the children added above get it too.
                    optionPane.applyComponentOrientation(optionPane.getComponentOrientation());
        }
        
        /**
         * Adjusts the basic message container (a BorderLayout): it sets gaps and non-opacity, then
         * swaps its first JPanel child for a title row and moves that panel to the bottom of a new
         * wrapper. The wrapper adds 16 px fillers on the east, west and north sides and, for
         * progress panes, a busy indicator; the wrapper is what gets returned.
         */
        protected Container createMessageArea()
        {
              Container c = super.createMessageArea();
              ((JComponent)c).setOpaque(false);
              BorderLayout bl = (BorderLayout)c.getLayout();
              bl.setHgap(10);
              bl.setVgap(16);
              int cnt = c.getComponentCount();
              boolean saveTitle = true;
              JPanel replacement = null;
              // The count is read once; replacing the panel removes one child and appends one, so
              // the total stays the same. saveTitle makes sure only the first JPanel is replaced,
              // and the appended title panel is never replaced in turn.
              for (int i = 0; i < cnt; i++)
              {
                      m_Component = c.getComponent(i);
                      if (m_Component instanceof JComponent) 
                            ((JComponent)m_Component).setOpaque(false);
                            
                       if (c.getComponent(i) instanceof JPanel)
                       {
                                  JPanel pn = (JPanel)c.getComponent(i);
                                                    
                                  RomexisLAFUtil.setDockedLookAndFeel(pn);
                                  int cnt2 = pn.getComponentCount();
                                  for (int j = 0; j < cnt2; j++)
                                  {
                                  }
                                  if (saveTitle)
                                  {
                                         JPanel title = new JPanel();
                                         title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
                                         title.setOpaque(false);
                                         // m_Title is usually still null here because
                                         // installDefaults cleared it; the ancestor listener fills
                                         // the text in later. The font is doubled, for example 12
                                         // pt becomes 24 pt.
                                         m_TitleLabel = new JLabel(m_Title);
                                         Font fn = m_TitleLabel.getFont();
                                         float ft = fn.getSize();
                                         m_TitleLabel.setFont(fn.deriveFont(Font.PLAIN, (float)(ft * 2.0)));
                                         m_TitleLabel.setForeground(Color.LIGHT_GRAY);
                                         if (!optionPane.getClass().getName().contains("ProgressOptionPane"))
                                        	 m_TitleLabel.setAlignmentY(0.35f);  //move the text up a little
                            
                                         title.add(Box.createHorizontalStrut(8));
                                         title.add(m_TitleLabel);
                                         replacement = pn;
                                         c.remove(pn); //and replace with the title
                                         // Added without a constraint, so BorderLayout puts the
                                         // title row in CENTER.
                                         c.add(title);
                                         saveTitle  = false;
                                  }
                         }
              }
              JPanel p = new JPanel();
              p.setOpaque(false);
              p.setLayout(new BorderLayout()); 
              JLabel e = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_TOP);
              JLabel w = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_TOP);
              JLabel so = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_TOP);
              JLabel no = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_TOP);
              e.setOpaque(false);
              w.setOpaque(false);
              so.setOpaque(false);
              no.setOpaque(false);
              
              Dimension d = c.getPreferredSize();
              
              // Preferred width is at least 320 and height grows by 20. Example: 250x80 becomes
              // 320x100, while 400x80 becomes 400x100.
              c.setPreferredSize(new Dimension(Math.max(320, d.width), d.height + 20));
              m_MessageArea = c;
              if (optionPane.getClass().getName().contains("ProgressOptionPane"))
              {
            	    // Progress panes put a fixed 64x64 busy indicator to the left of the message
            	    // in a horizontal box; it is started at once and stopped in
            	    // uninstallComponents.
            	    JPanel centerPanel = new JPanel();
            	    centerPanel.setOpaque(false);
            	    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
            	    m_Busy = new BusyIndicator(); //create the busy indicator
                    Dimension ds = new Dimension(64, 64);
                    m_Busy.setMinimumSize(ds);
                    m_Busy.setSize(ds);
                    m_Busy.setPreferredSize( ds );
                    m_Busy.setMaximumSize( ds );
                    m_Busy.setOpaque(false);
                    //add to the center panel
                    m_Busy.start();
            	    centerPanel.add(m_Busy);
            	    centerPanel.add(c);
            	    p.add(centerPanel, BorderLayout.CENTER);
              }
              else
                   p.add(c, BorderLayout.CENTER);
              p.add(e, BorderLayout.EAST);
              p.add(w, BorderLayout.WEST);
              p.add(no, BorderLayout.NORTH);
             
              // The panel moved out of the message area goes to SOUTH inside padding (16/24 px for
              // progress panes, otherwise 8 top, 8 left, 16 bottom, 16 right); when nothing was
              // moved, a 16 px filler takes SOUTH.
              if (replacement != null)
              {
                    JPanel pnl = new JPanel();
                    pnl.setOpaque(false);
                    if (optionPane.getClass().getName().contains("ProgressOptionPane"))
                         pnl.setBorder(BorderFactory.createEmptyBorder(16,24,16,24) );
                    else
                         pnl.setBorder(BorderFactory.createEmptyBorder(8,8,16,16) );
                    pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
                    pnl.add(replacement);
                    p.add(pnl, BorderLayout.SOUTH);
              }
              else
              {
                  p.add(so, BorderLayout.SOUTH);
              }
              // The wrapper is non-opaque, so Swing does not fill this background colour itself.
              p.setBackground(m_Top);
              return p;
        }
        
        protected Container createSeparator()
        {
             return null;
        }
        
        /**
         * Uses the basic button area, whose layout is the basic UI's ButtonAreaLayout, with equal,
         * centred button widths. Buttons narrower than 74 px are fixed at 74 for minimum, maximum
         * and preferred size; for example a 50 px "OK" becomes 74 px, while wider buttons keep
         * their size.
         */
        protected Container createButtonArea()
        {
              Container c = super.createButtonArea();
              ((JComponent)c).setOpaque(false);
              ButtonAreaLayout bal = (ButtonAreaLayout)c.getLayout();
              bal.setSyncAllWidths( true );
              bal.setCentersChildren(true);
              c.setBackground(LAFConstants.DIALOG_BOT);
              int cnt = c.getComponentCount();
              for (int i = 0; i < cnt; i++)
              {
                      c.getComponent(i).setBackground(LAFConstants.DIALOG_BOT);
                      if (c.getComponent(i) instanceof JButton)
                      {
                                  JButton bn = (JButton)c.getComponent(i);
                                  Dimension dn = bn.getMinimumSize();
                                  if (dn.width < 74)
                                  {
                                           dn.width = 74;
                                           bn.setMinimumSize(dn);
                                           bn.setMaximumSize(dn);
                                           bn.setPreferredSize(dn);
                                           
                                  }
                                  RomexisLAFUtil.createRoundShadedBorder(bn);
                      }
              }
              // The buttons sit between 16 px fillers in a horizontal row, with a blank label
              // below for bottom spacing. The row goes EAST in the returned panel, so it hugs the
              // right edge at its preferred width.
              JPanel p = new JPanel();
              p.setOpaque(false);
              JLabel e = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_BOT);
              JLabel w = new JLabel(" ");
              
              JLabel s = RomexisLAFUtil.createFiller (16, 16, LAFConstants.DIALOG_BOT);
              
              p.setLayout(new BorderLayout());
              JPanel hor = new JPanel();
              hor.setOpaque(false);
              hor.setBackground(LAFConstants.DIALOG_BOT);
              hor.setLayout(new BoxLayout(hor, BoxLayout.X_AXIS));
              hor.add(e);
              hor.add(Box.createHorizontalGlue());
              hor.add( c );
              hor.add(s);
              p.add(hor, BorderLayout.NORTH);
              p.add(w, BorderLayout.SOUTH);
              p.setBackground(LAFConstants.DIALOG_BOT);
              JPanel wst = new JPanel(new BorderLayout());
              wst.setOpaque(false);
              wst.setBackground(LAFConstants.DIALOG_BOT);
              wst.add(p, BorderLayout.EAST);
              return wst;
        }
        
        /**
         * One-shot listener: on an "ancestor" change, once the pane's top-level ancestor is a
         * JDialog and m_Title is still null, it installs drag handling and, if the title label
         * exists, finishes the title setup and removes itself.
         */
        class MyPCListener implements PropertyChangeListener
        {
                public MyPCListener()
                {
                }
                public void propertyChange(PropertyChangeEvent 	 evt)
                {
                            if (evt.getPropertyName().equals("ancestor")) 
                            {
                                      if (m_Title == null && optionPane.getTopLevelAncestor() instanceof JDialog)
                                      {
                                           JDialog dialog = (JDialog)optionPane.getTopLevelAncestor();
                                           addMousy();
                                           if (m_TitleLabel != null)
                                           {
                                                  // The dialog's own title moves into the label, and
                                                  // the window title becomes the look and feel's
                                                  // shared option pane title. A null title falls back
                                                  // to a word chosen by message type, using the same
                                                  // constant values as getIconForType.
                                                  m_Title = dialog.getTitle();
                                                  dialog.setTitle(RomexisLookAndFeel.getOptionPaneTitle());
                                            
                                                  if (m_Title == null)
                                                  {
                                                          switch (optionPane.getMessageType())
                                                          {
                                                                  case 0: m_Title = "Error"; break;
                                                                  case 1: m_Title = "Information"; break;
                                                                  case 2: m_Title = "Warning"; break;
                                                                  case 3: m_Title = "Question"; break;
                                                                  default: m_Title = "Information"; break;
                                                          }
                                                  }
                                                  m_TitleLabel.setText(m_Title);
                                                  m_TitleLabel.setForeground(Color.LIGHT_GRAY);
                                                  // Deriving a plain font keeps the doubled size set
                                                  // in createMessageArea.
                                                  m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN));
                                                  // The title needs its label width plus 16 plus 60
                                                  // px. Example: a 150 px label needs 226 px; the
                                                  // message area is already at least 320 wide, so only
                                                  // labels wider than 244 px widen it.
                                                  int tw = m_TitleLabel.getPreferredSize().width + 16 + 60;
                                                   
                                                  Dimension dx = new Dimension(m_MessageArea.getPreferredSize());
                                                  if (dx.getWidth() < tw)
                                                  {
                                                        dx.width = tw;
                                                        m_MessageArea.setPreferredSize(dx);
                                                  }
                                                  // Removed once handled, so the title is taken only
                                                  // once per install; installDefaults adds a fresh
                                                  // listener on reinstall.
                                                  optionPane.removePropertyChangeListener(this);
                                           }
                                      }
                            }
  
                 }
        }
 }
