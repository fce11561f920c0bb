/*
 * Holds one iCalendar content line as a name, ordered parameters and a raw value. The line
 * constructor splits text into these parts, the other constructor builds from name and value for
 * callers to fill params, and serialize writes the parts back. The value stays escaped, and
 * getValueText undoes TEXT escaping on demand.
 */
package com.prilelia.android.persistency;

import java.util.LinkedHashMap;
import java.util.Map;

/** One iCalendar content line: NAME;PARAM=VALUE;...:value. */
public class IcsProperty {
    public String name;
    public String value;
    public Map<String, String> params = new LinkedHashMap<>();

    public IcsProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Parses an unfolded line; colons and semicolons inside quoted parameter values do not split. */
    public IcsProperty(String line) {
        boolean quoted = false;
        int from = 0;
        // The loop runs one step past the end and treats the end as a colon, so a line with no
        // colon still yields its name and params with an empty value.
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ':';
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ';' || c == ':')) {
                String part = line.substring(from, i);
                if (name == null) {
                    name = part;
                } else {
                    int eq = part.indexOf('=');
                    // A parameter without = is kept with an empty value. Quotes are stripped, so
                    // TZID="A;B" stores A;B.
                    params.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1).replace("\"", ""));
                }
                from = i + 1;
                if (c == ':') {
                    // Everything after the first unquoted colon is the value, colons included:
                    // X;P="a:b":c:d gives name X, P=a:b and value c:d.
                    value = i < line.length() ? line.substring(i + 1) : "";
                    return;
                }
            }
        }
    }

    /** The content line: NAME;PARAM=VALUE...:value, parameter values quoted where they hold : ; or ,. */
    public String serialize() {
        StringBuilder b = new StringBuilder(name);
        for (Map.Entry<String, String> p : params.entrySet()) {
            String v = p.getValue();
            b.append(';').append(p.getKey()).append('=').append(v.matches(".*[:;,].*") ? '"' + v + '"' : v);
        }
        return b.append(':').append(value).toString();
    }

    public String toLine() {
        return serialize();
    }

    /** The value as TEXT (RFC 5545 3.3.11): \n is a line break, \, \; and \\ the character itself. */
    public String getValueText() {
        if (value == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash that is the last character is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                b.append(c == 'n' || c == 'N' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
