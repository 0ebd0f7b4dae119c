package torrotor.panoramic;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/**
 *  Model for region to be drawn on slice panel. 
 *  Holds all necessary info for conversion into 2D and drawing on the image
 *  
 */
public class RegionModel 
{
	/// box X size
	private double m_SizeX;
	/// box Y size
	private double m_SizeY;
	/// box Z size
	private double m_SizeZ;
	/// region extracted binary data 
	private byte m_Blob[];
	/// remdered 3d matrix
	private short[][] m_RendBlob;
	/// transformation matrix from box C.S. to volume C.S
	private Matrix4d m_wTb;
	/// region id
	private int m_Id;
	/// region color
	private Color m_Color;  
	/// corner point in volume c.s
	private Vec3 m_Corner;
	/// global threshold value
	private int m_GlobalThreshold;
	/// local threshold value
	private int m_LocalThreshold;
	/// filter options
	private int m_FilterOptions;	
	/// debug matrix
	private Matrix4d m_DebugMatrix = new Matrix4d();
	/// Region coords
	Point3d[] m_Region;
	/// Region rendered rot matrix
	private Matrix3d m_RendRotation = new Matrix3d();
	/// ROI3D of current region
	private ROI3D m_ROI3D;
	/// Region point colors
	private int[] m_Colors;
	
