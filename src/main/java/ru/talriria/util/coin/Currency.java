/*
 * Keeps a static registry of currencies: canonical names, an alias-to-canonical map and a
 * canonical-to-numeric-code map, filled by addAliases and seeded by the static initializer on
 * class load. normalize and getNumericCode read that registry and throw CurrencyException for
 * names it doesn't know.
 */
package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Наименования и коды валют
 */
public class Currency {

    static private final Set<String> CURRENCY_SET = new HashSet<String>();
    static private final Map<String, String> ALIAS_MAP = new HashMap<String, String>();
    static private final Map<String, Integer> CODES_MAP = new HashMap<String, Integer>();

    static {
        addAliases("RUB", 643, "RU", "RUR", "RUS");
        addAliases("CZK", 203, "CZ", "CZE");
        addAliases("USD", 840, "US", "USA");
        addAliases("EUR", 978, "EU");
        addAliases("UZS", 860, "UZ", "UZB");
    }

    /**
     * Нормализация имени валюты ( алиасы )
     *
     * @throws CurrencyException
     */
    public static String normalize(String input) throws CurrencyException {
        if (input == null) throw new CurrencyException("Null currency");
        // Locale.US keeps upper-casing independent of the default locale; canonical names are
        // checked before aliases, so "rur" becomes "RUR" and then "RUB".
        input = input.toUpperCase(Locale.US);
        if (!CURRENCY_SET.contains(input)) {
            if (ALIAS_MAP.containsKey(input)) {
                input = ALIAS_MAP.get(input);
            } else {
                throw new CurrencyException("Unknown currency " + input);
            }
        }
        return input;
    }

    /**
     * Числовой код валюты
     *
     * @throws CurrencyException
     */
    public static int getNumericCode(String input) throws CurrencyException {
        input = normalize(input);
        if (!CODES_MAP.containsKey(input)) {
            throw new CurrencyException("Unknown currency " + input);
        }
        // For example "us" normalizes to USD and returns 840.
        return CODES_MAP.get(input);
    }

    /**
     * Добавление новой валюты в базу
     */
    public static void addAliases(String currency, int code, String... aliases) {
        // A null currency is ignored and null aliases are skipped; registering an existing name or
        // alias again replaces its code or target.
        if (currency == null) return;
        currency = currency.toUpperCase(Locale.US);
        CURRENCY_SET.add(currency);
        CODES_MAP.put(currency, code);

        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i] == null) continue;
            ALIAS_MAP.put(aliases[i].toUpperCase(Locale.US), currency);
        }
    }
}
