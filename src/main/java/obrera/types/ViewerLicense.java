package obrera.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 *         Class to read and write viewer license files. <br>
 *         Each licensed feature is stored as a 4 byte int holding its FeatureCode, XOR-crypted.
 */
public class ViewerLicense implements ILicense
{
	/**
	 * Fixed name for viewer license files; readFromFile and writeToFile take a full path and do
	 * not use it themselves.
	 */
	public static final String LIC_FILE_NAME = "viewer.lic";
	private static final int LINE_LENGTH_IN_BYTES = 4;

	/**
	 * Reading and writing both use this key, so changing it makes existing license files decode to
	 * different feature codes.
	 */
	private static final byte[] CRYPT_KEY = new byte[] { 1, 2, 3, 4 };

	private LinkedList<FeatureCode> m_licensedFeatures; // mandatory: can be empty list !

	/**
	 * 
	 * @param licensedFeatures
	 *            of type LinkedList containing: enum FeatureCodes<br>
	 *            may be <code>null</code> , in which case an empty list is generated
	 */
	private ViewerLicense(LinkedList<FeatureCode> licensedFeatures)
	{
		super();
		m_licensedFeatures = licensedFeatures;
		// The list is never null after construction, so the other methods can iterate it directly.
		if (m_licensedFeatures == null)
		{
			m_licensedFeatures = new LinkedList<FeatureCode>();
		}
	}

	/**
	 * @param features
	 *            of type LinkedList containing: enum FeatureCodes<br>
	 * @return new instance of ILicense interface.
	 */
	public static ILicense createInstance(LinkedList<FeatureCode> features)
	{
		return new ViewerLicense(features);
	}

	/**
	 * 
	 * @param filePath
	 *            complete path determining the file to open
	 * @return new instance of ILicense interface reading from the file.
	 * @throws IOException
	 */
	public static ILicense readFromFile(String filePath) throws IOException
	{
		LinkedList<FeatureCode> features = new LinkedList<FeatureCode>();

		// read all bytes
		byte[] allBytes = readAsBytes(new File(filePath));

		// bufferIndx counts bytes in the current 4-byte group. A trailing group shorter than 4
		// bytes never fills and adds no feature, so a 10-byte file yields 2 features.
		int bufferIndx = 0;
		int decryptedInt = 0;
		byte[] workBuf = new byte[LINE_LENGTH_IN_BYTES];
		for (int i = 0; i < (allBytes.length); i++)
		{
			workBuf[bufferIndx++] = allBytes[i];
			if (bufferIndx >= LINE_LENGTH_IN_BYTES)
			{
				bufferIndx = 0;
				// cryptLine is its own inverse, so crypting the group again restores the bytes
				// intToByteArray produced in writeToFile.
				decryptedInt = byteArrayToInt(cryptLine(workBuf));
				features.add(new FeatureCode(decryptedInt, 0, ""));
			}
		}
		// return new instance
		return createInstance(features);
	}

	public void writeToFile(String fileName) throws Exception
	{
		// Output is 4 bytes per feature in list order. For example, 3 features give a 12-byte
		// file, and an empty list writes an empty file.
		Iterator<FeatureCode> iterator = m_licensedFeatures.iterator();

		// prepare output buffer (4 bytes per feature)
		byte[] pureData = new byte[m_licensedFeatures.size() * LINE_LENGTH_IN_BYTES];
		byte[] workBuf;
		int idx = 0;
		FeatureCode element;
		while (iterator.hasNext())
		{
			element = iterator.next();
			// This is the reverse of readFromFile's decrypt-then-convert order, so codes survive a
			// write and read.
			workBuf = cryptLine(intToByteArray(element.intValue()));

			// and append
			for (int i = 0; i < workBuf.length; i++)
				pureData[idx++] = workBuf[i];
		}
		// Passing false leaves the file writable. An existing file of that name is overwritten.
		writeByteArr(fileName, pureData, false);
	}

	/**
	 * Creates a big-endian byte array from an integer value<br>
	 * 
	 * @param i
	 * @return byte array of size 4
	 */
	private final static byte[] intToByteArray(int i)
	{
		byte[] arr = new byte[4];
		// For example, 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}; each byte cast keeps only the
		// low 8 bits of the shifted value.
		arr[0] = (byte) (i >>> 24);
		arr[1] = (byte) (i >>> 16);
		arr[2] = (byte) (i >>> 8);
		arr[3] = (byte) (i);
		return arr;
	}

