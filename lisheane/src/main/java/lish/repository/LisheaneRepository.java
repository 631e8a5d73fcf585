/*
 * Extends SqlRepository for H2 and PostgreSQL, telling them apart by the DataSource class and
 * caching the answer. Construction may start H2 servers, which closeAllConnections stops. Schema
 * preparation has two hooks. beforeSchemaPreparation renames legacy tables, columns and enum
 * values and fills null columns. afterSchemaPreparation installs change triggers that write into
 * the audt table, adds the business-year constraint and makes the account number unique.
 * LisheaneIdentifier and the createTable override decide table and column names, and the remaining
 * methods run raw SQL, list columns and compute sums.
 */
package lish.repository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.LisheaneAuthentication;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.frontend.order.Calculation;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.AssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.ContainedSubTable;
import org.minimalj.repository.sql.ListTable;
import org.minimalj.repository.sql.SchemaPreparation;
import org.minimalj.repository.sql.SqlIdentifier;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.UnclosingConnection;
import org.postgresql.ds.common.BaseDataSource;

public class LisheaneRepository extends SqlRepository {
	protected final static Logger LOG = Logger.getLogger(LisheaneRepository.class.getName());
	
	/**
	 * Null until first asked, then cached by isH2 and isPostgres.
	 */
	private Boolean isH2, isPostgres;
	/**
	 * Hold the H2 Server objects from startH2Server; closeAllConnections casts them back to stop
	 * them.
	 */
	private Object h2WebServer;
	private Object h2TcpServer;

	public LisheaneRepository(Model model) {
		this(DataSourceFactory.create(), model.getEntityClasses());
	}
	
	public LisheaneRepository(DataSource dataSource, Class<?>... classes) {
		super(dataSource, classes);
		// Runs after the super constructor has stored dataSource, which isH2 inspects.
		startH2Server();
	}

	/**
	 * Inside a transaction it asks the current repository, and any other repository type means
	 * false. Outside one it reruns itself as a transaction so the first branch answers. The
	 * intersection cast makes the lambda serializable.
	 */
	public static boolean isMultiTenant() {
		if (Backend.getInstance().isInTransaction()) {
			return Backend.getInstance().getRepository() instanceof LisheaneRepository lisheaneRepository
					? lisheaneRepository.multiTenant()
					: false;
		} else {
			return (boolean) Backend.execute((Transaction<Boolean> & Serializable) () -> isMultiTenant());
		}
	}

	/**
	 * The base repository is single-tenant; subclasses can override this.
	 */
	protected boolean multiTenant() {
		return false;
	}

