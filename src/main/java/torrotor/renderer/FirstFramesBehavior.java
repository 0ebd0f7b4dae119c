package torrotor.renderer;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * Tells the renderer the eye point on each of the first frames drawn, so the slice stacks face
 * the eye once the view is up, then stops.
 */
public class FirstFramesBehavior extends Behavior
{
	private static final int FRAMES = 5;

	private VolRendListener m_Listener;
	/**
	 * Zero elapsed frames wakes the behaviour on the very next frame drawn.
	 */
	private WakeupOnElapsedFrames m_Wakeup = new WakeupOnElapsedFrames(0);
	private int m_Count = 0;

	/**
	 * Constructs the behaviour for the renderer to tell.
	 */
	public FirstFramesBehavior(VolRendListener listener)
	{
		m_Listener = listener;
	}

	@Override
	public void initialize()
	{
		wakeupOn(m_Wakeup);
	}

	@Override
	public void processStimulus(Enumeration criteria)
	{
		m_Listener.eyePtChanged();
		// Not re-arming once FRAMES calls have run ends the behaviour, after five eye point
		// updates in all.
		if (++m_Count < FRAMES)
		{
			wakeupOn(m_Wakeup);
		}
	}
}
