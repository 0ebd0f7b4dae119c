/*
 * Exports a ProFaceImage as three sibling files that share one base name: a PNG texture, an OBJ
 * mesh and an MTL material that points the mesh at the texture. The image's mesh is a row-major
 * grid of points in which null cells are holes. The vertex pass gives each non-null cell a dense
 * 1-based OBJ number in mapped, and the face pass uses mapped to translate the image's triangle
 * indices, which refer to grid cells. Each file is written in its own try block, so one failure is
 * logged and the remaining files are still attempted.
 */
package sellemex.types;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

public class ProFaceToOBJConverter {
	public static final String OBJ_FILE_EXTENSION = ".OBJ";
	/**
	 * ImageIO.write receives this extension without its dot as the format name, so it must stay a
	 * name ImageIO can write.
	 */
	public static final String TEX_FILE_EXTENSION = ".PNG";
	public static final String MAT_FILE_EXTENSION = ".MTL";
	/**
	 * Method creates .OBJ geometry, .MTL material and .PNG texture image 
	 * files using passed image object
	 * @param image		ProFace image object actual data
	 * @param dir		Directory for output files
	 * @param fileName	Base name of the output files
	 * @return	String array with paths to resulting files: object, material and texture map;
	 * 			[0]-.OBJ, [1]-.MTL, [2]-.PNG
	 */
	public String[] convert(final ProFaceImage image, final String dir, final String fileName) {
		
		// The mesh is read row-major with index row * gridWidth + column, so it must hold at least
		// gridHeight * gridWidth entries.
		Point3d[] mesh	= image.getMesh(); 
		int[] indices	= image.getIndices();
		// Maps a grid index to its 1-based OBJ vertex number; cells holding a null point keep the
		// default zero.
		int[] mapped	= new int[mesh.length];
	               
        String  strFileName = "";
        FileOutputStream fileOutput = null; 
        Writer out = null;
        
        String pngFileFullPath = "";
        
        //Texture file
        try {
        	pngFileFullPath = dir + File.separator + fileName + TEX_FILE_EXTENSION;
        	// If the texture cannot be written, the error is only logged and its path is still
        	// returned at the end.
        	ImageIO.write(image.getTexture(), TEX_FILE_EXTENSION.substring(1), new File(pngFileFullPath));
        }
        catch(Exception ex) {
        	RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write texture image " +
        							"- " + pngFileFullPath + " - " + ex.getMessage(), true);
        }

