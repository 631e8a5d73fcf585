package lish.backend.article;

import lish.model.article.Article;

import org.minimalj.transaction.Transaction;

/**
 * The length of the longest article variant, 0 if no article has a variant. Forms size their
 * variant column by it.
 */
public class MaxVariantLengthLoader implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		// MAX yields NULL when there are no articles or no variants, which is mapped to 0.
		Integer length = sqlRepository().execute(Integer.class, "SELECT MAX(LENGTH(" + $(Article.$.variant) + ")) FROM " + $(Article.class));
		return length != null ? length : 0;
	}
}
