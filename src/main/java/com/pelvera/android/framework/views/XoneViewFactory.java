/*
 * Creates Android views for data-object properties and for classes named by package and class. The
 * property path registers events and reads the property's type, classid, linkedto, linkedfield,
 * mask and viewmode, then picks a built-in view class. A non-empty classid instead sends the
 * request down the class-name path. That path redirects three fixed aliases, loads a class from
 * another installed package through its own class loader after a signature check, and otherwise
 * looks the class up by name alone. Factories are cached in a static map shared by all callers,
 * and aliases without a package are resolved from installed applications' "xone_views" metadata.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewFactory;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xone.utils.BundleUtils;
import xone.utils.StringUtils;

public class XoneViewFactory {

    /**
     * Cache of factory instances keyed as package name, a colon, then class name, for example
     * "pkg:cls". Being static, a factory lives for the whole process and every later request for
     * the same key reuses it. The shown code only adds entries and never removes them.
     */
    private static final HashMap<String, IXoneViewFactory> mapLoadedFactories = new HashMap<String, IXoneViewFactory>();

    /**
     * Constructor(Context) of the calendar content view, looked up on the first "calendarview"
     * request and then reused. It stays null while the lookup keeps failing, so every such request
     * retries the lookup.
     */
    private static Constructor<?> consCalendar;

    /**
     * The three aliases are compared ignoring case before the package is looked at, so an alias
     * wins even when a package is given. sClassID must not be null, because compareToIgnoreCase is
     * called on it first.
     */
    public static <T extends View> T getViewInstance(Context context, String sPackageID, String sClassID) throws Exception {
        //Well-known class aliases are redirected to their plugin packages
        if (sClassID.compareToIgnoreCase("XOneCharts")==0)
            return getViewInstance(context, "com.pelvera.android.xonecharts",
                    "com.pelvera.android.chartfactory.XOneChartFactoryV3");
        else if (sClassID.compareToIgnoreCase("MobbSignView")==0)
            return getViewInstance(context, "com.pelvera.mobbsign",
                    "com.pelvera.mobbsign.XOneMobbSignViewFactory");
        else if (sClassID.compareToIgnoreCase("PtvView")==0)
            return getViewInstance(context, "com.pelvera.android.ptvplugin",
                    "com.pelvera.android.ptvplugin.PtvViewFactory");
        else if (!TextUtils.isEmpty(sPackageID)) {
            // Any non-empty package goes through the plugin loader, which also covers the fallback
            // for packages that are not installed.
            return loadPackageViewPlugin(context, sPackageID, sClassID);
        }

        // With no package the class is looked up by name alone, and a null lookup result becomes a
        // NullPointerException naming the class.
        Class<?> classView = WrapReflection.SafeGetClass(sClassID);
        if (classView == null)
            throw new NullPointerException("Cannot obtain class " + sClassID);

        // IXoneView classes are built through a (Context) constructor. Every other class falls
        // through to the no-argument constructor below.
        if (IXoneView.class.isAssignableFrom(classView)) {
            View ixoneview = (View) WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(classView, Context.class),
                    context);

            if (ixoneview == null)
                throw new NullPointerException("Cannot obtain IXoneView instance of class " + sClassID);
            else
                return (T) ixoneview;
        }

        // The result is cast to View and then, unchecked, to the caller's T, so a mismatch only
        // shows up where the caller uses the value.
        View viewInstance = (View) WrapReflection.SafeNewInstance(
                WrapReflection.SafeGetConstructor(classView));

        if (viewInstance == null)
            throw new NullPointerException("Cannot obtain view instance of class " + sClassID);
        else
            return (T) viewInstance;
    }

    /**
     * Returns a view from an installed package, reusing a cached factory when one exists. If the
     * package is missing, it falls back to getNewInstance, which uses the same cache key.
     */
    public static <T extends View> T loadPackageViewPlugin(Context context, String sPackageName, String sClassToLoad) throws Exception {
        IXoneViewFactory viewFactory = mapLoadedFactories.get(sPackageName + ":" + sClassToLoad);
        if (viewFactory != null) {
            //This factory has been loaded already. We reuse it.
            if (!viewFactory.isInitialized())
                viewFactory.init(context);

            return viewFactory.getNewView(context);
        }

        try {
            //We now load the class using standard android mechanisms
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(sPackageName, PackageManager.GET_SIGNATURES);
            // The package's signatures are handed to the application's check before any code from
            // that package is loaded.
            xoneApp.get().checkPluginSignatures(packageInfo.signatures);

            final String ownerApp = packageInfo.applicationInfo.sourceDir;
            final String ownerDir = packageInfo.applicationInfo.nativeLibraryDir;

            // The loader reads the package's APK and native library directory, with this app's
            // loader as parent. A new loader is created on every call that misses the cache.
            final PathClassLoader classLoader = new PathClassLoader(ownerApp,
                    ownerDir, context.getClassLoader());

            // Parent-first delegation resolves shared types such as IXoneView through this app's
            // loader, so the isAssignableFrom tests below compare against the same Class objects.
            final Class<?> targetView = classLoader.loadClass(sClassToLoad);

            if (IXoneView.class.isAssignableFrom(targetView)) {
                //IXoneView class
                final Constructor<?> constructor = targetView.getConstructor(Context.class);
                // Plain IXoneView classes are never cached, so each call builds a new instance
                // through the (Context) constructor.
                return (T) constructor.newInstance(context);
            } else if (IXoneViewFactory.class.isAssignableFrom(targetView)) {
                //IViewFactory instances
                IXoneViewFactory factoryInstance = mapLoadedFactories.get(sPackageName + ":" + sClassToLoad);
                if (factoryInstance == null) {
                    factoryInstance = (IXoneViewFactory) targetView
                            .getConstructor().newInstance();

                    // The factory is stored before init is called. If init throws, the
                    // uninitialized instance stays cached and the isInitialized check at the top
                    // of the method retries it next time.
                    mapLoadedFactories.put(sPackageName + ":" + sClassToLoad, factoryInstance);

                    factoryInstance.init(context);
                    return factoryInstance.getNewView(context);
                }

                //This factory has been loaded already. We reuse it.
                if (!factoryInstance.isInitialized())
                    factoryInstance.init(context);

                return factoryInstance.getNewView(context);
            } else {
                // A class that implements neither interface is still created through its
                // no-argument constructor, after a debug log.
                Utils.DebugLog("XoneAndroidFramework", "Class " + sClassToLoad + " in package " + sPackageName + " " +
                        "doesn't implement IXoneView interface.");
                final Constructor<?> constructor = targetView.getConstructor();
                return (T) constructor.newInstance();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Only a missing package triggers the fallback. Class-loading, constructor and
            // signature-check failures propagate to the caller.
            Utils.DebugLog("XoneAndroidFramework", "Module " + sPackageName + " is not installed. Searching now on main application package.");
            // A factory found this way is cached under the plugin package name even though it was
            // loaded without that package.
            return getNewInstance(context, sPackageName, sClassToLoad);
        }

    }

    /**
     * Mirrors the no-package branch of getViewInstance, but also accepts IXoneViewFactory classes
     * and caches them under the given package and class key.
     */
    public static <T extends View> T getNewInstance(Context context, String sPackageName, String sClassToLoad) throws Exception {
        final Class<?> targetView = WrapReflection.SafeGetClass(sClassToLoad);
        if (targetView == null)
            throw new NullPointerException("Cannot obtain class " + sClassToLoad);

        // For example, an IXoneView class gets new Foo(context). A factory class gets its cached
        // instance's getNewView(context). Anything else gets new Foo().
        if (IXoneView.class.isAssignableFrom(targetView)) {
            View ixoneview = (View) WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(targetView, Context.class),
                    context);

            if (ixoneview == null)
                throw new NullPointerException("Cannot obtain IXoneView instance of class " + sClassToLoad);
            else
                return (T) ixoneview;

        } else if (IXoneViewFactory.class.isAssignableFrom(targetView)) {
            IXoneViewFactory ixoneFactory = mapLoadedFactories.get(sPackageName + ":" + sClassToLoad);

            if (ixoneFactory == null) {
                //We need to instance the factory
                ixoneFactory = (IXoneViewFactory) WrapReflection.SafeNewInstance(
                        WrapReflection.SafeGetConstructor(targetView));

                // A failed factory creation throws before anything is cached, so the next call
                // tries again from scratch.
                if (ixoneFactory == null)
                    throw new NullPointerException("Cannot obtain new instance of view factory for class " + sClassToLoad);

                // Here init runs before the put, so a factory whose init throws is not cached.
                // This is the reverse of the order in loadPackageViewPlugin.
                ixoneFactory.init(context);

                //We add the factory to our catalogue
                mapLoadedFactories.put(sPackageName + ":" + sClassToLoad, ixoneFactory);
            }

            // A factory already in the cache is used as is on this path, with no isInitialized
            // check before getNewView.
            return ixoneFactory.getNewView(context);
        } else {
            View viewInstance = (View) WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(targetView));

            if (viewInstance == null)
                throw new NullPointerException("Cannot obtain view instance of class " + sClassToLoad);
            else
                return (T) viewInstance;
        }

    }

    //<editor-fold desc="Methods for obtain view from IXoneObject instance">
    public static View getViewInstance(Context context, IXoneObject dataObject, String sPropName) throws Exception {
        //1. Add event manager to property (referenced later from implementation)
        EventsManager.addEvents(xoneApp.get(), dataObject, dataObject.getOwnerCollection(), "prop", sPropName);

        //2. Obtain basic property info (for spreading into each type)
        String sPropertyType = dataObject.FieldPropertyValue(sPropName, "type");
        final String sLinkedTo = dataObject.FieldPropertyValue(sPropName, "linkedto");
        final String sLinkedField = dataObject.FieldPropertyValue(sPropName, "linkedfield");
        // The time mask only counts for types starting with "T". For example, type "T" with mask
        // "Hh#:#Mm" reaches the date branch further down and yields XOneDateTime instead of an
        // edit text.
        final boolean bHhMmMask = sPropertyType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm",
                dataObject.FieldPropertyValue(sPropName, "mask"));

        //3. View instance depends on property type. Allows custom views based on classid field.
        String sPropClassId = dataObject.FieldPropertyValue(sPropName, "classid");
        // A non-empty classid overrides the property type completely and returns from this branch.
        if (!StringUtils.IsEmptyString(sPropClassId)) {
            String packageID = null;
            String classID = sPropClassId;

            //Check if package and class are defined. Else search packageID by alias
            if (sPropClassId.contains(":")) {
                // "pkg:cls" splits into package "pkg" and class "cls". Any text after a second
                // colon is ignored.
                final String[] arrayClassInfo = sPropClassId.split(":");
                packageID = arrayClassInfo[0];
                classID = arrayClassInfo[1];
            } else {
                // With no colon the classid is first treated as an alias. If no installed
                // application declares it, packageID stays null and the classid is looked up as a
                // local class name.
                final PluginInfo pluginInfo = findCustomViewByAlias(xoneApp.get(), sPropClassId);
                if (pluginInfo != null) {
                    packageID = pluginInfo.getPackageName();
                    classID = pluginInfo.getClassId();
                }
            }

            return getViewInstance(context, packageID, classID);
        } else if (StringUtils.IsEmptyString(sPropertyType)) {
            Utils.DebugLog("XoneAndroidFramework", "Warning, property " + sPropName + " of data object "
                    + dataObject.toString() + " does not define a type. Defaulting to type=\"T\"");

            //Defaulting type to "T" (edit text control)
            sPropertyType = "T";
        }

        //Create view instance based on property type
        if (sPropertyType.equals("Z")) {
            //Cover collection has a huge amount of types. So we now discriminate by viewmode
            final String coverViewMode = dataObject.FieldPropertyValue(sPropName, "viewmode");

            // Cover collections pick their view by viewmode with exact matches. An empty or
            // unknown viewmode ends in XOneContentNormalView.
            if (StringUtils.StringsAreEqual("picturemap", coverViewMode)) {
                return new XOnePictureMap(context);
            } else if (StringUtils.StringsAreEqual("calendarview", coverViewMode)) {

                if (consCalendar == null) {
                    final Class<?> calendarContent = WrapReflection.SafeGetClass("com.pelvera.android.calendarcontent.XoneContentCalendar");
                    // The calendar view is reached only by reflection, so a missing class surfaces
                    // here as PluginNotInstalledException rather than a link error.
                    if (calendarContent == null)
                        throw new PluginNotInstalledException("Calendar content view is not present on this framework build");

                    consCalendar = WrapReflection.SafeGetConstructor(calendarContent, Context.class);
                    if (consCalendar == null)
                        throw new PluginNotInstalledException("Cannot get appropiate constructor for calendar content view");
                }


                return (View) consCalendar.newInstance(context);
            } else if (StringUtils.StringsAreEqual("slideview", coverViewMode)) {
                return new XOneContentSlider(context);
            } else if (StringUtils.StringsAreEqual("expanview", coverViewMode)) {
                // "expanview" and "expandview" both give XOneContentExpandable.
                return new XOneContentExpandable(context);
            } else if (StringUtils.StringsAreEqual("expandview", coverViewMode)) {
                return new XOneContentExpandable(context);
            } else if (StringUtils.StringsAreEqual("gridview", coverViewMode)) {
                // Paging is off unless "paging-enabled" parses as true.
                final boolean pagingEnabled = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), false);
                if (pagingEnabled) {
                    return new XoneContentPager(context);
                } else {
                    return new XOneGridView(context);
                }
            } else if (StringUtils.StringsAreEqual("mapview", coverViewMode)) {
                // Unless "mapview-embedded" parses as true, the map opens behind a button instead
                // of inline.
                final boolean viewMapEmbedded = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "mapview-embedded"), false);
                if (viewMapEmbedded) {
                    return new XoneMapsViewEmbed(context);
                } else {
                    return new XOneMapsViewButton(context);
                }
            } else if (StringUtils.StringsAreEqual("openstreetmap", coverViewMode)) {
                return new XOneOpenStreetMapView(context);
            } else if (StringUtils.StringsAreEqual("recyclerview", coverViewMode)) {
                return new XOneContentRecyclerView(context);
            } else {
                return new XOneContentNormalView(context);
            }
        } else if (sPropertyType.equals("IMG")) {
            // readonly defaults to true, so an image property with no readonly attribute is read
            // only. Only an explicit false gives the editable XOneSignView.
            if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "readonly"), true)) {
                //Read only images
                if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "zoom"), false)) {
                    return new XOneImageViewZoom(context);
                } else {
                    return new XOneImageView(context);
                }
            } else {
                //Editable images
                return new XOneSignView(context);
            }
        } else if (!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedField)) {
            // This branch requires both linkedto and linkedfield to be set. It is tested before
            // every type except "Z" and "IMG", so, for example, a linked "T" property becomes a
            // linked control rather than an edit text.
            final boolean shownInline = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "showinline"), false);
            if (shownInline) {
                final String sPropViewMode = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "viewmode"));

                // This "spinner" match is case-sensitive, unlike the "camerapreview", "v2" and
                // slider matches, which ignore case.
                if (TextUtils.equals(sPropViewMode, "spinner")) {
                    return new XOneSpinner(context);
                } else {
                    return new XOneEditInline(context);
                }
            } else {
                return new XOneMapColl(context);
            }
        } else if (sPropertyType.equals("AT")) {
            return new XOneAttachment(context);
        } else if (sPropertyType.equals("WEB")) {
            return new XOneWebView(context);
        } else if (sPropertyType.startsWith("B")) {
            // Any type beginning with "B" gives a button.
            return new XOneButton(context);
        } else if (sPropertyType.equals("TL")) {
            // "TL" has to be tested before the "T" prefix check further down, or it would become
            // an edit text.
            return new XOneLabelOnly(context);
        } else if (sPropertyType.equals("VD")) {
            final String videoViewMode = dataObject.FieldPropertyValue(sPropName, "viewmode");
            if (!TextUtils.isEmpty(videoViewMode) && videoViewMode.compareToIgnoreCase("camerapreview") == 0) {
                return new XOneCameraView(context);
            } else {
                return new XOneVideo(context);
            }
        } else if (sPropertyType.equals("NC")) {
            // "NC" is tested before the "N" prefix check, so it gives a checkbox rather than an
            // edit text.
            return new XOneCheckBox(context);
        } else if (sPropertyType.equals("PH")) {
            return new XOnePhotoView(context);
        } else if (sPropertyType.equals("DR")) {
            final String sPropViewMode = dataObject.FieldPropertyValue(sPropName, "viewmode");
            if (!TextUtils.isEmpty(sPropViewMode) && sPropViewMode.compareToIgnoreCase("v2") == 0)
                return new XOneDrawingV2(context);
            else
                return new XOneDrawing(context);
        } else if (sPropertyType.startsWith("D") || bHhMmMask) {
            //Date time property
            return new XOneDateTime(context);
        } else if (sPropertyType.startsWith("T") || sPropertyType.startsWith("X") ||
                sPropertyType.startsWith("N")) {
            //Edit text configuration
            final String sEditViewMode = dataObject.FieldPropertyValue(sPropName, "viewmode");
            // Text, "X" and "N" types default to an edit text. Only viewmode "slider" or
            // "rounded-slider", in any case, changes the control.
            if (!TextUtils.isEmpty(sEditViewMode) && sEditViewMode.compareToIgnoreCase("slider") == 0) {
                return new XOneSlider(context);
            } else if (!TextUtils.isEmpty(sEditViewMode) && sEditViewMode.compareToIgnoreCase("rounded-slider") == 0) {
                return new XOneRoundedSlider(context);
            } else
                return new XOneEditText(context);
        } else {
            // Any type matched by none of the branches, such as "Q", throws here.
            throw new UnsupportedOperationException("Property type " + sPropertyType + " not implemented");
        }
    }
    //</editor-fold>

    //<editor-fold desc="Routine for obtain view information from AndroidManifest attribute">
    public static PluginInfo findCustomViewByAlias(Context context, String sAlias) {
        final Context appCtx = context.getApplicationContext();

        // The application context is taken before this check, so a null context fails with its own
        // exception before the alias is even tested.
        if (TextUtils.isEmpty(sAlias))
            throw new NullPointerException("findPluginByAlias(): sAlias == null");

        // Installed applications are rescanned on every lookup; no result is cached.
        final ArrayList<PluginInfo> listInstalledPlugins = findAllCustomViews(appCtx);

        for (PluginInfo pcurr : listInstalledPlugins) {
            // The match is exact and case-sensitive. Null is returned when no application declares
            // the alias.
            if (pcurr.getAlias().compareTo(sAlias) == 0) {
                return pcurr;
            }
        }

        return null;
    }

    /**
     * Collects alias-to-class entries from every installed application's "xone_views" metadata.
     * For example, "chart:a.Chart,sign:b.Sign" yields two PluginInfo entries carrying that
     * application's package name.
     */
    private static ArrayList<PluginInfo> findAllCustomViews(Context context) {
        final Context appCtx = context.getApplicationContext();
        final ArrayList<PluginInfo> listResults = new ArrayList<PluginInfo>();
        final List<ApplicationInfo> listApps = appCtx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appCurr : listApps) {
            // Null entries and applications without metadata or without the key are skipped rather
            // than failing the scan.
            if (appCurr == null)
                continue;

            final Bundle appMetadata = appCurr.metaData;
            if (appMetadata == null)
                continue;

            //We check if has our metadata key
            final String xoneviews = BundleUtils.SafeGetString(appMetadata, "xone_views", "");
            if (TextUtils.isEmpty(xoneviews))
                continue;

            final String[] viewGroup = xoneviews.split(",");
            for (String viewInfo : viewGroup) {
                final String[] viewInfoArray = viewInfo.split(":");
                // Only entries with exactly one colon count. "bad" or "a:b:c" are silently
                // skipped.
                if (viewInfoArray.length == 2) {
                    final String viewAlias = viewInfoArray[0];
                    final String classPath = viewInfoArray[1];

                    //We check if the alias has been previously defined
                    boolean bFound = false;
                    // The duplicate check runs across all applications scanned so far and within
                    // the same metadata string.
                    for (PluginInfo pcurr : listResults) {
                        if (pcurr.getAlias().compareTo(viewAlias) == 0) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        listResults.add(new PluginInfo(appCurr.packageName, viewAlias, classPath));
                    } else {
                        // One duplicate alias anywhere makes every alias lookup throw, because the
                        // exception passes through findCustomViewByAlias and the property path
                        // that calls it.
                        throw new SecurityException("Error, multiple custom views define the same alias " + viewAlias);
                    }
                }
            }
        }

        return listResults;
    }
    //</editor-fold>

}
