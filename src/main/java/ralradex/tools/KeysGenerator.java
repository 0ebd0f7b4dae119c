package ralradex.tools;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Generates public and private keys used in RSA encrypting.
 * 
 * 
 */
public class KeysGenerator 
{
    private PublicKey m_pubKey = null;
    private PrivateKey m_privateKey = null;
	
   		
	/**
	 * Constructor.
	 *  
	 */
	public KeysGenerator()
	{ 		
	}
    
	/**
	 * Creates public and private keys for RSA. 
	 * 
	 */
    public void createKeys()
    {
        KeyPairGenerator generator = null;
		KeyPair pair = null;
    	
		// Creates the public and private key pair.
    	try
    	{
    		generator = KeyPairGenerator.getInstance("RSA");
    		// Key size in bits for the generated RSA pair.
    		generator.initialize(2048);
    		pair = generator.generateKeyPair();		         
       	}
    	catch (Exception ex)
        {
            System.out.println("Failed to create keypair!");  
            return;
        }
    	
        m_pubKey = pair.getPublic();
        m_privateKey = pair.getPrivate();
    }
    
    public String getPublicKey()
    {
    	String publicKeyHex = null;
       	
    	// Encode public key to hex. 
    	if( m_pubKey != null ) 
    	{
    		// Hex of the standard encoded key form.
    		publicKeyHex = TxtEncrypter.byteToHex(m_pubKey.getEncoded());
    	}
    	
    	return publicKeyHex;
    }
    
    public String getPrivateKey()
    {
    	String privateKeyHex = null;
    	
    	// Encode private key to hex. 
    	if( m_privateKey != null ) 
    	{
    		// Returns the private key as plain hex text.
    		privateKeyHex = TxtEncrypter.byteToHex(m_privateKey.getEncoded());
    	}

    	return privateKeyHex;
    }
}
