package ralradex.tools;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements Chilkat Zip & Crypt AES file encryption technique to be used
 * when passing files to / from Romexis Cloud service.
 *
 */
public class CloudEncryptAndZip 
{
  
  /**
   * Set by initZipPacket or zipFolderAtOnce, and each call replaces the previous packet.
   * addFileToZip, addFolderToZip and finalizeZipPacket use it, so one of those two must run first.
   */
  private CkZip m_zip;
  private static final String LICENCE_CODE_ZIP   = "ZIP_UNLOCK_CODE_PLACEHOLDER";
  private static final String LICENCE_CODE_CRYPT = "CRYPT_UNLOCK_CODE_PLACEHOLDER";


  /**
   * Basic constructor
   */
  public CloudEncryptAndZip()
  {
    // Load external dlls for chilkat
    loadChilkatNativeLibrary();
  }
  
  /**
   * Loads chilkat encryption dlls.
   * 
   * NOTE: This has to be done before creating any object of this class
   * or using any of its static functions.
   * 
   * @return true if succesfully loaded false if not.
   */
  private static boolean loadChilkatNativeLibrary()
  {
    // Failure does not throw, and the constructor ignores this result, so a missing library only
    // shows up at the first later native call.
    boolean success = false;

    
    try
    {
      // Load dlls
      String libName   = "chilkat";
      // System.loadLibrary maps this name to chilkat_64.dll on Windows. The 64-bit build is chosen
      // when the JVM runs as a 64-bit Windows process.
      String libName64 = "chilkat_64";
      
      String libToLoad = libName;
      if ( RxTools.is64bitWindowsProcess() )
        libToLoad = libName64;
      
      System.loadLibrary(libToLoad);
      success = true;
    }
    catch (UnsatisfiedLinkError e)
    {
      // Only logged here. Creating a Chilkat object afterwards fails with UnsatisfiedLinkError,
      // which initCrypt rethrows.
      System.err.println("ERROR: Native code library failed to load.\n" + e);
    }
    catch(Exception e)
    {
      System.err.println("EXCEPTION: Native code library failed to load.\n" + e);
    }

    return success;
  }

  /**
   * Encrypts the input string with aes 256
   * 
   * @param text       plain text to be encrypted
   * @param password   password to derive the key from
   * @return           hex encoded encrypted text
   */
  public String encryptString(String text, String password)
  {
    return encryptStringStatic(text, password);
  }

  /**
   * Decrypts the input string with aes 256
   * 
   * @param encryptedText encrypted text ( in hex format w chilkat )
   * @param password      password to derive the key from
   * @return              decrypted text, or null on failure
   */
  public static String decryptString(String encryptedText, String password)
  {
    return decryptStringStatic(encryptedText, password);
  }
  
  /**
   * Encrypts a string
   *
   * @param text plain text
   * @param privateKey
   * @return
   */
  private static String encryptStringStatic(String text, String privateKey)
  {
    // Set crypto params
    CkCrypt2 crypt = (CkCrypt2) initCrypt(privateKey);
    
    // Encrypt it..
    String encryptedString = crypt.encryptStringENC(text);
    return encryptedString;
  }

  /**
   * Decrypt string data
   * 
   * @param encryptedText hex encoded encrypted text
   * @param privateKey
   * @return
   */
  private static String decryptStringStatic(String encryptedText, String privateKey)
  {
    // Set crypto params
    CkCrypt2 crypt = (CkCrypt2) initCrypt(privateKey);
    
    String decryptedString = crypt.decryptStringENC(encryptedText);
    
    // If error restore to null
    if(decryptedString != null && decryptedString.isEmpty() && encryptedText != null && !encryptedText.isEmpty())
    {
      // An empty result from non-empty input is treated as failure. An empty or null input passes
      // the library result through unchanged.
      decryptedString = null;
    }

    return decryptedString;
  }

  /**
   * Encrypts a file, no file size limitation..
   *
   * @param srcFIS
   * @param dstFOS
   * @param privateKey
   */
  public boolean encryptFile(InputStream srcFIS, OutputStream dstFOS, String privateKey) 
  {
    return encryptFileStatic(srcFIS, dstFOS, privateKey);
  }

  /**
   * Decrypt a file, no file size limitation
   *
   * @param srcFIS
   * @param dstFOS
   * @param privateKey
   */
  public boolean decryptFile(InputStream srcFIS, OutputStream dstFOS, String privateKey) 
  {
    return decryptFileStatic(srcFIS, dstFOS, privateKey);
  }
  
