package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import torrotor.ui.SlicePanel;

import sellemex.tools.ImageTools;

/**
 * Holds region color and binary data to be drawn on image
 * 
 */
public class Region2D 
{	
	/// region color
	private Color m_Color;
	/// region's min point in image coordinates (screen space)
	private double m_MinB[];
	/// region's max point in image coordinates (screen space)
	private double m_MaxB[];
	/// region's min point in image normalized coordinates
	private double m_MinLimY[];
	/// region's max point in image normalized coordinates
	private double m_MaxLimY[];
	/// region's binary data
	private byte m_RegionVoxelData[];	
	/// transformation matrix for image voxel data - inverted to V
	private Matrix4d m_AInIv;	
	/// image X size
	private int m_VoxSizeX;	
	/// image Y size
	private int m_VoxSizeY;	
	/// image Z size
	private int m_VoxSizeZ;
	/// the number of image projection voxels
	private int m_VoxelCount;
	/// ROI3D info
	private ROI3D m_ROI3D;
	/// region point colors (if colored)
	private int m_Colors[];
	/// curu scaling tf
	private AffineTransform m_ScaleTrans = new AffineTransform();
	/// mask values for acual bit checking
	static final int m_MASK [] =	{1,		//	00000001
										2,		//	00000010
										4,		//	00000100
										8,		//	00001000
										16,		//	00010000
										32,		//	00100000
										64,		//	01000000
										128		//	10000000
									};
	/// image size
	private int m_SizeW;
	private int m_SizeH;



	/**
	 * Initializes regions drawing parameters
	 * 
	 * @param color region color
	 * @param sizeW image width in pixels
	 * @param sizeH image height in pixels
	 */
	public Region2D (Color color, int sizeW, int sizeH)
	{
		m_Color = color;
		
		m_SizeW = sizeW;
		m_SizeH = sizeH;	
	}
	
	
	/**
	 * Gets the number of image projection voxels
	 * @return voxel count
	 */
	public int getVoxelCount() 
	{
		return m_VoxelCount;
	}

	
	/**
	 * Sets parameters for drawing region on image
	 * @param regionVoxelData region's binary data
	 * @param minB min point
	 * @param maxB max point
	 * @param aInIv image to box transformation
	 * @param voxSizeX box X size
	 * @param voxSizeY box Y size
	 * @param voxSizeZ box Z size
	 * @param roi3D ROI3D
	 * @param colors region point colors
	 */
	public void setRealisticParameters(byte[] regionVoxelData, double minB[], double maxB[], 
			Matrix4d aInIv, int voxSizeX, int voxSizeY, int voxSizeZ, ROI3D roi3D, 
			int[] colors)
	{
		m_MinB = minB;
		m_MaxB = maxB;		
		
		m_RegionVoxelData = regionVoxelData;		
		m_AInIv = aInIv;
		m_VoxSizeX = voxSizeX;
		m_VoxSizeY = voxSizeY;
		m_VoxSizeZ = voxSizeZ;
		m_ROI3D = roi3D;
		m_Colors = colors;
	}


	/**
	 * ROI3D
	 * @return ROI3D
	 */
	public ROI3D getROI3D()
	{
		return m_ROI3D;
	}


