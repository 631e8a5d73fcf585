/*
 * Tests the order editors on sales that the fixture helpers build, checking position numbers,
 * reductions, total discounts, cent rounding, VAT and variant choice by the totals they produce.
 * The class setup logs in, installs the JSON frontend and its session before any form is built,
 * and makes one customer and three articles that all tests share. Each test builds its own sale,
 * so changes to positions in one test never reach another. Editors follow the same steps
 * throughout: createObject gives the model, the test changes the choice in it, and save applies
 * that choice to the sale's position list.
 */
package lish.frontend.order;

import static lish.frontend.sale.SaleFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.model.Selection;

/**
 * The positions of the order editors: the position actions, price changes, total discounts, VAT
 * and the order options, and the totals the editors show.
 */
public class PositionEditorsTest {

	/**
	 * Created once in login() and shared by every test, while each test creates its own sale.
	 */
	private static Person customer;
	private static Article cup, plate, jug;

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.login("Admin");
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		JsonFrontend.setUseInputTypes(false);
		customer = customer("Anna", "Muster", "8001", "Zürich");
		cup = article("Tasse", "12.50", 20);
		plate = article("Teller", "19.90", 20);
		jug = article("Krug", "35.00", 10);
	}

	@Test
	public void positionsAreNumberedAfterInsertMoveGroupAndDelete() {
		// The value is 2 × 12.50 + 3 × 19.90 + 35.00 = 119.70, which the test checks again at the
		// end, once text and group positions have been added and the group removed.
		Sale sale = newSale(Sale.SaleType.delivery, customer, cup, 2, plate, 3, jug, 1);
		OrderForm<Sale, SalePosition> form = new OrderForm<>(Sale.$, true);
		SalePosition cupPosition = sale.positions.get(0), platePosition = sale.positions.get(1), jugPosition = sale.positions.get(2);

		// The editor is anchored at the cup, so the new text position goes in just after it, at
		// index 1.
		AddPositionEditor<Sale, SalePosition> add = new AddPositionEditor<>(form, sale, cupPosition);
		AddPositionEditor.AddPositionEditModel<SalePosition> addModel = add.createObject();
		// Only the chosen value is replaced. The list of values the editor offered is kept.
		addModel.positionTypeSelection = new Selection<>(Position.PositionType.text, addModel.positionTypeSelection.values);
		add.save(addModel);
		SalePosition text = sale.positions.get(1);
		assertEquals(Position.PositionType.text, text.type);
		assertEquals(List.of("1", "2", "3", "4"), numbers(sale));

		GroupPositionEditor<Sale, SalePosition> group = new GroupPositionEditor<>(form, sale, platePosition);
		// With the default model, grouping the plate adds a group position at index 2 and makes
		// the plate its first member, 3.1, while the jug moves up to 4.
		group.save(group.createObject());
		assertEquals(List.of("1", "2", "3", "3.1", "4"), numbers(sale));
		SalePosition groupPosition = sale.positions.get(2);
		assertTrue(groupPosition.group());

		group = new GroupPositionEditor<>(form, sale, jugPosition);
		GroupPositionEditor.GroupPositionEditModel<SalePosition> groupModel = group.createObject();
		// Choosing the existing group instead of a new one adds the jug to it as member 3.2.
		groupModel.groupSelection = new Selection<>(groupPosition, groupModel.groupSelection.values);
		group.save(groupModel);
		assertEquals(List.of("1", "2", "3", "3.1", "3.2"), numbers(sale));

		MovePositionEditor<Sale, SalePosition> move = new MovePositionEditor<>(form, sale, cupPosition);
		MovePositionEditor.MovePositionEditModel<SalePosition> moveModel = move.createObject();
		moveModel.positionSelection = new Selection<>(jugPosition, moveModel.positionSelection.values);
		// By default the moved position goes after its target. Placed after the jug, the cup joins
		// the jug's group as 2.3, and the text and the group move up to 1 and 2.
		move.save(moveModel);
		assertEquals(List.of("1", "2", "2.1", "2.2", "2.3"), numbers(sale));
		assertEquals(List.of(text, groupPosition, platePosition, jugPosition, cupPosition), sale.positions);

		// a moved group takes its members along; before the text it becomes the first position
		move = new MovePositionEditor<>(form, sale, groupPosition);
		moveModel = move.createObject();
		moveModel.positionSelection = new Selection<>(text, moveModel.positionSelection.values);
		moveModel.after = false;
		move.save(moveModel);
		assertEquals(List.of(groupPosition, platePosition, jugPosition, cupPosition, text), sale.positions);
		assertEquals(List.of("1", "1.1", "1.2", "1.3", "2"), numbers(sale));

		// deleting the group leaves its members on top level
		Position.deletePosition(sale.positions, groupPosition);
		assertEquals(List.of("1", "2", "3", "4"), numbers(sale));
		// Text and group positions add nothing to the value, so it is the same 119.70 as the three
		// article positions.
		assertEquals(0, new BigDecimal("119.70").compareTo(sale.calcOrderValues().valueInclVat()));
	}

	@Test
	public void priceChangesAndTotalDiscountsGiveTheRoundedTotal() {
		Sale sale = newSale(Sale.SaleType.delivery, customer, cup, 2, plate, 3, jug, 1);
		// Cup 25.00 less 10% gives 22.50. The plate's new price gives 3 × 18.00 = 54.00, which is
		// 5.70 below 59.70. The jug gives 35.00 − 5.00 = 30.00. The total is 106.50.
		reduce(sale.positions.get(0), Position.ReductionType.reductionPercent, "10");
		reduce(sale.positions.get(1), Position.ReductionType.newPrice, "18.00");
		reduce(sale.positions.get(2), Position.ReductionType.reductionAmount, "5.00");
		assertEquals(List.of("22.50", "54.00", "30.00"), sale.positions.stream().map(p -> money(p.getDisplayValue())).toList());
		assertEquals(List.of("-2.50", "-5.70", "-5.00"), sale.positions.stream().map(p -> money(p.getReductionValue())).toList());
		assertEquals(0, new BigDecimal("106.50").compareTo(total(sale).totalInclVat));

		// The discount rate is set after the position is added. Totals are recomputed on every
		// call, so later changes to the discount still count.
		SalePosition discount = addTotalModification(sale, Position.PositionType.totalReductionPercent);
		discount.reduction = new BigDecimal(5);
		assertEquals(discount, sale.getReductionLines().get(0).getPosition());
		// 5% of 106.50 is 5.325, which shows as −5.32, and 106.50 − 5.32 = 101.18.
		assertEquals(0, new BigDecimal("101.18").compareTo(total(sale).totalInclVat));
		assertEquals(0, new BigDecimal("-5.32").compareTo(discount.getDisplayValue()));

		// the order options round to 5 Rappen
		OrderForm<Sale, SalePosition> form = new OrderForm<>(Sale.$, true);
		// The form gets a listener and the sale before the option editor, an inner class of this
		// form instance, is created from it.
		form.setChangeListener(f -> {});
		form.setObject(sale);
		OrderForm<Sale, SalePosition>.OrderOptionEditor options = form.new OrderOptionEditor();
		Sale changed = options.createObject();
		changed.centRounding = Settings.CentRounding.to5Cent;
		options.save(changed);
		// The total is read from the sale itself, which shows that saving the option editor
		// changed that sale. 101.18 rounds to 101.20 in steps of 0.05, with a rounding line of
		// 0.02.
		Order.OrderTotalLine total = total(sale);
		assertEquals(0, new BigDecimal("101.20").compareTo(total.totalInclVat));
		assertEquals(0, new BigDecimal("0.02").compareTo(total.rounding));

		discount.type = Position.PositionType.totalReductionAmount;
		discount.price = new BigDecimal("6.53");
		assertEquals(0, new BigDecimal("99.95").compareTo(total(sale).totalInclVat), "99.97 rounded to 5 Rappen");

		discount.type = Position.PositionType.totalAmount;
		discount.price = new BigDecimal("100.00");
		assertEquals(0, new BigDecimal("100.00").compareTo(total(sale).totalInclVat));
		// A fixed total of 100.00 on 106.50 gives the factor 100 / 106.50 = 0.938967 to six
		// places.
		assertEquals(0, new BigDecimal("0.938967").compareTo(sale.calcOrderValues().reductionFactor().setScale(6, RoundingMode.HALF_UP)));
	}

	@Test
	public void vatIsIncludedOrAddedPerRate() {
		Sale sale = newSale(Sale.SaleType.delivery, customer, cup, 2, jug, 2);
		// With no VAT rate on the order, each position's own rate counts, so there are two rates.
		sale.vatPercent = null;
		sale.positions.get(0).vatPercent = new BigDecimal("8.1");
		sale.positions.get(1).vatPercent = new BigDecimal("2.6");
		assertTrue(sale.calcHasMoreThanOneVat());

		Order.OrderValues included = sale.calcOrderValues();
		// With VAT included: 25.00 × 8.1 / 108.1 = 1.87 and 70.00 × 2.6 / 102.6 = 1.77, while the
		// total stays at 95.00.
		assertEquals(0, new BigDecimal("95.00").compareTo(included.valueInclVat()));
		assertEquals(0, new BigDecimal("1.87").compareTo(included.valueAndVatByPercent().get(new BigDecimal("8.1")).vat));
		assertEquals(0, new BigDecimal("1.77").compareTo(included.valueAndVatByPercent().get(new BigDecimal("2.6")).vat));

		// prices without VAT: the VAT is added
		sale.pricesInclVat = false;
		// Both the order flag and each position's flag are switched, so the VAT is added on top of
		// the prices.
		sale.positions.forEach(p -> p.vatIncluded = false);
		List<Order.OrderTotalLine> lines = sale.getTotalLines();
		assertEquals(List.of(Order.OrderTotalLine.OrderTotalLineType.totalExclVat, Order.OrderTotalLine.OrderTotalLineType.vatPosition,
				Order.OrderTotalLine.OrderTotalLineType.vatPosition, Order.OrderTotalLine.OrderTotalLineType.totalInclVat), lines.stream().map(l -> l.type).toList());
		assertEquals(0, new BigDecimal("95.00").compareTo(lines.get(0).totalExclVat));
		// Added VAT: 25.00 × 0.081 = 2.025, which rounds to 2.03, and 70.00 × 0.026 = 1.82.
		assertEquals(0, new BigDecimal("98.85").compareTo(lines.get(3).totalInclVat), "95.00 + 2.03 + 1.82");

		// one percent for the whole order replaces the rates of the positions
		sale.vatPercent = new BigDecimal("8.1");
		assertFalse(sale.calcHasMoreThanOneVat());
		// With pricesInclVat still false, the single order rate gives 95.00 × 1.081 = 102.695,
		// which is 102.70.
		assertEquals(0, new BigDecimal("102.70").compareTo(sale.calcOrderValues().valueInclVat()));
	}

	@Test
	public void aChosenVariantGivesThePositionItsNumberPriceAndAvailability() {
		Article shoe = article("Standardschuh Damen", "149.00", 20), size41 = variant(shoe, "41", "159.00", 3);
		SalePosition position = newSale(Sale.SaleType.delivery, customer, shoe, 2).positions.get(0);
		Selection<Position.PositionArticle> variants = position.getSelectionVariation();
		// as the variant field of the position form sets it
		position.setSelectionVariation(new Selection<>(variants.values.stream().filter(v -> v.id.equals(size41.id)).findFirst().get(), variants.values));
		// After the choice the position carries the variant's number and its price of 159.00 in
		// place of the base article's 149.00.
		assertEquals(List.of(size41.number, "159.00"), List.of(position.number, money(position.price)));
		assertEquals("3", position.availableQty.stripTrailingZeros().toPlainString());
	}

	/**
	 * Returns the number text of each position in list order, for example "3.1" for the first
	 * member of group 3.
	 */
	private static List<String> numbers(Sale sale) {
		return sale.positions.stream().map(Position::getPositionText).toList();
	}

	/**
	 * Rounds half up to two places for comparison, so 22.5 becomes "22.50".
	 */
	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static void reduce(SalePosition position, Position.ReductionType type, String reduction) {
		// How the reduction value is read depends on the type: a percent, a new unit price or an
		// amount off.
		position.reductionType = type;
		position.reduction = new BigDecimal(reduction);
	}

	/**
	 * A total modification as the total line's actions add it: always the last position.
	 */
	private static SalePosition addTotalModification(Sale sale, Position.PositionType type) {
		SalePosition position = new SalePosition();
		// The position also gets pos −1, and setOrder links it back to the sale before it is added
		// at the end of the list.
		position.pos = -1;
		position.type = type;
		position.setOrder(sale);
		sale.positions.add(position);
		return position;
	}

	/**
	 * Returns the last total line. In these tests that is the line with the total including VAT,
	 * as the line types listed in the VAT test show.
	 */
	private static Order.OrderTotalLine total(Sale sale) {
		List<Order.OrderTotalLine> lines = sale.getTotalLines();
		return lines.get(lines.size() - 1);
	}
}
