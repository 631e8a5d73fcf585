/*
 * Edits the global settings in a three-column form: company data and address, units and
 * currencies, and sale defaults. Editing works on a clone of Settings.get(), and save writes it
 * back with Backend.save. Dependencies keep the postal address in step with the name and country
 * fields.
 */
package lish.frontend.admin;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.CountryFormElement;
import lish.frontend.util.UidFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.util.CloneHelper;

public class SettingsEditor extends Editor.SimpleEditor<Settings> {

	@Override
	protected Settings createObject() {
		Settings settings = Settings.get();
		return CloneHelper.clone(settings);
	}

	@Override
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(3);

		form.group("base");
		AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
		// Repeating a key makes its element span two of the three columns.
		form.line(Settings.$.name, Settings.$.name, new CountryFormElement(Settings.$.country));
		form.line(address, address, Settings.$.language);
		form.line(Settings.$.email, Settings.$.email, new UidFormElement(Settings.$.uid));

		form.group("basics");
		form.line(Form.readonly(Settings.$.currency), new StringFormElement(Settings.$.activeCurrencies, StringFormElement.SINGLE_LINE));
		form.line(Form.noNull(Settings.$.dimensionUnit), new StringFormElement(Settings.$.activeUnits, StringFormElement.SINGLE_LINE));
		form.line(Settings.$.barcodeNotEmpty, "");
		
		form.group("sale");
		form.line(Form.noNull(Settings.$.defaultVatType), Form.noNull(Settings.$.centRounding), Form.noNull(Settings.$.rounding));
		form.line(Settings.$.saleCustomerAddressNotEmpty, Settings.$.salePositionArticleNotEmpty, Settings.$.deliveryDateWithTime);
		form.line(Form.noNull(Settings.$.saleCreateStatus), Settings.$.saleCreateInvoice, new EnumFormElement<>(Settings.$.purchaseCreateStatus, false));

		// country and name are copied into the postal address
		form.addDependency(Settings.$.country, (country, settings) -> {
			settings.postal.country = country;
			return settings.postal;
		}, Settings.$.postal);

		// Each dependency writes into the postal object and returns it, so the address element is
		// refreshed. Example: entering a new name sets postal.names to it, and the returned postal
		// value is shown again in the address element.
		form.addDependency(Settings.$.name, (name, settings) -> {
			settings.postal.names = name;
			return settings.postal;
		}, Settings.$.postal);

		return form;
	}
	
	/**
	 * The settings were cloned in createObject, so the stored record changes only here.
	 */
	@Override
	protected Settings save(Settings settings) {
		return Backend.save(settings);
	}
}
