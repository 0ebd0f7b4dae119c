/*
 * Builds a 3D region mask for an ROI inside a box of the image volume, in one of two ways: growing
 * outward from a seed point by intensity thresholds, or filling contours drawn on some slices and
 * interpolating the slices between them. Both ways fill a short grid that holds one row-major
 * array per Z layer. Voxels above a cutoff are then packed into a bit blob with one bit per voxel,
 * X varying fastest, and border voxels are marked -1 in the grid. The number of set bits is stored
 * as the ROI volume, and the blob and the grid are stored in the RegionModel. The seed grower
 * reads voxels from the ImageController given at construction, and it first overwrites most of its
 * public flag fields from the ROI.
 */
package torrotor.panoramic;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;

import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;

/**
 *
 * Non recursive region grower: it uses an explicit stack of voxel positions.
 *
 */

public class RegionGrow {
    /**
     * Vars needed to pinpoint the regions of interest (and do the filtering)
     *
     */
    public int m_GlobalThreshold=200;
    /**
     * Both thresholds are compared with absolute intensity differences. The global one measures
     * distance from the seed level, and the local one measures the step from the voxel that queued
     * the current one. Both are replaced from the ROI at the start of growFromSeedPoint, so these
     * initial values never take effect there.
     */
    public int m_LocalThreshold=100;
    public boolean    m_LowPassFilter     =true;   // Average the 3x3x3 neighbourhood before thresholding
    public boolean    m_PassLowerVals      =false;  // If set then we pass lower values
    public boolean    m_PassHigherVals     =false;  // If set then we pass the higher values
    public boolean    m_CleanUp               =false;  // Add / remove voxels depending on how many of their 27 neighbours are part of the region.
    public boolean    m_UseLocalThreshold  =false;  // Also compare against the value of the voxel a neighbour was pushed from.
    public boolean    m_RecalcSeed         =false;  //  Recalculate the initial level (region can drift if LocalThreshold==big)
    public boolean    m_ReturnLikelyhoods  =true;  // TRUE==we return likelyhoods array. If false every grown voxel gets the same value
    
    /**
     * Source of the volume sizes and of the voxel data, read as one short array per Z slice with
     * row stride equal to the volume X size.
     */
    private ImageController   m_ImageController;   // the data that we base it all on

    /**
     * Only stores the controller; no data is read until a grow method runs.
     */
    public RegionGrow(ImageController pImgCtr) {
        m_ImageController = pImgCtr;
    }

