/*
 * Stand-in for Microsoft's SQL Server JDBC driver: an error as SQL Server reports it, with its error
 * number as the vendor code (2812 missing procedure, 208 missing object, 0 a lost or refused
 * connection, another positive number any other error raised by the server).
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.SQLException;

public class SQLServerException extends SQLException {

    SQLServerException(String message, String etat, int numero, Throwable cause) {
        super(message, etat, numero, cause);
    }
}
