/*
 * Walks a BMEcat document top-down with one private read method per element level. Each method
 * passes child element names to handle and skips the ones it does not know. Header catalog fields
 * fill the single assortment, and each PRODUCT or ARTICLE inside a T_NEW_CATALOG or T_UPDATE_
 * element becomes one article that is tied to that assortment and appended to the list. read must
 * run before the getters return anything filled in, and every text is cut to a fixed maximum
 * length.
 */
package lish.backend.sync.opentrans;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;

/**
 * Reads a BMEcat catalogue (version 1.2 with ARTICLE or 2005 with PRODUCT elements) into a
 * supplier assortment and its articles.
 */
public class BmeCatReader extends AbstractXmlReader {

	private final SupplierAssortment assortment = new SupplierAssortment();
	private final List<SupplierAssortmentArticle> articles = new ArrayList<>();

	public BmeCatReader(InputStream source) {
		super(source);
	}

	public SupplierAssortment getAssortment() {
		return assortment;
	}

	public List<SupplierAssortmentArticle> getArticles() {
		return articles;
	}

	@Override
	public void read() {
		handle(element -> {
			// Only a BMECAT root is read; a document with another root leaves the assortment and
			// the articles empty.
			if ("BMECAT".equals(element)) read_Bmecat();
			else skip();
		});
	}

	private void read_Bmecat() {
		handle(element -> {
			// T_NEW_CATALOG and every element beginning with T_UPDATE_ are read the same way.
			if ("HEADER".equals(element)) read_Header();
			else if (element.startsWith("T_NEW_CATALOG") || element.startsWith("T_UPDATE_")) read_Catalog();
			else skip();
		});
	}

	private void read_Header() {
		handle(element -> {
			if ("CATALOG".equals(element)) read_CatalogHeader();
			else skip();
		});
	}

	private void read_CatalogHeader() {
		handle(element -> {
			// Each value is cut to a maximum, so a four-letter currency keeps only its first three
			// letters.
			if ("CATALOG_ID".equals(element)) assortment.catalogId = cut(readString(), 60);
			else if ("CATALOG_VERSION".equals(element)) assortment.catalogVersion = cut(readString(), 20);
			else if ("CATALOG_NAME".equals(element)) assortment.name = cut(readString(), 255);
			else if ("CURRENCY".equals(element)) assortment.currency = cut(readString(), 3);
			else if ("DATETIME".equals(element)) read_DateTime();
			else skip();
		});
	}

	private void read_DateTime() {
		handle(element -> {
			// Only DATE inside DATETIME is taken, and readDate drops a time that follows the day.
			if ("DATE".equals(element)) assortment.date = readDate();
			else skip();
		});
	}

	private void read_Catalog() {
		handle(element -> {
			if ("PRODUCT".equals(element) || "ARTICLE".equals(element)) read_Product();
			else skip();
		});
	}

	private void read_Product() {
		// The article is created before its children are read, so it is added to the list even
		// when none of its fields is found.
		SupplierAssortmentArticle article = new SupplierAssortmentArticle();
		article.assortment = assortment;
		handle(element -> {
			// The PRODUCT-style and ARTICLE-style element names are accepted alike throughout the
			// product.
			if ("SUPPLIER_PID".equals(element) || "SUPPLIER_AID".equals(element)) article.number = cut(readString(), 60);
			else if ("PRODUCT_DETAILS".equals(element) || "ARTICLE_DETAILS".equals(element)) read_Details(article);
			else if ("PRODUCT_ORDER_DETAILS".equals(element) || "ARTICLE_ORDER_DETAILS".equals(element)) read_OrderDetails(article);
			else if ("PRODUCT_PRICE_DETAILS".equals(element) || "ARTICLE_PRICE_DETAILS".equals(element)) read_PriceDetails(article);
			else skip();
		});
		articles.add(article);
	}

	private void read_Details(SupplierAssortmentArticle article) {
		// handleElement is used instead of handle because INTERNATIONAL_PID needs its type
		// attribute.
		handleElement(element -> {
			String name = name(element);
			if ("DESCRIPTION_SHORT".equals(name)) article.name = cut(readString(), 255);
			else if ("DESCRIPTION_LONG".equals(name)) article.description = cut(readString(), 4000);
			else if ("EAN".equals(name)) article.ean = cut(readString(), 20);
			else if ("INTERNATIONAL_PID".equals(name)) {
				String type = attribute(element, "type");
				String pid = readString();
				// An id with no type, or typed gtin or ean in any case, sets ean; other types are
				// read and dropped. Whichever of EAN and this element comes later in the document
				// wins.
				if (type == null || type.equalsIgnoreCase("gtin") || type.equalsIgnoreCase("ean")) {
					article.ean = cut(pid, 20);
				}
			}
			else if ("MANUFACTURER_NAME".equals(name)) article.manufacturer = cut(readString(), 255);
			else if ("MANUFACTURER_PID".equals(name) || "MANUFACTURER_AID".equals(name)) article.manufacturerNumber = cut(readString(), 60);
			else skip();
		});
	}

	private void read_OrderDetails(SupplierAssortmentArticle article) {
		handle(element -> {
			if ("ORDER_UNIT".equals(element)) article.unit = cut(readString(), 20);
			else skip();
		});
	}

	private void read_PriceDetails(SupplierAssortmentArticle article) {
		handle(element -> {
			if ("PRODUCT_PRICE".equals(element) || "ARTICLE_PRICE".equals(element)) read_Price(article);
			else skip();
		});
	}

	/**
	 * The first price of the article is taken.
	 */
	private void read_Price(SupplierAssortmentArticle article) {
		handle(element -> {
			// Once a price is set, later PRICE_AMOUNT elements are skipped; an empty amount leaves
			// price null, so the next amount still counts.
			if ("PRICE_AMOUNT".equals(element) && article.price == null) article.price = readBigDecimal();
			else skip();
		});
	}

	/**
	 * A null stays null; a 65-character string cut to 60 keeps characters 0 to 59.
	 */
	private static String cut(String s, int size) {
		return s != null && s.length() > size ? s.substring(0, size) : s;
	}
}
