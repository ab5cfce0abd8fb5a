/*
 * Stand-in for Microsoft's SQL Server JDBC driver. No SQL Server runs on these machines, so this
 * driver accepts the app's jdbc:sqlserver:// URLs and opens a PostgreSQL connection to the same
 * host, port and database, through which SQLServerConnection runs the T-SQL that the app sends.
 * The back end's schema, as PostgreSQL, is stubs/sqlserver/schema.sql.
 */
package com.microsoft.sqlserver.jdbc;

import org.postgresql.util.HostSpec;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {

    private static final String PREFIXE = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // jdbc:sqlserver://host[\instance][:port];key=value;... ; the keys ignore case.
        String[] morceaux = url.substring(PREFIXE.length()).split(";");
        Properties proprietes = new Properties();
        if (info != null) {
            info.forEach((cle, valeur) -> proprietes.put(cle.toString().toLowerCase(Locale.ROOT), valeur));
        }
        for (int i = 1; i < morceaux.length; i++) {
            int egal = morceaux[i].indexOf('=');
            if (egal > 0) {
                proprietes.put(morceaux[i].substring(0, egal).trim().toLowerCase(Locale.ROOT),
                        morceaux[i].substring(egal + 1).trim());
            }
        }
        String serveur = morceaux[0];
        int port = 1433;
        int deuxPoints = serveur.lastIndexOf(':');
        if (deuxPoints >= 0) {
            port = Integer.parseInt(serveur.substring(deuxPoints + 1).trim());
            serveur = serveur.substring(0, deuxPoints);
        }
        if (serveur.contains("\\")) {
            serveur = serveur.substring(0, serveur.indexOf('\\'));
        }
        String base = proprietes.getProperty("databasename", proprietes.getProperty("database", "master"));

        Properties pg = new Properties();
        pg.setProperty("PGHOST", serveur);
        pg.setProperty("PGPORT", String.valueOf(port));
        pg.setProperty("PGDBNAME", base);
        pg.setProperty("user", proprietes.getProperty("user", proprietes.getProperty("username", "")));
        pg.setProperty("password", proprietes.getProperty("password", ""));
        pg.setProperty("ApplicationName", proprietes.getProperty("applicationname", "Microsoft JDBC Driver for SQL Server"));
        // SQL Server converts a string parameter to the type of the argument that receives it.
        pg.setProperty("stringtype", "unspecified");
        pg.setProperty("currentSchema", "dbo");
        pg.setProperty("connectTimeout", proprietes.getProperty("logintimeout", "15"));
        // socketTimeout is in milliseconds for SQL Server, in seconds for PostgreSQL.
        long socketTimeoutMs = Long.parseLong(proprietes.getProperty("sockettimeout", "0"));
        pg.setProperty("socketTimeout", String.valueOf((socketTimeoutMs + 999) / 1000));
        try {
            return new SQLServerConnection(new HostSpec[]{new HostSpec(serveur, port)}, pg,
                    "jdbc:postgresql://" + serveur + ":" + port + "/" + base);
        } catch (SQLException e) {
            throw SQLServerConnection.versSqlServer(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIXE, 0, PREFIXE.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 12;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
