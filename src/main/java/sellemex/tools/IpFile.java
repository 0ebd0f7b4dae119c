package sellemex.tools;

import com.sun.media.imageio.plugins.tiff.BaselineTIFFTagSet;
import com.sun.media.imageio.plugins.tiff.TIFFTag;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.w3c.dom.Element;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Collection of image file reading and writing methods.
 * contains potential Windows-specific code (ImageProJ.dll)
 *
 */
public class IpFile {

    /**
     * JDK on MS Windows returns file names separated by Windows-specific '\' symbol,
     * wherein the REALLY cross-platform '/' symbol must be used as a separator
     * The same way has to be done if the accessed file is located in the JAR or ear archive.
     */
    public static final String DIR_SEPARATOR = "/";

    // the mapping of image formats to format indexes
    private static final String[] SUFFIXES = { "tif", "jpg", "bmp", "png" };
    /**
     * Used in place of a JPEG DPI of zero.
     */
    public static final int DEFAULT_DPI_VALUE =  96;

    /**
     * The Pairs of readers corresponding to the file name suffixes, which was
     *  already requested by
     * {@link javax.imageio.ImageIO#getImageReadersBySuffix(java.lang.String)}
     * function. Useful to quickly reuse the known readers
     */
    public static HashMap<String, LinkedList<ImageReader>> m_ReadersBySuffix =
            new HashMap<String, LinkedList<ImageReader>>();

    /**
     * Native TIFF metadata format name used both to read the tree and to write it back in
     * setDPIViaDOM.
     */
    private static String METADATA_NAME = "com_sun_media_imageio_plugins_tiff_image_1.0";

    /**
     * Private constructor to prevent instantiation
     */
    private IpFile() {
    }

    /**
     * The DICOM reader is loaded by name through reflection, so this class compiles without that
     * library; if the class or its methods are missing at run time, reflection exceptions are
     * thrown.
     */
    private static BufferedImage readDicomImage(byte[] buffer) throws Exception {
        Class<?> dcmImageCls = IpFile.class.getClassLoader().
                loadClass("valroro.service.DcmImage");
        Object dcmImage = dcmImageCls.getDeclaredConstructor().newInstance();
        // The method is looked up by the exact parameter type, byte[] here and File in the path
        // overload.
        Method loadMethod = dcmImageCls.getDeclaredMethod("loadImage", buffer.getClass());
        loadMethod.invoke(dcmImage, buffer);
        Method getImageMethod = dcmImageCls.getDeclaredMethod("getImage");
        return (BufferedImage)getImageMethod.invoke(dcmImage);
    }

    private static BufferedImage readDicomImage(String path) throws Exception {
        Class<?> dcmImageCls = IpFile.class.getClassLoader().
                loadClass("valroro.service.DcmImage");
        Object dcmImage = dcmImageCls.getDeclaredConstructor().newInstance();
        File f = new File(path);
        Method loadMethod = dcmImageCls.getDeclaredMethod("loadFile", f.getClass());
        loadMethod.invoke(dcmImage, f);
        Method getImageMethod = dcmImageCls.getDeclaredMethod("getImage");
        return (BufferedImage) getImageMethod.invoke(dcmImage);
    }