  /**
   * Encrypts a file using Chilkat library CkCrypt2
   * 
   * @param srcFIS
   * @param dstFOS
   * @param privateKey
   * @return
   */
  private static boolean encryptFileStatic(InputStream srcFIS, OutputStream dstFOS, String privateKey)
  {
    // Closes both streams before returning, on success and on failure, so callers must not reuse
    // them.
    boolean success = false;
    
    // Set crypto params
    CkCrypt2 crypt = (CkCrypt2) initCrypt(privateKey);
    
    // The stream is encrypted chunk by chunk
    
    byte[] buffer            = new byte[1024];
    int    iBytes            = 0;
    
    // The cipher keeps its state across EncryptBytes calls. FirstChunk starts a new stream and
    // LastChunk ends it, so both flags must be right for every call.
    crypt.put_FirstChunk(true);
    crypt.put_LastChunk(false);

    byte[] finalEncryptedBytes = new byte[1024];
    int    finalIBytes = 0;
    CkByteData finalBd = new CkByteData();
    CkByteData encryptedBd = new CkByteData();
    
    try
    {
      boolean firstChunk = true;
      // Reads one chunk ahead, so the next read happens before the current chunk is encrypted and
      // LastChunk can be set on the final chunk. Example: 2500 bytes read as 1024, 1024 and 452;
      // only the 452-byte chunk is encrypted with LastChunk true.
      iBytes = srcFIS.read(buffer); 
      do 
      {
        byte[] encryptedBytes = null;
        
        // Also taken when the very first read returns -1. Math.max then gives a zero-length array,
        // so an empty source is encrypted as one empty chunk. A short read in the middle of a
        // stream is encrypted as an ordinary chunk.
        if(iBytes < buffer.length) 
        {
          // Partial read, thus smaller buffer..
          byte[] finalBuffer = new byte[Math.max(iBytes, 0)];
          for (int i = 0; i < iBytes; i++)
          {
            finalBuffer[i] = buffer[i];
          }
          iBytes = srcFIS.read(buffer);
          if (iBytes < 0)
            crypt.put_LastChunk(true);
          CkByteData sourceBd = new CkByteData();
          sourceBd.appendByteArray(finalBuffer);
          
          // Encrypting using CkCrypt2
          crypt.EncryptBytes(sourceBd, encryptedBd);
          
          // Set to java class..
          encryptedBytes = encryptedBd.toByteArray();
        }
        else 
        {
          CkByteData sourceBd = new CkByteData();
          // The full buffer must be copied into sourceBd before the next read overwrites it.
          sourceBd.appendByteArray(buffer);
          iBytes = srcFIS.read(buffer);
          if (iBytes < 0)
            crypt.put_LastChunk(true);
          crypt.EncryptBytes(sourceBd, encryptedBd);
          
          // Set to java class..
          encryptedBytes = encryptedBd.toByteArray(); 
        }
        
        // Write an encrypted chunk...
        dstFOS.write(encryptedBytes, 0, encryptedBytes.length);
        
        if (firstChunk)
        {
          // Cleared only after the first chunk is written, so every later call continues the same
          // cipher stream.
          crypt.put_FirstChunk(false);
          firstChunk = false;
        }
      } while (iBytes > -1);
      // Reached only if no IOException occurred. The finally block below still runs in both cases.
      success = true;
    }
    catch (IOException e) 
    {
      System.out.println("Exception occurred while encrypting.");
    }
    finally
    {
      try
      {
        // Always perform "last chunk" step to handle the last X bytes of file read and written
        //
        crypt.put_LastChunk(true);
        byte[] finalBytes = new byte[0];
        finalBd = new CkByteData();
        finalBd.appendByteArray(finalBytes);
        crypt.EncryptBytes(finalBd, encryptedBd);
        finalEncryptedBytes = encryptedBd.toByteArray();
        // Normally empty, because LastChunk was already set on the final data chunk. Any bytes
        // returned are still written so the output is complete.
        if(finalEncryptedBytes.length > 0)
        {
          System.out.println("unexpected last chunk, length: " + finalEncryptedBytes.length);
          dstFOS.write(finalEncryptedBytes, 0, finalEncryptedBytes.length);
        }
      
        srcFIS.close();
        dstFOS.close();
      }
      catch (IOException e)
      {
        System.out.println("Exception occurred while closing streams.");
      }
    }
    
    return success;
  }
  
