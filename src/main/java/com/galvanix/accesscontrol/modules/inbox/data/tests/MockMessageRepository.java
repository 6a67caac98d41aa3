/*
 * Test double of the message repository whose getMessages stream, on each subscription, waits five
 * seconds and then fails with a bare Exception.
 */
package com.galvanix.accesscontrol.modules.inbox.data.tests;

import com.galvanix.accesscontrol.modules.inbox.data.IMessageRepository;
import com.galvanix.accesscontrol.modules.inbox.lib.filters.InboxFilter;
import com.galvanix.openitemsdk.helpers.communication.InboxMessage;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public class MockMessageRepository implements IMessageRepository {
    @Override
    public Single<List<InboxMessage>> getMessages(String page) {

        // Single.create runs this lambda on every subscription, on the subscribing thread, so the
        // sleep blocks that thread; anything thrown here, including an InterruptedException from
        // the sleep, reaches the subscriber as an error.
        return Single.create(emitter -> {
            Thread.sleep(5000);
            emitter.onError(new Exception());
        });
    }

    @Override
    public Completable deleteMessage() {
        return null;
    }

    @Override
    public Single<List<InboxMessage>> getFilter(InboxFilter category) {
        return null;
    }

    @Override
    public Single<InboxMessage> getMessage(String messageId) {
        return null;
    }

    @Override
    public Completable deleteMessages() {
        return null;
    }

    @Override
    public Completable loadMessages() {
        return null;
    }
}
