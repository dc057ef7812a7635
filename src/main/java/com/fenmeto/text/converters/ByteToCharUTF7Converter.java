package com.fenmeto.text.converters;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import com.beetstra.jutf7.CharsetProvider;

/**
 * Decodes UTF-7 bytes (RFC 2152) into chars.
 */
public class ByteToCharUTF7Converter
{
	private static final Charset UTF7 = new CharsetProvider().charsetForName("UTF-7");

	/**
	 * Decodes in[inOff..inEnd) into out from outOff, writing no further than outEnd.
	 *
	 * @return the number of chars written
	 * @throws CharConversionException when the bytes are not valid UTF-7 or out is too small
	 */
	public int convert(byte[] in, int inOff, int inEnd, char[] out, int outOff, int outEnd) throws CharConversionException
	{
		CharBuffer chars;
		try
		{
			chars = UTF7.newDecoder().decode(ByteBuffer.wrap(in, inOff, inEnd - inOff));
		}
		catch (CharacterCodingException e)
		{
			throw new CharConversionException("Invalid UTF-7 input: " + e);
		}
		int length = chars.remaining();
		if (length > outEnd - outOff)
		{
			throw new CharConversionException("Output buffer too small for " + length + " chars");
		}
		chars.get(out, outOff, length);
		return length;
	}
}
