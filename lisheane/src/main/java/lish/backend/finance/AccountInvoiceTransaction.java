/*
 * Books a sale invoice or a purchase bill into the ledger as account transactions. Net amounts go
 * to the article and service accounts, and VAT goes to the VAT account. The counter side is the
 * document's account, or debtors or creditors when none is set. execute re-reads the document and
 * asks getVatPercent whether one fixed rate applies; if so it books through accountFixVat,
 * otherwise it books per position rate. Every booking passes through accountTransaction, which
 * either posts it at once or matches it against bookings found by readExistingAccountTrx. A first
 * booking stores the totals through update; a rebooking reverses unmatched old bookings and posts
 * the missing new ones.
 */
package lish.backend.finance;

import static lish.frontend.order.Calculation.distributeRounding;
import static lish.model.order.Order.MATH_CONTEXT;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.order.Calculation;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.order.Order.OrderValues;
import lish.model.order.Order.ValueAndVat;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;

import org.minimalj.model.Keys;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * With update set, the document's existing bookings are matched against the newly computed ones
 * instead of being posted and totalled again.
 */
public record AccountInvoiceTransaction<T extends AbstractInvoiceOrBill<?, ?>>(T invoiceOrBill, boolean update) implements Transaction<T> {

	/**
	 * A plain first booking, with update false.
	 */
	public AccountInvoiceTransaction(T invoiceOrBill) {
		this(invoiceOrBill, false);
	}
	
	/**
	 * Checked with validateAccount false, because in update mode the account of a paid document
	 * may still come from its earlier bookings.
	 */
	public AccountInvoiceTransaction {
		Objects.requireNonNull(invoiceOrBill);
		precondition(invoiceOrBill, false);
	}
	
	/**
	 * An open document must have no account and nothing paid. With validateAccount, any document
	 * that is not open needs an account. An account that is set must have the document's currency,
	 * compared with StringUtils.equals.
	 */
	private void precondition(AbstractInvoiceOrBill<?, ?> invoice, boolean validateAccount) {
		if (invoice.status == Invoice.InvoiceStatus.open && invoice.account != null) {
			throw new IllegalArgumentException("Bei Buchung offener Rechnung darf der Account nicht gesetzt sein");
		} else if (validateAccount && invoice.status != Invoice.InvoiceStatus.open && invoice.account == null) {
			throw new IllegalArgumentException("Bei Buchung bezahlter Rechnung muss der Account gesetzt sein");
		}
		
		if (invoice.status == Invoice.InvoiceStatus.open && invoice.valuePaid != null && invoice.valuePaid.signum() != 0) {
			throw new IllegalArgumentException("Bei Buchung offener Rechnung darf noch nichts bezahlt sein");
		} 

		if (invoice.account != null && !StringUtils.equals(invoice.account.currency, invoice.currency)) {
			throw new IllegalArgumentException("Konto " + invoice.account.number + " hat W\u00e4hrung " + invoice.account.currency + " aber die Rechung ist in " + invoice.currency);
		}
	}
	
