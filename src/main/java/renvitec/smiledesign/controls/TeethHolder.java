package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import renvitec.smiledesign.abstracts.AbstractControl;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.smiledesign.interfaces.IScalable;
import sellemex.types.CAnnotation;

/**
 * The set of teeth laid along the arch: 14 teeth, positions 0..6 on the patient's left (+x),
 * 7..13 on the right, mirrored about the axis from {@link #MiddlePoint} to
 * {@link #RotationPointTop}.
 * <p>
 * The teeth keep their own image space placement; moving, turning or scaling the holder moves,
 * turns or scales every tooth about the middle point. The reference points are in image space:
 * MiddlePoint between the central incisors (the holder's location), LeftPoint and RightPoint at
 * the ends of the arch, RotationPoint and RotationPointTop below and above the middle on the
 * axis of symmetry.
 */
public class TeethHolder extends AbstractControl implements IControlsHolder, IScalable {

	public static final int TEETH_COUNT = 14;

	/** Teeth shown by the default visible set: canine to canine. */
	public static final int DEFAULT_VISIBLE_FIRST = 4;
	/**
	 * Both ends are included: positions 4..9, six teeth.
	 */
	public static final int DEFAULT_VISIBLE_LAST = 9;

	/** Default location of a new holder, as for a new tooth. */
	public static final Point2D DEFAULT_LOCATION = new Point2D.Double(400, 100);

	/**
	 * move, scale and rotate change these points in place; CalculateToothControlsLocation and
	 * calcRotatePoint put new objects in, so a held reference goes stale after updatePoints.
	 */
	public Point2D LeftPoint = new Point2D.Double();
	public Point2D RightPoint = new Point2D.Double();
	public Point2D MiddlePoint = new Point2D.Double();
	public Point2D RotationPoint = new Point2D.Double();
	public Point2D RotationPointTop = new Point2D.Double();
	public Point2D Offset = new Point2D.Double();

	/** When set, the teeth are masked by the smile area. */
	public boolean m_forcemac = true;
	/** Distance from the middle point to the right point when the set was made. */
	public double m_startDistance;

