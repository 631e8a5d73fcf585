/*
 * Per-tenant print layout for orders. It covers font and sizes, margins and logo height in
 * millimetres, which sender and recipient blocks and item columns appear, and a footer given as
 * text lines or an image. The constructor fills the defaults. Validation checks the footer line
 * count and that the logo and footer image fit their @Size limits and can be loaded by the lowagie
 * Image class.
 */
package lish.model.admin;

import com.lowagie.text.Image;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class OrderPrintFormat implements Validation {
	public static final OrderPrintFormat $ = Keys.of(OrderPrintFormat.class);

	/**
	 * Auto-increment is off, so the id is assigned by the caller rather than generated.
	 */
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;

	public static enum PrintFont {
		COURIER, HELVETICA, TIMES;
	}

	/**
	 * Defaults: margins top 20, bottom 5, left 25 and right 15 mm, every font size 9, and a 20 mm
	 * logo. The logo, sender, recipient-right and position, quantity and price columns are on, and
	 * the reduction column is off.
	 */
	public OrderPrintFormat() {
		marginTop = 20;
		marginBottom = 5;
		marginLeft = 25;
		marginRight = 15;
		fontSizeSender = fontSizeRecipient = fontSizeHeaders = fontSize = BigDecimal.valueOf(9);
		senderLogo = sender = recipientRight = true;
		senderOverRecipient= true;
		recipientRight = true;
		columnPrice = columnQty = columnPos = true;
		columnReduction = false;
		logoHeight = 20;
	}
	
	@Size(255)
	@NotEmpty
	public PrintFont font = PrintFont.HELVETICA;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSize;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeHeaders;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeRecipient;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeSender;

	@NotEmpty @Comment("unit is milimeter")
	public Integer marginLeft;
	
	@NotEmpty @Comment("unit is milimeter")
	public Integer marginRight;
	
	@NotEmpty @Comment("unit is milimeter")
	public Integer marginTop;
	
	@NotEmpty @Comment("unit is milimeter")
	public Integer marginBottom;
	
	@NotEmpty @Comment("unit is milimeter")
	public Integer logoHeight;

	@NotEmpty @Comment("Header height in mm")
	public Integer headerHeight = 110;
	
	@NotEmpty
	public Boolean recipientRight;

	@NotEmpty
	public Boolean sender;
	
	@NotEmpty
	public Boolean senderLogo;

	@NotEmpty
	public Boolean senderOverRecipient;

	@NotEmpty
	public Boolean columnPos;

	@NotEmpty
	public Boolean columnQty;

	@NotEmpty
	public Boolean columnPrice;
	
	@NotEmpty
	public Boolean columnReduction;

	@Size(1_000_000)
	public byte[] logo;
	
	@Size(1024) @Visible("isFooterText")
	public String footerLine1;

	@Size(1024) @Visible("isFooterText")
	public String footerLine2;

	@Size(1024) @Visible("isFooterText")
	public String footerLine3;

	@Size(1024) @Visible("isFooterText")
	public String footerLine4;
	
	public static enum FooterType {
		lines, image, centered
	}
	
	public boolean isFooterText() {
		return footerType == FooterType.lines || footerType == FooterType.centered;
	}
	
	@NotEmpty
	public FooterType footerType = FooterType.lines;
	
	@NotEmpty
	public Integer footerMargin = 5;
	
	@Size(1_000_000) @Visible("isFooterImage")
	public byte[] footerImage;

	public boolean isFooterImage() {
		return footerType == FooterType.image;
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		validateImage(messages, $.footerImage);
		
		// Only footerLine1 is counted. It is trimmed first, so trailing line breaks do not count,
		// e.g. "a\nb\n" is two lines and five lines trigger the message.
		if (footerLine1 != null && footerLine1.trim().split("\n").length > 4) {
			messages.add(new ValidationMessage($.footerLine1, "Maximal 4 Zeilen möglich"));
		}
		
		validateImage(messages, $.logo);
		
		return messages;
	}
	
	void validateImage(List<ValidationMessage> messages, byte[] imageKey) {
		Property property = Keys.getProperty(imageKey);
		byte[] image = (byte[]) property.getValue(this);
		if (image != null) {
			int maxLogoSize = AnnotationUtil.getSize(property);
			if (image.length > maxLogoSize) {
				messages.add(new ValidationMessage(property, "Bild darf maximal " + maxLogoSize / 1024 + "kb gross sein"));
			} else {
				try {
					Image.getInstance(image);
				} catch(Exception x) {
					messages.add(new ValidationMessage(property, "Format nicht unterstützt"));
				}
			}
		}
	}
	

}
