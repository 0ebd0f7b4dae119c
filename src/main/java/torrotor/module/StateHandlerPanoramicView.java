/*
 * Scrolls the panoramic slice panel under the mouse by the negated, curved vertical hand delta, or
 * rotates the render when no panel is under it.
 */
package torrotor.module;

import torrotor.ui.AbstractSlicePanel;

class StateHandlerPanoramicView extends AbstractStateHandler {

	@Override
	protected void handleStatePoint(LeapMotionState state) {
		double movY0 = state.m_HandPos.dy;

		// For example, dy=2 gives 2·2·ln3 ≈ 4.39, which truncates to moveLayer(-4).
		double movY = 1*(movY0*(2.0*Math.log1p(Math.abs(movY0))));
		
		AbstractSlicePanel activePanel = getActivePanel();
		if(activePanel == null){
			rotateRender(state);
		}
		else{
			activePanel.moveLayer(-(int) movY);
		}
		
		return;
	}
	
	protected AbstractSlicePanel getActivePanel() {


		AbstractSlicePanel activePanel = null;
				 
		AbstractSlicePanel[] cutPlanes = new AbstractSlicePanel[]{m_Module.m_PanoramicUI.getPanel("X"),
							m_Module.m_PanoramicUI.getPanel("Y"),
							m_Module.m_PanoramicUI.getPanel("Z")};
		for (AbstractSlicePanel plane : cutPlanes) {
			if(plane.isMouseOn()){
				activePanel = plane;
				break;
			}
		}
		
		return activePanel;
		
	}
	
}