	/**
	 * Runs the supplier directly and rethrows its SQLException unchecked.
	 */
	public <T> T executeAsTenant(SqlExceptionSupplier<T> runnable, int tenant) {
		try {
			return runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}
	
    /**
     * Runnable form of the method above, with the same unchecked rethrow.
     */
    public void executeAsTenant(SqlExceptionRunnable runnable, int tenant) {
		try {
			runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	@Override
	protected UnclosingConnection allocateConnection(int transactionIsolationLevel) {
		Connection connection = super.allocateConnection(transactionIsolationLevel);
		// Each H2 connection gets VALUE removed from the keywords, because LisheaneIdentifier
		// names columns "value".
		if (isH2()) {
			try (Statement statement = connection.createStatement();) {
				statement.execute("SET NON_KEYWORDS VALUE");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return (UnclosingConnection) connection;
	}
	
	@Override
	public void closeAllConnections() {
		super.closeAllConnections();
		// Both servers are set together in startH2Server, so a set web server means the TCP server
		// is set too.
		if (isH2() && h2WebServer != null) {
			((Server) h2WebServer).stop();
			((Server) h2TcpServer).stop();
		}
	}

	private void startH2Server() {
		try {
			// Servers start only in dev mode or when the h2Server setting is "true". An
			// SQLException is printed, and the repository goes on without servers.
			if (isH2() && (Configuration.isDevModeActive() || "true".equals(Configuration.get("h2Server", "false")))) {
				Server server = Server.createTcpServer().start();
				LOG.fine("TCP H2 Server started on " + server.getURL());
				this.h2TcpServer = server;

				// The web server is created but not started here; closeAllConnections stops both.
				server = Server.createWebServer();
				LOG.fine("Web H2 Server started on " + server.getURL());
				this.h2WebServer = server;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	protected boolean isH2() {
		if (isH2 == null) {
			try {
				this.isH2 = (dataSource instanceof JdbcDataSource);
			} catch (Error x) {
				// maybe NoClassDefFoundError
				this.isH2 = false;
			}
		}
		return isH2;
	}
	
	protected boolean isPostgres() {
		if (isPostgres == null) {
			try {
				this.isPostgres = dataSource instanceof BaseDataSource;
			} catch (Error x) {
				// maybe NoClassDefFoundError
				this.isPostgres = false;
			}
		}
		return isPostgres;
	}
	
	protected void beforeSchemaPreparation(SchemaPreparation schemaPreparation) {
		renameTable("Mandant", Settings.class);
		// A missing new table takes over the old one by renaming. If both exist, the old one is
		// dropped and its rows are not merged.
		if (!existsTable(name(AccountConfiguration.class))) {
			renameTable("settings__accountconfiguration", AccountConfiguration.class);
		} else {
			if (existsTable("settings__accountconfiguration")) {
				dropTable("settings__accountconfiguration");
			}
		}
		// Each rename checks for the old name first, so running these steps on an already migrated
		// schema changes nothing.
		renameColumn(AccountConfiguration.class, "cashGroup", "liquidGroup");

		
		renameColumn(OrderPrintFormat.class, "mandant", "sender");
		renameColumn(OrderPrintFormat.class, "mandantLogo", "senderLogo");
		renameColumn(OrderPrintFormat.class, "mandantOverRecipient", "senderOverRecipient");
		renameColumn(Article.class, "vp", "price");
		renameColumn(Article.class, "ekp", "purchasePrice");
		renameColumn(AssortmentArticle.class, "vp", "price");
		// The enum renames use PostgreSQL enum_range, so they are skipped on H2 and on a fresh
		// schema.
		if (!isH2() && schemaPreparation == SchemaPreparation.update) {
			renameEnumValue("tariffbase", "vp", "price");
			renameEnumValue("tariffbase", "ekp", "purchasePrice");
		}
		if (schemaPreparation == SchemaPreparation.update) {
			if (existsTable(name(Article.class))) {
				// Gives articles without a price a price of 0.
				execute("UPDATE " + name(Article.class) + " SET " + name(Article.$.price) + " = 0 WHERE " + name(Article.$.price) + " IS NULL");
			}
			
			if (existsTable(name(AccountConfiguration.class))) {
				String liquidGroup = name(AccountConfiguration.$.liquidGroup);
				// Sets a missing liquidGroup to the id of the account whose number is 10.
				execute("UPDATE " + name(AccountConfiguration.class) + " SET " + liquidGroup + " = (SELECT id FROM " + name(Account.class) + " WHERE " + name(Account.$.number) + " = 10) WHERE " + liquidGroup + " IS NULL");
			}
		}
		
	}

	@Override
	public boolean existsTable(String name) {
		// Counts tables in the current schema whose name matches case-insensitively via ilike; a
		// null count means false.
		Integer tableCount = execute(Integer.class, "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema AND table_name ilike '" + name + "'");
		return tableCount != null && tableCount > 0;
	}

	@Override
	public void renameTable(String oldName, Class<?> clazz) {
		if (existsTable(oldName)) {
			String newName = name(clazz);
			LOG.info("Alter table " + oldName + " rename to " + newName);
			// Does nothing when the old table is absent, so repeated preparation is harmless.
			execute("ALTER TABLE " + oldName + " RENAME TO " + newName);
		}
	}

	@Override
	public void dropTable(String name) {
		LOG.info("Drop table " + name);
		// Drops without checking, so callers test existsTable first.
		execute("DROP TABLE " + name);
	}

	@Override
	public void renameColumn(Class<?> clazz, String oldName, String newName) {
		// The rename happens only if the table has the old column, again matched
		// case-insensitively.
		Integer columnCount = execute(Integer.class, "SELECT count(*) FROM information_schema.columns WHERE table_schema = current_schema AND table_name ilike '" + name(clazz) + "' AND column_name ilike '" + oldName + "'");
		if (columnCount != null && columnCount > 0) {
			LOG.info("Alter table " + name(clazz) + " rename column " + oldName + " to " + newName);
			execute("ALTER TABLE " + name(clazz) + " RENAME COLUMN " + oldName + " TO " + newName);
		}
	}

	private void renameEnumValue(String enumName, String oldName, String newName) {
		// Reads at most 1000 labels of the PostgreSQL enum type and renames only if the old label
		// is among them.
		List<String> existingValues = find(String.class, "SELECT unnest(enum_range(NULL::" + enumName + "))", 1000);

		if (existingValues.contains(oldName)) {
			LOG.info("Alter type " + enumName + " rename value " + oldName + " to " + newName);
			execute("ALTER TYPE " + enumName + " RENAME VALUE '" + oldName + "' TO '" + newName + "'");
		}
	}

	@Override
	public void addUniqueConstraint(Class<?> clazz, Object... columns) {
		// For a table t with columns a and b, the name becomes "unique_t_a_b", and the list ",a,b"
		// loses its leading comma to give "a,b".
		String constraintName = "unique_" + name(clazz);
		String list = "";
		for (Object column : columns) {
			constraintName += "_" + name(column);
			list += "," + name(column);
		}

		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE constraint_name ilike ?", 1, constraintName);
		// Adds the constraint only when the count row exists and is 0; an empty result changes
		// nothing.
		if (!countList.isEmpty() && countList.get(0) < 1) {
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + list.substring(1) + ");");
		}
	}	
	
	protected void afterSchemaPreparation(SchemaPreparation schemaPreparation, Collection<AbstractTable<?>> tables) throws SQLException {
		// Auditing is on unless the auditing setting is exactly "false".
		if (!"false".equals(Configuration.get("auditing", "true"))) {			
			Connection connection = getConnection();
			createLogChangeFunction(connection);
			
			// Audit is excluded because the trigger function inserts into its table, and a trigger
			// there would fire on its own inserts.
			Set<Class<?>> classesWithoutTrigger = Set.of(Audit.class, Numbering.class);
					
			tables.stream()
			    .filter(table -> !classesWithoutTrigger.contains(table.getClazz()))
			    .forEach(table -> createTriggers(connection, table));
		}
		
		new ConstraintBusinessYear(this);
		
		// Safe to repeat on each preparation because addUniqueConstraint skips an existing
		// constraint name.
		addUniqueConstraint(Account.class, Account.$.number);
	}

    /**
     * Let lambdas that throw SQLException be handed to executeAsTenant.
     */
    public interface SqlExceptionRunnable {
        void run() throws SQLException;
    }

    public interface SqlExceptionSupplier<T> {
        T run() throws SQLException;
    }
	
	/**
	 * Runs prepareData inside a transaction; it requires the backend repository to be a
	 * LisheaneRepository.
	 */
	public static class PrepareDataTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			((LisheaneRepository) Backend.getInstance().getRepository()).prepareData();
			return null;
		}
	}

	public void prepareData() {
		// Uses the logged-in user's tenant, otherwise the id of the first Settings row; with no
		// user and no Settings row, get(0) throws.
		int tenant = LisheaneAuthentication.getUser() != null ? LisheaneAuthentication.getUser().tenant : find(Settings.class, By.ALL).get(0).id;
		new InitializeAccountsTransaction(tenant).execute();
	}
	
	protected void createLogChangeFunction(Connection connection) {
		// Only PostgreSQL needs this function, since H2 triggers call the H2ChangeTrigger class
		// instead.
		if (isPostgres()) {
			// The function records the table name and NEW.id in audt. Any error becomes a warning
			// and returns NULL, so a failed audit insert does not abort the audited statement.
			String sqlFunction = 
					"CREATE OR REPLACE FUNCTION logchange() RETURNS trigger AS $function$\n" +
					"BEGIN\n" +
					"\t/* values in context of Trigger function: TG_TABLE_SCHEMA::TEXT, TG_TABLE_NAME::TEXT, session_user::TEXT, NEW, OLD, current_query() */\n" +
					"\tINSERT INTO audt (table_, rowid_)\n" +
                    "\tVALUES (TG_TABLE_NAME::TEXT, NEW.id);\n" + 
					"    RETURN NULL;\n" +
					"\n" +
					"EXCEPTION\n" +
					"    WHEN others THEN\n" +
					"        RAISE WARNING '[logchange] - UDF ERROR [OTHER] - SQLSTATE: %, SQLERRM: %',SQLSTATE,SQLERRM;\n" +
					"        RETURN NULL;\n" +
					"END;\n" +
					"$function$ LANGUAGE plpgsql;";
			execute(sqlFunction);
		}
	}

	private void createTriggers(Connection connection, AbstractTable<?> table) {
		String name = table.getTableName();
		String triggerName = "changetrigger_" + name;
		// H2 creates the trigger only if none of that name exists, while PostgreSQL replaces it in
		// place.
		if (isH2()) {
			int count = execute(Integer.class, "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", triggerName);
			if (count == 0) {
				execute("CREATE TRIGGER " + triggerName + " AFTER INSERT, UPDATE, DELETE ON " + name + " FOR EACH ROW CALL \"" + H2ChangeTrigger.class.getName() + "\"");
			}
		} else {
			execute("CREATE OR REPLACE TRIGGER " + triggerName + " AFTER INSERT OR UPDATE OR DELETE ON " + name + " FOR EACH ROW EXECUTE PROCEDURE logchange();");
		}
	}
	
	/**
	 * A position class is both an entity and the dependable list of its order. Both tables of it
	 * take one name, so the list reads and writes the table that schema preparation creates.
	 */
	@Override
	protected <U> Table<U> createTable(Class<U> clazz) {
		return new Table<>(this, clazz) {
			@Override
			protected String buildTableName(SqlRepository repository, String name, Class<U> tableClass) {
				// A Dependable class takes the name already registered for it, and other classes
				// fall back to the default name.
				return dependableTableName(tableClass).orElseGet(() -> super.buildTableName(repository, name, tableClass));
			}

			@Override
			protected ListTable createListTable(Property property) {
				Class elementClass = property.getGenericClass();
				// Only lists of Dependable elements with an id share the entity table; other lists
				// keep the default list table.
				if (!IdUtils.hasId(elementClass) || !Dependable.class.isAssignableFrom(elementClass)) {
					return super.createListTable(property);
				}
				// The contained sub-table applies the same name lookup, so the list and the entity
				// resolve to one table.
				return new ContainedSubTable<>(LisheaneRepository.this, elementClass) {
					@Override
					protected String buildTableName(SqlRepository repository, String name, Class tableClass) {
						return dependableTableName(tableClass).orElseGet(() -> super.buildTableName(repository, name, tableClass));
					}
				};
			}
		};
	}

	private Optional<String> dependableTableName(Class<?> clazz) {
		if (!Dependable.class.isAssignableFrom(clazz)) {
			return Optional.empty();
		}
		// Finds a registered table whose class is exactly this class; if none is registered, the
		// result is empty.
		return getTableByName().entrySet().stream().filter(e -> e.getValue().getClazz() == clazz).map(e -> e.getKey()).findAny();
	}

	protected SqlIdentifier createSqlIdentifier() {
		if (isH2()) {
			// Also removes the VALUE keyword here, before the identifier is built.
			execute("SET NON_KEYWORDS VALUE");
		}
		return new LisheaneIdentifier();
	}
	
	/**
	 * Caps identifiers at 63 characters, the PostgreSQL identifier length limit.
	 */
	public static class LisheaneIdentifier extends SqlIdentifier {

		public LisheaneIdentifier() {
			super(63);
		}
		
		@Override
		public String table(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.table(identifier, alreadyUsedIdentifiers);
			// Replaces the base names "user_" and "audit_" with "usr" and "audt"; the audit
			// trigger function depends on "audt".
			if ("user_".equals(identifier)) {
				identifier = "usr";
			} else if ("audit_".equals(identifier)) {
				identifier = "audt";
			}
			
			return identifier;
		}
		
		@Override
		protected String identifier(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.identifier(identifier, alreadyUsedIdentifiers);
			
			// "value_" returns as "value" at once. The other mapped names are lowercased too, so
			// for example "number_" becomes "nr".
			if ("value_".equals(identifier)) {
				return "value";
			}
			if ("date_".equals(identifier)) {
				identifier =  "date";
			} else if ("number_".equals(identifier)) {
				identifier = "nr";
			} else if ("user_".equals(identifier)) {
				identifier = "usr";
			}
			return identifier.toLowerCase();
		}
	}

	public <T> T readDontLoadReferences(Class<T> clazz, Object id) {
		// Passes the read to the class's table, which reads the row without loading its
		// references.
		return getTable(clazz).readDontLoadReferences(id);
	}

	/**
	 * Runs arbitrary SQL and returns the rows as JSON, or the update count of a statement without
	 * rows; an SQL error returns its message instead of throwing.
	 */
	public String plainExecute(String query) {
		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(query)) {

			if (!preparedStatement.execute()) {
				// an update or DDL returns no rows, only its count
				return String.valueOf(preparedStatement.getUpdateCount());
			}

			try (ResultSet resultSet = preparedStatement.getResultSet();) {
				ResultSetMetaData md = resultSet.getMetaData();
				int numCols = md.getColumnCount();
				// JDBC columns count from 1, hence i + 1. A name that cannot be read becomes "?".
				List<String> colNames = IntStream.range(0, numCols)
						.mapToObj(i -> {
							try {
								return md.getColumnName(i + 1);
							} catch (SQLException e) {
								e.printStackTrace();
								return "?";
							}
						}).toList();

				ArrayList<HashMap<String, Object>> list = new ArrayList<>();
				while (resultSet.next()) {

					// One map per row, keyed by column name. Columns with the same name share one
					// key, and getObject by name reads the first of them.
					HashMap<String, Object> map = new HashMap<>();

					for (String column : colNames) {
						Object value = resultSet.getObject(column);
						map.put(column, value);
					}
					list.add(map);
				}
				return new JsonWriter().write(list);
			}

		} catch (SQLException x) {
			return x.getMessage();
		}

	}


	public String getColumNames(Class<?> clazz) {
		Table<?> table = getTable(clazz);
		List<String> columnNames = find(String.class, "SELECT column_name FROM information_schema.columns WHERE table_schema = current_schema AND table_name ilike ? ORDER BY ordinal_position", 1000,
				table.getName());
		// The list is copied so that removeIf can change it.
		columnNames = new ArrayList<>(columnNames);
		// Leaves out the four bookkeeping columns, whatever their case, and joins the rest in
		// table order, for example "id,nr,name".
		columnNames.removeIf(s -> StringUtils.equals(s.toUpperCase(), "CREATEDATE", "LASTUPDATE", "DELETEDATE", "LASTCHANGEUSER"));
		return String.join(",", columnNames);
	}
	

	public BigDecimal sum(String query, Serializable... parameters) {
		BigDecimal result = execute(BigDecimal.class, query, parameters);
		// SUM over no rows gives SQL NULL, which becomes zero here.
		return result != null ? result : BigDecimal.ZERO;
	}

	public static <T> BigDecimal sum(Stream<T> stream, Function<? super T, BigDecimal> mapper) {
		// Starts from zero, so an empty stream sums to 0. Calculation.add combines each pair.
		return stream.map(mapper).reduce(BigDecimal.ZERO, (a, b) -> Calculation.add(a, b));
	}

	@NotNull
	public static BigDecimal sum(Object key, Query query) {
		Repository repository = Backend.getInstance().getRepository();
		Property property = Keys.getProperty(key);
		Class<?> declaringClass = property.getDeclaringClass();
		if (repository instanceof SqlRepository sqlRepository) {
			// fast sum using query
			String queryString = "SELECT SUM(" + sqlRepository.name(key) + ") FROM " + sqlRepository.name(declaringClass);
			Table<?> table = sqlRepository.getTable(declaringClass);
			WhereClause<?> whereClause = new WhereClause(table, query);
			queryString += whereClause.getClause();
			List<Object> values = whereClause.getValues();
			
			BigDecimal sum = sqlRepository.execute(BigDecimal.class, queryString, values.toArray(new Serializable[0]));
			return sum != null ? sum : BigDecimal.ZERO;
		} else {
			// slow sum selecting all rows
			List<?> objects = repository.find(declaringClass, query);
			return objects.stream()
					.map(o -> (BigDecimal)property.getValue(o))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}

}
