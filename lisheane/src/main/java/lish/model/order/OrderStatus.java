/*
 * Common status vocabulary that lets code treat every order kind alike while each kind keeps its
 * own status enum. One map per kind translates that kind's statuses to common ones, and MAPS picks
 * the map by the status's enum class. get converts a kind-specific status to a common one, and set
 * converts back by scanning a map's values.
 */
package lish.model.order;

import java.util.Map;
import java.util.Map.Entry;

import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Intake.IntakeStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.Offer;
import lish.model.sale.Offer.OfferStatus;
import lish.model.sale.Reminder;
import lish.model.sale.Reminder.ReminderStatus;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.stock.Relocation.RelocationStatus;

public enum OrderStatus {
	draft, sent, accepted, rejected, cancelled, replaced,
	open,
	partly,
	closed,
	paid,
	processing,
	avi,
	notDone;

	/**
	 * Within each map every kind status has a distinct common status, so set finds exactly one
	 * key. Statuses a kind lacks, such as draft for invoices, are absent.
	 */
	public static final Map<OfferStatus, OrderStatus> MAP_OFFER_STATUS = Map.of(
			OfferStatus.draft, draft,
			OfferStatus.open, open,
			OfferStatus.accepted, accepted,
			OfferStatus.rejected, rejected,
			OfferStatus.replaced, replaced,
			OfferStatus.cancelled, cancelled);

	public static final Map<SaleStatus, OrderStatus> MAP_SALE_STATUS = Map.of(
			SaleStatus.draft, draft, 
			SaleStatus.open, open,
			SaleStatus.processing, processing,
			SaleStatus.partly, partly,
			SaleStatus.closed, closed,
			SaleStatus.cancelled, cancelled);
	
	public static final Map<InvoiceStatus, OrderStatus> MAP_INVOICE_STATUS = Map.of(
			InvoiceStatus.open, open,
			InvoiceStatus.paid, paid,
			InvoiceStatus.partly, partly,
			InvoiceStatus.cancelled, cancelled);

	public static final Map<PurchaseStatus, OrderStatus> MAP_PURCHASE_STATUS = Map.of(
			PurchaseStatus.draft, draft,
			PurchaseStatus.open, open,
			PurchaseStatus.partly, partly,
			PurchaseStatus.closed, closed,
			PurchaseStatus.rejected, rejected,
			PurchaseStatus.cancelled, cancelled);

	public static final Map<DeliveryStatus, OrderStatus> MAP_DELIVERY_STATUS = Map.of(
			DeliveryStatus.draft, draft,
			DeliveryStatus.open, open,
			DeliveryStatus.processing, processing,
			DeliveryStatus.closed, closed,
			DeliveryStatus.cancelled, cancelled);
	
	public static final Map<IntakeStatus, OrderStatus> MAP_INTAKE_STATUS = Map.of(
			IntakeStatus.open, open,
			IntakeStatus.avi, avi,
			IntakeStatus.closed, closed);

	public static final Map<RelocationStatus, OrderStatus> MAP_RELOCATION_STATUS = Map.of(
			RelocationStatus.open, open,
			RelocationStatus.processing, processing,
			RelocationStatus.closed, closed);

	public static final Map<ReminderStatus, OrderStatus> MAP_REMINDER_STATUS = Map.of(
			ReminderStatus.draft, draft,
			ReminderStatus.open, open,
			ReminderStatus.replaced, replaced,
			ReminderStatus.paid, paid,
			ReminderStatus.cancelled, cancelled);		

	/**
	 * Keyed by enum class so that get can find the right map from a status value alone.
	 */
	public static final Map<Class<? extends Enum<?>>, Map<? extends Enum<?>, OrderStatus>> MAPS = Map.of(
			OfferStatus.class, MAP_OFFER_STATUS,
			SaleStatus.class, MAP_SALE_STATUS,
			InvoiceStatus.class, MAP_INVOICE_STATUS,
			PurchaseStatus.class, MAP_PURCHASE_STATUS,
			DeliveryStatus.class, MAP_DELIVERY_STATUS,
			IntakeStatus.class, MAP_INTAKE_STATUS,
			RelocationStatus.class, MAP_RELOCATION_STATUS,
			ReminderStatus.class, MAP_REMINDER_STATUS
			);

	
	/**
	 * Translates a kind-specific status to the common one; for example, SaleStatus.partly goes
	 * through MAP_SALE_STATUS to partly. Null gives null.
	 */
	public static OrderStatus get(Object status) {
		if (status != null) {
			return MAPS.get(status.getClass()).get(status);
		}
		return null;
	}
	
	/**
	 * Reverse lookup that returns the key whose value is status; for example, paid with
	 * MAP_INVOICE_STATUS gives InvoiceStatus.paid. A status absent from the map, such as draft for
	 * invoices or notDone for every map, throws IllegalArgumentException with its name; null gives
	 * null.
	 */
	public static <T> T set(OrderStatus status, Map<T, OrderStatus> map) {
		if (status != null) {
			for (Entry<T, OrderStatus> entry : map.entrySet()) {
				if (entry.getValue() == status) {
					return entry.getKey();
				}
			}
			throw new IllegalArgumentException(status.name());
		}
		return null;
	}
	
	/**
	 * Compares by identity, which for enum constants equals value equality. Any mismatch,
	 * including null against a status, throws with a message naming both.
	 */
	public static void assertStatus(String objectName, Object expectedStatus, Object status) {
		if (status != expectedStatus) {
			throw new IllegalArgumentException(objectName + " müssen Status " + expectedStatus + " haben, nicht: " + status);
		}
	}

	/**
	 * Returns the kind-specific statuses listed for the given order class. Invoice and Bill share
	 * one list, and any class not listed throws IllegalArgumentException with its simple name.
	 */
	public static Object[] getNotDoneStatusArray(Class<? extends OrderBase<?, ?>> clazz) {
		if (clazz == Offer.class) {
			return new Object[] { OfferStatus.accepted, OfferStatus.rejected, OfferStatus.replaced, OfferStatus.cancelled };
		} else if (clazz == Sale.class) {
			return new Object[] { SaleStatus.closed, SaleStatus.cancelled };
		} else if (clazz == Invoice.class || clazz == Bill.class) {
			return new Object[] { InvoiceStatus.paid, InvoiceStatus.cancelled };
		} else if (clazz == Purchase.class) {
			return new Object[] { PurchaseStatus.rejected, PurchaseStatus.closed, PurchaseStatus.cancelled };
		} else if (clazz == Delivery.class) {
			return new Object[] { DeliveryStatus.draft, DeliveryStatus.closed, DeliveryStatus.cancelled };
		} else if (clazz == Intake.class) {
			return new Object[] { IntakeStatus.closed };
		} else if (clazz == Reminder.class) {
			return new Object[] { ReminderStatus.cancelled, ReminderStatus.paid, ReminderStatus.replaced };
		} else {
			throw new IllegalArgumentException(clazz.getSimpleName());
		}
	}
	
}
