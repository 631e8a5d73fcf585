/*
 * Shows an order's PDF inside an HTML page. The constructors capture the order's id, number and
 * class. getTitle joins the class's resource name with the number. getHtml embeds a PDF viewer
 * whose source OrderPdfGenerator.getSrc derives from that class and id.
 */
package lish.report;

import java.util.ArrayList;
import java.util.List;

import lish.model.order.OrderBase;
import lish.model.order.OrderView;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class OrderPdfPage extends HtmlPage {

	private final Integer id;
	private final Class<?> clazz;
	private final String number;

	public OrderPdfPage(OrderBase<?, ?> order) {
		super(null);
		this.id = order.id;
		this.clazz = order.getClass();
		this.number = order.number;
	}

	/**
	 * A view object's own class is not the order class, so the caller passes the class that picks
	 * the title resource and the PDF source.
	 */
	public OrderPdfPage(OrderView orderView, Class<?> clazz) {
		super(null);
		this.id = orderView.id;
		this.number = orderView.number;
		this.clazz = clazz;
	}
	
	public List<Action> getActions() {
		return new ArrayList<>();
	}
	
	@Override
	public String getTitle() {
		return Resources.getString(clazz) + " " + number;
	}
	
	protected String getHtml() {
		String src = OrderPdfGenerator.getSrc(clazz, id);

		// The fixed, full-size style makes the embedded PDF cover the whole page.
		return "<html><body>" +
			"<embed type=\"application/pdf\" " +
			"style=\"position: fixed; top: 0px; width: 100%; left: 0px; height: 100%;\" " +
			"src=\"" + src + "\">" +
			"</embed>" +
			"</body></html>";
	}

}
