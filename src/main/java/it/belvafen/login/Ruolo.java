package it.belvafen.login;

import java.util.StringTokenizer;

/**
 * Contiene tutti i dati relativi ad un ruolo di AD4 Web
 *
 */
public class Ruolo implements Constants {

    private String istanza = null;
    private String modulo = null;
    private int profilo = -1;

    /**
     * Costruisce un oggetto ruolo nel formato modulo@istanza[@profilo]
     *
     * @param ruolo il ruolo (stringa)
     */
    public Ruolo(String ruolo) {
        // "MOD@IST@3" gives modulo MOD, istanza IST and profilo 3. Without a third part profilo
        // stays -1, which hasProfile reads as none. A missing istanza throws
        // NoSuchElementException, and a non-numeric profile throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(ruolo, "@");

        modulo = st.nextToken();
        istanza = st.nextToken();
        if (st.hasMoreTokens())
            profilo = Integer.parseInt(st.nextToken());
    }

    /**
     * Restituisce l'istanza del ruolo
     */
    public String getIstanza() {
        return istanza;
    }

    public String getModulo() {
        return modulo;
    }

    public int getProfilo() {
        return profilo;
    }

    /**
     * Restituisce true se il ruolo ha un profilo
     */
    public boolean hasProfile() {
        if (profilo != -1)
            return true;
        else
            return false;

    }

}
