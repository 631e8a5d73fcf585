/*
 * Holds a move of articles from one stock to another, given by a number, a date, a status and the
 * positions to move. Each position names an article, an optional charge and a quantity.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;
import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * Moving articles from one stock to another.
 */
public class Relocation extends DboBase {

	public static final Relocation $ = Keys.of(Relocation.class);

	public Integer id;

	@Searched
	@Size(60)
	public String number;

	@NotEmpty
	public LocalDate date;

	/**
	 * New relocations start as open; the enum orders the states as open, processing and closed.
	 */
	@NotEmpty
	public RelocationStatus status = RelocationStatus.open;

	@NotEmpty
	public Stock.StockRef fromStock;

	@NotEmpty
	public Stock.StockRef toStock;

	@Size(1023)
	public String note;

	/**
	 * The list is final and created here, so callers add positions to it and never replace it.
	 */
	public final List<RelocationPosition> positions = new ArrayList<>();

	public enum RelocationStatus {
		open, processing, closed;
	}

	public static class RelocationPosition {

		public static final RelocationPosition $ = Keys.of(RelocationPosition.class);

		@NotEmpty
		public Article.ArticleRef article;

		public ArticleCharge articleCharge;

		@NotEmpty
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;
	}
}
