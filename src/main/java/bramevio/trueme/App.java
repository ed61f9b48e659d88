/*
 * Sets up process-wide services when the application starts: it stores the application context,
 * applies the default font, hooks activity lifecycle callbacks, starts Firebase with crash
 * reporting on, and finally collects example classes. Each class name found under the examples
 * package is loaded by reflection, its SortableItem annotations are registered with GroupRegistry,
 * and the groups are sorted once all are in.
 */
package bramevio.trueme;

import android.app.Application;
import android.os.Build;

import bramevio.trueme.model.ApplicationContextHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.WalletUtils;

import java.lang.annotation.Annotation;
import java.util.Set;

import grouping.GroupRegistry;
import lifecycle.ActivityEventManager;
import annotation.SortableItem;
import loader.ClassNameLoader;

public class App extends Application {

    private void registerExampleAnnotations() {
        try {
            Set<String> names = ClassNameLoader.loadClassNames(this, "bramevio.trueme.example.examples");
            for (String name : names) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // Skip ARCore examples below API 24
                    if (name.contains("bramevio.trueme.example.examples.advanced.ARCore")) {
                        continue;
                    }
                }
                // Class.forName loads and initializes each class; any failure here jumps to the
                // catch below, so the remaining names and the final sort are skipped.
                Annotation[] annotations = Class.forName(name).getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof SortableItem) {
                        GroupRegistry.register((SortableItem) annotation);
                    }
                }
            }
            GroupRegistry.sortGroups();
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Save application context to Application Helper
        ApplicationContextHelper.getInstance().setContext(getApplicationContext());
        WalletUtils.applyDefaultFont(getApplicationContext());
        registerActivityLifecycleCallbacks(ActivityEventManager.getCallbacks());
        // Firebase initialize
        FirebaseApp.initializeApp(this);
        // Crashlytics getInstance needs the default FirebaseApp, so this must follow
        // initializeApp.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        registerExampleAnnotations();
    }
}
