package com.solsara.core.util;

/** Escapes text for use inside a MySQL single-quoted string literal. */
public final class SqlEscaper {
  private SqlEscaper() {}

  /**
   * Escapes a string the way mysqldump does, so that it can be placed between single quotes.
   *
   * @param s raw text, may be null
   * @return the escaped literal body (without the surrounding quotes); empty for null
   */
  public static String escapeSqlString(String s) {
    // A null input gives an empty body, the same as an empty string, so the two cannot be told
    // apart afterwards.
    if (s == null) {
      return "";
    }
    // The eight extra chars leave room for a few two-character escapes; longer output just grows
    // the builder.
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\' -> sb.append("\\\\");
        case '\'' -> sb.append("\\'");
        case '"' -> sb.append("\\\"");
        case '\0' -> sb.append("\\0");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\t' -> sb.append("\\t");
        // 0x1A is written as \Z, which unescapeSqlString maps back to the same char.
        case (char) 0x1A -> sb.append("\\Z");
        default -> sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Reverses {@link #escapeSqlString}: resolves backslash escapes and doubled quotes of a literal body.
   *
   * @param body literal body without the surrounding quotes
   * @param quote the quote character that surrounded it
   * @return the raw text
   */
  public static String unescapeSqlString(String body, char quote) {
    StringBuilder sb = new StringBuilder(body.length());
    for (int i = 0; i < body.length(); i++) {
      char ch = body.charAt(i);
      // A backslash that ends the body has nothing after it and is copied as is. Any other escaped
      // char, such as \\ or \', stands for itself.
      if (ch == '\\' && i + 1 < body.length()) {
        char next = body.charAt(++i);
        switch (next) {
          case '0' -> sb.append('\0');
          case 'n' -> sb.append('\n');
          case 'r' -> sb.append('\r');
          case 't' -> sb.append('\t');
          case 'Z' -> sb.append((char) 0x1A);
          default -> sb.append(next);
        }
      } else if (ch == quote && i + 1 < body.length() && body.charAt(i + 1) == quote) {
        sb.append(quote);
        i++;
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }
}
