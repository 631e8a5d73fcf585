/*
 * Registers the Quartz jobs and triggers that plugins offer with the default scheduler, then
 * starts it. It also reads per-job overrides for the interval and the cron schedule from the
 * configuration. Each lookup builds its key from the simple name of the job class, so each job
 * class has its own override, and it falls back to the caller's default when the value is missing
 * or unreadable.
 */
package lish.batch;

import java.text.ParseException;
import java.util.List;
import java.util.logging.Logger;

import lish.plugin.LisheanePlugin;
import lish.plugin.LisheaneQuartzPlugin;

import org.minimalj.application.Configuration;
import org.minimalj.util.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class Scheduling {
	private static final Logger logger = Logger.getLogger(Scheduling.class.getName());

	/**
	 * For each Quartz plugin, all its jobs are added before its triggers, because a trigger names
	 * a job that must already be stored. addJob with true replaces a job stored under the same
	 * key. A scheduler error is only printed, so startup goes on without scheduling.
	 */
	public static void install(List<LisheanePlugin> plugins) {
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			for (LisheanePlugin plugin : plugins) {
				if (plugin instanceof LisheaneQuartzPlugin quartzPlugin) {
					for (JobDetail job : quartzPlugin.getJobs()) {
						scheduler.addJob(job, true);
					}
					for (Trigger trigger : quartzPlugin.getTriggers()) {
						scheduler.scheduleJob(trigger);
					}
				}
			}

			scheduler.start();
		} catch (SchedulerException se) {
			se.printStackTrace();
		}
	}

	public static int getIntervall(JobDetail job, int defaultValue) {
		String configName = "schedule.interval." + job.getJobClass().getSimpleName();
		String stringValue = Configuration.get(configName);
		if (StringUtils.isEmpty(stringValue)) {
			return defaultValue;
		} else {
			try {
				// Example: for job class FooJob the key is schedule.interval.FooJob; a value of
				// "15" gives 15, while "abc" logs a warning and gives the default.
				return Integer.parseInt(stringValue);
			} catch (NumberFormatException x) {
				logger.warning("Kein g\u00fcltiger Wert f\u00fcr " + configName + ": " + stringValue);
				return defaultValue;
			}
		}
	}

	public static CronScheduleBuilder getSchedule(JobDetail job, String defaultValue) {
		String configName = "schedule.cron." + job.getJobClass().getSimpleName();
		String stringValue = Configuration.get(configName);
		if (StringUtils.isEmpty(stringValue)) {
			return CronScheduleBuilder.cronSchedule(defaultValue);
		} else {
			try {
				CronExpression cronExpression = new CronExpression(stringValue);
				return CronScheduleBuilder.cronSchedule(cronExpression);
			} catch (ParseException x) {
				logger.warning("Kein g\u00fcltiger Wert f\u00fcr " + configName + ": " + stringValue);
				return CronScheduleBuilder.cronSchedule(defaultValue);
			}
		}
	}

}
