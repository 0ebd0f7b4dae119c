/*
 * Holds the latest hand-gesture snapshot as an Observable: integer codes for state, gesture type
 * and direction, hand and finger positions, frame metadata and pinch/grab amounts. A producer
 * fills one state object and pushes it into an observed instance with updateStateValues, which
 * copies the fields and, when asked, notifies observers. The static lookups turn the integer codes
 * into display text, and toString builds a one-line log entry from them.
 */
package torrotor.module;

import com.leapmotion.leap.Gesture;
import com.leapmotion.leap.Vector;

import java.util.Observable;

class LeapMotionState extends Observable {
	/**
	 * State codes use 10–12, gesture types 100–110 and directions 1000–1001, so no value is shared
	 * between the three groups.
	 */
	public static final int STATE_OFF = 10; // no hand in view
	public static final int STATE_WAIT = 11; // hand in view, waiting for a
												// defined gesture
	public static final int STATE_LOCKED = 12; // a gesture is being performed
	public static final int TYPE_NONE = 100;

	public static final int TYPE_OPENHAND = 101;
	public static final int TYPE_FINGER_CIRCLE = 102;
	public static final int TYPE_FINGERS_UPDOWN = 103;
	public static final int TYPE_SWIPE = 104;
	public static final int TYPE_PINCH = 105;
	public static final int TYPE_GRAB = 106;
	public static final int TYPE_POINT = 107;

	public static final int TYPE_NOHAND = 108;

	public static final int TYPE_PALM_UP = 109;
	public static final int TYPE_MOUSE_CURSOR = 110;

	public static final int DIRECTION_LEFT = 1000;
	public static final int DIRECTION_RIGHT = 1001;

	/**
	 * With these defaults a fresh instance reads as no hand in view.
	 */
	public int m_State = STATE_OFF; // current gesture state
	public int m_Type = TYPE_NOHAND; // type determines what was registered, if anything

	public LeapMotionPos m_HandPos = new LeapMotionPos(); // current state of the hand
	public LeapMotionPos m_FingerPos = new LeapMotionPos(); // last known finger
														// location
	public Vector m_MovementDir = new Vector();
	public int m_fingerCount = 0;
	public long m_frameId = 0;
	public long m_timeStamp = 0;
	public int m_direction = 0;
	public float m_confidence = 0;
	public Gesture m_Gesture;

	// last update in milliseconds.
	public double m_Update;

	// how long has it been since the gesture was last seen.
	public double m_timevisible;

	public double pinch=0;
	public double grab=0;
	
	/**
	 * The object fields (hand and finger positions, movement vector, gesture) are copied by
	 * reference, so this instance shares them with toCopy, and later changes made through toCopy's
	 * objects show up here too.
	 */
	public void updateStateValues(LeapMotionState toCopy, boolean emitNotify) {
		m_State = toCopy.m_State;
		m_Type = toCopy.m_Type;
		m_HandPos = toCopy.m_HandPos;
		
		m_FingerPos = toCopy.m_FingerPos;
		m_MovementDir = toCopy.m_MovementDir;
		m_fingerCount = toCopy.m_fingerCount;
		m_frameId = toCopy.m_frameId;
		m_timeStamp = toCopy.m_timeStamp;
		m_direction = toCopy.m_direction;
		m_confidence = toCopy.m_confidence;
		m_Gesture = toCopy.m_Gesture;
		m_Update = toCopy.m_Update;
		m_timevisible = toCopy.m_timevisible;
		pinch=toCopy.pinch;
		grab=toCopy.grab;
		// setChanged must come first because Observable only calls observers when the object is
		// marked changed; passing false updates the values without notifying anyone.
		if (emitNotify) {
			setChanged();
			notifyObservers();
		}
	}

	public static String getStateString(int state) {
		switch (state) {
		case STATE_OFF:
			return "WAITING FOR HAND";

		case STATE_WAIT:
			return "WAITING FOR GESTURE";

		case STATE_LOCKED:
			return "GESTURE RECOGNIZED.";
		}
		// Any code outside 10–12 gives null, which toString prints as "null".
		return null;
	}

	public static String getTypeString(int type) {
		switch (type) {
		case TYPE_NONE:
			return "Waiting for gesture";
		case TYPE_OPENHAND:
			return "Open hand";
		case TYPE_FINGER_CIRCLE:
			return "Finger circle";
		case TYPE_FINGERS_UPDOWN:
			return "Fingers vertical";
		case TYPE_SWIPE:
			return "Swipe";
        case TYPE_PALM_UP:
            return "Reset view";
        case TYPE_MOUSE_CURSOR:
            return "Mouse cursor";
		case TYPE_PINCH:
			return "Pinch";
		case TYPE_GRAB:
			return "Grab";
		case TYPE_POINT:
			return "Point scroll";
		case TYPE_NOHAND:
			return "Waiting for hand";
		}
		return null;
	}

	/**
	 * TYPE_FINGER_CIRCLE and TYPE_FINGERS_UPDOWN have no case here, so they return null just like
	 * unknown codes.
	 */
	public static String getTypeDescription(int type) {
		switch (type) {
		case TYPE_NONE:
			return "hand in view";
		case TYPE_OPENHAND:
			return "navigate in volume";
		case TYPE_SWIPE:
			return "change saved View";
        case TYPE_PALM_UP:
            return "reset View";
        case TYPE_MOUSE_CURSOR:
            return "move cursor";
		case TYPE_NOHAND:
			return "no hand in view";
		case TYPE_PINCH:
			return "fine-tune the slices";
        case TYPE_GRAB:
            return "zoom in/out";
		case TYPE_POINT:
			return "adjust sliders";
		}
		return null;
	}

	@Override
	public String toString() {
		String g = getStateString(m_State);
		String t = getTypeString(m_Type);

		// For example, frame 42 at timestamp 1000 in STATE_LOCKED with TYPE_PINCH gives "#42 1000
		// GESTURE RECOGNIZED. Pinch CONF: ..." followed by the stabilized palm position and the
		// finger count.
		return String.format(
				"#%d %d %s %s CONF: %f HAND: (%f,%f,%f) FINGERS: %d",
				m_frameId, m_timeStamp, g, t, m_confidence,
				m_HandPos.stabPos.getX(), m_HandPos.stabPos.getY(),
				m_HandPos.stabPos.getZ(), m_fingerCount, m_timevisible);
	}

}