	private List<IControl> m_Teeth = new ArrayList<IControl>();
	private UUID m_UUID = UUID.randomUUID();
	private UUID m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_STANDARD_UUID);
	private int m_Type;
	private int m_TeethShapeStyle;
	/**
	 * Product of every factor applied; preScale works out its factor from it.
	 */
	private double m_Scale = 1;
	private double m_InitScale = 1;
	private double m_AngleTotal;
	private double m_Caliber = AbstractControlWithPoints.DEFAULT_CALIB;
	private double m_ViewScale = 1;
	private int m_Transparency;
	private int m_SimTransparency;
	private int m_SimTemp = 50;
	private float m_Stroke = 1.5f;
	private Color m_OutlineColor = Color.BLUE;
	private boolean m_OutlineStyle;
	private boolean m_ShowBoxes;
	private boolean m_ShowEmptyBoxes;
	private boolean m_ShowOutlines = true;
	private boolean m_TextFadeOut;
	private boolean m_ToothEditEnabled = true;
	private boolean m_Annotations = true;
	private boolean m_GoldenRatioMode;
	private boolean m_Modified;
	private boolean m_UserModified;
	private SmileArea m_SmileArea;
	private CAnnotation m_Annotation;
	/**
	 * Bounds of the visible teeth; null means they are worked out again. Anything that changes the
	 * teeth, their places or their visibility clears it.
	 */
	private Rectangle m_BoundsCache;

	public TeethHolder() {
		this(null);
	}

	public TeethHolder(IControlsHolder aHolder) {
		super(aHolder);
		_isVisible = true;
		// A copy: DEFAULT_LOCATION is a shared mutable point, and move changes the middle point in
		// place.
		MiddlePoint = new Point2D.Double(DEFAULT_LOCATION.getX(), DEFAULT_LOCATION.getY());
	}

	// ---------------------------------------------------------------- teeth

	@Override
	public List<IControl> getControls() {
		return m_Teeth;
	}

	public List<IControl> getTeeth() {
		return m_Teeth;
	}

	@Override
	public void addControl(IControl aControl) {
		// No tooth is listed twice; it is handed to this holder either way.
		if (!m_Teeth.contains(aControl))
			m_Teeth.add(aControl);
		aControl.setControlsHolder(this);
		clearCache();
	}

	@Override
	public void removeControl(IControl aControl) {
		m_Teeth.remove(aControl);
		clearCache();
	}

	/**
	 * Builds the standard set.
	 */
	public void createDefaultList() {
		createDefaultList(TeethLibraryDefault.TEETH_SHAPE_STANDARD);
	}

	/**
	 * Builds the set of the given TeethLibraryDefault shape about the middle point: each tooth is
	 * placed at the middle point plus its table offset at the holder's scale.
	 */
	public void createDefaultList(int aShape) {
		m_Teeth.clear();
		ArrayList<Tooth> lTeeth = new TeethLibraryDefault().getDefaultTeethSet(aShape);
		int lPos = 0;
		for (Tooth t : lTeeth) {
			Point2D lRel = t.getLocation();
			t.setControlsHolder(this);
			// Positions follow the library list order.
			t.setPosition(lPos++);
			t.setCaliber(m_Caliber);
			t.setScale(m_Scale);
			// The table offset is relative to the middle point and scaled: offset (30, -5) at
			// scale 2 with the middle at (400, 100) places the tooth at (460, 90).
			t.setLocation(new Point2D.Double(MiddlePoint.getX() + lRel.getX() * m_Scale, MiddlePoint.getY() + lRel.getY() * m_Scale));
			// The control point lies at the tooth's x on the middle point's height; the arch ends
			// and the middle point are taken from these.
			t.ControlPoint = new Point2D.Double(t.getLocation().getX(), MiddlePoint.getY());
			t.updateCenter();
			t.clearModified();
			m_Teeth.add(t);
		}
		switch (aShape) {
		case TeethLibraryDefault.TEETH_SHAPE_TRIANGULAR:
			m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_TRIANGULAR_UUID);
			break;
		case TeethLibraryDefault.TEETH_SHAPE_OVAL:
			m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_OVAL_UUID);
			break;
		case TeethLibraryDefault.TEETH_SHAPE_RECTANGULAR:
			m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_RECTANGULAR_UUID);
			break;
		case TeethLibraryDefault.TEETH_SHAPE_SQUARE:
			m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_SQUARE_UUID);
			break;
		default:
			m_TeethUUID = UUID.fromString(TeethLibraryDefault.TEETH_SHAPE_STANDARD_UUID);
			break;
		}
		// The middle point moves between the control points of positions 6 and 7; the axis is
		// worked out after that, from the new ends.
		CalculateToothControlsLocation(true);
		calcRotatePoint();
		clearCache();
	}

	/**
	 * Takes the outlines of the library set's teeth, tooth by tooth by position, keeping each
	 * tooth's own place; the set's shape id comes with them.
	 */
	public void setTeethPoints(TeethHolder aLibrary) {
		if (aLibrary == null)
			return;
		for (IControl c : aLibrary.getTeeth()) {
			// The library must hold Tooth controls; teeth at positions this set lacks are skipped.
			Tooth lSrc = (Tooth) c;
			Tooth lDest = getToothAt(lSrc.getPosition());
			if (lDest == null)
				continue;
			// Copied so the two sets share no point arrays.
			lDest.setPoints(AbstractControl.copy(lSrc.getPoints()));
			// The outline takes this set's scale, so it is drawn at this set's size.
			lDest.setScale(m_Scale);
			lDest.updatePoints();
			lDest.updateCenter();
		}
		m_TeethUUID = aLibrary.getTeethUUID();
		clearCache();
		setModified();
	}

	public Tooth getToothAt(int aPosition) {
		for (IControl c : m_Teeth)
			if (((Tooth) c).getPosition() == aPosition)
				return (Tooth) c;
		return null;
	}

	/**
	 * The tooth mirrored to the given one across the middle: position p faces 13 - p.
	 */
	public Tooth GetOppositTooth(Tooth aTooth) {
		// A negative position means unnumbered. Position 2 faces 11.
		if (aTooth == null || aTooth.getPosition() < 0)
			return null;
		return getToothAt(TEETH_COUNT - 1 - aTooth.getPosition());
	}

	/**
	 * Puts the teeth in position order. Teeth without a position are numbered from the
	 * patient's left (largest x) to the right first.
	 */
	public void OrderTeeth() {
		// One tooth without a position makes every tooth numbered again by x, old positions
		// included.
		boolean lNumbered = true;
		for (IControl c : m_Teeth)
			if (((Tooth) c).getPosition() < 0)
				lNumbered = false;
		if (!lNumbered) {
			Collections.sort(m_Teeth, new Comparator<IControl>() {
				@Override
				public int compare(IControl a, IControl b) {
					// Largest x first, so the patient's left end gets 0.
					return Double.compare(b.getLocation().getX(), a.getLocation().getX());
				}
			});
			for (int i = 0; i < m_Teeth.size(); i++)
				((Tooth) m_Teeth.get(i)).setPosition(i);
		}
		Collections.sort(m_Teeth, new Comparator<IControl>() {
			@Override
			public int compare(IControl a, IControl b) {
				// The sort is stable: teeth with the same position keep their order and are all
				// kept.
				return Integer.compare(((Tooth) a).getPosition(), ((Tooth) b).getPosition());
			}
		});
		clearCache();
	}

	/**
	 * Works out the ends of the arch from the outer teeth: LeftPoint at the control point of
	 * position 0, RightPoint at that of position 13; with aMiddle the middle point is put
	 * between the central incisors too.
	 */
	public void CalculateToothControlsLocation(boolean aMiddle) {
		Tooth lLeft = getToothAt(0);
		Tooth lRight = getToothAt(TEETH_COUNT - 1);
		// When an outer tooth is missing the old end point stays.
		if (lLeft != null)
			LeftPoint = AbstractControl.copy(lLeft.ControlPoint);
		if (lRight != null)
			RightPoint = AbstractControl.copy(lRight.ControlPoint);
		Tooth lC1 = getToothAt(TEETH_COUNT / 2 - 1);
		Tooth lC2 = getToothAt(TEETH_COUNT / 2);
		if (aMiddle && lC1 != null && lC2 != null) {
			// Only with aMiddle: updatePoints passes false, so a moved middle point is not pulled
			// back.
			MiddlePoint = new Point2D.Double((lC1.ControlPoint.getX() + lC2.ControlPoint.getX()) / 2,
					(lC1.ControlPoint.getY() + lC2.ControlPoint.getY()) / 2);
		}
	}

	/**
	 * Puts RotationPoint and RotationPointTop on the axis of symmetry through the middle point,
	 * square to the line from RightPoint to LeftPoint, half the arch width below and above.
	 */
	public void calcRotatePoint() {
		double dx = LeftPoint.getX() - RightPoint.getX();
		double dy = LeftPoint.getY() - RightPoint.getY();
		double len = Math.sqrt(dx * dx + dy * dy);
		// When the ends coincide the axis points straight up.
		if (len == 0) {
			dx = 1;
			dy = 0;
			len = 1;
		}
		// the axis points up on the screen when the arch runs from right (-x) to left (+x)
		double ax = dy / len;
		double ay = -dx / len;
		// Half the arch width, at least 1, so the handles never sit on the middle point. Left
		// (500, 100) and right (300, 100) put the top 100 above the middle point and RotationPoint
		// 100 below.
		double h = Math.max(len / 2, 1);
		RotationPointTop = new Point2D.Double(MiddlePoint.getX() + ax * h, MiddlePoint.getY() + ay * h);
		RotationPoint = new Point2D.Double(MiddlePoint.getX() - ax * h, MiddlePoint.getY() - ay * h);
	}

	/**
	 * Brings the teeth back to the default location, keeping their layout.
	 */
	public void setDefaultPosition() {
		// setLocation moves the set by the difference, so the layout is kept.
		setLocation(new Point2D.Double(DEFAULT_LOCATION.getX(), DEFAULT_LOCATION.getY()));
	}

	/**
	 * Shows the teeth from canine to canine and hides the others.
	 */
	public void setDefaultVisibleSet() {
		for (IControl c : m_Teeth) {
			int p = ((Tooth) c).getPosition();
			c.setVisible(p >= DEFAULT_VISIBLE_FIRST && p <= DEFAULT_VISIBLE_LAST);
		}
		clearCache();
	}

	/**
	 * Works out every tooth again, then the arch ends and the boxes.
	 */
	public void updatePoints() {
		for (IControl c : m_Teeth)
			((Tooth) c).updatePoints();
		// The middle point stays; only the arch ends follow the teeth.
		CalculateToothControlsLocation(false);
		calcRotatePoint();
		// Boxes last, from the teeth just updated.
		calcBoxPoints();
		clearCache();
	}

	/**
	 * Refreshes what the tooth texts show; they are drawn from the boxes.
	 */
	public void updateTeethTextMode() {
		// Only the bounds are cleared; the texts are drawn from the boxes at the next draw.
		m_BoundsCache = null;
	}

	/**
	 * Works out each tooth's box. In golden ratio mode a tooth's ratio is its width against the
	 * central incisor of its side; otherwise it is width against height in percent.
	 */
	public void calcBoxPoints() {
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			t.calcBox();
			if (m_GoldenRatioMode) {
				// Positions 0..6 compare with tooth 6, 7..13 with tooth 7, so a central incisor
				// gets 1. Its box is worked out first because the loop may not have reached it
				// yet; a zero width gives 0 instead of infinity.
				Tooth lCentral = getToothAt(t.getPosition() < TEETH_COUNT / 2 ? TEETH_COUNT / 2 - 1 : TEETH_COUNT / 2);
				if (lCentral != null) {
					lCentral.calcBox();
					t.m_BoxRatio = lCentral.getBoxWidth() > 0 ? t.getBoxWidth() / lCentral.getBoxWidth() : 0;
				}
			}
		}
	}

	public void clearCache() {
		m_BoundsCache = null;
	}

	public void clearAllStates() {
		// The teeth are dropped without their cleanup, unlike cleanup().
		m_Teeth.clear();
		m_Modified = false;
		m_UserModified = false;
		_isSelected = false;
		m_Controller = null;
		m_SmileArea = null;
		clearCache();
	}

	// ---------------------------------------------------------------- placement

	@Override
	public Point2D getLocation() {
		return MiddlePoint;
	}

	/**
	 * Moves the whole set so that the middle point comes to aPoint; null changes nothing.
	 */
	@Override
	public void setLocation(Point2D aPoint) {
		if (aPoint == null)
			return;
		move(aPoint.getX() - MiddlePoint.getX(), aPoint.getY() - MiddlePoint.getY());
	}

	/**
	 * Center of the bounds of the visible teeth, or the middle point without teeth.
	 */
	public Point2D getTeethCenterLocation() {
		Rectangle r = getBoundsTeeth();
		if (r.isEmpty())
			return new Point2D.Double(MiddlePoint.getX(), MiddlePoint.getY());
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	public double getWidth() {
		return getBoundsTeeth().getWidth();
	}

	/**
	 * Bounds of the visible teeth in image space.
	 */
	public Rectangle getBoundsTeeth() {
		if (m_BoundsCache == null) {
			Rectangle2D r = null;
			for (IControl c : m_Teeth) {
				if (!c.isVisible())
					continue;
				Rectangle2D b = ((Tooth) c).getBounds2D();
				// The first box is cloned so add does not grow the tooth's own bounds.
				if (r == null)
					r = (Rectangle2D) b.clone();
				else
					r.add(b);
			}
			// No visible tooth gives an empty rectangle at the origin; getBounds rounds outward to
			// whole units.
			m_BoundsCache = r == null ? new Rectangle() : r.getBounds();
		}
		// A copy, so callers may change it; getBoundsTeethWithText grows it.
		return new Rectangle(m_BoundsCache);
	}

	/**
	 * Bounds of the teeth with the row of tooth texts drawn under them.
	 */
	public Rectangle getBoundsTeethWithText() {
		Rectangle r = getBoundsTeeth();
		// Three rows of text, as drawBoxes writes width, height and ratio.
		r.height += getTextHeight() * 3;
		return r;
	}

	/**
	 * Bounds of all that is drawn: the teeth, their texts and the smile area.
	 */
	public Rectangle getBoundBox() {
		Rectangle r = getBoundsTeethWithText();
		if (m_SmileArea != null && m_SmileArea.isVisible())
			r.add(m_SmileArea.getBounds2D().getBounds());
		return r;
	}

	private int getTextHeight() {
		// 12 screen pixels in image units, rounded up: at view scale 0.5 it is 24. The minimum
		// keeps a zero scale from dividing by zero.
		return (int) Math.ceil(12 / Math.max(m_ViewScale, 0.01));
	}

	// ---------------------------------------------------------------- transforms

	@Override
	public void move(double dx, double dy) {
		for (IControl c : m_Teeth)
			c.move(dx, dy);
		// The points move in place; Offset does not move.
		for (Point2D p : new Point2D[] { LeftPoint, RightPoint, MiddlePoint, RotationPoint, RotationPointTop })
			p.setLocation(p.getX() + dx, p.getY() + dy);
		clearCache();
		setModified();
	}

	/**
	 * Scales the set about the middle point.
	 */
	@Override
	public void scale(double aFactor) {
		// A turn by 0 with the factor scales each tooth about the middle point. MiddlePoint is
		// left out of the points below since it is the fixed point.
		for (IControl c : m_Teeth)
			c.rotate(0, aFactor, MiddlePoint);
		for (Point2D p : new Point2D[] { LeftPoint, RightPoint, RotationPoint, RotationPointTop })
			p.setLocation(MiddlePoint.getX() + (p.getX() - MiddlePoint.getX()) * aFactor,
					MiddlePoint.getY() + (p.getY() - MiddlePoint.getY()) * aFactor);
		m_Scale *= aFactor;
		clearCache();
		setModified();
	}

	/**
	 * Scales by aFactor and takes the scale reached as the initial scale.
	 */
	public void preScaleToScale(double aFactor) {
		scale(aFactor);
		// The scale reached becomes the initial scale.
		m_InitScale = m_Scale;
		updatePoints();
	}

	/**
	 * Scales the set to the caliber of the image: the outlines are drawn for the default caliber.
	 */
	public void preScale() {
		double lTarget = AbstractControlWithPoints.DEFAULT_CALIB / m_Caliber;
		// The target is absolute, so the factor divides by the current scale and a second call
		// scales by 1. With the caliber twice DEFAULT_CALIB and scale 1 the factor is 0.5.
		preScaleToScale(lTarget / m_Scale);
	}

	/**
	 * Turns the set about the middle point.
	 */
	@Override
	public void rotate(double aAngle) {
		rotate(aAngle, 1, MiddlePoint);
	}

	@Override
	public void rotate(double aAngle, double aScale) {
		rotate(aAngle, aScale, MiddlePoint);
	}

	@Override
	public void rotate(double aAngle, double aScale, Point2D aOrbit) {
		// Copied because aOrbit may be MiddlePoint, which turns in the loop below; the points
		// after it would otherwise turn about its new place.
		Point2D lOrbit = AbstractControl.copy(aOrbit);
		for (IControl c : m_Teeth)
			c.rotate(aAngle, aScale, lOrbit);
		double cos = Math.cos(aAngle), sin = Math.sin(aAngle);
		for (Point2D p : new Point2D[] { LeftPoint, RightPoint, MiddlePoint, RotationPoint, RotationPointTop }) {
			double x = p.getX() - lOrbit.getX(), y = p.getY() - lOrbit.getY();
			// Turn about the orbit, then scale the distance to it: (0, 10) about the origin by
			// pi/2 and 3 goes to (-30, 0).
			p.setLocation((x * cos - y * sin) * aScale + lOrbit.getX(), (x * sin + y * cos) * aScale + lOrbit.getY());
		}
		// Sums every turn, including those about other centres.
		m_AngleTotal += aAngle;
		m_Scale *= aScale;
		clearCache();
		setModified();
	}

	@Override
	public void scalableScale(double aScale) {
		scale(aScale);
	}

	@Override
	public void scalableRotate(double aAngle) {
		rotate(aAngle);
	}

	@Override
	public void scalableRotate(double cx, double cy, double aAngle) {
		rotate(aAngle, 1, new Point2D.Double(cx, cy));
	}

	@Override
	public void scalableTranslate(double dx, double dy) {
		move(dx, dy);
	}

	// ---------------------------------------------------------------- hits

	/**
	 * Hit on any visible tooth.
	 */
	@Override
	public boolean isHitted(Point2D aPoint) {
		return getHittedTooth(aPoint) != null;
	}

	public Tooth getHittedTooth(Point2D aPoint) {
		// When teeth overlap, the first visible one in list order wins.
		for (IControl c : m_Teeth)
			if (c.isVisible() && ((Tooth) c).isHittedExtended(aPoint))
				return (Tooth) c;
		return null;
	}

	@Override
	public Shape getShape() {
		// The bounding rectangle of the visible teeth, not their outlines.
		return getBoundsTeeth();
	}

	@Override
	public boolean remove() {
		if (_ControlsHolder != null) {
			_ControlsHolder.removeControl(this);
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- drawing

	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		if (!isVisible())
			return;
		// Takes the zoom at every draw so strokes and text follow it.
		setViewScale(aScale);
		if (m_OutlineStyle)
			drawSimpleShapeStyle(g, aRect, true);
		else
			drawPhotorealistic(g, aRect);
		if (m_ShowBoxes)
			drawBoxes(g, aRect);
		// The controller's handles go over the teeth and boxes.
		if (m_Controller != null && m_ToothEditEnabled)
			m_Controller.draw(g, aRect, aScale);
	}

	/**
	 * Fills the visible teeth with their shades, warmed or cooled by the simulated temperature,
	 * the incisal part made see-through by the simulated transparency; masked by the smile area
	 * when one is set and m_forcemac is on.
	 */
	public void drawPhotorealistic(Graphics2D g, Rectangle aRect) {
		Shape lOldClip = g.getClip();
		// The clip narrows the current one and is restored at the end.
		if (m_forcemac && m_SmileArea != null && m_SmileArea.getShape() != null)
			g.clip(m_SmileArea.getShape());
		Composite lOld = g.getComposite();
		// m_Transparency is transparency in percent: 0 opaque, 100 invisible. Clamped to 0..1 for
		// AlphaComposite.
		float lAlpha = Math.max(0f, Math.min(1f, 1f - m_Transparency / 100f));
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible() || t._Path == null)
				continue;
			// Set again for each tooth, since the see-through pass changes it.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lAlpha));
			g.setColor(simulate(t.getShade()));
			g.fill(t._Path);
			if (m_SimTransparency > 0) {
				Rectangle2D b = t._Path.getBounds2D();
				Shape lOldC = g.getClip();
				// The lowest third of the tooth's bounds on the screen.
				g.clip(new Rectangle2D.Double(b.getX(), b.getMaxY() - b.getHeight() / 3, b.getWidth(), b.getHeight() / 3));
				// The alphas multiply: 0.8 and 50 give 0.4. It stays within 0..1 only while
				// m_SimTransparency is at most 100.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lAlpha * m_SimTransparency / 100f));
				g.setColor(new Color(150, 160, 175));
				g.fill(t._Path);
				// Restored so the next tooth is not clipped to this one's third.
				g.setClip(lOldC);
			}
			if (m_ShowOutlines) {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lAlpha));
				g.setStroke(new BasicStroke((float) (m_Stroke / Math.max(m_ViewScale, 0.01))));
				g.setColor(m_OutlineColor);
				g.draw(t._Path);
			}
		}
		g.setComposite(lOld);
		g.setClip(lOldClip);
	}

	private Color simulate(Color aShade) {
		Color c = aShade == null ? Color.WHITE : aShade;
		// 50 is neutral. At 70, d is 10: red up 10, blue down 10. Integer division makes 51 give
		// 0.
		int d = (m_SimTemp - 50) / 2;
		// Clamped because Color rejects parts outside 0..255.
		return new Color(clamp(c.getRed() + d), c.getGreen(), clamp(c.getBlue() - d));
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/**
	 * Draws the visible teeth as outlines; aOutline draws them in the outline color, otherwise in
	 * each tooth's shade.
	 */
	public void drawSimpleShapeStyle(Graphics2D g, Rectangle aRect, boolean aOutline) {
		g.setStroke(new BasicStroke((float) (m_Stroke / Math.max(m_ViewScale, 0.01))));
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible() || t._Path == null)
				continue;
			g.setColor(aOutline ? m_OutlineColor : t.getShade());
			g.draw(t._Path);
		}
	}

	/**
	 * Draws each tooth's box with its width, height and ratio under it; empty boxes mark hidden
	 * teeth when shown.
	 */
	public void drawBoxes(Graphics2D g, Rectangle aRect) {
		// Boxes are worked out at each draw so they follow the latest change.
		calcBoxPoints();
		g.setStroke(new BasicStroke((float) (1 / Math.max(m_ViewScale, 0.01))));
		g.setFont(g.getFont().deriveFont((float) getTextHeight()));
		Composite lOld = g.getComposite();
		if (m_TextFadeOut)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible() && !m_ShowEmptyBoxes)
				continue;
			g.setColor(t.isVisible() ? Color.YELLOW : Color.GRAY);
			g.draw(new Line2D.Double(t.m_BoxPoint0, t.m_BoxPoint1));
			g.draw(new Line2D.Double(t.m_BoxPoint1, t.m_BoxPoint2));
			g.draw(new Line2D.Double(t.m_BoxPoint2, t.m_BoxPoint3));
			g.draw(new Line2D.Double(t.m_BoxPoint3, t.m_BoxPoint0));
			if (t.isVisible() && m_Annotations) {
				float x = (float) t.m_BoxPoint3.getX();
				// Rows start one text height under box corner 3, one row per text height.
				float y = (float) t.m_BoxPoint3.getY() + getTextHeight();
				g.drawString(String.format("%.1f", t.getBoxWidth()), x, y);
				g.drawString(String.format("%.1f", t.getBoxHeight()), x, y + getTextHeight());
				// Golden ratio as a fraction, otherwise width against height as a whole percent,
				// cut rather than rounded.
				g.drawString(m_GoldenRatioMode ? String.format("%.2f", t.getBoxRatio()) : String.format("%d%%", (int) t.getBoxRatio()), x, y + 2 * getTextHeight());
			}
		}
		g.setComposite(lOld);
	}

	// ---------------------------------------------------------------- copy, dump

	/**
	 * A deep copy with copies of the teeth; the controller is not copied.
	 */
	public TeethHolder copy() {
		TeethHolder th = new TeethHolder(_ControlsHolder);
		th._isVisible = _isVisible;
		th.LeftPoint = AbstractControl.copy(LeftPoint);
		th.RightPoint = AbstractControl.copy(RightPoint);
		th.MiddlePoint = AbstractControl.copy(MiddlePoint);
		th.RotationPoint = AbstractControl.copy(RotationPoint);
		th.RotationPointTop = AbstractControl.copy(RotationPointTop);
		th.Offset = AbstractControl.copy(Offset);
		th.m_forcemac = m_forcemac;
		th.m_startDistance = m_startDistance;
		// The copy keeps the same id.
		th.m_UUID = m_UUID;
		th.m_TeethUUID = m_TeethUUID;
		th.m_Type = m_Type;
		th.m_TeethShapeStyle = m_TeethShapeStyle;
		th.m_Scale = m_Scale;
		th.m_InitScale = m_InitScale;
		th.m_AngleTotal = m_AngleTotal;
		th.m_Caliber = m_Caliber;
		th.m_ViewScale = m_ViewScale;
		th.m_Transparency = m_Transparency;
		th.m_SimTransparency = m_SimTransparency;
		th.m_SimTemp = m_SimTemp;
		th.m_Stroke = m_Stroke;
		th.m_OutlineColor = m_OutlineColor;
		th.m_OutlineStyle = m_OutlineStyle;
		th.m_ShowBoxes = m_ShowBoxes;
		th.m_ShowEmptyBoxes = m_ShowEmptyBoxes;
		th.m_ShowOutlines = m_ShowOutlines;
		th.m_TextFadeOut = m_TextFadeOut;
		th.m_ToothEditEnabled = m_ToothEditEnabled;
		th.m_Annotations = m_Annotations;
		th.m_GoldenRatioMode = m_GoldenRatioMode;
		// The smile area and annotation are shared with the original, not copied; the modified
		// flags start clear.
		th.m_SmileArea = m_SmileArea;
		th.m_Annotation = m_Annotation;
		for (IControl c : m_Teeth) {
			Tooth t = ((Tooth) c).copy();
			// Each copied tooth belongs to the copy.
			t.setControlsHolder(th);
			th.m_Teeth.add(t);
		}
		return th;
	}

	/**
	 * Copies of the given teeth, in the same order.
	 */
	public List<IControl> copy(List<IControl> aTeeth) {
		List<IControl> r = new ArrayList<IControl>();
		for (IControl c : aTeeth)
			r.add(((Tooth) c).copy());
		return r;
	}

	public void dumpControlPoints2() {
		System.out.println(String.format("TeethHolder L(%.2f,%.2f) M(%.2f,%.2f) R(%.2f,%.2f) Rot(%.2f,%.2f) scale %.4f angle %.4f",
				LeftPoint.getX(), LeftPoint.getY(), MiddlePoint.getX(), MiddlePoint.getY(), RightPoint.getX(), RightPoint.getY(),
				RotationPoint.getX(), RotationPoint.getY(), m_Scale, m_AngleTotal));
	}

	public void dumpPos() {
		dumpControlPoints2();
		for (IControl c : m_Teeth)
			System.out.println(((Tooth) c).toStringShort());
	}

	@Override
	public void cleanup() {
		for (IControl c : m_Teeth)
			c.cleanup();
		m_Teeth.clear();
		m_Controller = null;
		m_SmileArea = null;
	}

	// ---------------------------------------------------------------- properties

	public UUID getUUID() {
		return m_UUID;
	}

	public void setUUID(UUID aUUID) {
		m_UUID = aUUID;
	}

	/** Id of the tooth shape the set was made from. */
	public UUID getTeethUUID() {
		return m_TeethUUID;
	}

	public void setTeethUUID(UUID aUUID) {
		m_TeethUUID = aUUID;
	}

	/** 0: placed on the face image, 1: placed on the intraoral image. */
	public int getType() {
		return m_Type;
	}

	public void setType(int aType) {
		m_Type = aType;
	}

	public void setTeethShapeStyle(int aStyle) {
		m_TeethShapeStyle = aStyle;
	}

	public double getScale() {
		return m_Scale;
	}

	public void setScale(double aScale) {
		m_Scale = aScale;
	}

	public double getInitScale() {
		return m_InitScale;
	}

	public void setInitialScale(double aScale) {
		m_InitScale = aScale;
	}

	public double getAngleTotal() {
		return m_AngleTotal;
	}

	public void setAngleTotal(double aAngle) {
		m_AngleTotal = aAngle;
	}

	public double getCaliber() {
		return m_Caliber;
	}

	/** The caliber goes to every tooth too, so their boxes are measured with it. */
	public void setCaliber(double aCaliber) {
		m_Caliber = aCaliber;
		// Every tooth gets it too; preScale reads m_Caliber, so set it first.
		for (IControl c : m_Teeth)
			((Tooth) c).setCaliber(aCaliber);
	}

	@Override
	public void setViewScale(double aScale) {
		m_ViewScale = aScale;
		for (IControl c : m_Teeth)
			c.setViewScale(aScale);
	}

	public int getTransparency() {
		return m_Transparency;
	}

	@Override
	public void setTransparency(int aTransparency) {
		m_Transparency = aTransparency;
	}

	public int getSimTransparency() {
		return m_SimTransparency;
	}

	@Override
	public void setSimTransparency(int aTransparency) {
		m_SimTransparency = aTransparency;
	}

	public int getSimTemp() {
		return m_SimTemp;
	}

	@Override
	public void setSimTemp(int aTemp) {
		m_SimTemp = aTemp;
	}

	public float getStroke() {
		return m_Stroke;
	}

	/** The RGB of each tooth's shade, in tooth order. */
	public int[] getToothShades() {
		int[] r = new int[m_Teeth.size()];
		// In list order, which is position order only after OrderTeeth.
		for (int i = 0; i < r.length; i++)
			r[i] = ((Tooth) m_Teeth.get(i)).getShade().getRGB();
		return r;
	}

	/**
	 * Gives the selected teeth the shade, or every tooth when none is selected.
	 */
	public void setToothShade(Color aColor, String aName) {
		boolean lAny = false;
		for (IControl c : m_Teeth)
			lAny |= c.isSelected();
		for (IControl c : m_Teeth) {
			if (lAny && !c.isSelected())
				continue;
			((Tooth) c).setShade(aColor);
			((Tooth) c).setShadeName(aName);
		}
		setModified();
	}

	/** Shows the holder and, with aTeeth, every tooth. */
	public void setVisible(boolean aVisible, boolean aTeeth) {
		setVisible(aVisible);
		if (aTeeth)
			for (IControl c : m_Teeth)
				c.setVisible(aVisible);
		clearCache();
	}

	@Override
	public void setSelected(boolean aSelected) {
		super.setSelected(aSelected);
		// Deselecting clears the teeth's selection; selecting leaves them as they are.
		if (!aSelected)
			for (IControl c : m_Teeth)
				c.setSelected(false);
	}

	/** Draws the teeth as outlines only. */
	public void setOutlineStyle(boolean aOutline) {
		m_OutlineStyle = aOutline;
	}

	/**
	 * This overload sets the outline color, not the style.
	 */
	public void setOutlineStyle(Color aColor) {
		m_OutlineColor = aColor;
	}

	public void setShowBoxes(boolean aShow) {
		m_ShowBoxes = aShow;
	}

	public void setShowEmptyBoxes(boolean aShow) {
		m_ShowEmptyBoxes = aShow;
	}

	public void setShowOutlines(boolean aShow) {
		m_ShowOutlines = aShow;
	}

	public void setTextFadeOut(boolean aFade) {
		m_TextFadeOut = aFade;
	}

	public void setToothEditEnabled(boolean aEnabled) {
		m_ToothEditEnabled = aEnabled;
	}

	public boolean isToothEditEnabled() {
		return m_ToothEditEnabled;
	}

	/** Draws the measures written under the boxes. */
	public void setAnnotations(boolean aShow) {
		m_Annotations = aShow;
	}

	public boolean getGoldenRatioMode() {
		return m_GoldenRatioMode;
	}

	public SmileArea getSmileArea() {
		return m_SmileArea;
	}

	/** The smile area that masks the teeth; null draws them unmasked. */
	public void setSmileArea(SmileArea aArea) {
		m_SmileArea = aArea;
	}

	public CAnnotation getAnnotation() {
		return m_Annotation;
	}

	public void setAnnotation(CAnnotation aAnnotation) {
		m_Annotation = aAnnotation;
	}

	/** Modified by the holder or any of its teeth. */
	public boolean isModified() {
		if (m_Modified)
			return true;
		for (IControl c : m_Teeth)
			if (((Tooth) c).isModified())
				return true;
		return false;
	}

	public void setModified() {
		m_Modified = true;
	}

	public void clearModified() {
		// Clears the teeth too, while setModified marks only the holder.
		m_Modified = false;
		for (IControl c : m_Teeth)
			((Tooth) c).clearModified();
	}

	public void setUserModified(boolean aModified) {
		m_UserModified = aModified;
	}
}
