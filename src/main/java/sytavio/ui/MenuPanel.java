/*
 * Shows a progress menu in place of the selected tab of a button container and puts the original
 * tab back when the menu closes. activateMenu records which tab it displaces, prepares the model
 * selection, builds the menu view through createMenuPanel and wires a close action that restores
 * the tab and calls deactivateMenu. Every view is also stored in a static list shared by all
 * instances, and listeners look up their view by its position in that list. A closed view leaves a
 * null in its slot rather than being removed, so those positions stay valid. deactivateAllMenus
 * runs the stored close action of every open view.
 */
package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.txplan.TreatmentPlanPanel;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import sellemex.iclient.IImageSelectionListener;
import sellemex.types.CImage;

/**
 * The MenuPanel takes a Panel with the main buttons and adds it to its Card
 * layout.
 * Whenever a progress menu is activated it is shown in place of the selected
 * tab of the button container.
 */
public class MenuPanel extends JPanel {

    /**
     * Card name under which the constructor adds the button container to the card layout.
     */
    private static final String BUTTONS = "BUTTONS";
    private static final String MENUS = "MENUS";
    private JButton m_DoneButton;
    private JLabel m_CurrentMenuLabel;
    private CardLayout m_CardLayout;
    private ProgressMenuView m_TreeView;
    /**
     * Static and created by the first constructor, so all MenuPanel instances share one list of
     * views. Entries are never removed; a closed view's slot is
     * set to null so the indexes held by listeners stay valid.
     */
    private static volatile LinkedList<ProgressMenuView> m_TreeViews;
    private NoteTypeType m_NoteType;
    /**
     * Raw list that holds only ChangeListener objects, which addChangeListener appends and
     * broadcastChange casts back.
     */
    private LinkedList m_Listeners = new LinkedList();
    private DentalRecord m_DR;
    /**
     * Static, so it holds the menu panel of the most recent activateMenu call across all
     * instances; each close action keeps its own copy.
     */
    private static JPanel m_Menus;
    private JPanel m_ButtonContainerPanel;

    public PerioButtonsPanel getPerioButtonsPanel() {
        return m_PerioButtonsPanel;
    }

    public javax.swing.JButton getCloseButton() {
        return m_DoneButton;
    }

    public void setTopPanelVisible(boolean value) {
        if (m_TopPanel != null) {
            m_TopPanel.setVisible(value);
        }
    }

    public boolean isMenuOpen() {
        return m_MenuOpen;
    }

    public NoteTypeType getNoteType() {
        return m_NoteType;
    }

    public void setNoteType(NoteTypeType t) {
        m_NoteType = t;
    }

    public void addChangeListener(ChangeListener l) {
        m_Listeners.add(l);
    }

