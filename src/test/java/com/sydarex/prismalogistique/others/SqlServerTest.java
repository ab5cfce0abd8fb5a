/*
 * Robolectric tests run the app's connection and query helpers on a database that each test's
 * setup creates with BaseDeDonnees.creer and points the stored connection string at. In turn they
 * check that a jTDS-style URL opens connections and carries a user id into the application name,
 * that a batch's rows come back and its writes stay committed, and that a failing batch leaves no
 * write behind. A failing batch must report through SQLRequete.lastQueryError rather than throw.
 * An SqlExecutionContext must make a write run once, or refuse it when its operation is already
 * EN_COURS. Outcomes are then read directly through BaseDeDonnees, in PostgreSQL syntax (?::uuid).
 */
package com.sydarex.prismalogistique.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

/** The app's database layer (GestionBDD, SQLRequete) against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SqlServerTest {

    private final Context contexte = RuntimeEnvironment.getApplication();

    @Before
    public void base() {
        // Runs before every test, so each test starts with the prisma_sql database and the
        // CHAINE_DE_CONNEXION value that GestionBDD reads to build its connections.
        BaseDeDonnees.creer("prisma_sql");
        Outils.stockage().edit().putString("CHAINE_DE_CONNEXION",
                "jdbc:jtds:sqlserver://localhost:5432;databaseName=prisma_sql;user=prisma;password=prisma;ssl=off").commit();
    }

    @Test
    public void uneChaineJtdsOuvreUneConnexionAuNomDeLUtilisateur() throws Exception {
        assertNotNull(GestionBDD.connectSqlServerUseURL(contexte));

        // The expected application name ends in the "42" given here, so the user id passed to this
        // helper must reach the server as the connection's application name suffix.
        try (Connection connexion = GestionBDD.connectSqlServerUseURLPourUtilisateur(contexte, "42")) {
            ResultSet rs = SQLRequete.requeteSqlForDatabase(connexion, "SELECT APP_NAME() AS appNameEnCours");
            assertTrue(rs.next());
            assertEquals("jTDS_2.0.0_42", rs.getString("appNameEnCours"));
        }
        // With ssl, the driver is asked to check the server's certificate.
        assertTrue(GestionBDD.versUrlMicrosoft("jdbc:jtds:sqlserver://localhost:5432;databaseName=prisma_sql;ssl=require")
                .endsWith(";encrypt=true;trustServerCertificate=false"));
    }

    @Test
    public void uneRequeteRenvoieSesLignesEtValideSesEcritures() throws Exception {
        try (Connection connexion = GestionBDD.connectSqlServerUseURL(contexte)) {
            // The batch yields an insert count before the procedure's rows, yet the test expects
            // the returned result set to hold the procedure's row with its nom column.
            ResultSet rs = SQLRequete.requeteSqlForDatabase(connexion,
                    "INSERT INTO dbo.magasin VALUES (4, 'Nantes'); exec [dbo].[spu_pda_global_name_magasin] 4");

            assertTrue(rs.next());
            assertEquals("Nantes", rs.getString("nom"));
            assertNull(SQLRequete.lastQueryError);
        }
        // Read after the connection is closed, so the row is only found if the insert was
        // committed rather than left in an open transaction.
        assertEquals("Nantes", BaseDeDonnees.valeur("prisma_sql", "SELECT nom FROM dbo.magasin WHERE idMagasin = 4"));
    }

    @Test
    public void uneRequeteEnEchecAnnuleToutEtRenvoieUnResultatVide() throws Exception {
        try (Connection connexion = GestionBDD.connectSqlServerUseURL(contexte)) {
            ResultSet rs = SQLRequete.requeteSqlForDatabase(connexion,
                    "INSERT INTO dbo.magasin VALUES (5, 'Brest'); SELECT 1 / 0 AS division");

            // The failure must give an empty result and a recorded error, not an exception out of
            // requeteSqlForDatabase.
            assertFalse(rs.next());
            assertNotNull(SQLRequete.lastQueryError);
        }
        // Row 5 must be gone, so the earlier insert in the same batch has to be rolled back with
        // the failure.
        assertNull(BaseDeDonnees.valeur("prisma_sql", "SELECT nom FROM dbo.magasin WHERE idMagasin = 5"));
    }

    @Test
    public void uneEcritureAvecContexteNEstFaiteQuUneFois() throws Exception {
        String requete = "INSERT INTO dbo.magasin VALUES (6, 'Lyon'); SELECT nom FROM dbo.magasin WHERE idMagasin = 6";
        SqlExecutionContext contexteSql = new SqlExecutionContext(UUID.randomUUID().toString(),
                "Réception", "12", "INSERT", "7", "CMD-1");

        // The same operation id is sent twice; the second run must still return the Lyon row
        // without inserting again.
        for (int essai = 0; essai < 2; essai++) {
            try (Connection connexion = GestionBDD.connectSqlServerUseURL(contexte)) {
                ResultSet rs = SQLRequete.requeteSqlForDatabase(connexion, requete, contexteSql);
                assertNull(SQLRequete.lastQueryError);
                assertTrue(rs.next());
                assertEquals("Lyon", rs.getString("nom"));
            }
        }
        // A count of "1" after two runs shows the insert ran once, and the idempotence row must
        // then read TERMINEE.
        assertEquals("1", BaseDeDonnees.valeur("prisma_sql", "SELECT count(*) FROM dbo.magasin WHERE idMagasin = 6"));
        assertEquals("TERMINEE", BaseDeDonnees.valeur("prisma_sql",
                "SELECT statut FROM dbo.PDA_OPERATION_IDEMPOTENCE WHERE operationId = ?::uuid", contexteSql.getOperationId()));
    }

    @Test
    public void uneOperationResteeEnCoursEstRefuseeCommeIncertaine() throws Exception {
        String operation = UUID.randomUUID().toString();
        // Marks the operation EN_COURS beforehand, as if an earlier attempt never reached its end.
        BaseDeDonnees.executer("prisma_sql",
                "INSERT INTO dbo.PDA_OPERATION_IDEMPOTENCE (operationId, statut) VALUES (?::uuid, 'EN_COURS')", operation);

        try (Connection connexion = GestionBDD.connectSqlServerUseURL(contexte)) {
            SQLRequete.requeteUpdateSqlForDatabase(connexion, "INSERT INTO dbo.magasin VALUES (8, 'Caen')",
                    new SqlExecutionContext(operation, "Réception", "12", "INSERT", "7", null));
        }

        // The write is refused with an error classed as uncertain, and row 8 must not exist.
        assertTrue(SQLRequete.isUncertainOperationError(SQLRequete.lastQueryError));
        assertNull(BaseDeDonnees.valeur("prisma_sql", "SELECT nom FROM dbo.magasin WHERE idMagasin = 8"));
    }
}
