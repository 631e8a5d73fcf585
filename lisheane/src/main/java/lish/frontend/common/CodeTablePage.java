/*
 * A generic editor page for any code class it is given. getFields collects the editable properties
 * by reflection. It leaves out technical fields, the names id, version, historized and active,
 * transient fields, and lists whose elements are not codes. These fields become the lines of a
 * single-column form and, except for collections, the table columns. For subclasses of Dbo the
 * table gets an active column and activate and deactivate actions instead of delete. Those actions
 * save each row that changes and then call the finished listener.
 */
package lish.frontend.common;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Table of the entries of one plain code class: every field of the class is a column and a line
 * of the form. Codes that can be deactivated are deactivated instead of deleted.
 */
public class CodeTablePage<T> extends SimpleTableEditorPage<T> {

	private final Class<T> clazz;

	public CodeTablePage(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	protected Class<T> getClazz() {
		return clazz;
	}

	private boolean isDbo() {
		return Dbo.class.isAssignableFrom(clazz);
	}

	/**
	 * Computed again on each call, for the columns and for each form.
	 */
	private List<Property> getFields() {
		List<Property> fields = new ArrayList<>();
		for (Property property : Properties.getProperties(clazz).values()) {
			// A field named "version" is dropped even without the annotation.
			boolean technical = property.getAnnotation(TechnicalField.class) != null || StringUtils.equals(property.getName(), "id", "version", "historized", "active");
			// A List of plain values is dropped, while a List of codes stays in the form.
			boolean list = property.getClazz() == List.class && !Codes.isCode(property.getGenericClass());
			if (!technical && !list && !isTransient(property)) {
				fields.add(property);
			}
		}
		return fields;
	}

	private boolean isTransient(Property property) {
		try {
			// getField finds only public fields; if none is found the property counts as not
			// transient.
			return Modifier.isTransient(property.getDeclaringClass().getField(property.getName()).getModifiers());
		} catch (NoSuchFieldException x) {
			return false;
		}
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		// Collections, such as kept lists of codes, appear in the form but not in the table.
		getFields().stream().filter(p -> !Collection.class.isAssignableFrom(p.getClazz())).forEach(columns::add);
		if (isDbo()) {
			// The key object of the class, cast to Dbo, supplies the property key of its active
			// field.
			columns.add(new Dbo.ActiveColumn(((Dbo) Keys.of(clazz)).active));
		}
		return columns.toArray();
	}

	@Override
	protected List<T> load() {
		return Backend.find(clazz, By.all());
	}

	@Override
	protected Form<T> createForm(boolean editable, boolean newObject) {
		Form<T> form = new Form<>(editable, 1);
		getFields().forEach(form::line);
		return form;
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new TableNewObjectEditor());
		actions.add(new TableEditor());
		// Dbo codes are switched on and off instead of deleted.
		if (isDbo()) {
			actions.add(new ActivateTableAction());
			actions.add(new DeactivateTableAction());
		} else {
			actions.add(new DeleteDetailAction());
		}
		return actions;
	}

	/**
	 * Sets the selected rows active; offered when at least one selected row would change.
	 */
	public static class ActivateTableAction<T extends Dbo> extends TablePage.AbstractObjectsAction<T> {

		/**
		 * The state to set; DeactivateTableAction overrides it to false.
		 */
		protected boolean isActivate() {
			return true;
		}

		@Override
		public void run() {
			// Skips null rows and rows already in the target state, saves each changed row
			// separately, then notifies the finished listener with null.
			getSelectedObjects().stream().filter(dbo -> dbo != null && dbo.isActive() != isActivate()).forEach(dbo -> {
				dbo.active = isActivate();
				Backend.save(dbo);
			});
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<T> selection) {
			// A selection of two active rows does not offer Activate but does offer Deactivate.
			return selection.stream().anyMatch(dbo -> dbo != null && dbo.isActive() != isActivate());
		}
	}

	public static class DeactivateTableAction<T extends Dbo> extends ActivateTableAction<T> {

		@Override
		protected boolean isActivate() {
			return false;
		}
	}
}
