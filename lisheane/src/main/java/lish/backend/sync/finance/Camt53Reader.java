/*
 * Reads a camt.053 XML stream into one BankAccountStatement by recursive descent. Each read_
 * method handles the children of one element, passes known names to the next level and skips the
 * rest. Element names are compared case-insensitively through eq. Account data fills
 * statement.bankAccount, and each Ntry element becomes a BankAccountTrx appended to trxs. Call
 * read once, then getStatement.
 */
package lish.backend.sync.finance;

import java.io.InputStream;
import java.io.Reader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.finance.BankAccount;
import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.util.StringUtils;

public class Camt53Reader extends AbstractXmlReader {
	
	/**
	 * Both constructors give it an empty bank account and transaction list, so callers never see
	 * null there.
	 */
	private BankAccountStatement statement = new BankAccountStatement();

	public Camt53Reader(InputStream source) {
		super (source);
		statement.bankAccount = new BankAccount();
		statement.trxs = new ArrayList<>();
	}

	public Camt53Reader(Reader source) {
		super (source);
		statement.bankAccount = new BankAccount();
		statement.trxs = new ArrayList<>();
	}

	public BankAccountStatement getStatement() {
		return statement;
	}

	/**
	 * Uppercases both names so that "document" matches "Document". Two nulls count as equal, while
	 * one null never matches a string.
	 */
	private static boolean eq(String s1, String s2) {
		if (s1 != null) s1 = s1.toUpperCase();
		if (s2 != null) s2 = s2.toUpperCase();
		return StringUtils.equals(s1, s2);
	}
	
	@Override
	public void read() {
		// handle passes each child's name, whereas handleElement, used further down, passes the
		// element itself so that its attributes can be read.
		handle(element -> {
			if (eq("Document", element)) read_Document();
			else skip();
		});
	}
	
	public void read_Document() {
		handle(element -> {
			if (eq("BkToCstmrStmt", element)) read_BkToCstmrStmt();
			else skip();
		});
	}
	
	private void read_BkToCstmrStmt() {
		handle(element -> {
			if (eq("GrpHdr", element)) read_GrpHdr();
			else if (eq("Stmt", element)) read_Stmt();
			else skip();
		});
	}
	
	private void read_GrpHdr() {
		handle(element -> {
			if (eq("MsgId", element)) {
				readString();
			}
			else skip();
		});
	}
	
	private void read_Stmt() {
		handle(element -> {
			if (eq("Ntry", element)) read_Entry();
			else if (eq("Acct", element)) read_Account();
			else skip();
		});
	}
	
	private void read_Entry() {
		// One transaction is created per Ntry and added only after all of its children are read,
		// even when the entry has no amount.
		var bankAccountTrx = new BankAccountTrx();
		handleElement(element -> {
			String name = name(element);
			if (eq("Amt", name)) {
				// The Ccy attribute is read before readBigDecimal consumes the element's content.
				bankAccountTrx.amountCcy = attribute(element, "Ccy"); 
				bankAccountTrx.amount = readBigDecimal();
			} else if (eq("CdtDbtInd", name)) {
				// The flag is true only for "DBIT" in any case, and false for any other indicator.
				// read_RelatedParties relies on it to choose the party.
				bankAccountTrx.gutschrift = readString().equalsIgnoreCase("DBIT");
			} else if (eq("BookgDt", name)) { // Buchungsdatum
				bankAccountTrx.bookingDate = read_Date();
			} else if (eq("ValDt", name)) {
				bankAccountTrx.valueDate = read_Date();
			}else if (eq("NtryDtls", name)) {
				read_EntryDetails(bankAccountTrx);
			} else {
				skip();
			}
		});
		statement.trxs.add(bankAccountTrx);
	}
	
	private void read_EntryDetails(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("TxDtls", name)) {
				read_TrxDetails(bankAccountTrx);
			} else {
				skip();
			}
		});
	}

	private void read_TrxDetails(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("RltdPties", name)) {
				read_RelatedParties(bankAccountTrx);
			} else if (eq("RmtInf", name)) {
				read_RmtInf(bankAccountTrx);
			} else {
				skip();
			}
		});
	}

	private void read_RelatedParties(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			// When the flag is true the Cdtr name is taken, and when it is false the Dbtr name;
			// the other party is skipped.
			if ((bankAccountTrx.gutschrift && eq("Cdtr", name)) || (!bankAccountTrx.gutschrift && eq("Dbtr", name))) {
				read_Creditor(bankAccountTrx);
			} else {
				skip();
			}
		});
	}
	
	private void read_RmtInf(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("Ustrd", name)) {
				// Only the unstructured text is kept. A later Ustrd, even in a later TxDtls,
				// overwrites an earlier one.
				bankAccountTrx.remittanceInformationJson = readString();
			} else {
				skip();
			}
		});
	}
	
	private void read_Creditor(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("Nm", name)) {
				// Each Nm creates a new address, so a later name replaces the earlier address.
				bankAccountTrx.address = new BankAccountTrx.PaymentAddress();
				bankAccountTrx.address.addressLine1 = readString();
			} else {
				skip();
			}
		});
	}

	private LocalDate read_Date() {
		// A list holds the result because the lambda cannot assign a local variable. Clearing it
		// makes the last Dt win. The method returns null when there is no Dt child, for example
		// when only DtTm is given.
		List<LocalDate> result = new ArrayList<>();
		handleElement(element -> {
			String name = name(element);
			if (eq("Dt", name)) {
				result.clear();
				result.add(readDate());
			} else {
				skip();
			}
		});
		return result.isEmpty() ? null : result.get(0);
	}
	
	private void read_Account() {
		handle(element -> {
			if (eq("Id", element)) read_Id();
			else if (eq("Svcr", element)) read_Svcr();
			else skip();
		});
	}
	
	private void read_Id() {
		handle(element -> {
			// Only an IBAN under Acct/Id is taken; other identification forms are skipped and
			// leave iban null.
			if (eq("IBAN", element)) statement.bankAccount.iban = readString(); 
			else skip();
		});
	}
	
	private void read_Svcr() {
		handle(element -> {
			if (eq("FinInstnId", element)) read_FinanceInstitute(); 
			else skip();
		});
	}
	
	private void read_FinanceInstitute() {
		handle(element -> {
			if (eq("Nm", element)) statement.bankAccount.bank = readString(); 
			else skip();
		});
	}
	
}
