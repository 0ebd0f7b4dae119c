/*
 * Turns a stack of 16-bit sample slices into three stacks of texture slice images, one per axis,
 * for drawing a volume, and builds a box outline of its extent. setRawData takes the raw slices
 * and picks texture sizes from a quality level. It averages blocks of samples down by a render
 * factor into m_templateData, then updateData maps each sample through the context's lookup table
 * and writes each value at or above the threshold straight into the backing bytes of the gray or
 * ABGR slice images. update is polled afterwards: it reads the false-colour flag, both threshold
 * attributes and the lookup-updated flag from the Context, rebuilds only when one of them calls
 * for it, and returns editId so a caller can tell a rebuild happened. The settingRawData and
 * updatingData flags are read by resetData, which waits on them before it drops the data.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.media.j3d.LineArray;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.IntAttr;
import torrotor.ui.Levels3dDlg;

public class Volume
{
	// slice stack index per axis
	private static final int X_AXIS = 0, Y_AXIS = 1, Z_AXIS = 2;

	Context context;
	boolean tFlip = true;

	IntAttr m_ThresholdAttr, m_Threshold2Attr;

	String filename = null;
	/**
	 * The thresholds last applied; update compares the attribute values with these to decide
	 * whether to rebuild.
	 */
	int m_Threshold = 0, m_Threshold2 = 0;
	int xDim = 0, yDim = 0, zDim = 0;
	/**
	 * Bounds in downsampled voxels; setRawData sets them to 0 and the full dimensions.
	 */
	int xMin, xMax, yMin, yMax, zMin, zMax;
	double xSpace, ySpace, zSpace;
	int xTexSize, yTexSize, zTexSize;
	protected float xTexGenScale, yTexGenScale, zTexGenScale;

	Point3d minCoord = new Point3d(), maxCoord = new Point3d();
	/**
	 * Added to the z of every box corner in setRawData.
	 */
	double zBumb = 0, zBumb2 = 0;

	/**
	 * Box corners: indices 0-3 lie at minimum x and 4-7 at maximum x; 0, 1, 4 and 5 at minimum y;
	 * 0, 3, 4 and 7 at minimum z.
	 */
	Point3d[] voiPts = new Point3d[8];
	/**
	 * Twelve edges as consecutive vertex pairs; the entries are the voiPts objects themselves, so
	 * moving a corner moves every edge that uses it once updateVoiShape pushes the points again.
	 */
	Point3d[] lineCoords = new Point3d[24];
	LineArray lineArray;

	/**
	 * Set to -1 when buffers or data are rebuilt from scratch and incremented at the end of each
	 * updateData, so the first rebuild after such a reset yields 0.
	 */
	int editId = 0;
	Point3d initViewPt = new Point3d();

	/**
	 * Indexed [axis][slice]; the dataBuffer arrays at the same indices are the backing bytes of
	 * these images, so writing them changes the images directly.
	 */
	protected BufferedImage[][] bufferedImage = new BufferedImage[3][];
	protected byte[][][] dataBuffer = new byte[3][][];
	protected BufferedImage[][] bufferedImageRGBA = new BufferedImage[3][];
	protected byte[][][] dataBufferRGBA = new byte[3][][];
	/**
	 * Layout [z][y * xDim + x] in downsampled voxels; when a factor of 1 triggers a reallocation
	 * it is the caller's array itself.
	 */
	short[][] m_templateData;
	boolean[] m_NullZs, m_NullYs, m_NullXs;
	/**
	 * Map a clamped sample value to a display level; the gray loops use that level unmasked as a
	 * histogram index, so entries must lie in 0..255 there.
	 */
	int[] m_LookupTable, m_ColorLookupTable;
	int m_OldThreshold2 = -1;
	int[] m_PseudoLookup = new int[256];
	/**
	 * Red, green and blue bytes of m_PseudoLookup for each of the 256 display levels.
	 */
	byte[][] m_PseudoLookupByte3 = new byte[256][3];
	int[] m_GrayLookup = new int[256];
	int m_RenderFactor = 2;
	boolean m_DoPseudo = false;
	private int m_OldxTexSize = -1, m_OldyTexSize = -1, m_OldzTexSize = -1, m_OldxDim = -1, m_OldyDim = -1,
			m_OldzDim = -1;

	/**
	 * Raw slice index at which downsampling starts; the raw data must hold slices from here on.
	 */
	protected int m_ZOff = 0;
	public int texFactor, m_TextureQuality, cubeDim;
	/**
	 * Set while setRawData or updateData run; volatile so resetData, polling from another thread,
	 * sees each change.
	 */
	volatile boolean settingRawData = false;
	volatile boolean updatingData = false;
	/**
	 * Zero-filled sources copied over slice buffers to blank them, sized for the largest texture
	 * side squared, times 4 for ABGR.
	 */
	byte[] m_ClearArrayByte = null, m_ClearArrayByte4 = null;

	///results for histogram
	public static int[] m_RenderedHistogram = new int[256];
	/**
	 * Shared by all instances and set true after every data change.
	 */
	public static volatile boolean m_TextureDataChanged = true;
	/**
	 * Threshold of the previous updateData pass; -1 makes the next pass with a non-negative
	 * threshold clear first.
	 */
	private int m_OldThreshold = -1;
	/**
	 * Stack references captured at the start of updateData so the inner loops need no axis index.
	 */
	private byte[][] m_dataBufferz;
	private byte[][] m_dataBuffery;
	private byte[][] m_dataBufferx;
	private byte[][] m_dataBufferzRGBA;
	private byte[][] m_dataBufferyRGBA;
	private byte[][] m_dataBufferxRGBA;

	public Volume(Context _context)
	{
		context = _context;

		m_ThresholdAttr = (IntAttr)context.getAttr("Threshold");
		m_Threshold2Attr = (IntAttr)context.getAttr("Threshold2");
		m_LookupTable = context.getLookupTable();
		m_ColorLookupTable = context.getColorLookupTable();


		// The corners must exist before lineCoords takes references to them.
		for (int i = 0; i < 8; i++) voiPts[i] = new Point3d();

		// Face at minimum x as the closed loop 0-1-2-3.
		lineCoords[0] = voiPts[0];
		lineCoords[1] = voiPts[1];
		lineCoords[2] = voiPts[1];
		lineCoords[3] = voiPts[2];
		lineCoords[4] = voiPts[2];
		lineCoords[5] = voiPts[3];
		lineCoords[6] = voiPts[3];
		lineCoords[7] = voiPts[0];

		// Four edges, each joining a minimum-x corner to the matching maximum-x corner.
		lineCoords[8] = voiPts[0];
		lineCoords[9] = voiPts[4];
		lineCoords[10] = voiPts[1];
		lineCoords[11] = voiPts[5];
		lineCoords[12] = voiPts[2];
		lineCoords[13] = voiPts[6];
		lineCoords[14] = voiPts[3];
		lineCoords[15] = voiPts[7];

		// Face at maximum x as the closed loop 4-5-6-7.
		lineCoords[16] = voiPts[4];
		lineCoords[17] = voiPts[5];
		lineCoords[18] = voiPts[5];
		lineCoords[19] = voiPts[6];
		lineCoords[20] = voiPts[6];
		lineCoords[21] = voiPts[7];
		lineCoords[22] = voiPts[7];
		lineCoords[23] = voiPts[4];
		lineArray = new LineArray(24, LineArray.COORDINATES);
		lineArray.setCoordinates(0, lineCoords);
		// Without this capability the geometry's coordinates could not be rewritten once it is
		// live, which updateVoiShape does.
		lineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
	}

	/**
	 * Loads rdz slices of rdx by rdy samples, each slice row-major as y * rdx + x, downsamples
	 * them by rf and rebuilds the textures and the box. It must run before update can render
	 * anything, since m_templateData stays null until then.
	 */
	public void setRawData(short[][] data, int rdx, int rdy, int rdz, int rf, int quality)
	{
		settingRawData = true;
		texFactor = 1;
		m_RenderFactor = rf;
		m_TextureQuality = quality;
		// Quality 1 gives 256-texel sides and 256 slices per stack, quality 2 gives 256-texel
		// sides and 512 slices, and any other value gives 128 for both.
		switch (m_TextureQuality)
		{
			case 1:
				xTexSize = 256;
				yTexSize = 256;
				zTexSize = 256;
				texFactor = 1;
				cubeDim = 256;
				break;
			case 2:
				xTexSize = 256;
				yTexSize = 256;
				zTexSize = 256;
				// A width over 256 at quality 2 keeps full resolution (rf forced to 1) and lets
				// texFactor 2 halve coordinates into the 256-texel images; for example rdx 512
				// gives xDim 512 whatever rf was passed.
				if (rdx > 256)
				{
					texFactor = 2;
					rf = 1;
				}
				else
				{
					texFactor = 1;
				}
				cubeDim = 512;
				break;
			default:
				//use default
				xTexSize = 128;
				yTexSize = 128;
				zTexSize = 128;
				texFactor = 1;
				cubeDim = 128;
				break;

		}


		// The int division already floors: rdx 513 with rf 2 gives 256 and drops the odd last
		// column.
		xDim = (int)Math.floor(rdx / rf);
		yDim = (int)Math.floor(rdy / rf);
		zDim = (int)Math.floor(rdz / rf);

		zMin = 0;
		yMin = 0;
		xMin = 0;
		xMax = xDim;
		yMax = yDim;
		zMax = zDim;

		m_NullZs = new boolean[zDim];
		m_NullYs = new boolean[yDim];
		m_NullXs = new boolean[xDim];

		// Template and image buffers are made anew only when a size changed or no template exists;
		// otherwise the previous arrays are reused and overwritten.
		if (m_templateData == null || zTexSize != m_OldzTexSize || yTexSize != m_OldyTexSize ||
				xTexSize != m_OldxTexSize ||
				zDim != m_OldzDim || yDim != m_OldyDim || xDim != m_OldxDim)
		{
			if (rf == 1)
			{
				// Shares the caller's array with no copy, so the volume reads the caller's slices
				// directly.
				m_templateData = data;
			}
			else
			{
				m_templateData = new short[zDim][yDim * xDim];
			}
			allocateImageBuffers(false);
			m_OldzDim = zDim;
			m_OldyDim = yDim;
			m_OldxDim = xDim;
			m_OldxTexSize = xTexSize;
			m_OldyTexSize = yTexSize;
			m_OldzTexSize = zTexSize;
			// Marks a fresh start; the updateData pass below brings it to 0.
			editId = -1;
		}
		m_LookupTable = context.getLookupTable();
		m_ThresholdAttr = (IntAttr)context.getAttr("Threshold");
		m_Threshold = m_ThresholdAttr.getValue();
		m_Threshold2Attr = (IntAttr)context.getAttr("Threshold2");
		m_Threshold2 = m_Threshold2Attr.getValue();

		// Recording the threshold as already applied keeps updateData from clearing again right
		// after the full clear below.
		m_OldThreshold = m_Threshold;
		// Blanks the slices of both modes, since later passes write only voxels at or above the
		// threshold and would leave an earlier volume visible elsewhere.
		clearRenderData(true);
		try
		{
			// A failure while filling is printed and swallowed, so the scales and box below are
			// still set.
			setUpData(data, rdx, rdy, rdz, rf);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}

		// Integer division by texFactor: 512 voxels at texFactor 2 count as 256 here.
		maxCoord.x = xMax / texFactor;
		maxCoord.y = yMax / texFactor;
		maxCoord.z = zMax / texFactor;

		// The largest side sets the scale so the box spans 0..1 along it; sides 256, 256 and 128
		// give a spacing of 1/256 and a box up to (1, 1, 0.5).
		double scale = maxCoord.x;
		if (scale < maxCoord.y) scale = maxCoord.y;
		if (scale < maxCoord.z) scale = maxCoord.z;

		xSpace = 1 / scale;
		ySpace = 1 / scale;
		zSpace = 1 / scale;

		// Equals scale / texture size, so a box coordinate times this factor gives voxel /
		// texSize; a 256 scale with 128-texel textures gives 2.
		xTexGenScale = (float)(1.0 / (xSpace * xTexSize));
		yTexGenScale = (float)(1.0 / (ySpace * yTexSize));
		zTexGenScale = (float)(1.0 / (zSpace * zTexSize));

		minCoord.x = xMin * xSpace;
		minCoord.y = yMin * ySpace;
		minCoord.z = zMin * zSpace;

		// The same integer division as above, now in box units.
		maxCoord.x = xMax / texFactor * xSpace;
		maxCoord.y = yMax / texFactor * ySpace;
		maxCoord.z = zMax / texFactor * zSpace;

		voiPts[3].x = voiPts[2].x = voiPts[1].x = voiPts[0].x = minCoord.x;
		voiPts[7].x = voiPts[6].x = voiPts[5].x = voiPts[4].x = maxCoord.x;

		voiPts[5].y = voiPts[4].y = voiPts[1].y = voiPts[0].y = minCoord.y;
		voiPts[7].y = voiPts[6].y = voiPts[3].y = voiPts[2].y = maxCoord.y;

		// Only z takes the zBumb offset.
		voiPts[7].z = voiPts[4].z = voiPts[3].z = voiPts[0].z = minCoord.z + zBumb;
		voiPts[6].z = voiPts[5].z = voiPts[2].z = voiPts[1].z = maxCoord.z + zBumb;

		// The LineArray keeps its own copy of the points, so new corner values take effect only
		// once they are pushed again.
		updateVoiShape();
		settingRawData = false;
	}

	/**
	 * Builds cubeDim slice images per axis, either gray (1 byte per pixel) or ABGR (4 bytes),
	 * depending on m_DoPseudo. Each dataBuffer entry is the image's own backing array, so writing
	 * bytes there changes the texture image with no copy. An axis is reallocated only when null,
	 * forced, its two texture sizes change, or its images no longer match cubeDim and those sizes.
	 */
	private void allocateImageBuffers(boolean force)
	{
		// Requests a collection before the large image allocations below.
		System.gc();
		if (m_DoPseudo)
		{
			if (bufferedImageRGBA[X_AXIS] == null || yTexSize != m_OldyTexSize || zTexSize != m_OldzTexSize || force ||
					staleImages(bufferedImageRGBA[X_AXIS], yTexSize, zTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new X_AXIS RGBA buffers:" +
						yTexSize + ":" + zTexSize);
				bufferedImageRGBA[X_AXIS] = new BufferedImage[cubeDim];
				dataBufferRGBA[X_AXIS] = new byte[cubeDim][];

				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImageRGBA[X_AXIS][i] = new BufferedImage(yTexSize, zTexSize, BufferedImage.TYPE_4BYTE_ABGR);
					dataBufferRGBA[X_AXIS][i] = ((DataBufferByte)bufferedImageRGBA[X_AXIS][i].getRaster()
							.getDataBuffer())
							.getData();
				}
			}
		}
		else
		{
			if (bufferedImage[X_AXIS] == null || yTexSize != m_OldyTexSize || zTexSize != m_OldzTexSize || force ||
					staleImages(bufferedImage[X_AXIS], yTexSize, zTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new X_AXIS buffers:" +
						yTexSize + ":" + zTexSize);
				bufferedImage[X_AXIS] = new BufferedImage[cubeDim];
				dataBuffer[X_AXIS] = new byte[cubeDim][];
				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImage[X_AXIS][i] = new BufferedImage(yTexSize, zTexSize, BufferedImage.TYPE_BYTE_GRAY);
					dataBuffer[X_AXIS][i] = ((DataBufferByte)bufferedImage[X_AXIS][i].getRaster().getDataBuffer())
							.getData();
				}
			}
		}
		if (m_DoPseudo)
		{
			if (bufferedImageRGBA[Y_AXIS] == null || xTexSize != m_OldxTexSize || zTexSize != m_OldzTexSize || force ||
					staleImages(bufferedImageRGBA[Y_AXIS], xTexSize, zTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new Y_AXIS RGBA buffers:" +
						xTexSize + ":" + zTexSize);
				bufferedImageRGBA[Y_AXIS] = new BufferedImage[cubeDim];
				dataBufferRGBA[Y_AXIS] = new byte[cubeDim][];
				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImageRGBA[Y_AXIS][i] = new BufferedImage(xTexSize, zTexSize, BufferedImage.TYPE_4BYTE_ABGR);
					dataBufferRGBA[Y_AXIS][i] = ((DataBufferByte)bufferedImageRGBA[Y_AXIS][i].getRaster()
							.getDataBuffer())
							.getData();
				}
			}
		}
		else
		{
			if (bufferedImage[Y_AXIS] == null || xTexSize != m_OldxTexSize || zTexSize != m_OldzTexSize || force ||
					staleImages(bufferedImage[Y_AXIS], xTexSize, zTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new Y_AXIS buffers:" +
						xTexSize + ":" + zTexSize);
				bufferedImage[Y_AXIS] = new BufferedImage[cubeDim];
				dataBuffer[Y_AXIS] = new byte[cubeDim][];
				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImage[Y_AXIS][i] = new BufferedImage(xTexSize, zTexSize, BufferedImage.TYPE_BYTE_GRAY);
					dataBuffer[Y_AXIS][i] = ((DataBufferByte)bufferedImage[Y_AXIS][i].getRaster().getDataBuffer())
							.getData();
				}
			}
		}
		if (m_DoPseudo)
		{
			if (bufferedImageRGBA[Z_AXIS] == null || xTexSize != m_OldxTexSize || yTexSize != m_OldyTexSize || force ||
					staleImages(bufferedImageRGBA[Z_AXIS], xTexSize, yTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new Z_AXIS RGBA buffers:" +
						xTexSize + ":" + yTexSize);
				bufferedImageRGBA[Z_AXIS] = new BufferedImage[cubeDim];
				dataBufferRGBA[Z_AXIS] = new byte[cubeDim][];
				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImageRGBA[Z_AXIS][i] = new BufferedImage(xTexSize, yTexSize, BufferedImage.TYPE_4BYTE_ABGR);
					dataBufferRGBA[Z_AXIS][i] = ((DataBufferByte)bufferedImageRGBA[Z_AXIS][i].getRaster()
							.getDataBuffer())
							.getData();
				}
			}
		}
		else
		{
			if (bufferedImage[Z_AXIS] == null || xTexSize != m_OldxTexSize || yTexSize != m_OldyTexSize || force ||
					staleImages(bufferedImage[Z_AXIS], xTexSize, yTexSize))
			{
				System.out.println("Volume:allocateImageBuffers:allocating new Z_AXIS buffers:" +
						xTexSize + ":" + yTexSize);
				bufferedImage[Z_AXIS] = new BufferedImage[cubeDim];
				dataBuffer[Z_AXIS] = new byte[cubeDim][];
				for (int i = 0; i < cubeDim; i++)
				{
					bufferedImage[Z_AXIS][i] = new BufferedImage(xTexSize, yTexSize, BufferedImage.TYPE_BYTE_GRAY);
					dataBuffer[Z_AXIS][i] = ((DataBufferByte)bufferedImage[Z_AXIS][i].getRaster().getDataBuffer())
							.getData();
				}
			}
		}
	}

	/**
	 * True only for a non-null stack whose slice count differs from cubeDim or whose first image
	 * has another size; a null stack counts as not stale, so callers test for null separately.
	 */
	private boolean staleImages(BufferedImage[] imgs, int w, int h)
	{
		return imgs != null && (imgs.length != cubeDim || imgs[0].getWidth() != w || imgs[0].getHeight() != h);
	}

	/**
	 * Polled to bring the textures in line with the Context; returns editId, unchanged when
	 * nothing needed rebuilding.
	 */
	public int update()
	{
		boolean oldDoPS = m_DoPseudo;
		m_DoPseudo = context.getFalseColor();
		// Switching between gray and false colour needs the other mode's buffers, fresh colour
		// tables in false colour, and a full rebuild.
		if (oldDoPS != m_DoPseudo)
		{
			allocateImageBuffers(false);
			if (m_DoPseudo) updateLookups();
			editId = -1;

			try
			{
				updateData();
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}

			boolean tDoPS = m_DoPseudo;
		}
		RendererPanel.m_Progress.setValue(10);
		int threshold = m_ThresholdAttr.getValue();
		int threshold2 = m_Threshold2Attr.getValue();

		// Neither threshold moved, so a rebuild happens only when the lookup tables were changed.
		if (threshold == m_Threshold && threshold2 == m_Threshold2)
		{

			if (context.m_LookupUpdated)
			{
				//lookup table only

				m_LookupTable = context.getLookupTable();
				m_ColorLookupTable = context.getColorLookupTable();
				updateLookups();
				try
				{
					updateData();
				}
				catch (Exception ex1)
				{
					ex1.printStackTrace(System.out);
				}
			}
			else
			{
				// Nothing changed: no work and the same id, so a caller comparing ids can skip
				// reloading textures.
				return editId;
			}
		}
		else
		{
			// A threshold change also re-reads the tables, so the rebuild uses the current
			// lookups.
			m_Threshold = threshold;
			m_Threshold2 = threshold2;
			m_LookupTable = context.getLookupTable();
			m_ColorLookupTable = context.getColorLookupTable();
			updateLookups();
			if (m_Threshold2 != m_OldThreshold2)
			{
				m_OldThreshold2 = m_Threshold2;
			}
			try
			{
				updateData();
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		return editId;
	}

	private void updateVoiShape()
	{
		lineArray.setCoordinates(0, lineCoords);
	}

	public LineArray getVoiCoordinates()
	{
		return lineArray;
	}

	/**
	 * True only once a template exists and updateData has captured a non-null gray Z stack.
	 */
	public boolean hasData()
	{
		return m_templateData != null && m_dataBufferz != null;
	}

	/**
	 * Waits up to 100 polls of 50 ms, about 5 seconds, for each running load or rebuild, then
	 * drops the template whether or not it finished.
	 */
	public void resetData()
	{
		if (settingRawData)
		{
			System.out.println("Volume:resetData:still setting previous data!");
			int waitCount = 0;
			long startTime = System.currentTimeMillis();
			while (true)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				waitCount++;
				// Interrupts are ignored, so the wait lasts until the flag drops or the count runs
				// out.
				if (!settingRawData || waitCount >= 100) break;
			}
			System.out.println("Volume:resetData:waited:" + (System.currentTimeMillis() - startTime) + " ms");
		}
		if (updatingData)
		{
			System.out.println("Volume:resetData:still updating previous data!");
			int waitCount = 0;
			long startTime = System.currentTimeMillis();
			while (true)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				waitCount++;
				if (!updatingData || waitCount >= 100) break;
			}
			System.out.println("Volume:resetData:waited:" + (System.currentTimeMillis() - startTime) + " ms");
		}
		settingRawData = false;
		updatingData = false;
		m_templateData = null;
		// -1 makes the next updateData with a non-negative threshold blank the slices first.
		m_OldThreshold = -1;
	}

	/**
	 * Rebuilds the 256-entry colour tables from the context's colour table; it runs before each
	 * false-colour rebuild in update.
	 */
	private void updateLookups()
	{
		for (int i = 0; i < 256; i++)
		{
			m_PseudoLookup[i] = calcPseudo(i);
			// Splits the ARGB value into red, green and blue bytes, the order
			// innerLoopRGBARendFact reads them in.
			m_PseudoLookupByte3[i][0] = (byte)((m_PseudoLookup[i] >> 16) & 0xFF);
			m_PseudoLookupByte3[i][1] = (byte)((m_PseudoLookup[i] >> 8) & 0xFF);
			m_PseudoLookupByte3[i][2] = (byte)((m_PseudoLookup[i] >> 0) & 0xFF);
			int alpha = 0;
			if (i == 0)
			{
				alpha = i;
			}
			else
			{
				alpha = i;
			}
			// Packs i into all four bytes: i = 0x80 gives 0x80808080.
			m_GrayLookup[i] = ((((alpha << 8) | i) << 8) | i) << 8 | i;
		}
	}

	/**
	 * Keeps the hue and saturation of the table colour at i but sets the brightness to i / 255, so
	 * level 0 is black and 255 full brightness; the result is always opaque.
	 */
	private int calcPseudo(int i)
	{
		Color c = new Color(m_ColorLookupTable[i]);
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		float maxBrite = i / 255.0f;
		hsb[2] = maxBrite;
		int alpha = 0, color = 0;
		color = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
		if (i == 0)
		{
			alpha = 0xFF000000;
		}
		else
		{
			alpha = 0xFF000000;
		}
		return alpha | color;
	}

	/**
	 * Fills m_templateData from the raw slices, then renders it; returns at once if either array
	 * is null.
	 */
	private void setUpData(short[][] data, int rawX, int rawY, int rawZ, int rf)
	{
		if (m_templateData == null || data == null) return;
		m_TextureDataChanged = true;
		editId = -1;

		m_RenderFactor = rf;

		double progressFloat = 0.0, progressStep = 10.0 / rawZ;
		// Offsets of the samples in a block of up to 5 by 5: each lineStart holds rows * rawX +
		// column, so lineStart8 is two rows down and one column right.
		int lineStart2 = rawX;
		int lineStart3 = rawX + 1;
		int lineStart4 = rawX + 2;
		int lineStart5 = rawX + 3;
		int lineStart6 = rawX + 4;

		int lineStart7 = rawX + rawX;
		int lineStart8 = rawX + rawX + 1;
		int lineStart9 = rawX + rawX + 2;
		int lineStart10 = rawX + rawX + 3;
		int lineStart11 = rawX + rawX + 4;

		int lineStart12 = rawX + rawX + rawX;
		int lineStart13 = rawX + rawX + rawX + 1;
		int lineStart14 = rawX + rawX + rawX + 2;
		int lineStart15 = rawX + rawX + rawX + 3;
		int lineStart16 = rawX + rawX + rawX + 4;

		int lineStart17 = rawX + rawX + rawX + rawX;
		int lineStart18 = rawX + rawX + rawX + rawX + 1;
		int lineStart19 = rawX + rawX + rawX + rawX + 2;
		int lineStart20 = rawX + rawX + rawX + rawX + 3;
		int lineStart21 = rawX + rawX + rawX + rawX + 4;
		int xyDim = rawX * rawY;
		int val = m_Threshold;

		int oDim2 = yDim * xDim;
		int oDim3 = zDim * yDim;

		// A factor of 1 skips averaging and renders the template as it stands.
		if (m_RenderFactor>1)
		{

			// downsample by averaging m_RenderFactor x m_RenderFactor blocks of each slice
			for (int z = m_ZOff, oz = 0; z < rawZ + m_ZOff && oz < zDim; z += m_RenderFactor, oz++)
			{
				// A slice that fails is printed and skipped while the rest still fill.
				try
				{

					progressFloat += progressStep;
					// Only every factor-th raw slice is used; the slices between are not averaged
					// in.
					int zTot = z * xyDim, ozTot = oz * oDim2;
					// Stopping at yDim and xDim keeps each block inside the raw slice, since the
					// last block starts at (dim - 1) * factor, no further than raw - factor.
					for (int y = 0, oy = 0; y < rawY && oy < yDim; y += m_RenderFactor, oy++)
					{
						int yTot = y * rawX, oyxDim = oy * xDim;
						for (int x = 0, ox = 0; x < rawX && ox < xDim; x += m_RenderFactor, ox++)
						{
							int xTot = x + yTot;
							switch (m_RenderFactor)
							{
								// Sums in int so the short samples can't overflow; integer
								// division truncates, so 10, 11, 12 and 13 give 46 / 4 = 11.
								case 2:
									m_templateData[oz][oyxDim + ox] = (short)((data[z][xTot] + data[z][xTot + 1] +
											data[z][xTot + lineStart2] + data[z][xTot + lineStart3]) / 4);
									break;
								case 3:
									m_templateData[oz][oyxDim + ox] =
											(short)((data[z][xTot] + data[z][xTot + 1] + data[z][xTot + 2] +
													data[z][xTot + lineStart2] + data[z][xTot + lineStart3] +
													data[z][xTot + lineStart4] + data[z][xTot + lineStart7] +
													data[z][xTot + lineStart8] +
													data[z][xTot + lineStart9]) / 9);
									break;
								case 4:
									m_templateData[oz][oyxDim + ox] =
											(short)((data[z][xTot] + data[z][xTot + 1] + data[z][xTot + 2] +
													data[z][xTot + 3] +
													data[z][xTot + lineStart2] + data[z][xTot + lineStart3] +
													data[z][xTot + lineStart4] + data[z][xTot + lineStart5] +
													data[z][xTot +
															lineStart7] + data[z][xTot + lineStart8] +
													data[z][xTot +
															lineStart9] + data[z][xTot + lineStart10] +
													data[z][xTot +
															lineStart12] + data[z][xTot + lineStart13] +
													data[z][xTot +
															lineStart14] + data[z][xTot + lineStart15]) / 16);
									break;
								case 5:
									m_templateData[oz][oyxDim + ox] =
											(short)((data[z][xTot] + data[z][xTot + 1] + data[z][xTot + 2] +
													data[z][xTot + 3] + data[z][xTot + 4] +
													data[z][xTot + lineStart2] + data[z][xTot + lineStart3] +
													data[z][xTot +
															lineStart4] + data[z][xTot + lineStart5] +
													data[z][xTot + lineStart6] + data[z][xTot + lineStart7] +
													data[z][xTot +
															lineStart8] + data[z][xTot + lineStart9] +
													data[z][xTot + lineStart10] + data[z][xTot + lineStart11] +
													data[z][xTot +
															lineStart12] + data[z][xTot + lineStart13] +
													data[z][xTot + lineStart14] + data[z][xTot + lineStart15] +
													data[z][xTot +
															lineStart16] + data[z][xTot + lineStart17] +
													data[z][xTot + lineStart18] + data[z][xTot + lineStart19] +
													data[z][xTot +
															lineStart20] + data[z][xTot +
													lineStart21]) / 25);
									break;
								// Factors above 5 take the top-left sample of the block without
								// averaging.
								default:
									m_templateData[oz][oyxDim + ox] = data[z][xTot];
									break;
							}
						}

					}
				}
				catch (Throwable t)
				{
					t.printStackTrace(System.out);
				}
			}
		}
		updateData();
	}

	/**
	 * Blanks the slice images of the current mode, or of both modes when updateAll is set, by
	 * copying from zero-filled arrays; only the first xDim, yDim and zDim slices of each stack are
	 * touched.
	 */
	private void clearRenderData(boolean updateAll)
	{
		boolean allocateNew = false;
		// The scratch arrays are sized for the largest side so one array serves every axis.
		int texSize = yTexSize;
		if (xTexSize > texSize) texSize = xTexSize;
		if (zTexSize > texSize) texSize = zTexSize;


		if ((m_DoPseudo || updateAll)&&(m_ClearArrayByte4 == null || m_ClearArrayByte4.length < texSize * texSize * 4))
		{
			allocateNew = true;

		}
		if ((!m_DoPseudo || updateAll)&&(m_ClearArrayByte == null || m_ClearArrayByte.length < texSize * texSize))
		{
			allocateNew = true;
		}

		// When a needed array is too small, every array this mode needs is made again.
		if (allocateNew)
		{
			if (m_DoPseudo || updateAll)
			{
				m_ClearArrayByte4 = new byte[texSize * texSize * 4];
			}
			if (!m_DoPseudo || updateAll)
			{
				m_ClearArrayByte = new byte[texSize * texSize];
			}
		}

		// With updateAll, the other mode's stacks are passed over when they no longer match the
		// sizes: allocateImageBuffers makes them anew before that mode renders.
		for (int x = xDim; --x >= 0;)
		{
			if ((m_DoPseudo || updateAll && !staleImages(bufferedImageRGBA[X_AXIS], yTexSize, zTexSize))&& this.dataBufferRGBA[X_AXIS] != null && this.dataBufferRGBA[X_AXIS][x] != null)
			{
				// Zero bytes leave gray texels black and ABGR texels fully transparent.
				System.arraycopy(m_ClearArrayByte4, 0, this.dataBufferRGBA[X_AXIS][x], 0, yTexSize * zTexSize * 4);
			}
			if (!m_DoPseudo || updateAll && !staleImages(bufferedImage[X_AXIS], yTexSize, zTexSize))
			{
				if (this.dataBuffer[X_AXIS] != null && this.dataBuffer[X_AXIS][x] != null)
				{
					System.arraycopy(m_ClearArrayByte, 0, this.dataBuffer[X_AXIS][x], 0, yTexSize * zTexSize);
				}
			}
		}
		for (int y = yDim; --y >= 0;)
		{
			if ((m_DoPseudo || updateAll && !staleImages(bufferedImageRGBA[Y_AXIS], xTexSize, zTexSize))&&
					this.dataBufferRGBA[Y_AXIS] != null &&
					this.dataBufferRGBA[Y_AXIS][y] != null)
			{
				System.arraycopy(m_ClearArrayByte4, 0, this.dataBufferRGBA[Y_AXIS][y], 0, xTexSize * zTexSize * 4);
			}
			if (!m_DoPseudo || updateAll && !staleImages(bufferedImage[Y_AXIS], xTexSize, zTexSize))
			{
				if (this.dataBuffer[Y_AXIS] != null && this.dataBuffer[Y_AXIS][y] != null)
				{
					System.arraycopy(m_ClearArrayByte, 0, this.dataBuffer[Y_AXIS][y], 0, xTexSize * zTexSize);
				}
			}
		}
		for (int z = zDim; --z >= 0;)
		{
			if ((m_DoPseudo || updateAll && !staleImages(bufferedImageRGBA[Z_AXIS], xTexSize, yTexSize)) &&
					this.dataBufferRGBA[Z_AXIS] != null &&
					this.dataBufferRGBA[Z_AXIS][z] != null)
			{
				System.arraycopy(m_ClearArrayByte4, 0, this.dataBufferRGBA[Z_AXIS][z], 0, xTexSize * yTexSize * 4);
			}
			if (!m_DoPseudo || updateAll && !staleImages(bufferedImage[Z_AXIS], xTexSize, yTexSize))
			{
				if (this.dataBuffer[Z_AXIS] != null && this.dataBuffer[Z_AXIS][z] != null)
				{
					System.arraycopy(m_ClearArrayByte, 0, this.dataBuffer[Z_AXIS][z], 0, xTexSize * yTexSize);
				}
			}
		}

	}

	/**
	 * Renders m_templateData into the slice stacks of the current mode within the crop box,
	 * writing only voxels at or above the threshold.
	 */
	private void updateData()
	{

		if (m_templateData == null) return;

		updatingData = true;
		int[] crop = context.getCrop();
		// A negative first crop entry means no crop; crop values are raw samples divided down to
		// voxels, so x 100..600 with factor 2 gives 50..300, clamped to an xDim of 256.
		boolean doCrop = crop[0] >= 0;
		int cxMin = crop[0] / m_RenderFactor;
		int cxMax = crop[1] / m_RenderFactor;
		int cyMin = crop[2] / m_RenderFactor;
		int cyMax = crop[3] / m_RenderFactor;
		int czMin = crop[4] / m_RenderFactor;
		int czMax = crop[5] / m_RenderFactor;
		if (cxMax > xDim) cxMax = xDim;
		if (cyMax > yDim) cyMax = yDim;
		if (czMax > zDim) czMax = zDim;

		int minX = doCrop ? cxMin : 0;
		int maxX = doCrop ? cxMax : xDim;
		int minY = doCrop ? cyMin : 0;
		int maxY = doCrop ? cyMax : yDim;
		int minZ = doCrop ? czMin : 0;
		int maxZ = doCrop ? czMax : zDim;
		int valThreshold = m_Threshold;
		int oDim2 = yDim * xDim;

		// The loops write only voxels at or above the threshold and never blank the rest, so after
		// a raise old voxels would remain; a lower or equal threshold only adds voxels and needs
		// no clear.
		if (valThreshold > m_OldThreshold) clearRenderData(true);
		m_OldThreshold = valThreshold;
		// A new array each pass, so the counts cover only this pass.
		m_RenderedHistogram = new int[256];
		int NFati = 0;

		m_dataBufferz = dataBuffer[Z_AXIS];
		m_dataBuffery = dataBuffer[Y_AXIS];
		m_dataBufferx = dataBuffer[X_AXIS];
		// zDim / 75 is integer division: 256 slices give a step of 3.
		double progressFloat = 10.0, progressStep = zDim / 75;
		if (m_DoPseudo)
		{
			m_dataBufferzRGBA = dataBufferRGBA[Z_AXIS];
			m_dataBufferyRGBA = dataBufferRGBA[Y_AXIS];
			m_dataBufferxRGBA = dataBufferRGBA[X_AXIS];
			int zzTot = oDim2 * (maxZ - 1), z = maxZ;
			while (--z >= minZ)
			{

				RendererPanel.m_Progress.setValue((int)(progressFloat));
				progressFloat += progressStep;
				// Texture slices run in reverse z: with zDim 128, voxel slice 0 lands in texture
				// slice 127.
				int res1 = zDim - z - 1;
				int texZ = texFactor > 1 ? res1 / texFactor : res1;
				// Row offsets for the side stacks: row texZ of an X-axis image (yTexSize wide) and
				// of a Y-axis image (xTexSize wide), at 4 bytes per texel.
				int res3 = texZ * yTexSize * 4;
				int res4 = texZ * xTexSize * 4;
				int yzTot = (maxY - 1) * xDim;
				for (int y = maxY; --y >= minY;)
				{
					int res2 = texFactor > 1 ? y / texFactor : y;
					int res0 = res2 * xTexSize * 4;
					int zyTot = zzTot + yzTot;
					innerLoopRGBARendFact(maxX, minX, z, yzTot, res1, y, res2, valThreshold, res0, res4, res3);
					yzTot -= xDim;
				}
				zzTot -= oDim2;
			}
		}
		else //no pseudocolor
		{
			System.nanoTime();

			// setRawData sets texFactor only to 1 or 2, and this branch halves by 2 directly.
			if (texFactor > 1)
			{
				int zzTot = oDim2 * (maxZ - 1), z = maxZ;
				while (--z >= minZ)
				{

					RendererPanel.m_Progress.setValue((int)(progressFloat));
					progressFloat += progressStep;
					int res1 = zDim - z - 1;
					int res3 = (res1 / 2) * yTexSize;
					int res4 = (res1 / 2) * xTexSize;
					int yzTot = (maxY - 2) * xDim;
					// Starts one row early because each sample is averaged with the next row;
					// yzTot starts at maxY - 2 rows to match.
					for (int y = (maxY - 1); --y >= minY;)
					{
						int res5 = y / 2;
						int res2 = res5 * xTexSize;
						int zyTot = zzTot + yzTot;
						innerLoopBWRendFact(maxX, minX, z, yzTot, res1, y, res5, valThreshold, res2, res4, res3, oDim2);
						yzTot -= xDim;
					}
					zzTot -= oDim2;
				}
			}
			else
			{
				int zzTot = oDim2 * (maxZ - 1), z = maxZ;
				while (--z >= minZ)
				{

					RendererPanel.m_Progress.setValue((int)(progressFloat));
					progressFloat += progressStep;

					// Full resolution: one voxel per texel, with the side images' rows indexed by
					// res1.
					int res1 = zDim - z - 1;
					int res3 = res1 * yTexSize;
					int res4 = res1 * xTexSize;
					int yzTot = (maxY - 1) * xDim;
					for (int y = maxY; --y >= minY;)
					{
						int res2 = y * xTexSize;
						int zyTot = zzTot + yzTot;
						innerLoopBW(maxX, minX, z, yzTot, res1, y, valThreshold, res2, res4, res3);
						yzTot -= xDim;
					}
					zzTot -= oDim2;
				}
			}
		}//if not false color

		if (NFati > 0)
		{
			System.out.println("Volume:updateData:oops:" + NFati);
		}
		// Runs once the histogram for this pass is complete.
		Levels3dDlg.updateResultHistogram();
		m_TextureDataChanged = true;
		editId++;
		updatingData = false;
	}

	/**
	 * Half-resolution gray path: the Z stack gets the 2 by 2 in-plane mean, the X stack the mean
	 * of a voxel and the next row, and the Y stack the mean of a voxel and the next slice.
	 */
	void innerLoopBWRendFact(int maxX, int minX, int z, int yzTot, int res1, int y, int res5, int valThreshold, int zRowOffset, int ySliceOffset, int xSliceOffset, int oDim2)
	{
		// averages a 2x2 neighbourhood, so the last column is skipped
		for (int x = maxX - 1; --x >= minX;)
		{
			int idepthTot = m_templateData[z][yzTot + x];
			idepthTot += m_templateData[z][yzTot + x + 1];
			int dzTot = yzTot + xDim;
			idepthTot += m_templateData[z][dzTot + x];
			idepthTot += m_templateData[z][dzTot + x + 1];
			idepthTot /= 4;

			if (idepthTot < 0)
			{
				idepthTot = 0;
			}
			if (idepthTot > m_LookupTable.length - 1)
			{
				idepthTot = m_LookupTable.length - 1;
			}
			// The threshold is compared with the averaged raw value, before the lookup.
			if (idepthTot >= valThreshold)
			{
				try
				{
					int xVal = m_templateData[z][yzTot + x];
					xVal += m_templateData[z][yzTot + x + xDim];
					xVal /= 2;
					// On the last slice z + 1 is out of range; the catch then skips both side
					// writes, but the Z write below still happens.
					int zVal = m_templateData[z][yzTot + x];
					zVal += m_templateData[z + 1][yzTot + x];
					zVal /= 2;

					if (xVal < 0)
					{
						xVal = 0;
					}
					if (xVal > m_LookupTable.length - 1)
					{
						xVal = m_LookupTable.length - 1;
					}
					if (zVal < 0)
					{
						zVal = 0;
					}
					if (zVal > m_LookupTable.length - 1)
					{
						zVal = m_LookupTable.length - 1;
					}
					int lutvaluex = m_LookupTable[xVal];
					int lutvaluey = m_LookupTable[zVal];
					// Two x values share column x / 2; x descends, so when both pass the threshold
					// the even one is written last and kept, e.g. x 5 then 4 both land in column
					// 2.
					m_dataBuffery[y][ySliceOffset + (x / 2)] = (byte)lutvaluey;
					m_dataBufferx[x][xSliceOffset + res5] = (byte)lutvaluex;
				}
				catch (Exception eee76)
				{
				}
				int lutvaluez = m_LookupTable[idepthTot];
				m_RenderedHistogram[lutvaluez]++;
				m_dataBufferz[res1][zRowOffset + (x / 2)] = (byte)lutvaluez;
			}
		}
	}

	/**
	 * Full-resolution gray path: each voxel at or above the threshold writes its level to the
	 * matching spot in all three stacks.
	 */
	void innerLoopBW(int maxX, int minX, int z, int yzTot, int res1, int y, int valThreshold, int zRowOffset, int ySliceOffset, int xSliceOffset)
	{
		for (int x = maxX; --x >= minX;)
		{
			int colDepth = m_templateData[z][yzTot + x];

			// Clamping keeps the value a valid lookup index: -5 becomes 0, and 5000 with a
			// 4096-entry table becomes 4095.
			if (colDepth < 0)
			{
				colDepth = 0;
			}
			if (colDepth > m_LookupTable.length - 1)
			{
				colDepth = m_LookupTable.length - 1;
			}
			if (colDepth >= valThreshold)
			{
				int lutvalue = m_LookupTable[colDepth];
				m_RenderedHistogram[lutvalue]++;
				// Z image res1 at row y column x; Y image y at row res1 column x; X image x at row
				// res1 column y.
				m_dataBufferz[res1][zRowOffset + x] = (byte)lutvalue;

				m_dataBuffery[y][ySliceOffset + x] = (byte)lutvalue;

				m_dataBufferx[x][xSliceOffset + y] = (byte)lutvalue;
			}
		}
	}

	/**
	 * False-colour path, at full resolution or with texel columns reduced by texFactor.
	 */
	void innerLoopRGBARendFact(int maxX, int minX, int z, int yzTot, int res1, int y, int res2, int valThreshold, int zRowOffset, int ySliceOffset, int xSliceOffset)
	{
		for (int x = maxX; --x >= minX;)
		{
			int colDepth = m_templateData[z][yzTot + x];

			if (colDepth < 0)
			{
				colDepth = 0;
			}
			if (colDepth > m_LookupTable.length - 1)
			{
				colDepth = m_LookupTable.length - 1;
			}
			if (colDepth >= valThreshold)
			{
				// Only the column within a slice is reduced; slice indices x and y are not
				// divided, so with texFactor 2 the X and Y stacks are indexed up to xDim and yDim,
				// within the 512 slices quality 2 allocates.
				int texX = texFactor > 1 ? x / texFactor : x;
				// The level also becomes the alpha byte, so darker levels are more transparent;
				// masking with 0xFF turns the signed byte back into 0..255, since 200 is stored as
				// -56.
				byte lutvalue = (byte)m_LookupTable[colDepth];
				m_RenderedHistogram[lutvalue & 0xFF]++;
				byte red = m_PseudoLookupByte3[lutvalue & 0xFF][0];
				byte green = m_PseudoLookupByte3[lutvalue & 0xFF][1];
				byte blue = m_PseudoLookupByte3[lutvalue & 0xFF][2];
				// TYPE_4BYTE_ABGR byte order: alpha, blue, green, red
				m_dataBufferzRGBA[res1][zRowOffset + texX * 4] = lutvalue;
				m_dataBufferzRGBA[res1][zRowOffset + texX * 4 + 1] = blue;
				m_dataBufferzRGBA[res1][zRowOffset + texX * 4 + 2] = green;
				m_dataBufferzRGBA[res1][zRowOffset + texX * 4 + 3] = red;
				m_dataBufferyRGBA[y][ySliceOffset + texX * 4] = lutvalue;
				m_dataBufferyRGBA[y][ySliceOffset + texX * 4 + 1] = blue;
				m_dataBufferyRGBA[y][ySliceOffset + texX * 4 + 2] = green;
				m_dataBufferyRGBA[y][ySliceOffset + texX * 4 + 3] = red;
				// X stack slice x: row from xSliceOffset, column res2, which is y reduced by
				// texFactor.
				m_dataBufferxRGBA[x][xSliceOffset + res2 * 4] = lutvalue;
				m_dataBufferxRGBA[x][xSliceOffset + res2 * 4 + 1] = blue;
				m_dataBufferxRGBA[x][xSliceOffset + res2 * 4 + 2] = green;
				m_dataBufferxRGBA[x][xSliceOffset + res2 * 4 + 3] = red;
			}
		}
	}
}
