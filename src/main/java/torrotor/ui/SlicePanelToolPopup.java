package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

/**
 * A popup which lists a dataset's tools (e.g. for thickness or render
 * mode adjustment). It further handles the events and is capable of 
 * collecting data about the chosen settings.
 */
public class SlicePanelToolPopup {
    // --------------------------------- Fields ---------------------------------    
    // ---------------------------- Event Types ----------------------------
    /** Signals a change in slice thickness. */
    public static final int THICKNESS_CHANGED = 1;
    
    /** Signals a change in render mode. */
    public static final int RENDERMODE_CHANGED = 2;
    
    // ---------------------------- General Members ----------------------------
    /** The current slice thickness. */
    public double m_Thickness = 10;
    
    /** The option's current image settings. */
    public SliceViewOptions m_ImageOpts;

    /** The option's (external) listener. */
    public ActionListener m_Listener = null;

    /** Listener fired by the delay timer. */
    private ActionListener m_timerListener;

    /** A timer used for delayed event calling. */
    private Timer sliderDelay;
    /**
     * Kept as a field so it can be detached while the slider is set from code, which stops that
     * change from starting another delayed update.
     */
    private ChangeListener m_ThicknessSliderChangeListener;
    
    // ---------------------------- UI Items ----------------------------        
  
    /** The thickness slider. */
    private JSlider m_ThicknessSlider;
    /**
     * Lower bound for every thickness change, set through setPixelSize; it is 0 until that is
     * called.
     */
    private double m_MinThickness;
    
    // --------------------------------- Methods ---------------------------------
    /**
     * Creates the options helper.     
     */
    public SlicePanelToolPopup() {
        // create image options
        this.m_ImageOpts = new SliceViewOptions();
    }
      
    /**
     * @return
     *            The current slice thickness.
     */
    public double getThickness() {
        return m_Thickness;
    }
  
    /**
     * Only stores the value; the slider and text field are not updated and no event is fired.
     */
    public void setThickness(double thickness) {
        this.m_Thickness = thickness;
    }
    
    /**
     * Creates the popup menu buttons.
     * 
     * Attention! Must be called in EventDispatcherThread!
     * 
     * @return
     *            A list of the popup's buttons (i.e. Strings and JComponents).
     */
    public LinkedList<Object> getPopupMenuButtons() {
        // Alternates a title string and its component: "Slice" followed by the panel holding the
        // thickness and render controls.
        LinkedList<Object> result = new LinkedList<Object>();

        ////////////////////
        // Slice Settings

        // title
        result.add("Slice");
        JPanel all = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        all.setBackground(LAFConstants.TAB_BLUE);
        all.setBorder(BorderFactory.createEmptyBorder());
        all.add(createSliceThicknessLabel());
        all.add(createSliceRendCombo());
        all.setOpaque(false);
        // add to result
        result.add(all);

        return result;

    }
    /**
     * Creates the popup menu buttons for the thickness only.
     * 
     * Attention! Must be called in EventDispatcherThread!
     * 
     * @return
     *            A list of the popup's buttons (i.e. Strings and JComponents).
     */
    public LinkedList<Object> getPopupMenuButtonsThicknessOnly() {
        LinkedList<Object> result = new LinkedList<Object>();
        JPanel all = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        all.setBackground(LAFConstants.TAB_BLUE);
        all.setBorder(BorderFactory.createEmptyBorder());
        all.add(createSliceThicknessLabel());
        all.setOpaque(false);

        result.add("Slice");
        result.add(all);

        return result;
    }
   
