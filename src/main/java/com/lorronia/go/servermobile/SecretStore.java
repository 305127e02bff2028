/*
 * Named string secret storage that the host implements for the Go server, passed to Server's
 * constructor and to newServer. set declares the checked exceptions of Java's KeyStore and cipher
 * APIs, so a Java implementation may throw any of them. get and delete declare none, and name
 * reports the store's own name.
 */
package com.lorronia.go.servermobile;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface SecretStore {
    void delete(String name);
    String get(String name);
    String name();
    void set(String name, String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
