/*
 * Validates share requests from JavaScript and turns them into Android intents for a chooser, a
 * mailto: compose screen or an smsto: compose screen. Argument checks run on the calling thread
 * and reject early. Activities are started on the main thread, and any failure to start one
 * becomes a rejection. For images, ImageSource.from picks one origin, copyIntoShareCache streams
 * it into the delivery-share folder with a size cap, and a FileProvider URI for the copy goes to
 * the chooser. That file I/O runs on the bridge's background executor before the launch moves to
 * the main thread.
 */
package com.fenvolix.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Hands delivery text, email, SMS and image shares to Android's system apps.
 *
 * Images are copied into an app-private cache directory and shared through the FileProvider with
 * temporary read access only. Paths are accepted only when they point into the app's own cache.
 * Expired cache files are cleaned opportunistically.
 */
@CapacitorPlugin(name = "FenvoLixShare")
public final class FenvoLixSharePlugin extends Plugin {
  /**
   * Subdirectory of the internal cache that holds every copied image; cleanupExpiredFiles only
   * ever scans this folder.
   */
  private static final String SHARE_DIRECTORY = "delivery-share";
  /**
   * 12 MiB, which is 12,582,912 bytes; a copy of exactly this size passes, and one byte more
   * fails.
   */
  private static final long MAX_IMAGE_BYTES = 12L * 1024L * 1024L;
  /**
   * 24 hours in milliseconds; a file whose last-modified time is older than now minus this value
   * is deleted.
   */
  private static final long CACHE_TTL_MS = 24L * 60L * 60L * 1000L;