        //OBJ file
        try
        {
        	strFileName = dir + File.separator + fileName + OBJ_FILE_EXTENSION;
			fileOutput = new FileOutputStream(strFileName); 
            out = new BufferedWriter(new OutputStreamWriter(fileOutput));
            
	    	out.write("# Romexis generated OBJ file\n");
	    	out.write("# www.vendor.example\n"); 
	    	// The MTL is referenced by bare file name, so an OBJ reader finds it only when both
	    	// files stay in the same directory.
	    	out.write("mtllib " + fileName + MAT_FILE_EXTENSION + "\n");
	    	
	    	int nrows = image.getGridHeight();
	    	int ncolumns = image.getGridWidth();
	    	int index = 0, counter = 0;
	    	
	    	StringBuffer toWrite = new StringBuffer();
	    	StringBuffer textUV = new StringBuffer();
	    	
	    	for (int i = 0; i < nrows; i++) {
	    		for(int j = 0; j < ncolumns; j++) {
	    			index = i * ncolumns + j;
	    			// A null point emits neither a v nor a vt line and consumes no number, which
	    			// keeps the vertex numbering dense.
	    			if(mesh[index] != null) {
		    			toWrite.append("v ");
		    			toWrite.append(mesh[index].x);
		    			toWrite.append(" ");
		    			toWrite.append(mesh[index].y);
		    			toWrite.append(" ");
		    			toWrite.append(mesh[index].z);
		    			toWrite.append("\n");

		    			// Texture coordinates follow the grid position, v flipped
		    			textUV.append("vt ");
		    			// The u coordinate is column / width, for example column 2 of 4 gives 0.5;
		    			// since j < ncolumns, u stays below 1.0.
		    			textUV.append((float) j / ncolumns);
		    			textUV.append(" ");
		    			// Row 0 maps to v = 1.0 and row 2 of 4 maps to 0.5, so the first grid row
		    			// lands at the top of the texture.
		    			textUV.append(1.0F - (float) i / nrows);
		    			textUV.append("\n");
			    		// Pre-increment makes the first vertex 1, because OBJ indices start at 1.
			    		mapped[index] = ++counter;
	    			}
	    		}
	    	}

	        // Every v line and its vt line are appended in the same iteration, so vertex k and
	        // texture coordinate k correspond, and the faces can use one number for both.
	        out.write(toWrite.toString());
	        out.write(textUV.toString());
	        toWrite.delete(0, toWrite.length());
	        toWrite = null;
	        textUV.delete(0, textUV.length());
	        textUV = null;
	        
	        // This name must match the newmtl line written to the MTL file character for
	        // character.
	        out.write("usemtl Material.001_" + fileName + TEX_FILE_EXTENSION + "\n");
	        out.write("s off\n");

	        //The face element provides information for each face (triangle).
	        //We specify (i/j/k/...) groups.
	        //In each group : 
	        //	- i is the index for the vertex
	        //	- j is the index for the texture coordinate
	        //	- k (optional) is the index for the normal
		    //f 1/1 2/2 3/3
	        StringBuffer indtowrite = new StringBuffer();
	        // Integer division ignores any trailing indices that do not form a full triangle.
	        for (int face = 0; face < indices.length / 3; face++)
	        {
	            indtowrite.append("f ");
	            // Each index is a grid position and is translated through mapped; the same number
	            // is used as both the vertex and the texture index.
	            indtowrite.append(mapped[indices[3 * face]]);
	            indtowrite.append("/");
	            indtowrite.append(mapped[indices[3 * face]]);
	            indtowrite.append(" ");
	            indtowrite.append(mapped[indices[3 * face + 1]]);
	            indtowrite.append("/");
	            indtowrite.append(mapped[indices[3 * face + 1]]);
	            indtowrite.append(" ");
	            indtowrite.append(mapped[indices[3 * face + 2]]);
	            indtowrite.append("/");
	            indtowrite.append(mapped[indices[3 * face + 2]]);
	            indtowrite.append("\n");
	            out.write(indtowrite.toString());
	            indtowrite.delete(0, indtowrite.length());
	        }

	        indtowrite.delete(0, indtowrite.length());
	        indtowrite = null;
	        out.flush();
	        // The writer is flushed and closed only when no exception occurs.
	        out.close();
            
        }
        catch(IOException ex)
        {
        	RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write .OBJ file " +
					"- " + strFileName + " - " + ex.getMessage(), true);
        }
             
        //MTL file
        try
        {
        	// The MTL is written even if the OBJ step failed, and it reuses the same stream
        	// variables.
        	strFileName = dir + File.separator + fileName + MAT_FILE_EXTENSION;
			fileOutput = new FileOutputStream(strFileName); 
            out = new BufferedWriter(new OutputStreamWriter(fileOutput));
            
	    	out.write("# Romexis generated MTL File: \n");
            out.write("# Material Count: 1\n");
	    	out.write("newmtl Material.001_" + fileName + TEX_FILE_EXTENSION + "\n");
	    	out.write("Ns 100.000000\n");
	    	out.write("Ka 0.000000 0.000000 0.000000\n");
	    	out.write("Kd 0.640000 0.640000 0.640000\n");
	    	out.write("Ks 0.500000 0.500000 0.500000\n");
	    	out.write("Ni 1.000000\n");
	    	out.write("d 1.000000\n");
	    	out.write("illum 2\n");
	    	// map_Kd names the texture by bare file name, resolved relative to the MTL file's
	    	// directory.
	    	out.write("map_Kd " + fileName + TEX_FILE_EXTENSION + "\n");
            
	    	out.flush();
	    	out.close();
            
        }
        catch(IOException ex)
        {
        	RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write .MAT file " +
					"- " + strFileName + " - " + ex.getMessage(), true);
        }
                   
        // The paths are rebuilt from the arguments and returned whether or not each write
        // succeeded; failures show up only in the log.
        String [] outfiles = new String[3];
        outfiles[0] = dir + File.separator + fileName + OBJ_FILE_EXTENSION;
        outfiles[1] = dir + File.separator + fileName + MAT_FILE_EXTENSION;
        outfiles[2] = dir + File.separator + fileName + TEX_FILE_EXTENSION;
		return outfiles;
	}
    /**
     * Return result format string
     * @return result format string
     */
    public String getResultFormat()  {
        return new String("OBJ");
    }

}
