/*
 * Stand-in for the L2FProd common components' font chooser (not served by any reachable
 * registry): a family list, a style box and a size box with a preview, shown in a modal dialog.
 */
package com.l2fprod.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick a font family, style and size.
 */
public class JFontChooser extends JPanel {

	private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };

	private final JList<String> m_Families;
	private final JComboBox<String> m_Style = new JComboBox<String>(STYLES);
	private final JComboBox<Integer> m_Size = new JComboBox<Integer>();
	private final JLabel m_Preview = new JLabel("AaBbCc 123", JLabel.CENTER);
	private Font m_SelectedFont;

	public JFontChooser(DefaultFontChooserModel model) {
		super(new BorderLayout(6, 6));
		m_Families = new JList<String>(model.getFontFamilies());
		m_Families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		for (int s : model.getDefaultSizes()) {
			m_Size.addItem(s);
		}
		m_Size.setEditable(true);
		JScrollPane sp = new JScrollPane(m_Families);
		sp.setPreferredSize(new Dimension(220, 180));
		JPanel right = new JPanel(new GridLayout(2, 1, 4, 4));
		right.add(m_Style);
		right.add(m_Size);
		add(sp, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		m_Preview.setPreferredSize(new Dimension(300, 60));
		add(m_Preview, BorderLayout.SOUTH);
		m_Families.addListSelectionListener(e -> updatePreview());
		m_Style.addActionListener(e -> updatePreview());
		m_Size.addActionListener(e -> updatePreview());
	}

	/** Shows the font in the boxes; null leaves them as they are. */
	public void setSelectedFont(Font font) {
		m_SelectedFont = font;
		if (font != null) {
			m_Families.setSelectedValue(font.getFamily(), true);
			m_Style.setSelectedIndex(font.getStyle() & 3);
			m_Size.setSelectedItem(font.getSize());
		}
		updatePreview();
	}

	/** The font chosen, or the one set before when the boxes name none. */
	public Font getSelectedFont() {
		return m_SelectedFont;
	}

	/**
	 * Shows the chooser in a modal dialog.
	 * @return the chosen font, or null if the user cancelled (the selection is then unchanged)
	 */
	public Font showFontDialog(Component parent, String title) {
		Font before = m_SelectedFont;
		int r = JOptionPane.showConfirmDialog(parent, this, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (r != JOptionPane.OK_OPTION) {
			m_SelectedFont = before;
			return null;
		}
		return m_SelectedFont;
	}

	private void updatePreview() {
		String family = m_Families.getSelectedValue();
		Object size = m_Size.getSelectedItem();
		if (family == null || !(size instanceof Integer)) {
			return;
		}
		m_SelectedFont = new Font(family, m_Style.getSelectedIndex(), (Integer) size);
		m_Preview.setFont(m_SelectedFont);
	}
}