    public JComponent createSliceThicknessLabel() {
          
        ImageIcon ii = ResImg3D.loadIcon("i_edit_pan_thickness.png");
        JLabel lbThickness = new JLabel(ii);
        // Locale-dependent formatter limited to 1-2 integer and exactly 2 fraction digits, so 10
        // is shown as 10.00 or 10,00 depending on locale.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumIntegerDigits(2);
        formatter.setMinimumIntegerDigits(1);

        final JFormattedTextField thicknessValueLb = new JFormattedTextField(formatter);
        thicknessValueLb.setText(formatter.format(m_Thickness));

        thicknessValueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
        thicknessValueLb.setEditable(false);
        thicknessValueLb.setMaximumSize(new Dimension(90, 20));
        thicknessValueLb.setPreferredSize(new Dimension(90, 20));
        thicknessValueLb.setHorizontalAlignment(JTextField.LEFT);

        JPanel labelCounterPan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        labelCounterPan.setBackground(LAFConstants.TAB_BLUE);

        labelCounterPan.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        labelCounterPan.setOpaque(false);
        JPanel TmpSlicePan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        TmpSlicePan.setBackground(LAFConstants.TAB_BLUE);

        TmpSlicePan.setOpaque(false);
       
        TmpSlicePan.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        TmpSlicePan.add(lbThickness);

        TmpSlicePan.add(Box.createHorizontalGlue());

        TmpSlicePan.add(thicknessValueLb);
        
        TmpSlicePan.add(PanelFactory.createFillerX(2));
            
        TmpSlicePan.add(Box.createHorizontalGlue());
        TmpSlicePan.setMaximumSize(new Dimension(90, 20));
        TmpSlicePan.setPreferredSize(new Dimension(90, 20));
                    
        // The slider is created after the text field because its listeners write to that field.
        final JComponent slider = this.createSliceThicknessSlider(thicknessValueLb);
           slider.setVisible(true);
        slider.setOpaque(false);
        slider.setAlignmentX(TmpSlicePan.getAlignmentX());
        
        thicknessValueLb.addMouseListener(new MouseListener() {
        
            public void mouseClicked(MouseEvent e) { 
                // enable edit
                JTextField jtf = ((JTextField) e.getSource());
                jtf.setEditable(true); 
                jtf.setBorder(BorderFactory.createLineBorder(LAFConstants.TAB_BLUE,1));
                jtf.setBackground(LAFConstants.COMPONENT_BACKGROUND);
                jtf.setSelectionColor(LAFConstants.TAB_BLUE);
                                
                jtf.requestFocus();
                jtf.selectAll();
                // Each click adds one more action listener, so after several clicks one Enter runs
                // the handler several times.
                jtf.addActionListener(new ActionListener() {
                   // thicknessValueLb is final!
                   public void actionPerformed(ActionEvent e) {  
                       JTextField jtf = ((JTextField) e.getSource()); // text-Field Owner
                       double newThickness = -1;
                       Double newThicknessD = Double.NaN;
                       // Returns NaN when no parse attempt succeeds; NaN keeps newThickness at -1
                       // so the text is reverted.
                       newThicknessD = SlicePanelToolPopup.getDoubleValue(jtf.getText());
                                                         
                       if ((newThicknessD.isNaN()) || (newThicknessD.isInfinite()))
                       {
                           // invalid input: keeps -1, so the text is reverted below
                       }
                       else
                          newThickness = newThicknessD;

                       // Out-of-range input reverts the text to the current thickness. The 25
                       // matches the slider maximum set in createSliceThicknessSlider.
                       if ((newThickness < 0) || (newThickness > 25))
                           thicknessValueLb.setText(String.format("%02.02f", m_Thickness)); // revert transaction
                       else
                       {
                           // The value is clamped into pixel size through the slider maximum.
                           // Example: 0.2 with a pixel size of 0.3 becomes 0.3.
                           if (newThickness < m_MinThickness)
                              newThickness = m_MinThickness;
                           if (newThickness > m_ThicknessSlider.getMaximum())
                              newThickness = m_ThicknessSlider.getMaximum();

                           // String.format uses the default locale, so its decimal separator
                           // matches NumberFormat in the same locale.
                           thicknessValueLb.setText(String.format("%02.02f", newThickness));

                           // only pass a changed value on to the slider
                           if (m_Thickness != newThickness)
                           {
                                m_Thickness = newThickness;
                                // Stops any pending slider timer, because the update below fires
                                // right away and a later timer would report the same value again.
                                sliderDelay.stop();

                                // detach the change listener so setting the slider does not trigger another update
                                m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener);
                                ((JSlider) slider).setValue((int) m_Thickness);
                                // The slider only holds whole numbers, so 4.5 shows as 4 on the
                                // slider while m_Thickness stays 4.5.
                                m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
                                updateThickness();
                          }
                        }
                   }
                });   
            }
        
            public void mouseEntered(MouseEvent e) {  }
            public void mouseExited(MouseEvent e) { }
            public void mousePressed(MouseEvent e) { }
            public void mouseReleased(MouseEvent e) { }
       });      

