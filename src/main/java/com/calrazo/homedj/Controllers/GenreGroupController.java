/*
 * Drives the dialogs for managing genre groups: creating and deleting a group, editing its genres,
 * removing one genre, and adding a genre to a chosen or to the last used group. Each action shows
 * an AlertDialog, runs the web call in a LongTask, and handles the outcome in Completed, usually
 * by showing a message and calling the caller's OnCompletionListener. Static fields carry state
 * between a dialog and its callbacks. Every instance shares them, so the last group added to, the
 * pending names and the list items carry over from one controller to the next.
 */
package com.calrazo.homedj.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.GenreResponse;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.api.WebApiGenreGroup;
import com.calrazo.homedj.wcf.GenreService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenreGroupController {
    /**
     * Set by addToGroup and read by addGenreToLastGroup, so a later add can target the same group
     * without showing the group list again.
     */
    public static GenreGroup LastModifiedGenreGroup;
    private static String[] _items;
    private static GenreGroup _actionGroup;
    /**
     * Kept between attempts, so reopening the create dialog after a duplicate shows the name typed
     * before.
     */
    private static String _newGroupName;
    /**
     * Read when the user taps a group in showGenreGroupListDialog, not when that dialog is built.
     */
    private static String _genreNameToAdd;

    private Context _context;
    private String _okButtonText;




    /**
     * okButtonText labels the confirm button of the genre selection dialog.
     */
    public GenreGroupController(Context context, String okButtonText)
    {
        _context = context;
        _okButtonText = okButtonText;
    }


    public void createGroup(final OnCompletionListener onCompleted)
    {
        AlertDialog.Builder alert = DialogUtility.getDialogBuilder(_context);

        alert.setTitle("Create Genre Group");
        LayoutInflater factory = LayoutInflater.from(_context);
        final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);
        EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText(_newGroupName);
        input.setHint("Genre Group Name");

        alert.setMessage("Enter Genre Group name");

        alert.setView(textEntryView);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);
                // Surrounding spaces are trimmed, and a name that is empty after trimming closes
                // the dialog without any request.
                _newGroupName = input.getText().toString().trim();

                if (!TextUtils.isEmpty(_newGroupName)) {
                    LongTask<String, String, Long> task = new LongTask<String, String, Long>(_context, "Creating Genre Group...") {
                        @Override
                        protected Long DoWork(String... params) throws Throwable {
                            return WebApiGenreGroup.create(params[0]);
                        }

                        @Override
                        protected void Completed(Long result) {
                            try
                            {
                                // A result of 0 means the name is taken; confirming the notice
                                // reopens this dialog with the same name, and onCompleted runs
                                // only after a successful create.
                                if (result == 0) {
                                    AlertDialog dlg = DialogUtility.getDialogBuilder(_context).create();
                                    dlg.setTitle("Duplicate Group");
                                    dlg.setMessage(String.format("Genre Group [%s] already exists. Please use different name",_newGroupName));
                                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            createGroup(onCompleted);
                                        }
                                    });
                                    dlg.show();
                                }
                                else
                                {
                                    PopText.show(_context, String.format("Genre Group '%s' created.", _newGroupName), 0);
                                    onCompleted.onCompletion();
                                }
                            }
                            catch(Throwable ex) { Logger.Error.Write(ex); }
                        }
                    };

                    // The name is passed as the task argument and arrives as params[0] in DoWork.
                    task.Start(_newGroupName);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();
    }


    public void deleteGroup(final GenreGroup item, final OnCompletionListener onCompleted)
    {
        _actionGroup = item;
        AlertDialog dlg = DialogUtility.getDialogBuilder(_context).create();
        dlg.setTitle("Delete Genre Group");
        dlg.setMessage(String.format("Delete [%s] genre group? Are you sure?", item.Name));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The returned flag is not checked; onCompleted runs once the task completes, and
                // any exception it throws is swallowed.
                LongTask<String, String, Boolean> task = new LongTask<String, String, Boolean>(_context, "Deleting group...") {
                    @Override
                    protected Boolean DoWork(String... params) throws Throwable {
                        // Deletes the group the confirmation dialog was opened for.
                        return WebApiGenreGroup.delete(item.Id);
                    }

                    @Override
                    protected void Completed(Boolean result) {
                        try
                        {
                            onCompleted.onCompletion();
                        }
                        catch (Throwable ex) {}
                    }
                };
                task.Start();
                dialog.dismiss();
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlg.show();
    }


    public void editGenres(final GenreGroup genreGroup, final OnCompletionListener onComplete)
    {
        _actionGroup = genreGroup;

        LongTask<String, String, List<Genre>> task = new LongTask<String, String, List<Genre>>(_context, "Loading Genre List...") {
            @Override
            protected List<Genre> DoWork(String... params) throws Throwable {
                // Genres with an empty name are dropped, so dialog positions index this filtered
                // list rather than the full response.
                GenreResponse response = GenreService.GetList(OrderBy.OrderByEnum.ALPHABETICAL);
                List<Genre> genreList = new ArrayList<Genre>();
                for(Genre g : response.Value())
                {
                    if (!TextUtils.isEmpty(g.n))
                    {
                        genreList.add(g);
                    }
                }

                return genreList;
            }

            @Override
            protected void Completed(List<Genre> result) {
                showGenreListDialog(result, onComplete);
            }
        };

        task.Start();

    }

    private void showGenreListDialog(final List<Genre> genres, final OnCompletionListener onComplete)
    {
        _items = new String[genres.size()];
        // A local copy ties the save to this group even if another action replaces the static
        // field before the user confirms.
        final GenreGroup actionGroup = _actionGroup;
        // Details is split on a comma and a space, and a genre starts checked when its name
        // matches one part exactly. Example: Details "Rock, Jazz" with genres [Blues, Jazz, Rock]
        // checks positions 1 and 2 and seeds selectedItems with [1, 2].
        List<String> selectedGenres = Arrays.asList(_actionGroup.Details.split(", "));
        boolean[] currentlySelected = new boolean[genres.size()];
        final List<Integer> selectedItems = new ArrayList<Integer>();

        for(int i = 0; i < genres.size(); i++)
        {
            String name = genres.get(i).Name();
            currentlySelected[i] = selectedGenres.contains(name);
            if (currentlySelected[i])
            {
                selectedItems.add(i);
            }

            _items[i] = name;
        }


        AlertDialog dialog = new AlertDialog.Builder(_context)
                .setTitle("Select Genres")
                .setOnKeyListener(new DialogInterface.OnKeyListener(){
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        boolean handled = false;
                        // The media play/pause key is consumed on every event, and on any event
                        // other than a key-down it presses the save button, so a remote key can
                        // confirm the dialog.
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            handled = true;
                        }

                        return handled;
                    }})

                .setMultiChoiceItems(_items, currentlySelected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        // After the initially checked entries, selectedItems keeps the order of
                        // clicks, and ids are sent in that order; Integer.valueOf makes remove
                        // drop the matching value rather than the element at that position.
                        if (isChecked) {
                            selectedItems.add(indexSelected);
                        } else if (selectedItems.contains(indexSelected)) {
                            // Else, if the item is already in the array, remove it
                            selectedItems.remove(Integer.valueOf(indexSelected));
                        }
                    }
                })


                .setPositiveButton(_okButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The capacity argument only sizes the buffer. Each selected genre id is
                        // followed by a pipe, so ids 5 and 9 give "5|9|", and an empty selection
                        // sends an empty string.
                        StringBuilder sb = new StringBuilder(selectedItems.size());
                        for(Integer s : selectedItems)
                        {
                            sb.append(genres.get(s).GenreId());
                            sb.append("|");
                        }

                        LongTask<String, String, Long> saveTask = new LongTask<String, String, Long>(_context, "Saving Genre Group...") {
                            @Override
                            protected Long DoWork(String... params) throws Throwable {
                                // Saves under the group the dialog was opened for.
                                return WebApiGenreGroup.save(actionGroup.Id, actionGroup.Name, params[0]);
                            }

                            @Override
                            protected void Completed(Long result) {
                                try {
                                    // The save result is not inspected; the message and onComplete
                                    // follow any completed save, and exceptions from them are
                                    // swallowed.
                                    PopText.show(_context, String.format("Group '%s' saved.",actionGroup.Name), 0);
                                    onComplete.onCompletion();
                                }
                                catch (Throwable ex) {}
                            }
                        };
                        saveTask.Start(sb.toString());
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only clears the shared items array; onComplete is not called.
                        _items = null;
                    }
                })
                .create();

        dialog.show();
    }

    public void removeFromGroup(final GenreGroup fromGroup, final String genreName, final OnCompletionListener onCompleted)
    {
        LongTask<String, String, Boolean> task = new LongTask<String, String, Boolean>(_context, "Removing genre from group...") {
            @Override
            protected Boolean DoWork(String... params) throws Throwable {
                // The result flag is ignored; onCompleted runs once the task completes, and
                // exceptions it throws are logged.
                return WebApiGenreGroup.remove(fromGroup.Id, genreName);
            }

            @Override
            protected void Completed(Boolean result) {
                try
                {
                    onCompleted.onCompletion();
                }
                catch (Throwable ex) { Logger.Error.Write(ex); }
            }
        };

        task.Start();
    }


    private void addToGroup(final GenreGroup toGroup, final String genreName)
    {
        // Recorded before the request runs, so the group becomes the last used one whatever the
        // server answers.
        LastModifiedGenreGroup = toGroup;
        LongTask<String, String, String> task = new LongTask<String, String, String>(_context, "Adding genre to group...") {
            @Override
            protected String DoWork(String... params) throws Throwable {
                return WebApiGenreGroup.add(toGroup.Id, genreName);
            }

            @Override
            protected void Completed(String result) {
                try
                {
                    // Each known status string gets its own message. Any other value, including
                    // null, is shown after "Unknown Response:" with 1 passed to PopText.show
                    // instead of 0.
                    if ("OK".equals(result))
                    {
                        PopText.show(_context, String.format("Genre '%s' added to group '%s'", genreName, toGroup.Name), 0);
                    }
                    else if ("DUP".equals(result))
                    {
                        PopText.show(_context, String.format("Genre '%s' already in the group '%s'", genreName, toGroup.Name), 0);
                    }
                    else if ("NOTFOUND".equals(result))
                    {
                        PopText.show(_context, String.format("Genre '%s' does not exist", genreName), 0);
                    }
                    else if ("ERR".equals(result))
                    {
                        PopText.show(_context, "FAILED TO ADD GENRE", 0);
                    }
                    else
                    {
                        PopText.show(_context, "Unknown Response: " + result, 1);
                    }
                }
                catch (Throwable ex) { Logger.Error.Write(ex); }
            }
        };

        task.Start();
    }

    public void addGenreToGenreGroup(String genre)
    {
        _genreNameToAdd = genre;
        LongTask<String, String, GenreGroup[]> task = new LongTask<String, String, GenreGroup[]>(_context, "Loading Genre List...") {
            @Override
            protected GenreGroup[] DoWork(String... params) throws Throwable {
                return WebApiGenreGroup.getList(OrderBy.OrderByEnum.ALPHABETICAL, false);
            }

            @Override
            protected void Completed(final GenreGroup[] genreGroupList) {
                showGenreGroupListDialog(genreGroupList);
            }
        };

        task.Start();
    }

    public void addGenreToLastGroup(String genre)
    {
        _genreNameToAdd = genre;
        // Goes straight to addToGroup with LastModifiedGenreGroup, which stays null until an
        // earlier add sets it or a caller assigns it.
        addToGroup(LastModifiedGenreGroup, genre);
    }


    private void showGenreGroupListDialog(final GenreGroup[] genreGroupList)
    {
        // Names are filled in the array's order, so the tapped position indexes genreGroupList
        // directly.
        _items = new String[genreGroupList.length];
        for(int i = 0; i < genreGroupList.length; i++)
        {
            String name = genreGroupList[i].Name;
            _items[i] = name;
        }


        AlertDialog dialog = new AlertDialog.Builder(_context)
                .setTitle("Select Genre Group")
                .setItems(_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            GenreGroup groupToAddTo = genreGroupList[which];
                            // Uses the name stored by the most recent addGenreToGenreGroup at the
                            // moment of the tap; if this throws, the error is logged and nothing
                            // is added.
                            addToGroup(groupToAddTo, _genreNameToAdd);
                        }
                        catch(Throwable ex) { Logger.Error.Write(ex);}
                    }
                }).create();

        dialog.show();
    }



}
