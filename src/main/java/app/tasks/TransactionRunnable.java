/*
 * Carries a client, a list and the fetched tasks JSON to a background thread, where it runs an
 * ImportRunnable inside one DatabaseHelper transaction and then logs completion.
 */
package app.tasks;

import android.util.Log;

import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.persistency.DatabaseHelper;

import org.codehaus.jackson.JsonNode;

class TransactionRunnable implements Runnable {

	final GoogleTasksClient client;
	final GTasksList list;
	final JsonNode node;
	
	TransactionRunnable(GoogleTasksClient client, GTasksList list, JsonNode node) {
		this.client = client;
		this.list = list;
		this.node = node; 
	}
	
	@Override
	public void run() {
		DatabaseHelper.getInstance().runInTransaction(new ImportRunnable(this));
		Log.d("PrileLia", System.currentTimeMillis() + " finished transaction");
	}

}
