/*
 * VatMethod declares a VAT method as a code, with a type, an optional start date, an optional
 * department and a rate. get picks the declaration in effect for a date and department, with later
 * declarations overriding earlier ones, and hasVat uses that result to decide whether an order
 * carries VAT. validate requires a rate within range only for the two rate-based types.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.order.Order;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class VatMethod extends DboBase implements Code, Validation {

	public static final VatMethod $ = Keys.of(VatMethod.class);
	
	public enum VatMethodType {
		none,
		effectiveReporting,
		netTaxRate,
		flatTaxRate;
	}
	
	public Integer id;
	
	@NotEmpty
	public VatMethodType vatMethodType;
	
	public LocalDate from;
	
	public Department department;
	
	@Enabled("isRateEnabled")
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal rate;

	public boolean isRateEnabled() {
		// Only the net and flat tax rate types use a rate, and @Enabled on rate relies on this
		// method.
		return vatMethodType == VatMethodType.netTaxRate || vatMethodType == VatMethodType.flatTaxRate;
	}
	
	@NotNull
	public static VatMethod get(LocalDate date, Department department) {
		// start with not-taxable
		VatMethod result = new VatMethod();
		result.vatMethodType = VatMethodType.none;
		
		// apply all method declarations
		List<VatMethod> list = new ArrayList<>(Codes.get(VatMethod.class));
		// Undated declarations are sorted first, so the loop ends on the latest declaration that
		// applies; the sort is stable, so equal dates keep their order from Codes.
		list.sort(Comparator.comparing(d -> d.from, Comparator.nullsFirst(Comparator.naturalOrder())));
		for (VatMethod vatMethodDeclaration : list) {
			// A declaration applies if it has no start date or starts on or before date, and if no
			// department is asked for, the declaration has none, or the ids match. For example,
			// with an undated none and a dated netTaxRate, dates before the start get none and
			// later dates get netTaxRate.
			if (((vatMethodDeclaration.from == null || vatMethodDeclaration.from.compareTo(date) <= 0))
					&& (department == null || vatMethodDeclaration.department == null
					|| EqualsHelper.equalsById(vatMethodDeclaration.department, department))) {
				result = vatMethodDeclaration;
			}
		}
		
		return result;
	}
	
	public static boolean hasVat(Order<?, ?> order) {
		if (order.date != null && !InvalidValues.isInvalid(order.date)) {
			VatMethod vatMethod = get(order.date, order.department);
			// Bills and purchases count as having VAT only under effective reporting, while other
			// orders count under any method except none.
			if (order instanceof Bill || order instanceof Purchase)
				return vatMethod.vatMethodType == VatMethodType.effectiveReporting;
			return vatMethod.vatMethodType != VatMethodType.none;
		}
		// A missing or invalid date means no VAT.
		return false;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		if (isRateEnabled()) {
			if (EmptyObjects.isEmpty(rate)) {
				return List.of(Validation.createEmptyValidationMessage($.rate));
			} else if (rate.signum() <= 0 || rate.compareTo(Calculation.HUNDRED) >= 0) {
				return List.of(Validation.createInvalidValidationMessage($.rate));
			}
		}
		return null;
	}
}
