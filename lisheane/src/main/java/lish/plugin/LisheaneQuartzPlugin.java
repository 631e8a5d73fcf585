/*
 * Adds Quartz jobs and triggers that an implementing plugin must supply.
 */
package lish.plugin;

import java.util.Collection;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public interface LisheaneQuartzPlugin extends LisheanePlugin {
    
    Collection<JobDetail> getJobs();
    
    Collection<Trigger> getTriggers();

}
