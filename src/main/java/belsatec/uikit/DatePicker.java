/*
 * Shows a month grid with month and year combo boxes and lets the user pick a day. The committed
 * date lives in m_Calendar, while m_Year, m_Month and m_Day track what the grid currently shows.
 * lazyInit builds the Swing parts once: from the constructor when forceInit is set, on the first
 * hierarchy change, or on the first setVisible(true). Browsing with the choosers only redraws the
 * grid through createCalendar. A day click or setCalendar goes through updateDay, which marks the
 * cell and, when asked, copies the shown date into m_Calendar and notifies DateChangedListeners
 * with the new and previous calendars.
 */
package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Swing date picker.
 * A visual GUI widget that gives user the ability to select a Date from a calendar.
 */
public class DatePicker extends RxPanel {

    /**
     * Inclusive range of years offered by the year chooser, and the limit that setCalendar clamps
     * to while m_Enforce is true.
     */
    private int m_MinYear = 0;
    private int m_MaxYear = 0;

    private Locale m_Locale;
    /**
     * Committed date handed to listeners; the constructor stores the given Calendar itself, so
     * commits in updateDay and setCalendar also change the object the caller passed in.
     */
    private Calendar m_Calendar;
    private Calendar m_PrevCalendar;

    /**
     * Cell that currently has the selection border; null after each grid rebuild until updateDay
     * finds a match.
     */
    private DayField m_SelectedDayField;
    private DayField m_Days[];
    private DayField m_Weekdays[];
    private JComboBox m_MonthChooser;
    private JComboBox m_YearChooser;

    /**
     * Year, zero-based month and day that the grid shows; they can differ from m_Calendar while
     * the user browses.
     */
    private int m_Year;
    private int m_Month;
    private int m_Day;


    /**
     * Subclasses can set this to false so setCalendar accepts years outside the chooser range
     * instead of clamping them.
     */
    protected boolean m_Enforce = true;

    // Colors
    private static final Color COLOR_BROWN_LINE = new Color(133, 124, 93);
    private static final Color COLOR_MEDIUM_BLUE = new Color(151, 169, 207);
    private static final Color COLOR_DARK_BLUE = new Color(89, 116, 185);
    private static final Color COLOR_SELECTION = new Color(223, 227, 238);
    /**
     * Read from the look and feel once, when the class loads; hover exit and clicks restore cells
     * to this color.
     */
    private static final Color COLOR_BACKGROUND = UIManager.getColor("Panel.background");

    // Font size
    private static final int FONT_SIZE = 12;

    private final Font FONT_UNSELECTED = new Font(getFont().getFontName(), Font.PLAIN, FONT_SIZE);
    private final Font FONT_SELECTED = new Font(getFont().getFontName(), Font.BOLD, FONT_SIZE);

    // Event listeners
    private LinkedList<DateChangedListener> m_Listeners = new LinkedList<DateChangedListener>();
    private boolean m_ForceInit = false;

    /**
     * Set once lazyInit starts; the setters that touch the combo boxes or cells check it first,
     * because those stay null until the build.
     */
    private boolean m_LazyInitDone = false;


    /**
     * Constructor.
     */
    public DatePicker() {
        this(Locale.getDefault(), false);
    }

    /**
     * Constructor.
     *
     * @param forceInit Force init SWING components
     */
    public DatePicker(boolean forceInit) {
        this(Locale.getDefault(), forceInit);
        m_ForceInit = forceInit;
    }

    /**
     * Leaves m_ForceInit false, so the build waits for a hierarchy change or setVisible; the given
     * year range is used as is.
     */
    public DatePicker(int minYear, int maxYear) {
        super(BoxLayout.Y_AXIS, null);
        m_Locale = Locale.getDefault();
        m_Calendar = Calendar.getInstance(m_Locale);

        m_MinYear = minYear;
        m_MaxYear = maxYear;
        createUI();
    }

    /**
     * Constructor.
     *
     * @param calendar Initial Calendar
     */
    public DatePicker(Calendar calendar) {
        this(Locale.getDefault(), calendar);
    }

