/*
 * Books out a delivery of a sale. The editor proposes every planned quantity as delivered, from
 * the only stock when there is exactly one. The user can change selectedQty per position, and
 * validation keeps each between 0 and the planned quantity, with at least one above zero.
 * ProcessDeliveryTransaction keeps the delivered positions, books them out of the stock, closes
 * the delivery and saves a new open delivery for what is left; the sale then becomes partly
 * delivered or closed. SerialNumbersFormElement is a separate element offering one field per
 * serial number.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.admin.Settings;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Carries out a delivery: the quantities entered as delivered (selectedQty of the positions) are
 * booked out of the chosen stock and the delivery is closed. What is not delivered stays open in a
 * new delivery. The sale is closed when nothing remains open, else it is partly delivered.
 */
public abstract class ProcessDeliveryEditor extends Editor<Delivery, Delivery> {

	/**
	 * Active stocks of type stock, loaded on first use and then reused for the life of the editor.
	 */
	private List<Stock.StockRef> stocks;

	protected List<Stock.StockRef> getStocks() {
		if (stocks == null) {
			stocks = Stock.StockRef.getActives(Stock.StockType.stock);
		}
		return stocks;
	}

	/**
	 * Prepares a loaded delivery: everything planned is proposed as delivered today from the only
	 * stock (if there is only one).
	 */
	protected void initializeObject(Delivery delivery) {
		// Bundle and parts are updated first; then every position gets its planned qty as
		// selectedQty.
		delivery.updateBundleAndParts();
		delivery.positions.forEach(p -> p.selectedQty = p.qty);
		delivery.date = LocalDate.now();
		// A stock already set on the delivery is kept.
		if (delivery.fromStock == null && getStocks().size() == 1) {
			delivery.fromStock = getStocks().get(0);
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(4);
		// Without stocks the cell stays empty. With exactly one stock the combo box has no empty
		// entry; with several it has one.
		Object stock = getStocks().isEmpty() ? "" : new ComboBoxFormElement<>(Delivery.$.fromStock, getStocks(), getStocks().size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
		// The time field is shown only when deliveryDateWithTime is set.
		form.line(Delivery.$.date, Boolean.TRUE.equals(Settings.get().deliveryDateWithTime) ? Delivery.$.time : "", stock, Delivery.$.note);
		form.line(new TableFormElement<>(Delivery.$.positions, new DeliveryPositionFormFactory(), true));
		return form;
	}

	private static class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {
		private final DeliveryPosition $ = DeliveryPosition.$;

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition position, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 6);
			// Only the first row shows captions.
			form.setIgnoreCaption(row > 0);
			// A bundle's quantity is shown read-only; other positions get an editable field.
			Object qty = position.isBundle ? new TextFormElement($.selectedQty) : $.selectedQty;
			TextFormElement text = new TextFormElement($.salePosition.text);
			form.line(new TextFormElement($.salePosition.article.number), text, text, new TextFormElement($.getQtyOrderedText()), new TextFormElement($.getQtyText()), qty);
			return form;
		}
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		boolean delivered = false;
		for (int i = 0; i < delivery.positions.size(); i++) {
			DeliveryPosition position = delivery.positions.get(i);
			// A quantity fails when it is missing, negative or above the planned one; with no
			// planned qty, only the first two checks apply. Example: planned 5 and 7 entered puts
			// the message on that row.
			if (position.selectedQty == null || position.selectedQty.signum() < 0 || position.qty != null && position.selectedQty.compareTo(position.qty) > 0) {
				validationMessages.add(new ValidationMessage(selectedQtyProperty(i), "Menge zwischen 0 und " + position.getQtyText()));
			} else {
				// Only valid positions count towards something being delivered.
				delivered |= position.selectedQty.signum() > 0;
			}
		}
		// When all quantities are zero, the error goes on the first row; a delivery with no
		// positions gets none.
		if (!delivered && !delivery.positions.isEmpty()) {
			validationMessages.add(new ValidationMessage(selectedQtyProperty(0), "Keine Menge geliefert"));
		}
		// A stock is required only when stocks exist.
		if (!getStocks().isEmpty()) {
			Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.fromStock);
		}
	}

	/**
	 * Builds the chain positions[index].selectedQty so that a message lands on the field of that
	 * row.
	 */
	private static Property selectedQtyProperty(int index) {
		return ChainedProperty.buildChain(List.of(Keys.getProperty(Delivery.$.positions), new Validator.IndexProperty(index), Keys.getProperty(DeliveryPosition.$.selectedQty)));
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new ProcessDeliveryTransaction(delivery));
	}

	public static class ProcessDeliveryTransaction implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		private final Delivery delivery;

		public ProcessDeliveryTransaction(Delivery delivery) {
			this.delivery = delivery;
		}

		@Override
		public Delivery execute() {
			// The rest copies the header via from, takes sale, stock and date explicitly, and
			// starts open.
			Delivery rest = new Delivery();
			rest.from(delivery);
			rest.sale = delivery.sale;
			rest.fromStock = delivery.fromStock;
			rest.date = delivery.date;
			rest.status = Delivery.DeliveryStatus.open;

			List<DeliveryPosition> delivered = new ArrayList<>();
			for (DeliveryPosition position : delivery.positions) {
				BigDecimal qty = position.selectedQty != null ? position.selectedQty : BigDecimal.ZERO;
				BigDecimal planned = position.qty != null ? position.qty : BigDecimal.ZERO;
				// Example: planned 5 and selected 3 gives a rest position of 2 and a delivered
				// position of 3. Selected 0 moves all 5 to the rest and drops the position here.
				// Selected 5 leaves no rest.
				if (planned.compareTo(qty) > 0) {
					DeliveryPosition restPosition = new DeliveryPosition();
					restPosition.delivery = rest;
					restPosition.salePosition = position.salePosition;
					restPosition.qty = planned.subtract(qty);
					rest.positions.add(restPosition);
				}
				if (qty.signum() > 0) {
					// qty is set to the delivered amount before bookOut, which books position.qty.
					position.qty = qty;
					delivered.add(position);
					bookOut(position);
				}
			}
			// Positions with nothing delivered are removed from the closed delivery.
			delivery.positions.retainAll(delivered);
			delivery.status = Delivery.DeliveryStatus.closed;
			delivery.user = LisheaneAuthentication.getUser();
			Delivery closed = new SaveOrderTransaction<Delivery, DeliveryPosition>(delivery).execute();
			// A rest delivery is saved only when something stays undelivered.
			if (!rest.positions.isEmpty()) {
				new SaveOrderTransaction<Delivery, DeliveryPosition>(rest).execute();
			}

			Sale sale = read(Sale.class, delivery.sale.id);
			// Any rest saved above is an open delivery of this sale and is counted, so it makes
			// the sale partly delivered. With no matching delivery, the sale is closed.
			boolean open = count(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open)
					.or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing)).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.draft)))) > 0;
			sale.status = open ? Sale.SaleStatus.partly : Sale.SaleStatus.closed;
			update(sale);
			// The closed delivery is read again so the result reflects what was stored.
			return read(Delivery.class, closed.id);
		}

		/**
		 * Nothing is booked without a source stock, for a bundle, or when the position has no
		 * article whose base is an article.
		 */
		private void bookOut(DeliveryPosition position) {
			// the parts of a bundle are booked, not the bundle itself
			if (delivery.fromStock == null || position.isBundle || position.getArticle() == null || position.getArticle().articleBase == null || !position.getArticle().articleBase.isArticle()) {
				return;
			}
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.sale;
			stockTrxTransaction.fromArticle = position.getArticle();
			stockTrxTransaction.fromQty = position.qty;
			stockTrxTransaction.fromStock = delivery.fromStock;
			// The sale position's specificId picks the article charge, which is set by id only.
			if (position.salePosition.specificId != null) {
				stockTrxTransaction.articleCharge = new ArticleCharge();
				stockTrxTransaction.articleCharge.id = position.salePosition.specificId;
			}
			stockTrxTransaction.salePosition = position.salePosition;
			stockTrxTransaction.execute();
		}
	}

	/**
	 * One text field per piece for the serial numbers of a position; the numbers available in
	 * stock are proposed.
	 */
	public static class SerialNumbersFormElement extends AbstractFormElement<List<String>> implements Indication {
		private final PositionBase<?, ?> position;
		private final SwitchComponent component;
		/**
		 * One input per serial number, rebuilt only when the count changes.
		 */
		private final List<Input<String>> inputs = new ArrayList<>();

		public SerialNumbersFormElement(PositionBase<?, ?> position, List<String> key) {
			super(key);
			this.position = position;
			this.component = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public IComponent getComponent() {
			return component;
		}

		@Override
		public void setValue(List<String> serialNumbers) {
			// A null list counts as no serial numbers and hides the inputs. Example: going from 3
			// numbers to 2 builds two new fields, while staying at 3 only sets the values.
			int size = serialNumbers != null ? serialNumbers.size() : 0;
			if (size != inputs.size()) {
				inputs.clear();
				for (int i = 0; i < size; i++) {
					inputs.add(Frontend.getInstance().createTextField(255, null, this::search, listener()));
				}
				component.show(size > 0 ? Frontend.getInstance().createVerticalGroup(inputs.toArray(new IComponent[size])) : null);
			}
			for (int i = 0; i < size; i++) {
				inputs.get(i).setValue(serialNumbers.get(i));
			}
		}

		/**
		 * Proposals come from availableSerialNumbers: all of them for a blank query, otherwise
		 * those containing the query, and none when the position has no list.
		 */
		private List<String> search(String query) {
			if (position.availableSerialNumbers == null) {
				return List.of();
			}
			return position.availableSerialNumbers.stream().filter(s -> StringUtils.isBlank(query) || s.contains(query)).toList();
		}

		@Override
		public List<String> getValue() {
			List<String> serialNumbers = new ArrayList<>();
			// An empty field gives "" instead of null, so the list has one entry per input.
			inputs.forEach(input -> serialNumbers.add(input.getValue() != null ? input.getValue() : ""));
			return serialNumbers;
		}

		@Override
		public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
			// Messages are shown on the whole switch component, not on a single field.
			formContent.setValidationMessages(component, validationMessages.stream().map(ValidationMessage::getFormattedText).toList());
		}
	}
}
