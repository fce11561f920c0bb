/*
 * Replaces a list's tasks while holding the list's monitor: it empties the in-memory tasks,
 * deletes the list's task rows by fkTasksList and has the client import the stored JSON node. A
 * JSONException is printed, not rethrown.
 */
package app.tasks;

import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;

import org.json.JSONException;

class ImportRunnable implements Runnable {

	final TransactionRunnable transaction;
	
	ImportRunnable(TransactionRunnable transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
		try {
			synchronized(transaction.list) {
				transaction.list.getTasks().clear();
				
				DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + transaction.list.getPk(), GTasksTask.class);
				transaction.client.importTasks(transaction.list, this.transaction.node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
