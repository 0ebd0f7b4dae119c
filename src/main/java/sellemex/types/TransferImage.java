/*
 * Captures the pixel data and the colour and sample model parameters of a BufferedImage in
 * serializable fields, so that an equivalent image can be rebuilt after transfer. The constructor
 * takes the raster's data buffer banks, the colour space type, the colour model kind with its
 * masks or palette, and the sample model layout. getAsBufferedImage reverses this: it builds a
 * data buffer, a colour space, a colour model and a raster from those fields, then wraps them in a
 * new image. Only byte, unsigned short and int buffers are captured; for any other data type every
 * array stays null and getAsBufferedImage returns null.
 */
package sellemex.types;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.Serializable;

/**
 * This class supports transfer of <code>BufferedImage</code> instances,
 * by providing a similar but serializable image.
 * <br>
 * The parameters of the original image are stored in member variables and
 * methods, allowing for a (theoretically) exactly equal reconstruction of the
 * image on the receiver side.
 */
public class TransferImage implements Serializable
{
	private static final long serialVersionUID = -1155692974638378904L;

	/**
	 * Private, so outside code can create instances only from a BufferedImage.
	 */
	private TransferImage()
	{
	}

	/**
	 * The stored arrays are the data buffer's own bank arrays, not copies, so changes made to the
	 * source image before serialization show up in the transfer.
	 */
	public TransferImage(BufferedImage image)
	{
		// Width and height start at zero so that an early return for an unsupported data type
		// leaves an empty, unrebuildable instance.
		m_bArr	= null;
		m_sArr	= null;
		m_nWidth	= 0;
		m_nHeight	= 0;
		WritableRaster raster	= image.getRaster();
		// A raster with a non-zero sample model translation, such as a child raster of a subimage,
		// reads its pixels from an offset inside a larger buffer. Copying it into a fresh
		// compatible raster gives data that starts at the origin, so the recorded strides and
		// offsets describe the buffer from its first element.
		if (raster.getSampleModelTranslateX() != 0 || raster.getSampleModelTranslateY() != 0)
		{
			WritableRaster copy	= raster.createCompatibleWritableRaster();
			copy.setRect(raster);
			raster	= copy;
		}
		DataBuffer db			= raster.getDataBuffer();
		m_nDataType	= db.getDataType();
		m_nBanks		= db.getNumBanks();

		ColorModel colorModel	= image.getColorModel();
		ColorSpace colorSpace	= colorModel.getColorSpace();
		m_nColorSpaceType	= colorSpace.getType();
		// The sRGB flag only matters for RGB spaces; on rebuild every other space type is mapped
		// to gray.
		if (m_nColorSpaceType == ColorSpace.TYPE_RGB)
			m_bIs_sRGB	= colorSpace.isCS_sRGB();
		else
			m_bIs_sRGB	= false;
		m_bDirectColorModel	= colorModel instanceof DirectColorModel;
		// The component sizes are summed later to get the pixel bit count of a direct colour
		// model, for example 8, 8, 8 and 8 give 32.
		m_ComponentSize	= colorModel.getComponentSize();
		if (m_bDirectColorModel)
		{
			m_AlphaMask	= ((DirectColorModel) colorModel).getAlphaMask();
			m_RedMask	= ((DirectColorModel) colorModel).getRedMask();
			m_GreenMask	= ((DirectColorModel) colorModel).getGreenMask();
			m_BlueMask	= ((DirectColorModel) colorModel).getBlueMask();
		}
		m_bHasAlpha	= colorModel.hasAlpha();
		m_bIsAlphaPremultiplied	= colorModel.isAlphaPremultiplied();
		if (colorModel instanceof IndexColorModel)
		{
			// The palette array is sized to the map size and filled with ARGB entries; the pixel
			// size is recorded only for indexed models.
			m_Palette	= new int[((IndexColorModel) colorModel).getMapSize()];
			((IndexColorModel) colorModel).getRGBs(m_Palette);
			m_nPixelSize	= colorModel.getPixelSize();
		}

		// Each branch keeps one array reference per bank, so a single-bank buffer gives an outer
		// array of length 1.
		if (m_nDataType == DataBuffer.TYPE_BYTE)		// Byte
		{
			DataBufferByte dbb	= (DataBufferByte) db;
			m_bArr	= new byte[m_nBanks][];
			for (int nBd = 0; nBd < m_nBanks; nBd++)
			{
				m_bArr[nBd]	= dbb.getData(nBd);
			}
		}
		else
		if (m_nDataType == DataBuffer.TYPE_USHORT)		// Ushort
		{
			DataBufferUShort dbus	= (DataBufferUShort) db;
			m_sArr	= new short[m_nBanks][];
			for (int nBd = 0; nBd < m_nBanks; nBd++)
			{
				m_sArr[nBd]	= dbus.getData(nBd);
			}
		}
		else
		if (m_nDataType == DataBuffer.TYPE_INT)
		{
			DataBufferInt dbi	= (DataBufferInt) db;
			m_iArr	= new int[m_nBanks][];
			for (int nBd = 0; nBd < m_nBanks; nBd++)
			{
				m_iArr[nBd]	= dbi.getData(nBd);
			}
		}
		else
		{
			// Float, double and signed short buffers end here with no pixel data and no layout
			// recorded.
			return;
		}
		m_nWidth		= raster.getWidth();
		m_nHeight	= raster.getHeight();
		SampleModel sm	= raster.getSampleModel();
		// Pixel interleaved models are flagged so they can be rebuilt with
		// Raster.createInterleavedRaster; other component models keep their offsets and strides
		// but are rebuilt as a generic ComponentSampleModel.
		if (sm instanceof ComponentSampleModel)
		{
			ComponentSampleModel csm	= (ComponentSampleModel) sm;
			m_BandOffsets	= csm.getBandOffsets();
			m_nPixelStride	= csm.getPixelStride();
			m_nScanlineStride	= csm.getScanlineStride();
			m_bIsPixelInterleaved	= sm instanceof PixelInterleavedSampleModel;
		}
		else
		if (sm instanceof SinglePixelPackedSampleModel)
		{
			m_bSinglePixelPackedSampleModel	= true;
			m_nScanlineStride	= ((SinglePixelPackedSampleModel) sm).getScanlineStride();
			// One mask per band; a packed ARGB int layout gives four masks.
			m_BitMasks	= ((SinglePixelPackedSampleModel) sm).getBitMasks();
		}
		else
		if (sm instanceof MultiPixelPackedSampleModel)
		{
			// Packed pixels of one, two or four bits; the pixel stride holds the bits per pixel.
			m_bMultiPixelPackedSampleModel	= true;
			m_nPixelStride	= ((MultiPixelPackedSampleModel) sm).getPixelBitStride();
			m_nScanlineStride	= ((MultiPixelPackedSampleModel) sm).getScanlineStride();
		}
		else
		{
			// A sample model that is neither component nor packed is rebuilt as one
			// band with a pixel stride of 1 and a scanline stride equal to the width. A
			// 640-pixel-wide raster gets a stride of 640.
			m_nPixelStride				= 1;
			m_nScanlineStride			= m_nWidth;
			m_BandOffsets	= new int[1];
			m_BandOffsets[0]= 0;
			m_bIsPixelInterleaved	= false;
		}
	}

