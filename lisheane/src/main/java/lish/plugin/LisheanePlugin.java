/*
 * Defines the extension hooks a Lisheane plugin can implement, each with a default so a plugin
 * overrides only what it needs. Apart from resource bundles, every default is neutral: no-op,
 * null, an empty list, false, or its argument returned unchanged.
 */
package lish.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lish.Lisheane;
import lish.backend.sync.FileImport;
import lish.model.common.CodeClass;
import lish.model.order.OrderBase;

import org.jetbrains.annotations.Nullable;
import org.minimalj.application.Application;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;

public interface LisheanePlugin {
	default List<ResourceBundle> getResourceBundle(Locale locale) {
		// Loads bundles for the runtime class of the implementing plugin rather than for this
		// interface, so each plugin gets bundles associated with its own class.
		return Application.loadResourceBundles(locale, getClass());
	}

	@Nullable
	default Repository createRepository(Model model) {
		return null;
	}

	default void initBackend() {};

	default void initData() {};

	default void transactionCompleted(Transaction<?> transaction) {
	}

	default void initFrontend() {};

	@Nullable
	default InputStream getIcon() {
		return null;
	}

	default List<CodeClass> getCodeClasses() {
		return List.of();
	}

	/**
	 * A plugin can wrap next and delegate requests it does not handle, as
	 * LisheaneDocumentHttpHandler does; returning next adds nothing to the chain.
	 */
	default MjHttpHandler createHttpHandler(MjHttpHandler next) {
		return next;
	}

	default boolean search(String term) { return false; };

	default ActionGroup addNavigationActions(Lisheane.NavigationGroup group, ActionGroup actions) {
		return actions;
	};

	@Nullable
	default byte[] print(OrderBase<?, ?> order) {
		return null;
	}
	
	default List<FileImport> getFileImports() {
		return List.of();
	}
	
	default Integer createTenant(Integer tenant) {
		return tenant;
	}
}
