/*
 * Shows the jobs of the default Quartz scheduler as a table and lets the user run, pause or resume
 * them. Each load builds a fresh list of ScheduleInfo rows in three steps. First comes one row per
 * trigger, then one row for each job that no trigger points to, and finally the rows whose job is
 * running right now are marked. The actions work on the selected rows through the scheduler; pause
 * and resume reload the table afterwards.
 */
package lish.frontend.admin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.security.Subject;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class JobTablePage extends TablePage<JobTablePage.ScheduleInfo> {

	protected Object[] getColumns() {
		return new Object[] { ScheduleInfo.$.name, ScheduleInfo.$.state, ScheduleInfo.$.nextFireTime, ScheduleInfo.$.startTime, ScheduleInfo.$.result };
	}
	
	/**
	 * Errors while reading the scheduler are shown to the user and leave the table empty, so the
	 * page still opens.
	 */
	@Override
	protected List<ScheduleInfo> load() {
		try {
			return getScheduleInfos();
		} catch (Exception x) {
			Frontend.showError("Konnte List der Batchjobs nicht laden\n" + x.getLocalizedMessage());
			return Collections.emptyList();
		}
 	}
	
	public static List<ScheduleInfo> getScheduleInfos() throws SchedulerException {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		List<ScheduleInfo> items = new ArrayList<>();

		Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher.anyGroup());
		for (TriggerKey triggerKey : triggerKeys) {
			Trigger trigger = scheduler.getTrigger(triggerKey);
			JobKey jobKey = trigger.getJobKey();
			JobDetail jobDetail = scheduler.getJobDetail(jobKey);

			items.add(new ScheduleInfo(trigger, jobDetail, scheduler.getTriggerState(triggerKey)));
		}

		// jobs without a trigger are listed too
		Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.anyGroup());
		for (JobKey jobKey : jobKeys) {
			JobDetail jobDetail = scheduler.getJobDetail(jobKey);
			// A job already reached through one of its triggers is skipped, so a job appears
			// either once per trigger or once without trigger data.
			if (!items.stream().anyMatch(j -> j.getJobKey().equals(jobKey))) {
				items.add(new ScheduleInfo(jobDetail));
			}
		}
		
		List<JobExecutionContext> executingContexts = scheduler.getCurrentlyExecutingJobs();
		for (JobExecutionContext executionContext : executingContexts) {
			for (ScheduleInfo item : items) {
				// Running jobs are matched by job key name only, and the row takes the result the
				// execution has set so far, rendered as text.
				if (item.jobKeyName.equals(executionContext.getJobDetail().getKey().getName())) {
					item.executing = true;
					item.result = Rendering.toString(executionContext.getResult());
				}
			}
		}

		// Rows are sorted by name, which is the job key name.
		items.sort(Comparator.comparing(item -> item.name));
		
		return items;
	}
	
	/**
	 * Table row for one trigger or for one job without a trigger. The key fields let the actions
	 * rebuild the JobKey. For a job without a trigger, state, paused and both fire times stay
	 * null.
	 */
	public static class ScheduleInfo {
		public static final ScheduleInfo $ = Keys.of(ScheduleInfo.class);
		
		public String jobKeyName;
		public String jobKeyGroup;
		public String triggerKeyName;

		@Width(150)
		public String name;
		public String state;
		
		private Boolean paused;
		@Size(12)
		@Width(150)
		public LocalDateTime nextFireTime;
		@Size(12)
		@Width(150)
		public LocalDateTime startTime;
		
		public Boolean executing = false;
		@Width(250)
		public String result;
		
		public ScheduleInfo() {
		}

		public ScheduleInfo(Trigger trigger, JobDetail jobDetail, Trigger.TriggerState triggerState) {
			this(jobDetail);
			
			this.state = triggerState.name();
			this.paused = triggerState == Trigger.TriggerState.PAUSED;

			// Quartz gives Dates; they are converted to local date-times in the system zone, and
			// stay null when the trigger has no next fire time or start time.
			if (trigger.getNextFireTime() != null) this.nextFireTime = trigger.getNextFireTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			if (trigger.getStartTime() != null) this.startTime = trigger.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		}
		
		public ScheduleInfo(JobDetail jobDetail) {
			this.jobKeyName = Objects.requireNonNull(jobDetail.getKey().getName());
			this.jobKeyGroup = jobDetail.getKey().getGroup();
			this.name = jobDetail.getKey().getName();
		}
		
		public JobKey getJobKey() {
			return new JobKey(jobKeyName, jobKeyGroup);
		}
	}
	
	@Override
	public List<Action> getTableActions() {
		return List.of(new JobTriggerAction(), new JobPauseAction(), new JobResumeAction());
	}

	public class JobPauseAction extends AbstractObjectsAction<ScheduleInfo> {

		@Override
		public void run() {
			try {
				Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
				for (ScheduleInfo item : getSelectedObjects()) {
					scheduler.pauseJob(item.getJobKey());
				}
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
			refresh();
		}

		/**
		 * Pausing is offered only when every selected row has a trigger state and is not paused.
		 * Rows of jobs without a trigger have a null state, so selecting one disables the action.
		 */
		@Override
		protected boolean accept(List<ScheduleInfo> scheduleInfos) {
			return !scheduleInfos.isEmpty() && scheduleInfos.stream().allMatch(s -> s.state != null && !s.paused);
		}
		
	}
	
	public class JobResumeAction extends AbstractObjectsAction<ScheduleInfo> {

		@Override
		public void run() {
			try {
				Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
				for (ScheduleInfo item : getSelectedObjects()) {
					scheduler.resumeJob(item.getJobKey());
				}
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
			refresh();
		}

		/**
		 * Mirror of the pause check: every selected row must have a trigger state and be paused.
		 */
		@Override
		protected boolean accept(List<ScheduleInfo> scheduleInfos) {
			return !scheduleInfos.isEmpty() && scheduleInfos.stream().allMatch(s -> s.state != null && s.paused);
		}
		
	}
	
	public static class JobTriggerAction extends AbstractObjectAction<ScheduleInfo> {

		@Override
		public void run() {
			try {
				Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
				JobDataMap jobDataMap = new JobDataMap();
				// The job fires once right now, outside its triggers, with the current subject in
				// its data map under the key subject.
				jobDataMap.put("subject", Subject.getCurrent());
				scheduler.triggerJob(getSelectedObject().getJobKey(), jobDataMap);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}

		/**
		 * A manual start is refused while the selected row is marked as executing by the last
		 * load.
		 */
		@Override
		protected boolean accept(ScheduleInfo selectedObject) {
			return selectedObject != null && !selectedObject.executing;
		}
		
	}

}
