-- Stand-in for the SQL Server back end: the tables and stored procedures that the app calls, as
-- PostgreSQL, in schema dbo. A procedure is a function returning the rows that the app reads;
-- the driver stand-in turns "exec [dbo].[proc] ..." and "{call dbo.proc(...)}" into
-- SELECT * FROM dbo.proc(...). Parameters keep the names that the app passes. No rows are shipped.
CREATE SCHEMA IF NOT EXISTS dbo;

CREATE TABLE dbo.magasin (
    idMagasin int PRIMARY KEY,
    nom text NOT NULL
);

-- The company that this database holds.
CREATE TABLE dbo.societe (
    nomSociete text NOT NULL
);

CREATE TABLE dbo.utilisateur (
    idPersonne int PRIMARY KEY,
    identifiant text NOT NULL,
    nomUtilisateur text,
    idMagasin int NOT NULL DEFAULT 0,
    idProfilPDA int,
    idZonePicking int,
    langue text NOT NULL DEFAULT 'FR',
    motDePasse text,
    motDePasseHash text,
    motDePasseIterations int,
    motDePasseConserverEnClair int NOT NULL DEFAULT 1
);

-- The companies (each a database) that a user may work in.
CREATE TABLE dbo.acces_societe (
    idPersonne int NOT NULL,
    baseDeDonnees text NOT NULL,
    nomSociete text NOT NULL,
    keyStandard text
);

CREATE TABLE dbo.menu (
    id int PRIMARY KEY,
    idParent int,
    idProfilPDA int NOT NULL,
    langue text NOT NULL DEFAULT 'FR',
    ordre int NOT NULL DEFAULT 0,
    libelle text NOT NULL,
    miniature text,
    idAction text,
    xml text
);

CREATE TABLE dbo.PrismaGestionCo_Session (
    idPersonne int NOT NULL,
    machine text NOT NULL,
    pid int NOT NULL,
    isSessionMobilite int NOT NULL,
    dateDerniereActivite timestamp NOT NULL DEFAULT now()
);

CREATE TABLE dbo.PDA_OPERATION_IDEMPOTENCE (
    operationId uuid PRIMARY KEY,
    moduleName text,
    actionId text,
    operationType text,
    idOperateur int,
    idCommande text,
    statut varchar(20) NOT NULL,
    resultat text,
    dateDebut timestamp NOT NULL DEFAULT now(),
    dateFin timestamp
);

CREATE TABLE dbo.journal_erreur (
    id serial PRIMARY KEY,
    dateErreur timestamp NOT NULL DEFAULT now(),
    idPersonne text,
    idAction text,
    type text,
    message text
);

CREATE FUNCTION dbo.spu_pda_global_name_magasin(idMagasin int)
RETURNS TABLE (nom text) LANGUAGE sql AS $$
    SELECT m.nom FROM dbo.magasin m WHERE m.idMagasin = $1
$$;

CREATE FUNCTION dbo.spu_pda_global_utilisateur(idMagasin int)
RETURNS TABLE (identifiant text, idPersonne int) LANGUAGE sql AS $$
    SELECT u.identifiant, u.idPersonne FROM dbo.utilisateur u WHERE u.idMagasin = $1 ORDER BY u.identifiant
$$;

CREATE FUNCTION dbo.spu_pda_global_authentification_hash(idPersonne int, idMagasin int)
RETURNS TABLE (idProfilPDA int, idZonePicking int, nomSociete text, langue text, nomUtilisateur text,
               motDePasseHash text, motDePasseIterations int, motDePasseConserverEnClair int) LANGUAGE sql AS $$
    SELECT u.idProfilPDA, u.idZonePicking, (SELECT s.nomSociete FROM dbo.societe s LIMIT 1), u.langue,
           u.nomUtilisateur, u.motDePasseHash, u.motDePasseIterations, u.motDePasseConserverEnClair
    FROM dbo.utilisateur u WHERE u.idPersonne = $1 AND u.idMagasin = $2
$$;

-- Stores the hash when the clear password kept in the database matches.
CREATE FUNCTION dbo.spu_pda_global_authentification_migration(idPersonne int, motDePasse text, hash text)
RETURNS TABLE (valide int) LANGUAGE sql AS $$
    WITH migre AS (
        UPDATE dbo.utilisateur u SET motDePasseHash = $3
        WHERE u.idPersonne = $1 AND u.motDePasse = $2 RETURNING 1
    )
    SELECT count(*)::int FROM migre
