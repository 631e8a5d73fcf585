/*
 * Sets up the accounting of a tenant from a chart of accounts bundled as a resource. The chart is
 * read once, and only the first stored AccountConfiguration is used, or a new one if there is
 * none. Accounts are inserted only when the tenant has none at all. Then each line naming a
 * configuration field fills that public field by reflection, but only if it is still empty and an
 * account with that number exists. The configuration is written once, at the end.
 */
package lish.backend.finance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Gives a tenant without accounts the chart of accounts (resource accounts.csv: number, name and
 * the field of the AccountConfiguration the account fills) and fills the AccountConfiguration
 * where it lacks an account. Run at every start, it adds nothing twice.
 */
public record InitializeAccountsTransaction(Integer tenant) implements Transaction<Void> {

	/**
	 * A relative resource name, so it is looked up in the package of this class.
	 */
	private static final String CHART_OF_ACCOUNTS = "accounts.csv";

	public InitializeAccountsTransaction {
		Objects.requireNonNull(tenant);
	}

	@Override
	public Void execute() {
		List<String[]> lines = readChartOfAccounts();
		List<AccountConfiguration> configurations = find(AccountConfiguration.class, By.ALL);
		AccountConfiguration configuration = configurations.isEmpty() ? new AccountConfiguration() : configurations.get(0);

		// Either the whole chart is inserted or nothing; an existing chart is never extended from
		// the file.
		if (count(Account.class, By.ALL) == 0) {
			String currency = read(Settings.class, tenant).currency;
			for (String[] line : lines) {
				Account account = new Account();
				account.number = Integer.valueOf(line[0]);
				account.name = line[1];
				account.currency = currency;
				// A number shorter than accountNumberLength marks a group. With a length of 4,
				// "10" becomes a group and "1000" an account.
				account.isGroup = line[0].length() < configuration.accountNumberLength;
				// Accounts that fill a configuration field are marked essential.
				account.essential = !StringUtils.isEmpty(line[2]);
				insert(account);
			}
		}

		boolean changed = false;
		List<Account> accounts = find(Account.class, By.ALL);
		for (String[] line : lines) {
			if (StringUtils.isEmpty(line[2])) {
				continue;
			}
			// Matched by number against all stored accounts, including accounts that existed
			// before this run.
			Optional<Account> account = accounts.stream().filter(a -> a.number.equals(Integer.valueOf(line[0]))).findFirst();
			try {
				Field field = AccountConfiguration.class.getField(line[2]);
				// Fields already set are left alone, so repeated runs change nothing and choices
				// made by hand survive. A role whose account number is not stored is skipped.
				if (field.get(configuration) == null && account.isPresent()) {
					field.set(configuration, account.get());
					changed = true;
				}
			} catch (ReflectiveOperationException x) {
				// getField finds only public fields; a role name in the file that is not one stops
				// the transaction.
				throw new IllegalStateException("Unbekannte Rolle in " + CHART_OF_ACCOUNTS + ": " + line[2], x);
			}
		}
		// A new configuration is inserted even if nothing was filled; an existing one is written
		// only when a field changed.
		if (configuration.id == null) {
			insert(configuration);
		} else if (changed) {
			update(configuration);
		}
		return null;
	}

	/**
	 * The lines of the chart of accounts without comments, each split in number, name and role.
	 */
	private static List<String[]> readChartOfAccounts() {
		// A missing resource fails in requireNonNull with the file name as the message.
		try (InputStream inputStream = InitializeAccountsTransaction.class.getResourceAsStream(CHART_OF_ACCOUNTS);
				BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream, CHART_OF_ACCOUNTS), StandardCharsets.UTF_8))) {
			// Blank lines and lines starting with # are dropped. The -1 limit keeps empty trailing
			// fields, and a line without a third field gets an empty role. Each line needs at
			// least a number and a name.
			return reader.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split(";", -1)).map(l -> new String[] { l[0].trim(), l[1].trim(), l.length > 2 ? l[2].trim() : "" }).toList();
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}
}
