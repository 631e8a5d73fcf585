package lish.frontend.util;

import java.util.ArrayList;

/**
 * Collects the cells of one form line. An element added with a span is repeated that many times,
 * which makes Form.line merge it into one element over that many columns. A null element becomes
 * an empty cell, so optional elements keep their columns.
 */
public class FormElementList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(Object element) {
		// The index variant below also replaces null, so no position ever holds null.
		return super.add(element != null ? element : "");
	}

	@Override
	public void add(int index, Object element) {
		super.add(index, element != null ? element : "");
	}

	/**
	 * add(x, 3) adds x three times; a span of 0 or less adds nothing.
	 */
	public FormElementList add(Object element, int span) {
		for (int i = 0; i < span; i++) {
			add(element);
		}
		return this;
	}

	public FormElementList add(Object... elements) {
		for (Object element : elements) {
			add(element);
		}
		return this;
	}
}
