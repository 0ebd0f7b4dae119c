/*
 * Turns a stack of pixel slices into a Java 3D iso-surface of a region with one color per slice,
 * and tracks the settings it was built with. The constructor copies the region model's thresholds,
 * filter options, rounded sizes and color. createShape then counts pixels above the threshold per
 * slice, picks slice colors from a pseudocolor table or the single color, hands them to the model
 * and runs marching cubes to build the shape. changed and colorChanged compare later settings with
 * the stored ones, and changeColor recolors an existing shape, so it needs createShape first.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;

import sellemex.tools.Lut;

public class RegionShape
{
    private Shape3D m_Shape;
    private Color   m_Color;
    private float   m_PixelSize;
    private int     m_SizeX, m_SizeY, m_SizeZ, m_RendererType;
    private int     m_GlobalThreshold, m_LocalThreshold, m_FilterOptions;
    /**
     * Largest and smallest non-empty slice area, set by createShape and 0 before it runs.
     */
    private double  m_MaxArea, m_MinArea;
    private RegionModel m_RegionModel;
    
    public RegionShape( int rendererType, float pixelSize, RegionModel regionModel )
    {
        m_Color             = regionModel.getColor();
        m_PixelSize         = pixelSize;
        m_SizeX             = (int) Math.rint(regionModel.getSizeX());
        m_SizeY             = (int) Math.rint(regionModel.getSizeY());
        m_SizeZ             = (int) Math.rint(regionModel.getSizeZ());
        m_GlobalThreshold   = regionModel.getGlobalThreshold();
        m_LocalThreshold    = regionModel.getLocalThreshold();
        m_FilterOptions     = regionModel.getFilterOptions();          
        m_RendererType      = rendererType;        
        m_RegionModel       = regionModel;
    }
    
    public double getMaxArea()
    {
        return m_MaxArea;
    }
    
    public double getMinArea()
    {
        return m_MinArea;
    }
    
    public void createShape( short[][] pixels, float zoffset , RotationMatrix mat)
    {
        float[][] c = new float[pixels.length][3];
        int max     =  0;
        int min     =  999999999;
        int avg[]   =  new int[pixels.length];
        int idx     =  0;
        
        //find the largest and smallest non-empty region per layer
        for( int z = 0; z < pixels.length; z++ )
        {
            int counterPerLayer = 0;
            
            for( int i = 0; i< pixels[z].length; i++ )
            {
                // Counts pixels above 8000, the same value later passed to marching cubes as the
                // surface threshold.
                if ( pixels[z][i] > 8000 )
                    counterPerLayer = counterPerLayer+1;
            }
            
            if (counterPerLayer > max)
                max = counterPerLayer;
            
            // Empty slices are left out of the minimum; if every slice is empty, min keeps its
            // start value.
            if (counterPerLayer < min && counterPerLayer > 0 )
                min = counterPerLayer;
  
            // Each slice's count is kept for the color step below.
            avg[idx] = counterPerLayer;
            idx++;
        }
        
        float diff = max - min;     
        
        System.out.println("RegionShape:createShape:reading pseudocolors");
        Point2D[] m_Points = RegionGrowDlg.m_Points;
        Color[] m_Colors = RegionGrowDlg.m_Colors;
            
        int colorLut[] = new int[256];
        // The 256-entry table is built from the control points and colors held statically by
        // RegionGrowDlg.
        Lut.calculatePseudoLUT( colorLut, m_Points, m_Colors );
        
        // Bit 0x20 of the filter options selects pseudocolors, which map each slice's count onto
        // the table by its place between min and max.
        if ( (m_FilterOptions & 0x20) == 0x20 ) //Pseudocolors
        {
            //collor from min to max part of pseudocolors
            for( int z = 0; z < pixels.length; z++ )
            {    
                // For example, min 10, max 110 and a slice count of 50 give c1 = 0.4 and table
                // index 102; the largest slice gives 1.0, whose index 256 is clamped to 255.
                float c1 = (avg[z] - min) / diff ;

                if ( c1 < 0 )
                    c1 = 0;

                if ( c1 > 1 )
                    c1 = 1;

                // Slice z's color is stored at the mirrored index, so the first slice ends up last
                // in c.
                c[pixels.length -1 - z] = new float[ 3 ];

                int idx256 = (int)( c1 * 256 );

                if ( idx256 < 0 )
                    idx256 = 0;

                if ( idx256 > 255 )
                    idx256 = 255;

                float[] rgb = new float[4];
                Color c2 = new Color( colorLut[idx256] );
                c2.getRGBComponents(rgb);

                c[pixels.length - 1 - z][0] =  rgb[0];
                c[pixels.length - 1 - z][1] =  rgb[1];
                c[pixels.length - 1 - z][2] =  rgb[2];
            }     

        }
        else // only one collor
        {             
            for( int z = 0; z < pixels.length; z++ )
            {   
                float[] rgb = new float[4];
                m_Color.getRGBComponents(rgb);

                c[pixels.length - 1 - z][0] = rgb[0];
                c[pixels.length - 1 - z][1] = rgb[1];
                c[pixels.length - 1 - z][2] = rgb[2];

            }
        } //one collor for all pixels

        // Counts are multiplied by the area of one pixel, the square of the pixel size.
        m_MaxArea = max * m_PixelSize * m_PixelSize;
        m_MinArea = min * m_PixelSize * m_PixelSize;
        
        // The model receives the same per-slice colors that the shape is built with.
        m_RegionModel.setColors(c);

        //Create Marching Cubes shape for 3d renderer
        MarchingCubes m_marchingcubes = new MarchingCubes(false, mat);
        
        
        long start;
            
        start = System.nanoTime();
        // The pixel size serves as spacing on all three axes.
        m_marchingcubes.GenerateSurface2(pixels, (short)8000, m_SizeX, m_SizeY, m_SizeZ, m_PixelSize, m_PixelSize, m_PixelSize );
        
        double timeTaken = (System.nanoTime() - start) * 1e-9;
        
        System.out.println("Marching Cubes time " + String.valueOf(timeTaken) + ":Z:" + pixels.length + ":scale:" + zoffset + ":m_SizeZ:" + m_SizeZ);
        
        start = System.nanoTime();
        
        m_Shape = new Shape3D( m_marchingcubes.getShape3D(zoffset, c, mat ), createAppearance() );
        
        // Appearance write, together with the geometry's count read and color write, lets
        // changeColor replace the appearance and recolor every vertex later; the geometry
        // capabilities are set only when marching cubes produced a geometry.
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );
        m_Shape.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        if ( m_Shape.getGeometry() != null )
        {
            m_Shape.getGeometry().setCapability( GeometryArray.ALLOW_COUNT_READ );
            m_Shape.getGeometry().setCapability( GeometryArray.ALLOW_COLOR_WRITE );
        }
        
        timeTaken = (System.nanoTime() - start) * 1e-9;
        System.out.println("Java 3D Shape creation time " + String.valueOf(timeTaken));        
    }

    private Appearance createAppearance() 
    {
        Appearance appear = new Appearance();
        PolygonAttributes pa = new PolygonAttributes();

        // No culling combined with back-face normal flip lights both sides of the surface.
        pa.setCullFace( PolygonAttributes.CULL_NONE );
        pa.setBackFaceNormalFlip( true );
        pa.setPolygonMode( PolygonAttributes.POLYGON_FILL );
        appear.setPolygonAttributes( pa );
        
        Material rendermaterial = new Material();      
        
        Color3f objectColor = new Color3f(m_Color.darker().darker().getRed() / 255f,
                        m_Color.darker().getGreen() / 255f,
                        m_Color.darker().getBlue() / 255f);
        
        Color3f objectColorLess;
        objectColorLess = new Color3f(m_Color.darker().getRed() / 255f,
                        m_Color.darker().getGreen() / 255f,
                        m_Color.darker().getBlue() / 255f);
        
        Color3f specular = new Color3f(1f, 1f, 1f);
        
        rendermaterial.setShininess(20.5f);
        
        // Component read and write let the material be changed while the shape is live.
        rendermaterial.setCapability( Material.ALLOW_COMPONENT_READ );
        rendermaterial.setCapability( Material.ALLOW_COMPONENT_WRITE );
                
        appear.setMaterial(rendermaterial);
        
        // The base color travels with the appearance as its user data.
        appear.setUserData( m_Color );
        
        return appear;
    }
    
    public Shape3D getShape()
    {
        return m_Shape;
    }
    
    public boolean changed( RegionModel regionModel )
    {
        // Returns false only when both thresholds, the filter options and all three sizes match;
        // color is not compared here, and colorChanged covers it.
        if ( (regionModel.getGlobalThreshold() == m_GlobalThreshold) && 
             (regionModel.getLocalThreshold()  == m_LocalThreshold) &&
             (regionModel.getFilterOptions()   == m_FilterOptions) &&
             (m_SizeX == regionModel.getSizeX()) &&
             (m_SizeY == regionModel.getSizeY()) &&
             (m_SizeZ == regionModel.getSizeZ()) )             
             return false;
        
        return true;
    }
    
    public boolean colorChanged( Color newColor )
    {
        // Color.equals compares the packed RGBA value, so a change of alpha alone also counts.
        if ( !m_Color.equals(newColor) )
            return true;
        else
            return false;
    }
    
    public void changeColor( Color newColor )
    {
        // Replaces the whole appearance; it needs createShape to have run first, or m_Shape is
        // null. The displayed color is the vertex colors', so in one-color mode they take the new
        // color; pseudocolors do not depend on it.
        m_Color = newColor;
        m_Shape.setAppearance(createAppearance());       
        if ( (m_FilterOptions & 0x20) != 0x20 )
        {
            float[] rgb = newColor.getRGBColorComponents(null);
            GeometryArray geometry = (GeometryArray) m_Shape.getGeometry();
            for ( int i = 0; geometry != null && i < geometry.getVertexCount(); i++ )
                geometry.setColor(i, rgb);
        }
    }    
}
