package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.types.KeyValuePairIS;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

/**
 * This class implements a modal dialog to choose the reason for accessing a Patient. The result of this dialog is the reason selected.
 */
public final class AccessReasonDlg extends RxDialog implements MouseListener
{
	/**
	 * The keys are not contiguous (1 to 5, then 20 and 30); the key, not the array index, is what
	 * getReason returns.
	 */
	public static final KeyValuePairIS[] ACCESS_CODES = {new KeyValuePairIS(1, ResResource.L_ACCESS_NEW_PATIENT_EXAM), 
		                                  new KeyValuePairIS(2, ResResource.L_ACCESS_URGENT_CONDITION),
		                                  new KeyValuePairIS(3, ResResource.L_ACCESS_RECALL_EXAM),
		                                  new KeyValuePairIS(4, ResResource.L_ACCESS_TREATMENT_RE_EVALUATION),
		                                  new KeyValuePairIS(5, ResResource.L_ACCESS_TREATMENT_IN_PROGRESS),
		                                  new KeyValuePairIS(20, ResResource.L_ACCESS_NO_VISIT),
		                                  new KeyValuePairIS(30, ResResource.L_ACCESS_OFFICE_WORK)
		                                 };

	/**
	 * One button per entry of ACCESS_CODES, in the same order, so index i of the buttons matches
	 * index i of the codes.
	 */
	private final JRadioButton []      m_AccessReasonButtons = new JRadioButton[ACCESS_CODES.length];
	/**The reason selected, or -1 if none was selected*/
	private int                        m_Reason = -1;
	/**
	 * Lets the anonymous action inside createRadioButton register this dialog as mouse listener.
	 */
	private final AccessReasonDlg      m_Dlg = this;

	public AccessReasonDlg(Frame parent, Component context, int initialReason)
	{
		super(parent, ResResource.L_ACCESS_REASON_TITLE, true, true);
		// initialize others
		create_GUI(initialReason);
		if (parent != null)
		{
			setLocationRelativeTo(parent);
		}
		else
		{
			if (context != null)
			{
				// With no parent frame the dialog is placed at the context's screen position,
				// shifted down by half of its own packed height, which is known because create_GUI
				// has already called pack.
				Point p = new Point(context.getLocationOnScreen());
				p.y += getHeight()/2;
				setLocation(p);
			}
		}
	}

	/**
	 * Tells the result of the user input
	 * @return The reason selected
	 */
	public int getReason()
	{
		return m_Reason;
	}

	/***************************************************
	 *                                                 *
	 *  RxDialog stuff                                 *
	 *                                                 *
	 ***************************************************/

	protected void onOK()
	{
		// Codes start at 1, so -1 (nothing chosen) keeps the dialog open; an initialReason not in
		// ACCESS_CODES leaves m_Reason at -1.
		if (m_Reason < 1){
			JOptionPane.showMessageDialog(this, "Give me the reason", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		dispose();
	}

	/**
	 * Retrieves the help section to show
	 * @return Help identifier to use
	 */
	protected int getHelpCode()
	{
		return 111;
	}

	/**
	 * Cancel leaves m_Reason as it was, so getReason still returns the initial reason, or -1,
	 * after cancelling.
	 */
	protected void onCancel()
	{
		// in fact, just close the dialog
		dispose();
	}

	/***************************************************
	 *                                                 *
	 *   Implementation                                *
	 *                                                 *
	 ***************************************************/

	/**
	 * This method is responsible for building the Graphical User Interface
	 */
	private void create_GUI(int currentReason)
	{
		// create a radio button for each access code
		for (int i = 0; i < m_AccessReasonButtons.length; i++)
		{
			m_AccessReasonButtons[i] = createRadioButton(ACCESS_CODES[i].m_Value, ACCESS_CODES[i].m_Key);
			// Preselects the button for the initial reason and records it, so OK succeeds without
			// a click.
			if (currentReason == ACCESS_CODES[i].m_Key)
			{
				m_AccessReasonButtons[i].setSelected(true);
				m_Reason = currentReason;
			}
		}

		Container contentPane = getContentPane();
		// set help text
		setHelpText(ResResource.L_ACCESS_REASON_HELP);
		// /////////////////////////////
		// Reason of access panel
		// ///////////////////////////
		JPanel panel = PanelFactory.createRadioButtonPanel(null, m_AccessReasonButtons);
		JPanel tmpPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tmpPanel.add(panel);
		contentPane.add(tmpPanel);

		contentPane.add(PanelFactory.createFillerY());

		// ////////////////////////////////////
		// Ok, Cancel Panel and Dialog layout
		// ///////////////////////////////////
		addOkCancelPanel();
		pack();
        String str = getTitle();
        // getGraphics returns a value only once the component is displayable; the pack call just
        // above makes it so, and without it g would be null.
        Graphics g = contentPane.getGraphics();
        // Widens the dialog so the title fits: a title 300 pixels wide gives 328, adding 28 pixels
        // for the title bar decorations.
        int width = (int)g.getFontMetrics().getStringBounds(str, g).getWidth()+28;
        if (width > contentPane.getWidth())
        {
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            contentPane.setMinimumSize (new Dimension(width, d.height));
            contentPane.setMaximumSize (new Dimension(width, d.height));
            contentPane.setPreferredSize (new Dimension(width, d.height));
            contentPane.setSize (new Dimension(width, d.height));
            setResizable(false);
        }
        getRootPane().setDefaultButton(m_ButtonOK);
		pack();
	}

	/**
	 * Creates the JRadioButton.
	 * @param label The label that will be used in the JRadioButton
	 * @param reason The access code, used as the action command
	 * @return The JRadioButton instance
	 */
	protected JRadioButton createRadioButton(String label, int reason)
	{
		JRadioButton jButton = null;

		AbstractAction action = new AbstractAction(label)
		{
			public void actionPerformed(ActionEvent event)
			{
				m_bIsDirty = true;
				String number = event.getActionCommand();
				// The action command is the access code set in createRadioButton, so the parse
				// always succeeds.
				m_Reason = Integer.parseInt(number);
			}
		};
		// Issue a new JRadioButton
		jButton = new JRadioButton(action);
		jButton.setActionCommand(Integer.toString(reason));

		jButton.addMouseListener(m_Dlg);

		return jButton;
	}

	public void mouseClicked(MouseEvent event)
	{
		Component comp = event.getComponent();
		// A double click both selects the reason and confirms, as if OK had been pressed.
		if (event.getClickCount() > 1 && (comp instanceof JRadioButton))
		{
			JRadioButton button = (JRadioButton)comp;
			m_Reason = Integer.parseInt(button.getActionCommand());
			onOK();
		}
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}
}
