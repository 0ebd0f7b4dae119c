package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.vecmath.Vector3d;

public class MyMouseTranslate extends MouseBehavior {


	double x_factor = .02;
	double y_factor = .02;

	Vector3d m_Translation = new Vector3d();

	private MouseBehaviorCallback callback = null;

	private CubeRenderer m_CubeRenderer;

	/**
	 * Creates a mouse translate behavior that transforms the specified
	 * TransformGroup.
	 *
	 * @param transformGroup
	 *            The transformGroup to operate on.
	 */
	public MyMouseTranslate(TransformGroup transformGroup) {
		super(transformGroup);
	}


	public MyMouseTranslate(CubeRenderer cubeRenderer) {
		super(0);
		this.m_CubeRenderer = cubeRenderer;
	}

	/**
	 * Creates a translate behavior with the given flags.
	 *
	 * @param flags
	 *            interesting flags (wakeup conditions).
	 */
	public MyMouseTranslate(int flags) {
		super(flags);
	}

	/**
	 * Creates a mouse translate behavior that transforms the specified
	 * TransformGroup.
	 *
	 * @param transformGroup
	 *            The transformGroup to operate on.
	 */
	public MyMouseTranslate(Component c, TransformGroup transformGroup) {
		super(c, transformGroup);
	}

	/**
	 * Creates a mouse translate behavior that transforms the specified
	 * TransformGroup. AWT listeners are attached to the Component c.
	 *
	 * @param c
	 *            The Component to attach listeners to.
	 */
	public MyMouseTranslate(Component c) {
		super(c, 0);
	}

	/**
	 * Create a mouse translate behavior. The AWT listeners are attached to the
	 * Component c.
	 *
	 * @param c
	 *            The AWT Component to attach listeners to.
	 * @param flags
	 *            interesting flags (wakeup conditions).
	 */
	public MyMouseTranslate(Component c, int flags) {
		super(c, flags);
	}

	@Override
	public void initialize() {
		super.initialize();
		if ((flags & MouseBehavior.INVERT_INPUT) == MouseBehavior.INVERT_INPUT) {
			invert = true;
			x_factor *= -1;
			y_factor *= -1;
		}
	}

	/**
	 * Return the x-axis movement multipler.
	 */
	public double getXFactor() {
		return x_factor;
	}

	/**
	 * Return the y-axis movement multipler.
	 */
	public double getYFactor() {
		return y_factor;
	}

	/**
	 * Set the multiplier that is used to map mouse motion to both x- and
	 * y-axis image translations.
	 *
	 * @param factor
	 *            movement multiplier for both axes.
	 */
	public void setFactor(double factor) {
		this.x_factor = this.y_factor = factor;
	}

	/**
	 * Set the callback that is notified when the transform changes.
	 *
	 * @param callback
	 *            The callback to notify.
	 */
	public void setupCallback(MouseBehaviorCallback callback) {
		this.callback = callback;
	}

	/**
	 * Set the multiplier that is used to map mouse motion to x,y-axis image
	 * translations.
	 *
	 * @param x
	 *            x-axis movement multiplier
	 * @param y
	 *            y-axis movement multiplier
	 */
	public void setFactor(double x, double y) {
		this.x_factor = x;
		this.y_factor = y;
	}

	@Override
	public void processStimulus(Enumeration criteria) {
		WakeupCriterion wakeup;
		AWTEvent[] evt;
		MouseEvent mevt;

		while (criteria.hasMoreElements()) {
			wakeup = (WakeupCriterion) criteria.nextElement();
			if (wakeup instanceof WakeupOnAWTEvent) {
				evt = ((WakeupOnAWTEvent) wakeup).getAWTEvent();
				if (evt.length > 0) {
					// Only the newest queued AWT event is used, so intermediate events delivered
					// with the same wakeup are dropped.
					mevt = (MouseEvent) evt[evt.length - 1];
					doProcess(mevt);
				}
			} else if (wakeup instanceof WakeupOnBehaviorPost) {
				while (true) {
					synchronized (mouseq) {
						if (mouseq.isEmpty())
							break;
						mevt = (MouseEvent) mouseq.remove(0);
						// Runs of consecutive drags collapse into the last one, so a backlog costs
						// one transform update instead of many.
						if (mevt.getID() == MouseEvent.MOUSE_DRAGGED) {
							// Consolidate MOUSE_DRAGGED events
							while ((!mouseq.isEmpty() && (((MouseEvent) mouseq
									.get(0)).getID() == MouseEvent.MOUSE_DRAGGED)))
								mevt = (MouseEvent) mouseq.remove(0);
						}
					}
					// Processing happens outside the lock on mouseq so the AWT thread can keep
					// queuing events meanwhile.
					doProcess(mevt);
				}
			}
		}
		// Set wakeup criteria for next time
		wakeupOn(mouseCriterion);
	}

