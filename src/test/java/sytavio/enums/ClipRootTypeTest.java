package sytavio.enums;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Root and crown clip constants that share an int come back from serialization as the same constant.
 */
class ClipRootTypeTest
{
	@Test
	void constantsSharingAnIntSurviveSerialization() throws Exception
	{
		EnumeratedType[] sent = { ClipRootType.PERM_DESIGN_DISTAL, ClipRootType.PRIM_MASK_BLACK,
				ClipRootType.PERM_DESIGN, ClipRootType.PERM_IMPACTED_OUTLINE, ClipCrownType.PERM_DESIGN };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			for (EnumeratedType t : sent)
				out.writeObject(t);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			for (EnumeratedType t : sent)
				assertSame(t, in.readObject());
		}
	}
}