  /**
   * Decrypts a file using Chilkat library
   * 
   * @param srcFIS
   * @param dstFOS
   * @param privateKey
   * @return
   */
  public static boolean decryptFileStatic(InputStream srcFIS, OutputStream dstFOS, String privateKey)
  {
    // Closes both streams before returning, whatever the outcome. An empty source writes nothing
    // and returns true.
    boolean success = false;
    
    // Set crypto params
    CkCrypt2 crypt = (CkCrypt2) initCrypt(privateKey);
    
    // The stream is decrypted chunk by chunk, one chunk behind the reading
    // so that the last chunk can be flagged
    
    byte[] buffer              = new byte[1024];
    byte[] prevWrittenBuffer   = new byte[1024];
    
    crypt.put_FirstChunk(true);
    crypt.put_LastChunk(false);
    
    byte[] decryptedBuffer = new byte[1024];
    int    iBytes       = 0;
    int    nWrittenLen  = 0;
    
    CkByteData sourceBd    = new CkByteData();
    CkByteData decryptedBd = new CkByteData();
    try
    {
      // Example: 2080 bytes read as 1024, 1024 and 32. The first two chunks are decrypted inside
      // the loop, one iteration late. The 32-byte chunk is decrypted after the loop with LastChunk
      // set.
      while ((iBytes = srcFIS.read(buffer)) > -1) 
      {
        // Nothing is decrypted on the first pass. Each chunk is decrypted only once a further read
        // shows it is not the last.
        if(nWrittenLen > 0)
        {
          byte[] writeBuffer = new byte[nWrittenLen];
          if(nWrittenLen < prevWrittenBuffer.length)
          {
            for (int i = 0; i < nWrittenLen; i++)
            {
              writeBuffer[i] = prevWrittenBuffer[i];
            }
          }
          else
          {
            // A full chunk is used directly. It is safe from the next read because
            // prevWrittenBuffer holds a clone.
            writeBuffer   = prevWrittenBuffer;
          }
          
          sourceBd    = new CkByteData();
          sourceBd.appendByteArray(writeBuffer);
          
          // Do the decrypting using CkByteData functors..
          crypt.DecryptBytes(sourceBd, decryptedBd);
  
          // Set to java class..
          decryptedBuffer = decryptedBd.toByteArray();
          
          // Write the decrypted content out..
          dstFOS.write(decryptedBuffer, 0, decryptedBuffer.length);
          // After the first decrypted chunk, later calls continue the same cipher stream.
          crypt.put_FirstChunk(false);
        }
        // Cloned because buffer is overwritten by the next read.
        prevWrittenBuffer   = buffer.clone();
        nWrittenLen         = iBytes;
      }
      
      // Write the last part if something left
      if(nWrittenLen > 0)
      {
        // Only this trailing chunk is decrypted with LastChunk set.
        byte[] writeBuffer = new byte[nWrittenLen];
        for (int i = 0; i < nWrittenLen; i++)
        {
          writeBuffer[i] = prevWrittenBuffer[i];
        }
        
        // Write the last part out..
        crypt.put_LastChunk(true);
        
        sourceBd = new CkByteData();
        sourceBd.appendByteArray(writeBuffer);
        // Do the decrypting using CkByteData functors..
        crypt.DecryptBytes(sourceBd, decryptedBd);

        // Set to java class..
        decryptedBuffer = decryptedBd.toByteArray();
        dstFOS.write(decryptedBuffer, 0, decryptedBuffer.length);
      }
      success = true;
    }
    catch (IOException e) 
    {
      RxLogWriter.writeLogMsg("Exception occurred while encrypting. " + e.getMessage());
    }
    finally
    {
      try
      {
        if (srcFIS != null) srcFIS.close();
        if (dstFOS != null) dstFOS.close();
      }
      catch (IOException e)
      {
        System.out.println("Exception occurred while closing streams. " + e.getMessage());
      }
    }

    return success;
  }

