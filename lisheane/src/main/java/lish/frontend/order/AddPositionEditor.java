/*
 * Inserts a new position into an order next to the source position. `createObject` builds an edit
 * model with the allowed position types, before/after and the order's positions without the total
 * line, with the source position preselected. `save` creates a position of the source's concrete
 * class, sets its type and order, and gives article positions the order's default VAT percent. It
 * then inserts the position into `order.positions` in place. `finished` tells the `OrderForm` to
 * refresh its positions, because the order's own list was changed rather than a copy.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;

public class AddPositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<AddPositionEditor.AddPositionEditModel<P>, List<P>> {

	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	private final P sourcePosition;

	public AddPositionEditor(OrderForm<ORDER, P> orderForm, ORDER order, P sourcePosition) {
		this.orderForm = Objects.requireNonNull(orderForm);
		this.order = Objects.requireNonNull(order);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected AddPositionEditModel<P> createObject() {
		return new AddPositionEditModel<P>(order.getPositionsWithoutTotal(), sourcePosition);
	}
	
	@Override
	protected Form<AddPositionEditModel<P>> createForm() {
		Form<AddPositionEditModel<P>> form = new Form<>();
		form.line(AddPositionEditModel.$.positionTypeSelection);
		form.line(new RadioButtonsFormElement(AddPositionEditModel.$.afterPosition,"afterPosition"));
		form.line(AddPositionEditModel.$.positionSelection);
		return form;
	}
	
	@Override
	protected List<P> save(AddPositionEditModel<P> addPosition) {
		// Using the source position's runtime class keeps the new position the same concrete
		// subtype as the others in the order.
		P newPosition = (P) CloneHelper.newInstance(sourcePosition.getClass());

		newPosition.type = addPosition.positionTypeSelection.selectedValue;
		newPosition.setOrder(order);
		
		// Returned articles get the default VAT rate as well; group and text positions get none.
		if (newPosition.type == Position.PositionType.article || newPosition.type == Position.PositionType.articleReturned) {
			newPosition.vatPercent = order.getDefaultVatPercent();
		}
		
		// When `afterPosition` is true the new position goes after the source, otherwise before
		// it.
		Position.insertPosition(order.positions, newPosition, sourcePosition, addPosition.afterPosition);
		return order.positions;
	}
	
	@Override
	protected void finished(List<P> result) {
		orderForm.updatePositions();
	}

	public static class AddPositionEditModel<T extends Position<?, ?>> {

		public static final AddPositionEditModel<?> $ = Keys.of(AddPositionEditModel.class);

		@NotEmpty
		public Selection<Position.PositionType> positionTypeSelection;

		/**
		 * The target list is editable only when there is more than one position to choose from.
		 */
		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;

		public AddPositionEditModel() {
			// for Keys
		}

		public AddPositionEditModel(List<T> positions, T selectedPosition) {
			super();

			List<Position.PositionType> positionTypes;
			// A group can be added only next to a non-group position. With a group as source, just
			// article and text are offered. Article is preselected in both cases.
			if (!selectedPosition.group()) {
				positionTypes = List.of(Position.PositionType.article, Position.PositionType.group, Position.PositionType.text);
			} else {
				positionTypes = List.of(Position.PositionType.article, Position.PositionType.text);
			}
			this.positionTypeSelection = new Selection<>(Position.PositionType.article, positionTypes);

			// The source position is the preselected target.
			this.positionSelection = new Selection<>(selectedPosition, positions);

		}

		/**
		 * Defaults to inserting after the target.
		 */
		@NotEmpty
		public Boolean afterPosition = true;

		public boolean moreThanOnePosition() {
			return positionSelection.values.size() > 1;
		}

	}
}