    /**
     * Grows a region from the seed point of the ROI inside the box spanned by its first
     * control point and the region size. The result is stored in the region model and
     * the grown volume in the ROI.
     */
    public void growFromSeedPoint( RegionModel region, ROI3D roi, CubeOrientation orientation ){
        int sizeX, sizeY, sizeZ, i;
        int volSizeX, volSizeY, volSizeZ;
        short [][] regionGrid ;
        int       Xval, Yval, Zval;
        int       Xpos,Ypos,Zpos;
        int       Xsize;
        int       origValue, diff;
        int       initLevel;
        int       nrVox;
// We keep a local regiongrid the size of the region box.
        sizeX = (int)Math.rint(region.getSizeX());
        sizeY = (int)Math.rint(region.getSizeY());
        sizeZ = (int)Math.rint(region.getSizeZ());
        // The packed blob needs one bit per box voxel, rounded up to whole bytes. For example, a
        // 3x3x3 box has 27 voxels, so 27/8 = 3 with a remainder, giving 4 bytes.
        nrVox =sizeX*sizeY*sizeZ;
        int regionLength = nrVox/8;
        if ((nrVox%8)!=0){
            regionLength++;
        }
        // Grid cell codes during growth: 0 means unvisited, -2 means queued, -1 means rejected or
        // outside the ellipsoid, and a positive value is the likelihood of an accepted voxel. Only
        // cells that are still 0 are ever queued, so each voxel enters the stack at most once.
        regionGrid=new short[sizeZ][sizeY*sizeX];
        byte   defaultBlob[]= new byte[regionLength];

        Point3d ctrlPoints[]=roi.getCtrlPoints();
        Point3d seedPoint = roi.getSeedPoint();
        // When the view is rotated, the seed and the box corner are unrotated here. The same
        // orientation also selects the rotated stack below, so points and data are switched
        // together.
        if (orientation.rotationSet()) {
            RotationMatrix rotMatrix = orientation.getRotationMatrix();
            seedPoint = rotMatrix.unrotatePnt(seedPoint);
            for (i = 0; i < ctrlPoints.length; i++) {
                ctrlPoints[i] = rotMatrix.unrotatePnt(ctrlPoints[i]);
            }
        }
        // m_RecalcSeed and m_ReturnLikelyhoods are not set from the ROI; they keep whatever the
        // fields currently hold.
        m_GlobalThreshold = roi.getGlobalThreshold();
        m_LocalThreshold = roi.getLocalThreshold();
        int filterOptions=roi.getFilterOptions();
        // Filter options are a bit set: 1 low-pass, 2 pass lower values, 4 pass higher values, 8
        // clean-up, 16 local threshold. For example, 9 enables low-pass and clean-up.
        m_LowPassFilter  =(filterOptions&1)==1;
        m_PassLowerVals  =(filterOptions&2)==2;
        m_PassHigherVals =(filterOptions&4)==4;
        m_CleanUp        =(filterOptions&8)==8;
        m_UseLocalThreshold=(filterOptions&16)==16;

        volSizeX =m_ImageController.getSizeX();
        volSizeY =m_ImageController.getSizeY();
        volSizeZ =m_ImageController.getSizeZ();
        // Row stride into each volume slice; a voxel (x,y,z) is read as imageSlice[z][y*Xsize+x].
        Xsize=volSizeX;
        short imageSlice[][];
        if (orientation.rotationSet()) {
            imageSlice = m_ImageController.getRotatedAxialStack(orientation);
        } else {
            imageSlice = m_ImageController.getData();
        }
// OK, now we have the original data we can really set out growing.
        int orgX, orgY, orgZ, orgXX, orgYY, orgZZ;
        // The box origin is the first control point, truncated toward zero; the box spans sizeX by
        // sizeY by sizeZ voxels from there.
        orgX = (int)ctrlPoints[0].x;
        orgY = (int)ctrlPoints[0].y;
        orgZ = (int)ctrlPoints[0].z;
        // The far corners are exclusive limits, so valid box coordinates are org <= c < org+size.
        orgXX= orgX+ sizeX;
        orgYY= orgY+ sizeY;
        orgZZ= orgZ+ sizeZ;
// Create the lowPass filter layer if requested.
        short [][] pixelVal2D=null;
        // The smoothed layer covers only the box and is indexed like regionGrid, so growth reads
        // from it with box-relative coordinates.
        if (m_LowPassFilter){
// Average of all surrounding voxels.
            pixelVal2D=new short[sizeZ][sizeX*sizeY];
            for (Zval=orgZ; Zval<orgZZ; Zval++){
                for (Yval=orgY; Yval<orgYY; Yval++){
                    int offset = (Yval-orgY)*sizeX;
                    for (Xval =orgX; Xval < orgXX; Xval++){
                        int t2d=offset+(Xval-orgX);
                        int intval=0;
                        int count=0;
                        // The 3x3x3 neighbourhood is clipped to the volume rather than the box, so
                        // box voxels on a box face still average in data from outside it. At a
                        // volume corner only 8 voxels are in range and the average divides by 8.
                        for (Ypos = Yval - 1; Ypos<= Yval + 1; Ypos++){
                            if ((Ypos>=0)&&(Ypos<volSizeY)){
                                int surround=Ypos*Xsize;
                                for (Xpos=Xval-1; Xpos<=Xval+1;Xpos++){
                                    if ((Xpos>=0)&&(Xpos<Xsize)){
                                        for (Zpos=Zval-1; Zpos<=Zval+1; Zpos++){
                                            if ((Zpos>=0)&&(Zpos<volSizeZ)){
                                                short val =imageSlice[Zpos][surround+Xpos];
                                                intval+=val;count++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The division is by the number of in-range voxels, not by 27, so edge
                        // voxels are not darkened by missing neighbours.
                        if (count>0){
                            pixelVal2D[Zval-orgZ][t2d]=(short)(intval/count);
                        } else{
                            pixelVal2D[Zval-orgZ][t2d]=(short)0;
                        }
                    }
                }
            }
        }
        int centX, centY, centZ;
        // The seed is truncated to whole voxel coordinates, just like the box origin.
        centX = (int)seedPoint.x;
        centY = (int)seedPoint.y;
        centZ = (int)seedPoint.z;
        int Xtemp=0;
        int Ytemp=0;
        int Ztemp=0;

        int Ysize2   = volSizeX*volSizeY;
        int region3x = sizeX;
        int region3y = sizeY;
        int region3z = sizeZ;
// Start regiongrow
        int stackpos = 0, count = 0;
        // Stack entries are shorts, so coordinates and queued values must fit in a short.
        int stackAlloc=4*1024*1024;
        // The margin of 64 matches the most one voxel can push: 16 neighbours times up to 4
        // entries. The size check runs only after each voxel's pushes, so they always fit.
        int stacksize=stackAlloc-64;  // overflow limit, kept below the array length
        short[] stack =new short[stackAlloc]; // entries: Z,Y,X and, with the local threshold, the previous value

        // Entries per queued voxel: Z, Y and X, plus the value of the voxel that queued it when
        // the local threshold is on.
        int stackdepth=3;
        if (m_UseLocalThreshold) stackdepth=4;
        int MAXstackdepth=stackdepth;

        long starttime=System.nanoTime();
        // Seed level: average of the seed voxel and its six neighbours.
        int avg  = (imageSlice[centZ][centY * Xsize + centX] + imageSlice[centZ][centY * Xsize + (centX - 1)] + imageSlice[centZ][centY * Xsize + (centX + 1)] + imageSlice[centZ][(centY - 1) * Xsize + centX] + imageSlice[centZ][(centY + 1) * Xsize + centX] + imageSlice[centZ - 1][centY * Xsize + centX] + imageSlice[centZ + 1][centY * Xsize + (centX)]) / 7;
        // initLevel keeps the starting seed level. avg may later drift when m_RecalcSeed is set,
        // and initLevel then bounds how far accepted values may stray.
        initLevel = avg;
// The seed voxel is the first stack entry.
// Last parm is the seed X position.
        stack[stackpos++] = (short)centZ; stack[stackpos++]=(short) centY; stack[stackpos++] = (short)centX;
        // The seed is pushed without marking its grid cell -2. It is popped first and gets a final
        // value before any neighbour is queued, so it cannot be queued a second time.
        if (m_UseLocalThreshold) {
            stack[stackpos++] = (short)centX;
        }
// Rejected voxels get -1, queued voxels -2.
        long totalLevel=0;
        // The running sum and count of accepted values; they feed the drifting seed level only
        // when m_RecalcSeed is set.
        long totalCount=0;
        
        // For sphere ROIs every box voxel outside the inscribed ellipsoid is pre-marked -1, so
        // growth can never queue it. The semi-axes and the centre use integer halves of the box
        // size; for an 11-wide box both are 5.
        if (roi.getType()==Model2D.SPHERE_REGION_ROI){
            // we only allow growth in ellipsoid
            double ElSX = (region3x/2);
            double ElSY= (region3y/2);
            double ElSZ = (region3z/2);
            double ElPX= (region3x/2);
            double ElPY= (region3y/2);
            double ElPZ = (region3z/2);
            // The semi-axes are squared once here so the per-voxel test is a plain sum of squared
            // ratios.
            ElSX=ElSX*ElSX;
            ElSY=ElSY*ElSY;
            ElSZ=ElSZ*ElSZ;
            for (int z=0; z<region3z;z++){
                for (int y=0; y<region3y;y++){
                    int yoff=y*region3x;
                    for (int x=0; x<region3x;x++){
                        double xx =(x-ElPX);
                        double yy=(y-ElPY);
                        double zz=(z-ElPZ);
                        // A voxel at the centre gives 0 and one on the ellipsoid surface gives 1.
                        // Anything above 1 lies outside.
                        double checkit= ((xx*xx)/ElSX)+((yy*yy)/ElSY)+((zz*zz)/ElSZ);
                        if ( checkit > 1.0){
                            regionGrid[z][x+yoff]=(short)-1;
                        }
                    }
                }
            }
        }
        // Check if passed seedpoint is within current region

        int totalpixels = (volSizeZ * volSizeY)*Xsize;
        // This checks the seed against the near and the far box corner.
        if ((centX >= orgX) && (centX < orgXX) && (centY >= orgY) && (centY < orgYY) && (centZ >= orgZ) && (centZ < orgZZ)){
            int temp1=0;
            int temp2=0;
            // Each pass pops one voxel and decides whether it belongs to the region. If it does,
            // the voxel gets its grid value and its unvisited neighbours are queued. Growth is
            // depth first because the newest pushes are popped next.
            do {
                int   prevValue=0;
                if (m_UseLocalThreshold) {
                    // Entries are popped in reverse of the push order Z, Y, X, value.
                    prevValue = stack[--stackpos]; // value of the voxel this one was pushed from
                }
                Xtemp = stack[--stackpos]; // we pop off the stack
                Ytemp = stack[--stackpos];
                Ztemp = stack[--stackpos];
                // With low-pass on, the decision uses the smoothed box copy; otherwise it uses the
                // raw voxel from the volume.
                if (m_LowPassFilter) {
                    origValue =pixelVal2D[Ztemp-orgZ][(Ytemp-orgY)*sizeX+(Xtemp-orgX)];
                } else {
                    origValue = imageSlice[Ztemp][Ytemp*Xsize+Xtemp];
                }
                boolean allow = false;
                // diff is signed: positive when brighter than the seed level. A diff of 0 takes
                // the "higher" branch below and passes whenever the global threshold is positive.
                diff = (origValue - avg);
                boolean higher = (diff > 0);
                // Darker voxels are accepted outright with pass-lower. Otherwise they are accepted
                // when |diff| is under the global threshold, or, with the local threshold, when
                // the step from the queuing voxel is under the local threshold and |diff| is under
                // twice the global one.
                if (diff < 0) {
                    if (m_PassLowerVals == true) {
                        allow = true;
                    } else {
                        diff = -diff;
                        if (diff < m_GlobalThreshold) allow = true;
                        else {
                            // Example: global threshold 200 and local threshold 100. A voxel 300
                            // below the seed level but only 40 below its neighbour passes, since
                            // 40 < 100 and 300 < 400.
                            if (m_UseLocalThreshold) {
                                int ydiff = origValue - prevValue;
                                if (ydiff < 0) ydiff = -ydiff;
                                if ((ydiff < m_LocalThreshold) && (diff < (2 * m_GlobalThreshold))) {
                                    allow = true;
                                }
                            }
                        }
                    }
                } else {
                    if (m_PassHigherVals == true) {
                        allow = true;
                    } else {
                        // The same rule as for darker voxels, applied to brighter ones. Here diff
                        // is already positive, so no sign flip is needed.
                        if (diff < m_GlobalThreshold) allow = true;
                        else {
                            if (m_UseLocalThreshold) {
                                int ydiff = origValue - prevValue;
                                if (ydiff < 0) ydiff = -ydiff;
                                if ((ydiff < m_LocalThreshold) && (diff < (2 * m_GlobalThreshold))) {
                                    allow = true;
                                }
                            }
                        }
                    }
                }
                // With a drifting seed level, an accepted voxel is still rejected when it lies
                // more than twice the global threshold from the original level. With threshold 200
                // and initLevel 1000, a value of 1450 is refused.
                if (m_RecalcSeed) {
                    if (allow) {
                        int seedDiff = (origValue - initLevel);
                        if (seedDiff < 0) seedDiff = -seedDiff;
                        if (seedDiff > (2 * m_GlobalThreshold)) {
                            allow = false;
                        }
                    }
                }
                if (allow == true) {
// If we want to recalc the 'origin' for the growth then we recalculate it now.
                    totalLevel += (long) origValue;
                    totalCount++;
                    // The level then becomes the mean of all values accepted so far, so later
                    // voxels are compared with the region average instead of the seed.
                    if (m_RecalcSeed) {
                        avg = (int) (totalLevel / totalCount);
                    }
                    if (m_ReturnLikelyhoods) {
                        // The likelihood scales from 32000 at diff 0 down to 0 at the global
                        // threshold. With threshold 200 and |diff| 50 it is 32000*150/200 = 24000.
                        // Voxels admitted through the local rule, with |diff| above the threshold,
                        // come out negative and are raised to 1.
                        int calcper = (40 * 800 * (m_GlobalThreshold - ((diff < 0) ? -diff : diff))) / m_GlobalThreshold;
                        if (higher && m_PassHigherVals) {
                            // Adding 64000 pushes voxels passed only by the pass-higher or
                            // pass-lower flag past the cap, so they always get the full value
                            // 32000.
                            calcper += 80 * 800;
                        }

                        if ((diff < 0) && m_PassLowerVals) {
                            calcper += 80 * 800;
                        }
                        // The floor of 1 keeps every accepted voxel positive, which the later
                        // stages treat as "in region".
                        if (calcper < 1) {
                            calcper = 1;
                        }
                        if (calcper > (40 * 800)) {
                            calcper = 40 * 800; // do not make the color too profound
                        }
                        regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] = (short) calcper;
                    } else {
                        // Without likelihoods, every accepted voxel gets the same full value,
                        // which is above the 8000 packing cutoff.
                        regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] = (short) (40 * 800);
                    }

                    // Neighbours on the next layer are queued at offsets (X+1, Y-1), (X+1, Y+1),
                    // (X+1, Y) and (X, Y) within the same box limits.
                    if (Ztemp + 1 < orgZZ) {
                        if (Xtemp + 1 < orgXX) {
                            // A lower neighbour is queued only when its coordinate stays strictly
                            // above the box origin, and an upper one only when it stays below the
                            // exclusive far corner.
                            if ((Ytemp - 1 > orgY) && (regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] == 0)) {
                                // Marking the cell -2 before pushing keeps later voxels from
                                // queuing the same neighbour again.
                                regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp + 1);
                                stack[stackpos++] = (short) (Ytemp - 1);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;

                            }
                            if ((Ytemp + 1 < orgYY) && (regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] == 0)) {
                                regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp + 1);
                                stack[stackpos++] = (short) (Ytemp + 1);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                            }
                            if (regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] == 0) {
                                regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp + 1);
                                stack[stackpos++] = (short) (Ytemp);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                            }
                        }
                        if (regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] == 0) {
                            regionGrid[Ztemp + 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] = (short)-2;
                            stack[stackpos++] = (short) (Ztemp + 1);
                            stack[stackpos++] = (short) (Ytemp);
                            stack[stackpos++] = (short) (Xtemp);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                        }
                    }
                    // The previous layer gets the same four offsets as the next layer. Its limit
                    // is again a strict comparison with the origin.
                    if (Ztemp - 1 > orgZ) {
                        if (Xtemp + 1 < orgXX) {
                            if ((Ytemp - 1 > orgY) && (regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] == 0)) {
                                regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp - 1);
                                stack[stackpos++] = (short) (Ytemp - 1);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                            }
                            if ((Ytemp + 1 < orgYY) && (regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] == 0)) {
                                regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp - 1);
                                stack[stackpos++] = (short) (Ytemp + 1);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                            }
                            if (regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] == 0) {
                                regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] = (short)-2;
                                stack[stackpos++] = (short) (Ztemp - 1);
                                stack[stackpos++] = (short) (Ytemp);
                                stack[stackpos++] = (short) (Xtemp + 1);
                                if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                            }
                        }
                        if (regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] == 0) {
                            regionGrid[Ztemp - 1 - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] = (short)-2;
                            stack[stackpos++] = (short) (Ztemp - 1);
                            stack[stackpos++] = (short) (Ytemp);
                            stack[stackpos++] = (short) (Xtemp);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                        }
                    }

                    // On the current layer, Y+1 and Y-1 are queued first. Then the three X+1 cells
                    // and the three X-1 cells are queued, giving 16 candidate neighbours in total.
                    if ((Ytemp + 1 < orgYY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX] == 0)) {
                        regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX] = (short)-2;
                        stack[stackpos++] = (short) (Ztemp);
                        stack[stackpos++] = (short) (Ytemp + 1);
                        stack[stackpos++] = (short) (Xtemp);
                        if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                    }
                    if ((Ytemp - 1 > orgY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX] == 0)) {
                        regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX] = (short)-2;
                        stack[stackpos++] = (short) (Ztemp);
                        stack[stackpos++] = (short) (Ytemp - 1);
                        stack[stackpos++] = (short) (Xtemp);
                        if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                    }

                    if (Xtemp + 1 < orgXX) {
                        if ((Ytemp - 1 > orgY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] == 0)) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX + 1] = (short)-2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp - 1);
                            stack[stackpos++] = (short) (Xtemp + 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                        }
                        if ((Ytemp + 1 < orgYY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] == 0)) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX + 1] = (short) -2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp + 1);
                            stack[stackpos++] = (short) (Xtemp + 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;

                        }
                        if (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] == 0) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + 1] = (short)-2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp);
                            stack[stackpos++] = (short) (Xtemp + 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;


                        }
                    }
                    if (Xtemp - 1 > orgX) {
                        if ((Ytemp - 1 > orgY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX - 1] == 0)) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - sizeX - 1] = -2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp - 1);
                            stack[stackpos++] = (short) (Xtemp - 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;

                        }
                        if ((Ytemp + 1 < orgYY) && (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX - 1] == 0)) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) + sizeX - 1] = (short)-2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp + 1);
                            stack[stackpos++] = (short) (Xtemp - 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                        }
                        if (regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - 1] == 0) {
                            regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX) - 1] = -2;
                            stack[stackpos++] = (short) (Ztemp);
                            stack[stackpos++] = (short) (Ytemp);
                            stack[stackpos++] = (short) (Xtemp - 1);
                            if (m_UseLocalThreshold) stack[stackpos++] = (short)origValue;
                        }
                    }

                    if (stackpos > MAXstackdepth) MAXstackdepth = stackpos;
                    // The size is checked after all pushes for this voxel; the 64-entry margin
                    // guarantees those pushes stayed within the array.
                    if (stackpos > stacksize) {
// We allow the stack to grow. We do NOT shrink it.
                        System.out.println("RegionGrow:stack overflow:growing:" + stacksize + ":to:" + (2 * stacksize));
                        short newstack[] = new short[2 * stacksize];
                        // The whole old array is copied, not just the first stackpos entries; the
                        // new array is 2*stacksize long, which is larger than the old one.
                        System.arraycopy(stack, 0, newstack, 0, stack.length);
                        stacksize = newstack.length - 64; // keep a margin below the array length
                        stack = newstack;
                    }
                } else {
                    // Rejected voxel.
                    regionGrid[Ztemp - orgZ][(Ytemp - orgY) * sizeX + (Xtemp - orgX)] = -1;
                }
                // count is the number of popped voxels. The loop ends when the stack empties or
                // when count reaches the number of voxels in the whole volume.
                count++;
            } while ((stackpos > 0) && (count < totalpixels));
            if (count == totalpixels) System.out.println("RegionGrow:grew all voxels?");
        }
        short [][]resetCubes=null;
