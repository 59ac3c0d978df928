/*
 * Maps a data set's raw Specific Character Set value to a Java charset. Each backslash-separated
 * term is matched against the defined terms of every enum constant, and the active configuration
 * is the fallback. setActive replaces that configuration with a volatile write, so other threads
 * see it on their next lookup.
 */
package dicomdata;

import java.nio.charset.StandardCharsets;

/**
 * The character sets that text values can decode with, and the active configuration whose first
 * charset is used where a data set names no Specific Character Set (0008,0005).
 */
public class CharsetConfig {

    /** A character set, with the Java charset that encodes it and its DICOM defined terms. */
    public enum Charset {
        ISO_646("US-ASCII", "ISO_IR 6", "ISO 2022 IR 6"),
        ISO_8859_1("ISO-8859-1", "ISO_IR 100", "ISO 2022 IR 100"),
        ISO_8859_2("ISO-8859-2", "ISO_IR 101", "ISO 2022 IR 101"),
        ISO_8859_3("ISO-8859-3", "ISO_IR 109", "ISO 2022 IR 109"),
        ISO_8859_4("ISO-8859-4", "ISO_IR 110", "ISO 2022 IR 110"),
        ISO_8859_5("ISO-8859-5", "ISO_IR 144", "ISO 2022 IR 144"),
        ISO_8859_6("ISO-8859-6", "ISO_IR 127", "ISO 2022 IR 127"),
        ISO_8859_7("ISO-8859-7", "ISO_IR 126", "ISO 2022 IR 126"),
        ISO_8859_8("ISO-8859-8", "ISO_IR 138", "ISO 2022 IR 138"),
        ISO_8859_9("ISO-8859-9", "ISO_IR 148", "ISO 2022 IR 148"),
        JIS_X_201("JIS_X0201", "ISO_IR 13", "ISO 2022 IR 13"),
        TIS_620("TIS-620", "ISO_IR 166", "ISO 2022 IR 166"),
        JIS_X_208("ISO-2022-JP", "ISO 2022 IR 87"),
        JIS_X_212("EUC-JP", "ISO 2022 IR 159"),
        KS_X_1001("EUC-KR", "ISO 2022 IR 149"),
        GB2312("GB2312", "ISO 2022 IR 58"),
        UTF_8("UTF-8", "ISO_IR 192"),
        GB18030("GB18030", "GB18030", "GBK");

        private final String javaName;
        private final String[] terms;

        Charset(String javaName, String... terms) {
            this.javaName = javaName;
            this.terms = terms;
        }

        /**
         * Looks the Java charset up by name on every call.
         */
        java.nio.charset.Charset toJava() {
            return java.nio.charset.Charset.forName(javaName);
        }
    }

    /**
     * Starts as ASCII only, so text decodes before any setActive call.
     */
    private static volatile CharsetConfig active =
            new CharsetConfig(new Charset[]{Charset.ISO_646});

    private final Charset[] charsets;

    /** Creates a configuration; the first charset is the one text values decode with. */
    public CharsetConfig(Charset[] charsets) {
        // The array is cloned, so later changes to the caller's array do not alter this
        // configuration. It needs at least one entry, because element 0 is the fallback.
        this.charsets = charsets.clone();
    }

    /** Makes the given configuration the default for text values from the next read on. */
    public static void setActive(CharsetConfig config) {
        active = config;
    }

    /**
     * Returns the charset for a raw Specific Character Set value: its first non-empty defined term
     * that maps to a charset, or the active configuration's first charset if none does.
     */
    static java.nio.charset.Charset forSpecificCharacterSet(byte[] value) {
        if (value != null) {
            // The bytes map one to one onto chars and are split on single backslashes. A value of
            // a backslash followed by ISO 2022 IR 87 gives an empty first term, which matches
            // nothing, and then ISO 2022 IR 87, which gives ISO-2022-JP.
            for (String term : new String(value, StandardCharsets.ISO_8859_1).split("\\\\")) {
                for (Charset c : Charset.values()) {
                    for (String t : c.terms) {
                        // Terms are trimmed, so a space-padded "ISO_IR 100 " still gives
                        // ISO-8859-1. The winner is the first matching term in value order, not
                        // the first enum constant.
                        if (t.equals(term.trim())) return c.toJava();
                    }
                }
            }
        }
        // Reached when the value is null or none of its terms matches.
        return active.charsets[0].toJava();
    }
}
