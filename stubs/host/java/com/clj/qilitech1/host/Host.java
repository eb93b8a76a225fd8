// Stands in for the host's hands and screen, which Robolectric lacks: the start command.
/*
 * It runs NavigatorActivity under Robolectric (zh-CN, on a phone screen of 360x640 dp, xxhdpi)
 * with the meter stand-in in range and the printer stand-in paired, reads plain commands from
 * standard input, one per line, and answers each on standard output. It drives the app only
 * through its views.
 *
 * Settings (system properties, set by start.sh): model (0..3), sample "g20,g60,g85", code (the
 * meter's model code, byte 20), angles (its enabled-angle code, byte 18), groups and records
 * ("a,b": stored in the meter before the app connects), data (a directory that keeps the app's
 * databases and shared preferences from one start to the next; without it a start begins empty).
 *
 * Commands:
 *   show                      the top window (an open dialog, else the activity): each visible
 *                             view as "id: text", "id: [x] text" when checkable, list rows as
 *                             "listId[n]: texts of the row", a chart as its lines and points,
 *                             "id: 20° (x,y) (x,y) | 60° ..." ("(empty)" without lines)
 *   tap <id> | longtap <id>   tap / long-tap the view
 *   tapitem <listId> <n> | longtapitem <listId> <n>   tap / long-tap row n (from 0) of a list
 *   type <id> <text>          put text into a field (a date picker takes yyyy-MM-dd)
 *   button positive|negative|neutral   press the open dialog's button
 *   back                      the back key
 *   sample <g20> <g60> <g85>  the sample under the meter
 *   printer                   what the printer received so far
 *   wait <ms>                 let that much time pass
 *   quit
 * Each answer starts with "> " and the command; new toasts follow as "toast: text", and the
 * activities the app started as "started: action data" (VIEW for android.intent.action.VIEW).
 */
