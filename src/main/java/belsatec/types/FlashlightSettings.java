/*
 * Mutable image-filter settings: a filter type from the OP_ codes plus gamma, contrast and
 * brightness, defaulting to gamma 1.5, contrast 25 and brightness 0.
 */
package belsatec.types;

public class FlashlightSettings
{

	/**
	 * Codes run from 0 to 5; setFilterType stores any int without checking it against them.
	 */
	public static final int OP_GAMMA		= 0;
	public static final int OP_C_AND_B		= 1;
	public static final int OP_INVERT		= 2;
	public static final int OP_EQUALIZE		= 3;
	public static final int OP_SHARPEN		= 4;
	public static final int OP_EMBOSS		= 5;
	
	private int m_nFilterType;
	private double m_Gamma;
	private int m_nContrast;
	private int m_nBrightness;
	
	public FlashlightSettings()
	{
		m_nFilterType = OP_GAMMA;
		m_Gamma = 1.5;
		m_nContrast = 25;
		m_nBrightness = 0;
	
	}
	
	
	public int getFilterType()
	{
		return m_nFilterType;
	}
	public void setFilterType(int _nFilterType)
	{
		m_nFilterType = _nFilterType;
	}
	

	public double getGamma()
	{
		return m_Gamma;
	}
	public void setGamma(double _Gamma)
	{
		m_Gamma = _Gamma;
	}
	
	
	public int getContrast()
	{
		return m_nContrast;
	}
	public void setContrast(int _nContrast)
	{
		m_nContrast = _nContrast;
	}
	
	
	public int getBrightness()
	{
		return m_nBrightness;
	}
	public void setBrightness(int _nBrightness)
	{
		m_nBrightness = _nBrightness;
	}
	

}
