/*
 * Lets the user pick a font and a background and foreground colour in a fixed-size two-row panel.
 * The top row shows a read-only description of the font and a "..." button that opens a font
 * chooser. The bottom row holds two clickable colour swatches and a sample label drawn in the
 * current font and colours. A change made through the button or a swatch updates the description,
 * swatch and sample, then passes the font and both colours to the registered listeners.
 * setFontAndColors changes the same state from code without notifying listeners.
 */
package renvitec.ui;

import com.l2fprod.common.swing.DefaultFontChooserModel;
import com.l2fprod.common.swing.JFontChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Custom Font Selection JPanel. When a font is selected, all IFontChangeListeners are called. The component can have
 * a static size.
 */
public class FontSelectorPane extends JPanel  {
    /**
     * Fixed size returned by all three size getters; set once in the constructor.
     */
    Dimension m_Size;
    Font m_Font;
    Color m_Background;
    Color m_Foreground;
    LinkedList<IFontChangeListener> m_Listeners=new LinkedList<IFontChangeListener>();

    /**
     * The initial text only sizes the field for m_Size; the constructor replaces it with the real
     * font description.
     */
    JTextField t = new JTextField("Font:Sans Serif Bold Italic 12");
    JLabel m_Sample;
    JPanel bgcolor;
    JPanel fgcolor;
    
