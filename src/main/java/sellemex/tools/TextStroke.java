package sellemex.tools;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A stroke that writes a text along the path instead of drawing a line: each glyph is placed at
 * its advance along the (flattened) path and turned to the path's direction there. Glyphs that do
 * not fit on the path are left out.
 */
public class TextStroke implements Stroke
{
	/**
	 * With flattening, the iterator yields only MOVETO, LINETO and CLOSE segments, within one unit
	 * of the curve, so pts[0..1] is always the segment end.
	 */
	private static final float FLATNESS = 1;

	private final String m_Text;
	private final Font m_Font;
	private final boolean m_StretchToFit;
	private final boolean m_Repeat;

	/**
	 * @param text the text to write
	 * @param font its font
	 * @param stretchToFit spread the glyphs over the whole path length
	 * @param repeat start the text again until the path is full
	 */
	public TextStroke(String text, Font font, boolean stretchToFit, boolean repeat)
	{
		m_Text = text;
		m_Font = font;
		m_StretchToFit = stretchToFit;
		m_Repeat = repeat;
	}

	/**
	 * The glyph outlines of the text laid along the given path.
	 */
	public Shape createStrokedShape(Shape shape)
	{
		FontRenderContext frc = new FontRenderContext(null, true, true);
		GlyphVector glyphs = m_Font.createGlyphVector(frc, m_Text);
		GeneralPath result = new GeneralPath();
		int count = glyphs.getNumGlyphs();
		if (count == 0)
			return result;

		float textLength = (float) glyphs.getLogicalBounds().getWidth();
		float factor = 1.0f;
		if (m_StretchToFit)
		{
			float pathLength = measurePathLength(shape);
			// A text of zero width keeps factor 1 instead of dividing by zero.
			if (textLength > 0)
				factor = pathLength / textLength;
		}

		float[] pts = new float[6];
		float moveX = 0, moveY = 0, lastX = 0, lastY = 0;
		// next is the distance still to go along the path to the centre of the next glyph; the
		// first centre lies half an advance from the start.
		float nextAdvance = glyphs.getGlyphMetrics(0).getAdvance() * 0.5f;
		int current = 0;
		float next = nextAdvance * factor;
		AffineTransform t = new AffineTransform();

		for (PathIterator it = shape.getPathIterator(null, FLATNESS); current < count && !it.isDone(); it.next())
		{
			int type = it.currentSegment(pts);
			if (type == PathIterator.SEG_MOVETO)
			{
				moveX = lastX = pts[0];
				moveY = lastY = pts[1];
				continue;
			}
			if (type == PathIterator.SEG_CLOSE)
			{
				pts[0] = moveX;
				pts[1] = moveY;
			}
			float thisX = pts[0], thisY = pts[1];
			float dx = thisX - lastX, dy = thisY - lastY;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// A long segment can hold several glyph centres; a short one only shortens next.
			if (distance >= next)
			{
				float r = 1.0f / distance;
				float angle = (float) Math.atan2(dy, dx);
				while (current < count && distance >= next)
				{
					Shape glyph = glyphs.getGlyphOutline(current);
					Point2D p = glyphs.getGlyphPosition(current);
					float px = (float) p.getX(), py = (float) p.getY();
					float x = lastX + next * dx * r;
					float y = lastY + next * dy * r;
					float advance = nextAdvance;
					nextAdvance = current < count - 1 ? glyphs.getGlyphMetrics(current + 1).getAdvance() * 0.5f : advance;
					t.setToTranslation(x, y);
					t.rotate(angle);
					// Moves the glyph's centre point (its position plus half its advance) to (x,
					// y), turned to the segment's direction.
					t.translate(-px - advance, -py);
					result.append(t.createTransformedShape(glyph), false);
					// Centre-to-centre spacing: half advances 5 and 3 with factor 2 put the next
					// centre 16 units further.
					next += (advance + nextAdvance) * factor;
					current++;
					// With repeat, current never reaches count, so only the end of the path ends
					// the loop.
					if (m_Repeat && current >= count)
						current = 0;
				}
			}
			// What is left of next carries into the following segment.
			next -= distance;
			lastX = thisX;
			lastY = thisY;
		}
		return result;
	}

	private static float measurePathLength(Shape shape)
	{
		float[] pts = new float[6];
		float moveX = 0, moveY = 0, lastX = 0, lastY = 0, total = 0;
		for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next())
		{
			int type = it.currentSegment(pts);
			if (type == PathIterator.SEG_MOVETO)
			{
				moveX = lastX = pts[0];
				moveY = lastY = pts[1];
				continue;
			}
			if (type == PathIterator.SEG_CLOSE)
			{
				pts[0] = moveX;
				pts[1] = moveY;
			}
			float dx = pts[0] - lastX, dy = pts[1] - lastY;
			total += (float) Math.sqrt(dx * dx + dy * dy);
			lastX = pts[0];
			lastY = pts[1];
		}
		return total;
	}
}
