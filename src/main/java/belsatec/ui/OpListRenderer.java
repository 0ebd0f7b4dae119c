/*
 * Renders each list entry as a newly built horizontal panel instead of reusing this label. A
 * String entry shows a generic icon and its text, and a CImageOp entry shows the icon, name and
 * parameter summary produced by the three static lookup helpers. An operation whose status is
 * anything but 1 is drawn at quarter opacity through DimmedPanel. A background colour passed to
 * setBackGround takes precedence over the list's own normal and selection colours for every row.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImageOp;

/**
 * A selectable image operation list item.
 */
@SuppressWarnings("serial")
public class OpListRenderer extends DefaultListCellRenderer {

    /**
     * Row background that replaces both the normal and the selection colour when non-null; null
     * means the list's colours are used.
     */
    private Color m_bgColor = null;

    /**
     * Set the opaque property and alignments.
     */
    public OpListRenderer() {

        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
    }

    /**
     * Set the background color of the ListCellRenderer. This overrides the
     * selection background color.
     * 
     * @param bgColor
     *            The background color to set
     */
    public void setBackGround(Color bgColor) {
        // Once this is set, selected rows look like unselected ones, and the panel's foreground is
        // left at its default instead of taking the list's colour.
        this.m_bgColor = bgColor;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int selectedIndex, boolean isSelected, boolean cellHasFocus) {

        // A fresh panel per call lets dimming and children differ per row without having to reset
        // shared state.
        DimmedPanel panel = new DimmedPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        panel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        // The fixed colour wins over selection, so isSelected has no visible effect while it is
        // set.
        if (m_bgColor != null) {
            panel.setBackground(m_bgColor);
        } else if (isSelected) {
            panel.setBackground(list.getSelectionBackground());
            panel.setForeground(list.getSelectionForeground());
        } else {
            panel.setBackground(list.getBackground());
            panel.setForeground(list.getForeground());
        }

        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // Any value that is neither a String nor a CImageOp leaves the panel empty apart from its
        // background and border.
        if(value instanceof String) {
            ImageIcon icon = ResImg.loadIcon("i_image_ops_20.png");
            panel.add(new JLabel(icon));
            panel.add(new JLabel((String)value));

        } else  if (value instanceof CImageOp) {

            CImageOp op = (CImageOp) value;
            // Only the dim flag is set here; the icon and text are still added, and
            // DimmedPanel.paint fades everything together.
            if(op.getStatus() != 1) {
                panel.setDimmed(true);
            }

            final int opCode = op.getOperationCode();
            ImageIcon icon = getImageOpIcon(opCode);
            if(icon != null) {
                panel.add(new JLabel(icon));
            } else {
                // Without an icon, a 20-pixel strut takes its place so the text starts roughly
                // where it does on rows with an icon.
                panel.add(Box.createHorizontalStrut(20));
            }
            final String opName = getImageOpName(opCode);
            final String pars = getImageOpParms(op);

            // The colon is added only when there are parameters, e.g. a contrast operation with
            // contrast 20 and brightness -5 gives the name followed by ":C:20 B:-5".
            panel.add(new JLabel(opName + (pars.length() > 0 ? ":" + pars :"")));

        }
        return panel;
    }

    /**
     * Return an image operation icon if any.
     * @param opCode the operation code
     * @return the icon or null
     */
    public static ImageIcon getImageOpIcon(int opCode) {
        // Stays null for emboss, equalize, gradient and any unknown code, which makes the caller
        // add a strut instead.
        ImageIcon icon = null;
        // Any exception from loading an image is logged and swallowed, so the method returns null
        // rather than failing the cell rendering.
        try {
            if(opCode == CImageOp.OP_CONTRAST) {
                icon = ResImg.loadIcon("i_adjust_contrast_20.png");
            } else if(opCode == CImageOp.OP_LEVELS) {
                icon = ResImg.loadIcon("i_adjust_levels_20.png");
            } else if(opCode == CImageOp.OP_EMBOSS) {
                // no icon
            } else if(opCode == CImageOp.OP_INVERT) {
                icon = ResImg.loadIcon("i_process_invert_20.png");
            } else if(opCode == CImageOp.OP_EQUALIZE) {
                // no icon
            } else if(opCode == CImageOp.OP_LOWPASS) {
                icon = ResImg.loadIcon("i_process_lowpass_20.png");
            } else if(opCode == CImageOp.OP_GRADIENT) {
                // no icon
            } else if(opCode == CImageOp.OP_MEDIAN) {
                icon = ResImg.loadIcon("i_process_median_20.png");
            } else if(opCode == CImageOp.OP_UNSHARP_MASK) {
                icon = ResImg.loadIcon("i_process_unsharp_mask_20.png");
            } else if(opCode == CImageOp.OP_OPT_CONTRAST) {
                // OP_OPT_CONTRAST reuses the plain contrast icon.
                icon = ResImg.loadIcon("i_adjust_contrast_20.png");
            } else if(opCode == CImageOp.OP_OPT_FOR_DIAG) {
                icon = ResImg.loadIcon("i_process_opt_contrast_16.gif");
            } else if(opCode == CImageOp.OP_CEPH_FILTER) {
                icon = ResImg.loadIcon("i_process_ceph_20.png");
            } else if(opCode == CImageOp.OP_LOCAL_CONTRAST) {
                icon = ResImg.loadIcon("i_local_contrast_20.png");
            }
        } catch(Exception e) {
            RxLogWriter.writeLogMsg("ImageOpHistoryDlg: getImageOpIcon:", e);
        }
     return icon;
    }

