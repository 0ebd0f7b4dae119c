/*
 * Synthesizes a tooth image for any outline by remapping shading sampled from a reference photo.
 * createMap() runs once per process, guarded by the static m_sourceTeethNeutral. It traces nine
 * outline images into contours and decomposes the reference photo under each outline into a polar
 * table of 360 angles by 256 relative depths, loading the tables from serialized resources when
 * present. createTooth then walks every pixel of the target outline's bounding box on several
 * threads, turns each into an angle and a relative depth between centroid and outline, and looks
 * the shade up in one of those tables. Geometry helpers cast rays from the centroid against closed
 * polylines.
 */
package renvitec.smiledesign;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Scanner;
import java.util.Vector;

import belsatec.res.img.ResImg;

import sellemex.tools.ImageTools;
import sellemex.tools.Vec2;

public class TeethSynthesis {
	
	/**
	 * Angular resolution of each decomposed tooth: one row per degree, so an angle a in radians
	 * maps to row (int)(a/2π·360).
	 */
	static final int nThetaSamples = 360;
	/**
	 * Radial resolution: samples along each ray at fractions j/256 of the centroid-to-outline
	 * distance, 0 inclusive and 1 exclusive.
	 */
	static final int nDepthSamples = 256;
	
	/**
	 * Polar shading table for one tooth, indexed [angle row][depth column] with values in 0..1;
	 * the image constructor fills the three channel arrays identically, and createMap can replace
	 * them wholesale with deserialized arrays.
	 */
	final class DecomposedTooth
	{
		float[][] relativeDistanceSampledToothR = new float[nThetaSamples][];
		float[][] relativeDistanceSampledToothG = new float[nThetaSamples][];
		float[][] relativeDistanceSampledToothB = new float[nThetaSamples][];
		
		/**
		 * Leaves every row null; createMap assigns all three arrays right after, from resources.
		 */
		public DecomposedTooth()
		{
			
		}
		
		/**
		 * For each of the 360 angles it casts a ray from the contour centroid and takes the first
		 * contour segment hit in contour order, or the last contour point if none is hit. It then
		 * samples the low byte of image at 256 evenly spaced points from the centroid toward that
		 * hit. The image must be int-backed, since its raster is cast to DataBufferInt.
		 */
		public DecomposedTooth(BufferedImage image, BufferedImage imageG, BufferedImage imageB, int width, int height, Vector<Vec2> contour)
		{
			Vec2 origin = getCOM(contour);
			Vec2[] contourArray = contour.toArray(new Vec2[contour.size()]);
			int[] pixelsR = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			int stride = image.getWidth();
			for(int i=0;i<nThetaSamples;i++)
			{
				Vec2 intersection = calculateIntersection(origin, (float)(i * 2 * Math.PI / nThetaSamples), contourArray);
				// A miss happens when the 1000-unit ray crosses no segment, e.g. for a contour
				// farther than that from its centroid.
				if(intersection == null)
					intersection = contour.get(contour.size() - 1);
				Vec2 dir = intersection.sub(origin);
				
				float[] am = new float[nDepthSamples];
				float[] amG = new float[nDepthSamples];
				float[] amB = new float[nDepthSamples];
				
				for(int j=0;j<nDepthSamples;j++)
				{
					// Example: j = 128 gives depth 0.5, the midpoint between centroid and outline.
					double depth = j/(double)nDepthSamples;
					
// bilinear interpolation
					float valueR = (float)(bilinearInterpolation2(origin.x + dir.x * depth, origin.y + dir.y * depth, pixelsR, stride)/255.0);
					// Only the first image is sampled; G and B receive the same value.
					float valueG = valueR;
					float valueB = valueR;
					am[j] = valueR;
					amG[j] = valueG;
					amB[j] = valueB;
				}
				
				relativeDistanceSampledToothR[i] = am;
				relativeDistanceSampledToothG[i] = amG;
				relativeDistanceSampledToothB[i] = amB;
			}
		}
		
