/*
 * Forwards calls to one bound receiver object. The one-argument entry points (c_3, invoke,
 * execute) cast it to MainActivity and use mode to choose the method. The two-argument entry
 * points (d, redeemCode) cast it to AccountSession and post a handoff code and verifier. The
 * receiver's actual type must match the path called, or the cast throws ClassCastException.
 */
package com.lorronia.app;

import H2.l_2;
import H2.p_2;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.Serializable;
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

import org.json.JSONException;
import org.json.JSONObject;

import app.session.AccountSession;

import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.jvm.functions.Function1;
import kotlin.collections.MapsKt;

public final class HandoffExchangeTask extends I2.FunctionReferenceImpl implements l_2, p_2, Function1 {
   /**
    * Fixed at construction and read on every c_3 call, so one class serves both MainActivity
    * targets.
    */
   public final int mode;

   public HandoffExchangeTask(int arity, Object receiver, Class owner, String name, String signature, int mode) {
      super(arity, receiver, owner, name, signature);
      this.mode = mode;
   }

   // The mode picks which MainActivity method this reference forwards to.
   @Override
   public Object c_3(Object arg) {
      // Only mode 0 opens the browser; every other value, negative ones included, goes to
      // askPermission.
      switch(this.mode){
      case 0:
         String argument = (String)arg;
         // Throws on a null argument before the receiver is touched.
         Intrinsics.checkNotNullParameter(argument, "p0");
         return MainActivity.openInBrowser2((MainActivity)this.h, argument);
      default:
         String permission = (String)arg;
         Intrinsics.checkNotNullParameter(permission, "p0");
         return ((MainActivity)this.h).askPermission(permission);
      }
   }

   // As a kotlin function (AccountSession.browserOpener) and under the names its callers use.
   @Override
   public Object invoke(Object arg) {
      return c_3(arg);
   }

   public Object execute(String permission) {
      return c_3(permission);
   }

   public Object redeemCode(String code, String verifier) throws Exception {
      return d(code, verifier);
   }

   @Override
   public Object d(Serializable code, Object verifier) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      String code2 = (String)code;
      String verifier2 = (String)verifier;
      // Only the code is null-checked; a null verifier goes into the form unchanged.
      Intrinsics.checkNotNullParameter(code2, "p0");
      AccountSession account = (AccountSession)this.h;
      // The reply is a Pair: the numeric status first, then the body text.
      Pair response = account.sendRequest("POST", "/v1/auth/handoff", account.encodeForm(MapsKt.mapOf(new Pair[]{new Pair("code", code2), new Pair("code_verifier", verifier2)})), null);
      int status = ((Number)response.getFirst()).intValue();
      String body = (String)response.getSecond();
      // Inclusive 200 to 299, so 204 succeeds and returns null, while 300 goes to the error path.
      if (200 <= status && status < 300) {
         account.adoptSignIn(body);
         return null;
      } else {
         // Use the server's error text, or a generic message with the status code.
         Object error;
         try {
            // For {"error":"expired"} this yields "expired". For {} optString yields an empty
            // string. For a non-JSON body the parse throws and the catch stores a Failure.
            error = new JSONObject(body).optString("error");
         } catch (Throwable e) {
            error = new Failure(e);
         }

         // Turns a parse failure into an empty string, so it takes the same branch as a missing
         // error key.
         CharSequence message = (CharSequence)(error instanceof Failure ? "" : error);
         if (message.length() == 0) {
            return J1.g.f(status, "the account service answered ");
         } else {
            return message;
         }
      }
   }
}
