package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.article.Article;
import lish.model.common.DboBase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A stock booking: a quantity leaves one stock (from) and/or enters another (to). An article
 * changed into another one (e.g. by production) has different from and to articles.
 */
public class StockTrx extends DboBase {

	public static final StockTrx $ = Keys.of(StockTrx.class);

	public Integer id;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public StockTrxType type;

	/**
	 * Either side may be empty. A booking only into a stock leaves the from fields null, and one
	 * only out of a stock leaves the to fields null.
	 */
	public Stock.StockRef fromStock;

	public Article.ArticleRef fromArticle;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal fromQty;

	public Stock.StockRef toStock;

	public Article.ArticleRef toArticle;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal toQty;

	/**
	 * One charge for the whole booking, for both the from and the to side.
	 */
	public ArticleCharge articleCharge;

	@Comment("Bei Verkäufen und Retouren")
	public SalePosition salePosition;

	@Comment("Bei Einkäufen")
	public PurchasePosition purchasePosition;

	@Size(255)
	public String text;
}
