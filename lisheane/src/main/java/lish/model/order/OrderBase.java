/*
 * Shared base for the order kinds, each of which supplies its own keys, status, person, editor and
 * page. A new order is filled by init or copied from another one by from. Once it is saved, its id
 * switches several methods from in-memory checks to backend lookups, and their answers are cached
 * in transient fields. The nested actions work on the order selected in an order page: they show
 * it as a PDF, open its person, or delete a draft through DeleteOrderTransaction, which removes
 * dependent deliveries or intakes first.
 */
package lish.model.order;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.filechooser.FileSystemView;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.backend.order.OrderVariationsTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.Numbering;
import lish.model.common.TextTemplate;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.OrderPdfGenerator;
import lish.report.OrderPdfPage;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class OrderBase<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends DboBase {

	/**
	 * Placeholder number that an order keeps until init draws a real one from the numbering
	 * backend; the invoice and bill refs in OrderRef start from it too.
	 */
	public static final String NUMBER_UNSET = "UNSET";

    public Integer id;
    @Size(32)
    @Searched
    @NotEmpty
    @Width(value = 70, maxWidth = 70)
    public String number = NUMBER_UNSET;
    public List<P> positions = new ArrayList<>();
    @NotEmpty
    public LocalDate date;
    @Size(1023)
    @Searched
    public String address;
    @Size(255)
    public String email;
    @Size(1023)
    @Searched
    public String note;
    @NotEmpty
    public Department department;

    public transient OrderStatus oldStatus;
    public transient Boolean sendMail;
    public transient ArrayList<OrderView> relatedOrders;

    /**
     * Cache for hasVariations on saved orders; null means the backend has not been asked yet.
     */
    private transient Boolean hasVariations;
    
    public abstract O getKeys();

    public abstract P getPositionKeys();
    
    public abstract Object getStatusKey();

    public abstract OrderStatus getOrderStatus();

    public abstract void setOrderStatus(OrderStatus status);

    public abstract PersonView getPerson();
    
    public abstract void setPerson(PersonView person);

    public abstract Criteria getPersonCriteria();
    
	/**
	 * Prepares a new order with today's date, the next number for this class's numbering type and
	 * the logged-in user's department. For orders with texts it copies header and footer from the
	 * first active text template whose order type matches this class and whose language equals the
	 * configured language. The subject is left as it is, and nothing changes when no template
	 * matches.
	 */
	public void init() {
        date = LocalDate.now();
        number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.valueOf(getClass())), true);
        department = LisheaneAuthentication.getDepartment();
        
        if (this instanceof OrderWithTexts o) {
	        OrderView.OrderType orderType = OrderView.OrderType.valueOf(getClass());
			Optional<TextTemplate> textTemplate = Codes.get(TextTemplate.class).stream().filter(t -> t.isActive() && t.orderType == orderType && StringUtils.equals(t.language, Settings.get().language)).findFirst();
			textTemplate.ifPresent(t -> {
				o.getOrderTexts().header = t.header;
				o.getOrderTexts().footer = t.footer;
			});
        }
	}

	/**
	 * Copies department, person, address, note and email from an order of any kind; number, date,
	 * positions and status are not taken over.
	 */
	public void from(OrderBase<?, ?> order) {
		this.department = order.department;
		this.setPerson(order.getPerson());
		this.address = order.address;
		this.note = order.note;
		this.email = order.email;
	}
	
	/**
	 * Adds the editor as an action only when the subclass provides one.
	 */
	public void getActions(ActionGroup actions) {
		AbstractOrderEditor editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}

	public void getDetailActions(ActionGroup actions) {
		// sub classes may override
	}

	/**
	 * selectionChanged must come before isEnabled so the editor judges enablement for this order.
	 * Returns false without running anything when there is no editor or it is disabled; otherwise
	 * goBack becomes the editor's finished listener.
	 */
	public final boolean showEditor(Consumer<O> goBack) {
		AbstractOrderEditor editor = createEditor();
		if (editor != null) {
			editor.selectionChanged(this);
			if (editor.isEnabled()) {
				editor.setFinishedListener(goBack);
				editor.run();
				return true;
			}
		}
		return false;
	}
	
	public abstract AbstractOrderEditor createEditor();
	
	public abstract OrderBasePage<O, P> createPage(List<OrderView> relatedOrders);

	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// override in subclasses
	}
	
	/**
	 * On a key object this returns the property key instead of data. Otherwise the list is loaded
	 * once through loadRelatedOrders and kept. It is sorted by date ascending and then reversed,
	 * so orders from days 1, 5 and 2 end up as 5, 2, 1, newest first. Assigning a list to
	 * relatedOrders, as the delete action does, prevents any reload.
	 */
	public List<OrderView> getRelatedOrders() {
		if (Keys.isKeyObject(this)) {
			return (List<OrderView>) Keys.methodOf(this, "relatedOrders");
		}
		if (relatedOrders == null) {
			relatedOrders = new ArrayList<>();
			loadRelatedOrders(relatedOrders);
			relatedOrders.sort(Comparator.comparing(o -> o.date));
			Collections.reverse(relatedOrders);
		}
		return relatedOrders;
	}

	/**
	 * Key objects get a property key for addressDisplay; real orders return the stored address
	 * text.
	 */
	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "addressDisplay", address);
		}
		return address;
	}
	
    /**
     * Converts a full person to a PersonView before handing it to the abstract setter.
     */
    public void setPerson(Person person) {
		setPerson(ViewUtils.view(person, new PersonView()));
	}

    /**
     * True for an order that is not yet saved (no id) or is still in draft status.
     */
    public boolean isNewOrDraft() {
    	return id == null || getOrderStatus() == OrderStatus.draft;
    }
    
	/**
	 * Tells whether a position starts a run of positions that share a group value. Throws
	 * IllegalArgumentException when the position is not in this order; the first position always
	 * starts a group.
	 */
	public boolean isFirstPositionOfGroup(P position, Function<P, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) throw new IllegalArgumentException();
		if (index == 0) return true;
		P previousPosition = positions.get(index - 1);
		Object groupingValue = groupFunction.apply(position);
		Object previousGroupingValue = groupFunction.apply(previousPosition);
		return groupingValue != previousGroupingValue;
	}

	/**
	 * Mirror of isFirstPositionOfGroup that looks at the following position; the last position
	 * always ends a group.
	 */
	public boolean isLastPositionOfGroup(P position, Function<P, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) throw new IllegalArgumentException();
		if (index == positions.size() - 1) return true;
		P nextPosition = positions.get(index + 1);
		Object groupingValue = groupFunction.apply(position);
		Object nextGroupingValue = groupFunction.apply(nextPosition);
		return groupingValue != nextGroupingValue;
	}

	/**
	 * A saved order asks the backend once and caches the answer. An unsaved one checks whether the
	 * article of any position has variations; positions without an article are ignored and nothing
	 * is cached.
	 */
	public boolean hasVariations() {
		if (id != null) {
			if (hasVariations == null) {
				hasVariations = Backend.execute(new OrderVariationsTransaction(new ClassHolder<>(getClass()), id));
			}
			return hasVariations;
		} else {
			return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().hasVariations());
		}
	}

	public boolean hasCharges() {
		return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().articleBase.hasCharges());
	}

	/**
	 * Sums the amounts of account transactions booked on this order's id with the given type; the
	 * second overload accepts either of two types.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type) {
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.order, id).and(By.field(AccountTrx.$.type, type)));
	}

	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type, AccountTrx.AccountTrxType type2) {
		Criteria typeCriteria = By.field(AccountTrx.$.type, type).or(By.field(AccountTrx.$.type, type2));
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.order, id).and(typeCriteria));
	}

	public static class OrderTexts {
		public static final OrderTexts $ = Keys.of(OrderTexts.class);

	    @Size(32)
	    public String subject;
	    @Size(1023)
	    public String header;
	    @Size(1023)
	    public String footer;
	}
	
	/**
	 * Marks order kinds that carry subject, header and footer texts; init fills in header and
	 * footer for them.
	 */
	public interface OrderWithTexts<O extends OrderBase<?, ?>> {
		public OrderTexts getOrderTexts();
	}

	public static class OrderPdfAction extends OrderBasePage.OrderAction {
		public final Page mainPage;
		
		public OrderPdfAction(Page mainPage) {
			this.mainPage = mainPage;
		}

		@Override
		public void run() {
			show(getSelectedObject(), mainPage);
		}

		public static void show(OrderBase<?, ?> order) { 			
			show(order, null);
		}
		
		/**
		 * In the Swing frontend the PDF is written to the user's default directory as localized
		 * class name, underscore, number and .pdf, replacing any file of that name, and is then
		 * opened in the desktop viewer. A failure to write or open it is shown as an error. Other
		 * frontends show the PDF as a page, as a detail of mainPage when one is given.
		 */
		public static void show(OrderBase<?, ?> order, Page mainPage) { 			
			if (Frontend.getInstance() instanceof SwingFrontend) {
				byte[] fileContent = new OrderPdfGenerator().print(order);
    			try {
    				String fileName = Resources.getString(order.getClass()) + "_" + order.number + ".pdf";
    				File file = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + File.separator + fileName);
					Files.write(file.toPath(), fileContent);
	    			Desktop.getDesktop().open(file);
				} catch (IOException e) {
					Frontend.showError(e.getLocalizedMessage());
				}
			} else {
				if (mainPage != null) {
					Frontend.showDetail(mainPage, new OrderPdfPage(order), true);
				} else {
					Frontend.show(new OrderPdfPage(order));
				}
			}
		}

		@Override
		public boolean accept(OrderStatus status) {
			return true;
		}
	}

	public static class OrderPersonAction extends OrderBasePage.OrderAction {
		private final OrderBase<?, ?> order;
		
		
		public OrderPersonAction(OrderBase<?, ?> order) {
			this.order = order;
		}

		/**
		 * Fills the action's name with the role of the order's person: Customer for the sale-side
		 * kinds, Supplier for purchase, intake and bill, and Person for any other kind.
		 */
		@Override
		protected Object[] getNameArguments() {
			if (order instanceof Sale || order instanceof Delivery || order instanceof Invoice || order instanceof Offer || order instanceof Reminder) {
				return new Object[] { Resources.getString("Customer") };
			} else if (order instanceof Purchase || order instanceof Intake || order instanceof Bill) {
				return new Object[] { Resources.getString("Supplier") };
			} else {
				return new Object[] { Resources.getString("Person") };
			}
		}

		@Override
		public void run() {
			PersonView person = getSelectedObject().getPerson();
			Frontend.show(new PersonPage(person));
		}

		@Override
		public boolean accept(OrderStatus status) {
			return true;
		}
	}
	
	public static class OrderDeleteAction extends OrderBasePage.OrderAction {
		@Override
		public void run() {
			OrderBase<?, ?> order = (OrderBase<?, ?>) getSelectedObject();
			Backend.execute(new DeleteOrderTransaction(order));
			// Status, id and the related orders deleted with it are cleared before the listener
			// runs, so it treats the order as no longer stored.
			order.setOrderStatus(null);
			order.id = null;
			order.relatedOrders = new ArrayList<>();
			getFinishedListener().accept(order);
		}

		@Override
		public boolean accept(OrderStatus status) {
			// Deleting is offered only for drafts.
			return status == OrderStatus.draft;
		}
	}

	/**
	 * Runs in the backend. A sale's deliveries, or a purchase's intakes, are found through their
	 * reference to it, stored on the order's field and deleted before the order itself.
	 */
	public static record DeleteOrderTransaction(OrderBase<?, ?> order) implements Transaction<Void> {
		@Override
		public Void execute() {
			if (order instanceof Sale sale) {
				sale.deliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale));
				sale.deliveries.forEach(repository()::delete);
			} else if (order instanceof Purchase purchase) {
				purchase.intakes = repository().find(Intake.class, By.field(Intake.$.purchase, purchase));
				purchase.intakes.forEach(repository()::delete);
			}
			repository().delete(order);
			return null;
		}
	}
	
}
