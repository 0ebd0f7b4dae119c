/*
 * Smooths a volume or a 2D image by replacing each sample with a weighted mean of itself and the
 * positions in a surrounding search window whose neighbourhoods look most like its own. Sim3D
 * works on a VoxelCube stored as one short array per z slice. It splits the slices among threads
 * that call inner3D per voxel, then copies the results back over the input. SimilarAveFilter does
 * the same for a flat row-major image, splitting rows among threads that run
 * SimilarAveFilterInner5; that method compares 5x5 patches with median5diffs and keeps a
 * per-thread cache of patch differences in posse_caches between calls.
 */
package torrotor.ui;

import java.util.Arrays;

public class SimFilter {

   long  m_totaltime  = 0;
   /**
    * One match cache per thread index, created on the first SimilarAveFilter call and kept for
    * later calls; SimilarAveFilterInner5 allocates its own slot lazily and zero-fills it when it
    * is reused.
    */
   int[][][][] posse_caches;
   public
     SimFilter () {
      
   }

   /**
    * Count of finished z slices, incremented by every Sim3D worker and read to print progress and
    * an estimate of the remaining time.
    */
   int totalzs = 0;
   /**
    * Filters the cube in place, with each voxel becoming the mean that inner3D computes over a
    * cube of side 2*search_radius+1. Results first go to a separate buffer because inner3D reads
    * neighbouring voxels from data; writing in place would feed already filtered values into
    * voxels computed later.
    */
   public void Sim3D(VoxelCube ob,final int search_radius) 
   {
      final int xs, ys, zs;
      xs = ob.getSizeX();
      ys = ob.getSizeY();
      zs = ob.getSizeZ();

      final short[][] data = ob.getData();
      final short[][] newdata = new short[data.length][data[0].length];
      final long startTime = System.nanoTime();
      final long currTime = System.nanoTime();
      final int[] sorted = new int[27];
      // Base weight handed to inner3D: the centre voxel gets this weight and a match with
      // difference sum d gets maxd-d, so matches with d of maxd or more are ignored.
      final int maxd = 27000;

      int num_thr =  java.lang.Runtime.getRuntime().availableProcessors();
      Thread[] threads = new Thread[num_thr];
      // Slices are divided evenly and the last thread takes the remainder; e.g. zs=10 on 4
      // processors gives 10/4=2 per thread, so the ranges are 0-2, 2-4, 4-6 and 6-10.
      for (int thrno=0; thrno < num_thr; thrno++) {
         final int zstart;
         if (thrno==0) {
            zstart = 0;
         } else {
            zstart = zs/num_thr*thrno;
         }
         final int zstop;
         if (thrno==num_thr-1) {
            zstop = zs;
         } else {
            zstop = zs/num_thr*(thrno+1);
         }
         System.out.println("ZSTART:"+zstart+":ZSTOP:"+zstop);
         threads[thrno] = new Thread( new Runnable() {
               @Override
               public void run() {
                  int x,y,z;
                  // Each thread owns the 27-element buffer that inner3D fills with the centre
                  // neighbourhood, so threads do not overwrite each other's values.
                  int[] sorted = new  int[27];
                  for (z=zstart;z<zstop;z++) {
                     totalzs++;
                     if (totalzs%5 == 0) {
                        // Average time per finished slice so far; e.g. 10 s after 5 slices is 2 s
                        // per slice, and with zs=100 the 95 remaining slices give an estimate of
                        // 190 s.
                        float time = (float)(System.nanoTime()-startTime)/
                          (float)totalzs;
                        float timeleft = 
                          (float)(zs-totalzs)*time/1000000000F; //sec
                        System.out.println("."+totalzs+"/"+zs+":"+
                                           timeleft+" s");
                     } else {
                        System.out.print("."+totalzs+"/"+zs);
                     }
                     for (y=0;y<ys;y++) {
                        for (x=0;x<xs;x++) {
                           newdata[z][y*xs+x] = 
                             inner3D(z,y,x,sorted,data,xs,ys,zs,
                                     maxd,search_radius);
                        }
                     }
                  }
               }
            });
         threads[thrno].start();
      }

      // The copy below needs every thread finished; an interrupt during join is swallowed and the
      // wait moves on to the next thread.
      for (int thrno=0; thrno < num_thr; thrno++) {
         try {
            threads[thrno].join();
         } catch (InterruptedException ex) {
         }
      }
      for (int z=0;z<zs;z++) {
         System.arraycopy(newdata[z], 0, data[z], 0, 
                          data[z].length);
         
      }
      
   }

/**
 * Returns the filtered value of voxel (x,y,z). It compares the voxel's 3x3x3 neighbourhood with
 * that of every other in-volume voxel within search_radius on each axis and keeps the 20 smallest
 * sums of absolute differences in ascending order. It then averages the centre and those matches,
 * each weighted by maxd minus its difference sum.
 */
private short inner3D(int z, int y, int x, int[] sorted,
                      short[][] data, int xs, int ys, int zs,
                      int maxd, int search_radius) 
{
   int n;
   int k = 0;
   int x1,y1,z1;
   int z1min, z1max, y1min, y1max, x1min, x1max;
   //3x3x3 neighbourhood of (x,y,z), zero outside the volume
   int[] val = sorted;
   n = 0;
   z1min = z-1; z1max = z+1; 
   y1min = y-1; y1max = y+1; 
   x1min = x-1; x1max = x+1; 
   for (z1=z1min; z1<=z1max; z1++) {
      for (y1 = y1min; y1<=y1max; y1++) {
         for (x1 = x1min; x1<=x1max; x1++) {
            if (z1<0||z1>=zs || 
                y1<0||y1>=ys || 
                x1<0||x1>=xs) {
               val[n] = 0;
            } else {
               val[n] = data[z1][y1*xs+x1];
            }
            n++;
         }
      }
   }
   // Parallel arrays holding the 20 best matches by ascending difference; the large start value
   // marks empty slots, and the weighting below skips them because maxd minus that value is
   // negative.
   int[] best_min = new int[20];
   int[] best_x     = new int[20];
   int[] best_y     = new int[20];
   int[] best_z     = new int[20];

   for (int i=0;i<20;i++) {
      best_min[i] = 999999999;
   }
   int z2min, z2max, y2min, y2max, x2min, x2max;
   z2min = z-search_radius; z2max = z+search_radius; 
   y2min = y-search_radius; y2max = y+search_radius; 
   x2min = x-search_radius; x2max = x+search_radius; 
   for (int z2=z2min; z2<=z2max; z2++) {
      if (z2<0||z2>=zs) {
         continue;
      }
      for (int y2=y2min; y2<=y2max; y2++) {
         if (y2<0||y2>=ys) {
            continue;
         }
         for (int x2=x2min; x2<=x2max; x2++) {
            if (x2<0||x2>=xs) {
               continue;
            }
            if (z2==z && y2==y && x2==x) {
               continue;
            }

            int curr_sum = 0;
            k = 0;
            z1min = z2-1; z1max = z2+1; 
            y1min = y2-1; y1max = y2+1; 
            x1min = x2-1; x1max = x2+1; 
            for (z1=z1min; z1<=z1max; z1++) {
               for (y1 = y1min; y1<=y1max; y1++) {
                  int mul = y1*xs;
                  for (x1 = x1min; x1<=x1max; x1++) {
                     // Neighbours outside the volume add nothing, but k still advances so val[k]
                     // stays aligned with the same offset in both neighbourhoods.
                     if (z1<0||z1>=zs || 
                         y1<0||y1>=ys || 
                         x1<0||x1>=xs) {
                        k++;
                        continue;
                     }
               
                     int diff; 
                     if ((diff=val[k]-
                          data[z1][mul+x1]) < 0) {
                        diff= -diff;
                     }
                     curr_sum = curr_sum + diff;
                     k++;
                  }
               }
            }
            // Sorted insertion: the first slot with a larger sum takes the candidate, and later
            // entries shift down one place, dropping the last. Ties keep the earlier candidate
            // ahead. E.g. best sums {10,30,50,...} and curr_sum 20 give {10,20,30,50,...}.
            for (k=0; k<20; k++) {
               if (curr_sum < best_min[k]) {
                  //shift
                  for (int k2=19; k2>k; k2--) {
                     best_min[k2] = best_min[k2-1];
                     best_x   [k2] = best_x   [k2-1];
                     best_y   [k2] = best_y   [k2-1];
                     best_z   [k2] = best_z[k2-1];                     
                  }
                  best_min[k] = curr_sum;
                  best_x   [k] = x2;
                  best_y   [k] = y2;
                  best_z   [k] = z2;                     
                  break;
               }
            }
         }
      }
   }
   // Weighted mean with the centre weighted maxd; e.g. a centre of 100 and one match of value 200
   // with difference 7000 give (27000*100+20000*200)/(27000+20000) = 6700000/47000 = 142 after
   // integer division.
   long sum = maxd * 
        data[z][y*xs+x];
   long divider=maxd;
   for (k=0; k<20; k++) {
      long weight = maxd-best_min[k];
      if (weight > 0 ) {
         sum += data[best_z[k]][best_y[k]*xs+best_x[k]]*weight;
         divider += weight;
      }
   }
   sum = sum/divider;
   return (short)sum;
}

