/*
 * Builds the two-column employee form. Editable forms use a country picker for nationality and
 * address country, read-only ones the plain fields. Children are a nested list element whose
 * entries are edited in their own form and shown as last name and first name.
 */
package lish.frontend.hr;

import lish.frontend.util.CountryFormElement;
import lish.model.hr.Employee;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ListFormElement;

/**
 * An employee with address, employment and children. The number is given when the employee is
 * created and stays after that.
 */
public class EmployeeForm extends Form<Employee> {

	public EmployeeForm(boolean editable, boolean newObject) {
		super(editable, 2);
		// The number can only be typed for a new employee; afterwards it is shown read-only.
		line(newObject ? Employee.$.number : Form.readonly(Employee.$.number), Employee.$.vn.number);
		line(Employee.$.firstName, Employee.$.lastName);
		line(Employee.$.gender, Employee.$.dateBirth);
		line(editable ? new CountryFormElement(Employee.$.nationality) : Employee.$.nationality, Employee.$.language);
		// The empty string fills the second column, so the street stands alone on its line.
		line(Employee.$.address.street, "");
		line(Employee.$.address.zip, Employee.$.address.city);
		line(editable ? new CountryFormElement(Employee.$.address.country) : Employee.$.address.country, "");
		line(Employee.$.phone, Employee.$.email);
		line(Employee.$.from, Employee.$.to);
		line(Employee.$.employmentPercent, Employee.$.monthlyWage);
		line(new ChildrenFormElement(editable));
	}

	private static class ChildrenFormElement extends ListFormElement<Employee.Child> {

		public ChildrenFormElement(boolean editable) {
			super(Employee.$.children, editable);
		}

		@Override
		protected Form<Employee.Child> createForm(boolean newObject) {
			// The child form itself is always editable; whether children can be changed is decided
			// by the editable flag passed to the list element.
			Form<Employee.Child> form = new Form<>(Form.EDITABLE, 2);
			form.line(Employee.Child.$.firstName, Employee.Child.$.lastName);
			form.line(Employee.Child.$.sex, Employee.Child.$.dateBirth);
			form.line(Employee.Child.$.vn.number, "");
			form.line(Employee.Child.$.allowanceType, Employee.Child.$.allowance);
			return form;
		}

		@Override
		protected CharSequence render(Employee.Child child) {
			// Without a first name, only the last name is shown.
			return child.lastName + (child.firstName != null ? ", " + child.firstName : "");
		}
	}
}
