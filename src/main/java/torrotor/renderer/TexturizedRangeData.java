/*
 * Reads a range grid from a text file and turns it into an indexed Java 3D GeometryInfo. The file
 * holds a header of version, row count and column count, then one line per grid point with a P
 * flag, x, y, z, u and v. The constructor parses the file once. getGeometryInfo then splits each
 * grid cell into two triangles, drops every triangle that touches a point without the P flag, and
 * computes smooth per-vertex normals. Texture coordinates are stored with v flipped and are
 * attached only when asked for.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class TexturizedRangeData {

    /**
     * Token positions within a point line.
     */
    private final int m_INDEX_P = 0;
    private final int m_INDEX_X = 1;
    private final int m_INDEX_Y = 2;
    private final int m_INDEX_Z = 3;
    private final int m_INDEX_U = 4;
    private final int m_INDEX_V = 5;

    private int m_Version = 0;
    private int m_Rows = 0;
    private int m_Cols = 0;

    /**
     * Per-point arrays of length rows*cols, filled in file order, so the point at row j, column k
     * sits at j*cols + k.
     */
    private boolean m_Enabled[];
    private Point3f m_Coordinates[];
    private Vector3f m_Normals[];
    private int m_Indices[];
    private TexCoord2f m_TexCoords[];

    /**
     * Coordinates of points whose first token was not P; addIndex tests triangle corners against
     * these.
     */
    private Vector<Point3f> m_NullPoints = new Vector<Point3f>();
    public TexturizedRangeData( String fileName ) {
        // Like a malformed number (NumberFormatException), a file that can't be read is reported
        // to the caller, so no object is left without its grid.
        if( !parseFile(fileName) )
            throw new IllegalArgumentException("Range file can't be read: " + fileName);
    }

    /**
     * The first non-blank line is read as the header; later non-blank lines fill the next index,
     * with no check against rows*cols.
     */
    private boolean parseFile( String fileName ) {

        File file = new File(fileName);

        int index = 0;
        int count = 0;
        // u and v live outside the loop, so a point line with fewer than six tokens keeps the
        // previous line's values.
        float u = 0f;
        float v = 0f;
        boolean bNewLine = true;

        String line = null;
        int lineCtr = 0;

        // Reading the file and parsing
        try {

            BufferedReader br = new BufferedReader( new FileReader(file) );

            try {
                String tok = null;
                StringTokenizer st;
                line = "";
                while( (line = br.readLine()) != null ) {

                    line = line.trim();
                    if( line.length() == 0 )
                        continue;
                    st = new StringTokenizer(line);
                    tok = null;

                    // Only the first three header tokens are read; with fewer than three, rows or
                    // cols stay 0 and the arrays are empty.
                    if( bNewLine ) {
                        count = 0;
                        while( st.hasMoreTokens() ) {
                            tok = st.nextToken();
                            if( count == 0 ) {
                                m_Version = Integer.parseInt(tok);
                            }
                            else if( count == 1 ) {
                                m_Rows = Integer.parseInt(tok);
                            }
                            else if( count == 2 ) {
                                m_Cols = Integer.parseInt(tok);
                            }
                            count++;
                        }
                        // Every slot starts as a disabled point at the origin, so grid points with
                        // no line in the file end up as null points.
                        m_Enabled = new boolean[m_Rows*m_Cols];
                        m_Coordinates = new Point3f[m_Rows*m_Cols];
                        m_TexCoords = new TexCoord2f[m_Rows*m_Cols];
                        for( int q=0; q<m_Coordinates.length; q++ )
                            m_Coordinates[q] = new Point3f();
                        for( int q=0; q<m_TexCoords.length; q++ )
                            m_TexCoords[q] = new TexCoord2f();
                        bNewLine = false;
                    }
                    else {
                        count = 0;
                        while( st.hasMoreTokens() ) {
                            tok = st.nextToken();
                            // Any first token other than P, in any letter case, disables the
                            // point.
                            if( count == m_INDEX_P ) {
                                if( tok.equalsIgnoreCase("P") )
                                    m_Enabled[index] = true;
                                else
                                    m_Enabled[index] = false;
                            }
                            else if( count == m_INDEX_X ) {
                                m_Coordinates[index].x = Float.parseFloat( tok);
                            }
                            else if( count == m_INDEX_Y ) {
                                m_Coordinates[index].y = Float.parseFloat( tok);
                            }
                            else if( count == m_INDEX_Z ) {
                                m_Coordinates[index].z = Float.parseFloat( tok);
                            }
                            else if( count == m_INDEX_U ) {
                                u = Float.parseFloat( tok);
                            }
                            else if( count == m_INDEX_V ) {
                                v = Float.parseFloat( tok);
                            }
                            count++;
                        }
                        // v is stored as 1 - v, so v = 0.25 becomes t = 0.75, flipping the texture
                        // vertically.
                        m_TexCoords[index].set(u,(1f-v));
                        index++;
                    }
                    lineCtr++;
                }
            }
            finally {
                br.close();
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }

        for( int q=0; q<m_Enabled.length; q++ ) {
            if( !m_Enabled[q] )
                m_NullPoints.add(m_Coordinates[q]);
        }

        return true;
    }


    /**
     * Returns the unit normal (p2 - p1) x (p3 - p1); for p1 = (0,0,0), p2 = (1,0,0) and p3 =
     * (0,1,0) it is (0,0,1).
     */
    static Vector3f normal(Point3f p1, Point3f p2, Point3f p3) {
        Vector3f v1 = new Vector3f(p2);
        Vector3f v2 = new Vector3f(p3);
        Vector3f v3 = new Vector3f(p1);

        v1.sub(v3);
        v2.sub(v3);

        v3 = new Vector3f();
        v3.cross(v1, v2);
        v3.normalize();

        return v3;
    }

    private static Vector3f normal( Point3f[] pts, int p1, int p2, int p3 ) {

        return normal( pts[p1],pts[p2],pts[p3] );
    }

    /**
     * Writes the three indices at position t and returns t + 3, or leaves the array alone and
     * returns t when any corner is a null point. contains compares by value through
     * Point3f.equals, so an enabled point at the same x, y, z as a disabled one also loses its
     * triangles.
     */
    static int addIndex( Vector<Point3f> nullPoints, int t, int[] indices, Point3f[] coords, int ind1, int ind2, int ind3) {

        if( !nullPoints.contains(coords[ind1]) && !nullPoints.contains(coords[ind2]) && !nullPoints.contains(coords[ind3]))  {
            indices[t++] = ind1;
            indices[t++] = ind2;
            indices[t++] = ind3;
        }

        return t;
    }

    public GeometryInfo getGeometryInfo( boolean bTextured ) {

        GeometryInfo info = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        // Room for two triangles per cell: rows 3 and cols 4 give 2 x 3 cells and 36 slots,
        // trimmed below to what addIndex actually wrote.
        m_Indices = new int[6*(m_Rows-1)*(m_Cols-1)];

        int index = 0;
        for( int j = 0; j < m_Rows-1; j++ ) {
            for( int k = 0; k < m_Cols-1; k++ ) {

                // Cell (j, k) splits into (j,k), (j+1,k), (j,k+1) and (j+1,k+1), (j,k+1), (j+1,k);
                // with cols 4 the first cell gives indices 0, 4, 1 and 5, 1, 4.
                index = addIndex(m_NullPoints, index, m_Indices, m_Coordinates, ( j * m_Cols ) + k, ( (j + 1) * m_Cols ) + k, ( j * m_Cols ) + ( k + 1 ));
                index = addIndex(m_NullPoints, index, m_Indices, m_Coordinates, ( (j + 1) * m_Cols ) + (k+1), (j * m_Cols) + (k+1), ( (j+1) * m_Cols ) + k);
            }
        }

        int t = index/3;

        // Trimming leaves only written triples, which the normal loop reads three at a time.
        int[] tmp = new int[index];
        System.arraycopy( m_Indices, 0, tmp, 0, index );
        m_Indices = tmp;

        m_Normals = new Vector3f[ m_Coordinates.length ];
        for( int p=0; p<m_Coordinates.length; p++ ) {
            m_Normals[p] = new Vector3f();
        }

        int ind1 = 0;
        int ind2 = 0;
        int ind3 = 0;

        index = 0;

        Vector3f norm;

        while( index < m_Indices.length ) {

            ind1 = m_Indices[index++];
            ind2 = m_Indices[index++];
            ind3 = m_Indices[index++];

            // Vertices go in reverse order, so each face normal points the opposite way from the
            // winding of its index triple; each vertex adds up the normals of the triangles it
            // belongs to.
            norm = normal(m_Coordinates,ind3, ind2, ind1);
            m_Normals[ind3].add(norm);
            m_Normals[ind2].add(norm);
            m_Normals[ind1].add(norm);
        }

        // Normalizing the sums averages the faces around each vertex; a vertex in no kept triangle
        // has a zero sum here.
        for( int p=0; p<m_Coordinates.length; p++ ) {
            m_Normals[p].normalize();
        }

        // Normals share the coordinate indices because there is one normal per grid point.
        info.setCoordinates(m_Coordinates);
        info.setCoordinateIndices(m_Indices);
        info.setNormals(m_Normals);
        info.setNormalIndices(m_Indices);

        // One texture coordinate set of two components, indexed like the coordinates.
        if( bTextured ) {
            info.setTextureCoordinateParams(1,2);
            info.setTextureCoordinates( 0,m_TexCoords );
            info.setTextureCoordinateIndices( 0,m_Indices);
        }

        return info;
    }
}
