/*
 * Holds one slice result: a random id, a copy of the slicer options, a type and two short arrays
 * for the data. Each constructor and set draws a new id. clone keeps the id and type and clones
 * the options, but leaves both data arrays null.
 */
package torrotor.panoramic;

public class VolumeSliceData {


	public static enum VolumeSliceDataType {
		SLICE,
		AUTOFOCUS,
		RENDERED,
		RENDERED_PREVIEW;
	}
	
	Integer m_Id;
	VolumeSlicerOptions m_Options;
	VolumeSliceDataType m_Type;
	
	short [] m_Data;
	short  [][] m_Data2;
		
	
	public VolumeSliceData() {
		// The random id lies between 0 and Integer.MAX_VALUE - 1. Two instances can draw the same
		// id.
		m_Id = new Integer((int)(Math.random()*Integer.MAX_VALUE));
		m_Options = new VolumeSlicerOptions();
		m_Data = null;
		m_Data2 = null;
		m_Type = VolumeSliceDataType.SLICE;
	}
	
	public VolumeSliceData(VolumeSlicerOptions options_) {
		m_Id = new Integer((int)(Math.random()*Integer.MAX_VALUE));
		m_Data = null;
		m_Data2 = null;
		m_Type = VolumeSliceDataType.SLICE;
		m_Options = options_.clone();
	}

	@Override
	public VolumeSliceData clone() {
		// The data arrays are not copied, so the copy starts with none.
		VolumeSliceData slData = new VolumeSliceData();
		slData.m_Id = m_Id;
		slData.m_Options = m_Options.clone();
		slData.m_Type = m_Type;
		return slData;
	}
	public void set(VolumeSlicerOptions options_) {
		m_Id = new Integer((int)(Math.random()*Integer.MAX_VALUE));
		m_Type = VolumeSliceDataType.SLICE;
		m_Options = options_.clone();
	}
	/**
	 * After clear, m_Options is null, so clone would fail until set supplies options again.
	 */
	public void clear() {
		m_Options = null;
		m_Data = null;
		m_Data2 = null;
	}
}
