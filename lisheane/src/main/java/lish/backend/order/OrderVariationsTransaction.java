package lish.backend.order;

import lish.model.order.OrderBase;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Whether a stored order has a position with an article that is a variant.
 */
public class OrderVariationsTransaction implements Transaction<Boolean> {
	/**
	 * A missing stored order gives false, and positions without an article do not count as
	 * variants.
	 */
	private static final long serialVersionUID = 1L;

	private final ClassHolder<?> clazz;
	private final Integer id;

	public OrderVariationsTransaction(ClassHolder<?> clazz, Integer id) {
		this.clazz = clazz;
		this.id = id;
	}

	@Override
	public Boolean execute() {
		OrderBase<?, ?> order = (OrderBase<?, ?>) read(clazz.getClazz(), id);
		// Only the positions of the stored order are checked, not the state of an order being
		// edited.
		return order != null && order.positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().hasVariations());
	}
}
