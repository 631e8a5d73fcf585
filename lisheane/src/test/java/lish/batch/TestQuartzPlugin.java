package lish.batch;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lish.plugin.LisheaneQuartzPlugin;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * A Quartz plugin handed in through ServiceLoader (META-INF/services of the tests). It brings its
 * job and trigger only in a test JVM where the system property {@link #ACTIVE} is set; in all
 * other test classes it is a plugin without jobs.
 */
public class TestQuartzPlugin implements LisheaneQuartzPlugin {

	public static final String ACTIVE = "lish.test.quartzPlugin";
	public static final JobKey JOB = new JobKey("Testjob");

	/** The subject in the job data (or "-") of each run of the job. */
	public static final BlockingQueue<Object> RUNS = new LinkedBlockingQueue<>();

	/**
	 * A public static class with a default constructor, so that Quartz can create an instance for
	 * each run.
	 */
	public static class TestJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			// The merged map holds the data of both the job and the trigger, so a subject set on
			// either is found.
			Object subject = context.getMergedJobDataMap().get("subject");
			// A LinkedBlockingQueue refuses null, so a missing subject is recorded as "-".
			RUNS.add(subject != null ? subject : "-");
		}
	}

	/**
	 * Any value of the property turns the plugin on, "false" included.
	 */
	private static boolean active() {
		return System.getProperty(ACTIVE) != null;
	}

	@Override
	public Collection<JobDetail> getJobs() {
		// storeDurably lets the job be stored before its trigger and stay stored without one.
		return active() ? List.of(JobBuilder.newJob(TestJob.class).withIdentity(JOB).storeDurably().build()) : List.of();
	}

	@Override
	public Collection<Trigger> getTriggers() {
		// fires at once, then every hour
		return active() ? List.of(TriggerBuilder.newTrigger().withIdentity("Testtrigger").forJob(JOB).startNow().withSchedule(SimpleScheduleBuilder.repeatHourlyForever()).build()) : List.of();
	}
}
