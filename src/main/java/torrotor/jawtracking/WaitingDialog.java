/*
 * Builds a modal waiting dialog of fixed size with a busy indicator next to an enlarged
 * please-wait label, and the caller's message in bold below them. The constructor builds the
 * content panel first, then pins the size and packs. createContentPanel also stores the new
 * indicator in the static m_BusyIndicator field, so each new dialog replaces the indicator that
 * other code reaches through that field.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

class WaitingDialog extends RxDialog  {

	/**
	 * Static, so each new dialog overwrites it with its own indicator and readers see only the
	 * most recently built one.
	 */
	public static BusyIndicator m_BusyIndicator;

    public WaitingDialog(Frame owner, String msg)
    {
        super(owner, true, true, false);

		JPanel contentPanel = createContentPanel(msg);
		add(contentPanel);

        // Size the dialog accordingly
        Dimension pDim = new Dimension(350, 180);
        // Setting preferred, minimum and maximum to the same 350 by 180 pins the size, and pack
        // then lays the dialog out at that size.
        super.setPreferredSize(pDim);
        super.setMinimumSize(pDim);
        super.setMaximumSize(pDim);
        super.pack();
    }

    private JPanel createContentPanel(String msg)
    {
        // Create the busy indikator panel.
        m_BusyIndicator = new BusyIndicator(null);
        // All four size setters get 60 by 60, so the horizontal box layout can neither stretch nor
        // shrink the indicator.
        Dimension pDim = new Dimension(60, 60);
        m_BusyIndicator.setMinimumSize(pDim);
        m_BusyIndicator.setSize(pDim);
        m_BusyIndicator.setPreferredSize(pDim);
        m_BusyIndicator.setMaximumSize(pDim);
        m_BusyIndicator.setBackground(Color.BLACK);
        // Every component and panel here is left-aligned, because BoxLayout lines children up by
        // their alignment values and mixed values would shift them sideways.
        m_BusyIndicator.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_BusyIndicator.setVisible(true);

        // Create the please wait label.
        JLabel pleaseWaitLabel = new JLabel(ResImg.L_PLEASE_WAIT);
        pleaseWaitLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        Font f = RomexisLookAndFeel.getFont();
        // Doubles the look-and-feel font size, so a 12-point font becomes 24 points.
        pleaseWaitLabel.setFont( f.deriveFont( f.getSize()*2.0f ) );
        pleaseWaitLabel.setOpaque(false);
        pleaseWaitLabel.setForeground(Color.LIGHT_GRAY);
        JPanel busyIndiAndWaitLabelPanel = new JPanel();
        busyIndiAndWaitLabelPanel.setLayout(new BoxLayout(busyIndiAndWaitLabelPanel, BoxLayout.X_AXIS));
        busyIndiAndWaitLabelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        busyIndiAndWaitLabelPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        busyIndiAndWaitLabelPanel.setOpaque(false);
        // This 20-pixel strut matches the one before the message label, so the indicator and the
        // message start at the same left indent.
        busyIndiAndWaitLabelPanel.add(Box.createHorizontalStrut(20));
        busyIndiAndWaitLabelPanel.add(m_BusyIndicator);
        busyIndiAndWaitLabelPanel.add(Box.createHorizontalStrut(10));
        busyIndiAndWaitLabelPanel.add(pleaseWaitLabel);

        // Create the label for the message.
        JLabel msgLabel = new JLabel(msg);
        msgLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
        msgLabel.setOpaque(false);
        msgLabel.setForeground(Color.WHITE);
        JPanel msgPanel = new JPanel();
        msgPanel.setLayout( new BoxLayout( msgPanel, BoxLayout.X_AXIS ) );
        msgPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        msgPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        msgPanel.setOpaque(false);
        msgPanel.add(Box.createHorizontalStrut(20));
        msgPanel.add(msgLabel);

        // Create the content panel.
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        contentPanel.setOpaque(false);
        contentPanel.add(Box.createHorizontalGlue());
        contentPanel.add(busyIndiAndWaitLabelPanel);
        contentPanel.add(Box.createVerticalStrut(20));
        contentPanel.add(msgPanel);

        return contentPanel;
    }

	/**
	 * Left empty, so the dialog adds no action of its own on OK.
	 */
	@Override
	protected void onOK() {  }

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
