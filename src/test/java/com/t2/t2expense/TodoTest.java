package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    @Test
    public void addsListsEditsAndDeletesATodoWithSpeechInput() throws Exception {
        AppTestSupport.firstLaunch("Ann");
        // A speech recogniser is installed, so the speech button is live.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // Registering a ResolveInfo for the recognise-speech action makes the package manager
        // report a matching activity, which the form needs before the speech button starts
        // anything.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

        // setup() runs create, start and resume, so the list has loaded once; the controller is
        // kept so the list can be paused and resumed after the add.
        ActivityController<TodoListActivity> controller = Robolectric.buildActivity(TodoListActivity.class).setup();
        TodoListActivity list = controller.get();
        list.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        AddTodoActivity form = AppTestSupport.start(AddTodoActivity.class, add);

        // Saving with nothing typed must not write a row: a toast asks for content and the count
        // stays at 0.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(form.getString(R.string.required_content), ShadowToast.getTextOfLatestToast());
        assertEquals("0", AppTestSupport.rows("select count(*) from todo").get(0).get(0));

        // Speech goes to the content when it has focus, after what is typed.
        EditText content = (EditText) form.findViewById(R.id.txtContent);
        // The trailing space matters: the recognised text is appended straight after it, giving
        // "...corner shop before noon".
        content.setText("Buy milk, bread, eggs and butter at the corner shop ");
        content.requestFocus();
        form.findViewById(R.id.btnSpeech).performClick();
        Intent speech = shadowOf(form).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("before noon", "before moon")));
        // Delivers the fake recogniser reply for the started speech Intent; of the two candidates
        // only the first, "before noon", may end up in the content.
        shadowOf(form).receiveResult(speech, Activity.RESULT_OK, said);
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(form.isFinishing());
        // The empty title takes the first 50 characters of the content.
        assertEquals(Arrays.asList("Buy milk, bread, eggs and butter at the corner sho",
                "Buy milk, bread, eggs and butter at the corner shop before noon", "1"),
                AppTestSupport.rows("select title, content, status from todo").get(0));

        // Pausing and resuming makes the list reload from the database, which is how the new row
        // appears without restarting the screen.
        controller.pause().resume();
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        assertEquals("Buy milk, bread, eggs and butter at the corner sho",
                ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.txtTitle)).getText().toString());

        // Clicking position 0 starts the edit form for that row; the same Intent is used again
        // below to open a second editor for the delete.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        EditTodoActivity editor = AppTestSupport.start(EditTodoActivity.class, edit);
        ((EditText) editor.findViewById(R.id.txtTitle)).setText("Shopping");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Shopping", AppTestSupport.rows("select title from todo").get(0).get(0));

        editor = AppTestSupport.start(EditTodoActivity.class, edit);
        editor.findViewById(R.id.btnDelete).performClick();
        // The delete button only shows a confirm dialog; the looper is idled so the dialog exists
        // before its positive button is pressed, and again so the delete has run before the count
        // is read.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0", AppTestSupport.rows("select count(*) from todo").get(0).get(0));
    }
}
