/*
 * Draws a clickable row that behaves like a menu button: an optional icon on the left, then either
 * a panel supplied by the caller or a stack of title and hint labels built by the constructors.
 * Every constructor ends in init, which installs one mouse adapter, sets the first border and adds
 * the icon and contents. Mouse events update m_MouseOn, m_Clicked and m_Selected through
 * setCustomBorder and setTextColor. paint, the icon label and the title label read those flags,
 * along with m_Popup2Fade and m_FadeValue, to choose borders, colors and alpha. A left click fires
 * the given ActionListener, a popup trigger shows m_Popup instead, and a drag scrolls the given
 * scroll pane.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

/**
 *
 * we like buttons in gui, which behave like original menu item buttons 
 * we have follwoing situations
 * - normal empty 
 * - full enabled:
 *    - not selected
 *    - selected before
 *    - selected now
 * - disabled
 *
 */
public class PseudoButtonPanel extends JPanel {

    public boolean clicked=false;

    /**
     * Set by init from its last argument; it chooses which of the two border families
     * setCustomBorder builds.
     */
    public boolean stacked=false;
    JLabel snap;
    /**
     * Arc width and height for every rounded fill, outline and rounded border drawn here, read
     * once when the panel is created.
     */
    int corner=FadeBoxPanel.m_BoxBorderArc;
    /**
     * White at alpha 70 of 255, used for the one-pixel bottom line of the non-stacked borders.
     */
    Color separator = new Color(255,255,255,70);
    String m_Title;
    String m_Hint;
    public JLabel m_TitleLabel;
    public JLabel m_HintLabel;
    public JLabel m_DateLabel;
    /**
     * Foreground saved the first time the panel is disabled so that re-enabling can restore it; it
     * stays null until then.
     */
    Color m_TextColor;

    /**
     * Extra labels that setTextColor recolors along with the title and hint; setTextLabels
     * replaces this list, so later addTextLabel calls go into the caller's list.
     */
    LinkedList<JLabel> m_TextLabels=new LinkedList<JLabel>();

    Image m_Buffer;
    Object aaHintValue;
    boolean m_Enabled=true;
    boolean m_Selected=false;

    /**
     * m_MouseOn and m_Clicked are written only at the end of setCustomBorder, so they always match
     * the last border that was built.
     */
    public boolean m_MouseOn=false;
    public boolean m_Clicked=false;

    JPopupMenu m_Popup;
    JPopupMenu m_Popup2;

    /**
     * Hover fade used in black mode, stepped from 0 to 1 by the timer in mouseEntered and read by
     * paint and by the icon label.
     */
    public float m_Popup2Fade;

    JPanel m_Contents;

    /**
     * Alpha applied to the title label built by the hint constructor; 0 means paint normally, not
     * fully transparent.
     */
    float m_FadeValue=0f;

