/*
 * Sets TestQuartzPlugin.ACTIVE so that the plugin supplies its job and trigger, then starts the
 * backend. It checks that the plugin is among the application's plugins, that the default
 * scheduler runs with the trigger attached, and that the job runs.
 */
package lish.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lish.Lisheane;
import lish.LisheaneTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Scheduling.install at the start of the application, with a Quartz plugin that the ServiceLoader
 * hands in (see TestQuartzPlugin).
 */
public class SchedulingTest {

	@BeforeAll
	public static void start() {
		// Must be set before the backend starts so that getJobs and getTriggers return the job and
		// trigger.
		System.setProperty(TestQuartzPlugin.ACTIVE, "true");
		LisheaneTestSupport.start();
	}

	@Test
	public void jobsAndTriggersOfAPluginFromTheServiceLoaderAreScheduledAndRun() throws Exception {
		assertTrue(((Lisheane) Application.getInstance()).getPlugins().stream().anyMatch(TestQuartzPlugin.class::isInstance));

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		assertTrue(scheduler.isStarted());
		assertEquals(List.of("Testtrigger"), scheduler.getTriggersOfJob(TestQuartzPlugin.JOB).stream().map(t -> t.getKey().getName()).toList());
		// The job data has no subject, so a run adds "-"; poll returns null if nothing runs within
		// 20 seconds.
		assertEquals("-", TestQuartzPlugin.RUNS.poll(20, TimeUnit.SECONDS), "the trigger fires the job");
	}
}
