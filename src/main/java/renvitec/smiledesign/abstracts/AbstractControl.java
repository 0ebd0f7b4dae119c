/*
 * Base for controls kept by a controls holder: it stores the holder, the attached controller and
 * the visible and selected flags. It also offers static helpers that make separate copies of
 * points, point arrays and smile areas. Controllers() builds a ControlWithPointsController for
 * subclasses that are AbstractControlWithPoints. Shape and location accessors throw until a
 * subclass overrides them, and the transparency and temperature setters do nothing.
 */
package renvitec.smiledesign.abstracts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IControlsHolder;

public abstract class AbstractControl implements IControl {
	protected IControlsHolder _ControlsHolder;
	protected IController m_Controller;
	protected boolean _isVisible;
	protected boolean _isSelected;
	
	@Override
	public void setControlsHolder(IControlsHolder aControlsHolder) {
		_ControlsHolder = aControlsHolder;
	}
	@Override
	public IControlsHolder getControlsHolder() {
		return _ControlsHolder;
	}
	@Override
	public void setVisible(boolean aVisible) {
		_isVisible  = aVisible;
	}
	@Override
	public boolean isVisible() {
		return _isVisible;
	}
	@Override
	public void setSelected(boolean aSelected) {
		_isSelected = aSelected;
	}
	@Override
	public boolean isSelected() {
		return _isSelected;
	}
	/**
	 * The holder is set through the overridable setter, so a subclass override of
	 * setControlsHolder runs before the subclass constructor body.
	 */
	protected AbstractControl(IControlsHolder aContainer) {
		super();
		
		setControlsHolder(aContainer);
	}	
	/**
	 * Returns a one-element array when this control has points and an empty array otherwise, never
	 * null; each call builds a new controller bound to aComp. The cast selects the constructor
	 * taking AbstractControlWithPoints, which attaches no mouse listeners.
	 */
	@Override
	public IController[] Controllers(Component aComp) {
		List lListA = new ArrayList();
		
		if (this instanceof AbstractControlWithPoints)
			lListA.add(new ControlWithPointsController(aComp,(AbstractControlWithPoints)this));
		
		return (IController[])lListA.toArray(new IController[lListA.size()]);
	}	
	@Override
	public Shape getShape() {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	public Point2D getLocation() {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	public void setLocation(Point2D aPoint) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	public void setContoller(IController aController) {
		m_Controller = aController;
	}
	@Override
	public IController getContoller() {
		return m_Controller;
	}	
	@Override
	public void setTransparency(int alpha) {
		;
	}
	@Override
	public void setSimTransparency(int alpha) {
		;
	}
	@Override
	public void setSimTemp(int temp) {
		;
	}	
	/**
	 * Each copy is a new Point2D.Double, so later edits to the result do not reach the source
	 * point.
	 */
	public static Point2D.Double copy(Point2D aPoint) {
		return new Point2D.Double(aPoint.getX(),aPoint.getY());
	}
	public static Point2D[] copy(Point2D[] aPoints) {
		
		if (aPoints == null) {
			System.out.println("Point2D copy is null");
		}
		
		Point2D[] rRes = new Point2D[aPoints.length];
		for (int i=0;i<aPoints.length;i++) {
			rRes[i] = new Point2D.Double(aPoints[i].getX(),aPoints[i].getY());
		}
		return rRes;
	}
	public Color copy(Color aColor) {
		return new Color(aColor.getRed(),aColor.getGreen(),aColor.getBlue(),aColor.getAlpha());
	}	
	/**
	 * A null area yields null instead of calling copy() on it.
	 */
	public static SmileArea copy(SmileArea aArea) {
		if (aArea != null)
			return aArea.copy();
		else
			return null;
	}	
}
