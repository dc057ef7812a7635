package com.fenmeto.text.extractors;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Parser callback that collects text as it is parsed. The parser state fields are reset at the
 * start of each document.
 */
public class HTMLExtractor extends HTMLEditorKit.ParserCallback implements TextExtractor
{
	private static final long serialVersionUID = 7947338951009487151L;
	protected Reader reader = null;
	protected Writer writer = null;
	protected String encoding = "UTF-8";
	protected Throwable exception = null;
	protected StringBuffer buffer;
	protected boolean strOutput = false;
	protected boolean comment = false;
	protected boolean start = true;
	protected boolean ignoreNext = false;
	protected boolean newLine = false;
	protected boolean started = false;
	protected int spaces = 0;
	protected boolean space = false;
	protected boolean quit = false;
	protected String debugIgnoreReason = null;
	protected int tagCount = 0;
	protected int lastPosition = 0;
	
	/**
	 * Reads the HTML data given from <CODE>in</CODE> and outputs the text to
	 * <CODE>out</CODE>. 
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws TextExtractorException if a problem occurs during extraction.
	 */
	public void extractText(InputStream in, OutputStream out) throws TextExtractorException
	{
		try
		{
			// The input is decoded, and the output encoded, with encoding.
			strOutput = false;
			reader = new InputStreamReader(in, encoding);
			writer = new OutputStreamWriter(out, encoding);
			// handleText cannot throw IOException, so write errors are stored in exception and
			// rethrown here once parsing ends.
			parse(reader);
			if(exception != null) throw new TextExtractorException(exception);
		}
		catch(IOException ex)
		{
			throw new TextExtractorException(ex);
		}
		finally
		{
			try
			{
				// Runs even when parsing fails. Each text run was already flushed through writer.
				out.flush();
			}
			catch(IOException ex)
			{
				throw new TextExtractorException(ex);
			}
		}
	}

	
	/**Sets the text encoding used to read the HTML from an InputStream and to write the
	 * extracted text to an OutputStream.
	 * 
	 * @param encoding String
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	/**
	 * Reads data from the inputStream passed in and returns the
	 * text as a String.
	 * 
	 * @param in InputStream
	 * @throws TextExtractorException
	 * @return String
	 */
	public String extractText(InputStream in) throws TextExtractorException
	{
		// Also decodes the input with encoding.
		try
		{
			reader = new InputStreamReader(in, encoding);
		}
		catch(IOException ex)
		{
			throw new TextExtractorException(ex);
		}
		return extractText(reader);
	}
	
	/**
	 * Reads the text in html and returns it as a String.
	 * @param html String
	 * @throws TextExtractorException if a problem occurs during extraction.
	 * @return String
	 */
	public String extractText(String html) throws TextExtractorException
	{
		reader = new StringReader(html);
		return extractText(reader);
		
	}
	
	/**Gets the text from the data returned by reader
	 * 
	 * @param reader Reader
	 * @return String
	 */
	private String extractText(Reader reader) throws TextExtractorException
	{
		// The stream form clears strOutput again, so it writes to its output stream.
		strOutput = true;
		String text = null;
		try
		{
			parse(reader);
		}
		catch(IOException ex)
		{
			throw new TextExtractorException(ex);
		}
		if(buffer != null) text = buffer.toString();
		return text;
		
	}
	
	/**
	 * Returns <CODE>true</CODE> if a space is required between
	 * the last text found and this tag. False otherwise.
	 * 
	 * @param t HTML.Tag
	 * @param pos int
	 * @return boolean
	 */
	protected boolean isSpaceRequired(HTML.Tag t, int pos)
	{

		boolean spaceRequired = false;
		// Needs at least two tags or comments since the last text, and a gap after the previous
		// tag's estimated end.
		if(tagCount > 1 && lastPosition < pos)
		{
			spaceRequired = true;
		}
		
		if(!spaceRequired)
		{
			// These tags always separate text with a space, whatever their position.
			spaceRequired = t.equals(HTML.Tag.TD) ||
							t.equals(HTML.Tag.INPUT) ||
							t.equals(HTML.Tag.TITLE) ||
							t.equals(HTML.Tag.IMG) ||
							t.equals(HTML.Tag.OBJECT);
		}
		return spaceRequired;				
	}
	
	/**
	 * Returns <CODE>true</CODE> if a new line is required between
	 * the last text found and this tag. False otherwise.
	 * 
	 * @param t HTML.Tag
	 * @param pos int
	 * @return boolean
	 */
	protected boolean isNewLineRequired(HTML.Tag t, int pos)
	{
		// Start tags and end tags of these block and list tags both request a line break.
		if(t.equals(HTML.Tag.P) ||
		   t.equals(HTML.Tag.TR) ||
		   t.equals(HTML.Tag.DIV) ||
		   t.equals(HTML.Tag.FORM) ||
		   t.equals(HTML.Tag.LI) ||
		   t.equals(HTML.Tag.BR) ||
		   t.equals(HTML.Tag.H1) ||
		   t.equals(HTML.Tag.H2) ||
		   t.equals(HTML.Tag.H3) ||
		   t.equals(HTML.Tag.H4) ||
		   t.equals(HTML.Tag.H5) ||
		   t.equals(HTML.Tag.H6) ||
		   t.equals(HTML.Tag.HR) ||
		   t.equals(HTML.Tag.OPTION) ||
		   t.equals(HTML.Tag.SELECT) ||
		   t.equals(HTML.Tag.OL) ||
		   t.equals(HTML.Tag.UL))
		{
			return true;
		}
		else return false;	
	}
	
