package sellemex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.typesg.ImageInfo;

/** A received case's content XML, written as the sender writes it: the 3D content, then the 2D content. */
class CCloudCaseBaseTest
{
	@Test
	void readsTheSentContentButNoneWithAnotherClass()
	{
		CloudContent3D content3D = new CloudContent3D();
		content3D.getRelatedSurfaceModels().put("jaw.stl", 7);
		CloudContent content = new CloudContent();
		content.getImageInfos().add(new ImageInfo());
		content.getPatient().setLastName("Sample");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(content3D);
		encoder.writeObject(content);
		encoder.close();

		CCloudCaseBase received = new CCloudCaseBase();
		received.populateContentDataFromXml(out.toByteArray());
		assertEquals(Integer.valueOf(7), received.getContent3D().getRelatedSurfaceModels().get("jaw.stl"));
		assertEquals("Sample", received.getContent().getPatient().getLastName());

		// the same content holding one more object, of a class the sender never writes, is not read
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		received = new CCloudCaseBase();
		received.populateContentDataFromXml(xml.replace("</java>", "<object class=\"javax.swing.JButton\"/></java>").getBytes(StandardCharsets.UTF_8));
		assertNull(received.getContent3D());
		assertNull(received.getContent());
	}
}
