/*
 * Table-detail page that lists all accounts sorted by their number string. It offers create, edit,
 * activate and deactivate actions, and in dev mode a saldo recalculation. Selecting a row shows
 * that account's transactions in one reused AccountTrxTablePage. Custom columns hide the active
 * marker on group rows and show a check mark for essential accounts.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;

public class AccountTablePage extends TableDetailPage<Account> {

    @Override
    public List<Action> getTableActions() {
        // Creator and editor are both bound to the business year containing today. Dev mode adds
        // only the recalculation action.
        if (Configuration.isDevModeActive()) {
            return Arrays.asList(new AccountCreator(BusinessYear.getAt(LocalDate.now())),
                    new AccountEditor(BusinessYear.getAt(LocalDate.now())),
                    new CodeTablePage.ActivateTableAction<>(),
                    new AccountDeactivateTableAction(),
                    new RecalculateSaldosAction());
        } else {
            return Arrays.asList(new AccountCreator(BusinessYear.getAt(LocalDate.now())),
                    new AccountEditor(BusinessYear.getAt(LocalDate.now())),
                    new CodeTablePage.ActivateTableAction<>(),
                    new AccountDeactivateTableAction());
        }
    }

    @Override
    protected boolean allowMultiselect() {
        return true;
    }

    private AccountTrxTablePage detailPage;

    @Override
    protected Page getDetailPage(Account account) {
        // The detail page is created once and reused, receiving the newly selected account each
        // time.
        if (detailPage == null) {
            detailPage = new AccountTrxTablePage();
        }
        // A single-element list, since AccountTrxTablePage reads only the first element.
        detailPage.setObjects(List.of(account));
        return detailPage;
    }

    @Override
    protected Object[] getColumns() {
        return new Object[]{Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.getSoll(), Account.$.getHaben(), new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential)};
    }

    public static class AccountActiveColumn extends Dbo.ActiveColumn {

        public AccountActiveColumn(Boolean key) {
            super(key);
        }

        @Override
        public CharSequence render(Object row, Boolean value) {
            // Group rows render no active marker. All other rows use the parent's rendering.
            if (row instanceof Account) {
                Account account = (Account) row;
                if (account.isGroup) {
                    return null;
                }
            }
            return super.render(row, value);
        }
    }

    /**
     * Shows a check mark for essential accounts.
     */
    public static class AccountEssentialColumn extends Column<Account, Boolean> {

        public AccountEssentialColumn(Boolean key) {
            super(key);
        }

        @Override
        public CharSequence render(Account row, Boolean value) {
            // Both null and false render as empty.
            if (Boolean.TRUE.equals(value)) {
                return "✓";
            } else {
                return null;
            }
        }
    }

    @Override
    protected List<Account> load() {
        List<Account> accountList = Backend.find(Account.class, By.all());
        // Ordered by the text form of the number, not numerically.
        accountList.sort(Comparator.comparing(Account::getNumberString));
        return accountList;
    }

    private static class AccountDeactivateTableAction extends CodeTablePage.DeactivateTableAction<Account> {

        @Override
        public void selectionChanged(List<Account> selectedObjects) {
            super.selectionChanged(selectedObjects);
            // Groups and essential accounts cannot be deactivated; one such row in the selection
            // disables the action, on top of what the parent decided.
            setEnabled(isEnabled() && selectedObjects.stream().noneMatch(o -> o.isGroup || o.essential));
        }
    }

    private static class RecalculateSaldosAction extends Action {
        @Override
        public void run() {
            // The recalculation runs as a backend transaction.
            Backend.execute(new RecalculateSaldosTransaction());
        }
    }
}
