/*
 * Plain holder for slicing settings: the Z range, thickness and volume dimensions read by
 * VolumeSlicer, plus further flags. It offers a field-by-field copy and two comparisons that
 * report a mismatch between this, printed as cache, and a requested set, printed as req. Both
 * comparisons leave out m_dataInvalid and m_PixelSize_mm.
 */
package torrotor.panoramic;

public class VolumeSlicerOptions
{
	public int m_Width = 1;
	public int m_Height = 1;
	/**
	 * With the defaults of 1 for both bounds, VolumeSlicer gets a height of m_MaxZ - m_MinZ = 0
	 * rows until they are set.
	 */
	public int m_MinZ = 1;
	public int m_MaxZ = 1;
	public int m_Thickness = 0;
	public double m_Distance = 0;
	public int m_Slice = 0;

	boolean m_interpolate = true;
	boolean m_halfData = false;
	boolean m_getShorts = false;
	boolean m_dataInvalid = false;

	public int m_SizeX = 1;
	public int m_SizeY = 1;
	public int m_SizeZ = 1;
	
	public double m_PixelSize_mm;

	/**
	 * Builds a new instance instead of calling super.clone(), so no Cloneable is needed, and every
	 * field, m_dataInvalid and m_PixelSize_mm included, is copied.
	 */
	public VolumeSlicerOptions clone()
	{
		VolumeSlicerOptions opt = new VolumeSlicerOptions();
		opt.m_Width = this.m_Width;
		opt.m_Height = this.m_Height;
		opt.m_MinZ = this.m_MinZ;
		opt.m_MaxZ = this.m_MaxZ;
		opt.m_Thickness = this.m_Thickness;
		opt.m_Distance = this.m_Distance;
		opt.m_Slice = this.m_Slice;
		opt.m_interpolate = this.m_interpolate;
		opt.m_halfData = this.m_halfData;
		opt.m_getShorts = this.m_getShorts;
		opt.m_dataInvalid = this.m_dataInvalid;
		opt.m_SizeX = this.m_SizeX;
		opt.m_SizeY = this.m_SizeY;
		opt.m_SizeZ = this.m_SizeZ;
		opt.m_PixelSize_mm = this.m_PixelSize_mm;

		return opt;
	}

	/**
	 * Compares every field except m_dataInvalid and m_PixelSize_mm, using exact double equality
	 * for m_Distance. A null opt throws NullPointerException.
	 */
	public boolean isEqual( VolumeSlicerOptions opt )
	{
		return opt.m_Width == m_Width && opt.m_Height == m_Height && opt.m_MinZ == m_MinZ && opt.m_MaxZ == m_MaxZ
			&& opt.m_Thickness == m_Thickness && opt.m_Distance == m_Distance && opt.m_Slice == m_Slice && opt.m_interpolate == m_interpolate && opt.m_halfData == m_halfData && opt.m_getShorts == m_getShorts
			&& opt.m_SizeX == m_SizeX && opt.m_SizeY == m_SizeY && opt.m_SizeZ == m_SizeZ;
	}

	/**
	 * Like isEqual, but it also ignores m_Width and prints the differing fields when the check
	 * fails.
	 */
	public boolean isGood( VolumeSlicerOptions opt )
	{
		boolean isGood = opt.m_MinZ == m_MinZ && opt.m_MaxZ == m_MaxZ && opt.m_Height == m_Height && opt.m_Thickness == m_Thickness && opt.m_Distance == m_Distance && opt.m_Slice == m_Slice
			&& opt.m_interpolate == m_interpolate && opt.m_halfData == m_halfData && opt.m_getShorts == m_getShorts
			&& opt.m_SizeX == m_SizeX && opt.m_SizeY == m_SizeY && opt.m_SizeZ == m_SizeZ;

		if( !isGood )
		{
			printDifference( opt );
		}
		return isGood;
	}

	/**
	 * For the same fields isGood compares, prints this object's value as cache and opt's value as
	 * req. Equal fields print nothing.
	 */
	public void printDifference( VolumeSlicerOptions opt )
	{
		if( opt.m_MinZ != m_MinZ )
			System.out.println( "cache m_MinZ: " + m_MinZ + " req m_MinZ:" + opt.m_MinZ );

		if( opt.m_MaxZ != m_MaxZ )
			System.out.println( "cache m_MaxZ: " + m_MaxZ + " req m_MaxZ:" + opt.m_MaxZ );

		if( opt.m_Height != m_Height )
			System.out.println( "cache m_Height: " + m_Height + " req m_Height:" + opt.m_Height );

		if( opt.m_Thickness != m_Thickness )
			System.out.println( "cache m_Thickness: " + m_Thickness + " req m_Thickness:" + opt.m_Thickness );

		if( opt.m_Distance != m_Distance )
			System.out.println( "cache m_Distance: " + m_Distance + " req m_Distance:" + opt.m_Distance );

		if( opt.m_Slice != m_Slice )
			System.out.println( "cache m_Slice: " + m_Slice + " req m_Slice:" + opt.m_Slice );

		if( opt.m_interpolate != m_interpolate )
			System.out.println( "cache m_interpolate: " + m_interpolate + " req m_interpolate:" + opt.m_interpolate );

		if( opt.m_halfData != m_halfData )
			System.out.println( "cache m_halfData: " + m_halfData + " req m_halfData:" + opt.m_halfData );

		if( opt.m_getShorts != m_getShorts )
			System.out.println( "cache m_getShorts: " + m_getShorts + " req m_getShorts:" + opt.m_getShorts );

		if( opt.m_SizeX != m_SizeX )
			System.out.println( "cache m_SizeX: " + m_SizeX + " req m_SizeX:" + opt.m_SizeX );

		if( opt.m_SizeY != m_SizeY )
			System.out.println( "cache m_SizeY: " + m_SizeY + " req m_SizeY:" + opt.m_SizeY );

		if( opt.m_SizeZ != m_SizeZ )
			System.out.println( "cache m_SizeZ: " + m_SizeZ + " req m_SizeZ:" + opt.m_SizeZ );
	}
}
