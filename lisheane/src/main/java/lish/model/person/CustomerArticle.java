/*
 * Records an article held by a customer. The customer and article reference are required, while
 * the quantity (up to three decimals), the charge and serial number (up to 255 characters each)
 * and the link to a sale position are optional.
 */
package lish.model.person;

import java.math.BigDecimal;

import lish.model.article.Article;
import lish.model.common.Dbo;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Ein Artikel der unseres Wissens beim einem Kunden ist.")
public class CustomerArticle extends Dbo {

	public static final CustomerArticle $ = Keys.of(CustomerArticle.class);

	public Integer id;

	@NotEmpty
	public Person customer;

	@NotEmpty
	public Article.ArticleRef article;
	
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@Size(255)
	public String charge;

	@Size(255)
	public String serialNumber;

	@Comment("Der Artikel muss nicht unbedingt vorgängig hier gekauft worden sein. z.B. kann eine Reparatur auch von anderswo gekauften Dingen erfolgen.")
	public SalePosition salePosition;
}
