package lish.tango;

import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;

/**
 * Writes an entity as JSON: numbers, texts, booleans, dates and enums as values, references as
 * nested objects, lists as arrays. Maps and collections of entities are written the same way. A
 * reference back to an object already being written becomes null.
 */
public class EntityJsonWriter {

	public static String write(Object entity) {
		// The set compares by identity, so only the same instance counts as a cycle, not an equal
		// object.
		return new JsonWriter().write(toJson(entity, Collections.newSetFromMap(new IdentityHashMap<>())));
	}

	private static Object toJson(Object value, Set<Object> path) {
		if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Temporal) {
			return value;
		} else if (value instanceof Enum<?> e) {
			return e.name();
		} else if (value instanceof byte[] || value instanceof char[] || !path.add(value)) {
			// binary data, passwords and cycles are left out
			return null;
		}
		Object result;
		if (value instanceof Collection<?> collection) {
			result = collection.stream().map(v -> toJson(v, path)).toList();
		} else if (value instanceof Map<?, ?> map) {
			Map<String, Object> values = new LinkedHashMap<>();
			// Keys become strings with String.valueOf, so a null key is written as "null".
			map.forEach((k, v) -> values.put(String.valueOf(k), toJson(v, path)));
			result = values;
		} else {
			Map<String, Object> values = new LinkedHashMap<>();
			for (Property property : Properties.getProperties(value.getClass()).values()) {
				values.put(property.getName(), toJson(property.getValue(value), path));
			}
			result = values;
		}
		// Removed after writing, so an object reached twice through different branches is written
		// both times. Only a true cycle becomes null.
		path.remove(value);
		return result;
	}
}