		/**
		 * Maps angle to a row and u to a column by truncation and clamps both, so out-of-range
		 * input reads the border entry. Example: angle π and u 0.5 give row 180, column 128; u 1.0
		 * gives 256, clamped to 255.
		 */
		public float getR(float angle, float u)
		{
			int thetaIndex = (int)(angle / 2 / Math.PI * nThetaSamples);
			if(thetaIndex < 0)
				thetaIndex = 0;
			if(thetaIndex >= nThetaSamples)
				thetaIndex = nThetaSamples - 1;
			
			int depthIndex = (int)(nDepthSamples * u);
			if(depthIndex < 0)
				depthIndex = 0;
			if(depthIndex >= nDepthSamples)
				depthIndex = nDepthSamples - 1;
			
			return(relativeDistanceSampledToothR[thetaIndex][depthIndex]);
		}
		
		/**
		 * Same lookup as getR, on the G table.
		 */
		float getG(float angle, float u)
		{
			int thetaIndex = (int)(angle / 2 / Math.PI * nThetaSamples);
			if(thetaIndex < 0)
				thetaIndex = 0;
			if(thetaIndex >= nThetaSamples)
				thetaIndex = nThetaSamples - 1;
			
			int depthIndex = (int)(nDepthSamples * u);
			if(depthIndex < 0)
				depthIndex = 0;
			if(depthIndex >= nDepthSamples)
				depthIndex = nDepthSamples - 1;
			
			return(relativeDistanceSampledToothG[thetaIndex][depthIndex]);
		}
		
		/**
		 * Same lookup as getR, on the B table.
		 */
		float getB(float angle, float u)
		{
			int thetaIndex = (int)(angle / 2 / Math.PI * nThetaSamples);
			if(thetaIndex < 0)
				thetaIndex = 0;
			if(thetaIndex >= nThetaSamples)
				thetaIndex = nThetaSamples - 1;
			
			int depthIndex = (int)(nDepthSamples * u);
			if(depthIndex < 0)
				depthIndex = 0;
			if(depthIndex >= nDepthSamples)
				depthIndex = nDepthSamples - 1;
			
			return(relativeDistanceSampledToothB[thetaIndex][depthIndex]);
		}
	};
		
	/**
	 * Shared across instances; non-null means createMap() has already run, which is what its guard
	 * checks. Holds one table per traced outline, in outline order.
	 */
	private static Vector<DecomposedTooth> m_sourceTeethNeutral = null;
	private static Vector<DecomposedTooth> m_sourceTeethWarm = null;
	private static Vector<DecomposedTooth> m_sourceTeethCold = null;
	private BufferedImage m_MapImage;
	
	/**
	 * When true, tables that had to be computed are also serialized to disk so they can later be
	 * loaded as resources.
	 */
	boolean create_bins = false;
	
	public TeethSynthesis()
	{
		// Loads the shared tables now so createTooth can use them.
		this.createMap();
	}
	
