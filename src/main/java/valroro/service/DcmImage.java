/*
 * Reads DICOM objects into an attribute list plus patient and decoded-image objects, writes
 * decoded images back out as DICOM files, and sends those files to a remote AE with optional
 * storage commitment. When the stream header can't be opened, loading retries with a transfer
 * syntax guessed from the first bytes. When the attribute read fails, it tries the TordeDex
 * decoder and then an external dcmdjpeg or dcmdjpls process, and each success feeds the decoded
 * bytes back through loadImage. Saving writes a single file, one file per frame of a raw CBCT
 * volume, or, when StorageParameters are given, averaged axial, coronal and sagittal reformats,
 * and returns every path written. storeImage writes that list to a temp location, sends it singly
 * or as a set, deletes it and records the outcome on the image, as doStorageCommitment does for
 * the commitment status. main turns a raw reconstruction volume into DICOM through the same
 * saveImage path.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.FileMetaInformation;
import com.lansazo.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.network.MultipleInstanceTransferStatusHandler;
import com.lansazo.network.PMStorageCommitmentSOPClassSCU;
import com.lansazo.network.StorageSOPClassSCU;

import tordeDex.TordeDex;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmdicom.StorageMsgOut;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class DcmImage
{
	
	/**
	 * Patient built from the loaded attribute list, or the patient handed to storeImage;
	 * getPatient and setPatient read and replace it.
	 */
	CPatient m_CPatient;
		
	/**
	 * Decoded image built by loadImage from the attribute list and, when given, the raw bytes;
	 * null until a load gets past the attribute read.
	 */
	CDecodedImage m_CDImage;

	private int m_DebugLevel=0;

	/**
	 * Absolute path of the file given to loadFile; stays null when loading from a byte array.
	 */
	private String m_SourceFileName=null;
	
	/**
	 * Static, so one monitor is shared by every instance; setProgressMonitor and the single-file
	 * branch of saveImage both overwrite it.
	 */
	public static ProgressMonitor m_ProgressMonitor=null;

	public static boolean m_DoGarbaceCollection=true;
		
	/**
	 * Attributes read by the last loadImage call; a fresh list replaces it on each call.
	 */
	AttributeList m_AttributeList;

	/**
	 * When true, loadImage stops reading at the pixel data tag and takes none of the decoding
	 * fallbacks.
	 */
	boolean m_HeaderOnly=false;

	public DcmImage()
	{
	}
	
	/**
	 * Pass true to read only the header.
	 */
	public DcmImage(boolean header_only)
	{
		m_HeaderOnly=header_only;
	}

	/**
	 * Sets the static monitor, so the change is seen by every instance.
	 */
	public void setProgressMonitor(ProgressMonitor pm)
	{
			m_ProgressMonitor=pm;
	}

	public String getSourceFileName()
	{
		return m_SourceFileName;
	}

	/**
	 * The path is recorded before reading, so getSourceFileName answers even if the load throws;
	 * the File is passed on so the retry paths can reopen the source by name.
	 */
	public void loadFile(File file)throws Exception
	{
		m_SourceFileName=file.getAbsolutePath();
		FileInputStream fIn = new FileInputStream(file);
		loadImage(new BufferedInputStream(fIn),null,file);
	}
	
	/**
	 * No File is passed, so a header that fails to open is rethrown at once, and a failed read can
	 * only reach the external-tool path, which first writes these bytes to a temp file.
	 */
	public void loadImage(byte[] data)throws Exception
	{
		loadImage(new ByteArrayInputStream(data),data,null);
	}

	/**
	 * inputStream is what gets parsed, data goes to the decoded-image builder and to the external
	 * tool, and file lets the fallbacks reopen the source. The recursive calls below pass file as
	 * null, so decoded output never re-enters the TordeDex branch.
	 */
	private void loadImage(InputStream inputStream, byte[] data, File file) throws Exception
	{	
		DicomInputStream i = null;
		try
		{
			i=new DicomInputStream(inputStream);
		}
		catch (IOException err)
		{
			// Without a file there is nothing to reopen, so the header error goes straight to the
			// caller.
			if (file==null) throw err;
			
			FileInputStream fIn2 = null;
			String TS2=null;
			fIn2 = new FileInputStream(file);
			boolean IncrementalFound=false;
			boolean ExplicitVRFound=false;
			byte[] tag_buff=new byte[8];
			
			// The first 8 bytes are one tag (2-byte group, 2-byte element) followed by either two
			// VR letters or a length. For example, a big-endian element in group 0x0008 starts
			// 0x00 0x08, so byte 0 is less than byte 1.
			if (fIn2.read(tag_buff,0,8)==8)
			{
				// check if the group and element numbers are increasing
				if ( tag_buff[0] < tag_buff[1] ) IncrementalFound=true;
				else if ( tag_buff[0]==0 && tag_buff[1]==0 && tag_buff[4]<tag_buff[7] ) IncrementalFound=true;
				// check if explicit VR
				if (Character.isUpperCase((char)tag_buff[4]) && Character.isUpperCase((char)tag_buff[5])) ExplicitVRFound=true;
			}

			// Only an increasing header picks a syntax: with letters at bytes 4 and 5 it is
			// explicit VR big endian, without them implicit VR little endian. Otherwise TS2 stays
			// null when the stream is reopened.
			if (IncrementalFound)
				if (ExplicitVRFound) TS2=TransferSyntax.ExplicitVRBigEndian;
				else if (ExplicitVRFound) TS2=TransferSyntax.ExplicitVRLittleEndian;
				else TS2=TransferSyntax.ImplicitVRLittleEndian;
			
			// The sniffing stream is closed and a new one opened, so the parser starts again at
			// byte 0.
			fIn2.close();
			
			FileInputStream fIn = new FileInputStream(file);
			
			i = new DicomInputStream(fIn, TS2, false);
		}

		m_AttributeList = new AttributeList();

		// In header-only mode any read exception reaches the caller directly, with no fallback.
		if (m_HeaderOnly) m_AttributeList.read(i, TagFromName.PixelData);	
		else
		{	
			try
			{
				m_AttributeList.read(i);	
			}
			catch (Exception e)
			{
				// Fallbacks need the raw bytes or the file; with neither, the stream is closed and
				// the original exception rethrown.
				if ( data!=null || file!=null )
				{
					// The syntax detected by the stream chooses both the TordeDex call and the
					// external tool below.
					TransferSyntax ts = i.getTransferSyntaxInUse();
					
					// first try dcmdecode wrapper..
					if ( file != null )
					{
						long lenIn=file.length();

						TordeDex wrapper = new TordeDex();

						if ( wrapper.isLoaded() )
						{
							System.out.println("Using Dicom decompression wrapper..");

							// Default output buffer is six times the input length, e.g. a 10 MB
							// file gets a 60 MB buffer.
							long lenMax=lenIn*6;
							
							try
							{
								// Sizes come from whatever attributes were parsed before the
								// failure; a missing tag takes its default, and any exception
								// leaves the six-times guess in place.
								int rows=0,cols=0,frames=1,bitsPerPixel=8;
								cols=Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.Columns,0);
								rows=Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.Rows,0);
								bitsPerPixel=Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.BitsAllocated,8);
								// Rounds bits up to whole bytes: 16 bits gives (15/8)+1 = 2, 12
								// bits also gives 2, and 8 bits gives 1.
								bitsPerPixel=((bitsPerPixel-1)/8)+1; //allocated bytes per sample
								frames=Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.NumberOfFrames,1);
								
								// Multi-frame objects get their exact size plus 5 percent: 512 x
								// 512 x 2 bytes x 100 frames = 52,428,800, so lenMax = 55,050,240.
								if (frames>1)
								{
									long bytes=(long)rows*(long)cols*(long)bitsPerPixel*(long)frames;
									lenMax=(long)(bytes*1.05);
								}
							}
							catch (Exception ex)
							{
							}
							// A zero size, as when Rows or Columns was not read, falls back to the
							// six-times guess.
							if (lenMax<=0) lenMax=lenIn*6;
							
							// Both buffers must fit in an int-indexed array; past that limit the
							// decoder is skipped and the external tool is tried.
							if (lenMax<=Integer.MAX_VALUE-8 && lenIn<=Integer.MAX_VALUE-8)
							{
								byte[] dataIn = new byte[(int)lenIn];
								byte[] dataOut = new byte[(int)lenMax];
								FileInputStream fIn = new FileInputStream(file);
								fIn.read(dataIn);
								fIn.close();
								
								int lenOut=0;
								// Only the JPEG lossless and JPEG-LS syntaxes are decoded here;
								// any other leaves lenOut at 0 and falls through.
								if (ts.toString().equals(TransferSyntax.JPEGLossless) || ts.toString().equals(TransferSyntax.JPEGLosslessSV1) )
									lenOut=wrapper.decode(dataIn,lenIn,dataOut,lenMax);
								else
								if (ts.toString().equals(TransferSyntax.JPEGLS) || ts.toString().equals(TransferSyntax.JPEGNLS) )
									lenOut=wrapper.decodeLS(dataIn,lenIn,dataOut,lenMax);
								
								// A result of 100 bytes or less, or one longer than the buffer,
								// counts as failure.
								if (lenOut>100 && lenOut<=dataOut.length) 
								{
								
									// Copies only the decoded length, so the parser doesn't see
									// the unused tail of the buffer.
									byte[] dataFinal = new byte[lenOut];
									System.arraycopy(dataOut,0,dataFinal,0,lenOut);
									InputStream inputStream2=new ByteArrayInputStream(dataFinal);
								
									try
									{
										// Recursive call with file null, so a further read failure
										// can't come back into this decoder.
										loadImage(inputStream2,dataOut,null);	
										System.out.println("Load OK.");
										return;
									}
									catch (Exception ex2)
									{
										System.out.println("Exception when using DLL. (VR read failed?)");
									}
								}
							}
							// Every failure in the decoder path ends here and carries on to the
							// external tool.
							System.out.println("Load FAILED. Use executable...");
						}
					}

					// args[0] is the tool, args[1] the input path and args[2] the output path;
					// args[0] stays null for any syntax other than the four handled.
					String[] args=new String[3];
					
					String tempFile1="";
					String tempFile2="";
					// With a file the tool reads the source in place; with bytes only, a
					// nanoTime-based temp name is used and filled just before the process starts.
					if (file!=null) tempFile1 = file.getAbsolutePath();
					else tempFile1 = FileTools.getTempDir() + "PM_" + "" + System.nanoTime() + ".DCM";
					// The output name also uses System.nanoTime() plus an _O suffix, so repeated
					// conversions get distinct files.
					tempFile2 = FileTools.getTempDir() + "PM_" + "" + System.nanoTime() + "_O" + ".DCM";
					args[1] = tempFile1;
					args[2] = tempFile2;

					if (ts.toString().equals(TransferSyntax.JPEGLossless) || ts.toString().equals(TransferSyntax.JPEGLosslessSV1) )
					{
						// On macOS the tool path is relative to the working directory; elsewhere
						// the bare name is resolved through the system path.
						if (RxTools.isMacOS()) args[0] = "./dcmtk_mac/dcmdjpeg";
						else args[0] = "dcmdjpeg";						
					}
					else
					if (ts.toString().equals(TransferSyntax.JPEGLS) || ts.toString().equals(TransferSyntax.JPEGNLS) )
					{
						if (RxTools.isMacOS()) args[0] = "./dcmtk_mac/dcmdjpls";
						else args[0] = "dcmdjpls";
					}

					System.out.println("DcmImage:loadImage:Converting from:"+ts);
					System.out.println("DcmImage:loadImage:"+args[0]+" "+args[1]+" "+args[2]);
					
					if (args[0]!=null)
					{
						if (file==null) FileTools.writeByteArr(tempFile1,data,false);

						// waitFor blocks until the tool exits; only what is already buffered on
						// stdout and stderr afterwards is copied to System.out.
						Process p = Runtime.getRuntime().exec(args);
						p.waitFor();
						int avail = p.getInputStream().available();
						if ( avail > 0 )
						{
							byte[] buff = new byte[avail];
							p.getInputStream().read(buff);
							System.out.write(buff);
						}
						avail = p.getErrorStream().available();
						if ( avail > 0 )
						{
							byte[] buff = new byte[avail];
							p.getErrorStream().read(buff);
							System.out.write(buff);
						}
						
						File tempFileOut = new File(tempFile2);			
						// A missing or empty output file counts as failure, and the original read
						// exception is rethrown below.
						if (tempFileOut.exists() && tempFileOut.length()>0) 
						{
							data = FileTools.readAsBytes(tempFile2);
							// Only the temp input written here is deleted; a caller's file is left
							// alone.
							if (file==null) (new File(tempFile1)).delete();
							InputStream inputStream2=new ByteArrayInputStream(data);
							// Reloads from the converted bytes with file null.
							loadImage(inputStream2,data,null);
							return;
						}
						else
						{
							System.out.println("DcmImage:loadImage:Conversion failed");
						}
					}
					else
					{
						System.out.println("DcmImage:loadImage:no conversion for this transfer syntax");						
					}
					
				}
				// The exception rethrown is the original read failure; exceptions raised inside
				// the fallbacks propagate on their own.
				i.close();
				throw(e);
			}
		}
		
		i.close();
		
		// Patient and decoded image are built only after a successful read; in header-only mode
		// the builder is told so through m_HeaderOnly.
		m_CPatient=StorageMsgIn.patientFromAttribList(m_AttributeList);
		m_CDImage=StorageMsgIn.cdimageFromAttribList(m_AttributeList, data,  m_HeaderOnly);
	}
	
	/**
	 * Null until loadImage reaches the attribute read.
	 */
	public AttributeList getAttributeList()
	{
		return m_AttributeList;
	}
	
	public CPatient getPatient()
	{
		return m_CPatient;
	}

	public void setPatient(CPatient person)
	{
		m_CPatient=person;
	}

	public CDecodedImage getCDImage()
	{
		return m_CDImage;
	}

	/**
	 * Returns the decoded image's original BufferedImage, or null before any load.
	 */
	public BufferedImage getImage()
	{
		if (m_CDImage!=null) return m_CDImage.getOrigImage();
		return null;
	}

	/**
	 * Shorthand overload: raw is passed as doMulti, anonymizeObsolete and overlays are false,
	 * CTStorageMode is 1, and there are no storage parameters or compression.
	 */
	public static LinkedList<String> saveImage(String sCallingAET, CPatient p, CDecodedImage image, boolean sendOriginal, boolean raw, CStudy study,
	String fileAbsPathAndName, ProgressMonitor pm, boolean curves, boolean forceSeries, String[] forcedSOPClasses, String[] forcedModalities) throws Exception
	{
		return saveImage(sCallingAET,p,image,sendOriginal,raw,study,fileAbsPathAndName,pm,false,curves,false,1,forceSeries,forcedSOPClasses,forcedModalities,null,false);
	}

	/**
	 * Same as above, but lets the caller set overlays and CTStorageMode.
	 */
	public static LinkedList<String> saveImage(String sCallingAET, CPatient p, CDecodedImage image, boolean sendOriginal, boolean raw, CStudy study, 
		String fileAbsPathAndName, ProgressMonitor pm, boolean curves, boolean overlays, int CTStorageMode,
		boolean forceSeries, String[] forcedSOPClasses, String[] forcedModalities) throws Exception
	{
		return saveImage(sCallingAET,p,image,sendOriginal,raw,study,fileAbsPathAndName,pm,false,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities,null,false);
	}


	/**
	 * Returns every path written, in write order. Storage parameters produce reformatted slice
	 * sets and return early; otherwise a raw CBCT volume without doMulti gets one file per frame,
	 * and anything else is written as a single file at fileAbsPathAndName. frameNumStart and
	 * zIndex stay -1 in the single-file case and reach makeStorageMsg unchanged.
	 */
	public static LinkedList<String> saveImage(String sCallingAET, CPatient p, CDecodedImage image, boolean sendOriginal, boolean doMulti, CStudy study, 
		String fileAbsPathAndName, ProgressMonitor pm, boolean anonymizeObsolete, boolean curves, boolean overlays, int CTStorageMode,
		boolean forceSeries, String[] forcedSOPClasses, String[] forcedModalities, StorageParameters sp, boolean compressDCM) throws Exception
	{
		int frameNumStart=-1, frameNumStop=-1;
		int imageType=image.getImageType();
	
		boolean doMultiFrame=false;	
		if (imageType==CImage.TYPE_CBCT)
		{ 
			// raw volumes are split into one file per frame unless doMulti is set
			
			if (!doMulti)
			{
				if (image.getCImage().isRawImage()) doMultiFrame=true;
			}
		}
	
		LinkedList<String> outputFileList = new LinkedList<String>();	
	
	
		int zIndex=-1;
	
		// This branch reads 16-bit samples from the raw volume and divides positions by the pixel
		// size, so it needs a CImage with a raw image and a nonzero pixel size.
		if (sp!=null)
		{
			// Saves every attribute the slicing below rewrites, so each can be written back before
			// returning.
			String orig_series3=image.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
			String orig_description16=image.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
			String orig_PlaneOrientation=image.getCImage().getStringAttrib(CImage.AT_SERIES_DESCRIPTION);

			String orig_SOPInstanceUID187=image.getCImage().getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
			// A missing frame-of-reference UID is generated on the source image itself before the
			// clone is made, and it stays there after the restore; an image ID of 0 is replaced by
			// a nanoTime value.
			if ( orig_SOPInstanceUID187==null )
			{
				int imageID=image.getCImage().getImageID();
				if (imageID==0) imageID=(int)(System.nanoTime());
				String sopInstanceUID = DicomTools.generateUID(imageID);
				image.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID,sopInstanceUID);
				orig_SOPInstanceUID187 = sopInstanceUID;
			}
			
			String orig_RowsOrientation=image.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
			String orig_ColumnsOrientation=image.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);
			String orig_RowsVector=image.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR);
			String orig_ColumnsVector=image.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
			double orig_thickness=image.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
			double orig_distance=image.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
			
			// make a clone for temporary modifications
			
			CImage slice_image = new CImage(image.getCImage());
			// Slices are written through this decoded wrapper; only the window center and width
			// are carried over from the source.
			CDecodedImage slice_decoded = new CDecodedImage(slice_image);
			
			slice_decoded.m_WindowCenter=image.m_WindowCenter;
			slice_decoded.m_WindowWidth=image.m_WindowWidth;
			
			// Volume is xs columns by ys rows by zs frames, and data16 is indexed [frame][row*xs +
			// column].
			int xs=image.getCImage().getRawImage().getWidth();
			int ys=image.getCImage().getRawImage().getHeight();
			int zs=image.getCImage().getRawImage().getNumFrames();
			
			double pixelSize=image.getCImage().getPixelSize_mm();
			
			// ----------------------- AXIAL -----------------------------------------
			
			if (sp.m_SendAxial)
			{
				// X by Y direction				
				int frames = (int)((sp.m_AxialStop-sp.m_AxialStart)/sp.m_AxialDistance);
				// Slice count is the span divided by the spacing, truncated and at least 1: start
				// 0, stop 40 and spacing 0.5 give 80 slices.
				if (frames<1) frames=1;

				int size = xs*ys;

				short[][] st = image.getCImage().getRawImage().getData16();
			
				// One shared frame buffer is installed on the clone once; each slice overwrites it
				// before its file is written.
				short[][] stAxial = new short[1][xs*ys];
				
				slice_image.setRawImage(new RawImage(xs,ys,1,stAxial,null));
				
				// Thickness in pixels, at least 1: 1.0 mm over 0.2 mm pixels gives 5 layers, with
				// half-width zs_start = 2.
				int slice_depth=(int)(sp.m_AxialThickness/pixelSize);
				if (slice_depth<1) slice_depth=1;
							
				int zs_start=slice_depth/2;
				
				// Positions run from one spacing below stop down toward start: with stop 40 and
				// spacing 0.5 the first slice is at 39.5 mm.
				double p_pixel=sp.m_AxialStop-sp.m_AxialDistance;
				
				System.out.println("AXIAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+sp.m_AxialStop+":START:"+sp.m_AxialStart+":D:"+sp.m_AxialDistance);
				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, sp.m_AxialThickness);
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, sp.m_AxialDistance);

				int imageID=image.getCImage().getImageID();
				if (imageID==0) imageID=(int)(System.nanoTime());
				String new_PlaneOrientation="AXIAL";
				
				String new_sopInstanceUID187 = DicomTools.generateUID(imageID);
					
				String new_RowsOrientation="L";
				String new_ColumnsOrientation="P";
				String new_RowsVector="1.0;0.0;0.0";
				String new_ColumnsVector="0.0;1.0;0.0";
				
				slice_image.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, new_sopInstanceUID187);
					
				slice_image.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, new_PlaneOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, new_RowsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, new_ColumnsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, new_RowsVector);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, new_ColumnsVector);				

				// Counting i down makes slice_num = frames - i run 1, 2, ... while p_pixel falls
				// by one spacing each pass.
				for (int i=frames-1;i>=0;i--)
				{
					// Rounds the mm position to a frame index and clamps it to 0..zs-1: 39.5 / 0.2
					// + 0.5 = 198.
					int z_pos=(int)( (p_pixel / pixelSize) + 0.5 );
					if (z_pos<0) {
						z_pos=0;
					}
					if (z_pos>=zs) {
						z_pos=zs-1;
					}
				
					// The window starts half the depth before the center and is clipped to the
					// volume: center 198 with depth 5 covers frames 196 to 200, as z_end 201 is
					// exclusive.
					int z_start=z_pos-zs_start;
					if (z_start<0) z_start=0;
					int z_end=z_start + slice_depth;
					if (z_end>zs) z_end=zs;
					
					// The loop below adds into a fresh int sum for every slice, and the shared buffer
					// takes its average.
					int[] sum = new int[size];
					
					int slice_num = frames - i;
					System.out.println("CUSTOM SLICE:"+p_pixel+":"+z_pos+":"+slice_depth+":Z:"+slice_num+":ZSTA:"+z_start+":ZEND:"+z_end+":"+slice_image.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR));
					
					for (int j=z_start;j<z_end;j++) 
					{
						for (int k=0;k<size;k++) 
						{
							sum[k]+=st[j][k];
						}						
					}
					for (int k=0;k<size;k++) 
					{
						// The cast truncates the int average back to 16 bits.
						stAxial[0][k]=(short)(sum[k]/slice_depth);
					}				
					
					p_pixel-=sp.m_AxialDistance;

					// Clears the instance UID so each slice gets a generated one instead of the
					// source's.
					slice_image.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null); // lets each slice get a generated instance UID				

					AttributeList attribList = new AttributeList();
					// Axial slices pass slice_num in the last of the four integer positions, the
					// same one the per-frame path uses for z; coronal and sagittal use the third
					// and second.
					StorageMsgOut.makeStorageMsg(p,slice_decoded,sendOriginal,0,0,0,slice_num,study,attribList,anonymizeObsolete,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities);
					// The meta information names explicit VR little endian, the same syntax the
					// file is then written in.
					FileMetaInformation.addFileMetaInformation(attribList,TransferSyntax.ExplicitVRLittleEndian,sCallingAET);				
					String slice_str = StrTools.addLeadingZeros(Integer.toString(slice_num),3);
					// Names end in a three-digit slice number and the plane letter, e.g. slice 7
					// gives <base>007A.dcm.
					String outFileAbsPathAndName = fileAbsPathAndName + slice_str + "A" + ".dcm";
					attribList.write(outFileAbsPathAndName, TransferSyntax.ExplicitVRLittleEndian, true, true);
					
					// With compression on, the written file is read back and passed to encode
					// along with its path; a nonzero return is only logged, and the path is still
					// added to the list.
					if (compressDCM)
					{
						System.out.println("Compressing image... ");

						TordeDex wrapper = new TordeDex();
					
						if (wrapper.isLoaded())
						{
							System.out.println("with compression wrapper... ");

							byte[] data = FileTools.readAsBytes(outFileAbsPathAndName);
							
							int lenIn=0, lenOut=0;
							lenIn=data.length;
							
							if ( (lenOut=wrapper.encode(data,lenIn,outFileAbsPathAndName) )!=0) System.out.println("FAILED to compress DCM file!");
							else System.out.println("OK. ");
						}
						else 
						{
							System.out.println("Wrapper NOT loaded.");
						}
					}
					
					outputFileList.add(outFileAbsPathAndName);
				} // z	
			}
			
			// ----------------------- CORONAL -----------------------------------------
			
			if (sp.m_SendCoronal)		
			{
				// X by Z direction				
				
				int frames = (int)((sp.m_CoronalStop-sp.m_CoronalStart)/sp.m_CoronalDistance);
				if (frames<1) frames=1;

				// Coronal images are xs wide and zs tall, with one row per source frame.
				int size = xs*zs;

				short[][] st = image.getCImage().getRawImage().getData16();
			
				short[][] stCoronal = new short[1][xs*zs];
				
				slice_image.setRawImage(new RawImage(xs,zs,1,stCoronal,null));
				
				int slice_depth=(int)(sp.m_CoronalThickness/pixelSize);
				if (slice_depth<1) slice_depth=1;
							
				// Half-width of the averaging window, here taken along the row (y) axis.
				int xs_start=slice_depth/2;
				
				double p_pixel=sp.m_CoronalStop-sp.m_CoronalDistance;
				
				System.out.println("CORONAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+sp.m_CoronalStop+":START:"+sp.m_CoronalStart+":D:"+sp.m_CoronalDistance);
				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, sp.m_CoronalThickness);
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, sp.m_CoronalDistance);
				
				int imageID=image.getCImage().getImageID();
				if (imageID==0) imageID=(int)(System.nanoTime());
				String new_PlaneOrientation="CORONAL";
				
				String new_sopInstanceUID187 = DicomTools.generateUID(imageID);

				String new_RowsOrientation="L";
				String new_ColumnsOrientation="F";
				String new_RowsVector="1.0;0.0;0.0";
				String new_ColumnsVector="0.0;0.0;-1.0";
				
				slice_image.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, new_sopInstanceUID187);
					
				slice_image.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, new_PlaneOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, new_RowsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, new_ColumnsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, new_RowsVector);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, new_ColumnsVector);				
				
				// Top of the volume in mm, zs times the pixel size: 400 frames of 0.2 mm give
				// 80.0.
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP,""+(zs*pixelSize));
				
				// Here i counts up, so slice_num runs frames, frames-1, ... down to 1 as p_pixel
				// falls.
				for (int i=0;i<frames;i++)
				{
					// Same rounding and clamping as the axial case, but against the ys rows.
					int y_pos=(int)( (p_pixel / pixelSize) + 0.5 );
					if (y_pos<0) {
						y_pos=0;
					}
					if (y_pos>=ys) {
						y_pos=ys-1;
					}
				
					int y_start=y_pos-xs_start;
					if (y_start<0) y_start=0;
					int y_end=y_start + slice_depth;
					if (y_end>ys) y_end=ys;
					
					int[] sum = new int[size];
					
					int slice_num = frames - i;
					System.out.println("CUSTOM SLICE:"+p_pixel+":"+y_pos+":"+slice_depth+":Z:"+slice_num+":YSTA:"+y_start+":YEND:"+y_end);
					
					// For each frame j, rows y_start..y_end-1 are summed column by column into
					// output row j.
					for (int j=0;j<zs;j++) 
					{
						for (int k=y_start;k<y_end;k++) 
						{
							for (int k2=0;k2<xs;k2++) 
							{
								sum[j*xs+k2]+=st[j][k*xs+k2];
							}
						}
					}
					for (int k=0;k<size;k++) 
					{
						stCoronal[0][k]=(short)(sum[k]/slice_depth);
					}				
					
					p_pixel-=sp.m_CoronalDistance;

					slice_image.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null); // lets each slice get a generated instance UID				

					AttributeList attribList = new AttributeList();
					StorageMsgOut.makeStorageMsg(p,slice_decoded,sendOriginal,0,0,slice_num,0,study,attribList,anonymizeObsolete,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities);
					FileMetaInformation.addFileMetaInformation(attribList,TransferSyntax.ExplicitVRLittleEndian,sCallingAET);				
					String slice_str = StrTools.addLeadingZeros(Integer.toString(slice_num),3);
					// Plane letter C marks coronal files.
					String outFileAbsPathAndName = fileAbsPathAndName + slice_str + "C" + ".dcm";
					attribList.write(outFileAbsPathAndName, TransferSyntax.ExplicitVRLittleEndian, true, true);				
			
					if (compressDCM)
					{
						System.out.println("Compressing image... ");

						TordeDex wrapper = new TordeDex();
					
						if (wrapper.isLoaded())
						{
							System.out.println("with compression wrapper... ");

							byte[] data = FileTools.readAsBytes(outFileAbsPathAndName);
							
							int lenIn=0, lenOut=0;
							lenIn=data.length;
							
							if ( (lenOut=wrapper.encode(data,lenIn,outFileAbsPathAndName) )!=0) System.out.println("FAILED to compress DCM file!");
							else System.out.println("OK. ");
						}
						else 
						{
							System.out.println("Wrapper NOT loaded.");
						}
					}
					
					outputFileList.add(outFileAbsPathAndName);
				}
			}
			
			// ----------------------- SAGITTAL -----------------------------------------
			
			if (sp.m_SendSagittal)			
			{
				// Y by Z direction				
				
				int frames = (int)((sp.m_SagittalStop-sp.m_SagittalStart)/sp.m_SagittalDistance);
				if (frames<1) frames=1;

				// Sagittal images are ys wide and zs tall.
				int size = ys*zs;

				short[][] st = image.getCImage().getRawImage().getData16();
			
				short[][] stSagittal = new short[1][ys*zs];
				
				slice_image.setRawImage(new RawImage(ys,zs,1,stSagittal,null));
				
				int slice_depth=(int)(sp.m_SagittalThickness/pixelSize);
				if (slice_depth<1) slice_depth=1;
							
				int xs_start=slice_depth/2;
				
				double p_pixel=sp.m_SagittalStop-sp.m_SagittalDistance;
				
				System.out.println("SAGITTAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+sp.m_SagittalStop+":START:"+sp.m_SagittalStart+":D:"+sp.m_SagittalDistance);
				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, sp.m_SagittalThickness);
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, sp.m_SagittalDistance);

				int imageID=image.getCImage().getImageID();
				if (imageID==0) imageID=(int)(System.nanoTime());
				String new_PlaneOrientation="SAGITTAL";
				
				String new_sopInstanceUID187 = DicomTools.generateUID(imageID);

				String new_RowsOrientation="P";
				String new_ColumnsOrientation="F";
				String new_RowsVector="0.0;1.0;0.0";
				String new_ColumnsVector="0.0;0.0;-1.0";
				
				slice_image.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, new_sopInstanceUID187);
					
				slice_image.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, new_PlaneOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, new_RowsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, new_ColumnsOrientation);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, new_RowsVector);				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, new_ColumnsVector);				
				
				slice_image.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP,""+(zs*pixelSize));
				
				for (int i=0;i<frames;i++)
				{
					// Same rounding as the other planes, clamped against the xs columns.
					int x_pos=(int)( (p_pixel / pixelSize) + 0.5 );
					if (x_pos<0) {
						x_pos=0;
					}
					if (x_pos>=xs) {
						x_pos=xs-1;
					}
				
					int x_start=x_pos-xs_start;
					if (x_start<0) x_start=0;
					int x_end=x_start + slice_depth;
					if (x_end>xs) x_end=xs;
					
					int[] sum = new int[size];
					
					int slice_num = frames - i;
					System.out.println("CUSTOM SLICE:"+p_pixel+":"+x_pos+":"+slice_depth+":Z:"+slice_num+":XSTA:"+x_start+":XEND:"+x_end);
					
					// For each frame j and row k, columns x_start..x_end-1 are summed into output
					// pixel (k, j).
					for (int j=0;j<zs;j++) 
					{
						for (int k=0;k<ys;k++) 
						{
							for (int k2=x_start;k2<x_end;k2++) 
							{
								sum[j*ys+k] += st[j][k*xs+k2];
							}
						}
					}
					for (int k=0;k<size;k++) 
					{
						stSagittal[0][k]=(short)(sum[k]/slice_depth);
					}				
					
					p_pixel-=sp.m_SagittalDistance;

					slice_image.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null); // lets each slice get a generated instance UID				

					AttributeList attribList = new AttributeList();
					StorageMsgOut.makeStorageMsg(p,slice_decoded,sendOriginal,0,slice_num,0,0,study,attribList,anonymizeObsolete,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities);
					FileMetaInformation.addFileMetaInformation(attribList,TransferSyntax.ExplicitVRLittleEndian,sCallingAET);				
					String slice_str = StrTools.addLeadingZeros(Integer.toString(slice_num),3);
					String outFileAbsPathAndName = fileAbsPathAndName + slice_str + "S" + ".dcm";
					attribList.write(outFileAbsPathAndName, TransferSyntax.ExplicitVRLittleEndian, true, true);		
					
					if (compressDCM)
					{
						System.out.println("Compressing image... ");

						TordeDex wrapper = new TordeDex();
					
						if (wrapper.isLoaded())
						{
							System.out.println("with compression wrapper... ");

							byte[] data = FileTools.readAsBytes(outFileAbsPathAndName);
							
							int lenIn=0, lenOut=0;
							lenIn=data.length;
							
							if ( (lenOut=wrapper.encode(data,lenIn,outFileAbsPathAndName) )!=0) System.out.println("FAILED to compress DCM file!");
							else System.out.println("OK. ");
						}
						else 
						{
							System.out.println("Wrapper NOT loaded.");
						}
					}
					
					outputFileList.add(outFileAbsPathAndName);
				}
			}

			// restore original
			image.getCImage().replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, orig_series3);
			// Together with the instance UID line just before it, writes each saved value back
			// onto the source image; the frame-of-reference UID keeps any value generated above.
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, orig_thickness);
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, orig_distance);
			
			image.getCImage().replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, orig_description16);

			image.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, orig_SOPInstanceUID187);
			
			image.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, orig_PlaneOrientation);				
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, orig_RowsOrientation);				
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, orig_ColumnsOrientation);				
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, orig_RowsVector);				
			image.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, orig_ColumnsVector);				
			
			
			// The reformat branch returns here, so doMultiFrame is never consulted when storage
			// parameters are given.
			return outputFileList;
		}
	
		if (!doMultiFrame)
		{
			AttributeList attribList = new AttributeList();
			// frameNumStart and zIndex are still -1 here.
			StorageMsgOut.makeStorageMsg(p,image,sendOriginal,frameNumStart,0,0,zIndex,study,attribList,anonymizeObsolete,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities);
		
			// Progress is reported only when a monitor is given: 20 after building, 30 after the
			// meta information and 99 after writing.
			if (pm!=null) pm.setProgress(20);

			FileMetaInformation.addFileMetaInformation(attribList,TransferSyntax.ExplicitVRLittleEndian,sCallingAET);

			if (pm!=null) pm.setProgress(30);

			// The shared static monitor holds pm only while the file is written, and is reset to
			// null once compression is done.
			m_ProgressMonitor=pm;
			attribList.write(fileAbsPathAndName, TransferSyntax.ExplicitVRLittleEndian, true, true);
		
			if (compressDCM)
			{
				System.out.println("Compressing image... ");
				
				TordeDex wrapper = new TordeDex();
				
				if (wrapper.isLoaded())
				{
					byte[] data = FileTools.readAsBytes(fileAbsPathAndName);

					int lenIn=0, lenOut=0;
					lenIn=data.length;
				
					System.out.println("with compression wrapper... ");

					if ( (lenOut=wrapper.encode(data,lenIn,fileAbsPathAndName) )!=0) System.out.println("FAILED to compress DCM file!");
					else System.out.println("OK. ");
				}
				else System.out.println("Wrapper NOT loaded.");
			}
		
			m_ProgressMonitor=null;

			if (pm!=null) pm.setProgress(99);
		
			outputFileList.add(fileAbsPathAndName);
		}
		else
		{
			// Frames are numbered 0 to count-1 of the decoded image's raw volume.
			frameNumStart = 0;
			frameNumStop = image.getRawImage().getNumFrames()-1;
			
			double fraction=50.0;
			
			if (pm!=null)
			{
				// Spreads 89 points over the frames, starting from 10: 100 frames advance about
				// 0.89 each. Without a monitor, fraction stays 50 and is never used.
				fraction=89.0/(frameNumStop-frameNumStart+1);
			}
			double progress = 10;
		
			// Frames are written last first: i = frameNumStop gets z = 1 and i = 0 gets z = count,
			// while makeStorageMsg receives the 1-based frame i+1.
			for (int i=frameNumStop;i>=frameNumStart;i--)
			{
				if (pm!=null)
				{
					pm.setProgress((int)(progress+0.5));
					pm.setNote("Frame " + ((frameNumStop - i) + 1) + "/" + (frameNumStop - frameNumStart + 1));
					progress+=fraction;
				}

				AttributeList attribList = new AttributeList();
				int z=frameNumStop-i+1;
				System.out.println("frameNum:"+i+":frameZ:"+z);
				StorageMsgOut.makeStorageMsg(p,image,sendOriginal,i+1,0,0,z,study,attribList,anonymizeObsolete,curves,overlays,CTStorageMode,forceSeries,forcedSOPClasses,forcedModalities);
		
				FileMetaInformation.addFileMetaInformation(attribList,TransferSyntax.ExplicitVRLittleEndian,sCallingAET);

				String slice_str = StrTools.addLeadingZeros(Integer.toString(z),3);
          
				// Per-frame names append a three-digit z with no plane letter, e.g. <base>001.dcm.
				String outFileAbsPathAndName = fileAbsPathAndName + slice_str + ".dcm";

				attribList.write(outFileAbsPathAndName, TransferSyntax.ExplicitVRLittleEndian, true, true);
			
				if (compressDCM)
				{
					System.out.println("Compressing image... ");
	
					TordeDex wrapper = new TordeDex();
					
					if (wrapper.isLoaded())
					{
						byte[] data = FileTools.readAsBytes(outFileAbsPathAndName);
	
						int lenIn=0, lenOut=0;
						lenIn=data.length;					
					
						System.out.println("with compression wrapper... ");
	
						if ( (lenOut=wrapper.encode(data,lenIn,outFileAbsPathAndName) )!=0) System.out.println("FAILED to compress DCM file!");
						else System.out.println("OK. ");
					}
					else System.out.println("Wrapper NOT loaded.");
				}

				outputFileList.add(outFileAbsPathAndName);			
			}
		}

		return outputFileList;
	}


	/**
	 * Only the constructor is called; the object is not kept.
	 */
	public void storeImage(String hostName, int hostPort, String[] sTS, String calledAET, String callingAET, String fileAbsPathAndName) throws Exception
	{
		new StorageSOPClassSCU(hostName, hostPort, calledAET, callingAET, fileAbsPathAndName, null, null, 0, sTS, 1);
	}
	
	/**
	 * Sends the whole set in one call and reports per-instance progress to StatusHandler.
	 */
	public void storeSetOfImages(String hostName, int hostPort, String[] sTS, String calledAET, String callingAET, SetOfDicomFiles dicomFileSet)  throws Exception
	{
		MultipleInstanceTransferStatusHandler status = new StatusHandler();
		new StorageSOPClassSCU(hostName ,hostPort,calledAET,callingAET,dicomFileSet,0,status,sTS,1);
}

