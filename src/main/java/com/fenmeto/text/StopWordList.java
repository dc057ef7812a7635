/*
 * Answers stop word lookups by language. Each language's list is loaded from a classpath resource
 * on first use and kept in a static map from then on. Lookups trim and lower-case the word, just
 * as list lines are trimmed and lower-cased when read.
 */
package com.fenmeto.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stop words by language, read from com/fenmeto/text/stopwords_&lt;language&gt;.txt, one word a
 * line.
 */
public class StopWordList
{
	private static final Logger logger = Logger.getLogger(StopWordList.class);

	/**
	 * Reached only through the synchronized getList; a language with no resource is stored as an
	 * empty set, so its warning is logged once.
	 */
	private static final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();

	/**
	 * True when the word, in any case, is a stop word of the language; false for a language with
	 * no list.
	 */
	public static boolean isStopWord(String word, String language)
	{
		// A null word throws NullPointerException; for example " The " is looked up as "the".
		return getList(language).contains(word.trim().toLowerCase());
	}

	private static synchronized Set<String> getList(String language)
	{
		Set<String> words = lists.get(language);
		if (words == null)
		{
			words = new HashSet<String>();
			InputStream in = StopWordList.class.getResourceAsStream("stopwords_" + language + ".txt");
			if (in == null)
			{
				logger.warn("No stop word list for language [" + language + "]");
				words = Collections.emptySet();
			}
			else
			{
				// try-with-resources closes the stream even when a read fails.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (line.trim().length() > 0)
						{
							words.add(line.trim().toLowerCase());
						}
					}
				}
				catch (IOException e)
				{
					// The words read before the failure are kept and cached, so the file is not
					// read again.
					logger.error("Unable to read the stop words of [" + language + "]", e);
				}
			}
			lists.put(language, words);
		}
		return words;
	}
}