   /**
    * Filters indata into outdata, both row-major xs by ys images, in bands of rows, one per
    * thread, or one band in total when multithread is false. Each thread writes only its own rows
    * of outdata. The printed time is the mean of the per-thread nanosecond timings, converted to
    * milliseconds.
    */
   public void SimilarAveFilter(final short[] indata, 
                                final short[] outdata, 
                                final int xs, 
                                final int ys, 
                                final int sigma, 
                                int averaging_radius, 
                                int search_xstep, 
                                int search_window_radius,
                                boolean multithread) {
      final int xs1=xs;
      final int average = averaging_radius;
      final int search_window = search_window_radius;
      
      long time;
      
      int num_thr =  java.lang.Runtime.getRuntime().availableProcessors();
      if (!multithread) num_thr = 1;
      final long[] timing = new long[num_thr];
      // Rows per thread come from integer division, and the last thread also takes the remainder;
      // e.g. ys=100 on 3 threads gives bands 0-33, 33-66 and 66-100.
      final int lines_per_thr = ys/num_thr;
      Thread[] threads = new Thread[num_thr];
      if (posse_caches == null) {
         posse_caches = new int[num_thr][][][];
      }
      for (int thrno=0; thrno < num_thr; thrno++) {
         final int starty;
         if (thrno==0) {
            starty = 0;
         } else {
            starty = thrno*lines_per_thr;
         }
         final int stopy;
         if (thrno < num_thr-1) {
            stopy = starty+lines_per_thr;
         } else {
            stopy = ys;
         }
         final int threadno = thrno;
         threads[thrno] = new Thread( new Runnable() {
               @Override
               public void run() {
                  timing[threadno] = SimilarAveFilterInner5(indata, outdata, xs1, 
                                                     ys, 
                                                     sigma, starty, stopy, 
                                                     threadno, average, search_window);
               }
            });
         threads[thrno].start();
      }
      time = 0;
      for (int thrno=0; thrno < num_thr; thrno++) {
         try {
            threads[thrno].join();
         } catch (InterruptedException ex) {
           
         }
         time+=timing[thrno];
      }
      System.out.println("total processing time:"+(float)(time/num_thr/1.0e6)+" ms");
      
   }
   