  /**
   * Initializes CkCrypt2 objects to encrypt and decrypt data
   *
   * @param password - used as basis for key generation
   * @return
   */
  private static CkCrypt2 initCrypt(String password)
  {
    // Returns null when the component unlock fails.
    CkCrypt2 crypt = null;
    try
    {
      crypt = new CkCrypt2();
    }
    catch ( UnsatisfiedLinkError e )
    {
      // Rethrown so that a missing native library reaches the caller instead of producing a null
      // crypt object.
      throw e;
    }
    // Unlock to full crypto functionality
    boolean success = crypt.UnlockComponent(LICENCE_CODE_CRYPT);
    if (success != true) 
    {
      System.out.println("Crypt component unlock failed");
      return null;
    }

    // Set crypt params
    crypt.put_Charset("utf-8"); 
    // Encryption and decryption both build their cipher here. Changing any setting, the IV or the
    // key derivation means data encrypted before the change can no longer be decrypted.
    crypt.put_CryptAlgorithm("aes");
    crypt.put_CipherMode("cbc");
    crypt.put_KeyLength(256);
    crypt.put_PaddingScheme(1);
    crypt.put_EncodingMode("hex");
    String ivHex = "08090A0B0C0D0E0F0001020304050607";
    crypt.SetEncodedIV(ivHex, "hex");
    // The key depends only on the password, so the same password always gives the same key.
    // Decryption relies on this.
    String keyHex = crypt.genEncodedSecretKey(password, "hex");
    if(keyHex.length() != 64) // 256 / 4 ( hex = 4bits )
    {
      // Only logged. The key is still set and the cipher is still returned.
      System.out.println("keyHex length not 64! Instead: " + keyHex.length());
    }
    crypt.SetEncodedKey(keyHex, "hex"); 
    
    return crypt;
  }

  /**
   * Creates a password and aes-256 protected zip packet
   *
   * @param zipName  - zip filename ( including full path )
   * @param password - used as basis for key generation and aes-256 encryption
   * @return         - true for success
   */
  public boolean initZipPacket(String zipName, String password)
  {
    // The returned object is stored and reused by addFileToZip, addFolderToZip and
    // finalizeZipPacket.
    m_zip = (CkZip) initZipPacketStatic(zipName, password);
    if (m_zip == null)
      return false;
    else
      return true;
  }

  /**
   * Adds a single file into the zip package
   *
   * @param path - path for a file to be added in machine folders
   * @return
   */
  public boolean addFileToZip(String path)
  {
    return addFileToZipStatic(m_zip, path);
  }

  /**
   * Adds all contents of a folder into the zip package
   *
   * @param path - path for a folder to add files from in machine folders
   * @return
   */
  public boolean addFolderToZip(String path)
  {
    return addFolderToZipStatic(m_zip, path);
  }

  /**
   * Must always be called after adding files into the zip package using addFileToZip or addFolderToZip
   * functions, makes the in memory ( os file buffer ) zip-file to actually be added to file system.
   *
   * @return
   */
  public boolean finalizeZipPacket()
  {
    return finalizeZipPacketStatic(m_zip);
  }

  /**
   * Zips all contents of a folder to a target zip file
   * and aes 256 password encrypts the content.
   *
   * @param folderPath
   * @param zipFilePath
   * @param password
   * @return
   */
  public  boolean zipFolderAtOnce(String folderPath, String zipFilePath, String password)
  {
    m_zip = (CkZip) initZipPacketStatic(zipFilePath, password);
    if (m_zip == null)
      return false;

    boolean success = addFolderToZipStatic(m_zip, folderPath);
    //if true, then finalize
    if (success !=  false)
    {
      success = finalizeZipPacketStatic(m_zip);
    }
    return success;
  }

  /**
   * Extracts all files from a zip file to a target defined folder,
   * and password decrypts aes 256
   *
   * @param zipFilePath
   * @param extractTargetPath
   * @param password
   */
  public boolean extractZip(String zipFilePath, String extractTargetPath, String password)
  {
    return extractZipStatic(zipFilePath, extractTargetPath, password);
  }

  /**
   * Initializes a static in memory zip-file by creating the file in the os and setting
   * aes 256 password encryption parameters + password to be used..
   *
   * @param zipName zip filename ( including full path )
   * @param password used as basis for key generation and aes-256 encryption
   * @return
   */
  private static CkZip initZipPacketStatic(String zipName, String password)
  {
    CkZip zip = new CkZip();

    // Unlock to full crypto functionality
    boolean success = zip.UnlockComponent(LICENCE_CODE_ZIP);
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
      return null;
    }
    
    // Create the zip file..
    success = zip.NewZip(zipName);
    if (success != true) 
    {
      System.out.println(zip.lastErrorText());
      return null;
    }

