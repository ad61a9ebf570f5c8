package ru.talriria.util;

/**
 * Text alignment in a fixed width (TextTable cells)
 */
public enum Alignment {
    LEFT, RIGHT, CENTER;
    /**
     * Pads the text with spaces to width; text as long as width or longer comes back as it is.
     */
    public String align(String text, int width) {
        final int space = width - text.length();
        if (space <= 0)
            return(text);
        // CENTER puts the odd space on the right: width 9 for "abcd" gives space 5, so 2 spaces
        // before and 3 after.
        final int left = (this == LEFT) ? 0 : (this == RIGHT) ? space : space / 2;
        return(Util.fillStr(" ", left) + text + Util.fillStr(" ", space - left));
    } // align
};
