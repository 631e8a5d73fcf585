/*
 * A text form element for a file path with a trailing button that opens a file chooser. A click,
 * while the field is editable, opens a chooser in the working directory that lists folders and
 * ".mv.db" files. Each change of selection goes straight into the field through setValue, which
 * cuts the path to the property's size limit. setEnabled switches editability, and the button
 * checks that before doing anything.
 */
package lish;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;

public class FilepickerFormElement extends AbstractFormElement<String> implements Enable {

	/**
	 * Loads the SVG from the package folder of Lish, here "lish/openFilechooser.svg".
	 */
	private final Icon ICON_FIELD_ACTION = new FlatSVGIcon(
			Lish.class.getPackage().getName().replace(".", "/") + "/openFilechooser.svg");

	private final Frontend.Input<String> textField;
	private int maxLength;

	public FilepickerFormElement(String key) {
		this(Keys.getProperty(key));
	}

	public FilepickerFormElement(Property property) {
		super(property);

		// The size comes from the property's annotation, and setValue truncates only when it is
		// positive.
		maxLength = AnnotationUtil.getSize(property);
		textField = Frontend.getInstance().createTextField(maxLength, null, null, listener());
	
		final JButton button = new JButton(ICON_FIELD_ACTION);
		((JComponent) textField).putClientProperty("JTextField.trailingComponent", button);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The button itself stays clickable when the element is disabled, so this check
				// makes it do nothing while the field is not editable.
				if (!((JTextComponent) textField).isEditable()) {
					return;
				}
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setCurrentDirectory(new File("."));
				fileChooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return null;
					}
					
					@Override
					public boolean accept(File f) {
						// Folders, to move into them, and files ending in ".mv.db" are listed, the
						// same suffix LishConfiguration.DATABASE_POSTFIX requires.
						return f.isDirectory() || f.getName().endsWith(".mv.db");
					}
				});
				// The field is updated as soon as the selection changes, before the dialog is
				// confirmed. The result of showOpenDialog is not read, so cancelling keeps the
				// last selected path in the field.
				fileChooser.addPropertyChangeListener(e -> {
					if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()) && fileChooser.getSelectedFile() != null) {
						setValue(fileChooser.getSelectedFile().getAbsolutePath());
					}
				});
				fileChooser.showOpenDialog(button);
			}
		});
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}

	@Override
	public void setValue(String string) {
		if (string != null && maxLength > 0) {
			if (string.length() > maxLength) {
				// With maxLength 10, for example, "/home/a/b.mv.db" becomes "/home/a/b.".
				string = string.substring(0, maxLength);
			}
		}
		textField.setValue(string);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		textField.setEditable(enabled);
	}
}
