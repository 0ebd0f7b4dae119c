package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.ui.LayerImage;

/**
 * Shells of a project as the smile design screen keeps them: the current shell and its index agree
 * after a delete and a sort, and each image keeps its own thumbnail.
 */
class ProjectTest {

	private static LayerImage faceImage(int date) {
		LayerImage li = new LayerImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		li.getDecodedImage().getImageInfo().setImageDate(date);
		return li;
	}

	@Test
	void currentShellFollowsDeleteAndSort() {
		Project p = new Project();
		// Shells are created in order with image dates 2020, 2019 and 2018.
		Shell older = (Shell) p.createShell();
		older.addImage(faceImage(20200101), null);
		Shell current = (Shell) p.createShell();
		current.addImage(faceImage(20190101), null);
		Shell last = (Shell) p.createShell();
		last.addImage(faceImage(20180101), null);
		// The middle shell, current, becomes the current one.
		p.setShellOnly(1);

		// the shell after the current one is deleted: the current one stays, at its index
		p.deleteShell(last);
		assertEquals(1, p.getShellIndex());
		assertSame(current, p.getShell());

		// sorted newest first, the first shell becomes current
		p.setShellOnly(1);
		// By date the shell named older (2020) comes first; the current shell goes to index 0, not
		// to where the previous current shell went.
		p.sortAllByDateDesc();
		assertEquals(0, p.getShellIndex());
		assertSame(p.getShell(0), p.getShell());
		assertSame(older, p.getShell());
	}

	@Test
	void removedImageTakesItsThumbnailAlong() {
		Shell shell = new Shell(null);
		LayerImage first = faceImage(20200101);
		LayerImage second = faceImage(20200102);
		BufferedImage thumb2 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		shell.addImage(first, new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
		// Thumbnails pair with images by index, so removing first must shift thumb2 to index 0
		// with its image.
		shell.addImage(second, thumb2);

		shell.removeImage(first);
		assertSame(second, shell.getImage(0));
		assertSame(thumb2, shell.getImageThumb(0));
	}
}
