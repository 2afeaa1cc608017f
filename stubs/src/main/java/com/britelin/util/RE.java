// Stand-in for the maker's regular expression class, on java.util.regex.
package com.britelin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RE {
  // XML 1.0 (5th edition) NameStartChar and the extra NameChar ranges, as Java class bodies.
  private static final String NAME_START = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF"
      + "\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF"
      + "\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD\\x{10000}-\\x{EFFFF}";
  private static final String NAME_CHAR = NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

  private final Pattern pattern;

  private RE(String pattern, String flags) {
    this.pattern = Pattern.compile(pattern, parseFlags(flags));
  }

  public static RE newXMLSchemaRE(String pattern, String flags) {
    return new RE(translate(pattern), flags);
  }

  public static RE newPerlRE(String pattern, String flags) {
    return new RE(pattern, flags);
  }

  private static int parseFlags(String flags) {
    int f = 0;
    if (flags != null) {
      for (char c : flags.toCharArray()) {
        switch (c) {
          case 'i': f |= Pattern.CASE_INSENSITIVE; break;
          case 'm': f |= Pattern.MULTILINE; break;
          case 's': f |= Pattern.DOTALL; break;
          case 'x': f |= Pattern.COMMENTS; break;
          case 'u': f |= Pattern.UNICODE_CASE; break;
          default: break; // other letters (e.g. g) are ignored
        }
      }
    }
    return f;
  }

  // Translates the XML Schema constructs Java lacks: class subtraction and \i \I \c \C.
  private static String translate(String p) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < p.length()) {
      char c = p.charAt(i);
      if (c == '\\' && i + 1 < p.length()) {
        out.append(escape(p.charAt(i + 1)));
        i += 2;
      } else if (c == '[') {
        i = translateClass(p, i, out);
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }

  private static String escape(char c) {
    switch (c) {
      case 'i': return "[" + NAME_START + "]";
      case 'I': return "[^" + NAME_START + "]";
      case 'c': return "[" + NAME_CHAR + "]";
      case 'C': return "[^" + NAME_CHAR + "]";
      default: return "\\" + c;
    }
  }

  // Copies the class starting at p[i] == '[' to out; returns the index after its ']'.
  private static int translateClass(String p, int i, StringBuilder out) {
    out.append('[');
    i++;
    if (i < p.length() && p.charAt(i) == '^') {
      out.append('^');
      i++;
    }
    while (i < p.length()) {
      char c = p.charAt(i);
      if (c == '\\' && i + 1 < p.length()) {
        out.append(escape(p.charAt(i + 1)));
        i += 2;
      } else if (c == '-' && i + 1 < p.length() && p.charAt(i + 1) == '[') {
        // [base-[sub]] -> [base&&[^sub]]; the subtrahend is wrapped whole when not a plain list.
        StringBuilder sub = new StringBuilder();
        i = translateClass(p, i + 1, sub);
        String body = sub.substring(1, sub.length() - 1);
        if (body.startsWith("^") || body.contains("[") || body.contains("&&")) {
          out.append("&&[^").append(sub).append(']');
        } else {
          out.append("&&[^").append(body).append(']');
        }
      } else if (c == ']') {
        out.append(']');
        return i + 1;
      } else if (c == '&' || c == '[') {
        out.append('\\').append(c); // literal in XML Schema, an operator in Java
        i++;
      } else {
        out.append(c);
        i++;
      }
    }
    return i;
  }

  public String getFirstMatch(String s) {
    Matcher m = pattern.matcher(s);
    return m.find() ? m.group() : null;
  }

  public String substitute(String s, String replacement, boolean global) {
    Matcher m = pattern.matcher(s);
    return global ? m.replaceAll(replacement) : m.replaceFirst(replacement);
  }

  public String[] split(String s) {
    return s.isEmpty() ? new String[0] : pattern.split(s, -1);
  }

  // Without global: the whole first match then each group ("" for a null group);
  // with global: every whole match. No match gives an empty array.
  public String[] getGroupMatches(String s, boolean global) {
    Matcher m = pattern.matcher(s);
    List<String> result = new ArrayList<>();
    if (global) {
      while (m.find()) {
        result.add(m.group());
      }
    } else if (m.find()) {
      for (int g = 0; g <= m.groupCount(); g++) {
        String text = m.group(g);
        result.add(text == null ? "" : text);
      }
    }
    return result.toArray(new String[0]);
  }
}
