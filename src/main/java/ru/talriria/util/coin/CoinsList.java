/*
 * Keeps lists of denomination values per currency, keyed by canonical currency name; a list may
 * hold repeats and keeps insertion order until sort is called. Values enter through add, which
 * normalizes the currency via getCurrencyList and silently drops unknown ones. The query methods
 * check membership or a list's min-max range, and getTotals and getMinValue summarize each list
 * into a CashValue.
 */
package ru.talriria.util.coin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * хранит списки номиналов
 * по каждой валюте раздельно
 */
public class CoinsList extends HashMap<String, ArrayList<Integer>> {
    private static final long serialVersionUID = 1118377872843443435L;

    public CoinsList() {
    }

    @SuppressWarnings("unchecked")
    public CoinsList(Map src) {
        for (Object key : src.keySet()) {
            try {
                String currency = (String) key;
                List list = (List) src.get(key);
                for (Object value : list) {
                    try {
                        // A non-Integer element fails the cast and is skipped alone; a value that
                        // is not a List skips the whole currency.
                        add(currency, (Integer) value);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
    }

    public void add(String currency, int coin) {
        try {
            getCurrencyList(currency).add(coin);
        } catch (CurrencyException e) {
        }
    }

    public void add(Coin coin) {
        add(coin.getCurrency(), coin.getValue());
    }

    @SuppressWarnings("unchecked")
    public void add(CoinsList src) {
        for (String currency : src.keySet()) {
            ArrayList<Integer> list1 = get(currency);
            ArrayList<Integer> list2 = src.get(currency);
            if (list1 == null) {
                // Stores src's own list object, not a copy, so later additions through either map
                // show in both.
                put(currency, list2);
            } else {
                list1.addAll(list2);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void sort() {
        for (String currency : keySet()) {
            Collections.sort(get(currency));
        }
    }

    @SuppressWarnings("unchecked")
    public boolean contains(String currency, int coin) {
        boolean result = false;
        try {
            result = get(Currency.normalize(currency)).contains(coin);
        } catch (Exception e) {}

        return result;
    }

    public boolean contains(Coin coin) {
        return contains(coin.getCurrency(), coin.getValue());
    }

    @SuppressWarnings("unchecked")
    public boolean inLimits(String currency, int coin) {
        boolean result = false;
        try {
            ArrayList<Integer> list = get(Currency.normalize(currency));
            // An empty list makes Collections.min throw, and that, like an absent currency, yields
            // false. With [10, 50, 100], 75 is in limits and 5 is not.
            int min = Collections.min(list);
            int max = Collections.max(list);
            result = (min <= coin) && (coin <= max);
        } catch (Exception e) {}

        return result;
    }

    public boolean inLimits(Coin coin) {
        return inLimits(coin.getCurrency(), coin.getValue());
    }

    @SuppressWarnings("unchecked")
    public CoinsList inLimitsList(CoinsList src) {
        CoinsList result = new CoinsList();
        for (String currency : keySet()) {
            // Only currencies present in both maps are filtered; e.g. this RUB [10, 100] and src
            // RUB [5, 50, 100, 500] give RUB [50, 100].
            ArrayList<Integer> list = src.get(currency);
            if (list != null) {
                ArrayList<Integer> thisList = get(currency);
                // For a currency found in src, this map's list must be non-empty, since
                // Collections.min throws on an empty list and nothing here catches it.
                int min = Collections.min(thisList);
                int max = Collections.max(thisList);
                for (int coin : list) {
                    if ((min <= coin) && (coin <= max)) {
                        result.add(currency, coin);
                    }
                }
            }
        }
        result.sort();
        return result;
    }

    @SuppressWarnings("unchecked")
    public CashValue getTotals() {
        CashValue result = new CashValue();
        for (String currency : keySet()) {
            ArrayList<Integer> list = get(currency);
            int total = 0;
            for (int coin : list) {
                total += coin;
            }
            try {
                result.put(currency, total);
            } catch (CurrencyException e) {};
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public CashValue getMinValue() {
        CashValue result = new CashValue();
        for (String currency : keySet()) {
            // Resolves to the inherited HashMap.put because the argument is an Integer, so no
            // normalization or CurrencyException happens here.
            result.put(currency, Collections.min(get(currency)));
        }
        return result;
    }

    private ArrayList<Integer> getCurrencyList(String currency)
        throws CurrencyException {

        currency = Currency.normalize(currency);
        ArrayList<Integer> result = get(currency);
        if (result == null) {
            result = new ArrayList<Integer>();
            put(currency, result);
        }
        return result;
    }
}
