package com.galvomex.fantasy.release;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.release.ReleaseCheck;
import com.galvomex.fantasy.core.release.ReleaseInfo;
import com.galvomex.fantasy.core.release.ReleaseStamp;
import com.galvomex.fantasy.core.release.ReleaseText;
import com.galvomex.fantasy.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * This run's release facts: read once from the packaged
 * {@code fantasy-release.json}, falling back to a development build when the
 * file cannot be read.
 *
 * <p>Built once and cached. The version and the edition are read through
 * {@link #stamp()} / {@link #local()}.
 */
public final class Releases {
	private static ReleaseInfo local;

	private Releases() {
	}

	/** This run's release facts, read lazily and exactly once. */
	public static synchronized ReleaseInfo local() {
		if (local == null) {
			// Taken before the file is read, because the registered mounts both feed the load and
			// override whatever mounts the file lists.
			List<Id> registered = MountCatalog.all().stream().map(MountType::id).toList();
			ReleaseInfo info;
			// Only the three caught exception types fall back to a development build. Any other
			// exception propagates, leaves local null, and the next call tries again.
			try (InputStream in = Releases.class.getResourceAsStream("/fantasy-release.json")) {
				info = ReleaseInfo.load(in, Services.PLATFORM.modVersion(), registered);
			} catch (IOException | UncheckedIOException | IllegalArgumentException unreadable) {
				// An unreadable release file treats the build as development.
				Fantasy.LOGGER.error("Fantasy Mounts: {} is unreadable, treating this build as a development build",
						"/fantasy-release.json", unreadable);
				info = ReleaseInfo.development(Services.PLATFORM.modVersion(), registered);
			}
			// Compared as sets, so order and duplicates alone never count as drift. A mismatch
			// only logs; it does not fail.
			if (!new HashSet<>(info.mounts()).equals(new HashSet<>(registered))) {
				// Trust the mounts actually registered and note the drift.
				Fantasy.LOGGER.warn("Fantasy Mounts: {} lists {} mounts but this build registers {}; using the registered ones",
						"/fantasy-release.json", info.mounts().size(), registered.size());
			}
			// The registered mounts always win over the file's list.
			local = info.withMounts(registered);
			Fantasy.LOGGER.info("Fantasy Mounts {} ({} edition{}), {} mounts",
					local.version(), local.edition().id(), local.date().isEmpty() ? "" : ", " + local.date(),
					registered.size());
		}
		return local;
	}

	/** This run's stamp. */
	public static ReleaseStamp stamp() {
		return ReleaseStamp.of(local());
	}

	/**
	 * The reason a client with the given stamp is refused by this server, if
	 * any. Unreadable stamps pass.
	 */
	public static Optional<class_2561> refusalOfClient(String clientStamp) {
		// This side is the server, so the stamps go to mismatch as (server = ours, client =
		// theirs). The order matters.
		return ReleaseStamp.decode(clientStamp)
				.flatMap(client -> ReleaseCheck.mismatch(stamp(), client))
				.map(Releases::component);
	}

	/**
	 * The reason this client is refused by a server with the given stamp, if
	 * any. Unreadable stamps pass.
	 */
	public static Optional<class_2561> refusalByServer(String serverStamp) {
		// This side is the client, so the stamps go the other way round: (server = theirs, client
		// = ours).
		return ReleaseStamp.decode(serverStamp)
				.flatMap(server -> ReleaseCheck.mismatch(server, stamp()))
				.map(Releases::component);
	}

	/**
	 * Nested ReleaseText arguments are turned into components recursively so they are translated
	 * too. Every other argument is passed through as is.
	 */
	public static class_2561 component(ReleaseText text) {
		Object[] args = text.args().stream()
				.map(arg -> arg instanceof ReleaseText nested ? (Object) component(nested) : arg)
				.toArray();
		return class_2561.method_48322(text.key(), text.template(), args);
	}

	/** Sends the beta notice to the player on a beta edition; nothing otherwise. */
	public static void greet(class_3222 player) {
		// May be the first call to local(), and so trigger the file read.
		if (local().edition() == ReleaseInfo.Edition.BETA) {
			player.method_64398(component(ReleaseCheck.betaNotice()));
		}
	}
}
