/*
 * Contract for reading an input stream and writing its converted form to an output stream.
 */
package com.fenmeto.text.converters;

import java.io.InputStream;
import java.io.OutputStream;

public interface Converter
{
	public void convert(InputStream in, OutputStream out) throws ConverterException;
}
