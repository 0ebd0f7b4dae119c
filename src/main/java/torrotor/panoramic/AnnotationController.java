/*
 * Keeps the annotations of the current image in two forms and converts between them: persisted
 * CAnnotation objects keyed by their annotation views, and editable 2D models per module (lengths,
 * angles, texts, arrows, 2D ROIs) plus 3D ROIs and grown region models. setAnnotations and
 * slice-change events rebuild the 2D storages from views parallel to each module's orientation,
 * and rebuild the 3D ROIs, reusing cached region models where they can. Each createNew* method
 * starts a model that the UI fills. The matching store* or update* method turns its 2D points back
 * into volume coordinates, writes a CAnnotation through the image controller, and adds or renames
 * an annotation view whose name carries the measured values. Coordinates are stored as rounded
 * thousandths, and every change reaches listeners as an AnnotationChangeEvent tagged with a module
 * key.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.RotationMatrix;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

import sellemex.spline.SplineFactory;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 Interface to the annotation classes that handle drawing of, and interaction with the annotations
 in 2D (length, angle, text, 2D ROI and free region planes) and to the 3D ROIs and regions.\n\n

 This layer handles conversions between CAnnotations and the 2D (slice level) annotation classes,
 and stores new and modified annotations as annotation views through the image controller.
**/

public class AnnotationController implements SliceChangeListener
{
    /**
     * Supplies the per-module slice views, thickness, distance and current slices that are read
     * when view attributes and new annotation views are built.
     */
    protected SliceController m_SliceController;
    /**
     * Holds (class, listener) pairs; fireAnnotationChangeEvent walks them from the end, so the
     * listener added last is called first.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();
    /**
     * Source of pixel size, volume sizes and local settings, and of the CImage that annotations
     * are added to and updated in.
     */
    protected ImageController m_ImageController;
    /**
     * Taken from the first explorer orientation in the constructor; supplies the rotation
     * matrices, slice offset and per-module bases for every 2D/3D conversion, and createCView3d
     * casts it to CrossCubeOrientation.
     */
    protected CubeOrientation m_Orientation;

    /**
     * Colour shown while a model is edited; given to every model that is created or rebuilt here.
     */
    protected Color m_EditColor = Color.GREEN;
    /**
     * The horizontal and vertical length colours apply only to lengths created with plain set to
     * false, which also get setOrientationColorOn.
     */
    protected Color m_HorzLenColor = Color.RED;
    protected Color m_VertLenColor = Color.RED;
    /**
     * The RED initialisers are replaced by setDefaultColorValues during construction, so the
     * colours in effect come from local settings.
     */
    protected Color m_LenColor = Color.RED;
    protected Color m_AngleColor = Color.RED;
    protected Color m_TextColor = Color.RED;
    protected Color m_ArrowColor = Color.RED;
    protected Color m_EllipseColor = Color.RED;
    protected Color m_SquareColor = Color.RED;
    protected Color m_CubeColor = Color.RED;
    protected Color m_EllipsoidColor = Color.RED;

    /**
     * One-pixel stroke with round caps, shared by every model this controller creates.
     */
    protected Stroke m_Stroke;

    /**
     * Models currently being drawn, at most one of each kind, because each createNew* first
     * concludes the open one; the references stay after storing and are cleared by setAnnotations.
     */
    protected Length2D m_CurrentLength;
    protected Angle2D m_CurrentAngle;
    protected Text2D m_CurrentText;
    protected ROI2D m_Current2DROI;
    /**
     * 3D ROI being drawn; it is kept apart from m_3DROIs, which update3DROIs rebuilds only from
     * stored annotations.
     */
    protected ROI3D m_ROI3DinTheMaking;

    /**
     * Free region plane created most recently; it enters m_FreeRegionPlanes only through
     * storeFreeRegionPlane, and only once it is done.
     */
    protected FreeROI2D m_CurrentFreeROI;

    /**
     Collection holding all annotations for the current image.
    **/

    protected Hashtable<CView3d, CAnnotation> m_Annotations = new Hashtable<CView3d, CAnnotation>();

    // Planar annotations per module key.

    protected HashMap<String, Vector<Length2D>> m_LengthStorage = new HashMap<String, Vector<Length2D>>();
    protected HashMap<String, Vector<Angle2D>> m_AngleStorage = new HashMap<String, Vector<Angle2D>>();
    protected HashMap<String, Vector<Text2D>> m_TextStorage = new HashMap<String, Vector<Text2D>>();
    protected HashMap<String, Vector<ROI2D>> m_2DROIStorage = new HashMap<String, Vector<ROI2D>>();

    /**
     Special storage for 3D ROIs (ellipsoid, box and regions).
    **/

    protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();

    /**
     * Region models cached by annotation number across rebuilds, so update3DROIs can reuse a grown
     * region instead of growing it again.
     */
    private HashMap<Integer, RegionModel> m_AllRegions = new HashMap<Integer, RegionModel>();
    /**
     * Region models shown now; update3DROIs starts it empty and refills it from the cache or by
     * growing, and get2DProjection draws only these.
     */
    private HashMap<Integer, RegionModel> m_VisibleRegions = new HashMap<Integer, RegionModel>();

    /**
     Special storage for free region planes. The Integer corresponds to the slice
     of the plane in the module pointed to by 'm_CurrentFreeRegionModule'.
    **/

    protected HashMap<Integer, FreeROI2D> m_FreeRegionPlanes = new HashMap<Integer, FreeROI2D>();

    /**
     Module in which the free region planes are drawn. All planes of one free region
     are drawn in the same module.
    **/

    protected String m_CurrentFreeRegionModule;

    /**
     Module keys of the registered listeners; each has its own planar annotation storages.
    **/

    protected Vector<String> m_ModuleKeys = new Vector<String>();

    /**
     Module key for which the current annotation is being drawn; cleared when it is concluded.
    **/

    protected String m_CurrentKey;

    /**
     Format used for the thickness and distance values of the view attributes. Uses accuracy of 0.00000.
    **/

    protected DecimalFormat m_DecimalFormat;

    /**
     * Formats 3D volumes for the cm³ label with three decimals, using the default locale's
     * symbols; getVolume() / 1000 with a volume of 12345.6 becomes "12.346".
     */
    protected DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");

    protected Color m_DefaultRegionColor = Color.CYAN;

    /**
     * Annotation number of the region last grown, stored or picked with setCurrentRegionROI; it is
     * -1 until then, and update3DROIs activates the region ROI that has this number.
     */
    protected int m_CurrentRegionId = -1;

    /**
     * Model flagged as activated by activateAnnotation or update3DROIs; cleared by conclude(),
     * deActivateAnnotation and setAnnotations.
     */
    protected Model2D m_ActivatedAnnotation = null;

    /**
     * Key of the UI that owns this controller; regenerate uses it as its event key.
     */
    protected String m_UIKey;

  /**
   Creates a new controller managing all 2D and 3D annotations.
   @param ic image controller
   @param sc slice model controller
   @param uiKey key of the UI that uses this controller
   **/

  public AnnotationController(ImageController ic, SliceController sc, String uiKey)
  {
    m_ImageController = ic;
    // Only the first explorer orientation is used, for every module this controller serves.
    m_Orientation = m_ImageController.getExplorerOrientations()[0];
    m_SliceController = sc;
    m_UIKey = uiKey;

    m_Stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
    // The '.' separator is forced because formatted thickness and distance values are parsed back
    // with Double.valueOf, which accepts no other separator; 1.234567 becomes "1.23457".
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    m_DecimalFormat = new DecimalFormat("0.00000", symbols);
    // Has to come after m_ImageController is set, since the colours are read from its local
    // settings.
    setDefaultColorValues();
  }

  /**
   Adds a listener for changes in annotations. If the listener has a module key,
   planar annotation storages are created for that module.
   @param listener
   **/

