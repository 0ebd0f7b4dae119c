/*
 * Loads a triangle mesh from STL data, given as a byte array or a file, and turns it into Java 3D
 * scene objects. A constructor checks whether the data is binary or ASCII, and a parser then fills
 * the vertices, verticesF and normals arrays. These hold three consecutive entries per triangle,
 * with each facet normal repeated for its three corners. getShape, getGeometryInfo and
 * getBranchGroup build indexed geometry from the double-precision vertices, using normals from
 * RxNormalGenerator rather than the parsed ones. The static sortVertices methods reorder whole
 * triangles by their highest z, and makeIOImportAdjustments rewrites the vertices in place and
 * reports the mesh bounds to a SurfaceOverlayModel.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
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

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.ui.CubeOrientation;

import ralradex.tools.FileTools;

import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;

/**
 * Class creates a J3D Shape3D from an STL file. Vertices, normals and facet
 * count are read from the STL file (.STL format).
 */
public class STLObjectJ3D {
    private String m_Filename;
    /**
     * Facet normals collected by the ASCII parser, one per facet normal line; they are spread into
     * normals after parsing and cleared by getShape.
     */
    private Vector<Vector3f> m_Normals;
    /**
     * Scratch buffer for the three numbers of the current ASCII vertex line, reused for every
     * line.
     */
    private double[] m_TmpVertex;
    /**
     * Scratch buffer for the three numbers of the current ASCII facet normal line, reused for
     * every line.
     */
    private float[] m_TmpVertexNormals;
    /**
     * Vertices collected by the ASCII parser in file order, cleared by getShape.
     */
    private Vector<Point3d> m_verticesVector;
    /**
     * Triangle list in double precision, three consecutive points per triangle; the geometry
     * builders read only this array.
     */
    private Point3d[] vertices;
    /**
     * Per-vertex normals indexed like the vertices, so each facet normal appears three times in a
     * row.
     */
    private Vector3f[] normals;
    /**
     * When set, getShape returns this shape unchanged instead of building one.
     */
    private Shape3D m_ShapeSetSTL;
    private BranchGroup m_BranchGroup;
    private Switch m_Switch;
    /**
     * Created by getBranchGroup; setTransform writes to it, so that method needs getBranchGroup to
     * have run first.
     */
    private TransformGroup m_TransformGroup;
    private Transform3D m_Transform;
    private Color m_Color;
    /**
     * Float copy of the triangle list, filled by the fast binary and ASCII parsers, and by
     * parseBinaryFile when normals are off.
     */
    private Point3f[] verticesF;
    /**
     * When false, the binary parsers skip facet normals: the fast parser stores zero normals and
     * leaves vertices null, and parseBinaryFile fills only verticesF.
     */
    private boolean m_ParseNormals = true;

    /**
     * Constructor
     */
    public STLObjectJ3D(byte[] stlData, Color color) {
        this(stlData, color, true);
    }

    /**
     * Parses an in-memory STL image. Null data leaves every mesh array null, so getShape later
     * returns null.
     */
    public STLObjectJ3D(byte[] stlData, Color color, boolean parseNormals) {
        m_Normals = new Vector<Vector3f>();
        m_TmpVertex = new double[3];
        m_verticesVector = new Vector<Point3d>();
        m_TmpVertexNormals = new float[3];

        if (null == stlData) {
            return;
        }

        m_ParseNormals = parseNormals;

        // ByteArrayInputStream.close has no effect, so after isBinarySTL closes it, reset still
        // rewinds it to offset zero for the ASCII parser.
        ByteArrayInputStream bis = new ByteArrayInputStream(stlData);

        m_Color = color;

        boolean success = false;

        if (isBinarySTL(bis)) {
            bis.reset();
            // The fast parser reads the whole array directly by absolute offset, not through the
            // stream.
            success = parseBinaryFileFast(stlData);
        } else {
            bis.reset();
            success = parseASCIIFile(bis);
        }
        bis = null;
    }

    public STLObjectJ3D(String filename, Color color) {
        this(filename, color, true);
    }

