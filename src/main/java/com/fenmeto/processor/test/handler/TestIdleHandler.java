/*
 * Event handler that prints "IDLE RUNNING" to standard output for each event and returns CONTINUE;
 * it reads no parameters, and its init and destroy do nothing.
 */
package com.fenmeto.processor.test.handler;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;
import com.fenmeto.event.EventProcessResult;

public class TestIdleHandler extends EventHandler
{
	private static final long serialVersionUID = -2664809296884405845L;

	@Override
	public EventProcessResult handleEvent(Event event)
	{
		System.out.println("IDLE RUNNING");
		return EventProcessResult.CONTINUE;
	}

	@Override
	public void init()
	{
	}

	@Override
	public void destroy()
	{
	}

}