  public void addAnnotationChangeListener(AnnotationChangeListener listener)
  {
    // Listeners without a module key are still registered, but no planar storages are made for
    // them.
    String moduleKey = listener.getModuleKey();
    if (moduleKey != null)
    {
      // Storages are created only once per key, so several listeners on one module share the same
      // vectors.
      if (!m_ModuleKeys.contains(moduleKey))
      {
        m_ModuleKeys.add(moduleKey);
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }
    // The pair array alternates class objects and listeners; comparing each entry with the
    // listener finds a repeat registration, which is then ignored. The storages above are made
    // before this check runs.
    Object[] listenerList = m_EventListeners.getListenerList();
    for (Object listenerObj : listenerList)
    {
      if (listenerObj.equals(listener))
      {
        System.out.println("AnnotationController:addAnnotationChangeListener:already a listener:" + listener.getClass().getName());
        return;
      }
    }

    m_EventListeners.add(AnnotationChangeListener.class, listener);
  }

  /**
   Removes an annotation change listener.
   @param listener
   **/

  public void removeAnnotationChangeListener(AnnotationChangeListener listener)
  {
    // The module key and its storages stay registered, so later rebuilds still fill them.
    m_EventListeners.remove(AnnotationChangeListener.class, listener);
  }

  public String getUIKey()
  {
    return m_UIKey;
  }

  /**
   * Each point is stored as a vertex in thousandths, rounded by adding 0.5 before the int cast: x
   * = 12.3456 becomes 12346. The readers divide by 1000.0, so a round trip keeps three decimals.
   */
  protected void addPoints(CAnnotation ca, Point3d[] pnts)
  {
    int i;
    Point3d pnt;
    for (i=0; i<pnts.length; i++)
    {
      pnt = pnts[i];
      ca.addVertex((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
        (int)(pnt.z*1000.0 + 0.5));
    }
  }

  /**
   * Same thousandths encoding as the array version, used for outline vectors such as free region
   * planes.
   */
  protected void addPoints(CAnnotation ca, Vector<Point3d> pnts)
  {
    Point3d pnt;
    for (Enumeration<Point3d> elementEnum = pnts.elements(); elementEnum.hasMoreElements();)
    {
      pnt = elementEnum.nextElement();
      ca.addVertex((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
        (int)(pnt.z*1000.0 + 0.5));
    }
  }

  /**
   * Appends a single vertex; update3DROI uses it to put the seed point after the eight box
   * corners.
   */
  protected void addPoint(CAnnotation ca, Point3d pnt)
  {
    ca.addVertex((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
      (int)(pnt.z*1000.0 + 0.5));
  }

  /**
   * Each label position becomes a child CAnnotation of type 12 that holds it as point 1, in array
   * order. convertLabels reads the children back in the same order, so label i stays matched to
   * control point i.
   */
  protected void addLabels(CAnnotation ca, Point3d[] pnts)
  {
    int i;
    Point3d pnt;
    CAnnotation vertex;
    int imageId = m_ImageController.getCImage().getImageID();
    for (i=0; i<pnts.length; i++)
    {
      pnt = pnts[i];
      // label child annotation
      vertex = new CAnnotation(imageId, 12);
      vertex.setPoint1((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
        (int)(pnt.z*1000.0 + 0.5));
      ca.addChild(vertex);
    }
  }

  /**
   * Returns label positions from the type-12 children, divided back from thousandths. Gives null
   * when the annotation has no child list, and an empty vector when it has children but none of
   * type 12.
   */
  protected Vector<Point3d> convertLabels(CAnnotation ca)
  {
    LinkedList labels = ca.getChildren();
    if (labels == null)
    {
      return null;
    }
    Vector<Point3d> pnts = new Vector<Point3d>();
    CAnnotation lbl;
    Point3d pnt;
    for (ListIterator li= labels.listIterator(); li.hasNext();)
    {
      lbl = (CAnnotation) li.next();
      if (lbl.getType() == 12)
      {
        pnt = new Point3d();
        pnt.set(lbl.getX1(1.0)/1000.0, lbl.getY1(1.0)/1000.0, lbl.getZ1(1.0)/1000.0);
        pnts.add(pnt);
      }
    }
    return pnts;
  }

  /**
   * Reads the vertices of each type-26 child back as one outline in volume units, in child order;
   * returns null when there is no child list. storeFreeRegion writes the children in slice order
   * and update3DROI copies them in their stored order.
   */
  protected Vector<Vector<Point3d>> getFreeRegionPlanes(CAnnotation ca)
  {
    LinkedList children = ca.getChildren();
    if (children == null)
    {
      return null;
    }
    Vector<Vector<Point3d>> planes = new Vector<Vector<Point3d>>();
    Vector<Point3d> plane;
    Point3d pnt;
    CAnnotation child;
    LinkedList vertices;
    AnnotationVertex vertex;
    for (ListIterator li= children.listIterator(); li.hasNext();)
    {
      child = (CAnnotation) li.next();
      // free region plane child annotation
      if (child.getType() == 26)
      {
        vertices = child.getVertices();
        plane = new Vector<Point3d>();
        for (ListIterator vi= vertices.listIterator(); vi.hasNext();)
        {
          vertex = (AnnotationVertex) vi.next();
          pnt = new Point3d(vertex.getX()/1000.0, vertex.getY()/1000.0, vertex.getZ()/1000.0);
          plane.add(pnt);
        }
        planes.add(plane);
      }
    }
    return planes;
  }

  /**
   * new Color(rgb, false) drops the alpha, so the stored colour is always opaque.
   */
  public void setDefaultHorizontalLengthColor(Color color)
  {
    m_HorzLenColor = new Color(color.getRGB(), false);
    System.out.println("setDefaultHorizontalLengthColor " + color);
  }

  public void setDefaultVerticalLengthColor(Color color)
  {
    m_VertLenColor = new Color(color.getRGB(), false);
    System.out.println("setDefaultVerticalLengthColor " + color);
  }

  /**
   * LENGTH also resets the horizontal and vertical length colours, and ids not listed change
   * nothing. The colours reach only models created afterwards.
   */
  public void setDefaultColor(Color color, int funcId)
  {
    if (funcId == Model2D.LENGTH)
    {
      m_LenColor = color;
      m_HorzLenColor = color;
      m_VertLenColor = color;
    }
    else if (funcId == Model2D.ANGLE)
    {
      m_AngleColor = color;
    }
    else if (funcId == Model2D.TEXT)
    {
      m_TextColor = color;
    }
    else if (funcId == Model2D.ARROW)
    {
      m_ArrowColor = color;
    }
    else if (funcId == Model2D.SQUARE_ROI)
    {
      m_SquareColor = color;
    }
    else if (funcId == Model2D.CIRCLE_ROI)
    {
      m_EllipseColor = color;
    }
    else if (funcId == Model2D.CUBE_ROI)
    {
      m_CubeColor = color;
    }
    else if (funcId == Model2D.SPHERE_ROI)
    {
      m_EllipsoidColor = color;
    }
  }

  /**
   * Each colour is read from its own numbered local setting, with opaque red as the fallback; new
   * Color(int) ignores any alpha bits in the stored value.
   */
  public void setDefaultColorValues()
  {
    int defaultValue = Color.RED.getRGB();
    m_LenColor = new Color(m_ImageController.getLocalSettingsValue(520, defaultValue));
    m_AngleColor = new Color(m_ImageController.getLocalSettingsValue(523, defaultValue));
    m_TextColor = new Color(m_ImageController.getLocalSettingsValue(524, defaultValue));
    m_ArrowColor = new Color(m_ImageController.getLocalSettingsValue(525, defaultValue));
    m_SquareColor = new Color(m_ImageController.getLocalSettingsValue(527, defaultValue));
    m_EllipseColor = new Color(m_ImageController.getLocalSettingsValue(526, defaultValue));
    m_CubeColor = new Color(m_ImageController.getLocalSettingsValue(529, defaultValue));
    m_EllipsoidColor = new Color(m_ImageController.getLocalSettingsValue(528, defaultValue));
    m_HorzLenColor = new Color(m_ImageController.getLocalSettingsValue(522, defaultValue));
    m_VertLenColor = new Color(m_ImageController.getLocalSettingsValue(521, defaultValue));
  }

  /**
   Clears the activated annotation and finishes or discards the annotation currently being drawn.
  **/

  public void conclude()
  {
    // Cleared first so that a concluded drawing leaves no stale activated model behind.
    m_ActivatedAnnotation = null;
    conclude(m_CurrentKey);
  }

  /**
   * Closes whatever was left open in module key: an unfinished angle is dropped, an unfinished
   * length is stored when it has two or more points and dropped otherwise, and an unfinished text
   * is dropped. A null key means nothing is in progress. The current-model fields keep their
   * references.
   */
  protected void conclude(String key)
  {
    if (key != null)
    {
      if ( (m_CurrentAngle != null) && !m_CurrentAngle.done())
      {
        m_AngleStorage.get(key).remove(m_CurrentAngle);
        fireAnnotationChangeEvent(AnnotationChangeEvent.ANGLE_INTERRUPTED, key);
      }
      if ( (m_CurrentLength != null) && !m_CurrentLength.done())
      {
        if (m_CurrentLength.getCtrlPnts().size() > 1)
        {
          // storeLength takes the module key from the length itself; createNewLength gave the
          // length the same key as m_CurrentKey.
          storeLength();
        }
        else
        {
          m_LengthStorage.get(key).remove(m_CurrentLength);
        }
        // Fired whether the length was stored or dropped.
        fireAnnotationChangeEvent(AnnotationChangeEvent.LEGTH_INTERRUPTED, key);
      }
      if ( (m_CurrentText != null) && !m_CurrentText.done())
      {
        m_TextStorage.get(key).remove(m_CurrentText);
      }
      // With the key cleared, a second conclude does nothing.
      m_CurrentKey = null;
    }
  }

  /**
   * Builds a 2D model from a CAnnotation for module key and appends it to that module's storage.
   * The storage has to exist, so a listener with that module key must have been added. Only
   * explorer and compare keys produce a model, and every path returns false. value is the label
   * part of the view name: lengths and angles use token 1, ROIs use tokens 0 to 3, and texts keep
   * the whole string.
   */
  protected boolean convertTo2D(String key, double slice, CAnnotation ca, String value)
  {
    int type = ca.getAnnotation().getAnnotationType();
    int id = ca.getAnnotationNumber();
    LinkedList ctrlPnts = ca.getVertices();
    // Tokens are split on single tabs or spaces; for value "A 12.3 mm" token 1 is "12.3".
    String[] valueTable = value.split("[\t ]");
    Vector<Point3d> labelPnts = null;

    // Width and height are the module's in-plane sizes taken from the orientation; they stay 0 for
    // a key that matches no module.
    int width = 0, height = 0;
    if (Constant3D.sagittalModule(key))
    {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
    }
    else if (Constant3D.coronalModule(key))
    {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Y));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Y));
    }
    else if (Constant3D.axialModule(key))
    {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
    }
    // Half the slice offset is added to every in-plane coordinate here and subtracted again in
    // convertTo3D; with a slice offset of 1, volume x = 10 becomes 2D x = 10.5.
    double offset = 0.5 * m_Orientation.getSliceOffset();

    if (Constant3D.keyOfExplorer(key) || Constant3D.keyOfCompare(key))
    {
      // When the orientation is rotated, stored points are unrotated into the module's frame
      // before they are projected.
      RotationMatrix matrix = m_Orientation.getRotationMatrix(key);
      // Type 20 is the type storeLength and updateLength write.
      if (type == 20)
      {
        int i;
        Length2D length;

        labelPnts = convertLabels(ca);
        length = new Length2D(m_Stroke, ca.getColor(), true,
          m_ImageController.getPixelSizeMM(), key);
        length.setDataDimensions(width, height, -1);
        Label2D label = null;

        Point3d labPnt, pnt;
        AnnotationVertex vertex;
        // Sagittal keeps (y, z) of each unrotated point, coronal (x, z) and axial (x, y). Label i,
        // when one exists, is attached to control point i.
        for (i=0; i<ctrlPnts.size(); i++)
        {
          vertex = (AnnotationVertex) ctrlPnts.get(i);
          pnt = new Point3d(vertex.getX()/1000.0, vertex.getY()/1000.0,
                            vertex.getZ()/1000.0);
          if( matrix.rotationSet() )
          {
            pnt = matrix.unrotatePnt(pnt);
          }
          if( labelPnts!=null && labelPnts.size()>i )
          {
            labPnt = labelPnts.get(i);
            if (matrix.rotationSet())
            {
              labPnt = matrix.unrotatePnt(labPnt);
            }
            label = new Label2D(Label2D.LENGTH, i, key);
            if (Constant3D.sagittalModule(key))
            {
              label.set(labPnt.y + offset, labPnt.z + offset);
            }
            else if (Constant3D.coronalModule(key))
            {
              label.set(labPnt.x + offset, labPnt.z + offset);
            }
            else if (Constant3D.axialModule(key))
            {
              label.set(labPnt.x + offset, labPnt.y + offset);
            }
          }
          if (Constant3D.sagittalModule(key))
          {
            length.addPoint(pnt.y + offset, pnt.z + offset, label);
          }
          else if (Constant3D.coronalModule(key))
          {
            length.addPoint(pnt.x + offset, pnt.z + offset, label);
          }
          else if (Constant3D.axialModule(key))
          {
            length.addPoint(pnt.x + offset, pnt.y + offset, label);
          }
        }

        // Label positions are recomputed only after all points are added; slice and annotation
        // number then tie the model back to its stored annotation.
        length.updateLabelPositions();
        length.setSlice(slice);
        length.setAnnotationNumber(id);
        length.setEditColor(m_EditColor);
        length.setValue(valueTable[1]);
        length.finish();
        m_LengthStorage.get(key).add(length);
      }
      else if (type == 21)
      {
        // Type 21 comes from storeAngle and updateAngle. Only the first label point is used, as
        // label 1, and every vertex is added with that same label.
        labelPnts = convertLabels(ca);
        Label2D label = null;
        int i;
        Point3d labPnt, pnt;
        Angle2D angle;
        AnnotationVertex vertex;

        if ( (labelPnts != null) && (labelPnts.size() != 0))
        {
          labPnt = labelPnts.get(0);
          if (matrix.rotationSet())
          {
            labPnt = matrix.unrotatePnt(labPnt);
          }
          label = new Label2D(Label2D.ANGLE, 1, key);
          if (Constant3D.sagittalModule(key))
          {
            label.set(labPnt.y + offset, labPnt.z + offset);
          }
          else if (Constant3D.coronalModule(key))
          {
            label.set(labPnt.x + offset, labPnt.z + offset);
          }
          else if (Constant3D.axialModule(key))
          {
            label.set(labPnt.x + offset, labPnt.y + offset);
          }
        }
        angle = new Angle2D(m_Stroke, ca.getColor(), true,
          m_ImageController.getPixelSizeMM(), key);
        angle.setDataDimensions(width, height, -1);
        for (i=0; i<ctrlPnts.size(); i++)
        {
          vertex = (AnnotationVertex) ctrlPnts.get(i);
          pnt = new Point3d(vertex.getX()/1000.0, vertex.getY()/1000.0,
                            vertex.getZ()/1000.0);
          if (matrix.rotationSet())
          {
            pnt = matrix.unrotatePnt(pnt);
          }
          if (Constant3D.sagittalModule(key))
          {
            angle.addPoint(pnt.y + offset, pnt.z + offset, label);
          }
          else if (Constant3D.coronalModule(key))
          {
            angle.addPoint(pnt.x + offset, pnt.z + offset, label);
          }
          else if (Constant3D.axialModule(key))
          {
            angle.addPoint(pnt.x + offset, pnt.y + offset, label);
          }
        }
        angle.updateLabelPositions();
        angle.setSlice(slice);
        angle.setAnnotationNumber(id);
        angle.setEditColor(m_EditColor);
        angle.setValue(valueTable[1]);
        m_AngleStorage.get(key).add(angle);
      }
      else if (type == 16 || type == 15)
      {
        // Types 16 and 15 are the square and circle ROIs that storeROI writes. Only the first
        // label point is used, and only on the first added point.
        labelPnts = convertLabels(ca);
        Label2D label = null;
        int i;
        Point3d labPnt, pnt;
        AnnotationVertex vertex;

        if ( (labelPnts != null) && (labelPnts.size() != 0))
        {
          labPnt = labelPnts.get(0);
          if (matrix.rotationSet()) labPnt = matrix.unrotatePnt(labPnt);
          label = new Label2D(Label2D.TEXT, 0, key);

          if (Constant3D.sagittalModule(key))
          {
            label.set(labPnt.y + offset, labPnt.z + offset);
          }
          else if (Constant3D.coronalModule(key))
          {
            label.set(labPnt.x + offset, labPnt.z + offset);
          }
          else if (Constant3D.axialModule(key))
          {
            label.set(labPnt.x + offset, labPnt.y + offset);
          }
        }

        ROI2D roi = new ROI2D(m_Stroke, ca.getColor(), true,
          m_ImageController.getPixelSizeMM(), key, (type == 16)? Model2D.SQUARE_ROI: Model2D.CIRCLE_ROI);

        roi.setDataDimensions(width, height, -1);
        // Only every second vertex is read (0, 2, 4, ...), so a stored ROI with four vertices
        // gives a 2D ROI with two points.
        for (i=0; i<ctrlPnts.size(); i += 2)
        {
          vertex = (AnnotationVertex) ctrlPnts.get(i);
          pnt = new Point3d(vertex.getX()/1000.0, vertex.getY()/1000.0,
                            vertex.getZ()/1000.0);
          if (matrix.rotationSet())
          {
            pnt = matrix.unrotatePnt(pnt);
          }
          if (Constant3D.sagittalModule(key))
          {
            roi.addPoint(pnt.y + offset, pnt.z + offset, ((i == 0)? label: null));
          }
          else if (Constant3D.coronalModule(key))
          {
            roi.addPoint(pnt.x + offset, pnt.z + offset, ((i == 0)? label: null));
          }
          else if (Constant3D.axialModule(key))
          {
            roi.addPoint(pnt.x + offset, pnt.y + offset, ((i == 0)? label: null));
          }
        }

        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(id);
        roi.setEditColor(m_EditColor);
        // Statistics come from value tokens 0 to 3, so value "12.5 3.1 -40 200" gives 12.5, 3.1,
        // -40 and 200. Integer.valueOf throws when token 2 or 3 is not an integer.
        roi.setStatistics(Double.valueOf(valueTable[0]), Double.valueOf(valueTable[1]), Integer.valueOf(valueTable[2]), Integer.valueOf(valueTable[3]));
        m_2DROIStorage.get(key).add(roi);
      }
      else
      if (type == 11 || type == 2)
      {
        // Types 11 and 2 are the text and arrow that storeText writes; the anchor is read from
        // point 1 of the annotation, not from its vertex list.
        labelPnts = convertLabels(ca);
        Label2D label = null;
        Point3d labPnt;
        Text2D text;

        if ( (labelPnts != null) && (labelPnts.size() != 0))
        {
          labPnt = labelPnts.get(0);
          if (matrix.rotationSet())
          {
            labPnt = matrix.unrotatePnt(labPnt);
          }
          label = new Label2D(Label2D.TEXT, 1, key);
          if (Constant3D.sagittalModule(key))
          {
            label.set(labPnt.y + offset, labPnt.z + offset);
          }
          else if (Constant3D.coronalModule(key))
          {
            label.set(labPnt.x + offset, labPnt.z + offset);
          }
          else if (Constant3D.axialModule(key))
          {
            label.set(labPnt.x + offset, labPnt.y + offset);
          }
        }

        text = new Text2D(m_Stroke, ca.getColor(), true,
          m_ImageController.getPixelSizeMM(), key, ((type == 11)? Model2D.TEXT: Model2D.ARROW));

        text.setDataDimensions(width, height, -1);
        Point3d pnt2 = new Point3d(ca.getX1(1.0)/1000.0, ca.getY1(1.0)/1000.0,
          ca.getZ1(1.0)/1000.0);
        if (matrix.rotationSet())
        {
          pnt2 = matrix.unrotatePnt(pnt2);
        }
        if (Constant3D.sagittalModule(key))
        {
          text.addPoint(pnt2.y + offset, pnt2.z + offset, label);
        }
        else if (Constant3D.coronalModule(key))
        {
          text.addPoint(pnt2.x + offset, pnt2.z + offset, label);
        }
        else if (Constant3D.axialModule(key))
        {
          text.addPoint(pnt2.x + offset, pnt2.y + offset, label);
        }
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(id);
        text.setEditColor(m_EditColor);
        // Text keeps the whole label string, not a single token.
        text.setValue(value);
        m_TextStorage.get(key).add(text);
      }
    }
    return false;
  }

  /**
   * Reverses the projection in convertTo2D: the slice becomes the module's normal coordinate, half
   * the slice offset is subtracted from both in-plane coordinates and from the slice, and the
   * point is rotated when the orientation is rotated. For an axial key with slice 5 and offset
   * 0.5, 2D (10.5, 20.5) becomes (10, 20, 4.5). A key that matches no module leaves the array
   * entries null.
   */
  protected Point3d[] convertTo3D(Vector<Point3d> pnts2d, String key, double slice)
  {
    Point3d pnt;
    Point3d[] pnts3d = new Point3d[pnts2d.size()];
    RotationMatrix matrix = m_Orientation.getRotationMatrix(key);
    double offset = 0.5 * (double) m_Orientation.getSliceOffset();

    if (Constant3D.sagittalModule(key))
    {
      for (int i = 0; i < (pnts2d.size()); i++)
      {
        pnt = pnts2d.get(i);
        Point3d pnt2 = new Point3d(slice - offset, pnt.x - offset, pnt.y - offset);
        if( matrix.rotationSet() )
        {
          pnt2 = matrix.rotatePnt(pnt2);
        }
        pnts3d[i] = pnt2;
      }
    }
    else if (Constant3D.coronalModule(key))
    {
      for (int i = 0; i < (pnts2d.size()); i++)
      {
        pnt = pnts2d.get(i);
        Point3d pnt2 = new Point3d(pnt.x - offset, slice - offset, pnt.y - offset);
        if( matrix.rotationSet() )
        {
          pnt2 = matrix.rotatePnt(pnt2);
        }
        pnts3d[i] = pnt2;
      }
    }
    else if (Constant3D.axialModule(key))
    {
      for (int i = 0; i < (pnts2d.size()); i++)
      {
        pnt = pnts2d.get(i);
        Point3d pnt2 = new Point3d(pnt.x - offset, pnt.y - offset, slice - offset);
        System.out.println( "to3D Z ennen rot "+pnt2+" pp "+pnt );
        if( matrix.rotationSet() )
        {
          pnt2 = matrix.rotatePnt(pnt2);
        }
        pnts3d[i] = pnt2;
      }
    }

    return pnts3d;
  }

  /**
   Creates a new 2D length annotation in the given module and slice.
     @param key module to draw it in
     @param slice slice to draw it in
     @param plain if false, horizontal and vertical lengths get their own colors
  **/

  public Length2D createNewLength(String key, int slice, boolean plain)
  {
    // Closes any drawing left open, possibly in another module, so only one model is in progress
    // at a time.
    conclude(m_CurrentKey);
    Length2D length = new Length2D(m_Stroke, m_LenColor, true,
      m_ImageController.getPixelSizeMM(), key);
    length.setEditColor(m_EditColor);
    length.setSlice(slice);
    // With plain false, horizontal and vertical lengths are drawn in their own default colours.
    if (!plain)
    {
      length.setHorizontalColor(m_HorzLenColor);
      length.setVerticalColor(m_VertLenColor);
      length.setOrientationColorOn(true);
    }
    m_CurrentLength = length;
    // The unfinished model goes into storage at once so it is drawn while it is edited; conclude
    // or storeLength removes it if it ends with fewer than two points.
    m_LengthStorage.get(key).add(m_CurrentLength);
    m_CurrentKey = key;
    return m_CurrentLength;
  }

  /**
   Creates a new 2D angle annotation in the given module and slice.
   @param key
   @param slice
   **/

  public Angle2D createNewAngle(String key, int slice)
  {
    conclude(m_CurrentKey);
    Angle2D angle = new Angle2D(m_Stroke, m_AngleColor, true,
                                m_ImageController.getPixelSizeMM(), key);
    angle.setEditColor(m_EditColor);
    angle.setSlice(slice);
    m_CurrentAngle = angle;
    m_AngleStorage.get(key).add(m_CurrentAngle);
    m_CurrentKey = key;
    return m_CurrentAngle;
  }

  /**
   Creates a new, empty 2D text or arrow annotation in the given module and slice.
   @param key
   @param slice
   @param type
   **/

  public Text2D createNewText(String key, int slice, int type)
  {
    conclude(m_CurrentKey);
    // Arrows take the arrow colour; every other type takes the text colour.
    Text2D text = new Text2D(m_Stroke, (type == Model2D.ARROW? m_ArrowColor: m_TextColor), true,
      m_ImageController.getPixelSizeMM(), key, type);
    text.setEditColor(m_EditColor);
    text.setSlice(slice);
    m_CurrentText = text;
    m_TextStorage.get(key).add(m_CurrentText);
    m_CurrentKey = key;
    return m_CurrentText;
  }

  /**
   Creates a new, empty 2D ROI annotation in the given module and slice.
     @param key
     @param slice
     @param roiType
   **/

  public ROI2D createNew2DROI(String key, int slice, int roiType)
  {
    conclude(m_CurrentKey);
    // Square ROIs take the square colour; every other type takes the ellipse colour.
    ROI2D roi = new ROI2D(m_Stroke, (roiType == Model2D.SQUARE_ROI? m_SquareColor: m_EllipseColor),
      true, m_ImageController.getPixelSizeMM(), key, roiType);
    roi.setEditColor(m_EditColor);
    roi.setSlice(slice);
    m_Current2DROI = roi;
    m_2DROIStorage.get(key).add(m_Current2DROI);
    m_CurrentKey = key;
    return m_Current2DROI;
  }

  /**
   Creates a new 3D ROI annotation and fires an event informing the UIs about it.
     @param roiType
   **/

  public void createNew3DROI(int roiType)
  {
    conclude(m_CurrentKey);
    // 3D ROIs are drawn in module "E" and span the whole volume; the model is announced with
    // NEW_3DROI but is not added to m_3DROIs.
    ROI3D roi = new ROI3D(m_Stroke, (roiType == Model2D.CUBE_ROI? m_CubeColor: m_EllipsoidColor),
      true, m_ImageController.getPixelSizeMM(), "E", roiType, m_Orientation);
    roi.setEditColor(m_EditColor);
    roi.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
                          m_ImageController.getSizeZ());
    m_ROI3DinTheMaking = roi;
    m_CurrentKey = "E";
    fireAnnotationChangeEvent(AnnotationChangeEvent.NEW_3DROI, "E");
  }

