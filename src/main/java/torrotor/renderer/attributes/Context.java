package torrotor.renderer.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rendering context of the 3D view: the named attributes, the grey value lookup table
 * (voxel value to 0..255), the colour lookup table for false colours, and the crop box.
 */
public class Context {

    /** Whether the view renders in high quality. */
    public boolean m_HQ = false;

    /** Set when a lookup table changed; cleared when the grey lookup table is read. */
    public boolean m_LookupUpdated = false;

    private Map<String, Attr> m_Attrs = new LinkedHashMap<String, Attr>();
    private int[] m_LookupTable = new int[0];
    private int[] m_ColorLookupTable = new int[256];
    private int[] m_Crop = {-1, -1, -1, -1, -1, -1};

    /**
     * Adds an attribute, replacing one of the same name.
     */
    public void addAttr(Attr _attr) {
        m_Attrs.put(_attr.getName(), _attr);
    }

    /**
     * Returns the attribute of that name, or null.
     */
    public Attr getAttr(String _name) {
        return m_Attrs.get(_name);
    }

    /**
     * Sets the grey lookup table back to a linear map of 0..MaxGreyValue onto 0..255 and
     * clears the crop box.
     */
    public void initialize() {
        int maxGrey = 255;
        Attr a = getAttr("MaxGreyValue");
        if (a instanceof IntAttr && ((IntAttr) a).getValue() > 0) {
            maxGrey = ((IntAttr) a).getValue();
        }
        int[] lut = new int[maxGrey + 1];
        for (int i = 0; i <= maxGrey; i++) {
            lut[i] = (int) ((long) i * 255 / maxGrey);
        }
        setLookupTable(lut);
        setCrop(-1, -1, -1, -1, -1, -1);
    }

    /**
     * Returns whether false colours ("Pseudo") are on.
     */
    public boolean getFalseColor() {
        Attr a = getAttr("Pseudo");
        return a instanceof ToggleAttr && ((ToggleAttr) a).getValue();
    }

    /**
     * Returns the grey lookup table and marks the change as seen.
     */
    public int[] getLookupTable() {
        m_LookupUpdated = false;
        return m_LookupTable;
    }

    /**
     * Sets the grey lookup table.
     */
    public void setLookupTable(int[] _lut) {
        m_LookupTable = _lut;
        m_LookupUpdated = true;
    }

    /**
     * Sets the grey lookup table from unsigned 16 bit entries.
     */
    public void setLookupTable(short[] _lut) {
        int[] lut = new int[_lut.length];
        for (int i = 0; i < lut.length; i++) {
            lut[i] = _lut[i] & 0xFFFF;
        }
        setLookupTable(lut);
    }

    /**
     * Returns the colour lookup table (ARGB per grey level).
     */
    public int[] getColorLookupTable() {
        return m_ColorLookupTable;
    }

    /**
     * Sets the colour lookup table (ARGB per grey level).
     */
    public void setColorLookupTable(int[] _lut) {
        m_ColorLookupTable = _lut;
        m_LookupUpdated = true;
    }

    /**
     * Returns the crop box as xMin, xMax, yMin, yMax, zMin, zMax in voxels; -1 means no crop.
     */
    public int[] getCrop() {
        return m_Crop;
    }

    /**
     * Sets the crop box in voxels; -1 means no crop.
     */
    public void setCrop(int _xMin, int _xMax, int _yMin, int _yMax, int _zMin, int _zMax) {
        m_Crop = new int[] {_xMin, _xMax, _yMin, _yMax, _zMin, _zMax};
    }
}
