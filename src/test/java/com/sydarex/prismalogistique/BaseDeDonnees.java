/*
 * Creates and queries per-test PostgreSQL databases. creer drops and recreates a database through
 * a connection to the "prisma" database, loads stubs/sqlserver/schema.sql into it and returns
 * chaine's SQL Server style connection string for the app. executer and valeur open a fresh
 * connection for each call, and any SQLException becomes an IllegalStateException.
 */
package com.sydarex.prismalogistique;

import org.postgresql.Driver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The tests' databases on the PostgreSQL server behind the SQL Server stand-in: each test makes
 * its own, from stubs/sqlserver/schema.sql, and reads or writes it directly.
 */
public final class BaseDeDonnees {

    private BaseDeDonnees() {
    }

    /** A new database with the back end's schema; its SQL Server connection string. */
    public static String creer(String nom) {
        // The drop and create run while connected to another database, since PostgreSQL refuses to
        // drop the database in use; FORCE also ends sessions still open on it.
        try (Connection admin = connexion("prisma"); Statement statement = admin.createStatement()) {
            // The name is inserted into the SQL unquoted, so it must be a plain identifier.
            statement.execute("DROP DATABASE IF EXISTS " + nom + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + nom);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        try (Connection base = connexion(nom); Statement statement = base.createStatement()) {
            // The whole schema file goes in one execute call, and its path is resolved against the
            // working directory.
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/sqlserver/schema.sql")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return chaine(nom);
    }

    public static String chaine(String nom) {
        // Same host and port as connexion, with the database name passed as databaseName.
        return "jdbc:sqlserver://localhost:5432;databaseName=" + nom + ";user=prisma;password=prisma;encrypt=false";
    }

    public static void executer(String base, String sql, Object... parametres) {
        try (Connection connexion = connexion(base); PreparedStatement statement = connexion.prepareStatement(sql)) {
            // Parameters are bound by position, the first argument to the first placeholder.
            for (int i = 0; i < parametres.length; i++) {
                statement.setObject(i + 1, parametres[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the first row, as text, or null without a row. */
    public static String valeur(String base, String sql, Object... parametres) {
        try (Connection connexion = connexion(base); PreparedStatement statement = connexion.prepareStatement(sql)) {
            for (int i = 0; i < parametres.length; i++) {
                statement.setObject(i + 1, parametres[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row is read; any further rows are ignored.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connexion(String base) throws SQLException {
        Properties proprietes = new Properties();
        proprietes.setProperty("user", "prisma");
        proprietes.setProperty("password", "prisma");
        // The driver is called directly rather than through DriverManager, so no driver
        // registration is needed.
        return new Driver().connect("jdbc:postgresql://localhost:5432/" + base, proprietes);
    }
}
