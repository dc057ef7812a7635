/*
 * Marker interface that declares no methods, so implementing it adds no behaviour.
 */
package com.fenmeto.net;

public interface TCPMultiWorker {
}
