/*
 * Builds lists of Tooth objects from static ToothStruct tables, where each struct holds a flat x,y
 * array of outline vertices plus offset, location and control-point values. The getters pick a
 * table, either one fixed table or one chosen by a shape constant. They pair the flat array into
 * Point2D vertices, wrap them in a Tooth, and assign a location and a "Tooth:n" id. The static
 * dump methods go the other way, writing a Tooth as text laid out like a ToothStruct literal. The
 * convert methods re-centre a tooth's vertices on their mean and fold that mean into the offset.
 */
package renvitec.smiledesign.controls;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class TeethLibraryDefault
{
    /**
     * Compile-time false constant, so every print guarded by it in the convert methods is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Shape selectors read by getDefaultTeethSet(int) and getDefaultTeethSetOld; any other value
     * gives an empty list from both.
     */
    public static final int TEETH_SHAPE_STANDARD = 0;
    public static final int TEETH_SHAPE_TRIANGULAR = 1;
    public static final int TEETH_SHAPE_OVAL = 2;
    public static final int TEETH_SHAPE_RECTANGULAR = 3;
    public static final int TEETH_SHAPE_SQUARE = 4;

    /**
     * Fixed identifier strings, paired by name with the shape constants above.
     */
    public static final String TEETH_SHAPE_STANDARD_UUID = "4266bc10-112e-4010-afc8-200dda12050b";
    public static final String TEETH_SHAPE_TRIANGULAR_UUID = "48066c36-4e7a-407e-8e0f-e00723ce26c6";
    public static final String TEETH_SHAPE_OVAL_UUID = "3718f31f-2b7e-48df-8036-496813183475";
    public static final String TEETH_SHAPE_RECTANGULAR_UUID = "43262419-926a-4e15-a47b-82504c45c3c2";
    public static final String TEETH_SHAPE_SQUARE_UUID = "17f83ffb-1fff-464d-b390-51ad2f4b3b2b";

    /**
     * Returns one Tooth per entry of TeethLibraryDefaultTeeth.teeth, in table order, with the
     * struct offsets copied onto the Tooth and no id assigned.
     */
    public ArrayList<Tooth> getDefault()
    {
        ArrayList<Tooth> teeth = new ArrayList<Tooth>();

        for (ToothStruct teethStruct : TeethLibraryDefaultTeeth.teeth)
        {
            int a = 0;
            // The area array is read as x,y pairs, so it must have even length; an odd length
            // makes area[n + 1] run past the end. For example, {1,2,3,4} becomes (1,2) and (3,4).
            Point2D[] points = new Point2D[teethStruct.area.length / 2];
            for (int n = 0; n < teethStruct.area.length; n += 2)
                points[a++] = new Point2D.Double(teethStruct.area[n], teethStruct.area[n + 1]);

            // updatePoints is called only after offsets, location and points have all been set, so
            // it works from the final values.
            Tooth tooth = new Tooth(null);
            tooth.setOffsetX(teethStruct.offsetX);
            tooth.setOffsetY(teethStruct.offsetY);
            // Every tooth gets the same location (400,100); only the offsets tell them apart.
            tooth.setLocation(new Point2D.Double(400,100));
            tooth.setPoints(points);
            tooth.updatePoints();


            teeth.add(tooth);
        }

        return teeth;
    }
    
    /**
     * Builds a mirrored full set from the same table. The first half holds each tooth with x
     * negated, placed at +offsetX. The second half holds the unmirrored outline at -offsetX, added
     * in reverse order.
     */
    public ArrayList<Tooth> getDefaultTeethSet()
    {
        ArrayList<Tooth> finalToothList = new ArrayList<Tooth>();
        double smth = 400;
        double smth2 = 100;
        for ( int idTooth = 0; idTooth < TeethLibraryDefaultTeeth.teeth.length; idTooth++ )
        {
        	ToothStruct teethStruct = TeethLibraryDefaultTeeth.teeth[idTooth];

        	int a = 0;
        	Point2D[] points = new Point2D[teethStruct.area.length / 2];
            for (int n = 0; n < teethStruct.area.length; n += 2)
                points[a++] = new Point2D.Double(-teethStruct.area[n], teethStruct.area[n + 1]);
            
    		Tooth tempTooth = new Tooth(null, points);
    		tempTooth.setLocation(new Point2D.Double(teethStruct.offsetX , teethStruct.offsetY));

    		String str = String.format("Tooth:%d", idTooth);
    		tempTooth.setId(str);
    		
    		finalToothList.add(tempTooth);
    		
        }

        // Runs backwards so that the list reads outward from the centre on both sides. With three
        // structs the ids come out as Tooth:0, Tooth:1, Tooth:2, Tooth:2, Tooth:1, Tooth:0, so
        // each id appears twice.
        for (int idTooth2 = TeethLibraryDefaultTeeth.teeth.length - 1 ; idTooth2 > -1; idTooth2--)
        {
            ToothStruct teethStruct = TeethLibraryDefaultTeeth.teeth[idTooth2];

            int a = 0;
            Point2D[] points = new Point2D[teethStruct.area.length / 2];
            for (int n = 0; n < teethStruct.area.length; n += 2)
                points[a++] = new Point2D.Double(teethStruct.area[n], teethStruct.area[n + 1]);
            
    		Tooth tempTooth = new Tooth(null, points);
    		// The location x is negated to match the mirrored side, while y is kept.
    		tempTooth.setLocation(new Point2D.Double(-teethStruct.offsetX , teethStruct.offsetY));
    		tempTooth.clearModified();

    		String str = String.format("Tooth:%d", idTooth2);
    		tempTooth.setId(str);
    		
    		finalToothList.add(tempTooth);
    		
        }
        return finalToothList;
    }

    /**
     * Looks up the table for teethShape and copies location, offset and control point from each
     * struct onto a new Tooth. It also records the tooth's index as its position.
     */
    public ArrayList<Tooth> getDefaultTeethSetOld(int teethShape)
    {
    	double precision = 1.0;
    	
        ToothStruct[] teeth = null;
        switch (teethShape)
        {
            case TEETH_SHAPE_STANDARD:
            {
                teeth = TeethLibraryDefaultStandard.teeth_standard;
                System.out.println("TeethLibrary: STANDARD");
                break;
            }
            case TEETH_SHAPE_TRIANGULAR:
            {
            	teeth = TeethLibraryDefaultTriangular.teeth_triangular;
                System.out.println("TeethLibrary: TRIANGULAR");
                break;
            }
            case TEETH_SHAPE_OVAL:
            {
            	teeth = TeethLibraryDefaultOval.teeth_oval;
                System.out.println("TeethLibrary: OVAL");
                break;
            }
            case TEETH_SHAPE_RECTANGULAR:
            {
            	teeth = TeethLibraryDefaultRectangular.teeth_rectangular;
                System.out.println("TeethLibrary: RECTANGULAR");
                break;
            }
            case TEETH_SHAPE_SQUARE:
            {
            	teeth = TeethLibraryDefaultSquare.teeth_square;
                System.out.println("TeethLibrary: SQUARE");
                break;
            }
            default:
            {
                // The unknown case leaves teeth null, which the check after the switch turns into
                // an empty list.
                System.out.println("TeethLibrary: UNKNOWN: " + teethShape);
                break;
            }
        }

        ArrayList<Tooth> finalToothList = new ArrayList<Tooth>();
        
        // Covers both the unknown-shape case and a table with no entries.
        if ( teeth == null || teeth.length == 0) return finalToothList;
        
        for ( int idTooth = 0; idTooth < teeth.length; idTooth++ )
        {
        	ToothStruct teethStruct = teeth[idTooth];

        	int idPoint = 0;
        	Point2D[] points = new Point2D[teethStruct.area.length / 2];
            for (int i = 0; i < teethStruct.area.length; i += 2)
            {
                double x = teethStruct.area[i];
                double y = teethStruct.area[i + 1];
                
                // Each coordinate is multiplied by precision, which stays 1.0 here, so coordinates
                // pass through unchanged.
                x = x * precision;
                y = y * precision;
                
                points[idPoint++] = new Point2D.Double(x, y);
            }

            Tooth tempTooth = new Tooth(null, points);

            tempTooth.setLocation(new Point2D.Double(teethStruct.locationX, teethStruct.locationY));
            tempTooth.setOffsetX(teethStruct.offsetX);
            tempTooth.setOffsetY(teethStruct.offsetY);
            // ControlPoint is assigned as a field rather than through a setter.
            tempTooth.ControlPoint = new Point2D.Double(teethStruct.controlPointX, teethStruct.controlPointY);

    		String str = String.format("Tooth:%d", idTooth);
    		tempTooth.setId(str);
    		// The position matches the index in the id, so Tooth:3 has position 3.
    		tempTooth.setPosition(idTooth);
    		
    		// clearModified runs after every setter, so the freshly built tooth starts out
    		// unmodified.
    		tempTooth.clearModified();
    		
    		finalToothList.add(tempTooth);
        }
        
        return finalToothList;
    }
    
    //
    // Builds the teeth of the given shape; each tooth is placed at the offset stored in its ToothStruct.
    //
    public ArrayList<Tooth> getDefaultTeethSet(int teethShape)
    {
    	double precision = 1.0;
    	
        ToothStruct[] teeth = null;
        // Unlike getDefaultTeethSetOld, an unknown shape returns straight from the default branch,
        // so teeth is null only if a table field itself is null.
        switch (teethShape)
        {
            case TEETH_SHAPE_STANDARD:
            {
            	precision = 0.95;
                teeth = TeethLibraryDefaultStandard.teeth_standard;
                System.out.println("TeethLibrary: STANDARD");
                break;
            }
            case TEETH_SHAPE_TRIANGULAR:
            {
            	teeth = TeethLibraryDefaultTriangular.teeth_triangular;
                System.out.println("TeethLibrary: TRIANGULAR");
                break;
            }
            case TEETH_SHAPE_OVAL:
            {
            	teeth = TeethLibraryDefaultOval.teeth_oval;
                System.out.println("TeethLibrary: OVAL");
                break;
            }
            case TEETH_SHAPE_RECTANGULAR:
            {
            	teeth = TeethLibraryDefaultRectangular.teeth_rectangular;
                System.out.println("TeethLibrary: RECTANGULAR");
                break;
            }
            case TEETH_SHAPE_SQUARE:
            {
            	teeth = TeethLibraryDefaultSquare.teeth_square;
                System.out.println("TeethLibrary: SQUARE");
                break;
            }
            default:
            {
                System.out.println("TeethLibrary: UNKNOWN: " + teethShape);
        		return new ArrayList<Tooth>();
            }
        }

        ArrayList<Tooth> finalToothList = new ArrayList<Tooth>();
        
        if ( teeth == null || teeth.length == 0) return finalToothList;
        
        for ( int idTooth = 0; idTooth < teeth.length; idTooth++ )
        {
        	ToothStruct teethStruct = teeth[idTooth];

        	int idPoint = 0;
        	Point2D[] points = new Point2D[teethStruct.area.length / 2];
            for (int i = 0; i < teethStruct.area.length; i += 2)
            {
                double x = teethStruct.area[i];
                double y = teethStruct.area[i + 1];
                
                points[idPoint++] = new Point2D.Double(x, y);
            }

            Tooth tempTooth = new Tooth(null, points);

            // Only the struct offset is used, and it becomes the location. The struct's location
            // and control-point fields are not copied onto the Tooth, and its offset is left at
            // whatever Tooth starts with.
            tempTooth.setLocation(new Point2D.Double(teethStruct.offsetX, teethStruct.offsetY));
            
    		String str = String.format("Tooth:%d", idTooth);
    		tempTooth.setId(str);

    		tempTooth.clearModified();
    		
    		finalToothList.add(tempTooth);
        }
        
        return finalToothList;
    }

    /**
     * Prints the text built by dumpLibraryShapeToString to standard output.
     */
    public static void dumpLibraryShape(Tooth tooth)
    {
    	System.out.println(dumpLibraryShapeToString(tooth));
    }

	/**
	 * FORMAT1 takes two numbers (the control delta) and FORMAT12 takes six (offset, control,
	 * location). FORMAT2 writes one vertex line, and FORMAT3 is a closing line.
	 */
	static final String STR_FORMAT1 = "\t new ToothStruct(\n%f, %f, \n \t new double[]{ \n";
	static final String STR_FORMAT12 = "\t new ToothStruct(\n\t\t%f, %f, \n\t\t%f, %f, \n\t\t%f, %f, \n \n \t\t new double[]{ \n";
	static final String STR_FORMAT2 = "\t\t\t%f, %f, \n";
	static final String STR_FORMAT3 = " \t\t }), \n";
    
    /**
     * Writes the control point relative to the tooth location, then every vertex as it stands,
     * then the scale as a trailing comment line. It needs a non-null ControlPoint and location.
     */
    public static String dumpLibraryShapeToString(Tooth tooth)
    {
    	StringBuilder sb = new StringBuilder();

        // Control (410,120) with location (400,100) gives a delta of (10,20).
        double controlDX = tooth.ControlPoint.getX() - tooth.getLocation().getX(); 
        double controlDY = tooth.ControlPoint.getY() - tooth.getLocation().getY();

		sb.append(String.format(STR_FORMAT1, controlDX, controlDY));
		
		for (Point2D p2d : tooth.Points)
		{
			sb.append(String.format(STR_FORMAT2, p2d.getX(), p2d.getY()));
		}
		
		sb.append("\t\t// scale: " + tooth.getScale() + "\n");

		sb.append("})," + "\n");

		return sb.toString();
    }
    
    /**
     * Like dumpLibraryShapeToString, but the header carries the raw offset plus control point and
     * location taken relative to the group's MiddlePoint. The absolute values follow as comment
     * lines.
     */
    public static String dumpLibraryShapeToString2(TeethHolder group, Tooth tooth)
    {
    	StringBuilder sb = new StringBuilder();

        double offsetX = tooth.getOffsetX();
        double offsetY = tooth.getOffsetY();
        
        double controlX = 0, controlY = 0, locationX = 0, locationY = 0, midX = 0, midY = 0;
        
        // With a null group, the control and location fields in the header stay 0, and only the
        // absolute comment lines describe them.
        if ( group != null )
        {
        	midX = group.MiddlePoint.getX();
        	midY = group.MiddlePoint.getY();

            controlX = tooth.ControlPoint.getX() - midX; 
            controlY = tooth.ControlPoint.getY() - midY;

            locationX = tooth.getLocation().getX() - midX; 
            locationY = tooth.getLocation().getY() - midY;
        }
        
		sb.append(String.format(STR_FORMAT12, offsetX, offsetY, controlX, controlY, locationX, locationY));
		
		for (Point2D p2d : tooth.Points)
		{
			sb.append(String.format(STR_FORMAT2, p2d.getX(), p2d.getY()));
		}
		
		sb.append("\t\t // scale: " + tooth.getScale() + "\n");

        // These comment lines show the raw values, independent of any group.
        sb.append("\t  // controlPoint: (" +
                tooth.ControlPoint.getX() + "," +
                tooth.ControlPoint.getY() + ")" + "\n");

        sb.append("\t  // locationPoint: (" +
                tooth.getLocation().getX() + "," +
                tooth.getLocation().getY() + ")" + "\n");

        sb.append("\t  // offset: (" +
                tooth.getOffsetX() + "," +
                tooth.getOffsetY() + ")" + "\n");

        // The same three values are repeated relative to the group's MiddlePoint. The offset is
        // also taken relative to it here, unlike in the header, where it is raw.
        if ( group != null )
        {
        	double leftDX = group.LeftPoint.getX() - group.MiddlePoint.getX(); 
        	double leftDY = group.LeftPoint.getY() - group.MiddlePoint.getY(); 
        	
        	double rightDX = group.RightPoint.getX() - group.MiddlePoint.getX(); 
        	double rightDY = group.RightPoint.getY() - group.MiddlePoint.getY(); 
        	
        	double centerX = group.MiddlePoint.getX(); 
        	double centerY = group.MiddlePoint.getY(); 
        	
            sb.append("\t  // controlPoint: (" +
                    (tooth.ControlPoint.getX() - centerX) + "," +
                    (tooth.ControlPoint.getY() - centerY) + ")" + "\n");

            sb.append("\t  // locationPoint: (" +
                    (tooth.getLocation().getX() - centerX)+ "," +
                    (tooth.getLocation().getY() - centerY) + ")" + "\n");

            sb.append("\t  // offset: (" +
                    (tooth.getOffsetX() - centerX)+ "," +
                    (tooth.getOffsetY() - centerY) + ")" + "\n");
        }

		sb.append("}),\n");

		return sb.toString();
    }
    
    /**
     * Returns the plain mean of the tooth's vertices, not the area centroid. For (0,0), (4,0) and
     * (4,2) this gives (8/3, 2/3).
     */
    public Point2D calcCenters(Tooth tooth)
    {
    	double sumX = 0;
    	double sumY = 0;

    	Point2D[] pointsIn = tooth.getPoints();
    	for(int i = 0; i < pointsIn.length; i++)
    	{
    		sumX += pointsIn[i].getX();
    		sumY += pointsIn[i].getY();
    	}
    	
    	double centerX, centerY;

    	// An empty point array gives 0.0/0.0, so both coordinates come out NaN.
    	centerX = sumX / pointsIn.length;
		centerY = sumY / pointsIn.length;
		
		return new Point2D.Double(centerX, centerY);
    }

	/**
	 * Moves the vertex mean into the offset. Each point is shifted by minus the mean in place with
	 * setLocation, and the offset gains the mean, so offset plus point is unchanged for every
	 * vertex.
	 */
	public static void convertToothOffset(Tooth tooth)
	{
        double offsetX = tooth.getOffsetX();
        double offsetY = tooth.getOffsetY();

        double sumX = 0;
    	double sumY = 0;

    	double centerX, centerY;

        Point2D[] points = tooth.getPoints();
        for(int i = 0; i < points.length; i++)
    	{
    		sumX += points[i].getX();
    		sumY += points[i].getY();
    	}
    	
    	centerX = sumX / points.length;
		centerY = sumY / points.length;
		
		for (int i = 0; i < points.length; i++)
    	{
			double x = points[i].getX();
			double y = points[i].getY();

			if (DEBUG)
			{
				System.out.println("points[" + i + "] (" + x + "," + y + ")");
			}
			
			// The mean is fixed before this loop starts, so moving earlier points does not change
			// how later points are shifted.
			x = x - centerX;
			y = y - centerY;

			if (DEBUG)
			{
				System.out.println("points[" + i + "] (" + x + "," + y + ")");
			}
			
	        points[i].setLocation(new Point2D.Double(x, y));
    	}

		// Example: offset (10,5) with points (0,0), (4,0), (4,4), (0,4) has a mean of (2,2). The
		// points become (-2,-2) through (-2,2) and the offset becomes (12,7). For the first point,
		// 12-2 and 7-2 still give (10,5).
		double newOffsetX = offsetX + centerX; 
		double newOffsetY = offsetY + centerY;
		
		if (DEBUG)
		{
			System.out.println("d0 = centerX,d1: " + newOffsetX + " = " + offsetX +  " + " + centerX );
			System.out.println("d1 = centerY,d1: " + newOffsetY + " = " + offsetY +  " + " + centerY );
			System.out.println("// (" + offsetX + "," + centerX + ") (" +  offsetY + "," + centerY + ")" );
		}
		
		tooth.setOffsetX(newOffsetX);
		tooth.setOffsetY(newOffsetY);

	}
	
	/**
	 * Does the same re-centring as convertToothOffset, but also divides each centred vertex by the
	 * current scale and then resets the scale to 1. The stored outline then carries the scale
	 * itself.
	 */
	public static void convertToothOffset2(Tooth tooth)
	{
        double offsetX = tooth.getOffsetX();
        double offsetY = tooth.getOffsetY();

        double sumX = 0;
    	double sumY = 0;

    	double centerX, centerY;

        Point2D[] points = tooth.getPoints();
        for(int i = 0; i < points.length; i++)
    	{
    		sumX += points[i].getX();
    		sumY += points[i].getY();
    	}
    	
    	centerX = sumX / points.length;
		centerY = sumY / points.length;
		
		double scale = tooth.getScale();
		for (int i = 0; i < points.length; i++)
    	{
			double x = points[i].getX();
			double y = points[i].getY();
			
			if (DEBUG)
			{
				System.out.println("points[" + i + "] (" + x + "," + y + ")");
			}
			
			// With a mean of (2,2) and scale 2, the point (4,4) becomes (1,1). A scale of 0 would
			// give infinite or NaN coordinates.
			x = (x - centerX) / scale;
			y = (y - centerY) / scale;

			if (DEBUG)
			{
				System.out.println("points[" + i + "] (" + x + "," + y + ")");
			}
			
	        points[i].setLocation(new Point2D.Double(x, y));
    	}

		// Only the vertices are divided by scale; the offset shift uses the unscaled mean.
		double newOffsetX = offsetX + centerX; 
		double newOffsetY = offsetY + centerY;
		
		if (DEBUG)
		{
			System.out.println("d0 = centerX,d1: " + newOffsetX + " = " + offsetX +  " + " + centerX );
			System.out.println("d1 = centerY,d1: " + newOffsetY + " = " + offsetY +  " + " + centerY );
			System.out.println("// (" + offsetX + "," + centerX + ") (" +  offsetY + "," + centerY + ")" );
		}
		
		tooth.setOffsetX(newOffsetX);
		tooth.setOffsetY(newOffsetY);
		
		// The scale is reset only after the vertices have been divided, so it must not be applied
		// twice.
		tooth.setScale(1);

	}

	/**
	 * Works through the square table, building one Tooth per struct with every vertex shifted by
	 * the struct's control point and the location set from its offset.
	 */
	public static void convertTeethSet()
	{
        ToothStruct[] teeth = null;

    	teeth = TeethLibraryDefaultSquare.teeth_square;
    	
        ArrayList<Tooth> finalToothList = new ArrayList<Tooth>();
        
        for ( int idTooth = 0; idTooth < teeth.length; idTooth++ )
        {
        	ToothStruct teethStruct = teeth[idTooth];

        	int idPoint = 0;
        	Point2D[] points = new Point2D[teethStruct.area.length / 2];
            
            double ox = teethStruct.offsetX;
            double oy = teethStruct.offsetY;
            double cx = teethStruct.controlPointX;
            double cy = teethStruct.controlPointY;
            
            double sumX = 0;
        	double sumY = 0;
        	double x, y;

            for (int i = 0; i < teethStruct.area.length; i += 2)
            {
                x = teethStruct.area[i];
                y = teethStruct.area[i + 1];
                
                sumX += x;
                sumY += y;
            }
        
            double centerX, centerY;
            // The pair count is an int, and dividing the double sum by it gives a double mean. An
            // empty area makes that a 0.0/0 division, which yields NaN.
            centerX = sumX / (teethStruct.area.length / 2);
    		centerY = sumY / (teethStruct.area.length / 2);

            for (int i = 0; i < teethStruct.area.length; i += 2)
            {
                // Adding the control point moves the vertices from control-point-relative
                // coordinates into the struct's frame. For example, (1,2) with control (10,20)
                // becomes (11,22).
                x = teethStruct.area[i] + cx;
                y = teethStruct.area[i + 1] + cy;
                
                points[idPoint++] = new Point2D.Double(x, y);

                centerX += x; 
                centerY += y;
            }

            Tooth tempTooth = new Tooth(null, points);

            tempTooth.setLocation(new Point2D.Double(ox, oy));

    		String str = String.format("Tooth:%d", idTooth);
    		tempTooth.setId(str);

    		finalToothList.add(tempTooth);
        }
	}
	
}