	/**
	 * Performs the actual parsing of the HTML data from in.
	 * 
	 * @param in Reader
	 * @throws IOException
	 */
	protected void parse(Reader in) throws IOException
	{
		if(strOutput)
		{
			buffer = new StringBuffer();
		}
		// A reused extractor starts each document afresh.
		exception = null;
		comment = false;
		start = true;
		ignoreNext = false;
		newLine = false;
		started = false;
		spaces = 0;
		space = false;
		quit = false;
		tagCount = 0;
		lastPosition = 0;
		
		ParserDelegator delegator = new ParserDelegator();
		// Passing true makes the parser ignore a charset declared in the document instead of
		// throwing ChangedCharSetException.
		delegator.parse(in, this, true);
	}
	
	@Override
	public void handleComment(char[] text, int pos)
	{
		// Comments count as tags for spacing, but their text is never output.
		tagCount++;
		lastPosition = pos;
		comment = true;
	}
	
	public void handleEndTag(HTML.Tag t, int pos) 
	{
		if(!space && isSpaceRequired(t, pos))
		{
			space = true;
			spaces++;
		}
			
		if(!newLine && isNewLineRequired(t, pos))
		{
			newLine = true;
		}
				
		tagCount++;
		// Estimated end of the tag is pos plus the name plus two brackets, so TD at 40 gives 44.
		lastPosition = pos + t.toString().length() + 2;
		// Any end tag stops ignoring, so ignoring covers only text up to the next end tag.
		ignoreNext = false;
	}

	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) 
	{
		// Simple tags flagged with ENDTAG="true" are handled as end tags.
		String end = (String)a.getAttribute(HTML.Attribute.ENDTAG);
		if("true".equalsIgnoreCase(end))
		{
			handleEndTag(t, pos);
		}
		else
		{
			handleStartTag(t, a, pos);
		}		
	}

	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) 
	{
		// Counted before the space check here, whereas handleEndTag counts after it.
		tagCount++;

		if(!space && isSpaceRequired(t, pos))
		{
			space = true;
			spaces++;
		}
			
		if(!newLine && isNewLineRequired(t, pos))
		{
			newLine = true;
		}
		
		lastPosition = pos + t.toString().length() + 2;
		
		// While text is being ignored, a nested start tag can neither change that nor count as the
		// start tag.
		if(!ignoreNext)
		{
			ignoreNext = ignoreTagData(t);
			// SCRIPT and STYLE never count as the start tag.
			if(!ignoreNext && !started)
			{
				HTML.Tag start = getStartTag();
				if(start == null)
				{
					started = true;
					return;
				}
				
				if(!t.equals(start))
				{
					// Until the start tag appears, text after any other start tag is dropped up to
					// the next end tag.
					ignoreNext = true;
	
				}
				else
				{
					started = true;
				}
			}
		}
	}

	public void handleText(char[] text, int pos) 
	{
		if(!quit)
		{
			// Each text run resets the count, so spacing depends only on tags seen since the
			// previous text.
			tagCount = 0;
			if(start)
			{
		
				start = false;
			}
			if(strOutput)
			{
				if(!ignoreNext)
				{
					// A pending newline takes priority over pending spaces, which stay pending for
					// the next text run.
					if(newLine)
					{
						buffer.append('\n');
						newLine = false;
					}
					else if(space)
					{
						
						// spaces only grows while space is false and is cleared with it, so at
						// most one space is written.
						for(int i = 0; i < spaces; i++)
						{
							
							buffer.append(' ');
						}
						space = false;
						spaces = 0;
					}
					

					buffer.append(text);
				}
			}
			else
			{
				try
				{
					if(!ignoreNext)
					{
						if(newLine)
						{
							writer.write("\n");
							newLine = false;
						}
						else if(space)
						{
							
							for(int i = 0; i < spaces; i++)
							{
								writer.write(" ");
							}
							space = false;
							spaces = 0;
						}

						writer.write(text);
					}
					// Flushed after every text run, including ignored ones.
					writer.flush();
				}
				catch(IOException ex)
				{
					// Kept for extractText to rethrow. Later text runs are still written.
					exception = ex;
				}
			}
			comment = false;
		}
	}
	
	/**
	 * This method is called by <CODE>handleStartTag</CODE> to determine whether the text enclosed
	 * within the tag given needs to be ignored. Returns <CODE>true</CODE> if it should be ignored
	 * and <CODE>false</CODE> otherwise.<P>
	 * The default implementation returns <CODE>true</CODE> for STYLE and SCRIPT tags.<P>
	 * <STRONG>Note:</STRONG> Overriding this method is preferred to overriding the <CODE>handleStartTag</CODE> method
	 * because <CODE>handleStartTag</CODE> contains additional functionality.
	 * 
	 * @param t HTML.Tag
	 * @return boolean
	 */
	protected boolean ignoreTagData(HTML.Tag t)
	{
		// Text after these start tags is skipped until the next end tag.
		if(t.equals(HTML.Tag.STYLE) ||
		   t.equals(HTML.Tag.SCRIPT))
		{
			return true;
		}
		
		return false;
	}
	
	/**Returns the HTML.Tag based tag above which anything should be ignored.  By default this
	 * is <CODE>null</CODE>, however if another tag is returned then no text items will be extracted
	 * until the start tag is found.  For example if this is set to "HTML.Tag.BODY" then text located in
	 * "head" tag will not be extracted.
	 * 
	 * This can be useful for extracting only body text from a file. 
	 * 
	 * @return HTML.Tag
	 */
	protected HTML.Tag getStartTag()
	{
		return null;
	}
}
