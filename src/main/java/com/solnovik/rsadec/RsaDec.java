package com.solnovik.rsadec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Command-line tool that decrypts a file with an RSA private key. It exits with 0 on success, 1 on
 * bad padding, 2 on a bad key, 3, 4 or 5 on key, source or target file errors, and 99 otherwise.
 */
public class RsaDec implements Runnable{

    private static int MAX_DECRYPT_BLOCK = 128;
    private static String mSourceFile;
    private static String mOutPutLog;

    // Decrypts the data block by block with a Base64 PKCS#8 RSA private key.
    public static byte[] decrypt(byte[] byteDatas, String privateKeyStr) throws Exception {
        RSAPrivateKey privateKey = null;
    	KeyFactory keyFactory = null;
    	try {
            byte[] keyBytes=Base64.decodeBase64(privateKeyStr);
            PKCS8EncodedKeySpec pkcs8KeySpec=new PKCS8EncodedKeySpec(keyBytes);
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
            
            // Each ciphertext block is one modulus long, so a 2048-bit key gives 256-byte blocks.
            // Empty input returns an empty array.
            MAX_DECRYPT_BLOCK = privateKey.getModulus().bitLength() / 8;					
        } catch (InvalidKeySpecException e) {
        	System.out.print(mOutPutLog);
        	System.exit(2);
        }
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int inputLen = byteDatas.length;
        int offSet = 0;
        byte[] cache;
        int i = 0;
        while(inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(byteDatas, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(byteDatas, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset comes from the block count, so every block except the last must be
            // exactly MAX_DECRYPT_BLOCK bytes.
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();

        return decryptedData;
    }

	public static void main(String[] args) {
		File sourceFile = null;
		File targetFile = null;
		File privateKeyFile = null;
		try {
			// This runs before decrypt, so it still sees the initial 128 and builds 128 wipe
			// groups.
			mOutPutLog = getFinalLog();
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(99);
		}

		// A missing argument throws here and maps to that argument's exit code.
		try {
			sourceFile = new File(args[0]);
			mSourceFile = sourceFile.getAbsolutePath();
		}catch(Exception e) {
			System.out.print(mOutPutLog);
			System.exit(4);
		}
		try {
			targetFile = new File(args[1]);
		}catch(Exception e) {
			System.out.print(mOutPutLog);
			System.exit(5);
		}
		try {
			privateKeyFile = new File(args[2]);
		}catch(Exception e) {
			System.out.print(mOutPutLog);
			System.exit(3);
		}
		
		try {
			RsaDec rsaDec = new RsaDec();
			// The progress thread is non-daemon and never stops, so every path must end in
			// System.exit.
			Thread thread = new Thread(rsaDec);
			thread.start();
			String privateKey = null;
			try {
				// Whitespace is removed first so PEM labels become letters only and the dash
				// pattern matches them.
				privateKey = FileUtils.readFileToString(privateKeyFile).replaceAll("\\s", "").replaceAll("---+[a-zA-Z]+---+", "");
			} catch (IOException e) {
				System.out.print(mOutPutLog);
				System.exit(3);
			}
			byte[] byteDatas = {};
			try {
				byteDatas = FileUtils.readFileToByteArray(sourceFile);
			} catch (IOException e) {
				System.out.print(mOutPutLog);
				System.exit(4);
			}
			byte[] bytes = decrypt(byteDatas, privateKey);
			
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			
			try {
				FileUtils.copyInputStreamToFile(in, targetFile);
			} catch (IOException e) {
				System.out.print(mOutPutLog);
				System.exit(5);
			}
			System.out.print(mOutPutLog);
			System.exit(0);
		} catch (BadPaddingException e) {
			System.out.print(mOutPutLog);
        	System.exit(1);
		} catch (InvalidKeyException e) {
			System.out.print(mOutPutLog);
			System.exit(2);
		} catch (Exception e) {
			System.out.print(mOutPutLog);
			e.printStackTrace();
			System.exit(99);
		}
		
	}
	
	@Override
	public void run() {
		String outLog = "Decrypting \"" + mSourceFile + "\"";
		System.out.print(outLog);
		while (true) {
			try {
				System.out.print(".");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	// Builds the backspace sequence that wipes the progress output from the console line.
	public static String getFinalLog() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < MAX_DECRYPT_BLOCK; i++) {
			stringBuilder.append("\b \b\b \b");
		}
		stringBuilder.append('\r');
		return String.valueOf(stringBuilder);
	}
}