  @PluginMethod
  public void shareText(final PluginCall call) {
    String text = call.getString("text");
    final String title = safeTitle(call.getString("title", "Share delivery details"));
    // The 12000-character cap counts the untrimmed text, while the blank check uses the trimmed
    // form, so whitespace-only text is rejected.
    if (text == null || text.trim().isEmpty() || text.length() > 12000) {
      call.reject("A concise delivery detail message is required.");
      return;
    }
    // Activities must be started on the main thread; validation has already run, so only launch
    // failures reach the catch below.
    getBridge().executeOnMainThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_SEND)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text)
          .putExtra(Intent.EXTRA_TITLE, title);
        getActivity().startActivity(Intent.createChooser(intent, title));
        JSObject response = new JSObject();
        response.put("opened", true);
        call.resolve(response);
      } catch (Exception failure) {
        call.reject("No compatible Android sharing app was available.", failure);
      }
    });
  }

  @PluginMethod
  public void composeEmail(final PluginCall call) {
    // The recipient must match Android's EMAIL_ADDRESS pattern after trimming. The trimmed form
    // goes into both the mailto: URI and EXTRA_EMAIL, while the message text is passed on
    // unchanged.
    String email = call.getString("email");
    final String subject = safeTitle(call.getString("subject", "Your FenvoLix delivery"));
    final String text = call.getString("text");
    // Android opens a recipient-only handoff; the user's mail client, not FenvoLix, transmits it.
    if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
      || text == null || text.trim().isEmpty() || text.length() > 12000) {
      call.reject("A valid recipient email and concise delivery message are required.");
      return;
    }
    getBridge().executeOnMainThread(() -> {
      try {
        // ACTION_SENDTO with a mailto: URI limits matching apps to those that handle that scheme,
        // and Uri.encode escapes the address so reserved characters stay inside the recipient
        // part.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email.trim())))
          .putExtra(Intent.EXTRA_EMAIL, new String[] { email.trim() })
          .putExtra(Intent.EXTRA_SUBJECT, subject)
          .putExtra(Intent.EXTRA_TEXT, text);
        // Checking resolveActivity first gives a specific rejection instead of relying on the
        // exception startActivity throws when nothing can handle the intent.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
          call.reject("No compatible email app was available.");
          return;
        }
        getActivity().startActivity(intent);
        JSObject response = new JSObject(); response.put("opened", true); call.resolve(response);
      } catch (Exception failure) { call.reject("No compatible email app was available.", failure); }
    });
  }

  @PluginMethod
  public void composeSms(final PluginCall call) {
    String phone = call.getString("phone");
    final String text = call.getString("text");
    // Only E.164 form passes: a plus, a non-zero first digit, then 6 to 14 more digits. For
    // example, +1234567 (7 digits) matches, while +123456 (6 digits) and +0123456 do not.
    if (phone == null || !phone.trim().matches("^\\+[1-9][0-9]{6,14}$")
      || text == null || text.trim().isEmpty() || text.length() > 12000) {
      call.reject("An E.164 recipient phone number and concise delivery message are required.");
      return;
    }
    getBridge().executeOnMainThread(() -> {
      try {
        // The message travels in the sms_body extra, which messaging apps read to prefill an
        // smsto: compose screen.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone.trim())))
          .putExtra("sms_body", text);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
          call.reject("No compatible messaging app was available.");
          return;
        }
        getActivity().startActivity(intent); JSObject response = new JSObject(); response.put("opened", true); call.resolve(response);
      } catch (Exception failure) { call.reject("No compatible messaging app was available.", failure); }
    });
  }

  @PluginMethod
  public void shareImage(final PluginCall call) {
    String sourceUri = call.getString("sourceUri");
    // path is read as a fallback only when sourceUri is missing or empty.
    if (sourceUri == null || sourceUri.isEmpty()) sourceUri = call.getString("path");
    final String source = sourceUri;
    final String base64 = call.getString("base64");
    final String mimeType = call.getString("mimeType", "image/jpeg");
    final String title = safeTitle(call.getString("title", "Share delivery photo"));
    final String text = call.getString("text");
    // ImageSource.from gives a source precedence over base64, so base64 is only needed when
    // neither source argument is given.
    if ((source == null || source.isEmpty()) && (base64 == null || base64.isEmpty())) {
      call.reject("A delivery image URI or Base64 image is required.");
      return;
    }
    // Unlike shareText, an absent or blank message is allowed here; it is simply not attached.
    if (text != null && text.length() > 12000) {
      call.reject("The optional delivery photo message is too long.");
      return;
    }
    // Decoding and copying run on the bridge's background executor so large images do not block
    // the UI thread; only the launch moves back to the main thread.
    getBridge().execute(() -> {
      try {
        ImageSource imageSource = ImageSource.from(getContext(), source, base64, mimeType);
        File sharedFile = copyIntoShareCache(imageSource);
        // The authority is the package name plus .fileprovider. If no provider is configured for
        // that authority and file location, getUriForFile throws and the call rejects with the
        // prepare message below.
        final Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", sharedFile);
        getBridge().executeOnMainThread(() -> {
          try {
            Intent intent = new Intent(Intent.ACTION_SEND)
              .setType(imageSource.mimeType)
              .putExtra(Intent.EXTRA_STREAM, contentUri)
              .putExtra(Intent.EXTRA_TITLE, title);
            // Setting the URI as ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the
            // read grant carry through the chooser to whichever app the user picks.
            intent.setClipData(ClipData.newRawUri("FenvoLix delivery photo", contentUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (text != null && !text.trim().isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
            getActivity().startActivity(Intent.createChooser(intent, title));
            JSObject response = new JSObject();
            response.put("opened", true);
            call.resolve(response);
          } catch (Exception failure) {
            call.reject("No compatible Android sharing app was available.", failure);
          }
        });
      } catch (Exception failure) {
        // Covers disallowed sources or paths, unsupported MIME types, malformed Base64, oversized
        // or empty images, and FileProvider errors.
        call.reject("The delivery image could not be prepared for secure sharing.", failure);
      }
    });
  }

  /**
   * Returns a new, uniquely named file; on any exception the partly written file is deleted in the
   * finally block.
   */
  private File copyIntoShareCache(ImageSource source) throws Exception {
    File directory = new File(getContext().getCacheDir(), SHARE_DIRECTORY);
    if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Unable to create the delivery share cache.");
    // Cleanup runs before the new file is created, so the copy made by this call is never deleted
    // by it.
    cleanupExpiredFiles(directory);
    File output = new File(directory, "delivery-" + UUID.randomUUID() + source.extension);
    boolean completed = false;
    try {
      try (InputStream input = source.open(this); FileOutputStream target = new FileOutputStream(output)) {
        byte[] buffer = new byte[16 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          copied += read;
          // The limit is checked per chunk while streaming, so a content URI of unknown length can
          // never put more than MAX_IMAGE_BYTES on disk.
          if (copied > MAX_IMAGE_BYTES) throw new IllegalArgumentException("Delivery images must be 12 MB or smaller.");
          target.write(buffer, 0, read);
        }
        // A source that yields zero bytes is rejected, and the empty output file is then deleted.
        if (copied == 0) throw new IllegalArgumentException("The selected delivery image was empty.");
      }
      // This is set only after the try-with-resources block has closed both streams, so a failure
      // while closing also removes the output.
      completed = true;
      return output;
    } finally {
      if (!completed && output.exists()) output.delete();
    }
  }

  private static void cleanupExpiredFiles(File directory) {
    File[] files = directory.listFiles();
    // listFiles returns null on an I/O error; cleanup is then skipped instead of failing the
    // share.
    if (files == null) return;
    long expiredBefore = System.currentTimeMillis() - CACHE_TTL_MS;
    // Subdirectories are left alone and a failed delete is ignored, so that file is checked again
    // on the next image share.
    for (File entry : files) if (entry.isFile() && entry.lastModified() < expiredBefore) entry.delete();
  }

  /**
   * For example, '  Proof of drop  ' becomes 'Proof of drop', null or whitespace-only input
   * becomes 'Share with', and a 200-character title is cut to its first 120 characters.
   */
  private static String safeTitle(String value) {
    String title = value == null ? "" : value.trim();
    if (title.isEmpty()) return "Share with";
    return title.substring(0, Math.min(title.length(), 120));
  }

  /**
   * Holds exactly one of uri, file or bytes, as chosen by from(), plus a validated MIME type and
   * its matching file extension.
   */
  private static final class ImageSource {
    final String mimeType;
    final String extension;
    final Uri uri;
    final File file;
    final byte[] bytes;

    private ImageSource(String mimeType, Uri uri, File file, byte[] bytes) {
      this.mimeType = mimeType;
      // Every caller passes a type already checked by validMimeType, so the .jpg fallback in
      // extensionFor is reached only for image/jpeg.
      this.extension = extensionFor(mimeType);
      this.uri = uri;
      this.file = file;
      this.bytes = bytes;
    }

    static ImageSource from(Context context, String source, String base64, String requestedMimeType) throws Exception {
      // A non-empty source wins even when base64 is also set.
      if (source != null && !source.isEmpty()) {
        Uri uri = Uri.parse(source);
        if ("content".equalsIgnoreCase(uri.getScheme())) {
          // Content URIs are accepted without a path check, and the MIME type comes from the
          // request (default image/jpeg), not from the content provider.
          return new ImageSource(validMimeType(requestedMimeType), uri, null, null);
        }
        // Any scheme other than content or file, such as http, is rejected; a bare path parses
        // with no scheme and falls through.
        if (!"file".equalsIgnoreCase(uri.getScheme()) && uri.getScheme() != null) {
          throw new IllegalArgumentException("Only content URIs or FenvoLix Camera cache paths may be shared.");
        }
        String candidatePath = uri.getScheme() != null ? uri.getPath() : source;
        if (candidatePath == null) throw new IllegalArgumentException("The delivery photo path was invalid.");
        File file = new File(candidatePath);
        // isPrivateCacheFile also requires the file to exist as a regular file.
        if (!isPrivateCacheFile(context, file)) {
          throw new IllegalArgumentException("Only Camera files in FenvoLix cache may be shared by path.");
        }
        return new ImageSource(validMimeType(requestedMimeType), null, file, null);
      }

      String normalized = base64 == null ? "" : base64.trim();
      String mimeType = requestedMimeType;
      // For example, 'data:image/png;base64,AAAA' yields the metadata 'data:image/png;base64', so
      // mimeType becomes 'image/png' and only 'AAAA' is decoded; the data URL's type replaces the
      // requested one.
      if (normalized.startsWith("data:")) {
        int comma = normalized.indexOf(',');
        String metadata = comma >= 0 ? normalized.substring(0, comma).toLowerCase(Locale.US) : "";
        if (comma < 0 || !metadata.endsWith(";base64")) {
          throw new IllegalArgumentException("The delivery image data URL was invalid.");
        }
        mimeType = metadata.substring("data:".length(), metadata.length() - ";base64".length());
        normalized = normalized.substring(comma + 1);
      }
      // Reject oversized input before Base64 decoding rather than allocating beyond the share policy.
      if (normalized.length() > 16785408L) {
        throw new IllegalArgumentException("Delivery images must be 12 MB or smaller.");
      }
      // Base64.decode throws IllegalArgumentException on malformed input, and shareImage turns
      // that into the prepare rejection.
      byte[] decoded = Base64.decode(normalized, Base64.DEFAULT);
      return new ImageSource(validMimeType(mimeType), null, null, decoded);
    }

    InputStream open(FenvoLixSharePlugin plugin) throws Exception {
      // Sources are checked in the order bytes, file, uri, matching whichever field from() filled.
      if (bytes != null) return new ByteArrayInputStream(bytes);
      if (file != null) return new FileInputStream(file);
      if (uri == null) throw new IllegalStateException("Delivery image source was unavailable.");
      InputStream stream = plugin.getContext().getContentResolver().openInputStream(uri);
      // ContentResolver.openInputStream can return null, which is reported as an unavailable image
      // instead of causing a later NullPointerException.
      if (stream == null) throw new IllegalArgumentException("The selected delivery image was unavailable.");
      return stream;
    }

    private static String validMimeType(String value) {
      // The value is lowercased and trimmed before comparison, so ' IMAGE/PNG' is accepted as
      // 'image/png'; null becomes empty and is rejected.
      String mimeType = value == null ? "" : value.toLowerCase(Locale.US).trim();
      if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType) && !"image/webp".equals(mimeType)
        && !"image/heic".equals(mimeType) && !"image/heif".equals(mimeType)) {
        throw new IllegalArgumentException("Only common image MIME types are supported for delivery sharing.");
      }
      return mimeType;
    }

    private static String extensionFor(String mimeType) {
      if ("image/png".equals(mimeType)) return ".png";
      if ("image/webp".equals(mimeType)) return ".webp";
      if ("image/heic".equals(mimeType)) return ".heic";
      if ("image/heif".equals(mimeType)) return ".heif";
      return ".jpg";
    }

    private static boolean isPrivateCacheFile(Context context, File file) throws Exception {
      // The canonical path resolves '..' segments and symbolic links, so a path such as
      // cache/../files/x.jpg is judged by where it really points.
      String candidate = file.getCanonicalPath();
      if (!file.isFile()) return false;
      File internalCache = context.getCacheDir();
      // getExternalCacheDir may return null when external storage is unavailable; isChildOf then
      // returns false for it.
      File externalCache = context.getExternalCacheDir();
      return isChildOf(candidate, internalCache) || isChildOf(candidate, externalCache);
    }

    private static boolean isChildOf(String candidate, File parent) throws Exception {
      if (parent == null) return false;
      String parentPath = parent.getCanonicalPath();
      // Appending the separator stops a sibling such as cache2 from matching cache, and the cache
      // directory itself does not count as a child.
      return candidate.startsWith(parentPath + File.separator);
    }
  }
}
