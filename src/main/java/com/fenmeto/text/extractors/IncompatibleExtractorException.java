package com.fenmeto.text.extractors;

/**
 * 
 * This exception is thrown by an extractor when the data given to it cannot be extracted.  This may
 * mean the extractor was given the wrong data or that a different extractor will be able to extract the data
 * given.
 *
 */
public class IncompatibleExtractorException extends Exception
{
	private static final long serialVersionUID = -8046802286736036645L;
	/**
	 * Zero means no code was given. Any int is accepted; values are not checked against the
	 * constants below.
	 */
	private int errorCode = 0;
	/**
	 * getExtractorForErrorCode looks codes up under "error_" plus the code, so UNEXPECTED_XLSX
	 * maps to "error_10".
	 */
	public static final int OPEN_OFFICE_FILE = 5;
	public static final int UNEXPECTED_XLSX = 10;
	public static final int UNEXPECTED_DOCX = 11;
	
    /**
     * Constructs an <code>IncompatibleExtractorException</code> with
     * <code>null</code> as its error detail message.
     */
    public IncompatibleExtractorException()
    {
    	super();
    }

    /**
     * Constructs an <code>IncompatibleExtractorException</code> with the specified detail
     * message.
     *
     * @param    message   The detail message (which is saved for later retrieval
     *                  by the {@link #getMessage()} method)
     */
    public IncompatibleExtractorException(String message)
    {
    	super(message);
    }

	/**
     * Constructs an <code>IncompatibleExtractorException</code> with the specified detail message and
     * cause.  <p>  Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated in this exception's detail
     * message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *         and indicates that the cause is nonexistent or unknown.)
     *
     */
	public IncompatibleExtractorException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
    /**
     * Constructs an IncompatibleExtractorException with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *         and indicates that the cause is nonexistent or unknown.)
     *
     */
	public IncompatibleExtractorException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Constructs an <code>IncompatibleExtractorException</code> with the specified detail
     * message and error code.
     *
     * @param    message   The detail message (which is saved for later retrieval
     *                  by the {@link #getMessage()} method)
     *
     * @param	errorCode The error code.
	 */
	  public IncompatibleExtractorException(String message, int errorCode)
	  {
	    	super(message);
	    	this.errorCode = errorCode;
	  }

		/**
	     * Constructs an IncompatibleExtractorException with the specified detail message and
	     * cause.  <p>  Note that the detail message associated with <code>cause</code> is
	     * <i>not</i> automatically incorporated in this exception's detail
	     * message.
	     *
	     * @param  message the detail message (which is saved for later retrieval
	     *         by the {@link #getMessage()} method).
	     *
	     * @param  cause the cause (which is saved for later retrieval by the
	     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	     *         and indicates that the cause is nonexistent or unknown.)
		 * 
		 * @param	errorCode The error code.
	     *
	     */
		public IncompatibleExtractorException(String message, Throwable cause, int errorCode)
		{
			super(message, cause);
			this.errorCode = errorCode;
		}
		
	    /**
	     * Constructs an IncompatibleExtractorException with the specified cause and a detail
	     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
	     * typically contains the class and detail message of <tt>cause</tt>).
	     *
	     * @param  cause the cause (which is saved for later retrieval by the
	     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	     *         and indicates that the cause is nonexistent or unknown.)
		 * 
		 * @param	errorCode The error code.
	     *
	     */
		public IncompatibleExtractorException(Throwable cause, int errorCode)
		{
			super(cause);
			this.errorCode = errorCode;
		}

		/**
		 * Returns the error code for this exception.
		 * 
		 * @return int
		 */
		public int getErrorCode()
		{
			return errorCode;
		}
		
		/**
		 * Sets the error code to the value passed in.
		 * 
		 * @param errorCode int
		 */
		public void setErrorCode(int errorCode) 
		{
			this.errorCode = errorCode;
		}
	
}
