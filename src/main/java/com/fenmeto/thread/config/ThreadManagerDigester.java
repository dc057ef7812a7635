/*
 * Registers Commons Digester rules that turn a thread-manager XML element into a
 * ThreadManagerConfig, where its attributes become bean properties and each nested worker-config
 * element becomes one addParameter call. Every pattern is built on xmlPrefix, which defaults to
 * the root element name.
 */
package com.fenmeto.thread.config;

import com.fenmeto.config.AbstractDigester;

import javax.xml.parsers.SAXParser;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

public class ThreadManagerDigester extends AbstractDigester {

    public static final String ROOT_ELEMENT = "thread-manager-config";

    public ThreadManagerDigester() {
        super();
    }

    public ThreadManagerDigester(SAXParser parser) {
        super(parser);
    }

    public ThreadManagerDigester(XMLReader reader) {
        super(reader);
    }

    @Override
    public void init() {
        init(this);
    }

    /**
     * Synchronized because it sets xmlPrefix and adds rules; with a null prefix the patterns
     * become, for example, thread-manager-config/thread-manager.
     */
    public synchronized void init(Digester digester) {
        digester.setValidating(false);

        if (xmlPrefix == null) {
            xmlPrefix = ROOT_ELEMENT;
        }

        digester.setLogger(LogFactory.getLog(getClass()));

        // create the thread manager config instance
        digester.addObjectCreate(xmlPrefix + "/thread-manager",
                ThreadManagerConfig.class);
        // Must follow the object-create rule so that attributes such as maxWorkers="5" go to the
        // config just pushed.
        digester.addSetProperties(xmlPrefix + "/thread-manager");

        // pass the worker configuration key/value pairs to addParameter
        digester.addCallMethod(xmlPrefix + "/thread-manager/worker-config",
                "addParameter", 2);
        digester.addCallParam(xmlPrefix + "/thread-manager/worker-config", 0,
                "key");
        digester.addCallParam(xmlPrefix + "/thread-manager/worker-config", 1,
                "value");

        digester.setSubstitutor(createSystemPropsSubstitutor());
    }
}
