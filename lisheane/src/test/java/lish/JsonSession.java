package lish;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * One browser session of the web frontend: sends the JSON requests the browser sends to a
 * JsonPageManager and keeps the components of the answers, so a test clicks actions, fills
 * fields and selects table rows by their texts.
 */
public class JsonSession {
	private final JsonPageManager pageManager;
	/**
	 * Insertion order is the order of arrival. collect() moves a re-sent component to the end, so
	 * the lookups below that keep the last match find the newest one.
	 */
	private final Map<String, Map<String, Object>> components = new LinkedHashMap<>();
	public Map<String, Object> output;

	/**
	 * Opens a session of the started application (see LisheaneTestSupport.start), showing the
	 * login.
	 */
	public JsonSession() {
		this(Map.of("path", "/"));
	}

	/** Opens a session with the remember-me token that an earlier login sent to the browser. */
	public JsonSession(String rememberMeToken) {
		this(Map.of("path", "/", "rememberMeToken", rememberMeToken));
	}

	private JsonSession(Map<String, Object> initialize) {
		// Sets a frontend only when none is set yet, so a frontend that a test sets before the
		// backend stays in place.
		if (!Frontend.isAvailable()) {
			Frontend.setInstance(new JsonFrontend());
		}
		pageManager = new JsonPageManager();
		send(initialize);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> send(Map<String, Object> input) {
		// An answer with "wait" means the request is still running. It is asked for again with a
		// rising retry count until the real answer comes.
		output = (Map<String, Object>) JsonReader.read(pageManager.handle(new JsonWriter().write(input)));
		for (long retry = 1; output.containsKey("wait"); retry++) {
			output = (Map<String, Object>) JsonReader.read(pageManager.handle(new JsonWriter().write(Map.of("retry", retry))));
		}
		collect(output);
		// Forgets the ids listed as closed dialogs, so save() finds no saveAction of a closed
		// dialog.
		if (output.get("closeDialog") instanceof Collection<?> closed) {
			closed.forEach(components::remove);
		}
		Map<String, Map<String, Object>> changes = (Map<String, Map<String, Object>>) output.get("propertyChanges");
		if (changes != null) {
			changes.forEach((id, values) -> {
				// Changes to components that were never collected are ignored. The new values are
				// walked because they can hold new components.
				if (components.containsKey(id)) {
					components.get(id).putAll(values);
					collect(values);
				}
			});
		}
		return output;
	}

	@SuppressWarnings("unchecked")
	private void collect(Object object) {
		if (object instanceof Map<?, ?> map) {
			// Only a map with a String id and a type counts as a component. All nested maps and
			// lists are walked as well.
			if (map.get("id") instanceof String id && map.containsKey("type")) {
				// Removing before putting moves the component to the end of the insertion order.
				components.remove(id);
				components.put(id, (Map<String, Object>) map);
			}
			map.values().forEach(this::collect);
		} else if (object instanceof Collection<?> collection) {
			collection.forEach(this::collect);
		}
	}

	public static String caption(Object key) {
		return Resources.getPropertyName(Keys.getProperty(key));
	}

	/** The last sent component whose text, caption or name is the given text. */
	public Map<String, Object> component(String text) {
		Map<String, Object> found = null;
		for (Map<String, Object> component : components.values()) {
			// The last match wins. If none matches, requireNonNull throws with the text as its
			// message.
			if (text.equals(component.get("text")) || text.equals(component.get("caption")) || text.equals(component.get("name")) || text.equals(component.get("placeholder"))) {
				found = component;
			}
		}
		return Objects.requireNonNull(found, text);
	}

	/** The last sent component of the form element with the given name that is no switch, e.g. the combo box a switch shows. */
	public Map<String, Object> input(String name) {
		Map<String, Object> found = null;
		for (Map<String, Object> component : components.values()) {
			// Form elements are found through the end of their "ui" expression, e.g.
			// getElement("name"). Switches are skipped so the inner input is found.
			if (String.valueOf(component.get("ui")).endsWith("getElement(\"" + name + "\")") && !"Switch".equals(component.get("type"))) {
				found = component;
			}
		}
		return Objects.requireNonNull(found, name);
	}

	public boolean has(String text) {
		return components.values().stream().anyMatch(c -> text.equals(c.get("text")) || text.equals(c.get("caption")));
	}

	public JsonSession click(String actionText) {
		send(Map.of("activatedAction", component(actionText).get("id")));
		return this;
	}

	/** Clicks the save action of the last dialog, or the action of the login page. */
	@SuppressWarnings("unchecked")
	public JsonSession save() {
		Object action = null;
		for (Map<String, Object> component : components.values()) {
			if (component.containsKey("saveAction")) {
				action = component.get("saveAction");
			} else if ("Login".equals(component.get("type"))) {
				// On the login page the action to click is the one at loginActionIndex in its
				// actions. Whichever candidate comes last in arrival order wins.
				action = ((List<Object>) component.get("actions")).get(((Number) component.get("loginActionIndex")).intValue());
			}
		}
		send(Map.of("activatedAction", ((Map<String, Object>) Objects.requireNonNull(action)).get("id")));
		return this;
	}

	public boolean enabled(String actionText) {
		// A component without "enabled" counts as enabled.
		return !Boolean.FALSE.equals(component(actionText).get("enabled"));
	}

	/** Enters a value like the browser: a password as its characters, other values as sent. */
	public JsonSession set(String caption, Object value) {
		Map<String, Object> component = component(caption);
		if ("password".equals(component.get("inputType"))) {
			// A password goes as a list of one-character strings, e.g. "ab" as ["a", "b"].
			value = ((String) value).chars().mapToObj(c -> String.valueOf((char) c)).toList();
		}
		Map<String, Object> changedValue = new HashMap<>();
		changedValue.put((String) component.get("id"), value);
		send(Map.of("changedValue", changedValue));
		return this;
	}

	/** Chooses the option with the given text in a combo box. */
	public JsonSession choose(String caption, String optionText) {
		return choose(component(caption), optionText);
	}

	@SuppressWarnings("unchecked")
	public JsonSession choose(Map<String, Object> comboBox, String optionText) {
		Map<String, Map<String, Object>> options = (Map<String, Map<String, Object>>) comboBox.get("options");
		// Options are keyed by the id sent back. The first option with the text is taken, and none
		// throws NoSuchElementException.
		String option = options.entrySet().stream().filter(e -> optionText.equals(e.getValue().get("text"))).map(Map.Entry::getKey).findFirst().orElseThrow();
		send(Map.of("changedValue", Map.of(comboBox.get("id"), option)));
		return this;
	}

	public JsonSession login(String user, String password) {
		return set(caption(LisheaneAuthentication.UserPasswordTenant.$.user), user).set(caption(LisheaneAuthentication.UserPasswordTenant.$.password), password).click(Resources.getString("LoginAction"));
	}

	/** The last sent component of a type, e.g. "Table" or "Image". */
	public Map<String, Object> last(String type) {
		Map<String, Object> found = null;
		for (Map<String, Object> component : components.values()) {
			if (type.equals(component.get("type"))) {
				found = component;
			}
		}
		return Objects.requireNonNull(found, type);
	}

	private Map<String, Object> table() {
		return last("Table");
	}

	/** The rows of the last sent table, each cell as its text. */
	@SuppressWarnings("unchecked")
	public List<List<String>> rows() {
		List<List<String>> rows = new ArrayList<>();
		for (List<Object> row : (List<List<Object>>) table().get("tableContent")) {
			// A cell is either a map whose "value" is taken, or a plain value. A null becomes
			// "null".
			rows.add(row.stream().map(cell -> cell instanceof Map<?, ?> map ? String.valueOf(map.get("value")) : String.valueOf(cell)).toList());
		}
		return rows;
	}

	private int row(String cellText) {
		List<List<String>> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// Index of the first row in the last sent table that has the text in any cell.
			if (rows.get(i).contains(cellText)) {
				return i;
			}
		}
		throw new IllegalArgumentException(cellText + " not in " + rows);
	}

	public JsonSession select(String cellText) {
		send(Map.of("tableSelection", Map.of("table", table().get("id"), "rows", List.of(row(cellText)))));
		return this;
	}

	/** Double click on a row. */
	public JsonSession open(String cellText) {
		send(Map.of("tableAction", Map.of("table", table().get("id"), "row", row(cellText))));
		return this;
	}

	public String message() {
		return (String) output.get("message");
	}

	/** The title of the page shown by the last request, null if none was shown. */
	@SuppressWarnings("unchecked")
	public String shownPage() {
		Map<String, Object> page = (Map<String, Object>) output.get("showPage");
		return page != null ? (String) page.get("title") : null;
	}

	public boolean loggedIn() {
		// True only if the last answer says true for canLogout. It is false while a new password
		// is still asked for.
		return Boolean.TRUE.equals(output.get("canLogout"));
	}
}
