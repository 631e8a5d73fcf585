package lish.model.common;

/**
 * A code class whose entries are maintained on the codes page, e.g. one that a plugin adds.
 */
public record CodeClass(Class<? extends org.minimalj.model.Code> clazz) {
}
