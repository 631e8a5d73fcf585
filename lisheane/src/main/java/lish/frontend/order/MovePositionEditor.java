/*
 * Dialog that moves a position next to another position of the same order. createObject builds the
 * list of candidate targets, and the form shows the source, the after flag and the target. save
 * hands these to Position.movePosition on order.positions, and finished refreshes the OrderForm.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;

public class MovePositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<MovePositionEditor.MovePositionEditModel<P>, List<P>> {

	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	private final P sourcePosition;

	public MovePositionEditor(OrderForm<ORDER, P> orderForm, ORDER order, P sourcePosition) {
		this.orderForm = Objects.requireNonNull(orderForm);
		this.order = Objects.requireNonNull(order);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected MovePositionEditModel<P> createObject() {
		return new MovePositionEditModel<>(order.getPositionsWithoutTotal(), sourcePosition);
	}

	protected Form<MovePositionEditModel<P>> createForm() {
		Form<MovePositionEditModel<P>> form = new Form<>();
		form.line(new TextFormElement(MovePositionEditModel.$.getSourcePosition()));
		form.line(new RadioButtonsFormElement(MovePositionEditModel.$.after, "MovePositionEditModel.after"));
		form.line(MovePositionEditModel.$.positionSelection);
		return form;
	}

	@Override
	protected List<P> save(MovePositionEditModel<P> editModel) {
		// The order's list is changed in place and returned as the editor's result.
		Position.movePosition(order.positions, sourcePosition, editModel.positionSelection.selectedValue, editModel.after);
		return order.positions;
	}

	@Override
	protected void finished(List<P> result) {
		orderForm.updatePositions();
	}
	
	public static class MovePositionEditModel<T extends Position<?, ?>> {
		public static final MovePositionEditModel<?> $ = Keys.of(MovePositionEditModel.class);

		private final T sourcePosition;

		/**
		 * Used only to build the key object $.
		 */
		public MovePositionEditModel() {
			this.sourcePosition = null;
		}

		public MovePositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			
			// Total modifications and article parts cannot be targets, and a group may only move
			// next to top-level positions. The source starts selected. sourcePosition.type is read
			// here, so the source must not be null.
			Stream<T> positionStream = positions.stream().filter(p -> !p.type.isTotalModification() && p.type != Position.PositionType.articlePart);
			if (sourcePosition.type == Position.PositionType.group) {
				positionStream = positionStream.filter(p -> p.topLevel());
			}
			positionSelection = new Selection<>(sourcePosition, positionStream.toList());
		}

		public Object getSourcePosition() {
			return Keys.isKeyObject(this) ? Keys.methodOf(this, "sourcePosition") : sourcePosition;
		}

		/**
		 * Passed to Position.movePosition as its last argument; true by default.
		 */
		@NotEmpty
		public Boolean after = true;

		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;

		/**
		 * The target choice is enabled only when more than one candidate exists.
		 */
		public boolean moreThanOnePosition() {
			return positionSelection.values.size() > 1;
		}

	}

}