// Clear the rejected and queued markers
        for (int z=0;z<region3z;z++){
            for (int y=0;y<region3y;y++){
                int yoff=y*region3x;
                for (int x=0;x<region3x;x++){
                    int vox=yoff+x;
                    int currVox=regionGrid[z][vox];
                    // Rejected, queued and outside-ellipsoid markers all become 0, so only
                    // positive likelihoods remain for clean-up and packing.
                    if (currVox<0){
                        regionGrid[z][vox]=0;
                    }
                }
            }
        }
        
            // Clean-up works in place, so voxels visited later in a pass already see earlier
            // changes. changed accumulates across both passes, while maxpos and goodpos restart
            // for each pass.
            if (m_CleanUp) {
                int changed=0;
                for (int loops = 0; loops < 2; loops ++ ){
                    int goodpos=0;
                    int maxpos=0;
                    // Only interior grid voxels are visited, so the full 3x3x3 neighbourhood
                    // always lies inside the grid.
                    for (int z=1; z < region3z-1; z++){
                        for (int y=1; y < region3y-1; y++){
                            int yoff=y*region3x;
                            for (int x=1; x < region3x-1; x++){
                                int currVox=yoff+x;
                                // The count includes the centre voxel itself, so it ranges from 0
                                // to 27.
                                int currPos=0; // number of region voxels in the 3x3x3 neighbourhood
                                int totalVal=0;
                                int zuller=z+1;int xuller=x+1;int yuller=y+1;
                                for (int zzz=z-1; zzz <= zuller;zzz++){
                                    for (int yy=y-1; yy <= yuller;yy++){
                                        int yoff2 = yy*region3x;
                                        for (int xx=x-1; xx <= xuller; xx++){
                                            int val = yoff2+xx;
                                            int relVerdict=regionGrid[zzz][val];
                                            if (relVerdict>0){
                                                currPos++;
                                                totalVal+=relVerdict;
                                            }
                                        }
                                    }
                                }
                                if (currPos > maxpos) maxpos=currPos;
                                // targPos counts the neighbourhood voxels that are not in the
                                // region.
                                int targPos=(3*3*3)-currPos;
                                // With more than 16 of 27 voxels in the region, an empty centre is
                                // filled with the mean likelihood of those voxels. For example, 18
                                // neighbours summing 432000 give 24000.
                                if( currPos>16 ){
                                    goodpos++;
                                    if (regionGrid[z][currVox]<=0){
                                        regionGrid[z][currVox]=(short)(totalVal/currPos);
                                        changed++;
                                    }
                                }
                                // With more than 16 voxels outside the region, meaning fewer than
                                // 11 inside, a region centre is removed. Counts from 11 to 16
                                // leave the voxel unchanged.
                                if (targPos>16 && regionGrid[z][currVox]>0){
                                    regionGrid[z][currVox]=(short)0;//reset the center of the region to black
                                    changed++;
                                }
                            }
                        }
                    }
                    System.out.println("Cleanup flipped voxels:"+changed+":maxpos:"+maxpos+":GPOS:"+goodpos);
                }
            }

