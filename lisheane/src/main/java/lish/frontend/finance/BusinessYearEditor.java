/*
 * Edits the opening balances of an open business year that was first chosen through
 * selectionChanged. createObject fills that same instance with cloned active balance accounts,
 * sets each one's opening saldo and groups the accounts into left and right AccountPairs for the
 * table. Each edit in a row recomputes the group totals up the account number hierarchy and, in
 * einzelfirmaVereinfacht mode, moves balances onto the proprietor account. validate requires a
 * zero total and a start after the previous year's end. save then runs
 * UpdateBusinessYearTransaction, which stores the year and rewrites the opening booking of each
 * balance account.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;
import lish.model.finance.BusinessYear.BusinessYearEditMode;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class BusinessYearEditor extends Editor.SimpleEditor<BusinessYear> implements TablePage.ObjectAction<BusinessYear> {

	/**
	 * The year set by selectionChanged, which createObject fills and returns, so the form, the row
	 * listeners and the footer all change this one instance.
	 */
	protected BusinessYear businessYear;
	/**
	 * Kept so that row listeners and the footer can push the recomputed accountPairs back into the
	 * table.
	 */
	protected TableFormElement<AccountPair> accountTableFormElement;
	/**
	 * End of the latest other business year, set in createObject. It is null when no such year
	 * exists, and then validate skips the start-date check.
	 */
	protected LocalDate lastBusinessYearEnd;
	
	public BusinessYearEditor() {
		// disabled as action as long as no businessyear is selected
		setEnabled(false);
	}

	@Override
	public void selectionChanged(BusinessYear selectedObject) {
		businessYear = selectedObject;
		// A null selection disables the action, and so does a year that already has a closing
		// transaction.
		setEnabled(selectedObject != null && selectedObject.closeTrx == null);
	}
	
	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		// The mode is reset each time the editor opens, so the einzelfirmaVereinfacht branch of
		// updateProprietorAccount runs only after the user picks that mode.
		businessYear.businessYearEditMode = BusinessYearEditMode.kompletterKontoRahmen; // default
		init(businessYear);
		businessYear.accountPairs.forEach(p -> {
			if (p.left != null) p.left.saldo = p.left.getOpeningSaldo(businessYear);
			if (p.right != null) p.right.saldo = p.right.getOpeningSaldo(businessYear);
		});
		return businessYear;
	}
	
	protected void init(BusinessYear businessYear) {
		List<Integer> notRelevantAccountIds = List.of(Account.get().profitLoss.id, Account.get().privateAccount.id);
		// Keeps active balance accounts except profit/loss and the private account, and works on
		// clones rather than on the cached code objects. Stream.toList returns an unmodifiable
		// list, which is why createFooter copies it before adding.
		businessYear.accounts = Codes.get(Account.class).stream().filter(Account::isBalance).filter(Dbo::isActive).filter(a -> !notRelevantAccountIds.contains(a.id)).map(CloneHelper::clone).sorted(Comparator.comparing(Account::getSortString)).map(CloneHelper::clone).toList();
		
		businessYear.accounts.stream().forEach(a -> a.bankAccount = Codes.get(BankAccount.class, a.id));
		businessYear.accounts.stream().forEach(a -> a.saldo = a.getOpeningSaldo(businessYear));
		// The pairs are built only after every saldo is set, so the table starts with the opening
		// values.
		businessYear.accountPairs = businessYear.getAccountPairs();
	}

	protected void initLastBusinessYearEnd() {
		// Excludes this year by id and orders by end descending, so the first hit is the year that
		// ended last.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.id, FieldOperator.notEqual, businessYear.id).order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}
	
	@Override
	protected Form<BusinessYear> createForm() {
		// 22 columns match the header widths 4+2+2+2+10+2.
		Form<BusinessYear> form = new Form<>(true, 22, 25);
		
		StringFormElement name = new StringFormElement(BusinessYear.$.name, StringFormElement.SINGLE_LINE);
		// A placeholder is set only when the text field is a JSON frontend component.
		if (name.getComponent() instanceof JsonTextField jsonTextField) {
			String placeholder = Resources.getPropertyName(Keys.getProperty(BusinessYear.$.name), "placeHolder"); 
			jsonTextField.setPlaceholder(placeholder);
		}
		
		BigDecimalFormElement saldo = new BigDecimalFormElement(BusinessYear.$.getSaldo(), true);
		saldo.setEnabled(false);
		LisheaneFrontend.setCssClass(saldo.getComponent(), "textAlignRight");
		
		FormElementList line = new FormElementList();
		LocalDate start = businessYear.id == null ? BusinessYear.$.start : BusinessYear.$.start;
		line.add(name, 4).add("", 2).add(start, 2).add(BusinessYear.$.end, 2).add("", 10).add(saldo, 2);
		form.line(line.toArray());

		form.group("accounts");
		
		// The mode chooser appears only for a year that has not been stored yet.
		if (businessYear.id == null) {
			EnumFormElement<BusinessYearEditMode> businessYearEditMode = new EnumFormElement<>(BusinessYear.$.businessYearEditMode, false);
			form.line(businessYearEditMode, businessYearEditMode, "", "", "", "", "", "", "", "", "");
		}
		
		form.addTitle("Eröffnungssaldo");
		form.setIgnoreCaption(true);

		accountTableFormElement = new TableFormElement<>(BusinessYear.$.accountPairs, new AccountTableRowFormFactory(), true);
		form.line(accountTableFormElement);
		// When the mode changes, the list returned by updateAccounts replaces accountPairs.
		form.addDependency(BusinessYear.$.businessYearEditMode, (mode, old) -> updateAccounts(mode), BusinessYear.$.accountPairs);
		
		return form;
	}
	
	/**
	 * The mode is read from businessYear, not from the argument. The pairs are rebuilt from
	 * businessYear.accounts after the proprietor balance is recomputed.
	 */
	private List<AccountPair> updateAccounts(BusinessYearEditMode businessYearEditMode) {
		// especially update proprietor account (einzelfirma)
		updateProprietorAccount();
		return businessYear.getAccountPairs();
	}
	
	
	@Override
	public int getHeight() {
		return 700;
	}
	
	/**
	 * A row shows the left account's number, name and debit opening amount, a spacer, then the
	 * right account's number, name and credit opening amount. Group accounts get read-only
	 * amounts.
	 */
	protected class AccountTableRowFormFactory implements TableFormElement.TableRowFormFactory<AccountPair> {

		@Override
		public Form<AccountPair> create(AccountPair accountPair, int rowIndex, boolean editable) {
			FormElementList line = new FormElementList();
			line.add(Form.readonly(AccountPair.$.left.number), 1).add(Form.readonly(AccountPair.$.left.name), 7);
			line.add(accountPair.left != null ? createBigDecimalFormElement(AccountPair.$.left.getSoll0(), !accountPair.left.isGroup) : "", 2);
			line.add("", 2);
			line.add(Form.readonly(AccountPair.$.right.number), 1).add(Form.readonly(AccountPair.$.right.name), 7);
			line.add(accountPair.right != null ? createBigDecimalFormElement(AccountPair.$.right.getHaben0(), !accountPair.right.isGroup) : "", 2);
			Form<AccountPair> form = new Form<AccountPair>(true, line.size(), 25) {
				@Override
				public void setChangeListener(ChangeListener<Form<?>> changeListener) {
					// Each change first refreshes the totals of the parent groups of the changed
					// side, for example account 1020 updates groups 102, 10 and 1. Only a
					// left-side change recomputes the proprietor account. The table is then
					// reloaded before the original listener is told.
					super.setChangeListener(f -> {
						if (accountPair.left != null) {
							updateGroupSaldo(accountPair.left.number / 10);
							updateProprietorAccount();
						}
						if (accountPair.right != null) {
							updateGroupSaldo(accountPair.right.number / 10);
						}
						accountTableFormElement.setValue(BusinessYearEditor.this.getObject().accountPairs);
						changeListener.changed(f);
					});
				}
			};
			form.setIgnoreCaption(true);
			form.line(line.toArray());
			return form;
		}

		/**
		 * A new account is added to a copied, re-sorted list. Its groups, the pairs and the
		 * proprietor balance are then recomputed before the table fires a change.
		 */
		public Frontend.IComponent createFooter() {
			AccountCreator accountCreator = new AccountCreator(businessYear, true);
			accountCreator.setFinishedListener(account -> {
				businessYear.accounts = new ArrayList<>(businessYear.accounts);
				businessYear.accounts.add(account);
				businessYear.accounts.sort(Comparator.comparing(Account::getSortString));
				updateGroupSaldo(account.number / 10);
				businessYear.accountPairs = businessYear.getAccountPairs();
				updateProprietorAccount();
				accountTableFormElement.setValueAndFireChange(businessYear.accountPairs);
			});
			return TableFormElement.TableRowFormFactory.createFooter(List.of(accountCreator), 5, Form.DEFAULT_COLUMN_WIDTH);
		}
		
	}
	
	private FormElement<?> createBigDecimalFormElement(BigDecimal key, boolean editable) {
		return editable ? new MoneyFormElement(key, editable) : LisheaneForm.moneyRight(key);
	}

	/**
	 * Sums the saldo of every account in the group's range, writes the sum to the account whose
	 * number equals the group number, then repeats for the parent group. Example: 102 leads to 10,
	 * 10 leads to 1, and 1 stops because it is below 10.
	 */
	private void updateGroupSaldo(int accountGroupNumber) {
		Account.AccountRange range = Account.getRange(accountGroupNumber);
		BigDecimal saldo = LisheaneRepository.sum(businessYear.accounts.stream().filter(a -> a.number >= range.start() && a.number < range.endExclusive()), (Function<Account, BigDecimal>) a -> a.saldo);
		businessYear.accounts.stream().filter(account -> account.number.equals(accountGroupNumber)).forEach(account -> account.saldo = saldo);
		if (accountGroupNumber >= 10) {
			updateGroupSaldo(accountGroupNumber / 10);
		}
	}
	
	/**
	 * Works only in einzelfirmaVereinfacht mode. Left non-group accounts accepted by
	 * isFirstBusinessYearRelevant add to a sum, other left non-group accounts are zeroed, and
	 * every right account is zeroed. A nonzero sum goes negated onto the proprietor account, so
	 * relevant balances of 5000 and 3000 give -8000. A zero sum leaves the proprietor unchanged.
	 */
	private void updateProprietorAccount() {
		if (businessYear.businessYearEditMode == BusinessYearEditMode.einzelfirmaVereinfacht) {
			BigDecimal eigenkapital = BigDecimal.ZERO;
			for (AccountPair ap : businessYear.accountPairs) {
				// move balance of every editable account to eigenkapitalberechnung
				if (ap.left != null && !ap.left.isGroup) {
					if (Account.get().isFirstBusinessYearRelevant(ap.left)) {
						eigenkapital = eigenkapital.add(ap.left.saldo);
					} else {
						ap.left.saldo = BigDecimal.ZERO;
						updateGroupSaldo(ap.left.number / 10);
					}
				}
				if (ap.right != null) {
					ap.right.saldo = BigDecimal.ZERO;
				}
			}
			
			if (eigenkapital.signum() != 0) {
				Account account = Account.get().proprietor;
				for (Account a : businessYear.accounts) {
					if (a.number.equals(account.number)) {
						a.saldo = eigenkapital.negate();
						updateGroupSaldo(a.number / 10);
					}
				}
			}
		}
		
	}

	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		if (businessYear.getSaldo().signum() != 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.getSaldo()));
		}
		// The start must fall strictly after the previous end, so a start equal to that end is
		// rejected.
		if (lastBusinessYearEnd != null && businessYear.start.compareTo(lastBusinessYearEnd) <= 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.start));
		}
	}
	
	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new UpdateBusinessYearTransaction(businessYear));
	}
	
	@Override
	protected void finished(BusinessYear result) {
		// The cache is invalidated so that later Codes.get(BusinessYear.class) calls, such as the
		// reopen check, see the saved year.
		Codes.invalidateCodeCache(BusinessYear.class);
		super.finished(result);
	}
	
	public static record UpdateBusinessYearTransaction(BusinessYear businessYear) implements Transaction<BusinessYear> {
		@Override
		public BusinessYear execute() {
			// The stored state must be read before update overwrites it, because each
			// updateOpening call receives it.
			BusinessYear preEditBusinessYear = repository().read(BusinessYear.class, businessYear.id);
			
			update(businessYear);
			
			Account openingAccount = Account.get().opening;
			
			List<Account> balanceAccounts = repository().find(Account.class, BusinessYearCreator.OpenBusinessYearTransaction.BALANCE_ACCOUNTS);
			for (Account account : balanceAccounts) {
				// Each stored balance account is matched by id to the edited copy. Accounts whose
				// first digit is 1 book their debit opening amount, and all others book their
				// credit amount.
				businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(account, a)).findFirst().ifPresent(a -> updateOpening(a, openingAccount, a.getFirstDigit() == 1, preEditBusinessYear));
			}
		
			AccountCreator.assertSingleOpeningTransaction(businessYear);
			return businessYear;
		}
		
		public void updateOpening(Account account, Account openingAccount, boolean active, BusinessYear preEditBusinessYear) {
			BigDecimal amount = active ? account.getSoll0() : account.getHaben0();
			account.updateOpening(businessYear, amount, openingAccount, preEditBusinessYear);
		}
		
	}
	
	
}
