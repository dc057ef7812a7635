package com.fenmeto.text.extractors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Base class for extractors that write bytes. The string forms decode those bytes using encoding.
 */
public abstract class GenericTextExtractor implements TextExtractor
{
	private static final long serialVersionUID = 6596938740020005820L;
	private String encoding = "UTF-8";
	protected static Logger logger = Logger.getLogger(GenericTextExtractor.class);
	
	public GenericTextExtractor()
	{
		// logger is static, so this assignment changes the logger seen by every instance.
		logger = Logger.getLogger(this.getClass());
	}

	public abstract void extractText(InputStream in, OutputStream out) throws TextExtractorException, IncompatibleExtractorException;

	/**
	 * Buffers the whole output in memory. IncompatibleExtractorException is rethrown wrapped in
	 * TextExtractorException.
	 */
	public String extractText(InputStream in) throws TextExtractorException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			extractText(in, bout);
		}
		catch(IncompatibleExtractorException iee)
		{
			throw new TextExtractorException(iee);
		}
		try
		{
			if(encoding != null)
			{
				// An unknown encoding name throws UnsupportedEncodingException, which is wrapped.
				return new String(bout.toByteArray(), encoding);
			}
			else return new String(bout.toByteArray());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new TextExtractorException(e);
		}
		finally
		{
			try
			{
				bout.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	public String extractText(String text) throws TextExtractorException
	{
		// The input is encoded with the platform default charset, while the output is decoded with
		// encoding.
		ByteArrayInputStream bin = new ByteArrayInputStream(text.getBytes());
		return extractText(bin);
	}

	/**Sets the text encoding used to convert the extracted bytes to a string.
	 * If this is set to null then the platform default encoding is used.
	 * 
	 * @param encoding String
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	/**Returns the current encoding used by the extractor. If encoding is set to null then the
	 * platform default encoding is used to convert the extracted bytes to a string.
	 * 
	 * @return String
	 */
	public String getEncoding()
	{
		return encoding;
	}
	
}
