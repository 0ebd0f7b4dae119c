/*
 * Modal dialog that lists imaging plans and lets the user pick one. The inner list model formats
 * each plan as one line: update date, title with image counts filled in, unused count and a short
 * tooth summary. onOK copies the plan behind the selected row into m_SelectedPlan and closes the
 * dialog; onCancel closes it without setting it. getSelectedPlan therefore returns null unless OK
 * was pressed with a row selected.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JList;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

import sytavio.notes.ADentalNote;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CImagingPlan;
import sellemex.types.ToothMask;
import sellemex.typesg.PlanImage;

public class PlanChooserDlg extends RxDialog {

    private ArrayList<CImagingPlan> m_CImagingPlans;
    private CImagingPlan m_SelectedPlan; // null if not select  

    private JList m_PlanList;
    /**
     * Tooth numbering setting, read once per dialog from RxSettings and used to format tooth names
     * for every row.
     */
    private final int m_ToothIdSystem =
            RxSettings.getGN(100, 0);

    public PlanChooserDlg(Frame owner, Component relTo,ArrayList<CImagingPlan> plans) {
        super(owner, "Choose Imaging Plan", true);
        m_CImagingPlans = plans;
        m_SelectedPlan = null;

        // Create GUI
        create_GUI();

        // The dialog is centered on relTo when it is given, otherwise on the owner frame.
        if (relTo != null) {
            this.setLocationRelativeTo(relTo);
        } else {
            this.setLocationRelativeTo(owner);
        }

        // A single plan is preselected, so OK returns it without a click.
        if (m_CImagingPlans.size() == 1) {
            m_PlanList.setSelectedIndex(0);
        }
    }

    public CImagingPlan getSelectedPlan() {
        return m_SelectedPlan;
    }

    /**
     * Cancel pressed
     */
    public void onCancel() {
        this.dispose();
    }

    /**
     * @see belsatec.uikit.RxDialog#getHelpCode()
     */
    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * ok pressed
     */
    public void onOK() {
        int index = m_PlanList.getSelectedIndex();
        if (index >= 0) {
            // The row index maps directly into m_CImagingPlans because the list model reads that
            // same list in order.
            m_SelectedPlan = m_CImagingPlans.get(index);
        }
        this.dispose();
    }

    private void create_GUI() {
        m_PlanList = new JList(new PlanListModel());
        JScrollPane scroller = new JScrollPane();
        scroller.getViewport().add(m_PlanList);
        scroller.setAlignmentY(Component.TOP_ALIGNMENT);
        this.getContentPane().add(scroller);
        this.getContentPane().add(Box.createRigidArea(new Dimension(0, 5)));
        addOkCancelPanel();
        pack();
        resizeDlg(null, 500, 300);
    }

    /**
     * Model
     */
    private class PlanListModel extends AbstractListModel {
        public Object getElementAt(int index) {
            // With a null plan list the model reports size 0, so this branch only guards direct
            // calls.
            if (m_CImagingPlans == null) {
                return null;
            }
            CImagingPlan plan = m_CImagingPlans.get(index);

            String res;
            String title;
            String num;

            title = plan.getPlanTitle();

            num = Integer.toString(plan.getPlanImageCount());
            // The title is passed through ADentalNote.plugin for the [iu] and [in] tokens, with
            // the image count and the plan-image count, and its tags are stripped before it is
            // joined into the row text.
            res = ADentalNote.plugin(title, "[iu]", Integer.toString(plan.getImageCount()));
            res = ADentalNote.plugin(res, "[in]", num);
            res = RxTimeTools.formatDate(plan.getPlan().getUpdatedDate()) +
                    "  " + StrTools.stripTags(res) + "  " +
                    " Unused: " + plan.getFreeCount(0);

            // Append the teeth of the plan images, cut off after 20 characters
            LinkedList images = plan.getPlanImages();
            // Only images with a nonzero tooth mask add text; the length is checked after each
            // image, and once it passes 20 characters ",..." is appended and the loop stops.
            // Example: if each tooth name adds three characters, the seventh pushes the length
            // from the initial 1 to 22.
            if (images != null) {
                String teeth = " ";
                for (Iterator iterator = images.iterator(); iterator.hasNext();) {
                    PlanImage image = (PlanImage) iterator.next();
                    int mask = image.getToothMask();
                    if (mask != 0x0000) {
                        ToothMask tooth = new ToothMask(mask);
                        String ts;
                        ts = tooth.makeQuadString(m_ToothIdSystem);
                        teeth += ts + " ";
                    }
                    if (teeth.length() > 20) {
                        teeth += ",...";
                        break;
                    }
                }
                // Length 1 means only the leading space is left, i.e. no image had teeth, so the
                // Teeth part is omitted.
                if (teeth.length() > 1) {
                    res += "  Teeth: " + teeth;
                }
            }
            return res;
        }

        public int getSize() {
            if (m_CImagingPlans == null) {
                return 0;
            }
            return m_CImagingPlans.size();
        }
    }
}
