/*
 * Checks the static helpers of Utils against real local resources. post talks to an in-process
 * HTTP server, and bitmaps are saved and loaded through a temporary folder and internal storage.
 * The Gallery provider serves Uri lookups and scaled decoding. Every picture is solid red, and
 * assertPicture wants 4 by 3 with the far corner still red, so a lossy round trip fails.
 */
package com.ralsazo.blockparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers a media Uri as the gallery does: its rows, then the picture's bytes. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; gallery() sets it first.
         */
        static File picture;
        /**
         * Every descriptor handed out, so a test can check that each one was closed.
         */
        static final List<ParcelFileDescriptor> opened = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order, and always returns the same two rows.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { 1, picture.getPath() });
            // A second row with another path, so only reading the first row yields the picture's
            // path.
            cursor.addRow(new Object[] { 2, "/other.png" });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the picture read-only on every call, whatever the uri or mode.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(descriptor);
            return descriptor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static void assertPicture(Bitmap bitmap) {
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        // (3, 2) is the bottom-right pixel of a 4 by 3 picture.
        assertEquals(Color.RED, bitmap.getPixel(3, 2));
    }

    private File saved(int width, int height) throws Exception {
        File file = folder.newFile();
        // PNG is lossless and ignores the quality value, so the red pixels read back exactly.
        Utils.saveBitmap(picture(width, height), Bitmap.CompressFormat.PNG, 100, file);
        return file;
    }

    private Uri gallery(int width, int height) throws Exception {
        Gallery.picture = saved(width, height);
        // Cleared so the count covers only this test's opens.
        Gallery.opened.clear();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        return Uri.parse("content://media/external/images/media/1");
    }

    @Test
    public void postSendsFormAndReadsPlainAndGzipReplies() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            OutputStream out = body;
            if (exchange.getRequestURI().getPath().equals("/gzip")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                out = new GZIPOutputStream(body);
            }
            out.write("Block\nParty".getBytes("UTF-8"));
            // Closing before measuring finishes the gzip stream, so body.size() is the full
            // compressed length sent as Content-Length.
            out.close();
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            List<NameValuePair> pairs = Arrays.asList(new BasicNameValuePair("block", "7"),
                    new BasicNameValuePair("name", "a b"));
            String url = "http://localhost:" + server.getAddress().getPort();
            // The reply is Block, newline, Party, but post is expected to return the lines joined
            // with no separator.
            assertEquals("BlockParty", Utils.post(url + "/plain", pairs));
            assertEquals("BlockParty", Utils.post(url + "/gzip", pairs));
            // Both requests must carry the form URL-encoded, with the space in "a b" sent as +.
            assertEquals(Arrays.asList("block=7&name=a+b", "block=7&name=a+b"), received);
            // nameValuePairToString joins the same pairs with & but leaves values unencoded, and
            // turns null into an empty string.
            assertEquals("block=7&name=a b", Utils.nameValuePairToString(pairs));
            assertEquals("", Utils.nameValuePairToString(null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedPicturesReadBack() throws Exception {
        File file = saved(4, 3);
        assertPicture(Utils.getBitmapFromPicturePath(file.getPath()));
        assertPicture(Utils.getBitmapFromFile(file));
        Utils.saveBitmapToInternalStorage(picture(4, 3), Bitmap.CompressFormat.PNG, 100, context, "pic.png");
        assertPicture(Utils.getBitmapFromInternalStorage(context, "pic.png"));
        try {
            Utils.getBitmapFromInternalStorage(context, "missing.png");
            // Reached only if the missing file did not throw.
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void copyFileCopiesWholeFile() throws Exception {
        byte[] data = new byte[2500];
        // Seed 7 makes the bytes repeatable; 2500 is no multiple of 1024 or 4096, so a buffered
        // copy must also write a partial last chunk.
        new Random(7).nextBytes(data);
        File from = folder.newFile();
        Files.write(from.toPath(), data);
        File to = new File(folder.getRoot(), "copy");
        Utils.copyFile(from, to);
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void setBackgroundRoutinesShowThePicture() throws Exception {
        File file = saved(4, 3);
        Utils.saveBitmapToInternalStorage(picture(4, 3), Bitmap.CompressFormat.PNG, 100, context, "pic.png");
        View[] views = { new View(context), new View(context), new View(context), new View(context) };
        Utils.setBackground(context, views[0], picture(4, 3));
        Utils.setBackgroundFromFile(context, views[1], file);
        Utils.setBackgroundFromPicturePath(context, views[2], file.getPath());
        Utils.setBackgroundFromInternalStorage(context, views[3], "pic.png");
        for (View view : views) {
            // Each routine must leave a BitmapDrawable background; any other drawable fails here
            // with ClassCastException.
            assertPicture(((BitmapDrawable) view.getBackground()).getBitmap());
        }
    }

    @Test
    public void pictureFromContentUri() throws Exception {
        Uri uri = gallery(400, 300);
        assertEquals(Gallery.picture.getPath(), Utils.getPicturePathFromUri(context, uri));
        // Expects 200 by 150 for 128: 400 by 300 halved once, since halving again to 100 by 75
        // would fall below 128.
        Bitmap bitmap = Utils.decodeUri(context, uri, 128);
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        // decodeUri is expected to open the file twice and to close both descriptors.
        assertEquals(2, Gallery.opened.size());
        for (ParcelFileDescriptor descriptor : Gallery.opened) {
            assertFalse(descriptor.getFileDescriptor().valid());
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void decodeUriToScreenSizeTakesLongerSide() throws Exception {
        // At Robolectric's default mdpi density the screen is 480 by 800 pixels. Halving 1400
        // would give 700, which is at least 480 but under 800, so the full width shows the 800
        // side is the target.
        assertEquals(1400, Utils.decodeUriToScreenSize(context, gallery(1400, 1400)).getWidth());
    }
}
