/*
 * Logs in the Admin and checks the example exchange rates of a new tenant: four rates, EUR at 0.93
 * by compareTo so scale does not matter, exactly ONE for the own currency and null for an unknown
 * code.
 */
package lish.backend.sync.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import lish.LisheaneTestSupport;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class ImportExampleExchangeRatesTransactionTest {

	@Test
	public void newTenantHasTheExampleRatesAndItsOwnCurrencyRateIsOne() {
		LisheaneTestSupport.login("Admin");
		assertEquals(4, Backend.count(ExchangeRate.class, By.all()));
		assertEquals(0, new BigDecimal("0.93").compareTo(ExchangeRate.get("EUR")));
		assertEquals(BigDecimal.ONE, ExchangeRate.get(Settings.get().currency));
		assertNull(ExchangeRate.get("XYZ"));
	}
}
