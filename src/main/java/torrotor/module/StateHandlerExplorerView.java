/*
 * Maps Leap Motion hand states onto the explorer view. Pointing scrolls the slice panel under the
 * mouse, or rotates the render when there is none. An open hand positions and rolls the cube
 * orientation from the movement direction and yaw, pinching translates the cube, and grabbing
 * zooms all three slice panels and rotates the cube. Hand deltas pass through the curve
 * d·2·ln(1+|d|), which keeps the sign, damps small motions and amplifies large ones.
 */
package torrotor.module;

import javax.vecmath.Vector3d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

class StateHandlerExplorerView extends AbstractStateHandler {

	@Override
	protected void handleStatePoint(LeapMotionState state) {
		
		double movY = 0 ;
		// Only the vertical delta is used: dy=1 gives 1·2·ln2 ≈ 1.39 and moveLayer(-1), while dy=3
		// gives 3·2·ln4 ≈ 8.32 and moveLayer(-8).
		double movX = state.m_HandPos.dy;
		movY = movX*(2.0*Math.log1p(Math.abs(movX)));
		
		SlicePanel activePanel = getActivePanel();
		if(activePanel == null){
			rotateRender(state);
		}
		else{
			activePanel.moveLayer(-(int)movY);
		}
		
		return;
	}

	@Override
	protected void handleStateOpenHand(LeapMotionState state) {

		CubeOrientation cubeOrientation = super.m_Module.m_CurrentUI.getOrientation();
		Vector3d xAxis = new Vector3d(1,0,0);
		Vector3d yAxis = new Vector3d(0,1,0);
		Vector3d zAxis = new Vector3d(0,0,1);
		Vector3d position = new Vector3d(0,0,0);
		
		float x = state.m_MovementDir.getX();
		float y = state.m_MovementDir.getY();
		float z = state.m_MovementDir.getZ();
		float psieRoll = state.m_HandPos.yaw;
		
		// Each direction component is mapped piecewise: below 0.25 to 0, above 0.75 to 1, and
		// linearly as 2·(v−0.25) in between, so 0.5 gives 0.5.
		if(x<0.25)
			x=0;
		else if(x>0.75)
			x = 1;
		else x = 2*(x-0.25f);
		
		if(y<0.25)
			y=0;
		else if(y>0.75)
			y = 1;
		else y = 2*(y-0.25f);
		
		if(z<0.25)
			z=0;
		else if(z>0.75)
			z = 1;
		else z = 2*(z-0.25f);
		
		// Scales each value to 0..501, inverting z and y and placing them second and third; x=0.5,
		// y=1, z=0 gives (250.5, 501, 0).
		position = new Vector3d ( x * 501.0F ,
								 (1-z) * 501.0F,
								 (1-y) * 501.0F);
		cubeOrientation.setOrientation(xAxis, yAxis, zAxis, position, true);
		// The roll step is |yaw|·(1+|yaw|)^1.2 with the sign kept and capped at ±1.5, then applied
		// negated; yaw 0.5 gives about 0.81.
		double roll = Math.abs(psieRoll);
		double stepnumer = 0;
		if(psieRoll>=0){
			stepnumer = roll * Math.pow(1.0+roll,1.2);
			if(stepnumer > 1.5)
				stepnumer = 1.5;
			
		}else{
			stepnumer = -1* roll * Math.pow(1.0+roll,1.2);
			if(stepnumer < -1.5)
				stepnumer = -1.5;
		}
		
		cubeOrientation.rotate(CubeOrientation.DIR_Z, -1*stepnumer, true);
		cubeOrientation.cubeExplored(true);
	}

