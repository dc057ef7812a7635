/*
 * Checked IOException subtype for character conversion failures, created with or without a detail
 * message.
 */
package com.fenmeto.text.converters;

import java.io.IOException;

public class CharConversionException extends IOException
{
	private static final long serialVersionUID = -6857436479799455860L;

	public CharConversionException()
	{
		super();
	}
	
	public CharConversionException(String message)
	{
		super(message);
	}
}
