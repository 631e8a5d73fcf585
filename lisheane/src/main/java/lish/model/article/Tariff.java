package lish.model.article;

import java.math.BigDecimal;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * A price list: prices derived from the sales or purchase price of the articles, changed by a
 * percentage.
 */
public class Tariff extends Code {

	public static final Tariff $ = Keys.of(Tariff.class);

	public Integer id;

	@NotEmpty
	public TariffBase base = TariffBase.price;

	@Comment("Auf- (positiv) oder Abschlag (negativ) in Prozent auf den Basispreis")
	@Decimal(2)
	public BigDecimal percent;

	public enum TariffBase {
		price, purchasePrice;
	}
}
