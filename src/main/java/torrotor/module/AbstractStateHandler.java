/*
 * Base gesture handler that turns LeapMotionState events into view actions for the module given to
 * setModule. handleState reads the state's type code and calls the matching protected hook.
 * handleCursorState does the same for the cursor hooks, except that state codes 10 and 11 go to
 * the off hook. Every hook is empty for subclasses to override except swipe and palm-up: swipe
 * steps through the current UI's saved views, using m_CurrentView3d as the shared position in that
 * list, and palm-up resets the view. Swipe, palm-up and rotateRender read m_Module without a null
 * check, so setModule must come first.
 */
package torrotor.module;

import java.awt.Graphics;
import java.util.LinkedList;

import torrotor.renderer.RendererPanelRT;

import sellemex.types.CView3d;

class AbstractStateHandler implements StateHandler {
	/**
	 * While DEBUG is false, printDebug prints nothing.
	 */
	public static final boolean DEBUG = false;
	/**
	 * Degrees-to-radians factor, pi/180.
	 */
	public static final double dDEG2RAD = 0.017453292519943295;
	protected Img3DModule m_Module;
	protected String m_Key;
	/**
	 * Last view chosen by getNextView or getPreviousView; the next swipe steps on from its
	 * position.
	 */
	CView3d m_CurrentView3d;

	public static final void printDebug(final String message) {
		if (torrotor.module.AbstractStateHandler.DEBUG) {
			System.out.println(message);
		}
	}

	public AbstractStateHandler() {
		super();
		// The key stays empty until setModuleKey replaces it.
		this.m_Key = new String();
	}

	@Override
	public void handleState(final LeapMotionState state) {
		printDebug("AbstractStateHandler::handleState() : " + state);
		// Type codes 101 to 107 and 109 each reach one hook; any other code, 108 included, is
		// ignored.
		switch (state.m_Type) {

		case 101:
			this.handleStateOpenHand(state);
			break;
		case 102:
			this.handleStateFingerCirlce(state);
			break;
		case 103:
			this.handleStateFingersUpdown(state);
			break;

		case 104:
			this.handleStateSwipe(state);
			break;
		case 105:
			this.handleStatePinch(state);
			break;
		case 106:
			this.handleStateGrab(state);
			break;
		case 107:
			this.handleStatePoint(state);
			break;
		case 109:
			this.handleStatePalmUp(state);
			return;
		}
	}

	public void setCursorXY(final float x, final float y) {
	}

	public void paintCursor(final Graphics g) {
	}

	protected void handleCursorState(final LeapMotionState state) {
		if (this.m_Module == null) {
			return;
		}
		// Every code other than 10 and 11 dispatches on type, and only types 101 to 103 have a
		// cursor hook.
		if (state.m_State != 10 && state.m_State != 11) {
			switch (state.m_Type) {

			case 101:
				this.handleCursorStateOpenHand(state);
				break;
			case 102:
				this.handleCursorStateFingerCirlce(state);
				break;
			case 103:
				this.handleCursorStateFingersUpdown(state);
				break;

			}

			return;
		}
		this.handleCursorStateOff(state);
	}

	protected void handleCursorStateOff(final LeapMotionState state) {
	}

	protected void handleCursorStateOpenHand(final LeapMotionState state) {
	}

	protected void handleCursorStateFingersUpdown(final LeapMotionState state) {
	}

	protected void handleCursorStateFingerCirlce(final LeapMotionState state) {
	}

	protected void handleStateOff(final LeapMotionState state) {
	}

	protected void handleStateWait(final LeapMotionState state) {
	}

	protected void handleStateSwipe(final LeapMotionState state) {

		CView3d view3d = null;
		final LinkedList<CView3d> viewsOfCurrentSubmodule = this
				.getSavedViewsOfCurrentSubmodule(this.m_Module.m_ImageController
						.getViews(true));
		// Direction 1000 steps forward and 1001 steps back. Any other direction, or an empty list,
		// leaves view3d null, so nothing is applied. The size check keeps getFirst/getLast from
		// throwing on an empty list.
		if ((state.m_direction == 1000) && (viewsOfCurrentSubmodule.size() > 0)) {
			view3d = this.getNextView(viewsOfCurrentSubmodule);
		} else if ((state.m_direction == 1001)
				&& (viewsOfCurrentSubmodule.size() > 0)) {
			view3d = this.getPreviousView(viewsOfCurrentSubmodule);
		}
		if (view3d != null) {
			this.m_Module.m_CurrentUI.setView(0, view3d, true, true);
		}
	}

