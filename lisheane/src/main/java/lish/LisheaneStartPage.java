/*
 * The start dashboard picks its set of dashes again each time its content is requested. The search
 * page is refreshed first, and the dashes are then chosen from the current data and the current
 * subject's roles. The search, balance and two liquidity pages are passed in once and reused. The
 * action, beginner and hint pages are created new on every rebuild. The business-year action
 * rebuilds the dashes when it finishes, and the manual transaction editor refreshes only the
 * balance dash.
 */
package lish;

import java.util.ArrayList;
import java.util.function.Consumer;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.LiquidityInOutPage;
import lish.frontend.LiquiditySaldoPage;
import lish.frontend.LisheaneBeginnerPage;
import lish.frontend.LisheaneHintPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.finance.BalanceDash;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.InvoiceCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import org.minimalj.frontend.form.element.ActionFormElement;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;

public class LisheaneStartPage extends DashboardPage {
	private final LisheaneSearchPage searchPage;
	private final BalanceDash balanceDash;
	private final Page liquidityInOutPage;
	private final Page liquiditySaldoPage;
	
	public LisheaneStartPage() {
		this(new LisheaneSearchPage(), new BalanceDash(), new LiquidityInOutPage(), new LiquiditySaldoPage());
	}
	
	public LisheaneStartPage(LisheaneSearchPage searchPage, BalanceDash balanceDash, Page liquidityInOutPage, Page liquiditySaldoPage) {
		this.searchPage = searchPage;
		this.balanceDash = balanceDash;
		this.liquidityInOutPage = liquidityInOutPage;
		this.liquiditySaldoPage = liquiditySaldoPage;
	}
	
	/**
	 * The balance and liquidity in/out dashes appear only when at least one AccountTrx exists. The
	 * saldo dash needs at least one BusinessYear code. Dashes are shown in the order they are
	 * added, with actions first and hints last.
	 */
	private void updateDashes() {
		boolean hasBusinessYear = !Codes.get(BusinessYear.class).isEmpty();
		ArrayList<Page> dashes = new ArrayList<>();
		dashes.add(new LisheaneActionPage());
		if (LisheaneBeginnerPage.showBeginnerPage()) {
			dashes.add(new LisheaneBeginnerPage());
		}
		dashes.add(searchPage);
		if (Backend.count(AccountTrx.class, By.ALL) > 0) {
			dashes.add(balanceDash);
			dashes.add(liquidityInOutPage);
		}
		if (hasBusinessYear) {
			dashes.add(liquiditySaldoPage);
		}
		dashes.add(new LisheaneHintPage());

		setDashes(dashes);
	}

	@Override
	public Frontend.IContent getContent() {
		// The search page is refreshed and the dashes are replaced before super.getContent builds
		// the view, so the view shows the current set.
		searchPage.refresh();
		updateDashes();
		return super.getContent();
	}
	
    public class LisheaneActionPage implements Page {
		@Override
		public Frontend.IContent getContent() {
			Form<Object> form = new Form<>(2);
			// Accounting users get the receipt and invoice creators. The customer and article
			// actions on the next line are shown to every user.
			if (Subject.currentHasRole(LisheaneAuthentication.ROLE_ACCOUNTING)) {
				form.line(new ActionFormElement(new InvoiceCreator.ReceiptCreator()), new ActionFormElement(new InvoiceCreator()));
			}
			form.line(new ActionFormElement(new LisheaneStartPage.NewCustomerStartAction()), new ActionFormElement(new NewArticleMenu(result -> Frontend.show(new ArticleTablePage()))));

			if (Subject.currentHasRole(LisheaneAuthentication.ROLE_SALE)) {
				form.line(new ActionFormElement(new NewSaleMenu()), new ActionFormElement(new NewOfferMenu()));
			}
			if (Subject.currentHasRole(LisheaneAuthentication.ROLE_ACCOUNTING)) {
				BusinessYearCreator businessYearCreator = new BusinessYearCreator();
				// Only one of the two actions is offered at a time. While a new business year can
				// be created, that action is shown, and finishing it rebuilds the dashes.
				// Otherwise the manual transaction editor is shown, and finishing it refreshes
				// only the balance dash.
				if (businessYearCreator.isEnabled()) {
					businessYearCreator.setFinishedListener(businessYear -> updateDashes());
					form.line(new ActionFormElement(businessYearCreator));
				} else {
					Consumer<Long> finishedListener = result -> balanceDash.refresh();
					ManualAccountTransactionEditor manualAccountTransactionEditor = new ManualAccountTransactionEditor();
					manualAccountTransactionEditor.setFinishedListener(finishedListener);
					form.line(new ActionFormElement(manualAccountTransactionEditor));
				}
			}
			return form.getContent();
		}
    }

	/**
	 * Opens the editor for a new customer and shows the page of the customer once saved.
	 */
	public static class NewCustomerStartAction extends Action {

		public NewCustomerStartAction() {
			super("Neuer Kunde");
		}

		@Override
		public void run() {
			Person person = new Person();
			// The person number comes from a backend transaction before the editor opens. The
			// country is taken from the settings, and the person is marked as a customer. After
			// saving, the page of the saved customer is shown.
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			person.isCustomer = true;
			new PersonEditor(person, PersonForm.PersonFormType.NEW_CUSTOMER).run(customer -> Frontend.show(new PersonPage(customer)));
		}
	}
}
