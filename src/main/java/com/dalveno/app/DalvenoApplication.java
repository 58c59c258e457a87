package com.dalveno.app;

import android.app.Application;
import android.content.Context;

import ai.evroza.videochat.ActivityLifecycleWatcher;
import ai.evroza.videochat.AnalyticsHub;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.CrashGuard;
import ai.evroza.videochat.CrashReporter;
import ai.evroza.videochat.DalvenoInitTask;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeviceId;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.NetworkChecker;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.SettingsService;
import ai.evroza.videochat.ThreadHelper;

/**
 * The application: sets up the app-wide context, threads, crash handling, connectivity watching,
 * analytics and the login manager before any screen or service runs.
 */
public class DalvenoApplication extends Application {

    public static boolean debugEnabled = DebugFlags.enabled;
    public static boolean DEBUG = debugEnabled;
    public static boolean sDebugBuild = debugEnabled;
    public static boolean isDebugEnabled = debugEnabled;

    private static DalvenoApplication instance;

    private final ActivityLifecycleWatcher lifecycleWatcher = new ActivityLifecycleWatcher();

    public static DalvenoApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
        ThreadHelper.init(true);
        ThreadHelper.execute(new DalvenoInitTask());
        CrashReporter.init(this, "app " + PackageHelper.getVersionName(), false);
        CrashGuard.install();
        NetworkChecker.init(this);

        AnalyticsHub.InitConfig config = new AnalyticsHub.InitConfig();
        config.application = this;
        config.version = PackageHelper.getVersionName();
        config.debugMode = debugEnabled;
        config.channel = DeviceId.getChannel();
        config.installSource = getPackageManager().getInstallerPackageName(getPackageName());
        AnalyticsHub.Initializer.initialize(config);

        lifecycleWatcher.start(this, new ActivityLifecycleWatcher.ForegroundListener() {
            @Override
            public void onForeground() {
                FileLogger.info("app enters foreground");
            }

            @Override
            public void onBackground() {
                FileLogger.info("app enters background");
            }
        });

        SettingsService.getInstance(this);
        LoginManager.getInstance(this);
    }
}