	protected void handleStatePinch(final LeapMotionState state) {
	}

	protected void handleStateGrab(final LeapMotionState state) {
	}

	protected void handleStateOpenHand(final LeapMotionState state) {
	}

	protected void handleStateFingersUpdown(final LeapMotionState state) {
	}

	protected void handleStateFingerCirlce(final LeapMotionState state) {
	}

	protected void handleStatePoint(final LeapMotionState state) {
	}

	protected void handleStatePalmUp(final LeapMotionState state) {
		this.resetView();
	}

	protected void setModule(final Img3DModule module) {
		this.m_Module = module;
	}

	public void setModuleKey(final String key) {
		this.m_Key = key;
	}

	protected void resetView() {
		this.m_Module.m_CurrentUI.resetView();
	}

	public LinkedList<CView3d> getSavedViewsOfCurrentSubmodule(
			final LinkedList<CView3d> viewList) {
		final String uIKey = this.m_Module.m_CurrentUI.getUIKey();
		final LinkedList<CView3d> ret = new LinkedList<CView3d>();
		for (final CView3d current : viewList) {
			// Only views of type 1 are kept, and the part of the name after the first colon must
			// equal the UI key: a name "v1:P" gives "P". With no colon, indexOf gives -1, so the
			// whole name is compared.
			if (current.getViewType() == 1) {
				final String currentName = current.getViewName();
				final String currentUIName = currentName.substring(currentName
						.indexOf(":") + 1);
				if (currentUIName.equals(uIKey)) {
					ret.add(current);
				}
			}
		}
		return ret;
	}

	public CView3d getNextView(final LinkedList<CView3d> viewList) {
		// A current view that is not in the list gives -1, and the increment lands on index 0.
		// Past the end the index wraps to the first entry: with 3 views, index 2 steps to 3 and
		// wraps to 0.
		int currentViewIndex = viewList.indexOf(this.m_CurrentView3d);
		++currentViewIndex;
		if (currentViewIndex >= viewList.size()) {
			currentViewIndex = viewList.indexOf(viewList.getFirst());
		}
		final Object currentView = viewList.get(currentViewIndex);
		// The choice is stored, so the next call steps on from it.
		return this.m_CurrentView3d = (CView3d) currentView;
	}

	public CView3d getPreviousView(final LinkedList<CView3d> viewList) {
		// From index 0 the index drops to -1 and wraps to the last entry; a current view that is
		// not in the list gives -2 and also wraps to the last.
		int currentViewIndex = viewList.indexOf(this.m_CurrentView3d);
		--currentViewIndex;
		if (currentViewIndex < 0) {
			currentViewIndex = viewList.indexOf(viewList.getLast());
		}
		final Object currentView = viewList.get(currentViewIndex);
		return this.m_CurrentView3d = (CView3d) currentView;
	}

	public void rotateRender(final LeapMotionState state) {
		final LeapMotionPos pos = state.m_HandPos;
		final ImageController imageController = this.m_Module.m_ImageController;
		final RendererPanelRT render = this.m_Module.m_RendererPanel;
		if (render == null || imageController == null
				|| !imageController.imageAvailable()) {
			return;
		}
		// Each delta is added to the current value, so successive frames accumulate: dx = 100
		// lowers rotation by 2, and dy = 50 raises tilt by 1.
		final double newRot = -pos.dx / 50.0
				+ imageController.getRendRotation();
		imageController.setRendRotation(newRot);
		final double newTil = pos.dy / 50.0 + imageController.getRendTilt();
		imageController.setRendTilt(newTil);
		render.updateViewOperations();
		render.update();
	}
}
