/*
 * Lays out an order as subject texts, a position options row, a positions table and reduction and
 * total tables, in editable or read-only mode depending on `editable`. In editable mode,
 * dependencies on the positions recompute reductions, totals and hasMoreThanOneVat, and a change
 * of hasMoreThanOneVat rebuilds the positions table. Two nested dialogs work on copies and write
 * back into the form's order: OrderOptionEditor handles tariff, currency, VAT and rounding, and
 * OrderTextsEditor handles the subject, header and footer. AddPositionAction appends a typed
 * position and refreshes the table. Subclasses adjust the layout and behaviour through the
 * protected hook methods.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.minimalj.frontend.form.element.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatValue;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OrderForm<ORDER extends Order<ORDER,POS>, POS extends Position<POS, ORDER>> extends OrderBaseForm<ORDER, POS> {

	// Elements
	protected TableFormElement<POS> positionsFormElement;
	private TextFormElement currencyTextFormElement;
	private TableFormElement<Order.OrderTotalLine> totalsFormElement;
	private TableFormElement<Order.OrderTotalLine> reductionsFormElement;

	public OrderForm(ORDER keys, boolean editable) {
		super(keys, editable);
	}
	
	@Override
	protected void buildGroupSubject() {
		group("subject");

		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		
		// The supplier reads the form's current order each time the dialog opens or saves, not the
		// order present while building.
		ActionFormElement orderTextsFormElement = new ActionFormElement(new OrderTextsEditor(() -> order));
		
		line($.ourReference, $.yourReference, orderTextsFormElement, "", noteFormElement, noteFormElement);
	}

	protected boolean isDirect() {
		return false;
	}

	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected void buildGroupPositionOptions() {
		group("positions");

		currencyTextFormElement = new TextFormElement($.getCurrencyText());
		// Captions are suppressed only for this padded row and restored right after it.
		setIgnoreCaption(true);
		if (editable && showPositionOptions()) {
			// Both variants fill twelve cells: eight blanks, three currency cells and the option
			// button here, or nine blanks and three currency cells, so the currency text ends at
			// the same right edge.
			line("", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement, new ActionFormElement(new OrderOptionEditor()));
		} else {
			line("", "", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement);
		}
		setIgnoreCaption(false);
	}
	
	protected boolean isGroupPositionsEditable() {
		return editable;
	}

	@Override
	protected void buildGroupPositions() {
		// The editable table gets the add-position actions, while the read-only table gets a
		// factory that may render links.
		if (isGroupPositionsEditable()) {
			List<Action> formActions = createPositionsActions();
			PositionFormFactory<ORDER, POS> positionFormFactory = new PositionFormFactory<>(this, $.getPositionKeys(), isDirect(), formActions);
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, true);
			line(positionsFormElement);

			addDependency($.positions, $.getReductionLines());
			addDependency($.positions, $.getTotalLines());

			// Two-step chain: a positions change recomputes hasMoreThanOneVat, and a change of
			// that flag rebuilds the positions table via updatePositions.
			addDependency($.positions, (positions, order) -> order.calcHasMoreThanOneVat(), $.hasMoreThanOneVat);
			addDependency($.hasMoreThanOneVat, (hasMoreThanOneVat, order) -> { updatePositions(); return order.positions; }, $.positions);
		} else {
			ReadOnlyPositionFormFactory<ORDER, POS> positionFormFactory = new ReadOnlyPositionFormFactory<>(this, $.getPositionKeys(), isDirect(), createLinks());
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, false);
			line(positionsFormElement);
		}
	}

	protected List<Action> createPositionsActions() {
		return List.of(new AddPositionAction(Position.PositionType.article));
	}

	@Override
	protected void buildTotals() {
		// The assignments keep references so that updateReductions and updateTotals can refresh
		// these tables later.
		line(reductionsFormElement = createTotalLine($.getReductionLines()));
		line(totalsFormElement = createTotalLine($.getTotalLines()));
	}

	protected TableFormElement<Order.OrderTotalLine> createTotalLine(List<Order.OrderTotalLine> key) {
		return new TableFormElement<>(key, new TotalLineFormFactory(this, order, $.getPositionKeys()), totalLinesEditable());
	}

	protected boolean createLinks() {
		return true;
	}

	protected boolean totalLinesEditable() {
		return editable;
	}

	protected void updatePositions() {
		// The cache is cleared so row forms are recreated rather than reused, and the change is
		// fired so listeners of the positions property run again.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(order.positions);
	}

	protected void updateReductions() {
		reductionsFormElement.setValue(order.getReductionLines());
	}

	protected void updateTotals() {
		totalsFormElement.setValue(order.getTotalLines());
	}

	public class OrderOptionEditor extends Editor.SimpleEditor<ORDER> {

		@Override
		public String getTitle() {
			return Resources.getString("OrderOptionEditor.title");
		}

		@Override
		protected ORDER createObject() {
			// Works on a clone, so cancelling the dialog leaves the form's order untouched.
			return CloneHelper.clone(order);
		}

		@Override
		protected Form<ORDER> createForm() {
			LisheaneForm<ORDER> form = new LisheaneForm<>(2);

			boolean saleOrOffer = order instanceof Sale || order instanceof Offer;
			if (saleOrOffer) {
				form.line(new LisheaneForm.LisheaneCodeFormElement<>($.tariff, Resources.getString("Tariff.nullValue")));
			}
			
			// The currency can only be changed on unsaved or draft orders; otherwise it is shown
			// as plain text.
			boolean currencyChangeable = order.id == null || order.getOrderStatus() == OrderStatus.draft;
			form.line(currencyChangeable ? new CurrencyFormElement($.currency) : new TextFormElement($.currency));

			if (order.showVat()) {
				form.group("vat");
				form.line($.pricesInclVat, $.vatYear);
				// Sales, offers and invoices choose from the SALE specialities, and all other
				// orders from PURCHASE.
				ComboBoxFormElement<VatSpeciality> vatSpeciality = new ComboBoxFormElement<>($.vatSpeciality, saleOrOffer || order instanceof Invoice ? VatSpeciality.SALE : VatSpeciality.PURCHASE);
				form.line(vatSpeciality, $.vatPercent);

				// A null or opted speciality clears vatPercent, a zero-VAT speciality sets it to
				// 0, and any other speciality keeps the order's current percentage.
				Form.PropertyUpdater<VatSpeciality, BigDecimal, ORDER> vatPercentUpdater = (speciality, order) -> {
					if (speciality != null && speciality != VatSpeciality.opted) {
						return speciality.vatZero() ? BigDecimal.ZERO : order.vatPercent;
					} else {
						return null;
					}
				};
				form.addDependency($.vatSpeciality, vatPercentUpdater, $.vatPercent);
			}

			form.group("calculation");
			form.line(Form.noNull($.centRounding), Form.noNull($.rounding));
			return form;
		}

		@Override
		protected void validate(ORDER order, List<ValidationMessage> validationMessages) {
			if (order.vatYear != null) {
				// Accepts VAT years from ten years back to one year ahead: a difference of -10 or
				// 1 passes, while -11 or 2 is reported as invalid.
				int diffYear = order.vatYear - Year.now().getValue();
				if (diffYear < -10 || diffYear > 1) {
					validationMessages.add(Validation.createInvalidValidationMessage($.vatYear));
				}
			}
			VatValue.validateVatPercent(order, $.vatPercent, validationMessages);
		}

		@Override
		protected ORDER save(ORDER changedOrder) {
			// When the tariff (compared by id) or the currency changes, each position with an
			// article is repriced for its quantity under the changed order's settings; the
			// currency text is refreshed either way.
			if (!EqualsHelper.equalsById(changedOrder.tariff, order.tariff) || !StringUtils.equals(changedOrder.currency, order.currency)) {
				for (POS position : order.positions) {
					if (position.article != null) {
						position.price = position.article.getPrice(position.qty, changedOrder);
					}
				}
				currencyTextFormElement.setValue(changedOrder.getCurrencyText());

			} else if (changedOrder.pricesInclVat != order.pricesInclVat || !Objects.equals(changedOrder.vatYear, order.vatYear)) {
				currencyTextFormElement.setValue(changedOrder.getCurrencyText());
			}

			// Only these eight fields are copied into the live order, and that same instance is
			// returned rather than the clone.
			order.tariff = changedOrder.tariff;
			order.currency = changedOrder.currency;
			order.pricesInclVat = changedOrder.pricesInclVat;
			order.vatPercent = changedOrder.vatPercent;
			order.vatYear = changedOrder.vatYear;
			order.vatSpeciality = changedOrder.vatSpeciality;
			order.centRounding = changedOrder.centRounding;
			order.rounding = changedOrder.rounding;
			return order;
		}

		@Override
		protected void finished(ORDER order) {
			// Rebuilding the positions table fires a change, which recalculates reductions and
			// totals with the new settings.
			updatePositions();
		}
	}
	
	public static class OrderTextsEditor extends Editor.SimpleEditor<OrderBase.OrderTexts> {
		private final Supplier<OrderBase.OrderWithTexts> order;
		
		public OrderTextsEditor(Supplier<OrderBase.OrderWithTexts> order) {
			this.order = order;
		}
		@Override
		public String getTitle() {
			return Resources.getString("OrderTextsEditor.title");
		}

		@Override
		protected OrderBase.OrderTexts createObject() {
			return CloneHelper.clone(order.get().getOrderTexts());
		}

		@Override
		protected Form<OrderBase.OrderTexts> createForm() {
			LisheaneForm<OrderBase.OrderTexts> form = new LisheaneForm<>(2);
			form.group("header");
			form.line(OrderBase.OrderTexts.$.subject, "");
			form.line(OrderBase.OrderTexts.$.header);
			form.group("footer");
			form.line(OrderBase.OrderTexts.$.footer);
			return form;
		}

		@Override
		protected OrderBase.OrderTexts save(OrderBase.OrderTexts orderTexts) {
			// The edited values are copied into the order's existing texts object, so the order
			// keeps the same instance.
			CloneHelper.deepCopy(orderTexts, order.get().getOrderTexts());
			return orderTexts;
		}
	}

	@SuppressWarnings("unchecked")
	protected class AddPositionAction extends Action {

		private final Position.PositionType type;

		public AddPositionAction(Position.PositionType type) {
			// A type is mandatory, because both the resource name and the new position depend on
			// it.
			this.type = Objects.requireNonNull(type);
		}

		@Override
		protected String getResourceName() {
			return Resources.getString("AddPositionAction." + type.name());
		}

		@Override
		protected Object[] getNameArguments() {
			return new Object[] { EnumUtils.getText(type) };
		}

		@Override
		public void run() {
			POS newPosition = createPosition();
			newPosition.setOrder(order);
			newPosition.type = type;
			newPosition.vatPercent = order.getDefaultVatPercent();
			List<POS> positions = order.positions;
			// Position.addPosition handles inserting the new position into the order's list before
			// the table is refreshed.
			Position.addPosition(positions, newPosition);

			updatePositions();
		}

		protected final POS createPosition() {
			// The concrete position class comes from the position key template, so subclasses get
			// their own position type.
			POS position = (POS) CloneHelper.newInstance($.getPositionKeys().getClass());
			position.setOrder(order);
			return position;
		}
	}

}