    /**
     * Constructor
     */
    public STLObjectJ3D(String filename, Color color, boolean parseNormals) {
        // Reads an STL file from disk. A missing file returns early with every mesh array null.
        // Any exception while reading is printed to standard output and not rethrown, so callers
        // see a failed load only through the mesh getters.
        m_Normals = new Vector<Vector3f>();
        m_TmpVertex = new double[3];
        m_verticesVector = new Vector<Point3d>();
        m_TmpVertexNormals = new float[3];

        m_Filename = filename;

        m_Color = color;

        m_ParseNormals = parseNormals;

        File file = new File(filename);
        if (!file.exists()) {
            return;
        }

        InputStream is = null;

        try {
            is = new FileInputStream(file);
            boolean success = false;

            if (null != is) {
                if (isBinarySTL(is)) {
                    // The format check has consumed and closed the first stream, so a new one is
                    // opened before parsing.
                    is.close();
                    is = new FileInputStream(file);
                    // The binary path reads the whole file into memory for the fast parser rather
                    // than reading from the reopened stream.
                    success = parseBinaryFileFast(FileTools.readAsBytes(filename));
                } else {
                    is.close();
                    is = new FileInputStream(file);
                    success = parseASCIIFile(is);
                }
            }
            is.close();
            is = null;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Method to return the vertices of the STL Object.
     * 
     * @return Point3d[] array holding vertices of the STL object.
     */
    public Point3d[] getVertices() {
        // Returns the live array, not a copy; it is null until a parser fills it, and sorting
        // replaces it.
        return vertices;
    }

    /**
     * Method to return the float vertices of the STL Object.
     */
    public Point3f[] getVerticesF() {
        return verticesF;
    }

    /**
     * Method to modify the vertices of the STL Object.
     * 
     * @param points
     *            Vertices for the STL object.
     */
    public void setVertices(Point3d[] points) {
        // Stores the array reference itself; the shape builders and makeIOImportAdjustments work
        // on it from then on.
        vertices = points;
    }

    /**
     * @param shp
     *            Shape returned by getShape instead of building a new one.
     */
    public void setShape(Shape3D shp) {
        m_ShapeSetSTL = shp;
    }

    /**
     * Method to return the normals of the STL Object.
     * 
     * @return Vector3f[] array holding normals of the STL object.
     */
    public Vector3f[] getNormals() {
        // Null before parsing and after getShape has built a shape.
        return normals;
    }

    /**
     * Decides the format from the content. First it reads the 80-byte header and returns early if
     * that text contains one of the marker words. Otherwise it scans the rest of the stream in
     * 80-byte chunks and returns true at the first byte below 0x20 that is not whitespace. Java
     * bytes are signed, so any byte of 0x80 or above compares as negative and also counts. The
     * header bytes themselves are never scanned. Printable text gives false, and so does an
     * IOException. The stream is consumed either way.
     */
    private boolean isBinarySTL(InputStream in) {
        boolean foundBinary = false;

        DataInputStream dis = null;
        byte buffer[] = new byte[80];

        try {
            dis = new DataInputStream(in);
            dis.read(buffer, 0, 80);
            String content = new String(buffer);

            if (content.toLowerCase().indexOf("ASCII") >= 0) {
                dis.close();
                return false;
            } else if (content.toLowerCase().indexOf("BINARY") >= 0) {
                dis.close();
                return true;
            }

            foundBinary = false;

            while (dis.read(buffer, 0, 80) > 0) {
                for (int i = 0; i < buffer.length; i++) {
                    if ((buffer[i] < 0x20 || buffer[i] > 0xA5)
                            && !Character.isWhitespace(buffer[i])) {
                        foundBinary = true;
                        dis.close();
                        return true;
                    }
                }
            }
        } catch (IOException iox) {
            if (null != dis) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
            return false;
        }
        return foundBinary;
    }

    /**
     * Decodes a binary STL image held in memory using a little-endian ByteBuffer with absolute
     * reads. The layout is an 80-byte header, a 4-byte facet count at offset 80, then 50 bytes per
     * facet: 12 for the normal, 36 for three vertices and 2 for an attribute.
     */
    public boolean parseBinaryFileFast(byte[] stlData) {

        ByteBuffer bb = ByteBuffer.wrap(stlData);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;

        // read the stl header
        offset = 80;
        // read the stl facet count
        int facetCount = bb.getInt(offset);
        offset += 4;
        int vertexCount = facetCount * 3;

        // The length must match the facet count exactly. For example, 2 facets need 2*50+84 = 184
        // bytes; any other length returns false before the arrays are touched.
        if (stlData.length != ((facetCount * 50) + 80 + 4)) {
            return false;
        }

        normals = new Vector3f[vertexCount];
        verticesF = new Point3f[vertexCount];

        // Zero normals are filled in so the normals array has no null entries when the facet
        // normals are not read.
        if (!m_ParseNormals) {
            for (int i = 0; i < vertexCount; ++i) {
                normals[i] = new Vector3f(0.0f, 0.0f, 0.0f);
            }
        }

        int index = 0;
        for (int i = 0; i < facetCount; i++) {
            if (m_ParseNormals) {
                normals[index] = new Vector3f(bb.getFloat(offset), bb
                        .getFloat(offset + 4), bb.getFloat(offset + 8));
                // Each corner gets its own copy of the facet normal, so changing one corner does
                // not move the others.
                normals[(index + 1)] = new Vector3f(normals[index]);
                normals[(index + 2)] = new Vector3f(normals[index]);
            }
            // The 12 normal bytes are skipped whether or not they were read, which keeps the
            // offset aligned with the record layout.
            offset += (4 * 3);

            verticesF[index] = new Point3f(bb.getFloat(offset), bb
                    .getFloat(offset + 4), bb.getFloat(offset + 8));
            offset += (4 * 3);
            verticesF[(index + 1)] = new Point3f(bb.getFloat(offset), bb
                    .getFloat(offset + 4), bb.getFloat(offset + 8));
            offset += (4 * 3);
            verticesF[(index + 2)] = new Point3f(bb.getFloat(offset), bb
                    .getFloat(offset + 4), bb.getFloat(offset + 8));
            offset += (4 * 3);
            // skip the 2 byte attribute
            offset += 2;

            index += 3;

        }

        // The double-precision vertices that the geometry builders need exist only with normals
        // on. With normals off, vertices is null, so getShape and getGeometryInfo return null and
        // callers must use getVerticesF.
        if (m_ParseNormals) {
            vertices = new Point3d[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                vertices[i] = new Point3d(verticesF[i]);
            }
        } else {
            vertices = null;
        }
        return true;
    }

    /**
     * Streaming variant of the binary parser. The facet count is read as an unsigned 32-bit value
     * and rejected if three times it does not fit an int. The arrays start at no more than 12288
     * entries and grow as facets arrive, so a header that announces a huge count does not allocate
     * it all up front. An EOFException inside the facet loop returns false and leaves the partly
     * filled arrays in place; another IOException also returns false.
     */
    public boolean parseBinaryFile(InputStream in) {
        DataInputStream dis = null;
        try {
            // The 1 MiB buffer keeps the many small 4-byte reads from each going to the underlying
            // stream.
            dis = new DataInputStream(new BufferedInputStream(in, 1048576));
            // read the 80 byte stl header
            byte buffer[] = new byte[80];
            byte quad[] = new byte[4];

            dis.read(buffer, 0, 80);

            dis.read(quad, 0, 4);
            // read the stl facet count
            long facetCount = extractUnsigned32(quad);

            // For example, 715827883 facets times 3 is 2147483649, which is above
            // Integer.MAX_VALUE, so the call returns false.
            if (facetCount * 3 > Integer.MAX_VALUE) {
                dis.close();
                return false;
            }
            int vertexCount = (int) (facetCount * 3);
            // the arrays grow with the facets actually read from the stream
            int initialCapacity = Math.min(vertexCount, 3 * 4096);

            if (m_ParseNormals) {
                // FACET DATA
                vertices = new Point3d[initialCapacity];
                normals = new Vector3f[initialCapacity];
            } else {
                verticesF = new Point3f[initialCapacity];
            }

            float ax = 0.0f, ay = 0.0f, az = 0.0f;
            float bx = 0.0f, by = 0.0f, bz = 0.0f;
            float cx = 0.0f, cy = 0.0f, cz = 0.0f;

            // Read the float values in a byte x 4 loop
            long t = 0;
            while (t < facetCount) {
                // The array grows before this facet's three slots are written. With 10000 facets
                // (30000 vertices) the capacity starts at 12288. At facet 4096 the required size
                // is 12291, so grownLength gives min(max(24576, 12291), 30000) = 24576. At facet
                // 8192 it gives 30000. Once every facet is read, the length equals exactly three
                // times the facet count.
                int required = (int) (t * 3 + 3);
                if (m_ParseNormals) {
                    if (required > vertices.length) {
                        int newLength = grownLength(vertices.length, required,
                                vertexCount);
                        vertices = Arrays.copyOf(vertices, newLength);
                        normals = Arrays.copyOf(normals, newLength);
                    }
                } else if (required > verticesF.length) {
                    verticesF = Arrays.copyOf(verticesF, grownLength(
                            verticesF.length, required, vertexCount));
                }
                try {
                    dis.read(quad, 0, 4);
                    // The four bytes are put together little-endian into a raw IEEE 754 bit
                    // pattern, which intBitsToFloat reads as the coordinate.
                    float tmpx = Float
                            .intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    float tmpy = Float
                            .intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    float tmpz = Float
                            .intBitsToFloat((int) extractUnsigned32(quad));

                    if (m_ParseNormals) {
                        normals[(int) (t * 3)] = new Vector3f(tmpx, tmpy, tmpz);
                        // All three corner normals share one Vector3f object, unlike the fast
                        // parser, which gives each corner its own copy.
                        normals[(int) (t * 3 + 1)] = normals[(int) (t * 3)];
                        normals[(int) (t * 3 + 2)] = normals[(int) (t * 3)];
                    }
                    // vertex
                    dis.read(quad, 0, 4);
                    ax = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    ay = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    az = Float.intBitsToFloat((int) extractUnsigned32(quad));

                    if (m_ParseNormals) {
                        vertices[(int) (3 * t)] = new Point3d(ax, ay, az);
                    } else {
                        verticesF[(int) (3 * t)] = new Point3f(ax, ay, az);
                    }
                    // vertex2
                    dis.read(quad, 0, 4);
                    bx = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    by = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    bz = Float.intBitsToFloat((int) extractUnsigned32(quad));

                    if (m_ParseNormals) {
                        vertices[(int) (3 * t + 1)] = new Point3d(bx, by, bz);
                    } else {
                        verticesF[(int) (3 * t + 1)] = new Point3f(bx, by, bz);
                    }
                    // vertex3
                    dis.read(quad, 0, 4);
                    cx = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    cy = Float.intBitsToFloat((int) extractUnsigned32(quad));
                    dis.read(quad, 0, 4);
                    cz = Float.intBitsToFloat((int) extractUnsigned32(quad));

                    if (m_ParseNormals) {
                        vertices[(int) (3 * t + 2)] = new Point3d(cx, cy, cz);
                    } else {
                        verticesF[(int) (3 * t + 2)] = new Point3f(cx, cy, cz);
                    }
                    // there is also a 2 byte attribute to be read
                    dis.readUnsignedShort();

                    t++;
                } catch (EOFException eof) {
                    dis.close();
                    return false;
                }
            }

            dis.close();
            return true;
        } catch (IOException iox) {
        }
        return false;
    }

    /**
     * Returns the next array length: twice the current length, but at least the required size and
     * never above max. The math is done in long so current*2 cannot overflow int. For example,
     * current 12288, required 12291 and max 30000 give 24576.
     */
    private static int grownLength(int current, int required, int max) {
        long grown = Math.max(current * 2L, (long) required);
        return (int) Math.min(grown, (long) max);
    }

    /**
     * Combines four bytes into an unsigned 32-bit value held in a long, and masking with 0xFF
     * removes sign extension. bigEndian is fixed to false, so only the little-endian branch runs.
     * Bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513, and four 0xFF bytes give 4294967295 rather
     * than -1.
     */
    final long extractUnsigned32(byte quad[]) {
        boolean bigEndian = false;
        // spec. is in little-endian

        long l1, l2, l3, l4;

        l1 = quad[0] & 0xFF;
        l2 = quad[1] & 0xFF;
        l3 = quad[2] & 0xFF;
        l4 = quad[3] & 0xFF;

        if (bigEndian) {
            return ((l1 << 8 | l2) << 8 | l3) << 8 | l4;
        } else {
            return ((l4 << 8 | l3) << 8 | l2) << 8 | l1;
        }
    }

    /**
     * Reads an ASCII STL line by line, trimming each line and matching a keyword at its start
     * without regard to case. Only lines that begin with facet normal or vertex store data; every
     * other line is ignored, so the solid, loop and facet structure is never checked. Values
     * collect in m_Normals and m_verticesVector, which are not cleared first, so a second call
     * appends to them.
     */
    public boolean parseASCIIFile(InputStream in) {
        boolean gotError = false;

        int vertexLineNbr = 0;

        try {
            String trimmedString;

            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            try {
                String inputString = null;
                String theLine = "";
                String aToken = "";
                StringTokenizer aTokenizer;

                while ((inputString = br.readLine()) != null) {
                    trimmedString = inputString.trim();

                    String sub = "";

                    int length = trimmedString.length();

                    if (length > 11) {
                        sub = trimmedString.substring(0, 12);
                    }
                    /*
                     * solid STL part, ignore
                     */
                    if ((length > 4)
                            && (trimmedString.substring(0, 4)
                                    .equalsIgnoreCase("SOLID"))) {
                        // nothing to do.
                    }
                    /*
                     * facet normal part
                     * 
                     * //facet normal 1.34931404E-03 -9.99999046E-01
                     * 4.37779117E-04
                     */
                    else if ((length > 11)
                            && (trimmedString.substring(0, 12)
                                    .equalsIgnoreCase("FACET NORMAL"))) {
                        // Everything after the 12-character keyword holds the normal's components.
                        // At most three tokens are read and any extra ones are ignored.
                        theLine = trimmedString.substring(12,
                                trimmedString.length());
                        theLine = theLine.trim();
                        aTokenizer = new StringTokenizer(theLine);

                        int i = 0;

                        while ((i < 3) && aTokenizer.hasMoreTokens()) {
                            aToken = aTokenizer.nextToken();
                            // make token to a value and put to the
                            // m_TmpVertexNormals array
                            m_TmpVertexNormals[i++] = Float.valueOf(aToken)
                                    .floatValue();
                        }
                        // The Vector3f constructor copies the three values, so reusing the scratch
                        // buffer on the next line does not change normals already stored.
                        Vector3f normalVector = new Vector3f(m_TmpVertexNormals);
                        m_Normals.add(normalVector);

                    }
                    /*
                     * Outer loop part
                     * 
                     * // outer loop
                     */
                    else if ((length > 9)
                            && (trimmedString.substring(0, 9)
                                    .equalsIgnoreCase("OUTER LOOP"))) {
                        // nothing to do.
                    }
                    /*
                     * Vertex part
                     * 
                     * vertex -5.84999979E-01 -1.27000001E+01 -3.59999985E-01
                     */
                    else if ((length > 5)
                            && (trimmedString.substring(0, 6)
                                    .equalsIgnoreCase("VERTEX"))) {
                        // Text after the 6-character keyword. A line with fewer than three numbers
                        // keeps the missing components from the previous vertex line, because the
                        // scratch buffer is reused.
                        theLine = trimmedString.substring(6,
                                trimmedString.length());
                        theLine = theLine.trim();
                        aTokenizer = new StringTokenizer(theLine);

                        int i = 0;
                        while ((i < 3) && aTokenizer.hasMoreTokens()) {
                            aToken = aTokenizer.nextToken();
                            // make token to a value and put to the
                            // m_TmpVertex array
                            m_TmpVertex[i++] = Double.valueOf(aToken)
                                    .doubleValue();
                        }
                        // The Point3d constructor copies the buffer, so every stored vertex is
                        // independent of later lines.
                        Point3d vertexPoint = new Point3d(m_TmpVertex);
                        m_verticesVector.add(vertexPoint);

                        vertexLineNbr++;

                        if (vertexLineNbr == 3) {
                            vertexLineNbr = 0;
                        }
                    }
                    /*
                     * endloop part
                     * 
                     * endloop
                     */
                    else if (((length > 6) && (trimmedString.substring(0, 6)
                            .equalsIgnoreCase("ENDLOOP")))
                            ||
                            /*
							 * ENDFACET
							 */
                            (length > 7 && trimmedString.substring(0, 7)
                                    .equalsIgnoreCase("ENDFACET")) ||
                            /*
							 * ENDSOLID
							 */
                            (length > 7 && trimmedString.substring(0, 7)
                                    .equalsIgnoreCase("ENDSOLID"))) {
                        // nothing to do
                    } else {
                        // nothing to do
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // A bad number, such as a NumberFormatException from valueOf, is printed, and
                // after the reader closes the method returns false without touching the output
                // arrays.
                gotError = true;
            } finally {
                br.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
            return false;
        }
        // if we got a problem, return false
        if (gotError) {
            return false;
        }

        // drop them to the vertices array
        vertices = new Point3d[m_verticesVector.size()];
        verticesF = new Point3f[m_verticesVector.size()];
        // normals gets three slots per facet normal line, all holding the same Vector3f. Its
        // length matches vertices only when the file has exactly three vertex lines per facet
        // normal line.
        normals = new Vector3f[m_Normals.size() * 3];

        for (int i = 0; i < m_verticesVector.size(); i++) {
            // vertices keeps the collected Point3d objects themselves, while verticesF holds float
            // copies of them.
            vertices[i] = m_verticesVector.get(i);
            verticesF[i] = new Point3f(vertices[i]);
        }

        for (int i = 0; i < (normals.length / 3); i++) {
            normals[(i * 3) + 0] = m_Normals.get(i);
            normals[(i * 3) + 1] = m_Normals.get(i);
            normals[(i * 3) + 2] = m_Normals.get(i);
        }

        return true;
    }

    /**
     * Methd to change the ColorAttributes of the STL Object.
     * 
     * @param color
     *            - Color with which the object is to be colored, an instance of
     *            java.awt.Color.
     */
    public void setColor(Color color) {
        m_Color = color;
    }

    /**
     * Returns a new array with whole triangles sorted by ascending highest z, cut to an int, with
     * ties broken by ascending highest x. The corners inside each triangle keep their order, and
     * the Point3d objects are shared with the input. The input length must be a multiple of three.
     */
    public static Point3d[] sortVertices(Point3d[] points) {

        System.out.println("STLObjectJ3D:Z-order sort:vertices:"
                + points.length);
        // Sort key for one triangle: the integer part of its highest z, its highest x, and the
        // index of its first corner in points.
        class Blob {
            int maxz;
            double maxx;
            int index;
        }

        final Blob[] blobs = new Blob[points.length / 3];
        int counter = 0;
        for (int i = 0; i < points.length; i += 3) {
            blobs[counter] = new Blob();
            double maxz = points[i].z;
            if (points[i + 1].z > maxz) {
                maxz = points[i + 1].z;
            }
            if (points[i + 2].z > maxz) {
                maxz = points[i + 2].z;
            }
            // The cast truncates toward zero. Highest z values of 2.7 and 2.1 both key to 2, so
            // the triangle with the smaller highest x comes first, and a triangle at 3.0 follows
            // both. The values -0.9 and 0.9 share key 0.
            blobs[counter].maxz = (int) maxz;
            double maxx = points[i].x;
            if (points[i + 1].x > maxx) {
                maxx = points[i + 1].x;
            }
            if (points[i + 2].x > maxx) {
                maxx = points[i + 2].x;
            }
            blobs[counter].maxx = maxx;
            blobs[counter].index = i;
            counter++;
        }
        // now sort on maxz
        Arrays.sort(blobs, new Comparator<Blob>() {
            public int compare(Blob b1, Blob b2) {
                // Arrays.sort on objects is stable, so triangles tied on both keys keep their
                // input order.
                int maxzdiff = b1.maxz - b2.maxz;

                if (maxzdiff == 0) {
                    double maxxdiff = b1.maxx - b2.maxx;
                    if (maxxdiff == 0) {
                        return 0;
                    } else if (maxxdiff < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return maxzdiff;
            }
        });

        Point3d[] sortedPoints = new Point3d[points.length];
        for (int i = 0; i < blobs.length; i++) {
            int index = blobs[i].index;
            sortedPoints[i * 3 + 0] = points[index + 0];
            sortedPoints[i * 3 + 1] = points[index + 1];
            sortedPoints[i * 3 + 2] = points[index + 2];
        }

        return sortedPoints;
    }

    /**
     * Float variant that also accepts a trailing partial triangle and rewrites indices in place so
     * they point at the new positions. If two triangles have the same integer part of their
     * highest z, they are ordered by highest x; otherwise they are ordered by their exact highest
     * z. Every entry of indices must lie in 0 to points.length-1.
     */
    public static Point3f[] sortVertices(Point3f[] points, int[] indices) {

        System.out.println("STLObjectJ3D:Z-order sort:vertices:"
                + points.length);
        class Blob {
            float maxz;
            float maxx;
            int index;
        }

        // one blob per started triangle
        final Blob[] blobs = new Blob[(points.length + 2) / 3];
        int counter = 0;
        // The blob count is (points.length + 2) / 3, which rounds up: 7 points give 3 blobs, the
        // last covering only point 6, and the bounds checks below skip its missing corners.
        for (int i = 0; i < points.length; i += 3) {
            blobs[counter] = new Blob();
            float maxz = points[i].z;
            if ((i + 1) < points.length && points[i + 1].z > maxz) {
                maxz = points[i + 1].z;
            }
            if ((i + 2) < points.length && points[i + 2].z > maxz) {
                maxz = points[i + 2].z;
            }
            blobs[counter].maxz = maxz;
            float maxx = points[i].x;
            if ((i + 1) < points.length && points[i + 1].x > maxx) {
                maxx = points[i + 1].x;
            }
            if ((i + 2) < points.length && points[i + 2].x > maxx) {
                maxx = points[i + 2].x;
            }
            blobs[counter].maxx = maxx;
            blobs[counter].index = i;
            counter++;
        }
        // now sort on maxz
        Arrays.sort(blobs, new Comparator<Blob>() {
            public int compare(Blob b1, Blob b2) {
                float maxzdiff = b1.maxz - b2.maxz;
                if ((int) b1.maxz == (int) b2.maxz) {
                    double maxxdiff = b1.maxx - b2.maxx;
                    if (maxxdiff == 0) {
                        return 0;
                    } else if (maxxdiff < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                if (maxzdiff == 0) {
                    return 0;
                } else if (maxzdiff < 0) {
                    return -1;
                } else {
                    return 1;
                }

            }
        });

        Point3f[] sortedPoints = new Point3f[points.length];

        // The map is sized three past points.length so the writes for a partial last triangle stay
        // in bounds; valid indices never look up those spare slots.
        int[] oldIndex2NewIndexMap = new int[points.length + 3];

        for (int i = 0; i < blobs.length; i++) {
            int index = blobs[i].index;
            sortedPoints[i * 3 + 0] = points[index + 0];
            if (((i * 3 + 1) < points.length) && ((index + 1) < points.length)) {
                sortedPoints[i * 3 + 1] = points[index + 1];
            }
            if (((i * 3 + 2) < points.length) && ((index + 2) < points.length)) {
                sortedPoints[i * 3 + 2] = points[index + 2];
            }
            oldIndex2NewIndexMap[index + 0] = i * 3 + 0;
            oldIndex2NewIndexMap[index + 1] = i * 3 + 1;
            oldIndex2NewIndexMap[index + 2] = i * 3 + 2;

        }
        int[] remappedIndices = new int[indices.length];

        for (int i = 0; i < indices.length; i++) {
            // Example: with 6 points where the second triangle sorts first, the map sends 3, 4, 5
            // to 0, 1, 2 and 0, 1, 2 to 3, 4, 5, so indices {0,1,2,3,4,5} become {3,4,5,0,1,2}.
            remappedIndices[i] = oldIndex2NewIndexMap[indices[i]];
        }

        // Copying back makes the caller's own array follow the new order, while the returned
        // points array is a separate one.
        System.arraycopy(remappedIndices, 0, indices, 0, indices.length);
        return sortedPoints;
    }

    /**
     * @return the shape with sorted vertices, or null if there are no vertices
     */
    public Shape3D getShape() {
        return getShape(false);
    }

    /**
     * @param releaseVertices
     * @return the shape with sorted vertices, or null if there are no vertices
     */
    public Shape3D getShape(boolean releaseVertices) {
        // Sorting is on by default.
        return getShape(releaseVertices, true);
    }

    /**
     * @param releaseVertices
     * @param sortVerts
     * @return the shape, or null if there are no vertices
     */
    public Shape3D getShape(boolean releaseVertices, boolean sortVerts) {
        // A shape given through setShape takes priority over everything; no sorting, building or
        // releasing happens in that case.
        if (null != m_ShapeSetSTL) {
            return m_ShapeSetSTL;
        }

        // Null is returned when vertices is null, as after the fast binary parser with normals off
        // or after an earlier releasing call, or when it holds fewer than three points.
        if ((vertices != null) && (vertices.length >= 3)) {
            // ZOrder the vertices before shoving them down J3D's throat.

            if (sortVerts) {
                // The sorted copy replaces the field, so later getters and builders see the
                // triangles in sorted order.
                vertices = sortVertices(vertices);
            }

            // Use the vertices to create a TriangleArrayObject.
            TriangleArray triangleArray = new TriangleArray(vertices.length,
                    TriangleArray.COORDINATES);
            triangleArray.setCoordinates(0, vertices);

            // Use an indexed face array instead of a triangle array.
            GeometryInfo gi = new GeometryInfo(triangleArray);
            // indexify merges identical coordinates into shared indexed vertices and compact drops
            // unused data. Normals are then generated from the geometry, so the parsed STL normals
            // play no part in the shape.
            gi.indexify();

            gi.compact();

            RxNormalGenerator.generateNormals(gi);

            GeometryArray ga = gi.getGeometryArray();

            Shape3D shape = new Shape3D(ga);

            // Load the Appearance with the Color Attributes.
            shape.setAppearance(RxMeshTools.createIOScanAppearance(m_Color));
            // These capabilities let the appearance and geometry be read and replaced after the
            // shape is live or compiled.
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
            shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

            shape.setPickable(true);
            // With releaseVertices the field becomes null, so a later call returns null unless
            // setShape has supplied a shape.
            if (releaseVertices) {
                // Help GC take away our huge Vertex array.
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = null;
                }
                vertices = null;
            }
            // Normals and the ASCII lists are dropped after every successful build, whether or not
            // vertices are released, so getNormals returns null afterwards.
            if (normals != null) {
                for (int i = 0; i < normals.length; i++) {
                    normals[i] = null;
                }
                normals = null;
            }
            m_verticesVector.clear();
            m_Normals.clear();

            System.out.println("STLObjectJ3D:getShape:shape geometry:" + ((TriangleArray) shape.getGeometry()).getVertexCount());
            return shape;
        }
        return null;
    }

    /**
     * @return the geometry of the sorted vertices, or null if there are no
     *         vertices
     */
    public GeometryInfo getGeometryInfo() {

        // Same pipeline as getShape, but it always sorts, releases nothing and returns the
        // GeometryInfo so callers can build their own geometry. Sorting replaces vertices with the
        // sorted copy.
        if (vertices != null && vertices.length >= 3) {
            // ZOrder the vertices before shoving them down J3D's throat.
            vertices = sortVertices(vertices);

            // Use the vertices to create a TriangleArrayObject.
            TriangleArray triangleArray = new TriangleArray(vertices.length,
                    TriangleArray.COORDINATES);
            triangleArray.setCoordinates(0, vertices);

            // Use an indexed face array instead of a triangle array.
            GeometryInfo gi = new GeometryInfo(triangleArray);
            gi.indexify();

            gi.compact();

            RxNormalGenerator.generateNormals(gi);
            return gi;
        }
        return null;
    }

    /**
     * Creates the BranchGroup.
     */
    public BranchGroup getBranchGroup() {

        // Builds a BranchGroup holding a Switch that shows every child, which holds a
        // TransformGroup with an identity transform, which holds the Shape3D. Unlike getShape it
        // does not sort and does not check vertices, so vertices must be non-null. The nodes are
        // kept in fields so setTransform can move the shape later; each call replaces them.
        m_BranchGroup = new BranchGroup();
        m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        // ALLOW_DETACH lets the group be removed from a live scene, and the children capabilities
        // let nodes be added or replaced after it goes live.
        m_BranchGroup.setCapability(BranchGroup.ALLOW_DETACH);

        m_Switch = new Switch();
        m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        // Show all children.
        m_Switch.setWhichChild(Switch.CHILD_ALL);

        m_TransformGroup = new TransformGroup();
        m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        Transform3D identityTransform = new Transform3D();

        m_Transform = new Transform3D(identityTransform);

        // Use the vertices to create a TriangleArrayObject.
        TriangleArray triangleArray = new TriangleArray(vertices.length,
                TriangleArray.COORDINATES);
        triangleArray.setCoordinates(0, vertices);

        // Use an indexed face array instead of a triangle array.
        GeometryInfo gi = new GeometryInfo(triangleArray);
        gi.indexify();

        gi.compact();

        RxNormalGenerator.generateNormals(gi);

        GeometryArray ga = gi.getGeometryArray();

        Shape3D shape = new Shape3D(ga, RxMeshTools.createIOScanAppearance(m_Color));
        m_TransformGroup.setTransform(m_Transform);
        m_TransformGroup.addChild(shape);

        m_Switch.addChild(m_TransformGroup);

        m_BranchGroup.addChild(m_Switch);

        return m_BranchGroup;
    }

    public void setTransform(Transform3D t3d) {
        // Needs getBranchGroup to have run first, since that method creates the transform group
        // with the read and write capabilities this call depends on once the group is live.
        m_TransformGroup.setTransform(t3d);
    }

    /*
     * Applies the IO import adjustments of the model to the vertices, then sets
     * the model dimensions and the initial control points.
     */
    public void makeIOImportAdjustments(SurfaceOverlayModel surfManipData,
            double zscale, double maxdepth, CubeOrientation currCubeOrientation) {

        // Rewrites the vertices in place when the model carries import adjustments, then measures
        // the mesh, stores its size and sets two control points. getVertices must be non-null. The
        // bounds start at 99999 and -99999 so real points replace them; with no vertices each
        // dimension comes out as -199998.
        double minx = 99999, maxx = -99999, miny = 99999, maxy = -99999, minz = 99999, maxz = -99999;

        // d is the depth, in scaled units, used to flip z: a z value becomes d minus z. For
        // example, maxdepth 10 and zscale 2 give d = 20, so z = 3 maps to 17.
        double d = maxdepth * zscale;

        if (surfManipData.hasIOImportAdjustements()) {

            // global
            Matrix3d rot = surfManipData.getIOImportRotation();
            Vector3d trans = surfManipData.getIOImportTranslation();

            // top-level/high res adjustments
            double[] increment = surfManipData.getIOImportAutoTranslation();

            double[] rotate = surfManipData.getIOImportAutoRotation();
            double[] origin = surfManipData.getIOImportAutoRotationCenter();

            // trans1: global rotation
            Matrix3d trans1 = new Matrix3d(rot);
            Vector3d trans2 = trans;

            // getVertices returns the field itself, so the edits below change the mesh held by
            // this object.
            Point3d[] points = getVertices();

            ////////////////////////////////////////////////
            //// First apply the global adjustments
            ////////////////////////////////////////////////
            for (Point3d p : points) {

                // swap y/z
                Point3d origPoint = new Point3d(p);
                // y and z are swapped before the global rotation and translation, and the result
                // is written back into p.
                double temp = origPoint.y;
                origPoint.y = origPoint.z;
                origPoint.z = temp;

                trans1.transform(origPoint);
                origPoint.add(trans2);

                p.x = origPoint.x;
                p.y = origPoint.y;
                p.z = origPoint.z;
            }

            /////////////////////////////////////////////////////
            //// Apply the top-level adjustments
            /////////////////////////////////////////////////////
            double cx, sx, cy, sy, cz, sz, dx, dy, dz, rx, ry, rz;
            // The auto rotation angles are in radians, as Math.cos and Math.sin expect, and each
            // axis has its own cosine and sine.
            cx = Math.cos(rotate[0]);
            sx = Math.sin(rotate[0]);
            cy = Math.cos(rotate[1]);
            sy = Math.sin(rotate[1]);
            cz = Math.cos(rotate[2]);
            sz = Math.sin(rotate[2]);
            dx = increment[0];
            dy = increment[1];
            dz = increment[2];
            rx = origin[0];
            ry = origin[1];
            rz = origin[2];

            // Each point is shifted by the auto translation and moved relative to the rotation
            // center. It is then rotated about X, then Y, then Z, with each stage using the output
            // of the one before, and finally shifted back.
            for (Point3d p : points) {

                // translate, then move relative to the rotation center
                double a = p.x + dx - rx;
                double b = p.y + dy - ry;
                double c = p.z + dz - rz;

                // X axis rotation
                double y1 = b * cx - c * sx;
                // y1 and z1 rotate (b, c) about the X axis by rotate[0]. For example, a 90 degree
                // angle sends (b, c) = (1, 0) to (0, 1).
                double z1 = b * sx + c * cx;

                // Y axis rotation
                double z2 = z1 * cy - a * sy;
                double x2 = z1 * sy + a * cy;

                // Z axis rotation
                double x3 = x2 * cz - y1 * sz;
                double y3 = x2 * sz + y1 * cz;

                // set it back.
                p.x = x3 + rx;
                p.y = y3 + ry;
                // Only z is flipped against d, and only after the rotation center has been added
                // back.
                p.z = d - (z2 + rz);

                ////////////////////////////////////////////////////
                // Track the bounds of the adjusted model.
                ////////////////////////////////////////////////////
                if (p.x < minx) {
                    // The bounds are taken after every adjustment, so they describe the mesh as it
                    // is now stored.
                    minx = p.x;
                }
                if (p.x > maxx) {
                    maxx = p.x;
                }
                if (p.y < miny) {
                    miny = p.y;
                }
                if (p.y > maxy) {
                    maxy = p.y;
                }
                if (p.z < minz) {
                    minz = p.z;
                }
                if (p.z > maxz) {
                    maxz = p.z;
                }
                ////////////////////////////////////////////////////
                ////////////////////////////////////////////////////
            }
        } else {
            //
            // Data has no global or top-level adjust transforms applied to it yet.
            //
            Point3d[] points = getVertices();

            // Without adjustments the vertices are left unchanged, and only the bounds use the
            // flipped z, so minz and maxz describe d - z rather than the stored values.
            for (Point3d p : points) {

                double x = p.x;
                double y = p.y;
                double z = p.z;
                z = d - z;

                if (x < minx) {
                    minx = x;
                }
                if (x > maxx) {
                    maxx = x;
                }
                if (y < miny) {
                    miny = y;
                }
                if (y > maxy) {
                    maxy = y;
                }
                if (z < minz) {
                    minz = z;
                }
                if (z > maxz) {
                    maxz = z;
                }
            }
        }

        // postadjust model dimensions
        double[] mdims = new double[3];
        mdims[0] = maxx - minx;
        mdims[1] = maxy - miny;
        mdims[2] = maxz - minz;

        // The dimensions are the extents of the bounds along each axis, after any adjustments and
        // the z flip.
        surfManipData.setIOImportDimensions(mdims);

        /////////////////////////////////////////////////////////
        //// Define the control pt positions
        /////////////////////////////////////////////////////////
        Point3d win = new Point3d(((0.5 * mdims[0]) + minx), ((0.5 * mdims[1]) + miny), minz);
        // Both control points sit at the x/y center of the bounds, one at the lowest and one at
        // the highest flipped z. scale divides all three coordinates by zscale, not just z. For
        // example, bounds of x 0..4, y 0..2 and z 1..5 with zscale 2 give (1, 0.5, 0.5) and (1,
        // 0.5, 2.5).
        win.scale((1 / zscale));

        Point3d wout = new Point3d(((0.5 * mdims[0]) + minx), ((0.5 * mdims[1]) + miny), maxz);
        wout.scale((1 / zscale));

        surfManipData.setInitCtrlPoints(win, wout, currCubeOrientation);
        return;
    }
}
