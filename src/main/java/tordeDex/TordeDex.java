package tordeDex;

import ralradex.tools.RxLogWriter;

/**
 * Thin wrapper over the native codec. The static initializer picks a library name by OS and
 * architecture and records in m_IsLoaded whether loading succeeded. Calling any native method
 * while it is false throws UnsatisfiedLinkError.
 */
public class TordeDex {

	/**
	 * Static, so every instance reports the same class-wide load result.
	 */
	private static boolean m_IsLoaded = false;
	private static final String LIB_DCM_CODEC = "DcmCodecJ";
	private static final String LIB_DCM_CODEC64 = "DcmCodecJ_64";
	private static final String LIB_DCM_CODECOSX = "DcmCodecJ";

	
	/**
	 * Returns whether the native library is loaded
	 * @return
	 */
	public boolean isLoaded(){
		return m_IsLoaded;
	}
	
	private native int Encode(byte[] dataLossy, long dataLossySize, String filePath); 
	private native int EncodeLS(byte[] dataLossless, long dataLosslessSize, String filePath); 
	private native int Decode(byte[] dataLossy, long dataLossySize, byte[] dataLossless, long dataLosslessSize);
	private native int DecodeLS(byte[] dataLossy, long dataLossySize, byte[] dataLossless, long dataLosslessSize);
	
	static {
		String libName = LIB_DCM_CODEC;
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		if (os.contains("Windows")) {
			if (arch != null) {
				// Any Windows arch string without "x86" selects the 64-bit name. For example,
				// "amd64" gives DcmCodecJ_64, while "x86" keeps DcmCodecJ.
				if(arch.toLowerCase().indexOf("x86") < 0) {
					// not a 32-bit machine
					libName = LIB_DCM_CODEC64;
				}
			}
		} else {
			// not Windows-based
			libName = LIB_DCM_CODECOSX;
		}
		
			// The link error is caught so class initialization still succeeds. Callers must check
			// isLoaded() before encoding or decoding.
			try {
				System.loadLibrary(libName);
				m_IsLoaded = true;
			} catch (UnsatisfiedLinkError uns){
				uns.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
				System.out.println("Could not load libary " + libName);
				m_IsLoaded = false;
			}
	}
	
	/**
	 * Encode file in lossy mode using jpeg codecs
	 * @param fileData
	 * @param dataSize
	 * @param filePath
	 * @return
	 */
	public int encode(byte[] fileData, int dataSize, String filePath) {
		// The int size widens to long for the native signature.
		return Encode(fileData,dataSize,filePath);
	}
	
	/**
	 * Encode file in lossless mode using jpeg codecs
	 * @param fileData
	 * @param dataSize
	 * @param filePath
	 * @return
	 */
	public int encodeLS(byte[] fileData, int dataSize, String filePath) {
		return EncodeLS(fileData,dataSize,filePath);
	}
	
	/**
	 * Decode file in lossy mode using jpeg codecs
	 * @param rawData Data for raw file
	 * @param rawDataSize
	 * @param fileData Data for the encoded file
	 * @param fileDataSize
	 * @return
	 */
	public int decode(byte[] rawData, long rawDataSize, byte[] fileData, long fileDataSize) {
		return Decode(rawData,rawDataSize,fileData,fileDataSize);
	}
	
	/**
	 * Decode file in lossless mode using jpeg codecs
	 * @param rawData Data for the raw file - should be initialized data before
	 * @param rawDataSize
	 * @param fileData Data for the encoded file. As array.
	 * @param fileDataSize
	 * @return
	 */
	public int decodeLS(byte[] rawData, long rawDataSize, byte[] fileData, long fileDataSize) {
		return DecodeLS(rawData, rawDataSize, fileData, fileDataSize);
	}
}
