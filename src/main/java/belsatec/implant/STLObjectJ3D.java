/*
 * Loads a triangle mesh from STL data, given as bytes or as a file path, and turns it into Java 3D
 * scene objects. Each constructor first sniffs the content with isBinarySTL, then fills the vertex
 * and normal arrays through parseBinaryFileFast for binary data or parseASCIIFile for text. The
 * geometry builders getShape, getGeometryInfo and getBranchGroup read those arrays afterwards, so
 * a parser must have run first. When getShape builds a shape, it discards the normals and the
 * text-parse accumulators. Triangles are stored unfolded: every three consecutive entries form one
 * facet, and each facet normal is repeated three times.
 */
package belsatec.implant;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.FileTools;

import sellemex.tools.RxNormalGenerator;

/**
 * STL objects may be binary or ASCII depending on the parser method used
 * provides gettters and setters, and basic display functionality.
 */
public class STLObjectJ3D {
    /**
     * Facet normals gathered by parseASCIIFile, one per "facet normal" line; copied into normals
     * at the end of the parse and emptied by getShape.
     */
    private Vector<Vector3f> m_Normals = new Vector<Vector3f>();
    /**
     * Scratch buffers reused for every vertex and normal line; a line with fewer than three
     * numbers keeps the previous line's values in the missing slots.
     */
    private double[] m_TmpVertex = new double[3];
    private float[] m_TmpVertexNormals = new float[3];
    /**
     * Vertices gathered by parseASCIIFile in file order, three per facet, and emptied by getShape.
     */
    private Vector<Point3d> m_verticesVector = new Vector<Point3d>();
    /**
     * This is the only array the geometry builders read; the binary parsers leave it null or
     * untouched when normals are not parsed.
     */
    private Point3d[] vertices;// triangle vertices (unfolded)
    private Point3f[] verticesF;// triangle vertices (unfolded) F version
    private Vector3f[] normals;// triangle normals
    /**
     * Shape handed in through setShape; when set, getShape returns it instead of building one.
     */
    private Shape3D m_ShapeSetSTL;
    private BranchGroup m_BranchGroup;
    private Switch m_Switch;
    /**
     * Created by getBranchGroup; setTransform dereferences it, so it must follow a getBranchGroup
     * call.
     */
    private TransformGroup m_TransformGroup;
    private Transform3D m_Transform;
    private Color3f m_Color;
    /**
     * When false, binary parsing skips the facet normals (zero vectors or none) and keeps the
     * points only in verticesF.
     */
    private boolean m_ParseNormals = true;

    public STLObjectJ3D(byte[] data, Color3f color) {
	// parse normals by default
	this(data, color, true);

    }

    /**
     * A null buffer leaves every array null, so getShape later returns null. Detection reads
     * through the stream, so it is reset to offset 0 afterwards; closing a ByteArrayInputStream
     * has no effect, which keeps reset usable after isBinarySTL closes its wrapper. The binary
     * path parses the original array rather than the stream.
     */
    public STLObjectJ3D(byte[] buffer, Color3f color, boolean parseNormals) {
	if (buffer == null) {
	    return;
	}
	m_ParseNormals = parseNormals;

	ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
	m_Color = color;

	if (isBinarySTL(inputStream)) {
	    inputStream.reset();
	    parseBinaryFileFast(buffer);
	} else {
	    inputStream.reset();
	    parseASCIIFile(inputStream);
	}
	inputStream = null;
	
	
    }

    public STLObjectJ3D(String fileName, Color3f color) {
	// parse normals by default
	this(fileName, color, true);
    }

    /**
     * A missing file returns early with all arrays null. isBinarySTL closes the stream it reads,
     * so the file is reopened before the text parse, while the binary parse takes the file's bytes
     * from FileTools.readAsBytes. Any exception is printed to standard output and leaves the
     * object partly or wholly empty.
     */
    public STLObjectJ3D(String fileName, Color3f color, boolean parseNormals) {
	m_Color = color;
	m_ParseNormals = parseNormals;
	File file = new File(fileName);
	if (!file.exists()) {
	    return;
	}
	try {
	    FileInputStream fileInputStream = new FileInputStream(file);
	    if (fileInputStream != null) {
		if (isBinarySTL(fileInputStream)) {
		    fileInputStream.close();
		    fileInputStream = new FileInputStream(file);
		    parseBinaryFileFast(FileTools.readAsBytes(fileName));
		} else {
		    fileInputStream.close();
		    fileInputStream = new FileInputStream(file);
		    parseASCIIFile(fileInputStream);
		}
	    }
	    fileInputStream.close();
	    fileInputStream = null;
	} catch (Exception e) {
	    e.printStackTrace(System.out);
	}
    }

