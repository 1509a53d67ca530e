/*
 * Drives ZActivity through Robolectric with made-up touch, key and soft-input events. It checks
 * the strings that NativeSide.calls() records for each call that reaches the native input sink.
 * Each test builds a fresh activity in start(), notes the size of the call list, acts, and then
 * compares only the calls added after that point, so calls made during setup never enter the
 * expected lists. The touch tests check how Android pointer ids become per-device sink ids. The
 * key tests check that the sink's answer is what the activity returns. The text-entry tests open
 * the dialog through showSIP and check the text and result code reported when it closes.
 */
package com.sonyericsson.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Touch, keys and text entry reach the input sink that the native side hands in. */
@RunWith(RobolectricTestRunner.class)
public class ZActivityInputTest
{
    /**
     * Passed as the event source for touchpad events; the expected strings show these land on
     * device=1, while SOURCE_TOUCHSCREEN lands on device=0.
     */
    private static final int TOUCHPAD = 0x100008;

    private ZActivity activity;
    /**
     * Holds what NativeSide.instance() returns after setup; every expected call string puts it
     * straight after the call name.
     */
    private String i;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(ZActivity.class).setup().get();
        i = NativeSide.instance();
    }

    /** An event whose pointers are given as id, x, y triples. */
    private static MotionEvent event(int action, int source, int... pointers)
    {
        // Values left over after the last full triple are dropped by the integer division, so 7
        // values give 2 pointers.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++)
        {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = pointers[3 * p];
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = pointers[3 * p + 1];
            coords[p].y = pointers[3 * p + 2];
            // A fixed size, so every expected string can end in size=0.50.
            coords[p].size = 0.5f;
        }
        // Both times, the meta and button state, the device id and the flags are zero, so only the
        // action, the pointers and the source vary between events.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    private static int pointer(int action, int index)
    {
        // Puts the pointer index into the action's index bits, so pointer(ACTION_POINTER_DOWN, 1)
        // says the second pointer in the event went down.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private List<String> touches(int from)
    {
        // The list grows across the test; a view taken from a size noted earlier holds only the
        // calls made since.
        List<String> calls = NativeSide.calls();
        return calls.subList(from, calls.size());
    }

    @Test
    public void touchReachesTheInputSink()
    {
        int from = NativeSide.calls().size();
        int screen = InputDevice.SOURCE_TOUCHSCREEN;

        assertTrue(activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, screen, 0, 10, 20)));
        assertTrue(activity.onTouchEvent(event(MotionEvent.ACTION_MOVE, screen, 0, 15, 25)));
        assertTrue(activity.onTouchEvent(event(MotionEvent.ACTION_UP, screen, 0, 16, 26)));

        // Android id 0 becomes sink id 0 on device 0, and only the up carries cancel=0.
        assertEquals(List.of("onTouchDown" + i + " device=0 id=0 x=10 y=20 size=0.50",
                "onTouchMove" + i + " device=0 id=0 x=15 y=25 size=0.50",
                "onTouchUp" + i + " device=0 id=0 x=16 y=26 size=0.50 cancel=0"), touches(from));
    }

    @Test
    public void touchIdsAreReusedAfterReleaseAndKeptPerDevice()
    {
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, screen, 5, 1, 1));
        activity.onTouchEvent(event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 5, 1, 1, 7, 2, 2));
        activity.onTouchEvent(event(pointer(MotionEvent.ACTION_POINTER_UP, 0), screen, 5, 1, 1, 7, 2, 2));
        // By this point pointers 5 and 7 held sink ids 0 and 1 on the touchscreen, and lifting
        // pointer 5 freed id 0.
        int from = NativeSide.calls().size();

        // Pointer 9 takes the freed id 0 rather than a new id 2, which gives the first expected
        // line.
        activity.onTouchEvent(event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 7, 2, 2, 9, 3, 3));
        // The touchpad's device starts its own ids at 0 even though the touchscreen already uses
        // 0, and Android id 5 is used here without clashing with the released screen pointer.
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, TOUCHPAD, 5, 4, 4));
        // The touchpad listener also consumes the event, and its second pointer gets id 1 on
        // device 1.
        assertTrue(activity.mTouchpadListener.onTouch(NativeSide.contentView(activity),
                event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), TOUCHPAD, 5, 4, 4, 6, 8, 8)));
        // The move reports each live pointer under its own sink id: Android 7 keeps id 1 and
        // Android 9 keeps id 0.
        activity.onTouchEvent(event(MotionEvent.ACTION_MOVE, screen, 7, 12, 12, 9, 13, 13));

        assertEquals(List.of("onTouchDown" + i + " device=0 id=0 x=3 y=3 size=0.50",
                "onTouchDown" + i + " device=1 id=0 x=4 y=4 size=0.50",
                "onTouchDown" + i + " device=1 id=1 x=8 y=8 size=0.50",
                "onTouchMove" + i + " device=0 id=1 x=12 y=12 size=0.50",
                "onTouchMove" + i + " device=0 id=0 x=13 y=13 size=0.50"), touches(from));
    }

    @Test
    public void cancelReleasesEveryPointerAtItsOwnPosition()
    {
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, screen, 0, 10, 20));
        activity.onTouchEvent(event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 0, 10, 20, 1, 30, 40));
        int from = NativeSide.calls().size();

        // The cancel lifts both pointers with cancel=1, at the positions in the cancel event
        // itself rather than the ones last reported.
        activity.onTouchEvent(event(MotionEvent.ACTION_CANCEL, screen, 0, 11, 21, 1, 31, 41));
        // Android id 1 now gets sink id 0, which shows that the cancel freed every id.
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, screen, 1, 50, 60));

        assertEquals(List.of("onTouchUp" + i + " device=0 id=0 x=11 y=21 size=0.50 cancel=1",
                "onTouchUp" + i + " device=0 id=1 x=31 y=41 size=0.50 cancel=1",
                "onTouchDown" + i + " device=0 id=0 x=50 y=60 size=0.50"), touches(from));
    }

    @Test
    public void keysReachTheInputSinkAndItsAnswerIsReturned()
    {
        // Alt held down and scan code 30 show up in the recorded call as alt=1 and scan=30; key=29
        // is the value of KEYCODE_A.
        KeyEvent altA = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_ALT_ON, 0, 30, 0);
        // The canceled flag is reported as canceled=1 on the key up.
        KeyEvent canceled = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30, KeyEvent.FLAG_CANCELED);
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, altA));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, canceled));
        // The volume key still reaches the sink, as the last onButtonDown shows, but the sink
        // answers false and the activity passes that false back.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));
        activity.onBackPressed();

        assertTrue(NativeSide.calls().contains("onButtonDown" + i + " key=29 scan=30 alt=1"));
        assertEquals("onButtonDown" + i + " key=25 scan=0 alt=0", NativeSide.last("onButtonDown"));
        assertEquals("onButtonUp" + i + " key=29 scan=30 canceled=1 alt=0", NativeSide.last("onButtonUp"));
        // Back does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eventsAndKeysAreNotConsumedWithoutAnInputSink()
    {
        // Without a sink, each handler returns false and no call is recorded.
        activity.setActivityInput(null);
        int from = NativeSide.calls().size();

        assertFalse(activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, 1, 1)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(touches(from).isEmpty());
    }

    private EditText showSIP(int flags, String hint)
    {
        activity.showSIP(flags, hint);
        // Idles the main looper so anything showSIP posted has run before the latest dialog and
        // its focused field are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's focused view is the text field that the flags and the hint shape.
        return (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
    }

    @Test
    public void textEntryReportsTheTypedText()
    {
        assertFalse(activity.isSIPActive());
        EditText field = showSIP(1, "Name");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.isSIPActive());
        assertEquals("Name", field.getHint().toString());
        field.setText("hello");

        // Closing reports the field's text with code=1.
        activity.closeSIP();

        assertEquals("onTextInput" + i + " text=hello code=1", NativeSide.last("onTextInput"));
        assertFalse(activity.isSIPActive());
        assertFalse(dialog.isShowing());
        int reported = NativeSide.calls().size();
        // A second close, with nothing shown, reports nothing more.
        activity.closeSIP();
        assertEquals(reported, NativeSide.calls().size());

        showSIP(1, "").setText("dropped");
        // Cancelling reports an empty text with code=2, dropping whatever was typed.
        activity.cancelSIP();
        assertEquals("onTextInput" + i + " text= code=2", NativeSide.last("onTextInput"));
    }

    @Test
    public void sipFlagsShapeTheField()
    {
        // The flags 2|4 together give a number field with a password transformation; 1 gives
        // single-line plain text, and 8 sets the multi-line flag.
        EditText numericPassword = showSIP(2 | 4, "");
        assertEquals(InputType.TYPE_CLASS_NUMBER, numericPassword.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(numericPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        EditText plain = showSIP(1, "");
        assertEquals(InputType.TYPE_CLASS_TEXT, plain.getInputType() & InputType.TYPE_MASK_CLASS);
        assertFalse(plain.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(0, plain.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText multiLine = showSIP(8, "");
        assertTrue((multiLine.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
    }

    @Test
    public void editorActionCommitsAndBackCancels()
    {
        EditText field = showSIP(1, "");
        field.setText("done");
        KeyEvent action = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0,
                KeyEvent.FLAG_EDITOR_ACTION);
        // Enter marked as an editor action is consumed on both down and up, and commits like
        // closeSIP, reporting the text with code=1.
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_ENTER, action));
        assertTrue(field.onKeyUp(KeyEvent.KEYCODE_ENTER, action));
        assertEquals("onTextInput" + i + " text=done code=1", NativeSide.last("onTextInput"));

        field = showSIP(1, "");
        field.setText("gone");
        // Back inside the field cancels like cancelSIP: empty text, code=2 and the text entry
        // closed.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(field.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals("onTextInput" + i + " text= code=2", NativeSide.last("onTextInput"));
        assertFalse(activity.isSIPActive());
    }
}