    /**
     * Constructor.
     *
     * @param locale    Locale used to initialize internal UI components
     * @param forceInit Specifies if internal components will be initialized before the #DatePicker will be
     *                  made visible (immediately after constructor call is finished).
     *                  When false the internal components are initialized when the #DatePicker is added as
     *                  component to a visible Java container (Frame, Dialog, Panel, etc.). When
     *                  #DatePicker is creted in a non visible container and the  Swing LookAndFeel
     *                  is changed the #DatePicker must be reattached to a visible container.
     *                  When <code>forceInit</code> is true the #DatePicker will work correctly
     *                  even if is used inside components that are visible or not.
     */
    public DatePicker(Locale locale, boolean forceInit) {
        this(locale, Calendar.getInstance(locale), forceInit);
    }

    /**
     * Constructor.
     *
     * @param locale   Locale used to initialize internal UI components
     * @param calendar Initial calendar
     */
    public DatePicker(Locale locale, Calendar calendar) {
        this(locale, calendar, false);
    }

    /**
     * Constructor.
     *
     * @param locale   Locale used to initialize internal UI components
     * @param calendar Initial calendar
     */
    public DatePicker(Locale locale, Calendar calendar, boolean forceInit) {
        super(BoxLayout.Y_AXIS, null);
        m_Locale = locale;
        m_Calendar = calendar;
        m_MinYear = m_Calendar.get(Calendar.YEAR);
        m_MaxYear = m_MinYear + 15;

        m_ForceInit = forceInit;
        createUI();
    }

    public void setVisible(boolean visible) {
        // A widget placed in a container that never fires a hierarchy change is still built the
        // first time it is shown.
        if (visible && !(m_LazyInitDone)) {
            lazyInit();
        }
        super.setVisible(visible);
    }