	@Override
	public T execute() {
		// The stored document supplies positions, status and date; only the account is taken from
		// the object passed in.
		T invoiceOrBill = read((Class<T>) this.invoiceOrBill.getClass(), this.invoiceOrBill.id);
		invoiceOrBill.account = this.invoiceOrBill.account;
		// Reading the existing bookings comes before the strict precondition, since
		// readExistingAccountTrx may set the account from earlier bookings.
		List<AccountTrx> existingAccountTrx = update ? readExistingAccountTrx(invoiceOrBill) : List.of();
		List<AccountTrx> accountTrxList = new ArrayList<>();

		precondition(invoiceOrBill, true);
		// A non-null result means one rate covers the whole gross total; null means each
		// position's own rate is used.
		BigDecimal fixVatPercent = getVatPercent(invoiceOrBill);
		OrderValues orderValues = invoiceOrBill.calcOrderValues();
		
		if (fixVatPercent == null) {
			// Positions are split into articles and services, and each group is summed per VAT
			// percent with the order's reduction factor applied.
			LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByVatPercentArticles = invoiceOrBill.collectValueAndVatByPercent(orderValues.reductionFactor(), fixVatPercent, p -> !isService(p));
			LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByVatPercentNonArticles = invoiceOrBill.collectValueAndVatByPercent(orderValues.reductionFactor(), fixVatPercent, AccountInvoiceTransaction::isService);
			ArrayList<ValueAndVat> listValues = new ArrayList<>();
			// listValues holds the same ValueAndVat objects as the two maps, so the rounded values
			// written back below are the ones the booking loop posts; null and empty groups stay
			// out of the rounding.
			valueAndVatByVatPercentArticles.values().stream().filter(v -> v != null && !EmptyObjects.isEmpty(v.value)).forEach(listValues::add);
			valueAndVatByVatPercentNonArticles.values().stream().filter(v -> v != null && !EmptyObjects.isEmpty(v.value)).forEach(listValues::add);
			// The rounded net values must add up to the rounded total less the VAT, so the
			// per-rate amounts posted match the document total to the cent.
			List<BigDecimal> listRoundedValues = distributeRounding(orderValues.valueInclVat().subtract(orderValues.vat()), listValues.stream().map(v -> v.value).toList());
			for (int i = 0; i < listValues.size(); i++) listValues.get(i).value = listRoundedValues.get(i);

			// The VAT per group is distributed the same way, so its parts add up to
			// orderValues.vat().
			List<BigDecimal> listRoundedVats = distributeRounding(orderValues.vat(), listValues.stream().map(v -> v.vat).toList());
			for (int i = 0; i < listValues.size(); i++) listValues.get(i).vat = listRoundedVats.get(i);
			
			VatMethod vatMethod = VatMethod.get(invoiceOrBill.date, invoiceOrBill.department);
			// VAT is booked unless the method is none. For a bill this also needs effective
			// reporting; an invoice needs no more.
			boolean accountVat = vatMethod.vatMethodType != VatMethodType.none && (vatMethod.vatMethodType == VatMethodType.effectiveReporting || (invoiceOrBill instanceof Invoice));
			// One VAT booking per rate: for example, article VAT 4.05 and service VAT 1.62, both
			// at the same percent, give a single booking of 5.67.
			HashMap<BigDecimal, BigDecimal> vatByPercent = new HashMap<BigDecimal, BigDecimal>();
			for (ArticleType articleType : List.of(ArticleType.article, ArticleType.service)) {
				LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByVatPercent = articleType == ArticleType.article ? valueAndVatByVatPercentArticles : valueAndVatByVatPercentNonArticles;
				for (Entry<BigDecimal, ValueAndVat> entry : valueAndVatByVatPercent.entrySet()) {
					BigDecimal vatPercent = entry.getKey();
					ValueAndVat valueAndVat = entry.getValue();
					Account profitLossAccount = articleType == ArticleType.article ? invoiceOrBill.getAccountArticles() : invoiceOrBill.getAccountServices();
					AccountTrx accountTrx = accountTrx(profitLossAccount, valueAndVat.value, invoiceOrBill);
					accountTrxList.add(accountTransaction(accountTrx, vatPercent, existingAccountTrx));
					if (accountVat) {
						if (vatByPercent.containsKey(vatPercent)) {
							vatByPercent.put(vatPercent, vatByPercent.get(vatPercent).add(valueAndVat.vat));
						} else {
							vatByPercent.put(vatPercent, valueAndVat.vat);
						}
					}
				}
			}
			for (Entry<BigDecimal, BigDecimal> entry : vatByPercent.entrySet()) {
				AccountTrx vatAccountTrx = vatAccountTrx(entry.getValue(), invoiceOrBill);
				accountTrxList.add(accountTransaction(vatAccountTrx, entry.getKey(), existingAccountTrx));
			}
		} else {
			accountTrxList.addAll(accountFixVat(invoiceOrBill, fixVatPercent, orderValues, existingAccountTrx));
		}
		
		if (!update) {
			// The accounted value sums the document's bookings of both types; a paid document
			// counts as fully paid, any other as paid zero.
			invoiceOrBill.valueAccounted = invoiceOrBill.sumAccountTrx(invoiceOrBill.getAccountTrxType(), invoiceOrBill.getVatAccountTrxType());
			invoiceOrBill.valuePaid = invoiceOrBill.status == InvoiceStatus.paid ? invoiceOrBill.valueAccounted : BigDecimal.ZERO;
			update(repository(), invoiceOrBill, false);
		} else {
			// An old booking left unmatched by id in the new list is reversed, dated on the
			// document date.
			for (AccountTrx accountTrx : existingAccountTrx) {
				if (accountTrxList.stream().noneMatch(at -> EqualsHelper.equalsById(at, accountTrx))) {
					new AccountStornoTransaction(accountTrx.id, invoiceOrBill.date, null).execute();
				}
			}
			
			// Matched bookings keep their id; only new ones, which have no id, are posted here.
			for (AccountTrx accountTrx : accountTrxList) {
				if (accountTrx.id == null) {
					new AccountTransaction(accountTrx).execute();
				}
			}
		}
		
		return read((Class<T>) invoiceOrBill.getClass(), invoiceOrBill.id);
	}

