/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the DICOM proxy (valroro.iserver.IDicomProxy) that the clients call.
 */
package zendania.standin;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;
import com.lansazo.query.PMPatientRootQueryInformationModel;
import com.lansazo.query.PMQueryTreeModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

import vallanix.tools.ResTools;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.IDicomResponseLogger;

/**
 * The server's DICOM storage: an image whose storage node is set to communicate through the
 * server is written as DICOM and sent by the server, with the project's own DcmImage, under the
 * server's own AE title (global setting 174). The query of a query/retrieve node is a patient-root
 * C-FIND sent by the server with the project's own information model. A retrieve is a C-MOVE
 * from the node to the server's own SCP AE title (global setting 189), which dcmtk's movescu
 * sends and whose images it receives on the server's query/retrieve port (setting 179); the
 * received files are stored as the server stores images.
 */
final class DicomMembers
{
	/**
	 * The status reported when no final move response came (the node not reached, the
	 * association refused or broken): failed, unable to process.
	 */
	static final int STATUS_NO_RESPONSE = 0xc000;

	private final StandInStore m_Store;

	DicomMembers(StandInStore _store)
	{
		m_Store = _store;
	}

	/**
	 * Sends the image to the AE. The client sends no pixel data along, so the stored image's is
	 * taken.
	 */
	public void storeImage(int db_uid, CPatient patient, CDicomAe ae, CImage image, boolean compressionLossless, CStudy study,
		StorageParameters parameters) throws Exception
	{
		if (!new ImagingMembers(m_Store).takeStoredData(image))
			throw new Exception("No image " + image.getImageID());
		CDecodedImage decoded = new CDecodedImage(image);
		decoded.decode();
		new DcmImage().storeImage(null, db_uid, patient, ae, aeTitle(174), decoded, compressionLossless, study, parameters);
	}

