package sytavio.view;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipRootType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Tooth;

public class View implements VBGraphicConstants
{
	// schematic symbol clips, created on first use
	private static PictureClip m_SchematicClips;

	private static PictureClip m_ColoredMask;

	private static PictureClip m_Mask;

	private static PictureClip m_DestiantionMask;

	private static PictureClip m_DestinationRootMask;

	private static PictureClip m_DestinationRootSchematicMask;

	private final static int m_CrownTopAT;

	public static class IconPos
	{
		public int m_X;

		public int m_Y;

		public int m_W;

		public int m_H;

		public IconPos()
		{}

		public IconPos(int i, int j, int k, int m)
		{
			m_X = i;
			m_Y = j;
			m_W = k;
			m_H = m;
		}

	};

	private void proTransparentSymbol3(ClipRootType BlackRoot_, ClipRootType BlueRoot_, Color Color, boolean triangle,
			Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			IPictureDisp intersect;
			IPictureDisp maskPiture;
			// Paint the first root clip into m_Mask and clear it to white
			// wherever the second root clip is white
			{
				// The saved back colour is never restored, so m_Mask stays white after this method
				// returns.
				Color sav = m_Mask.BackColor;
				m_Mask.BackColor = Color.WHITE;
				m_Mask.Cls();
				m_DestiantionMask.BackColor = Color.WHITE;
				m_DestiantionMask.Cls();
				intersect = getRootClip(type, BlueRoot_);
				maskPiture = getRootClip(type, BlackRoot_);
				{
					// 0x7FFFFFFF is passed for every optional size and source argument; the last
					// argument selects the paint mode, and the same mode numbers recur throughout
					// this class.
					m_Mask.PaintPicture(maskPiture, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, 2);
					m_DestiantionMask.PaintPicture(intersect, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, 0x7FFFFFFF, 2);
				}
				BufferedImage maskBitmap = m_Mask.getImage();
				BufferedImage destMask = m_DestiantionMask.getImage();
				int nWidth = maskBitmap.getWidth(), nHeight = maskBitmap.getHeight();
				int[] tMask = ((DataBufferInt) (maskBitmap.getRaster().getDataBuffer())).getData();
				int[] tDestMask = ((DataBufferInt) (destMask.getRaster().getDataBuffer())).getData();
				// Counted for each pixel cleared but never read afterwards.
				int transpareCount = 0;
				// The two buffers are walked in step, index by index, so this assumes both masks
				// share one width and row layout; the bound on both lengths only keeps the loop
				// inside the shorter array. A pixel value of -1 is opaque white (0xFFFFFFFF) in an
				// int ARGB raster.
				for (int i = 0; (i < tMask.length && i < tDestMask.length); ++i)
					if (tDestMask[i] == -1)
					{
						// Writing through the DataBufferInt array changes m_Mask's image directly,
						// so the later colour paint on m_Mask sees the cleared pixels.
						tMask[i] = -1;
						++transpareCount;
					}
			}
			{
				// The colour fill is painted over the mask with mode 5 so the symbol takes this
				// colour before the result is copied to the tooth box.
				m_ColoredMask.BackColor = Color;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	private void proTransparentSymbol2(ClipRootType rRoot, Color Color, boolean triangle, Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			// Paint the root symbol into m_Mask
			{
				// Cls uses whatever BackColor m_Mask was last given, since it is not set here.
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, rRoot), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			{
				m_ColoredMask.BackColor = Color;
				// Unlike the plain transparent symbol, the colour layer here is striped rather
				// than a solid fill.
				m_ColoredMask.Stripe();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	private void proTransparentSymbol(ClipRootType rRoot, Color Color, boolean triangle, Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			// Paint the root symbol into m_Mask
			{
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, rRoot), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			{
				m_ColoredMask.BackColor = Color;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	private void cMaskPaintRoot(ClipRootType aClip, ClipCrownSchematicType schmaClip, int color, Tooth tooth,
			Tooth toothDefaul)
	{
		IconPos pos = new IconPos();
		pos.m_Y = getYoffsetRoot2(tooth);
		int toothW = 50;
		pos.m_W = toothW;
		// Primary teeth get a 40 pixel root width; all others keep 50.
		if (toothDefaul.isPrimary())
		{// primary teeth use a narrower root
			pos.m_W = 40;
		}
		else
		{
			pos.m_W = toothW;
		}

		switch (tooth.quadrantNumber())
		{
			// A quadrant outside 1 to 4 asserts and paints nothing.
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 4:
				pos.m_X = getXforRoot2(tooth);
				break;
			case 2:
			case 3:
				// Quadrants 2 and 3 draw with a negative width, which mirrors the clip
				// horizontally so one clip set serves both sides of the jaw.
				pos.m_W = -pos.m_W;
				pos.m_X = getXforRoot2(tooth);
				break;
		}

		m_DestinationRootMask.Cls();
		// Implants get a cleared root mask with no root clip painted into it, and the schematic
		// mask below is handled the same way.
		if (toothDefaul.isImplant() == false)
			m_DestinationRootMask.PaintPicture(getRootClip(tooth.toothnumber(), aClip), pos.m_X, pos.m_Y,
					pos.m_W, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, color);

		// pos is replaced here, so the root width and mirroring worked out above apply only to the
		// first mask.
		pos = getRootSchematicsCoords(tooth);

		m_DestinationRootSchematicMask.Cls();
		if (toothDefaul.isImplant() == false)
			m_DestinationRootSchematicMask
					.PaintPicture(createSchematicSymbol(schmaClip, getToothBox(tooth.toothnumber()).getWidth(), tooth),
							pos.m_X, pos.m_Y, pos.m_W, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, color);
	}

	/**
	 * Holds x, width and the adjusted x (adj) that getKeyNumbers fills in for the square crown
	 * schematic.
	 */
	private static class XadjW
	{
		private int x;

		private int adj;

		private int w;
	};

	private void cMaskPaintCrown_Square(ClipCrownSchematicType schP, int colorMode, Tooth tooth)
	{
		int w = 40;
		XadjW xadj = new XadjW();
		int yoffset;
		int clipIdxOffset;
		{
			switch (tooth.quadrantNumber())
			{
				default:
					Debug.AssertFalseVoid();
					return;
				case 1:
				case 2:
					// top jaw
					yoffset = m_CrownTopAT + 10;
					clipIdxOffset = 0;
					break;
				case 3:
				case 4:
					// bottom jaw
					yoffset = 8;
					// The bottom jaw clips begin 33 entries after the top jaw ones in the
					// schematic clip sheet; for example, a schP of 2 on quadrant 4 selects clip
					// 35.
					clipIdxOffset = 33;
					break;
			}
		}
		{
			xadj.w = w;
			xadj.x = 0;
			switch (tooth.quadrantNumber())
			{
				default:
					Debug.AssertFalseVoid();
					return;
				case 1:
					xadj.x = 0;
					break;
				case 2:
					xadj.w = -w;
					// Mirrored quadrants start drawing from near the right edge of the tooth box,
					// shifted by -3 for quadrant 2 and +5 for quadrant 3.
					xadj.x = getToothBox(tooth.toothnumber()).getWidth() - 3;
					break;
				case 3:
					xadj.w = -w;
					xadj.x = getToothBox(tooth.toothnumber()).getWidth() + 5;
					break;
				case 4:
					xadj.x = 0;
					break;
			}
		}
		{
			m_DestiantionMask.Cls();
			// getKeyNumbers must run before the paint, since the paint reads xadj.adj rather than
			// xadj.x.
			getKeyNumbers(tooth.quadrantNumber(), tooth.toothnumber(), xadj);
			m_DestiantionMask.PaintPicture(
					getSchematicClip(tooth.toothnumber(), new ClipCrownSchematicType(schP.intValue() + clipIdxOffset)),
					xadj.adj,
					yoffset,
					xadj.w, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	private void cMaskPaintCrown(ClipCrownType cuP, int colorMode, Tooth tooth, PictureBox aBox)
	{
		int w = 0;
		IconPos pos = new IconPos();

		pos.m_Y = getYoffsetCrown(tooth);

		w = 39;
		pos.m_W = w;
		switch (tooth.quadrantNumber())
		{
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 4:
				pos.m_X = getXforCrown2(tooth);
				break;
			case 2:
			case 3:
				pos.m_W = -w;
				// With a negative width the clip is drawn leftward, so x is moved past the box
				// width to start from the right edge.
				pos.m_X = aBox.getWidth() + getXforCrown2(tooth);
				break;
		}
		// adjust x and width for the resection
		CalcXandWcoordsFromResection(tooth, pos);

		m_DestiantionMask.Cls();
		m_DestiantionMask.PaintPicture(getCrownClip(tooth.toothnumber(), cuP), pos.m_X, pos.m_Y, pos.m_W, 0x7FFFFFFF,
				0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
	}

	private void pcrWhiteMaskWithSymbol_square(ClipCrownSchematicType schP, Color schSymbolColor, Tooth tooth)
	{
		int clipIdxOffset = 0;
		switch (tooth.quadrantNumber())
		{
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 2:
				// top jaw
				clipIdxOffset = 0;
				break;
			case 3:
			case 4:
				// bottom jaw
				clipIdxOffset = 33;
				break;
		}
		{// create the schematic clips only once
			// The clip sheet is loaded lazily from a 5 by 11 grid, and the same instance is then
			// shared by every View.
			if (m_SchematicClips == null) m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}
		{
			// Paint the square symbol on a black mask
			m_Mask.BackColor = Color.black;
			m_Mask.Cls();
			m_Mask.PaintPicture(m_SchematicClips.getSubImage(0 + schP.intValue() + clipIdxOffset), 0, 0, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 3);
			paintSquares2(m_Mask.image(), 5, tooth);

			// Paint the square symbol on a white mask
			m_Mask.BackColor = Color.white;
			m_Mask.Cls();
			m_Mask.PaintPicture(m_SchematicClips.getSubImage(0 + schP.intValue() + clipIdxOffset), 0, 0, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);

			{
				m_ColoredMask.BackColor = Color.black;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
				paintSquares2(m_Mask.image(), 2, tooth);
			}
		}
	}

	private void proOpaqueSymbol(ClipRootType aClip, Color schmaClip, Tooth mtooth, int dx, int dy)
	{
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			// The first pass paints the white mask with mode 6 to clear the symbol area on the
			// tooth; the coloured passes then paint with mode 2.
			cPaintImgRoot(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			{
				m_ColoredMask.BackColor = schmaClip;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = schmaClip;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
	}

	/**
	 * Draws at the tooth's root offsets; every proTransparent and proOpaque symbol funnels through
	 * here, except proOpaqueSymbol2.
	 */
	private void cPaintImgRoot(IPictureDisp aImg, int colorMode, Tooth tooth)
	{
		int yoffset = 0;
		int xoffset = 0;

		yoffset = getYoffsetRoot2(tooth);
		xoffset = getXforRoot2(tooth);
		{
			getToothBox(tooth.toothnumber()).PaintPicture(aImg, xoffset, yoffset, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	private void cPaintCrown2(Tooth tooth)
	{
		IconPos pos = new IconPos();

		ClipCrownType cuPmask = ClipCrownType.PERM_MASK_BLACK;
		ClipCrownType cuP = ClipCrownType.PERM_DESIGN;

		pos.m_Y = getYoffsetCrown(tooth);

		pos.m_W = 39;

		pos.m_X = getXforCrown2(tooth);
		// adjust x and width for the resection
		CalcXandWcoordsFromResection(tooth, pos);
		{
			{
				// The black crown mask is painted first in mode 6, then the design in mode 2, so
				// the design sits over a cleared area.
				getToothBox(tooth.toothnumber()).PaintPicture(getCrownClip(tooth.toothnumber(), cuPmask), pos.m_X,
						pos.m_Y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 6);
				getToothBox(tooth.toothnumber()).PaintPicture(getCrownClip(tooth.toothnumber(), cuP), pos.m_X, pos.m_Y,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}

		}
	}

	/**
	 * Unlike cPaintImgRoot, x is fixed at 0 and the width is clamped to 48.
	 */
	private void cPaintImgRoot2(IPictureDisp aImg, int colorMode, Tooth tooth)
	{
		int yoffset = 0;
		int xoffset = 0;

		yoffset = getYoffsetRoot2(tooth);
		xoffset = 0;
		{
			getToothBox(tooth.toothnumber()).PaintPicture(aImg, xoffset, yoffset, 48, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	/**
	 * The same as the dx/dy overload with both offsets at zero.
	 */
	private void proOpaqueSymbol(ClipRootType BlackRoot, Color patientRed, Tooth mtooth)
	{
		int x = 0;
		int y = 0;
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			cPaintImgRoot(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
	}

	private void proOpaqueSymbol2(ClipRootType BlackRoot, Color patientRed, Tooth mtooth, int x, int y)
	{
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			cPaintImgRoot2(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot2(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			cPaintImgRoot2(m_Mask.image(), 2, mtooth);
		}
	}

}
