/*
 * Stand-in for the management appliance, which can't be had here: it writes a
 * support dump the way DecryptionUtil reads it, for trying the tool and for the
 * tests. Not the appliance's code; it works with this project's keys alone.
 *
 * Usage: java stubs/SupportDumpWriter.java PUBLIC_KEY ARCHIVE DUMP [VERSION]
 * An RSA-3072 key writes the current format: 80 MiB parts, each AES/CTR under its
 * own key, then its IV, then that key encrypted with RSA (384 bytes). An RSA-2048
 * key writes the older format: the archive in "AES", then its key encrypted with
 * RSA (256 bytes). VERSION, where given, ends the dump as 4 ASCII bytes ("4.10").
 */

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SupportDumpWriter {

	private static final int PART_SIZE = 83886080;

	public static void main(String[] args) throws Exception {
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Paths.get(args[0]))));
		boolean current = publicKey.getModulus().bitLength() > 2048;
		long remaining = Files.size(Paths.get(args[1]));
		try (InputStream in = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[2])) {
			do {
				long partLength = current ? Math.min(remaining, PART_SIZE) : remaining;
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(256);
				SecretKey aesKey = keyGenerator.generateKey();
				byte[] iv = new byte[16];
				Cipher aesCipher = Cipher.getInstance(current ? "AES/CTR/NoPadding" : "AES");
				if (current) {
					new SecureRandom().nextBytes(iv);
					aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
				} else {
					aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
				}
				encrypt(in, partLength, aesCipher, out);
				if (current)
					out.write(iv);
				Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
				out.write(rsaCipher.doFinal(aesKey.getEncoded()));
				remaining -= partLength;
			} while (remaining > 0);
			if (args.length > 3)
				out.write(args[3].getBytes("US-ASCII"));
		}
	}

	private static void encrypt(InputStream in, long length, Cipher cipher, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		while (length > 0) {
			int len = in.read(buf, 0, (int) Math.min(buf.length, length));
			if (len < 0)
				throw new IOException("archive ended early");
			out.write(cipher.update(buf, 0, len));
			length -= len;
		}
		out.write(cipher.doFinal());
	}
}
