package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import sellemex.types.CImplant;
import sellemex.typesg.Implant;

class ImplantShape2DTest
{
	@Test
	void aRotationIsTakenOnceWhenTheImplantIsReadAgain()
	{
		Implant implant = new Implant();
		implant.setOcclusalX(50);
		implant.setOcclusalY(50);
		// Occlusal sits 40 pixels straight above apical.
		implant.setApicalX(50);
		implant.setApicalY(90);
		implant.setImplantLength(4.0);
		implant.setDisplayDiam(0.4);
		ImplantShape2D shape = new ImplantShape2D(new CImplant(implant), 0.1);

		// the occlusal handle is dragged a quarter turn about the apical point, then released
		shape.contains(new Point(50, 50), 1.0, 0);
		// (90,90) lies 40 pixels right of the apical point (50,90): the same distance, a quarter
		// turn about it.
		shape.move(new Point(90, 90));
		Implant released = shape.getImplant().getImplant();
		// a later press on the implant selects it, which reads it again
		Implant selected = shape.getImplant().getImplant();

		assertEquals(90, released.getOcclusalX(), 0.5);
		assertEquals(90, released.getOcclusalY(), 0.5);
		// Reading the implant again must not apply the rotation a second time.
		assertEquals(released.getOcclusalX(), selected.getOcclusalX(), 0.5);
		assertEquals(released.getOcclusalY(), selected.getOcclusalY(), 0.5);
	}
}
