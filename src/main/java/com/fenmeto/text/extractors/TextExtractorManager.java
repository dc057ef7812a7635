package com.fenmeto.text.extractors;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* Manages the mapping between text files and the text extractor 
* used to extract their data.  To implement a text extractor for a
* different file type, ensure it implements TextExtractor and add it to this list. 
* 
*
*/
public final class TextExtractorManager
{	
	private static TextExtractorManager instance = new TextExtractorManager();
	/**
	 * Keys are lowercase extensions without the dot, plus the special keys "winmail" and "error_"
	 * followed by a code.
	 */
	private static Map<String, Class<?>> extractors = new HashMap<String, Class<?>>();
	private static Logger logger = Logger.getLogger(TextExtractorManager.class);
	
	static
	{
		try
		{
			// Keys must be lowercase because lookups lowercase the extension first.
			extractors.put("jsp", HTMLExtractor.class);
			extractors.put("htm", HTMLExtractor.class);
			extractors.put("html", HTMLExtractor.class);
			extractors.put("java", SimpleTextExtractor.class);
			extractors.put("txt", SimpleTextExtractor.class);
		}
		catch(Exception e)
		{
			logger.error("Error initialising TextExtractorManager", e);
		}
	}
	
	/**
	 * Use getInstance() instead.
	 */
	private TextExtractorManager()
	{}
	
	public static final TextExtractorManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns the TextExtractor to use to extract the data
	 * from filename.  Uses a SimpleTextExtractor when no extractor
	 * is registered for the extension of <CODE>filename</CODE>.
	 * 
	 * @param filename String
	 * @return TextExtractor
	 */
	public TextExtractor getExtractor(String filename) throws TextExtractorException
	{
		return getExtractor(filename, new SimpleTextExtractor());
	}
	
	/**
	 * The extension must be lowercase and without the dot to be found. classObj needs a public
	 * no-arg constructor, which is first checked at lookup.
	 */
	public void addExtractorDefinition(String fileExtension, Class<?> classObj) throws TextExtractorException
	{
		try
		{
			extractors.put(fileExtension, classObj);
		}
		catch(Exception e)
		{
			throw new TextExtractorException(e);
		}
	}
	
	public TextExtractor getExtractorForErrorCode(int errorCode) throws TextExtractorException
	{
		Class<?> extractor = null;
		// For code 10 the key is "error_10". Returns null when nothing is registered for the code.
		extractor = extractors.get("error_" + errorCode);
		if(extractor != null)
		{
			try
			{
				// A new instance per call. A class that does not implement TextExtractor fails
				// with an unwrapped ClassCastException.
				return (TextExtractor)extractor.newInstance();
			}
			catch(InstantiationException e)
			{
				throw new TextExtractorException(e);
			}
			catch(IllegalAccessException e)
			{
				throw new TextExtractorException(e);
			}
		}
		else return null;

	}
	
	/**
	 * Returns the TextExtractor to use to extract the data
	 * from filename.  Uses <CODE>defaultExtractor</CODE> when no extractor
	 * is registered for the extension of <CODE>filename</CODE>, and a
	 * SimpleTextExtractor when <CODE>filename</CODE> has no extension.
	 * 
	 * @param filename String
	 * @return TextExtractor
	 */
	public TextExtractor getExtractor(String filename, TextExtractor defaultExtractor) throws TextExtractorException
	{
		// Only the text after the last dot counts: "a.tar.gz" looks up "gz", and "Page.HTML" looks
		// up "html". A trailing dot gives an empty extension.
		int index = filename.lastIndexOf('.');
		String ext = null;
		Class<?> extractor = null;
		if(index > -1)
		{
			ext = filename.substring(index + 1, filename.length()).toLowerCase();
			if(ext != null)
			{
				extractor = extractors.get(ext);
				
			}
			if(extractor != null)
			{
				try
				{
					return (TextExtractor)extractor.newInstance();
				}
				catch(InstantiationException e)
				{
					throw new TextExtractorException(e);
				}
				catch(IllegalAccessException e)
				{
					throw new TextExtractorException(e);
				}
			}
			else 
			{
				// Matched by the whole trimmed name, ignoring case, and only when nothing is
				// registered for "dat".
				if(filename.trim().equalsIgnoreCase("winmail.dat"))
				{
					extractor = extractors.get("winmail");
					if(extractor != null)
					{
						try
						{
							return (TextExtractor)extractor.newInstance();
						}
						catch(InstantiationException e)
						{
							throw new TextExtractorException(e);
						}
						catch(IllegalAccessException e)
						{
							throw new TextExtractorException(e);
						}
					}
				}
				// This is null if the caller passed null.
				return defaultExtractor;
			}
		}
		// A name without any dot always gets a new SimpleTextExtractor, never defaultExtractor.
		return new SimpleTextExtractor();
	}
	
	/**
	 * Returns the TextExtractor to use to extract the data
	 * from file.  Uses a SimpleTextExtractor when no extractor
	 * is registered for the extension of the file.
	 * 
	 * @param file File
	 * @return TextExtractor
	 */
	public TextExtractor getExtractor(File file) throws TextExtractorException
	{
		return getExtractor(file.getName());
	}
	
	/**
	 * Returns the TextExtractor to use to extract the data
	 * from file.  Uses <CODE>defaultExtractor</CODE> when no extractor
	 * is registered for the extension of the file.
	 * 
	 * @param file File
	 * @return TextExtractor
	 */
	public TextExtractor getExtractor(File file, TextExtractor defaultExtractor) throws TextExtractorException
	{
		return getExtractor(file.getName(), defaultExtractor);
	}
}
