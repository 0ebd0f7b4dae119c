/*
 * ftp4j transfer listener that writes into the GuideOrder it was built with: it updates the
 * progress monitor as bytes arrive and records the outcome in m_FTPTransferStatus as 1, -1, -2 or
 * -3.
 */
package torrotor.ui;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import torrotor.res.ResImg3D;

class FTPDataXferListener implements FTPDataTransferListener
{
	final GuideOrder guideOrder;

	FTPDataXferListener(GuideOrder guideOrder)
	{
		this.guideOrder = guideOrder;
	}

	@Override
	public void transferred(int length)
	{
		guideOrder.m_FTPSent += length;
		// Example: 512000 sent of 1024000 gives 50, shown as (500/1000 kB) 50%.
		double transferred = (double) guideOrder.m_FTPSent
				/ guideOrder.m_FTPSize * 100;
		guideOrder.m_ProgressMonitor.setProgress((int) transferred);
		guideOrder.m_ProgressMonitor.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA
				+ " (" + guideOrder.m_FTPSent / 1024 + "/"
				+ guideOrder.m_FTPSize / 1024 + " kB)" + " "
				+ (int) transferred + "%");
	}

	@Override
	public void aborted()
	{
		guideOrder.m_FTPTransferStatus = -2;
	}

	@Override
	public void completed()
	{
		guideOrder.m_FTPTransferStatus = -1;
	}

	@Override
	public void failed()
	{
		guideOrder.m_FTPTransferStatus = -3;
	}

	@Override
	public void started()
	{
		guideOrder.m_FTPTransferStatus = 1;
	}
}
