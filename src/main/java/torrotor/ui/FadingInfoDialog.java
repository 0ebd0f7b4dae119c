/*
 * Information popup with a header, an info line and a Close button; it stays fully opaque for a
 * while after being shown, then fades out and disposes itself. The widgets are built later on the
 * event thread. setVisible(true) starts a Swing timer that first counts m_OpaqueSteps down and
 * then lowers m_Alpha, applying each value through updateTransparency. Hiding the dialog stops the
 * fade, and calling startFading again restarts it.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisOptionPaneUI;

public class FadingInfoDialog extends RxDialog
{
	private Timer m_FadeTimer = null;

	private int m_Alpha = 255;
	/**
	 * Timer ticks spent fully opaque before alpha starts to drop; 125 ticks of 20 ms is about 2.5
	 * s.
	 */
	private int m_OpaqueSteps = 125;
	
	private JLabel m_HeaderLabel;
	private JLabel m_InfoLabel;

	private String m_HeaderText = "";
	private String m_InfoText = "";

	public FadingInfoDialog(Frame parent, String headerText, String infoText) 
	{
		super (parent, headerText, false, true, true);
        
		m_HeaderText = headerText;
		m_InfoText = infoText;

		// Construction only queues createGUI, so setHeaderText and setInfoText must not be called
		// before that task has run, or the labels are still null.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
    			createGUI();
			}
		});
	}

	private void createGUI()
	{
        JPanel bottomPanel = PanelFactory.createEmptyPanel(1);
        bottomPanel.setBackground(Color.BLACK);
        bottomPanel.setOpaque(false);
        
        PanelFactory.setDockedLookAndFeel(bottomPanel);

        JPanel headerPanel = PanelFactory.createEmptyPanel(0);
        headerPanel.setBackground(Color.BLACK);
        headerPanel.add(Box.createHorizontalStrut(20));
        headerPanel.setOpaque(false);

		ImageIcon infoIcon = RomexisOptionPaneUI.m_Information;
        headerPanel.add(new JLabel(infoIcon));
        headerPanel.add(Box.createHorizontalStrut(20));

        Font font = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 14);
        m_HeaderLabel = new JLabel(m_HeaderText);
        m_HeaderLabel.setFont(font);
        m_HeaderLabel.setForeground(Color.WHITE);
        m_HeaderLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        headerPanel.add(m_HeaderLabel);

        JPanel infoPanel = PanelFactory.createEmptyPanel(0);
        infoPanel.setBackground(Color.BLACK);
        infoPanel.add(Box.createHorizontalStrut(60));
        infoPanel.setOpaque(false);

        font = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
        m_InfoLabel = new JLabel(m_InfoText);
        m_InfoLabel.setFont(font);
        m_InfoLabel.setForeground(Color.WHITE);
        m_InfoLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        infoPanel.add(m_InfoLabel);

        bottomPanel.add(headerPanel);
        bottomPanel.add(Box.createVerticalStrut(10));
        bottomPanel.add(infoPanel);

        // OK-nappula tarvitaan jostain
        createOkCancelPanel();

        JPanel buttonPanelLeft = PanelFactory.createEmptyPanel(0);
        buttonPanelLeft.setOpaque(false);
        
        // The inherited OK button serves as Close, and onOK only disposes the dialog.
        m_ButtonOK.setText(ResImg.L_CLOSE);
        m_ButtonCancel.setVisible(false);

        buttonPanelLeft.add(Box.createHorizontalGlue());
        buttonPanelLeft.add(m_ButtonOK);
        buttonPanelLeft.add(Box.createHorizontalStrut(8));
        

        m_OutermostPanel.add(Box.createVerticalStrut(8));
        m_OutermostPanel.add(bottomPanel);
        m_OutermostPanel.add(Box.createVerticalStrut(4));
        m_OutermostPanel.add(buttonPanelLeft);
        m_OutermostPanel.add(Box.createVerticalStrut(8));
        
        Dimension dim = m_ButtonOK.getPreferredSize();
		dim.width = 100;
		m_ButtonOK.setPreferredSize(dim);

        setSize(400, 200);
        // Hides the inherited title panel so only the message and the Close button show.
        m_TitlePanel.setVisible(false);
	}
	
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			startFading();
		}
		else
		{
			if (m_FadeTimer != null)
			{
				m_FadeTimer.stop();
				m_FadeTimer = null;
			}
			m_Alpha = 255;
			// The reset value here is 200, not 125, and startFading resets to 125 only when a
			// timer already exists, so after a hide the next showing stays opaque for about 4 s.
			m_OpaqueSteps = 200;
			updateTransparency();
		}
	}

	public void setHeaderText(String text)
	{
		m_HeaderText = text;
		m_HeaderLabel.setText(text);
		validate();
	}

	public void setInfoText(String text)
	{
		m_InfoText = text;
		m_InfoLabel.setText(m_InfoText);
		validate();
	}

	public void startFading()
	{
		if (m_FadeTimer == null)
		{
			m_FadeTimer = new Timer(20, new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// Trace: 125 ticks count the steps down to 0, then alpha drops 255, 253 … 1,
					// -1 over 128 ticks, and the next tick stops the fade; about 254 ticks, or 5.1
					// s, in all.
					if(m_Alpha + m_OpaqueSteps > 0)
					{
						if (m_OpaqueSteps > 0)
						{
							m_OpaqueSteps--;
						}
						else
						{
							m_Alpha -= 2;
							updateTransparency();
						}
					}
					else
					{
						// Values are reset before dispose so that a later setVisible(true) starts
						// again from full opacity.
						m_FadeTimer.stop();
						m_FadeTimer = null;
						m_Alpha = 255;
						m_OpaqueSteps = 125;
						updateTransparency();

						dispose();
					}
				}
			});
			m_FadeTimer.start();
		}
		else
		{
			// Calling this while already fading restarts from full opacity, which keeps the popup
			// up longer.
			m_FadeTimer.stop();
			m_Alpha = 255;
			m_OpaqueSteps = 125;
			updateTransparency();
			m_FadeTimer.start();
		}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		dispose();
	}

	private void updateTransparency()
	{
        // Maps 0–255 onto 0.0–1.0; for example, 128 gives about 0.50.
        float a = m_Alpha / 255.0f;
        super.setTransparency(a);
		validate();
	}
}
