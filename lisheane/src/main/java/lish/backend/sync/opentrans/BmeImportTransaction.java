package lish.backend.sync.opentrans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import lish.model.admin.Settings;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.person.Person;

import org.minimalj.transaction.Transaction;

/**
 * Reads a fixed BMEcat file from the configured directory and inserts its assortment and articles
 * for the given supplier; returns the article count. A failure is thrown on.
 */
public class BmeImportTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	private final Person supplier;
	
	public BmeImportTransaction(Person supplier) {
		this.supplier = supplier;
	}

	@Override
	public Integer execute() {
		File dir = Settings.get().getDirectory().get();
		File file = new File(dir, "BMECAT_ETIM_FISCHER.xml");
		try (InputStream inputStream = new FileInputStream(file); BmeCatReader reader = new BmeCatReader(inputStream)) {
			reader.read();
			SupplierAssortment assortment = reader.getAssortment();
			// The assortment must be inserted before the articles, so the supplier is set first
			// and its id assigned back.
			assortment.supplier = supplier;
			assortment.id = (Integer) insert(assortment);
			int insertedArticles = 0;
			for (SupplierAssortmentArticle article : reader.getArticles()) {
				article.id = (Integer) insert(article);
				insertedArticles++;
			}
			return insertedArticles;
		} catch (Exception x) {
			// thrown on, so the transaction rolls back what was inserted
			throw new RuntimeException(x);
		}
	}
	
}
