package com.fenmeto.net.server;

import com.fenmeto.net.server.pool.PooledObject;
import com.fenmeto.net.server.pool.PooledObjectFactory;

/**
 * Abstract Base class for handler factories.  This ensures that all
 * handlers are automatically started upon creation.
 *
 */
public abstract class AbstractHandlerFactory implements PooledObjectFactory {

    /**
     * Number of handlers that have been created and started so far. The subclass sees the value
     * before it is incremented, so the first handler gets 0.
     */
    private int count = 0;
    
    @Override
    public PooledObject createObject() throws Exception {
        ISocketHandler handler = createSocketHandler(count);
        
        handler.start();
        // Incremented only after start() returns, so a handler whose creation or start throws does
        // not advance the count.
        count++;
        
        return handler;
    }
    
    /**
     * Method to allow sub-classes to construct any type of
     * ISocketHandler they require.  The created handler is
     * started before being returned to the factory pool
     * @param count The number of handlers created so far
     * @return ISocketHandler
     * @throws Exception In the event anything goes wrong in the creation and
     *                   initialisation of the handler
     */
    public abstract ISocketHandler createSocketHandler(int count) throws Exception;
}
