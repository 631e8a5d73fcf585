/*
 * Appends a Swiss QR bill page to an invoice PDF. addQr builds a Bill with createBill and draws it
 * onto a new last page of the given PDF bytes. createBill fills the bill from the invoice and from
 * Settings. The two convertAddress overloads turn a stored or parsed address into the library's
 * Address.
 */
package lish.report;

import java.io.IOException;

import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.sale.Invoice;

import net.codecrete.qrbill.canvas.PDFCanvas;
import net.codecrete.qrbill.generator.Address;
import net.codecrete.qrbill.generator.Bill;
import net.codecrete.qrbill.generator.BillFormat;
import net.codecrete.qrbill.generator.GraphicsFormat;
import net.codecrete.qrbill.generator.Language;
import net.codecrete.qrbill.generator.OutputSize;
import net.codecrete.qrbill.generator.QRBill;

import org.minimalj.util.Codes;

public class QrBillAdapter {

	/**
	 * Returns new PDF bytes with the bill appended; an IOException from the canvas is rethrown
	 * unchecked.
	 */
	public static byte[] addQr(byte[] pdf, Invoice invoice, OrderPrintFormat format) {
		Bill bill = createBill(invoice);

		try (PDFCanvas canvas = new PDFCanvas(pdf, PDFCanvas.NEW_PAGE_AT_END)) {
			QRBill.draw(bill, canvas);
			return canvas.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Bill createBill(Invoice invoice) {
		Settings settings = Settings.get();

		Bill bill = new Bill();
		bill.getFormat().setLanguage(Language.DE);
		bill.getFormat().setOutputSize(OutputSize.QR_CODE_ONLY);

		// the first bank account of the invoices; without any this fails and the QR part is left out
		bill.setAccount(Codes.get(BankAccount.class, Account.get().invoiceBankAccounts().get(0).id).iban);

		bill.setAmount(invoice.value);
		bill.setCurrency(invoice.currency);

		Address creditor = convertAddress(settings.postal);
		bill.setCreditor(creditor);
		
		// the trailing digits of the invoice number form the creditor reference
		int beginDigits = invoice.number.length();
		// Walks back from the end while characters are digits, so for "A12B345" beginDigits stops
		// at 4 and the reference becomes "345".
		while (beginDigits > 0 && Character.isDigit(invoice.number.charAt(beginDigits - 1))) {
			beginDigits--;
		}
		String invoiceNumberDigits = invoice.number.substring(beginDigits);
		bill.createAndSetCreditorReference(invoiceNumberDigits); 
		
		// The message carries the full invoice number, prefix included, while the reference holds
		// only its digits.
		bill.setUnstructuredMessage("Rechnung " + invoice.number);

		Address debtor = convertAddress(invoice.address);
		bill.setDebtor(debtor);

		// This new format replaces the one adjusted near the start, so the bill ends as a German
		// SVG on an A4 portrait sheet.
		BillFormat format = new BillFormat();
		format.setGraphicsFormat(GraphicsFormat.SVG);
		format.setOutputSize(OutputSize.A4_PORTRAIT_SHEET);
		format.setLanguage(Language.DE);
		bill.setFormat(format);

		return bill;
	}

	/**
	 * Parses the free-text address with Address.of before mapping it.
	 */
	private static Address convertAddress(String addressString) {
		lish.model.address.Address address = lish.model.address.Address.of(addressString);
		return convertAddress(address);
	}
	
	private static Address convertAddress(lish.model.address.Address address) {
		Address result = new Address();
		result.setName(address.names);
		result.setAddressLine1(address.street);
		result.setAddressLine2(address.getZipCity());
		// an address without country is in the country of the settings
		result.setCountryCode(address.country != null && !address.country.isEmpty() ? address.country : Settings.get().country);
		return result;
	}

}
