/*
 * A dialog that shows three icons and help text and, on OK, turns the loaded 16-bit volume into a
 * masked, inverted and cut-out volume. onOK uses the source image as is when the cube orientation
 * is close to the volume axes, and otherwise a rotated copy. It then builds a 2D footprint from
 * thresholded data, clears voxels outside it and inverts those inside. Next it grows a region from
 * a seed near the centre, widens that region with a box window and keeps only the voxels it
 * covers. The top four bits of each voxel carry state between these passes. At the end it copies a
 * rotated result back into the source, resets the view and queues renderer threshold updates on
 * the Swing event thread.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import sellemex.types.CImage;

/**
 * The four fields are set only in the constructor and are read by onOK and by the Runnable it
 * queues.
 */
public class DigitalCast extends RxDialog {

  private ImageController m_ImageController;
  private ActionController m_Controller;
  private CubeOrientation m_Orientation;
  private AbstractUI m_UI;

  /**
   * Builds the content once: three right-aligned icon labels in one panel, the help text, then the
   * OK/Cancel row; pack runs last so the size fits all of these.
   */
  public DigitalCast(Frame owner, ImageController ic, ActionController controller, CubeOrientation orientation, AbstractUI ui) {
    super(owner, ResImg3D.L_DIGITAL_CAST_CONVERSION, false, true);
    m_ImageController = ic;
    m_Controller = controller;
    m_Orientation = orientation;
    m_UI = ui;

    JPanel panel = PanelFactory.createEmptyPanel(0);

    JLabel la = new JLabel(ResImg3D.loadIcon("i_digital_cast_a.png"));
    la.setHorizontalAlignment(JLabel.RIGHT);
    panel.add(la);

    JLabel lc = new JLabel(ResImg3D.loadIcon("i_digital_cast_c.png"));
    lc.setHorizontalAlignment(JLabel.RIGHT);
    panel.add(lc);

    JLabel ls = new JLabel(ResImg3D.loadIcon("i_digital_cast_s.png"));
    ls.setHorizontalAlignment(JLabel.RIGHT);
    panel.add(ls);
    add(panel);

    setHelpText(ResImg3D.L_DIGITAL_CAST_HELP_TEXT);

    addOkCancelPanel();
    pack();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

  /**
   * Does all the work on the calling thread; the finally block restores the cursor, and dispose
   * runs whether the work succeeded or threw.
   */
  @Override
  protected void onOK() {
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Voxel values use the low 12 bits (0..4095); the upper band limit is 4095 - 1095 = 3000, so
      // data counts only when strictly between 800 and 3000.
      final int IV_MAX_VALUE = 0x0FFF;
      final int PRJ_THR_LOWER = 800;
      final int PRJ_THR_HIGHER = IV_MAX_VALUE - 1095;

      // These flags sit in the four bits above the 12-bit value and tag_mask covers all four;
      // 0x8000 is the sign bit of a short, so flagged voxels read as negative until masked.
      final int queued_mask = 0x1000;
      final int cube_mask = 0x4000;
      final int image_mask = 0x2000;
      final int edge_mask = 0x8000;
      final int tag_mask = 0xF000;

      // A voxel joins the grow when its value is above init_val - 300; with filling_path 4 the
      // fill window is 9 voxels wide.
      final int surface_diff_limit = 300;
      final int filling_path = 4;

      boolean aligned = false;
      int w = m_ImageController.getSizeX();
      int h = m_ImageController.getSizeY();
      int d = m_ImageController.getSizeZ();

      Vec3 origin = new Vec3(w/2, h/2, d/2);
      Vec3 co = new Vec3(m_Orientation.getCenter(CubeOrientation.DIR_X));
      Vec3 xBase = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
      Vec3 yBase = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
      Vec3 zBase = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));

