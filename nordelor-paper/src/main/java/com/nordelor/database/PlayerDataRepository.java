/*
 * Stores join statistics, single-use link codes and Discord account pairings for players across
 * the player_data, link_codes and discord_links tables. Each query runs on the DatabaseManager's
 * executor and its outcome is handed back through a CompletableFuture. A link is made in two
 * steps: storeCode issues a code for a UUID, consumeCode later exchanges it for that UUID, and
 * linkDiscord records the pairing in discord_links and mirrors the Discord ID into player_data.
 * Any SQLException in a task is wrapped in a RuntimeException, which makes the returned future
 * fail rather than complete with a value.
 */
package com.nordelor.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class PlayerDataRepository {
    /**
     * Source of the JDBC connection and of the executor on which each async task here is
     * scheduled.
     */
    private final DatabaseManager db;

    public PlayerDataRepository(DatabaseManager db) {
        this.db = db;
    }

    /**
     * Stored timestamps use ISO local date-time text; its leading ten characters form the
     * yyyy-MM-dd date that substring(0, 10) extracts in upsertJoin and getFirstJoinDate.
     */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Counts a join and resolves to the updated join total: 1 for a player without a row,
     * otherwise one more than the stored count (for example 3 becomes 4). The stored Minecraft
     * name is replaced with mcid each time.
     */
    public CompletableFuture<Integer> upsertJoin(UUID uuid, String mcid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Connection c = db.getConnection();
                // Taken a single time so that a first insert writes the same value to first_join
                // and last_join.
                String now = LocalDateTime.now().format(DT_FMT);
                
                try (PreparedStatement sel = c.prepareStatement("SELECT join_count, last_join, consecutive_days FROM player_data WHERE uuid=?")) {
                    sel.setString(1, uuid.toString());
                    ResultSet rs = sel.executeQuery();
                    // First join for this UUID: a row is inserted with both the join count and the
                    // streak set to 1.
                    if (!rs.next()) {
                        try (PreparedStatement ins = c.prepareStatement("INSERT INTO player_data(uuid,mcid,join_count,first_join,last_join,consecutive_days) VALUES(?,?,1,?,?,1)")) {
                            ins.setString(1, uuid.toString());
                            ins.setString(2, mcid);
                            ins.setString(3, now);
                            ins.setString(4, now);
                            ins.executeUpdate();
                        }
                        return 1;
                    } else {
                        int count = rs.getInt("join_count") + 1;
                        String lastJoin = rs.getString("last_join");
                        int consecutive = rs.getInt("consecutive_days");

                        // Just the date portion of last_join is parsed, so the hour of the
                        // previous join does not affect the streak.
                        LocalDate lastDate = LocalDate.parse(lastJoin.substring(0, 10));
                        LocalDate todayDate = LocalDate.now();

                        // Today comes from the system default time zone. Joining again on the same
                        // date keeps the streak; joining on the date right after last_join raises
                        // it by one (2 becomes 3); any other gap sets it back to 1.
                        if (!lastDate.equals(todayDate)) {
                            if (lastDate.plusDays(1).equals(todayDate)) {
                                consecutive++;
                            } else {
                                consecutive = 1; // Reset
                            }
                        }

                        // The new now replaces last_join only here, after the streak check has
                        // used the old value.
                        try (PreparedStatement upd = c.prepareStatement("UPDATE player_data SET mcid=?,join_count=?,last_join=?,consecutive_days=? WHERE uuid=?")) {
                            upd.setString(1, mcid);
                            upd.setInt(2, count);
                            upd.setString(3, now);
                            upd.setInt(4, consecutive);
                            upd.setString(5, uuid.toString());
                            upd.executeUpdate();
                        }
                        return count;
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * A player without a row resolves to 1 rather than 0, the same streak upsertJoin gives a newly
     * inserted row.
     */
    public CompletableFuture<Integer> getConsecutiveDays(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT consecutive_days FROM player_data WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getInt("consecutive_days") : 1;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Gives the yyyy-MM-dd portion of first_join, or the literal "N/A" if no row exists for the
     * UUID.
     */
    public CompletableFuture<String> getFirstJoinDate(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT first_join FROM player_data WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) return "N/A";
                return rs.getString("first_join").substring(0, 10);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Issues a link code whose expires_at is now plus expirySeconds in epoch seconds; at clock
     * reading T with expirySeconds 600 it is stored as T + 600.
     */
    public CompletableFuture<Void> storeCode(String code, UUID uuid, int expirySeconds) {
        return CompletableFuture.runAsync(() -> {
            long now = System.currentTimeMillis() / 1000;
            try {
                try (Statement st = db.getConnection().createStatement()) {
                    // Earlier codes for this UUID are removed first, so issuing a new one replaces
                    // any older code and this method leaves at most one pending code per player.
                    st.execute("DELETE FROM link_codes WHERE uuid='" + uuid + "'");
                }
                try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO link_codes(code,uuid,created_at,expires_at) VALUES(?,?,?,?)")) {
                    ps.setString(1, code);
                    ps.setString(2, uuid.toString());
                    ps.setLong(3, now);
                    ps.setLong(4, now + expirySeconds);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Exchanges a code for the UUID that requested it and deletes the code so it cannot be reused;
     * null results mean the code was unknown or had expired.
     */
    public CompletableFuture<UUID> consumeCode(String code) {
        return CompletableFuture.supplyAsync(() -> {
            long now = System.currentTimeMillis() / 1000;
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT uuid, expires_at FROM link_codes WHERE code=?")) {
                ps.setString(1, code);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) return null;
                // Expiry is strict: equal to expires_at still counts as valid, one second later
                // does not, so with expires_at T + 600 a check at T + 600 succeeds and one at T +
                // 601 fails. Expired rows are removed on the way out.
                if (rs.getLong("expires_at") < now) {
                    try (PreparedStatement del = db.getConnection().prepareStatement("DELETE FROM link_codes WHERE code=?")) {
                        del.setString(1, code);
                        del.execute();
                    }
                    return null;
                }
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                try (PreparedStatement del = db.getConnection().prepareStatement("DELETE FROM link_codes WHERE code=?")) {
                    del.setString(1, code);
                    del.execute();
                }
                return uuid;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Records a Discord-to-player pairing. Deleting rows that match either the Discord ID or the
     * UUID beforehand keeps each side in at most one discord_links row, so relinking replaces the
     * old partner.
     */
    public CompletableFuture<Void> linkDiscord(String discordId, UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            String now = LocalDateTime.now().format(DT_FMT);
            try {
                try (PreparedStatement del = db.getConnection().prepareStatement("DELETE FROM discord_links WHERE discord_id=? OR uuid=?")) {
                    del.setString(1, discordId);
                    del.setString(2, uuid.toString());
                    del.execute();
                }
                try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO discord_links(discord_id,uuid,linked_at) VALUES(?,?,?)")) {
                    ps.setString(1, discordId);
                    ps.setString(2, uuid.toString());
                    ps.setString(3, now);
                    ps.executeUpdate();
                }
                // Mirrors the ID into player_data, which getDiscordId and isLinked consult; when
                // the UUID has no player_data row this update changes nothing while the
                // discord_links row still exists.
                try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE player_data SET discord_id=? WHERE uuid=?")) {
                    ps.setString(1, discordId);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Uses the player_data copy of the Discord ID rather than discord_links; null for a missing
     * row or a null column.
     */
    public CompletableFuture<String> getDiscordId(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT discord_id FROM player_data WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString("discord_id") : null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Maps a Discord ID back to a UUID using discord_links only; null if that ID is not linked.
     */
    public CompletableFuture<UUID> getMCUUID(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT uuid FROM discord_links WHERE discord_id=?")) {
                ps.setString(1, discordId);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? UUID.fromString(rs.getString("uuid")) : null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Because of the inner join, a result needs a link row and a matching player_data row; a
     * missing row on either side gives null.
     */
    public CompletableFuture<String> getMCID(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT pd.mcid FROM discord_links dl JOIN player_data pd ON dl.uuid=pd.uuid WHERE dl.discord_id=?")) {
                ps.setString(1, discordId);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString("mcid") : null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * Null and empty strings both count as not linked, so only a non-empty discord_id yields true.
     */
    public CompletableFuture<Boolean> isLinked(UUID uuid) {
        return getDiscordId(uuid).thenApply(id -> id != null && !id.isEmpty());
    }

    /**
     * Removes the pairing from both stores: the discord_links row and the discord_id column in
     * player_data.
     */
    public CompletableFuture<Void> unlinkByUUID(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                String s = uuid.toString();
                try (Statement st = db.getConnection().createStatement()) {
                    st.execute("DELETE FROM discord_links WHERE uuid='" + s + "'");
                    st.execute("UPDATE player_data SET discord_id=NULL WHERE uuid='" + s + "'");
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }

    /**
     * The link row is read before it is deleted, since after the delete nothing ties the Discord
     * ID to a player and player_data could no longer be cleared.
     */
    public CompletableFuture<Void> unlinkByDiscordId(String discordId) {
        return CompletableFuture.runAsync(() -> {
            try {
                UUID uuid = null;
                try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT uuid FROM discord_links WHERE discord_id=?")) {
                    ps.setString(1, discordId);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        uuid = UUID.fromString(rs.getString("uuid"));
                    }
                }
                try (PreparedStatement del = db.getConnection().prepareStatement("DELETE FROM discord_links WHERE discord_id=?")) {
                    del.setString(1, discordId);
                    del.execute();
                }
                // With no link found uuid stays null, so the delete above is the only statement
                // run and it matches no rows.
                if (uuid != null) {
                    try (Statement st = db.getConnection().createStatement()) {
                        st.execute("UPDATE player_data SET discord_id=NULL WHERE uuid='" + uuid + "'");
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, db.getExecutor());
    }
}
