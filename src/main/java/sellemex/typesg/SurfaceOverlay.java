package sellemex.typesg;

import java.io.Serializable;

/**
 * Plain record for one surface overlay row: ids, display settings, text, and the names of its data
 * files. Seven of its twenty fields are strings that may each be null.
 */
public class SurfaceOverlay implements Serializable 
{

	// Set whenever a value changes after the last clean state.
	private boolean m_bIsDirty = false;

	// Table attributes
	protected int m_nSurfaceOverlayID = 0;
	protected int m_nImageID = 0;
	protected int m_nParentID = 0;
	protected int m_nOverlayType = 0;
	protected int m_nHistoryID = 0;
	/**
	 * Status defaults to 1. Every other numeric field, including Transparency, defaults to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedDate = 0;
	protected int m_nUpdatedTime = 0;
	protected int m_nColor = 0;
	protected int m_nVisibility = 0;
	protected int m_nDataPosition = 0;
	/**
	 * A double, unlike the int fields. The copy constructor and isEqual handle it as a primitive.
	 */
	protected double	m_dTransparency = 0;
	protected String	m_strOverlayText = null;
	protected String	m_strOriginalFile = null;
	protected String	m_strVerticesFile = null;
	protected String	m_strIndicesFile = null;
	protected String	m_strNormalsFile = null;
	protected String	m_strTextureFile = null;
	protected String	m_strVertexColorsFile = null;
	/**
	 * UpdatedBy is the last field, and its index is 19, not 3 as in the other two classes. Field
	 * positions differ between these classes and must be looked up per class.
	 */
	protected int m_nUpdatedBy = 0;

	// Maximum lengths
	public static final short LEN_OverlayText = 2000;
	/**
	 * All seven string limits are 2000 and none is enforced by the setters. A 2500-character path
	 * is stored unchanged.
	 */
	public static final short LEN_OriginalFile = 2000;
	public static final short LEN_VerticesFile = 2000;
	public static final short LEN_IndicesFile = 2000;
	public static final short LEN_NormalsFile = 2000;
	public static final short LEN_TextureFile = 2000;
	public static final short LEN_VertexColorsFile = 2000;

	// Field indexes
	public static final short IDX_SurfaceOverlayID = 0;
	/**
	 * Indexes run 0 to 19 in field order, ending with UpdatedBy, and match NUM_FIELDS = 20.
	 */
	public static final short IDX_ImageID = 1;
	public static final short IDX_ParentID = 2;
	public static final short IDX_OverlayType = 3;
	public static final short IDX_HistoryID = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_UpdatedDate = 6;
	public static final short IDX_UpdatedTime = 7;
	public static final short IDX_Color = 8;
	public static final short IDX_Visibility = 9;
	public static final short IDX_DataPosition = 10;
	public static final short IDX_Transparency = 11;
	public static final short IDX_OverlayText = 12;
	public static final short IDX_OriginalFile = 13;
	public static final short IDX_VerticesFile = 14;
	public static final short IDX_IndicesFile = 15;
	public static final short IDX_NormalsFile = 16;
	public static final short IDX_TextureFile = 17;
	public static final short IDX_VertexColorsFile = 18;
	/**
	 * This index follows the string fields, keeping the index order the same as the declaration
	 * order.
	 */
	public static final short IDX_UpdatedBy = 19;

	// Number of fields
	public static final short NUM_FIELDS = 20;

	/**
	 * Empty constructor.
	 */
	public SurfaceOverlay()
	{
	}

	/**
	 * Copy constructor.
	 * 
	 * @param dso The object to be copied from.
	 */
	public SurfaceOverlay(SurfaceOverlay dso)
	{
		// Copy simple value parameters.
		this.m_nSurfaceOverlayID = dso.m_nSurfaceOverlayID;
		// Every numeric field is copied, including Transparency and UpdatedBy. The dirty flag is
		// not copied, so the copy starts clean.
		this.m_nImageID = dso.m_nImageID;
		this.m_nParentID = dso.m_nParentID;
		this.m_nOverlayType = dso.m_nOverlayType;
		this.m_nHistoryID = dso.m_nHistoryID;
		this.m_nStatus = dso.m_nStatus;
		this.m_nUpdatedDate = dso.m_nUpdatedDate;
		this.m_nUpdatedTime = dso.m_nUpdatedTime;
		this.m_nColor = dso.m_nColor;
		this.m_nVisibility = dso.m_nVisibility;
		this.m_nDataPosition = dso.m_nDataPosition;
		this.m_dTransparency = dso.m_dTransparency;
		// UpdatedBy is copied with the other primitives even though it is declared after the
		// strings. Any new primitive field needs its own line here as well.
		this.m_nUpdatedBy = dso.m_nUpdatedBy;

		// Copy complex value parameters.
		if (dso.m_strOverlayText != null)
			this.m_strOverlayText = new String(dso.m_strOverlayText);
		// Each of the seven strings is copied only when non-null. Null stays null, and other
		// values become new String objects with equal content.
		if (dso.m_strOriginalFile != null)
			this.m_strOriginalFile = new String(dso.m_strOriginalFile);
		if (dso.m_strVerticesFile != null)
			this.m_strVerticesFile = new String(dso.m_strVerticesFile);
		if (dso.m_strIndicesFile != null)
			this.m_strIndicesFile = new String(dso.m_strIndicesFile);
		if (dso.m_strNormalsFile != null)
			this.m_strNormalsFile = new String(dso.m_strNormalsFile);
		if (dso.m_strTextureFile != null)
			this.m_strTextureFile = new String(dso.m_strTextureFile);
		if (dso.m_strVertexColorsFile != null)
			this.m_strVertexColorsFile = new String(dso.m_strVertexColorsFile);
	}

