/*
 * Keeps two independent sets of planar sections through a 3D volume, one for the right side and
 * one for the left, each made of a "PA" list and a cross-section list whose entries are three
 * points: an origin, a point one unit along an in-plane direction, and the origin lifted to z=1.
 * createNewPA builds one side from a drawn 2D line and creates that side's RotationMatrix; after
 * that, the width updaters grow or shrink the lists at both ends, and rotate/translate change the
 * matrix. Every change recomputes the rotated copies that the getters return. Lock mode mirrors
 * widths, thickness, distance and view state onto the other side. resetData and setDefaultState
 * clear all sections, so createNewPA must run again before a side can be updated, rotated or
 * translated.
 */
package torrotor.tmj;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import torrotor.implant.RotationMatrix;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceView;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

public class SliceControllerTMJ extends SliceController {
	/**
	 * Range of axial slices that may be shown; resetData starts it at 0..m_ZSize and then replaces
	 * it with the image controller's range when one is given.
	 */
	protected int m_DataRangeMin = 0;
	protected int m_DataRangeMax = 0;
	/**
	 * Snapped PA widths: width × m_PixelSize is rounded to an int and divided back by m_PixelSize.
	 * Half of this value, rounded, gives how many cross sections lie on each side of the middle
	 * one.
	 */
	private double m_PALSectionWidth = 0;
	private double m_PARSectionWidth = 0;
	/**
	 * Requested PA widths before snapping; getEndPoints and lock-mode syncing read these instead
	 * of the snapped values.
	 */
	private double m_PALSectionWidthExact = 0;
	private double m_PARSectionWidthExact = 0;
	/**
	 * Widths that set how many PA sections lie on each side of the middle PA; they are stored
	 * without snapping.
	 */
	private double m_LeftSectionWidth = 0;
	private double m_RightSectionWidth = 0;
	/**
	 * Diagonal of a square of side m_XSize, e.g. 400 → about 565.7.
	 */
	protected double m_MaximumWidthVoxels;
	/**
	 * Three unit axes followed by the volume centre; getAxialAxes returns these, rotated when the
	 * orientation has a rotation.
	 */
	private Vec3 m_AxialSlice[];

	/**
	 * Unrotated section lists, each entry a Vec3[3]. Entries are kept symmetric around the middle
	 * section, so a list holds 2·range+1 entries.
	 */
	private ArrayList<Vec3[]> m_RightSections = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_LeftSections = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_RightPAs = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_LeftPAs = new ArrayList<Vec3[]>();

	/**
	 * Copies of the four lists above passed through the side's RotationMatrix; they are rebuilt
	 * after every change, and getSections/getSection read only these.
	 */
	private ArrayList<Vec3[]> m_RightSectionsRot = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_LeftSectionsRot = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_RightPAsRot = new ArrayList<Vec3[]>();
	private ArrayList<Vec3[]> m_LeftPAsRot = new ArrayList<Vec3[]>();

	/**
	 * Middle PA and middle cross section of each side, used as the reference frame when the lists
	 * grow; null until createNewPA, which the updaters check before doing anything.
	 */
	private Vec3 m_MiddleRightPA[] = null;
	private Vec3 m_MiddleLeftPA[] = null;
	private Vec3 m_MiddleRightSec[] = null;
	private Vec3 m_MiddleLeftSec[] = null;

	/**
	 * Local axes and centre of each side; rotate and translate update them and then rebuild the
	 * side matrix from them.
	 */
	private Vec3 m_RightX;
	private Vec3 m_RightY;
	private Vec3 m_RightZ;
	private Vec3 m_RightCenter;
	private Vec3 m_LeftX;
	private Vec3 m_LeftY;
	private Vec3 m_LeftZ;
	private Vec3 m_LeftCenter;

	/**
	 * Created in createNewPA, so rotating, translating or resizing a side needs createNewPA to
	 * have run for that side first.
	 */
	private RotationMatrix m_RightMatrix;
	private RotationMatrix m_LeftMatrix;
	/**
	 * Lock mode: when true, thickness, distance and width changes are also applied to the paired
	 * key, and createNewPA matches the new side to the existing one.
	 */
	private boolean m_Synchronized = true;
	/**
	 * Set to "PAR" or "PAL" by createNewPA; syncronize copies from this side when lock mode is
	 * switched on.
	 */
	private String m_LastEdited = null;    //last edited PA section
	/**
	 * Highlighted panel indices start at -1; setHighlightedIndex fires an event only when the
	 * value changes.
	 */
	private int m_HighlitedPAR = -1; // index of section, which is highlited
	private int m_HighlitedPAL = -1;
	private int m_HighlitedCR = -1;
	private int m_HighlitedCL = -1;


	private boolean m_Debug = false;
	static int m_lastXSize;
	static int m_lastYSize;

	/**
	 * Registers this controller with every non-null panoramic orientation, makes the first array
	 * entry the current orientation, and then creates the default views. The orientation array
	 * must hold at least one entry.
	 */
	public SliceControllerTMJ(ImageController controller)
	{
		super(controller, false, "T");

		//initialize the m_orientation from superclass
		m_Orientations = m_ImageController.getPanoramicOrientations();

		for(int i=0; i<m_Orientations.length; i++)
		{
			if(m_Orientations[i] != null)
				m_Orientations[i].addSliceController(this); // all planes
		}
		m_Orientation = m_Orientations[0];
		
		setDefaultViews();
	}

	@Override
	protected void setDefaultViews() {
		// CR and CL are set up as a grid of five panels in one row, with focus on index 2, the
		// middle panel.
		SliceView cr = new SliceView("CR");
		cr.setGridPanelCnt(5);  // group of plains
		cr.setGridRowCnt(1);
		cr.setGridFocus(2);
		m_SliceViews.put("CR", cr);

		SliceView cl = new SliceView("CL");
		cl.setGridPanelCnt(5);
		cl.setGridRowCnt(1);
		cl.setGridFocus(2);
		m_SliceViews.put("CL", cl);

		m_SliceViews.put("PAR", new SliceView("PAR"));
		m_SliceViews.put("PAL", new SliceView("PAL"));
		m_SliceViews.put("PAR", new SliceView("PAR"));
		m_SliceViews.put("TA", new SliceView("TA"));
	}

//--------------------------------------------------------------------------------------------------------
	



	/**
	 * Reloads sizes and data range from the image controller and resets the state.
	 * 
	 * @param key - actual key
	 */
	@Override
	public void resetData(String key) {
		// Reads the sizes from the current orientation, rebuilds the axial axes, keeps the axial
		// slice inside the data range, resets thickness and then clears all sections through
		// setDefaultState.
		if(m_Debug) System.out.println("SliceControllerTMJ:resetData");
		m_PixelSize = m_ImageController.getPixelSizeMM(); 
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);
		m_MaximumWidthVoxels=Math.sqrt(2)*m_XSize;
		m_DataRangeMin=0;
		m_DataRangeMax=m_ZSize;

		// The centre uses integer halves of the sizes, e.g. 512×512×301 gives (256,256,150).
		m_AxialSlice=new Vec3[4];
		m_AxialSlice[0]=new Vec3(1,0,0);
		m_AxialSlice[1]=new Vec3(0,1,0);
		m_AxialSlice[2]=new Vec3(0,0,1);
		m_AxialSlice[3]=new Vec3(m_XSize/2, m_YSize/2, m_ZSize/2);
		
		//get the data range
		int range[] = m_ImageController.getDataRange();
		// With no range from the image controller, the range stays 0..m_ZSize set above.
		if(range != null) 
		{
			m_DataRangeMin = range[0];
			m_DataRangeMax = range[1];
		}
		
