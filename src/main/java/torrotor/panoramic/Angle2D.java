package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Angle2D extends Length2D {

	private Label2D m_Label;
	
	public Angle2D(Stroke _Stroke, Color _aColor, boolean _aVisibility, double _w,String _ModuleKey) {
		super(_Stroke,_aColor,_aVisibility,_w,_ModuleKey);

	}
	
	/** 
	 * Add a new point to this angle. <br>
	 * DISPOSES REPEATED POINTS.
	 */
	public void addPoint(Point _aPnt,int _XFlip,int _YFlip) {
		// Incoming point is in view coordinates; a negative flip mirrors it against the model size
		// so stored points are always unflipped.
		int _x = _aPnt.x;
		int _y = _aPnt.y;
		if (_XFlip < 0) _x = m_XSize - _x;
		if (_YFlip < 0) _y = m_YSize - _y;
		if (!pointInLimits(_x, _y)) return;	
		// The new point's index is the current list size, so indices match list positions and
		// getIndex can be used as m_AttachedIndex.
		PointProjection _apt = new PointProjection(m_CtrlPoints.size(),10,PointProjection.RECTANGLE,10);
		_apt.set(_x, _y);
		_apt.setVisible(true);
		//Not to add same points again.
		if (!m_First) {
			// Clicks closer than 4 units to the previous point count as a repeat and are dropped,
			// so a double click cannot create a zero-length arm.
			if (m_CtrlPoints.lastElement().distance(_apt) < 4) {
				return;
			}
		}
		// At most three points are kept; further calls still update the label and limits but do
		// not grow the list.
		if (m_CtrlPoints.size() < 3) m_CtrlPoints.add(_apt);
		if (m_First) {
			// The label is created only with the first point; every later path dereferences
			// m_Label, so an angle must receive its first point before contains, move or draw are
			// called.
			m_Label = new Label2D(Label2D.ANGLE,m_CtrlPoints.size(),m_ModuleKey);
			m_Label.setPoint1(_apt);
		} else if (m_CtrlPoints.size() == 2) {
			m_Label.setPoint2(_apt);
		}
		// Reaching three points marks the angle complete, which enables drawing of the value and
		// the completed colour.
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(_apt);
			m_Done = true;
		}
		updateLimits(_x,_y);
	}
	
	/**
	 * Gets the point which will be used for attaching the ROI to the view.
	 */
	public PointProjection getAttachedPoint() {
		// If attached by start let ROI to get attached to origin.
		if (m_Movement == TRANSLATION) {
			// Movement 0 drags the whole shape from the first point, 2 follows the label and 1
			// follows the grabbed control point.
			return m_CtrlPoints.get(0);
		} else if (m_Movement == VALUE_TRANSLATION) {
			return m_Label.getIndexPoint();
		} else {
			return m_CtrlPoints.get(m_AttachedIndex);
		}
	}
	
	/**
	 * Does this angle include the point? <br>
	 * _scale is needed for converting the point to model value.
	 * REMEMBER: Points in model has actual size. This is done so as to be independent of displayed size & ratio.
	 * 
	 * Sets the movement mode: control point, label or whole shape.
	 */
	public boolean contains(Point pc,double _scale,int dy) {
		boolean _res = false;
		// All control points are tested without breaking, so when several overlap the last one in
		// the list wins.
		for (PointProjection _aPnt : m_CtrlPoints) {
			if (_aPnt.contains(pc,_scale,dy)) {
				m_AttachedIndex = _aPnt.getIndex();
				_res = true;
				m_Movement = POINT_TRANSLATION;
			}
		}
		if (!_res) {
			if (m_Label.contains(pc,_scale, dy)) {
				// Index 1 together with movement 2 is what drawOnImage checks to highlight the
				// label as grabbed.
				m_AttachedIndex = 1;
				_res = true;
				m_Movement = VALUE_TRANSLATION;
			}
		}
		// Display point converted to model coordinates: e.g. x 300 at scale 1.5 gives 200, and dy
		// shifts y into the model frame.
		Point _pm = new Point((int)((double)pc.x/_scale),(int)((double)pc.y/_scale) + dy);
		if (!_res) {
			defineBounds();
			// No bounds means nothing can be hit as a whole shape, so the grab fails without
			// touching m_PrevPnt.
			if (m_Bounds == null) return false;
			if (m_Bounds.contains(_pm.getX(), _pm.getY())) {
				_res = true;
				m_Movement = TRANSLATION;
			}
		}
		if (_res) {
			m_PrevPnt = _pm;
			m_Attached = true;
		}
		return _res;
	}

	/**
	 * Does this angle include the point? <br>
	 * _scale is needed for converting the point to model value.
	 * REMEMBER: Points in model has actual size. This is done so as to be independent of displayed size & ratio.
	 * 
	 * Sets the movement mode: label, control point or whole shape.
	 */
	public boolean contains(Point pc,double _scale,int dy,int _XFlip,int _YFlip) {
		boolean _res = false;
		//LabelPoint check.
		if (m_Label.contains(pc,_scale, dy)) {
			m_AttachedIndex = 1;
			_res = true;
			m_Movement = VALUE_TRANSLATION;
		}
		//Adjust image on view flipping.
		Point _adjP = new Point(pc.x,pc.y);
		// Flip is mirrored in display units: with m_XSize 400 and scale 0.5 a click at x 50
		// becomes 150.
		if (_XFlip < 0) _adjP.x = (int) (((double)m_XSize)*_scale) - pc.x;
		if (_YFlip < 0)	_adjP.y = (int) (((double)m_YSize)*_scale) - pc.y;
		//Control point check.
		if (!_res) {
			for (PointProjection _aPnt : m_CtrlPoints) {
				if (_aPnt.contains(_adjP,_scale,dy)) {
					m_AttachedIndex = _aPnt.getIndex();
					_res = true;
					m_Movement = POINT_TRANSLATION;
				}
			}
		}
		//Bounds check.
		Point _pm = new Point((int)((double)_adjP.x/_scale),(int)((double)_adjP.y/_scale) + dy);
		if (!_res) {
			defineBounds();
			if (m_Bounds == null) return false;
			if (m_Bounds.contains(_pm.getX(), _pm.getY())) {
				_res = true;
				m_Movement = TRANSLATION;
			}
		}
		if (_res) {
			m_PrevPnt = _pm;
			m_Attached = true;
		}
		return _res;
	}
	
	/**
	 * Move or reshape an Angle. <br>
	 * REMEMBER: Points in model has actual size. This is done so as to be independent of displayed size & ratio. <br>
	 * Do NOT use MouseEvent as a parameter. It will give wrong values when the view is resized. <br>
	 * The displayed size at the time of mouse event and and the backend points are DIFFERENT although they represent the same point in image.
	 */
	public void move(Point pc) {
		if (m_Movement == TRANSLATION) {
			// m_PrevPnt is the last model point from contains or move; the delta from it is
			// applied, so callers must pass model points, not raw view points.
			if (!pc.equals(m_PrevPnt)) {
				double _xMove = pc.getX() - m_PrevPnt.getX();
				double _yMove = pc.getY() - m_PrevPnt.getY();		
				boolean _move = true;
				if (m_LimitCheck) {
					// For a whole-shape move the limit check gets the delta; for a point or label
					// move it gets the absolute target.
					_move = movementInLimits(_xMove,_yMove,false);
				}
				if (_move) {
					// Limits are shifted with the points so later limit checks stay consistent
					// without recomputing them.
					m_MinX += _xMove;
					m_MaxX += _xMove;
					m_MinY += _yMove;
					m_MaxY += _yMove;
					for (int i = 0 ;i < m_CtrlPoints.size();i++) {
						PointProjection _aPnt = m_CtrlPoints.get(i);
						_aPnt.set(_aPnt.m_X+_xMove, _aPnt.m_Y+_yMove);
						if (i == 0) {
							// The label keeps its own references to the three points and must be
							// refreshed after each shift to compute the value.
							m_Label.setPoint1(_aPnt);
						} else if (i == 1) {
							m_Label.setPoint2(_aPnt);
						} else if (i == 2) {
							m_Label.setPoint3(_aPnt);
						}
					}
					m_Moved = true;
				}
			}
		} else if ((m_Movement == POINT_TRANSLATION) || (m_Movement == VALUE_TRANSLATION)) {
			if (!pc.equals(m_PrevPnt)) {	
				boolean _move = true;
				if (m_LimitCheck) {
					_move = movementInLimits(pc.getX(),pc.getY(),true);
				}
				if (_move) {
					
					double _xMove = pc.getX() - m_PrevPnt.getX();
					double _yMove = pc.getY() - m_PrevPnt.getY();				
					if (m_Movement == POINT_TRANSLATION) {
						PointProjection _aPnt = m_CtrlPoints.get(m_AttachedIndex);
						_aPnt.set(_aPnt.m_X+_xMove, _aPnt.m_Y+_yMove);
						m_Moved = true;
						// Only the vertex (index 1) is handed to the label again; moving points 0
						// or 2 relies on the label's existing reference.
						if (m_AttachedIndex == 1) m_Label.setPoint2(_aPnt);
					} else {
						//Move Label2D.
						double _newX = m_Label.m_X + _xMove;
						double _newY = m_Label.m_Y + _yMove;
						m_Label.set(_newX, _newY);
						// Once the label was dragged, drawing adds a dotted line from the vertex
						// to the label.
						m_TextMove = true;
					}
				}
			}
		}
		// Updated even when the move was refused, so the next delta is measured from the current
		// pointer, not the last accepted one.
		m_PrevPnt = pc;
	}
	
	/**
	 * Add a new point to this angle.<br>
	 * DISPOSES repeated adjecent points.
	 */
	public void addPoint(Point _aPnt) {
		int _x = _aPnt.x;
		int _y = _aPnt.y;
		if (!pointInLimits(_x,_y)) return;
		PointProjection _apt = new PointProjection(m_CtrlPoints.size(),10,PointProjection.RECTANGLE,10);
		_apt.set(_x, _y);
		_apt.setVisible(true);
		//Not to add same point again.
		if (!m_First) {
			if (m_CtrlPoints.lastElement().distance(_apt) < 4) {
				return;
			}
		}
		if (m_CtrlPoints.size() < 3) m_CtrlPoints.add(_apt);
		if (m_First) {
			m_Label = new Label2D(Label2D.ANGLE,m_CtrlPoints.size(),m_ModuleKey);
			m_Label.setPoint1(_apt);
		} else if (m_CtrlPoints.size() == 2) {
			m_Label.setPoint2(_apt);
		}
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(_apt);
			m_Done = true;
		}
		updateLimits(_x,_y);
	}
	
	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> _res = new Vector<Point3d>();
		_res.add(m_Label.getPositionPnt());
		return _res;
	}

	/**
	 * Adds a point given in model coordinates. <br>
	 * On the first point the given label is used, or a new one is created if none is given.
	 */
	public void addPoint(double _xi,double _yi,Label2D _lx) {
		// Unlike the Point overloads, no limit or duplicate check is done and more than three
		// points can be appended.
		PointProjection _apt = new PointProjection(m_CtrlPoints.size(),10,PointProjection.RECTANGLE,10);
		_apt.set(_xi, _yi);
		_apt.setVisible(true);
		m_CtrlPoints.add(_apt);
		if (m_First) {
			if (_lx == null) {
				// A supplied label is reused so its stored position survives; otherwise a fresh
				// one is created.
				m_Label = new Label2D(Label2D.ANGLE,m_CtrlPoints.size(),m_ModuleKey);
				m_Label.setPoint1(_apt);
			} else {
				m_Label = _lx;
				m_Label.setPoint1(_apt);
			}
		}
		if (m_CtrlPoints.size() == 2) {
			m_Label.setPoint2(_apt);
		}
		if (m_CtrlPoints.size() == 3) {
			m_Label.setPoint3(_apt);
			m_Done = true;
		}
		
		// Model doubles are rounded to the nearest integer for the limits, e.g. 12.6 becomes 13.
		updateLimits((int) (_xi + 0.5),(int) (_yi + 0.5));
	}

	/**
	 * Removes the last pnt and adds the given one, taking view flipping into account.
	 */
	public void replaceLastPnt(Point _aPnt,int _XFlip,int _YFlip) {
		// A lone first point is never removed, so the label built from it stays attached; the
		// replacement then passes the duplicate check against the previous point.
		PointProjection _last = null;
		if (m_CtrlPoints.size() > 1) _last = m_CtrlPoints.remove(m_CtrlPoints.size()-1);
		int _size = m_CtrlPoints.size();
		addPoint(_aPnt,_XFlip,_YFlip);
		if ((_last != null) && (m_CtrlPoints.size() == _size)) m_CtrlPoints.add(_last);
	}

	/**
	 * Removes the last pnt and adds the given one.
	 */
	public void replaceLastPnt(Point _aPnt) {
		PointProjection _last = null;
		if (m_CtrlPoints.size() > 1) _last = m_CtrlPoints.remove(m_CtrlPoints.size()-1);
		int _size = m_CtrlPoints.size();
		addPoint(_aPnt);
		if ((_last != null) && (m_CtrlPoints.size() == _size)) m_CtrlPoints.add(_last);
	}
	
	/**
	 * Updates the position of the angle label.
	 */
	public void updateLabelPositions() {
		m_Label.updatePosition();
	}
	
	/**
	 * Draw this angle on the graphics without translation.
	 */
	public void drawOnImage(Graphics2D _g2d,boolean _isági,double _aScale,boolean _isolated,boolean _alabelkell) {
		drawOnImage(_g2d,1,1,_isági,_aScale,_isolated,_alabelkell);
	}

	/**
	 * Use this method if shape is to be drawn on image.
	 */
	public void drawOnImage(BufferedImage _img,boolean _isági,double _aScale,boolean _isolated,boolean _alabelkell) {
		Graphics2D _aG2D = _img.createGraphics();
		drawOnImage(_aG2D,1,1,_isági,_aScale,_isolated,_alabelkell);
		_aG2D.dispose();
	}

	/**
	 * Use this method if shape is to be drawn on image.
	 */
	public void drawOnImage(BufferedImage _img,int _XTrans,int _YTrans,boolean _isági,double _aScale,boolean _isolated,boolean _alabelkell) {
		Graphics2D _aG2D = _img.createGraphics();
		drawOnImage(_aG2D,_XTrans,_YTrans,_isági,_aScale,_isolated,_alabelkell);
		_aG2D.dispose();
	}
	
	/**
	 * Draws the angle lines, the control points when activated and the angle value. <br>
	 * Points are kept in model coordinates and converted to display coordinates here. <br>
	 * When printing, the print scale is used instead of the given scale.
	 */
	public void drawOnImage(Graphics2D _g2d,int _XTrans,int _YTrans,boolean _isági,double _aScale,boolean _isolated,boolean _alabelkell) {
		// When printing, the print scale replaces the given scale so lines and labels match the
		// printed image.
		if (_isági) _aScale = SlicePanel.m_PrintScale;
		try {
			_g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			_g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    	Font _OldFont = _g2d.getFont();
	    	_g2d.setFont(_OldFont.deriveFont(Font.BOLD,SlicePanel.m_MeasurementLabelSize));
			_g2d.setStroke(m_Stroke);
			//Draw stripes.
			//m_Ctrlpoints includes only device independent (model) coords.
			Point _aPnt = convertPnt(_XTrans,_YTrans,_aScale, m_CtrlPoints.get(0));
			int _lastX = _aPnt.x;
			int _lastY = _aPnt.y;
			int _newX = 0;
			int _newY = 0;
			for (int i = 1;i < m_CtrlPoints.size();i++) {
				if (!_isolated) {
					_g2d.setColor(Color.WHITE);
				} else {
					if (m_Done && !m_Activated) {
						_g2d.setColor(m_Color);
					} else {
						_g2d.setColor(m_EditColor);
					}
				}
				_aPnt = convertPnt(_XTrans,_YTrans,_aScale, m_CtrlPoints.get(i));
				_newX = _aPnt.x;
				_newY = _aPnt.y;
					
				_g2d.drawLine(_lastX, _lastY, _newX, _newY);
				_lastX = _newX;
				_lastY = _newY;
			}
			
			if (this.m_TextMove) {
				//Draw dotted line from vertex to the moved Label2D.
				_aPnt = convertPnt(_XTrans,_YTrans,_aScale, m_CtrlPoints.get(1));
				int _VertexX = _aPnt.x;
				int _VertexY = _aPnt.y;
				_g2d.setColor(m_Color);
				_g2d.setStroke(m_Dot);	
				Point _aP = convertPnt(_XTrans,_YTrans,_aScale, m_Label, 0,0);
				_g2d.drawLine(_VertexX, _VertexY, _aP.x, _aP.y);
				_g2d.setStroke(m_Stroke);
			}
			
			//Draw attachPoints.
			if (m_Activated) {
				if (!_isági) {
					for (int i = 0;i < m_CtrlPoints.size();i++) {
						PointProjection _p = m_CtrlPoints.get(i);
						if (!_p.isVisible()) continue;
						_aPnt = convertPnt(_XTrans,_YTrans,_aScale, _p);
						Shape _aShape = _p.getShape(_aPnt.x, _aPnt.y);
						//Draw dark border.
						_g2d.setColor(Color.BLACK);
						// Each handle is drawn twice, a wide black stroke then a thin coloured
						// one, so it stays visible on light and dark image areas.
						_g2d.setStroke(new BasicStroke(2.5F));
						_g2d.draw(_aShape);
						if (m_Attached) {
							if (m_Movement == TRANSLATION) {
								_g2d.setColor(m_AttachedColor);
							} else if ((m_Movement == POINT_TRANSLATION) && (i == m_AttachedIndex)) {
								_g2d.setColor(m_AttachedColor);
							} else {
								_g2d.setColor(m_PntColor);
							}
						} else {
							_g2d.setColor(m_PntColor);
						}
						//Draw the inner outline.
						_g2d.setStroke(new BasicStroke(1.5F));	
						_g2d.draw(_aShape);	
					}
				}
			}
			//Draw angle value.
			if (m_Done) {
				m_Value = m_ValueFormat.format(m_Label.getValue());

				FontMetrics _fm = _g2d.getFontMetrics();
				String _aDisplay = m_Value + "\u00b0"; 
				Rectangle2D _r2d = _fm.getStringBounds(_aDisplay,_g2d);
				// Label position is converted with the text size so it can be placed relative to
				// the string box.
				Point _aL = convertPnt(_XTrans,_YTrans,_aScale, m_Label,(int) (_r2d.getWidth() + 0.5),(int) (_r2d.getHeight() + 0.5));
				// Centres the text horizontally on the label and vertically around half the
				// ascent.
				_aL.x -= (_r2d.getWidth()/2.0) + 0.5; 
				_aL.y += (_fm.getAscent()/2.0) - 2.0 + 0.5;
				//Bounding rectangle of the Label2D on image.
				_r2d.setRect(_aL.x-3,_aL.y-_fm.getAscent() + 1,_r2d.getWidth()+5,_r2d.getHeight());
				Rectangle _lre = new Rectangle((int)_r2d.getX(),(int)_r2d.getY(),(int)_r2d.getWidth(),(int)_r2d.getHeight());
				m_Label.setDrawRect(_lre);				
				_g2d.setColor(Color.BLACK);
				// A black copy offset by one pixel acts as a shadow behind the coloured text.
				_g2d.drawString(m_Value + "\u00b0", _aL.x + 1, _aL.y + 1);
				if (m_Attached && (m_Movement == VALUE_TRANSLATION) && (m_AttachedIndex==1)) {
					_g2d.setColor(m_AttachedColor);
				} else {
					_g2d.setColor(m_TextColor);
				}
				_g2d.drawString(m_Value + "\u00b0", _aL.x , _aL.y);
			}
			
			_g2d.setFont(_OldFont);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the angle with the pnt0-pnt1-pnt2 in degrees.
	 */
	public double angle() {
		// Needs three points; the result is the unsigned angle between the arms at point 1, from 0
		// to 180, e.g. arms along +x and +y give 90.
		Vector2d _v0 = new Vector2d(m_CtrlPoints.get(0).m_X,m_CtrlPoints.get(0).m_Y);
		Vector2d _v1 = new Vector2d(m_CtrlPoints.get(2).m_X,m_CtrlPoints.get(2).m_Y);
		Vector2d _origin = new Vector2d(m_CtrlPoints.get(1).m_X,m_CtrlPoints.get(1).m_Y);
		_v0.sub(_origin);
		_v1.sub(_origin);
		double angle = _v0.angle(_v1);
		return angle*(180/Math.PI);
	}

	public int getType() {
		return 4;
	}

	public String getValue() {
		// Before the first point there is no label and the last formatted value is returned
		// unchanged.
		if (m_Label != null) {
			m_Value = m_ValueFormat.format(m_Label.getValue());
		}
		return m_Value;
	}
	

	
}
