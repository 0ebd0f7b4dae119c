package ralradex.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;

public class CloudTools {
	
	public final static String UNREADABLE_STRING = "***";

	public static final String RX_TRANSFERS_DIRNAME = "RxTransfers";
	private final static String passwE = "PLACEHOLDER_CLOUD_USER_PASSWORD_KEY";
	
	// param could be null.
	/**
	 * Creates uncrypted or crypted zip file based on given parameters.
	 * Zip file creation method depends on encryptionMethod parameter value.
	 * @param id				Assembly id of Cloud Case.
	 * @param zipName			Name of target zip file in absolute path name.
	 * @param wholeFolder		If true, full asselmbly folder is copied in zip file as is, no extra folders or files are created anywhere.
	 * @param config6			If true, content xml + jpg and rox files are copied in folder "id", and this folder is copied in zip.
	 * @param password			Password for the zip file. If null or empty, zip file is not password protected.
	 * @param params			Parameters for encryption method.
	 * @return					True if zip file was created succesfully, false if error occured.
	 */
	static public boolean createZipFile(String id, String zipName, boolean wholeFolder, boolean config6, String password, CloudCaseParams params)
	{
		// When params is null, method 3 is used, so null params always select the chilkat path.
		int encryptionMethod = 3;
		if(params != null) {
			encryptionMethod = params.getEncryptionMethod();
		}
		
		// Every value of 3 or more takes the chilkat path. Only values below 3 use zip4j, and the
		// extract side must make the same choice.
		if(encryptionMethod >= 3) {
			return createZipFile_chilkatLib(id, zipName, wholeFolder, config6, password);
		}
		else {
			return createZipFile_lingala(id, zipName, wholeFolder, config6, password);
		}		
	}
	
