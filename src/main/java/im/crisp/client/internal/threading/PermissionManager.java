/*
 * Coordinates runtime permission requests made through fragments and reports a map of permission
 * to granted flag. A fragment first registers, which creates its PermissionRequest and result
 * launcher, and unregisters when done. requestPermissions stores the permissions and callback in
 * that request. It then reports at once, shows a rationale dialog, or starts the system prompt.
 * Every outcome ends in deliverResult, which calls the callback once and clears the stored state.
 * refreshPermissionResults re-reads the grants for a request still pending, such as after the user
 * returns from the settings screen.
 */
package im.crisp.client.internal.threading;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionManager {

    /**
     * Shared instance, created on the first getInstance call. The public constructor still allows
     * separate managers, each with its own request list.
     */
    private static PermissionManager instance;

    @NonNull
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Holds at most one entry per fragment, because registerRequest removes any earlier one. Loops
     * lock the list themselves, because the iterator of a synchronized list is not guarded.
     */
    @NonNull
    private final List<PermissionRequest> requests;

    /**
     * Linear scan that returns the first request whose weakly held fragment equals the given one.
     * Entries whose fragment has been collected return null from getFragment and never match.
     */
    @Nullable
    private PermissionRequest findRequest(@NonNull final Fragment fragment) {
        PermissionRequest request = null;
        synchronized (requests) {
            final Iterator<PermissionRequest> iterator = requests.iterator();
            while (request == null && iterator.hasNext()) {
                final PermissionRequest next = iterator.next();
                if (fragment.equals(next.getFragment())) {
                    request = next;
                }
            }
        }
        return request;
    }

    /**
     * Removes first, so re-registering replaces the old request and launcher instead of adding a
     * second one. Building the request calls registerForActivityResult, which AndroidX allows only
     * before the fragment reaches STARTED.
     */
    public void registerRequest(@NonNull final Fragment fragment) {
        unregisterRequest(fragment);
        synchronized (requests) {
            requests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Stops at the first match; since registerRequest keeps one entry per fragment, that match is
     * the only one.
     */
    public void unregisterRequest(@NonNull final Fragment fragment) {
        synchronized (requests) {
            boolean found = false;
            final Iterator<PermissionRequest> iterator = requests.iterator();
            while (!found && iterator.hasNext()) {
                final PermissionRequest next = iterator.next();
                if (fragment.equals(next.getFragment())) {
                    iterator.remove();
                    found = true;
                }
            }
        }
    }

    /**
     * Checks the package's declared permissions rather than what the user has granted, and returns
     * false if the package lookup fails.
     */
    public boolean hasPermissionInManifest(
            @NonNull final Context context,
            @NonNull final String permission) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return Arrays.asList(pi.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @NonNull final PermissionCallback callback) {
        // A null title and null message make the main overload report the current grants without
        // ever showing the dialog or the system prompt.
        requestPermissions(fragment, permissions, null, null, 0, callback);
    }

    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt int rationaleColor,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleColor, null, null, null, callback);
    }

    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt int rationaleColor,
            @Nullable final String positiveText,
            @Nullable final String negativeText,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleColor, positiveText, negativeText, null, callback);
    }

    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt int rationaleColor,
            @Nullable final RationaleAction rationaleAction,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleColor, null, null, rationaleAction, callback);
    }

    /**
     * Requests permission to access resources on the device.
     *
     * @param fragment       the fragment to request from.
     * @param permissions    the permission required to access the resources.
     * @param rationaleTitle the dialog title, if the permission was denied by the user.
     * @param rationaleMessage the dialog message, if the permission was denied by the user.
     * @param rationaleAction the dialog action, if the permission was denied by the user.
     * @param callback       the callback to call once the permission is granted or denied.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt int rationaleColor,
            @Nullable final String positiveText,
            @Nullable final String negativeText,
            @Nullable final RationaleAction rationaleAction,
            @NonNull final PermissionCallback callback) {
        // For a fragment that was never registered, the call returns quietly and the callback is
        // never invoked.
        @Nullable final PermissionRequest request = findRequest(fragment);
        if (request == null) {
            return;
        }

        // Stored so that the launcher result or refreshPermissionResults can reach the callback
        // later. The callback is held only weakly, so the caller must keep its own reference until
        // the result arrives.
        request.setPermissions(permissions);
        request.setCallback(callback);

        final FragmentActivity activity = fragment.requireActivity();
        boolean allPermissionsGranted = true;
        // For example, with CAMERA granted and RECORD_AUDIO not, results is {CAMERA=true,
        // RECORD_AUDIO=false} and allPermissionsGranted ends false.
        @NonNull final Map<String, Boolean> results = new ArrayMap<>(permissions.length);
        for (@NonNull final String permission : permissions) {
            boolean granted = hasPermission(activity, permission);
            if (!granted) {
                allPermissionsGranted = false;
            }
            results.put(permission, granted);
        }

        // Nothing is left to ask, so the callback fires at once and the pending state is cleared.
        if (allPermissionsGranted) {
            request.deliverResult(results);
            return;
        }

        // One permission that needs an explanation is enough to take the dialog path for the whole
        // set.
        boolean showExplanation = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showExplanation = true;
                break;
            }
        }

        if (showExplanation) {
            // With no text to show, the current partial results are reported, so denied
            // permissions stay denied without prompting.
            if (rationaleTitle == null && rationaleMessage == null) {
                request.deliverResult(results);
                return;
            }
            // Default button labels come from string resources looked up by name.
            @NonNull final String finalPositiveText = positiveText != null ?
                    positiveText : activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_settings"));
            @NonNull final String finalNegativeText = negativeText != null ?
                    negativeText : activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_ignore"));
            // When no action is given, the positive button opens the app's settings page.
            @NonNull final RationaleAction finalRationaleAction =
                    rationaleAction != null ? rationaleAction : RationaleAction.START_SETTINGS;

            // Not cancelable, so the dialog closes only through a button. The negative button
            // reports the partial results gathered above.
            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(rationaleTitle)
                    .setMessage(rationaleMessage)
                    .setPositiveButton(finalPositiveText, (dialogInterface, i) -> {
                        // Opening settings delivers nothing here. The pending permissions and
                        // callback stay stored so refreshPermissionResults can report them once
                        // the user returns.
                        if (finalRationaleAction == RationaleAction.START_SETTINGS) {
                                final Intent myAppSettings = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                                , Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(myAppSettings);
                        } else {
                            // LAUNCH_PERMISSION shows the system prompt again; its answer arrives
                            // through the launcher into deliverResult.
                            request.getLauncher().launch(permissions);
                        }
                    })
                    .setNegativeButton(finalNegativeText, (dialogInterface, i) -> request.deliverResult(results))
                    .setCancelable(false)
                    .show();

            // The buttons are fetched after show(), as the dialog creates them only when shown.
            // The cast requires a theme that inflates MaterialButtons.
            final MaterialButton positiveButton = (MaterialButton) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(rationaleColor);
            ButtonColorizer.applyColor(positiveButton, rationaleColor);
            final MaterialButton negativeButton = (MaterialButton) alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(rationaleColor);
            ButtonColorizer.applyColor(negativeButton, rationaleColor);

        } else {
            // No explanation is needed, so the system prompt is shown directly; its answer returns
            // through the request's launcher.
            request.getLauncher().launch(permissions);
        }
    }

    public boolean hasPermission(@NonNull Context context, @NonNull final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Re-reads the grants for a request still pending and delivers them. It does nothing when the
     * fragment is unregistered, nothing is pending, or the callback has been collected.
     */
    public void refreshPermissionResults(@NonNull final Fragment fragment) {
        final PermissionRequest request = findRequest(fragment);
        if (request == null) {
            return;
        }

        final String[] permissions = request.getPermissions();
        final PermissionCallback callback = request.getCallback();
        if (permissions == null || callback == null) {
            return;
        }

        final FragmentActivity activity = fragment.requireActivity();
        @NonNull final Map<String, Boolean> results = new ArrayMap<>(permissions.length);
        for (@NonNull final String permission : permissions) {
            results.put(permission, hasPermission(activity, permission));
        }

        request.deliverResult(results);
    }

    public PermissionManager() {
        this.requests = Collections.synchronizedList(new ArrayList<>());
    }

    public interface PermissionCallback {

        /**
         * Called when a permission has been granted or denied.
         *
         * @param results the map of all requested permissions with relative result.
         */
        void onResult(@NonNull final Map<String, Boolean> results);
    }

    public enum RationaleAction {
        START_SETTINGS,
        LAUNCH_PERMISSION
    }

    /**
     * Ties a fragment to its result launcher and to the permissions and callback of its one
     * pending request. The fragment is held weakly, so a stored request does not keep it alive.
     */
    private static final class PermissionRequest {

        @NonNull
        private final WeakReference<Fragment> fragmentRef;

        @NonNull
        private final ActivityResultLauncher<String[]> launcher;

        /**
         * Non-null only while a request is pending; deliverResult resets it to null.
         */
        @Nullable
        private String[] permissions;

        @Nullable
        private WeakReference<PermissionCallback> callbackRef;

        @Nullable
        private Fragment getFragment() {
            return fragmentRef.get();
        }

        @Nullable
        private String[] getPermissions() {
            return permissions;
        }

        private void setPermissions(@Nullable final String[] permissions) {
            this.permissions = permissions;
        }

        @Nullable
        private PermissionCallback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        private void setCallback(@Nullable final PermissionCallback callback) {
            // Passing null still makes a reference object, but one whose get() returns null.
            // getCallback then returns null and deliverResult skips the call.
            this.callbackRef = new WeakReference<>(callback);
        }

        @NonNull
        private ActivityResultLauncher<String[]> getLauncher() {
            return this.launcher;
        }

        /**
         * Used both directly and as the launcher's result handler. Clearing afterwards means a
         * second delivery finds no callback and does nothing until a new request is made.
         */
        private void deliverResult(@NonNull final Map<String, Boolean> results) {
            final PermissionCallback callback = getCallback();
            if (callback != null) {
                callback.onResult(results);
            }
            setPermissions(null);
            setCallback(null);
        }

        private PermissionRequest(@NonNull final Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // RequestMultiplePermissions returns its permission-to-boolean map, which goes
            // straight to deliverResult.
            this.launcher = fragment.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    this::deliverResult);
        }
    }
}
