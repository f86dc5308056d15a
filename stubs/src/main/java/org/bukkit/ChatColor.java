// Stand-in for org.bukkit.ChatColor (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

/**
 * Legacy colour and format codes: toString gives the section sign and the code character.
 */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final String text;

    ChatColor(char code) {
        this.text = String.valueOf(COLOR_CHAR) + code;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Turns altColorChar followed by a code character into the section-sign form, e.g. "&a" into
     * "§a". Other uses of altColorChar stay as they are.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Removes every section-sign code, as the console shows text.
     */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("\u00A7[0-9a-fk-orx]", "");
    }
}
