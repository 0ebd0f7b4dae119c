package jallanex.uitools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class PanelFactory {
	public final static short DEFAULT_SPACING = 2;
	public final static short DEFAULT_SEPARATOR = 14;

	private PanelFactory() {

	}

	public final static JPanel createEmptyPanel(int nAxis) {

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, nAxis));
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		return panel;
	}

	public static Component createFillerX() {
		return Box.createRigidArea(new Dimension(PanelFactory.DEFAULT_SPACING, 0));
	}

	public static Component createFillerY() {
		return Box.createRigidArea(new Dimension(0, PanelFactory.DEFAULT_SPACING));
	}

	public static Border createFillerBorder() {
		return BorderFactory.createEmptyBorder(PanelFactory.DEFAULT_SPACING, PanelFactory.DEFAULT_SPACING,
				PanelFactory.DEFAULT_SPACING, PanelFactory.DEFAULT_SPACING);
	}

	public static Component createSeparatorY() {
		return Box.createRigidArea(new Dimension(0, PanelFactory.DEFAULT_SEPARATOR));
	}

	public static Component createSeparatorX() {
		return Box.createRigidArea(new Dimension(PanelFactory.DEFAULT_SEPARATOR, 0));
	}

	public final static JPanel createRadioButtonPanel(String strCaption, JRadioButton[] buttons) {

		JPanel panel;
		ButtonGroup group = new ButtonGroup();

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// put the border on the panel, not the buttons group
		if (strCaption != null)
			panel.setBorder(BorderFactory.createTitledBorder(strCaption));

		for (int n = 0; n < buttons.length; n++) {
			group.add(buttons[n]);
			panel.add(buttons[n]);

			// remove the button margins
			buttons[n].setMargin(new Insets(0, 0, 0, 0));

		}
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		return panel;
	}

	// a horizontal panel that lines up a list of buttons and glues them together
	public final static JPanel createButtonPanel(JComponent[] buttons) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

		Dimension d = new Dimension(PanelFactory.DEFAULT_SPACING, 0);
		Dimension dSep = new Dimension(PanelFactory.DEFAULT_SEPARATOR, 0);
		// Stretches every button to the size of the largest so the row looks uniform; a null entry
		// in the array must be handled by makeSameSize since separators are passed as null.
		LayoutTools.makeSameSize(buttons, (short) 4);

		// Glue on both ends centers the buttons horizontally when the panel is wider than their
		// total width.
		panel.add(Box.createHorizontalGlue());

		for (int n = 0; n < buttons.length; n++) {
			// handle the separator
			if (buttons[n] != null) {
				panel.add(buttons[n]);
				buttons[n].setAlignmentX(Component.LEFT_ALIGNMENT);
				// spacing between two buttons
				if (n < buttons.length - 1)
					panel.add(Box.createRigidArea(d));
			} else {
				// for a null button use it as a filler for a separator
				// this ONLY adds width
				panel.add(Box.createRigidArea(dSep));
			}
		}

		// align the panel to the top left
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	// a panel with an optional title label above a combo box
	public final static JPanel createComboBoxPanel(String strTitle, JComboBox cbox) {
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

		// no expanding!
		cbox.setMaximumSize(cbox.getPreferredSize());
		cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Index -1 clears the selection, so getSelectedItem returns null until the user picks an
		// entry.
		cbox.setSelectedIndex(-1);
		cbox.setEditable(false);

		if (strTitle != null) {
			JLabel label = new JLabel(strTitle);
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(label);
		}
		panel.add(cbox);

		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		return panel;
	}

	// a non-editable, fixed size combo box with nothing selected
	public final static JComboBox createComboBox(String[] strings) {
		JComboBox cbox = new JComboBox(strings);

		// no expanding!
		cbox.setMaximumSize(cbox.getPreferredSize());
		cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		cbox.setSelectedIndex(-1);
		cbox.setEditable(false);
		return cbox;
	}

	// a panel that lines up a label beside an input
	public final static JPanel createInputPanel(String strLabel, JComponent field) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

		Dimension d = new Dimension(PanelFactory.DEFAULT_SPACING, 0);
		panel.add(Box.createRigidArea(d));
		panel.add(new JLabel(strLabel));
		panel.add(Box.createRigidArea(d));

		panel.add(field);

		return panel;
	}

	// a panel with a column of labels beside a column of inputs
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		return addInputPanel(panel, strLabels, fields, separatorIdx);
	}

	// a panel with a column of labels beside a column of inputs,
	// optionally with bold labels
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx,
			boolean sameheight, boolean[] bolded) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded);
	}

	// adds a column of labels and a column of inputs to the given panel,
	// all rows having the same height
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields,
			boolean[] separatorIdx) {
		boolean alignToSides = false;
		boolean sameheight = true;
		boolean[] bolded = null;

		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides);
	}

	// a panel with a column of labels beside a column of inputs
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx,
			boolean sameheight) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight);
	}

	// adds a column of labels and a column of inputs to the given panel
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields,
			boolean[] separatorIdx, boolean sameheight) {
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, null);
	}

	// adds a column of labels and a column of inputs to the given panel,
	// optionally with bold labels
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields,
			boolean[] separatorIdx, boolean sameheight, boolean[] bolded) {
		boolean alignToSides = false;

		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides);
	}

	// adds a column of labels and a column of inputs to the given panel
	// each field is made the same height as its label; with sameheight all rows
	// get the same height
	// separatorIdx[i] adds vertical space before row i, bolded[i] makes label i bold
	// alignToSides aligns the labels to the left and the fields to the right
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields,
			boolean[] separatorIdx, boolean sameheight, boolean[] bolded, boolean alignToSides) {

		JLabel label;

		Dimension d = new Dimension(PanelFactory.DEFAULT_SPACING, 0);

		JPanel panelLeft = createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel panelRight = createEmptyPanel(BoxLayout.Y_AXIS);

		int nComp = 0;
		// Sized for a label and a field per row; rows with a null label or field leave trailing
		// null slots, which makeSameSize then receives.
		JComponent[] components = new JComponent[2 * strLabels.length];

		// matches label fields
		for (int i = 0; i < strLabels.length; i++) {
			// handle the separator
			if ((separatorIdx != null) && (separatorIdx.length > i) && (separatorIdx[i] == true)) {
				panelLeft.add(createSeparatorY());
				panelRight.add(createSeparatorY());
			}
			// A row is only laid out when both label and field are present, so a null in either
			// skips the whole row without shifting later rows.
			if ((strLabels[i] != null) && (fields[i] != null)) {
				label = new JLabel();

				// Stops Swing from rendering label text that starts with an html tag as HTML, so
				// labels are always shown literally.
				label.putClientProperty("html.disable", new Boolean(true));
				label.setText(strLabels[i]);
				if (alignToSides == true)
					label.setAlignmentX(Component.LEFT_ALIGNMENT);
				else
					label.setAlignmentX(Component.RIGHT_ALIGNMENT);

				// Unlike separatorIdx, bolded must be at least as long as strLabels when given.
				if ((bolded != null) && (bolded[i] == true)) {
					label.setFont(label.getFont().deriveFont(Font.BOLD));
				}

				components[nComp++] = label;
				panelLeft.add(label);

				// vertical spacing below the label
				panelLeft.add(createFillerY());

				if (alignToSides == true)
					fields[i].setAlignmentX(Component.RIGHT_ALIGNMENT);
				else
					fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);

				panelRight.add(fields[i]);

				// vertical spacing below the field
				panelRight.add(createFillerY());

				components[nComp++] = fields[i];
				// make the label and field the same size
				JComponent[] c = new JComponent[2];
				c[0] = label;
				c[1] = fields[i];
				// Pairing label and field keeps each row's two columns the same height, so the
				// left and right columns stay aligned.
				LayoutTools.makeSameSize(c, (short) 2);
			}
		}
		// make all the vertical sized the same
		if (sameheight)
			LayoutTools.makeSameSize(components, (short) 2);

		panel.add(panelLeft);

		// and now the second column
		panel.add(Box.createRigidArea(d));
		panel.add(panelRight);

		return panel;
	}

	// a panel that adds a vertical list of components
	// a null entry in the array is skipped
	public final static JPanel createVerticalComponentPanel(JComponent[] components, boolean[] separatorIdx) {
		// new header panel
		Dimension d = new Dimension(PanelFactory.DEFAULT_SPACING, 0);
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

		for (int i = 0; i < components.length; i++) {
			// handle the separator
			if ((separatorIdx != null) && (separatorIdx.length > i) && (separatorIdx[i] == true)) {
				panel.add(createSeparatorY());
			}
			if (components[i] != null) {
				panel.add(components[i]);
			}
		}

		return panel;
	}
	
	// a panel that lines up a label on top of an input field
	public final static JPanel createVerticalInputPanel(String strLabel, JTextField field) {
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		// The leading space indents the label text slightly from the field edge.
		JLabel label = new JLabel(" " + strLabel);

		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setLabelFor(field);
		panel.add(label);
		panel.add(field);
		panel.add(createFillerY());

		return panel;
	}

	// a panel that lines up a list of labels on top of input fields
	public final static JPanel createVerticalInputPanel(String[] strLabels, JTextField[] fields) {
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

		for (int i = 0; i < strLabels.length; i++) {
			if ((strLabels[i] != null) && (fields[i] != null)) {
				JLabel label = new JLabel(" " + strLabels[i]);

				label.setAlignmentX(Component.LEFT_ALIGNMENT);
				fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);
				label.setLabelFor(fields[i]);
				panel.add(label);
				panel.add(fields[i]);
				// No filler after the last entry, even if that entry was skipped as null.
				if (i < (strLabels.length - 1))
					panel.add(createFillerY());
			}
		}

		return panel;
	}

	// returns a titled group panel with a grid layout of the given number of rows
	public final static JPanel createGroupGridVertPanel(String strLabel, int rows) {
		JPanel panel = new JPanel();
		// Zero columns lets GridLayout add as many columns as needed to fit the given rows.
		GridLayout gridLayout = new GridLayout(rows, 0);
		panel.setLayout(gridLayout);

		TitledBorder titledBorder = new TitledBorder(strLabel);
		panel.setBorder(titledBorder);

		return panel;
	}

	// returns a titled group panel holding the given components vertically
	public final static JPanel createGroupVertPanel(String strLabel, JComponent[] comps) {
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		TitledBorder titledBorder = new TitledBorder(strLabel);
		panel.setBorder(titledBorder);

		for (int i = 0; i < comps.length; i++) {
			panel.add(comps[i]);
		}

		return panel;
	}

	// returns a titled group panel with a grid layout of the given rows and columns
	public final static JPanel createGroupGridPanel(String strLabel, int rows, int cols) {
		JPanel panel = new JPanel();
		GridLayout gridLayout = new GridLayout(rows, cols);
		panel.setLayout(gridLayout);

		TitledBorder titledBorder = new TitledBorder(strLabel);
		panel.setBorder(titledBorder);

		return panel;
	}

	// takes the given panels and adds them to the given main panel, providing the
	// constraints for the layout
	// each group is on it's own row, at most three groups are placed
	public final static void createGroupGridbagVertPanel(JPanel mainPanel, JPanel[] panels, int nGroups) {
		// this is a vertical organization
		int nRowCalc = 0;

		mainPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		// first group
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		c.ipady = 10;
		mainPanel.add(panels[0], c);
		if (++nRowCalc >= nGroups)
			return;

		// second group
		c.fill = GridBagConstraints.HORIZONTAL;
		// Constraints are reused, so the second group inherits gridwidth 4 from the first.
		c.weightx = 0.5;
		c.ipady = 10;
		c.gridx = 0;
		c.gridy = 2;
		mainPanel.add(panels[1], c);
		if (++nRowCalc >= nGroups)
			return;

		// third group, takes the remaining vertical space
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;
		// Only the last group takes extra vertical space, pushing the others to the top.
		c.weighty = 1.0;
		c.insets = new Insets(10, 0, 0, 0);
		c.gridx = 0;
		c.gridwidth = 4;
		c.gridy = 4;
		mainPanel.add(panels[2], c);
	}

	// adds a horizontal list of components
	// a null entry in the array is skipped
	public final static JPanel createHorizontalComponentPanel(JComponent[] components, boolean[] separatorIdx) {
		// new header panel
		Dimension d = new Dimension(PanelFactory.DEFAULT_SPACING, 0);
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

		for (int i = 0; i < components.length; i++) {
			// handle the separator
			if ((separatorIdx != null) && (separatorIdx.length > i) && (separatorIdx[i] == true)) {
				panel.add(createSeparatorX());
			}
			if (components[i] != null) {
				panel.add(components[i]);
			}
		}
		return panel;
	}
}
