/*
 * Editor that renames an existing account and edits its bank account, reusing the creator's edit
 * model and business year. As a table object action it follows the table selection. createObject
 * deep-copies the selected account into the model and sets the type from whether a bank account
 * exists. The form shows the number read-only. save writes only the name back to the stored
 * account, plus the bank account when there is one.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;

import java.io.Serializable;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

public class AccountEditor extends AccountCreator implements TablePage.ObjectAction<Account> {

    private Account account;

    public AccountEditor(BusinessYear businessYear) {
        super(businessYear);
    }

    public AccountEditor(BusinessYear businessYear, Account account) {
        this(businessYear);
        selectionChanged(account);
    }

    @Override
    public void selectionChanged(Account account) {
        this.account = account;
        // Enabled only while an account is selected, because createObject and createForm
        // dereference the selected account.
        setEnabled(account != null);
    }

    @Override
    protected AccountEditModel createObject() {
        AccountEditModel editModel = new AccountEditModel();
        CloneHelper.deepCopy(account, editModel.account);
        if (account.bankAccount != null) {
            // The type is inferred only from whether a bank account exists. Every account without
            // one is treated as cash, so profitLoss is never set here.
            editModel.accountType = AccountEditModel.AccountType.bank;
            editModel.bankAccount = CloneHelper.clone(account.bankAccount);
        } else {
            editModel.accountType = AccountEditModel.AccountType.cash;
        }
        return editModel;
    }

    @Override
    protected Form<AccountEditModel> createForm() {
        Form<AccountEditModel> form = new Form<>(true, 3, 80);
        form.line(Form.readonly($.account.number), $.account.name);
        if (account.bankAccount != null) {
            form.line($.bankAccount.iban, $.bankAccount.bank);
        }
        return form;
    }

    /**
     * Left empty, so none of the creator's number checks run on an edit.
     */
    @Override
    protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
    }

    @Override
    protected Account save(AccountEditModel editModel) {
        Backend.execute((Transaction<Void> & Serializable) () -> {
            // The stored account is re-read and only its name is copied over, so other fields of
            // the edited copy are never written.
            Account account = Backend.getInstance().getRepository().read(Account.class, editModel.account.id);
            account.name = editModel.account.name;
            Backend.getInstance().getRepository().update(account);
            
            if (editModel.bankAccount != null) {
                Backend.getInstance().getRepository().update(editModel.bankAccount);
            }
            return null;
        });
        return editModel.account;
    }

}
