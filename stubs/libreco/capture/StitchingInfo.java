package libreco.capture;

import java.io.Serializable;

/**
 * Stand-in for the CBCT stitching description of the capture library libreco.capture (part of the
 * imaging unit's software, not available here): the id of one captured volume and what it holds,
 * as the capture dialog and the unit's remote interface read it. A volume holds 3D data and no
 * face photo unless a subclass says otherwise.
 */
public class StitchingInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_Id;
	private final int m_Index;

	/**
	 * Describes the volume with this id at this position of the stitching.
	 */
	public StitchingInfo(String _id, int _index)
	{
		m_Id = _id;
		m_Index = _index;
	}

	/** Returns the id of the volume. */
	public String id()
	{
		return m_Id;
	}

	/** Returns true if the volume holds 3D data. */
	public boolean contains3D()
	{
		return true;
	}

	/** Returns true if the volume holds a face photo. */
	public boolean containsProFace()
	{
		return false;
	}
}
