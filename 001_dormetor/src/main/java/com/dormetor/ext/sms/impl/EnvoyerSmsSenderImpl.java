/*
 * Sends one text message through a single HTTP GET to a remote SMS web service, with the API key,
 * number, message and sender as URL-encoded query parameters, and reads the reply body as a
 * status. Any reply other than OK becomes an SmsException, carrying a French message for the five
 * known error codes and the raw reply otherwise. Because send declares no checked exceptions,
 * SmsException is unchecked and reaches callers directly.
 */
package com.dormetor.ext.sms.impl;

import com.dormetor.ext.sms.SmsException;
import com.dormetor.ext.sms.SmsSender;
import com.dormetor.util.Utilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

public class EnvoyerSmsSenderImpl implements SmsSender {

    /**
     * Sent as the apikey parameter on every request; a rejected key produces the ERR_01 reply.
     */
    private String apiKey = "YOUR_API_KEY";

    @Override
    public void send(String tel, String sender, String message) {
        try {
            String url = "http://www.envoyersms.biz/api/v1/?method=send&apikey=" + encodeParam(apiKey)
                    + "&number=" + encodeParam(tel)
                    + "&message=" + encodeParam(message)
                    + "&expediteur=" + encodeParam(sender);
            String response = Utilities.wget(new URL(url), null);
            // The reply must equal OK exactly, so OK followed by any extra characters ends in the
            // unexpected-reply exception.
            if (!"OK".equals(response)) {
                if ("ERR_01".equals(response)) {
                    throw new SmsException("APIKey invalide");
                } else if ("ERR_02".equals(response)) {
                    throw new SmsException("Vous devez indiquer un numéro de destinataire");
                } else if ("ERR_03".equals(response)) {
                    throw new SmsException("Crédit insuffisant");
                } else if ("ERR_04".equals(response)) {
                    throw new SmsException("Le numéro du destinataire est invalide");
                } else if ("ERR_05".equals(response)) {
                    throw new SmsException("Le Contenu du message est vide");
                } else {
                    throw new SmsException("Réponse inattendue du service : " + response);
                }
            }
        } catch (IOException e) {
            // Malformed URLs and encoding failures are IOExceptions too, so they end up here as
            // well.
            throw new SmsException("fail", e);
        }
    }

    private static String encodeParam(String value) throws IOException {
        // A null value becomes an empty parameter. Otherwise the value is encoded as UTF-8 form
        // data, so a space becomes "+" and "é" becomes "%C3%A9".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
    
    /**
     * Sends two sample messages, each with a new instance. A failure in the first throws and skips
     * the second.
     */
    public static void main(String[] args) {
        new EnvoyerSmsSenderImpl().send("0600000001","0600000002","Association Exemple : votre remboursement de 41.23 € pour la représentation du 10/02/2015 à l'EXEMPLECAFE vient d'être effectué");
        new EnvoyerSmsSenderImpl().send("0600000003","0600000002","Cabinet Exemple :  votre virement de 41.23 € dans l'affaire TrucBidule vient d'être effectué");
    }

}
