/*
 * Holds an employee record (identity, contact data, address, employment period and terms, wage)
 * plus a list of children with their allowance data, shaped for minimalj's key-based model. The $
 * key template serves as a source of property keys, and getName reuses render to build the display
 * name.
 */
package lish.model.hr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.address.Address;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;

public class Employee extends Dbo implements Rendering {
	public static final Employee $ = Keys.of(Employee.class);

	public Integer id;
	
	@Size(60)
	@Searched
	@Width(70)
	@NotEmpty
	public String number;

	@Size(60)
	public String firstName;

	@Size(60)
	public String lastName;

	@Size(1)
	public String gender;
	public LocalDate dateBirth;

	@Size(2)
	public String nationality;
	@Comment("de, fr, en, etc.")
	@Size(2)
	public String language;

	/**
	 * Nested value objects are final and created with the employee, so code can fill vn and
	 * address without null checks.
	 */
	public final Vn vn = new Vn();

	@Size(255)
	@Width(150)
	public String phone;

	@Size(255)
	@Width(150)
	public String email;

	public final Address address = new Address();

	public LocalDate from;

	public LocalDate to;

	@NotEmpty
	public Integer employmentPercent = 100;

	@Decimal(2)
	public BigDecimal monthlyWage;

	public final List<Child> children = new ArrayList<>();

	public enum AllowanceType {
		allowance, education
	}

	public static class Child {
		public static final Child $ = Keys.of(Child.class);

		@Size(60)
		public String firstName;

		@Size(60)
		public String lastName;

		@Size(1)
		public String sex;
		public LocalDate dateBirth;

		public final Vn vn = new Vn();

		public AllowanceType allowanceType;
		@Decimal(2)
		public BigDecimal allowance;
	}

	@Width(150)
	public String getName() {
		// On the $ key template this returns a method key for the "name" property instead of a
		// value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name");
		}
		return String.valueOf(render());
	}

	@Override
	public CharSequence render() {
		// Produces "last, first", e.g. lastName Muster and firstName Anna give "Muster, Anna"; an
		// empty firstName gives just "Muster".
		return lastName + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
	}
}
