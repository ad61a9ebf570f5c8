/*
 * Checked exception carrying the message for a bad or unknown currency.
 */
package ru.talriria.util.coin;

public class CurrencyException extends Exception {
    private static final long serialVersionUID = -4137949991235626910L;

    public CurrencyException(String message) {
        super(message);
    }

}