/**
 * Prints each progress update to standard error as one line.
 */
private class StatusHandler extends MultipleInstanceTransferStatusHandler {
		 @Override
		 public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUIDOfMostRecentOutcome) {
			 System.err.print("DcmImage:updateStatus - Remaining: "+String.valueOf(nRemaining)+" ");
				System.err.print("Completed: "+String.valueOf(nCompleted)+" ");
				System.err.print("Failed: "+String.valueOf(nFailed)+" ");
				System.err.print("Warning: "+String.valueOf(nWarning)+" ");
				System.err.println("SOPInstanceUID: "+String.valueOf(sopInstanceUIDOfMostRecentOutcome)+" ");
		 }
 }
	
	
	/**
	 * Either hands the whole job to the proxy, or writes the image to temp files, sends them,
	 * deletes them and records success on the image. On a failure the files are removed, the error
	 * is logged and the exception is rethrown wrapped.
	 */
	public void storeImage(IDicomProxy proxy, int updatedBy, CPatient p, CDicomAe atomicAe, String aetCallingTitle, CDecodedImage image, 
		boolean decompress,CStudy study, StorageParameters sp) throws IOException, Exception
	{
		String tempFileAbsPath=null;

		m_CPatient=p;
		
		// The proxy is used only when AE attribute 9 is positive, and nothing is then written or
		// recorded here.
		if (proxy!=null && atomicAe.getIntAttrib(9)>0) 
		{
			proxy.storeImage(updatedBy,p,atomicAe,image.getCImage(),decompress,study,sp);
			return;
		}

		// Each flag below is true only when its AE attribute equals 1; decompress also needs the
		// caller to pass true.
		if (atomicAe.getIntAttrib(1)!=1) decompress=false;

		boolean overlays=false;
		if (atomicAe.getIntAttrib(25)==1) overlays=true; 

		boolean storeOriginal = true; 
		if (atomicAe.getIntAttrib(2)!=1) storeOriginal=false;

		boolean curves=true; 
		if (atomicAe.getIntAttrib(3)!=1) curves=false;

		boolean forceSeries=false;
		if (atomicAe.getIntAttrib(10)==1) forceSeries=true;

		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(atomicAe);
		String[] forcedModalities = PMDcmTools.getForcedModalitiesForAE(atomicAe);
		
		LinkedList<String> outputFileList = null;

		try {
		
			// createTempFile supplies a unique base name: single-file saves write to it directly,
			// while per-frame and reformat saves add suffixes and leave it empty.
			File tempFile = File.createTempFile("PMDCM_", ".tmp", new File(FileTools.getTempDir()));
			tempFileAbsPath= tempFile.getAbsolutePath();

			// decompress is passed as doMulti, so a caller's true keeps a raw CBCT volume in one
			// file when sp is null.
			outputFileList = saveImage(aetCallingTitle,p,image,storeOriginal,decompress,study,tempFileAbsPath,null,overlays,curves,false,1,
			forceSeries,forcedSOPClasses,forcedModalities,sp,false);

		} catch (Throwable e) {
			// Any Throwable from writing, errors included, is logged and turned into an
			// IOException carrying only its message.
			RxLogWriter.writeLogMsg("Failed to save DICOM image to temp file. Image ID: "+image.getImageID()+"\n"+e,true);
			RxLogWriter.writeStackTrace(e);
			throw new IOException(e.getMessage());
		}

		DicomAe ae = atomicAe.getAe();
		String aetCalledTitle = ae.getAeTitle();
		String aetHostName = ae.getHostName();
		int aetHostPort = ae.getPortNumber();

				
		String[] sTS = atomicAe.getTransferSyntaxes();

		// A positive attribute 8 sends several files as one set in a single call; otherwise each
		// file gets its own storeImage call.
		boolean storeFileSet = (atomicAe.getIntAttrib(8))>0;
		
		try
		{	

			// A single output is sent on its own; it is either tempFileAbsPath or a suffixed file.
			if (outputFileList.size()==1) 
			{
				// Both paths are deleted; when they are the same file, the second delete finds
				// nothing.
				storeImage(aetHostName, aetHostPort, sTS, aetCalledTitle, aetCallingTitle, outputFileList.getFirst());
				(new File(outputFileList.getFirst())).delete();
				
				(new File(tempFileAbsPath)).delete();
			}
			else 
			{
				if (storeFileSet)
				{
					SetOfDicomFiles sod = new SetOfDicomFiles();
				
					Iterator it = outputFileList.iterator();
					while (it.hasNext()) sod.add((String)it.next());
					
					storeSetOfImages(aetHostName,aetHostPort,sTS, aetCalledTitle, aetCallingTitle, sod);
					
					FileTools.deleteCollectionOfFiles(outputFileList,10);

					(new File(tempFileAbsPath)).delete();
				}					
				else
				{
					// The first failed send ends the loop and goes to the cleanup below.
					Iterator it = outputFileList.iterator();
					while (it.hasNext())
					{
						String fn = (String)it.next();
						storeImage(aetHostName, aetHostPort, sTS, aetCalledTitle, aetCallingTitle, fn);
					}
					FileTools.deleteCollectionOfFiles(outputFileList,10);

					(new File(tempFileAbsPath)).delete();
				}								
			}
			// Success is recorded on the image as a storage attribute holding the called AE title,
			// int value 2, the user and the current date and time.
			ImageAttrib ia = new ImageAttrib();
			ia.setImageID(image.getImageID());
			ia.setAttribType(CImage.AT_DICOM_STORAGE);
			ia.setStringValue(aetCalledTitle);
			ia.setIntValue(2);
			ia.setUpdatedBy(updatedBy);
			RxDateTime dt = RxTimeTools.getRxDateTime();
			ia.setUpdatedDate(dt.m_Date);
			ia.setUpdatedTime(dt.m_Time);	
			image.getCImage().replaceAttribute(ia);				
		
			return;
		}				
		catch( Throwable e)
		{
			(new File(tempFileAbsPath)).delete();

			// Removes whichever output files were listed before the failure.
			if (outputFileList!=null && outputFileList.size()>0) FileTools.deleteCollectionOfFiles(outputFileList,10);
            
			RxLogWriter.writeLogMsg("DICOM Storage failed. AE: "+aetCalledTitle+ " Image ID: "+image.getImageID()+"\n"+e,true);
            RxLogWriter.writeStackTrace(e);
			// Wraps the Throwable, so callers get an Exception whose cause is the original.
			throw new Exception(e);
		}
	}


	/**
	 * Asks the AE to commit the image's SOP instance, either through the proxy or through a direct
	 * SCU. It waits up to the AE's timeout for the answer, records the answer on the image and
	 * returns it. A failure anywhere before the wait leaves the status at 2.
	 */
	public int doStorageCommitment(IDicomProxy proxy, int updatedBy, CDicomAe atomicAe, String aetCallingTitle, CDecodedImage image, boolean doStorage)
	{
		String ae_host = atomicAe.getAe().getHostName();
		int ae_port = atomicAe.getAe().getPortNumber();
		String [] ae_storeTS=atomicAe.getTransferSyntaxes();
		String ae_calledTitle=atomicAe.getAe().getAeTitle();
		
		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(atomicAe);

		// AE attributes 5, 6 and 7 give the delete flag, retry count and timeout, which are passed
		// on unchanged.
		boolean ae_deleteFile=false; if (atomicAe.getIntAttrib(5)>0) ae_deleteFile=true;
		int ae_retry=atomicAe.getIntAttrib(6);
		int ae_timeout=atomicAe.getIntAttrib(7);

		// The proxy is dropped when AE attribute 9 is below 1 and doStorage is false, so a direct
		// SCU is used instead.
		if (atomicAe.getIntAttrib(9)<1 && !doStorage) proxy=null;
		

		int status=2;	

		PMStorageCommitmentSOPClassSCU r=null;
		
		// fCount is -1 without a raw image and the frame count otherwise; both UID helpers take
		// it.
		int fCount=-1;
		if (image.getRawImage()!=null) fCount=image.getRawImage().getNumFrames();
		
		int commitAction = 9;
		String transactionUID=null;

		try
		{
			
			// SOP class and instance UIDs are derived from the image and frame count through
			// StorageMsgOut, using the AE's forced SOP classes.
			String sopId = StorageMsgOut.setSopClassUID(image.getCImage(),fCount,forcedSOPClasses,null);
		
			String instanceUID=StorageMsgOut.setSopInstanceUID(image.getCImage(),fCount,null);
		
			if (fCount>0) instanceUID=instanceUID.substring(0,instanceUID.length()-4); // cut off the .nnn series
		
			if (proxy!=null)
			{
				transactionUID = proxy.doStorageCommitment(ae_host,ae_port,ae_storeTS,ae_calledTitle,sopId,instanceUID,ae_deleteFile,ae_retry,commitAction);
			}
			else r = new PMStorageCommitmentSOPClassSCU(ae_host,ae_port,ae_storeTS,ae_calledTitle,aetCallingTitle,sopId,instanceUID,ae_deleteFile,ae_retry,commitAction);
		}

		catch (Exception e)
		{
			status=2;						
		}

		// With a proxy, the transaction UID from the request is polled, and a failed poll is only
		// logged; without one, the SCU object waits itself, and if it was never built, status
		// stays 2.
		if (proxy!=null)
		{
			try
			{
				status=proxy.getCommitmentStatus(transactionUID,ae_timeout);
			}
			catch(Exception e2)
			{
				RxLogWriter.writeLogMsg("DcmImage:doStorageCommitment() - "+e2.getMessage(),true);
			}
		}
		else if (r!=null) status = r.getCommitmentStatus(ae_timeout);
		
		// The result is stored as an AT_DICOM_STORAGE_CMT attribute with the called AE title,
		// whatever the outcome.
		ImageAttrib ia = new ImageAttrib();
		ia.setImageID(image.getImageID());
		ia.setAttribType(CImage.AT_DICOM_STORAGE_CMT);
		ia.setStringValue(ae_calledTitle);
			
		if (status==1) ia.setIntValue(1);
		else ia.setIntValue(status);
		ia.setUpdatedBy(updatedBy);
		RxDateTime dt = RxTimeTools.getRxDateTime();
		ia.setUpdatedDate(dt.m_Date);
		ia.setUpdatedTime(dt.m_Time);	
		image.getCImage().replaceAttribute(ia);	

		return status;
	}

