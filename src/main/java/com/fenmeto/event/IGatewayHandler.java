package com.fenmeto.event;

/**
 * An Event handler that deals strictly with the interfaces between remote system not an Message Based System. This will generally deal with routing and load balancing of outbound traffic from the processor in which
 * it is configured.
 */
public interface IGatewayHandler {
}
