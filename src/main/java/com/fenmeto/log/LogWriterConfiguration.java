package com.fenmeto.log;

import com.fenmeto.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * Creates a LogWriter instance from a configuration file.
 * </p>
 *
 */
public class LogWriterConfiguration {

	/**
	 * Only static factory methods; no instances.
	 */
	private LogWriterConfiguration(){}

	/**
	 * <p>
	 * Converts a configuration file on disk into a {@link LogWriter} using the
	 * semanic of the Log Writer DTD.
	 * </p>
	 * 
	 * @param config
	 *            your log writer configuration file.
	 * @return a log writer you can use for your application
	 * @throws FileNotFoundException
	 *             if your config file does not exist
	 * @throws IOException
	 *             if your config file has issues being read to disk
	 * @throws SAXException
	 *             if the xml cannot be parsed
	 * @throws ClassNotFoundException
	 *             if your LogWriter implementation is not valid
	 * @throws InstantiationException
	 *             if your LogWriter implementation cannot be largely created
	 * @throws IllegalAccessException
	 *             if you have your security settings wrong for your application
	 * @throws LogException on error initing your log written
	 */
	public static LogWriter create(File config) throws FileNotFoundException, IOException, SAXException, 
			ClassNotFoundException, IllegalAccessException, InstantiationException, LogException {

		return create(config.getAbsolutePath());
	}
	
	/**
	 * <p>
	 * Converts a configuration file on disk into a {@link LogWriter} using the
	 * semanic of the Log Writer DTD.
	 * </p>
	 * 
	 * @param config
	 *            your log writer configuration file.
	 * @return a log writer you can use for your application
	 * @throws FileNotFoundException
	 *             if your config file does not exist
	 * @throws IOException
	 *             if your config file has issues being read to disk
	 * @throws SAXException
	 *             if the xml cannot be parsed
	 * @throws ClassNotFoundException
	 *             if your LogWriter implementation is not valid
	 * @throws InstantiationException
	 *             if your LogWriter implementation cannot be largely created
	 * @throws IllegalAccessException
	 *             if you have your security settings wrong for your application
	 * @throws LogException on error initing your log written
	 */
	public static LogWriter create(String config) throws FileNotFoundException, IOException, SAXException, 
			ClassNotFoundException, IllegalAccessException, InstantiationException, LogException {
		
		// The whole file is parsed into a DOM before a writer is built. The stream is closed once
		// create(Document) returns or throws.
		FileInputStream fStream = new FileInputStream(config);
		
		Document document = XmlUtility.toDOMDocument(fStream);
		
		try {
			return create(document);
		} finally {
			fStream.close() ;
		}
	}


	/**
	 * <p>
	 * You have already read your log writer configuration file and now you want
	 * this helper class to take over and implement the instance, providing it
	 * has been configured properly with the associated log writer DTD.
	 * </p>
	 * 
	 * @param document
	 *            your raw DOM document representing the log writer
	 *            configuration
	 * @return a Log Writer derived from your document (XML)
	 * @throws ClassNotFoundException
	 *             if your LogWriter implementation is not valid
	 * @throws InstantiationException
	 *             if your LogWriter implementation cannot be largely created
	 * @throws IllegalAccessException
	 *             if you have your security settings wrong for your application
	 * @throws LogException on error initing your log written
	 */
	public static LogWriter create(Document document) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, LogException {

		Element rootElement = document.getDocumentElement();
		
		// A null node takes the default path in create(Element), which builds a SystemOutLogWriter
		// at INFO.
		Element node = (Element)XmlUtility.getNode(rootElement, "log-writer");

		return create(node);
	}
	
	
	/**
	 * <p>
	 * Instantiates the writer named by the element's type attribute and applies its level;
	 * without an element a SystemOutLogWriter at INFO is used.
	 * </p>
	 */
	public static LogWriter create(Element node) throws ClassNotFoundException, IllegalAccessException, InstantiationException, LogException{
		LogWriter writer = null ;
		if(node != null){
			 // The class named by type must implement LogWriter and have an accessible no-argument
			 // constructor. A missing type attribute arrives as an empty string, which
			 // Class.forName rejects with ClassNotFoundException.
			 writer = (LogWriter) Class
					.forName(
							node.getAttribute("type"))
							.newInstance() ;
			 
			 // A file writer writes to the file its element names
			 if(writer instanceof FileLogWriter && node.getAttribute("file").length() > 0){
				 ((FileLogWriter) writer).setLogFile(new File(node.getAttribute("file")));
			 }

			 String level = node.getAttribute("level");
			 // getAttribute returns an empty string for a missing attribute. An absent or unknown
			 // level therefore matches no branch and keeps the writer's own default, which is
			 // ERROR for AbstractLogWriter subclasses.
			 if(level != null){
				 if(level.equalsIgnoreCase("ERROR")){
					 writer.setLogLevel(LogWriter.ERROR) ;
				 } else if(level.equalsIgnoreCase("WARN")){
					 writer.setLogLevel(LogWriter.WARN) ;
				 } else if(level.equalsIgnoreCase("INFO")){
					 writer.setLogLevel(LogWriter.INFO) ;
				 } else if(level.equalsIgnoreCase("DEBUG")){
					 writer.setLogLevel(LogWriter.DEBUG) ;
				 }
			 }
		} else {
			writer = new SystemOutLogWriter() ;
			writer.setLogLevel(LogWriter.INFO) ;
		}

		// init() runs only after the level is applied, on both paths; its failure reaches the
		// caller as LogException.
		writer.init() ;
		return writer ;
	}
	
}
