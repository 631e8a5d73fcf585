/*
 * Models one invoice row, attached to its Invoice through the generic order accessors of Position.
 * copy takes over the shared row fields. When the source is a sale row, copy also keeps a small
 * view of that row (id, type, sale) and its quantity unit. validate adds the quantity and price
 * check only for article rows typed by hand, and getQtyDeliveryUnit renders the delivered quantity
 * with the article's unit for display.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.OrderRef;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class InvoicePosition extends Position<InvoicePosition, Invoice> {

	/**
	 * Key object; properties and computed getters are addressed through it, and getKeys returns
	 * it.
	 */
	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	@NotEmpty
	public Invoice invoice;

	// Ist notwendig wenn der Preis des Artikels geändert wird. Damit darf der Wert
	// der vorher existierenden Rechnung trotzdem nicht geändert werden.
	@Decimal(2) @NotEmpty(zeroAllowed=true)
	@Comment("Bei der Rechnungsposition wird der Wert der sich aus qty, price etc ergibt auch noch in berechneter Form gespeichert. Damit wird sichergestellt dass Preisänderungen nicht vergangene Rechnungen ändern")
	public BigDecimal value = BigDecimal.ZERO;

	@Comment("Wenn die Position eine bereits gestellte Rechung repräsentiert, also vom Typ invoice ist")
	public OrderRef.InvoiceRef previousInvoice;
	
	public SalePositionRef salePosition;
		
	/**
	 * Reference to the sale row an invoice row was copied from. qtyUnit is transient, so it is not
	 * stored and is only filled while copying.
	 */
	public static class SalePositionRef implements View<SalePosition> {
		public Long id;
		public PositionType type;
		public OrderRef.SaleRef sale;
		
		public transient String qtyUnit;
	}
	
	@Override
	public InvoicePosition getKeys() {
		return $;
	}
	
	@Override
	public InvoicePosition getPosition() {
		// Called on the key object this returns a method key for the framework; called on a real
		// row it returns the row itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}
	
	@Override
	public Invoice getOrder() {
		return invoice;
	}
	
	@Override
	public void setOrder(Invoice invoice) {
		this.invoice = invoice;
	}
	
	@Override
	public void copy(Position<?, ?> position) {
		super.copy(position);
		if (position instanceof SalePosition sp) {
			this.salePosition = ViewUtils.view(sp, new SalePositionRef());
			this.salePosition.qtyUnit = sp.getQtyUnit();
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = super.validate();
		// An article row entered by hand needs quantity and price, its value is calculated from them.
		if (type == PositionType.article && salePosition == null) {
			Validation.validateNotEmpty(this, messages, $.qty, $.getDisplayPrice());
		}
		return messages;
	}

	public String getQtyDeliveryUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyDeliveryUnit");
		} else {
			StringBuilder s = new StringBuilder();
			// For example 3 delivered with article unit kg gives "3 kg"; with no article or no
			// unit only the quantity is rendered.
			s.append(Rendering.render(this.qtyDelivered, Keys.getProperty(getKeys().qtyDelivered)));
			if (this.article != null && this.article.articleBase.articleUnit != null) {
				s.append(" ").append(this.article.articleBase.articleUnit.render());
			}
			return s.toString();
		}
	}
	
}