    public Point3d[] getVertices() {
	return vertices;
    }

    public Point3f[] getVerticesF() {
	return verticesF;
    }

    public void setVertices(Point3d[] vertices) {
	this.vertices = vertices;
    }

    public void setShape(Shape3D shape) {
	this.m_ShapeSetSTL = shape;
    }

    public Vector3f[] getNormals() {
	return normals;
    }

    /**
     * Decides the format from content. A header containing "ASCII" anywhere, in any case, means
     * text, and one containing "BINARY" means binary; "ASCII" is checked first, so a header with
     * both counts as text. Otherwise the rest of the stream is scanned in 80-byte chunks, and the
     * first byte that is neither printable nor whitespace marks it binary. Reaching the end
     * without one, or an IOException, yields false. The stream is consumed, so callers must rewind
     * or reopen it.
     */
    private boolean isBinarySTL(InputStream stream) {
	boolean binary = false;
	DataInputStream dataInputStream = null;
	byte[] headerFirstEightyBytes = new byte[80];
	String checkstring = null;
	try {
	    dataInputStream = new DataInputStream(stream);
	    dataInputStream.read(headerFirstEightyBytes, 0, 80);
	    checkstring = new String(headerFirstEightyBytes);
	    if (checkstring.toUpperCase().indexOf("ASCII") >= 0) {
		binary = false;
		dataInputStream.close();
		return binary;
	    }
	    if (checkstring.toUpperCase().indexOf("BINARY") >= 0) {
		binary = true;
		dataInputStream.close();
		return binary;
	    }
	    while (dataInputStream.read(headerFirstEightyBytes, 0, 80) > 0) {
		for (int i = 0; i < headerFirstEightyBytes.length; i++) {
		    // Java bytes are signed, so any byte with the high bit set reads as negative and is
		    // caught by the below-32 test; tabs, newlines and carriage returns pass as whitespace.
		    if (((headerFirstEightyBytes[i] < 32) || (headerFirstEightyBytes[i] > 165))
			    && (!Character.isWhitespace((headerFirstEightyBytes[i])))) {
			binary = true;
			dataInputStream.close();
			return binary;
		    }
		}
	    }

	} catch (IOException ex) {
	    if (dataInputStream != null) {
		try {
		    dataInputStream.close();
		} catch (IOException exc) {

		}
	    }
	}
	return binary;
    }

    /**
     * Reads the binary layout by absolute offsets: an 80-byte header, a little-endian int triangle
     * count, then one 50-byte record per triangle (12 bytes of normal, 36 bytes for three
     * vertices, 2 attribute bytes). The buffer must hold at least the 84-byte prelude. When the
     * length does not match the count, it returns false and leaves the arrays as they were.
     */
    public boolean parseBinaryFileFast(byte[] facets) {
	int nTriangles = 0;
	ByteBuffer buf = ByteBuffer.wrap(facets);
	buf.order(ByteOrder.LITTLE_ENDIAN);
	// skip header
	int offs = 80;
	nTriangles = buf.getInt(offs);
	offs += 4;
	int vertexCount = nTriangles * 3;
	// reject the data if its size doesn't match the triangle count
	if (facets.length != 80 + 4 + 50 * nTriangles) {
	    return false;
	}
	normals = new Vector3f[vertexCount];
	verticesF = new Point3f[vertexCount];
	// Without normal parsing, every slot still gets a zero vector, so the normals array holds no
	// nulls.
	if (!m_ParseNormals) {
	    for (int jj = 0; jj < vertexCount; jj++)
		normals[jj] = new Vector3f(0.0f, 0.0f, 0.0f);
	}
	for (int j = 0, i = 0; i < nTriangles; i++, j += 3) {
	    if (m_ParseNormals) {

		// The facet normal is copied into three separate vectors, one per vertex, so changing one
		// does not alter the others.
		normals[j + 0] = new Vector3f(buf.getFloat(offs),
			buf.getFloat(offs + 4), buf.getFloat(offs + 8));
		normals[j + 1] = new Vector3f(normals[j + 0]);
		normals[j + 2] = new Vector3f(normals[j + 0]);
	    }
	    // The normal's 12 bytes are skipped even when not parsed, keeping offs aligned with the
	    // record.
	    offs += 12;

	    verticesF[j + 0] = new Point3f(buf.getFloat(offs),
		    buf.getFloat(offs + 4), buf.getFloat(offs + 8));
	    offs += 12;
	    verticesF[j + 1] = new Point3f(buf.getFloat(offs),
		    buf.getFloat(offs + 4), buf.getFloat(offs + 8));
	    offs += 12;
	    verticesF[j + 2] = new Point3f(buf.getFloat(offs),
		    buf.getFloat(offs + 4), buf.getFloat(offs + 8));
	    offs += 12;
	    // Per triangle, offs advances 12 + 36 + 2 = 50 bytes, matching the record size used in the
	    // length check.
	    offs += 2;// attr. byte count - unused

	}
	// The double-precision copy that the shape builders use exists only when normals were parsed;
	// otherwise the points stay only in verticesF.
	if (m_ParseNormals) {
	    vertices = new Point3d[vertexCount];
	    for (int i=0;i<vertexCount;i++)
		vertices[i] = new Point3d(verticesF[i]);
	}
	else
	    vertices = null;
	return true;

    }

