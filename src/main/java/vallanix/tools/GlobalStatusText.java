/*
 * Status strip that shows one message at a time from a queue, fed from anywhere through static
 * methods that act on the most recently constructed instance. A one-second Swing timer calls
 * updateMessages, which expires timed-out entries, hides the strip when none remain, and otherwise
 * picks the live message shown the fewest times, so several messages take turns. Text wider than
 * the visible area scrolls sideways on its own 25 ms timer until that message is no longer the one
 * showing. A message with timeout 0 never expires by itself but is removed by the next setStatus
 * call.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import cyrerex.LAFConstants;

/**
   Class for showing global status information on screen.
   <P>
 */
public class GlobalStatusText extends JPanel
	{
	private static final long serialVersionUID = -4941181662980898637L;
	/**
	 * Text of the last message set with timeout 0; removePrevious drops it from the queue at the
	 * next setStatus.
	 */
	private String m_Previous = null;

	private JLabel m_StatusLabel;

	/**
	 * Last constructed instance; the static methods do nothing while it is null.
	 */
	private static GlobalStatusText m_This = null;
	/**
	 * Hands a newly created scroll timer to its own listener, which reads it on its first tick.
	 */
	private static Timer m_ScrollTimerPass;
	private Border m_Separators;
	private JPanel m_StatusTextPanel;
	private JScrollPane m_ScrollPane;

	/**
	 * Messages in arrival order; equality is by text, so contains and remove match the first
	 * message with the same text.
	 */
	private LinkedList<Message> m_Messages = new LinkedList<Message>();

	/**
	 * Fixes the label at width lw and 18 pixels high by setting preferred, minimum and maximum
	 * sizes alike.
	 */
	public void setStatusSize ( int lw )
		{
		m_StatusLabel.setPreferredSize(new Dimension(lw, 18));
		m_StatusLabel.setMinimumSize(new Dimension(lw, 18));
		m_StatusLabel.setMaximumSize(new Dimension(lw, 18));
		}

	/**
	   Constructor
	 */
	public GlobalStatusText ()
		{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(TOP_ALIGNMENT);
		setAlignmentX(RIGHT_ALIGNMENT);

		m_StatusTextPanel = new JPanel();
		m_StatusTextPanel.setOpaque(false);
		m_StatusTextPanel.setLayout(new BoxLayout(m_StatusTextPanel, BoxLayout.X_AXIS));
		m_StatusTextPanel.setPreferredSize(new Dimension(9999, 18));
		m_StatusTextPanel.setMinimumSize(new Dimension(9999, 18));
		m_StatusTextPanel.setMaximumSize(new Dimension(9999, 18));
		m_StatusTextPanel.setOpaque(false);

		m_ScrollPane = new JScrollPane(m_StatusTextPanel);
		m_ScrollPane.setOpaque(false);
		m_ScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_ScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		m_ScrollPane.setPreferredSize(new Dimension(400, 18));
		m_ScrollPane.setMinimumSize(new Dimension(400, 18));
		m_ScrollPane.setMaximumSize(new Dimension(9999, 18));
		m_ScrollPane.getViewport().scrollRectToVisible(new Rectangle(0, 0, 500, 18));

		m_StatusLabel = new JLabel(" ", SwingConstants.RIGHT);
		m_StatusLabel.setOpaque(false);
		m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
		m_StatusLabel.setToolTipText("Current Status");
		Border b1 = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.WHITE);
		Border b2 = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY);
		Border b3 = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE);
		Border b4 = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY);

		// Light gray and white one-pixel lines on both sides with 4 pixels of padding inside;
		// applied only while messages are shown.
		m_Separators =
			BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(b2, b1),
					BorderFactory.createCompoundBorder(b3, b4)),
				BorderFactory.createEmptyBorder(0, 4, 0, 4));

		m_ScrollPane.setBorder(null);
		m_ScrollPane.setOpaque(false);

		m_StatusTextPanel.add(m_StatusLabel);

		m_ScrollPane.getViewport().setOpaque(false);

		setBackground(new Color(170, 170, 170));
		add(m_ScrollPane);

		setOpaque(false);

		// Ticks once a second; message timeouts are counted in seconds against this clock.
		new Timer(1000, new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
					{
					updateMessages();
					}
			}).start();

		m_This = this;
		}

	private void updateMessages ()
		{
		int messages = 0;

		for (Message rmv : m_Messages)
			{
			// The clock starts at the first tick after a message is added, not when it is created.
			if (rmv.m_Time == 0)
				rmv.m_Time = System.currentTimeMillis();
			long now = System.currentTimeMillis();

			// Whole seconds must exceed the timeout: with timeout 10 the message expires once 11
			// full seconds have passed.
			if (rmv.m_Timeout > 0 && (((now - rmv.m_Time) / 1000) > rmv.m_Timeout))
				{
				rmv.m_Timedout = true;

				// Removal is deferred because removeMessage changes m_Messages and calls
				// updateMessages again, which would break this loop's iteration.
				SwingUtilities.invokeLater(new Runnable()
					{
					public void run ()
						{
						removeMessage(rmv.m_Text);
						}
					});
				}
			else
				messages++;
			// Every message is marked not showing; only the one picked below gets the flag back,
			// so a scroller for any other message stops on its next tick.
			rmv.m_Showing = false;
			}

		if (messages == 0)
			{
			setVisible(false);
			m_StatusLabel.setText("");
			m_ScrollPane.setBorder(null);
			}
		else
			{
			setVisible(true);
			m_ScrollPane.setBorder(m_Separators);

			Message show = null;

			// The count above is positive, so at least one live message exists and show is
			// non-null for the comparison loop.
			for (Message message : m_Messages)
				if (!message.m_Timedout)
					{
					show = message;
					break;
					}

			/* find the message that has been shown the fewest times */
			for (Message message : m_Messages)
				if (!message.m_Timedout && message.m_Shown < show.m_Shown)
					show = message;

			// Ties go to the earliest message; shown counts 3, 1, 1 pick the second.
			show.m_Shown++;
			show.m_Showing = true;
			String text = show.m_Text;

			if (show.m_Priority)
				m_StatusLabel.setForeground(new Color(0x40, 0x0, 0x0));
			else
				m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
			JLabel b = new JLabel(text);
			int width = b.getPreferredSize().width;
			show.m_TextWidth = width;

			if (width > m_ScrollPane.getSize().width - 8)
				{
				// A message already scrolling keeps its running timer and its label text is not
				// reset.
				if (!show.m_Scrolling)
					{
					show.m_Scrolling = true;
					final Message scroller = show;
					// Leading spaces make the scrolled text enter after a short gap.
					String paddedText = "          " + scroller.m_Text;
					m_StatusLabel.setText(paddedText);
					m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));

					Timer scrollTimer =
						new Timer(25, new ActionListener()
						{
						Timer scrolltimer = null;

						public void actionPerformed(ActionEvent evt)
							{
							// The listener cannot name its own timer, so on its first tick it
							// takes the one stored in m_ScrollTimerPass just before start.
							if (scrolltimer == null)
								scrolltimer = m_ScrollTimerPass;

							if (scroller.m_Timedout || !scroller.m_Showing || !m_Messages.contains(scroller))
								{
								scrolltimer.stop();
								scroller.m_Scrolling = false;
								}
							else
								{
								scroller.m_ScrollPos++;
								// The position advances one pixel per tick and wraps at the
								// unpadded text width.
								if (scroller.m_ScrollPos >= scroller.m_TextWidth)
									scroller.m_ScrollPos = 0;
								m_ScrollPane.getViewport().setViewPosition(new Point(scroller.m_ScrollPos, 0));
								}
							}
						});

					m_ScrollTimerPass = scrollTimer;
					scrollTimer.start();
					}
				}
			else
				{
				m_StatusLabel.setText(text);
				m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
				}
			}
		}

	private void clearMessages ()
		{
		// Scrollers for the old messages stop on their next tick because their message is no
		// longer contained.
		m_Messages = new LinkedList<Message>();
		updateMessages();
		}

	private void createMessage ( String text, int timeout, boolean priority )
		{
		m_Messages.add(new Message(text, timeout, priority));
		}

	private synchronized void removeMessage ( String text )
		{
		// A probe with the same text finds the stored message through equals; only the first match
		// is removed.
		Message mess = new Message(text, 0, false);
		if (m_Messages.contains(mess))
			{
			m_Messages.remove(mess);
			updateMessages();
			}
		else
			System.out.println("GlobalStatusText:removeMessage:message not found:" + text);
		}

	private void removePrevious ()
		{
		if (m_Previous == null)
			return;
		removeMessage(m_Previous);
		m_Previous = null;
		}

	/** 
	 * Give the status to be shown.
	 * @param text
	 */
	public static void setStatus ( String text )
		{
		// Defaults to a 10-second timeout without priority.
		setStatus(text, 10, false);
		}

	public static void setStatus ( String text, int timeout )
		{
		setStatus(text, timeout, false);
		}

	public static void setStatus ( String text, int timeout, boolean priority )
		{
		if (m_This == null)
			return;

		m_This.removePrevious();

		// Timeout 0 never expires in updateMessages, so the text is remembered for removal by the
		// next setStatus.
		if (timeout == 0)
			m_This.m_Previous = text;

		m_This.createMessage(text, timeout, priority);
		// Priority messages are shown at once; others wait for the next timer tick.
		if (priority)
			m_This.updateMessages();
		}

	public static void removeStatus ( String text )
		{
		if (m_This == null)
			return;
		m_This.removeMessage(text);
		}

	public static void clearStatus ()
		{
		if (m_This == null)
			return;
		m_This.clearMessages();
		}

	/** class for individual messages */
	class Message
		{
		String m_Text;
		int m_Timeout;
		long m_Time = 0;
		int m_Shown = 0;
		int m_ScrollPos = 0;
		int m_TextWidth = 0;
		boolean m_Timedout = false;
		boolean m_Showing = false;
		boolean m_Scrolling = false;
		boolean m_Priority;

		public Message ( String text, int timeout, boolean priority )
			{
			// Null text becomes empty so equals never dereferences null.
			if (text == null)
				m_Text = new String("");
			else
				m_Text = text;
			m_Timeout = timeout;
			m_Priority = priority;
			}

		public boolean equals ( Object many )
			{
			if (many == null || !(many instanceof GlobalStatusText.Message))
				return false;

			if (((Message)many).m_Text.equals(m_Text))
				return true;
			return false;
			}
		}
	}
