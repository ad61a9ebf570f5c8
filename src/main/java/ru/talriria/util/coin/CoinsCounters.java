/*
 * Counts notes and coins per denomination, per currency, as a two-level map from canonical
 * currency name to denomination text to count. Writes go through getCurrencyMap, which normalizes
 * the currency and creates the inner map on demand, and reads normalize the currency too. Unknown
 * currencies and malformed entries are dropped silently rather than thrown, and getTotals turns
 * the counts into a CashValue.
 */
package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.Map;

import ru.talriria.util.Util;

/**
 * хранит количество купюр и монет
 * по каждому номиналу, по каждой валюте раздельно
 */
public class CoinsCounters extends HashMap<String, HashMap<String, Integer>> {
    private static final long serialVersionUID = 5447945630663111867L;

    public CoinsCounters() {
    }

    @SuppressWarnings("unchecked")
    public CoinsCounters(Map src) {
        for (Object key : src.keySet()) {
            try {
                String currency = (String) key;
                Map map = (Map) src.get(key);
                for (Object value : map.keySet()) {
                    try {
                        // Denominations are parsed here and rewritten by Integer.toString in put,
                        // so a key "010" is stored as "10"; an unparseable key or a non-Integer
                        // count skips just that entry.
                        int valueInt = Integer.parseInt((String) value);
                        int countInt = (Integer) map.get(value);
                        put(currency, valueInt, countInt);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
    }

    public int get(String currency, int value) {
        int result = 0;
        try {
            // An unknown currency, an absent currency map or an absent denomination each end in a
            // caught exception, leaving the result 0.
            result = get(Currency.normalize(currency)).get(
                    Integer.toString(value)
            );
        } catch (Exception e) {}
        return result;
    }

    public int get(Coin coin) {
        return get(coin.getCurrency(), coin.getValue());
    }

    public void put(String currency, int value, int counter) {
        try {
            getCurrencyMap(currency).put(
                    Integer.toString(value), counter
            );
        } catch (CurrencyException e) {
        }
    }

    public void put(Coin coin, int counter) {
        put(coin.getCurrency(), coin.getValue(), counter);
    }

    public boolean contains(String currency, int value) {
        boolean result = false;
        try {
            result = get(Currency.normalize(currency)).containsKey(
                    Integer.toString(value)
            );
        } catch (Exception e) {}
        return result;
    }

    public boolean contains(Coin coin) {
        return contains(coin.getCurrency(), coin.getValue());
    }

    public void add(String currency, int value, int addCount) {
        try {
            HashMap<String, Integer> coins = getCurrencyMap(currency);
            String valueStr = Integer.toString(value);
            int count = Util.getDefault(coins, valueStr, 0) + addCount;
            // Counts never go below zero: a count of 3 plus -5 is stored as 0. The entry is
            // created even when addCount is 0.
            count = (count < 0) ? 0 : count;
            coins.put(valueStr, count);
        } catch (CurrencyException e) {}
    }

    public void add(Coin coin, int addCount) {
        add(coin.getCurrency(), coin.getValue(), addCount);
    }

    @SuppressWarnings("unchecked")
    public CashValue getTotals() {
        CashValue result = new CashValue();
        for (String currency : keySet()) {
            HashMap<String, Integer> coins = get(currency);
            int total = 0;
            for (String value : coins.keySet()) {
                try {
                    int valueInt = Integer.parseInt(value);
                    int count = coins.get(value);
                    // Each denomination adds value times count, e.g. {"100":3,"50":2} gives 400.
                    total += valueInt * count;
                } catch (Exception e) {}
            }
            try {
                result.put(currency, total);
            } catch (CurrencyException e) {};
        }
        return result;
    }

    private HashMap<String, Integer> getCurrencyMap(String currency)
        throws CurrencyException {
        currency = Currency.normalize(currency);
        HashMap<String, Integer> result = get(currency);
        if (result == null) {
            result = new HashMap<String, Integer>();
            put(currency, result);
        }
        return result;
    }
}
