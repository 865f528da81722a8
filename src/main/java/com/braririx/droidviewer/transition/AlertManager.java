/*
 * Queues alert descriptions as PropertyMaps ordered by integer type and shows them one at a time
 * as AlertDialogs on the attached activity's UI thread. Alerts arrive through enqueue, directly or
 * from PUSH_ALERT events, and leave through removeById, removeBySource or DISMISS_ALERT. showNext
 * moves the queue head into current and posts dialog creation, and onDismiss clears it and calls
 * showNext again. A lower type placed at the front displaces a shown higher-type alert back into
 * the queue. Shared fields are guarded by the instance lock; attachActivity with an activity
 * starts showing and with null suspends.
 */
package com.braririx.droidviewer.transition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.ViewerActivityBase;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.PropertyMap;

import java.util.ArrayList;
import java.util.List;

public final class AlertManager
	implements DialogInterface.OnDismissListener {

	public AlertManager() {
		queue = new ArrayList<PropertyMap>(2);
		suspended = true; // initially suspended until activity is attached
		EventBus.register("PUSH_ALERT", null, this, showAlertTask);
		EventBus.register("DISMISS_ALERT", null, this, dismissAlertTask);
		// Returns false at once since suspended is set.
		showNext();
	}

	// makes alert manager context sensitive
	public void attachActivity(Activity act) {
		synchronized (this) {
			// remove references to prevent leaking between activity instances
			if (act == null) {
				suspended = true;
				if (dialog != null) {
					// The shown alert is queued again before its dialog closes, so it reappears
					// after the next attach; enqueue gives it a new ID.
					enqueue(current);
					dismissDialog();
				}
				handler = null;
			}
			activity = act;
			if (act != null) {
				// The handler is created on the UI thread, so its looper is that thread's;
				// suspension lifts only if no detach has cleared activity by then.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (AlertManager.this) {
							if (activity != null) {
								handler = new AlertHandler();
								suspended = false;
								if (dialog == null) {
									showNext();
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * True when there is no handler or the caller runs on the handler's looper thread.
	 */
	private boolean isOnHandlerThread() {
		if (handler != null) {
			Looper looper = handler.getLooper();
			if (looper != null &&
					!Thread.currentThread().equals(looper.getThread())) {
				return false;
			}
		}
		return true;
	}

	// returns a new id for the alert, or -1 if the alert is not queued
	public int enqueue(PropertyMap alert) {
		synchronized (this) {
			// find the insert position by type; an alert of type 5 is
			// rejected if one of that type is already queued
			int i = queue.size();
			// Scanning back from the tail past larger types keeps the queue sorted ascending with
			// equal types in arrival order; with types [1,3,3] a new 3 goes to index 3 and a new 2
			// to index 1.
			int type = alert.getInt("type", 0);
			for (; i > 0; --i) {
				int t = queue.get(i-1).getInt("type", 0);
				if (t == type && t == 5) {
					return -1;
				}
				if (t <= type) {
					break;
				}
			}
			alert.put("ID", nextId);
			queue.add(i, alert);
			// suspend current dialog? (if shown, and not in queue)
			if (dialog == null) {
				showNext();
			} else if (i == 0 && current != null) {
				int currentType = current.getInt("type", 0);
				if (type < currentType) {
					// suspend current dialog
					i = 0;
					// queue[0] is the new alert, so the check passes at once and current is
					// reinserted at index 1.
					while (++i < queue.size()) {
						if (queue.get(i-1).getInt(
								"type", 0) <= type) {
							break;
						}
					}
					queue.add(i, current);
					// The dismissal triggers onDismiss, which shows the new head.
					dismissDialog();
				}
			}
			// Returns the ID stored in the alert, then advances the counter.
			return nextId++;
		}
	}

	public void removeById(int id) {
		synchronized (this) {
			for (int i = queue.size()-1; i >= 0; --i) {
				if (queue.get(i).get("ID").equals(id)) {
					queue.remove(i);
					break;
				}
			}
			// dismiss dialog if currently shown
			if (current != null && current.get("ID").equals(id)) {
				if (dialog == null) {
					// Its dialog is not built yet: the posted runnable then builds none
					current = null;
				} else if (isOnHandlerThread()) {
					dialog.dismiss();
				} else {
					// Off the handler thread the dismissal is posted to it.
					handler.sendMessage(handler.obtainMessage(MSG_DISMISS));
				}
			}
		}
	}

	/**
	 * Sources are compared by identity, and every queued match is removed.
	 */
	public void removeBySource(Object source) {
		synchronized (this) {
			for (int i = queue.size()-1; i >= 0; --i) {
				if (queue.get(i).get("source") == source) {
					queue.remove(i);
				}
			}
			if (current != null && current.get("source") == source) {
				if (dialog == null) {
					// Its dialog is not built yet: the posted runnable then builds none
					current = null;
				} else if (isOnHandlerThread()) {
					dialog.dismiss();
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_DISMISS));
				}
			}
		}
	}

	private boolean showNext() {
		synchronized (this) {
			// Without an activity and handler, or while suspended, the alert stays queued and
			// false is returned.
			if (!suspended && !queue.isEmpty()) {
				if (activity != null && handler != null) {
					current = queue.get(0);
					queue.remove(0);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (AlertManager.this) {
								// current is null here if the alert was removed before this ran,
								// and then no dialog is built.
								if (current != null && activity != null) {
									// create a dialog
									AlertDialog.Builder builder =
											new AlertDialog.Builder(activity);
									// set title
									String title = resolveText(current, "title");
									if (!title.isEmpty()) {
										builder.setTitle(title);
									}
									// set message
									builder.setMessage(
											resolveText(current, "msg"));
									// set buttons, if any
									String positiveButton =
											resolveText(current,"positiveButton");
									String negativeButton =
											resolveText(current,"negativeButton");
									final Runnable positiveButtonRunnable =
											(Runnable) current.get(
													"positiveButtonRunnable");
									if (!positiveButton.isEmpty()) {
										builder.setPositiveButton(positiveButton,
												new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (positiveButtonRunnable != null) {
													positiveButtonRunnable.run();
												}
											}
									    });
									}
									if (!negativeButton.isEmpty()) {
										final Runnable negativeButtonRunnable =
												(Runnable) current.get(
														"negativeButtonRunnable");
										builder.setNegativeButton(negativeButton,
												new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (negativeButtonRunnable != null) {
													negativeButtonRunnable.run();
												}
											}
									    });
									}
									// add OK button if no others set
									if (positiveButton.isEmpty() &&
											negativeButton.isEmpty() &&
											current.getInt("type",
													0) != 5) {
										builder.setPositiveButton(
												android.R.string.ok, null);
									}
									// show dialog
									builder.setCancelable(false);
									dialog = builder.create();
									dialog.setOnDismissListener(AlertManager.this);
									dialog.show();
								}
							}
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	private void dismissDialog() {
		synchronized (this) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Strings are used as they are, numbers as string resource ids of the activity, anything else
	 * gives an empty string.
	 */
	private String resolveText(PropertyMap map, String key) {
		Object value = map.get(key);
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Number) {
			return activity.getString(((Number) value).intValue());
		}
		return "";
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		synchronized (this) {
			this.dialog = null;
			current = null;
			if (!showNext() && activity != null) {
				ViewerActivityBase.doNothing();
			}
		}
	}

	final class AlertHandler extends Handler {
		private AlertManager owner = AlertManager.this;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESUME:
				owner.showNext();
				break;
			case MSG_DISMISS:
				owner.dismissDialog();
				break;
			}
		}
	}
	
	/**
	 * The event's source must be the AlertManager registered in the constructor; the extras become
	 * the alert map.
	 */
	private static final EventTask showAlertTask = new EventTask() {
		@Override
		public final void run() {
			Event e = getEvent();
			AlertManager am = (AlertManager) e.getSource();
			am.enqueue(new PropertyMap(e.getExtras()));
		}
	};

	private static final EventTask dismissAlertTask = new EventTask() {
		@Override
		public final void run() {
			Event e = getEvent();
			AlertManager am = (AlertManager) e.getSource();
			// The event payload is the source whose alerts are removed.
			am.removeBySource(e.getPayload());
		}
	};
	
	private static final int MSG_RESUME = 2;
	private static final int MSG_DISMISS = 1;
	
	private Activity activity;
	private AlertHandler handler;
	private AlertDialog dialog;
	private final List<PropertyMap> queue;
	private PropertyMap current;
	private int nextId = 1;
	private boolean suspended;
}
