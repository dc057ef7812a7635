/*
 * Predicate that TokenMap consults to decide whether a newly seen token is kept.
 */
package com.fenmeto.text.extractors;

public interface ContextTokenFilter
{
	public boolean accept(String token);
}
