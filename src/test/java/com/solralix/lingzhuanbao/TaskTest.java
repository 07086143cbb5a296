/*
 * Exercises the tasks tab of HomeActivity, the TaskDetailFragment each row opens inside
 * StubActivity, and the services behind app and trial tasks. openTasks logs in, clicks the second
 * tab and stores the ListView in the list field, which row, waitText and the tests then read. row
 * builds a fresh view from the adapter on each call, so it always reflects the adapter's current
 * data. Waits go through until, which advances the looper 100 ms before each check so that posted
 * work keeps running. The tests click rows and detail buttons, launch whatever intent was started,
 * and check notices, toasts and rows as the server's answers change them.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.lingzhuanbao.entity.UploadFile;
import com.solralix.lingzhuanbao.fragment.TaskDetailFragment;
import com.solralix.lingzhuanbao.fragment.TaskListFragment;
import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.lingzhuanbao.service.MonitorService;
import com.solralix.util.Imagepager.ImagePagerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tasks tab, the task detail and the trial monitor. Rows: 0 header, 1 new-user, 2 sign-in, 3 invite, 5.. app tasks. */
public class TaskTest extends AppTestBase {

    /**
     * Set only by openTasks, so every test calls openTasks before any row helper.
     */
    private ListView list;

    @Before
    public void sdCard() {
        // Storage is reported as mounted before each test, so storage-state checks in the screens
        // pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void until(Callable<Boolean> condition) {
        assertTrue(waitFor(() -> {
            // Advancing before each check lets delayed main-looper work run between polls. The
            // whole wait gives up after 10 s.
            advance(100);
            return condition.call();
        }, 10000));
    }