	/**
	 * Returns null when no pixel data was captured. Otherwise it builds the data buffer, then the
	 * colour space, colour model and raster, and finally the image, which is redrawn for RGB
	 * spaces.
	 */
	public BufferedImage getAsBufferedImage()
	{
		if ((m_bArr == null) &&
			 (m_sArr == null) &&
			 (m_iArr == null))
			return null;

		DataBuffer dbAll	= null;
		if (m_nDataType == DataBuffer.TYPE_BYTE)// Byte
		{
			if (m_bArr == null)
				return null;
			// The bank size is taken from the first bank and applied to every bank.
			dbAll	= new DataBufferByte(m_bArr, m_bArr[0].length);
		}
		else
		if (m_nDataType == DataBuffer.TYPE_USHORT  ||
			 m_nDataType == DataBuffer.TYPE_SHORT)						// Ushort
		{
			if (m_sArr == null)
				return null;
			dbAll	= new DataBufferUShort(m_sArr, m_sArr[0].length);
		}
		else
		if (m_nDataType == DataBuffer.TYPE_INT)						// Int
		{
			if (m_iArr == null)
				return null;
			dbAll	= new DataBufferInt(m_iArr, m_iArr[0].length);
		}
		if (dbAll == null)
			return null;

		GraphicsEnvironment ge	= null;

		ColorSpace CS	= null;
		// RGB spaces come back as sRGB or linear RGB according to the stored flag; any other space
		// type comes back as gray.
		if (m_nColorSpaceType == ColorSpace.TYPE_RGB)
		{
			if (m_bIs_sRGB)
			{
				CS	= ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
			else
			{
				CS	= ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
			}
		}
		else
		{
			CS	= ColorSpace.getInstance(ColorSpace.CS_GRAY);
		}
		ColorModel realCM	= null;
		if (m_bDirectColorModel)
		{
			int nBits	= 0;
			for (int nIndex = 0; nIndex < m_ComponentSize.length; nIndex++)
				nBits	+= m_ComponentSize[nIndex];
			// The mask order given to DirectColorModel is red, green, blue, then alpha.
			realCM	= new DirectColorModel(CS, nBits,
											m_RedMask,
											m_GreenMask,
											m_BlueMask,
											m_AlphaMask,
											m_bIsAlphaPremultiplied,
											m_nDataType);
		}
		else
		if (m_Palette != null)
		{
			// A transparent index of -1 marks no palette entry as transparent, and the palette is
			// read from its start.
			realCM	= new IndexColorModel(m_nPixelSize, m_Palette.length, m_Palette, 0, m_bHasAlpha, -1, m_nDataType);
		}
		else
		{
			realCM	= new ComponentColorModel(CS,
														 m_bHasAlpha,
														 m_bIsAlphaPremultiplied,
														 Transparency.OPAQUE,
														 m_nDataType);
		}
		WritableRaster realRaster	= null;
		// The constructor sets at most one of these layout flags, so the branches are checked in
		// turn and the generic component model is the fallback.
		if (m_bIsPixelInterleaved)
		{
			realRaster	= Raster.createInterleavedRaster(dbAll,
																	  m_nWidth,
																	  m_nHeight,
																	  m_nScanlineStride,
																	  m_nPixelStride,
																	  m_BandOffsets,
																	  new Point(0, 0));
		}
		else
		if (m_bSinglePixelPackedSampleModel)
		{
			SinglePixelPackedSampleModel sppsm
				= new SinglePixelPackedSampleModel(m_nDataType,
																m_nWidth,
																m_nHeight,
																m_nScanlineStride,
																m_BitMasks);
			realRaster	= Raster.createWritableRaster(sppsm,
																	dbAll,
																	new Point(0, 0));
		}
		else
		if (m_bMultiPixelPackedSampleModel)
		{
			// The bit stride recorded in m_nPixelStride is passed as the bits per pixel, and the
			// data bit offset is 0.
			realRaster	= Raster.createWritableRaster(new MultiPixelPackedSampleModel(m_nDataType,
																								  m_nWidth,
																								  m_nHeight,
																								  m_nPixelStride,
																								  m_nScanlineStride,
																								  0),
																		 dbAll,
																		 new Point(0, 0));
		}
		else
		{
			realRaster	= Raster.createWritableRaster(new ComponentSampleModel(m_nDataType,
																							 m_nWidth,
																							 m_nHeight,
																							 m_nPixelStride,
																							 m_nScanlineStride,
																							 m_BandOffsets),
																		 dbAll,
																		 new Point(0, 0));
		}
		// The image is created with no properties table.
		BufferedImage resultImage = new BufferedImage(realCM,
																   realRaster,
																	m_bIsAlphaPremultiplied,
																	null);
		// For RGB spaces the rebuilt image is drawn onto a new TYPE_INT_RGB image, which drops any
		// alpha channel; in a headless environment the rebuilt image is returned without that
		// conversion.
		if (m_nColorSpaceType == ColorSpace.TYPE_RGB)
		{
			ge	= GraphicsEnvironment.getLocalGraphicsEnvironment();
			if (GraphicsEnvironment.isHeadless())
				return resultImage;
			ge.getDefaultScreenDevice().getDefaultConfiguration();
			BufferedImage image = new BufferedImage(resultImage.getWidth(), 
																 resultImage.getHeight(),
																 BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.drawImage(resultImage, 0, 0, null);
			g.dispose();		  
			return image;
		}
		else
		{
			return resultImage;
		}
	}


	/**
	 * Returns the stored bank arrays themselves, or null unless the source buffer held bytes.
	 */
	public byte[][] getByteArrays()
	{
		return m_bArr;
	}

	public int[] getBandOffsets()
	{
		return m_BandOffsets;
	}
	public int getPixelStride()
	{
		return m_nPixelStride;
	}
	public int getScanlineStride()
	{
		return m_nScanlineStride;
	}
	private byte[][] m_bArr;
	private short[][] m_sArr;
	private int[][] m_iArr;
	private int m_nDataType;
	private int m_nWidth;
	private int	m_nHeight;
	private int m_nBanks;
	private int m_nColorSpaceType;
	private boolean m_bIs_sRGB;
	private boolean m_bDirectColorModel;
	private int m_AlphaMask;
	private int m_RedMask;
	private int m_GreenMask;
	private int m_BlueMask;
	private int m_ComponentSize[];
	private boolean m_bHasAlpha;
	private boolean m_bIsAlphaPremultiplied;
	private int m_nPixelStride;
	private int m_nScanlineStride;
	private int[] m_BandOffsets;
	private int m_BitMasks[];
	private boolean m_bIsPixelInterleaved;
	private boolean m_bSinglePixelPackedSampleModel;
	private boolean m_bMultiPixelPackedSampleModel;
	/** ARGB entries of an index colour model, else null */
	private int[] m_Palette;
	private int m_nPixelSize;
}
