/*
 * Recognises camt.053 bank statement XML files and imports them. The transaction parses the file
 * with Camt53Reader and then opens the assignment editor on the resulting statement. An
 * IOException from opening or closing the file is rethrown as a RuntimeException.
 */
package lish.backend.sync.finance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lish.backend.sync.FileImport;
import lish.model.finance.BankAccount;

import org.minimalj.backend.Backend;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class Camt53Import implements FileImport {
	@Override
	public int relevance(String name, String firstLine) {
		if (name.endsWith(".xml")) {
			if (firstLine != null && firstLine.contains("camt.053")) {
				return 95;
			} else {
				// xml file without the camt.053 marker in the first line
				return 20; 
			}
		} else {
			return 10;
		}
	}

	@Override
	public CharSequence render() {
		return "Kontoauszug";
	}

	@Override
	public void imprt(File file) {
		Backend.execute(new Camt53ImportTransaction(file));
	}

	public static record Camt53ImportTransaction(File file) implements Transaction<Integer> {
		@Override
		public Integer execute() {
			try (FileInputStream fileInputStream = new FileInputStream(file)) {
				Camt53Reader camt53Reader = new Camt53Reader(fileInputStream);
				camt53Reader.read();
				// bankAccount is never null here because the reader's constructors create it. Its
				// iban stays null if the file has no Acct/Id/IBAN element.
				var bankAccount = camt53Reader.getStatement().bankAccount;
				// result of the lookup is not used
				Codes.get(BankAccount.class).stream().filter(ba -> StringUtils.equals(ba.iban, bankAccount.iban)).findFirst();
				new Camt53AssignmentEditor(camt53Reader.getStatement()).run();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return null;
		}
	}
	
}
