/*
 * Reads stored sign-in data from a private SharedPreferences file through one shared instance. The
 * default id is stored under "defaultGoogleSignInAccount"; the account JSON and options JSON are
 * stored under that id prefixed with "googleSignInAccount:" or "googleSignInOptions:" and are
 * parsed on each call. Lookups return null for an empty id, a missing entry or unparseable JSON.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInStore {

   /**
    * Guards creation of sInstance so that concurrent first calls to getInstance share one object.
    */
   private static final Lock sInstanceLock = new ReentrantLock();
   private static SignInStore sInstance;
   private final Lock prefsLock = new ReentrantLock();
   private final SharedPreferences prefs;


   SignInStore(Context context) {
      // Mode 0 is Context.MODE_PRIVATE.
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }
   
   // Joins prefix and id as "prefix:id".
   private String buildKey(String prefix, String id) {
      String separator = String.valueOf(":");
      // The length only pre-sizes the builder: prefix googleSignInAccount with id abc gives 19 + 1
      // + 3 = 23 characters.
      int length = String.valueOf(prefix).length();
      String separatorText = String.valueOf(separator);
      length = length + separatorText.length() + String.valueOf(id).length();
      StringBuilder builder = new StringBuilder(length);
      builder.append(prefix);
      builder.append(separator);
      builder.append(id);
      return builder.toString();
   }
   
   public static SignInStore getInstance(Context context) {
      Preconditions.checkNotNull(context);
      sInstanceLock.lock();
      
      SignInStore instance;
      try {
         if(sInstance == null) {
            // The first caller's context is replaced by its application context; later calls
            // return the existing instance whatever context they pass.
            Context appContext = context.getApplicationContext();
            sInstance = new SignInStore(appContext);
         }

         instance = sInstance;
      } finally {
         sInstanceLock.unlock();
      }

      return instance;
   }

   public GoogleSignInAccount getDefaultAccount() {
      return this.getAccount(this.readString("defaultGoogleSignInAccount"));
   }

   GoogleSignInAccount getAccount(String id) {
      GoogleSignInAccount account = null;
      String json;
      if(!TextUtils.isEmpty(id)) {
         String key = this.buildKey("googleSignInAccount", id);
         json = this.readString(key);
         if(json != null) {
            GoogleSignInAccount parsed;
            try {
               parsed = GoogleSignInAccount.a(json);
            } catch (JSONException e) {
               // Unparseable JSON is treated as no stored account, and null is returned.
               return account;
            }

            account = parsed;
            return account;
         }
      }

      return account;
   }

   public GoogleSignInOptions getDefaultOptions() {
      // Options are looked up with the same default account id, so both defaults change together
      // when that key changes.
      return this.getOptions(this.readString("defaultGoogleSignInAccount"));
   }

   GoogleSignInOptions getOptions(String providerId) {
      GoogleSignInOptions retValue = null;
      String key;
      
      if(!TextUtils.isEmpty(providerId)) {
         key = this.buildKey("googleSignInOptions", providerId);
         // From here on providerId is reused to hold the stored JSON string.
         providerId = this.readString(key);
         if(providerId != null) {
        	 try {
        		 retValue = GoogleSignInOptions.a(providerId);
            } catch (JSONException e) {
               retValue = null;
            }
         }
      }
      return retValue;
   }

   protected String readString(String key) {
      this.prefsLock.lock();

      String retStr;
      try {
         retStr = this.prefs.getString(key, null);
      } finally {
         this.prefsLock.unlock();
      }
      return retStr;
   }
}
