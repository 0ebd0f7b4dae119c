package sellemex.tools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.vecmath.Point3d;

import ralradex.tools.FileTools;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * This class contains methods, which are used to transfer image information between a cImage and an xml file.
 *
 */
public class TransferTools {

	/**
	 * Transfers the views 3d, annotations, image attributes, implants and surface overlays from the xml file
	 * beside the image to the cImage properties.
	 * It is assumed that the cImage already exists.
	 *
	 * @param cImage2Transfer : The cImage into which the description information should be transferred
	 * @param filePath        : The path of the imported image
	 */
	public static void importCImageValues(CImage cImage2Transfer, String filePath) {
		try {
			File file2Import = new File(filePath);
			File importFile;
			String fileName = file2Import.getName();
			if (fileName.toLowerCase().endsWith(".dcm"))
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".xml";
			else if (!fileName.endsWith(".xml"))
				fileName = fileName + ".xml";

			importFile = new File(file2Import.getParent() + FileTools.getFileSeparator() + fileName);
			if (!importFile.exists()) return;

			byte[] data = FileTools.readAsBytes(importFile);
			if (!BeanXmlCheck.isAllowed(data, CImageContent.class, Hashtable.class, HashMap.class, LinkedList.class,
					View3d.class, ViewAttrib.class, Annotation.class, AnnotationVertex.class, ImageAttrib.class, Implant.class,
					Abutment.class, ImplantAttrib.class, SurfaceOverlay.class)) return;
			XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(data));

			CImageContent imageContent = (CImageContent) decoder.readObject();
			decoder.close();

			Hashtable<View3d, LinkedList<ViewAttrib>> view3dContent = imageContent.getCViews();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annotationContent = imageContent.getCAnnotations();
			LinkedList<ImageAttrib> imageAttribContent = imageContent.getImageAttribs();

			HashMap<Implant, Abutment> implantContent = imageContent.getImplants();
			HashMap implantAttribContent = imageContent.getImplantAttribs();
			LinkedList<SurfaceOverlay> surfaceOverlayContent = imageContent.getCSurfaceOverlays();

			cImage2Transfer.set3DViews(TransferTools.convertView3dToImport(view3dContent));
			LinkedList<CAnnotation> annoList = TransferTools.convertAnnotationToImport(annotationContent);
			cImage2Transfer.setCAnnotations(annoList);
			if (imageAttribContent != null) {
				ListIterator<ImageAttrib> iter = imageAttribContent.listIterator();
				while (iter.hasNext()) {
					ImageAttrib imageAttrib = iter.next();
					int type = imageAttrib.getAttribType();
					if (type != 1) {
						boolean mayStore = checkAndUpdatePathOfIOScanImageAttrib(importFile.getAbsolutePath(), imageAttrib, type);
						if (mayStore) {
							imageAttrib.setAttribID(0);
							cImage2Transfer.replaceAttribute(imageAttrib);
						}

						if (type == 1504) {
							imageAttrib.setAttribID(0);
							cImage2Transfer.replaceAttribute(imageAttrib);
						}
					}
				}
			}
			if (implantContent != null && !implantContent.isEmpty()) {
				int id = 1;
				LinkedList<CImplant> cImplantList = new LinkedList<CImplant>();
				Set<Implant> implantSet = implantContent.keySet();
				for (Implant implant : implantSet) {
					if (implant == null)
						continue;
					boolean mayStore = true;
					implant.setUpdatedDate(0);
					CImplant newImplant = new CImplant(implant);
					Abutment abutment = implantContent.get(implant);
					if (abutment != null) {
						abutment.setUpdatedDate(0);
						newImplant.setAbutment(abutment);
					}
					if (implantAttribContent != null && !implantAttribContent.isEmpty()) {
						LinkedList attribList = (LinkedList) implantAttribContent.get(implant);
						if (attribList != null)
							newImplant.setImplantAttribs(attribList);
					}
					// Surface scans and segmented teeth are only kept if their source file exists beside the xml file
					if (newImplant.isSurfaceScan() || newImplant.isSegmentedTooth()) {
						String name = newImplant.getImplant().getSourceFile();
						if (name != null) {
							File newFile = new File(file2Import.getParent() + FileTools.getFileSeparator() + name);
							if (newFile.exists()) {
								newImplant.getImplant().setSourceFile(newFile.getAbsolutePath());
							} else
								mayStore = false;
						} else
							mayStore = false;
					}
					if (mayStore)
						cImplantList.add(newImplant);
				}
				cImage2Transfer.setImplants(cImplantList);
			}
			if (surfaceOverlayContent != null && !surfaceOverlayContent.isEmpty()) {
				LinkedList<CSurfaceOverlay> cSurfaceOverlayList = new LinkedList<CSurfaceOverlay>();
				ListIterator<SurfaceOverlay> iter = surfaceOverlayContent.listIterator();
				while (iter.hasNext()) {
					SurfaceOverlay surfaceOverlay = iter.next();
					if (surfaceOverlay.getOverlayType() != 2 &&
							surfaceOverlay.getOverlayType() != 1)
						continue;
					CSurfaceOverlay cSurfaceOverlay = new CSurfaceOverlay(surfaceOverlay);
					String name = surfaceOverlay.getOriginalFile();
					if (name != null)
						surfaceOverlay.setOriginalFile(file2Import.getParent() + FileTools.getFileSeparator() + name);
					for (CAnnotation cAnnotation : annoList)
						cAnnotation.getSurfaceReferenced(cSurfaceOverlay);
					cSurfaceOverlay.clearHistoryInfo();
					cSurfaceOverlayList.add(cSurfaceOverlay);
				}
				cImage2Transfer.setCSurfaceOverlays(cSurfaceOverlayList);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			System.out.println(" ** DicomTools:importCImageValues:Exception " + e.getStackTrace());
		}
	}

