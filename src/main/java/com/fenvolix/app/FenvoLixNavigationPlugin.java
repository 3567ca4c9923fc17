/*
 * Turns a navigation call into an Android view intent. Coordinates build a geo URI with a labelled
 * query unless directions are preferred; otherwise a fallback URL is used, and only when its
 * scheme is HTTPS. The intent is wrapped in a chooser, and the call resolves with opened true or
 * rejects when no intent can be built or no activity can handle it.
 */
package com.fenvolix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the destination in the user's installed navigation app.
 */
@CapacitorPlugin(name = "FenvoLixNavigation")
public class FenvoLixNavigationPlugin extends Plugin {
    @PluginMethod
    public void open(final PluginCall call) {
        final String label = call.getString("label", "Delivery destination");
        final String fallbackUrl = call.getString("fallbackUrl");
        // preferDirections skips the geo URI even when coordinates exist, leaving only the
        // fallback URL.
        final boolean preferDirections = call.getBoolean("preferDirections", false);
        final Double latitude = call.getDouble("latitude");
        final Double longitude = call.getDouble("longitude");
        Intent navigation = null;
        if (!preferDirections && latitude != null && longitude != null) {
            // Only the label is encoded; coordinates use Java's default Double text, e.g. 52.5 and
            // 13.4 with label A B give geo:52.5,13.4?q=52.5,13.4(A%20B).
            final String encodedLabel = Uri.encode(label);
            final Uri geo = Uri.parse(
                "geo:"
                    + latitude
                    + ","
                    + longitude
                    + "?q="
                    + latitude
                    + ","
                    + longitude
                    + "("
                    + encodedLabel
                    + ")");
            navigation = new Intent(Intent.ACTION_VIEW, geo);
        }
        if (navigation == null
            && fallbackUrl != null
            && !fallbackUrl.isEmpty()) {
            // A fallback with any other scheme, such as http, rejects the call instead of falling
            // through.
            final Uri fallback = Uri.parse(fallbackUrl);
            if ("https".equalsIgnoreCase(fallback.getScheme())) {
                navigation = new Intent(Intent.ACTION_VIEW, fallback);
            } else {
                call.reject("Navigation fallback must use HTTPS.");
                return;
            }
        }
        // Reached when coordinates are missing or directions are preferred and no fallback URL was
        // given.
        if (navigation == null) {
            call.reject("No compatible navigation app found.");
            return;
        }
        try {
            getActivity().startActivity(
                Intent.createChooser(navigation, "Navigate with"));
            final JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (final ActivityNotFoundException exception) {
            call.reject("No compatible navigation app found.", exception);
        }
    }
}
