package it.belvafen.login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Loads the mapping of a registry key: all pairs under key/MAPPING, one pair under
 * key/MAPPING/KEY, and procedureName and dataSource under key/MAPPING/DATABASE.
 */
public class MappingData {

    private HashMap map;
    private HashMap code;

    private String procedureName;
    private String dataSource;
    private String stringa;
    private String valore;

    private Logger log;
    private boolean mappingEnabled;

    /**
     * Costruttore della classe.
     *
     * @param con connessione db
     * @param registryKey key from which to load mapping infos
     * @throws SQLException db exception
     */
    public MappingData(Connection con, String registryKey) throws SQLException {
        map = new HashMap();
        code = new HashMap();
        procedureName = null;
        dataSource = null;
        stringa = null;
        valore = null;

        log = Logger.getLogger(getClass());

        String mappingKey = new StringBuffer().append(registryKey).append("/MAPPING").toString();
        String key = new StringBuffer().append(mappingKey).append("/KEY").toString();
        String databaseKey = new StringBuffer().append(mappingKey).append("/DATABASE").toString();

        // The '(Predefinito)' row is excluded, so a key that holds only that row counts as mapping
        // disabled.
        PreparedStatement ps = con.prepareStatement("select stringa, valore from registro where chiave = ? and stringa != '(Predefinito)'");
        ps.setString(1, mappingKey);

        ResultSet rs = ps.executeQuery();

        // Mapping is enabled only when MAPPING has at least one row. When it is disabled, no other
        // key is read and both maps stay empty.
        if (rs.next() == false) //il mapping non e' abilitato, non cerco neanche tutte le altre chiavi
        {
            mappingEnabled = false;
        } else //caricare la mappa e poi la chiave
        {
            mappingEnabled = true;
            do {
                // stringa and valore are overwritten on every row and end up holding the last pair
                // read, which is why their getters are meant only for construction.
                stringa = rs.getString(1);
                valore = rs.getString(2);
                // When stringa appears twice, the later row replaces the earlier value.
                map.put(stringa, valore);
                log.debug(new StringBuffer().append("MAPPING: Aggiunta coppia ").append(stringa).append("/").append(valore).toString());
            }
            while (rs.next());
        }


        rs.close();
        ps.close();

        if (mappingEnabled) {
            ps = con.prepareStatement("select stringa, valore from registro where chiave = ? and stringa != '(Predefinito)'");
            ps.setString(1, key);

            rs = ps.executeQuery();

            // Only the first row of MAPPING/KEY is stored in code. Any further row is reported at
            // info level and ignored.
            if (rs.next()) {
                stringa = rs.getString(1);
                valore = rs.getString(2);
                code.put(stringa, valore);
                log.debug(new StringBuffer().append("KEY: Aggiunta coppia ").append(stringa).append("/").append(valore).toString());
            }

            if (rs.next())
                log.info("Attenzione, piu' di una chiave di mappatura presente in tabella registro!");

            rs.close();
            ps.close();

            RegistroUtility registro = new RegistroUtility(con);
            procedureName = registro.leggiStringa(databaseKey, "procedureName");
            dataSource = registro.leggiStringa(databaseKey, "dataSource");

            // When mapping is enabled, a missing procureName or dataSource aborts construction
            // with an unchecked RuntimeException rather than an SQLException.
            if (procedureName == null || dataSource == null) {
                log.fatal("Mancano dati essenziali per l'inizializzazione delle mappe");
                throw new RuntimeException(new StringBuffer().append("Mancano dati essenziali per l'inizializzazione delle mappe; Procedure name ").append(procedureName).append("; dataSource ").append(dataSource).toString());
            }

            rs.close();
            ps.close();
        }
    }

    /**
     * coppie stringa/valore lette dalla chiave di registro MAPPING
     */
    public HashMap getMap() {
        return map;
    }

    /**
     * coppia stringa/valore letta dalla chiave di registro MAPPING/KEY
     */
    public HashMap getCode() {
        return code;
    }

    /**
     * se la mappatura e' abilitata
     */
    public boolean isMappingEnabled() {
        // These lines only log. The result depends solely on whether MAPPING had rows.
        log.debug(new StringBuffer().append("Mapping Enabled? Map size ").append(map.size()).toString());
        log.debug(new StringBuffer().append("Mapping Enabled? Code size ").append(code.size()).toString());
        return mappingEnabled;
    }

    /**
     * il nome della procedura letto dalla chiave di registro MAPPING/DATABASE
     */
    public String getProcedureName() {
        return procedureName;
    }

    /**
     * se esiste, contiene il datasource da usare per mappare eventuali chiamate al db
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * metodo di utilita' per il parsing di variabili
     * da usare solo in fase di costruzione
     */
    public String getStringa() {
        return stringa;
    }

    /**
     * metodo di utilita' per il parsing di variabili
     * da usare solo in fase di costruzione
     */
    public String getValore() {
        return valore;
    }

}
