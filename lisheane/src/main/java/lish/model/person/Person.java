/*
 * Holds a customer or supplier record with its contact data and the defaults that orders take
 * over: tariff, currency, payment type and payment days. The email field can hold several
 * comma-separated addresses, and the phone field can hold two numbers. setEmails and setPhones
 * build these fields through join, and getEmail reads back the first address through firstEmail.
 * PersonView reuses firstEmail and the static render, so both classes show the same text. The
 * CUSTOMER and SUPPLIER criteria filter on the two role flags, and order classes use that filter
 * to limit which persons can be chosen.
 */
package lish.model.person;

import java.util.Arrays;
import java.util.stream.Collectors;

import lish.model.address.Address;
import lish.model.article.Tariff;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * A customer or supplier (or both), a company or a private person.
 */
public class Person extends Dbo implements Rendering {

	/**
	 * Key object from Keys.of; its fields are used as property references, as in the criteria
	 * below and in other classes' Person.$.isSupplier.
	 */
	public static final Person $ = Keys.of(Person.class);

	/**
	 * Delivery and Invoice return this from getPersonCriteria, so only persons with isCustomer set
	 * can be chosen there.
	 */
	public static final Criteria CUSTOMER = By.field($.isCustomer, Boolean.TRUE);
	public static final Criteria SUPPLIER = By.field($.isSupplier, Boolean.TRUE);

	public Integer id;

	@NotEmpty
	@Size(60)
	@Searched
	public String number;

	/**
	 * The role flags start false, so a new person is neither customer nor supplier until one is
	 * set; both can be true at once.
	 */
	@NotEmpty
	public Boolean isCustomer = false;

	@NotEmpty
	public Boolean isSupplier = false;

	@NotEmpty
	public Boolean isCompany = false;

	@Size(60)
	public String salutation;

	@Size(60)
	public String title;

	@Size(60)
	@Searched
	public String firstName;

	@NotEmpty
	@Size(255)
	@Searched
	@Comment("Nachname oder Firmenname")
	public String name;

	@Size(255)
	public String companyAddOn;

	/**
	 * Created with the person and final, so the embedded address is never null.
	 */
	public final Address address = new Address();

	@Size(255)
	@Comment("Mehrere Adressen durch Komma getrennt")
	public String email;

	@Size(255)
	public String phone;

	@Size(255)
	public String mobile;

	@Size(1023)
	public String note;

	@Size(3)
	@Comment("Leer für die Währung der Firma")
	public String currency;

	public Tariff tariff;

	public PaymentType paymentType;

	public Integer paymentInDays;

	public enum PaymentType {
		checkout, invoice, prepayment, batch;
	}

	/**
	 * Takes a primitive int, so it cannot clear the nullable Integer field; assign the field
	 * directly for that.
	 */
	public void setPaymentInDays(int paymentInDays) {
		this.paymentInDays = paymentInDays;
	}

	/**
	 * The first of the email addresses, null if there is none.
	 */
	public String getEmail() {
		return firstEmail(email);
	}

	public void setEmails(String email, String email2) {
		this.email = join(email, email2);
	}

	/**
	 * phone and phone2 share the phone field; mobile still goes through join so it is stripped and
	 * a blank value becomes null.
	 */
	public void setPhones(String phone, String phone2, String mobile) {
		this.phone = join(phone, phone2);
		this.mobile = join(mobile);
	}

	/**
	 * The given values that are not blank, separated by comma. Null if there is none.
	 */
	private static String join(String... values) {
		// Blank values are dropped before stripping, so no empty segments appear: "044 1", "" and
		// " 079 2 " give "044 1, 079 2".
		String result = Arrays.stream(values).filter(s -> !StringUtils.isBlank(s)).map(String::strip).collect(Collectors.joining(", "));
		// Joining an empty stream yields "", which is turned into null here.
		return result.isEmpty() ? null : result;
	}

	static String firstEmail(String email) {
		if (StringUtils.isBlank(email)) {
			return null;
		}
		return email.split(",")[0].strip();
	}

	static CharSequence render(String name, String firstName) {
		// "Muster" with "Anna" renders as "Muster, Anna"; without a first name only the name is
		// shown.
		return !StringUtils.isEmpty(firstName) ? name + ", " + firstName : name;
	}

	@Override
	public CharSequence render() {
		return render(name, firstName);
	}
}
