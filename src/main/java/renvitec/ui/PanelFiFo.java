/*
 * Builds collapsible section headers and tracks panels that are shown or hidden in place, each
 * under an index the caller chooses. Callers register each panel with addElement, together with
 * the header label whose icon shows its state and a filler that takes its place while it is
 * hidden. open and close swap the visibility of panel and filler, set the up or down arrow icon,
 * and keep m_Opened as the ordered list of open indices. setMaxSize and setClosedSize feed
 * getMaxAvailableForResize, which reports how much height is left for resizable panels. The static
 * getLabelPanel methods build the header strips in a viewer style or a normal style.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxProperties;

public class PanelFiFo {

	/**
	 * Arrow icons shared by all instances: down marks a closed section and up an opened one.
	 */
	public static ImageIcon m_DownIcon = ResImg.loadIcon("i_expand_down_white2.png");
	public static ImageIcon m_DownIconH = ResImg.loadIcon("i_expand_down_white2_h.png");
	public static ImageIcon m_UpIcon = ResImg.loadIcon("i_expand_up_white2.png");
	public static ImageIcon m_UpIconH = ResImg.loadIcon("i_expand_up_white2_h.png");
	/**
	 * Header width used whenever a caller passes no positive width; static, so a change applies to
	 * every later header.
	 */
	public static int m_ControlPanelWidth = 100;

	/**
	 * Registered elements in insertion order; open and close scan this list and stop at the first
	 * match, so with a duplicate index only the earlier entry is reached.
	 */
	private ArrayList<FiFoInfo> m_FiFo = new ArrayList<FiFoInfo>();
	/**
	 * Total height available and height reserved for closed headers; both start at 0 and are read
	 * only by getMaxAvailableForResize.
	 */
	private int m_MaxSize;
	private int m_ClosedSize;

	// Indices of the currently opened elements

	private LinkedList<Integer> m_Opened = new LinkedList<Integer>();

	public PanelFiFo() {
	}

	/**
	 * Create a filler panel (for replacing true panel on hide)
	 */
	public static JPanel createFillerPanel(int xSize) {
		// The filler is an empty transparent column holding an 18-pixel vertical strut.
		JPanel startPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		startPanel.add(Box.createVerticalStrut(18));
		startPanel.setOpaque(false);
		startPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		startPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		return startPanel;

	}
    /**
     * Default width
     */
    public static JPanel getLabelPanel(String text, boolean opened) {
        // Passing -1 makes the full overload fall back to m_ControlPanelWidth.
        return getLabelPanel(text, opened, -1);
    }
    /**
     * @param xSize, if no positive value provided, uses default width
     */
    public static JPanel getLabelPanel(String text, boolean opened, int xSize) {
        return getLabelPanel(text, opened, xSize, true);
    }

	public static JPanel getLabelPanel(String text, boolean opened,
			int xSize, boolean hasIcon) {

		// The arrow matches the icon that open and close set later: up for an opened section, down
		// for a closed one.
		ImageIcon icon = m_DownIcon;
		if (opened) {
			icon = m_UpIcon;
		}

		Color farbeBleu = LAFConstants.DARK_BLUE;

		// Viewer mode gets a dark blue gradient strip with bold white text; otherwise the look
		// depends on FadeBoxPanel.m_BlackMode.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
			JPanel buttonPanel = new GradientJPanel(null,false,false);
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			JLabel topLabel = new JLabel(text);
			topLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			topLabel.setBackground(farbeBleu);
			buttonPanel.setBackground(farbeBleu);
			topLabel.setForeground(Color.WHITE);
			topLabel.setFont(new Font(
					RomexisLookAndFeel.getFontName(),
					Font.BOLD, 14));
			buttonPanel.add(Box.createHorizontalStrut(8));
			buttonPanel.add(topLabel);
			if(hasIcon){
				JLabel iconLabel = new JLabel(icon);
				iconLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
				iconLabel.setBackground(farbeBleu);
				// Glue takes up the free space, pushing the arrow to the right edge while the text
				// stays on the left.
				buttonPanel.add(Box.createHorizontalGlue());
				buttonPanel.add(iconLabel);
				buttonPanel.add(Box.createHorizontalStrut(8));
				iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			// A zero or negative width falls back to m_ControlPanelWidth, 100 unless changed.
			if (xSize <= 0) {
				xSize = m_ControlPanelWidth;
			}
			// Preferred, minimum and maximum are set to the same size so BoxLayout cannot stretch
			// or shrink the header; the height is the natural height plus 4, e.g. a natural height
			// of 20 gives 24.
			Dimension dim = new Dimension(xSize,
					buttonPanel.getPreferredSize().height + 4);
			buttonPanel.setPreferredSize(dim);
			buttonPanel.setMaximumSize(dim);
			buttonPanel.setMinimumSize(dim);
			return buttonPanel;
		}else{


			JPanel buttonPanel;
			// In black mode the strip is a plain panel that draws a one-pixel underline in the
			// text color, inset 4 pixels on each side, and the arrow icon is inverted.
			if (FadeBoxPanel.m_BlackMode) {
				buttonPanel = new JPanel() {
					public void paintComponent(Graphics g) {
						super.paintComponent(g);
						g.setColor(FadeBoxPanel.m_TextColor);
						g.drawLine(4,this.getHeight()-1,this.getWidth()-4,this.getHeight()-1);
					}
				};
				icon = UITools.getNegative(icon);
			} else {
				buttonPanel = new GradientJPanel(new Color(90, 139, 176), false, true);
			}
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			JLabel topLabel = new JLabel(text);
			topLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			topLabel.setBackground(new Color(51, 105, 146));
			buttonPanel.setBackground(new Color(51, 105, 146));
			topLabel.setForeground(FadeBoxPanel.m_TextColor);
			topLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 14));
			buttonPanel.add(Box.createHorizontalStrut(6));
			buttonPanel.add(topLabel);
			// The matte border has zero thickness, so only the empty border's 2 pixels of top and
			// bottom padding take effect.
			Border bLower = BorderFactory.createEmptyBorder(2, 0, 2, 0);
			buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createMatteBorder(0, 0, 0, 0, new Color(172, 201, 220)),
					bLower));
			buttonPanel.setOpaque(false);
			if(hasIcon){
				JLabel iconLabel = new JLabel(icon);
				iconLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
				iconLabel.setBackground(farbeBleu);
				buttonPanel.add(Box.createHorizontalGlue());
				buttonPanel.add(iconLabel);
				buttonPanel.add(Box.createHorizontalStrut(6));
				iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			if (xSize <= 0) {
				xSize = m_ControlPanelWidth;
			}
			Dimension dim = new Dimension(xSize,
					buttonPanel.getPreferredSize().height + 4);
			buttonPanel.setPreferredSize(dim);
			buttonPanel.setMaximumSize(dim);
			buttonPanel.setMinimumSize(dim);
			return buttonPanel;
		}
	}

	public void setMaxSize(int size) {
		m_MaxSize = size;
	}

	public void setClosedSize(int size) {
		m_ClosedSize = size;
	}

	/**
	 * Get the space left for resizable panels
	 */
	public int getMaxAvailableForResize() {
		int sum = 0;
		for (FiFoInfo info : m_FiFo) {
			// Only visible, non-resizable panels count as fixed height; hidden panels and
			// resizable ones are left out.
			if (info.panel.isVisible() && !info.resizable) {
				sum += info.panel.getPreferredSize().height;
			}
		}
		// Example: max 600, closed size 50 and two visible fixed panels of 120 and 80 give 600 -
		// 200 - 50 = 350; the result can go negative.
		return m_MaxSize - sum - m_ClosedSize;
	}

	/**
	 * Add element to fifo 
	 */
	public void addElement(int index, Component panel, JLabel label,
			JPanel filler, boolean resizable) {
		FiFoInfo info = new FiFoInfo();
		info.panel = panel;
		info.label = label;
		info.index = index;
		info.resizable = resizable;
		// A null filler is replaced with a default one, so close always has a component to show.
		if (filler == null) {
			info.filler = createFillerPanel(0);
		} else {
			info.filler = filler;
		}
		m_FiFo.add(info);
	}

	/**
	 * Close element with index
	 */
	public void close(int index) {
		for (FiFoInfo info : m_FiFo) {
			if (info.index == index) {
				info.panel.setVisible(false);
				info.filler.setVisible(true);
				if (FadeBoxPanel.m_BlackMode) {
					// In black mode the icon is inverted, matching the headers built by
					// getLabelPanel.
					info.label.setIcon(UITools.getNegative(m_DownIcon));
				} else {
					info.label.setIcon(m_DownIcon);
				}
				if (m_Opened.contains(new Integer(index))) {
					// A boxed Integer selects remove(Object), removing by value; a plain int would
					// remove by list position instead.
					m_Opened.remove(new Integer(index));
				}
				break;
			}
		}
	}

	/**
	 * Open element with index
	 */
	public void open(int index) {
		for (FiFoInfo info : m_FiFo) {
			if (info.index == index) {
				info.panel.setVisible(true);
				info.filler.setVisible(false);
				if (FadeBoxPanel.m_BlackMode) {
					info.label.setIcon(UITools.getNegative(m_UpIcon));
				} else {
					info.label.setIcon(m_UpIcon);
				}
				// Each index is kept once and is appended at the end, so m_Opened stays in the
				// order the sections were opened.
				if (!m_Opened.contains(new Integer(index))) {
					m_Opened.add(new Integer(index));
				}
				break;

			}
		}
	}

	/**
	 * Moves an opened element with index to the end of the opened list
	 */
	public void closeLast(int index) {
		// Boxing again selects remove by value; an index that is not open is ignored, and no panel
		// visibility changes here.
		Integer ii = new Integer(index);
		if (m_Opened.contains(ii)) {
			m_Opened.remove(ii);
			m_Opened.add(new Integer(index));
		}

	}

	/**
	 * Per-element record: the panel, the filler shown in its place while closed, the header label,
	 * the caller's index and whether the panel is left out of the fixed-height sum.
	 */
	class FiFoInfo {

		Component panel;
		Component filler;
		JLabel label;
		int index;
		boolean resizable;

	}

}
