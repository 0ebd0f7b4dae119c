/*
 * Turns one or more 3D point clouds into a regular grid of points indexed row * columns + column.
 * resample only queues clouds. getMesh then runs checkSize over every queued cloud to fix the
 * horizontal and vertical angle ranges, and resample2 drops each point into the grid cell its
 * angles map to. medianFilterMesh and a divide by m_Count reduce each cell to one averaged point,
 * followed by removeTooLargeTriangles, fillGaps, repeated resample3 smoothing and a second
 * removeTooLargeTriangles. The angle bounds, the cell lists and m_Mesh are fields shared by these
 * steps, so checkSize must see every cloud before resample2 bins any of them.
 */
package obrevex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PointCloudMesher
{
   /**
    * Used in the vertical angle: z is set against MAGIC minus the point's horizontal distance, as
    * if seen from MAGIC units out along the point's own horizontal direction.
    */
   private int MAGIC = 100;

   /**
    * One list of raw points per grid cell, indexed row * mCols + column; resample2 only ever
    * appends to these lists.
    */
   private ArrayList<ArrayList<Point3d>> m_UnfilteredMesh; // filled by resample2()

   private Point3d[] m_Mesh;
   private LinkedList<Point3d[]> m_Clouds = new LinkedList<Point3d[]>();
   /**
    * Per cell, how many points medianFilterMesh summed into m_Mesh; getMesh divides by it, and 0
    * marks an empty cell.
    */
   private int[] m_Count;
   private int m_Rows;
   private int mCols;
   /**
    * The angle bounds, in radians, start at opposite extremes so the first point checkSize sees
    * sets both ends of each range.
    */
   private double minayx = Double.MAX_VALUE;
   private double maxayx = -Double.MAX_VALUE;
   private double minayz = Double.MAX_VALUE;
   private double maxayz = -Double.MAX_VALUE;
   private DistanceComparator m_DistanceComparator = new DistanceComparator();
   private double m_ScaleForMilliMeters;
   /**
    * Added to x before every angle is taken; it stays 0.0 unless one of the calcHorOffset methods
    * assigns it.
    */
   private double m_Offset = 0.0;
   /**
    * The points that last set minayx and maxayx; since the tests are strict, the first of several
    * equal extremes is kept.
    */
   private Point3d m_MinPoint = null;
   private Point3d m_MaxPoint = null;
   private Point3d m_COGPoint = new Point3d();

   /**
    * The grid has nRows * nCols cells. Each fixed distance threshold below (1500, 50, 30, 20) is
    * divided by a_ScaleForMillimeters, so a scale of 10 turns the 20 threshold into 2.0.
    */
   public PointCloudMesher( int nRows, int nCols, double a_ScaleForMillimeters )
   {
      m_Rows = nRows;
      mCols = nCols;
      m_ScaleForMilliMeters = a_ScaleForMillimeters;

      // Init some arrays for keeping track on the data
      // Raw cloud
      m_UnfilteredMesh = new ArrayList<ArrayList<Point3d>>();
      for ( int i = 0; i < m_Rows * mCols; ++i )
         m_UnfilteredMesh.add( new ArrayList<Point3d>() );

      // Mesh and point count
      m_Mesh = new Point3d[m_Rows * mCols];
      m_Count = new int[m_Rows * mCols];
   }

   /**
    * Only stores the array reference; no point is processed until getMesh runs.
    */
   public void resample( Point3d[] cloud )
   {
      // add the cloud to the list of clouds
      m_Clouds.add( cloud );
   }

   
   /**
    * Widens the angle bounds with every non-null point of the cloud; null entries are skipped.
    */
   public void checkSize( Point3d[] cloud )
   {
      for ( int i = 0; i < cloud.length; ++i )
      {
         Point3d p = cloud[i];
         if ( p != null )
         {
            // Horizontal angle of the shifted point, measured from the +y axis toward +x, in (-pi,
            // pi].
            double ayx = Math.atan2( p.x + m_Offset, p.y );
            double myx = Math.cos( ayx );
            double syx = Math.sin( ayx );
            double ryx = myx * ( p.x + m_Offset ) - syx * p.y;
            // Rotating by ayx brings the point onto the +y axis, so ryy is its horizontal distance
            // from the z axis: for x = 3, y = 4 the angle has cos 0.8 and sin 0.6, giving ryy =
            // 0.6*3 + 0.8*4 = 5.
            double ryy = syx * ( p.x + m_Offset ) + myx * p.y;
            double rzy = p.z;

            double ayz = Math.atan2( rzy, MAGIC - ryy ); // perspective

            // The extreme points are kept with the horizontal bounds because
            // calcHorOffsetByEqualizingAngles needs their coordinates.
            if ( ayx < minayx )
            {
               minayx = ayx;
               m_MinPoint = p;
            }

            if ( ayx > maxayx )
            {
               maxayx = ayx;
               m_MaxPoint = p;
            }
            minayz = Math.min( minayz, ayz );
            maxayz = Math.max( maxayz, ayz );
         }
      }
   }

   /**
    * Lower horizontal bound in radians; it is Double.MAX_VALUE until checkSize has seen a point.
    */
   public double getMinAngle()
   {
      return minayx;
   }

   public double getMaxAngle()
   {
      return maxayx;
   }

   /**
    * Acts only when the horizontal range runs past -90 and +90 degrees and is lopsided by more
    * than 10 degrees, e.g. -120 to +150 gives |150 - 120| = 30.
    */
   private void calcHorOffsetByEqualizingAngles()
   {
      double min = Math.toDegrees( minayx );
      double max = Math.toDegrees( maxayx );

      if ( m_MinPoint != null && m_MaxPoint != null )
      if ( min < -90 && max > 90 && Math.abs( max + min ) > 10 )
      {
         // The y terms reduce to |maxY| / (|maxY| + |minY|), so the offset is (maxX - minX) times
         // that ratio minus maxX. With a min point of (-10, -5) and a max point of (20, -15) it is
         // 30 * 15/20 - 20 = 2.5.
         m_Offset = ( m_MaxPoint.x - m_MinPoint.x ) * Math.abs( m_MinPoint.y ) * Math.abs( m_MaxPoint.y ) / ( Math.abs( m_MinPoint.y ) * ( Math.abs( m_MaxPoint.y ) + Math.abs( m_MinPoint.y )) ) - m_MaxPoint.x;
         System.out.println( "offset = " + String.valueOf( m_Offset ) );
      }
   }
   
   private void calcHorOffsetUsingCOG( Point3d cog )
   {
      double min = Math.toDegrees( minayx );
      double max = Math.toDegrees( maxayx );

      if ( min < -90 && max > 90 && Math.abs( max + min ) > 10 )
      {
         // Shifts x so the given centre point lands on x = 0, under the same wide, lopsided-range
         // condition as above.
         m_Offset = -cog.x;
         System.out.println( "offset = " + String.valueOf( m_Offset ) );
      }
   }

   public void resample2( Point3d[] cloud )
   {
      // resampling sorting points in unfiltered array
      for ( int cloudPointIndex = 0; cloudPointIndex < cloud.length; ++cloudPointIndex )
      {
         Point3d p = cloud[cloudPointIndex];

         if ( p != null )
         {
            // rotation of the point cloud for more easy processing
            double ayx = Math.atan2( p.x + m_Offset, p.y );
            double myx = Math.cos( ayx );
            double syx = Math.sin( ayx );
            double ryx = myx * ( p.x + m_Offset ) - syx * p.y;
            double ryy = syx * ( p.x + m_Offset ) + myx * p.y;
            double rzy = p.z;

            // perspective
            double ayz = Math.atan2( rzy, MAGIC - ryy );

            // Normalised positions within the angle ranges: the minimum maps to 0.0 and the
            // maximum to 1.0.
            double ax = ( ayx - minayx ) / ( maxayx - minayx );
            double ax2 = ( ayz - minayz ) / ( maxayz - minayz );

            // A value of exactly 1.0 is dropped too, so a point that set a maximum bound is not
            // binned. Values outside [0, 1) only arise for points checkSize was not given.
            if ( ax2 < 0.0 || ax2 >= 1.0 )
               continue;

            if ( ax < 0.0 || ax >= 1.0 )
               continue;

            // Both axes are flipped so that larger angles go to lower indices, e.g. with 100 rows,
            // ax2 = 0.25 gives row 100 - 1 - 25 = 74.
            int r = m_Rows - 1 - (int)( m_Rows * ax2 );
            int c = mCols - 1 - (int)( mCols * ax );

            int j = r * mCols + c;
            // add the point to the array in m_UnfilteredMesh(resampled cloud data)
            m_UnfilteredMesh.get( j ).add( p );
         }
      }
   }

   /**
    * Smooths each cell with its close neighbours. Cells are written through the input's own
    * Point3d objects, so the neighbours at k - 1 and k - mCols already hold values averaged
    * earlier in this same pass.
    */
   public Point3d[] resample3( Point3d[] cloud, Point3d[] cloud2 )
   {
      Point3d[] cloud3 = new Point3d[cloud.length];

      for ( int i = 0; i < m_Rows; ++i )
         for ( int j = 0; j < mCols; ++j )
         {
            int k = i * mCols + j;
            if ( cloud[k] != null )
            {
               cloud3[k] = cloud[k];
               // Skips the first and last rows. Because k - 1 and k + 1 wrap across row ends, a
               // cell in the first or last column uses the end cell of the adjacent row as a
               // neighbour.
               if ( k - 1 >= 0 && k + 1 <= cloud.length - 1 && k - mCols >= 0 && k + mCols <= m_Rows * mCols - 1 )
               {
                  int n = 1;
                  // Neighbours count only within 1500 / scale of the cell; with a scale of 10 that
                  // is 150 units, compared as 22500 squared.
                  double dist = 1500 / m_ScaleForMilliMeters;
                  double dist2 = dist * dist;
                  // cloud3[k] is the same object as cloud[k], so this changes the input array in
                  // place. Neighbours are compared to the cell as it was before the sums below.
                  Point3d c = new Point3d( cloud[k] );
                  // In getMesh, cloud2 holds the same Point3d objects as cloud, so these two adds
                  // take the cell value c to 2c and then 4c, matching the count n of 4 after the
                  // three increments.
                  cloud3[k].add( cloud[k] );
                  cloud3[k].add( cloud2[k] );
                  n++;
                  n++;
                  n++;
                  if ( cloud[k - 1] != null )
                  {
                     if ( Math.abs( new Point3d( cloud[k - 1] ).distanceSquared( c ) ) < dist2 )
                     {
                        cloud3[k].add( cloud[k - 1] );
                        n++;
                     }
                  }
                  if ( cloud[k + 1] != null )
                  {
                     if ( Math.abs( new Point3d( cloud[k + 1] ).distanceSquared( c ) ) < dist2 )
                     {
                        cloud3[k].add( cloud[k + 1] );
                        n++;
                     }
                  }
                  if ( cloud[k - mCols] != null )
                  {
                     if ( Math.abs( new Point3d( cloud[k - mCols] ).distanceSquared( c ) ) < dist2 )
                     {
                        cloud3[k].add( cloud[k - mCols] );
                        n++;
                     }
                  }
                  if ( cloud[k + mCols] != null )
                  {
                     if ( Math.abs( new Point3d( cloud[k + mCols] ).distanceSquared( c ) ) < dist2 )
                     {
                        cloud3[k].add( cloud[k + mCols] );
                        n++;
                     }
                  }

                  // With all four neighbours in range the cell becomes (4c + left + right + up +
                  // down) / 8; with none in range it returns to c.
                  cloud3[k].scale( 1.0 / n );
               }
            }
         }
      return cloud3;
   }

   /**
    * Orders points by squared distance from the origin, farthest first; lengths within 0.000001 of
    * each other compare equal.
    */
   private class DistanceComparator implements Comparator
   {
      public final Point3d m_Origo = new Point3d();

      public int compare( Object o1, Object o2 )
      {
         Point3d v1 = (Point3d)o1;
         Point3d v2 = (Point3d)o2;

         double l1 = v1.distanceSquared( m_Origo );
         double l2 = v2.distanceSquared( m_Origo );

         if ( Math.abs( l1 - l2 ) < 0.000001 )
            return 0;

         return l1 < l2 ? 1 : -1;
      }

      public boolean equals( Object obj )
      {
         return super.equals( obj );
      }
   }

   /**
    * Reduces each cell list to a sum of points plus a count in m_Count, and getMesh later divides
    * one by the other. Writes into the m_Mesh field and returns that same array.
    */
   public Point3d[] medianFilterMesh( ArrayList<ArrayList<Point3d>> data )
   {
      // Take every cell
      // Sort the points by distance to origo
      // pick the median and save it

      double scaledDist = 30.0 / m_ScaleForMilliMeters;
      // The kept radius is half of 30 / scale: with a scale of 1 it is 15, compared as 225
      // squared.
      scaledDist *= 0.5;
      double scaledDist2 = scaledDist * scaledDist;
      for ( int cellIndex = 0; cellIndex < data.size(); ++cellIndex )
      {
         // Cells with more than 3 points keep the median-distance point plus every other point
         // within the radius of it; cells with 1 to 3 points keep them all.
         if ( data.get( cellIndex ).size() > 3 )
         {
            Collections.sort( data.get( cellIndex ), m_DistanceComparator );

            // With 5 points sorted farthest first, index 2 is the middle one; with 4 points, index
            // 2 is the closer of the two middle ones.
            int index = data.get( cellIndex ).size() / 2;

            Point3d m = data.get( cellIndex ).get( index );
            m_Mesh[cellIndex] = new Point3d( m );
            m_Count[cellIndex] = 1;
            for ( int i = 0; i < data.get( cellIndex ).size(); ++i )
            {
               if ( i != index )
               {
                  double dist2 = data.get( cellIndex ).get( i ).distanceSquared( m );

                  if ( dist2 < scaledDist2 )
                  {
                     m_Mesh[cellIndex].add( data.get( cellIndex ).get( i ) );
                     m_Count[cellIndex]++;
                  }
               }
            }
         }
         else if ( data.get( cellIndex ).size() > 0 )
         {
            m_Mesh[cellIndex] = new Point3d( data.get( cellIndex ).get( 0 ) );
            m_Count[cellIndex] = 1;
            Point3d m = new Point3d( data.get( cellIndex ).get( 0 ) );

            for ( int i = 1; i < data.get( cellIndex ).size(); ++i )
            {
               m_Mesh[cellIndex].add( data.get( cellIndex ).get( i ) );
               m_Count[cellIndex]++;
            }
         }
         else
         {
            // An empty cell ends as null with count 0, overwriting anything left from an earlier
            // call.
            m_Mesh[cellIndex] = null;
            m_Count[cellIndex] = 0;
         }

      }
      return m_Mesh;
   }

   /**
    * Fills short runs of empty cells, first along each row and then along each column, by linear
    * interpolation between the filled cells at both ends. Runs touching the start or end of a line
    * are never filled because they lack a filled cell on one side.
    */
   private void fillGaps()
   {
      // Create array of cell states (true = empty cell)
      boolean[] empty = new boolean[m_Mesh.length];
      // It is rebuilt before the column pass so the row fills count as data there.
      for ( int i = 0; i < empty.length; ++i )
         empty[i] = m_Mesh[i] == null;

      // for each row
      for ( int row = 0; row < m_Rows; ++row )
      {
         // find interval of continuous data that can be interpolated
         int startIndex = -1;
         // Starting in the empty state with startIndex -1 means a leading run of empty cells makes
         // no transition and opens no gap.
         boolean emptyCurrent = true;
         Point3d o = null;

         for ( int column = 0; column < mCols; ++column )
         {
            // index into mesh
            int i = row * mCols + column;
            if ( empty[i] != emptyCurrent )
            {
               emptyCurrent = !emptyCurrent;
               if ( emptyCurrent )
               {
                  // startIndex is the first empty cell of the gap, while o still holds the last
                  // filled cell before it.
                  startIndex = column;
               }
               else if ( startIndex >= 0 )
               {
                  // found a submesh that can be interpolated
                  // (only interpolate a chunk if the gap is short and the end points are close)
                  // o is the previous non-empty point in this row
                  Vector3d v = new Vector3d( m_Mesh[i] );
                  double distance2 = new Point3d( m_Mesh[i] ).distanceSquared( o );
                  double maxdist = 50.0 / m_ScaleForMilliMeters;
                  // A gap is skipped if its ends are more than 50 / scale apart or it is longer
                  // than mCols / 10 cells (integer division), so 200 columns allow gaps of up to
                  // 20 cells.
                  if ( Math.abs( distance2 ) > maxdist * maxdist || column - startIndex > mCols / 10 ) // maximum
                                                                                                    // number of
                                                                                                    // points
                                                                                                    // per line
                  {
                     o = m_Mesh[i];
                     continue;
                  }
                  else
                  {
                     v.sub( o );
                     for ( int j = startIndex; j < column; ++j )
                     {
                        Point3d q = new Point3d( v );
                        // Samples at cell centres: for a 2-cell gap the fractions are 0.25 and
                        // 0.75 of the way from o to the far end.
                        q.scale( ( j - startIndex + 0.5 ) / (double)( column - startIndex ) );
                        q.add( o );
                        int k = row * mCols + j; // index of the interpolated cell
                        if ( m_Mesh[k] == null )
                           m_Mesh[k] = q; // fill the empty cell
                        else
                        {
                           m_Mesh[k].add( q );
                           m_Mesh[k].scale( 0.5 );
                        }
                     }

                  }
               }
            }
            if ( !empty[i] ) {
               o = m_Mesh[i];
            }
         }
      }

      // Rebuilt so that cells filled by the row pass count as data in the column pass.
      for ( int i = 0; i < empty.length; ++i )
         empty[i] = m_Mesh[i] == null;

      // for each column
      for ( int column = 0; column < mCols; ++column )
      {
         // find interval of continuous data that can be interpolated
         int startIndex = -1;
         boolean emptyCurrent = true;
         Point3d o = null;

         for ( int row = 0; row < m_Rows; ++row )
         {
            // index into mesh
            int i = row * mCols + column;
            if ( empty[i] != emptyCurrent )
            {
               emptyCurrent = !emptyCurrent;
               if ( emptyCurrent )
                  startIndex = row;
               else if ( startIndex >= 0 )
               {
                  // found a submesh that can be interpolated
                  // check tolerance
                  Vector3d v = new Vector3d( m_Mesh[i] );
                  double distance2 = new Point3d( m_Mesh[i] ).distanceSquared( o );
                  double maxdist2 = 50.0 / m_ScaleForMilliMeters;
                  // Same tolerance as the row pass, with the length limit taken from m_Rows / 10.
                  if ( Math.abs( distance2 ) > maxdist2 * maxdist2 || row - startIndex > m_Rows / 10 )
                  {
                     o = m_Mesh[i];
                     continue;
                  }
                  else
                  {
                     v.sub( o );
                     for ( int j = startIndex; j < row; ++j )
                     {
                        Point3d q = new Point3d( v );
                        q.scale( ( j - startIndex + 0.5 ) / (double)( row - startIndex ) );
                        q.add( o );
                        int k = j * mCols + column;
                        if ( m_Mesh[k] == null )
                           m_Mesh[k] = q;
                        else
                        {
                           m_Mesh[k].add( q );
                           m_Mesh[k].scale( 0.5 );
                        }
                     }
                  }
               }
            }
            if ( !empty[i] )
               o = m_Mesh[i];
         }
      }
   }

   /**
    * Walks the whole grid column by column, then row by row, and clears any cell too far from the
    * last kept cell. After a removal the next filled cell starts a new run, and so does each line.
    */
   private void removeTooLargeTriangles()
   {
      // for each column
      Point3d o = null;
      // The column pass runs before the row pass, so a cell cleared here is already null when the
      // rows are checked.
      for ( int column = 0; column < mCols; ++column )
      {
         o = null;
         for ( int row = 0; row < m_Rows; ++row )
         {
            // index into mesh
            int i = row * mCols + column;
            if ( m_Mesh[i] != null )
            {
               if ( o != null )
               {
                  // check tolerance
                  double distance2 = new Point3d( m_Mesh[i] ).distanceSquared( o );
                  // Limit of 20 / scale between neighbours in a run, compared squared: with a
                  // scale of 2 the limit is 10 and squared distances are checked against 100.
                  double maxdist2 = 20.0 / m_ScaleForMilliMeters;
                  if ( Math.abs( distance2 ) > maxdist2 * maxdist2 )
                  {
                     m_Mesh[i] = null;
                     o = null;
                  }
                  else
                     o = new Point3d( m_Mesh[i] );
               }
               else
                  o = new Point3d( m_Mesh[i] );
            }
         }
      }

      o = null;

      for ( int row = 0; row < m_Rows; ++row )
      {
         o = null;
         for ( int column = 0; column < mCols; ++column )
         {
            // index into mesh
            int i = row * mCols + column;
            if ( m_Mesh[i] != null )
            {
               if ( o != null )
               {
                  // check tolerance
                  double distance2 = new Point3d( m_Mesh[i] ).distanceSquared( o );
                  double maxdist2 = 20.0 / m_ScaleForMilliMeters;
                  if ( Math.abs( distance2 ) > maxdist2 * maxdist2 )
                  {
                     m_Mesh[i] = null;
                     o = null;
                  }
                  else
                     o = new Point3d( m_Mesh[i] );
               }
               else
                  o = new Point3d( m_Mesh[i] );
            }
         }
      }

   }

   /**
    * Runs the whole pipeline over the queued clouds and returns m_Mesh; n is the number of
    * smoothing passes, and 0 skips smoothing. Each call appends the clouds to the cell lists
    * again, on top of points binned by earlier calls, and keeps the angle bounds found before.
    */
   public Point3d[] getMesh( int n )
   {
      // determine the angle ranges
      for ( Point3d[] cloud : m_Clouds )
      {
         // Every cloud must widen the angle bounds before any is binned, since resample2
         // normalises by the final bounds.
         checkSize( cloud );
      }

      // resample into the grid
      for ( Point3d[] cloud : m_Clouds )
      {
         resample2( cloud );
      }

      m_Mesh = medianFilterMesh( m_UnfilteredMesh );

      // Turns each cell's sum into the mean of the points that were added to it.
      for ( int i = 0; i < m_Mesh.length; ++i )
      {
         if ( m_Count[i] > 0 )
         {
            m_Mesh[i].scale( 1.0 / m_Count[i] );
         }
      }

      // distant points can be incorporated but should not, so remove triangles that are too large
      removeTooLargeTriangles();

      // Gaps are filled after the first removal, so cells cleared as too distant can be replaced
      // by interpolated points.
      fillGaps();
      Point3d[] cloud2 = m_Mesh;

      for ( int i = 0; i < n; ++i )
      {
         // cloud2 keeps the first mesh array, but its Point3d objects are the very ones each pass
         // updates.
         m_Mesh = resample3( m_Mesh, cloud2 );
      }

      // averaging may introduce triangles that are too large
      removeTooLargeTriangles();

      return m_Mesh;
   }
}
