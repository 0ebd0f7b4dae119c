/*
 * Turns Leap Motion frames into a small hand-gesture state machine and reports the result to a
 * handler. init loads the native library, creates a Controller and registers this object as its
 * listener. After that the Leap service calls onConnect, which enables swipe gestures and fills
 * the list of filter ids, and calls onFrame for each frame. Under m_Lock, onFrame requires exactly
 * one valid hand; frameHandler then moves m_CurrentState from off to on, takes the
 * highest-confidence result of the listed getState filters, and keeps re-running that filter while
 * passing the shared state object to m_Handler. The remaining public methods build pointer
 * objects, test grasp, grab and pinch on a frame, and print hand data.
 */
package torrotor.module;

import com.leapmotion.leap.CircleGesture;
import com.leapmotion.leap.Controller;
import com.leapmotion.leap.Finger;
import com.leapmotion.leap.Frame;
import com.leapmotion.leap.Gesture;
import com.leapmotion.leap.GestureList;
import com.leapmotion.leap.Hand;
import com.leapmotion.leap.InteractionBox;
import com.leapmotion.leap.Listener;
import com.leapmotion.leap.Pointable;
import com.leapmotion.leap.SwipeGesture;
import com.leapmotion.leap.Vector;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Leap listener whose callbacks run on the thread the Leap library delivers events on. All
 * state-machine work happens inside onFrame while holding m_Lock.
 */
class LeapMotionControl extends Listener {
	/**
	 * Receives m_CurrentState from frameHandler each time the active state is refreshed. It has no
	 * null check there, so setHandler must run before a frame can reach state 12.
	 */
	private ILeapMotionController m_Handler = null; ;
	private Controller m_Controller = null;
	private Vector stabPosPrev = new Vector(0.0f, 0.0f, 0.0f);
	private LeapMotionPos m_currentPos = new LeapMotionPos();
	private JComponent m_Pointer;
	/**
	 * Filter ids tried while the machine is on. getAllStates walks them in this order, so on equal
	 * confidence the earlier id wins. onConnect appends the default ids on every connect, so a
	 * reconnect adds the same ids again.
	 */
	private ArrayList<Integer> activeStatesList = new ArrayList();
	Thread m_Thread = null;
	/**
	 * Monitor that onFrame holds for the whole of each frame's processing.
	 */
	Object m_Lock = new Object();
	/**
	 * The live state, changed in place through updateStateValues. The handler receives this same
	 * object on every update, not a copy.
	 */
	LeapMotionState m_CurrentState = new LeapMotionState();
	LeapMotionState m_PrevState = new LeapMotionState();
	/**
	 * Last frame that frameHandler fully handled. The filters pass it to hand.translation to get
	 * palm movement since then. The off-to-on branch returns before refreshing it, and frames
	 * without exactly one valid hand never reach frameHandler, so the translation can span several
	 * frames.
	 */
	Frame prevFrame = new Frame();
	/**
	 * Remembers the swipe seen in its START state so that a later STOP with the same id can be
	 * matched across frames.
	 */
	SwipeGesture startSwipe;

	/**
	 * Loads one native library by its base name. System.loadLibrary maps the name to the platform
	 * file name and searches java.library.path. On failure it logs the error, optionally shows it
	 * in a modal dialog, and returns false instead of throwing.
	 */
	public boolean loadLib(String libName, boolean showError) {
		try {
			String ink = System.getProperty("user.dir");
			System.out.println("current dir = " + ink);
			System.loadLibrary(libName);
			System.out.println("Leap native code library loaded:" + libName + "\n");
			return true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Leap native code library failed to load lib:" + libName + ".\n" + e);
			if (showError)
				JOptionPane.showMessageDialog(null, e);
			return false;
		}

	}