    /** Logs in, opens the tasks tab of HomeActivity and waits for its list. */
    private void openTasks(String mobile) {
        login(mobile);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.tab2).performClick();
        until(() -> (list = home.findViewById(R.id.task_list)).getAdapter().getCount() > 0);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row every time, so the result never
        // reuses a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private void waitText(int position, int id, String want) {
        until(() -> text(row(position), id).equals(want));
    }

    /** Taps a task row and opens the screen it asks for. */
    private StubActivity openDetail(int position) {
        row(position).performClick();
        // Clicking only records the started intent; the test launches that intent itself to get
        // the detail screen.
        return launch(StubActivity.class, nextStarted());
    }

    private static Intent waitStarted() {
        Intent[] started = new Intent[1];
        // The intent is polled for because it is started by work still running, rather than read
        // once.
        until(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String notice() { // of the app's own continue / reward dialog
        // Reads the notice text view inside the latest dialog's decor view, because that dialog
        // uses its own layout.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.complete_notice);
    }

    /** Taps start; the start is answered, the apk downloaded and the installer opened. */
    private static Intent download(StubActivity d) {
        d.findViewById(R.id.tv_start).performClick();
        Intent installer = waitStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data path names the downloaded file, which must exist with content by
        // this point.
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        return installer;
    }

    private static void menu(StubActivity d, int item) {
        d.findViewById(R.id.task_detail_more).performClick();
        // The menu opens as a popup window, and the item is clicked inside the latest popup's
        // content view.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void tasksTabShowsGroupsAndOpensDetail() {
        openTasks("13906000001");
        TextView count = row(0).findViewById(R.id.tv_list_countpct);
        assertEquals("新手任务", text(row(0), R.id.tv_list_tittle));
        assertEquals("3个任务,共奖励: 3.1", count.getText().toString());
        Spanned s = (Spanned) count.getText();
        // The count text is Spanned. Its first colour span is pure red and must cover exactly the
        // amount, 3.1.
        ForegroundColorSpan red = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffff0000, red.getForegroundColor());
        assertEquals("3.1", s.subSequence(s.getSpanStart(red), s.getSpanEnd(red)).toString());
        View sign = row(2), app = row(5);
        assertEquals("每天签到领0.1元", text(sign, R.id.tv_item_time));
        // Sign-in rows hide the allowance line that app rows fill.
        assertEquals(View.GONE, sign.findViewById(R.id.tv_item_allowance).getVisibility());
        assertEquals("下载安装即可", text(app, R.id.tv_item_allowance));
        assertEquals("预计花费3分钟", text(app, R.id.tv_item_time));
        assertEquals(View.VISIBLE, app.findViewById(R.id.tv_offical).getVisibility());
        TextView price = app.findViewById(R.id.tv_item_degree);
        assertEquals("+1", price.getText().toString());
        assertEquals(app.getResources().getColor(R.color.app_theme_red), price.getCurrentTextColor());
        app.performClick();
        Intent detail = nextStarted();
        assertEquals(TaskDetailFragment.class, detail.getSerializableExtra("fragment"));
        // Row 5 carries the task with id 4, so row positions and task ids are not the same
        // numbers.
        assertEquals(4, ((TaskInfo) detail.getBundleExtra("bundle").getSerializable("task")).getId());
        assertEquals("安装 快读小说", text(launch(StubActivity.class, detail), R.id.tv_task_name));
    }

    @Test
    public void clickRulesSubmitAtOnceAndBroadcastsReload() throws Exception {
        openTasks("13906000002");
        row(1).performClick(); // new-user reward: submitted at once, then the list reloads
        until(() -> row(1).findViewById(R.id.iv_task_icon_disc).getVisibility() == View.VISIBLE);
        // The header drops from 3 tasks worth 3.1 to 2 tasks worth 2.1, so the new-user reward
        // just submitted was worth 1.0.
        assertEquals("2个任务,共奖励: 2.1", text(row(0), R.id.tv_list_countpct));
        row(1).performClick();
        assertEquals("任务已完成", alert());
        row(2).performClick(); // sign-in
        waitText(2, R.id.tv_item_time, "今日已签到");
        row(2).performClick();
        assertEquals("今日已签到", ShadowToast.getTextOfLatestToast());
        row(9).performClick(); // no stock left
        assertEquals("任务已抢光", alert());
        row(15).performClick(); // a type this version does not know
        assertEquals("暂不支持此任务，请更新版本", ShadowToast.getTextOfLatestToast());
        // Task 3 is started and submitted on the server directly, without touching the screen.
        // Only the broadcast below makes the list fetch again.
        call("/v/task/start.json", "taskid=3");
        call("/v/task/submit.json", "taskid=3");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app());
        lbm.sendBroadcast(new Intent(TaskListFragment.ACTION_UPDATE_TASKS_DATA));
        // With that task done too, the header counts no tasks left.
        waitText(0, R.id.tv_list_countpct, "0个任务,共奖励: 0");
        row(3).performClick();
        assertEquals("邀请人数已达上限60%", alert());
        // Starts above any row count the list reaches here, so after the clear it holds the
        // smallest count seen.
        int[] least = {99};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                least[0] = Math.min(least[0], list.getAdapter().getCount());
            }
        });
        lbm.sendBroadcast(new Intent(TaskListFragment.ACTION_CLEAR_TASKS_DATA)); // emptied, then reloaded
        waitText(3, R.id.tv_item_name, "邀请好友");
        // A smallest count of 0 proves the list was emptied before it reloaded.
        assertEquals(0, least[0]);
    }

    @Test
    public void appTaskDownloadsInstallsStartsAndSubmits() throws Exception {
        openTasks("13906000003");
        StubActivity d = openDetail(5);
        assertEquals("下载安装", text(d, R.id.task_detail_type_name));
        assertEquals("1", text(d, R.id.tv_task_degree));
        assertEquals("大小: 12.5MB", text(d, R.id.tv_app_size));
        assertEquals("库存: 50个", text(d, R.id.tv_task_store));
        // The screenshot container shows two views.
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.ll_taskscreen)).getChildCount());
        d.findViewById(R.id.ll_taskscreen).performClick();
        // Tapping the screenshots opens the pager with every screenshot URL; index 1 is the second
        // picture.
        assertEquals("http://static.cdn.example/img/shot-4-2.jpg", nextStarted().getStringArrayListExtra("image_urls").get(1));
        assertTrue(download(d).getData().getPath().endsWith("/com.example.reader.apk"));
        // Both the bar and the label reach 100 once the download has finished.
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.download_process)).getProgress());
        assertEquals("下载中 100%", text(d, R.id.textview_progress));
        // The download also starts MonitorService with the task as its taskInfo extra.
        Intent monitor = shadowOf(app()).getNextStartedService(); // MonitorService, with the task
        assertEquals(4, ((TaskInfo) monitor.getSerializableExtra("taskInfo")).getId());
        // the user installs the package: its launcher activity is then found
        ComponentName main = new ComponentName("com.example.reader", "com.example.reader.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its filter are needed: without the filter the package has no
        // launch intent to start.
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(main, launcher);
        d.findViewById(R.id.tv_start_app).performClick();
        assertEquals(main, nextStarted().getComponent());
        d.findViewById(R.id.tv_examine).performClick();
        until(() -> notice().equals("任务完成,共获得1奖励"));
        waitText(4, R.id.tv_list_countpct, "4个任务,共奖励: 5.3");
        // The finished marker on the row shows that the list reloaded after the submit.
        assertEquals(View.VISIBLE, row(5).findViewById(R.id.iv_task_icon_disc).getVisibility());
    }

    @Test
    public void failedOrLeftDownloadGivesTheScreenBack() throws Exception {
        openTasks("13906000008");
        row(5).performClick();
        Intent open = nextStarted();
        // The test relies on the launched screen using this same TaskInfo object, so the appUrl
        // changed below is the one its next download uses.
        TaskInfo task = (TaskInfo) open.getBundleExtra("bundle").getSerializable("task");
        StubActivity d = launch(StubActivity.class, open);
        File apk = new File(download(d).getData().getPath());
        // With the apk gone, the start button's prompt is answered yes below, so the app is
        // downloaded again.
        assertTrue(apk.delete());
        java.lang.reflect.Field url = TaskInfo.class.getDeclaredField("appUrl");
        // Reflection writes the private appUrl field directly.
        url.setAccessible(true);
        String apkUrl = task.getAppUrl();
        url.set(task, "http://static.cdn.example/apk/gone"); // not there: the download fails
        d.findViewById(R.id.tv_start_app).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> notice().equals("下载失败，请稍后再试！"));
        // After the failure, the progress area is hidden and the start button is back.
        assertFalse(d.findViewById(R.id.rl_process).isShown());
        assertTrue(d.findViewById(R.id.tv_start_app).isShown());
        // The real URL is restored so that the next download succeeds.
        url.set(task, apkUrl);
        d.findViewById(R.id.tv_start_app).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls in real time, up to 100 × 50 ms = 5 s, until the apk has bytes, then waits 300 ms
        // more. The clock is not advanced, so the download's completion is still waiting on the
        // main looper.
        for (int i = 0; i < 100 && apk.length() == 0; i++)
            Thread.sleep(50);
        Thread.sleep(300);
        // the user leaves before the screen hears that the apk came in
        d.getSupportFragmentManager().beginTransaction().remove(d.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        advance(100);
        // Advancing then lets the completion run; with the fragment gone, no installer is started.
        assertEquals(null, nextStarted());
    }

    @Test
    public void failedUploadsReachTheCallback() throws Exception {
        File shot = File.createTempFile("shot", ".png");
        // Any bytes will do, since the upload never gets a usable answer in either case.
        Files.write(shot.toPath(), "picture".getBytes());
        // no server on the port; a reply whose status is not 200
        for (String url : new String[] {"http://upload.cdn.example:1/save.json", "http://api.app.example/v/user/home.json"}) {
            UploadFile file = new UploadFile();
            file.setPath(shot.getPath());
            file.setUploadUrl(url);
            int[] called = {0};
            // call runs on this thread, so the status and the callback count are set by the time
            // it returns.
            new UploadCallable(file, f -> called[0]++).call();
            // Joining the status and the call count lets one assertion check both, with the URL as
            // the message naming the failing case; the expected value is UPLOAD_ONE_ERR followed
            // by /1.
            assertEquals(url, UploadCallable.UPLOAD_ONE_ERR + "/1", file.getStatus() + "/" + called[0]);
        }
    }

    @Test
    public void webScreenshotTaskOpensTheSiteAndUploadsItsShot() throws Exception {
        openTasks("13906000004");
        StubActivity d = openDetail(13);
        assertEquals("网站账号注册", text(d, R.id.task_detail_type_name));
        assertEquals("上传截图", text(d, R.id.tv_examine));
        // The help-image container holds two images, and clicking it opens the pager with both
        // URLs.
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.ll_helpImages)).getChildCount());
        d.findViewById(R.id.ll_helpImages).performClick();
        Intent pager = nextStarted();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(2, pager.getStringArrayListExtra("image_urls").size());
        d.findViewById(R.id.tv_start_app).performClick(); // 启动任务: started, then the site opens
        Intent site = waitStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The view intent's data is the task's site address carrying its id.
        assertEquals("http://www.app.example/reg?id=11", site.getDataString());
        d.findViewById(R.id.tv_examine).performClick();
        File note = new File(d.getFilesDir(), "shot.txt"); // neither jpg nor png: warned, not uploaded
        Files.write(note.toPath(), "text".getBytes());
        // The pick result is delivered straight to the activity with the file's URI, as if the
        // user had chosen that file.
        shadowOf(d).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        // Gives the upload 2 s and expects no success notice, because the text file is refused.
        assertFalse(waitFor(() -> notice().startsWith("任务完成"), 2000));
        assertEquals("只支持jpg和png格式的图片", notice());
        d.findViewById(R.id.tv_examine).performClick();
        Intent pick = nextStarted();
        // The second tap sends a content picker for any image type.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File shot = new File(d.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), "picture".getBytes());
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // the server takes the submit only with the key it gave the uploaded file
        until(() -> notice().equals("任务完成,共获得0.8奖励"));
    }

    @Test
    public void startAnswersAndMenuLeadWhereTheCodeSays() throws Exception {
        openTasks("13906000005");
        StubActivity d = openDetail(7);
        call("/v/task/start.json", "taskid=6"); // started on another device: 413 starts the app
        d.findViewById(R.id.tv_start).performClick();
        // until keeps advancing the looper while the start reply arrives and its dialog opens.
        until(() -> alert().equals("应用未安装，是否下载？"));
        call("/v/task/submit.json", "taskid=6"); // finished meanwhile: 403
        d.findViewById(R.id.tv_start).performClick();
        until(() -> alert().equals("任务已结束"));
        menu(d, R.id.task_detail_menu_feedback);
        Intent web = nextStarted();
        assertEquals(WebFragment.class, web.getSerializableExtra("fragment"));
        String url = web.getBundleExtra("bundle").getString(WebFragment.GOTOURL);
        // The feedback page URL must carry the task id, 6.
        assertTrue(url, url.startsWith("http://www.app.example/user/feedback?") && url.contains("taskId=6"));
        menu(d, R.id.task_detail_menu_cancel); // not started here: just closes
        assertTrue(d.isFinishing());
    }

    @Test
    public void adTasksPayAtTheEndAndEarlyLeaveCancels() {
        openTasks("13906000006");
        StubActivity d = openDetail(12);
        // Counts list reloads, since onChanged runs each time the adapter reports new data.
        int[] reloads = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        d.findViewById(R.id.tv_start).performClick();
        Intent ad = waitStarted();
        assertEquals(AdvertiseActivity.class.getName(), ad.getComponent().getClassName());
        // the row shares the detail's TaskInfo, so the start's own reload is awaited before the leave
        until(() -> reloads[0] > 0);
        // While the task is started, the row shows its in-progress text instead of the price.
        waitText(12, R.id.tv_item_degree, "进行中");
        launch(AdvertiseActivity.class, ad).onBackPressed(); // early leave gives the task up
        until(d::isFinishing);
        // After the leave, the row is back to its price, +0.3.
        waitText(12, R.id.tv_item_degree, "+0.3");
        StubActivity again = openDetail(12);
        again.findViewById(R.id.tv_start).performClick();
        AdvertiseActivity a = launch(AdvertiseActivity.class, waitStarted());
        // 61 s of looper time passes the ad's timed end. That finishes the ad and submits the
        // task, while the detail screen stays open.
        advance(61000); // the end is reached: the task is submitted
        assertTrue(a.isFinishing());
        assertFalse(again.isFinishing());
        until(() -> row(12).findViewById(R.id.iv_task_icon_disc).getVisibility() == View.VISIBLE);
        openDetail(11).findViewById(R.id.tv_start).performClick(); // type 12 opens the ad with no start
        launch(AdvertiseActivity.class, waitStarted());
        advance(61000);
        until(() -> row(11).findViewById(R.id.iv_task_icon_disc).getVisibility() == View.VISIBLE);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The home total is the sum of the two ad rewards, 0.3 from row 12 and the rest from row
        // 11, making 0.50 in all.
        until(() -> text(home, R.id.home_totalAmount).equals("0.50"));
    }

    @Test
    public void trialMonitorRunsUntilCancelled() throws Exception {
        openTasks("13906000007");
        StubActivity d = openDetail(6);
        download(d);
        // The download only records the service start; the test builds the monitor below from that
        // recorded intent.
        Intent service = shadowOf(app()).getNextStartedService();
        d.findViewById(R.id.tv_examine).performClick(); // before the trial time
        assertEquals("试用时间不够，请继续试用后再提交", notice());
        // Created and started with the recorded intent, so it posts its foreground notification.
        // The title names the task and the text gives the 180 s trial time.
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class, service).create().startCommand(0, 1);
        MonitorService m = monitor.get();
        Notification n = shadowOf(m).getLastForegroundNotification();
        assertEquals("试用中[试用 天气通]", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("试用时间:180秒", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        menu(d, R.id.task_detail_menu_cancel);
        assertEquals("确定放弃此任务吗？", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(d::isFinishing);
        // Cancelling stops the monitor service that the download started.
        assertEquals(service.getComponent(), shadowOf(app()).getNextStoppedService().getComponent());
        // The row drops the started state and shows its price again.
        waitText(6, R.id.tv_item_degree, "+1.5");
        // stopped, the service ends its monitor thread
        monitor.destroy();
        // Looks through all live threads for one whose class name ends in
        // MonitorService$MonitorThread, waiting up to 3 s for it to end.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("MonitorService$MonitorThread")), 3000));
    }
}
