/*
 * Contract for sending one text message to a phone number under a given sender name.
 */
package com.dormetor.ext.sms;

public interface SmsSender {

    public void send(String tel, String sender, String message);

}