   /**
    * Filters rows starty to stopy and returns the nanoseconds spent. For each pixel far enough
    * from the border, it compares the pixel's patch with the patch around every other position
    * within search_window rows and columns. It keeps the 2*(2*search_window+1) lowest nonzero
    * difference sums below sigma_scaled and writes the weighted mean of the pixel and those
    * matches into outdata.
    */
   private long SimilarAveFilterInner5(final short[] indata, 
                                       final short[] outdata, 
                                       final int xs, final int ys, 
                                       final int sigma, int starty, 
                                       int stopy, int threadno,
                                       int average, int search_window) {
      int   i;
      int   am2, aidx;
      int[] img = new int[xs*ys];
      int average_size = average;
      int average_side = average_size/2;
      int average_size2 = average_size*average_size;
      int[] average_data = new int[average_size2];
      int proximity_size = search_window;
      int proximity_result_size =  (proximity_size+proximity_size+1);
      // Scale for both the centre weight and the match cut-off. For average 5 it is 25*2048=51200;
      // a match with difference sum d weighs 51200-d*d/2048, which is positive only below d=10240,
      // since 10240*10240/2048=51200.
      int sigma_scaled = average_size2*2048;
      int best_min_count = proximity_result_size*2;
      int prox_size2 = proximity_result_size*proximity_result_size;
      int proximity_start;
      // The first and last bands stop average_side rows short of the image edge so every patch
      // fits inside the image.
      if (starty==0) {
         proximity_start = average_side;
      } else {
         proximity_start = starty;
      }
      int proximity_stop;
      if (stopy==ys) {
         proximity_stop = ys-average_side;
      } else {
         proximity_stop  = stopy;
      }
      //rows written out by this thread
      int write_start = starty;
      int write_stop = stopy;

      // The band is widened above and below before the copy, so the patches of candidate positions
      // outside the band's own rows read real pixels from img rather than zeros.
      starty -= (proximity_size+average_side+1);
      if (starty<0) {
         starty = 0;
      }
      stopy += proximity_size+average_side+1;
      if (stopy>ys) {
         stopy = ys;
      }
      int img_size = xs*ys;
      int cstart = (starty-proximity_size-average_side-1)*xs;
      if (cstart < 0) cstart=0;
      int cstop  = (stopy +proximity_size+average_side+1)*xs;
      if (cstop >img_size) cstop=img_size;
      for (int n = cstart; n < cstop; n++) {
         img[n] = indata[n];
      }
      // Full-image accumulators indexed by y*xs+x; only pixels this band processes get a nonzero
      // divider, and the others are not written.
      long[] best_data_sum = new long[img_size];
      long[] best_data_div = new long[img_size];
      int[] best_min_min = new int[best_min_count];
      int[] best_min_x = new int[best_min_count];
      int[] best_min_y = new int[best_min_count];

      int total_in = 0, total_out = 0;
      //match results cached per pixel and offset, 0 means not yet computed
      int[][][] posse_cache = posse_caches[threadno];
      if (posse_cache == null) {
         System.out.println("Allocating match cache:"+((proximity_stop-proximity_start)*
                                               xs*(prox_size2/2+1))+" bytes");
         // Each band row and column keeps prox_size2/2+1 sums, one for each flattened window
         // offset from the middle onward.
         posse_cache = new int[proximity_stop-proximity_start][xs][prox_size2/2+1];
         posse_caches[threadno] = posse_cache;
      } else {
         //clearing
         for (int n=0;n < posse_cache.length; n++) {
            for (int m =0; m< posse_cache[n].length; m++) {
               Arrays.fill(posse_cache[n][m],0);
            }
         }
      }
      int half = prox_size2/2;
      int   n, n2, k;
      int   x, y;
      int   curr_sum;
      long  loc_sum;
      long time = System.nanoTime();
      for (y=proximity_start; y < proximity_stop; y++) {
         if (y%10 == 0) {
         }
         int yramec = y-proximity_start;
         for (x=average_side; x<(xs-average_side); x++) {
            int ay = y-average_side;
            int ax = x-average_side;
            int ymin = y-proximity_size;
            int ymax = y+proximity_size;
            int xmin = x-proximity_size;
            int xmax = x+proximity_size;
            //patch around (x,y); only 5x5 patches are filled
            n = 0;
            if (average == 5) {
               int idx = ay*xs+ax;
               for (am2=0; am2<5; am2++) {
                  for (aidx=0; aidx<5; aidx++) {
                     average_data[n++] = img[idx++];
                  }
                  idx += xs-5;
               }
            }
            for (i=0; i<best_min_count; i++) {
               best_min_min[i] = 999999999;
               best_min_x[i]     = 0;
               best_min_y[i]     = 0;
            }
//             * For current pixel position, check the neighboring
//             * positions, finding their similarity to the
//             * pixel being examined.
//             * The most similar neighbors are kept sorted in
//             * best_min_min, best_min_x and best_min_y.

            int j=0;
            for (int ymid = ymin; ymid <= ymax; ymid++) 
            {
               if (ymid < average_side ||
                   ymid >= ys-average_side) {
                  j += proximity_result_size;
                  continue;
               }
               int ay_mid = ymid-average_side;
               
               for (int xmid = xmin; xmid <= xmax; xmid++, j++) {
                  if (xmid < average_side ||
                      xmid >= xs-average_side) {
                     continue;
                  }
                  
                  if (xmid == x && ymid == y) {
                     continue; //don't place onto itself
                  }
                  
                  int mid_offset = ay_mid*xs+(xmid-average_side);
                  curr_sum = 0;
                  // The difference from (x,y) to (xmid,ymid) equals the one from (xmid,ymid) to
                  // (x,y). Seen from (xmid,ymid), this pixel lies at the mirrored flat offset
                  // P*P-1-j, where P is the window side. For offsets before the middle, which are
                  // positions earlier in scan order, that index minus half names a slot the
                  // earlier pixel already filled, so its sum is reused. E.g. P=3, half=4 and j=0
                  // give mirrored offset 8 and slot 4.
                  int cache_row = ymid-proximity_start;
                  int cache_x = x-xmid+proximity_size;
                  int cache_y = y-ymid+proximity_size;
                  // Positions whose cache row lies outside this band are computed afresh, and a
                  // stored zero counts as not yet computed.
                  if (cache_row >= 0 && cache_row < posse_cache.length &&
                      cache_x >= 0 && cache_y >= 0 &&
                      cache_x < proximity_result_size && cache_y < proximity_result_size) {
                     int cached = cache_y*proximity_result_size+cache_x-half;
                     if (cached >= 0) {
                        curr_sum = posse_cache[cache_row][xmid][cached];
                     }
                     if (curr_sum == 0) {
                        curr_sum = median5diffs(average_data, img, mid_offset, xs);
                     }
                  } else {
                     curr_sum = median5diffs(average_data, img, mid_offset, xs);
                  }
                  // Offsets from the middle onward are stored for pixels processed later; j equal
                  // to half is the pixel itself and never reaches here.
                  int slot = j-half;
                  if (slot >= 0) {
                     posse_cache[yramec][x][slot] = curr_sum;
                  }
                  // Only nonzero sums below sigma_scaled enter the sorted list, so identical
                  // patches and poor matches get no weight.
                  if (curr_sum > 0) {
                     if (curr_sum < sigma_scaled) {
                        for (n2=0; n2<best_min_count; n2++) {
                           if (curr_sum  < best_min_min[n2]) { 
                              //shift
                              for (int n3=best_min_count-1; n3>n2; n3--) {
                                 best_min_min[n3] = best_min_min[n3-1];
                                 best_min_x[n3] = best_min_x[n3-1];
                                 best_min_y[n3] = best_min_y[n3-1];
                              }
                              best_min_min[n2] = curr_sum;
                              best_min_x[n2] = xmid;
                              best_min_y[n2] = ymid;
                              break;
                           } 
                        }
                     }
                  }
               }
            } 
            // The centre gets weight sigma_scaled. Empty slots keep 999999999, whose square over
            // 2048 far exceeds that weight, so they are skipped. The long cast keeps that square
            // from overflowing int.
            long weight = sigma_scaled;
            int xy = y*xs+x;
            best_data_sum[xy] += img[xy]*weight;
            best_data_div[xy] += weight;
            for (k=0; k<best_min_count ; k++) {
               loc_sum = weight- 
                 (long)best_min_min[k]*best_min_min[k]/2048;
               if (loc_sum > 0) {
                  best_data_sum[xy] += 
                    img[best_min_y[k]*xs+best_min_x[k]]*
                    loc_sum;
                  best_data_div[xy] += loc_sum;
               }
            } //end k
         } //end x
      } //end y
      //write data
      for (y=write_start; y < write_stop; y++) {
         for (x=0; x<xs; x++) {
            int xy = y*xs+x;
            if (best_data_div[xy] > 0 ) {
               if (best_data_sum[xy] < 0) System.out.print("?");
               
               outdata[xy] = 
                 (short)(best_data_sum[xy]/best_data_div[xy]);
            }
         }
      }
      time = System.nanoTime()-time;
      return time;
   }

