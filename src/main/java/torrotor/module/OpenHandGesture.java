/*
 * Extends the Leap Motion Gesture class with one extra field, a pointer position Vector created
 * with each instance.
 */
package torrotor.module;

import com.leapmotion.leap.Gesture;
import com.leapmotion.leap.Vector;

class OpenHandGesture extends Gesture{

	//FIELDS
	//**************************************************************************************************************************************************************
	Vector m_PointerPos = new Vector();

}
