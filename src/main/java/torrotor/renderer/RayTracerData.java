/*
 * Ray-casts a voxel volume, held as an array of z slices of shorts, for a RayTracingPanel. Each
 * pixel ray yields one short value, and hit positions, normals and mask flags are written into the
 * panel's buffers. markThreshold first builds reduced copies of the volume at half and quarter
 * resolution, using neighbourhood maxima (and, when a second threshold is set, minima) computed on
 * one thread per processor, then derives the crop limits in voxel and world units; setCrop
 * recomputes the same limits when the crop box changes. trace finds where a ray enters the box,
 * may clip it against a cutting plane, skips empty space on the quarter-resolution copy, refines
 * the threshold crossing with trilinear interpolation, and hands off to maximum-intensity, x-ray
 * or surface shading. Scratch state lives per thread in m_MinB, m_MaxB, voffs and the panel's m_T0
 * and m_tfPos arrays, so each concurrent caller must pass its own thread number below the
 * processor count.
 */
package torrotor.renderer;

import javax.media.j3d.LineArray;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

public class RayTracerData
{
    /**
     * Static, so all instances share it and each constructor call overwrites it with its
     * real_image_count.
     */
    protected static int m_CImageId;
    protected boolean m_VolumeVisible = true;
    private RayTracingPanel m_Panel = null; 
    /**
     * Full-resolution volume indexed [slice][y * m_VoxelsX + x]; interp reads the slices in
     * reverse z order.
     */
    protected short [][] m_Data;
    protected short [][] m_SmoothedData;
    protected short [][] m_OrigData;
    /**
     * Half-resolution copy filled by markThreshold: each entry holds the largest value of the
     * 3x3x3 full-resolution block around voxel (2x, 2y, 2z), at flat index z*m_SizexyS +
     * y*m_SizexS + x.
     */
    protected short [] m_SmallData;
    /**
     * Second-threshold partner of m_SmallData holding block minima instead of maxima; it is
     * allocated only once m_Threshold2 is positive.
     */
    protected short [] m_SmallData2;
    /**
     * Quarter-resolution copy whose entries take the largest of 27 half-resolution neighbours;
     * trace uses it to skip empty space four voxels at a time.
     */
    protected short [] m_SSmallData;
    /**
     * Quarter-resolution minima built from m_SmallData2, read by trace to detect where values drop
     * below m_Threshold2.
     */
    protected short [] m_SSmallData2;
    protected int m_DataLength;
    protected int m_VoxelsX,m_VoxelsY,m_VoxelsZ;
    protected int m_VoxelsXS,m_VoxelsYS,m_VoxelsZS;
    protected int m_VoxelsXSS,m_VoxelsYSS,m_VoxelsZSS;
    /**
     * Last valid voxel index per axis; the z variants also serve to mirror z between voxel
     * coordinates and slice order.
     */
    protected int m_VoxelsXm1,m_VoxelsYm1,m_VoxelsZm1;
    protected int m_VoxelsZSm1;
    protected int m_VoxelsZSSm1;
    protected double m_RealSizeX,m_RealSizeY,m_RealSizeZ;
    protected int m_Sizex,m_Sizexy;
    protected int m_SizexS,m_SizexyS;
    protected int m_SizexSS,m_SizexySS;
    protected double m_XLimit,m_YLimit,m_ZLimit;
    protected double m_CenterX, m_CenterY, m_CenterZ;
    protected double m_ScaleX, m_ScaleY,m_ScaleZ;
    protected double m_VoxelSize;
    protected int [][] m_InterpOffsets;
    protected int [] m_PseudoLUT = new int[256];
    protected boolean m_ThresholdMarked = false;
    protected volatile boolean m_MarkingThreshold = false;
    protected int m_MarkedThreshold;
    /**
     * Samples strictly above m_Threshold count as surface; m_Threshold2 switches on the
     * second-threshold search in trace and the minima copies in markThreshold only when it is
     * positive.
     */
    protected int m_Threshold, m_Threshold2;
    protected int m_ThresholdColor;
    protected double m_ThresholdTransparency;
    protected boolean m_ThresholdFaint; 
    protected volatile Vector4d m_EYE = new Vector4d(0,0,0,0); //observer's position
    protected volatile Matrix4d m_Tfx = new Matrix4d(); //transformation matrix
    /**
     * Per-thread copies [thread][axis] of the crop box in world units, handed to the panel's
     * hitBoundingBox so threads never share a box array.
     */
    protected double m_MinB[][], m_MaxB[][];
    /**
     * Crop box in voxel indices as trace sees it, with z mirrored relative to the crop values; the
     * S and SS variants below are the same bounds divided by 2 and 4.
     */
    protected int m_VoxelsXMin,m_VoxelsYMin,m_VoxelsZMin;
    protected int m_VoxelsXMax,m_VoxelsYMax,m_VoxelsZMax;
    protected int m_VoxelsXMinS,m_VoxelsYMinS,m_VoxelsZMinS;
    protected int m_VoxelsXMaxS,m_VoxelsYMaxS,m_VoxelsZMaxS;
    protected int m_VoxelsXMinSS,m_VoxelsYMinSS,m_VoxelsZMinSS;
    protected int m_VoxelsXMaxSS,m_VoxelsYMaxSS,m_VoxelsZMaxSS;
    protected double m_VoxelsXMind, m_VoxelsYMind, m_VoxelsZMind;
    protected double m_VoxelsXMaxd, m_VoxelsYMaxd, m_VoxelsZMaxd;
    /**
     * Crop box in world units centred on the volume and clamped to the half extents; trace's
     * inside test and the per-thread boxes use these.
     */
    protected double m_XLimitMin,m_YLimitMin,m_ZLimitMin;
    protected double m_XLimitMax,m_YLimitMax,m_ZLimitMax;
    /**
     * Crop as passed to setCrop, with z in slice order; the upper values may equal the voxel
     * count.
     */
    protected int m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ; 
    private int m_CPUcount = 1;    
    
    private Timer m_Timer;

    /**
     * Stores the volume without copying and precomputes the sizes, strides and scale factors the
     * sampling methods rely on. m_SmallData is left null and m_SSmallData all zero until
     * markThreshold runs, so trace finds nothing before that call.
     */
    public RayTracerData (int real_image_count, RayTracingPanel panel,  
                                short [][] data, 
                                int dimx, int dimy, int dimz,
                                double rx, double ry, double rz)
    {
        super();
        // markThreshold starts this many worker threads, and the per-thread boxes below are sized
        // to the same count, so trace's thread number must stay below it.
        m_CPUcount = Runtime.getRuntime().availableProcessors();
        m_Panel = panel;
        m_CImageId = real_image_count;
        // Voxel size comes from the x axis alone yet is later applied to all three axes when
        // converting crop bounds to world units, which fits only cubic voxels. Example: rx 128 and
        // dimx 256 give 0.5 per voxel.
        m_VoxelSize = rx/dimx;
        m_DataLength  = data.length - dimx*dimy;
        //isotropic dataset
        m_Data = data;
        m_VoxelsX = dimx;
        m_VoxelsY = dimy;
        m_VoxelsZ = dimz;
        m_RealSizeX = rx; //mm
        m_RealSizeY = ry; //mm
        m_RealSizeZ = rz; //mm

        m_VoxelsXm1 = m_VoxelsX - 1;
        m_VoxelsYm1 = m_VoxelsY - 1;
        m_VoxelsZm1 = m_VoxelsZ - 1;
        // Half and quarter counts use integer division, so odd sizes drop the last voxel; for
        // example 255 voxels give 127 and 63.
        m_VoxelsZS = m_VoxelsZ / 2;
        m_VoxelsYS = m_VoxelsY / 2;
        m_VoxelsXS = m_VoxelsX / 2;
        m_VoxelsZSS = m_VoxelsZ / 4;
        m_VoxelsYSS = m_VoxelsY / 4;
        m_VoxelsXSS = m_VoxelsX / 4;
        m_VoxelsZSm1 = m_VoxelsZ / 2 -1;
        m_VoxelsZSSm1 = m_VoxelsZ / 4 -1;
        // Allocated here but filled only by the second pass of markThreshold; until then every
        // entry is 0.
        m_SSmallData = new short [ (m_VoxelsX / 4) * (m_VoxelsY / 4) * (m_VoxelsZ / 4) ];
        

        // Strides for flat indexing: at full resolution a voxel sits at y*m_Sizex + x within its
        // slice, with m_Sizexy per slice; the S and SS variants are the same strides for the half
        // and quarter copies.
        m_Sizex = m_VoxelsX; 
        m_Sizexy = m_VoxelsX * m_VoxelsY;
        m_SizexS = m_VoxelsX / 2;
        m_SizexyS =  (m_VoxelsX / 2) * (m_VoxelsY / 2);
        m_SizexSS = m_VoxelsX / 4;
        m_SizexySS =  (m_VoxelsX / 4) * (m_VoxelsY / 4);
        
        // Half the physical extent: the world coordinates used by trace are centred on the volume
        // and run from minus to plus these limits.
        m_XLimit = m_RealSizeX / 2;
        m_YLimit = m_RealSizeY / 2;
        m_ZLimit = m_RealSizeZ / 2;

        // Voxel coordinate = world coordinate * scale + center. Example: 256 voxels over 128 units
        // give scale 2 and center 128, so world x -64 maps to voxel 0 and +64 to voxel 256.
        m_CenterX = m_VoxelsX / 2.0;
        m_CenterY = m_VoxelsY / 2.0;
        m_CenterZ = m_VoxelsZ / 2.0;
        m_ScaleX = m_VoxelsX / m_RealSizeX;
        m_ScaleY = m_VoxelsY / m_RealSizeY;
        m_ScaleZ = m_VoxelsZ / m_RealSizeZ; 
        // The crop starts as the whole volume, with the upper values set to the voxel counts.
        m_CropMinX = 0;
        m_CropMinY = 0;
        m_CropMinZ = 0;
        m_CropMaxX = m_VoxelsX;
        m_CropMaxY = m_VoxelsY;
        m_CropMaxZ = m_VoxelsZ;
        // Each thread gets its own box copy; markThreshold and setCrop fill all copies with the
        // same limits.
        m_MinB = new double [m_CPUcount][3];
        m_MaxB= new double [m_CPUcount][3];              
    }
    
    /**
     * Drops the references to every volume buffer so their memory can be collected; afterwards
     * markThreshold returns at once and trace has no data to sample.
     */
    public void clearDataBuffers()
    {
          m_Data = null; 
          m_OrigData  = null;
          m_SmallData = null;
          m_SSmallData = null; 
          m_SmallData2 = null;
          m_SSmallData2 = null; 
          m_SmoothedData = null;
          m_InterpOffsets = null;
    }
        
    /**
     * Builds the wireframe of the volume's outer box, from the origin to the physical extents.
     * LineArray reads each consecutive pair of points as one segment, so the 24 points form the 12
     * box edges: pairs in 0-7 run along y, 8-15 along x and 16-23 along z, four edges each.
     */
    public LineArray getVOIShapeGeometry ()
    {  
        Point3d [] path = new Point3d[24];
        
        path[0] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
        path[1] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);                
        path[2] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
        path[3] = new Point3d(m_RealSizeX, 0, 0);

        path[4] = new Point3d(0, 0, m_RealSizeZ);
        path[5] = new Point3d(0, m_RealSizeY, m_RealSizeZ);              
        path[6]=  new Point3d(0, m_RealSizeY, 0);
        path[7]=  new Point3d(0, 0, 0);

        path[8] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
        path[9] = new Point3d(0, m_RealSizeY, m_RealSizeZ);              
        path[10]=  new Point3d(m_RealSizeX, m_RealSizeY, 0);
        path[11]=  new Point3d(0, m_RealSizeY, 0);

