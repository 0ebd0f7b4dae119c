package romexis_client_clinic.monitoring;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ralradex.tools.RxTimeTools;

import romexis_lib_clinic.types.ErgoEvent;

/**
 * Timeline graph of the ergonomics events of a dental unit. The right edge shows the current
 * position (normally now); events are drawn as bars of their value, linked case notes as marks.
 * A click picks the nearest event; its time stamp is then the clicked time stamp and the owner
 * (an IErgoGraphListener among the ancestors) is frozen so that the view stays there.
 */
public class GraphPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Zooming starts from 1.0, so it reaches 0.125 after three zoom-ins and 256 after eight
	 * zoom-outs.
	 */
	private static final double MIN_SECONDS_PER_PIXEL = 0.125;
	private static final double MAX_SECONDS_PER_PIXEL = 256.0;

	private LinkedList<ErgoEvent> m_Events = new LinkedList<ErgoEvent>();
	private Hashtable<Long,String> m_Links = new Hashtable<Long,String>();
	private long m_Pos = RxTimeTools.dateTimeToLong(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
	private double m_SecondsPerPixel = 1.0;
	private boolean m_Freeze = false;
	private long m_ClickedTimestamp = 0L;

	/**
	 * Creates an empty graph positioned at the current time.
	 */
	public GraphPanel()
	{
		setBackground(Color.white);
		setPreferredSize(new Dimension(400, 120));
		setToolTipText("");
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent _e)
			{
				onClick(_e.getX());
			}
		});
	}

	/**
	 * Sets the freeze state; a frozen graph is not moved by setPos.
	 */
	public void setFreeze(boolean _value)
	{
		m_Freeze = _value;
	}

	/**
	 * Zooms out (twice the time per pixel) or in (half of it).
	 */
	public void zoomInOut(boolean _out)
	{
		m_SecondsPerPixel = _out ? Math.min(MAX_SECONDS_PER_PIXEL, m_SecondsPerPixel * 2)
				: Math.max(MIN_SECONDS_PER_PIXEL, m_SecondsPerPixel / 2);
		repaint();
	}

	/**
	 * Puts the right edge of the graph at the date (yyyyMMdd) and time (HHmmssSSS), unless frozen.
	 */
	public void setPos(int _date, int _time)
	{
		if (!m_Freeze) {
			m_Pos = RxTimeTools.dateTimeToLong(_date, _time);
			repaint();
		}
	}

	/**
	 * Shows these events (a copy of the list is kept).
	 */
	public void update(LinkedList<ErgoEvent> _events)
	{
		// The list is copied, so the caller's later changes do not show until the next update.
		m_Events = new LinkedList<ErgoEvent>(_events);
		repaint();
	}

	/**
	 * Centres the graph on the time stamp; _mark also makes it the clicked time stamp.
	 */
	public void scrollToTime(long _timestamp, boolean _mark)
	{
		// The minimum of 1 still moves a panel that has not been laid out yet (width 0). Freeze is
		// not checked here.
		int half = Math.max(1, getWidth() / 2);
		// With a width of 400 at 1 s per pixel, the right edge lands 200 s after the time stamp,
		// which puts it at the centre.
		m_Pos = RxTimeTools.addSecsToLong(_timestamp, half * m_SecondsPerPixel);
		if (_mark) {
			m_ClickedTimestamp = _timestamp;
		}
		repaint();
	}

	/**
	 * Returns the time stamp of the event last clicked, or 0 if none.
	 */
	public long getClickedTimestamp()
	{
		return m_ClickedTimestamp;
	}

	/**
	 * Forgets the clicked time stamp.
	 */
	public void resetClickedTimestamp()
	{
		m_ClickedTimestamp = 0L;
		repaint();
	}

	/**
	 * Sets the time stamps linked to case notes, with the tooltip of each.
	 */
	public void setDentalNoteLinks(Hashtable<Long,String> _links)
	{
		// The map is kept, not copied.
		m_Links = _links;
		repaint();
	}

	/** Returns the x position of the time stamp. */
	private int toX(long _timestamp)
	{
		// A time stamp equal to m_Pos maps to x = width - 1, and each pixel to the left is
		// m_SecondsPerPixel seconds further from it.
		return getWidth() - 1 - (int) Math.round(RxTimeTools.getSecDiff(m_Pos, _timestamp) / m_SecondsPerPixel);
	}

	private void onClick(int _x)
	{
		ErgoEvent nearest = null;
		int best = Integer.MAX_VALUE;
		for (ErgoEvent e : m_Events) {
			int d = Math.abs(toX(e.m_DateTime) - _x);
			// Because the comparison is strict, a tie keeps the event that comes first in the
			// list.
			if (d < best) {
				best = d;
				nearest = e;
			}
		}
		// With no events, a click neither marks a time stamp nor freezes the view.
		if (nearest == null) {
			return;
		}
		m_ClickedTimestamp = nearest.m_DateTime;
		// Freezing stops setPos from moving the view away from the clicked event. The owner is
		// frozen too, if there is one.
		m_Freeze = true;
		IErgoGraphListener owner = (IErgoGraphListener) SwingUtilities.getAncestorOfClass(IErgoGraphListener.class, this);
		if (owner != null) {
			owner.setFreeze(true);
		}
		repaint();
	}

	@Override
	public String getToolTipText(MouseEvent _e)
	{
		// The first link within 2 px wins, and Hashtable gives no key order.
		for (Long ts : m_Links.keySet()) {
			if (Math.abs(toX(ts.longValue()) - _e.getX()) <= 2) {
				return m_Links.get(ts);
			}
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics _g)
	{
		super.paintComponent(_g);
		int w = getWidth();
		int h = getHeight();
		int base = h - 14;
		_g.setColor(Color.gray);
		_g.drawLine(0, base, w, base);
		_g.drawString(RxTimeTools.formatDateTime(m_Pos, " "), 2, h - 2);

		double max = 0;
		for (ErgoEvent e : m_Events) {
			max = Math.max(max, Math.abs(e.m_Value));
		}
		for (ErgoEvent e : m_Events) {
			int x = toX(e.m_DateTime);
			// Events outside the visible width are not drawn.
			if (x < 0 || x >= w) {
				continue;
			}
			if (e.isConnectionLostEvent()) {
				_g.setColor(Color.orange);
				_g.drawLine(x, 0, x, base);
				continue;
			}
			// Bars scale to the largest absolute value. At the default height of 120, base - 4 is
			// 102, so a value of 5 with a maximum of 10 draws 51 px.
			int bar = max > 0 ? (int) Math.round(Math.abs(e.m_Value) / max * (base - 4)) : 1;
			_g.setColor(new Color(40, 90, 160));
			// A bar is always at least 1 px tall, so zero values stay visible.
			_g.fillRect(x, base - bar, 2, Math.max(bar, 1));
		}
		_g.setColor(Color.green.darker());
		for (Long ts : m_Links.keySet()) {
			int x = toX(ts.longValue());
			_g.drawLine(x, 0, x, base);
		}
		// A time stamp of 0 means no event is clicked.
		if (m_ClickedTimestamp > 0) {
			_g.setColor(Color.red);
			int x = toX(m_ClickedTimestamp);
			_g.drawLine(x, 0, x, base);
		}
	}
}