	void doProcess(MouseEvent evt) {

		processMouseEvent(evt);

		// Without MANUAL_WAKEUP a held button gates processing; with it, the wakeUp flag set by a
		// posted wakeup does instead.
		if (((buttonPress && ((flags & MANUAL_WAKEUP) == 0)) || (wakeUp && ((flags & MANUAL_WAKEUP) != 0)))) {

			int id = evt.getID();

			if ((id == MouseEvent.MOUSE_DRAGGED) && evt.isAltDown()) {

				x = evt.getX();
				y = evt.getY();
				int x_move = x - x_last;
				int y_move = y - y_last;
				// Jumps of 50 pixels or more on either axis are treated as a discontinuity: only
				// the last position is updated, so the next small drag moves from there.
				if (!reset && (Math.abs(y_move) < 50) && (Math.abs(x_move) < 50)) {
					transformGroup.getTransform(currXform);

					Vector3d m_EyeVector = AxisRenderer.m_EyeVector;
					// Normalizes the shared eye vector in place, so every reader of
					// AxisRenderer.m_EyeVector sees it at unit length afterwards.
					m_EyeVector.normalize();

					Vector3d xAxis = new Vector3d(1, 0, 0);
					Vector3d yAxis = new Vector3d(0, 1, 0);
					Vector3d zAxis = new Vector3d(0, 0, 1);

					double angleX = xAxis.angle(m_EyeVector);
					double angleY = yAxis.angle(m_EyeVector);

					// Elevation of the eye above the x-y plane, folded to be non-negative, so
					// zWeight lies in [1, 1 + PI/2].
					double angleZ = Math.PI / 2 - zAxis.angle(m_EyeVector);
					if (angleZ < 0) {
						angleZ = -angleZ;
					}

					double zWeight = angleZ + 1;

					angleX = Math.PI / 2 - angleX;
					angleY = Math.PI / 2 - angleY;

					Vector3d myVector = new Vector3d();
					// Horizontal drag is split between x and y by how far the eye leans toward
					// each axis; e.g. eye along +y gives angleY = PI/2 and angleX = 0, so only x
					// moves. Vertical drag always drives z.
					myVector.x = -x_move * this.x_factor * angleY * (zWeight * zWeight);
					myVector.y = x_move * this.y_factor * angleX * (zWeight * zWeight);
					myVector.z = -y_move * this.y_factor;
					m_Translation = myVector;
					transformX.set(m_Translation);

					// Inverted input applies the step in local coordinates, otherwise in parent
					// coordinates.
					if (invert)
						currXform.mul(currXform, transformX);
					else
						currXform.mul(transformX, currXform);

					Vector3d translate = new Vector3d();
					currXform.get(translate);

					// Each translation component is clamped to [-1, 1]; any rotation or scale in
					// currXform is discarded by setTranslation.
					if (translate.x < -1) {
						translate.x = -1.0;
					}
					if (translate.y < -1) {
						translate.y = -1.0;
					}
					if (translate.z < -1) {
						translate.z = -1.0;
					}
					if (translate.x > 1) {
						translate.x = 1.0;
					}
					if (translate.y > 1) {
						translate.y = 1.0;
					}
					if (translate.z > 1) {
						translate.z = 1.0;
					}

					setTranslation(translate);

					if (m_CubeRenderer != null) {
						Vector3d translationtemp = new Vector3d();
						// currXform has just been reset by setTranslation, so this hands the
						// clamped translation on.
						currXform.get(translationtemp);
						m_CubeRenderer.setTranslation(translationtemp);
						m_CubeRenderer.refreshControlledShapes();
					}

				} else {
					reset = false;
				}
				x_last = x;
				y_last = y;
			} else if (id == MouseEvent.MOUSE_PRESSED) {
				x_last = evt.getX();
				y_last = evt.getY();
			}

		}
	}

	public void setTranslation(Vector3d translation) {
		currXform.set(translation);
		transformGroup.setTransform(currXform);
		// Subclass hook runs before the external callback.
		transformChanged(currXform);
		if (callback != null)
			callback.transformChanged(MouseBehaviorCallback.TRANSLATE, currXform);
	}

	/**
	 * Callback that can be overloaded by subclasses
	 */
	public void transformChanged(Transform3D transform) {

	}

}
