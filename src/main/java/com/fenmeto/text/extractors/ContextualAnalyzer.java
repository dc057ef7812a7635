/*
 * Ranks the words of a text by how often they occur. Text is split on runs of non-alphanumeric
 * characters and lowercased, then fed to a TokenMap. The TokenMap counts repeats and asks a
 * ContextTokenFilter only when a word is first seen. The map is sorted by descending count and cut
 * to max entries. contextualize returns the bare words and tokenize returns the ContextToken
 * objects with their counts.
 */
package com.fenmeto.text.extractors;

import com.fenmeto.io.StreamPipe;
import com.fenmeto.text.StopWordList;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContextualAnalyzer
{
	public static final String SPLIT_REGEX = "[^a-zA-Z0-9]+"; 
	static public final class ContextToken implements Comparable<ContextToken>
	{
		String token;
		/**
		 * Starts at 1 because a token is created on its first occurrence.
		 */
		int count = 1;
		
		@Override
		public boolean equals(Object obj)
		{
			return token.equalsIgnoreCase(((ContextToken)obj).token);
		}

		@Override
		public int hashCode()
		{
			return token.hashCode();
		}
		/**
		 * Higher counts sort first: for counts 5 and 2, this returns 2 - 5 = -3, so the 5 comes
		 * before the 2.
		 */
		@Override
		public int compareTo(ContextToken o)
		{
			return o.count - count;
		}
		
		void increment()
		{
			count++;
		}
	}
	
	static final class TokenMap
	{
		ContextTokenFilter filter;
		Map<String, ContextToken> tokens = new HashMap<String, ContextToken>();
		List<ContextToken> tokenList;
		List<String> keyList;
		
		public TokenMap(ContextTokenFilter filter)
		{
			this.filter = filter;
		}
		
		public void addToken(String token)
		{
			// A stored token is counted without rechecking the filter; rejected tokens are never
			// stored, so each later occurrence is tested again.
			ContextToken dupe = tokens.get(token);
			if(dupe != null)
			{
				dupe.increment();
			}
			else if(filter.accept(token))
			{
				ContextToken cToken = new ContextToken();
				cToken.token = token;
				tokens.put(token, cToken);
			}
		}
		
		public void sort()
		{
			// Sorts the cached list in place, so getKeyList must first run after sort to list keys
			// in count order.
			Collections.sort(getTokenList());
		}
		
		public List<ContextToken> getTokenList()
		{
			// Built once and cached, so tokens added after the first call are not reflected.
			if(tokenList == null)
			{
				Collection<ContextToken> tokenCollection = tokens.values();
				tokenList = new LinkedList<ContextToken>();
				tokenList.addAll(tokenCollection);
			}
			return tokenList;
		}
		
		public List<String> getKeyList()
		{
			if(keyList == null)
			{
				keyList = new LinkedList<String>();
				List<ContextToken> tokenList = getTokenList();
				for(ContextToken token : tokenList)
				{
					keyList.add(token.token);
				}
			}
			return keyList;
		}
	}
	
	static public final class StandardContextualFilter implements ContextTokenFilter
	{
		@Override
		public boolean accept(String token)
		{
			// Keeps tokens longer than three characters, made only of letters, and not English
			// stop words: "data" passes, "the" and "abc1" fail.
			if(token != null && token.trim().length() > 3 && isTextual(token) && !StopWordList.isStopWord(token, "en"))
			{
				return true;
			}
			else return false;
		}
	}
	
	public static final List<String> contextualize(String text, int max)
	{
		return contextualize(text, max, new StandardContextualFilter());
	}
	
	public static final List<ContextToken> tokenize(String text, int max)
	{
		return tokenize(text, max, new StandardContextualFilter());
	}
	
	public static final List<String> contextualize(String text, int max, ContextTokenFilter filter)
	{
		List<String> result = null;
		// Null text gives null, and so does text made only of separators, since "--".split yields
		// an empty array.
		if(text != null)
		{
			// A leading separator yields an empty first token, which the filter then rejects on
			// length.
			String[] tokens = text.split(SPLIT_REGEX);
			if(tokens.length > 0)
			{
				TokenMap map = new TokenMap(filter);
				for(int i = 0; i < tokens.length; i++)
				{
					map.addToken(tokens[i].toLowerCase());
				}
				map.sort();
				result = map.getKeyList();
				if(result.size() > max)
				{
					// The sublist is a view backed by the map's cached list.
					result = result.subList(0, max);
				}
				return result;
			}
		}
		return result;
	}
	
	public static final List<ContextToken> tokenize(String text, int max, ContextTokenFilter filter)
	{
		List<ContextToken> result = null;
		if(text != null)
		{
			String[] tokens = text.split(SPLIT_REGEX);
			if(tokens.length > 0)
			{
				TokenMap map = new TokenMap(filter);
				for(int i = 0; i < tokens.length; i++)
				{
					map.addToken(tokens[i].toLowerCase());
				}
				map.sort();
				result = map.getTokenList();
				if(result.size() > max)
				{
					result = result.subList(0, max);
				}
				return result;
			}
		}
		return result;
	}
	
	public static final boolean isTextual(String text)
	{
		if(text == null)
		{
			return false;
		}
		// The whole string must be ASCII letters, so an empty string fails.
		return text.matches("[a-zA-Z]+");
	}
	
	/**
	 * Reads a local sample file and prints the top 30 tokens with their counts, followed by the
	 * elapsed milliseconds.
	 */
	public static void main(String[] args)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileInputStream fin = new FileInputStream("c:/temp/data.txt");
			StreamPipe.pipe(fin, bout);
			fin.close();
			String text = new String(bout.toByteArray());
			long time = System.currentTimeMillis();
			List<ContextToken> context = tokenize(text, 30);
			if(context != null)
			{
				for(int i = 0; i < context.size(); i++)
				{
					System.out.println(context.get(i).token + ":" + context.get(i).count);
				}
			}
			System.out.println(System.currentTimeMillis() - time);
			time = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