    /**
     * Reads correct image bytearray, represented as BufferedImage
     */
    private static BufferedImage readAsBufferedImage(byte[] buffer, ImageReader reader)
            throws IOException, Exception {
        BufferedImage result = null;
        ByteArrayInputStream bis = null;
        ImageInputStream iis = null;
        Object input = null;
        try {
            // Reads from memory only; the byte array is never written to disk here.
            bis = new ByteArrayInputStream(buffer);
            iis = new MemoryCacheImageInputStream(bis);
            // seekForwardOnly is true, so the reader cannot go back to earlier images; only image
            // 0 is read.
            reader.setInput(iis, true);
        } catch (Exception e) {
            throw new IOException("Failed to read image" + e.getMessage());
        }
        try {
           result = reader.read(0);
           // Index-color results are converted to a component color model so callers always get
           // component pixels.
           result = ImageTools.changeIndexToComponentCM(result);
        } catch (Exception ex) {

            throw( new Exception(ex.getMessage()));
        } finally{
            // Runs even when reading fails, so the stream is released before the next reader in
            // the list tries.
            iis.close();
        }
        return result;
    }
    /**
     * Reads correct image file, represented as BufferedImage
     */
    private static BufferedImage readAsBufferedImage(String path, ImageReader reader)
            throws IOException, Exception {
        BufferedImage result = null;
        InputStream is = null;
        ImageInputStream iis = null;
        Object input = null;
        try {
            is = new FileInputStream(new File(path));
            iis = ImageIO.createImageInputStream(is);
            reader.setInput(iis, true);
        } catch (IOException e) {
            // The path is added so the failing file shows in the message.
            throw  (new IOException(e.getMessage() + "\n" + path));
        }
        try {
           result = reader.read(0);
           result = ImageTools.changeIndexToComponentCM(result);
        } catch (Exception ex) {

            throw( new Exception(ex.getMessage() + "\n" + path));
        } finally{
            iis.close();
            // The file stream is closed after the image stream built on it.
            is.close();
        }
        return result;
    }
     /**
     * Reads an image file with the given suffix, represented as BufferedImage
     */
    public static BufferedImage readAsBufferedImage(String path, String suffix)
            throws IOException, Exception {
        // Suffix matching is case-sensitive; only the lowercase "dcm" takes the DICOM route.
        if (suffix.equals("dcm")) {
            return readDicomImage(path);
        }
        BufferedImage tempImage = null;
        Iterator<ImageReader> readers = null;
        ImageReader curReader = null;
        Exception exc = null;
        try {
            // The map is shared by all threads, and so are the cached readers; the lock covers
            // both the lookup and filling the cache.
            synchronized (m_ReadersBySuffix) {
                LinkedList<ImageReader> cachedReaders = m_ReadersBySuffix.get(suffix);
                if (cachedReaders != null) {
                    readers = cachedReaders.listIterator();
                } else {
                    // The first request for a suffix fills the cache with every reader ImageIO
                    // knows; later calls reuse those same instances.
                    readers = ImageIO.getImageReadersBySuffix(suffix);
                    if (readers != null) {
                        LinkedList<ImageReader> toCacheList = new LinkedList<ImageReader>();
                        while (readers.hasNext()) {
                            toCacheList.add(readers.next());
                        }
                        m_ReadersBySuffix.put(suffix, toCacheList);
                        readers = toCacheList.listIterator();
                    }
                }
            }
        } catch (Exception ex) {
            throw new IOException("readAsBufferedImage()/no reader for \n" + path + " " + suffix + "\n" + ex);
        }
        // Tries each reader in turn until one returns an image; reader failures are logged and the
        // next reader is tried.
        while (readers.hasNext() && (tempImage == null)) {
            // The cached readers are shared by all threads, so using and resetting one is done
            // under the same lock.
            synchronized (m_ReadersBySuffix) {
                curReader = readers.next();
                try {
                    tempImage=readAsBufferedImage(path, curReader);
                    tempImage = ImageTools.changeIndexToComponentCM(tempImage);
                } catch (Exception ex) {
                    tempImage = null;
                    System.out.println("IpFile:readAsBufferedImage:" + curReader.getClass().getName() + ":unable to read:" + ex.getMessage());
                } finally {
                    // Reset clears the input, so a cached reader can be reused on the next call.
                    curReader.reset();
                }
            }
        }
        // Second fallback when no ImageIO reader succeeds: JAI loads the file directly.
        if (tempImage == null) {
            try {
                tempImage = JAI.create("fileload", path).getAsBufferedImage();
                tempImage = ImageTools.changeIndexToComponentCM(tempImage);
            } catch (Exception ex) {
                exc = ex;
            }
        }
        if (tempImage == null) {
            // Last fallback using the native reader; if it also returns null, an IOException is
            // thrown.
            tempImage = ImageTools.readJpegWithImageProJ(path);
        }
        if (tempImage == null) {
            RxLogWriter.writeLogMsg("IpFile:readAsBufferedImage: imageProJ.dll:unable to read: " + (exc != null ? exc.getMessage() : " noexp "));
            throw new IOException("readAsBufferedImage(), failed to read image " + path + " " + suffix);
        }
        return tempImage;
    }