/**
 * Command-line entry point. It reads a raw reconstruction volume, optionally downsamples and
 * rescales it, and wraps it as a CBCT image with a fixed patient identity and the given exposure
 * values. The image is then written with saveImage. Read, size-parse and save failures print a
 * message and exit with status 1.
 */
public static void main(String[] args)
	{
		// Six arguments are required; up to seven more are optional and are read by position.
		if (args.length<6)
		{
			System.out.println("Usage: input_file.rec output_file.dcm x_size y_size z_size voxel_size [kV mA expTime comment HU_angle HU_offset]");
			System.out.println("\n---Required Parameters---");
			System.out.println("input_file.rec       - raw reconstruction file");
			System.out.println("output_file.dcm      - final DICOM output file");
			System.out.println("x_size,y_size,z_size - raw volume dimensions in integer voxels");
			System.out.println("voxel_size           - volume voxel size in integer micrometers");
			System.out.println("\n---Optional Parameters---");
			System.out.println("kV                   - exposure kiloVolts, decimal format");
			System.out.println("mA                   - exposure milliAmperes, decimal format");
			System.out.println("expTime              - exposure time in seconds, decimal format");
			System.out.println("comment              - image comment text, use \"double quotes\" if comment includes spaces");
			System.out.println("HU_angle             - line angle for scaling HU values, decimal format, default: 1.3");
			System.out.println("HU_offset            - line offset for scaling HU values, decimal format, default: -40");		
			System.out.println("downsample           - 2x2x2 downsampling using: 1=average,2=gaussian,3=weighted,4=max");		
			System.out.println("\n---Example---");
			System.out.println("RecToDcm out.rec test.dcm 501 501 501 200 96.0 12.0 6.0 \"Test Exposure\" 1.0 0 3");
			System.exit(1);
		}
		
		String input_filename = args[0];
		String output_filename = args[1];
		String image_comment = null;
		int x_dim=0,y_dim=0,z_dim=0;
		int pixel_size = 0;
		double kV = -1.0;
		double mA = -1.0;
		double exp_time = -1.0;
		// HU_angle 1.0 and HU_offset 0.0 are the values that skip rescaling below.
		double HU_angle=1.0;
		double HU_offset=0.0;		
		// Downsampling mode comes from the thirteenth argument; 0 leaves the volume as read.
		int HU_geometric=0;
		
		try {
			x_dim = Integer.parseInt(args[2]); y_dim = Integer.parseInt(args[3]); z_dim = Integer.parseInt(args[4]);
			pixel_size = Integer.parseInt(args[5]);
			if (args.length>6) kV = Double.parseDouble(args[6]);
			if (args.length>7) mA = Double.parseDouble(args[7]);
			if (args.length>8) exp_time = Double.parseDouble(args[8]);
			if (args.length>9) image_comment = args[9];
			if (args.length>10) HU_angle = Double.parseDouble(args[10]);			
			if (args.length>11) HU_offset = Double.parseDouble(args[11]);			
			if (args.length>12) HU_geometric = Integer.parseInt(args[12]);			
			
		} catch (NumberFormatException e)
		{
			// A bad number stops parsing at that argument and the rest keep their defaults; sizes
			// left at 0 are caught by the check below.
			e.printStackTrace(System.out);
		}

		// Each size and the voxel size must be greater than 1.
		if (x_dim<=1 || y_dim<=1 || z_dim<=1 || pixel_size<=1)
		{
			System.out.println("Invalid dimensions given:"+args[2]+","+args[3]+","+args[4]+","+args[5]);
			System.exit(1);
		}

		RawImage ri=null;
		
		try {
			ri = RawImage.readRawImage(input_filename,false,x_dim,y_dim,z_dim,false);
			
			if (HU_geometric>0)
			{
				// Halving the resolution doubles the voxel size: 200 becomes 400.
				pixel_size*=2;
				
				short[][] st1=ri.getData16();
				
				// Integer halving drops an odd trailing layer: 501 gives 250, which uses source
				// indices 0..499.
				int xs2= x_dim/2;
				int ys2=y_dim/2;
				int zs2=ri.getNumFrames()/2;
				
				short[][] st1b = new short[zs2][xs2*ys2];
				
				for (int z=0;z<zs2;z++)
				for (int y=0;y<ys2;y++)
				for (int x=0;x<xs2;x++)
				{
					// v1..v8 are the corners of one 2x2x2 block: slices z*2 and z*2+1, rows y*2
					// and y*2+1, columns x*2 and x*2+1.
					int v1=st1[z*2][(y*2)*x_dim + (x*2)+0]; 
					int v2=st1[z*2][(y*2)*x_dim + (x*2)+1]; 
					int v3=st1[z*2][(y*2+1)*x_dim + (x*2)+0]; 
					int v4=st1[z*2][(y*2+1)*x_dim + (x*2)+1]; 
					int v5=st1[z*2+1][(y*2)*x_dim + (x*2)+0]; 
					int v6=st1[z*2+1][(y*2)*x_dim + (x*2)+1]; 
					int v7=st1[z*2+1][(y*2+1)*x_dim + (x*2)+0]; 
					int v8=st1[z*2+1][(y*2+1)*x_dim + (x*2)+1];

					// Mode 1 averages the eight values; mode 2 weights them 16, 8, 8, 4, 8, 4, 4,
					// 2 and divides by their sum of 54, so v1 counts most.
					if (HU_geometric==1) st1b[z][y*xs2+x] = (short)( (v1+v2+v3+v4+v5+v6+v7+v8) /8);
					else if (HU_geometric==2) st1b[z][y*xs2+x] = (short)( (16*v1+8*v2+8*v3+4*v4+8*v5+4*v6+4*v7+2*v8) /54); 
					else if (HU_geometric==3)
					{
						// Mode 3 weights each value by itself, giving the sum of squares over the
						// sum: 10 with seven zeros gives 100 / 10 = 10. An all-zero sum gives 0
						// instead of dividing.
						int sum = v1+v2+v3+v4+v5+v6+v7+v8; 
						if (sum==0) st1b[z][y*xs2+x]=0;
						else st1b[z][y*xs2+x] = (short)((v1*v1+v2*v2+v3*v3+v4*v4+v5*v5+v6*v6+v7*v7+v8*v8) /sum);
					}
					else if (HU_geometric==4)
					{
						// Mode 4 keeps the largest of the eight through a cascade of strict
						// comparisons that starts from v1.
						int v = v1;
						if (v2>v1 && v2>v3 && v2>v4 && v2>v5 && v2>v6 && v2>v7 && v2>v8) v=v2;
						else if (v3>v1 && v3>v4 && v3>v5 && v3>v6 && v3>v7 && v3>v8) v=v3;
						else if (v4>v1 && v4>v5 && v4>v6 && v4>v7 && v4>v8) v=v4;
						else if (v5>v1 && v5>v6 && v5>v7 && v5>v8) v=v5;
						else if (v6>v1 && v6>v7 && v6>v8) v=v6;
						else if (v7>v1 && v7>v8) v=v7;
						else if (v8>v1) v=v8;
						st1b[z][y*xs2+x] = (short)v;
					}
				}				
				// The halved volume replaces the one read; a mode outside 1 to 4 leaves every
				// sample at 0.
				ri = new RawImage(xs2,ys2,zs2,st1b,null);
			}
		}
		catch (Exception e)
		{
			System.out.println("Failed to read rec image:"+e.getLocalizedMessage());
			System.exit(1);
		}

		if (ri==null) 
		{
			System.out.println("Failed to read rec image\n");
			System.exit(1);
		}

		// Rescaling runs only when either value differs from its no-op default.
		if (HU_angle!=1.0 || HU_offset!=0.0)
		{
			adjustHUValues(ri.getData16(),HU_angle,HU_offset);
		}
			
		Person person=new Person();
		person.setExternalID("1");
		person.setLastName("Volume Scanner");
		person.setFirstName("Demo");		
		CPatient cPatient = new CPatient(person,null);
		
		ImageInfo imInfo = new ImageInfo();
		imInfo.setImageType(CImage.TYPE_CBCT);
		// Voxel size is the integer from the command line, doubled if the volume was downsampled.
		imInfo.setPixelSize(pixel_size);
		
		CImage cimage = new CImage(imInfo,null);
		
		cimage.setRawImage(ri);
		
		cimage.getRawImage().setMaxValue(0);
		cimage.getRawImage().getMaxValue();
		
		System.out.println("Max Value:"+cimage.getRawImage().getMaxValue());
		
		CDecodedImage decoded_image = new CDecodedImage(cimage);
		
		boolean sendOriginal=false;
		boolean decompress=true;
		CStudy study=null;

		// Exposure values become image parameters 100, 101 and 102 for kV, mA and exposure time; a
		// negative value means not given and adds nothing.
		LinkedList pvector = new LinkedList();
		if (kV>=0) 
		{
			ImageParam ip = new ImageParam();
			ip.setParamNumber(100);
			ip.setDoubleValue(kV);
			pvector.add(ip);
		}
		if (mA>=0) 
		{
			ImageParam ip = new ImageParam();
			ip.setParamNumber(101);
			ip.setDoubleValue(mA);
			pvector.add(ip);
		}
		if (exp_time>=0) 
		{
			ImageParam ip = new ImageParam();
			ip.setParamNumber(102);
			ip.setDoubleValue(exp_time);
			pvector.add(ip);
		}
		
		cimage.setImageParams(pvector);

		if (image_comment!=null) cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS,image_comment);
		
		String aetCallingTitle="ROMEXIS";
		DcmImage r = new DcmImage();
		
		try
		{

		// Calls the first overload with decompress as the raw flag, so the CBCT volume is written
		// as a single file at output_filename, with no monitor and with curves and forceSeries
		// false.
		r.saveImage(aetCallingTitle, cPatient, decoded_image, sendOriginal, decompress, study, output_filename, null, false, false, null, null);
		
		}
		catch (Exception e)
		{
			System.out.println("Error saving DICOM image:"+e.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Maps every 16-bit sample in place through v = sample * a + b, clamped to 0..32767. A
	 * 65536-entry table is built once, and each sample's unsigned bit pattern indexes it.
	 * Exceptions are printed, not thrown.
	 */
	public static void adjustHUValues(short[][] st, double a, double b)
	{
		System.out.println("DcmImage:Adjusting HU values:angle:"+a+":offset:"+b);

		try {
		
		// The table holds one entry per short value, so each sample costs a single
		// lookup instead of a floating-point multiply.
		short[] lut = new short[0x10000];
		
		for (int i=0;i<lut.length;i++)
		{
			// Index i is read back as a signed short so the table matches signed samples: entry
			// 0xFFFF holds the result for -1.
			double v = ((short)i)*a + b;
			// Clamping keeps results in the non-negative short range: with a = 1.3 and b = -40,
			// 100 maps to 90, -5 to 0 and 30000 to 32767.
			if (v<0) v=0;
			if (v>0x7fff) v=0x7fff;
			lut[i] = (short)v;
		}
		
		for (int i=0;i<st.length;i++)
		{
			for (int k=0;k<st[i].length;k++)
			{
				// Masking with 0xffff turns a negative short into its table index, e.g. -1 into
				// 65535.
				st[i][k] = lut[st[i][k] & 0xffff];
			}
		}
		}				
		catch (Exception e)
		{
			System.out.println("CBCTCaptureDlg:adjustHUValues:e:"+e);
			e.printStackTrace(System.out);
		}
	}


}
