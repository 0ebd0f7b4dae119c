/*
 * Builds a binary STL model in memory and returns its bytes. The layout is an 80-byte zero header,
 * a little-endian triangle count, then one 50-byte record per triangle: a zero normal, three
 * vertices of three little-endian floats each, and two zero attribute bytes. Vertices come through
 * the index array when one is given and in sequence otherwise; float points are preferred over
 * double points. Any exception yields an empty array.
 */
package sellemex.types;

import java.io.ByteArrayOutputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class ProFaceToSTLConverter {

	public byte[] createSTL(Point3f [] vertexPoints3f, Point3d [] vertexPoints3d, int [] indices) 
	{
		//Use byte writer instead of a file
		ByteArrayOutputStream out = new ByteArrayOutputStream();

	    //Write header - STL deals with binary data
	    //Write 80 byte header to begin with, it is useless data
	    byte[] bytes = new byte[80];

	    //and write 4 bytes giving the size of the mesh in triangles
	    try 
	    {
	    	out.write(bytes);
	    	// For example, 300 indices give 100 triangles; without indices, the vertex array
	    	// length is used instead.
	    	int numVertices = indices != null ? indices.length : 
	    		vertexPoints3f != null ? vertexPoints3f.length : vertexPoints3d.length;
	    	int numTris = numVertices / 3;
	    	// OutputStream.write(int) keeps only the low eight bits, so the sign extension of >>
	    	// at the highest byte does not change the byte written.
	    	out.write(numTris & 255);
	    	out.write((numTris & 65280) >> 8);
	    	out.write((numTris & 0xFF0000) >> 16);
	    	out.write((numTris & 0xFF000000) >> 24);

	    	//Now write out the triangle information
	    	Point3f p;
	    	// The double-point branches overwrite this scratch point in place, while the float
	    	// branches reassign p to the array element.
	    	p = new Point3f();
	    	int n = 0;
	    	// Each pass writes one triangle record, and n advances by three per pass.
	    	do
	    	{
	    		//Write zero normal
	    		out.write(bytes, 0, 12);

	    		for(int i = 0 ; i<3; i++, n++)
	    		{
	    			if(indices != null)
	    			{
	    				if(vertexPoints3f != null)
		    				p = vertexPoints3f[indices[n]];
	    				else
	    				{
		    				p.x = (float) vertexPoints3d[indices[n]].x;
		    				p.y = (float) vertexPoints3d[indices[n]].y;
		    				p.z = (float) vertexPoints3d[indices[n]].z;
	    				}
	    			}
	    			else
	    			{
	    				if(vertexPoints3f != null)
		    				p = vertexPoints3f[n];
	    				else
	    				{
		    				p.x = (float) vertexPoints3d[n].x;
		    				p.y = (float) vertexPoints3d[n].y;
		    				p.z = (float) vertexPoints3d[n].z;
	    				}
	    			}
	    			// Coordinates as little-endian IEEE floats
	    			int i1 = Float.floatToRawIntBits(p.x);
	    			out.write(i1 & 255);
	    			out.write((i1 & 65280) >> 8);
	    			out.write((i1 & 0xFF0000) >> 16);
	    			out.write((i1 & 0xFF000000) >> 24);

	    			i1 = Float.floatToRawIntBits(p.y);
	    			out.write(i1 & 0xFF);
	    			out.write((i1 & 0xFF00) >> 8);
	    			out.write((i1 & 0xFF0000) >> 16);
	    			out.write((i1 & 0xFF000000) >> 24);

	    			i1 = Float.floatToRawIntBits(p.z);
	    			out.write(i1 & 0xFF);
	    			out.write((i1 & 0xFF00) >> 8);
	    			out.write((i1 & 0xFF0000) >> 16);
	    			out.write((i1 & 0xFF000000) >> 24);
	    		}
	    		// Twelve normal bytes plus 36 coordinate bytes plus these two attribute bytes make
	    		// up the 50-byte record.
	    		out.write(bytes, 0, 2);
	    	}
	    	while(n < numVertices);
	    }	    
	    catch(Exception ex) {
	    	// Failures are printed and turned into an empty array, so callers must check the
	    	// length rather than catch an exception.
	    	ex.printStackTrace(System.out);
	    	return new byte[0];
	    }
	    	    
	    return out.toByteArray();
	}
	  
	public byte[] convert(ImportModel mesh)
	{
		try
		{
			byte[] array = null;
			
			// createGeometry runs before the mesh, nodes and indices are read; createSTL then uses
			// the nodes when they are non-null and falls back to the double mesh points.
			mesh.createGeometry();
					
			Point3d[] points = mesh.getMesh();
			array = createSTL(mesh.getNodes(), points, mesh.getIndices());
			return array;
		}
		catch(Exception ex) {
			ex.printStackTrace(System.out);
	    	return new byte[0];
	    }
	}
}
