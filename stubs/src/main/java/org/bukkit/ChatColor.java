// Stand-in for the Bukkit server API, which no registry here serves: colour codes.
package org.bukkit;

public enum ChatColor {
    GREEN('a');

    public static final char COLOR_CHAR = '\u00a7';
    private static final String CODES = "0123456789abcdefklmnorx";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns each altColorChar that comes before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i + 1 < out.length(); i++) {
            char next = Character.toLowerCase(out.charAt(i + 1));
            if (out.charAt(i) == altColorChar && CODES.indexOf(next) >= 0) {
                out.setCharAt(i, COLOR_CHAR);
                out.setCharAt(i + 1, next);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
