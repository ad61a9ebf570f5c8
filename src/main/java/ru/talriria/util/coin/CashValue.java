/*
 * Holds money amounts per currency, keyed by canonical names from Currency.normalize, so aliases
 * of one currency share one entry. The typed put, get and add all normalize their argument, and
 * get passes 0 as the default for an absent currency.
 */
package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.Map;

import ru.talriria.util.Util;

/**
 * Суммы денег
 * отдельно по каждой валюте
 */
public class CashValue extends HashMap<String, Integer> {
    private static final long serialVersionUID = 7958423280680444894L;

    public CashValue() {
    }

    @SuppressWarnings("unchecked")
    public CashValue(Map src) throws CurrencyException {
        try {
            for (Object key : src.keySet()) {
                String currency = Currency.normalize((String) key);
                put(currency, (Integer) src.get(key));
            }
        } catch(Exception e) {
            throw new CurrencyException(e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public int get(String currency) throws CurrencyException {
        return Util.getDefault(this, Currency.normalize(currency), 0);
    }

    public void put(String currency, int value) throws CurrencyException {
        super.put(Currency.normalize(currency), value);
    }

    public void add(String currency, int addValue) throws CurrencyException {
        currency = Currency.normalize(currency);
        put(currency, get(currency)+addValue);
    }

    /**
     * True when no amount is positive, so an empty map or {RUB:-5} both count as zero.
     */
    public boolean isZero() {
        if (!isEmpty()) {
            for (String key : keySet()) {
                try {
                    if (get(key) > 0) return false;
                } catch (CurrencyException e) {
                    // не возникнет
                }
            }
            return true;
        } else {
            return true;
        }
    }
}
