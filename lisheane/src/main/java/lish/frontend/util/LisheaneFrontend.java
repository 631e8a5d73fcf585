/*
 * Applies named style hints and placeholders to frontend components, for both the JSON frontend
 * and Swing. A JSON component receives the style name as its CSS class. A Swing component has the
 * known names translated into right alignment, a preferred size or a grid layout, and keeps the
 * name as a client property.
 */
package lish.frontend.util;

import com.formdev.flatlaf.extras.components.FlatTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.impl.swing.toolkit.SwingFormContent;

public class LisheaneFrontend {
	
	public static final String SMALL_TEXT_AREA = "smallTextarea";
	public static final String TEXT_ALIGN_RIGHT = "textAlignRight";
	public static final String COUNTRY_ZIP_CITY = "countryZipCity";
	public static final String ADDRESS_NAMES = "addressNames";
	
	/**
	 * JLabel is tested before the general JComponent branch because a label is also a JComponent,
	 * so a label only gets right alignment and never receives the CssClass client property.
	 */
	public static void setCssClass(Frontend.IComponent component, String cssClass) {
		if (component instanceof JsonComponent jsonComponent) {
			jsonComponent.setCssClass(cssClass);
		} else if (component instanceof JLabel label) {
			if (TEXT_ALIGN_RIGHT.equals(cssClass)) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			}
		} else if (component instanceof JComponent jComponent) {
			if (SMALL_TEXT_AREA.equals(cssClass)) {
				jComponent.setPreferredSize(new Dimension(jComponent.getPreferredSize().width, SwingFormContent.getFixHeight()));
			} else if (COUNTRY_ZIP_CITY.equals(cssClass)) {
				// This expects the component to hold at least three children in order. The first
				// is fixed at 45 pixels wide with no horizontal weight, and the third gets weightx
				// 1.0, so it takes all extra width.
				GridBagLayout layout = new GridBagLayout();
				Component zip = jComponent.getComponent(0);
				zip.setPreferredSize(new Dimension(45, zip.getPreferredSize().height));
				layout.setConstraints(zip, new GridBagConstraints(0,0,1,1,0.0,50.0,GridBagConstraints.BASELINE, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,4), 0,0));
				layout.setConstraints(jComponent.getComponent(1), new GridBagConstraints(1,0,1,1,0.0,100.0,GridBagConstraints.BASELINE, GridBagConstraints.HORIZONTAL, new Insets(0,4,0,4), 0,0));
				layout.setConstraints(jComponent.getComponent(2), new GridBagConstraints(2,0,1,1,1.0,200.0,GridBagConstraints.BASELINE, GridBagConstraints.HORIZONTAL, new Insets(0,4,0,0), 0,0));
				jComponent.setLayout(layout);
			} else if (ADDRESS_NAMES.equals(cssClass)) {
				Dimension preferredSize = jComponent.getPreferredSize();
				// Height grows by three quarters, multiplied before the integer division, e.g. a
				// preferred height of 20 becomes 20 * 7 / 4 = 35.
				Dimension newPreferredSize = new Dimension(preferredSize.width, preferredSize.height * 7 / 4);
				jComponent.setPreferredSize(newPreferredSize);
			}
			
			// The client property is set for any style name, including names none of the branches
			// above recognize.
			jComponent.putClientProperty("CssClass", cssClass);
		}
	}
	
	/**
	 * Components that are neither JSON text fields nor FlatLaf text fields are left unchanged.
	 */
	public static void setPlaceHolder(Frontend.IComponent component, String placeHolder) {
		if (component instanceof JsonTextField jsonTextField) {
			jsonTextField.setPlaceholder(placeHolder);
		} else if (component instanceof FlatTextField flatTextField) {
			flatTextField.setPlaceholderText(placeHolder);
		}
	}
	
}
