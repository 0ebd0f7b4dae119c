package norrevia;

import java.util.ArrayList;
import java.util.LinkedList;

import libreco.capture.StitchingInfo;

import ralradex.tools.RxLogWriter;

/**
 * Client of the reconstruction PC of the CBCT unit: starts captures and reconstructions there,
 * follows the artefact removal queue and fetches the volumes, frames and files it made, and
 * reports progress to a PmCBCTStatus.
 * <p>
 * This build has no connection to a reconstruction PC: every call that would reach it reports
 * "not connected" (an error to the status listener for captures, and null, empty, false, -1 or 0
 * results for queries), so the modules run and show the unit as unavailable.
 */
public class NorreVia
{
	/** Text for each PmCBCTStatus.GeneralStatusValue, by its ordinal. */
	public static final String[] generalStatusMessages = { "Connecting to the reconstruction PC",
		"Connecting to the X-ray unit", "Connecting to the sensor", "Initializing", "Waiting for ready",
		"Waiting for the exposure", "Capturing dark frames", "Exposure", "Downloading frames from the sensor",
		"Reconstruction", "Downloading the volume", "Done" };

	/** Error kind reported when the reconstruction PC cannot be reached. */
	public static final int ERROR_NOT_CONNECTED = 1;

	/**
	 * Also returned by getFailString for every job ID.
	 */
	private static final String NOT_CONNECTED = "Reconstruction PC not connected";

	private PmCBCTStatus m_UI;
	private String m_Host;
	private int m_Port;
	private boolean m_RealTimePreview;
	private boolean m_ProFacePreview;
	private int m_OutFovModel;
	/**
	 * Holds every line of the session; getLogMessages returns it as one string.
	 */
	private final StringBuilder m_Log = new StringBuilder();

	public NorreVia()
	{
		this(null);
	}

	/**
	 * @param ui listener of status and results; may be null
	 */
	public NorreVia(PmCBCTStatus ui)
	{
		m_UI = ui;
	}

	/**
	 * @param ui listener of status and results; may be null
	 * @param host address of the reconstruction PC
	 * @param port its port
	 */
	public NorreVia(PmCBCTStatus ui, String host, int port)
	{
		m_UI = ui;
		m_Host = host;
		m_Port = port;
	}

	public void setUI(PmCBCTStatus ui)
	{
		m_UI = ui;
	}

	/**
	 * host and port come from the call and not from the fields, so the message names the address
	 * the caller tried.
	 */
	private void notConnected(String what, String host, int port)
	{
		String msg = NOT_CONNECTED + " (" + host + ":" + port + "): " + what;
		writeLogMessage(msg);
		// With no listener the failure is only logged.
		if (m_UI != null)
		{
			// Idle goes out before the error, so the listener sees the PC as idle when it handles
			// the error.
			m_UI.statusChanged(PmCBCTStatus.StatusType.RecPCStatus, PmCBCTStatus.RecPCStatusValue.Idle.ordinal());
			m_UI.error(ERROR_NOT_CONNECTED, msg);
		}
	}

	/** Adds a line to the log of this session and to the client log. */
	public void writeLogMessage(String message)
	{
		// One line per message; the client log receives the same text with a "NorreVia: " prefix.
		m_Log.append(message).append('\n');
		RxLogWriter.writeLogMsg("NorreVia: " + message);
	}

	/** @return the log lines of this session */
	public String getLogMessages()
	{
		return m_Log.toString();
	}

	public boolean isAINOSuppoted()
	{
		return false;
	}

	public void setRealTimePreview(boolean on)
	{
		m_RealTimePreview = on;
	}

	public void setProFacePreview(boolean on)
	{
		m_ProFacePreview = on;
	}

	public void setOutFovModel(int model)
	{
		m_OutFovModel = model;
	}

	/** Sets a reconstruction parameter on the reconstruction PC; not connected. */
	public void setRecoParameter(String name, String value)
	{
		// Only logged; nothing is sent to the listener.
		writeLogMessage(NOT_CONNECTED + ": parameter " + name + "=" + value + " not set");
	}

	public void captureNewImage(String fileName, String host, int port)
	{
		notConnected("capture", host, port);
	}

	public void captureNewImageWithArtefact(String host, int port, boolean artefactRemoval, double threshold)
	{
		notConnected("capture", host, port);
	}

	public void captureNewImageImpression(String host, int port, boolean artefactRemoval, double threshold,
			int impressionMode, boolean impression, double impressionThreshold)
	{
		notConnected("impression capture", host, port);
	}

	public void rereconstruction(String host, int port, boolean artefactRemoval, double threshold, String datasetID)
	{
		notConnected("reconstruction of " + datasetID, host, port);
	}

	public void getolderReconstruction(String host, int port, String datasetID)
	{
		notConnected("reconstruction " + datasetID, host, port);
	}

	public void setNewArtefactThreshold(boolean artefactRemoval, double threshold)
	{
	}

	public void cancel()
	{
	}

	public void releaseData()
	{
	}