// Pack the voxels above 8000 into the bit blob and mark the far borders.
       byte defaultVal;
       int voxNr = 0;
       int totCnt=0;
       int sliceSize= region3x*region3y;
        for (int z=0; z<region3z; z++){
            for (int y=0; y<region3y;y++){
                voxNr=y*region3x;
                for (int x=0; x<region3x;x++){
                    int vox=voxNr+x;
                    short currVox = regionGrid[z][vox];
                    // Only likelihoods above 8000 count toward the volume. With threshold 200 this
                    // means |diff| below 150, since 32000*50/200 is exactly 8000 and does not
                    // pass.
                    if (currVox>8000){
                        // Bits are numbered X first, then Y, then Z, least significant bit first.
                        // For example, bitPos 13 sets bit 5 of byte 1.
                        int bitPos = x+(y*region3x)+(z*sliceSize);   // none rotated 
                        int byteNr = bitPos/8;
                        int bitNr2 = bitPos%8;
                        defaultVal=defaultBlob[byteNr];
                        defaultVal|=(1<<bitNr2);    
                        defaultBlob[byteNr]=defaultVal;
                        totCnt++;
                    }
                    // Far-face voxels are set to -1 after their value was packed, so they still
                    // count in the blob and the volume.
                    if ((z==region3z-1)||(y==region3y-1)||(x==region3x-1)){
                        regionGrid[z][vox]=(short)-1;
                    }
                }
            }
        }
        // The volume is the number of set bits, i.e. of voxels above 8000.
        roi.setRegionVolume(totCnt);
        region.setRegionBlob(defaultBlob);
        region.setRendRegionBlob(regionGrid);
    }

    /**
     * Fills the drawn contours of each slice, turns them into distance maps, interpolates
     * the slices in between and stores the result, reordered for the given orientation
     * axis, in the region model.
     */
    public void growFromPlanesRegion(RegionModel region, ROI3D roi, Point3d size,  CubeOrientation orientation, Vector <Vector<Point3d>>allContours, String orientationAxis){
        // The box dimensions are taken from the given size, rounded to whole voxels. Each contour
        // image uses the same X by Y size, so grid rows and image rows share one stride.
        int region3x=(int)Math.rint(size.x);
        int region3y=(int)Math.rint(size.y);
        int region3z=(int)Math.rint(size.z);
        short [][]regionGrid = new short[region3z][region3x*region3y];
// Each contour is rasterised into a layer; the layers in between are interpolated.
        Point3d ctrlPoints[]=roi.getCtrlPoints();
        // The rotation matrix is chosen by the orientation axis name here, rather than by whether
        // a rotation is set.
        RotationMatrix rotMatrix = orientation.getRotationMatrix(orientationAxis);
        for (int i=0;i<ctrlPoints.length;i++){
            ctrlPoints[i]=rotMatrix.unrotatePnt(ctrlPoints[i]);
        }
        LinkedList <BufferedImage> contours =new LinkedList<BufferedImage>();
        LinkedList <Integer> sliceNr=new LinkedList<Integer>();
        Graphics2D graphics=null;
        int imageSizeX=region3x;
        int imageSizeY=region3y;
        int imageNr=0;
        // Slice keys are the truncated Z of each contour's first point. A later contour on the
        // same slice replaces the earlier image.
        HashMap slices = new HashMap(); // slice number -> filled contour image
        Vector seq=null;
        for (int cNr=0;cNr<allContours.size();cNr++){
            seq=allContours.get(cNr);
            // The first point of every contour must be non-null, since its Z gives the slice.
            sliceNr.add(new Integer((int)((Point3d)seq.get(0)).z));
            int currSlice=(int)((Point3d)seq.get(0)).z;
            sliceNr.add(new Integer((int)((Point3d)seq.get(0)).z));
            // A null point starts a new sub path.
            GeneralPath polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            // A null point ends the current sub-path, and the next point starts a new one with
            // moveTo. All sub-paths are filled together under the even-odd rule, so nested
            // outlines leave holes.
            boolean firstPath=true;
            for (int pnt=0; pnt<seq.size();pnt++){
                Point3d currPnt =(Point3d)seq.get(pnt);
                if (currPnt==null){
                    firstPath=true;
                 } else {
                    float currPnt_x = (float)currPnt.x;
                    float currPnt_y= (float)currPnt.y;
                    if (firstPath){
                        polygon.moveTo(currPnt_x,currPnt_y);
                    } else {
                        polygon.lineTo(currPnt_x,currPnt_y);
                    }
                    firstPath=false;
                }
            }
// The poly group is done for this slice.
            polygon.closePath();
            // The contour is filled with the graphics' default colour. From here on, any nonzero
            // pixel counts as inside.
            BufferedImage currimage = new BufferedImage(imageSizeX,imageSizeY, BufferedImage.TYPE_BYTE_GRAY);
            graphics = currimage.createGraphics();
            graphics.fill(polygon);
            graphics.dispose();
            contours.add(currimage);
            // The stored image shares its pixel array with the distance step below, so afterwards
            // it holds the distance map rather than the filled mask.
            slices.put(currSlice, currimage);

            // Signed distance to the contour edge: positive inside, negative outside.
            byte pixel[] = ((DataBufferByte) (currimage.getRaster().getDataBuffer())).getData();
            int distMap[] = new int[pixel.length];
            int xLoop = 0;
            int yLoop = 0;
            int myOffset = 0;
            int currPix = 0;
            int loop = 0;
            int greatestDistance = 0;
            // (int)sqrt(1800) = 42. This is the cap used when no opposite pixel lies within the
            // 30-pixel window.
            int searchSpace = (int) Math.sqrt((30 * 30) + (30 * 30)); // max search radius
            for (yLoop = 0; yLoop < imageSizeY; yLoop++) {
                for (xLoop = 0; xLoop < imageSizeX; xLoop++) {
                    myOffset = (yLoop * imageSizeX) + xLoop;
                    currPix = pixel[myOffset] & 0xFF;
                    // An inside pixel stores its distance to the nearest outside pixel within the
                    // window. An outside pixel stores minus its distance to the nearest inside
                    // pixel, so the sign tells the side.
                    if (currPix != 0) {
                        int currMax = searchSpace;
                        for (int yLoop2 = yLoop - 30; yLoop2 <= (yLoop + 30); yLoop2++) {
                            if ((yLoop2 >= 0) && (yLoop2 < imageSizeY)) {
                                for (int xLoop2 = xLoop - 30; xLoop2 <= (xLoop + 30); xLoop2++) {
                                    if ((xLoop2 >= 0) && (xLoop2 < imageSizeX)) {
                                        int currPos2 = (yLoop2 * imageSizeX) + xLoop2;
                                        int currPix2 = pixel[currPos2] & 0xff;
                                        if (currPix2 == 0) {
                                            // Distances are truncated to whole pixels, so a
                                            // neighbour at (1,1) counts as 1.
                                            int distPix = (int) Math.sqrt(((yLoop2 - yLoop)*(yLoop2-yLoop))+((xLoop2-xLoop)*(xLoop2-xLoop)));
                                            if (distPix < currMax) {
                                                currMax = distPix;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        distMap[myOffset] = currMax;
                        if (greatestDistance < currMax) greatestDistance = currMax; // store greatest distance
                    } else {
                        int currMax = searchSpace;
                        for (int yLoop2 = yLoop - 30; yLoop2 <= (yLoop + 30); yLoop2++) {
                            if ((yLoop2 >= 0) && (yLoop2 < imageSizeY)) {
                                for (int xLoop2 = xLoop - 30; xLoop2 < (xLoop + 30); xLoop2++) {
                                    if ((xLoop2 >= 0) && (xLoop2 < imageSizeX)) {
                                        int currPos2 = (yLoop2 * imageSizeX) + xLoop2;
                                        int currPix2 = pixel[currPos2] & 0xff;
                                        if (currPix2 != 0) {
                                            int distPix = (int)Math.sqrt( (yLoop2 - yLoop) * (yLoop2 - yLoop)+(xLoop2 - xLoop) * (xLoop2 - xLoop));
                                            if (distPix < currMax) {
                                                currMax = distPix;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        distMap[myOffset] = -currMax;
                        if (greatestDistance < currMax) {
                            greatestDistance = currMax;
                        }
                    }
                }
            }
            // Distances are mapped around 128 and scaled by the largest distance. With a largest
            // distance of 20, d = 5 gives 160, and d = -20 gives 0. Any inside pixel has d >= 1
            // and so lies above 128; any outside pixel lies below it.
            for (loop = 0; loop < pixel.length; loop++) {
                int color = 128 + (128 * distMap[loop]) / greatestDistance;
                if (color < 0) {
                    color = 0;
                }
                if (color > 255) {
                    color = 255;
                }
                // This writes straight into the image's raster, turning the stored slice into a
                // grey distance image.
                pixel[loop] = (byte) color;
            }
            imageNr++;
        }
        LinkedList layers = new LinkedList(); // layer images in slice order
        LinkedList layersNr = new LinkedList(); // slice numbers of the layers
        // Each box layer either uses its own contour image or blends the nearest contour layers
        // below and above. Blending signed distance images moves the 128 edge level gradually from
        // one contour to the next.
        for (int z = 0; z < region3z; z++){
            // get all layers
            BufferedImage currImage= (BufferedImage)slices.get(z);
            if (currImage==null){
// No contour on this slice: interpolate it from the nearest layers below and above.
                int distBelow=0;
                BufferedImage below=null;
                for (int zz=z-1;zz>=0;zz--){
                    BufferedImage lower =(BufferedImage)slices.get(zz);
                    if (lower!=null){
                        below=lower;
                        distBelow = zz;
                        break;
                    }
                }
                int distAbove=0;
                BufferedImage above=null;
                // The upward search runs through region3z inclusive, so a contour keyed one past
                // the last layer can still serve as the upper neighbour.
                for (int zz=z+1; zz <=region3z; zz ++) {
                    BufferedImage higher = (BufferedImage)slices.get(zz);
                    if (higher!=null){
                        above=higher;
                        distAbove=zz;
                        break;
                    }
                }

// IF one of above was not set then assume the other one to be the same
                if ((below==null)&&(above==null)){
                    // A layer with no contour on either side is left out, so its grid layer stays
                    // all 0.
                    System.out.println("No below && above image for:" + z);
                } else {
                    // With only one neighbour found, both sides use it, so distS becomes 0 and the
                    // layer is a plain copy.
                    if (below == null) {
                        below = above;
                        distBelow = distAbove;
                    }
                    if (above==null){
                        above=below;
                        distAbove=distBelow;
                    }
// Calc the interpolated image.
                    BufferedImage intermediate = new BufferedImage(imageSizeX,imageSizeY, BufferedImage.TYPE_BYTE_GRAY);
                    byte aboveV[] = ((DataBufferByte) (above.getRaster().getDataBuffer())).getData();
                    byte belowV[] = ((DataBufferByte) (below.getRaster().getDataBuffer())).getData();
                    byte interV[] = ((DataBufferByte) (intermediate.getRaster().getDataBuffer())).getData();
                    int distU = distAbove - z; // distance from upper layer
                    int distD = z - distBelow; // distance from lower layer
                    // The reassignments below give the same values again: distU = distAbove - z,
                    // distD = z - distBelow and distS = distAbove - distBelow.
                    int distS = distAbove - distBelow; // Total distance;
                    distU = (distS - distD);
                    distD = (distS - distU); // Recalculate down from current
                    distS = distU + distD;  // Should be ==totaldistance
                    for (int yLoop = 0; yLoop < imageSizeY; yLoop++) {
                        for (int xLoop = 0; xLoop < imageSizeX; xLoop++) {
                            int offPos = (yLoop * imageSizeX) + xLoop;
                            int belowVal = belowV[offPos] & 0xff;
                            int aboveVal = aboveV[offPos] & 0xff;
                            if (distS == 0) {
                                interV[offPos] = (byte) aboveVal;
                            } else {
                                // Each side is weighted by the distance to the opposite one, so
                                // the nearer layer counts more. With a layer below at 2 and above
                                // at 6, layer 3 gets (1*above + 3*below)/4.
                                interV[offPos] = (byte) ((distD * aboveVal + distU * belowVal) / distS);
                            }
                        }
                    }
                    layers.add(intermediate);
                    layersNr.add(z);
                }
            } else {
                layers.add(currImage);
                layersNr.add(z);
            }
        }
        Iterator iterator=layers.iterator();
        BufferedImage currentLayer;
        // MAKE THE SLICES INTO A CUBE OF DATA
        for (Object slice : (Iterable<Object>) layersNr) {
            // layers and layersNr were filled in step, so this iterator stays paired with each
            // slice number.
            currentLayer=(BufferedImage) iterator.next();
            byte greypixel[] = ((DataBufferByte) (currentLayer.getRaster().getDataBuffer())).getData();
            int dVal = (Integer) slice;
            if ((dVal >= 0) && (dVal < region3z)) {
                for (int y = 0; y < region3y; y++) {
                    int yp = y * region3x;
                    int yOff2 = y * imageSizeX;
                    for (int x = 0; x < region3x; x++) {
                        // Grey values are scaled by 62 into the grid, so the 128 edge level
                        // becomes 7936 and the maximum of 255 becomes 15810, which fits in a
                        // short.
                        regionGrid[dVal][x + yp] = (short) ((greypixel[x + yOff2] & 0xFF) * 62);
                    }
                }
            } else {
                System.out.println("INVALID:"+dVal);
            }
        }
        int normalizedSizeZ=region3z;
        int normalizedSizeY=region3y;
        int normalizedSizeX=region3x;
        short [][]resetCubes = (short[][])null;
        // The orientation axis must be "X", "Y" or "Z". Any other value leaves resetCubes null,
        // and the packing loop below would then throw a NullPointerException.
        if (orientationAxis.equals("Z")) resetCubes=regionGrid;
        // For "Y", grid layers become output Y and grid rows become output Z, so the output is
        // size.x by size.z by size.y.
        if (orientationAxis.equals("Y")){
            normalizedSizeX = (int)Math.rint(size.x);
            normalizedSizeY = (int)Math.rint(size.z);
            normalizedSizeZ = (int)Math.rint(size.y);
            resetCubes=new short[normalizedSizeZ][normalizedSizeY*normalizedSizeX];
            for (int zn=0; zn < normalizedSizeZ;zn++){
                for (int yn=0; yn < normalizedSizeY; yn++){
                    int yp=yn*normalizedSizeX;
                    for (int xn=0; xn < normalizedSizeX; xn ++){
                        resetCubes[zn][xn+yp]=regionGrid[yn][(zn*region3x)+xn];
                    }
                }
            }            
        }
        // For "X", grid layers become output X, grid columns become output Y and grid rows become
        // output Z, giving size.z by size.x by size.y.
        if (orientationAxis.equals("X")){
            normalizedSizeX = (int)Math.rint(size.z);
            normalizedSizeY = (int)Math.rint(size.x);
            normalizedSizeZ = (int)Math.rint(size.y);
            resetCubes=new short[normalizedSizeZ][normalizedSizeY*normalizedSizeX];
            for (int zn=0; zn < normalizedSizeZ;zn++){
                for (int yn=0; yn < normalizedSizeY; yn++){
                    int yp=yn*normalizedSizeX;
                    for (int xn=0; xn < normalizedSizeX; xn ++){
                        resetCubes[zn][xn+yp]=regionGrid[xn][(zn*region3x)+yn];
                    }
                }
            }            
        }

        // The blob length rounds up to whole bytes, just as in growFromSeedPoint; the bit order is
        // the same X, then Y, then Z.
        int totalPositions=normalizedSizeX*normalizedSizeY*normalizedSizeZ;
        int regionSlice=normalizedSizeX*normalizedSizeY;
        int regionLength=totalPositions/8;
        if ((totalPositions%8)!=0){
            regionLength++;
        }
        byte fillLayer[]=new byte[regionLength];
        int  totCnt=0;
        for (int z=0; z<normalizedSizeZ; z++){
            for (int y=0; y<normalizedSizeY;y++){
                int yoff=y*normalizedSizeX;
                for (int x=0; x<normalizedSizeX;x++){
                    int vox=yoff+x;
                    short currVox=resetCubes[z][vox];
                    // 7874 is 127*62, so only grey values of 128 or more, the inside side of the
                    // distance mapping, pass.
                    if (currVox>7874){ // Every voxel that is WITHIN the interpolated area.
                        int bitPos = x+(y*normalizedSizeX)+(z*regionSlice);   // none rotated 
                        int byteNr = bitPos/8;
                        int bitNr2 = bitPos%8;
                        byte defaultVal=fillLayer[byteNr];
                        defaultVal|=(1<<bitNr2);    
                        fillLayer[byteNr]=defaultVal;
                        totCnt++;
                        // Inside voxels are flattened to one value, 9000, in the grid that is
                        // later rendered.
                        resetCubes[z][x+yoff]=9000;
                    }
                    // All six box faces are set to -1 after packing, so face voxels can be set in
                    // the blob while showing -1 in the grid.
                    if (z==0){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                    if (z==(normalizedSizeZ-1)){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                    if (x==0){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                    if (x==(normalizedSizeX-1)){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                    if (y==0){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                    if (y==(normalizedSizeY-1)){
                        resetCubes[z][x+yoff]=(short)-1;
                    }
                }
            }
        }
        // The volume is the number of inside voxels packed into the blob.
        roi.setRegionVolume(totCnt);
        region.setRegionBlob(fillLayer);
        region.setRendRegionBlob(resetCubes);
    }
}