	/**
	 * convert a big-endian byte array of size 4 into an integer numeric
	 * 
	 * @param b
	 * @return integer value
	 */
	private final static int byteArrayToInt(byte[] b)
	{
		int result = 0;

		// Only b[0] to b[3] are used; a shorter array throws ArrayIndexOutOfBoundsException.
		for (int idx = 0; idx < 4; idx++)
		{
			result <<= 8; // result << 8
			// Without the mask, a byte of 0xFF would add -1 instead of 255.
			result += (b[idx] & 0xFF); // convert negative byte into positive value
		}
		return result;
	}

	/**
	 * Apply a fixed index---->byte byte-XOR crypt on the buffer<br>
	 * ATT: crypt is symmetric
	 * 
	 * @param buf
	 * @return crypted copy of the buffer
	 */
	private static byte[] cryptLine(byte[] buf)
	{
		// create buffer
		byte[] bAry = new byte[buf.length];
		byte key;
		for (int i = 0; i < bAry.length; i++)
		{
			// The key repeats every key-length bytes. Each line is 4 bytes and starts at index 0,
			// so every line is crypted with the same key bytes.
			key = CRYPT_KEY[i % CRYPT_KEY.length];

			bAry[i] = (byte) (buf[i] ^ key);
		}
		return bAry;
	}

	/**
	 * 
	 * @param f
	 * @return byte array with file content
	 * @throws IOException
	 */
	private static byte[] readAsBytes(final File f) throws IOException
	{
		// The result is sized from the file length at call time; the 1 MB buffer only limits each
		// single read.
		final byte result[] = new byte[(int) f.length()];
		byte arr[] = new byte[1024 * 1024]; // 1 MB

		int index = 0;
		int read = 1;
		final FileInputStream stream = new FileInputStream(f);

		while (read > 0)
		{
			read = stream.read(arr);

			if (read > 0)
			{
				System.arraycopy(arr, 0, result, index, read);
				index += read;
			}
		}
		stream.close();
		return result;
	}

	private static File writeByteArr(final String file_, final byte[] arr_, final boolean readOnly_) throws IOException
	{
		final File f_ = new File(file_);
		final FileOutputStream out_ = new FileOutputStream(f_);
		final int sizeMB_ = 1024 * 1024;
		int buffLen_ = arr_.length;
		int bufLen_ = 0;
		int count_ = 0;

		while (buffLen_ > 0)
		{
			// Writes in slices of at most 1 MB; for example, 2.5 MB goes out as 1 MB, 1 MB, 0.5
			// MB. An empty array writes nothing.
			bufLen_ = buffLen_ < sizeMB_ ? buffLen_ : sizeMB_;
			out_.write(arr_, count_, bufLen_);
			buffLen_ -= bufLen_;
			count_ += bufLen_;
		}
		out_.close();
		if (readOnly_)
			f_.setReadOnly();

		return f_;
	}

	@Override
	public int getLicensedSoftwareId()
	{
		return 2;
	}

	@Override
	public boolean isModuleOrFeatureLicensed(int featureOrModuleCode)
	{
		boolean moduleIsLicensed = false;

		// trivial case: no modules indicated
		if (m_licensedFeatures != null)
		{
			// iterate through licensed modules
			Iterator<FeatureCode> iterator = m_licensedFeatures.iterator();
			FeatureCode element;
			while (iterator.hasNext())
			{
				element = iterator.next();
				// Stops at the first match, so duplicate codes in the list do not change the
				// result.
				if (element.intValue() == featureOrModuleCode)
				{
					moduleIsLicensed = true;
					break;
				}
			}
		}
		return moduleIsLicensed;
	}

	@Override
	public int getModuleOrFeatureExpirationDays(int featureOrModuleCode)
	{
		return 0;
	}

	@Override
	public boolean acquireLicense() throws LicenseExpiredException
	{
		return true;
	}

	@Override
	public void releaseLicense()
	{
		// do nothing !
	}

	@Override
	public boolean acquireModule(int moduleCode)
	{
		return true;
	}

	/**
	 * do nothing at the moment
	 * 
	 * @param moduleCode
	 */
	@Override
	public void releaseModule(int moduleCode)
	{
		return;
	}

	@Override
	public String getLicensedTo()
	{
		return "";
	}

	/**
	 * Tester only
	 * @param args
	 */
	public static void main(String[] args)
	{
		ViewerLicense viewerLic;
		try
		{
			// Writes every code and reads the file back to exercise the round trip.
			LinkedList<FeatureCode> featList = FeatureCode.values(0);

			String DESTINATION = "C:\\testilic.txt";
			viewerLic = new ViewerLicense(featList);
			viewerLic.writeToFile(DESTINATION);

			// test reading
			ViewerLicense viewerLic2 = (ViewerLicense) ViewerLicense.readFromFile(DESTINATION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