        path[12] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
        path[13] = new Point3d(0, 0, m_RealSizeZ);              
        path[14] = new Point3d(m_RealSizeX, 0, 0);              
        path[15] = new Point3d(0, 0, 0);              
                        
        path[16] = new Point3d(m_RealSizeX, m_RealSizeY, 0);        
        path[17] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
        path[18] = new Point3d(m_RealSizeX, 0, 0);
        path[19] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
        path[20] = new Point3d(0, m_RealSizeY, 0);
        path[21] = new Point3d(0, m_RealSizeY, m_RealSizeZ);      
        path[22] = new Point3d(0, 0, 0);
        path[23] = new Point3d(0, 0, m_RealSizeZ);
                                              
        // The vertex count must match the array length and be even, since LineArray reads its
        // vertices as segment pairs.
        LineArray shape = new LineArray(24, LineArray.COORDINATES);
        shape.setCoordinates(0, path); 

        return shape;
    }
             
    /**
     * Prepares the reduced copies and crop limits trace needs. While m_ThresholdMarked is false it
     * runs two parallel passes: the first fills the half-resolution copies from m_Data, the second
     * fills the quarter-resolution copies from the half ones, so the passes must stay in this
     * order with a join between them. Every call then recomputes the voxel, half, quarter and
     * world crop limits. m_MarkingThreshold is true while it runs.
     */
    protected void markThreshold()
    {
        if (m_Data == null)
            return;
        // Created lazily at (X/2)*(Y/2)*(Z/2) entries; once created it is reused and overwritten
        // rather than reallocated.
        if (m_SmallData == null)
            m_SmallData = new short [ (m_VoxelsX / 2) * (m_VoxelsY / 2) * (m_VoxelsZ / 2) ];
        // Allocating the second-threshold buffers clears m_ThresholdMarked, so the passes below
        // run again and fill them.
        if (m_SmallData2 == null && m_Threshold2 > 0)
        {
            m_ThresholdMarked = false;
            m_SmallData2 = new short [ (m_VoxelsX / 2) * (m_VoxelsY / 2) * (m_VoxelsZ / 2) ];
            m_SSmallData2 = new short [ (m_VoxelsX / 4) * (m_VoxelsY / 4) * (m_VoxelsZ / 4) ];
        }
            
            m_MarkingThreshold = true;
            long time = System.currentTimeMillis();
            int marked = 0;
            int count = 0;
            // Clamp the requested crop to the volume; the upper crop values are counts, which is
            // why the voxel maxima below are also capped at the last index.
            int zm = Math.max(m_CropMinZ, 0);
            int ym = Math.max(m_CropMinY, 0);
            int xm = Math.max(m_CropMinX, 0);
            int zand = Math.min(m_CropMaxZ, m_VoxelsZ);
            int yand = Math.min(m_CropMaxY, m_VoxelsY);
            int xand = Math.min(m_CropMaxX, m_VoxelsX);
            // X and y bounds keep crop order. Example: 256 columns cropped to 10..300 give
            // m_VoxelsXMin 10 and m_VoxelsXMax 255.
            m_VoxelsXMin = Math.max(xm, 0);
            m_VoxelsXMax = Math.min(xand, m_VoxelsX-1);
            m_VoxelsYMin = Math.max(ym, 0);
            m_VoxelsYMax = Math.min(yand, m_VoxelsY-1);
            // Z bounds are mirrored because interp flips z (slice = m_VoxelsZm1 - floor(z)).
            // Example: 200 slices cropped to 20..150 give m_VoxelsZMax = 200 - 20 = 180 and
            // m_VoxelsZMin = 200 - 150 = 50.
            m_VoxelsZMax = m_VoxelsZ - Math.max(zm, 0);
            m_VoxelsZMin = m_VoxelsZ - Math.min(zand, m_VoxelsZ-1);
            // The reduced copies are rebuilt only while m_ThresholdMarked is false; setCrop sets
            // it true, so a crop change alone never rebuilds them and only the limits below are
            // recomputed.
            if (!m_ThresholdMarked)
            {
                final int zf = m_VoxelsZ / 2;
                final int yf = m_VoxelsY / 2;
                final int xf = m_VoxelsX / 2;
                final int zf2 = m_VoxelsZ / 4;
                final int yf2 = m_VoxelsY / 4;
                final int xf2 = m_VoxelsX / 4;
                // zf, yf, xf are the half-resolution dimensions walked by the first pass; zf2,
                // yf2, xf2 the quarter-resolution dimensions walked by the second.
                Thread [] threads = new Thread[m_CPUcount];
                
                // Per-thread scratch of 27 entries each; sorter and ssorter write neighbour
                // offsets into voffs[thread], which sorter2 and ssorter2 reread, so each pair must
                // run back to back on the same thread.
                vals = new int [m_CPUcount][];
                voffs = new int [m_CPUcount][];
                for (int thread_count = 0; thread_count < m_CPUcount; thread_count++)
                {
                    vals[thread_count] = new int [27];
                    voffs[thread_count] = new int [27];
                    // Each thread takes a slab of half-resolution slices counting down from the
                    // top, and the last thread runs to 0, absorbing the remainder. Example: zf 10
                    // and four threads give slab size 2, so threads 0 to 3 cover z 9-8, 7-6, 5-4
                    // and 3-0. With fewer slices than threads, zf/m_CPUcount is 0, the earlier
                    // threads get empty ranges and the last does all the work.
                    final int zf2A = zf - ((zf/m_CPUcount) * thread_count);
                    final int zf2B = thread_count == m_CPUcount-1 ? 0 : zf2A - (zf/m_CPUcount); 
                    final int t1 = thread_count;
                    threads[thread_count] = new Thread(new Runnable(){
                        @Override
                        public void run()
                        {
                            try {
                                // The pre-decrement makes the range zf2A-1 down to zf2B inclusive.
                                for (int z = zf2A; --z >= zf2B; )
                                {
                                    int dz = m_SizexyS * z;
                                    // Half-resolution cell (x, y, z) is centred on full-resolution
                                    // voxel (2x, 2y, 2z); sorter reads rows 2y-1 to 2y+1 of slices
                                    // 2z-1 to 2z+1 and skips negative offsets such as row -1 at y
                                    // 0.
                                    int zz = z << 1;
                                    for (int y = yf;--y >= 0;)
                                    {
                                        int dy = dz + m_SizexS * y;
                                        int yy = y << 1;
                                        int d_1 = (yy - 1) * m_Sizex;
                                        int d0 = yy * m_Sizex;
                                        int d1 = (yy + 1) * m_Sizex;
                                        for (int x = xf;--x >= 0;)
                                        {
                                            int index = dy + x;
                                            // Threads write disjoint index ranges of m_SmallData
                                            // because their z slabs do not overlap; sorter2 must
                                            // follow sorter since it reuses the offsets sorter
                                            // just stored.
                                            m_SmallData[index] = (short) sorter(d_1, d0, d1, x << 1, zz, t1);
                                            if (m_Threshold2 > 0)
                                                if (m_SmallData2 != null)
                                                    m_SmallData2[index] = (short) sorter2(zz, t1); 
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // An exception ends only this thread's slab; the join below still
                                // waits for the others.
                                ex.printStackTrace(System.out);
                            }
                        }
                    });
                    threads[thread_count].start();
                }
                // The second pass reads m_SmallData across slab boundaries, so every first-pass
                // thread must finish before it starts.
                for (int a = 0; a < m_CPUcount; a++)
                {
                    try {
                        threads[a].join();
                    } catch (InterruptedException ex) {
                            ex.printStackTrace(System.out);
                    }
                }
                // Second pass: the same slab split over the quarter-resolution slices, reusing the
                // threads array with fresh voffs scratch.
                for (int thread_count = 0; thread_count < m_CPUcount; thread_count++)
                {
                    vals[thread_count] = new int [27];
                    voffs[thread_count] = new int [27];
                    final int zf2A = zf2 - ((zf2/m_CPUcount) * thread_count);
                    final int zf2B = thread_count == m_CPUcount-1 ? 0 : zf2A - (zf2/m_CPUcount); 
                    final int zf2Af = thread_count;
                        threads[thread_count] = new Thread(new Runnable(){
                        @Override
                        public void run()
                        {
                            try {
                                for (int z = zf2A; --z >= zf2B; )
                                {
                                    int dz = m_SizexySS * z;
                                    int zz = z << 1;
                                    // Offsets of the half-resolution slices 2z-1, 2z and 2z+1
                                    // around this quarter cell; ssorter adds row and column
                                    // offsets to them to reach all 27 neighbours in the flat
                                    // m_SmallData array.
                                    int dzm1 = (zz - 1) * m_SizexyS;
                                    int dz0 = zz * m_SizexyS;
                                    int dzp1 = (zz + 1) * m_SizexyS;
                                    for (int y = yf2;--y >= 0;)
                                    {
                                        int dy = dz + m_SizexSS * y;
                                        int yy = y << 1;
                                        int d_1 = (yy - 1) * m_SizexS;
                                        int d0 = yy * m_SizexS;
                                        int d1 = (yy + 1) * m_SizexS;
                                        for (int x = xf2;--x >= 0;)
                                        {
                                            int index = dy + x;
                                            // Each quarter cell takes the largest of 27
                                            // half-resolution neighbours, which already hold 3x3x3
                                            // maxima, so it bounds a wider full-resolution
                                            // neighbourhood and trace can skip it whenever it is
                                            // not above the threshold.
                                            m_SSmallData[index] = (short) ssorter(dzm1, dz0, dzp1, d_1, d0, d1, x << 1, zz, zf2Af);
                                            // Minima for the second threshold are built only when
                                            // m_Threshold2 is positive and its buffers exist;
                                            // ssorter2 reuses the offsets from the ssorter call
                                            // just above.
                                            if (m_Threshold2 > 0)
                                                if (m_SSmallData2 != null)
                                                    m_SSmallData2[index] = (short) ssorter2(zf2Af); 
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace(System.out);
                            }                            
                        }  
                    });
                    threads[thread_count].start();
                }
                for (int a = 0; a < m_CPUcount; a++)
                {
                    try {
                        threads[a].join();
                    } catch (InterruptedException ex) {
                            ex.printStackTrace(System.out);
                    }
                }
                // From here the reduced copies count as current; only a new allocation of the
                // second-threshold buffers or a reset of this flag starts another rebuild.
                m_ThresholdMarked = true;
                System.out.println("RayTracerData:markThreshold:"+m_Threshold+":time:"+(System.currentTimeMillis() - time) / 1000.0+":marked:"+marked); 
            }
                 
        // Half and quarter crop bounds are integer divisions of the full ones, matching the 21-
        // and 22-bit shifts trace uses for coarse indices. Example: m_VoxelsXMax 255 gives 127 and
        // 63.
        m_VoxelsXMinS = m_VoxelsXMin / 2;
        m_VoxelsXMaxS = m_VoxelsXMax / 2;
        m_VoxelsYMinS = m_VoxelsYMin / 2;
        m_VoxelsYMaxS = m_VoxelsYMax / 2;   
        m_VoxelsZMinS = m_VoxelsZMin / 2;
        m_VoxelsZMaxS = m_VoxelsZMax / 2; 
        
        m_VoxelsXMinSS = m_VoxelsXMin / 4;
        m_VoxelsXMaxSS = m_VoxelsXMax / 4;
        m_VoxelsYMinSS = m_VoxelsYMin / 4;
        m_VoxelsYMaxSS = m_VoxelsYMax / 4;   
        m_VoxelsZMinSS = m_VoxelsZMin / 4;
        m_VoxelsZMaxSS = m_VoxelsZMax / 4;         
                 
        // World limits, clamped to the half extents; z uses the unmirrored crop, which agrees with
        // the mirrored voxel bounds. Example: 200 slices at 0.5 per voxel cropped to 20..150 give
        // 0.5*(100-150) = -25 and 0.5*(100-20) = 40, the same as (50-100)*0.5 and (180-100)*0.5.
        m_ZLimitMin = Math.max(m_VoxelSize * (m_CenterZ - zand), -m_ZLimit);   
        m_ZLimitMax = Math.min(m_VoxelSize * (m_CenterZ - zm), m_ZLimit);
        m_XLimitMin = Math.max(m_VoxelSize * ( m_VoxelsXMin -  m_CenterX), -m_XLimit);   
        m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelsXMax -  m_CenterX), m_XLimit);
        m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelsYMin-   m_CenterY), -m_YLimit);   
        m_YLimitMax = Math.min(m_VoxelSize * ( m_VoxelsYMax-  m_CenterY), m_YLimit);
        // Every per-thread copy gets the same limits, which hitBoundingBox in trace uses to clip
        // rays.
        for (int a = 0; a < m_CPUcount; a++)
        {
            double [] minB =  m_MinB[a];
            double [] maxB =  m_MaxB[a];
            minB[0] = m_XLimitMin;
            maxB[0] = m_XLimitMax;
            minB[1] = m_YLimitMin;
            maxB[1] = m_YLimitMax;
            minB[2] = m_ZLimitMin;
            maxB[2] = m_ZLimitMax;
        }
        // Double copies of the voxel bounds let the per-sample loops in trace and xray compare
        // floating positions without casting.
        m_VoxelsXMaxd = (double)m_VoxelsXMax;
        m_VoxelsXMind = (double)m_VoxelsXMin;
        m_VoxelsYMaxd = (double)m_VoxelsYMax;
        m_VoxelsYMind = (double)m_VoxelsYMin;
        m_VoxelsZMaxd = (double)m_VoxelsZMax;
        m_VoxelsZMind = (double)m_VoxelsZMin;  
        m_MarkingThreshold = false;          
    }    
    
    
    /**
     * Stores a new crop box as voxel index ranges per axis and, when any bound differs from the
     * stored one, recomputes the same derived limits as markThreshold without rebuilding the
     * reduced copies. Returns true only when something changed. Lower bounds below 0 are raised to
     * 0 and upper bounds above the voxel count lowered to it.
     */
    public boolean setCrop(int minx, int maxx, int miny, int maxy, int minz, int maxz)
    {
        // All six values at -1 act as a no-change request: the crop stays untouched and false is
        // returned.
        if (minx == -1 && maxx == -1 && miny == -1 && maxy == -1 && minz == -1 && maxz == -1)
            return false;
        if (minx < 0)
            minx = 0;
        if (miny < 0)
            miny = 0;
        if (minz < 0)
            minz = 0;    
        if (maxx > m_VoxelsX)
            maxx = m_VoxelsX;
        if (maxy > m_VoxelsY)
            maxy = m_VoxelsY;
        if (maxz > m_VoxelsZ)
            maxz = m_VoxelsZ;    
        // Comparison happens after clamping, so setCrop(-5, 300, 0, Y, 0, Z) on an uncropped
        // volume of 256 columns becomes 0..256 and returns false.
        boolean crop_on = false;
        if (m_CropMinX != minx)
            crop_on = true;
        if (m_CropMinY != miny)
            crop_on = true;
        if (m_CropMinZ != minz)
            crop_on = true;    
        if (m_CropMaxX != maxx)
            crop_on = true;
        if (m_CropMaxY != maxy)
            crop_on = true;
        if (m_CropMaxZ != maxz)
            crop_on = true;    
        m_CropMinX = minx;
        m_CropMinY = miny;
        m_CropMinZ = minz;
        m_CropMaxX = maxx;
        m_CropMaxY = maxy;
        m_CropMaxZ = maxz;
        if (crop_on)
        {
            // Setting m_ThresholdMarked stops the next markThreshold from rebuilding the reduced
            // copies; that call would still recompute these same limits.
            m_ThresholdMarked = true;
            int zm = Math.max(m_CropMinZ, 0);
            int ym = Math.max(m_CropMinY, 0);
            int xm = Math.max(m_CropMinX, 0);
            int zand = Math.min(m_CropMaxZ, m_VoxelsZ);
            int yand = Math.min(m_CropMaxY, m_VoxelsY);
            int xand = Math.min(m_CropMaxX, m_VoxelsX);         
            m_VoxelsXMin = Math.max(xm, 0);
            m_VoxelsXMax = Math.min(xand, m_VoxelsX-1);
            m_VoxelsYMin = Math.max(ym, 0);
            m_VoxelsYMax = Math.min(yand, m_VoxelsY-1);
            // Same mirrored z mapping as in markThreshold; the two blocks must stay identical or
            // trace would use different limits depending on which method ran last.
            m_VoxelsZMax = m_VoxelsZ - Math.max(zm, 0);
            m_VoxelsZMin = m_VoxelsZ - Math.min(zand, m_VoxelsZ-1);     
            m_VoxelsXMinS = m_VoxelsXMin / 2;
            m_VoxelsXMaxS = m_VoxelsXMax / 2;
            m_VoxelsYMinS = m_VoxelsYMin / 2;
            m_VoxelsYMaxS = m_VoxelsYMax / 2;   
            m_VoxelsZMinS = m_VoxelsZMin / 2;
            m_VoxelsZMaxS = m_VoxelsZMax / 2;
            m_VoxelsXMinSS = m_VoxelsXMin / 4;
            m_VoxelsXMaxSS = m_VoxelsXMax / 4;
            m_VoxelsYMinSS = m_VoxelsYMin / 4;
            m_VoxelsYMaxSS = m_VoxelsYMax / 4;   
            m_VoxelsZMinSS = m_VoxelsZMin / 4;
            m_VoxelsZMaxSS = m_VoxelsZMax / 4;                        
            m_ZLimitMin = Math.max(m_VoxelSize * ( m_CenterZ - zand), -m_ZLimit);   
            m_ZLimitMax = Math.min(m_VoxelSize * ( m_CenterZ - zm), m_ZLimit);
            m_XLimitMin = Math.max(m_VoxelSize * ( m_VoxelsXMin - m_CenterX), -m_XLimit);   
            m_XLimitMax = Math.min(m_VoxelSize * ( m_VoxelsXMax - m_CenterX), m_XLimit);
            m_YLimitMin = Math.max(m_VoxelSize * ( m_VoxelsYMin -m_CenterY), -m_YLimit);   
            m_YLimitMax = Math.min(m_VoxelSize * ( m_VoxelsYMax -m_CenterY), m_YLimit);
            for (int a = 0; a < m_CPUcount; a++)
            {
                m_MinB[a][0] = m_XLimitMin;
                m_MaxB[a][0] = m_XLimitMax;
                m_MinB[a][1] = m_YLimitMin;
                m_MaxB[a][1] = m_YLimitMax;
                m_MinB[a][2] = m_ZLimitMin;
                m_MaxB[a][2] = m_ZLimitMax;
            }
            m_VoxelsXMaxd = (double)m_VoxelsXMax;
            m_VoxelsXMind = (double)m_VoxelsXMin;
            m_VoxelsYMaxd = (double)m_VoxelsYMax;
            m_VoxelsYMind = (double)m_VoxelsYMin;
            m_VoxelsZMaxd = (double)m_VoxelsZMax;
            m_VoxelsZMind = (double)m_VoxelsZMin;                            
            return true; 
        }
        return false;
        
    }
    
    /**
     * Returns a new array in the order minX, maxX, minY, maxY, minZ, maxZ, which is setCrop's
     * argument order.
     */
    public int [] getCrop()
    {
        int [] crop = new int[6];
        crop[0] = m_CropMinX;
        crop[1] = m_CropMaxX;
        crop[2] = m_CropMinY;
        crop[3] = m_CropMaxY;   
        crop[4] = m_CropMinZ;           
        crop[5] = m_CropMaxZ;           
        return crop;
        
    }
        
    /**
     * Intersects a ray with the plane n·p + D = 0 and writes the ray parameter t to rt[0]; the hit
     * point is rsource + t*dir. Returns false, leaving rt untouched, when the ray is parallel to
     * the plane. t may be negative, meaning the plane lies behind the origin.
     */
    private boolean IntersectP(Vector3d rsource, Vector3d dir, Vector3d normal, double D, double  [] rt)
    {    
       double DotDirSurf = dir.dot(normal);
        if (DotDirSurf == 0)
            return false;
       rt[0] = -(rsource.dot(normal)+D)/DotDirSurf;
       return true;                         
    }
    
    /**
     * Strict comparisons, so a point exactly on a crop face counts as outside; coordinates are
     * world units centred on the volume.
     */
    private boolean isPointInsideVolume(double rayhitx, double rayhity, double rayhitz)
    {
        if (rayhitx > m_XLimitMin && rayhitx < m_XLimitMax && rayhity > m_YLimitMin && rayhity < m_YLimitMax && rayhitz >  m_ZLimitMin && rayhitz <  m_ZLimitMax)
            return true;
        return false;
    }
    
    /**
     * Casts one pixel ray and returns its shaded value, 0 when nothing is hit. origin0 and
     * direction are in world units; the entry point is converted to voxel coordinates and, by the
     * panel's m_RendMode, passed to mip (0), xray (1, 2) or the surface path (3 and up), which
     * also writes the hit to rayhit and a normal to the panel. rayhit and darkrayhit receive world
     * positions shifted by the half extents, in y, z, x order at indices 0, 1, 2.
     */
    public short trace(int thread_no,  Vector3d origin0,  Vector3d direction , int posx, int posy, Matrix4d tfx, Vector4d eye, double  [] rayhit, double  [] darkrayhit)
    {            

        // The entry point goes into the panel's per-thread vector, so concurrent callers need
        // distinct thread numbers; hitBoundingBox clips against this thread's copy of the crop
        // box.
        Vector3d origin = m_Panel.m_T0[thread_no];
        if (!m_Panel.hitBoundingBox(thread_no, m_MinB[thread_no], m_MaxB[thread_no], origin0, direction, origin))
            return 0;  
                  
        boolean intersects2 = false;
        boolean inside = false;
        boolean intersects = false;
        Vector3d voxelpos = new Vector3d();
        voxelpos.x =  origin.x * m_ScaleX + m_CenterX;
        voxelpos.y =  origin.y * m_ScaleY + m_CenterY;
        voxelpos.z =  origin.z * m_ScaleZ + m_CenterZ;
        Vector3d point = new Vector3d();
        // Flat pixel index times three; m_NormalBuf is indexed with index / 3, while m_CutImg and
        // m_AlphaImg take the pixel index directly.
        int index = (posx * m_Panel.m_BufImgWidth + posy) * 3; 
        
        //check if plane is clipping the dataset
        if ( m_Panel.m_Cutter < -390)
        {
            // With normal equal to minus row 0 of tfx and D = m_Cutter - m03, n·p + D = 0 reduces
            // to m00*x + m01*y + m02*z + m03 = m_Cutter, so the cut lies where the first transform
            // row equals the cutter value. Only m_Cutter below -390 enables it.
            double d = m_Panel.m_Cutter - tfx.m03;
            Vector3d n = new Vector3d(-tfx.m00,-tfx.m01,-tfx.m02); 
            double  [] rt = new double[1];
            if (IntersectP(origin0, direction, n, d, rt))
            {
                    double rayhitx = origin0.x + rt[0] * direction.x;
                    double rayhity = origin0.y + rt[0] * direction.y;
                    double rayhitz = origin0.z + rt[0] * direction.z; 
                    // Only a plane hit inside the crop box can start the ray at the cut face.
                    if (isPointInsideVolume(rayhitx, rayhity, rayhitz))
                    {
                        inside = true;
                        point.x =  rayhitx * m_ScaleX + m_CenterX;
                        point.y =  rayhity * m_ScaleY + m_CenterY;
                        point.z =  rayhitz * m_ScaleZ + m_CenterZ;
                        short val = (short) this.interp(point.x, point.y, point.z);
                        // A cut-face sample above the threshold is drawn as the face itself:
                        // rayhit stores the hit shifted by the half extents, so it runs from 0 to
                        // the physical size, and the normal points from the hit toward the eye,
                        // since eye - (rayhit - limit) equals eye - hit.
                        if (val > m_Threshold)
                        { 
                            rayhit[2] = rayhitx + m_XLimit;
                            rayhit[0] = rayhity + m_YLimit;
                            rayhit[1] = rayhitz + m_ZLimit;
                            if (m_Panel.m_NormalBuf != null)
                            {
                                if (index / 3 < m_Panel.m_NormalBuf.length)
                                {
                                    Vector3f normal = m_Panel.m_NormalBuf[index / 3];
                                    normal.setX((float) (eye.x - (rayhit[2] - m_XLimit)));
                                    normal.setY((float) (eye.y - (rayhit[0] - m_YLimit)));
                                    normal.setZ((float) (eye.z - (rayhit[1] - m_ZLimit)));
                                    normal.normalize();
                                }
                            }
                                  
                            // In modes outside 0 to 2 the cut-face value is final: the pixel is
                            // flagged in m_CutImg and no marching follows.
                            if (m_Panel.m_RendMode != 0 && m_Panel.m_RendMode != 1 && m_Panel.m_RendMode != 2)
                            {
                                m_Panel.m_CutImg[(posx * m_Panel.m_BufImgWidth + posy)] = true; //off screen image                      
                                return val; //out and don't interpolate and continue
                            }
                            intersects2 = true;
                        }
                        // Independently of the first threshold, the cut-face value decides whether
                        // the ray starts inside the second-threshold region, which the search
                        // further down relies on.
                        if (val > m_Threshold2) //add second threshold mark
                            intersects = true;                       
                        // Marching then starts from the cut face instead of the box entry, so
                        // everything between the entry and the plane is skipped.
                        origin.x = rayhitx;
                        origin.y = rayhity;
                        origin.z = rayhitz;
                    }
                    else
                    {
                        //plane hit outside the volume: nothing to draw if the plane lies before the entry point
                        double result = (tfx.m00*rayhitx + tfx.m01*rayhity + tfx.m02*rayhitz + tfx.m03);
                        // The plane hit lies on the plane, so result equals m_Cutter up to
                        // rounding, and result2 is the same row applied to the entry point; when
                        // the entry point's value is larger, the ray is dropped.
                        double result2 = (tfx.m00*origin.x + tfx.m01*origin.y + tfx.m02*origin.z + tfx.m03);
                        if (result < result2)
                            return 0;
                    }
            }                        
        }
        else if (isPointInsideVolume(origin.x, origin.y, origin.z))
        {
            // Without a cut, an entry point strictly inside the crop limits counts as already
            // inside, which sends modes 1 and 2 straight to xray from there.
            inside = true;  
            intersects2 = true;  
        }            
        // Mode 0 thus always runs the coarse search first, so mip starts at the first threshold
        // crossing.
        if (m_Panel.m_RendMode == 0) //MIP
            intersects2 = false; 
          
        //ray direction
        double dirx = direction.x, diry = direction.y, dirz =  direction.z;
        double tempMaxVal = 0.0;
        // Start point in voxel coordinates; all later stepping is in voxel units, moving by the
        // direction vector per full-resolution step.
        double rayhitx = origin.x * m_ScaleX + m_CenterX;
        double rayhity = origin.y * m_ScaleY + m_CenterY;
        double rayhitz = origin.z * m_ScaleZ + m_CenterZ;
        // Sign flags per axis choose which crop bound ends the march: a negative component is
        // stopped by the minimum, otherwise by the maximum.
        int xy = dirx < 0.0 ? 1 :0;
        int yy = diry < 0.0 ? 1 :0;
        int zy = dirz < 0.0 ? 1 :0;
        if (intersects2) //intersecting at the surface
        {
            if (m_Panel.m_RendMode == 0)
            {
                 return mip(rayhitx, rayhity, rayhitz, dirx, diry, dirz, tempMaxVal);
            }
            if (m_Panel.m_RendMode == 1  || m_Panel.m_RendMode == 2)
            {
                return xray(rayhitx, rayhity, rayhitz, dirx, diry, dirz, index, rayhit);
            }
        }
        //fixed point steps (20 fraction bits), four voxels per step on the quarter resolution data
        int dxz_shift_right = (int)(4 * dirx * 1048576);
        int dy_shift_right = (int)(4 * diry * 1048576);
        int dz_shift_right = (int)(4 * dirz * 1048576);
    
        int dx_shift_right = (int)(dirx * 1048576);
        int dy_shift_right_dd = (int)(diry * 1048576);
        int dz_shift_right_dd = (int)(dirz * 1048576);

        // Positions carry 20 fraction bits, so a right shift of 22 gives the quarter-resolution
        // cell. Example: x 130.7 voxels lies in cell floor(130.7 / 4) = 32. The int range keeps
        // positions below 2048 voxels.
        int ox_shift_right = (int) (rayhitx * 1048576); 
        int oy_shift_right = (int) (rayhity * 1048576);
        int oz_shift_right = (int) (rayhitz * 1048576);
              
        // A direction whose coarse steps all truncate to zero could never leave the volume, so the
        // ray is abandoned.
        if (dxz_shift_right == 0 & dy_shift_right==0 & dz_shift_right==0)
            return 0;
                           
        // hit counts full-resolution voxels travelled from the start point, four per coarse step;
        // the backtracking below uses it so it never steps behind the start.
        double hit = 0.0;
        int i = ox_shift_right >> 22;
        int j = oy_shift_right >> 22;
        int k = oz_shift_right >> 22;
        // The second-threshold search runs first when m_Threshold2 is positive; it may lower
        // threshold2 to m_Threshold for one candidate, and it exits either by break into the main
        // search, which continues from the current coarse position, or by returning 0 at the crop
        // edge.
        int threshold2 = m_Threshold2;
        if (threshold2 > 0)
        {
            // Decide whether the ray starts inside the second-threshold region by sampling the
            // start point and one step further.
            if (interp(rayhitx, rayhity, rayhitz) > m_Threshold2)
                intersects = true;
            else
            {
                if (interp(rayhitx + dirx, rayhity + diry, rayhitz + dirz) > m_Threshold2)
                    intersects = true; 
            }
            while (true) 
            {
                if ((i >= 0) && (i < m_VoxelsXSS))
                    if ((j >= 0) && (j < m_VoxelsYSS))
                        if ((k >= 0) && (k < m_VoxelsZSS))
                        {
                            // Quarter-resolution index with z mirrored to match interp's slice
                            // order.
                            int mem = (m_VoxelsZSS - k) * m_SizexySS + j*m_SizexSS + i;
                            if (mem < m_SSmallData.length)
                            {
                                // which selects what edgeFinder2 looks for: 1, leaving the
                                // second-threshold region (cell minimum below m_Threshold2); 2, a
                                // cell whose maximum exceeds the first threshold while inside; 3,
                                // entering the second-threshold region from outside. Cases 1 and 2
                                // can both match, and 2 then wins.
                                int which = 0;
                                if (intersects)
                                {
                                    if (m_SSmallData2[mem] < m_Threshold2)
                                        which = 1;
                                    if (m_SSmallData[mem] > m_Threshold)
                                    {
                                        which = 2;
                                        threshold2 = m_Threshold;
                                    }
                                }
                                else
                                {
                                    if (m_SSmallData[mem] > threshold2)
                                        which = 3;
                                }
                                if (which > 0) //candidate found
                                {
                                    // The fine search starts seven voxels behind the coarse
                                    // position, clamped at the start point, because a cell's
                                    // neighbourhood maximum can come from voxels before the coarse
                                    // sample.
                                    double back = hit - 7;
                                    if (back < 0)
                                        back = 0;
                                    m_Panel.m_tfPosX[thread_no] = rayhitx + (back * dirx);
                                    m_Panel.m_tfPosY[thread_no] = rayhity + (back * diry);
                                    m_Panel.m_tfPosZ[thread_no] = rayhitz + (back * dirz);
                                    // edgeFinder2 reads and updates this thread's m_tfPos; it
                                    // returns 0 when no crossing is found, 1 with the refined
                                    // crossing stored in m_tfPos, and 2 for which == 2 as soon as
                                    // a crossing is bracketed, without refining.
                                    int edge1 = edgeFinder2(which,dirx,diry,dirz, threshold2, thread_no, hit);
                                    // When the first threshold gave no crossing but the cell also
                                    // holds values below m_Threshold2, the exit edge is searched
                                    // for instead with tf 1.
                                    if (edge1 == 0 && which == 2) //double check in case the edge was skipped
                                        if (m_SSmallData2[mem] < m_Threshold2)
                                        {
                                            edge1 = edgeFinder2(1,dirx,diry,dirz, m_Threshold2, thread_no, hit);
                                            which = 2;
                                        }
                                    // Returning 2 leaves this loop so the main search below
                                    // handles the first-threshold surface.
                                    if (edge1 == 2)
                                        break; //at the edge of the dataset
                                    // The exit edge of the second-threshold region was found; its
                                    // position is reported and the main search continues from the
                                    // current cell.
                                    if (edge1 == 1)
                                    {
                                        if (darkrayhit != null)
                                        {
                                            // Voxel coordinates divided by the scale give world
                                            // position plus half extent, because center / scale
                                            // equals the limit, e.g. 128 / 2 = 64; the y, z, x
                                            // order matches rayhit.
                                            darkrayhit[2] = m_Panel.m_tfPosX[thread_no]  / m_ScaleX;
                                            darkrayhit[0] = m_Panel.m_tfPosY[thread_no]  / m_ScaleY;
                                            darkrayhit[1] = m_Panel.m_tfPosZ[thread_no]  / m_ScaleZ;
                                        }
                                        // Only a ray that started inside the second-threshold
                                        // region marks m_AlphaImg when its exit is found.
                                        if (intersects)
                                        {
                                            m_Panel.m_AlphaImg[(posx * m_Panel.m_BufImgWidth + posy)] = true;
                                        }                                    
                                        break;
                                    }
                                    // After a which == 2 attempt that found nothing, threshold2
                                    // goes back to m_Threshold2 for the following cells.
                                    if (which == 2)
                                        threshold2 = m_Threshold2;
                                } 
                            }
                        }
                // Advance one quarter cell along every axis and return 0 as soon as any axis
                // passes the quarter crop bound on the side the ray travels toward.
                ox_shift_right += dxz_shift_right; //move forward until it hits
                i = ox_shift_right >> 22;
                if (xy == 1)
                    {if (i < m_VoxelsXMinSS) return 0;}
                else
                    {if (i > m_VoxelsXMaxSS) return 0;}
                oy_shift_right += dy_shift_right;
                j = oy_shift_right >> 22;
                if (yy == 1) 
                    {if (j < m_VoxelsYMinSS) return 0;}
                else
                    {if (j > m_VoxelsYMaxSS) return 0;}            
                oz_shift_right += dz_shift_right;          
                k = oz_shift_right >> 22;
                if (zy == 1)
                    {if (k < m_VoxelsZMinSS) return 0;}
                else
                    {if (k > m_VoxelsZMaxSS) return 0;}          
                hit += 4;
            }
        }
        // Main surface search: march quarter cells until one's neighbourhood maximum exceeds
        // m_Threshold, then bracket and refine the exact crossing at full resolution. When the
        // fine search brackets nothing, the coarse march resumes after that cell.
        int threshold = m_Threshold;
        double thresholdd = threshold;
        double below = 0.0;
        double above = 0.0;
        while (true) 
        {
            if ((i >= 0) && (i < m_VoxelsXSS))
                if ((j >= 0) && (j < m_VoxelsYSS))
                    if ((k >= 0) && (k < m_VoxelsZSS))
                    {
                        short value = m_SSmallData[(m_VoxelsZSSm1 - k) * m_SizexySS + j*m_SizexSS + i];
                        if (value > threshold)
                        {
                            // The fine search starts five voxels back, clamped at the start point,
                            // since the coarse cell's maximum may come from voxels before its
                            // sample position.
                            double back = hit - 5;
                            if (back < 0)
                                back = 0;
                            double px = rayhitx + (back * dirx);
                            double py = rayhity + (back * diry);
                            double pz = rayhitz + (back * dirz);
                            double current = interp(px, py, pz);
                            boolean valid = true;
                            boolean needed = false;
                            // Already above the threshold: step backward voxel by voxel until the
                            // value drops below it, so below and above bracket the crossing with
                            // px on the lower sample.
                            if (current > thresholdd)
                            {
                                int p = 0;
                                while (true)
                                {
                                    px -= dirx;
                                    py -= diry;
                                    pz -= dirz;
                                    double previous = current;
                                    // Leaving the voxel crop box counts as value -1. If the
                                    // previous sample was positive it serves as both below and
                                    // above, which skips refinement; otherwise the candidate is
                                    // rejected.
                                    if (px < m_VoxelsXMind || px > m_VoxelsXMaxd 
                                        || py < m_VoxelsYMind || py > m_VoxelsYMaxd
                                        || pz < m_VoxelsZMind || pz > m_VoxelsZMaxd)
                                        current = -1;
                                    else
                                        current = interp(px, py, pz);
                                    if (current < 0)
                                    {                                            
                                        if (previous > 0)
                                        {
                                            needed = true;
                                            below = previous;
                                            above = previous;
                                        }
                                        else
                                        {
                                            needed = false;
                                            valid = false;
                                        }
                                    }
                                    else
                                    {
                                        p++;
                                        // At most eight backward steps and never further back than
                                        // the distance travelled; when the limit is reached while
                                        // still above the threshold, the last two samples are used
                                        // as the bracket even though neither is below it.
                                        if (current > thresholdd && p < 8 && p < hit)
                                            continue;
                                    }
                                    if (valid && !needed)
                                    {
                                        below = current;
                                        above = previous;
                                        needed = true;
                                    }
                                    break;
                                }
                            }
                            else
                            {
                                // Below the threshold: step forward up to ten voxels looking for
                                // the first sample above it.
                                int p = 0;
                                while (true)
                                {
                                    px += dirx;
                                    py += diry;
                                    pz += dirz;
                                    double previous = current;
                                    if (!(px < m_VoxelsXMind || px > m_VoxelsXMaxd 
                                        || py < m_VoxelsYMind || py > m_VoxelsYMaxd
                                        || pz < m_VoxelsZMind || pz > m_VoxelsZMaxd))
                                    {
                                        current = interp(px, py, pz);
                                        p++;
                                        if (current < thresholdd && p < 10)
                                            continue;
                                    }
                                    // On success px steps back one voxel onto the lower sample, so
                                    // the crossing lies within one step ahead, the same layout as
                                    // in the backward case.
                                    if (current > thresholdd)
                                    {                                           
                                        below = previous;
                                        above = current;
                                        px -= dirx;
                                        py -= diry;
                                        pz -= dirz;
                                        needed = true;
                                    }
                                    break;
                                }
                            } 
                            if (needed)
                            {
                                // Refinement works on a parameter running from 0 at the lower
                                // sample to 1 one step ahead, narrowing the bracket ends init and
                                // fin toward the threshold by linear interpolation.
                                double orix = px;
                                double oriy = py;
                                double oriz = pz;   
                                double init = 0.0;
                                double fin = 1.0;
                                double fin2 = 0.0;
                                double current2 = below;
                                //refine the surface position by interpolating towards the threshold
                                for (int p = 0; p < 3 && !(above - below < 0.1); p++)
                                {
                                    // Example: below 80, above 180, threshold 100 give nearone = 0
                                    // + 1 * 20/100 = 0.2; a sample of 95 there moves the lower end
                                    // to 0.2, a sample of 110 moves the upper end.
                                    double distance = threshold - below;
                                    double nearone = init + (fin - init) * (distance / (above - below));
                                    px = orix + (nearone * dirx);
                                    py = oriy + (nearone * diry);
                                    pz = oriz + (nearone * dirz);
                                    current2 = interp(px, py, pz);
                                    fin2 = current2 - threshold;
                                    if (fin2 > -0.1 && fin2 < 0.1)
                                        break;
                                    // With distance positive this reads: a sample at or under the
                                    // threshold replaces the lower end, one above it the upper
                                    // end.
                                    if (fin2 <= 0.0 && distance > 0.0 || fin2 > 0.0 && distance <= 0.0)
                                    {
                                        init = nearone;
                                        below = current2;
                                    }
                                    else
                                    {
                                        fin = nearone;
                                        above = current2;
                                    }
                                } 
                                // If three rounds did not come within 0.1, one last linear
                                // estimate inside the final bracket sets the position. When
                                // refinement was skipped, fin2 stays 0 and px remains on the lower
                                // sample.
                                if (fin2 < -0.1 || fin2 > 0.1)
                                {
                                    double second = init + (fin - init) * ((threshold - below) / (above - below));
                                    px = orix + (second * dirx);
                                    py = oriy + (second * diry);
                                    pz = oriz + (second * dirz);
                                }
                                // Modes 0 to 2 shade from the refined surface point and return at
                                // once, without normals.
                                if (m_Panel.m_RendMode == 0)
                                    return mip(px, py, pz, dirx, diry, dirz, current2);
                                if (m_Panel.m_RendMode == 1)
                                {
                                    return xray(px, py, pz, dirx, diry, dirz, index, rayhit);
                                }
                                if (m_Panel.m_RendMode == 2)
                                {
                                    return xray(px, py, pz, dirx, diry, dirz, index, rayhit);
                                }
                                // Surface modes report the hit as world position plus half
                                // extents, in y, z, x order.
                                rayhit[2] = px / m_ScaleX;
                                rayhit[0] = py / m_ScaleY;
                                rayhit[1] = pz / m_ScaleZ;
                                if (m_Panel.m_RendMode >= 3)
                                {                                       
                                    double oimx = px;
                                    double oimy = py;
                                    double oimz = pz;
                                    double dx = 0.0;
                                    double dy = 0.0;
                                    double dz = 0.0;
                                    // The seven-tap kernel runs only for full-quality rendering
                                    // without smoothing. Its positive weights sit on the lower
                                    // side, so dx, dy and dz come out as the negative gradient,
                                    // the same sign as the central differences below.
                                    if (!m_Panel.m_FastRendering && m_Panel.m_Smoothing == 0)
                                    {
                                        //seven tap derivative kernel along each axis
                                        double [] kernel = {0.1086, -0.3167, 0.8964, 0.0, -0.8964, 0.3167, -0.1086};
                                        int p = 0;
                                        double s = oimx - 3.0;
                                        while (s <= oimx + 3.0)
                                        {
                                            // p indexes the kernel while s runs from three voxels
                                            // before to three after; x taps accept s from 0, y and
                                            // z taps below require at least 1, and all need s
                                            // below the last index, so taps past the faces drop
                                            // out of the sum.
                                            if (s >= 0.0 && s < m_VoxelsXm1 && s != oimx)
                                                dx += kernel[p] * interp(s, oimy, oimz);
                                            s += 1.0;
                                            p++;
                                        }
                                        p = 0;
                                        s = oimy - 3.0;
                                        while (s <= oimy + 3.0)
                                        {
                                            if (s >= 1.0 && s < m_VoxelsYm1 && s != oimy)
                                                dy += kernel[p] * interp(oimx, s, oimz);
                                            s += 1.0;
                                            p++;
                                        }
                                        p = 0;
                                        s = oimz - 3.0;
                                        while (s <= oimz + 3.0)
                                        {
                                            if (s >= 1.0 && s < m_VoxelsZm1 && s != oimz)
                                                dz += kernel[p] * interp(oimx, oimy, s);
                                            s += 1.0;
                                            p++;
                                        }
                                    }
                                    else
                                    {//central differences
                                        // Minus side minus plus side gives the negative gradient
                                        // as the kernel does, using six samples instead of up to
                                        // eighteen.
                                        dx = interp(oimx-1, oimy, oimz) - interp(oimx+1, oimy, oimz);
                                        dy = interp(oimx, oimy-1, oimz) - interp(oimx, oimy+1, oimz);
                                        dz = interp(oimx, oimy, oimz-1) - interp(oimx, oimy, oimz+1);
                                    }
                                    if (m_Panel.m_NormalBuf != null && index / 3 < m_Panel.m_NormalBuf.length)
                                    {
                                        Vector3f normal = m_Panel.m_NormalBuf[index / 3];
                                        // A surface found within the first coarse cell from
                                        // outside the volume gets a normal from the hit toward the
                                        // eye instead of the gradient.
                                        if (hit <= 0.0 && !inside)
                                        {
                                            normal.setX((float) (eye.x - (rayhit[2] - m_XLimit)));
                                            normal.setY((float) (eye.y - (rayhit[0] - m_YLimit)));
                                            normal.setZ((float) (eye.z - (rayhit[1] - m_ZLimit)));
                                            normal.normalize();
                                        }
                                        else
                                        {
                                            normal.setX((float) dx);
                                            normal.setY((float) dy);
                                            normal.setZ((float) dz);
                                            normal.normalize();
                                        }
                                    }
                                    // Mode 5 returns the surface sample when the STL import dialog
                                    // exists and 4095 otherwise, skipping the value averaging
                                    // below.
                                    if (m_Panel.m_RendMode == 5)
                                    {
                                        if (m_Panel.m_STLImportDialog != null)
                                            return (short) (this.interp(px, py, pz));
                                        else
                                            return (short)(0xFFF);
                                    }
                                }
                                double nx = px + dirx;
                                double ny = py + diry;
                                double nz = pz + dirz;
                                // m_VoxelTraceCount decides how the returned value is built: 0
                                // returns the refined surface sample, 2 and 3 average up to that
                                // many samples just past the surface, and other counts walk on
                                // collecting that many above-threshold samples.
                                if (m_Panel.m_VoxelTraceCount == 0)
                                        return (short) current2;
                                double finalvalue = current2;                                        
                                double sum = interp(nx, ny, nz);  
                                // A negative sample one step past the surface means the position
                                // left the data; the surface value is returned, or 0 when it is
                                // not positive.
                                if (sum < 0)
                                   if (finalvalue > 0)
                                       return (short) finalvalue;
                                   else
                                       return 0;
                                // Averaged only when the further sample is also above m_Threshold.
                                // Example: sum 900, next 1100, threshold 1000 give (1100 + 900) /
                                // 2 = 1000.
                                if (m_Panel.m_VoxelTraceCount == 2)
                                {
                                    double next = interp(nx+dirx, ny+diry, nz+dirz);
                                    if (next > m_Threshold)
                                        return (short)((next+sum)/2.0);
                                    return (short)sum;
                                }
                                if (m_Panel.m_VoxelTraceCount == 3)
                                {
                                    double next = interp(nx+dirx, ny+diry, nz+dirz);
                                    double next2 = interp(nx+dirx+dirx, ny+diry+diry, nz+dirz+dirz);
                                    if (next > m_Threshold && next2 > m_Threshold)
                                        return (short)((next2+next+sum)/3.0);
                                    if (next > m_Threshold)
                                        return (short)((next+sum)/2.0);
                                    return (short)sum;
                                }                                        
                                // The walk continues in fixed point with 20 fraction bits, using
                                // single-voxel steps for sampling and double steps for skipping.
                                int xo2 = (int) (nx * 1048576);
                                int yo2 = (int) (ny * 1048576);
                                int zo2 = (int) (nz * 1048576);
                                double divider = 1.0;
                                double total = sum;
                                int dx2_shift_right = (int) (dirx * 2 * 1048576);
                                int dy2_shift_right = (int) (diry * 2 * 1048576);
                                int dz2_shift_right = (int) (dirz * 2 * 1048576);
                                walk:
                                while (true)
                                {
                                    // After each single step the integer voxel is checked against
                                    // the full crop bounds on the side the ray travels toward.
                                    xo2 += dx_shift_right;
                                    int xbh = xo2 >> 20;
                                    if (xy==1) {if (xbh < m_VoxelsXMin) break;} else {if (xbh > m_VoxelsXMax) break;}
                                    yo2 += dy_shift_right_dd;
                                    int ybh = yo2 >> 20;
                                    if (yy==1) {if (ybh < m_VoxelsYMin) break;} else {if (ybh > m_VoxelsYMax) break;}
                                    zo2 += dz_shift_right_dd;
                                    int zbh = zo2 >> 20;                                      
                                    if (zy==1) {if (zbh < m_VoxelsZMin) break;} else {if (zbh > m_VoxelsZMax) break;}
                                    // The integer cell is passed in so interp need not recompute
                                    // it; outside the data it returns 0, which then counts as
                                    // below the threshold.
                                    sum = interp(xo2, yo2, zo2, xbh, ybh, zbh);
                                    if (sum > m_Threshold)
                                    {
                                        total += sum;
                                        divider++;
                                        // Example: count 6 collects the first sample plus five
                                        // more above-threshold samples, then returns their average
                                        // rounded by adding 0.5.
                                        if (divider >= m_Panel.m_VoxelTraceCount)
                                            break;
                                        continue;
                                    }
                                    //skip ahead on the half resolution data until it exceeds the threshold again
                                    int mem;
                                    // Skip gaps two voxels at a time on the half-resolution copy
                                    // (shift 21) until a cell whose neighbourhood maximum exceeds
                                    // m_Threshold, leaving the walk once the crop edge is passed;
                                    // indices outside the array count as empty.
                                    do
                                    {
                                        xo2 += dx2_shift_right;
                                        int xbs = xo2 >> 21;
                                        if (xy==1) {if (xbs < m_VoxelsXMinS) break walk;} else {if (xbs > m_VoxelsXMaxS) break walk;}
                                        yo2 += dy2_shift_right;
                                        int ybs = yo2 >> 21;
                                        if (yy==1) {if (ybs < m_VoxelsYMinS) break walk;} else {if (ybs > m_VoxelsYMaxS) break walk;}
                                        zo2 += dz2_shift_right;
                                        int zbs = zo2 >> 21;                                      
                                        if (zy==1) {if (zbs < m_VoxelsZMinS) break walk;} else {if (zbs > m_VoxelsZMaxS) break walk;}
                                        mem = (m_VoxelsZS - zbs) * m_SizexyS + ybs*m_SizexS + xbs;
                                    }
                                    while (mem <= 0 || mem >= m_SmallData.length || m_SmallData[mem] <= m_Threshold);
                                    // Step back one voxel so the next single step resamples the
                                    // start of the candidate cell.
                                    xo2 -= dx_shift_right;
                                    yo2 -= dy_shift_right_dd;
                                    zo2 -= dz_shift_right_dd;
                                }
                                // divider starts at 1 and only grows, so the average branch is the
                                // one taken.
                                return divider == 0.0 ? (short) sum : (short)(total / divider +0.5);
                            }
                        }
                    }
            // No crossing in this cell: advance one quarter cell and stop with 0 once past the
            // quarter crop bound.
            ox_shift_right += dxz_shift_right; 
            i = ox_shift_right >> 22;
            if (xy==1)
                {if (i < m_VoxelsXMinSS) return 0;}
            else
                {if (i > m_VoxelsXMaxSS) return 0;}
            oy_shift_right += dy_shift_right;
            j = oy_shift_right >> 22;
            if (yy==1) {if (j < m_VoxelsYMinSS) return 0;} else {if (j > m_VoxelsYMaxSS) return 0;}
            oz_shift_right += dz_shift_right;
            k = oz_shift_right >> 22;
            if (zy==1) {if (k < m_VoxelsZMinSS) return 0;} else {if (k > m_VoxelsZMaxSS) return 0;}
            hit += 4;
        }
    }        
    
    /**
     * Accumulates an x-ray style value along the ray from a0, a1, a2 in voxel coordinates. Each
     * sample above m_Threshold adds with a weight of the remaining strength times its normalised
     * excess, and strength falls with every such sample; the result is the weighted average sum /
     * concatsum. The first point where the accumulated sum crosses m_Threshold is written to
     * rayhit; index is not read.
     */
    private short xray(double a0, double a1, double a2, double dirx, double diry, double dirz, int index, double  [] rayhit)
    {
        
        int xy = dirx < 0 ? 1 :0;
        int yy = diry < 0 ? 1 :0;
        int zy = dirz < 0 ? 1 :0;         
        double sum = 0;
        double concatsum = 0;
        double strength = 1;    
        boolean registered = false;
        
        double threshold = m_Threshold;
        double attenuationval = 1.0;
        // A larger m_VoxelTraceCount lowers the attenuation per sample, letting more samples
        // through before the ray saturates: 0 gives 0.8, counts 3 to 27 give 0.8 raised to two
        // thirds of the count (6 gives 0.8^4 = 0.4096), 28 gives 0, and unlisted counts keep 1.0.
        if (m_Panel.m_VoxelTraceCount == 0)
            attenuationval = 0.8;
        if (m_Panel.m_VoxelTraceCount == 3)
            attenuationval = 0.64;
        if (m_Panel.m_VoxelTraceCount == 6)
            attenuationval = 0.4096;
        if (m_Panel.m_VoxelTraceCount == 9)
            attenuationval = 0.262144;
        if (m_Panel.m_VoxelTraceCount == 12)
            attenuationval = 0.16777216;
        if (m_Panel.m_VoxelTraceCount == 15)
            attenuationval = 0.1073741824;
        if (m_Panel.m_VoxelTraceCount == 18)
            attenuationval = 0.068719476736;
        if (m_Panel.m_VoxelTraceCount == 21)
            attenuationval = 0.04398046511104;
        if (m_Panel.m_VoxelTraceCount == 24)
            attenuationval = 0.0281474976710656;
        if (m_Panel.m_VoxelTraceCount == 27)
            attenuationval = 0.018014398509481985;
        if (m_Panel.m_VoxelTraceCount == 28)
            attenuationval = 0;
        
        // The excess over the threshold is normalised against the distance to 4095, kept at least
        // 1 so a threshold at or above 4095 neither divides by zero nor flips the sign.
        double limit = 4095-m_Threshold;
        if (limit < 1)
            limit = 1;

        // In fast mode 1 with counts of 15 and up, steps are two voxels and attenuation doubles to
        // match.
        boolean bon = m_Panel.m_VoxelTraceCount >=15 && m_Panel.m_FastRendering && m_Panel.m_RendMode == 1;
        int samples = 0;
        while (true)
        {         
           double previous = sum;
           double current = interp(a0,a1,a2);
           // A negative sample means the position left the data; once more than ten samples were
           // taken this ends the ray with the average so far.
           if (current < 0 && samples > 10)
               return (short)(sum / concatsum);
           samples++;
           double difference = current - m_Threshold;
           if (difference > 0)
           {     
                difference = difference / limit;   
                difference = difference*2;
                // Example: threshold 1000 and sample 2000 give limit 3095 and difference
                // 2*1000/3095 ≈ 0.646; at full strength the sample adds about 1292 to sum and
                // 0.646 to concatsum, and with attenuation 1.0 strength falls to about 0.354.
                double strengthxSTEP =  strength*difference;
                sum+=(current*strengthxSTEP);
                concatsum+=strengthxSTEP;
                if (bon)
                    strength-=attenuationval*difference*2;
                else                    
                    strength-=attenuationval*difference; 
           } 
           // Once strength is nearly used up the ray counts as opaque; if no crossing was
           // registered yet, the current point becomes the hit.
           if (strength <= 0.01)
           {
                if (!registered)
                {
                   rayhit[2] = a0 / m_ScaleX;
                   rayhit[0] = a1 / m_ScaleY;
                   rayhit[1] = a2 / m_ScaleZ;
                }
                return (short)(sum / concatsum);
           }
           // The crossing is placed between the previous and this position by how far the
           // accumulated sum rose past the threshold in this step.
           if (!registered && sum > threshold)
           {
                double pointx = a0;
                double pointy = a1;
                double pointz = a2;
                if (sum - previous > 0.1)
                {
                    double distance = (threshold-previous) / (sum - previous);
                    //ranges must be 0 >= and <= 1
                    if (distance >= 0 && distance <= 1)
                    {
                        pointx += distance * dirx;
                        pointy += distance * diry;
                        pointz += distance * dirz;
                    }
                }
                rayhit[2] = pointx / m_ScaleX;
                rayhit[0] = pointy / m_ScaleY;
                rayhit[1] = pointz / m_ScaleZ;
                registered = true;
           }
           if (bon)
           {
                a0+=(dirx*2);
                a1+=(diry*2);
                a2+=(dirz*2);
           }
           else
           {
                a0+=dirx;
                a1+=diry;
                a2+=dirz;
           }
           // Stop when the position passes the double crop bound on the side the ray travels
           // toward.
           if (xy==1) 
               {
                   if (a0 < m_VoxelsXMind)
                       break;
               } 
           else
           {
               if (a0 > m_VoxelsXMaxd)
                   break;
           }
           if (yy==1) 
               {
                   if (a1 < m_VoxelsYMind)
                       break;
               } 
           else
           {
               if (a1 > m_VoxelsYMaxd)
                   break;
           }
           if (zy==1) 
               {
                   if (a2 < m_VoxelsZMind)
                       break;
               } 
           else
           {
               if (a2 > m_VoxelsZMaxd)
                   break;
           }
        }
        // With no sample above the threshold concatsum is 0, 0/0 is NaN, and the cast to short
        // yields 0; the same holds for the other returns above.
        return (short)(sum / concatsum);
    }
    
    /**
     * Maximum intensity projection from a0, a1, a2 onward: returns the largest value, or largest
     * running average, met along the ray, starting from tempMaxVal, for at most 2000 steps or
     * until the crop box is left. The start point itself is not sampled, since the position
     * advances before the first sample.
     */
    private short mip(double a0, double a1, double a2, double dirx, double diry, double dirz, double tempMaxVal)
    {
        int xy = dirx < 0.0 ? 1 :0;
        int yy = diry < 0.0 ? 1 :0;
        int zy = dirz < 0.0 ? 1 :0;         
        double current;
        int count = 2000;    
        double [] keepavg= null;
        // Window length of the running average, chosen from m_VoxelTraceCount; unlisted counts use
        // 22.
        if (m_Panel.m_VoxelTraceCount == 0)//eliminate some noise
            keepavg = new double [1];
        else if (m_Panel.m_VoxelTraceCount == 3)//eliminate some noise
            keepavg = new double [2];
        else if (m_Panel.m_VoxelTraceCount == 6)//eliminate some noise
            keepavg = new double [4];
        else if (m_Panel.m_VoxelTraceCount == 9)//eliminate some noise
            keepavg = new double [8];
        else if (m_Panel.m_VoxelTraceCount == 12)//eliminate some noise
            keepavg = new double [10];
        else if (m_Panel.m_VoxelTraceCount == 15)//eliminate some noise
            keepavg = new double [12];
        else if (m_Panel.m_VoxelTraceCount == 18)//eliminate some noise
            keepavg = new double [14];
        else if (m_Panel.m_VoxelTraceCount == 21)//eliminate some noise
            keepavg = new double [16];
        else if (m_Panel.m_VoxelTraceCount == 24)//eliminate some noise
            keepavg = new double [18];
        else if (m_Panel.m_VoxelTraceCount == 27)//eliminate some noise
            keepavg = new double [20];
        else if (m_Panel.m_VoxelTraceCount == 28)//eliminate some noise
            keepavg = new double [22];
        else
            keepavg = new double [22];
        // Fast rendering halves the window and doubles the step, so the window still spans about
        // the same distance along the ray.
        if (m_Panel.m_FastRendering)
        {
            if (keepavg.length > 1)
                keepavg = new double [keepavg.length/2];
        }
        int pavg = 0;
        int el = keepavg == null ? 0 : keepavg.length;
        double runavg = 0;
        double avg = 0;
        while (true)
        {
            if (m_Panel.m_FastRendering)
            {
                a0+=(dirx*2);
                a1+=(diry*2);
                a2+=(dirz*2);
            }
            else
            {
                a0+=dirx;
                a1+=diry;
                a2+=dirz;
            }
            if (xy==1) {if (a0 < m_VoxelsXMin) break;} else {if (a0 > m_VoxelsXMax) break;}
            if (yy==1) {if (a1 < m_VoxelsYMin) break;} else {if (a1 > m_VoxelsYMax) break;}
            if (zy==1) {if (a2 < m_VoxelsZMin) break;} else {if (a2 > m_VoxelsZMax) break;} 
            current = interp(a0, a1, a2);    
            // keepavg is a ring buffer: the overwritten slot is subtracted from runavg before the
            // new sample is added, so runavg holds the sum of the last el samples. Zeros left in
            // the buffer pull early averages down; with el 4 and samples 100, 200, 300, 400 the
            // averages are 25, 75, 150 and 250.
            if (el > 1)
            {
                int oldpavg = pavg;
                pavg++;               
                if (pavg >= el)
                    pavg = 0;
                runavg -= keepavg[pavg];
                keepavg[pavg] = current;
                runavg += current;
                avg = runavg / el;
                if (avg > tempMaxVal)
                    tempMaxVal = avg;                     
            }
            else
            {
                if (current > tempMaxVal)
                    tempMaxVal = current;                    
            }
            // The step counter caps the march at 2000 samples even when the crop box is longer.
            count--;
            if (count > 0)
                continue;
            else
                break;
        }
        return (short)(tempMaxVal);
    }        

    /**
     * Searches along the ray around this thread's m_tfPos for the point where the sampled value
     * crosses tval, refines it and writes it back to m_tfPos. tf 1 looks for the value falling
     * below tval, other values for it rising above. Returns 1 with the refined position stored, 2
     * for tf 2 once a crossing is bracketed, and 0 when the start sample is outside the data or no
     * crossing is found; step caps backward search at the distance travelled.
     */
    private int edgeFinder2(int tf, double dx, double dy, double dz, int tval, int threadcount, double step)
    {
        boolean valid = true;
        double below = 0;
        double above = 0;
        boolean found = false;
        double x = m_Panel.m_tfPosX[threadcount];
        double y = m_Panel.m_tfPosY[threadcount];
        double z = m_Panel.m_tfPosZ[threadcount];
        // A negative start sample is interp's outside marker; the search is skipped and 0
        // returned.
        double current = interp(x, y, z);
        if (current >= 0)
        {                                          
            if (tf==1) 
            {                       
                // Already below tval at the start: step backward up to eight voxels to find where
                // the value was last at or above it.
                if (current < tval)
                {                                     
                    int p  = 0;
                    double previous;
                    do
                    {
                        x-=dx;
                        y-=dy;
                        z-=dz;
                        previous = current;
                        if (x < m_VoxelsXMin || x > m_VoxelsXMax 
                                || y < m_VoxelsYMin || y > m_VoxelsYMax
                                    || z < m_VoxelsZMin || z > m_VoxelsZMax)
                            current = -1;
                        else
                            current = interp(x, y, z);
                        // Leaving the crop box counts as -1; a positive last sample then serves as
                        // both ends, otherwise the search fails.
                        if (current < 0)
                        {
                            if (previous > 0)
                            {
                                found = true;
                                above = previous;
                                below = previous;
                            }
                            else
                            {
                                found = false;
                                valid = false;
                            }
                            break;
                        }
                        p++;
                    }
                    while (current < tval && p < 8 && p < step);
                    // The backward step reached a sample at or above tval, or a step limit; that
                    // sample becomes above, the one after it below, and x moves forward onto the
                    // lower sample, which lies after the upper one along the ray.
                    if (valid && !found)
                    {
                        above = current;
                        below = previous;
                        found = true;
                        x+=dx;
                        y+=dy;
                        z+=dz;
                    }                          
                }  
                else
                {
                    // At or above tval at the start: step forward up to sixteen voxels until the
                    // value falls below it; leaving the crop box ends the search with no crossing.
                    int p = 0;
                    double previous;
                    do
                    {
                        x+=dx;
                        y+=dy;
                        z+=dz;
                        previous = current;
                        if (x < m_VoxelsXMin || x > m_VoxelsXMax 
                                || y < m_VoxelsYMin || y > m_VoxelsYMax
                                    || z < m_VoxelsZMin || z > m_VoxelsZMax)
                            break;
                        current = interp(x, y, z);                             
                        p++;
                    }
                    while (current > tval && p < 16);
                    // Here x already sits on the lower sample, one step after the upper one.
                    if (current < tval)
                    {
                        above = previous;
                        below = current;
                        found = true;
                    }
                }  
            }
            else if (current > tval)
            {                            
                // Other tf values starting above tval: step back up to eight voxels until below;
                // below keeps the sample where x stays, with above one step ahead.
                int p = 0;
                double previous;
                do
                {
                    x-=dx;
                    y-=dy;
                    z-=dz;
                    previous = current;
                    if (x < m_VoxelsXMin || x > m_VoxelsXMax 
                                || y < m_VoxelsYMin || y > m_VoxelsYMax
                                    || z < m_VoxelsZMin || z > m_VoxelsZMax)
                        current = -1;
                    else
                        current = interp(x, y, z);
                    if (current < 0)
                    {
                        if (previous > 0) 
                        {
                            below = previous;
                            above = previous;
                            found = true;
                        }
                        else
                        {
                            found = false;
                            valid = false;
                        }
                        break;
                    }
                    p++;
                }
                while (current > tval && p < 8 && p < step);
                if (valid && !found)
                {
                    below = current;
                    above = previous;
                    found = true;
                }              
            }  
            else
            {
                // Starting at or below tval: step forward up to sixteen voxels until above, then
                // move x back onto the last lower sample.
                int p = 0;
                while (true)
                {
                    x+=dx;
                    y+=dy;
                    z+=dz;                       
                    double previous = current;
                    if (!(x < m_VoxelsXMin || x > m_VoxelsXMax 
                                || y < m_VoxelsYMin || y > m_VoxelsYMax
                                    || z < m_VoxelsZMin || z > m_VoxelsZMax))
                    {
                        current = interp(x, y, z);
                        p++;
                        if (current < tval && p < 16)
                            continue;
                    }
                    if (current > tval)
                    {
                        below = previous;
                        above = current;
                        x-=dx;
                        y-=dy;
                        z-=dz;                                                
                        found = true;
                    }  
                    break;
                }
            }                   
        } 
        if (valid && found)
        {
            // tf 2 only needs to know a crossing exists, so it returns before refinement and
            // leaves m_tfPos as the caller set it.
            if (tf == 2)
                return 2;            
            double orix = x;
            double oriy = y;
            double oriz = z;
            double init = 0;
            double fin = 1;
            //refine the edge position by interpolating towards the threshold
            for (int p = 0; p < 3 && !(above - below < 0.1); p++)
            {
                double distance = tval - below;
                double nearone;
                // For tf 1 the upper sample lies one step behind the lower one, so the divisor is
                // negated and nearone goes negative, moving back toward it; for the others it lies
                // one step ahead. Example for tf 1: below 80, above 180, tval 100 give nearone =
                // 20 / (80 - 180) = -0.2.
                if (tf == 1)
                    nearone = init + ((fin - init) * (distance / (below - above)));
                else
                    nearone = init + ((fin - init) * (distance / (above - below)));
                x = orix + (nearone * dx);
                y = oriy + (nearone * dy);
                z = oriz + (nearone * dz);
                double current2 = interp(x, y, z);         
                double t2 = current2 - tval; 
                if (t2 <= 0 && distance > 0 || t2 > 0 && distance <= 0)
                {
                    init = nearone;
                    below = current2;
                }
                else
                {
                    fin = nearone;
                    above = current2;
                }
            }           
            // If the bracket is still wider than 0.1 after refinement, one final linear estimate
            // inside it sets the position.
            if (above - below > 0.1)
            {
                double nearone = init + ((fin - init) * ((tval - below) / (above - below)));
                x = orix + (nearone * dx);
                y = oriy + (nearone * dy);
                z = oriz + (nearone * dz);
            }
            // The refined crossing replaces this thread's m_tfPos, which trace then reads as the
            // edge position.
            m_Panel.m_tfPosX[threadcount] = x;
            m_Panel.m_tfPosY[threadcount] = y;
            m_Panel.m_tfPosZ[threadcount] = z;
            return 1;
        }
        return 0;             
    }
    /**
     * Per-thread scratch arrays indexed by thread number, allocated by markThreshold with 27
     * entries per thread.
     */
    int[][] vals;
    /**
     * Neighbour offsets of the current cell: sorter writes the first nine (one 3x3 in-slice block
     * reused for three slices), ssorter all 27, and sorter2 and ssorter2 reread them.
     */
    int[][] voffs;
    final double kernel_divisor = 6.0 * 6.0 * 6.0;
    boolean cubic = false;
    
    /**
     * For one quarter-resolution cell, returns the largest m_SmallData value among the 27
     * half-resolution neighbours around column x1, writing their flat offsets to this thread's
     * voffs for ssorter2. Offsets outside the array are skipped. For non-negative data the result
     * is the largest in-range neighbour; -1 means none was in range.
     */
    private int ssorter(int dzm1, int dz0, int dzp1, int d_1, int d0, int d1, int x1, int zz, int threadcount)
    {
        // Offsets run column fastest, then row, then slice: entries 0-8 use slice 2z-1, 9-17 slice
        // 2z and 18-26 slice 2z+1, each covering rows 2y-1 to 2y+1 and columns x1-1 to x1+1.
        voffs[threadcount][0] = dzm1 + d_1 + x1 - 1;
        voffs[threadcount][1] = voffs[threadcount][0] + 1;
        voffs[threadcount][2] = voffs[threadcount][1] + 1;
        voffs[threadcount][3] = dzm1 + d0 + x1 - 1;
        voffs[threadcount][4] = voffs[threadcount][3] + 1;
        voffs[threadcount][5] = voffs[threadcount][4] + 1;
        voffs[threadcount][6] = dzm1 + d1 + x1 - 1;
        voffs[threadcount][7] = voffs[threadcount][6] + 1;
        voffs[threadcount][8] = voffs[threadcount][7] + 1;
        voffs[threadcount][9] = dz0 + d_1 + x1 - 1;
        voffs[threadcount][10] = voffs[threadcount][9] + 1;
        voffs[threadcount][11] = voffs[threadcount][10] + 1;
        voffs[threadcount][12] = dz0 + d0 + x1 - 1;
        voffs[threadcount][13] = voffs[threadcount][12] + 1;
        voffs[threadcount][14] = voffs[threadcount][13] + 1;
        voffs[threadcount][15] = dz0 + d1 + x1 - 1;
        voffs[threadcount][16] = voffs[threadcount][15] + 1;
        voffs[threadcount][17] = voffs[threadcount][16] + 1;
        voffs[threadcount][18] = dzp1 + d_1 + x1 - 1;
        voffs[threadcount][19] = voffs[threadcount][18] + 1;
        voffs[threadcount][20] = voffs[threadcount][19] + 1;
        voffs[threadcount][21] = dzp1 + d0 + x1 - 1;
        voffs[threadcount][22] = voffs[threadcount][21] + 1;
        voffs[threadcount][23] = voffs[threadcount][22] + 1;
        voffs[threadcount][24] = dzp1 + d1 + x1 - 1;
        voffs[threadcount][25] = voffs[threadcount][24] + 1;
        voffs[threadcount][26] = voffs[threadcount][25] + 1;
        
        // -1 marks that no valid neighbour has been seen; while the kept value is negative, the
        // next valid one replaces it.
        short minval = -1;
        for (int p = 0; p < 27; p++)
        {   
            if (voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_SmallData.length)
                continue;
            int val = m_SmallData[voffs[threadcount][p]];
            if (minval < 0)
                minval = (short) val;
            else if (val > minval)
                minval = (short) val;
        }
        return minval;
    } 
    /**
     * Smallest m_SmallData2 value at the 27 offsets left in voffs by the preceding ssorter call,
     * with the same -1 start; this quarter-cell minimum lets trace tell where values drop below
     * m_Threshold2.
     */
    private int ssorter2(int threadcount)
    {
        short maxval = -1;
        for (int p = 0; p < 27; p++)
        {   
            // m_SmallData and m_SmallData2 are allocated with the same length, so either bound
            // serves.
            if (voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_SmallData.length)
                continue;
            int val = m_SmallData2[voffs[threadcount][p]];
            if (maxval < 0)
                maxval = (short) val;
            else if (val < maxval)
                maxval = (short) val;
        }
        return maxval;
    }    

    /**
     * Returns the largest m_Data value in the 3x3x3 block centred on column x1 of the row offsets
     * d_1, d0, d1 and slices zz-1 to zz+1, for one half-resolution cell, and stores the nine
     * in-slice offsets in voffs for sorter2. Slices and offsets outside m_Data are skipped,
     * trimming the block at the volume faces; -1 means none was valid.
     */
    private int sorter(int d_1, int d0, int d1, int x1, int zz, int threadcount)
    {
        // Returns -1 when markThreshold has not prepared this thread's scratch.
        if (voffs[threadcount] == null)
            return -1;
        int d_1P = d_1 + x1;
        voffs[threadcount][0] = d_1P - 1;
        voffs[threadcount][1] = d_1P;
        voffs[threadcount][2] = d_1P + 1;
        int d0P = d0 + x1;
        voffs[threadcount][3] = d0P - 1;
        voffs[threadcount][4] = d0P;
        voffs[threadcount][5] = d0P + 1;
        int d1P = d1 + x1;
        voffs[threadcount][6] = d1P - 1;
        voffs[threadcount][7] = d1P;
        voffs[threadcount][8] = d1P + 1;
        short minval = -1;
        int z = zz-1;
        for (int p = 0; p < 9; p++)
        {         
             if (z < 0 || z >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[z].length)
                 continue;
            int val = m_Data[z][voffs[threadcount][p]];
            if (minval < 0)
                minval = (short) val;
            else if (val > minval)
                minval = (short) val;
        }
        // The middle slice is scanned with the same nine offsets as the slices before and after.
        for (int p = 0; p < 9; p++)
        {            
             if (zz < 0 || zz >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[zz].length)
                 continue;
             short val = m_Data[zz][voffs[threadcount][p]];
             if (minval < 0)
                 minval = val;
            else if (val > minval)
                minval = val;
        }
        z = zz+1;
        for (int p = 0; p < 9; p++)
        {   
            if (z < 0 || z >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[z].length)
                continue;
            int val = m_Data[z][voffs[threadcount][p]];
            if (minval < 0)
                minval = (short) val;
            else if (val > minval)
                minval = (short) val;
        }
        return minval;
    }     
    
    /**
     * Smallest m_Data value in the same 3x3x3 block, reusing the offsets sorter just stored for
     * this thread; markThreshold writes it to m_SmallData2.
     */
    private int sorter2(int zz, int threadcount)
    {
        short maxval = -1;
        int z = zz-1;
        for (int p = 0; p < 9; p++)
        {         
             if (z < 0 || z >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[z].length)
                 continue;
            short val = m_Data[z][voffs[threadcount][p]];
            if (maxval < 0)
                maxval = val;
            else if (val < maxval)
                maxval = val;
        }
        for (int p = 0; p < 9; p++)
        {            
             if (zz < 0 || zz >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[zz].length)
                 continue;
             short val = m_Data[zz][voffs[threadcount][p]];
             if (maxval < 0)
                 maxval = val;
            else if (val < maxval)
                maxval = val;
        }
        z = zz+1;
        for (int p = 0; p < 9; p++)
        {   
            if (z < 0 || z >= m_Data.length || voffs[threadcount][p] < 0 || voffs[threadcount][p] >= m_Data[z].length)
                continue;
            short val = m_Data[z][voffs[threadcount][p]];
            if (maxval < 0)
                maxval = val;
            else if (val < maxval)
                maxval = val;
        }
        return maxval;
    }     
    
    /**
     * Trilinear sample at voxel coordinates (xo, yo, zo), with slices ordered opposite to z: slice
     * m_VoxelsZm1 - floor(zo) is blended with the slice before it. Returns the nearest sample
     * without blending when a neighbour is missing, and -1 when even that lies outside the data;
     * callers treat negative results as outside the volume.
     */
    public double interp(double xo, double yo, double zo) 
    {
        final int xbl = (int) (xo);
        final int ybl = (int) (yo);
        // Example: 100 slices and zo 10.25 give zbl 89 and z 0.25, so the result blends 0.75 of
        // slice 89 with 0.25 of slice 88.
        final int zbl = m_VoxelsZm1 - (int) (zo);
        // (int) truncates toward zero, so for coordinates at or above 0 this is the usual floor
        // and fraction.
        final double x = xo - xbl;
        final double y = yo - ybl;
        final double z = zbl - (m_VoxelsZm1 - zo);

        int p2 = ybl * m_Sizex + xbl;
        int p3 = p2 + m_Sizex; 
        p3++;
        int z9 = zbl - 1;
        // Fall back when the blend would need a neighbour outside the array: a slice before the
        // first, a row or column past the slice end, or a negative offset.
        if (z9 < 0 || zbl >= m_Data.length || p2 < 0 || p3 >= m_Data[zbl].length || m_Data[zbl] == null || m_Data[z9] == null)
           if (zbl < 0 || zbl >= m_Data.length || p2 < 0 || p2 >= m_Data[zbl].length)
              return -1;
            else
              return m_Data[zbl][p2];
        // Blend z first, then y, then x: p2 is (x, y), p2+1 is (x+1, y), p3-1 is (x, y+1) and p3
        // is (x+1, y+1).
        return((m_Data[zbl][p2] * (1-z) + m_Data[z9][p2] * z) * (1-y) + (m_Data[zbl][p3-1]*(1-z)+ m_Data[z9][p3-1]*z)* y)* (1-x)+
                ((m_Data[zbl][p2+1] * (1-z) + m_Data[z9][p2+1] * z) * (1-y) + (m_Data[zbl][p3]*(1-z)+ m_Data[z9][p3]*z)* y)* x;
        
    }  
    
    /**
     * Computes the same trilinear sample, with the same edge fallbacks, as interp(double, double,
     * double).
     */
    private double interpBIL(double xo, double yo, double zo) 
    {
        final int xbl = (int) (xo);
        final int ybl = (int) (yo);
        final int zbl = m_VoxelsZm1 - (int) (zo);
        final double x = xo - xbl;
        final double y = yo - ybl;
        final double z = zbl - (m_VoxelsZm1 - zo);

        int p2 = ybl * m_Sizex + xbl;
        int p3 = p2 + m_Sizex; 
        p3++;
        int z9 = zbl - 1;
        if (z9 < 0 || zbl >= m_Data.length || p2 < 0 || p3 >= m_Data[zbl].length || m_Data[zbl] == null || m_Data[z9] == null)
           if (zbl < 0 || zbl >= m_Data.length || p2 < 0 || p2 >= m_Data[zbl].length)
              return -1;
            else
              return m_Data[zbl][p2];
        return((m_Data[zbl][p2] * (1-z) + m_Data[z9][p2] * z) * (1-y) + (m_Data[zbl][p3-1]*(1-z)+ m_Data[z9][p3-1]*z)* y)* (1-x)+
                ((m_Data[zbl][p2+1] * (1-z) + m_Data[z9][p2+1] * z) * (1-y) + (m_Data[zbl][p3]*(1-z)+ m_Data[z9][p3]*z)* y)* x;
        
    }    
        
    /**
     * Fixed-point variant of interp used by the walk in trace: positions carry 20 fraction bits
     * and the integer cell comes precomputed. It returns 0 rather than -1 when a neighbour lies
     * outside the data, with no nearest-sample fallback.
     */
    public double interp(int xo, int yo, int zo, int xbl, int ybl, int zbl) 
    {
        //positions are fixed point with 20 fraction bits, xbl/ybl/zbl are their integer parts
        final int zf = m_VoxelsZm1 - zbl;
        // Example: zo = 10.25 * 2^20 with zbl 10 and 100 slices gives zf 89 and z 0.25, the same
        // blend as the double version.
        final double x = xo / (1048576.0) - xbl;
        final double y = yo / (1048576.0) - ybl;
        final double z = zf  - (m_VoxelsZm1 - zo / (1048576.0));

        //data z y x
        int p2 = ybl * m_Sizex + xbl;
        int p3 = p2 + m_Sizex; //(y+1)
        p3++;
        int z9 = zf - 1;
        if (z9<0 || zf >= m_Data.length || p2 < 0 || p3 >= m_Data[zf].length)
            return 0;
        final double z0d = m_Data[z9][p2];
        final double z0d1a = m_Data[z9][p2+1];
        final double z0dyp1 = m_Data[z9][p3-1];
        final double z0d2 = m_Data[z9][p3];
        final double z0zd = m_Data[zf][p2];
        final double z0zd1a = m_Data[zf][p2+1];
        final double z0zdyp1 = m_Data[zf][p3-1];
        final double z0zd2 = m_Data[zf][p3];

        // Same blend order as the double version: z within each of the four corner columns, then
        // y, then x.
        final double interp =  ((z0zd * (1-z) + z0d * z) * (1-y) +
        (z0zdyp1 * (1-z) + z0dyp1 * z) * y) * (1-x) +
        ((z0zd1a * (1-z) + z0d1a * z) * (1-y) +
        (z0zd2 * (1-z) + z0d2 * z) * y) * x;

       return interp;
    }
}
