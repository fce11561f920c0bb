/*
 * sync pairs each received item with a still-unmatched stored one through the callback, so the
 * matching rule and all side effects stay with the caller.
 */
package sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Compares a received list with the stored one: received items without a stored match are added,
 * matched pairs are updated and stored items without a received match are removed.
 */
public class AttendeeSyncer {

	public interface AttendeeSyncCallback<R, D> {
		void add(R received);

		void remove(D inDb);

		boolean isSame(R received, D inDb);

		void update(R received, D inDb);
	}

	public static <R, D> void sync(Collection<? extends R> received, Collection<? extends D> inDb, AttendeeSyncCallback<R, D> callback) {
		// The callbacks may change the stored list, so the work runs over a copy of it.
		List<D> unmatched = new ArrayList<D>(inDb);
		// Received is copied too. Each item takes the first unmatched stored item that isSame
		// accepts: received a, b, b2 against stored A, B, matched by letter, update A and B, add
		// b2 and remove nothing.
		for (R item : new ArrayList<R>(received)) {
			D match = null;
			for (D stored : unmatched) {
				if (callback.isSame(item, stored)) {
					match = stored;
					break;
				}
			}
			if (match != null) {
				// Removing the match means one stored item pairs with at most one received item.
				unmatched.remove(match);
				callback.update(item, match);
			} else {
				callback.add(item);
			}
		}
		// Removals run only after every add and update.
		for (D stored : unmatched) {
			callback.remove(stored);
		}
	}
}
