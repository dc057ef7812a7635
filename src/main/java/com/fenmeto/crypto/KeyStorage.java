package com.fenmeto.crypto;

import com.sun.crypto.provider.SunJCE;
import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Utility for storing keys in a JCEKS keystore file.
 */
public class KeyStorage {
	
	/**
	 * Loaded copy of the keystore. keyExists and loadKey reload it from the file, so an entry set
	 * in memory but never stored would be discarded.
	 */
	private KeyStore keyStore = null;
	
	private File keyStoreFile = null;
	
	/**
	 * The caller's array is held as given, not copied, and is used for every later load and store.
	 */
	private char[] keystorePassword = null;
	
	private static final String PROVIDER = "SunJCE";
	
	private static final String KEYSTORETYPE = "JCEKS";
	
	static {
		// Registers SunJCE only when it is absent, so the provider is not added twice. getInstance
		// names this provider and would otherwise fail with NoSuchProviderException.
		if (Security.getProvider(PROVIDER) == null){
			Security.addProvider(new SunJCE());
		}
	}
	
	/**
	 * Create a new instance of <code>KeyStorage</code>. If the file does not exist an empty
	 * keystore is created in memory.
	 * @param keyStoreFile - the file containing the keys
	 * @param keystorePassword - the password of the keystore
	 * @throws KeyStoreException - if the key load fails
	 * @throws IOException - if an IO exception occurs.
	 */
	public KeyStorage(File keyStoreFile, char[] keystorePassword) throws KeyStoreException, IOException {
		
        FileInputStream fin = null;
        
		try {
			keyStore = KeyStore.getInstance(KEYSTORETYPE, PROVIDER);
			if(keyStoreFile.exists()) {
				fin = new FileInputStream(keyStoreFile);
				keyStore.load(fin, keystorePassword);
			} else {
				// A KeyStore must be loaded before use. Loading null initialises it empty, and the
				// file is first created by storeKey.
				keyStore.load(null,null);
			}
			// The fields are set only after a successful load, so a failed constructor leaves no
			// half-built instance.
			this.keyStoreFile = keyStoreFile;
			this.keystorePassword = keystorePassword;
		} catch (CertificateException ex) {
			throw new KeyStoreException(ex);
		} catch (NoSuchProviderException ex) {
			throw new KeyStoreException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyStoreException(ex);
        } finally {
            if(fin != null) {
                fin.close();
            }
        }
	}
	
	/**
	 * Method checks for the existence of a key in the key store of a given name.
	 * @param keyentry - the key to look for
	 * @return <code>true</code> if <code>keyentry</code> exists in the keyStore.
	 * @throws KeyStoreException - if a storage level problem occurs.
	 */
	public synchronized boolean keyExists(String keyentry) throws KeyStoreException {
	    
	    InputStream is = null;
	    
		try {
		    //load to obtain current content
		    is = new FileInputStream(keyStoreFile);
		    // This reads the file, so it throws KeyStoreException when the file does not exist
		    // yet, even if the constructor succeeded with an empty store.
		    keyStore.load(is, keystorePassword);
		    
			return keyStore.containsAlias(keyentry);
		} catch (CertificateException ex) {
			throw new KeyStoreException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyStoreException(ex);				
		} catch (IOException e) { 
			throw new KeyStoreException(e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    //nothing we can do! No logging either. 
                }
            }
        }
	} 
	
	/**
	 * <p>
	 * Load a key. The keystore file is reloaded to obtain its current content, then the
	 * requested key is returned.
	 * </p>
	 * @param keyentry - the name of the entry to load
	 * @param keyentryPassword - the password to get the entry key
	 * @return the correct <code>Key</code>
	 * @throws KeyStoreException - if the keystore cannot be read or the key cannot be recovered.
	 */
	public synchronized Key loadKey(String keyentry, char[] keyentryPassword) throws KeyStoreException  {
	    
		InputStream is = null;
		
		try {
		    //load to obtain current content
		    is = new FileInputStream(keyStoreFile);
		    keyStore.load(is, keystorePassword);
		    
			// KeyStore.getKey returns null, not an exception, when the alias is absent.
			Key k =  keyStore.getKey(keyentry, keyentryPassword);
			return k;
			
		} catch (CertificateException ex) {
			throw new KeyStoreException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyStoreException(ex);				
		} catch (IOException e) { 
			throw new KeyStoreException(e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    //nothing we can do! No logging either. 
                }
            }
        }	
	}
	
	
	/**
	 * Store a <code>Key</code> against the given entry name and write the keystore to its file.
	 * @param key - the key to store
	 * @param keyentry - the name of the entry
	 * @param keyentryPassword - the password for the key to access it from the keystore
	 * @throws KeyStoreException - if any storage problems occur. 
	 */
	public synchronized void storeKey(Key key, String keyentry, char[] keyentryPassword) throws KeyStoreException {

        FileOutputStream os = null;
        
		try {
			// An existing alias is overwritten. A null certificate chain is accepted only for
			// secret keys; a private key needs a chain.
			keyStore.setKeyEntry(keyentry, key, keyentryPassword, null);			
            FileUtility.makePath(this.keyStoreFile);
            // Opening truncates the file, which is then rewritten with every entry currently in
            // memory.
            os = new FileOutputStream(this.keyStoreFile);
            keyStore.store(os, keystorePassword);
            os.flush();
		} catch (IOException e) {
			throw new KeyStoreException(e);
		} catch (CertificateException ex) {
			throw new KeyStoreException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyStoreException(ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {}
            }
        }
	}
	
	/**
	 * Prints the encoded length of the same entry read from two keystore files. A missing entry
	 * gives a null key, and the resulting exception is printed.
	 */
	public static void main(String[] args) {
        try {
            KeyStorage ks = new KeyStorage(new File("Y:\\Admail\\etc\\interceptor.keystore"), "".toCharArray());
            Key k = ks.loadKey("advert", "".toCharArray());
            System.out.print(k.getEncoded().length);
            
            ks = new KeyStorage(new File("P:\\Source\\Admail\\Interceptor\\etc\\interceptor.keystore"), "".toCharArray());
            k = ks.loadKey("advert", "".toCharArray());
            System.out.print(k.getEncoded().length);
            System.out.println("Done");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
