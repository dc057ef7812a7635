package com.fenmeto.io;

import java.io.File;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * A Path Translator that translates the System properties from a location descriptor
 * to its absolute System path.  I.e. If I have the following path descriptor -&gt;
 * ${user.home}, the absolute path will be returned as an absolute 
 * path on my file system.
 *
 */
public final class SysPropertyPathTranslator implements IPathTranslator {

	
	/**
	 * {@inheritDoc}
	 */
	public File translate(String path){
		
		// Create and resolve absolute path to temp directory
		// supply a 'system map' for reference
		StrSubstitutor substitutor = new StrSubstitutor(StrLookup.systemPropertiesLookup());
		// ${name} placeholders are filled from System properties; names with no matching property
		// are left as written.
		File dir = new File(substitutor.replace(path));
		
		// The result is always treated as a directory and created, with any missing parents,
		// before it is returned.
		if(!dir.exists())
			dir.mkdirs() ;
		
		return dir ;
	}
}
