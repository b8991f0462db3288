/*
 * Builds a Brigadier command tree whose bare literal and one-word mount argument both end in run,
 * with the argument suggesting catalog mount names by prefix. run needs a local player, resolves
 * the optional mount name through mount, checks panel access, and only then schedules the panel.
 * Each refusal is posted to chat in red and returns 0, while success returns 1.
 */
package com.galvomex.fantasy.client;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.panel.PanelAccess;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The client command {@code /fantasysettings [mount]}.
 *
 * <p>It only checks that the player may open the settings panel and then
 * hands off to {@link WorldSettingsClient#openSoon}, optionally on the page
 * of the named mount.
 */
public final class SettingsCommand {
    public static final String NAME = "fantasysettings";

    private SettingsCommand() {}

    /** Builds the command tree. */
    public static <S> LiteralArgumentBuilder<S> build() {
        // The bare form runs with no page, and the argument uses a single word, so a typed name
        // cannot contain spaces.
        return LiteralArgumentBuilder.<S>literal(NAME)
                .executes(context -> run(Optional.empty()))
                .then(RequiredArgumentBuilder.<S, String>argument("mount", StringArgumentType.word())
                        .suggests((context, suggestions) -> {
                            // Only the typed text is lowercased, so "Gr" and "gr" give the same
                            // suggestions, while catalog names are compared as they stand.
                            String typed = suggestions.getRemaining().toLowerCase(Locale.ROOT);
                            for (MountType type : MountCatalog.all()) {
                                if (type.name().startsWith(typed)) {
                                    suggestions.suggest(type.name());
                                }
                            }
                            // Completes with whatever matches were collected, which may be none.
                            return suggestions.buildFuture();
                        })
                        .executes(context -> run(Optional.of(
                                StringArgumentType.getString(context, "mount")))));
    }

    static int run(Optional<String> mountName) {
        class_310 minecraft = class_310.method_1551();
        // Without a local player, such as before joining a world, nothing happens and the command
        // reports 0.
        if (minecraft.field_1724 == null) {
            return 0;
        }
        Optional<MountType> page = Optional.empty();
        if (mountName.isPresent()) {
            // The name is resolved before the access check, so a bad name is reported even to a
            // player who could not open the panel.
            page = mount(mountName.get());
            if (page.isEmpty()) {
                // Unknown mount name: report it in chat.
                ClientState.chatMessage(minecraft, class_2561.method_43469(
                        PanelText.key("command.no_mount"), new Object[]{mountName.get()})
                        .method_27692(class_124.field_1061));
                return 0;
            }
        }
        PanelAccess access = WorldSettingsClient.access(minecraft);
        // Without panel access the command only explains why.
        if (!access.opens()) {
            ClientState.chatMessage(minecraft, WorldSettingsClient.refusal(access)
                    .method_27661().method_27692(class_124.field_1061));
            return 0;
        }
        // An empty page lets the panel choose its own starting page.
        WorldSettingsClient.openSoon(page);
        return 1;
    }

    /** Case-insensitive lookup; a malformed id is simply no mount. */
    static Optional<MountType> mount(String name) {
        try {
            // Lowercasing first makes "Griffin" and "griffin" look up the same id.
            return MountCatalog.byId(Id.parse(name.toLowerCase(Locale.ROOT), "fantasy"));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }
}
