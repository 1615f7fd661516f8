/*
 * Turns chat strings that mix component tags, legacy section-sign color and format codes, and bare
 * web addresses into a stream of styled callbacks on a caller-supplied sink. parseComponentMessage
 * walks the tag matches, buffers plain text, and hands each buffered run to appendLegacyText.
 * appendLegacyText tracks an immutable LegacyStyle as codes are met and calls flushSegment at each
 * style change, where URLs may be split out. The style left at the end of one text run is passed
 * into the next run and into TRANSLATE and SUGGEST tags, so formatting carries across tags.
 * extractLeadingStyle is a separate entry point that strips codes and keeps only the style set
 * before the first visible character.
 */
package net.coreprotect.utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatComponentParser {

    public static final char COLOR_CHAR = '\u00A7';

    public static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b((?:https?://[a-z0-9.-]+|www\\.[a-z0-9-]+(?:\\.[a-z0-9-]+)+)(?::\\d+)?(?:[/?#][^\\s\u00A7]*)?)");

    private ChatComponentParser() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // calls.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Receives runs of plain text and links, each with the style that applies to the whole run.
     */
    public interface SegmentSink {
        void appendText(String text, LegacyStyle style);

        void appendUrl(String text, String url, LegacyStyle style);
    }

    /**
     * The default methods fall back to emitting the unescaped fallback or display text as plain
     * text, so a sink only has to override the tag kinds it can render richly.
     */
    public interface ComponentSink extends SegmentSink {
        void appendCommand(String command, String message);

        void appendPopup(String hoverText, String message);

        default void appendTranslate(String translateKey, String rawFallback, String rawHoverText, String rawSuggestCommand, String rawConsoleFallback, LegacyStyle inheritedStyle) {
            appendText(Chat.unescapeComponent(rawFallback), inheritedStyle);
        }

        default void appendSuggest(String rawCommand, String rawHoverText, String rawDisplay, String rawConsoleDisplay, LegacyStyle inheritedStyle) {
            appendText(Chat.unescapeComponent(rawDisplay), inheritedStyle);
        }

        void appendBypass(String bypass);

        /**
         * By default the strikethrough flag is dropped and the one-argument overload is used.
         */
        default void appendBypass(String bypass, boolean strikethrough) {
            appendBypass(bypass);
        }
    }

    /**
     * Plain text between tags piles up in buffer and is emitted only when a tag or the end of
     * input is reached. This keeps each text run a single call, so its style state is returned and
     * carried forward correctly.
     */
    public static void parseComponentMessage(String message, String bypass, boolean splitUrls, ComponentSink sink) {
        StringBuilder buffer = new StringBuilder();
        LegacyStyle currentStyle = LegacyStyle.EMPTY;

        Matcher matcher = Util.tagParser.matcher(message);
        while (matcher.find()) {
            String tagContent = matcher.group(1);
            // A null group 1 means the match is ordinary text rather than a tag, so it is only
            // buffered.
            if (tagContent == null) {
                buffer.append(matcher.group(2));
                continue;
            }

            if (buffer.length() > 0) {
                // The style returned here becomes the inherited style for later tags and text, so
                // the order of flushing before handling the tag matters.
                currentStyle = appendLegacyText(Chat.unescapeComponentTags(buffer.toString()), splitUrls, currentStyle, true, sink);
                buffer.setLength(0);
            }

            int prefixEnd = tagContent.indexOf('|');
            // No pipe, or a pipe at index 0 (empty type), leaves the tag unrecognised. It is put
            // back literally so it shows up as text in the next flush.
            if (prefixEnd <= 0) {
                buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
                continue;
            }

            String type = tagContent.substring(0, prefixEnd);
            String value = tagContent.substring(prefixEnd + 1);
            if (type.equals("COMMAND")) {
                // A limit of 2 keeps any further pipes inside the message part, so "cmd|a|b" gives
                // the command "cmd" and the message "a|b".
                String[] commandParts = value.split("\\|", 2);
                if (commandParts.length == 2) {
                    sink.appendCommand(commandParts[0], commandParts[1]);
                }
                else {
                    buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
                }
            }
            else if (type.equals("POPUP")) {
                String[] popupParts = value.split("\\|", 2);
                if (popupParts.length == 2) {
                    sink.appendPopup(popupParts[0], popupParts[1]);
                }
                else {
                    buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
                }
            }
            else if (type.equals("TRANSLATE")) {
                // A limit of -1 keeps trailing empty fields. "key|fb|" therefore yields 3 parts
                // with an empty hover text rather than 2.
                String[] langParts = value.split("\\|", -1);
                if (langParts.length >= 2) {
                    String translateKey = langParts[0];
                    String rawFallback = langParts[1];
                    String rawHoverText = langParts.length >= 3 ? langParts[2] : "";
                    String rawSuggestCommand = langParts.length >= 4 ? langParts[3] : "";
                    String rawConsoleFallback = langParts.length >= 5 ? langParts[4] : "";
                    // Unlike COMMAND and POPUP, translate and suggest callbacks get the current
                    // legacy style so their fallback text can match the surrounding text.
                    sink.appendTranslate(translateKey, rawFallback, rawHoverText, rawSuggestCommand, rawConsoleFallback, currentStyle);
                }
                else {
                    buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
                }
            }
            else if (type.equals("SUGGEST")) {
                String[] suggestParts = value.split("\\|", -1);
                // Command, hover text and display are required. The console display is the only
                // optional field and defaults to "".
                if (suggestParts.length >= 3) {
                    String rawCommand = suggestParts[0];
                    String rawHoverText = suggestParts[1];
                    String rawDisplay = suggestParts[2];
                    String rawConsoleDisplay = suggestParts.length >= 4 ? suggestParts[3] : "";
                    sink.appendSuggest(rawCommand, rawHoverText, rawDisplay, rawConsoleDisplay, currentStyle);
                }
                else {
                    buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
                }
            }
            else {
                buffer.append("<COMPONENT>").append(tagContent).append("</COMPONENT>");
            }
        }

        if (buffer.length() > 0) {
            currentStyle = appendLegacyText(Chat.unescapeComponentTags(buffer.toString()), splitUrls, currentStyle, true, sink);
        }

        // The bypass is always emitted last, after all text, and is told whether the final style
        // was struck through.
        if (bypass != null) {
            sink.appendBypass(bypass, currentStyle.strikethrough());
        }
    }

    /**
     * Codes met after the first visible character are removed from the text but no longer change
     * the returned style. For example, "§c§lHi§aX" gives the text "HiX" with red bold style.
     */
    public static StyledText extractLeadingStyle(String text, LegacyStyle initialStyle, boolean allowObfuscated) {
        LegacyStyle currentStyle = initialStyle == null ? LegacyStyle.EMPTY : (allowObfuscated ? initialStyle : initialStyle.withoutObfuscated());
        if (text == null || text.isEmpty()) {
            return new StyledText("", currentStyle);
        }

        StringBuilder plainText = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == COLOR_CHAR && i + 1 < text.length()) {
                // A full hex sequence replaces the whole style with just that color. Adding 13
                // plus the loop increment skips all 14 characters.
                if (isHexColor(text, i)) {
                    if (plainText.length() == 0) {
                        currentStyle = LegacyStyle.withHexColor(extractHexDigits(text, i));
                    }
                    i += 13;
                    continue;
                }

                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'r') {
                    if (plainText.length() == 0) {
                        currentStyle = LegacyStyle.EMPTY;
                    }
                    i++;
                    continue;
                }
                // A color code starts a fresh style, so bold or italic set earlier are dropped,
                // not combined with the color.
                if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    if (plainText.length() == 0) {
                        currentStyle = LegacyStyle.withLegacyColor(code);
                    }
                    i++;
                    continue;
                }
                if (code == 'k' || code == 'l' || code == 'm' || code == 'n' || code == 'o') {
                    if (plainText.length() == 0 && (code != 'k' || allowObfuscated)) {
                        currentStyle = currentStyle.withFormat(code);
                    }
                    i++;
                    continue;
                }
            }

            // A section sign at the very end, or one followed by an unknown code, is kept as
            // visible text.
            plainText.append(character);
        }

        return new StyledText(plainText.toString(), currentStyle);
    }

    /**
     * Returns the style in effect after the last character. Callers feed this back as initialStyle
     * for the next run so styles persist across calls.
     */
    public static LegacyStyle appendLegacyText(String text, boolean splitUrls, LegacyStyle initialStyle, boolean preserveObfuscated, SegmentSink sink) {
        LegacyStyle currentStyle = initialStyle == null ? LegacyStyle.EMPTY : (preserveObfuscated ? initialStyle : initialStyle.withoutObfuscated());
        if (text == null || text.isEmpty()) {
            return currentStyle;
        }

        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == COLOR_CHAR && i + 1 < text.length()) {
                if (isHexColor(text, i)) {
                    // Text gathered so far is emitted under the old style before the style is
                    // replaced. Skipping this would paint earlier text with the new color.
                    flushSegment(current, currentStyle, splitUrls, sink);
                    currentStyle = LegacyStyle.withHexColor(extractHexDigits(text, i));
                    i += 13;
                    continue;
                }

                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'r') {
                    flushSegment(current, currentStyle, splitUrls, sink);
                    currentStyle = LegacyStyle.EMPTY;
                    i++;
                    continue;
                }
                if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    flushSegment(current, currentStyle, splitUrls, sink);
                    currentStyle = LegacyStyle.withLegacyColor(code);
                    i++;
                    continue;
                }
                if (code == 'k' || code == 'l' || code == 'm' || code == 'n' || code == 'o') {
                    if (code == 'k' && !preserveObfuscated) {
                        i++;
                        continue;
                    }
                    flushSegment(current, currentStyle, splitUrls, sink);
                    currentStyle = currentStyle.withFormat(code);
                    i++;
                    continue;
                }
            }

            if (!preserveObfuscated && Character.toLowerCase(character) == 'k' && current.length() > 0 && current.charAt(current.length() - 1) == COLOR_CHAR) {
                current.setLength(current.length() - 1);
            }
            else {
                current.append(character);
            }
        }

        flushSegment(current, currentStyle, splitUrls, sink);
        return currentStyle;
    }

    /**
     * Empties current before emitting, so a later flush never repeats text. An empty buffer
     * produces no callback.
     */
    private static void flushSegment(StringBuilder current, LegacyStyle style, boolean splitUrls, SegmentSink sink) {
        if (current.length() == 0) {
            return;
        }

        String text = current.toString();
        current.setLength(0);

        if (!splitUrls) {
            sink.appendText(text, style);
            return;
        }

        Matcher matcher = URL_PATTERN.matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            int urlStart = matcher.start(1);
            int urlEnd = trimUrlEnd(text, urlStart, matcher.end(1));
            // A match made entirely of trailing punctuation trims to nothing and is left in the
            // plain text.
            if (urlEnd <= urlStart) {
                continue;
            }

            String displayUrl = text.substring(urlStart, urlEnd);
            URI uri = parseHttpUri(displayUrl);
            if (uri == null) {
                // A candidate that fails URI checks is skipped without moving cursor, so its
                // characters are emitted as part of the next plain-text chunk.
                continue;
            }

            if (urlStart > cursor) {
                sink.appendText(text.substring(cursor, urlStart), style);
            }

            sink.appendUrl(displayUrl, uri.toString(), style);
            cursor = urlEnd;
        }

        if (cursor < text.length()) {
            sink.appendText(text.substring(cursor), style);
        }
    }

    // Matches the "§x§R§R§G§G§B§B" hex color sequence starting at index
    private static boolean isHexColor(String text, int index) {
        // The sequence spans index to index+13, 14 characters in all, so index+13 must be a valid
        // position. The code letter x is matched in either case.
        if (index + 13 >= text.length() || Character.toLowerCase(text.charAt(index + 1)) != 'x') {
            return false;
        }

        for (int i = 0; i < 6; i++) {
            int formatIndex = index + 2 + (i * 2);
            // Separators sit at offsets 2, 4, …, 12 and digits at 3, 5, …, 13. Any non-hex digit
            // rejects the whole sequence, and the § is then read as an ordinary code.
            if (text.charAt(formatIndex) != COLOR_CHAR || Character.digit(text.charAt(formatIndex + 1), 16) < 0) {
                return false;
            }
        }

        return true;
    }

    private static String extractHexDigits(String text, int index) {
        StringBuilder hex = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            // Takes the odd offsets 3 to 13. For example, §x§f§f§0§0§0§0 gives "ff0000".
            hex.append(text.charAt(index + 3 + (i * 2)));
        }
        return hex.toString();
    }

    /**
     * Trims common trailing punctuation that regex greed pulled into the match. A ')' is cut only
     * when parentheses in the match are unbalanced. For a match ending in "x(y)).", the '.' is
     * cut, then one ')' because the count is -1, and "x(y)" balances to 0 and is kept.
     */
    private static int trimUrlEnd(String text, int start, int end) {
        while (end > start) {
            char character = text.charAt(end - 1);
            if (character == '.' || character == ',' || character == ';' || character == ':' || character == '!' || character == '?' || character == ']' || character == '}' || character == '"' || character == '\'' || character == '>') {
                end--;
            }
            else if (character == ')' && hasUnmatchedClosingParen(text, start, end)) {
                end--;
            }
            else {
                break;
            }
        }
        return end;
    }

    /**
     * Counts opening minus closing parentheses over start to end and reports whether closers
     * outnumber openers.
     */
    private static boolean hasUnmatchedClosingParen(String text, int start, int end) {
        int balance = 0;
        for (int i = start; i < end; i++) {
            char character = text.charAt(i);
            if (character == '(') {
                balance++;
            }
            else if (character == ')') {
                balance--;
            }
        }
        return balance < 0;
    }

    /**
     * Returns null rather than throwing for null, blank, unparsable or non-http(s) input, so
     * callers treat null as "not a link".
     */
    public static URI parseHttpUri(String value) {
        if (value == null) {
            return null;
        }

        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }

        boolean wwwPrefix = text.regionMatches(true, 0, "www.", 0, 4);
        if (wwwPrefix) {
            text = "https://" + text;
        }

        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) || host == null || host.isEmpty() || !hasAlphanumeric(host)) {
                return null;
            }

            if (wwwPrefix) {
                int firstDot = host.indexOf('.', 4);
                if (firstDot <= 4 || firstDot >= host.length() - 1) {
                    return null;
                }
            }

            return uri;
        }
        catch (URISyntaxException exception) {
            return null;
        }
    }

    /**
     * Only ASCII letters and digits count, so a host made only of dots or hyphens is rejected.
     */
    private static boolean hasAlphanumeric(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9')) {
                return true;
            }
        }
        return false;
    }

    public static final class StyledText {
        private final String text;
        private final LegacyStyle style;

        public StyledText(String text, LegacyStyle style) {
            this.text = text;
            // A null style is normalised to EMPTY so style() never returns null.
            this.style = style == null ? LegacyStyle.EMPTY : style;
        }

        public String text() {
            return text;
        }

        public LegacyStyle style() {
            return style;
        }
    }

    /**
     * Immutable. '\0' means no legacy color and a null hexColor means no hex color. Each with…
     * method returns a new instance or this.
     */
    public static final class LegacyStyle {
        public static final LegacyStyle EMPTY = new LegacyStyle('\0', null, false, false, false, false, false);

        private final char legacyColorChar;
        private final String hexColor;
        private final boolean bold;
        private final boolean italic;
        private final boolean underlined;
        private final boolean strikethrough;
        private final boolean obfuscated;

        private LegacyStyle(char legacyColorChar, String hexColor, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
            this.legacyColorChar = legacyColorChar;
            this.hexColor = hexColor;
            this.bold = bold;
            this.italic = italic;
            this.underlined = underlined;
            this.strikethrough = strikethrough;
            this.obfuscated = obfuscated;
        }

        public static LegacyStyle withLegacyColor(char colorChar) {
            // Every format flag starts false, because in this parser a color code clears the
            // formats set before it.
            return new LegacyStyle(colorChar, null, false, false, false, false, false);
        }

        public static LegacyStyle withHexColor(String hexColor) {
            return new LegacyStyle('\0', hexColor, false, false, false, false, false);
        }

        public LegacyStyle withoutObfuscated() {
            // Returns the same instance when nothing changes, avoiding an allocation on the common
            // path.
            return obfuscated ? new LegacyStyle(legacyColorChar, hexColor, bold, italic, underlined, strikethrough, false) : this;
        }

        public LegacyStyle withFormat(char code) {
            switch (code) {
                case 'k':
                    return new LegacyStyle(legacyColorChar, hexColor, bold, italic, underlined, strikethrough, true);
                case 'l':
                    return new LegacyStyle(legacyColorChar, hexColor, true, italic, underlined, strikethrough, obfuscated);
                case 'm':
                    return new LegacyStyle(legacyColorChar, hexColor, bold, italic, underlined, true, obfuscated);
                case 'n':
                    return new LegacyStyle(legacyColorChar, hexColor, bold, italic, true, strikethrough, obfuscated);
                case 'o':
                    return new LegacyStyle(legacyColorChar, hexColor, bold, true, underlined, strikethrough, obfuscated);
                // Unknown codes leave the style unchanged. Callers only pass k, l, m, n or o.
                default:
                    return this;
            }
        }

        public char legacyColorChar() {
            return legacyColorChar;
        }

        public String hexColor() {
            return hexColor;
        }

        public boolean bold() {
            return bold;
        }

        public boolean italic() {
            return italic;
        }

        public boolean underlined() {
            return underlined;
        }

        public boolean strikethrough() {
            return strikethrough;
        }

        public boolean obfuscated() {
            return obfuscated;
        }
    }
}