    /**
     * Stream-based alternative to parseBinaryFileFast that reads records in sequence. The unsigned
     * little-endian triangle count bounds the loop, while the lists grow only with triangles
     * actually read. An end of stream inside a record returns false and leaves the fields
     * unchanged. A complete read stores vertices and normals, or only verticesF when normals are
     * not parsed.
     */
    public boolean parseBinaryFile(InputStream in) {
	try {
	    DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(in,
		    1024 * 1024));
	    byte[] header = new byte[80];
	    byte[] byteWord = new byte[4];
	    int i = 0;
	    dataInputStream.read(header, 0, 80);
	    dataInputStream.read(byteWord, 0, 4);
	    long nTriangles = extractUnsigned32(byteWord);
	    // grow with the data actually read rather than the declared count
	    Vector<Point3d> vertexList = new Vector<Point3d>();
	    Vector<Point3f> vertexFList = new Vector<Point3f>();
	    Vector<Vector3f> normalList = new Vector<Vector3f>();
	    float nx = 0.0f;
	    float ny = 0.0f;
	    float nz = 0.0f;
	    while (i < nTriangles) {
		try {
		    // j walks twelve float slots, but reads happen only at 0, 1, 2, 5, 8 and 11, and each
		    // branch from 5 on reads three floats, so 3 + 9 = 12 floats (48 bytes) are consumed
		    // per triangle; the following readUnsignedShort throws EOFException on a truncated
		    // record.
		    for (int j = 0; j < 12; j++) {
			if (j == 0) {
			    dataInputStream.read(byteWord, 0, 4);
			    nx = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			} else if (j == 1) {
			    dataInputStream.read(byteWord, 0, 4);
			    ny = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			} else if (j == 2) {
			    dataInputStream.read(byteWord, 0, 4);
			    nz = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    // The same Vector3f instance is added three times, so the three vertex normals of
			    // a facet share one object.
			    if (m_ParseNormals) {
				Vector3f n = new Vector3f(nx, ny, nz);
				normalList.add(n);
				normalList.add(n);
				normalList.add(n);
			    }
			} else if (j == 5) {
			    dataInputStream.read(byteWord, 0, 4);
			    float v0x = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v0y = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v0z = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    if (m_ParseNormals)
				vertexList.add(new Point3d(v0x, v0y, v0z));
			    else
				vertexFList.add(new Point3f(v0x, v0y, v0z));
			} else if (j == 8) {
			    dataInputStream.read(byteWord, 0, 4);
			    float v1x = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v1y = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v1z = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    if (m_ParseNormals)
				vertexList.add(new Point3d(v1x, v1y, v1z));
			    else
				vertexFList.add(new Point3f(v1x, v1y, v1z));
			} else if (j == 11) {
			    dataInputStream.read(byteWord, 0, 4);
			    float v2x = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v2y = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    dataInputStream.read(byteWord, 0, 4);
			    float v2z = Float
				    .intBitsToFloat((int) extractUnsigned32(byteWord));
			    if (m_ParseNormals)
				vertexList.add(new Point3d(v2x, v2y, v2z));
			    else
				vertexFList.add(new Point3f(v2x, v2y, v2z));
			}
		    }
		    // ignore and skip the trailing attribute byte count
		    // (not part of any official specification)
		    dataInputStream.readUnsignedShort();
		    i++;
		} catch (EOFException eof) {
		    dataInputStream.close();
		    return false;
		}
	    }
	    dataInputStream.close();
	    if (m_ParseNormals) {
		vertices = vertexList.toArray(new Point3d[vertexList.size()]);
		normals = normalList.toArray(new Vector3f[normalList.size()]);
	    } else
		verticesF = vertexFList.toArray(new Point3f[vertexFList.size()]);

	} catch (IOException ioe) {
	    return false;
	}
	return true;
    }

    /**
     * Assembles four bytes into a non-negative long. mswFirst is fixed false, so the little-endian
     * branch runs with b[3] most significant: bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513.
     * Masking with 0xff keeps sign bits of negative bytes out, and callers cast back to int to
     * reinterpret the bits as a float.
     */
    final long extractUnsigned32(byte[] b) {
	boolean mswFirst = false;
	long res;
	if (mswFirst) {
	    res = (long) b[0] & 0xff;
	    res <<= 8;
	    res |= (long) b[1] & 0xff;
	    res <<= 8;
	    res |= (long) b[2] & 0xff;
	    res <<= 8;
	    res |= (long) b[3] & 0xff;
	} else {
	    res = (long) b[3] & 0xff;
	    res <<= 8;
	    res |= (long) b[2] & 0xff;
	    res <<= 8;
	    res |= (long) b[1] & 0xff;
	    res <<= 8;
	    res |= (long) b[0] & 0xff;
	}
	return res;
    }

    /**
     * Text parser that matches each trimmed line by its case-insensitive prefix: "facet normal"
     * lines add one normal, and "vertex" lines add one point to the field vectors. Any exception
     * while reading or converting a number prints a stack trace and returns false without filling
     * the arrays. The reader, and with it the input stream, is closed in both cases. Because the
     * accumulators are fields, a second parse on the same object appends to the first unless
     * getShape cleared them.
     */
    public boolean parseASCIIFile(InputStream in) {
	BufferedReader objFile = null;
	int facet_read_counter = 0;
	String token = "";
	String line = "";
	int lineCount = 0;
	boolean err = false;

	try {
	    objFile = new BufferedReader(new InputStreamReader(in));

	    try {
		line = objFile.readLine();

		int len = 0;
		while (line != null) {
		    line = line.trim();
		    len = line.length();
		    if (len > 11) {
			token = line.substring(0, 12);
		    }

		    if ((len > 4) && (line.substring(0, 4).equalsIgnoreCase("SOLID"))) {
			lineCount++;
			line = objFile.readLine();
			continue;
		    }

		    if ((len > 11)
			    && (line.substring(0, 12).equalsIgnoreCase("FACET NORMAL"))) {
			token = line.substring(12, line.length());
			token = token.trim();

			StringTokenizer strTok = new StringTokenizer(token);
			int i = 0;

			while ((i < 3) && (strTok.hasMoreTokens())) {
			    // At most three numbers are taken, and extra tokens are ignored; a malformed
			    // number throws NumberFormatException, which ends the parse with false.
			    m_TmpVertexNormals[i++] = (new Float(strTok
				    .nextToken())).floatValue();
			}

			// Vector3f(float[]) copies the values, so reusing the scratch array for the next facet
			// leaves this normal unchanged.
			Vector3f n = new Vector3f(m_TmpVertexNormals);
			m_Normals.add(n);
		    } else if ((len > 9)
			    && (line.substring(0, 9).equalsIgnoreCase("OUTER LOOP"))) {
		    } else if ((len > 5)
			    && (line.substring(0, 6).equalsIgnoreCase("VERTEX"))) {
			token = line.substring(6, line.length());
			token = token.trim();

			StringTokenizer strTok = new StringTokenizer(token);

			int i = 0;

			while ((i < 3) && (strTok.hasMoreTokens())) {
			    m_TmpVertex[i++] = (new Double(strTok
				    .nextToken())).doubleValue();
			}

			Point3d vert = new Point3d(m_TmpVertex);
			m_verticesVector.add(vert);

			// Counts vertices within the current facet, wrapping to 0 after the third.
			facet_read_counter++;

			if (facet_read_counter == 3) {
			    facet_read_counter = 0;
			}

		    } else if (((len > 6) && (line.substring(0, 6)
			    .equalsIgnoreCase("ENDLOOP")))
			    || ((len > 7) && (line.substring(0, 7)
				    .equalsIgnoreCase("ENDFACET")))) {
			// end of vertices for a facet
			continue;
		    } else if ((len > 7)
			    && (line.substring(0, 7)
				    .equalsIgnoreCase("ENDSOLID"))) {
			// ignored
		    }

		    line = objFile.readLine();
		    lineCount++;
		}

	    } catch (Exception e) {
		e.printStackTrace();
		err = true;
	    } finally {
		// always close the reader
		objFile.close();
	    }
	    if (err) {
		return false;
	    }

	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}

	// copy to live arrays
	vertices = new Point3d[m_verticesVector.size()];
	// Each parsed normal fills three consecutive slots, so 4 normals give 12 entries; this lines
	// up with vertices only when every facet has exactly three vertex lines.
	normals = new Vector3f[m_Normals.size() * 3];

	for (int i = 0; i < m_verticesVector.size(); i++) {
	    vertices[i] = m_verticesVector.get(i);
	}
	int i = 0;
	for (i = 0; i < normals.length / 3; i++) {
	    normals[3 * i + 0] = m_Normals.get(i);
	    normals[3 * i + 1] = m_Normals.get(i);
	    normals[3 * i + 2] = m_Normals.get(i);
	}

	return true;
    }

    /**
     * Uses the given color as both ambient and diffuse, with a fixed specular color and shininess.
     * Component read and write capabilities let the material colors change after the scene is
     * live. Culling is off, so both faces of each triangle are drawn whatever their winding.
     */
    public static Appearance createAppearance(Color3f color) {
	Appearance j3dAppearance = new Appearance();
	Material m = new Material();
	Color3f diffuse = new Color3f(color);
	Color3f ambient = new Color3f(color);
	Color3f specular = new Color3f(0.957f, 0.878f, 0.804f);
	float shininess = 120.5f;
	m.setShininess(shininess);
	m.setAmbientColor(ambient);
	m.setDiffuseColor(diffuse);
	m.setSpecularColor(specular);
	m.setCapability(Material.ALLOW_COMPONENT_READ);
	m.setCapability(Material.ALLOW_COMPONENT_WRITE);
	j3dAppearance.setMaterial(m);
	PolygonAttributes polyAttribs = new PolygonAttributes();
	polyAttribs.setCullFace(PolygonAttributes.CULL_NONE);
	j3dAppearance.setPolygonAttributes(polyAttribs);

	return j3dAppearance;
    }

    public void setColor(Color3f color) {
	this.m_Color = color;
    }

    /**
     * Reorders whole triangles, ascending by the largest z of their three vertices, keeping each
     * triple intact; the length must be a multiple of three. When two triangles' max z share the
     * same integer part, max x decides instead. For example, 2.3 and 2.9 both truncate to 2, so
     * the smaller max x comes first, while 2.9 against 3.1 is decided by z. It returns a new array
     * holding the same point objects.
     */
    public static Point3d[] sortVertices(Point3d[] src) {
	System.out.println("STLObjectJ3D:Z-order sort:vertices:" + src.length);
	class Blob {
	    public double maxz, maxx;
	    public int index;

	    public Blob() {
	    }
	}
	Blob[] blobs = new Blob[src.length / 3];
	for (int i = 0, j = 0; i < src.length; i += 3, j++) {
	    blobs[j] = new Blob();
	    double tmp = src[i].z;
	    if (src[i + 1].z > tmp)
		tmp = src[i + 1].z;
	    if (src[i + 2].z > tmp)
		tmp = src[i + 2].z;
	    blobs[j].maxz = tmp;
	    tmp = src[i].x;
	    if (src[i + 1].x > tmp)
		tmp = src[i + 1].x;
	    if (src[i + 2].x > tmp)
		tmp = src[i + 2].x;
	    blobs[j].maxx = tmp;
	    // index records where the triangle's first vertex sits in src, so the triple can be copied
	    // out after sorting.
	    blobs[j].index = i;
	}
	Arrays.sort(blobs, new Comparator<Blob>() {
	    @Override
	    public int compare(Blob b1, Blob b2) {
		if ((int) b1.maxz == (int) b2.maxz) {
		    double res = b1.maxx - b2.maxx;
		    return res == 0.0 ? 0 : res < 0 ? -1 : 1;
		}
		double res = b1.maxz - b2.maxz;
		return res == 0.0 ? 0 : res < 0 ? -1 : 1;
	    }
	});
	Point3d[] res = new Point3d[src.length];
	for (int i = 0; i < blobs.length; i++) {
	    int index = blobs[i].index;
	    res[i * 3 + 0] = src[index + 0];
	    res[i * 3 + 1] = src[index + 1];
	    res[i * 3 + 2] = src[index + 2];
	}
	blobs = null;
	return res;
    }

    /**
     * Float variant that also rewrites remap: each entry holding an old vertex position in src
     * becomes that vertex's position in the result. A trailing partial triangle forms its own
     * blob. Example: if the triangle starting at old index 3 sorts first, remap1 maps 3, 4, 5 to
     * 0, 1, 2, and a remap entry of 4 becomes 1.
     */
    public static Point3f[] sortVertices(Point3f[] src, int[] remap) {
	System.out.println("STLObjectJ3D:Z-order sort:vertices:" + src.length);
	class Blob {
	    public float maxz, maxx;
	    public int index;

	    public Blob() {
	    }
	}
	// one blob per started triangle
	Blob[] blobs = new Blob[(src.length + 2) / 3];
	for (int i = 0, j = 0; i < src.length; i += 3, j++) {
	    blobs[j] = new Blob();
	    float tmp = src[i].z;
	    if (i + 1 < src.length && src[i + 1].z > tmp)
		tmp = src[i + 1].z;
	    if (i + 2 < src.length && src[i + 2].z > tmp)
		tmp = src[i + 2].z;
	    blobs[j].maxz = tmp;
	    tmp = src[i].x;
	    if (i + 1 < src.length && src[i + 1].x > tmp)
		tmp = src[i + 1].x;
	    if (i + 2 < src.length && src[i + 2].x > tmp)
		tmp = src[i + 2].x;
	    blobs[j].maxx = tmp;
	    blobs[j].index = i;
	}
	Arrays.sort(blobs, new Comparator<Blob>() {
	    @Override
	    public int compare(Blob b1, Blob b2) {
		if ((int) b1.maxz == (int) b2.maxz) {
		    double res = b1.maxx - b2.maxx;
		    return res == 0.0 ? 0 : res < 0 ? -1 : 1;
		}
		double res = b1.maxz - b2.maxz;
		return res == 0.0 ? 0 : res < 0 ? -1 : 1;
	    }
	});
	Point3f[] res = new Point3f[src.length];
	// Three extra slots keep the writes for a trailing partial triangle in bounds.
	int[] remap1 = new int[src.length + 3];
	for (int i = 0; i < blobs.length; i++) {
	    int index = blobs[i].index;
	    res[i * 3 + 0] = src[index + 0];
	    if (i * 3 + 1 < src.length && index + 1 < src.length)
		res[i * 3 + 1] = src[index + 1];
	    if (i * 3 + 2 < src.length && index + 2 < src.length)
		res[i * 3 + 2] = src[index + 2];
	    remap1[index + 0] = i * 3 + 0;
	    remap1[index + 1] = i * 3 + 1;
	    remap1[index + 2] = i * 3 + 2;
	}

	int[] remap2 = new int[remap.length];
	for (int i = 0; i < remap.length; i++)
	    remap2[i] = remap1[remap[i]];
	System.arraycopy(remap2, 0, remap, 0, remap.length);
	remap1 = remap2 = null;

	blobs = null;
	return res;
    }

    public Shape3D getShape() {
	return getShape(false, true);
    }

    public Shape3D getShape(boolean reuse) {
	return getShape(reuse, true);
    }

    /**
     * Returns the shape from setShape if one is set; otherwise it needs at least three vertices or
     * returns null. With sort, the vertices field is replaced by the sorted array. Only
     * coordinates enter the geometry, which indexify and compact turn into indexed form; the
     * normals come from RxNormalGenerator.generateNormals, and the parsed normals are discarded.
     * With reuse the points are dropped too, leaving later calls nothing to build from.
     */
    public Shape3D getShape(boolean reuse, boolean sort) {
	if (m_ShapeSetSTL != null) {
	    return m_ShapeSetSTL;
	}
	GeometryArray arr = null;
	if (vertices == null || vertices.length < 3) {
	    return null;
	}
	if (sort)
	    vertices = sortVertices(vertices);
	arr = new TriangleArray(vertices.length,
		TriangleArray.COORDINATES);
	arr.setCoordinates(0, vertices);
	GeometryInfo gi = new GeometryInfo(arr);
	gi.indexify();
	gi.compact();
	RxNormalGenerator.generateNormals(gi);
	arr = gi.getGeometryArray();
	Shape3D theShape = new Shape3D(arr);
	theShape.setAppearance(createAppearance(m_Color));
	theShape.setCapability(18);
	theShape.setCapability(14);
	theShape.setCapability(19);
	theShape.setCapability(15);
	theShape.setCapability(12);
	theShape.setCapability(13);
	theShape.setPickable(true);
	if (reuse) {
	    // force free
	    for (int i = 0; i < vertices.length; i++) {
		vertices[i] = null;
	    }
	    vertices = null;
	}
	if (normals != null) {
	    for (int i = 0; i < normals.length; i++) {
		normals[i] = null;
	    }
	    normals = null;
	}
	m_verticesVector.clear();
	m_Normals.clear();
	System.out.println("STLObjectJ3D:getShape:shape geometry:"
		+ ((TriangleArray) theShape.getGeometry()).getVertexCount());
	return theShape;
    }

    /**
     * Same pipeline as getShape, but it always sorts, stores the sorted vertices back, frees
     * nothing and never reads reuse; it returns the GeometryInfo itself.
     */
    public GeometryInfo getGeometryInfo(boolean reuse) {
	GeometryArray arr = null;
	if (vertices == null || vertices.length < 3) {
	    return null;
	}
	vertices = sortVertices(vertices);
	arr = new TriangleArray(vertices.length, TriangleArray.COORDINATES);
	arr.setCoordinates(0, vertices);
	GeometryInfo gi = new GeometryInfo(arr);
	gi.indexify();
	gi.compact();
	RxNormalGenerator.generateNormals(gi);
	return gi;
    }

    /**
     * Each call builds a new BranchGroup, Switch, TransformGroup and Shape3D chain and replaces
     * the fields, so setTransform then acts on the newest chain. The vertices are used unsorted
     * and must not be null. -2 is Switch.CHILD_ALL, so the child is shown, and the transform
     * starts as identity.
     */
    public BranchGroup getBranchGroup() {
	m_BranchGroup = new BranchGroup();
	m_BranchGroup.setCapability(14);
	m_BranchGroup.setCapability(13);
	m_BranchGroup.setCapability(17);
	m_Switch = new Switch();
	m_Switch.setCapability(18);
	m_Switch.setWhichChild(-2);
	m_TransformGroup = new TransformGroup();
	m_TransformGroup.setCapability(17);
	m_TransformGroup.setCapability(18);
	Transform3D t = new Transform3D();
	m_Transform = new Transform3D(t);
	GeometryArray arr = new TriangleArray(vertices.length,
	TriangleArray.COORDINATES);
	arr.setCoordinates(0, vertices);
	GeometryInfo gi = new GeometryInfo(arr);
	gi.indexify();
	gi.compact();
	RxNormalGenerator.generateNormals(gi);
	arr = gi.getGeometryArray();
	Shape3D theShape = new Shape3D(arr, createAppearance(m_Color));
	m_TransformGroup.setTransform(m_Transform);
	m_TransformGroup.addChild(theShape);
	m_Switch.addChild(m_TransformGroup);
	m_BranchGroup.addChild(m_Switch);
	return m_BranchGroup;
    }

    /**
     * Valid only after getBranchGroup, which creates m_TransformGroup.
     */
    public void setTransform(Transform3D mat) {
	m_TransformGroup.setTransform(mat);
    }
}