      System.out.println("CENTER LEN:"+co.sub(origin).len());
      System.out.println("X-BASE LEN:"+xBase.angle(new Vec3(1,0,0)));
      System.out.println("Y-BASE LEN:"+yBase.angle(new Vec3(0,1,0)));
      System.out.println("Z-BASE LEN:"+zBase.angle(new Vec3(0,0,1)));
      // Counts as aligned only when the cube centre is within 10 voxels of the volume centre and
      // each base vector's angle to its axis, as Vec3.angle returns it, is below 0.1.
      if (
            co.sub(origin).len() < 10
            &&
            xBase.angle(new Vec3(1,0,0)) < 0.1
            &&
            yBase.angle(new Vec3(0,1,0)) < 0.1
            &&
            zBase.angle(new Vec3(0,0,1)) < 0.1
          ) aligned = true;

      // Obtain rotated cube in case we are not axis-aligned
      if (!aligned) System.out.println("DigitalCast:onOK:getting rotated cube instance");
      CImage cimage = aligned ? m_ImageController.getCImage() : m_ImageController.getRotatedCImage(m_Orientation);

      // V is indexed [z][y*w+x]; w, h and d are read again because the chosen image may differ in
      // size from the controller's.
      short[][] V = cimage.getRawImage().getData16();
      w = cimage.getRawImage().getWidth();
      h = cimage.getRawImage().getHeight();
      d = cimage.getRawImage().getNumFrames();

      // Bounds for the region grow
      int minz = 0;
      int miny = 0;
      int minx = 0;
      int maxz = d;
      int maxy = h;
      int maxx = w;

