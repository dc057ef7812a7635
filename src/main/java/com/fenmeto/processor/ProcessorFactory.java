/*
 * Builds event processors through the base factory, then configures them further only when both
 * the processor and its config are the processor-specific kinds; any other pair is returned
 * exactly as the base factory built it. The configured paths are first passed through an optional
 * path translator and then copied onto the processor, along with an optional abandoned-job
 * cleaner, an optional callback handler and the recovery limit. Classes named in the config are
 * loaded by name and created through their no-argument constructors, and loading failures are
 * rethrown as EventProcessorException.
 */
package com.fenmeto.processor;

import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.EventProcessorFactory;
import com.fenmeto.event.config.EventProcessorConfig;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.io.IPathTranslator;
import com.fenmeto.processor.config.ProcessorConfig;
import com.fenmeto.processor.config.ProcessorDigester;
import com.fenmeto.processor.interfaces.IAbandonedJobPurger;
import com.fenmeto.processor.interfaces.ICallback;
import com.fenmeto.util.EmptyUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProcessorFactory extends EventProcessorFactory {

	/**
	 * Parses time-of-day values such as "02:30:00"; the parsed date falls on the formatter's
	 * default day, which getProcessor replaces with today's date.
	 */
	static SimpleDateFormat purgeStartDateFormatter = new SimpleDateFormat("HH:mm:ss");

	public ProcessorFactory() {
		// ProcessorDigester builds ProcessorConfig objects, which carry the settings read below.
		digester = new ProcessorDigester();
	}

	@Override
	public EventProcessor getProcessor(EventProcessorConfig config)
			throws EventProcessorException {

		EventProcessor processor = super.getProcessor(config);

		if (processor instanceof Processor &&
			config instanceof ProcessorConfig) {
			try {
				Processor p = (Processor)processor;
				ProcessorConfig c = (ProcessorConfig)config;

				String abandonPath = c.getAbandonPath();
				String recoverPath = c.getRecoveryPath();
				String processPath = c.getProcessPath();
				String logPath = c.getLogPath();

				if (c.getPathTranslatorClass() != null) {
					// The translator is kept on the processor as well, so getPathTranslated can
					// use it later for other paths.
					IPathTranslator translator = (IPathTranslator)Class.forName(c.getPathTranslatorClass()).newInstance();
					p.setPathTranslator(translator);

					// Only the configured values are translated. A blank value stays blank, and later
					// leaves the processor's untranslated default in place.
					if (abandonPath != null && abandonPath.trim().length() > 0)
						abandonPath = translator.translate(abandonPath).getAbsolutePath();
					if (recoverPath != null && recoverPath.trim().length() > 0)
						recoverPath = translator.translate(recoverPath).getAbsolutePath();
					if (processPath != null && processPath.trim().length() > 0)
						processPath = translator.translate(processPath).getAbsolutePath();
					if (logPath != null && logPath.trim().length() > 0)
						logPath = translator.translate(logPath).getAbsolutePath();
				}

				if (c.isPurgeAbandonedJobs()) {
					// A purger class is required whenever purging is enabled.
					IAbandonedJobPurger purger = (IAbandonedJobPurger)Class.forName(c.getPurgerClass()).newInstance();
					AbandonedJobCleaner cleaner = new AbandonedJobCleaner(p, purger);
					// A zero or negative interval leaves the cleaner's own default interval in
					// place.
					if (c.getPurgeIntervalMilliseconds() > 0) {
						cleaner.setPurgeInterval(c.getPurgeIntervalMilliseconds());
					}
					cleaner.setRunOnStart(c.isPurgeRunOnStart());
					cleaner.setPurgeJobLifespanDays(c.getPurgeJobLifespanDays());
					if (!EmptyUtil.isEmpty(c.getPurgeStartAtDate())) {
						try {
							Date purgeStartAt = purgeStartDateFormatter.parse(c.getPurgeStartAtDate());
							Calendar purgeAt = Calendar.getInstance();
							purgeAt.setTime(purgeStartAt);

							Calendar now = Calendar.getInstance();

							//set the day, month and year from the current date
							purgeAt.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
							purgeAt.set(Calendar.MONTH, now.get(Calendar.MONTH));
							purgeAt.set(Calendar.YEAR, now.get(Calendar.YEAR));

							// Rolls the start time forward until it is no longer in the past. For
							// example, at 14:10 with a start of 02:00 and a 6-hour interval, the
							// start becomes 08:00, then 14:00, then 20:00. With no interval set,
							// it steps one hour at a time.
							while (purgeAt.getTime().before(now.getTime())) {

								if (c.getPurgeIntervalMilliseconds() > 0) {
									purgeAt.add(Calendar.MILLISECOND, (int)c.getPurgeIntervalMilliseconds());
								} else {
									purgeAt.add(Calendar.HOUR, 1);
								}
							}
							cleaner.setStartAt(purgeAt.getTime());
						} catch (Exception e) {
							// On a parse failure, only an error is logged, and the cleaner keeps
							// no start time from this setting.
							purger.logError("Invalid start date format for [" + c.getPurgeStartAtDate() + "].  Must be in the form [" + purgeStartDateFormatter.toPattern() + "]");
						}
					}

					// Processor.init starts this cleaner and Processor.destroy stops it.
					p.setAbandonedJobCleaner(cleaner);
				}

				if (c.getCallbackHandlerClass() != null && c.getCallbackHandlerClass().trim().length() > 0) {
					p.setCallbackHandler((ICallback)Class.forName(c.getCallbackHandlerClass()).newInstance());
				}

				if (abandonPath != null && abandonPath.trim().length() > 0) {
					p.setAbandonPath(abandonPath);
				}

				if (recoverPath != null && recoverPath.trim().length() > 0) {
					p.setRecoveryPath(recoverPath);
				}

				if (processPath != null && processPath.trim().length() > 0) {
					p.setProcessPath(processPath);
				}

				if (logPath != null && logPath.trim().length() > 0) {
					p.setLogPath(logPath);
				}

				// This is copied even when it is zero or negative. Processor treats a negative
				// value as no recovery limit, because its checks run only when the limit is at
				// least zero.
				p.setMaxRecoveryAttempts(c.getMaxRecoveryAttempts());
			} catch (InstantiationException e) {
				throw new EventProcessorException(e);
			} catch (IllegalAccessException e) {
				throw new EventProcessorException(e);
			} catch (ClassNotFoundException e) {
				throw new EventProcessorException(e);
			}
		}

		return processor;
	}
}