	/**
	 * Check if all values in dso SurfaceOverlay are equal to the values in this 
	 * object. Compares all SurfaceOverlay properties, both simple and complex.
	 * 
	 * @param dso The object to be used for the comparison.
	 * @return True in case of full equality, false otherwise.
	 */
	public boolean isEqual(SurfaceOverlay dso)
	{
		// Compare simple value parameters.
		if (dso.m_nSurfaceOverlayID != this.m_nSurfaceOverlayID)
			return false;
		if (dso.m_nImageID != this.m_nImageID)
			return false;
		if (dso.m_nParentID != this.m_nParentID)
			return false;
		if (dso.m_nOverlayType != this.m_nOverlayType)
			return false;
		if (dso.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (dso.m_nStatus != this.m_nStatus)
			return false;
		if (dso.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (dso.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if (dso.m_nColor != this.m_nColor)
			return false;
		if (dso.m_nVisibility != this.m_nVisibility)
			return false;
		if (dso.m_nDataPosition != this.m_nDataPosition)
			return false;
		// Transparency is compared with !=. NaN on both sides counts as unequal, so isEqual
		// returns false even when comparing an object with itself. 0.0 and -0.0 count as equal.
		if (dso.m_dTransparency != this.m_dTransparency)
			return false;
		// UpdatedBy is compared among the primitives, before the strings, although it is declared
		// last.
		if (dso.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;

		// Compare complex value parameters.
		if ((dso.m_strOverlayText != null && m_strOverlayText == null) || (dso.m_strOverlayText == null && m_strOverlayText != null))
		{
			return false;
		}
		// By this point both values are null or both are non-null. equals() compares the non-null
		// pair by content.
		if (dso.m_strOverlayText != null && !dso.m_strOverlayText.equals(this.m_strOverlayText))
		{
			return false;
		}
		if ((dso.m_strOriginalFile != null && m_strOriginalFile == null) || (dso.m_strOriginalFile == null && m_strOriginalFile != null))
		{
			return false;
		}
		if (dso.m_strOriginalFile != null && !dso.m_strOriginalFile.equals(this.m_strOriginalFile))
		{
			return false;
		}
		if ((dso.m_strVerticesFile != null && m_strVerticesFile == null) || (dso.m_strVerticesFile == null && m_strVerticesFile != null))
		{
			return false;
		}
		if (dso.m_strVerticesFile != null && !dso.m_strVerticesFile.equals(this.m_strVerticesFile))
		{
			return false;
		}
		if ((dso.m_strIndicesFile != null && m_strIndicesFile == null) || (dso.m_strIndicesFile == null && m_strIndicesFile != null))
		{
			return false;
		}
		if (dso.m_strIndicesFile != null && !dso.m_strIndicesFile.equals(this.m_strIndicesFile))
		{
			return false;
		}
		if ((dso.m_strNormalsFile != null && m_strNormalsFile == null) || (dso.m_strNormalsFile == null && m_strNormalsFile != null))
		{
			return false;
		}
		if (dso.m_strNormalsFile != null && !dso.m_strNormalsFile.equals(this.m_strNormalsFile))
		{
			return false;
		}
		if ((dso.m_strTextureFile != null && m_strTextureFile == null) || (dso.m_strTextureFile == null && m_strTextureFile != null))
		{
			return false;
		}
		if (dso.m_strTextureFile != null && !dso.m_strTextureFile.equals(this.m_strTextureFile))
		{
			return false;
		}
		if ((dso.m_strVertexColorsFile != null && m_strVertexColorsFile == null) || (dso.m_strVertexColorsFile == null && m_strVertexColorsFile != null))
		{
			return false;
		}
		if (dso.m_strVertexColorsFile != null && !dso.m_strVertexColorsFile.equals(this.m_strVertexColorsFile))
		{
			return false;
		}
		// Reached only when all twenty fields match, with null matching only null. Throws
		// NullPointerException earlier if dso is null. The dirty flag is never compared.
		return true;
	}

	/**
	 * Tells whether the contents of the SurfaceOverlay object differ from the
	 * database data. Every setter of the SurfaceOverlay object sets this flag
	 * automatically.
	 * 
	 * @return True in case the contents is different from db data, false otherwise.
	 */
	public boolean isDirty()
	{
		// Set by any setter call, even one that stores an unchanged value, and cleared only by
		// setClean().
		return m_bIsDirty;
	}

	/**
	 * Clears the dirty flag, marking the contents of the SurfaceOverlay object
	 * as matching the database data.
	 */
	public void setClean()
	{
		// Only this method clears the flag. The caller decides when the object matches stored
		// data.
		m_bIsDirty = false;
	}

	// --------------------------------------------------------------------------------

	/**
	 * Get SurfaceOverlayID value.
	 * 
	 * @return The value of SurfaceOverlayID.
	 */
	public int getSurfaceOverlayID()
	{
		return m_nSurfaceOverlayID;
	}

	/**
	 * Set SurfaceOverlayID value.Set the db contents dirty flag.
	 * 
	 * @param SurfaceOverlayID The new value of SurfaceOverlayID.
	 */
	public void setSurfaceOverlayID(int SurfaceOverlayID)
	{
		m_nSurfaceOverlayID = SurfaceOverlayID;
		m_bIsDirty = true;
	}

	/**
	 * Get ImageID value.
	 * 
	 * @return The value of ImageID.
	 */
	public int getImageID()
	{
		return m_nImageID;
	}

	/**
	 * Set ImageID value.Set the db contents dirty flag.
	 * 
	 * @param ImageID The new value of ImageID.
	 */
	public void setImageID(int ImageID)
	{
		m_nImageID = ImageID;
		m_bIsDirty = true;
	}

	/**
	 * Get ParentID value.
	 * 
	 * @return The value of ParentID.
	 */
	public int getParentID()
	{
		return m_nParentID;
	}

	/**
	 * Set ParentID value.Set the db contents dirty flag.
	 * 
	 * @param ParentID The new value of ParentID.
	 */
	public void setParentID(int ParentID)
	{
		m_nParentID = ParentID;
		m_bIsDirty = true;
	}

	/**
	 * Get OverlayType value.
	 * 
	 * @return The value of OverlayType.
	 */
	public int getOverlayType()
	{
		return m_nOverlayType;
	}

	/**
	 * Set OverlayType value.Set the db contents dirty flag.
	 * 
	 * @param OverlayType The new value of OverlayType.
	 */
	public void setOverlayType(int OverlayType)
	{
		m_nOverlayType = OverlayType;
		m_bIsDirty = true;
	}

	/**
	 * Get HistoryID value.
	 * 
	 * @return The value of HistoryID.
	 */
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	/**
	 * Set HistoryID value.Set the db contents dirty flag.
	 * 
	 * @param HistoryID The new value of HistoryID.
	 */
	public void setHistoryID(int HistoryID)
	{
		m_nHistoryID = HistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Get Status value.
	 * 
	 * @return The value of Status.
	 */
	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Set Status value.Set the db contents dirty flag.
	 * 
	 * @param Status The new value of Status.
	 */
	public void setStatus(int Status)
	{
		m_nStatus = Status;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedDate value.
	 * 
	 * @return The value of UpdatedDate.
	 */
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/**
	 * Set UpdatedDate value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedDate The new value of UpdatedDate.
	 */
	public void setUpdatedDate(int UpdatedDate)
	{
		m_nUpdatedDate = UpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedTime value.
	 * 
	 * @return The value of UpdatedTime.
	 */
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	/**
	 * Set UpdatedTime value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedTime The new value of UpdatedTime.
	 */
	public void setUpdatedTime(int UpdatedTime)
	{
		m_nUpdatedTime = UpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Get Color value.
	 * 
	 * @return The value of Color.
	 */
	public int getColor()
	{
		return m_nColor;
	}

	/**
	 * Set Color value.Set the db contents dirty flag.
	 * 
	 * @param Color The new value of Color.
	 */
	public void setColor(int Color)
	{
		m_nColor = Color;
		m_bIsDirty = true;
	}

	/**
	 * Get Visibility value.
	 * 
	 * @return The value of Visibility.
	 */
	public int getVisibility()
	{
		return m_nVisibility;
	}

	/**
	 * Set Visibility value.Set the db contents dirty flag.
	 * 
	 * @param Visibility The new value of Visibility.
	 */
	public void setVisibility(int Visibility)
	{
		m_nVisibility = Visibility;
		m_bIsDirty = true;
	}

	/**
	 * Get DataPosition value.
	 * 
	 * @return The value of DataPosition.
	 */
	public int getDataPosition()
	{
		return m_nDataPosition;
	}

	/**
	 * Set DataPosition value.Set the db contents dirty flag.
	 * 
	 * @param DataPosition The new value of DataPosition.
	 */
	public void setDataPosition(int DataPosition)
	{
		m_nDataPosition = DataPosition;
		m_bIsDirty = true;
	}

	/**
	 * Get Transparency value.
	 * 
	 * @return The value of Transparency.
	 */
	public double getTransparency()
	{
		return m_dTransparency;
	}

	/**
	 * Set Transparency value.Set the db contents dirty flag.
	 * 
	 * @param Transparency The new value of Transparency.
	 */
	public void setTransparency(double Transparency)
	{
		// Any double is accepted, including NaN or values outside 0 to 1. A NaN stored here makes
		// isEqual false even against a copy of this object.
		m_dTransparency = Transparency;
		m_bIsDirty = true;
	}

	/**
	 * Get OverlayText value.
	 * 
	 * @return The value of OverlayText.
	 */
	public String getOverlayText()
	{
		return m_strOverlayText;
	}

	/**
	 * Set OverlayText value.Set the db contents dirty flag.
	 * 
	 * @param OverlayText The new value of OverlayText.
	 */
	public void setOverlayText(String OverlayText)
	{
		// null is stored as given and still marks the object dirty. The 2000-character limit is
		// not checked.
		m_strOverlayText = OverlayText;
		m_bIsDirty = true;
	}

	/**
	 * Get OriginalFile value.
	 * 
	 * @return The value of OriginalFile.
	 */
	public String getOriginalFile()
	{
		return m_strOriginalFile;
	}

	/**
	 * Set OriginalFile value.Set the db contents dirty flag.
	 * 
	 * @param OriginalFile The new value of OriginalFile.
	 */
	public void setOriginalFile(String OriginalFile)
	{
		m_strOriginalFile = OriginalFile;
		m_bIsDirty = true;
	}

	/**
	 * Get VerticesFile value.
	 * 
	 * @return The value of VerticesFile.
	 */
	public String getVerticesFile()
	{
		return m_strVerticesFile;
	}

	/**
	 * Set VerticesFile value.Set the db contents dirty flag.
	 * 
	 * @param VerticesFile The new value of VerticesFile.
	 */
	public void setVerticesFile(String VerticesFile)
	{
		m_strVerticesFile = VerticesFile;
		m_bIsDirty = true;
	}

	/**
	 * Get IndicesFile value.
	 * 
	 * @return The value of IndicesFile.
	 */
	public String getIndicesFile()
	{
		return m_strIndicesFile;
	}

	/**
	 * Set IndicesFile value.Set the db contents dirty flag.
	 * 
	 * @param IndicesFile The new value of IndicesFile.
	 */
	public void setIndicesFile(String IndicesFile)
	{
		m_strIndicesFile = IndicesFile;
		m_bIsDirty = true;
	}

	/**
	 * Get NormalsFile value.
	 * 
	 * @return The value of NormalsFile.
	 */
	public String getNormalsFile()
	{
		return m_strNormalsFile;
	}

	/**
	 * Set NormalsFile value.Set the db contents dirty flag.
	 * 
	 * @param NormalsFile The new value of NormalsFile.
	 */
	public void setNormalsFile(String NormalsFile)
	{
		m_strNormalsFile = NormalsFile;
		m_bIsDirty = true;
	}

	/**
	 * Get TextureFile value.
	 * 
	 * @return The value of TextureFile.
	 */
	public String getTextureFile()
	{
		return m_strTextureFile;
	}

	/**
	 * Set TextureFile value.Set the db contents dirty flag.
	 * 
	 * @param TextureFile The new value of TextureFile.
	 */
	public void setTextureFile(String TextureFile)
	{
		m_strTextureFile = TextureFile;
		m_bIsDirty = true;
	}

	/**
	 * Get VertexColorsFile value.
	 * 
	 * @return The value of VertexColorsFile.
	 */
	public String getVertexColorsFile()
	{
		return m_strVertexColorsFile;
	}

	/**
	 * Set VertexColorsFile value.Set the db contents dirty flag.
	 * 
	 * @param VertexColorsFile The new value of VertexColorsFile.
	 */
	public void setVertexColorsFile(String VertexColorsFile)
	{
		m_strVertexColorsFile = VertexColorsFile;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedBy value.
	 * 
	 * @return The value of UpdatedBy.
	 */
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	/**
	 * Set UpdatedBy value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedBy The new value of UpdatedBy.
	 */
	public void setUpdatedBy(int UpdatedBy)
	{
		m_nUpdatedBy = UpdatedBy;
		m_bIsDirty = true;
	}

}
