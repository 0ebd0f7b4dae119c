/*
 * Acts as a progress counter for a transfer and runs as a SwingWorker. Callers push raw values
 * through transferred, downloaded or cloudTransferDone, while doInBackground polls every 500 ms
 * and republishes the value with setProgress, which listeners added via
 * addCloudPropertyChangeListener receive as property change events. cloudExecute starts the
 * worker, cloudCancel cancels it, and done beeps once the loop ends or the worker is cancelled.
 */
package belsatec.ddx;

import java.awt.Toolkit;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter{
	/**
	 * Fixed at 0 and 100, since setCloudProcessLimits ignores its arguments.
	 */
	private int m_Min = 0;
	private int m_Max = 100;
	private int m_Progress = 0;
	/**
	 * Only stored and reported through hasCancelRequest; the polling loops check isCancelled, not
	 * this flag.
	 */
	private boolean m_bCancelRequest = false;

	@Override
	public void cloudTransferDone() {
		// Publishes the final value at once instead of waiting for the next poll.
		m_Progress = m_Max;
		System.out.println("DDX TaskProg Set progress "+Math.min(m_Progress,m_Max));
		setProgress(m_Progress);
	}

	public void setCancelRequest(boolean bVal) {
		m_bCancelRequest = bVal;
	}

	@Override
	public Void doInBackground() {
		while (m_Progress < m_Min && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}
		// Values above m_Max are capped, so transferred(150) publishes 100;
		// SwingWorker.setProgress accepts only 0 to 100.
		while (m_Progress < m_Max && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
			setProgress(Math.min(m_Progress, m_Max));
		}
		// With m_Max at 100 this loop runs only if cancellation did not end the previous one, and
		// then it exits at once.
		while (m_Progress < 100 && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}
		return null;
	}

	@Override
	public void done() {
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void setNonCloudProgress(int nMin) {
	}

	@Override
	public void transferred(long nMin) {
		// The long is cast to int; only the latest value is kept and published at the next poll.
		m_Progress = (int)nMin;
	}

	@Override
	public void downloaded(long nMin) {
		// Unlike transferred, this also pauses the calling thread for 50 ms after each update.
		m_Progress = (int)nMin;
		try {
			Thread.sleep(50);
		} catch (InterruptedException ignore) {
		}
	}

	@Override
	public void setListeningTransfer(boolean bVal) {
	}

	@Override
	public void setCloudProcessLimits(int min, int max) {
		
	}

	@Override
	public boolean hasCancelRequest() {
		return m_bCancelRequest;
	}

	@Override
	public void setFileName(String name) {
		
	}

	@Override
	public void setFileSize(long size) {
		
	}

	@Override
	public void addCloudPropertyChangeListener(
			PropertyChangeListener pcl) {
		addPropertyChangeListener(pcl);
	}

	@Override
	public void cloudExecute() {
		// A SwingWorker runs its background work only once per instance.
		execute();
	}

	@Override
	public void cloudCancel(boolean bCancel) {
		cancel(bCancel);
	}
}