	/**
	 * For the intraoral scan attribute types, points the attribute to the matching stl file beside the xml file.
	 *
	 * @return : false if the attribute is a scan attribute whose stl file does not exist, otherwise true
	 */
	public static boolean checkAndUpdatePathOfIOScanImageAttrib(String filePath, ImageAttrib imageAttrib, int type) {
		if (type == 1400) {
			String newPath = filePath.toLowerCase().replace(".xml", "_1.stl");
			if (new File(newPath).exists()) {
				imageAttrib.setStringValue(newPath);
				return true;
			} else
				return false;
		} else if (type == 1420) {
			String newPath = filePath.toLowerCase().replace(".xml", "_2.stl");
			if (new File(newPath).exists()) {
				imageAttrib.setStringValue(newPath);
				return true;
			} else
				return false;
		} else if (type == 1440) {
			String newPath = filePath.toLowerCase().replace(".xml", "_3.stl");
			if (new File(newPath).exists()) {
				imageAttrib.setStringValue(newPath);
				return true;
			} else
				return false;
		} else if (type == 1460) {
			String newPath = filePath.toLowerCase().replace(".xml", "_4.stl");
			if (new File(newPath).exists()) {
				imageAttrib.setStringValue(newPath);
				return true;
			} else
				return false;
		} else if (type == 1480) {
			String newPath = filePath.toLowerCase().replace(".xml", "_5.stl");
			if (new File(newPath).exists()) {
				imageAttrib.setStringValue(newPath);
				return true;
			} else
				return false;
		} else
			return true;
	}


	/**
	 * Transfers the views 3d, annotations, image attributes, implants and surface overlays from the cImage
	 * properties to the xml file. It is assumed that the cImage already exists.
	 *
	 * @param cImage2export : The cImage with the supposed information
	 * @param filePath      : The path of the exported image
	 * @return : true on success, otherwise false
	 */
	public static boolean exportCImageValues(CImage cImage2export, String filePath) {
		return exportCImageValues(cImage2export, filePath, true, true, true, true, true, true);
	}

