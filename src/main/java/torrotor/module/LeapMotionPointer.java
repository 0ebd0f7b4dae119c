/*
 * Mutable record of one pointer sample: coordinates, type and state codes, and a target, all
 * public.
 */
package torrotor.module;

public class LeapMotionPointer {
	
	public static final int STATE_OFF = 10;
	public static final int STATE_START = 12;
	public static final int STATE_UPDATE = 13;
	public static final int STATE_END = 14;
	
	public static final int TYPE_NONE = 100;
	public static final int TYPE_POINTER = 101;
	public static final int TYPE_CLICK = 102;
	public static final int TYPE_GRAB = 103;
	
	public float x = 0;
	public float y = 0;
	public float z = 0;
	public int type = TYPE_NONE;
	public int state = STATE_OFF;
	public int target = 0;

	/**
	 * Overwrites every field from the given pointer; a null argument throws NullPointerException.
	 */
	public void copy(LeapMotionPointer pointerData)
	{
		x = pointerData.x;
		y = pointerData.y;
		z = pointerData.z;
		type = pointerData.type;
		state = pointerData.state;
		target = pointerData.target;
	}

}
