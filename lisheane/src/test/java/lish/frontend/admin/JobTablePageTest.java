/*
 * Checks the Jobs page in dev mode, which lists each job with its trigger state. The user can
 * pause, resume and run a job, and a run carries the subject of the user who started it.
 * TestQuartzPlugin reports each run of its job through the RUNS queue, which the setup and the
 * test read in turn.
 */
package lish.frontend.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.batch.TestQuartzPlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.security.Subject;

/**
 * The Jobs page (Admin, dev mode) with the four demo jobs and the job and trigger of a plugin.
 */
public class JobTablePageTest {

	@BeforeAll
	public static void start() throws Exception {
		// Both properties are set before the start, because dev mode and the plugin take effect
		// when the application starts.
		System.setProperty("MjDevMode", "true");
		System.setProperty(TestQuartzPlugin.ACTIVE, "true");
		LisheaneTestSupport.start();
		// the first run of the plugin's trigger at the start
		assertNotNull(TestQuartzPlugin.RUNS.poll(20, TimeUnit.SECONDS));
	}

	/**
	 * Returns the first row whose first column equals the name; orElseThrow fails the test if the
	 * job is not listed.
	 */
	private static List<String> row(JsonSession session, String name) {
		return session.rows().stream().filter(row -> row.get(0).equals(name)).findFirst().orElseThrow();
	}

	@Test
	public void jobsPageListsJobsAndTriggersAndPausesResumesAndTriggersThem() throws Exception {
		JsonSession session = new JsonSession().login("Dev", "1234").click("Jobs");
		// The rows are expected in alphabetical order of the job names.
		assertEquals(List.of("Generator Buchungen", "Generator Personen", "Generator Tanzshop", "Generator Verkäufe", "Testjob"), session.rows().stream().map(row -> row.get(0)).toList());
		assertEquals("NORMAL", row(session, "Testjob").get(1));
		assertEquals("", row(session, "Generator Tanzshop").get(1), "a job without trigger has no state");

		session.select("Generator Tanzshop");
		// Pausing acts on a trigger, so a job without one has pause disabled but can still be run
		// at once.
		assertFalse(session.enabled("Anhalten"), "only a trigger is paused");
		assertTrue(session.enabled("Jetzt ausführen"));

		session.select("Testjob");
		assertTrue(session.enabled("Anhalten"));
		assertFalse(session.enabled("Fortsetzen"));
		session.click("Anhalten");
		assertEquals("PAUSED", row(session, "Testjob").get(1));
		session.select("Testjob");
		assertTrue(session.enabled("Fortsetzen"));
		session.click("Fortsetzen");
		assertEquals("NORMAL", row(session, "Testjob").get(1));

		session.select("Testjob").click("Jetzt ausführen");
		// Waits up to 20 seconds for the run started by the click. The setup's poll has already
		// taken the start-up run off the queue, so the entry taken here is the manual run.
		Object subject = TestQuartzPlugin.RUNS.poll(20, TimeUnit.SECONDS);
		assertEquals("Dev", ((Subject) subject).getName(), "the job runs with the subject of the user");
	}
}
