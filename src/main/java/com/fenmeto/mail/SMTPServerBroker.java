package com.fenmeto.mail;

import com.fenmeto.cache.ObjectCluster;
import com.fenmeto.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton class that maintains instances of SMTPServers and
 * provides the ability to perform round-robin style 
 * distribution of messages.
 */
public class SMTPServerBroker extends ObjectCluster {

	static Logger logger = Logger.getLogger(SMTPServerBroker.class);
	private static SMTPServerBroker instance;

	/**
	 * Empty private constructor, forces singleton usage.
	 */
	private SMTPServerBroker() {
	}

	/**
	 * Creates the singleton instance without configuration.
	 */
	public static synchronized void create() {
		if (instance == null) {
			instance = new SMTPServerBroker();
		}
	}

	/**
	 * Sets up the singleton instance with values from the given document.
	 * 
	 * @param config an XML configuration document
	 */
	public static synchronized void create(Document config) throws UnknownHostException {
		if (instance == null) {
			instance = new SMTPServerBroker();
			instance.init(config);
		}
	}

	/**
	 * Sets up the singleton instance with values from the given file.
	 * 
	 * @param config an XML configuration file
	 */
	public static synchronized void create(File config)
		throws
			IOException,
			SAXException,
			ClassNotFoundException,
			IllegalAccessException,
			InstantiationException {
		if (instance == null) {
			instance = new SMTPServerBroker();
			instance.init(config);
		}
	}

	/**
	 * Returns the singleton instance of SMTPServerBroker.
	 * @return SMTPServerBroker
	 */
	public static SMTPServerBroker getInstance() {
		return instance;
	}

	/**
	 * Returns the next SMTP server in the cluster. 
	 * 
	 * @return SMTPServer the next sequential SMTP server
	 */
	public SMTPServer getNextServer() {
		return (SMTPServer) this.getNextObject();
	}

	/**
	 * Loads the "mail-server" entries of the given document into the cluster.
	 * 
	 * @param config an XML configuration document
	 */
	public void init(Document config) throws UnknownHostException {
		if (config != null) {
			Element node = null;
			NodeList servers = XmlUtility.listNodes(config, "mail-server");
			if (servers != null) {
				SMTPServer server = null;
				logger.info("Loading " + servers.getLength() + " SMTP Server configurations...");

				for (int i = 0; i < servers.getLength(); i++) {
					server = new SMTPServer();
					node = (Element) servers.item(i);

					// load the values found in the xml into the instance.
					server.setUserName(node.getAttribute("user"));
					server.setPassword(node.getAttribute("pass"));
					server.setPort(Integer.parseInt(node.getAttribute("port")));
					server.setHost(InetAddress.getByName(node.getAttribute("host")));
					server.setAuthenticationRequired(Boolean.valueOf(node.getAttribute("auth")));

					logger.info("Loaded SMTP Server configuration:");
					logger.info("\tHost: " + server.getHost());
					logger.info("\tPort: " + server.getPort());
					logger.info("\tAuthenticate: " + server.isAuthenticationRequired());

					this.add(server);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Configures the instance of SMTPServerBroker from the given configuration file using
	 * the XML retrieved by XmlUtility.
	 * 
	 * @param config the configuration file containing mail server definitions
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SAXException
	 * @throws InstantiationException
	 */
	public void init(File config) throws IOException,
		SAXException,
		ClassNotFoundException,
		IllegalAccessException,
		InstantiationException {
		Document document = null;

		FileInputStream fStream = new FileInputStream(config);
		try {
			document = XmlUtility.toDOMDocument(fStream);
			init(document);
		} finally {
			fStream.close();
		}
	}

}
