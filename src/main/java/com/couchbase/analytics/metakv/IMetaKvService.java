/*
 * Describes a metadata key-value store. It offers revision-taking set and delete, add and
 * sensitive variants, recursive delete, iteration and listing of a key's children, and observation
 * of children that runs in the background and reports through a Future. The Future's value is a
 * Throwable, so its outcome is delivered as a value rather than only as an exception.
 */
package com.couchbase.analytics.metakv;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ThrowingConsumer;

public interface IMetaKvService {

    Optional<IKvEntry> get(String key) throws HyracksDataException;

    /**
     * Set and delete both take an IRevision along with the key; delete also returns a boolean.
     */
    void set(String key, byte[] value, IRevision revision) throws HyracksDataException;

    void setSensitive(String key, byte[] value, IRevision revision) throws HyracksDataException;

    void add(String key, byte[] value) throws HyracksDataException;

    void addSensitive(String key, byte[] value) throws HyracksDataException;

    boolean delete(String key, IRevision revision) throws HyracksDataException;

    void recursiveDelete(String key) throws HyracksDataException;

    void iterateChildren(String key, ThrowingConsumer<IKvEntry> callback) throws HyracksDataException;

    /**
     * Returns at once; the callback is invoked per child entry while the returned Future is
     * pending.
     */
    Future<Throwable> runObserveChildren(String key, ThrowingConsumer<IKvEntry> callback);

    /**
     * Failures are also passed to onError, in addition to whatever the returned Future yields.
     */
    Future<Throwable> runObserveChildrenUntilCancelled(String key, ThrowingConsumer<IKvEntry> onUpdate,
            Consumer<Throwable> onError);

    List<IKvEntry> listAllChildren(String key) throws HyracksDataException;

}
