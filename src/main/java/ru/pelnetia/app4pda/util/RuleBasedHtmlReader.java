package ru.pelnetia.app4pda.util;

import android.content.Context;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelnetia.app4pda.LineReader;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.items.DebugItem;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.ListItem;

/**
 * Reads a forum page line by line and hands on only the lines of the wanted part. The rules are
 * markers found one after another in the page; once the last one is found, every line is handed
 * on until a line matches the end pattern. Empty markers are found at once, and an empty end
 * pattern never ends the part, so empty rules hand on the whole page.
 */
public class RuleBasedHtmlReader {
    private final LineReader reader;
    private final StringBuilder page = new StringBuilder();
    private List<String> rules = new ArrayList<>();
    private boolean[] found = new boolean[0];
    private Pattern endPattern;
    private String endRule = "";
    private boolean ended;
    private boolean endFound;
    private int nextRule;

    public RuleBasedHtmlReader(Reader reader) {
        this.reader = new LineReader(reader);
    }

    public void setRules(ArrayList<String> rules, String endRule) {
        this.rules = rules;
        this.found = new boolean[rules.size()];
        this.endRule = endRule != null ? endRule : "";
        this.endPattern = this.endRule.length() > 0 ? Pattern.compile(this.endRule) : null;
        this.nextRule = 0;
        this.ended = false;
        this.endFound = false;
    }

    /**
     * The next line of the wanted part, or null when the part or the page has ended.
     */
    public String nextLine() throws IOException {
        if (ended) {
            return null;
        }
        String line;
        while ((line = reader.readLine(null)) != null) {
            page.append(line).append("\n");
            if (nextRule < rules.size()) {
                int index = 0;
                while (nextRule < rules.size() && (index = line.indexOf(rules.get(nextRule), index)) >= 0) {
                    found[nextRule] = true;
                    index += rules.get(nextRule).length();
                    nextRule++;
                }
                if (nextRule < rules.size()) {
                    continue;
                }
            }
            if (endPattern != null && endPattern.matcher(line).find()) {
                ended = true;
                endFound = true;
                return null;
            }
            return line;
        }
        ended = true;
        return null;
    }

    /**
     * One debug row per rule, telling whether it was found.
     */
    public List<ListItem> getDebugItems(Context context) {
        List<ListItem> items = new ArrayList<>();
        items.add(new DigestItem(context.getString(R.string.debug_html_rules), 11));
        for (int i = 0; i < rules.size(); i++) {
            items.add(new DebugItem("app_parse_rules", rules.get(i), found[i]));
        }
        items.add(new DebugItem("app_parse_rules_pattern", endRule, endFound));
        return items;
    }

    /**
     * The page as read so far, for the HTML debug view.
     */
    public String getPageHtml() {
        return page.toString();
    }
}
