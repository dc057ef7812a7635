package com.fenmeto.text.extractors;

/**
 * Immutable description of a run of text: where it starts, how long it is, and whether it uses
 * Unicode or single-byte characters.
 */
public class TextSegment
{
	/**The start position of the text segment.*/
	private int fcStart;
	
	/**Whether the text segment uses Unicode or single byte characters*/
	private boolean usesUnicode;
	
	/**The length of the text segment.*/
	private int length;
	
	/**
	 * Arguments are start, length, then unicode. No range checks are made.
	 */
	public TextSegment(int start, int length, boolean unicode)
	{
		usesUnicode = unicode;
		this.length = length;
		fcStart = start;
	}
	
	/**
	 * Returns true if this text segment uses Unicode
	 * 
	 * @return boolean
	 */
	public boolean usesUnicode()
	{
		return usesUnicode;
	}
	
	/**Returns the start position of the text segment.
	 * 
	 * @return int
	 */
	public int getStart()
	{
		return fcStart;
	}
	
	/**
	 * Returns the length of the text segment.
	 * 
	 * @return int
	 */
	public int getLength()
	{
		return length;
	}
}