	/**
	 * When there are existing bookings, the first one equal by equals() is returned instead of the
	 * new object, or else the unsaved new one. When there are none, the booking is posted at once
	 * and gets its id, so the update loop in execute skips it.
	 */
	private AccountTrx accountTransaction(AccountTrx accountTrx, BigDecimal vatPercent, List<AccountTrx> existingAccountTrx) {
		accountTrx.setVatPercent(vatPercent);
		if (!existingAccountTrx.isEmpty()) {
			AccountTrx accountTrxFinal = accountTrx;
			accountTrx = existingAccountTrx.stream().filter(at -> equals(accountTrxFinal, at)).findFirst().orElse(accountTrxFinal);
		} else {
			accountTrx.id = new AccountTransaction(accountTrx).execute();
		}
		return accountTrx;
	}

	private List<AccountTrx> accountFixVat(T invoiceOrBill, BigDecimal fixVatPercent, OrderValues orderValues, List<AccountTrx> existingAccountTrx) {
		ArrayList<AccountTrx> accountTrxList = new ArrayList<>();
		// With a fixed rate, the VAT is taken out of the gross total and the rest is split between
		// articles and services by their share of the position values.
		BigDecimal vat = Calculation.calcIncludedVat(orderValues.valueInclVat(), fixVatPercent);
		BigDecimal exclVat = orderValues.valueInclVat().subtract(vat);
		
		BigDecimal valueArticles = invoiceOrBill.collectValue(p -> !isService(p));
		BigDecimal valueNonArticles = invoiceOrBill.collectValue(AccountInvoiceTransaction::isService);

		// a document of value zero books nothing
		if (valueArticles.add(valueNonArticles).signum() == 0) {
			return accountTrxList;
		}
		// Example: exclVat 10.00, articles 1 and services 2 give a factor of 3.333…; rounding
		// HALF_UP gives 3.33 and 6.67. distributeRounding then makes the two parts add up to
		// exactly 10.00.
		BigDecimal reductionFactor = exclVat.divide(valueArticles.add(valueNonArticles), MATH_CONTEXT);
		valueArticles = valueArticles.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
		valueNonArticles = valueNonArticles.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
		List<BigDecimal> roundedValues = distributeRounding(exclVat, List.of(valueArticles, valueNonArticles));
		valueArticles = roundedValues.get(0);
		valueNonArticles = roundedValues.get(1);
		
		// A zero part books nothing, so a document with services only has no article booking.
		if (!EmptyObjects.isEmpty(valueArticles)) {
			AccountTrx accountTrx = accountTrx(invoiceOrBill.getAccountArticles(), valueArticles, invoiceOrBill);
			accountTrxList.add(accountTransaction(accountTrx, fixVatPercent, existingAccountTrx));
		}

		if (!EmptyObjects.isEmpty(valueNonArticles)) {
			AccountTrx accountTrx = accountTrx(invoiceOrBill.getAccountServices(), valueNonArticles, invoiceOrBill);
			accountTrxList.add(accountTransaction(accountTrx, fixVatPercent, existingAccountTrx));
		}

		if (!EmptyObjects.isEmpty(vat)) {
			AccountTrx vatAccountTrx = vatAccountTrx(vat, invoiceOrBill);
			accountTrxList.add(accountTransaction(vatAccountTrx, fixVatPercent, existingAccountTrx));
		}
		
		return accountTrxList;
	}

	/**
	 * Checked in order: a percent set on the document; zero for a bill without effective
	 * reporting; zero for an invoice with no VAT method; the method's rate for net or flat tax
	 * rate. Anything else gives null.
	 */
	private BigDecimal getVatPercent(AbstractInvoiceOrBill<?, ?> invoiceOrBill) {
		if (invoiceOrBill.vatPercent != null) {
			return invoiceOrBill.vatPercent;
		}
		
		VatMethod vatMethod = VatMethod.get(invoiceOrBill.date, invoiceOrBill.department);
		if (invoiceOrBill instanceof Bill) {
			if (vatMethod.vatMethodType != VatMethod.VatMethodType.effectiveReporting) {
				return BigDecimal.ZERO;
			}
		} else if (invoiceOrBill instanceof Invoice) {
			if (vatMethod.vatMethodType == VatMethod.VatMethodType.none) {
				return BigDecimal.ZERO;
			} else if (vatMethod.vatMethodType == VatMethodType.netTaxRate || vatMethod.vatMethodType == VatMethodType.flatTaxRate) {
				return vatMethod.rate;
			}
		}
		
		return null;
	}

	/**
	 * A position without an article, or whose article base is not an article, counts as a service.
	 */
	private static boolean isService(Position<?, ?> position) {
		return position.article == null || ! position.article.articleBase.isArticle();
	}

