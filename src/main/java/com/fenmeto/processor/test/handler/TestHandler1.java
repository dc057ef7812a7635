/*
 * Event handler that logs its "text" parameter through TestLog for each event and then returns
 * CONTINUE; init and destroy only log that they were called.
 */
package com.fenmeto.processor.test.handler;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;
import com.fenmeto.event.EventProcessResult;
import com.fenmeto.processor.test.TestLog;

public class TestHandler1 extends EventHandler
{
	private static final long serialVersionUID = 6000220355076228534L;

	@Override
	public EventProcessResult handleEvent(Event event)
	{
		TestLog.log(this,this.getParameter("text"));
		return EventProcessResult.CONTINUE;
	}

	@Override
	public void init()
	{
		TestLog.log(this,"init called");
	}

	@Override
	public void destroy()
	{
		TestLog.log(this,"destroy called");
	}

}
