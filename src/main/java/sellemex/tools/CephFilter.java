/*
 * Locates a wedge region near the right side of a grayscale image and blends a lookup-table result
 * into the image, with a weight that changes across that wedge, in 8-bit and 16-bit forms. The
 * find methods scan the contiguous pixel buffer in stages. They look first for the right wedge
 * edge, then for a bright area left of it, then for an edge between the two, and write a column
 * pair into wedgePos. The apply methods take such a pair and run a LookupOp built from the shared
 * static tables. They then restore source columns outside the wedge and copy the weighted result
 * into the filtered image.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;

public class CephFilter
{
	/**
	 * Shared tables of 65536 and 256 entries with offset 0; each apply call refills its table
	 * through Lut before building the LookupOp, so the op uses that call's values.
	 */
	static LookupTable m_LookupTable16 = new ShortLookupTable(0,new short[65536]);
	static LookupTable m_LookupTable8 = new ByteLookupTable(0, new byte[256]);

	/**
	 * Returns false and leaves wedgePos untouched when wedgePos has fewer than two slots or a
	 * search stage finds nothing. Rows within 200 of the top and bottom are skipped, so an image
	 * of 400 rows or fewer gives false.
	 */
	public static boolean findCephWedge8(BufferedImage image, int cephWedgeTr, int wedgePos[]){
		if (wedgePos==null || wedgePos.length<2)
			return false;
		
		int nWedgeLeft = -1;
		int nWedgeRight = -1;
		int nEdgeValue = 0;
		Dimension imgSize = new Dimension(image.getWidth(), image.getHeight());
		
		byte buffer[] = ImageTools.getContiguousArray8(image);
		int nBorderDistanceY = 200;
		int nBorderTop = nBorderDistanceY;
		int nBorderBottom = imgSize.height - nBorderDistanceY;
		int nBorderRight = imgSize.width/2;
		int nBorderLeft = imgSize.width - 30;
		int nMinX = nBorderRight;
		int nMinY = 0;
		int offset = 0;
		int offsetNew = 0;
		short iCount = 0;
		short iCountMin = 20;
		int threshold = 2000;
		
		// make sure ceph starts left from border - else might be something different
		// find left wedge edge
		for (int i=nBorderLeft; i>nBorderRight+imgSize.width/4; i--)
		{
			// Walks columns leftwards from width-30 and counts the band rows above threshold in
			// each; the first column with 20 or fewer such rows ends the walk, leaving nBorderLeft
			// at the last column with more.
			iCount = 0;
			offsetNew = nBorderTop*imgSize.width + i;
			
			for (int k=nBorderTop;k<nBorderBottom;k++)
			{
				if ((buffer[offsetNew]& 0xff)>threshold)
					iCount++;
				offsetNew += imgSize.width;
			}
			
			if (iCount<=iCountMin)
				break;
			nBorderLeft = i;
		}

		// Per row, scans leftwards to just past three quarters of the width for a column whose
		// pixel 10 columns to the left is brighter by more than cephWedgeTr in this row and the
		// next two. With cephWedgeTr 30, pixels 90 and 140 qualify (50 > 30). Only a hit right of
		// all earlier hits is kept, so nWedgeRight ends as the rightmost step over all rows.
		for (int k=nBorderTop;k<nBorderBottom;k++)
		{
			offset = k*imgSize.width + nBorderLeft;
			for (int i=nBorderLeft; i>nBorderRight+imgSize.width/4; i--, offset--)
			{
				int v1 = buffer[offset]& 0xff ;
				int v2 = buffer[offset+imgSize.width]& 0xff ;
				int v3 = buffer[offset+2*imgSize.width]& 0xff ;
				int v4 = buffer[offset-10]& 0xff ;
				int v5 = buffer[offset-10+imgSize.width]& 0xff ;
				int v6 = buffer[offset-10+2*imgSize.width]& 0xff ;
				if ((v4-v1)>cephWedgeTr)
				{
					if ((v5-v2)>cephWedgeTr)
					{
						if ((v6-v3)>cephWedgeTr)
						{
							if (i>nMinX)
							{
								nMinX = i;
								nMinY = k;
								nWedgeRight = i;
								// Darker-side value at the right edge; the later edge test
								// requires the inner side to exceed it by more than cephWedgeTr.
								nEdgeValue = buffer[offset]& 0xff ;
								break;
							}
						}
					}
				}
			}
		}
		if (nWedgeRight < 0){
			return false;
		}
	
		// find left border of ceph image
		nBorderRight = nWedgeRight - 20;
		// The second window ends 20 columns left of the edge, spans a third of the width leftwards
		// with its left end clamped at 5, and covers the lower half down to 200 rows above the
		// bottom. For width 1200 and nWedgeRight 1000 it spans columns 580 to 980.
		nBorderLeft = nBorderRight - imgSize.width/3;
		if (nBorderLeft<5)
		{
			nBorderLeft=5;
		}
		nBorderTop=imgSize.height/2;
		nBorderBottom=imgSize.height-nBorderDistanceY;
		nMinX = nBorderLeft;

		final Rectangle rect = new Rectangle();
		rect.x = nBorderLeft;
		rect.y = nBorderTop;
		rect.width = nBorderRight - nBorderLeft;
		rect.height = nBorderBottom - nBorderTop;
		// The threshold is 70 % of element 1 of the region statistics, truncated, so 200 gives
		// about 140.
		final int [] newWeightedSpread =  ImageStatistics.getMinMaxROI(buffer, imgSize, rect);
		double nLow = newWeightedSpread[1];
		nLow *= 0.7;
		threshold = (short) nLow;
		nMinY = -1;
		nWedgeLeft = -1;
		
		// Per row, scans leftwards for a column where that pixel and the pixels 5 columns left, in
		// this row and two rows above and below, all exceed the threshold. The rightmost hit over
		// all rows sets nWedgeLeft, and its row becomes nMinY.
		for (int k=nBorderTop;k<nBorderBottom;k++)
		{
			offset = k*imgSize.width + nBorderRight;
			for (int i=nBorderRight; i>nBorderLeft; i--, offset--)
			{
				int v1 = buffer[offset]& 0xff ;
				int v2 = buffer[offset-5]& 0xff ;
				int v3 = buffer[offset-5-2*imgSize.width]& 0xff ;
				int v4 = buffer[offset-5+2*imgSize.width]& 0xff ;
				if (v1>threshold && v2>threshold && v3>threshold && v4>threshold)
				{
					if (i>nMinX)
					{
						nMinX = i;
						nWedgeLeft = i;
						nMinY = k;
						break;
					}
				}
			}
		}
		if (nWedgeLeft<0)
		{
			return false;
}
		// find border ceph-wedge
		boolean bEdgeFound=false;
		// Moves right along row nMinY for a column that is brighter than the pixel 10 columns to
		// its right by more than cephWedgeTr, while that right pixel still exceeds nEdgeValue by
		// more than cephWedgeTr. If no column matches, nWedgeLeft keeps the bright-area column.
		offset = nMinY*imgSize.width + nMinX;
		for (int i=nMinX; i<nBorderRight; i++, offset++)
		{
			
			int v1 = buffer[offset]& 0xff ;
			int v2 = buffer[offset+10]& 0xff ;
			if ((v1-v2)>cephWedgeTr)
			{
				if ((v2-nEdgeValue)>cephWedgeTr)
				{
					{
						nMinX = i;
						nWedgeLeft = i;
						bEdgeFound=true;
						break;
					}
				}
			}
		}						
		
		if (bEdgeFound)
		{
			// try to find end edge of a notch
			int iStart = nMinX;
			// Extends nWedgeLeft right by up to 10 columns while each pixel is at most 5 above its
			// right neighbour, stopping at the first larger drop.
			offset = nMinY*imgSize.width + iStart;
			offsetNew = offset;
			int val1, val2;
			for (int k=iStart;k<iStart+10;k++,offsetNew++)
			{
				val1 = buffer[offsetNew] & 0xff;
				val2 = buffer[offsetNew+1] & 0xff;
				if ( (val1-val2)<=5)
				{
					int nPos = k;
					nWedgeLeft = k;
				}
				else
					break;
			}
		}
				
		// Mirrors nWedgeLeft away from the right edge by their distance, with no clamping: left
		// 700 and right 1000 give 400 and 1000.
		wedgePos[0] = nWedgeLeft-(nWedgeRight-nWedgeLeft);
		wedgePos[1] = nWedgeRight;
		
		return true;
	}
	
	
	/**
	 * Writes the blended result into the image returned by the lookup filter, so imageFilled must
	 * be null or match the source layout; returns that image, a new one when imageFilled is null.
	 */
	public static BufferedImage cephWedgeApplyWithLevels8(BufferedImage image, BufferedImage imageFilled,  int cephXLeft,  int cephXRight, double wedgeLevelHigh, boolean bEnableFullAtTop ){

		Dimension imgSize = new Dimension(image.getWidth(), image.getHeight());
		byte buffer[] = ImageTools.getContiguousArray8(image);
		// The lookup output supplies candidate values; below, only its increases over the source
		// are blended in.
		Lut.calcLut8(m_LookupTable8, false,  0,  255, wedgeLevelHigh );
		final LookupOp lookup= new LookupOp(m_LookupTable8, null);

		BufferedImage filledBuffImage = lookup.filter(image, imageFilled);
		final byte enhBuffer[] = ImageTools.getContiguousArray8(filledBuffImage);

		double wedgeLevelHighFactor = 0.0;
		double wedgeLevelLowFactor = 0.0;
		// Phase one restores source pixels right of cephXRight when bEnableFullAtTop is set, and
		// otherwise left of cephXLeft.
		int xstart = (bEnableFullAtTop)?(cephXRight):(0);
		int xend = (bEnableFullAtTop)?(imgSize.width):(cephXLeft);
		
		// no correction of pixels outside the ceph wedge
		for (int j=xstart; j<xend; j++){
			int offset = j;
			for (int i=0; i<imgSize.height; i++)	{
				enhBuffer[offset] = buffer[offset];
				offset += imgSize.width;
			}
		}
		// Phase two walks outward from the wedge start: leftwards from cephXRight down to column 1
		// when bEnableFullAtTop is set, otherwise rightwards from cephXLeft to the last column.
		xstart = (bEnableFullAtTop)?(cephXRight):(cephXLeft);
		xend = (bEnableFullAtTop)?(0):(imgSize.width);
		int xinc = (bEnableFullAtTop)?(-1):(1);
		double expValue2 = Math.exp(1.0);
		double wedgeSize = cephXRight - cephXLeft;
		for (int j=xstart; j!=xend; j+=xinc){
			int offset = j;			
			// Inside the wedge, f runs linearly from 1 at the start column to 0 at the far edge,
			// and the low factor 1-exp(-e(1-f)) goes from 0 through about 0.74 at f=0.5 to about
			// 0.93. Columns past the wedge keep the last computed factor.
			if ((!bEnableFullAtTop && j<=cephXRight) ||	(bEnableFullAtTop && j<=cephXRight && j>=cephXLeft)	){
				if (bEnableFullAtTop)
					wedgeLevelHighFactor=1.0-(cephXRight-j)/wedgeSize;
					else
						wedgeLevelHighFactor = (cephXRight-j)/wedgeSize;
				wedgeLevelLowFactor =  (1.0-Math.exp(-(expValue2 - wedgeLevelHighFactor*expValue2)) );
			}			
			for (int i=0; i<imgSize.height; i++)	{
				// A positive gain of the lookup value over the source is added, scaled by the
				// factor and clamped at 255; for source 100, lookup 160 and factor 0.743 the
				// result is 100+44=144.
				int pixNew = buffer[offset]& 0xff;
				int pixOld = (enhBuffer[offset]& 0xff)  - pixNew;
				if (pixOld>0)	{
					pixNew += (int)(wedgeLevelLowFactor*pixOld);
					if (pixNew<=255)
						enhBuffer[offset] = (byte)pixNew;
					else
						enhBuffer[offset] = (byte)255;
				}
				else
					enhBuffer[offset] = (byte)pixNew;
				
				offset += imgSize.width;
			}
		}
		// create image with the buffer
		final BufferedImage img =ImageTools.createGrayscaleImage(imgSize.width,  imgSize.height, enhBuffer);
		ImageTools.copyImageData8(img,  filledBuffImage);
		return filledBuffImage;
	}
	
	/**
	 * Runs the same staged search as the 8-bit form, but compares the samples as signed shorts
	 * without masking.
	 */
	public static boolean findCephWedge16(BufferedImage image, int cephWedgeTr, int wedgePos[]){
		if (wedgePos==null || wedgePos.length<2)
			return false;
		
		int nWedgeLeft = -1;
		int nWedgeRight = -1;
		int nEdgeValue = 0;
		Dimension imgSize = new Dimension(image.getWidth(), image.getHeight());
		
		short buffer[] = ImageTools.getContiguousArray16(image);
		int nBorderDistanceY = 200;
		int nBorderTop = nBorderDistanceY;
		int nBorderBottom = imgSize.height - nBorderDistanceY;
		int nBorderRight = imgSize.width/2;
		int nBorderLeft = imgSize.width - 30;
		int nMinX = nBorderRight;
		int nMinY = 0;
		int offset = 0;
		int offsetNew = 0;
		short iCount = 0;
		short iCountMin = 20;
		int threshold = 2000;
		
		// make sure ceph starts left from border - else might be something different
		// find left wedge edge
		for (int i=nBorderLeft; i>nBorderRight+imgSize.width/4; i--)
		{
			iCount = 0;
			offsetNew = nBorderTop*imgSize.width + i;
			
			for (int k=nBorderTop;k<nBorderBottom;k++)
			{
				if (buffer[offsetNew]>threshold)
					iCount++;
				offsetNew += imgSize.width;
			}
			
			if (iCount<=iCountMin)
				break;
			nBorderLeft = i;
		}

		for (int k=nBorderTop;k<nBorderBottom;k++)
		{
			offset = k*imgSize.width + nBorderLeft;
			for (int i=nBorderLeft; i>nBorderRight+imgSize.width/4; i--, offset--)
			{
				short v1 = buffer[offset];
				short v2 = buffer[offset+imgSize.width];
				short v3 = buffer[offset+2*imgSize.width];
				short v4 = buffer[offset-10];
				short v5 = buffer[offset-10+imgSize.width];
				short v6 = buffer[offset-10+2*imgSize.width];
				if ((v4-v1)>cephWedgeTr)
				{
					if ((v5-v2)>cephWedgeTr)
					{
						if ((v6-v3)>cephWedgeTr)
						{
							if (i>nMinX)
							{
								nMinX = i;
								nMinY = k;
								nWedgeRight = i;
								nEdgeValue = buffer[offset];
								break;
							}
						}
					}
				}
			}
		}
		if (nWedgeRight < 0){
			return false;
		}
	
		// find left border of ceph image
		nBorderRight = nWedgeRight - 20;
		nBorderLeft = nBorderRight - imgSize.width/3;
		if (nBorderLeft<5)
		{
			nBorderLeft=5;
		}
		nBorderTop=imgSize.height/2;
		nBorderBottom=imgSize.height-nBorderDistanceY;
		nMinX = nBorderLeft;

		final Rectangle rect = new Rectangle();
		rect.x = nBorderLeft;
		rect.y = nBorderTop;
		rect.width = nBorderRight - nBorderLeft;
		rect.height = nBorderBottom - nBorderTop;
		final int [] newWeightedSpread =  ImageStatistics.getMinMaxROI(buffer, imgSize, rect);
		double nLow = newWeightedSpread[1];
		nLow *= 0.7;
		threshold = (short) nLow;
		nMinY = -1;
		nWedgeLeft = -1;
		
		for (int k=nBorderTop;k<nBorderBottom;k++)
		{
			offset = k*imgSize.width + nBorderRight;
			for (int i=nBorderRight; i>nBorderLeft; i--, offset--)
			{
				short v1 = buffer[offset];
				short v2 = buffer[offset-5];
				short v3 = buffer[offset-5-2*imgSize.width];
				short v4 = buffer[offset-5+2*imgSize.width];
				if (v1>threshold && v2>threshold && v3>threshold && v4>threshold)
				{
					if (i>nMinX)
					{
						nMinX = i;
						nWedgeLeft = i;
						nMinY = k;
						break;
					}
				}
			}
		}
		if (nWedgeLeft<0)
		{
			return false;
}
		// find border ceph-wedge
		boolean bEdgeFound=false;
		offset = nMinY*imgSize.width + nMinX;
		for (int i=nMinX; i<nBorderRight; i++, offset++)
		{
			
			short v1 = buffer[offset];
			short v2 = buffer[offset+10];
			if ((v1-v2)>cephWedgeTr)
			{
				if ((v2-nEdgeValue)>cephWedgeTr)
				{
					{
						nMinX = i;
						nWedgeLeft = i;
						bEdgeFound=true;
						break;
					}
				}
			}
		}						
		
		if (bEdgeFound)
		{
			// try to find end edge of a notch
			int iStart = nMinX;
			offset = nMinY*imgSize.width + iStart;
			offsetNew = offset;
			short val1, val2;
			for (int k=iStart;k<iStart+10;k++,offsetNew++)
			{
				val1 = buffer[offsetNew] ;
				val2 = buffer[offsetNew+1] ;
				if ( (val1-val2)<=5)
				{
					int nPos = k;
					nWedgeLeft = k;
				}
				else
					break;
			}
		}
				
		wedgePos[0] = nWedgeLeft-(nWedgeRight-nWedgeLeft);
		wedgePos[1] = nWedgeRight;
		
		return true;
	}
	
	
	/**
	 * Blends like the 8-bit form, but with a table over 0..4095 and results clamped at 4095. It
	 * clamps column bounds to the image and builds the result through an unsigned-short raster.
	 */
	public static BufferedImage cephWedgeApplyWithLevels16(BufferedImage image, BufferedImage imageFilled,  int cephXLeft,  int cephXRight, double wedgeLevelHigh, boolean bEnableFullAtTop ){

		Dimension imgSize = new Dimension(image.getWidth(), image.getHeight());
		short buffer[] = ImageTools.getContiguousArray16(image);
		Lut.calcLut(m_LookupTable16, false,  0,  4095, wedgeLevelHigh, 4095 );
		final LookupOp lookup= new LookupOp(m_LookupTable16, null);

		BufferedImage filledBuffImage = lookup.filter(image, imageFilled);
		final short enhBuffer[] = ImageTools.getContiguousArray16(filledBuffImage);
		
		int pre = ImageTools.getScanlineStride(image);
		int pre2 = ImageTools.getScanlineStride(filledBuffImage);
		// Blending by offset needs both buffers laid out alike, so a stride mismatch redraws the
		// source into a compatible image and re-reads its buffer.
		if (pre!=pre2){
			System.out.println("CephFilter:cephWedgeApplyWithLevels16:source and destination images have different scan line strides:src:"+pre+":dst:"+pre2);
			BufferedImage img2 = ImageTools.createCompatibleImage(image, imgSize.width, imgSize.height);
			Graphics2D g2d = img2.createGraphics();
			g2d.drawImage(image, 0,0,null);
			g2d.dispose();
			buffer = ImageTools.getContiguousArray16(img2);
			image = img2;
			int pre3 = ImageTools.getScanlineStride(image);
			int pre4 = ImageTools.getScanlineStride(filledBuffImage);
			System.out.println("CephFilter:cephWedgeApplyWithLevels16:new strides:src:"+pre3+":dst:"+pre4);
		}
		
		double wedgeLevelHighFactor = 0.0;
		double wedgeLevelLowFactor = 0.0;
		int xstart = (bEnableFullAtTop)?(cephXRight):(0);
		int xend = (bEnableFullAtTop)?(imgSize.width):(cephXLeft);
		
		// no correction of pixels outside the ceph wedge
		System.out.println("startX:"+xstart+":stopX:"+xend+":image width:"+imgSize.width+":image height:"+imgSize.height+":wedgeRight:"+cephXRight+":wedgeLeft:"+cephXLeft+":left:"+bEnableFullAtTop);
		// These ifs run one after another: the start is clamped to 0..width-1 and the end to
		// 0..width.
		if (xstart>=imgSize.width)
			xstart=imgSize.width-1;
			if (xstart<0)
				xstart=0;
				if (xend>imgSize.width)
					xend=imgSize.width;
					if (xend<0)
						xend=0;
						for (int j=xstart; j<xend; j++){
							int offset = j;
							for (int i=0; i<imgSize.height; i++)	{
								enhBuffer[offset] = buffer[offset];
								offset += imgSize.width;
							}
						}
		xstart = (bEnableFullAtTop)?(cephXRight):(cephXLeft);
		xend = (bEnableFullAtTop)?(0):(imgSize.width);
		int xinc = (bEnableFullAtTop)?(-1):(1);
		if (xstart>=imgSize.width)
			xstart=imgSize.width-1;
			if (xstart<0)
				xstart=0;
				if (xend>imgSize.width)
					xend=imgSize.width;
					if (xend<0)
						xend=0;
		double expValue2 = Math.exp(1.0);
		double wedgeSize = cephXRight - cephXLeft;
		for (int j=xstart; j!=xend; j+=xinc){
			int offset = j;			
			if ((!bEnableFullAtTop && j<=cephXRight) ||	(bEnableFullAtTop && j<=cephXRight && j>=cephXLeft)	){
				if (bEnableFullAtTop)
					wedgeLevelHighFactor=1.0-(cephXRight-j)/wedgeSize;
					else
						wedgeLevelHighFactor = (cephXRight-j)/wedgeSize;
				wedgeLevelLowFactor =  (1.0-Math.exp(-(expValue2 - wedgeLevelHighFactor*expValue2)) );
			}			
			for (int i=0; i<imgSize.height; i++)	{
				// For source 1000, lookup 2000 and factor 0.5 the stored value is 1500; the sum is
				// stored first and then limited to 4095.
				int pixNew = buffer[offset]& 0xffff;
				int pixOld = enhBuffer[offset] - buffer[offset];
				if (pixOld>0)	{
					pixNew += (short)(wedgeLevelLowFactor*pixOld);
					enhBuffer[offset] = (short)pixNew;
					if (enhBuffer[offset]>4095)
						enhBuffer[offset]=4095;
				}
				else
					enhBuffer[offset] = (short)pixNew;
				
				offset += imgSize.width;
			}
		}
		
		// create image with the buffer
		final DataBufferUShort dbus = new DataBufferUShort(enhBuffer,  imgSize.width*imgSize.height, 0);
		
		final int bankNum = dbus.getNumBanks();
		int [] bandMasks =new int []{65535};
		
		final WritableRaster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_USHORT, imgSize.width, imgSize.height, bankNum),dbus,null);
		
		final BufferedImage img = new BufferedImage(image.getColorModel(), raster, 	false,	null) ;
		
		ImageTools.copyImageData16(img,  filledBuffImage);
		return filledBuffImage;
	}
}
