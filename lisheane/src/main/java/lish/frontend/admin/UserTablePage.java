/*
 * Lists, creates and edits application users with their roles and departments, and can show a QR
 * code describing the current tenant and user. Users are loaded from the backend, shown with five
 * columns, and edited in a form whose role checkboxes bind to individual roles rather than to a
 * single field. New users get the main department when one exists, and validation runs before
 * saving. The table actions add activation and deactivation, plus a page that turns the
 * TangoServer information into JSON, encodes it as a QR code and shows it as a PNG image.
 */
package lish.frontend.admin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lish.frontend.common.CodeTablePage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Dbo;
import lish.tango.EntityJsonWriter;
import lish.tango.TangoServer;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CheckBoxFormElement;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

public class UserTablePage extends SimpleTableEditorPage<User> {

	@Override
	protected Object[] getColumns() {
		// Column order here is the display order: login, roles, departments, last login, then the
		// active flag rendered through Dbo.ActiveColumn.
		List<Object> columnList = new ArrayList<>();
		columnList.add(User.$.login);
		columnList.add(User.$.getRoleNamesText());
		columnList.add(User.$.getDepartmentNamesText());
		columnList.add(User.$.lastLogin);
		columnList.add(new Dbo.ActiveColumn(User.$.active));
		return columnList.toArray();
	}

	@Override
	protected Form<User> createForm(boolean editable, boolean newObject) {
		// A three-column form, so the sale, purchase and stock checkboxes fit on one line and the
		// next two roles on the following line.
		Form<User> form = new Form<>(3);

		// Login can only be typed for a new user and is read-only afterwards, which is why
		// validate checks login uniqueness only for new objects.
		if (newObject) {
			form.line(User.$.login);
		} else {
			form.line(Form.readonly(User.$.login));
		}
		form.line(User.$.password);

		// Captions are switched off while the role checkboxes are added and switched back on just
		// before the departments line, so only departments shows its caption.
		form.setIgnoreCaption(true);
		form.group("roleAdmin");
		form.line(createRoleFormElement("admin", editable));
		form.group("roles");
		form.line(createRoleFormElement("sale", editable), createRoleFormElement("purchase", editable), createRoleFormElement("stock", editable));
		form.line(createRoleFormElement("accounting", editable), createRoleFormElement("hr", editable));
		form.group("departments");
		form.setIgnoreCaption(false);
		form.line(User.$.departments);

		return form;
	}

	protected CheckBoxFormElement createRoleFormElement(String role, boolean editable) {
		// Each checkbox reads and writes one named role on the user through UserRoleProperty,
		// instead of binding to a field of User.
		return new CheckBoxFormElement(new UserRoleProperty(new UserRole(role)), editable);
	}

	@Override
	public int getWidth() {
		return 300;
	}

	@Override
	protected User createObject() {
		User user = new User();
		// Pre-selecting the main department means a new user given sale, purchase or stock already
		// satisfies the department check in validate.
		Department mainDepartment = Department.getMainDepartment();
		if (mainDepartment != null) {
			user.departments.add(mainDepartment);
		}
		return user;
	}

	@Override
	protected void validate(User user, boolean newObject, List<ValidationMessage> validationMessages) {
		if (newObject) {
			// Any stored user with the same login, counted through the backend, makes the login
			// invalid.
			if (Backend.count(User.class, By.field(User.$.login, user.login)) > 0) {
				validationMessages.add(Validation.createInvalidValidationMessage(User.$.login));
			}
		}
		// Users whose hasRole check matches sale, purchase or stock need at least one department;
		// other roles may have none.
		if (user.departments.isEmpty() && user.hasRole("sale", "purchase", "stock")) {
			validationMessages.add(Validation.createEmptyValidationMessage(User.$.departments));
		}
	}

	@Override
	protected List<User> load() {
		// Only users matched by the visible criteria are shown, sorted by login.
		Criteria criteria = User.$.visible();
		return Backend.find(User.class, criteria.order(User.$.login));
	}

