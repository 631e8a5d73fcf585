/*
 * Builds an A4 order, invoice, sale or delivery PDF with the com.lowagie (OpenPDF) API and returns
 * its bytes. print reads the print format for the current settings and measures the footer first,
 * so the bottom margin can reserve its space. It then draws the sender and recipient blocks at
 * fixed positions on the direct content, and lets the subject, base data, header text, position
 * table, totals and footer text flow after them. An open invoice with a customer then gets a QR
 * bill added to the finished bytes. Every cell helper shares the static 9 pt Helvetica fonts.
 */
package lish.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import lish.model.address.Address;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.finance.Discount;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OrderPdfGenerator {
	private static final Logger LOG = Logger.getLogger(OrderPdfGenerator.class.getName());
	public static final int DEFAULT_MARGIN = 20;

	/**
	 * Regular 9 pt body font; headFont is its bold twin, used for titles, subject and total rows.
	 */
	private static final Font font = FontFactory.getFont(FontFactory.HELVETICA, 9);
	private static final Font headFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);

	/**
	 * Needs a logged-in subject whose user is a User. The "#zoom=FitV" open parameter asks a PDF
	 * viewer to fit the page height.
	 */
	static public String getSrc(Class<?> clazz, Integer id) {
		return LisheaneDocumentHttpHandler.documentPath((User) Subject.getCurrent().getUser(), clazz, id) + "#zoom=FitV";
	}

	// converts millimeters to points (1 inch = 72 pt = 25.4 mm)
	public static float mm(int mm) {
		// Example: mm(20) = 20 * 72 / 25.4 ≈ 56.69 pt.
		return mm * 72f / 25.4f;
	}

	/**
	 * Precondition: an OrderPrintFormat stored under the settings id must exist, otherwise
	 * IllegalStateException.
	 */
	public byte[] print(OrderBase<?, ?> order) {
		Settings settings = Settings.get();
		OrderPrintFormat format = Backend.read(OrderPrintFormat.class, settings.id);
		if (format == null) {
			throw new IllegalStateException();
		}

		try (ByteArrayOutputStream bout = new ByteArrayOutputStream();) {
			try (Document document = new Document(PageSize.A4);) {
				// The footer is built before the margins are set because its height goes into the
				// bottom margin.
				OrderFooter footer = new OrderFooter(format, document);
				float footerHeight = footer.getHeight();
				if (footerHeight > 0) { // Footer + Abstand
					// Example: a 30 pt footer table with footerMargin 5 adds 30 + 14.17 = 44.17 pt
					// to the bottom margin.
					footerHeight += mm(format.footerMargin);
				}

				// First-page top margin: headerHeight 100 and marginTop 10 give mm(90) ≈ 255.1 pt,
				// so flowing content starts below the absolutely placed address blocks.
				document.setMargins(mm(format.marginLeft), mm(format.marginRight),
						mm(format.headerHeight - format.marginTop), mm(format.marginBottom) + footerHeight);
				PdfWriter writer = PdfWriter.getInstance(document, bout);
				// Only registered when a footer exists, because onEndPage dereferences the footer
				// table without a null check.
				if (footerHeight > 0) {
					writer.setPageEvent(footer);
				}

				// The document must be open before addTenant and addRecipient write to the
				// writer's direct content.
				document.open();
				addTenant(document, writer, format, settings);
				addRecipient(document, writer, format, settings, order);
				addSubject(document, order);
				// A margin change after open takes effect on the next page, so continuation pages
				// start at marginTop while page one keeps the header gap.
				document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.marginTop),
						mm(format.marginBottom) + footerHeight);
				addBaseData(document, order);
				boolean header = addHeader(document, order);
				// A header paragraph already brings 20 pt spacing of its own, so the table then
				// needs only 20 pt instead of 50.
				int offsetFromHeader = (!header) ? 50 : 20;
				PdfPTable orderPositions = addPositions(order, format);
				orderPositions.setSpacingBefore(offsetFromHeader);
				document.add(orderPositions);
				// Only Order subclasses carry values to total; a Delivery gets no total table.
				if (order instanceof Order<?, ?>) {
					PdfPTable total = addTotal((Order<?, ?>) order);
					document.add(total);
				}

				// Discount text comes from an unpaid invoice itself, or from a sale's invoice
				// whatever that invoice's status.
				Discount discount = null;
				if (order instanceof Invoice && ((Invoice) order).status != Invoice.InvoiceStatus.paid) {
					discount = ((Invoice) order).discount;
				} else if (order instanceof Sale && ((Sale) order).invoice != null) {
					discount = ((Sale) order).invoice.discount;
				}

				if (discount != null && !StringUtils.isEmpty(discount.text)) {
					Paragraph discountText = new Paragraph(discount.text, font);
					discountText.setAlignment(Element.ALIGN_RIGHT);
					discountText.setSpacingBefore(10);
					discountText.setIndentationRight(2);
					document.add(discountText);
				}

				addFooter(document, order);
			} catch (DocumentException ex) {
				throw new RuntimeException(ex);
			}
			// Read only after the inner try-with-resources has closed the Document, which
			// completes the PDF in bout.
			byte[] pdf = bout.toByteArray();
			if (order instanceof Invoice) {
				if (((Invoice) order).status == Invoice.InvoiceStatus.open && ((Invoice) order).customer != null) {
					try {
						// Any exception is only logged, so the PDF is still returned, just without
						// the QR part.
						pdf = QrBillAdapter.addQr(pdf, (Invoice) order, format);
					} catch (Exception x) {
						LOG.info("QR Rechnung konnte nicht hinzugefügt werden: " + x.getMessage());
					}
				}
			}
			return pdf;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sender block at the top, on the side opposite the recipient (isRight inverts
	 * recipientRight).
	 */
	private void addTenant(Document document, PdfWriter writer, OrderPrintFormat format, Settings settings)
			throws IOException {
		Rectangle pageSize = document.getPageSize();
		boolean isRight = !format.recipientRight;
		ColumnText ct = new ColumnText(writer.getDirectContent());

		// Default width is 70 mm. When the sender is printed on the right, the width becomes the
		// widest of the three lines, so the block ends flush at the right margin. Example: line
		// widths 80, 95 and 70 pt give 96 pt.
		float width = mm(70);
		if (format.sender && isRight) {
			width = maxWidth(0, settings.name, headFont);
			width = maxWidth(width, settings.postal.street, font);
			width = maxWidth(width, settings.postal.getZipCity(), font);
		}
		// The block starts at the top margin.
		float top = pageSize.getHeight() - mm(format.marginTop);

		float left = isRight ? document.right() - width : document.left();
		float right = isRight ? document.right() : document.left() + width;
		// The column runs from the top margin down to document.bottom(), which already includes
		// the footer reserve. ColumnText.go does not move the document's flowing position.
		ct.setSimpleColumn(left, document.bottom(), right, top, 0, Element.ALIGN_TOP);

		if (format.senderLogo && format.logo != null) {
			Image image = Image.getInstance(format.logo);
			// Scale so the logo is logoHeight mm tall. Example: logoHeight 20 gives 56.69 pt, and
			// for a 200 pt image that is 28.35 percent.
			float percentHeight = mm(format.logoHeight) * 100 / image.getHeight();
			image.setAbsolutePosition(0, 0);

			image.scalePercent(percentHeight);
			image.setAlignment(isRight ? Image.RIGHT : Image.LEFT);
			ct.addElement(image);
		}
		// The add helper skips blank street or zip/city lines.
		if (format.sender) {
			ct.addElement(new Phrase(settings.name, headFont));
			add(ct, settings.postal.street);
			add(ct, settings.postal.getZipCity());
		}

		ct.go();
	}

	/**
	 * Recipient block starting 40 mm below the top margin, on the side chosen by recipientRight.
	 */
	private void addRecipient(Document document, PdfWriter writer, OrderPrintFormat format, Settings settings,
			OrderBase<?, ?> order) throws IOException {
		Rectangle pageSize = document.getPageSize();
		Boolean isRight = format.recipientRight;
		ColumnText ct = new ColumnText(writer.getDirectContent());

		float width = mm(70);
		float top = pageSize.getHeight() - mm(format.marginTop) - mm(40);

		// On the right the block starts at 55 % of the text width. Example: A4 (595 pt) with 20 mm
		// margins has a text width ≈ 481.6 pt, so fixpos ≈ 264.9 and left ≈ 321.6 pt. It then runs
		// to the right margin rather than 70 mm.
		float fixpos = (isRight) ? (document.right() - document.left()) * 0.55f : 0;
		float left = fixpos + document.leftMargin();
		float right = (isRight ? document.right() : left + width);
		ct.setSimpleColumn(left, top, right, document.bottom(), 0, Element.ALIGN_TOP);
		// The sender address is shown as one underlined line (0.4 pt thick, 3 pt below the
		// baseline) above the recipient.
		if (format.senderOverRecipient) {
			String s = Settings.get().postal.renderAsLine();
			Chunk text = new Chunk(s, font);
			text.setUnderline(0.4f, -3);
			ct.addElement(text);
		}
		if (order.getAddressDisplay() != null) {
			Address address = Address.of(order.getAddressDisplay());
			// Only the first name line gets a 7 mm leading, to clear the sender line. Float.NaN
			// leaves later phrases at the default leading.
			float leading = format.senderOverRecipient ? mm(7) : Float.NaN;
			// names may hold several newline-separated lines; each becomes its own phrase.
			String[] nameLines = address.names.split("\n");
			for (String nameLine : nameLines) {
				add(ct, nameLine, leading);
				leading = Float.NaN;
			}
			add(ct, address.street);
			add(ct, address.getZipCity());
		}
		ct.go();
	}

	private void addSubject(Document document, OrderBase<?, ?> order) {
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.setWidths(new int[] { 1, 1 });

		// A non-blank custom subject spans both columns. Otherwise the title comes from the order
		// class's resource text plus the number, and an empty right cell completes the row.
		String subjectText = order instanceof OrderBase.OrderWithTexts<?> o ? o.getOrderTexts().subject : null;
		if (!StringUtils.isBlank(subjectText)) {
			PdfPCell subject = subjectCell(subjectText);
			subject.setColspan(2);
			table.addCell(subject);
		} else {
			String subjectTitle = Resources.getString(order.getClass());
			// A paid invoice is titled as a receipt instead.
			if ((order instanceof Invoice) && ((Invoice) order).status == Invoice.InvoiceStatus.paid)
				subjectTitle = Resources.getString("Receipt");
			PdfPCell subject = subjectCell(subjectTitle + " " + order.number);
			table.addCell(subject);

			PdfPCell pageNumber = right(subjectCell(""));
			table.addCell(pageNumber);
		}

		document.add(table);
	}

	/**
	 * The returned flag tells print whether to use the smaller spacing before the positions.
	 */
	private boolean addHeader(Document document, OrderBase<?, ?> order) {
		if (order instanceof OrderBase.OrderWithTexts<?> o && !StringUtils.isBlank(o.getOrderTexts().header)) {
			addParagraph(document, o.getOrderTexts().header);
			return true;
		}
		return false;
	}

	private void addFooter(Document document, OrderBase<?, ?> order) {
		if (order instanceof OrderBase.OrderWithTexts<?> o && !StringUtils.isBlank(o.getOrderTexts().footer)) {
			addParagraph(document, o.getOrderTexts().footer);
		}
	}

	private void addParagraph(Document document, String text) {
		Paragraph paragraph = new Paragraph(text, font);
		paragraph.setSpacingBefore(20);
		paragraph.setIndentationLeft(2);
		document.add(paragraph);
	}

	/**
	 * Summing the Rectangle side flags disables left, right and top together, leaving only a rule
	 * under the subject.
	 */
	private PdfPCell subjectCell(CharSequence text) {
		PdfPCell cell = new PdfPCell(new Phrase(text != null ? text.toString() : "", headFont));
		cell.setPaddingBottom(mm(3));
		cell.setPaddingTop(mm(2));
		cell.disableBorderSide(Rectangle.LEFT + Rectangle.RIGHT + Rectangle.TOP);
		return cell;
	}

	/**
	 * Label/value pairs are kept in insertion order, two pairs per row across four columns (widths
	 * 20/30/20/30).
	 */
	private void addBaseData(Document document, OrderBase<?, ?> order) {
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setWidths(new int[] { 20, 30, 20, 30 });

		LinkedHashMap<String, String> labelValues = new LinkedHashMap<>();
		labelValues.put("Datum", DateUtils.format(order.date));
		// "-" stands in for a missing customer person.
		labelValues.put("Kundennummer", order.getPerson() != null ? order.getPerson().number : "-");
		if (order instanceof Order<?, ?> o) {
			labelValues.put("Währung", o.currency);
			if (!StringUtils.isEmpty(o.yourReference)) {
				labelValues.put("Ihre Ref.", o.yourReference);
			}
			if (!StringUtils.isEmpty(o.ourReference)) {
				labelValues.put("Unsere Ref.", o.ourReference);
			}
		}
		if (order instanceof Invoice invoice && invoice.dueDate != null) {
			labelValues.put("Zahlbar bis", DateUtils.format(invoice.dueDate));
		}
		if (order instanceof lish.model.sale.Delivery delivery) {
			labelValues.put("Auftrag", delivery.sale.number);
			labelValues.put("Auftrag Datum", DateUtils.format(delivery.sale.date));
		}
		for (Map.Entry<String, String> entry : labelValues.entrySet()) {
			table.addCell(cell(entry.getKey() + ":"));
			table.addCell(cell(entry.getValue()));
		}
		// An odd pair count is padded with two empty cells. Example: an invoice with date,
		// customer number, currency, your reference and due date has 5 pairs, so a pad finishes
		// the third row, since PdfPTable drops incomplete rows.
		if (labelValues.size() % 2 == 1) {
			table.addCell(cell(""));
			table.addCell(cell(""));
		}
		bottomBorder(table);

		document.add(table);
	}

	private void add(ColumnText columnText, String line) {
		add(columnText, line, Float.NaN);
	}

	/**
	 * Blank lines are skipped, so absent address parts leave no empty gap.
	 */
	private void add(ColumnText columnText, String line, float leading) {
		if (!StringUtils.isBlank(line)) {
			columnText.addElement(new Phrase(leading, line, font));
		}
	}

	// return maxWidth or bigger depending on text
	private static float maxWidth(float maxWidth, String text, Font font) {
		// Adds 1 pt of slack to the measured text width; blank text counts as 0, so the running
		// maximum is kept.
		return Math.max(maxWidth, !StringUtils.isBlank(text) ? ColumnText.getWidth(new Phrase(text, font)) + 1 : 0);
	}

	/**
	 * One table column: a header title, a relative width, a function that turns a position into
	 * cell text, and an alignment (left by default). The header cell has only a bottom rule; body
	 * cells have no border.
	 */
	private record PositionColumn<P extends PositionBase>(String title, int width, Function<P, String> string,
			int alignment) {

		public PositionColumn(String title, int width, Function<P, String> string) {
			this(title, width, string, Element.ALIGN_LEFT);
		}

		private PdfPCell cellTitle() {
			PdfPCell cell = new PdfPCell(new Phrase(title, headFont));
			cell.setPaddingBottom(mm(2));
			cell.disableBorderSide(Rectangle.LEFT + Rectangle.RIGHT + Rectangle.TOP);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}

		private PdfPCell cell(P position) {
			PdfPCell cell = new PdfPCell(new Phrase(string.apply(position), font));
			cell.disableBorderSide(Rectangle.BOX);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
	}

	/**
	 * Prepares the positions (sorting an order, loading a delivery's sale progress and bundle
	 * parts) before any cell text is read.
	 */
	private PdfPTable addPositions(OrderBase<?, ?> order, OrderPrintFormat format) throws DocumentException {
		List<PositionColumn> columns = List.of();
		if (order instanceof Order<?, ?> o) {
			o.sortPositions();
			columns = createPositionColumns(o, format);
		} else if (order instanceof lish.model.sale.Delivery delivery) {
			delivery.sale.loadProgress();
			delivery.updateBundleAndParts();
			columns = createPositionColumns(delivery, format);
		}

		PdfPTable table = new PdfPTable(columns.size());
		table.setWidthPercentage(100);
		// The relative widths always add up to 100. Example: an order without variations gives
		// 5+14+50+7+12+12, and with variations 5+14+38+12+7+12+12.
		table.setWidths(columns.stream().map(c -> c.width).mapToInt(Integer::intValue).toArray());
		for (PositionColumn column : columns) {
			table.addCell(column.cellTitle());
		}
		final int numberOfRows = 1;
		for (int k = 0; k < numberOfRows; k++) {
			for (PositionBase<?, ? extends OrderBase<?, ?>> position : order.positions) {
				// article parts are not printed as separate rows
				if (position instanceof Position p && p.type == Position.PositionType.articlePart)
					continue;
				for (PositionColumn column : columns) {
					// Raw call: each position must be of the type the column functions expect
					// (Position for orders, DeliveryPosition for deliveries), or the function cast
					// fails.
					table.addCell(column.cell(position));
				}
				// An optional reduction row follows its position.
				if (position instanceof Position p) {
					afterPosition(table, p, columns);
				}
			}
		}
		bottomBorder(table);
		return table;
	}

	protected List<PositionColumn> createPositionColumns(Order<?, ?> order, OrderPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<Position<?, ?>>("Pos", 5, p -> p.getPositionText()));
		columns.add(new PositionColumn<Position<?, ?>>("Artikelnr", 14, p -> p.number));
		// The description column shrinks by 12 to make room for the variant column.
		columns.add(new PositionColumn<Position<?, ?>>("Beschreibung", order.hasVariations() ? 38 : 50, p -> p.text));
		if (order.hasVariations()) {
			columns.add(new PositionColumn<Position<?, ?>>("Variante", 12, p -> p.article != null ? p.article.variant : null));
		}
		columns.add(new PositionColumn<Position<?, ?>>("Menge", 7, p -> Rendering.toString(p.qty, Keys.getProperty(p.getKeys().qty)),
				Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<Position<?, ?>>("Preis", 12,
				p -> Rendering.toString(p.price, Keys.getProperty(p.getKeys().price)), Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<Position<?, ?>>("Betrag", 12, p -> Rendering.toString(p.getDisplayValue(),
				Keys.getProperty(p.getKeys().getDisplayValue())), Element.ALIGN_RIGHT));
		return columns;
	}

	protected List<PositionColumn> createPositionColumns(lish.model.sale.Delivery delivery, OrderPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<DeliveryPosition>("Pos", 5, p -> p.salePosition.getPositionText()));
		columns.add(new PositionColumn<DeliveryPosition>("Artikelnr", 14, p -> p.salePosition.number));
		// Delivery widths: 5+14+45+12+12+12 = 100, or with variants 5+14+33+12+12+12+12 = 100.
		columns.add(
				new PositionColumn<DeliveryPosition>("Beschreibung", delivery.hasVariations() ? 33 : 45, p -> p.salePosition.text));
		if (delivery.hasVariations()) {
			columns.add(new PositionColumn<DeliveryPosition>("Variante", 12,
					p -> p.salePosition.article != null ? p.salePosition.article.variant : null));
		}
		columns.add(new PositionColumn<DeliveryPosition>("Bestellt", 12, DeliveryPosition::getQtyOrderedText, Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Offen", 12, DeliveryPosition::getQtyOpenText, Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Lieferung", 12, DeliveryPosition::getQtyText, Element.ALIGN_RIGHT));
		return columns;
	}

	/**
	 * Fills exactly one row: columns.size() - 4 empty cells, the text spanning two, then reduction
	 * and reduction value. Example with 6 columns: 2 + 2 + 1 + 1. The text then sits under
	 * description and quantity, the values under price and amount.
	 */
	protected void afterPosition(PdfPTable table, Position<?, ?> position, List<PositionColumn> columns) {
		if (position.reductionType != null) {
			for (int i = 0; i < columns.size() - 4; i++) {
				table.addCell(cell(""));
			}
			PdfPCell reductionTextCell = right(cell(position.reductionText));
			reductionTextCell.setColspan(2);
			table.addCell(reductionTextCell);
			table.addCell(right(cell(Rendering.render(position.reduction, Keys.getProperty(position.getKeys().reduction)))));
			table.addCell(
					right(cell(Rendering.render(position.getReductionValue(), Keys.getProperty(position.getKeys().getReductionValue())))));
		}
	}

	/**
	 * Five columns (12/52/12/12/12). keepTogether keeps the block from splitting across pages.
	 * Every branch below adds cells in multiples that complete rows of five.
	 */
	private PdfPTable addTotal(Order<?, ?> order) throws DocumentException {
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setWidths(new int[] { 12, 52, 12, 12, 12 });
		table.getDefaultCell().disableBorderSide(Rectangle.BOX);
		table.setKeepTogether(true);

		Order.OrderValues orderValues = order.calcOrderValues();

		if (!order.showVat()) {
			rounding(order, table, orderValues);
			table.addCell(cell(""));
			table.addCell(cell(""));
		} else if (order.pricesInclVat()) {
			rounding(order, table, orderValues);
			table.addCell(cell("Inkl. MwSt"));
			table.addCell(cell(order.getVatText(orderValues)));
		} else {
			boolean first = true;
			// One row per VAT rate: two blanks, the "MwSt" label on the first row only, the rate
			// and the VAT amount. Example: two rates give two rows.
			for (Map.Entry<BigDecimal, Order.ValueAndVat> vatByPercent : orderValues.valueAndVatByPercent().entrySet()) {
				table.addCell(cell(""));
				table.addCell(cell(""));

				if (first) {
					table.addCell(right(cell("MwSt")));
				} else {
					table.addCell(cell(""));
				}
				table.addCell(right(cell(Rendering.toString(vatByPercent.getKey(), Keys.getProperty(order.getKeys().vatPercent)) + "%")));
				table.addCell(right(cell(Rendering.toString(vatByPercent.getValue().vat, Keys.getProperty(order.getKeys().value)))));

				if (first) {
					// The five cells just added completed a row, so the last row is this first VAT
					// row. Its 20 pt top padding separates the VAT block from the positions.
					for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
						c.setPaddingTop(20);
					}
					first = false;
				}
			}
			rounding(order, table, orderValues);
		}

		// Without VAT or with prices incl. VAT the preceding branch already filled two cells, so the
		// Total label goes straight into the third column.
		if (order.showVat() && !order.pricesInclVat()) {
			table.addCell(cell(""));
			table.addCell(cell(""));
		}
		PdfPCell cell = right(cell("Total", headFont));
		table.addCell(cell);

		table.addCell(right(cell(order.currency, headFont)));
		cell = right(cell(order.value != null ? Rendering.toString(order.value, Keys.getProperty(order.getKeys().value)) : null, headFont));
		table.addCell(cell);
		// Extra top padding sets the total row apart from the VAT or rounding rows above it.
		for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
			c.setPaddingTop(20);
		}

		bottomBorder(table);

		// Paid and open rows only appear when valuePaid is set and not the empty object. Each is
		// followed by a bottom rule.
		if (order instanceof Invoice invoice && !EmptyObjects.isEmpty(invoice.valuePaid)) {
			table.addCell(cell(""));
			table.addCell(cell(""));
			table.addCell(right(cell("Bezahlt")));
			table.addCell(right(cell(order.currency)));
			table.addCell(right(cell(Rendering.toString(invoice.valuePaid, Keys.getProperty(Invoice.$.valuePaid)))));

			bottomBorder(table);

			table.addCell(cell(""));
			table.addCell(cell(""));
			table.addCell(right(cell("Offen", headFont)));
			table.addCell(right(cell(order.currency, headFont)));
			table.addCell(right(cell(Rendering.toString(invoice.getValueOpen(), Keys.getProperty(Invoice.$.getValueOpen())), headFont)));
			bottomBorder(table);
		}

		return table;
	}

	/**
	 * signum() treats 0.00 as zero, unlike equals(BigDecimal.ZERO). A nonzero value adds one full
	 * row: 2 blanks, a label spanning 2, the value.
	 */
	protected void rounding(Order<?, ?> order, PdfPTable table, Order.OrderValues orderValues) {
		if (orderValues.roundingValue().signum() != 0) {
			table.addCell(cell(""));
			table.addCell(cell(""));
			PdfPCell cell = right(cell("Rundungsbetrag"));
			cell.setColspan(2);
			table.addCell(cell);
			table.addCell(right(cell(Rendering.toString(orderValues.roundingValue(), Keys.getProperty(order.getKeys().value)))));
		}

	}

	/**
	 * null text becomes an empty string. Cells from these helpers are borderless with 2 mm top
	 * padding.
	 */
	private static PdfPCell cell(CharSequence text) {
		return cell(new Phrase(text != null ? text.toString() : "", font));
	}

	private static PdfPCell cell(String text, Font font) {
		return cell(new Phrase(text, font));
	}

	private static PdfPCell cell(Phrase phrase) {
		PdfPCell cell = new PdfPCell(phrase);

		cell.disableBorderSide(Rectangle.BOX);
		cell.setPaddingTop(mm(2));
		return cell;
	}

	/**
	 * Changes the given cell and returns it, so calls can be nested.
	 */
	private static PdfPCell right(PdfPCell cell) {
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return cell;
	}

	@SuppressWarnings("unused")
	private static PdfPCell bottomBorder(PdfPCell cell, boolean enable) {
		if (enable) {
			cell.enableBorderSide(Rectangle.BOTTOM);
		}
		return cell;
	}

	/**
	 * Underlines the last completed row. getCells holds null where a colspan covers a slot, hence
	 * the check. An empty table is left untouched. The padding is mm(5) / 2 ≈ 7.09 pt.
	 */
	private static PdfPTable bottomBorder(PdfPTable table) {
		if (table.size() > 0) {
			PdfPRow lastRow = table.getRow(table.size() - 1);
			for (PdfPCell cell : lastRow.getCells()) {
				if (cell != null) {
					cell.enableBorderSide(Rectangle.BOTTOM);
					cell.setPaddingBottom(mm(5) / 2);
				}
			}
		}
		return table;
	}

	/**
	 * Page event that draws the footer lines at the bottom of every page. Each newline-separated
	 * line of footerLine1 becomes a row, centered when footerType is centered. Setting the total
	 * width lets getTotalHeight be computed before any page exists. Without footer text the table
	 * is null and the height 0.
	 */
	public static class OrderFooter extends PdfPageEventHelper {
		private final OrderPrintFormat format;
		private final PdfPTable table;

		public OrderFooter(OrderPrintFormat format, Document document) {
			this.format = format;

			if (!StringUtils.isEmpty(format.footerLine1)) {
				table = new PdfPTable(1);

				table.setWidthPercentage(100);
				table.setWidths(new int[] { 1 });
				table.setTotalWidth(document.right() - document.left());

				String[] footerLines = format.footerLine1.split("\n");

				for (String footerLine : footerLines) {
					Phrase p = PdfGeneratorUtil.createPhrase(footerLine);
					PdfPCell c = cell(p);
					if (format.footerType == OrderPrintFormat.FooterType.centered) {
						c.setHorizontalAlignment(Element.ALIGN_CENTER);
					}
					table.addCell(c);
				}
			} else {
				table = null;
			}
		}

		float getHeight() {
			return table != null ? table.getTotalHeight() : 0;
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				PdfContentByte canvas = writer.getDirectContent();
				canvas.beginMarkedContentSequence(new PdfName("Artifact"));
				// writeSelectedRows takes the table's top edge, so the bottom lands on the bottom
				// margin. Example: marginBottom 15 mm (42.52 pt) and height 30 pt give a top at
				// 72.52 pt. Marking it as an Artifact keeps the footer out of the tagged reading
				// order.
				table.writeSelectedRows(0, -1, document.left(),
						mm(format.marginBottom) + table.getTotalHeight(), canvas);
				canvas.endMarkedContentSequence();
			} catch (DocumentException de) {
				throw new RuntimeException(de);
			}
		}
	}

}
