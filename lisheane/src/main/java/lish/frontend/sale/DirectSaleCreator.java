package lish.frontend.sale;

import java.util.List;

import lish.backend.order.DirectSaleTransaction;
import lish.model.finance.Account;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.ValidationMessage;

/**
 * A sale over the counter: created closed, the articles are taken out of the chosen stock at once
 * and the invoice is made with the chosen account (paid unless the sale is invoiced).
 */
public class DirectSaleCreator extends SaleCreator {

	public DirectSaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
		// The type is set on the shared menu model, so this creator makes a direct sale whatever
		// type the model held.
		newSaleEditModel.newSaleType = Sale.SaleType.direct;
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		// preset articles get their stock selection as an article chosen in the form
		sale.positions.stream().filter(p -> p.article != null && p.article.articleBase != null && p.article.articleBase.isArticle())
				.forEach(p -> p.stockQtySelection = StockQtySelection.of(p.article, null, null));
	}

	/**
	 * A customer is only needed when the direct sale is invoiced.
	 */
	@Override
	protected void validateOrder(Sale sale, List<ValidationMessage> validationMessages) {
		// A person is required only when the sale is invoiced; address and date are always
		// checked.
		if (sale.paymentType == Person.PaymentType.invoice) {
			validatePersonNotEmpty(sale, validationMessages);
		}
		validateAddressNotEmpty(sale, Sale.$.address, validationMessages);
		validateDate(sale, validationMessages);
		for (int i = 0; i < sale.positions.size(); i++) {
			SalePosition position = sale.positions.get(i);
			// a stock must be chosen where the article is in more than one
			if (position.type == Position.PositionType.article && position.stockQtySelection != null && position.stockQtySelection.values != null
					&& !position.stockQtySelection.values.isEmpty() && position.stockQtySelection.selectedValue == null) {
				// The message points at the stock selection of position i, so the form marks that
				// row.
				Property property = ChainedProperty.buildChain(List.of(Keys.getProperty(Sale.$.positions), new Validator.IndexProperty(i), Keys.getProperty(SalePosition.$.stockQtySelection)));
				validationMessages.add(new ValidationMessage(property, "Lager wählen"));
			}
		}
	}

	@Override
	protected Sale save(Sale sale) {
		for (SalePosition position : sale.positions) {
			// The id of the chosen charge goes into specificId; positions without a chosen charge
			// keep theirs.
			if (position.stockQtySelection != null && position.stockQtySelection.selectedValue != null && position.stockQtySelection.selectedValue.articleCharge != null) {
				position.specificId = position.stockQtySelection.selectedValue.articleCharge.id;
			}
		}
		// Without an account selection the transaction gets a null account.
		Account account = sale.account != null ? sale.account.selectedValue : null;
		return Backend.execute(new DirectSaleTransaction(sale, account));
	}
}
