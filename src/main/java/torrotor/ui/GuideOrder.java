package torrotor.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import belsatec.config.Config;
import belsatec.uikit.RxDialog;

import it.sauronsoftware.ftp4j.FTPClient;

import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import valroro.service.DcmImage;

/**
 * Dialog ordering a surgical guide for the planned implants (export type 0) or for the volume
 * alone (export type 1). On OK the order is built as ProModel builds its package: the volume
 * written as DICOM and, for type 0, the plan with the implants beside it, packed into one zip.
 * The zip is uploaded to the guide service over FTP, whose progress FTPDataXferListener reports
 * into m_ProgressMonitor.
 */
public class GuideOrder extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Bytes of the order sent so far. */
	long m_FTPSent = 0;
	/** Bytes of the whole order. */
	long m_FTPSize = 0;
	/** Progress of the upload. */
	ProgressMonitor m_ProgressMonitor;
	/** Upload state: 0 not started, 1 started, -1 completed, -2 aborted, -3 failed. */
	int m_FTPTransferStatus = 0;

	/** The guide service's FTP host, port and account, from the client's properties file. */
	String m_FTPHost = Config.GUIDE_FTP_HOSTNAME;
	String m_FTPPort = Config.GUIDE_FTP_PORT;
	String m_FTPUser = Config.GUIDE_FTP_USERNAME;
	String m_FTPPassword = Config.GUIDE_FTP_PASSWORD;

	private Img3DModule m_Module;
	private ImageController m_ImageController;
	private int m_ExportType;

	/**
	 * @param module the 3D module
	 * @param imageController image controller holding the planned volume
	 * @param exportType 0 guide for the implants, 1 volume only
	 */
	public GuideOrder(Img3DModule module, ImageController imageController, int exportType) {
		super(module.m_App.getMainFrame(), ResImg3D.L_ORDER_GUIDE, true);
		m_Module = module;
		m_ImageController = imageController;
		m_ExportType = exportType;
		JLabel text = new JLabel(ResImg3D.L_ORDER_GUIDE + (m_ImageController.getCImage() != null ? ": " + m_ImageController.getCImage().getImageDateTime() : ""));
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
	}

	@Override
	protected void onOK() {
		// Only a volume-only order (type 1) is refused here when no volume is loaded; type 0 goes
		// on to send() without this check.
		if (m_ImageController.getCImage() == null && m_ExportType == 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_GUIDE_ORDER_SEND_NO_VOLUME, ResImg3D.L_ORDER_GUIDE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Building and sending run on their own thread, so this dialog closes at once.
		new Thread(new Runnable() {
			public void run() {
				send();
			}
		}, "GuideOrder").start();
		// The dialog is gone while send() still runs, so send() parents its messages and the
		// monitor to m_Module, not to this dialog.
		dispose();
	}

	/**
	 * Builds the order and uploads it; a failure shows the step it failed at. The order's folder
	 * is emptied afterwards.
	 */
	void send() {
		// The step names the failure: 0 building, 1 connecting, 2 login, 4 upload. Any step other
		// than 0, 1 or 2 reports as a send error.
		int step = 0;
		// The padding widens the popup, which the monitor sizes from its first note, so later
		// notes have room.
		m_ProgressMonitor = new ProgressMonitor(m_Module, ResImg3D.L_ORDER_GUIDE, ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND + "                  ", 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		// Only setProgress can pop the monitor up; with both delays at 0, this call shows it at
		// once.
		m_ProgressMonitor.setProgress(1);
		try {
			String zipFile = createOrder();
			// The listener measures progress against this size, so it is read from the finished
			// zip and the sent count is reset first.
			m_FTPSize = new File(zipFile).length();
			m_FTPSent = 0;
			m_ProgressMonitor.setNote(ResImg3D.L_PROMODEL_CONNECTING);
			long startTime = System.currentTimeMillis();
			FTPClient client = new FTPClient();
			step = 1;
			// A port that is not a number throws here, after step became 1, so it is reported as a
			// failure to open the connection.
			client.connect(m_FTPHost, Integer.parseInt(m_FTPPort));
			step = 2;
			client.login(m_FTPUser, m_FTPPassword);
			step = 4;
			client.upload(new File(zipFile), new FTPDataXferListener(this));
			client.disconnect(true);
			m_ProgressMonitor.close();
			double secs = (System.currentTimeMillis() - startTime) / 1000.0;
			// The size is shown in whole KiB by integer division; 1,500,000 bytes show as 1464.
			JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_DATA_SENT_1 + " " + m_FTPSize / 1024 + " " + ResImg3D.MSG_DATA_SENT_2 + " " + String.format("%.1f", secs) + " " + ResImg3D.MSG_DATA_SENT_3,
					ResImg3D.L_ORDER_GUIDE, JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception t) {
			t.printStackTrace(System.out);
			m_ProgressMonitor.close();
			String name = step == 0 ? ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT : step == 1 ? ResImg3D.MSG_PROMODEL_SEND_ERROR_OPEN
					: step == 2 ? ResImg3D.MSG_PROMODEL_SEND_ERROR_LOGIN : ResImg3D.MSG_PROMODEL_SEND_ERROR_SEND;
			JOptionPane.showMessageDialog(m_Module, name + ":" + t, ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
		}
		// This runs after success and after failure alike, so the DICOM, plan and zip never
		// outlive the order.
		clearOrderFolder();
	}

	/**
	 * Empties the temp folder the order is written in, made when missing, and returns it.
	 */
	private static File clearOrderFolder() {
		// The folder name is fixed, so every order shares it and clearing it removes whatever an
		// earlier order left.
		File dir = new File(System.getProperty("java.io.tmpdir"), "guideorder");
		dir.mkdirs();
		// Only files and empty folders go, because File.delete fails on a folder that is not
		// empty.
		for (File f : dir.listFiles())
			f.delete();
		return dir;
	}

	/**
	 * Writes the order into the emptied temp folder guideorder: the volume as the DICOM file
	 * Rx3D.DCM, for export type 0 the plan (views, annotations, implants) as Rx3D.xml, packed
	 * into one zip named by the date and time.
	 *
	 * @return path of the zip
	 */
	String createOrder() throws Exception {
		File dir = clearOrderFolder();
		String fileDcm = new File(dir, "Rx3D.DCM").getPath();
		CImage ci = m_ImageController.getCImage();
		String devName = CLocalSettings.getDefaultClientAeTitle(m_Module.m_ClientWorkstation.getDeviceID());
		CDecodedImage cdi = new CDecodedImage(ci);
		// As ProModel and the 3D export: the window centre is the cube level minus 1000.
		cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() - 1000;
		cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
		DcmImage.saveImage(devName, m_Module.m_CPatient, cdi, true, true, null, fileDcm, null, false, true, 1, false, null, null);

		LinkedList<File> files = new LinkedList<File>();
		files.add(new File(fileDcm));
		if (m_ExportType == 0) {
			File plan = new File(dir, "Rx3D.xml");
			// The zip step opens Rx3D.xml in dir, so the export has to leave it there. A false
			// return stops the order with the plan's path as the message.
			if (!TransferTools.exportCImageValues(ci, fileDcm))
				throw new IOException(plan.getPath());
			files.add(plan);
		}

		// Date and time in the name give each order its own file name on the server.
		File zip = new File(dir, "GUIDE_" + RxTimeTools.getDateInt() + "_" + RxTimeTools.getTimeInt() + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		byte[] buf = new byte[64 * 1024];
		for (File f : files) {
			// Entries take the bare file name, so the zip holds no folders.
			out.putNextEntry(new ZipEntry(f.getName()));
			FileInputStream in = new FileInputStream(f);
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
			out.closeEntry();
		}
		out.close();
		return zip.getPath();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
