package com.pelvera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.pelvera.android.framework.R;
import com.pelvera.interfaces.IXoneView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the program under Robolectric, where Android's activity manager
 * would be: it launches the launcher activity of the manifest, launches what the program starts,
 * pauses and resumes, destroys what finishes and hands results back; it lets the main looper and
 * the program's async tasks run until the screen settles; it reads the front screen (activity
 * or dialog), performs a user's tap or typing on it and draws it into a PNG. Everything else is
 * the program's own code.
 */
final class ProgramHost {

    private static final long SETTLE_TIMEOUT_MS = 60_000;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int nRequestCode;
        final Entry caller;

        Entry(ActivityController<? extends Activity> controller, int nRequestCode, Entry caller) {
            this.controller = controller;
            this.nRequestCode = nRequestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Runs the program's AsyncTasks on real threads and counts those still running; its serial
     * lane runs one task at a time.
     */
    private static final class TrackingExecutor implements java.util.concurrent.Executor {
        final AtomicInteger nRunning = new AtomicInteger();
        final ExecutorService pool = Executors.newCachedThreadPool();
        final ExecutorService lane = Executors.newSingleThreadExecutor();
        final java.util.concurrent.Executor serial = command -> execute(command, lane);

        @Override
        public void execute(Runnable command) {
            execute(command, pool);
        }

        private void execute(Runnable command, ExecutorService threads) {
            nRunning.incrementAndGet();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    nRunning.decrementAndGet();
                }
            });
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final TrackingExecutor executor = new TrackingExecutor();
    /** Simple names of the activities launched, in order. */
    final List<String> launched = new ArrayList<>();
    /** Intents the program started that no activity of the app answers. */
    final List<Intent> outside = new ArrayList<>();

    ProgramHost() {
        ShadowTrackedAsyncTask.pool = executor;
        ShadowTrackedAsyncTask.serial = executor.serial;
        addMergedAssets();
    }

    /**
     * Robolectric reads the app's assets from its resources APK only. When the build left them out
     * of it, the folder the build names for them (android_merged_assets in test_config.properties)
     * is packed as an assets APK and added to the app's assets, as installing the app would.
     */
    private static void addMergedAssets() {
        try (InputStream config = ProgramHost.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            if (config == null)
                return;
            Properties properties = new Properties();
            properties.load(config);
            String sAssets = properties.getProperty("android_merged_assets");
            File assetsDir = sAssets == null ? null : new File(sAssets.trim());
            if (assetsDir == null || !assetsDir.isDirectory())
                return;
            String[] shipped = assetsDir.list();
            AssetManager assets = app().getAssets();
            if (shipped == null || shipped.length == 0 || Arrays.asList(assets.list("")).contains(shipped[0]))
                return;
            File apk = File.createTempFile("assets", ".apk");
            apk.deleteOnExit();
            Path base = assetsDir.toPath();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                 Stream<Path> paths = Files.walk(base)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    if (Files.isDirectory(path))
                        continue;
                    zip.putNextEntry(new ZipEntry("assets/" + base.relativize(path).toString().replace('\\', '/')));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot add the app's assets", e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A self-signed certificate of the test: installed apps are signed, and plugin loading checks the app's own signature. */
    private static final String CERTIFICATE = "MIIBdDCCARmgAwIBAgIUHm90nZMHmajUKSE6liaswmfqcOowCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEZGVtbzAeFw0yNjEyMTcwNjUyMjFaFw0zNjEyMTQwNjUyMjFaMA8xDTALBgNVBAMMBGRlbW8wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARlxijaZe5LemKEZFUihVgT3etb8AScGcRV3nfWyO7C3GS1b5pd2Lm8nZeoOUwkdOX7bEaR0E2H9jO4saj4TrN2o1MwUTAdBgNVHQ4EFgQU9p8ffyI+WOnr2QUR9Z2ZoxB4XX4wHwYDVR0jBBgwFoAU9p8ffyI+WOnr2QUR9Z2ZoxB4XX4wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAkod9SsT/DEizHMHVzWFJspg4XrVXnlw5KwdXvj8/FO0CIQCF1nhWTmaxRPNSKad5uickU8Dc3wXL1NqOeAtz2Tlnow==";

    /** Signs the installed app with the test's certificate. */
    static void signApp() {
        PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        installed.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(CERTIFICATE))};
    }

