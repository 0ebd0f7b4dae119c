package torrotor.module;

import com.leapmotion.leap.Hand;
import com.leapmotion.leap.Vector;

class LeapMotionPos {

	// delta x/y/z relative to last value
	double dx = 0, dy = 0, dz = 0;

	// delta pitch/roll/yaw relative to last value (in degrees)
	double pitchInDegrees = 0, rollInDegrees = 0, yawInDegrees = 0;
	// orientation angles of the hand
	float pitch = 0, roll = 0, yaw = 0;
	
	
	

	// describes the number of samples collected to make this smooth value
	int samples = 1;

	// timestamp of last sample
	long timestamp = 0;

	// unit vectors of the center of the palm
	public Vector normal = new Vector(); // normal vector
	public Vector direction = new Vector(); // unit vector of direction into
											// fingers.
	public Vector stabPos = new Vector();
	public Vector normPos = new Vector();
	public boolean clockwise;

	Hand hand = new Hand();
	
	/* copies the deltas, angles, sample count and timestamp into a new instance. */
	@Override
	public LeapMotionPos clone() {
		// Only the deltas, degree angles, sample count and timestamp are copied; the float angles,
		// vectors, clockwise flag and hand start as new defaults.
		LeapMotionPos pos = new LeapMotionPos();

		pos.dx = this.dx;
		pos.dy = this.dy;
		pos.dz = this.dz;
		pos.pitchInDegrees = this.pitchInDegrees;
		pos.rollInDegrees = this.rollInDegrees;
		pos.yawInDegrees = this.yawInDegrees;

		pos.samples = this.samples;
		pos.timestamp = this.timestamp;

		return pos;
	}

	/**
	 * Resets the values clone() copies, with samples back to 1 rather than 0; vectors, float
	 * angles and hand are left as they are.
	 */
	public void clear() {
		dx = 0;
		dy = 0;
		dz = 0;
		pitchInDegrees = 0;
		rollInDegrees = 0;
		yawInDegrees = 0;
		samples = 1;
		timestamp = 0;
	}

}
