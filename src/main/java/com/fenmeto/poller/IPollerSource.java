/*
 * Declares a job source whose one required step is init.
 */
package com.fenmeto.poller;

import com.fenmeto.poller.error.PollerException;

public interface IPollerSource {

	public void init() throws PollerException;
}
