package com.mivorio.dev137436.app270580;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for services under Robolectric, where startService and bindService only
 * record the call. Make one Host at the start of a test, before any activity or service runs:
 * from then on each bound service is created (once per component) and bound at the bindService
 * call, and Robolectric delivers onServiceConnected with its binder when the main looper runs.
 * Started services get their onStartCommand in pump(), which tests call after each action.
 * Every MediaPlayer data source plays for MEDIA_DURATION ms, prepared at once; advance(ms) lets
 * that time pass.
 */
public final class Host {

    public static final int MEDIA_DURATION = 60_000;

    /** Services of the running test; the next Host ends them. */
    private static final List<Service> created = new ArrayList<>();

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final List<Intent> starts = new ArrayList<>();
    private int binding;
    private int startId;

    public Host() {
        // Each test runs as a fresh process: the services of the test before end, and the app's
        // local broadcasts start with no receivers.
        for (Service service : created) {
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                // Its test's environment is gone; nothing more to end.
            }
        }
        created.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // bindService first looks up the binder for its intent, then records the intent among the
        // started services; the lookup creates and binds the service, the record is then no start.
        replace(instrumentation, "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object call, Object none) {
                binding++;
                Intent intent = ((Intent.FilterComparison) call).getIntent();
                Service service = containsKey(call) ? null : service(intent);
                if (service != null) {
                    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                            new ComponentName(service, service.getClass()), service.onBind(intent));
                }
                return super.getOrDefault(call, none);
            }
        });
        replace(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison call) {
                if (binding > 0) {
                    binding--;
                } else {
                    starts.add(call.getIntent());
                }
                return super.add(call);
            }
        });
    }

    /** The running instance of a service, or null when none was started or bound. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(new ComponentName(application, type)));
    }

    /**
     * Delivers the recorded starts, runs the main looper while the background loopers work, and
     * waits until a few rounds pass with nothing left to do (background threads post back late).
     */
    public Host pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 5; ) {
            boolean worked = !starts.isEmpty() || !main.isIdle();
            while (!starts.isEmpty()) {
                Intent intent = starts.remove(0);
                Service service = service(intent);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            // Background loopers run by themselves; a busy one counts as work, and the main looper
            // keeps being serviced meanwhile (a receiver can act while a worker still runs).
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && !shadowOf(looper).isIdle()) {
                    worked = true;
                }
            }
            main.idle();
            if (worked) {
                quiet = 0;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return this;
    }

    /** Lets millis pass on the main looper's clock (the shadow MediaPlayer's too), then pumps. */
    public Host advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return pump();
    }

    private Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Service service = services.get(component);
        if (service == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                return null;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
            service = controller.get();
            services.put(component, service);
            created.add(service);
            controller.create();
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static void replace(Object owner, String name, Object collection) {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(owner);
            if (old instanceof Map) {
                ((Map<Object, Object>) collection).putAll((Map<Object, Object>) old);
            } else {
                ((List<Object>) collection).addAll((List<Object>) old);
            }
            field.set(owner, collection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric's ShadowInstrumentation changed: " + name, e);
        }
    }
}