    // A null or empty password produces an unencrypted zip. Only a note is printed.
    if(password != null && password.length() > 0)
    {
      // Set Zip file params.. use 256 bit encryption
      //
      zip.put_Encryption(4);
      zip.put_EncryptKeyLength(256);
      zip.put_EncryptPassword(password);
    }
    else
    {
      System.out.println("NOTE (C): no encryption was added for the zip package " + zipName);
    }
    return zip;
  }

  /**
   * Adds a single file into the zip package
   *
   * @param zip - static created Zip-Object instance
   * @param path - path for a file to be added in machine folders
   * @return
   */
  private static boolean addFileToZipStatic(CkZip zip, String path)
  {
    boolean success = false;
    // false keeps subfolders out. addFolderToZipStatic passes true to include them.
    success = zip.AppendFiles(path, false);
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
    }
    return success;
  }

  /**
   * Adds all contents of a folder into the zip package
   *
   * @param zip - static created Zip-Object instance
   * @param path - path for a folder to add files from in machine folders
   * @return
   */
  private static boolean addFolderToZipStatic(CkZip zip, String path)
  {
    boolean success = false;
    
    // Special use case of AppendFiles function, using star "*" letter as a wildcard all files and IncludeSubs param true.
    String appendPath = path + FileTools.getFileSeparator() + "*";
    success = zip.AppendFiles(appendPath, true);
    
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
    }
    
    return success;
  }

  /**
   * Must always be called after adding files into the zip package using addFileToZip or addFolderToZip
   * functions, makes the in memory ( os file buffer ) zip-file to actually be added to file system.
   *
   * @param zip
   * @return
   */
  private static boolean finalizeZipPacketStatic(CkZip zip)
  {
    boolean success = false;
    
    // Write the zip and Close the zip file
    success = zip.WriteZipAndClose();
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
    }

    System.out.println("CloudEncryptAndZip: Encrypted Zip Created.");
    
    return success;
  }

  /**
   * Extracts all files from a zip file to a target defined folder,
   * and password decrypts aes 256
   *
   * @param filePath
   * @param destFolder
   * @param password
   */
  private static boolean extractZipStatic(String filePath, String destFolder, String password)
  {
    boolean success = false;
    
    CkZip zip = new CkZip();

    // Unlock the component
    success = zip.UnlockComponent(LICENCE_CODE_ZIP);
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
      return false;
    }

    // Open the zip file
    success = zip.OpenZip(filePath);
    if (success != true)
    {
      System.out.println(zip.lastErrorText());
      return success;
    }

    // Set the password in case the zip is encrypted.
    zip.put_DecryptPassword(password);

    // Unzip
    int numFilesUnzipped = zip.Unzip(destFolder);
    // Unzip returns the number of files extracted. Only a negative count is a failure, so an empty
    // archive counts as success.
    if (numFilesUnzipped < 0)
    {
      System.out.println(zip.lastErrorText());
      success = false;
    }
    else
    {
      System.out.println("CloudEncryptAndZip: Zip extraction successful.");
    }
    
    return success;
  }
  
  /**
   * Can be used to check whether zip file encrypted with password.
   * Use this check to determine if password protection was taken into use.
   * 
   * @param zipFilePath file path to zip file
   * @return
   */
  public static boolean isZipPWEncrypted(String zipFilePath)
  {
    // Static, so it loads the native library itself instead of relying on the constructor.
    loadChilkatNativeLibrary();
    CkZip zip = new CkZip();
    return zip.IsPasswordProtected(zipFilePath);
  }

  /**
   * Test entry point
   */
  public static void main(String[] args)
  {
    StringEncryptionTest();
    FileEncryptionTest();
  }

  /**
   * Simple string encryption test
   */
  public static void StringEncryptionTest()
  {
    // The test methods run without an instance, so each one loads the native library itself.
    loadChilkatNativeLibrary();
    
    String text        = "Salattava teksti";
    String pw = "SalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasana";
    pw = pw.substring(0,63);
    System.out.println("caseBwd length " + pw.length());
    String encrypted   = encryptStringStatic(text, pw);
    System.out.println("encryptedString: " + encrypted);
    String decryptedText = decryptString(encrypted, pw);
    System.out.println("decryptedString: " + decryptedText);
  }

  /**
   * Basic file encryption test
   */
  private static void FileEncryptionTest() 
  {
    loadChilkatNativeLibrary();
    
    FileInputStream  fis = null;
    FileOutputStream fos = null;

    try
    {
    // Encrypt file..
    encryptFileStatic(new FileInputStream(new File("/projects/images/web.xml")), 
                      new FileOutputStream(new File("/projects/images/web_salattu.xml")),
                      "Supersalainen");
    File encryptedPNGFile = new File("/projects/images/testikuva_salattu.png");
    System.out.println("Encrypted file size: " + encryptedPNGFile.length());

    // Decrypt
    decryptFileStatic(new FileInputStream(new File("/projects/images/web_salattu.xml")), 
                      new FileOutputStream(new File("/projects/images/web_purettu.xml")),
                      "Supersalainen");
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    System.out.println("All done..");
  }

}
