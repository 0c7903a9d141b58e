package com.nordelor.link;

import com.nordelor.config.ConfigManager;
import com.nordelor.database.PlayerDataRepository;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

/**
 * Generates and verifies MCID↔Discord link codes.
 */
public class LinkManager {

    private static final Random RNG = new SecureRandom();
    private final PlayerDataRepository repo;

    public LinkManager(PlayerDataRepository repo) {
        this.repo = repo;
    }

    /**
     * Generates a new 6-digit link code for {@code playerUuid}, stores it in the DB,
     * and returns it (for display to the player in-game).
     */
    public CompletableFuture<String> generateCode(UUID playerUuid) {
        // Zero-padding keeps every code six characters long, e.g. 4217 becomes "004217".
        String code = String.format("%06d", RNG.nextInt(1_000_000));
        int expiry = ConfigManager.get().linkCodeExpiry;
        // The expiry setting is passed to the repository unchanged. Its unit is whatever the
        // repository's storeCode expects.
        return repo.storeCode(code, playerUuid, expiry)
                .thenApply(v -> code);
    }

    /**
     * Consumes {@code code} and links the corresponding player to {@code discordId}.
     *
     * @return the linked MCID, or null if the code is invalid/expired or the Discord
     *         account is already linked
     */
    public CompletableFuture<String> verifyAndLink(String code, String discordId,
            Guild guild, String discordTag) {
        // The code is consumed before the duplicate-account check. A code used by an
        // already-linked Discord account is therefore spent, and null is returned.
        return repo.consumeCode(code).thenCompose(uuid -> {
            if (uuid == null) {
                return CompletableFuture.completedFuture(null);
            }
            // Check if the Discord account is already linked
            return repo.getMCUUID(discordId).thenCompose(existingUuid -> {
                if (existingUuid != null) {
                    return CompletableFuture.completedFuture(null); // already linked
                }
                return repo.linkDiscord(discordId, uuid).thenCompose(v -> {
                    // Assign configured role if set
                    String roleId = ConfigManager.get().linkAssignRoleId;
                    // An empty role id disables role assignment. A null guild skips it as well.
                    if (!roleId.isEmpty() && guild != null) {
                        try {
                            // complete() blocks whichever thread runs this stage. Any failure is
                            // swallowed so the link still succeeds without the role.
                            Member member =
                                    guild.retrieveMemberById(discordId).complete();
                            if (member != null) {
                                Role role = guild.getRoleById(roleId);
                                if (role != null)
                                    guild.addRoleToMember(member, role).queue();
                            }
                        } catch (Exception ignored) {}
                    }
                    // The returned MCID is read back from the repository after linking, not taken
                    // from the consumed code.
                    return repo.getMCID(discordId);
                });
            });
        });
    }

    public PlayerDataRepository getRepo() { return repo; }
}