	public void disconnect()
	{
	}

	/** @return progress of an impression scan in percent; -1 as none runs */
	public int getImpressionProgress()
	{
		return -1;
	}

	/** @return ID of the last image; null as none was made */
	public String getImageID()
	{
		return null;
	}

	public double getImpressionThreshold(String imageID)
	{
		return 0;
	}

	public byte[] getStl(String imageID)
	{
		return null;
	}

	public String getRecPCVersion(String host, int port)
	{
		return null;
	}

	public String getRecPCTime(String host, int port)
	{
		return null;
	}

	public String[] getFailedJobs()
	{
		return new String[0];
	}

	public String[] getFinishedJobs()
	{
		return new String[0];
	}

	public String[] getCurrentArtefactRemovalJob()
	{
		return new String[0];
	}

	public String[] getWaitingArtefactRemovalJobList()
	{
		return new String[0];
	}

	public void removeFinishedJobs(String[] ids)
	{
	}

	public void cancelArtefactRemoval(String datasetID)
	{
	}

	public void howManyJobsAtTheTime(int jobs)
	{
	}

	/** @return the queue position, -1 as the job cannot be queued */
	public int addToArtefactRemovalQueue(String datasetID, double threshold, boolean highRes)
	{
		writeLogMessage(NOT_CONNECTED + ": " + datasetID + " not queued");
		// -1 means not queued; callers must check it before using it as a position.
		return -1;
	}

	/** @return the queue position, -1 as the job cannot be queued */
	public int addToArtefactRemovalQueue(String datasetID, double threshold, boolean highRes, int useCase,
			boolean huCorrection)
	{
		// useCase and huCorrection are dropped; the result is that of the shorter overload.
		return addToArtefactRemovalQueue(datasetID, threshold, highRes);
	}

	public double[] getProgressOfArtefactRemovalJob(String[] ids)
	{
		// One 0.0 per requested ID; a null array gives an empty result.
		return new double[(ids != null) ? ids.length : 0];
	}

	public String getFailString(String id)
	{
		return NOT_CONNECTED;
	}

	public int getNumberOfFrames()
	{
		return 0;
	}

	public StitchingInfo[] getStitshingInfos()
	{
		return null;
	}

	public LinkedList<P3DParam> getP3DParams()
	{
		return new LinkedList<P3DParam>();
	}

	public LinkedList<P3DParam> getParams(String datasetID, boolean stitched)
	{
		return new LinkedList<P3DParam>();
	}

	public short[] getData(String datasetID, boolean stitched)
	{
		return null;
	}

	public short[][] getData2D(String datasetID, boolean stitched)
	{
		return null;
	}

	public short[] getDataArray()
	{
		return null;
	}

	public short[][] getDataArray2D()
	{
		return null;
	}

	public int getX()
	{
		return 0;
	}

	public int getY()
	{
		return 0;
	}

	public int getZ()
	{
		return 0;
	}

	public double getPixelSize()
	{
		return 0;
	}

	public double getVoxelSize()
	{
		return 0;
	}

	public double getMagnification()
	{
		return 0;
	}

	public boolean wasIt2DImage()
	{
		return false;
	}

	public boolean isProFaceUsed()
	{
		return false;
	}

	public byte[] getProFaceModel(String datasetID)
	{
		return null;
	}

	public String[] getFrameSetList(String host, int port, boolean testOffline)
	{
		return null;
	}

	public String[] getFileListForFrameSet(String host, int port, String frameSetID)
	{
		return null;
	}

	/**
	 * @param files file names of a frame set
	 * @return the names of the SmartPan layer images among them (raw images)
	 */
	public ArrayList<String> parseSmartPanImagesFromFileList(String[] files)
	{
		// Never returns null; a null list gives an empty result.
		ArrayList<String> layers = new ArrayList<String>();
		if (files != null)
		{
			for (String f : files)
			{
				// The match ignores case, so ".RAW" counts too; null entries are skipped and the
				// input order is kept.
				if (f != null && f.toLowerCase().endsWith(".raw"))
					layers.add(f);
			}
		}
		return layers;
	}

	public boolean fetchSmartPanFile(String host, int port, String layer, String frameSetID, String targetFile)
	{
		return false;
	}

	public byte[] getDebugDataset(String host, int port, String id)
	{
		return null;
	}

	public boolean fastPartialHighResPossible(String datasetID, int[] info)
	{
		return false;
	}

	public short[][] getPartOfAnOldReconstruction(int[] info, int xFrom, int xTo, int yFrom, int yTo, int zFrom,
			int zTo, int step, int mode, String datasetID)
	{
		return null;
	}

	public String get3DSensorIP()
	{
		return null;
	}

	public int get3DSensorJawTrackingPort()
	{
		return 0;
	}

	public byte[] readOpticalCameraHeadCalFile()
	{
		return null;
	}

	public boolean saveProFaceOverlayCalibration(String clientName, int port, String id, double tx, double ty,
			double tz, double rx, double ry, double rz)
	{
		return false;
	}
}
