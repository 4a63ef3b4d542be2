/*
 * Registers a security provider whose SecureRandom.SHA1PRNG is a hash chain. The state is SHA-1
 * over the previous state and each seed in turn. Output comes in 20-byte blocks, each the SHA-1 of
 * the state followed by a decimal counter, such as "0", "1", "2".
 */
package com.rensarix.sdk.Util;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * 提供 SHA1PRNG：设置种子后输出可重复，加密和解密由同一种子派生出同一密钥
 */
public class CryptoProvider extends Provider
{
	public CryptoProvider()
	{
		super("RensaRixCrypto", "1.0", "SHA1PRNG seeded before first use");
		put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
	}
	
	public static class SHA1PRNG extends SecureRandomSpi
	{
		private byte[] m_state = null;
		private byte[] m_block = new byte[0];
		private int m_pos = 0;
		private long m_counter = 0;
		
		private static byte[] sha1(byte[] a, byte[] b)
		{
			try
			{
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(a);
				md.update(b);
				return md.digest();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		
		@Override
		protected void engineSetSeed(byte[] seed)
		{
			m_state = sha1(m_state == null ? new byte[0] : m_state, seed);
			// Setting the position to the block length discards any unread bytes, so the next
			// output is hashed from the new state.
			m_pos = m_block.length;
		}
		
		@Override
		protected void engineNextBytes(byte[] bytes)
		{
			if (m_state == null)
			{
				// With no seed set, a 20-byte seed from the platform SecureRandom is mixed in, so
				// unseeded output does not repeat across instances.
				engineSetSeed(engineGenerateSeed(20));
			}
			for (int i = 0; i < bytes.length; i++)
			{
				if (m_pos >= m_block.length)
				{
					// Seeding never resets the counter, so it keeps counting across reseeds.
					m_block = sha1(m_state, Long.toString(m_counter++).getBytes());
					m_pos = 0;
				}
				bytes[i] = m_block[m_pos++];
			}
		}
		
		@Override
		protected byte[] engineGenerateSeed(int numBytes)
		{
			return new SecureRandom().generateSeed(numBytes);
		}
	}
}
