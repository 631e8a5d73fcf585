/*
 * Edits the single order print format that belongs to the settings: fonts, margins, recipient
 * placement, logo and footer. The format is stored under the same id as the Settings record, so
 * reading and the first save both use Settings.get().id. Editing works on a clone, and save either
 * inserts the first record or updates the existing one.
 */
package lish.frontend.admin;

import java.util.List;

import lish.frontend.util.LisheaneFrontend;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class OrderPrintFormatEditor extends Editor.SimpleEditor<OrderPrintFormat> {
	
	@Override
	protected OrderPrintFormat createObject() {
		// A missing record gives a fresh format; an existing one is cloned, so form edits stay off
		// the object that was read until they are saved.
		OrderPrintFormat orderPrintFormat = Backend.read(OrderPrintFormat.class, Settings.get().id);
		if (orderPrintFormat == null) {
			return new OrderPrintFormat();
		} else {
			return CloneHelper.clone(orderPrintFormat);
		}
	}

	@Override
	protected Form<OrderPrintFormat> createForm() {
		Form<OrderPrintFormat> form = new Form<>(2);
		
		form.group("font");
		form.line(OrderPrintFormat.$.fontSize, OrderPrintFormat.$.fontSizeHeaders);
		form.line(OrderPrintFormat.$.fontSizeRecipient, OrderPrintFormat.$.fontSizeSender);
		
		form.group("margin");
		form.line(OrderPrintFormat.$.marginTop, OrderPrintFormat.$.marginBottom);
		form.line(OrderPrintFormat.$.marginLeft, OrderPrintFormat.$.marginRight);

		form.group("recipient");
		form.line(new RadioButtonsFormElement<>(OrderPrintFormat.$.recipientRight, "OrderPrintFormat.recipientRight"), OrderPrintFormat.$.senderOverRecipient);

		form.group("logo");
		form.line(new ImageFormElement(OrderPrintFormat.$.logo, true));
		form.line(OrderPrintFormat.$.logoHeight);

		form.group("footer");
		// The footer type choice is limited to lines and centered.
		form.line(new EnumFormElement<>(OrderPrintFormat.$.footerType, List.of(OrderPrintFormat.FooterType.lines, OrderPrintFormat.FooterType.centered), false), OrderPrintFormat.$.footerMargin);
		StringFormElement footerTextFormElement = new StringFormElement(OrderPrintFormat.$.footerLine1, 4);
		LisheaneFrontend.setCssClass(footerTextFormElement.getComponent(), "footerTextformElement");
		form.line(footerTextFormElement);
		// From here on captions are suppressed, so the hint text line appears without a label.
		form.setIgnoreCaption(true);
		form.line(Resources.getString("OrderPrintFormat.text.hint"));
		
		return form;
	}
	
	@Override
	protected OrderPrintFormat save(OrderPrintFormat orderPrintFormat) {
		// A null id means no record was read. The first save inserts the format under the settings
		// id and returns the object with that id.
		if (orderPrintFormat.id == null) {
			orderPrintFormat.id = Settings.get().id;
			Backend.insert(orderPrintFormat);
			return orderPrintFormat;
		} else {
			return Backend.save(orderPrintFormat);
		}
	}
}
