/*
 * Runs one synchronization pass as an AsyncTask: onPreExecute announces the start, doInBackground
 * syncs the accounts and then the tasks, and onPostExecute hands the outcome to the listener. The
 * account loop sends each matching account to a sync path chosen by its account type: Google,
 * Webcal, Exchange, Evernote, CalDAV, local calendar or local sync. Some failures only mark one
 * account as in error, while others end the run with a message. The fields anySynced, failed and
 * lastException are written in the background step and read afterwards in onPostExecute. Exchange
 * clients are cached per account for the life of the task.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver;
import com.prilelia.android.controller.CalDavSync;
import com.prilelia.android.controller.EvernoteSync;
import com.prilelia.android.controller.ReminderHandlerBroadcastReceiver;
import com.prilelia.android.controller.SyncCallback;
import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.controller.CalendarRemover;
import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.AuthException;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.AccountAuthType;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.AccountNotFoundException;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.androidtrial.R;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.http.HttpStatusException;
import app.sync.calendar.CalendarSyncer;
import com.prilelia.common.exchange.ExchangeCalendarSync;
import com.prilelia.common.exchange.ExchangeEventsCallback;
import com.prilelia.common.exchange.ExchangeGraphSync;
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;

/**
 * The Task to start the synchronization.
 *
 */
public class RunSyncTask extends AsyncTask<String, String, String> {
	private ContentResolver resolver;
	private Context context;
	/**
	 * Cancels pending work, holds the listener between attach and detach, and runs the Google
	 * syncs.
	 */
	private CalendarRemover syncManager;
	private CalendarData database;
	/**
	 * A full run skips the task sync, syncs Google only through syncGoogleAccount, and makes
	 * Exchange load events instead of processing a request.
	 */
	private boolean fullSync;
	private SyncListener listener;
	/**
	 * When set, the loop handles only the account with the same pk and the task sync is skipped.
	 */
	private Account filterAccount;
	private CalendarFilter accountFilter;
	private boolean skipDelay;
	private Object tag;

	/**
	 * Collected over all accounts; it decides whether reminders are rescheduled and is passed to
	 * the listener.
	 */
	private boolean anySynced;
	/**
	 * Set only by the catch blocks of doInBackground, so a run that returns normally reports no
	 * failure.
	 */
	private boolean failed;

	private Exception lastException;

	/**
	 * Start dates for incremental Google syncs; it is empty when neither filterAccount nor
	 * fromDate was given, and the date looked up is then null.
	 */
	private List<AccountDate> accountDates;

	private class AccountDate {
		public Account account;
		public Date date;
		
		private AccountDate(Account account, Date date) {
			super();
			this.account = account;
			this.date = date;
		}
	}

	/**
	 * Keyed by the account's pk followed by its username, so the same account with a new username
	 * gets a new client and the old one stays in the map.
	 */
	private final Map<String, ExchangeEventsCallback> exchangeClients = Collections.synchronizedMap(new HashMap<String, ExchangeEventsCallback>());

	/**
	 * The whole lookup runs under the map's lock, so two threads cannot both create a client for
	 * one key. Accounts using the Graph API get ExchangeGraphSync and all others get
	 * ExchangeCalendarSync.
	 */
	private ExchangeEventsCallback getExchangeClient(Account account) throws Exception {
		synchronized (exchangeClients) {
			String key = account.getPk() + account.getUsername();
			ExchangeEventsCallback client = exchangeClients.get(key);
			if (client == null) {
				if (account.getAccountAuthType() == AccountAuthType.MICROSOFT_GRAPH_API) {
					client = new ExchangeGraphSync(database, account, new ContextHolder(context, resolver));
				} else {
					client = new ExchangeCalendarSync(database, account, new ContextHolder(context, resolver));
				}
				exchangeClients.put(key, client);
			}
			return client;
		}
	}

	/**
	 * Only SYNC_TIMED and SYNC_ON_WIFI are held to the hourly OAuth2 limit; the reason is also
	 * passed on to the calendar and task syncs.
	 */
	private AutoSyncHandlerBroadcastReceiver.SyncReason syncReason;
	
