package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.Vec3;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;

public class CubeRenderer 
implements
VolRendListener,
MouseBehaviorCallback

{
		
	int    									m_CubeVoxelSize;
	
	boolean 								m_Direct3D = false;
	
	String									m_SelectedModule = null;
	
	Volume									m_Volume;
	
    TransformGroup 								centerGroup;
	TransformGroup								objectGroup;
    Switch                                      voiBoxSwitch, coordSwitch;
		
	DirectionalLight 							m_DirectionalLight;

	MyMouseTranslate                            m_MouseTranslate;
	
	Shape3D 									m_VoiBoxShape;
		
	RxSwitch 									m_MeasurementSwitch;


	Background									m_Background;
	
	
	Switch										m_ControlWidgetSwitch; 

	TransformGroup								m_ControlInWorldTfxGrp;
	
	OrderedGroup								m_OrderedControlGroup;
	Group										staticAttachGroup;
	
	Group										m_DynamicAttachGroup;
	
	private boolean 							m_ShowMeasurements;
	
	public boolean								m_CreateImplantControls = true;
	
	private int									m_RendererType;
	
	volatile int								m_RendererFactor;
	volatile int								m_TexFactor;
	
	double 										m_SpaceVal;
	
	
	/**
	 * This builds the root branch: the command group with rotation, object and center transforms,
	 * the measurement switch, the VOI box, lights, behaviors and the optional control widgets,
	 * plus a black background.
	 */
	BranchGroup createSceneGraph() {     
	      Color3f 		light1Color = new Color3f(0.7f,0.7f,0.7f);
	      Vector3f 		light1Direction  = new Vector3f(1.0f, 0.0f, 0.5f);
	      Color3f 		light2Color = new Color3f(1.0f,1.0f,1.0f);

 
	      
	      OrderedGroup 	m_CommandGroup = new OrderedGroup();
          m_CommandGroup.setPickable(false);
          TransformGroup RotationGroup = new TransformGroup();
          Transform3D t3d = new Transform3D();
          
          double intel_modif_factor = 1.0;
          
	      // Renderer type 1 permutes the axes (x'=y, y'=z, z'=x). Every other type leaves the
	      // identity.
	      switch(m_RendererType){
	      case 1:{
		      t3d.set(new Matrix3d( 0.0, 1.0, 0.0, 
				                    0.0, 0.0, 1.0, 
				                    1.0, 0.0, 0.0));
		      break;
	      }
	      }
				     
	      t3d.setScale(intel_modif_factor);
			     
			      RotationGroup.setTransform(t3d);
			      m_CommandGroup.addChild(RotationGroup);
			     
	          staticAttachGroup = new Group();
	          staticAttachGroup.setCapability(12);
	          staticAttachGroup.setCapability(13);
	          staticAttachGroup.setCapability(14);
		      RotationGroup.addChild(staticAttachGroup);
	          staticAttachGroup.setPickable(false);
	          
			  objectGroup = new TransformGroup();
			  objectGroup.setCapability(18);
		      objectGroup.setCapability(17);
		      RotationGroup.addChild(objectGroup);
	          
		      centerGroup = new TransformGroup();
	          centerGroup.setCapability(12);
	          centerGroup.setCapability(13);
	          centerGroup.setCapability(14);
	          centerGroup.setCapability(17);
	          centerGroup.setCapability(18);
			  objectGroup.addChild(centerGroup);
			  
	          m_MeasurementSwitch = new RxSwitch(-3);
	          m_MeasurementSwitch.setCapability(18);
	          m_MeasurementSwitch.setCapability(17);
	          m_MeasurementSwitch.setCapability(14);
	          m_MeasurementSwitch.setCapability(13);
	          m_MeasurementSwitch.setCapability(14);
	          m_MeasurementSwitch.setCapability(14);
	          m_MeasurementSwitch.setCapability(12);
	          m_MeasurementSwitch.setName("m_MeasurementSwitch");
	          
	          // The OrderedGroup renders the measurement switch before the dynamic branch, whose
	          // children include the VOI box switch.
	          OrderedGroup dynAttGr = new OrderedGroup();
	          BranchGroup dynAttBGr = new BranchGroup();
	          dynAttGr.setPickable(false);
	          dynAttBGr.setPickable(false);
	          dynAttGr.addChild(m_MeasurementSwitch);
	          dynAttGr.addChild(dynAttBGr);
			  centerGroup.addChild(dynAttGr);
			  
			  m_DynamicAttachGroup = new Group();
			  m_DynamicAttachGroup.setPickable(false);
			  m_DynamicAttachGroup.setCapability(12);
	          m_DynamicAttachGroup.setCapability(13);
	          m_DynamicAttachGroup.setCapability(14);
			  dynAttBGr.addChild(m_DynamicAttachGroup);
	          
	          double adjField = 0.2;
	          // -2 and -3 are the Switch constants CHILD_ALL and CHILD_NONE, so coordSwitch starts
	          // with all children shown.
	          coordSwitch = new Switch(-2);
	          coordSwitch.setCapability(18);
	          coordSwitch.setCapability(17);
	          coordSwitch.addChild(new CoordSysTransformGroup(adjField, new Vector3d(-(adjField/2),-(adjField/2),-(adjField/2))));
	          
	          ColoringAttributes voiColor = new ColoringAttributes(0.5f,0f,0f,3);
	          Appearance ap = new Appearance();
	          ap.setColoringAttributes(voiColor);
	          // m_Volume must already be set before this method runs, or this line throws.
	          m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(),ap);
	          
	          voiBoxSwitch = new Switch(-2);
	          voiBoxSwitch.setCapability(18);
	          voiBoxSwitch.setCapability(17);
	          voiBoxSwitch.addChild(m_VoiBoxShape);
	          dynAttBGr.addChild(voiBoxSwitch);
	          
	          BoundingSphere bounds =
	             new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
	        
	          AmbientLight aLgt = new AmbientLight(light2Color);
	          aLgt.setInfluencingBounds(bounds);
	          m_DirectionalLight = new DirectionalLight(light1Color,
	          light1Direction);
	          m_DirectionalLight.setCapability(19);
	          m_DirectionalLight.setInfluencingBounds(bounds);
	          
	          m_CommandGroup.addChild(aLgt);
	          
	          m_MouseTranslate = new MyMouseTranslate(this);
	          m_MouseTranslate.setTransformGroup(objectGroup);
	          m_MouseTranslate.setSchedulingBounds(bounds);
	          // The translate behavior moves objectGroup, so everything under centerGroup moves
	          // with it.
	          m_MouseTranslate.setFactor(0.0025, 0.005);
	          m_CommandGroup.addChild(m_MouseTranslate);

			  
			  FirstFramesBehavior ffb = new FirstFramesBehavior(this);
			  ffb.setSchedulingBounds(bounds);
			  m_CommandGroup.addChild(ffb);
			  ExitKeyBehavior ekb = new ExitKeyBehavior();
			  ekb.setSchedulingBounds(bounds);
			  m_CommandGroup.addChild(ekb);
			  
			  
			  m_ControlWidgetSwitch = new Switch(-3);
			  m_ControlWidgetSwitch.setCapability(18);
			  m_ControlWidgetSwitch.setCapability(17);
			  Transform3D m_ControlInObjectTfxGrp = new Transform3D();
			  m_ControlInWorldTfxGrp = new TransformGroup(m_ControlInObjectTfxGrp);
			  m_ControlInWorldTfxGrp.setCapability(18);
	
			  // The controls are created only while this flag is true at scene build time, so
			  // changing it later has no effect.
			  if(m_CreateImplantControls){
				  m_OrderedControlGroup = ControlledShape3D.getAxisControlShapeGroup();
				  m_ControlInWorldTfxGrp.addChild(m_OrderedControlGroup);
		
				  m_ControlWidgetSwitch.addChild(m_ControlInWorldTfxGrp);
				  m_ControlWidgetSwitch.addChild(ControlledShape3D.getSwingControlShapeGroup());
			  
			      m_CommandGroup.addChild(m_ControlWidgetSwitch);
			  }
	
	          



	    
	          
	          
	          
	      BranchGroup graphBranchGroup = new BranchGroup();
	      graphBranchGroup.addChild(m_CommandGroup);
	      
	      
	      
		  Background background = new Background(new Color3f(Color.BLACK));
		  BoundingSphere backgroundBounds =
		          new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		  background.setApplicationBounds(backgroundBounds);
		  background.setCapability(16);
		  background.setCapability(17);
		  m_Background = background;
		  graphBranchGroup.addChild(background);
	      
		  
	      
	      return graphBranchGroup;
	   }
	
	
