/*
 * Watches an account content URI and tells registered listeners the current account name whenever
 * it changes. The first registerListener call subscribes this observer to the URI and its
 * descendants, and later calls only add to the listener set. On each change, if any listener
 * exists, a background task asks a connector factory from the shared GooglePlus instance for the
 * account name. The result is then delivered to every listener on the main thread. The handler
 * built in the constructor makes change callbacks arrive on the main looper.
 */
package com.google.api.android.plus;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class AccountObserver
  extends ContentObserver {
  private final Set<AccountListener> listeners = new HashSet<AccountListener>();
  /**
   * Application context from the most recent registration; onChange hands it to the background
   * lookup, so it stays null until registerListener has run.
   */
  private Context appContext;

  public AccountObserver() {
    super(new Handler(Looper.getMainLooper()));
  }

  public final void registerListener(Context context, AccountListener listener) {
    synchronized (this) {
      appContext = context.getApplicationContext();
    }
    synchronized (this.listeners) {
      // Subscribing only while the set is empty keeps a single resolver registration, however many
      // listeners join.
      if (this.listeners.size() == 0) {
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(Uri.parse("content://com.google.android.apps.plus.content.ApiProvider/account"),
            true, this);
      }
      this.listeners.add(listener);
    }
  }

  public final void onChange(boolean selfChange) {
    super.onChange(selfChange);
    if (this.listeners.size() != 0){
      // Copied into a local so the anonymous task can capture it.
      Context localContext = this.appContext;
      new AsyncTask<Void, Void, String>() {
        protected final void onPostExecute(String accountName) {
          super.onPostExecute(accountName);
          Iterator<AccountListener> i = listeners.iterator();
          while (i.hasNext()) {
            AccountListener listener = i.next();
            listener.onAccountChanged(accountName);
          }
        }


        protected final String doInBackground(Void[] params) {
          ConnectorFactory connectorFactory =
            GooglePlus.getSharedInstance().createConnectorFactory(localContext);
          return connectorFactory.getAccountName();
        }
      }.execute(new Void[0]);
    }
  }
}
