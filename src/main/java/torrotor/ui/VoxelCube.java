/*
 * Holds a CT volume as a CImage whose RawImage stores one short array per slice, indexed x + y *
 * width. From it the class builds display lookup tables, region statistics in the HU scale (stored
 * value minus 1000), resampled slices and panoramic images, and rescaled, rotated or binned
 * copies. setCImage installs the volume: it turns non-cube data into a cube, brings values into 12
 * bits and resets the cached teeth level, threshold coefficient and data range, which later calls
 * compute lazily. Most readers go through getData and getSizeX/Y/Z, which return null or 0 while
 * no volume is installed. Several operations start one thread per processor and join them all
 * before returning.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxDebug;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.VolumePosition;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * This class represents the voxel cube, i.e. the data measured by a CT scanner.
 * The cube can be manipulated in various ways.
 */
public class VoxelCube
{
    /**
     * The wrapped image; null until setCImage receives a non-null image, and the size and data
     * accessors then report 0 or null.
     */
    private CImage m_CImage;
    /**
     * With width 2000 and level 1000, the constructor's first table spans stored values 0 to 2000.
     */
    private int m_WindowWidth = 2000;
    private int m_WindowLevel = 1000;
    private double m_WindowGamma = 1.0;
    /**
     * 4096 entries indexed by 12-bit stored value; after updateLookupTable each entry holds a grey
     * level from 0 to 255.
     */
    private short[] m_LookupTable;
    /**
     * ARGB colours for the same indices; entries from 4096 up to 32767 are filled with white by
     * updateLookupTable.
     */
    private int[] m_RGBLookupTable;
    /**
     * Cached result of getTeethThresholdCoeff; 0 means it has not been computed yet.
     */
    private int m_teethMassPointCoeff = 0;
    /**
     * Cached result of getTeethLevel; any value above -1 is returned as is, and setCImage sets -1
     * to force a new computation.
     */
    private int m_teethLevel = -1;
    /**
     * Cached bottom and top slices from getVolumeDataRange; they are reused only while both lie
     * strictly between 0 and the slice count.
     */
    private int m_panoBottomLevel = 0;
    private int m_panoTopLevel = 0;

    // scratch vectors reused by getRowPixels
    Vec3 p1 = new Vec3();
    /**
     * xv0 and xv1 receive the offsets from a row's origin to its clipped entry and exit points in
     * getRowPixels.
     */
    Vec3 xv0 = new Vec3();
    Vec3 xv1 = new Vec3();

    /**
     * Reads the gamma from settings key 184 (default 1.0) before building the tables, because
     * updateLookupTable passes m_WindowGamma on to calcLut16.
     */
    public VoxelCube()
    {
        m_WindowGamma = RxSettings.getGD(184, 1.0);
        updateLookupTable(m_WindowWidth, m_WindowLevel);

        m_teethMassPointCoeff = 0; //NOT CALCULATED
        // Since getTeethLevel treats any value above -1 as cached, this 0 is returned until
        // setCImage resets the field to -1.
        m_teethLevel = 0;

        m_panoBottomLevel = 0;
        m_panoTopLevel = 0;
    }

    /**
     * Installs a volume or, with null, releases the current one. A non-cube raw image is replaced
     * by its cube form, and values above 4095 are rescaled so they can index the 4096-entry lookup
     * table. Every path then clears the cached teeth level, threshold coefficient and data range,
     * because they were derived from the previous data.
     */
    public void setCImage(CImage _cimage)
    {
        if (_cimage != null)
        {
            m_CImage = _cimage;

            RawImage _raw = m_CImage.getRawImage();
            if (_raw != null)
            {

                // we convert the volume to a cube image, if it is not already represented in
                // that way.


                if (!_raw.isSymmetric())
                {

                    // Records the frame count, height and width of the volume as it was before
                    // conversion in attributes 142, 141 and 140.
                    m_CImage.replaceAttribute(142, _raw.getNumFrames());
                    m_CImage.replaceAttribute(141, _raw.getHeight());
                    m_CImage.replaceAttribute(140, _raw.getWidth());


                    RawImage _cube = _raw.getAsCube();
                    // setRawImage presets the range to 0-4095, so the cube's own values are
                    // scaled before it is installed.
                    _cube.scaleTo12();
                    m_CImage.setRawImage(_cube);
                    // Later checks in this method must look at the installed cube, not the
                    // original volume.
                    _raw = _cube;

                }


                int _max = _raw.getMinValue();
                _max = _raw.getMaxValue();


                // A maximum of, say, 6000 would index past the 4096-entry lookup table, so such
                // data is scaled once more.
                if (_max > 4095)
                {



                    _raw.scaleTo12();
                    _max = _raw.getMaxValue();

                }

            }
        } else
        {
            // remove CImage
            if (m_CImage != null)
            {
                // Detaches the raw image from the outgoing CImage before the reference is dropped.
                m_CImage.setRawImage(null);
            }
            m_CImage = null;
        }

        // The cached analysis values describe the previous data, so they are reset whether an
        // image was installed or removed.
        m_teethMassPointCoeff = 0;
        m_teethLevel = -1;
        m_panoBottomLevel = 0;
        m_panoTopLevel = 0;

        if (m_CImage != null)
        {
            // Each newly installed volume starts at data scale 1.0; scaleData changes it later.
            m_CImage.setDataScale(1.0);
        }


    }

    /**
     * Returns 0.0 while no image is installed.
     */
    public double getPixelSizeMM()
    {
        double s = 0.0;
        if (m_CImage != null)
        {
            s = m_CImage.getPixelSize_mm();
        }
        return s;
    }

    public CImage getCImage()
    {
        return m_CImage;
    }

    /**
     * Width in voxels, or 0 when there is no image or raw image; getSizeY and getSizeZ follow the
     * same rule.
     */
    public int getSizeX()
    {
        int i = 0;
        if (m_CImage != null && m_CImage.getRawImage() != null)
        {
            i = m_CImage.getRawImage().getWidth();
        }
        return i;
    }

    public int getSizeY()
    {
        int i = 0;
        if (m_CImage != null && m_CImage.getRawImage() != null)
        {
            i = m_CImage.getRawImage().getHeight();
        }
        return i;
    }

    public int getSizeZ()
    {
        int i = 0;
        if (m_CImage != null && m_CImage.getRawImage() != null)
        {
            i = m_CImage.getRawImage().getNumFrames();
        }
        return i;
    }

    /**
     * One array per slice; a voxel at (x, y, z) is found at data[z][x + y * getSizeX()].
     */
    public short[][] getData()
    {
        short[][] data = null;
        if (m_CImage != null && m_CImage.getRawImage() != null)
        {
            data = m_CImage.getRawImage().getData16();
        }
        return data;
    }







    /**
     * Resamples every z slice through the given orientation at unit steps into its own width *
     * height buffer. Each call passes the loop index as the start slice, so slice z of the result
     * lies z base steps from the first plane.
     */
    public short[][] getRotatedAxialStack (CubeOrientation _orientation)
    {
        int incrow, inccol;

        int _sizecol = getSizeX();
        int _sizerow = getSizeY();
        int _sizeslices = getSizeZ();

        inccol = 1;
        incrow = 1;

        // A zero-size volume yields an empty outer array and no sampling.
        short[][] _slices = new short[_sizeslices][_sizecol*_sizerow];


        Vec3 _offset = new Vec3(0,0,0);


        for (int z = 0; z < _sizeslices; z++)
        {
            getSlicePixels(CubeOrientation.DIR_Z, _orientation, _sizecol, inccol, _sizerow, incrow, _sizeslices, z, _offset, _slices[z], null, true);
        }

        return _slices;
    }
    /**
     * Same as the axial stack along DIR_Y: one slice per row index, each width * slice-count
     * pixels, with slices running as the vertical axis.
     */
    public short[][] getRotatedCoronalStack (CubeOrientation _orientation)
    {
        int incrow, inccol;

        int _sizecol = getSizeX();
        int _sizerow = getSizeY();
        int _sizeslices = getSizeZ();

        inccol = 1;
        incrow = 1;

        short[][] _slices = new short[_sizerow][_sizecol*_sizeslices];


        Vec3 _offset = new Vec3(0,0,0);


        for (int z = 0; z < _sizerow; z++)
        {
            getSlicePixels(CubeOrientation.DIR_Y, _orientation, _sizecol, inccol, _sizeslices, incrow, _sizerow, z, _offset, _slices[z], null, true);
        }

        return _slices;
    }

    /**
     * Along DIR_X: one slice per column index, each height * slice-count pixels.
     */
    public short[][] getRotatedSagittalStack (CubeOrientation _orientation)
    {
        int incrow, inccol;

        int _sizecol = getSizeX();
        int _sizerow = getSizeY();
        int _sizeslices = getSizeZ();

        inccol = 1;
        incrow = 1;

        short[][] _slices = new short[_sizecol][_sizerow*_sizeslices];


        Vec3 _offset = new Vec3(0,0,0);


        for (int z = 0; z < _sizecol; z++)
        {
            getSlicePixels(CubeOrientation.DIR_X, _orientation, _sizerow, inccol, _sizeslices, incrow, _sizecol, z, _offset, _slices[z], null, true);
        }

        return _slices;
    }

    /**
     * Width as last set by updateLookupTable, possibly recomputed from a start and end index.
     */
    public int getWindowValue() {
        return m_WindowWidth;
    }

    public int getLevelValue() {
        return m_WindowLevel;
    }

    public double getGammaValue() {
        return m_WindowGamma;
    }

    /**
     * Only stores the value; it takes effect at the next updateLookupTable call.
     */
    public void setGammaValue(double value) {
        m_WindowGamma = value;
    }

    /**
     * Restores the gamma from settings key 184, falling back to 1.0.
     */
    public void setDefaultGamma() {
        m_WindowGamma = RxSettings.getGD(184, 1.0);
    }

    /**
     * Installs a caller-supplied table and rebuilds the grey RGB entries for its indices. The RGB
     * table must be at least as long as the array, and java.awt.Color throws
     * IllegalArgumentException for any entry above 255 once masked to 16 bits.
     */
    public void setLookupTable(short[] array) {
        m_LookupTable = array;
        for (int i = 0; i < m_LookupTable.length; i++)
        {
            int val = m_LookupTable[i] & 0xffff;
            Color col = new Color(val, val, val);
            m_RGBLookupTable[i] = col.getRGB();
        }
    }

    public void updateLookupTable(int value, boolean add) {
    }

    /**
     * Turns width and level into a start and end index: level 1000 with width 2000 gives 0 to
     * 2000. The tables are allocated on first use, so the constructor can call this before
     * anything else.
     */
    public void updateLookupTable(int windowWidth, int windowLevel) {
        m_WindowWidth   = windowWidth;
        m_WindowLevel   = windowLevel;

        if (m_LookupTable == null)
            m_LookupTable = new short[4096];
        if (m_RGBLookupTable == null)
            m_RGBLookupTable = new int[32768];
        updateLookupTable(windowLevel - windowWidth/2,
                          windowLevel + windowWidth/2, m_WindowGamma);
    }