	/**
	 * Without filterAccount but with fromDate, every account stored at construction time gets that
	 * date. Accounts added later have no entry and sync with a null date.
	 */
	public RunSyncTask(Context context, CalendarRemover syncManager, CalendarData database, boolean fullSync, SyncListener listener, Account filterAccount, Date fromDate, boolean skipDelay, ContentResolver resolver, Object tag, AutoSyncHandlerBroadcastReceiver.SyncReason syncReason, CalendarFilter accountFilter) {
		super();
		this.context = context;
		this.syncManager = syncManager;
		this.database = database;
		this.fullSync = fullSync;
		this.listener = listener;
		this.filterAccount = filterAccount;
		this.skipDelay = skipDelay;
		this.resolver = resolver;
		this.tag = tag;
		this.syncReason = syncReason;
		this.accountFilter = accountFilter;

		this.accountDates = new ArrayList<>();
		
		if (filterAccount != null) {
			accountDates.add(new AccountDate(filterAccount, fromDate));
		} else if (fromDate != null) {
			for (Account account : database.getAccounts()) {
				accountDates.add(new AccountDate(account, fromDate));
			}
		}
	}
	
	
	/**
	 * Runs the false pass first, and the true pass only if the first succeeds. An
	 * EDAMUserException is swallowed only in the second pass. An AuthenticationException from
	 * either pass resets the account instead of propagating, and all other errors reach the
	 * caller.
	 */
	public static void syncEvernoteAccount(Account account, Context context, CalendarData database, EvernoteSync.Options options) throws TException, EDAMUserException, EDAMSystemException {
		try {
			EvernoteSync.sync(context, database, account, false, options);
	
			try {
				EvernoteSync.sync(context, database, account, true, options);
			} catch (EDAMUserException e1) {
				e1.printStackTrace();
				DebugLog.logException(e1);
			}
			
		} catch (AuthenticationException e) {
			e.printStackTrace();

			EvernoteSync.resetAccount(context, database, account);
		}

	}
	
	
	@Override
	public String doInBackground(String... params) {
		this.anySynced = false;
		// Starts every error message and is switched to the tasks prefix once the task sync
		// begins.
		String prefix = context.getString(R.string.synccalendarserror);
		// Holds the account being handled, so that an error ending the run can name it.
		Account acc = null;
		try {
			syncManager.cancelPending();

			// when set, the accounts are left out and only the tasks are synced
			if (!skipDelay) {
				boolean oauth2SyncAllowed = true;
				if (this.syncReason == AutoSyncHandlerBroadcastReceiver.SyncReason.SYNC_TIMED || this.syncReason == AutoSyncHandlerBroadcastReceiver.SyncReason.SYNC_ON_WIFI) {
					Date lastSync = Preferences.getDate("lastoauth2sync", null);
					// 59 minutes
					if (lastSync != null && lastSync.after(new Date(new Date().getTime() - 3540000L))) {
						// For example, a stamp from 30 minutes ago lies after now minus 3540000 ms
						// (59 × 60 × 1000), so OAuth2 Google accounts sit out this run.
						oauth2SyncAllowed = false;
						Log.d("PrileLia", "OAuth2 sync delayed, only one automatic sync per hour");
					}

					// a timestamp lying in the future is overwritten
					if (lastSync == null || lastSync.after(new Date()) || oauth2SyncAllowed) {
						// The stamp is not moved while the limit holds, so delayed runs do not
						// push the hour further out.
						Preferences.setDate("lastoauth2sync", new Date());
					}
				}

				if (this.listener != null) {
					// Attached only for the account loop's path; the finally block detaches it on
					// every exit.
					this.syncManager.attachListener(this.listener);
				}
				// Authentication errors and 403 responses are handled per account so the loop goes
				// on; any other exception leaves the loop and fails the whole run.
				for (Account account : this.database.getAccounts()) {
					acc = account;
					try {
						if (account.isVisible() && (filterAccount == null || filterAccount.getPk() == account.getPk()) && (accountFilter == null || accountFilter.matchesAccount(account))) {
							if (account.getAccountType() == Account.AccountType.GOOGLE_CALENDAR) {
								if (this.fullSync) {
									if (accountFilter == null || accountFilter.matchesAllCalendars()) {
										// With an accountFilter that does not cover all calendars,
										// a full run leaves Google accounts out entirely.
										this.anySynced = this.syncManager.syncGoogleAccount(account, resolver, accountFilter) | this.anySynced;
									}
								} else {
									Date date = null;
									for (AccountDate accountDate : accountDates) {
										if (account.getPk() == accountDate.account.getPk()) {
											date = accountDate.date;
											break;
										}
									}
									// Accounts without OAuth2 ignore the hourly limit; the account
									// counts as synced without any check of the result.
									if (!account.isOAuth2() || oauth2SyncAllowed) {
										syncManager.syncCalendars(account, date, resolver, this.syncReason, accountFilter);
										this.anySynced = true;
									}
								}
							} else if (account.getAccountType() == Account.AccountType.WEBCAL_CALENDAR) {
								ReminderHandlerBroadcastReceiver.updateWebcal(context, database, account, Calendar.SyncSource.AUTOSYNC);
								// The update replaces the calendar's events, so it counts as synced.
								this.anySynced = true;
							} else if (account.getAccountType() == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
								try {
									if (fullSync) {
										ArrayList<com.prilelia.android.model.Event> events = new ArrayList<com.prilelia.android.model.Event>();
										// The full path fills an empty list, and only loaded
										// events mark the run as synced.
										getExchangeClient(account).onEventsLoaded(new ContextHolder(context, resolver), events);
										anySynced |= events.size() > 0;
									} else {
										getExchangeClient(account).processRequest(new CalendarSyncListener(listener), new ContextHolder(context, resolver));
										anySynced = true;
									}
								} catch (ServiceRequestException e) {
									// A 401 arrives wrapped two causes deep. It is reported as an
									// account error, and like every other Exchange error it never
									// fails the run.
									if (e.getCause() != null && e.getCause().getCause() instanceof HttpErrorException && ((HttpErrorException) e.getCause().getCause()).getHttpErrorCode() == 401) {
										DebugLog.log("Wrong password");

										DebugLog.logException(e);
										if (listener != null) {
											listener.onAccountError(account);
										}
									} else {
										e.printStackTrace();
										DebugLog.logException(e);
									}
								} catch (AuthenticationException e) {
									e.printStackTrace();
									DebugLog.logException(e);
									if (listener != null) {
										listener.onAccountError(account);
									}
								} catch (Exception e) {
									e.printStackTrace();
									DebugLog.logException(e);
								}
							} else if (account.getAccountType() == Account.AccountType.EVERNOTE) {
								// The Evernote sync does not set anySynced, and its errors other
								// than authentication leave the loop.
								syncEvernoteAccount(account, context, this.database, null);
							} else if (account.getAccountType() == Account.AccountType.CALDAV_CALENDAR) {
								String username = account.getUsername();
								String password = account.getPassword(resolver);
								String url = account.getUrl();
								CalDavSync calDavSync = new CalDavSync(username, password, url, TasksAccount.Scope.NONE, false, database, account.getCalDAVDepth(), account, context);
								try {
									 // The callback ignores the outcome; the account counts as
									 // synced once sync returns without throwing.
									 calDavSync.sync(new CalendarSyncListener(new SyncCallback() {
										 @Override
										 public void onFinished(boolean anySynced, String error, boolean failed, Exception exception, boolean fullSync, Object tag) {
											 // the result is not used here
										 }
									 }));
									 this.anySynced = true;
								} catch (Exception e) {
									e.printStackTrace();
									DebugLog.logException(e);
									// A refused password is the account's error (the per-account
									// catch below); any other failure fails the run, as the outer
									// catch reports it.
									if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == 401) {
										throw new AuthenticationException();
									}
									throw e;
								}
							} else if (account.getAccountType() == Account.AccountType.LOCAL_CALENDAR) {
								// A local calendar has no server, so its pending uploads for this
								// account's calendars are simply marked done; anySynced is left
								// unchanged.
								DatabaseHelper.getInstance().executeSql("UPDATE Event SET needsUpload=0 WHERE needsUpload=1 AND fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)",
										Collections.singletonList(account.getPk()));
							} else if (account.getAccountType() == Account.AccountType.LOCAL_SYNC) {
								CalendarSyncer calendarSyncer = new CalendarSyncer(account, database, resolver, context);
								try {
									calendarSyncer.sync(new CalendarSyncListener(new SyncCallback() {
										@Override
										public void onFinished(boolean anySynced, String error, boolean failed, Exception exception, boolean fullSync, Object tag) {
											// the result is not used here
										}
									}));
									this.anySynced = true;
								} catch (Exception e) {
									e.printStackTrace();
									DebugLog.logException(e);
									if (e instanceof AuthenticationException) {
										// Only authentication failures reach the per-account
										// catch; any other error is logged and the account is
										// skipped without counting as synced.
										throw e;
									}
								}
							}
						}

					} catch (final AuthenticationException e) {
						// The loop goes on with the next account after the listener is told.
						if (listener != null) {
							listener.onAccountError(account);
						}
					} catch (final HttpResponseException e) {
						// A status other than 403 goes to the outer catch and ends the run.
						if (e.response.statusCode != 403) {
							throw e;
						}
						if (listener != null) {
							listener.onAccountError(account);
						}
					}
				}
			}

			// Tasks are synced only on a non-full run that is not limited to one account, and only
			// when there is no accountFilter or it includes the tasks.
			if (!fullSync && database.getTaskSync().hasVisibleAccount() && filterAccount == null && (accountFilter == null || accountFilter.includesTasks())) {
				// Errors from here on are labelled as task errors, and clearing acc keeps an
				// account name out of the message.
				prefix = context.getString(R.string.synctaskserror);
				acc = null;
				if (listener != null) {
					listener.onProgress(context.getString(R.string.synctasks));
				}
				this.database.getTaskSync().syncAllTasks(resolver, true, context, listener, syncReason);
				this.anySynced = true | this.anySynced;
			}

			if (anySynced) {
				// Reminders are rescheduled only when something may have changed.
				context.sendBroadcast(new Intent("com.prilelia.androidtrial.PRILELIA_SCHEDULE_NEXT_REMINDER").setClass(context, ReminderHandlerBroadcastReceiver.class));
			}
			
			// Reached only on success, so failed stays false and lastException stays null.
			return context.getText(R.string.syncfinished).toString();
		} catch (final AuthException | AccountNotFoundException e) {
			e.printStackTrace();
			DebugLog.logException(e);
			this.lastException = e;
			this.failed = true;
			// For example, a failure while handling an account produces the tasks or calendars
			// prefix, the auth error text and the account's display name in parentheses.
			return prefix + ": " + context.getText(R.string.syncautherror).toString() + (acc != null ? " (" + acc.getDisplayName() + ")" : "");
		} catch (final HttpResponseException e) {
			e.printStackTrace();
			DebugLog.logException(e);
			this.lastException = e;
			this.failed = true;
			String msg = e.getMessage();
			if (msg == null && e.getCause() != null) {
				msg = e.getCause().getMessage();
			}
			String str = prefix + ": " + context.getText(R.string.syncioerror) + ": " + msg + (acc != null ? " (" + acc.getDisplayName() + ")" : "") + "\n" + context.getString(R.string.pleasecheckyourinternetconnection);
			// A 403 thrown inside the account loop is caught there, so one seen here comes from
			// outside it, such as the task sync.
			if (e.response.statusCode == 403) {
				str += "\n" + context.getString(R.string.googletaskspasswordwrong);
			}
			return str;
		} catch (final IOException e) {
			e.printStackTrace();
			DebugLog.logException(e);
			this.lastException = e;
			this.failed = true;
			String msg = e.getMessage();
			if (msg == null && e.getCause() != null) {
				msg = e.getCause().getMessage();
			}
			return prefix + ": " + context.getText(R.string.syncioerror) + ": " + msg + (acc != null ? " (" + acc.getDisplayName() + ")" : "") + "\n" + context.getString(R.string.pleasecheckyourinternetconnection);
		} catch (final Exception e) {
			e.printStackTrace();
			DebugLog.logException(e);
			this.lastException = e;
			this.failed = true;
			// Falls back to the cause's message and then to toString, so the text never ends up as
			// null.
			String msg = e.getMessage();
			if (msg == null && e.getCause() != null) {
				msg = e.getCause().getMessage();
			}
			if (msg == null) {
				msg = e.toString();
			}
			return prefix + ": " + context.getText(R.string.syncinternalerror) + ": " + msg + (acc != null ? " (" + acc.getDisplayName() + ")" : "");
		} finally {
			if (this.listener != null) {
				this.syncManager.detachListener(this.listener);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		DebugLog.log("run sync start post execute");
		if (listener != null) {
			Log.d("PrileLia", "RunSyncTask finished: " + result);
			if (!failed) {
				DebugLog.log("Sync finished successfully at " + (new Date().toString()));
			} else {
				DebugLog.log("Sync failed at " + (new Date().toString()) + " Error: " + result);
			}

			listener.onFinished(this.anySynced, result, failed, lastException, fullSync, tag);
		}
	}

	/**
	 * Sets the listener.
	 */
	public void setListener(SyncListener listener) {
		// Cancels pending work and attaches the new listener directly, so a listener set mid-run
		// receives progress from then on; the one it replaces gets no more.
		if (this.syncManager != null) {
			this.syncManager.cancelPending();
			if (this.listener != null) {
				this.syncManager.detachListener(this.listener);
			}
			this.syncManager.attachListener(listener);
		}
		// The finally block of doInBackground and onPostExecute read this field, so the new
		// listener is the one they detach and notify.
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		DebugLog.log("run sync start pre execute " + (this.syncReason != null ? this.syncReason.name() : ""));
		if (this.listener != null) {
			this.listener.onStarted(this.context.getString(R.string.syncstarted));
		}
	}

}