/**
 * This rebuilds the line shapes for one module's measurements and attaches them under
 * m_MeasurementSwitch. A null map returns early, after the Direct3D flag has already been set.
 */
public void updateAnnotations(Hashtable<CView3d, CAnnotation> annoVec,double spacing, String moduleName) 
{
	
	// Integer division by zero is not the risk here, because m_SpaceVal is a double. A zero
	// m_RendererFactor or m_TexFactor gives Infinity or NaN coordinates instead.
	double ledSpaceVal = m_SpaceVal / m_RendererFactor / m_TexFactor;
	

	int ledCubeVoxelSize = m_CubeVoxelSize;
	
	// Renderer type 1 ignores the factors and uses the spacing argument directly as the scale.
	if(m_RendererType == 1)
		ledSpaceVal = spacing;
	
	
	{
		// The Direct3D flag is set on every call and never cleared, and only it enables text
		// labels below. The property is read before the null check, so it is set even when annoVec
		// is null.
		String sprop = System.getProperty("j3d.rend");
		if(sprop != null){
			if(sprop.toLowerCase().equals("d3d")){
				m_Direct3D = true;
			}
		}
	}
	
	if(annoVec == null)
		return;
	
	
	
	double plandiffc = 0.5d;
	double plandiffi = 0.0d;
	
	if(m_RendererFactor == 1){
		plandiffc = 0.;
		plandiffi = 0.;
	}
	
	// This overrides the values set just above. For factor 2 it gives 0.5, and for factor 1 it
	// gives 0.
	plandiffc = 1. - (1. / (double) this.m_RendererFactor); 
		
	BranchGroup rightGroupBranch = new BranchGroup();
	rightGroupBranch.setCapability(17);
	rightGroupBranch.setCapability(12);
	rightGroupBranch.setCapability(13);
	rightGroupBranch.setCapability(14);
	
	try{
		// Earlier measurement branches for the module are removed before new ones are built. A
		// failure here is printed, and the update still continues.
		clearMeasurementAnnos(moduleName);
	}catch (Exception e) {
		e.printStackTrace(System.out);
	}
	
	DecimalFormat fmt = new DecimalFormat();
	fmt.setMinimumFractionDigits(2);
	fmt.setMaximumFractionDigits(2);
	
	LinkedList<Point3d> ll_textCoord = new LinkedList<Point3d>();
	LinkedList<String> 	ll_textString = new LinkedList<String>();
	
	int nAnnos = 0; 
	for(Enumeration<CView3d> e = annoVec.keys() ; e.hasMoreElements() ;) 
	{
		CView3d tempVec = e.nextElement();		  
		  
		CAnnotation annotation = (CAnnotation)annoVec.get(tempVec);
	
		int Atype=annotation.getType();
	
		if (annotation.getVertices() == null)
			continue;
		// A single vertex cannot form a segment, so annotations with fewer than two vertices are
		// skipped.
		if(annotation.getVertices().size() <= 1)
		{
			continue;
		}
		
		// Types 23, 24 and 25 are skipped here. The type-23 and type-24 branches below are
		// therefore never reached.
		if ( (Atype==23) ||
				 (Atype==24) ||
				 (Atype==25))
				continue;
		
		RenderingAttributes ra = new RenderingAttributes();
		ra.setDepthBufferEnable(true);
		
		 
		 
		float r =0,g=0,b=0;
		 
		Color color   = annotation.getColor();
		 
		r=(float)color.getRed()/255;
		g=(float)color.getGreen()/255;
		b=(float)color.getBlue()/255;
		 
		ColoringAttributes ca = new ColoringAttributes((float)r,(float)g,(float)b,ColoringAttributes.SHADE_FLAT);

			 
		Appearance appearance= new Appearance();

		
		
		LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, false);
		appearance.setLineAttributes(la);

		appearance.setColoringAttributes(ca);

		 
		Object[] verticeArray = annotation.getVertices().toArray();
		 
		Point3d [] verts = null;
		
		// Type 16 needs at least two vertices, which the check above guarantees.
		if(Atype == 16){
			// closed polygon: the first vertex is repeated at the end
			verts=new Point3d[verticeArray.length + 1];
			for (int k=0; k < verticeArray.length; k++) 
			{
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[k];
				verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
			}
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[0];
				verts[verticeArray.length] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
		}else if (Atype == 15 ||
				  Atype == 17 ||
				  Atype == 23){
			// ellipse outline; the closed variants draw three orthogonal ellipse arcs
			boolean isShut = false;
			
			if(Atype == 17  ||
			   Atype == 23)
				   isShut = true;
			// The closed variant fills 9 + 36 + 27 + 37 = 109 points. The open one fills 37
			// points: k from 0 to 36, that is 36 steps of 10 degrees, closing the full circle.
			if(isShut)
				verts = new Point3d[109];
			else
				verts = new Point3d[37];
			
			// Vertices 0, 1 and 3 (and 5 for the closed variant) must exist. Fewer vertices throw
			// ArrayIndexOutOfBoundsException.
			AnnotationVertex a1 = (AnnotationVertex)verticeArray[0];
			AnnotationVertex a2 = (AnnotationVertex)verticeArray[1];
			AnnotationVertex a3 = (AnnotationVertex)verticeArray[3];
			
			double dx = (a2.getX() - a1.getX()) / 1000 ;
			double dy = (a2.getY() - a1.getY()) / 1000 ;
			double dz = (a2.getZ() - a1.getZ()) / 1000 ;
			double radiusA = 0.5 * Math.sqrt(dx*dx + 
						                dy*dy + 
						                dz*dz);
			
			Vec3 ax_todo = new Vec3(dx,dy,dz);  
			
			// Coincident vertices make len() zero and the axis NaN.
			ax_todo = ax_todo.scale(1. / ax_todo.len());
			dx = (a3.getX() - a1.getX()) / 1000 ;
			dy = (a3.getY() - a1.getY()) / 1000 ;
			dz = (a3.getZ() - a1.getZ()) / 1000 ;
			double radiusB = 0.5 * Math.sqrt(dx*dx + 
                    					dy*dy + 
                    					dz*dz);
			
			Vec3 bx_todo = new Vec3(dx,dy,dz);  
			
			bx_todo = bx_todo.scale(1. / bx_todo.len());
			
			Vec3 xx = new Vec3(((a1.getX())/1000),
								((a1.getY())/1000),
								((a1.getZ())/1000));
			
			// (2π / 9) / 4 = π / 18, a step of 10 degrees.
			double alphinkrement = ((Math.PI * 2.) / 9.) / 4.;
			
			if(!isShut){
				for(int k = 0; k < 37; k++)
				{
					// Adding the radius offsets the ellipse so that it starts at a1 along the
					// axes, rather than being centred on a1.
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					
					Vec3 point = xx.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
						 
					verts[k] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
				}
			}else{
				AnnotationVertex a4 = (AnnotationVertex)verticeArray[5];
				dx = (a4.getX() - a1.getX()) / 1000 ;
				dy = (a4.getY() - a1.getY()) / 1000 ;
				dz = (a4.getZ() - a1.getZ()) / 1000 ;
				double radiusC = 0.5 * Math.sqrt(dx*dx + 
	                    					dy*dy + 
	                    					dz*dz);
				
				Vec3 cx_todo = new Vec3(dx,dy,dz);
				
				cx_todo = cx_todo.scale(1. / cx_todo.len());
				
				int pektiz = 0;
				
				Vec3 origin = xx.add(cx_todo.scale(radiusC));
				for(int k = 0; k < 9; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(ax_todo.scale(radiusA));
				for(int k = 0; k < 36; k++)
				{
					double xs = radiusB * Math.cos(k * alphinkrement) + radiusB;
					double ys = radiusC * Math.sin(k * alphinkrement) + radiusC;
					Vec3 point = origin.add(bx_todo.scale(xs)).add(cx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(cx_todo.scale(radiusC));
				for(int k = 9; k < 36; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(bx_todo.scale(radiusB));
				for(int k = 0; k < 37; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusC * Math.sin(k * alphinkrement) + radiusC;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(cx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
			}
			
			 
		}
		else if(Atype == 18 || Atype == 24){
			// box edges drawn as one line strip through the eight corners
			int[] boxOrder = {0, 5, 0, 1, 4, 1, 2, 7, 2, 3, 0, 3, 6, 5, 4, 7, 6};
			// This is a 17-point strip over 8 corners. Each box edge depends on this index order,
			// and each index must be below the vertex count.
			verts = new Point3d[boxOrder.length];
			for(int k = 0; k < boxOrder.length; k++)
			{
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[boxOrder[k]];
				verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
			}
		}
		else{
			verts=new Point3d[verticeArray.length];
		for(int k=0;k < verticeArray.length; k++) 
		{
			AnnotationVertex lavv = (AnnotationVertex)verticeArray[k];
			verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
		} 
		}
		
		// Each segment takes six doubles, start and end point, but only verts.length - 1 segments
		// are filled, so the last six entries stay 0.0 and are drawn as a zero-length segment at
		// the origin.
		double [] coords3d = new double[verts.length * 6];
		// Consecutive vertices become separate LineArray segments: vertex j to j+1. With 5
		// vertices this writes 4 segments into entries 0..23.
		for(int j = 0;j < verts.length - 1;j++){
			
			Point3d gr = (Point3d) verts[j];

			double gx = gr.x / 1000.;
			double gy = gr.y / 1000.;
			double gz = gr.z / 1000.;

			
			

		  // Vertex coordinates are divided by 1000 and then multiplied by ledSpaceVal. Z is
		  // mirrored against ledCubeVoxelSize, so gz = 0 lands at ledSpaceVal * ledCubeVoxelSize.
		  coords3d[j * 6 + 0] = ledSpaceVal * gx;
		  coords3d[j * 6 + 1] = ledSpaceVal * gy;
		  coords3d[j * 6 + 2] = ledSpaceVal * (ledCubeVoxelSize - gz);
		  
		  Point3d gr1 = (Point3d) verts[j + 1];

		  double gx1 = gr1.x / 1000.;
		  double gy1 = gr1.y / 1000.;
		  double gz1 = gr1.z / 1000.;


		  
		  coords3d[j * 6 + 3] = ledSpaceVal * gx1;
		  coords3d[j * 6 + 4] = ledSpaceVal * gy1;
		  coords3d[j * 6 + 5] = ledSpaceVal * (ledCubeVoxelSize - gz1);

		  
		  // Both branches of each conditional add the same two values, so gjx, gjy and gjz are
		  // simply the segment midpoints where labels are anchored.
		  double gjx = (coords3d[j*6+0]>coords3d[j*6+3] ? coords3d[j*6+0]+coords3d[j*6+3] : coords3d[j*6+3]+coords3d[j*6+0]) / 2.;
		  double gjy = (coords3d[j*6+1]>coords3d[j*6+4] ? coords3d[j*6+1]+coords3d[j*6+4] : coords3d[j*6+4]+coords3d[j*6+1]) / 2.;
		  double gjz = (coords3d[j*6+2]>coords3d[j*6+5] ? coords3d[j*6+2]+coords3d[j*6+5] : coords3d[j*6+5]+coords3d[j*6+2]) / 2.;

		  
		  
		  if(Atype == 20){
			  ll_textCoord.add(new Point3d(gjx,
					  		gjy,
					  		gjz));
		      // The label uses the unscaled coordinates (after /1000), not ledSpaceVal, multiplied
		      // by the spacing argument. Example: a difference of 3, 4, 0 at spacing 0.2 gives
		      // "1.00" with two fraction digits.
		      ll_textString.add(fmt.format(Math.sqrt(
		    		  ( gx-  gx1 )*( gx-  gx1 ) + 
		    		  ( gy-  gy1 )*( gy-  gy1 ) + 
		    		  ( gz-  gz1 )*( gz-  gz1 )
		    		  ) * spacing));
		  }
		  // Only the first segment gets a label, placed at its end point. The text is the third
		  // ':'-separated part of the view name, or "?" if there are fewer parts.
		  if(Atype == 21)
			  if(j == 0){
				 ll_textCoord.add(new Point3d( coords3d[j*6+3],
						 					   coords3d[j*6+4],
			                                   coords3d[j*6+5]));
				 String[] viewNameParts = tempVec.getViewName().split(":");
				 String sDistance = "?";
				 if(viewNameParts.length > 2)
					sDistance = viewNameParts[2];
				 int rtIdx = sDistance.indexOf("Angle");
				 if(rtIdx >= 0){
					 // This skips "Angle" plus one more character (six in total) and keeps text up
					 // to the next ':'. If "Angle" is the last text, the substring is out of range
					 // and throws.
					 sDistance = sDistance.substring(rtIdx + 6,sDistance.length());
					 rtIdx = sDistance.indexOf(":");
					 if(rtIdx > 0)
						 sDistance = sDistance.substring(0, rtIdx);
				 }
				 ll_textString.add(sDistance);
			  }
		}
		// The vertex count equals coords3d.length, although each vertex uses three doubles. Only
		// the first third of the vertices are set, and the rest stay at the origin.
		LineArray ar = new LineArray(coords3d.length,
										LineArray.COORDINATES);
		{
			ar.setCapability(1);
			ar.setCoordinates(0,coords3d);
		}
		Shape3D     shape3d = new Shape3D(ar,appearance);
		
		 rightGroupBranch.addChild(shape3d);
          
       }
	
	
	// Labels are added only in Direct3D mode. In every other case the collected text is discarded.
	if(m_Direct3D){
		
		Object[] textKoordinate = ll_textCoord.toArray();
		Object[] textString		= ll_textString.toArray();
		
		for(int sto = 0; sto < textKoordinate.length; sto++){
			Point3d p3d = (Point3d)textKoordinate[sto];

			
			BranchGroup bg = AxisRenderer.createLabel((String)textString[sto],
					(float)p3d.x,
					(float)p3d.y,
					(float)p3d.z);
			
			rightGroupBranch.addChild(bg);
		}
	}
	
	 
	rightGroupBranch.compile();
	
	// Any Throwable from setName is swallowed, and the branch is still attached.
	try{
		rightGroupBranch.setName(moduleName);
	}catch (Throwable e) {
	}
	// A branch is attached only if it has children, so an empty update just leaves the cleared
	// switch in place.
	if(rightGroupBranch.numChildren()>0){
		m_MeasurementSwitch.addChild(rightGroupBranch);
		
		// This reapplies the current visibility to the switch after the new child is added.
		onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
	}
}

	
}
