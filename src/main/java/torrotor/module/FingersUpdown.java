/*
 * A Gesture subtype that carries one pointer position vector, created empty.
 */
package torrotor.module;

import com.leapmotion.leap.Gesture;
import com.leapmotion.leap.Vector;

class FingersUpdown extends Gesture
{
	Vector m_PointerPos = new Vector();
}
