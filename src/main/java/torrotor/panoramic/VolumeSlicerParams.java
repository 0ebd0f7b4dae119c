/*
 * Bundles the inputs for VolumeSlicer's instance render method (options, path points and volume
 * data) with m_SliceBuffer, which that method replaces only when its dimensions no longer match.
 * clear() drops every reference.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.renderer.RendererRendParams;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;

public class VolumeSlicerParams
{
	VolumeSlicerOptions m_slicerOpts;
	SliceViewOptions m_ImageOpts;
	RendererRendParams m_RendOpts;
	ArrayList<Vec3[]> m_panPnts;
	SimpleStoppable m_Stop;

	short[][] m_data;
	short[][] m_SliceBuffer;

	public VolumeSlicerParams( VolumeSlicerOptions volOpts )
	{
		m_slicerOpts = volOpts;
	}
	
	public void clear()
	{
		m_slicerOpts = null;
		m_ImageOpts = null;
		m_RendOpts = null;
		m_panPnts = null;
		m_Stop = null;
		m_data = null;
		m_SliceBuffer = null;
	}
}
