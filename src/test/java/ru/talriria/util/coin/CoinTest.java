package ru.talriria.util.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CoinTest {

	/**
	 * Fails unless normalize throws CurrencyException.
	 */
	private static void assertRejected(String currency) {
		try {
			Currency.normalize(currency);
			fail(currency);
		} catch (CurrencyException expected) {
		}
	}

	@Test
	public void currencyAliasesAndCodes() throws Exception {
		assertEquals("RUB", Currency.normalize("rur"));
		assertEquals("USD", Currency.normalize("Usa"));
		assertEquals("EUR", Currency.normalize("eur"));
		assertEquals(978, Currency.getNumericCode("EU"));
		assertEquals(860, Currency.getNumericCode("uzb"));
		assertRejected("XYZ");
		assertRejected(null);
		// Aliases are added to shared static state, which lasts for later tests in the same JVM.
		Currency.addAliases("kzt", 398, "KZ");
		assertEquals(398, Currency.getNumericCode("kz"));
	}

	@Test
	public void coinParsing() throws Exception {
		// Surrounding spaces are trimmed, and a colon separates the parts as a space does.
		Coin coin = new Coin(" usd:100 ");
		assertEquals("USD", coin.getCurrency());
		assertEquals(100, coin.getValue());
		// A coin equals a list of its normalized currency and value.
		assertEquals(Arrays.<Object>asList("EUR", 5), new Coin(Arrays.<Object>asList("eu", 5)));
		for (String bad : new String[] { "100", "usd", "usd x", "xyz 5" }) {
			try {
				new Coin(bad);
				fail(bad);
			} catch (CurrencyException expected) {
			}
		}
	}

	@Test
	public void countersNeverGoBelowZeroAndSkipUnknownCurrencies() throws Exception {
		CoinsCounters counters = new CoinsCounters();
		counters.add("RUB", 10, 2);
		// 2 − 5 stops at 0 instead of going to −3.
		counters.add(new Coin("RUR 10"), -5);
		assertEquals(0, counters.get("rub", 10));
		counters.add("RUB", 10, 3);
		// put sets the count outright. The total is 10 × 3 + 50 × 2 = 130.
		counters.put("rub", 50, 2);
		// An unknown currency is skipped without an exception, unlike in CashValue.
		counters.add("XYZ", 10, 1);
		assertFalse(counters.containsKey("XYZ"));
		assertTrue(counters.contains(new Coin("RUB 50")));
		assertEquals(130, counters.getTotals().get("RUB"));

		Map<String, Object> src = new HashMap<String, Object>();
		Map<String, Object> rub = new HashMap<String, Object>();
		rub.put("100", 4);
		rub.put("bad", 1);
		src.put("rur", rub);
		src.put("USD", "not a map");
		// The non-numeric value "bad" and the USD entry that is not a map are dropped, which
		// leaves only RUB 100 × 4.
		CoinsCounters copy = new CoinsCounters(src);
		assertEquals(4, copy.get("RUB", 100));
		assertEquals(1, copy.size());
	}

	@Test
	public void coinListLimits() throws Exception {
		CoinsList list = new CoinsList();
		list.add("RUB", 500);
		list.add("rur", 50);
		list.add(new Coin("RUB 100"));
		// Skipped for its unknown currency.
		list.add("XYZ", 5);
		assertTrue(list.inLimits("RUB", 50));
		assertTrue(list.inLimits(new Coin("rub 500")));
		// 1000 lies above the largest listed value, 500. contains() below checks exact values
		// only.
		assertFalse(list.inLimits("RUB", 1000));
		assertFalse(list.inLimits("USD", 5));
		assertFalse(list.contains("RUB", 200));
		assertEquals(50, list.getMinValue().get("RUB"));
		// 500 + 50 + 100 = 650.
		assertEquals(650, list.getTotals().get("RUB"));

		CoinsList offered = new CoinsList();
		offered.add("RUB", 1000);
		offered.add("RUB", 100);
		offered.add("RUB", 10);
		offered.add("USD", 5);
		// Of the offered values, 1000 is above 500 and 10 is below 50, so only 100 is kept. USD is
		// not listed at all.
		assertEquals(Arrays.asList(100), list.inLimitsList(offered).get("RUB"));
		assertFalse(list.inLimitsList(offered).containsKey("USD"));
	}

	@Test
	public void cashValueMergesAliases() throws Exception {
		CashValue cash = new CashValue();
		assertTrue(cash.isZero());
		cash.add("RUR", 5);
		cash.add("rub", 3);
		assertEquals(8, cash.get("RUB"));
		assertEquals(0, cash.get("USD"));
		assertFalse(cash.isZero());
		cash.put("RUB", -1);
		// A negative amount counts as zero.
		assertTrue(cash.isZero());

		Map<String, Object> src = new HashMap<String, Object>();
		src.put("xyz", 1);
		try {
			// Unlike CoinsCounters, an unknown currency here throws.
			new CashValue(src);
			fail();
		} catch (CurrencyException expected) {
		}
	}
}
