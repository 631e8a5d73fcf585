package lish.model.finance;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * Bank details of a liquid account. It has the id of its account, so it is inserted after the
 * account with that id set.
 */
public class BankAccount implements Code, Rendering {

	public static final BankAccount $ = Keys.of(BankAccount.class);

	/**
	 * Not generated: set to the id of its liquid Account before insert, which is how
	 * AccountConfiguration finds it.
	 */
	@AutoIncrement(false)
	public Integer id;

	@Size(34)
	@Searched
	public String iban;

	@Size(60)
	public String bank;

	@Override
	public CharSequence render() {
		return iban;
	}
}
