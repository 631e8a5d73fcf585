/*
 * A Code subtype with an integer id; Contact refers to it as its tag.
 */
package lish.model.person;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class ContactTag extends Code {

	public static final ContactTag $ = Keys.of(ContactTag.class);

    public Integer id;

  }
