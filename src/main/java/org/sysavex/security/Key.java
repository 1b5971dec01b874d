package org.sysavex.security;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.utils.Methods;

/**
 * This class represents the key to encrypt/decrypt data using symmetric cryptography.<p>
 * The key contains internally a byte array which is accessed with the following methods.<p>
 * <br>The key getter keyBytes() returns a copy of the key byte array and method keyByteSring() returns it as a hex string.<br>
 * <br>The constructors Key(byte[] keyBytes) and Key(String keyByteString) set the byte array content from the parameter.<br>
 * <br>The key generator methods <i>newKey(String)</i> and <i>newKey()</i> replace the key with a new byte array.<br>
 *  
 */
public class Key {
	private static final int DEFAULT_KEY_LENGTH = 32;
	/**
	 * Null until a constructor with an argument or newKey sets it. keyBytes and keyByteSring throw
	 * while it is null.
	 */
	public byte[] data;
	
	public Key(){
		// An undefined key; keyBytes and keyByteSring throw until newKey is called.
		this.data = null;
	}
	
	/**
	 * Constructor
	 * @param keyBytes byte array representing the key. It is copied.
	 * @throws InvalidParameterException no parameters provided to the constructor
	 */
	public Key(byte[] keyBytes) throws InvalidParameterException{
		if(keyBytes != null){
			this.data = Methods.clone(keyBytes);
		} else {
			throw new InvalidParameterException();
		}
	}
	
	/**
	 * Constructor
	 * @param keyByteString hex string representing the key bytes.
	 * @throws InvalidParameterException no parameters provided to the constructor
	 */
	public Key(String keyByteString) throws InvalidParameterException{
		if(keyByteString != null){
			this.data = Methods.hexToByte(keyByteString);
		} else {
			throw new InvalidParameterException();
		}
	}
	
	/**
	 * Generates a new key from a password, using the AES wrapper.
	 * @param password the password that will be used for the key
	 * @throws SecurityException There was a problem with the wrapper to generate the key.
	 */
	public void newKey(String password) throws SecurityException {
		AESWrapperInterface aeswrapper = null;
		// The key is cleared before the wrapper is loaded. If loading fails, data is left as an
		// empty array rather than null or the previous key, so keyBytes then returns an empty
		// array instead of throwing.
		data = new byte[0];
		try {
			// The wrapper is found by class name at run time. Each of the three reflection
			// failures is rethrown as a SecurityException carrying the cause's message.
			aeswrapper = (AESWrapperInterface) Class.forName("org.sysavex.bouncycastle.wrappers.AESWrapper").newInstance();
		} catch (InstantiationException e) {
			throw new SecurityException("InstantiationException "+e.getMessage());
		} catch (IllegalAccessException e) {
			throw new SecurityException("IllegalAccessException "+e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new SecurityException("ClassNotFoundException "+e.getMessage());
		}
		// DEFAULT_KEY_LENGTH is passed through as the wrapper's length argument.
		data = aeswrapper.generateKey(DEFAULT_KEY_LENGTH, password);
	}
	
	/**
	 * Generates a new key using the AES wrapper.
	 * @throws SecurityException There was a problem with the wrapper to generate the key.
	 */
	public void newKey() throws SecurityException {
		AESWrapperInterface aeswrapper = null;
		data = new byte[0];
		try {
			aeswrapper = (AESWrapperInterface) Class.forName("org.sysavex.bouncycastle.wrappers.AESWrapper").newInstance();
		} catch (InstantiationException e) {
			throw new SecurityException("InstantiationException "+e.getMessage());
		} catch (IllegalAccessException e) {
			throw new SecurityException("IllegalAccessException "+e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new SecurityException("ClassNotFoundException "+e.getMessage());
		}
		data = aeswrapper.generateKey(DEFAULT_KEY_LENGTH);
	}

	/**
	 * Returns bytes representing the key.
	 * @return bytes representing the key.
	 * @throws SecurityException if key is null.
	 */
	public byte[] keyBytes() throws SecurityException {
		if(data == null)
			throw new SecurityException("key not defined");
		// A copy is returned so that changes by the caller do not alter the stored key.
		return(Methods.clone(data));
	}
	
	/**
	 * Returns a hex String representing the key bytes.
	 * @return String representing the key.
	 * @throws SecurityException if key is null.
	 */
	public String keyByteSring() throws SecurityException {
		if(data == null)
			throw new SecurityException("key not defined");
		return(Methods.byteToHex(data));
	}

}
