package lish.tango;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lish.model.admin.User;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.Table;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserPassword;
import org.minimalj.transaction.Transaction;

/**
 * Lets the Tango client fetch what changed: under PATH, with the parameters login, password,
 * auditId (and tenant if there are several), it answers with the entities that the audit table
 * names after that audit id, read in the user's tenant, as JSON:
 * <code>{"auditId": last audit id, "entities": [{"table": .., "id": .., "entity": {..} or null if deleted}]}</code>.
 * Other paths are passed on.
 */
public class TangoRpcHttpHandler implements MjHttpHandler {
	public static final String PATH = "/tango";
	private static final int MAX_AUDITS = 1000;

	@Override
	public void handle(MjHttpExchange exchange) {
		if (!PATH.equals(exchange.getPath())) {
			return;
		}
		// read only once: the parameters of a POST come from the request body
		Map<String, ? extends Collection<String>> parameters = exchange.getParameters();
		String login = parameter(parameters, "login");
		String password = parameter(parameters, "password");
		String auditId = parameter(parameters, "auditId");
		String tenant = parameter(parameters, "tenant");
		// Both login and password are required; a missing one gives 403.
		if (login == null || password == null) {
			exchange.sendForbidden();
			return;
		}
		try {
			// The tenant parameter counts only when there are several tenants. A tenant that is
			// not a number gives 400.
			Integer tenantId = LisheaneRepository.isMultiTenant() && tenant != null ? Integer.valueOf(tenant) : null;
			if (tenantId != null) {
				// the user is looked up in the tenant the client names
				User tempUser = new User();
				tempUser.tenant = tenantId;
				Subject.setCurrent(new Subject(tempUser));
			}
			UserPassword userPassword = new UserPassword();
			userPassword.user = login;
			userPassword.password = password.toCharArray();
			User user = (User) Backend.execute(new RetrieveUserTransaction(userPassword));
			if (user == null) {
				exchange.sendForbidden();
				return;
			}
			if (tenantId != null) {
				// Overwritten so the changes are read in the tenant the client named.
				user.tenant = tenantId;
			}
			Subject.setCurrent(new Subject(user));
			// Without auditId the changes are read from the beginning of the audit table.
			String json = Backend.execute(new ChangesTransaction(auditId != null ? Long.parseLong(auditId) : 0));
			exchange.sendResponse(200, json, "application/json");
		} catch (NumberFormatException x) {
			exchange.sendResponse(400, x.getMessage(), "text/plain");
		} finally {
			// Cleared on every path, including the 403 and 400 answers.
			Subject.setCurrent(null);
		}
	}

	private static String parameter(Map<String, ? extends Collection<String>> parameters, String name) {
		Collection<String> values = parameters.get(name);
		// Only the first value of a repeated parameter counts.
		return values != null && !values.isEmpty() ? values.iterator().next() : null;
	}

	public static class ChangesTransaction implements Transaction<String> {
		private static final long serialVersionUID = 1L;

		private final long auditId;

		public ChangesTransaction(long auditId) {
			this.auditId = auditId;
		}

		@Override
		public String execute() {
			// With no newer audit rows the given auditId comes back unchanged, and the client asks
			// again from the same point.
			long lastAuditId = auditId;
			// an entity changed several times is answered once, at the place of its last change
			Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
			try (Connection connection = sqlRepository().getConnection();
					PreparedStatement statement = connection.prepareStatement("SELECT id, table_, rowid_ FROM audt WHERE id > ? ORDER BY id LIMIT " + MAX_AUDITS)) {
				statement.setLong(1, auditId);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						lastAuditId = resultSet.getLong(1);
						String table = resultSet.getString(2);
						Object id = resultSet.getObject(3);
						Map<String, Object> change = new LinkedHashMap<>();
						change.put("table", table);
						change.put("id", id);
						// Read at the time of the request, so the entity shows its current state,
						// or null once deleted.
						change.put("entity", readEntity(table, id));
						// Re-putting an existing key keeps its old place in a LinkedHashMap.
						// Removing it first moves the entity to the place of its latest change.
						changes.remove(table + ":" + id);
						changes.put(table + ":" + id, change);
					}
				}
			} catch (SQLException x) {
				throw new RuntimeException(x);
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("auditId", lastAuditId);
			result.put("entities", new ArrayList<>(changes.values()));
			return EntityJsonWriter.write(result);
		}

		private Object readEntity(String tableName, Object id) {
			if (id == null) {
				return null;
			}
			for (Map.Entry<String, AbstractTable<?>> entry : sqlRepository().getTableByName().entrySet()) {
				// Compared without case because the audit table holds lower-case table names. List
				// tables are not Table instances and are skipped.
				if (entry.getKey().equalsIgnoreCase(tableName) && entry.getValue() instanceof Table<?> table) {
					return read(table.getClazz(), id);
				}
			}
			return null;
		}
	}

	/**
	 * Used when auditing is switched off: without the audit table there are no changes to answer.
	 */
	public static class NoTangoRpcHttpHandler implements MjHttpHandler {

		@Override
		public void handle(MjHttpExchange exchange) {
			if (PATH.equals(exchange.getPath())) {
				exchange.sendResponse(403, "Tango ist nicht verfügbar: die Protokollierung der Änderungen (auditing) ist ausgeschaltet", "text/plain");
			}
		}
	}
}
