package com.fenmeto.text.extractors;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 
 * Defines the basic methods available to all extractors.
 * 
 *
 */
public interface TextExtractor extends Serializable
{	
	/**
	 * Extracts text from the inputStream given and outputs it to the outputStream.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws TextExtractorException
	 * @throws IncompatibleExtractorException
	 */
	public void extractText(InputStream in, OutputStream out) throws TextExtractorException, IncompatibleExtractorException;
	
	/**
	 * Reads data from the inputStream passed in and returns the
	 * text as a String.
	 * 
	 * @param in InputStream
	 * @throws TextExtractorException if the extractor cannot extract the data
	 * given.
	 * @throws IncompatibleExtractorException If the file being extracted is
	 * the wrong type of file.
	 * @return String
	 */
	public String extractText(InputStream in) throws TextExtractorException, IncompatibleExtractorException;
	
	/**
	 * Returns the text extracted from the text given.
	 * 
	 * @param text String
	 * @throws TextExtractorException if the extractor cannot extract the data
	 * @return String
	 */
	public String extractText(String text) throws TextExtractorException;
	
	/**Sets the text encoding used for the data extracted.
	 * 
	 * @param encoding String
	 */
	public void setEncoding(String encoding);
}
