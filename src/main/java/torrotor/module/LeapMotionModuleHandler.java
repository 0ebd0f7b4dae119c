/*
 * Forwards Leap Motion states to one of three view-specific handlers, all bound to the same
 * Img3DModule, but only while that module is the application's current one and has an image
 * loaded. Before each dispatch the view is read from the current UI key, and cursor painting
 * reuses whichever view was last recorded.
 */
package torrotor.module;

import java.awt.Graphics;

import belsatec.imodule.IRxImagingModule;

import sellemex.types.CImage;

public class LeapMotionModuleHandler implements ILeapMotionController {
	
	public static final int VIEW_NONE = 0;
	public static final int VIEW_SLICE = 1;
	public static final int VIEW_REND = 2;
	public static final int VIEW_EXPLORER = 3;
	public static final int VIEW_PANORAMIC = 4;
	public static final int VIEW_IMPLANT = 5;
	
	/**
	 * Keeps the last recognised view; until one has been seen, the explorer handler is used.
	 */
	private int m_View = VIEW_NONE;
	
	private Img3DModule m_Module;
	
	private AbstractStateHandler m_ExplorerHandler;
	private AbstractStateHandler m_PanoramicHandler;
	private AbstractStateHandler m_ImplantHandler;
	
	public LeapMotionModuleHandler(Img3DModule module)
	{
		m_Module = module;
		
		m_ExplorerHandler = new StateHandlerExplorerView();
		m_PanoramicHandler = new StateHandlerPanoramicView();
		m_ImplantHandler = new StateHandlerImplantView();
		
		m_ExplorerHandler.setModule(m_Module);
		m_PanoramicHandler.setModule(m_Module);
		m_ImplantHandler.setModule(m_Module);
	}

	@Override
	public void updateState(LeapMotionState newState) {
		if(isInThismodule(m_Module) && hasImage())
		{
			setView();
			
			AbstractStateHandler handler = getStateHandler();
			handler.handleState(newState);
		}
	}
	
	private boolean hasImage()
	{
		CImage cimage = m_Module.m_ImageController.getCImage();
		
		return cimage != null;
	}
	
	private boolean isInThismodule(IRxImagingModule selectedModule )
	{
		return m_Module.m_App.getCurrentModule() == selectedModule;
	}

	public void setCursorXY(float cursorX, float cursorY) {
		//not using
	}

    private AbstractStateHandler getStateHandler(){
    	
    	if(m_View == VIEW_EXPLORER)
    	{
    		return m_ExplorerHandler;
    	}
    	else if(m_View == VIEW_PANORAMIC)
    	{
    		return m_PanoramicHandler;
    	}
    	else if(m_View == VIEW_IMPLANT)
    	{
    		return m_ImplantHandler;
    	}
    	
        // VIEW_NONE and any other value fall back to the explorer handler.
        return m_ExplorerHandler;
    }
    
    public void setView()
    {
    	String key = m_Module.m_CurrentUI.getUIKey();
    	
    	// Example: key "P" selects the panoramic handler; an unmatched key leaves m_View
    	// unchanged.
    	if(key.equals("E")){//explorer view
    		m_View = VIEW_EXPLORER;
    	}
    	else if(key.equals("P")){
    		m_View = VIEW_PANORAMIC;
    	}
    	else if(key.equals("C")){
    		m_View = VIEW_IMPLANT;
    	}
    }
	
	@Override
	public void paintCursor(Graphics g)
	{
		// setView is not called here, so painting follows the view from the last accepted state
		// update.
		getStateHandler().paintCursor(g);
	}

	
}
