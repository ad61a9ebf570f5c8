package ru.talriria.util;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import org.junit.Test;

import ru.talriria.util.coin.CashValue;
import ru.talriria.util.coin.Coin;
import ru.talriria.util.coin.CoinsCounters;

public class TextTableTest {

	/** The README's example, as it stands there. */
	@Test
	public void readmeExamplePrintsCoinTotals() throws Exception {
		CoinsCounters counters = new CoinsCounters();
		counters.add("RUR", 100, 3);                 // RUR is an alias of RUB
		counters.add(new Coin("usd 5"), 2);
		counters.add("rub", 50, 1);
		// RUB is 3 × 100 + 50 = 350, and USD is 2 × 5 = 10.
		CashValue totals = counters.getTotals();
		// Width 20; plain text, not HTML; the last flag puts "|" between columns.
		TextTable table = new TextTable(20, false, true);
		table.tr().td(Alignment.LEFT, 1, 0, true).cdata("Currency").td(Alignment.RIGHT, 1, 0, true).cdata("Total");
		// Sorting fixes the row order, which a hash set would not.
		for (String currency : new TreeSet<>(totals.keySet()))
		    table.tr().td(Alignment.LEFT, 1, 0, false).cdata(currency).td(Alignment.RIGHT, 1, 0, false).cdata("" + totals.get(currency));
		assertEquals(
			"Currency    |  Total\n" +
			"RUB         |    350\n" +
			"USD         |     10\n", table.format());
	}

	@Test
	public void wrapsWordsToTheWidthAndCutsLongOnes() {
		TextTable table = new TextTable(12, false, false);
		table.tr().td(Alignment.LEFT, 1, 0, false).cdata("hello wonderful world")
			.td(Alignment.RIGHT, 1, 0, false).cdata("42");
		// The left column is 10 wide beside "42" (5 + 5 spaces + 2 = 12), so words wrap one per
		// line.
		assertEquals("hello     42\nwonderful   \nworld       \n", table.format());

		table = new TextTable(8, false, false);
		table.tr().td(Alignment.CENTER, 1, 0, false).cdata("abcdefghijklmnopqrstu");
		// Twenty-one letters at width 8 are cut into 8, 8 and 5. The last piece is centred with 1
		// space before and 2 after.
		assertEquals("abcdefgh\nijklmnop\n qrstu  \n", table.format());
	}

	@Test
	public void emptyColumnsTakeTheWidth() {
		TextTable table = new TextTable(10, false, false);
		table.tr().td(Alignment.LEFT, 1, 0, false).cdata("").td(Alignment.LEFT, 1, 0, false);
		// A cell with no cdata still counts as a column, and together the empty cells fill the
		// width.
		assertEquals("          \n", table.format());
	}

	@Test
	public void fixedWidthAndColspan() {
		TextTable table = new TextTable(20, false, true);
		table.tr().td(Alignment.CENTER, 2, 0, false).cdata("Title");
		table.tr().td(Alignment.LEFT, 1, 4, false).cdata("ab").td(Alignment.RIGHT, 1, 0, false).cdata("x");
		// "Title" over 20 columns gets 7 spaces before and 8 after. A fixed width of 4, the
		// separator and a right column of 15 make 4 + 1 + 15 = 20.
		assertEquals("       Title        \nab  |              x\n", table.format());
	}

	@Test
	public void htmlWithBorderAndBold() {
		TextTable table = new TextTable(20, true, true);
		table.tr().td(Alignment.LEFT, 1, 0, true).cdata("A b").td(Alignment.RIGHT, 1, 0, false).cdata("1");
		// In HTML, spaces become &nbsp;, a bold cell is wrapped in <b>, and border lines are
		// underlined.
		assertEquals("<tt><u>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</u><br>\n<u><b>A&nbsp;b</b>|1</u><br>\n</tt>",
			table.format());
	}
}
