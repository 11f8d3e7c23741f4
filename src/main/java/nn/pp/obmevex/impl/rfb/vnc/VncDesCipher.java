package nn.pp.obmevex.impl.rfb.vnc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES as VNC authentication uses it: single 8-byte blocks (ECB) with a key whose bytes have their
 * bit order reversed.
 */
public final class VncDesCipher
{
	private final Cipher cipher;

	public VncDesCipher(byte[] key)
	{
		byte[] k = new byte[DESKeySpec.DES_KEY_LEN];
		for (int i = 0; i < DESKeySpec.DES_KEY_LEN; i++)
		{
			k[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
		}
		try
		{
			this.cipher = Cipher.getInstance("DES/ECB/NoPadding");
			this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the 8 bytes at srcOff into dst at dstOff (the two may overlap).
	 */
	public final void encrypt(byte[] src, int srcOff, byte[] dst, int dstOff)
	{
		try
		{
			byte[] block = this.cipher.doFinal(src, srcOff, 8);
			System.arraycopy(block, 0, dst, dstOff, 8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
