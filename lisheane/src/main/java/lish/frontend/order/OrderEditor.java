/*
 * Edits one concrete kind of order, with `$` and `position$` serving as key templates whose
 * classes also decide which orders are accepted and which instances get created. createObject
 * either clones a saved selected order, reuses an unsaved one, or builds a fresh one, and every
 * path runs initializeObject to fill the edit-only fields and guarantee at least one position.
 * Validation chains the superclass check with validateOrder, whose status, person, address and
 * business-year parts subclasses can override or reuse. StockAvailableTransaction sums stock
 * quantities with SQL on a LisheaneRepository and by streaming loaded entities on any other
 * repository.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public abstract class OrderEditor<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends AbstractOrderEditor<ORDER, POS> {

	/**
	 * accept returns false for any status outside this set, so orders in other states are not
	 * offered to this editor.
	 */
	private static Set<OrderStatus> EDITABLE_ORDER_STATUS = Set.of(OrderStatus.draft, OrderStatus.sent, OrderStatus.open, OrderStatus.partly, OrderStatus.processing);

	public static final int COLUMN_WIDTH = 40;
	
	/**
	 * Template whose runtime class and property keys are used; it is never the object being
	 * edited.
	 */
	private final ORDER $;
	private final POS position$;

	public OrderEditor(ORDER keys, POS positionKeys) {
		this.$ = keys;
		this.position$ = positionKeys;
	}


	@Override
	protected Object[] getNameArguments() {
		return new Object[] { Resources.getString($.getClass()) };
	}
	
	@Override
	protected boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		// A null status is rejected first; the class test passes for the template's own class and
		// any subclass of it.
		return status != null && $.getClass().isAssignableFrom(clazz) && EDITABLE_ORDER_STATUS.contains(status);
	}

	/**
	 * Fails only when the setting requires an article on sale positions and no active article
	 * exists; the message then tells apart "articles exist but all are inactive" from "no articles
	 * at all".
	 */
	public static boolean assertArticleAvailable() {
		if (Settings.get().salePositionArticleNotEmpty && Backend.count(Article.class, Article.$.active()) == 0) {
			long countIncludingInactive = Backend.count(Article.class, By.all());
			if (countIncludingInactive > 0) {
				Frontend.showMessage(Resources.getString("OrderEditor.noActiveArticles"));
			} else {
				Frontend.showMessage(Resources.getString("OrderEditor.noArticles"));
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected ORDER getObject() {
		return super.getObject();
	}

	@Override
	protected Form<ORDER> createForm() {
		return new OrderForm<ORDER, POS>($, true);
	}

	@Override
	public int getMinWidth() {
		return 1600;
	}

	@Override
	public int getHeight() {
		return 900;
	}
	
	protected final List<POS> getPositions() {
		return getObject().positions;
	}

	@Comment("Menge eines Artikels im Lager. Falls subtractReserved wird die auf Aufträgen reservierte Menge subtrahiert")
	public record StockAvailableTransaction(Position.PositionArticle article, Stock.StockRef stock, boolean subtractReserved) implements Transaction<BigDecimal> {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts from the summed StockQty quantity of the article, restricted to one stock when a
		 * stock is given, and optionally subtracts open reservations.
		 */
		@Override
		public BigDecimal execute() {
			BigDecimal inStock;

			// On a LisheaneRepository the sum runs in the database, with table and column names
			// resolved by `$(...)`; otherwise every StockQty row of the article is loaded and
			// summed in memory.
			if (repository() instanceof LisheaneRepository sqlRepository) {
				String query = "SELECT SUM(sq." + $(StockQty.$.qty) + ") FROM " + $(StockQty.class) + " sq";
				String articleWhereClause = " sq." + $(StockQty.$.article) + " = ?";
				if (stock != null) {
					// The join matches the stock quantity's Stock row to the referenced stock id,
					// which is bound as the first parameter before the article id.
					query = query + ", " + $(Stock.class) + " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND s." + $(Stock.$.stock) + " = ? AND" + articleWhereClause;
					inStock = sqlRepository.sum(query, stock.id, article.id);
				} else {
					query = query + " WHERE" + articleWhereClause;
					inStock = sqlRepository.sum(query, article.id);
				}
			} else {
				Stream<StockQty> stockQtys = repository().find(StockQty.class, By.field(StockQty.$.article, article)).stream();
				if (stock != null) {
					// The in-memory path drops rows that have no stock or whose stock reference
					// has no stock, so those never count for a specific stock.
					stockQtys = stockQtys.filter(sq -> sq.stock != null && sq.stock.getStock() != null && stock.id.equals(sq.stock.getStock().id));
				}
				inStock = LisheaneRepository.sum(stockQtys, sq -> sq.qty);
			}
	
			// Reserved means the summed qty of sale positions for this article whose sale is open;
			// with 10 in stock and open positions of 2 and 1, the result is 7.
			if (subtractReserved) {
				BigDecimal reservedQty = null;
				if (repository() instanceof LisheaneRepository sqlRepository) {
					String query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.article) + " = ? AND sp."
							+ $(SalePosition.$.sale) + " = s.id AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);
					reservedQty = sqlRepository.sum(query, article.id);
				} else {
					List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, article));
					reservedQty = LisheaneRepository.sum(salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open), sp -> sp.qty);
				}
				return inStock.subtract(reservedQty);
			}

			return inStock;
		}

		public StockAvailableTransaction(Position.PositionArticle article, Order<?, ?> order) {
			// Only a Sale with a delivery supplies its delivery stock; every other order counts
			// the article across all stocks, always subtracting reservations.
			this(article, order instanceof Sale sale && sale.delivery != null ? sale.delivery.fromStock : null, true);
		}
	}

	@Override
	final protected ORDER createObject() {
		Object selectedOrder = getSelectedOrder();
		// A selected order is used only if it is the template's class or a subclass; anything else
		// leads to a brand-new order.
		if (selectedOrder != null && $.getClass().isAssignableFrom(selectedOrder.getClass())) {
			@SuppressWarnings("unchecked")
			ORDER order = (ORDER) selectedOrder;
			// Saved orders are cloned so edits stay off the selected instance, and are initialized
			// as not new, which keeps their value and address; unsaved orders are edited in place
			// as new.
			if (order.id != null) {
				// if order has been changed in the meantime ...? 
				order = CloneHelper.clone(order);
				initializeObject(order, false);
			} else {
				initializeObject(order, true);
			}
			return order;
		} else {
			@SuppressWarnings("unchecked")
			ORDER order = (ORDER) CloneHelper.newInstance($.getClass());
			order.init();
			initializeObject(order, true);
			return order;
		}
	}

	protected void initializeObject(ORDER order, boolean isNew) {
		// Keeps the status as it was when editing began.
		order.oldStatus = order.getOrderStatus();

		if (isNew) {
			order.value = BigDecimal.ZERO;
		}

		order.vatYear = Vat.guessVatYear(order);
		// Orders without VAT get a zero percentage regardless of what was stored.
		if (!VatMethod.hasVat(order)) {
			order.vatPercent = BigDecimal.ZERO;
		}

		order.hasMoreThanOneVat = order.calcHasMoreThanOneVat();

		for (POS position : order.positions) {
			// qtyBeforeEdit holds each position's quantity as loaded, before availability is
			// recomputed.
			position.qtyBeforeEdit = position.qty;
			position.updateQtyAvailable();
		}

		// Only new orders take their address line from the person; saved orders keep the address
		// they have.
		if (isNew && order.getPerson() != null) {
			order.address = order.getPerson().address.toLine();			
		}

		// Unlike the address, the send address is recomputed from the person for new and saved
		// orders alike.
		order.sendAddress = order.sendAddress(order.getPerson());

		// An empty order gets one article position numbered 1 with the order's default VAT;
		// existing positions are sorted by their natural order instead.
		if (order.positions.isEmpty()) {
			@SuppressWarnings("unchecked")
			POS position = (POS) CloneHelper.newInstance(position$.getClass());
			position.setOrder(order);
			position.pos = 1;
			position.type = Position.PositionType.article;
			position.vatPercent = order.getDefaultVatPercent();
			order.positions.add(position);
		} else {
			Collections.sort(order.positions);
		}

		order.relatedOrders = null;
	}

	/**
	 * Recomputes availability on every position, then notifies the editor so the form reflects the
	 * new values.
	 */
	protected void updateQtyAvailable() {
		getObject().positions.forEach(POS::updateQtyAvailable);
		objectChanged();
	}
	
	@Override
	final protected void validate(ORDER object, List<ValidationMessage> validationMessages) {
		super.validate(object, validationMessages);
		validateOrder(object, validationMessages);
	}

	protected void validateOrder(ORDER object, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getOrderStatus());
		
		validatePersonNotEmpty(object, validationMessages);
		validateAddressNotEmpty(object, $.address, validationMessages);
		
		validateDate(object, validationMessages);
	}

	protected final void validatePersonNotEmpty(ORDER order, List<ValidationMessage> validationMessages) {
		if (order.getPerson() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage($.getPerson()));
		}
	}
	
	/**
	 * The key is a property path read via Keys; a null line adds no message, and only a non-null
	 * line that parses to an empty Address does.
	 */
	protected final void validateAddressNotEmpty(ORDER object, String key, List<ValidationMessage> validationMessages) {
		String line = (String) Keys.getProperty(key).getValue(object);
		if (line != null) {
			Address address = Address.of(line);
			if (address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(key));
			}
		}
	}
	
	protected void validateDate(ORDER order, List<ValidationMessage> validationMessages) {
		// Rejects a date outside an open business year, so no order can be placed into a closed
		// year.
		if (!BusinessYear.openAt(order.date)) {
			validationMessages.add(new ValidationMessage($.date, "Datum nicht mehr möglich (Geschäftsjahr abgeschlossen)"));
		}
	}
}
