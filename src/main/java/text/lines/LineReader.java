package text.lines;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {

    public BufferedReader reader;
    public boolean charMode;

    public LineReader(BufferedReader reader, boolean charMode) {
        this.reader = reader;
        this.charMode = charMode;
    }

    // Reads up to the next '\n' or end of stream; returns null when the stream ended before any
    // character was read.
    private String readChars() throws IOException {
        StringBuilder line = new StringBuilder(128);
        int nextInt;
        while((nextInt = reader.read()) > -1) {
            char nextChar = (char)nextInt;
            if(nextChar == '\n')
                break;
            line.append(nextChar);
        }
        // A blank line gives "", as BufferedReader.readLine does; null only at end of stream.
        return (line.length() > 0 || nextInt > -1) ? line.toString() : null;
    }

    public String readLine() throws IOException {
        // Char mode splits only on '\n' and keeps '\r'; BufferedReader.readLine also ends lines at
        // '\r'.
        return charMode ? readChars() : reader.readLine();
    }

}
