/*
 * Maps a pointing hand onto the implant view: the section slice panel under the mouse moves its
 * layer, or the render rotates when no panel is under the mouse.
 */
package torrotor.module;

import torrotor.ui.AbstractSlicePanel;

class StateHandlerImplantView extends AbstractStateHandler {

	@Override
	protected void handleStatePoint(LeapMotionState state) {
		
		double movY0 = state.m_HandPos.dy;
		double movX0 = state.m_HandPos.dx;

		double movY = 1*(movY0*(2.0*Math.log1p(Math.abs(movY0))));
		double movX = 1*(movX0*(2.0*Math.log1p(Math.abs(movX0))));
		
		AbstractSlicePanel activePanel = getActivePanel();
		if(activePanel == null){
			rotateRender(state);
			return;
		}
		else{
			// The panel keyed CC scrolls by the curved horizontal delta, not negated; the others
			// use the negated curved vertical delta, so dy=1 gives moveLayer(-1).
			if (activePanel.getModuleKey().equals("CC")) {
				activePanel.moveLayer((int) movX);
			}else
				activePanel.moveLayer(-(int) movY);
		}
		
		return;
	}

	protected AbstractSlicePanel getActivePanel() {


		AbstractSlicePanel activePanel = null;
				 
		AbstractSlicePanel[] cutPlanes = new AbstractSlicePanel[]{m_Module.m_SectionUI.getPanel("X"),
							m_Module.m_SectionUI.getPanel("Y"),
							m_Module.m_SectionUI.getPanel("Z")};
		for (AbstractSlicePanel plane : cutPlanes) {
			if(plane.isMouseOn()){
				activePanel = plane;
				break;
			}
		}
		
		return activePanel;
		
	}
}
