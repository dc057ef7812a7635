/*
 * Registers Commons Digester rules that turn an event-processor XML tree into config beans. The
 * root element becomes a manager config, each processor element a processor config, and its
 * observer, maintenance and handler children their own configs. Param elements supply key and
 * value attributes, which go to addParameter on a handler or to setProperty on the maintenance
 * config. When an element closes, set-next rules hand each child bean to its parent, so a parse
 * returns the root config holding every processor. The three config classes can be swapped for
 * subclasses through the setters, and this has to happen before init registers the rules.
 */
package com.fenmeto.event.config;

import com.fenmeto.config.AbstractDigester;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.LogFactory;

public class EventProcessorDigester extends AbstractDigester {
    public static final String ROOT_ELEMENT = "event-processor";
    private Class<? extends EventHandlerConfig> handlerConfigClass;
    private Class<? extends EventProcessorConfig> processorConfigClass;
    private Class<? extends EventProcessorManagerConfig> rootConfigClass;
    /**
     * When false, no root object is created, so the caller must push an object that has
     * addProcessor onto the stack before parsing.
     */
    private boolean processRoot;

    public EventProcessorDigester() {
        handlerConfigClass = EventHandlerConfig.class;
        processorConfigClass = EventProcessorConfig.class;
        rootConfigClass = EventProcessorManagerConfig.class;
        processRoot = true;
    }

    public void init() {
        // Registers the rules on this instance itself, so it can be parsed directly afterwards.
        init(this);
    }

    public synchronized void init(Digester digester) {
        // Turn off DTD-based validation
        digester.setValidating(false);

        // The inherited prefix falls back to the root element name, which gives patterns such as
        // event-processor/processor/handler.
        if (xmlPrefix == null) {
            xmlPrefix = ROOT_ELEMENT;
        }
        digester.setLogger(LogFactory.getLog(this.getClass()));

        if (processRoot) {
            digester.addObjectCreate(xmlPrefix, rootConfigClass);
            digester.addSetProperties(xmlPrefix);
        }
        // Event Processor
        digester.addObjectCreate(xmlPrefix + "/processor", processorConfigClass);
        digester.addSetProperties(xmlPrefix + "/processor");

        // Observer
        digester.addObjectCreate(xmlPrefix + "/processor/observer", HandlerObserverConfig.class);
        digester.addSetProperties(xmlPrefix + "/processor/observer");

        // Maintenance Handler
        digester.addObjectCreate(xmlPrefix + "/processor/maintenance", MaintenanceHandlerConfig.class);
        digester.addSetProperties(xmlPrefix + "/processor/maintenance");

        // Event HandlerConfig
        digester.addObjectCreate(xmlPrefix + "/processor/handler", handlerConfigClass);
        digester.addSetProperties(xmlPrefix + "/processor/handler");
        // The two attributes become the arguments, so param key="a" value="b" inside a handler
        // calls addParameter("a", "b").
        digester.addCallMethod(xmlPrefix + "/processor/handler/param", "addParameter", 2);
        digester.addCallParam(xmlPrefix + "/processor/handler/param", 0, "key");
        digester.addCallParam(xmlPrefix + "/processor/handler/param", 1, "value");

        // Maintenance Params
        digester.addCallMethod(xmlPrefix + "/processor/maintenance/param", "setProperty", 2);
        digester.addCallParam(xmlPrefix + "/processor/maintenance/param", 0, "key");
        digester.addCallParam(xmlPrefix + "/processor/maintenance/param", 1, "value");

        // Stitch
        digester.addSetNext(xmlPrefix + "/processor/observer", "setObserverConfig");
        digester.addSetNext(xmlPrefix + "/processor/maintenance", "setMaintenanceHandlerConfig");
        digester.addSetNext(xmlPrefix + "/processor/handler", "addHandler");
        digester.addSetNext(xmlPrefix + "/processor", "addProcessor");

        // Substitutor
        digester.setSubstitutor(createSystemPropsSubstitutor());

    }

    public Class<? extends EventHandlerConfig> getHandlerConfigClass() {
        return handlerConfigClass;
    }

    public void setHandlerConfigClass(Class<? extends EventHandlerConfig> handlerClass) {
        this.handlerConfigClass = handlerClass;
    }

    public Class<? extends EventProcessorConfig> getProcessorConfigClass() {
        return processorConfigClass;
    }

    public void setProcessorConfigClass(Class<? extends EventProcessorConfig> processorClass) {
        this.processorConfigClass = processorClass;
    }

    public Class<? extends EventProcessorManagerConfig> getRootConfigClass() {
        return rootConfigClass;
    }

    public void setRootConfigClass(Class<? extends EventProcessorManagerConfig> rootClass) {
        this.rootConfigClass = rootClass;
    }

    public boolean isProcessRoot() {
        return processRoot;
    }

    public void setProcessRoot(boolean processRoot) {
        this.processRoot = processRoot;
    }
}