    private void createUI() {
        if (m_ForceInit == true) {
            lazyInit();
        }
        else {
            addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if (m_LazyInitDone == false && m_Calendar != null) {
                        lazyInit();
                    }
                }
            });
        }
    }

    private void lazyInit() {
        // Set before building, so a hierarchy change or setVisible call during the build does not
        // start a second one.
        m_LazyInitDone = true;
        setLayout(new BorderLayout());

        // get current Date values
        m_Day = m_Calendar.get(Calendar.DAY_OF_MONTH);
        m_Month = m_Calendar.get(Calendar.MONTH);
        m_Year = m_Calendar.get(Calendar.YEAR);

        // month chooser
        m_MonthChooser = new JComboBox<String>();
        populateMonthChooser();
        // The initial selections are made before the action listeners are attached below;
        // otherwise they would call createCalendar while m_Days is still null.
        m_MonthChooser.setSelectedIndex(m_Month);
        m_MonthChooser.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        m_MonthChooser.setFocusable(false);
        m_MonthChooser.setMaximumRowCount(12);

        // year chooser
        m_YearChooser = new JComboBox();
        populateYearChooser();

        // A year outside the range shows the first year in the chooser, though m_Year keeps its
        // real value; with m_Year three above m_MinYear the index is 3.
        if (m_Year < m_MinYear || m_Year > m_MaxYear) {
            m_YearChooser.setSelectedIndex(0);
        }
        else {
            m_YearChooser.setSelectedIndex(m_Year - m_MinYear);
        }

        m_YearChooser.setFocusable(false);
        m_YearChooser.setMaximumRowCount(20);

        // Six weeks of seven cells cover any month: at most six blank leading cells plus 31 days
        // is 37.
        m_Days = new DayField[7 * 6];
        m_Weekdays = new DayField[7];

        // add action listeners
        m_MonthChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // month changed
                onMonthSelectionChanged();
            }
        });

        m_YearChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // year changed
                onYearSelectionChanged();
            }
        });

        // create north panel
        JPanel pnlNorth = new JPanel();
        pnlNorth.setLayout(new BoxLayout(pnlNorth, BoxLayout.X_AXIS));
        pnlNorth.add(m_MonthChooser);
        pnlNorth.add(Box.createVerticalGlue());
        pnlNorth.add(m_YearChooser);

        // create center panel
        JPanel pnlMain = new JPanel(new GridLayout(0, 7));

        // weekdays
        for (int i = 0; i < 7; i++) {
            // The seven header cells are added first so GridLayout's seven columns put them in the
            // top row, above the 42 day cells.
            m_Weekdays[i] = new DayField();
            m_Weekdays[i].setBackground(COLOR_MEDIUM_BLUE);
            m_Weekdays[i].setForeground(Color.WHITE);
            pnlMain.add(m_Weekdays[i]);
        }

        populateWeekDays();
        for (int i = 0; i < 7 * 6; i++) {
            m_Days[i] = new DayField(String.valueOf(i));

            // add listener
            m_Days[i].addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    DayField field = (DayField)e.getComponent();
                    onDayClicked(field);
                }

                public void mouseEntered(MouseEvent e) {
                    DayField field = (DayField)e.getComponent();
                    dayEntered(field);
                }

                public void mouseExited(MouseEvent e) {
                    DayField field = (DayField)e.getComponent();
                    dayExited(field);
                }
            });

            // add field
            pnlMain.add(m_Days[i]);
        }

        JPanel pnlDetailsBox = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        pnlDetailsBox.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        pnlDetailsBox.add(pnlNorth);
        pnlDetailsBox.add(pnlMain);

        add(pnlDetailsBox);

        // Fill the grid, then mark m_Day and commit it; updateDay(true) notifies listeners once on
        // the first build.
        createCalendar();
        updateDay(true);
    }

    private void createCalendar() {

        Calendar currentDate = Calendar.getInstance(m_Locale);
        currentDate.set(m_Year, m_Month, m_Day);

        // clone actual calendar
        Calendar cal = (Calendar)currentDate.clone();

        // get beginning of the week
        int bow = cal.getFirstDayOfWeek();

        // set day to 1
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // int previous month index
        int i = cal.get(Calendar.DAY_OF_WEEK) - bow;
        // Number of blank cells before day 1. With Monday (2) as the first day of the week, a
        // month starting on Wednesday (4) gives 2, and one starting on Sunday (1) gives -1, which
        // wraps to 6.
        if (i < 0) i += 7;

        // get rid of previous month
        for (int j = 0; j < i; j++) m_Days[j].setText("");

        // add one month
        cal.add(Calendar.MONTH, 1);

        // get time of next month
        Date end = cal.getTime();

        // subtract month again
        cal.add(Calendar.MONTH, -1);

        // get time
        Date act = cal.getTime();

        int number = 0;

        // Walks day by day from the 1st until the first instant of the next month, writing black
        // day numbers from cell i onward; a 30-day month starting at cell 2 fills cells 2 to 31.
        while (act.before(end)) {
            m_Days[i + number].setText(Integer.toString(number + 1));
            m_Days[i + number].setForeground(Color.BLACK);

            if (cal.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR) &&
                    currentDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            }

            // get new date
            number++;
            cal.add(Calendar.DAY_OF_MONTH, 1);
            act = cal.getTime();
        }

        // fill the rest with the next month
        int next = 1;
        for (int j = i + number; j < 6 * 7; j++) {
            m_Days[j].setText(Integer.toString(next++));
            m_Days[j].setForeground(Color.GRAY);
        }

        // clear selection
        unselectDay();

    }

    private void populateYearChooser() {
        if (m_YearChooser.getItemCount() > 0) {
            m_YearChooser.removeAllItems();
        }

        for (int i = m_MinYear; i <= m_MaxYear; i++) {
            m_YearChooser.addItem(new Integer(i));
        }
    }

    private void populateMonthChooser() {
        DateFormatSymbols dfs = new DateFormatSymbols(m_Locale);
        // getMonths returns 13 entries, the last one empty for Gregorian calendars, so the loop
        // below takes only 12.
        String[] monthNames = dfs.getMonths();

        if (m_MonthChooser.getItemCount() > 0) {
            m_MonthChooser.removeAllItems();
        }

        for (int i = 0; i < 12; i++) {
            m_MonthChooser.addItem(monthNames[i]);
        }

    }

    private void populateWeekDays() {
        DateFormatSymbols dfs = new DateFormatSymbols(m_Locale);
        // getShortWeekdays is indexed by Calendar's day constants 1 to 7, with index 0 unused, so
        // i + bow wraps past 7. With Monday (2) first, cells 0 to 5 take indexes 2 to 7 and cell 6
        // takes index 1; only the first letter is shown.
        String[] weekdays = dfs.getShortWeekdays();
        Calendar cal = Calendar.getInstance(m_Locale);
        int bow = cal.getFirstDayOfWeek();

        for (int i = 0; i < 7; i++) {
            if (i + bow <= 7) {
                m_Weekdays[i].setText(weekdays[i + bow].substring(0, 1));
            }
            else {
                m_Weekdays[i].setText(weekdays[i + bow - 7].substring(0, 1));
            }
        }
    }


    private void onDayClicked(DayField field) {
        // Blank leading cells are ignored. A gray next-month cell sets m_Day to its number, and
        // updateDay then marks the current month's cell with that number.
        if (!field.getText().equals("")) {
            m_Day = Integer.parseInt(field.getText());
            updateDay(true);

            // refresh background
            field.setBackground(COLOR_BACKGROUND);
        }
    }

    private void dayEntered(DayField field) {
        field.setBackground(COLOR_SELECTION);
    }

    private void dayExited(DayField field) {
        field.setBackground(COLOR_BACKGROUND);
    }

    private void onMonthSelectionChanged() {
        m_Month = m_MonthChooser.getSelectedIndex();
        createCalendar();
        // Browsing only redraws the grid, which clears the mark; the mark comes back, without an
        // event, only when the shown month and year equal the committed date.
        if (m_Month == m_Calendar.get(Calendar.MONTH) && m_Year == m_Calendar.get(Calendar.YEAR)) {
            updateDay(false);
        }
    }

    private void onYearSelectionChanged() {
        // Emptying or refilling the list in populateYearChooser fires this with nothing selected;
        // the check keeps a null item from being unboxed, and m_Year keeps its old value.
        if (m_YearChooser.getSelectedIndex() > -1) {
            m_Year = (Integer)m_YearChooser.getSelectedItem();
        }
        createCalendar();
        if (m_Month == m_Calendar.get(Calendar.MONTH) && m_Year == m_Calendar.get(Calendar.YEAR)) {
            updateDay(false);
        }
    }


    private void updateDay(boolean fireEvent) {
        for (int i = 0; i < 7 * 6; i++) {
            // Matches by text starting from cell 0; leading cells are blank, so a current-month
            // cell always comes before a gray cell with the same number.
            if (m_Days[i].getText().equals(Integer.toString(m_Day))) {

                // unselect old field
                if (m_SelectedDayField != null) {
                    m_SelectedDayField.setBorder(BorderFactory.createEmptyBorder());
                    m_SelectedDayField.setFont(FONT_UNSELECTED);
                }
                m_Days[i].setBorder(BorderFactory.createMatteBorder(2, 1, 2, 1, COLOR_DARK_BLUE));
                m_Days[i].setFont(FONT_SELECTED);
                m_SelectedDayField = m_Days[i];
                break;
            }
        }
        if (fireEvent == true) {
            // The clone is taken before set, so listeners receive separate old and new values.
            m_PrevCalendar = (Calendar)m_Calendar.clone();
            m_Calendar.set(m_Year, m_Month, m_Day);
            fireDateChangedEvent();
        }
    }

    private void unselectDay() {
        if (m_SelectedDayField != null) {
            m_SelectedDayField.setBorder(BorderFactory.createEmptyBorder());
            m_SelectedDayField.setFont(FONT_UNSELECTED);
            m_SelectedDayField = null;
        }
    }

    public void addDateChangedListener(DateChangedListener l) {
        m_Listeners.add(l);
    }

    public void removeDateChangedListener(DateChangedListener l) {
        m_Listeners.remove(l);
    }

    private void fireDateChangedEvent() {
        DateChangedEvent event = new DateChangedEvent(this, m_Calendar, m_PrevCalendar);
        for (DateChangedListener l : m_Listeners) {
            try {
                // An exception from one listener is dropped, so the remaining listeners are still
                // called.
                l.dateChanged(event);
            }
            catch (Exception ex) {
            }
        }
    }

    public String getName() {
        return "DatePicker";
    }


    public void setMaxYear(int maxYear) {
        m_MaxYear = maxYear;
        if (m_LazyInitDone) {
            // Repopulating changes the selection. setSelectedItem restores the old year when it is
            // still in the new range, then updateDay marks m_Day again without an event.
            Object oldSelection = m_YearChooser.getSelectedItem();
            populateYearChooser();
            m_YearChooser.setSelectedItem(oldSelection);
            updateDay(false);
        }
    }

    public void setMinYear(int minYear) {
        m_MinYear = minYear;
        if (m_LazyInitDone) {
            Object oldSelection = m_YearChooser.getSelectedItem();
            populateYearChooser();
            m_YearChooser.setSelectedItem(oldSelection);
            updateDay(false);
        }
    }

    public void setCalendar(Calendar cal) {
        setCalendar(cal, true);
    }

    public void setCalendar(Calendar cal, boolean eventFire) {
        m_Year = cal.get(Calendar.YEAR);
        // With m_Enforce, a year below the range becomes January 1 of m_MinYear and a year above
        // it becomes December 31 of m_MaxYear (month 11, as months count from 0).
        if (m_Year < m_MinYear && m_Enforce) {
            m_Year = m_MinYear;
            m_Month = 0;
            m_Day = 1;
        }
        else if (m_Year > m_MaxYear && m_Enforce) {
            m_Year = m_MaxYear;
            m_Month = 11;
            m_Day = 31;
        }
        else {
            m_Month = cal.get(Calendar.MONTH);
            m_Day = cal.get(Calendar.DAY_OF_MONTH);
        }
        // After the build, the grid and choosers are redrawn first; then updateDay marks the day
        // and commits it if eventFire is set.
        if (m_LazyInitDone) {
            createCalendar();
            m_MonthChooser.setSelectedIndex(m_Month);
            // The index check leaves the year chooser alone when m_Enforce is off and the year
            // lies outside the list.
            final int yearIdx = m_Year - m_MinYear;
            if (yearIdx >= 0 && yearIdx < m_YearChooser.getItemCount()) {
                m_YearChooser.setSelectedIndex(yearIdx);
            }
            updateDay(eventFire);
        }
        else {
            // Before the build only m_Calendar can change; lazyInit later reads the shown date
            // from it.
            if (eventFire == true) {
                m_PrevCalendar = (Calendar)m_Calendar.clone();
                m_Calendar.set(m_Year, m_Month, m_Day);
                fireDateChangedEvent();
            }
        }
    }

    public void setDate(Date dt) {
        Calendar cal = Calendar.getInstance(m_Locale);
        cal.setTime(dt);
        setCalendar(cal);
    }

    public void setDate(Date dt, boolean eventFire) {
        Calendar cal = Calendar.getInstance(m_Locale);
        cal.setTime(dt);
        setCalendar(cal, eventFire);
    }

    /**
     * Overrides Component.setLocale without calling it, so getLocale returns this stored value;
     * names are refreshed only once the widget is built.
     */
    public void setLocale(Locale locale) {
        m_Locale = locale;
        if (m_LazyInitDone) {
            populateMonthChooser();
            populateWeekDays();
        }
    }

    public int getMaxYear() {
        return m_MaxYear;
    }

    public int getMinYear() {
        return m_MinYear;
    }

    /**
     * Returns the internal instance, not a copy, so changes the caller makes are not shown in the
     * grid and fire no event.
     */
    public Calendar getCalendar() {
        return m_Calendar;
    }

    /**
     * Formats the committed m_Calendar, not the month being browsed, in the MEDIUM style of
     * m_Locale.
     */
    public String getDateShort() {
        Date dt = m_Calendar.getTime();
        return DateFormat.getDateInstance(DateFormat.MEDIUM, m_Locale).format(dt).toString();

    }

    public Locale getLocale() {
        return m_Locale;
    }


    class DayField extends JLabel {

        DayField() {
            super();
            init();
        }

        DayField(String text) {
            super(text);
            init();
        }

        void init() {
            setHorizontalAlignment(JLabel.CENTER);
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 6));
            // Opaque so the header, hover and click background colors are painted; a JLabel is
            // transparent by default.
            setOpaque(true);
        }
    }
}
