package com.jalrotra.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's person and OS for ./start: it launches the app on Robolectric the way the launcher
 * does, answers permission requests, speech, and network service discovery (with the stand-in
 * TV), restarts the app when it ends its process, and prints the screen after each step read
 * from standard input. The steps are listed in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class RemoteStart {
    static final String TYPE = "_androidtvremote2._tcp";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(RemoteStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.setSecurityManager(null);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Object> answered = new HashSet<>();
    private final List<NsdServiceInfo> found = new ArrayList<>();
    StandInTv tv;
    private StandInAds ads;
    private Activity shown;
    private int toasts;
    private String clip = "";

    @Test
    public void run() throws Exception {
        // The app ends its process with System.exit after a crash; here that starts it again.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkPermission(Permission permission, Object context) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            open(System.out);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                try {
                    perform(line);
                } catch (Exception e) {
                    System.out.println("! " + e.getMessage());
                }
                print();
            }
        } finally {
            System.setSecurityManager(null);
            close();
        }
    }

    /** Starts the stand-ins and launches the app; tests drive the app the same way. */
    void open(PrintStream log) throws Exception {
        StandInKeyStore.install();
        tv = new StandInTv("Living Room TV", log);
        ads = new StandInAds(new File("stubs/ads.json"));
        AdsBackend.service = ads.address();
        ResolveInfo speech = new ResolveInfo();
        speech.serviceInfo = new ServiceInfo();
        speech.serviceInfo.packageName = "com.android.speech";
        speech.serviceInfo.name = "SpeechService";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), speech);
        launch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One step, then the phone runs until the screen settles. */
    void perform(String line) throws Exception {
        try {
            step(line);
        } catch (SecurityException exit) {
            System.out.println("(the app ended its process: " + exit.getMessage() + "; the phone starts it again)");
            restart();
        } finally {
            settle(line.startsWith("wait ") ? 0 : 600);
        }
    }

    void close() {
        end();
        tv.close();
        ads.close();
    }

    private void step(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": find(arg).performClick(); break;
            case "longpress": find(arg).performLongClick(); break;
            case "hold": {
                int cut = arg.lastIndexOf(' ');
                View view = find(arg.substring(0, cut));
                touch(view, MotionEvent.ACTION_DOWN);
                advance(Long.parseLong(arg.substring(cut + 1)));
                touch(view, MotionEvent.ACTION_UP);
                break;
            }
            case "type": {
                EditText field = first(root(), EditText.class);
                if (field == null) throw new IllegalStateException("no text field on screen");
                field.setText(arg);
                break;
            }
            case "grant": case "deny": {
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                if (request == null) throw new IllegalStateException("no permission was requested");
                int[] grants = new int[request.requestedPermissions.length];
                if (words[0].equals("grant")) {
                    shadowOf(app()).grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
                }
                // The answer comes back the way the system's permission screen returns it.
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
                ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchRequestPermissionsResult",
                        ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                        ReflectionHelpers.ClassParameter.from(Intent.class, answer));
                break;
            }
            case "voice": {
                ShadowSpeechRecognizer speech = recognizer();
                speech.triggerOnReadyForSpeech(new Bundle());
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                        new ArrayList<>(java.util.List.of(arg)));
                speech.triggerOnResults(results);
                break;
            }
            case "voice-error": recognizer().triggerOnError(Integer.parseInt(arg)); break;
            case "crash":
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                        new IllegalStateException("Crash requested by the harness"));
                break;
            case "restart": restart(); break;
            case "tv":
                if (arg.equals("drop")) tv.drop();
                else if (arg.equals("error")) tv.sendError();
                else throw new IllegalArgumentException("tv drop | tv error");
                break;
            case "wait": advance(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + words[0]);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void launch() {
        ActivityController<DiagnosticLauncher> launcher = Robolectric.buildActivity(DiagnosticLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        launcher.windowFocusChanged(true);
        activities.add(launcher);
    }

    /** The process ends: every activity and window goes, stored data stays. */
    private void restart() {
        end();
        launch();
    }

    private void end() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialog.dismiss();
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        activities.clear();
        PromoClick.targetUrl = null;
        shown = null;
    }

    Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) return activity;
        }
        throw new IllegalStateException("no activity on screen");
    }

    private static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** One slice of the phone's time: the UI thread runs, other threads get real time. */
    private void tick(long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
                main.windowFocusChanged(true);
                activities.add(main);
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                System.out.println("permission request: " + String.join(", ",
                        next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            } else {
                System.out.println("started: " + next.getAction() + " " + next.getDataString());
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        answerDiscovery();
    }

    /** Network service discovery finds the stand-in TV on this machine. */
    private void answerDiscovery() throws Exception {
        ShadowNsdManager nsd = Shadow.extract(app().getSystemService(Context.NSD_SERVICE));
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(TYPE);
        for (NsdManager.DiscoveryListener listener : listeners == null ? List.<NsdManager.DiscoveryListener>of() : listeners) {
            if (!answered.add(listener)) continue;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(tv.name());
            info.setServiceType(TYPE);
            found.add(info);
            listener.onServiceFound(info);
        }
        for (NsdServiceInfo info : found) {
            List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(info);
            for (NsdManager.ResolveListener listener : resolving == null ? List.<NsdManager.ResolveListener>of() : resolving) {
                if (!answered.add(listener)) continue;
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(info.getServiceName());
                resolved.setServiceType(TYPE);
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(6466);
                listener.onServiceResolved(resolved);
            }
        }
    }

    private void advance(long ms) throws Exception {
        for (long done = 0; done < ms; done += 50) tick(Math.min(50, ms - done));
    }

    /** Runs until the screen has stayed the same for 300 ms (at least minMs, at most 10 s). */
    private void settle(long minMs) throws Exception {
        String last = null;
        int same = 0;
        for (long t = 0; t < 10000; t += 50) {
            tick(50);
            String now = screen();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            if (t >= minMs && same >= 6) return;
        }
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private ShadowSpeechRecognizer recognizer() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) throw new IllegalStateException("nothing is listening");
        return shadowOf(recognizer);
    }

    /** A view by id name, or by its text (a button, a list row, a key), top dialog first. */
    private View find(String name) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        for (View root : roots) {
            View byId = id == 0 ? null : root.findViewById(id);
            if (byId != null && byId.isShown()) return byId;
            View byText = byText(root, name);
            if (byText != null) return byText;
        }
        throw new IllegalArgumentException("nothing named \"" + name + "\" on screen");
    }

    private View byText(View view, String name) {
        if (!view.isShown()) return null;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).contains("  " + name + "\n")) {
                    return new ListRow(list, row, i);
                }
            }
        }
        if (view instanceof TextView && !(view instanceof EditText) && name.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on a list row is the list's item click. */
    private static final class ListRow extends View {
        private final ListView list;
        private final View row;
        private final int position;

        ListRow(ListView list, View row, int position) {
            super(list.getContext());
            this.list = list;
            this.row = row;
            this.position = position;
        }

        @Override public boolean performClick() {
            return list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a person reads: text lines, [buttons], text fields with their errors, list rows. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out, view.getParent() == null);
        return out.length() == 0 || out.charAt(out.length() - 1) == '\n' ? out.toString() : out + "\n";
    }

    /** A list row made by its adapter for reading is not attached, so it counts as shown. */
    private static void texts(View view, StringBuilder out, boolean row) {
        if (!row && !view.isShown()) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append("  - ").append(texts(list.getAdapter().getView(i, null, list)).trim().replace("\n  ", " · ")).append('\n');
            }
            return;
        }
        boolean line = out.length() == 0 || out.charAt(out.length() - 1) == '\n';
        if (view instanceof Button) {
            // Buttons side by side stay on one line.
            out.append(line ? "  [" : " [").append(((Button) view).getText()).append(']');
        } else if (view instanceof EditText || view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(line ? "  " : "\n  ");
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                out.append("field: \"").append(field.getText()).append('"');
                if (field.getError() != null) out.append("  error: ").append(field.getError());
            } else {
                out.append(((TextView) view).getText());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out, row);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String screen() {
        Activity activity = top();
        StringBuilder out = new StringBuilder();
        if (activity instanceof MainActivity) {
            out.append("remote screen\n  connect: ").append(text(activity, R.id.connect))
                    .append("\n  deviceName: ").append(text(activity, R.id.deviceName))
                    .append("\n  status: ").append(text(activity, R.id.status))
                    .append("\n  promo: ").append(text(activity, R.id.promoTitle)).append(" / ")
                    .append(text(activity, R.id.promoText)).append('\n');
        } else {
            out.append(activity.getClass().getSimpleName()).append('\n').append(texts(activity.getWindow().getDecorView()));
        }
        Dialog dialog = dialog();
        if (dialog != null) out.append("dialog\n").append(texts(dialog.getWindow().getDecorView()));
        return out.toString();
    }

    private void print() {
        Activity activity = top();
        StringBuilder out = new StringBuilder(screen());
        if (activity != shown && activity instanceof MainActivity) {
            out.append("  keys:");
            collectButtons(activity.findViewById(android.R.id.content), out);
            out.append('\n');
        }
        shown = activity;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ClipData data = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        String now = data == null ? "" : String.valueOf(data.getItemAt(0).getText());
        if (!now.equals(clip)) {
            clip = now;
            out.append("clipboard:\n").append(now).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof Button) out.append(" [").append(((Button) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectButtons(group.getChildAt(i), out);
        }
    }

    private void shot(String file) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0xB8000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(file).getAbsolutePath());
    }
}
