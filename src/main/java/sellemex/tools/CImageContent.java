/*
 * Serializable container that groups one image's content: 3D views with their attributes,
 * annotations with their vertices, image attributes, implants mapped to abutments, per-implant
 * attributes and surface overlays. Each field starts as an empty collection. Setters replace the
 * whole reference, and getters return the live collection, so a caller's changes alter this
 * object. Serializing works only if every stored key and value is serializable as well.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class CImageContent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hashtable throws on null keys or values. Along with the next map, it has package access, so
	 * classes in this package can reach it directly.
	 */
	Hashtable<View3d, LinkedList<ViewAttrib>> m_CViews = new Hashtable<View3d, LinkedList<ViewAttrib>>();
	Hashtable<Annotation, LinkedList<AnnotationVertex>> m_CAnnotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

	protected LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();

	/**
	 * Each implant maps to at most one abutment. HashMap allows a null abutment.
	 */
	protected HashMap<Implant, Abutment> m_Implants = new HashMap<Implant, Abutment>();
	protected HashMap<Implant, LinkedList<ImplantAttrib>> m_ImplantAttribs = new HashMap<Implant, LinkedList<ImplantAttrib>>();

	protected LinkedList<SurfaceOverlay> m_SurfaceOverlays = new LinkedList<SurfaceOverlay>();

	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib>> _vct) {
		m_CViews = _vct;
	}

	public Hashtable<View3d, LinkedList<ViewAttrib>> getCViews() {
		return m_CViews;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getCAnnotations() {
		return m_CAnnotations;
	}

	public void setCAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> _vct) {
		m_CAnnotations = _vct;
	}

	public HashMap<Implant, Abutment> getImplants() {
		return m_Implants;
	}

	public void setImplants(HashMap<Implant, Abutment> _vct) {
		m_Implants = _vct;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> _vct) {
		m_ImageAttribs = _vct;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public void setImplantAttribs(HashMap<Implant, LinkedList<ImplantAttrib>> _vct) {
		m_ImplantAttribs = _vct;
	}

	public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() {
		return m_ImplantAttribs;
	}

	public void setCSurfaceOverlays(LinkedList<SurfaceOverlay> _v) {
		m_SurfaceOverlays = _v;
	}

	public LinkedList<SurfaceOverlay> getCSurfaceOverlays() {
		return m_SurfaceOverlays;
	}

}
