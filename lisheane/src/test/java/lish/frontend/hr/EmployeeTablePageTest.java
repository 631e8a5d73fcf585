/*
 * Runs one employee through the employee list page as an admin user. Two new objects are numbered
 * as they are created and get a default country. Saving them makes them show up by display name,
 * an edit reaches the backend, and the page's delete action removes one of them.
 */
package lish.frontend.hr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.hr.Employee;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

public class EmployeeTablePageTest {

	@Test
	public void newEmployeeIsNumberedEditedAndDeleted() {
		LisheaneTestSupport.login("Admin");
		EmployeeTablePage page = new EmployeeTablePage();

		// Both objects are created before either is saved, so the test expects the numbers 1 and 2
		// to be handed out on creation, not on save.
		Employee lea = page.createObject();
		Employee marco = page.createObject();
		assertEquals("1", lea.number);
		assertEquals("2", marco.number);
		assertEquals("CH", lea.address.country);
		lea.firstName = "Lea";
		lea.lastName = "Meier";
		// The saved object is kept because its id is used later for backend reads and for the
		// delete.
		lea = page.save(lea);
		marco.lastName = "Rossi";
		marco = page.save(marco);
		// The expected display names are "Meier, Lea" and "Rossi", so the comma appears only when
		// there is a first name.
		assertEquals(List.of("Meier, Lea", "Rossi"), page.load().stream().map(Employee::getName).toList());

		marco.phone = "091 555 11 22";
		page.save(marco);
		assertEquals("091 555 11 22", Backend.read(Employee.class, marco.id).phone);

		TablePage<Employee>.DeleteDetailAction delete = page.new DeleteDetailAction();
		// The action is given a copy freshly read from the backend, and the test then expects the
		// row with that id to be gone.
		delete.selectionChanged(List.of(Backend.read(Employee.class, lea.id)));
		delete.run();
		assertNull(Backend.read(Employee.class, lea.id));
		assertEquals(List.of(marco.id), page.load().stream().map(e -> e.id).toList());
	}
}
