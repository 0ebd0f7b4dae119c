/*
 * Wraps a shape drawn with a flat gray lit material, built either from a ready geometry or from
 * quad corner points. The geometry constructor builds the shape at once for getShape(), while the
 * point constructor only stores the points, which getShape(Shape3D) turns into a new shape with
 * generated normals on each call.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

public class QuadMask
{
    private Point3d[] m_Vertices;
    private Shape3D m_Shape;
    
    public QuadMask( Point3d[] vertices )
    {
        m_Vertices = vertices;
    }
    
    public QuadMask( Geometry geometry )
    {
        m_Shape = new Shape3D( geometry, createAppearance() );
    }
    
    private Appearance createAppearance() 
    {
        Appearance appear = new Appearance();
        
        Material material = new Material();
	material.setLightingEnable(true);
        material.setAmbientColor( 0.5f, 0.5f, 0.5f );
        material.setDiffuseColor( 0.5f, 0.5f, 0.5f );
        material.setSpecularColor( 0.5f, 0.5f, 0.5f );
	appear.setMaterial(material);
      
        return appear;
    }
    
    public Shape3D getShape() 
    {
        return m_Shape;
    }
    
    /**
     * The argument is not read, and the point count must be a multiple of four for the QuadArray.
     * Normals are generated because the material is lit and the quads carry only coordinates.
     */
    public Shape3D getShape( Shape3D shape )
    {
        QuadArray quadarray = new QuadArray( m_Vertices.length, QuadArray.COORDINATES );
        quadarray.setCoordinates( 0, m_Vertices );
        
        GeometryInfo gi = new GeometryInfo( quadarray );
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals( gi );
        GeometryArray ga = gi.getGeometryArray();
        
        return new Shape3D( ga, createAppearance() );
    }
}
