package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import ralradex.tools.StrTools;

/** JSlider with a value label and mouse wheel support
 * 
 * takes timer to delay actions if you slide from a to z.
 * (turned off if NULL)
 * 
 *
 */

public class SmoothSlider extends JSlider
{
	Timer m_SlideTimer = null;
	JLabel m_Label = null;
	private NumberFormat m_ValueFormat = new DecimalFormat("00.0");

	private MouseWheelListener m_mouseListener = null;
	/**
	 * If value of slider is multiplied by m_Scale, the label shows correct value
	 */
	private double m_Scale = 1.0;
	
	/**
	 * determines if fonts are smaller
	 */
	private boolean m_UseSmallStrFormat = true;

	private boolean m_UseValueFormat = true;
	
	private final boolean debug = false;

	public SmoothSlider()
	{
		super();	
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider( BoundedRangeModel model )
	{
		super( model );
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider( int i, int j, int l, int m )
	{
		super( i, j, l, m );
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider( int i, int j, int l )
	{
		super( i, j, l );
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider( int i, int j )
	{
		super( i, j );
		enableMouseWheel();
		setDelay(500);
	}
	
	public SmoothSlider(int orientation)
	{
		super(orientation);
		enableMouseWheel();
		setDelay(500);
	}

	public void setLabel(JLabel lab) {
		m_Label = lab;
		setLabelValue(this.getValue());
	}
	
	public void setLabelScale(double scale) {
		m_Scale = scale;
	}
	
	/** sets interval of slider event after internal timer registers
	 * that changes in value is done.
	 * 0 if disabled.
	 * 
	 * (default: 500)
	 * 
	 * @param duration
	 */
	public void setDelay(int duration)
	{
		// Zero drops the timer, but the following check then creates a new zero-delay timer rather
		// than leaving it off.
		if (duration==0)
		{
			m_SlideTimer = null;
		}
		
		if (m_SlideTimer == null)
		{
			m_SlideTimer = new Timer( duration, new ActionListener()
					{
						@Override
						public void actionPerformed( ActionEvent e )
						{
							fireDelayedChange();
						}
					} );		
			// One-shot timer: each restart pushes the single delayed notification back by the full
			// delay.
			m_SlideTimer.setRepeats(false);
		}
		else
		{
			// stop the timer and give it the new duration
			m_SlideTimer.stop();
			m_SlideTimer.setDelay(duration);
		}
	}
	
	public void fireDelayedChange()
	{
		super.fireStateChanged();
	}

	/** creates listener on current slider
	 * 
	 */
	public void enableMouseWheel()
	{
		if (m_mouseListener != null)
			super.removeMouseWheelListener( m_mouseListener );
		m_mouseListener = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved( MouseWheelEvent e )
			{
				int val = getValue();
				// Positive rotation decreases the value and negative increases it; steps beyond
				// the range are ignored.
				if ( e.getWheelRotation()>0 )	// wheel turned away from user
				{
					val--;
				}
				else if ( e.getWheelRotation()<0 )
				{
					val++;
				}
				if ( val>=getMinimum() && val<=getMaximum() )
				{
					setValue( val );
				}
			}
		};
		super.addMouseWheelListener( m_mouseListener );
	}
	
	/** removes the mouse wheel listener
	 * 
	 */
	public void disableMouseWheel()
	{
		removeMouseWheelListener( m_mouseListener );
	}
	
	
	/**
	 * updates the label and restarts a running timer so that listeners act only after value is stabilized
	 */
	@Override
	protected void fireStateChanged()
	{
		// only if we have format
		if ( m_Label!=null && m_ValueFormat!=null ) setLabelValue( getValue() );
		
		// A timer that is not running is neither started nor fired here; setValue is what starts
		// it, so only its own calls produce delayed notifications.
		if ( m_SlideTimer!=null && m_SlideTimer.isRunning() )
			m_SlideTimer.restart();
		else if ( m_SlideTimer == null )
			// timer is off, so fire change now
			super.fireStateChanged();
	}
	
	@Override
	public void addChangeListener(ChangeListener listener)
	{
		super.addChangeListener( listener );
	}
	
	@Override
	public void removeChangeListener(ChangeListener listener)
	{
		// if removing listener, timers stops and waits input
		if ( m_SlideTimer!=null )
			m_SlideTimer.stop();
		super.removeChangeListener( listener );
	}
	/**
	 * This method is used to update label without touching slider.
	 * However values should be same none the less
	 * @param value
	 */
	public void setLabelValue(int value)
	{
		if ( m_Label!=null && m_ValueFormat!=null )
		{
			// The label shows value times scale, e.g. 37 with scale 0.5 formats as 18.5 with the
			// default 00.0 pattern.
			double dVal = value*m_Scale; 
			String txt = m_ValueFormat.format(dVal);
			// small font can be turned off
			if (m_UseSmallStrFormat)
				m_Label.setText(StrTools.getSmallString( txt ) );
			else
				m_Label.setText( txt );
		}
	}
	
	/**
	 * Updates label and slider, resets timer 
	 */
	@Override
	public void setValue(int val)
	{
		super.setValue( val );
		setLabelValue( getValue() );
		// Every programmatic or wheel change restarts the delay, so listeners hear one change
		// after the value settles.
		if ( m_SlideTimer!=null )
			m_SlideTimer.restart();
	}

	/**
	 * Updates label and slider WITHOUT timer retrigged
	 * @param val
	 */
	public void setValueOnly(int val)
	{
		super.setValue( val );
		setLabelValue( getValue() );
	}
	
	
	/**
	 * If set true value under slider is a lot smaller.
	 * @param yesno
	 */
	public void useSmallString (boolean yesno)
	{
		m_UseSmallStrFormat = yesno;
	}

	/**
	 * Sets format for numbered value updated from slider change event
	 * @param nf
	 */
	public void setNumberFormat(NumberFormat nf)
	{
		m_ValueFormat = nf;
	}
}
