package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.surfacescan.ProFaceImageControl;
import sellemex.types.CImage;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.typesg.Overlay;

public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

	/**
	 * this component basicly holds all Java3D objects and attributes for the
	 * 3D-View <br>
	 * it is basicly the controller part for the 3dview model
	 */

	boolean debug = false;
	/**
	 * the currently selected module interaction
	 */
	String m_SelectedModule = null;

	Volume m_Volume;

	// ***********************************************************
	// Main Switches
	// ***********************************************************

	/**
	 * this Switch holds the coordinate system geometry and is switched on/off
	 */
	Switch coordSwitch;

	/**
	 * holds the surrounding box and is switched on/off
	 */
	Switch voiBoxSwitch;

	/**
	 * this switch holds the implant
	 */
	RxSwitch m_ImplantSwitch;

	/**
	 * explorer plane Switch
	 */
	Switch m_ExplorerPlaneSwitchX, m_ExplorerPlaneSwitchY,
			m_ExplorerPlaneSwitchZ;

	/**
	 * compare plane Switch
	 */
	Switch m_ComparePlaneSwitch;

	/**
	 * panoramic Switch
	 */
	Switch m_PanoramicPlaneSwitch;

	/**
	 * tmj plane Switch
	 */
	Switch m_TMJPlaneSwitch;

	/**
	 * this switch hold the current measurements
	 */
	RxSwitch m_MeasurementSwitch;

	/**
	 * this switch hold the nerve tracing
	 */
	RxSwitch m_NerveSwitch;

	Switch m_OverlaySwitch;

	/**
	 * switch to render surface and transparency segmentation objects
	 */
	RxSwitch m_RegionSwitch;

	/**
	 * switch that holds the io jaw scans
	 */
	RxSwitch m_IOScanSwitch;

	/**
	 * switch that holds the teeth shapes
	 */
	RxSwitch m_ToothSwitch;

	/**
	 * switch that holds the jaws
	 */
	RxSwitch m_JawsSwitch;

	/**
	 * switch that holds user markers
	 */
	RxSwitch m_MarkerSwitch;

	/**
	 * switch showing the jaw tracking spheres
	 */
	RxSwitch m_JawTrackingSphereSwitch;

	/**
	 * Planar rendered in the panoramic / cross sectional mandible trace
	 * objects.
	 */
	PlanarShape m_SagittalPlane;

	/* 
	 * ******************************************************************
	 * boolean flags that are used for visibility toggling
	 * ******************************************************************
	 */

	/**
	 * controle visibility of the xyz planes
	 */
	public boolean m_ShowXPlane = false;
	public boolean m_ShowYPlane = false;
	public boolean m_ShowZPlane = false;

	/**
	 * controle visibility of the compare planes
	 */
	public boolean m_ShowCXPlane = false;
	public boolean m_ShowCYPlane = false;
	public boolean m_ShowCZPlane = false;


	/**
	 * controle visibility of the slice plane in the dicom scout image
	 * (panorama)
	 */
	public boolean m_ShowSagittalPlane = false;
	public boolean m_ShowAxialPAPlane = false;
	public boolean m_ShowAxialCAPlane = false;
	public boolean m_ShowPanoramicPlane = false;
	public boolean m_ShowCrossSecPlane = false;



	/**
	 * controle boolean flags for the mandible trace
	 */
	public boolean m_ShowTAPlane = false;
	public boolean m_ShowPARPlane = false;
	public boolean m_ShowPALPlane = false;
	public boolean m_ShowCRPlane = false;
	public boolean m_ShowCLPlane = false;

	/**
	 * helper Attributes that switches the Coord System on or off
	 */
	ToggleAttr coordSysAttr;

	/**
	 * helper Attributes that switches the VOI Box on or off
	 */
	ToggleAttr voiBoxAttr;

	/**
	 * boolean controling measurement visibility
	 */
	private boolean m_ShowMeasurements;

	/**
	 * boolean to control visibility of nerves.
	 */
	private boolean m_ShowNerves;

	/**
	 * boolean controlling visibility of implants
	 */
	private boolean m_ShowImplants;

	/**
	 * hashtable storing the nerve shapes.
	 */
	Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<>();


	/**
	 * holds the value of the last displayed volume
	 */
	int m_CubeVoxelSize;

	double m_CubePixelSize;

	boolean restorePending;

	private boolean m_IsCephDialog = false;
	
	public void add3DPhotoOverlay(Overlay overlay, byte[] faceX3DImage,
			byte[] gridInformation, ImageController imageController) {
		// 1 create proface image
		ProFaceImage pfImage;
		ProFaceImageReader pfReader = new ProFaceImageReader(faceX3DImage);
		pfImage = pfReader.getProFaceImage();
		CImage cimg = null;
		// cimg is read below without a null check whenever the appearance has polygon attributes,
		// which createAppearance always sets.
		cimg = imageController.getProFaceCImage(overlay);

		if (gridInformation != null) {
			boolean[] disabledTriangleArray = ProFaceImageReader
					.getDisabledTriangleArray(pfImage.getGridWidth(),
							pfImage.getGridHeight(), gridInformation);
			// mark the triangles given by the grid information as disabled
			if (disabledTriangleArray != null) {
				pfImage.setDisabledTriangleArray(disabledTriangleArray);
			}
		}

		// get geometry info and add to branch group...
		GeometryInfo gi = pfImage.createGeometryInfo(true, null);
		Color cl = new Color(overlay.getColor());
		// Black is removed from the texture before createAppearance copies it into the Java3D
		// image, so the order matters.
		pfImage.removeAllBlackFromTexture();
		Appearance app = createAppearance(cl.getRed() / 255f,
				cl.getGreen() / 255f, cl.getBlue() / 255f,
				(float) overlay.getTransparency(), pfImage.getTexture());

		// The texture path of createAppearance leaves back face normal flipping on; it is turned
		// off here for the 3D photo surface, with back faces still culled.
		if (app != null && app.getPolygonAttributes() != null) {
			app.getPolygonAttributes().setBackFaceNormalFlip(false);
			app.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_BACK);

			// test if video texture images where manipulated and update texture
			// image of appearance
			int x = 0, y = 0, z = 0;
			int update = 0;

			// Attributes 730 and 731 count as changes only when positive, while 732 counts when it
			// is nonzero, so a negative value there still triggers the texture update.
			if (cimg.getIntAttrib(730) != -1) {
				x = (int) (cimg.getIntAttrib(730));
				if (x > 0) {
					update++;
				}
			}

			if (cimg.getIntAttrib(731) != -1) {
				y = (int) (cimg.getIntAttrib(731));
				if (y > 0) {
					update++;
				}
			}

			if (cimg.getIntAttrib(732) != -1) {
				z = (int) (cimg.getIntAttrib(732));
				if (z != 0) {
					update++;
				}
			}
			if (update != 0) {
				Texture2D texture = (Texture2D) app.getTexture();
				BufferedImage target = pfImage.getTexture();
				ProFaceImageControl pfICont = new ProFaceImageControl();

				if (pfICont != null) {

					pfICont.setFields(texture, app, target);
					// The single-argument call with z is made before the two-argument call with x
					// and y; the inline notes mark them as offset and zoom.
					pfICont.updateImage(z);// update offset
					pfICont.updateImage(x, y);// update zoom x and y
				}
			}
		}

		Shape3D s = new Shape3D(gi.getGeometryArray(), app);
		s.setCapability(15);
		s.setCapability(19);
		s.setCapability(13);
		s.setCapability(12);
		s.setUserData(overlay);
		// In the ceph dialog the overlay object is set fully transparent only after the appearance
		// was built from its previous transparency, so the rendered shape keeps the old value.
		if (m_IsCephDialog)
			overlay.setTransparency(1.0);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(17);
		bg.setCapability(15);
		bg.setCapability(19);
		TransformGroup tg1 = new TransformGroup();
		tg1.setCapability(17);
		tg1.setCapability(18);
		tg1.addChild(s);
		Transform3D tf = new Transform3D();
		// The Euler rotation and translation are applied about the cube center: half the voxel
		// count times the pixel size, e.g. 512 voxels at 0.2 gives 51.2 added to each axis;
		// updateOverlay repeats the same formula, so both must change together.
		double correction = (m_CubeVoxelSize / 2.0) * m_CubePixelSize;
		tf.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(),
				overlay.getRotZ()));
		tf.setTranslation(new Vector3d(overlay.getX() + correction, overlay
				.getY() + correction, overlay.getZ() + correction));
		tg1.setTransform(tf);
		bg.addChild(tg1);
		bg.compile();

		m_OverlaySwitch.addChild(bg);
		// adjust chidmask
		int index = m_OverlaySwitch.indexOfChild(bg);
		BitSet mask = m_OverlaySwitch.getChildMask();
		// An overlay is only shown when its enabled state is 3; any other value adds it hidden,
		// and hasNoChildrenToDraw uses the same test for surface scans.
		mask.set(index, (overlay.getEnabled() == 3));
		m_OverlaySwitch.setChildMask(mask);

	}

	/**
	 * Each overlay child is expected to be a BranchGroup holding a TransformGroup holding a
	 * Shape3D whose user data is the Overlay, as built by add3DPhotoOverlay; children of any other
	 * form are skipped.
	 */
	public ArrayList<Overlay> getRenderedOverlays() {
		ArrayList<Overlay> list = new ArrayList<>();
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							list.add(o);
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * gets all Overlays that have type 1 and are rendered in the canvas. 
	 */
	public LinkedList<Overlay> getSurfaceScanOverlays() {
		LinkedList<Overlay> list = new LinkedList<>();
		
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getType() == 1) {
								list.add(o); 
							}
							
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Turns on every BranchGroup child regardless of its overlay's enabled state.
	 */
	public void setOverlaysVisible() {
		BranchGroup bg;
		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			bg = null;
			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				int idx = m_OverlaySwitch.indexOfChild(bg);
				mask.set(idx);
				m_OverlaySwitch.setChildMask(mask);
			}
		}
	}

	/**
	 * Returns true as soon as any overlay of any type has this image id.
	 */
	public boolean findOverlayInSwitch(int pfImageID) {
		boolean found = false;
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == pfImageID) {
								found = true;
								return found;
							}
						}
					}

				}
			}
		}
		return found;
	}

	/**
	 * Sets every overlay with this image id shown or hidden, whatever its type, without changing
	 * its enabled state.
	 */
	public void updateOverlaySwitches(int pfImageID, boolean renderAgain) {
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == pfImageID) {
								int idx = m_OverlaySwitch.indexOfChild(bg);
								mask.set(idx, renderAgain);
								m_OverlaySwitch.setChildMask(mask);
							}

						}
					}

				}
			}
		}
	}

	public void updateOverlay(Overlay updateOverlay) {
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		int type = 2;
		BitSet mask = m_OverlaySwitch.getChildMask();

		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							// Only the first overlay with a matching image id is updated; the
							// method returns right after it.
							if (o.getPfImageID() == updateOverlay
									.getPfImageID()) {

								int index = m_OverlaySwitch.indexOfChild(bg);
								if (sh3d.getParent() instanceof TransformGroup) {
									tg = (TransformGroup) sh3d.getParent();
									Transform3D tf = new Transform3D();
									tf.setEuler(new Vector3d(updateOverlay
											.getRotX(), updateOverlay.getRotY(),
											updateOverlay.getRotZ()));
									double correction = (m_CubeVoxelSize / 2.0)
											* m_CubePixelSize;
									tf.setTranslation(new Vector3d(updateOverlay
											.getX() + correction, updateOverlay
											.getY() + correction, updateOverlay
											.getZ() + correction));
									tg.setTransform(tf);
								}
								o.setEnabled(updateOverlay.getEnabled());

								// update appearance
								Color cl = new Color(updateOverlay.getColor());
								// The stored overlay takes the new color and transparency, and the
								// Java3D attributes are updated in place through the write
								// capabilities set in createAppearance.
								o.setColor(updateOverlay.getColor());
								String path = updateOverlay.getTexturePath();
								if (path != null && path.length() >= 2)
									;
								o.setTransparency(updateOverlay
										.getTransparency());

								if (m_IsCephDialog)
									o.setTransparency(1.0);

								if (sh3d != null && sh3d.getAppearance() != null) {
									if (sh3d.getAppearance()
											.getTransparencyAttributes() != null) {
										sh3d.getAppearance()
												.getTransparencyAttributes()
												.setTransparency(
														(float) updateOverlay
																.getTransparency());
									}
									if (sh3d.getAppearance().getMaterial() != null) {
										sh3d.getAppearance()
												.getMaterial()
												.setAmbientColor(
														cl.getRed() / 255f,
														cl.getGreen() / 255f,
														cl.getBlue() / 255f);
										// Diffuse gets the darker shade and ambient the base
										// color, the same split createAppearance uses.
										sh3d.getAppearance()
												.getMaterial()
												.setDiffuseColor(
														cl.darker().getRed() / 255f,
														cl.darker().getGreen() / 255f,
														cl.darker().getBlue() / 255f);
									}

								}
								return;
							}
						}
					}

				}
			}
		}
	}

	public void deleteOverlay(Overlay d3dOverlay) {

		Enumeration enumer;
		Overlay o;
		BranchGroup subbg;
		TransformGroup tg;
		Shape3D sh3d;
		enumer = m_OverlaySwitch.getAllChildren();
		long start = System.nanoTime();

		while (enumer.hasMoreElements()) {
			o = null;
			subbg = null;
			tg = null;
			sh3d = null;

			Object ch = enumer.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				subbg = (BranchGroup) ch;
				if (subbg.getChild(0) != null
						&& subbg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) subbg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							// Removal matches both the image id and the type, so overlays of
							// another type with the same id stay in the switch.
							if (o.getPfImageID() == d3dOverlay.getPfImageID()
									&& o.getType() == d3dOverlay.getType()) {
								// Removing a child shifts the indices of the later children, so
								// mask positions read before this call no longer line up
								// afterwards.
								m_OverlaySwitch.removeChild(subbg);
								sh3d.setUserData(null);
								sh3d.setAppearance(null);
								sh3d.removeAllGeometries();
								sh3d = null;
								subbg.detach();
								subbg = null;
							}
						}
					}
				}
			}
		}

		// ask the VM to release the removed geometry
		System.runFinalization();
		System.gc();

	}

	private Appearance createAppearance(float r, float grn, float b, float tp,
			BufferedImage tex) {
		Material mat;
		Appearance planeApp = new Appearance();
		mat = new Material();
		mat.setLightingEnable(true);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);

		Color3f col1 = new Color3f(r, grn, b);
		Color3f col2 = new Color3f(col1);
		Color cl = new Color(col1.x, col1.y, col1.z);
		Color3f col3 = new Color3f(cl.darker().getRed() / 255f, cl.darker()
				.getGreen() / 255f, cl.darker().getBlue() / 255f);
		Color3f col4 = new Color3f(1.0f, 1.0f, 1.0f);
		// specular hilite
		mat.setShininess(10.0f);

		mat.setAmbientColor(col2);
		mat.setDiffuseColor(col3);
		mat.setSpecularColor(col4);

		// The material with lighting is set only when there is no texture; textured overlays use
		// REPLACE mode, so the texture colors are shown unlit.
		if (tex == null) {
			planeApp.setMaterial(mat);
		}

		javax.media.j3d.PolygonAttributes pa = new javax.media.j3d.PolygonAttributes();
		pa.setBackFaceNormalFlip(true);
		// cull face
		pa.setCullFace(javax.media.j3d.PolygonAttributes.CULL_BACK);
		planeApp.setPolygonAttributes(pa);

		if (tex != null) {
			Texture tx;
			TextureAttributes ta;

			ImageComponent2D[] img = new ImageComponent2D[1];
			BufferedImage target = tex;
			int rgbWidth = target.getWidth();
			int rgbHeight = target.getHeight();
			// The image is taken by reference, y-up; the texture has only a base level, so the
			// linear filters use no mipmaps.
			img[0] = new ImageComponent2D(ImageComponent.FORMAT_RGBA,
					target, false, true);
			tx = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, rgbWidth,
					rgbHeight);
			tx.setImage(0, img[0]);
			tx.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			tx.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			tx.setBoundaryModeT(2);
			planeApp.setTexture(tx);

			// apply method
			ta = new TextureAttributes();
			ta.setTextureMode(TextureAttributes.REPLACE);
			planeApp.setTextureAttributes(ta);

		}

		// add transparancy to the appearance
		TransparencyAttributes transparencyAttribute = new TransparencyAttributes();
		// Value write is allowed so that updateOverlay can change the transparency after the shape
		// has been compiled into a branch group.
		transparencyAttribute
				.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		transparencyAttribute
				.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttribute.setTransparency(tp);
		planeApp.setTransparencyAttributes(transparencyAttribute);
		return planeApp;
	}

	/**
	 * requests the STL of the first nerve shape.
	 */
	public void createNerveSTL() {
		try {
			Enumeration enu = m_Nerves.elements();
			if (enu.hasMoreElements()) {
				NerveShape ns = (NerveShape) enu.nextElement();
				ns.getSTL();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

	}

	/**
	 * create STL of the current sagittal plane.
	 * 
	 */
	public void createSagittalSTL() {
		// The exception handler also catches the case where no sagittal plane has been created
		// yet.
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

	}

	public void updateImage() {
		if (!m_Volume.hasData()) {
			return;
		}

	}

	/**
	 * Returns two flags: index 0 is true when nothing is visible, index 1 is true when an enabled
	 * surface scan overlay was found.
	 */
	public boolean[] hasNoChildrenToDraw() {

		boolean noVisibleGeometry = true;
		boolean isSurfaceScan = false;

		LinkedList<Overlay> l = this.getSurfaceScanOverlays();
		if (l != null) {// detect surfaces
			for (Overlay o : l) {
				if (o.getEnabled() == 3) {
					noVisibleGeometry = false;
					isSurfaceScan = true;
					break;
				}
			}
		}
		// The checks form an else-if chain that stops at the first visible group; each plane group
		// counts only when its show flag is set and its switch mask is not empty.
		if (isSurfaceScan) {
			// a visible surface scan is enough, the other switches are not checked
		} else if (this.voiBoxSwitch.getWhichChild() != Switch.CHILD_NONE)
			noVisibleGeometry = false;
		else if (m_ShowXPlane
				&& !this.m_ExplorerPlaneSwitchX.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (m_ShowYPlane
				&& !this.m_ExplorerPlaneSwitchY.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (m_ShowZPlane
				&& !this.m_ExplorerPlaneSwitchZ.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowSagittalPlane
				|| m_ShowAxialPAPlane
				|| m_ShowAxialCAPlane
				|| m_ShowCrossSecPlane || m_ShowPanoramicPlane)
				&& !this.m_PanoramicPlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowTAPlane
				|| m_ShowPARPlane
						|| m_ShowPALPlane
						|| m_ShowCRPlane || m_ShowCLPlane)
				&& !this.m_TMJPlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowCXPlane
				|| m_ShowCYPlane || m_ShowCZPlane)
				&& !this.m_ComparePlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (this.m_MeasurementSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_RegionSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_NerveSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_ImplantSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_IOScanSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_ToothSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_JawsSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_JawTrackingSphereSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_MarkerSwitch.hasVisibleChildren())
			noVisibleGeometry = false;

		if (debug) {
			System.err
					.println("CubeRenderer:hasNoChildrenTodraw no java 3d objects to draw? "
							+ noVisibleGeometry);
		}
		return new boolean[] { noVisibleGeometry, isSurfaceScan };
	}

	/**
	 * True when at least one group or surface scan counted by hasNoChildrenToDraw is visible.
	 */
	public boolean hasVisibleObjects() {
		return !hasNoChildrenToDraw()[0];
	}

	/**
	 * update the switches based on the visibility flags
	 */
	public void updateSwitches() {
		long start = System.nanoTime();
		// While a restore is pending no switch is changed, so the flags set during the restore are
		// applied only by a later call.
		if (this.restorePending)
			return;
		// coord System
		if (coordSysAttr.getValue())
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		else
			coordSwitch.setWhichChild(Switch.CHILD_NONE);

		if (voiBoxAttr.getValue()) {
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		// Measurements also get the selected module, so their visibility can depend on the module
		// as well as on the flag.
		this.onShowMeasurements(this.m_ShowMeasurements, this.m_SelectedModule);
		this.onShowNerves(this.m_ShowNerves);
		this.onShowImplants(this.m_ShowImplants);

		this.onIOScanVisibilityChange();
		this.onToothVisibilityChange();
		onJawSegmentationVisibilityChange();
		double dur = (double) (System.nanoTime() - start);
	}

}
