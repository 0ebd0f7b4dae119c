/*
 * Static helpers for Java 3D triangle meshes. They pack points into big-endian float, int and byte
 * arrays and back, write triangle lists as binary STL files, and build Material-based Appearances
 * for implant, scan and jaw meshes. They also build a 16-segment cylinder Shape3D along a chosen
 * axis. getCoordinateArray flattens a TriangleArray or indexed geometry into one Point3f per
 * triangle corner, the form writeSTL accepts with a null index array. No state is shared between
 * the methods; X, Y and Z only select the cylinder axis.
 */
package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class RxMeshTools {	

	/**
	 * Axis selectors for createCylinderShape; any value other than X or Y falls through to the Z
	 * branch there.
	 */
	public final static int X=1;
	public final static int Y=2;
	public final static int Z=3;
		
    /**
     * Reads consecutive big-endian 4-byte floats through DataInputStream; trailing bytes that do
     * not fill a whole float are ignored, e.g. 10 bytes give 2 floats, and a null array throws on
     * arr.length.
     */
    public static float[] convertByteToFloatArray(byte[] arr) throws IOException  {
        ByteArrayInputStream bais = new ByteArrayInputStream(arr);
        DataInputStream dis = new DataInputStream(bais);
        float[] arrFloat = new float[arr.length/4];
        for (int n=0; n< arrFloat.length ; n++)
         arrFloat[n]=dis.readFloat();
        return arrFloat;
    }
    
    /**
     * Inverse of convertByteToFloatArray: each float becomes 4 big-endian bytes, so the result is
     * 4*arr.length bytes long.
     */
    public static byte[] convertFloatToByteArray(float[] arr) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (float d : arr){
        	dos.writeFloat(d);
        }        
        return baos.toByteArray();	
    }
    
    /**
     * Same layout as convertByteToFloatArray but for ints: 4 big-endian bytes each, with leftover
     * bytes dropped.
     */
    public static int[] convertByteToIntArray(byte[] arr) throws IOException  {
        ByteArrayInputStream bais = new ByteArrayInputStream(arr);
        DataInputStream dis = new DataInputStream(bais);
        int[] arrInt = new int[arr.length/4];
        for (int n=0; n< arrInt.length ; n++)
        	arrInt[n]=dis.readInt();
        return arrInt;
    }
    
    /**
     * Writes each int as 4 big-endian bytes, the layout convertByteToIntArray reads back.
     */
    public static byte[] convertIntToByteArray(int[] arr) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (int d : arr){
        	dos.writeInt(d);
        }        
        return baos.toByteArray();	
    }    
    
    /**
     * Flattens points into x,y,z triples so point i lands at indices 3i..3i+2; two points give 6
     * floats. A null array returns null, while a null element throws.
     */
    public static float[] convertPoint3fToFloatArray(Point3f[] arrPoint) {
    	float[] arrFloat=null;
    	if ( arrPoint!=null) {
    		arrFloat = new float[arrPoint.length*3]; //(the float array)     		
    		int n=0;
        	for (int i=0; i< arrPoint.length ; i++) {
        		arrFloat[n]=arrPoint[i].x;
        		arrFloat[n+1]=arrPoint[i].y;
        		arrFloat[n+2]=arrPoint[i].z;
        		n+=3;
        	}        	
    	}
    	return arrFloat;
    }
    
    /**
     * Chains the two conversions, giving 12 big-endian bytes per point; null input passes through
     * as null.
     */
    public static byte[] convertPoint3fToByteArray(Point3f[] arrPoint) throws Exception {
    	byte[] arrByte=null;
    	float[] arrFloat=convertPoint3fToFloatArray(arrPoint);
    	if ( arrFloat!=null) {
    		arrByte=convertFloatToByteArray(arrFloat);        		        	
    	}
    	return arrByte;
    }    
    
    //-----------------------------------------------------------------------
    public static void writeSTL(Point3f[] arrPoint3f,Point3d[] arrPoint3d,int[] arrIndex,File output) throws Exception {    
		// Writes binary STL: an 80-byte header, a little-endian triangle count, then one 50-byte
		// record per triangle holding a 12-byte normal, three corners of three little-endian
		// floats and a 2-byte attribute field. With arrIndex the corners are looked up through it,
		// otherwise the points are taken in order, and arrPoint3f is used whenever it is non-null.
		int intTot=0;
		int intCount=0;
		// Zero-filled buffer reused for the header, the normal bytes and the attribute bytes.
		byte[] bytePrefix=new byte[80];
		FileOutputStream stl=null;
        DataOutputStream stream=null;        
		try {
	        stl = new FileOutputStream(output);
	        // The 1 MiB buffer batches the many single-byte writes below before they reach the
	        // file.
	        stream = new DataOutputStream(new BufferedOutputStream(stl,1024*1024));
	        stream.write(bytePrefix); 
	        
	        // The corner count comes from arrIndex when present, otherwise from whichever point
	        // array is used; if all three arrays are null this throws a NullPointerException.
	        if (arrIndex!=null) {
	        	intCount=arrIndex.length;
	        } else {
		        if (arrPoint3f!=null) {
		        	intCount=arrPoint3f.length;
		        } else {
		        	intCount=arrPoint3d.length;
		        }
	        }
	        // Every three entries form one triangle, so 36 indices give 12 triangles.
	        intTot=intCount/3;
        	// Count written low byte first; write(int) keeps only the low 8 bits, so 12 becomes 0C
        	// 00 00 00 and the sign-extending shift on the top byte does no harm.
        	stream.write(intTot & 0x00FF);
            stream.write((intTot & 0x0000FF00) >> 8);
            stream.write((intTot & 0x00FF0000) >> 16);
            stream.write((intTot & 0xFF000000) >> 24);
            // With arrPoint3f, vert is re-pointed at an array element; with arrPoint3d, this one
            // scratch object is overwritten. The choice is fixed for the whole call, so input
            // points are never modified.
            Point3f vert=new Point3f();            
            int intIndex=0, intxVal=0, intyVal=0, intzVal=0;
	        // Each pass emits one 50-byte triangle record and advances intIndex by three.
	        do {
	            //Normal Vector not computed, but is needed
	            stream.write(bytePrefix,0,12);
	            for (int intPoint=0;intPoint<3;intPoint++) {
	            	if (arrIndex!=null) {	            		
	            		if (arrPoint3f!=null) {
	            			vert=arrPoint3f[arrIndex[intIndex]];
	            		} else {
			            	// Point3d coordinates are narrowed to float because STL stores 32-bit
			            	// values.
			            	vert.x=(float) arrPoint3d[arrIndex[intIndex]].x;
			            	vert.y=(float) arrPoint3d[arrIndex[intIndex]].y;
			            	vert.z=(float) arrPoint3d[arrIndex[intIndex]].z;
	            		}	
	            	} else {
	            		if (arrPoint3f!=null) {
	            			vert=arrPoint3f[intIndex];
	            		} else {
			            	vert.x=(float) arrPoint3d[intIndex].x;
			            	vert.y=(float) arrPoint3d[intIndex].y;
			            	vert.z=(float) arrPoint3d[intIndex].z;
	            		}
	            	}	            	
	            	// Bytes are emitted by hand, low byte first, because STL is little-endian
	            	// while DataOutputStream.writeFloat is big-endian; floatToRawIntBits keeps the
	            	// exact bit pattern.
	            	intxVal = Float.floatToRawIntBits(vert.x);
	                stream.write(intxVal & 0x00FF);
	                stream.write((intxVal & 0x0000FF00) >> 8);
	                stream.write((intxVal & 0x00FF0000) >> 16);
	                stream.write((intxVal & 0xFF000000) >> 24);
	                intyVal = Float.floatToRawIntBits(vert.y);
	                stream.write(intyVal & 0x00FF);
	                stream.write((intyVal & 0x0000FF00) >> 8);
	                stream.write((intyVal & 0x00FF0000) >> 16);
	                stream.write((intyVal & 0xFF000000) >> 24);
	                intzVal = Float.floatToRawIntBits(vert.z);
	                stream.write(intzVal & 0x00FF);
	                stream.write((intzVal & 0x0000FF00) >> 8);
	                stream.write((intzVal & 0x00FF0000) >> 16);
	                stream.write((intzVal & 0xFF000000) >> 24);
                	// One step per corner, so the do-while condition is checked after each full
                	// triangle.
                	intIndex++;
	            }
	            // Two-byte attribute count, always zero here.
	            stream.write(bytePrefix,0,2);
	        } while (intIndex<intCount);
        } catch (Exception ex) {
        	// Write failures propagate to the caller after the finally block closes the streams.
        	throw ex;
        } finally {
        	try {
        		// Closing the DataOutputStream flushes the buffered tail into the file; failures
        		// while closing are only printed, not thrown.
        		if (stream!=null) stream.close();
        		if (stl!=null) stl.close();        		
        	} catch (Exception ex) {
        		ex.printStackTrace(System.out);
        	}        	
        } 
    } 
    
	/**
	 * Creates the appearance used for implants, optionally blended transparent.
	 */
	//TODO Check the best transparency
	public static Appearance createImplantAppearance(Color objectColor, boolean intFlagTrans) {
		
		// Ambient and diffuse both use Color.darker() scaled to 0..1; Color(200,100,50) darkens to
		// (140,70,35) and becomes about (0.549, 0.275, 0.137).
		Color3f colorAmbient = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorDiffuse = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorSpecular = new Color3f(1, 1, 1);
		
		Appearance appearance = new Appearance();								

		Material material = new Material();
		material.setAmbientColor(colorAmbient);
		material.setDiffuseColor(colorDiffuse);
		material.setSpecularColor(colorSpecular);
		// Moderate shininess within Java 3D's 1..128 range gives a mid-sized highlight.
		material.setShininess(20.5f);
		// These capabilities let the material colors be read and changed after the appearance is
		// live or compiled.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appearance.setMaterial(material);

		PolygonAttributes polygonAttributes = new PolygonAttributes();
        // Both faces are drawn; back-face normal flipping lights the inside of the surface as well
        // as the outside.
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAttributes.setBackFaceNormalFlip(true);
        appearance.setPolygonAttributes(polygonAttributes);
		      
        if (intFlagTrans) {
			TransparencyAttributes transAttrib = new TransparencyAttributes();
			// Transparency 0.6 with BLENDED mode; the capabilities allow the mode, blend function
			// and value to change later.
			transAttrib.setTransparency(0.6f);
			transAttrib.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			transAttrib.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
			transAttrib.setTransparencyMode(TransparencyAttributes.BLENDED);
			transAttrib.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
			appearance.setTransparencyAttributes(transAttrib);
        }     
        return appearance;
	}
	
	public static Appearance createIOScanAppearance(Color objectColor) {
		
		// Same darkened color mapping as createImplantAppearance. Shininess 120.5 gives a much
		// tighter highlight, there is no transparency option, and back faces keep unflipped
		// normals.
		Color3f colorAmbient = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorDiffuse = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorSpecular = new Color3f(1, 1, 1);
		
		Appearance appearance = new Appearance();								

		Material material = new Material();
		material.setAmbientColor(colorAmbient);
		material.setDiffuseColor(colorDiffuse);
		material.setSpecularColor(colorSpecular);
		material.setShininess(120.5f);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appearance.setMaterial(material);				
		PolygonAttributes polygonAttributes = new PolygonAttributes();
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        appearance.setPolygonAttributes(polygonAttributes);         
        return appearance;
	}
	
	/**
	 * Creates the appearance used for jaw meshes.
	 */
	public static Appearance createJawAppearance(Color objectColor) {
		
		// Same darkened color mapping; shininess 1.0 is the lowest value, giving a broad, dull
		// highlight.
		Color3f colorAmbient = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorDiffuse = new Color3f((float) objectColor.darker().getRed() / 255, (float) objectColor.darker().getGreen() / 255,
				(float) objectColor.darker().getBlue() / 255);
		Color3f colorSpecular = new Color3f(1, 1, 1);
		
		Appearance appearance = new Appearance();								

		Material material = new Material();
		material.setAmbientColor(colorAmbient);
		material.setDiffuseColor(colorDiffuse);
		material.setSpecularColor(colorSpecular);
		material.setShininess(1.0f);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appearance.setMaterial(material);

		ColoringAttributes coloringAttrib = new ColoringAttributes();
        // NICEST asks for the best available shading quality.
        coloringAttrib.setShadeModel(ColoringAttributes.NICEST);
        appearance.setColoringAttributes(coloringAttrib);
        
		RenderingAttributes renderAttrib = new RenderingAttributes();
        // Lighting uses the material colors even if the geometry carries per-vertex colors.
        renderAttrib.setIgnoreVertexColors(true);
        appearance.setRenderingAttributes(renderAttrib);
        
		PolygonAttributes polygonAttributes = new PolygonAttributes();
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAttributes.setBackFaceNormalFlip(true);
        polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        appearance.setPolygonAttributes(polygonAttributes); 
        return appearance;
	}
	
	/**
	 * Builds a closed tube as a TRIANGLE_ARRAY. The rings are centered on the chosen axis through
	 * the origin: circle1 sits at p1's coordinate along that axis and circle2 at 0, while p1 and
	 * p2 serve as the apexes of the two end caps.
	 */
	public static Shape3D createCylinderShape(Point3f p1,Point3f p2, float radius,int dimension) {
        
        //Prepare the cylinder         
		int intNum=16;
    	// One extra slot repeats point 0 so circle[i+1] for i=15 wraps to the start without a
    	// modulo.
    	Point3f[] circle1=new Point3f[intNum+1];
    	Point3f[] circle2=new Point3f[intNum+1];
    	Point3f[] coord=new Point3f[intNum*12]; 
		  
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		
		if (dimension==RxMeshTools.X) {
	    	for (int i=0;i<intNum;i++) {
	    		// Steps of 2π/16 (22.5°) around the X axis; at i=4 the angle is π/2, giving
	    		// y=radius and z≈0.
	    		circle1[i]=new Point3f(p1.x, (float)(radius*Math.sin(2*i*Math.PI/intNum)), (float)(radius*Math.cos(2*i*Math.PI/intNum)));
	    		circle2[i]=new Point3f(0, (float)(radius*Math.sin(2*i*Math.PI/intNum)), (float)(radius*Math.cos(2*i*Math.PI/intNum)));
	    	}
	    	circle1[intNum]=circle1[0];
	    	circle2[intNum]=circle2[0];
	    	int count=0;
	    	// Corner order within each triangle sets its winding, which NormalGenerator uses to
	    	// orient the normals; each axis branch orders its corners differently.
	    	for (int i=0;i<intNum;i++) {
		    	coord[count++]=p1;
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=circle1[i];
		    	
		    	coord[count++]=p2;
		    	coord[count++]=circle2[i];
		    	coord[count++]=circle2[i+1];
		    	
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i+1];
		    	
		    	coord[count++]=circle2[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i];
	    	}			
		} else if (dimension==RxMeshTools.Y) {
	    	for (int i=0;i<intNum;i++) {
	    		circle1[i]=new Point3f((float)(radius*Math.sin(2*i*Math.PI/intNum)),p1.y, (float)(radius*Math.cos(2*i*Math.PI/intNum)));
	    		circle2[i]=new Point3f((float)(radius*Math.sin(2*i*Math.PI/intNum)),0, (float)(radius*Math.cos(2*i*Math.PI/intNum)));
	    	}
	    	circle1[intNum]=circle1[0];
	    	circle2[intNum]=circle2[0];
	    	int count=0;
	    	for (int i=0;i<intNum;i++) {
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=p1;
		    	coord[count++]=circle1[i];
		    	
		    	coord[count++]=circle2[i];
		    	coord[count++]=p2;
		    	coord[count++]=circle2[i+1];
		    	
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i+1];
		    	
		    	coord[count++]=circle2[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i];
	    	}			
		} else {
	    	for (int i=0;i<intNum;i++) {
	    		circle1[i]=new Point3f((float)(radius*Math.cos(2*i*Math.PI/intNum)) ,(float)(radius*Math.sin(2*i*Math.PI/intNum)), p1.z);
	    		circle2[i]=new Point3f((float)(radius*Math.cos(2*i*Math.PI/intNum)), (float)(radius*Math.sin(2*i*Math.PI/intNum)),0);
	    	}
	    	circle1[intNum]=circle1[0];
	    	circle2[intNum]=circle2[0];
	    	int count=0;
	    	for (int i=0;i<intNum;i++) {
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=p1;		    	
		    	coord[count++]=circle2[i];
		    	coord[count++]=circle2[i+1];
		    	coord[count++]=p2;
		    	coord[count++]=circle1[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i+1];		    	
		    	coord[count++]=circle2[i+1];
		    	coord[count++]=circle1[i];
		    	coord[count++]=circle2[i];
	    	}
		}
 
    	// NormalGenerator's default 44° crease angle smooths the 22.5° bends between side facets
    	// but keeps the 90° cap edges sharp.
    	gi.setCoordinates(coord);
        NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray result = gi.getGeometryArray();
		return new Shape3D(result);
	}	
	
    /**
     * Returns one Point3f per triangle corner. TriangleArray uses the vertex count and indexed
     * geometry uses the index count, tripled for strips to cover the 3(n−2) corners a strip of n
     * indices yields. Other geometry types, or null, give an empty array.
     */
    public static Point3f[] getCoordinateArray(GeometryArray geoArray) {
    	
    	Point3f[] arrTrianglePoint=null;
    	int intLength=0;
    	
        if (geoArray instanceof TriangleArray) {
            intLength = geoArray.getVertexCount();
        }
        if (geoArray instanceof IndexedGeometryArray) {
        	intLength = ((IndexedGeometryArray)geoArray).getIndexCount();
        	if (geoArray instanceof javax.media.j3d.IndexedGeometryStripArray)
            {
        		intLength =intLength * 3;
            }
        }

    	// Times the allocation and prints it in milliseconds; 2,500,000 ns prints as 2.5.
    	long lngStart=System.nanoTime();
        arrTrianglePoint = new Point3f[intLength];
        // Each slot is preallocated because getCoordinates and the loops below copy values into
        // existing Point3f objects.
        for (int intNum=0;intNum<intLength; intNum++) {
        	arrTrianglePoint[intNum]=new Point3f();
        }
    	float flError=(float)((System.nanoTime() - lngStart) / 1000000.0);
    	System.out.println("PlanController:generateSTLPath:alloc time:"+flError);    	
        
        if (geoArray instanceof TriangleArray)  {
        	// Triangle arrays already hold one vertex per corner, so the coordinates are copied in
        	// order.
        	geoArray.getCoordinates(0, arrTrianglePoint);
        }        
        if (geoArray instanceof IndexedGeometryArray) {        	
            int validIndexCount = 0;
            // Distinct vertices that the coordinate indices point into.
            Point3f[] vertexData = new Point3f[geoArray.getVertexCount()];    
            for (int count=0;count<vertexData.length;count++) {
            	vertexData[count]= new Point3f();
            }
            geoArray.getCoordinates(0, vertexData);
                        
            if (geoArray instanceof javax.media.j3d.IndexedGeometryStripArray)
            {
                // Undoes the tripling to recover the real index count.
                validIndexCount = intLength / 3;
                int[] indexData = new int[validIndexCount];
                ((IndexedGeometryArray)geoArray).getCoordinateIndices(0,indexData);
                int[] stripData = new int[((javax.media.j3d.IndexedGeometryStripArray)geoArray).getNumStrips()];
                ((javax.media.j3d.IndexedGeometryStripArray)geoArray).getStripIndexCounts(stripData);                                    
                int indx = 0;
                int strip = 0;
                // cnt is the number of triangles left in the current strip, n−2 for n indices, so
                // a 5-index strip starts at 3.
                int cnt = stripData[strip];
                --cnt;
                --cnt;
                // count is the position of a triangle's third corner. For strip indices 0..4 the
                // output is (2,1,0), (2,3,1), (4,3,2).
                for (int count = 2; count < indexData.length; count++)
                {
                	// Vertices are taken in reverse order, alternating winding between odd and even
                	// triangles of a strip.
                	boolean odd = ((stripData[strip] - cnt) % 2) == 1;
                	int first = odd ? count - 1 : count;
                	int second = odd ? count : count - 1;
                	arrTrianglePoint[indx].x = vertexData[indexData[first]].x;
                	arrTrianglePoint[indx].y = vertexData[indexData[first]].y;
                	arrTrianglePoint[indx].z = vertexData[indexData[first]].z;                    
                    indx++;
                    arrTrianglePoint[indx].x = vertexData[indexData[second]].x;
                    arrTrianglePoint[indx].y = vertexData[indexData[second]].y;
                    arrTrianglePoint[indx].z = vertexData[indexData[second]].z;                    
                    indx++;
                    arrTrianglePoint[indx].x = vertexData[indexData[count-2]].x;
                    arrTrianglePoint[indx].y = vertexData[indexData[count-2]].y;
                    arrTrianglePoint[indx].z = vertexData[indexData[count-2]].z;                    
                    // When a strip runs out, the next strip starts. count += 2 plus the loop's ++
                    // moves from the old strip's last index to the new strip's start+2, e.g. from
                    // 4 to 7 when the second strip begins at 5.
                    --cnt;
                    indx++;
                    if (cnt == 0)
                    {
                        // On the last strip no switch happens and the loop ends when count reaches
                        // the index count.
                        if (strip < (((javax.media.j3d.IndexedGeometryStripArray)geoArray).getNumStrips() - 1))
                        {
                        	strip++;
                            cnt = stripData[strip];
                            --cnt;
                            --cnt;
                            count += 2;
                        }
                    }
                }
            } else {
                // Non-strip indexed arrays use one index per corner, copied in order.
                validIndexCount = intLength;
                int[] indexData = new int[validIndexCount];
                int indx = 0;                
                ((IndexedGeometryArray)geoArray).getCoordinateIndices(0,indexData);
                for (int id: indexData) {                	
                    arrTrianglePoint[indx].x = vertexData[id].x;
                    arrTrianglePoint[indx].y = vertexData[id].y;
                    arrTrianglePoint[indx].z = vertexData[id].z;                    
                    indx++;
                }
            }
        }            
        // Never null, since the array is always allocated above; unhandled geometry yields length
        // 0.
        return arrTrianglePoint;
    }	    
    
}