    /**
     * Reads an image from a byte array with the given suffix, represented as BufferedImage
     */
    public static BufferedImage readAsBufferedImage(byte[] buffer, String suffix)
            throws IOException, Exception {

        // The t0..t3 timestamps are taken but never read.
        long t0 = System.nanoTime();

        if (suffix.equals("dcm")) {
            return readDicomImage(buffer);
        }

        BufferedImage tempImage = null;
        Iterator<ImageReader> readers;
        boolean hasJpegException = false;
        try {
            synchronized (m_ReadersBySuffix) {
                LinkedList<ImageReader> cachedReaders = m_ReadersBySuffix.get(suffix);
                if (cachedReaders != null) {
                    readers = cachedReaders.listIterator();
                } else {
                    readers = ImageIO.getImageReadersBySuffix(suffix);
                    if (readers != null) {
                        LinkedList<ImageReader> toCacheList = new LinkedList<ImageReader>();
                        while (readers.hasNext()) {
                            toCacheList.add(readers.next());
                        }
                        m_ReadersBySuffix.put(suffix, toCacheList);
                        readers = toCacheList.listIterator();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new IOException("readAsBufferedImage()/no reader for \n" + suffix + "\n" + e);
        }

        while (readers.hasNext() && (tempImage == null)) {
            synchronized (m_ReadersBySuffix) {
                ImageReader curReader = readers.next();
                try {
                    tempImage = readAsBufferedImage(buffer,  curReader);
                    tempImage = ImageTools.changeIndexToComponentCM(tempImage);
                } catch (Exception e) {
                    tempImage = null;
                    String message = e.getMessage();
                    System.out.println("IpFile:readAsBufferedImage:" + curReader.getClass().getName() + ":unable to read:" + message);
                    // Only this 12-bit JPEG message in a 64-bit process sets the flag; it makes
                    // the code skip JAI and use ImageProJ.
                    if (message != null && message.startsWith("Unsupported JPEG data precision 12") && RxTools.is64bitProcess()) {
                        hasJpegException = true;
                    }
                } finally {
                    curReader.reset();
                }
            }
        }
        long t1 = System.nanoTime();

        // 12-bit JPEG failures in a 64-bit process skip JAI and go straight to ImageProJ
        if (tempImage == null && !hasJpegException) {
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            try {
                // The true argument allows seeking back over a plain input stream.
                PlanarImage im=JAI.create("stream", SeekableStream.wrapInputStream(bis, true));
                tempImage = ImageTools.changeIndexToComponentCM(im.getAsBufferedImage());
            } catch (Exception e) {
                tempImage=null;
                System.out.println("IpFile:readAsBufferedImage:JAI unable to read:" + e.getMessage());
            }
        }

        long t2 = System.nanoTime();

        if (tempImage == null) {
            // The native reader takes only a file name, so the bytes are written to a temp file
            // first; the nanoTime part keeps the name unique.
            String temp_filename = FileTools.getTempDir() + "rx_temp" + System.nanoTime() + "." + suffix;
            FileTools.writeByteArr(temp_filename, buffer, false);
            tempImage = ImageTools.readJpegWithImageProJ(temp_filename);
            File tempFile = new File(temp_filename);
            // The temp file is removed whether or not the read succeeded, but is left behind if
            // the read throws.
            tempFile.delete();
        }

        long t3 = System.nanoTime();

        if (tempImage == null) {
            throw new IOException("readAsBufferedImage(), failed to read image " + suffix);
        }

        return tempImage;
    }

    /**
     * Content-based method for disposing all alpha channels in the image.
     * @param source image to remove transparency from
     * @return image without alpha layer.
     */
    private static BufferedImage checkAlpha(BufferedImage source) {
        // JPEG has no alpha, so transparent images are drawn onto an opaque RGB canvas first.
        if (source.getColorModel().hasAlpha()) {
            // let's go to create another bitmap with all info about image in it
            System.out.println("JPEG with transparency!!");
            // The copy is TYPE_INT_RGB, so higher bit depths drop to 8 bits per channel.
            int width = source.getWidth(), height = source.getHeight();
            BufferedImage tmpIm = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = tmpIm.createGraphics();
            g2.drawImage(source, null, 0, 0);
            return (tmpIm);
        } else {
            return source; // no need to copy it
        }
    }


    /**
     * Writes an image into the file by the given path using the given writer,
     * the writing parameters and the metadata for the format, and closes the
     * file finally.
     * The <code>File.deleteOnExit()</code> functions are not called
     *
     * @param path path of the image to write
     * @param iformat_no image format to write,by mapping to appropriate code
     * @param image image to write
     * @param writer writer to use to write the file
     * @throws IOException if the destination cannot be written.
     */
    private static void writeImage(String path, int iformat_no,
            BufferedImage image, ImageWriter writer,
            float compressionQ,
            boolean readOnly, int dpiValue) throws IOException, Exception {
        FileImageOutputStream os = null;
        ImageInputStream ios = null;
        ImageWriteParam param = null;
        File file;
        try {
            file = new File(path);
            os = new FileImageOutputStream(file);
            writer.setOutput(os);
            // Write the image using the specified writer
            param = writer.getDefaultWriteParam();
            // Format index 1 is jpg in SUFFIXES; explicit mode is needed before a quality can be
            // set.
            if (iformat_no == 1 && param != null) { //if JPG
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.getCompressionMode();
                param.setCompressionQuality(compressionQ);
            }
        } catch (IOException ex) {
            System.out.println(ex);
            if (os != null) {
                os.close();
                os = null;
            }
            throw ex;
        }
        try {
            if (param != null) {
                // Index 0 is tif; DPI goes into the X and Y resolution tags only when a positive
                // value is given.
                if ((iformat_no == 0) && (dpiValue > 0)) { // if TIFF
                    IIOMetadata metadata = writer.getDefaultImageMetadata(
                            ImageTypeSpecifier.createFromRenderedImage(image), null);
                    setDPIViaDOM(metadata, dpiValue);
                    writer.write(new IIOImage(image, null, metadata));
                } else if ((iformat_no == 1) && (dpiValue > 0)) {
                    // The branch requires dpiValue > 0, so the fallback to DEFAULT_DPI_VALUE never
                    // applies here.
                    int dpi = dpiValue;
                    if (dpiValue == 0) {
                        dpi = DEFAULT_DPI_VALUE;
                    }
                    ImageTypeSpecifier specifier = new ImageTypeSpecifier(image);
                    // Create default image metadata object for the image.
                    IIOMetadata metadata = writer.getDefaultImageMetadata(specifier, param);
                    // Without default metadata no JFIF density can be set, so the image is written
                    // with no DPI.
                    if (metadata==null) {
                        System.out.println("IpFile:writeImage:" + specifier + ":"+param);
                        writer.write(null, new IIOImage(image, null, null), param);
                    } else {
                        // Obtain JPEG metadata as native metadata tree.
                        Element tree = (Element)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
                        // Get App0 marker.
                        Element markerSequence = (Element)tree.getElementsByTagName("app0JFIF").item(0);
                        // Set DPI.
                        markerSequence.setAttribute("Xdensity", Integer.toString(dpi));
                        markerSequence.setAttribute("Ydensity", Integer.toString(dpi));
                        // A resUnits value of 1 means the density is in dots per inch.
                        markerSequence.setAttribute("resUnits", "1");
                        // Save metadata.
                        metadata.mergeTree("javax_imageio_jpeg_image_1.0", tree);
                        writer.write(null, new IIOImage(image, null, metadata), param);
                    }
                } else {
                    writer.write(null, new IIOImage(image, null, null),	param);
                }
            } else {
                writer.write(image);
            }
            // The stream must be closed before setReadOnly, or the file is still held open.
            os.close();
            if (readOnly) {
                file.setReadOnly();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // The stream is closed on failure too, so the caller can retry with another writer.
            os.close();
            throw new  Exception(ex.getMessage() + "\n" + path);
        }
    }

    /**
     * Saves the image on the disk
     *
     * @param image
     * @param path
     * @param format_idx
     * @param quality
     *            For 8-bit or 24-bit images
     * @throws IOException
     */
    public static void writeImage(BufferedImage image, String path,
            int format_idx, float quality, boolean readOnly, int dpiValue) throws IOException {
        // 12- and 16-bit JPEG cannot be written by ImageIO, so the native ImageProJ writer is
        // used.
        if (format_idx == 1) { //if JPG
            image = checkAlpha(image); // removing the alpha channel
            int bitCount = ImageTools.getBitDepth(image);
            if (bitCount==12 || bitCount ==16) {
                RxLogWriter.writeLogMsg("IpFile:writeImage:writing jpeg with ImageProJ:" + path, false);
                ImageProJ conv = new ImageProJ();
                if (conv != null) {
                    short[] filenameInfo = new short[3];
                    filenameInfo[0] = (short) image.getWidth();
                    filenameInfo[1] = (short) image.getHeight();
                    // The third field gives the sample width passed with the data, fixed at 16.
                    filenameInfo[2] = 16;
                    boolean nativeWritten = false;
                    try {
                        short[] data;
                        data = ImageTools.getContiguousArray16(image);
                        if (data != null) {
                            int result;
                            // Quality in 0..1 is scaled to 0..100, e.g. 0.9 becomes 90; a result
                            // other than 1 is logged and reported as a failure.
                            result = conv.writeJpeg12Image_Ext(path, data, filenameInfo, (int) (quality * 100));
                            if (result != 1) {
                               RxLogWriter.writeLogMsg("IpFile:writeImage:JPEG file write failed (DLLWrapper.writeJpeg12Image)" + path, false);
                            } // if (result)
                            nativeWritten = (result == 1);
                        } else {
                            RxLogWriter.writeLogMsg("IpFile:writeImage:(getContiguousArray16)data null! Cannot write file", false);
                        } // if (data != null)
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("IpFile:writeImage:ERROR exception! Cannot write file. (getContiguousArray16 or DLLWrapper.writeJpeg12Image) ", false);
                        e.printStackTrace(System.out);
                    } // try
                    // Native path failures are logged and then reported to the caller as an
                    // IOException.
                    if (!nativeWritten) {
                        throw new IOException("writeImage() failed for: " + path);
                    }
                    return;
                } // if (conv)
            }
        }
        Iterator<ImageWriter> writers = null;
        ImageWriter curwriter = null;
        boolean written = false;
        try {
            // format_idx must be 0..3; other values throw, which is wrapped as an IOException.
            writers = ImageIO.getImageWritersBySuffix(SUFFIXES[format_idx]);
        } catch (Exception ex) {
            throw new IOException("writeImage() " + ex);
        }
        while (writers.hasNext() && !written) {
            curwriter = writers.next();
            try {
                writeImage(path, format_idx, image, curwriter, quality,
                        readOnly, dpiValue);
                written = true;
                break;
            } catch (IOException ex) {
                ex.printStackTrace(System.out);
                curwriter.dispose();
                throw (ex);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            } finally {
                // Each writer is disposed after its attempt, whether it succeeded or not.
                curwriter.dispose();
            }
        }
        if (!written) {
            throw new IOException("writeImage() failed for: " + path);
        }
    }

    /**
     * Saves the image on the disk via using the
     * <code>writeImage(BufferedImage image, String path, int format_idx)</code>
     * method
     *
     * @param image the image to be written
     * @param formatName identifier of the format to which the image convert
     * @return the byte array that represents the image file
     * @throws java.io.IOException
     */
    public static byte[] writeImageToArray(BufferedImage image, String formatName)
         throws IOException, Exception {
        // Defaults are JPEG quality 0.9 and dpi 0, which writes no density metadata.
        return( writeImageToArray(image, formatName, 0.9f, 0));
    }

    /**
     * Saves the image on the disk via using the
     * <code>writeImage(BufferedImage image, String path, int format_idx)</code>
     * method
     *
     * @param image the image to be written
     * @param formatName identifier of the format to which the image convert
     * @param quality - 0..1 JPEG compression quality, a float in range from 0.0 - 1.0
     * @return the byte array that represents the image file
     * @throws java.io.IOException
     */
    public static byte[] writeImageToArray(BufferedImage image, String formatName, float quality, int dpi)
            throws IOException, Exception {
        byte[] fileBuffer = null;
        File file;
        try {
            // ImageIO writers and ImageProJ need a file path, so the image goes through a temp
            // file.
            file = File.createTempFile("_PM_TMP_", "." + formatName);
        } catch (IOException ex) {
            throw ex;
        }
        int formatIndex = -1;
        String path;
        // Format names must match the lowercase SUFFIXES exactly; "jpeg" or "TIF" is rejected.
        for (int i=0; i<SUFFIXES.length; i++) { if (formatName.equals(SUFFIXES[i])) formatIndex = i;}
        if (formatIndex<0) throw new  Exception("Invalid image format " + formatName);
        path = file.getAbsolutePath();
        writeImage(image, path, formatIndex, quality, false, dpi);
        fileBuffer = FileTools.readAsBytes(path);
        // The temp file is not deleted if writing fails.
        file.delete();
        return( fileBuffer);
    }

    /**
     * Encodes the image in memory via
     * <code>ImageIO.write(RenderedImage, String, OutputStream)</code>
     *
     * @param image the image to be written
     * @param formatName identifier of the format to which the image convert
     * @return the byte array that represents the image file
     * @throws java.io.IOException
     */
    public static byte[] writeImageToArrayInMemory(BufferedImage image, String formatName)
            throws IOException, Exception {
        byte[] fileBuffer = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer fits, leaving an empty array instead of
            // throwing.
            ImageIO.write(image, formatName, bos);
            fileBuffer = bos.toByteArray();
            bos.close();
            return fileBuffer;
        } catch (IOException ex) {
            throw ex;
        }
    }


    /**
     * Saves DPI to TIFF metadata via DOM
     *
     * @param metadata the IIOMetadata of the image
     * @param dpi the desired DPI
     */
    private static void setDPIViaDOM(IIOMetadata metadata, int dpi) 
            throws IIOInvalidTreeException{
    	
    	// Works only with metadata from a writer that supports this native TIFF format name.
    	IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_NAME);
        IIOMetadataNode ifd = (IIOMetadataNode) root.getElementsByTagName("TIFFIFD")
                .item(0);

        BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        TIFFTag tag1 = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
        TIFFTag tag2 = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);

        IIOMetadataNode xDpi = createRationalNode(tag1.getName(), 
                tag1.getNumber(), dpi, 1);
        IIOMetadataNode yDpi = createRationalNode(tag2.getName(), 
                tag2.getNumber(), dpi, 1);
        // The resolution fields are added to the first IFD; X and Y are both set to dpi/1.
        ifd.appendChild(xDpi);
        ifd.appendChild(yDpi);

        // The changes apply only once the edited tree is written back.
        metadata.setFromTree(METADATA_NAME, root);
    }

    /**
     * Creates a rational DPI node as DOM
     * @param name - a textual name for this node to write
     * @param number - an internal TIFF numeric code
     * @param nomV - rational's nominator
     * @param denomV - rational's denominator
     * @see javax.imageio.metadata.IIOMetadataNode
      */
    private static IIOMetadataNode createRationalNode
            (String name, int number, int nomV, int denomV) {
        IIOMetadataNode field = new IIOMetadataNode("TIFFField");
        field.setAttribute("name", name);
        field.setAttribute("number", "" + number);
        IIOMetadataNode ratnl = new IIOMetadataNode("TIFFRational");
        // Written as "numerator/denominator", e.g. 300/1 for 300 DPI.
        ratnl.setAttribute("value", nomV + "/" + denomV);
        IIOMetadataNode ratnls = new IIOMetadataNode("TIFFRationals");
        ratnls.appendChild(ratnl);
        field.appendChild(ratnls);
        return field;
    }

    /**
     * Prints the statistical properties of the pixmap
      */
    private static void show_stat(BufferedImage image) {
        int[] color_sizes = null;
        SampleModel sm = null;
        if (image != null) {
            System.out.println("Width: " + image.getWidth());
            System.out.println("Heigth: " + image.getHeight());
            System.out.println("Type: " + image.getType());
            ColorModel cm = image.getColorModel();
            color_sizes = cm.getComponentSize();
            for (int i = 0; i < color_sizes.length; i++) {
                System.out.println(i + " size: " + color_sizes[i]);
            }
            sm = image.getSampleModel();
            if (color_sizes != null) {
                System.out.println("Len " + color_sizes.length);
            }
        }
    }

    /**
     * Returns the current time as hour:minute:second:millisecond for debug output
      */
    public static String getDebugTimeString() {
        Calendar cal = Calendar.getInstance();
        // HOUR is the 12-hour clock, so 13:00 and 01:00 print the same.
        String hour = Integer.toString(cal.get(Calendar.HOUR));
        String minute = Integer.toString(cal.get(Calendar.MINUTE));
        String second = Integer.toString(cal.get(Calendar.SECOND));
        String millis = Integer.toString(cal.get(Calendar.MILLISECOND));
        return (new String(hour + ":" + minute + ":" + second + ":" + millis));
    }
}
