/*
 * Represents one denomination as a two-element list: the canonical currency name at index 0 and
 * the integer value at index 1. Every constructor funnels into setCoinData, so the currency is
 * always normalized and an unknown currency fails with CurrencyException.
 */
package ru.talriria.util.coin;

import java.util.ArrayList;
import java.util.List;

/**
 * номинал купюры или монеты
 */
public class Coin extends ArrayList<Object> {
    private static final long serialVersionUID = -3832615378483322058L;

    public Coin(String currency, int value) throws CurrencyException {
        setCoinData(currency, value);
    }

    public Coin(String str) throws CurrencyException {
        try {
            // Splits on runs of non-word characters, so "rub 100" or "RUB:100" both give currency
            // RUB and value 100; parse or index errors are rethrown as CurrencyException.
            String[] arr = str.trim().split("\\W+");
            setCoinData(arr[0], Integer.parseInt(arr[1]));
        } catch (Exception e) {
            throw new CurrencyException(e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public Coin(List src) throws CurrencyException {
        try {
            Object currency = src.get(0);
            Object amount = src.get(1);

            setCoinData((String) currency, (Integer) amount);
        } catch (Exception e) {
            throw new CurrencyException(e.toString());
        }
    }

    public String getCurrency() {
        return (String) get(0);
    }

    @SuppressWarnings("unchecked")
    public int getValue() {
        return (Integer) get(1);
    }

    @SuppressWarnings("unchecked")
    private void setCoinData(String currency, int value) throws CurrencyException {
        ensureCapacity(2);
        add(0, Currency.normalize(currency));
        add(1, value);
        trimToSize();
    }
}