		SliceView sv = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));  // get axial
		double currentSlice = sv.getSlice(); 
		// A slice outside the range is moved to its integer midpoint, e.g. range 40..200 moves it
		// to 120.
		if(m_DataRangeMin > currentSlice || m_DataRangeMax<currentSlice)
			sv.setSlice((m_DataRangeMin+(m_DataRangeMax-m_DataRangeMin)/2)); // set slice to middle axial plane: center of data range.
		
		m_ThicknessInVoxels = m_ImageController.getThickness();
		// A negative thickness from the image controller falls back to 3 voxels; adjustThickness
		// receives voxels × m_PixelSize.
		if(m_ThicknessInVoxels < 0)
			m_ThicknessInVoxels = 3;
		adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "TA");
		fireSliceChangeEvent(18, m_UIKey);
		
		// setDefaultState resets the range to 0..m_ZSize, so the loaded range has to be applied
		// again after it; swapping these two lines would lose the range.
		setDefaultState();
		if(range != null) setDataRange(range[0], range[1]);
	}

//------------------------get/Set methods---------------------------------------------------------------------------

	
	/**
	 * Rebuilds the right cross sections when the PAR width changes.
	 * The width is snapped to whole voxels.
	 * 
	 * @param newPARWidth 	
	 * 
	 */
	public void updateRightPA(double newPARWidth)
	{
		// Changes the number of right cross sections. Growing adds offsets oldRange+1..newRange
		// along the middle PA direction, positive ones at the front and negative ones at the back.
		// Shrinking drops the same count from both ends. Example with m_PixelSize 0.3 and width
		// 51: 15.3 rounds to 15, the snapped width is 50.0 and the range is (int)(25.5)=25, giving
		// 51 entries.
		if(m_Debug) System.out.println("SliceControllerTMJ:updateRightPA");
		if (m_MiddleRightPA == null) return;
		int oldRange = (int) ((m_PARSectionWidth / 2) + 0.5 );
		
		//snap the width to whole voxels
		int newSnapedWidth=(int) ((newPARWidth *m_PixelSize)+0.5);
		double newSnapedWidthExact=newSnapedWidth/m_PixelSize;
		
		int newRange = (int) ((newSnapedWidthExact / 2) + 0.5 );

		m_PARSectionWidth = newSnapedWidthExact;
		m_PARSectionWidthExact=newPARWidth; //not snaped
		
		// If the range is unchanged, only the width fields above change and the lists stay as they
		// are.
		if(oldRange < newRange)
		{
			int diff = newRange - oldRange;
			
			//set the cross section view
			SliceView cr = m_SliceViews.get("CR");
			// diff entries are inserted at the front, so the CR slice is moved by diff to keep
			// showing the same section.
			cr.setSlice(cr.getSlice() + diff);
			
			// r1 is the shared origin; mult1 is the unit direction of the middle cross section and
			// r2 the unit direction of the middle PA, so each new section is stepped along r2 and
			// spans mult1.
			Vec3 r1 = m_MiddleRightSec[0];
			Vec3 sub3 = (m_MiddleRightSec[1].sub(r1));
			double len = sub3.len();
			Vec3 mult1 = sub3.scale(1/len);  //section vector
			
			Vec3 sub = m_MiddleRightPA[1].sub(r1);
			double len2 = sub.len();
			
			Vec3 r2 = sub.scale(1/len2);    
			Vec3[] section;
			
			for(int i=oldRange+1; i<=newRange;i++)
			{
				//positiv Direction
				Vec3 mult = r2.scale(i);
				Vec3 p = r1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(mult1);
				
				m_RightSections.add(0,section);
				
				//negativ Direction
				Vec3 mult2 = r2.scale(-1*i);
				Vec3 p2 = r1.add(mult2);
				Vec3 m2 = new Vec3(p2.x, p2.y, 1);
				section=new Vec3[3];
				section[0] = p2;
				section[2] = m2;
				section[1] = p2.add(mult1);
				
				m_RightSections.add(section);
			}
				
				//rotate right panoramic sections
				m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
				
			
			
		}
		else if(oldRange > newRange) // old range is larger , we need to make it smaller
		{
			int diff = oldRange - newRange;
			// Each pass removes one entry from each end, which keeps the middle section at the
			// centre index.
			for(int i=0; i<diff; i++)
			{
				m_RightSections.remove(0);
				m_RightSections.remove(m_RightSections.size()-1);
			}
			

			SliceView cr = m_SliceViews.get("CR");
			// The slice moves back by diff and is clamped to 0..size-1, e.g. old 25, new 20, slice
			// 30 → 25 in a 41-entry list.
			double pos = cr.getSlice() - diff;
			if(pos<0)
				pos = 0;
			else if(pos >= m_RightSections.size())
				pos = m_RightSections.size()-1;
			cr.setSlice(pos);
			m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		}
			
			
		
	}
	
	
	/**
	 * Resizes the right PA list in the same way as updateRightPA, but uses the unsnapped width,
	 * steps along the middle cross-section direction and shifts the PAR slice. m_RightSectionWidth
	 * is updated in every branch, including when the range does not change.
	 */
	public void updateRightSec(double newSectionWidth)
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:updateRightSec");
		if (m_MiddleRightPA == null) return;
		int oldRange = (int) ((m_RightSectionWidth / 2) + 0.5);
		int newRange = (int) ((newSectionWidth / 2) + 0.5);
		
		if(oldRange < newRange)
		{
			int diff = newRange - oldRange;
			
			//set the PA view
			SliceView cr = m_SliceViews.get("PAR");  
			// diff entries are inserted at the front, so the PAR slice moves by diff to stay on
			// the same section.
			cr.setSlice(cr.getSlice() + diff);
			m_RightSectionWidth=newSectionWidth;
			
			Vec3 r1 = m_MiddleRightSec[0];
			Vec3 sub3 = (m_MiddleRightSec[1].sub(r1));
			double len = sub3.len();
			Vec3 mult1 = sub3.scale(1/len);
			
			Vec3 sub = m_MiddleRightPA[1].sub(r1);
			double len2 = sub.len();
			
			Vec3 r2 = sub.scale(1/len2);
			Vec3[] section;
			
			// New PA sections are offset by i along mult1, the cross direction, and span r2, the
			// PA direction.
			for(int i=oldRange+1; i<=newRange; i++)  //add at the beginning and at the end.
			{
				//positiv Direction
				Vec3 mult = mult1.scale(i);
				Vec3 p = r1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(r2);
				
				m_RightPAs.add(0, section);
				
				//negativ Direction
				Vec3 mult2 = mult1.scale(-1*i);
				Vec3 p2 = r1.add(mult2);
				Vec3 m2 = new Vec3(p2.x, p2.y, 1);
				section=new Vec3[3];
				section[0] = p2;
				section[2] = m2;
				section[1] = p2.add(r2);
				
				m_RightPAs.add(section);
				
			}
			
			m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
			
			
		}
		else if(oldRange > newRange) // old range is larger , we need to make it smaller
		{
			int diff = oldRange - newRange;
			for(int i=0; i<diff; i++)
			{				
				m_RightPAs.remove(0);
				m_RightPAs.remove(m_RightPAs.size()-1);

			}
			

			SliceView pa = m_SliceViews.get("PAR");     /* set PAR slice*/
			// Clamped to 0..size-1 once both ends have been trimmed.
			double pos = pa.getSlice() - diff;
			m_RightSectionWidth=newSectionWidth;
			if(pos<0)
				pos = 0;
			else if(pos >= m_RightPAs.size())
				pos = m_RightPAs.size()-1;
			pa.setSlice(pos);
			m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		}
		else
		{
			m_RightSectionWidth=newSectionWidth;
		}
		
	}

	