    @Override
    public void paint(Graphics g){
        // The highlight appears only in black mode, and only while the panel is selected, clicked,
        // hovered or showing its popup; every other case paints plainly.
        if(FadeBoxPanel.m_BlackMode && (m_Clicked || m_Selected || m_MouseOn || (m_Popup!=null && m_Popup.isShowing()))){
            //paint  shadow for clickability
            float fade=m_Popup2Fade;
            // Selected or clicked panels ignore the hover fade and draw at full strength.
            if(m_Selected || m_Clicked)fade=1f;
            Graphics2D g2=(Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform at=g2.getTransform();

            // The panel grows by up to 1 percent. At fade 0.5, a 200 px wide panel is scaled by
            // 1.005 to about 201 px.
            double xscale= 1+(0.01*fade);
            double yscale=1+(0.01*fade);

            g2.scale(xscale, yscale);
            double w=this.getWidth();
            double h=this.getHeight();
            // Shifting back by half the growth keeps the enlarged panel centred. With w=200 and
            // scale 1.005, x_new = -(201-200)/2 = -0.5.
            double x_new=-(w*xscale-w)/2d;
            double y_new=-(h*yscale-h)/2d;
            g2.translate(x_new,y_new);

            Composite c=g2.getComposite();
            // The white fill's alpha equals the fade, so the fill appears gradually as the hover
            // timer advances.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fade));
            g2.setColor(Color.WHITE);

            // The fill is inset 4 px on the left and on the right.
            g2.fillRoundRect(4, 0, (int)w-8, (int)h-1, corner, corner);
            if(m_Selected || m_Clicked){
                g2.setColor(LAFConstants.DARK_BLUE);
                g2.setStroke(new BasicStroke(2f));
                g2.drawRoundRect(4, 1, (int)w-8,(int) h-2,corner,corner);
            }
            // The composite is restored before the children paint, so they are not drawn with the
            // fade alpha; the scale does still apply to them.
            g2.setComposite(c);
            super.paint(g2);
            // The transform is restored so the caller's Graphics leaves this method unchanged.
            g2.setTransform(at);
        }else{
            super.paint(g);
        }
    }

    @Override
    public void paintBorder(Graphics g){
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Antialiasing is switched on only while the border paints, so rounded borders look
        // smooth; it is then set off for later painting with the same Graphics.
        super.paintBorder(g);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }


    
    /**
     * Returns this class's own flag. setEnabled below does not call the superclass, so the Swing
     * enabled state is not what this panel uses.
     */
    public boolean getEnabled(){
        return m_Enabled;
    }

    @Override
    public void setEnabled(boolean enabled){
        m_Enabled=enabled;
        // The current color is saved only while m_TextColor is null, so repeated disables do not
        // overwrite it with light gray.
        if(!enabled){
            //save old color
            if(m_TextColor==null){
                if(m_TitleLabel!=null){
                    m_TextColor=m_TitleLabel.getForeground();
                }else{
                    m_TextColor=FadeBoxPanel.m_TextColor;
                }
            }
            this.setTextColor(Color.LIGHT_GRAY);
        }else{
            if(m_TextColor!=null){
                // Re-enabling shows dark gray while the mouse is over the panel, otherwise the
                // saved color; if the panel was never disabled, the color is left alone.
                this.setTextColor(m_MouseOn ? Color.DARK_GRAY : m_TextColor);
            }
        }
        // The border is rebuilt because its foreground turns gray (160) while the panel is
        // disabled.
        setCustomBorder(m_MouseOn,m_Clicked);
        repaint();
    }
    public void setSelected(boolean selected){
        // Selection changes both the text color and the border family, so both are refreshed here.
        m_Selected=selected;
        if(m_Selected){
            this.setTextColor(Color.DARK_GRAY);
        }else{
            this.setTextColor(FadeBoxPanel.m_TextColor);
        }
        setCustomBorder(m_MouseOn,m_Clicked);
        repaint();
    }

    public JPanel getContents(){
        return m_Contents;
    }


    public boolean isSelected(){
        return this.m_Selected;
    }

    public void setTextLabels(LinkedList<JLabel> labels){
        this.m_TextLabels=labels;
    }
    public void addTextLabel(JLabel label){
        this.m_TextLabels.add(label);
    }

    public JLabel getDateLabel(){
        return this.m_DateLabel;
    }

    public void setIcon(Icon it){
        // snap exists only when init received a non-null icon; without one this call throws
        // NullPointerException.
        this.snap.setIcon(it);
    }

    public Icon getIcon(){
        return this.snap.getIcon();
    }
    
    public void setPopup(JPopupMenu menu){
        // This menu is shown on a popup trigger, and while it is showing most mouse handlers
        // return early.
        this.m_Popup=menu;
    }

    public void setFadeValue(float val){
        // Only the title label created by the hint constructor reads this value.
        this.m_FadeValue=val;
        this.repaint();
    }

    public PseudoButtonPanel(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon it,
            String title,
            String hint
    ){
        // Delegates with adjustRight true, which leaves the panel non-stacked.
        this(surrece,patient_id,action,it,title,hint,true);
    }

    /**
     * Builds a horizontal row: an 8 px strut, then a vertical label stack, then filler. It passes
     * !adjustRight to init as the stacked flag.
     */
    public PseudoButtonPanel(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon it,
            String title,
            String hint,
            boolean adjustRight
    ){
        m_Title=title;
        m_Hint=hint;

        JPanel jp=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        jp.setOpaque(false);
        JPanel vp=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        vp.setOpaque(false);

        jp.add(Box.createHorizontalStrut(8));
        jp.add(vp);
        if(adjustRight){
            // The 9999 px strut absorbs spare width in BoxLayout, keeping the label stack at the
            // left of the row.
            jp.add(Box.createHorizontalStrut(9999));
        }else{
            if(UITools.isInSmallYMode()){
                jp.add(Box.createHorizontalStrut(4));
            }
            jp.add(Box.createHorizontalGlue());
        }

        // The anonymous subclass fades the title with m_FadeValue without touching the other
        // labels.
        m_TitleLabel=new JLabel(title){
            @Override
            public void paint(Graphics g){
                if(PseudoButtonPanel.this.m_FadeValue!=0){
                    Graphics2D g2=(Graphics2D)g;
                    Composite c= g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,PseudoButtonPanel.this.m_FadeValue));
                    super.paint(g2);
                    g2.setComposite(c);
                }else{
                    super.paint(g);
                }
            }
        };
        m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN,18f));
        m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
        m_HintLabel=new JLabel(hint);
        m_HintLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN,14f));
        m_HintLabel.setForeground(FadeBoxPanel.m_TextColor);
        // In small-Y mode only the title is shown and the hint becomes the tooltip. Otherwise the
        // hint goes under the title when present; without a hint, a 12 px top gap pads the title.
        if(UITools.isInSmallYMode()){
            vp.add(Box.createVerticalStrut(4));
            vp.add(m_TitleLabel);
            setToolTipText(m_HintLabel.getText());
        }else if(hint!=null){
            vp.add(Box.createVerticalStrut(4));
            vp.add(m_TitleLabel);
            vp.add(Box.createVerticalStrut(2));
            vp.add(m_HintLabel);
            vp.add(Box.createVerticalStrut(4));
        }else{
            vp.add(Box.createVerticalStrut(12));
            vp.add(m_TitleLabel);
        }

        init(surrece, patient_id, action, it, jp,!adjustRight);
    }

    /**
     * Title-only variant of the row. Glue above and below centres the title vertically except in
     * small-Y mode, and m_HintLabel stays null.
     */
    public PseudoButtonPanel(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon it,
            String title,
            boolean adjustRight
    ){
        m_Title=title;

        JPanel jp=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        jp.setOpaque(false);
        JPanel vp=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        vp.setOpaque(false);

        jp.add(Box.createHorizontalStrut(8));
        jp.add(vp);
        if(adjustRight){
            jp.add(Box.createHorizontalStrut(9999));
        }else{
            if(UITools.isInSmallYMode()){
                jp.add(Box.createHorizontalStrut(4));
            }
            jp.add(Box.createHorizontalGlue());
        }

        m_TitleLabel=new JLabel(title);
        m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN,18f));
        m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);

        if(UITools.isInSmallYMode()){
            vp.add(Box.createVerticalStrut(4));
            vp.add(m_TitleLabel);
        }else{
            vp.add(Box.createVerticalGlue());
            vp.add(m_TitleLabel);
            vp.add(Box.createVerticalGlue());
        }
        init(surrece, patient_id, action, it, jp,!adjustRight);
    }


    private void setTextColor(Color c){
        // Null title or hint labels are skipped, so panels built from caller-supplied contents can
        // call this too.
        for(JLabel l:m_TextLabels){
            l.setForeground(c);
        }
        if(this.m_TitleLabel!=null){
            m_TitleLabel.setForeground(c);
        }
        if(this.m_HintLabel!=null){
            m_HintLabel.setForeground(c);
        }
    }

    /**
     * mouseOn and clicked come from the arguments, while m_Selected and m_Enabled are read from
     * fields. The fields for mouseOn and clicked are updated only after the border is chosen.
     */
    private void setCustomBorder(boolean mouseOn,boolean clicked){
        Color fg=new Color(255,255,255,255);
        if(!m_Enabled){
            fg=new Color(160,160,160,255);
        }
        // In black mode the border depends only on stacked; paint draws the highlight instead.
        if(FadeBoxPanel.m_BlackMode){
            if(clicked || m_Selected){
                if(stacked){
                    setBorder(BorderFactory.createEmptyBorder(2,3,2,1));
                }else{
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,4,3,4),BorderFactory.createMatteBorder(0,0,1,0,separator)));
                }
            }else{
                if(stacked){
                    setBorder(BorderFactory.createEmptyBorder(2,3,2,1));
                }else{
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,4,3,4),BorderFactory.createMatteBorder(0,0,1,0,separator)));
                }
            }
        }else{
            if(clicked || m_Selected){
                if(stacked){
                    Border ins=BorderFactory.createEmptyBorder(2,3,2,1);
                    Border outs=ins;
                    // The same empty border nested twice gives insets of 4, 6, 4, 2 (top, left,
                    // bottom, right) around the rounded border. Its line is opaque white when
                    // selected and alpha 200 when only clicked.
                    setBorder(BorderFactory.createCompoundBorder(ins,BorderFactory.createCompoundBorder(outs,RoundedBorder.createRoundedBorder(corner,2f,m_Selected ? new Color(255,255,255,255):new Color(255,255,255,200),LAFConstants.BACKGROUND,LAFConstants.BACKGROUND))));
                }else{
                    Border ins=BorderFactory.createEmptyBorder(2,1,3,1);
                    Border outs=ins;
                    setBorder(BorderFactory.createCompoundBorder(outs,RoundedBorder.createRoundedBorder(corner,2f,m_Selected ? new Color(255,255,255,255):new Color(255,255,255,200),LAFConstants.BACKGROUND,LAFConstants.BACKGROUND)));
                }
            }else{
                if(mouseOn){
                    if(stacked){
                        Border ins=BorderFactory.createEmptyBorder(2,3,2,1);
                        // The background color at alpha 179 of 255, used for the hover outline.
                        Color aqua=new Color(LAFConstants.BACKGROUND.getRed(),LAFConstants.BACKGROUND.getGreen(),LAFConstants.BACKGROUND.getBlue(),179);
                        // fg is white, or gray 160 when the panel is disabled.
                        setBorder(BorderFactory.createCompoundBorder(ins,BorderFactory.createCompoundBorder(ins,RoundedBorder.createRoundedBorder(corner,2f,aqua,fg,fg))));
                    }else{
                        Border ins=BorderFactory.createEmptyBorder(2,1,3,1);
                        Border outs=ins;
                        Color aqua=new Color(LAFConstants.BACKGROUND.getRed(),LAFConstants.BACKGROUND.getGreen(),LAFConstants.BACKGROUND.getBlue(),179);
                        setBorder(BorderFactory.createCompoundBorder(outs,RoundedBorder.createRoundedBorder(corner,2f,aqua,fg,fg)));
                    }
                }else{
                    if(stacked){
                        Border ins=BorderFactory.createEmptyBorder(2,3,2,1);
                        Border outs=ins;
                        Color aqua=new Color(LAFConstants.BACKGROUND.getRed(),LAFConstants.BACKGROUND.getGreen(),LAFConstants.BACKGROUND.getBlue(),179);
                        // The idle stacked border uses a fainter alpha of 90 for its fill colors.
                        Color acqua=new Color(LAFConstants.BACKGROUND.getRed(),LAFConstants.BACKGROUND.getGreen(),LAFConstants.BACKGROUND.getBlue(),90);
                        setBorder(BorderFactory.createCompoundBorder(ins,BorderFactory.createCompoundBorder(outs,RoundedBorder.createRoundedBorder(corner,2f,aqua,acqua,acqua))));
                    }else{
                        // An idle non-stacked row has no rounded border, only padding and the
                        // bottom separator line.
                        Border ins=BorderFactory.createEmptyBorder(3,2,3,2);
                        Border outs=BorderFactory.createMatteBorder(0,0,1,0,separator);
                        setBorder(BorderFactory.createCompoundBorder(ins,outs));
                    }
                }
            }
        }
        m_MouseOn=mouseOn;
        m_Clicked=clicked;
    }


    public PseudoButtonPanel(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon it,
            JPanel panel
    ){
        this(surrece,patient_id,action,it,panel,false);
    }
    public PseudoButtonPanel(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon it,
            JPanel panel,
            boolean alternative1
    ){
        init(surrece,patient_id,action,it,panel,alternative1);
    }

    /**
     * Shared setup for all constructors. It adds listeners and children, so it must run only once
     * per panel.
     */
    private void init(
            final JScrollPane surrece,
            final int patient_id,
            final ActionListener action,
            Icon icon,
            JPanel panel,
            boolean alternative1
    ){
        this.stacked=alternative1;
        this.m_Contents=panel;
        MouseAdapter ma=new MouseAdapter(){
            // Screen position of the last press or drag step; null means no drag is in progress.
            Point clickpoint;
            @Override
            public void mouseDragged(MouseEvent me){                
                //if panel is drag-sensitive....
                if(surrece!=null && clickpoint != null) {
                    Point dragPoint = me.getPoint();
                    // Screen coordinates are used so that moving the viewport under the pointer
                    // does not distort the delta.
                    SwingUtilities.convertPointToScreen(dragPoint, (Component)me.getSource());
                    int deltay = dragPoint.y - clickpoint.y;

                    Point p=surrece.getViewport().getViewPosition();
                    // Dragging 10 px down moves the view position 10 px up. The result is clamped
                    // to the range 0 to maxy; for a view 1000 px high with a 400 px extent, maxy
                    // is 600.
                    p.y-=deltay;
                    int maxy=(int)(surrece.getViewport().getViewSize().getHeight()-surrece.getViewport().getExtentSize().getHeight());
                    if(p.y >maxy) p.y=maxy;
                    if(p.y<0) p.y=0;
                    surrece.getViewport().setViewPosition(p);

                    clickpoint=new Point(dragPoint);
                }
            }
            @Override
            public void mouseEntered(MouseEvent me){
                // While the popup is open, hover changes are ignored so the popup-open look stays.
                if(m_Popup != null && m_Popup.isShowing()) return;
                setTextColor(m_Selected ? FadeBoxPanel.m_TextColor: (m_Enabled?Color.DARK_GRAY:Color.GRAY));
                setCustomBorder(true,false);

                // Each entry starts a new timer that adds 0.2 every 20 ms. The fade reaches 1
                // after about five ticks, and the timer then stops itself.
                if(FadeBoxPanel.m_BlackMode){
                    m_Popup2Fade=0;
                    Timer tim=new Timer(20,  new ActionListener(){
                        public void actionPerformed(ActionEvent ae) {
                            m_Popup2Fade+=0.2f;

                            if(m_Popup2Fade>=1f){
                                m_Popup2Fade=1f;
                                Timer tim2=(Timer)ae.getSource();
                                tim2.stop();
                                repaint();
                                // The parent is repainted as well as this panel.
                                if(getParent()!=null)getParent().repaint();
                            }else{
                                repaint();
                                if(getParent()!=null)getParent().repaint();
                            }
                        }
                    });
                    tim.start();
                }

                repaint();
            }

            @Override
            public void mousePressed(MouseEvent me){
                if(m_Popup != null && m_Popup.isShowing()) return;
                // Whether press, release or click is the popup trigger depends on the platform, so
                // all three check it.
                if (me.isPopupTrigger()) {
                    handlePopup(me);
                }else{
                    // Only the first press of a gesture is recorded as the drag origin.
                    if (clickpoint == null) {
                        clickpoint = new Point(me.getPoint());
                        SwingUtilities.convertPointToScreen(clickpoint, (Component)me.getSource());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent me){
                if(m_Popup != null && m_Popup.isShowing()) return;
                if (me.isPopupTrigger()) {
                    handlePopup(me);
                } else {
                    // Releasing ends the drag.
                    clickpoint = null;
                }
            }

            @Override
            public void mouseClicked(MouseEvent me){
                // The popup-trigger check runs before the showing-popup guard, so a trigger
                // reaches handlePopup even while the popup is open.
                if (me.isPopupTrigger()) {
                    handlePopup(me);
                    return;
                }
                if(m_Popup != null && m_Popup.isShowing()) return;
                if(me.getButton() != MouseEvent.BUTTON1) return;
                // Only an enabled panel reacts to a left click.
                if(!m_Enabled) return;
                clickpoint = null;
                // The clicked border is set before the action runs. It stays until mouseExited or
                // the hiding popup resets it.
                setCustomBorder(false,true);
                repaint();
                if(me.getClickCount()<1) return;
                if(action==null) return;
                // The event's source is this panel, its id is patient_id and its command is null.
                action.actionPerformed(new ActionEvent(PseudoButtonPanel.this,patient_id,null));
            }


            @Override
            public void mouseExited(MouseEvent me){
                if(m_Popup != null && m_Popup.isShowing()) return;
                // On exit, colors return to the state chosen by selection and enabled status.
                setTextColor(m_Selected ? Color.DARK_GRAY: (m_Enabled ? FadeBoxPanel.m_TextColor : Color.LIGHT_GRAY));
                setCustomBorder(false,false);
                repaint();
                if(getParent()!=null)getParent().repaint();
            }

            // Needs a popup and a Component source. The menu is shown later on the event thread,
            // and a listener then restores the idle look when the menu hides.
            private void handlePopup(MouseEvent me) {
                if(m_Popup == null) return;
                if(me.getSource() == null || !(me.getSource() instanceof Component)) return;
                setTextColor(m_Selected ? FadeBoxPanel.m_TextColor:Color.DARK_GRAY);
                setCustomBorder(false,true);
                repaint();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_Popup.show((Component)me.getSource(), me.getX(), me.getY());
                        PopupMenuListener pl=new PopupMenuListener(){
                            public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
                            }

                            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                                setTextColor(m_Selected?Color.DARK_GRAY: FadeBoxPanel.m_TextColor);
                                setCustomBorder(false,false);
                                PseudoButtonPanel.this.repaint();
                            }

                            public void popupMenuCanceled(PopupMenuEvent ev) {
                            }
                        };
                        m_Popup.addPopupMenuListener(pl);
                    }
                });
            }

        };
        addMouseMotionListener(ma);
        addMouseListener(ma);
        // stacked is already set at this point, so the first border comes from the right family.
        setCustomBorder(false, false);


        setOpaque(false);

        // Children are laid out left to right: the icon, then the contents.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        //alignement X=0. That means all paneles are stakked on left
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);


        if(icon!=null){
            add(Box.createHorizontalStrut(4));

            icon.getIconWidth();int h=icon.getIconHeight();

            // The icon draws at alpha 0.7, follows the hover fade once it passes 0.7, and draws
            // fully when the panel is selected or clicked.
            snap=new JLabel(icon){
                @Override
                public void paintComponent(Graphics g){
                    Graphics2D g2d=(Graphics2D)g;
                    float alpha=0.7f;
                    if(m_MouseOn){
                        if(m_Popup2Fade>0.7f){
                            alpha=m_Popup2Fade;
                        }
                    }
                    if(m_Selected|| m_Clicked){
                        alpha=1f;
                    }
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
                    super.paintComponent(g2d);
                }
            };
            snap.setAlignmentX(Component.LEFT_ALIGNMENT);            snap.setAlignmentY(Component.TOP_ALIGNMENT);
            
            //TODO better centering for round edges
            int min_height=50;
            if(UITools.isInSmallYMode()){
                min_height=32;
            }

            // Icons shorter than the minimum are centred with equal struts. A 30 px icon with a 50
            // px minimum gets 10 px above and below; with a 31 px icon, integer division gives 9
            // px each, 49 px in total.
            if(h < min_height){
                JPanel pt=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                pt.setOpaque(false);
                int delta=(min_height-h)/2;
                pt.add(Box.createVerticalStrut(delta));
                pt.add(snap);

                pt.add(Box.createVerticalStrut(delta));
                add(pt);
            }else{
                add(snap);
            }
        }

        if(m_Contents!=null){
            if(alternative1){
                // Stacked panels get 4 px gaps on both sides of the contents, except in small-Y
                // mode.
                if(!(UITools.isInSmallYMode()))add(Box.createHorizontalStrut(4));
                add(m_Contents);
                if(!(UITools.isInSmallYMode()))add(Box.createHorizontalStrut(4));                

            }else{
                add(m_Contents);
            }
        }
        // Stores the antialiasing hint of the font render context for this panel's own font.
        aaHintValue = this.getFontMetrics(this.getFont()).getFontRenderContext().getAntiAliasingHint();
    }

    /**
     * Prints this panel's size, preferred size and parent size to standard output. When the parent
     * is narrower than the panel, it also prints a stack trace to show the calling path.
     */
    private void checkMySize() {
        System.out.println("SIZE:"+getSize());
        System.out.println("PREFERRED SIZE:"+getPreferredSize());
        if(getParent()!=null){
            System.out.println("PARENT SIZE:"+getParent().getSize());
            if(getParent().getWidth()<getWidth()){
                try{
                    throw new Exception();
                }catch(Exception e){
                    e.printStackTrace(System.out);
                }
            }
        }
    }

}
