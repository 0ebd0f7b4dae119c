package renvitec.cam;

import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Capture data source handed to the camera players: wraps the data source of the chosen capture
 * device and forwards every call to it, so the same source can be monitored and captured. The
 * wrapped source may be null when no device could be opened; the wrapper then has no streams and
 * connecting fails.
 */
public class MonitorCDS extends PushBufferDataSource implements CaptureDevice {
	
	/** The device's own data source, null when none could be opened */
	private final DataSource m_Source;
	
	/**
	 * Wraps the given capture source.
	 * @param source data source of the capture device, may be null
	 */
	public MonitorCDS(DataSource source) {
		m_Source = source;
		if (source != null)
			setLocator(source.getLocator());
	}
	
	/**
	 * @return the wrapped data source, null when no device was opened
	 */
	public DataSource getSource() {
		return m_Source;
	}
	
	@Override
	public PushBufferStream[] getStreams() {
		// instanceof is false for null, so a missing source, or one that is not push-based, gives
		// no streams.
		if (m_Source instanceof PushBufferDataSource)
			return ((PushBufferDataSource) m_Source).getStreams();
		return new PushBufferStream[0];
	}
	
	@Override
	public String getContentType() {
		return m_Source == null ? null : m_Source.getContentType();
	}
	
	@Override
	public void connect() throws IOException {
		// Connect and start fail without a device. Disconnect and stop do nothing then, so cleanup
		// never throws for a missing source.
		if (m_Source == null)
			throw new IOException("No capture device");
		m_Source.connect();
	}
	
	@Override
	public void disconnect() {
		if (m_Source != null)
			m_Source.disconnect();
	}
	
	@Override
	public void start() throws IOException {
		if (m_Source == null)
			throw new IOException("No capture device");
		m_Source.start();
	}
	
	@Override
	public void stop() throws IOException {
		if (m_Source != null)
			m_Source.stop();
	}
	
	@Override
	public Object getControl(String controlType) {
		return m_Source == null ? null : m_Source.getControl(controlType);
	}
	
	@Override
	public Object[] getControls() {
		return m_Source == null ? new Object[0] : m_Source.getControls();
	}
	
	@Override
	public Time getDuration() {
		// Without a source, the duration is the standard unknown value rather than null.
		return m_Source == null ? DURATION_UNKNOWN : m_Source.getDuration();
	}
	
	@Override
	public CaptureDeviceInfo getCaptureDeviceInfo() {
		// A source that is not itself a CaptureDevice has no device info or format controls to
		// pass on.
		if (m_Source instanceof CaptureDevice)
			return ((CaptureDevice) m_Source).getCaptureDeviceInfo();
		return null;
	}
	
	@Override
	public FormatControl[] getFormatControls() {
		if (m_Source instanceof CaptureDevice)
			return ((CaptureDevice) m_Source).getFormatControls();
		return new FormatControl[0];
	}
}
