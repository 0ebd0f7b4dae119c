package belsatec.uikit;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.DateFormatter;

import cyrerex.LAFConstants;
import cyrerex.RomexisBorderFactory;
import cyrerex.icons.Icons;

import ralradex.tools.RxTimeTools;

/**
 * Date combobox component.
 * 
 */
public class DateComboBox extends JPanel {

    protected DatePicker m_DatePicker;

    protected JTextField m_DateField;

    protected JButton m_ComboButton;

    protected JDialog m_Dialog;

    protected JMenuItem m_MenuItem;

    /**
     * Loaded once per class and shared by every combo instance.
     */
    protected static Icon m_PopupArrowIcon = new ImageIcon(Icons.class.getResource("popuparrow_l.png"));

    protected static Icon m_PopupArrowIconR = new ImageIcon(Icons.class.getResource("popuparrow_rollover.png"));

    protected boolean m_bEditable = false;

    protected static final int BUTTON_WIDTH = 24;

    protected static final int BUTTON_HEIGHT = 24;

    /**
     * YEAR_SCALE and MONTH_SCALE pack a date as YYYYMMDD, for example 2008 * 10000 + 3 * 100 + 22
     * = 20080322.
     */
    protected static final int YEAR_SCALE = 10000;

    protected static final int MONTH_SCALE = 100;

    /**
     * Creates date of birth combo.
     * 
     * @return Creates new DateComboBox that can be used as date of birth combo. Year range ie [1900 - current year] and is editable.
     */
    public static DateComboBox getDateOfBirthCombo() {
        // The upper year is read when the combo is created, so a combo kept open across New Year
        // keeps the old maximum.
        return new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
    }

    /**
     * Creates date combo that is not-editable.
     */
    public DateComboBox() {
        this(false);
    }

    /**
     * Creates date combo with default year range.
     * 
     * @param editable
     *            True if combo is editable
     */
    public DateComboBox(boolean editable) {
        m_bEditable = editable;
        createUI();
    }

    /**
     * Creates DateCombo within years range ie [minYear - maxYear].
     * 
     * @param minYear
     *            Min year
     * @param maxYear
     *            Max year
     * @param editable
     *            True if combo is editable
     */
    public DateComboBox(int minYear, int maxYear, boolean editable) {
        this(editable);
        setYearRange(minYear, maxYear);
    }

    /**
     * Creates DateCombo within years range ie [minYear - maxYear].
     * 
     * @param minYear
     *            Min year
     * @param maxYear
     *            Max year
     * @param editable
     *            True if combo is editable.
     * @param strict
     *            If combo is strict, year value must be within year range in order for it to be accepted. If
     *            this value is false, dates outside the given range are simply not visible in the UI but could still
     *            be edited
     * 
     */
    public DateComboBox(int minYear, int maxYear, boolean editable, boolean strict) {
        this(editable);
        setYearRange(minYear, maxYear);
        // Set after setYearRange so the strict flag applies to the range just set.
        m_DatePicker.m_Enforce = strict;
    }
    
    public JTextField getDateField(){
        return m_DateField;
    }

    /**
     * Creates combo components.
     */
    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        m_DatePicker = new DatePicker();
        m_DatePicker.addDateChangedListener(new DateChangedListener() {

            public void dateChanged(DateChangedEvent dce) {
                // Picking a date in the picker copies it into the text field and closes the popup.
                updateDate();
                if (m_Dialog != null) {
                    m_Dialog.setVisible(false);
                }
            }

        });
        m_DatePicker.setBorder(BorderFactory.createLineBorder(Color.black));

