/*
 * Builds a hint page for new installations that lists, as localized texts, which basic data is
 * still missing: articles, active customers or a business year. The static check decides whether
 * the page is shown at all; it needs a logged-in user and either no articles or no active
 * customer.
 */
package lish.frontend;

import lish.LisheaneAuthentication;
import lish.model.article.Article;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class LisheaneBeginnerPage extends HtmlPage {

	public LisheaneBeginnerPage() {
		super(null);
		title(Resources.getString("LisheaneBeginnerPage.title"));
	}

	@Override
	protected String getHtml() {	
		StringBuilder html = new StringBuilder();
		int count = 0;
		
		if (Backend.count(Article.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noArticles"));
			count++;
		}
		
		// Only persons that are both active and flagged as customers count here.
		if (Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noCustomers"));
			count++;
		}

		if (Backend.count(BusinessYear.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noBusinessYear"));
			count++;
		}

		return html.toString();
	}
	
	public static boolean showBeginnerPage() {
		return LisheaneAuthentication.getUser() != null && (Backend.count(Article.class, By.ALL) == 0 || Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0);
	}
}
