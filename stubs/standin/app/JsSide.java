// Stands in for the app's JavaScript side (React Native's JS runtime can't run here).
package standin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays JavaScript: listens to the events the app emits and calls the native modules' methods by
 * name, as the bridge would, handing them callbacks that record (and print) each invocation.
 */
public class JsSide implements ReactInstanceManager.JSEventListener {

    /** The payload of every event received, in order. */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    /** Each callback invocation as "method#n [args]", n counting the method's callbacks from 1. */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    /** Run on each ON_CARD_DETECTED event, at once (on the thread that emitted it); may be null. */
    public volatile Runnable onCardDetected;

    private final ReactInstanceManager manager;
    private final PrintStream out;

    /** Registers with the host; out receives what happens, or null for none. */
    public JsSide(ReactInstanceManager manager, PrintStream out) {
        this.manager = manager;
        this.out = out;
        manager.addJSEventListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(String eventName, Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        events.add(map);
        print("event " + eventName + " " + format(map));
        Runnable action = onCardDetected;
        if (action != null && "ON_CARD_DETECTED".equals(map.get("name"))) {
            action.run();
        }
    }

    /** The names of the events received so far. */
    public List<Object> names() {
        List<Object> names = new ArrayList<>();
        synchronized (events) {
            for (Map<String, Object> event : events) {
                names.add(event.get("name"));
            }
        }
        return names;
    }

    /** The last event of that name, or null. */
    public Map<String, Object> last(String name) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (name.equals(events.get(i).get("name"))) {
                    return events.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Calls a @ReactMethod of a module by name: each Callback parameter gets a recording callback,
     * the others take the next argument (String, int or boolean), then waits for the app to settle.
     */
    public void call(String module, String method, String... args) throws Exception {
        NativeModule nativeModule = manager.getCurrentReactContext().getNativeModule(module);
        if (nativeModule == null) {
            throw new IllegalArgumentException("no module " + module);
        }
        Method target = null;
        for (Method m : nativeModule.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                target = m;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException(module + " has no method " + method);
        }
        Class<?>[] types = target.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        int callbackCount = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                String label = method + "#" + (++callbackCount);
                values[i] = (Callback) cbArgs -> {
                    callbacks.add(label + " " + Arrays.toString(cbArgs));
                    print("callback " + label + " " + Arrays.toString(cbArgs));
                };
                continue;
            }
            String arg = next < args.length ? args[next++] : "";
            values[i] = types[i] == int.class ? (Object) Integer.parseInt(arg)
                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
        }
        print("call " + module + "." + method + Arrays.toString(Arrays.copyOf(args, next)));
        try {
            target.invoke(nativeModule, values);
        } catch (InvocationTargetException e) {
            print("call " + method + " threw " + e.getCause());
            throw e;
        }
        settle();
    }

    /**
     * Waits until the app is at rest: the main looper idle and no other thread running the app's
     * or the SDK's code (reads, transactions, retries), at most 60 seconds.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = appBusy() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String cls = frame.getClassName();
                if (cls.startsWith("com.ixmeto.") || cls.startsWith("uk.co.dravovo.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The event's name, its plain fields on one line, then each map of a list on a line of its own. */
    private static String format(Map<String, Object> map) {
        StringBuilder line = new StringBuilder();
        StringBuilder lists = new StringBuilder();
        for (Map.Entry<String, Object> field : map.entrySet()) {
            if (field.getValue() instanceof List) {
                List<?> items = (List<?>) field.getValue();
                lists.append("\n    ").append(field.getKey()).append(": ").append(items.size());
                for (Object item : items) {
                    lists.append("\n      - ").append(item);
                }
            } else if (!"name".equals(field.getKey())) {
                line.append(line.length() == 0 ? "" : ", ").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        return map.get("name") + (line.length() == 0 ? "" : " {" + line + "}") + lists;
    }

    private void print(String line) {
        if (out != null) {
            synchronized (out) {
                out.println(line);
            }
        }
    }
}
