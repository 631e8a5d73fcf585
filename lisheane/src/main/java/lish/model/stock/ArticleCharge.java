/*
 * Holds a lot or a serially numbered piece of an article, with an optional expiry date, and
 * renders it by its charge and serial number.
 */
package lish.model.stock;

import java.time.LocalDate;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * A charge (lot) or a single serially numbered piece of an article.
 */
public class ArticleCharge implements Rendering {

	public static final ArticleCharge $ = Keys.of(ArticleCharge.class);

	public Long id;

	@NotEmpty
	public Article.ArticleRef article;

	@Searched
	@Size(255)
	public String charge;

	@Searched
	@Size(255)
	public String serialNumber;

	public LocalDate expiryDate;

	@Override
	public CharSequence render() {
		// With a serial number set, both are joined, so charge A-12 and serial 7 give "A-12 / 7",
		// and the serial alone is shown when no charge is set; without a serial number the charge
		// is returned, even when it is null.
		if (!StringUtils.isEmpty(serialNumber)) {
			return StringUtils.isEmpty(charge) ? serialNumber : charge + " / " + serialNumber;
		}
		return charge;
	}
}
