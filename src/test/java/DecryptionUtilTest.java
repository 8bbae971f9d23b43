/*
 * Checks end to end that DecryptionUtil recovers archives from encrypted support dumps. Each case
 * writes a seeded random archive into a temporary directory and encrypts it with SupportDumpWriter
 * under a chosen public key, with an optional version trailer. It then runs DecryptionUtil.main on
 * the dump and compares the decrypted archive and the dump file left behind. One case checks that
 * a plain file is reported and left unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hp.ci.mgmt.supportdump.util.DecryptionUtil;

class DecryptionUtilTest {

	@TempDir
	Path dir;

	private byte[] archive(int length) throws Exception {
		byte[] archive = new byte[length];
		// Seeding with the length makes each size give the same bytes on every run.
		new Random(length).nextBytes(archive);
		Files.write(dir.resolve("a.tar.gz"), archive);
		return archive;
	}

	/** Writes the dump with the appliance's stand-in, decrypts it, and checks both files. */
	private void decrypt(byte[] archive, String publicKey, String... version) throws Exception {
		Path dump = dir.resolve("a.sdmp");
		String[] args = { "stubs/" + publicKey, dir.resolve("a.tar.gz").toString(), dump.toString() };
		if (version.length > 0)
			args = new String[] { args[0], args[1], args[2], version[0] };
		SupportDumpWriter.main(args);
		byte[] written = Files.readAllBytes(dump);

		DecryptionUtil.main(new String[] { dump.toString() });

		assertArrayEquals(archive, Files.readAllBytes(dir.resolve("a-DECRYPTED.tar.gz")));
		// The version "4.10" is 4 ASCII bytes, and after decryption the dump is expected to be
		// exactly the written bytes without that trailer.
		int trailer = version.length > 0 ? 4 : 0;
		assertArrayEquals(Arrays.copyOf(written, written.length - trailer), Files.readAllBytes(dump));
	}

	@Test
	void decryptsCurrentDumpWithVersionTrailer() throws Exception {
		decrypt(archive(100000), "public384.key", "4.10");
	}

	@Test
	void decryptsCurrentDumpOfTwoPartsInOrder() throws Exception {
		// The part size is 83886080 bytes, so this archive splits into one full part and one
		// 1000-byte part.
		decrypt(archive(83886080 + 1000), "public384.key");
	}

	@Test
	void decryptsOlderDumpThroughFallback() throws Exception {
		// An RSA-2048 key makes the writer use the older single-part format.
		decrypt(archive(100000), "public256.key", "4.10");
	}

	@Test
	void tellsThatPlainDumpIsNotEncrypted() throws Exception {
		byte[] plain = archive(100000);
		Path dump = Files.write(dir.resolve("plain.sdmp"), plain);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			DecryptionUtil.main(new String[] { dump.toString() });
		} finally {
			System.setOut(out);
		}

		assertTrue(printed.toString().contains(dump + " is not encrypted. open the sdmp file directly"));
		assertFalse(Files.exists(dir.resolve("plain-DECRYPTED.tar.gz")));
		assertArrayEquals(plain, Files.readAllBytes(dump));
	}
}
