/*
 * Turns a string or a file's contents into its MD5 digest, written as lowercase hex with two
 * digits per byte, so the 16-byte digest gives 32 characters.
 */
package com.dalbevik.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	public static String md5(String str) {
		MessageDigest instance;
		StringBuilder builder = new StringBuilder();
		try {
			instance = MessageDigest.getInstance("MD5");
			instance.reset();
			// The text is hashed as its UTF-8 bytes; a null str throws here, and the catch below
			// then leaves the result empty.
			instance.update(str.getBytes("utf-8"));
			byte[] digest = instance.digest();

			for (byte b : digest) {
				// Masking removes the byte's sign extension: for 0xA7, (b & 240) >> 4 = 10 gives
				// 'a' and b & 15 = 7 gives '7'.
				builder.append(Character.forDigit((b & 240) >> 4, 16));
				builder.append(Character.forDigit(b & 15, 16));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return builder.toString();
	}

	/**
	 * 获取文件MD5值
	 */
	public static String fileMd5(File file) throws IOException, NoSuchAlgorithmException {
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// Only the len bytes actually read are fed in, so a short last chunk does not bring in
		// leftover buffer contents.
		while ((len = in.read(buffer)) != -1) {
			digest.update(buffer, 0, len);
		}
		in.close();
		byte[] bytes = digest.digest();

		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(Character.forDigit((b & 0xF0) >> 4, 16));
			builder.append(Character.forDigit(b & 0x0F, 16));
		}

		return builder.toString();
	}
}