	@Override
	protected void handleStatePinch(LeapMotionState state) {
		double movX0 = state.m_HandPos.dx;
		double movY0 = state.m_HandPos.dy;
		double movZ0 = state.m_HandPos.dz;
		
		// Each delta uses the same curve. Hand x drives the cube's Z translation negated, y drives
		// Y, and z drives X.
		double movX = movX0*(2.0*Math.log1p(Math.abs(movX0)));
		double movY = movY0*(2.0*Math.log1p(Math.abs(movY0)));
		double movZ = movZ0*(2.0*Math.log1p(Math.abs(movZ0)));
		CubeOrientation cubeOrientation = super.m_Module.m_CurrentUI.getOrientation();
		cubeOrientation.translate(CubeOrientation.DIR_Z, -1*movX, 0, false);
		cubeOrientation.translate(CubeOrientation.DIR_Y, 0, movY, false);
		cubeOrientation.translate(CubeOrientation.DIR_X, movZ, 0, false);
		cubeOrientation.cubeExplored(true);
		
		
	}

	@Override
	protected void handleStateGrab(LeapMotionState state) {


		double grab = state.grab;
		double rot0 = state.m_HandPos.dx;
		double move0 = state.m_HandPos.dy;
		
		double moveX0,moveY0,moveZ0;
		moveX0 = rot0;
		moveY0 = move0;
		moveZ0 = state.m_HandPos.dz;
		// Zoom changes only with depth motion. dz is divided by 20, curved, scaled by grab
		// strength and added to each panel's zoom, clamped to 0.5..5. For example, dz=20 with grab
		// 1 adds 2·ln2 ≈ 1.39.
		if(moveZ0!=0){
			SlicePanel xYCutPlane = m_Module.m_VoxelCubeUI.getPanel("X");
			SlicePanel yZCutPlane = m_Module.m_VoxelCubeUI.getPanel("Y");
			SlicePanel xZCutPlane = m_Module.m_VoxelCubeUI.getPanel("Z");
			double zoomX = xYCutPlane.getZoom();
			double zoomY =  yZCutPlane.getZoom();
			double zoomZ = xZCutPlane.getZoom();
			
			double divider = 20;
			moveZ0 = moveZ0/divider;
			moveZ0 = (moveZ0*(2*Math.log1p(Math.abs(moveZ0)))) * grab;
			double zoomChangeX = zoomX + moveZ0;
			double zoomChangeY = zoomY + moveZ0;
			double zoomChangeZ = zoomZ + moveZ0;
			if(zoomChangeX < 0.5) zoomChangeX = 0.5;
			if(zoomChangeX > 5) zoomChangeX = 5;
			if(zoomChangeY < 0.5) zoomChangeY = 0.5;
			if(zoomChangeY > 5) zoomChangeY = 5;
			if(zoomChangeZ < 0.5) zoomChangeZ = 0.5;
			if(zoomChangeZ > 5) zoomChangeZ = 5;
			
			
			xYCutPlane.setZoom(zoomChangeX);
			yZCutPlane.setZoom(zoomChangeY);
			xZCutPlane.setZoom(zoomChangeZ);		
		}

		// The rotation comes from the x delta divided by 10, curved and weighted by grab; dx=10
		// with grab 0.5 rotates by −0.69.
		double rotDivider = 10;
		moveX0 = moveX0/rotDivider;
		moveY0 = moveY0/(60);
		moveZ0 = moveZ0/(60);
		moveX0 = (moveX0*(2*Math.log1p(Math.abs(moveX0)))) * grab;
		CubeOrientation cubeOrientation = super.m_Module.m_CurrentUI.getOrientation();
		cubeOrientation.rotate(CubeOrientation.DIR_Z, -moveX0, true);
		cubeOrientation.cubeExplored(true);
	}
	

	/**
	 * Returns the first of the X, Y and Z panels reporting the mouse over it, or null when none
	 * does.
	 */
	protected SlicePanel getActivePanel() {


		SlicePanel activePanel = null;
				 
		SlicePanel[] cutPlanes = new SlicePanel[]{m_Module.m_VoxelCubeUI.getPanel("X"),
									m_Module.m_VoxelCubeUI.getPanel("Y"),
									m_Module.m_VoxelCubeUI.getPanel("Z")};
		for (SlicePanel plane : cutPlanes) {
			if(plane.isMouseOn()){
				activePanel = plane;
				break;
			}
		}
		
		return activePanel;
		
	}
	
}
