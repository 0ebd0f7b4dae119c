/*
 * Shows a tree-structured treatment plan as a table whose first column is drawn by a JTree
 * renderer, with the other columns holding per-node values such as prognosis, cost estimate,
 * phase, completion date and a completed flag. The constructor takes the tree, wraps its model in
 * a TreeTableModelAdapter and shares one selection model between tree and table, so table row n
 * and tree row n always refer to the same node. Every renderer and editor maps its row back to a
 * node through tree.getPathForRow(row) and decides its look or whether editing is allowed by the
 * node's type and its canSet… checks. Header clicks re-sort through the adapter. Two mouse
 * adapters share firstMouseEvent to start drag and drop themselves, and the constructor orders the
 * listeners so the drag adapter sees each press first.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DatePicker;

import sytavio.txplan.datamodel.GroupSurface;
import sytavio.txplan.datamodel.GroupTooth;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.PlanSummary;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

/**
 * A table whose TreeTableModel-class column is painted and edited through the tree, while the
 * other columns use the renderers and editors installed below; the tree's row height is kept equal
 * to the table's so the rows line up.
 */
public class JTreeTable extends JTable {
    /**
     * Press event recorded by DnDMouseAdapter and read by DnDMouseMotionAdapter; null means no
     * drag is pending, and it is cleared on release or once a drag has been exported.
     */
    MouseEvent firstMouseEvent = null;
    /**
     * Renderer tree that also acts as the row-to-node lookup for every renderer and editor here,
     * which assumes it has a path for each visible table row.
     */
    protected TreeTableCellRenderer tree;
    /**
     * Phase combo items for column 3 when setPhaseNames(true) is called; the last all-space entry
     * lets the user pick a blank phase.
     */
    String phaseValuesOrtho[] = {"I", "II", "Ret", "n/a", "   "};
    /**
     * Default phase combo items, used by the constructor and by setPhaseNames(false).
     */
    String phaseValues[] = {"I", "II", "III", "n/a", "   "};

    /**
     * Besides installing the model, links a TreeTableModelAdapter's inner tree-table model back to
     * this table. The constructor calls super.setModel directly, so this back-link is made only
     * when a model is set later through this method.
     */
    public void setModel(TableModel model) {
        super.setModel(model);
        if (model instanceof TreeTableModelAdapter) {
            ((TreeTableModelAdapter) model).treeTableModel.setTreeTable(this);
        }
    }

    /**
     * The tree's model must be a TreeTableModel because it is cast when building the adapter. The
     * order matters: the listeners are set up first, then the model, then the shared selection,
     * renderers and editors, and finally the per-column setup, which reads the column model
     * created from the adapter.
     */
    public JTreeTable(TreeTableCellRenderer tree) {
        super();
        //Tree bestimmen
        this.tree = tree;
        // Back reference so the renderer tree can reach this table.
        tree.m_TreeTable = this;
        // Swing's own drag gesture is turned off; the two DnD adapters decide when a drag begins,
        // using a 5-pixel threshold.
        setDragEnabled(false); // we handle it ourselves

        DnDMouseAdapter dnDMouseAdapter = new DnDMouseAdapter();
        addMouseListener(dnDMouseAdapter);
        addMouseMotionListener(new DnDMouseMotionAdapter());

        // re-add all other listeners so the DnD listener is notified first
        MouseListener[] mouseListeners = getMouseListeners();
        // Removing and re-adding each of the other listeners moves them behind the drag adapter in
        // notification order, so firstMouseEvent is already set when they handle the same press.
        for (int i = 0; i < mouseListeners.length; i++) {
            if (mouseListeners[i] != dnDMouseAdapter) {
                removeMouseListener(mouseListeners[i]);
                addMouseListener(mouseListeners[i]);
            }
        }

        //Model
        super.setModel(new TreeTableModelAdapter((TreeTableModel) tree.getModel(), this.tree));

        // A single DefaultTreeSelectionModel subclass holds both the tree's path selection and its
        // inherited list selection model; the table uses that list model, so choosing a table row
        // updates the tree path through ListSelectionHandler.
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        this.tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());
        // Both models are limited to one row or path, so at most one node is selected at a time.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        setSelectionBackground(LAFConstants.TAB_BLUE);

        //that gets the tree specific cell editor, so that mouse clicks work - select rows etc.
        setDefaultRenderer(TreeTableModel.class, this.tree);
        // The tree column's editor; updateUI replaces it so that it refers to the tree's current
        // renderer.
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

        ((TreeTableCellEditor) getDefaultEditor(TreeTableModel.class)).setClickCountToStart(1);

        //This is for the String-Field in the description
        setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

