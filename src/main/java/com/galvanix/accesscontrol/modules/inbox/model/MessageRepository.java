/*
 * Keeps InboxMessage records in the default Realm in step with MessageAPI. fetchMessage downloads
 * one message, stores it and reports through a MutableLiveData of NetworkResponse. markAsDelete
 * only flags local records, and deleteMessages later sends every flagged GUID in one request,
 * removing the records locally only when the reply carries no error. Each method opens its own
 * Realm and closes it in a finally block.
 */
package com.galvanix.accesscontrol.modules.inbox.model;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.galvanix.accesscontrol.modules.inbox.data.api.MessageAPI;
import com.galvanix.accesscontrol.utils.NetworkResponse;
import com.galvanix.openitemsdk.helpers.communication.InboxMessage;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.utils.Crashlytics;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import org.json.JSONObject;

public class MessageRepository {

    private static final String TAG = "MessageRepository";

    /**
     * The results are live and bound to the caller's Realm, so the caller owns that Realm's
     * lifetime; no match gives an empty result, not null.
     */
    public RealmResults<InboxMessage> getMessage(Realm realm, String messageId) {
        return realm.where(InboxMessage.class).equalTo("messageGuid", messageId).findAll();
    }

    /**
     * Every outcome is reported with setValue, which LiveData allows only on the main thread, so
     * the Single from MessageAPI must deliver there.
     */
    public Disposable fetchMessage(final String messageGuid, MutableLiveData<NetworkResponse> onNetworkResponse) {
        return MessageAPI.fetchMessage(messageGuid).subscribeWith(new DisposableSingleObserver<HttpResponseResult>() {
            @Override
            public void onSuccess(HttpResponseResult response) {
                try {
                    if (response.Error == null) {
                        // A reply with neither an error nor a JSON object posts nothing at all.
                        if (response.JSONObjectResult != null) {
                            JSONObject jsonObject = response.JSONObjectResult;
                            Log.d("MessageActivity", jsonObject.toString());

                            final InboxMessage message = new InboxMessage(jsonObject);

                            // A fresh Realm is opened here because the caller's instance is not
                            // available in this callback; it is closed in the finally below
                            // whether or not the transaction succeeds.
                            Realm realm = Realm.getDefaultInstance();
                            try {
                                // The inner catch posts a failure itself and lets the lambda
                                // return normally; the outer catch handles failures of the
                                // transaction call.
                                realm.executeTransaction(r -> {
                                    try {
                                        r.copyToRealm(message);
                                        onNetworkResponse.setValue(new NetworkResponse(response));
                                    } catch (Exception sub) {
                                        onNetworkResponse.setValue(new NetworkResponse(sub));
                                    }
                                });
                            } catch (Exception e) {
                                onNetworkResponse.setValue(new NetworkResponse(e));
                            } finally {
                                realm.close();
                            }
                        }
                    } else {
                        onNetworkResponse.setValue(new NetworkResponse(response.Error));
                    }
                } catch (Exception e) {
                    onNetworkResponse.setValue(new NetworkResponse(e));
                }
            }

            @Override
            public void onError(Throwable e) {
                onNetworkResponse.setValue(new NetworkResponse(e));
            }
        });
    }


    /**
     * Returns null when no message is flagged or when reading the flagged set fails; otherwise
     * returns the request's disposable, and the result arrives later through onNetworkResponse,
     * which may be null.
     */
    public Disposable deleteMessages(MutableLiveData<NetworkResponse> onNetworkResponse) {
        Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<InboxMessage> results = realm.where(InboxMessage.class).equalTo("isMarkedAsDeleted", true).findAll();
                // The detached copies stay usable in the reply callback after this method's Realm
                // is closed in the finally below.
                List<InboxMessage> flaggedMessages = realm.copyFromRealm(results);
                String messageIds = "";
                int count = 0;
                for (InboxMessage flagged : flaggedMessages) {
                    // Joins the GUIDs with commas and no trailing separator: flagged a, b and c
                    // give "a,b,c".
                    messageIds += count == 0 ? flagged.getMessageGuid() : "," + flagged.getMessageGuid();
                    count++;
                }

                // Checked after the loop, so an empty flagged set never sends an empty id list.
                if (results.size() <= 0) return null;

                // The finally below closes this Realm as soon as the request is subscribed, before
                // the reply arrives, so the reply handler opens its own instance.
                return MessageAPI.deleteMessage(messageIds).subscribeWith(new DisposableSingleObserver<HttpResponseResult>() {
                    @Override
                    public void onSuccess(HttpResponseResult response) {
                        // A reply that carries an error deleted nothing on the server, so nothing
                        // is deleted here either.
                        if (response.Error != null) {
                            if (onNetworkResponse != null) {
                                onNetworkResponse.setValue(new NetworkResponse(response.Error));
                            }
                            return;
                        }
                        try {
                            Realm realm = Realm.getDefaultInstance();
                            try {
                                realm.executeTransaction(r -> {
                                    for (InboxMessage flagged : flaggedMessages) {
                                        try {
                                            // findFirst returns null if the record is already
                                            // gone; the failure is caught per message and
                                            // recorded, and the loop carries on with the rest.
                                            InboxMessage message = r.where(InboxMessage.class).equalTo("messageGuid", flagged.getMessageGuid()).findFirst();
                                            message.deleteFromRealm();
                                        } catch (Exception ex) {
                                            Crashlytics.getInstance().recordException(new Exception("Failed to Delete Message."));
                                        }
                                    }
                                });
                                // Posted as success once the transaction commits, even if some
                                // single deletions above failed and were only recorded.
                                if (onNetworkResponse != null) {
                                    onNetworkResponse.setValue(new NetworkResponse());
                                }
                            } catch (Exception e) {
                                if (onNetworkResponse != null) {
                                    onNetworkResponse.setValue(new NetworkResponse(e));
                                }
                            } finally {
                                realm.close();
                            }
                        } catch (Exception e) {
                            if (onNetworkResponse != null) {
                                onNetworkResponse.setValue(new NetworkResponse(e));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Crashlytics.getInstance().log("Error whilst deleting messages.");
                        Crashlytics.getInstance().recordException(e);
                        if (onNetworkResponse != null) {
                            onNetworkResponse.setValue(new NetworkResponse(e));
                        }
                    }
                });
            } catch (Exception e) {
                return null;
            } finally {
                realm.close();
            }
    }


    /**
     * Sets the flag on every record with this GUID inside one transaction; returns false and
     * records the exception on failure, and true otherwise, including when no record matched.
     */
    public boolean markAsDelete(String messageGuid) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<InboxMessage> results = realm.where(InboxMessage.class).equalTo("messageGuid", messageGuid).findAll();
            realm.beginTransaction();
            results.setValue("isMarkedAsDeleted", true);
            realm.commitTransaction();
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            return false;
        } finally {
            realm.close();
        }
        return true;
    }
}
