/*
 * Opens the system share chooser for text and an optional image. Argument 0 is the text and
 * argument 1 the image source. An empty source opens a plain-text chooser at once. Otherwise an
 * AsyncTask fetches the image off the main thread, downloading http or ftp URLs and decoding
 * base64 data URIs. It writes the image to an app-private file, inserts that file into MediaStore
 * and attaches the resulting URI. If no image URI is obtained, the chooser opens with the text
 * alone.
 */
package com.elravo.fzmobile.jsactions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

public final class ShareAction extends JsCommand {
    /**
     * Both image branches write to a file named with this prefix plus an extension, so each share
     * overwrites the previous file with the same extension.
     */
    private static final String SHARED_IMAGE_PREFIX = "SharedImage";

    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        String text = getString(0);
        String imagePath = getString(1);
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // A null or empty source takes this branch, which never calls logEvent; only the image
        // branch logs argument 2.
        if (imagePath == null || imagePath.length() == 0) {
            sharingIntent.setType("text/plain");
            getContext().startActivity(Intent.createChooser(
                    sharingIntent,
                    LocalizedStrings.getString(
                            getContext(),
                            LocalizedStrings.UiStringKey.FUNZAY_SHARE_TITLE)
            ));
        } else {
            final Uri sourceUri = Uri.parse(imagePath);
            new AsyncTask<Intent, Object, Intent>() {
                // Runs off the main thread. It returns the same intent it was given, with an image
                // stream and type added only when the MediaStore insert succeeded.
                @SuppressWarnings("deprecation")
                @Override
                protected Intent doInBackground(Intent... intents) {
                    Intent i = intents[0];
                    Uri uri = null;
                    // startsWith matches the scheme prefix, so "http" also accepts "https" and
                    // "ftp" also accepts "ftps".
                    if (sourceUri.getScheme() != null && (sourceUri.getScheme().startsWith("http") || sourceUri.getScheme().startsWith("ftp"))) {
                        String fileName = SHARED_IMAGE_PREFIX + '.' + MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
                        try {
                            URL url = new URL(sourceUri.toString());
                            InputStream in = url.openStream();
                            // MODE_PRIVATE replaces any existing file of the same name.
                            FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                            StreamUtils.copyStream(in, fos);
                            fos.flush();
                            in.close();
                            fos.close();
                            File imageFile = getContext().getFileStreamPath(fileName);
                            // insertImage copies the file into MediaStore and returns a content
                            // URI string, or null on failure. Uri.parse then throws, the generic
                            // catch logs it, and uri stays null.
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), imageFile.getAbsolutePath(), null, null));
                        } catch (FileNotFoundException e) {
                            logWithError(Level.SEVERE, "File not found " + fileName, e);
                        } catch (MalformedURLException e) {
                            logWithError(Level.SEVERE, "Bad url format " + sourceUri, e);
                        } catch (IOException e) {
                            logWithError(Level.SEVERE, "I/O Error on get data from url " + sourceUri, e);
                        } catch (Exception e) {
                            logWithError(Level.SEVERE, "Some error on get data from url " + sourceUri, e);
                        }
                    } else if ("data".equals(sourceUri.getScheme())) {
                        String fileName = SHARED_IMAGE_PREFIX;
                        try {
                            String imageString = sourceUri.toString();
                            // Rewrites the header into a separator so one split yields the MIME
                            // type and the payload. "data:image/png;base64,<payload>" becomes
                            // "image/png#%#%#%<payload>", then ["image/png", "<payload>"].
                            imageString = imageString.replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%");
                            String[] imageDataArray = imageString.split("#%#%#%");
                            // "image/png" maps to "png". An unknown type maps to null, and the
                            // concatenation gives "SharedImage.null".
                            fileName += '.' + MimeTypeMap.getSingleton().getExtensionFromMimeType(imageDataArray[0]);
                            // If the header did not match, the split yields a single element.
                            // Index 1 then throws, the generic catch logs it, and uri stays null.
                            byte [] imageData = Base64.decode(imageDataArray[1], Base64.DEFAULT);
                            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
                            FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                            StreamUtils.copyStream(bais, fos);
                            fos.flush();
                            bais.close();
                            fos.close();
                            File imageFile = getContext().getFileStreamPath(fileName);
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), imageFile.getAbsolutePath(), null, null));
                        } catch (FileNotFoundException e) {
                            logWithError(Level.SEVERE, "File not found " + fileName, e);
                        } catch (Exception e) {
                            logWithError(Level.SEVERE, "Some error on get data from base64string " + sourceUri, e);
                        }
                    }

                    if (uri != null) {
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.setType("image/*");
                    }
                    return i;
                }

                // Runs on the main thread, where the chooser activity is started.
                @Override
                protected void onPostExecute(Intent i) {
                    startShare(i);
                }

                private void startShare(Intent i) {
                    // When argument 2 is present, it is passed to logEvent before the chooser
                    // opens.
                    if (getArgCount() > 2) {
                        String utm = getString(2);
                        getController().logEvent(utm);
                    }
                    getContext().startActivity(Intent.createChooser(
                            i,
                            LocalizedStrings.getString(
                                    getContext(),
                                    LocalizedStrings.UiStringKey.FUNZAY_SHARE_TITLE)
                    ));
                }
            }.execute(sharingIntent);
        }
    }

}