	/**
	 * Transfers the views 3d, annotations, image attributes, implants and surface overlays from the cImage
	 * properties to the xml file. It is assumed that the cImage already exists.
	 *
	 * @param cImage2export                       : The cImage with the supposed information
	 * @param filePath                            : The path of the exported image
	 * @param exportOtherAnnotations              : If annotations which are no surface measurements or jaw tracking markers should be exported
	 * @param exportTypeThirteenSecondaryMarker   : If the second annotations pushed by type 13 and planned implants should be exported
	 * @param exportSurfaceScanImplants           : If Surface scans should be exported
	 * @param exportSegmentedTeeth                : If segmented teeth should be exported
	 * @param exportSurfaceOverlays               : If loaded surface overlays, their annotations and attributes of type 1504 should be exported
	 * @param exportAttributes                    : If type 13 annotations and implants may be exported at all
	 * @return : true on success, otherwise false
	 */
	public static boolean exportCImageValues(CImage cImage2export, String filePath, boolean exportOtherAnnotations,
											 boolean exportTypeThirteenSecondaryMarker, boolean exportSurfaceScanImplants,
											 boolean exportSegmentedTeeth, boolean exportSurfaceOverlays, boolean exportAttributes) {
		FileOutputStream file = null;
		boolean successful = true;
		File file2Export = null;
		Object object = null;
		File origFile = new File(filePath);
		String fileName = origFile.getName();
		try {
			if (origFile.isDirectory())
				file2Export = new File(origFile.getAbsolutePath() + FileTools.getFileSeparator() + "view.xml");
			else if (fileName.toLowerCase().endsWith(".dcm")) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".xml";
				file2Export = new File(origFile.getParent() + FileTools.getFileSeparator() + fileName);
			} else if (!fileName.toLowerCase().endsWith(".xml")) {
				if (fileName.toLowerCase().endsWith("_"))
					file2Export = new File(origFile.getAbsolutePath() + "view.xml");
				else
					file2Export = new File(origFile.getAbsolutePath() + ".xml");
			} else
				file2Export = origFile;

			file = new FileOutputStream(file2Export);
			XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(file));

			CImageContent imageContent = new CImageContent();
			imageContent.setCViews(TransferTools.convertCView3dToExport(cImage2export.getActive3DViews(), true));

			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoList =
					TransferTools.convertAnnotationsToExport(cImage2export.getActiveCAnnotations(),
							exportAttributes,
							exportTypeThirteenSecondaryMarker,
							exportOtherAnnotations,
							exportSurfaceOverlays);
			if (!annoList.isEmpty())
				imageContent.setCAnnotations(annoList);
			imageContent.setImageAttribs(TransferTools.convertImageAttribsToExport(cImage2export.getAttributes(), exportSurfaceOverlays));
			HashMap<Implant, Abutment> implList = TransferTools.convertCImplantsToExport(cImage2export.getImplants(),
					exportAttributes,
					exportTypeThirteenSecondaryMarker,
					exportSurfaceScanImplants,
					exportSegmentedTeeth);
			if (!implList.isEmpty())
				imageContent.setImplants(implList);

			if (exportSurfaceOverlays) {
				LinkedList<CSurfaceOverlay> cSurfaceOverlayList = cImage2export.getActiveCSurfaceOverlays();
				LinkedList<SurfaceOverlay> overlayList = new LinkedList<SurfaceOverlay>();
				for (CSurfaceOverlay cSurfaceOverlay : cSurfaceOverlayList) {
					SurfaceOverlay surfaceOverlay = new SurfaceOverlay(cSurfaceOverlay.getSurfaceOverlay());
					String name = cSurfaceOverlay.getExportName();
					if (name != null)
						surfaceOverlay.setOriginalFile(name);
					surfaceOverlay.setIndicesFile(null);
					surfaceOverlay.setVerticesFile(null);
					overlayList.add(surfaceOverlay);
				}
				if (!overlayList.isEmpty())
					imageContent.setCSurfaceOverlays(overlayList);
			}

