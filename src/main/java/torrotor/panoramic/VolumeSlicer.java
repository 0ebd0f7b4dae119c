/*
 * Resamples a 3D volume of shorts along a curved panoramic path into a flat 2D image, one image
 * column per path point. Each path point is a Vec3 triple: the first is the origin, and the
 * directions to the second and third give the thickness axis and the height axis. All three
 * methods split the points into contiguous blocks, one thread per available processor, and each
 * thread writes only its own columns. The caller then joins all threads before logging the time.
 * Cancellation comes from the volatile m_Stop flag or from a SimpleStoppable.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SimpleStoppable;
import torrotor.ui.StitchDialog;
import torrotor.ui.Vec3;

public class VolumeSlicer
{

	/**
	 * Written by stop() and read by the worker threads, hence volatile. Nothing in this class sets
	 * it back to false, so after stop() any later instance call writes no samples.
	 */
	private volatile boolean m_Stop = false;

	public void stop()
	{
		m_Stop = true;
	}

	public boolean isStopped()
	{
		return m_Stop;
	}

	/**
	 * Fills params.m_SliceBuffer with height = m_MaxZ - m_MinZ rows of panWidth * m_Thickness
	 * samples. A new buffer is allocated only when the current one is null or has other
	 * dimensions, so a matching buffer is reused, and cells not reached before a stop keep their
	 * previous values. Each thickness layer t occupies its own block of panWidth columns: with 400
	 * points and thickness 3, point 10 at layer 2 goes to column 2*400+10 = 810.
	 */
	public void getPanoramicPixelsForRender( final VolumeSlicerParams params )
	{

		final VolumeSlicerOptions m_slicerOpts = params.m_slicerOpts;
		final ArrayList<Vec3[]> panPnts = params.m_panPnts;
		final short[][] data = params.m_data;

		final int panThickness = m_slicerOpts.m_Thickness;
		final int panWidth = panPnts.size();
		final int minZ = m_slicerOpts.m_MinZ;
		final int m_MaxZ = m_slicerOpts.m_MaxZ;
		final int height = m_MaxZ - minZ;
		final int sizeX = m_slicerOpts.m_SizeX;
		final int sizeY = m_slicerOpts.m_SizeY;
		final int sizeZ = m_slicerOpts.m_SizeZ;

		if( data == null )
			throw new RuntimeException( "getPanoramicPixels2 - data is null" );

		final String header = String.format( "getPanoramicPixels3: panPnts:%d, panThickness:%d px, minZ:%d, maxZ:%d \n", panPnts.size(), panThickness, minZ, m_MaxZ );

		final long time = System.currentTimeMillis();

		if( params.m_SliceBuffer == null || params.m_SliceBuffer.length != height || params.m_SliceBuffer[0].length != panWidth * panThickness )
			params.m_SliceBuffer = new short[height][panWidth * panThickness];

		final short[][] sliceBuffer = params.m_SliceBuffer;

		final int cpus = Runtime.getRuntime().availableProcessors();
		// Integer division: 1000 points on 8 processors give blocks of 125. With fewer points than
		// processors, panBlock is 0, so only the last thread has a non-empty range.
		final int panBlock = panWidth / cpus;

		final Thread[] tasks = new Thread[cpus];
		for( int k = 0; k < cpus; k++ )
		{
			final int startp = k * panBlock;
			// Ending the last range at panWidth keeps the remainder of the division, e.g. 1003
			// points on 8 processors give the last thread 875 to 1002.
			final int stopp = k == (cpus - 1) ? panWidth : (startp + panBlock);

			tasks[k] = new Thread( new Runnable() {
				public void run()
				{
					try
					{
						new Vec3();
						new Vec3();
						new Vec3();

						int col = startp;
						// col starts at startp and advances with p, so it always equals p, and two
						// threads never write the same column.
						for( int p = startp; p < stopp; )
						{
							// Checked once per point and again per row. Breaking the row loop
							// returns here, where the same check ends the thread.
							if( m_Stop )
								break;

							Vec3[] tri = panPnts.get( p );

							Vec3 right = tri[0];
							Vec3 u = tri[1].sub( right );
							Vec3 v = tri[2].sub( right );

							// Scaling by 1/len makes u and v unit length, so each sample step
							// below moves one unit along u and each row one unit along v.
							u = u.scale( 1 / u.len() ); // bnormiruem
							v = v.scale( 1 / v.len() ); // bnormiruem
							Vec3 r = right;
							// The start is the origin moved back half the thickness along u and up
							// minZ along v, so row l, layer t samples origin + (minZ + l)*v + (t -
							// thickness/2)*u. With thickness 4, the layers sit at -2, -1, 0 and 1
							// along u.
							r = r.add( u.scale( -0.5 * panThickness ) ); // smeshaemsa nazad
							r = r.add( v.scale( minZ ) ); // smeshaemsa v nachalo (sv'az nizu po Z)
							int c = panThickness;
							int idx = p;
							int off = 0;

							for( int l = 0; l < height; l++ )
							{
								if( m_Stop )
									break;

								// rx/ry/rz walk along u within this row, while r only steps along
								// v once the row is done.
								double rx = r.x, ry = r.y, rz = r.z;

								double ux = u.x, uy = u.y, uz = u.z;

								int sliceIdx = l;

								// Each coordinate is clamped into 0..size-1 before sampling, e.g.
								// with sizeX 512, rx -3.2 is read at 0 and rx 600 at 511, so
								// positions outside the volume are sampled at the nearest in-range
								// coordinate.
								for( int t = 0; t < panThickness; t++ )
								{
									// sample at the position clamped to the volume bounds
									int val = (int)StitchDialog.interpBIL( rx < 0.0 ? 0.0 : rx > sizeX - 1 ? sizeX - 1 : rx,
																			ry < 0.0 ? 0.0 : ry > sizeY - 1 ? sizeY - 1 : ry,
																			rz < 0.0 ? 0.0 : rz > sizeZ - 1 ? sizeZ - 1 : rz, sizeX, sizeY, data );

									int i = sliceIdx;
									int j = t * panWidth + col;
									// boundary check
									if( i >= 0 && j >= 0 && i < sliceBuffer.length && j < sliceBuffer[i].length )
									{
										sliceBuffer[i][j] = (short)val;
									}
									else
									{
										// Out-of-range targets are logged and skipped rather than
										// thrown, so one bad index does not end the thread.
										System.out.format( "getPanoramicPixels oob : [%d][%d] array size[%d][%d],  t: %d   rx:%f, ry:%f, rz:%f \n"
															, i, j, sliceBuffer.length, (i<sliceBuffer.length?sliceBuffer[i].length:-1), t, rx, ry, rz );
									}
									rx += ux;
									ry += uy;
									rz += uz;
								}
								// The next row starts one unit further along v.
								r.x += v.x;
								r.y += v.y;
								r.z += v.z;
								idx += panWidth;
							}

							col++;
							p++;

						}
					}
					catch( Exception ex )
					{
						// An exception ends only this thread's block; the other threads keep going
						// and the joins below still return.
						ex.printStackTrace( System.out );
					}
				}
			} );
			tasks[k].start();
		}
		for( int k = 0; k < cpus; k++ )
		{
			try
			{
				// Waits for every worker, so the buffer is finished, or partly filled after a
				// stop, when the method returns. An interrupt while waiting moves on to the next
				// thread.
				tasks[k].join();
			}
			catch( InterruptedException e )
			{
			}
		}
		final double delay = (System.currentTimeMillis() - time) / 1000d;

		// Buffer size in MB at 2 bytes per short with integer division, e.g. 600 rows of 2400 give
		// 2,880,000 bytes, logged as 2 MB.
		int size = sliceBuffer.length * sliceBuffer[0].length * 2 / 1024 / 1024;

		if( m_Stop )
			System.out.println( "\n-------------- VolumeSlicer::getPanoramicPixels2() canceled!------------- \n" );
		System.out.format( "%s.  Done in %f sec, size: %d MB\n", header, delay, size );
	}

	/**
	 * Creates straitened image (array of points)
	 */
	public static short[][] getPanoramicPixels( final VolumeSlicerOptions m_slicerOpts, final ArrayList<Vec3[]> panPnts, final short[][] data )
	{
		final int panThickness = m_slicerOpts.m_Thickness;
		final int panWidth = panPnts.size();
		final int minZ = m_slicerOpts.m_MinZ;
		final int m_MaxZ = m_slicerOpts.m_MaxZ;
		final int height = m_MaxZ - minZ;
		final int sizeX = m_slicerOpts.m_SizeX;
		final int sizeY = m_slicerOpts.m_SizeY;
		final int sizeZ = m_slicerOpts.m_SizeZ;

		System.out.format( "getPanoramicPixels3: panPnts:%d, panThickness:%d pix, minZ:%d, maxZ:%d \n", panPnts.size(), panThickness, minZ, m_MaxZ );
		final long time = System.currentTimeMillis();

		// The returned array is freshly allocated with one row and one column more than height by
		// panWidth*panThickness. Unlike the render variants, the sample position goes to
		// StitchDialog.interpBIL unclamped, and nothing can stop the threads.
		final short[][] newCube = new short[height + 1][panWidth * panThickness + 1];
		System.out.format( "newCube %dx%d  (%dx%dx%d)\n", height + 1, panWidth, panThickness + 1, newCube.length, newCube[0].length );

		final int cpus = Runtime.getRuntime().availableProcessors();
		final int panBlock = panWidth / cpus;

		final Thread[] tasks = new Thread[cpus];

		System.out.format( "volume %dx%dx%d\n", sizeX, sizeY, sizeZ );
		for( int k = 0; k < cpus; k++ )
		{
			final int startp = k * panBlock;
			final int stopp = k == (cpus - 1) ? panWidth : (startp + panBlock);

			tasks[k] = new Thread( new Runnable() {
				public void run()
				{
					try
					{
						new Vec3();
						new Vec3();
						new Vec3();
						new Vec3();

						int col = startp;
						for( int p = startp; p < stopp; )
						{
							Vec3[] tri = panPnts.get( p );

							// Same path geometry and thread split as the instance render method.
							Vec3 right = tri[0];
							Vec3 u = tri[1].sub( right );
							Vec3 v = tri[2].sub( right );

							u = u.scale( 1 / u.len() ); // bnormiruem
							v = v.scale( 1 / v.len() ); // bnormiruem
							Vec3 r = right;
							r = r.add( u.scale( -0.5 * panThickness ) ); // smeshaemsa nazad
							r = r.add( v.scale( minZ ) ); // smeshaemsa v nachalo (sv'az nizu po Z)
							int c = panThickness;
							int idx = p;
							int off = 0;

							for( int l = 0; l < height; l++ )
							{
								double rx = r.x, ry = r.y, rz = r.z;
								int rxID = (int)rx;
								int ryID = (int)ry;
								// The output row follows the loop index, so row l holds height
								// minZ + l.
								int rzID = l;

								double ux = u.x, uy = u.y, uz = u.z;
								for( int t = 0; t < panThickness; t++ )
								{
									int val = (int)StitchDialog.interpBIL( rx, ry, rz, sizeX, sizeY, data );
									int j = t * panWidth + col;
									if( rzID > 0 && j > 0 && rzID < newCube.length && j < newCube[rzID].length )
									{
										newCube[rzID][j] = (short)val;
									}
									rx += ux;
									ry += uy;
									rz += uz;
								}
								r.x += v.x;
								r.y += v.y;
								r.z += v.z;
								idx += panWidth;
							}

							col++;
							p++;

						}
					}
					catch( Exception ex )
					{
						ex.printStackTrace( System.out );
					}
				}
			} );
			tasks[k].start();
		}
		for( int k = 0; k < cpus; k++ )
		{
			try
			{
				tasks[k].join();
			}
			catch( InterruptedException e )
			{
			}
		}
		final double delay = (System.currentTimeMillis() - time) / 1000d;

		System.out.format( "VolumeSlicer::getPanoramicPixels3 done in %f sec\n", delay );

		return newCube;
	}

	/**
	 * Same sampling and clamping as the instance method, but writes into a caller-supplied
	 * sliceBuffer that is never resized here, so the caller must size it to height rows of
	 * panWidth*panThickness. Shorter rows produce logged out-of-range samples instead of writes.
	 * Cancellation polls stop, when non-null, before each point, each row and each sample.
	 */
	public static void getPanoramicPixelsForRender( final ArrayList<Vec3[]> panPnts, final int sizeX, final int sizeY, final int sizeZ, final int panThickness, final int minZ, final int maxZ,
													final short[][] data, final short[][] sliceBuffer, final SimpleStoppable stop )
	{
		final String header = String.format( "getPanoramicPixels3: panPnts:%d, panThickness:%d px, minZ:%d, maxZ:%d \n", panPnts.size(), panThickness, minZ, maxZ );

		final long time = System.currentTimeMillis();

		final int panWidth = panPnts.size();
		final int height = maxZ - minZ;

		final int cpus = Runtime.getRuntime().availableProcessors();
		final int panBlock = panWidth / cpus;

		final Thread[] tasks = new Thread[cpus];

		for( int k = 0; k < cpus; k++ )
		{
			final int startp = k * panBlock;
			final int stopp = k == (cpus - 1) ? panWidth : (startp + panBlock);

			tasks[k] = new Thread( new Runnable() {
				public void run()
				{
					try
					{
						new Vec3();
						new Vec3();
						new Vec3();

						int col = startp;
						for( int p = startp; p < stopp; )
						{
							if( stop != null && stop.isStopped() )
							{
								System.out.println( "VolumeSlicer::getPanoramicPixelsForRendering - canceled!" );
								break;
							}

							Vec3[] tri = panPnts.get( p );

							Vec3 right = tri[0];
							Vec3 u = tri[1].sub( right );
							Vec3 v = tri[2].sub( right );

							u = u.scale( 1 / u.len() ); // bnormiruem
							v = v.scale( 1 / v.len() ); // bnormiruem
							Vec3 r = right;
							r = r.add( u.scale( -0.5 * panThickness ) ); // smeshaemsa nazad
							r = r.add( v.scale( minZ ) ); // smeshaemsa v nachalo (sv'az nizu po Z)
							int c = panThickness;
							int idx = p;
							int off = 0;

							for( int l = 0; l < height; l++ )
							{
								if( stop != null && stop.isStopped() )
								{
									System.out.println( "VolumeSlicer::getPanoramicPixelsForRendering - canceled!" );
									break;
								}

								double rx = r.x, ry = r.y, rz = r.z;

								double ux = u.x, uy = u.y, uz = u.z;

								int sliceIdx = l;

								for( int t = 0; t < panThickness; t++ )
								{
									// A stop here ends only the thickness loop. The row check then
									// ends the row loop and the point check ends the thread, so
									// one cancel can print the message up to three times per
									// thread.
									if( stop != null && stop.isStopped() )
									{
										System.out.println( "VolumeSlicer::getPanoramicPixelsForRendering - canceled!" );
										break;
									}
									// sample at the position clamped to the volume bounds
									int val = (int)StitchDialog.interpBIL( rx < 0. ? 0. : rx > sizeX - 1 ? sizeX - 1 : rx,
																			ry < 0. ? 0. : ry > sizeY - 1 ? sizeY - 1 : ry,
																			rz < 0. ? 0. : rz > sizeZ - 1 ? sizeZ - 1 : rz, sizeX, sizeY, data );

									int i = sliceIdx;
									int j = t * panWidth + col;
									// boundary check
									if( i >= 0 && j >= 0 && i < sliceBuffer.length && j < sliceBuffer[i].length )
									{
										sliceBuffer[i][j] = (short)val;
									}
									else
									{
										System.out.format( "getPanoramicPixelsForRender oob : [%d][%d] array size[%d][%d],  t: %d   rx:%f, ry:%f, rz:%f \n", i, j, sliceBuffer.length, (i < sliceBuffer.length ? sliceBuffer[i].length : -1), t, rx, ry, rz );
									}

									rx += ux;
									ry += uy;
									rz += uz;
								}
								r.x += v.x;
								r.y += v.y;
								r.z += v.z;
								idx += panWidth;
							}

							col++;
							p++;

						}
					}
					catch( Exception ex )
					{
						ex.printStackTrace( System.out );
					}
				}
			} );
			tasks[k].start();
		}
		for( int k = 0; k < cpus; k++ )
		{
			try
			{
				tasks[k].join();
			}
			catch( InterruptedException e )
			{
			}
		}
		final double delay = (System.currentTimeMillis() - time) / 1000d;

		// sliceBuffer needs at least one row, because the length of row 0 is read for this size
		// log.
		int size = sliceBuffer.length * sliceBuffer[0].length * 2 / 1024 / 1024;

		// Polled again after the joins, so the log says CANCELED if stop was raised at any time
		// before this line, even after every thread had already finished.
		if( stop != null && stop.isStopped() )
		{
			System.out.format( "%s. CANCELED in %f sec, size: %d MB\n", header, delay, size );
		}
		else
			System.out.format( "%s.  Done in %f sec, size: %d MB\n", header, delay, size );
	}
}
