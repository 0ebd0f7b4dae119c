package belsatec.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.jupiter.api.Test;

/**
 * A document of a paragraph and an image prints both onto an image-backed Graphics; a paragraph
 * measures each of its lines whole, and a printer's landscape format keeps each margin on its side.
 */
class PFPageTest {

	/**
	 * The document, its page and both elements are built before printing, so the printable sees
	 * the full page.
	 */
	@Test
	void printsParagraphAndImage() throws Exception {
		PFDocument doc = new PFDocument();
		PFPage page = new PFPage();
		doc.addPage(page);

		PFParagraph paragraph = new PFParagraph();
		paragraph.setText("Printed text " + PFMacro.PAGE);
		paragraph.setPosition(new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0)));
		page.add(paragraph);

		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.RED);
		rg.fillRect(0, 0, 10, 10);
		rg.dispose();
		PFImage image = new PFImage();
		image.setBufferedImage(red);
		image.setSize(new PFSize(new PFInchUnit(1.0), new PFInchUnit(1.0)));
		image.setPosition(new PFPoint(new PFInchUnit(2.0), new PFInchUnit(2.0)));
		page.add(image);

		// a US Letter sheet at 72 dpi, 1 inch margins: the body starts at (72, 72)
		BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sheet.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		// The default PageFormat gives the 1 inch margins the assertions below add as 72.
		doc.getPrintable(0).print(g, new PageFormat(), 0);
		g.dispose();

		// The image starts 2 inches (144 points) into the body and is 72 points wide, so 72 + 144
		// + 36 is its centre.
		assertTrue(sheet.getRGB(72 + 144 + 36, 72 + 144 + 36) == Color.RED.getRGB(), "image drawn at its place");
		// 4 points above and left of the image's corner must stay white.
		assertTrue(sheet.getRGB(72 + 144 - 4, 72 + 144 - 4) == Color.WHITE.getRGB(), "image stays in its bounds");
		// More than 20 dark pixels in a 200 x 16 strip at the body's corner count as printed text.
		assertTrue(countDark(sheet, 72, 72, 200, 16) > 20, "paragraph text drawn at the body's top left");
	}

	@Test
	void lineAfterEmptyLineKeepsItsFirstCharacter() {
		PFParagraph alone = new PFParagraph();
		alone.setText("WWWW");
		PFParagraph afterEmptyLine = new PFParagraph();
		afterEmptyLine.setText("A\n\nWWWW");
		// The widest line is "WWWW" in both texts; a dropped first character after the empty line
		// would measure "WWW" and fail.
		assertEquals(alone.getNaturalWidth(), afterEmptyLine.getNaturalWidth(), 0.01);
	}

	@Test
	void landscapeFormatKeepsTheMarginsOfItsSides() {
		// a US Letter sheet with margins of 0.5 inch left, 1 inch top, 0.25 inch right and 1.5
		// inch bottom, turned to landscape: the bottom edge of the sheet becomes the left one
		Paper paper = new Paper();
		// x 36, y 72, width 612 - 36 - 18 = 558, height 792 - 72 - 108 = 612.
		paper.setImageableArea(36, 72, 612 - 36 - 18, 792 - 72 - 108);
		PageFormat printer = new PageFormat();
		printer.setPaper(paper);
		printer.setOrientation(PageFormat.LANDSCAPE);

		PFPageFormat format = new PFPageFormat(printer);
		assertEquals(792, format.getPageSize().getWidth().getPoints(), 0.01);
		// In landscape the old bottom margin of 108 becomes the left one, the old left margin of
		// 36 the top, the old top margin of 72 the right, and the old right margin of 18 the
		// bottom.
		assertEquals(108, format.getLeftMargin().getPoints(), 0.01);
		assertEquals(36, format.getTopMargin().getPoints(), 0.01);
		assertEquals(72, format.getRightMargin().getPoints(), 0.01);
		assertEquals(18, format.getBottomMargin().getPoints(), 0.01);
	}

	/**
	 * The rectangle must lie inside the image, since getRGB throws outside it.
	 */
	private static int countDark(BufferedImage img, int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				Color c = new Color(img.getRGB(i, j));
				if (c.getRed() < 128 && c.getGreen() < 128 && c.getBlue() < 128) {
					n++;
				}
			}
		}
		return n;
	}
}
