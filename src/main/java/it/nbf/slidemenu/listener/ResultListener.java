/*
 * Callback interface with one method, onResult, which receives an integer response and twelve
 * strings.
 */
package it.nbf.slidemenu.listener;

public interface ResultListener {

    void onResult(int response, String access_token, String token_type, String expires_in, String id_wallet, String twt_id, String displayName, String email, String customername, String idrowver, String cardok, String cardidx, String cardidussd);
}
