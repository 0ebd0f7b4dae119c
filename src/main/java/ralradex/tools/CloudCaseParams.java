/*
 * Serializable holder for one encryption level. The default constructor starts at the basic level,
 * and the int constructor goes through the setter, so stored values are only ever basic or
 * AES-256.
 */
package ralradex.tools;

import java.io.Serializable;

public class CloudCaseParams implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public static final int ENC_LEVEL_BASIC  = 1;
  public static final int ENC_LEVEL_AES    = 2;
  public static final int ENC_LEVEL_AES256 = 3;
  
  private int encryptionMethod;
  
  public CloudCaseParams()
  {
    encryptionMethod = ENC_LEVEL_BASIC;
  }
  
  public CloudCaseParams(int encryptionMethod)
  {
    setEncryptionMethod(encryptionMethod);
  }
  
  /**
   * @return the encryptionMethod
   */
  public int getEncryptionMethod()
  {
    return encryptionMethod;
  }

  /**
   * @param encryptionMethod the encryptionMethod to set
   */
  public void setEncryptionMethod(int encryptionMethod)
  {
    // Values of 3 or more become AES-256 and anything else becomes basic, so passing 2 (the AES
    // constant) stores 1.
    if(encryptionMethod >= ENC_LEVEL_AES256)
      this.encryptionMethod = ENC_LEVEL_AES256;
    else
      this.encryptionMethod = ENC_LEVEL_BASIC;
  }
}