   //sum of absolute differences between a 5x5 patch and the image block at img_offset
   private int median5diffs(int[] posse_in3_3, int[] img, int img_offset, int xs) {
      int curr_sum=0, d;
      
      d=(posse_in3_3[0]-img[img_offset+0*xs+0]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[1]-img[img_offset+0*xs+1]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[2]-img[img_offset+0*xs+2]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[3]-img[img_offset+0*xs+3]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[4]-img[img_offset+0*xs+4]);
      if (d<0) d=-d;
      curr_sum+=d;
      img_offset+=xs;
      d=(posse_in3_3[5]-img[img_offset+0]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[6]-img[img_offset+0*xs+1]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[7]-img[img_offset+0*xs+2]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[8]-img[img_offset+0*xs+3]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[9]-img[img_offset+0*xs+4]);
      if (d<0) d=-d;
      curr_sum+=d;
      img_offset += xs;
      d=(posse_in3_3[10]-img[img_offset+0]); 
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[11]-img[img_offset+0*xs+1]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[12]-img[img_offset+0*xs+2]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[13]-img[img_offset+0*xs+3]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[14]-img[img_offset+0*xs+4]);
      if (d<0) d=-d;
      curr_sum+=d;
      img_offset += xs;
      d=(posse_in3_3[15]-img[img_offset+0]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[16]-img[img_offset+0*xs+1]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[17]-img[img_offset+0*xs+2]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[18]-img[img_offset+0*xs+3]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[19]-img[img_offset+0*xs+4]);
      if (d<0) d=-d;
      curr_sum+=d;
      img_offset += xs;
      d=(posse_in3_3[20]-img[img_offset+0]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[21]-img[img_offset+0*xs+1]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[22]-img[img_offset+0*xs+2]);
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[23]-img[img_offset+0*xs+3]); 
      if (d<0) d=-d;
      curr_sum+=d;
      d=(posse_in3_3[24]-img[img_offset+0*xs+4]); 
      if (d<0) d=-d;
      curr_sum+=d;
      
      return curr_sum;
   }
}
