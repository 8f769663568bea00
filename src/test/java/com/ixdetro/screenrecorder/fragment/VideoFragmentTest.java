/*
 * Exercises the videos tab end to end. Files written into RecorderService's save directory, with
 * chosen sizes and last-modified times, are listed, refreshed, opened, shared, renamed, clipped,
 * chosen and deleted through clicks on the RecyclerView rows and the fragment's buttons. setUp
 * makes AsyncTask background work run inline, clears FileProvider's static cache and builds a
 * fresh TestApp, so each test starts on the record tab. row() lays the list out before it looks up
 * a holder, and click() idles the main looper so that posted work finishes before the asserts.
 */
package com.ixdetro.screenrecorder.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    private TestApp app;
    private RecyclerView rv;
    private File a, b;

    @Before
    public void setUp() {
        // The background part of each AsyncTask runs at once on the calling thread; its result is
        // still posted to the main looper, which click() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches its roots statically; each test has its own external storage dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = new TestApp();
    }

    private File video(String name, int bytes, long time) {
        // Files go where the fragment reads from, the directory returned by
        // RecorderService.setSaveDirectory.
        File f = new File(TestApp.saveDir(), name);
        try {
            Files.write(f.toPath(), new byte[bytes]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        f.setLastModified(time);
        return f;
    }

    private void open() {
        // a is older than b, so in the newest-first list b is row 0 and a is row 1, which later
        // tests rely on.
        a = video("a.mp4", 10, 1_000_000_000L);
        b = video("b.mp4", 10, 2_000_000_000L);
        openTab();
    }

    private void openTab() {
        click(R.id.tab_video);
        rv = app.activity.findViewById(R.id.videos_rv);
    }

    private View row(int i, int id) {
        // A RecyclerView binds no holders until it is measured and laid out; without this step
        // findViewHolderForAdapterPosition would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    private boolean chosen(int i) {
        View box = row(i, R.id.img_click_video_choose);
        // A row counts as chosen only when its box is visible and shows the pressed check image,
        // so a visible but unchecked box is not chosen.
        return box.getVisibility() == View.VISIBLE
                && shadowOf(((ImageView) box).getDrawable()).getCreatedFromResId() == R.mipmap.btn_chk_pressed;
    }

    private void click(View v) {
        v.performClick();
        app.idle();
    }

    private void click(int id) {
        click(app.activity.findViewById(id));
    }

    private void confirmDelete() {
        // The delete confirmation is an AppCompat AlertDialog, and its positive button performs
        // the delete.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void listShowsNewestFirstWithDetails() {
        video("old.mp4", 2048, new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTimeInMillis());
        File recent = video("new.mp4", 1572864, new GregorianCalendar(2024, 2, 6, 9, 0, 1).getTimeInMillis());
        // The non-mp4 file must not become a row, which is why three files give two items.
        video("notes.txt", 10, 0);
        // Only the newer file gets a duration in its metadata; the older one falls back to 00:00.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(recent.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        openTab();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("new", text(0, R.id.text_video_filename));
        assertEquals("1.50MB", text(0, R.id.text_video_space));
        assertEquals("01:15", text(0, R.id.text_video_duration));
        assertEquals("高清", text(0, R.id.text_video_quality));
        assertEquals("old", text(1, R.id.text_video_filename));
        // 2048 bytes are under 1 MiB, so they are shown in KB.
        assertEquals("2.00KB", text(1, R.id.text_video_space));
        assertEquals("00:00", text(1, R.id.text_video_duration));
        assertEquals("2024.03.05", text(1, R.id.text_video_date));
        assertEquals("14:07:09", text(1, R.id.text_video_time));
    }

    @Test
    public void pullToRefreshPicksUpNewFile() {
        open();
        video("c.mp4", 10, 3_000_000_000L);
        // The quality label comes from the stored setting, not from the file, so changing the
        // setting before the refresh changes the new row's label.
        TestApp.app().getSharedPreferences("setting", 0).edit().putString("quality", "标清").commit();
        SwipeRefreshLayout srl = app.activity.findViewById(R.id.swipeRefresh);
        // The refresh listener is called directly, in the same way a pull gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        app.idle();
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("c", text(0, R.id.text_video_filename));
        assertEquals("标清", text(0, R.id.text_video_quality));
        // The spinner must stop once the refresh has finished.
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void refreshBeforeTheScanEndsListsEachVideoOnce() {
        // Scans are held in a paused executor, so the refresh starts while the tab's first scan is
        // still pending; running both must still list two videos, not four.
        PausedExecutorService scans = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(scans);
        open();
        SwipeRefreshLayout srl = app.activity.findViewById(R.id.swipeRefresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        scans.runAll();
        app.idle();
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void storageNotMountedHidesList() {
        // With storage unmounted, the list is hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openTab();
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void noVideoHidesListAndChooseDoesNothing() {
        openTab();
        assertEquals(View.GONE, rv.getVisibility());
        click(R.id.btn_choose_video);
        // The clock is moved past any delayed hide, to show that the bottom bar stays visible when
        // there is nothing to choose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, MainActivity.bottom.getVisibility());
    }

    @Test
    public void thumbnailOpensVideoThroughProvider() {
        open();
        click(row(1, R.id.img_video_thumbnail));
        Intent i = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The file is offered through the app's FileProvider authority with a read grant, not as a
        // file path.
        assertTrue(i.getDataString().startsWith("content://com.ixdetro.screenrecorder.provider/"));
        assertTrue(i.getDataString().endsWith("/a.mp4"));
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareStartsChooserWithStream() {
        open();
        click(row(0, R.id.img_video_click_share));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixdetro.screenrecorder.provider", uri.getAuthority());
        // Row 0 is b, the newer of the two files.
        assertTrue(uri.getPath().endsWith("/b.mp4"));
    }

    private void rename(String name) {
        click(row(1, R.id.img_video_click_rename));
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edit_rename)).setText(name);
        click(d.findViewById(R.id.text_click_rename_sure));
        // The dialog closes for an empty name as well as for a real one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renameRenamesFileOnDiskUnlessNameEmpty() {
        open();
        rename("");
        assertTrue(a.exists());
        // An empty name renames nothing, and the directory still holds its two files.
        assertEquals(2, TestApp.saveDir().list().length);
        rename("trip");
        assertFalse(a.exists());
        // The typed name gets .mp4 added on disk, and the old file is gone.
        assertTrue(new File(TestApp.saveDir(), "trip.mp4").exists());
    }

    @Test
    public void clipDialogClosesAndLinksToDownload() {
        open();
        click(row(0, R.id.img_video_click_cut));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.img_click_clip_cancel));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(row(0, R.id.img_video_click_cut));
        // The download link starts a VIEW intent for a web page and also closes the dialog.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_click_clip_download));
        Intent i = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://sj.qq.com/myapp/detail.htm?apkName=com.nova.shortvideo", i.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chooseButtonShowsCheckBoxesAndHidesBottomBar() {
        open();
        click(R.id.btn_choose_video);
        assertEquals(View.VISIBLE, row(0, R.id.img_click_video_choose).getVisibility());
        // The bottom bar hides only after a delay: it is still visible right after the click and
        // gone once 200 ms have passed, when the delete bar shows.
        assertEquals(View.VISIBLE, MainActivity.bottom.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, MainActivity.bottom.getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.pop_layout_delete).getVisibility());
        click(R.id.btn_choose_video);
        // Leaving choose mode makes the boxes INVISIBLE, not GONE, so they keep their space in the
        // row, and the bottom bar comes back at once.
        assertEquals(View.INVISIBLE, row(0, R.id.img_click_video_choose).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.bottom.getVisibility());
    }

    @Test
    public void longPressChoosesThatVideo() {
        open();
        // A finger held past the long-press timeout, then lifted.
        View card = row(1, R.id.card_videoItem);
        // Raw touch events are used instead of performLongClick, so the view's own long-press
        // timer must fire during the one-second idle.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        app.idle();
        assertTrue(chosen(1));
        assertFalse(chosen(0));
        // A long press also enters choose mode, so the other rows show their boxes unchosen.
        assertEquals(View.VISIBLE, row(0, R.id.img_click_video_choose).getVisibility());
    }

    @Test
    public void deleteRemovesChosenFileAfterConfirm() {
        open();
        click(R.id.btn_choose_video);
        // In choose mode, a tap on row 1's card chooses a.
        click(row(1, R.id.card_videoItem));
        click(R.id.text_click_delete);
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(a.exists());
        confirmDelete();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("b", text(0, R.id.text_video_filename));
    }

    @Test
    public void chooseAllThenDeleteAllRemovesEveryFile() {
        open();
        click(R.id.btn_choose_video);
        click(R.id.text_click_chooseall);
        assertTrue(chosen(0) && chosen(1));
        click(R.id.text_click_deleteall);
        confirmDelete();
        assertEquals(0, TestApp.saveDir().list().length);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void cancelChooseAllUnchoosesAllSoDeleteAsksNothing() {
        open();
        click(R.id.btn_choose_video);
        click(R.id.text_click_chooseall);
        click(R.id.text_click_cancel_chooseall);
        assertFalse(chosen(0) || chosen(1));
        click(R.id.text_click_deleteall);
        // With nothing chosen, delete-all shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteAfterDeleteAsksNothingWhenNothingChosen() {
        open();
        click(R.id.btn_choose_video);
        click(row(1, R.id.card_videoItem));
        click(R.id.text_click_delete);
        confirmDelete();
        click(R.id.btn_choose_video);
        click(R.id.text_click_delete);
        // After a delete nothing stays chosen, so a second delete opens no new dialog, and the
        // latest dialog is still the old one, already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
