/*
 * Shows a small colour picker dialog with two 2×5 swatch grids: a static ring of recently chosen
 * colours shared by every instance, and a fixed palette. Clicking a swatch stores its colour and
 * hides the dialog, so getColor, which shows the dialog and then reads m_Color, returns it. The OK
 * button is relabelled "None" and makes the result null; the Cancel button becomes "Other..." and
 * opens a full ColorChooserDlg whose accepted colour is also written into the recent ring. An
 * options value can add "apply to" check boxes, which callers read afterwards through the applyTo
 * methods.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

public class QuickColorChooser extends RxDialog implements IColorReceiver {

	
	/**
	 * Static, so one ring is shared by every chooser; onCancel overwrites one slot per accepted
	 * colour, but swatches are built only in createGUI, so a new entry appears in the next chooser
	 * created.
	 */
	static Color [] m_RecentColors = new Color[] {
		new Color(255, 128, 128),
		new Color(128, 255, 128),
		new Color(128, 128, 255),
		new Color(64, 64, 64),
		new Color(223, 223, 223),
		new Color(128, 255, 255),
		new Color(255, 128, 255),
		new Color(255, 255, 128),
		Color.ORANGE,
		Color.PINK
	};
	/**
	 * Index of the next ring slot to overwrite; it advances after each write and wraps from 9 back
	 * to 0.
	 */
	static int m_RecentColorSlot = 0;
	
	Color m_Initial;
	Color m_Color;
	Color[] m_Colors = new Color[] {
			Color.RED, Color.GREEN, Color.BLUE, Color.GRAY, Color.LIGHT_GRAY, Color.CYAN, Color.MAGENTA,
			Color.YELLOW, Color.BLACK, Color.WHITE
	};
	

	

	public static final int NO_OPTIONS = 0;
	public static final int ALL_OPTION = 1;
	public static final int HORIZONTAL_OPTIONS = 2;
	public static final int VERTICAL_OPTIONS = 3;
	
	/**
	 * Holds one of the four constants above; the five-argument constructor maps any value outside
	 * 0..3 to NO_OPTIONS.
	 */
	private int m_Options = NO_OPTIONS;
	JCheckBox m_AllCheck;
	JCheckBox m_HorizontalCheck;
	JCheckBox m_VerticalCheck;
	
	public QuickColorChooser(Dialog parent, Component locComp, Color initial, boolean showNone, int options) {
		super(parent, ResBase.L_CHOOSE_COLOR, true);
		
		// Detaches m_CloseListener so that closing the window no longer reaches that listener.
		this.removeWindowListener(m_CloseListener);
		m_Initial = initial;
		m_Color = initial;
		if (options < 0 || options > 3) m_Options = NO_OPTIONS;
		else m_Options = options;
		
		createGUI(locComp, showNone);
	}

	/**
	 * m_Options keeps its NO_OPTIONS initial value here, so no check boxes are built.
	 */
	public QuickColorChooser(Dialog parent, Component locComp, Color initial, boolean showNone) {
		super(parent, ResBase.L_CHOOSE_COLOR, true);
		this.removeWindowListener(m_CloseListener);
		m_Initial = initial;
		m_Color = initial;
		
		createGUI(locComp, showNone);
	}
	
	private void createGUI(Component locComp, boolean showNone) {
		JPanel recentPanel = new JPanel();
		recentPanel.setAlignmentX(0.5f);
		recentPanel.setAlignmentY(0.0f);
		recentPanel.setLayout(new GridLayout(2, 5, 4, 4));
		recentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		recentPanel.setSize(208, 48);
		
		for (int q = 0; q < m_RecentColors.length; q++) {
			JPanel cpanel = new JPanel();
			cpanel.setLayout(new BoxLayout(cpanel, BoxLayout.X_AXIS));
			Dimension ddd = new Dimension(20, 20);
			cpanel.setSize(ddd);
			JLabel l = new JLabel(" ");
			l.setSize(ddd);
			l.setPreferredSize(ddd);
			l.setMinimumSize(ddd);
			l.setMaximumSize(ddd);
			cpanel.add(l);
			cpanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
			cpanel.setBackground(m_RecentColors[q]);
			recentPanel.add(cpanel);
			final Color cur = m_RecentColors[q];
			// Each swatch's listener captures its own colour in cur; hiding the dialog ends the
			// wait in getColor.
			cpanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					m_Color = cur;
					setVisible(false);
				}
				
			});
		}

		JPanel colorsPanel = new JPanel();
		colorsPanel.setAlignmentX(0.5f);
		colorsPanel.setAlignmentY(0.0f);
		colorsPanel.setLayout(new GridLayout(2, 5, 4, 4));
		colorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		colorsPanel.setSize(108, 48);
		
		for (int q = 0; q < m_Colors.length; q++) {
			JPanel cpanel = new JPanel();
			cpanel.setLayout(new BoxLayout(cpanel, BoxLayout.X_AXIS));
			Dimension ddd = new Dimension(20, 20);
			cpanel.setSize(ddd);
			JLabel l = new JLabel(" ");
			l.setSize(ddd);
			l.setPreferredSize(ddd);
			l.setMinimumSize(ddd);
			l.setMaximumSize(ddd);
			cpanel.add(l);
			cpanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
			cpanel.setBackground(m_Colors[q]);
			colorsPanel.add(cpanel);
			final Color cur = m_Colors[q];
			cpanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					m_Color = cur;
					setVisible(false);
				}
				
			});
		}
		
		add(recentPanel);
		add(Box.createVerticalStrut(4));
		add(colorsPanel);
		
		if (m_Options != NO_OPTIONS) {
			// Wider side padding is used only when the check-box panel is added below the grids.
			recentPanel.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
			colorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
			m_AllCheck = new JCheckBox(ResBase.L_APPLY_ALL_TYPES, false);
			m_HorizontalCheck = new JCheckBox(ResBase.L_APPLY_ALL_HORZ_LENGTHS, false);
			m_VerticalCheck = new JCheckBox(ResBase.L_APPLY_ALL_VERT_LENGTHS, false);
			
			// ALL_OPTION gives one row holding only m_AllCheck; horizontal or vertical options
			// give two rows in a single column.
			JPanel p = new JPanel(new GridLayout(m_Options == ALL_OPTION ? 1 : 2, 0));
			p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			p.add(m_AllCheck);
			if (m_Options == HORIZONTAL_OPTIONS) {
				// The ButtonGroup makes the two boxes exclusive: selecting one clears the other.
				ButtonGroup bg = new ButtonGroup();
				bg.add(m_AllCheck);
				bg.add(m_HorizontalCheck);
				p.add(m_HorizontalCheck);
			}
			else if (m_Options == VERTICAL_OPTIONS) {
				ButtonGroup bg = new ButtonGroup();
				bg.add(m_AllCheck);
				bg.add(m_VerticalCheck);
				p.add(m_VerticalCheck);
				
			}
			add(Box.createVerticalStrut(8));
			add(p);
			add(Box.createVerticalStrut(4));
		}

		addOkCancelPanel();
		
		// The OK button's preferred width minus 25 is applied to both buttons so they stay the
		// same size.
		Dimension bs = m_ButtonOK.getPreferredSize();
		
		bs.width -= 25;

		// OK acts as "None" (onOK yields null); without showNone it is hidden and only swatches or
		// Other... can set the result.
		if (showNone) m_ButtonOK.setText("None");
		else m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText("Other...");
		m_ButtonOK.setSize(bs);
		m_ButtonOK.setPreferredSize(bs);
		m_ButtonOK.setMinimumSize(bs);
		m_ButtonOK.setMaximumSize(bs);
		m_ButtonCancel.setSize(bs);
		m_ButtonCancel.setPreferredSize(bs);
		m_ButtonCancel.setMinimumSize(bs);
		m_ButtonCancel.setMaximumSize(bs);
		
		pack();
		setLocationRelativeTo(locComp);
		
		
	}

	/**
	 * All three applyTo methods return false when the options panel was never built, because their
	 * check box is then null.
	 */
	public boolean applyToAll() {
		if (m_AllCheck != null && m_AllCheck.isSelected()) return true;
		else return false;
	}

	public boolean applyToHorizontal() {
		if (m_HorizontalCheck != null && m_HorizontalCheck.isSelected()) return true;
		else return false;
	}
	
	public boolean applyToVertical() {
		if (m_VerticalCheck != null && m_VerticalCheck.isSelected()) return true;
		else return false;
	}
	
	/**
	 * Returns whatever m_Color holds once setVisible(true) returns: the initial colour, a clicked
	 * swatch colour, null after None, or a colour from the full chooser.
	 */
	public Color getColor() {
		setVisible(true);
		return m_Color;
	}
	
	public void onOK() {
		m_Color = null;
		setVisible(false);
	}
	
	protected int getHelpCode() {
		return 21;
	}

	/**
	 * Callback through IColorReceiver; the full chooser gets this object as its receiver.
	 */
	public void setColor(Color c) {
		m_Color = c;
	}
	
	/**
	 * Created on the first Other... click and reused afterwards, keeping its state between
	 * openings.
	 */
	ColorChooserDlg dlg;
	public void onCancel() {
		// other
		
		if (dlg == null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			dlg = new ColorChooserDlg(this, (IColorReceiver)this, m_ButtonCancel, true);
			setCursor(Cursor.getDefaultCursor());
		}
		
		
		// Seeds the full chooser with the current colour, which is the initial one unless changed.
		dlg.setColor(m_Color);
		dlg.setVisible(true);
		// A return value of IDOK with a non-null colour is taken as the user accepting a colour. Only
		// then is it stored in the recent ring and this dialog closed; otherwise this dialog stays
		// open.
		if (dlg.getReturnValue() == IDOK) {
			Color c = dlg.getColor();
			if (c != null) {
				m_Color = c;
				// Example: with slot 9 the colour goes into m_RecentColors[9], slot becomes 10,
				// exceeds 9, and resets to 0.
				m_RecentColors[m_RecentColorSlot] = c;
				m_RecentColorSlot++;
				if (m_RecentColorSlot > 9) m_RecentColorSlot = 0;
				setVisible(false);
			}
		}
	}
	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	private static void createAndShowGUI() {
		//Create and set up the window.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	
		
		JPanel cur = new JPanel();
		Dimension ddd = new Dimension(18, 18);
		cur.setSize(ddd);
		cur.setBackground(Color.RED);
		cur.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1), BorderFactory.createLineBorder(Color.white, 1)));
		
		JLabel colorsLabel = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
		colorsLabel.setFont(colorsLabel.getFont().deriveFont(colorsLabel.getFont().getSize2D() / 1.2f));
			
		
		// Demo harness: the chooser's content pane is moved into a plain frame, so its controls
		// appear without showing the dialog itself.
		QuickColorChooser ccc = new QuickColorChooser(new Dialog(frame), cur, Color.white, false, HORIZONTAL_OPTIONS);
		
		frame.getContentPane().add(ccc.getContentPane());
		
		
		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		//Schedule a job for the event dispatch thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
	
}