      labelCounterPan.add(TmpSlicePan);
      labelCounterPan.add(slider);
      

      return labelCounterPan;
    }


    /**
     * Tries up to three parses in turn (the second only for text with a comma) and keeps the
     * first that succeeds, rounded to two decimals; returns NaN for null or when all fail.
     */
    public static Double getDoubleValue(String number)  {

        if (number == null)
            return Double.NaN;

        boolean success = false;
        Double d = Double.NaN;

        if (!success)
        {
            try {  // 1: default locale, rounded to two decimals
                DecimalFormat df = new DecimalFormat("0.00");
                              
                // Double.valueOf accepts only a point separator; the round trip through "0.00"
                // rounds to two decimals. In a comma locale the formatted text then fails to
                // parse, and the next attempt is used.
                double scale = (Double.valueOf(df.format(Double.valueOf(number)))).doubleValue();
                d = new Double(scale);
                success = true;
            } catch (NumberFormatException be) {}
        }

        if (!success && number.indexOf(',') >= 0)
        {
            // DecimalFormat.parse stops at the first character it cannot use, so "4,5abc" reads as
            // 4.5.
            try {  // 2: comma as decimal separator, e.g. 4,5
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                double scale = df.parse(df.format(df.parse(number).doubleValue())).doubleValue();
                d = new Double(scale);
                success = true;
           }
              catch (Exception pe) {}
        }

        if (!success)
        {
            try {  // 3: point as decimal separator, e.g. 4.5
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                double scale = Double.valueOf(df.format(df.parse(number).doubleValue())).doubleValue();
                d = new Double(scale);
                success = true;
            } 
             catch (Exception pe) {}  
        }

        return d;
    }
    
    public JPanel createSliceRendCombo()  {
        JPanel renderComboCounterPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);        
        renderComboCounterPan.setMaximumSize(new Dimension(90, 20));
        renderComboCounterPan.setPreferredSize(new Dimension(90, 20));
        renderComboCounterPan.setAlignmentX(Component.LEFT_ALIGNMENT);
                   
        final JComboBox rendComb = new JComboBox(RenderMode.getStrings());
        // The combo indices line up with RenderMode ordinals, so the current mode selects the item
        // at its ordinal.
        rendComb.setSelectedItem(rendComb.getItemAt( m_ImageOpts.getRenderMode().ordinal()) );
        rendComb.updateUI(); 
        
        System.out.println("createRendCombo(): ordinal:" + m_ImageOpts.getRenderMode().ordinal() + " getSelectedIndex():" + rendComb.getSelectedIndex());
      
        rendComb.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JComboBox combo = (JComboBox) e.getSource();
                int newMode = combo.getSelectedIndex();
                // fires even when the same mode is selected again
                if (combo.isVisible())
                    if ((newMode > -1) && (newMode < combo.getItemCount()))
                       updateRenderMode(RenderMode.fromIndex(newMode));
            }
        }
        );
        
        rendComb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        System.out.println("createRendCombo(): getSelectedIndex():" + rendComb.getSelectedIndex());
        renderComboCounterPan.add(rendComb);

        return renderComboCounterPan;
    }

    /**
     * Creates the slice thickness slider and links it to the thickness label.
     * 
     * @return
     *            The slider.
     */
    public JComponent createSliceThicknessSlider(final JTextField thicknessValueLb) {
        // The cast drops the fraction, so a thickness of 4.5 starts the slider at 4.
        final int startThickness = (int) m_Thickness;
        
        // Range 0 to 25 sets the whole-number maximum that every clamp below uses.
        m_ThicknessSlider = new JSlider(JSlider.HORIZONTAL, 0, 25, 10);
        Dimension tmpSliderSize = new Dimension(90, 20);
        m_ThicknessSlider.setPreferredSize(tmpSliderSize);
        m_ThicknessSlider.setMaximumSize(tmpSliderSize);
        m_ThicknessSlider.setMinimumSize(tmpSliderSize);
        m_ThicknessSlider.setBackground(LAFConstants.TAB_BLUE);
        
        // no change listener attached yet, so this triggers no update
        m_ThicknessSlider.setValue(startThickness);
        
        // --- delayed update after manual change ---

        m_timerListener = new ActionListener() {  // manual Change of Slider
                    public void actionPerformed(ActionEvent e) {
                        updateThickness();
                    }
                };
        // A single 500 ms shot that is restarted on each change, so one update fires 500 ms after
        // the last slider or wheel movement.
        sliderDelay = new Timer(500, m_timerListener);
        sliderDelay.setRepeats(false);

        m_ThicknessSliderChangeListener = new ChangeListener() {  // manual Change of Slider
            public void stateChanged(ChangeEvent e) {
                // Dragging reads whole numbers, but a clamp to m_MinThickness can store a fraction
                // such as 0.3.
                double newThickness = m_ThicknessSlider.getValue();
                                
                if (newThickness < m_MinThickness)
                    newThickness = m_MinThickness;
                if (newThickness > m_ThicknessSlider.getMaximum())
                    newThickness = m_ThicknessSlider.getMaximum();

                m_Thickness = newThickness;
                
                String t = String.format("%02.02f", newThickness);
                
                thicknessValueLb.setText(t);
            
                sliderDelay.restart();  // wait until the slider stops moving before updating
            }
        };
        m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);            
    
        // Mouse Wheel Event
        m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                double newThickness = m_ThicknessSlider.getValue();
                // Rotating the wheel away from the user (positive) thins the slice by 1 and
                // rotating it toward the user thickens it by 1.
                if (e.getWheelRotation() > 0) {
                  newThickness -= 1;
                } else if (e.getWheelRotation() < 0) {
                  newThickness += 1;
                }
                                
                if (newThickness < m_MinThickness)
                    newThickness = m_MinThickness;
                if (newThickness > m_ThicknessSlider.getMaximum())
                    newThickness = m_ThicknessSlider.getMaximum();
                
                m_Thickness = newThickness; 
                thicknessValueLb.setText(String.format("%02.02f", newThickness));
                
                // Detached so the programmatic setValue does not run the change listener, which
                // would set the text again and restart the timer.
                m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener); // detach
               
                m_ThicknessSlider.setValue((int) newThickness);                
                m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener); // reattach

                sliderDelay.restart();  // wait until the mouse wheel stops moving before updating
            }
        });

        return m_ThicknessSlider;
    }
    
    // --------------------------------- Interface Methods ---------------------------------
    
    /**
     * Sets the option's (external) listener.
     * 
     * @param listener The external listener.
     */
    public void addActionListener(ActionListener listener) {
        // Holds only one listener: a later call replaces the earlier one. updateThickness and
        // updateRenderMode throw NullPointerException if none was set.
        m_Listener = listener;
    }
    
    // --------------------------------- Internals (e.g. Helper Methods) ---------------------------------
    
    /**
     * Called when the slice thickness (i.e. the slider) has changed, this method
     * triggers an action event.
     */
    private void updateThickness() {
        // The event id tells the listener which value changed; the command string is null.
        m_Listener.actionPerformed(new ActionEvent(this, THICKNESS_CHANGED, null));
    }

    /**
     * Called when the slices' render mode (i.e. the combo-box) has changed, this
     * method triggers an action event.
     */
    protected void updateRenderMode(RenderMode mode) {
        // The mode is stored before the listener is told, so a call to getRenderMode inside the
        // listener already returns the new mode.
        m_ImageOpts.setRenderMode(mode);
        m_Listener.actionPerformed(new ActionEvent(this, RENDERMODE_CHANGED, null));
    }

    /**
     * @param pixelSize the pixelSize to set
     */
    public void setPixelSize(double pixelSize) {
        // The pixel size is the smallest thickness; the slider, the wheel and typed input are all
        // raised to at least this value.
        m_MinThickness = pixelSize;
    }

    public RenderMode getRenderMode() {
        return this.m_ImageOpts.getRenderMode();
    }

    public void setRenderMode(RenderMode renMode) {
        this.m_ImageOpts.setRenderMode(renMode);
    }
   
}
