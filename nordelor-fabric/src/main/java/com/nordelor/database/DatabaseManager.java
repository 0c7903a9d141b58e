package com.nordelor.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.sqlite.JDBC;

/**
 * Owns the single SQLite connection and the one thread every query runs on, so repository tasks
 * never overlap.
 */
public class DatabaseManager {
    private Connection connection;
    /**
     * A single thread runs tasks one at a time in submission order, which the repository's
     * read-then-write steps rely on. It is a daemon so it never keeps the JVM alive on exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NordeLor-DB");
        t.setDaemon(true);
        return t;
    });

    public void init(String file) throws SQLException {
        // The folders of a path like config/nordelor/data.db are made first; SQLite creates only
        // the file itself.
        File parent = new File(file).getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        // The driver ships inside this jar, where DriverManager's own lookup does not find it.
        connection = new JDBC().connect("jdbc:sqlite:" + file, new Properties());
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS player_data (uuid TEXT PRIMARY KEY, mcid TEXT, join_count INTEGER, "
                    + "first_join TEXT, last_join TEXT, consecutive_days INTEGER, discord_id TEXT)");
            // link_codes stores times as integer Unix seconds, while the other two tables store
            // ISO date-time text.
            st.execute("CREATE TABLE IF NOT EXISTS link_codes (code TEXT PRIMARY KEY, uuid TEXT, created_at INTEGER, expires_at INTEGER)");
            st.execute("CREATE TABLE IF NOT EXISTS discord_links (discord_id TEXT PRIMARY KEY, uuid TEXT, linked_at TEXT)");
        }
    }

    public Connection getConnection() { return connection; }
    public ExecutorService getExecutor() { return executor; }

    public void close() {
        // After shutdown, new tasks are rejected, so repository calls made after close() fail when
        // submitted.
        executor.shutdown();
        try { if (connection != null) connection.close(); } catch (SQLException ignored) {}
    }
}
