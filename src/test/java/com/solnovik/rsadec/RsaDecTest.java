package com.solnovik.rsadec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RsaDecTest {

	private static KeyPair mKeyPair;
	private static byte[] mPlain = new byte[600];
	private static String mOutput;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@BeforeClass
	public static void makeKey() throws Exception {
		mKeyPair = newKeyPair();
		new Random(7).nextBytes(mPlain);
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	// Encrypts at most 245 bytes a block, so each ciphertext block is one 256-byte modulus long.
	private static byte[] encrypt(byte[] plain, PublicKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offSet = 0; offSet < plain.length; offSet += 245) {
			out.write(cipher.doFinal(plain, offSet, Math.min(245, plain.length - offSet)));
		}
		return out.toByteArray();
	}

	private File write(String name, byte[] data) throws Exception {
		File file = new File(mFolder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private File pem(String name, KeyPair keyPair) throws Exception {
		String base64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPair.getPrivate().getEncoded());
		return write(name, ("-----BEGIN PRIVATE KEY-----\n" + base64 + "\n-----END PRIVATE KEY-----\n").getBytes());
	}

	// Runs the tool in a child JVM, since every path ends in System.exit; keeps its output.
	private int run(File source, File target, File key) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RsaDec.class.getName(),
				source.getPath(), target.getPath(), key.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		mOutput = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	@Test
	public void decryptsFileFromCommandLine() throws Exception {
		File source = write("cipher.bin", encrypt(mPlain, mKeyPair.getPublic()));
		File target = new File(mFolder.getRoot(), "plain.bin");
		assertEquals(0, run(source, target, pem("key.pem", mKeyPair)));
		assertArrayEquals(mPlain, Files.readAllBytes(target.toPath()));
		String progress = "Decrypting \"" + source.getAbsolutePath() + "\"";
		assertTrue(mOutput, mOutput.startsWith(progress));
		assertTrue(mOutput, mOutput.indexOf("\b \b\b \b") > progress.length());
	}

	@Test
	public void decryptCallTakesBareBase64Key() throws Exception {
		String key = Base64.getEncoder().encodeToString(mKeyPair.getPrivate().getEncoded());
		assertArrayEquals(mPlain, RsaDec.decrypt(encrypt(mPlain, mKeyPair.getPublic()), key));
		assertEquals(0, RsaDec.decrypt(new byte[0], key).length);
	}

	@Test
	public void exitCodesTellWhatFailed() throws Exception {
		File source = write("cipher.bin", encrypt(mPlain, mKeyPair.getPublic()));
		File target = new File(mFolder.getRoot(), "plain.bin");
		File key = pem("key.pem", mKeyPair);
		File missing = new File(mFolder.getRoot(), "missing");
		assertEquals(1, run(source, target, pem("other.pem", newKeyPair())));
		assertEquals(2, run(source, target, write("text.pem", "no key here".getBytes())));
		assertEquals(3, run(source, target, missing));
		assertEquals(4, run(missing, target, key));
		assertEquals(5, run(source, mFolder.newFolder("dir"), key));
	}
}