	/**
	 * Sends the filter as a patient-root C-FIND to the node, calling from the AE title qror. Each
	 * response's patient is listed once; the study keys it carries (date, time, accession number)
	 * are that patient's study, listed under the patient's ID.
	 */
	public CQRData doPatientRootQuery(AttributeList srcList, CDicomAe ae2, String qror, IDicomResponseLogger logger) throws Exception
	{
		DicomAe ae = ae2.getAe();
		PMQueryTreeModel model = new PMPatientRootQueryInformationModel(ae.getHostName(), ae.getPortNumber(),
			new String[] { ae.getAeTitle() }, ae.getAeTitle(), qror, 0, logger).performQuery(srcList);
		ArrayList<CQREntry> patients = new ArrayList<CQREntry>();
		HashMap<String, ArrayList<CQRStudyEntry>> studies = new HashMap<String, ArrayList<CQRStudyEntry>>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			AttributeList list = ((PMQueryTreeModel.Record) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()).getAttributeList();
			CPatient patient = StorageMsgIn.patientFromAttribList(list);
			if (!studies.containsKey(patient.getExternalID()))
			{
				CQREntry entry = new CQREntry();
				entry.setCPatient(patient);
				patients.add(entry);
				studies.put(patient.getExternalID(), new ArrayList<CQRStudyEntry>());
			}
			int date = StorageMsgIn.getDateForImage(list);
			String accession = Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
			if (date > 0 || accession != null)
				studies.get(patient.getExternalID()).add(new CQRStudyEntry(date, StorageMsgIn.getTimeForImage(list), accession,
					Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID)));
		}
		return new CQRData(patients, studies);
	}

	/**
	 * Moves the images of the filter's patient (level PATIENT and the Patient ID) from the node
	 * into the server, patient root; see {@link #retrieve}.
	 */
	public boolean doPatientRootRetrieve(CUser user, int part_id, AttributeList parameterplist, CDicomAe ae, String cur_aet,
		IDicomResponseLogger logger) throws Exception
	{
		return retrieve("--patient", parameterplist, ae, cur_aet, logger);
	}

	/**
	 * Moves the images of the filter's study (level STUDY and the Study Instance UID) from the
	 * node into the server, study root; see {@link #retrieve}.
	 */
	public boolean doStudyRootRetrieve(CUser user, int part_id, AttributeList parameterplist, CDicomAe ae, String cur_aet,
		IDicomResponseLogger logger) throws Exception
	{
		return retrieve("--study", parameterplist, ae, cur_aet, logger);
	}

	/**
	 * Starts the retrieve and returns true; it runs on a thread of its own, since the client
	 * answers its status with calls on the server. movescu sends the filter as a C-MOVE to the
	 * node from the calling AE title, with the server's own SCP AE title as the destination, and
	 * receives the images on the server's query/retrieve port; its lines go to the logger. Each
	 * received file is then stored: its patient found by Patient ID or inserted, its image
	 * inserted (a volume with its DICOM file in the images folder). Last, the logger gets the
	 * move's DICOM status, or {@link #STATUS_NO_RESPONSE}.
	 *
	 * @param _model movescu's information model option
	 */
	private boolean retrieve(String _model, AttributeList _filter, CDicomAe _ae, String _callingAe, final IDicomResponseLogger _logger)
		throws Exception
	{
		DicomAe ae = _ae.getAe();
		GlobalSetting port = globalSetting(179);
		final File folder = Files.createTempDirectory("retrieve").toFile();
		final ArrayList<String> command = new ArrayList<String>(Arrays.asList("movescu", "--debug", _model, "--aetitle", _callingAe,
			"--call", ae.getAeTitle(), "--move", aeTitle(189), "--port",
			String.valueOf((port != null && port.getIntValue() > 0) ? port.getIntValue() : 104), "--output-directory", folder.getPath()));
		for (Attribute a : _filter.values())
		{
			command.add("--key");
			command.add(String.format("%04x,%04x=%s", Integer.valueOf(a.getTag().getGroup()), Integer.valueOf(a.getTag().getElement()),
				a.getDelimitedStringValuesOrEmptyString()));
		}
		command.add(ae.getHostName());
		command.add(String.valueOf(ae.getPortNumber()));
		new Thread("retrieve from " + ae.getAeTitle())
		{
			@Override
			public void run()
			{
				int status = STATUS_NO_RESPONSE;
				try
				{
					status = move(command, _logger);
					storeReceived(folder, _logger);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					log(_logger, e.toString());
				}
				for (File f : folder.listFiles())
					f.delete();
				folder.delete();
				try
				{
					_logger.reportStatus(status);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		}.start();
		return true;
	}

	/**
	 * Runs movescu and hands its lines but the debug ones and the dump of the identifier to the
	 * logger. Returns the DICOM status of the final move response, or {@link #STATUS_NO_RESPONSE}.
	 */
	private static int move(ArrayList<String> _command, IDicomResponseLogger _logger) throws Exception
	{
		Process movescu = new ProcessBuilder(_command).redirectErrorStream(true).start();
		int status = STATUS_NO_RESPONSE;
		boolean finalResponse = false;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(movescu.getInputStream())))
		{
			for (String line; (line = out.readLine()) != null;)
			{
				if (line.contains("Received Final Move Response"))
					finalResponse = true;
				if (finalResponse && line.contains("DIMSE Status") && line.contains(": 0x"))
				{
					status = Integer.parseInt(line.substring(line.indexOf(": 0x") + 4, line.indexOf(": 0x") + 8), 16);
					finalResponse = false;
				}
				String text = line.length() > 3 ? line.substring(3).trim() : "";
				if (!line.startsWith("D:") && text.length() > 0 && !text.startsWith("(") && !text.startsWith("#"))
					log(_logger, text);
			}
		}
		movescu.waitFor();
		return status;
	}

	/**
	 * Stores each received file as the server stores images, read with the project's own
	 * DcmImage: the patient found by its Patient ID or inserted, then the image inserted, with its
	 * data, or, a volume (type 5, sub-type 1), with its DICOM file written to the images folder. A
	 * file whose SOP Instance UID (attribute 3) an active image of the patient of its type already
	 * has, and a file that can't be stored, are logged and passed over.
	 */
	private void storeReceived(File _folder, IDicomResponseLogger _logger) throws Exception
	{
		StandInSession session = new StandInSession(m_Store, null);
		IResourceProxy resource = (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, session.members(IResourceProxy.class));
		IImagingProxy imaging = (IImagingProxy) Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(),
			new Class<?>[] { IImagingProxy.class }, session.members(IImagingProxy.class));
		File[] files = _folder.listFiles();
		Arrays.sort(files);
		for (File file : files)
		{
			try
			{
				byte[] data = Files.readAllBytes(file.toPath());
				DcmImage dcm = new DcmImage();
				dcm.loadImage(data);
				CPatient patient = dcm.getPatient();
				LinkedList<Person> found = ResTools.findPersonByExtID(resource, patient.getExternalID(), null);
				ArrayList<CPatient> patients = (found != null) ? resource.selectCPatient(found.getFirst(), false, null) : null;
				patient = (patients != null && !patients.isEmpty()) ? patients.get(0) : resource.insertCPatient(patient);
				CImage image = dcm.getCDImage().getCImage();
				ImageInfo info = image.getImageInfo();
				info.setPatientID(patient.getPersonID());
				boolean held = false;
				for (CImage stored : imaging.getCImagesForImageInfos(imaging.getImageInfos(info)))
					held |= image.getStringAttrib(3).equals(stored.getStringAttrib(3));
				if (held)
				{
					log(_logger, "Held already " + file.getName() + " for " + patient.getLastName() + ", " + patient.getFirstName() + " ("
						+ patient.getExternalID() + ")");
					continue;
				}
				if (info.getImageType() == 5 && info.getImageSubType() == 1)
				{
					image.resetImageData();
					CImage stored = imaging.insertImage(patient, null, image, null, 0, false, m_Store.imageFolder().getAbsolutePath());
					Files.copy(file.toPath(), new File(stored.getStringAttrib(1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				else
					imaging.insertImage(patient, null, image, data, 0, false);
				log(_logger, "Stored " + file.getName() + " for " + patient.getLastName() + ", " + patient.getFirstName() + " ("
					+ patient.getExternalID() + ")");
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
				log(_logger, "Not stored " + file.getName() + ": " + e);
			}
		}
	}

	private static void log(IDicomResponseLogger _logger, String _text)
	{
		try
		{
			_logger.setLogText(_text);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * The stored global setting of the key, or null.
	 */
	private GlobalSetting globalSetting(int _key)
	{
		for (GlobalSetting gs : m_Store.m_GlobalSettings)
		{
			if (gs.getSKey() == _key)
				return gs;
		}
		return null;
	}

	/**
	 * The AE title stored in the global setting of the key (174 the server's own, 189 its own
	 * SCP's), else the stand-in's.
	 */
	private String aeTitle(int _key)
	{
		GlobalSetting gs = globalSetting(_key);
		return (gs != null && gs.getStringValue() != null && gs.getStringValue().length() > 0) ? gs.getStringValue() : ImagingMembers.AE_TITLE;
	}
}