    /**
     * Gives each registered listener its own ChangeEvent with this panel as source, in
     * registration order.
     */
    private void broadcastChange() {
        ListIterator lit = m_Listeners.listIterator();
        while (lit.hasNext()) {
            ChangeListener cl = (ChangeListener) lit.next();
            cl.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Creates the menu panel around the given button container.
     */
    public MenuPanel(DentalRecord dr, Container customButtons) {
        super();
        m_ButtonContainerPanel = (JPanel) customButtons;
        m_DR = dr;
        // The list is created only once, by the first instance, and every later instance shares
        // it.
        if (m_TreeViews == null) {
            m_TreeViews = new LinkedList<ProgressMenuView>();
        }
        this.setAlignmentY(Component.TOP_ALIGNMENT);
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CardLayout = new CardLayout();
        setLayout(m_CardLayout);
        add(customButtons, BUTTONS);

        // This listener only stores the image selection on the record; unlike the per-menu
        // listener, it refreshes no menu view.
        if (m_DR.getDRImaginServices() != null) {
            m_DR.getDRImaginServices().addImageSelectionListener(new IImageSelectionListener() {
                @Override
                public void selectionChanged(LinkedList<CImage> l) {
                    m_DR.setImageSelection(l);
                    // DO not execute any menus .... 
                }
            });
        }

    }
    private PerioButtonsPanel m_PerioButtonsPanel;

    /**
     * Lays the title row above a scroll pane holding a new ProgressMenuView, appends the view to
     * m_TreeViews and hooks scroll and selection listeners to it. m_TopPanel, m_MenuScroll and
     * m_Title are overwritten on each call, so they describe only the most recently built menu.
     */
    private ProgressMenuView createMenuPanel(JPanel panel, String title, JButton theButton, boolean canLTX, boolean canHTX, boolean dontExeAutoExecute) {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(Box.createVerticalStrut(3));
        m_TopPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel topRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_TopPanel.add(topRow);
        m_TopPanel.add(Box.createVerticalStrut(3));

        ProgressMenuView treeView = new ProgressMenuView(m_DR, canLTX, canHTX, dontExeAutoExecute);
        // The list size before the add is the index the new view gets, e.g. 3 entries give index
        // 3; the listeners below copy it into their own field because m_Last is static and changes
        // with the next menu.
        m_Last = m_TreeViews.size();
        m_TreeViews.add(treeView);
        m_MenuScroll = new JScrollPane(treeView);
        m_Title = title;
        m_MenuScroll.getVerticalScrollBar().setUnitIncrement(18);
        // Records the viewport's vertical position in the view on every change; once the view is
        // closed its slot is null and the update is skipped.
        m_MenuScroll.getViewport().addChangeListener(new ChangeListener() {
            final int no = m_Last;

            @Override
            public void stateChanged(ChangeEvent e) {
                int offset = m_MenuScroll.getViewport().getViewPosition().y;
                if (m_TreeViews.get(no) != null) {
                    m_TreeViews.get(no).setScrollOffset(offset);
                }
            }
        });

        // These listeners are never removed; after the view's slot is nulled they do nothing.
        m_DR.getModel().getSelection().addListener(new SelectionListener() {
            final int no = m_Last;
            final String ti = m_Title;

            @Override
            public void selectionChanged(Selection selection) {

                if (m_TreeViews.get(no) != null) {
                    m_TreeViews.get(no).updateEnableStatus(m_DR);
                }
            }
        });

        // Stores the new image selection before refreshing, so updateEnableStatus sees it.
        if (m_DR.getDRImaginServices() != null) {
            m_DR.getDRImaginServices().addImageSelectionListener(new IImageSelectionListener() {
                final int no = m_Last;

                @Override
                public void selectionChanged(LinkedList<CImage> l) {
                    m_DR.setImageSelection(l);
                    if (m_TreeViews.get(no) != null) {
                        m_TreeViews.get(no).updateEnableStatus(m_DR);
                    }
                }
            });
        }
        // add button to the top of the panel 

        JLabel menuLabel = new JLabel(title);
        topRow.add(menuLabel);
        topRow.add(Box.createHorizontalGlue());
        topRow.add(theButton);
        topRow.add(Box.createHorizontalStrut(1));

        JPanel scrollPanel = new JPanel();
        scrollPanel.setLayout(new BorderLayout());
        scrollPanel.add(m_TopPanel, BorderLayout.NORTH);
        scrollPanel.add(m_MenuScroll, BorderLayout.CENTER);

        panel.add(scrollPanel);

        // Sizes the menu from the button container, e.g. a 400x600 container with a 30 px top row
        // gives 386 wide.
        Dimension d = new Dimension(m_ButtonContainerPanel.getPreferredSize());
        final int W_ADJUST = 7 * 2;
        d.width -= W_ADJUST;
        final int H_ADJUST = 7 * 2;
        // This subtracts the row height minus 14, so the height grows by 14 and shrinks by the
        // row: 600 - (30 - 14) = 584.
        d.height -= topRow.getPreferredSize().height - H_ADJUST;
        panel.setPreferredSize(d);
        panel.setMaximumSize(d);
        panel.setMinimumSize(d);
        panel.revalidate();

        // size the top label to fill the row next to the button
        Dimension lbd = theButton.getPreferredSize();
        // The label takes the row width left after the button and the 1 px strut, e.g. 386 - 120 -
        // 1 = 265, so a long title is cut and the tooltip carries the full text.
        lbd.width = d.width - lbd.width - 1;
        menuLabel.setMaximumSize(lbd);
        menuLabel.setPreferredSize(lbd);
        menuLabel.setMinimumSize(lbd);
        menuLabel.setToolTipText(title);
        return treeView;
    }
    /**
     * -1 means not measured yet; the first call to setPrefHeightForScrollArea stores the
     * viewport's preferred height here.
     */
    private int m_ScrollNormalHeight = -1;
    private int m_ScrollSmallHeight = 200;

    /**
     * Switches the current menu's viewport between 200 px and the height it had on the first call,
     * keeping its width. The normal height is measured once, from whichever menu was current then.
     */
    public void setPrefHeightForScrollArea(boolean small) {
        JViewport vp = m_MenuScroll.getViewport();
        if (m_ScrollNormalHeight < 0) {
            Dimension prefSize = vp.getPreferredSize();
            m_ScrollNormalHeight = prefSize.height;
        }
        int h = small ? m_ScrollSmallHeight : m_ScrollNormalHeight;
        Dimension prefSize = new Dimension(vp.getPreferredSize().width, h);
        vp.setPreferredSize(prefSize);
        vp.setMaximumSize(prefSize);
    }

    public JComponent getMenuScroll() {
        return m_MenuScroll;
    }

    /**
     * Puts the saved component back under its old title at its old index and selects it. It
     * returns without change if the menu is no longer in the tab, so a second close does not
     * disturb the tabs.
     */
    private void showButtons(JPanel menu, int index, JTabbedPane tab, String title, JComponent comp) {
        if (tab.indexOfComponent(menu) < 0) {
            return;
        }
        tab.remove(menu);
        tab.add(comp, title, index);

        tab.setBackground(LAFConstants.TAB_BLUE);
        tab.setSelectedIndex(index);
    }
    /**
     * Both refer to the most recently created menu, which getMenuScroll,
     * setPrefHeightForScrollArea and createAndAddPerioButtonsPanel use.
     */
    private JScrollPane m_MenuScroll;
    private JPanel m_TopPanel = null;

    /**
     * Reverses showButtons: takes the displaced component out and inserts the menu at the same
     * index with the same title.
     */
    private void showMenus(JPanel menu, int index, JTabbedPane tab, String title, JComponent comp) {
        tab.remove(comp);
        tab.add(menu, title, index);

        tab.setBackground(LAFConstants.TAB_BLUE);
        tab.setSelectedIndex(index);
    }

    /**
     * Runs the close action of every open view, then clears the selection restriction and tooth
     * display state as a close action does.
     */
    public void deactivateAllMenus() {
        if (m_TreeViews == null || m_TreeViews.size() < 1) {
            return;
        }

        // Each close action calls deactivateMenu, which alters the list during the for-each loop,
        // so the iterator throws on its next step. The loop sleeps 100 ms and restarts, skipping
        // nulled slots, for at most 10 passes. Example: open views at 0, 1 and 2 close one per
        // pass; closing slot 2 leaves no next element, so pass 3 ends without an exception.
        boolean again = true;
        int max = 0;
        do {
            try {
                again = false;
                for (ProgressMenuView view : m_TreeViews) {
                    if (view != null) {
                        ActionListener ac = view.getCloseAction();
                        ActionEvent event = new ActionEvent(view, 0, null);
                        ac.actionPerformed(event);
                    }
                }
            } catch (ConcurrentModificationException c) {
                try {
                    Thread.sleep(100); // wait before retrying
                } catch (Exception de) {
                }
                again = true;
            }
            max++;
        } while (again && max < 10);
        // Reset done even if no view was open: hides soft tissue and root surfaces for each tooth
        // site and, in highlight modes 1 and 4, turns off every illumination of each tooth.
        m_DR.setSelectionRestrictionItem(null);
        m_DR.setSelectionRestrictionItem(null);
        ToothSiteType sidx;
        for (sidx = ToothSiteType.FIRST; sidx != ToothSiteType.END; sidx = (ToothSiteType) sidx.next()) {
            m_DR.getModel().setShowSoftTissue(sidx, false);
            m_DR.getModel().setShowRootSurfaces(sidx, false);
            if (m_DR.m_HighlightMode == 1
                    || m_DR.m_HighlightMode == 4) {
                m_DR.getModel().getTooth(sidx).setIlluminated(false);
                m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.CROWN);
                m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.ROOT);
                m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.ROOT_SURFACE);
                m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.SOFT_TISSUE);
            }
        }

    }

    static private String m_Title;

    /**
     * For the four abutment and pontic button types the initial selection is restored; for all
     * others it is only unfrozen, matching whether activateMenu froze it.
     */
    public void deactivateMenu(ProgressMenuView pmview) {
        if ((pmview.getButtonType() == SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON)
                || (pmview.getButtonType() == SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON)
                || (pmview.getButtonType() == SpecialButtonType.PONTIC_ADHESIVE_BUTTON)
                || (pmview.getButtonType() == SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON)) {
            m_DR.getModel().restoreInitialSelection(true);
        } else {
            m_DR.getModel().unfreezeInitialSelection();
        }

        // A focused item with a provisional note makes the notes replay into the case history
        // panel.
        if (pmview.getFocusedMenu() != null && pmview.getFocusedMenu().m_Provisional != null) {
            m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
        }

        pmview.setCurrentMenu(0, 0, null);

        // The view must be in the list: indexOf returns -1 otherwise and remove throws. Removing
        // and inserting null at the same index keeps the size and every other view's index
        // unchanged.
        int tidx = m_TreeViews.indexOf(pmview);
        m_TreeViews.remove(tidx);
        m_TreeViews.add(tidx, null);

        m_MenuOpen = false;

    }
    private boolean m_MenuOpen = false;
    /**
     * Static, so it is shared by all instances and holds the list index of the view built last by
     * any of them.
     */
    static private int m_Last;

    /**
     * Swaps the selected tab for a new menu and returns its view. A menu with no entries, or one
     * that auto-executes, is closed again before returning, so the caller may receive an already
     * deactivated view.
     */
    public ProgressMenuView activateMenu(NoteTypeType noteType, SpecialButtonType buttonType, int cardinal, int ordinal, DentalMenuItem menuItem, int stage, boolean canLTX, boolean canHTX, boolean dontExeAutoExecute, boolean dontExecute, boolean returnNull) {
        m_MenuOpen = true;
        m_Old = null;
        m_OldTab = null;
        // Records the selected tab of each JTabbedPane among the container's direct children; both
        // branches store the same fields, so the last tabbed pane found is the one replaced.
        Component c[] = m_ButtonContainerPanel.getComponents();
        for (Component c1 : c) {
            if (c1 instanceof JTabbedPane) {
                JTabbedPane tb = (JTabbedPane) c1;
                Component cc = tb.getSelectedComponent();
                if (cc == null || (cc instanceof JTabbedPane)) {
                    if (c1 instanceof JTabbedPane) {
                        m_OldTab = (JTabbedPane) c1;
                        m_OldIndex = m_OldTab.getSelectedIndex();
                        m_OldTitle = m_OldTab.getTitleAt(m_OldIndex);
                        m_Old = (JComponent) m_OldTab.getSelectedComponent();
                    }
                } else {

                    m_OldTab = tb;
                    m_OldIndex = m_OldTab.getSelectedIndex();
                    m_OldTitle = m_OldTab.getTitleAt(m_OldIndex);
                    m_Old = (JComponent) m_OldTab.getSelectedComponent();
                }
            }

        }

        JPanel menus = new JPanel();
        JButton done = new JButton("CLOSE MENU");
        m_NoteType = noteType;
        // The four abutment and pontic types skip freezing here, which is why deactivateMenu
        // restores rather than unfreezes for them.
        if (!(buttonType == SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON)
                && !(buttonType == SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON)
                && !(buttonType == SpecialButtonType.PONTIC_ADHESIVE_BUTTON)
                && !(buttonType == SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON)) {
            m_DR.getModel().freezeInitialSelection(); // remember if wanted
        }
        String selstring = "";
        String buttontitle = "";
        if (menuItem != null) {
            buttontitle = menuItem.getDescription();
            // Works on a clone adjusted to the item's target, so the current selection is only
            // changed by the setSelection call below.
            PlainSelection sel = ((PlainSelection) m_DR.getModel().getCurrentSelection().clone()).adjustSelection(menuItem.getTarget());
            boolean found = false;
            SelectionEntry se;
            for (SelectionEntry selectionEntry1 : sel) {
                se = selectionEntry1;
                if (se.getToothSite() != ToothSiteType.NONE) {
                    found = true;
                    break;
                }
            }
            // Without any tooth site in the adjusted selection the frozen selection is released
            // and addition mode turned off; otherwise, except for the four abutment and pontic
            // types, the adjusted selection becomes the initial one.
            if (!found) {
                m_DR.getModel().unfreezeInitialSelection();
                m_DR.getModel().setAdditionSelectionMode(false);
            } else if (!(buttonType == SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON)
                    && !(buttonType == SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON)
                    && !(buttonType == SpecialButtonType.PONTIC_ADHESIVE_BUTTON)
                    && !(buttonType == SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON)) {
                m_DR.getModel().setInitialSelection(sel);
            }
            m_DR.getModel().setSelection(sel);
            selstring = sel.asString();
        }
        // The title combines the item description with the selection text and has its tags
        // stripped; with no menu item both parts are empty strings.
        final String  menuTitle = StrTools.stripTags(ADentalNote.plugInTootRange(buttontitle, selstring));
        // The view's dontExeAutoExecute argument receives this call's dontExecute value.
        ProgressMenuView pmview = createMenuPanel(menus, menuTitle, done, canLTX, canHTX, dontExecute);
        pmview.setButtonType(buttonType);

        m_Menus = menus;
        // Only the item whose ID equals PERIO_UPDATE_MENU_ID gets the perio buttons and the perio
        // close handling.
        boolean ISPERIO = menuItem != null ? (menuItem.getID() == MenuRoot.PERIO_UPDATE_MENU_ID) : false;

        // Field initializers run now, copying the displaced tab, list index and menu panel,
        // because the instance fields and statics are overwritten by the next activation.
        ActionListener al = new ActionListener() {
            private int OldIndex2 = m_OldIndex;
            private JTabbedPane OldTab2 = m_OldTab;
            private String OldTitle2 = m_OldTitle;
            private JComponent Old2 = m_Old;
            private int no = m_Last;
            private JPanel menus2 = m_Menus;

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (ISPERIO) {
                    doPerioAction();
                }
                // The tab is restored before deactivation, and showButtons ignores a menu already
                // taken out.
                showButtons(menus2, OldIndex2, OldTab2, OldTitle2, Old2);
                // When the source is a view, as in deactivateAllMenus, that view is closed if
                // still listed; button clicks close the view at the captured index unless it is
                // already null.
                if (ae.getSource() instanceof ProgressMenuView) {
                    ProgressMenuView pmview = (ProgressMenuView) ae.getSource();
                    if (m_TreeViews.contains(pmview)) {
                        deactivateMenu(pmview);
                    }
                } else if (m_TreeViews.get(no) != null) {
                    deactivateMenu(m_TreeViews.get(no));
                }
                TreatmentPlanPanel txpan2 = m_DR.getTreatmentPlanPanel2();
                if (txpan2 != null) {
                    txpan2.m_WhatWhereTreatment = null;
                }
                if (m_DR.getModel().isInWhatWhereMode()) {
                    doWhatWhereAction();
                }
                // Same display reset that deactivateAllMenus does after its loop.
                m_DR.setSelectionRestrictionItem(null);
                m_DR.setSelectionRestrictionItem(null);
                ToothSiteType sidx;
                for (sidx = ToothSiteType.FIRST; sidx != ToothSiteType.END; sidx = (ToothSiteType) sidx.next()) {
                    m_DR.getModel().setShowSoftTissue(sidx, false);
                    m_DR.getModel().setShowRootSurfaces(sidx, false);
                    if (m_DR.m_HighlightMode == 1
                            || m_DR.m_HighlightMode == 4) {
                        m_DR.getModel().getTooth(sidx).setIlluminated(false);
                        m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.CROWN);
                        m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.ROOT);
                        m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.ROOT_SURFACE);
                        m_DR.getModel().getTooth(sidx).setIlluminated(false, AreaType.SOFT_TISSUE);
                    }
                }
            }
        };

        // The same listener serves the close button and the view's close action, so both paths
        // close in the same way.
        done.addActionListener(al);
        m_DoneButton = done;
        pmview.setCloseAction(al);
        pmview.setCurrentMenu(cardinal, ordinal, menuItem);
        if (ISPERIO) {
            createAndAddPerioButtonsPanel(menus);
        }

        // Must follow createAndAddPerioButtonsPanel so the tab shows the menu with the perio panel
        // already in place.
        showMenus(menus, m_OldIndex, m_OldTab, m_OldTitle, m_Old);

        // With no top item, or an LTX menu whose top item has no children, the menu is closed
        // again at once.
        if (pmview.getTreeTopItem() == null || (canLTX && pmview.getTreeTopItem().getChildren().isEmpty())) {
            String title = menuTitle;
            // Only an existing, childless top item under LTX is clicked, and returnNull suppresses
            // that click; either way the closed view is returned.
            if (pmview.getTreeTopItem() != null && pmview.getTreeTopItem().getChildren() != null && canLTX && pmview.getTreeTopItem().getChildren().isEmpty() && !returnNull) {
                pmview.getTreeTopItem().itemClicked(pmview, -1, -1);
            }

            System.out.println("MenuPanel:createMenuPanel:empty menu panel:" + title);

            showButtons(menus, m_OldIndex, m_OldTab, m_OldTitle, m_Old);
            deactivateMenu(pmview);

            return pmview;
        }
        if (menuItem != null) {

            // Generates a dental note from the top item with the current selection, without
            // opening any entry.
            if (dontExeAutoExecute && !canLTX) {
                pmview.getTreeTopItem().generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), 0, 0, false, false);
            }
            // An item marked auto-execute always runs. Otherwise HTx auto-execute counts when
            // canHTX is set and LTx auto-execute only when canLTX is set without canHTX;
            // dontExecute blocks both of these.
            boolean doit = false;
            if (!menuItem.isAutoExecute()) {
                if (canHTX && menuItem.isAutoExecuteHTx() && !dontExecute) {
                    doit = true;
                }
                if (canLTX && menuItem.isAutoExecuteLTx() && !canHTX && !dontExecute) {
                    doit = true;
                }
            } else {
                // trigger menu immediately on menu item selection
                doit = true;
            }
            // Clicking the top item runs the menu, after which the tab is restored and the view
            // deactivated as if closed.
            if (doit) {
                pmview.getTreeTopItem().itemClicked(pmview, -1, -1);
                // If autoexec then close menu immediately
                showButtons(menus, m_OldIndex, m_OldTab, m_OldTitle, m_Old);
                deactivateMenu(pmview);
            }
        }
        return pmview;
    }

    /**
     * Leaves perio edit and delta modes and clears the active entry. If the static start-buttons
     * flag is set, dirty measurements are copied into the model; otherwise the record's menu panel
     * perio buttons are committed.
     */
    private void doPerioAction() {
        m_DR.getModel().setPerioEditMode(false);
        m_DR.getModel().setPerioDeltaMode(false);
        m_DR.getModel().setActivePerioEntry(ToothSiteType.NONE, null);
        if (PerioButtonsPanel.m_StartButtons) {
            if (PerioButtonsPanel.m_MeasurementsDirty) {
                LinkedList mes = PerioButtonsPanel.getLatestPerioMeasurements();
                m_DR.getModel().setPerioMeasurements(mes);
            }
        } else {
            PerioButtonsPanel perioButtonsPanel = m_DR.getMenuPanel().getPerioButtonsPanel();
            perioButtonsPanel.closeAndCommit();
        }

    }

    /**
     * A pending what-where note is marked for insert, added to the notes manager and written to
     * the database before the reference is dropped; the model then leaves what-where mode.
     */
    private void doWhatWhereAction() {
        MenuViewItem AM = m_DR.getModel().getCurrentMenuViewItem();
        if (AM != null) {
            if (AM.m_ProvisionalWW != null) {
                System.out.println("CLOSE ACTION:Writing:" + AM.m_ProvisionalWW.getSelection().asString());
                AM.m_ProvisionalWW.setDirty(ADentalNote.Dirty.INSERT);
                AM.m_ProvisionalWW.updateSelectionAttributes();
                m_DR.getDentalNotesMgr().addNote(AM.m_ProvisionalWW);
                m_DR.getDentalNotesMgr().updateDatabase();
                AM.m_ProvisionalWW = null;
            }
        }
        m_DR.getModel().setCurrentMenuViewItem(null);
        m_DR.getModel().setWhatWhereMode(false);
    }
    /**
     * Slot displaced by the latest activateMenu call; each close action keeps its own copy.
     */
    private JComponent m_Old;
    private JTabbedPane m_OldTab;
    private int m_OldIndex;
    private String m_OldTitle;


    /**
     * Builds a perio buttons panel with its done button hidden and puts it where the current menu
     * scroll pane sits, searching the children of the given panel and one level below.
     */
    private void createAndAddPerioButtonsPanel(JPanel menups){
        
        PerioButtonsPanel pbp = new PerioButtonsPanel(m_DR);
        m_PerioButtonsPanel = pbp;
        pbp.hideDone();
        
        int collCount = menups.getComponentCount();
        for (int i=0;i<collCount;i+=1){
            Component lcolComponent = menups.getComponent(i);

            // A direct child equal to the scroll pane is replaced at the same index.
            if (lcolComponent.equals(m_MenuScroll)){
                menups.remove(i);
                menups.add(pbp,i);
                continue;
            } 

            // In a panel from createMenuPanel the scroll pane lies one level down, in a
            // BorderLayout panel; adding at an index without a constraint places the perio panel
            // in the center.
            if (lcolComponent instanceof Container){
                Container lCon = (Container)lcolComponent;                
                int conCount = lCon.getComponentCount();
                for (int j=0;j<conCount;j+=1){
                    if (lCon.getComponent(j).equals(m_MenuScroll)){
                        lCon.remove(j);
                        lCon.add(pbp,j);
                    }
                }
            }
        }
    }

}
