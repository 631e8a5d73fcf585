/*
 * Runs a minimalj transaction as a Quartz job, so the data generators can be scheduled.
 */
package lish.backend.dev;

import org.minimalj.backend.Backend;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class TransactionJob<RESULT> implements Transaction<RESULT>, Job {
	private static final long serialVersionUID = 1L;
	
	protected JobExecutionContext context;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// A Subject stored under "subject" in the trigger's data becomes current for this run;
			// finally clears it and the context so neither carries over to later work on this
			// thread.
			if (context.getTrigger().getJobDataMap().get("subject") instanceof Subject subject) {
				Subject.setCurrent(subject);
			}
			this.context = context;
			Backend.execute(this);
		} finally {
			Subject.setCurrent(null);
			this.context = null;
		}
	}

}