	/**
	 * Constructor for new region from ROI3D info
	 * @param roi3d
	 */
	public RegionModel(ROI3D roi3d)
	{
		Point3d[] ctrlPoints = roi3d.getCtrlPoints();
		
		// set region color
		m_Color = roi3d.getRegionColor();
		
		// set region threshold
		m_GlobalThreshold = roi3d.getGlobalThreshold();

		// set region local threshold value
		m_LocalThreshold = roi3d.getLocalThreshold();
		
		// set filter options
		m_FilterOptions = roi3d.getFilterOptions();
		
		m_ROI3D = roi3d;
		
		// calc region coord
		m_Region = new Point3d[ctrlPoints.length];
		for (int i = 0; i < ctrlPoints.length; i++) 
		{
			m_Region[i] = ctrlPoints[i];
		}
						
		// Control points 0, 1, 3 and 5 are read as the origin and the X, Y and Z neighbours of the
		// box; fewer than 6 points throws.
		Point3d 	pA = m_Region[0];		
		Vec3 vA	= new Vec3(pA.x, pA.y, pA.z);
		// set corner - for region
		m_Corner = vA;  	
							
		Point3d 	pB = m_Region[1];
		Vec3 vB	= new Vec3(pB.x, pB.y, pB.z);
		// size vector where size is the edge length
   		Vec3 bSizeX	= vB.sub(vA);
		// get x size
	 	m_SizeX = bSizeX.len(); // size is the edge length
	 	// normalize direction vector
	 	bSizeX = bSizeX.scale(1.0/m_SizeX);
							
		Point3d 	pC = m_Region[3];
		Vec3 vC	= new Vec3(pC.x, pC.y, pC.z);
		Vec3 bSizeY	= vC.sub(vA);
		// get y size
		m_SizeY = bSizeY.len();
	 	//	normalize direction vector
		bSizeY = bSizeY.scale(1.0/m_SizeY);
							
		Point3d 	pE = m_Region[5];
		Vec3 vE	= new Vec3(pE.x, pE.y, pE.z);
		Vec3 bSizeZ	= vE.sub(vA);
		// get Z size;
	 	m_SizeZ = bSizeZ.len();
	 	//	normalize direction vector
		bSizeZ = bSizeZ.scale(1.0/m_SizeZ);
		// The Z axis is reversed so the box Z runs from point 5 back toward point 0, to match the
		// corner set from point 5 below.
		bSizeZ = bSizeZ.scale(-1.);
		
		// identity matrix
		Matrix3d identity = new Matrix3d(1., 0., 0., 0., 1., 0., 0., 0., 1.);
		// initiate tf from org to bx
		Matrix3d vol2box = new Matrix3d(bSizeX.x, bSizeY.x, bSizeZ.x, 
										bSizeX.y, bSizeY.y, bSizeZ.y, 
										-bSizeX.z, -bSizeY.z, -bSizeZ.z);
			
		// Inverting the identity leaves it unchanged, so the render rotation equals vol2box.
		identity.invert();
		
		m_RendRotation.mul(vol2box, identity);	
		
		// set corner - for box
		m_Corner = new Vec3(pE.x, pE.y, pE.z);
	}
	
	
	/**
	 * Get 3d matrix rotation
	 * @return m_RendRotation
	 */
	public Matrix3d getRendRotationMatrix()
	{
		return m_RendRotation;
	}

	
	/**
	 * Checks if region has been changed
	 * @param roi3dModel ROI3D to compare with
	 * @return true if changed
	 */
	public boolean changed(ROI3D roi3dModel)
	{			
		if (roi3dModel.getGlobalThreshold() != m_GlobalThreshold || 
				roi3dModel.getLocalThreshold() != m_LocalThreshold || 
				roi3dModel.getFilterOptions() != m_FilterOptions
				)
		{
			return true;
		}
		
		// Sizes are compared after truncation, so a change within the same whole unit, such as
		// 10.2 to 10.8, is not detected.
		if ((int)m_SizeX != (int)roi3dModel.getXDim() ||
				(int)m_SizeY != (int)roi3dModel.getYDim() ||
				(int)m_SizeZ != (int)roi3dModel.getZDim())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Set region point colors
	 * @param rgbVals Region point colors
	 */
	public void setColors(float[][] rgbVals)
	{
		m_Colors = new int[rgbVals.length];
					
		// Colors are stored in reverse order, so entry 0 comes from the last RGB triple;
		// components are 0 to 1 scaled to 0 to 255, and the alpha is 64.
		for (int i = 0, j = rgbVals.length - 1; i < rgbVals.length; i++, j--) 
		{
			m_Colors[i] = 64<<24 |((int) (rgbVals[j][0] * 255) << 16 | (int) (rgbVals[j][1] * 255) << 8) | (int) (rgbVals[j][2] * 255) ;
		}
	}
	
	
	/**
	 * Creates 2D region from this region model
	 * 
	 * @param cubeOrientation orientation of cube
	 * @param imgInfo image info
	 * @param dir panoramic direction
	 * @return the projected 2D region
	 */
	public Region2D get2DProjection (CubeOrientation cubeOrientation, Object imgInfo, int dir)
	{	
		if (m_Blob == null)
		{		
			return null;
		}	

		try 
		{
			
		Region2D region2D = null;
			
		// get image for projection
		int sizeW = cubeOrientation.getWidth(imgInfo);
		int sizeH = cubeOrientation.getHeight(imgInfo);
		// The returned size is not used.
		cubeOrientation.getSize(CubeOrientation.DIR_Z);
		
		m_wTb = cubeOrientation.getBoxInWorldTf(m_Region); 
						
		if (m_wTb == null) 
		{		
			return null;
		}
		
		region2D = new Region2D(m_Color, sizeW, sizeH);
		
	    Matrix4d wTi = cubeOrientation.getPlaneInWorldTfx(imgInfo, dir);

		//! inverse world to box
		Matrix4d bTw = new Matrix4d(m_wTb);
		// The world to box transform is inverted here once, not for every pixel.
		bTw.invert(); // optimizing - we need inverse cut tf only once
												
		// inverse world to img tf (inverse img2world) = box to valume tf
		Matrix4d aInIv = new Matrix4d();
		// transfer box to image coord
		aInIv.mul(bTw, wTi);
											
		// init cell bounds in image c.s.
		double minB []= new double[3];
		double maxB []= new double[3];
		calculateBoundingBox(aInIv, minB, maxB);

		// set region parameters
		region2D.setRealisticParameters(m_Blob, minB, maxB, aInIv, (int)Math.rint(m_SizeX), (int)Math.rint(m_SizeY), (int)Math.rint(m_SizeZ), m_ROI3D, m_Colors);

		return region2D;
	
		} catch (Exception e) 
		{
			e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Calculates the bounds of the box corners in image c.s.
	 * @param aInIv image to box transformation
	 * @param minB receives the min point
	 * @param maxB receives the max point
	 */
	private void calculateBoundingBox(Matrix4d aInIv, double minB[], double maxB[])
	{
		// box to image tf
		Matrix4d minTf = new Matrix4d(aInIv);
		// Inverting again gives the box to image transform, which places the box corners on the
		// image.
		minTf.invert();
	    Transform3D it = new Transform3D();		
		it.set(minTf);		

		// calculate corner points of box			 
		Point3d [] corners = new Point3d [8];
		corners[0] = new Point3d(0,					0,					0);
		corners[1] = new Point3d(0,					0,					m_SizeZ);
		corners[2] = new Point3d(0,					m_SizeY,			0);
		corners[3] = new Point3d(0,					m_SizeY,			m_SizeZ);
		corners[4] = new Point3d(m_SizeX, 		0,					0);
		corners[5] = new Point3d(m_SizeX, 		0,					m_SizeZ);
		corners[6] = new Point3d(m_SizeX, 		m_SizeY,			0);
		corners[7] = new Point3d(m_SizeX, 		m_SizeY,			m_SizeZ);
	    
	    // itn cell corners in img c.s.
	    for (int i = 0; i < corners.length; i++) 
	    {
			it.transform(corners[i]);
		}
	    
		for (int i = 0; i < 3; i++)
		{
			// The start values mean any bound above 9999999 is never stored as a minimum, and a
			// max never drops below 0, so a box lying fully at negative coordinates gets a max of
			// 0.
			minB[i] = 9999999;
			maxB[i] = 0;
		}
		
	    for (int i = 0; i < corners.length; i++) 
	    {
			if (corners[i].x <= minB[0])
				minB[0] = corners[i].x;
			if (corners[i].y <= minB[1])
				minB[1] = corners[i].y;
			if (corners[i].z <= minB[2])
				minB[2] = corners[i].z;
			if (corners[i].x >= maxB[0])
				maxB[0] = corners[i].x;
			if (corners[i].y >= maxB[1])
				maxB[1] = corners[i].y;
			if (corners[i].z >= maxB[2])
				maxB[2] = corners[i].z;
		}
	}
		
	/**
	 * Gets sizeX
	 * @return sizeX
	 */
	public double getSizeX() 
	{
		return m_SizeX;
	}
	
	/**
	 * Gets sizeY
	 * @return sizeY
	 */
	public double getSizeY() 
	{
		return m_SizeY;
	}
	
	/**
	 * Gets sizeZ
	 * @return sizeZ
	 */
	public double getSizeZ() 
	{
		return m_SizeZ;
	}

	/**
	 * Sets image region blob
	 * @param data image region blob
	 */
	public void setRegionBlob(byte[] data)
	{
		m_Blob = data;
	}
	
	/**
	 * Sets rendered image region blob
	 * @param data rendered image region blob
	 */
	public void setRendRegionBlob(short[][] data)
	{
		m_RendBlob = data;
	}
	/**
	 * Gets rendered 3D image region blob
	 * @return rendered image region blob
	 */
	public short[][] getRendRegionBlob()
	{
		return m_RendBlob;
	}
	/**
	 * Sets region id
	 * @param id region id
	 */
	public void setId(int id)
	{
		m_Id = id;
	}
	
	
	/**
	 * Gets region id
	 * @return region id
	 */
	public int getId() 
	{
		return m_Id;
	}

	/**
	 * Sets region color
	 * @param regColor region color
	 */
	public void setColor(Color regColor)
	{
		m_Color = regColor;
	}
	
	
	/**
	 * Gets region color
	 * @return region color
	 */
	public Color getColor() 
	{
		return m_Color;
	}

	
	/**
	 * Gets Global threshold value
	 * @return Global threshold value
	 */
	public int getGlobalThreshold()
	{
		return m_GlobalThreshold;
	}


	/**
	 * Gets Local threshold value
	 * @return Local threshold value
	 */
	public int getLocalThreshold()
	{
		return m_LocalThreshold;
	}


	/**
	 * Gets filter options
	 * @return filter options
	 */
	public int getFilterOptions()
	{
		return m_FilterOptions;
	}

	
	/**
	 * Gets corner point in volume c.s
	 * @return corner point in volume c.s
	 */
	public Vec3 getCorner()
	{
		return m_Corner;
	}
}
