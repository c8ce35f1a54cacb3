package com.calrazo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.calrazo.ui.AppFragmentActivity;
import com.calrazo.ui.DialogUtility;

/**
 * Implements this template for any async "modal" operation. Whenever class is completely executed it calls method onCompleted
 */
public class LongTask<ParamT, ProgressT, ResultT> extends AsyncTask<ParamT, ProgressT, ResultT> implements IDisposable {

	/**
	 * Set only when the context is an AppFragmentActivity; when null, the progress dialog is
	 * skipped and OnBeforeExecute/OnAfterExecute run instead.
	 */
	private AppFragmentActivity appFragment;
	public Context Context;
	public String Message;

	public boolean ShowErrorMessageBox = true;

	public boolean IsCancelable = true;

	public boolean Completed;

	private Throwable _exception;

	/**
	 * Constructor with  context
	 *
	 * @param ctx the Context Activity from where this class is called
	 */
	public LongTask(Context ctx, CharSequence message) {
		try {
			this.Context = (Context) ctx;

			if (ctx instanceof AppFragmentActivity) {
				appFragment = (AppFragmentActivity) ctx;
			}
		} catch (Throwable e) {
			Logger.Error.Write(e, String.format("Failed to cast %s to AppFragmentActivity", ctx.getClass()
					.getName()));
		}
		// A null message throws here, unlike the other constructors, which store it as given.
		this.Message = message.toString();
	}

	public LongTask(AppFragmentActivity ctx, String message) {
		try {
			this.Context = (Context) ctx;
			this.appFragment = ctx;
		} catch (Throwable e) {
			Logger.Error.Write(e, String.format("Failed to cast %s to AppFragmentActivity", ctx.getClass()
					.getName()));
		}
		this.Message = message;
	}

	/**
	 * Constructor for background tasks only (if instance of Context cannot be passed from the UI to prevent memory leakage)
	 */
	public LongTask(String message) {
		this.Message = message;
		// There is no context to build a dialog from, so the error box is turned off.
		ShowErrorMessageBox = false;
	}

	private OnLongTaskComplete<ResultT> _onCompletedListener;

	public void setOnCompleteListener(OnLongTaskComplete<ResultT> listener) {
		this._onCompletedListener = listener;
	}

