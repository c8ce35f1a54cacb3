/*
 * Records user interface events (activity lifecycle steps, dialog open, close and cancel, and
 * control actions) and uploads them to the web service in the background. Each public entry point
 * checks three gates (offline mode, GA.Disabled, the interaction logging preference), fills an
 * InteractionLoggingModel with the device id, a context name and an operation string, and hands it
 * to send. send moves the work onto a short-lived thread that adds any extra arguments to the
 * model, and call stores the model as JSON in a local queue table, then starts the queue thread if
 * none is running. That thread drains the table oldest entry first, encrypting and posting one
 * entry at a time. When it finishes it clears the shared _thread reference under _threadLock, so a
 * later call can start a new one.
 */
package com.calrazo.homedj.api;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrazo.BackgroundThread;
import com.calrazo.JsonSerializer;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.api.models.InteractionLoggingModel;

import java.util.ArrayList;
import java.util.List;

public class InteractionLogging
        extends WebApiBase
{
    /**
     * Operation names stored in the model's Ops field by the lifecycle and dialog methods; Action
     * builds its Ops value from the control type and id instead.
     */
    public static final String IL_OPS_ACTIVITY_CREATE = "ActivityCreate";
    public static final String IL_OPS_ACTIVITY_START = "ActivityStart";
    public static final String IL_OPS_ACTIVITY_END = "ActivityEnd";
    public static final String IL_OPS_ACTIVITY_DESTROY = "ActivityDestroy";
    public static final String IL_OPS_OPEN_DIALOG = "OpenDialog";
    public static final String IL_OPS_CLOSE_DIALOG = "CloseDialog";
    public static final String IL_OPS_CANCEL_DIALOG = "CancelDialog";

    /**
     * Guards _thread so the check-and-start in startThread and the reset at the end of
     * QueueThread.OnRun do not interleave.
     */
    private static Object _threadLock = new Object();

    public InteractionLogging()
            throws NoInternetConnectionException, WiFiOnlyModeException
    {
        // Constructed once per uploaded entry inside QueueThread, so a connection exception thrown
        // here is caught together with that upload.
        super("mobile", "log", 10000);
    }

    /**
     * Repeats the three gates because it is the common path for every entry point. Serialization
     * and the queue insert then run on a new thread named InteractionLog, so the caller does not
     * wait on JSON or the database. A failure on that thread is only printed and never reaches the
     * caller.
     */
    private static void send(final InteractionLoggingModel op, final Object... parms)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        ThreadWith2Parameters<InteractionLoggingModel, Object[]> caller =
                new ThreadWith2Parameters<InteractionLoggingModel, Object[]>("InteractionLog", op, parms)
                {
                    @Override
                    protected void OnRun(InteractionLoggingModel parameter1, Object[] parameter2)
                    {
                        try
                        {
                            // Parms is filled only when extra arguments were passed; ActivityEnd,
                            // ActivityDestroy and the dialog methods pass none, so the field keeps
                            // whatever the model holds by default.
                            if (parms.length > 0)
                                parameter1.Parms = JsonSerializer.Serialize(parms);

                            call(op);
                        }
                        catch (Throwable t)
                        {
                            // Any error, including a failed serialization or insert, is printed
                            // and dropped here.
                            t.printStackTrace();
                        }
                    }
                };

        caller.start();
    }

    /**
     * Creates and starts a QueueThread only when _thread is null; holding the lock lets concurrent
     * InteractionLog threads see the same value, so only one of them starts a new queue thread.
     */
    private static void startThread()
    {
        synchronized (_threadLock)
        {
            if (_thread == null)
            {
                _thread = new QueueThread();
                _thread.start();
            }
        }
    }

    // Stores the entry in the local queue table and makes sure the upload thread is running
    private static void call(InteractionLoggingModel op)
            throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException
    {
        List<InteractionLoggingModel> list = new ArrayList<InteractionLoggingModel>();
        // The whole model, with Parms already filled, is serialized once here and handed to the
        // callback as its string parameter.
        String json = JsonSerializer.Serialize(op);
        // The Boolean result of the insert is not checked; startThread is called whether or not
        // the row was written.
        DB.Execute("InsertIntoInteractionLog", json, new OnParameterizedDbExecute<Boolean, String>()
        {
            @Override
            public java.lang.Boolean run(SQLiteDatabase db, String parameter)
            {
                boolean ret = false;
                try
                {
                    ContentValues values = new ContentValues();
                    // Only the JSON text is written; sequence_id is not set here, yet QueueThread
                    // reads and orders entries by it.
                    values.put("json_s", parameter);
                    db.insert(DB.TABLE_INTERACTION_LOG, null, values);

                    ret = true;
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    ret = false;
                }

                return ret;
            }
        });

        // Called after the insert, so a queue thread started now finds the new row.
        startThread();
    }

    /**
     * The gates are checked before the model is built, so nothing is allocated when logging is
     * off; the context name is the activity's simple class name, e.g. an instance of MainActivity
     * gives MainActivity.
     */
    public static void ActivityCreate(Activity activity, Object... parms)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getClass().getSimpleName();
        op.Ops = IL_OPS_ACTIVITY_CREATE;

        send(op, parms);
    }

    public static void ActivityStart(Activity activity, Object... parms)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getClass().getSimpleName();
        op.Ops = IL_OPS_ACTIVITY_START;

        send(op, parms);
    }

    /**
     * Takes no extra arguments, so the queued entry carries no Parms.
     */
    public static void ActivityEnd(Activity activity)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getClass().getSimpleName();
        op.Ops = IL_OPS_ACTIVITY_END;

        send(op);
    }

    public static void ActivityDestroy(Activity activity)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getClass().getSimpleName();
        op.Ops = IL_OPS_ACTIVITY_DESTROY;

        send(op);
    }

    /**
     * The dialog methods use the given name as the context instead of a class name.
     */
    public static void OpenDialog(String name)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = name;
        op.Ops = IL_OPS_OPEN_DIALOG;

        send(op);
    }

    public static void CloseDialog(String name)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = name;
        op.Ops = IL_OPS_CLOSE_DIALOG;

        send(op);
    }

    public static void CancelDialog(String name)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = name;
        op.Ops = IL_OPS_CANCEL_DIALOG;

        send(op);
    }

    /**
     * Ops joins control type and id with an underscore, e.g. Button and play give Button_play; any
     * extra arguments become Parms.
     */
    public static void Action(Activity activity, String controlType, String controlId, Object... parms)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getClass().getSimpleName();
        op.Ops = controlType + "_" + controlId;

        send(op, parms);
    }

    /**
     * Same as the Activity overload, for callers that have a Class rather than an Activity
     * instance.
     */
    public static void Action(Class<?> activity, String controlType, String controlId, Object... parms)
    {
        if (WCFClient.IsOffline())
            return;

        if (GA.Disabled)
            return;

        if (!Preferences.Current().EnableInteractionLogging())
            return;

        InteractionLoggingModel op = new InteractionLoggingModel();
        op.DeviceId = MyApp.GetDeviceId();
        op.ContextName = activity.getSimpleName();
        op.Ops = controlType + "_" + controlId;

        send(op, parms);
    }

    /**
     * Set by startThread and cleared by QueueThread when it exits; read and written only under
     * _threadLock.
     */
    private static QueueThread _thread;

    /**
     * Drains the queue table one entry per loop pass with a 250 ms pause between passes, and ends
     * after the first pass that finds no row.
     */
    private static class QueueThread
            extends BackgroundThread
    {
        public QueueThread()
        {
            super("InteractionLogQueue");
        }

        @Override
        protected void OnRun()
        {
            try
            {
                boolean hadMore = true;
                while (hadMore)
                {
                    // Takes the oldest queued entry, removes it and uploads it
                    hadMore = DB.Execute("FetchFromInteractionLog", new OnDbExecute<Boolean>()
                    {
                        @Override
                        public Boolean run(SQLiteDatabase db)
                        {
                            boolean ret = false;

                            Cursor c = null;
                            // recordId stays -1 when the table is empty or the query fails; the
                            // callback then returns false and the loop ends.
                            long recordId = -1;
                            String json = null;
                            try
                            {
                                c = db.query(DB.TABLE_INTERACTION_LOG, new String[] { "sequence_id", "json_s" }, null, null, null, null, "sequence_id", "1");
                                if (c.moveToFirst())
                                {
                                    recordId = c.getLong(0);
                                    json = c.getString(1);
                                }
                            }
                            catch (Throwable t)
                            {
                                t.printStackTrace();
                            }
                            finally
                            {
                                if (c != null)
                                    c.close();
                            }

                            if (recordId > 0)
                            {
                                // The row is deleted before the upload, so an entry whose post
                                // fails is not retried.
                                db.delete(DB.TABLE_INTERACTION_LOG, "sequence_id=?", new String[] { String.valueOf(recordId) });

                                try
                                {
                                    InteractionLogging api = new InteractionLogging();
                                    List<PostParameter> parms = new ArrayList<PostParameter>();
                                    // The stored JSON is encrypted and Base64 encoded, then that
                                    // string is serialized to JSON again, so the body is a quoted
                                    // string sent as one unnamed parameter.
                                    String enc = Enc.light().encryptAsBase64(json);
                                    parms.add(new PostParameter("", JsonSerializer.Serialize(enc)));

                                    // Set on this fresh client just before posting; every entry
                                    // gets its own InteractionLogging instance.
                                    api.IgnoreTokenFlag = true;
                                    api.Post(Boolean.class, "InteractionLog", parms);
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                }

                                // True even after a failed post, so one failure does not stop the
                                // remaining entries from draining.
                                ret = true;
                            }

                            return ret;
                        }
                    });

                    // The pause also runs once after the empty fetch that ends the loop.
                    Thread.sleep(250);
                }

                synchronized (_threadLock)
                {
                    // Cleared so the next call to startThread creates a new queue thread.
                    _thread = null;
                }
            }
            catch (Throwable t)
            {
                // On any error, including an interrupt during the sleep, the reference is cleared
                // as well. Rows still in the table are then handled by the next queue thread that
                // startThread creates.
                synchronized (_threadLock)
                {
                    _thread = null;
                }
            }
        }
    }
}
