package com.fenmeto.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class PrintNonAsciiFilenames
{

	/**
	 * Recursively print all the file names which are not pure ascii format.
	 * 
	 * @param folder
	 */
	public static void printNonAsciiFiles(File folder) {
		// Only file names are tested. Folders are searched but their names are never printed.
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.isFile()) {
					if (!isPureAscii(file.getName())) {
						System.out.println(file.getAbsolutePath());
					}
				} else if (file.isDirectory()) {
					printNonAsciiFiles(file);
				}
			}
		}
	}

	/**
	 * Checks whether the bytes of the string in the platform default charset decode as
	 * US-ASCII.
	 * 
	 * @param v
	 * @return Returns whether the string is pure ascii
	 */
	public static boolean isPureAscii(String v) {
		// A decoder from newDecoder() reports bad input, so any byte of 128 or more throws and
		// gives false. A character the default charset cannot encode becomes '?', which passes.
		byte bytearray[] = v.getBytes();
		CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
		try {
			CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
			r.toString();
		} catch (CharacterCodingException e) {
			return false;
		}

		return true;

	}

	public static void main(String[] args) {
		// The folder path is the first argument; running with no argument throws.
		String folderStr = args[0];
		// folderStr is something like
		// c:\\eclipse\\myeclipse_workspace\\test1.
		File folder = new File(folderStr);
		if (!folder.exists() || !folder.isDirectory()) {
			System.err.print(new StringBuilder().append("[").append(folder.getAbsolutePath()).append("] is not a folder.").toString());
			System.exit(-1);
		}

		printNonAsciiFiles(folder);

	}
}