    /**
     * Fills the table over the full 0..4095 output range, then derives width and level back from
     * the indices as given: start 200 and end 1200 give width 1000 and level 700.
     */
    public void updateLookupTable(int startIdx, int endIdx, double gamma) {

        calcLut16(m_LookupTable, 4095, true, startIdx, endIdx, gamma);

        m_WindowWidth = endIdx - startIdx;
        m_WindowLevel = startIdx + (endIdx-startIdx)/2;
        m_WindowGamma = gamma;

        for (int i = 0; i < 4096; i++)
        {
            // Dividing by 16 maps the 0..4095 output to 0..255 (4095 / 16 = 255), so after this
            // loop the table holds 8-bit grey values, not 12-bit ones.
            m_LookupTable[i] /= 16;
            int val = m_LookupTable[i] & 0xff;
            Color col = new Color(val, val, val);
            m_RGBLookupTable[i] = col.getRGB();
        }
        // Stored values beyond the 12-bit range show as white in the RGB table.
        int white = Color.WHITE.getRGB();
        for (int i = 4096; i < 32768 && i < m_RGBLookupTable.length; i++)
        {
            m_RGBLookupTable[i] = white;
        }

    }

    /**
     * Fills a gamma corrected lookup table.
     *
     * @param lut - table to fill, needs at least maxRange + 1 entries
     * @param maxRange - max value of the LUT
     * @param automaticLUT - stretch the window over the full range
     * @param minWindow - start of the LUT window
     * @param maxWindow - end of the LUT window
     * @param dblGamma - gamma value
     */

    public static void calcLut16(short[] lut, int maxRange, boolean automaticLUT, int minWindow, int maxWindow, double dblGamma)
    {
        // Values below the window map to 0, values above it to maxRange, and values inside follow
        // a power curve with exponent 1 / gamma.
        int i;

        // Clamping comes first so the range used below never exceeds the table.
        if (maxWindow > maxRange)
            {maxWindow = maxRange;}
        // Forcing minWindow below maxWindow keeps the window width at least 1, so the coefficient
        // below never divides by zero.
        if (minWindow >= maxWindow)
            {minWindow = maxWindow - 1;}
        // A gamma near zero would give an enormous exponent, so it falls back to linear.
        if (dblGamma < 0.0001)
            {dblGamma = 1;}

        //=====================
        //CALC GAMMA TABLE
        //=====================
        double dblRange  = (double)(maxWindow - minWindow);
        double dblOffset = (double) minWindow;
        double dblGammaExp = 1.0 / dblGamma;
        double dblCoeff;

        dblRange  = (double)(maxWindow - minWindow);
        // In automatic mode the output is stretched to 0..maxRange with no offset, whatever the
        // window's position.
        if (automaticLUT == true){
            //CHANGE VALUES IF WE HAVE AUTOMATIC-LUT
            dblOffset = 0.0;
            dblRange  = (double) maxRange;
        }

        // Chosen so the top of the window reaches dblRange. Window 0..2000, gamma 1, automatic,
        // maxRange 4095: coeff = 4095 / 2000 = 2.0475, so i = 1000 gives 2047.5 + 0.5, stored as
        // 2048.
        dblCoeff = dblRange / Math.pow((double)(maxWindow - minWindow), dblGammaExp);

        // The loop writes indices 0..maxRange, which is why lut needs maxRange + 1 entries.
        for (i = 0; i <= maxRange; i++){
            if (i < minWindow){
                lut[i] = 0;

            } else if (i > maxWindow) {
                lut[i] = (short) maxRange;

            } else {
                double dblValue = (double)(i - minWindow);
                // Adding 0.5 before the short cast rounds to nearest instead of truncating.
                double dblCorrectedValue = dblCoeff * Math.pow(dblValue, dblGammaExp) + 0.5 + dblOffset;

                if (dblCorrectedValue < 0.0){
                    dblCorrectedValue = 0.0;
                } else if (dblCorrectedValue > (double)maxRange) {
                    dblCorrectedValue = (double)maxRange;
                }

                lut[i] = (short)dblCorrectedValue;
            }
        }
    }

    /**
     * True once a volume with slice data is installed.
     */
    public boolean dataAvailable()
    {
        return getData() != null;
    }

    public short[] getLookupTable()
    {
        return m_LookupTable;
    }

    public int[] getRGBLookupTable()
    {
        return m_RGBLookupTable;
    }

    /**
     * Calculates the average hounsfield value in a rectangular ROI.
     *
     * @param startPt
     *            The upper left corner of the ROI on the plane defined by
     *            normal and up.
     * @return [0]: VALUE, [1]: MIN, [2]: MAX
     */
    public double[] getRectangularHU(Vec3 startPt, Vec3 normal, Vec3 up, double width, double height)
    {
        // Walks a width-by-height grid starting at startPt, with i steps along normal and y steps
        // along up, and truncates each point to a voxel index. Samples outside the volume count as
        // 0 and still take part in the count, sum, minimum and maximum, so an ROI running past the
        // edge is pulled toward 0.
        short[][] data = getData();
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();

        int cnt = 0;

        boolean m_first = true;
        double m_value = 0.0;
        double m_min = 0.0, m_max = 0.0;

        // get average

        for (int i = 0; i < width; i++)
        {
            for (int y = 0; y < height; y++)
            {
                // Each sample is computed fresh from startPt, so rounding does not build up along
                // the grid.
                Vec3 p = startPt.add(up.scale(y)).add(normal.scale(i));
                double v = 0.0;

                int posX = (int) p.x;
                int posY = (int) p.y;
                int posZ = (int) p.z;

                if (posX > -1 && posX < sizeX && posY > -1 && posY < sizeY && posZ > -1 && posZ < sizeZ)
                {

                    // Linear index within the slice, x fastest.
                    int pos16 = posX + posY * sizeX;

                    if (posZ > 0 && posZ < data.length && pos16 > 0 && pos16 < data[posZ].length)
                    {
                        v = data[posZ][pos16];
                    }
                    else
                    {
                        v = 0.0;
                    }
                }else
                {
                    v = 0.0;
                }

                m_value += v;

                if (m_first == true)
                {
                    m_min = v;
                    m_max = v;
                    m_first = false;
                } else
                {
                    if (v < m_min)
                    {
                        m_min = v;
                    }
                    if (v > m_max)
                    {
                        m_max = v;
                    }
                }

                cnt++;
            }
        }
        // cnt is the number of grid points, e.g. 3 * 2 = 6 for width 3 and height 2; when width or
        // height is 0 or less the double division gives NaN.
        m_value = m_value / cnt;



        // Stored values lie 1000 above the returned HU values, so the mean, minimum and maximum
        // are all shifted by 1000.
        m_value = m_value - 1000;


        double _data[] = { m_value, m_min - 1000, m_max - 1000 };

        return _data;
    }

    /**
     * Sample standard deviation over the same grid as getRectangularHU, measured from value, which
     * is normally the mean that method returned. A sample outside the volume adds a deviation of
     * 0, not the deviation of a stored 0.
     */
    public double getRectangularHUStd(Vec3 startPt, Vec3 normal, Vec3 up,
            double width, double height, double value)
    {
        double v, stdValue;
        int l;
        short[][] data = getData();
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();

        l = 0;
        stdValue = 0;

        for (int i = 0; i < width; i++)
        {
            for (int j = 0; j < height; j++)
            {
                Vec3 pos = startPt.add(up.scale(j)).add(normal.scale(i));
                v = 0.0;
                int posX = (int) pos.x; // WITHOUT ROUNDING !!!!
                int posY = (int) pos.y;
                int posZ = (int) pos.z;
                if (posX > -1 && posX < sizeX && posY > -1 && posY < sizeY && posZ > -1 && posZ < sizeZ)
                {

                    int pos16 = posX + posY * sizeX;

                    if (posZ > 0 && posZ < data.length && pos16 > 0 && pos16 < data[posZ].length)
                    {
                        v = data[posZ][pos16] - 1000 - value;
                    }else
                    {
                        v = 0.0;
                    }
                }else
                {
                    v = 0.0;
                }

                // Squares deviations such as 40 HU above value add 1600 to the running sum.
                stdValue += v * v;
                l++;
            }
        }

        // The squared deviations are summed as a double; an ROI of one sample reports zero.
        return l > 1 ? Math.sqrt(stdValue / (l - 1)) : 0.0;
    }





    /**
     * Calcualtes the averge hounsfield value in a elliptical ROI.
     *
     * @param startPt
     *            The corner of the ROI's bounding rectangle.
     * @return [0]: VALUE, [1]: MIN, [2]: MAX
     */
    public double[] getEllipticalHU(Vec3 startPt, Vec3 normal, Vec3 up, double width, double height)
    {
        // Uses only the grid points inside the ellipse inscribed in the width-by-height rectangle,
        // then works like getRectangularHU. With width 10 and height 6 the centre is (5, 3) and
        // xDiv 25, so point (0, 3) gives r = 25 / 25 = 1 and is kept.
        short[][] data = getData();
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();

        int cnt = 0;

        double m_min = 0.0, m_max = 0.0;
        boolean m_first = true;
        double m_value = 0.0;

        // get average
        double xDiv = 0.25 * width * width;
        double yDiv = 0.25 * height * height;
        double hmx = 0.5 * width;
        double hmy = 0.5 * height;

        for (int i = 0; i < width; i++)
        {
            for (int y = 0; y < height; y++)
            {
                double xd = i - hmx;
                double yd = y - hmy;
                double r = xd * xd / xDiv + yd * yd / yDiv;

                // r is the squared normalised distance from the ellipse centre; r <= 1 keeps
                // points on the boundary as well.
                if (r <= 1)
                {
                    Vec3 p = startPt.add(up.scale(y)).add(normal.scale(i));
                    double v = 0.0;

                    int posX = (int) p.x;
                    int posY = (int) p.y;
                    int posZ = (int) p.z;

                    if (posX > -1 && posX < sizeX && posY > -1 && posY < sizeY && posZ > -1 && posZ < sizeZ)
                    {

                        int pos16 = posX + posY * sizeX;

                        // Unlike the rectangular form, this also checks for a missing slice array.
                        if (posZ > 0 && posZ < data.length && pos16 > 0  && data[posZ] != null && pos16 < data[posZ].length)
                        {
                            v = data[posZ][pos16];
                        }else
                        {
                            v = 0.0;
                        }
                    }else
                    {
                        v = 0.0;
                    }

                    m_value += v;

                    if (m_first == true)
                    {
                        m_min = v;
                        m_max = v;
                        m_first = false;
                    } else
                    {
                        if (v < m_min)
                        {
                            m_min = v;
                        }
                        if (v > m_max)
                        {
                            m_max = v;
                        }
                    }

                    cnt++;
                }
            }
        }
        // Only points inside the ellipse are counted; if none fall inside, the division yields
        // NaN.
        m_value = m_value / cnt;


        m_value = m_value - 1000;


        double _data[] = { m_value, m_min - 1000, m_max - 1000 };

        return _data;
    }

