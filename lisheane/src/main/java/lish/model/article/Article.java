package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.model.common.Dbo;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * A sellable article. Articles sharing one ArticleBase are the variants of the same product.
 */
public class Article extends Dbo {

	public static final Article $ = Keys.of(Article.class);

	/**
	 * Source of temporary (negative) ids for variants not saved yet.
	 */
	public static final AtomicInteger NEXT_TEMP_ID = new AtomicInteger(-1);

	public Integer id;

	@NotEmpty
	public ArticleBase articleBase;

	@Size(60)
	@Searched
	@NotEmpty
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@Size(60)
	@Searched
	public String variant;

	@Size(60)
	@Searched
	public String barcode;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal price;

	@Decimal(2)
	public BigDecimal purchasePrice;

	@Comment("Variante, deren Werte übernommen werden, wo diese Variante keine eigenen hat")
	public ArticleRef prototype;

	@Comment("Bei einem Set: die Artikel, aus denen es besteht")
	public final List<ArticlePart> parts = new ArrayList<>();

	@Comment("Lagermengen, nicht gespeichert. Geändert werden sie nur durch Lagerbuchungen")
	public transient ArticleStockQty stockQty;

	@Comment("Menge in Verpackungseinheiten, nicht gespeichert")
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal packageQty;

	public boolean isBundle() {
		// An empty parts list makes a plain article; any part makes it a bundle.
		return !parts.isEmpty();
	}

	/**
	 * Stock quantities of an article per stock, with the unit they are counted in.
	 */
	public static class ArticleStockQty {

		@Size(20)
		public String unit;

		public List<StockQty> stockQtys = new ArrayList<>();
	}

	/**
	 * Short reference to an article, as lookups and stock bookings use it.
	 */
	public static class ArticleRef implements View<Article>, Rendering {

		public static final ArticleRef $ = Keys.of(ArticleRef.class);

		public Integer id;

		public String number;

		public String name;

		public String variant;

		public String barcode;

		public static ArticleRef of(Article article) {
			// Copies the matching fields of the article into a new reference.
			return ViewUtils.view(article, new ArticleRef());
		}

		/**
		 * "number - name" or "number - name, variant"; the lookup takes the number back from the
		 * text before " - ".
		 */
		@Override
		public String render() {
			StringBuilder s = new StringBuilder();
			if (!StringUtils.isEmpty(number)) {
				s.append(number);
			}
			if (!StringUtils.isEmpty(name)) {
				// Separators are written only when text precedes them. Example: "A1", "Pen", "red"
				// gives "A1 - Pen, red"; without a number it gives "Pen, red".
				if (s.length() > 0) {
					s.append(" - ");
				}
				s.append(name);
			}
			if (!StringUtils.isEmpty(variant)) {
				if (s.length() > 0) {
					s.append(", ");
				}
				s.append(variant);
			}
			return s.toString();
		}
	}
}