	/**
	 * Creates encrypted zip file based on given parameters.
	 * @param id				Assembly id of Cloud Case.
	 * @param zipName			Target zip file.
	 * @param wholeFolder		If true, full asselmbly folder is copied in zip file as is, no extra folders or files are created anywhere.
	 * @param config6			If true, content xml + jpg and rox files are copied in folder "id", and this folder is copied in zip.
	 * @param password			Password for the zip file. If null or empty, zip file is not password protected.
	 * @return					True if zip file was created succesfully, false if error occured.
	 */
	private static boolean createZipFile_lingala(String id, String zipName, boolean wholeFolder, boolean config6, String password)
	{
		boolean ret = true;
		String zipFolder = null;

		zipFolder = getZipAssemblyFolder(id);
		zip4jWrapper zipFile = null;
		try {
			zipFile = new zip4jWrapper(zipName, true);
			// A null or empty password produces an unencrypted zip. This is logged, not treated as
			// an error.
			if(password != null && password.length() > 0) {
				zipFile.enableEncryption(true);
				zipFile.setEncryptionMethod(99); // AES
				zipFile.setEncryptionAESKeyStregth(3); // AES 256
				zipFile.setEncryptionPassword(password);
			}
			else  {
				System.out.println("NOTE (L): no encryption added in zip " + zipName);
			}			
		} catch (Exception e) {
			// Any failure while creating or configuring the zip object returns false before any
			// files are touched.
			return false;
		}
		
		File folder, xml;
		if(wholeFolder == true)
		{
			if(!zipFile.addFolder(zipFolder))
			{
				System.out.println("Failed to add folder " + zipFolder + " to zip file");
				ret = false;
			}
		}
		else
		{
			folder = new File(zipFolder + FileTools.getFileSeparator() + "images");
			
			File[] files = folder.listFiles();
			
			if(zipFile != null)
			{
				if(config6)
				{
					if(folder != null && folder.isDirectory())
					{
						// This is the zip4j counterpart of the chilkat id-folder layout. Both
						// paths must produce the same archive structure.
						xml = new File(zipFolder + FileTools.getFileSeparator() + id);
						
						try {
							
							File zip = new File(zipName);
							
							File f1 = new File(getXMLPathName(zip.getName(), false, id));
							File f2 = new File(folder.getPath() + FileTools.getFileSeparator() + f1.getName());
							
							if(f1 != null && f1.exists() && f1.isFile()) {
								FileTools.copyFile(f1, f2);
							}								
							else {
								System.out.println("Case content xml DID NOT exist. Not added in package");
							}
						}
						catch(Exception e) {
							e.printStackTrace(System.out);
						}
	
						
						if(!folder.renameTo(xml))
							return false;
						
						if(!zipFile.addFolder(xml.getPath()))
						{
							System.out.println("Failed to add folder " + xml.getPath() + " to zip file");
							return false;
						}
					}
				}
				else
				{
					// Each image is added independently. A failure on one is logged and does not
					// stop the rest.
					if(files != null)
					{
						for(File f : files)
						{
							try {
								if(!zipFile.addFile(f))
								{
									RxLogWriter.writeLogMsg("Failed to add image " + f.getName() + " to case file!", true);
								}
							}catch (Exception e) {
								RxLogWriter.writeLogMsg("Exception occurred while adding image " + f.getName() + " to case file");
							}						
						}						
					}
					
					File zip = new File(zipName);
					if(!zipFile.addFile(new File(getXMLPathName(zip.getName(), false, id))))
						RxLogWriter.writeLogMsg("Failed to add Case content XML to Cloud package", true);
				}
			}
			
			// The images are deleted after zipping here as well, so a second call finds an empty
			// folder.
			if(files != null)
			{
				for(int i = 0; i < files.length; i++)
					if(!files[i].delete()) {
						RxLogWriter.writeLogMsg("Could not remove content file", true);						
					}
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates encrypted zip file based on given parameters.
	 * @param id				Assembly id of Cloud Case.
	 * @param zipName			Target zip file.
	 * @param wholeFolder		If true, full asselmbly folder is copied in zip file as is, no extra folders or files are created anywhere.
	 * @param config6			If true, content xml + jpg and rox files are copied in folder 'id', and this folder is copied in zip.
	 * @param password			Password for the zip file.
	 * @return					True if zip file was created succesfully, false if error occured.
	 */
	private static boolean createZipFile_chilkatLib(String id, String zipName, boolean wholeFolder, boolean config6, String password)
	{
		boolean ret = true;
		String zipFolder = null;

		zipFolder = getZipAssemblyFolder(id);
		CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
	

		File folder, xml;
		int progressStep;
		// The whole folder goes into the zip as it is, and nothing is copied, renamed or deleted.
		if(wholeFolder == true)
		{
			if(!zipApi.zipFolderAtOnce(zipFolder, zipName, password))
			{
				System.out.println("Failed to add folder " + zipFolder + " to zip file");
				ret = false;
			}
		}
		else
		{
			folder = new File(zipFolder + FileTools.getFileSeparator() + "images");
			
			File[] files = folder.listFiles();
			// The +1 keeps the divisor non-zero for an empty images folder. For example, 4 files
			// give 100/5 = 20.
			progressStep =  100/((files != null ? files.length : 0)+1);
			
			if(config6)
			{
				 // The images folder is renamed to the id, so the archive holds one top-level
				 // folder named after the assembly id.
				 xml = new File(zipFolder + FileTools.getFileSeparator() + id);
				
				try {
						// The content XML is found from the zip's file name: "abc.zip" becomes
						// "abc.xml" in the assembly folder. It is copied into images before the
						// rename so that it ends up inside the id folder.
						File zip = new File(zipName);
						File f1 = new File(getXMLPathName(zip.getName(), false, id));
						File f2 = new File(folder.getPath() + FileTools.getFileSeparator() + f1.getName());
						
						if(f1 != null && f1.exists() && f1.isFile()) {
							FileTools.copyFile(f1, f2);
						}								
						else {
							System.out.println("Case content xml DID NOT exist. Not added in package");
						}
				}
				catch(Exception e) {
					e.printStackTrace(System.out);
				}

				
				// If the rename fails, false is returned before anything is zipped.
				if(!folder.renameTo(xml))
					return false;
				
				if(!zipApi.zipFolderAtOnce(xml.getPath(), zipName, password))
				{
					System.out.println("Failed to add folder " + xml.getPath() + " to zip file");
					return false;
				}
			}
			else
			{
				// sets password.
				zipApi.initZipPacket(zipName, password);
				
				if(files != null)
				{
					for(File f : files)
					{
						try {
							if(!zipApi.addFileToZip(f.getPath()))
							{
								RxLogWriter.writeLogMsg("Failed to add image " + f.getName() + " to case file!", true);
							}
						}catch (Exception e) {
							RxLogWriter.writeLogMsg("Exception occurred while adding image " + f.getName() + " to case file");
						}
					}
				}
				
				File zip = new File(zipName);
				if(zipApi.addFileToZip(new File(getXMLPathName(zip.getName(), false, id)).getPath()) == false)
					RxLogWriter.writeLogMsg("Failed to add Case content XML to Cloud package", true);
				
				zipApi.finalizeZipPacket();
			}
			
			// Source images are deleted after zipping, whatever the outcome of the individual
			// adds.
			if(files != null)
				for(int i = 0; i < files.length; i++)
					if(!files[i].delete())
						RxLogWriter.writeLogMsg("Could not remove content file", true);
		}
		
		return ret;
	}
	
	/*
	 * Creates a zip file without encryption from the given folder.
	 */
	static public boolean createUncryptedZip(String fileName, File assembleFolder )
	{
		boolean ret = true;
		zip4jWrapper zipFile = null;
		try {
			zipFile = new zip4jWrapper(fileName, true);
			zipFile.enableEncryption(false);
			zipFile.setEncryptionMethod(-1);			
		}
		catch(Exception e) {
			return false;
		}
		
		if(!zipFile.addFolder(assembleFolder.getPath()))
		{
			System.out.println("Failed to add folder " + assembleFolder.getPath() + " to zip file");
			ret = false;
		}
		
		return ret;
	}
	
	// Note! parameter params could be null.
	/**
	 * Extracts Cloud transfer zip file.
	 * Extraction method depends on parameters given, when parameter params is null, then uses default encryptionMethod.
	 * @param zipName			Cloud zip file for extracting.
	 * @param password			Password for encrypted zip file.
	 * @param params			Parameters for encryption. Could be null.
	 * @param folderName		Folder for extraction.
	 * @return					Returns true, if extraction was succesfully, false if extraction failed.
	 */
	public static boolean extractZipFile(String zipName, String password, CloudCaseParams params, String folderName)
	{			
		// The default and the threshold must match createZipFile, or a package would be opened
		// with the wrong library.
		int encryptionMethod = 3;
		if(params != null) {
			encryptionMethod = params.getEncryptionMethod();
		}
		
		if(encryptionMethod >= 3) {
			return extractEncryptedZipFile_chilkatLib(zipName, password, folderName);
		}
		else {
			return extractZipFile_lingala(zipName, password, folderName);
		}
	}
	
	/**
	 * Extracts Cloud transfer zip file.
	 * @param zipName			Cloud zip file for extracting.
	 * @param password			Password for encrypted zip file.
	 * @param folderName		Folder for extraction.
	 * @return					Returns true, if extraction was succesfully, false if extraction failed.
	 */
	private static boolean extractZipFile_lingala(String zipName, String password, String folderName)
	{	
		boolean ret = false;
		
		String extractFolder = getExtractFolder(folderName);
		// zipName is relative to the download folder, not an absolute path. A missing file returns
		// false without logging.
		File file = new File(getDownloadFolder() + zipName);
		
		if(!file.exists())
			return ret;
		
		try
		{
			 net.lingala.zip4j.core.ZipFile zipf = new net.lingala.zip4j.core.ZipFile(file.getAbsolutePath());
			 // The password is set only for encrypted archives, so a plain zip extracts even when
			 // a password is given.
			 if(zipf.isEncrypted())
				 zipf.setPassword(password);
	
			 RxLogWriter.writeLogMsg("Cloud: Extracting zip file (method L) " + file.getAbsolutePath());
			 zipf.extractAll(extractFolder);
			 
			 ret = true;
			 
		}
		catch (ZipException e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: Extracting failed (L): " + e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: Extracting failed (method L): " + e.getMessage());
		}

		return ret;
	}
	
	/**
	 * Extracts Cloud transfer zip file.
	 * Falls back to the older extraction method if extraction fails.
	 * @param zipName			Cloud zip file for extracting.
	 * @param password			Password for encrypted zip file.
	 * @param folderName		Folder for extraction.
	 * @return					Returns true, if extraction was succesfully, false if extraction failed.
	 */
	private static boolean extractEncryptedZipFile_chilkatLib(String zipName, String password, String folderName)
	{		
		boolean ret = false;
		
		String extractFolder = getExtractFolder(folderName);
		File file = new File(getDownloadFolder() + zipName);
		
		if(!file.exists())
			return ret;
		
		try
		{
			CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
			RxLogWriter.writeLogMsg("Cloud: Extracting zip file (method C) " + file.getAbsolutePath());
	
			// A false result from chilkat is retried with zip4j using the same arguments. An
			// exception from chilkat skips the retry and returns false.
			ret = zipApi.extractZip(file.getPath(), extractFolder, password);
			if(ret == false) {
				RxLogWriter.writeLogMsg("ERROR: Cloud Zip file extraction failed (method C)");
				// fallback to the older extraction method
				ret = extractZipFile_lingala(zipName, password, folderName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("ERROR: Cloud Zip file extraction failed: " + e.getMessage());
		}

		return ret;
	}

	/**
	 * Creates unique case password. Password is built from characters 75-106 of the case id (if id is long enough)
	 * and the first 32 characters of the address, encrypted and cut to 63 characters.
	 * Because of this, same id and address form the same password.
	 * @param id		Cloud case assembly ID.
	 * @param address	Server address.
	 * @param cryptStrength	Password crypt strength. With value 3 or more, part of the address is also used in encryption.
	 * @return			Password for encrypting and decrypting Cloud files, or null on error.
	 */
	public static String createUniqueCasePassword(String id, String address, int cryptStrength)
	{
		String casedId = "";
		String baseWordOriginal = "";
		String baseword = "";
		String ret = null;
		
		// Characters 75 to 105 of the id (31 characters) are used only when the id is longer than
		// 106; shorter ids contribute nothing, so the password then depends on the address alone.
		if(id.length() > 106) {
			casedId = id.substring(75, 106);			
		}
		
		// The address must have at least 32 characters. This call sits outside the try block, so a
		// shorter address throws instead of returning null.
		baseWordOriginal = address.substring(0, 32);
		
		// The same id and address always give the same base word, so uploader and downloader can
		// each derive the password without exchanging it.
		baseword = casedId + baseWordOriginal;
		
		try
		{
			String dLabel = "";
			// The label is the 8 characters just before the last 4. For example, a 40-character
			// address gives substring(28, 36).
			if(address.length() > 12) {
				int len = address.length();
				dLabel = address.substring(len-12, len-4);
			}
							
			TxtEncrypter encrypter = null;
			// Strength 3 or more puts the address label into the encrypter. A password made with
			// one strength cannot be reproduced with the other.
			if(cryptStrength >= 3) {
				encrypter = new TxtEncrypter(20, null, dLabel);
			}
			else {
				encrypter = new TxtEncrypter(20, null, null);
			}
			
			if(encrypter != null) {
				ret = encrypter.encrypt(baseword);
				// The result is cut to 63 characters, which matches the 63-character limit checked
				// in encryptPassword.
				ret = ret.substring(0, 63);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		return ret;
	}
	
	/**
	 * Test, if password is crypted. If casePaswordType larger than 1000, then case has crypted password.
	 * @param casePWType	Case password type.
	 * @return	True, if password type has crypted bit set.
	 */
	public static boolean isCasePasswordCrypted(int casePWType) {
		// The test is strictly greater, so exactly 1000 counts as not crypted. createFileType adds
		// 1000 for crypt, and all such types are above 1000.
		if(casePWType > 1000) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Encrypts given anonymous case id string for database.
	 * @param idStr Case Id string. 
	 * @param encrKeyHexStr Hex string of encryption key for encrypting password.
	 * @return Encrypted password. If password is too long, returns empty string.
	 */
	public static String encryptPassword(String idStr, String encrKeyHexStr) 
	{
		String encrPw = ""; 
		
		// Input longer than 63 characters returns an empty string without encrypting. This matches
		// the length produced by createUniqueCasePassword.
		if(idStr.length() > 63) {
			System.out.println("String length too long!");
			return encrPw;
		}
		
		try {
			
			byte[] keyArr = TxtEncrypter.hexToByte(encrKeyHexStr);
			
			TxtEncrypter encrypter = new TxtEncrypter(null, keyArr);
			
			encrPw = encrypter.encrypt(idStr);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encrPw;
	}

	/**
	 * Decrypts given anonymous case id string for database.
	 * @param encrPw Password to decrypt.
	 * @param decrKeyHexStr Hex string of decryption key for decrypting password.
	 * @return Anonymous case id as decrypted string.
	 */
	public static String decryptPassword(String encrPw, String decrKeyHexStr)
	{
		String idStr = "";
		
		try {
			
			byte[] keyArr = TxtEncrypter.hexToByte(decrKeyHexStr);
			TxtEncrypter decrypter = new TxtEncrypter(keyArr, null);
			
			idStr = decrypter.decrypt(encrPw);
		} catch (NullPointerException e) {
			RxLogWriter.writeLogMsg("NullPointerException, possibly caused by unsupported encryption method or missing private key.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idStr;
	}
	
	static public String encryptString(String str, String pw, CloudCaseParams params)
	{
		// params must not be null here, unlike in the file and zip methods, which default to
		// method 3.
		int encryptionMethod = params.getEncryptionMethod();
		
		String encrUri = "";
		if(encryptionMethod >= 3) {
			CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
			encrUri = zipApi.encryptString(str, pw);			
		}
		else {
			TxtEncrypter encrypter = new TxtEncrypter(pw);
			encrUri = encrypter.encrypt(str);
		}
		
		return encrUri;
	}
	
	static public String decryptString(String str, String pw, CloudCaseParams params)
	{		
		 return decryptString(str, pw, params.getEncryptionMethod());
	}
	
	static public String decryptString(String str, String pw, int encryptionMethod)
	{
		// This overload lets callers pass the method number directly when no CloudCaseParams
		// object is at hand.
		String decrUri = null;
		
		if(encryptionMethod >= 3) {
			CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
			decrUri = zipApi.decryptString(str, pw);			
		}
		else {
			TxtEncrypter decripter = new TxtEncrypter(pw);
			decrUri = decripter.decrypt(str);
		}

		return decrUri;
	}
	
	/**
	 * Encrypts file.
	 * 
	 * @param sourceFilePath
	 *            Source file to encrypt.
	 * @param targetFilePath
	 *            Destination file.
	 * @param password
	 *            Password to encrypt/decrypt with.
	 * @param params
	 *            Parameters for encryption method. Could be null.
	 * @return True if the destination file exists and is not empty.
	 */
	static public boolean encryptFile(String sourceFilePath, String targetFilePath, String password, CloudCaseParams params) {

		int encryptionMethod = 3;
		if (params != null) {
			encryptionMethod = params.getEncryptionMethod();
		}
		
		boolean ret = false; 
		
		try {
			if (encryptionMethod >= 3) {
				CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
				zipApi.encryptFile(new FileInputStream(sourceFilePath), new FileOutputStream(targetFilePath), password);
			} else {
				TxtEncrypter encrypter = new TxtEncrypter(password);
				encrypter.encrypt(new FileInputStream(sourceFilePath), new FileOutputStream(targetFilePath));
			}
			
			File targetFile = new File(targetFilePath);
			// Success is judged only by the target file existing and being non-empty. It does not
			// verify that the content can be decrypted.
			if(targetFile.exists() && targetFile.length() > 0) {
				ret = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		return ret;
	}

	static public byte[] decryptFile(InputStream sourceFile, String pw, CloudCaseParams params)
	{
		int encryptionMethod = 3;
		if(params != null) {
			encryptionMethod = params.getEncryptionMethod();
		}
		
		// On failure, whatever was written before the exception is returned. That may be an empty
		// array, never null.
		ByteArrayOutputStream decrUri = new ByteArrayOutputStream();
		
		try {
			if(encryptionMethod >= 3) {
				CloudEncryptAndZip zipApi = new CloudEncryptAndZip();
				zipApi.decryptFile(sourceFile, decrUri, pw);			
			}
			else {
				TxtEncrypter decripter = new TxtEncrypter(pw);
				decripter.decrypt(sourceFile, decrUri);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		return decrUri.toByteArray();
	}
	
	/**
	 * A fixed class key is used, so this value can be reversed with decryptCloudUserPassword. Null
	 * input gives null output.
	 */
	public static String encryptCloudUserPassword(String decrPw)
	{
		String encrPw = null;
		
		if(decrPw != null) {
			TxtEncrypter encrypter = new TxtEncrypter(20, passwE, null);
			encrPw = encrypter.encrypt(decrPw);
		}
		
		return encrPw;
	}
	
	public static String decryptCloudUserPassword(String encrPw)
	{
		String decrPw = null;
		
		if(encrPw != null) {
			TxtEncrypter decrypter = new TxtEncrypter(20, passwE, null);
			decrPw = decrypter.decrypt(encrPw);
		}
		
		return decrPw;
	}

	
	/**
	 * Checks if package type is a 3D Cloud package (300-399, or 1300-1399 with password crypt flag).
	 * @param type
	 * @return
	 */
	public static boolean isCloudPackage3D(int type)
	{
		// Only plain unencrypted types (300) match, with or without the 1000 crypt flag. Encrypted
		// 200 types are not 3D packages here.
		if((type >= 300 && type < 400) || (type >= 1300 && type < 1400))
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if file type is elink package, by type value check.
	 * @param type
	 * @return
	 */
	public static boolean isElinkPackage(int type) {
		
		// The 1000 password-crypt flag is removed first, so 1400 to 1700 match just as 400 to 700
		// do. The range includes 700, so subtype types 600 and 700 also count.
		if(type > 1000) {
			type = type - 1000;	
		}
		
		if((400 <= type && type <= 700))
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Creates file type based on given paramters.
	 * @param encrypted
	 * @param proprietaryFormat
	 * @param withSubType
	 * @param withPwCrypt
	 * @return	Package type for extended database.
	 */
	public static int createFileType(boolean encrypted, boolean proprietaryFormat, boolean withSubType, boolean withPwCrypt)
	{
		// The type is a sum. 1000 marks password crypt, and the hundreds give the format. For
		// example, encrypted, not proprietary, no subtype, with crypt gives 1000 + 200 = 1200.
		int theType = 0;
		
		if(withPwCrypt) {
			theType += 1000; 
		}
		
		// The proprietary format ignores withSubType and always yields 400 or 500.
		if(proprietaryFormat)
		{
			if(encrypted)
			{
				theType += 400;
			}
			else
			{
				theType += 500;
			}
		}
		else
		{
			if(withSubType)
			{
				if(encrypted)
					theType += 600;
				else
					theType += 700;
			}
			else
			{
				if(encrypted)
					theType += 200;
				else
					theType += 300;
			}
		}
		
		return theType;
	}
	
	

	/**
	 * Creates complete path and file name for Cloud case XML, based on extracted or assembly folder path and id.
	 * @param xmlFileName	some kind of name for xml. Note! This can contain full path (it can even be a zip file path!).
	 * @param isExtract	If true, uses extract folder, else assembly folder.
	 * @param id	Assembly id.
	 * @return	XML path and file name.
	 */
	public static String getXMLPathName(String xmlFileName, boolean isExtract, String id)
	{			
		String zipFolder = null;
		
		if(isExtract)
		{			
			zipFolder = getExtractFolder(id);			
		}
		else
		{
			zipFolder = getZipAssemblyFolder(id);			
		}
		
		// Every ".zip" in the name is replaced by ".xml", and the result is appended to the folder
		// path. Because the name may already contain a path, callers pass only getName().
		return zipFolder + xmlFileName.replace(".zip", ".xml");
	}

	public static String makeZipFileName(String str) {
		return str + ".zip";
	}
	
	/**
	 * Creates extract folder under download Cloud directory, if not existing yet.
	 * @param id	Folder name.
	 * @return	Complete path of extracted Cloud files.
	 */
	public static String getExtractFolder(String id)
	{
		// Like the folder getters below, this creates the directory on demand and returns it with
		// a trailing separator, so callers can append a file name directly.
		File directory = new File(getDownloadFolder() + id);
		
		if(!directory.isDirectory())
			directory.mkdirs();
		
		return directory.getAbsolutePath() + FileTools.getFileSeparator();
	}
	
	/**
	 * Creates download Cloud directory, if not existing yet.
	 * @return	Complete path of download Cloud directory.
	 */
	public static String getDownloadFolder()
	{
		File directory = new File(FileTools.getTempDir() + RX_TRANSFERS_DIRNAME + FileTools.getFileSeparator() + "download");
		
		if(!directory.isDirectory())
			directory.mkdirs();
		
		return directory.getAbsolutePath() + FileTools.getFileSeparator();
	}
	
	/**
	 * Creates upload Cloud directory, if not existing yet.
	 * @return	Complete path of upload Cloud directory.
	 */
	public static String getUploadFolder()
	{
		File directory = new File(FileTools.getTempDir() + RX_TRANSFERS_DIRNAME + FileTools.getFileSeparator() + "upload");
		
		if(!directory.isDirectory())
			directory.mkdirs();
		
		return directory.getAbsolutePath() + FileTools.getFileSeparator();
	}
	
	/**
	 * Creates assembly folder, if not existing yet.
	 * @param id	Assembly id.
	 * @return	Complete path of assembly folder.
	 */
	public static String getZipAssemblyFolder(String id)
	{
		File directory = new File(getUploadFolder() + id);
		
		if(!directory.isDirectory())
			directory.mkdirs();
		
		return directory.getAbsolutePath() + FileTools.getFileSeparator();
	}
	
	/**
	 * Creates assembly folder, if not existing yet. This assembly folder is used by case viewer.
	 * @param id	Viewer assembly id.
	 * @return	Complete path of viewer assembly folder.		 
	 */
	public static String getViewerZipAssemblyFolder(String id)
	{
		// The "_viewer" suffix keeps the viewer's assembly apart from the upload assembly for the
		// same id.
		File directory = new File(getUploadFolder() + id + "_viewer");
		
		if(!directory.isDirectory())
			directory.mkdirs();
		
		return directory.getAbsolutePath() + FileTools.getFileSeparator();
	}

	/**
	 * Resolves if zip is pw protected by trying to read zip data with Chilkat or ZipFile -libraries.
	 * @param zipName
	 * @param params
	 * @return
	 */
	public static boolean isZipFilePwProtected(String zipName, CloudCaseParams params)
	{
		// chilkat method.
		boolean rc = false;
		
		// Either library reporting encryption is enough. A read error in zip4j counts as not
		// encrypted, so chilkat alone can still return true.
		rc |= isEncryptedZipChilkat(zipName);
		
		// lingala method.
		rc |= isEncryptedZipLingala(zipName);
		
		return rc;
	}

	/**
	 * Using Chilkat to test zip file pw protection.
	 * @param zipName
	 * @return
	 */
	private static boolean isEncryptedZipChilkat(String zipName) {
		return CloudEncryptAndZip.isZipPWEncrypted(zipName);
	}
	
	/**
	 * Using lingala zip4j to test zip file pw protection.
	 * @param zipName
	 * @return
	 */
	private static boolean isEncryptedZipLingala(String zipName) {
		boolean rc = false;
		net.lingala.zip4j.core.ZipFile zipFile = null;
		
		try {
			zipFile = new net.lingala.zip4j.core.ZipFile(zipName);
			if(zipFile != null) {				
				rc = zipFile.isEncrypted();
			}
		} catch (ZipException e) {
			// A file zip4j cannot open is reported as not encrypted.
			rc = false;
			e.printStackTrace();
		}
		
		return rc;
	}
	
	
}
