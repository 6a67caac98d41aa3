/*
 * Inbox screen state tied to the view-model lifetime: a Realm opened when the view model is built
 * and a CompositeDisposable of repository subscriptions, both released in onCleared. Loading goes
 * through loadMessages, which creates the refresh LiveData on its first call and starts one
 * repository load whose outcome is posted as an Event.
 */
package com.galvanix.accesscontrol.modules.inbox.model;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.modules.inbox.data.IMessageRepository;
import com.galvanix.accesscontrol.modules.inbox.lib.filters.InboxFilter;
import com.galvanix.accesscontrol.utils.Event;
import com.galvanix.openitemsdk.helpers.communication.InboxMessage;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

import java.util.List;

public class InboxViewModel extends ViewModel {

    private IMessageRepository mRepository;
    private Realm realm = Realm.getDefaultInstance();
    private CompositeDisposable mDisposables = new CompositeDisposable();

    private InboxFilter mActiveFilter;

    public Single<List<InboxMessage>> getMessages(String page) {
        return mRepository.getMessages(page);
    }

    //region Refresh
    public MutableLiveData<Event<Boolean>> refresh;

    /**
     * Only the first call starts a load; later calls return the same LiveData without loading
     * again.
     */
    public LiveData<Event<Boolean>> loadMessages() {
        if (refresh == null) {
            refresh = new MutableLiveData<>();
            refresh();
        }
        return refresh;
    }

    private void refresh() {
        // postValue may be called from any thread, so the outcome arrives whatever thread the
        // Completable finishes on: Event(true) on completion, Event(false) on any error.
        mDisposables.add(mRepository.loadMessages().subscribe(
                () -> refresh.postValue(new Event<>(true)),
                throwable -> refresh.postValue(new Event<>(false))
        ));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing before closing the Realm stops a pending load from posting after the view
        // model is gone.
        mDisposables.dispose();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    public void export() {
    }

    public Single<Pair<InboxFilter, List<InboxMessage>>> getCategory(InboxFilter category) {
        return null;

    }
}
