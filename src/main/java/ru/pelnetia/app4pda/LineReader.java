package ru.pelnetia.app4pda;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text in pieces: plain lines, or chunks that each end with a given delimiter.
 */
public class LineReader {
    private final Reader reader;
    private final char[] buffer = new char[8192];
    private final StringBuilder pending = new StringBuilder();
    private boolean eof;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * With a null delimiter, returns the next line without its line break. Otherwise returns the
     * text up to and including the next delimiter, or the rest of the text. Null at the end.
     */
    public String readLine(String delimiter) throws IOException {
        String end = delimiter != null ? delimiter : "\n";
        int from = 0;
        while (true) {
            int index = pending.indexOf(end, from);
            if (index >= 0) {
                String piece = pending.substring(0, delimiter != null ? index + end.length() : index);
                pending.delete(0, index + end.length());
                return delimiter != null ? piece : stripCr(piece);
            }
            if (eof) {
                if (pending.length() == 0) {
                    return null;
                }
                String piece = pending.toString();
                pending.setLength(0);
                return delimiter != null ? piece : stripCr(piece);
            }
            from = Math.max(0, pending.length() - end.length() + 1);
            int count = reader.read(buffer);
            if (count < 0) {
                eof = true;
            } else {
                pending.append(buffer, 0, count);
            }
        }
    }

    private static String stripCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