    /**
     * Sample standard deviation over the ellipse points used by getEllipticalHU, measured from the
     * given value.
     */
    public double getEllipticalHUStd(Vec3 startPt, Vec3 normal, Vec3 up,
            double width, double height, double value)
    {
        double v, xd, yd, r, stdValue;
        int l;
        short[][] data = getData();
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();

        stdValue = 0;

        double xDiv = 0.25 * width * width;
        double yDiv = 0.25 * height * height;

        double hmx = 0.5 * width;
        double hmy = 0.5 * height;

        l = 0;

        for (int i = 0; i < width; i++)
        {
            for (int j = 0; j < height; j++)
            {
                xd = i - hmx;
                yd = j - hmy;
                r = xd * xd / xDiv + yd * yd / yDiv;

                if (r <= 1)
                {
Vec3 pos = startPt.add(up.scale(j)).add(normal.scale(i));

v = 0.0;

int posX = (int) pos.x; // WITHOUT ROUNDING !!!!
int posY = (int) pos.y;
int posZ = (int) pos.z;
if (posX > -1 && posX < sizeX && posY > -1 && posY < sizeY && posZ > -1 && posZ < sizeZ)
{
    int pos16 = posX + posY * sizeX;

    if (posZ > 0 && posZ < data.length && pos16 > 0 && pos16 < data[posZ].length)
    {
        v = data[posZ][pos16] - 1000 - value;
    }else
    {
        v = 0.0;
    }
}else
{
    v = 0.0;
}

stdValue += v * v;
l++;
                }
            }
        }

        // This is the same sample deviation as the rectangular form.
        return l > 1 ? Math.sqrt(stdValue / (l - 1)) : 0.0;
    }

