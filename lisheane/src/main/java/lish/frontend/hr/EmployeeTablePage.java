/*
 * Lists visible employees and offers new, edit and delete actions; double-clicking a row does
 * nothing. A new employee receives the next employee number and the country from settings in
 * `createObject`, before the form is shown. `save` writes the employee directly through
 * `Backend.save`, and editing happens in `EmployeeForm`.
 */
package lish.frontend.hr;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.hr.Employee;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;

public class EmployeeTablePage extends SimpleTableEditorPage<Employee> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				Employee.$.number,
				Employee.$.getName(),
				Employee.$.address.street,
				Employee.$.address.getZipCity(),
				Employee.$.phone,
				Employee.$.email
		};
	}
	
	@Override
	protected List<Employee> load() {
		// The `visible()` criteria limits the list; employees it excludes do not appear.
		return Backend.find(Employee.class, Employee.$.visible());
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new TableNewObjectEditor());
		actions.add(new TableEditor());
		actions.add(new DeleteDetailAction());
		return actions;
	}
	
	@Override
	public void action(Employee selectedObject) {
		// no double click action.
	}
	
	@Override
	protected Employee createObject() {
		Employee employee = new Employee();
		// The number is drawn when the new object is created, before the user fills in or confirms
		// the form.
		employee.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.employee));
		employee.address.country = Settings.get().country;
		return employee;
	}
	
	@Override
	protected Employee save(Employee employee) {
		// Overrides the superclass save with a plain backend save that returns the stored
		// employee.
		return Backend.save(employee);
	}
	
	@Override
	protected Form<Employee> createForm(boolean editable, boolean newObject) {
		return new EmployeeForm(editable, newObject);
	}
}
