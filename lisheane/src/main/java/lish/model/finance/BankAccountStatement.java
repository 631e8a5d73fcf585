package lish.model.finance;

import java.util.List;

import org.minimalj.model.Keys;

/**
 * A bank statement as read from a camt.053 file: the bank account and its entries.
 */
public class BankAccountStatement {

	public static final BankAccountStatement $ = Keys.of(BankAccountStatement.class);

	public BankAccount bankAccount;

	/**
	 * One BankAccountTrx per entry of the statement.
	 */
	public List<BankAccountTrx> trxs;
}
