/*
 * Imports articles from a CSV file. imprt reads all rows, header first, and hands them to
 * ArticleImportTransaction in one backend call, then shows how many rows were saved. The
 * transaction maps header cells to article properties through KEYS. It looks up an existing
 * article by the value in the number column or else builds a new one with the default VAT
 * settings, fills in the non-blank cells, and inserts or updates both the article base and the
 * article. readRows is protected, so a subclass can read another file format and reuse the rest.
 */
package lish.backend.sync;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.StringUtils;

/**
 * Imports articles from a CSV file with a header line. Columns are found by their header (see
 * KEYS), an article with the number of a row is updated, else a new one is inserted.
 */
public class ArticleImport implements FileImport {

	@Override
	public int relevance(String name, String firstLines) {
		// A .csv file with Preis in its first lines ranks 70, any other .csv file 15, and a file
		// of any other type 10.
		if (name.endsWith(".csv")) {
			if (firstLines != null && firstLines.contains("Preis")) {
				return 70;
			} else {
				return 15;
			}
		} else {
			return 10;
		}
	}

	@Override
	public CharSequence render() {
		return "Artikel (CSV)";
	}

	@Override
	public void imprt(File file) {
		List<List<String>> rows;
		try {
			rows = readRows(file);
		} catch (IOException x) {
			// The read error is rethrown unchecked because imprt declares no checked exception.
			throw new RuntimeException(x);
		}
		// All rows are saved in one transaction, and the count covers inserted and updated rows,
		// not blank ones.
		int count = Backend.execute(new ArticleImportTransaction(rows));
		Frontend.showMessage(count + " Artikel importiert");
	}

	/**
	 * @return the header row followed by the value rows
	 */
	protected List<List<String>> readRows(File file) throws IOException {
		byte[] content = Files.readAllBytes(file.toPath());
		// The first line is decoded with the platform default charset and only serves to choose
		// the separator.
		String firstLine = new String(content).lines().findFirst().orElse("");
		try (InputStream inputStream = new ByteArrayInputStream(content)) {
			CsvReader csvReader = new CsvReader(inputStream);
			// files saved by a spreadsheet with german settings separate by semicolon
			if (firstLine.contains(";") && !firstLine.contains(",")) {
				csvReader.setSeparator(';');
			}
			List<List<String>> rows = new ArrayList<>();
			// Every row, the header included, is collected in reading order.
			csvReader.readValues(rows::add);
			return rows;
		}
	}

	public static record ArticleImportTransaction(List<List<String>> rows) implements Transaction<Integer> {

		/**
		 * Maps header text (lower case) to Article property keys.
		 */
		private static final Map<String, Object> KEYS = new HashMap<>();
		static {
			// Several header texts map to one property, for example both artikelnummer and nr. to
			// number; a header that is not listed is ignored.
			KEYS.put("artikelnummer", Article.$.number);
			KEYS.put("nr.", Article.$.number);
			KEYS.put("name", Article.$.name);
			KEYS.put("bezeichnung", Article.$.name);
			KEYS.put("variante", Article.$.variant);
			KEYS.put("barcode", Article.$.barcode);
			KEYS.put("ean", Article.$.barcode);
			KEYS.put("preis", Article.$.price);
			KEYS.put("verkaufspreis", Article.$.price);
			KEYS.put("einkaufspreis", Article.$.purchasePrice);
			KEYS.put("beschreibung", Article.$.articleBase.description);
		}

		@Override
		public Integer execute() {
			// An empty file saves nothing; a file with only a header also returns 0, because the
			// loop over the value rows then runs zero times.
			if (rows.isEmpty()) {
				return 0;
			}
			Map<Integer, Property> mapping = new HashMap<>();
			int numberColumn = -1;
			List<String> headers = rows.get(0);
			for (int i = 0; i < headers.size(); i++) {
				// Headers are trimmed and lower-cased before the lookup, so " Preis " finds the
				// price key.
				Object key = KEYS.get(headers.get(i).trim().toLowerCase());
				if (key != null) {
					mapping.put(i, Keys.getProperty(key));
				}
				// The key is compared by identity with the number key; if several headers map to
				// number, the last of them becomes the number column.
				if (key == Article.$.number) {
					numberColumn = i;
				}
			}
			int count = 0;
			for (List<String> values : rows.subList(1, rows.size())) {
				// Rows made only of blank cells are skipped and not counted.
				if (values.stream().allMatch(StringUtils::isBlank)) {
					continue;
				}
				// A row shorter than the number column, a file without a number header, or a blank
				// number cell leads to a new article.
				String number = numberColumn >= 0 && numberColumn < values.size() ? values.get(numberColumn).trim() : null;
				List<Article> existing = StringUtils.isEmpty(number) ? List.of() : find(Article.class, By.field(Article.$.number, number));
				// If several articles share the number, the first one found is updated.
				Article article = existing.isEmpty() ? newArticle() : existing.get(0);
				for (Map.Entry<Integer, Property> entry : mapping.entrySet()) {
					// empty cells leave the value of an existing article as it is
					if (entry.getKey() < values.size() && !StringUtils.isBlank(values.get(entry.getKey()))) {
						Property property = entry.getValue();
						String text = values.get(entry.getKey()).trim();
						if (property.getClazz() == BigDecimal.class) {
							// 1'250,50 or 1250.50
							text = text.replace("'", "").replace(',', '.');
						}
						property.setValue(article, FieldUtils.parse(text, property.getClazz()));
					}
				}
				// An article still without a number after the cells are applied draws the next
				// article number.
				if (StringUtils.isEmpty(article.number)) {
					article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
				}
				// A missing price is stored as zero.
				if (article.price == null) {
					article.price = BigDecimal.ZERO;
				}
				// A new article has no id; its base is inserted first and the base id set before
				// the article itself is inserted.
				if (article.id == null) {
					article.articleBase.id = (Integer) insert(article.articleBase);
					insert(article);
				} else {
					update(article.articleBase);
					update(article);
				}
				count++;
			}
			return count;
		}

		/**
		 * New articles take the VAT type and rate from the settings, and cells only overwrite the
		 * columns that are mapped.
		 */
		private static Article newArticle() {
			Settings settings = Settings.get();
			Article article = new Article();
			article.articleBase = new ArticleBase();
			article.articleBase.vatType = settings.defaultVatType;
			article.articleBase.vat = settings.defaultVat;
			return article;
		}
	}
}
