package lish.model.article;

import java.math.BigDecimal;

import lish.model.common.DboBase;
import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * What all variants of an article have in common: type, unit, VAT and classification.
 */
public class ArticleBase extends DboBase {

	public static final ArticleBase $ = Keys.of(ArticleBase.class);

	public Integer id;

	@NotEmpty
	public ArticleType type = ArticleType.article;

	public ArticleUnit articleUnit;

	/**
	 * Required but without a default, unlike type.
	 */
	@NotEmpty
	public VatType vatType;

	public Vat vat;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	public ArticleBrand articleBrand;

	@Size(1023)
	public String description;

	@Comment("Wird bei einer neuen Position als Menge vorgeschlagen")
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty;

	@Comment("Artikel wird in Chargen an Lager geführt")
	public Boolean charges = false;

	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;

	public enum ArticleType {
		article, service;
	}

	public enum SerialNumberHandling {
		none, delivery, stock;
	}

	/**
	 * Only articles of type article are held in stock; services are not.
	 */
	public boolean isArticle() {
		return type == ArticleType.article;
	}

	public boolean hasCharges() {
		return Boolean.TRUE.equals(charges);
	}

	public SerialNumberHandling getSerialNumberHandling() {
		// A null value reads as none, so callers never get null.
		return serialNumberHandling != null ? serialNumberHandling : SerialNumberHandling.none;
	}

	/**
	 * A minimum quantity of zero or less counts as none.
	 */
	public BigDecimal getMinQty() {
		// Example: 0 or -1 give null, 2.5 stays 2.5; callers need only a null check.
		return minQty != null && minQty.signum() > 0 ? minQty : null;
	}
}
