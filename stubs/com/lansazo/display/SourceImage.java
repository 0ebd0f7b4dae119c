package com.lansazo.display;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.TagFromName;

/**
 * Stand-in for the DICOM toolkit's source image: the frames of the uncompressed Pixel Data of a
 * data set as BufferedImages (PS3.3 C.7.6.3). One sample per pixel gives TYPE_BYTE_GRAY for 8
 * bits allocated and TYPE_USHORT_GRAY for 16 (signed samples are shifted to unsigned); three
 * samples give TYPE_3BYTE_BGR filled in the order the samples are stored, so red and blue come
 * out exchanged and the caller swaps them. A data set without Pixel Data (read up to it only)
 * gives no frames.
 */
public class SourceImage {

	private final BufferedImage[] m_Images;

	/** @param list the data set holding the image pixel module and Pixel Data */
	public SourceImage(AttributeList list) throws DicomException {
		int rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int columns = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int bits = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 16);
		int samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
		int frames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
		boolean signed = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PixelRepresentation, 0) == 1;
		boolean planar = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PlanarConfiguration, 0) == 1;
		Attribute pd = list.get(TagFromName.PixelData);
		if (pd == null) {
			// a header-only read stops before the Pixel Data: no frames
			m_Images = new BufferedImage[0];
			return;
		}
		if (rows <= 0 || columns <= 0) throw new DicomException("No pixel data");
		if (frames < 1) frames = 1;
		int n = rows * columns;
		m_Images = new BufferedImage[frames];
		if (bits <= 8) {
			byte[] b = pd.getByteValues();
			if (b == null || b.length < (long)n * samples * frames) throw new DicomException("Pixel data shorter than the image");
			for (int f = 0; f < frames; f++) {
				BufferedImage img = new BufferedImage(columns, rows, samples == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
				byte[] dst = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
				int base = f * n * samples;
				if (samples == 3 && planar) {
					for (int i = 0; i < n; i++) for (int s = 0; s < 3; s++) dst[3 * i + s] = b[base + s * n + i];
				} else if (samples == 3) {
					System.arraycopy(b, base, dst, 0, 3 * n);
				} else {
					for (int i = 0; i < n; i++) dst[i] = (byte)(b[base + i * samples] + (signed ? 128 : 0));
				}
				m_Images[f] = img;
			}
		} else {
			short[][] perFrame = framesOf(pd);
			short[] all = perFrame == null ? pd.getShortValues() : null;
			if (perFrame == null && (all == null || all.length < (long)n * samples * frames)) throw new DicomException("Pixel data shorter than the image");
			for (int f = 0; f < frames; f++) {
				short[] src = perFrame != null ? perFrame[f] : all;
				int base = perFrame != null ? 0 : f * n * samples;
				if (samples == 3) {
					BufferedImage img = new BufferedImage(columns, rows, BufferedImage.TYPE_3BYTE_BGR);
					byte[] dst = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
					for (int i = 0; i < 3 * n; i++) {
						int sample = planar ? src[base + (i % 3) * n + i / 3] : src[base + i];
						dst[i] = (byte)((sample & 0xffff) >> 8);
					}
					m_Images[f] = img;
				} else {
					BufferedImage img = new BufferedImage(columns, rows, BufferedImage.TYPE_USHORT_GRAY);
					short[] dst = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();
					for (int i = 0; i < n; i++) dst[i] = (short)(src[base + i * samples] + (signed ? 0x8000 : 0));
					m_Images[f] = img;
				}
			}
		}
	}

	/**
	 * @return the frames of the project's PixelDataAttribute (its getPixelValues, looked up by
	 *         name so that the stand-in compiles without it), or null for other attributes
	 */
	private static short[][] framesOf(Attribute pd) {
		try {
			Object v = pd.getClass().getMethod("getPixelValues").invoke(pd);
			return v instanceof short[][] ? (short[][])v : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** @return one image per frame */
	public BufferedImage[] getBufferedImages() { return m_Images; }

	/** @return the image of frame i (0-based) */
	public BufferedImage getBufferedImage(int i) { return m_Images[i]; }
}
