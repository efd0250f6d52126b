package it.belvafen.login;

/**
 * A pair of credential id and user name, both set only in the constructor and never changed
 * afterwards.
 */
public class User {

    private String utente;
    private int idCredenziale;

    /**
     * Costruisce un oggetto User
     *
     * @param idCredenziale id credenziale dell'utente
     * @param utente l'utente
     */
    public User(int idCredenziale, String utente) {
        this.idCredenziale = idCredenziale;
        this.utente = utente;
    }

    /**
     * Restituisce l'id credenziale dell'utente
     *
     */
    public int getIdCredenziale() {
        return idCredenziale;

    }

    public String getUtente() {
        return utente;
    }

}
