/*
 * Segments a voxel volume into three intensity classes and lets the user soften the lower classes
 * with a strength slider. segmentThread builds a histogram, copies interior voxels into a flat
 * buffer, and runs a k-means pass on each 48-voxel cube. It writes class markers into the volume,
 * relabels the classes, and caches them in classBuf so later calls skip classification.
 * calcSegResult saves slabs around the current slices and opens a dialog. Each slider or checkbox
 * change restores the slabs and reapplies calcSeg there. OK restores them and processes the whole
 * volume; Cancel only restores them.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.renderer.RayTracingPanel;

// all things segmentation
// k-means classification of the volume, with a slice preview dialog for the strength
public class FilterVolume {
	// segmentation values/state
	private static final int previewSize = 3; // preview covers 2*this slices
	/**
	 * Class averages from the last k-means block; getSegVal reads this field, and reruns reuse it.
	 */
	private int classAverages[];
	/**
	 * Cached per-voxel classes, indexed x + y*sx + z*sx*sy; set only after classification
	 * finishes, and its presence makes segmentThread skip straight to the dialog.
	 */
	private byte[] classBuf = null;
	private final int classCount = 3;

	/**
	 * Volume slices being edited, set by calcSegResult for the dialog's use and set back to null
	 * once setVisible returns.
	 */
	private short[][] rawData;
	private Frame frame;
	private VoxelCubeUI ui;
	private ImageController imageController;
	
	public FilterVolume(VoxelCubeUI ui, ImageController imageController, Frame frame) {
		classAverages = new int[classCount];
		this.frame = frame;
		this.ui = ui;
		this.imageController = imageController;
	}
	
	/**
	 * Classifies the volume on first use, then opens the strength dialog with the chosen selection
	 * mode; afterwards it clears the ray tracer's threshold marking and asks the controller to
	 * reset the data for this UI.
	 */
	public void segmentThread(int selection) {
		int sx = imageController.getSizeX(), sy = imageController.getSizeY(), sz = imageController.getSizeZ();
		int sxy = sx * sy;
		int x, y, z;
		int xend, yend, zend;
		int px, py, pz;
		int cls;
		// rawData is one array per z slice indexed x + y*sx, while averageData and classdata are
		// flat arrays indexed x + y*sx + z*sxy.
		short[][] rawData = imageController.getData();
		int steps;
		int stepsx;
		int val;
		short value;
		int highlimit;
		int maxval, minval;
		int pmaxval, pminval, ppmaxval, ppminval;
		int pixcount;
		double voxcount;
		double totalpix;
		double pix1p, pix2p, pplowlimit, ppuplimit;
		double cutoff;
		int[] histo;
		int[] contrast;
		int dist0, dist1, dist2;
		int ave0, ave1, ave2;
		int countvox;
		int zoffset0, zoffset1, zoffset2, yxzoffset;
		int pos, pos1, pos2;

		int changes, loops, lowpos;

		int[] newclassAverages;
		int classToUse;

		long classcounts[];
		long classtotals[];

		byte oldclass;
		double score0, score1, score2;
		byte[] classdata;
		short[] averageData;
		int[] incount;
		ProgressMonitor progressMonitor;

		// if previously run, use existing results to set values
		if (classBuf != null) {
			// A rerun does not reclassify. averageData is allocated here, because the final pass of
			// calcSeg writes neighbour counts into it when opendropdisplaced is set.
			calcSegResult(selection, classAverages, sz, sy, sx, sxy, rawData, new short[sx * sy * sz], classBuf);
		} else {
			// A cancel returns before classBuf is set, so the next call classifies again; blocks
			// already finished keep their marker values in rawData.
			progressMonitor = new ProgressMonitor(ui, "Filtering Volume", "Note", 0, 100);
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressMonitor.setProgress(1);

			System.out.println("VoxelCubeUI:onSegment:creating ave copy");

			averageData = new short[sx * sy * sz];

			incount = new int[3];
			classcounts = new long[3];
			classtotals = new long[3];

			classdata = new byte[sx * sy * sz];

			System.out.println("VoxelCubeUI:onSegment:calc histo");
			// Values above 4095 are counted in the last bin, so the histogram always has 4096
			// entries.
			histo = new int[4096];

			// generate histogram
			for (z = sz; --z >= 0; ) {
				for (y = sy; --y >= 0; ) {
					for (x = sx; --x >= 0; ) {
						value = rawData[z][x + y * sx];

						if (value > 4095) {
							value = 4095;
						}

						histo[value]++;
					}
				}
			}
			if (progressMonitor.isCanceled()) {
				return;
			}
			progressMonitor.setProgress(5);

			maxval = -1;
			minval = -1;
			pmaxval = -1;
			pminval = -1;
			ppmaxval = -1;
			ppminval = -1;

			// voxel count without the outer border
			voxcount = (sx - 2) * (sy - 2) * (sz - 2);
			totalpix = 0;
			pix1p = 0.01;
			pix2p = 0.99;
			pplowlimit = 0.001;
			ppuplimit = 0.999;

			// totalpix is the running fraction of voxels at or below val. For example, with
			// 1,000,000 interior voxels, pminval is the first value where more than 10,000 have
			// been counted. The divisor leaves out border voxels, so the fraction can pass 1.
			for (val = 0; val < 4096; val++) {
				if ((histo[val] > 0) && (minval < 0)) {
					minval = val;
				}
				if (histo[val] > 0) {
					maxval = val;
				}

				// divide by total count
				totalpix += histo[val] / voxcount;

				if ((totalpix > pix1p) && (pminval < 0)) {
					pminval = val;
				}
				if ((totalpix >= pix2p) && (pmaxval < 0)) {
					pmaxval = val;
				}
				if ((totalpix > pplowlimit) && (ppminval < 0)) {
					ppminval = val;
				}
				if ((totalpix >= ppuplimit) && (ppmaxval < 0)) {
					ppmaxval = val;
				}
			}

			System.out.println("VoxelCubeUI:onSegment:rawmin:" + minval + ":ppmin:" + ppminval + ":pmin:" + pminval + ":rawmax:" + maxval + ":ppmax:" + ppmaxval + ":pmax:" + pmaxval);

			// normalise values
			contrast = new int[4096];

			// Scale that maps the 99th-percentile value to 4095; e.g. pmaxval 2047 gives about
			// 2.0005.
			cutoff = (4095 / (double)pmaxval);

			// linear stretching
			for (val = 0; val < 4096; val++) {
				pixcount = (int)(val * cutoff);

				if (pixcount > 4095) {
					pixcount = 4095;
				}

				contrast[val] = pixcount;
			}

			// copy interior voxels

			for (z = 1; z < sz - 1; z++) {
				// Border voxels of averageData stay 0, so the classifier treats them as
				// background.
				for (y = 1; y < sy - 1; y++) {
					for (x = 1; x < sx - 1; x++) {
						averageData[x + y * sx + z * sxy] = rawData[z][x + y * sx];
					}
				}
			}
			System.out.println("VoxelCubeUI:onSegment:ave blur done");
			if (progressMonitor.isCanceled()) {
				return;
			}
			progressMonitor.setProgress(10);

			// create initial averages
			stepsx = (pmaxval - pminval) / 2;

			// The block loop resets each class average to fixed starting values, so these
			// percentile-based values stay only when no block fits the volume.
			lowpos = ppminval;
			lowpos += (int)(30 / cutoff);

			for (x = 0; x < classCount; x++) {
				classAverages[x] = (int)(lowpos * cutoff);

				lowpos += stepsx;
			}

			// top class from the upper percentile
			classAverages[classCount - 1] = (int)((pmaxval - 1) * cutoff);

			newclassAverages = new int[classAverages.length];
			for (x = 0; x < classAverages.length; x++) {
				newclassAverages[x] = classAverages[x];
			}

			loops = 1;
			changes = 0;
			maxval = 0;

			// Blocks start at 2 and step by 50 but cover 48 voxels each (z up to zend-1), and a
			// block is taken only while z+50 < sz-1; for sz = 120 the blocks cover z 2..49 and
			// 52..99.
			steps = 50;

			// classify block by block
			for (z = 2; z + steps < sz - 1; z += steps) {
				zend = z + steps - 2;

				for (y = 2; y + steps < sy - 1; y += steps) {
					yend = y + steps - 2;

					for (x = 2; x + steps < sx - 1; x += steps) {
						xend = x + steps - 2;

						changes = 0;
						loops = 0;

						// Each block restarts from the same three averages, so its clusters do not
						// depend on earlier blocks.
						classAverages[0] = 500;
						classAverages[1] = 900;
						classAverages[2] = 1100;

						// search for clusters
						countvox = 0;

						// One k-means pass per iteration: assign each non-zero voxel to the
						// nearest average, then set each average to the mean of its members.
						do {
							System.out.print("VoxelCubeUI:onSegment:changes:" + changes + ":classaves:");
							for (val = 0; val < classCount; val++) {
								System.out.print(classAverages[val] + ":");

								classtotals[val] = 0;
								classcounts[val] = 0;
							}
							System.out.println(".");
							changes = 0;

							// average colour for each class
							ave0 = classAverages[0];
							ave1 = classAverages[1];
							ave2 = classAverages[2];

							for (pz = z; pz < zend; pz++) {
								zoffset1 = pz * sxy;
								zoffset0 = zoffset1 - sxy;
								zoffset2 = zoffset1 + sxy;

								for (py = y; py < yend; py++) {
									yxzoffset = (py * sx) + zoffset1;

									for (px = x; px < xend; px++) {
										value = averageData[px + yxzoffset];

										// Zero voxels are labelled 0 and left out of the class
										// means and change count.
										if (value == 0) {
											// background
											classdata[px + yxzoffset] = 0;
										} else {
											countvox++;

											oldclass = classdata[px + yxzoffset];

											dist0 = ave0 - value;
											dist1 = ave1 - value;
											dist2 = ave2 - value;

											if (dist0 < 0) {
												dist0 = -dist0;
											}
											if (dist1 < 0) {
												dist1 = -dist1;
											}
											if (dist2 < 0) {
												dist2 = -dist2;
											}

											classToUse = 0;

											// after 100 loops, count opposite
											// neighbour pairs in each class
											if (loops > 100) {
												// For each class, counts how many of nine opposite
												// neighbour pairs through this voxel both lie in
												// that class: three in the xy plane and six spanning
												// the slices above and below. Neighbour indices stay
												// in range because blocks start at 2.
												for (cls = 0; cls < 3; cls++) {
													incount[cls] = 0;
													// within xy plane
													if ((classdata[px + 1 + yxzoffset] == cls) && (classdata[px - 1 + yxzoffset] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px + 1 + (py + 1) * sx + zoffset1] == cls) && (classdata[px - 1 + (py - 1) * sx + zoffset1] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px - 1 + (py + 1) * sx + zoffset1] == cls) && (classdata[px + 1 + (py - 1) * sx + zoffset1] == cls)) {
														incount[cls]++;
													}
													// vertical across layers
													if ((classdata[px + (py + 1) * sx + zoffset1] == cls) && (classdata[px + (py - 1) * sx + zoffset1] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px + (py + 1) * sx + zoffset2] == cls) && (classdata[px + (py - 1) * sx + zoffset0] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px + (py - 1) * sx + zoffset2] == cls) && (classdata[px + (py + 1) * sx + zoffset0] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px + py * sx + zoffset0] == cls) && (classdata[px + py * sx + zoffset2] == cls)) {
														incount[cls]++;
													}
													// xz diagonals
													if ((classdata[px + 1 + py * sx + zoffset2] == cls) && (classdata[px - 1 + py * sx + zoffset0] == cls)) {
														incount[cls]++;
													}
													if ((classdata[px - 1 + py * sx + zoffset2] == cls) && (classdata[px + 1 + py * sx + zoffset0] == cls)) {
														incount[cls]++;
													}
												}
											}

											// score by distance to each class
											// average, normalised to 100
											score0 = 100 - ((dist0 * 100) / (double)4095);
											score1 = 100 - ((dist1 * 100) / (double)4095);
											score2 = 100 - ((dist2 * 100) / (double)4095);

											// After 100 passes each matching pair adds 9 points,
											// so a voxel surrounded by one class is drawn toward
											// it.
											if (loops > 100) {
												// adjust by counters
												score0 += (incount[0] * 3 * 3);
												score1 += (incount[1] * 3 * 3);
												score2 += (incount[2] * 3 * 3);
											}

											// Only a strict maximum wins; on any tie classToUse
											// stays 0. Example: value 700 with averages 500, 900,
											// 1100 gives distances 200, 200, 400, so scores 0 and
											// 1 tie and class 0 is used.
											if ((score0 > score1) && (score0 > score2)) {
												classToUse = 0;
											}
											if ((score1 > score0) && (score1 > score2)) {
												classToUse = 1;
											}
											if ((score2 > score0) && (score2 > score1)) {
												classToUse = 2;
											}

											// Sums for the new means are taken from this pass's
											// assignment.
											classcounts[classToUse] += 1;
											classtotals[classToUse] += value;

											if (oldclass != classToUse) {
												changes++;

												classdata[px + yxzoffset] = (byte)classToUse;
											}
										}
									}
								}
							}

							// A class with no members keeps its previous average.
							for (val = 0; val < classCount; val++) {
								if (classcounts[val] > 0) {
									classAverages[val] = (int)(classtotals[val] / classcounts[val]);
								}
							}

							// Iteration goes on while more than 50 voxels changed, for at least 5
							// passes, and past that only while over 5000 change, up to 200 passes;
							// e.g. 3000 changes on pass 6 ends the block.
							loops++;

							// countvox is not reset between passes, so this break fires only when
							// the first pass finds no non-zero voxel.
							if (countvox == 0) {
								break;
							}
							if (progressMonitor.isCanceled()) {
								return;
							}
						} while ((changes > 50) && ((loops < 5) || ((changes > 5000) && (loops < 200))));

						progressMonitor.setNote("ZOFF:" + z + "/" + sz);

						// The block's voxels in rawData are replaced by class markers: 2000 for
						// class 2, 1000 for class 1, and 1 for class 0 (background voxels
						// included).
						for (pz = z; pz < zend; pz++) {
							for (py = y; py < yend; py++) {
								pos = (py * sx) + (pz * sxy);
								pos1 = (py * sx);

								for (px = x; px < xend; px++) {
									classToUse = classdata[px + pos];

									if (classToUse == 2) {
										rawData[pz][px + pos1] = (short)2000;
									}
									if (classToUse == 1) {
										rawData[pz][px + pos1] = (short)(1000);
									}
									if (classToUse == 0) {
										rawData[pz][px + pos1] = 1;
									}
								}
							}
						}

						System.out.println("k-means Done.");
					}
				}
			}
			// Cached so later calls reuse this classification.
			classBuf = classdata;

			progressMonitor.setProgress(100);

			val = (classAverages[1] - classAverages[0]) / 2;

			highlimit = classAverages[0] + val;

			// mark voxels labelled 2000 as class 2, all others as class 0
			for (z = 0; z < sz - 0; z++) {
				for (y = 0; y < sy - 0; y++) {
					pos = y * sx;
					pos2 = (y * sx) + (z * sxy);

					for (x = 0; x < sx - 0; x++) {
						// Marker 1000 for class 1 becomes class 0 here, so classdata holds only 0
						// and 2. Any voxel whose value equals 2000 counts as class 2, including
						// voxels outside the blocks.
						value = rawData[z][x + pos];

						if (value == 2000) {
							classdata[x + pos2] = 2;
						} else {
							classdata[x + pos2] = 0;
						}
					}
				}
			}

			// averageData still holds the interior copy; calcSeg may overwrite it with neighbour
			// counts.
			calcSegResult(selection, classAverages, sz, sy, sx, sxy, rawData, averageData, classdata);
		}
		
		// Reached after both the rerun and the first-run paths.
		RayTracingPanel rayTracingPanel = ui.m_Img3DModule.getRayTracingPanel();
		if (rayTracingPanel != null) {
			rayTracingPanel.setThresholdMarked(false);
		}
		ui.getController().resetData(ui.getUIKey());
	}
	
	/**
	 * Publishes rawData to the field so the local dialog class can edit it, shows the dialog, and
	 * clears the field when setVisible returns.
	 */
	private void calcSegResult(int selection, 
			int[] classAverages,
			int sz, int sy, int sx, int sxy, 
			short[][] rawData, short[] averageData, byte[] classdata) {
		this.rawData = rawData;
		
		// Holds the current strength and mode and a saved copy of three slabs around the displayed
		// slices, so previews can be undone.
		class StrengthDialog extends RxDialog
		{
			int strength = 10, xslice, yslice, zslice;
			short[] zbuf, ybuf, xbuf;
			JLabel strval;
			boolean opendropdisplaced = false;

			public StrengthDialog(Frame frame)
			{
				super(frame, "Set Strength", true, true);

				// The disconnected-voxel option only exists for mode 4, so opendropdisplaced can
				// only become true in that mode.
				if (selection == 4)
				{
					JCheckBox dropdisplaced = new JCheckBox("Remove Disconnected Voxels");
					dropdisplaced.addActionListener(new ActionListener() 
					{
						public void actionPerformed(ActionEvent e) 
						{
							opendropdisplaced = dropdisplaced.isSelected();
							preview();
						}
					});
					add(dropdisplaced);
				}

				// Strength 1 is labelled Off and 20 Full; each change reruns the preview.
				JSlider strength = new JSlider(JSlider.HORIZONTAL, 1, 20, this.strength);

				strength.setAlignmentX(Component.LEFT_ALIGNMENT);
				strength.setAlignmentY(Component.TOP_ALIGNMENT);
				strength.addChangeListener(new ChangeListener() 
				{
					public void stateChanged(ChangeEvent evt)
					{
						StrengthDialog.this.strength = strength.getValue();

						strval.setText("" + StrengthDialog.this.strength);
						preview();
					}
				});
				add(strength);

				JPanel panel = PanelFactory.createEmptyPanel(0);
				panel.add(new JLabel("Off"));
				panel.add(Box.createHorizontalGlue());
				strval = new JLabel("" + this.strength);
				panel.add(strval);
				panel.add(Box.createHorizontalGlue());
				panel.add(new JLabel("Full"));
				add(panel);

				addOkCancelPanel();
				pack();

				// Each buffer holds a slab 2*previewSize = 6 voxels thick across the full extent
				// of the other two axes.
				zbuf = new short[sy * sx * previewSize * 2];
				ybuf = new short[sz * sx * previewSize * 2];
				xbuf = new short[sy * sz * previewSize * 2];
				
				int z, x, y, off;
				// The view is reset before the slice positions are read, so the slabs match what
				// is displayed.
				ui.getOrientation().resetView(true);
				xslice = ui.getSlice(CubeOrientation.DIR_X);
				yslice = ui.getSlice(CubeOrientation.DIR_Y);
				zslice = ui.getSlice(CubeOrientation.DIR_Z);

				// The slice is clamped so the slab starts at index 0 or above and ends inside the
				// volume.
				if (xslice < previewSize) {
					// Example: with sx = 100 and xslice 99, xslice becomes 97, so the slab covers
					// x 94..99.
					xslice = previewSize;
				}
				if (yslice < previewSize) {
					yslice = previewSize;
				}
				if (zslice < previewSize) {
					zslice = previewSize;
				}
				if (xslice > sx - previewSize) {
					xslice = sx - previewSize;
				}
				if (yslice > sy - previewSize) {
					yslice = sy - previewSize;
				}
				if (zslice > sz - previewSize) {
					zslice = sz - previewSize;
				}

				off = 0;

				// The copy order (z, then y, then the six x offsets) must match revert and the
				// preview loops exactly.
				for (z = 0; z < sz; z++)
					for (y = 0; y < sy; y++)
						for (x = -previewSize; x < previewSize; x++)
							xbuf[off++] = FilterVolume.this.rawData[z][xslice + x + (y * sx)];

				off = 0;

				for (z = 0; z < sz; z++)
					for (y = -previewSize; y < previewSize; y++)
						for (x = 0; x < sx; x++)
							ybuf[off++] = FilterVolume.this.rawData[z][x + (yslice + y) * sx];

				off = 0;

				for (z = -previewSize; z < previewSize; z++)
					for (y = 0; y < sy; y++)
						for (x = 0; x < sx; x++)
							zbuf[off++] = FilterVolume.this.rawData[zslice + z][x + y * sx];

				System.out.println("xsl:" + xslice + ":ysl:" + yslice + ":zsl:" + zslice);
				preview();
			}

			/**
			 * Restores the slabs first so the full pass starts from unpreviewed values.
			 */
			public void onOK()
			{
				calc();
				setVisible(false);
			}

			/**
			 * Undoes any preview; voxels outside the slabs were never touched.
			 */
			public void onCancel()
			{
				revert();
				setVisible(false);
			}

			protected int getHelpCode()
			{
				return 0;
			}

			/**
			 * Writes the saved slabs back in the order they were captured; overlapping voxels get
			 * the same original value from each buffer.
			 */
			private void revert()
			{
				int x, y, z, off;

				off = 0;

				for (z = 0; z < sz; z++)
					for (y = 0; y < sy; y++)
						for (x = -previewSize; x < previewSize; x++)
							FilterVolume.this.rawData[z][xslice + x + (y * sx)] = xbuf[off++];

				off = 0;

				for (z = 0; z < sz; z++)
					for (y = -previewSize; y < previewSize; y++)
						for (x = 0; x < sx; x++)
							FilterVolume.this.rawData[z][x + (yslice + y) * sx] = ybuf[off++];

				off = 0;

				for (z = -previewSize; z < previewSize; z++)
					for (y = 0; y < sy; y++)
						for (x = 0; x < sx; x++)
							FilterVolume.this.rawData[zslice + z][x + y * sx] = zbuf[off++];
			}

			/**
			 * Restores first so repeated previews do not stack their effects.
			 */
			private void preview()
			{
				System.out.println("preview");

				revert();
				calcSeg(selection, classAverages, sz, sy, sx, sxy, FilterVolume.this.rawData, averageData, classdata, xslice, yslice, zslice, strength, opendropdisplaced);
			}
			
			/**
			 * Slice values of -1 select calcSeg's whole-volume pass.
			 */
			private void calc()
			{
				System.out.println("calc");

				revert();
				calcSeg(selection, classAverages, sz, sy, sx, sxy, FilterVolume.this.rawData, averageData, classdata, -1, -1, -1, strength, opendropdisplaced);
			}
		}

		StrengthDialog dlg = new StrengthDialog(frame);

		dlg.setVisible(true);

		// Cleared only after setVisible returns.
		this.rawData = null;
	}
	
	/**
	 * Applies getSegVal to rawData, either inside the three preview slabs (xslice >= 0) or over
	 * the whole volume. When opendropdisplaced is set, it also zeroes voxels with no class-2
	 * neighbour.
	 */
	private void calcSeg(int selection, int[] classAverages, int sz, int sy, int sx, int sxy, short[][] rawData, short averageData[], byte[] classdata, int xslice, int yslice, int zslice, int strength, boolean opendropdisplaced) {
		System.out.println("calcSeg:xsl:" + xslice + ":ysl:" + yslice + ":zsl:" + zslice);

		int z, x, y, pos, val;
		// Half the gap between the two upper class averages; e.g. 1100 and 900 give 100. getSegVal
		// divides by it.
		int caveavg = (classAverages[2] - classAverages[1]) / 2;

		if (xslice >= 0) // preview?
		{
			int off, voxpos;

			for (z = 0; z < sz; z++)
				if (z != zslice)
					for (y = 0; y < sy; y++)
						if (y != yslice)
						{
							// In the x slab, voxels in the zslice plane or on the yslice row are
							// skipped.
							pos = y * sx;

							for (x = -previewSize; x < previewSize; x++)
							{
								voxpos = xslice + x + pos;
								rawData[z][voxpos] = getSegVal(selection, classdata[voxpos + (z * sxy)], rawData[z][voxpos], caveavg, strength);

								// Counts ten neighbours in class 2: left, right, three in the row
								// above, three in the row below, and the voxels directly above and
								// below in z. The z range check keeps the cross-slice reads inside
								// classdata.
								if (selection == 4 && opendropdisplaced && z > 0 && z < sz - 1)
								{
									// count neighbours in class 2
									off = 0;

									if (classdata[voxpos - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos - sx + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sx + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sxy + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sxy + (z * sxy)] == 2)
									{
										off++;
									}

									// no class 2 neighbours: hide the voxel
									if (off == 0)
									{
										rawData[z][voxpos] = 0;
									}
								}
							}
						}

			// In the y slab, voxels in the zslice plane or at the xslice column are skipped.
			for (z = 0; z < sz; z++)
				if (z != zslice)
					for (y = -previewSize; y < previewSize; y++)
					{
						pos = (yslice + y) * sx;

						for (x = 0; x < sx; x++)
							if (x != xslice)
							{
								voxpos = x + pos;
								rawData[z][voxpos] = getSegVal(selection, classdata[voxpos + (z * sxy)], rawData[z][voxpos], caveavg, strength);

								if (selection == 4 && opendropdisplaced && z > 0 && z < sz - 1)
								{
									// count neighbours in class 2
									off = 0;

									if (classdata[voxpos - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos - sx + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sx + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx - 1 + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx + 1 + (z * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sxy + (z * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sxy + (z * sxy)] == 2)
									{
										off++;
									}

									// no class 2 neighbours: hide the voxel
									if (off == 0)
									{
										rawData[z][voxpos] = 0;
									}
								}
							}
					}

			// In the z slab, voxels on the yslice row or at the xslice column are skipped.
			for (z = -previewSize; z < previewSize; z++)
			{
				for (y = 0; y < sy; y++)
				{
					if (y != yslice)
					{
						pos = y * sx;

						for (x = 0; x < sx; x++)
							if (x != xslice)
							{
								voxpos = x + pos;
								rawData[zslice + z][voxpos] = getSegVal(selection, classdata[voxpos + ((z + zslice) * sxy)], rawData[zslice + z][voxpos], caveavg, strength);

								if (selection == 4 && opendropdisplaced && zslice + z > 0 && zslice + z < sz - 1)
								{
									// count neighbours in class 2
									off = 0;

									if (classdata[voxpos - 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos - sx + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx - 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sx + 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sx + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx - 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos + sx + 1 + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}

									if (classdata[voxpos + sxy + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}
									if (classdata[voxpos - sxy + ((zslice + z) * sxy)] == 2)
									{
										off++;
									}

									// no class 2 neighbours: hide the voxel
									if (off == 0)
									{
										rawData[zslice + z][voxpos] = 0;
									}
								}
							}
					}
				}
			}

			return;
		}

		// clear the outer border
		for (z = 0; z < sy; z++)
			for (x = 0; x < sx; x++)
			{
				// The loop variable z runs over rows here, zeroing the first and last slices.
				rawData[sz - 1][x + z * sx] = 0;
				rawData[0][x + z * sx] = 0;
			}

		// Zeroes the y and x border faces of the inner slices while the interior is processed.
		for (z = 1; z < sz - 1; z++)
		{
			for (x = 0; x < sx; x++)
			{
				rawData[z][x] = 0;
				rawData[z][x + (sy - 1) * sx] = 0;
			}

			for (y = 1; y < sy - 1; y++)
			{
				rawData[z][0 + y * sx] = 0;
				rawData[z][sx - 1 + y * sx] = 0;

				for (x = 1; x < sx - 1; x++)
				{
					pos = x + y * sx;
					val = classdata[pos + (z * sxy)];

					rawData[z][pos] = getSegVal(selection, val, rawData[z][pos], caveavg, strength);

					// Unlike the preview, the full pass stores the count in averageData,
					// overwriting its intensities, and zeroes voxels in a separate pass below.
					if (selection == 4 && opendropdisplaced)
					{
						// count neighbours in class 2
						val = 0;

						if (classdata[pos - 1 + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos + 1 + (z * sxy)] == 2)
						{
							val++;
						}

						if (classdata[pos - sx + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos - sx - 1 + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos - sx + 1 + (z * sxy)] == 2)
						{
							val++;
						}

						if (classdata[pos + sx + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos + sx - 1 + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos + sx + 1 + (z * sxy)] == 2)
						{
							val++;
						}

						if (classdata[pos + sxy + (z * sxy)] == 2)
						{
							val++;
						}
						if (classdata[pos - sxy + (z * sxy)] == 2)
						{
							val++;
						}

						pos = x + y * sx;

						// neighbour count for the second pass
						averageData[pos + (z * sxy)] = (short)val;
					}
				}
			}
		}

		// Reads counts for interior voxels only, which the loop above wrote when mode 4 and the
		// option are set.
		if (opendropdisplaced)
		{
			// hide voxels without class 2 neighbours
			int odisps = 0;

			for (z = 1; z < sz - 1; z++)
				for (y = 1; y < sy - 1; y++)
					for (x = 1; x < sx - 1; x++)
					{
						if ((averageData[x + (y * sx) + z * sxy]) == 0)
						{
							rawData[z][x + (y * sx)] = 0;
							odisps++;
						}
					}
			System.out.println("drops:" + odisps);
		}
	}

	/**
	 * Returns the new value for one voxel given its class val and current value. Only classes 0
	 * and 1 with strength above 1 change; class 2 and strength 1 return current unchanged.
	 */
	private short getSegVal(int selection, int val, int current, int caveavg, int strength)
	{
		switch (selection)
		{
			case 4:
			{
				// Mode 4 darkens low classes: strength 20 gives 0, and values above the class-1
				// average are scaled by how far they lie toward class 2.
				if ((val == 0) || (val == 1))
				{
					if (strength > 1)
					{
						if (strength >= 20)
						{
							return 0;
						}

						// preval in per mille of caveavg; e.g. class-1 average 900, caveavg 100,
						// current 950 gives 500. At 1000 or more the value is left unchanged.
						int preval = current - classAverages[1];

						if (preval > 0)
						{
							preval = (1000 * preval) / caveavg;

							if (preval < 1000)
							{
								preval = (preval * current) / 1000;

								int off = 0;

								if (strength >= 10)
								{
									off = (preval * (20 - strength)) / 10;
								}
								else
								{
									int scale = strength - 1;

									// Example: preval 475 (500 * 950 / 1000), current 950,
									// strength 5 gives (950*6 + 475*4) / 10 = 760; at strength 10
									// the branch above gives 475.
									off = ((current * (11 - strength)) + (preval * scale)) / 10;
								}

								return (short)off;
							}
						}
						else
						{
							if (strength >= 10)
							{
								return (short)0;
							}

							// Values at or below the class-1 average fade linearly; e.g. 850 at
							// strength 5 gives 510.
							return (short)((current * (11 - strength)) / 10);
						}
					}
				}
				break;
			}
			default:
			{
				// Other modes pull the value toward its class average, then ease back toward
				// current for values between the class-1 average and caveavg above it.
				if ((val == 0) || (val == 1))
				{
					if (strength > 1)
					{
						int scale = strength - 1;
						// Example: current 700, class-0 average 500, strength 10 gives (700*11 +
						// 500*9) / 20 = 610.
						int off = ((current * (21 - strength)) + (classAverages[val] * scale)) / 20;

						int preval = current - classAverages[1];

						if (preval > 0)
						{
							preval = (1000 * preval) / caveavg;

							if (preval < 1000)
							{
								// Per-mille blend: preval 500 gives the mean of off and current;
								// at 1000 or more current is kept.
								off = (((1000 - preval) * off) + (preval * current)) / 1000;
							}
							else
							{
								off = current;
							}
						}

						return (short)off;
					}
				}
				break;
			}
		}
		// Also reached when mode 4 finds preval at or above 1000.
		return (short)current;
	}
}
