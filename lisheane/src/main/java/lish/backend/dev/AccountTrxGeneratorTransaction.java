/*
 * Fills the ledger with random bookings for every day of the last 240 days except Sundays, as
 * development data. execute first resolves the two revenue accounts and all accounts numbered 1000
 * or above, and takes the first user found. It then builds each AccountTrx with a credit account,
 * a debit account and an amount. When either account is not in the tenant currency it also builds
 * an AccountTrxCcy, and it executes both through AccountTransaction. Any exception ends generation
 * and is only printed, so bookings already executed remain.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;

import lish.backend.finance.AccountTransaction;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.util.StringUtils;

@Isolation(Isolation.Level.NONE)
public class AccountTrxGeneratorTransaction extends TransactionJob<Void>{
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Buchungen";
	private static Random random = new Random();
	
	/**
	 * Both fields are set at the start of execute, and the first is the credit account of most
	 * bookings.
	 */
	private Account ACCOUNT_ERLOESE_ARTIKEL, ACCOUNT_ERLOESE_DIENSTLEISTUNGEN;
	
	
	@Override
	public Void execute() {
		ACCOUNT_ERLOESE_ARTIKEL = Account.get().erloeseArtikel;
		ACCOUNT_ERLOESE_DIENSTLEISTUNGEN = Account.get().erloeseDienstleistungen;
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, 1000));
		
		DboBase.UserRef user = repository().find(DboBase.UserRef.class, By.ALL).get(0);
		
		try {
			for (int day = -4 * 60; day < 0; day ++) {
				LocalDate date = LocalDate.now().plusDays(day);
				if (date.getDayOfWeek() == DayOfWeek.SUNDAY) {
					continue;
				}
				// This loop repeats with chance 0.9, so a day gets about nine bookings on average
				// and may get none.
				while (random.nextDouble() < 0.9) {
					AccountTrx trx = new AccountTrx();
					trx.date = date;
					// About four in five bookings credit article revenue, and the rest credit a
					// random account from the list.
					if (random.nextDouble() < 0.8) {
						trx.habenAccount = ACCOUNT_ERLOESE_ARTIKEL;
					} else {
						trx.habenAccount = accounts.get(random.nextInt(accounts.size()));
					}

					trx.sollAccount = accounts.get(random.nextInt(accounts.size()));
					if (trx.habenAccount == trx.sollAccount) {
						// Jumps back to the while condition, so a booking between an account and
						// itself is dropped, not redrawn.
						continue;
					}
					// Redraws the debit account until it lies in another thousand block: 3200 and
					// 3400 both give 3 and are redrawn, while 1020 and 3200 give 1 and 3.
					while (trx.sollAccount.number / 1000 == trx.habenAccount.number / 1000) {
						trx.sollAccount = accounts.get(random.nextInt(accounts.size()));
					}
							
					// The amount starts below 100 and, with chance 0.7 per step, is scaled by a
					// factor below 10 until it reaches 2000; for example, 50 times 3.2 gives 160.
					BigDecimal amount = Calculation.multiply(BigDecimal.ONE, BigDecimal.valueOf(random.nextDouble() * 100d));
					while (random.nextDouble() < 0.7 && amount.compareTo(BigDecimal.valueOf(2000)) < 0) {
						amount = Calculation.multiply(amount, BigDecimal.valueOf(random.nextDouble() * 10d));
					}
					trx.amount = amount;

					AccountTrxCcy trxCcy;
					if (trx.sollAccount.isTenantCurrency() && trx.habenAccount.isTenantCurrency()) {
						trxCcy = null;
					} else {
						trxCcy = new AccountTrxCcy();
						String currency = random.nextDouble() < 0.5 ? trx.sollAccount.currency : trx.habenAccount.currency;
						BigDecimal exchangeRate;
						if (!StringUtils.equals(currency, Settings.get().currency)) {
							exchangeRate = ExchangeRate.get(currency);
						} else {
							exchangeRate = BigDecimal.ONE;
						}
						BigDecimal amountCcy = Calculation.multiply(trx.amount, exchangeRate);
						// The side whose currency was picked gets the converted amount, and the
						// other side keeps the plain amount.
						trxCcy.amountSollAccountCcy = StringUtils.equals(currency, trx.sollAccount.currency) ? amountCcy : trx.amount;
						trxCcy.amountHabenAccountCcy = StringUtils.equals(currency, trx.habenAccount.currency) ? amountCcy : trx.amount;
					}

					trx.createUser = user;
					
					new AccountTransaction(trx, trxCcy).execute();
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	private Account getAccount(int number) {
		List<Account> accounts = find(Account.class, By.field(Account.$.number, number));
		return accounts.isEmpty() ? null : accounts.get(0);
	}

}