//	------------------------------ Left Part------------------------------------------------------------------
	
	public void updateLeftPA(double PALSectionWidth)
	{
		// Left counterpart of updateRightPA with the order mirrored: positive offsets are appended
		// and negative ones go to the front, and mult1 is taken from origin minus the second point
		// of the middle cross section. The CL slice is moved by diff, so the view stays on the
		// same section.
		if(m_Debug) System.out.println("SliceControllerTMJ:updateLeftPA");
		if (m_MiddleLeftPA == null) return;
		int oldRange = (int) ((m_PALSectionWidth / 2) + 0.5);
		//snap the width to whole voxels
		int newSnapedWidth=(int) ((PALSectionWidth *m_PixelSize)+0.5);
		double newSnapedWidthExact=newSnapedWidth/m_PixelSize;
		
		int newRange = (int) ((newSnapedWidthExact / 2) + 0.5 );
		
		m_PALSectionWidth = newSnapedWidthExact;
		m_PALSectionWidthExact=PALSectionWidth; //not snaped
		
		if(oldRange < newRange)
			{
			int diff = newRange - oldRange;	
			
			//set the cross section view
			SliceView cl = m_SliceViews.get("CL");
			// Shifted before the lists change because negative offsets are inserted at the front.
			cl.setSlice(cl.getSlice() + diff);
			
			Vec3 r1 = m_MiddleLeftSec[0];
			Vec3 sub3 = (r1.sub(m_MiddleLeftSec[1]));
			double len = sub3.len();
			Vec3 mult1 = sub3.scale(1/len);
			
			Vec3 sub = m_MiddleLeftPA[1].sub(r1);
			double len2 = sub.len();
			
			Vec3 r2 = sub.scale(1/len2);
			Vec3[] section;
			
			for(int i=oldRange+1; i<=newRange; i++)
			{
				//positiv Direction
				Vec3 mult = r2.scale(i);
				Vec3 p = r1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(mult1);
				
				m_LeftSections.add(section);
				
				//negativ Direction
				Vec3 mult2 = r2.scale(-1*i);
				Vec3 p2 = r1.add(mult2);
				Vec3 m2 = new Vec3(p2.x, p2.y, 1);
				section=new Vec3[3];
				section[0] = p2;
				section[2] = m2;
				section[1] = p2.add(mult1);
				
				m_LeftSections.add(0, section);				
			}	
			//rotate left panoramic sections
			m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);			
		}
	else if(oldRange > newRange) // old range is larger , we need to make it smaller
	{
		int diff = oldRange - newRange;
		// Removes one entry from each end per pass, then clamps the CL slice to the new list.
		for(int i=0; i<diff; i++)
		{
			m_LeftSections.remove(0);
			m_LeftSections.remove(m_LeftSections.size()-1);
		}
		

		SliceView cl = m_SliceViews.get("CL");
		double pos = cl.getSlice() - diff;
		if(pos<0)
			pos = 0;
		else if(pos >= m_LeftSections.size())
			pos = m_LeftSections.size()-1;
		cl.setSlice(pos);
		m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
	}
		
	}
	
	public void updateLeftSec(double newSectionWidth)
	{
		// Left counterpart of updateRightSec. Offsets of -i·mult1 are appended and +i·mult1 go to
		// the front, and the PAL slice is moved by diff. m_LeftSectionWidth is stored in every
		// branch.
		if(m_Debug) System.out.println("SliceControllerTMJ:updateLeftSec");
		if (m_MiddleLeftPA == null) return;
		int oldRange = (int) ((m_LeftSectionWidth / 2) + 0.5);
		int newRange = (int) ((newSectionWidth / 2) + 0.5);
		
		if(oldRange < newRange)
		{
			int diff = newRange - oldRange;	
			
			//set the PA view
			SliceView pa = m_SliceViews.get("PAL");
			pa.setSlice(pa.getSlice() + diff);		
			m_LeftSectionWidth=newSectionWidth;
			
			Vec3 r1 = m_MiddleLeftSec[0];
			Vec3 sub3 = (r1.sub(m_MiddleLeftSec[1]));
			double len = sub3.len();
			Vec3 mult1 = sub3.scale(1/len);
			
			Vec3 sub = m_MiddleLeftPA[1].sub(r1);
			double len2 = sub.len();
			
			Vec3 r2 = sub.scale(1/len2);
			Vec3[] section;
			
			for(int i=oldRange+1; i<=newRange; i++)
			{
				//positiv Direction
				Vec3 mult = mult1.scale(-1*i);
				Vec3 p = r1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(r2);
				
				m_LeftPAs.add(section);

				
				//negativ Direction
				Vec3 mult2 = mult1.scale(i);
				Vec3 p2 = r1.add(mult2);
				Vec3 m2 = new Vec3(p2.x, p2.y, 1);
				section=new Vec3[3];
				section[0] = p2;
				section[2] = m2;
				section[1] = p2.add(r2);
				
				m_LeftPAs.add(0, section); 	
				
				
				
			}	
			m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);	
		}	
		else if(oldRange > newRange) // old range is larger , we need to make it smaller
		{
			int diff = oldRange - newRange;
			for(int i=0; i<diff; i++)
			{
				m_LeftPAs.remove(0);
				m_LeftPAs.remove(m_LeftPAs.size()-1);
			}			

			SliceView pa = m_SliceViews.get("PAL"); 	 /* set PAL slice*/
			// Moved back by diff and clamped to 0..size-1.
			double pos = pa.getSlice() - diff;
			m_LeftSectionWidth=newSectionWidth;
			
			if(pos<0)
				pos = 0;
			else if(pos >= m_LeftPAs.size())
				pos = m_LeftPAs.size()-1;
			pa.setSlice(pos);
			m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		}
		else
		{
			m_LeftSectionWidth=newSectionWidth;
		}

	}
	


//----------------------------------------------------------------------------------------------------------------------------
	
	public void rotateRight(double angle)
	{
		// angle is in radians. Each stored axis is passed through m_RightZ.transform with the
		// angle, so successive calls build on the axes left by the previous call. The matrix is
		// then rebuilt from the new axes and the unchanged centre, both right lists are
		// re-rotated, and event 33 is fired with true and key "R".
		if(m_Debug) System.out.println("SliceControllerTMJ:rotateRight "+Math.toDegrees(angle));
		
		m_RightX = m_RightZ.transform(m_RightX, angle);
		m_RightY = m_RightZ.transform(m_RightY, angle);
		m_RightZ = m_RightZ.transform(m_RightZ, angle);
		m_RightMatrix.setRotation(new Vector3d(m_RightX.x,m_RightX.y, m_RightX.z),
				new Vector3d(m_RightY.x,m_RightY.y, m_RightY.z),
				new Vector3d(m_RightZ.x,m_RightZ.y, m_RightZ.z),
				new Vector3d(m_RightCenter.x, m_RightCenter.y, m_RightCenter.z));
		
		//rotate right panoramic sections
		m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		fireSliceChangeEvent(33, true, "R");
		
	}
	
	
	public void translateRight(double x, double y)
	{
		// Moves the right centre by (x, y) in the axial plane only; offsets add up over calls.
		// Only the matrix centre changes before both right lists are re-rotated.
		if(m_Debug) System.out.println("SliceControllerTMJ:translateRight");
		Vec3 off = new Vec3(x,y,0);
		m_RightCenter = m_RightCenter.add(off);
		m_RightMatrix.setCenter(new Vector3d(m_RightCenter.x,
				m_RightCenter.y,
				m_RightCenter.z));
		
		//rotate right sections
		m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		fireSliceChangeEvent(33, true, "R");	
	}

	
	public void rotateLeft(double angle)
	{
		// Left counterpart of rotateRight: rotates the left axes about m_LeftZ, rebuilds
		// m_LeftMatrix, re-rotates both left lists and fires event 33 with key "L".
		if(m_Debug) System.out.println("SliceControllerTMJ:rotateLeft angle "+Math.toDegrees(angle));
		
		m_LeftX = m_LeftZ.transform(m_LeftX, angle);
		m_LeftY = m_LeftZ.transform(m_LeftY, angle);
		m_LeftZ = m_LeftZ.transform(m_LeftZ, angle);
		m_LeftMatrix.setRotation(new Vector3d(m_LeftX.x,m_LeftX.y, m_LeftX.z),
				new Vector3d(m_LeftY.x,m_LeftY.y, m_LeftY.z),
				new Vector3d(m_LeftZ.x,m_LeftZ.y, m_LeftZ.z),
				new Vector3d(m_LeftCenter.x, m_LeftCenter.y, m_LeftCenter.z));
		
		//rotate left panoramic sections
		m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		fireSliceChangeEvent(33, true, "L");
		
	}
	
	public void translateLeft(double x, double y)
	{
		// Adds (x, y, 0) to the left centre, updates the matrix centre and re-rotates both left
		// lists.
		if(m_Debug) System.out.println("SliceControllerTMJ:translateLeft");
		Vec3 off = new Vec3(x,y,0);
		m_LeftCenter = m_LeftCenter.add(off);
		m_LeftMatrix.setCenter(new Vector3d(m_LeftCenter.x,
				m_LeftCenter.y,
				m_LeftCenter.z));
		
		//rotate left sections
		m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		fireSliceChangeEvent(33, true, "L");	
	}
	
	public void PAEditDone()
	{
		// Fires event 33 with false and no key; rotate and translate pass true and a side key
		// instead.
		if(m_Debug) System.out.println("SliceControllerTMJ:PAEditDone");
		fireSliceChangeEvent(33, false, null);
	}