	/**
	 * Parses one "x y" pair per line and appends a copy of the first point so the polyline closes
	 * on itself, as the ray tests expect. A missing file prints a stack trace and leaves an empty
	 * scanner, so no points are read and contour.get(0) then throws. A line without two numbers
	 * throws from nextDouble.
	 */
	public Vector<Vec2> readContour(String fname)
	{
		File file = new File(fname);
		Scanner scanner = new Scanner("");
        try {
			scanner = new Scanner(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
        Vector<Vec2> contour = new Vector<Vec2>();
        Vec2 last = new Vec2(0, 0);
        while (scanner.hasNextLine()) {
        	// Read coordinates
            String line = scanner.nextLine();
            Scanner lineScanner = new Scanner(line);
            Vec2 v = new Vec2(0, 0);
            v.x = (float)lineScanner.nextDouble();
            v.y = (float)lineScanner.nextDouble();
            contour.add(new Vec2(v.x, v.y));
            
            lineScanner.close();
        }
        scanner.close();
        
        Vec2 first = contour.get(0);
        contour.add(new Vec2(first.x, first.y));
        
        return(contour);
	}
	
	/**
	 * Bilinearly blends the low byte of the four pixels around (x, y) in a packed int array with
	 * the given row stride. Negative coordinates return 0, and x+1 and y+1 must still lie inside
	 * the array. Example: (2.25, 3.5) weighs columns 2 and 3 by 0.75/0.25 on each row, then rows 3
	 * and 4 by 0.5/0.5.
	 */
	double bilinearInterpolation2(double x, double y, int[] image, int stride) {
	    if (x < 0 || y < 0)
	    	return(0);

	    int nearestX = (int)x;
	    double deltaX = x - nearestX;
	    int nearestY = (int)y;
	    double deltaY = y - nearestY;
	    
	    // values of the four neighboring pixels
	    double s00val = (image[nearestY * stride + nearestX] & 0xff);
	    double s01val = (image[nearestY * stride + nearestX + 1] & 0xff);
	    double s10val = (image[(nearestY + 1) * stride + nearestX] & 0xff);
	    double s11val = (image[(nearestY + 1) * stride + nearestX + 1] & 0xff);
	    
	    return(((1 - deltaY) * ((1 - deltaX)*s00val + deltaX*s01val)
	        + deltaY * ((1 - deltaX)*s10val + deltaX*s11val)));
	}
	
	/**
	 * Same blend read through getRGB, taking bits 16-23 for channel 0, 8-15 for channel 1 and 0-7
	 * for channel 2; any other channel blends the full packed ints.
	 */
	float bilinearInterpolation(Vec2 src, BufferedImage image, int channel)
	{
		float x = src.x;
		float y = src.y;
	    if (x < 0 || y < 0) return 0;
	    
	    int nearestX = (int)x;
	    float deltaX = x - nearestX;
	    int nearestY = (int)y;
	    float deltaY = y - nearestY;
	    
	    // values of the four neighboring pixels
	    int s00val = image.getRGB(nearestX, nearestY);
	    int s01val = image.getRGB(nearestX + 1, nearestY);
	    int s10val = image.getRGB(nearestX, nearestY + 1);
	    int s11val = image.getRGB(nearestX + 1, nearestY + 1);
	    if(channel == 0)
	    {
	    	s00val = ((s00val >> 16) & 0xff);
		    s01val = ((s01val >> 16) & 0xff);
		    s10val = ((s10val >> 16) & 0xff);
		    s11val = ((s11val >> 16) & 0xff);
	    }
	    if(channel == 1)
	    {
	    	s00val = ((s00val >> 8) & 0xff);
		    s01val = ((s01val >> 8) & 0xff);
		    s10val = ((s10val >> 8) & 0xff);
		    s11val = ((s11val >> 8) & 0xff);
	    }
	    if(channel == 2)
	    {
	    	s00val = (s00val & 0xff);
		    s01val = (s01val & 0xff);
		    s10val = (s10val & 0xff);
		    s11val = (s11val & 0xff);	    	
	    }

	    return (1 - deltaY) * ((1 - deltaX)*s00val + deltaX*s01val)
	        + deltaY * ((1 - deltaX)*s10val + deltaX*s11val);
	}

	/**
	 * Intersects segment p0-p1 with segment p2-p3 using the cross-product form: t is the position
	 * along the first segment and s along the second, and a hit needs both in [0,1]. Near-parallel
	 * pairs (|denom| < 1e-5) count as no hit. The returned point is p0 + t·(p1 - p0).
	 */
	public Vec2 get_line_intersection(float p0_x, float p0_y, float p1_x, float p1_y, 
	    float p2_x, float p2_y, float p3_x, float p3_y, float s1, float s2)
	{
	    float s10_x = p1_x - p0_x;
	    float s10_y = p1_y - p0_y;
	    float s32_x = p3_x - p2_x;
	    float s32_y = p3_y - p2_y;

	    float denom = s10_x * s32_y - s32_x * s10_y;
	    if (Math.abs(denom) < 1E-5f)
	        return null; // Collinear
	    denom = s10_x * s32_y - s32_x * s10_y;
	    if (Math.abs(denom) < 1E-5f)
	        return null; // Collinear
	    float s, t;
	    s = (-s10_y * (p0_x - p2_x) + s10_x * (p0_y - p2_y)) / denom;
	    t = (s32_x * (p0_y - p2_y) - s32_y * (p0_x - p2_x)) / denom;

	    if (s>=0 && s<=1 && t>=0 && t<=1)
	    {
	        float p = p0_x + (t * s10_x);
	        float q = p0_y + (t * s10_y);
	        
	        // Collision detected
	        return(new Vec2(p, q));
	    }
	    return null; // No collision
	}
	
	/**
	 * Same test as get_line_intersection, but it writes the hit into p and returns whether there
	 * was one; p is left untouched on a miss.
	 */
	public boolean get_line_intersection2(float p0_x, float p0_y, float p1_x, float p1_y,
            float p2_x, float p2_y, float p3_x, float p3_y, Vec2 p)
	{
		float s10_x = p1_x - p0_x;
		float s10_y = p1_y - p0_y;
		float s32_x = p3_x - p2_x;
		float s32_y = p3_y - p2_y;

		float denom = s10_x * s32_y - s32_x * s10_y;
		if (denom > -1E-5f && denom < 1E-5f)
  			return(false); // Collinear
		denom = s10_x * s32_y - s32_x * s10_y;
		if (denom > -1E-5f && denom < 1E-5f)
			return(false); // Collinear
		float s, t;
		s = (-s10_y * (p0_x - p2_x) + s10_x * (p0_y - p2_y)) / denom;
		t = (s32_x * (p0_y - p2_y) - s32_y * (p0_x - p2_x)) / denom;
		
		if (s>=0 && s<=1 && t>=0 && t<=1)
		{
			p.x = p0_x + (t * s10_x);
			p.y = p0_y + (t * s10_y);
			
			return(true);
		}
		else
			return(false);
	}
	
	/**
	 * Casts a 1000-unit ray from center at theta, with y negated so positive angles point up in
	 * image coordinates. It returns the hit on the first segment in contour order, which is not
	 * necessarily the nearest, or null when nothing is hit.
	 */
	public Vec2 calculateIntersection(Vec2 center, float theta, Vec2[] contour)
	{
		Vec2 dir = new Vec2((float)Math.cos(theta), (float)-Math.sin(theta));
		Vec2 far = new Vec2(center.add(dir.mul(1000)));
		
		Vec2 nearestIntersection = null; 
		// Walks consecutive point pairs, so the contour must repeat its first point at the end for
		// the closing edge to be tested.
		for(int j=0,m=contour.length - 1;j<m;j++ )
		{
			Vec2 o1 = contour[j];
			Vec2 d1 = contour[j+1];
			
			Vec2 i = new Vec2(0,0);
			boolean isIntersecting = get_line_intersection2(center.x, center.y, far.x, far.y,
					o1.x, o1.y, d1.x, d1.y, i);
			if(isIntersecting)
			{
			    nearestIntersection = i;
			    break;
			}
		}

		return(nearestIntersection);
	}
	
	/**
	 * Casts the same ray as calculateIntersection but tests all segments and keeps the hit with
	 * the largest squared distance from center, i.e. the farthest crossing; null if nothing is
	 * hit.
	 */
	public Vec2 calculateIntersection2(Vec2 center, float theta, Vec2[] contour)
	{
		Vec2 dir = new Vec2((float)Math.cos(theta), (float)-Math.sin(theta));
		Vec2 far = new Vec2(center.add(dir.mul(1000)));
		
		Vec2 nearestIntersection = new Vec2(0, 0); 
		double nearestDist = -1;
		for(int j=0,m=contour.length - 1;j<m;j++ )
		{
			Vec2 o1 = contour[j];
			Vec2 d1 = contour[j+1];
			
			Vec2 i = new Vec2(0,0);
			boolean isIntersecting = get_line_intersection2(center.x, center.y, far.x, far.y,
					o1.x, o1.y, d1.x, d1.y, i);
			if(isIntersecting)
			{
				double dist_between = ((i.x - center.x) * (i.x - center.x) + (i.y - center.y) * (i.y - center.y));
				// Starting nearestDist at -1 lets the first hit be kept at any distance, zero
				// included; after that a hit replaces it only when it is at least as far.
				if(dist_between >= nearestDist)
				{
				    nearestIntersection.x = i.x;
				    nearestIntersection.y = i.y;
				    nearestDist = dist_between;
				}
			}
		}

		// A negative distance means no segment was hit.
		if(nearestDist >= 0)
			return(nearestIntersection);
		else
			return(null);
	}
	
	/**
	 * Plain mean of the points; a closed contour counts its repeated first point twice. An empty
	 * vector divides by zero and gives NaN coordinates.
	 */
	public Vec2 getCOM(Vector<Vec2> contour)
	{
		Vec2 COM = new Vec2(0, 0);
		for(Vec2 v:contour)
			COM = COM.add(v);
		return(COM.mul(1 / (float)contour.size()));
	}
	
	/**
	 * Builds 100 points on a circle of radius r around com, with y negated like the ray casts.
	 */
	public Vector<Vec2> createCircle(Vec2 com, float r)
	{
		int num_segments = 100;
		Vector<Vec2> circle = new Vector<Vec2>(num_segments);
		        
        for(int i=0;i<num_segments;i++)
        {
            // Dividing by num_segments-1 makes i = 99 land on 2π, so the last point repeats the
            // first and closes the polyline.
            float theta = (float)(i/(double)(num_segments-1) * Math.PI * 2);
            Vec2 v = new Vec2((float)Math.cos(theta), (float)-Math.sin(theta));
            
            circle.add(com.add(v.mul(r)));
        }
        
        return(circle);
	}
	
	/**
	 * Builds one table per contour, each sampled from mapImageR. For contour i and caption
	 * "neutral" it first tries the class-relative resources tooth_i_neutral_{r,g,b}.float.bin; any
	 * failure while reading them falls back to sampling the image. Result order matches contour
	 * order.
	 */
	public Vector<DecomposedTooth> createMap(BufferedImage mapImageR, Vector<Vector<Vec2>> contours, String caption)
	{
		int imageWidth = mapImageR.getWidth();
		int imageHeight = mapImageR.getHeight();
		
		BufferedImage mapImageG = mapImageR;
		BufferedImage mapImageB = mapImageR;
		
	    Vector<DecomposedTooth> result = new Vector<DecomposedTooth>();
	    
	    for(int i=0;i<contours.size();i++)
	    {
	    	DecomposedTooth decomposedTooth = null;
			
	    	String fileNameR = "tooth_" + i + "_" + caption + "_r.float.bin";
			String fileNameG = "tooth_" + i + "_" + caption + "_g.float.bin";
			String fileNameB = "tooth_" + i + "_" + caption + "_b.float.bin";
			
			InputStream fin1 = this.getClass().getResourceAsStream(fileNameR);
			// Only the R resource is checked for presence; a missing G or B resource surfaces as
			// an exception inside the try, which leaves decomposedTooth null so the tooth is
			// recomputed.
			if(fin1 != null)
			{
				try {
					BufferedInputStream fbin1 = new BufferedInputStream(fin1);
					ObjectInputStream ois1 = new ObjectInputStream(fbin1);
					float[][] teethR = (float[][])ois1.readObject();
					ois1.close();
					fbin1.close();
					fin1.close();
					
					InputStream fin2 = this.getClass().getResourceAsStream(fileNameG);
					BufferedInputStream fbin2 = new BufferedInputStream(fin2);
					ObjectInputStream ois2 = new ObjectInputStream(fbin2);
					float[][] teethG = (float[][])ois2.readObject();
					ois2.close();
					fbin2.close();
					fin2.close();
					
					InputStream fin3 = this.getClass().getResourceAsStream(fileNameB);
					BufferedInputStream fbin3 = new BufferedInputStream(fin3);
					ObjectInputStream ois3 = new ObjectInputStream(fbin3);
					float[][] teethB = (float[][])ois3.readObject();
					ois3.close();
					fbin3.close();
					fin3.close();
					
					decomposedTooth = new DecomposedTooth();
					decomposedTooth.relativeDistanceSampledToothR = teethR;
					decomposedTooth.relativeDistanceSampledToothG = teethG;
					decomposedTooth.relativeDistanceSampledToothB = teethB;
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
	    	
			if(decomposedTooth == null)
			{
	    	
	    	decomposedTooth = new DecomposedTooth(mapImageR, mapImageG, mapImageB, imageWidth, imageHeight, contours.get(i));
			// Writes the three arrays with Java serialization to a directory relative to the
			// working directory, in the format the loading branch reads back; write failures are
			// printed and do not change the result.
			if(this.create_bins)
			{
			    try{
				String outputDir = "../RxClientImaging/src/renvitec/smiledesign/";
			
				FileOutputStream fout1 = new FileOutputStream(new File(outputDir + fileNameR));
				BufferedOutputStream fbout1 = new BufferedOutputStream(fout1);
				ObjectOutputStream oos1 = new ObjectOutputStream(fbout1);
				oos1.writeObject(decomposedTooth.relativeDistanceSampledToothR);
				oos1.close();
				fbout1.close();
				fout1.close();
				
				FileOutputStream fout2 = new FileOutputStream(new File(outputDir + fileNameG));
				BufferedOutputStream fbout2 = new BufferedOutputStream(fout2);
				ObjectOutputStream oos2 = new ObjectOutputStream(fbout2);
				oos2.writeObject(decomposedTooth.relativeDistanceSampledToothG);
				oos2.close();
				fbout2.close();
				fout2.close();
				
				FileOutputStream fout3 = new FileOutputStream(new File(outputDir + fileNameB));
				BufferedOutputStream fbout3 = new BufferedOutputStream(fout3);
				ObjectOutputStream oos3 = new ObjectOutputStream(fbout3);
				oos3.writeObject(decomposedTooth.relativeDistanceSampledToothB);
				oos3.close();
				fbout3.close();
				fout3.close();
			    }catch (Exception e) {
			    	e.printStackTrace(System.out);
			    }
			}
			}
			
	    	result.add(decomposedTooth);
	    }
		
		return(result);
	}
	
	/**
	 * Uses table 3 and returns only the first image, the only one createTooth paints.
	 */
	public BufferedImage createTooth(Vector<Vec2> contour)
	{
		return(createTooth(contour, 3)[0]);
	}
	
	/**
	 * Renders the outline's bounding box. Each pixel inside the outline gets the shade of the
	 * chosen table at its angle and relative depth, with alpha fading near the edge, and all other
	 * pixels stay transparent. depthMapIndex is clamped to the available tables. Only toothR is
	 * written; the G and B images are returned blank.
	 */
	public BufferedImage[] createTooth(Vector<Vec2> contour, int depthMapIndex)
	{
	    // get dimensions
		Vec2 origin = getCOM(contour);
						
		// The starting extremes assume coordinates between 0 and 9999999.
		double minX = 9999999, maxX = 0, minY = 9999999, maxY = 0;
		for(Vec2 v:contour)
		{
			if(v.x < minX) minX = v.x;
			if(v.x > maxX) maxX = v.x;
			if(v.y < minY) minY = v.y;
			if(v.y > maxY) maxY = v.y;
		}
				
		// Rounds the extents to whole pixels; pixel (x, y) of the result stands for point (x +
		// minX, y + minY) of the outline.
		int width = (int)(maxX - minX + 0.5);
		int height = (int)(maxY - minY + 0.5);
		Vec2[] contourArray = contour.toArray(new Vec2[contour.size()]);
		
		// construct tooth R, G, B images 
		BufferedImage toothR = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage toothG = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage toothB = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = ((DataBufferInt) toothR.getRaster().getDataBuffer()).getData();
		
	    // prepare threads
		int available = Runtime.getRuntime().availableProcessors();
		Thread[] threads = new Thread[available];
		// Splits the rows into equal bands, and the last thread also takes the remainder. Example:
		// height 100 on 8 cores gives 12 rows to each thread and rows 84..99 to the last; with
		// fewer rows than cores every band but the last is empty.
		int scanlinesPerThread = height / available;

		final double left = minX;
		final double top = minY;
		
		if(depthMapIndex < 0)
			depthMapIndex = 0;
		// Throws if createMap() failed to fill the shared tables.
		if(depthMapIndex > m_sourceTeethNeutral.size() - 1)
			depthMapIndex = m_sourceTeethNeutral.size() - 1;
		
		final DecomposedTooth sourceTooth = m_sourceTeethNeutral.get(depthMapIndex);
		
		final Vec2[] _contourArray = contourArray; 
		
		for(int i=0;i<available;i++)
		{
			final int ystart = (i * scanlinesPerThread);
			final int ystop = (i==available-1) ? height : ((i+1) * scanlinesPerThread);
			final Vec2 _origin = new Vec2(origin);
	
			threads[i] = new Thread(new Runnable() {
	            public void run() {
					for(int y=ystart;y<ystop;y++)
					{
						int rib = y * width;
						
						for(int x=0;x<width;x++)
						{
							Vec2 q = new Vec2(x + left, y + top);
							int pixelOffset = rib + x;
							
							// Each thread writes only its own rows of the shared pixel array, so
							// no two bands touch the same entry.
							create_internal(pixelOffset, q, _origin, sourceTooth, null, null, pixels, null, null, _contourArray);
						}
					}
	            }
	        });
			threads[i].start();
		}
		
		// wait for return of all threads
		for(int i=0;i<available;i++)
		{
			// The images must not be returned before every band is finished; an interrupted join
			// is only printed.
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
		
		BufferedImage[] result = new BufferedImage[]{toothR, toothG, toothB};
		return(result);
	}

	/**
	 * Computes the angle of q around origin in [0, 2π) and casts the same kind of ray the tables
	 * were built with. It sets pixels[pixelOffset] only when the farthest outline hit lies ahead
	 * of q along the ray. The G and B parameters are not read.
	 */
	private void create_internal(int pixelOffset, Vec2 q, Vec2 origin, DecomposedTooth sourceTooth, DecomposedTooth sourceToothG, DecomposedTooth sourceToothB,
				int[] pixels, int[] pixelsG, int[] pixelsB, Vec2[] contourArray) {
		Vec2 dir = q.sub(origin);
		// A pixel at the centroid has no direction; treating it as angle 0 avoids dividing by
		// zero.
		if(dir.length() > 1E-5)
			dir.normalize();
		else
		{
			dir.x = 1;
			dir.y = 0;
		}
		// acos gives 0..π, and pixels below origin (larger y) get the negative angle, which then
		// wraps. Example: straight down, dir (0,1), gives π/2, negated to -π/2 and wrapped to
		// 3π/2, and (cos, -sin) of that points back to (0,1).
		float theta = (float)Math.acos(dir.x);
		if(q.y > origin.y)
			theta *= -1;
		if(theta < 0)
			theta += 2 * Math.PI;

		Vec2 intersection = calculateIntersection2(origin, theta, contourArray);
		// A negative dot product means the hit lies behind q, so q is outside the outline and
		// stays transparent.
		if(intersection == null || Vec2.dot(intersection.sub(q), dir) < 0)
		{
			// do nothing
		}
		else
		{
			// Relative depth: 0 at the centroid, 1 on the outline.
			float u = origin.sub(q).length() / intersection.sub(origin).length();
			
			float r = sourceTooth.getR(theta, u);
			float g = sourceTooth.getG(theta, u);
			float b = sourceTooth.getB(theta, u);
			
			// Opaque up to u = 0.95, then fading linearly to 0 at the outline; for example, u =
			// 0.97 gives alpha 0.6.
			float alpha = Math.min(1, (1 - u) * 20);
			pixels[pixelOffset] = new Color(r, g, b, alpha).getRGB();
		}
	}
	
	/**
	 * Loads the shared tables once per process: it traces the nine outline images into contours
	 * 0..8, then decomposes the neutral reference photo under each.
	 */
	public void createMap()
	{
		if(m_sourceTeethNeutral != null)
		{
			System.out.println("TeethSyntesis:createMap:teeth map already created");
			return;
		}
		
    	try
    	{
    		long time0 = System.nanoTime();
    		
    		Vector<Vector<Vec2>> contours = new Vector<Vector<Vec2>>();
    		for(int i=1;i<10;i++)
    		{
				// Outline images are numbered 1 to 9 and stored as contours 0 to 8.
				Image icon1 = ResImg.loadImage("tooth_photo_contour" + i + ".png");
				
				BufferedImage imageSrc = new BufferedImage(icon1.getWidth(null), icon1.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = imageSrc.createGraphics();
				g2.drawImage(icon1, 0, 0, null);
				g2.dispose();
		    	
				int[] pixelsSrc = ((DataBufferInt) imageSrc.getRaster().getDataBuffer()).getData();
				int width = imageSrc.getWidth();
				int height = imageSrc.getHeight();
				
				// construct tooth contour
				Vector<Vec2> contour = new Vector<Vec2>();
				int currentX = 0, currentY = 0;
				for(int y=0;y<height;y++)
				{
					int rib = y * width; 
					// Outline pixels are those with a nonzero low byte; the first one found in
					// row-major order starts the trace.
					for(int x=0;x<width;x++)
						if((pixelsSrc[rib + x] & 0xff) != 0)
						{
							currentX = x;
							currentY = y;
							contour.add(new Vec2(x, y));
							pixelsSrc[rib + x] = 0;
							
							// find neighbours
							boolean hasNext=true;
							// Follows the outline one pixel at a time, trying neighbours in a
							// fixed order (right, down, left, up, then the four diagonals). It
							// clears each visited pixel so no pixel is taken twice, and the trace
							// ends when no neighbour is set. Neighbour reads assume the outline
							// never touches the image border.
							while(hasNext)
							{
								hasNext = false;
								
								int r = currentY * width + currentX + 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX + 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY + 1) * width + currentX;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentY = currentY + 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = currentY * width + currentX - 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX - 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY - 1) * width + currentX;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentY = currentY - 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY - 1) * width + currentX - 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX - 1;
									currentY = currentY - 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY + 1) * width + currentX + 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX + 1;
									currentY = currentY + 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY + 1) * width + currentX - 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX - 1;
									currentY = currentY + 1;
									contour.add(new Vec2(currentX, currentY));
								}
								else
								{
								r = (currentY - 1) * width + currentX + 1;
								if((pixelsSrc[r] & 0xff) != 0)
								{
									hasNext = true;
									pixelsSrc[r] = 0;
									currentX = currentX + 1;
									currentY = currentY - 1;
									contour.add(new Vec2(currentX, currentY));
								}
								}
								}
								}
								}
								}
								}
								}
							}
							
							// Forces both loops to exit, so only the first chain in each image
							// becomes a contour.
							x = width;
							y = height;
						}
				}
				contours.add(contour);
    		}
    		
    		Image icon1 = ResImg.loadImage("teeth_photo_neutral.png");
			
			BufferedImage mapImage = new BufferedImage(icon1.getWidth(null), icon1.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = mapImage.createGraphics();
			g2.drawImage(icon1, 0, 0, null);
			g2.dispose();
			
			m_sourceTeethNeutral = createMap(mapImage, contours, "neutral");
			
    		long time1 = System.nanoTime();

    		System.out.println("TeethSyntesis:createMap:done:" + ((float)((time1 - time0) / 1e6)) + " us");
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a contour from a text file in the working directory and synthesizes its tooth. It
	 * overlays the outline in pink, shifted by the polygon's integer bounds so it lines up with
	 * the image, and shows the result.
	 */
	public void test3()
	{
		Vector<Vec2> contour = readContour("teeth_contour_0.txt");
		
		BufferedImage tooth = createTooth(contour);
		
		Polygon poly = new Polygon();
		for(Vec2 c : contour)
			poly.addPoint((int)c.x, (int)c.y);
		Rectangle bounds = poly.getBounds();
		Graphics2D g2 = tooth.createGraphics();
		g2.setStroke(new BasicStroke(0.1f));
		g2.setColor(Color.PINK);
		Point2D last = new Point2D.Double(contour.get(0).x, contour.get(0).y);
		last.setLocation(last.getX() - bounds.getMinX(), last.getY() - bounds.getMinY());
		for(Vec2 c : contour)
		{
			Point2D point = new Point2D.Double(c.x, c.y);
			point.setLocation(point.getX() - bounds.getMinX(), point.getY() - bounds.getMinY());
			g2.draw(new Line2D.Double(last.getX(), last.getY(), point.getX(), point.getY()));
			last.setLocation(point);
		}
		g2.dispose();
		
		ImageTools.showImage(tooth, "Tooth synthesis");
	}
	
	public static void main(String[] args) {
		new TeethSynthesis().test3();
	}
	
	static TeethSynthesis m_Instance;
	/**
	 * Lazily creates one shared instance; the first call pays for loading the tables.
	 */
	public static TeethSynthesis getInstance()
	{
		if(m_Instance == null)
			m_Instance = new TeethSynthesis();
		return(m_Instance);
	}
}
