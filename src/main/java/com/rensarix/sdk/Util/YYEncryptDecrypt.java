/*
 * Converts between bytes and lowercase hex text, hashes strings with MD5, and encrypts or decrypts
 * with 128-bit AES in CBC mode. encrypt turns a string into UTF-8 bytes, runs encryptAES and
 * hex-encodes the result. decrypt reverses those steps with hex2bin, decryptAES and UTF-8
 * decoding. The MD5, AES and string methods catch their own exceptions and return null or an empty
 * string instead of throwing.
 */
package com.rensarix.sdk.Util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class YYEncryptDecrypt
{
	private static final String AES_KEY = "YOUR_AES_KEY";
	
	private static final char s_hexDigits[] =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
				'd', 'e', 'f' };
	
	/**
	 * Maps a hex character to its 4-bit value. The array has 'g' (103) slots, so indexes up to 'f'
	 * fit. '0' needs no entry because slots start at 0. Any other character below 'g' also reads
	 * as 0, and one at or above 'g' throws ArrayIndexOutOfBoundsException.
	 */
	private static final byte s_binDigits[] = new byte['g'];
	
	static
	{
		s_binDigits['1'] = 1;
		s_binDigits['2'] = 2;
		s_binDigits['3'] = 3;
		s_binDigits['4'] = 4;
		s_binDigits['5'] = 5;
		s_binDigits['6'] = 6;
		s_binDigits['7'] = 7;
		s_binDigits['8'] = 8;
		s_binDigits['9'] = 9;
		s_binDigits['A'] = 10;
		s_binDigits['B'] = 11;
		s_binDigits['C'] = 12;
		s_binDigits['D'] = 13;
		s_binDigits['E'] = 14;
		s_binDigits['F'] = 15;
		s_binDigits['a'] = 10;
		s_binDigits['b'] = 11;
		s_binDigits['c'] = 12;
		s_binDigits['d'] = 13;
		s_binDigits['e'] = 14;
		s_binDigits['f'] = 15;
	}
	
	/**
	 * 二进制转字符串
	 * @param buffer 二进制数据
	 * @return 字符串
	 */
	public static String bin2hex(final byte buffer[])
	{
		int size = buffer.length;
		final char str[] = new char[size * 2];
		for (int i = 0, str_i = 0; i < size; i++)
		{
			final byte ch = buffer[i];
			// Masking before the shift drops the byte's sign extension, so 0xFF (-1) gives indexes
			// 15 and 15, which produces "ff".
			str[str_i++] = s_hexDigits[(ch & 0xf0) >>> 4];
			str[str_i++] = s_hexDigits[ch & 0x0f];
		}
		
		return new String(str);
	}
	
	public static byte[] hex2bin(final String buffer)
	{
		int size = buffer.length();
		// Input shorter than two characters gives null, not an empty array.
		if (size < 2)
		{
			return null;
		}
		
		// An odd final character is ignored, so "abc" gives the single byte 0xab.
		int bin_size = size / 2;
		final byte bin[] = new byte[bin_size];
		
		for (int i = 0; i < bin_size; i++)
		{
			bin[i] = (byte) (s_binDigits[buffer.charAt(2 * i)] << 4 | s_binDigits[buffer
					.charAt(2 * i + 1)]);
		}
		
		return bin;
	}
	
	/**
	 * 生成MD5
	 * @param s 数据
	 * @return MD5结果
	 */
	public static String MD5(String s)
	{
		String md5 = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset here, while encrypt uses UTF-8.
			md.update(s.getBytes());
			md5 = bin2hex(md.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return md5;
	}
	
	public static byte[] encryptAES(byte[] rawData)
	{
		byte[] encrypted = null;
		try
		{
			// decryptAES repeats these key steps, so the two methods agree on the key only while
			// the seed string, algorithm and provider stay the same.
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// 用固定种子的 SHA1PRNG 派生密钥
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
			random.setSeed(AES_KEY.getBytes());
			kgen.init(128, random);
			SecretKeySpec sks = new SecretKeySpec(kgen.generateKey()
					.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is one zero-filled block, and decryptAES uses the same one. PKCS5 padding
			// rounds the output up to the next multiple of 16, so 5 bytes give 16 and 16 bytes
			// give 32.
			cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(
					new byte[cipher.getBlockSize()]));
			encrypted = cipher.doFinal(rawData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return encrypted;
	}
	
	public static byte[] decryptAES(byte[] data)
	{
		byte[] rawData = null;
		try
		{
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// 用固定种子的 SHA1PRNG 派生密钥
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
			random.setSeed(AES_KEY.getBytes());
			kgen.init(128, random);
			SecretKeySpec sks = new SecretKeySpec(kgen.generateKey()
					.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(
					new byte[cipher.getBlockSize()]));
			rawData = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rawData;
	}
	
	public static String encrypt(String data)
	{
		String encryptData = "";
		try
		{
			// If encryptAES returns null, bin2hex throws and the result stays "". "abc" gives 32
			// hex characters.
			byte[] rawData = data.getBytes("utf-8");
			byte[] encryptRaw = encryptAES(rawData);
			encryptData = bin2hex(encryptRaw);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return encryptData;
	}
	
	public static String decrypt(String encryptData)
	{
		String rawData = "";
		try
		{
			// A null from hex2bin or from decryptAES ends in a caught exception, so bad input
			// yields "" rather than null.
			byte[] encryptRaw = hex2bin(encryptData);
			byte[] raw = decryptAES(encryptRaw);
			rawData = new String(raw, "utf-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rawData;
	}
}