        // Create JFormattedField that updates itself parse if needed
        DateFormatter format = new DateFormatter(DateFormat.getDateInstance());
        m_DateField = new JFormattedTextField(format);
        m_DateField.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only "value" changes are handled; a valid parsed entry moves the picker, and a
                // cleared value resets to the empty state.
                if (evt.getPropertyName().equals("value")) {
                    if (evt.getNewValue() != null) {
                        m_DatePicker.setDate((Date) evt.getNewValue());
                    }
                    else {
                        // Zero means no date: the picker is set back to today without firing and
                        // the field is blanked.
                        setDateInt(0);
                    }
                }
            }
        });
        m_DateField.setEditable(m_bEditable);
        m_DateField.setHorizontalAlignment(JFormattedTextField.RIGHT);
        // The field is filled from the picker and then cleared, so a new combo starts empty while
        // the picker still holds today.
        updateDate();
        m_DateField.setText("");

        m_ComboButton = new JButton() {

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        m_ComboButton.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("enabled")) {
                    Boolean newEnabled = (Boolean) evt.getNewValue();
                    Boolean oldEnabled = (Boolean) evt.getOldValue();

                    // The Boolean values are compared by reference; this works because Boolean
                    // property values normally use the shared TRUE and FALSE instances.
                    if (newEnabled != oldEnabled) {
                        JComponent cbcomponent = (JComponent) evt.getSource();

                        if (cbcomponent != null) {
                            if (newEnabled.booleanValue()) {
                                cbcomponent.setBackground(new Color(255, 255, 255));
                            }
                            else {
                                cbcomponent.setBackground(LAFConstants.COMPONENT_BACKGROUND);
                            }
                        }
                    }
                }
            }
        });

        m_ComboButton.setIcon(m_PopupArrowIcon);
        m_ComboButton.setRolloverEnabled(true);
        m_ComboButton.setRolloverIcon(m_PopupArrowIconR);

        // The basic button UI replaces the look-and-feel UI so the custom border and arrow icons
        // draw as set.
        ComponentUI basicButtonUI = BasicButtonUI.createUI(m_ComboButton);
        m_ComboButton.setUI((ButtonUI) basicButtonUI);

        m_ComboButton.setBorder(RomexisBorderFactory.createRoundedBorder());

        m_ComboButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Pressing the button again while the popup shows closes it instead of reopening
                // it.
                if (m_Dialog != null && m_Dialog.isShowing()) {
                    m_Dialog.setVisible(false);
                }
                else {
                    showDialog();
                }
            }
        });

        add(m_DateField);
        add(PanelFactory.createFillerX());
        add(m_ComboButton);
    }

    /**
     * Sets editable state for the combo box.
     * 
     * @param editable
     *            Set to true if input can edited via text input.
     */
    public void setEditable(boolean editable) {
        m_bEditable = editable;
        m_DateField.setEditable(m_bEditable);
        // The popup button follows the editable flag, so a non-editable combo cannot change its
        // date through the picker either.
        m_ComboButton.setEnabled(m_bEditable);
    }

    /**
     * Updates date.
     */
    private void updateDate() {
        m_DateField.setText(m_DatePicker.getDateShort());
        revalidate();
    }

    /**
     * Shows date picker dialog and position it under combo button as popup.
     */
    private void showDialog() {
        // Get window based on the given component
        Window window = SwingUtilities.windowForComponent(this);

        // Create dialog box when needed. Else use existing instance
        if (m_Dialog == null) {
            // Dialog is parent to this components component
            if (window instanceof Dialog) {
                // The popup is non-modal and owned by the enclosing window; when the owner is not
                // a Dialog it is cast to Frame.
                m_Dialog = new JDialog((Dialog) window, false);
            }
            else {
                // No dialog parent, attach as frame only
                m_Dialog = new JDialog((Frame) window, false);
            }

            // Add date picker UI as dialog content
            m_Dialog.getContentPane().add(m_DatePicker);

            // Make dialog undecorated
            m_Dialog.setUndecorated(true);

            // Keep popup above other windows
            m_Dialog.setAlwaysOnTop(true);

            // Packed once when created; later size changes in the picker are not re-packed.
            m_Dialog.pack();

            m_Dialog.addWindowListener(new WindowAdapter() {

                @Override
                public void windowDeactivated(WindowEvent e) {
                    // Losing focus hides the popup, so clicking elsewhere closes it.
                    m_Dialog.setVisible(false);
                }
            });
        }

        Dimension size = m_Dialog.getPreferredSize();
        Dimension dimAnchorButton = m_ComboButton.getSize();
        Point btnLoc = m_ComboButton.getLocationOnScreen();

        // Right edges line up, so the popup opens to the left of the button, just below it.
        int x = btnLoc.x + dimAnchorButton.width - size.width;
        int y = btnLoc.y + dimAnchorButton.height;

        // If popup is taller then usable screen size below the anchor icon, show it above the anchor icon.
        Dimension usableScreenSize = UITools.getUsableScreenSize(window);

        // Adjust popup location ie if it is located partially outside usable screen area
        if (btnLoc.y + size.height > usableScreenSize.height) {
            // When the popup would run past the bottom of the usable screen it is placed above the
            // button instead.
            y = btnLoc.y - size.height;
        }

        // Set dialog location according to the calculated position and show dialog as popup
        m_Dialog.setLocation(x, y);
        m_Dialog.setVisible(true);
    }

    /**
     * Returns Calendar object that presents the current date.
     * 
     * @return Current date
     */
    public Calendar getDate() {
        return m_DatePicker.getCalendar();
    }

    /**
     * Gets date as integer in format YYYYMMDD ie March 22nd 2008 -> 20080322
     * 
     * @return Date as integer
     */
    public int getDateInt() {
        String value = m_DateField.getText();
        // An empty text field means no date and returns 0, even though the picker still holds a
        // calendar.
        if (value.equals("")) {
            return 0;
        }
        
        Calendar date = m_DatePicker.getCalendar();
        // Calendar months start at zero, so one is added; March gives 3 and the month part 300.
        return date.get(Calendar.YEAR) * YEAR_SCALE + (date.get(Calendar.MONTH) + 1) * MONTH_SCALE + date.get(Calendar.DATE);
    }

    /**
     * Sets date to use.
     * 
     * @param date
     *            Date to set
     */
    public void setDate(Calendar date) {
        m_DatePicker.setCalendar(date);
    }

    /**
     * Sets date to use based on the given integer format YYYYMMDD.
     * 
     * @param date
     *            Date to set
     */
    public void setDateInt(int date) {
        if (date == 0) {
            // Passing false stops listeners from being notified of the reset to today.
            m_DatePicker.setCalendar(Calendar.getInstance(), false);
            m_DateField.setText("");
        }
        else {
            m_DatePicker.setCalendar(RxTimeTools.getCalendar(date));
        }
    }

    /**
     * Sets year range for the combo. If not strict, then years out of the range are simply not visible in UI.
     * 
     * @param minYear
     *            Min year
     * @param maxYear
     *            Max year
     */
    public void setYearRange(int minYear, int maxYear) {
        // Apply range only if values are within year scope
        if (minYear > 0 && maxYear > 0 && minYear <= maxYear) {
            // Ranges with non-positive or reversed bounds are ignored silently and the previous
            // range stays.
            m_DatePicker.setMinYear(minYear);
            m_DatePicker.setMaxYear(maxYear);
        }
    }

    /**
     * Sets display string to empty.
     */
    public void emptyDateField() {
        m_DateField.setText("");
    }

    /**
     * Adds date changed listener for the combo.
     * 
     * @param dcl
     *            Listener to add
     */
    public void addDateChangedListener(DateChangedListener dcl) {
        m_DatePicker.addDateChangedListener(dcl);
    }

    /**
     * Removes date changed listener.
     * 
     * @param dcl
     *            Listener to remove
     */
    public void removeDateChangedListener(DateChangedListener dcl) {
        m_DatePicker.removeDateChangedListener(dcl);
    }

    @Override
    public Dimension getPreferredSize() {
        // Size is fixed at 110 x 20 whatever the date format or font.
        return new Dimension(110, 20);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(110, 20);
    }
}
