/*
 * Replacement for room-rxjava2's RxRoom (not served by the registry): a Flowable over RxJava 2 and
 * Room's InvalidationTracker.
 */
package androidx.room;

import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

public final class RxRoom {
    private RxRoom() {
    }

    /**
     * Emits the query's result at once, then again each time one of the tables is invalidated,
     * until the subscriber cancels. The query runs on the database's query executor.
     */
    public static <T> Flowable<T> createFlowable(RoomDatabase database, String[] tableNames, Callable<T> query) {
        // A null result errors this stream; Room's RxRoom skips it instead.
        return Flowable.<T>create(emitter -> {
            InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    if (!emitter.isCancelled()) {
                        try {
                            emitter.onNext(query.call());
                        } catch (Exception e) {
                            emitter.tryOnError(e);
                        }
                    }
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            emitter.setCancellable(() -> database.getInvalidationTracker().removeObserver(observer));
            emitter.onNext(query.call());
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.from(database.getQueryExecutor()));
    }
}
