/*
 * Checks that escaping produces backslash escapes for quotes, backslash and control characters,
 * and that unescaping reverses them.
 */
package com.solsara.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlEscaperTest {
    @Test
    void escapesEverySpecialCharacterAndReadsItBack() {
        String raw = "it's a \"q\" \\ tab\t cr\r lf\n nul\0 eof\u001a 张伟";
        String escaped = SqlEscaper.escapeSqlString(raw);
        assertEquals("it\\'s a \\\"q\\\" \\\\ tab\\t cr\\r lf\\n nul\\0 eof\\Z 张伟", escaped);
        assertEquals(raw, SqlEscaper.unescapeSqlString(escaped, '\''));
        // Unescaping with a quote character also folds a doubled quote into one, and a null input
        // escapes to an empty string.
        assertEquals("it's", SqlEscaper.unescapeSqlString("it''s", '\''));
        assertEquals("", SqlEscaper.escapeSqlString(null));
    }
}