	/**
	 * Evoke the process execution.
	 *
	 * @param params the parameter to be passed to DoWork
	 */
	@SuppressLint("NewApi")
	public void Start(ParamT... params) {
		try {
			// From API 11 the default execute runs tasks one after another, so the thread pool is
			// chosen to let tasks run side by side.
			if (Build.VERSION.SDK_INT >= 11) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				this.execute(params);
			}
		} catch (Exception e) {
			Logger.Error.Write(e);
		}
	}

	/**
	 * Cancel current task.
	 */
	@Override
	public void dispose() {
		try {
			// Passing true interrupts the worker thread if DoWork is running.
			this.cancel(true);
		} catch (Throwable e1) {
		}

		try {
			if (this.appFragment != null)
				this.appFragment.closeProgressDialog();
		} catch (Throwable e) {
		}

		// Dropping the context and activity lets them be collected even if the task outlives them.
		this._exception = null;
		this.Context = null;
		this.appFragment = null;
		this.Message = null;
	}

	/**
	 * Occurs on the UI thread before the start of execution. Override in the derived class if necessary.
	 */
	protected void OnBeforeExecute() {
		;
	}

	/**
	 * Occurs on the UI thread after the execution is complete. Override in the derived class if necessary.
	 */
	protected void OnAfterExecute() {
		;
	}

	/**
	 * It is triggered every time a request from a worker thread to display the progress message in the modal window
	 */
	@Override
	protected void onProgressUpdate(ProgressT... values) {
		// Only the first value is shown; calling with no values throws.
		String msg = values[0].toString();
		if (appFragment != null) {
			try {
				appFragment.showProgressMessage(msg);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The intermediate method between public OnBeforeExecute, for smooth transition from AsyncTask signature 
	 **/
	@Override
	@SuppressLint("InlinedApi")
	protected final void onPreExecute() {
		try {
			if (appFragment != null) {
				// With a progress dialog OnBeforeExecute is not called here; it runs only when
				// there is no activity.
				appFragment.showProgressDialog(this);
			} else {
				OnBeforeExecute();
			}
			super.onPreExecute();
		} catch (Throwable t) {
			Logger.Error.Write(t);
		}
	}

	@Override
	protected final ResultT doInBackground(ParamT... params) {

		ResultT result = null;
		final String taskName = Message;

		try {
			// Only named tasks are counted, and DecThreadCount below removes by the same name, so
			// both checks must stay the same.
			if (!TextUtils.isEmpty(taskName)) {
				ThreadUtils.IncThreadCount(taskName); 
			}

			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", Message + " - Calling DoWork...");

			result = DoWork(params);
			return result;
		} catch (Throwable e) {
			// The error is kept for onPostExecute on the UI thread, which shows it and calls
			// Failed; the caller gets null.
			_exception = e;
			Logger.Error.Write(e);
			return null;
		} finally {
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", Message + " - DoWork is done.");

			if (!TextUtils.isEmpty(taskName)) {
				ThreadUtils.DecThreadCount(taskName);
			}
		}
	}

	protected void Canceled() {
		;
	}

	protected void Completed(ResultT result) {
		;
	}

	@Override
	public final void onCancelled() {
		Canceled();
		super.onCancelled();
	}

	@Override
	protected final void onPostExecute(ResultT result) {
		try {
			if (appFragment != null) {
				try {
					appFragment.closeProgressDialog();
				} catch (Exception e1) {}
			} else {
				OnAfterExecute();
			}

			// An error here comes from DoWork or from MarkAsFailed.
			if (_exception != null) {
				try {

					if (ShowErrorMessageBox) {

						AlertDialog alert = DialogUtility.getDialogBuilder(this.Context).create();
						alert.setTitle("Operation failed");

						alert.setIcon(android.R.drawable.stat_notify_error);
						alert.setMessage(_exception.getMessage());
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						alert.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Call virtuals 'Failed' for the derived classes
				Failed(_exception);
			} else {
				// Completed and the listener are guarded apart, so a throw in Completed still lets
				// the listener run, and both route to Failed.
				try {
					// Call virtuals 'Completed' for the derived classes
					Completed(result);
				} catch (Exception e) {
					this.Failed(e);
				}

				try {
					// Overriding listener for derived classes
					if (this._onCompletedListener != null) {
						this._onCompletedListener.OnCompleted(result);
					}
				} catch (Exception e) {
					this.Failed(e);
				}
			}

		} finally {
			// Cleared even if a callback throws, so the finished task holds no reference to the
			// activity.
			this.Context = null;
			this.appFragment = null;
			this._exception = null;
			this.Completed = true;
		}
	}

	/**
	 * Lets DoWork report a failure without throwing; onPostExecute then treats it like an
	 * exception.
	 */
	protected void MarkAsFailed(Throwable ex) {
		Logger.Error.Write(ex);
		_exception = ex;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Methods available to derived classes
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * To be overridden in derived class. It is executed in a separate stream. Only data transfer and business logic should be done here. Application exceptions to be trapped in the derived class. When you complete the abstract class captures the exception and displays message to the user.
	 */
	protected ResultT DoWork(ParamT... params) throws Throwable {
		return null;
	};

	/**
	 * Publishes current progress to the UI. To be called if you want to inform user on the execution progress
	 */
	public void showProgressMessage(String msg) {
		try {
			// The cast is unchecked; onProgressUpdate only calls toString on the value.
			this.publishProgress((ProgressT) msg);
		} catch (Throwable e) {
		}
	}

	protected void Failed(Throwable e) {
		;
	}

	/**
	 * Listener subscribed by parent class who wants to be notificed that the current task is complete.
	 */
	public interface OnLongTaskComplete<ResultT> {
		void OnCompleted(ResultT result);
	}

}
