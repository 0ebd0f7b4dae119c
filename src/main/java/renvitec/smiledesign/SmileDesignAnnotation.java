/*
 * Converts the smile-design model objects to and from CAnnotation records and back. The model
 * objects are a teeth holder with its teeth, a smile area, and the intra and face layer images.
 * Each value is written as a typed AnnotationVertex: doubles are scaled by ANNO_SCALE into int X
 * and Y, and the vertex type says which field it is. The create methods build new annotations, and
 * the set methods rewrite a held annotation in place. The FromAnnotation readers scan vertices
 * with a switch on the type and return null when the data cannot form a usable object. The update
 * methods flag the old annotation deleted and attach a new one, and sanityCheck flags annotations
 * with a wrong image id and duplicates of each type.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.ColorSelectionStripe;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.AnnotationVertex;

 // SmileDesign Annotation code for SmileArea + Shape, Teeth+Shape, Transparency
public class SmileDesignAnnotation {

	/**
	 * Fixed-point factor: a double is multiplied by it and cast to int when written, and divided
	 * by it when read, so three decimals survive and the rest is truncated toward zero. For
	 * example, a caliber of 1.2345 is stored as 1234 and read back as 1.234. A product beyond the
	 * int range saturates at Integer.MAX_VALUE or MIN_VALUE through Java's narrowing cast.
	 */
	public static final double	ANNO_SCALE				= 1000.0;
	/**
	 * Vertex type codes: each writer tags every vertex with one of these, and the readers' switch
	 * statements dispatch on them. A code must keep its value for annotations written earlier to
	 * stay readable. The same code is shared by tooth, holder, smile area, intra and face
	 * annotations, and its meaning depends on the annotation type.
	 */
	public static final int		VERTEX_TYPE_CALIBER		= 10;
	public static final int		VERTEX_TYPE_TRANSPARENCY = 11;
	public static final int		VERTEX_TYPE_STROKE		= 12;
	public static final int		VERTEX_TYPE_SCALE		= 13;
	public static final int 	VERTEX_TYPE_LOCATION 	= 14;
	public static final int 	VERTEX_TYPE_CONTROL_POINT = 15;
	public static final int 	VERTEX_TYPE_OFFSET 		= 16;
	public static final int 	VERTEXT_TYPE_SPLINE_POINT	= 17;
	public static final int 	VERTEXT_TYPE_VISIBLE = 18;
	public static final int 	VERTEXT_TYPE_LEFT_POINT	= 19;
	public static final int 	VERTEXT_TYPE_MIDDLE_POINT	= 20;
	public static final int 	VERTEXT_TYPE_RIGHT_POINT	= 21;
	public static final int 	VERTEXT_TYPE_POSITION = 22;
	public static final int 	VERTEX_TYPE_ROT_ANGLE = 23;  // Angle of DentalStructure in Radian
	public static final int 	VERTEX_TYPE_COLOR2 = 24;     // aka Outline Color of Teeth OutlineShape
	public static final int 	VERTEX_TYPE_ROT_POINT = 25;
	public static final int 	VERTEX_TYPE_SIM_TRANSPARENCY = 26;
	public static final int 	VERTEX_TYPE_SIM_TEMP = 27;
	
	/**
	 * Gates only the extra diagnostic output; the other println calls in this class run
	 * regardless.
	 */
	private static boolean isDebug = false;

	/**
	 * Returns the list itself, or for null the shared immutable Collections.EMPTY_LIST. Callers
	 * may only iterate the result, because add or remove on the empty list throws
	 * UnsupportedOperationException.
	 */
	public static List safe(List other) {
		return other == null ? Collections.EMPTY_LIST : other;
	}
	
	/**
	 * Builds a new type-54 annotation for one tooth. Shade colour and id go into the annotation's
	 * colour and text, scalar fields go into the X of single vertices, and points go into X and Y,
	 * always with Z 0. Spline points are appended last in the tooth's order, and
	 * createToothFromAnnotation collects them in the same order. For example, position 7 becomes X
	 * 7000 and a transparency of 40 becomes X 40000.
	 */
	public static CAnnotation createToothAnnotation(Tooth tooth, int ImageID) {
	
		// 54: tooth annotation type
		CAnnotation an = new CAnnotation(ImageID, 54);
		an.setColor(tooth.m_Color);
		an.setText(tooth.getId());
		
		an.addVertex((int) ((double) (tooth.getPosition()) * ANNO_SCALE), 0, 0, VERTEXT_TYPE_POSITION);
		an.addVertex((int) (tooth.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (tooth.m_Transparency) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (tooth.m_Stroke) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (tooth.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		// Location, control point and offset each use one vertex carrying both coordinates; for
		// example, a location of (120.5, 80.25) is stored as X 120500, Y 80250.
		an.addVertex((int) (tooth.getLocation().getX() * ANNO_SCALE), 
				(int)(tooth.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		an.addVertex((int) (tooth.ControlPoint.getX() * ANNO_SCALE), 
				(int)(tooth.ControlPoint.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_CONTROL_POINT);
		an.addVertex((int) (tooth.getOffsetX() * ANNO_SCALE), 
				(int)(tooth.getOffsetY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);
		
		// The angle keeps three decimals: 0.5236 is stored as 523 and read back as 0.523.
		an.addVertex((int) (tooth.getAngle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		
		// visibility of Tooth
		int isvisible = ( tooth.isVisible() ) ? 1 : 0;
		// Visibility is written as 1 or 0; the readers treat any X above 0 as visible.
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		// The outline colour is stored as its packed int from getRGB(). The readers rebuild it
		// with new Color(int), which sets alpha to 255.
		an.addVertex(tooth.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);
		

		// Every point of the outline becomes one vertex, so the vertex count grows with the point
		// count.
		for (Point2D p : tooth.Points) {
			an.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0,
					VERTEXT_TYPE_SPLINE_POINT);
		}

		return an;
	}
	
	
	/**
	 * In-place counterpart of createToothAnnotation for an annotation already held. It rewrites
	 * colour, text and the vertices in the same order and scaling, so the annotation object and
	 * its type stay the same. Its image id and children are not touched here.
	 */
	public static void setToothAnnotation(Tooth tooth, CAnnotation an) {
		
		an.setColor(tooth.m_Color);
		an.setText(tooth.getId());
		an.getVertexRects().clear(); // clear not used vertices anymore   
		
		an.addVertex((int) ((double) (tooth.getPosition()) * ANNO_SCALE), 0, 0, VERTEXT_TYPE_POSITION);
		an.addVertex((int) (tooth.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (tooth.m_Transparency) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (tooth.m_Stroke) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (tooth.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		an.addVertex((int) (tooth.getLocation().getX() * ANNO_SCALE), 
				(int)(tooth.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		an.addVertex((int) (tooth.ControlPoint.getX() * ANNO_SCALE), 
				(int)(tooth.ControlPoint.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_CONTROL_POINT);
		an.addVertex((int) (tooth.getOffsetX() * ANNO_SCALE), 
				(int)(tooth.getOffsetY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);
		an.addVertex((int) (tooth.getAngle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		
		// visibility of Tooth
		int isvisible = ( tooth.isVisible() ) ? 1 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		an.addVertex(tooth.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);

		for (Point2D p : tooth.Points) {
			an.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0,
					VERTEXT_TYPE_SPLINE_POINT);
		}
	}
	

	
	public static Tooth createToothFromAnnotation(CAnnotation anno) {
		
		// The tooth is built with a null argument and keeps a reference to the annotation it came
		// from.
		Tooth tooth = new Tooth(null);
		tooth.setAnnotation(anno);
		 
		// parameters to be calculated
		double initial_scale = 1.0;
		

		LinkedList vl = anno.getVertices();
		List tempPointlist = new ArrayList<Point2D>();
		Point2D.Double location = null;
		
		// Scans each vertex once. Scalar types are applied to the tooth at once, while location
		// and spline points are held until the scan ends. When a type appears more than once the
		// last vertex wins, except spline points, which are all kept in order. Types not listed,
		// such as stroke, are skipped by the default branch.
		for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
			AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
			
			switch (av.getVertexType()) {
			case VERTEX_TYPE_CALIBER:
				tooth.setCaliber((double) av.getX() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_TRANSPARENCY:
				// Transparency comes back as an int through the cast: X 40000 gives 40, and X
				// 40999 also gives 40.
				tooth.setTransparency( (int)((double) av.getX() / ANNO_SCALE));
				break;
			case VERTEX_TYPE_SCALE:
				tooth.setScale(((double) av.getX() / ANNO_SCALE));
			    initial_scale = ((double) av.getX() / ANNO_SCALE);
				break;
		    case VERTEXT_TYPE_POSITION:
		    	// Whole-number positions round-trip exactly: X 7000 gives 7.
		    	tooth.setPosition((int)(((double) av.getX() / ANNO_SCALE)));
		    	break;
			case VERTEX_TYPE_LOCATION:
				location = new Point2D.Double((double) av.getX() / ANNO_SCALE,
                                              (double) av.getY() / ANNO_SCALE);
				break;
			  case VERTEX_TYPE_CONTROL_POINT:
				tooth.ControlPoint  = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_OFFSET:
				tooth.setOffsetX((double) av.getX() / ANNO_SCALE);
				tooth.setOffsetY((double) av.getY() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_ROT_ANGLE:
				// The stored angle is applied through setAngleTotal, and the holder reader uses
				// the same setter.
				tooth.setAngleTotal((double) av.getX() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_COLOR2:
				// tooth Outline color
				tooth.m_OutlineColor  = new Color(av.getX());
				break;
	  		case VERTEXT_TYPE_VISIBLE:
				// Any positive X counts as visible, so both the tooth's 1 and the intra image's
				// 100000 read as true; 0 or a negative value reads as false.
				tooth.setVisible( av.getX() > 0 ? true : false);
				break;
			case VERTEXT_TYPE_SPLINE_POINT:
				tempPointlist.add(new Point2D.Double((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE));
				break;
			default:
				break;
			}

		}

		// Without spline points there is no outline, so null is returned.
		// createTeethHolderFromAnnotation then drops only this tooth.
		if( tempPointlist.size() == 0) 
			return null;
		
		// Points are applied first, then the initial scale and the location, and updateCenter runs
		// only after all three are set. The location stays null when no location vertex was found.
		Point2D[] points = (Point2D[]) tempPointlist.toArray(new Point2D[tempPointlist.size()]);
		tooth.setPoints(points); 
		tooth.setInitialScale(initial_scale);
		
		tooth.setLocation(location);
		tooth.updateCenter();
		//
		// set by annotation
		//
		tooth.setShade(anno.getColor());
		tooth.setId(anno.getText());

		// get shade and set shadename if not already set.
		Color c = tooth.getShade();
		// The shade name is looked up from the colour through ColorSelectionStripe only when the
		// tooth has none yet, so a name already set is kept.
		if( tooth.getShadeName().isEmpty()) {
			String shadeName = ColorSelectionStripe.getShadeNamebyColor(tooth.getShade());
			tooth.setShadeName(shadeName);
		}
		
		return tooth;
	}

	/**
	 * Builds a type-55 annotation for the whole holder and attaches one type-54 child per tooth,
	 * each built with the same image id. Every entry of getTeeth() is cast to Tooth, so any other
	 * IControl there throws ClassCastException. The baseline points, offset and location are
	 * stored as two-coordinate vertices.
	 */
	public static CAnnotation createTeethHolderAnnotation(TeethHolder teethHolder, int ImageID) {
		// 55: teeth template annotation type
		CAnnotation an = new CAnnotation(ImageID, 55);
		an.setText("TeethTemplate");
		
		// Struktur Parameter
		an.addVertex((int) (teethHolder.getLocation().getX() * ANNO_SCALE), 
				(int)(teethHolder.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		// Struktur Baseline (AB, Mid, CD)
		an.addVertex((int) (teethHolder.LeftPoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.LeftPoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_LEFT_POINT);
		an.addVertex((int) (teethHolder.MiddlePoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.MiddlePoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_MIDDLE_POINT);
		an.addVertex((int) (teethHolder.RightPoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.RightPoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_RIGHT_POINT);
		
		// Offset
		an.addVertex((int) (teethHolder.Offset.getX() * ANNO_SCALE), 
				(int)(teethHolder.Offset.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);

		an.addVertex((int) ((double) (teethHolder.getTransparency()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) (teethHolder.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (teethHolder.getTransparency()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (teethHolder.getStroke()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (teethHolder.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		// visibility
		int isvisible = ( teethHolder.isVisible() ) ? 1 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		
		// Simulations 
		an.addVertex( teethHolder.getSimTemp(), 0, 0, VERTEX_TYPE_SIM_TEMP);
		an.addVertex(teethHolder.getSimTransparency(), 0, 0, VERTEX_TYPE_SIM_TRANSPARENCY );
		// Angle of structure
		an.addVertex((int) (teethHolder.getAngleTotal() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		
		// Children are added in the holder's current tooth order. The reader sorts them by
		// position again, so the order here does not decide the order after loading.
		for (IControl t : teethHolder.getTeeth()) {
			CAnnotation canno = createToothAnnotation((Tooth) t, ImageID);
			an.addChild(canno);
		}
		
		return an;
	}
	
	
	/**
	 * set teethHolder Annoations
	 */
	public static void setTeethHolderAnnotation(TeethHolder teethHolder,  CAnnotation an) {
		
		// In-place counterpart of createTeethHolderAnnotation: the holder vertices are rewritten
		// in the same order. The tooth children are rebuilt with the image id taken from the
		// annotation itself rather than from a parameter.
		an.setText("TeethTemplate");
		an.getVertexRects().clear(); // clear not used vertices anymore 
		
	
		// Struktur Parameter
		an.addVertex((int) (teethHolder.getLocation().getX() * ANNO_SCALE), 
				(int)(teethHolder.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		// Struktur Baseline (AB, Mid, CD)
		an.addVertex((int) (teethHolder.LeftPoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.LeftPoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_LEFT_POINT);
		an.addVertex((int) (teethHolder.MiddlePoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.MiddlePoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_MIDDLE_POINT);
		an.addVertex((int) (teethHolder.RightPoint.getX() * ANNO_SCALE), 
				(int)(teethHolder.RightPoint.getY() * ANNO_SCALE), 0, 
				VERTEXT_TYPE_RIGHT_POINT);
		
		// Offset
		an.addVertex((int) (teethHolder.Offset.getX() * ANNO_SCALE), 
				(int)(teethHolder.Offset.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);

		an.addVertex((int) ((double) (teethHolder.getTransparency()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) (teethHolder.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (teethHolder.getTransparency()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (teethHolder.getStroke()) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (teethHolder.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		
		// visibility 
		int isvisible = ( teethHolder.isVisible() ) ? 1 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);

		// Simulations Parameter
		an.addVertex( teethHolder.getSimTemp(), 0, 0, VERTEX_TYPE_SIM_TEMP);
		an.addVertex(teethHolder.getSimTransparency(), 0, 0, VERTEX_TYPE_SIM_TRANSPARENCY );
		
		an.addVertex((int) (teethHolder.getAngleTotal() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		
		// The old children are dropped before the teeth are re-added. A tooth removed from the
		// holder therefore disappears from the annotation, and no tooth is listed twice.
		an.getChildren().clear(); // remove prev teeths
		
		// add teeth as children
		for (IControl t : teethHolder.getTeeth()) {
			CAnnotation canno = createToothAnnotation((Tooth) t, an.getAnnotation().getImageID());
			an.addChild(canno);
		}
	
	}
	

	
	/**
	 * Sortiere eine Liste von Tooth nach POS
	 */

	private static void sortTeeth(ArrayList<Tooth> teethlist) {
		
		// Sorts in place by ascending position. For positions 11 and 3 the comparator returns 11 -
		// 3 = 8 > 0, so the tooth at 3 comes first. Equal positions return 0 and keep their
		// relative order, because Collections.sort is stable.
		Collections.sort(teethlist, new Comparator<Tooth>() {
			public int compare(Tooth ca, Tooth cb) {
				
				// nulls go to the front of the list
				if (ca == null) { return -1; }
				if (cb == null) { return 1; }
                if (ca == null && cb == null) { return 0; }
				
				
				int posa = ca.getPosition();
				int posb = cb.getPosition();
				
				return posa - posb;
			}
		});
	
	}
	
	
	/**
	 * create whole TeethHolderStructure with all its Teeth Creating
	 * Procedure of TeethHOlderStructure
	 * 1. check fo Teeth tnnotation
	 * 2. create teeth from Annotaion
	 * 3. if teeth are ok, create TeehHolder / 
	 */
	public static TeethHolder createTeethHolderFromAnnotation(CAnnotation anno) {

		// Rebuilds a holder in stages. First the holder vertices are read, then each child becomes
		// a tooth, and only when enough teeth exist are they sorted, added and given the location.
		// Any failed check returns null rather than a partly built holder.
		System.out.println("createTeethHolderFromAnnotation id:"+anno.getAnnotationID() );
		
		TeethHolder th = new TeethHolder();
		th.clearAllStates();
		th.setAnnotation(anno);
		
		
		// Records whether a scale vertex was present, so the fallback near the end takes a tooth's
		// scale only when the holder had none.
		boolean temp_gotscale = false;
		
		// get Struct, simulation and sizing params
		LinkedList vl = anno.getVertices();
		List tempPointlist = new ArrayList<Point2D>();
		Point2D.Double location = null;
		
		for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
			AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
			
			switch (av.getVertexType()) {
			case VERTEX_TYPE_CALIBER:
				th.setCaliber((double) av.getX() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_TRANSPARENCY:
				th.setTransparency((int)((double) av.getX() / ANNO_SCALE));
				break;
			case VERTEX_TYPE_SIM_TRANSPARENCY:
				// Read raw, as the writers store these two values without ANNO_SCALE.
				th.setSimTransparency(av.getX());
				break;
			case VERTEX_TYPE_SIM_TEMP:
				th.setSimTemp(av.getX());
				break;
			case VERTEX_TYPE_SCALE:
				double s = ((double) av.getX() / ANNO_SCALE);
				th.setScale(s);
				// Scale and initial scale get the same value: X 1250 sets both to 1.25.
				th.setInitialScale(s);
				temp_gotscale = true; // flag scale has been set
				break;
			case VERTEX_TYPE_LOCATION:
				// use temp pointsd, because first we have to check, if 
				// teeth are also fine
				location = new Point2D.Double((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE);
				break;
			  case VERTEX_TYPE_ROT_ANGLE:
					th.setAngleTotal((double) av.getX() / ANNO_SCALE);
					break;
			case VERTEX_TYPE_OFFSET:
				// Offset, left, middle and right points are assigned as new Point2D.Double
				// objects; a field keeps its previous value when its vertex is absent.
				th.Offset  = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEXT_TYPE_LEFT_POINT:
				th.LeftPoint = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEXT_TYPE_MIDDLE_POINT:
				th.MiddlePoint = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEXT_TYPE_RIGHT_POINT:
				th.RightPoint = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEXT_TYPE_SPLINE_POINT:
				tempPointlist.add(new Point2D.Double((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE));
				break;
			default:
				break;
			}

		}
	
		// tempteeth arraylist
		ArrayList<Tooth> tempteethlist = new ArrayList<Tooth>();
		
		
		// check teeth annotations
		// if teeth are corrupted, return null; 
	
		if(anno.getChildren() == null) {
			// no teeth structure
			return null;
		}
		

		
		// Children whose tooth comes back null are skipped. Each kept tooth gets this holder as
		// its controls holder before it is collected.
		for (CAnnotation ca : anno.getChildren()) {
			Tooth t = createToothFromAnnotation(ca);
			if (t == null)
				continue;
			
			t.setControlsHolder(th);
			tempteethlist.add(t);
		}
		
		// If every child failed or there were no children, null is returned before anything is
		// added to the holder.
		if(tempteethlist.isEmpty()) {
			System.out.println("createTeethHolderFromAnnotation: no teeth annotation found");
			return null;
		}
	
		// sort teeth acc.to POS
		sortTeeth(tempteethlist);
	
		// now add them to th.
		for (Tooth t : tempteethlist) {
			// Teeth are added in ascending position order, because the list was sorted just above.
			th.addControl(t);
		}

		// now sanity check 
		if( tempteethlist.size() < 14) {
			// The holder needs at least 14 valid teeth. With 13, the holder and the teeth already
			// added to it are discarded and null is returned.
			System.out.println("createTeethHolderFromAnnotation: not enough teeth annotation found: " + tempteethlist.size() );
			return null;
		} 	
		 
		// new  structure parameters
		th.setLocation(location); 
		// OrderTeeth runs after the location is set, and the tooth count below is taken after it.
		th.OrderTeeth();
		// teeth are fine now.
		
		// get initial scale
		int cnt_teeth = th.getTeeth().size();   // after OderTeeth()
		// If no teeth remain after ordering, th becomes null and the skipped fallback leads to a
		// null result.
		if( cnt_teeth == 0) {
			th = null;
		}
		
		// if scale has not been set, take it from the tooth at index 6
		if(temp_gotscale == false && th != null && cnt_teeth > 6){
						// Index 6 is the seventh tooth in the ordered list, so the fallback needs
						// at least seven teeth. Its scale becomes both the holder's scale and its
						// initial scale.
						Tooth t = (Tooth) th.getTeeth().get(6);
						if(t != null) {
							double scale = t.getScale();
							th.setScale(scale);
							th.setInitialScale(scale);
						}
		}
		
		
		System.out.println("createTeethHolderFromAnnotation: created:");
		if(isDebug)
			th.dumpPos();
			
		
		return th;
	}

	/**
	 * create whole SmileAreStructure
	 */
	public static CAnnotation createSmileAreaAnnotation(SmileArea sa, int ImageID) {

		// Builds a type-56 annotation for the smile area with its colour, scalar fields, three
		// two-coordinate vertices, outline colour and visibility, and the spline points last.
		// Unlike the tooth writer, it writes no position or angle vertex.
		System.out.println("createSmileAreaAnnotation imageId: " + ImageID);
		
		// 56: smile area annotation type
		CAnnotation an = new CAnnotation(ImageID, 56);
		an.setText("SmileArea");

		an.setColor(sa.m_Color);

		an.addVertex((int) (sa.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (sa.m_Transparency) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (sa.m_Stroke) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (sa.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);

		an.addVertex((int) (sa.getLocation().getX() * ANNO_SCALE), 
				(int)(sa.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		an.addVertex((int) (sa.ControlPoint.getX() * ANNO_SCALE), 
				(int)(sa.ControlPoint.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_CONTROL_POINT);
		an.addVertex((int) (sa.getOffsetX() * ANNO_SCALE), 
				(int)(sa.getOffsetY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);
		// tooth Outline Color 2
		an.addVertex(sa.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);
		// visibility of SmileArea
		int isvisible = ( sa.isVisible() ) ? 1 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		
		// Points keep their order, and createSmileAreaFromAnnotation rebuilds the outline in this
		// same order.
		for (Point2D p : sa.Points) {
			an.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0,
					VERTEXT_TYPE_SPLINE_POINT);
		}

		System.out.println("createSmileAreaAnnotation m_Transparency: " + sa.m_Transparency );
		
		return an;
	}
	
	
	/**
	 * set SmileAreaAnnotation
	 */
	public static void setSmileAreaAnnotation(SmileArea sa, CAnnotation an) {
		// In-place counterpart of createSmileAreaAnnotation. It rewrites text, colour and
		// vertices, and leaves the annotation's image id and type as they are.
		an.setText("SmileArea");
		an.getVertexRects().clear(); // clear not used vertices anymore  

		an.setColor(sa.m_Color);

		an.addVertex((int) (sa.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		an.addVertex((int) ((double) (sa.m_Transparency) * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		an.addVertex((int) ((double) (sa.m_Stroke) * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		an.addVertex((int) (sa.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);

		an.addVertex((int) (sa.getLocation().getX() * ANNO_SCALE), 
				(int)(sa.getLocation().getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_LOCATION);
		
		an.addVertex((int) (sa.ControlPoint.getX() * ANNO_SCALE), 
				(int)(sa.ControlPoint.getY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_CONTROL_POINT);
		an.addVertex((int) (sa.getOffsetX() * ANNO_SCALE), 
				(int)(sa.getOffsetY() * ANNO_SCALE), 0, 
				VERTEX_TYPE_OFFSET);
		// tooth Outline Color 2
		an.addVertex(sa.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);
		// visibility of SmileArea
		int isvisible = ( sa.isVisible() ) ? 1 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		for (Point2D p : sa.Points) {
			an.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0,
					VERTEXT_TYPE_SPLINE_POINT);
		}

		if(isDebug) 
			System.out.println("createSmileAreaAnnotation m_Transparency: " + sa.m_Transparency );
	}
	

	public static SmileArea createSmileAreaFromAnnotation(CAnnotation anno) {
		
		// Rebuilds a smile area from a type-56 annotation. For each scalar type the last vertex
		// wins, and spline points are collected in order. Null is returned when there is no point
		// or only one.
		System.out.println("createSmileAreaFromAnnotation id:"+anno.getAnnotationID() );
		SmileArea sa = new SmileArea(null);
		sa.setAnnotation(anno);
	
		Point2D.Double location = null;
		double initial_scale = 1.0; 

		LinkedList vl = anno.getVertices();
		List tempPointlist = new ArrayList<Point2D>();
		for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
			AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
			switch (av.getVertexType()) {
			case VERTEX_TYPE_CALIBER:
				sa.setCaliber((double) av.getX() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_TRANSPARENCY:
				sa.setTransparency((int)((double) av.getX() / ANNO_SCALE));
				break;
			case VERTEX_TYPE_SCALE:
				sa.setScale(((double) av.getX() / ANNO_SCALE));
			    initial_scale =  ((double) av.getX() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_LOCATION:
				location = new Point2D.Double((double) av.getX() / ANNO_SCALE,
    		                                  (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_CONTROL_POINT:
				sa.ControlPoint  = new Point2D.Double((double) av.getX() / ANNO_SCALE,
			                                              (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_OFFSET:
				sa.setOffsetX((double) av.getX() / ANNO_SCALE);
				sa.setOffsetY((double) av.getY() / ANNO_SCALE);
				break;
			case VERTEXT_TYPE_SPLINE_POINT:
				tempPointlist.add(new Point2D.Double((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE));
				break;
			case VERTEX_TYPE_COLOR2:
				// tooth Outline color
				sa.m_OutlineColor  = new Color(av.getX());
				break;
			case VERTEXT_TYPE_VISIBLE:
				sa.setVisible( (av.getX() > 0) ? true : false);
				break;
			default:
				break;
			}

		}

		// An annotation without spline points cannot give an outline, so it is treated as corrupt
		// before any point is applied.
		if( tempPointlist.isEmpty()) {
			// Annotation corrupt
			System.out.println("createSmileAreaFromAnnotation: not points found in annotaion!");
			return null;
		} 
		
		Point2D[] points = (Point2D[]) tempPointlist.toArray(new Point2D[tempPointlist.size()]);
		sa.setPoints(points); 
		sa.setLocation(location);
		// Scale is set again after the points and the location from the value read. Without a
		// scale vertex, both scale and initial scale end at 1.0.
		sa.setScale(initial_scale);
		sa.setInitialScale(initial_scale);
		
		System.out.println("createSmileAreaFromAnnotation: got points: "+points.length+"\n");
		
		// A single point still counts as corrupt, so one point yields null just like none.
		if( points.length < 2) { 
			sa = null; // bad and corupt annotation. Not used anymore.
		}
		if (sa != null)
			System.out.println("createSmileAreaFromAnnotation m_Transparency: " + sa.m_Transparency );
		return sa;
	}

	
	//
	// convert ALL Shell Datastructure into CannotrationList
	//
	public static ArrayList<CAnnotation> toAnnotations(Shell shell, int imageId) {

		// Collects at most two annotations, teeth holder first and smile area second, and skips
		// any part the shell lacks. If both are missing the list is empty. Nothing is attached to
		// an image here.
		ArrayList<CAnnotation> list = new ArrayList<CAnnotation>();
		CAnnotation a;
		TeethHolder th = shell.getTeethHolder();
		SmileArea sa = shell.getSmileArea();
	
		if (th != null) {
			a = createTeethHolderAnnotation(th, imageId);
			list.add(a);
			System.out.println("createTeethHolderAnnotation: ");
		}

		if (sa != null) {
			a = createSmileAreaAnnotation(sa, imageId);
			list.add(a);
			System.out.println("createSmileAreaAnnotation: ");
		}

		return list;
	}


	
	public static CAnnotation createIntraAnnotation(LayerImage intraimg) {
		CAnnotation an = null;
		// The image id comes from the CImage behind the decoded image, so the new type-57
		// annotation belongs to that image.
		int imageId = intraimg.getDecodedImage().getCImage().getImageID();

		System.out.println("createIntraAnnotation iamgeId: " + imageId);

		// 57: intra image annotation type
		an = new CAnnotation(imageId, 57);
		an.setText("SmileDesignIntra");
		an.addVertex((int) ((double) intraimg.getTransparency() * ANNO_SCALE), 
				0, 0, VERTEX_TYPE_TRANSPARENCY);
		// visiblity
		int isvisible = ( intraimg.isVisible() ) ? 100000 : 0;
		an.addVertex(isvisible, 0, 0, VERTEXT_TYPE_VISIBLE);
		an.addVertex((int) (intraimg.getIntraImageScale() * ANNO_SCALE), 
				0, 0, VERTEX_TYPE_SCALE);
		an.addVertex((int) (intraimg.getIntraImageOffsetX() * ANNO_SCALE),
				(int) (intraimg.getIntraImageOffsetY() * ANNO_SCALE), 
				0, VERTEX_TYPE_OFFSET);
		// Offset, scale and angle are scaled by ANNO_SCALE. For example, an angle of 0.25 becomes
		// 250.
		an.addVertex((int) (intraimg.getIntraImageAngle() * ANNO_SCALE), 
				0, 0, VERTEX_TYPE_ROT_ANGLE);

		return an;
	}
	
	/**
	 * get AnnotationVertex by VertextType
	 * @return null if not found
	 */
	public static AnnotationVertex getAnnotationVertex(CAnnotation an, int vertexType) {
		// Linear scan that returns the first vertex of the given type, or null. When an annotation
		// holds duplicates, only the first is ever found.
		List list = an.getVertices();
		for(Object o:list ) {
			AnnotationVertex v = (AnnotationVertex)o;
			if(v.getVertexType() == vertexType) {
			       return v;
			}
			
		}
	   return null; 
	}
	
	
	/** setIntraImage Annotation 
	 *  if present, set parameters if not present add annotation parameter
	 * 	This make incremental storring of annnotatoin easy. 
	 */
	public static void updateIntraAnnotation(LayerImage intraimg, CAnnotation an) {
		// Updates the intra annotation in place. For each of the five intra fields, the first
		// vertex of that type is overwritten, or a new one is appended when none exists. Calling
		// it again never grows the list. The type is forced to 57, and imageId is used only in the
		// log line.
		AnnotationVertex v;
		int imageId = intraimg.getDecodedImage().getImageID();

		System.out.println("createIntraAnnotation iamgeId: " + imageId);
		an.getAnnotation().setAnnotationType(57);
			an.setText("SmileDesignIntra");
		// Transparency
		v = getAnnotationVertex(an, VERTEX_TYPE_TRANSPARENCY);
		if(v != null) {
			// Y and Z are reset to 0 as well, so any earlier content in those coordinates is
			// cleared.
			v.setX( (int) ((double) intraimg.getTransparency() * ANNO_SCALE));
			v.setY(0);
			v.setZ(0);
		} else {
			an.addVertex((int) ((double) intraimg.getTransparency() * ANNO_SCALE), 
					    0, 0, VERTEX_TYPE_TRANSPARENCY);
		}
		
		// isvisible
		v = getAnnotationVertex(an, VERTEXT_TYPE_VISIBLE);
		if(v != null) {
			v.setX( intraimg.isVisible() ?  100000 : 0 );
			v.setY(0);
			v.setZ(0);
		} else {
			an.addVertex(intraimg.isVisible() ?  100000 : 0, 
				    0, 0, VERTEXT_TYPE_VISIBLE);
		}
		// scale
		v = getAnnotationVertex(an, VERTEX_TYPE_SCALE);
		if(v != null) {
			v.setX( (int) (intraimg.getIntraImageScale() * ANNO_SCALE));
			v.setY(0);
			v.setZ(0);
		} else {
			an.addVertex((int) (intraimg.getIntraImageScale() * ANNO_SCALE), 
				    0, 0, VERTEX_TYPE_SCALE);
		}
		// offset
		v = getAnnotationVertex(an, VERTEX_TYPE_OFFSET);
		if(v != null) {
			v.setX( (int) (intraimg.getIntraImageOffsetX() * ANNO_SCALE));
			// The offset is the only intra field that uses Y.
			v.setY( (int) (intraimg.getIntraImageOffsetY() * ANNO_SCALE));
			v.setZ(0);
		} else {
			an.addVertex((int) (intraimg.getIntraImageOffsetX() * ANNO_SCALE), 
				    							(int) (intraimg.getIntraImageOffsetY() * ANNO_SCALE),
				    						0, VERTEX_TYPE_OFFSET);
		}
		// angle 
		v = getAnnotationVertex(an, VERTEX_TYPE_ROT_ANGLE);
		if(v != null) {
			v.setX( (int) (intraimg.getIntraImageAngle() * ANNO_SCALE));
			v.setY(0);
			v.setZ(0);
		} else {
			an.addVertex((int) (intraimg.getIntraImageAngle() * ANNO_SCALE), 
				    						0, 0, VERTEX_TYPE_ROT_ANGLE);
		}

	}
	
	

	
	/* 
	 * sort by UpdatedTime
	 */
	 public static void sortByUpdated(LinkedList<CAnnotation> list) {
		
		// Sorts newest first. A later updated date comes before an earlier one, and the updated
		// time breaks ties: on the same date, times 1000 and 1200 put 1200 first. Nulls move to
		// the end. Equal date and time return 0, and the stable sort keeps their order.
		Collections.sort(list, new Comparator() {
				 public int compare(Object left, Object right) {
				 if(left == null) {
					   return 1; 
				} else if ( right == null) {
					return -1;
				}

	    	CAnnotation a = (CAnnotation) left;  
		    CAnnotation b = (CAnnotation) right;
		    
			 if( a.getAnnotation().getUpdatedDate() < b.getAnnotation().getUpdatedDate()) {
				     return 1;
			 } else if( a.getAnnotation().getUpdatedDate() > b.getAnnotation().getUpdatedDate()) {
				 return -1;
			 } else if (a.getAnnotation().getUpdatedTime() < b.getAnnotation().getUpdatedTime()) {
				 return 1;
			 } else if (a.getAnnotation().getUpdatedTime() > b.getAnnotation().getUpdatedTime()) {
				 return -1;
			 }
			
			return 0;		
		    }
		});
	}
	 
	 
	/**
	 * SmileDesignAnnotation Sanity checks before reading from Database
	 */
		static void sanityCheck(LinkedList<CAnnotation> allannotations, CImage image, 
				          boolean silent) {
		
			// Checks one image's annotations in two steps. Each annotation whose image id differs
			// from the image's is collected. For types 55 to 58, the first in list order is kept
			// and later ones are collected as duplicates; other types are ignored. Each group is
			// then flagged deleted after confirmation, or without asking when silent is true.
			System.out.println("\nSmileDesign::sanityCheck() imageId: " + image.getImageID() );
		 
			ArrayList<CAnnotation> htmllist = new ArrayList<CAnnotation>();
			
			Shell smileDesign = null;
			TeethHolder teethHolder = null;
			SmileArea sArea = null;

			LinkedList<CAnnotation> duplicate = new  LinkedList<CAnnotation>();
			LinkedList<CAnnotation> invalidImageId = new  LinkedList<CAnnotation>();
			
			boolean isFirstTh = false;
			boolean isFirstSmileArea = false;
			boolean isFirstFace = false;
			boolean isFirstIntra = false;
		
			
			// collect annotations with a wrong image id and duplicates of each SmileDesign type
			for (CAnnotation a : allannotations) {
	
				// An annotation with a wrong image id still goes through the type switch. It can
				// count as the first of its type, so a later one with the right id is then
				// collected as a duplicate.
				if(a.getAnnotation().getImageID() != image.getImageID()) {
					invalidImageId.add(a);
					System.out.println("sanityCheck: found wrong imageId anno.imageId: "+a.getAnnotation().getImageID());
				}
				
				switch (a.getType()) {
				case 55: // teeth template
					if (isFirstTh == false) {
						isFirstTh = true;
						System.out.println("sanityCheck: found first TeethHolder  " + a.toStringShort());
					} else {
						duplicate.add(a);
						System.out.println("sanityCheck:  added to delete  TeethHolder  " + a.toStringShort());
					}
					break;
				case 56: // smile area
					if (isFirstSmileArea == false) {
						isFirstSmileArea = true;
						System.out.println("sanityCheck: found first SmileArea " + a.toStringShort());
					} else {
						duplicate.add(a);
						System.out.println("sanityCheck: added to delete SmileArea " + a.toStringShort());
					}
					break;
				case 57: // intra image
					if (isFirstIntra == false) {
						isFirstIntra = true;
						System.out.println("sanityCheck: found first IntraAnno " + a.toStringShort());
					} else {
						duplicate.add(a);
						System.out.println("sanityCheck:  added to delete  IntraAnno " + a.toStringShort());
					}
					break;
				case 58: // face image
					if (isFirstFace == false) {
						isFirstFace = true;
						System.out.println("sanityCheck: found first FaceAnno " + a.toStringShort());
					} else {
						duplicate.add(a);
						System.out.println("sanityCheck:  added to delete  FaceAnno " + a.toStringShort());
					}
					break;
				default:
					break;
				}
			}
			
			// When silent is set, the option is forced to OK_OPTION. Otherwise showConfirmDialog's
			// YES_OPTION equals OK_OPTION, both 0, so Yes deletes while No, Cancel or closing the
			// dialog keeps the annotations.
			int selectedOption = 0;
			
			if (!invalidImageId.isEmpty()) {
				System.out.println("sanityCheck:  Invalid ImgID Annotations:  Image.ID: " + image.getImageID());
				selectedOption = -1;
				if (silent) {
					selectedOption = JOptionPane.OK_OPTION;
				} else {
					selectedOption = JOptionPane.showConfirmDialog(null,
							"delete invalid image Id annotations? :" + invalidImageId.size());
				}
	
				if (selectedOption == JOptionPane.OK_OPTION) {
					for (CAnnotation a : invalidImageId) {
						System.out.println("sanityCheck:  deleting invalidimageid: " + a.toStringShort());
						// Only setDeleted is called; the annotation stays in allannotations.
						a.setDeleted();
					}
			
				}
			}	
			
	    	
			if (!duplicate.isEmpty()) {
				System.out.println("sanityCheck:  Duplicate Annotations:  Image.ID: " + image.getImageID());
				// Reset so that the choice made for the wrong-image-id group does not carry over
				// to the duplicate group.
				selectedOption = -1;
				if (silent) {
					selectedOption = JOptionPane.OK_OPTION;
				} else {
					selectedOption = JOptionPane.showConfirmDialog(null,
							"delete invalid annotations? :" + duplicate.size());
				}
	
				if (selectedOption == JOptionPane.OK_OPTION) {
					for (CAnnotation a : duplicate) {
						System.out.println("sanityCheck:  deleting dup: " + a.toStringShort());
						a.setDeleted();
					}

				}
			}
	
			System.out.println("SmileDesign::sanityCheck() imageId: " + image.getImageID() +" DONE \n");
	}	

	
		/**
		 * create IntraImage Annotation from LayerImage intraImage and add it to imageAnnotations.
		 * A previously set intra annotation is flagged as deleted.
		 */
		public static void updateIntraAnnotations(LayerImage linkedIntra) {
			
			// Replaces the layer's intra annotation rather than editing it. A fresh one is built,
			// the old one is flagged deleted, and the new one is linked to the layer and added to
			// the image.
			CImage ci = linkedIntra.getDecodedImage().getCImage();
			
			CAnnotation intraAnnotation = createIntraAnnotation(linkedIntra);
			
			CAnnotation intraAnnoOld = linkedIntra.getAnnotation();
			// The old annotation is read before setAnnotation overwrites it; in the other order
			// the new annotation would be the one flagged deleted.
			if(intraAnnoOld != null) {
					intraAnnoOld.setDeleted(); // delete this, if anno has been chaged
			}
			
			linkedIntra.setAnnotation(intraAnnotation); // overwrite
			// The image ends up holding both annotations, the old one flagged deleted and the new
			// one not.
			ci.addAnnotation(intraAnnotation); // add this, if anno has been chaged
			
			System.out.println("SmileDesignAnnotation::updateIntraAnnotations to cimageId: " + ci.getImageID() +
					" "+ intraAnnotation.toStringShort());
			if(isDebug)
			System.out.println(" IntraImage pos:" + linkedIntra.getDebugIntraDumpInfo() );
		}
		
		/**
		 * updateFaceImageAnnotations    
		 */
		public static void updateFaceAnnotations(LayerImage faceImage) {
		
			// Same replace pattern as updateIntraAnnotations, applied to the face layer with
			// createFaceAnnotation.
			CAnnotation faceAnnotation = createFaceAnnotation(faceImage);

			// this works only if Annotation has been loaded before
			CAnnotation faceAnnoOld = faceImage.getAnnotation();
			if(faceAnnoOld != null) {
				faceAnnoOld.setDeleted(); // delete this, if anno has been chaged
			}
			faceImage.setAnnotation(faceAnnotation); // overwrite

			CImage ci = faceImage.getDecodedImage().getCImage();
			ci.addAnnotation(faceAnnotation); // add this, if anno has been chaged

			System.out.println("SmileDesignAnnotation::updateFaceAnnotations to cimageId: " + ci.getImageID() + " "+ faceAnnotation.toStringShort());
	
		}	
		
		/**
		 * Returns the X of the first transparency vertex in the first active type-57 annotation
		 * that has one; X 40000 gives 40. Returns 0 when the list is null or no such vertex
		 * exists. A type-57 annotation without that vertex does not stop the search.
		 */
		public static int getTransparency(CImage limg) {
			
		 int transparency = 0;	
		List lcanno = limg.getActiveCAnnotations();	
	  	if(lcanno != null) {
		   for(Object o: lcanno) {
			  CAnnotation an = (CAnnotation)o;
			if(an.getType() == 57) {
			  	List l2 = an.getVertices();
			 if(l2 != null) {
				for(Object v: l2) {
					AnnotationVertex av = (AnnotationVertex)v;
					if(av.getVertexType() == VERTEX_TYPE_TRANSPARENCY) {
						// The division is done in double before the cast, so X 40999 still gives
						// 40.
						transparency = (int)(av.getX() /  ANNO_SCALE);
						System.out.println("intra image transparency: "+transparency);
						return transparency;
					}		
				}	
			   }	
			 }
		   }	
	    }	
	  	
	 return transparency;
   }  
		
	
		/**
		 * Same search as getTransparency, but for the visibility vertex. Any positive X gives
		 * true, and false is returned when nothing is found.
		 */
		public static boolean getIsVisible(CImage limg) {
			
			   boolean isvisible = false;	
			 List lcanno = limg.getActiveCAnnotations();	
		  	if(lcanno != null) {
			   for(Object o: lcanno) {
				  CAnnotation an = (CAnnotation)o;
				if(an.getType() == 57) {
				  	List l2 = an.getVertices();
				 if(l2 != null) {
					for(Object v: l2) {
						AnnotationVertex av = (AnnotationVertex)v;
						if(av.getVertexType() == VERTEXT_TYPE_VISIBLE) {
							isvisible = av.getX() > 0 ? true:false;
							System.out.println("intra image isvisible: " + isvisible);
							return isvisible;
						}		
					}	
				   }	
				 }
			   }	
		    }	
		  	
		 return isvisible;
	   }  
		
		
		/**
		 * Builds a type-58 annotation holding the face layer's view offset, view scale, rotation
		 * point and rotation angle.
		 */
		public static CAnnotation createFaceAnnotation(LayerImage faceimg) {
			
			CAnnotation an = null;

			int imageId = faceimg.getDecodedImage().getImageID();
			// 58: face image annotation type
			an = new CAnnotation(imageId, 58);
			an.setText("SmileDesignFace");

			// Unlike the other offsets, the view offset is written as a plain int without
			// ANNO_SCALE, so 12.7 becomes 12. setFaceImageFromAnnotation reads it back unscaled.
			an.addVertex((int)(faceimg.getImageViewOffset().getX()), 
					(int)(faceimg.getImageViewOffset().getY()), 0, VERTEX_TYPE_OFFSET);

			an.addVertex((int) (faceimg.getImageViewScale() * ANNO_SCALE), 0, 0,
							VERTEX_TYPE_SCALE);
			
			// The rotation point is scaled: (250.5, 80.0) becomes X 250500, Y 80000.
			an.addVertex((int) (faceimg.getRotationPointX() * ANNO_SCALE),
					     (int) (faceimg.getRotationPointY() * ANNO_SCALE)
				, 0, VERTEX_TYPE_ROT_POINT);
		    
			
			an.addVertex((int) (faceimg.getRotationAngle() * ANNO_SCALE), 
					0, 0, VERTEX_TYPE_ROT_ANGLE);
			
			if(isDebug)
			 System.out.format("createFaceAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f ViewRotPoint (%f,%f) \n", 
		    		faceimg.getImageViewOffset().getX(), faceimg.getImageViewOffset().getY(), 
		    		faceimg.getImageViewScale(),Math.toDegrees(faceimg.getRotationAngle()),		    		
		    		faceimg.getRotationPointX(), faceimg.getRotationPointY());
		    
		return an;
		}
		
		
		/**
		 * setFaceAnnotation, overrides ImageId from faceimg
		 */
		static void setFaceAnnotation(LayerImage faceimg, CAnnotation an) {
			
			// Rewrites an existing annotation as a face annotation. Type and image id are
			// overridden from the layer, and the vertices are written in the same order and
			// scaling as createFaceAnnotation.
			int imageId = faceimg.getDecodedImage().getImageID();
			an.getAnnotation().setAnnotationType(58);
			an.getAnnotation().setImageID(imageId);
			an.setText("SmileDesignFace");
			an.getVertexRects().clear(); // clear not used vertices 
		
			an.addVertex((int)(faceimg.getImageViewOffset().getX()), 
					(int)(faceimg.getImageViewOffset().getY()), 0, VERTEX_TYPE_OFFSET);
			an.addVertex((int) (faceimg.getImageViewScale() * ANNO_SCALE), 0, 0,
							VERTEX_TYPE_SCALE);
			an.addVertex((int) (faceimg.getRotationPointX() * ANNO_SCALE),
				     (int) (faceimg.getRotationPointY() * ANNO_SCALE)
			, 0, VERTEX_TYPE_ROT_POINT);
			
			an.addVertex((int) (faceimg.getRotationAngle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
			
		}
		
		
		/**
		 * Applies the first active type-58 annotation in list order to the face layer, links it
		 * and stops. Inactive annotations and other types are skipped, and with no match the layer
		 * is left unchanged. Vertex types other than the four handled fall through the switch with
		 * no effect.
		 */
		public static void setFaceImageFromAnnotation(LayerImage faceimg, LinkedList<CAnnotation> annotationlist) {
			
			for(CAnnotation a : annotationlist) {
				if(a.getType() != 58 ) {
					continue;
		    	}
				
				if(a.isActive() == false) {
					continue;
		    	}
			
				LinkedList vl = a.getVertices();
				if(vl != null) {
					for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
						AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
						
						switch (av.getVertexType()) {
						case VERTEX_TYPE_OFFSET:
							// Offset Point
							faceimg.setImageViewOffset( new Point(av.getX(), av.getY()) ); 
							break;
						case VERTEX_TYPE_SCALE:
							faceimg.setImageViewScale( ((double) av.getX()) / ANNO_SCALE );
							break;
						case VERTEX_TYPE_ROT_ANGLE:
							faceimg.setRotationAngle((double) av.getX() / ANNO_SCALE);
							break;
						case VERTEX_TYPE_ROT_POINT:
							// The rotation point is divided back: X 250500 gives 250.5.
							faceimg.setRotationPoint((double) av.getX() / ANNO_SCALE,
									                 (double) av.getY() / ANNO_SCALE);
									
							break;
						}
	
					}
				}
				  
				// The layer is linked only to the annotation actually applied; the update methods
				// flag this one deleted on the next change.
				faceimg.setAnnotation(a);
				break;
			}
	
		}
		
		
	    /**
	     * Intra counterpart of setFaceImageFromAnnotation, applying offset, scale and angle from
	     * the first active type-57 annotation and then stopping. Transparency and visibility in
	     * the same annotation are not read here; getTransparency and getIsVisible read them from
	     * the image.
	     */
	    public static void setIntraImageFromAnnotation(LayerImage linkedintra, LinkedList<CAnnotation> annotationlist) {
	
	     for(CAnnotation a : annotationlist) {
		    if(a.getType() != 57 ) {
			 continue;
	       }
		
		 if(a.isActive() == false) {
			continue;
	      }
		
		LinkedList vl = a.getVertices();
		for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
			AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
			switch (av.getVertexType()) {
			case VERTEX_TYPE_OFFSET:
				// Offset Point
				linkedintra.setIntraImageOffset((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE);
				break;
			case VERTEX_TYPE_SCALE:
				linkedintra.setIntraImageScale(((double) av.getX()) / ANNO_SCALE);
				break;
			case VERTEX_TYPE_ROT_ANGLE:
				linkedintra.setIntraImageAngle((double) av.getX() / ANNO_SCALE);
				break;
			}

		}
	    
		linkedintra.setAnnotation(a);
		break;
	  }
	 
	  // When no annotation matched, the debug line prints the layer's existing values.
	  if(isDebug)
    	 System.out.format("setIntraImageFromAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f \n", 
    		linkedintra.getIntraImageOffset().getX(), linkedintra.getIntraImageOffset().getY(), linkedintra.getIntraImageScale(),linkedintra.getIntraImageAngle());

	}
	
	
	/**
	 * Applies one annotation only if it has type 57, without checking whether it is active. Any
	 * other type leaves the layer and its linked annotation unchanged.
	 */
	public static void setIntraImageFromAnnotation(LayerImage linkedintra, CAnnotation a) {
		
		if (a.getType() == 57) {
			LinkedList vl = a.getVertices();
			for (int vertexid = 0; vertexid < vl.size(); vertexid++) {
				AnnotationVertex av = (AnnotationVertex) vl.get(vertexid);
				switch (av.getVertexType()) {
				case VERTEX_TYPE_OFFSET:
					// Offset Point
					linkedintra.setIntraImageOffset((double) av.getX() / ANNO_SCALE, (double) av.getY() / ANNO_SCALE);
					break;
				case VERTEX_TYPE_SCALE:
					linkedintra.setIntraImageScale(((double) av.getX()) / ANNO_SCALE);
					break;
				case VERTEX_TYPE_ROT_ANGLE:
					linkedintra.setIntraImageAngle((double) av.getX() / ANNO_SCALE);
					break;
				}

			}
			
			linkedintra.setAnnotation(a);
		}
		
	}
	
	
	
	/**
		 * updateTeethHolderAnnotations    
		 */
		public static void updateTeethHolderAnnotations(TeethHolder teethHolder, LayerImage img) {

			// Same replace pattern for the holder: a new type-55 annotation with tooth children is
			// built for the image behind img. The holder's previous annotation is flagged deleted,
			// and the new one is linked and added to the image.
			CImage ci = img.getDecodedImage().getCImage();
			CAnnotation teethAnnotation = createTeethHolderAnnotation(teethHolder, ci.getImageID());
			// this works only if Annotation has been loaded before
			CAnnotation teethAnnoOld = teethHolder.getAnnotation();
			if(teethAnnoOld != null) {
				teethAnnoOld.setDeleted(); // delete this, if anno has been chaged	
			}
			
			teethHolder.setAnnotation(teethAnnotation); // overwrite current
			ci.addAnnotation(teethAnnotation); // add this, if anno has been chaged
		}	
		
		
		/**
		 * updateSmileAreaAnnotations    
		 */
		public static void updateSmileAreaAnnotations(SmileArea smileArea, CImage ci) {

			// Smile area version of the replace pattern. The new annotation is also passed to
			// SmileDesignDB.dumpAnnotation with false after it is added.
			CAnnotation an = createSmileAreaAnnotation(smileArea, ci.getImageID());
				
			CAnnotation annoOld = smileArea.getAnnotation();
			if(annoOld != null) {
				annoOld.setDeleted(); // delete this Annotation
			}
			smileArea.setAnnotation(an); // overwrite 
			ci.addAnnotation(an); // add as new 
			
			SmileDesignDB.dumpAnnotation(an, false);
		}
	
		
}
