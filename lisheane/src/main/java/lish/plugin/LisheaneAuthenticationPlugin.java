package lish.plugin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.action.Action;
import org.minimalj.security.Authentication;

/**
 * A plugin that brings its own login and, optionally, an action with which a visitor creates a new
 * tenant. The first plugin in the list that answers wins.
 */
public interface LisheaneAuthenticationPlugin extends LisheanePlugin {

	/**
	 * May return null. The plugin is then skipped and the next one in the list is asked.
	 */
	@Nullable
	Authentication createAuthentication();

	@Nullable
	default Action createTenantCreator() {
		return null;
	}

	static Optional<Authentication> getAuthentication(List<LisheanePlugin> plugins) {
		// Plugins are asked in list order, and the first non-null authentication is used. The
		// result is empty when no plugin answers, including for an empty list.
		return authenticationPlugins(plugins).map(LisheaneAuthenticationPlugin::createAuthentication).filter(Objects::nonNull).findFirst();
	}

	static Optional<Action> getTenantCreator(List<LisheanePlugin> plugins) {
		// Same rule as getAuthentication. The default returns null, so plugins without a tenant
		// creator are passed over.
		return authenticationPlugins(plugins).map(LisheaneAuthenticationPlugin::createTenantCreator).filter(Objects::nonNull).findFirst();
	}

	private static Stream<LisheaneAuthenticationPlugin> authenticationPlugins(List<LisheanePlugin> plugins) {
		// Plugins of other kinds are ignored.
		return plugins.stream().filter(LisheaneAuthenticationPlugin.class::isInstance).map(LisheaneAuthenticationPlugin.class::cast);
	}
}