//-------------------------when new pavoramic curve is generated---------------------------------------------------

	
	/**
	 * Create a new pavorama curve. 
	 * 
	 * @param x1 : x1,y1,x2,y2, start and end points
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param side  "L"(Left) or "R"(Right)
	 */
	public void createNewPA(double x1, double y1, double x2, double y2, String side)
	{
		
		 // Builds one side from a drawn line. The midpoint becomes the origin, the unit vector
		 // toward (x2, y2) is x, its perpendicular in the plane is y, and z is vertical. The PA
		 // list is stepped along y and the cross list along x, each holding 2·half+1 entries with
		 // the middle at index half. Any side other than "R" builds the left side.
		 if(m_Debug) System.out.println("SliceControllerTMJ:createNewPA");

		//set all the m_SliceViews with initial data. 
		SliceView pa1 = m_SliceViews.get("PAR");
		// Each of the four views gets its default distance and thickness from the image
		// controller, multiplied by 0.1.
		pa1.setDistance(0.1*m_ImageController.getDefaultDistanceValue("PAR"));
		pa1.setThickness(0.1*m_ImageController.getDefaultThicknessValue("PAR"));
		SliceView pa2 = m_SliceViews.get("PAL");
		pa2.setDistance(0.1*m_ImageController.getDefaultDistanceValue("PAL"));
		pa2.setThickness(0.1*m_ImageController.getDefaultThicknessValue("PAL"));
		SliceView s1 = m_SliceViews.get("CR");
		s1.setDistance(0.1*m_ImageController.getDefaultDistanceValue("CR"));
		s1.setThickness(0.1*m_ImageController.getDefaultThicknessValue("CR"));
		SliceView s2 = m_SliceViews.get("CL");
		s2.setDistance(0.1*m_ImageController.getDefaultDistanceValue("CL"));
		s2.setThickness(0.1*m_ImageController.getDefaultThicknessValue("CL"));
	
		// e.g. (0,0)–(30,40) gives width 50 and midpoint (15,20).
		double paWidth = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));  // Pythagoras
		double midX = x1 + (x2-x1)/2; //Center of the new created Plain
		double midY = y1 + (y2-y1)/2;
		if(side.equals("R"))
		{
			// create base
			Vec3 p1 = new Vec3(midX, midY, 0);
			Vec3 p2 = new Vec3(x2, y2, 0);
			
			Vec3 sub = p2.sub(p1);
			double len = sub.len();
			Vec3 x = sub.scale(1/len);  //normalisation
			Vec3 p3 = new Vec3(midX-(y2-midY), midY+(x2-midX), 0);
			sub = p3.sub(p1);
			len = sub.len();
			Vec3 y = sub.scale(1/len);
			Vec3 p4 = new Vec3(midX, midY, 1);  //Vertical direction
			sub = p4.sub(p1);
			len = sub.len();
			Vec3 z = sub.scale(1/len);
			
			//snap the whole right plain
			m_PARSectionWidthExact=paWidth;
			// int / double here is floating division, e.g. width 50 at 0.3 gives 15 → 50.0.
			m_PARSectionWidth=(int)((m_PARSectionWidthExact*m_PixelSize)+0.5)/m_PixelSize; //snap to voxels
			
			//set right Section width
			if(m_Synchronized && m_LeftPAs.size()>0)
			{
				m_RightSectionWidth=m_LeftSectionWidth;
				if(m_PALSectionWidth!=m_PARSectionWidth) updateLeftPA(m_PARSectionWidthExact); //PAL has different value, then update it to fit PARwidth
			}
			else
			{
				m_RightSectionWidth = m_PARSectionWidthExact;
			}			
			
			m_LastEdited = "PAR";
			// pSize sets the PA count and csSize the cross count. Slices are set to one before the
			// middle index, e.g. pSize 25 gives slice 24 in a 51-entry list.
			int pSize = (int) ((m_RightSectionWidth / 2) + 0.5);
			int csSize = (int) ((m_PARSectionWidth / 2) + 0.5);
			SliceView pa = m_SliceViews.get("PAR");
			pa.setSlice(pSize-1);
			SliceView cs = m_SliceViews.get("CR");
			cs.setSlice(csSize-1);
			
			// The old right sections are replaced; the rotated copies are rebuilt later by
			// rotateRight.
			m_RightSections = new ArrayList<Vec3[]>();
			m_RightPAs = new ArrayList<Vec3[]>();
			
			m_RightX = new Vec3(x);
			m_RightY = new Vec3(y);
			m_RightZ = new Vec3(z);
			m_RightCenter = new Vec3(p1);   /*center is located on the base plain*/
			Vec3[] base = new Vec3[3];
			base[0] = p1;
			base[1] = p2;
			base[2] = p4;
			m_MiddleRightPA = base;   /* the base is also the middle panoramic section */
			m_RightPAs.add(base);
			Vec3 mult;
			Vec3 p;
			Vec3[] section;
			//init right panoramic sections
			for(int i=1; i<=pSize;i++)
			{
				//positiv Direction
				mult = y.scale(i);
				p = p1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(x);
				
				m_RightPAs.add( 0, section);
				
				//negative Direction
				mult = y.scale(-1*i);
				p = p1.add(mult);
				m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(x);
				
				m_RightPAs.add(section);
				
			}
			

			// Unlike the others, the middle cross section uses p3 as its second point, which is p1
			// plus y times the half line length, not p1 plus y.
			section=new Vec3[3]; 
			section[0] = p1;
			section[1] = p3;
			section[2] = p4;
			m_MiddleRightSec=section;
			m_RightSections.add(section);      /*cross section through the middle PA*/
			//init right crosssections
			for(int i=1; i<=csSize;i++)
			{
				mult = x.scale(i);
				p = p1.add(mult);
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(y);
				m_RightSections.add(0,section);
				
				mult = x.scale(-1*i);
				p = p1.add(mult);
				m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(y);
				
				m_RightSections.add(section);
				
			}			
			
			//create Matrix
			m_RightMatrix = new RotationMatrix(new Vector3d(midX, midY, 0));
			// atan gives the slope angle of x, and π is added when x2 ≥ x1; for the example, 0.927
			// becomes about 4.069 rad. A vertical line gives x.x = 0, the quotient ±infinity and
			// an angle of ±π/2.
			double angle = Math.atan(m_RightX.y/m_RightX.x);
			if(x2-x1 >= 0)
				angle = Math.PI+angle;
			
			// rotateRight both creates the rotated lists and fires its event, and PAEditDone then
			// fires the closing event.
			rotateRight(angle);
			PAEditDone();
			
		}
		else
		{
			
			// create Base
			Vec3 p1 = new Vec3(midX, midY, 0);
			Vec3 p2 = new Vec3(x2, y2, 0);
			Vec3 sub = p2.sub(p1);
			double len = sub.len();
			Vec3 x = sub.scale(1/len);
			// p3 lies on the opposite side of the midpoint from the right branch, but y is taken
			// as p1 − p3, so it points in the same direction as the right-hand y.
			Vec3 p3 = new Vec3(midX+(y2-midY), midY-(x2-midX) , 0);
			sub = p1.sub(p3);   
			len = sub.len();
			Vec3 y = sub.scale(1/len);
			sub = (new Vec3(midX, midY, 1)).sub(p1);  //vertical direction
			len = sub.len();
			Vec3 z = sub.scale(1/len);
			
			//set left Section width
			m_PALSectionWidthExact=paWidth;
			m_PALSectionWidth=(int)((m_PALSectionWidthExact*m_PixelSize)+0.5)/m_PixelSize; //snap to voxels
			
			// Mirrors the right branch: when locked and the right side exists, the left PA width
			// is copied and the right cross list is resized.
			if(m_Synchronized && m_RightPAs.size()>0)
			{
				m_LeftSectionWidth=m_RightSectionWidth;
				if(m_PARSectionWidth!=m_PALSectionWidth) updateRightPA(m_PALSectionWidthExact); //PAR has different value, then update it to fit PALwidth
			}
			else
			{
				m_LeftSectionWidth = m_PALSectionWidthExact;
			}
			m_LastEdited = "PAL";
			int pSize = (int) ((m_LeftSectionWidth / 2) + 0.5);
			int csSize = (int) ((m_PALSectionWidth / 2) + 0.5);
			SliceView pa = m_SliceViews.get("PAL");
			pa.setSlice(pSize-1);
			SliceView cs = m_SliceViews.get("CL");
			cs.setSlice(csSize-1);
			
			m_LeftSections = new ArrayList<Vec3[]>();
			m_LeftPAs = new ArrayList<Vec3[]>();
			
			m_LeftX = new Vec3(x);
			m_LeftY = new Vec3(y);
			m_LeftZ = new Vec3(z);
			m_LeftCenter = new Vec3(p1);
			Vec3[] base = new Vec3[3];
			base[0] = p1;
			base[1] = p2;
			base[2] = new Vec3(midX, midY, 1);
			m_MiddleLeftPA = base;
			m_LeftPAs.add(base);
			Vec3 mult;
			Vec3 p;
			Vec3[] section;
			//init left panoramic sections
			for(int i=1; i<=pSize; i++)
			{
				//Poitive Direction
				mult = y.scale(i);
				p = p1.add(mult);   
				Vec3 m = new Vec3(p.x, p.y, 1);   //p to m just 1 in z direction
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(x);
				
				m_LeftPAs.add(0, section); 	
				
				//negative Direction
				mult = y.scale(-1*i);
				p = p1.add(mult);
				m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.add(x);
				
				m_LeftPAs.add(section);				
				
			}		
			
			
			section=new Vec3[3]; 
			section[0] = p1;
			section[1] = p3;
			section[2] = new Vec3(midX, midY, 1);
			m_MiddleLeftSec=section;
			m_LeftSections.add(section);
			// init cross sections
			for(int i=1; i<=csSize;i++)
			{
				//Poitive Direction
				mult = x.scale(i);
				p = p1.add(mult);  
				Vec3 m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;    
				section[1] = p.sub(y);
				
				m_LeftSections.add(section);
				
				//negative Direction
				mult = x.scale(-1*i);
				p = p1.add(mult);
				m = new Vec3(p.x, p.y, 1);
				section=new Vec3[3];
				section[0] = p;
				section[2] = m;
				section[1] = p.sub(y);
				
				m_LeftSections.add(0, section);
				
			}				
			
			//create Matrix
			m_LeftMatrix = new RotationMatrix(new Vector3d(midX, midY, 0));
			// π is added only when x2 < x1, the opposite test to the right branch; the example
			// line keeps 0.927 rad.
			double angle = Math.atan(m_LeftX.y/m_LeftX.x);
			if(x2-x1 < 0)
				angle = Math.PI+angle;
			
			rotateLeft(angle);
			PAEditDone();
					
			
		}	
		
	}
	
	/**
	 *   Returns the axial Axes rotated by the Matrix, if it is set
	 *   otherwise the passed axes are returned
	 *   
	 *   */
	public Vec3[] getAxialAxes() {
		// Without a rotation, the stored array itself is returned, so callers share m_AxialSlice.
		if(m_Debug) System.out.println("SliceControllerTMJ:getAxialAxes");
		if(m_Orientation.rotationSet()) {
			return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
		}else return m_AxialSlice;
	}
	
	public double[] getEndPoints(String key) {
		// Any key ending in "R" is treated as right and every other key as left. The result is the
		// middle PA origin ± half the exact PA width along the middle PA direction, rotated by the
		// side matrix, as {x0,y0,x1,y1} with z dropped. It returns null when that side has no
		// rotated cross sections. Exact width 51 gives offsets ±25.5; the right side lists the +
		// end first and the left side the − end first.
		if(m_Debug) System.out.println("SliceControllerTMJ:getEndPoints");
		double sec[] = new double[4]; 
		if(key.endsWith("R")) {
			if(m_RightSectionsRot.size() == 0)  return null;
			else {
				Vec3[] frontSec = new Vec3[2];
				Vec3[] s = m_MiddleRightPA;
				Vec3 p1 = s[0];
				Vec3 sub = s[1].sub(p1);
				double len = sub.len();
				Vec3 pos = sub.scale(1/len);
				double l = 0.5* m_PARSectionWidthExact;
				frontSec[0]=p1.add(pos.scale(l));
				frontSec[1]=p1.add(pos.scale(-l));
				frontSec = m_RightMatrix.rotateVecPoint(frontSec);
				sec[0] = frontSec[0].x;
				sec[1] = frontSec[0].y;
				sec[2] = frontSec[1].x;
				sec[3] = frontSec[1].y;
			}			
		}
		else {
			if(m_LeftSectionsRot.size() == 0)  return null;
			else {
				Vec3[] sagSec = new Vec3[2];
				Vec3[] s = m_MiddleLeftPA;
				Vec3 p1 = s[0];
				Vec3 sub = s[1].sub(p1);
				double len = sub.len();
				Vec3 pos = sub.scale(1/len);
				double l = 0.5* m_PALSectionWidthExact;
				sagSec[0]=p1.add(pos.scale(-l));
				sagSec[1]=p1.add(pos.scale(l));
				sagSec = m_LeftMatrix.rotateVecPoint(sagSec);
				sec[0] = sagSec[0].x;
				sec[1] = sagSec[0].y;
				sec[2] = sagSec[1].x;
				sec[3] = sagSec[1].y;
			}			
		}
		return sec; 
	}

	/**
	 * Returns the X size of the volume.
	 */
	public int getMaxSagittal() {
		return m_XSize;
	}
		
	public String getPairKey(String key) {
		// Swaps sides for PA and cross keys; any other key gives null.
		if(m_Debug) System.out.println("SliceControllerTMJ:getPairKey");
		String pairKey = null;
		if(key.equals("PAR"))
			pairKey="PAL";
		else if(key.equals("PAL"))
			pairKey="PAR";
		else if(key.equals("CR"))
			pairKey="CL";
		else if(key.equals("CL"))
			pairKey="CR";
		return pairKey; 
	} 
	
	public String getCrossingKey(String key) {
		// Maps each PA key to the cross key of the same side and back; other keys give null.
		if(m_Debug) System.out.println("SliceControllerTMJ:getCrossingKey");
		String pairKey = null;
		if(key.equals("PAR"))
			pairKey="CR";
		else if(key.equals("PAL"))
			pairKey="CL";
		else if(key.equals("CR"))
			pairKey="PAR";
		else if(key.equals("CL"))
			pairKey="PAL";
		return pairKey; 
	} 
	
	public boolean exist(String key) {
		// Checks the unrotated list that belongs to the key; unknown keys give false.
		if(m_Debug) System.out.println("SliceControllerTMJ:exist");
		boolean exist = false;
		if(key.equals("PAR") && (m_RightPAs.size()>0))
			exist=true;
		else if(key.equals("PAL") && (m_LeftPAs.size()>0))
			exist=true;
		else if(key.equals("CR") && (m_RightSections.size()>0))
			exist=true;
		else if(key.equals("CL") && (m_LeftSections.size()>0))
			exist=true;
		return exist;
	} 
	
	public boolean pairExist(String key) {
		// Checks the other side's list for the key; unknown keys give false.
		if(m_Debug) System.out.println("SliceControllerTMJ:pairExist");
		boolean pairExist = false;
		if(key.equals("PAR") && (m_LeftPAs.size()>0))
			pairExist=true;
		else if(key.equals("PAL") && (m_RightPAs.size()>0))
			pairExist=true;
		else if(key.equals("CR") && (m_LeftSections.size()>0))
			pairExist=true;
		else if(key.equals("CL") && (m_RightSections.size()>0))
			pairExist=true;
		return pairExist;
	} 
	
	@Override
	public void clearData(int i) {
		// Only fires event 20 with i; no section data is changed here.
		if(m_Debug) System.out.println("SliceControllerTMJ:clearData");
		fireSliceChangeEvent(20, i);
		
	}
	

	@Override
	public void setDefaultState() {
		// setDataRange runs first and may recentre the axial slice. The sliceChange calls run
		// while the old lists still exist, so for PAR/PAL/CR/CL an index outside the current list
		// size is dropped silently by its range check.
		if(m_Debug) System.out.println("SliceControllerTMJ:setDefaultState");
		setDataRange(0, m_ZSize);
		// m_ZSize / 2 is integer division before widening, e.g. 301 → 150.0.
		double size = (m_ZSize) / 2;
		sliceChange(size, Constant3D.getAxialOfThisModule(m_UIKey), false);
		sliceChange(size, "PAR", false);
		sliceChange(size, "PAL", false);
		sliceChange(size, "CR", false);
		sliceChange(size, "CL", false);
		
		// The rotated lists are replaced as well, so getters return empty lists rather than stale
		// ones. The exact widths are not reset here.
		m_RightSections = new ArrayList<Vec3[]>();
		m_LeftSections = new ArrayList<Vec3[]>();
		m_RightPAs = new ArrayList<Vec3[]>();
		m_LeftPAs = new ArrayList<Vec3[]>();

		m_RightSectionsRot = new ArrayList<Vec3[]>();
		m_LeftSectionsRot = new ArrayList<Vec3[]>();
		m_RightPAsRot = new ArrayList<Vec3[]>();
		m_LeftPAsRot = new ArrayList<Vec3[]>();
		m_MiddleRightPA=null;
		m_MiddleLeftPA=null;
		m_MiddleRightSec=null;
		m_MiddleLeftSec=null;
		
		m_PALSectionWidth = 0;
		m_PARSectionWidth = 0;
		m_LeftSectionWidth = 0;
		m_RightSectionWidth = 0;
		m_CropOriginX=0;
		m_CropOriginY=0;
		m_CropOriginZ=0;
		m_CropX=m_XSize;
		m_CropY = m_YSize;
		m_CropZ=m_ZSize;
		fireSliceChangeEvent(27, m_UIKey);
		fireSliceChangeEvent(33, false);
	}
	
	
	/**
	 * Sets the Range of the axial Slices which are loaded
	 * */
	public void setDataRange(int min, int max)
	{
		// The axial slice is moved only when it falls outside min..max, e.g. range 40..200 with
		// slice 10 moves it to 120. Event 17 always fires.
		if(m_Debug) System.out.println("SliceControllerTMJ:setDataRange");
		m_DataRangeMin = min;
		m_DataRangeMax = max;
		SliceView sv = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));  
		double currentSlice = sv.getSlice();
		if(m_DataRangeMin > currentSlice || m_DataRangeMax<currentSlice)
			sv.setSlice((m_DataRangeMin+(m_DataRangeMax-m_DataRangeMin)/2));
		fireSliceChangeEvent(17,m_UIKey);  
	}
	
	@Override
	public int getDataRangeMin()
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getDataRangeMin");
		return m_DataRangeMin;
	}
	
	@Override
	public int getDataRangeMax()
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getDataRangeMax");
		return m_DataRangeMax;
	}
	
	@Override
	public void setThicknessInVoxels(int voxel)
	{
		// Stores the voxel count and passes voxels × m_PixelSize to adjustThickness for "TA", e.g.
		// 3 × 0.3 = 0.9.
		if(m_Debug) System.out.println("SliceControllerTMJ:setThickness");	
		m_ThicknessInVoxels = voxel;
		adjustThickness(m_ThicknessInVoxels*m_PixelSize,false,"TA");
		fireSliceChangeEvent(12, false, "TA");

	}
	

	/**
	 * @param panel left/right PA, cross left, right.
	 * @param i index of the selected panel
	 */
	@Override
	public void setHighlightedIndex(String panel, int i)
	{
		// Each panel keeps its own index. Event 37 fires only when the index actually changes, and
		// unknown panels are ignored.
		if(panel.equals("PAR") && m_HighlitedPAR!=i)
		{
			m_HighlitedPAR = i;
			fireSliceChangeEvent(37, false);
		}
		else if(panel.equals("PAL") && m_HighlitedPAL!=i)
		{
			m_HighlitedPAL = i;
			fireSliceChangeEvent(37, false);
		}
		else if(panel.equals("CR") && m_HighlitedCR!=i)
		{
			m_HighlitedCR = i;
			fireSliceChangeEvent(37, false);
		}
		else if(panel.equals("CL") && m_HighlitedCL!=i)
		{
			m_HighlitedCL = i;
			fireSliceChangeEvent(37, false);
		}
	}
	
	public int getHighlitedPARSection()
	{
		return m_HighlitedPAR;
	}

	public int getHighlitedPALSection()
	{
		return m_HighlitedPAL;
	}
	
	public int getHighlitedCRSection()
	{
		return m_HighlitedCR;
	}
	
	public int getHighlitedCLSection()
	{
		return m_HighlitedCL;
	}

	//------------------------------------------------------------------------------------------------------------------------------
	//overwrite methods of SliceController
	
	
	@Override
	public void adjustThickness(double thickness, boolean notify,String moduleKey)
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:adjustSectionThickness");
		// For keys that Constant3D treats as cross sections of this module, the thickness is also
		// applied to the first synchronized key while locked.
		if(Constant3D.crossSecOfThisModule(moduleKey, m_UIKey))
		{
			super.adjustThickness(thickness, notify, moduleKey);
			
			if(m_Synchronized) 
			{
				String syncKey = Constant3D.getSynchronizedKeys(moduleKey)[0];
				super.adjustThickness(thickness, notify, syncKey);  //set PAL == PAR
			}
		}
		else
			super.adjustThickness(thickness, notify, moduleKey);
	}
	
	@Override
	public void adjustSectionWidth(String moduleKey, double width, boolean notify) {
		// Applies the width to the key and, while locked, to its first synchronized key. Event 33
		// fires if any list was rebuilt, and also whenever notify is false. It fires once with no
		// key when both PA lists exist, otherwise once for each key.
		if(m_Debug) System.out.println("SliceControllerTMJ:adjustSectionWidth");
	    boolean refresh = false;
		refresh = updateWidth(moduleKey,width);
		if(m_Synchronized)
		{
			String syncKey = Constant3D.getSynchronizedKeys(moduleKey)[0];
			if(updateWidth(syncKey,width)) refresh=true;
		}
		if(refresh || !notify)
		{
			if(m_RightPAs.size()>0 && m_LeftPAs.size()>0)
			{
				fireSliceChangeEvent(33, notify, null);
			}
			else
			{
				fireSliceChangeEvent(33, notify, moduleKey);
				fireSliceChangeEvent(33, notify, Constant3D.getSynchronizedKeys(moduleKey)[0]);
			}
			
		}
	}
	
	//updates the width of the given sections; returns true if existing sections were rebuilt
	private boolean updateWidth(String moduleKey, double width)
	{
		boolean refresh = false;
		// The comparison is against the snapped width, so a request of 51 against a stored 50.0
		// still calls updateRightPA and returns true, even when the snapped range does not change.
		if(moduleKey.equals("PAR") && m_PARSectionWidth!=width)
		{
			if(m_RightPAs.size()>0)
				{
					updateRightPA(width);
					refresh = true;
				}
			else
			m_PARSectionWidth=width;
		}
		else if(moduleKey.equals("PAL") && m_PALSectionWidth!=width)
		{
			if(m_LeftPAs.size()>0)
				{
					updateLeftPA(width);
					refresh = true;
				}
			else
			m_PALSectionWidth=width;
		}
		else if(moduleKey.equals("CR") && m_RightSectionWidth!=width)
		{
			if(m_RightSections.size()>0)
				{
					updateRightSec(width);
					refresh = true;
				}
			else
			m_RightSectionWidth=width;
		}
		else if(moduleKey.equals("CL") && m_LeftSectionWidth!=width)
		{
			if(m_LeftSections.size()>0)
				{
					updateLeftSec(width);
					refresh = true;
				}
			else
			m_LeftSectionWidth=width;
		}
		return refresh;
	}
	
	@Override
	public void adjustDistance(String moduleKey, double distance, boolean notify)
	{
		// Keys rejected by Constant3D.keyOfTMJ are ignored. For cross-section keys of "T", a
		// missing view is created before its distance is set, and while locked the first
		// synchronized key gets the same distance; both fire event 35.
		if(!Constant3D.keyOfTMJ(moduleKey)) return; 

		if(Constant3D.crossSecOfThisModule(moduleKey, "T"))
		{
			SliceView sv = m_SliceViews.get(moduleKey);
			if(sv == null) {
				sv = new SliceView(moduleKey);
				m_SliceViews.put(moduleKey, sv);
			}
			sv.setDistance(distance);
			fireSliceChangeEvent(35, notify, moduleKey); 
			
			if(m_Synchronized) 
			{
				String syncKey = Constant3D.getSynchronizedKeys(moduleKey)[0];
				SliceView sv2 = m_SliceViews.get(syncKey);
				if(sv2 == null) {
					sv2 = new SliceView(syncKey);
					m_SliceViews.put(syncKey, sv2);
				}
				sv2.setDistance(distance);
				fireSliceChangeEvent(35, notify, syncKey);
			}
			
		}
		else
			super.adjustDistance(moduleKey, distance, notify);
	}
	
	
	public double getCrossingSectionDistance(String key)
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getCrossSectionDistance");
		// CR and any key not listed fall through to the PAR distance.
		if(key.equals("PAR"))
			return getDistance("CR");
		else if(key.equals("PAL"))
			return getDistance("CL");
		else if(key.equals("CL"))
			return getDistance("PAL"); 	
		else 
			return getDistance("PAR");
		
	}
	
	/**
	 * Returns the width of the currently displayed section.
	 * */
	public double getRightPASectionWidth()
	{
		// Returns the snapped value; getExactSectionWidth gives the requested one.
		if(m_Debug) System.out.println("SliceControllerTMJ:getRightPASecWidth");
		return m_PARSectionWidth;
	}

	/**
	 * Returns the width of the currently displayed section.
	 * */
	public double getLeftPASectionWidth()
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getLeftPASecWidth");
		return m_PALSectionWidth;
	}

	public double getRightSectionWidth()
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getRightSectionWidth");
		return m_RightSectionWidth;
	}

	public double getLeftSectionWidth()
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getLeftSectionWidth");
		return m_LeftSectionWidth;
	}
	
	/**
	 * Returns the width of the Section
	 * */
	@Override
	public double getSectionWidth(String key)
	{
		// Unlike getExactSectionWidth, an unknown key throws instead of returning 0.
		if(m_Debug) System.out.println("SliceControllerTMJ:getSectionWidth");
		double width = 0;
		if(key.equals("PAR"))
			width=m_PARSectionWidth;
		else if(key.equals("PAL"))
			width=m_PALSectionWidth;
		else if(key.equals("CR"))
			width=m_RightSectionWidth;
		else if (key.equals("CL"))
			width=m_LeftSectionWidth; 
	    else
	    	throw new UnsupportedOperationException("ModuleKey "+key+" not supported!");
		
		return width;
	}
	
	//Returns the exact width of PAR or PAL
	public double getExactSectionWidth(String key)
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getSectionWidth");
		double width = 0;
		if(key.equals("PAR"))
			width=m_PARSectionWidthExact;
		else if(key.equals("PAL"))
			width=m_PALSectionWidthExact;
		else if(key.equals("CR"))
			width=m_RightSectionWidth;
		else if (key.equals("CL"))
			width=m_LeftSectionWidth; 
		return width;
	}
	
	public double getMaximumPAVoxels() {
		if(m_Debug) System.out.println("SliceControllerTMJ:getMaximumPAVoxels");
		return m_MaximumWidthVoxels;
	}
	public boolean getLockMode() {
		return m_Synchronized;
	}
	
	/* coordinate left and right side*/
	public void setLockMode(boolean locked) {
		// Turning the lock on copies the last edited side onto the other side; turning it off only
		// clears the flag.
		if(m_Debug) System.out.println("SliceControllerTMJ:setLockMode");
		m_Synchronized=locked;
		if(locked) syncronize(m_LastEdited);
	}
	
	private void syncronize(String lastEdited) {
		// Does nothing until createNewPA has set lastEdited or when the other side has no PA
		// sections. Otherwise it resizes the other cross list to the exact PA width and sets the
		// other side's PA width through adjustSectionWidth. Because the lock is already on, that
		// width is also applied to its synchronized key. It then copies both view states across
		// and fires events 36 and 29 for each copied key.
		if(m_Debug) System.out.println("SliceControllerTMJ:syncronize "+lastEdited);
		if (lastEdited!=null)
		{
		if(lastEdited.equals("PAR") && (m_LeftPAs.size()>0))
		{
			updateLeftPA(m_PARSectionWidthExact);
			adjustSectionWidth("CL", m_RightSectionWidth, false);
			
			SliceView sv = m_SliceViews.get("PAR");
			SliceView sv1 = m_SliceViews.get("PAL");
			sv1.copyViewState(sv);
			fireSliceChangeEvent(36, "PAL");
			fireSliceChangeEvent(29, "PAL");
			
			sv = m_SliceViews.get("CR");
			sv1 = m_SliceViews.get("CL");
			sv1.copyViewState(sv);
			fireSliceChangeEvent(36, "CL");
			fireSliceChangeEvent(29, "CL");
		}
		else if(lastEdited.equals("PAL") && (m_RightPAs.size()>0))
		{
			updateRightPA(m_PALSectionWidthExact);
			adjustSectionWidth("CR", m_LeftSectionWidth, false);
			
			SliceView sv = m_SliceViews.get("PAL");
			SliceView sv1 = m_SliceViews.get("PAR");
			sv1.copyViewState(sv);
			fireSliceChangeEvent(36, "PAR");
			fireSliceChangeEvent(29, "PAR");
			
			sv = m_SliceViews.get("CL");
			sv1 = m_SliceViews.get("CR");
			sv1.copyViewState(sv);
			fireSliceChangeEvent(36, "CR");
			fireSliceChangeEvent(29, "CR");
		}
		}
		
	}
	
	public boolean isLocked() {
		if(m_Debug) System.out.println("SliceControllerTMJ:isLocked");
		return m_Synchronized;
	}
	
	
	
	@Override
	public int getDataRange(String key)
	{
		// These counts are the bounds that sliceChange checks; "TA" uses the volume depth, and
		// unknown keys throw.
		if(key.equals("PAR"))
			return m_RightPAs.size();
		else if(key.equals("PAL"))
			return m_LeftPAs.size();
		else if(key.equals("CR"))
			return m_RightSections.size();
		else if(key.equals("CL"))
			return m_LeftSections.size();
		else if(key.equals("TA"))
			return m_ZSize;
		else
			throw new UnsupportedOperationException("ModuleKey "+key+" not supported!");
	}
	
	@Override
	public int getSliceWidth(int index, String key) {
		// Throws for every key.
		throw new UnsupportedOperationException("ModuleKey "+key+" not supported!");
	}
	
	/**
	 * Returns a complete rotation or only the rotation of the orientation matrix.
	 * */
	public ArrayList<Vec3[]> getRotatedSections(boolean rotation, String key)
	{
		// Reads the side-rotated lists. With an orientation rotation, true applies it and false
		// undoes it; without one, the internal list itself is returned. An unknown key passes null
		// along.
		if(m_Debug) System.out.println("SliceControllerTMJ:getRotatedSections "+key);
		ArrayList<Vec3[]> list = null;
		if(key.equals("PAR"))
			list = m_RightPAsRot;
		else if(key.equals("PAL"))
			list = m_LeftPAsRot;
		else if(key.equals("CR"))
			list = m_RightSectionsRot;
		else if(key.equals("CL"))
			list = m_LeftSectionsRot;
		if(m_Orientation.rotationSet())
		{
			if(rotation)
				return m_Orientation.getRotationMatrix().rotateVecPoints(list);
			else
				return m_Orientation.getRotationMatrix().unrotateVecPoints(list);
		}
		else
			return list;
	}
	
	
	public ArrayList<Vec3[]> getRightPASections()
	{
		return getSections("PAR");
	}
	
	public ArrayList<Vec3[]> getLeftPASections()
	{
		return getSections("PAL");
	}
	
	public ArrayList<Vec3[]> getRightSections()
	{
		return getSections("CR");
	}

	public ArrayList<Vec3[]> getLeftSections()
	{
		return getSections("CL");
	}
	
	public ArrayList<Vec3[]> getRendRotatedRightPASections()
	{
		// Applies the orientation's render rotation to the already side-rotated PA list; the
		// unrotated lists are not used here.
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections("PAR"));
	}
	
	public ArrayList<Vec3[]> getRendRotatedLeftPASections()
	{
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections("PAL"));
	}
	
	public ArrayList<Vec3[]> getRendRotatedRightSections()
	{
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections("CR"));
	}
	
	public ArrayList<Vec3[]> getRendRotatedLeftSections()
	{
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections("CL"));
	}
	
	public ArrayList<Vec3[]> getSections(String key)
	{
		// Returns the internal rotated list itself, not a copy, or null for an unknown key.
		if(m_Debug) System.out.println("SliceControllerTMJ:getSections "+key);
		ArrayList<Vec3[]> list = null;
		if(key.equals("PAR"))
			list = m_RightPAsRot;
		else if(key.equals("PAL"))
			list = m_LeftPAsRot;
		else if(key.equals("CR"))
			list = m_RightSectionsRot;
		else if(key.equals("CL"))
			list = m_LeftSectionsRot;
		return list;
	}
	
	public int getSectionCnt(String key)
	{
		// Counts the unrotated lists; unknown keys give 0.
		if(m_Debug) System.out.println("SliceControllerTMJ:getSectionCnt "+key);
		int cnt = 0;
		if(key.equals("PAR"))
			cnt = m_RightPAs.size();
		else if(key.equals("PAL"))
			cnt = m_LeftPAs.size();
		else if(key.equals("CR"))
			cnt = m_RightSections.size();
		else if(key.equals("CL"))
			cnt = m_LeftSections.size();
		return cnt;
	}
	
	
	
	/**
	 * Returns the unrotated sections with the render rotation of the orientation matrix applied.
	 * */
	public ArrayList<Vec3[]> getRendRotatedSections(String key)
	{
		// Unlike getRendRotatedRightPASections and the others, this starts from the unrotated
		// lists, so the side matrix is not applied.
		if(m_Debug) System.out.println("SliceControllerTMJ:getRendRotatedSections "+key);
		ArrayList<Vec3[]> list = null;
		if(key.equals("PAR"))
			list = m_RightPAs;
		else if(key.equals("PAL"))
			list = m_LeftPAs;
		else if(key.equals("CR"))
			list = m_RightSections;
		else if(key.equals("CL"))
			list = m_LeftSections;
		return m_Orientation.getRotationMatrix().rendRotateVecPoints(list);	
	}
	
	public Vec3[] getSection(int index, String key)
	{
		// An unknown key leaves list null, so get throws NullPointerException; an index out of
		// range throws from ArrayList.
		if(m_Debug) System.out.println("SliceControllerTMJ:getSection "+key);
		ArrayList<Vec3[]> list = null;
		if(key.equals("PAR"))
			list = m_RightPAsRot;
		else if(key.equals("PAL"))
			list = m_LeftPAsRot;
		else if(key.equals("CR"))
			list = m_RightSectionsRot;
		else if(key.equals("CL"))
			list = m_LeftSectionsRot;
		return list.get(index);
		
	}
	
	/**
	 * the index of currently displayed panel of the crossing sections.
	 * 
	 * */
	public double getCurrentCrossingSection(String key)
	{
		if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentCrossingSection "+key);
		// CR and any key not listed fall through to the current PAR slice.
		if(key.equals("PAR"))
			return getCurrentSlice("CR");
		else if(key.equals("PAL"))
			return getCurrentSlice("CL");
		else if(key.equals("CL"))
			return getCurrentSlice("PAL");
		else 
			return getCurrentSlice("PAR");
	}
	

	@Override
	public void sliceChange(double dataIndex, String key, boolean notify) {
		//depends on data index
		if(dataIndex<0 || dataIndex>=getDataRange(key))
		{
			return;
		}
		// otherwise update the notify changes to the listeners
		SliceView sw = m_SliceViews.get(key);
		if(sw == null)
		{
			sw = new SliceView(key);
			m_SliceViews.put(key, sw);
		}
		
		sw.setSlice(dataIndex);
		// Cross-section keys fire event 31; all others fire event 2.
		if(Constant3D.crossSecOfThisModule(key, m_UIKey))
		{
			fireSliceChangeEvent(31, notify, key);
		}
		else
		{
			fireSliceChangeEvent(2, notify, key);
		}
		
	}
	
	
	public void gridSizeChanged(int panelCnt, int rowCnt, int gridFocus, String key)
	{
		// A new key gets a view and event 29. For an existing view, a change of focus alone, with
		// the same panel and row counts, is ignored.
		if(!m_SliceViews.containsKey(key))
		{
			SliceView sv = new SliceView(key);
			sv.setGridPanelCnt(panelCnt);
			sv.setGridRowCnt(rowCnt);
			sv.setGridFocus(gridFocus);
			m_SliceViews.put(key, sv);
			
			
			fireSliceChangeEvent(29, key);
		}
		else
		{	
			SliceView sv = m_SliceViews.get(key);
			int panels = sv.getGridPanelCnt();
			int rows = sv.getGridRowCnt();
			if(panels != panelCnt || rows!=rowCnt)
			{
				sv.setGridPanelCnt(panelCnt);
				sv.setGridRowCnt(rowCnt);
				sv.setGridFocus(gridFocus);
				fireSliceChangeEvent(29, key);
			}
		}
	}

	/**
	 * Returns the Viewing Properties which are set in the user interface.
	 * */
	@Override
	public SliceView getSliceView(String key)
	{
		// Creates and stores a view on first request, so the same object comes back afterwards.
		if(m_SliceViews.containsKey(key))
			return m_SliceViews.get(key);
		else
		{
			SliceView sv = new SliceView(key);
			m_SliceViews.put(key, sv);
			return sv;
		}
	}
	
	/**
	 * Returns the view of the crossing sections.
	 * */
	public SliceView getCrossingPanelGrid(String key) {
		// Returns the view of the crossing section on the same side, or null for other keys.
		if(key.equals("PAR"))
			return getSliceView("CR");
		else if(key.equals("PAL"))
			return getSliceView("CL");
		else if(key.equals("CL"))
			return getSliceView("PAL");
		else if(key.equals("CR"))
			return getSliceView("PAR");
		else return null;
	}
	
	@Override
	public void cubeExplored(int type) {
		// Fires event 22 with false.
		if(m_Debug) System.out.println("SliceControllerTMJ:cubeExplored");
		fireSliceChangeEvent(22, false);
	}
    
}
