package com.fenmeto.io;

/**
 * <p>
 * A generic exception that is throw with I/O streams, always make sure you call this with
 * a descriptive message.
 * </p>
 *
 */
public class StreamReaderException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable across builds while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -6037185434377864235L;
	
	public StreamReaderException(){
		super();
	}
	
	public StreamReaderException(String desc){
		super(desc);
	}

	public StreamReaderException(String desc, Throwable nested){
		super(desc, nested);
	}
}