            // Renderer for String columns. It starts from the default label, adds a black top rule
            // for a PlanSummary row and a padded dark-gray rule for an OptionDivider row, and,
            // only when unselected, colours the background by node type: gray for Option, Visit or
            // phase-title rows, a light blue tint for a Treatment without m_TParent, and white for
            // all others.
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The table row index is used directly as a tree row, which works because both
                // show the same rows; a row without a tree path would fail here.
                Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                // DefaultTableCellRenderer resets its border on every call, so a border set here
                // affects only this cell.
                if (path instanceof PlanSummary && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                }
                //Optionen Trennen
                if (path instanceof OptionDivider && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 0, 0, 0),
                            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)));
                }
                // Selected rows keep the selection colours that the default renderer already
                // applied.
                if (!isSelected) {
                    boolean isPhaseRenderer = false;
                    // Define, if we need to paint the component background colored
                    // or not.
                    if (path instanceof String) {
                        // Phase-title rows are plain String nodes. The text is compared with the
                        // titles of phases 1 to 3 for the current static m_IsShort and m_PlanType,
                        // after dropping a leading "<approved>" marker of 10 characters; for
                        // example "<approved>" followed by a phase title reduces to that title and
                        // still matches.
                        String testPath = (String) path;
                        //<approved> Flag entfernen
                        if (testPath.startsWith("<approved>")) {
                            testPath = testPath.substring(10, testPath.length());
                        }
                        if (testPath.equals(Node.intToPhaseTitle(1, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(2, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(3, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                    }
                    // The casts to JLabel hold because DefaultTableCellRenderer returns itself,
                    // and it is a JLabel.
                    if (path instanceof Option || path instanceof Visit || isPhaseRenderer) {
                        ((JLabel) r).setBackground(new Color(235, 235, 235));
                    } else if (path instanceof Treatment) {
                        // A Treatment whose m_TParent is null is a top-level treatment and gets
                        // the tint; child treatments stay white.
                        if (((Treatment) path).m_TParent == null) {
                            ((JLabel) r).setBackground(new Color(235, 235, 255));
                        } else {
                            ((JLabel) r).setBackground(Color.WHITE);
                        }

                    } else {
                        ((JLabel) r).setBackground(Color.WHITE);
                    }
                }
                return r;
            }
        });

        //this is the choise of the phase
        setDefaultRenderer(JComboBox.class, new DefaultTableCellRenderer() {

            // Renderer for cells whose column class is JComboBox; it applies the same border and
            // background rules as the String renderer to the plain label.
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                if (path instanceof PlanSummary && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                }
                //Optionen Trennen
                if (path instanceof OptionDivider && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 0, 0, 0),
                            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)));
                }
                if (!isSelected) {
                    boolean isPhaseRenderer = false;
                    // Define, if we need to paint the component background colored
                    // or not.
                    if (path instanceof String) {
                        String testPath = (String) path;
                        //<approved> Flag entfernen
                        if (testPath.startsWith("<approved>")) {
                            testPath = testPath.substring(10, testPath.length());
                        }
                        if (testPath.equals(Node.intToPhaseTitle(1, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(2, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(3, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                    }
                    if (path instanceof Option || path instanceof Visit || isPhaseRenderer ) {
                        ((JLabel) r).setBackground(new Color(235, 235, 235));
                    } else if (path instanceof Treatment) {
                        if (((Treatment) path).m_TParent == null) {
                            ((JLabel) r).setBackground(new Color(235, 235, 255));
                        } else {
                            ((JLabel) r).setBackground(Color.WHITE);
                        }

                    } else {
                        ((JLabel) r).setBackground(Color.WHITE);
                    }
                }
                return r;
            }
        });


        //Cell-Render ist aufgrund des TextFields  nötig
        setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
            // Renderer for Boolean cells. It builds a new centred panel on each call and adds a
            // checkbox only when the row's node is a Node whose canSetCompleted() is true, so
            // other rows show an empty cell. Unlike the label renderers, Option and Visit rows
            // stay white here; only phase titles turn gray and parentless treatments take the blue
            // tint.
            public Component getTableCellRendererComponent(final JTable table, final Object v, boolean isSelected, boolean hasFocus, final int row, final int column) {
                Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                boolean isPathNode = true;
                if (!(path instanceof Node)) {
                    isPathNode = false;
                } else {
                    if (!((Node) path).canSetCompleted()) {
                        isPathNode = false;
                    }
                }

                // The cell bounds including intercell spacing, used to size the panel to the full
                // cell.
                final Rectangle r = table.getCellRect(row, column, true);
                JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
                    //präauflage um 1 erhöhen, da es sonst unten aus dem Container hängt.
                    public Insets getInsets() {
                        Insets i = super.getInsets();
                        i.top--;
                        return i;
                    }
                };
                if (isPathNode) {
                    JCheckBox jcb = new JCheckBox();
                    // A null value leaves the box unchecked; any other value must be a Boolean.
                    if (v != null) {
                        jcb.setSelected((Boolean) v);
                    }
                    p.add(jcb);
                }
                p.setSize(r.width, r.height);
                if (path instanceof PlanSummary) {
                    p.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                }
                //Optionen Trennen
                if (path instanceof OptionDivider) {
                    p.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 0, 0, 0),
                            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)));
                }
                // White is the base colour; each later assignment overrides it, and the selection
                // colour is applied last so it always wins.
                p.setBackground(Color.WHITE);
                boolean isPhaseRenderer = false;
                // Define, if we need to paint the component background colored
                // or not.
                if (path instanceof String) {
                    String testPath = (String) path;
                    //<approved> Flag entfernen
                    if (testPath.startsWith("<approved>")) {
                        testPath = testPath.substring(10, testPath.length());
                    }
                    if (testPath.equals(Node.intToPhaseTitle(1, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                        isPhaseRenderer = true;
                    }
                    if (testPath.equals(Node.intToPhaseTitle(2, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                        isPhaseRenderer = true;
                    }
                    if (testPath.equals(Node.intToPhaseTitle(3, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                        isPhaseRenderer = true;
                    }
                }
                if (isPhaseRenderer) {
                    p.setBackground(new Color(235, 235, 235));
                }
                if (path instanceof Treatment) {
                    //Hautpbehandlungen
                    if (((Treatment) path).m_TParent == null) {
                        p.setBackground(new Color(235, 235, 255));
                    }
                }
                if (isSelected) {
                    p.setBackground(table.getSelectionBackground());
                }
                return p;
            }
        });

        //Date
        setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {
            // Date values are formatted in the default locale's SHORT date style before the
            // default renderer shows them as text; non-Date values pass through unchanged. The
            // borders and backgrounds then follow the same rules as the String renderer.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                //Anzeigeformat des Datums bestimmen
                if (value instanceof Date) {
                    value = DateFormat.getDateInstance(DateFormat.SHORT).format((Date) value);
                }
                Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                if (path instanceof PlanSummary && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                }
                //Optionen Trennen
                if (path instanceof OptionDivider && r instanceof JLabel) {
                    ((JLabel) r).setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 0, 0, 0),
                            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)));
                }

                if (!isSelected) {
                    boolean isPhaseRenderer = false;
                    // Define, if we need to paint the component background colored
                    // or not.
                    if (path instanceof String) {
                        String testPath = (String) path;
                        //<approved> Flag entfernen
                        if (testPath.startsWith("<approved>")) {
                            testPath = testPath.substring(10, testPath.length());
                        }
                        if (testPath.equals(Node.intToPhaseTitle(1, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(2, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                        if (testPath.equals(Node.intToPhaseTitle(3, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType))) {
                            isPhaseRenderer = true;
                        }
                    }
                    if (path instanceof Option || path instanceof Visit || isPhaseRenderer) {
                        ((JLabel) r).setBackground(new Color(235, 235, 235));
                    } else if (path instanceof Treatment) {
                        //Hautpbehandlungen
                        if (((Treatment) path).m_TParent == null) {
                            ((JLabel) r).setBackground(new Color(235, 235, 255));
                        } else {
                            ((JLabel) r).setBackground(Color.WHITE);
                        }

                    } else {
                        ((JLabel) r).setBackground(Color.WHITE);
                    }
                }
                return r;
            }
        });
        //Nötig um das Textfield schon mit einem Klick zu zeigen
        ((DefaultCellEditor) getDefaultEditor(String.class)).setClickCountToStart(1);

        // A keystroke on a cell hands focus to the editor component that it starts.
        setSurrendersFocusOnKeystroke(true);
        // Remove the grid
        setShowGrid(false);
        // With no grid and zero spacing the rows touch, and the PlanSummary and OptionDivider
        // borders act as the only separators.
        setIntercellSpacing(new Dimension(0, 0));
        //Zeilenhöhe
        setRowHeight(19);
        //add the combo box string
        String prognosisValues[] = {"good", "fair", "guarded", "poor", "unknown", "   "};

        //configure the colum editing and rendereing
        TableColumnModel columnModel = getColumnModel();
        // The cast holds because the constructor installed a TreeTableModelAdapter just above.
        TreeTableModelAdapter tableModel = (TreeTableModelAdapter) getModel();
        int cols = columnModel.getColumnCount();
        // Editors and widths are chosen by column position first (0 tree, 1 prognosis combo, 2
        // text, 3 phase combo, 4 date, 5 checkbox), then by column class: any Date column gets a
        // MyDateEditor and any Boolean column a MyCheckBoxEditor, replacing the editor chosen by
        // position.
        for (int i = 0; i < cols; i++) {
            //column 0 = tree
            if (i == 0) {
                // These are preferred widths only; the actual widths still follow the table's
                // auto-resize mode.
                columnModel.getColumn(i).setPreferredWidth(360);
            }
            if (i == 1) {
                //Wir brauchen JComboBox, damit der Tree erkennt, dass es eine ComboBox ist
                columnModel.getColumn(i).setPreferredWidth(60);
                // Prognosis choices; the combo editor refuses rows whose node can set neither
                // prognosis nor phase.
                columnModel.getColumn(i).setCellEditor(new MyComboBoxEditor(prognosisValues));
            }
            if (i == 2) {
                columnModel.getColumn(i).setPreferredWidth(100);
                // Free-text editor for column 2, allowed only on nodes that can take a cost
                // estimate.
                columnModel.getColumn(i).setCellEditor(new MyStringEditor());
            }
            if (i == 3) {
                //Wir brauchen JComboBox, damit der Tree erkennt, dass es eine ComboBox ist
                columnModel.getColumn(i).setPreferredWidth(40);
                // setPhaseNames later swaps this editor for one holding the ortho or default phase
                // list.
                columnModel.getColumn(i).setCellEditor(new MyComboBoxEditor(phaseValues));
            }
            //date editor
            class MyDateEditor extends DefaultCellEditor implements DateChangedListener {

                /**
                 * One picker per editor instance; its year range is fixed when the editor is
                 * built.
                 */
                DatePicker m_DatePicker = new DatePicker();
                /**
                 * Created on the first call to showDialog. stopCellEditing, cancelCellEditing and
                 * getCellEditorValue all hide it, so they expect an editor component to have been
                 * shown first.
                 */
                JDialog m_Dialog;
                /**
                 * Last editor component returned; focus moving to it does not close the popup.
                 */
                Component m_C;
                /**
                 * Column whose header rectangle places the popup on screen.
                 */
                int m_Col;

                /**
                 * A black-bordered text field that starts editing on one click. If the editor is
                 * built in year Y, the picker offers years Y to Y+10.
                 */
                public MyDateEditor(int col) {
                    super(new JTextField());
                    ((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(Color.black));
                    m_Col = col;
                    setClickCountToStart(1);
                    m_DatePicker.setMinYear(Calendar.getInstance().get(Calendar.YEAR));
                    m_DatePicker.setMaxYear(Calendar.getInstance().get(Calendar.YEAR) + 10);
                    m_DatePicker.setBorder(BorderFactory.createLineBorder(Color.black));
                    m_DatePicker.setFocusable(true);
                }

                /**
                 * Writes the picked date into the text field in the default (MEDIUM) date style;
                 * if the popup is showing it is hidden and the edit is committed, and
                 * getCellEditorValue then parses that text back into a Date.
                 */
                public void dateChanged(DateChangedEvent evt) {
                    //Rundet es und zeigt es in der Liste an.
                    Date d = evt.getDate().getTime();
                    String s = DateFormat.getDateInstance().format(d);
                    ((JTextField) getComponent()).setText(s);

                    if (m_Dialog.isVisible()) {
                        m_Dialog.setVisible(false);
                        stopCellEditing();
                    }
                }

                /**
                 * Returns null, meaning no editor, unless the row's node is a Node with
                 * canSetCompletion(). Otherwise it shows the date as text, sets the picker to that
                 * date, pops up the picker beside the cell and listens for picks.
                 */
                @Override
                public Component getTableCellEditorComponent(JTable table,
                        Object value, boolean isSelected, int row, int column) {
                    Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                    if (!(path instanceof Node)) {
                        return null;
                    }
                    if (!((Node) path).canSetCompletion()) {
                        return null;
                    }

                    // This text is shown only when the value is neither null nor a Date.
                    String v = "what";
                    // A cell without a date opens on the current date.
                    if (value == null) {
                        value = new Date();
                    }
                    if (value instanceof Date) {
                        v = DateFormat.getDateInstance().format((Date) value);
                    }
                    // The formatted text is passed on, so the text field shows the date rather
                    // than Date.toString().
                    m_C = super.getTableCellEditorComponent(table, v, isSelected, row, column);

                    if (value instanceof Date) {
                        Date d = (Date) value;
                        //Rundet das Datum
                        m_DatePicker.setDate(d);
                        // The popup is shown before this editor is registered as the picker's
                        // listener.
                        showDialog(table, row);
                        m_DatePicker.addDateChangedListener(this);
                    }
                    return m_C;
                }

                /**
                 * super.stopCellEditing reads getCellEditorValue and notifies the table; the popup
                 * is then hidden, and true is returned whatever super reports.
                 */
                public boolean stopCellEditing() {
                    super.stopCellEditing();
                    m_Dialog.setVisible(false);
                    return true;
                }

                /**
                 * The popup is hidden along with the cancelled edit.
                 */
                public void cancelCellEditing() {
                    super.cancelCellEditing();
                    m_Dialog.setVisible(false);
                }

                /**
                 * Blank text gives null, which clears the date. Otherwise the text is parsed in
                 * the default date style; if parsing fails, the picker's current date is returned
                 * instead, so typing something unparsable keeps the picked date.
                 */
                @Override
                public Object getCellEditorValue() {
                    m_Dialog.setVisible(false);
                    String v = ((JTextField) getComponent()).getText();
                    if (v.trim().length() < 1) {
                        return null;
                    }
                    Date d = m_DatePicker.getCalendar().getTime();
                    try {
                        d = DateFormat.getDateInstance().parse(v);
                    } catch (ParseException e) {
                    }
                    return d;
                }

                /**
                 * On first use this builds an undecorated, always-on-top, non-modal dialog around
                 * the picker, owned by the root window, which must be a JFrame. It also registers
                 * a global focus listener that closes the popup and commits the edit. On every
                 * call it positions the dialog beside the edited cell and shows it.
                 */
                private void showDialog(JTable table, int row) {
                    if (m_Dialog == null) {
                        // we dont have a dialog yet!  Create it now.
                        JFrame window = (JFrame) SwingUtilities.getRoot(JTreeTable.this);
                        // Being non-modal, the dialog leaves the table and the rest of the frame
                        // responsive while it is open.
                        m_Dialog = new JDialog(window, false);
                        m_Dialog.getContentPane().add(m_DatePicker);
                        m_Dialog.setUndecorated(true);
                        m_Dialog.setAlwaysOnTop(true);
                        // Packing first gives the dialog the preferred size used for positioning
                        // below.
                        m_Dialog.pack();

                        KeyboardFocusManager kfm;
                        kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

                        // Registered only once, because creation is guarded by the null check;
                        // nothing here ever removes it from the global focus manager.
                        kfm.addPropertyChangeListener(new PropertyChangeListener() {

                            public void propertyChange(PropertyChangeEvent evt) {
                                // Only changes of focus owner matter; a null new owner, when focus
                                // leaves the application, is ignored.
                                if ("focusOwner".equals(evt.getPropertyName())) {
                                    Object o = evt.getNewValue();
                                    if (o != null) {
                                        Component newFocus = (Component) evt.getNewValue();
                                        // Focus staying in the popup, the picker, the editor, any
                                        // JButton, any TreeTableCellRenderer, this table, the text
                                        // field or the tree keeps the popup open; focus anywhere
                                        // else hides it and commits the edit.
                                        if (SwingUtilities.getRoot(newFocus) != m_Dialog
                                                && newFocus != m_DatePicker
                                                && newFocus != m_C
                                                && !(newFocus instanceof javax.swing.JButton)
                                                && !(newFocus instanceof sytavio.txplan.TreeTableCellRenderer)
                                                && newFocus != JTreeTable.this
                                                && newFocus != getComponent()
                                                && newFocus != getTree()) {
                                            if (m_Dialog.isVisible()) {
                                                // Here we can close the popup

                                                m_Dialog.setVisible(false);
                                                stopCellEditing();
                                            }

                                        }
                                    }
                                }
                            }
                        });
                    }//Ende Create

                    // The popup's right edge lines up with the right edge of the column, and its
                    // top sits 7 pixels above the computed row position.
                    Dimension d = m_Dialog.getPreferredSize();
                    Rectangle r = table.getTableHeader().getHeaderRect(m_Col);
                    // Assumes that every row has the table's row height, which is set uniformly
                    // here.
                    int rowTop = table.getRowHeight() * row;
                    //Wo soll es hin
                    Point pos = table.getLocationOnScreen();
                    pos.x += r.x + r.width;
                    pos.y += r.y + r.height + rowTop;

                    // Example: table at screen (100, 200), header rect x=520 width=80 height=20,
                    // row 3 at height 19 gives pos (700, 277), so dw = 700 minus the dialog width
                    // and dy = 270. On a 1080-pixel screen a 200-pixel dialog at dy 950 would
                    // overflow, so it moves up to 880 and 80 pixels further left.
                    int dw = pos.x - d.width;
                    int dy = pos.y - 7;
                    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
                    // Make sure the date chooser doesnt show ourside the screen rect.
                    // if it falls off the bottom of the screen then show it left of the
                    // column instead of right.
                    if (dy + d.height >= s.height) {
                        // move it left of column
                        dy = s.height - d.height;
                        dw -= r.width;
                    }
                    m_Dialog.setLocation(dw, dy);
                    m_Dialog.setVisible(true);
                }
            }
            // This editor places its popup by the header of column 4.
            if (i == 4) {
                columnModel.getColumn(i).setPreferredWidth(80);
                columnModel.getColumn(i).setCellEditor(new MyDateEditor(i));
            }
            class MyCheckBoxEditor extends DefaultCellEditor {

                /**
                 * Checkbox of the current edit; null when the row cannot be completed, in which
                 * case getCellEditorValue returns false.
                 */
                private JCheckBox m_Box;

                /**
                 * The JCheckBox given to super is not what the table shows;
                 * getTableCellEditorComponent returns its own panel, and the value is read from
                 * m_Box.
                 */
                public MyCheckBoxEditor() {
                    super(new JCheckBox());
                }

                /**
                 * Builds a panel like the Boolean renderer, with a checkbox only for a Node whose
                 * canSetCompleted() is true. The box is first set to the inverse of the cell
                 * value, and a task queued on the event thread flips it once more. The edited
                 * value is whatever state the box holds when editing stops.
                 */
                @Override
                public Component getTableCellEditorComponent(final JTable table,
                        Object value, boolean isSelected, final int row, final int column) {


                    Object path = JTreeTable.this.tree.getPathForRow(row).getLastPathComponent();
                    boolean isPathNode = true;
                    if (!(path instanceof Node)) {
                        isPathNode = false;
                    } else {
                        if (!((Node) path).canSetCompleted()) {
                            isPathNode = false;
                        }
                    }

                    final Rectangle r = table.getCellRect(row, column, true);
                    JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
                        //präauflage um 1 erhöhen, da es sonst unten aus dem Container hängt.
                        public Insets getInsets() {
                            Insets i = super.getInsets();
                            i.top--;
                            return i;
                        }
                    };
                    m_Box = null;
                    if (isPathNode) {
                        m_Box = new JCheckBox();
                        // Example: for a value of true the box is set false now and becomes true
                        // again when the queued flip runs; for null it starts false and the flip
                        // makes it true.
                        if (value != null) {
                            //nichts genehmigen
                            m_Box.setSelected(!((Boolean) value).booleanValue());
                        }
                        p.add(m_Box);
                        //Vertausche die Checkbox, dass es wieder in den ursprünglichen Zustand zurückspringt
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                m_Box.setSelected(!m_Box.isSelected());
                            }
                        });
                    }
                    p.setSize(r.width, r.height);
                    if (path instanceof PlanSummary) {
                        p.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                    }
                    //Optionen Trennen
                    if (path instanceof OptionDivider) {
                        p.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 0, 0, 0),
                            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)));
                    }
                    // The editor panel always uses the selection background, whatever the row's
                    // node type.
                    p.setBackground(table.getSelectionBackground());
                    return p;
                }

                /**
                 * Returns a Boolean from the box's state, or false when there is no box.
                 */
                public Object getCellEditorValue() {
                    if (m_Box == null) {
                        return new Boolean(false);
                    }
                    if (m_Box.isSelected()) {
                        return new Boolean(true);
                    }
                    return new Boolean(false);
                }
            }
            //boolean
            if (i == 5) {
                columnModel.getColumn(i).setPreferredWidth(40);
                columnModel.getColumn(i).setCellEditor(new MyCheckBoxEditor());
            }
            // Choosing by class overrides the positional editor; every Date column placed here
            // positions its popup by column 4's header.
            Class c = tableModel.getColumnClass(i);
            if (c == Date.class) {
                columnModel.getColumn(i).setCellEditor(new MyDateEditor(4));
            }
            if (c == Boolean.class) {
                columnModel.getColumn(i).setCellEditor(new MyCheckBoxEditor());
            }
        }
        //	Fehlende Spalten rekonstruieren
        for (int i = 0; i < cols; i++) {
            // A column slot that reads as null gets a new TableColumn for model index i, appended
            // to the end of the column model.
            if (columnModel.getColumn(i) == null) {
                columnModel.addColumn(new TableColumn(i));
            }
        }

        JTableHeader header = getTableHeader();
        header.setUpdateTableInRealTime(true);
        class ColumnListener extends MouseAdapter {

            /**
             * A header press re-sorts unless the model has fewer than 2 rows or refuses sorting.
             * Clicking the current sort column toggles the direction, and clicking another makes
             * it the sort column; for example, when sorted on column 2, clicking column 2 again
             * flips the direction, while clicking column 3 switches the sort to column 3.
             */
            public void mousePressed(MouseEvent e) {
                TreeTableModelAdapter model = (TreeTableModelAdapter) getModel();

                // don't bother if there is nothing to sort
                if (model == null || model.getRowCount() < 2 || !model.canSort()) {
                    return;
                }

                TableColumnModel columnModel = getColumnModel();
                // Converts the click's x to a view column and then to its model index.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                TableColumn tableColumn = columnModel.getColumn(viewColumn);
                int ndxcol = tableColumn.getModelIndex();

                if (ndxcol < 0) // ignore request when something bogus is clicked
                {
                    return;
                }

                if (model.getSortCol() == ndxcol) {
                    model.toggleSortAsc();
                } else {
                    model.setSortCol(ndxcol);
                }

                // Need to update every columns header here since there is no
                // method to find which column has the header currently
                // sorted on, and if we just update the current ones then a
                // column that was previously sorted won't remove it's icon.

                int k = model.getColumnCount();
                // Runs over the model's column count but indexes view columns; this lines up
                // because column reordering is turned off below and every model column has a view
                // column.
                for (int i = 0; i < k; i++) {
                    TableColumn tc = columnModel.getColumn(i);
                    int modelcol = tc.getModelIndex();

                    // Any header renderer already set is assumed to be a JLabel; a new
                    // DefaultTableCellRenderer always is one.
                    JLabel l = (JLabel) tc.getHeaderRenderer();
                    if (l == null) {
                        tc.setHeaderRenderer(new DefaultTableCellRenderer());
                        l = (JLabel) tc.getHeaderRenderer();
                        if (l == null) {
                            System.out.println("renderer is null");
                        } else {
                            Icon ic = model.getColumnIcon(modelcol);
                            l.setIcon(ic);
                        }
                    } else {
                        Icon ic = model.getColumnIcon(modelcol);
                        l.setIcon(ic);
                    }
                }
                getTableHeader().repaint();
                // The data is sorted after the header icons are updated, then a whole-table change
                // event makes the table re-read every row, and the table repaints.
                model.sortData();
                tableChanged(new TableModelEvent(model));
                repaint();
            }
        }

        header.addMouseListener(new ColumnListener());
        // With reordering off, view column i stays model column i, which the positional editors,
        // setPhaseNames' column 3 and the date popup's header column all rely on.
        header.setReorderingAllowed(false);
    }

    /**
     * Replaces the phase editor in column 3, using phaseValuesOrtho when ortho is true, for
     * example I, II, Ret, n/a and a blank, and phaseValues otherwise. Tables with fewer than 4
     * columns are left unchanged.
     */
    public void setPhaseNames(boolean ortho) {
        if (getColumnModel().getColumnCount() > 3) {
            getColumnModel().getColumn(3).setCellEditor(new MyComboBoxEditor((ortho) ? phaseValuesOrtho : phaseValues));
        }
    }

    /**
     * Lets the table fill the viewport height while its preferred
     * height is smaller than the viewport.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Example: a 400-pixel-high viewport and a 300-pixel preferred height give true, so the
        // table stretches to fill the viewport; a 500-pixel preferred height gives false and the
        // table scrolls. Outside a viewport the result is false.
        Component p = getParent();
        if (p instanceof JViewport) {
            return ((JViewport) p).getHeight() > getPreferredSize().height;
        }
        return false;
    }

    /**
     * Updates the tree UI and installs the tree colors and font
     * on the table.
     */
    @Override
    public void updateUI() {
        // JTable's own constructor calls updateUI before tree is assigned, hence the null check.
        // The Tree.* colours and font make the table cells match the tree column.
        super.updateUI();
        if (tree != null) {
            tree.updateUI();
            // Do this so that the editor is referencing the current renderer
            // from the tree. The renderer can change each time updateUI() is
            // invoked.
            setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        }

        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    }

    //
    // Additonal methods
    //
    @Override
    public int getEditingRow() {
        // While the tree column is being edited this reports -1, so callers that use getEditingRow
        // see no edited row; realEditingRow gives the actual row.
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1
                : editingRow;
    }

    /**
     * The editing row without the tree-column masking of getEditingRow; sizeColumnsToFit uses it.
     */
    protected int realEditingRow() {
        return editingRow;
    }

    @Override
    public void sizeColumnsToFit(int resizingColumn) {
        // After columns resize, a tree-column editor is moved onto its cell's new rectangle, found
        // through realEditingRow because getEditingRow reports -1 for that column.
        super.sizeColumnsToFit(resizingColumn);
        if (getEditingColumn() != -1 &&
                getColumnClass(editingColumn) == TreeTableModel.class) {
            Rectangle cellRect = getCellRect(realEditingRow(),
                    getEditingColumn(), false);
            Component component = getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        }
    }

    @Override
    public void setRowHeight(int rowHeight) {
        // The tree is null while JTable's constructor sets its initial row height. Keeping the
        // tree's row height equal to the table's keeps tree row n drawn in line with table row n.
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    }

    public TreeTableCellRenderer getTree() {
        return tree;
    }

    /**
     * Replaces only the field; the model adapter, the selection wrapper and the renderers set up
     * in the constructor are not re-linked to the new tree.
     */
    public void setTree(TreeTableCellRenderer tree) {
        this.tree = tree;
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        // Once editing starts, focus moves to the editor component; for the tree column the cell
        // is also repainted so the editor shows at once.
        boolean b = super.editCellAt(row, column, e);
        if (b) {
            //fokus setzen
		editorComp.requestFocus();
        }

        if (b && getColumnClass(column) == TreeTableModel.class) {
            repaint(getCellRect(row, column, false));
        }
        return b;
    }

    /**
     * ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
     * to listen for changes in the ListSelectionModel it maintains. Once
     * a change in the ListSelectionModel happens, the paths are updated
     * in the DefaultTreeSelectionModel.
     */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {

        /**
         * Set to true when we are updating the ListSelectionModel.
         */
        protected boolean updatingListSelectionModel;

        /**
         * Subscribes to its own list selection model, so every row change in the table is mirrored
         * as a tree path.
         */
        public ListToTreeSelectionModelWrapper() {
            super();
            getListSelectionModel().addListSelectionListener(createListSelectionListener());
        }

        /**
         * Returns the list selection model. ListToTreeSelectionModelWrapper
         * listens for changes to this model and updates the selected paths
         * accordingly.
         */
        ListSelectionModel getListSelectionModel() {
            // The list selection model inherited from DefaultTreeSelectionModel; the table
            // installs it as its own selection model.
            return listSelectionModel;
        }

        /**
         * This is overridden to set <code>updatingListSelectionModel</code>
         * and message super. This is the only place DefaultTreeSelectionModel
         * alters the ListSelectionModel.
         */
        public void resetRowSelection() {
            // The try/finally resets the flag even if super throws, so later updates are not
            // silently skipped.
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
            // Notice how we don't message super if
            // updatingListSelectionModel is true. If
            // updatingListSelectionModel is true, it implies the
            // ListSelectionModel has already been updated and the
            // paths are the only thing that needs to be updated.
        }

        /**
         * Creates and returns an instance of ListSelectionHandler.
         */
        protected ListSelectionListener createListSelectionListener() {
            return new ListSelectionHandler();
        }

        /**
         * If <code>updatingListSelectionModel</code> is false, this will
         * reset the selected paths from the selected rows in the list
         * selection model.
         */
        protected void updateSelectedPathsFromSelectedRows() {
            // Rebuilds the tree selection from the selected rows between min and max. Example:
            // with only row 2 selected, min = max = 2, the tree selection is cleared and
            // tree.getPathForRow(2) is added. The flag stops the row reset triggered by these
            // changes from writing back into the list model while it is being read.
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    // This is way expensive, ListSelectionModel needs an
                    // enumerator for iterating.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();

                    // Clearing first means that when nothing is selected (min = -1) the tree ends
                    // up with no selected path.
                    clearSelection();
                    if (min != -1 && max != -1) {
                        for (int counter = min; counter <= max; counter++) {
                            if (listSelectionModel.isSelectedIndex(counter)) {
                                TreePath selPath = tree.getPathForRow(counter);

                                // A row with no tree path is skipped.
                                if (selPath != null) {
                                    addSelectionPath(selPath);
                                }
                            }
                        }
                    }
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        /**
         * Class responseible for calling updateSelectedPathsFromSelectedRows
         * when the selection of the list changse.
         */
        class ListSelectionHandler implements ListSelectionListener {

            /**
             * Runs on every list selection change, including those still adjusting.
             */
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows();
            }
        }
    }

    /**
     * TreeTableTextField is a subclasses of JTextField, it differs
     * from JTextField in its <code>setBounds</code> method, the x value
     * is not allowed to be less than <code>offset</code>. That is the
     * minimum x value is always <code>max(x, offset)</code>.
     */
    static class TreeTableTextField extends JTextField {
        /**
         * Leftmost x allowed for the field, set by TreeTableCellEditor from the tree's indentation
         * and icon.
         */
        public int offset;

        /**
         * Example: x = 0, offset = 40 and w = 360 give newX = 40 and width 320, so the right edge
         * stays at 360 while the field starts after the indentation and icon.
         */
        public void setBounds(int x, int y, int w, int h) {
            int newX = Math.max(x, offset);

            super.setBounds(newX, y, w - (newX - x), h);
        }
    }

    /**
     * TreeTableCellEditor implementation. Component returned is a
     * TreeTableTextField.
     */
    public class TreeTableCellEditor extends DefaultCellEditor {

        /**
         * Wraps a TreeTableTextField with a black border, so the editor can be shifted right past
         * the tree's handles and icon.
         */
        public TreeTableCellEditor() {
            super(new TreeTableTextField());
            ((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(Color.black));
        }

        /**
         * Overridden to determine an offset that tree would place the
         * editor at. The offset is determined from the
         * <code>getRowBounds</code> JTree method, and additionally
         * from the icon DefaultTreeCellRenderer will use.
         * <p>The offset is then set on the TreeTableTextField component
         * created in the constructor, and returned.
         */
        public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean isSelected,
                int r, int c) {
            // The offset is the x of the tree's row bounds plus, for a DefaultTreeCellRenderer,
            // the width of the leaf, open or closed icon plus the icon-text gap. For example,
            // bounds x 36, a 16-pixel leaf icon and a 4-pixel gap give an offset of 56. The field
            // text becomes the node's toString().
            Component component = super.getTableCellEditorComponent
                    (table, value, isSelected, r, c);
            JTree t = getTree();
            boolean rv = true;
            int offsetRow = rv ? r : r - 1;
            if (offsetRow < 0) {
                offsetRow = 0;
            }
            // Null bounds are logged and leave the offset at 0, so the field then starts at the
            // cell's left edge.
            Rectangle bounds = t.getRowBounds(offsetRow);
            int offset = 0;
            if (bounds == null) {
                System.out.println("bounds null,orgrow:" + r + ":offsetRow:" + offsetRow);
            } else {
                offset = bounds.x;
            }
            TreeCellRenderer tcr = t.getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer) {
                Object node = t.getPathForRow(offsetRow).getLastPathComponent();
                Icon icon;

                if (t.getModel().isLeaf(node)) {
                    icon = ((DefaultTreeCellRenderer) tcr).getLeafIcon();
                } else if (tree.isExpanded(offsetRow)) {
                    icon = ((DefaultTreeCellRenderer) tcr).getOpenIcon();
                } else {
                    icon = ((DefaultTreeCellRenderer) tcr).getClosedIcon();
                }
                if (icon != null) {
                    offset += ((DefaultTreeCellRenderer) tcr).getIconTextGap() +
                            icon.getIconWidth();
                }
            }
            //Zeilenverzögerung
            String s = t.getPathForRow(r).getLastPathComponent().toString();
            ((TreeTableTextField) getComponent()).offset = offset;
            ((TreeTableTextField) getComponent()).setText(s);
            return component;
        }

        /**
         * Plain or left-button mouse events are re-dispatched to the tree in its own coordinates,
         * so the tree can toggle expansion and selection. The search runs from the last column to
         * the first and stops at the first TreeTableModel column. It always returns true, so the
         * table also selects the cell.
         */
        public boolean shouldSelectCell(EventObject anEvent) {
            if (anEvent instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) anEvent;
                // Without modifiers (or with only the left mouse button)
                // the event is forwarded to the tree, so the tree can
                // handle expanding and selecting the node.
                if (me.getModifiers() == 0 ||
                        me.getModifiers() == InputEvent.BUTTON1_MASK) {
                    for (int counter = getColumnCount() - 1; counter >= 0;
                            counter--) {
                        if (getColumnClass(counter) == TreeTableModel.class) {
                            // The x is shifted by the tree column's left edge; if that column
                            // starts at x = 100, a click at 130 reaches the tree at 30.
                            MouseEvent newME = new MouseEvent
                                    (tree, me.getID(),
                                    me.getWhen(), me.getModifiers(),
                                    me.getX() - getCellRect(0, counter, true).x,
                                    me.getY(), me.getClickCount(),
                                    me.isPopupTrigger());
                            tree.dispatchEvent(newME);
                            break;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Only a triple click starts editing, so the click count of 1 set on this editor is not
         * used. A triple click is refused when the tree's selected node is one of the listed types
         * and allowed when nothing is selected. Other plain or left-button clicks go to the tree
         * and return false. A null event (editing started from code) returns true, and other event
         * types return false.
         */
        public boolean isCellEditable(EventObject event) {
            if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;
                // A triple click starts editing, other clicks without
                // modifiers (or with only the left mouse button) are
                // forwarded to the tree.
                if (me.getClickCount() >= 3) {
                    boolean editable = true;
                    // The decision uses the tree's current selection path, not the row under the
                    // event.
                    if (tree.getSelectionPath() != null) {
                        //eg wann das feld editierbar ist
                        Object node = tree.getSelectionPath().getLastPathComponent();
                        if (node instanceof Treatment || node instanceof String ||
                                node instanceof ProblemHelper || node instanceof OptionHelper
                                || node instanceof Problem || node instanceof GroupTooth
                                || node instanceof GroupSurface || node instanceof OptionDivider 
                                || node instanceof Visit) {
                            editable = false;
                        }
                    }
                    return editable;
                }
                if (me.getModifiers() == 0 ||
                        me.getModifiers() == InputEvent.BUTTON1_MASK) {
                    for (int counter = getColumnCount() - 1; counter >= 0;
                            counter--) {
                        if (getColumnClass(counter) == TreeTableModel.class) {
                            MouseEvent newME = new MouseEvent
                                    (tree, me.getID(),
                                    me.getWhen(), me.getModifiers(),
                                    me.getX() - getCellRect(0, counter, true).x,
                                    me.getY(), me.getClickCount(),
                                    me.isPopupTrigger());
                            tree.dispatchEvent(newME);
                            break;
                        }
                    }
                }
            } else if (event == null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Text editor for the cost-estimate column; returns null, meaning no editor, unless the row's
     * node is a Node that canSetCostEstimate().
     */
    class MyStringEditor extends DefaultCellEditor {

        public MyStringEditor() {
            super(new JTextField());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column) {
            Object path = tree.getPathForRow(row).getLastPathComponent();
            if (!(path instanceof Node)) {
                return null;
            }
            if (!((Node) path).canSetCostEstimate()) {
                return null;
            }
            if (value instanceof String) {
                String s = (String) value;
                // HTML-formatted values are stripped of tags by StrTools.stripTags, so the user
                // edits plain text.
                if (s.startsWith("<html>")) {
                    value = StrTools.stripTags(s);
                }
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Combo editor shared by the prognosis and phase columns, holding the item list it was built
     * with, in order, behind a black border.
     */
    class MyComboBoxEditor extends DefaultCellEditor {

        public MyComboBoxEditor(String[] items) {
            super(new JComboBox(items));
            ((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(Color.black));
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column) {
            Object path = tree.getPathForRow(row).getLastPathComponent();
            if (!(path instanceof Node)) {
                return null;
            }
            // Editing is refused only when the node can set neither prognosis nor phase, so either
            // permission opens both combo columns.
            if (!((Node) path).canSetPrognosis() && !((Node) path).canSetPhase()) {
                return null;
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    class DnDMouseMotionAdapter extends MouseMotionAdapter {

        /**
         * Pixels the pointer must move past the press point, in x or y, before a drag starts.
         */
        private static final int PIXEL_DISPLACEMENT = 5;

        /**
         * Example: a press at (10, 10) and a drag to (14, 16) give dx = 4 and dy = 6; dy exceeds
         * 5, so the export starts from the original press event.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            if (firstMouseEvent != null) {
                e.consume();

                // Ctrl copies, otherwise the drag moves
                int mask = InputEvent.CTRL_DOWN_MASK;
                int action = ((e.getModifiersEx() & mask) == mask)
                        ? TransferHandler.COPY
                        : TransferHandler.MOVE;

                int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                // detect user intentions
                if (dx > PIXEL_DISPLACEMENT || dy > PIXEL_DISPLACEMENT) {
                    // Relies on a TransferHandler being installed on the dragged component.
                    JComponent c = (JComponent) e.getSource();
                    TransferHandler th = c.getTransferHandler();

                    th.exportAsDrag(c, firstMouseEvent, action);
                    // Clearing the press means each press exports at most one drag.
                    firstMouseEvent = null;
                }
            }
        }
    }

    /**
     * Records each press as the possible start of a drag and forgets it on release, so pointer
     * motion after the button is up never starts a drag.
     */
    class DnDMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            firstMouseEvent = e;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            firstMouseEvent = null;
        }
    }
}
