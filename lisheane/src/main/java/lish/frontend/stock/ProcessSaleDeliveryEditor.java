/*
 * Opens the delivery editor on the open or processing delivery of a given sale with the lowest id.
 * When there is none, it shows a message instead.
 */
package lish.frontend.stock;

import java.util.Comparator;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

/**
 * Carries out the (first) open delivery of a sale.
 */
public class ProcessSaleDeliveryEditor extends ProcessDeliveryEditor {

	private final Sale sale;
	private Delivery delivery;

	public ProcessSaleDeliveryEditor(Sale sale) {
		this.sale = sale;
	}

	@Override
	public void run() {
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		// The lowest id is taken as the first delivery; draft and closed deliveries are ignored.
		delivery = deliveries.stream().filter(d -> d.status == Delivery.DeliveryStatus.open || d.status == Delivery.DeliveryStatus.processing)
				.min(Comparator.comparing(d -> d.id)).orElse(null);
		if (delivery == null) {
			Frontend.showMessage("Keine offene Lieferung");
		} else {
			// The editor opens only when a delivery was found, which getTitle and createObject
			// rely on.
			super.run();
		}
	}

	@Override
	public String getTitle() {
		return super.getTitle() + " " + delivery.number;
	}

	@Override
	protected Delivery createObject() {
		initializeObject(delivery);
		return delivery;
	}
}
