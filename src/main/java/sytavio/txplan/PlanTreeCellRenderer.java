/*
 * Renders each planning-tree cell by turning its value into a display string and passing that to
 * the multi-line parent renderer, then clearing the border and opacity of the label it returns.
 * Strings tagged with a leading "<approved>" get an expanded or collapsed approved icon. Plan
 * summaries get a black top rule and no icon. Plans are bolded when they lie on the planning
 * tree's selected path, and marked when their name matches the data model's current plan. A Node's
 * consult and note text is appended to its text, and rows are widened to at least 550 pixels.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanSummary;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;

/**
 * The renderer for the planning tree, showing approved icons and a minimum row width.
 */
public class PlanTreeCellRenderer extends MultiLineCellRenderer {
    /**
     * Constructs the renderer.
     *
     * @param htmlContainer the html container component
     * @param maxLines      the maximum number of lines to show
     */
    public PlanTreeCellRenderer(JComponent htmlContainer, int maxLines) {
        super(htmlContainer, maxLines);
    }

    /**
     * Gets the preferred size, with a minimum width of 550.
     *
     * @return the preferred size
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension ret = super.getPreferredSize();
        // Only the width is raised and the height is kept, so a 400x20 preference becomes 550x20
        // while 600x20 is returned unchanged.
        if (ret.width > 550) {
            return ret;
        }
        return new Dimension(550, ret.height);
    }

    /**
     * Gets the renderer component.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {

	boolean isSummary = false;
		if (value instanceof String) {
			String sVal = (String) value;
			if (sVal.startsWith("<approved>")) { // Localize? Must localize if used.
				System.out.println("VAL:" + sVal);
				// The offset 10 is the length of "<approved>", so "<approved>Crown" is shown as
				// "Crown".
				String plainText = sVal.substring(10, sVal.length());
				Component c = super.getTreeCellRendererComponent(tree, plainText ,
						selected, expanded, leaf, row, hasFocus);
				// If the parent does not return a label, the approved branch is skipped and the
				// tagged string falls through to normal handling with its tag still present.
				if (c instanceof JLabel) {
					JLabel l = (JLabel) c;
					l.setBorder(null);
					l.setOpaque(false);
					if (expanded) {
						l.setIcon(CaseHistoryPanel.m_ExpandedApprovedIcon);
					} else {
						l.setIcon(CaseHistoryPanel.m_CollapsedApprovedIcon);
					}
					return l;
				}
			}
		}

        // Notes are gathered before the later branches replace value with a String, because after
        // that the Node check can no longer match.
        String notes = "";
        // Add the notes for the node if contained
        if (value instanceof Node) {
            Node node = (Node) value;
            // Null or whitespace-only text adds nothing, so empty notes leave no stray bold tags.
            if (node.getConsultText() != null && node.getConsultText().trim().length() > 0) {
                notes += " <b>" + TreatmentPlanPanel.m_ConsultText + node.getConsultText() + "</b>";
            }
            if (node.getNoteText() != null && node.getNoteText().trim().length() > 0) {
                notes += " <b>" + TreatmentPlanPanel.m_NoteText + node.getNoteText() + "</b>";
            }
        }

        // Condense the display string:
        if (value instanceof PlanSummary) {
            // A summary returns early with its own border whenever the parent gives a label, so it
            // never receives notes.
            value = value.toString();
            isSummary = true;
            Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                l.setOpaque(false);
                l.setIcon(null);
                return l;
            }
        }
        if (value instanceof Option) {
            Option op = (Option) value;
            value = (op.toString());
            value = op.getGroup().toString() + "/" + op.toString();
        }
        if (value instanceof Treatment) {
            value = (TreatmentPlanPanel.printTreatment((Treatment) value));
        }
        if (value instanceof Plan) {
            Plan p = (Plan) value;
            // A plan counts as selected when its row is the planning tree's highest selected row.
            // It also counts when it appears by identity anywhere on that row's path, for example
            // when a treatment under the plan is selected.
            boolean selectedPlan = TreatmentPlanPanel.m_DataModel.m_Parent.m_PlanningTree.getMaxSelectionRow() == row;
            if (!selectedPlan && TreatmentPlanPanel.m_DataModel.m_Parent.m_PlanningTree.getMaxSelectionRow() >= 0) {
                TreePath currentSelection = tree.getPathForRow(TreatmentPlanPanel.m_DataModel.m_Parent.m_PlanningTree.getMaxSelectionRow());
                if (currentSelection != null && currentSelection.getPathCount() > 0) {
                    for (int x = 0; x < currentSelection.getPathCount(); x++) {
                        Object pathObj = currentSelection.getPathComponent(x);
                        if (pathObj instanceof Plan) {
                            if (p == pathObj)
                                selectedPlan = true;
                        }
                    }
                }
            }
            boolean isCurrent = false;
            Plan tempPlan = (Plan) value;
            Plan currentPlan = TreatmentPlanPanel.m_DataModel.getCurrentPlan();
            // The match against the current plan compares names rather than identity, and a null
            // name on either side never matches.
            if (tempPlan != null && currentPlan != null && tempPlan.getName() != null && currentPlan.getName() != null) {
                if (tempPlan.getName().equals(currentPlan.getName())) {
                    isCurrent = true;
                }
            }
            value = selectedPlan ? "<html><b>" + ((Plan) value).getName() + "</b>" : ((Plan) value).getName();
            // Every plan string is forced into HTML so that the appended bold marker renders; the
            // bold branch already starts with "<html>".
            if (!((String) value).toLowerCase().startsWith("<html>")) {
                value = ("<html>" + value);
            }
            if (isCurrent) {
                value = value + "<b>(Selected Plan)</b>";
            }
        }
        if (value instanceof ProblemHelper) {
            value = ((ProblemHelper) value).toString();
        }
        if (value instanceof OptionHelper) {
            value = ((OptionHelper) value).toString();
        }
        // Notes are appended after the type-specific conversion, so they follow whatever text the
        // value became.
        value = value.toString() + notes;
        String displayStr = value.toString();

        if (!isSummary) {
            Component c = super.getTreeCellRendererComponent(tree, displayStr, selected, expanded, leaf, row, hasFocus);
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setBorder(null);
                l.setOpaque(false);
                return l;
            }
        }
        // This line is reached only when the parent did not return a label. In that case the
        // renderer itself is returned after being configured.
        super.getTreeCellRendererComponent(tree, displayStr, selected, expanded, leaf, row, hasFocus);
        return this;
    }
}