package com.clj.qilitech1.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.qilitech1.operation.NavigatorActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xxhdpi")
public class Host {
    /** Longest stretch of time one command lets pass on its own (typing animations and the like). */
    private static final long SETTLE_MS = 3000;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintStream out;
    private Activity activity;
    private MeterStandIn meter;
    private PrinterStandIn printer;
    private int toastsSeen;
    private final Set<Intent> startsSeen = new HashSet<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's clock threads never end on their own.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        int model = Integer.parseInt(System.getProperty("model", "3"));
        int code = Integer.parseInt(System.getProperty("code", "-1"));
        int angles = Integer.parseInt(System.getProperty("angles", "-1"));
        MeterStandIn meter = code < 0 ? new MeterStandIn(model) : new MeterStandIn(model, code, angles);
        double[] sample = numbers(System.getProperty("sample", "45.2,88.1,93.0").split(","));
        meter.setSample(sample[0], sample[1], sample[2]);
        for (String group : list(System.getProperty("groups", ""))) {
            meter.storeGroup(group);
        }
        for (String record : list(System.getProperty("records", ""))) {
            meter.storeRecord(record);
        }
        String data = System.getProperty("data");
        if (data != null) {
            keepData(RuntimeEnvironment.getApplication(), data);
        }
        PrintStream console = new PrintStream(System.out, true, "UTF-8");
        Host host = start(meter);
        console.print(host.output());
        console.println("ready: meter " + MeterStandIn.MAC + " model " + model + ", printer " + PrinterStandIn.MAC);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                console.println("> " + line);
                break;
            }
            console.print(host.exec(line));
        }
        PrinterStandIn.stopServices();
    }

    /**
     * Puts the app's databases and shared preferences in dir (links from the app's data dir), so
     * that what the app writes stays there however the start ends, and the next start finds it.
     */
    private static void keepData(Application app, String dir) throws IOException {
        for (String name : new String[]{"databases", "shared_prefs"}) {
            Path kept = Files.createDirectories(Paths.get(dir, name)).toAbsolutePath();
            Path used = app.getDataDir().toPath().resolve(name);
            Files.deleteIfExists(used);
            Files.createSymbolicLink(used, kept);
        }
    }

    /**
     * Starts NavigatorActivity the way the start command does, with this meter in range (the
     * caller may have stored groups, records and a sample in it) and the printer paired. Tests
     * drive it with exec, in the start command's words.
     */
    public static Host start(MeterStandIn meter) {
        Host host = new Host();
        try {
            host.out = new PrintStream(host.buffer, true, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.VIBRATE);
        host.printer = PrinterStandIn.install(app);
        // A phone has been up for a while: the clock does not start near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        host.meter = meter;
        meter.install();
        host.activity = Robolectric.buildActivity(NavigatorActivity.class).setup().get();
        host.settle();
        host.toasts();
        host.started();
        return host;
    }

    /** Runs the commands one after another and returns what they printed. */
    public String exec(String... lines) {
        for (String line : lines) {
            out.println("> " + line);
            try {
                command(line);
            } catch (Throwable e) {
                out.println("error: " + e);
                for (StackTraceElement element : e.getStackTrace()) {
                    if (element.getClassName().startsWith("com.clj.")) {
                        out.println("  at " + element);
                    }
                }
            }
            try {
                settle();
            } catch (Throwable e) {
                out.println("error: " + e);
            }
            toasts();
            started();
        }
        return output();
    }

    /** What was printed since the last call. */
    private String output() {
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        buffer.reset();
        return text;
    }

    public Activity activity() {
        return activity;
    }

    public PrinterStandIn printer() {
        return printer;
    }

    private void command(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "show":
                show();
                break;
            case "tap":
                tap(find(w[1]));
                break;
            case "longtap":
                find(w[1]).performLongClick();
                break;
            case "tapitem":
            case "longtapitem":
                item(w[1], Integer.parseInt(w[2]), w[0].equals("longtapitem"));
                break;
            case "type":
                type(find(w[1]), line.replaceFirst("^type\\s+\\S+\\s?", ""));
                break;
            case "button":
                button(w[1]);
                break;
            case "back":
                back();
                break;
            case "sample":
                meter.setSample(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                break;
            case "printer":
                out.println(printer.transcript());
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            default:
                out.println("unknown command; commands: show, tap <id>, longtap <id>, tapitem <list> <n>,"
                        + " longtapitem <list> <n>, type <id> <text>, button positive|negative|neutral, back,"
                        + " sample <g20> <g60> <g85>, printer, wait <ms>, quit");
                return;
        }
        if (!w[0].equals("show") && !w[0].equals("printer")) {
            out.println("ok");
        }
    }

    // ---- hands ----

    private void tap(View view) {
        if (view instanceof Checkable && !(view instanceof CompoundButton) && !view.hasOnClickListeners()) {
            // a switch drawn by hand (SwitchButton): a tap toggles it
            ((Checkable) view).toggle();
        } else {
            view.performClick();
        }
    }

    private void item(String listName, int n, boolean longTap) {
        View found = find(listName);
        if (!(found instanceof AdapterView)) {
            throw new IllegalArgumentException(listName + " is not a list");
        }
        AdapterView<?> list = (AdapterView<?>) found;
        Adapter adapter = list.getAdapter();
        if (adapter == null || n < 0 || n >= adapter.getCount()) {
            throw new IllegalArgumentException(listName + " has no row " + n);
        }
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) {
            row = adapter.getView(n, null, list);
        }
        long id = adapter.getItemId(n);
        if (longTap) {
            AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
            if (listener != null) {
                listener.onItemLongClick(list, row, n, id);
            }
        } else {
            list.performItemClick(row, n, id);
        }
    }

    private void type(View view, String text) {
        if (view instanceof DatePicker) {
            String[] ymd = text.trim().split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                    Integer.parseInt(ymd[2]));
        } else if (view instanceof EditText) {
            view.requestFocus();
            ((EditText) view).setText(text);
        } else {
            throw new IllegalArgumentException("not a field");
        }
    }

    private void button(String which) {
        String[] names;
        switch (which) {
            case "positive":
                names = new String[]{"button1", "confirm_button"};
                break;
            case "negative":
                names = new String[]{"button2", "cancel_button"};
                break;
            case "neutral":
                names = new String[]{"button3"};
                break;
            default:
                throw new IllegalArgumentException("positive, negative or neutral");
        }
        Dialog dialog = topDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog is open");
        }
        for (String name : names) {
            View button = findIn(dialog.getWindow().getDecorView(), name);
            if (button != null) {
                button.performClick();
                return;
            }
        }
        throw new IllegalStateException("the dialog has no " + which + " button");
    }

    private void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
            if (activity.isFinishing()) {
                out.println("the activity is finishing");
            }
        }
    }

    // ---- screen ----

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private View find(String name) {
        View view = findIn(root(), name);
        if (view == null) {
            throw new IllegalArgumentException("no visible view " + name);
        }
        return view;
    }

    /** The first visible view named name, rows of lists left out. */
    private View findIn(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (name.equals(name(view))) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findIn(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        Dialog dialog = topDialog();
        out.println(dialog != null ? "[dialog]" : "[" + activity.getClass().getSimpleName() + "]");
        print(root());
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = name(view);
        if (view instanceof AdapterView) {
            rows((AdapterView<?>) view, name == null ? "list" : name);
            return;
        }
        String text = describe(view);
        if (text != null && (name != null || !text.isEmpty())) {
            out.println((name == null ? "-" : name) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** What a view shows: its text, checked state, date; null for plain containers. */
    private String describe(View view) {
        if (view instanceof LineChartView) {
            return chart((LineChartView) view);
        }
        String checked = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = oneLine(t.getText());
            if (text.isEmpty() && t.getHint() != null && view instanceof EditText) {
                text = "(" + oneLine(t.getHint()) + ")";
            }
            return checked + text;
        }
        if (view instanceof DatePicker) {
            DatePicker d = (DatePicker) view;
            return String.format("%04d-%02d-%02d", d.getYear(), d.getMonth() + 1, d.getDayOfMonth());
        }
        if (view instanceof Checkable) {
            return checked.trim();
        }
        if (view.isClickable() && (view instanceof ImageView || !(view instanceof ViewGroup))) {
            return "(button)";
        }
        return null;
    }

    /** A chart's lines, each named by the text shown in its colour, and their points (x,y). */
    private String chart(LineChartView chart) {
        List<String> lines = new ArrayList<>();
        for (Line line : chart.getLineChartData().getLines()) {
            String name = legend(root(), line.getColor());
            StringBuilder text = new StringBuilder(name != null ? name
                    : String.format("#%06x", line.getColor() & 0xffffff));
            for (PointValue point : line.getValues()) {
                text.append(String.format(Locale.ROOT, " (%.0f,%.1f)", point.getX(), point.getY()));
            }
            lines.add(text.toString());
        }
        return lines.isEmpty() ? "(empty)" : String.join(" | ", lines);
    }

    /** The first text drawn in this colour, null if none. */
    private String legend(View view, int color) {
        if (view instanceof TextView && ((TextView) view).getCurrentTextColor() == color
                && ((TextView) view).getText().length() > 0) {
            return oneLine(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String found = legend(group.getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void rows(AdapterView<?> list, String name) {
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            out.println(name + ": (empty)");
            return;
        }
        for (int n = 0; n < adapter.getCount(); n++) {
            View row = adapter.getView(n, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            String checked = "";
            if (list instanceof AbsListView && ((AbsListView) list).getChoiceMode() != ListView.CHOICE_MODE_NONE) {
                checked = ((AbsListView) list).isItemChecked(n) ? "[x] " : "[ ] ";
            }
            out.println(name + "[" + n + "]: " + checked + String.join(" | ", texts));
        }
    }

    private void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = oneLine(((TextView) view).getText());
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private String name(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String oneLine(CharSequence text) {
        return text == null ? "" : text.toString().replace("\n", "\\n");
    }

    private void toasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < shown.size(); i++) {
            out.println("toast: " + toastText(shown.get(i)));
        }
        toastsSeen = shown.size();
    }

    /**
     * The activities the app started since the last call, as "started: action data". They are
     * read, not taken, so that tests can still take them with getNextStartedActivity.
     */
    @SuppressWarnings("unchecked")
    private void started() {
        List<Intent> started;
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedActivities");
            field.setAccessible(true);
            started = (List<Intent>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Intent intent : started) {
            if (startsSeen.add(intent)) {
                String action = intent.getAction() != null ? intent.getAction().replace("android.intent.action.", "")
                        : String.valueOf(intent.getComponent());
                out.println("started: " + action + (intent.getData() != null ? " " + intent.getDataString() : ""));
            }
        }
    }

    private static String toastText(Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            Field field = ShadowToast.class.getDeclaredField("text");
            field.setAccessible(true);
            Object text = field.get(shadow);
            if (text != null) {
                return text.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall through to the view
        }
        View view = toast.getView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    // ---- time ----

    /**
     * Runs what the app has queued: the main looper's due work, the printer's work thread, the
     * services the app asked for, the meter's next advertisement, and short timers (typing
     * animation and the like) up to SETTLE_MS of clock time.
     */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long passed = 0;
        for (int round = 0; round < 10000; round++) {
            looper.idle();
            printer.startRequestedServices();
            PrinterStandIn.awaitWorkThread();
            meter.advertise();
            looper.idle();
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero()) {
                return;
            }
            long wait = next.toMillis() - SystemClock.uptimeMillis();
            if (wait <= 0) {
                continue;
            }
            if (wait > 1000 || passed + wait > SETTLE_MS) {
                return;
            }
            looper.idleFor(Duration.ofMillis(wait));
            passed += wait;
        }
    }

    private static double[] numbers(String[] parts) {
        double[] values = new double[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i].trim());
        }
        return values;
    }

    private static List<String> list(String csv) {
        List<String> items = new ArrayList<>();
        for (String item : csv.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
