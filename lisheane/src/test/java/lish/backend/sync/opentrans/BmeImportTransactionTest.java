/*
 * Writes a small BMEcat catalogue into a temporary directory named by the "files" property, then
 * imports it for a new supplier. The header becomes one SupplierAssortment and each PRODUCT
 * becomes one SupplierAssortmentArticle.
 */
package lish.backend.sync.opentrans;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.frontend.purchase.PurchaseFixture;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class BmeImportTransactionTest {

	@Test
	public void catalogueBecomesTheAssortmentOfTheSupplier(@TempDir Path dir) throws Exception {
		// Points the "files" property at the temporary directory that holds the catalogue.
		System.setProperty("files", dir.toString());
		LisheaneTestSupport.login("Admin");
		// The placeholders are supplier id, short description, optional extra details and the
		// first price amount. Each product also carries a second price of 9.
		String product = "<PRODUCT><SUPPLIER_PID>%s</SUPPLIER_PID><PRODUCT_DETAILS><DESCRIPTION_SHORT>%s</DESCRIPTION_SHORT>%s</PRODUCT_DETAILS>"
				+ "<PRODUCT_PRICE_DETAILS><PRODUCT_PRICE><PRICE_AMOUNT>%s</PRICE_AMOUNT></PRODUCT_PRICE><PRODUCT_PRICE><PRICE_AMOUNT>9</PRICE_AMOUNT></PRODUCT_PRICE></PRODUCT_PRICE_DETAILS></PRODUCT>";
		Files.writeString(dir.resolve("BMECAT_ETIM_FISCHER.xml"), "<BMECAT version=\"2005\" xmlns=\"http://www.bmecat.org/bmecat/2005\"><HEADER><CATALOG><CATALOG_ID>F1</CATALOG_ID>"
				+ "<CATALOG_NAME>Fischer Katalog</CATALOG_NAME><CURRENCY>EUR</CURRENCY></CATALOG></HEADER><T_NEW_CATALOG>"
				+ product.formatted("F-1", "Dübel 6mm", "<INTERNATIONAL_PID type=\"gtin\">4006209000011</INTERNATIONAL_PID>", "0.12") + product.formatted("F-2", "Dübel 8mm", "", "0.15")
				+ "</T_NEW_CATALOG></BMECAT>");
		Person supplier = PurchaseFixture.supplier("Fischer AG");

		// The transaction returns the number of imported products, here 2.
		assertEquals(2, Backend.execute(new BmeImportTransaction(supplier)));
		SupplierAssortment assortment = Backend.find(SupplierAssortment.class, By.all()).get(0);
		assertEquals(List.of("Fischer Katalog", "F1", "EUR", supplier.id), List.of(assortment.name, assortment.catalogId, assortment.currency, assortment.supplier.id));
		// Ordered by number, so F-1 comes first.
		List<SupplierAssortmentArticle> articles = Backend.find(SupplierAssortmentArticle.class, By.all().order(SupplierAssortmentArticle.$.number));
		// F-2 has no INTERNATIONAL_PID and gets a null ean. Each price is the first PRICE_AMOUNT,
		// 0.12 and 0.15, not the second price of 9.
		assertEquals(List.of("F-1 Dübel 6mm 4006209000011 0.12", "F-2 Dübel 8mm null 0.15"), articles.stream().map(a -> a.number + " " + a.name + " " + a.ean + " " + a.price).toList());
		assertEquals(assortment.id, articles.get(1).assortment.id);
	}
}