    /**
     * Calculate the average hounsfield value in a cubical or spherical ROI.
     * The box starts at the given corner and is spanned by the width, height
     * and depth direction vectors. The work is split over all processors.
     *
     * @return [0]: VALUE, [1]: MIN, [2]: MAX, [3]: STD
     */
    public double[] getCubicalHU(Point3d leftbottom, Vector3d widthVec, Vector3d heightVec, Vector3d depthVec, double width, double height, double depth, boolean spherical)
    {
        // Each thread keeps its own count, sum, sum of squares, minimum and maximum for its band
        // of width samples, and the bands are merged after all joins. Unlike the 2D methods,
        // samples outside the volume are skipped entirely. With spherical set, only points inside
        // the inscribed ellipsoid are used.
        short[][] data = getData();

        int xSize = getSizeX();
        int ySize = getSizeY();
        int zSize = getSizeZ();

        // One band per available processor.
        int ndivide = Runtime.getRuntime().availableProcessors();

        final double wdirx = widthVec.x;
        final double wdiry = widthVec.y;
        final double wdirz = widthVec.z;
        final double hdirx = heightVec.x;
        final double hdiry = heightVec.y;
        final double hdirz = heightVec.z;
        final double ddirx = depthVec.x;
        final double ddiry = depthVec.y;
        final double ddirz = depthVec.z;
        final double cornerx = leftbottom.x;
        final double cornery = leftbottom.y;
        final double cornerz = leftbottom.z;

        final double xDiv = 0.25 * width * width;
        final double yDiv = 0.25 * height * height;
        final double zDiv = 0.25 * depth * depth;
        final double hmx = 0.5 * width;
        final double hmy = 0.5 * height;
        final double hmz = 0.5 * depth;

        // One slot per thread; thread t writes only index t, and the slots are read only after
        // every join.
        final double[] cnts = new double[ndivide];
        final double[] mins = new double[ndivide];
        final double[] maxs = new double[ndivide];
        final double[] sums = new double[ndivide];
        final double[] stds = new double[ndivide];

        Thread[] tlist = new Thread[ndivide];

        for (int i = 0 ; i < ndivide ; i++)
        {
            // Each thread takes a band of the width. For width 10 on 4 processors the bands start
            // at 0, 3, 5 and 8. The last band always ends exactly at width, so rounding never
            // drops a column.
            final double startw = Math.ceil((i * width) / ndivide);
            final double endw = (i==ndivide-1 ? width : Math.ceil(((i + 1) * width) / ndivide) );

            final int t = i;
            tlist[i] = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    double cnt = 0;
                    // 999999 and 0 start the running minimum and maximum beyond any 12-bit value.
                    double min = 999999;
                    double max = 0;
                    double sum = 0;
                    double std = 0;
                    // w advances in whole steps from a whole start, so a band
                    // starting at 3 samples 3 and 4.
                    for (double w = startw ; w < endw ; w++)
                    {
                        double widthstartx = cornerx + wdirx * w;
                        double widthstarty = cornery + wdiry * w;
                        double widthstartz = cornerz + wdirz * w;
                        for (double h = 0 ; h < height ; h++)
                        {
                            double heightstartx = widthstartx + hdirx * h;
                            double heightstarty = widthstarty + hdiry * h;
                            double heightstartz = widthstartz + hdirz * h;
                            for (double d = 0 ; d < depth ; d++)
                            {
                                boolean inside = true;
                                if (spherical)
                                {
                                    double xd = w - hmx;
                                    double yd = h - hmy;
                                    double zd = d - hmz;
                                    // Same normalised test as the ellipse, extended by the depth
                                    // axis.
                                    double s = xd * xd / xDiv + yd * yd / yDiv + zd * zd / zDiv;

                                    if (s > 1)
                                        inside=false;

                                }
                                if (inside) {
                                    double ddpx = heightstartx + ddirx * d;
                                    double ddpy = heightstarty + ddiry * d;
                                    double ddpz = heightstartz + ddirz * d;

                                    int posX = (int)ddpx;
                                    int posY = (int)ddpy;
                                    int posZ = (int)ddpz;

                                    if (posX>-1 && posX<xSize && posY>-1 && posY<ySize && posZ>-1 && posZ<zSize)
                                    {
                                        // Reads the slice array directly, without the null check
                                        // used elsewhere.
                                        double v = data[posZ][posX + posY * xSize];

                                        sum += v;
                                        std += v * v;

                                        if (v < min)
                                            min = v;
                                        if (v > max)
                                            max = v;

                                        cnt++;
                                    }
                                }
                            }
                        }
                    }
                    cnts[t] = cnt;
                    sums[t] = sum;
                    stds[t] = std;
                    mins[t] = min;
                    maxs[t] = max;
                }
            });
            tlist[i].start();
        }
        for (int i = 0 ; i < ndivide ; i++)
        {
            try {
                // Thread.join makes each thread's writes to the slot arrays visible here; an
                // interrupt is ignored and the join moves on.
                tlist[i].join();
            } catch(InterruptedException e) {}
        }
        double totalcnt = 0;
        double totalmin = 999999;
        double totalmax = 0;
        double totalsum = 0;
        double totalstd = 0;
        for (int i = 0 ; i < ndivide ; i++)
        {
            totalcnt += cnts[i];
            totalsum += sums[i];
            totalstd += stds[i];
            // A thread that sampled nothing leaves min 999999 and max 0, which lose this
            // comparison against any thread that did sample.
            if (mins[i] < totalmin)
                totalmin = mins[i];
            if (maxs[i] > totalmax)
                totalmax = maxs[i];
        }


        // If no sample fell inside the volume, totalcnt is 0 and the mean is NaN.
        double value = totalsum / totalcnt - 1000;
        double min = totalmin - 1000;
        double max = totalmax - 1000;

        // Sample variance from running sums, (n*sumSq - sum^2) / (n(n-1)). For stored values 1000
        // and 1002: n = 2, sum 2002, sumSq 2004004, so (4008008 - 4008004) / 2 = 2 and std =
        // 1.414. Shifting by 1000 does not change it.
        double std = Math.sqrt( (totalcnt*totalstd - totalsum*totalsum) / (totalcnt*(totalcnt-1)) );

        return new double[] {value, min, max, std};
    }

    /**
     * Sums raw stored values, without the 1000 offset, at unit steps along direction from distance
     * from to till. The step count is the rounded distance plus one: from 2, till 5 gives 4
     * samples, at 2, 3, 4 and 5. No bounds check is made, so every sample must lie inside the
     * volume.
     */
    public int getHUSumOfDisk(Vec3 offset, Vec3 direction, double from, double till)
    {
        short[][] data = getData();

        int sizeX = getSizeX();

        int sum = 0;

        int stepCnt = (int) (till-from + 0.5) + 1;
        for (int i = 0; i < stepCnt; i++)
        {
            Vec3 p = offset.add(direction.scale(from + i));
            int posX = (int) p.x;
            int posY = (int) p.y;
            int posZ = (int) p.z;

            int pos16 = posX + posY * sizeX;

            sum += data[posZ][pos16];
        }

        return sum;
    }

    /**
     * Same samples as getHUSumOfDisk, summing squared deviations of the HU value from average. sum
     * is an int, so each compound addition truncates the running total: adding 2.25 to 10 stores
     * 12.
     */
    public int getHUStdSumOfDisk(Vec3 offset, Vec3 direction, double from, double till, double average)
    {
        short[][] data = getData();

        int sizeX = getSizeX();

        int sum = 0;
        double v = 0;

        int stepCnt = (int) (till-from + 0.5) + 1;
        for (int i = 0; i < stepCnt; i++)
        {
            Vec3 p = offset.add(direction.scale(from + i));
            int posX = (int) p.x;
            int posY = (int) p.y;
            int posZ = (int) p.z;

            int pos16 = posX + posY * sizeX;

            v = data[posZ][pos16] - 1000 - average;
            sum += v*v;

        }

        return sum;
    }

    /**
     * Calculates the HU value at the given position by averaging 3x3 values
     * in the data next to the pixel at given position, within the plane
     * perpendicular to the given direction.
     * @param pos
     * @param _dir one of the CubeOrientation directions
     * @return averaged HU value, -1000 if nothing was sampled
     */
    public int getHU3x3(Point3d pos, Object _dir)
    {
        // Takes the 3x3 neighbourhood around pos in the plane perpendicular to _dir and averages
        // the neighbours that exist. Missing neighbours add 0 and are not counted. If _dir matches
        // no direction or the centre lies outside along that axis, nothing is counted and -1000 is
        // returned.
        int px = (int) pos.x;
        int py = (int) pos.y;
        int pz = (int) pos.z;
        int sum = 0;

        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int xy   = sizeX * sizeY;
        int pos3x16[] = new int[9];
        short[][] data = getData();
        if (data == null)
        {
            return -1000;
        }

        int cnt = 0;
        int index = 0;
        // The direction is compared by identity with the CubeOrientation constants.
        if (_dir == CubeOrientation.DIR_X && px >= 0 && px < sizeX)
        {
            // For DIR_X the neighbourhood varies z and y with x fixed; index runs 0..8 in dz-major
            // order with dy descending, which matters only for the layout of pos3x16, not for the
            // sum.
            for (int dz = -1 ; dz < 2 ; dz++)
            {
                for (int dy = 1 ; dy > -2 ; dy = dy - 1)
                {
                    if (((pz+dz) < 0) || ((pz+dz) >= sizeZ) || (py+dy)<0 || (py+dy)>=sizeY)
                        pos3x16[index] = 0;
                    else {
                        if (data[pz+dz] == null)
                            pos3x16[index] = 0;
                        else {
                            pos3x16[index] = data[pz+dz][px + (py+dy)*sizeX];
                            cnt++;
                        }
                    }
                    index++;
                }
            }
        }
        if (_dir == CubeOrientation.DIR_Y && py >= 0 && py < sizeY)
        {
            for (int dz = -1 ; dz < 2 ; dz++)
            {
                for (int dx = 1 ; dx > -2 ; dx--)
                {
                    if (((pz+dz) < 0) || ((pz+dz) >= sizeZ) || (px+dx)<0 || (px+dx)>=sizeX)
                        pos3x16[index] = 0;
                    else {
                        if (data[pz+dz] == null)
                            pos3x16[index] = 0;
                        else {
                            pos3x16[index] = data[pz+dz][(px+dx) + py*sizeX];
                            cnt++;
                        }
                    }

                    index++;
                }
            }
        }
        // For DIR_Z the neighbourhood varies x and y inside slice pz.
        if (_dir == CubeOrientation.DIR_Z && pz >= 0 && pz < sizeZ)
        {
            for (int dx = -1 ; dx < 2 ; dx++)
            {
                for (int dy = 1 ; dy > -2 ; dy--)
                {
                    if (((px+dx) < 0) || ((px+dx) >= sizeX) || (py+dy)<0 || (py+dy)>=sizeY)
                        pos3x16[index] = 0;
                    else {
                        if (data[pz] == null)
                            pos3x16[index] = 0;
                        else {
                            pos3x16[index] = data[pz][px+dx + (py+dy)*sizeX];
                            cnt++;
                        }
                    }

                    index++;
                }
            }
        }


        if (cnt!=0)
        {
            for (int i=0 ; i<pos3x16.length ; i++)
                sum += pos3x16[i];
            // Integer division truncates: neighbours summing to 9005 over 9 give 1000, so the
            // result is 0.
            sum = sum / cnt - 1000;
        }
        else
        {
            sum = -1000;
        }


        return sum;
    }



    /**
     * Averages the voxels along a row into one pixel. Samples in the middle
     * of the row are weighted more than those at its ends.
     */
    private void getRowPixelsAsPixel(short[] pixel, Vec3 origin, Vec3 rowVec,int len, int destPos,
                                     boolean interpolation,
                                     int sX, int xBound,
                                     int sY, int yBound,
                                     int sZ, int zBound, short[][] data16) {
        // Writes one pixel: a weighted mean of len samples stepped along rowVec from origin.
        // Weights ramp from 1 up to len / 2 and back down, so len 6 uses weights 1, 2, 3, 3, 2, 1.
        // Samples outside the volume add neither value nor weight.
        int colSum, cnt = 0;
        int colLen, colMax, colAvg;
        double xc,yc,zc;
        double  dxc,dyc,dzc;

        try
        {

                // For len 1 colMax is 0, but the weight 1 is already used before any clamping, so
                // one sample is taken.
                colMax = len/2;
            if (interpolation)
            {
                /* trilinear interpolation */

                    colLen = 1;
                    colSum = 0;
                    xc  = origin.x;
                    yc  = origin.y;
                    zc  = origin.z;
                    dxc  = rowVec.x;
                    dyc  = rowVec.y;
                    dzc  = rowVec.z;

                    for (int i = len; i > 0; --i)
                    {
                        int ix = (int)xc;
                        int iy = (int)yc;
                        int iz = (int)zc;
                        int izp1 = iz + 1;
                                // The interpolated branch needs slice iz + 1 as well, so samples
                                // in the last slice are skipped; xBound and yBound are the last
                                // valid indices passed by the caller.
                                if (ix >= 0 && ix < xBound && iy >= 0 && iy < yBound && iz>= 0 && izp1 < sZ && data16[iz] !=null && data16[izp1] != null){
                                    double _val = StitchDialog.interpBIL(xc, yc, zc, sX, sY, data16);
                            colSum += colLen * (int)_val;
                            cnt+=colLen;
                        }
                        xc+= dxc;
                        yc+= dyc;
                        zc+= dzc;
                        // Weights rise while more than half of the samples remain, then fall,
                        // never going outside 1..colMax.
                        if (i > colMax) {
                            colLen++;
                            if (colLen > colMax)
                                colLen = colMax;
                        } else {
                            colLen--;
                            if (colLen < 1)
                                colLen = 1;
                        }
                    }
            }
            else
            {
                    // Coordinates become 19-bit fixed point (one = 524288), so positions must stay
                    // below 4096 voxels for the products to fit in an int. Shifting right floors,
                    // so -0.5 becomes -1 and is rejected by the bounds test.
                    int bitShift = 19;
                    int offset;

                    long one = ((long)1) << bitShift;
                    /* fixed point stepping through the volume */
                    int x_cnt = (int)(rowVec.x * one);
                    int y_cnt = (int)(rowVec.y * one);
                    int z_cnt = (int)(rowVec.z * one);
                    int x_ind = (int)(origin.x * one);
                    int y_ind = (int)(origin.y * one);
                    int z_ind = (int)(origin.z * one);
                    int z_its, y_its, x_its;
                    colLen = 1;
                    colSum = 0;

                    for (int i = len; i > 0; --i)
                    {
                        z_its = z_ind >> bitShift;
                        x_its = x_ind >> bitShift;
                        y_its = y_ind >> bitShift;

                        if (z_its >= 0 && z_its < data16.length && y_its >= 0 && x_its >= 0 && y_its < sY && x_its < sX && data16[z_its]!=null) {

                            offset = x_its + y_its * sX;
                                    colSum += colLen * data16[z_its][offset];
                                    cnt+=colLen;
                        }
                        x_ind += x_cnt;
                        y_ind += y_cnt;
                        z_ind += z_cnt;
                        if (i > colMax) {
                            colLen++;
                            if (colLen > colMax)
                                colLen = colMax;
                        } else {
                            colLen--;
                            if (colLen < 1)
                                colLen = 1;
                        }

                    }
            }
                    // With fewer than two units of weight the sum is used as it stands; a row with
                    // no valid samples gives 0.
                    if (cnt >= 2)
                        colAvg = colSum / cnt;
                    else
                        colAvg = colSum;

                    // The average fits the short because every sample is a short.
                    pixel[destPos] = (short)colAvg;


        }
        catch (ArrayIndexOutOfBoundsException aiex) {
            // An out-of-range read leaves this pixel unwritten and prints the trace.
            aiex.printStackTrace(System.out);
        }
    }
    /**
     * Adds each sample of a row into its own pixel instead of averaging. As i runs from len down
     * to 1 it writes pixel[destPos - len] .. pixel[destPos - 1], which is why callers pass the
     * index just past the row. Values are added with +=, so the buffer must start cleared or
     * values pile up.
     */
    private void getRowPixelsAsPixel(int[] pixel, Vec3 origin, Vec3 rowVec,int len, int destPos,
                                     boolean interpolation,
                                     int sX, int sY, int sZ, short[][] data16) {
        int val;
        double xc,yc,zc;
        double  dxc,dyc,dzc;

        try
        {

            if (interpolation)
            {
                    xc  = origin.x;
                    yc  = origin.y;
                    zc  = origin.z;
                    dxc  = rowVec.x;
                    dyc  = rowVec.y;
                    dzc  = rowVec.z;

                    for (int i = len; i > 0; --i)
                    {
                      val = (int)StitchDialog.interpBIL(xc, yc, zc, sX, sY, data16);
                      // Negative interpolation results are left out instead of being added.
                      if (val >= 0)
                          pixel[destPos-i] += val;
                        xc+= dxc;
                        yc+= dyc;
                        zc+= dzc;
                    }
            }
            else
            {
                    int bitShift = 19;
                    int offset;

                    long one = ((long)1) << bitShift;
                    /* fixed point stepping through the volume */
                    int x_cnt = (int)(rowVec.x * one);
                    int y_cnt = (int)(rowVec.y * one);
                    int z_cnt = (int)(rowVec.z * one);
                    int x_ind = (int)(origin.x * one);
                    int y_ind = (int)(origin.y * one);
                    int z_ind = (int)(origin.z * one);
                    int z_its, y_its, x_its;

                    for (int i = len; i > 0; --i)
                    {
                        z_its = z_ind >> bitShift;
                        x_its = x_ind >> bitShift;
                        y_its = y_ind >> bitShift;

                        if (z_its >= 0 && z_its < sZ && y_its >= 0 && x_its >= 0 && y_its < sY && x_its < sX) {

                            offset = x_its + y_its * sX;
                                    pixel[destPos-i] += data16[z_its][offset];
                        }
                        x_ind += x_cnt;
                        y_ind += y_cnt;
                        z_ind += z_cnt;
                    }
            }

        }
        catch (ArrayIndexOutOfBoundsException aiex)
        {
            aiex.printStackTrace(System.out);

        }
    }

    /**
     * Samples a column of pixels; each pixel averages depth voxels along rowVec.
     * @param pixel - pixel storage
     * @param depth - number of voxels averaged per pixel
     * @param count - number of pixels in the column
     * @param origin - start point in cube space
     * @param rowVec - step along the averaged row
     * @param dColumnVec - step from one pixel of the column to the next
     * @param start - first index in the target buffer
     * @param destinationStride - index step in the target buffer
     * @param interpolation - interpolation method
     */
    public void getSlicePixelsAsColumn(short[] pixel, int depth,
                                       int count, Vec3 origin, Vec3 rowVec, Vec3 dColumnVec, int start,
                                       int destinationStride,
                                       boolean interpolation)
    {
        // A null stop never cancels, so all count pixels are sampled.
        getSlicePixelsAsColumn(pixel, depth, count, origin, rowVec, dColumnVec,
                start, destinationStride, interpolation, null);
    }

    public void getSlicePixelsAsColumn(short[] pixel, int depth,
        int count, Vec3 origin, Vec3 rowVec, Vec3 dColumnVec, int start,
        int destinationStride, boolean interpolation, SimpleStoppable stop)
    {
        // Works on a copy of origin so the caller's vector is not moved.
        Vec3 rowVo = new Vec3();
        rowVo.x = origin.x;
        rowVo.y = origin.y;
        rowVo.z = origin.z;
        int destPos = start;

        // Reads the raw image directly, so a volume must be installed.
        int sizeX = m_CImage.getRawImage().getWidth();
        int sizeXM1 = sizeX - 1;
        int sizeY = m_CImage.getRawImage().getHeight();
        int sizeYM1 = sizeY - 1;
        int sizeZ = m_CImage.getRawImage().getNumFrames();
        int sizeZM1 = sizeZ - 1;

        short[][] data16 = m_CImage.getRawImage().getData16();

        for (int k = 0; k < count && (stop==null || stop.isRun()); k++)
        {
            // Passes size - 1 as the bounds, which the interpolating path compares against the low
            // corner index.
            getRowPixelsAsPixel(pixel, rowVo, rowVec, depth, destPos,
                                interpolation, sizeX, sizeXM1, sizeY, sizeYM1, sizeZ, sizeZM1, data16);

            rowVo.x += dColumnVec.x;
            rowVo.y += dColumnVec.y;
            rowVo.z += dColumnVec.z;
            destPos += destinationStride;
        }
    }

    public short [] getPanoramicPixels(ArrayList<Vec3 []> panPts,
        boolean fromRawPanPts,
        int bottomMargin,
        int topMargin,
        int width,
        boolean interpolation,
        short[] pixel)
    {
        // Uses the shared SimpleStoppable instance so the run can be cancelled from elsewhere.
        return getPanoramicPixels(
                panPts, fromRawPanPts, bottomMargin, topMargin, width, interpolation,pixel,SimpleStoppable.instance());
    }

    public short [] getPanoramicPixels(ArrayList<Vec3 []>panPts,
            boolean fromRawPanPts,
            int bottomMargin,
            int topMargin,
            int width,
            boolean interpolation,
            short[] pixel, final SimpleStoppable _stop)
    {
        // Each panPts entry describes one output column: [0] a point on the curve, [1] the row
        // direction and [2] the column direction (or, with fromRawPanPts, points whose differences
        // from [0] give those directions). The result is row-major with ncols columns, so pixel k
        // of column i goes to i + k * ncols.
        int ncols = panPts.size();
        int nslices = topMargin - bottomMargin;

        int ndivide = Runtime.getRuntime().availableProcessors();
        // Columns are split in whole blocks: 10 columns on 4 processors give nmult 2 and ranges
        // 0-2, 2-4, 4-6 and 6-10; with fewer columns than processors only the last thread has
        // work.
        int nmult = ncols /ndivide;
        Thread[] tlist = new Thread[ndivide];

        final boolean _fromRaw = fromRawPanPts;
        final SimpleStoppable stop = _stop;

        final int _w = width;
        final boolean _interp = interpolation;

        for (int i=0 ; i < ndivide ; i++) {
            final int startp = i *nmult;
            final int stopp = (i == ndivide-1 ? ncols : (startp + nmult) );

            tlist[i] = new Thread ( new Runnable() {
                @Override
                public void run() {
                    try {
                        Vec3 pDest = new Vec3();
                        Vec3 pOrigin = new Vec3();
                        Vec3 pNormale = new Vec3();
                        Vec3 rowVec = new Vec3();

                        for (int i=startp ; i < stopp && (stop==null || stop.isRun()) ; i++) {

                            Vec3[] startVec = panPts.get(i);
                            pOrigin         = startVec[0];
                            pDest           = startVec[1];
                            pNormale        = startVec[2];

                            // Raw entries hold points; subtracting the origin and dividing by
                            // length turns them into unit directions.
                            if (_fromRaw){
                                rowVec = pDest.sub(pOrigin);
                                pDest = rowVec.scale(1/rowVec.len());
                                rowVec = pNormale.sub(pOrigin);
                                pNormale= rowVec.scale(1/rowVec.len());
                            }

                            // The column starts half a row width back along the row direction and
                            // bottomMargin steps up along the column direction, so each pixel
                            // averages a row centred on the curve.
                            Vec3 dColumnOrigin = pOrigin.add(pDest.scale(-0.5 * width)).add(pNormale.scale(bottomMargin));
                            rowVec.x = dColumnOrigin.x;
                            rowVec.y = dColumnOrigin.y;
                            rowVec.z = dColumnOrigin.z;

                            // Both branches sample the same column; the first forces interpolation
                            // and uses a depth of at least 1.
                            if (_interp || _w <= 1) {
                                getSlicePixelsAsColumn(pixel, _w > 0 ? _w : 1, nslices,
                                                       dColumnOrigin, pDest, pNormale, i, ncols, true, stop);
                            } else {
                                    /* area sampling without interpolation */
                                    getSlicePixelsAsColumn(pixel, width, nslices,
                                                           dColumnOrigin, pDest, pNormale, i, ncols,
                                                           _interp, stop);

                            }
                        }
                    } catch (Exception e) {
                        // A failure is printed and ends only this thread's block; the others still
                        // fill theirs.
                        e.printStackTrace(System.out);
                    }
                    if (stop != null && stop.isStopped())
                        System.out.println(" \n VoxelCube::getPanoramicPixels() -- canceled! \n");
                }
            } );
            tlist[i].start();
        }
        for (int i=0 ; i < ndivide ; i++) {
            // All threads are joined before the buffer is returned; an interrupt is ignored.
            try { tlist[i].join(); } catch(InterruptedException e) {}
        }
        return pixel;
    }


    /**
     * The cube orientation determines what is first, second and third axis of the cube. Depending
     * on the orientation a voxel placed at x,y,z will be mapped to the position x2,y2,z2.
     *
     * This is a convenience method to receive a slice of pixels.
     */

    public void getSlicePixels(Object _oD, CubeOrientation _orientation, int _wI, int _incW,
            int _hI, int _incH, int _dI, int _minSlice,
            Vec3 _vOlOffset, int [] _pixelBuf, boolean _interpolate, boolean alwaysReuseBuffer)
    {
        // Positions the first pixel of the slice: the orientation's centre moved back half the
        // slice width and height, back half the depth along the base vector, then forward
        // _minSlice base steps plus _vOlOffset. With _dI 100 and _minSlice 30 the plane ends up 20
        // base steps before the centre.
        Vector3d wVec, hVec, dVec;
        wVec = _orientation.getWidthVec(_oD);
        hVec = _orientation.getHeightVec(_oD);
        dVec = _orientation.getBaseVec(_oD);

        Vec3 wVector = new Vec3(wVec.x, wVec.y, wVec.z);
        Vec3 hVector = new Vec3(hVec.x, hVec.y, hVec.z);
        Vec3 dVector = new Vec3(dVec.x, dVec.y, dVec.z);

        // Scaling by the increments lets one output pixel span several voxels.
        Vec3 wIVector = wVector.scale(_incW);
        Vec3 hIVector = hVector.scale(_incH);

        //set initial dx dy dz to be position of bottom left of wall w (with size _wI/_hI) in this orientation
        Vec3 origin = new Vec3(_orientation.getCenter(_oD));
        origin = origin.add(wIVector.scale(_wI * -0.5)).add(hIVector.scale(_hI * -0.5));
        origin = origin.add(dVector.scale(_dI * -0.5));
        //now traverse to startslice
        origin = origin.add(dVector.scale(_minSlice));
        //offset position on volume by dOffset position, this is to localize where the actual data is on the volume
        origin = origin.add(_vOlOffset);

        getSlicePixels(_pixelBuf, _wI, _hI, origin, wIVector, hIVector,
                                                _interpolate, alwaysReuseBuffer);
    }



    /**
     * Same placement as the int-buffer overload, but samples into a short buffer with rows clipped
     * to the volume.
     */
    public void getSlicePixels(Object _oD, CubeOrientation _orientation, int _wI, int _incW,
        int _hI, int _incH, int _dI, int _minSlice, Vec3 _vOlOffset, short [] _pixelBuf,
        Point3i [][] _bptBuf, boolean _interpolate)
    {
        Vector3d wVec, hVec, dVec;
        wVec = _orientation.getWidthVec(_oD);
        hVec = _orientation.getHeightVec(_oD);
        dVec = _orientation.getBaseVec(_oD);

        Vec3 wVector = new Vec3(wVec.x, wVec.y, wVec.z);
        Vec3 hVector = new Vec3(hVec.x, hVec.y, hVec.z);
        Vec3 dVector = new Vec3(dVec.x, dVec.y, dVec.z);

        Vec3 wIVector = wVector.scale(_incW);
        Vec3 hIVector = hVector.scale(_incH);

        //set initial dx dy dz to be position of bottom left of wall w (with size _wI/_hI) in this orientation
        Vec3 origin = new Vec3(_orientation.getCenter(_oD));
        origin = origin.add(wIVector.scale(_wI * -0.5)).add(hIVector.scale(_hI * -0.5));
        origin = origin.add(dVector.scale(_dI * -0.5));
        //now traverse to startslice
        origin = origin.add(dVector.scale(_minSlice));

        //offset position on volume by dOffset position, this is to localize where the actual data is on the volume
        origin = origin.add(_vOlOffset);

        getSlicePixels(_pixelBuf, _wI, _hI, origin, wIVector, hIVector, _interpolate);
    }







    /**
     * Fills an int buffer row by row through the accumulating getRowPixelsAsPixel. Coordinates are
     * moved back by half a voxel first, and counter starts at _wI, one row past the current row's
     * start, because that method writes backwards from destPos.
     */
    public void getSlicePixels(int [] _pixelBuffer, int _wI, int _hI,
                                         Vec3 _startVec, Vec3 wIVector, Vec3 hIVector,
                                         boolean _interpolate, boolean alwaysReuseBuffer)
    {
        Vec3 tmpVec = new Vec3();
        int counter = 0;
        int sizeX = m_CImage.getRawImage().getWidth();
        int sizeY = m_CImage.getRawImage().getHeight();
        int sizeZ = m_CImage.getRawImage().getNumFrames();
        short[][] data16 = m_CImage.getRawImage().getData16();

        tmpVec.x = _startVec.x - 0.5;
        tmpVec.y = _startVec.y - 0.5;
        tmpVec.z = _startVec.z - 0.5;

        counter = _wI;

        for (int rowCnt = 0; rowCnt < _hI; rowCnt++)
        {
            getRowPixelsAsPixel(_pixelBuffer, tmpVec, wIVector, _wI, counter,
                                _interpolate, sizeX, sizeY, sizeZ, data16);

            tmpVec.x += hIVector.x;
            tmpVec.y += hIVector.y;
            tmpVec.z += hIVector.z;
            counter += _wI;
        }
    }

    /**
     * Samples a slice of _wI x _hI pixels, the rows being clipped to the volume.
     */
    public void getSlicePixels(short[] _pixelBuffer, int _wI, int _hI,
                               Vec3 _startVec, Vec3 wIVector, Vec3 hIVector, boolean _interpolate)
    {
        // Upper bounds just below size - 1 keep every clipped coordinate inside the volume after
        // truncation, even at the last voxel.
        Clip3D clip = new Clip3D(0.0, getSizeX() - 0.999999, 0.0, getSizeY() - 0.999999, 0.0, getSizeZ() - 0.999999);
        Vec3 rowStart = new Vec3();

        for (int rowCnt = 0; rowCnt < _hI; rowCnt++)
        {
            // Each row start is recomputed from rowCnt, so rounding does not build up from row to
            // row.
            rowStart.x = _startVec.x + hIVector.x * rowCnt;
            rowStart.y = _startVec.y + hIVector.y * rowCnt;
            rowStart.z = _startVec.z + hIVector.z * rowCnt;
            getRowPixels(clip, _pixelBuffer, rowStart, wIVector, rowCnt, _wI, _interpolate);
        }
    }

    /**
     * Samples one row of a slice. Only the part of the row inside the clip box
     * is written to the buffer.
     */
    private void getRowPixels(Clip3D clip, short[] pixel, Vec3 origin, Vec3 rowVec, int row, int len,
                              boolean interpolation)
    {
        // Clips the row's segment from origin to its last sample against the volume and writes
        // only the samples between the clipped ends; pixels outside keep their previous values. If
        // the row misses the volume entirely, nothing is written.
        double last = len - 1;
        p1.x = origin.x + rowVec.x * last;
        p1.y = origin.y + rowVec.y * last;
        p1.z = origin.z + rowVec.z * last;

        Vec3[] clipped = clip.clip(origin, p1);
        if (clipped == null)
        {
            return;
        }

        double stepLen = rowVec.len();
        xv0.x = clipped[0].x - origin.x;
        xv0.y = clipped[0].y - origin.y;
        xv0.z = clipped[0].z - origin.z;
        // first is the first sample at or past the entry point, and count runs to the last sample
        // before the exit. With step 1, entry at 2.3 and exit at 7.8: first 3, count 7 - 3 + 1 =
        // 5.
        int first = (int) Math.ceil(xv0.len() / stepLen);
        xv1.x = clipped[1].x - origin.x;
        xv1.y = clipped[1].y - origin.y;
        xv1.z = clipped[1].z - origin.z;
        int count = (int) Math.floor(xv1.len() / stepLen) - first + 1;

        double xc = origin.x + rowVec.x * first;
        double yc = origin.y + rowVec.y * first;
        double zc = origin.z + rowVec.z * first;
        double dxc = rowVec.x;
        double dyc = rowVec.y;
        double dzc = rowVec.z;

        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        short[][] data = getData();
        // The row's own samples before first are skipped in the buffer as well.
        int destPos = row * len + first;

        try
        {
            if (interpolation)
            {
                /* trilinear interpolation */
                int n = count;
                while (--n >= 0)
                {
                    int ix = (int) xc;
                    int iy = (int) yc;
                    int iz = (int) zc;
                    int ix1 = ix + 1;
                    int iy1 = iy + 1;
                    int iz1 = iz + 1;
                    // Only the upper neighbours need testing, because clipping already keeps
                    // coordinates at 0 or above; a sample whose upper neighbour lies outside
                    // writes nothing.
                    if (ix1 < sizeX && iy1 < sizeY && iz1 < sizeZ)
                    {
                        double fx = xc - ix;
                        double fy = yc - iy;
                        double fz = zc - iz;
                        int row0 = sizeX * iy;
                        int row1 = row0 + sizeX;
                        double gz = 1.0 - fz;
                        double gy = 1.0 - fy;
                        // Interpolates between slices (fz), then rows (fy), for the left and right
                        // x columns, then blends them by fx. With fx 0.25 the pixel is 0.75 * left
                        // + 0.25 * right, rounded by the added 0.5.
                        double left = (data[iz][row0 + ix] * gz + data[iz1][row0 + ix] * fz) * gy
                                + (data[iz][row1 + ix] * gz + data[iz1][row1 + ix] * fz) * fy;
                        double right = (data[iz][row0 + ix1] * gz + data[iz1][row0 + ix1] * fz) * gy
                                + (data[iz][row1 + ix1] * gz + data[iz1][row1 + ix1] * fz) * fy;
                        pixel[destPos++] = (short) (int) (left * (1.0 - fx) + right * fx + 0.5);
                    }
                    xc += dxc;
                    yc += dyc;
                    zc += dzc;
                }
            }
            else
            {
                /* fixed point stepping through the volume */
                int x_cnt = (int) (dxc * 262144.0);
                int y_cnt = (int) (dyc * 262144.0);
                int z_cnt = (int) (dzc * 262144.0);
                int x_ind = (int) (xc * 262144.0);
                int y_ind = (int) (yc * 262144.0);
                int z_ind = (int) (zc * 262144.0);
                int n = count;
                while (--n >= 0)
                {
                    pixel[destPos++] = data[z_ind >> 18][(x_ind >> 18) + (y_ind >> 18) * sizeX];
                    x_ind += x_cnt;
                    y_ind += y_cnt;
                    z_ind += z_cnt;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException aiex)
        {
            aiex.printStackTrace(System.out);
        }
    }

    /**
     * Resamples the whole volume in place by scale with StitchDialog.interpBIL and installs the
     * result. New sizes truncate: 513 * 0.5 gives 256. Threads take blocks of slices counted down
     * from the top; with 10 new slices on 4 processors they do 9-8, 7-6, 5-4 and 3-0.
     */
    public void scaleData(double scale)
    {
        m_CImage.setDataScale(scale);
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int newXSize = (int) (sizeX * scale);
        int newYSize = (int) (sizeY * scale);
        int newZSize = (int) (sizeZ * scale);
        // The old data stays installed until every thread has finished, because the threads read
        // it through oldData.
        short[][] newData = new short[newZSize][newXSize * newYSize];
        short[][] oldData = getData();

        int ndivide = Runtime.getRuntime().availableProcessors();
        int nmult = newZSize / ndivide;
        Thread[] tlist = new Thread[ndivide];

        for (int i = 0; i < ndivide; i++)
        {
            final int highZ = newZSize - i * nmult;
            final int lowZ = (i == ndivide - 1 ? 0 : highZ - nmult);
            tlist[i] = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    for (int z = highZ - 1; z >= lowZ; z--)
                    {
                        // Each output voxel reads the source at its index divided by scale: with
                        // scale 2, output 5 reads source 2.5.
                        double srcZ = z / scale;
                        int y = newYSize;
                        while (--y >= 0)
                        {
                            double srcY = y / scale;
                            int rowOffset = y * newXSize;
                            int x = newXSize;
                            while (--x >= 0)
                            {
                                double srcX = x / scale;
                                newData[z][rowOffset + x] = (short) (int) StitchDialog.interpBIL(srcX, srcY, srcZ,
                                        sizeX, sizeY, oldData);
                            }
                        }
                    }
                }
            });
            tlist[i].start();
        }
        for (int i = 0; i < ndivide; i++)
        {
            try {
                tlist[i].join();
            } catch (InterruptedException e) {}
        }

        RawImage image = new RawImage(newXSize, newYSize, newZSize, newData, null);
        m_CImage.setRawImage(image);
    }

    /**
     * Binnings 1 to 4 rotate first and, above 1, box-average in plane; any other value takes the
     * slice-rendering path of applyBinning on a copy. The copy's CImage is given this cube's raw
     * image, parameters and attributes, and its lookup table entries are copied one by one.
     */
    public CImage getScaledInstance(int binning, int interpolationType, CubeOrientation orientation)
    {
        if (binning != 1 && binning != 2 && binning != 3 && binning != 4)
        {
            VoxelCube cube = new VoxelCube();
            CImage image = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
            image.setRawImage(m_CImage.getRawImage());
            image.setImageParams(m_CImage.getImageParams());
            image.setAttributes(m_CImage.cloneAttributes());
            cube.m_CImage = image;
            if (cube.m_LookupTable == null)
            {
                cube.m_LookupTable = new short[m_LookupTable.length];
            }
            for (int i = 0; i < m_LookupTable.length; i++)
            {
                cube.m_LookupTable[i] = m_LookupTable[i];
            }
            cube.applyBinning(orientation, binning, interpolationType);
            return cube.m_CImage;
        }

        CImage rotated = getRotatedInstance(orientation);
        if (binning == 1)
        {
            return rotated;
        }

        // down sample the rotated volume, then restore this cube's image
        CImage original = m_CImage;
        // getDownSampledInstance reads through m_CImage, so the rotated image is swapped in for
        // the call and the original put back straight after, leaving this cube unchanged.
        m_CImage = rotated;
        CImage downSampled = getDownSampledInstance(binning);
        m_CImage = original;
        return downSampled;
    }

    /**
     * Like scaleData, but builds the result in a new cube and leaves this one untouched; the
     * copy's pixel size and attributes 140, 141 and 142 are updated to match the new grid.
     */
    public CImage getScaledInstance(double scale)
    {
        VoxelCube cube = new VoxelCube();
        CImage image = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        image.setRawImage(m_CImage.getRawImage());
        image.setImageParams(m_CImage.getImageParams());
        image.setAttributes(m_CImage.cloneAttributes());
        image.set3DViews(m_CImage.get3DViews());
        cube.m_CImage = image;
        if (cube.m_LookupTable == null)
        {
            cube.m_LookupTable = new short[m_LookupTable.length];
        }
        for (int i = 0; i < m_LookupTable.length; i++)
        {
            cube.m_LookupTable[i] = m_LookupTable[i];
        }

        System.out.println("*********** OLD SIZE: " + getSizeX() + " " + getSizeY() + " " + getSizeZ());

        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int maxX = sizeX - 1;
        int maxY = sizeY - 1;
        int maxZ = sizeZ - 1;
        int newXSize = (int) (sizeX * scale);
        int newYSize = (int) (sizeY * scale);
        int newZSize = (int) (sizeZ * scale);
        short[][] newData = new short[newZSize][newXSize * newYSize];
        short[][] oldData = getData();

        int ndivide = Runtime.getRuntime().availableProcessors();
        int nmult = newZSize / ndivide;
        Thread[] tlist = new Thread[ndivide];

        for (int i = 0; i < ndivide; i++)
        {
            final int highZ = newZSize - i * nmult;
            final int lowZ = (i == ndivide - 1 ? 0 : highZ - nmult);
            tlist[i] = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    for (int z = highZ - 1; z >= lowZ; z--)
                    {
                        double srcZ = z / scale;
                        int y = newYSize;
                        while (--y >= 0)
                        {
                            double srcY = y / scale;
                            int rowOffset = y * newXSize;
                            int x = newXSize;
                            while (--x >= 0)
                            {
                                double srcX = x / scale;
                                newData[z][rowOffset + x] = (short) (int) StitchDialog.interpBIL(srcX, srcY, srcZ,
                                        sizeX, sizeY, oldData);
                            }
                        }
                    }
                }
            });
            tlist[i].start();
        }
        for (int i = 0; i < ndivide; i++)
        {
            try {
                tlist[i].join();
            } catch (InterruptedException e) {}
        }

        RawImage scaledImage = new RawImage(newXSize, newYSize, newZSize, newData, null);
        cube.m_CImage.setRawImage(scaledImage);

        System.out.println("*********** NEW SIZE: " + newXSize + " " + newYSize + " " + newZSize);

        ImageInfo imageInfo = cube.m_CImage.getImageInfo();
        // Pixel size is divided by scale and rounded: 200 at scale 0.5 becomes 400.
        imageInfo.setPixelSize((int) (imageInfo.getPixelSize() / scale + 0.5));
        cube.m_CImage.replaceAttribute(140, newXSize);
        cube.m_CImage.replaceAttribute(141, newYSize);
        cube.m_CImage.replaceAttribute(142, newZSize);
        return cube.m_CImage;
    }

    /**
     * Returns a copy of the volume averaged over factor x factor pixels within
     * every factor-th slice. Only factors 2, 3 and 4 produce data.
     */
    public CImage getDownSampledInstance(int factor)
    {
        // Each output voxel averages a factor-by-factor block of slice z * factor; the slices in
        // between are not used. Sizes truncate, so 513 columns at factor 2 give 256, and the
        // highest block, at source columns 510-511, stays inside the slice.
        VoxelCube cube = new VoxelCube();
        CImage image = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        image.setRawImage(m_CImage.getRawImage());
        image.setImageParams(m_CImage.getImageParams());
        image.setAttributes(m_CImage.cloneAttributes());
        image.set3DViews(m_CImage.get3DViews());
        cube.m_CImage = image;
        if (cube.m_LookupTable == null)
        {
            cube.m_LookupTable = new short[m_LookupTable.length];
        }
        for (int i = 0; i < m_LookupTable.length; i++)
        {
            cube.m_LookupTable[i] = m_LookupTable[i];
        }

        double scale = 1.0 / factor;
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int newXSize = (int) (sizeX * scale);
        int newYSize = (int) (sizeY * scale);
        int newZSize = (int) (sizeZ * scale);
        short[][] newData = new short[newZSize][newXSize * newYSize];
        short[][] data = getData();

        int z = newZSize;
        while (--z >= 0)
        {
            int srcZ = z * factor;
            int y = newYSize;
            while (--y >= 0)
            {
                int destRow = y * newXSize;
                int srcRow = y * factor * sizeX;
                int x = newXSize;
                while (--x >= 0)
                {
                    int dest = destRow + x;
                    int src = srcRow + x * factor;
                    // Any other factor leaves the new slices at their initial zeros.
                    switch (factor)
                    {
                        case 2:
                            // The sum is computed in int, so adding shorts cannot overflow before
                            // the division.
                            newData[z][dest] = (short) ((data[srcZ][src] + data[srcZ][src + 1] + data[srcZ][src + sizeX]
                                    + data[srcZ][src + sizeX + 1]) / 4);
                            break;
                        case 3:
                            newData[z][dest] = (short) ((data[srcZ][src] + data[srcZ][src + 1] + data[srcZ][src + 2]
                                    + data[srcZ][src + sizeX] + data[srcZ][src + sizeX + 1] + data[srcZ][src + sizeX + 2]
                                    + data[srcZ][src + sizeX + sizeX] + data[srcZ][src + sizeX + sizeX + 1]
                                    + data[srcZ][src + sizeX + sizeX + 2]) / 9);
                            break;
                        case 4:
                            newData[z][dest] = (short) ((data[srcZ][src] + data[srcZ][src + 1] + data[srcZ][src + 2]
                                    + data[srcZ][src + 3] + data[srcZ][src + sizeX] + data[srcZ][src + sizeX + 1]
                                    + data[srcZ][src + sizeX + 2] + data[srcZ][src + sizeX + 3]
                                    + data[srcZ][src + sizeX + sizeX] + data[srcZ][src + sizeX + sizeX + 1]
                                    + data[srcZ][src + sizeX + sizeX + 2] + data[srcZ][src + sizeX + sizeX + 3]
                                    + data[srcZ][src + sizeX + sizeX + sizeX] + data[srcZ][src + sizeX + sizeX + sizeX + 1]
                                    + data[srcZ][src + sizeX + sizeX + sizeX + 2]
                                    + data[srcZ][src + sizeX + sizeX + sizeX + 3]) / 16);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        RawImage downSampled = new RawImage(newXSize, newYSize, newZSize, newData, null);
        cube.m_CImage.setRawImage(downSampled);
        ImageInfo imageInfo = cube.m_CImage.getImageInfo();
        // Each output voxel covers factor source voxels along an axis, so the pixel size grows by
        // that factor.
        imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);
        return cube.m_CImage;
    }

    /**
     * Scales every rotated slice down in-plane and averages groups of factor
     * slices into one.
     */
    private void applyBinning(CubeOrientation orientation, int factor, int interpolationType)
    {
        // Renders every rotated slice into a 16-bit grey image, scales it by 1 / factor with the
        // chosen AffineTransformOp interpolation, then averages each run of factor consecutive
        // scaled slices into one output slice. Slices beyond newZSize * factor are dropped: 10
        // slices at factor 3 give groups 0-2, 3-5 and 6-8.
        double scale = 1.0 / factor;
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int newXSize = (int) (sizeX * scale);
        int newYSize = (int) (sizeY * scale);
        int newZSize = (int) (sizeZ * scale);

        BufferedImage[] images = new BufferedImage[sizeZ];
        Vec3 offset = new Vec3(0.0, 0.0, 0.0);
        AffineTransform transform = new AffineTransform();
        transform.setToScale(scale, scale);
        AffineTransformOp op = new AffineTransformOp(transform, interpolationType);

        for (int z = 0; z < sizeZ; z++)
        {
            BufferedImage slice = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_USHORT_GRAY);
            short[] array16 = ImageTools.getArray16(slice);
            // Samples through the array returned by ImageTools.getArray16, so the pixels land in
            // the BufferedImage.
            getSlicePixels(CubeOrientation.DIR_Z, orientation, sizeX, 1, sizeY, 1, sizeZ, z, offset, array16,
                    null, true);
            images[z] = op.filter(slice, ImageTools.createCompatibleImage(slice, newXSize, newYSize));
        }

        short[] binned = new short[newXSize * newYSize * newZSize];
        int center = factor / 2;
        int sliceSize = newXSize * newYSize;
        int count = factor;
        if (center < 1 && factor > 1)
        {
            center = 1;
        }
        // With center at factor / 2 and start at -factor / 2, k + center + start starts at k:
        // factor 3 gives center 1 and start -1, so group 0 reads images 0..2.
        int start = -factor / 2;
        short[][] group = new short[factor + 1][];

        for (int z = 0; z < newZSize; z++)
        {
            for (int k = 0; k < count; k++)
            {
                group[k] = ImageTools.getArray16(images[k + center + start]);
            }
            for (int p = 0; p < sliceSize; p++)
            {
                int sum = 0;
                for (int k = 0; k < count; k++)
                {
                    sum += group[k][p];
                }
                // Integer average, truncated.
                binned[z * sliceSize + p] = (short) (sum / count);
            }
            // Moving center by factor makes group z read images z * factor .. z * factor + factor
            // - 1.
            center += factor;
        }

        RawImage binnedImage = new RawImage(newXSize, newYSize, newZSize, binned, null);
        m_CImage.setRawImage(binnedImage);
        ImageInfo imageInfo = m_CImage.getImageInfo();
        imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);
    }

    /**
     * Builds a copy whose volume is resampled through the orientation, carrying the current
     * minimum and maximum over to the new raw image.
     */
    public CImage getRotatedInstance(CubeOrientation orientation)
    {
        VoxelCube cube = new VoxelCube();
        CImage image = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
        image.setRawImage(m_CImage.getRawImage());
        image.setImageParams(m_CImage.getImageParams());
        image.setAttributes(m_CImage.cloneAttributes());
        cube.m_CImage = image;
        if (cube.m_LookupTable == null)
        {
            cube.m_LookupTable = new short[m_LookupTable.length];
        }
        for (int i = 0; i < m_LookupTable.length; i++)
        {
            cube.m_LookupTable[i] = m_LookupTable[i];
        }
        cube.rotateCube(image.getRawImage().getMinValue(), image.getRawImage().getMaxValue(), orientation);
        return cube.m_CImage;
    }

    /**
     * Resamples every z slice through the orientation into a new volume of the same size. The new
     * image is installed only after the loop, because getSlicePixels reads the current raw image
     * while sampling.
     */
    public void rotateCube(int minValue, int maxValue, CubeOrientation orientation)
    {
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int incrow = 1;
        int inccol = 1;
        short[][] slices = new short[sizeZ][sizeX * sizeY];
        RawImage image = new RawImage(getSizeX(), getSizeY(), getSizeZ(), slices, null);
        image.setMinValue(minValue);
        image.setMaxValue(maxValue);
        Vec3 offset = new Vec3(0.0, 0.0, 0.0);
        for (int z = 0; z < sizeZ; z++)
        {
            getSlicePixels(CubeOrientation.DIR_Z, orientation, sizeX, inccol, sizeY, incrow, sizeZ, z, offset,
                    slices[z], null, true);
        }
        m_CImage.setRawImage(image);
    }

    /**
     * Returns a default position while no image is installed; otherwise sizes, pixel size and the
     * image parameters 601, 602, 622, 1004, 1005 and 1000, each truncated to int, are copied when
     * present.
     */
    public VolumePosition getVolumePos()
    {
        VolumePosition position = new VolumePosition();
        if (m_CImage == null)
        {
            return position;
        }
        position.pixelSize = getPixelSizeMM();
        position.sizeX = getSizeX();
        position.sizeY = getSizeY();
        position.sizeZ = getSizeZ();

        ImageParam posXParam = m_CImage.getImageParam(601);
        if (posXParam != null)
        {
            position.posX = (int) posXParam.getDoubleValue();
        }
        ImageParam posYParam = m_CImage.getImageParam(602);
        if (posYParam != null)
        {
            position.posY = (int) posYParam.getDoubleValue();
        }
        ImageParam posZParam = m_CImage.getImageParam(622);
        if (posZParam != null)
        {
            position.posZ = (int) posZParam.getDoubleValue();
        }
        ImageParam jawShapeParam = m_CImage.getImageParam(1004);
        if (jawShapeParam != null)
        {
            position.jawShape = (int) jawShapeParam.getDoubleValue();
        }
        ImageParam jawSizeParam = m_CImage.getImageParam(1005);
        if (jawSizeParam != null)
        {
            position.jawSize = (int) jawSizeParam.getDoubleValue();
        }
        ImageParam programParam = m_CImage.getImageParam(1000);
        if (programParam != null)
        {
            position.program = (int) programParam.getDoubleValue();
        }
        return position;
    }

    /**
     * Maximum intensity projection along z over the slices [fromZ, toZ),
     * using only values strictly between threshold[0] and threshold[1].
     */
    public short[] getMIProjection(int[] threshold, int fromZ, int toZ)
    {
        // The projection starts at 0, so only values above 0 that also pass the thresholds can
        // enter it. toZ is capped at the slice count; fromZ is used as given.
        System.out.println("getMIProjection - T=[" + threshold[0] + ", " + threshold[1] + "]   Z[" + fromZ + "," + toZ + "]");
        short[][] data = getData();
        if (data == null)
        {
            return null;
        }
        int unused = 0;
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        short[] projection = new short[sizeX * sizeY];
        if (toZ > sizeZ)
        {
            toZ = sizeZ;
        }
        for (int z = fromZ; z < toZ; z++)
        {
            for (int p = 0; p < sizeX * sizeY; p++)
            {
                if (data[z][p] > threshold[0] && data[z][p] < threshold[1] && data[z][p] > projection[p])
                {
                    projection[p] = data[z][p];
                }
            }
        }
        return projection;
    }

    /**
     * Returns the maximum value above threshold for every slice.
     */
    public short[] getMipOfMipProjection(int threshold)
    {
        // An entry stays 0 when no voxel of its slice exceeds the threshold.
        short[][] data = getData();
        if (data == null)
        {
            return null;
        }
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        short[] projection = new short[sizeZ];
        int unused = 0;
        for (int z = 0; z < sizeZ; z++)
        {
            for (int p = 0; p < sizeX * sizeY; p++)
            {
                if (data[z][p] > threshold && data[z][p] > projection[z])
                {
                    projection[z] = data[z][p];
                }
            }
        }
        return projection;
    }

    /**
     * Counts per slice how many pixels raise the running maximum (over the
     * slices below) above threshold. The first entry is always 0.
     */
    public short[] getVerticalHist(int threshold)
    {
        // maxima tracks the highest value seen so far for each pixel, going upward through the
        // slices. Pixel values 600, 550 and 700 with threshold 500 raise it at slices 0 and 2,
        // adding to hist[0] and hist[2].
        short[][] data = getData();
        if (data == null)
        {
            return null;
        }
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        int sliceSize = sizeX * sizeY;
        int[] maxima = new int[sliceSize];
        short[] hist = new short[sizeZ];
        for (int z = 0; z < sizeZ; z++)
        {
            for (int p = 0; p < sliceSize; p++)
            {
                short v = data[z][p];
                if (v > threshold && v > maxima[p])
                {
                    maxima[p] = v;
                    hist[z]++;
                }
            }
        }
        // Slice 0 would count every pixel above the threshold as a new maximum, so its entry is
        // cleared.
        hist[0] = 0;
        return hist;
    }

    /**
     * Same count as getVerticalHist, but keeps the first slice's entry and tracks the maxima as
     * shorts.
     */
    public short[] getVerticalData(int threshold)
    {
        System.out.println("getTeethLevel");
        short[][] data = getData();
        if (data == null)
        {
            return null;
        }
        int sizeX = getSizeX();
        int sizeY = getSizeY();
        int sizeZ = getSizeZ();
        short[] maxima = new short[sizeX * sizeY];
        int unused = 0;
        short[] hist = new short[sizeZ];
        for (int z = 0; z < sizeZ; z++)
        {
            for (int p = 0; p < sizeX * sizeY; p++)
            {
                if (data[z][p] > threshold && data[z][p] > maxima[p])
                {
                    maxima[p] = data[z][p];
                    hist[z]++;
                }
            }
        }
        return hist;
    }

    public int[] getTeethRange()
    {
        // Uses a 100 mm range.
        return getTeethRange(100);
    }

    /**
     * Returns the slice range of the given height (mm) around the teeth level,
     * limited to the slices containing data.
     */
    public int[] getTeethRange(int rangeMM)
    {
        // Centres a range of rangeMM / (2 * pixel size) slices each side of the teeth level, then
        // clamps both ends to the data range. Pixel size 0.2 mm, teeth level 300, data range
        // 50..480: half range 250, so low 50 and high 550, which is clamped to 480.
        int bottom = 0;
        int top = getSizeZ();
        int teethLevel = getTeethLevel();
        // A teeth level of 0 returns the whole stack instead of a range.
        if (teethLevel == 0)
        {
            System.out.println("can't find teethRange - teethLevel is 0");
            return new int[]{0, top};
        }
        int[] dataRange = getVolumeDataRange();
        int dataBottom = dataRange[0];
        int dataTop = dataRange[1];
        // The data range narrows the bounds only where its ends lie strictly between 0 and the
        // slice count.
        if (dataBottom > 0 && dataBottom < top)
        {
            bottom = dataBottom;
        }
        if (dataTop > 0 && dataTop < top)
        {
            top = dataTop;
        }
        // A pixel size of 0 gives a half range of 0, so both ends collapse to the clamped teeth
        // level.
        int halfRange = getPixelSizeMM() > 0.0 ? (int) (rangeMM / (2.0 * getPixelSizeMM())) : 0;
        int low = teethLevel - halfRange;
        int high = teethLevel + halfRange;
        System.out.println("TeethLevel [" + low + "," + high + "]");
        int lowAboveBottom = Math.max(bottom, low);
        System.out.println("TeethLevel [" + lowAboveBottom + "," + high + "]");
        int lowClamped = Math.min(top, lowAboveBottom);
        System.out.println("TeethLevel [" + lowClamped + "," + high + "]");
        int highAboveBottom = Math.max(bottom, high);
        System.out.println("TeethLevel [" + lowClamped + "," + highAboveBottom + "]");
        int highClamped = Math.min(top, highAboveBottom);
        System.out.println("TeethLevel [" + lowClamped + "," + highClamped + "]");
        System.out.println("getTeethRange [" + lowClamped + "," + highClamped + "]");
        System.out.println("getTeethRange Pano[" + m_panoBottomLevel + "," + m_panoTopLevel + "]");
        return new int[]{lowClamped, highClamped};
    }

    public int getTeethLevel()
    {
        // Any value above -1 counts as already computed.
        if (m_teethLevel > -1)
        {
            System.out.println("already calculated: getTeethLevel() :" + m_teethLevel);
            System.out.println(" Panorama Bottom Level: " + m_panoBottomLevel + " Panorama Top Level: " + m_panoTopLevel);
            return m_teethLevel;
        }
        // The threshold sits 150 above the lower teeth threshold, and the level is the index
        // Histogram.getHistogramMassPoint returns for the vertical histogram.
        m_teethLevel = Histogram.getHistogramMassPoint(getVerticalHist(getTeethThresholdCoeff()[0] + 150));
        System.out.println("getTeethLevel() :" + m_teethLevel);
        return m_teethLevel;
    }

    /**
     * Returns the lowest and highest slice having more than two pixels above
     * the threshold; the result is cached.
     */
    public int[] getVolumeDataRange()
    {
        // Finds the first and last slices whose vertical histogram, at threshold 500, counts more
        // than two new maxima. For counts 0, 1, 5, 9, 2, 0 the range is slices 2 to 3. If no slice
        // qualifies, bottom ends at the slice count and top at 0.
        if (m_panoTopLevel > 0 && m_panoBottomLevel > 0 && m_panoBottomLevel < getSizeZ() && m_panoTopLevel < getSizeZ())
        {
            System.out.println("getVolumeDataRange already calculated: Bottom:" + m_panoBottomLevel + " Top: "
                    + m_panoTopLevel);
            return new int[]{m_panoBottomLevel, m_panoTopLevel};
        }
        short[] verticalHist = getVerticalHist(500);
        int bottom = 0;
        int top = verticalHist.length - 1;
        while (bottom < verticalHist.length && verticalHist[bottom] <= 2)
        {
            bottom++;
        }
        while (top > 0 && verticalHist[top] <= 2)
        {
            top--;
        }
        System.out.println(" getVolumeDataRange() Bottom Level: " + bottom + " Panorama Top Level: " + top);
        m_panoTopLevel = top;
        m_panoBottomLevel = bottom;
        return new int[]{m_panoBottomLevel, m_panoTopLevel};
    }

    public int[] getTeethThresholdCoeff()
    {
        // Every computed value ends up at 1500 or more, so after one computation this cache is
        // always hit.
        if (m_teethMassPointCoeff > 0)
        {
            return new int[]{m_teethMassPointCoeff, m_teethMassPointCoeff + 500};
        }
        int[] histogram = Histogram.getHistogram(getData(), 4095, 500, 2200);
        // Bin 0 is cleared before the mass point is taken.
        histogram[0] = 0;
        m_teethMassPointCoeff = Histogram.getHistogramMassPoint(histogram);
        // Tripled, then pulled into fixed bands: below 1701 becomes 1500, 3001 to 4000 becomes
        // 3000, above 4000 becomes 3500, and 1701 to 3000 is kept. A mass point of 700 gives 2100
        // and the result [2100, 2600].
        m_teethMassPointCoeff *= 3;
        if (m_teethMassPointCoeff < 1701)
        {
            m_teethMassPointCoeff = 1500;
        }
        else if (m_teethMassPointCoeff > 3000 && m_teethMassPointCoeff < 4001)
        {
            m_teethMassPointCoeff = 3000;
        }
        else if (m_teethMassPointCoeff > 4000)
        {
            m_teethMassPointCoeff = 3500;
        }
        return new int[]{m_teethMassPointCoeff, m_teethMassPointCoeff + 500};
    }

    /**
     * Writes the whole volume through RxDebug.dumpArray to a file named from the three sizes and a
     * time stamp; nothing happens without data.
     */
    public void dumpVoxelCube()
    {
        if (getData() != null)
        {
            int sizeX = getSizeX();
            int sizeY = getSizeY();
            int sizeZ = getSizeZ();
            String fileName = String.format("dumpVoxelCube_%d_%d_%d_%s.csv", Integer.valueOf(sizeX), Integer.valueOf(sizeY),
                    Integer.valueOf(sizeZ), RxTimeTools.getTimeStamp());
            System.out.println("VoxelCube dumped: " + fileName);
            RxDebug.dumpArray(getData(), fileName);
        }
    }

}