$$;

-- The historical check: the clear password compared by the database.
CREATE FUNCTION dbo.spu_pda_global_authentification(idPersonne int, motDePasse text, idMagasin int)
RETURNS TABLE (idProfilPDA int, idZonePicking int, nomSociete text, langue text, nomUtilisateur text) LANGUAGE sql AS $$
    SELECT u.idProfilPDA, u.idZonePicking, (SELECT s.nomSociete FROM dbo.societe s LIMIT 1), u.langue, u.nomUtilisateur
    FROM dbo.utilisateur u WHERE u.idPersonne = $1 AND u.motDePasse = $2 AND u.idMagasin = $3
$$;

-- One terminal at a time per person: refused while another machine's session of the same person
-- was seen in the last two minutes, else this machine's session is recorded.
CREATE FUNCTION dbo.PrismaGestionCo_Session_VerifierEtEnregistrer(idPersonne int, machine text, pid int, isSessionMobilite int)
RETURNS TABLE (Success int, Message text) LANGUAGE plpgsql AS $$
DECLARE
    autreMachine text;
BEGIN
    SELECT s.machine INTO autreMachine FROM dbo.PrismaGestionCo_Session s
    WHERE s.idPersonne = $1 AND s.machine <> $2 AND s.dateDerniereActivite > now() - interval '2 minutes'
    LIMIT 1;
    IF autreMachine IS NOT NULL THEN
        RETURN QUERY SELECT 0, 'Session déjà ouverte sur le poste ' || autreMachine;
        RETURN;
    END IF;
    DELETE FROM dbo.PrismaGestionCo_Session s WHERE s.idPersonne = $1 AND s.machine = $2 AND s.pid = $3;
    INSERT INTO dbo.PrismaGestionCo_Session (idPersonne, machine, pid, isSessionMobilite) VALUES ($1, $2, $3, $4);
    RETURN QUERY SELECT 1, NULL::text;
END
$$;

CREATE FUNCTION dbo.spu_pda_global_societe(idPersonne int)
RETURNS TABLE (baseDeDonnees text, nomSociete text, keyStandard text) LANGUAGE sql AS $$
    SELECT a.baseDeDonnees, a.nomSociete, a.keyStandard FROM dbo.acces_societe a
    WHERE a.idPersonne = $1 ORDER BY a.nomSociete
$$;

CREATE FUNCTION dbo.spu_pda_global_authentification_societe(idPersonne int, idMagasin int)
RETURNS TABLE (idProfilPDA int, idZonePicking int, nomSociete text, langue text) LANGUAGE sql AS $$
    SELECT u.idProfilPDA, u.idZonePicking, (SELECT s.nomSociete FROM dbo.societe s LIMIT 1), u.langue
    FROM dbo.utilisateur u WHERE u.idPersonne = $1
$$;

CREATE FUNCTION dbo.spu_pda_global_menu(idProfilPDA int, langue text)
RETURNS TABLE (id int, libelle text, miniature text, idAction text, xml text) LANGUAGE sql AS $$
    SELECT m.id, m.libelle, m.miniature, m.idAction, m.xml FROM dbo.menu m
    WHERE m.idParent IS NULL AND m.idProfilPDA = $1 AND m.langue = $2 ORDER BY m.ordre, m.id
$$;

CREATE FUNCTION dbo.spu_pda_global_sous_menu(idParent int, langue text)
RETURNS TABLE (id int, libelle text, miniature text, idAction text, xml text) LANGUAGE sql AS $$
    SELECT m.id, m.libelle, m.miniature, m.idAction, m.xml FROM dbo.menu m
    WHERE m.idParent = $1 AND m.langue = $2 ORDER BY m.ordre, m.id
$$;

CREATE FUNCTION dbo.spu_pda_global_log_exception(idPersonne text, idAction text, type text, message text)
RETURNS TABLE (id int) LANGUAGE sql AS $$
    INSERT INTO dbo.journal_erreur (idPersonne, idAction, type, message) VALUES ($1, $2, $3, $4) RETURNING id
$$;