			encoder.writeObject(imageContent);
			encoder.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			successful = false;
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				e.printStackTrace(System.out);
				successful = false;
			}
		}
		return successful;
	}


	/**
	 * Gets all the Views associated with a cImage and hands it over to export. It is not recommended to
	 * call this method directly
	 *
	 * @param list2Transfer    : The complete list of all views 3d, which are associated with the cImage
	 * @param convertViewType4 : If views of type 4 should be stored as type 444
	 * @return : a hashTable with all the View3d's and their corresponding ViewAttribs
	 */
	public static Hashtable<View3d, LinkedList<ViewAttrib>> convertCView3dToExport(LinkedList<CView3d> list2Transfer, boolean convertViewType4) {
		Hashtable<View3d, LinkedList<ViewAttrib>> mappingTable = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		if (list2Transfer == null) return mappingTable;

		ListIterator<CView3d> list2Iter = list2Transfer.listIterator();
		while (list2Iter.hasNext()) {
			CView3d cView3d = list2Iter.next();
			if (cView3d.getStatus() != 1) continue;
			View3d newView3d = new View3d(cView3d.getView3d());
			newView3d.setImageID(0);

			LinkedList<CView3d> children = cView3d.getSubViews();
			if (children == null) {
				if (cView3d.getViewType() == 4 && convertViewType4) {
					newView3d.setViewType(444);
					mappingTable.put(newView3d, cView3d.getViewAttributes());
				} else
					mappingTable.put(newView3d, cView3d.getViewAttributes());
			} else {
				ListIterator<CView3d> childIter = children.listIterator();
				int parentId = cView3d.getViewID();
				// Children reference their parent by id, so the parent needs one in the export
				if (parentId == 0) {
					parentId = (int) System.nanoTime();
					newView3d.setViewID(parentId);
				}
				while (childIter.hasNext()) {
					CView3d child = childIter.next();
					View3d childView3d = new View3d(child.getView3d());
					childView3d.setParentID(parentId);
					if (childView3d.getViewType() == 4 && convertViewType4) {
						childView3d.setViewType(444);
						mappingTable.put(childView3d, child.getViewAttributes());
					} else
						mappingTable.put(childView3d, child.getViewAttributes());
				}
				if (cView3d.getViewType() == 4 && convertViewType4) {
					newView3d.setViewType(444);
					mappingTable.put(newView3d, cView3d.getViewAttributes());
				} else
					mappingTable.put(newView3d, cView3d.getViewAttributes());
			}
		}
		return mappingTable;
	}

	/**
	 * Gets the contents of xml file and converts them into the CView structure. It is not recommended
	 * to call this method directly
	 *
	 * @param mappingTable : Contains all the views , which should be transferred as a hashtable
	 * @return : a list with all the top level Cview3d's, with their children attached as sub views.
	 */
	public static LinkedList<CView3d> convertView3dToImport(Hashtable<View3d, LinkedList<ViewAttrib>> mappingTable) {
		LinkedList<CView3d> topLevel = new LinkedList<CView3d>();
		LinkedList<CView3d> child = new LinkedList<CView3d>();

		Enumeration<View3d> keys = mappingTable.keys();
		while (keys.hasMoreElements()) {
			View3d view3d = keys.nextElement();
			LinkedList<ViewAttrib> attributes = mappingTable.get(view3d);

			ListIterator<ViewAttrib> iterator = attributes.listIterator();
			while (iterator.hasNext()) {
				ViewAttrib viewAttrib = iterator.next();
				viewAttrib.setAttribID(0);
				viewAttrib.setViewID(0);
			}
			CView3d cView3d = new CView3d(view3d);
			if (view3d.getViewType() == 444) {
				cView3d.setViewType(4);
			}
			cView3d.setViewAttributes(attributes);
			if (view3d.getParentID() == 0)
				topLevel.add(cView3d);
			else
				child.add(cView3d);
		}
		ListIterator<CView3d> iterator = child.listIterator();
		while (iterator.hasNext()) {
			CView3d cView3d = iterator.next();
			int parentId = cView3d.getView3d().getParentID();
			ListIterator<CView3d> listIter = topLevel.listIterator();
			while (listIter.hasNext()) {
				CView3d parent = listIter.next();
				if (parentId == parent.getViewID()) {
					cView3d.getView3d().setViewID(0);
					cView3d.getView3d().setParentID(0);
					parent.addSubView(cView3d);
					break;
				}
			}
		}
		ListIterator<CView3d> listIter = topLevel.listIterator();
		while (listIter.hasNext()) {
			CView3d cView3d = listIter.next();
			cView3d.getView3d().setViewID(0);
		}
		return topLevel;
	}

	/**
	 * Gets all the Annotations and the corresponding vertices associated with a cImage and hands
	 * it over to export. It is not recommended
	 * to call this method directly
	 *
	 * @param list2Transfer                       : The complete list of all Annotations, which are associated with the cImage
	 * @param exportMain                          : Required, together with exportTypeThirteenSecondaryMarker, for type 13 annotations
	 * @param exportTypeThirteenSecondaryMarker   : If the second annotations pushed by type 13 should be exported, too
	 * @param exportOtherAnnotations              : If annotations which are no surface measurements or jaw tracking markers should be exported
	 * @param exportSurfaceOverlays               : If surface measurements and jaw tracking markers should be exported
	 * @return : a hashTable with all the Annotation's and their corresponding AnnotationVertices
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> convertAnnotationsToExport(
			LinkedList<CAnnotation> list2Transfer,
			boolean exportMain,
			boolean exportTypeThirteenSecondaryMarker,
			boolean exportOtherAnnotations,
			boolean exportSurfaceOverlays) {
		Hashtable<Annotation, LinkedList<AnnotationVertex>> mappingTable = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
		if (list2Transfer != null) {
			ListIterator<CAnnotation> iter = list2Transfer.listIterator();
			while (iter.hasNext()) {
				boolean isExported = false;
				CAnnotation cAnnotation = iter.next();
				if (cAnnotation == null || cAnnotation.getAnnotation() == null) continue;

				int type = cAnnotation.getAnnotation().getAnnotationType();
				if (type == 13) {
					if (exportMain && exportTypeThirteenSecondaryMarker)
						isExported = true;
				} else {
					if (cAnnotation.isSurfaceMeasurement() || cAnnotation.isJawTrackingMarker()) {
						if (exportSurfaceOverlays)
							isExported = true;
					} else if (exportOtherAnnotations)
						isExported = true;
				}

				if (isExported) {
					Annotation newAnnotation = new Annotation(cAnnotation.getAnnotation());
					newAnnotation.setImageID(0);
					LinkedList<AnnotationVertex> vertices = cAnnotation.getVertices();
					if (vertices == null)
						vertices = new LinkedList<AnnotationVertex>();
					mappingTable.put(newAnnotation, vertices);
				}
			}
		}
		return mappingTable;
	}

	/**
	 * Gets the contents of xml file and converts them into the CAnnotation structure. It is not recommended
	 * to call this method directly
	 *
	 * @param mappingTable : Contains all the Annotations, which should be transferred as a hashtable
	 * @return : a list with all the CAnnotation's.
	 */
	public static LinkedList<CAnnotation> convertAnnotationToImport(Hashtable<Annotation, LinkedList<AnnotationVertex>> mappingTable) {
		LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
		Enumeration<Annotation> keys = mappingTable.keys();
		while (keys.hasMoreElements()) {
			Annotation annotation = keys.nextElement();
			LinkedList<AnnotationVertex> vertices = mappingTable.get(annotation);
			if (vertices.isEmpty())
				vertices = null;
			annotation.setAnnotationID(0);
			list.add(new CAnnotation(annotation, vertices));
		}
		return list;
	}

	/**
	 * Returns the image Attributes of the source image, adjusted to the export criteria
	 *
	 * @param imageAttribList   : The source image Attributes
	 * @param hasAttribs        : If false, attributes of type 1504 are left out
	 * @return : The adjusted image attributes
	 */
	public static LinkedList<ImageAttrib> convertImageAttribsToExport(LinkedList<ImageAttrib> imageAttribList, boolean hasAttribs) {
		LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
		if (!hasAttribs) {
			for (ImageAttrib imageAttrib : imageAttribList) {
				if (imageAttrib.getAttribType() == CImage.AT_JAWTRACKING_RECORDS)
					continue;
				imageAttribs.add(imageAttrib);
			}
			return imageAttribs;
		} else
			return imageAttribList;
	}

	/**
	 * Puts the image attributes from the xml file to the associated CImage
	 *
	 * @param imageAttribList : The list of image attributes, which shall be put to the image
	 * @param cImage2Transfer : The associated CImage
	 * @param filePath        : The path of the file to transfer
	 */
	public static void convertImageAttribsToImport(LinkedList<ImageAttrib> imageAttribList, CImage cImage2Transfer, String filePath) {
		if (imageAttribList != null) {
			ListIterator<ImageAttrib> iter = imageAttribList.listIterator();
			while (iter.hasNext()) {
				ImageAttrib imageAttrib = iter.next();
				int type = imageAttrib.getAttribType();
				if (type != 1) {
					boolean mayStore = checkAndUpdatePathOfIOScanImageAttrib(filePath, imageAttrib, type);
					if (mayStore) {
						imageAttrib.setAttribID(0);
						cImage2Transfer.replaceAttribute(imageAttrib);
					}
				}
			}
		}
	}

	/**
	 * Returns the plain implants of the source image, adjusted to the export criteria
	 *
	 * @param cImplantList               : The source CImplant list
	 * @param exportMain                 : If implants shall be exported at all
	 * @param exportPlainImplants        : If planned implants shall be exported
	 * @param exportSurfaceScanImplants  : If surface scans shall be exported
	 * @param exportSegmentedTeeth       : If segmented teeth shall be exported
	 * @return : The adjusted CImplants as plain Implants in a HashMap
	 */
	public static HashMap<Implant, Abutment> convertCImplantsToExport(LinkedList<CImplant> cImplantList,
																	  boolean exportMain,
																	  boolean exportPlainImplants,
																	  boolean exportSurfaceScanImplants,
																	  boolean exportSegmentedTeeth) {
		HashMap<Implant, Abutment> implList = new HashMap<Implant, Abutment>();
		if (exportMain) {
			Iterator<CImplant> iter = cImplantList.iterator();
			while (iter.hasNext()) {
				CImplant cImplant = iter.next();
				Implant currImpl = new Implant(cImplant.getImplant());
				if (cImplant.isSurfaceScan() && exportSurfaceScanImplants) {
					Point3d upperControl = cImplant.getExportUpperCtrl();
					if (upperControl != null) {
						Point3d lowerControl = cImplant.getExportLowerCtrl();
						double length = cImplant.getExportLength();
						double diameter = cImplant.getExportDiam();
						currImpl.setOcclusalX(upperControl.x);
						currImpl.setOcclusalY(upperControl.y);
						currImpl.setOcclusalZ(upperControl.z);
						currImpl.setApicalX(lowerControl.x);
						currImpl.setApicalY(lowerControl.y);
						currImpl.setApicalZ(lowerControl.z);
						currImpl.setApicalDiam(diameter);
						currImpl.setOcclusalDiam(diameter);
						currImpl.setDisplayDiam(diameter);
						currImpl.setImplantLength(length);
						currImpl.setRotation(0.0);
					}
					String rawFileName = cImplant.getExportName();
					if (rawFileName != null)
						currImpl.setSourceFile(rawFileName);
					if (cImplant.isSurfaceScan())
						currImpl.setModel("Surface scan");
					implList.put(currImpl, null);
				} else if (cImplant.isSegmentedTooth() && exportSegmentedTeeth) {
					Point3d upperControl = cImplant.getExportUpperCtrl();
					if (upperControl != null) {
						Point3d lowerControl = cImplant.getExportLowerCtrl();
						double length = cImplant.getExportLength();
						double diameter = cImplant.getExportDiam();
						currImpl.setOcclusalX(upperControl.x);
						currImpl.setOcclusalY(upperControl.y);
						currImpl.setOcclusalZ(upperControl.z);
						currImpl.setApicalX(lowerControl.x);
						currImpl.setApicalY(lowerControl.y);
						currImpl.setApicalZ(lowerControl.z);
						currImpl.setApicalDiam(diameter);
						currImpl.setOcclusalDiam(diameter);
						currImpl.setDisplayDiam(diameter);
						currImpl.setImplantLength(length);
					}
					String rawFileName = cImplant.getExportName();
					if (rawFileName != null)
						currImpl.setSourceFile(rawFileName);
					if (cImplant.isSurfaceScan())
						currImpl.setModel("Surface scan");
					implList.put(currImpl, null);
				} else if (!cImplant.isSurfaceScan() && !cImplant.isSegmentedTooth() && exportPlainImplants) {
					if (cImplant.hasAbutment())
						implList.put(currImpl, cImplant.getAbutment());
					else
						implList.put(currImpl, null);
				}
			}
		}
		return implList;
	}

}
