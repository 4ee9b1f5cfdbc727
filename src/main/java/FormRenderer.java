/*
 * Holds one form at a time in static fields and draws it onto a canvas Graphics. initList picks
 * list mode and allocates the slots that setItem fills, and initForm picks form mode; setText then
 * gives a form its body, and without it the form is an input box. initForm clears the text, so
 * setText must follow it. paint draws the title bar and footer, and between them either the list
 * with the GameConfig.selectedIndex entry highlighted, or the wrapped text scrolled from
 * firstLine, or the input text 0 with a cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the forms drawn on the canvas: a list, a text form, or an input form (a form
// given no text) that shows the input text 0
public final class FormRenderer {

    private static String title;
    private static String footer;
    /**
     * Non-null only in list mode, and paint tests it before the text, so a list wins over any
     * text.
     */
    private static String[] items;
    private static String text;
    /**
     * First wrapped line shown in a text form; GameCanvas steps it by one, and paint clamps it
     * into range, so it may be stepped past either end.
     */
    static int firstLine;

    /**
     * The icon, position, style and size arguments are not kept; the count empty slots must be
     * filled by setItem before paint.
     */
    public static void initList(int count, Image icon, String title, int x, int y, int style, int width, int height, String footer) {
        FormRenderer.title = title;
        FormRenderer.footer = footer;
        items = new String[count];
        text = null;
    }

    /**
     * index must be below the count of the last initList, and no initForm may have run since then,
     * or items is too short or null.
     */
    public static void setItem(int index, Image icon, String text, int style) {
        items[index] = text;
    }

    /**
     * Leaves both items and text null, so paint shows the input box until setText supplies a body.
     */
    public static void initForm(Image icon, String title, int x, int y, int style, int width, int height, String footer) {
        FormRenderer.title = title;
        FormRenderer.footer = footer;
        items = null;
        text = null;
    }

    public static void setText(String text) {
        FormRenderer.text = text;
    }

    /**
     * Sets the scroll position of a text form; list selection is kept in GameConfig.selectedIndex
     * instead.
     */
    public static void setSelectedIndex(int index) {
        firstLine = index;
    }

    /**
     * Takes the clip size as the screen size, and reads items and text into locals once so that
     * one pass draws a single mode.
     */
    public static void paint(Graphics g) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        String[] list = items;
        String body = text;

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        // The rule sits under the title, and the content starts three pixels below the rule.
        g.drawLine(0, lineHeight + 2, width, lineHeight + 2);
        int y = lineHeight + 5;
        // When there is a footer, one line at the bottom is reserved for it.
        int bottom = footer == null ? height : height - lineHeight;

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i == GameConfig.selectedIndex) {
                    g.setColor(0x204080);
                    g.fillRect(0, y, width, lineHeight);
                    g.setColor(0xffffff);
                    g.drawString("> " + list[i], 2, y, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x000000);
                } else {
                    g.drawString("  " + list[i], 2, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineHeight;
            }
        } else if (body != null) {
            Vector lines = wrap(body, font, width - 4);
            // Counts the whole lines that fit, e.g. bottom 200, y 20 and line height 18 give 10.
            int shown = (bottom - y) / lineHeight;
            // Keeps the last page full: with 25 lines and 10 shown, firstLine is capped at 15;
            // with fewer lines than shown the cap is negative, and the next check lifts it to 0.
            if (firstLine > lines.size() - shown) {
                firstLine = lines.size() - shown;
            }
            if (firstLine < 0) {
                firstLine = 0;
            }
            for (int i = firstLine; i < lines.size() && i < firstLine + shown; i++) {
                g.drawString((String) lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        } else {
            g.drawRect(1, y, width - 3, lineHeight + 3);
            // The underscore after the input text acts as the cursor.
            g.drawString(GameConfig.getInputText(0) + "_", 3, y + 2, Graphics.TOP | Graphics.LEFT);
        }

        if (footer != null) {
            g.drawString(footer, 2, bottom, Graphics.TOP | Graphics.LEFT);
        }
    }

    // splits the text on the two characters \n and wraps each line to the width
    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Runs while start is at most the length, so text ending in the marker yields a final
        // empty line and empty text yields one empty line; start then skips the two-character
        // marker.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Shrinks cut from length - 1 until the prefix fits, stopping at 1; it then backs up
            // to the last space at or before cut when one lies past index 0, and the trim drops
            // that space from the rest.
            while (font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
            start = end + 2;
        }
        return lines;
    }
}