	@Override
	protected User save(User editedObject, User originalObject) {
		return super.save(editedObject, originalObject);
	}

	@Override
	public List<Action> getTableActions() {
		// Actions appear in this order: new, edit, activate, deactivate, QR information.
		List<Action> actions = new ArrayList<>();
		actions.add(new TableNewObjectEditor());
		actions.add(new TableEditor());
		actions.add(new CodeTablePage.ActivateTableAction());
		actions.add(new UserDeactivateTableAction());
		actions.add(new TangoServerInformationAction());
		return actions;
	}

	//////////////////////////////////////////

	private static class UserDeactivateTableAction extends CodeTablePage.DeactivateTableAction<User> {

		@Override
		public void selectionChanged(List<User> selectedObjects) {
			// The superclass sets the enabled state first and the next line overrides it:
			// deactivation is allowed only if at least one selected user is active and not an
			// admin.
			super.selectionChanged(selectedObjects);
			// admin users must not be locked
			setEnabled(selectedObjects.stream().anyMatch(o -> o.isActive() && !o.hasRole("admin")));
		}
	}
	
	//////////////////////////////////////////
	
	private static class TangoServerInformationAction extends TablePage.AbstractObjectAction<User> {

		@Override
		protected boolean accept(User user) {
			// The QR action accepts a user only when one is selected and hasRole matches stock or
			// admin.
			return user != null && user.hasRole("stock", "admin");
		}

		@Override
		public void run() {
			Frontend.show(new QrPage());
		}
	}
	
	public static class QrPage implements Page {

		public static class QrPageModel {
			public static final QrPageModel $ = Keys.of(QrPageModel.class);

			public byte[] image;
		}

		@Override
		public Frontend.IContent getContent() {
			QrPageModel model = new QrPageModel();
			try {
				TangoServer information = new TangoServer();
				information.url = "http://localhost:8080/";
				// Both id and tenant name come from the global settings, and the user name from
				// the currently logged-in subject.
				information.id = Settings.get().id;
				information.tenantName = Settings.get().name;
				information.user = Subject.getCurrent().getName();
				
				int size = 800;
				QRCodeWriter qrCodeWriter = new QRCodeWriter();
				// Low error correction leaves the most room in the code for the JSON text, and the
				// matrix is generated at 800 by 800 modules.
				BitMatrix byteMatrix = qrCodeWriter.encode(
						EntityJsonWriter.write(information),
						BarcodeFormat.QR_CODE,
						size, size,
						Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L));

				// The matrix is square here because width and height were both passed as size, so
				// its width serves for both image dimensions.
				int matrixWidth = byteMatrix.getWidth();
				BufferedImage image = new BufferedImage(matrixWidth, matrixWidth, BufferedImage.TYPE_INT_RGB);
				image.createGraphics();

				Graphics2D graphics = (Graphics2D) image.getGraphics();
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, matrixWidth, matrixWidth);
				// Paint and save the image using the ByteMatrix
				graphics.setColor(Color.BLACK);

				// Each set matrix cell becomes one black pixel at (x = i, y = j) on the white
				// background, giving a one-to-one pixel image.
				for (int i = 0; i < matrixWidth; i++) {
					for (int j = 0; j < matrixWidth; j++) {
						if (byteMatrix.get(i, j)) {
							graphics.fillRect(i, j, 1, 1);
						}
					}
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(image, "png", baos);
				model.image = baos.toByteArray();
			} catch (Exception x) {
				// On any failure the stack trace is printed and model.image stays null, so the
				// page still opens but shows no image.
				x.printStackTrace();
			}
			// A read-only form with a single non-editable image element displays the PNG bytes.
			Form<QrPageModel> form = new Form<>(false);
			form.line(new ImageFormElement(QrPageModel.$.image, false));
			form.setObject(model);
			return form.getContent();
		}
	}

}
