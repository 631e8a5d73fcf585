/*
 * Editor for a new account, working on an edit model that wraps the Account with an account type,
 * an optional bank account and an opening saldo. createObject presets the currency and a zero
 * saldo; in balance-only mode it also presets the bank type, a free number and an empty bank
 * account. Changing the type in the form recomputes the suggested number and creates or clears the
 * bank account. validate checks the number's range, length, uniqueness and group against the
 * account list. save stores everything in one backend transaction and books the opening saldo when
 * the business year is stored.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;
import static org.minimalj.frontend.form.element.ComboBoxFormElement.NO_NULL_STRING;
import static org.minimalj.model.validation.Validation.createInvalidValidationMessage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.frontend.util.MoneyFormElement;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.Form.PropertyUpdater;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

public class AccountCreator extends Editor<AccountCreator.AccountEditModel, Account> {

    private final boolean onlyBalanceAccount;
    protected final BusinessYear businessYear;
    protected final List<Account> accounts;

    public AccountCreator(BusinessYear businessYear) {
        this(businessYear, false);
    }

    public AccountCreator(BusinessYear businessYear, boolean onlyBalanceAccount) {
        this.businessYear = businessYear;
        this.onlyBalanceAccount = onlyBalanceAccount;
        // Uses the business year's own account list when it has one, otherwise the global Account
        // codes. Free-number search and the duplicate check both run against this list.
        this.accounts = businessYear != null && businessYear.accounts != null ? businessYear.accounts : Codes.get(Account.class);
    }

    @Override
    protected AccountEditModel createObject() {
        AccountEditModel editModel = new AccountEditModel();
        editModel.account.currency = Settings.get().currency;
        editModel.openingSaldo = BigDecimal.ZERO;
        if (onlyBalanceAccount) {
            editModel.accountType = AccountEditModel.AccountType.bank;
            // Number and bank account are filled here directly, matching what the accountType
            // dependencies in createForm would compute.
            editModel.account.number = findFreeAccountNumber(AccountEditModel.AccountType.bank);
            editModel.bankAccount = new BankAccount();
        }
        return editModel;
    }

    @Override
    protected Form<AccountEditModel> createForm() {
        Form<AccountEditModel> form = new Form<>(true, 3, 80);

        Object $accountType = $.accountType;
        if (onlyBalanceAccount) {
            // In balance-only mode the type can only be bank or cash, chosen from a combo box
            // without a null entry.
            $accountType = new ComboBoxFormElement<>($.accountType, List.of(AccountType.bank, AccountType.cash), NO_NULL_STRING);
        }
        form.line($accountType, "");
        form.line($.account.number, $.account.name, $.account.name);
        // The opening saldo field appears only for a stored business year (one with an id), the
        // same condition under which save books it.
        if (businessYear != null && businessYear.id != null) {
            form.line(new MoneyFormElement($.openingSaldo, true), "", "");
        }

        form.line($.bankAccount.iban, $.bankAccount.bank);

        // Switching to bank yields a fresh empty BankAccount. Any other type clears it, so save
        // then inserts no bank account.
        PropertyUpdater<AccountType, BankAccount, AccountEditModel> bankAccountUpdater = (accountType, model) -> accountType == AccountType.bank ? new BankAccount() : null;

        form.addDependency($.accountType, (accountType, model) -> findFreeAccountNumber(accountType), $.account.number);
        form.addDependency($.accountType, bankAccountUpdater, $.bankAccount);

        return form;
    }

    /**
     * Probes upward from the start of the group's range until a number is not in the list. For
     * example, start 1000 with 1000 and 1001 taken gives 1002. AtomicInteger gives the lambda a
     * mutable counter. Returns null when the type has no group.
     */
    private Integer findFreeAccountNumber(AccountType accountType) {
        Integer accountNumber = getGroupNumber(accountType);
        if (accountNumber != null) {
            AtomicInteger ai = new AtomicInteger(Account.getRange(accountNumber).start());
            while (accounts.stream().anyMatch(a -> a.number == ai.get())) {
                ai.addAndGet(1);
            }
            return ai.get();
        } else {
            return null;
        }
    }

    /**
     * Only cash and bank map to a group, the liquid group. profitLoss gives null, so no number is
     * suggested for it.
     */
    private Integer getGroupNumber(AccountType accountType) {
        if (accountType == AccountType.cash || accountType == AccountType.bank) {
            return Account.get().liquidGroup.number;
        }
        return null;
    }

    @Override
    protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
        Integer number = editModel.account.number;
        // When either the number or the type is missing, no check runs here.
        if (number != null && editModel.accountType != null) {
            // Rejects numbers below the first non-group number, and numbers with more digits than
            // accountNumberLength. For example, with a length of 4, 10000 is rejected.
            if (editModel.account.number < Account.get().getNonGroupAccountNumberStart() || String.valueOf(number).length() > Account.get().accountNumberLength) {
                validationMessages.add(createInvalidValidationMessage($.account.number));
            } else if (accounts.stream().anyMatch(a -> a.number.equals(number))) {
                validationMessages.add(createInvalidValidationMessage($.account.number));
            } else {
                AccountType accountType = editModel.accountType;
                // Liquid types must lie inside the liquid group, and profitLoss must be a
                // profit-loss account. All other checks passed before this one.
                if (accountType == AccountType.cash || accountType == AccountType.bank) {
                    Account accountRange = Account.get().liquidGroup;
                    if (!accountRange.contains(editModel.account)) {
                        validationMessages.add(createInvalidValidationMessage($.account.number));
                    }
                } else if (accountType == AccountType.profitLoss) {
                    if (!editModel.account.isProfitLoss()) {
                        validationMessages.add(createInvalidValidationMessage($.account.number));
                    }
                }
            }
        }
    }

    @Override
    protected Account save(AccountEditModel editModel) {
        // The intersection cast makes the lambda Serializable as well as a Transaction. Account,
        // bank account and opening bookings are all stored within this one execution.
        Backend.execute((Transaction<Void> & Serializable) () -> {
            editModel.account.id = (Integer) Backend.getInstance().getRepository().insert(editModel.account);
            if (editModel.bankAccount != null) {
                // The bank account takes the id just generated for the account.
                editModel.bankAccount.id = editModel.account.id;
                Backend.getInstance().getRepository().insert(editModel.bankAccount);
            }
            if (businessYear != null && businessYear.id != null) {
                if (!EmptyObjects.isEmpty(editModel.openingSaldo)) {
                    Account opening = Account.get().opening;
                    // The new account's opening is booked against the opening account. The private
                    // account's opening is then reset to the new saldo plus its existing opening
                    // amount, or plus zero if it has none. For example, 500 added to an existing
                    // 1200 gives 1700.
                    editModel.account.updateOpening(businessYear, editModel.openingSaldo, opening);
                    Account privateAccount = Account.get().privateAccount;
                    AccountTrx privateAccountOpeningTransaction = privateAccount.getOpeningTransaction(businessYear);
                    privateAccount.updateOpening(businessYear, editModel.openingSaldo.add(privateAccountOpeningTransaction != null ? privateAccountOpeningTransaction.amount : BigDecimal.ZERO), opening);
                }
                // Runs even when no opening saldo was entered.
                assertSingleOpeningTransaction(businessYear);
            }
            return null;
        });
        // Set only on the returned object after the transaction, so the caller sees the bank
        // account and the opening saldo as the saldo.
        editModel.account.bankAccount = editModel.bankAccount;
        editModel.account.saldo = editModel.openingSaldo;
        return editModel.account;
    }

    /**
     * Reads every account and calls getOpeningTransaction for those whose first digit is at most
     * 2. The results are discarded, so any effect comes only from what that call itself does or
     * throws.
     */
    public static void assertSingleOpeningTransaction(BusinessYear businessYear) {
        List<Account> accounts = Backend.getInstance().getRepository().find(Account.class, By.all());
        accounts.stream().filter(a -> a.getFirstDigit() <= 2).forEach(a -> a.getOpeningTransaction(businessYear));
    }

    public static class AccountEditModel {
        public static final AccountEditModel $ = Keys.of(AccountEditModel.class);

        public enum AccountType {
            cash, bank, profitLoss
        }

        @NotEmpty
        public AccountType accountType;

        public Boolean isBankAccount;

        public boolean isBankAccount() {
            return accountType == AccountType.bank;
        }

        public Account account = new Account();
        public transient BigDecimal openingSaldo;
        /**
         * Bank fields are enabled only while the type is bank, through isBankAccount().
         */
        @Enabled("isBankAccount")
        public BankAccount bankAccount;
    }

}
