/*
 * Reads ExchangeRates.csv from this class's package as a resource, turns each line into an
 * ExchangeRate through CsvReader, inserts each one, and returns how many were inserted.
 */
package lish.backend.sync.common;

import java.io.IOException;
import java.io.InputStream;

import lish.model.common.ExchangeRate;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;

/**
 * Inserts the example exchange rates of ExchangeRates.csv (rates in CHF) for a new tenant.
 */
public class ImportExampleExchangeRatesTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		try (InputStream inputStream = ImportExampleExchangeRatesTransaction.class.getResourceAsStream("ExchangeRates.csv")) {
			int count = 0;
			for (ExchangeRate exchangeRate : new CsvReader(inputStream).readValues(ExchangeRate.class)) {
				insert(exchangeRate);
				count++;
			}
			return count;
		} catch (IOException x) {
			// An IO error, including one on closing the stream, is rethrown unchecked.
			throw new RuntimeException(x);
		}
	}
}