      // Find data limits
      int[] ray = new int[w*h];
      System.out.println("DigitalCast:onOK:finding limits");
      for (int z=0; z<d; z++) {
        boolean data_found = false;
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            if (V[z][y*w+x] > PRJ_THR_LOWER && V[z][y*w+x] < PRJ_THR_HIGHER) {
              data_found = true;
              ray[y*w+x] = 1;
              break;
            }
          }
          for (int x=w-1; x>0; x--) {
            if (V[z][y*w+x] > PRJ_THR_LOWER && V[z][y*w+x] < PRJ_THR_HIGHER) {
              ray[y*w+x] = 1;
              break;
            }
          }
        }
        // minz takes the first slice with data and maxz the first empty slice after it; for data
        // in slices 5..40 this gives minz=5 and maxz=41.
        if (data_found && minz == 0) minz = z;
        else if (!data_found && minz!=0 && maxz == d) maxz = z;
      }
      // Fill with 1's
      for (int y=0; y<h; y++) {
        int firstx = 0;
        int lastx = 0;
        for (int x=0; x<w; x++) {
          if (ray[y*w+x] > 0) {
            firstx = x;
            break;
          }
        }
        for (int x=w-1; x>0; x--) {
          if (ray[y*w+x] > 0) {
            lastx = x;
            break;
          }
        }
        // Closes each row between its outermost marks; rows with no marks keep firstx = lastx = 0
        // and stay empty.
        for (int x=firstx; x<lastx; x++) ray[y*w+x] = 1;
      }
      // Erode data to get away from edges.
      System.out.println("DigitalCast:onOK:erode limits");
      // Ten 3x3 erosions: a pixel survives a pass only if every in-bounds neighbour is set, so the
      // footprint shrinks about ten pixels inward, while pixels off the image do not erode the
      // border.
      for (int e=0; e<10; e++) {
        int [] copy = new int[ray.length];
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            int whites = 0;
            for (int yy=y-1; yy<=y+1; yy++) {
              if (yy < 0 || yy >= h) continue;
              for (int xx=x-1; xx<=x+1; xx++) {
                if (xx < 0 || xx >= w) continue;
                if (ray[yy*w+xx] == 0) whites++;
              }
            }
            if (whites == 0) copy[y*w+x] = 1;
          }
        }
        ray = copy;
      }

      int edge_miny = 0;
      int edge_maxy = 0;
      for (int y=0; y<h; y++) {
        boolean edge_found = false;
        for (int x=0; x<w; x++) {
          if (ray[y*w+x] == 1) {
            edge_found = true;
            edge_miny = y;
            break;
          }
        }
        if (edge_found) break;
      }
      for (int y=h-1; y>0; y--) {
        boolean edge_found = false;
        for (int x=0; x<w; x++) {
          if (ray[y*w+x] == 1) {
            edge_found = true;
            edge_maxy = y;
            break;
          }
        }
        if (edge_found) break;
      }

      System.out.println("MINY:"+edge_miny+":MAXY:"+edge_maxy);
      // Trims ten more rows from the top and bottom of the eroded footprint.
      edge_miny += 10;
      edge_maxy -= 10;

      // Hide mask values outside edges
      for (int y=0; y<h; y++) {
        if (y < edge_miny || y > edge_maxy) {
          for (int x=0; x<w; x++) ray[y*w+x] = 0;
        }
      }

      System.out.println("MINZ:"+minz+":MAXZ:"+maxz);
      // Hide pixels outside edges
      for (int z=0; z<d; z++) {
        // Keeps only slices minz..maxz-20 (with minz=5 and maxz=41, slices 5..21) and zeroes the
        // rest in full.
        if (z < minz || z > maxz - 20) {
          Arrays.fill(V[z], (short)0);
        }
        else {
          for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
              if (ray[y*w+x] == 0) V[z][y*w+x] = 0;
              else {
                // Inverts kept voxels after clamping: a raw 1000 becomes 3095. The result is
                // forced into 0..4095, so all flag bits start clear.
                int vc = V[z][y*w+x];
                if (vc > IV_MAX_VALUE) vc = IV_MAX_VALUE;
                vc  = (short)(IV_MAX_VALUE - vc);
                if (vc < 0) vc = 0x0000;
                if (vc > IV_MAX_VALUE) vc = IV_MAX_VALUE;
                V[z][y*w+x] = (short)vc;
              }
            }
          }
        }
      }

      // Region grow for volume mask
      int zc = (minz + maxz)/2;
      int yc = h/2;
      int xc = w/2;

      // Find X originating from probably the region.
      for (int x=0; x<w; x++) {
        if (
             V[zc][yc*w+x] > 3500
             &&
             V[zc-1][yc*w+x] > 3500
             &&
             V[zc+1][yc*w+x] > 3500
             &&
             V[zc][(yc-1)*w+x] > 3500
             &&
             V[zc][(yc+1)*w+x] > 3500
             &&
             V[zc][yc*w+x-1] > 3500
             &&
             V[zc][yc*w+x+1] > 3500
           )
        {
          xc = x;
          break;
        }
      }

      int max_voxels = d*h*w;
      int init_val = 0;
      // The stack holds 83,886,080 ints (about 320 MB) as z,y,x triples; S starts at 3 because the
      // seed is pre-stored in slots 0..2.
      int tmp_size = 1024*1024*80;
      int[] stack = new int[tmp_size];
      int S = 3;
      int maxS = 3;
      System.nanoTime();
      // The reference value is the mean of the seed and its six face neighbours.
      init_val = (
                    V[zc][yc*w+xc]
                    +
                    V[zc][yc*w+xc-1]
                    +
                    V[zc][yc*w+xc+1]
                    +
                    V[zc][(yc-1)*w+xc]
                    +
                    V[zc][(yc+1)*w+xc]
                    +
                    V[zc-1][yc*w+xc]
                    +
                    V[zc+1][yc*w+xc]
                  ) / 7;
      System.out.println("INIT SEED VAL:"+init_val+":X:"+xc+":Y:"+yc+":Z:"+zc);
      stack[0] = zc;
      stack[1] = yc;
      stack[2] = xc;
      int marked = 0;
      if (xc >= 0 && xc < w && yc >= 0 && yc < h && zc >= 0 && zc < d) {
        int voxel = 0;
        int sf_diff = 0;
        int total_diff = 0;
        do {
          // Entries are pushed as z, y, x, so they pop in reverse
          int x = stack[--S];
          int y = stack[--S];
          int z = stack[--S];

          // Flags are stripped before the comparison, so the test uses only the 12-bit value.
          voxel = V[z][y*w+x] & IV_MAX_VALUE;
          sf_diff = voxel - init_val;

          boolean use_in_grew = false;

          if (sf_diff < 0) {
            sf_diff = -sf_diff;
            if (sf_diff < surface_diff_limit) {
              use_in_grew = true;
            }
          }
          else {
            use_in_grew = true;
          }

          if (use_in_grew) {
            // Writing the stripped value plus the cube flag replaces the queued flag. Neighbours
            // are pushed only when they carry no flag and are flagged queued as they are pushed,
            // so each voxel is processed at most once. The lower bounds are exclusive, so index
            // minz, miny or minx is never pushed.
            V[z][y*w+x] = (short)(voxel | cube_mask);
            marked++;
            if (z+1<maxz && (V[z+1][y*w+x] & tag_mask) == 0) {
              V[z+1][y*w+x] |= queued_mask;
              stack[S++] = z+1;
              stack[S++] = y;
              stack[S++] = x;
            }
            if (z-1>minz && (V[z-1][y*w+x] & tag_mask) == 0) {
              V[z-1][y*w+x] |= queued_mask;
              stack[S++] = z-1;
              stack[S++] = y;
              stack[S++] = x;
            }
            if (y+1<maxy && (V[z][(y+1)*w+x] & tag_mask) == 0) {
              V[z][(y+1)*w+x] |= queued_mask;
              stack[S++] = z;
              stack[S++] = y+1;
              stack[S++] = x;
            }
            if (y-1>miny && (V[z][(y-1)*w+x] & tag_mask) == 0) {
              V[z][(y-1)*w+x] |= queued_mask;
              stack[S++] = z;
              stack[S++] = y-1;
              stack[S++] = x;
            }
            if (x+1<maxx && (V[z][y*w+x+1] & tag_mask) == 0) {
              V[z][y*w+x+1] |= queued_mask;
              stack[S++] = z;
              stack[S++] = y;
              stack[S++] = x+1;
            }
            if (x-1>minx && (V[z][y*w+x-1] & tag_mask) == 0) {
              V[z][y*w+x-1] |= queued_mask;
              stack[S++] = z;
              stack[S++] = y;
              stack[S++] = x-1;
            }
            if (S > maxS) maxS = S;
            // One pop pushes at most 18 entries, so stopping within 64 of capacity keeps the next
            // pushes inside the array.
            if (S > tmp_size - 64) {
              System.out.println("RegionGrow:stack overflow");
              break;
            }
          }
          else {
            // Rejected voxels keep their value and gain the image flag, so no neighbour pushes
            // them again.
            V[z][y*w+x] |= image_mask;
          }
          total_diff++;
        } while (S > 0 && total_diff < max_voxels);
        if (total_diff == max_voxels) System.out.println("RegionGrow:grew all voxels?");
      }
      System.out.println("RegionGrow:maxiest stack:"+maxS+":marked:"+marked);

      // Fill holes
      int fill_minz = minz - 3;
      if (fill_minz < 0) fill_minz = 0;
      int fill_maxz = maxz + 3;
      if (fill_maxz > d) fill_maxz = d;

      // me_z is a ring of nine column counts. Each count is the number of cube-flagged voxels in a
      // 9x9 (z,y) window at one x. The pre-mask stores columns 0..4, and each x adds column x+5 (0
      // past the edge) over the oldest entry. At x=4 the ring therefore holds columns 1..9.
      int me_size = filling_path*2+1;
      int [] me_z = new int[me_size];
      int me_p = 0;

      for (int z=fill_minz; z<fill_maxz; z++) {
        int fill_minz1 = z - filling_path;
        int fill_maxz1 = z + filling_path;
        for (int y=0; y<h; y++) {
          int pin = y*w;
          int fill_miny = y - filling_path;
          int fill_maxy = y + filling_path;

          Arrays.fill(me_z, 0);
          me_p = 0;
          // Build pre-mask
          for (int ax=0; ax<filling_path+1; ax++) {
            int frames = 0;
            for (int az=fill_minz1; az<=fill_maxz1; az++) {
              if (az<0 || az>=d) continue;
              for (int ay=fill_miny; ay<=fill_maxy; ay++) {
                if(ay<0 || ay>=h) continue;
                if ((V[az][ay*w+ax] & cube_mask) != 0) {
                  frames++;
                }
              }
            }
            me_z[me_p++] = frames;
          }
          // Scan all pixels
          for (int x=0; x<w; x++) {
            // Add a coloum to mask
            int frames = 0;
            for (int az=fill_minz1; az<=fill_maxz1; az++) {
              if (az<0 || az>=d) continue;
              if (x + filling_path + 1 < w) {
                for (int ay=fill_miny; ay<=fill_maxy; ay++) {
                  if(ay<0 || ay>=h) continue;
                  if ((V[az][ay*w+x+filling_path+1] & cube_mask) != 0) {
                    frames++;
                  }
                }
              }
            }
            me_z[me_p++] = frames;
            if (me_p == me_z.length) me_p = 0;

            int total_cubes = 0;
            for (int mepx=0; mepx<me_z.length; mepx++) {
              total_cubes += me_z[mepx];
            }
            // A voxel gets the edge flag if any cube voxel lies in the nine summed columns, which
            // widens the grown region into a box neighbourhood.
            if (total_cubes > 0)
            {
              V[z][pin+x] |= edge_mask;
            }
          }
        }
        // Prints a progress dot every second slice.
        if (z%2==0) System.out.print(".");
      }
      System.out.println("!");

      for (int z=fill_minz; z<fill_maxz; z++) {
        for (int y=0; y<h; y++) {
          int pin = y*w;
          for (int x=0; x<w; x++) {
            // Edge-flagged voxels keep their value minus 2000, floored at 0 (3095 becomes 1095,
            // 1500 becomes 0); every other voxel in the range is zeroed and loses its flags.
            int p = V[z][pin+x] & IV_MAX_VALUE;
            if ((V[z][pin+x] & edge_mask) != 0){
              int psf = p - 2000;
              if (psf < 0) psf = 0;
              V[z][pin+x] = (short)psf;
            }
            else V[z][pin+x] = (short)0;
          }
        }
      }

      // Copy result back to source if we were not axis-aligned
      if (!aligned) {
        // Overwrites the source slices in place. This relies on the rotated volume having at least
        // as many slices as the source, each at least as long.
        short[][] pVol = m_ImageController.getCImage().getRawImage().getData16();
        for (int z=0; z<pVol.length; z++) {
          System.arraycopy(V[z], 0, pVol[z], 0, V[z].length);
        }
      }

      m_UI.resetView();

      // The threshold updates are queued to run after the current event, once resetView has run.
      SwingUtilities.invokeLater(
        new Runnable() {
          @Override
        public void run() {
            RayTracingPanel rtp = m_UI.m_Img3DModule.getRayTracingPanel();
            if (rtp != null) {
              rtp.setThresholdMarked(false);
            }
            // The render range is 0..1000; the kept values from the shift lie in 0..2095.
            m_ImageController.setRendThreshold(0, 1000);
            m_UI.m_RendererPanel.setThreshold(1000, true);
            m_UI.m_RendererPanel.update();
        }
         }

       );
    } catch (Exception e) {
      // The stack trace goes to standard output and the message is shown in an error dialog; the
      // dialog still closes afterwards.
      e.printStackTrace(System.out);
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error Generating Digital Cast", JOptionPane.ERROR_MESSAGE);
    } finally {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    dispose();
  }


}