  /**
   Creates a new free region plane in the given module and slice.
   Returns null if the planes already drawn belong to another module.
     @param module
     @param slice
   **/

  public FreeROI2D createNewFreeRegionPlane(String module, int slice)
  {
    // When no plane is stored yet, the requested module becomes the free region module, even if it
    // differs from the module used before.
    if (m_FreeRegionPlanes.isEmpty())
    {
      m_CurrentFreeRegionModule = module; // first plane defines the module
    }
    if (m_CurrentFreeRegionModule.equals(module))
    {
      // The slice number is the plane's key, so storing a second plane on the same slice replaces
      // the first one.
      Integer key = new Integer(slice);

      Color color = Constant3D.getModuleColor(module);
      m_CurrentFreeROI = new FreeROI2D(m_Stroke, color, true,
        m_ImageController.getPixelSizeMM(), module, key);

      // In-plane size per module: sagittal uses volume Y by Z, coronal X by Z, and axial X by Y.
      if (Constant3D.sagittalModule(module))
      {
        m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeY(),
                              m_ImageController.getSizeZ(), -1);
      }
      else
      if (Constant3D.coronalModule(module))
      {
        m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeX(),
                              m_ImageController.getSizeZ(), -1);
      }
      else
      if (Constant3D.axialModule(module))
      {
        m_CurrentFreeROI.setDataDimensions(m_ImageController.getSizeX(),
                              m_ImageController.getSizeY(), -1);
      }
      m_CurrentFreeROI.setEditColor(m_EditColor);
      return m_CurrentFreeROI;
    }
    return null;
  }

  /**
   Stores the current free region plane into the collection holding all planes of a single free region.
   **/

  public void storeFreeRegionPlane()
  {
    // Only a completed plane is stored, and the event goes to the listeners of the free region
    // module.
    if ( (m_CurrentFreeROI != null) && (m_CurrentFreeRegionModule != null) && m_CurrentFreeROI.done())
    {
      m_FreeRegionPlanes.put(m_CurrentFreeROI.getKey(), m_CurrentFreeROI);
      fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_CurrentFreeRegionModule);
    }
  }

  /**
   * Keys that are missing, and calls made while no free region is active, do nothing and fire no
   * event.
   */
  public void deleteFreeRegionPlane(Integer key)
  {
    if ( m_FreeRegionPlanes.isEmpty() || (m_CurrentFreeRegionModule == null) || (key == null))
    {
      return;
    }
    if (m_FreeRegionPlanes.containsKey(key))
    {
      m_FreeRegionPlanes.remove(key);
      fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_CurrentFreeRegionModule);
    }
  }

  /**
   * Returns null for another module, for an empty plane set, or for a slice with no plane.
   */
  public FreeROI2D getFreeRegionPlane(String key, int slice)
  {
    FreeROI2D plane = null;
    if ( m_FreeRegionPlanes.isEmpty() || (m_CurrentFreeRegionModule == null) || !m_CurrentFreeRegionModule.equals(key))
    {
      return plane;
    }
    Integer sKey = new Integer(slice);
    if (m_FreeRegionPlanes.containsKey(sKey))
    {
      plane = m_FreeRegionPlanes.get(sKey);
    }
    return plane;
  }

  public String getCurrentFreeRegionModule()
  {
    return m_CurrentFreeRegionModule;
  }

  /**
   * Returns the live map, so changes made by callers alter the planes that are grown next.
   */
  public HashMap<Integer, FreeROI2D> getFreeRegionPlanes()
  {
    return m_FreeRegionPlanes;
  }

  /**
   * Clearing the module lets the next plane choose any module.
   */
  public void abortFreeRegionGrow()
  {
    m_FreeRegionPlanes.clear();
    if (m_CurrentFreeRegionModule != null)
    {
      fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_CurrentFreeRegionModule);
    }
    m_CurrentFreeRegionModule = null;
  }

  public ROI3D getRoi3DinTheMaking()
  {
    return m_ROI3DinTheMaking;
  }

  /**
   * Returns the live vector; update3DROIs replaces it with a new one, so a reference held across a
   * rebuild no longer shows the current ROIs.
   */
  public Vector<ROI3D> get3DROIs()
  {
    return m_3DROIs;
  }

  /**
   Does this collection contain any 3D ROIs?
   @return false if there were no 3D ROIs, added with "update3DROIs".
   **/

  public boolean contains3DROIs()
  {
    return !m_3DROIs.isEmpty();
  }

  /**
   De-activates all annotations.
   **/

  public void deActivateAnnotation()
  {
    // Clears the flag in every module's storages and on each 3D ROI, then asks every registered
    // module to redraw.
    for (String key: m_AngleStorage.keySet())
    {
      for (Angle2D angle: m_AngleStorage.get(key))
      {
        angle.setActivated(false);
      }
    }
    for (String key: m_LengthStorage.keySet())
    {
      for (Length2D length: m_LengthStorage.get(key))
      {
        length.setActivated(false);
      }
    }
    for (String key: m_TextStorage.keySet())
    {
      for (Text2D text: m_TextStorage.get(key))
      {
        text.setActivated(false);
      }
    }
    for (String key: m_2DROIStorage.keySet())
    {
      for (ROI2D roi: m_2DROIStorage.get(key))
      {
        roi.setActivated(false);
      }
    }
    for (ROI3D roi: m_3DROIs)
    {
      roi.setActivated(false);
    }

    m_ActivatedAnnotation = null;
    viewPointChanged();
  }

  /**
   Searches for the annotation by the given annotation number and activates it.
   @param annoId annotation number to be activated
   **/

  public void activateAnnotation(int annoId)
  {
    // Searches angles, then lengths, texts, 2D ROIs and 3D ROIs, and stops at the first model with
    // the number. Other models keep their flags, so callers deactivate first when only one should
    // show. Listeners are notified even when nothing matched, and m_ActivatedAnnotation then keeps
    // its old value.
    boolean found = false;
    for (String key: m_AngleStorage.keySet())
    {
      for (Angle2D angle: m_AngleStorage.get(key))
      {
        if (angle.getAnnotationNumber() == annoId)
        {
          angle.setActivated(true);
          found = true;
          m_ActivatedAnnotation = angle;
          break;
        }
      }
      if (found) break;
    }

    if (found)
    {
      viewPointChanged();
      return;
    }

    for (String key: m_LengthStorage.keySet())
    {
      for (Length2D length: m_LengthStorage.get(key))
      {
        if (length.getAnnotationNumber() == annoId)
        {
          length.setActivated(true);
          found = true;
          m_ActivatedAnnotation = length;
          break;
        }
      }
      if (found) break;
    }

    if (found)
    {
      viewPointChanged();
      return;
    }

    for (String key: m_TextStorage.keySet())
    {
      for (Text2D text: m_TextStorage.get(key))
      {
        if (text.getAnnotationNumber() == annoId)
        {
          text.setActivated(true);
          found = true;
          m_ActivatedAnnotation = text;
          break;
        }
      }
      if (found) break;
    }

    if (found)
    {
      viewPointChanged();
      return;
    }

    for (String key: m_2DROIStorage.keySet())
    {
      for (ROI2D roi: m_2DROIStorage.get(key))
      {
        if (roi.getAnnotationNumber() == annoId)
        {
          roi.setActivated(true);
          found = true;
          m_ActivatedAnnotation = roi;
          break;
        }
      }
      if (found) break;
    }

    if (found)
    {
      viewPointChanged();
      return;
    }

    for (ROI3D roi: m_3DROIs)
    {
      if (roi.getAnnotationNumber() == annoId)
      {
        roi.setActivated(true);
        m_ActivatedAnnotation = roi;
        break;
      }
    }
    viewPointChanged();
  }

  public Model2D getActivatedAnnotation()
  {
    return m_ActivatedAnnotation;
  }

  /**
   Notifies the annotation change listeners of all registered modules that the viewpoint
   has changed; responding is left to the listeners.
   **/

  public void viewPointChanged()
  {
    // Each registered module key gets its own VIEWPOINT_CHANGED event.
    for (int i = 0; i < m_ModuleKeys.size(); i++)
    {
      viewPointChanged(m_ModuleKeys.get(i));
    }
  }

  public void viewPointChanged(String projType)
  {
    fireAnnotationChangeEvent(AnnotationChangeEvent.VIEWPOINT_CHANGED, projType);
  }

  /**
   Sets all annotations of the current image, rebuilds the planar models and the 3D ROIs
   from them and notifies all registered modules.
   @param cAnns
   **/

  public void setAnnotations(Hashtable<CView3d, CAnnotation> cAnns)
  {
    // Models in progress and the activated model belong to the old annotation set, so they are
    // dropped before the rebuild.
    m_CurrentLength = null;
    m_CurrentAngle = null;
    m_CurrentText = null;
    m_Current2DROI = null;
    m_ROI3DinTheMaking = null;
    m_ActivatedAnnotation = null;

    // The given table itself is kept, not a copy; the update and grow methods look annotations up
    // in it.
    m_Annotations = cAnns;
    // Planar models are rebuilt first and 3D ROIs second; update3DROIs may set
    // m_ActivatedAnnotation again for the current region.
    updatePlanarModels();
    update3DROIs();
    for (int i = 0; i < m_ModuleKeys.size(); i++)
    {
      fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_ModuleKeys.get(i));
    }
  }

  /**
   * Forgets all cached and visible region models, so the next update3DROIs grows every region
   * again.
   */
  public void resetData()
  {
    m_AllRegions.clear();
    m_VisibleRegions.clear();
  }

  public Hashtable<CView3d, CAnnotation> getAnnotations()
  {
    return m_Annotations;
  }

  // SLICE LEVEL STUFF

  /**
   Goes thru all the annotations and rebuilds the 2D annotation storages from those
   whose view is parallel to the module's current orientation.
   **/

  protected void updatePlanarModels()
  {
    // Fresh vectors replace the old ones for every registered module, so references held elsewhere
    // to the old vectors no longer receive new models.
    for (String key: m_AngleStorage.keySet())
    {
      m_AngleStorage.put(key, new Vector<Angle2D>());
    }
    for (String key: m_LengthStorage.keySet())
    {
      m_LengthStorage.put(key, new Vector<Length2D>());
    }
    for (String key: m_TextStorage.keySet())
    {
      m_TextStorage.put(key, new Vector<Text2D>());
    }
    for (String key: m_2DROIStorage.keySet())
    {
      m_2DROIStorage.put(key, new Vector<ROI2D>());
    }
    CAnnotation ca;
    String key, label = null;
    boolean equivalent;

    Vector3d vecX = new Vector3d(), vecY = new Vector3d(), vecZ = new Vector3d();
    Vector3d crossX = new Vector3d(), crossY = new Vector3d(), crossZ = new Vector3d();
    Vector3d planePoint;

    Hashtable<CView3d, CAnnotation> annots = m_Annotations;
    Enumeration<CView3d> enumAnn = annots.keys();
    CView3d cView3d;
    View3d view;

    while (enumAnn.hasMoreElements())
    {
      cView3d = enumAnn.nextElement();
      view = cView3d.getView3d();

      planePoint = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
      // View names have the form "annotationNumber:moduleKey:label", and ROIs add further
      // ':'-separated values; part 1 selects the module.
      String[] nameParts = view.getViewName().split(":");
      key = nameParts[1]; // contains module key
      if (Constant3D.axialModule(key))
      {
        CubeOrientation.Orientation or = m_Orientation.getOrientation(key);
        Vector3d basisX = or.getBaseVec(CubeOrientation.DIR_X);
        Vector3d basisY = or.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d basisZ = or.getBaseVec(CubeOrientation.DIR_Z);
        ca = annots.get(cView3d);
        vecZ.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
        equivalent = false;
        // Annotations that are not ROIs match when the view normal is parallel to the module's
        // normal and the view centre lies on the same integer level as the orientation centre;
        // their label is name part 2.
        if (ca.getType() != 15 && ca.getType() != 16)
        {
          Vector3d center = or.getCenter();
          crossZ.cross(vecZ, basisZ);
          // parallel and on the same slice level
          if (parallel(crossZ) && sameLevel(basisZ, planePoint, center))
          {
            label = nameParts[2];
            equivalent = true;
          }
        }
        else
        {
          // 2D ROIs need all axes aligned
          vecY.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
          vecX.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
          crossX.cross(vecX, basisX);
          crossY.cross(vecY, basisY);
          crossZ.cross(vecZ, basisZ);
          if (parallel(crossX) && parallel(crossY) && parallel(crossZ))
          {
            // Parts 3 to 6 are the mean, std, min and max written by storeROI and updateROI,
            // joined with spaces so that convertTo2D can split them.
            label = nameParts[3] + " " + nameParts[4] + " " + nameParts[5] + " " + nameParts[6];
            equivalent = true;
          }
        }
        if (equivalent)
        {
          // Attribute type 8 is the slice that createPlanarViewAttribs writes; a view without it
          // falls back to the view's own Z slice.
          ViewAttrib va = cView3d.getViewAttribute(8, key);
          int slice = (va != null)? va.getIntValue(): view.getSliceZ();
          convertTo2D(key, slice, ca, label);
        }
      }
      else
      if (Constant3D.coronalModule(key))
      {
        // Coronal views are tested like axial ones, with Y as the normal axis and the Y slice as
        // the fallback.
        CubeOrientation.Orientation or = m_Orientation.getOrientation(key);
        Vector3d basisX = or.getBaseVec(CubeOrientation.DIR_X);
        Vector3d basisY = or.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d basisZ = or.getBaseVec(CubeOrientation.DIR_Z);
        ca = annots.get(cView3d);
        vecY.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
        equivalent = false;
        if (ca.getType() != 15 && ca.getType() != 16)
        {
          Vector3d center = or.getCenter();
          crossY.cross(vecY, basisY);
          // parallel and on the same slice level
          if (parallel(crossY) && sameLevel(basisY, planePoint, center))
          {
            label = nameParts[2];
            equivalent = true;
          }
        }
        else
        {
          // 2D ROIs need all axes aligned
          vecZ.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
          vecX.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
          crossX.cross(vecX, basisX);
          crossY.cross(vecY, basisY);
          crossZ.cross(vecZ, basisZ);
          if (parallel(crossX) && parallel(crossY) && parallel(crossZ))
          {
            label = nameParts[3] + " " + nameParts[4] + " " + nameParts[5] + " " + nameParts[6];
            equivalent = true;
          }
        }
        if (equivalent)
        {
          ViewAttrib va = cView3d.getViewAttribute(8, key);
          int slice = (va != null)? va.getIntValue(): view.getSliceY();
          convertTo2D(key, slice, ca, label);
        }
      }
      else
      if (Constant3D.sagittalModule(key))
      {
        // Sagittal views use X as the normal axis and the X slice as the fallback.
        CubeOrientation.Orientation or = m_Orientation.getOrientation(key);
        Vector3d basisX = or.getBaseVec(CubeOrientation.DIR_X);
        Vector3d basisY = or.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d basisZ = or.getBaseVec(CubeOrientation.DIR_Z);
        ca = annots.get(cView3d);
        vecX.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
        equivalent = false;
        if (ca.getType() != 15 && ca.getType() != 16)
        {
          Vector3d center = or.getCenter();
          crossX.cross(vecX, basisX);
          // parallel and on the same slice level
          if (parallel(crossX) && sameLevel(basisX, planePoint, center))
          {
            label = nameParts[2];
            equivalent = true;
          }
        }
        else
        {
          // 2D ROIs need all axes aligned
          vecY.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
          vecZ.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
          crossX.cross(vecX, basisX);
          crossY.cross(vecY, basisY);
          crossZ.cross(vecZ, basisZ);
          if (parallel(crossX) && parallel(crossY) && parallel(crossZ))
          {
            label = nameParts[3] + " " + nameParts[4] + " " + nameParts[5] + " " + nameParts[6];
            equivalent = true;
          }
        }
        if (equivalent)
        {
          ViewAttrib va = cView3d.getViewAttribute(8, key);
          int slice = (va != null)? va.getIntValue(): view.getSliceX();
          convertTo2D(key, slice, ca, label);
        }
      }
    }
  }

  /**
   Goes thru all the 3D ROIs and requests them to update the 3D-views they may be in.
   **/

  protected void refresh3DROIs()
  {
    for (ROI3D roi: m_3DROIs)
    {
      roi.viewPointChanged();
    }
  }

  /**
   Goes thru all the annotations of the current image and rebuilds the 3D ROIs,
   loading the region models of region ROIs.
   **/

  protected void update3DROIs()
  {
    // Visible regions start empty; each region annotation below either reuses a model cached in
    // m_AllRegions or grows a new one.
    m_3DROIs = new Vector<ROI3D>();
    m_VisibleRegions = new HashMap<Integer, RegionModel>();
    // Collects the annotation numbers of all region annotations met, used at the end to drop
    // cached models that have no annotation any more.
    Vector<Integer> regionIDs = new Vector<Integer>();

    Hashtable<CView3d, CAnnotation> annots = m_Annotations;
    Enumeration<CView3d> enumAnn = annots.keys();
    CView3d cView3d;

    while (enumAnn.hasMoreElements())
    {
      cView3d = enumAnn.nextElement();
      View3d v3d = cView3d.getView3d();
      String[] nameParts = v3d.getViewName().split(":");
      String key = nameParts[1]; // module key

      // free regions are stored with their own module keys
      boolean isRegion = false;
      // EOX, EOY and EOZ are the keys that growFreeRegion gives free regions drawn in module X, Y
      // or Z.
      if (key.equals("EOX") || key.equals("EOY") || key.equals("EOZ"))
      {
        isRegion = true;
      }

      // Only views of module "E" and the free region keys hold 3D ROIs.
      if (!key.equals("E") && !isRegion) continue;

      CAnnotation ca = annots.get(cView3d);

      int type = ca.getType();
      // The annotation number also serves as the region label and as the cache key.
      int regionLabel = ca.getAnnotationNumber();
      // Annotation types 18, 17, 24, 23 and 25 are mapped to ROI types for ROI3D; 24, 23 and 25
      // are regions and are recorded for pruning.
      int roiType;
      if (type == 18)
      {
        roiType = 9;
      }
      else
      if (type == 17)
      {
        roiType = 10;
      }
      else
      if (type == 24)
      {
        roiType = 11;
        regionIDs.add(new Integer(regionLabel));
      }
      else
      if (type == 23)
      {
        roiType = 12;
        regionIDs.add(new Integer(regionLabel));
      }
      else
      if (type == 25)
      {
        roiType = 14;
        regionIDs.add(new Integer(regionLabel));
      }
      else
      {
        return;
      }
      Vector<Point3d> labelPnts = convertLabels(ca);
      LinkedList ctrlPnts = ca.getVertices();
      ROI3D roi = new ROI3D(m_Stroke, ca.getColor(), true, m_ImageController.getPixelSizeMM(),
        key, roiType, m_Orientation);
      roi.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
      m_ImageController.getSizeZ());

      // Three label points are expected, one for each plane: the first keeps (y, z), the second
      // (x, z) and the third (x, y). Any other count sets no labels.
      if ( (labelPnts != null) && (labelPnts.size() == 3))
      {
        Point3d pnt = labelPnts.get(0);
        Label2D label = new Label2D(Label2D.TEXT, 0, key);
        label.set(pnt.y, pnt.z);

        pnt = labelPnts.get(1);
        Label2D label2 = new Label2D(Label2D.TEXT, 1, key);
        label2.set(pnt.x, pnt.z);
        pnt = labelPnts.get(2);
        Label2D label3 = new Label2D(Label2D.TEXT, 2, key);
        label3.set(pnt.x, pnt.y);

        roi.setLabels(label, label2, label3);
      }
      // With fewer than eight vertices, some entries of the corner array stay null.
      Point3d pnts[] = new Point3d[8];
      AnnotationVertex vertex;
      for (int i=0; i<ctrlPnts.size(); i++)
      {
        vertex = (AnnotationVertex) ctrlPnts.get(i);
        Point3d pnt = new Point3d(vertex.getX()/1000.0, vertex.getY()/1000.0,
                                  vertex.getZ()/1000.0);
        // eight box corners, then the seed point
        if (i < 8)
        {
          pnts[i] = pnt;
        }
        else
        {
          roi.setSeedPoint(pnt);
        }
      }

      roi.setCtrlPoints(pnts);
      roi.updateLabelPositions();
      roi.setAnnotationNumber(regionLabel);
      roi.setEditColor(m_EditColor);
      // Name parts follow update3DROI's layout "id:key:label volume cm³:mean:std:min:max", so
      // parts 3 to 6 are mean, std, min and max.
      roi.setStatistics(Double.valueOf(nameParts[3]), Double.valueOf(nameParts[4]),
        Integer.valueOf(nameParts[5]), Integer.valueOf(nameParts[6]));
      if (roi.regionROI())
      {
        // Region views add part 7 (region volume) and part 8 (RGB colour); seed-grown regions also
        // add parts 9 to 11 for global threshold, local threshold and filter options, which free
        // regions do not have.
        roi.setRegionVolume(Integer.valueOf(nameParts[7]));
        roi.setRegionColor(new Color(Integer.valueOf(nameParts[8]).intValue()));
        if (!isRegion)
        {
           roi.setGlobalThreshold(Integer.valueOf(nameParts[9]));
           roi.setLocalThreshold(Integer.valueOf(nameParts[10]));
           roi.setFilterOptions(Integer.valueOf(nameParts[11]));
        }
        // A fresh cube orientation set to this annotation's view is the frame the region is loaded
        // in.
        CubeOrientation cubeOr = m_ImageController.getNewCubeOrientation(0, false);
        cubeOr.setView(cView3d);
        if (isRegion)
        {
          loadFreeRegion(roi, cubeOr, getFreeRegionPlanes(ca), key);
        }
        else
        {
          loadRegion(roi, cubeOr);
        }
        // The region last grown or stored is activated again after each rebuild.
        if (regionLabel == m_CurrentRegionId)
        {
          roi.setActivated(true);
          m_ActivatedAnnotation = roi;
        }
      }
      m_3DROIs.add(roi);
    }

    // drop models of regions that no longer have an annotation
    if (regionIDs.size() < m_AllRegions.size())
    {
      // The branch runs only when fewer regions were met than models are cached, comparing counts
      // alone; the new map keeps only cached models whose number was met above.
      HashMap<Integer, RegionModel> newModels = new HashMap<Integer, RegionModel>();
      for (Integer regionID: m_AllRegions.keySet())
      {
        if (regionIDs.contains(regionID))
        {
          newModels.put(regionID, m_AllRegions.get(regionID));
        }
      }
      m_AllRegions = newModels;
      fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
    }
  }

  /**
   Is the given cross product (near) zero, i.e. were the crossed vectors parallel?
   @param axis
   @return
   **/

  protected boolean parallel(Vector3d axis)
  {
    // Used on cross products of base vectors: each component must be within 0.005. (0, 0, 1)
    // crossed with (0, 0.004, 1) gives (-0.004, 0, 0), which passes. Opposite vectors also give
    // zero, so a flipped view still counts as parallel.
    boolean point = true;
    double val = Math.abs(axis.x);
    if (val > 0.005) point = false;
    val = Math.abs(axis.y);
    if (point && val > 0.005) point = false;
    val = Math.abs(axis.z);
    if (point && val > 0.005) point = false;
    return point;
  }

  /**
   Do the two points yield the same integer level along the given axis?
   @param axis
   @param point1
   @param point2
   **/

  protected boolean sameLevel(Vector3d axis, Vector3d point1, Vector3d point2)
  {
    // Projects both points on the axis and compares the int casts: levels 5.7 and 5.2 both give 5
    // and match, while 4.9 and 5.1 do not. The cast truncates toward zero, so -0.5 and 0.5 both
    // give 0.
    boolean equal = true;
    double level1 = axis.x * point1.x + axis.y * point1.y + axis.z * point1.z;
    double level2 = axis.x * point2.x + axis.y * point2.y + axis.z * point2.z;
    if ((int)level1 != (int)level2)
    {
      equal = false;
    }
    return equal;
  }

  public Vector<Length2D> getLengths(String moduleKind, int slice)
  {
    // Filters one module's storage by exact slice equality into a new vector that shares the
    // models. The module key must be registered, otherwise the storage lookup gives null.
    Vector v = (Vector) m_LengthStorage.get(moduleKind);
    Vector<Length2D> lengths = new Vector();
    int i;
    Length2D l;
    for (i=0; i<v.size(); i++)
    {
      l = (Length2D) v.get(i);
      if (l.getSlice() == slice)
      {
        lengths.add(l);
      }
    }
    return lengths;
  }

  public Vector<Angle2D> getAngles(String moduleKind, int slice)
  {
    // Same slice filter as getLengths, applied to angles; getTexts and getROIs below work the same
    // way.
    Vector v = (Vector) m_AngleStorage.get(moduleKind);
    Vector<Angle2D> angles = new Vector();
    int i;
    Angle2D a;
    for (i=0; i<v.size(); i++)
    {
      a = (Angle2D) v.get(i);
      if (a.getSlice() == slice)
      {
        angles.add(a);
      }
    }
    return angles;
  }

  public Vector<Text2D> getTexts(String moduleKind, int slice)
  {
    Vector v = (Vector) m_TextStorage.get(moduleKind);
    Vector<Text2D> texts = new Vector();
    int i;
    Text2D t;
    for (i=0; i<v.size(); i++)
    {
      t = (Text2D) v.get(i);
      if (t.getSlice() == slice)
      {
        texts.add(t);
      }
    }
    return texts;
  }

  public Vector<ROI2D> getROIs(String moduleKind, int slice)
  {
    Vector v = (Vector) m_2DROIStorage.get(moduleKind);
    Vector<ROI2D> ROIs = new Vector();
    int i;
    ROI2D r;
    for (i=0; i<v.size(); i++)
    {
      r = (ROI2D) v.get(i);
      if (r.getSlice() == slice)
      {
        ROIs.add(r);
      }
    }
    return ROIs;
  }

  /**
   Stores the currently drawn length as a CAnnotation and an annotation view.
   A length with less than two points is discarded.
   **/

  public void storeLength()
  {
    // Saves the current length once: control points and label positions are converted to volume
    // coordinates, a type-20 CAnnotation is added to the image, and a view named
    // "number:module:<length label> value mm" with planar attributes is added.
    if (m_CurrentLength == null)
    {
      return;
    }
    String moduleKind = m_CurrentLength.getModuleKey();
    // A length with fewer than two points is only removed from storage, and nothing is written.
    if (m_CurrentLength.getCtrlPnts().size() < 2)
    {
      ((Vector) m_LengthStorage.get(moduleKind)).remove(m_CurrentLength);
    }
    else
    if (!m_CurrentLength.stored())
    {
      // When finish() reports true, nothing is written.
      if( m_CurrentLength.finish() )
        return;
      Point3d[] ctrlPnts = convertTo3D(m_CurrentLength.getCtrlPnts(),
                                       m_CurrentLength.getModuleKey(),
                                       m_CurrentLength.getSlice());
      Point3d[] labelPnts = convertTo3D(m_CurrentLength.getLabelPositions(),
                                         m_CurrentLength.getModuleKey(),
                                         m_CurrentLength.getSlice());

      CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
      ca.setColor(m_CurrentLength.getColor());
      addPoints(ca, ctrlPnts);
      addLabels(ca, labelPnts);
      m_ImageController.getCImage().addAnnotation(ca);
      // The annotation number is read after addAnnotation and copied to the model, so that later
      // updates can find its view.
      m_CurrentLength.setAnnotationNumber(ca.getAnnotationNumber());

      // The slice is rounded to the nearest integer for the slice attribute, so 41.6 becomes 42.
      CView3d cv = createCView3d( moduleKind, ca.getAnnotationNumber()+":"+moduleKind+":"+ResImg.L_LENGTH+" "+
        m_CurrentLength.getValue() + " mm",createPlanarViewAttribs( 0, moduleKind, (int) (m_CurrentLength.getSlice()+.5) ));
      m_ImageController.addVoxelCubeView( 0, cv, 4 );

      fireAnnotationChangeEvent( AnnotationChangeEvent.LEGTH_MODEL_CHANGED, moduleKind );
    }
  }

  /**
   * Finds the view whose annotation carries the length's number, rewrites the annotation under the
   * same number and view id with fresh points, and renames that view. Returns without change when
   * no view carries the number.
   */
  public void updateLength(Length2D length2D)
  {
    int id = length2D.getAnnotationNumber();

    CView3d _cv3d = null;
    CAnnotation annotation = null;
    String moduleKind = null;
    int cViewId = 0;

    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        // moduleKind holds the full current view name, which updateView needs in order to find the
        // view to rename.
        moduleKind = _cv3d.getViewName();
        cViewId = _cv3d.getViewID();
        break;
      }
    }
    if( moduleKind == null )
      return;

    String moduleKey = length2D.getModuleKey();
    Point3d[] ctrlPnts = convertTo3D(length2D.getCtrlPnts(), length2D.getModuleKey(), length2D.getSlice());
    Point3d[] labelPnts = convertTo3D(length2D.getLabelPositions(), length2D.getModuleKey(), length2D.getSlice());

    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
    ca.setColor(length2D.getColor());
    ca.setAnnotationNumber(id);
    // Keeping the old view id keeps the rewritten annotation attached to the same view.
    ca.getAnnotation().setViewID( annotation.getAnnotation().getViewID() );

    addPoints(ca, ctrlPnts);
    addLabels(ca, labelPnts);

    m_ImageController.getCImage().updateAnnotation(ca, id);

    updateView( moduleKind, ca.getAnnotationNumber()+":"+moduleKey+":"+ResImg.L_LENGTH+" "+
      length2D.getValue() + " mm", createPlanarViewAttribs( cViewId, moduleKey, (int) (length2D.getSlice()+.5) ));
  }

  /**
   * Same steps as updateLength, with a type-21 annotation and a value ending in a degree sign.
   */
  public void updateAngle(Angle2D angle2D)
  {
    int id = angle2D.getAnnotationNumber();

    CView3d _cv3d = null;
    CAnnotation annotation = null;
    String moduleKind = null;
    int cViewId = 0;

    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        moduleKind = _cv3d.getViewName();
        cViewId = _cv3d.getViewID();
        break;
      }
    }
    if( moduleKind == null )
      return;

    String moduleKey = angle2D.getModuleKey();
    SliceView sv = m_SliceController.getSliceView(moduleKey);
    Point3d[] ctrlPnts = convertTo3D(angle2D.getCtrlPnts(), angle2D.getModuleKey(), angle2D.getSlice());
    Point3d[] labelPnts = convertTo3D(angle2D.getLabelPositions(), angle2D.getModuleKey(), angle2D.getSlice());

    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
    ca.setColor(angle2D.getColor());

    ca.getAnnotation().setViewID( annotation.getAnnotation().getViewID() );
    ca.setAnnotationNumber(id);
    addPoints(ca, ctrlPnts);
    addLabels(ca, labelPnts);
    m_ImageController.getCImage().updateAnnotation(ca, id);

    updateView( moduleKind, id+":"+moduleKey+":"+ResImg3D.L_ANGLE+" "+
        angle2D.getValue()+"\u00b0", createPlanarViewAttribs( cViewId, moduleKey, (int) (angle2D.getSlice()+.5) ));
  }

  /**
   * Saves the current angle once, like storeLength, but with no minimum point count.
   */
  public void storeAngle()
  {
    if (m_CurrentAngle == null)
    {
      return;
    }
    if (!m_CurrentAngle.stored())
    {
      if( m_CurrentAngle.finish() )
        return;
      String moduleKey = m_CurrentAngle.getModuleKey();
      Point3d[] ctrlPnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), moduleKey,
                                       m_CurrentAngle.getSlice());

      Point3d[] labelPnts = convertTo3D(m_CurrentAngle.getLabelPositions(), moduleKey,
                                         m_CurrentAngle.getSlice());
      CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
      ca.setColor(m_CurrentAngle.getColor());
      addPoints(ca, ctrlPnts);
      addLabels(ca, labelPnts);

      m_ImageController.getCImage().addAnnotation(ca);
      int id = ca.getAnnotationNumber();
      m_CurrentAngle.setAnnotationNumber(id);

      CView3d cv = createCView3d( moduleKey, id+":"+moduleKey+":"+ResImg3D.L_ANGLE+" "+
        m_CurrentAngle.getValue()+"\u00b0", createPlanarViewAttribs( 0, moduleKey, (int)(m_CurrentAngle.getSlice()+.5) ));
      m_ImageController.addVoxelCubeView( 0, cv, 4 );

      fireAnnotationChangeEvent( AnnotationChangeEvent.ANGLE_MODEL_CHANGED, moduleKey );
    }
  }

  /**
   * Saves the current text or arrow once: the first control point becomes point 1, the label
   * positions become children, and the view is named "number:module:text".
   */
  public void storeText()
  {
    if (m_CurrentText == null)
    {
      return;
    }
    if (!m_CurrentText.stored())
    {
      Point3d[] ctrlPnts = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(),
        m_CurrentText.getSlice());

      Point3d[] labelPnts = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(),
        m_CurrentText.getSlice());

      // Model type TEXT is written as 11 and every other type as 2, the pair convertTo2D reads
      // back.
      CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(),
        ((m_CurrentText.getType() == Model2D.TEXT)? 11: 2));
      ca.setColor(m_CurrentText.getColor());
      Point3d pnt = ctrlPnts[0];
      ca.setPoint1((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
                   (int)(pnt.z*1000.0 + 0.5));

      addLabels(ca, labelPnts);

      m_ImageController.getCImage().addAnnotation(ca);
      m_CurrentText.setAnnotationNumber(ca.getAnnotationNumber());
      String moduleKey = m_CurrentText.getModuleKey();

      CView3d cv = createCView3d( moduleKey, ca.getAnnotationNumber()+":"+moduleKey+":"+m_CurrentText.getValue(),
        createPlanarViewAttribs( 0, moduleKey, (int) (m_CurrentText.getSlice()+.5) ));
      m_ImageController.addVoxelCubeView( 0, cv, 4 );

      fireAnnotationChangeEvent( AnnotationChangeEvent.TEXT_MODEL_CHANGED, moduleKey );
    }
  }

  /**
   * Rewrites a text or arrow like updateLength, storing the first control point as point 1.
   */
  public void updateText(Text2D text2D)
  {
    int id = text2D.getAnnotationNumber();

    CView3d _cv3d = null;
    CAnnotation annotation = null;
    String moduleKind = null;
    int cViewId = 0;

    Hashtable<CView3d,CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        moduleKind = _cv3d.getViewName();
        cViewId = _cv3d.getViewID();
        break;
      }
    }

    if( moduleKind == null)
      return;

    String moduleKey = text2D.getModuleKey();
    SliceView sv = m_SliceController.getSliceView(moduleKey);
    Point3d[] ctrlPnts = convertTo3D(text2D.getCtrlPnts(), text2D.getModuleKey(), text2D.getSlice());
    Point3d[] labelPnts = convertTo3D(text2D.getLabelPositions(), text2D.getModuleKey(), text2D.getSlice());

    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(),
      ((text2D.getType() == Model2D.TEXT)? 11: 2));
    ca.setColor(text2D.getColor());

    ca.getAnnotation().setViewID( annotation.getAnnotation().getViewID() );
    ca.setAnnotationNumber(id);
    Point3d pnt = ctrlPnts[0];
    ca.setPoint1((int)(pnt.x*1000.0 + 0.5), (int)(pnt.y*1000.0 + 0.5),
      (int)(pnt.z*1000.0 + 0.5));

    addLabels(ca, labelPnts);

    m_ImageController.getCImage().updateAnnotation(ca, id);

    updateView( moduleKind, ca.getAnnotationNumber()+":"+moduleKey+":"+text2D.getValue(),
        createPlanarViewAttribs( cViewId, moduleKey, (int)(text2D.getSlice()+.5 )) );
  }

  /**
   Stores the currently drawn 2D ROI as a CAnnotation and an annotation view.
   **/

  public void storeROI()
  {
    if (m_Current2DROI == null)
    {
      return;
    }
    if (!m_Current2DROI.stored())
    {
      Point3d[] ctrlPnts = convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(),
                                       m_Current2DROI.getSlice());

      Point3d[] labelPnts = convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(),
        m_Current2DROI.getSlice());

      CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(),
        ((m_Current2DROI.getType() == Model2D.SQUARE_ROI)? 16: 15));
      ca.setColor(m_Current2DROI.getColor());
      addPoints(ca, ctrlPnts);
      addLabels(ca, labelPnts);

      m_ImageController.getCImage().addAnnotation(ca);
      m_Current2DROI.setAnnotationNumber(ca.getAnnotationNumber());

      String moduleKey = m_Current2DROI.getModuleKey();
      // The view name carries area, mean, std, min and max separated by ':', so updatePlanarModels
      // can rebuild the statistics from parts 3 to 6 without computing them again.
      CView3d cView3d = createCView3d( moduleKey, ca.getAnnotationNumber()+":"+moduleKey+":"+ResImg.L_ROI+" "+
        m_Current2DROI.getValue() + " mm\u00b2:"+m_Current2DROI.getMean()+":"+m_Current2DROI.getStd()+":"+
        m_Current2DROI.getMin()+":"+m_Current2DROI.getMax(), createPlanarViewAttribs( 0, moduleKey, (int)(m_Current2DROI.getSlice()+.5) ));

      m_ImageController.addVoxelCubeView( 0, cView3d, 4 );

      fireAnnotationChangeEvent( AnnotationChangeEvent.ROI_MODEL_CHANGED, moduleKey );
    }
  }

  /**
   Stores the completed 3D ROI being drawn as a CAnnotation and an annotation view.
     @param key key of the module for the annotation view
   **/

  public void store3DROI(String key)
  {
    if (m_ROI3DinTheMaking == null)
    {
      return;
    }
    if (!m_ROI3DinTheMaking.stored())
    {
      Point3d[] ctrlPnts = m_ROI3DinTheMaking.getCtrlPoints();
      if (!m_ROI3DinTheMaking.done())
      {
        return; // complete ROI has not been drawn yet
      }
      // For 3D ROIs the label positions are already volume points, so unlike the 2D store methods
      // no conversion is needed.
      Point3d[] labelPnts = m_ROI3DinTheMaking.getLabelPosArray();
      // Cube ROIs are written as 18 and all others as 17, the types update3DROIs maps back.
      CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(),
        ((m_ROI3DinTheMaking.getType() == Model2D.CUBE_ROI)? 18: 17) );

      ca.setColor(m_ROI3DinTheMaking.getColor());
      addPoints(ca, ctrlPnts);
      addLabels(ca, labelPnts);

      m_ImageController.getCImage().addAnnotation(ca);
      m_ROI3DinTheMaking.setAnnotationNumber(ca.getAnnotationNumber());
      String moduleKey = m_ROI3DinTheMaking.getModuleKey();

      // The view is created for module key, while the name embeds the ROI's own module key ("E"
      // for ROIs from createNew3DROI); createROI3DViewAttribs adds no slice attribute.
      CView3d cView3d = createCView3d( key, ca.getAnnotationNumber()+":"+moduleKey+":"+ResImg.L_3DROI+" "+
        m_TreeDigitFormat.format(m_ROI3DinTheMaking.getVolume()/1000.0)+ " cm\u00b3:"
        +m_ROI3DinTheMaking.getMean()+":"+m_ROI3DinTheMaking.getStd()+":"+
        m_ROI3DinTheMaking.getMin()+":"+m_ROI3DinTheMaking.getMax(), createROI3DViewAttribs( 0 ));

      m_ImageController.addVoxelCubeView( 0, cView3d, 4 );

      fireAnnotationChangeEvent( AnnotationChangeEvent.ROI_MODEL_3D_CHANGED, moduleKey );
    }
  }

  /**
   Stores a grown free region with its planes as a CAnnotation and an annotation view,
   and registers its region model.
     @param id key of the module for the annotation view
   **/

  public void storeFreeRegion(ROI3D roi, Vector<Vector<Point3d>> planes, String id, RegionModel model)
  {
    Point3d[] ctrlPnts = roi.getCtrlPoints();
    Point3d[] labelPnts = roi.getLabelPosArray();

    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), 25);
    ca.setColor(roi.getColor());
    addPoints(ca, ctrlPnts);
    addLabels(ca, labelPnts);
    // Each plane outline becomes a type-26 child, in the given order, which loadFreeRegion later
    // reads back through getFreeRegionPlanes.
    CAnnotation region;
    for (Vector<Point3d> plane: planes)
    {
      region = new CAnnotation(m_ImageController.getCImage().getImageID(), 26);
      addPoints(region, plane);
      ca.addChild(region);
    }

    m_ImageController.getCImage().addAnnotation(ca);

    roi.setAnnotationNumber(ca.getAnnotationNumber());

    // The new region becomes the current one, so update3DROIs activates it after the next rebuild.
    m_CurrentRegionId = roi.getAnnotationNumber();

    Integer regionKey = new Integer(m_CurrentRegionId);
    model.setId(m_CurrentRegionId);

    // It is registered in both maps so that the next update3DROIs reuses the model instead of
    // growing it again.
    m_AllRegions.put(regionKey, model);
    m_VisibleRegions.put(regionKey, model);

    String moduleKey = roi.getModuleKey();
    CView3d cView3d = createCView3d( id, ca.getAnnotationNumber()+":"+moduleKey+":"+ResImg.L_REGION+" "+
      roi.getValue()+":"+roi.getMean()+":"+roi.getStd()+":"+roi.getMin()+":"+roi.getMax()+":"+
      roi.getRegionVolume() + ":"+roi.getRegionColor().getRGB(), createROI3DViewAttribs( 0 ));

    m_ImageController.addVoxelCubeView( 0, cView3d, 4 );
  }

  public void repaintROI3D()
  {
    fireAnnotationChangeEvent(AnnotationChangeEvent.REPAINT, "E");
  }

  public void setCurrentRegionROI(int id)
  {
    m_CurrentRegionId = id;
  }

  /**
   * Rewrites a 2D ROI like updateLength; the view name keeps the statistics layout of storeROI, so
   * a rebuild reads them from the same parts.
   */
  public void updateROI(ROI2D roi2D)
  {
    int id = roi2D.getAnnotationNumber();
    CView3d _cv3d = null;
    CAnnotation annotation = null;
    String moduleKind = null;
    int cViewId = 0;
    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        moduleKind = _cv3d.getViewName();
        cViewId = _cv3d.getViewID();
        break;
      }
    }
    if (moduleKind == null)
    {
      return;
    }
    String moduleKey = roi2D.getModuleKey();
    Point3d[] ctrlPoints = convertTo3D(roi2D.getCtrlPnts(), roi2D.getModuleKey(), roi2D.getSlice());
    Point3d[] labelPnts = convertTo3D(roi2D.getLabelPositions(), roi2D.getModuleKey(), roi2D.getSlice());
    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(),
      roi2D.getType() == Model2D.SQUARE_ROI ? 16 : 15);
    ca.setColor(roi2D.getColor());
    ca.getAnnotation().setViewID(annotation.getAnnotation().getViewID());
    ca.setAnnotationNumber(id);
    addLabels(ca, labelPnts);
    addPoints(ca, ctrlPoints);
    m_ImageController.getCImage().updateAnnotation(ca, id);
    updateView(moduleKind, ca.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " +
      roi2D.getValue() + " mm\u00b2:" + roi2D.getMean() + ":" + roi2D.getStd() + ":" +
      roi2D.getMin() + ":" + roi2D.getMax(), createPlanarViewAttribs(cViewId, moduleKey, (int) (roi2D.getSlice() + 0.5)));
  }

  /**
   * Rewrites a 3D ROI or region under its annotation number and renames its view. ROI types other
   * than the five handled here, or a number with no view, change nothing.
   */
  public void update3DROI(ROI3D roi)
  {
    int id = roi.getAnnotationNumber();
    CView3d _cv3d = null;
    CAnnotation annotation = null;
    String moduleKind = null;
    int cViewId = 0;
    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        moduleKind = _cv3d.getViewName();
        cViewId = _cv3d.getViewID();
        break;
      }
    }

    if (moduleKind == null)
    {
      return;
    }

    int type;
    // set for free regions, which keep their planes as children
    boolean regionROI = false;
    if (roi.getType() == Model2D.CUBE_ROI)
    {
      type = 18;
    }
    else
    if (roi.getType() == Model2D.SPHERE_ROI)
    {
      type = 17;
    }
    else
    if (roi.getType() == Model2D.CUBE_REGION_ROI)
    {
      type = 24;
    }
    else
    if (roi.getType() == Model2D.SPHERE_REGION_ROI)
    {
      type = 23;
    }
    else
    if (roi.getType() == Model2D.FREE_REGION_ROI)
    {
      type = 25;
      regionROI = true;
    }
    else
    {
      return;
    }

    CAnnotation ca = new CAnnotation(m_ImageController.getCImage().getImageID(), type);
    ca.setColor(roi.getColor());
    ca.getAnnotation().setViewID(annotation.getAnnotation().getViewID());
    ca.setAnnotationNumber(id);
    // Plane outlines are copied from the type-26 children of the stored annotation, not taken from
    // the ROI.
    if (regionROI)
    {
        CAnnotation region;
        for (Vector<Point3d> roiPlane: getFreeRegionPlanes(annotation))
        {
          region = new CAnnotation(m_ImageController.getCImage().getImageID(), 26);
          addPoints(region, roiPlane);
          ca.addChild(region);
        }
    }

    String moduleKey = roi.getModuleKey();
    addPoints(ca, roi.getCtrlPoints());
    // Seed-grown regions append the seed point after the corners; update3DROIs reads any vertex
    // past index 7 as the seed.
    if (!regionROI && roi.regionROI())
    {
      addPoint(ca, roi.getSeedPoint());
    }
    addLabels(ca, roi.getLabelPosArray());
    m_ImageController.getCImage().updateAnnotation(ca, id);

    // A seed-grown region gets a name such as "42:E:<region label> 12.346
    // cm³:mean:std:min:max:volume:rgb:global:local:filter"; free regions stop after rgb, and plain
    // ROIs stop after max.
    String param = ca.getAnnotationNumber() + ":" + moduleKey + ":"
      + (roi.regionROI() ? ResImg.L_REGION : ResImg.L_3DROI)
      + " " + m_TreeDigitFormat.format(roi.getVolume() / 1000.0) + " cm\u00b3:" + roi.getMean()
      + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
    if (roi.regionROI())
    {
      if (regionROI)
      {
        param += ":" + roi.getRegionVolume() + ":" + roi.getRegionColor().getRGB();
      }
      else
      {
        param += ":" + roi.getRegionVolume() + ":" + roi.getRegionColor().getRGB()
               + ":" + roi.getGlobalThreshold() + ":" + roi.getLocalThreshold() + ":"+ roi.getFilterOptions();
      }
    }
    updateView(moduleKind, param, createROI3DViewAttribs(cViewId));
  }

  /**
   On slice changes rebuilds the planar models and refreshes the 3D ROIs; on layout
   changes of explorer or compare views notifies the listeners; on image close
   clears the annotations.
   **/

  @Override
  public void sliceChangePerformed(SliceChangeEvent e)
  {
    int id = e.getID();
    // A turned cube or a reset state changes which views are parallel to each module, so the
    // planar models are rebuilt and the 3D ROIs refreshed.
    if (id == SliceChangeEvent.CUBE_TURNED || id == SliceChangeEvent.DEFAULT_STATE)
    {
      SliceController sc = (SliceController) e.getSource();
      updatePlanarModels();
      refresh3DROIs();
      viewPointChanged();
    }
    else
    if (id == SliceChangeEvent.FOCUS_CHANGE || id == SliceChangeEvent.DISTANCE_CHANGE)
    {
      String UIKey = e.getKey();
      // Focus and distance changes from other UIs are ignored.
      if (Constant3D.keyOfExplorer(UIKey) || Constant3D.keyOfCompare(UIKey))
      {
        viewPointChanged();
      }
    }
    else
    if (id == SliceChangeEvent.CUBE_CLEARED && e.getCubeId() == 0)
    {
      // Only the annotation table is replaced; the storages and region caches keep their content
      // until the next rebuild.
      m_Annotations = new Hashtable<CView3d, CAnnotation>();
    }
  }

  /**
   Fires an event to notify all listeners about changes in annotations.
   @param id event type
     @param key view key for the view that contains annotation being modified.
   **/

  protected void fireAnnotationChangeEvent(int id, String key)
  {
    // Iterates from the last pair, so listeners added later receive the event first, and every
    // listener gets the same event object.
    AnnotationChangeEvent event = new AnnotationChangeEvent(this, id, key);
    Object[] listenerList = m_EventListeners.getListenerList();
    for (int i = listenerList.length - 2; i >= 0; i -= 2)
    {
      if (listenerList[i] == AnnotationChangeListener.class)
      {
        ((AnnotationChangeListener) listenerList[i+1]).annotationChangePerformed(event);
      }
    }
  }

  /**
   Creates a view attribute list for a planar (SAG, COR or AXI) view.
     @param cViewId view ID or zero
   @param key view key for the view for which to create planar view attributes
   @param slice slice for which to create them
   @return list of view attributes: slice, thickness, distance and grid counts.
   **/

  protected LinkedList<ViewAttrib> createPlanarViewAttribs( int cViewId, String key, int slice )
  {
    // Thickness and distance are rounded to five decimals with m_DecimalFormat and parsed back, so
    // 2.5000004 becomes 2.5.
    SliceView sv = m_SliceController.getSliceView(key);
    LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
    attribs.add( createViewAttrib( cViewId, 8, key, slice ));
    attribs.add( createViewAttrib( cViewId, 4, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(key))).doubleValue()));
    attribs.add( createViewAttrib( cViewId, 5, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(key))).doubleValue()));
    attribs.add( createViewAttrib( cViewId, 6, key, sv.getGridPanelCnt() ));
    attribs.add( createViewAttrib( cViewId, 7, key, sv.getGridRowCnt()  ));
    return attribs;
  }

  /**
   Creates a view attribute list for 3D ROIs (attributes for each of the X, Y and Z modules).
     @param cViewId view ID or zero
     @return list of view attributes: thickness, distance and grid counts per module.
   **/

  protected LinkedList<ViewAttrib> createROI3DViewAttribs( int cViewId )
  {
    // Writes four attributes each for X, Y and Z, twelve in total, with no slice attribute.
    LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
    String key;
    key = "X";
    attribs.add( createViewAttrib( cViewId, 4, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(key))).doubleValue()));
    attribs.add( createViewAttrib( cViewId, 5, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(key))).doubleValue()));
    SliceView sv = m_SliceController.getSliceView(key);
    attribs.add( createViewAttrib( cViewId, 6, key, sv.getGridPanelCnt() ));
    attribs.add( createViewAttrib( cViewId, 7, key, sv.getGridRowCnt()  ));
    key = "Y";
    attribs.add( createViewAttrib( cViewId, 4, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(key))).doubleValue()));
    attribs.add( createViewAttrib( cViewId, 5, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(key))).doubleValue()));
    sv = m_SliceController.getSliceView(key);
    attribs.add( createViewAttrib( cViewId, 6, key, sv.getGridPanelCnt() ));
    attribs.add( createViewAttrib( cViewId, 7, key, sv.getGridRowCnt()  ));
    key = "Z";
    attribs.add( createViewAttrib( cViewId, 4, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(key))).doubleValue()));
    attribs.add( createViewAttrib( cViewId, 5, key,
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(key))).doubleValue()));
    sv = m_SliceController.getSliceView(key);
    attribs.add( createViewAttrib( cViewId, 6, key, sv.getGridPanelCnt() ));
    attribs.add( createViewAttrib( cViewId, 7, key, sv.getGridRowCnt()  ));
    return attribs;
  }

  /**
   Creates a new integer valued view attribute.
     @param cViewId view ID or zero
   @param nodeType attribute type
   @param key view key
   @param intVal value
   **/

  protected ViewAttrib createViewAttrib( int cViewId, int nodeType, String key, int intVal )
  {
    // cViewId is 0 for new views and the existing view id for updates.
    ViewAttrib attrib = new ViewAttrib();
    attrib.setViewID( cViewId );
    attrib.setModuleKey( key );
    attrib.setAttribType( nodeType );
    attrib.setIntValue( intVal );
    return attrib;
  }

  /**
   Overloaded version of 'createViewAttrib' for double valued view attributes.
   @param nodeType
   @param key
   @param doubleVal
   **/

  protected ViewAttrib createViewAttrib( int cViewId, int nodeType, String key, double doubleVal )
  {
    ViewAttrib attrib = new ViewAttrib();
    attrib.setViewID( cViewId );
    attrib.setModuleKey( key );
    attrib.setAttribType( nodeType );
    attrib.setDoubleValue( doubleVal );
    return attrib;
  }

  /**
   Overloaded version of 'createViewAttrib' for String valued view attributes.
   @param nodeType
   @param key
   @param strVal
   **/

  protected ViewAttrib createViewAttrib( int cViewId, int nodeType, String key, String strVal )
  {
    ViewAttrib attrib = new ViewAttrib();
    attrib.setViewID( cViewId );
    attrib.setModuleKey( key );
    attrib.setAttribType( nodeType );
    attrib.setStringValue( strVal );
    return attrib;
  }

  /**
   Creates a new annotation view for the given module from the organized view of the orientation,
   with the current slices and the given view attributes.
     Note that 'viewName' here always contains the full name, i.e., "annotId:moduleKey:annoName:values"
   **/

  protected CView3d createCView3d( String moduleKey, String viewName, LinkedList<ViewAttrib> viewAttribs )
  {
    // m_Orientation has to be a CrossCubeOrientation, otherwise this cast throws.
    CrossCubeOrientation cco = (CrossCubeOrientation)m_Orientation;
    CView3d cv = cco.getOrganizedView(moduleKey);
    // Current slices are rounded to the nearest integer.
    cv.setSliceX( (int) (m_SliceController.getCurrentSlice("X") + 0.5));
    cv.setSliceY( (int) (m_SliceController.getCurrentSlice("Y") + 0.5));
    cv.setSliceZ( (int) (m_SliceController.getCurrentSlice("Z") + 0.5));

    LinkedList<ViewAttrib> viewAttributes = cv.getViewAttributes();
    if (viewAttributes != null)
    {
      // The view's existing attributes are appended to the given list itself, after the new ones,
      // and that list then becomes the view's attribute list.
      viewAttribs.addAll(viewAttributes);
    }

    cv.setViewName(viewName);
    // Type 4 is the type updateView looks for when it renames a view.
    cv.setViewType(4);

    cv.setViewAttributes(viewAttribs);

    return cv;
  }

  /**
   Gets the annotation view based on the annotation number.
   @param annotNumber
   **/

  public CView3d getView(int annotNumber)
  {
    // Linear scan; when several views carry the number, the first one met in Hashtable order is
    // returned.
    CView3d cv3d = null;
    for (Enumeration<CView3d> views = m_Annotations.keys(); views.hasMoreElements();)
    {
      cv3d = views.nextElement();
      CAnnotation cAnot = m_Annotations.get(cv3d);
      if (cAnot.getAnnotationNumber() == annotNumber)
      {
        return cv3d;
      }
    }
    return null;
  }

  /**
   Renames the annotation view named oldName, replaces its view attributes and stores the views
   through the image controller.
   @param oldName name to identify the annotation view, including annotId:moduleKey: etc...
    @param newName new name for the annotation view
   @param viewAttribs view attributes
   **/

  public void updateView( String oldName, String newName, LinkedList<ViewAttrib> viewAttribs)
  {
    // Without an image, nothing is changed or stored.
    if (!m_ImageController.imageAvailable())
    {
      return;
    }
    LinkedList<CView3d> cViews = m_ImageController.getViews(false);
    CView3d v3d;
    for (ListIterator li = cViews.listIterator(); li.hasNext(); )
    {
      v3d = (CView3d)li.next();
      // Only the first type-4 view whose name equals oldName exactly is changed, so any difference
      // in the name means no match.
      if( v3d.getViewName().equals(oldName) && v3d.getViewType() == 4)
      {
        v3d.setViewName(newName);
        v3d.setViewAttributes(viewAttribs);

        // Subviews of type 13 are removed unless attribute 56 is set, and the Z slice then follows
        // the slice attribute 8.
        if (v3d.hasSubView(13) && v3d.getViewAttribute(56)==null)
        {
          v3d.deleteSubViews(13);
          ViewAttrib viewAttrib = v3d.getViewAttribute(8);
          if (viewAttrib != null)
          {
            v3d.setSliceZ(viewAttrib.getIntValue());
          }
        }
        break;
      }
    }
    // All views are stored, even when no name matched.
    m_ImageController.storeViews( 0, cViews, true );
  }

  /**
   Fires a model reset event for this controller's UI.
   **/

  public void regenerate()
  {
    fireAnnotationChangeEvent( AnnotationChangeEvent.REGENERATE, m_UIKey );
  }

  /**
   Grows a region from the seed point of the given region-flagged 3D ROI.
     @param growRoi ROI initiating the grow
   **/

  public void growRegion(ROI3D growRoi)
  {
    // Looks up the ROI's view to orient the grow; without a matching view, the fresh orientation
    // is used unchanged.
    long time = System.nanoTime();
    int id = growRoi.getAnnotationNumber();

    CubeOrientation cubeOr = m_ImageController.getNewCubeOrientation(0, false);

    CView3d _cv3d;
    CAnnotation annotation;
    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        cubeOr.setView(_cv3d);
        break;
      }
    }

    RegionModel model = new RegionModel(growRoi);
    growRoi.toRegion();
    RegionGrow grower = new RegionGrow(m_ImageController);
    grower.growFromSeedPoint(model, growRoi, cubeOr);
    System.out.println("Alloc + Grow time:" + (float) ((System.nanoTime() - time) / 1E06) + " us");
    // The region becomes current and is cached in both maps before update3DROI rewrites the
    // annotation with the seed and region fields.
    m_CurrentRegionId = id;

    Integer regionKey = new Integer(m_CurrentRegionId);

    model.setId(m_CurrentRegionId);
    m_AllRegions.put(regionKey, model);
    m_VisibleRegions.put(regionKey, model);

    update3DROI(growRoi);
    fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
  }

  /**
   * Grows from the stored planes in the free region module, then clears them so a new free region
   * can start in any module.
   */
  public void growCurrentFreeRegion()
  {
    if (m_CurrentFreeRegionModule == null)
    {
      return;
    }
    growFreeRegion(m_FreeRegionPlanes, m_CurrentFreeRegionModule, m_Orientation);
    m_FreeRegionPlanes.clear();
    fireAnnotationChangeEvent(AnnotationChangeEvent.MODEL_CHANGED, m_CurrentFreeRegionModule);
    m_CurrentFreeRegionModule = null;
  }

  /**
   Grows a free 3D region from at least two closed outlines drawn in 2D planes.
     @param freeRegionVectors outlines by slice
     @param module X, Y or Z
     @param cubeOr cube orientation
   **/

  public void growFreeRegion(HashMap<Integer, FreeROI2D> freeRegionVectors, String module, CubeOrientation cubeOr)
  {
    // At least two planes are needed; with fewer, or with no module, the method returns without
    // change.
    if (freeRegionVectors.size() < 2 || (module == null))
    {
      return;
    }

    long time = System.nanoTime();
    int minX, maxX, minY, maxY, minZ, maxZ;
    int firstX = 0, firstY = 0, firstZ = 0;
    double xDim = 0;
    double yDim = 0;
    double zDim = 0;
    boolean first = true;
    FreeROI2D roi;
    Vector<Point3d> startVector;
    Vector<Vector<Point3d>> planes = new Vector<Vector<Point3d>>();
    // control point outlines, used for storing the annotation
    Vector<Vector<Point3d>> ctrlPointPlanes = new Vector<Vector<Point3d>>();
    // planes are handled in slice order
    List<Integer> n = new ArrayList<Integer>(freeRegionVectors.keySet());
    Collections.sort(n);
    for (Integer key : n)
    {
      roi = freeRegionVectors.get(key);
      startVector = roi.getPoints();
      Vector ctrlPoints = roi.getCtrlPnts();
      planes.add(startVector);
      ctrlPointPlanes.add(ctrlPoints);

      // Each plane's extent is widened by one voxel on every side and merged into one box:
      // outlines spanning x 5 to 15 and 8 to 20 give firstX 4 and xDim 21.
      minX = roi.getMinX() - 1;
      maxX = roi.getMaxX() + 1;
      minY = roi.getMinY() - 1;
      maxY = roi.getMaxY() + 1;
      minZ = roi.getMinZ() - 1;
      maxZ = roi.getMaxZ() + 1;

      if (first)
      {
        firstX = minX;
        firstY = minY;
        firstZ = minZ;
        xDim = maxX;
        yDim = maxY;
        zDim = maxZ;
        first = false;
      }
      if (minX < firstX)
      {
        firstX = minX;
      }
      if (maxX > xDim)
      {
        xDim = maxX;
      }

      if (minY < firstY)
      {
        firstY = minY;
      }
      if (maxY > yDim)
      {
        yDim = maxY;
      }

      if (minZ < firstZ)
      {
        firstZ = minZ;
      }
      if (maxZ > zDim)
      {
        zDim = maxZ;
      }
    }
    // Outline points are shifted by firstX + 1, the smallest unwidened extent, so with firstX 4 a
    // point at x 5 moves to 0.
    Point3d cornerPoint = new Point3d(firstX + 1.0, firstY + 1.0, firstZ + 1.0);

    // outlines relative to the bounding box corner
    for (Vector<Point3d> plane: planes)
    {
      for (Point3d pnt3D: plane)
      {
        pnt3D.sub(cornerPoint);
      }
    }

    Point3d[] ctrlPnts = new Point3d[8];
    Point3d[] boxPnts = new Point3d[8];
    // Box size in plane coordinates; with firstX 4 and xDim 21, the X size is 17.
    Point3d boxSize = new Point3d(xDim - firstX, yDim - firstY, zDim - firstZ);
    Color color;
    String key;
    // bounding box corners in volume coordinates
    if (module.equals("Z"))
    {
      // For Z, plane coordinates are already volume (x, y, z); for Y, a plane point (x, y, z) sits
      // at (x, z, y), and for X at (z, x, y). Each module gets its own region colour and the key
      // EOZ, EOY or EOX that update3DROIs recognises.
      ctrlPnts[0] = new Point3d(firstX, firstY, firstZ);
      ctrlPnts[1] = new Point3d(xDim, firstY, firstZ);
      ctrlPnts[2] = new Point3d(xDim, yDim, firstZ);
      ctrlPnts[3] = new Point3d(firstX, yDim, firstZ);
      ctrlPnts[4] = new Point3d(xDim, firstY, zDim);
      ctrlPnts[5] = new Point3d(firstX, firstY, zDim);
      ctrlPnts[6] = new Point3d(firstX, yDim, zDim);
      ctrlPnts[7] = new Point3d(xDim, yDim, zDim);
      color = Color.BLUE;
      key = "EOZ";
    }
    else
    if (module.equals("Y"))
    {
      ctrlPnts[0] = new Point3d(firstX, firstZ, firstY);
      ctrlPnts[1] = new Point3d(xDim, firstZ, firstY);
      ctrlPnts[2] = new Point3d(xDim, zDim, firstY);
      ctrlPnts[3] = new Point3d(firstX, zDim, firstY);
      ctrlPnts[4] = new Point3d(xDim, firstZ, yDim);
      ctrlPnts[5] = new Point3d(firstX, firstZ, yDim);
      ctrlPnts[6] = new Point3d(firstX, zDim, yDim);
      ctrlPnts[7] = new Point3d(xDim, zDim, yDim);
      color = Color.GREEN;
      key = "EOY";
    }
    else
    {
      if (!module.equals("X"))
      {
        // Modules other than X, Y and Z stop here without growing.
        System.out.println("Veird module. Throw not supported exception...");
        return;
      }
      ctrlPnts[0] = new Point3d(firstZ, firstX, firstY);
      ctrlPnts[1] = new Point3d(zDim, firstX, firstY);
      ctrlPnts[2] = new Point3d(zDim, xDim, firstY);
      ctrlPnts[3] = new Point3d(firstZ, xDim, firstY);
      ctrlPnts[4] = new Point3d(zDim, firstX, yDim);
      ctrlPnts[5] = new Point3d(firstZ, firstX, yDim);
      ctrlPnts[6] = new Point3d(firstZ, xDim, yDim);
      ctrlPnts[7] = new Point3d(zDim, xDim, yDim);
      color = Color.RED;
      key = "EOX";
    }

    boxPnts[0] = new Point3d(firstX, firstY, firstZ);
    boxPnts[1] = new Point3d(xDim, firstY, firstZ);
    boxPnts[2] = new Point3d(xDim, yDim, firstZ);
    boxPnts[3] = new Point3d(firstX, yDim, firstZ);
    boxPnts[4] = new Point3d(xDim, firstY, zDim);
    boxPnts[5] = new Point3d(firstX, firstY, zDim);
    boxPnts[6] = new Point3d(firstX, yDim, zDim);
    boxPnts[7] = new Point3d(xDim, yDim, zDim);

    // The ROI type passed here is 14, the value update3DROIs uses for type-25 annotations.
    ROI3D roi3D = new ROI3D(m_Stroke, m_CubeColor, true, m_ImageController.getPixelSizeMM(), key, 14, cubeOr);
    roi3D.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
                            m_ImageController.getSizeZ());

    // When the orientation is rotated, the corners are rotated with the module's matrix.
    if (cubeOr.rotationSet())
    {
      Point3d rotPnts[] = new Point3d[8];
      RotationMatrix matrix = cubeOr.getRotationMatrix(module);
      for (int i = 0; i < ctrlPnts.length; i++)
      {
        rotPnts[i] = matrix.rotatePnt(ctrlPnts[i]);
      }
      roi3D.setCtrlPoints(rotPnts);
    }
    else
    {
      roi3D.setCtrlPoints(ctrlPnts);
    }

    roi3D.updateLabelPositions();

    roi3D.setEditColor(m_EditColor);
    // Statistics are computed over the box and passed in index order 0, 3, 1, 2, the argument
    // positions where update3DROIs passes mean, std, min and max.
    double[] statistics = m_ImageController.getCubicalHU(roi3D.getCornerPoint(), roi3D.getXVec(),
      roi3D.getYVec(), roi3D.getZVec(), roi3D.getXDim(), roi3D.getYDim(), roi3D.getZDim(), false);
    roi3D.setStatistics(statistics[0], statistics[3], (int) statistics[1], (int) statistics[2]);
    roi3D.setRegionColor(color);
    RegionModel model = new RegionModel(roi3D);

    RegionGrow grower = new RegionGrow(m_ImageController);
    // The grow uses the shifted dense outlines, while the stored annotation keeps the
    // control-point outlines, which loadFreeRegion later turns back into splines.
    grower.growFromPlanesRegion(model, roi3D, boxSize, cubeOr, planes, module);

    System.out.println("Alloc + Grow time:" + (float) ((System.nanoTime() - time) / 1E06) + " us");

    // storeFreeRegion writes the annotation and the view under the module key and caches the
    // model.
    storeFreeRegion(roi3D, ctrlPointPlanes, module, model);
    fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
  }

  /**
   * Works like growRegion, but any cached model for the number is removed first, so the regrown
   * model replaces it in both maps.
   */
  public void redoRegion(ROI3D growRoi)
  {
    long time = System.nanoTime();
    int id = growRoi.getAnnotationNumber();
    Integer key = new Integer(id);
    CubeOrientation cubeOr = m_ImageController.getNewCubeOrientation(0, false);
    CView3d _cv3d;
    CAnnotation annotation;
    Hashtable<CView3d, CAnnotation> annotations = m_Annotations;
    Enumeration<CView3d> enumViews = m_Annotations.keys();
    while (enumViews.hasMoreElements())
    {
      _cv3d = enumViews.nextElement();
      annotation = annotations.get(_cv3d);

      if (annotation.getAnnotationNumber() == id)
      {
        cubeOr.setView(_cv3d);
        break;
      }
    }
    if (m_AllRegions.containsKey(key))
    {
      m_AllRegions.remove(key);
      m_VisibleRegions.remove(key);
    }

    RegionModel model = new RegionModel(growRoi);
    growRoi.toRegion();
    RegionGrow grower = new RegionGrow(m_ImageController);
    grower.growFromSeedPoint(model, growRoi, cubeOr);

    System.out.println("Alloc + Grow time:" + (float) ((System.nanoTime() - time) / 1E06) + " us");
    m_CurrentRegionId = id;
    model.setId(m_CurrentRegionId);

    m_AllRegions.put(key, model);
    m_VisibleRegions.put(key, model);

    update3DROI(growRoi);
    fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
  }

  /**
   * Does nothing when the region is already visible in this rebuild. A cached model is reused,
   * with the ROI's current colour, unless changed(roi) reports a difference; a changed or uncached
   * region is grown from its seed point.
   */
  private void loadRegion(ROI3D roi, CubeOrientation cubeOr)
  {
    int id = roi.getAnnotationNumber();
    Integer key = new Integer(id);
    boolean toGrow = false;
    if (!m_VisibleRegions.containsKey(key))
    {
      if (m_AllRegions.containsKey(key))
      {
        RegionModel oldModel = m_AllRegions.get(key);
        if (oldModel.changed(roi))
        {
          toGrow = true;
          m_AllRegions.remove(key);
        }
        else
        {
          oldModel.setColor(roi.getRegionColor());
          m_VisibleRegions.put(key, oldModel);
        }
      }
      else
      {
        toGrow = true;
      }
      if (toGrow)
      {
        // A failed grow is logged with the ROI's corners and seed, and no model is stored, so the
        // region stays hidden and is grown again on the next rebuild.
        try
        {
          RegionModel model = new RegionModel(roi);
          long time = System.nanoTime();

          RegionGrow grower = new RegionGrow(m_ImageController);
          grower.growFromSeedPoint(model, roi, cubeOr);

          System.out.println("Alloc + Grow time:" + (float) ((System.nanoTime() - time) / 1E06) + " us");
          model.setId(id);
          m_AllRegions.put(key, model);
          m_VisibleRegions.put(key, model);
          fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
        }
        catch (Exception e)
        {
          System.err.println("Failed to load region with id "+roi.getId()+" vertices:");
          for (Point3d pnt: roi.getCtrlPoints())
          {
            System.err.println(pnt);
          }
          System.err.println("Seed point:\n"+roi.getSeedPoint());
        }
      }
    }
  }

  /**
   * A cached free region is reused without any change check; otherwise the outlines are rebuilt
   * from the stored planes and the region is grown again.
   */
  private void loadFreeRegion(ROI3D roi, CubeOrientation cubeOr, Vector<Vector<Point3d>> planes, String mainKey)
  {
    int id = roi.getAnnotationNumber();
    Integer key = new Integer(id);
    boolean toGrow = false;
    if (!m_VisibleRegions.containsKey(key))
    {
      if (m_AllRegions.containsKey(key))
      {
        RegionModel oldModel = m_AllRegions.get(key);
        oldModel.setColor(roi.getRegionColor());
        m_VisibleRegions.put(key, oldModel);
      }
      else
      {
        toGrow = true;
      }
      if (toGrow)
      {
        RegionModel model = new RegionModel(roi);

        // Box sizes are reordered into the drawing plane's axes, (y, z, x) for X, (x, z, y) for Y
        // and unchanged for Z; cornerPoint receives these sizes, and the unrotated first corner
        // plus one gives the same shift that growFreeRegion subtracted.
        double width = roi.getXDim();
        double height = roi.getYDim();
        double depth = roi.getZDim();
        // box size and corner in the drawing plane's coordinates
        Point3d cornerPoint = new Point3d();
        Point3d cornerPoint2D = new Point3d();
        String roiKey = null;
        if (mainKey.equals("EOX") || mainKey.equals("X"))
        {
          roiKey = "X";
          cornerPoint.set(height, depth, width);
          Point3d corner = cubeOr.getRotationMatrix(roiKey).unrotatePnt(roi.getCtrlPoints()[0]);
          cornerPoint2D.set(corner.y + 1.0, corner.z + 1.0, corner.x + 1.0);
        }
        else
        if (mainKey.equals("EOY") || mainKey.equals("Y"))
        {
          roiKey = "Y";
          cornerPoint.set(width, depth, height);
          Point3d corner = cubeOr.getRotationMatrix(roiKey).unrotatePnt(roi.getCtrlPoints()[0]);
          cornerPoint2D.set(corner.x + 1.0, corner.z + 1.0, corner.y + 1.0);
        }
        else
        if (mainKey.equals("EOZ") || mainKey.equals("Z"))
        {
          roiKey = "Z";
          cornerPoint.set(width, height, depth);
          Point3d corner = cubeOr.getRotationMatrix(roiKey).unrotatePnt(roi.getCtrlPoints()[0]);
          cornerPoint2D.set(corner.x + 1.0, corner.y + 1.0, corner.z + 1.0);
        }

        Vector<Vector<Point3d>> pntPlanes = new Vector<Vector<Point3d>>();

        Vector<Point3d> spline;
        for (Vector<Point3d> plane: planes)
        {
          // Outlines with one point or none are skipped; the others are densified with a
          // Catmull-Rom spline before they are shifted.
          if (plane.size() > 1)
          {
            spline = SplineFactory.createCatmullRom(plane, 30);
            for (Point3d pnt: spline)
            {
              pnt.sub(cornerPoint2D);
            }
            pntPlanes.add(spline);
          }
        }

        // At least two usable outlines are needed, as in growFreeRegion; otherwise a message is
        // printed and the region stays without a model.
        if (pntPlanes.size() > 1)
        {
          long time = System.nanoTime();
          RegionGrow grower = new RegionGrow(m_ImageController);
          grower.growFromPlanesRegion(model, roi, cornerPoint, cubeOr, pntPlanes, roiKey);
          System.out.println("Alloc + Grow time:" + (float) ((System.nanoTime() - time) / 1E06) + " us");
          model.setId(id);
          m_AllRegions.put(key, model);
          m_VisibleRegions.put(key, model);
          fireAnnotationChangeEvent(AnnotationChangeEvent.REGION_MODEL_CHANGED, "E");
        }
        else
        {
          System.out.println("Failed to load free region with annotation number " + id);
        }
      }
    }
  }

  /**
   Fills the region model with a box-shaped placeholder blob with a 5 voxel border
   and an empty corner.
   **/

  private void createRectangularSpeudoBlob(RegionModel rm, int xDim, int yDim, int zDim)
  {
    // Voxel (x, y, z) is bit (x + y·xDim + z·xDim·yDim) % 8 of byte index / 8, so index 19 is bit
    // 3 of byte 2. The byte count rounds up: 10·10·3 = 300 bits need 38 bytes.
    int totalBits = xDim * yDim * zDim;
    int totalBytes = (totalBits / 8);
    if (totalBits % 8 != 0)
    {
      totalBytes++;
    }
    int xInd = 0, yInd = 0, zInd = 0;
    int byteIndex = 0, bitNumber = 0;
    int border = 5;

    // The render blob holds one short per voxel, indexed [z][x + y·xDim], with 1 inside and 0
    // outside.
    short[][] rendBlob = new short[zDim][xDim * yDim];
    byte[] blob = new byte[totalBytes];

    for (xInd = 0; xInd < xDim; xInd++)
    {
      for (yInd = 0; yInd < yDim; yInd++)
      {
        for (zInd = 0; zInd < zDim; zInd++)
        {
          byteIndex = (xInd + yInd * xDim + zInd * xDim * yDim) / 8;
          bitNumber = (xInd + yInd * xDim + zInd * xDim * yDim) % 8;

          // Voxels whose three indices are all below 20 form the empty corner.
          if (xInd < border * 4 && yInd < border * 4 && zInd < border * 4)
          {
            blob[byteIndex] &= 0xFF ^ (1 << bitNumber);
            rendBlob[zInd][xInd + yInd * xDim] = 0;
          }
          else if (xInd > (xDim - border) || yInd > (yDim - border) || zInd > (zDim - border))
          {
            // Indices above dim − 5 are cleared; with dim 30 that is 26 to 29.
            blob[byteIndex] &= 0xFF ^ (1 << bitNumber);
            rendBlob[zInd][xInd + yInd * xDim] = 0;
          }
          else if (xInd < border || yInd < border || zInd < border)
          {
            // Indices below 5 form the lower border.
            blob[byteIndex] &= 0xFF ^ (1 << bitNumber);
            rendBlob[zInd][xInd + yInd * xDim] = 0;
          }
          else
          {
            blob[byteIndex] |= 1 << bitNumber;
            rendBlob[zInd][xInd + yInd * xDim] = 1;
          }
        }
      }
    }

    rm.setRegionBlob(blob);
    rm.setRendRegionBlob(rendBlob);
  }

  private void createEllipsoidalSpeudoBlob(RegionModel rm, int xDim, int yDim, int zDim)
  {
    int totalBits = xDim * yDim * zDim;
    int totalBytes = (totalBits / 8);
    if (totalBits % 8 != 0)
    {
      totalBytes++;
    }
    int xInd = 0, yInd = 0, zInd = 0;
    int byteIndex = 0, bitNumber = 0;
    int border = 5;

    short[][] rendBlob = new short[zDim][xDim * yDim];
    byte[] blob = new byte[totalBytes];

    // Semi-axes are half of each size minus the border, using integer division: xDim 30 gives a =
    // 10 and a² = 100.
    double a = (xDim / 2 - border);
    double b = (yDim / 2 - border);
    double c = (zDim / 2 - border);
    a = a * a;
    b = b * b;
    c = c * c;
    double x2 = 0, y2 = 0, z2 = 0;
    for (xInd = 0; xInd < xDim; xInd++)
    {
      for (yInd = 0; yInd < yDim; yInd++)
      {
        for (zInd = 0; zInd < zDim; zInd++)
        {
          byteIndex = (xInd + yInd * xDim + zInd * xDim * yDim) / 8;
          bitNumber = (xInd + yInd * xDim + zInd * xDim * yDim) % 8;
          x2 = (xInd - xDim / 2) * (xInd - xDim / 2);
          y2 = (yInd - yDim / 2) * (yInd - yDim / 2);
          z2 = (zInd - zDim / 2) * (zInd - zDim / 2);
          // A voxel is inside when the sum of squared offset over squared semi-axis is at most 1,
          // measured from the integer centre; with all squared semi-axes 100, offset (6, 6, 6)
          // gives 1.08 and lies outside.
          if ((x2 / a + y2 / b + z2 / c) > 1)
          {
            blob[byteIndex] &= 0xFF ^ (1 << bitNumber);

            // The render blob is filled with z reversed, unlike the bit blob.
            rendBlob[zDim - zInd - 1][xInd + yInd * xDim] = 0;
          }
          else
          {
            blob[byteIndex] |= 1 << bitNumber;
            rendBlob[zDim - zInd - 1][xInd + yInd * xDim] = 1;
          }
        }
      }
    }

    rm.setRegionBlob(blob);
    rm.setRendRegionBlob(rendBlob);
  }

  /**
   Creates the 2D projections of all visible regions for the given direction and slice.
   **/

  public Vector<Region2D> get2DProjection(CubeOrientation cubeOr, Object key, int slice)
  {
    // Only models visible after the last rebuild are projected; null models and null projections
    // are skipped, and the order follows the HashMap.
    Vector<Region2D> region2Ds = new Vector<Region2D>();
    Region2D region2D;

    for (Integer label: m_VisibleRegions.keySet())
    {
      RegionModel model = m_VisibleRegions.get(label);

      if (model != null)
      {
        region2D = model.get2DProjection(cubeOr, key, slice);
        if (region2D != null)
        {
          region2Ds.add(region2D);
        }
      }
    }
    return region2Ds;
  }

  /**
   * Returns the live cache map, not a copy.
   */
  public HashMap<Integer, RegionModel> getAllRegions()
  {
    return m_AllRegions;
  }
}