	/**
	 * Draws the region on the image using the region color and binary data
	 * @param g graphics
	 * @param x negative to mirror horizontally
	 * @param y negative to mirror vertically
	 * @param printMode true for print mode
	 * @param colored true when colors are used
	 * @param scale image scale
	 */
	public void drawOnImage(Graphics2D g, int x, int y, boolean printMode, boolean colored, double scale)
	{
		int max_count = 0;
		
		if (printMode) 
		{
			// Print mode ignores the passed scale and uses the panel's print scale.
			scale = SlicePanel.m_PrintScale;
		}
			
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		
		try			
		{		
			// set drawing 
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (!colored)
			{		
				g.setColor(Color.WHITE);
			}
			else
			{
				g.setColor(m_Color);
			}
						
			BufferedImage regionImg = null;
		    int[] reg_pxls = null;
			    
			// get original composite
			Composite composite = g.getComposite();
			AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
			// set alpha composite
			g.setComposite(alpha);
			
			// Alpha 64 of 255 makes region pixels about a quarter opaque; edge pixels later get
			// full alpha.
			int mask_alpha = 64;	
			
			// create semi-transparent color
		    int regColor = mask_alpha<<24 | m_Color.getRGB() & 0xFFFFFF;
			
			// calculate roi image size (BUFFERED IMAGE!!!)
			int minx = Math.max(0, (int) (m_MinB[0] * scale) - 2);
			int miny = Math.max(0, (int) (m_MinB[1] * scale) - 2);
			
			int maxx = (int) (m_MaxB[0] * scale) + 2;
			int maxy = (int) (m_MaxB[1] * scale) + 2;
			
			int width = maxx - minx;
			int height = maxy - miny;
			
			if (width <= 0 || height <= 0)
			{
				return;
			}
			// create new if need
			if (regionImg == null || regionImg.getWidth() != width || regionImg.getHeight() != height) 
			{			
				regionImg = new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);	
	            reg_pxls = ImageTools.getArray24(regionImg);			
			}
			else
			{
	        	// fill witn zeros
				Arrays.fill(reg_pxls, 0);
			}
			
			int pos = 0, x_s = 0, y_s = 0, z_s = 0, pos_x = 0, pos_y = 0, pos_z = 0;
			int byte_num = 0, bit_num = 0;
			float pr_scale1 = (float)(1.0 / scale);
			
			Matrix4f imf = new Matrix4f(m_AInIv);
			Point3f src = new Point3f();
			
			int sliceSize = m_VoxSizeX * m_VoxSizeY;

			// cycle thru all image pixels
			for (y_s = miny; y_s < maxy; y_s++)
			{
	            for (x_s = minx; x_s < maxx; x_s++)
	            {
	            	src.x = x_s * pr_scale1;
	            	src.y = y_s * pr_scale1;
	            	src.z = 0;
	            	
					// The source z is always 0, so only the x, y and translation columns of the
					// matrix are used; each coordinate is truncated toward zero.
					pos_x = (int)(imf.m00*src.x + imf.m01*src.y + imf.m03); // only x
					// skip pixels outside the voxel box
					if( pos_x < 0 || pos_x >= m_VoxSizeX)
						continue;
					
					pos_y = (int)(imf.m10*src.x + imf.m11*src.y + imf.m13); // only y
					if( pos_y < 0 || pos_y >= m_VoxSizeY)
					  	continue;
					
					pos_z = (int)(imf.m20*src.x + imf.m21*src.y + imf.m23); // only z

					if( pos_z < 0 || pos_z >= m_VoxSizeZ) 
						continue;
					
					// Voxels are stored X fastest, then Y, then Z; with a 100x50 box, (3, 2, 1) is
					// 3 + 200 + 5000 = 5203.
					pos = pos_x + pos_y*m_VoxSizeX + sliceSize*pos_z;
				    byte_num = pos >> 3;	
				    bit_num = pos % 8;
					
    				// A zero byte holds no set voxels, so its eight bits are skipped with one
    				// test.
    				if ( m_RegionVoxelData [byte_num] != 0)
    				{
   				        // Bit n of a byte is tested with m_MASK[n], so voxel 0 of each byte is the
   				        // lowest bit; the & 0xFF keeps a set top bit from going negative.
   				        if ( ((m_RegionVoxelData [byte_num]&0xFF) & m_MASK [bit_num]) > 0)
   				        {			            			        	
        					{
			    	        	int rp = (y_s-miny)*(regionImg.getWidth()) + (x_s-minx);
			    	        	
			    	        	// Per-point colors are chosen by box Z slice; slices beyond the
			    	        	// color array fall back to the region color.
			    	        	if (m_Colors != null && pos_z < m_Colors.length)
			    	        	{	        		
			    	        		reg_pxls[rp] = m_Colors[pos_z];
			    	        	}
			    	        	else
			    	        	{	        		
			    	        		reg_pxls[rp] = regColor;
			    	        	}
			    	        	max_count ++;
        					}
   				        }
    				}
	            }
	        }

			// set voxel count
			m_VoxelCount = (int) (max_count / (scale * scale));			
			
			// Must run after the fill so that every neighbour of a pixel is already final.
			markBinaryEdge (reg_pxls, regionImg.getWidth(), regionImg.getHeight());

			// set drawing 
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (x < 0 || y < 0)
			{
				// create sized buff image
				BufferedImage buffImage = ImageTools.createCompatibleImage(regionImg);
		    	// get its graph
		        Graphics2D flipGraph = buffImage.createGraphics();
		        
		        // scale vector
		        double sx = 1.0, sy = 1.0;
		        // position to draw
				int px = minx, py = miny;
				int offsx = 0, offsy = 0;
		        
		    	if (x < 0) 
		    	{ 
		    		sx = -1; // mirror
		    		// When mirrored, the left edge comes from the distance between the box max and
		    		// the far image side, so a box ending at 80 on a 100 wide image starts at 20
		    		// times scale.
		    		px = (int) ((m_SizeW - m_MaxB[0]) * scale);
		    		offsx = buffImage.getWidth();
		    	}
		    	if (y < 0) 
		    	{ 
		    		sy = -1; // mirror
		    		py = (int) ((m_SizeH - m_MaxB[1]) * scale);		    		
		    		offsy = buffImage.getHeight();
		    	}
		    	
		    	// Translating by the full width or height before a -1 scale keeps the flipped
		    	// image inside the buffer.
		    	flipGraph.translate(offsx, offsy);
		    	flipGraph.scale(sx, sy);	        
	        	// if need flip - flip image
		        flipGraph.drawImage(regionImg, 0, 0, null);
		    	// dispose graph
		    	flipGraph.dispose();
		    	// draw into graph
		    	g.drawImage(buffImage, px, py, null);
			}
			else
			{
		    	// not flipped
		    	g.drawImage(regionImg, minx, miny, null);
			}
			
			// Restores the caller's composite; an exception above skips this and the stroke reset.
			g.setComposite(composite);
			
			g.setStroke(new BasicStroke(1.f));
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}

	}


	/**
	 * Marks the binary image edge to draw curve boundary
	 * @param reg_pxls pixel rgb array
	 * @param img_width image width in pixels
	 * @param img_height image height in pixels
	 */
	private void markBinaryEdge(int[] reg_pxls, int img_width, int img_height) 
    {
    	// A set pixel touching an unset pixel in any of its 8 neighbours, or nothing beyond the
    	// border, becomes an edge pixel. Only the alpha is raised to 255 and the RGB is kept, so
    	// edge pixels stay set and later pixels still see them as inside.
    	boolean isOut = false;
        for (int i = 0; i < img_height; i++)
        for (int j = 0; j < img_width; j++)
        {
        	isOut = false;
            int powi = i * img_width + j;
            // only pixels inside the mask are checked
            if ((i >= 0) && (i < img_height) && (j >= 0) && (j < img_width) && (reg_pxls [powi] != 0))
            {
                // check if any of the 8 neighbours is out of mask
                if ((i - 1 >= 0) && (j - 1 >= 0) && (reg_pxls [powi - img_width - 1] == 0))
                    isOut = true;
                else if ((i - 1 >= 0) && (reg_pxls [powi - img_width] == 0))
                    isOut = true;
                else if ((i - 1 >= 0) && (j + 1 < img_width) && (reg_pxls [powi - img_width + 1] == 0))
                    isOut = true;
                else if ((j - 1 >= 0) && (reg_pxls [powi - 1] == 0))
                    isOut = true;
                else if ((j + 1 < img_width) && (reg_pxls [powi + 1] == 0))
                    isOut = true;
                else if ((i + 1 < img_height) && (j - 1 >= 0) && (reg_pxls [powi + img_width - 1] == 0))
                    isOut = true;
                else if ((i + 1 < img_height) && (reg_pxls [powi + img_width] == 0))
                    isOut = true;
                else if ((i + 1 < img_height) && (j + 1 < img_width) && (reg_pxls [powi + img_width + 1] == 0))
                    isOut = true;

                if (isOut)
                {
                	// Keeps the color and forces full alpha to draw the outline.
                	reg_pxls [powi] = (reg_pxls [powi] & 0x00FFFFFF | 0xFF000000);
                }
            }
        }
    }	
}
