/*
 * Dialog that moves a position into a group of the order. createObject offers the order's group
 * positions, and the form lets the user pick one or keep the new-group choice. save rearranges
 * order.positions in place, then finished asks the OrderForm to refresh its positions. When no
 * group is picked, a new group of the source's own class is created and inserted next to the
 * source.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class GroupPositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<GroupPositionEditor.GroupPositionEditModel<P>, List<P>> {

	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	private final P sourcePosition;

	public GroupPositionEditor(OrderForm<ORDER, P> orderForm, ORDER order, P sourcePosition) {
		this.orderForm = Objects.requireNonNull(orderForm);
		this.order = Objects.requireNonNull(order);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected GroupPositionEditModel<P> createObject() {
		return new GroupPositionEditModel<>(order.getPositionsWithoutTotal(), sourcePosition);
	}

	protected Form<GroupPositionEditModel<P>> createForm() {
		Form<GroupPositionEditModel<P>> form = new Form<>();
		form.line(new TextFormElement(GroupPositionEditModel.$.getSourcePosition()));

		SelectionFormElement<Object> groupSelection = new SelectionFormElement(GroupPositionEditModel.$.groupSelection, Resources.getString("GroupPositionEditor.newGroup"));
		form.line(groupSelection);
		
		form.line(new RadioButtonsFormElement(GroupPositionEditModel.$.atEnd, "atEnd"));
		return form;
	}

	@Override
	protected List<P> save(GroupPositionEditModel<P> editModel) {
		// A null selection stands for the new-group choice of the form.
		P group = editModel.groupSelection.selectedValue;
		P positionAbove;
		if (group == null) {
			// The new group is inserted relative to sourcePosition, so this must happen before the
			// source is removed further down.
			group = (P) CloneHelper.newInstance(sourcePosition.getClass());
			group.type = Position.PositionType.group;
			group.setOrder(sourcePosition.getOrder());
			Position.insertPosition(order.positions, group, sourcePosition, false);
			positionAbove = group;
		} else if (editModel.atEnd) {
			// Walks forward from the chosen group until lastInGroup holds, so the source lands
			// after the group's last member. This relies on such a position existing before the
			// list ends.
			int index = order.positions.indexOf(group);
			while (!order.lastInGroup(order.positions.get(index))) {
				index++;
			}
			positionAbove = order.positions.get(index);
		} else {
			positionAbove = group;
		}

		// Removing and then reinserting moves the source rather than duplicating it; the result is
		// the order's own list.
		Position.deletePosition(order.positions, sourcePosition);
		Position.insertPositionInGroup(order.positions, sourcePosition, positionAbove, editModel.atEnd);
		return order.positions;
	}

	@Override
	protected void finished(List<P> result) {
		orderForm.updatePositions();
	}
	
	public static class GroupPositionEditModel<T extends Position<?, ?>> {
		public static final GroupPositionEditModel<?> $ = Keys.of(GroupPositionEditModel.class);

		private final T sourcePosition;

		public GroupPositionEditModel() {
			this.sourcePosition = null;
		}

		public GroupPositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			// Nothing is preselected, so the form starts on the new-group choice.
			this.groupSelection = new Selection<>(null, positions.stream().filter(p -> p.type == Position.PositionType.group).toList());
		}

		public Object getSourcePosition() {
			// On the key object this returns the property key, which lets the form bind a
			// read-only field; otherwise it returns the actual position.
			return Keys.isKeyObject(this) ? Keys.methodOf(this, "sourcePosition") : sourcePosition;
		}

		public boolean existingGroup() {
			return groupSelection.selectedValue != null;
		}

		/**
		 * Editable only once an existing group is selected, and true by default.
		 */
		@NotEmpty
		@Enabled("existingGroup")
		public Boolean atEnd = true;

		public Selection<T> groupSelection;
	}

}
