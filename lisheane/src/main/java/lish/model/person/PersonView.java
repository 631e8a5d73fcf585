package lish.model.person;

import lish.model.address.Address;
import lish.model.article.Tariff;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;

/**
 * The person as referenced by orders: name, address and what a new order takes over.
 */
public class PersonView implements View<Person>, Rendering {

	public static final PersonView $ = Keys.of(PersonView.class);

	public Integer id;

	public String number;

	public String firstName;

	public String name;

	public final Address address = new Address();

	/**
	 * Same comma-separated content as Person.email. getEmail and render use Person's helpers, so
	 * the view formats exactly like Person.
	 */
	public String email;

	public Tariff tariff;

	public Person.PaymentType paymentType;

	public Integer paymentInDays;

	/**
	 * The first of the email addresses, null if there is none.
	 */
	public String getEmail() {
		return Person.firstEmail(email);
	}

	public Integer getPaymentInDays() {
		return paymentInDays;
	}

	@Override
	public CharSequence render() {
		return Person.render(name, firstName);
	}
}
