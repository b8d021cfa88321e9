/*
 * Drives MediaMgr's album calls through host script lines and checks the callback lines they
 * print. Each call carries a request ID, which comes back as the first argument of its result. The
 * first test saves two images, then queries, loads and deletes them, with waits between steps. The
 * second checks that missing items keep their place in batched results and that bad input is
 * reported in the error-message argument.
 */
package com.ixtefen.opsysext.media;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class MediaMgrTest {
    private static final String M = "com.ixtefen.opsysext.media.MediaMgr.";
    private static final String ITEM = "content://media/external/images/media/";

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
        // A callback is registered before each test so that results are printed.
        Calls.run(M + "setCallback(callback:com.ixtefen.opsysext.media.IMediaMgrCallback)");
    }

    @Test
    public void savedImageIsFoundLoadedAndDeleted() throws Exception {
        // The steps run in order with 300 ms waits, so the two saved images get media IDs 1 and 2,
        // which the later calls address.
        String out = Calls.run(
                M + "saveImageFileToAlbum(1L, \"examples/qr.png\", \"qr.png\", \"\")", "wait 300",
                M + "saveImageToAlbum(2L, [1, 2, 3], \"raw.png\", \"\")", "wait 300",
                M + "queryImagesInAlbum(3L, [\"" + ITEM + "1\", \"" + ITEM + "2\"])", "wait 300",
                M + "loadImageFromAlbum(4L, \"" + ITEM + "1\")", "wait 300",
                M + "deleteImagesFromAlbum(5L, [\"" + ITEM + "2\"])", "wait 300",
                M + "isImageInAlbum(6L, \"" + ITEM + "1\")", "wait 300",
                M + "isImageInAlbum(7L, \"" + ITEM + "2\")", "wait 300");
        assertTrue(out, out.contains("onSaveImageToAlbumResult(1, \"" + ITEM + "1\", \"\")"));
        assertTrue(out, out.contains("onSaveImageToAlbumResult(2, \"" + ITEM + "2\", \"\")"));
        // The query returns names and sizes in request order; 3 is the length of the three-byte
        // array saved as raw.png.
        assertTrue(out, out.contains("onQueryImagesInAlbumResult(3, \"\", 2, [\"qr.png\", \"raw.png\"], [227, 3]"));
        // The loaded file's path is matched only by its DCIM folder and its file name, which is
        // the image's ID followed by "_qr.png".
        assertTrue(out, out.matches("(?s).*onLoadImageFromAlbumResult\\(4, \"" + ITEM + "1\", \"/.*/DCIM/FreeFire/1_qr.png\", \"\"\\).*"));
        // The delete reports one boolean for each ID it was given.
        assertTrue(out, out.contains("onDeleteImagesFromAlbumResult(5, \"\", [true])"));
        assertTrue(out, out.contains("onIsImageInAlbumResult(6, \"" + ITEM + "1\", true, \"\")"));
        // The deleted item 2 is then no longer found.
        assertTrue(out, out.contains("onIsImageInAlbumResult(7, \"" + ITEM + "2\", false, \"\")"));
    }

    @Test
    public void missingItemsKeepTheirSlotsAndBadInputIsReported() throws Exception {
        String out = Calls.run(
                M + "queryImagesInAlbum(1L, [\"" + ITEM + "9\", \"not a uri\"])",
                M + "queryImagesInAlbum(2L, null)",
                M + "deleteImagesFromAlbum(3L, [\"" + ITEM + "9\"])",
                M + "saveImageToAlbum(4L, [], \"empty.png\", \"\")",
                M + "saveImageFileToAlbum(5L, \"no/such.png\", \"none.png\", \"\")",
                M + "saveImageFileToAlbum(6L, \"\", \"none.png\", \"\")", "wait 500");
        // The missing ID 9 and an unparseable string both give empty names and -1 in every numeric
        // slot, keeping all arrays at length 2.
        assertTrue(out, out.contains("onQueryImagesInAlbumResult(1, \"\", 2, [\"\", \"\"], [-1, -1], [-1, -1], [-1, -1], [\"\", \"\"], [\"\", \"\"])"));
        // A null list gives a message, a count of 0 and null arrays.
        assertTrue(out, out.contains("onQueryImagesInAlbumResult(2, \"identifiers is null\", 0, null"));
        assertTrue(out, out.contains("onDeleteImagesFromAlbumResult(3, \"\", [false])"));
        // An empty byte array, a missing file and an empty path each fail with their own message
        // and an empty URI.
        assertTrue(out, out.contains("onSaveImageToAlbumResult(4, \"\", \"data is null or empty\")"));
        assertTrue(out, out.contains("onSaveImageToAlbumResult(5, \"\", \"file not exists\")"));
        assertTrue(out, out.contains("onSaveImageToAlbumResult(6, \"\", \"filePath is null or empty\")"));
    }
}