	/**
	 * For an invoice, soll (debit) is the payment account or debtors and haben (credit) is the
	 * profit and loss account; a bill swaps the sides. The order field links the booking to the
	 * document id.
	 */
	private AccountTrx accountTrx(Account profitLossAccount, BigDecimal amount, T invoice) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = invoice.getAccountTrxType();
		accountTrx.date = invoice.date;
		if (invoice instanceof Invoice) {
			accountTrx.sollAccount = invoice.account != null ? invoice.account : Account.get().debitoren;
			accountTrx.habenAccount = profitLossAccount;
		} else if (invoice instanceof Bill) {
			accountTrx.sollAccount = profitLossAccount;
			accountTrx.habenAccount = invoice.account != null ? invoice.account : Account.get().creditoren;
		}
		accountTrx.amount = amount;
		accountTrx.order = invoice.id;
		return accountTrx;
	}

	/**
	 * Same sides as accountTrx, but crediting or debiting the document's VAT account, with type
	 * invoiceVat or billVat.
	 */
	private AccountTrx vatAccountTrx(BigDecimal amount, T invoice) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.date = invoice.date;
		if (invoice instanceof Invoice) {
			accountTrx.type = AccountTrx.AccountTrxType.invoiceVat;
			accountTrx.sollAccount = invoice.account != null ? invoice.account : Account.get().debitoren;
			accountTrx.habenAccount = invoice.getAccountVat();
		} else if (invoice instanceof Bill) {
			accountTrx.type = AccountTrx.AccountTrxType.billVat;
			accountTrx.sollAccount = invoice.getAccountVat();
			accountTrx.habenAccount = invoice.account != null ? invoice.account : Account.get().creditoren;
		}
		accountTrx.amount = amount;
		accountTrx.order = invoice.id;
		return accountTrx;
	}
	
	/**
	 * storno first marks the order cancelled. On an SQL repository, only the status,
	 * valueAccounted and valuePaid columns of the row with this id are written, and the object
	 * passed in is returned. Any other repository updates the whole object and returns a fresh
	 * read.
	 */
	static <T extends AbstractInvoiceOrBill<?, ?>> T update(Repository repository, T order, boolean storno) {
		if (storno) {
			order.setOrderStatus(OrderStatus.cancelled);
		}

		if (repository instanceof SqlRepository sql) {
			// direct update of the status and value columns only
			Serializable status = (Serializable) Keys.getProperty(order.getStatusKey()).getValue(order);
			sql.execute("UPDATE " + sql.name(order.getClass()) + " SET " 
					+ sql.name(order.getKeys().getStatusKey()) + "= ?, "
					+ sql.name(order.getKeys().valueAccounted) + "= ?, "
					+ sql.name(order.getKeys().valuePaid) + "= ? WHERE id = ?", 
				status, order.valueAccounted, order.valuePaid, order.id);
			return order;
		} else {
			repository.update(order);
		}
		return (T) repository.read(order.getClass(), order.id);
	}

	private List<AccountTrx> readExistingAccountTrx(T invoiceOrBill) {
		// Finds the bookings that carry this document's id and its booking or VAT type.
		List<AccountTrx> readAccountTrx = repository().find(AccountTrx.class, By.field(AccountTrx.$.order, invoiceOrBill.id).and(By.field(AccountTrx.$.type, invoiceOrBill.getAccountTrxType()).or(By.field(AccountTrx.$.type, invoiceOrBill.getVatAccountTrxType()))));
		List<AccountTrx> existingAccountTrx = new ArrayList<>();
		for (AccountTrx accountTrx : readAccountTrx) {
			// Negative bookings, and bookings with a storno record under the same id, are skipped,
			// so only active positive bookings are kept for matching.
			if (accountTrx.amount.signum() < 0)  continue;
			AccountStornoTrx accountStornoTrx = repository().read(AccountStornoTrx.class, accountTrx.id);
			if (accountStornoTrx != null) continue;
			existingAccountTrx.add(accountTrx);
			// The payment account is taken from the existing bookings: the soll side for an
			// invoice, the haben side for a bill. It overrides the account set in execute. An open
			// document keeps none, its bookings go to debtors or creditors.
			if (invoiceOrBill.status != InvoiceStatus.open)
				invoiceOrBill.account = invoiceOrBill instanceof Invoice ? accountTrx.sollAccount : accountTrx.habenAccount;
		}
		return existingAccountTrx;
	}

	/**
	 * Two bookings match when their type, date, both accounts by id, amount by value (so 5.0
	 * equals 5.00) and order are the same; id and VAT percent are not compared.
	 */
	private boolean equals(AccountTrx trx1, AccountTrx trx2) {
		return
			trx1.type == trx2.type && 
			trx1.date.equals(trx2.date) &&
			EqualsHelper.equalsById(trx1.sollAccount, trx2.sollAccount) &&
			EqualsHelper.equalsById(trx1.habenAccount, trx2.habenAccount) && 
			trx1.amount.compareTo(trx2.amount) == 0 &&
			trx1.order.equals(trx2.order);
	}
	
}
