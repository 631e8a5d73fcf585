/*
 * A generic table of the orders of one order class, identified by its keys object $ and optionally
 * restricted to one person. A single filter object is shared: the overview form edits it and
 * refreshes the table on each change. load hands the filter to OrderLoader when the class maps to
 * an OrderView.OrderType, otherwise it queries the class directly by year and person only. The
 * loaded rows are kept so that an opened order page receives them. Table actions combine the
 * subclass creators with the editor of the order class.
 */
package lish.frontend.order;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lish.LisheaneAuthentication;
import lish.backend.order.OrderLoader;
import lish.model.admin.Department;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

/**
 * The orders of one type, optionally only those of one person, filtered by year, status and
 * department. A row opens the page of its order.
 */
public class OrderTablePage<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends TablePage<OrderView> {

	/**
	 * Keys object of the order class; its runtime class is the class that is loaded, titled and
	 * matched against the order types.
	 */
	protected final O $;
	private final Person person;
	private final OrderLoader.OrderFilter filter;
	/**
	 * The rows of the last load, passed on to the order page; empty before the first load.
	 */
	private List<OrderView> orders = List.of();

	public OrderTablePage(O keys) {
		this(keys, null);
	}

	public OrderTablePage(O keys, Person person) {
		this.$ = keys;
		this.person = person;
		this.filter = person != null ? new OrderLoader.PersonOrderFilter(person) : new OrderLoader.OrderFilter();
		// The order type is only set for classes listed in OrderView.OrderType, since valueOf
		// looks it up by class.
		if (hasOrderType()) {
			filter.orderType = OrderView.OrderType.valueOf($.getClass());
		}
	}

	private boolean hasOrderType() {
		// The classes must be identical, so a subclass of a listed order class does not match.
		return List.of(OrderView.OrderType.values()).stream().anyMatch(t -> t.getClazz() == $.getClass());
	}

	@Override
	public String getTitle() {
		// A resource title for the page class wins over the name of the order class.
		String title = Resources.getStringOrNull(getClass());
		title = title != null ? title : Resources.getString($.getClass());
		return person != null ? title + " " + Rendering.render(person) : title;
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<OrderLoader.OrderFilter> form = new Form<>(true, 4, Form.DEFAULT_COLUMN_WIDTH);
		List<Object> elements = new ArrayList<>();
		elements.add(OrderLoader.OrderFilter.$.year);
		List<OrderStatus> statuses = new ArrayList<>();
		statuses.add(OrderStatus.notDone);
		// The status enum of the order class is mapped to the general OrderStatus. The choices are
		// notDone followed by one entry per enum constant, in declaration order.
		Map<? extends Enum<?>, OrderStatus> statusMap = OrderStatus.MAPS.get(Keys.getProperty($.getStatusKey()).getClazz());
		for (Object status : Keys.getProperty($.getStatusKey()).getClazz().getEnumConstants()) {
			statuses.add(statusMap.get(status));
		}
		elements.add(new ComboBoxFormElement<>(OrderLoader.OrderFilter.$.status, statuses, ""));
		if ($ instanceof Sale) {
			elements.add(OrderLoader.OrderFilter.$.saleType);
		}
		// The department choice is only offered when the user has more than one department.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			elements.add(new ComboBoxFormElement<Department>(OrderLoader.OrderFilter.$.department, LisheaneAuthentication.getDepartments(), ""));
		}
		// Pads the line to four elements to match the four columns of the form.
		while (elements.size() < 4) {
			elements.add("");
		}
		form.line(elements.toArray());
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.getNames(), OrderView.$.getZipCity());
	}

	protected Collection<Object> getAdditionalColumns() {
		List<Object> columns = new ArrayList<>();
		// Currency and value are only added for Order; subclasses may replace this list.
		if ($ instanceof Order) {
			columns.add(OrderView.$.currency);
			columns.add(OrderView.$.value);
		}
		return columns;
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(OrderView.$.number);
		columns.add(OrderView.$.date);
		columns.add(OrderView.$.status);
		// With a single person, all rows share the same names and place, so those columns are left
		// out.
		if (person == null) {
			columns.addAll(createPersonColumns());
		}
		columns.addAll(getAdditionalColumns());
		return columns.toArray();
	}

	@Override
	protected List<OrderView> load() {
		if (hasOrderType()) {
			orders = Backend.execute(new OrderLoader<O>(filter));
		} else {
			orders = loadWithoutOrderType();
		}
		return orders;
	}

	/**
	 * For order classes that the loader does not know (it needs an order type): the orders of the
	 * year and person, without status and department filter.
	 */
	private List<OrderView> loadWithoutOrderType() {
		Criteria criteria = By.all();
		if (filter.year != null) {
			// Limits the orders to the first through the last day of filter.year; without a year,
			// all orders of the class are read.
			criteria = criteria.and(By.range($.date, LocalDate.of(filter.year, 1, 1), LocalDate.of(filter.year, 12, 31)));
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<OrderBase<?, ?>> list = (List) Backend.find($.getClass(), person != null ? criteria.and(By.field($.getPerson(), person)) : criteria);
		return list.stream().map(order -> {
			OrderView view = new OrderView();
			view.id = order.id;
			view.number = order.number;
			view.date = order.date;
			view.status = order.getOrderStatus();
			view.address = order.address;
			view.note = order.note;
			return view;
		}).toList();
	}

	@Override
	public void action(OrderView orderView) {
		// Rows without a known order class are not opened. If the order can no longer be read,
		// nothing is shown.
		if (orderView.orderType != null && orderView.orderType.getClazz() != null) {
			OrderBase<?, ?> order = Backend.read(orderView.orderType.getClazz(), orderView.id);
			Page page = order != null ? order.createPage(orders) : null;
			if (page != null) {
				Frontend.show(page);
			}
		}
	}

	/**
	 * The actions for new orders of this type; none by default.
	 */
	public void addNewOrderAction(ActionGroup actions) {
		// sub classes add their creators
	}

	@Override
	public List<Action> getTableActions() {
		// An unnamed group serves only to collect the actions; its items are copied into the
		// returned list.
		ActionGroup actions = new ActionGroup(null);
		addNewOrderAction(actions);
		// The editor of the order class comes after the subclass creators and is only added if the
		// keys object provides one.
		AbstractOrderEditor<?, ?> editor = $.createEditor();
		if (editor != null) {
			actions.add(editor);
		}
		return new ArrayList<>(actions.getItems());
	}
}
