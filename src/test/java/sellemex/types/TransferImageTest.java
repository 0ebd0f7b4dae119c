package sellemex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class TransferImageTest
{
	/** A palette image and a one-bit image come back with their colours after a transfer. */
	@Test
	void paletteAndOneBitImagesSurviveATransfer() throws Exception
	{
		byte[] r = { 0, (byte) 200 }, g = { 0, 50 }, b = { 0, 10 };
		BufferedImage palette = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b));
		BufferedImage oneBit = new BufferedImage(11, 3, BufferedImage.TYPE_BYTE_BINARY);
		for (BufferedImage img : new BufferedImage[] { palette, oneBit })
		{
			img.getRaster().setSample(4, 2, 0, 1);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(new TransferImage(img));
			}
			TransferImage received = (TransferImage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			BufferedImage back = received.getAsBufferedImage();
			assertEquals(img.getRGB(4, 2), back.getRGB(4, 2));
			assertEquals(img.getRGB(3, 2), back.getRGB(3, 2));
		}
	}
}
