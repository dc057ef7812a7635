/*
 * Builds the parse rules that turn a threaded-poller document into a ThreadedPollerConfig. The
 * root element creates the config. The standard poller and thread manager digesters add their
 * rules for the nested elements on this same digester, and set-next rules attach the two results
 * to the config.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.config.AbstractDigester;
import com.fenmeto.poller.config.DefaultPollerDigester;
import com.fenmeto.thread.config.ThreadManagerDigester;

import javax.xml.parsers.SAXParser;

import org.xml.sax.XMLReader;

public class ThreadedPollerDigester extends AbstractDigester {
    public static final String ROOT_ELEMENT = "threaded-poller";
    
    public ThreadedPollerDigester() {
        super();
    }
    
    public ThreadedPollerDigester(SAXParser parser) {
        super(parser);
    }
    
    public ThreadedPollerDigester(XMLReader reader) {
        super(reader);
    }
    
    @Override
    public void init() {
        // A prefix set earlier is kept, so the document can sit under another element.
        if(xmlPrefix == null) {
            xmlPrefix = ROOT_ELEMENT;
        }
        
        addObjectCreate(xmlPrefix , ThreadedPollerConfig.class);
                
        DefaultPollerDigester pollerDigester = new DefaultPollerDigester();
        pollerDigester.setXmlPrefix(xmlPrefix);
        
        ThreadManagerDigester threadManagerDigester = new ThreadManagerDigester();
        threadManagerDigester.setXmlPrefix(xmlPrefix);
        
        pollerDigester.init(this);
        threadManagerDigester.init(this);
        
        // With the default prefix these are "threaded-poller/poller" and
        // "threaded-poller/thread-manager".
        String pprefix = xmlPrefix+"/poller";
        String tprefix = xmlPrefix+"/thread-manager";
        
        addSetNext(pprefix, "setPollerConfig");
        addSetNext(tprefix, "setThreadManagerConfig");
    }
}