    /** Starts the launcher activity of the manifest, as the home screen does, and settles. */
    Activity start(Intent extras) {
        warmUpGraphics();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null)
            throw new IllegalStateException("The manifest declares no launcher activity");
        if (extras != null && extras.getExtras() != null)
            intent.putExtras(extras.getExtras());
        launch(intent, -1, null);
        settle();
        return top();
    }

    /**
     * Robolectric's native graphics look up the JNI classes they keep at their first file decoding
     * with the main thread's JNI environment: a first decoding on another thread aborts the process,
     * and the program decodes pictures on its own threads too. One decoding of a file that holds no
     * picture, on the main thread, does the lookup first.
     */
    private static void warmUpGraphics() {
        File file = new File(app().getCacheDir(), "no-picture");
        try {
            Files.write(file.toPath(), new byte[1]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        android.graphics.BitmapFactory.decodeFile(file.getPath());
        file.delete();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The dialog the front activity shows on top, if any. */
    Dialog topDialog() {
        Activity activity = top();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && activity != null && ownerOf(dialog) == activity)
                return dialog;
        }
        return null;
    }

    private static Activity ownerOf(Dialog dialog) {
        if (dialog.getOwnerActivity() != null)
            return dialog.getOwnerActivity();
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void launch(Intent intent, int nRequestCode, Entry caller) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null
                || !app().getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            return;
        }
        ActivityInfo ai = info.activityInfo;
        String sClass = ai.targetActivity != null ? ai.targetActivity : ai.name;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(sClass).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The manifest names " + sClass + ", which is not in the build", e);
        }
        if (intent.getComponent() == null)
            intent.setComponent(new ComponentName(ai.packageName, ai.name));
        if (caller != null && !caller.activity().isFinishing())
            caller.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry entry = new Entry(controller, nRequestCode, caller);
        stack.add(entry);
        launched.add(cls.getSimpleName());
        controller.setup();
        if (!controller.get().isFinishing())
            controller.windowFocusChanged(true);
    }

    /** Launches what was started and removes what finished; true if anything changed. */
    private boolean processActivities() {
        boolean bChanged = false;
        Activity current = top();
        while (true) {
            Intent started;
            int nRequestCode = -1;
            if (current != null) {
                ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
                if (next == null)
                    break;
                shadowOf(app()).getNextStartedActivity();
                started = next.intent;
                nRequestCode = next.requestCode;
            } else {
                started = shadowOf(app()).getNextStartedActivity();
                if (started == null)
                    break;
            }
            launch(started, nRequestCode, stack.isEmpty() ? null : stack.get(stack.size() - 1));
            bChanged = true;
            current = top();
        }

        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.activity();
            if (!activity.isFinishing())
                continue;
            boolean bWasTop = i == stack.size() - 1;
            stack.remove(i);
            if (bWasTop)
                entry.controller.pause();
            entry.controller.stop().destroy();
            if (entry.caller != null && entry.nRequestCode >= 0 && stack.contains(entry.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(entry.caller.activity()).callOnActivityResult(entry.nRequestCode,
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            if (bWasTop && !stack.isEmpty()) {
                Entry newTop = stack.get(stack.size() - 1);
                if (!newTop.activity().isFinishing()) {
                    newTop.controller.resume();
                    newTop.controller.windowFocusChanged(true);
                }
            }
            bChanged = true;
        }
        return bChanged;
    }

    /**
     * Lets the main looper (with its clock) and the program's tasks run until nothing has
     * happened for a while: no message due, no task running, no activity started or finished.
     */
    void settle() {
        long lEnd = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        int nQuiet = 0;
        while (nQuiet < 8) {
            if (System.currentTimeMillis() > lEnd)
                throw new IllegalStateException("The screen did not settle within " + SETTLE_TIMEOUT_MS + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean bChanged = processActivities();
            if (bChanged || executor.nRunning.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                nQuiet = 0;
            } else {
                nQuiet++;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private View frontView() {
        Dialog dialog = topDialog();
        if (dialog != null)
            return dialog.getWindow().getDecorView();
        Activity activity = top();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The texts of the visible views of the front screen, one line each. */
    List<String> texts() {
        List<String> lines = new ArrayList<>();
        View root = frontView();
        if (root != null)
            collectTexts(root, lines);
        return lines;
    }

    private static void collectTexts(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String sId = idName(view);
            if (view instanceof EditText || (text != null && text.length() > 0))
                lines.add(view.getClass().getSimpleName() + (sId == null ? "" : " #" + sId) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), lines);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** A description of the front screen: activity, dialog, options menu, texts. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        Activity activity = top();
        sb.append("== ").append(activity == null ? "(no activity: the program has ended)" : activity.getClass().getName());
        Dialog dialog = topDialog();
        if (dialog != null)
            sb.append(" / dialog ").append(dialog.getClass().getSimpleName());
        sb.append('\n');
        if (dialog == null && activity != null) {
            List<String> items = menuTitles();
            if (!items.isEmpty())
                sb.append("   menu: ").append(String.join(" | ", items)).append('\n');
        }
        for (String line : texts())
            sb.append("   ").append(line).append('\n');
        for (Intent intent : outside)
            sb.append("   (started outside the app: ").append(intent).append(")\n");
        return sb.toString();
    }

    private Menu optionsMenu() {
        Activity activity = top();
        if (activity == null)
            return null;
        RoboMenu menu = new RoboMenu(activity);
        if (!activity.onCreateOptionsMenu(menu))
            return null;
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        Menu menu = optionsMenu();
        if (menu != null)
            for (int i = 0; i < menu.size(); i++)
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /** Chooses the options menu item with this title. */
    void menu(String sTitle) {
        Menu menu = optionsMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (sTitle.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    top().onOptionsItemSelected(item);
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No menu item \"" + sTitle + "\" on " + top());
    }

    /**
     * Taps the visible view that shows this text (a list row, a button...); a field's label that
     * nothing up to its field makes clickable taps that field's value, the first clickable view
     * after the label.
     */
    void tap(String sText) {
        View view = find(sText);
        if (view == null)
            throw new IllegalArgumentException("No visible view shows \"" + sText + "\"\n" + describe());
        View field = view;
        while (field != null && !field.isClickable() && !(field instanceof IXoneView))
            field = field.getParent() instanceof View ? (View) field.getParent() : null;
        if (field instanceof IXoneView && !field.isClickable()) {
            List<View> views = new ArrayList<>();
            collectVisible(field, views);
            for (View v : views.subList(views.indexOf(view) + 1, views.size()))
                if (v.isClickable()) {
                    view = v;
                    break;
                }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int nPosition = list.getPositionForView(v);
                list.performItemClick(v, nPosition, list.getItemIdAtPosition(nPosition));
                settle();
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                settle();
                return;
            }
        }
        view.performClick();
        settle();
    }

    /**
     * The visible view that shows this text; when none does, the front screen's scrolling list
     * is scrolled from its top down, as a user looks for an entry further down.
     */
    View find(String sText) {
        View view = findByText(frontView(), sText);
        if (view != null)
            return view;
        for (int i = 0; i < 50 && scroll(frontView(), -1); i++)
            settle();
        view = findByText(frontView(), sText);
        for (int i = 0; i < 50 && view == null && scroll(frontView(), 1); i++) {
            settle();
            view = findByText(frontView(), sText);
        }
        return view;
    }

    /** Scrolls the first visible list or scroll view that can go that way by half its height. */
    private static boolean scroll(View view, int nDirection) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        if (view.canScrollVertically(nDirection)) {
            int nBy = nDirection * Math.max(1, view.getHeight() / 2);
            if (view instanceof AbsListView)
                ((AbsListView) view).scrollListBy(nBy);
            else
                view.scrollBy(0, nBy);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (scroll(group.getChildAt(i), nDirection))
                    return true;
        }
        return false;
    }

    private static View findByText(View view, String sText) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && sText.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), sText);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Types this text into the field with this id name, or else into the first editable field
     * after the label that shows this text (replacing what it held).
     */
    void type(String sIdOrLabel, String sText) {
        View root = frontView();
        int nId = root == null ? 0 : root.getResources().getIdentifier(sIdOrLabel, "id", app().getPackageName());
        View view = nId == 0 ? null : root.findViewById(nId);
        if (!(view instanceof EditText))
            view = fieldAfterLabel(root, sIdOrLabel);
        if (view == null)
            throw new IllegalArgumentException("No field #" + sIdOrLabel + " nor labelled \"" + sIdOrLabel
                    + "\" on the front screen\n" + describe());
        view.requestFocus();
        ((EditText) view).setText(sText);
        settle();
    }

    private static View fieldAfterLabel(View root, String sLabel) {
        List<View> views = new ArrayList<>();
        collectVisible(root, views);
        boolean bLabelSeen = false;
        for (View view : views) {
            if (bLabelSeen && view instanceof EditText && view.isEnabled())
                return view;
            if (!(view instanceof EditText) && view instanceof TextView
                    && sLabel.contentEquals(((TextView) view).getText()))
                bLabelSeen = true;
        }
        return null;
    }

    /**
     * Runs the service of this class that the program started, as Android would: created, then
     * given the start command; null if the program started none.
     */
    <T extends android.app.Service> T startedService(Class<T> cls) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                settle();
                return service;
            }
        }
        return null;
    }

    private static void collectVisible(View view, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectVisible(group.getChildAt(i), views);
        }
    }

    /** Logs into the shipped app as its user admin, through the login dialog. */
    void logIn() {
        type("username_edit", "admin");
        type("password_edit", "admin");
        tap(app().getString(R.string.aceptar));
    }

    /** Closes what is left of the program's activities, as when its task is removed. */
    void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.remove(i);
            if (!entry.activity().isFinishing())
                entry.activity().finish();
            if (i == stack.size())
                entry.controller.pause();
            entry.controller.stop().destroy();
        }
        settle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // started while closing: dropped with the task
        }
    }

    /** Re-creates the front activity as a rotation does, handing its saved state to the new one. */
    void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    void back() {
        Activity activity = top();
        if (activity != null)
            activity.onBackPressed();
        settle();
    }

    /** Draws the front screen (the activity, and the dialog over it) into a PNG file. */
    void savePng(File file) throws Exception {
        int nWidth = app().getResources().getDisplayMetrics().widthPixels;
        int nHeight = app().getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Activity activity = top();
        if (activity != null)
            drawView(activity.getWindow().getDecorView(), canvas, nWidth, nHeight, false);
        Dialog dialog = topDialog();
        if (dialog != null) {
            canvas.drawColor(0x80000000);
            drawView(dialog.getWindow().getDecorView(), canvas, nWidth, nHeight, true);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void drawView(View view, Canvas canvas, int nWidth, int nHeight, boolean bCentered) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int nMode = bCentered ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            view.measure(View.MeasureSpec.makeMeasureSpec(nWidth, nMode), View.MeasureSpec.makeMeasureSpec(nHeight, nMode));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        int nSave = canvas.save();
        if (bCentered)
            canvas.translate((nWidth - view.getWidth()) / 2f, (nHeight - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restoreToCount(nSave);
    }

    /** Runs the pending android-job job with this tag as the device would (JobProxy.Common, as its job service does), off the main thread. */
    com.evernote.android.job.Job.Result runScheduled(String sTag) throws Exception {
        java.util.Set<com.evernote.android.job.JobRequest> requests = com.evernote.android.job.JobManager.instance().getAllJobRequestsForTag(sTag);
        if (requests.size() != 1)
            throw new AssertionError("jobs scheduled as " + sTag + ": " + requests.size());
        com.evernote.android.job.JobProxy.Common common = new com.evernote.android.job.JobProxy.Common(app(),
                new com.evernote.android.job.util.JobCat(ProgramHost.class), requests.iterator().next().getJobId());
        com.evernote.android.job.JobRequest request = common.getPendingRequest(true, true);
        java.util.concurrent.atomic.AtomicReference<Object> result = new java.util.concurrent.atomic.AtomicReference<>();
        Thread scheduler = new Thread(() -> {
            try {
                common.markStarting(request);
                result.set(common.executeJobRequest(request, null));
            } catch (Throwable t) {
                result.set(t);
            }
        });
        scheduler.start();
        while (scheduler.isAlive())
            settle();
        if (result.get() instanceof Throwable)
            throw new AssertionError((Throwable) result.get());
        return (com.evernote.android.job.Job.Result) result.get();
    }

    /** Evaluates a script expression in the program's script scope, which a node of the screen sets up. */
    @SuppressWarnings("unchecked")
    static <T> T evaluate(String sSource) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            return (T) cx.evaluateString(com.pelvera.android.javascript.XOneJavascript.getGlobalScope(), "(" + sSource + ")", "test", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }
}
