/*
 * Decrypts the encrypted support dump named by the first argument and writes a tar.gz beside it.
 * It first strips a 4-byte version trailer, then cuts the dump into fixed-size chunks, working
 * from the end backwards. For each chunk it reads an IV and an RSA-wrapped AES key from the
 * chunk's tail, recovers the AES key with a bundled private key, and streams the rest of the chunk
 * through AES/CTR. The chunk names are kept in instance lists, reversed and concatenated, which
 * rebuilds the decrypted output, a ciphertext copy and the original dump in file order. If a
 * security step fails, the dump is rebuilt and decrypted once as a whole with plain AES, RSA and
 * the smaller key format.
 */
package com.hp.ci.mgmt.supportdump.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptionUtil {

	/**
	 * Both ciphers are created by init and reused for every chunk, so init must run before
	 * loadSymmetricKey or decryptSupportDump.
	 */
	private Cipher pkCipher = null;
	private Cipher aesCipher = null;

	/**
	 * Shared state: loadSymmetricKey overwrites these 16 bytes from each chunk's tail, and
	 * decryptSupportDump uses them as the CTR IV for that same chunk.
	 */
	private byte[] IV_BYTES = new byte[16];
	private String symmetric384Algorithm = "AES/CTR/NoPadding";
	private String aSymmetric384Algorithm = "RSA/ECB/PKCS1Padding";
	private String PRIVATE256KEY = "private256.key";
	private String PRIVATE384KEY = "private384.key";
	private String AES = "AES";
	private String RSA = "RSA";
	private String JCESECURITY = "javax.crypto.JceSecurity";
	private String ISRESTRICTED = "isRestricted";
	/**
	 * Size in bytes of each chunk cut by partitionFile; every chunk except the one holding the
	 * dump's tail has exactly this length.
	 */
	private int maxSinglePartChunkSize = 83886480;
	/**
	 * Decrypted chunk outputs, added in processing order with the dump's tail first, and reversed
	 * before merging.
	 */
	private ArrayList<String> decryptedchunks_file_list = new ArrayList<String>();
	/**
	 * The .CRYPT copies of each chunk in the 384 format; they are merged into dump.CRYPT or
	 * deleted on fallback.
	 */
	private ArrayList<String> crypt_file_list = new ArrayList<String>();
	private ArrayList<String> files = new ArrayList<String>();
	private String dump_path = null;
	/**
	 * Stays 0 unless the trailer parses to 4.1 or more, and it selects between unwrapping and raw
	 * RSA decryption of the AES key.
	 */
	private float applianceVersion = 0.0F;

	/**
	 * Clears the JCE restriction flag through reflection. If the class or field is absent, the
	 * exception is swallowed, a hint is printed and cipher creation still goes ahead, so only the
	 * getInstance calls can throw here.
	 */
	private void init(String symmetricAlogorithm, String asymmetricAlogorithm) throws GeneralSecurityException {
		Field field = null;
		try {
			field = Class.forName(JCESECURITY).getDeclaredField(ISRESTRICTED);
			field.setAccessible(true);
			field.set(null, Boolean.FALSE);
		} catch (Exception ex) {
			System.out.println("Looks like you have java 8 installed. Please install JCE policy from here:");
			System.out.println("http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html");
		}
		aesCipher = Cipher.getInstance(symmetricAlogorithm);
		pkCipher = Cipher.getInstance(asymmetricAlogorithm);
	}

	/**
	 * The order of steps matters here. The trailer is removed before partitioning so it doesn't
	 * end up inside the tail chunk. Partitioning empties the dump file, so the final merge of
	 * files is what restores it.
	 */
	public void mainDumpDecrypt(String[] args) {

		try {
			init(symmetric384Algorithm, aSymmetric384Algorithm);
			File dump = new File(args[0]);
			readApplianceVersionAndSetlength(dump);
			dump_path = dump.getAbsolutePath();
			files = partitionFile(args[0]);

			for (String temp : files) {
				loadSymmetricKey(new File(temp), PRIVATE384KEY, 384);
			}

			// Chunks were handled from the end of the dump, so reversing this list puts the
			// decrypted parts in file order before concatenation.
			Collections.reverse(decryptedchunks_file_list);

			File decryptfile = new File(args[0]);
			// For /x/dump.sdmp this gives /x/dump-DECRYPTED.tar.gz; the name is cut at its first
			// dot, so a.b.sdmp gives a-DECRYPTED.tar.gz.
			String path = decryptfile.getAbsolutePath().substring(0, decryptfile.getAbsolutePath().lastIndexOf(File.separator)) + File.separator
					+ decryptfile.getName().substring(0, decryptfile.getName().indexOf(".")) + "-DECRYPTED" + ".tar.gz";
			mergeFiles(path, decryptedchunks_file_list);

			Collections.reverse(crypt_file_list);
			// mergeFiles deletes each input after copying it, so the per-chunk .CRYPT copies and
			// the chunk files are consumed by these two calls.
			mergeFiles(dump_path + ".CRYPT", crypt_file_list);

			Collections.reverse(files);
			mergeFiles(dump_path, files);
		} catch (GeneralSecurityException e) {
			// Fall back to the older 256-byte key format on the reassembled dump
			try {
				// A GeneralSecurityException comes from init or the chunk loop, both before the
				// earlier reverse. The files list is therefore still tail-first and is reversed
				// here to rebuild the dump in order.
				Collections.reverse(files);
				mergeFiles(dump_path, files);
				for (String temp : crypt_file_list) {
					File fl = new File(temp);
					if (fl.exists())
						fl.delete();
				}
				System.out.println("Decryption started, please wait...");
				// Retries on the whole rebuilt dump with the provider's default AES mode and
				// padding, no IV, and the 256-byte wrapped key.
				init(AES, RSA);
				loadSymmetricKey(new File(args[0]), PRIVATE256KEY, 256);
			} catch (GeneralSecurityException e1) {
				for (String temp : crypt_file_list) {
					File fl = new File(temp);
					if (fl.exists())
						fl.delete();
				}
				File flcrypt = new File(args[0] + ".CRYPT");
				if (flcrypt.exists())
					flcrypt.delete();
				System.out.println(args[0] + " is not encrypted. open the sdmp file directly\n" + e.getLocalizedMessage());
			} catch (IOException e1) {
				System.out.println("Encountered an error during decryption, please try again\n" + e1.getLocalizedMessage());
			}
		} catch (IOException e) {
			System.out.println("Encountered an error during decryption, please try again\n" + e.getLocalizedMessage());
		}
	}

	public static void main(String[] args) {
		DecryptionUtil decryptUtil = new DecryptionUtil();
		decryptUtil.mainDumpDecrypt(args);
	}

	/**
	 * Reads the 4-byte appliance version trailer and, for versions 4.1 and later,
	 * truncates it from the file.
	 */
	private void readApplianceVersionAndSetlength(File encryptedFile) {
		byte version[] = new byte[4];
		float tempVersion = 0.0f;
		try (FileInputStream is = new FileInputStream(encryptedFile); RandomAccessFile raf = new RandomAccessFile(encryptedFile, "rw")) {
			System.out.println("key length is ---" + 384 + "----");
			long filelength = encryptedFile.length();
			raf.seek(filelength - 4);
			raf.read(version);
			System.out.println(Arrays.toString(version));
			// The trailer is parsed as text, so bytes spelling "4.20" give 4.2. Any read or parse
			// failure leaves tempVersion at 0.
			tempVersion = Float.parseFloat(new String(version));
		} catch (Exception e) {
			System.out.println("Exception in version read");
			System.out.println(e.getLocalizedMessage());
		}
		// The 4 bytes are cut only when they parse to 4.1 or more; a value of 4.0 leaves the file
		// length unchanged and applianceVersion at 0.
		if (tempVersion >= 4.1f) {
			applianceVersion = tempVersion;
			try (RandomAccessFile fos = new RandomAccessFile(encryptedFile, "rw")) {
				System.out.println("Setting length back to normal");
				fos.setLength(encryptedFile.length() - 4);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes the listed files, in list order, into filepath, replacing any existing file there.
	 * Each input is deleted once it has been copied, so a failure partway through leaves the
	 * earlier inputs already gone.
	 */
	public void mergeFiles(String filepath, ArrayList<String> list_of_files) throws IOException {
		File mergedFile = new File(filepath);
		if (!mergedFile.createNewFile()) {
			mergedFile.delete();
			mergedFile.createNewFile();
		}

		try (RandomAccessFile fos = new RandomAccessFile(mergedFile, "rw")) {
			byte[] buf = new byte[8192];
			for (String temp : list_of_files) {
				File tempfile = new File(temp);
				try (RandomAccessFile fis1 = new RandomAccessFile(tempfile, "rw")) {
					int len1 = fis1.read(buf);
					while (len1 > 0) {
						fos.write(buf, 0, len1);
						len1 = fis1.read(buf);
					}
				}
				tempfile.delete();
			}
		}

	}

	/**
	 * Splits the dump into chunks from the end backwards, truncating the source
	 * after each chunk is written.
	 */
	public ArrayList<String> partitionFile(String dumpfile) throws FileNotFoundException, IOException {
		ArrayList<String> fileslist = new ArrayList<String>();
		int iteration = 1;
		try (RandomAccessFile fis = new RandomAccessFile(dumpfile, "rw")) {
			byte[] buf = new byte[8192];
			long totalLength = fis.length();
			long processFrom = 0;
			File cryptedFile = null;
			// Worked example with chunk size C and a length of 2.5C: the first chunk starts at 2C
			// and holds the 0.5C tail, the next covers C to 2C, then 0 to C. processFrom then
			// drops below 0 and the loop ends.
			processFrom = totalLength - (totalLength % maxSinglePartChunkSize);
			while (processFrom >= 0) {
				cryptedFile = getCryptedFile(dumpfile, iteration);
				fileslist.add(cryptedFile.getAbsolutePath());
				try (FileOutputStream cStream = new FileOutputStream(cryptedFile)) {
					fis.seek(processFrom);
					int len1 = fis.read(buf);
					while (len1 > 0) {
						cStream.write(buf, 0, len1);
						len1 = fis.read(buf);
					}
					// Cutting the source at processFrom makes the next read stop where the
					// previous chunk began, so each pass reads exactly one chunk; after the last
					// pass the dump file is empty.
					fis.setLength(processFrom);
					processFrom = processFrom - maxSinglePartChunkSize;
				}
				iteration++;
			}
			fis.close();
		}

		return fileslist;
	}

	/**
	 * Loads the bundled PKCS#8 RSA key from the classpath and pulls the wrapped AES key (plus the
	 * IV in the 384 format) from the end of encryptedFile. It then writes a .CRYPT copy of the
	 * whole file, recovers the AES key and passes both files to decryptSupportDump. keyLength is
	 * the byte length of the wrapped-key trailer.
	 */
	public void loadSymmetricKey(File encryptedFile, String privateKeyPath, int keyLength)
			throws GeneralSecurityException, IOException, InvalidKeyException {

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = loader.getResourceAsStream(privateKeyPath);
		int content, index = 0;
		BufferedInputStream buffered = new BufferedInputStream(inputStream);
		byte[] encodedPrivateKey = null;
		// The key resource must fit in this fixed buffer, whose size depends on the format.
		if (keyLength == 384) {
			encodedPrivateKey = new byte[1793];
		} else {
			encodedPrivateKey = new byte[1217];
		}
		while ((content = buffered.read()) != -1) {
			encodedPrivateKey[index] = (byte) content;
			index++;
		}
		buffered.close();

		KeyFactory keyFactory = KeyFactory.getInstance(RSA);
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

		try (FileInputStream is = new FileInputStream(encryptedFile)) {
			byte aesKey[] = new byte[keyLength];

			// The IV (384 format only) and the wrapped AES key are stored at the end of the file
			if (keyLength == 384) {
				// The layout is ciphertext, a 16-byte IV, then a 384-byte wrapped key. For
				// example, a 1000-byte file skips 600 bytes, reads the IV from 600..615 and the
				// key from 616..999.
				is.skip(is.available() - keyLength - IV_BYTES.length);
				is.read(IV_BYTES);
				is.read(aesKey);
			} else {
				is.skip(is.available() - keyLength);
				is.read(aesKey);
			}

			try (FileInputStream isTemp = new FileInputStream(encryptedFile)) {
				// The copy is needed because decryptSupportDump truncates its input to drop the
				// trailer, which leaves encryptedFile itself at full length.
				File aesEncryptedFile = getCryptedFile(encryptedFile.getAbsolutePath());
				if (keyLength == 384)
					crypt_file_list.add(aesEncryptedFile.getAbsolutePath());
				try (FileOutputStream aesEncryptedFileOS = new FileOutputStream(aesEncryptedFile)) {
					byte[] buf = new byte[8192];
					int len = isTemp.read(buf);
					while (len > 0) {
						aesEncryptedFileOS.write(buf, 0, len);
						len = isTemp.read(buf);
					}

					SecretKey decryptedSymmKey = null;
					// From version 4.1 the AES key is recovered with Cipher.unwrap. Otherwise
					// doFinal returns the raw key bytes, which are wrapped in a SecretKeySpec.
					if (applianceVersion >= 4.1f) {
						System.out.println("Using UNWRAP MODE");
						pkCipher.init(Cipher.UNWRAP_MODE, privateKey);
						decryptedSymmKey = (SecretKey) pkCipher.unwrap(aesKey, AES, Cipher.SECRET_KEY);
					} else {
						System.out.println("Using DECRYPT MODE");
						pkCipher.init(Cipher.DECRYPT_MODE, privateKey);
						byte[] decryptedSymmetricKey = pkCipher.doFinal(aesKey);
						decryptedSymmKey = new SecretKeySpec(decryptedSymmetricKey, AES);
					}

					if (decryptedSymmKey != null) {
						decryptSupportDump(encryptedFile, aesEncryptedFile, decryptedSymmKey, keyLength);
					}
				}
			}
		}
	}

	/**
	 * Decrypts aesEncryptedFile, the .CRYPT copy, into a -DECRYPTED.tar.gz file after truncating
	 * the copy's key trailer. In the 384 format the output sits next to the chunk and is queued
	 * for merging; in the 256 format it takes the dump's base name directly.
	 */
	private void decryptSupportDump(File encryptedFile, File aesEncryptedFile, SecretKey decryptedSymmKey, int keyLength)
			throws IOException, GeneralSecurityException {

		File decryptedFile = null;
		String path = null;
		if (keyLength == 384) {
			path = encryptedFile.getAbsolutePath() + "-DECRYPTED" + ".tar.gz";
			decryptedFile = new File(path);
			decryptedFile.createNewFile();
			decryptedchunks_file_list.add(decryptedFile.getAbsolutePath());
			try (RandomAccessFile fos = new RandomAccessFile(aesEncryptedFile, "rw")) {
				// Continuing the 1000-byte example, the copy is cut to 600 bytes so that only
				// ciphertext reaches the cipher.
				fos.setLength(aesEncryptedFile.length() - keyLength - IV_BYTES.length);
			}
		} else {
			path = encryptedFile.getAbsolutePath().substring(0, encryptedFile.getAbsolutePath().lastIndexOf(File.separator)) + File.separator
					+ encryptedFile.getName().substring(0, encryptedFile.getName().indexOf(".")) + "-DECRYPTED" + ".tar.gz";
			decryptedFile = new File(path);
			decryptedFile.createNewFile();
			try (RandomAccessFile fos = new RandomAccessFile(aesEncryptedFile, "rw")) {
				fos.setLength(aesEncryptedFile.length() - keyLength);
			}
		}

		try (FileOutputStream fos = new FileOutputStream(decryptedFile)) {

			// CTR needs the IV read from this chunk, while the 256 format's cipher is started
			// without one.
			if (keyLength == 384)
				aesCipher.init(Cipher.DECRYPT_MODE, decryptedSymmKey, new IvParameterSpec(IV_BYTES));
			else
				aesCipher.init(Cipher.DECRYPT_MODE, decryptedSymmKey);
			try (CipherInputStream cis = new CipherInputStream(new FileInputStream(aesEncryptedFile), aesCipher);) {
				byte[] buf = new byte[512];
				int len = 0;
				while ((len = cis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Returns an empty file at the given name plus .CRYPT, deleting and recreating any existing
	 * one.
	 */
	private File getCryptedFile(String backupArchiveFullName) throws IOException {
		String cryptFileName = backupArchiveFullName + ".CRYPT";
		File cryptedFile = new File(cryptFileName);
		if (!cryptedFile.createNewFile()) {
			cryptedFile.delete();
			cryptedFile.createNewFile();
		}
		return cryptedFile;
	}

	/**
	 * Same as the other overload, but appends the iteration number instead, giving dump.sdmp1,
	 * dump.sdmp2 and so on for the partition chunks.
	 */
	private File getCryptedFile(String supportDumpFullName, int iteration) throws IOException {

		String cryptFileName = supportDumpFullName + iteration;
		File cryptedFile = new File(cryptFileName);
		if (!cryptedFile.createNewFile()) {
			cryptedFile.delete();
			cryptedFile.createNewFile();
		}
		return cryptedFile;
	}

}
