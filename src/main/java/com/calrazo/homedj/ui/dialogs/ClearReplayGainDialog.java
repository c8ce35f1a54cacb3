/*
 * A confirm preference that, on OK, runs a LongTask to delete every row of the local ReplayGain
 * table and then ask the server to clear its ReplayGain data. A toast reports success or failure.
 */
package com.calrazo.homedj.ui.dialogs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;

import com.calrazo.LongTask;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.ui.PopText;

public class ClearReplayGainDialog extends AlertDialogPreference {
    public ClearReplayGainDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Nothing happens when the dialog is cancelled or closed with the negative button.
        if (positiveResult) {
            LongTask<String, String, Boolean> task = new LongTask<String, String, Boolean>(getContext(), "Clearing ReplayGain data") {
                @Override
                protected Boolean DoWork(String... params) throws Throwable {
                    DB.Execute("ClearReplayGainDialog", new OnDbExecute<Boolean>(){

                        @Override
                        public Boolean run(SQLiteDatabase db) {
                            // A null where clause deletes all rows in the table.
                            db.delete(DB.TABLE_REPLAYGAIN, null,null);
                            return true;
                        }});
                    
                    // The task's result comes only from the server call; the local delete returns
                    // true, and that value is not used here.
                    return WebApiTrack.clearReplayGain();
                }

                @Override
                protected void Completed(Boolean result) {
                    if (result){
                        // Completed receives DoWork's Boolean and picks the message from it.
                        PopText.show(this.Context, "ReplayGain data removed.", 0).show();
                    }
                    else {
                        PopText.show(this.Context, "Failed to remove ReplayGain data. Check Error Log.", 0).show();
                    }
                }
            };
            task.Start();
        }
    }
}
