/*
 * Shows a parsed bank statement in an editor whose form holds a single table of its transactions.
 * Each row shows the party name, amount, value date and remittance text. The editor works on the
 * statement instance passed in rather than creating one.
 */
package lish.backend.sync.finance;

import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;

public class Camt53AssignmentEditor extends Editor.SimpleEditor<BankAccountStatement> {

	private final BankAccountStatement statement;
	
	public Camt53AssignmentEditor(BankAccountStatement statement) {
		this.statement = statement;
	}
	
	@Override
	protected BankAccountStatement createObject() {
		return statement;
	}
	
	@Override
	protected Form<BankAccountStatement> createForm() {
		Form<BankAccountStatement> form = new Form<>(4);
		form.line(new TableFormElement<>(BankAccountStatement.$.trxs, new BankAccountTrxFactory(), true));
		return form;
	}

	@Override
	protected BankAccountStatement save(BankAccountStatement object) {
		return null;
	}
	
	private static class BankAccountTrxFactory implements TableFormElement.TableRowFormFactory<BankAccountTrx> {
		@Override
		public Form<BankAccountTrx> create(BankAccountTrx trx, int row, boolean editable) {
			Form<BankAccountTrx> form = new Form<>(4);
			// Only the first row shows captions, so the table gets one header line instead of one
			// per transaction.
			form.setIgnoreCaption(row > 0);
			form.line(
					BankAccountTrx.$.address.addressLine1,
					BankAccountTrx.$.amount,
					BankAccountTrx.$.valueDate,
					new StringFormElement(BankAccountTrx.$.remittanceInformationJson, StringFormElement.SINGLE_LINE));
			return form;
		}
	}

}
