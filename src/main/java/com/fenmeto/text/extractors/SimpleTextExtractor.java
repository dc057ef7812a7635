package com.fenmeto.text.extractors;

import com.fenmeto.io.ReadException;
import com.fenmeto.io.StreamPipe;
import com.fenmeto.io.WriteException;
import com.fenmeto.util.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * This TextExtractor will copy the data given to extractText and append it
 * to the OutputStream given in extractText.  This is useful for all files which
 * don't require any processing in order to display the text (such as plain text). 
 *
 */
public class SimpleTextExtractor implements TextExtractor 
{
	private static final long serialVersionUID = 8657090871109891540L;
	private String encoding = "UTF-8";

	public String extractText(InputStream in) throws TextExtractorException 
	{
		String text = null;
		try
		{
			// Decodes with encoding, whereas the stream form copies the bytes unchanged.
			text = StringUtility.toString(in, encoding);
		}
		catch(IOException ex)
		{
			throw new TextExtractorException(ex);
		}
		return text;
	}
	
	/**
	 * Copies the data from in straight out on out.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws TextExtractorException
	 */
	public void extractText(InputStream in, OutputStream out) throws TextExtractorException 
	{
		try
		{
			// Bytes pass through as they are; encoding is not applied.
			StreamPipe.pipe(in, out);
		}
		catch(ReadException ex)
		{
			throw new TextExtractorException(ex);
		}
		catch(WriteException ex)
		{
			throw new TextExtractorException(ex);
		}
	}

	public String extractText(String text) throws TextExtractorException 
	{
		// Both directions use the platform default charset, so characters it cannot encode do not
		// come back as given.
		InputStream in = new ByteArrayInputStream(text.getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		extractText(in, out);
		return new String(out.toByteArray());
	}

	public String getEncoding() 
	{
		return encoding;
	}

	public void setEncoding(String encoding) 
	{
		this.encoding = encoding;

	}
}
