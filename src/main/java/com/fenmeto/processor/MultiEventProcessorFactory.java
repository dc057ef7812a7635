package com.fenmeto.processor;

import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.EventProcessorManager;
import com.fenmeto.event.config.EventProcessorConfig;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.processor.config.ProcessorConfig;

import java.io.InputStream;

/**
 * MultiEventProcessorFactory
 * <p>
 * Processor factory which reads processor configs as {@link ProcessorConfig}
 * and applies the primary flag to each created {@link Processor}.
 * 
 *
 */
public class MultiEventProcessorFactory extends ProcessorFactory {

    /**
     * The primary flag is copied only when both the processor and the config are the subclasses
     * shown, and it is left as is otherwise.
     */
    @Override
    public EventProcessor getProcessor(EventProcessorConfig processorConfig)
	throws EventProcessorException {

		//Get processor
		EventProcessor p = super.getProcessor(processorConfig);

		//Set the primary flag on the processor
		if (p instanceof Processor && processorConfig instanceof ProcessorConfig) {
			((Processor)p).setPrimary(((ProcessorConfig)processorConfig).isPrimary());
		}

		return p;
	}

    public EventProcessorManager create(InputStream config) throws 
            EventProcessorException {
        
        // This must be set before super.create parses the stream, because getProcessor reads
        // isPrimary only from ProcessorConfig instances.
        digester.setProcessorConfigClass(ProcessorConfig.class);
        
        return super.create(config);
    }
    
}
