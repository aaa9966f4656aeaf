/*
 * Reads text from an asset or an input stream into one string, joining lines with "\n". Any
 * IOException from opening or closing an asset gives an empty string.
 */
package app.data;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class StreamUtil {
    public static String readAsset(Resources resources, String file) {
        AssetManager assets = resources.getAssets();
        try (InputStream input = assets.open(file)) {
            return readLines(input);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readLines(InputStream input) {
        long count = 0;
        StringBuilder sb = new StringBuilder();
        Scanner s = new Scanner(input);
        while (true) {
            long lineIndex = count;
            if (s.hasNextLine()) {
                count = 1 + lineIndex;
                // A newline goes before every line except the first, so a final line break is not
                // kept: "a\nb\n" reads back as "a\nb".
                if (lineIndex != 0) {
                    sb.append("\n");
                }
                sb.append(s.nextLine());
            } else {
                // Closing the Scanner also closes the underlying stream.
                s.close();
                return sb.toString();
            }
        }
    }
}
