/*
 * Builds Adventure text components from legacy-coded chat strings and sends them to command
 * senders that implement Audience. ChatComponentParser walks the input and calls back into sink
 * objects defined here. Each callback turns one piece into a component, styles it through
 * applyStyle, and appends it to a single shared root builder, so children keep parse order.
 * buildComponent handles the full markup of commands, popups, translations and suggestions, while
 * sendMessage and sendLink handle plain legacy text and one clickable link. For console senders,
 * colors are downsampled, and command, translate and suggest pieces get no click or hover events.
 */
package net.coreprotect.paper;

import java.net.URI;

import net.coreprotect.config.Config;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.ChatComponentParser;
import net.coreprotect.utility.StringUtils;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class PaperComponentChat {

    /**
     * Only static helpers exist, so instances are blocked.
     */
    private PaperComponentChat() {
    }

    /**
     * Returns false without sending when the sender is not an Audience; otherwise it sends one
     * built component and returns true.
     */
    static boolean sendComponent(CommandSender player, String message, String bypass) {
        if (!(player instanceof Audience)) {
            return false;
        }

        final boolean isConsole = player instanceof ConsoleCommandSender;
        // linkUrls is true only for Player senders, so any other Audience, console included, is
        // built with URL linking turned off.
        final boolean linkUrls = player instanceof Player;
        final Component component = buildComponent(message, bypass, isConsole, linkUrls);
        ((Audience) player).sendMessage(component);

        return true;
    }

    /**
     * The result is an empty-content root whose children are appended by the sink callbacks in the
     * order the parser reports them.
     */
    public static Component buildComponent(String message, String bypass, boolean isConsole, boolean linkUrls) {
        // Dark aqua is downsampled in both the message and the bypass text, and only for console
        // output.
        String resolvedMessage = isConsole ? Chat.downsampleDarkAqua(message) : message;
        String resolvedBypass = isConsole ? Chat.downsampleDarkAqua(bypass) : bypass;
        // Hover events are always off for console; for other senders they follow the global
        // HOVER_EVENTS setting and count as on while the global config is still null.
        final boolean hoverEvents = !isConsole && (Config.getGlobal() == null || Config.getGlobal().HOVER_EVENTS);
        final TextComponent.Builder root = Component.text();

        // The anonymous sink captures root, isConsole and hoverEvents, and each callback appends
        // exactly one component to root.
        ChatComponentParser.parseComponentMessage(resolvedMessage, resolvedBypass, linkUrls, new ChatComponentParser.ComponentSink() {
            @Override
            public void appendText(String text, ChatComponentParser.LegacyStyle style) {
                root.append(applyStyle(Component.text(text), style));
            }

            @Override
            public void appendUrl(String displayText, String url, ChatComponentParser.LegacyStyle style) {
                root.append(applyStyle(Component.text(displayText), style).clickEvent(ClickEvent.openUrl(url)));
            }

            @Override
            public void appendCommand(String rawCommand, String rawDisplay) {
                // Command and display arrive escaped and are unescaped before use; the display
                // starts from no inherited style.
                final String command = Chat.unescapeComponent(rawCommand);
                final String displayText = Chat.unescapeComponent(rawDisplay);
                Component commandComponent = buildLegacyComponent(displayText, null, true);

                if (!isConsole) {
                    commandComponent = commandComponent.clickEvent(ClickEvent.runCommand(command));
                    if (hoverEvents) {
                        commandComponent = commandComponent.hoverEvent(HoverEvent.showText(buildLegacyComponent(StringUtils.hoverCommandFilter(command), null, false)));
                    }
                }

                root.append(commandComponent);
            }

            @Override
            public void appendPopup(String rawHover, String rawDisplay) {
                final String hoverText = Chat.unescapeComponent(rawHover);
                final String displayText = Chat.unescapeComponent(rawDisplay);
                Component popupComponent = buildLegacyComponent(displayText, null, true);

                // Without enabled hover events or with empty hover text, the display is appended
                // bare.
                if (hoverEvents && !hoverText.isEmpty()) {
                    popupComponent = popupComponent.hoverEvent(HoverEvent.showText(buildLegacyComponent(hoverText, null, false)));
                }

                root.append(popupComponent);
            }

            @Override
            public void appendTranslate(String rawKey, String rawFallback, String rawHover, String rawSuggestCmd, String rawConsoleFallback, ChatComponentParser.LegacyStyle inheritedStyle) {
                final String key = Chat.unescapeComponent(rawKey);
                final String fallback = Chat.unescapeComponent(rawFallback);
                final String hoverText = Chat.unescapeComponent(rawHover);
                final String suggestCmd = Chat.unescapeComponent(rawSuggestCmd);
                final String consoleFallback = Chat.unescapeComponent(rawConsoleFallback);

                // Console gets no translation key: consoleFallback is used when non-empty,
                // otherwise the ordinary fallback, rendered as legacy text with the inherited
                // style.
                if (isConsole) {
                    String consoleText = !consoleFallback.isEmpty() ? consoleFallback : fallback;
                    root.append(buildLegacyComponent(consoleText, inheritedStyle, true));
                    return;
                }

                // Leading legacy codes are stripped off the fallback into a style that starts from
                // the inherited one, so the translatable holds clean fallback text and the style
                // covers the whole component.
                ChatComponentParser.StyledText styledFallback = ChatComponentParser.extractLeadingStyle(fallback, inheritedStyle, true);
                Component translatableComponent = applyStyle(Component.translatable(key, styledFallback.text()), styledFallback.style());
                if (hoverEvents && !hoverText.isEmpty()) {
                    translatableComponent = translatableComponent.hoverEvent(HoverEvent.showText(buildLegacyComponent(hoverText, null, false)));
                }
                // The suggest-command click is added only when a command was given.
                if (!suggestCmd.isEmpty()) {
                    translatableComponent = translatableComponent.clickEvent(ClickEvent.suggestCommand(suggestCmd));
                }
                root.append(translatableComponent);
            }

            @Override
            public void appendSuggest(String rawCommand, String rawHover, String rawDisplay, String rawConsoleDisplay, ChatComponentParser.LegacyStyle inheritedStyle) {
                final String command = Chat.unescapeComponent(rawCommand);
                final String hoverText = Chat.unescapeComponent(rawHover);
                final String displayText = Chat.unescapeComponent(rawDisplay);
                final String consoleDisplay = Chat.unescapeComponent(rawConsoleDisplay);

                // Same console rule as translations: consoleDisplay wins when non-empty, otherwise
                // displayText.
                if (isConsole) {
                    String consoleText = !consoleDisplay.isEmpty() ? consoleDisplay : displayText;
                    root.append(buildLegacyComponent(consoleText, inheritedStyle, true));
                    return;
                }

                // Unlike command and popup pieces, the suggestion display keeps the inherited
                // style.
                Component suggestComponent = buildLegacyComponent(displayText, inheritedStyle, true);
                if (!command.isEmpty()) {
                    suggestComponent = suggestComponent.clickEvent(ClickEvent.suggestCommand(command));
                }
                if (hoverEvents && !hoverText.isEmpty()) {
                    suggestComponent = suggestComponent.hoverEvent(HoverEvent.showText(buildLegacyComponent(hoverText, null, false)));
                }
                root.append(suggestComponent);
            }

            // Bypass text is appended as-is, with no legacy parsing or styling.
            @Override
            public void appendBypass(String bypassText) {
                root.append(Component.text(bypassText));
            }

            @Override
            public void appendBypass(String text, boolean strike) {
                // The flag is set explicitly either way, so strike false yields an explicit off
                // state rather than an unset one.
                root.append(Component.text(text).decoration(TextDecoration.STRIKETHROUGH, strike));
            }
        });

        return root.asComponent();
    }

    static boolean sendMessage(CommandSender player, String message) {
        // Returns true only for player senders; all others get false and nothing is sent.
        if (!(player instanceof Audience) || (player instanceof ConsoleCommandSender) || !(player instanceof Player)) {
            return false;
        }

        TextComponent.Builder root = Component.text();
        // URL segments become open-url clicks here, unlike buildLegacyComponent, which leaves them
        // as plain text.
        ChatComponentParser.appendLegacyText(message, true, null, true, new ChatComponentParser.SegmentSink() {
            @Override
            public void appendText(String text, ChatComponentParser.LegacyStyle style) {
                root.append(applyStyle(Component.text(text), style));
            }

            @Override
            public void appendUrl(String displayText, String url, ChatComponentParser.LegacyStyle style) {
                root.append(applyStyle(Component.text(displayText), style).clickEvent(ClickEvent.openUrl(url)));
            }
        });

        ((Audience) player).sendMessage(root.asComponent());
        return true;
    }

    /**
     * Renders label, display and suffix in sequence, where each part continues from the style the
     * previous one ended with; a color code at the end of the label therefore colors the display
     * text too. Null parts become empty strings.
     */
    static boolean sendLink(CommandSender player, String label, String display, String suffix, String url) {
        final URI uri = ChatComponentParser.parseHttpUri(url);
        // An unparseable or non-http url gives a null uri, which returns false before anything is
        // built.
        if (!(player instanceof Audience) || (player instanceof ConsoleCommandSender) || !(player instanceof Player) || uri == null) {
            return false;
        }

        final String safeLabel = label == null ? "" : label;
        final String safeDisplay = display == null ? "" : display;
        final String safeSuffix = suffix == null ? "" : suffix;
        final TextComponent.Builder root = Component.text();
        // URL segments inside the label are appended without a click.
        ChatComponentParser.LegacyStyle style = ChatComponentParser.appendLegacyText(safeLabel, false, null, true, new ChatComponentParser.SegmentSink() {
            @Override
            public void appendText(String text, ChatComponentParser.LegacyStyle partStyle) {
                root.append(applyStyle(Component.text(text), partStyle));
            }

            @Override
            public void appendUrl(String displayText, String linkUrl, ChatComponentParser.LegacyStyle partStyle) {
                root.append(applyStyle(Component.text(displayText), partStyle));
            }
        });

        // Only the display part opens the link; label and suffix stay plain text
        if (!safeDisplay.isEmpty()) {
            // The click uses the parsed URI's string form rather than the raw url argument.
            final ClickEvent clickEvent = ClickEvent.openUrl(uri.toString());
            // style is reassigned so the suffix continues from where the display ended; with an
            // empty display the suffix continues from the label's style.
            style = ChatComponentParser.appendLegacyText(safeDisplay, false, style, true, new ChatComponentParser.SegmentSink() {
                @Override
                public void appendText(String text, ChatComponentParser.LegacyStyle partStyle) {
                    root.append(applyStyle(Component.text(text), partStyle).clickEvent(clickEvent));
                }

                @Override
                public void appendUrl(String displayText, String linkUrl, ChatComponentParser.LegacyStyle partStyle) {
                    root.append(applyStyle(Component.text(displayText), partStyle).clickEvent(clickEvent));
                }
            });
        }

        if (!safeSuffix.isEmpty()) {
            ChatComponentParser.appendLegacyText(safeSuffix, false, style, true, new ChatComponentParser.SegmentSink() {
                @Override
                public void appendText(String text, ChatComponentParser.LegacyStyle partStyle) {
                    root.append(applyStyle(Component.text(text), partStyle));
                }

                @Override
                public void appendUrl(String displayText, String linkUrl, ChatComponentParser.LegacyStyle partStyle) {
                    root.append(applyStyle(Component.text(displayText), partStyle));
                }
            });
        }

        ((Audience) player).sendMessage(root.asComponent());
        return true;
    }

    /**
     * Renders legacy text for displays and hovers; URL segments stay plain text with no click.
     */
    private static Component buildLegacyComponent(String text, ChatComponentParser.LegacyStyle initialStyle, boolean allowObfuscated) {
        final TextComponent.Builder builder = Component.text();
        ChatComponentParser.appendLegacyText(text, false, initialStyle, allowObfuscated, new ChatComponentParser.SegmentSink() {
            @Override
            public void appendText(String segment, ChatComponentParser.LegacyStyle style) {
                builder.append(applyStyle(Component.text(segment), style));
            }

            @Override
            public void appendUrl(String displayText, String url, ChatComponentParser.LegacyStyle style) {
                builder.append(applyStyle(Component.text(displayText), style));
            }
        });

        Component built = builder.asComponent();
        // Unwrap an empty root that holds a single child
        if (built instanceof TextComponent textComponent && textComponent.content().isEmpty() && textComponent.children().size() == 1) {
            // For example, text parsing into one red segment returns that red component itself;
            // with two or more segments, or none, the wrapper is returned.
            return textComponent.children().get(0);
        }
        return built;
    }

    private static Component applyStyle(Component component, ChatComponentParser.LegacyStyle style) {
        // EMPTY is compared by identity, so it and null both return the component unchanged.
        if (style == null || style == ChatComponentParser.LegacyStyle.EMPTY) {
            return component;
        }

        Component styled = component;
        if (style.hexColor() != null) {
            // A hex color wins over a legacy color char; the hex string is read in base 16, so
            // "FF5555" becomes 0xFF5555.
            styled = styled.color(TextColor.color(Integer.parseInt(style.hexColor(), 16)));
        } else if (style.legacyColorChar() != 0) {
            NamedTextColor namedColor = namedColor(style.legacyColorChar());
            // Codes namedColor does not map give null and leave the color unset.
            if (namedColor != null) {
                styled = styled.color(namedColor);
            }
        }
        // Decorations are only ever set to true; false flags leave the decoration unset, so it can
        // still inherit from a parent.
        if (style.bold()) {
            styled = styled.decoration(TextDecoration.BOLD, true);
        }
        if (style.italic()) {
            styled = styled.decoration(TextDecoration.ITALIC, true);
        }
        if (style.underlined()) {
            styled = styled.decoration(TextDecoration.UNDERLINED, true);
        }
        if (style.strikethrough()) {
            styled = styled.decoration(TextDecoration.STRIKETHROUGH, true);
        }
        if (style.obfuscated()) {
            styled = styled.decoration(TextDecoration.OBFUSCATED, true);
        }
        return styled;
    }

    /**
     * Maps only lowercase codes '0' to '9' and 'a' to 'f' to the sixteen named colors; for example
     * 'c' gives RED, while 'C' or any other char gives null.
     */
    private static NamedTextColor namedColor(char code) {
        return switch (code) {
            case '0' -> NamedTextColor.BLACK;
            case '1' -> NamedTextColor.DARK_BLUE;
            case '2' -> NamedTextColor.DARK_GREEN;
            case '3' -> NamedTextColor.DARK_AQUA;
            case '4' -> NamedTextColor.DARK_RED;
            case '5' -> NamedTextColor.DARK_PURPLE;
            case '6' -> NamedTextColor.GOLD;
            case '7' -> NamedTextColor.GRAY;
            case '8' -> NamedTextColor.DARK_GRAY;
            case '9' -> NamedTextColor.BLUE;
            case 'a' -> NamedTextColor.GREEN;
            case 'b' -> NamedTextColor.AQUA;
            case 'c' -> NamedTextColor.RED;
            case 'd' -> NamedTextColor.LIGHT_PURPLE;
            case 'e' -> NamedTextColor.YELLOW;
            case 'f' -> NamedTextColor.WHITE;
            default -> null;
        };
    }

}
