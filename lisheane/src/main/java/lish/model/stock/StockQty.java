package lish.model.stock;

import java.math.BigDecimal;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Quantity of an article (or of one of its charges) in a stock.
 */
public class StockQty implements Rendering {

	public static final StockQty $ = Keys.of(StockQty.class);

	public Integer id;

	@NotEmpty
	public Article.ArticleRef article;

	@NotEmpty
	public Stock.StockRef stock;

	public ArticleCharge articleCharge;

	/**
	 * Zero is a valid stored quantity; StockQtySelection leaves such entries out.
	 */
	@NotEmpty(zeroAllowed = true)
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	/**
	 * Unit of the article, for display only.
	 */
	@Size(20)
	public transient String unit;

	/**
	 * The text shown for this entry in a selection.
	 */
	@Size(255)
	public transient String itemText;

	public String createItemText() {
		// Built as "<stock>: <charge> (<qty unit>)". A missing stock renders as an empty string
		// before the colon.
		return render(stock) + ": " + createItemTextFromCharge();
	}

	/**
	 * Charge and available quantity, e.g. "A-12 (5 Stk.)"; without a charge only the quantity.
	 */
	public String createItemTextFromCharge() {
		String charge = articleCharge != null ? render(articleCharge) : "";
		// Without a charge only the quantity remains, e.g. "(5 Stk.)".
		return StringUtils.isEmpty(charge) ? "(" + getQtyUnit() + ")" : charge + " (" + getQtyUnit() + ")";
	}

	/**
	 * "Platz: Charge (Verfügbar)", unique within the entries of one article.
	 */
	public String createSearchText() {
		return createItemText();
	}

	public String getQtyUnit() {
		// stripTrailingZeros with toPlainString turns 5.000 into "5" and 50.0 into "50", never
		// "5E+1". A null quantity shows as "0".
		String s = qty != null ? qty.stripTrailingZeros().toPlainString() : "0";
		return StringUtils.isEmpty(unit) ? s : s + " " + unit;
	}

	/**
	 * Both a null object and a null render result become "", so the text never contains "null".
	 */
	private static String render(Rendering rendering) {
		CharSequence s = rendering != null ? rendering.render() : null;
		return s != null ? s.toString() : "";
	}

	@Override
	public CharSequence render() {
		// A preset itemText wins over the computed text.
		return itemText != null ? itemText : createItemText();
	}
}