    /**
     * Get a short form of the image operation parameters as a String.
     * @param op the image operation
     * @return parameter String if any
     */
    public static String getImageOpParms(CImageOp op) {
        // Only contrast, levels, unsharp mask, local contrast and ceph filter produce text; every
        // other code yields "", which the renderer treats as "no parameters".
        final int opCode = op.getOperationCode();
        if(opCode == CImageOp.OP_CONTRAST) {
            final int c = op.getContrast();
            final int b = op.getBrightness();
            return "C:" + c + " B:" + b;
        } else if(opCode == CImageOp.OP_LEVELS) {
            final int  min = op.getMinVal();
            final int  max = op.getMaxVal();
            final double g = op.getGamma();
            // Gamma is shown with one decimal in the default locale, so levels 10, 240 with gamma
            // 1.24 give "[10,240] γ 1.2", and some locales show a decimal comma.
            return "[" + min + "," + max + "] \u03b3 " + String.format("%.1f", g);
        } else if(opCode == CImageOp.OP_UNSHARP_MASK) {
            final double e = op.getFilterRadius();
            final double s = op.getFilterAmount();
            // The amount is scaled by 100 and rounded, e.g. radius 3.0 and amount 0.45 give "E:3
            // S:45".
            return "E:" + String.format("%.0f", e) +
                    " S:" + String.format("%.0f", s * 100.0);
        } else if(opCode == CImageOp.OP_LOCAL_CONTRAST) {
            final double e = op.getFilterRadius();
            final double s = op.getFilterAmount();
            return "E:" + String.format("%.0f", e) +
                    " S:" + String.format("%.0f", s * 100.0);

        } else if(opCode == CImageOp.OP_CEPH_FILTER) {
            final int min = op.getCephWedgeLeft();
            final int max = op.getCephWedgeRight();
            final double g = op.getCephGamma();
            final boolean left = op.getCephLeft();
            // Same layout as levels, with " L" or " R" appended from the left flag.
            return "[" + min + "," + max + "] \u03b3 " + String.format("%.1f", g)
                        + (left ? " L" : " R");
        }
        return "";
    }

    /**
     * Get the name of an image operation.
     * @param opCode the image operation code
     * @return the name of the operation
     */
    public static String getImageOpName(int opCode) {
        // Gradient and unknown codes return this empty string.
        String opName = "";
        if(opCode == CImageOp.OP_CONTRAST) {
            opName = ResImg.L_CONTR_BRIGHT;
        } else if(opCode == CImageOp.OP_LEVELS) {
            opName = ResImg.L_ADJUST_LEVELS;
        } else if(opCode == CImageOp.OP_EMBOSS) {
            opName = ResImg.L_EMBOSS;
        } else if(opCode == CImageOp.OP_INVERT) {
            opName = ResImg.L_INVERT;
        } else if(opCode == CImageOp.OP_EQUALIZE) {
            opName = ResImg.L_EQUALIZE;
        } else if(opCode == CImageOp.OP_LOWPASS) {
            opName = ResImg.TIP_PROCESS_LOWPASS;
        } else if(opCode == CImageOp.OP_GRADIENT) {
            // no name
        } else if(opCode == CImageOp.OP_MEDIAN) {
            opName = ResImg.TIP_PROCESS_MEDIAN;
        } else if(opCode == CImageOp.OP_UNSHARP_MASK) {
            opName = ResImg.TIP_PROCESS_UNSHARP_MASK;
        } else if(opCode == CImageOp.OP_OPT_CONTRAST) {
            opName = ResImg.TIP_PROCESS_OPT_CONTRAST;
        }  else if(opCode == CImageOp.OP_OPT_FOR_DIAG) {
            // Both optimise-contrast codes share one label, so the two can only be told apart by
            // their icons.
            opName = ResImg.TIP_PROCESS_OPT_CONTRAST;
        } else if(opCode == CImageOp.OP_CEPH_FILTER) {
            opName = ResImg.L_CEPH_FILTER;
        } else if(opCode == CImageOp.OP_LOCAL_CONTRAST) {
            opName = ResImg.L_LOCAL_CONTRAST_FILTER;
        }

        return opName;
    }

    /**
     * Panel to paint a dimmed image operation.
	 */
	@SuppressWarnings("serial")
    private class DimmedPanel extends JPanel {

		/**
		 * Set only by the renderer; a new panel starts undimmed.
		 */
		private boolean m_dimmed = false;

		public void setDimmed(boolean dim) {
			m_dimmed = dim;
		}

		@Override
		public void paint(Graphics gr) {

			Graphics2D g = (Graphics2D)gr;

			if(m_dimmed) {
				g.getComposite();

				final float dimFactor = .25f; // original is 1
				// The SRC_OVER composite at alpha 0.25 is set before super.paint, so background,
				// border and child labels are all blended at quarter strength.
				g.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, dimFactor));

				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);
			}
			super.paint(g);
		}
    }
}