    public FontSelectorPane(final Dialog owner, Font font, Color bgColor, Color fgColor) {
        // Height is two text-field rows plus the 2-pixel strut between them; for example, a
        // 20-pixel field gives 20*2+2 = 42.
        m_Size = new Dimension(t.getPreferredSize());
        m_Size.height = m_Size.height * 2 + 2;
        
        setOpaque(false);
        setBackground(LAFConstants.BACKGROUND);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        final JPanel selectPanel = PanelFactory.createEmptyPanel(0);
        final JPanel bottomPanel = PanelFactory.createEmptyPanel(0);
        selectPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
         
        t.setEditable(false);
        selectPanel.add(t);
        selectPanel.add(Box.createHorizontalStrut(4));
        
        // A null font falls back to the look-and-feel font, a null background to black and a null
        // foreground to white.
        if(font==null) {
            this.m_Font=RomexisLookAndFeel.getFont();
        } else {
            this.m_Font=font;
        }
        
        if(bgColor==null) {
            this.m_Background=Color.BLACK;
        } else {
            this.m_Background=bgColor;
        }
        
        if(fgColor==null) {
            this.m_Foreground=Color.WHITE;
        } else {
            this.m_Foreground=fgColor;
        }
            
        // Builds the description from the name, an optional " Bold", then " Italic " or a space,
        // then the size; a bold italic 12-point font ends in "Bold Italic 12", a plain one in "
        // 12".
        t.setText(this.m_Font.getName()+(this.m_Font.isBold() ? " Bold" : "")+(this.m_Font.isItalic() ? " Italic " : " ")+this.m_Font.getSize());
        
        AbstractAction action=new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
                JFontChooser chooser=new JFontChooser(new DefaultFontChooserModel());
                chooser.setSelectedFont(m_Font);
                chooser.showFontDialog(FontSelectorPane.this,"Taltalor Romexis");
                // A null result from the chooser leaves the font unchanged and calls no listener.
                if(chooser.getSelectedFont()!=null) {
                    m_Font=chooser.getSelectedFont();
                    t.setText(m_Font.getName()+(m_Font.isBold() ? " Bold" : "")+(m_Font.isItalic() ? " Italic " : " ")+m_Font.getSize());
                    // m_Sample is assigned later in the constructor, but this only runs on a click
                    // after construction, so it is set by then.
                    m_Sample.setFont(m_Font);
                    updateListeners();
                }
            }
        };
        selectPanel.add(new JButton(action));
        
        add(selectPanel);
        add(Box.createVerticalStrut(2));
        add(bottomPanel);
        
        bgcolor=new JPanel();
        // The swatch is as tall as one row: with m_Size.height 42 it is (42-2)/2-2 = 18.
        bgcolor.setSize(new Dimension(40, (m_Size.height-2)/2-2));
        bgcolor.setBackground(m_Background);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        JLabel bgLabel=new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT+" ");
        bgLabel.setOpaque(false);
        bottomPanel.add(bgLabel);
        bottomPanel.add(bgcolor);
        bgcolor.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {                 
                
                // The colour returned by the chooser replaces the stored background
                // unconditionally, then the swatch, sample and listeners follow.
                Color result=new QuickColorChooser(owner, bgcolor, m_Background, true).getColor();
                m_Background=result;
                bgcolor.setBackground(result);
                m_Sample.setBackground(m_Background);
                updateListeners();
            }
        });
        
        bottomPanel.add(Box.createHorizontalStrut(4));
        
        fgcolor=new JPanel();
        fgcolor.setSize(new Dimension(40, (m_Size.height-2)/2-2));
        fgcolor.setBackground(m_Foreground);
        fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        JLabel fgLabel=new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT+" ");
        fgLabel.setOpaque(false);
        bottomPanel.add(fgLabel);
        bottomPanel.add(fgcolor);
        fgcolor.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                
                // Same sequence as the background swatch, applied to the foreground colour and the
                // sample's text colour.
                Color result=new QuickColorChooser(owner, fgcolor, m_Foreground, false).getColor();
                m_Foreground=result;
                fgcolor.setBackground(result);
                m_Sample.setForeground(m_Foreground);
                updateListeners();
            }
        });
        
        bottomPanel.add(Box.createHorizontalStrut(4));

        // The sample is 90 wide and as tall as a swatch; pinning minimum, preferred and maximum to
        // the same size fixes it for layouts that honour them.
        Dimension sampleSize=new Dimension(90, (m_Size.height-2)/2-2);
        m_Sample=new JLabel("Sample");
        m_Sample.setOpaque(true);
        m_Sample.setBackground(m_Background);
        m_Sample.setForeground(m_Foreground);
        m_Sample.setBorder(BorderFactory.createEtchedBorder());
        m_Sample.setFont(m_Font);
        m_Sample.setSize(sampleSize);
        m_Sample.setMinimumSize(sampleSize);
        m_Sample.setPreferredSize(sampleSize);
        m_Sample.setMaximumSize(sampleSize);
        
        bottomPanel.add(m_Sample);
    }
    
    /**
     * Call registered listeners regarding font change
     */
    private void updateListeners() {
        // Listeners run in registration order, each receiving the current font and both colours.
        for(IFontChangeListener list : m_Listeners) {
            list.fontChanged(m_Font, m_Background, m_Foreground);
        }
    }

    public void registerChangeListener(IFontChangeListener listener) {         
        // A listener already in the list (by equals) is not added again, so it is called once per
        // change.
        if(!m_Listeners.contains(listener)) {
            m_Listeners.add(listener);
        }
    }
    
    /**
     * Uses the same null fallback for the font as the constructor, but bg and fg are stored
     * exactly as given and no listener is notified.
     */
    public void setFontAndColors(Font font, Color bg, Color fg) {        
        if(font!=null) {
            m_Font=font;
        } else {
            m_Font=RomexisLookAndFeel.getFont();
        }
        
        t.setText(m_Font.getName()+(m_Font.isBold() ? " Bold" : "")+(m_Font.isItalic() ? " Italic " : " ")+m_Font.getSize());    
        m_Background=bg;
        m_Foreground=fg;
        
        fgcolor.setBackground(fg);
        m_Sample.setForeground(m_Foreground);
        bgcolor.setBackground(bg);
        m_Sample.setBackground(m_Background);        
        m_Sample.setFont(m_Font);
    }
    
    public Font getSelectedFont() {
        return m_Font;
    }
    
    /**
     * Preferred, minimum and maximum all return m_Size, so layouts give the panel one fixed size.
     */
    public Dimension getPreferredSize() {
        return m_Size;
    }
    
    public Dimension getMinimumSize() {
        return m_Size;
    }
    
    public Dimension getMaximumSize() {
        return m_Size;
    }
}
