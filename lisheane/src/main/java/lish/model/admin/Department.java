/*
 * Department code entry with a flag marking the main department. The static lookup scans all
 * cached Department codes for that flag.
 */
package lish.model.admin;

import java.util.Optional;
import java.util.logging.Logger;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;

public class Department extends Code {

	public static final Department $ = Keys.of(Department.class);
	private static final Logger LOG = Logger.getLogger(Department.class.getName());

	public Integer id;

	@NotEmpty @Comment("Muss genau für eine Abteilung true sein")
	public Boolean main = false;
	
	public static Department getMainDepartment() {
		// If several departments are flagged, the first in code list order wins. If none is
		// flagged, a warning is logged and null is returned.
		Optional<Department> department = Codes.get(Department.class).stream().filter(d -> d.main).findFirst();
		if (department.isEmpty()) {
			LOG.warning("Keine Abteilung als Hauptsitz definiert");
		}
		return department.orElse(null);
	}

}
