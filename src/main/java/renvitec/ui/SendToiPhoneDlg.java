/*
 * A modal dialog that asks for a device host address, pre-filled from a stored local setting, and
 * on OK streams the current image to that host over a plain TCP socket. The stream is a series of
 * UTF-8 text lines ending in "\n", some followed by a binary payload of the length the line
 * states. First comes an announcement line, then a patient line, then an "IMAGE" header with a
 * thumbnail. After that it sends either one FULLIMAGE record per sampled frame of a CBCT 3D
 * volume, or one FULLIMAGE record with PNG or surface-scan bytes. Any exception is shown in an
 * error box, and the socket is closed before the dialog is disposed.
 */
package renvitec.ui;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.res.ImagingLabels;

import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class SendToiPhoneDlg extends RxDialog {

	public CLocalSettings m_CLocalSettings;
	public CPatient m_CPatient;
	public CDecodedImage m_CDImage;
	
	
	private RxTextField m_HostNameField;
	protected IRxApplication m_App = null;
	/**
	 * When non-null, this image replaces the decoded image's display image, both for the thumbnail
	 * and for the full image sent in onOK.
	 */
	private BufferedImage m_SingleImage;
	
	public SendToiPhoneDlg(IRxApplication app, Frame owner,CDecodedImage cDImage, BufferedImage img, CLocalSettings cLocalSettings, CPatient cpatient){
		super(owner, ResImg.L_SEND_TO_IPHONE, true, true);
		m_App = app;
		m_CDImage = cDImage;
		m_CLocalSettings =cLocalSettings;
		m_CPatient = cpatient;
		m_SingleImage = img;
		setHelpText("<html>Enter the iOS device IP address below<br>to send the currently opened images to iRomexis");
		JPanel dBPanel = new JPanel();
		dBPanel.setLayout(new BoxLayout(dBPanel, BoxLayout.X_AXIS));
		m_HostNameField = new RxTextField(16);
		dBPanel.add(PanelFactory.createInputPanel(new String[]{ImagingLabels.L_HostName}, new JComponent[]{m_HostNameField},null));
		// last used device address
		String ip = CLocalSettings.getStringVal(400, "myphone.ip.addr");
		m_HostNameField.setText(ip);
		this.add(dBPanel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
	}
	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		Socket s = null;
		try {
			CDecodedImage cDImage = m_CDImage;
			CImage cImg = cDImage.getCImage();
			ImageInfo imgInfo = cDImage.getImageInfo();
			// The setting holds only the typed text and is stored under the same id the
			// constructor reads. It is saved before connecting, so the address is remembered even
			// if the connection fails.
			LocalSetting ls = new LocalSetting();
			
			// remember the entered address for the next time
			ls.setStringValue(m_HostNameField.getText());
			updateSetting(400, ls);
			
			
			// The typed text is used as-is as the host, with fixed port 8083; an unknown or
			// unreachable host throws, which the catch below turns into an error dialog.
			s = new Socket(m_HostNameField.getText(),8083);
			OutputStream o= s.getOutputStream();
			
			// First record: "FULLIMAGE;" plus the patient's person ID and the image ID.
			String ets="FULLIMAGE;" + m_CPatient.getPersonID()+";"+cDImage.getImageID() + "\n"; 
			System.out.print(ets);
			o.write(ets.getBytes(Charset.forName("UTF-8")), 0, ets.getBytes(Charset.forName("UTF-8")).length);

			
			/* Person senden*/
			StringBuffer sb = new StringBuffer(1024);
			Person p = m_CPatient.getPerson();
			// which ID is shown: 0 = external ID, 1 = other ID
			int extID=RxSettings.getGN(52, 0);
			// Despite its name this holds the date of birth; a value of 0 or less is sent as "-".
			int otherID=p.getDateOfBirth();
			String id=null;
			if(extID==0)
			{
				id=p.getExternalID();
			}
			else if (extID == 1)
			{
				id=p.getOtherID();
			}
			if(id==null || id.length()==0)
				id=Integer.toString(p.getPersonID());
			// personID;ID;1;date of birth;gender;name
			sb.append(p.getPersonID() + ";"+ id + ";1;" + ((otherID > 0) ? RxTimeTools.formatDate(otherID) : "-") + ";"+ p.getGender() + 
					";" + CPerson.getName(p, 0) + "\n");
			o.write(sb.toString().getBytes(Charset.forName("UTF-8")),0,sb.toString().getBytes(Charset.forName("UTF-8")).length);
			System.out.println(sb.toString());
			
			// header senden
			//IMAGE;ImageID;imageType;imagesubType;imagedate;imagetime;patientID;imagedate;imagetime;description
			String attributes = imgInfo.getImageID() + ";"
				+ imgInfo.getImageType() +";"+imgInfo.getImageSubType()+";"
				+RxTimeTools.formatDate(imgInfo.getImageDate())+";"+RxTimeTools.formatTime(imgInfo.getImageTime()) + ";" + imgInfo.getPatientID() + ";" 
				+ imgInfo.getImageDate() +";"+imgInfo.getImageTime()+";";
			
			String txt = m_CDImage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
			if (txt != null)
			{
				attributes = attributes + txt;
			}
			
			// Target buffer of 140 x 116 pixels that readAndScaleImage scales the thumbnail into.
			BufferedImage thumb = new BufferedImage(
					140, 
					116, 
					BufferedImage.TYPE_INT_ARGB);
			
			BufferedImage data =null;
			BufferedImage img = null;
			if(m_SingleImage==null)
			{
				data = m_CDImage.getDisplayImage(true);
			}
			else
			{
				data=m_SingleImage;
			}
			byte[] ba=null,da=null;
			// da stays null when there is no display image, leaving the raw image as the only
			// thumbnail source.
			if(data !=null)
			{
				ByteArrayOutputStream bson = new ByteArrayOutputStream();
				ImageIO.write(data, "png", bson);
				da = bson.toByteArray();
				bson.close();
			}
			
			if(da != null||cImg.getRawImage()!=null)	
			{
				// A volume counts as CT if it carries a SmartPan instance UID or is a CBCT 3D
				// image.
				boolean isCT = false;
				if (cImg.getAttrib(CImage.AT_SMARTPAN_INSTANCE_UID) != null)
				{
					isCT = true;
				}
				if (imgInfo.getImageType() == CImage.TYPE_CBCT &&
					imgInfo.getImageSubType() == CImage.IST_3D_IMAGE)
				{
					isCT = true;
				}
				// The thumbnail is taken from the middle frame, e.g. 300 raw frames give frame
				// 150; with no raw image the index is 0.
				ba = ImageTools.readAndScaleImage(
					null, da, 	cImg.getRawImage(),(cImg.getRawImage() != null) ? cImg.getRawImage().getNumFrames() / 2 : 0, 
					thumb, false, isCT, true, 1);
				
				if (ba != null)
				{
					String ets1="IMAGE;" + attributes + ";"+ ba.length+"\n"; 
					System.out.print(ets1);
					o.write(ets1.getBytes(Charset.forName("UTF-8")), 0, ets1.getBytes(Charset.forName("UTF-8")).length);
					o.write(ba, 0, ba.length);
				}
			}
			
			String ets2=""; 
			
			// From here img is the full image for the non-CT path, and ba is cleared so the later
			// null check only reflects full-image bytes.
			img = data;
			ba = null;
			
			if(imgInfo.getImageType() == CImage.TYPE_CBCT && imgInfo.getImageSubType() == CImage.IST_3D_IMAGE)
			{
				// CT volume: middle frame first, then every third frame
				RawImage mp = m_CDImage.getRawImage();
				int nf = mp.getNumFrames();
				// Middle frame first. Its header carries the byte length, the calibration scale as
				// float, the slot (nf/3)/2 and the slot count nf/3+1; for nf = 300 that is slot 50
				// of 101.
				ba = ImageTools.readAndScaleImage(
						null, cImg.getArrImage(), cImg.getRawImage(),(nf / 2), thumb, false, false, false, 1);
				if (ba != null)
				{
					ets2="FULLIMAGE;" + imgInfo.getImageID() + ";"+ ba.length+";"+(float)cImg.getCalibScale()+";" + (nf / 3) / 2+";"+(nf / 3+1) + "\n";
					System.out.print(ets2);
					o.write(ets2.getBytes(Charset.forName("UTF-8")), 0, ets2.getBytes(Charset.forName("UTF-8")).length);
					o.write(ba, 0, ba.length);
				}
				
				// ml is the number of frames averaged per slice: calibration scale 0.1 or less
				// gives 5, above 0.4 gives 1, anything between gives 3 (e.g. 0.2 gives 3).
				double g=cImg.getCalibScale();
				int ml = 3;
				if (g <= 0.1)
				{
					// averaging frames only makes sense with high res images. 
					ml = 5;
				}
				if (g >  0.4)
				{
					// do not average if voxel size is bigger than 0.4
					ml = 1;
				}
				int datasize=0;
				System.out.println("Averaging frames:" + ml);
				// Every third frame from 1 while a < nf-1, slot a/3; for nf = 300 that is frames
				// 1, 4, ..., 298, i.e. slots 0 to 99.
				for (int a = 1; a < nf-1; a+=3)
				{
					boolean success = false;
					
					if (cImg.getRawImage() != null)
					{
						ba = ImageTools.readAndScaleImage(
								null, null, mp,a, thumb, false, false, false, ml);
						
						if (ba != null)
						{
							ets2="FULLIMAGE;" + imgInfo.getImageID() + ";" + ba.length+";"+(float)cImg.getCalibScale()+";" + (a / 3)+";"+(nf / 3+1) + "\n";
							System.out.print(ets2);
							o.write(ets2.getBytes(Charset.forName("UTF-8")), 0, ets2.getBytes(Charset.forName("UTF-8")).length);
							o.write(ba, 0, ba.length);
							datasize+=ba.length;
							success = true;
						}
					}
					// A frame that could not be read is still announced, with zero length and
					// scale and the raw frame index and count, so the receiver sees every step.
					if (success == false)
					{
						ets2="FULLIMAGE;" + imgInfo.getImageID() + ";0;0;"+a+";"+nf + "\n";
						System.out.print(ets2);
						o.write(ets2.getBytes(Charset.forName("UTF-8")), 0, ets2.getBytes(Charset.forName("UTF-8")).length);
					}
				}
				// Compares the 16-bit raw volume size (array dimensions times 2 bytes) with the
				// summed bytes actually sent.
				System.out.println("Original raw data:" + (mp.getData16()[0].length * mp.getData16().length*2) + ":compressed to:" + datasize); 
			}
			else
			{
				// Surface scans send their own bytes; img is cleared so no PNG is built.
				if (imgInfo.getImageType() == CImage.TYPE_SURFACE_SCAN)
				{
					ba = cImg.getSurfaceScanImage();
					img = null;
				}
				// With nothing to send, an all-zero record still tells the receiver the image ID.
				if ( (img == null)&&(ba==null)) {
					ets2="FULLIMAGE;" + imgInfo.getImageID() + ";0;0;0;0\n"; 
					System.out.print(ets2);
					o.write(ets2.getBytes(Charset.forName("UTF-8")), 0, ets2.getBytes(Charset.forName("UTF-8")).length);
				} else {
					double scale=1.0;
					if (img != null)
					{
						// scale down to at most 1960 pixels per side
						if (img.getWidth() > 1960 || img.getHeight() > 1960)
						{
							double sx = 1960.0 / img.getWidth();
							double sy = 1960.0 / img.getHeight();
							if (sx < sy)
							{
								scale = sx;
							}
							else
							{
								scale = sy;
							}
							int px = (int)(img.getWidth() * scale);
							int py = (int)(img.getHeight() * scale);
							BufferedImage i = new BufferedImage(px, py, img.getType());
							Graphics2D g2d = i.createGraphics();
							g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g2d.drawImage(img, 0, 0, px, py, null);
							g2d.dispose();
							img = i;
						}
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						ImageIO.write(img, "png", bo);
						ba = bo.toByteArray();
						bo.close();
					}
					// Dividing by scale keeps the calibration per sent pixel right, e.g. 0.1 at
					// scale 0.5 becomes 0.2; surface scans keep scale 1.0.
					ets2="FULLIMAGE;" + imgInfo.getImageID() + ";"+ ba.length+";"+(float)(m_CDImage.getCImage().getCalibScale() / scale) +";0;0\n"; 
					System.out.print(ets2);
					o.write(ets2.getBytes(Charset.forName("UTF-8")), 0, ets2.getBytes(Charset.forName("UTF-8")).length);
					o.write(ba, 0, ba.length);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), "Error Sending to iRomexis", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on success and failure, so the connection is released either way.
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}

		// Reached after both a completed send and a handled exception.
		dispose();
	}

	/** Änderungen in den LocalSettings speichern. */
	private void updateSetting(int id, LocalSetting setting) {

		
			try {
				DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(),
						id, m_App.getClientWorkstation().getDeviceID(), setting);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
	

		

	}
}
