/*
 * Keeps an in-memory list of SAP user credentials, sorted by alias and shared by all callers
 * through static synchronized methods, and mirrors it to an XML file under the config directory.
 * init loads the file once. add, put and remove each change the list and then rewrite the whole
 * file through save. In the normal file each password is stored as a Base64 salt followed by
 * Base64 password-based ciphertext. Passwords are encrypted only for the write and put back
 * afterwards, so in-memory entries keep clear passwords. The clear-text variants read and write
 * passwords unencrypted.
 */
package com.wm.adapter.sap.util;

import com.wm.adapter.sap.Constants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.Serializable;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class SAPUserStore implements Constants {
	private static final String SAPUSERS_FILE_NAME = "SAPUsers";
	private static final String SAPUSERS_FILE_PATH = WMSAP_DIR_CONFIG + SAPUSERS_FILE_NAME + ".xml";
	private static final String SAPUSERS_FILE_PATH_CT = WMSAP_DIR_CONFIG + SAPUSERS_FILE_NAME + "_unencrypted.xml";
	private static final int initialSize = 20;
	private static final String INVALID_USER_ALIAS_MESSAGE = "SAP user alias %s is invalid";
	private static final String INVALID_USER_NAME_MESSAGE = "SAP user name %s is invalid";
	private static final String INVALID_USER_PASSWORD_MESSAGE = "SAP user password %s is invalid";

	/**
	 * Set by init after its first load so that later init calls do nothing; the explicit load
	 * methods neither check nor set it.
	 */
	private static boolean initialized = false;
	/**
	 * Replaced wholesale by load with the vector decoded from the file; add re-sorts it by alias
	 * after each insertion.
	 */
	private static Vector<SAPUser> users = new Vector<>(initialSize);

	private static final int ITERATIONS = 1000;
	/**
	 * Key-derivation password shared by encString and decString; changing these characters makes
	 * previously saved passwords undecryptable.
	 */
	private static char[] _ptemp = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };
	private static String _enc = "UTF8"; // or UTF-8
	private static Provider _sPrvdrEntrust = null;
	private static Provider _sPrvdrIAIK = null;

	public static final String PASSMAN_HANDLE_PREFIX = "wm.is.art.";

	static {
		// getProvider returns null when no provider of that name is registered, and getInstance
		// with a null provider throws IllegalArgumentException, so encryption and decryption would
		// fail.
		_sPrvdrEntrust = Security.getProvider("Entrust");
		_sPrvdrIAIK = Security.getProvider("IAIK");
	}

	/**
	 * getIData and setIData map the fields to the keys userAlias, userName and userPassword; note
	 * that the password field uses the key userPassword.
	 */
	public static final class SAPUser implements IDataCodable, java.io.Serializable {
		String userAlias;
		String userName;
		String password;

		public static final long serialVersionUID = 420656509090L;

		public SAPUser() {}

		SAPUser(String user, String name, String pwd) {
			userAlias = user;
			userName = name;
			password = pwd;
		}

		public String getAlias() {
			return userAlias;
		}

		public String getName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}

		public final void setIData(IData c_SAPUser) {
			IDataCursor cursor = c_SAPUser.getCursor();

			userAlias = IDataUtil.getString(cursor, "userAlias");
			userName = IDataUtil.getString(cursor, "userName");
			password = IDataUtil.getString(cursor, "userPassword");
		}

		public final IData getIData() {
			IData out = IDataFactory.create();
			IDataCursor c_out = out.getCursor();
			c_out.insertAfter("userAlias", userAlias);
			c_out.insertAfter("userName", userName);
			c_out.insertAfter("userPassword", password);
			return out;
		}

		@Override
		public String toString() {
			return "SAPUser: " + userAlias + " - " + userName + " - " + password;
		}
	}

	/**
	 * Compares aliases with String.compareTo, so the order is case-sensitive, for example "Zed"
	 * sorts before "abc".
	 */
	static class UserComparator implements Comparator<SAPUser> {
		public int compare(SAPUser u1, SAPUser u2) {
			return u1.userAlias.compareTo(u2.userAlias);
		}
	}

	public static synchronized void init() throws Exception {
		if (initialized) {
			return;
		}
		load();
		initialized = true;
	}

	public static boolean initialized() {
		return initialized;
	}

	public static synchronized int size() {
		return users.size();
	}

	/**
	 * Linear scan using exact, case-sensitive equals; a null or empty alias returns -1 without
	 * scanning.
	 */
	private static synchronized int getIndexOfAlias(String userAlias) {
		if (userAlias == null || userAlias.length() == 0) {
			return -1;
		}

		int size = users.size();
		for (int i = 0; i < size; ++i) {
			if (users.get(i).userAlias.equals(userAlias)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Throws on any null or empty field. Otherwise it returns whether the alias already exists,
	 * which add treats as an error and put requires.
	 */
	private static boolean checkUser(SAPUser user) throws Exception {
		if (user.userAlias == null || user.userAlias.length() == 0) {
			throw new Exception(
					getLogMessage(49, 101, user.userAlias, INVALID_USER_ALIAS_MESSAGE));
		}
		if (user.userName == null || user.userName.length() == 0) {
			throw new Exception(getLogMessage(50, 101, user.userName, INVALID_USER_NAME_MESSAGE));
		}
		if (user.password == null || user.password.length() == 0) {
			throw new Exception(
					getLogMessage(51, 101, user.password, INVALID_USER_PASSWORD_MESSAGE));
		}
		return getIndexOfAlias(user.userAlias) >= 0;
	}

	public static void load() throws Exception {
		load(SAPUSERS_FILE_PATH, true);
	}

	public static void loadAsClearText() throws Exception {
		load(SAPUSERS_FILE_PATH_CT, false);
	}

	private static final String usersTag = "users";

	public static synchronized void load(String filePath, boolean toDecrypt) throws Exception {
		File file = new File(filePath);
		// A missing file leaves the current list untouched, so a store with no file starts from
		// the initial empty vector.
		if (!file.exists()) {
			if (users == null) {
				users = new Vector<>(initialSize);
			}
			return;
		}
		IDataXMLCoder xc = new IDataXMLCoder();
		try {
			IData doc = xc.readFromFile(new File(filePath));
			IDataCursor c = doc.getCursor();
			if (c.first(usersTag)) {
				// The cast is unchecked, so the decoded elements are assumed to be SAPUser
				// objects.
				users = (Vector<SAPUser>) c.getValue();
				if (toDecrypt) {
					for (int i = 0; i < users.size(); ++i) {
						SAPUser u = users.get(i);
						// Decrypts in place, turning each stored salt-plus-ciphertext string back
						// into the clear password.
						u.password = decString(u.password, _ptemp);
					}
				}
			} else {
				users = new Vector<>(initialSize);
			}
		} catch (Exception exc) {
			try {
				// The exception is logged and then rethrown; any failure while logging is
				// swallowed so that it cannot replace the original error.
				Log.log(45, 101, exc.toString());
			} catch (Throwable logExc) {
			}
			throw exc;
		}
	}

	public static void save() throws Exception {
		save(SAPUSERS_FILE_PATH, true);
	}

	public static void saveAsClearText() throws Exception {
		save(SAPUSERS_FILE_PATH_CT, false);
	}

	public static synchronized void save(String filePath, boolean toEncrypt) throws Exception {
		IDataXMLCoder xc = new IDataXMLCoder();
		// Keeps the clear passwords so the finally block can restore them. An entry stays null if
		// encryption stopped before reaching it, and the restore loop skips null entries.
		String[] clearPwd = new String[users.size()];
		try {
			IData doc = IDataFactory.create();
			IDataCursor c = doc.getCursor();
			// Inserts the list itself rather than a copy, so the passwords encrypted below are the
			// values the coder writes.
			c.insertAfter(usersTag, users);
			if (toEncrypt) {
				for (int i = 0; i < users.size(); ++i) {
					SAPUser u = users.get(i);
					clearPwd[i] = u.password;
					u.password = encString(u.password, _ptemp);
				}
			}
			xc.writeToFile(new File(filePath), doc);
		} catch (Exception exc) {
			try {
				Log.log(46, 101, exc.toString());
			} catch (Throwable logExc) {
			}
			throw exc;
		} finally {
			if (toEncrypt) {
				// whether the write succeeded or not, restore the clear
				// passwords of those that were encrypted
				for (int i = 0; i < users.size(); ++i) {
					SAPUser u = users.get(i);
					if (clearPwd[i] != null) {
						u.password = clearPwd[i];
					}
				}
			}
		}
	}

	public static synchronized SAPUser[] listEntries() {
		// The array is new, but its elements are the stored SAPUser objects themselves.
		return users.toArray(new SAPUser[users.size()]);
	}

	public static synchronized boolean exists(String userAlias) {
		return getIndexOfAlias(userAlias) >= 0;
	}

	public static synchronized SAPUser get(String userAlias) {
		int index = getIndexOfAlias(userAlias);
		if (index < 0) {
			return null;
		}
		// Returns the stored object itself; unknown, null or empty aliases give null.
		return users.get(index);
	}

	public static synchronized void add(String userAlias, String userName, String password) throws Exception {
		SAPUser newUser = new SAPUser(userAlias, userName, password);
		// checkUser returns true for a duplicate alias, so an existing alias is rejected only
		// after the fields pass validation.
		if (checkUser(newUser)) {
			throw new Exception(Log.getMessage(52, 101, userAlias));
		}
		users.add(newUser);
		users.sort(new UserComparator());
		// If save throws, the new user still remains in the in-memory list.
		save();
	}

	public static synchronized void put(String userAlias, String userName, String password) throws Exception {
		SAPUser newUser = new SAPUser(userAlias, userName, password);
		if (checkUser(newUser) == false) {
			throw new Exception(Log.getMessage(53, 101, userAlias));
		}
		// Replaces the entry at the same position, so alias order is unchanged and no re-sort is
		// needed.
		users.set(getIndexOfAlias(userAlias), newUser);
		save();
	}

	public static synchronized void remove(String userAlias) throws Exception {
		int index = getIndexOfAlias(userAlias);
		if (index < 0) {
			throw new Exception(Log.getMessage(53, 101, userAlias));
		}
		users.remove(index);
		save();
	}

	public static void main(String[] argv) {
	}

	/**
	 * Uses a fresh 8-byte random salt on each call, so the same password encrypts differently
	 * every time. Eight salt bytes always encode to 12 Base64 characters, which gives the fixed
	 * split point decString uses.
	 */
	private static String encString(String pp, char[] temp) throws Exception {
		// create a random salt
		byte[] bStr = new byte[8];
		Random rd = new SecureRandom();
		rd.nextBytes(bStr);

		// derive a KeySpec from the predefined password
		PBEKeySpec kSpec = new PBEKeySpec(temp);

		// create a key
		SecretKeyFactory kFac = SecretKeyFactory.getInstance("PBE", _sPrvdrIAIK );
		SecretKey k = kFac.generateSecret(kSpec);
		// create parameter spec for PBE encryption
		PBEParameterSpec pSpec = new PBEParameterSpec(bStr, ITERATIONS);
		Cipher cp = Cipher.getInstance("PbeWithMD5AndDES_CBC", _sPrvdrEntrust);
		// activate encryption
		cp.init(Cipher.ENCRYPT_MODE, k, pSpec);

		// encrypt the plaintext
		byte[] ctext = cp.doFinal(pp.getBytes(_enc));
		// combine the salt (Base64) and the enciphered text (Base64) to
		// create the return value
		return new String(Base64.encode(bStr), _enc) + new String(Base64.encode(ctext), _enc);
	}

	private static String decString(String text, char[] temp) throws Exception {
		// Blank or whitespace-only text is returned unchanged; a null text throws
		// NullPointerException.
		if (text.trim().length() == 0) {
			return text;
		}
		// split the incoming string into salt and ciphertext
		String sStr = text.substring(0, 12);
		String cStr = text.substring(12, text.length());
		// convert Strings back into byte arrays
		byte[] sArray = Base64.decode(sStr.getBytes(_enc));
		byte[] cArray = Base64.decode(cStr.getBytes(_enc));

		// derive a KeySpec from the predefined password
		PBEKeySpec kSpec = new PBEKeySpec(temp);
		// create a key
		SecretKeyFactory kFac = SecretKeyFactory.getInstance("PBE", _sPrvdrIAIK );
		SecretKey k = kFac.generateSecret(kSpec);
		// create parameter spec for PBE encryption (uses salt and iteration)
		PBEParameterSpec pSpec = new PBEParameterSpec(sArray, ITERATIONS);
		// The algorithm, iteration count and key characters must match encString exactly, or
		// doFinal fails or yields wrong bytes.
		Cipher cp = Cipher.getInstance("PbeWithMD5AndDES_CBC", _sPrvdrEntrust);
		// activate decryption
		cp.init(Cipher.DECRYPT_MODE, k, pSpec);
		// and perform it
		byte[] ptArray = cp.doFinal(cArray);
		return new String(ptArray, _enc);
	}

	/**
	 * Prefers the catalogue message from Log. If that lookup throws anything, it formats the local
	 * default with the argument instead, so validation errors always carry text.
	 */
	private static String getLogMessage(int msgId, int adapterId, String arg, String defaultMessage) {
		String logMessage = "";
		try {
			logMessage = Log.getMessage(msgId, adapterId, arg);
		} catch (Throwable e) {
			logMessage = String.format(defaultMessage, arg);
		}
		return logMessage;
	}
}
