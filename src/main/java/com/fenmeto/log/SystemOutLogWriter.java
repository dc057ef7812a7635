/*
 * Supplies standard output as the stream BaseLogWriter prints entries to.
 */
package com.fenmeto.log;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>Sends information to StdOut</p>
 * 
 */
public class SystemOutLogWriter extends BaseLogWriter {

	public PrintStream getPrintStream() throws IOException {
		return System.out ;
	}
}
