package torrotor.capture;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.onEDT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import norrevia.NorreVia;
import ralradex.iserver.IBaseProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import torrotor.module.Img3DModule;

/** The 3D model capture keeps its material calibrations in the server's system files. */
public class CBCTCaptureDlgTest
{
	@Test
	public void aRemovedMaterialStaysRemovedOnTheServer() throws Exception
	{
		HashMap<String, byte[]> sysFiles = new HashMap<String, byte[]>();
		sysFiles.put("impression_calibs.xml", encode(calib("Silicone", 1008), calib("Plaster", 2005)));
		CBCTCaptureDlg dlg = open(sysFiles);

		// the first material is selected; remove it and confirm
		AbstractButton remove = find(dlg.getContentPane(), AbstractButton.class, b -> "Remove Material".equals(b.getText()));
		SwingUtilities.invokeLater(remove::doClick);
		JOptionPane question = inDialog(JOptionPane.class, p -> true);
		onEDT(() -> question.setValue(JOptionPane.YES_OPTION));
		onEDT(() -> { });
		SwingUtilities.invokeAndWait(dlg::dispose);

		LinkedList<MaterialCalib> stored = decode(sysFiles.get("impression_calibs.xml"));
		assertEquals(1, stored.size());
		assertEquals("Plaster", stored.get(0).getMaterialName());
	}

	@Test
	public void readsStoredCalibsButNoneWithAnotherClass() throws Exception
	{
		HashMap<String, byte[]> sysFiles = new HashMap<String, byte[]>();
		sysFiles.put("impression_calibs.xml", encode(calib("Silicone", 1008)));
		CBCTCaptureDlg dlg = open(sysFiles);
		assertEquals("Silicone", dlg.getCalibs().get(0).getMaterialName());
		SwingUtilities.invokeAndWait(dlg::dispose);

		// the same file holding one more object, of a class the dialog never writes, is not read
		String xml = new String(sysFiles.get("impression_calibs.xml"), StandardCharsets.UTF_8);
		sysFiles.put("impression_calibs.xml", xml.replace("</java>", "<object class=\"javax.swing.JButton\"/></java>").getBytes(StandardCharsets.UTF_8));
		dlg = open(sysFiles);
		assertEquals("DEMO_Heraeus Flexitime Monophase", dlg.getCalibs().get(0).getMaterialName());
		SwingUtilities.invokeAndWait(dlg::dispose);
	}

	/** Opens the dialog on a module whose server keeps its system files in sysFiles. */
	private CBCTCaptureDlg open(HashMap<String, byte[]> sysFiles) throws Exception
	{
		Img3DModule module = new Img3DModule();
		module.m_BaseProxy = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IBaseProxy.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSysFile"))
						return sysFiles.get(args[0]);
					if (method.getName().equals("saveSysFile"))
						sysFiles.put((String) args[0], (byte[]) args[1]);
					return null;
				});
		CBCTCaptureDlg[] dlg = new CBCTCaptureDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new CBCTCaptureDlg(null, null, module, new NorreVia(), null,
				"localhost", 0, new CPatient(new Person(), null), null, null, 0, false, null, null, false, true));
		return dlg[0];
	}

	private static MaterialCalib calib(String name, double threshold)
	{
		MaterialCalib calib = new MaterialCalib();
		calib.setMaterialName(name);
		calib.setMaterialThreshold(threshold);
		return calib;
	}

	private static byte[] encode(MaterialCalib... calibs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(out);
		e.writeObject(new LinkedList<MaterialCalib>(Arrays.asList(calibs)));
		e.close();
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<MaterialCalib> decode(byte[] bytes)
	{
		XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(bytes));
		LinkedList<MaterialCalib> calibs = (LinkedList<MaterialCalib>) d.readObject();
		d.close();
		return calibs;
	}
}
