package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

/**
 * Holds one Implant (a planned implant, crown, surface scan or segmented tooth of an image) with
 * its attributes and abutment, and the geometry worked out for exporting a surface.
 * Implant types: 3 crown, 4 surface (intraoral) scan, 5 segmented tooth. Status 1 is active, 3
 * deleted.
 */
public class CImplant implements Serializable
{
	/**
	 * The wrapped record; every getter reads through it, so a null Implant fails on the first
	 * call.
	 */
	private Implant m_Implant;
	private LinkedList<ImplantAttrib> m_ImplantAttribs = new LinkedList<ImplantAttrib>();
	private Abutment m_Abutment;
	/**
	 * isDirty looks only at this flag for the abutment, so setAbutment and deleteAbutment must set
	 * it. Nothing in this class clears it.
	 */
	private boolean m_AbutmentChanged;

	/**
	 * The export fields are transient. After deserialisation, the coordinates, points and name are
	 * null and length and diameter are 0.
	 */
	private transient Point3f[] m_ExportCoords;
	private transient Point3d m_ExportUpperCtrl;
	private transient Point3d m_ExportLowerCtrl;
	private transient double m_ExportLength;
	private transient double m_ExportDiam;
	private transient String m_ExportName;

	public CImplant(Implant _implant)
	{
		m_Implant = _implant;
	}

	/**
	 * Copy with its own Implant, attribute and abutment copies.
	 */
	public CImplant(CImplant _other)
	{
		// The copy does not share objects with _other. It starts with the abutment-changed flag
		// false and without export data.
		m_Implant = new Implant(_other.m_Implant);
		for (ImplantAttrib a : _other.m_ImplantAttribs)
			m_ImplantAttribs.add(new ImplantAttrib(a));
		if (_other.m_Abutment != null)
			m_Abutment = new Abutment(_other.m_Abutment);
	}

	/**
	 * New implant from a library entry: its make, dimensions, colour and type.
	 */
	public CImplant(CImplantLib _lib)
	{
		m_Implant = new Implant();
		m_Implant.setImplantLibID(_lib.getImplantLib().getImplantLibID());
		m_Implant.setManufacturer(_lib.getManufacturer());
		m_Implant.setProductLine(_lib.getProductLine());
		m_Implant.setModel(_lib.getModel());
		// The colour is kept as the packed int from Color.getRGB.
		m_Implant.setColor(_lib.getColor().getRGB());
		m_Implant.setImplantLength(_lib.getLength());
		m_Implant.setCollarLength(_lib.getCollarLength());
		m_Implant.setOcclusalDiam(_lib.getOcclusalDiameter());
		m_Implant.setApicalDiam(_lib.getApicalDiameter());
		m_Implant.setDisplayDiam(_lib.getDisplayDiameter());
		m_Implant.setSourceFile(_lib.getSourceFile());
		m_Implant.setTotalLength(_lib.getTotalLength());
		m_Implant.setCatalogLength(_lib.getCatalogLength());
		m_Implant.setCatalogDiam(_lib.getCatalogDiameter());
		m_Implant.setIntraOssLength(_lib.getIntraOsseousLength());
		m_Implant.setIntraOssDiam(_lib.getIntraOsseousDiameter());
		m_Implant.setPivotHeight(_lib.getPivotHeight());
		m_Implant.setExtensionAngle(_lib.getExtensionAngle());
		m_Implant.setImplantType(_lib.getImplantType());
		m_Implant.setPlatformDiam(_lib.getPlatformDiameter());
		// A new implant starts active. Its id comes from the Implant default until it is stored.
		m_Implant.setStatus(1);
	}

	public Implant getImplant()
	{
		return m_Implant;
	}

	public int getImplantId()
	{
		return m_Implant.getImplantID();
	}

	public int getImplantType()
	{
		return m_Implant.getImplantType();
	}

	public double getCatalogLength()
	{
		return m_Implant.getCatalogLength();
	}

	public double getCatalogDiameter()
	{
		return m_Implant.getCatalogDiam();
	}

	/** A realistic implant has a shape file. */
	public boolean isRealistic()
	{
		return m_Implant.getSourceFile() != null;
	}

	public boolean isCrown()
	{
		return m_Implant.getImplantType() == 3;
	}

	public boolean isSurfaceScan()
	{
		return m_Implant.getImplantType() == 4;
	}

	public boolean isSegmentedTooth()
	{
		return m_Implant.getImplantType() == 5;
	}

	/** True when the implant, an attribute or the abutment reference changed. */
	public boolean isDirty()
	{
		if (m_Implant.isDirty() || m_AbutmentChanged)
			return true;
		for (ImplantAttrib a : m_ImplantAttribs)
		{
			if (a.isDirty())
				return true;
		}
		return false;
	}

	public boolean isStoredToDB()
	{
		// An id of 0 or below means the implant has not been stored yet.
		return m_Implant.getImplantID() > 0;
	}

	/** Marks the implant deleted (status 3) so the deletion can be stored. */
	public void delete()
	{
		// The implant stays in place, so the deletion can be stored with the rest.
		m_Implant.setStatus(3);
	}