	/**
	 * Prints each java.library.path entry, splitting on ';' (the Windows path separator), then
	 * reports whether LeapJava loaded.
	 */
	public boolean loadLibs(boolean showError) {
		String path = System.getProperty("java.library.path");
		StringTokenizer tok = new StringTokenizer(path, ";");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			System.out.println(token);
		}
		if (loadLib("LeapJava", showError))
			return true;
		else
			return false;
	}


	/**
	 * initialize Leap controller, load leap libraries.
	 * controller starts to listen to events (onConnect, onFrame ,...)
	 * on frame event, the getState filter methods are called, for example - getStateFingersUpdown
	 */

	public boolean init(boolean showError) {
		// Order matters: the native library must load before Controller is built, and callbacks
		// begin only once addListener registers this object.
		System.out.println("LeapMotionController::Init()");
		if (!loadLibs(showError)) {
			System.out.println("LeapMotionControll init aborted, cannot find leap libraries");
			return false;
		}
		try {
			m_Controller = new Controller();
		} catch (java.lang.UnsatisfiedLinkError e) {
			System.err.println("Can't instantiate Controller() - Native code library failed to load.\n" + e);
			return false;
		}
		m_Controller.addListener(this);
		return true;
	}

	/**
	 * Nothing to prepare here; the filter list is filled in onConnect instead.
	 */
	public void onInit(Controller c) {
	}

	/**
	 * Stops frame callbacks. If init never created a controller, this does nothing.
	 */
	public void disconnect() {
		if (m_Controller != null)
			m_Controller.removeListener(this);
	}

	public void onConnect(Controller c) {
		// Only swipe gestures are enabled here. The ids added below select the open-hand, pinch,
		// grab, swipe, point, palm-up and mouse-cursor filters, as mapped in getState.
		System.out.println("Connected");
		c.enableGesture(Gesture.Type.TYPE_SWIPE);
		activeStatesList.add(101);
		activeStatesList.add(105);
		activeStatesList.add(106);
		activeStatesList.add(104);
		activeStatesList.add(107);
		activeStatesList.add(109);
		activeStatesList.add(110);
	}

	public void onDisconnect(Controller c) {
	}

	public void onExit(Controller c) {
	}

	public void onFrame(Controller controller) {
		// The whole frame is processed under m_Lock. The state machine, prevFrame and startSwipe
		// are therefore changed by one frame at a time.
		synchronized (m_Lock) {
			// The state machine only advances when exactly one valid hand is seen. For example,
			// two hands in view take the reset branch below.
			if (haveValidHand(controller))
				frameHandler(controller);
			else {
				// no valid hand or more than one hand: reset unless already off
				if (m_CurrentState.m_State != 10) {
					// Passing true to updateStateValues here, as on the other full transitions,
					// replaces the current values with those of a freshly constructed state.
					m_CurrentState.updateStateValues(new LeapMotionState(), true);
				}
			}
		}
	}


	/**
	 * Builds a pose snapshot of the hand. Pitch and yaw come from the hand direction and roll from
	 * the palm normal, each stored in radians and degrees. dx, dy and dz are the stabilized palm's
	 * offset from the interaction box center, in the Leap's millimeter units. normPos is the same
	 * point mapped into the box's normalized space.
	 */
	private LeapMotionPos getHandPosition(Hand hand) {
		LeapMotionPos lmPos = new LeapMotionPos();
		Vector pos;

		final Vector normal = hand.palmNormal();
		final Vector direction = hand.direction();

		pos = hand.stabilizedPalmPosition();
		lmPos.normal = normal;
		lmPos.direction = direction;
		lmPos.stabPos = pos;
		lmPos.hand = hand;

		float pitch = hand.direction().pitch();
		float yaw = hand.direction().yaw();
		float roll = hand.palmNormal().roll();

		double xRadians = pitch;
		double zRadians = roll;
		double yRadians = yaw;

		double xDegrees = Math.toDegrees(xRadians);
		double zDegrees = Math.toDegrees(zRadians);
		double yDegrees = Math.toDegrees(yRadians);

		lmPos.pitchInDegrees = xDegrees;
		lmPos.rollInDegrees = zDegrees;
		lmPos.yawInDegrees = yDegrees;

		lmPos.pitch = pitch;
		lmPos.roll = roll;
		lmPos.yaw = yaw;

		InteractionBox iBox = hand.frame().interactionBox();
		Vector iBoxCenter = iBox.center();

		Vector dist = pos.minus(iBoxCenter);
		double dx = pos.getX() - iBoxCenter.getX();
		double dy = pos.getY() - iBoxCenter.getY();
		double dz = pos.getZ() - iBoxCenter.getZ();

		lmPos.dx = dx;
		lmPos.dy = dy;
		lmPos.dz = dz;

		// normalizePoint clamps by default, so each coordinate lands in [0, 1]. For example, the
		// box center maps to (0.5, 0.5, 0.5).
		Vector normPos = hand.frame().interactionBox().normalizePoint(pos);

		lmPos.normPos = normPos;

		return lmPos;
	}

	/**
	 * Describes the frontmost extended finger. When no finger is extended, tee is invalid and the
	 * returned LeapMotionPos keeps its default values.
	 */
	private LeapMotionPos getFingerPosition(Hand hand) {
		LeapMotionPos lmPos = new LeapMotionPos();
		Finger tee = hand.fingers().extended().frontmost();
		Vector pos;
		if (tee.isValid()) {
			pos = tee.stabilizedTipPosition();
			InteractionBox iBox = hand.frame().interactionBox();
			lmPos.stabPos = pos;
			Vector normPos = iBox.normalizePoint(pos);
			lmPos.normPos = normPos;

			Vector iBoxCenter = hand.frame().interactionBox().center();

			double dx = pos.getX() - iBoxCenter.getX();
			double dy = pos.getY() - iBoxCenter.getY();
			double dz = pos.getZ() - iBoxCenter.getZ();

			lmPos.dx = dx;
			lmPos.dy = dy;
			lmPos.dz = dz;

			lmPos.direction = tee.direction();
		}
		return lmPos;
	}

	private LeapMotionPos getFingerPosition(Hand hand, Finger.Type type) {
		return getFingerPosition(hand, type, false);
	}

	/**
	 * Reads the tip from frames 0 up to averaged_angle minus one of the controller's history,
	 * where frame 0 is the newest. With averaged_angle at 1, only the current frame is read.
	 */
	private Vector getAveragedFingerPos(Finger finger) {
		int averaged_angle = 1;
		Vector posSum = new Vector();
		int count = 0;
		for (int index = 0; index < averaged_angle; index++) {
			Finger fingerIndex = m_Controller.frame(index).finger(finger.id());
			if (fingerIndex.isValid()) {
				Vector pos = fingerIndex.stabilizedTipPosition();
				posSum = posSum.plus(pos);
				count++;
			}
		}
		return posSum.divide(count);
	}

	/**
	 * Averages the finger's direction over the newest ten frames in which its id is still tracked.
	 * Because the sum is divided by the number of hits and not re-normalized, the result can be
	 * shorter than one. For example, with 4 hits out of 10 the divisor is 4.
	 */
	private Vector getAveragedFingerDir(Finger finger) {
		int averaged_angle = 10;
		Vector posSum = new Vector();
		int count = 0;
		for (int index = 0; index < averaged_angle; index++) {
			Finger fingerIndex = m_Controller.frame(index).finger(finger.id());
			if (fingerIndex.isValid()) {
				Vector pos = fingerIndex.direction();
				posSum = posSum.plus(pos);
				count++;
			}
		}
		return posSum.divide(count);
	}

	/**
	 * Averages per-frame tip displacement over up to nine consecutive frame pairs. frame(index -
	 * 1) is the newer frame, so pos0 minus pos1 points the way the finger moved. A pair counts
	 * only when both frames still track the finger id.
	 */
	private Vector getAveragedFingerMovementDir(Finger finger) {
		int averaged_angle = 10;
		Vector posSum = new Vector();
		int count = 0;
		for (int index = 1; index < averaged_angle; index++) {
			Finger finger1 = m_Controller.frame(index - 1).finger(finger.id());
			Finger finger2 = m_Controller.frame(index).finger(finger.id());
			if (finger2.isValid() && finger1.isValid()) {
				Vector pos1 = finger2.tipPosition();
				Vector pos0 = finger1.tipPosition();
				Vector pos = pos0.minus(pos1);
				posSum = posSum.plus(pos);
				count++;
			}
		}
		return posSum.divide(count);
	}

	private LeapMotionPos getFingerPosition(Hand hand, Finger.Type type, boolean averaged) {
		LeapMotionPos lmPos = new LeapMotionPos();
		Vector pos;
		// Takes the first finger of the requested type. An invalid finger returns the default
		// LeapMotionPos.
		Finger finger = hand.fingers().fingerType(type).get(0);

		if (!finger.isValid())
			return lmPos;

		int ideal_number = 1;
		if (averaged)
			ideal_number = 10;
		InteractionBox iBox = hand.frame().interactionBox();
		Vector iBoxCenter = iBox.center();
		// The position comes from the current frame only, while the direction is averaged over up
		// to ten frames.
		Vector posAveraged = getAveragedFingerPos(finger);
		Vector dirAveraged = getAveragedFingerDir(finger);
		pos = posAveraged;
		lmPos.stabPos = posAveraged;
		Vector normPos = iBox.normalizePoint(posAveraged);
		lmPos.normPos = normPos;

		double dx = pos.getX() - iBoxCenter.getX();
		double dy = pos.getY() - iBoxCenter.getY();
		double dz = pos.getZ() - iBoxCenter.getZ();

		lmPos.dx = dx;
		lmPos.dy = dy;
		lmPos.dz = dz;

		lmPos.direction = dirAveraged;

		return lmPos;
	}

	/**
	 * Each call advances the state machine by one frame. Off (10) moves to on (11) and returns at
	 * once. In state 11 the best filter is chosen. In state 12 the chosen filter runs again and
	 * the handler is notified. The two later checks are separate ifs, so a filter chosen in state
	 * 11 runs again as active in the same frame.
	 */
	public void frameHandler(Controller controller) {
		Frame frame = controller.frame();

		// off -> on
		if (m_CurrentState.m_State == 10) {
			LeapMotionState state = new LeapMotionState();
			state.m_timeStamp = frame.timestamp();
			state.m_State = 11;
			state.m_Type = 100;
			m_CurrentState.updateStateValues(state, true);
			return;
		}
		int filterIndex = 0;
		// on: pick the filter with the highest confidence
		if (m_CurrentState.m_State == 11) {
			// When every listed filter reports zero confidence, the state stays 11 and the next
			// frame tries again.
			boolean active = setActiveState(controller);
		}

		// active: keep running the filter of the current type
		if (m_CurrentState.m_State == 12) {
			int count = 0;

			LeapMotionState newState = m_CurrentState;
			// The running filter is picked by m_Type alone. A filter that no longer matches
			// returns a default LeapMotionState, and its values are written with the false flag. A
			// type missing from this switch writes the current state back into itself.
			switch (m_CurrentState.m_Type) {
				case 103:
					newState = getStateFingersUpdown(controller);
					break;
				case 101:
					newState = getStateOpenHand(controller);
					break;
				case 102:
					newState = getStateFingerCircle(controller);
					break;
				case 104:
					newState = getStateSwipe(controller);
					break;

				case 105:
					newState = getStatePinch(controller);
					break;
				case 106:
					newState = getStateGrab(controller);
					break;
				case 107:
					newState = getStatePoint(controller);
					break;
				case 109:
					newState = getStatePalmUp(controller);
					break;
				case 110:
					newState = getStateMouseCursor(controller);
					break;

			}
			m_CurrentState.updateStateValues(newState, false);
			m_Handler.updateState(m_CurrentState);
		}

		// Stored only after a frame has been fully handled, so hand.translation(prevFrame)
		// measures movement since the last handled frame.
		prevFrame = frame;
	}

	/**
	 * Matches one extended finger with the palm rolled less than 60 degrees either way. It shares
	 * its form with getStatePoint, which needs more than 60, so a roll of exactly 60 matches
	 * neither.
	 */
	private LeapMotionState getStateMouseCursor(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);
		if (hand.isValid()) {
			int fingersExtended = hand.fingers().extended().count();
			// Multiplying by 180/π converts radians to degrees, and the int cast truncates. For
			// example, a roll of 0.5 rad becomes 28.
			int roll = (int) (hand.palmNormal().roll() * 57.29577951308232);
			int rollAbs = Math.abs(roll);

			if(fingersExtended == 1 && rollAbs < 60){
				Vector translation = hand.translation(prevFrame);
				state.m_State = 12;
				state.m_Type = 110;
				state.m_confidence = 1f;
				state.m_HandPos = getHandPosition(hand);
				state.m_HandPos.rollInDegrees = rollAbs;
				// Overwrites the interaction-box offsets from getHandPosition with the palm's
				// movement since prevFrame.
				state.m_HandPos.dx = translation.getX();
				state.m_HandPos.dy = translation.getY();
				state.m_HandPos.dz = translation.getZ();
			}
		}

		return state;
	}

	/**
	 * Succeeds only in the frame where a tracked swipe stops, and only if its start was seen and
	 * it moved more than 150 mm along x. In every other frame it returns a default state, so
	 * during the active state this filter yields a result only on completed swipes.
	 */
	private LeapMotionState getStateSwipe(Controller controller) {
		Frame frame = controller.frame();
		LeapMotionState state = new LeapMotionState();

		GestureList g = frame.gestures();

		for (int i = 0; i < g.count(); i++) {
			Gesture gesture = g.get(i);
			if (gesture.isValid() == true)
			{
				if (gesture.type() == Gesture.Type.TYPE_SWIPE) {
					SwipeGesture swipe = new SwipeGesture(gesture);

					if (gesture.state() == Gesture.State.STATE_START) {
						startSwipe = swipe;
					}
					if (swipe.state() == Gesture.State.STATE_STOP) {
						if (startSwipe != null && startSwipe.id() == swipe.id()) {
							// Net travel is stop position minus start position. For example, a
							// start at x=10 and a stop at x=-200 give -210, whose size 210 passes
							// the 150 threshold and marks the swipe as left.
							Vector dir = swipe.position().minus(swipe.startPosition());
							int min_dist = 150;
							double inX = Math.abs(dir.getX());
							if (inX > min_dist) {
								state.m_State = 12;
								state.m_Type = 104;
								state.m_timeStamp = frame.timestamp();
								state.m_timevisible = getHand(frame).timeVisible();
								// 1000 = left, 1001 = right
								state.m_direction = (dir.getX() < 0) ? 1000 : 1001;
								state.m_confidence = getHand(frame).confidence();
							}
						}
					}
					// only the first valid swipe gesture is evaluated
					break;
				}

			}
		}

		return state;
	}

	/**
	 * Averages the rightmost hand's grab strength over the 50 newest frames of history, so the
	 * closed fist has to be held before the filter matches. For example, strengths summing to 48
	 * give 0.96, which passes 0.95.
	 */
	private LeapMotionState getStateGrab(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);

		if (hand.isValid()) {
			float grabStrength = 0.0f;
			int avarageImages = 50;
			for (int i = 0; i < avarageImages; i++) {
				// This reads the rightmost hand of each past frame, which need not be the same
				// hand as in the current frame.
				float gs = controller.frame(i).hands().rightmost().grabStrength();
				grabStrength += gs;
			}
			grabStrength = grabStrength / avarageImages;

			if (grabStrength > .95) {
				Vector translation = hand.translation(prevFrame);

				state.m_State = 12;
				state.m_Type = 106;
				state.m_confidence = 1f;
				state.grab = grabStrength;
				state.m_HandPos.dx = translation.getX();
				state.m_HandPos.dy = translation.getY();
				state.m_HandPos.dz = translation.getZ();
			}
		}
		return state;
	}


	/**
	 * Matches exactly one extended finger with the palm rolled more than 60 degrees either way. A
	 * smaller roll falls to getStateMouseCursor instead.
	 */
	private LeapMotionState getStatePoint(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);
		if (hand.isValid()) {
			int fingersExtended = hand.fingers().extended().count();
			int roll = (int) (hand.palmNormal().roll() * 57.29577951308232);
			int rollAbs = Math.abs(roll);

			if(fingersExtended == 1 && rollAbs > 60){
				Vector translation = hand.translation(prevFrame);
				state.m_State = 12;
				state.m_Type = 107;
				state.m_confidence = 1f;
				state.m_HandPos = getHandPosition(hand);
				state.m_HandPos.rollInDegrees = rollAbs;
				state.m_HandPos.dx = translation.getX();
				state.m_HandPos.dy = translation.getY();
				state.m_HandPos.dz = translation.getZ();
			}
		}

		return state;
	}

	/**
	 * Matches all five fingers extended with a roll above 160 degrees, so the palm is turned close
	 * to fully over.
	 */
	private LeapMotionState getStatePalmUp(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);
		if (hand.isValid()) {
			int fingersExtended = hand.fingers().extended().count();
			int roll = (int) (hand.palmNormal().roll() * 57.29577951308232);
			int rollAbs = Math.abs(roll);

			if(fingersExtended == 5 && rollAbs > 160){
				Vector translation = hand.translation(prevFrame);
				state.m_State = 12;
				state.m_Type = 109;
				state.m_confidence = 1f;
				state.m_HandPos = getHandPosition(hand);
				state.m_HandPos.rollInDegrees = rollAbs;
				state.m_HandPos.dx = translation.getX();
				state.m_HandPos.dy = translation.getY();
				state.m_HandPos.dz = translation.getZ();
			}
		}

		return state;
	}

	/**
	 * Averages pinch strength over the 50 newest frames and also requires more than one extended
	 * finger. For example, an average of 0.6 with two extended fingers matches, while the same
	 * average with only one finger does not.
	 */
	private LeapMotionState getStatePinch(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);

		if (hand.isValid()) {
			float k = 0.0f;
			int avarageImages = 50;
			for (int i = 0; i < avarageImages; i++) {
				float kof = controller.frame(i).hands().rightmost().pinchStrength();
				k += kof;
			}
			k = k / avarageImages;

			if (k > .5 && hand.fingers().extended().count() > 1) {
				Vector translation = hand.translation(prevFrame);

				state.m_State = 12;
				state.m_Type = 105;
				state.m_confidence = 1f;
				state.m_fingerCount = hand.fingers().extended().count();
				state.pinch = k;
				state.m_HandPos.dx = translation.getX();
				state.m_HandPos.dy = translation.getY();
				state.m_HandPos.dz = translation.getZ();
			}
		}
		return state;
	}


	/**
	 * Requires a hand with confidence above 0.9 that has been visible for over one second, exactly
	 * two extended pointables, and an index tip moving faster than 10 mm/s. The output carries the
	 * index finger pose and its averaged movement direction.
	 */
	private LeapMotionState getStateFingersUpdown(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);

		if (frame.hands().isEmpty() == false) {

			if (hand.isValid() && hand.confidence() > 0.9) {
				int extended = hand.pointables().extended().count();

				if (hand.timeVisible() > 1.f) {
					if (extended == 2) {
						Finger indexFinger = hand.fingers().fingerType(Finger.Type.TYPE_INDEX).get(0);

						LeapMotionPos fingerPos = getFingerPosition(hand, Finger.Type.TYPE_INDEX);

						if (indexFinger.tipVelocity().magnitude() > 10) {


							Vector fingerMovementDir = getAveragedFingerMovementDir(indexFinger);
							double yDiff = Math.toDegrees(fingerMovementDir.angleTo(Vector.up()));
							boolean fingersUpDown = true;
							if (extended == 2 && fingersUpDown) {

								state.m_State = 12;
								state.m_Type = 103;
								state.m_confidence = 1f;
								state.m_FingerPos = fingerPos;
								state.m_HandPos = getHandPosition(hand);
								state.m_MovementDir = fingerMovementDir;
								state.m_timeStamp = frame.timestamp();
								state.m_timevisible = hand.timeVisible();
							}
						}
					}
				}
			}
		}
		return state;
	}

	/**
	 * Every filter reads the rightmost hand. haveValidHand admits only frames with a single valid
	 * hand, so this is normally that hand.
	 */
	private Hand getHand(Frame frame) {
		return frame.hands().rightmost();
	}

	/**
	 * Matches a confident hand with five extended pointables and a roll under 45 degrees. The
	 * result carries the hand's own confidence rather than 1. In setActiveState it therefore loses
	 * to any other filter reporting 1: a pinch at 1 beats an open hand at 0.95.
	 */
	private LeapMotionState getStateOpenHand(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();

		final Hand hand = getHand(frame);
		if (hand.isValid()) {
			if (hand.confidence() > 0.9) {
				int fingersExtended = hand.pointables().extended().count();
				int roll = (int) (hand.palmNormal().roll() * 57.29577951308232);
				int rollAbs = Math.abs(roll);
				if (fingersExtended == 5 && rollAbs < 45) {
					state.m_State = 12;
					state.m_Type = 101;
					state.m_confidence = hand.confidence();
					state.m_fingerCount = fingersExtended;
					state.m_HandPos = getHandPosition(hand);
					state.m_FingerPos = getFingerPosition(hand, Finger.Type.TYPE_INDEX);
					state.m_timeStamp = frame.timestamp();
					state.m_timevisible = hand.timeVisible();
					// Adds a smoothed, normalized palm position averaged over recent frames.
					state.m_MovementDir = smoothingCoordinates(controller);

				}
			}
		}
		return state;
	}

	/**
	 * Subtracts the timestamps and returns the difference as a float, so very large differences
	 * lose precision.
	 */
	private float getTimeStampDiff(LeapMotionState state, LeapMotionState prevState) {
		return (state.m_timeStamp - prevState.m_timeStamp);
	}

	/**
	 * Keeps the first state and replaces it only on strictly higher confidence, so ties go to the
	 * earlier entry. An empty list yields a freshly built state.
	 */
	private LeapMotionState getMaxConfidenceState(ArrayList<LeapMotionState> states) {
		LeapMotionState rval = new LeapMotionState();
		if (!states.isEmpty())
			rval = states.get(0);
		for (LeapMotionState state : states) {
			if (state.m_confidence > rval.m_confidence)
				rval = state;
		}

		return rval;
	}

	private boolean isUpdatedState(LeapMotionState currentState) {
		if (m_CurrentState.m_State == currentState.m_State && m_CurrentState.m_Type == currentState.m_Type) {
			return true;
		} else {
			return true;
		}
	}

	/**
	 * With the same state and type, it needs confidence above conf and a time gap above sec. Leap
	 * timestamps are in microseconds, so dividing by 1,000,000 gives seconds: 3,000,000 minus
	 * 1,500,000 gives 1.5. Otherwise any confidence above 0.5 counts as an update.
	 */
	private boolean isUpdatedState(LeapMotionState currentState, double conf, double sec) {
		if (m_CurrentState.m_State == currentState.m_State && m_CurrentState.m_Type == currentState.m_Type) {
			double timeDiff = 0;
			timeDiff = Math.abs((double) (currentState.m_timeStamp - m_CurrentState.m_timeStamp)) / 1000000.0;
			if (currentState.m_confidence > conf && timeDiff > sec) {
				return true;
			} else {
				return false;
			}
		} else {
			if (currentState.m_confidence > 0.5)
				return true;
			else
				return false;
		}
	}

	/**
	 * Runs every listed filter and adopts the strictly most confident one. With confidences 0, 1
	 * and 1, the first 1 wins. When all are zero, nothing changes and false is returned.
	 */
	private boolean setActiveState(Controller controller) {
		ArrayList<LeapMotionState> states = getAllStates(controller);
		LeapMotionState newstate = new LeapMotionState();
		for (LeapMotionState state : states) {
			if (state.m_confidence > newstate.m_confidence)
				newstate = state;
		}
		boolean rval = false;
		if (newstate.m_confidence > 0) {
			m_CurrentState.updateStateValues(newstate, true);
			rval = true;
		}

		return rval;
	}


	/**
	 * Sorts in place by descending confidence and returns the same list. Collections.sort is
	 * stable, so equal confidences keep their list order.
	 */
	private ArrayList<LeapMotionState> sortStatesByConfidence(ArrayList<LeapMotionState> states) {
		class CustomComparator implements Comparator<LeapMotionState> {
			public int compare(LeapMotionState o1, LeapMotionState o2) {
				if (o1.m_confidence > o2.m_confidence)
					return -1;
				else if (o1.m_confidence < o2.m_confidence)
					return 1;
				else
					return 0;
			}
		}
		Collections.sort(states, new CustomComparator());

		return states;
	}

	/**
	 * Maps a filter id to its filter method. An id without a case returns a default state.
	 */
	private LeapMotionState getState(Controller controller, int stateID) {
		LeapMotionState state = new LeapMotionState();
		switch (stateID) {
			case 10:
				state = getStateOff(controller);
				break;
			case 102:
				state = getStateFingerCircle(controller);
				break;
			case 101:
				state = getStateOpenHand(controller);
				break;
			case 103:
				state = getStateFingersUpdown(controller);
				break;
			case 104:
				state = getStateSwipe(controller);
				break;
			case 105:
				state = getStatePinch(controller);
				break;
			case 106:
				state = getStateGrab(controller);
				break;
			case 107:
				state = getStatePoint(controller);
				break;
			case 109:
				state = getStatePalmUp(controller);
				break;
			case 110:
				state = getStateMouseCursor(controller);
				break;
		}

		return state;
	}

	/**
	 * Produces one result per listed id, in list order, including duplicates.
	 */
	private ArrayList<LeapMotionState> getAllStates(Controller controller) {
		ArrayList<LeapMotionState> states = new ArrayList<>();
		for (Integer filterId : activeStatesList) {
			LeapMotionState state = getState(controller, filterId);
			states.add(state);
		}

		return states;
	}

	public void removeState(int filterId) {
		// The cast selects remove(Object) rather than remove(int index), so the id value is
		// removed, not the entry at that position. Only the first occurrence goes.
		activeStatesList.remove((Integer) filterId);
	}

	public void addState(int filterId) {
		// Duplicates are allowed, and the added id takes effect from the next filter pass.
		activeStatesList.add(filterId);
	}

	/**
	 * Returns the list itself, so changes made through it change which filters run.
	 */
	public ArrayList<Integer> getActiveStatesList() {
		return activeStatesList;
	}

	/**
	 * Evaluates circle gestures only while the rightmost hand has at most one extended pointable.
	 * It returns on the first circle past its START state. The START frame is skipped because it
	 * has no earlier progress to compare with.
	 */
	private LeapMotionState getStateFingerCircle(Controller controller) {
		Frame frame = controller.frame();
		LeapMotionState state = new LeapMotionState();
		CircleGesture circle;
		GestureList g = frame.gestures();
		for (int i = 0; i < g.count(); i++) {
			Gesture gesture = g.get(i);
			int extendedFingers = getHand(frame).pointables().extended().count();
			if (extendedFingers <= 1) {
				if (gesture.isValid() == true)
					if (gesture.type() == Gesture.Type.TYPE_CIRCLE) {
						circle = new CircleGesture(gesture);
						// A pointing direction within π/4 of the circle normal counts as
						// clockwise.
						int clockwise = (circle.pointable().direction().angleTo(circle.normal()) <= Math.PI / 4) ? 1 : 0; //1 clockwise, 0 ccw
						if (clockwise == 1)
							state.m_FingerPos.clockwise = true;
						else
							state.m_FingerPos.clockwise = false;
						double progress = 0.0f;
						if (circle.state() != Gesture.State.STATE_START) {
							// circle.state() is START, UPDATE, STOP
							Frame prevFrame = m_Controller.frame(1);
							CircleGesture prevCircle = new CircleGesture(prevFrame.gesture(circle.id()));
							float protationSinceLastUpdate = circle.progress() - prevCircle.progress();
							// Progress is counted in turns. For example, 1.25 now and 1.0 before
							// give 0.25 turns, or about 1.571 radians.
							progress = protationSinceLastUpdate * 2.0f * Math.PI;
							Finger finger = frame.fingers().frontmost();
							Vector pos = finger.stabilizedTipPosition();
							InteractionBox iBox = frame.interactionBox();

							Hand hand = getHand(frame);

							state.m_State = 12;
							state.m_Type = 102;
							state.m_Gesture = circle;
							state.m_HandPos = getHandPosition(hand);
							state.m_confidence = 1f;
							state.m_FingerPos.stabPos = circle.center();
							state.m_FingerPos.normPos = iBox.normalizePoint(circle.center());

							Vector iBoxCenter = hand.frame().interactionBox().center();
							double dxi = pos.getX() - iBoxCenter.getX();
							double dyi = pos.getY() - iBoxCenter.getY();
							double dzi = pos.getZ() - iBoxCenter.getZ();

							state.m_FingerPos.dx = dxi;
							state.m_FingerPos.dy = dyi;
							state.m_FingerPos.dz = dzi;

							state.m_FingerPos.direction = finger.direction();
							state.m_Update = progress;
							state.m_fingerCount = hand.pointables().extended().count();
							state.m_timeStamp = frame.timestamp();
							state.m_timevisible = hand.timeVisible();
							return state;
						}
					}

			}
		}

		return state;
	}


	/**
	 * Matches a confident fist, with no extended pointables, held visible for over two seconds.
	 * Its id is not in the default list, so it is only tried if added through addState.
	 */
	private LeapMotionState getStateOff(Controller controller) {
		Frame frame = controller.frame();

		LeapMotionState state = new LeapMotionState();
		if (frame.hands().isEmpty() == false) {

			final Hand hand = getHand(frame);
			if (hand.isValid() && hand.confidence() > 0.9) {
				if (hand.timeVisible() > 2.0f) {
					if (hand.pointables().extended().count() == 0) {
						state.m_confidence = 1.0f;
						state.m_State = 10;
						state.m_Type = 100;
						state.m_timevisible = hand.timeVisible();
						return state;
					}
				}
			}

		}
		return state;
	}


	/**
	 * Reports the frontmost extended finger of the whole frame as a normalized x and y in [0, 1].
	 * Without hands, the pointer keeps only its type and state.
	 */
	public LeapMotionPointer createFingerPointer(Controller controller) {
		LeapMotionPointer pointer = new LeapMotionPointer();
		pointer.type = 101;
		pointer.state = 12;
		Frame frame = controller.frame();
		if (frame.hands().isEmpty() == false) {
			//Get the first hand
			Hand hand = frame.hands().get(0);
			if (!hand.isValid())
				hand = frame.hands().get(1);
			Finger tee = frame.fingers().extended().frontmost();

			Vector pos = tee.stabilizedTipPosition();
			Vector normalizedPos = frame.interactionBox().normalizePoint(pos);

			float x = normalizedPos.getX();
			float y = normalizedPos.getY();
			pointer.x = x;
			pointer.y = y;

		}
		return pointer;
	}

	/**
	 * Reports the stabilized palm position in normalized x and y, and stores the extended finger
	 * count in target.
	 */
	public LeapMotionPointer createHandPointer(Controller controller) {
		LeapMotionPointer pointer = new LeapMotionPointer();
		pointer.type = 103;
		pointer.state = 12;
		Frame frame = controller.frame();
		if (frame.hands().isEmpty() == false) {
			//Get the first hand
			Hand hand = frame.hands().get(0);
			if (!hand.isValid()) {
				hand = frame.hands().get(1);
			}
			Vector pos = hand.stabilizedPalmPosition();

			Vector normalizedPos = frame.interactionBox().normalizePoint(pos);

			float x = normalizedPos.getX();
			float y = normalizedPos.getY();
			pointer.x = x;
			pointer.y = y;
			pointer.target = hand.fingers().extended().count();

		}
		return pointer;
	}


	public LeapMotionPointer createGrabPointer(Controller controller, int handTarget) {
		LeapMotionPointer pointer = createHandPointer(controller);
		pointer.type = 103;
		// The state field here carries the caller's handTarget instead of a state code.
		pointer.state = handTarget;

		return pointer;
	}


	public void onPointer(Controller controller) {
		LeapMotionPointer pointer = createFingerPointer(controller);
		Hand hand = controller.frame().hands().frontmost();

		// The ranges overlap between 0.4 and 0.5 seconds, and later assignments win. For example,
		// 0.45 ends as 13.
		if (hand.timeVisible() < 0.5) pointer.state = 12;
		if (hand.timeVisible() > 0.4 && hand.timeVisible() < 1.0)
			pointer.state = 13;
		if (hand.timeVisible() > 1.0)
			pointer.state = 14;
		return;
	}

	public void onClick(Controller controller) {

		Frame frame = controller.frame();
		Pointable finger = frame.pointables().frontmost();

		Vector pos = finger.stabilizedTipPosition();
		Vector normalizedPos = frame.interactionBox().normalizePoint(pos);

		float x = normalizedPos.getX();
		float y = normalizedPos.getY();

		float distance_bTouch = 0.05f;
		int numPointables = frame.pointables().extended().count();
		float distance;
		// touchDistance runs from +1 (far hovering) through 0 (at the touch surface) to -1 (deep
		// in the touching zone), so only values strictly between -1 and 1 are logged.
		if (finger.touchDistance() > -1 && finger.touchDistance() < 1) {
			if (finger.touchDistance() == 0) {
				System.out.println("TOUCH DOWN: " + finger.touchDistance() + " count: " + numPointables);

			} else {
				System.out.println("TOUCH ABOUT: " + finger.touchDistance() + " count: " + numPointables);
			}
		}

		// For example, hovering at 0.3 inside a zone gives 0.7, while touching at -0.2 gives 0.2.
		if (finger.touchDistance() > 0 && finger.touchZone() != Pointable.Zone.ZONE_NONE)
			distance = 1.0f - finger.touchDistance();
		else if (finger.touchDistance() <= 0) distance = -finger.touchDistance();
		else distance = distance_bTouch;
		return;
	}

	/**
	 * Decides a grasp on the first hand in the frame. Every position is normalized into a unit
	 * direction from the Leap origin, so the distances compare directions, not millimeters. Only
	 * the mean palm-to-tip distance decides: a mean strictly between 0 and 0.04 counts as a grasp.
	 */
	public boolean isGrasp(Frame frame) {
		boolean grasp = false;
		boolean normalizePositions = true;
		Hand hand = frame.hands().get(0);

		Vector centr = hand.stabilizedPalmPosition();
		Vector thumbPos = hand.fingers().get(0).stabilizedTipPosition();
		if (normalizePositions) {
			centr = centr.normalized();
			thumbPos = thumbPos.normalized();
		}
		float totalDistanceFromThumb = 0, totalDistanceFromMid = 0;
		float totalDistancePalmFromTips = 0, totalDistancePalmFromJoinds = 0;
		float maxDistanceFromThumb = 0, maxDistanceFromMid = 0;
		float maxDistancePalmFromTips = 0, maxDistancePalmFromJoinds = 0;
		int count = 0;

		for (int f = 0; f < hand.fingers().count(); f++) {
			Finger finger = hand.fingers().get(f);
			Vector tipPos = finger.tipPosition();
			if (normalizePositions) tipPos = tipPos.normalized();

			Vector vectorFromThumb = thumbPos.minus(tipPos);
			Vector vectorFromMid = centr.minus(tipPos);

			totalDistanceFromMid += vectorFromThumb.magnitude();
			totalDistancePalmFromTips += vectorFromMid.magnitude();

			if (vectorFromThumb.magnitude() > maxDistanceFromMid)
				maxDistanceFromMid = vectorFromThumb.magnitude();
			if (vectorFromMid.magnitude() > maxDistancePalmFromTips)
				maxDistancePalmFromTips = vectorFromMid.magnitude();

			for (Finger.Joint joind : Finger.Joint.values()) {
				// The positions are reported in millimeters with respect to the
				// origin of the Leap Motion Controller.
				Vector jd = finger.jointPosition(joind);
				if (normalizePositions) jd = jd.normalized();

				Vector jdFromThumb = thumbPos.minus(jd);
				Vector jdFromMid = centr.minus(jd);

				totalDistanceFromThumb += jdFromThumb.magnitude();
				totalDistancePalmFromJoinds += jdFromMid.magnitude();


				if (jdFromThumb.magnitude() > maxDistanceFromThumb)
					maxDistanceFromThumb = jdFromThumb.magnitude();
				if (jdFromMid.magnitude() > maxDistancePalmFromJoinds)
					maxDistancePalmFromJoinds = jdFromMid.magnitude();

				count++;
			}
		}

		// count counts joints, so any hand with at least one finger passes this check. The tip
		// averages divide by the finger count.
		if (count > 2) {
			float avrDistanceFromJoind = totalDistanceFromThumb / count;
			float avrDistanceFromTips = totalDistanceFromMid / hand.fingers().count();
			float avrDistancePalmFromJoinds = totalDistancePalmFromJoinds / count;
			float avrDistancePalmFromTips = totalDistancePalmFromTips / hand.fingers().count();

			if (avrDistancePalmFromTips > 0.0f && avrDistancePalmFromTips < 0.04) {
				System.out.println("GRASP ON, grabStrength : " + hand.grabStrength() + ",  " + "pinchStrength: " + hand.pinchStrength() + "hand.fingers().count(): " + hand.fingers().count() + "shepereRadius(): " + hand.sphereRadius());
				grasp = true;
			} else
				System.out.println("GRASP OFF, grabStrength : " + hand.grabStrength() + "," + "  pinchStrength: " + hand.pinchStrength() + "hand.fingers().count(): " + hand.fingers().count() + " shepereRadius(): " + hand.sphereRadius());
		}
		return grasp;
	}

	/**
	 * Uses the first hand in the list. It must be valid, visible for over half a second, and have
	 * grab strength above 0.5. Each call prints the hand's strengths.
	 */
	public boolean isGrab(Frame frame) {
		boolean grasp = false;
		Hand hand = frame.hands().get(0);

		if (hand.isValid() && hand.timeVisible() > 0.5 && hand.grabStrength() > 0.5)
			grasp = true;

		System.out.println("GRAB " + grasp + ", grabStrength : " + hand.grabStrength() + "," + "  pinchStrength: " + hand.pinchStrength() + "hand.fingers().count(): " + hand.fingers().count() + " shepereRadius(): " + hand.sphereRadius());

		return grasp;
	}

	/**
	 * Same test as isGrab, but on pinch strength.
	 */
	public boolean isPinch(Frame frame) {
		boolean pinch = false;
		Hand hand = frame.hands().get(0);

		if (hand.isValid() && hand.timeVisible() > 0.5 && hand.pinchStrength() > 0.5)
			pinch = true;

		System.out.println("PINCH " + pinch + ", grabStrength : " + hand.grabStrength() + "," + "  pinchStrength: " + hand.pinchStrength() + "hand.fingers().count(): " + hand.fingers().count() + " shepereRadius(): " + hand.sphereRadius());

		return pinch;
	}

	public void setHandler(LeapMotionModuleHandler handler) {
		// The handler is stored as the ILeapMotionController that frameHandler notifies.
		m_Handler = handler;
	}

	public void dumpHand(Hand hand) {
		dumpHand("", hand);
	}

	/**
	 * Prints palm position, confidence, visibility, extended count and speed, then pitch, yaw and
	 * roll in degrees, each line prefixed by dup.
	 */
	public void dumpHand(String dup, Hand hand) {
		String res = String.format("%s POS: %s, confidence: %f, timeVisible: %f,  extended: %d, velocity: %f\n", dup, hand.palmPosition(), hand.confidence(), hand.timeVisible() / 1000, hand.pointables().extended().count(), hand.palmVelocity().magnitude());
		System.out.println(res);

		float xRadians = hand.direction().pitch();
		float yRadians = hand.direction().yaw();
		float zRadians = hand.palmNormal().roll();

		String pitchYawRoll = String.format("pitch: %f, yaw: %f, roll: %f \n",
				Math.toDegrees(xRadians),
				Math.toDegrees(yRadians),
				Math.toDegrees(zRadians)
		);
		System.out.println(pitchYawRoll);
	}

	/**
	 * Drawing is left entirely to the handler; nothing is drawn before setHandler.
	 */
	public void paintPointer(Graphics g) {
		if (m_Handler != null)
			m_Handler.paintCursor(g);
	}

	/**
	 * True only when exactly one hand in the frame is valid. Zero or two or more hands all give
	 * false.
	 */
	private boolean haveValidHand(Controller controller) {
		Frame frame = controller.frame();
		int countHands = 0;
		for (Hand hand : frame.hands()) {
			if (hand.isValid())
				countHands++;
		}
		return (countHands == 1) ? true : false;
	}


	/**
	 * Averages the rightmost palm's normalized position over the newest 50, 35 and 24 frames, then
	 * averages those three means. Frames 0 to 23 are counted in all three windows, so recent
	 * frames weigh more. Each of them gets (1/50 + 1/35 + 1/24) / 3, about 0.030, while frames 35
	 * to 49 each get about 0.0067.
	 */
	private Vector smoothingCoordinates(Controller controller) {

		Vector smoothedCoords = new Vector();

		// first avarage
		float meanX = 0;
		float meanY = 0;
		float meanZ = 0;
		int avarageImages = 50;

		for (int i = 0; i < avarageImages; i++) {
			Vector smoothedCoord = controller.frame(i).hands().rightmost().palmPosition();
			meanX += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getX();
			meanY += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getY();
			meanZ += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getZ();
		}
		meanX = meanX / avarageImages;
		meanY = meanY / avarageImages;
		meanZ = meanZ / avarageImages;

		// second avarage
		float secondLevelAvarage_X = 0;
		float secondLevelAvarage_Y = 0;
		float secondLevelAvarage_Z = 0;

		int avarageImages2 = 35;

		for (int i = 0; i < avarageImages2; i++) {
			Vector smoothedCoord = controller.frame(i).hands().rightmost().palmPosition();
			secondLevelAvarage_X += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getX();
			secondLevelAvarage_Y += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getY();
			secondLevelAvarage_Z += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getZ();
		}
		meanX += secondLevelAvarage_X / avarageImages2;
		meanY += secondLevelAvarage_Y / avarageImages2;
		meanZ += secondLevelAvarage_Z / avarageImages2;

		// third avarage
		float thirdLevelAvarage_X = 0;
		float thirdLevelAvarage_Y = 0;
		float thirdLevelAvarage_Z = 0;

		int avarageImages3 = 24;

		for (int i = 0; i < avarageImages3; i++) {
			Vector smoothedCoord = controller.frame(i).hands().rightmost().palmPosition();
			thirdLevelAvarage_X += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getX();
			thirdLevelAvarage_Y += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getY();
			thirdLevelAvarage_Z += controller.frame(i).interactionBox().normalizePoint(smoothedCoord).getZ();
		}
		meanX += thirdLevelAvarage_X / avarageImages3;
		meanY += thirdLevelAvarage_Y / avarageImages3;
		meanZ += thirdLevelAvarage_Z / avarageImages3;

		meanX /= 3.0f;
		meanY /= 3.0f;
		meanZ /= 3.0f;

		smoothedCoords.setX(meanX);
		smoothedCoords.setY(meanY);
		smoothedCoords.setZ(meanZ);

		return smoothedCoords;

	}

}
