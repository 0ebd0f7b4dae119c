package sellemex.types;

import java.awt.Color;
import java.io.Serializable;

import sellemex.typesg.ImplantLib;

/**
 * Holds one implant library entry (ImplantLib) and gives its dimensions under the names the
 * implant dialogs use.
 */
public class CImplantLib implements Serializable
{
	private ImplantLib m_ImplantLib;

	public CImplantLib(ImplantLib _implantLib)
	{
		m_ImplantLib = _implantLib;
	}

	/**
	 * New library entry with the given dimensions (mm) and colour; the display diameter is the
	 * occlusal one.
	 */
	public CImplantLib(double _length, double _collarLength, double _occlusalDiam, double _apicalDiam, Color _color)
	{
		// The entry starts with the ImplantLib defaults for id, external id and type.
		m_ImplantLib = new ImplantLib();
		m_ImplantLib.setImplantLength(_length);
		m_ImplantLib.setCollarLength(_collarLength);
		// The display diameter starts equal to the occlusal diameter.
		setDiameters(_occlusalDiam, _apicalDiam, _occlusalDiam);
		setColor(_color);
	}

	public ImplantLib getImplantLib()
	{
		return m_ImplantLib;
	}

	/** True for entries that come from an external (manufacturer) library: a positive external id. */
	public boolean external()
	{
		// An external id of 0 or below marks an entry that does not come from an external library.
		return m_ImplantLib.getExternalID() > 0;
	}

	public int getExternalId()
	{
		return m_ImplantLib.getExternalID();
	}

	public int getImplantType()
	{
		return m_ImplantLib.getImplantType();
	}

	public String getManufacturer()
	{
		return m_ImplantLib.getManufacturer();
	}

	public void setManufacturer(String _manufacturer)
	{
		m_ImplantLib.setManufacturer(_manufacturer);
	}

	public String getProductLine()
	{
		return m_ImplantLib.getProductLine();
	}

	public void setProductLine(String _productLine)
	{
		m_ImplantLib.setProductLine(_productLine);
	}

	public String getModel()
	{
		return m_ImplantLib.getModel();
	}

	public void setModel(String _model)
	{
		m_ImplantLib.setModel(_model);
	}

	public String getSourceFile()
	{
		return m_ImplantLib.getSourceFile();
	}

	public Color getColor()
	{
		// This makes a new opaque Color on each call, because Color(int) ignores the alpha bits,
		// so an alpha given to setColor is lost here.
		return new Color(m_ImplantLib.getColor());
	}

	public void setColor(Color _color)
	{
		// A null colour throws here.
		m_ImplantLib.setColor(_color.getRGB());
	}

	public double getLength()
	{
		return m_ImplantLib.getImplantLength();
	}

	public void setLength(double _length)
	{
		m_ImplantLib.setImplantLength(_length);
	}

	public double getCollarLength()
	{
		return m_ImplantLib.getCollarLength();
	}

	public void setCollarLength(double _collarLength)
	{
		m_ImplantLib.setCollarLength(_collarLength);
	}

	public double getTotalLength()
	{
		return m_ImplantLib.getTotalLength();
	}

	public double getCatalogLength()
	{
		return m_ImplantLib.getCatalogLength();
	}

	public double getIntraOsseousLength()
	{
		return m_ImplantLib.getIntraOssLength();
	}

	public double getOcclusalDiameter()
	{
		return m_ImplantLib.getOcclusalDiam();
	}

	public double getApicalDiameter()
	{
		return m_ImplantLib.getApicalDiam();
	}

	public double getDisplayDiameter()
	{
		// Set through setDiameters, so it can differ from the occlusal diameter.
		return m_ImplantLib.getDisplayDiam();
	}

	public double getCatalogDiameter()
	{
		return m_ImplantLib.getCatalogDiam();
	}

	public double getIntraOsseousDiameter()
	{
		return m_ImplantLib.getIntraOssDiam();
	}

	/** The platform diameter, kept as text (null when unknown). */
	public String getPlatformDiameter()
	{
		return m_ImplantLib.getPlatformDiam();
	}

	public double getPivotHeight()
	{
		return m_ImplantLib.getPivotHeight();
	}

	public double getExtensionAngle()
	{
		return m_ImplantLib.getExtensionAngle();
	}

	/** Sets the occlusal, apical and display diameters. */
	public void setDiameters(double _occlusalDiam, double _apicalDiam, double _displayDiam)
	{
		m_ImplantLib.setOcclusalDiam(_occlusalDiam);
		m_ImplantLib.setApicalDiam(_apicalDiam);
		m_ImplantLib.setDisplayDiam(_displayDiam);
	}
}