	public boolean isDeleted()
	{
		return m_Implant.getStatus() == 3;
	}

	public void setVisible(boolean _visible)
	{
		// The visibility code is 2 for visible and 1 for hidden.
		m_Implant.setVisibility(_visible ? 2 : 1);
	}

	/**
	 * True for the data positions an item can be shown in: 0 (the image itself) and 1 (the second
	 * image of a group).
	 */
	public static boolean isAllowedDataPosition(int _position)
	{
		return _position == 0 || _position == 1;
	}

	public void setDataPosition(int _position)
	{
		m_Implant.setDataPosition(_position);
	}

	// ---- attributes --------------------------------------------------------------------------

	public void setImplantAttribs(LinkedList<ImplantAttrib> _attribs)
	{
		// A null list becomes an empty one, so the attribute loops never meet null. A given list
		// is kept as is, not copied.
		m_ImplantAttribs = _attribs != null ? _attribs : new LinkedList<ImplantAttrib>();
	}

	/** First attribute of the given type, or null. */
	public ImplantAttrib getImplantAttrib(int _type)
	{
		for (ImplantAttrib a : m_ImplantAttribs)
		{
			// The first match wins. setImplantAttrib keeps one attribute per type, but a list from
			// setImplantAttribs may hold more.
			if (a.getAttribType() == _type)
				return a;
		}
		return null;
	}

	/** The text of the attribute of the given type, or null. */
	public String getStringAttrib(int _type)
	{
		ImplantAttrib a = getImplantAttrib(_type);
		return a == null ? null : a.getStringValue();
	}

	/**
	 * Stores the attribute; an attribute of the same type takes over its values, so there is one
	 * per type.
	 */
	public void setImplantAttrib(ImplantAttrib _attrib)
	{
		// A null _attrib throws here.
		ImplantAttrib old = getImplantAttrib(_attrib.getAttribType());
		if (old == null)
		{
			// For a new type, the caller's object itself goes into the list.
			m_ImplantAttribs.add(_attrib);
			return;
		}
		// For a known type, the existing object stays in the list. Only its values and status are
		// copied, and _attrib is not kept.
		old.setIntValue(_attrib.getIntValue());
		old.setStringValue(_attrib.getStringValue());
		old.setDoubleValue(_attrib.getDoubleValue());
		old.setStatus(_attrib.getStatus());
	}

	// ---- abutment ----------------------------------------------------------------------------

	public boolean hasAbutment()
	{
		return m_Abutment != null;
	}

	public Abutment getAbutment()
	{
		return m_Abutment;
	}

	public void setAbutment(Abutment _abutment)
	{
		m_Abutment = _abutment;
		m_AbutmentChanged = true;
	}

	/** Drops the reference to the abutment. */
	public void deleteAbutment()
	{
		// This marks the implant dirty even when there was no abutment.
		m_Abutment = null;
		m_AbutmentChanged = true;
	}

	// ---- export ------------------------------------------------------------------------------

	public Point3f[] getExportCoords()
	{
		return m_ExportCoords;
	}

	public void setExportCoords(Point3f[] _coords)
	{
		m_ExportCoords = _coords;
	}

	/**
	 * Works out the export axis from the bounding ranges {minX, maxX, minY, maxY, minZ, maxZ} in
	 * voxels: the upper control point is the centre of the top (min z), the lower one the centre
	 * of the bottom (max z), both in voxels; length and diameter (the larger side) in mm.
	 */
	public void setExportCtrlPnts(float[] _ranges, double _pixelSize)
	{
		// _ranges needs at least six entries. For example, {10,20,30,50,5,45} with 0.25 mm gives
		// centre (15,40), upper z 5, lower z 45, length 40*0.25 = 10 mm and diameter
		// max(10,20)*0.25 = 5 mm.
		double cx = (_ranges[0] + _ranges[1]) / 2.0;
		double cy = (_ranges[2] + _ranges[3]) / 2.0;
		m_ExportUpperCtrl = new Point3d(cx, cy, _ranges[4]);
		m_ExportLowerCtrl = new Point3d(cx, cy, _ranges[5]);
		// Length and diameter come out negative when a max lies below its min.
		m_ExportLength = (_ranges[5] - _ranges[4]) * _pixelSize;
		m_ExportDiam = Math.max(_ranges[1] - _ranges[0], _ranges[3] - _ranges[2]) * _pixelSize;
	}

	/** Upper export control point, or null before setExportCtrlPnts. */
	public Point3d getExportUpperCtrl()
	{
		return m_ExportUpperCtrl;
	}

	public Point3d getExportLowerCtrl()
	{
		return m_ExportLowerCtrl;
	}

	public double getExportLength()
	{
		return m_ExportLength;
	}

	public double getExportDiam()
	{
		return m_ExportDiam;
	}

	public String getExportName()
	{
		return m_ExportName;
	}

	public void setExportName(String _name)
	{
		m_ExportName = _name;
	}
}
